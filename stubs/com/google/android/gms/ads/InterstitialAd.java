// Stand-in for the old Mobile Ads InterstitialAd (not served by any registry): loads nothing and
// shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /** @return whether an ad is loaded: never */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad: there is none, so nothing is shown. */
    public void show() {
    }
}
