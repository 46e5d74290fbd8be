/*
 * Handles the two user responses to a ringing alarm, snooze and stop. Both stop the ringing
 * service first; snooze then re-arms the same alarm a configured number of minutes later, unless
 * the skip-snooze policy applies or the alarm no longer exists.
 */
package pl.obrerix.budzik.schedule;

import android.content.Context;
import android.content.Intent;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.data.AppSettings;
import pl.obrerix.budzik.domain.SnoozePolicy;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.service.AlarmRingingService;

public final class AlarmActions {

    private AlarmActions() {
    }

    /**
     * Returns true only when a snooze was actually scheduled; false means the alarm just stopped,
     * either because the policy skipped it or because the id was not found.
     */
    public static boolean snooze(Context context, int alarmId, int volume) {
        AlarmRepository repository = new AlarmRepository(context);
        AppSettings settings = repository.getSettings();
        long now = System.currentTimeMillis();
        long nextAlarmTime = repository.nearestEnabledAlarmAfter(now);
        boolean skipSnooze = SnoozePolicy.shouldSkipSnooze(
                settings.skipSnoozeEnabled,
                now,
                nextAlarmTime,
                settings.skipSnoozeWindowMinutes
        );
        // Stop runs before both checks, so ringing ends even when no snooze follows.
        stop(context);

        if (skipSnooze) {
            return false;
        }

        Alarm alarm = repository.find(alarmId);
        if (alarm == null) {
            return false;
        }
        // The 60_000L long keeps the multiplication out of int range; with snoozeMinutes 9 the
        // trigger is now + 540000 ms.
        long trigger = now + settings.snoozeMinutes * 60_000L;
        new AlarmScheduler(context).scheduleSnooze(alarm, trigger, volume);
        return true;
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AlarmRingingService.class));
    }
}
