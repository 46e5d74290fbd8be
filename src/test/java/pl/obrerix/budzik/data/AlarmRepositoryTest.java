/*
 * Tests AlarmRepository on Robolectric's SharedPreferences. It covers the order of alarms, stored
 * JSON that breaks partway, group name clean-up, and the settings round trip. Each test uses the
 * application Robolectric provides for that test, so stored data does not carry over between
 * tests.
 */
package pl.obrerix.budzik.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.obrerix.budzik.model.Alarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmRepository repository = new AlarmRepository(app);

    /**
     * Ids in the order getAlarms returns them, so the assertions check ordering as well as
     * contents.
     */
    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (Alarm alarm : repository.getAlarms()) ids.add(alarm.getId());
        return ids;
    }

    @Test
    public void alarmsAreSortedByHourThenMinute() {
        repository.save(new Alarm(1, 8, 0, "", true, true, null));
        repository.save(new Alarm(2, 6, 30, "", true, true, null));
        repository.save(new Alarm(3, 6, 5, "", true, true, null));
        // Saving id 2 again replaces its 06:30 entry rather than adding one. Sorting 06:05, 08:00
        // and 23:00 gives ids 3, 1, 2.
        repository.save(new Alarm(2, 23, 0, "", true, true, null));
        assertEquals(List.of(3, 1, 2), ids());
    }

    @Test
    public void malformedEntryKeepsTheEntriesReadBeforeIt() {
        // Raw JSON written straight to the "alarms" key of "budzik_data", bypassing save. The
        // third entry has no hour. Only ids 4 and 5 survive, sorted 06:00 before 09:00, so id 7 is
        // lost although its 05:00 would sort first. Entry 4 stores no sound, so it reads back with
        // the default sound name.
        app.getSharedPreferences("budzik_data", Context.MODE_PRIVATE).edit().putString("alarms",
                "[{\"id\":4,\"hour\":9,\"minute\":0},{\"id\":5,\"hour\":6,\"minute\":0},"
                        + "{\"id\":6,\"minute\":0},{\"id\":7,\"hour\":5,\"minute\":0}]").commit();
        assertEquals(List.of(5, 4), ids());
        assertEquals("Dźwięk systemowy", repository.find(4).getSoundName());
    }

    @Test
    public void groupsAreTrimmedAndUniqueIgnoringCase() {
        // " Poranne " is trimmed, "poranne" is a case-insensitive duplicate and a blank name is
        // ignored. Group names on saved alarms count too: "Wieczór " is trimmed and "PORANNE"
        // matches the existing group.
        repository.addGroup(" Poranne ");
        repository.addGroup("poranne");
        repository.addGroup("   ");
        repository.save(new Alarm(1, 7, 0, "", true, true, null, "", "", "Wieczór "));
        repository.save(new Alarm(2, 7, 0, "", true, true, null, "", "", "PORANNE"));
        assertEquals(List.of("Poranne", "Wieczór"), repository.getGroups());
    }

    @Test
    public void settingsRoundTripAndDefaultToAppSettings() {
        AppSettings defaults = new AppSettings();
        AppSettings read = repository.getSettings();
        // Fields are compared as lists, so the check does not depend on AppSettings defining
        // equals; empty storage must read back as a freshly constructed AppSettings.
        assertEquals(List.of(defaults.baseVolume, defaults.volumeStep, defaults.gradualVolume, defaults.rampMinutes,
                        defaults.snoozeMinutes, defaults.skipSnoozeEnabled, defaults.skipSnoozeWindowMinutes),
                List.of(read.baseVolume, read.volumeStep, read.gradualVolume, read.rampMinutes,
                        read.snoozeMinutes, read.skipSnoozeEnabled, read.skipSnoozeWindowMinutes));
        AppSettings changed = new AppSettings();
        // Includes a zero step and two false flags, so zero and false values must survive storage
        // too.
        changed.baseVolume = 35;
        changed.volumeStep = 0;
        changed.gradualVolume = false;
        changed.rampMinutes = 9;
        changed.snoozeMinutes = 3;
        changed.skipSnoozeEnabled = false;
        changed.skipSnoozeWindowMinutes = 44;
        repository.saveSettings(changed);
        read = repository.getSettings();
        assertEquals(List.of(35, 0, false, 9, 3, false, 44), List.of(read.baseVolume, read.volumeStep,
                read.gradualVolume, read.rampMinutes, read.snoozeMinutes, read.skipSnoozeEnabled,
                read.skipSnoozeWindowMinutes));
    }
}
