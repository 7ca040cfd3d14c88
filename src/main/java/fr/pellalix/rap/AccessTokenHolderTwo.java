/*
 * Holds one shared AccessTokenTwo, created when this class first initializes.
 */
package fr.pellalix.rap;

final class AccessTokenHolderTwo {
    public static final AccessTokenTwo token = new AccessTokenTwo((byte) 0);
}
