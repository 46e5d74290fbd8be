/*
 * Checks the Pomodoro screen, which alternates focus and break phases, with its state in
 * PomodoroStore and each phase end in the shadowed AlarmManager. The first test walks through
 * start, pause, mode change and reset. The second fires the scheduled phase end while the screen
 * is paused, then checks the notification and the switched phase. The third writes the preferences
 * file directly and checks how a stored 25-minute focus is read.
 */
package pl.obrerix.budzik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.pomodoro.PomodoroStore;

@RunWith(RobolectricTestRunner.class)
public class PomodoroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void startPauseChangeModeAndReset() {
        PomodoroActivity activity = Robolectric.buildActivity(PomodoroActivity.class).setup().get();
        Screens.tap(activity, "Start");
        // A running phase schedules exactly its stored end time.
        assertEquals(PomodoroStore.read(app).endAt(), alarms.getScheduledAlarms().get(0).triggerAtTime);
        Screens.tap(activity, "Pauza");
        PomodoroStore.State paused = PomodoroStore.read(app);
        assertFalse(paused.running());
        // The default focus of 20 minutes is 1200 s, with one second of slack for time passing
        // before the pause.
        assertTrue(paused.remainingSeconds() >= 1199 && paused.remainingSeconds() <= 1200);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Switching mode while paused shows the break phase at its full 5 minutes.
        Screens.tap(activity, "Zmień tryb");
        assertTrue(Screens.texts(activity).containsAll(List.of("PRZERWA", "05:00")));
        Screens.tap(activity, "Start");
        Screens.tap(activity, "Reset");
        // Resetting from the break phase keeps 20 and 5 minutes and keeps the break at its full
        // 300 s. It stops the timer, clears the end time and leaves nothing scheduled.
        assertEquals(new PomodoroStore.State(20, 5, false, false, 0, 300), PomodoroStore.read(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void phaseEndSwitchesFocusAndBreakAndNotifies() throws Exception {
        ActivityController<PomodoroActivity> screen = Robolectric.buildActivity(PomodoroActivity.class).setup();
        Screens.tap(screen.get(), "Start");
        // The screen is only paused, not destroyed, so resume below redraws the same activity
        // after the phase has ended.
        screen.pause();
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Skupienie zakończone", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text names the 5-minute break length.
        assertEquals("Czas na 5 min przerwy.", notification.extras.getString(Notification.EXTRA_TEXT));
        screen.resume();
        // After focus ends, the screen shows the break at full length with the start button, so
        // the next phase waits to be started.
        assertTrue(Screens.texts(screen.get()).containsAll(List.of("PRZERWA", "05:00", "Start")));
    }

    @Test
    public void storedTwentyFiveMinuteFocusFromOlderVersionsReadsAsTwenty() {
        // Writes a 25-minute focus and 1500 s remaining straight into the preferences file. commit
        // writes synchronously, so the activity reads these values when it is created.
        app.getSharedPreferences("budzik_pomodoro", Context.MODE_PRIVATE).edit()
                .putInt("focus_minutes", 25).putLong("remaining_seconds", 1500).commit();
        PomodoroActivity activity = Robolectric.buildActivity(PomodoroActivity.class).setup().get();
        // The screen label, the remaining time and the store's focusMinutes all come out as 20, so
        // a stored 25 is read as 20.
        assertTrue(Screens.texts(activity).containsAll(List.of("SKUPIENIE", "20:00", "20 min")));
        assertEquals(20, PomodoroStore.read(app).focusMinutes());
    }
}
