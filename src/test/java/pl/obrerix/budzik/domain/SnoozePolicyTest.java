/*
 * Checks the edges of SnoozePolicy.shouldSkipSnooze with a 10-minute window, which is 600 000 ms.
 * An alarm exactly 600 000 ms ahead skips the snooze, while one millisecond more, the same
 * instant, a false flag or a zero window each do not.
 */
package pl.obrerix.budzik.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SnoozePolicyTest {
    @Test
    public void snoozeIsSkippedOnlyForAnAlarmStrictlyAheadAndWithinTheWindow() {
        assertTrue(SnoozePolicy.shouldSkipSnooze(true, 1_000, 1_000 + 600_000, 10));
        assertFalse(SnoozePolicy.shouldSkipSnooze(true, 1_000, 1_000 + 600_001, 10));
        assertFalse(SnoozePolicy.shouldSkipSnooze(true, 1_000, 1_000, 10));
        assertFalse(SnoozePolicy.shouldSkipSnooze(false, 1_000, 2_000, 10));
        assertFalse(SnoozePolicy.shouldSkipSnooze(true, 1_000, 2_000, 0));
    }
}
