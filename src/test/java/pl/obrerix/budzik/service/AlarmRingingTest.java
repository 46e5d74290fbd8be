/*
 * Drives the whole ringing path. A stored alarm is scheduled with AlarmScheduler, its AlarmManager
 * PendingIntent is fired so the receiver runs, and the service it asked for is started. The tests
 * then inspect the service's foreground notification, the media players, the vibrator, toasts and
 * whatever is scheduled next. setUp sets a create listener so every MediaPlayer lands in players
 * in creation order, and registers SONG as a playable 60-second file. The PcmAudioTrack shadow
 * lets built-in tones written as 16-bit samples reach Robolectric's audio listeners.
 */
package pl.obrerix.budzik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.obrerix.budzik.PcmAudioTrack;
import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.schedule.AlarmScheduler;
import pl.obrerix.budzik.sound.AlarmSounds;
import pl.obrerix.budzik.ui.AlarmActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class AlarmRingingTest {
    /**
     * Media-store style URI that setUp registers with ShadowMediaPlayer as a playable source.
     */
    private static final Uri SONG = Uri.parse("content://media/external/audio/media/7");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmRepository repository = new AlarmRepository(app);
    private final List<MediaPlayer> players = new ArrayList<>();
    private ShadowAlarmManager alarms;
    private ServiceController<AlarmRingingService> controller;

    @Before
    public void setUp() {
        // The shadow AlarmManager reports exact alarms as allowed in every test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(60_000, 0) gives a 60-second duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SONG), new MediaInfo(60_000, 0));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Delivers the alarm clock that AlarmScheduler set for the stored alarm, then starts the
     * service that AlarmReceiver asked for, as Android does.
     */
    private Notification ring(Alarm alarm) throws Exception {
        // Only alarm-clock entries whose saved intent carries this alarm's id are fired, so a
        // pending snooze or another alarm is left alone. Idling runs the receiver, and
        // getNextStartedService takes the service intent it requested from the queue.
        repository.save(alarm);
        new AlarmScheduler(app).scheduleAll();
        for (ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (scheduled.getAlarmClockInfo() != null && shadowOf(scheduled.operation).getSavedIntent()
                    .getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, 0) == alarm.getId()) {
                scheduled.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // create() then startCommand(0, 1) starts the service the way the system would; the
        // notification returned is the one it passed to startForeground.
        controller = Robolectric.buildService(AlarmRingingService.class, start).create().startCommand(0, 1);
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private static Alarm alarm(int id, LocalTime time, String soundUri) {
        // An all-false weekday array makes a one-time alarm, labelled "Praca" with the sound name
        // "Poranek".
        return new Alarm(id, time.getHour(), time.getMinute(), "Praca", true, true, new boolean[7], soundUri, "Poranek");
    }

    /**
     * getNextStoppedService removes the entry it returns, so each call checks a separate stop.
     */
    private void assertServiceStopped() {
        assertEquals(AlarmRingingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void alarmRingsInTheForegroundAndAOneTimeAlarmIsSwitchedOff() throws Exception {
        // Three hours ahead keeps the alarm in the future so it is scheduled. The title is the
        // label, the actions are snooze then dismiss, and the full-screen intent opens
        // AlarmActivity. The one-time alarm is stored as disabled once it rings.
        Notification notification = ring(alarm(3, LocalTime.now().plusHours(3), SONG.toString()));

        assertEquals("Praca", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Drzemka • 10 min", notification.actions[0].title.toString());
        assertEquals("Wyłącz", notification.actions[1].title.toString());
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(players.get(0).isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(repository.find(3).isEnabled());
    }

    @Test
    public void builtInToneRingsThroughAudioTrackAndAnUnplayableSoundFallsBackToTheDefault() throws Exception {
        // The first write from a built-in tone is SAMPLE_RATE × 4 samples of 2 bytes each, and no
        // MediaPlayer is created. destroy() ends the service so the next ring starts a new one.
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        ring(alarm(4, LocalTime.now().plusHours(3), AlarmSounds.BRIGHT));
        assertEquals(AlarmSounds.SAMPLE_RATE * 4 * Short.BYTES, written.get(0).length);
        assertTrue(players.isEmpty());
        controller.destroy();

        Uri broken = Uri.parse("content://media/external/audio/media/8");
        // setDataSource on the broken URI throws IOException. Since the tone alarm made no
        // players, index 0 is the failed player and index 1 is the one playing the system default
        // alarm sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, broken), new IOException("brak pliku"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new MediaInfo(60_000, 0));
        ring(alarm(5, LocalTime.now().plusHours(3), broken.toString()));
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                shadowOf(players.get(1)).getDataSource());
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void snoozeFromTheNotificationStopsRingingAndRingsAgainAfterTheSnoozeLength() throws Exception {
        Notification notification = ring(alarm(6, LocalTime.now().plusHours(3), SONG.toString()));
        // Taken before send() so the snooze trigger can be bounded: no earlier than before + 10
        // min and no later than now + 10 min.
        long before = System.currentTimeMillis();
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertServiceStopped();
        assertEquals("Drzemka: alarm wróci za 10 min", ShadowToast.getTextOfLatestToast());
        // Index 0 is the snooze, because alarm 6 is one-time and was switched off when it rang,
        // leaving it as the only scheduled entry.
        ScheduledAlarm snooze = alarms.getScheduledAlarms().get(0);
        assertTrue(shadowOf(snooze.operation).getSavedIntent().getBooleanExtra(AlarmScheduler.EXTRA_SNOOZE, false));
        assertTrue(snooze.triggerAtTime >= before + 600_000L && snooze.triggerAtTime <= System.currentTimeMillis() + 600_000L);

        // Another alarm firing reschedules every alarm and keeps the pending snooze.
        ring(alarm(11, LocalTime.now().plusHours(4), SONG.toString()));
        assertTrue(alarms.getScheduledAlarms().contains(snooze));
    }

    @Test
    public void snoozeIsSkippedWhenAnotherAlarmIsWithinTheWindow() throws Exception {
        Notification notification = ring(alarm(7, LocalTime.now().plusHours(3), SONG.toString()));
        // Alarm 8 is only saved, not scheduled, yet it still counts for the 15-minute skip window.
        repository.save(alarm(8, LocalTime.now().plusMinutes(5), ""));
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertServiceStopped();
        assertEquals("Drzemka pominięta — kolejny alarm jest w ciągu 15 min", ShadowToast.getTextOfLatestToast());
        // No snooze is set, and the one-time alarm 7 was switched off when it rang.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dismissFromTheNotificationStopsSoundAndVibration() throws Exception {
        Notification notification = ring(alarm(9, LocalTime.now().plusHours(3), SONG.toString()));
        // actions[1] is the dismiss action; destroying the service leaves its player in the END
        // state and stops vibration.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertServiceStopped();
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void ringingScreenShowsTheAlarmIgnoresBackAndItsButtonsStopRinging() throws Exception {
        Notification notification = ring(alarm(10, LocalTime.now().plusHours(3), SONG.toString()));
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();

        // Built from the notification's full-screen intent. The screen shows the label, the sound
        // name after "Dźwięk: " and the snooze button text, and pressing back does not finish it.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        assertTrue(Screens.texts(activity).containsAll(List.of("Praca", "Dźwięk: Poranek", "Drzemka na 10 min")));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Screens.tap matches by text prefix, so "Wyłącz alarm" hits the dismiss button.
        Screens.tap(activity, "Wyłącz alarm");
        assertServiceStopped();
        assertTrue(activity.isFinishing());

        // A second screen from the same intent checks the snooze button separately; its toast
        // repeats the button's text.
        activity = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        Screens.tap(activity, "Drzemka na 10 min");
        assertServiceStopped();
        assertEquals("Drzemka na 10 min", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
