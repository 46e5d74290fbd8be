/*
 * Runs a focus and break countdown screen whose whole state is one PomodoroStore.State, read from
 * the store on create and resume and written back after every button or slider change. A running
 * timer is held as an absolute end time passed to PomodoroScheduler, while a stopped timer keeps
 * only its remaining seconds. A half-second handler loop redraws the countdown between onResume
 * and onPause. A timer found already elapsed on resume is handed to PomodoroReceiver by broadcast
 * before the screen is drawn.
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

import pl.obrerix.budzik.pomodoro.PomodoroScheduler;
import pl.obrerix.budzik.pomodoro.PomodoroStore;
import pl.obrerix.budzik.receiver.PomodoroReceiver;

public final class PomodoroActivity extends Activity {
  private static final int BG = Color.rgb(16, 17, 20);
  private static final int SURFACE = Color.rgb(27, 28, 32);
  private static final int SURFACE_HIGH = Color.rgb(37, 38, 43);
  private static final int PRIMARY = Color.rgb(168, 199, 250);
  private static final int ON_PRIMARY = Color.rgb(11, 48, 95);
  private static final int TEXT = Color.rgb(241, 243, 244);
  private static final int MUTED = Color.rgb(184, 187, 194);

  /**
   * Bound to the main looper, so tick and the delayed re-read run on the UI thread and may touch
   * views directly.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One fixed Runnable instance, so removeCallbacks in tick and onPause can find and drop the
   * pending post.
   */
  private final Runnable ticker = this::tick;
  /**
   * Replaced rather than changed: each action builds a new State and then persists it through
   * saveAndRender.
   */
  private PomodoroStore.State state;
  private TextView modeView, timerView, focusValue, breakValue;
  private Button startButton;
  private SeekBar focusSeek, breakSeek;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    // Read before buildScreen because the sliders take their starting positions from it.
    state = PomodoroStore.read(this);
    setContentView(buildScreen());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Read again because the stored state may have changed while the activity was paused.
    state = PomodoroStore.read(this);
    // The timer ran out while the screen was away: finish the session through the receiver now.
    if (state.running() && state.endAt() <= System.currentTimeMillis()) {
      PomodoroScheduler.cancel(this);
      sendBroadcast(new Intent(this, PomodoroReceiver.class));
      state = PomodoroStore.read(this);
    }
    render();
    // Starts the redraw loop, which onPause removes, so it only runs while the screen is in front.
    handler.post(ticker);
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(ticker);
    super.onPause();
  }

  private View buildScreen() {
    LinearLayout screen = vertical();
    screen.setBackgroundColor(BG);
    screen.setPadding(dp(20), dp(16), dp(20), dp(20));

    LinearLayout top = horizontal();
    top.setGravity(Gravity.CENTER_VERTICAL);
    Button back = button("←", SURFACE, PRIMARY);
    back.setContentDescription("Wróć do alarmów");
    back.setOnClickListener(v -> finish());
    top.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));
    TextView title = text("Pomodoro", 28, TEXT);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(56), 1);
    titleParams.setMargins(dp(12), 0, 0, 0);
    top.addView(title, titleParams);
    screen.addView(top, match(dp(64)));

    LinearLayout timerCard = vertical();
    timerCard.setGravity(Gravity.CENTER);
    timerCard.setPadding(dp(20), dp(28), dp(20), dp(30));
    timerCard.setBackground(round(SURFACE_HIGH, 24));
    modeView = text("", 14, PRIMARY);
    modeView.setGravity(Gravity.CENTER);
    modeView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    timerCard.addView(modeView, match(dp(28)));
    timerView = text("20:00", 68, TEXT);
    timerView.setGravity(Gravity.CENTER);
    timerView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    timerCard.addView(timerView, match(dp(98)));
    TextView hint = text("Po zakończeniu dostaniesz powiadomienie z dźwiękiem.", 13, MUTED);
    hint.setGravity(Gravity.CENTER);
    timerCard.addView(hint, match(ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams timerParams = match(ViewGroup.LayoutParams.WRAP_CONTENT);
    timerParams.setMargins(0, dp(8), 0, dp(18));
    screen.addView(timerCard, timerParams);

    LinearLayout buttons = horizontal();
    buttons.setGravity(Gravity.CENTER);
    startButton = button("Start", PRIMARY, ON_PRIMARY);
    startButton.setOnClickListener(v -> startOrPause());
    buttons.addView(startButton, weighted(dp(56)));
    Button reset = button("Reset", SURFACE, TEXT);
    reset.setOnClickListener(v -> reset());
    LinearLayout.LayoutParams resetParams = weighted(dp(56));
    resetParams.setMargins(dp(8), 0, 0, 0);
    buttons.addView(reset, resetParams);
    Button toggle = button("Zmień tryb", SURFACE, TEXT);
    toggle.setOnClickListener(v -> changeMode());
    LinearLayout.LayoutParams toggleParams = weighted(dp(56));
    toggleParams.setMargins(dp(8), 0, 0, 0);
    buttons.addView(toggle, toggleParams);
    screen.addView(buttons, match(dp(66)));

    LinearLayout controls = vertical();
    controls.setPadding(dp(18), dp(16), dp(18), dp(10));
    controls.setBackground(round(SURFACE, 20));
    LinearLayout.LayoutParams controlsParams = match(ViewGroup.LayoutParams.WRAP_CONTENT);
    controlsParams.setMargins(0, dp(16), 0, 0);
    screen.addView(controls, controlsParams);
    focusValue = addSlider(controls, "Czas skupienia", 5, 60, state.focusMinutes(), true);
    breakValue = addSlider(controls, "Czas przerwy", 1, 30, state.breakMinutes(), false);
    return screen;
  }

  /**
   * Maps minutes onto a SeekBar that starts at zero, so progress is value - min. A 25-minute focus
   * on the 5..60 range sits at progress 20 of 55. The returned label lets render refresh the
   * number later.
   */
  private TextView addSlider(LinearLayout parent, String label, int min, int max, int value, boolean focus) {
    LinearLayout row = horizontal();
    row.addView(text(label, 15, TEXT), new LinearLayout.LayoutParams(0, dp(28), 1));
    TextView number = text(value + " min", 15, PRIMARY);
    number.setGravity(Gravity.END);
    row.addView(number, new LinearLayout.LayoutParams(dp(72), dp(28)));
    parent.addView(row, match(dp(30)));
    SeekBar seek = new SeekBar(this);
    seek.setMax(max - min);
    seek.setProgress(value - min);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        int minutes = min + progress;
        number.setText(minutes + " min");
        // Changes set from code and changes made while the timer runs are ignored here; render
        // also disables both bars while running.
        if (fromUser && !state.running()) {
          int focusMinutes = focus ? minutes : state.focusMinutes();
          int breakMinutes = focus ? state.breakMinutes() : minutes;
          long seconds = state.remainingSeconds();
          // Only the slider for the mode on screen resets the countdown. Moving the break bar to
          // 10 in focus mode keeps the current remaining seconds, while moving the focus bar to 30
          // sets them to 1800.
          if (state.focusMode() == focus) seconds = minutes * 60L;
          state = new PomodoroStore.State(focusMinutes, breakMinutes, state.focusMode(),
              false, 0, seconds);
          saveAndRender();
        }
      }
      @Override public void onStartTrackingTouch(SeekBar bar) {}
      @Override public void onStopTrackingTouch(SeekBar bar) {}
    });
    parent.addView(seek, match(dp(46)));
    // Kept so render can enable or disable the bars as the timer starts and stops.
    if (focus) focusSeek = seek; else breakSeek = seek;
    return number;
  }

  private void startOrPause() {
    if (state.running()) {
      // Leftover milliseconds are rounded up to whole seconds, so 1500 ms becomes 2. The floor of
      // 1 stops a pause at the last instant from storing 0, which the start branch would treat as
      // a full new run.
      long remaining = Math.max(1, (state.endAt() - System.currentTimeMillis() + 999) / 1000);
      PomodoroScheduler.cancel(this);
      state = new PomodoroStore.State(state.focusMinutes(), state.breakMinutes(), state.focusMode(),
          false, 0, remaining);
    } else {
      // A stopped timer with 0 seconds left restarts from durationSeconds instead of ending at
      // once.
      long seconds = state.remainingSeconds() > 0 ? state.remainingSeconds() : state.durationSeconds();
      // The end is stored as wall-clock time, so the countdown stays correct while the screen is
      // closed.
      long end = System.currentTimeMillis() + seconds * 1000L;
      state = new PomodoroStore.State(state.focusMinutes(), state.breakMinutes(), state.focusMode(),
          true, end, seconds);
      PomodoroScheduler.schedule(this, end);
    }
    saveAndRender();
  }

  private void reset() {
    // Any pending schedule is cancelled before the timer is stored, stopped, at this mode's full
    // duration.
    PomodoroScheduler.cancel(this);
    state = new PomodoroStore.State(state.focusMinutes(), state.breakMinutes(), state.focusMode(),
        false, 0, state.durationSeconds());
    saveAndRender();
  }

  private void changeMode() {
    // Switching mode always stops the timer and loads the new mode's full length. For example,
    // going from focus to a 5-minute break gives 300 seconds.
    PomodoroScheduler.cancel(this);
    boolean nextFocus = !state.focusMode();
    long seconds = (nextFocus ? state.focusMinutes() : state.breakMinutes()) * 60L;
    state = new PomodoroStore.State(state.focusMinutes(), state.breakMinutes(), nextFocus,
        false, 0, seconds);
    saveAndRender();
  }

  private void tick() {
    if (state.running()) {
      // Recomputed from endAt on every tick, with the same upward rounding as pause, so the
      // display reaches 00:00 only once the end time has passed.
      long remaining = Math.max(0, (state.endAt() - System.currentTimeMillis() + 999) / 1000);
      timerView.setText(formatSeconds(remaining));
      if (remaining == 0) {
        // At zero the stored state is read again half a second later, so the screen shows what the
        // store holds after the timer fires.
        handler.postDelayed(() -> {
          state = PomodoroStore.read(this);
          render();
        }, 500);
      }
    }
    // Dropping the pending post first keeps a single loop, even when onResume posts the ticker
    // while one is already queued.
    handler.removeCallbacks(ticker);
    handler.postDelayed(ticker, 500);
  }

  private void saveAndRender() {
    // Written before drawing, so the re-read in onResume restores exactly what is on screen.
    PomodoroStore.write(this, state);
    render();
  }

  private void render() {
    // A running timer's seconds come from endAt, and a stopped timer's come from the stored
    // remainingSeconds.
    long seconds = state.running()
        ? Math.max(0, (state.endAt() - System.currentTimeMillis() + 999) / 1000)
        : state.remainingSeconds();
    modeView.setText(state.focusMode() ? "SKUPIENIE" : "PRZERWA");
    timerView.setText(formatSeconds(seconds));
    startButton.setText(state.running() ? "Pauza" : "Start");
    focusSeek.setEnabled(!state.running());
    breakSeek.setEnabled(!state.running());
    focusValue.setText(state.focusMinutes() + " min");
    breakValue.setText(state.breakMinutes() + " min");
  }

  private String formatSeconds(long seconds) {
    // Minutes are not folded into hours, so 3600 seconds shows as 60:00. Locale.ROOT keeps the
    // digits ASCII whatever the device language.
    return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  private Button button(String label, int background, int color) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextColor(color);
    button.setTextSize(14);
    button.setAllCaps(false);
    button.setBackground(round(background, 18));
    return button;
  }

  private LinearLayout horizontal() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    return layout;
  }

  private LinearLayout vertical() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private TextView text(String value, float size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  private GradientDrawable round(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  private LinearLayout.LayoutParams match(int height) {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
  }

  private LinearLayout.LayoutParams weighted(int height) {
    return new LinearLayout.LayoutParams(0, height, 1);
  }

  private int dp(int value) {
    // Converts density-independent pixels to pixels. For example, 20 dp at density 2.75 is 55 px
    // after rounding.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
