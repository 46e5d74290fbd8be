/*
 * Persists the Pomodoro timer in a private SharedPreferences file and exposes it as an immutable
 * State record. read fills in missing keys with defaults, derives the remaining time from the
 * current phase, and runs a one-time settings migration. write stores every field and marks the
 * settings as version 2. Both use apply, so the disk write is asynchronous, but later reads in the
 * process already see the new values.
 */
package pl.obrerix.budzik.pomodoro;

import android.content.Context;
import android.content.SharedPreferences;

public final class PomodoroStore {
    private static final String PREFS = "budzik_pomodoro";
    public static final int DEFAULT_FOCUS_MINUTES = 20;
    public static final int DEFAULT_BREAK_MINUTES = 5;

    private PomodoroStore() {
    }

    public static State read(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int focusMinutes = prefs.getInt("focus_minutes", DEFAULT_FOCUS_MINUTES);
        final int breakMinutes = prefs.getInt("break_minutes", DEFAULT_BREAK_MINUTES);
        final boolean focusMode = prefs.getBoolean("focus_mode", true);
        // With no saved value, the remaining time is one full phase. For example, 20 focus minutes
        // give 1200 seconds.
        long remainingSeconds = prefs.getLong("remaining_seconds", (focusMode ? focusMinutes : breakMinutes) * 60L);

        // Jednorazowa migracja: dawny czas skupienia 25 min zmieniamy na 20 min, o ile minutnik nie działa.
        // Zapisana wersja ustawień chroni późniejszy ręczny wybór przed nadpisaniem.
        if (prefs.getInt("settings_version", 1) < 2 && focusMinutes == 25
                && !prefs.getBoolean("running", false)) {
            focusMinutes = DEFAULT_FOCUS_MINUTES;
            // The remaining time is lowered only if it still equals an untouched 25-minute focus
            // phase (1500 s becomes 1200 s). A partly used phase keeps its value.
            if (focusMode && remainingSeconds == 25L * 60L) {
                remainingSeconds = 20L * 60L;
            }
            prefs.edit()
                    .putInt("settings_version", 2)
                    .putInt("focus_minutes", focusMinutes)
                    .putLong("remaining_seconds", remainingSeconds)
                    .apply();
        }

        return new State(
                focusMinutes,
                breakMinutes,
                focusMode,
                prefs.getBoolean("running", false),
                prefs.getLong("end_at", 0L),
                remainingSeconds
        );
    }

    public static void write(final Context context, final State state) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("focus_minutes", state.focusMinutes)
                .putInt("break_minutes", state.breakMinutes)
                .putBoolean("focus_mode", state.focusMode)
                .putBoolean("running", state.running)
                .putLong("end_at", state.endAt)
                .putLong("remaining_seconds", state.remainingSeconds)
                .putInt("settings_version", 2)
                .apply();
    }

    public record State(
            int focusMinutes,
            int breakMinutes,
            boolean focusMode,
            boolean running,
            long endAt,
            long remainingSeconds
    ) {
        /**
         * Length of the current phase in seconds. For example, 5 break minutes in break mode give
         * 300.
         */
        public long durationSeconds() {
            return (focusMode ? focusMinutes : breakMinutes) * 60L;
        }
    }
}
