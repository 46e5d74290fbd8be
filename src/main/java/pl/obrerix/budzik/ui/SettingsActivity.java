/*
 * Edits alarm settings on a private copy of the stored AppSettings. Sliders and checkboxes change
 * only widgets until the save button copies their values into that copy, stores it through
 * AlarmRepository, reschedules alarms with AlarmScheduler and closes the screen. Leaving through
 * the back button writes nothing. The base and step sliders share one callback that recomputes a
 * three-alarm volume preview with VolumePolicy, and each checkbox enables or disables the slider
 * that depends on it.
 */
package pl.obrerix.budzik.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.data.AppSettings;
import pl.obrerix.budzik.domain.VolumePolicy;
import pl.obrerix.budzik.schedule.AlarmScheduler;

public final class SettingsActivity extends Activity {
  private static final int BG = Color.rgb(16, 17, 20);
  private static final int SURFACE = Color.rgb(27, 28, 32);
  private static final int SURFACE_HIGH = Color.rgb(37, 38, 43);
  private static final int PRIMARY = Color.rgb(168, 199, 250);
  private static final int ON_PRIMARY = Color.rgb(11, 48, 95);
  private static final int TEXT = Color.rgb(241, 243, 244);

  private AlarmRepository repository;
  /**
   * A separate object from the one getSettings returned, filled by copy, so the field writes in
   * save touch only this object.
   */
  private AppSettings draft;
  /**
   * Each control reports its current value through SliderControl.value rather than through a
   * stored field.
   */
  private SliderControl base, step, ramp, snooze, skipWindow;
  private CheckBox gradual, skip;
  private TextView preview;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    repository = new AlarmRepository(this);
    // Copied before buildScreen, which seeds every control from it.
    draft = copy(repository.getSettings());
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    setContentView(buildScreen());
  }

  private View buildScreen() {
    LinearLayout screen = vertical();
    screen.setBackgroundColor(BG);
    screen.setPadding(dp(20), dp(16), dp(20), dp(16));

    LinearLayout top = horizontal();
    top.setGravity(Gravity.CENTER_VERTICAL);
    Button back = button("←", SURFACE, PRIMARY);
    back.setContentDescription("Wróć do alarmów");
    back.setOnClickListener(v -> finish());
    top.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));
    TextView title = text("Ustawienia budzika", 26, TEXT);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(56), 1);
    titleParams.setMargins(dp(12), 0, 0, 0);
    top.addView(title, titleParams);
    screen.addView(top, match(dp(64)));

    // Only the two cards scroll; the title bar and the save button sit outside the ScrollView.
    ScrollView scroll = new ScrollView(this);
    scroll.setClipToPadding(false);
    LinearLayout content = vertical();
    content.setPadding(0, dp(8), 0, dp(12));
    scroll.addView(content, match(ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout volume = card();
    volume.addView(sectionTitle("GŁOŚNOŚĆ ALARMÓW"));
    base = slider("Głośność pierwszego alarmu", 10, 100, draft.baseVolume, "%");
    volume.addView(base.root);
    step = slider("Każdy kolejny głośniej o", 0, 100, draft.volumeStep, "%");
    volume.addView(step.root);
    preview = text("", 14, PRIMARY);
    preview.setPadding(dp(14), dp(10), dp(14), dp(10));
    preview.setBackground(round(SURFACE_HIGH, 14));
    volume.addView(preview, match(ViewGroup.LayoutParams.WRAP_CONTENT));
    gradual = new CheckBox(this);
    gradual.setText("Narastający dźwięk");
    gradual.setTextColor(TEXT);
    gradual.setChecked(draft.gradualVolume);
    LinearLayout.LayoutParams gradualParams = match(dp(54));
    gradualParams.setMargins(0, dp(10), 0, 0);
    volume.addView(gradual, gradualParams);
    ramp = slider("Czas narastania", 1, 10, draft.rampMinutes, " min");
    volume.addView(ramp.root);
    // Set from the checkbox's starting state here and then kept in step by the listener. A
    // disabled ramp bar still holds a value, and save stores it.
    ramp.seek.setEnabled(gradual.isChecked());
    gradual.setOnCheckedChangeListener((v, checked) -> ramp.seek.setEnabled(checked));
    content.addView(volume, cardParams());

    LinearLayout snoozeCard = card();
    snoozeCard.addView(sectionTitle("DRZEMKA"));
    snooze = slider("Długość drzemki", 1, 30, draft.snoozeMinutes, " min");
    snoozeCard.addView(snooze.root);
    skip = new CheckBox(this);
    skip.setText("Pomiń drzemkę, gdy zbliża się kolejny alarm");
    skip.setTextColor(TEXT);
    skip.setChecked(draft.skipSnoozeEnabled);
    snoozeCard.addView(skip, match(dp(58)));
    skipWindow = slider("Kolejny alarm jest w ciągu", 1, 60, draft.skipSnoozeWindowMinutes, " min");
    snoozeCard.addView(skipWindow.root);
    // Same pattern as the ramp bar: the window slider follows the skip checkbox, and save writes
    // its value whether or not the slider is enabled.
    skipWindow.seek.setEnabled(skip.isChecked());
    skip.setOnCheckedChangeListener((v, checked) -> skipWindow.seek.setEnabled(checked));
    content.addView(snoozeCard, cardParams());

    // Height 0 with weight 1 gives the scroll area whatever space the top bar and the save button
    // leave, which keeps the button on screen.
    screen.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        0, 1));

    Button save = button("Zapisz ustawienia", PRIMARY, ON_PRIMARY);
    save.setTextSize(16);
    save.setOnClickListener(v -> save());
    screen.addView(save, match(dp(56)));
    // Indices 0, 1 and 2 stand for the first three alarms, and VolumePolicy.volumeForIndex turns
    // the base and step percentages into each one's volume.
    Runnable updatePreview = () -> {
      int first = VolumePolicy.volumeForIndex(base.value(), step.value(), 0);
      int second = VolumePolicy.volumeForIndex(base.value(), step.value(), 1);
      int third = VolumePolicy.volumeForIndex(base.value(), step.value(), 2);
      preview.setText("Przykład:  1. alarm " + first + "%   •   2. " + second + "%   •   3. " + third + "%");
    };
    base.onChanged = updatePreview;
    step.onChanged = updatePreview;
    // Run once by hand because the bars were positioned before onChanged was attached.
    updatePreview.run();
    return screen;
  }

  private void save() {
    // Every field is overwritten from the widgets, so the values copied in onCreate matter only as
    // starting positions.
    draft.baseVolume = base.value();
    draft.volumeStep = step.value();
    draft.gradualVolume = gradual.isChecked();
    draft.rampMinutes = ramp.value();
    draft.snoozeMinutes = snooze.value();
    draft.skipSnoozeEnabled = skip.isChecked();
    draft.skipSnoozeWindowMinutes = skipWindow.value();
    repository.saveSettings(draft);
    // Rescheduling comes after saveSettings, so anything it reads from the repository already
    // holds the new values.
    new AlarmScheduler(this).scheduleAll();
    Toast.makeText(this, "Ustawienia zapisane", Toast.LENGTH_SHORT).show();
    finish();
  }

  /**
   * As with the pomodoro sliders, progress is value - min: the base range 10..100 with a stored 70
   * gives max 90 and progress 60. The unit string is appended straight after the number, so " min"
   * carries its own leading space.
   */
  private SliderControl slider(String label, int min, int max, int value, String unit) {
    SliderControl control = new SliderControl();
    control.min = min;
    control.root = vertical();
    control.root.setPadding(0, dp(8), 0, dp(4));
    LinearLayout row = horizontal();
    row.addView(text(label, 15, TEXT), new LinearLayout.LayoutParams(0, dp(26), 1));
    control.valueLabel = text(value + unit, 15, PRIMARY);
    control.valueLabel.setGravity(Gravity.END);
    row.addView(control.valueLabel, new LinearLayout.LayoutParams(dp(72), dp(26)));
    control.root.addView(row);
    control.seek = new SeekBar(this);
    control.seek.setMax(max - min);
    control.seek.setProgress(value - min);
    control.seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Fires for user changes and changes set from code alike; the label always shows progress +
      // min.
      @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        control.valueLabel.setText((progress + min) + unit);
        // Null for every slider except base and step, which receive the preview callback.
        if (control.onChanged != null) control.onChanged.run();
      }
      @Override public void onStartTrackingTouch(SeekBar bar) {}
      @Override public void onStopTrackingTouch(SeekBar bar) {}
    });
    control.root.addView(control.seek, match(dp(38)));
    return control;
  }

  /**
   * The seven fields are listed by hand, so a field added to AppSettings must also be added here
   * and in save.
   */
  private AppSettings copy(AppSettings value) {
    AppSettings settings = new AppSettings();
    settings.baseVolume = value.baseVolume;
    settings.volumeStep = value.volumeStep;
    settings.gradualVolume = value.gradualVolume;
    settings.rampMinutes = value.rampMinutes;
    settings.snoozeMinutes = value.snoozeMinutes;
    settings.skipSnoozeEnabled = value.skipSnoozeEnabled;
    settings.skipSnoozeWindowMinutes = value.skipSnoozeWindowMinutes;
    return settings;
  }

  /**
   * Groups a slider's views with its range offset; root is the view that gets added to a card.
   */
  private static final class SliderControl {
    LinearLayout root;
    TextView valueLabel;
    SeekBar seek;
    int min;
    Runnable onChanged;
    int value() { return min + seek.getProgress(); }
  }

  private LinearLayout card() {
    LinearLayout card = vertical();
    card.setPadding(dp(18), dp(16), dp(18), dp(14));
    card.setBackground(round(SURFACE, 20));
    return card;
  }

  private LinearLayout.LayoutParams cardParams() {
    LinearLayout.LayoutParams params = match(ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, dp(14));
    return params;
  }

  private TextView sectionTitle(String value) {
    TextView view = text(value, 12, PRIMARY);
    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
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

  private TextView text(String value, float size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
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

  private GradientDrawable round(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  private LinearLayout.LayoutParams match(int height) {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
  }

  private int dp(int value) {
    // Same conversion as in the pomodoro screen: dp(18) at density 2.0 is 36 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
