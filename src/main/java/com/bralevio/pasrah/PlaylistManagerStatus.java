/*
 * Lists the manager's states for loading, expanding and saving; since they are stored by name,
 * renaming a constant changes what gets stored.
 */
package com.bralevio.pasrah;

/**
 * The states of Audio600024_PlaylistManager, stored by name in its preferences.
 */
public enum PlaylistManagerStatus {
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
