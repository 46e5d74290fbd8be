/*
 * Skips a snooze only when the feature is enabled and the next alarm is ahead of now by no more
 * than windowMinutes. For example, 10 minutes allows up to 600000 ms, inclusive.
 */
package pl.obrerix.budzik.domain;

public final class SnoozePolicy {
    private SnoozePolicy() {
    }

    public static boolean shouldSkipSnooze(final boolean enabled, final long nowMillis,
            final long nextAlarmMillis, final int windowMinutes) {
        return enabled && nextAlarmMillis > nowMillis && windowMinutes > 0
                && nextAlarmMillis - nowMillis <= windowMinutes * 60_000L;
    }
}
