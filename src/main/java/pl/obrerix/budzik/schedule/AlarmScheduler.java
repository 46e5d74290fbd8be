/*
 * Arms the system AlarmManager with broadcast PendingIntents aimed at AlarmReceiver, carrying the
 * alarm's id, label, sound, vibration flag, target volume and a snooze flag as extras. scheduleAll
 * cancels and re-arms regular alarms, scheduleSnooze arms a second request code per alarm, and
 * cancel removes both. A pending alarm is identified by its request code plus an intent to
 * AlarmReceiver, and PendingIntent matching ignores extras, so a bare intent is enough to find one
 * and cancel it. scheduleExact prefers an alarm-clock entry and falls back to an inexact wake-up
 * alarm when exact alarms are not permitted.
 */
package pl.obrerix.budzik.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.data.AppSettings;
import pl.obrerix.budzik.domain.AlarmTimeCalculator;
import pl.obrerix.budzik.domain.VolumePolicy;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.receiver.AlarmReceiver;
import pl.obrerix.budzik.ui.MainActivity;

public final class AlarmScheduler {
    public static final String EXTRA_ALARM_ID = "alarm_id";
    public static final String EXTRA_TARGET_VOLUME = "target_volume";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_VIBRATION = "vibration";
    public static final String EXTRA_SOUND_URI = "sound_uri";
    public static final String EXTRA_SOUND_NAME = "sound_name";
    public static final String EXTRA_SNOOZE = "is_snooze";

    /**
     * Snooze request codes are the alarm id plus this offset, for example alarm 7 gives 100007;
     * while ids stay below 100000 they never collide with regular codes.
     */
    private static final int SNOOZE_REQUEST_OFFSET = 100_000;

    private final Context context;
    private final AlarmManager manager;
    private final AlarmRepository repository;

    public AlarmScheduler(Context context) {
        // Intents and PendingIntents are built from the application context, which outlives any
        // activity that was passed in.
        this.context = context.getApplicationContext();
        this.manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.repository = new AlarmRepository(context);
    }

    /**
     * Cancels every stored alarm, enabled or not, then re-arms only the enabled ones. A pending
     * snooze stays; cancel(alarmId) drops it together with the alarm.
     */
    public void scheduleAll() {
        List<Alarm> alarms = repository.getAlarms();
        for (Alarm alarm : alarms) {
            cancelRequest(alarm.getId());
        }

        // A single time snapshot is used, so every enabled alarm's next trigger is computed
        // against the same instant.
        ZonedDateTime now = ZonedDateTime.now();
        List<ScheduledAlarm> scheduled = new ArrayList<>();
        for (Alarm alarm : alarms) {
            if (alarm.isEnabled()) {
                scheduled.add(new ScheduledAlarm(alarm, AlarmTimeCalculator.nextTriggerMillis(alarm, now)));
            }
        }

        // Sorting is by time of day and then by id, not by trigger millis. The position i picks
        // the volume, so alarms at 6:30 with id 2, 6:30 with id 1 and 7:00 with id 3 get indices
        // 0, 1 and 2 in the order id 1, id 2, id 3.
        scheduled.sort(Comparator
                .comparingInt((ScheduledAlarm item) -> item.alarm.getHour())
                .thenComparingInt(item -> item.alarm.getMinute())
                .thenComparingInt(item -> item.alarm.getId()));

        AppSettings settings = repository.getSettings();

        for (int i = 0; i < scheduled.size(); i++) {
            ScheduledAlarm item = scheduled.get(i);
            int targetVolume = VolumePolicy.volumeForIndex(settings.baseVolume, settings.volumeStep, i);
            scheduleExact(item.alarm, item.triggerMillis, targetVolume, false);
        }
    }

    /**
     * FLAG_NO_CREATE only looks up a pending snooze for this alarm and returns null if there is
     * none. The old snooze is therefore cancelled without creating a new token before the new one
     * is armed.
     */
    public void scheduleSnooze(Alarm alarm, long triggerMillis, int targetVolume) {
        PendingIntent existing = alarmPendingIntent(
                alarm,
                true,
                targetVolume,
                PendingIntent.FLAG_NO_CREATE
        );
        if (existing != null) {
            manager.cancel(existing);
        }

        scheduleExact(alarm, triggerMillis, targetVolume, true);
    }

    public void cancel(int alarmId) {
        cancelRequest(alarmId);
        cancelRequest(alarmId + SNOOZE_REQUEST_OFFSET);
    }

    /**
     * Before Android 12 (S) no permission check exists for exact alarms; from S onward the
     * decision comes from AlarmManager.
     */
    public boolean canScheduleExactAlarms() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms();
    }

    /**
     * Cancels both the scheduled alarm and the PendingIntent token. Later FLAG_NO_CREATE lookups
     * for this code then return null.
     */
    private void cancelRequest(int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );

        if (pendingIntent != null) {
            manager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Both branches reuse the same request code, and FLAG_UPDATE_CURRENT replaces the extras of
     * any matching PendingIntent. A rescheduled alarm therefore rings with its latest label, sound
     * and volume. setAlarmClock takes a show intent that opens MainActivity from the system's
     * alarm indicator. The setAndAllowWhileIdle fallback can fire later than triggerMillis.
     */
    private void scheduleExact(Alarm alarm, long triggerMillis, int targetVolume, boolean isSnooze) {
        PendingIntent ringPendingIntent = alarmPendingIntent(
                alarm,
                isSnooze,
                targetVolume,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        if (canScheduleExactAlarms()) {
            PendingIntent showIntent = PendingIntent.getActivity(
                    context,
                    alarm.getId(),
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            manager.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(triggerMillis, showIntent),
                    ringPendingIntent
            );
        } else {
            manager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerMillis,
                    ringPendingIntent
            );
        }
    }

    private PendingIntent alarmPendingIntent(
            Alarm alarm,
            boolean isSnooze,
            int targetVolume,
            int flags
    ) {
        // For example, alarm 12 uses code 12 for its regular ring and 100012 for its snooze, so
        // the two can be pending at the same time.
        int requestCode = isSnooze ? alarm.getId() + SNOOZE_REQUEST_OFFSET : alarm.getId();
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra(EXTRA_ALARM_ID, alarm.getId())
                .putExtra(EXTRA_TARGET_VOLUME, targetVolume)
                .putExtra(EXTRA_LABEL, alarm.getLabel())
                .putExtra(EXTRA_VIBRATION, alarm.isVibration())
                .putExtra(EXTRA_SOUND_URI, alarm.getSoundUri())
                .putExtra(EXTRA_SOUND_NAME, alarm.getSoundName())
                .putExtra(EXTRA_SNOOZE, isSnooze);

        // FLAG_IMMUTABLE is always added on top of the caller's flags.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Holds an alarm together with its computed trigger time, so sorting and volume assignment do
     * not recompute it.
     */
    private static final class ScheduledAlarm {
        final Alarm alarm;
        final long triggerMillis;

        ScheduledAlarm(Alarm alarm, long triggerMillis) {
            this.alarm = alarm;
            this.triggerMillis = triggerMillis;
        }
    }
}
