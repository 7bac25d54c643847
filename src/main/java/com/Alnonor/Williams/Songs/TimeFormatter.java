package com.Alnonor.Williams.Songs;

import java.util.Locale;

/** Formats playback times the way the player shows them: "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Unknown positions arrive as -1; they show as the start.
        int seconds = Math.max(ms, 0) / 1000;
        // For example, 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        // Locale.US keeps ASCII digits whatever the device language.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
