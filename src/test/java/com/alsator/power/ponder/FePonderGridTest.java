package com.alsator.power.ponder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The recorded grid simulations the FE ponder scenes play back: a dynamo feeding a machine until it is cut off. */
class FePonderGridTest {

    private static FePonderGrid.Recording run() {
        List<FePonderGrid.Part> parts = List.of(
                new FePonderGrid.Part("dynamo", FePonderGrid.Kind.DYNAMO, 1000, 200, 0, 0),
                new FePonderGrid.Part("press", FePonderGrid.Kind.MACHINE, 200, 100, 50, 0));
        FePonderGrid.Script script = new FePonderGrid.Script(60)
                .rpm(0, 0, 64).link(0, 0, true).link(0, 1, true)
                .link(30, 1, false);
        return FePonderGrid.run(parts, script, 1.5);
    }

    @Test
    void aMachineRunsOnDynamoPowerUntilItsLinkIsCutAndTheRecordingRepeats() {
        FePonderGrid.Recording rec = run();
        int press = rec.index("press");
        int dynamo = rec.index("dynamo");
        assertTrue(rec.working[press][20], "powered while linked");
        assertTrue(rec.flow[press][20] != 0 && Integer.signum(rec.flow[press][20]) == -Integer.signum(rec.flow[dynamo][20]),
                "energy leaves the dynamo and reaches the press");
        assertFalse(rec.working[press][59], "its own buffer runs dry once cut off");
        assertFalse(rec.onGrid[press][45]);
        for (int t = 0; t < 60; t++) {
            assertTrue(rec.energy[dynamo][t] <= 1000 && rec.energy[press][t] <= 200, "buffers never overfill");
        }
        FePonderGrid.Recording again = run();
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(rec.energy[i], again.energy[i], "the scene plays the same every time");
            assertArrayEquals(rec.flow[i], again.flow[i]);
        }
    }
}
