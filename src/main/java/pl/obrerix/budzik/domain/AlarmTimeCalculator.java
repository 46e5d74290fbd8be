/*
 * Turns an alarm's hour, minute and weekday flags into the epoch milliseconds of its next ring
 * after a given moment, in that moment's zone.
 */
package pl.obrerix.budzik.domain;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;

import pl.obrerix.budzik.model.Alarm;

public final class AlarmTimeCalculator {
    private AlarmTimeCalculator() {
    }

    public static long nextTriggerMillis(final Alarm alarm, final ZonedDateTime now) {
        final ZonedDateTime base = now.withHour(alarm.getHour()).withMinute(alarm.getMinute())
                .withSecond(0).withNano(0);
        final boolean[] weekdays = alarm.getWeekdays();
        if (!alarm.repeats()) {
            // The time must be strictly after now, so a one-shot alarm set for exactly now moves
            // to the same time tomorrow.
            final ZonedDateTime next = base.isAfter(now) ? base : base.plusDays(1);
            return next.toInstant().toEpochMilli();
        }
        for (int offset = 0; offset <= 7; offset++) {
            final ZonedDateTime candidate = base.plusDays(offset);
            // dayIndex maps Monday to 0. The first selected day whose candidate time lies strictly
            // after now wins, so today counts only if its time is still ahead.
            if (weekdays[dayIndex(candidate.getDayOfWeek())] && candidate.isAfter(now)) {
                return candidate.toInstant().toEpochMilli();
            }
        }
        return base.plusWeeks(1).toInstant().toEpochMilli();
    }

    private static int dayIndex(final DayOfWeek dayOfWeek) {
        return dayOfWeek.getValue() - 1;
    }
}
