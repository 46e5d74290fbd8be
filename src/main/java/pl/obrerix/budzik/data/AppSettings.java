/*
 * Mutable holder for volume, ramp and snooze settings, whose defaults match
 * AlarmRepository.getSettings fallbacks.
 */
package pl.obrerix.budzik.data;

public final class AppSettings {
    public int baseVolume = 50;
    public int volumeStep = 10;
    public boolean gradualVolume = true;
    public int rampMinutes = 2;
    public int snoozeMinutes = 10;
    public boolean skipSnoozeEnabled = true;
    public int skipSnoozeWindowMinutes = 15;
}
