/*
 * Persists the countdown timer in its own private SharedPreferences file and reads and writes all
 * four values together as one State record. With nothing stored, read returns a stopped ten-minute
 * timer. write uses apply, so the values are updated in memory at once and saved to disk in the
 * background.
 */
package pl.obrerix.budzik.countdown;

import android.content.Context;
import android.content.SharedPreferences;

public final class CountdownStore {
    public static final int DEFAULT_MINUTES = 10;

    private static final String PREFS = "budzik_countdown";

    private CountdownStore() {
    }

    public static State read(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int minutes = prefs.getInt("duration_minutes", DEFAULT_MINUTES);
        // The remaining time falls back to the stored or default duration in seconds, so 10
        // minutes gives 600 and a fresh timer starts full.
        return new State(
                minutes,
                prefs.getBoolean("running", false),
                prefs.getLong("end_at", 0L),
                prefs.getLong("remaining_seconds", minutes * 60L)
        );
    }

    public static void write(Context context, State state) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt("duration_minutes", state.durationMinutes)
                .putBoolean("running", state.running)
                .putLong("end_at", state.endAt)
                .putLong("remaining_seconds", state.remainingSeconds)
                .apply();
    }

    public record State(int durationMinutes, boolean running, long endAt, long remainingSeconds) {
    }
}
