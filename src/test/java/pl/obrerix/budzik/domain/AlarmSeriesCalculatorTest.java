/*
 * Tests AlarmSeriesCalculator.times, which turns a start hour and minute, a count and an interval
 * in minutes into LocalTime values. It checks the bounds on count and interval, the 24-hour limit
 * and wrapping past midnight.
 */
package pl.obrerix.budzik.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.time.LocalTime;
import java.util.List;

import org.junit.Test;

public class AlarmSeriesCalculatorTest {
    /**
     * Returns the rejection message for a series starting at 07:00, so each case compares only the
     * text of the thrown IllegalArgumentException.
     */
    private static String rejected(int count, int interval) {
        return assertThrows(IllegalArgumentException.class,
                () -> AlarmSeriesCalculator.times(7, 0, count, interval)).getMessage();
    }

    @Test
    public void countAndIntervalOutsideTheirBoundsAreRejected() {
        assertEquals("Liczba budzików musi wynosić od 2 do 50.", rejected(1, 5));
        assertEquals("Liczba budzików musi wynosić od 2 do 50.", rejected(51, 1));
        assertEquals("Odstęp musi wynosić od 1 do 720 minut.", rejected(2, 0));
        assertEquals("Odstęp musi wynosić od 1 do 720 minut.", rejected(2, 721));
        // The largest allowed count, 50, at the smallest interval, 1, is accepted and yields 50
        // times.
        assertEquals(50, AlarmSeriesCalculator.times(7, 0, 50, 1).size());
    }

    @Test
    public void wholeSeriesMustFitInTwentyFourHours() {
        // Three alarms 720 minutes apart are rejected, while two (07:00 and 19:00) pass at the
        // same interval.
        assertEquals("Cała seria musi zmieścić się w 24 godzinach.", rejected(3, 720));
        assertEquals(List.of(LocalTime.of(7, 0), LocalTime.of(19, 0)), AlarmSeriesCalculator.times(7, 0, 2, 720));
    }

    @Test
    public void seriesWrapsPastMidnight() {
        // 23:30 plus 20 minutes twice gives 23:50 and then 00:10, because LocalTime wraps at
        // midnight.
        assertEquals(List.of(LocalTime.of(23, 30), LocalTime.of(23, 50), LocalTime.of(0, 10)),
                AlarmSeriesCalculator.times(23, 30, 3, 20));
    }
}
