// Stand-in for the ads SDK, which no registry here serves: the banner's size in dp.
package com.google.android.gms.ads;

public class AdSize {
    /** The banner. */
    public static final AdSize a = new AdSize(320, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
