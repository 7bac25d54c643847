package com.Alnonor.Williams.Songs;

/**
 * The stored playlist's state as Audio519005_PlaylistManager records it in shared preferences. The
 * names are stored and read back with valueOf, so renaming one breaks a stored status.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running state, a result, an error and a
     * cancellation.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
