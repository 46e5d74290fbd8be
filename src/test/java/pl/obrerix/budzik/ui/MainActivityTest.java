/*
 * Checks the main alarm list screen. It covers launching the screen, listing stored alarms, and
 * toggling and deleting them while the system schedule follows. It also covers opening each other
 * screen from its button, a list row and the exact-alarm hint. Alarms are written straight into
 * AlarmRepository before the activity is built, or before it is paused and resumed, so the list
 * reads them. Navigation is checked through the Intents the shadow activity records, without
 * opening the target screens.
 */
package pl.obrerix.budzik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.model.Alarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmRepository repository = new AlarmRepository(app);

    @Test
    public void launcherStartsTheListOfStoredAlarms() {
        // The package's launch intent from the manifest must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(Screens.texts(controller.get()).contains("Brak alarmów. Dodaj pierwszy przyciskiem „Nowy alarm”."));

        // Alarm 1 has the first and third weekdays set and a group name with spaces around it; the
        // expected summary shows the name trimmed. Alarm 2 has no label and no weekdays.
        repository.save(new Alarm(1, 7, 5, "Praca", true, true,
                new boolean[]{true, false, true, false, false, false, false}, "", "", " Poranne "));
        repository.save(new Alarm(2, 6, 0, "", true, true, new boolean[7]));
        // Pausing and resuming makes the screen reload the list, which the assertions below depend
        // on.
        controller.pause().resume();
        List<String> texts = Screens.texts(controller.get());
        // Rows come in time order, so 06:00 is first although it was saved second. The unlabelled
        // one-off alarm shows a fixed text where the other row shows its label and weekday
        // summary, and each row ends with its delete button.
        int first = texts.indexOf("06:00");
        assertEquals(List.of("06:00", "Jednorazowy", "Usuń", "07:05", "Praca", "Pn, Śr • Grupa: Poranne"),
                texts.subList(first, first + 6));
    }

    @Test
    public void switchAndDeleteChangeTheSystemSchedule() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The alarm is stored disabled. Clicking its switch must enable it in the repository and
        // schedule one alarm clock.
        repository.save(new Alarm(1, 7, 0, "Praca", false, true, new boolean[7]));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(android.app.AlarmManager.class));

        Screens.views(activity.getWindow().getDecorView(), Switch.class).get(0).performClick();
        assertTrue(repository.find(1).isEnabled());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.getScheduledAlarms().get(0).getAlarmClockInfo() != null);

        // Deleting must remove both the record and its scheduled alarm, and the empty-list message
        // returns.
        Screens.tap(activity, "Usuń");
        assertNull(repository.find(1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(Screens.texts(activity).contains("Brak alarmów. Dodaj pierwszy przyciskiem „Nowy alarm”."));
    }

    @Test
    public void buttonsRowsAndHintOpenTheirScreens() {
        // Exact alarms are reported as not allowed, which makes the screen show the hint tapped at
        // the end.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        repository.save(new Alarm(4, 7, 0, "Praca", true, true, new boolean[7]));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[][] targets = {{"Nowy alarm", AlarmEditorActivity.class.getName()},
                {"Dodaj serię", AlarmSeriesActivity.class.getName()},
                {"Ustawienia", SettingsActivity.class.getName()},
                {"Odliczanie", CountdownActivity.class.getName()},
                {"Pomodoro", PomodoroActivity.class.getName()}};
        // Each button must start its own screen with no alarm id, so the editor opened by the
        // first button starts a new alarm.
        for (String[] target : targets) {
            Screens.tap(activity, target[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(target[1], started.getComponent().getClassName());
            assertFalse(started.hasExtra(AlarmEditorActivity.EXTRA_ALARM_ID));
        }
        ((View) Screens.find(activity, TextView.class, "Praca").getParent().getParent()).performClick();
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra(AlarmEditorActivity.EXTRA_ALARM_ID, 0));
        Screens.tap(activity, "Alarmy mogą się spóźniać");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The hint opens the exact-alarm permission page for this app's own package URI.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:pl.obrerix.budzik", settings.getDataString());
    }
}
