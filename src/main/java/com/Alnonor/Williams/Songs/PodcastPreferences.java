package com.Alnonor.Williams.Songs;

import android.content.Context;

/**
 * Holds static lookups only; the private constructor prevents instances.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // STREAM is the only player this app has, so there is no preference to read.
        return PlayerType.STREAM;
    }
}
