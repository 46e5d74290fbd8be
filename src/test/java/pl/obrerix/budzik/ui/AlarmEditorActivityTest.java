/*
 * Drives the alarm editor screen through its visible widgets and checks the results in a real
 * AlarmRepository and the shadowed AlarmManager. Each test opens the editor with open, fills in or
 * taps views found by their text through Screens, and taps the save button. It then reads the
 * stored Alarm and the scheduled PendingIntent. Exact alarms are allowed before each test, so
 * saving can schedule an alarm clock. The sound tests hand picker results back to the activity
 * through the shadow's receiveResult.
 */
package pl.obrerix.budzik.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TimePicker;

import java.time.LocalTime;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import pl.obrerix.budzik.PcmAudioTrack;
import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.model.Alarm;
import pl.obrerix.budzik.schedule.AlarmScheduler;
import pl.obrerix.budzik.sound.AlarmSounds;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmAudioTrack.class)
public class AlarmEditorActivityTest {
    /**
     * Each test gets a new instance and, under Robolectric, a fresh application with empty
     * storage. So get(0) is the alarm the test just saved, and ids start at 1.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmRepository repository = new AlarmRepository(app);
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // This runs before every test, so the schedule written on save is an exact alarm clock
        // that the getAlarmClockInfo checks can see.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * An id of 0 leaves EXTRA_ALARM_ID out, which opens the editor for a new alarm; any other id
     * asks it to load that alarm. setup() runs create, start and resume, so the views exist when
     * this returns.
     */
    private AlarmEditorActivity open(int id) {
        Intent intent = new Intent(app, AlarmEditorActivity.class);
        if (id != 0) intent.putExtra(AlarmEditorActivity.EXTRA_ALARM_ID, id);
        return Robolectric.buildActivity(AlarmEditorActivity.class, intent).setup().get();
    }

    /**
     * Picks the label field out of all EditTexts in the window by its hint. A null hint is
     * compared as empty, so fields without a hint are skipped instead of throwing. Fails the test
     * if no field matches.
     */
    private static EditText labelField(Activity activity) {
        for (EditText field : Screens.views(activity.getWindow().getDecorView(), EditText.class)) {
            if ("Etykieta, np. Praca".contentEquals(field.getHint() == null ? "" : field.getHint())) return field;
        }
        throw new AssertionError("No label field");
    }

    @Test
    public void newAlarmIsStoredScheduledAndAnnounced() {
        repository.addGroup("Poranne");
        AlarmEditorActivity activity = open(0);
        // Two hours ahead with seconds and nanos cleared, so the picker's hour and minute can be
        // compared exactly with the stored ones; 22:30 now gives 00:30, wrapping past midnight.
        LocalTime time = LocalTime.now().plusHours(2).withSecond(0).withNano(0);
        TimePicker picker = Screens.views(activity.getWindow().getDecorView(), TimePicker.class).get(0);
        picker.setHour(time.getHour());
        picker.setMinute(time.getMinute());
        labelField(activity).setText("Praca");
        // Taps the group button named after the group added above, then the weekday button with
        // that letter, which the assertion below expects at index 2 of the seven-day array.
        Screens.tap(activity, "Poranne");
        Screens.tap(activity, "Ś");
        Screens.tap(activity, "Zapisz alarm");

        Alarm saved = repository.getAlarms().get(0);
        assertEquals(List.of(time.getHour(), time.getMinute(), "Praca", "Poranne"),
                List.of(saved.getHour(), saved.getMinute(), saved.getLabel(), saved.getGroupName()));
        assertArrayEquals(new boolean[]{false, false, true, false, false, false, false}, saved.getWeekdays());
        // The first scheduled PendingIntent must carry the saved alarm's id, which ties the system
        // schedule to the stored record. A non-null AlarmClockInfo shows it was set as an alarm
        // clock.
        assertEquals(saved.getId(), shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent()
                .getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, 0));
        assertTrue(alarms.getScheduledAlarms().get(0).getAlarmClockInfo() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm za "));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void existingAlarmIsChangedInPlaceAndAnUnknownIdCloses() {
        // Alarm 5 is stored first so open(5) edits it. After save there must still be exactly one
        // alarm and one schedule entry, so the record was replaced, not added beside.
        repository.save(new Alarm(5, 6, 30, "Stara", true, false, new boolean[7]));
        AlarmEditorActivity activity = open(5);
        assertTrue(Screens.texts(activity).contains("Edytuj alarm"));
        labelField(activity).setText("Nowa");
        Screens.tap(activity, "Zapisz alarm");
        assertEquals(1, repository.getAlarms().size());
        assertEquals("Nowa", repository.find(5).getLabel());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Id 99 was never saved, so the editor shows the not-found toast and finishes instead of
        // showing an empty form.
        activity = open(99);
        assertEquals("Nie znaleziono alarmu", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void builtInSoundIsChosenAndItsPreviewToggles() {
        AlarmEditorActivity activity = open(0);
        Screens.tap(activity, "Jasny akord");
        // Starting the preview turns the button into the stop button, and tapping that must bring
        // the preview button back; Screens.find fails the test if it is missing.
        Screens.tap(activity, "Odsłuchaj");
        Screens.tap(activity, "Zatrzymaj");
        Screens.find(activity, android.widget.Button.class, "Odsłuchaj");
        Screens.tap(activity, "Zapisz alarm");
        Alarm saved = repository.getAlarms().get(0);
        assertEquals(AlarmSounds.BRIGHT, saved.getSoundUri());
        assertEquals("Jasny akord", saved.getSoundName());
    }

    @Test
    public void pickedSoundsAreTakenAndACancelledPickerKeepsTheSound() {
        AlarmEditorActivity activity = open(0);
        Screens.tap(activity, "Wybierz dźwięk systemowy");
        // Tapping the system-sound button must start the ringtone picker, and the OK result
        // carries the chosen URI back as EXTRA_RINGTONE_PICKED_URI.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri ringtone = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));

        Screens.tap(activity, "Wybierz własny plik audio");
        Intent files = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, files.getAction());
        // A cancelled file picker with null data must leave the system ringtone chosen just
        // before, as the stored URI below shows.
        shadowOf(activity).receiveResult(files, Activity.RESULT_CANCELED, null);
        Screens.tap(activity, "Zapisz alarm");
        assertEquals(ringtone.toString(), repository.getAlarms().get(0).getSoundUri());

        // A second alarm is created in the same test, so it is stored under id 2.
        activity = open(0);
        Screens.tap(activity, "Wybierz własny plik audio");
        files = shadowOf(activity).getNextStartedActivity();
        Uri song = Uri.parse("content://com.android.providers.downloads.documents/document/poranek.mp3");
        shadowOf(activity).receiveResult(files, Activity.RESULT_OK, new Intent().setData(song));
        // The picked file's name must appear as a TextView before saving, and its full content URI
        // is what gets stored.
        Screens.find(activity, android.widget.TextView.class, "poranek.mp3");
        Screens.tap(activity, "Zapisz alarm");
        assertEquals(song.toString(), repository.find(2).getSoundUri());
    }
}
