/*
 * Fixed block positions, scales, plate sizes and scene ids for the FE Ponder scenes, so that each
 * scene's builder and renderer share one layout. Several arrays are parallel and indexed by the
 * same machine or device number, which pairs a machine with the block where its connection ends.
 * chipPoint and terminal turn these positions into scene-space points. All state is static and set
 * once when the class loads.
 */
package com.alsator.client.ponder.fe;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Shared geometry for the FE Ponder scenes.
 */
public final class FeStage {
    /**
     * Never instantiated; the class only holds constants and static helpers.
     */
    private FeStage() {}

    // Workshop scene: motor, gearboxes, clutch, dynamos and the lever.
    public static final String WORKSHOP = "fe/workshop";
    public static final int WORKSHOP_PLATE = 12;
    /**
     * The drive line runs along x=10 at y=1, from MOTOR at z=10 down to GEARBOX_C at z=4, with the
     * clutch between the first two gearboxes.
     */
    public static final BlockPos MOTOR      = new BlockPos(10, 1, 10);
    public static final BlockPos GEARBOX_A  = new BlockPos(10, 1,  9);
    public static final BlockPos SHAFT_AB   = new BlockPos(10, 1,  8);
    public static final BlockPos CLUTCH     = new BlockPos(10, 1,  7);
    public static final BlockPos GEARBOX_B  = new BlockPos(10, 1,  6);
    public static final BlockPos SHAFT_BC   = new BlockPos(10, 1,  5);
    public static final BlockPos GEARBOX_C  = new BlockPos(10, 1,  4);
    /**
     * Each dynamo sits one block above a gearbox: z=9 over GEARBOX_A, z=6 over GEARBOX_B and z=4
     * over GEARBOX_C.
     */
    public static final BlockPos[] DYNAMOS  = {new BlockPos(10, 2,  9), new BlockPos(10, 2,  6), new BlockPos(10, 2,  4)};
    /**
     * The lever stands on LEVER_BASE just below it, one block east of CLUTCH at the same z.
     */
    public static final BlockPos LEVER      = new BlockPos(11, 2,  7);
    public static final BlockPos LEVER_BASE = new BlockPos(11, 1,  7);

    // The duct runs alongside the dynamos, turns at z=3 and ends next to the PDU.
    public static final BlockPos[] DUCT = {
        new BlockPos(9, 2, 9), new BlockPos(9, 2, 8), new BlockPos(9, 2, 7), new BlockPos(9, 2, 6),
        new BlockPos(9, 2, 5), new BlockPos(9, 2, 4), new BlockPos(9, 2, 3),
        new BlockPos(8, 2, 3), new BlockPos(7, 2, 3),
    };
    // DUCT[DUCT_AT_DYNAMO[i]] is the pipe directly beside DYNAMOS[i], for i = 0..2.
    public static final int[] DUCT_AT_DYNAMO = {0, 3, 5};
    /**
     * The PDU at x=6 is one block west of the last duct block (7,2,3), and PEDESTAL is directly
     * beneath it.
     */
    public static final BlockPos PDU        = new BlockPos(6, 2, 3);
    public static final BlockPos PEDESTAL   = new BlockPos(6, 1, 3);

    // Machines and the blocks where their connections end.
    public static final BlockPos FAN_MOTOR    = new BlockPos(4, 1, 1);
    /**
     * The fan is one block west of FAN_MOTOR and is the block DRIVEN lists for machine 0.
     */
    public static final BlockPos FAN          = new BlockPos(3, 1, 1);
    public static final BlockPos REPELLER     = new BlockPos(2, 1, 4);
    /**
     * Each *_CONN is one block from its machine: south of the repeller, and east of the range and
     * the lamp.
     */
    public static final BlockPos REPELLER_CONN = new BlockPos(2, 1, 5);
    public static final BlockPos RANGE        = new BlockPos(3, 1, 7);
    public static final BlockPos RANGE_CONN   = new BlockPos(4, 1, 7);
    public static final BlockPos MILL_MOTOR   = new BlockPos(6, 1, 8);
    /**
     * The mill sits directly on top of MILL_MOTOR.
     */
    public static final BlockPos MILL         = new BlockPos(6, 2, 8);
    public static final BlockPos LAMP         = new BlockPos(1, 1, 9);
    public static final BlockPos LAMP_CONN    = new BlockPos(2, 1, 9);

    // Parallel arrays by position: [0] fan, [1] repeller, [2] range, [3] mill, [4] lamp.
    public static final BlockPos[] MACHINE  = {FAN_MOTOR, REPELLER, RANGE, MILL_MOTOR, LAMP};
    /**
     * For the fan and the mill the leg ends on the machine block itself; for the others it ends on
     * the neighbouring *_CONN block.
     */
    public static final BlockPos[] LEG_END  = {FAN_MOTOR, REPELLER_CONN, RANGE_CONN, MILL_MOTOR, LAMP_CONN};
    /**
     * STUD[i] equals i for every machine, so machine i uses stud i.
     */
    public static final int[]      STUD     = {0, 1, 2, 3, 4};

    // The block each machine drives, if any, and its speed.
    public static final BlockPos[] DRIVEN   = {FAN, null, null, MILL, null};
    /**
     * Matches DRIVEN entry for entry: the speed is 0 wherever DRIVEN is null, 128 for the fan and
     * 32 for the mill.
     */
    public static final int[]      RPM      = {128, 0, 0, 32, 0};
    // Height of the chip above the base of MACHINE[i].
    public static final double[]   CHIP_UP  = {1.25, 1.35, 1.25, 2.25, 0.85};

    // Where the chip rides for machine i, in scene space.
    public static Vec3 chipPoint(int i) {
        // The chip is centred on the block in x and z and raised CHIP_UP[i] above the block's
        // base. For i=3, MILL_MOTOR (6,1,8) gives (6.5, 3.25, 8.5), which is above the mill at
        // y=2. An index outside 0..4 throws ArrayIndexOutOfBoundsException.
        return new Vec3(MACHINE[i].getX() + 0.5, MACHINE[i].getY() + CHIP_UP[i], MACHINE[i].getZ() + 0.5);
    }

    /**
     * The 12-block plates (workshop and yard) use 0.62, and the 9-block plates use 0.8.
     */
    public static final float WORKSHOP_SCALE = 0.62f;

    public static final float OFFSET_Y = -1.5f;

    // Bench scene.
    public static final BlockPos BENCH_MOTOR  = new BlockPos(7, 1, 2);
    /**
     * The dynamo sits on BENCH_MOTOR. BENCH_RUN then runs west at y=2 from x=6 to x=2, ending
     * beside BENCH_FAN_MOTOR at x=1.
     */
    public static final BlockPos BENCH_DYNAMO = new BlockPos(7, 2, 2);
    public static final BlockPos[] BENCH_RUN  = {
        new BlockPos(6, 2, 2), new BlockPos(5, 2, 2), new BlockPos(4, 2, 2),
        new BlockPos(3, 2, 2), new BlockPos(2, 2, 2),
    };
    /**
     * The fan motor stands on BENCH_PEDESTAL, with BENCH_FAN directly above it.
     */
    public static final BlockPos BENCH_FAN_MOTOR = new BlockPos(1, 2, 2);
    public static final BlockPos BENCH_PEDESTAL  = new BlockPos(1, 1, 2);
    public static final BlockPos BENCH_FAN       = new BlockPos(1, 3, 2);
    /**
     * The lamp is one block north of the run block at x=4 and stands on BENCH_LAMP_BASE.
     */
    public static final BlockPos BENCH_LAMP      = new BlockPos(4, 2, 1);
    public static final BlockPos BENCH_LAMP_BASE = new BlockPos(4, 1, 1);
    public static final float BENCH_SCALE = 0.8f;

    public static final String BENCH = "fe/bench";
    public static final int BENCH_PLATE = 9;

    /**
     * Four rows, z=4 through z=7, each spanning from x=LADDER_X0 to x=LADDER_X1.
     */
    public static final int[] LADDER_Z = {4, 5, 6, 7};
    public static final int LADDER_X0 = 2;
    public static final int LADDER_X1 = 6;
    // Gauge endpoints.
    public static final net.minecraft.world.phys.Vec3 GAUGE_FROM = new net.minecraft.world.phys.Vec3(6.85, 1.02, 1.42);
    /**
     * Both endpoints share y=1.02 and z=1.42, so the gauge runs straight west from x=6.85 to
     * x=2.15.
     */
    public static final net.minecraft.world.phys.Vec3 GAUGE_TO   = new net.minecraft.world.phys.Vec3(2.15, 1.02, 1.42);

    // Spans scene.
    public static final String SPANS = "fe/spans";
    public static final int SPANS_PLATE = 9;
    public static final float SPANS_SCALE = 0.8f;
    public static final BlockPos SPANS_MOTOR  = new BlockPos(7, 1, 1);
    public static final BlockPos SPANS_DYNAMO = new BlockPos(7, 2, 1);
    /**
     * These are the three blocks touching SPANS_DYNAMO: west of it, south of it and above it.
     */
    public static final BlockPos[] SPANS_A = {new BlockPos(6, 2, 1), new BlockPos(7, 2, 2), new BlockPos(7, 3, 1)};
    public static final BlockPos SPANS_RANGE = new BlockPos(1, 1, 2);
    /**
     * SPANS_B is one block east of SPANS_RANGE. SPANS_C, SPANS_D and SPANS_D_POST continue east
     * from SPANS_LAMP along z=4.
     */
    public static final BlockPos SPANS_B = new BlockPos(2, 1, 2);
    public static final BlockPos SPANS_LAMP = new BlockPos(2, 1, 4);
    public static final BlockPos SPANS_C = new BlockPos(3, 1, 4);
    public static final BlockPos SPANS_D = new BlockPos(4, 1, 4);
    public static final BlockPos SPANS_D_POST = new BlockPos(5, 1, 4);

    /**
     * RACK_EAST and RACK_WEST are two parallel rows, at x=7 and x=4, each covering z=5..8 at y=2.
     */
    public static final BlockPos[] RACK_EAST = {new BlockPos(7, 2, 5), new BlockPos(7, 2, 6), new BlockPos(7, 2, 7), new BlockPos(7, 2, 8)};
    public static final BlockPos[] RACK_WEST = {new BlockPos(4, 2, 5), new BlockPos(4, 2, 6), new BlockPos(4, 2, 7), new BlockPos(4, 2, 8)};

    public static final String BANK = "fe/bank";
    public static final int BANK_PLATE = 9;
    public static final float BANK_SCALE = 0.8f;
    public static final BlockPos BANK_MOTOR  = new BlockPos(7, 1, 3);
    public static final BlockPos BANK_DYNAMO = new BlockPos(7, 2, 3);
    /**
     * The run heads west from beside BANK_DYNAMO. Its last block (3,2,3) touches (2,2,3) of
     * BANK_BLOCKS, a 2×2×2 cube covering x 1..2, y 1..2 and z 3..4.
     */
    public static final BlockPos[] BANK_RUN  = {new BlockPos(6, 2, 3), new BlockPos(5, 2, 3), new BlockPos(4, 2, 3), new BlockPos(3, 2, 3)};
    /**
     * The range is one block south of the run block (4,2,3) and stands on BANK_RANGE_BASE.
     */
    public static final BlockPos BANK_RANGE = new BlockPos(4, 2, 4);
    public static final BlockPos BANK_RANGE_BASE = new BlockPos(4, 1, 4);
    public static final BlockPos[] BANK_BLOCKS = {new BlockPos(1, 1, 3), new BlockPos(1, 1, 4), new BlockPos(2, 1, 3), new BlockPos(2, 1, 4), new BlockPos(1, 2, 3), new BlockPos(1, 2, 4), new BlockPos(2, 2, 3), new BlockPos(2, 2, 4)};

    public static final BlockPos SPARE = new BlockPos(5, 2, 1);
    public static final BlockPos SPARE_BASE = new BlockPos(5, 1, 1);

    /**
     * SPARE_LINK is south of SPARE and north of the run block (5,2,3), so the spare connects to
     * the run through it.
     */
    public static final BlockPos SPARE_LINK = new BlockPos(5, 2, 2);
    public static final BlockPos SPARE_LINK_BASE = new BlockPos(5, 1, 2);

    // Battery controller scene.
    public static final String CONTROLLER = "fe/controller";
    public static final int CONTROLLER_PLATE = 9;
    public static final float CONTROLLER_SCALE = 0.8f;
    public static final BlockPos BC = new BlockPos(4, 1, 4);

    public static final BlockPos BC_MOTOR = new BlockPos(1, 1, 3);
    public static final BlockPos BC_DYNAMO = new BlockPos(1, 2, 3);
    // Devices wired to the controller, and the blocks where their wires end.
    public static final BlockPos[] BC_DEVICES = {BC_DYNAMO, new BlockPos(1, 1, 5), new BlockPos(1, 1, 7), new BlockPos(7, 1, 3), new BlockPos(7, 1, 5), new BlockPos(7, 1, 7)};
    public static final BlockPos[] BC_ENDS = {new BlockPos(2, 2, 3), new BlockPos(2, 1, 5), new BlockPos(2, 1, 7), new BlockPos(6, 1, 3), new BlockPos(6, 1, 5), new BlockPos(6, 1, 7)};

    // Yard scene.
    public static final String YARD = "fe/yard";
    public static final int YARD_PLATE = 12;
    public static final float YARD_SCALE = 0.62f;

    /**
     * Where a wire lands on the controller, in scene space: the centre of port `pos`
     * on the NORTH face, at the height of the ports' top.
     */
    public static net.minecraft.world.phys.Vec3 terminal(int pos) {
        // Uses the controller scene's BC.
        return terminal(BC, pos);
    }
    public static net.minecraft.world.phys.Vec3 terminal(net.minecraft.core.BlockPos controller, int pos) {
        // b[0] and b[2] are averaged for the x centre and b[1] and b[3] for the z centre. These
        // are offsets added to the controller's corner, while y comes from topY.
        double[] b = com.alsator.power.BatteryControllerPorts.boxOf(net.minecraft.core.Direction.NORTH, pos);
        return new net.minecraft.world.phys.Vec3(
                controller.getX() + (b[0] + b[2]) * 0.5,
                controller.getY() + com.alsator.power.BatteryControllerPorts.topY(),
                controller.getZ() + (b[1] + b[3]) * 0.5);
    }

    public static final BlockPos YC = new BlockPos(5, 1, 6);
    /**
     * Each entry in YARD_BANK_ENDS is one block east of its bank, and each entry in BOARD_FEEDS is
     * one block west of its board.
     */
    public static final BlockPos[] YARD_BANKS = {new BlockPos(2, 1, 5), new BlockPos(2, 1, 8)};
    public static final BlockPos[] YARD_BANK_ENDS = {new BlockPos(3, 1, 5), new BlockPos(3, 1, 8)};
    public static final BlockPos[] BOARDS = {new BlockPos(8, 1, 3), new BlockPos(8, 1, 9)};
    public static final BlockPos[] BOARD_FEEDS = {new BlockPos(7, 1, 3), new BlockPos(7, 1, 9)};
    /**
     * BOARD_MACHINES[b][k] pairs with BOARD_ENDS[b][k], which is one block west of that machine.
     * The two machines of each board sit one block either side of the board's z.
     */
    public static final BlockPos[][] BOARD_MACHINES = {
        {new BlockPos(11, 1, 2), new BlockPos(11, 1, 4)},
        {new BlockPos(11, 1, 8), new BlockPos(11, 1, 10)},
    };
    public static final BlockPos[][] BOARD_ENDS = {
        {new BlockPos(10, 1, 2), new BlockPos(10, 1, 4)},
        {new BlockPos(10, 1, 8), new BlockPos(10, 1, 10)},
    };
}
