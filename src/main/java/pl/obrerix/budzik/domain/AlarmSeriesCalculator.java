/*
 * Builds the list of clock times for a series of alarms that start at a given hour and minute and
 * are spaced by a fixed number of minutes. The method checks the count, the interval and the total
 * span first, so callers get either a full list or an IllegalArgumentException.
 */
package pl.obrerix.budzik.domain;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Wylicza godziny budzików tworzących serię. Serię traktujemy zawsze chronologicznie:
 * cała seria musi zmieścić się w 24 godzinach.
 */
public final class AlarmSeriesCalculator {
    public static final int MIN_COUNT = 2;
    public static final int MAX_COUNT = 50;
    public static final int MIN_INTERVAL_MINUTES = 1;
    public static final int MAX_INTERVAL_MINUTES = 12 * 60;

    private AlarmSeriesCalculator() {
    }

    public static List<LocalTime> times(final int startHour, final int startMinute, final int count,
            final int intervalMinutes) {
        if (count < MIN_COUNT || count > MAX_COUNT) {
            throw new IllegalArgumentException("Liczba budzików musi wynosić od 2 do 50.");
        }
        if (intervalMinutes < MIN_INTERVAL_MINUTES || intervalMinutes > MAX_INTERVAL_MINUTES) {
            throw new IllegalArgumentException("Odstęp musi wynosić od 1 do 720 minut.");
        }
        // Span from the first alarm to the last, computed in long. For example, 5 alarms every 360
        // minutes span 1440 and are rejected, while 359 minutes gives 1436 and passes. Times past
        // midnight wrap around, as LocalTime does.
        final long lastOffset = (long) (count - 1) * intervalMinutes;
        if (lastOffset >= 24L * 60L) {
            throw new IllegalArgumentException("Cała seria musi zmieścić się w 24 godzinach.");
        }

        final LocalTime start = LocalTime.of(startHour, startMinute);
        final List<LocalTime> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(start.plusMinutes((long) index * intervalMinutes));
        }
        return result;
    }
}
