/*
 * Holds the state of one flight control computer block: a row-based inventory of propeller and
 * governor pairs, a smaller inventory for linked-controller buttons, workbench bindings, devices,
 * groups and composite controls, and its own energy consumer. Both inventories use two adjacent
 * slots per entry, so the static index helpers turn a row or button number into slot numbers. Most
 * remaining fields are per-instance memory for the ground-vehicle and airship autopilots,
 * pathfinder route following, governor command syncing and per-row calibration. Long.MIN_VALUE
 * ticks and NaN doubles are the recurring "not yet seen" values throughout.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.FccBinding;
import com.alsator.flight.NoseAxis;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccDiagramProfile;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Serves as a menu provider, supplies goggle tooltip information and draws power through the
 * IFeConsumer contract, which feConsumer() satisfies.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /** NBT schema version. */
    public static final int CURRENT_NBT_VERSION = 13;
    /**
     * Versions the diagram metadata separately from the NBT schema version above, so each can
     * change on its own.
     */
    private static final int DIAGRAM_METADATA_VERSION = 1;
    /**
     * Built once per block entity from the "fcc" power settings profile; feConsumer() hands out
     * this same instance, so every caller sees one shared energy state.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("fcc"));
    public static final int ROW_COUNT = 31;
    /**
     * Must stay equal to ROW_COUNT * 2: the last row, 30, maps to governor slot 61, the final
     * index of a 62-slot inventory.
     */
    public static final int SLOT_COUNT = 62;
    public static final int MIN_VISIBLE_CARD_ROWS = 5;
    /**
     * The first six of the eight buttons are flight inputs (indices 0 to 5 below); the remaining
     * two are bay open and bomb drop.
     */
    public static final int LINKED_CONTROLLER_FLIGHT_BUTTON_COUNT = 6;
    public static final int LINKED_CONTROLLER_BUTTON_COUNT = 8;
    /**
     * Two slots per button, so 8 buttons need 16 slots.
     */
    public static final int LINKED_CONTROLLER_SLOT_COUNT = 16;
    /**
     * Interval bounds in ticks, inclusive from 1 up to 60.
     */
    public static final int LINKED_CONTROLLER_MIN_INTERVAL_TICKS = 1;
    public static final int LINKED_CONTROLLER_MAX_INTERVAL_TICKS = 60;
    @Nullable private UUID fccUuid;
    /**
     * Laid out by row, with a propeller slot and a governor slot per row as the index helpers
     * define.
     */
    private final ItemStackHandler inventory;
    /**
     * Laid out by button, two slots each, as getLinkedControllerSlotIndex defines.
     */
    private final ItemStackHandler linkedControllerInventory;

    @Override
    public FeConsumer feConsumer() {
        return feConsumer;
    }

    /**
     * Propellers take the even slots, for example row 3 gives slot 6.
     */
    public static int getPropellerSlotIndex(int row) {
        return row * 2;
    }

    /**
     * Governors take the odd slot next to their propeller, for example row 3 gives slot 7.
     */
    public static int getGovernorSlotIndex(int row) {
        return row * 2 + 1;
    }

    // Each linked-controller button occupies two adjacent slots.
    public static int getLinkedControllerSlotIndex(int button, boolean frequencySlot) {
        // The frequency slot is the odd one, for example button 7 gives slots 14 and 15, the last
        // pair of a 16-slot inventory.
        return button * 2 + (frequencySlot ? 1 : 0);
    }

    private final List<FccBinding> bindings = new ArrayList<>();
    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Keyed by control UUID; LinkedHashMap keeps iteration in insertion order.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();

    private FccDiagramProfile diagramProfile = FccDiagramProfile.BALLOON_ZEPPELIN;

    /**
     * Long.MIN_VALUE marks that no log has been written yet.
     */
    private long lastWorkbenchRuntimeLogTick = Long.MIN_VALUE;
    private long lastRuntimeGateLogTick = Long.MIN_VALUE;
    private long lastWheelProbeDebugTick = Long.MIN_VALUE;
    private String lastVehicleRuntimeDebug = "vehicle runtime idle";
    private String lastVehicleAutoDebug = "auto=off";
    /**
     * NaN until a target distance has been measured.
     */
    private double lastVehicleAutoTargetDistance = Double.NaN;
    private double lastVehicleAutoSteeringInput = 0.0;
    private long lastVehicleAutoDebugLogTick = Long.MIN_VALUE;
    private static final long VEHICLE_AUTO_DEBUG_LOG_TICKS = 5;
    /**
     * Tick deadlines for the vehicle stuck, reverse-unstick and straight-escape states;
     * Long.MIN_VALUE means none is pending.
     */
    private long vehicleAutoStuckSinceTick = Long.MIN_VALUE;
    private long vehicleAutoReverseUnstickUntilTick = Long.MIN_VALUE;
    private long vehicleAutoStraightEscapeUntilTick = Long.MIN_VALUE;
    private String lastAirshipAutoDebug = "airship=off";
    private double lastAirshipAutoTargetDistance = Double.NaN;
    private double lastAirshipAutoSteeringInput = 0.0;
    private double lastAirshipAutoHeadingDeg = Double.NaN;
    private double lastAirshipAutoHeadingErrorDeg = Double.NaN;
    private long lastAirshipAutoHeadingTick = Long.MIN_VALUE;
    private double airshipAutoOverturnScore = 0.0;
    /**
     * Starts at +1.
     */
    private int airshipAutoSteeringPolarity = 1;
    private long airshipAutoWrongWayTicks = 0;
    private double airshipAutoSpeedIntegral = 0.0;
    /**
     * Starts at the same 90 blocks as AIRSHIP_AUTO_APPROACH_WINDOW_DEFAULT.
     */
    private double airshipAutoApproachWindowBlocks = 90.0;
    private double lastAirshipAutoApproachWindowBlocks = 90.0;
    private long airshipAutoStuckSinceTick = Long.MIN_VALUE;
    private long airshipAutoReverseUntilTick = Long.MIN_VALUE;
    private long airshipAutoReacquireUntilTick = Long.MIN_VALUE;
    private int airshipAutoAvoidSide = 1;
    private boolean airshipAutoFlipWasActive;
    private long airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;
    private long airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;
    private long airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;
    private double airshipAutoPreDangerThrust = 0.0;
    private double airshipAutoPreDangerYaw = 0.0;
    /**
     * The pre-danger snapshot fields start as NaN or zero with a Long.MIN_VALUE tick, meaning
     * nothing has been captured.
     */
    private double airshipAutoPreDangerSpeed = Double.NaN;
    private double airshipAutoPreDangerTargetSpeed = Double.NaN;
    private double airshipAutoPreDangerTiltDeg = Double.NaN;
    private long airshipAutoPreDangerTick = Long.MIN_VALUE;
    /**
     * Starts at AIRSHIP_AUTO_RECOVERY_MIN_THRUST_LIMIT (0.12); the yaw limit below likewise starts
     * at its minimum constant (0.18).
     */
    private double airshipAutoIncidentThrustLimit = 0.12;
    private double airshipAutoIncidentYawLimit = 0.18;
    private double lastAirshipAutoRecoveryTiltDeg = Double.NaN;
    /**
     * NaN until a reachable speed cap has been measured, which matches the initial "measuring"
     * reason.
     */
    private double airshipAutoReachableSpeedCap = Double.NaN;
    private double lastAirshipAutoRequestedSpeedCap = Double.NaN;
    private double lastAirshipAutoEffectiveSpeedCap = Double.NaN;
    private String lastAirshipAutoReachabilityReason = "measuring";
    private long airshipAutoReachableCalmTicks = 0;
    private String lastAutoAssistantTargetKey = "";
    private String lastAutoAssistantPhase = "";
    /**
     * Integer.MAX_VALUE means no distance bucket or milestone has been announced yet.
     */
    private int lastAutoAssistantDistanceBucket = Integer.MAX_VALUE;
    private int lastAutoAssistantMilestone = Integer.MAX_VALUE;
    private long lastAutoAssistantMessageTick = Long.MIN_VALUE;
    private static final int VEHICLE_WHEEL_TELEMETRY_COUNT = 6;
    /**
     * Telemetry arrays hold one entry per wheel, six wheels each.
     */
    private final int[] lastVehicleWheelRpm = new int[VEHICLE_WHEEL_TELEMETRY_COUNT];
    private final int[] lastVehicleWheelSteer = new int[VEHICLE_WHEEL_TELEMETRY_COUNT];
    private final int[] lastVehicleWheelActualRpm = new int[VEHICLE_WHEEL_TELEMETRY_COUNT];
    /**
     * -1 lies outside the VehicleSteeringMode ordinals 0 to 2, so it means no mode has been
     * recorded.
     */
    private int lastVehicleSteerModeOrdinal = -1;
    /**
     * Governor commands are resynced at most every 2 ticks, tracked by
     * lastGovernorCommandSyncTick.
     */
    private static final long GOVERNOR_COMMAND_SYNC_TICKS = 2L;
    private long lastGovernorCommandSyncTick = Long.MIN_VALUE;
    /**
     * Last target sent to each governor position, in insertion order.
     */
    private final Map<BlockPos, Integer> lastSentGovernorTargets = new LinkedHashMap<>();
    /**
     * Indexed by row, one entry for each of the ROW_COUNT rows.
     */
    private final BlockPos[] lastBoundGovernors = new BlockPos[ROW_COUNT];
    private final List<Integer> bindingRows = new ArrayList<>();
    private final boolean[] redstonePairRows = new boolean[ROW_COUNT];
    private final Map<Integer, FccRedstoneTransmitter> redstoneTransmitters = new LinkedHashMap<>();
    private final Map<Integer, FccLinkedControllerReceiver> linkedControllerReceivers = new LinkedHashMap<>();
    /**
     * One received strength per linked-controller button, indexed 0 to 7.
     */
    private final int[] linkedControllerReceivedStrengths = new int[LINKED_CONTROLLER_BUTTON_COUNT];

    // Per-row calibration cache: entry i is valid when rowCalibrationValid[i] is set.
    private final boolean[] rowCalibrationValid = new boolean[ROW_COUNT];
    /**
     * The four arrays are parallel by row and hold meaningful values only where
     * rowCalibrationValid is set for that row.
     */
    private final double[] rowCalibratedK = new double[ROW_COUNT];
    private final double[] rowYawFactor = new double[ROW_COUNT];
    private final BlockPos[] rowCalibratedProps = new BlockPos[ROW_COUNT];
    private final BlockPos[] rowCalibratedGovernors = new BlockPos[ROW_COUNT];

    /**
     * NaN until a baseline mass is captured; the fingerprint starts at 0.
     */
    private double battleBaselineMass = Double.NaN;
    private long battleBaselineAssemblyFingerprint = 0L;
    /** Bitmask of rows with duplicate bindings. */
    private int duplicateBindingRowMask = 0;

    /**
     * Caps snapshot output at 8 lines.
     */
    private static final int SNAPSHOT_LINE_LIMIT = 8;
    /**
     * The label and key strings are fixed display texts; the keys are kept apart from their labels
     * so the two can differ.
     */
    private static final String FLIP_PREVENTION_LABEL = "Flip Prevention Switch";
    private static final String GAS_SIGNAL_LABEL = "Gas Signal Lever";
    private static final String BAY_OPEN_LABEL = "Bay Open Switch";
    private static final String BOMB_SAFETY_LABEL = "Bomb Safety Switch";
    private static final String BOMB_DROP_LABEL = "Bomb Drop Button";
    private static final String PAYLOAD_BAY_KEY = "PAYLOAD_BAY";
    private static final String PAYLOAD_DROP_KEY = "PAYLOAD_DROP";
    private static final String PAYLOAD_BAY_LABEL = "Bomb Bay Doors";
    private static final String PAYLOAD_DROP_LABEL = "Bomb Drop Link";
    private static final String DRIVE_MODE_4X4_LABEL = "Drive Mode 4x4 Switch";
    private static final String DRIVE_MODE_2X4_FRONT_LABEL = "Drive Mode 2x4 Front Switch";
    private static final String DRIVE_MODE_2X4_REAR_LABEL = "Drive Mode 2x4 Rear Switch";
    private static final String STEER_MODE_FRONT_LABEL = "Steer Mode Front Switch";
    private static final String STEER_MODE_ALL_WHEEL_LABEL = "Steer Mode All-Wheel Switch";
    private static final String STEER_MODE_CRAB_LABEL = "Steer Mode Crab Switch";
    private static final String DIFF_LOCK_REAR_LABEL = "Diff Lock Rear Switch";
    private static final String DIFF_LOCK_FULL_LABEL = "Diff Lock Full Switch";
    private static final String MID_AXLE_DRIVE_LABEL = "Mid Axle Drive Switch";
    private static final String STEERING_INVERT_LABEL = "Steering Invert Switch";
    private static final String AUTO_DRIVE_LABEL = "Auto Drive Switch";
    private static final String AUTO_DRIVE_PATHFINDER_LABEL = "Pathfinder Auto Drive Switch";
    private static final String AUTO_DRIVE_NAV_LABEL = "Nav Table Auto Drive Switch";
    private static final String AUTO_EVADE_RADIUS_LABEL = "Evade Radius Dial";
    private static final String AUTO_APPROACH_DISTANCE_LABEL = "Approach Distance Dial";
    private static final String AUTO_ANNOUNCE_INTERVAL_LABEL = "Announcement Interval Dial";
    private static final String AUTO_REVERSE_TIME_LABEL = "Reverse Time Dial";
    /**
     * Wheel RPM ceiling for vehicle control.
     */
    private static final int VEHICLE_MAX_WHEEL_RPM = 256;
    /**
     * Per-mode steering signal gains: front steering is full strength, and all-wheel mode weights
     * the front (0.85) above the rear (0.70).
     */
    private static final double VEHICLE_FRONT_STEER_SIGNAL_GAIN = 1.0;
    private static final double VEHICLE_ALL_WHEEL_FRONT_SIGNAL_GAIN = 0.85;
    private static final double VEHICLE_ALL_WHEEL_REAR_SIGNAL_GAIN = 0.70;
    private static final double VEHICLE_CRAB_SIGNAL_GAIN = 0.80;
    private static final double VEHICLE_AUTO_STEER_FULL_ERROR_DEG = 40.0;
    private static final double VEHICLE_AUTO_STEER_DEADZONE_DEG = 3.0;
    /**
     * Distances in this group are in blocks and speeds in the vehicle's speed units; tick counts
     * are game ticks.
     */
    private static final double VEHICLE_AUTO_ARRIVAL_RADIUS = 3.5;
    private static final double VEHICLE_AUTO_OVERSHOOT_HEADING_ERROR_DEG = 110.0;
    private static final double VEHICLE_AUTO_REVERSE_REACQUIRE_RADIUS = 12.0;
    private static final double VEHICLE_AUTO_REVERSE_ENTRY_SPEED = 2.5;
    private static final double VEHICLE_AUTO_REVERSE_TARGET_SPEED = 2.0;
    private static final double VEHICLE_AUTO_REVERSE_STEER_LIMIT = 0.65;
    private static final double VEHICLE_AUTO_STUCK_SPEED = 0.35;
    private static final double VEHICLE_AUTO_STUCK_THROTTLE = 0.28;
    private static final long VEHICLE_AUTO_STUCK_TICKS = 40L;
    /**
     * Reverse-unstick runs between 48 and 96 ticks at throttle -0.34; straight escape runs between
     * 24 and 64 ticks.
     */
    private static final long VEHICLE_AUTO_REVERSE_UNSTICK_MIN_TICKS = 48L;
    private static final long VEHICLE_AUTO_REVERSE_UNSTICK_MAX_TICKS = 96L;
    private static final double VEHICLE_AUTO_REVERSE_UNSTICK_THROTTLE = -0.34;
    private static final long VEHICLE_AUTO_STRAIGHT_ESCAPE_MIN_TICKS = 24L;
    private static final long VEHICLE_AUTO_STRAIGHT_ESCAPE_MAX_TICKS = 64L;
    private static final double VEHICLE_AUTO_STRAIGHT_ESCAPE_TARGET_SPEED = 3.0;
    /**
     * Each dial range below carries a default inside it: evade 22 in 10 to 36, approach 200 in 50
     * to 800, announce 250 in 50 to 1000, reverse 4 s in 2 to 10 s.
     */
    private static final double VEHICLE_AUTO_EVADE_RADIUS_MIN = 10.0;
    private static final double VEHICLE_AUTO_EVADE_RADIUS_MAX = 36.0;
    private static final double VEHICLE_AUTO_EVADE_RADIUS_DEFAULT = 22.0;
    private static final double AUTO_APPROACH_DISTANCE_MIN = 50.0;
    private static final double AUTO_APPROACH_DISTANCE_MAX = 800.0;
    private static final double AUTO_APPROACH_DISTANCE_DEFAULT = 200.0;
    private static final double AUTO_ANNOUNCE_INTERVAL_MIN = 50.0;
    private static final double AUTO_ANNOUNCE_INTERVAL_MAX = 1000.0;
    private static final double AUTO_ANNOUNCE_INTERVAL_DEFAULT = 250.0;
    private static final double AUTO_REVERSE_TIME_MIN_SECONDS = 2.0;
    private static final double AUTO_REVERSE_TIME_MAX_SECONDS = 10.0;
    private static final double AUTO_REVERSE_TIME_DEFAULT_SECONDS = 4.0;
    /**
     * The radii nest (crawl 14 inside approach 34), and the matching speeds fall from cruise 13 to
     * approach 7 to crawl 3.
     */
    private static final double VEHICLE_AUTO_CRAWL_RADIUS = 14.0;
    private static final double VEHICLE_AUTO_APPROACH_RADIUS = 34.0;
    private static final double VEHICLE_AUTO_CRUISE_SPEED = 13.0;
    private static final double VEHICLE_AUTO_APPROACH_SPEED = 7.0;
    private static final double VEHICLE_AUTO_CRAWL_SPEED = 3.0;
    private static final double VEHICLE_AUTO_SPEED_GAIN = 0.12;
    private static final double VEHICLE_AUTO_TURN_FLOOR_LATERAL_ACCEL = 3.6;
    private static final double VEHICLE_AUTO_TURN_FLOOR_SPEED_MIN = 4.0;
    private static final double VEHICLE_AUTO_TURN_FLOOR_SPEED_MAX = 6.5;
    /**
     * Holding-brake values: the speed threshold, the gain, and a cap of 0.28 on the brake.
     */
    private static final double VEHICLE_AUTO_HOLD_BRAKE_SPEED = 0.75;
    private static final double VEHICLE_AUTO_HOLD_BRAKE_GAIN = 0.10;
    private static final double VEHICLE_AUTO_HOLD_BRAKE_MAX = 0.28;
    private static final double AIRSHIP_AUTO_ARRIVAL_RADIUS = 8.0;
    private static final double AIRSHIP_AUTO_STEER_FULL_ERROR_DEG = 90.0;
    private static final double AIRSHIP_AUTO_STEER_DEADZONE_DEG = 7.0;
    /**
     * Airship steering is capped at 0.58 and limited per step by the slew constants, 0.035 for
     * steering and 0.018 for thrust.
     */
    private static final double AIRSHIP_AUTO_STEER_MAX = 0.58;
    private static final double AIRSHIP_AUTO_STEER_SLEW = 0.035;
    private static final double AIRSHIP_AUTO_THRUST_SLEW = 0.018;
    private static final double AIRSHIP_AUTO_YAW_DAMPING = 0.55;
    private static final double AIRSHIP_AUTO_STUCK_SPEED = 0.35;
    private static final double AIRSHIP_AUTO_STUCK_THRUST = 0.28;
    private static final long AIRSHIP_AUTO_STUCK_TICKS = 45L;
    private static final long AIRSHIP_AUTO_REACQUIRE_TICKS = 70L;
    private static final double AIRSHIP_AUTO_SPEED_GAIN = 0.14;
    /**
     * The integral term has its own small gain and is bounded by 0.42.
     */
    private static final double AIRSHIP_AUTO_SPEED_INTEGRAL_GAIN = 0.006;
    private static final double AIRSHIP_AUTO_SPEED_INTEGRAL_MAX = 0.42;
    private static final double AIRSHIP_AUTO_APPROACH_WINDOW_DEFAULT = 90.0;
    /**
     * Bounds for airshipAutoApproachWindowBlocks, which starts at the 90-block default.
     */
    private static final double AIRSHIP_AUTO_APPROACH_WINDOW_MIN = 34.0;
    private static final double AIRSHIP_AUTO_APPROACH_WINDOW_MAX = 260.0;
    private static final double AIRSHIP_AUTO_APPROACH_MIN_SPEED_FRACTION = 0.34;
    private static final double AIRSHIP_AUTO_REVERSE_MIN_THRUST = 0.18;
    private static final double AIRSHIP_AUTO_REVERSE_MAX_THRUST = 0.55;
    private static final double AIRSHIP_AUTO_REACQUIRE_SPEED = 3.0;
    private static final double AIRSHIP_AUTO_FLIP_WARNING_MARGIN_DEG = 5.0;
    /**
     * After a flip the airship holds for 40 ticks and then ramps over 110 ticks.
     */
    private static final long AIRSHIP_AUTO_POST_FLIP_HOLD_TICKS = 40L;
    private static final long AIRSHIP_AUTO_POST_FLIP_RAMP_TICKS = 110L;
    private static final double AIRSHIP_AUTO_RECOVERY_MIN_THRUST_LIMIT = 0.12;
    private static final double AIRSHIP_AUTO_RECOVERY_MIN_YAW_LIMIT = 0.18;
    private static final double AIRSHIP_AUTO_REACHABLE_CAP_MIN = 1.5;
    private static final double AIRSHIP_AUTO_REACHABLE_CAP_MARGIN = 0.92;
    /**
     * The reachable cap is promoted in 0.5 steps after 240 calm ticks, and never below 1.5.
     */
    private static final long AIRSHIP_AUTO_REACHABLE_PROMOTE_TICKS = 240L;
    private static final double AIRSHIP_AUTO_REACHABLE_PROMOTE_STEP = 0.5;
    /**
     * Minimum gap between auto-assist chat messages, in ticks.
     */
    private static final long AUTO_ASSIST_CHAT_MIN_INTERVAL_TICKS = 35L;
    /**
     * Elastic lookahead is bounded between 6 and 18 blocks, with a speed gain of 0.75.
     */
    private static final double PATHFINDER_ELASTIC_LOOKAHEAD_MIN = 6.0;
    private static final double PATHFINDER_ELASTIC_LOOKAHEAD_MAX = 18.0;
    private static final double PATHFINDER_ELASTIC_LOOKAHEAD_SPEED_GAIN = 0.75;
    private static final double PATHFINDER_TURN_LOOKAHEAD_MIN = 4.0;
    private static final double PATHFINDER_TURN_LOOKAHEAD_MAX = 10.0;
    private static final double PATHFINDER_TURN_LOOKAHEAD_ANGLE_DEG = 28.0;
    /**
     * Pathfinder guidance older than 100 ticks counts as stale; progress reports go out every 10
     * ticks.
     */
    private static final long PATHFINDER_GUIDANCE_STALE_TICKS = 100L;
    private static final long PATHFINDER_PROGRESS_REPORT_INTERVAL_TICKS = 10L;
    private static final float PATHFINDER_RETAINED_ROUTE_SPEED_CAP = 5.0F;
    /**
     * Button indices for the linked controller; combined with getLinkedControllerSlotIndex,
     * LINKED_BOMB_DROP (7) maps to slots 14 and 15.
     */
    private static final int LINKED_THRUST_UP = 0;
    private static final int LINKED_THRUST_DOWN = 1;
    private static final int LINKED_WHEEL_LEFT = 2;
    private static final int LINKED_WHEEL_RIGHT = 3;
    private static final int LINKED_LEVITATION_UP = 4;
    private static final int LINKED_LEVITATION_DOWN = 5;
    private static final int LINKED_BAY_OPEN = 6;
    private static final int LINKED_BOMB_DROP = 7;
    /**
     * The engage angle sits 15 degrees above the release angle.
     */
    private static final double FLIP_PREVENTION_ENGAGE_DEG = 25.0;
    private static final double FLIP_PREVENTION_RELEASE_DEG = 10.0;
    private static final double FLIP_PREVENTION_LIFT_POWER = 0.72;
    private static final long FLIP_PREVENTION_SOUND_INTERVAL_TICKS = 20L;
    /**
     * Positions of linked blocks; each stays null until a block is linked.
     */
    @Nullable private BlockPos gimbalPos;
    @Nullable private BlockPos altitudeSensorPos;
    @Nullable private BlockPos velocitySensorPos;
    @Nullable private BlockPos navTablePos;

    /**
     * Ordinals run 0 to 2.
     */
    private enum VehicleSteeringMode {
        FRONT,
        ALL_WHEEL,
        CRAB
    }

    /**
     * NO_TARGET is the source reported when there is nothing to drive toward.
     */
    private enum VehicleAutoDriveSource {
        NO_TARGET,
        PATHFINDER,
        NAV_TABLE
    }

    /**
     * A drive goal with its speed limit, the source that supplied it, and its place in the
     * waypoint list.
     */
    private record VehicleAutoDriveTarget(
            Vec3 position,
            double speedLimit,
            VehicleAutoDriveSource source,
            int waypointIndex,
            int waypointCount
    ) {
    }

    /**
     * segmentT is the position along segment segmentIndex; distanceSq is the squared distance from
     * the projected point.
     */
    private record PathfinderRouteProjection(int segmentIndex, double segmentT, Vec3 point, double distanceSq) {
    }

    /**
     * The chosen lookahead point, the waypoint index it belongs to, and the speed limit to apply
     * there.
     */
    private record PathfinderElasticTarget(Vec3 point, int waypointIndex, double speedLimit) {
    }

    /**
     * The per-tick vehicle autopilot output, with diagnostic distance, target speed, current speed
     * and waypoint data.
     */
    private record VehicleAutoDriveAssist(
            boolean active,
            double steeringInput,
            double throttleInput,
            double distanceToTarget,
            double targetSpeed,
            double currentSpeed,
            VehicleAutoDriveSource source,
            int waypointIndex,
            int waypointCount
    ) {
        /**
         * Inactive result: the active flag is false, all inputs are zero, the distance is NaN and
         * the source is null.
         */
        private static VehicleAutoDriveAssist inactive() {
            return new VehicleAutoDriveAssist(false, 0.0, 0.0, Double.NaN, 0.0, 0.0, null, 0, 0);
        }

        /**
         * Active but stationary: the steering and throttle inputs are zero and the distance is
         * NaN, while the source is kept.
         */
        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source) {
            return new VehicleAutoDriveAssist(true, 0.0, 0.0, Double.NaN, 0.0, 0.0, source, 0, 0);
        }

        /**
         * Like the plain hold, but carries a throttle input and the current speed, with steering
         * still zero.
         */
        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source, double throttleInput, double currentSpeed) {
            return new VehicleAutoDriveAssist(true, 0.0, throttleInput, Double.NaN, 0.0, currentSpeed, source, 0, 0);
        }
    }

    /**
     * The per-tick airship autopilot output, with a phase text and the target point in use.
     */
    private record AirshipAutoDriveAssist(
            double steeringInput,
            double thrustInput,
            double distanceToTarget,
            double targetSpeed,
            double currentSpeed,
            String phase,
            Vec3 target
    ) {
    }

    /**
     * Public so route arrow data can leave this class: a curve from origin through control to end,
     * plus the ready and hold flags.
     */
    public record RouteArrowSnapshot(Vec3 origin, Vec3 control, Vec3 end, boolean ready, boolean hold) {
    }

    /**
     * Speed cap used with the nav table, defaulting to 8.
     */
    private float navTableMaxSpeed = 8.0F;
    /**
     * Multiplier on lookahead distance, neutral at 1.0.
     */
    private float pathfinderLookaheadScale = 1.0F;
    @Nullable private BlockPos pathfinderComputerPos;
    @Nullable private UUID pathfinderComputerId;
    @Nullable private UUID pathfinderRouteId;
    private String pathfinderRouteName = "";
    /**
     * Status text before any pathfinder is linked.
     */
    private String pathfinderRouteStatus = "No Pathfinder linked";
    private boolean pathfinderRouteAccepted;
    private float pathfinderRouteConfidence;
    private int pathfinderRouteWaypointCount;
    private double pathfinderRouteDistance;
    private int pathfinderRouteHazardFlags;
    /**
     * Tick of the last route update; staleness is judged against PATHFINDER_GUIDANCE_STALE_TICKS.
     */
    private long pathfinderRouteLastSeenTick;
    /**
     * Parallel to pathfinderGuidanceSpeeds: entry i of that list is the speed for waypoint i of
     * this one.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();
    private final List<Float> pathfinderGuidanceSpeeds = new ArrayList<>();
    /**
     * Index of the current waypoint within the guidance list.
     */
    private int pathfinderRouteWaypointIndex;
    private long lastPathfinderProgressReportTick = Long.MIN_VALUE;
    private String lastPathfinderProgressStatus = "";
    /**
     * Pathfinder systems start enabled.
     */
    private boolean pathfinderSystemsEnabled = true;
    /**
     * NaN until a heading has been observed.
     */
    private double lastKnownHeadingDeg = Double.NaN;
    /**
     * Burner links are stored as raw NBT compounds.
     */
    private final List<CompoundTag> burnerLinks = new ArrayList<>();
    /**
     * Defaults to a nose along positive Z.
     */
    private NoseAxis noseAxis = NoseAxis.POS_Z;

}
