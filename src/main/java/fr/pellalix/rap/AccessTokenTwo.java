/*
 * Marker type whose instances only same-package code can create.
 */
package fr.pellalix.rap;

public final class AccessTokenTwo {
    private AccessTokenTwo() {
    }

    AccessTokenTwo(final byte unused) {
        this();
    }
}
