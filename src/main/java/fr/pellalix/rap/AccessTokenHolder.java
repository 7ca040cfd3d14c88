/*
 * Holds one shared AccessToken, created when this class first initializes.
 */
package fr.pellalix.rap;

final class AccessTokenHolder {
    public static final AccessToken token = new AccessToken((byte) 0);
}
