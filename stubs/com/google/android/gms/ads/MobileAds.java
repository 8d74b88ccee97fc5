// Stand-in for the ads SDK, which no registry here serves: there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty here; the real SDK initializes itself.
     */
    public static void initialize(Context context, String appId) {
    }
}
