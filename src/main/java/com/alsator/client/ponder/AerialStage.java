/*
 * Fixed scene data for the aerial Ponder scene: integer block positions, bounds and a centre of
 * mass as x, y, z arrays. Small helpers ask the part types for each part's role and build
 * translation keys from those roles. The arrays are public and mutable, and every caller reads the
 * same instances, so changing an element changes it for all of them. The role helpers compute
 * their answer on each call from the part classes instead of hardcoding it.
 */
package com.alsator.client.ponder;

import com.alsator.vccmk4.air.core.AerialParts;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.AirLight;
import com.alsator.vccmk4.air.core.NoseRule;

import java.util.List;

/**
 * Block positions and part roles of the VCC MK4 aerial Ponder scene. Roles are asked of the
 * part types themselves rather than restated here.
 */
public final class AerialStage {

    private AerialStage() {
    }

    public static final int PLATE = 12;

    // positions as (x, y, z)
    public static final int[] AERIAL = {9, 3, 5};
    public static final int[] SEAT = {8, 3, 5};
    public static final int[] BURNER_AFT = {5, 3, 5};
    public static final int[] BURNER_FORE = {7, 3, 5};
    public static final int[] ENGINE = {4, 3, 5};
    public static final int[] ASSEMBLER = {6, 3, 5};
    public static final int[] GOVERNOR_PORT = {2, 3, 4};
    public static final int[] GOVERNOR_STARBOARD = {2, 3, 6};
    public static final int[] PROP_PORT = {1, 3, 4};
    public static final int[] PROP_STARBOARD = {1, 3, 6};
    public static final int[] FIN_BEARING = {1, 6, 5};
    public static final int[] FIN_TIP = {0, 8, 5};
    public static final int[] LAMP_RED = {9, 3, 4};
    public static final int[] LAMP_WHITE = {9, 1, 5};
    public static final int[] LAMP_AMBER = {6, 9, 5};

    /**
     * Four cargo positions at x 5 and 6, one pair on each side of the z = 5 row.
     */
    public static final int[][] CARGO = {
            {5, 3, 4}, {6, 3, 4},
            {5, 3, 6}, {6, 3, 6},
    };

    // bounds of the ship
    public static final int[] SHIP_MIN = {0, 1, 3};
    public static final int[] SHIP_MAX = {10, 9, 7};
    public static final int SHIP_BLOCKS = 136;

    /** centre of mass of the ship */
    public static final double[] COM = {6.007, 5.529, 5.493};

    public static final int[] PORT_WALL_MIN = {3, 6, 3};
    public static final int[] PORT_WALL_MAX = {9, 7, 3};

    /**
     * Fractional bounds, mostly 0.06 in from whole block edges.
     */
    public static final double[] INSIDE_MIN = {3.06, 6, 4.06};
    public static final double[] INSIDE_MAX = {9.94, 7.94, 6.94};

    public static final int[] LEVER_MIN = {0, 5, 9};
    public static final int[] LEVER_MAX = {2, 10, 11};
    public static final int[] LEVER_BURNER = {1, 6, 10};
    public static final int[] LEVER = {0, 6, 9};

    public static final int STRIP_X0 = 12;
    public static final int CHUNK = 10;
    public static final int CHUNKS = 6;

    public static final String LIFT_KEY = "gui.create_stats.vcc_mk4_aerial.tab.lift";

    // --- what every part is for, asked of the type that knows -----------------------------

    public static AerialParts.SwivelSpec finSpec() {
        // The second argument is the fin bearing's block centre along x, measured from the centre
        // of mass: 1 + 0.5 - 6.007 = -4.507.
        return new AerialParts.SwivelSpec(
                0L, FIN_BEARING[0] + 0.5 - COM[0], 1.0, 0.0, true, false);
    }

    public static AerialSetup.SurfaceRole finJob() {
        AerialSetup.Surface s = AerialParts.propose(finSpec());
        // When propose returns no surface, the fin is shown as TOOL.
        return s == null ? AerialSetup.SurfaceRole.TOOL : s.role();
    }

    public static AirLight redJob() {
        return AirLight.propose(1, 0.0, 0.0);
    }

    public static AirLight amberJob() {
        return AirLight.propose(2, 1.0, 0.0);
    }

    public static AirLight whiteJob() {
        return AirLight.propose(0, -1.0, 0.0);
    }

    public static AerialSetup.EngineJob engineJob() {
        return AerialSetup.Engine.DEFAULT.job();
    }

    /**
     * All arguments are constants, so the result depends only on NoseRule.
     */
    public static int noseTurns() {
        return NoseRule.proposeTurns(1, 0, List.of(
                new double[]{-1, 0, 0, 1},
                new double[]{-1, 0, 0, 1}));
    }

    // --- keys ----------------------------------------------------------------------------

    public static String key(AerialSetup.SurfaceRole r) {
        // Each key is a fixed prefix plus the value's key field, so the language file needs one
        // entry per value.
        return "gui.create_stats.vcc_mk4_aerial.role." + r.key;
    }

    public static String key(AirLight j) {
        return "gui.create_stats.vcc_mk4_aerial.light." + j.key;
    }

    public static String key(AerialSetup.EngineJob j) {
        return "gui.create_stats.vcc_mk4_aerial.job." + j.key;
    }
}
