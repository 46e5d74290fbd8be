/*
 * Mutable alarm record with a fixed id plus time, label, vibration flag, seven weekday flags,
 * sound and group. The constructors and setters normalize input the same way, turning null text
 * into defaults, so no getter returns a null string. The weekday array is copied on the way in and
 * out, so changing a caller's array does not change the alarm.
 */
package pl.obrerix.budzik.model;

import java.util.Arrays;

public final class Alarm {
    private final int id;
    private int hour;
    private int minute;
    private String label;
    private boolean enabled;
    private boolean vibration;
    private boolean[] weekdays;
    private String soundUri;
    private String soundName;
    private String groupName;

    public Alarm(final int id, final int hour, final int minute, final String label,
            final boolean enabled, final boolean vibration, final boolean[] weekdays) {
        // The shorter constructors delegate with an empty sound URI, the default sound name and an
        // empty group.
        this(id, hour, minute, label, enabled, vibration, weekdays,
                "", "Dźwięk systemowy");
    }

    public Alarm(final int id, final int hour, final int minute, final String label,
            final boolean enabled, final boolean vibration, final boolean[] weekdays,
            final String soundUri, final String soundName) {
        this(id, hour, minute, label, enabled, vibration, weekdays, soundUri, soundName, "");
    }

    public Alarm(final int id, final int hour, final int minute, final String label,
            final boolean enabled, final boolean vibration, final boolean[] weekdays,
            final String soundUri, final String soundName, final String groupName) {
        this.id = id;
        this.hour = hour;
        this.minute = minute;
        this.label = label == null ? "" : label;
        this.enabled = enabled;
        this.vibration = vibration;
        // Arrays.copyOf pads a shorter array with false and drops entries past the seventh, so
        // weekdays always has length 7. A null array means no day is selected.
        this.weekdays = weekdays == null ? new boolean[7] : Arrays.copyOf(weekdays, 7);
        this.soundUri = soundUri == null ? "" : soundUri;
        // A blank name falls back to the default name, while the URI may stay empty.
        this.soundName = soundName == null || soundName.isBlank() ? "Dźwięk systemowy" : soundName;
        // Group names are stored trimmed, so " Work " and "Work" end up as the same string.
        this.groupName = groupName == null ? "" : groupName.trim();
    }

    public int getId() { return id; }
    public int getHour() { return hour; }
    public void setHour(final int hour) { this.hour = hour; }
    public int getMinute() { return minute; }
    public void setMinute(final int minute) { this.minute = minute; }
    public String getLabel() { return label; }
    public void setLabel(final String label) { this.label = label == null ? "" : label; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(final boolean enabled) { this.enabled = enabled; }
    public boolean isVibration() { return vibration; }
    public void setVibration(final boolean vibration) { this.vibration = vibration; }
    /**
     * Returns a copy, so any edits must go back through setWeekdays.
     */
    public boolean[] getWeekdays() { return Arrays.copyOf(weekdays, 7); }
    public void setWeekdays(final boolean[] weekdays) {
        this.weekdays = weekdays == null ? new boolean[7] : Arrays.copyOf(weekdays, 7);
    }
    public String getSoundUri() { return soundUri; }
    public void setSound(final String uri, final String name) {
        soundUri = uri == null ? "" : uri;
        soundName = name == null || name.isBlank() ? "Dźwięk systemowy" : name;
    }
    public String getSoundName() { return soundName; }
    public String getGroupName() { return groupName; }
    public void setGroupName(final String groupName) {
        this.groupName = groupName == null ? "" : groupName.trim();
    }

    /**
     * True when at least one weekday is selected. AlarmTimeCalculator and AlarmReceiver treat
     * false as a one-shot alarm.
     */
    public boolean repeats() {
        for (final boolean selected : weekdays) {
            if (selected) {
                return true;
            }
        }
        return false;
    }
}
