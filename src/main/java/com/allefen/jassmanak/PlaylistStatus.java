package com.allefen.jassmanak;

/**
 * Status of the last playlist operation of a *_PlaylistManager. Its name() is stored in the
 * manager's "STATUS" preference and sent in the EXTRA_STATUS extra.
 */
public enum PlaylistStatus {
    /**
     * Each name() is stored and sent, so renaming a constant changes those values.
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
