/*
 * Identifies the three built-in alarm tones by their string keys, gives each a Polish display
 * label, and synthesises its waveform as four seconds of 16-bit mono samples at SAMPLE_RATE. Any
 * other key, null included, is labelled as the system sound, while createBuiltInSamples renders
 * such a key with the digital pattern.
 */
package pl.obrerix.budzik.sound;

public final class AlarmSounds {

    public static final String SYSTEM_DEFAULT = "";
    public static final String GENTLE = "budzik:built-in:gentle";
    public static final String BRIGHT = "budzik:built-in:bright";
    public static final String DIGITAL = "budzik:built-in:digital";
    public static final int SAMPLE_RATE = 22_050;

    private AlarmSounds() {
    }

    public static boolean isBuiltIn(String sound) {
        return GENTLE.equals(sound)
                || BRIGHT.equals(sound)
                || DIGITAL.equals(sound);
    }

    public static String displayName(String sound) {
        if (GENTLE.equals(sound)) {
            return "Łagodny poranek";
        }
        if (BRIGHT.equals(sound)) {
            return "Jasny akord";
        }
        if (DIGITAL.equals(sound)) {
            return "Cyfrowy puls";
        }
        return "Dźwięk systemowy";
    }

    public static short[] createBuiltInSamples(String sound) {
        // The clip is always four seconds long whatever the key: 22,050 × 4 = 88,200 samples.
        int samples = SAMPLE_RATE * 4;
        short[] output = new short[samples];
        for (int i = 0; i < samples; i++) {
            double time = i / (double) SAMPLE_RATE;
            double frequency;
            double period;
            double duration;

            if (GENTLE.equals(sound)) {
                period = 1.0D;
                duration = 0.78D;
                // One note per second, clamped so that second 3 and later stay on the last note;
                // at 2.5 s the index is 2, giving 783.99 Hz.
                int noteIndex = Math.min(3, (int) time);
                double[] gentleNotes = {523.25D, 659.25D, 783.99D, 659.25D};
                frequency = gentleNotes[noteIndex];
            } else if (BRIGHT.equals(sound)) {
                period = 0.5D;
                duration = 0.30D;
                // Four notes cycle every half second; at 1.2 s, 1.2 / 0.5 = 2.4 truncates to index
                // 2.
                int noteIndex = ((int) (time / period)) % 4;
                double[] brightNotes = {659.25D, 987.77D, 783.99D, 1046.50D};
                frequency = brightNotes[noteIndex];
            } else {
                period = 0.25D;
                duration = 0.13D;
                frequency = ((int) (time / period)) % 2 == 0 ? 880.0D : 1174.66D;
            }

            // Each note sounds only for the first duration seconds of its period and is silent
            // after that. Because elapsed also drives the phase, every note starts at zero phase.
            double elapsed = time % period;
            if (elapsed >= duration) {
                output[i] = 0;
                continue;
            }

            // The envelope rises linearly over the first 15 ms and falls over the last 25 ms of
            // each note, and the smaller of the two factors is used.
            double attack = Math.min(1.0D, elapsed / 0.015D);
            double release = Math.min(1.0D, (duration - elapsed) / 0.025D);
            double phase = 2.0D * Math.PI * frequency * elapsed;
            double value = Math.sin(phase);
            if (GENTLE.equals(sound)) {
                value += 0.18D * Math.sin(2.0D * phase);
            }
            double amplitude = Math.min(attack, release) * 13762.14D;
            output[i] = (short) (amplitude * value);
        }
        return output;
    }
}
