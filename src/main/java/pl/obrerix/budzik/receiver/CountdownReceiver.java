/*
 * Runs when the countdown alarm fires. If the stored countdown is still marked running, it records
 * it as stopped and posts a high-priority alarm notification that opens CountdownActivity. The
 * stored running flag acts as the guard, so a broadcast arriving after the countdown has been
 * stopped does nothing.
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
import pl.obrerix.budzik.countdown.CountdownStore;
import pl.obrerix.budzik.ui.CountdownActivity;

public final class CountdownReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "countdown";
    private static final int NOTIFICATION_ID = 33010;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final CountdownStore.State state = CountdownStore.read(context);
        if (!state.running()) {
            return;
        }
        // Keeps the chosen duration for the next run, clears the running flag and zeroes the other
        // two fields, so a repeated broadcast returns early above.
        CountdownStore.write(context, new CountdownStore.State(state.durationMinutes(), false, 0L, 0L));

        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Odliczanie", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Powiadomienie o zakończeniu odliczania");
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
        // Creating a channel with an id that already exists does not change its sound or
        // importance, so edits to those settings only take effect when the channel is new.
        notificationManager.createNotificationChannel(channel);

        final Intent open = new Intent(context, CountdownActivity.class);
        final PendingIntent openPendingIntent = PendingIntent.getActivity(
                context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle("Odliczanie zakończone")
                .setContentText("Ustawiony czas właśnie minął.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(openPendingIntent)
                .setVibrate(new long[]{0, 350, 180, 350});
        // The fixed id makes each new finish notification replace the previous one.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
