/*
 * Tests VolumePolicy's per-index volume, the ramp over time and the conversion to player volume.
 */
package pl.obrerix.budzik.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VolumePolicyTest {
    @Test
    public void volumeGrowsByTheStepPerIndexWithinOneToAHundred() {
        // The expected 60 matches 40 × (1 + 2 × 25%). A negative index keeps the base, 0 is raised
        // to 1, 150 is capped at 100, and a negative step leaves 80 unchanged.
        assertEquals(60, VolumePolicy.volumeForIndex(40, 25, 2));
        assertEquals(40, VolumePolicy.volumeForIndex(40, 25, -3));
        assertEquals(1, VolumePolicy.volumeForIndex(0, 0, 0));
        assertEquals(100, VolumePolicy.volumeForIndex(150, 0, 0));
        assertEquals(100, VolumePolicy.volumeForIndex(80, 50, 2));
        assertEquals(80, VolumePolicy.volumeForIndex(80, -20, 2));
    }

    @Test
    public void rampRisesToTheTargetNeverBelowFive() {
        // Ramp from 1 000 ms over 60 000 ms toward 80: halfway (31 000) gives 40, the start gives
        // the floor of 5, and the end gives 80. A zero duration gives the target at once, and a
        // target of 3 stays 3 instead of being raised to 5. 55 maps to 0.55.
        assertEquals(40, VolumePolicy.rampedVolumePercent(80, 1_000, 60_000, 31_000));
        assertEquals(5, VolumePolicy.rampedVolumePercent(80, 1_000, 60_000, 1_000));
        assertEquals(80, VolumePolicy.rampedVolumePercent(80, 1_000, 60_000, 61_000));
        assertEquals(80, VolumePolicy.rampedVolumePercent(80, 1_000, 0, 1_000));
        assertEquals(3, VolumePolicy.rampedVolumePercent(3, 1_000, 60_000, 2_000));
        assertEquals(0.55f, VolumePolicy.asPlayerVolume(55), 0.0001f);
    }
}
