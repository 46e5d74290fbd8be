/*
 * An Android activity that edits one alarm on a screen built entirely in code. It takes an
 * existing alarm by id from the starting intent, or starts a new one set one minute ahead. The
 * user can change time, label, group, weekdays, sound and vibration. Weekday flags and the sound
 * choice live in fields, and the widgets are read only when saving. Sound choices come from
 * built-in buttons, the system ringtone picker or a document picker; picker results return through
 * onActivityResult, and every choice is applied through setSound. Saving stores the alarm,
 * reschedules all alarms, shows how long until it rings, and closes the screen.
 */
package pl.obrerix.budzik.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.time.ZonedDateTime;
import java.util.List;

import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.domain.AlarmTimeCalculator;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.schedule.AlarmScheduler;
import pl.obrerix.budzik.sound.AlarmSounds;
import pl.obrerix.budzik.sound.SoundPreviewPlayer;

public final class AlarmEditorActivity extends Activity {
    /**
     * Read as an int extra with default 0, so a missing or non-positive value opens the editor for
     * a new alarm.
     */
    public static final String EXTRA_ALARM_ID = "alarm_id";
    /**
     * Request codes must differ so onActivityResult can tell a ringtone-picker result from a
     * file-picker result.
     */
    private static final int REQUEST_SYSTEM_SOUND = 201;
    private static final int REQUEST_AUDIO_FILE = 202;

    private AlarmRepository repository;
    private SoundPreviewPlayer previewPlayer;
    private Button previewButton;
    /**
     * The alarm being edited, or a fresh template whose id is 0; save() uses that id to decide
     * whether to request a new one.
     */
    private Alarm original;
    private TimePicker timePicker;
    private EditText labelInput;
    private EditText groupInput;
    private CheckBox vibrationInput;
    private TextView selectedSoundView;
    /**
     * Seven flags indexed in the same order as the day button labels; the buttons toggle this
     * array in place and save() passes the same array into the new Alarm.
     */
    private boolean[] selectedDays;
    /**
     * Never null after setSound, which turns a null URI into an empty string.
     */
    private String selectedSoundUri;
    private String selectedSoundName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new AlarmRepository(this); original = loadOrCreateAlarm();
        // loadOrCreateAlarm may already have called finish() for an unknown id; building the
        // screen is skipped in that case.
        if (isFinishing()) return;
        selectedDays = original.getWeekdays(); selectedSoundUri = original.getSoundUri(); selectedSoundName = original.getSoundName();
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); setContentView(buildScreen());
    }

    private Alarm loadOrCreateAlarm() {
        int alarmId = getIntent().getIntExtra(EXTRA_ALARM_ID, 0);
        // An id that is not found shows a toast and finishes, but execution still falls through
        // and returns a template alarm, so onCreate always receives a non-null alarm.
        if (alarmId > 0) {
            Alarm existing = repository.find(alarmId);
            if (existing != null) return existing;
            Toast.makeText(this, "Nie znaleziono alarmu", Toast.LENGTH_LONG).show(); finish();
        }
        // Seconds are dropped, so at 07:59:30 the template gets hour 8 and minute 0; the new
        // boolean[7] starts with no day selected.
        ZonedDateTime next = ZonedDateTime.now().plusMinutes(1);
        return new Alarm(0, next.getHour(), next.getMinute(), "", true, true, new boolean[7]);
    }

    private View buildScreen() {
        LinearLayout root = vertical(); root.setBackgroundColor(BG); root.setPadding(dp(20), dp(16), dp(20), dp(16));
        LinearLayout header = horizontal(); header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("←", SURFACE, PRIMARY); back.setContentDescription("Wróć do alarmów"); back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));
        // A positive id means an existing alarm, which picks the edit title over the new-alarm
        // title.
        TextView title = text(original.getId() > 0 ? "Edytuj alarm" : "Nowy alarm", 28, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(0, dp(56), 1); titleP.setMargins(dp(12), 0, 0, 0);
        header.addView(title, titleP); root.addView(header, match(dp(64)));

        ScrollView scroll = new ScrollView(this); scroll.setClipToPadding(false); LinearLayout content = vertical(); content.setPadding(0, dp(8), 0, dp(12));
        scroll.addView(content, match(ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout timeCard = card(); timeCard.addView(sectionTitle("GODZINA"));
        // The picker runs in 24-hour mode and starts from the loaded or template time; save()
        // reads it back with getHour and getMinute.
        timePicker = new TimePicker(this); timePicker.setIs24HourView(true); timePicker.setHour(original.getHour()); timePicker.setMinute(original.getMinute());
        timeCard.addView(timePicker, match(ViewGroup.LayoutParams.WRAP_CONTENT)); content.addView(timeCard, cardParams());

        LinearLayout details = card(); details.addView(sectionTitle("SZCZEGÓŁY"));
        labelInput = input("Etykieta, np. Praca"); labelInput.setText(original.getLabel()); details.addView(labelInput, fieldParams());
        groupInput = input("Grupa, np. Poranne (opcjonalnie)"); groupInput.setText(original.getGroupName()); details.addView(groupInput, fieldParams());
        // Must run after groupInput is assigned, because the shortcut chips write into that field
        // when tapped.
        addGroupShortcuts(details); content.addView(details, cardParams());

        LinearLayout days = card(); days.addView(sectionTitle("POWTARZAJ")); LinearLayout row = horizontal();
        String[] labels = {"P", "W", "Ś", "C", "P", "S", "N"};
        for (int i = 0; i < labels.length; i++) {
            // The loop index is copied into a final local so each click listener toggles its own
            // day; the initial style reflects the loaded flags.
            final int day = i; Button dayButton = new Button(this); dayButton.setText(labels[i]); dayButton.setTextSize(12); dayButton.setMinWidth(0); dayButton.setMinimumWidth(0); dayButton.setPadding(0,0,0,0); styleDayButton(dayButton, selectedDays[i]);
            dayButton.setOnClickListener(v -> { selectedDays[day] = !selectedDays[day]; styleDayButton(dayButton, selectedDays[day]); });
            // Zero width with weight 1 lets all seven buttons share the row equally; only the
            // first button has no left margin.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(42), 1); p.setMargins(i == 0 ? 0 : dp(3), dp(10), 0, 0); row.addView(dayButton, p);
        }
        days.addView(row, match(dp(54))); content.addView(days, cardParams());

        LinearLayout sound = card(); sound.addView(sectionTitle("DŹWIĘK"));
        // Starts with the alarm's stored sound name and is updated by setSound after each new
        // choice.
        selectedSoundView = text(selectedSoundName, 17, TEXT); selectedSoundView.setTypeface(Typeface.DEFAULT, Typeface.BOLD); selectedSoundView.setPadding(0, dp(10), 0, dp(8)); sound.addView(selectedSoundView, match(ViewGroup.LayoutParams.WRAP_CONTENT));
        addSoundChoice(sound, "Domyślny dźwięk telefonu", AlarmSounds.SYSTEM_DEFAULT);
        addSoundChoice(sound, "Łagodny poranek", AlarmSounds.GENTLE);
        addSoundChoice(sound, "Jasny akord", AlarmSounds.BRIGHT);
        addSoundChoice(sound, "Cyfrowy puls", AlarmSounds.DIGITAL);
        Button systemSound = secondaryButton("Wybierz dźwięk systemowy"); systemSound.setOnClickListener(v -> openSystemSoundPicker()); sound.addView(systemSound, fieldParams());
        Button fileSound = secondaryButton("Wybierz własny plik audio"); fileSound.setOnClickListener(v -> openAudioFilePicker()); sound.addView(fileSound, fieldParams());
        // Assigned here so the preview callbacks can relabel it; resetPreviewButton still guards
        // against null because onPause can run when the screen was never built.
        previewButton = secondaryButton("Odsłuchaj"); previewButton.setTextColor(PRIMARY); previewButton.setOnClickListener(v -> togglePreview()); sound.addView(previewButton, fieldParams());
        content.addView(sound, cardParams());

        LinearLayout behavior = card(); behavior.addView(sectionTitle("DZIAŁANIE"));
        vibrationInput = new CheckBox(this); vibrationInput.setText("Wibracje"); vibrationInput.setTextColor(TEXT); vibrationInput.setChecked(original.isVibration()); behavior.addView(vibrationInput, match(dp(54))); content.addView(behavior, cardParams());
        // Zero height with weight 1 makes the scroll view fill the space left between the header
        // and the save button.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button save = button("Zapisz alarm", PRIMARY, ON_PRIMARY); save.setTextSize(16); save.setOnClickListener(v -> save()); root.addView(save, match(dp(56)));
        return root;
    }

    private void addGroupShortcuts(LinearLayout details) {
        // When the repository has no groups, neither the label nor the shortcut row is added.
        List<String> groups = repository.getGroups(); if (groups.isEmpty()) return;
        TextView label = text("Istniejące grupy", 12, MUTED); LinearLayout.LayoutParams labelP = match(dp(28)); labelP.setMargins(0, dp(8), 0, 0); details.addView(label, labelP);
        HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); LinearLayout row = horizontal();
        // Clearing the field makes save() store an empty group name after trimming.
        Button none = compactButton("Bez grupy"); none.setOnClickListener(v -> groupInput.setText("")); row.addView(none, compactParams(true));
        for (String group : groups) { Button chip = compactButton(group); chip.setOnClickListener(v -> groupInput.setText(group)); row.addView(chip, compactParams(false)); }
        scroll.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44))); details.addView(scroll, match(dp(50)));
    }

    private void addSoundChoice(LinearLayout parent, String label, String uri) {
        // Built-in entries get their display name from AlarmSounds, so their labels in the list
        // and in the header can differ.
        Button button = secondaryButton(label); button.setOnClickListener(v -> setSound(uri, AlarmSounds.displayName(uri))); parent.addView(button, fieldParams());
    }

    /**
     * Stops any preview first, so a sample that is playing never belongs to an outdated choice; a
     * blank or null name falls back to a generic system-sound label.
     */
    private void setSound(String uri, String name) { stopPreview(); selectedSoundUri = uri == null ? "" : uri; selectedSoundName = name == null || name.isBlank() ? "Dźwięk systemowy" : name; selectedSoundView.setText(selectedSoundName); }

    private void save() {
        // Editing keeps the existing id; a new alarm asks the repository for the next free one.
        int id = original.getId() > 0 ? original.getId() : repository.nextId();
        // The alarm is always saved as enabled; label and group are trimmed, and the weekday array
        // is the one the day buttons toggled.
        Alarm alarm = new Alarm(id, timePicker.getHour(), timePicker.getMinute(), labelInput.getText().toString().trim(), true, vibrationInput.isChecked(), selectedDays, selectedSoundUri, selectedSoundName, groupInput.getText().toString().trim());
        // The alarm is stored before scheduleAll runs, so the rescheduling pass includes it; the
        // toast is shown before finish closes the screen.
        repository.save(alarm); new AlarmScheduler(this).scheduleAll(); showScheduledToast(alarm); finish();
    }

    private void showScheduledToast(Alarm alarm) {
        // The remaining time is clamped to zero, so a trigger time already in the past cannot give
        // a negative count.
        long delta = Math.max(0, AlarmTimeCalculator.nextTriggerMillis(alarm, ZonedDateTime.now()) - System.currentTimeMillis());
        // For example, 5,400,000 ms gives h = 1 and m = 30, shown as hours and minutes; 20,000 ms
        // gives h = 0 and m = 0, and Math.max raises the shown minutes to 1.
        long h = delta / 3_600_000L, m = (delta % 3_600_000L) / 60_000L; Toast.makeText(this, h > 0 ? "Alarm za " + h + " godz. " + m + " min" : "Alarm za " + Math.max(1, m) + " min", Toast.LENGTH_SHORT).show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picker results are ignored and the current sound is kept.
        super.onActivityResult(requestCode, resultCode, data); if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_SYSTEM_SOUND) {
            // A null data intent or no picked URI leaves the selection unchanged.
            Uri uri = data == null ? null : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null) return; setSound(uri.toString(), ringtoneName(uri));
        } else if (requestCode == REQUEST_AUDIO_FILE && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // A persistable read grant keeps the file playable after a restart; if the grant is
            // refused, the user is warned but the sound is still selected.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (SecurityException ignored) { Toast.makeText(this, "Plik może wymagać ponownego wyboru po restarcie telefonu", Toast.LENGTH_LONG).show(); }
            setSound(uri.toString(), fileName(uri));
        }
    }

    private void openSystemSoundPicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false).putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Dźwięk alarmu");
        // The current sound is preselected only when it is a real, non-blank URI and not one of
        // the built-in sound values, which the ringtone picker would not recognise.
        if (selectedSoundUri != null && !selectedSoundUri.isBlank() && !AlarmSounds.isBuiltIn(selectedSoundUri)) intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(selectedSoundUri));
        // Starting the picker fails when no activity handles the intent; that is caught and shown
        // as a toast.
        try { startActivityForResult(intent, REQUEST_SYSTEM_SOUND); } catch (Exception e) { Toast.makeText(this, "Telefon nie udostępnia listy dźwięków systemowych", Toast.LENGTH_LONG).show(); }
    }

    private void openAudioFilePicker() {
        // The persistable flag is requested here so that takePersistableUriPermission in
        // onActivityResult can succeed.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try { startActivityForResult(intent, REQUEST_AUDIO_FILE); } catch (Exception e) { Toast.makeText(this, "Nie znaleziono aplikacji do wyboru pliku audio", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Falls back to the generic system-sound label when no Ringtone is returned or the lookup
     * throws.
     */
    private String ringtoneName(Uri uri) { try { Ringtone r = RingtoneManager.getRingtone(this, uri); if (r != null) return r.getTitle(this); } catch (Exception ignored) { } return "Dźwięk systemowy"; }
    /**
     * Tries the provider's display name first, then the URI's last path segment, then a fixed
     * label; try-with-resources closes the cursor, and any query error falls through to the
     * fallbacks.
     */
    private String fileName(Uri uri) { try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (c != null && c.moveToFirst()) { int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0) { String n = c.getString(i); if (n != null && !n.isBlank()) return n; } } } catch (Exception ignored) { } String last = uri.getLastPathSegment(); return last == null || last.isBlank() ? "Własny plik audio" : last; }

    /**
     * A second tap while playing stops the sample; otherwise a new player is created whose end
     * callback resets the button label, and a playback error stops it and shows a toast.
     */
    private void togglePreview() { if (previewPlayer != null && previewPlayer.isPlaying()) { stopPreview(); return; } previewPlayer = new SoundPreviewPlayer(this, this::resetPreviewButton); try { previewPlayer.play(selectedSoundUri); previewButton.setText("Zatrzymaj"); } catch (Exception e) { stopPreview(); Toast.makeText(this, "Nie udało się odtworzyć próbki dźwięku", Toast.LENGTH_LONG).show(); } }
    /**
     * Clearing the reference makes the next togglePreview start a fresh player instead of stopping
     * this one.
     */
    private void stopPreview() { if (previewPlayer != null) { previewPlayer.stop(); previewPlayer = null; } resetPreviewButton(); }
    private void resetPreviewButton() { if (previewButton != null) previewButton.setText("Odsłuchaj"); }
    /**
     * Stopping the preview here keeps a sample from playing on after the editor leaves the
     * foreground.
     */
    @Override protected void onPause() { stopPreview(); super.onPause(); }

    /**
     * Selected days use the primary colour with dark text; unselected days use the raised surface
     * with light text.
     */
    private void styleDayButton(Button button, boolean selected) { button.setTextColor(selected ? ON_PRIMARY : TEXT); button.setBackground(round(selected ? PRIMARY : SURFACE_HIGH, 16)); }
    private EditText input(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setTextColor(TEXT); e.setHintTextColor(MUTED); e.setSingleLine(true); e.setPadding(dp(14), 0, dp(14), 0); e.setBackground(round(SURFACE_HIGH, 14)); return e; }
    private LinearLayout card() { LinearLayout card = vertical(); card.setPadding(dp(18), dp(16), dp(18), dp(14)); card.setBackground(round(SURFACE, 20)); return card; }
    private LinearLayout.LayoutParams cardParams() { LinearLayout.LayoutParams p = match(ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,0,0,dp(14)); return p; }
    private LinearLayout.LayoutParams fieldParams() { LinearLayout.LayoutParams p = match(dp(52)); p.setMargins(0,dp(10),0,0); return p; }
    private LinearLayout.LayoutParams compactParams(boolean first) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)); p.setMargins(first ? 0 : dp(6), 0, 0, 0); return p; }
    private Button compactButton(String text) { Button b = secondaryButton(text); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(14), 0, dp(14), 0); b.setTextSize(12); return b; }
    private Button secondaryButton(String text) { return button(text, SURFACE_HIGH, TEXT); }
    private TextView sectionTitle(String text) { TextView t = text(text, 12, PRIMARY); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
    private Button button(String text, int bg, int fg) { Button b = new Button(this); b.setText(text); b.setTextColor(fg); b.setTextSize(14); b.setAllCaps(false); b.setBackground(round(bg, 18)); return b; }
    private TextView text(String value, float sp, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    private LinearLayout horizontal() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    private LinearLayout vertical() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Each call returns a new drawable, so views never share one background instance.
     */
    private GradientDrawable round(int color, int radiusDp) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radiusDp)); return d; }
    private LinearLayout.LayoutParams match(int height) { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height); }
    /**
     * Converts density-independent pixels to pixels and rounds; at density 2.75, dp(20) gives 55.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private static final int BG = Color.rgb(16, 17, 20);
    private static final int SURFACE = Color.rgb(27, 28, 32);
    private static final int SURFACE_HIGH = Color.rgb(37, 38, 43);
    private static final int PRIMARY = Color.rgb(168, 199, 250);
    private static final int ON_PRIMARY = Color.rgb(11, 48, 95);
    private static final int TEXT = Color.rgb(241, 243, 244);
    private static final int MUTED = Color.rgb(184, 187, 194);
}
