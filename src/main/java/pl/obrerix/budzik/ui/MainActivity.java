/*
 * Builds the whole start screen in code and keeps the stored alarms and their scheduling in step
 * with what the user taps. onCreate creates the repository and scheduler and builds the view tree
 * once. It then starts the quiet update check and, where needed, asks for notification permission.
 * onResume sets the exact-alarm hint and refills the list. Each card's switch and delete button
 * write through AlarmRepository, call scheduler.scheduleAll() and redraw the list, so storage,
 * scheduled triggers and screen change together. Small helpers (text, button, round, match, dp)
 * give every view the same styling and scale all sizes by screen density.
 */
package pl.obrerix.budzik.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.schedule.AlarmScheduler;
import pl.obrerix.budzik.update.UpdateManager;

/**
 * Start screen: the stored alarms, the way to every other screen and the version link. The list
 * is rebuilt on every resume, so changes made in the editor or the series screen show at once.
 */
public final class MainActivity extends Activity {
    /**
     * Fixed palette shared by every view this screen builds; colours come from these constants
     * rather than from a theme.
     */
    private static final int BG = Color.rgb(16, 17, 20);
    private static final int SURFACE = Color.rgb(27, 28, 32);
    private static final int SURFACE_HIGH = Color.rgb(37, 38, 43);
    private static final int PRIMARY = Color.rgb(168, 199, 250);
    private static final int ON_PRIMARY = Color.rgb(11, 48, 95);
    private static final int TEXT = Color.rgb(241, 243, 244);
    private static final int MUTED = Color.rgb(184, 187, 194);
    private static final int ERROR = Color.rgb(255, 180, 171);
    /**
     * Monday-first short day names; days() maps weekdays[i] to DAYS[i], so the order must match
     * the order of Alarm.getWeekdays(), which AlarmTest shows is seven entries long.
     */
    private static final String[] DAYS = {"Pn", "Wt", "Śr", "Cz", "Pt", "So", "Nd"};
    /**
     * Request code for the notification permission prompt; it only needs to differ from this
     * activity's other request codes.
     */
    private static final int REQUEST_NOTIFICATIONS = 301;

    private AlarmRepository repository;
    private AlarmScheduler scheduler;
    /**
     * Assigned in buildScreen and refilled by showAlarms; onResume relies on onCreate having built
     * the screen first.
     */
    private LinearLayout list;
    /**
     * Dereferenced in onResume, so it must be set by buildScreen during onCreate before the first
     * resume.
     */
    private TextView exactAlarmHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any resume, because onResume and the card listeners use both objects.
        repository = new AlarmRepository(this);
        scheduler = new AlarmScheduler(this);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        setContentView(buildScreen());
        // The silent check: only a newer version shows anything.
        UpdateManager.check(this, false);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the prompt. It is shown only while the permission is not granted, and
        // declining it does not stop the screen from working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume because the user can grant the permission on the settings
        // page that the hint opens and then come back. GONE also removes the hint's space from the
        // layout.
        exactAlarmHint.setVisibility(scheduler.canScheduleExactAlarms() ? View.GONE : View.VISIBLE);
        showAlarms();
    }

    private View buildScreen() {
        LinearLayout screen = vertical();
        screen.setBackgroundColor(BG);
        screen.setPadding(dp(20), dp(16), dp(20), dp(16));

        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Budzik", 32, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Zero width with weight 1 gives the title all the width the wrap-content version link
        // leaves over.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        // Created blank and handed to UpdateManager.configureVersionLink, which sets up what it
        // shows.
        TextView version = text("", 14, PRIMARY);
        UpdateManager.configureVersionLink(this, version);
        header.addView(version, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        screen.addView(header, match(dp(64)));

        exactAlarmHint = text("Alarmy mogą się spóźniać. Dotknij, aby zezwolić na dokładne alarmy.",
                13, ERROR);
        exactAlarmHint.setPadding(dp(14), dp(8), dp(14), dp(8));
        exactAlarmHint.setBackground(round(SURFACE, 14));
        // The "package:" URI points the system's exact-alarm settings page at this app instead of
        // a general list.
        exactAlarmHint.setOnClickListener(v -> startActivity(new Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + getPackageName()))));
        LinearLayout.LayoutParams hintParams = match(ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.setMargins(0, 0, 0, dp(10));
        screen.addView(exactAlarmHint, hintParams);

        Button add = button("Nowy alarm", PRIMARY, ON_PRIMARY);
        add.setTextSize(16);
        add.setOnClickListener(v -> open(AlarmEditorActivity.class));
        screen.addView(add, match(dp(56)));
        screen.addView(buttonRow("Dodaj serię", AlarmSeriesActivity.class,
                "Ustawienia", SettingsActivity.class), rowParams());
        screen.addView(buttonRow("Odliczanie", CountdownActivity.class,
                "Pomodoro", PomodoroActivity.class), rowParams());

        // Only the alarm list scrolls; the header, hint and buttons above it stay in place.
        ScrollView scroll = new ScrollView(this);
        list = vertical();
        list.setPadding(0, dp(14), 0, dp(12));
        scroll.addView(list, match(ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll view take whatever height is left under the
        // buttons.
        screen.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return screen;
    }

    private void showAlarms() {
        // Clearing first lets showAlarms run again on each resume, toggle or delete without
        // stacking duplicate cards; the cards follow the repository's order.
        list.removeAllViews();
        List<Alarm> alarms = repository.getAlarms();
        // With no alarms, one centred 80dp hint is shown and no cards are built.
        if (alarms.isEmpty()) {
            TextView empty = text("Brak alarmów. Dodaj pierwszy przyciskiem „Nowy alarm”.", 15, MUTED);
            empty.setGravity(Gravity.CENTER);
            list.addView(empty, match(dp(80)));
            return;
        }
        for (Alarm alarm : alarms) {
            list.addView(alarmRow(alarm), cardParams());
        }
    }

    private View alarmRow(Alarm alarm) {
        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), dp(12), dp(12), dp(12));
        row.setBackground(round(SURFACE, 20));
        // Only the alarm's id travels in the intent, under AlarmEditorActivity.EXTRA_ALARM_ID.
        row.setOnClickListener(v -> startActivity(new Intent(this, AlarmEditorActivity.class)
                .putExtra(AlarmEditorActivity.EXTRA_ALARM_ID, alarm.getId())));

        LinearLayout info = vertical();
        // Locale.ROOT keeps Latin digits whatever the device language; hour 6, minute 5 becomes
        // "06:05". Disabled alarms draw the time in MUTED.
        TextView time = text(String.format(Locale.ROOT, "%02d:%02d", alarm.getHour(), alarm.getMinute()),
                34, alarm.isEnabled() ? TEXT : MUTED);
        time.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        info.addView(time);
        // isBlank means a label made only of spaces adds no line.
        if (!alarm.getLabel().isBlank()) {
            info.addView(text(alarm.getLabel(), 15, TEXT));
        }
        // For Monday and Friday in group "Poranne" the line reads "Pn, Pt • Grupa: Poranne"; with
        // no group only the days are shown.
        String details = days(alarm);
        if (!alarm.getGroupName().isEmpty()) {
            details += " • Grupa: " + alarm.getGroupName();
        }
        info.addView(text(details, 13, MUTED));
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Switch enabled = new Switch(this);
        // Set before the listener is attached, so filling in the initial state does not save or
        // reschedule anything.
        enabled.setChecked(alarm.isEnabled());
        enabled.setContentDescription("Włącz alarm");
        // The alarm is saved before scheduleAll so the scheduler sees the new state. showAlarms
        // then rebuilds every card, which recolours this alarm's time.
        enabled.setOnCheckedChangeListener((v, checked) -> {
            alarm.setEnabled(checked);
            repository.save(alarm);
            scheduler.scheduleAll();
            showAlarms();
        });
        row.addView(enabled);

        Button delete = button("Usuń", SURFACE_HIGH, ERROR);
        // The alarm's own trigger is cancelled by id before the stored entry is removed, and then
        // the remaining alarms are scheduled again. There is no confirmation step.
        delete.setOnClickListener(v -> {
            scheduler.cancel(alarm.getId());
            repository.delete(alarm.getId());
            scheduler.scheduleAll();
            showAlarms();
        });
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        deleteParams.setMargins(dp(8), 0, 0, 0);
        row.addView(delete, deleteParams);
        return row;
    }

    /**
     * The chosen weekdays in Monday-first order, e.g. "Pn, Śr, Pt", or "Jednorazowy" when none is
     * chosen.
     */
    private String days(Alarm alarm) {
        // Loops over weekdays rather than DAYS, so the array's length sets the index range into
        // DAYS.
        if (!alarm.repeats()) return "Jednorazowy";
        boolean[] weekdays = alarm.getWeekdays();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < weekdays.length; i++) {
            if (!weekdays[i]) continue;
            if (result.length() > 0) result.append(", ");
            result.append(DAYS[i]);
        }
        return result.toString();
    }

    /**
     * Two buttons of equal weight, each 50dp high; only the right one gets a 10dp left margin,
     * which makes the gap between them.
     */
    private LinearLayout buttonRow(String first, Class<? extends Activity> firstScreen,
            String second, Class<? extends Activity> secondScreen) {
        LinearLayout row = horizontal();
        Button left = button(first, SURFACE_HIGH, TEXT);
        left.setOnClickListener(v -> open(firstScreen));
        row.addView(left, new LinearLayout.LayoutParams(0, dp(50), 1));
        Button right = button(second, SURFACE_HIGH, TEXT);
        right.setOnClickListener(v -> open(secondScreen));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, dp(50), 1);
        rightParams.setMargins(dp(10), 0, 0, 0);
        row.addView(right, rightParams);
        return row;
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = match(dp(50));
        params.setMargins(0, dp(10), 0, 0);
        return params;
    }

    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams params = match(ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(12));
        return params;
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
        // Vertical centring matters where a text gets a fixed height, as the title does with its
        // 56dp.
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
     * The radius is given in dp and converted, so corners look the same on every density.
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
     * Density multiplier rounded to the nearest pixel; at xxhdpi (density 3) dp(20) is 60 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
