package fr.pellalix.rap;

/**
 * Stand-in for a mediation ad network, whose SDK is not part of this build: it is never available
 * and shows nothing.
 */
public final class MediationNetworkFive extends NoopNetworkOne {
}
