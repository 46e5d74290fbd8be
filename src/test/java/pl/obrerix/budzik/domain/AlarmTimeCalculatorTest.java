/*
 * Tests AlarmTimeCalculator.nextTriggerMillis against a fixed moment in Europe/Warsaw. Each result
 * is turned back into a zoned time in that zone so the expected values read as dates.
 */
package pl.obrerix.budzik.domain;

import static org.junit.Assert.assertEquals;

import java.time.ZonedDateTime;

import org.junit.Test;

import pl.obrerix.budzik.model.Alarm;

public class AlarmTimeCalculatorTest {
    /** A Thursday. */
    private static final ZonedDateTime NOW = ZonedDateTime.parse("2026-12-17T07:00:30+01:00[Europe/Warsaw]");

    /**
     * Weekdays are given Monday-first; passing none makes an empty array, which the alarm treats
     * as one-time.
     */
    private static ZonedDateTime next(int hour, int minute, boolean... weekdays) {
        long millis = AlarmTimeCalculator.nextTriggerMillis(
                new Alarm(1, hour, minute, "", true, true, weekdays), NOW);
        return ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), NOW.getZone());
    }

    @Test
    public void oneTimeAlarmRingsLaterTodayOrElseTomorrow() {
        // NOW is 07:00:30, so 08:00 is still ahead today, while 07:00 passed 30 seconds ago and
        // moves to tomorrow.
        assertEquals(ZonedDateTime.parse("2026-12-17T08:00+01:00[Europe/Warsaw]"), next(8, 0));
        assertEquals(ZonedDateTime.parse("2026-12-18T07:00+01:00[Europe/Warsaw]"), next(7, 0));
    }

    @Test
    public void weekdaysTakeTheNextChosenDayAndTodaysPassedTimeGoesToNextWeek() {
        // Index 3 is Thursday. 07:01 Thursday is later today, Monday 07:00 is 21 December, and
        // Thursday 07:00 has just passed, so it moves a full week to 24 December.
        assertEquals(ZonedDateTime.parse("2026-12-17T07:01+01:00[Europe/Warsaw]"),
                next(7, 1, false, false, false, true, false, false, false));
        assertEquals(ZonedDateTime.parse("2026-12-21T07:00+01:00[Europe/Warsaw]"),
                next(7, 0, true, false, false, false, false, false, false));
        assertEquals(ZonedDateTime.parse("2026-12-24T07:00+01:00[Europe/Warsaw]"),
                next(7, 0, false, false, false, true, false, false, false));
    }
}
