/*
 * Tests how Alarm normalises its weekday array and its text fields.
 */
package pl.obrerix.budzik.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AlarmTest {
    @Test
    public void weekdaysAreAlwaysSevenAndCopied() {
        // A three-entry array is padded to seven with false, and changing days[1] afterwards does
        // not affect the alarm. An eighth true entry is dropped, null becomes seven false entries,
        // and writing into the returned array does not make the alarm repeat.
        boolean[] days = {true, false, true};
        Alarm alarm = new Alarm(1, 7, 0, null, true, true, days);
        days[1] = true;
        assertArrayEquals(new boolean[]{true, false, true, false, false, false, false}, alarm.getWeekdays());
        alarm.setWeekdays(new boolean[]{false, false, false, false, false, false, false, true});
        assertFalse(alarm.repeats());
        alarm.setWeekdays(null);
        assertArrayEquals(new boolean[7], alarm.getWeekdays());
        alarm.getWeekdays()[0] = true;
        assertFalse(alarm.repeats());
    }

    @Test
    public void blankSoundNameFallsBackAndTextsAreNeverNull() {
        // The label and sound URI are given as null, the sound name as blank and the group as "
        // Poranne ". Text getters return "" instead of null, a blank name falls back to "Dźwięk
        // systemowy" even when a URI is set, and the group is trimmed.
        Alarm alarm = new Alarm(1, 7, 0, null, true, true, null, null, " ", " Poranne ");
        assertEquals("Dźwięk systemowy", alarm.getSoundName());
        assertEquals("", alarm.getSoundUri());
        assertEquals("", alarm.getLabel());
        assertEquals("Poranne", alarm.getGroupName());
        alarm.setSound("budzik:built-in:gentle", "");
        assertEquals("Dźwięk systemowy", alarm.getSoundName());
        alarm.setSound(null, "Łagodny poranek");
        assertEquals("", alarm.getSoundUri());
        assertEquals("Łagodny poranek", alarm.getSoundName());
    }
}
