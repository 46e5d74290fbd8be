/*
 * Schedules and cancels one wake-up broadcast to CountdownReceiver at a wall-clock end time. Both
 * public methods get their PendingIntent from the same helper, with one fixed request code and the
 * same intent. Calling schedule again therefore replaces the pending alarm, and cancel removes
 * whatever schedule set.
 */
package pl.obrerix.budzik.countdown;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import pl.obrerix.budzik.receiver.CountdownReceiver;

public final class CountdownScheduler {
    private static final int REQUEST_CODE = 33010;

    private CountdownScheduler() {
    }

    public static void schedule(Context context, long endAtMillis) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        PendingIntent pendingIntent = pendingIntent(context);
        // The permission check exists only from Android 12 on, so older versions always take the
        // exact path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // Exact alarms are not permitted; fall back to an inexact one.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endAtMillis, pendingIntent);
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endAtMillis, pendingIntent);
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        alarmManager.cancel(pendingIntent(context));
    }

    /**
     * cancel finds the alarm only if this returns a matching PendingIntent, which depends on the
     * request code and target. FLAG_UPDATE_CURRENT reuses that match rather than creating a second
     * one.
     */
    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, CountdownReceiver.class);
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
