/*
 * Checks that saving the settings screen stores every value in AppSettings and reschedules the
 * enabled alarms with rising target volumes. Five sliders and two checkboxes are set and the live
 * example line is checked. After save, each scheduled PendingIntent is read for its alarm id and
 * target volume.
 */
package pl.obrerix.budzik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.data.AppSettings;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.schedule.AlarmScheduler;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmRepository repository = new AlarmRepository(app);

    @Test
    public void saveStoresTheSettingsAndTheAlarmsGetEscalatedVolumesInOrder() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The alarms are saved out of time order: ids 1, 2 and 3 ring at 8:00, 6:00 and 7:00, so
        // the volumes must follow ring time, not id.
        repository.save(new Alarm(1, 8, 0, "", true, true, new boolean[7]));
        repository.save(new Alarm(2, 6, 0, "", true, true, new boolean[7]));
        repository.save(new Alarm(3, 7, 0, "", true, true, new boolean[7]));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<SeekBar> sliders = Screens.views(activity.getWindow().getDecorView(), SeekBar.class);
        // Most sliders hold an offset from their minimum: 30 stores a base of 40, 4 a ramp of 5, 6
        // a snooze of 7 and 19 a window of 20, as the stored values below show. The step slider at
        // index 1 is stored as set.
        sliders.get(0).setProgress(40 - 10);
        sliders.get(1).setProgress(25);
        sliders.get(2).setProgress(5 - 1);
        sliders.get(3).setProgress(7 - 1);
        sliders.get(4).setProgress(20 - 1);
        // Each click turns a checkbox off from its checked state, as the two false values stored
        // below show.
        Screens.find(activity, CheckBox.class, "Narastający dźwięk").performClick();
        Screens.find(activity, CheckBox.class, "Pomiń drzemkę").performClick();
        assertTrue(Screens.texts(activity).contains("Przykład:  1. alarm 40%   •   2. 50%   •   3. 60%"));
        Screens.tap(activity, "Zapisz ustawienia");

        AppSettings saved = repository.getSettings();
        assertEquals(List.of(40, 25, false, 5, 7, false, 20), List.of(saved.baseVolume, saved.volumeStep,
                saved.gradualVolume, saved.rampMinutes, saved.snoozeMinutes, saved.skipSnoozeEnabled,
                saved.skipSnoozeWindowMinutes));
        // Volumes are indexed by id minus one. The alarm at 6:00 (id 2) gets 40, 7:00 (id 3) gets
        // 50 and 8:00 (id 1) gets 60, rising by 10 per alarm in ring order.
        List<Integer> volumes = new ArrayList<>(List.of(0, 0, 0));
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent ring = shadowOf(alarm.operation).getSavedIntent();
            volumes.set(ring.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, 0) - 1,
                    ring.getIntExtra(AlarmScheduler.EXTRA_TARGET_VOLUME, 0));
        }
        assertEquals(List.of(60, 40, 50), volumes);
    }
}
