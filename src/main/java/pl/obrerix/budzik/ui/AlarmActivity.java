/*
 * Full-screen alarm screen shown over the lock screen while an alarm rings. It reads the alarm id,
 * target volume, label, sound name and volume ramp from its intent and fills the views built by
 * buildScreen. A half-second updater then mirrors the ramp in a progress bar. Snooze and dismiss
 * hand the alarm to AlarmActions and then close the task, and back presses are swallowed so that
 * one of these two buttons must be used.
 */
package pl.obrerix.budzik.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.data.AppSettings;
import pl.obrerix.budzik.domain.VolumePolicy;
import pl.obrerix.budzik.schedule.AlarmActions;
import pl.obrerix.budzik.schedule.AlarmScheduler;
import pl.obrerix.budzik.service.AlarmRingingService;

public final class AlarmActivity extends Activity {

    private static final int BG = Color.rgb(16, 17, 20);
    private static final int PRIMARY = Color.rgb(168, 199, 250);
    private static final int ON_PRIMARY = Color.rgb(11, 48, 95);
    private static final int TEXT = Color.rgb(241, 243, 244);
    private static final int MUTED = Color.rgb(184, 187, 194);

    private TextView labelView;
    private TextView soundView;
    private TextView volumeView;
    private ProgressBar volumeProgress;
    private Button snoozeButton;
    private TextView snoozeHint;
    private int alarmId;
    private int targetVolume;
    private long rampStartedAt;
    private long rampDurationMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the volume display and reposts itself every 500 ms until the ramp end time passes,
     * and runs once when there is no ramp. For a 30 s ramp it runs about 61 times; the last run
     * falls at or after the end and does not repost.
     */
    private final Runnable volumeUpdater = new Runnable() {
        @Override
        public void run() {
            updateVolume();
            if (rampDurationMillis > 0L
                    && System.currentTimeMillis() < rampStartedAt + rampDurationMillis) {
                handler.postDelayed(this, 500L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // On every API level, keeps the display on while the alarm screen is up and asks to
        // dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an empty callback consumes the back gesture.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        // The alarm must be deliberately dismissed or snoozed.
                    });
        }

        setContentView(buildScreen());
        // Must follow setContentView, because readIntent writes into the views that buildScreen
        // assigns.
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest alarm, and readIntent then refreshes
        // the views and restarts the volume updater for it.
        setIntent(intent);
        readIntent(intent);
    }

    private View buildScreen() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER_HORIZONTAL);
        screen.setPadding(dp(28), dp(54), dp(28), dp(34));
        screen.setBackgroundColor(BG);

        TextView title = text("ALARM", 14, PRIMARY);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        screen.addView(title, match(dp(36)));

        // Formatted once when the screen is built, so the clock shows the time the screen appeared
        // and does not tick.
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        TextView clock = text(time, 76, TEXT);
        clock.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        clock.setGravity(Gravity.CENTER);
        screen.addView(clock, match(dp(112)));

        labelView = text("Alarm", 24, TEXT);
        labelView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        labelView.setGravity(Gravity.CENTER);
        screen.addView(labelView, match(dp(44)));

        soundView = text("", 14, PRIMARY);
        soundView.setGravity(Gravity.CENTER);
        screen.addView(soundView, match(dp(28)));

        volumeView = text("", 14, MUTED);
        volumeView.setGravity(Gravity.CENTER);
        screen.addView(volumeView, match(dp(34)));

        volumeProgress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        volumeProgress.setMax(100);
        LinearLayout.LayoutParams progressParams = match(dp(18));
        progressParams.setMargins(dp(20), 0, dp(20), dp(10));
        screen.addView(volumeProgress, progressParams);

        // Weight 1 takes all spare height, which pushes the snooze and dismiss buttons to the
        // bottom.
        View spacer = new Space(this);
        screen.addView(spacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        snoozeButton = new Button(this);
        snoozeButton.setText("Drzemka");
        snoozeButton.setTextSize(18);
        snoozeButton.setTextColor(ON_PRIMARY);
        snoozeButton.setAllCaps(false);
        snoozeButton.setBackground(round(PRIMARY, 24));
        snoozeButton.setOnClickListener(view -> snooze());
        screen.addView(snoozeButton, match(dp(64)));

        snoozeHint = text("", 13, MUTED);
        snoozeHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = match(dp(48));
        hintParams.setMargins(dp(8), dp(6), dp(8), dp(14));
        screen.addView(snoozeHint, hintParams);

        Button dismiss = new Button(this);
        dismiss.setText("Wyłącz alarm");
        dismiss.setTextSize(18);
        dismiss.setTextColor(TEXT);
        dismiss.setAllCaps(false);
        dismiss.setBackground(round(Color.rgb(45, 47, 53), 24));
        dismiss.setOnClickListener(view -> dismiss());
        screen.addView(dismiss, match(dp(64)));
        return screen;
    }

    private void readIntent(Intent intent) {
        // Missing extras fall back to id -1, volume 50, a ramp starting now and a zero-length
        // ramp, which makes the updater run only once.
        alarmId = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1);
        targetVolume = intent.getIntExtra(AlarmScheduler.EXTRA_TARGET_VOLUME, 50);
        String label = intent.getStringExtra(AlarmScheduler.EXTRA_LABEL);
        String soundName = intent.getStringExtra(AlarmScheduler.EXTRA_SOUND_NAME);
        rampStartedAt = intent.getLongExtra(AlarmRingingService.EXTRA_RAMP_STARTED_AT,
                System.currentTimeMillis());
        rampDurationMillis = intent.getLongExtra(AlarmRingingService.EXTRA_RAMP_DURATION, 0L);

        labelView.setText(label == null || label.isBlank() ? "Alarm" : label);
        soundView.setText("Dźwięk: " + (soundName == null || soundName.isBlank() ? "Dźwięk systemowy" : soundName));
        // Settings are read on each intent, so the snooze length and skip-snooze text follow the
        // current preferences.
        AppSettings settings = new AlarmRepository(this).getSettings();
        snoozeButton.setText("Drzemka na " + settings.snoozeMinutes + " min");
        if (settings.skipSnoozeEnabled) {
            snoozeHint.setText("Drzemka może zostać pominięta, jeśli kolejny alarm jest w ciągu "
                    + settings.skipSnoozeWindowMinutes + " min");
        } else {
            snoozeHint.setText("Alarm zadzwoni ponownie za " + settings.snoozeMinutes + " min");
        }
        // Removing first keeps a single updater chain when a new intent arrives while one is still
        // scheduled.
        handler.removeCallbacks(volumeUpdater);
        handler.post(volumeUpdater);
    }

    private void updateVolume() {
        int current = VolumePolicy.rampedVolumePercent(targetVolume, rampStartedAt,
                rampDurationMillis, System.currentTimeMillis());
        volumeProgress.setProgress(current, true);
        // While the ramped value is below the target, the text shows both numbers; once it reaches
        // the target, only the target is shown.
        if (current < targetVolume) {
            volumeView.setText("Głośność: " + current + "% • rośnie do " + targetVolume + "%");
        } else {
            volumeView.setText("Głośność: " + targetVolume + "%");
        }
    }

    private void snooze() {
        // A false result means the snooze was skipped, and the message then quotes the skip window
        // from the settings instead of the snooze length.
        boolean scheduled = AlarmActions.snooze(this, alarmId, targetVolume);
        int normalDelay = new AlarmRepository(this).getSettings().snoozeMinutes;
        Toast.makeText(this, scheduled
                ? "Drzemka na " + normalDelay + " min"
                : "Drzemka pominięta — kolejny alarm jest w ciągu "
                        + new AlarmRepository(this).getSettings().skipSnoozeWindowMinutes + " min",
                Toast.LENGTH_LONG).show();
        // finishAndRemoveTask also takes the alarm screen out of the recent-tasks list.
        finishAndRemoveTask();
    }

    private void dismiss() {
        AlarmActions.stop(this);
        finishAndRemoveTask();
    }

    @Override
    public void onBackPressed() {
        // The alarm must be deliberately dismissed or snoozed.
    }

    @Override
    protected void onDestroy() {
        // Stops the repost chain so that the updater does not keep touching views after the
        // activity is gone.
        handler.removeCallbacks(volumeUpdater);
        super.onDestroy();
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Rounded solid background for the buttons, with the radius given in dp and converted here.
     */
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private LinearLayout.LayoutParams match(int height) {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(28) gives
     * 77.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
