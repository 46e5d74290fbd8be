/*
 * Sets or clears a single wake-up alarm that broadcasts to PomodoroReceiver when the current
 * Pomodoro phase ends.
 */
package pl.obrerix.budzik.pomodoro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import pl.obrerix.budzik.receiver.PomodoroReceiver;

public final class PomodoroScheduler {
    /**
     * Because the request code is fixed, every call builds a matching PendingIntent. A new
     * schedule therefore replaces the previous one, and cancel removes it.
     */
    private static final int REQUEST_CODE = 0x00008101;

    private PomodoroScheduler() {
    }

    public static void schedule(final Context context, final long endAtMillis) {
        final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        final PendingIntent pendingIntent = pendingIntent(context);
        // From Android 12 on, without exact-alarm permission, this uses an inexact alarm that may
        // fire later than endAtMillis instead of calling the exact API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endAtMillis, pendingIntent);
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endAtMillis, pendingIntent);
    }

    public static void cancel(final Context context) {
        context.getSystemService(AlarmManager.class).cancel(pendingIntent(context));
    }

    private static PendingIntent pendingIntent(final Context context) {
        final Intent intent = new Intent(context, PomodoroReceiver.class);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
