/*
 * Keeps alarms, group names and settings in one private SharedPreferences file, with alarms and
 * groups stored as JSON array strings. Every read parses the whole alarm array again. Every change
 * reads the full list, edits it in memory and rewrites the whole array. Group names are merged
 * from the stored list and from each alarm's own group, without duplicates and ignoring case.
 * nearestEnabledAlarmAfter combines the stored alarms with AlarmTimeCalculator to find the next
 * one that will fire.
 */
package pl.obrerix.budzik.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.obrerix.budzik.domain.AlarmTimeCalculator;
import pl.obrerix.budzik.model.Alarm;

public final class AlarmRepository {
    private static final String PREFS = "budzik_data";
    private static final String KEY_ALARMS = "alarms";
    private static final String KEY_GROUPS = "alarm_groups";
    private static final String KEY_NEXT_ID = "next_id";

    private final SharedPreferences prefs;

    public AlarmRepository(Context context) {
        // Uses the application context's preferences, so every instance shares the same file
        // whichever Context created it.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<Alarm> getAlarms() {
        List<Alarm> result = new ArrayList<>();
        String raw = prefs.getString(KEY_ALARMS, "[]");
        // A parse error ends loading early. Alarms parsed before the bad entry are kept and the
        // rest are dropped, and the partial list is still sorted and returned. fromJson also
        // throws when id, hour or minute is missing.
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        // Sorted by time of day only, ignoring id, so 7:05 comes before 7:30 and 22:00. The sort
        // is stable, so equal times keep their stored order.
        result.sort(Comparator.comparingInt(Alarm::getHour).thenComparingInt(Alarm::getMinute));
        return result;
    }

    /**
     * Linear scan over a freshly parsed list, returning null when no id matches. Changes to the
     * returned object are not stored until it is passed to save.
     */
    public Alarm find(int id) {
        for (Alarm alarm : getAlarms()) {
            if (alarm.getId() == id) return alarm;
        }
        return null;
    }

    /**
     * Ids start at 1 and the counter is advanced before returning. Each call therefore gives a new
     * id even if that alarm is never saved, and ids are not reused after delete.
     */
    public int nextId() {
        int id = prefs.getInt(KEY_NEXT_ID, 1);
        prefs.edit().putInt(KEY_NEXT_ID, id + 1).apply();
        return id;
    }

    /**
     * An alarm with a matching id is replaced in place, otherwise it is appended. Storage order
     * does not matter because getAlarms sorts on read. Its group name is then added to the stored
     * group list.
     */
    public void save(Alarm alarm) {
        List<Alarm> alarms = getAlarms();
        boolean replaced = false;
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).getId() == alarm.getId()) {
                alarms.set(i, alarm);
                replaced = true;
                break;
            }
        }
        if (!replaced) alarms.add(alarm);
        saveAll(alarms);
        addGroup(alarm.getGroupName());
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites it. The alarm's group name stays
     * in the stored group list.
     */
    public void delete(int id) {
        List<Alarm> alarms = getAlarms();
        alarms.removeIf(alarm -> alarm.getId() == id);
        saveAll(alarms);
    }

    /**
     * Stored groups come first in their saved order, followed by any group used by an alarm that
     * is not already listed. The first spelling wins, so a stored "Work" hides an alarm's "work".
     */
    public List<String> getGroups() {
        List<String> groups = new ArrayList<>();
        String raw = prefs.getString(KEY_GROUPS, "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                addUniqueGroup(groups, array.optString(i, ""));
            }
        } catch (JSONException ignored) {
        }
        for (Alarm alarm : getAlarms()) {
            addUniqueGroup(groups, alarm.getGroupName());
        }
        return groups;
    }

    /**
     * The name is trimmed and blanks are ignored. Only the stored list is compared, not alarm
     * groups. The array is rewritten only when the name is new, so " Home " is saved as "Home" and
     * a later "home" changes nothing.
     */
    public void addGroup(String groupName) {
        String cleaned = groupName == null ? "" : groupName.trim();
        if (cleaned.isBlank()) return;

        List<String> groups = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_GROUPS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                addUniqueGroup(groups, array.optString(i, ""));
            }
        } catch (JSONException ignored) {
        }
        if (!addUniqueGroup(groups, cleaned)) return;

        JSONArray array = new JSONArray();
        for (String group : groups) {
            array.put(group);
        }
        prefs.edit().putString(KEY_GROUPS, array.toString()).apply();
    }

    /**
     * Fallbacks match the AppSettings field defaults. Each call returns a new object that is saved
     * only through saveSettings.
     */
    public AppSettings getSettings() {
        AppSettings settings = new AppSettings();
        settings.baseVolume = prefs.getInt("base_volume", 50);
        settings.volumeStep = prefs.getInt("volume_step", 10);
        settings.gradualVolume = prefs.getBoolean("gradual_volume", true);
        settings.rampMinutes = prefs.getInt("ramp_minutes", 2);
        settings.snoozeMinutes = prefs.getInt("snooze_minutes", 10);
        settings.skipSnoozeEnabled = prefs.getBoolean("skip_snooze_enabled", true);
        settings.skipSnoozeWindowMinutes = prefs.getInt("skip_snooze_window", 15);
        return settings;
    }

    public void saveSettings(AppSettings settings) {
        prefs.edit()
                .putInt("base_volume", settings.baseVolume)
                .putInt("volume_step", settings.volumeStep)
                .putBoolean("gradual_volume", settings.gradualVolume)
                .putInt("ramp_minutes", settings.rampMinutes)
                .putInt("snooze_minutes", settings.snoozeMinutes)
                .putBoolean("skip_snooze_enabled", settings.skipSnoozeEnabled)
                .putInt("skip_snooze_window", settings.skipSnoozeWindowMinutes)
                .apply();
    }

    /**
     * Each enabled alarm's next trigger is computed from the current moment, and the smallest one
     * strictly after afterMillis is kept. If none qualifies, Long.MAX_VALUE is returned.
     */
    public long nearestEnabledAlarmAfter(long afterMillis) {
        ZonedDateTime nowZoned = ZonedDateTime.now();
        long nearest = Long.MAX_VALUE;
        for (Alarm alarm : getAlarms()) {
            if (!alarm.isEnabled()) continue;
            long nextTrigger = AlarmTimeCalculator.nextTriggerMillis(alarm, nowZoned);
            if (nextTrigger > afterMillis && nextTrigger < nearest) {
                nearest = nextTrigger;
            }
        }
        return nearest;
    }

    private void saveAll(List<Alarm> alarms) {
        JSONArray array = new JSONArray();
        for (Alarm alarm : alarms) {
            array.put(toJson(alarm));
        }
        prefs.edit().putString(KEY_ALARMS, array.toString()).apply();
    }

    private static JSONObject toJson(Alarm alarm) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", alarm.getId());
            object.put("hour", alarm.getHour());
            object.put("minute", alarm.getMinute());
            object.put("label", alarm.getLabel());
            object.put("enabled", alarm.isEnabled());
            object.put("vibration", alarm.isVibration());
            object.put("soundUri", alarm.getSoundUri());
            object.put("soundName", alarm.getSoundName());
            object.put("groupName", alarm.getGroupName());

            // Weekday flags are written as a boolean array in getWeekdays order, and fromJson
            // reads them back by index.
            JSONArray days = new JSONArray();
            for (boolean day : alarm.getWeekdays()) {
                days.put(day);
            }
            object.put("days", days);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Entries beyond the seventh are ignored, and missing days or a missing array are treated as
     * false, so [true,false] sets only index 0. Every field except id, hour and minute has a
     * default.
     */
    private static Alarm fromJson(JSONObject object) throws JSONException {
        boolean[] days = new boolean[7];
        JSONArray array = object.optJSONArray("days");
        if (array != null) {
            for (int i = 0; i < Math.min(7, array.length()); i++) {
                days[i] = array.optBoolean(i);
            }
        }
        return new Alarm(
                object.getInt("id"),
                object.getInt("hour"),
                object.getInt("minute"),
                object.optString("label", ""),
                object.optBoolean("enabled", true),
                object.optBoolean("vibration", true),
                days,
                object.optString("soundUri", ""),
                object.optString("soundName", "Dźwięk systemowy"),
                object.optString("groupName", "")
        );
    }

    /**
     * Returns true only when the trimmed name was added. The comparison ignores case, so an
     * existing entry keeps its spelling.
     */
    private static boolean addUniqueGroup(List<String> groups, String groupName) {
        String cleaned = groupName == null ? "" : groupName.trim();
        if (cleaned.isBlank()) return false;
        for (String group : groups) {
            if (group.equalsIgnoreCase(cleaned)) return false;
        }
        groups.add(cleaned);
        return true;
    }
}
