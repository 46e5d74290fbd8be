/*
 * Volume arithmetic for ringing: a stepped volume per repeat, conversion of a percent to a player
 * gain, and a linear fade-in, all clamped to 0–100.
 */
package pl.obrerix.budzik.domain;

public final class VolumePolicy {
    private VolumePolicy() {
    }

    public static int volumeForIndex(final int initialVolume, final int increaseStep, final int index) {
        final int start = clamp(initialVolume, 1, 100);
        final int step = clamp(increaseStep, 0, 100);
        // Each index raises the start volume by step percent of itself. For example, 40 with step
        // 25 at index 2 gives 40 × 1.5 = 60. A negative index counts as 0.
        final int value = (int) Math.round(start * (1.0 + Math.max(0, index) * step / 100.0));
        return clamp(value, 1, 100);
    }

    public static float asPlayerVolume(final int volumePercent) {
        return clamp(volumePercent, 0, 100) / 100f;
    }

    public static int rampedVolumePercent(final int targetPercent, final long startedAt, final long rampMillis,
            final long nowMillis) {
        final int target = clamp(targetPercent, 0, 100);
        if (rampMillis <= 0L || nowMillis >= startedAt + rampMillis) {
            return target;
        }
        final float progress = Math.max(0f, (nowMillis - startedAt) / (float) rampMillis);
        // The fade-in is linear with a floor of 5 percent but never exceeds the target. For
        // example, target 80 one quarter of the way through the ramp gives 20.
        final int ramped = Math.max(5, Math.round(target * progress));
        return Math.min(target, ramped);
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }
}
