package fr.pellalix.rap;

/**
 * Where a banner goes in its layout.
 */
public enum AdPlacement {
    /**
     * The banner goes at the top or the bottom edge of its layout.
     */
    TOP, BOTTOM
}
