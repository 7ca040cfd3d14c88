package fr.pellalix.rap;

/**
 * Status of Audio122754_PlaylistManager, kept by name in its preferences and broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant breaks names already stored.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
