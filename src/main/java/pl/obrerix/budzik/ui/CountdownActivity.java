/*
 * Runs a single countdown timer whose state is held in CountdownStore rather than only in the
 * activity. Start, pause, reset and the minutes slider each build a new CountdownStore.State and
 * persist it before re-rendering through saveAndRender. Start and pause also schedule or cancel
 * the end time through CountdownScheduler. While the screen is resumed, a ticker on the main
 * looper redraws the remaining time every 500 ms, and onPause stops it. On resume, a run whose end
 * has already passed is cancelled and handed to CountdownReceiver by broadcast.
 */
package pl.obrerix.budzik.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import pl.obrerix.budzik.countdown.CountdownScheduler;
import pl.obrerix.budzik.countdown.CountdownStore;
import pl.obrerix.budzik.receiver.CountdownReceiver;

public final class CountdownActivity extends Activity {
    private static final int BG = Color.rgb(16, 17, 20);
    private static final int SURFACE = Color.rgb(27, 28, 32);
    private static final int SURFACE_HIGH = Color.rgb(37, 38, 43);
    private static final int PRIMARY = Color.rgb(168, 199, 250);
    private static final int ON_PRIMARY = Color.rgb(11, 48, 95);
    private static final int TEXT = Color.rgb(241, 243, 244);
    private static final int MUTED = Color.rgb(184, 187, 194);

    /**
     * The main-looper handler keeps tick and its delayed reads on the UI thread. ticker is a
     * single Runnable instance, so removeCallbacks can find and drop it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = this::tick;
    /**
     * Current copy of the persisted state; every change replaces it with a new State and writes it
     * back through saveAndRender.
     */
    private CountdownStore.State state;
    private TextView timerText;
    private TextView statusText;
    private Button startButton;
    private SeekBar minutesSeek;
    private TextView minutesLabel;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        state = CountdownStore.read(this);
        setContentView(buildScreen());
    }

    @Override
    protected void onResume() {
        super.onResume();
        state = CountdownStore.read(this);
        // A run whose end time passed while the screen was away is cancelled, and the receiver is
        // invoked with an explicit intent. The store is then read again before rendering.
        if (state.running() && state.endAt() <= System.currentTimeMillis()) {
            CountdownScheduler.cancel(this);
            sendBroadcast(new Intent(this, CountdownReceiver.class));
            state = CountdownStore.read(this);
        }
        render();
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        // Removing the ticker stops redraws while the screen is hidden; the remaining time is
        // always recomputed from the stored end time, so nothing is lost.
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    private View buildScreen() {
        LinearLayout page = vertical();
        page.setBackgroundColor(BG);
        page.setPadding(dp(20), dp(16), dp(20), dp(20));

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("←", SURFACE, PRIMARY);
        back.setContentDescription("Wróć do alarmów");
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));

        TextView title = text("Odliczanie", 28, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(56), 1);
        titleParams.setMargins(dp(12), 0, 0, 0);
        header.addView(title, titleParams);
        page.addView(header, match(dp(64)));

        LinearLayout card = vertical();
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(18), dp(32), dp(18), dp(34));
        card.setBackground(round(SURFACE_HIGH, 24));
        card.addView(centeredText("POZOSTAŁO", 14, PRIMARY), match(dp(30)));
        timerText = centeredText("10:00", 64, TEXT);
        timerText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        card.addView(timerText, match(dp(100)));
        statusText = centeredText("Gotowy do startu", 14, MUTED);
        card.addView(statusText, match(dp(30)));
        LinearLayout.LayoutParams cardParams = match(ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(8), 0, dp(18));
        page.addView(card, cardParams);

        LinearLayout controls = horizontal();
        startButton = button("Start", PRIMARY, ON_PRIMARY);
        startButton.setOnClickListener(v -> startOrPause());
        controls.addView(startButton, weighted(dp(58), 1));
        Button reset = button("Reset", SURFACE, TEXT);
        reset.setOnClickListener(v -> reset());
        LinearLayout.LayoutParams resetParams = weighted(dp(58), 1);
        resetParams.setMargins(dp(10), 0, 0, 0);
        controls.addView(reset, resetParams);
        page.addView(controls, match(dp(68)));

        LinearLayout duration = vertical();
        duration.setPadding(dp(18), dp(16), dp(18), dp(10));
        duration.setBackground(round(SURFACE, 20));
        LinearLayout.LayoutParams durationParams = match(ViewGroup.LayoutParams.WRAP_CONTENT);
        durationParams.setMargins(0, dp(16), 0, 0);
        page.addView(duration, durationParams);
        LinearLayout durationTop = horizontal();
        durationTop.addView(text("Czas odliczania", 15, TEXT),
                new LinearLayout.LayoutParams(0, dp(28), 1));
        minutesLabel = text(state.durationMinutes() + " min", 15, PRIMARY);
        minutesLabel.setGravity(Gravity.END);
        durationTop.addView(minutesLabel, new LinearLayout.LayoutParams(dp(82), dp(28)));
        duration.addView(durationTop, match(dp(30)));
        minutesSeek = new SeekBar(this);
        // Progress 0-179 maps to 1-180 minutes, so progress holds minutes minus one; e.g. 10
        // minutes sits at progress 9.
        minutesSeek.setMax(179);
        // Set before the listener is attached, so restoring the saved duration does not rewrite
        // the store.
        minutesSeek.setProgress(state.durationMinutes() - 1);
        minutesSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress + 1;
                minutesLabel.setText(value + " min");
                // Only user drags on a stopped timer change the stored state. A new duration
                // resets the remainder to the full length, discarding any paused remainder.
                if (fromUser && !state.running()) {
                    state = new CountdownStore.State(value, false, 0, value * 60L);
                    saveAndRender();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        duration.addView(minutesSeek, match(dp(46)));
        return page;
    }

    /**
     * Pausing freezes the remaining whole seconds, rounded up and at least 1, so a pause at the
     * very end still leaves a second to resume. Starting resumes a stored remainder if it is
     * positive, otherwise the full duration. endAt is derived from now; e.g. 90 s left gives an
     * end time 90000 ms ahead.
     */
    private void startOrPause() {
        if (state.running()) {
            // Adding 999 before dividing rounds milliseconds up to whole seconds: 1500 ms left
            // becomes 2 s, and exactly 3000 ms stays 3 s.
            long remaining = Math.max(1, (state.endAt() - System.currentTimeMillis() + 999) / 1000);
            CountdownScheduler.cancel(this);
            state = new CountdownStore.State(state.durationMinutes(), false, 0, remaining);
        } else {
            long remaining = state.remainingSeconds() > 0
                    ? state.remainingSeconds() : state.durationMinutes() * 60L;
            long endAt = System.currentTimeMillis() + remaining * 1000L;
            state = new CountdownStore.State(state.durationMinutes(), true, endAt, remaining);
            CountdownScheduler.schedule(this, endAt);
        }
        saveAndRender();
    }

    /**
     * Cancels any scheduled end and stops at the full length of the chosen duration.
     */
    private void reset() {
        CountdownScheduler.cancel(this);
        state = new CountdownStore.State(state.durationMinutes(), false, 0, state.durationMinutes() * 60L);
        saveAndRender();
    }

    /**
     * Recomputes the time left from endAt on each tick instead of decrementing a counter, so late
     * ticks do not drift. When it reaches zero, the store is read again half a second later and
     * re-rendered, picking up whatever state the end handling wrote.
     */
    private void tick() {
        if (state.running()) {
            long remaining = Math.max(0, (state.endAt() - System.currentTimeMillis() + 999) / 1000);
            timerText.setText(formatSeconds(remaining));
            if (remaining == 0) {
                handler.postDelayed(() -> {
                    state = CountdownStore.read(this);
                    render();
                }, 500);
            }
        }
        // Removing before posting keeps at most one pending ticker, even when tick runs alongside
        // the post from onResume.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 500);
    }

    private void saveAndRender() {
        CountdownStore.write(this, state);
        render();
    }

    /**
     * A running timer shows the time left to endAt, clamped at 0; a stopped one shows the stored
     * remainder. The slider is disabled while running, matching the running check in its listener.
     */
    private void render() {
        long remaining = state.running()
                ? Math.max(0, (state.endAt() - System.currentTimeMillis() + 999) / 1000)
                : state.remainingSeconds();
        timerText.setText(formatSeconds(remaining));
        statusText.setText(state.running() ? "Odliczanie trwa" : "Gotowy do startu");
        startButton.setText(state.running() ? "Pauza" : "Start");
        minutesSeek.setEnabled(!state.running());
        minutesLabel.setText(state.durationMinutes() + " min");
    }

    /**
     * Shows hours only when needed: 3725 s gives 01:02:05 and 125 s gives 02:05.
     */
    private String formatSeconds(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long restSeconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, restSeconds);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, restSeconds);
    }

    private Button button(String value, int background, int foreground) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextColor(foreground);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setBackground(round(background, 18));
        return button;
    }

    private TextView centeredText(String value, float size, int color) {
        TextView view = text(value, size, color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private LinearLayout horizontal() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout.LayoutParams match(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    private LinearLayout.LayoutParams weighted(int height, float weight) {
        return new LinearLayout.LayoutParams(0, height, weight);
    }

    /**
     * Scales dp by screen density and rounds to whole pixels, e.g. 58 dp at density 2 gives 116
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
