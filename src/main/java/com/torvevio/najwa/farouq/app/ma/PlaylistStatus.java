/*
 * Gives each of the playlist manager's three jobs, loading, expanding and saving, an in-progress
 * and an error state, besides outcome states such as FRESH, STALE and NOT_FOUND.
 */
package com.torvevio.najwa.farouq.app.ma;

/**
 * What the playlist manager did last. The name is persisted under "STATUS" and read back with
 * valueOf, so these names must not change.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
