package fr.pellalix.rap;

/**
 * Stand-in for the analytics service, which is not part of this build: it collects nothing.
 */
final class AnalyticsHelper {
    static void initialize() {
    }
}
