package com.Alnonor.Williams.Songs;

/**
 * What a SHOUTcast v1 server reports on its /7.html page. The page's body is one line of seven
 * comma separated fields: current listeners, stream status (1 online, 0 offline), peak listeners,
 * maximum listeners, unique listeners, bitrate and the song title. The title comes last because it
 * may itself hold commas.
 */
public class StreamMetadata {
    /**
     * Zeros and an empty title. empty() hands out this single instance, so callers may compare by
     * identity.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners, onlineFlag, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String name;

    private StreamMetadata(int currentListeners, int onlineFlag, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.onlineFlag = onlineFlag;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * One shared instance, so the screen can tell "no stream details" apart by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title; "" when the server names none.
     */
    public String getName() {
        return name;
    }

    /**
     * Reads a /7.html reply.
     *
     * @param html - the whole reply
     * @return the metadata, or null when the reply is not in 7.html form (no body, fewer than seven
     * fields, or a number field that is not a number)
     */
    public static StreamMetadata parse(String html) {
        if (html == null) {
            return null;
        }
        // Tags are matched without regard to case; the body tag may carry attributes.
        String lower = html.toLowerCase(java.util.Locale.ROOT);
        int open = lower.indexOf("<body");
        // When no '>' follows, indexOf gives -1 and start becomes 0, which the next line treats as
        // no body.
        int start = open < 0 ? -1 : lower.indexOf('>', open) + 1;
        int end = start <= 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The limit keeps every comma after the sixth in the title.
        String[] fields = html.substring(start, end).split(",", 7);
        // Six numbers and a title. For example, "12,1,40,500,30,128,Artist - Song, Live" gives the
        // title "Artist - Song, Live".
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // trim allows spaces around a number. Any other stray character makes the whole
                // reply null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
