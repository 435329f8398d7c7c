package com.alsator.train.egg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The "Manifest" easter egg: which train dances, and the show's timing on the bar. */
class ManifestEggTest {

    @Test
    void onlyAMovingSixCarManifestDancesAndTheShowEndsOnABar() {
        assertTrue(ManifestEgg.matches(" manifest ", 6, -0.5), "reversing counts");
        assertFalse(ManifestEgg.matches("Manifest 2", 6, 1));
        assertFalse(ManifestEgg.matches("Manifest", 5, 1));
        assertFalse(ManifestEgg.matches("Manifest", 6, ManifestEgg.MIN_SPEED));
        assertFalse(ManifestEgg.matches(null, 6, 1));

        assertEquals(1200L, ManifestEgg.showUntil(1005L));
        assertEquals(1160L, ManifestEgg.showUntil(1000L));
        assertTrue(ManifestEgg.isShowing(1100L, 1200L));
        assertFalse(ManifestEgg.isShowing(900L, 1200L), "further ahead than a fresh show");
        assertTrue(ManifestEgg.isFinalBeat(1190L, 1200L));
        assertFalse(ManifestEgg.isFinalBeat(1189L, 1200L));
        assertEquals(1.0f, ManifestEgg.notePitch(12), 1e-6);
        assertEquals(ManifestEgg.CARRIAGES, ManifestEgg.COLOURS.length);
        assertEquals(ManifestEgg.CARRIAGES, ManifestEgg.ROLL_CALL_PITCHES.length);
    }
}
