/*
 * Checks the countdown screen together with its state in CountdownStore and the matching entry in
 * the shadowed AlarmManager. The first test walks through start, pause, resume and reset, checking
 * after each step that the stored state and the scheduled alarm agree. The second fires the
 * scheduled PendingIntent after the screen was destroyed and expects a notification and a stopped
 * timer.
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
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.countdown.CountdownStore;

@RunWith(RobolectricTestRunner.class)
public class CountdownActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void startPauseResumeAndReset() {
        CountdownActivity activity = Robolectric.buildActivity(CountdownActivity.class).setup().get();
        SeekBar length = Screens.views(activity.getWindow().getDecorView(), SeekBar.class).get(0);
        // Calls the seek bar's listener directly as a user change. Progress 24 shows 25:00, so the
        // length is progress plus one minute.
        shadowOf(length).getOnSeekBarChangeListener().onProgressChanged(length, 24, true);
        assertTrue(Screens.texts(activity).contains("25:00"));

        Screens.tap(activity, "Start");
        assertTrue(CountdownStore.read(app).running());
        // While running, the scheduled trigger time equals the stored end time exactly.
        assertEquals(CountdownStore.read(app).endAt(), alarms.getScheduledAlarms().get(0).triggerAtTime);
        Screens.tap(activity, "Pauza");
        CountdownStore.State paused = CountdownStore.read(app);
        assertFalse(paused.running());
        // 25 minutes is 1500 s. The range allows the one second that may pass between start and
        // pause, and pausing must remove the scheduled alarm.
        assertTrue(paused.remainingSeconds() >= 1499 && paused.remainingSeconds() <= 1500);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Screens.tap(activity, "Start");
        long resumedEnd = CountdownStore.read(app).endAt() - System.currentTimeMillis();
        // Resuming sets a new end from the remaining seconds. With 1499 s left, the end lies more
        // than 1498000 ms and at most 1499000 ms from now.
        assertTrue(resumedEnd > (paused.remainingSeconds() - 1) * 1000L && resumedEnd <= paused.remainingSeconds() * 1000L);
        Screens.tap(activity, "Reset");
        // Reset keeps the chosen 25 minutes but stops the timer, clears the end time and refills
        // 1500 s, with no alarm left scheduled.
        assertEquals(new CountdownStore.State(25, false, 0, 1500), CountdownStore.read(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void endArrivesAsANotificationAfterTheScreenWasClosed() throws Exception {
        ActivityController<CountdownActivity> screen = Robolectric.buildActivity(CountdownActivity.class).setup();
        Screens.tap(screen.get(), "Start");
        // The screen is destroyed before the alarm fires, so the end must be handled without the
        // activity.
        screen.pause().stop().destroy();

        alarms.getScheduledAlarms().get(0).operation.send();
        // Idling the main looper runs the work queued by send(), so the notification exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Odliczanie zakończone", notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(CountdownStore.read(app).running());
    }
}
