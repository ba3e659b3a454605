package com.zalrara.jordandev;

/**
 * Where PlaylistManager's last load, expansion or save stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each row holds the states of one operation: load, expansion, save.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
