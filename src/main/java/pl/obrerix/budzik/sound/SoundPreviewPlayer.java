/*
 * Plays a single preview of an alarm sound. A built-in tone is synthesised and played through a
 * static AudioTrack, and any other sound is played through MediaPlayer from a URI. Only one of the
 * two players is live at a time: play first tears down whatever is running, then schedules a stop
 * on the main-thread handler so that no preview lasts more than ten seconds. Every end path goes
 * through the private stop, whether it is the timer, playback completion or an explicit stop. That
 * method cancels all pending timers, releases the players and, for public stops only, runs the
 * onStopped callback.
 */
package pl.obrerix.budzik.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public final class SoundPreviewPlayer {

    private static final long MAX_PREVIEW_MILLIS = 10_000L;

    private final Context context;
    private final Runnable onStopped;
    /**
     * Bound to the main looper, so the timed stops run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private AudioTrack audioTrack;

    public SoundPreviewPlayer(Context context, Runnable onStopped) {
        this.context = context;
        this.onStopped = onStopped;
    }

    public void play(String sound) throws Exception {
        // Passing false tears down the previous preview without reporting it as stopped, since a
        // new one starts right away.
        stop(false);
        if (AlarmSounds.isBuiltIn(sound)) {
            playBuiltIn(sound);
        } else {
            playUri(resolveSoundUri(sound));
        }
        // Posted after playback starts. For a built-in tone the earlier four-second stop fires
        // first, and whichever stop runs first clears the other through
        // removeCallbacksAndMessages.
        handler.postDelayed(this::stop, MAX_PREVIEW_MILLIS);
    }

    public void stop() {
        stop(true);
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    return true;
                }
            } catch (IllegalStateException ignored) {
                // The player is in an invalid state; treat it as not playing.
            }
        }
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * If setDataSource or prepare throws, the new player stays in the field and is released by the
     * next stop.
     */
    private void playUri(Uri uri) throws Exception {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(previewAudioAttributes());
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.setLooping(false);
        mediaPlayer.setVolume(0.65f, 0.65f);
        mediaPlayer.setOnCompletionListener(player -> stop());
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    private void playBuiltIn(String sound) {
        short[] samples = AlarmSounds.createBuiltInSamples(sound);
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(previewAudioAttributes())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(AlarmSounds.SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(samples.length * Short.BYTES)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
        // Static mode needs the whole clip written before play, so a short write releases the
        // track and reports failure.
        int written = audioTrack.write(samples, 0, samples.length);
        if (written != samples.length) {
            stop(false);
            throw new IllegalStateException("Nie udało się odtworzyć próbki dźwięku");
        }
        audioTrack.setVolume(0.65f);
        audioTrack.play();
        // 88,200 samples × 1000 / 22,050 = 4,000 ms, which is the clip length.
        long durationMillis = samples.length * 1000L / AlarmSounds.SAMPLE_RATE;
        handler.postDelayed(this::stop, durationMillis);
    }

    private Uri resolveSoundUri(String sound) {
        // Null or blank means the system default alarm sound, falling back to the notification
        // sound when that URI is null.
        if (sound == null || sound.isBlank()) {
            Uri fallback = Settings.System.DEFAULT_ALARM_ALERT_URI;
            return fallback == null ? Settings.System.DEFAULT_NOTIFICATION_URI : fallback;
        }
        return Uri.parse(sound);
    }

    private AudioAttributes previewAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private void stop(boolean notifyStopped) {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
                // The player cannot be stopped in its current state; release it anyway.
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException ignored) {
                // The track cannot be stopped in its current state; release it anyway.
            }
            audioTrack.release();
            audioTrack = null;
        }
        if (notifyStopped && onStopped != null) {
            onStopped.run();
        }
    }
}
