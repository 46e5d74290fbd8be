/*
 * Entry point when a scheduled alarm fires. It looks up the alarm, starts AlarmRingingService in
 * the foreground with its details, and advances the schedule after regular rings.
 */
package pl.obrerix.budzik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.schedule.AlarmScheduler;
import pl.obrerix.budzik.service.AlarmRingingService;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final int id = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1);
        final boolean snooze = intent.getBooleanExtra(AlarmScheduler.EXTRA_SNOOZE, false);
        final AlarmRepository repository = new AlarmRepository(context);
        final Alarm alarm = repository.find(id);
        // A snooze ring goes ahead even for a disabled alarm, since a one-shot alarm is disabled
        // by its first ring below. Regular rings of a disabled or deleted alarm are dropped.
        if (alarm == null || (!snooze && !alarm.isEnabled())) {
            return;
        }

        final Intent service = new Intent(context, AlarmRingingService.class)
                .setAction(AlarmRingingService.ACTION_RING)
                .putExtra(AlarmScheduler.EXTRA_ALARM_ID, id)
                .putExtra(AlarmScheduler.EXTRA_TARGET_VOLUME,
                        intent.getIntExtra(AlarmScheduler.EXTRA_TARGET_VOLUME, 50))
                .putExtra(AlarmScheduler.EXTRA_LABEL,
                        intent.getStringExtra(AlarmScheduler.EXTRA_LABEL))
                .putExtra(AlarmScheduler.EXTRA_VIBRATION,
                        intent.getBooleanExtra(AlarmScheduler.EXTRA_VIBRATION, true))
                .putExtra(AlarmScheduler.EXTRA_SOUND_URI, alarm.getSoundUri())
                .putExtra(AlarmScheduler.EXTRA_SOUND_NAME, alarm.getSoundName());
        context.startForegroundService(service);

        if (!snooze) {
            // A one-shot alarm is disabled and saved before scheduleAll runs. Snooze rings leave
            // the schedule untouched.
            if (!alarm.repeats()) {
                alarm.setEnabled(false);
                repository.save(alarm);
            }
            new AlarmScheduler(context).scheduleAll();
        }
    }
}
