/*
 * Runs as a foreground service that plays the alarm sound, optionally vibrates and holds a partial
 * wake lock while an alarm rings. A RING intent first tears down current playback, then reads the
 * extras written by AlarmScheduler and posts a full-screen notification with snooze and dismiss
 * actions. It then starts either a generated PCM loop through AudioTrack or a looping MediaPlayer
 * stream. STOP or a null intent ends everything and stops the service. The player fields are
 * shared by startSound, the ramp runnable and releasePlayers; the ramp runs on the main looper and
 * raises the volume once per second until the ramp duration has passed.
 */
package pl.obrerix.budzik.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import pl.obrerix.budzik.R;
import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.data.AppSettings;
import pl.obrerix.budzik.domain.VolumePolicy;
import pl.obrerix.budzik.receiver.AlarmActionReceiver;
import pl.obrerix.budzik.schedule.AlarmScheduler;
import pl.obrerix.budzik.sound.AlarmSounds;
import pl.obrerix.budzik.ui.AlarmActivity;

public final class AlarmRingingService extends Service {
    public static final String ACTION_RING = "pl.obrerix.budzik.RING";
    public static final String ACTION_STOP = "pl.obrerix.budzik.STOP_SERVICE";
    public static final String EXTRA_RAMP_STARTED_AT = "ramp_started_at";
    public static final String EXTRA_RAMP_DURATION = "ramp_duration";

    private static final String CHANNEL_ID = "alarmy";
    private static final int NOTIFICATION_ID = 401;

    /**
     * The ramp is posted to and removed from this main-looper handler, so it runs on the same
     * thread as the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private AudioTrack builtInPlayer;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    /**
     * Player-scale volume from VolumePolicy.asPlayerVolume; the ramp ends at this level.
     */
    private float targetVolume;
    /**
     * The ramp start and duration are also sent to AlarmActivity through the notification's
     * extras.
     */
    private long rampStartedAt;
    private long rampDurationMillis;

    /**
     * progress is the elapsed fraction clamped to 1, and volume is target times progress, held
     * between 0.05 and the target. With target 0.8 and a 5-minute ramp, after 60 s progress is 0.2
     * and volume 0.16. The runnable re-posts itself each second until progress reaches 1.
     */
    private final Runnable ramp = new Runnable() {
        @Override
        public void run() {
            // Once the players are released the runnable stops re-posting, which ends the loop.
            if (player == null && builtInPlayer == null) {
                return;
            }
            float progress = Math.min(1f, (System.currentTimeMillis() - rampStartedAt) / (float) rampDurationMillis);
            float volume = Math.min(targetVolume, Math.max(0.05f, targetVolume * progress));
            setPlaybackVolume(volume);
            if (progress < 1f) {
                handler.postDelayed(this, 1_000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel exists before any startForeground call uses CHANNEL_ID.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or STOP tears down playback, the wake lock and the notification.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopAlarm();
            return START_NOT_STICKY;
        }
        // Any other action is ignored and leaves a current alarm ringing.
        if (!ACTION_RING.equals(intent.getAction())) {
            return START_NOT_STICKY;
        }

        // A second RING replaces the sound and vibration. The notification is replaced because it
        // reuses NOTIFICATION_ID.
        stopPlaybackOnly();

        // The fallbacks apply when an extra is missing: id -1, volume 50 and vibration on.
        int alarmId = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1);
        int targetVolume = intent.getIntExtra(AlarmScheduler.EXTRA_TARGET_VOLUME, 50);
        String label = intent.getStringExtra(AlarmScheduler.EXTRA_LABEL);
        boolean vibration = intent.getBooleanExtra(AlarmScheduler.EXTRA_VIBRATION, true);
        String soundUri = intent.getStringExtra(AlarmScheduler.EXTRA_SOUND_URI);
        String soundName = intent.getStringExtra(AlarmScheduler.EXTRA_SOUND_NAME);
        AppSettings settings = new AlarmRepository(this).getSettings();

        rampStartedAt = System.currentTimeMillis();
        // rampMinutes is raised to at least 1, so 0 gives 60000 ms and 3 gives 180000 ms. This
        // happens before buildNotification, which copies both ramp fields into the activity
        // intent.
        rampDurationMillis = settings.gradualVolume
                ? Math.max(1, settings.rampMinutes) * 60_000L
                : 0L;

        startForeground(NOTIFICATION_ID, buildNotification(
                alarmId,
                targetVolume,
                label,
                soundName,
                settings
        ));
        acquireWakeLock();
        startSound(targetVolume, settings, soundUri);

        if (vibration) {
            startVibration();
        }
        return START_NOT_STICKY;
    }

    /**
     * The selected sound is tried first. Any failure releases the players and retries with the
     * system default through MediaPlayer. If that also fails the method returns with no sound,
     * leaving only the notification and any vibration.
     */
    private void startSound(int targetVolumePercent, AppSettings settings, String soundUriValue) {
        targetVolume = VolumePolicy.asPlayerVolume(targetVolumePercent);

        try {
            if (AlarmSounds.isBuiltIn(soundUriValue)) {
                startBuiltInSound(soundUriValue);
            } else {
                startMediaSound(resolveSoundUri(soundUriValue));
            }
        } catch (Exception exception) {
            releasePlayers();
            try {
                startMediaSound(resolveSoundUri(null));
            } catch (Exception fallbackException) {
                releasePlayers();
                return;
            }
        }

        // The volume is set before play or start, so playback never begins at full level when the
        // ramp is on; a failure here releases the players.
        try {
            if (settings.gradualVolume) {
                // The ramp starts at 0.05, the same floor the ramp runnable keeps.
                setPlaybackVolume(0.05f);
                handler.post(ramp);
            } else {
                setPlaybackVolume(targetVolume);
            }

            if (player != null) {
                player.start();
            }
            if (builtInPlayer != null) {
                builtInPlayer.play();
            }
        } catch (Exception exception) {
            releasePlayers();
        }
    }

    /**
     * A null or blank value falls back to the default alarm sound, or to the default notification
     * sound when that URI is null.
     */
    private Uri resolveSoundUri(String soundUriValue) {
        if (soundUriValue != null && !soundUriValue.isBlank()) {
            return Uri.parse(soundUriValue);
        }

        Uri defaultAlarm = Settings.System.DEFAULT_ALARM_ALERT_URI;
        return defaultAlarm == null ? Settings.System.DEFAULT_NOTIFICATION_URI : defaultAlarm;
    }

    /**
     * The field is assigned before prepare, so if setDataSource or prepare throws, releasePlayers
     * still finds and frees the half-built player.
     */
    private void startMediaSound(Uri soundUri) throws Exception {
        player = new MediaPlayer();
        player.setAudioAttributes(alarmAudioAttributes());
        player.setDataSource(this, soundUri);
        player.setLooping(true);
        player.prepare();
    }

    /**
     * Static mode takes the whole clip in one write, into a buffer of samples.length * 2 bytes. A
     * short write throws, which sends startSound to its fallback. For mono, frames equal samples,
     * so the loop points cover the whole clip, and the count -1 loops it until stop.
     */
    private void startBuiltInSound(String resourceValue) {
        short[] samples = AlarmSounds.createBuiltInSamples(resourceValue);
        builtInPlayer = new AudioTrack.Builder()
                .setAudioAttributes(alarmAudioAttributes())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(AlarmSounds.SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(samples.length * Short.BYTES)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();

        int written = builtInPlayer.write(samples, 0, samples.length);
        if (written != samples.length) {
            throw new IllegalStateException("Nie udało się utworzyć dźwięku");
        }

        builtInPlayer.setLoopPoints(0, samples.length, -1);
    }

    /**
     * USAGE_ALARM makes both players play as alarm audio.
     */
    private AudioAttributes alarmAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Applies the level to whichever player exists; with both null it does nothing.
     */
    private void setPlaybackVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
        if (builtInPlayer != null) {
            builtInPlayer.setVolume(volume);
        }
    }

    private void startVibration() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The first entry is an initial delay of 0, then on 700, off 400, on 700, off 800 ms.
        // Repeat index 0 loops the whole pattern until cancel.
        long[] pattern = new long[]{0, 700, 400, 700, 800};
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
    }

    private Notification buildNotification(
            int alarmId,
            int targetVolume,
            String label,
            String soundName,
            AppSettings settings
    ) {
        // Blank or missing label and sound name get fixed display texts, which are also the values
        // passed to the activity.
        String safeLabel = label == null || label.isBlank() ? "Alarm" : label;
        String safeSound = soundName == null || soundName.isBlank() ? "Dźwięk systemowy" : soundName;

        Intent activityIntent = new Intent(this, AlarmActivity.class)
                .putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarmId)
                .putExtra(AlarmScheduler.EXTRA_TARGET_VOLUME, targetVolume)
                .putExtra(AlarmScheduler.EXTRA_LABEL, safeLabel)
                .putExtra(AlarmScheduler.EXTRA_SOUND_NAME, safeSound)
                .putExtra(EXTRA_RAMP_STARTED_AT, rampStartedAt)
                .putExtra(EXTRA_RAMP_DURATION, rampDurationMillis);
        // The full-screen activity and the snooze broadcast both use alarmId as request code
        // without clashing, since one is an activity and the other a broadcast.
        // FLAG_UPDATE_CURRENT refreshes their extras on a repeated ring.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
                this,
                alarmId,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The snooze broadcast carries the alarm id and the current target volume.
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                this,
                alarmId,
                new Intent(this, AlarmActionReceiver.class)
                        .setAction(AlarmActionReceiver.ACTION_SNOOZE)
                        .putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarmId)
                        .putExtra(AlarmScheduler.EXTRA_TARGET_VOLUME, targetVolume),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // alarmId + 50000 gives the dismiss broadcast a request code apart from the snooze
        // broadcast's alarmId.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                this,
                alarmId + 50_000,
                new Intent(this, AlarmActionReceiver.class)
                        .setAction(AlarmActionReceiver.ACTION_DISMISS),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The notification is ongoing and not auto-cancelled, so it stays until stopForeground
        // removes it in stopAlarm.
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(safeLabel)
                .setContentText(safeSound + " • głośność " + targetVolume + "%")
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreenIntent, true)
                .setContentIntent(fullScreenIntent)
                .addAction(new Notification.Action.Builder(
                        null,
                        "Drzemka • " + settings.snoozeMinutes + " min",
                        snoozePendingIntent
                ).build())
                .addAction(new Notification.Action.Builder(
                        null,
                        "Wyłącz",
                        dismissPendingIntent
                ).build())
                .build();
    }

    /**
     * The channel has high importance but no sound or vibration; all audio and vibration for a
     * ring come from this service.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.alarm_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(getString(R.string.alarm_channel_description));
        channel.enableLights(true);
        channel.setLightColor(0xFF00FFFF);
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void acquireWakeLock() {
        // A repeated RING releases the lock it held before taking a new one.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Without reference counting, one release frees the lock however often it was acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Budzik:ring");
        wakeLock.setReferenceCounted(false);
        // The 30-minute timeout releases the lock on its own if no STOP ever arrives.
        wakeLock.acquire(30 * 60_000L);
    }

    /**
     * Ends the sound, the ramp and vibration but keeps the wake lock and the foreground
     * notification; a new RING calls it before starting again.
     */
    private void stopPlaybackOnly() {
        handler.removeCallbacks(ramp);
        releasePlayers();
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * stop can throw IllegalStateException, for example on a player that was never started after a
     * failed prepare. It is swallowed so that release and nulling the field still run.
     */
    private void releasePlayers() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        if (builtInPlayer != null) {
            try {
                builtInPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            builtInPlayer.release();
            builtInPlayer = null;
        }
    }

    /**
     * Playback is stopped before the wake lock is released and the notification removed; stopSelf
     * then leads to onDestroy.
     */
    private void stopAlarm() {
        stopPlaybackOnly();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Also frees the players and the wake lock when the service is destroyed without a STOP.
        stopPlaybackOnly();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
