/*
 * Builds, entirely in code, a screen that creates a series of alarms from a start time, a count
 * and an interval. Changes to the picker, the count or the interval call refreshPreview. It gets
 * the series times from AlarmSeriesCalculator through readTimes and shows either those times or a
 * validation message. The create button runs createSeries, which reads the same times with errors
 * forced visible and saves one Alarm per time through AlarmRepository. It then reschedules
 * everything with AlarmScheduler and closes the activity. The view helpers at the end share one
 * dark palette and convert dp sizes to pixels.
 */
package pl.obrerix.budzik.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.domain.AlarmSeriesCalculator;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.schedule.AlarmScheduler;

public final class AlarmSeriesActivity extends Activity {
    /**
     * Dark palette used across the screen: BG fills the page and system bars, SURFACE and
     * SURFACE_HIGH back cards, buttons and inputs, and ERROR tints the validation line.
     */
    private static final int BG = Color.rgb(16, 17, 20);
    private static final int SURFACE = Color.rgb(27, 28, 32);
    private static final int SURFACE_HIGH = Color.rgb(37, 38, 43);
    private static final int PRIMARY = Color.rgb(168, 199, 250);
    private static final int ON_PRIMARY = Color.rgb(11, 48, 95);
    private static final int TEXT = Color.rgb(241, 243, 244);
    private static final int MUTED = Color.rgb(184, 187, 194);
    private static final int ERROR = Color.rgb(255, 180, 171);

    private AlarmRepository repo;
    private TimePicker startTime;
    private EditText countInput;
    private EditText intervalInput;
    private EditText labelInput;
    private EditText groupInput;
    /**
     * preview and error stay null until buildScreen creates them, so refreshPreview and setError
     * check for null and do nothing before then.
     */
    private TextView preview;
    private TextView error;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        repo = new AlarmRepository(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        setContentView(buildScreen());
    }

    private View buildScreen() {
        LinearLayout page = vertical();
        page.setBackgroundColor(BG);
        page.setPadding(dp(20), dp(16), dp(20), dp(16));

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("←", SURFACE, PRIMARY);
        back.setContentDescription("Wróć do alarmów");
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));
        TextView title = text("Dodaj serię", 28, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(56), 1);
        titleParams.setMargins(dp(12), 0, 0, 0);
        header.addView(title, titleParams);
        page.addView(header, match(dp(64)));

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        LinearLayout content = vertical();
        content.setPadding(0, dp(8), 0, dp(12));
        scroll.addView(content, match(ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll area whatever height is left between the
        // header and the create button, so the button stays pinned at the bottom.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout startCard = card();
        startCard.addView(sectionTitle("PIERWSZY BUDZIK"));
        startTime = new TimePicker(this);
        startTime.setIs24HourView(true);
        // Defaults the picker to the clock time one minute from now; only the hour and minute are
        // used, so seconds are dropped.
        ZonedDateTime default1m = ZonedDateTime.now().plusMinutes(1);
        startTime.setHour(default1m.getHour());
        startTime.setMinute(default1m.getMinute());
        // The listener is attached after setHour and setMinute, so setting the defaults does not
        // refresh the preview; the first refresh is the explicit call at the end of buildScreen.
        startTime.setOnTimeChangedListener((picker, hour, minute) -> refreshPreview());
        startCard.addView(startTime, match(ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(startCard, cardParams());

        LinearLayout seriesCard = card();
        seriesCard.addView(sectionTitle("SERIA"));
        countInput = numberInput("Liczba budzików (2-50)", "3");
        seriesCard.addView(countInput, fieldParams());
        intervalInput = numberInput("Odstęp w minutach (1-720)", "5");
        seriesCard.addView(intervalInput, fieldParams());
        labelInput = textInput("Etykieta budzików (opcjonalnie)");
        seriesCard.addView(labelInput, fieldParams());
        groupInput = textInput("Grupa budzików (opcjonalnie)");
        seriesCard.addView(groupInput, fieldParams());
        content.addView(seriesCard, cardParams());

        LinearLayout preCard = card();
        preCard.addView(sectionTitle("PODGLĄD"));
        preview = text("", 15, TEXT);
        preview.setPadding(0, dp(10), 0, dp(4));
        preCard.addView(preview, match(ViewGroup.LayoutParams.WRAP_CONTENT));
        error = text("", 13, ERROR);
        error.setVisibility(View.GONE);
        preCard.addView(error, match(ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(preCard, cardParams());

        Button create = button("Dodaj serię budzików", PRIMARY, ON_PRIMARY);
        create.setTextSize(16);
        create.setOnClickListener(v -> createSeries());
        page.addView(create, match(dp(56)));

        // Only count and interval get the watcher because label and group do not change the times;
        // onTextChanged fires on every keystroke, so the preview follows typing.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refreshPreview(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        countInput.addTextChangedListener(watcher);
        intervalInput.addTextChangedListener(watcher);
        refreshPreview();
        return page;
    }

    /**
     * readTimes(true) shows any validation message and returns null on failure, which leaves the
     * screen open for correction. Every alarm is built before the first save, each calling nextId
     * once; only the hour and minute differ between alarms in the series.
     */
    private void createSeries() {
        List<LocalTime> times = readTimes(true);
        if (times == null) return;
        String label = labelInput.getText().toString().trim();
        String group = groupInput.getText().toString().trim();
        List<Alarm> alarms = new ArrayList<>(times.size());
        for (LocalTime time : times) {
            alarms.add(new Alarm(
                    repo.nextId(), time.getHour(), time.getMinute(), label,
                    true, true, new boolean[7], "",
                    "Dźwięk systemowy", group));
        }
        // Scheduling runs once, after every alarm in the series is saved, rather than once per
        // alarm.
        for (Alarm alarm : alarms) repo.save(alarm);
        new AlarmScheduler(this).scheduleAll();
        // The interval is read again from the field for the message; readTimes has just accepted
        // that same text, so this gives the same number.
        int interval = integerValue(intervalInput);
        Toast.makeText(this, "Dodano " + alarms.size() + " " + alarmWord(alarms.size())
                + " co " + interval + " min", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Writes the count and its plural word, then up to eight times as HH:mm. With 10 alarms the
     * first eight are listed followed by ", ...". An invalid series shows a fixed prompt instead,
     * and readTimes decides whether the error line also appears.
     */
    private void refreshPreview() {
        if (preview == null) return;
        List<LocalTime> times = readTimes(false);
        if (times == null) {
            preview.setText("Uzupełnij liczbę budzików i odstęp.");
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(times.size()).append(' ').append(alarmWord(times.size())).append(": ");
        int shown = Math.min(times.size(), 8);
        for (int index = 0; index < shown; index++) {
            if (index > 0) text.append(", ");
            // Locale.ROOT keeps ASCII digits and zero padding whatever the device locale, so hour
            // 7 and minute 5 become 07:05.
            text.append(String.format(Locale.ROOT, "%02d:%02d",
                    times.get(index).getHour(), times.get(index).getMinute()));
        }
        if (times.size() > shown) text.append(", ...");
        preview.setText(text.toString());
    }

    /**
     * Returns the calculated times, or null when AlarmSeriesCalculator throws
     * IllegalArgumentException. A successful read clears any earlier message. With showError
     * false, the message stays hidden only while both fields read as 0, so an empty or cleared
     * form is not flagged. An empty count with interval 5 does show the message.
     */
    private List<LocalTime> readTimes(boolean showError) {
        int count = integerValue(countInput);
        int interval = integerValue(intervalInput);
        try {
            List<LocalTime> times = AlarmSeriesCalculator.times(
                    startTime.getHour(), startTime.getMinute(), count, interval);
            setError("");
            return times;
        } catch (IllegalArgumentException exception) {
            if (showError || count > 0 || interval > 0) setError(exception.getMessage());
            else setError("");
            return null;
        }
    }

    /**
     * A null or blank message hides the line with GONE, so it takes no space; any other text makes
     * it visible.
     */
    private void setError(String message) {
        if (error == null) return;
        error.setText(message == null ? "" : message);
        error.setVisibility(message == null || message.isBlank() ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns 0 for a missing view, an empty field or any text Integer.parseInt rejects, including
     * a value beyond int range. Callers therefore treat 0 as not entered.
     */
    private int integerValue(EditText input) {
        if (input == null) return 0;
        try {
            return Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Picks the Polish plural from the last digits. Counts ending in 2-4 take "budziki" unless
     * they end in 12-14. So 3 and 22 give "budziki", while 5, 12 and 13 give "budzików".
     */
    private String alarmWord(int count) {
        int mod100 = count % 100;
        int mod10 = count % 10;
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return "budziki";
        return "budzików";
    }

    /**
     * Number-only keyboard and a prefilled value; select-all on focus makes typing replace the
     * default instead of appending to it.
     */
    private EditText numberInput(String hint, String value) {
        EditText input = textInput(hint);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(value);
        input.setSelectAllOnFocus(true);
        return input;
    }

    private EditText textInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setSingleLine(true);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackground(round(SURFACE_HIGH, 14));
        return input;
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

    private LinearLayout.LayoutParams fieldParams() {
        LinearLayout.LayoutParams params = match(dp(54));
        params.setMargins(0, dp(10), 0, 0);
        return params;
    }

    private TextView sectionTitle(String value) {
        TextView view = text(value, 12, PRIMARY);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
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

    /**
     * The radius is given in dp and converted here, so callers pass design sizes such as 14, 18 or
     * 20.
     */
    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout.LayoutParams match(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Scales by screen density and rounds to the nearest pixel, e.g. 20 dp at density 2.75 gives
     * 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
