// Stand-in for the app's ad network lookup: the ad services are not rebuilt, so there is never
// a network and the screen shows no ads.
package com.Alnonor.Williams.Songs;

import android.app.Activity;

public final class AdNetwork {
    private AdNetwork() {
    }

    /** No ad network: always null. */
    public static Object get(Activity activity) {
        return null;
    }
}
