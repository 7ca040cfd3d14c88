package fr.pellalix.rap;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    static String format(final int millis) {
        // Negative input gives "0:00"; 59999 gives "0:59", 3725000 gives "1:02:05".
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
