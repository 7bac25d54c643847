// Stand-in for the app's ad loader: the ad services are not rebuilt, so loading and refreshing
// put nothing in the ad layout.
package com.Alnonor.Williams.Songs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
