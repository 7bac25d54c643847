package com.Alnonor.Williams.Songs;

/** How tracks are played. AudioService plays every source through MediaPlayer streaming. */
public enum PlayerType {
    /**
     * The only value, so nothing chooses between players.
     */
    STREAM
}
