// Stand-in for the ads SDK, which no registry here serves: the listener that the app overrides.
package com.google.android.gms.ads;

public class AdListener {

    /** The ad was opened. */
    public void b() {
    }

    /** The ad was closed. */
    public void c() {
    }
}
