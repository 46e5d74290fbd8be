/*
 * Handles the dismiss and snooze actions for a ringing alarm. Dismiss stops it through
 * AlarmActions; snooze asks AlarmActions to schedule a repeat and shows a toast with the outcome.
 * Other actions are ignored.
 */
package pl.obrerix.budzik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.data.AppSettings;
import pl.obrerix.budzik.schedule.AlarmActions;
import pl.obrerix.budzik.schedule.AlarmScheduler;

public final class AlarmActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DISMISS = "pl.obrerix.budzik.DISMISS";
    public static final String ACTION_SNOOZE = "pl.obrerix.budzik.SNOOZE";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (ACTION_DISMISS.equals(intent.getAction())) {
            AlarmActions.stop(context);
        } else if (ACTION_SNOOZE.equals(intent.getAction())) {
            // Missing extras fall back to id -1 and a target volume of 50 percent.
            final boolean scheduled = AlarmActions.snooze(
                    context,
                    intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1),
                    intent.getIntExtra(AlarmScheduler.EXTRA_TARGET_VOLUME, 50)
            );
            // Settings are read only for the toast text: the snooze length when a snooze was
            // scheduled, otherwise the skip window that prevented it.
            final AppSettings settings = new AlarmRepository(context).getSettings();
            Toast.makeText(context, scheduled
                            ? "Drzemka: alarm wróci za " + settings.snoozeMinutes + " min"
                            : "Drzemka pominięta — kolejny alarm jest w ciągu "
                                    + settings.skipSnoozeWindowMinutes + " min",
                    Toast.LENGTH_LONG).show();
        }
    }
}
