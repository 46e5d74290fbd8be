/*
 * Runs when the phase alarm set by PomodoroScheduler fires. It reads the stored state and ignores
 * the broadcast unless the timer is marked running. It then switches to the other phase in a
 * stopped state with a full phase of time left, and posts a high-priority alarm notification that
 * opens PomodoroActivity. This code schedules nothing further, so the next phase waits for the
 * user to start it.
 */
package pl.obrerix.budzik.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import pl.obrerix.budzik.R;
import pl.obrerix.budzik.pomodoro.PomodoroStore;
import pl.obrerix.budzik.ui.PomodoroActivity;

public final class PomodoroReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "pomodoro";
    private static final int NOTIFICATION_ID = 0x00008101;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // read may also apply the one-time settings migration before the state is used here.
        final PomodoroStore.State state = PomodoroStore.read(context);
        if (!state.running()) {
            return;
        }

        final boolean focusFinished = state.focusMode();
        final boolean nextFocusMode = !focusFinished;
        final int nextDuration = nextFocusMode ? state.focusMinutes() : state.breakMinutes();
        // For example, after a focus phase with 20/5 minutes, the stored state becomes break mode,
        // not running, end time 0 and 300 seconds left. After a break it becomes focus mode with
        // 1200 seconds left.
        PomodoroStore.write(context, new PomodoroStore.State(
                state.focusMinutes(),
                state.breakMinutes(),
                nextFocusMode,
                false,
                0L,
                nextDuration * 60L
        ));

        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Pomodoro", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Powiadomienia o zakończeniu sesji Pomodoro");
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
        // Re-creating an existing channel leaves its sound and importance as they were first set.
        notificationManager.createNotificationChannel(channel);

        final Intent open = new Intent(context, PomodoroActivity.class);
        final PendingIntent openPendingIntent = PendingIntent.getActivity(
                context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String title = focusFinished ? "Skupienie zakończone" : "Przerwa zakończona";
        // The break length comes from the same state that was just written, so the text matches
        // the time now stored as remaining.
        final String message = focusFinished
                ? "Czas na " + state.breakMinutes() + " min przerwy."
                : "Czas na kolejną sesję skupienia.";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(openPendingIntent)
                .setVibrate(new long[]{0, 350, 180, 350});
        // The fixed id makes a newer phase notification replace an older one that is still shown.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
