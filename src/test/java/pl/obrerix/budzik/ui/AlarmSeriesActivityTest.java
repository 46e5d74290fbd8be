/*
 * Checks the series screen, which adds several alarms a fixed number of minutes apart, starting
 * from the time in its picker. open sets that start time; the tests then edit the interval and
 * count fields, found by the text they show at first. One test checks the live preview, the saved
 * and scheduled alarms and the confirmation toast. The other checks that an out-of-range count
 * shows an error and saves nothing.
 */
package pl.obrerix.budzik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import pl.obrerix.budzik.Screens;
import pl.obrerix.budzik.data.AlarmRepository;
import pl.obrerix.budzik.model.Alarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmSeriesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmRepository repository = new AlarmRepository(app);

    /**
     * Builds and resumes the activity, then sets the first TimePicker. The fields are edited after
     * this, so the preview is computed from this start time.
     */
    private AlarmSeriesActivity open(int hour, int minute) {
        AlarmSeriesActivity activity = Robolectric.buildActivity(AlarmSeriesActivity.class).setup().get();
        TimePicker picker = Screens.views(activity.getWindow().getDecorView(), TimePicker.class).get(0);
        picker.setHour(hour);
        picker.setMinute(minute);
        return activity;
    }

    @Test
    public void validSeriesIsPreviewedSavedAndScheduled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmSeriesActivity activity = open(23, 50);
        // The field showing 5 is the interval, and the count field shows 3. With 10 minutes from
        // 23:50 the preview lists 23:50, 00:00 and 00:10, crossing midnight.
        Screens.find(activity, EditText.class, "5").setText("10");
        assertTrue(Screens.texts(activity).contains("3 budziki: 23:50, 00:00, 00:10"));
        Screens.tap(activity, "Dodaj serię budzików");

        List<String> times = new ArrayList<>();
        // Times are built from raw ints, so midnight reads 0:0 without padding. The order 0:0,
        // 0:10, 23:50 shows getAlarms returns alarms by time of day, not in series order.
        for (Alarm alarm : repository.getAlarms()) times.add(alarm.getHour() + ":" + alarm.getMinute());
        assertEquals(List.of("0:0", "0:10", "23:50"), times);
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals("Dodano 3 budziki co 10 min", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countOutsideTheBoundsShowsTheCalculatorsMessageAndSavesNothing() {
        AlarmSeriesActivity activity = open(7, 0);
        // 51 is one above the highest count the message allows. The message appears without any
        // tap; the tap then stores nothing and keeps the screen open.
        Screens.find(activity, EditText.class, "3").setText("51");
        assertTrue(Screens.texts(activity).contains("Liczba budzików musi wynosić od 2 do 50."));
        Screens.tap(activity, "Dodaj serię budzików");
        assertTrue(repository.getAlarms().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
