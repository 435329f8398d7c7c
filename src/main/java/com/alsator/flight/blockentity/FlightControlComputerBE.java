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
import com.alsator.flight.FlightMode;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccCurveType;
import com.alsator.flight.workbench.FccDeviceCategory;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.flight.workbench.FccRouteKind;
import com.alsator.flight.workbench.FccWidgetType;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import com.alsator.flight.workbench.FccControlRole;
import java.util.Iterator;
import com.alsator.DebugLogging;
import com.alsator.flight.bridge.SableBridge;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.Comparator;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import org.joml.Vector3d;
import com.alsator.flight.item.FlightCardData;
import java.util.HashSet;
import net.minecraft.resources.ResourceLocation;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.block.FlightControlComputerBlock;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.pathfinder.model.PlannerJobStage;
import com.alsator.pathfinder.model.RouteGuidance;
import java.util.Objects;
import com.alsator.CreateStats;
import com.alsator.power.FePowerFx;
import java.util.EnumSet;
import com.alsator.flight.runtime.PurePursuit;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import java.util.Arrays;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaterniond;
import com.alsator.flight.control.BMatrix;
import com.alsator.flight.control.BMatrixBuilder;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiSnapshotPacket;
import com.alsator.flight.network.FccOverrideCommandPacket;
import com.alsator.flight.runtime.FccHudSubscriptionState;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;
import com.alsator.pathfinder.util.PathfinderNbt;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;

/**
 * Block entity holding the computer's diagram and control state. Through its interfaces it also
 * serves as a menu provider, a goggle-information source and an FE consumer.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation,
        IFeConsumer {
    /*
     * Holds a flight control computer's card rack (31 rows of two slots each), its linked-controller
     * inventory (8 buttons with two slots each) and a workbench model of devices, groups and composite
     * controls. Changes to rack contents on the server call refreshDerivedBindings. Changes to the
     * linked-controller inventory refresh its receivers and broadcast. Every workbench editor works
     * the same way: it checks its ids, replaces the matching immutable record in its list, and only
     * when something actually changed calls markWorkbenchReconcileDirty, setChanged and
     * broadcastSnapshot in that order. Row and button states are also exposed as int bitmasks, with
     * one bit per row or button.
     */

    /*
     * Holds the flight workbench's editable model: device groups, composite controls that each carry
     * their own routes to groups, and each control's current value keyed by control id. The public
     * workbench methods take ids and raw client strings, check them, find the control or route, and
     * swap in a rebuilt immutable record at the same list index. Structural edits then call
     * markWorkbenchReconcileDirty, setChanged and broadcastSnapshot in that order, while value-only
     * edits skip the reconcile call. Null ids, unknown ids and unparsable numbers end a call with no
     * state change. applyZeppelinTemplate sets up groups, controls and routes in one pass.
     */

    /*
     * Keeps a flight-control computer's device groups, composite controls and current control values,
     * and maps named diagram zones onto them. Raw labels are normalized to lower-case letters and
     * digits, then compared with each zone spec's key, label and aliases, so zone lookup, group
     * merging and switch detection all share one loose comparison. Zones fall into two families, split
     * by whether the key ends in "_WHEEL". A zone may only be assigned while the other family has no
     * populated group, and conflicts are reported through lastWarning. syncDiagramCockpitControls
     * ensures the standard cockpit, weapon and vehicle-mode controls exist, gives every zone a switch,
     * and syncs routes for zones that already have a group.
     */

    /*
     * Keeps the flight control computer's workbench model consistent: a list of groups, a list of
     * composite controls that route inputs to groups, and a current value per control. Diagram zone
     * specs choose template RPM, angle and signal routes for known zones and pair each zone with a
     * switch control that carries one system-owned enable gate. A reconcile pass first ensures four
     * special controls exist, then repairs switch gates, cockpit thrust and yaw widgets and redstone
     * link routes, and prunes last. Every repair returns whether it changed anything. Controls and
     * routes are never edited in place: each repair builds new route lists and replaces the list
     * element with set.
     */

    /*
     * Turns composite control values into outputs for a flight contraption and keeps a set of Create
     * redstone link transmitters and receivers in step with the frequency items in its two
     * inventories. A control's stored value is shaped into a signed fraction by shapedControlInput,
     * passed through a route with routeValue, and then sent to a gyro tilt vector or merged into
     * per-row redstone strengths. Those strengths reach the network through applyRedstoneLinkSignals,
     * which refreshes transmitters first. The devices, groups and controls lists are the shared
     * configuration that every lookup scans, and the transmitter and receiver maps are keyed by row (0
     * to 30) and channel (0 to 7).
     */

    /*
     * Derives, from the propeller and governor cards in its inventory, one prop–governor binding per
     * usable card row (31 rows), and keeps the workbench's device and group lists in step with those
     * rows. refreshDerivedBindings is the entry point. It reads both cards of each non-redstone row,
     * checks their dimensions, resolves their positions, withholds rows that reuse a source, and
     * records each binding with its row. It then releases governors no longer bound, reconciles
     * devices, refreshes redstone transmitters and broadcasts a snapshot. The template helpers find
     * groups, controls and routes by label or key, so applying a template again updates entries in
     * place instead of duplicating them.
     */

    /*
     * Holds one flight control computer's links to its gimbal, sensors, nav table and a pathfinder
     * computer, and keeps a local mirror of the pathfinder's current route guidance.
     * ingestPathfinderGuidance is the main data path: it reads the pathfinder's guidance, accepts or
     * rejects it with a status string, copies the route fields and waypoints, keeps a waypoint index,
     * reports the result back to the pathfinder, and then persists and broadcasts. The manual link
     * setters force an immediate sensor rescan before persisting and broadcasting. Linked positions
     * can be resolved either directly or by mapping world coordinates into the contraption sub-level
     * through SableBridge. The block's visual state is derived from the flight mode and whether the
     * sensor scan found a gimbal.
     */

    /*
     * Server-side block entity for a flight control computer that draws FE from neighbouring blocks
     * each tick and, only while powered, does the rest of its work: it reads linked-controller
     * redstone buttons and ramps them into control values, scans for sensors, demotes the flight mode
     * when sensors stay lost, reconciles workbench wiring and runs the workbench control runtime.
     * Control values live in controlValues, keyed by control id. When a control has no entry, its
     * neutral value is used. Linked-controller input reaches a control by looking up its label in the
     * controls list. Most state changes call setChanged and broadcastSnapshot, while telemetry goes
     * out every fourth tick whether powered or not.
     */

    /*
     * Runs the per-tick logic that turns workbench composite controls into governor RPM targets,
     * redstone link commands and bearing angle writes. tickWorkbenchRuntime walks every control's
     * routes into shared maps. Vehicle wheel logic and flip-prevention lift then add to those maps,
     * redstone is flushed, and the totals are merged with per-binding manual RPM. Each governor gets a
     * command only when its target changed or a heartbeat is due. applyVehicleWheelCommands derives
     * throttle and steering from the thrust and yaw controls or from auto-drive, resolves drive,
     * steering and diff-lock modes from switch controls, and writes per-wheel-zone commands. Between
     * ticks the class keeps the last sent governor targets, the sync and log tick markers, and debug
     * strings.
     */

    /*
     * Computes automatic driving commands for a ground vehicle and for an airship, and records a debug
     * string for every decision. For vehicles, computeVehicleAutoDriveAssist checks whether any auto
     * mode is on and resolves a target from a pathfinder route or nav table. It then turns the
     * horizontal offset into steering and throttle through a cascade of cases: arrived, facing away,
     * normal tracking, or a reverse-unstick override. For airships, applyAirshipAutoDriveAssist finds
     * the thrust and yaw controls, then passes the computed assist through flip-lock, post-flip hold
     * and ramp states keyed on serverTickCount. Fields such as lastVehicleAutoSteeringInput and the
     * airship incident limits carry state from one call to the next.
     */

    /*
     * Computes the autopilot's steering and thrust for an airship, and runs the recovery modes that
     * override it. computeAirshipAutoDriveAssist measures the horizontal offset to the target and the
     * heading error. It calls sampleAirshipYawRate, which also tunes the steering gain and polarity,
     * and airshipAutoCruiseThrust, a leaky PI speed loop. It then lets airshipReverseOrReacquireAssist
     * replace the result when the ship is stuck. A separate flip recovery runs as a lock, then a
     * 40-tick hold, then a 110-tick ramp whose output limits come from a snapshot frozen at the
     * incident. All of this state lives in fields timed against serverTickCount, with Long.MIN_VALUE
     * and NaN meaning "not set".
     */

    /*
     * Keeps a flight control computer's per-control input values and the autopilot state for an
     * airship, and turns distance to a target into a target speed and signed control inputs. The
     * target speed starts from a cruise cap, is lowered to a speed cap learned from flip incidents
     * (and raised again after calm cruising), and then eases down inside an approach window that
     * adapts over time. Control writes go through a signed -1..1 scale that is mapped onto each
     * control's own range. Progress messages are throttled and sent to nearby players and to those
     * with the menu open. State carries over between calls in fields, and the reset methods clear it
     * in groups.
     */

    /*
     * Computes the automatic driving input for a vehicle's flight control computer. It picks a target
     * from a linked pathfinder route or a nav table, then steers toward a look-ahead point slid along
     * the route. The look-ahead is shortened before sharp corners. A stuck detector runs a tick-driven
     * sequence: stuck, then a timed reverse, then a timed forward escape. The tick marker fields share
     * one clock, serverTickCount, and use Long.MIN_VALUE to mean "not running". Dial settings are read
     * from controlValues by control id, and the pathfinder waypoint list and progress index are shared
     * between target resolution and status text.
     */

    /*
     * Guides a vehicle along a route from a linked pathfinder computer. It keeps the route's waypoints
     * and per-waypoint speed limits, projects the vehicle's position onto the route to track progress,
     * and builds a short curved arrow pointing toward the route. Position and heading come through
     * SableBridge, trying the front-wheel zones first, then the centre of mass, then the contraption
     * origin, then the block centre. Status text is throttled and pushed both to this block's synced
     * state and to the linked PathfinderComputerBE. Route data goes stale 100 ticks after it was last
     * seen, and from then on the arrow is hidden.
     */

    /*
     * Works out a vehicle's horizontal heading from the world positions of its wheel or thrust zones,
     * and turns drive and steering input into per-governor RPM targets, per-row steering signals and
     * per-tick wheel-mount overrides. A zone name resolves through diagramZoneSpec and
     * findDiagramGroupId to an FccGroup. Each enabled device in that group maps to a governor
     * position, taken from its secondaryPos or from a binding whose prop matches its primaryPos. The
     * zone methods all write into the same targetRpm map, steering map and touched set during one
     * pass, so equalizeVehicleWheelPair must run after the commands whose values it averages. Six-slot
     * telemetry arrays keep the last commanded, steering and measured values for each wheel zone.
     */

    /*
     * Block entity for a flight control computer. It holds the workbench configuration (devices,
     * groups, composite controls and their live values), per-row calibration, the flight mode with its
     * parameters, and a set of safety states, and it sends RPM commands to governors through
     * SableBridge. Control values are read as on/off or signed amounts, and wheel-zone commands are
     * averaged for vehicles. Flip prevention samples tilt on each update, latches with hysteresis, and
     * forces lift. Warnings share one slot, and each change calls setChanged and broadcastSnapshot so
     * clients see it. Battle integrity compares current craft mass with a stored baseline.
     */

    /*
     * Holds the server-side state of a flight control computer block and turns it into two network
     * payloads. The state is made of parallel lists of prop/governor bindings and their rows,
     * workbench devices, groups, composite controls with their current values, linked sensor positions
     * and cached auto-target measurements. buildSnapshot gathers configuration, readiness flags,
     * workbench entries and text lines into an FccGuiSnapshot for the GUI. buildTelemetry samples
     * loaded prop and governor block entities into a per-tick FccTelemetryPacket. Both look up block
     * entities through SableBridge and skip unloaded positions, so an unloaded part lowers counts or
     * leaves zero readings instead of failing.
     */

    /*
     * Server-side block entity for a flight control computer that holds composite-control values,
     * per-row RPM overrides, governor bindings and route status, and pushes them to clients. Snapshots
     * and telemetry go to players whose open menu points at this exact instance and to HUD subscribers
     * for this block position. Each player receives one copy, and subscribers without the menu open
     * are addressed with container id 0. Override packets from the GUI rewrite the parallel override
     * lists, which getEffectiveRpmCommand then reads per row. Loading control values from NBT depends
     * on the controls list already being filled, since only stored values whose id matches a current
     * control are kept.
     */

    /*
     * Holds the persistent state of a flight control computer block. This state covers a workbench
     * diagram of devices, groups and composite controls with their live values, per-row redstone
     * pairing and prop/governor calibration, linked sensor positions and pathfinder route data, burner
     * links, flight mode and energy storage. saveAdditional writes all of it to NBT, and
     * loadAdditional reads it back: it clamps ranges, skips bad entries and runs version-gated
     * migrations before it marks derived and workbench state dirty. The full save output also serves
     * as the client sync tag, while incoming data packets apply only the flight mode. Per-row redstone
     * link transmitters are inner objects, and they are torn down both on load and on removal.
     */

    /** NBT schema version. */
    public static final int CURRENT_NBT_VERSION = 13;

    /**
     * Versions the diagram metadata separately from the NBT schema version above, so each can
     * change on its own.
     */
    private static final int DIAGRAM_METADATA_VERSION = 1;

    /**
     * Tracks the block's power state using the settings profile keyed "fcc"; the snapshot reports
     * its powered flag and buffer percentage as its last two fields.
     */
    private final FeConsumer feConsumer =
            FeConsumer.forBlockEntity(this, FeProfiles.settings("fcc"));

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

    /**
     * Identity used as the ownership key when releasing a governor; while it is null,
     * releaseGovernor does nothing.
     */
    @Nullable private UUID fccUuid;

    /**
     * Holds the frequency items for redstone rows, read at the slots given by
     * getPropellerSlotIndex and getGovernorSlotIndex for each row.
     */
    private final ItemStackHandler inventory;

    /**
     * Has 16 slots, two per linked-controller button, addressed through
     * getLinkedControllerSlotIndex(button, boolean); any item fits, one per slot.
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

    /**
     * Each binding pairs a prop position with a governor position. bindingRows holds the row for
     * the binding at the same index and may be shorter; a binding past its end reads as row -1.
     */
    private final List<FccBinding> bindings = new ArrayList<>();

    /**
     * Workbench configuration. Groups refer to devices by UUID, which findDevice resolves, and the
     * enabled devices with a secondaryPos are the governors that receive commands.
     */
    private final List<FccDevice> devices = new ArrayList<>();

    /**
     * Order matters: findDiagramGroupId and ensureDiagramGroup act on the first matching group.
     * Merges replace an entry in place with set(i), so its position and id are kept.
     */
    private final List<FccGroup> groups = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Composite-control workbench state
    // -------------------------------------------------------------------------
    /** All composite controls, in order. */
    private final List<FccCompositeControl> controls       = new ArrayList<>();

    /**
     * Current control values. A missing entry counts as the control's neutral value, because
     * adjustWorkbenchControlValue reads it with getOrDefault. deleteWorkbenchControl drops the
     * entry along with its control.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();

    private FccDiagramProfile diagramProfile = FccDiagramProfile.BALLOON_ZEPPELIN;

    /**
     * Long.MIN_VALUE means nothing has been logged yet and is passed to hasServerTickElapsed as
     * the last log tick.
     */
    private long lastWorkbenchRuntimeLogTick = Long.MIN_VALUE;

    /**
     * Server tick count at which the runtime-gate debug line was last logged. serverTick logs
     * again once hasServerTickElapsed reports 20 ticks since this value.
     */
    private long lastRuntimeGateLogTick = Long.MIN_VALUE;

    /**
     * Long.MIN_VALUE means no probe line has been logged yet, so the first nonzero steer logs at
     * once.
     */
    private long lastWheelProbeDebugTick = Long.MIN_VALUE;

    private String lastVehicleRuntimeDebug = "vehicle runtime idle";

    /**
     * Latest debug line, kept even when verbose logging is off.
     */
    private String lastVehicleAutoDebug = "auto=off";

    /**
     * NaN means no target distance has been measured yet. buildTelemetry prefers the vehicle
     * value, then the airship value, and sends NaN when neither is finite.
     */
    private double lastVehicleAutoTargetDistance = Double.NaN;

    /**
     * Steering chosen on the previous vehicle call. It is zeroed on the inactive and hold paths
     * and read by the near-180° sign lock, so it must hold the last real steering value for that
     * lock to work.
     */
    private double lastVehicleAutoSteeringInput = 0.0D;

    private long lastVehicleAutoDebugLogTick = Long.MIN_VALUE;

    private static final long VEHICLE_AUTO_DEBUG_LOG_TICKS = 5;

    /**
     * Tick deadlines for the vehicle stuck, reverse-unstick and straight-escape states;
     * Long.MIN_VALUE means none is pending.
     */
    private long vehicleAutoStuckSinceTick = Long.MIN_VALUE;

    /**
     * End tick of the reverse phase; Long.MIN_VALUE when no reverse is running.
     */
    private long vehicleAutoReverseUnstickUntilTick = Long.MIN_VALUE;

    /**
     * End tick of the forward escape that follows a reverse; Long.MIN_VALUE when none is running.
     */
    private long vehicleAutoStraightEscapeUntilTick = Long.MIN_VALUE;

    private String lastAirshipAutoDebug = "airship=off";

    /**
     * NaN whenever airship auto drive is off, controls are missing or there is no nav target.
     */
    private double lastAirshipAutoTargetDistance = Double.NaN;

    /**
     * Last steering command actually returned; read by the near-180° breakaway, the wrong-way
     * detector and the reacquire bias.
     */
    private double lastAirshipAutoSteeringInput = 0.0;

    /**
     * Previous heading sample; differenced against the new heading to get the yaw rate, NaN until
     * the first sample.
     */
    private double lastAirshipAutoHeadingDeg = Double.NaN;

    /**
     * Previous heading error, used to detect sign crossings (overshoots) between samples.
     */
    private double lastAirshipAutoHeadingErrorDeg = Double.NaN;

    private long lastAirshipAutoHeadingTick = Long.MIN_VALUE;

    /**
     * Overshoot score kept in 0..6; each point cuts the learned steering gain by 0.11.
     */
    private double airshipAutoOverturnScore = 0.0;

    /**
     * Either 1 or -1; multiplies steering and is negated after 50 net wrong-way ticks.
     */
    private int airshipAutoSteeringPolarity = 1;

    private long airshipAutoWrongWayTicks = 0L;

    /**
     * Integral term of the cruise speed loop, clamped to -0.14..0.42 (0.22 near the target).
     */
    private double airshipAutoSpeedIntegral = 0.0;

    /**
     * Adaptive approach window in blocks, nudged a little on each call and clamped to at least 34;
     * the copy below only records the last returned value for display.
     */
    private double airshipAutoApproachWindowBlocks = AIRSHIP_AUTO_APPROACH_WINDOW_DEFAULT;

    /**
     * Radius in blocks inside which the target counts as near, which tightens the thrust limits
     * and the integral cap.
     */
    private double lastAirshipAutoApproachWindowBlocks = AIRSHIP_AUTO_APPROACH_WINDOW_DEFAULT;

    /**
     * Tick at which full thrust with no motion began; Long.MIN_VALUE while moving normally.
     */
    private long airshipAutoStuckSinceTick = Long.MIN_VALUE;

    private long airshipAutoReverseUntilTick = Long.MIN_VALUE;

    /**
     * End of the post-reverse window that drives slowly forward with a sideways bias.
     */
    private long airshipAutoReacquireUntilTick = Long.MIN_VALUE;

    /**
     * Either 1 or -1; the side that reverse and reacquire steering lean toward, flipped on every
     * new stuck detection.
     */
    private int airshipAutoAvoidSide = 1;

    /**
     * True while the flip lock is in force; it gates the one-time incident snapshot in
     * beginAirshipAutoFlipLock.
     */
    private boolean airshipAutoFlipWasActive = false;

    /**
     * Tick before which the airship stays in post-flip hold; Long.MIN_VALUE means no deadline. The
     * hold debug prints max(0, this - serverTickCount) as the remaining ticks.
     */
    private long airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;

    private long airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;

    private long airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;

    /**
     * Snapshot of the last commands and readings taken while tilt was at or below 20°; the Tick
     * field dates it.
     */
    private double airshipAutoPreDangerThrust = 0.0D;

    private double airshipAutoPreDangerYaw = 0.0D;

    /**
     * The pre-danger snapshot fields start as NaN or zero with a Long.MIN_VALUE tick, meaning
     * nothing has been captured.
     */
    private double airshipAutoPreDangerSpeed = Double.NaN;

    private double airshipAutoPreDangerTargetSpeed = Double.NaN;

    private double airshipAutoPreDangerTiltDeg = Double.NaN;

    private long airshipAutoPreDangerTick = Long.MIN_VALUE;

    /**
     * Thrust and yaw ceilings used during the post-flip ramp; the defaults equal the lower clamp
     * bounds set when a snapshot is frozen.
     */
    private double airshipAutoIncidentThrustLimit = 0.12;

    private double airshipAutoIncidentYawLimit = 0.18D;

    /**
     * Tilt seen at the previous recovery check; NaN when no recovery is in progress.
     */
    private double lastAirshipAutoRecoveryTiltDeg = Double.NaN;

    /**
     * The airship speed-cap figures start as NaN and are passed to the snapshot as they stand,
     * together with the reachability reason, which starts as "measuring".
     */
    private double airshipAutoReachableSpeedCap = Double.NaN;

    private double lastAirshipAutoRequestedSpeedCap = Double.NaN;

    private double lastAirshipAutoEffectiveSpeedCap = Double.NaN;

    private String lastAirshipAutoReachabilityReason = "measuring";

    private long airshipAutoReachableCalmTicks = 0L;

    /**
     * Announcement dedupe state; the MAX_VALUE starts make any first bucket or milestone count as
     * an improvement.
     */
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
     * One slot per wheel zone, indexed by vehicleWheelTelemetryIndex; captureVehicleWheelTelemetry
     * writes only when that index is not negative, so indices must stay within 0..5.
     */
    private final int[] lastVehicleWheelRpm = new int[VEHICLE_WHEEL_TELEMETRY_COUNT];

    private final int[] lastVehicleWheelSteer = new int[VEHICLE_WHEEL_TELEMETRY_COUNT];

    private final int[] lastVehicleWheelActualRpm = new int[VEHICLE_WHEEL_TELEMETRY_COUNT];

    /**
     * -1 means no steering mode is recorded; clearVehicleWheelTelemetry puts it back to -1 along
     * with the arrays.
     */
    private int lastVehicleSteerModeOrdinal = -1;

    /**
     * Governor commands are resynced at most every 2 ticks, tracked by
     * lastGovernorCommandSyncTick.
     */
    private static final long GOVERNOR_COMMAND_SYNC_TICKS = 2L;

    /**
     * Long.MIN_VALUE makes the first tick always count as a sync tick.
     */
    private long lastGovernorCommandSyncTick = Long.MIN_VALUE;

    /**
     * The last RPM each governor accepted, used to skip unchanged resends; entries for governors
     * that drop out of this tick's targets are pruned.
     */
    private final Map<BlockPos, Integer> lastSentGovernorTargets = new LinkedHashMap<>();

    /**
     * Governor bound by each row on the previous refresh, or null. Compared against the governors
     * active in the next pass to find the ones to release.
     */
    private final BlockPos[] lastBoundGovernors = new BlockPos[31];

    /** Stable row indexes for the current valid rows in {@link #bindings}. */
    private final List<Integer> bindingRows = new ArrayList<>();

    /**
     * One flag per pairing row 0..30, persisted as an int bitmask where bit i is row i, so all 31
     * rows fit below the sign bit.
     */
    private final boolean[] redstonePairRows = new boolean[31];

    /**
     * Insertion-ordered transmitters keyed by an integer. On any tick where the workbench runtime
     * did not actuate, serverTick still feeds them an empty signal map.
     */
    private final Map<Integer, FccRedstoneTransmitter> redstoneTransmitters = new LinkedHashMap<>();

    private final Map<Integer, FccLinkedControllerReceiver> linkedControllerReceivers = new LinkedHashMap<>();

    /**
     * One received strength per linked controller channel, so the index range matches the eight
     * channels scanned in refreshLinkedControllerReceivers.
     */
    private final int[] linkedControllerReceivedStrengths = new int[8];

    /**
     * These five arrays are parallel and indexed by row 0 to 30. A row's K, yaw factor, prop and
     * governor only count while rowCalibrationValid is true for it.
     */
    private final boolean[] rowCalibrationValid = new boolean[31];

    /**
     * Meaningful only while rowCalibrationValid is true for the same row; load accepts only finite
     * values whose magnitude is above 1e-6.
     */
    private final double[] rowCalibratedK = new double[31];

    /**
     * Yaw factor cached per row. It is passed into the binding whenever the cached prop and
     * governor match, even if K is unusable.
     */
    private final double[] rowYawFactor = new double[31];

    /**
     * Prop and governor positions recorded at calibration. The cached values for a row apply only
     * while these equal the row's live pair.
     */
    private final BlockPos[] rowCalibratedProps = new BlockPos[ROW_COUNT];

    private final BlockPos[] rowCalibratedGovernors = new BlockPos[ROW_COUNT];

    /**
     * NaN until a baseline mass is recorded. The snapshot sends it with the current mass and the
     * integrity percentage.
     */
    private double battleBaselineMass = Double.NaN;

    /**
     * Zero means unset, and the value is written only when non-zero.
     */
    private long battleBaselineAssemblyFingerprint = 0;

    /** Bit i set = row i reuses a prop or governor already bound by an earlier row; its binding is withheld. */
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
     * The linked positions below use null to mean "not linked"; the four sensor and table links
     * are replaced only through the manual setters shown here.
     */
    private @Nullable BlockPos gimbalPos;

    /**
     * buildSnapshot reads these fields only when sensors is null; otherwise it takes the
     * discovery's effective positions.
     */
    @Nullable private BlockPos altitudeSensorPos;

    @Nullable private BlockPos velocitySensorPos;

    /**
     * Used for debug output only when sensors is null; otherwise sensors.effectiveNavTablePos() is
     * shown instead.
     */
    @Nullable
    private BlockPos navTablePos;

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
    ) {    }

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
     * Result of the vehicle auto-drive computation; when active, its steering and throttle replace
     * the manual control values.
     */
    private record VehicleAutoDriveAssist(boolean active,
                                          double steeringInput,
                                          double throttleInput,
                                          double distanceToTarget,
                                          double targetSpeed,
                                          double currentSpeed,
                                          VehicleAutoDriveSource source,
                                          int waypointIndex,
                                          int waypointCount) {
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
         * Like the plain hold, but it keeps the given throttle and current speed while steering
         * stays zero.
         */
        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source,
                                                   double throttleInput,
                                                   double currentSpeed) {
            return new VehicleAutoDriveAssist(true, 0.0, throttleInput, Double.NaN, 0.0,
                    currentSpeed, source, 0, 0);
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
     * Fallback cruise cap used when no finite, positive speed cap is requested; it is clamped to
     * 1..32 before use.
     */
    private float navTableMaxSpeed = 8.0f;

    /**
     * Multiplier on lookahead distance, neutral at 1.0.
     */
    private float pathfinderLookaheadScale = 1.0F;

    /**
     * When set, serverTick pushes the remote pause to this pathfinder computer once every 20
     * ticks.
     */
    @Nullable
    private BlockPos pathfinderComputerPos;

    /**
     * The computer and route ids are compared on each ingest to detect a new or switched route.
     */
    private @Nullable UUID pathfinderComputerId;

    @Nullable private UUID pathfinderRouteId;

    /**
     * Route name and status text as shown to the player and echoed into debug lines and hold
     * reasons.
     */
    private String pathfinderRouteName = "";

    // -------------------------------------------------------------------------
    // Pathfinder route state shown in the goggle tooltip
    // -------------------------------------------------------------------------
    private String pathfinderRouteStatus = "No Pathfinder linked";

    private boolean pathfinderRouteAccepted;

    /**
     * Zero values hide their tooltip lines: the confidence, waypoint and distance lines appear
     * only when the value is above zero.
     */
    private float pathfinderRouteConfidence;

    /**
     * Stored independently of pathfinderGuidanceWaypoints, so this count and the list size can
     * differ.
     */
    private int pathfinderRouteWaypointCount;

    private double pathfinderRouteDistance;

    private int pathfinderRouteHazardFlags;

    /**
     * A value of zero or less means the route was never seen, so the staleness and age checks
     * treat it as not stale.
     */
    private long pathfinderRouteLastSeenTick;

    /**
     * Parallel to pathfinderGuidanceSpeeds by index; the speed list may be shorter, because
     * pathfinderSpeedLimitRange clamps indices to its own size.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();

    private final List<Float> pathfinderGuidanceSpeeds = new ArrayList<>();

    /**
     * Progress index into pathfinderGuidanceWaypoints, rewritten on each successful pathfinder
     * resolve.
     */
    private int pathfinderRouteWaypointIndex = 0;

    /**
     * Long.MIN_VALUE means no report has been delivered yet, so the first report skips the 10-tick
     * throttle.
     */
    private long lastPathfinderProgressReportTick = Long.MIN_VALUE;

    private String lastPathfinderProgressStatus = "";

    /**
     * When false, every ingest pauses the pathfinder remotely and clears the mirrored guidance
     * instead of reading it.
     */
    private boolean pathfinderSystemsEnabled = true;

    /**
     * Stays NaN until some heading source first yields a finite value.
     */
    private double lastKnownHeadingDeg = Double.NaN;

    // Raw burner link tags; at most 5 are kept on load.
    private final List<net.minecraft.nbt.CompoundTag> burnerLinks = new ArrayList<>();

    /**
     * Defaults to a nose along positive Z.
     */
    private NoseAxis noseAxis = NoseAxis.POS_Z;

    /**
     * Describes one diagram zone; switchLabel appends " Switch" to the label, so a zone labelled
     * "X" yields "X Switch".
     */
    private record DiagramZoneSpec(String key, String label, int colorArgb, String note, String... aliases) {
        private String switchLabel() {
            return label + " Switch";
        }
    }

    /**
     * Latest rejection text from addWorkbenchRoute, such as the route-limit or duplicate-route
     * message. broadcastSnapshot is called right after each time it is set.
     */
    @Nullable
    private String lastWarning = null;

    /**
     * Starts OFF. While OFF, serviceTick is called without demand, governors are stopped each tick
     * and the sensor-loss counter stays at zero.
     */
    private FlightMode mode = FlightMode.OFF;

    /**
     * Free-form parameters for the current mode; copied on both save and load so the live tag and
     * the stored one never share structure.
     */
    private CompoundTag modeParams = new CompoundTag();

    /**
     * A value of 0 is treated as unknown by isBattleBaselineStale, so a zero on either side never
     * marks the baseline stale.
     */
    private long assemblyFingerprint = 0L;

    /**
     * Counts only server ticks. It drives the ramp interval, the four-tick telemetry cadence and
     * the 20-tick pathfinder and log cadences.
     */
    private long serverTickCount = 0;

    /**
     * Mirror of the per-row override slots. Updated whenever a
     * {@link FccOverrideCommandPacket} is applied.
     */
    private final java.util.List<Integer> emanuelOverrideRpm    = new java.util.ArrayList<>();

    /**
     * Parallel to emanuelOverrideRpm: every resize in applyOverrideCommands touches both lists
     * together, so slot i in one pairs with slot i in the other.
     */
    private final java.util.List<Boolean> emanuelOverrideActive = new java.util.ArrayList<>();

    /**
     * Both flags start true, so nothing derived is treated as current before the first rebuild;
     * every workbench edit sets the second one back to true.
     */
    private boolean derivedDirty = true;

    private boolean workbenchReconcileDirty = true;

    // -------------------------------------------------------------------------
    // Sensors and linked-controller levels
    // -------------------------------------------------------------------------
    @Nullable
    private SensorDiscovery sensors;

    private boolean flipPreventionActive = false;

    /**
     * NaN means there is no previous sample, so the first finite sample can never count as rising
     * and cannot engage the latch.
     */
    private double lastFlipPreventionTiltDeg = Double.NaN;

    private long lastFlipPreventionSoundTick = Long.MIN_VALUE;

    @Nullable
    private String lastFlipPreventionWarning;

    /**
     * Number of ticks between ramp steps. Math.max(1, ...) at its use keeps a zero from dividing
     * by zero.
     */
    private int linkedControllerRampIntervalTicks = 2;

    /**
     * On load, yaw and thrust are reset to 0 and only the levitation level is restored, from the
     * control labelled Levitation Dial, within -15 to 15.
     */
    private int linkedControllerYawLevel;

    private int linkedControllerThrustLevel;

    private int linkedControllerLevitationLevel;

    /**
     * Set when removing a receiver clears a nonzero received strength.
     */
    private boolean linkedControllerSignalDirty = false;

    /**
     * Starting at -1 makes the first logged comparison differ for the input mask, which only uses
     * the low 8 bits; for the signal pack, -1 is also the real value when all eight buttons
     * receive strength 15.
     */
    private int lastLoggedLinkedControllerInputMask = -1;

    private int lastLoggedLinkedControllerSignalPack = -1;

    /**
     * Button mask from the previous tick, used for rising-edge detection. It is written on both
     * return paths of tickLinkedControllerControls, so edges are not missed on off-interval ticks.
     */
    private int lastLinkedControllerActionMask;

    public FlightControlComputerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // 31 × 2 = 62 slots; slot 2r holds row r's propeller card and slot 2r + 1 its governor
        // card.
        this.inventory = new ItemStackHandler(31 * 2) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // An empty stack is always valid, so clearing a slot is never refused, whatever
                // the row mode.
                if (stack.isEmpty()) return true;
                // For example, slot 7 gives row 3; being odd, it takes a governor card unless row
                // 3 is a redstone link row.
                int row = slot / 2;
                // Redstone link rows skip the card-type check and accept any item in either slot.
                if (isRedstonePairRow(row)) return true;
                if (slot % 2 == 0) {
                    return stack.getItem() instanceof PropellerCardItem;
                } else {
                    return stack.getItem() instanceof GovernorCardItem;
                }
            }

            @Override
            public int getSlotLimit(int slot) {
                // Each slot holds one card, so a row binds at most one propeller card and one
                // governor card.
                return 1;
            }

            @Override
            protected void onContentsChanged(int slot) {
                // Client-side copies never rebuild bindings; on the server the entity is marked
                // for saving before bindings are recomputed from the new contents.
                if (level == null || level.isClientSide) return;
                setChanged();
                refreshDerivedBindings();
            }
        };
        this.linkedControllerInventory = new ItemStackHandler(16) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return true;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            protected void onContentsChanged(int slot) {
                if (level == null || level.isClientSide) return;
                setChanged();
                // The ServerLevel cast depends on the client-side return just above.
                refreshLinkedControllerReceivers((ServerLevel) level);
                broadcastSnapshot();
            }
        };
    }

    /** Get (or lazily create + persist) the FCC's stable identity. */
    public UUID getOrCreateUuid() {
        // The id is created on first request and marked changed so it is saved, after which the
        // same UUID is always returned.
        if (fccUuid == null) {
            fccUuid = UUID.randomUUID();
            setChanged();
        }
        return fccUuid;
    }

    /** Non-mutating accessor (no lazy creation). */
    @Nullable
    public UUID peekUuid() { return fccUuid; }

    /**
     * Returns the live handler, so inserts made through it run the validation and
     * onContentsChanged logic above.
     */
    public ItemStackHandler getInventory() {
        return inventory;
    }

    public ItemStackHandler getLinkedControllerInventory() {
        return linkedControllerInventory;
    }

    public List<FccBinding> getBindings() {
        // This is a read-only view of the live list, so it reflects later rebinding rather than
        // freezing a copy.
        return Collections.unmodifiableList(bindings);
    }

    public int calibratedBindingCount() {
        int count = 0;
        for (FccBinding b : bindings) {
            // Counts only bindings whose calibrated gain is valid, so the result is between 0 and
            // the binding count.
            if (b.calibratedGainValid()) count++;
        }
        return count;
    }

    /** Max supported rows. */
    public int getMaxBindings() { return 31; }

    /**
     * Rows outside 0..30 count as unused; a row is used when either of its two slots holds
     * anything.
     */
    public boolean isCardRowUsed(int row) {
        if (row < 0 || row >= 31) return false;
        return !inventory.getStackInSlot(getPropellerSlotIndex(row)).isEmpty() ||
               !inventory.getStackInSlot(getGovernorSlotIndex(row)).isEmpty();
    }

    public boolean isRedstonePairRow(int row) {
        return row >= 0 && row < 31 && redstonePairRows[row];
    }

    /**
     * Uses the same occupancy test as isCardRowUsed, but only for rows switched to redstone mode,
     * so a pair-mode row never counts as complete.
     */
    public boolean isRedstonePairComplete(int row) {
        if (!isRedstonePairRow(row)) return false;
        // A redstone link row is active once either of its slots holds a card.
        return !inventory.getStackInSlot(getPropellerSlotIndex(row)).isEmpty() ||
               !inventory.getStackInSlot(getGovernorSlotIndex(row)).isEmpty();
    }

    /**
     * Thirty-one rows fit in bits 0 to 30, so the mask is never negative; rows 0 and 3 in redstone
     * mode give 0b1001 = 9.
     */
    public int getRedstoneRowMask() {
        int mask = 0;
        for (int row = 0; row < 31; row++) {
            if (redstonePairRows[row]) {
                mask |= 1 << row;
            }
        }
        return mask;
    }

    private int getRedstoneActiveRowMask() {
        int mask = 0;
        for (int row = 0; row < 31; row++) {
            if (isRedstonePairComplete(row)) {
                mask |= 1 << row;
            }
        }
        return mask;
    }

    /**
     * Sets a bit for each row whose transmitter currently sends strength above 0; keys outside
     * 0..30 are skipped so the shift cannot wrap.
     */
    private int getRedstonePoweredRowMask() {
        int mask = 0;
        for (Map.Entry<Integer, FccRedstoneTransmitter> entry : redstoneTransmitters.entrySet()) {
            int row = entry.getKey();
            if (row < 0 || row >= 31) continue;
            if (entry.getValue().getTransmittedStrength() > 0) {
                mask |= 1 << row;
            }
        }
        return mask;
    }

    private boolean isLinkedControllerButtonConfigured(int button) {
        if (button < 0 || button >= 8) {
            return false;
        }
        // A button counts as configured when either of its two slots is filled.
        return !linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(button, false)).isEmpty()
            || !linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(button, true)).isEmpty();
    }

    private int getLinkedControllerConfiguredMask() {
        int mask = 0;
        for (int button = 0; button < 8; button++) {
            if (isLinkedControllerButtonConfigured(button)) {
                mask |= 1 << button;
            }
        }
        return mask;
    }

    /**
     * Bit b is set while button b receives any strength above 0.
     */
    private int getLinkedControllerInputMask() {
        int mask = 0;
        for (int button = 0; button < 8; button++) {
            if (linkedControllerReceivedStrengths[button] > 0) {
                mask |= 1 << button;
            }
        }
        return mask;
    }

    /** Packs the eight received strengths into 4 bits each. */
    private int getLinkedControllerSignalPack() {
        int pack = 0;
        for (int button = 0; button < 8; button++) {
            // Button b occupies bits 4b to 4b + 3, so strengths 15 on button 0 and 7 on button 2
            // pack to 0x70F; button 7 uses the top nibble, so the pack can be negative.
            pack |= (clampSignal(linkedControllerReceivedStrengths[button]) & 0xF) << (button * 4);
        }
        return pack;
    }

    public int getLinkedControllerRampIntervalTicks() {
        return linkedControllerRampIntervalTicks;
    }

    public void setLinkedControllerRampInterval(@Nullable String raw) {
        int parsed;
        try {
            // Null or blank input resets to 2; unparsable text returns early and leaves the
            // interval unchanged.
            parsed = raw == null || raw.isBlank() ? 2 : Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        // Clamps so that "0" becomes 1 and "100" becomes 60; an unchanged result skips saving and
        // broadcasting.
        parsed = Math.max(LINKED_CONTROLLER_MIN_INTERVAL_TICKS, Math.min(LINKED_CONTROLLER_MAX_INTERVAL_TICKS, parsed));
        if (linkedControllerRampIntervalTicks == parsed) {
            return;
        }
        linkedControllerRampIntervalTicks = parsed;
        setChanged();
        broadcastSnapshot();
    }

    public void toggleRackRowMode(int row) {
        if (row < 0 || row >= 31) return;
        // Switching a row back to pair mode removes its transmitter, and only after the flag flips
        // are bindings rebuilt, because slot validation and row completeness read this flag.
        redstonePairRows[row] = !redstonePairRows[row];
        if (!redstonePairRows[row]) {
            removeRedstoneTransmitter(row);
        }
        refreshDerivedBindings();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public int getVisibleCardRowCount() {
        int lastUsedRow = -1;
        for (int row = 0; row < 31; row++) {
            if (isCardRowUsed(row)) {
                lastUsedRow = row;
            }
        }
        // Shows two spare rows past the last used one, within 5 to 31: no used rows gives -1 + 3 =
        // 2, raised to 5; last used row 10 gives 13; row 29 gives 32, capped at 31.
        return Math.max(5, Math.min(31, lastUsedRow + 3));
    }

    /** Read-only views. */
    public List<FccDevice> getDevices() { return Collections.unmodifiableList(devices); }

    public List<FccGroup> getGroups() { return Collections.unmodifiableList(groups); }

    public List<FccCompositeControl> getControls() { return Collections.unmodifiableList(controls); }

    private void markWorkbenchReconcileDirty() {
        workbenchReconcileDirty = true;
    }

    public void renameWorkbenchDevice(UUID deviceId, @Nullable String newLabel) {
        if (deviceId == null) return;
        // A label that sanitizes to nothing usable falls back to "Device"; the record is rebuilt
        // with only the label replaced.
        String resolved = sanitizeWorkbenchLabel(newLabel, "Device");
        boolean changed = false;
        for (int i = 0; i < devices.size(); i++) {
            FccDevice device = devices.get(i);
            if (!device.id().equals(deviceId)) continue;
            devices.set(i, new FccDevice(
                    device.id(),
                    resolved,
                    device.category(),
                    device.primaryPos(),
                    device.secondaryPos(),
                    device.enabled(),
                    device.colorArgb(),
                    device.config()
            ));
            changed = true;
            break;
        }
        // An unknown id leaves everything as is and sends no broadcast.
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void cycleWorkbenchDeviceCategory(UUID deviceId) {
        if (deviceId == null) return;
        FccDeviceCategory[] cycle = {
                FccDeviceCategory.REGULAR_PROP,
                FccDeviceCategory.WHEEL_MOUNT,
                FccDeviceCategory.PROP_BEARING,
                FccDeviceCategory.FIN
        };
        boolean changed = false;
        for (int i = 0; i < devices.size(); i++) {
            FccDevice device = devices.get(i);
            if (!device.id().equals(deviceId)) continue;
            // Redstone link devices keep their category and are never cycled.
            if (device.category() == FccDeviceCategory.REDSTONE_LINK) return;
            // A category missing from the cycle is treated as index 0, so it moves to WHEEL_MOUNT;
            // FIN is index 3, and (3 + 1) % 4 = 0 wraps back to REGULAR_PROP.
            int currentIndex = 0;
            for (int index = 0; index < cycle.length; index++) {
                if (cycle[index] == device.category()) {
                    currentIndex = index;
                    break;
                }
            }
            FccDeviceCategory next = cycle[(currentIndex + 1) % cycle.length];
            devices.set(i, device.withCategory(next));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void createWorkbenchGroup(@Nullable String input) {
        // At 32 groups the request is refused, but the warning is still broadcast so the client
        // can show it.
        if (groups.size() >= 32) {
            lastWarning = "Group limit reached (32)";
            broadcastSnapshot();
            return;
        }
        // Creation passes null as the group to exclude from the uniqueness check; a new group
        // starts with a fixed colour, no devices, visible and with an empty note.
        String label = uniqueWorkbenchGroupLabel(sanitizeWorkbenchLabel(input, "Group"), null);
        groups.add(new FccGroup(UUID.randomUUID(), label, 0xFFD4AF37, List.of(), false, ""));
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void renameWorkbenchGroup(UUID groupId, @Nullable String newLabel) {
        if (groupId == null) return;
        // Rename passes this group's own id to the uniqueness check, whereas creation passes null.
        String label = uniqueWorkbenchGroupLabel(sanitizeWorkbenchLabel(newLabel, "Group"), groupId);
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // Every field except the label is copied, including zoneKey and systemOwned, so
            // renaming a diagram or payload group keeps its system identity.
            groups.set(i, new FccGroup(group.id(), label, group.colorArgb(), group.deviceIds(), group.hidden(), group.note(), group.zoneKey(), group.systemOwned()));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void deleteWorkbenchGroup(UUID groupId) {
        if (groupId == null) return;
        boolean removed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // Only empty groups can be deleted; a group that still lists devices makes the call
            // return silently.
            if (!group.deviceIds().isEmpty()) return;
            groups.remove(i);
            removed = true;
            break;
        }
        if (!removed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void assignWorkbenchDeviceToGroup(UUID deviceId, UUID groupId) {
        if (deviceId == null || groupId == null) return;
        // The device must exist in the device list before it can join a group.
        boolean deviceFound = devices.stream().anyMatch(device -> device.id().equals(deviceId));
        if (!deviceFound) return;
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // Assigning a device already in the group is a no-op, so ids are never duplicated in a
            // group.
            if (group.deviceIds().contains(deviceId)) return;
            List<UUID> nextDeviceIds = new ArrayList<>(group.deviceIds());
            nextDeviceIds.add(deviceId);
            groups.set(i, group.withDeviceIds(nextDeviceIds));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void unassignWorkbenchDeviceFromGroup(UUID deviceId, UUID groupId) {
        if (deviceId == null || groupId == null) return;
        boolean changed = false;
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (!group.id().equals(groupId)) continue;
            // A device not in the group ends the call without saving or broadcasting.
            if (!group.deviceIds().contains(deviceId)) return;
            List<UUID> nextDeviceIds = new ArrayList<>(group.deviceIds());
            nextDeviceIds.remove(deviceId);
            groups.set(i, group.withDeviceIds(nextDeviceIds));
            changed = true;
            break;
        }
        if (!changed) return;
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void assignWorkbenchPayloadLink(UUID deviceId, @Nullable String zoneLabel) {
        if (deviceId == null) return;
        FccDevice device = findDevice(deviceId);
        if (device == null || device.category() != FccDeviceCategory.REDSTONE_LINK) return;
        String normalized = normalizeDiagramToken(zoneLabel);
        // The normalized label picks the link kind; when it names both kinds, as in "bay door
        // release", the drop request wins because bayLink needs no drop words.
        boolean toBayRequest = normalized.contains("bay") || normalized.contains("door");
        boolean toDropRequest = normalized.contains("drop") || normalized.contains("release");
        if (!(toBayRequest || toDropRequest)) return;
        boolean bayLink = toBayRequest && !toDropRequest;
        UUID targetGroupId = ensurePayloadLinkGroup(deviceId, bayLink);
        int controlId = bayLink ? ensureBayOpenControl() : ensureBombDropControl();
        // Always ensure the bomb safety control exists alongside the link
        ensureBombSafetyControl();
        ensureBinaryRedstoneRoute(controlId, targetGroupId, bayLink ? FccOutputType.TOGGLE_STATE : FccOutputType.PULSE_EVENT);
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Finds the first group matching the payload kind, or adds a new system-owned group. The
     * target group is rewritten to hold only this device, with fixed label, colour, note and zone
     * key. The device is then removed from every other group, and any other group matching the
     * same kind is emptied, so the device ends in exactly one payload group.
     */
    private UUID ensurePayloadLinkGroup(UUID deviceId, boolean bayLink) {
        String zoneKey = bayLink ? "PAYLOAD_BAY" : "PAYLOAD_DROP";
        String label = bayLink ? "Bomb Bay Doors" : "Bomb Drop Link";
        String note = bayLink ? "Payload link: bomb bay doors" : "Payload link: bomb drop";
        int color = bayLink ? 0xFF39C8FF : 0xFFFF6B6B;
        UUID targetGroupId = null;
        for (FccGroup group : groups) {
            if (payloadGroupMatches(group, bayLink)) {
                targetGroupId = group.id();
                break;
            }
        }
        if (targetGroupId == null) {
            targetGroupId = UUID.randomUUID();
            groups.add(new FccGroup(targetGroupId, label, color, List.of(deviceId), false, note, zoneKey, true));
        }
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (group.id().equals(targetGroupId)) {
                // A group added just above is rewritten here too, which leaves it unchanged.
                groups.set(i, new FccGroup(group.id(), label, color, List.of(deviceId), false, note, zoneKey, true));
                continue;
            }
            List<UUID> ids = new ArrayList<>(group.deviceIds());
            boolean changed = ids.remove(deviceId);
            // Clears every other group that matches the same payload kind, so two groups never
            // both carry that link.
            if (payloadGroupMatches(group, bayLink) && !ids.isEmpty()) {
                ids.clear();
                changed = true;
            }
            if (changed) {
                groups.set(i, group.withDeviceIds(ids));
            }
        }
        return targetGroupId;
    }

    private static boolean payloadGroupMatches(FccGroup group, boolean bayLink) {
        // An exact zone key match decides first; otherwise label, note and zone key are normalized
        // together and searched for the kind's marker or label pattern.
        if (bayLink && "PAYLOAD_BAY".equalsIgnoreCase(group.zoneKey())) return true;
        if (!bayLink && "PAYLOAD_DROP".equalsIgnoreCase(group.zoneKey())) return true;
        String haystack = normalizeDiagramToken(group.label() + " " + group.note() + " " + group.zoneKey());
        if (bayLink) {
            return haystack.contains("payloadbay") || looksBayOpenLabel(haystack);
        }
        return haystack.contains("payloaddrop") || looksBombDropLabel(haystack);
    }

    public void assignWorkbenchDeviceToDiagramZone(UUID deviceId, @Nullable String zoneLabel) {
        if (deviceId == null) return;
        if (findDevice(deviceId) == null) return;
        DiagramZoneSpec zone = diagramZoneSpec(zoneLabel);
        if (zone == null) return;
        // The mixed-family check comes first; a zone that cannot be assigned records its own
        // conflict reason. Both refusals broadcast so the warning reaches the client.
        if (hasMixedDiagramFamilies()) {
            recordLayoutConflictWarning("Reset the active layout before assigning more diagram zones.");
            broadcastSnapshot();
            return;
        }
        if (!canAssignDiagramZone(zone)) {
            recordLayoutConflictWarning(layoutConflictReasonFor(zone));
            broadcastSnapshot();
            return;
        }
        // A successful assignment clears any earlier conflict warning and resyncs cockpit controls
        // before the change is saved.
        ensureDiagramGroup(zone, List.of(deviceId));
        clearLayoutConflictWarning();
        syncDiagramCockpitControls();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void syncWorkbenchDiagramCockpit() {
        // Mixed layouts block syncing and leave a warning; otherwise the warning is cleared and
        // the controls are resynced.
        if (hasMixedDiagramFamilies()) {
            recordLayoutConflictWarning("Mixed Airship and Ground layouts detected. Reset one layout before syncing controls.");
            broadcastSnapshot();
            return;
        }
        clearLayoutConflictWarning();
        syncDiagramCockpitControls();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void resetWorkbenchDiagram() {
        // Collects every group that matches a diagram zone or either payload kind; these are the
        // groups the reset removes.
        Set<UUID> removedGroupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            boolean match = false;
            for (DiagramZoneSpec zone : DIAGRAM_ZONE_SPECS) {
                if (diagramGroupMatches(zone, group)) {
                    match = true;
                    break;
                }
            }
            if (match || payloadGroupMatches(group, true) || payloadGroupMatches(group, false)) {
                removedGroupIds.add(group.id());
            }
        }
        // With nothing to remove, the method only returns diagram zone switches to their inputMin
        // and clears the warning, without marking the workbench for reconcile.
        if (removedGroupIds.isEmpty()) {
            clearLayoutConflictWarning();
            for (FccCompositeControl control : controls) {
                if (isDiagramZoneSwitchControl(control)) {
                    controlValues.put(control.id(), control.inputMin());
                }
            }
            setChanged();
            broadcastSnapshot();
            return;
        }
        // Groups go first, so allowedGroupIds holds only survivors and any route still aimed at a
        // removed group is dropped by the second test.
        groups.removeIf(group -> removedGroupIds.contains(group.id()));
        Set<UUID> allowedGroupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            allowedGroupIds.add(group.id());
        }
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            List<FccControlRoute> newRoutes = new ArrayList<>();
            for (FccControlRoute route : control.routes()) {
                boolean removeRoute = removedGroupIds.contains(route.targetGroupId());
                if (removeRoute && route.systemOwned() && route.routeKind() != FccRouteKind.CUSTOM) {
                    continue;
                }
                if (removeRoute && !allowedGroupIds.contains(route.targetGroupId())) {
                    continue;
                }
                newRoutes.add(route);
            }
            // A control is copied only when it lost routes, which keeps untouched controls as the
            // same instances.
            if (newRoutes.size() != control.routes().size()) {
                controls.set(i, copyControl(control, control.label(), control.widgetType(), newRoutes));
            }
            // Zone switch values return to inputMin whether or not the control's routes changed.
            if (isDiagramZoneSwitchControl(control)) {
                controlValues.put(control.id(), control.inputMin());
            }
        }
        clearLayoutConflictWarning();
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void createWorkbenchControl(@Nullable String input) {
        // At 32 controls the request is refused and the warning is broadcast instead.
        if (controls.size() >= 32) {
            lastWarning = "Control limit reached (32)";
            broadcastSnapshot();
            return;
        }
        // With no usable input, the label comes from nextCustomControlLabel; the widget type is
        // then chosen from the final label.
        String label = uniqueWorkbenchControlLabel(sanitizeWorkbenchLabel(input, nextCustomControlLabel()), null);
        FccWidgetType widget = defaultWidgetForControlLabel(label);
        UUID controlId = UUID.randomUUID();
        // Buttons and toggles get an input range of 0 to 1 and other widgets -1 to 1; the fourth
        // argument is true only for wheels and dials.
        controls.add(new FccCompositeControl(
                controlId,
                label,
                widget,
                widget == FccWidgetType.WHEEL || widget == FccWidgetType.DIAL,
                widget == FccWidgetType.BUTTON || widget == FccWidgetType.TOGGLE ? 0.0 : -1.0,
                1.0,
                0.0,
                0.08,
                FccCurveType.SOFT,
                widget.name().toLowerCase(Locale.ROOT),
                false,
                List.of()
        ));
        // Each new control starts at value 0.0, which is inside both of the possible ranges.
        controlValues.put(controlId, 0.0);
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    // Propeller device ids sorted into the zeppelin template's thrust and lift banks.
    private record TemplatePropGroups(List<UUID> left, List<UUID> right, List<UUID> lift) {}

    /**
     * Uniqueness skips this control's own id, so renaming a control to its current name keeps it
     * unchanged. If another control is already "Yaw", a rename to "yaw" becomes "yaw 2". A blank
     * name falls back to "Control", and names are cut to 32 characters.
     */
    public void renameWorkbenchControl(UUID controlId, @Nullable String rawLabel) {
        if (controlId == null) {
            return;
        }
        String label = uniqueWorkbenchControlLabel(sanitizeWorkbenchLabel(rawLabel, "Control"), controlId);
        boolean found = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (!control.id().equals(controlId)) {
                continue;
            }
            // Only the label changes. The id, widget, routes and stored value stay the same.
            controls.set(i, copyControl(control, label, control.widgetType(), control.routes()));
            found = true;
            break;
        }
        if (!found) {
            return;
        }
        // These three calls run only when a control was found, so a rename of an unknown id saves
        // and broadcasts nothing.
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void cycleWorkbenchControlWidget(UUID controlId) {
        if (controlId == null) {
            return;
        }
        boolean found = false;
        FccWidgetType[] widgetTypes = FccWidgetType.values();
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (!control.id().equals(controlId)) {
                continue;
            }
            // The next widget wraps around by ordinal, so the last FccWidgetType constant cycles
            // back to the first.
            FccWidgetType next = widgetTypes[(control.widgetType().ordinal() + 1) % widgetTypes.length];
            // Switching widgets resets range, neutral value, spring centering, curve and animation
            // theme to that widget's defaults. The routes are carried over unchanged, and any
            // stored entry in controlValues is left alone.
            controls.set(i, copyControlWithWidgetDefaults(control, next, control.routes()));
            found = true;
            break;
        }
        if (!found) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    public void deleteWorkbenchControl(UUID controlId) {
        if (controlId == null) {
            return;
        }
        // removeIf removes every control with this id. The value entry is dropped too, so it
        // cannot outlive its control.
        boolean removed = controls.removeIf(control -> control.id().equals(controlId));
        if (!removed) {
            return;
        }
        controlValues.remove(controlId);
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Nudges a control's value by a parsed delta and clamps the result to the control's input
     * range. Blank input parses to 0, and that is then rejected by the tiny-delta check below. For
     * example, with range -1..1, a current value of 0.8 and delta "0.5", the sum 1.3 is clamped to
     * 1.0.
     */
    public void adjustWorkbenchControlValue(UUID controlId, @Nullable String rawDelta) {
        if (controlId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (control == null) {
            return;
        }
        double delta;
        try {
            delta = rawDelta == null || rawDelta.isBlank() ? 0.0D : Double.parseDouble(rawDelta.trim());
        } catch (NumberFormatException ex) {
            return;
        }
        // Rejects NaN and infinities. It also rejects deltas below 1e-9 in magnitude, so a no-op
        // nudge never triggers a save or broadcast.
        if (!Double.isFinite(delta) || Math.abs(delta) < 1.0E-9D) {
            return;
        }

        // With no stored value, the nudge starts from the neutral value rather than from 0.
        double current = controlValues.getOrDefault(controlId, control.neutralValue());
        double next = Math.max(control.inputMin(), Math.min(control.inputMax(), current + delta));
        controlValues.put(controlId, next);
        // A value change leaves routes and groups untouched, so markWorkbenchReconcileDirty is not
        // called here.
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Sets a control's value outright. Blank input means the neutral value, anything unparsable is
     * ignored, and the result is clamped: "5" on a 0..1 control stores 1.0.
     */
    public void setWorkbenchControlValue(UUID controlId, @Nullable String rawValue) {
        if (controlId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (control == null) {
            return;
        }
        double next;
        try {
            next = rawValue == null || rawValue.isBlank() ? control.neutralValue() : Double.parseDouble(rawValue.trim());
        } catch (NumberFormatException ex) {
            return;
        }
        if (!Double.isFinite(next)) {
            return;
        }
        next = Math.max(control.inputMin(), Math.min(control.inputMax(), next));
        controlValues.put(controlId, next);
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Resets the value to neutral. It writes the entry explicitly instead of removing it, and it
     * does not clamp.
     */
    public void centerWorkbenchControlValue(UUID controlId) {
        if (controlId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (control == null) {
            return;
        }
        controlValues.put(controlId, control.neutralValue());
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Adds one route from a control to an existing group. The group must exist and the control
     * must have fewer than 16 routes, so the 17th is refused with a warning. If controlId matches
     * no control, the checks pass but the loop below finds nothing, and the method returns without
     * changing state.
     */
    public void addWorkbenchRoute(UUID controlId, UUID targetGroupId, @Nullable String outputName) {
        if (controlId == null || targetGroupId == null) {
            return;
        }
        FccCompositeControl control = findControl(controlId);
        if (groups.stream().noneMatch(group -> group.id().equals(targetGroupId))) {
            return;
        }
        if (control != null && control.routes().size() >= 16) {
            lastWarning = "Route limit reached (16 per control)";
            broadcastSnapshot();
            return;
        }

        // An unknown or missing output name falls back to RPM_DELTA.
        FccOutputType outputType = FccOutputType.safeValueOf(outputName, FccOutputType.RPM_DELTA);
        // An explicit RPM_DELTA is treated the same as a missing name. For a group that has a
        // redstone-link device, either one is replaced by whatever defaultRedstoneOutputType picks
        // for this control.
        if ((outputName == null || outputName.isBlank() || outputType == FccOutputType.RPM_DELTA) && groupHasRedstoneLinkDevice(targetGroupId)) {
            outputType = defaultRedstoneOutputType(control);
        }
        // The duplicate check runs after the output type is settled, so it compares against the
        // type actually stored. A given group and output type pair may appear only once per
        // control.
        if (control != null) {
            for (FccControlRoute route : control.routes()) {
                if (route.targetGroupId().equals(targetGroupId) && route.outputType() == outputType) {
                    lastWarning = "Route already exists for that group and output";
                    broadcastSnapshot();
                    return;
                }
            }
        }

        boolean updated = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl existing = controls.get(i);
            if (!existing.id().equals(controlId)) {
                continue;
            }
            List<FccControlRoute> routes = new ArrayList<>(existing.routes());
            // New routes get a fresh random id, a zero offset, and scale, clamps and invert chosen
            // by the default helpers for this output type and group.
            routes.add(new FccControlRoute(
                UUID.randomUUID(),
                targetGroupId,
                outputType,
                defaultRouteScale(outputType),
                0.0D,
                defaultMinClamp(outputType),
                defaultMaxClamp(outputType),
                defaultRouteInvert(targetGroupId, outputType),
                false,
                null,
                null,
                ""));
            controls.set(i, copyControl(existing, existing.label(), existing.widgetType(), routes));
            updated = true;
            break;
        }
        if (!updated) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Scans every control's route list for the route id and rebuilds only the first control that
     * held it. If no control held it, nothing is saved or broadcast.
     */
    public void deleteWorkbenchRoute(UUID routeId) {
        if (routeId == null) {
            return;
        }
        boolean updated = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            List<FccControlRoute> routes = new ArrayList<>(control.routes());
            boolean removed = routes.removeIf(route -> route.id().equals(routeId));
            if (!removed) {
                continue;
            }
            controls.set(i, copyControl(control, control.label(), control.widgetType(), routes));
            updated = true;
            break;
        }
        if (!updated) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Advances a route's output type by ordinal, wrapping from the last to the first. Scale and
     * clamps are reset for the new type, and invert is forced on when defaultRouteInvert says the
     * target group needs it; otherwise the default copy is kept.
     */
    public void cycleWorkbenchRouteOutput(UUID routeId) {
        if (routeId == null) {
            return;
        }
        FccOutputType[] outputTypes = FccOutputType.values();
        // mutateWorkbenchRoute's boolean result decides whether anything is saved or broadcast, so
        // an unknown route id leaves state and clients untouched.
        if (!mutateWorkbenchRoute(routeId, route -> {
            FccOutputType next = outputTypes[(route.outputType().ordinal() + 1) % outputTypes.length];
            FccControlRoute updated = copyRouteWithOutputDefaults(route, next);
            return defaultRouteInvert(route.targetGroupId(), next)
                ? copyRoute(updated, next, updated.scale(), true)
                : updated;
        })) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Flips only the invert flag. The output type and scale carry over unchanged.
     */
    public void toggleWorkbenchRouteInvert(UUID routeId) {
        if (routeId == null) {
            return;
        }
        if (!mutateWorkbenchRoute(routeId, route -> copyRoute(route, route.outputType(), route.scale(), !route.invert()))) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Adds a parsed delta to a route's scale and clamps the result to -100..100. Blank, non-finite
     * or near-zero deltas are ignored. For example, scale 99.5 plus "1" gives 100.0.
     */
    public void adjustWorkbenchRouteScale(UUID routeId, @Nullable String rawDelta) {
        if (routeId == null) {
            return;
        }
        double delta;
        try {
            delta = rawDelta == null || rawDelta.isBlank() ? 0.0D : Double.parseDouble(rawDelta.trim());
        } catch (NumberFormatException ex) {
            return;
        }
        if (!Double.isFinite(delta) || Math.abs(delta) < 1.0E-9D) {
            return;
        }
        if (!mutateWorkbenchRoute(routeId, route -> {
            double next = Math.max(-100.0D, Math.min(100.0D, route.scale() + delta));
            return copyRoute(route, route.outputType(), next, route.invert());
        })) {
            return;
        }
        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Builds the zeppelin layout. The sorted propeller ids become left, right and lift groups, and
     * bearing and fin devices get groups of their own. Five controls and a flip-prevention control
     * are added, and seven routes connect the controls to the groups.
     */
    public void applyZeppelinTemplate() {
        TemplatePropGroups propGroups = buildTemplatePropGroups();

        UUID leftGroupId = ensureTemplateGroup("Left Thrust", propGroups.left(), -12990209, "Zeppelin left thrust");
        UUID rightGroupId = ensureTemplateGroup("Right Thrust", propGroups.right(), -19372, "Zeppelin right thrust");
        UUID liftGroupId = ensureTemplateGroup("Lift Props", propGroups.lift(), -11149152, "Zeppelin lift props");
        UUID bearingGroupId = ensureTemplateGroup("Vector Bearings", collectTemplateDeviceIds(FccDeviceCategory.PROP_BEARING), -2838729, "Zeppelin vector bearings");
        // The fins group's id is not kept, so no template route targets it.
        ensureTemplateGroup("Fins", collectTemplateDeviceIds(FccDeviceCategory.FIN), -11149152, "Zeppelin fins");

        // The ensureTemplateControl results are positions in the controls list, and they are used
        // after ensureFlipPreventionControl runs. That call must therefore not remove or reorder
        // earlier entries, or the routes below would attach to the wrong controls.
        int thrustControlIndex = ensureTemplateControl("Thrust Lever", new String[] { "Thrust" }, FccWidgetType.LEVER, true, -1.0D, 1.0D, 0.0D, FccCurveType.SOFT, "thrust", FccControlRole.THRUST, "", true);
        int yawControlIndex = ensureTemplateControl("Yaw Wheel", new String[] { "Yaw" }, FccWidgetType.WHEEL, true, -1.0D, 1.0D, 0.0D, FccCurveType.SOFT, "yaw", FccControlRole.YAW, "", true);
        int liftControlIndex = ensureTemplateControl("Levitation Dial", new String[] { "Lift", "Fin Trim", "Levitation Trim" }, FccWidgetType.DIAL, true, -1.0D, 1.0D, 0.0D, FccCurveType.LINEAR, "levitation", FccControlRole.LIFT, "", true);
        ensureTemplateControl("Custom Button 1", new String[] { "Aux 1", "Switch 1" }, FccWidgetType.TOGGLE, false, 0.0D, 1.0D, 0.0D, FccCurveType.LINEAR, "switch");
        ensureTemplateControl("Custom Button 2", new String[] { "Aux 2", "Switch 2" }, FccWidgetType.BUTTON, false, 0.0D, 1.0D, 0.0D, FccCurveType.LINEAR, "button");
        ensureFlipPreventionControl();

        // Thrust drives both banks with the same sign and scale, so a thrust value of 1.0 asks
        // both banks for 0.45 RPM scale.
        upsertTemplateRoute(thrustControlIndex, leftGroupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
        upsertTemplateRoute(thrustControlIndex, rightGroupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
        upsertTemplateRoute(liftControlIndex, liftGroupId, FccOutputType.RPM_SCALE, 1.0D, 0.0D, 0.0D, 1.0D, false);
        // Yaw gives the banks opposite RPM deltas: a yaw value of 1.0 gives +0.55 on the left and
        // -0.55 on the right, inside ±0.65 clamps. The shared group goes in opposite directions.
        upsertTemplateRoute(yawControlIndex, leftGroupId, FccOutputType.RPM_DELTA, 0.55D, 0.0D, -0.65D, 0.65D, true);
        upsertTemplateRoute(yawControlIndex, rightGroupId, FccOutputType.RPM_DELTA, -0.55D, 0.0D, -0.65D, 0.65D, true);
        // Yaw and lift both angle the vector bearings. Yaw uses scale 22 within ±45 and lift uses
        // scale 12 within ±35, so with both at full deflection the two routes send offsets of 22
        // and 12 to the same group.
        upsertTemplateRoute(yawControlIndex, bearingGroupId, FccOutputType.ANGLE_OFFSET, 22.0D, 0.0D, -45.0D, 45.0D, false);
        upsertTemplateRoute(liftControlIndex, bearingGroupId, FccOutputType.ANGLE_OFFSET, 12.0D, 0.0D, -35.0D, 35.0D, false);

        markWorkbenchReconcileDirty();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Returns the first "Custom Button N", starting at 1, that no control uses in any case. With
     * "custom button 1" and "Custom Button 3" taken, it returns "Custom Button 2". The loop ends
     * because the list of controls is finite.
     */
    private String nextCustomControlLabel() {
        int index = 1;
        while (true) {
            String label = "Custom Button " + index;
            boolean exists = false;
            for (FccCompositeControl control : controls) {
                if (!control.label().equalsIgnoreCase(label)) {
                    continue;
                }
                exists = true;
                break;
            }
            if (!exists) {
                return label;
            }
            index++;
        }
    }

    /**
     * Guesses a widget from keywords in the label. The first matching check wins, so "Yaw Lever"
     * gives WHEEL and "Lift Trim" gives DIAL. A null label or no match gives BUTTON.
     */
    private static FccWidgetType defaultWidgetForControlLabel(String label) {
        String normalized = label == null ? "" : label.toLowerCase(Locale.ROOT);
        if (normalized.contains("yaw") || normalized.contains("wheel")) {
            return FccWidgetType.WHEEL;
        }
        if (normalized.contains("dial") || normalized.contains("trim") || normalized.contains("levitation")) {
            return FccWidgetType.DIAL;
        }
        if (normalized.contains("switch") || normalized.contains("toggle")) {
            return FccWidgetType.TOGGLE;
        }
        if (normalized.contains("button")) {
            return FccWidgetType.BUTTON;
        }
        if (normalized.contains("thrust") || normalized.contains("trst") || normalized.contains("throttle") || normalized.contains("lift") || normalized.contains("lever")) {
            return FccWidgetType.LEVER;
        }
        return FccWidgetType.BUTTON;
    }

    /**
     * Trims the label first, so whitespace-only input gets the fallback. Longer labels are then
     * cut to 32 characters.
     */
    private static String sanitizeWorkbenchLabel(@Nullable String raw, String fallback) {
        String label = raw == null ? "" : raw.trim();
        if (label.isEmpty()) {
            return fallback;
        }
        if (label.length() > 32) {
            label = label.substring(0, 32);
        }
        return label;
    }

    /**
     * Makes a group label unique without regard to case, skipping the group being renamed. The
     * suffix starts at 2, and the base is cut so the result stays within 32 characters: a
     * 40-character base taking " 2" is cut to 30. With "fins" and "Fins 2" taken, "Fins" becomes
     * "Fins 3".
     */
    private String uniqueWorkbenchGroupLabel(String base, @Nullable UUID exceptGroupId) {
        String candidate = base;
        int suffix = 2;
        Set<String> taken = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            if (exceptGroupId != null && exceptGroupId.equals(group.id())) {
                continue;
            }
            taken.add(group.label().toLowerCase(Locale.ROOT));
        }
        // Each attempt appends to the original base, not to the last candidate, so names never
        // become "Fins 2 3". Math.max keeps at least one base character even for long suffixes.
        while (taken.contains(candidate.toLowerCase(Locale.ROOT))) {
            String suffixText = " " + suffix;
            int maxBaseLength = Math.max(1, 32 - suffixText.length());
            String trimmedBase = base.length() > maxBaseLength ? base.substring(0, maxBaseLength) : base;
            candidate = trimmedBase + suffixText;
            suffix++;
        }
        return candidate;
    }

    /**
     * Same suffixing and 32-character rules as uniqueWorkbenchGroupLabel, applied to control
     * labels.
     */
    private String uniqueWorkbenchControlLabel(String base, @Nullable UUID exceptControlId) {
        String candidate = base;
        int suffix = 2;
        Set<String> taken = new LinkedHashSet<>();
        for (FccCompositeControl control : controls) {
            if (exceptControlId != null && exceptControlId.equals(control.id())) {
                continue;
            }
            taken.add(control.label().toLowerCase(Locale.ROOT));
        }
        while (taken.contains(candidate.toLowerCase(Locale.ROOT))) {
            String suffixText = " " + suffix;
            int maxBaseLength = Math.max(1, 32 - suffixText.length());
            String trimmedBase = base.length() > maxBaseLength ? base.substring(0, maxBaseLength) : base;
            candidate = trimmedBase + suffixText;
            suffix++;
        }
        return candidate;
    }

    /**
     * Rebuilds a control, changing only its label, widget and routes. Every other field, including
     * id and role, is copied from the source.
     */
    private static FccCompositeControl copyControl(FccCompositeControl source, String newLabel, FccWidgetType newWidgetType, List<FccControlRoute> newRoutes) {
        return new FccCompositeControl(
            source.id(),
            newLabel,
            newWidgetType,
            source.springCentered(),
            source.inputMin(),
            source.inputMax(),
            source.neutralValue(),
            source.deadzone(),
            source.curveType(),
            source.animationTheme(),
            source.advancedMode(),
            source.role(),
            source.zoneKey(),
            source.systemOwned(),
            newRoutes);
    }

    /**
     * Per-widget defaults. LEVER uses 0..1, no spring and a SOFT curve; WHEEL uses -1..1,
     * spring-centered and SOFT; DIAL uses -1..1, spring-centered and LINEAR; TOGGLE and BUTTON use
     * 0..1 and LINEAR. Neutral is always 0. The switch has no default, so every new FccWidgetType
     * constant needs a case here for this to compile.
     */
    private static FccCompositeControl copyControlWithWidgetDefaults(FccCompositeControl source, FccWidgetType newWidgetType, List<FccControlRoute> newRoutes) {
        return switch (newWidgetType) {
            case LEVER -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                false,
                0.0D,
                1.0D,
                0.0D,
                FccCurveType.SOFT,
                "thrust",
                newRoutes);
            case WHEEL -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                true,
                -1.0D,
                1.0D,
                0.0D,
                FccCurveType.SOFT,
                "yaw",
                newRoutes);
            case DIAL -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                true,
                -1.0D,
                1.0D,
                0.0D,
                FccCurveType.LINEAR,
                "dial",
                newRoutes);
            case TOGGLE -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                false,
                0.0D,
                1.0D,
                0.0D,
                FccCurveType.LINEAR,
                "switch",
                newRoutes);
            case BUTTON -> copyControlWithSettings(
                source,
                source.label(),
                newWidgetType,
                false,
                0.0D,
                1.0D,
                0.0D,
                FccCurveType.LINEAR,
                "button",
                newRoutes);
        };
    }

    /**
     * Overrides the widget-tied fields, including label. Deadzone, advanced mode, role, zone key
     * and system ownership are kept from the source.
     */
    private static FccCompositeControl copyControlWithSettings(
        FccCompositeControl source,
        String newLabel,
        FccWidgetType newWidgetType,
        boolean springCentered,
        double inputMin,
        double inputMax,
        double neutralValue,
        FccCurveType curveType,
        String animationTheme,
        List<FccControlRoute> newRoutes
    ) {
        return new FccCompositeControl(
            source.id(),
            newLabel,
            newWidgetType,
            springCentered,
            inputMin,
            inputMax,
            neutralValue,
            source.deadzone(),
            curveType,
            animationTheme,
            source.advancedMode(),
            source.role(),
            source.zoneKey(),
            source.systemOwned(),
            newRoutes);
    }

    /**
     * Changes role, zone key, system ownership and routes. A null zone key is stored as an empty
     * string.
     */
    private static FccCompositeControl copyControlWithMetadata(
        FccCompositeControl source,
        FccControlRole role,
        @Nullable String zoneKey,
        boolean systemOwned,
        List<FccControlRoute> newRoutes
    ) {
        return new FccCompositeControl(
            source.id(),
            source.label(),
            source.widgetType(),
            source.springCentered(),
            source.inputMin(),
            source.inputMax(),
            source.neutralValue(),
            source.deadzone(),
            source.curveType(),
            source.animationTheme(),
            source.advancedMode(),
            role,
            zoneKey == null ? "" : zoneKey,
            systemOwned,
            newRoutes);
    }

    /**
     * A function that returns the replacement for one route. The lambdas passed to
     * mutateWorkbenchRoute implement it.
     */
    private interface RouteMutation {
        FccControlRoute apply(FccControlRoute route);
    }

    /**
     * Fixed, immutable list of zone specs in a set order. Keys are distinct uppercase identifiers,
     * but some colour ints repeat across zones, for example between the back main thrust and right
     * thrust entries. The wheel entries are labelled as vehicle zones rather than diagram zones.
     */
    private static final List<DiagramZoneSpec> DIAGRAM_ZONE_SPECS = List.of(
        new DiagramZoneSpec("FRONT_MAIN_THRUST", "Front Main Thrust", -10299905, "Diagram zone: forward main thrust", "front thrust", "fore thrust", "nose thrust"),
        new DiagramZoneSpec("BACK_MAIN_THRUST", "Back Main Thrust", -19372, "Diagram zone: rear main thrust", "rear thrust", "back thrust", "aft thrust"),
        new DiagramZoneSpec("MAIN_THRUST", "Main Thrust", -8875, "Diagram zone: centerline thrust", "thrust", "thrust props", "main engine"),
        new DiagramZoneSpec("LEFT_THRUST", "Left Thrust", -12990209, "Diagram zone: left-side thrust", "left props", "left propellers", "port thrust"),
        new DiagramZoneSpec("RIGHT_THRUST", "Right Thrust", -19372, "Diagram zone: right-side thrust", "right props", "right propellers", "starboard thrust"),
        new DiagramZoneSpec("LEFT_PROPELLERS", "Left Propellers", -10967297, "Diagram zone: left propeller bank", "left propeller bank", "port propellers"),
        new DiagramZoneSpec("RIGHT_PROPELLERS", "Right Propellers", -24722, "Diagram zone: right propeller bank", "right propeller bank", "starboard propellers"),
        new DiagramZoneSpec("UPWARD_LEVITATION", "Upward / Levitation", -9508952, "Diagram zone: lift and levitation", "lift props", "levitation", "upward propellers", "up thrust"),
        new DiagramZoneSpec("DOWNWARD_DESCENSION", "Downward / Descension", -4944641, "Diagram zone: downward or descent thrust", "downward propellers", "descension", "down thrust"),
        new DiagramZoneSpec("STEAM_BURNER", "Steam Vent / Burner", -38037, "Diagram zone: vent or burner hardware", "steam vent", "hot air burner", "burner"),
        new DiagramZoneSpec("FINS", "Fins", -11149152, "Diagram zone: fins or angle bearings", "control surfaces", "vector bearings", "bearing fins"),
        new DiagramZoneSpec("AUX_BOOST", "Aux / Boost", -2838729, "Diagram zone: auxiliary boost hardware", "aux thrust", "boost", "auxiliary thrust"),
        new DiagramZoneSpec("LEFT_MAIN_FLAP", "Left Main Flap", -8201824, "Diagram zone: left main wing flap", "left flap", "port flap", "left wing flap", "main flap left"),
        new DiagramZoneSpec("RIGHT_MAIN_FLAP", "Right Main Flap", -18294, "Diagram zone: right main wing flap", "right flap", "starboard flap", "right wing flap", "main flap right"),
        new DiagramZoneSpec("LEFT_ELEVATOR", "Left Elevator", -5318927, "Diagram zone: left tail elevator", "left elevator", "port elevator", "left tail flap", "elevator left"),
        new DiagramZoneSpec("RIGHT_ELEVATOR", "Right Elevator", -10850, "Diagram zone: right tail elevator", "right elevator", "starboard elevator", "right tail flap", "elevator right"),
        new DiagramZoneSpec("FRONT_LEFT_WHEEL", "Front Left Wheel", -10299905, "Vehicle zone: front-left wheel", "front left", "frontleft", "fl wheel"),
        new DiagramZoneSpec("FRONT_RIGHT_WHEEL", "Front Right Wheel", -19372, "Vehicle zone: front-right wheel", "front right", "frontright", "fr wheel"),
        new DiagramZoneSpec("MID_LEFT_WHEEL", "Mid Left Wheel", -10967297, "Vehicle zone: mid-left wheel", "mid left", "middle left", "ml wheel"),
        new DiagramZoneSpec("MID_RIGHT_WHEEL", "Mid Right Wheel", -24722, "Vehicle zone: mid-right wheel", "mid right", "middle right", "mr wheel"),
        new DiagramZoneSpec("REAR_LEFT_WHEEL", "Rear Left Wheel", -9508952, "Vehicle zone: rear-left wheel", "rear left", "back left", "rl wheel"),
        new DiagramZoneSpec("REAR_RIGHT_WHEEL", "Rear Right Wheel", -10850, "Vehicle zone: rear-right wheel", "rear right", "back right", "rr wheel"));

    /**
     * Scans DIAGRAM_ZONE_SPECS in order and returns the first spec whose key, label or any alias
     * normalizes to the same token. So "left-wing" and "Left Wing" resolve alike. Input with no
     * letters or digits, or null, returns null before any spec is compared.
     */
    @Nullable private static DiagramZoneSpec diagramZoneSpec(@Nullable String raw) {
        String normalized = normalizeDiagramToken(raw);
        if (normalized.isEmpty()) {
            return null;
        }
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            if (normalized.equals(normalizeDiagramToken(spec.key))) {
                return spec;
            }
            if (normalized.equals(normalizeDiagramToken(spec.label))) {
                return spec;
            }
            for (String alias : spec.aliases) {
                if (normalized.equals(normalizeDiagramToken(alias))) {
                    return spec;
                }
            }
        }
        return null;
    }

    /**
     * The family is decided by the canonical key alone, case-sensitively, and never by the label
     * or aliases.
     */
    private static boolean isOtomobilDiagramZone(DiagramZoneSpec spec) {
        return spec.key.endsWith("_WHEEL");
    }

    /**
     * A non-empty zoneKey always wins. If it matches no spec, the result is null with no fallback
     * to the label. Without a zoneKey, only system-owned groups fall back to resolving their
     * label; user groups then have no zone.
     */
    @Nullable
    private static DiagramZoneSpec resolveDiagramZoneForGroup(FccGroup group) {
        if (!group.zoneKey().isEmpty()) {
            return diagramZoneSpec(group.zoneKey());
        }
        if (group.systemOwned()) {
            return diagramZoneSpec(group.label());
        }
        return null;
    }

    /**
     * True when any group with at least one device resolves to a zone in the requested family.
     * Groups with no devices never count, so emptying a family's groups stops it from blocking the
     * other family.
     */
    private boolean hasDiagramFamilyPopulation(boolean otomobil) {
        for (FccGroup group : groups) {
            if (group.deviceIds().isEmpty()) {
                continue;
            }
            DiagramZoneSpec spec = resolveDiagramZoneForGroup(group);
            if (spec == null) {
                continue;
            }
            if (isOtomobilDiagramZone(spec) == otomobil) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two full scans of groups, one per family. True only when both families have a populated
     * group at the same time.
     */
    private boolean hasMixedDiagramFamilies() {
        return hasDiagramFamilyPopulation(false) && hasDiagramFamilyPopulation(true);
    }

    /**
     * A spec is blocked only by the opposite family. For example, assigning a "_WHEEL" zone is
     * refused while any non-wheel zone group holds a device. Populated groups of the spec's own
     * family never block it.
     */
    private boolean canAssignDiagramZone(DiagramZoneSpec spec) {
        return !hasDiagramFamilyPopulation(!isOtomobilDiagramZone(spec));
    }

    /**
     * The message names the family that is doing the blocking: for a wheel spec, that is the
     * Airship layout.
     */
    private String layoutConflictReasonFor(DiagramZoneSpec spec) {
        return isOtomobilDiagramZone(spec)
                ? "Airship Layout is already populated. Reset it before assigning Ground zones."
                : "Ground Layout is already populated. Reset it before assigning Airship zones.";
    }

    /**
     * The fixed prefix is what lets clearLayoutConflictWarning recognize and clear only its own
     * messages.
     */
    private void recordLayoutConflictWarning(String message) {
        lastWarning = "Diagram conflict: " + message;
    }

    private void clearLayoutConflictWarning() {
        if (lastWarning != null && lastWarning.startsWith("Diagram conflict:")) {
            lastWarning = null;
        }
    }

    // Lower-cases and keeps only letters and digits so labels compare loosely.
    private static String normalizeDiagramToken(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale. The
        // filter below then strips spaces and punctuation, so "Left-Wing 2" becomes "leftwing2".
        // Character.isLetterOrDigit also keeps non-ASCII letters.
        String lowered = raw.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lowered.length());
        for (int i = 0; i < lowered.length(); i++) {
            char ch = lowered.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Merges deviceIds into the first group matching the spec. New ids are appended after the
     * existing ones, and ids already present are skipped. The group's id, label, colour and hidden
     * flag are kept, and an empty note is filled from the spec. With no match, a visible,
     * system-owned group is created from the spec under a random id and returned.
     */
    private UUID ensureDiagramGroup(DiagramZoneSpec spec, List<UUID> deviceIds) {
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            if (diagramGroupMatches(spec, group)) {
                List<UUID> mergedIds = new ArrayList<>(group.deviceIds());
                for (UUID deviceId : deviceIds) {
                    if (!mergedIds.contains(deviceId)) {
                        mergedIds.add(deviceId);
                    }
                }
                // A system-owned group is rewritten to the spec's canonical key, even if it was
                // matched only by an alias label. A user group keeps its own zoneKey, which may be
                // empty.
                String mergedZoneKey = group.systemOwned() ? spec.key : group.zoneKey();
                // A user group becomes system-owned only if its zoneKey already equals the spec
                // key, ignoring case. Groups matched only by label stay user-owned.
                boolean mergedSystemOwned = group.systemOwned() || spec.key.equalsIgnoreCase(group.zoneKey());
                // FccGroup is rebuilt and stored at the same index rather than mutated, so the
                // returned id stays valid.
                groups.set(i, new FccGroup(group.id(), group.label(), group.colorArgb(), mergedIds,
                        group.hidden(), group.note().isEmpty() ? spec.note : group.note(),
                        mergedZoneKey, mergedSystemOwned));
                return group.id();
            }
        }
        UUID id = UUID.randomUUID();
        groups.add(new FccGroup(id, spec.label, spec.colorArgb, deviceIds,
                false, spec.note, spec.key, true));
        return id;
    }

    /**
     * An exact zoneKey match, ignoring case, is tried first. Otherwise the label is compared
     * loosely, so a group carrying a different non-empty zoneKey can still match by its label.
     */
    private static boolean diagramGroupMatches(DiagramZoneSpec spec, FccGroup group) {
        if (!group.zoneKey().isEmpty() && group.zoneKey().equalsIgnoreCase(spec.key)) {
            return true;
        }
        return diagramGroupMatches(spec, group.label());
    }

    /**
     * Same key, label and alias comparison as diagramZoneSpec, but against a single spec. A null
     * label normalizes like any other text and is not rejected.
     */
    private static boolean diagramGroupMatches(DiagramZoneSpec spec, String rawLabel) {
        String normalized = normalizeDiagramToken(rawLabel);
        if (normalized.equals(normalizeDiagramToken(spec.key))) {
            return true;
        }
        if (normalized.equals(normalizeDiagramToken(spec.label))) {
            return true;
        }
        for (String alias : spec.aliases) {
            if (normalized.equals(normalizeDiagramToken(alias))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a free-form zone name and ensures its group exists without adding devices. An
     * unrecognized name throws IllegalArgumentException instead of creating a group.
     */
    private UUID ensureDiagramGroup(String rawLabel) {
        DiagramZoneSpec spec = diagramZoneSpec(rawLabel);
        if (spec == null) {
            throw new IllegalArgumentException("Unknown diagram zone " + rawLabel);
        }
        return ensureDiagramGroup(spec, List.of());
    }

    /**
     * The three axis controls are the first templates ensured because their ids are handed to
     * every zone's route sync. All three are bound to the range -1..1 with neutral 0: thrust and
     * yaw use a SOFT curve, levitation uses LINEAR. The Gas Signal Lever removal runs before any
     * template is ensured, so removing it cannot shift the list indices those ids are.
     */
    private void syncDiagramCockpitControls() {
        // The boolean result is not needed here; the removal itself is the point.
        removeLegacyGasSignalControl();
        int thrustId = ensureTemplateControl("Thrust Lever", new String[] { "Thrust", "Throttle" },
                FccWidgetType.LEVER, true, -1.0d, 1.0d, 0.0d, FccCurveType.SOFT, "thrust",
                FccControlRole.THRUST, "", true);
        int liftId = ensureTemplateControl("Levitation Dial", new String[] { "Lift", "Levitation Trim" },
                FccWidgetType.DIAL, true, -1.0d, 1.0d, 0.0d, FccCurveType.LINEAR, "levitation",
                FccControlRole.LIFT, "", true);
        int yawId = ensureTemplateControl("Yaw Wheel", new String[] { "Yaw", "Wheel" },
                FccWidgetType.WHEEL, true, -1.0d, 1.0d, 0.0d, FccCurveType.SOFT, "yaw",
                FccControlRole.YAW, "", true);
        ensureFlipPreventionControl();
        ensureBayOpenControl();
        ensureBombSafetyControl();
        ensureBombDropControl();
        ensureVehicleModeControls();

        // Every spec gets a switch control, even when no group exists for it. Routes are synced
        // only for zones that already have a group.
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            ensureDiagramZoneSwitchControl(spec);
            UUID groupId = findDiagramGroupId(spec);
            if (groupId != null) {
                syncDiagramRoutesForZone(spec, groupId, thrustId, liftId, yawId);
            }
        }
    }

    /**
     * Removes every control labelled "Gas Signal Lever", ignoring case, together with its stored
     * value. Iterator.remove avoids a ConcurrentModificationException while walking the list.
     * Returns whether anything was removed.
     */
    private boolean removeLegacyGasSignalControl() {
        boolean removed = false;
        Iterator<FccCompositeControl> iterator = controls.iterator();
        while (iterator.hasNext()) {
            FccCompositeControl control = iterator.next();
            if (!"Gas Signal Lever".equalsIgnoreCase(control.label())) {
                continue;
            }
            controlValues.remove(control.id());
            iterator.remove();
            removed = true;
        }
        return removed;
    }

    /**
     * Returns the id of the first group, in list order, that matches by zoneKey or loose label.
     */
    @Nullable
    private UUID findDiagramGroupId(DiagramZoneSpec spec) {
        for (FccGroup group : groups) {
            if (diagramGroupMatches(spec, group)) {
                return group.id();
            }
        }
        return null;
    }

    /**
     * Both paths make the same template call: a TOGGLE labelled with switchLabel(), range 0..1 and
     * neutral 0. It has role ZONE_SWITCH, is bound to spec.key and takes the aliases "Switch X"
     * and "X Toggle". The loop only decides which identical call is reached.
     */
    private int ensureDiagramZoneSwitchControl(DiagramZoneSpec spec) {
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (control.role() == FccControlRole.ZONE_SWITCH
                    && spec.key.equalsIgnoreCase(control.zoneKey())) {
                return ensureTemplateControl(spec.switchLabel(),
                        new String[] { "Switch " + spec.label, spec.label + " Toggle" },
                        FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                        FccCurveType.LINEAR, "overhead_switch", FccControlRole.ZONE_SWITCH, spec.key, true);
            }
        }
        return ensureTemplateControl(spec.switchLabel(),
                new String[] { "Switch " + spec.label, spec.label + " Toggle" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.ZONE_SWITCH, spec.key, true);
    }

    /**
     * findFlipPreventionControl finds this control by a token heuristic, not by the aliases listed
     * here.
     */
    private int ensureFlipPreventionControl() {
        return ensureTemplateControl("Flip Prevention Switch",
                new String[] { "Flip Prevention", "Flip Preventation", "Anti Flip Switch", "Stability Guard" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "warning_switch", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Its label satisfies looksBayOpenLabel, so a redstone output defaults to TOGGLE_STATE for it.
     */
    private int ensureBayOpenControl() {
        return ensureTemplateControl("Bay Open Switch",
                new String[] { "Bay Open", "Bomb Bay", "Bomb Bay Door", "Bay Door Switch" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "bay_switch", FccControlRole.SYSTEM, "", true);
    }

    private int ensureBombSafetyControl() {
        return ensureTemplateControl("Bomb Safety Switch",
                new String[] { "Bomb Safety", "Bomb Arm Safety", "Drop Safety", "Release Safety" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "warning_switch", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Its label satisfies looksBombDropLabel, so a redstone output defaults to PULSE_EVENT for it.
     */
    private int ensureBombDropControl() {
        return ensureTemplateControl("Bomb Drop Button",
                new String[] { "Bomb Drop", "Drop Bomb", "Bomb Release", "Release Button" },
                FccWidgetType.BUTTON, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "drop_button", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Every toggle here uses range 0..1 with neutral 0, so each starts below the 0.5 midpoint. The
     * dials carry their own min, max and neutral: Evade Radius 10..36 (22), Approach Distance
     * 50..800 (200), Announcement Interval 50..1000 (250) and Reverse Time 2..10 (4). The returned
     * ids are discarded.
     */
    private void ensureVehicleModeControls() {
        ensureTemplateControl("Drive Mode 4x4 Switch",
                new String[] { "4x4", "AWD", "All Wheel Drive" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Drive Mode 2x4 Front Switch",
                new String[] { "2x4 Front", "Front Drive" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Drive Mode 2x4 Rear Switch",
                new String[] { "2x4 Rear", "Rear Drive" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steer Mode Front Switch",
                new String[] { "Front Steer", "Normal Steering" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steer Mode All-Wheel Switch",
                new String[] { "All Wheel Steer", "4WS" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steer Mode Crab Switch",
                new String[] { "Crab Turn", "Crab Steering" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Diff Lock Rear Switch",
                new String[] { "Diff Rear", "Rear Diff Lock" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Diff Lock Full Switch",
                new String[] { "Diff Full", "Full Diff Lock" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Mid Axle Drive Switch",
                new String[] { "Mid Axle Drive", "Mid Axle" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Steering Invert Switch",
                new String[] {"Steering Invert", "Steer Invert", "Invert Steering"},
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Auto Drive Switch",
                new String[] { "Auto Drive", "Self Drive", "Self Driving" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Pathfinder Auto Drive Switch",
                new String[] { "Pathfinder Auto Drive", "Pathfinder Drive", "Pathfinder Mode", "Pathfinder Auto" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Nav Table Auto Drive Switch",
                new String[] { "Nav Table Auto Drive", "Nav Auto Drive", "Nav Table Drive", "Nav Auto" },
                FccWidgetType.TOGGLE, false, 0.0d, 1.0d, 0.0d,
                FccCurveType.LINEAR, "overhead_switch", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Evade Radius Dial",
                new String[] { "Evade Radius", "Auto Evade Radius", "Avoid Radius" },
                FccWidgetType.DIAL, false, VEHICLE_AUTO_EVADE_RADIUS_MIN, VEHICLE_AUTO_EVADE_RADIUS_MAX, VEHICLE_AUTO_EVADE_RADIUS_DEFAULT,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Approach Distance Dial",
                new String[] { "Approach Distance", "Slowdown Distance", "Arrival Slowdown" },
                FccWidgetType.DIAL, false, AUTO_APPROACH_DISTANCE_MIN, AUTO_APPROACH_DISTANCE_MAX, AUTO_APPROACH_DISTANCE_DEFAULT,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Announcement Interval Dial",
                new String[] { "Announcement Interval", "Announce Every", "Assistant Interval" },
                FccWidgetType.DIAL, false, AUTO_ANNOUNCE_INTERVAL_MIN, AUTO_ANNOUNCE_INTERVAL_MAX, AUTO_ANNOUNCE_INTERVAL_DEFAULT,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Reverse Time Dial",
                new String[] { "Reverse Time", "Reverse Duration", "Unstick Reverse Time" },
                FccWidgetType.DIAL, false, AUTO_REVERSE_TIME_MIN_SECONDS, AUTO_REVERSE_TIME_MAX_SECONDS, AUTO_REVERSE_TIME_DEFAULT_SECONDS,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Repeats, with identical arguments, the last three dial templates from
     * ensureVehicleModeControls.
     */
    private void ensureAutoAssistTuningControls() {
        ensureTemplateControl("Approach Distance Dial",
                new String[] { "Approach Distance", "Slowdown Distance", "Arrival Slowdown" },
                FccWidgetType.DIAL, false, AUTO_APPROACH_DISTANCE_MIN, AUTO_APPROACH_DISTANCE_MAX, AUTO_APPROACH_DISTANCE_DEFAULT,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Announcement Interval Dial",
                new String[] { "Announcement Interval", "Announce Every", "Assistant Interval" },
                FccWidgetType.DIAL, false, AUTO_ANNOUNCE_INTERVAL_MIN, AUTO_ANNOUNCE_INTERVAL_MAX, AUTO_ANNOUNCE_INTERVAL_DEFAULT,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
        ensureTemplateControl("Reverse Time Dial",
                new String[] { "Reverse Time", "Reverse Duration", "Unstick Reverse Time" },
                FccWidgetType.DIAL, false, AUTO_REVERSE_TIME_MIN_SECONDS, AUTO_REVERSE_TIME_MAX_SECONDS, AUTO_REVERSE_TIME_DEFAULT_SECONDS,
                FccCurveType.LINEAR, "tuning_dial", FccControlRole.SYSTEM, "", true);
    }

    /**
     * Matches when the token contains "flip" together with "prevent" or "guard". "Flip
     * Preventation" matches through "prevent", but "Anti Flip Switch" does not, because it
     * contains neither word.
     */
    @Nullable
    private FccCompositeControl findFlipPreventionControl() {
        for (FccCompositeControl control : controls) {
            String token = normalizeDiagramToken(control.label());
            if (token.contains("flip") && (token.contains("prevent") || token.contains("guard"))) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccCompositeControl findBayOpenControl() {
        for (FccCompositeControl control : controls) {
            if (looksBayOpenLabel(control.label())) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccCompositeControl findBombDropControl() {
        for (FccCompositeControl control : controls) {
            if (looksBombDropLabel(control.label())) {
                return control;
            }
        }
        return null;
    }

    /**
     * Two rules are checked per control, in list order: "bomb" with "safety" or "arm", or "drop"
     * with "safety". "Bomb Arm Safety" becomes "bombarmsafety" and matches the first rule.
     */
    @Nullable
    private FccCompositeControl findBombSafetyControl() {
        for (FccCompositeControl control : controls) {
            String token = normalizeDiagramToken(control.label());
            if (token.contains("bomb") && (token.contains("safety") || token.contains("arm"))) {
                return control;
            }
            if (token.contains("drop") && token.contains("safety")) {
                return control;
            }
        }
        return null;
    }

    /**
     * "bombbay" catches "Bomb Bay" once the spaces are stripped. Otherwise "bay" must appear with
     * "open" or "door", as in "Bay Door Switch", which becomes "baydoorswitch".
     */
    private static boolean looksBayOpenLabel(@Nullable String label) {
        String token = normalizeDiagramToken(label);
        return token.contains("bombbay") || (token.contains("bay") && (token.contains("open") || token.contains("door")));
    }

    /**
     * && binds tighter than ||, so this reads as (bomb and (drop or release)) or "dropper"
     * anywhere or a label that is exactly "drop". For example, "Bomb Release" matches through
     * "bomb" and "release".
     */
    private static boolean looksBombDropLabel(@Nullable String label) {
        String token = normalizeDiagramToken(label);
        return token.contains("bomb") && (token.contains("drop") || token.contains("release"))
                || token.contains("dropper")
                || token.equals("drop");
    }

    /**
     * The bay check runs first, so a label that satisfies both rules gets TOGGLE_STATE. A null
     * control, or any other label, falls back to SIGNAL_LEVEL.
     */
    private static FccOutputType defaultRedstoneOutputType(@Nullable FccCompositeControl control) {
        if (control != null) {
            if (looksBayOpenLabel(control.label())) {
                return FccOutputType.TOGGLE_STATE;
            }
            if (looksBombDropLabel(control.label())) {
                return FccOutputType.PULSE_EVENT;
            }
        }
        return FccOutputType.SIGNAL_LEVEL;
    }

    /**
     * With range 0..1, the midpoint is 0 + (1 - 0) * 0.5 = 0.5. A control with no stored value
     * falls back to its neutral 0 and reads as off. No matching control also means off.
     */
    private boolean isFlipPreventionEnabled() {
        FccCompositeControl control = findFlipPreventionControl();
        if (control == null) {
            return false;
        }
        double midpoint = control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5d;
        return controlValues.getOrDefault(control.id(), control.neutralValue()) >= midpoint;
    }

    /**
     * The role check short-circuits. Otherwise the label heuristics are tried against every zone
     * spec.
     */
    private boolean isDiagramZoneSwitchControl(FccCompositeControl control) {
        if (control.role() == FccControlRole.ZONE_SWITCH) {
            return true;
        }
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            if (isDiagramZoneSwitchControl(control, spec)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on the role and zoneKey, or on a label that normalizes to "X Switch" or "Switch X".
     * As a last rule, the label must contain "switch" and also match the zone loosely as a whole.
     */
    private boolean isDiagramZoneSwitchControl(FccCompositeControl control, DiagramZoneSpec spec) {
        if (control.role() == FccControlRole.ZONE_SWITCH && spec.key.equalsIgnoreCase(control.zoneKey())) {
            return true;
        }
        String token = normalizeDiagramToken(control.label());
        return token.equals(normalizeDiagramToken(spec.switchLabel()))
                || token.equals(normalizeDiagramToken("Switch " + spec.label))
                || (token.contains("switch") && diagramGroupMatches(spec, control.label()));
    }

    /**
     * Returns the first control in list order; a switch bound by role is not preferred over one
     * matched by label.
     */
    @Nullable
    private FccCompositeControl findDiagramZoneSwitchControl(DiagramZoneSpec spec) {
        for (FccCompositeControl control : controls) {
            if (isDiagramZoneSwitchControl(control, spec)) {
                return control;
            }
        }
        return null;
    }

    /**
     * The zone is resolved from the group's label only, not its zoneKey. Groups whose label names
     * no zone, and zones with no switch, always count as enabled. Otherwise the route is on when
     * the switch value reaches the midpoint, for example 0.5 on a 0..1 toggle.
     */
    private boolean isZoneRouteEnabled(FccGroup group) {
        DiagramZoneSpec spec = diagramZoneSpec(group.label());
        if (spec == null) {
            return true;
        }
        FccCompositeControl switchControl = findDiagramZoneSwitchControl(spec);
        if (switchControl == null) {
            return true;
        }
        double midpoint = switchControl.inputMin() + (switchControl.inputMax() - switchControl.inputMin()) * 0.5d;
        return controlValues.getOrDefault(switchControl.id(), switchControl.neutralValue()) >= midpoint;
    }

    /**
     * The three indices are positions in controls for the primary, secondary and tertiary cockpit
     * controls. The zone key decides which of them gets a template route for the group.
     */
    private void syncDiagramRoutesForZone(DiagramZoneSpec spec, UUID groupId, int primaryControlIndex, int secondaryControlIndex, int tertiaryControlIndex) {
        switch (spec.key()) {
            case "BACK_MAIN_THRUST" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.65D, 0.0D, -1.0D, 1.0D, true);
            case "FRONT_MAIN_THRUST" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
            case "MAIN_THRUST" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.55D, 0.0D, -1.0D, 1.0D, true);
            // Left and right share the same primary value of 0.45 but get mirrored tertiary values
            // of 0.55 and -0.55. These opposite signs on left and right groups are the pattern
            // hasDifferentialYawRoutes looks for.
            case "LEFT_THRUST", "LEFT_PROPELLERS" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, 0.55D, 0.0D, -0.65D, 0.65D, true);
            }
            case "RIGHT_THRUST", "RIGHT_PROPELLERS" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.45D, 0.0D, -1.0D, 1.0D, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, -0.55D, 0.0D, -0.65D, 0.65D, true);
            }
            // Descent uses the same secondary control as levitation, but with a negative value of
            // -0.5.
            case "UPWARD_LEVITATION" -> upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.RPM_SCALE, 1.0D, 0.0D, 0.0D, 1.0D, false);
            case "DOWNWARD_DESCENSION" -> upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.RPM_SCALE, -0.5D, 0.0D, 0.0D, 1.0D, false);
            case "FINS" -> {
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.ANGLE_OFFSET, 24.0D, 0.0D, -45.0D, 45.0D, false);
                upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.ANGLE_OFFSET, 12.0D, 0.0D, -35.0D, 35.0D, false);
            }
            case "STEAM_BURNER" -> upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.SIGNAL_LEVEL, 15.0D, 0.0D, 0.0D, 15.0D, false);
            // Wheel zones use the overload with a second trailing boolean. Front wheels also get a
            // smaller mirrored tertiary delta of 0.3 and -0.3.
            case "FRONT_LEFT_WHEEL" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.55D, 0.0D, -1.0D, 1.0D, true, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, 0.3D, 0.0D, -0.45D, 0.45D, true);
            }
            case "FRONT_RIGHT_WHEEL" -> {
                upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.55D, 0.0D, -1.0D, 1.0D, true, true);
                upsertTemplateRoute(tertiaryControlIndex, groupId, FccOutputType.RPM_DELTA, -0.3D, 0.0D, -0.45D, 0.45D, true);
            }
            case "MID_LEFT_WHEEL", "MID_RIGHT_WHEEL" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.42D, 0.0D, -1.0D, 1.0D, true, true);
            case "REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL" -> upsertTemplateRoute(primaryControlIndex, groupId, FccOutputType.RPM_SCALE, 0.52D, 0.0D, -1.0D, 1.0D, true, true);
            // Unlisted keys get a SIGNAL_LEVEL route on the secondary control only when the group
            // has a redstone link device. Otherwise they get no template route at all.
            default -> {
                if (groupHasRedstoneLinkDevice(groupId)) {
                    upsertTemplateRoute(secondaryControlIndex, groupId, FccOutputType.SIGNAL_LEVEL, 15.0D, 0.0D, 0.0D, 15.0D, false);
                }
            }
        }

        // Runs for every key, including the default case, so each synced zone ends up with its
        // enable gate even when it has no template route.
        syncDiagramSwitchRoute(spec, groupId);
    }

    /**
     * The changed flag from the metadata sync is discarded here.
     */
    private void syncDiagramSwitchRoute(DiagramZoneSpec spec, UUID groupId) {
        syncDiagramSwitchMetadataRoute(spec, groupId);
    }

    /**
     * Zones whose group cannot be found are skipped. The result is true when any zone's switch
     * control was created or rewritten.
     */
    private boolean repairDiagramSwitchMetadataRoutes() {
        boolean repaired = false;
        for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
            UUID groupId = findDiagramGroupId(spec);
            if (groupId == null) {
                continue;
            }
            repaired |= syncDiagramSwitchMetadataRoute(spec, groupId);
        }
        return repaired;
    }

    /**
     * Leaves exactly one gate route for groupId on the zone's switch control and does not touch
     * routes to other groups. A route counts as gate-like if its kind is ZONE_GATE or its output
     * is TOGGLE_STATE. Example: routes [RPM_SCALE→g, TOGGLE_STATE→g, ZONE_GATE→g] become one
     * canonical gate that keeps the second route's id, and changed is true.
     */
    private boolean syncDiagramSwitchMetadataRoute(DiagramZoneSpec spec, UUID groupId) {
        int originalControlCount = controls.size();
        int controlIndex = ensureDiagramZoneSwitchControl(spec);
        // A negative or out-of-range index means no switch control is available, so nothing is
        // written.
        if (controlIndex < 0 || controlIndex >= controls.size()) {
            return false;
        }
        FccCompositeControl existing = controls.get(controlIndex);
        List<FccControlRoute> nextRoutes = new ArrayList<>();
        // If the ensure call appended a new switch control, the list grew, and that alone counts
        // as a change.
        boolean changed = controls.size() != originalControlCount;
        boolean sawGateRoute = false;
        for (FccControlRoute route : existing.routes()) {
            if (!route.targetGroupId().equals(groupId)) {
                nextRoutes.add(route);
                continue;
            }
            // Keep only the first gate-like route for this group; drop everything else targeting it
            if ((route.routeKind() != FccRouteKind.ZONE_GATE && route.outputType() != FccOutputType.TOGGLE_STATE) || sawGateRoute) {
                changed = true;
                continue;
            }

            // Reuses the existing route id, so anything keyed by route id still resolves after
            // normalisation.
            FccControlRoute normalized = switchGateRoute(route.id(), groupId);
            nextRoutes.add(normalized);
            sawGateRoute = true;
            // Only fields compared by sameSwitchGateRoute count as a change, so a gate differing
            // just in its note or overrides is not rewritten.
            changed |= !sameSwitchGateRoute(route, normalized);
        }
        if (!sawGateRoute) {
            // No gate-like route to this group was found, so a fresh gate with a random id is
            // appended.
            nextRoutes.add(switchGateRoute(UUID.randomUUID(), groupId));
            changed = true;
        }
        if (changed) {
            controls.set(controlIndex, copyControl(existing, existing.label(), existing.widgetType(), nextRoutes));
        }
        return changed;
    }

    /**
     * Canonical enable gate: TOGGLE_STATE, scale 1, offset 0, clamp 0..1, no invert, no reverse,
     * system-owned ZONE_GATE.
     */
    private static FccControlRoute switchGateRoute(UUID routeId, UUID groupId) {
        return new FccControlRoute(
                routeId,
                groupId,
                FccOutputType.TOGGLE_STATE,
                1.0D,
                0.0D,
                0.0D,
                1.0D,
                false,
                false,
                null,
                null,
                "Zone enable gate",
                FccRouteKind.ZONE_GATE,
                true
        );
    }

    /**
     * Doubles are compared within 1e-9. The id, note and angle or rate overrides are ignored.
     */
    private static boolean sameSwitchGateRoute(FccControlRoute existing, FccControlRoute normalized) {
        return existing.outputType() == normalized.outputType()
                && existing.targetGroupId().equals(normalized.targetGroupId())
                && Math.abs(existing.scale() - normalized.scale()) < 1.0E-9
                && Math.abs(existing.offset() - normalized.offset()) < 1.0E-9
                && Math.abs(existing.minClamp() - normalized.minClamp()) < 1.0E-9
                && Math.abs(existing.maxClamp() - normalized.maxClamp()) < 1.0E-9
                && existing.invert() == normalized.invert()
                && existing.reverseAllowed() == normalized.reverseAllowed()
                && existing.routeKind() == normalized.routeKind()
                && existing.systemOwned() == normalized.systemOwned();
    }

    /**
     * Applies only to system-owned controls that are not zone switches. Routes get reverse enabled
     * where a control steers differentially, drives thrust or can command reverse, and thrust RPM
     * routes are widened to a -1..1 clamp. Yaw controls are rebuilt as a wheel and thrust controls
     * as a lever when their widget settings differ from the canonical ones.
     */
    private boolean repairCockpitControlRoles() {
        // An id-to-label lookup used by the left, right, yaw and thrust label checks.
        Map<UUID, String> groupLabels = new LinkedHashMap<>();
        for (FccGroup group : groups) {
            groupLabels.put(group.id(), group.label());
        }

        boolean repaired = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            if (!control.systemOwned() || isDiagramZoneSwitchControl(control)) {
                continue;
            }

            boolean hasDifferentialYaw = hasDifferentialYawRoutes(control, groupLabels);
            boolean isThrustControl = isThrustControl(control);
            List<FccControlRoute> updatedRoutes = new ArrayList<>(control.routes().size());
            boolean routesChanged = false;
            for (FccControlRoute route : control.routes()) {
                // Any one of these three conditions requires the route to allow reverse.
                boolean requiresReverse = (hasDifferentialYaw && isYawRpmRoute(route, groupLabels))
                        || (isThrustControl && isThrustRpmRoute(route, groupLabels))
                        || canRouteCommandReverse(control, route);
                // Widening applies only when a clamp is more than 1e-6 off. Example: minClamp 0,
                // maxClamp 1 gives |0+1| = 1, so the route is rebuilt with -1..1.
                boolean requiresFullRange = isThrustControl
                        && isThrustRpmRoute(route, groupLabels)
                        && (Math.abs(route.minClamp() + 1.0D) > 0.000001D || Math.abs(route.maxClamp() - 1.0D) > 0.000001D);
                // Routes that already allow reverse and already have the full range are passed
                // through unchanged.
                if ((requiresReverse && !route.reverseAllowed()) || requiresFullRange) {
                    FccControlRoute fixedRoute = route;
                    if (requiresFullRange) {
                        fixedRoute = new FccControlRoute(
                                fixedRoute.id(),
                                fixedRoute.targetGroupId(),
                                fixedRoute.outputType(),
                                fixedRoute.scale(),
                                fixedRoute.offset(),
                                -1.0D,
                                1.0D,
                                fixedRoute.invert(),
                                fixedRoute.reverseAllowed(),
                                fixedRoute.angleLimitOverride(),
                                fixedRoute.rateLimitOverride(),
                                fixedRoute.note(),
                                fixedRoute.routeKind(),
                                fixedRoute.systemOwned()
                        );
                    }
                    // The clamp rebuild copied the old reverse flag, so reverse is checked again
                    // on fixedRoute.
                    if (requiresReverse && !fixedRoute.reverseAllowed()) {
                        fixedRoute = copyRouteReverseAllowed(fixedRoute, true);
                    }
                    updatedRoutes.add(fixedRoute);
                    routesChanged = true;
                } else {
                    updatedRoutes.add(route);
                }
            }

            // Canonical yaw widget: spring-centred WHEEL, input -1..1, neutral 0, SOFT curve,
            // "yaw" theme. Any deviation triggers a rebuild.
            boolean widgetNeedsRepair = hasDifferentialYaw && (
                    control.widgetType() != FccWidgetType.WHEEL
                    || !control.springCentered()
                    || Math.abs(control.inputMin() + 1.0D) > 0.000001D
                    || Math.abs(control.inputMax() - 1.0D) > 0.000001D
                    || Math.abs(control.neutralValue()) > 0.000001D
                    || control.curveType() != FccCurveType.SOFT
                    || !control.animationTheme().equals("yaw"));
            // Canonical thrust widget: the same ranges and curve, but a LEVER with the "thrust"
            // theme.
            boolean thrustWidgetNeedsRepair = isThrustControl && (
                    control.widgetType() != FccWidgetType.LEVER
                    || !control.springCentered()
                    || Math.abs(control.inputMin() + 1.0D) > 0.000001D
                    || Math.abs(control.inputMax() - 1.0D) > 0.000001D
                    || Math.abs(control.neutralValue()) > 0.000001D
                    || control.curveType() != FccCurveType.SOFT
                    || !control.animationTheme().equals("thrust"));

            if (widgetNeedsRepair || thrustWidgetNeedsRepair || routesChanged) {
                // If a control is both differential yaw and thrust, the yaw rebuild wins and the
                // thrust settings are not applied in this pass.
                if (widgetNeedsRepair) {
                    controls.set(i, copyControlWithSettings(
                            control,
                            control.label(),
                            FccWidgetType.WHEEL,
                            true,
                            -1.0D,
                            1.0D,
                            0.0D,
                            FccCurveType.SOFT,
                            "yaw",
                            updatedRoutes
                    ));
                    // The stored value is reset to the new neutral 0 so it matches the rebuilt
                    // range.
                    controlValues.put(control.id(), 0.0D);
                } else if (thrustWidgetNeedsRepair) {
                    // The thrust rebuild also renames the control to "Thrust Lever", while the yaw
                    // rebuild keeps its label.
                    controls.set(i, copyControlWithSettings(
                            control,
                            "Thrust Lever",
                            FccWidgetType.LEVER,
                            true,
                            -1.0D,
                            1.0D,
                            0.0D,
                            FccCurveType.SOFT,
                            "thrust",
                            updatedRoutes
                    ));
                    controlValues.put(control.id(), 0.0D);
                } else {
                    // Only the routes changed, so the widget settings are kept.
                    controls.set(i, copyControl(control, control.label(), control.widgetType(), updatedRoutes));
                }
                repaired = true;
            }
        }
        return repaired;
    }

    /**
     * Creates any missing special control first, so the repairs below can find them. Pruning runs
     * last, after every step that adds or rewrites routes.
     */
    private boolean runWorkbenchReconcilePass() {
        boolean changed = false;
        // The index returned by each ensure call is ignored here. Creating a control is counted as
        // a change.
        if (findFlipPreventionControl() == null) {
            ensureFlipPreventionControl();
            changed = true;
        }
        if (findBayOpenControl() == null) {
            ensureBayOpenControl();
            changed = true;
        }
        if (findBombSafetyControl() == null) {
            ensureBombSafetyControl();
            changed = true;
        }
        if (findBombDropControl() == null) {
            ensureBombDropControl();
            changed = true;
        }
        // The non-short-circuit |= makes every repair run, even after an earlier one reports a
        // change.
        changed |= repairDiagramSwitchMetadataRoutes();
        changed |= repairCockpitControlRoles();
        changed |= repairRedstoneLinkRoutes();
        changed |= pruneWorkbenchIntegrity();
        return changed;
    }

    /**
     * Works in two phases. First, existing bay-open and bomb-drop controls have their routes to
     * redstone link groups converted to the binary output type. Then every link group whose text
     * matches gets one normalised binary route on the matching control.
     */
    private boolean repairRedstoneLinkRoutes() {
        boolean changed = false;

        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            FccOutputType desiredBinaryType = null;
            // A label matching both checks is treated as bay-open (TOGGLE_STATE), because that
            // test comes first.
            if (looksBayOpenLabel(control.label())) {
                desiredBinaryType = FccOutputType.TOGGLE_STATE;
            } else if (looksBombDropLabel(control.label())) {
                desiredBinaryType = FccOutputType.PULSE_EVENT;
            }

            if (desiredBinaryType == null) {
                continue;
            }

            List<FccControlRoute> updatedRoutes = new ArrayList<>(control.routes().size());
            boolean changedRoutes = false;
            for (FccControlRoute route : control.routes()) {
                // Only routes to groups with a redstone link device are converted. Routes to other
                // groups keep their output type.
                if (groupHasRedstoneLinkDevice(route.targetGroupId()) && route.outputType() != desiredBinaryType) {
                    updatedRoutes.add(copyRouteWithOutputDefaults(route, desiredBinaryType));
                    changedRoutes = true;
                } else {
                    updatedRoutes.add(route);
                }
            }
            if (changedRoutes) {
                controls.set(i, copyControl(control, control.label(), control.widgetType(), updatedRoutes));
                changed = true;
            }
        }

        // These indices stay valid through the loop below, because ensureBinaryRedstoneRoute only
        // replaces elements with set.
        int bayOpenIndex = ensureBayOpenControl();
        int bombDropIndex = ensureBombDropControl();
        for (FccGroup group : groups) {
            if (!groupHasRedstoneLinkDevice(group.id())) {
                continue;
            }

            // Label, note and zone key are joined into one token, so a group matching both words
            // gets a route on both controls.
            String token = normalizeDiagramToken(group.label() + " " + group.note() + " " + group.zoneKey());
            if (looksBayOpenLabel(token)) {
                changed |= ensureBinaryRedstoneRoute(bayOpenIndex, group.id(), FccOutputType.TOGGLE_STATE);
            }
            if (looksBombDropLabel(token)) {
                changed |= ensureBinaryRedstoneRoute(bombDropIndex, group.id(), FccOutputType.PULSE_EVENT);
            }
        }

        return changed;
    }

    /**
     * Same single-route rule as the switch gate, except that any route to the group is reused,
     * whatever its type. Duplicates after the first are dropped.
     */
    private boolean ensureBinaryRedstoneRoute(int controlIndex, UUID groupId, FccOutputType desiredType) {
        if (controlIndex < 0 || controlIndex >= controls.size()) {
            return false;
        }

        FccCompositeControl existing = controls.get(controlIndex);
        // Sized for one extra element, in case a new route has to be appended.
        List<FccControlRoute> updatedRoutes = new ArrayList<>(existing.routes().size() + 1);
        boolean changed = false;
        boolean seen = false;
        for (FccControlRoute route : existing.routes()) {
            if (!route.targetGroupId().equals(groupId)) {
                updatedRoutes.add(route);
                continue;
            }
            if (seen) {
                changed = true;
                continue;
            }

            // Keeps the first route's id and replaces its settings with the canonical binary
            // values.
            FccControlRoute normalized = binaryRedstoneRoute(route.id(), groupId, desiredType);
            updatedRoutes.add(normalized);
            seen = true;
            changed |= !sameBinaryRedstoneRoute(route, normalized);
        }

        if (!seen) {
            updatedRoutes.add(binaryRedstoneRoute(UUID.randomUUID(), groupId, desiredType));
            changed = true;
        }

        if (changed) {
            controls.set(controlIndex, copyControl(existing, existing.label(), existing.widgetType(), updatedRoutes));
        }
        return changed;
    }

    /**
     * Canonical binary link route: the given type, scale 1, offset 0, clamp 0..1, system-owned
     * TEMPLATE_ROUTE.
     */
    private static FccControlRoute binaryRedstoneRoute(UUID routeId, UUID groupId, FccOutputType type) {
        return new FccControlRoute(
                routeId,
                groupId,
                type,
                1.0D,
                0.0D,
                0.0D,
                1.0D,
                false,
                false,
                null,
                null,
                "Redstone binary link",
                FccRouteKind.TEMPLATE_ROUTE,
                true
        );
    }

    /**
     * Unlike sameSwitchGateRoute, the reverse flag is not compared, so a route that differs only
     * in reverse is left as it is.
     */
    private static boolean sameBinaryRedstoneRoute(FccControlRoute existing, FccControlRoute normalized) {
        return existing.outputType() == normalized.outputType()
                && existing.targetGroupId().equals(normalized.targetGroupId())
                && Math.abs(existing.scale() - normalized.scale()) < 1.0E-9
                && Math.abs(existing.offset() - normalized.offset()) < 1.0E-9
                && Math.abs(existing.minClamp() - normalized.minClamp()) < 1.0E-9
                && Math.abs(existing.maxClamp() - normalized.maxClamp()) < 1.0E-9
                && existing.invert() == normalized.invert()
                && existing.routeKind() == normalized.routeKind()
                && existing.systemOwned() == normalized.systemOwned();
    }

    /**
     * Drops routes whose target group no longer exists and removes every zone switch after the
     * first one for the same zone key.
     */
    private boolean pruneWorkbenchIntegrity() {
        boolean changed = false;

        // Maps each normalised zone key to the first switch control that claimed it.
        Map<String, UUID> controlZoneKeys = new LinkedHashMap<>();
        Set<UUID> groupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            groupIds.add(group.id());
        }

        for (int controlIndex = 0; controlIndex < controls.size(); controlIndex++) {
            FccCompositeControl control = controls.get(controlIndex);
            List<FccControlRoute> cleanedRoutes = new ArrayList<>();
            boolean routesChanged = false;

            for (FccControlRoute route : control.routes()) {
                if (!groupIds.contains(route.targetGroupId())) {
                    routesChanged = true;
                    continue;
                }
                cleanedRoutes.add(route);
            }

            // Only the first zone switch per zone key survives
            if (control.role() == FccControlRole.ZONE_SWITCH) {
                // The key is trimmed and uppercased, so " fins " and "FINS" collide. An empty key
                // is never deduplicated.
                String zoneKey = control.zoneKey().trim().toUpperCase(Locale.ROOT);
                if (!zoneKey.isEmpty()) {
                    // putIfAbsent returns the earlier owner, so the control that comes first in
                    // the list keeps the key.
                    UUID existingOwner = controlZoneKeys.putIfAbsent(zoneKey, control.id());
                    if (existingOwner != null) {
                        controlValues.remove(control.id());
                        // Decrementing the index makes the loop revisit the element that shifted
                        // into this slot. The cleaned routes of the removed control are discarded.
                        controls.remove(controlIndex);
                        controlIndex--;
                        changed = true;
                        continue;
                    }
                }
            }

            if (routesChanged) {
                controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), cleanedRoutes));
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Upgrades old data: groups whose label matches a diagram zone get its key and system
     * ownership, custom controls get roles inferred, and route kinds are derived from role and
     * note.
     */
    private boolean migrateLegacyDiagramMetadata() {
        boolean changed = false;

        Map<UUID, DiagramZoneSpec> groupDiagramSpecs = new LinkedHashMap<>();
        for (int i = 0; i < groups.size(); i++) {
            FccGroup group = groups.get(i);
            // A group is a diagram group only if its label resolves to a spec. Those group ids
            // later decide which toggle routes become zone gates.
            DiagramZoneSpec spec = diagramZoneSpec(group.label());
            if (spec == null) {
                continue;
            }

            groupDiagramSpecs.put(group.id(), spec);
            // The comparison ignores case, so a group with key "fins" for spec key "FINS" is left
            // as it is unless it is also not system-owned.
            if (!spec.key().equalsIgnoreCase(group.zoneKey()) || !group.systemOwned()) {
                groups.set(i, new FccGroup(
                        group.id(),
                        group.label(),
                        group.colorArgb(),
                        group.deviceIds(),
                        group.hidden(),
                        group.note(),
                        spec.key(),
                    true
                ));
                changed = true;
            }
        }

        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            FccControlRole role = control.role();
            String zoneKey = control.zoneKey();
            boolean systemOwned = control.systemOwned();

            // Infer roles for legacy custom controls from their switch binding or label
            if (role == FccControlRole.CUSTOM) {
                DiagramZoneSpec matchedSpec = null;
                for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
                    if (isDiagramZoneSwitchControl(control, spec)) {
                        matchedSpec = spec;
                        break;
                    }
                }

                if (matchedSpec != null) {
                    role = FccControlRole.ZONE_SWITCH;
                    zoneKey = matchedSpec.key();
                    systemOwned = true;
                } else {
                    String token = normalizeDiagramToken(control.label());
                    boolean rpmControl = control.routes().stream().anyMatch(route -> route.outputType() == FccOutputType.RPM_SCALE
                            || route.outputType() == FccOutputType.RPM_DELTA);
                    // The label is matched only as a whole token, and the control needs at least
                    // one RPM_SCALE or RPM_DELTA route. For example, "throttle" with no RPM route
                    // stays CUSTOM.
                    if (rpmControl && (token.equals("thrustlever") || token.equals("throttle"))) {
                        role = FccControlRole.THRUST;
                        systemOwned = true;
                    } else if (rpmControl && (token.equals("yawwheel") || token.equals("yaw"))) {
                        role = FccControlRole.YAW;
                        systemOwned = true;
                    } else if (rpmControl && (token.equals("levitationdial") || token.equals("lift") || token.equals("levitation"))) {
                        role = FccControlRole.LIFT;
                        systemOwned = true;
                    }
                }
            } else if (!systemOwned
                    && (role == FccControlRole.THRUST
                    || role == FccControlRole.YAW
                    || role == FccControlRole.LIFT
                    || role == FccControlRole.ZONE_SWITCH
                    || role == FccControlRole.SYSTEM)) {
                systemOwned = true;
                if (role == FccControlRole.ZONE_SWITCH && zoneKey.isEmpty()) {
                    for (DiagramZoneSpec spec : DIAGRAM_ZONE_SPECS) {
                        if (isDiagramZoneSwitchControl(control, spec)) {
                            zoneKey = spec.key();
                            break;
                        }
                    }
                }
            }

            List<FccControlRoute> updatedRoutes = new ArrayList<>(control.routes().size());
            boolean routesChanged = false;
            for (FccControlRoute route : control.routes()) {
                FccRouteKind routeKind = route.routeKind();
                boolean routeSystemOwned = route.systemOwned();

                // A switch's TOGGLE_STATE route to a diagram group becomes a system-owned
                // ZONE_GATE. This check runs before the note check, so it wins when both match.
                if (role == FccControlRole.ZONE_SWITCH
                        && route.outputType() == FccOutputType.TOGGLE_STATE
                        && groupDiagramSpecs.containsKey(route.targetGroupId())) {
                    routeKind = FccRouteKind.ZONE_GATE;
                    routeSystemOwned = true;
                } else if (systemOwned && "Zeppelin template".equalsIgnoreCase(route.note())) {
                    routeKind = FccRouteKind.TEMPLATE_ROUTE;
                    routeSystemOwned = true;
                }

                // A route is rebuilt only when its kind or ownership actually changed. Every other
                // field is copied as it is.
                if (routeKind != route.routeKind() || routeSystemOwned != route.systemOwned()) {
                    updatedRoutes.add(new FccControlRoute(
                            route.id(),
                            route.targetGroupId(),
                            route.outputType(),
                            route.scale(),
                            route.offset(),
                            route.minClamp(),
                            route.maxClamp(),
                            route.invert(),
                            route.reverseAllowed(),
                            route.angleLimitOverride(),
                            route.rateLimitOverride(),
                            route.note(),
                            routeKind,
                            routeSystemOwned
                    ));
                    routesChanged = true;
                } else {
                    updatedRoutes.add(route);
                }
            }

            // A change to role, zone key, ownership or any route causes the control to be rebuilt.
            boolean controlChanged = role != control.role()
                    || !zoneKey.equals(control.zoneKey())
                    || systemOwned != control.systemOwned()
                    || routesChanged;
            if (controlChanged) {
                controls.set(i, new FccCompositeControl(
                        control.id(),
                        control.label(),
                        control.widgetType(),
                        control.springCentered(),
                        control.inputMin(),
                        control.inputMax(),
                        control.neutralValue(),
                        control.deadzone(),
                        control.curveType(),
                        control.animationTheme(),
                        control.advancedMode(),
                        role,
                        zoneKey,
                        systemOwned,
                        updatedRoutes
                ));
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Checks RPM routes for the differential pattern. Example: a left group at 0.55 and a right
     * group at -0.55 sets left positive and right negative, so the result is true. Same-signed
     * routes such as 0.45 and 0.45 give false.
     */
    private static boolean hasDifferentialYawRoutes(FccCompositeControl control, Map<UUID, String> groupLabels) {
        boolean hasLeftPositive = false;
        boolean hasLeftNegative = false;
        boolean hasRightPositive = false;
        boolean hasRightNegative = false;

        for (FccControlRoute route : control.routes()) {
            if (!isRpmRoute(route.outputType())) {
                continue;
            }

            // A route whose target group is not found gets an empty label.
            String label = groupLabels.getOrDefault(route.targetGroupId(), "");
            double scale = effectiveRouteScale(route);
            // Scales within 1e-6 of zero are skipped, because they carry no usable sign.
            if (Math.abs(scale) < 0.000001D) {
                continue;
            }

            // The left and right checks are separate ifs, so a label matching both updates both
            // sides.
            if (looksLeftLabel(label)) {
                hasLeftPositive |= scale > 0.0D;
                hasLeftNegative |= scale < 0.0D;
            }
            if (looksRightLabel(label)) {
                hasRightPositive |= scale > 0.0D;
                hasRightNegative |= scale < 0.0D;
            }
        }

        // Opposite-signed left/right RPM routes mean the control steers differentially
        return (hasLeftPositive && hasRightNegative) || (hasLeftNegative && hasRightPositive);
    }

    /**
     * True only for RPM_DELTA routes whose target group's name contains a left or right term; an
     * unknown group falls back to an empty name, which matches neither.
     */
    private static boolean isYawRpmRoute(FccControlRoute route, Map<UUID, String> groupNames) {
        if (route.outputType() != FccOutputType.RPM_DELTA) {
            return false;
        }
        String lower = groupNames.getOrDefault(route.targetGroupId(), "");
        return looksLeftLabel(lower) || looksRightLabel(lower);
    }

    /**
     * An explicit THRUST role wins; otherwise the normalized label is searched for thrust or
     * throttle.
     */
    private static boolean isThrustControl(FccCompositeControl control) {
        if (control.role() == FccControlRole.THRUST) {
            return true;
        }
        String lower = normalizeDiagramToken(control.label());
        return lower.contains("thrust") || lower.contains("throttle");
    }

    /**
     * Accepts either RPM output type, then decides by the target group's name alone.
     */
    private static boolean isThrustRpmRoute(FccControlRoute route, Map<UUID, String> groupNames) {
        if (!isRpmRoute(route.outputType())) {
            return false;
        }
        String lower = groupNames.getOrDefault(route.targetGroupId(), "");
        return looksThrustLabel(lower);
    }

    private static boolean isRpmRoute(FccOutputType outputType) {
        return outputType == FccOutputType.RPM_DELTA || outputType == FccOutputType.RPM_SCALE;
    }

    /**
     * Probes the route with -1 when the control can go below neutral and +1 when it can go above,
     * using 0 for a side it cannot reach. For example, a control running only from neutral
     * upwards, with scale 1, offset 0 and no invert, gives min(0, 1) = 0, so the result is false;
     * with invert set and a minClamp of -1 or lower it gives -1, so the result is true.
     */
    private static boolean canRouteCommandReverse(FccCompositeControl control, FccControlRoute route) {
        if (!isRpmRoute(route.outputType())) {
            return false;
        }
        double negativeInput = control.inputMin() < control.neutralValue() ? -1.0D : 0.0D;
        double positiveInput = control.inputMax() > control.neutralValue() ? 1.0D : 0.0D;
        double minOutput = Math.min(routeValue(negativeInput, route), routeValue(positiveInput, route));
        // The small tolerance keeps rounding noise near zero from counting as reverse.
        return minOutput < -1.0e-6D;
    }

    /**
     * Folds the invert flag into the sign of the scale, so the result can be negative.
     */
    private static double effectiveRouteScale(FccControlRoute route) {
        return route.scale() * (route.invert() ? -1.0D : 1.0D);
    }

    /**
     * Matching is by case-insensitive substring, so a label only needs to contain one of the
     * terms.
     */
    private static boolean looksLeftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("left") || lower.contains("lft") || lower.contains("port");
    }

    private static boolean looksRightLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("right") || lower.contains("rght") || lower.contains("rgt") || lower.contains("starboard");
    }

    /**
     * Any label containing main matches, with or without a front or back prefix.
     */
    private static boolean looksThrustLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("thrust")
                || lower.contains("prop")
                || lower.contains("engine")
                || lower.contains("front main")
                || lower.contains("back main")
                || lower.contains("main");
    }

    private static boolean looksLiftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("lift")
                || lower.contains("levitat")
                || lower.contains("upward")
                || lower.contains("hover");
    }

    /**
     * Linear scan that returns the first control with this id, or null when none matches;
     * findGroup and findDevice below work the same way.
     */
    @Nullable
    private FccCompositeControl findControl(UUID id) {
        for (FccCompositeControl control : controls) {
            if (control.id().equals(id)) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccGroup findGroup(UUID id) {
        for (FccGroup group : groups) {
            if (group.id().equals(id)) {
                return group;
            }
        }
        return null;
    }

    @Nullable
    private FccDevice findDevice(UUID id) {
        for (FccDevice device : devices) {
            if (device.id().equals(id)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Device ids in the group that no longer resolve to a device are skipped instead of failing
     * the check.
     */
    private boolean groupHasRedstoneLinkDevice(UUID groupId) {
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return false;
        }
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device != null && device.category() == FccDeviceCategory.REDSTONE_LINK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the stored value to a signed fraction in [-1, 1]. Each side of neutral uses its own
     * span, so both ends reach ±1 even when neutral is not centred. For example, with min 0,
     * neutral 0, max 10, deadzone 0.1 and a value of 5.5: normalized is 0.55, rescaled is (0.55 -
     * 0.1) / 0.9 = 0.5, and the result is 0.5 for LINEAR, 0.25 for SOFT, about 0.707 for
     * AGGRESSIVE and 0.5 for S_CURVE.
     */
    private double shapedControlInput(FccCompositeControl control) {
        double raw = controlValues.getOrDefault(control.id(), control.neutralValue());
        double clipped = Math.max(control.inputMin(), Math.min(control.inputMax(), raw));
        double signed = clipped - control.neutralValue();
        // The 1e-6 floor prevents a division by zero when neutral sits on one of the bounds.
        double span = signed >= 0.0D
                ? Math.max(1.0e-6D, control.inputMax() - control.neutralValue())
                : Math.max(1.0e-6D, control.neutralValue() - control.inputMin());
        double normalized = signed / span;
        // The deadzone is capped at 0.95, so the rescale divisor below never drops under 0.05.
        double deadzone = Math.max(0.0D, Math.min(0.95D, control.deadzone()));
        double absolute = Math.abs(normalized);
        if (absolute <= deadzone) {
            return 0.0D;
        }

        double rescaled = (absolute - deadzone) / Math.max(1.0e-6D, 1.0D - deadzone);
        double curved = switch (control.curveType()) {
            case LINEAR -> rescaled;
            case SOFT -> rescaled * rescaled;
            case AGGRESSIVE -> Math.sqrt(rescaled);
            case S_CURVE -> rescaled * rescaled * (3.0D - 2.0D * rescaled);
        };
        // The curve works on the magnitude, so copySign restores the direction, and min caps any
        // curve overshoot at 1.
        return Math.copySign(Math.min(1.0D, curved), normalized);
    }

    /**
     * Applies invert, then scale, then offset, and clamps to the route's limits. For example,
     * input 0.5 with invert, scale 200 and offset 10 gives -90 before clamping. A non-finite
     * product becomes 0, and if minClamp exceeds maxClamp the result is always minClamp.
     */
    private static double routeValue(double input, FccControlRoute route) {
        double directed = route.invert() ? -input : input;
        double raw = directed * route.scale() + route.offset();
        if (!Double.isFinite(raw)) {
            return 0.0D;
        }
        return Math.max(route.minClamp(), Math.min(route.maxClamp(), raw));
    }

    /**
     * Returns false when the position holds no gyro, when the angle is not finite (Math.max and
     * Math.min pass NaN through, so the length check rejects it), or when the bridge write reports
     * failure.
     */
    private boolean writeGyroRoute(ServerLevel level, BlockPos gyroPos, FccOutputType outputType, double desiredAngleDegrees) {
        BlockEntity targetBe = SableBridge.getBlockEntityOnContraption(level, gyroPos);
        SableBridge.PropData targetGyro = SableBridge.readProp(targetBe);
        if (targetGyro == null || !targetGyro.isGyro()) {
            return false;
        }

        // The tilt is limited to ±80 degrees.
        var angle = Math.toRadians(Math.max(-80.0D, Math.min(80.0D, desiredAngleDegrees)));
        var origZ = new Vector3d(0.0D, 0.0D, 1.0D);
        // Rotating unit Z about Y reduces to (sin a, 0, cos a); at 30 degrees that is (0.5, 0,
        // about 0.866).
        var c = Math.cos(angle);
        var s = Math.sin(angle);
        // Rotate origZ around Y by the clamped tilt angle
        var newX = origZ.x * c + origZ.z * s;
        var newY = origZ.y;
        var newZ = origZ.z * c - origZ.x * s;
        var len = Math.sqrt(newX * newX + newY * newY + newZ * newZ);
        if (len < 1.0e-9D || !Double.isFinite(len)) {
            return false;
        }
        return SableBridge.writeGyroTiltVector(targetBe, newX / len, newY / len, newZ / len);
    }

    /**
     * Keeps RPM values within -256 to 256.
     */
    private static int clampRpm(int value) {
        return Math.max(-256, Math.min(256, value));
    }

    /**
     * Keeps values within the 0 to 15 redstone range.
     */
    private static int clampSignal(int value) {
        return Math.max(0, Math.min(15, value));
    }

    /**
     * Transmitters are refreshed first so that they reflect the current frequency items before
     * strengths are set. Rows absent from the map are driven to 0. Only transmitters whose
     * setTransmittedStrength reports a change push a network update, and a failed update still
     * counts toward the returned change flag.
     */
    private boolean applyRedstoneLinkSignals(ServerLevel level, Map<Integer, Integer> rowStrengths) {
        refreshRedstoneTransmitters(level);

        int beforeMask = getRedstonePoweredRowMask();
        boolean changed = false;
        // Iterates over a copy of the transmitters so that changes to the map during network calls
        // cannot break the loop.
        for (FccRedstoneTransmitter transmitter : new ArrayList<>(redstoneTransmitters.values())) {
            int desired = clampSignal(rowStrengths.getOrDefault(transmitter.row(), 0));
            if (!transmitter.setTransmittedStrength(desired)) {
                continue;
            }

            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitter);
            } catch (RuntimeException | LinkageError exception) {
                DebugLogging.fccDebug("[FCC@{}] Failed to update redstone link row {}", getBlockPos(), transmitter.row(), exception);
            }
            changed = true;
        }

        // A snapshot goes out only when the set of powered rows differs from the set before the
        // update.
        if (beforeMask != getRedstonePoweredRowMask()) {
            broadcastSnapshot();
        }
        return changed;
    }

    /**
     * Scans rows 0 to 30. A row without a complete key is treated as inactive, a transmitter whose
     * key still matches is kept, and one whose key changed is removed and replaced.
     */
    private void refreshRedstoneTransmitters(ServerLevel level) {
        Set<Integer> activeRows = new LinkedHashSet<>();
        for (int row = 0; row < 31; row++) {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = redstoneNetworkKeyForRow(row);
            if (key == null) {
                continue;
            }

            activeRows.add(row);
            FccRedstoneTransmitter existing = redstoneTransmitters.get(row);
            if (existing != null && existing.matches(key)) {
                continue;
            }

            if (existing != null) {
                removeRedstoneTransmitter(row);
            }

            FccRedstoneTransmitter transmitter = new FccRedstoneTransmitter(row, key);
            redstoneTransmitters.put(row, transmitter);
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, transmitter);
            } catch (RuntimeException | LinkageError exception) {
                // If the network rejects the transmitter, it leaves the map, so the next refresh
                // tries to add it again.
                redstoneTransmitters.remove(row);
                DebugLogging.fccDebug("[FCC@{}] Failed to add redstone link row {}", getBlockPos(), row, exception);
            }
        }

        // Stale rows are gathered first and removed afterwards, because removing while iterating
        // the key set would fail.
        List<Integer> stale = new ArrayList<>();
        for (Integer row : redstoneTransmitters.keySet()) {
            if (!activeRows.contains(row)) {
                stale.add(row);
            }
        }
        for (Integer row : stale) {
            removeRedstoneTransmitter(row);
        }
    }

    /**
     * The transmitter is always marked dead, but it is only taken off the network when a server
     * level is present.
     */
    private void removeRedstoneTransmitter(int row) {
        FccRedstoneTransmitter transmitter = redstoneTransmitters.remove(row);
        if (transmitter == null) {
            return;
        }

        transmitter.markDead();
        if (level == null || level.isClientSide) {
            return;
        }

        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, transmitter);
        } catch (RuntimeException | LinkageError exception) {
            DebugLogging.fccDebug("[FCC@{}] Failed to remove redstone link row {}", getBlockPos(), row, exception);
        }
    }

    private void removeAllRedstoneTransmitters() {
        for (Integer row : new ArrayList<>(redstoneTransmitters.keySet())) {
            removeRedstoneTransmitter(row);
        }
    }

    /**
     * Works like the transmitter refresh, but for linked controller channels 0 to 7.
     */
    private void refreshLinkedControllerReceivers(ServerLevel level) {
        Set<Integer> activeChannels = new LinkedHashSet<>();
        for (int channel = 0; channel < 8; channel++) {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = linkedControllerNetworkKey(channel);
            if (key == null) {
                continue;
            }

            activeChannels.add(channel);
            FccLinkedControllerReceiver existing = linkedControllerReceivers.get(channel);
            if (existing != null && existing.matches(key)) {
                continue;
            }

            if (existing != null) {
                removeLinkedControllerReceiver(channel);
            }

            FccLinkedControllerReceiver receiver = new FccLinkedControllerReceiver(channel, key);
            linkedControllerReceivers.put(channel, receiver);
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
            } catch (RuntimeException | LinkageError exception) {
                linkedControllerReceivers.remove(channel);
                DebugLogging.fccDebug("[FCC@{}] Failed to add linked controller receiver {}", getBlockPos(), channel, exception);
            }
        }

        List<Integer> stale = new ArrayList<>();
        for (Integer channel : linkedControllerReceivers.keySet()) {
            if (!activeChannels.contains(channel)) {
                stale.add(channel);
            }
        }
        for (Integer channel : stale) {
            removeLinkedControllerReceiver(channel);
        }
    }

    /**
     * Clears the channel's received strength and flags the change even when no receiver was
     * registered; the bounds check protects the array from out-of-range channel numbers.
     */
    private void removeLinkedControllerReceiver(int channel) {
        FccLinkedControllerReceiver receiver = linkedControllerReceivers.remove(channel);
        if (channel >= 0 && channel < linkedControllerReceivedStrengths.length && linkedControllerReceivedStrengths[channel] != 0) {
            linkedControllerReceivedStrengths[channel] = 0;
            linkedControllerSignalDirty = true;
        }
        if (receiver == null) {
            return;
        }

        receiver.markDead();
        if (level == null || level.isClientSide) {
            return;
        }

        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
        } catch (RuntimeException | LinkageError exception) {
            DebugLogging.fccDebug("[FCC@{}] Failed to remove linked controller receiver {}", getBlockPos(), channel, exception);
        }
    }

    /**
     * After the receivers are removed, all eight strengths are zeroed directly, including channels
     * that had no receiver.
     */
    private void removeAllLinkedControllerReceivers() {
        for (Integer channel : new ArrayList<>(linkedControllerReceivers.keySet())) {
            removeLinkedControllerReceiver(channel);
        }
        for (int channel = 0; channel < linkedControllerReceivedStrengths.length; channel++) {
            linkedControllerReceivedStrengths[channel] = 0;
        }
    }

    @Nullable
    private Couple<RedstoneLinkNetworkHandler.Frequency> redstoneNetworkKeyForRow(int row) {
        if (!isRedstonePairComplete(row)) {
            return null;
        }

        ItemStack first = inventory.getStackInSlot(getPropellerSlotIndex(row));
        ItemStack second = inventory.getStackInSlot(getGovernorSlotIndex(row));
        ItemStack frequencyA = singleFrequencyStack(first);
        ItemStack frequencyB = singleFrequencyStack(second);
        if (frequencyA.isEmpty() && !frequencyB.isEmpty()) {
            frequencyA = frequencyB;
            frequencyB = ItemStack.EMPTY;
        }
        return Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(frequencyA),
                RedstoneLinkNetworkHandler.Frequency.of(frequencyB)
        );
    }

    /**
     * Returns a one-item copy, so the inventory stack itself is never modified.
     */
    private static ItemStack singleFrequencyStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack one = stack.copy();
        one.setCount(1);
        return one;
    }

    /**
     * Builds a channel's key in the same way as the row key, including the shift of a lone second
     * item into first position.
     */
    @Nullable
    private Couple<RedstoneLinkNetworkHandler.Frequency> linkedControllerNetworkKey(int channel) {
        if (!isLinkedControllerButtonConfigured(channel)) {
            return null;
        }

        ItemStack first = singleFrequencyStack(linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(channel, false)));
        ItemStack second = singleFrequencyStack(linkedControllerInventory.getStackInSlot(getLinkedControllerSlotIndex(channel, true)));
        if (first.isEmpty() && !second.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }

        return Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(first),
                RedstoneLinkNetworkHandler.Frequency.of(second)
        );
    }

    /**
     * Returns -1 for devices that are not redstone links and for links with no Row entry in their
     * config.
     */
    private int redstoneDeviceRow(FccDevice device) {
        if (device.category() != FccDeviceCategory.REDSTONE_LINK) {
            return -1;
        }
        CompoundTag config = device.config();
        return config.contains("Row") ? config.getInt("Row") : -1;
    }

    /**
     * Returns false for rows outside 0 to 30, for incomplete rows and for output types with no
     * redstone meaning. Several routes on the same row add together and are capped, so 10 plus 8
     * on one row gives 15.
     */
    private boolean mergeRedstoneRouteCommand(
            FccDevice device,
            FccOutputType outputType,
            double commandValue,
            Map<Integer, Integer> rowStrengths
    ) {
        int row = redstoneDeviceRow(device);
        if (row < 0 || row >= 31 || !isRedstonePairComplete(row)) {
            return false;
        }

        int signal = redstoneSignalForRoute(outputType, commandValue);
        if (signal < 0) {
            return false;
        }

        rowStrengths.merge(row, signal, (left, right) -> clampSignal(left + right));
        return true;
    }

    /**
     * SIGNAL_LEVEL rounds directly, so 7.6 becomes 8. Toggle and pulse outputs switch fully on at
     * 0.5 or above. RPM outputs map the range [0, 1] onto 0 to 15, so 0.4 becomes 6 and negative
     * values become 0. Angle outputs return -1 to mark that they have no redstone signal.
     */
    private static int redstoneSignalForRoute(FccOutputType outputType, double commandValue) {
        return switch (outputType) {
            case SIGNAL_LEVEL -> clampSignal((int) Math.round(commandValue));
            case TOGGLE_STATE, PULSE_EVENT -> commandValue >= 0.5D ? 15 : 0;
            case RPM_DELTA, RPM_SCALE -> {
                double normalized = Math.max(0.0D, Math.min(1.0D, commandValue));
                yield clampSignal((int) Math.round(normalized * 15.0D));
            }
            case ANGLE_TARGET, ANGLE_OFFSET -> -1;
        };
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Long.MIN_VALUE marks an action that has never run, so it counts as elapsed without computing
     * the subtraction, which would overflow.
     */
    private boolean hasServerTickElapsed(long lastTick, long intervalTicks) {
        return lastTick == Long.MIN_VALUE || serverTickCount - lastTick >= intervalTicks;
    }

    /**
     * Only the first route with a matching id is replaced. Because the control's route list is
     * copied, the control is rebuilt with the same label and widget type and written back at its
     * index. Returns false when no route has this id.
     */
    private boolean mutateWorkbenchRoute(UUID routeId, RouteMutation mutation) {
        for (int controlIndex = 0; controlIndex < controls.size(); controlIndex++) {
            FccCompositeControl control = controls.get(controlIndex);
            List<FccControlRoute> routes = new ArrayList<>(control.routes());
            for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
                FccControlRoute route = routes.get(routeIndex);
                if (route.id().equals(routeId)) {
                    routes.set(routeIndex, mutation.apply(route));
                    controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), routes));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps every field except the output type, scale and invert flag.
     */
    private static FccControlRoute copyRoute(FccControlRoute route, FccOutputType outputType, double scale, boolean invert) {
        return new FccControlRoute(
                route.id(),
                route.targetGroupId(),
                outputType,
                scale,
                route.offset(),
                route.minClamp(),
                route.maxClamp(),
                invert,
                route.reverseAllowed(),
                route.angleLimitOverride(),
                route.rateLimitOverride(),
                route.note(),
                route.routeKind(),
                route.systemOwned()
        );
    }

    /**
     * Resets the route to the defaults of the new output type: offset 0, no invert, no reverse and
     * no overrides. The id, target, note, kind and system ownership are kept.
     */
    private static FccControlRoute copyRouteWithOutputDefaults(FccControlRoute route, FccOutputType outputType) {
        return new FccControlRoute(
                route.id(),
                route.targetGroupId(),
                outputType,
                defaultRouteScale(outputType),
                0.0D,
                defaultMinClamp(outputType),
                defaultMaxClamp(outputType),
                false,
                false,
                null,
                null,
                route.note(),
                route.routeKind(),
                route.systemOwned()
        );
    }

    /**
     * Changes only the reverseAllowed flag and copies every other field.
     */
    private static FccControlRoute copyRouteReverseAllowed(FccControlRoute route, boolean reverseAllowed) {
        return new FccControlRoute(
                route.id(),
                route.targetGroupId(),
                route.outputType(),
                route.scale(),
                route.offset(),
                route.minClamp(),
                route.maxClamp(),
                route.invert(),
                reverseAllowed,
                route.angleLimitOverride(),
                route.rateLimitOverride(),
                route.note(),
                route.routeKind(),
                route.systemOwned()
        );
    }

    /**
     * Keeps device order and skips repeated ids; the contains check makes this quadratic in the
     * number of devices.
     */
    private List<UUID> collectTemplateDeviceIds(FccDeviceCategory category) {
        List<UUID> ids = new ArrayList<>();
        for (FccDevice device : devices) {
            if (device.category() == category && !ids.contains(device.id())) {
                ids.add(device.id());
            }
        }
        return ids;
    }

    /**
     * Sorts props by label, ignoring case, so the fallback split below is repeatable.
     */
    private TemplatePropGroups buildTemplatePropGroups() {
        List<FccDevice> props = new ArrayList<>();
        for (FccDevice device : devices) {
            if (device.category() == FccDeviceCategory.REGULAR_PROP || device.category() == FccDeviceCategory.WHEEL_MOUNT) {
                props.add(device);
            }
        }
        props.sort(Comparator.comparing(FccDevice::label, String.CASE_INSENSITIVE_ORDER));

        List<UUID> left = new ArrayList<>();
        List<UUID> right = new ArrayList<>();
        List<UUID> lift = new ArrayList<>();
        for (FccDevice device : props) {
            int side = templateLateralSide(device);
            // Negative lateral offsets go to the left list, positive ones to the right list, and
            // devices exactly on the centreline go to the lift list.
            if (side < 0) {
                left.add(device.id());
            } else if (side > 0) {
                right.add(device.id());
            } else {
                lift.add(device.id());
            }
        }

        // When one side ends up empty and there are at least two props, sorted order replaces
        // position: the first half goes left, the rest goes right, and lift is left empty. For
        // example, five props on the centreline give two left and three right.
        if (left.isEmpty() || right.isEmpty()) {
            if (props.size() >= 2) {
                left.clear();
                right.clear();
                lift.clear();
                int split = props.size() / 2;
                for (int i = 0; i < props.size(); i++) {
                    if (i < split) {
                        left.add(props.get(i).id());
                    } else {
                        right.add(props.get(i).id());
                    }
                }
            }
        }

        return new TemplatePropGroups(left, right, lift);
    }

    /**
     * The lateral axis is the forward step rotated to (-stepZ, stepX), and the device's X/Z offset
     * from this block is projected onto it. For a forward step of (0, 0, 1), the axis is (-1, 0),
     * so a device 3 blocks toward +X gives -3 and is treated as left.
     */
    private int templateLateralSide(FccDevice device) {
        Direction forward = noseAxis.asDirection();
        int lateralX = -forward.getStepZ();
        int lateralZ = forward.getStepX();
        BlockPos origin = getBlockPos();
        int delta = (device.primaryPos().getX() - origin.getX()) * lateralX
                + (device.primaryPos().getZ() - origin.getZ()) * lateralZ;
        return Integer.compare(delta, 0);
    }

    /**
     * Finds a group by label, ignoring case, and appends only the device ids it lacks, keeping
     * their order. The matched group keeps its id, colour, hidden flag, note, zone key and
     * system-owned flag, so the colour and note arguments apply only to a newly created, visible
     * group. Returns the id either way.
     */
    private UUID ensureTemplateGroup(String label, List<UUID> deviceIds, int colorArgb, String note) {
        for (int i = 0; i < groups.size(); i++) {
            FccGroup existing = groups.get(i);
            if (existing.label().equalsIgnoreCase(label)) {
                List<UUID> merged = new ArrayList<>(existing.deviceIds());
                for (UUID deviceId : deviceIds) {
                    if (!merged.contains(deviceId)) merged.add(deviceId);
                }
                groups.set(i, new FccGroup(existing.id(), existing.label(), existing.colorArgb(),
                        merged, existing.hidden(), existing.note(), existing.zoneKey(), existing.systemOwned()));
                return existing.id();
            }
        }
        UUID id = UUID.randomUUID();
        groups.add(new FccGroup(id, label, colorArgb, deviceIds, false, note));
        return id;
    }

    /**
     * Shorthand for a user-facing control: CUSTOM role, empty note, not system-owned.
     */
    private int ensureTemplateControl(String label, String[] aliases, FccWidgetType widgetType, boolean leverEnabled,
                                      double min, double max, double initialValue, FccCurveType curveType, String stepLabel) {
        return ensureTemplateControl(label, aliases, widgetType, leverEnabled, min, max, initialValue, curveType,
                stepLabel, FccControlRole.CUSTOM, "", false);
    }

    /**
     * Returns the index of the control it updated or appended. The exact label is searched first,
     * then each alias in the order given. A match is renamed to label and takes the new settings
     * and metadata, but keeps its id and routes.
     */
    private int ensureTemplateControl(String label, String[] aliases, FccWidgetType widgetType, boolean leverEnabled,
                                      double min, double max, double initialValue, FccCurveType curveType, String stepLabel,
                                      FccControlRole role, @Nullable String note, boolean systemOwned) {
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl existing = controls.get(i);
            if (existing.label().equalsIgnoreCase(label)) {
                // A system-owned request never takes over a user control that has a different
                // role. Such a control is skipped and the search goes on, so it can end in a new
                // control with the same label.
                if (systemOwned && !existing.systemOwned() && existing.role() != role) {
                    continue;
                }
                FccCompositeControl updated = copyControlWithSettings(existing, label, widgetType, leverEnabled,
                        min, max, initialValue, curveType, stepLabel, existing.routes());
                updated = copyControlWithMetadata(updated, role, note, systemOwned, updated.routes());
                controls.set(i, updated);
                // Keeps the stored value when there is one, else uses initialValue, then clamps
                // it. Example: stored 1.4 with a new range of -1..1 becomes 1.0.
                controlValues.put(existing.id(), clampDouble(controlValues.getOrDefault(existing.id(), initialValue), min, max));
                return i;
            }
        }
        // Reached only when no label matched exactly. The first alias with a matching control
        // wins.
        for (String alias : aliases) {
            for (int i = 0; i < controls.size(); i++) {
                FccCompositeControl existing = controls.get(i);
                if (existing.label().equalsIgnoreCase(alias)) {
                    if (systemOwned && !existing.systemOwned() && existing.role() != role) {
                        continue;
                    }
                    FccCompositeControl updated = copyControlWithSettings(existing, label, widgetType, leverEnabled,
                            min, max, initialValue, curveType, stepLabel, existing.routes());
                    updated = copyControlWithMetadata(updated, role, note, systemOwned, updated.routes());
                    controls.set(i, updated);
                    controlValues.put(existing.id(), clampDouble(controlValues.getOrDefault(existing.id(), initialValue), min, max));
                    return i;
                }
            }
        }
        // A new control starts with a fresh id and no routes, and a null note is stored as an
        // empty string. Its value is seeded with initialValue without clamping.
        controls.add(new FccCompositeControl(UUID.randomUUID(), label, widgetType, leverEnabled, min, max, initialValue,
                0.08, curveType, stepLabel, false, role, note == null ? "" : note, systemOwned, List.of()));
        controlValues.put(controls.get(controls.size() - 1).id(), initialValue);
        return controls.size() - 1;
    }

    /**
     * Same as the full form with invert false.
     */
    private void upsertTemplateRoute(int controlIndex, UUID targetGroupId, FccOutputType outputType,
                                     double scale, double offset, double minClamp, double maxClamp, boolean enabled) {
        upsertTemplateRoute(controlIndex, targetGroupId, outputType, scale, offset, minClamp, maxClamp, enabled, false);
    }

    /**
     * Silently ignores an out-of-range control index. A route is matched by target group and
     * output type, and the first match wins. A matched route keeps its id, offset, clamps, invert
     * flag and overrides; only its scale (through templateRouteScale), enabled flag, label, kind
     * and system-owned flag are rewritten. So the offset, clamp and invert arguments take effect
     * only for a new route.
     */
    private void upsertTemplateRoute(int controlIndex, UUID targetGroupId, FccOutputType outputType,
                                     double scale, double offset, double minClamp, double maxClamp, boolean enabled,
                                     boolean invert) {
        if (controlIndex < 0 || controlIndex >= controls.size()) return;
        FccCompositeControl control = controls.get(controlIndex);
        List<FccControlRoute> routes = new ArrayList<>(control.routes());
        for (int i = 0; i < routes.size(); i++) {
            FccControlRoute existing = routes.get(i);
            if (existing.targetGroupId().equals(targetGroupId) && existing.outputType() == outputType) {
                routes.set(i, new FccControlRoute(existing.id(), targetGroupId, outputType,
                        templateRouteScale(existing, scale), existing.offset(), existing.minClamp(), existing.maxClamp(),
                        existing.invert(), enabled, existing.angleLimitOverride(), existing.rateLimitOverride(),
                        "Zeppelin template", FccRouteKind.TEMPLATE_ROUTE, true));
                // The control is replaced with a copy holding the new route list; the list read
                // from the control is never changed in place.
                controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), routes));
                return;
            }
        }
        routes.add(new FccControlRoute(UUID.randomUUID(), targetGroupId, outputType, scale, offset, minClamp, maxClamp,
                invert, enabled, null, null, "Zeppelin template", FccRouteKind.TEMPLATE_ROUTE, true));
        controls.set(controlIndex, copyControl(control, control.label(), control.widgetType(), routes));
    }

    /**
     * Example: a system-owned template RPM_SCALE route with scale 0.6 and clamp 0..1, asked for
     * 1.0, returns 1.0. Asked for 0.8, it keeps 0.6. Any other clamp also keeps the existing
     * scale. Comparisons use a 1e-9 tolerance.
     */
    private static double templateRouteScale(FccControlRoute existing, double scale) {
        // Keep the existing scale on template RPM routes. Only a system-owned route with the old
        // 0..1 clamp and a scale of 0.6 or 0.55 takes the new full-scale value.
        boolean legacyFullThrottleCap = Math.abs(existing.minClamp()) < 1.0e-9
                && Math.abs(existing.maxClamp() - 1.0) < 1.0e-9
                && (Math.abs(existing.scale() - 0.6) < 1.0e-9
                || Math.abs(existing.scale() - 0.55) < 1.0e-9);
        if (Math.abs(scale - 1.0) < 1.0e-9
                && existing.outputType() == FccOutputType.RPM_SCALE
                && existing.routeKind() == FccRouteKind.TEMPLATE_ROUTE
                && existing.systemOwned()
                && legacyFullThrottleCap) {
            return scale;
        }
        return existing.scale();
    }

    /**
     * True only for RPM_SCALE routes whose target group exists and passes isVehicleWheelGroup. A
     * missing group gives false.
     */
    private boolean defaultRouteInvert(UUID targetGroupId, FccOutputType outputType) {
        if (outputType != FccOutputType.RPM_SCALE) {
            return false;
        }
        FccGroup group = findGroup(targetGroupId);
        return group != null && isVehicleWheelGroup(group);
    }

    /**
     * Default route scale per output type. These switches are exhaustive over the enum, so adding
     * an output type means extending all three.
     */
    private static double defaultRouteScale(FccOutputType outputType) {
        return switch (outputType) {
            case RPM_SCALE -> 0.25;
            case RPM_DELTA -> 0.25;
            case ANGLE_OFFSET -> 15.0;
            case ANGLE_TARGET -> 15.0;
            case TOGGLE_STATE -> 1.0;
            case PULSE_EVENT -> 1.0;
            case SIGNAL_LEVEL -> 15.0;
        };
    }

    /**
     * Lower clamp; it pairs with defaultMaxClamp to give -1..1 for RPM, ±45 for angles, 0..1 for
     * toggles and pulses and 0..15 for signal level.
     */
    private static double defaultMinClamp(FccOutputType outputType) {
        return switch (outputType) {
            case RPM_SCALE, RPM_DELTA -> -1.0;
            case ANGLE_OFFSET, ANGLE_TARGET -> -45.0;
            case TOGGLE_STATE, PULSE_EVENT -> 0.0;
            case SIGNAL_LEVEL -> 0.0;
        };
    }

    private static double defaultMaxClamp(FccOutputType outputType) {
        return switch (outputType) {
            case RPM_SCALE, RPM_DELTA -> 1.0;
            case ANGLE_OFFSET, ANGLE_TARGET -> 45.0;
            case TOGGLE_STATE, PULSE_EVENT -> 1.0;
            case SIGNAL_LEVEL -> 15.0;
        };
    }

    // ---- Bindings -----------------------------------------------------

    /** Rebuild {@link #bindings} from the cards installed in the slots. */
    public void refreshDerivedBindings() {
        // Does nothing without a level and on the client, leaving the previous bindings in place.
        if (this.level == null || this.level.isClientSide) return;
        // The three are reset together, so bindings and bindingRows stay parallel and the mask
        // reflects only this pass.
        bindings.clear();
        bindingRows.clear();
        duplicateBindingRowMask = 0;
        ResourceLocation levelDim = this.level.dimension().location();

        // Copied before the loop, because the loop overwrites lastBoundGovernors row by row.
        Set<BlockPos> previousGovernors = new HashSet<>();
        for (BlockPos gp : lastBoundGovernors) {
            if (gp != null) previousGovernors.add(gp);
        }

        Set<BlockPos> activeGovernors = new HashSet<>();
        // Sources already claimed by an earlier row in this pass; used to detect a row that
        // repeats them.
        Set<BlockPos> liveSourceProps = new HashSet<>();
        Set<BlockPos> liveSourceGovernors = new HashSet<>();
        for (int row = 0; row < 31; row++) {
            // Redstone pair rows never bind. Clearing their slot lets a governor they once held be
            // released below.
            if (isRedstonePairRow(row)) {
                lastBoundGovernors[row] = null;
                continue;
            }
            ItemStack propStack = inventory.getStackInSlot(getPropellerSlotIndex(row));
            ItemStack govStack  = inventory.getStackInSlot(getGovernorSlotIndex(row));
            FlightCardData propData = propStack.getItem() instanceof PropellerCardItem
                    ? FlightCardData.get(propStack, "FccPropellerCard") : null;
            FlightCardData govData = govStack.getItem() instanceof GovernorCardItem
                    ? FlightCardData.get(govStack, "FccGovernorCard") : null;
            BlockPos propPos = propData != null && propData.isLinked() ? propData.getLinkedPos() : null;
            BlockPos govPos = govData != null && govData.isLinked() ? govData.getLinkedPos() : null;
            BlockPos bindableGovernor = null;

            if (propPos != null && govPos != null) {
                ResourceLocation propDim = propData.getDimension();
                ResourceLocation govDim = govData.getDimension();
                // A missing dimension on a card counts as a match. Example: prop card in the
                // overworld, governor card without a dimension, level in the overworld gives true.
                // A prop card from another dimension gives false.
                boolean dimOk = (propDim == null || propDim.equals(levelDim))
                        && (govDim == null || govDim.equals(levelDim))
                        && (propDim == null || govDim == null || propDim.equals(govDim));
                if (dimOk) {
                    BlockPos resolvedProp = resolveLinkedPropPos(propData);
                    BlockPos resolvedGov = resolveLinkedGovernorPos(govData);
                    // Both positions must resolve to real targets. Otherwise the row is withheld
                    // but not marked as a duplicate.
                    if (resolvedProp != null && resolvedGov != null) {
                        // Immutable copies keep the set entries and the cached-pair comparisons
                        // stable.
                        resolvedProp = resolvedProp.immutable();
                        resolvedGov = resolvedGov.immutable();
                        boolean duplicateSource = liveSourceProps.contains(resolvedProp)
                                || liveSourceGovernors.contains(resolvedGov);
                        // Example: rows 2 and 5 both link one governor. Row 2 binds, and row 5
                        // sets bit 1 << 5 = 32 and yields no binding. With rows 0..30, the highest
                        // bit used is 1 << 30, which stays within a positive int.
                        if (duplicateSource) {
                            // Two rows pointing at one physical prop/governor: keep the first
                            // row live and withhold this one.
                            duplicateBindingRowMask |= 1 << row;
                            propPos = null;
                            govPos = null;
                        } else {
                            liveSourceProps.add(resolvedProp);
                            liveSourceGovernors.add(resolvedGov);
                            bindableGovernor = resolvedGov;
                            propPos = resolvedProp;
                            govPos = resolvedGov;
                        }
                    } else {
                        propPos = null;
                        govPos = null;
                    }
                } else {
                    propPos = null;
                    govPos = null;
                }
            }

            // Only governors of live rows count as active. Withheld or failed rows store null, so
            // their old governor is released below unless another row binds it.
            if (bindableGovernor != null) activeGovernors.add(bindableGovernor);
            lastBoundGovernors[row] = bindableGovernor;

            if (propPos != null && govPos != null) {
                // Calibration counts only if the cached pair matches the live pair and K is usable.
                boolean rowCalValid = rowCalibrationValid[row]
                        && propPos.equals(rowCalibratedProps[row])
                        && govPos.equals(rowCalibratedGovernors[row])
                        && Double.isFinite(rowCalibratedK[row])
                        && Math.abs(rowCalibratedK[row]) > 1.0e-6;
                // Yaw factor is carried whenever the cached pair matches, independent of K validity.
                double yawFactor = propPos.equals(rowCalibratedProps[row])
                        && govPos.equals(rowCalibratedGovernors[row])
                        && Double.isFinite(rowYawFactor[row]) ? rowYawFactor[row] : 0.0;
                // The cached K is passed even when rowCalValid is false; the flag marks whether it
                // may be used.
                bindings.add(new FccBinding(propPos, govPos, rowCalValid, rowCalibratedK[row], yawFactor));
                // Maps binding indexes back to stable rows when rows are skipped. Example: if only
                // rows 0 and 3 bind, binding index 1 is row 3.
                bindingRows.add(row);
            }
        }
        // A governor that moves from one row to another stays active and is not released; only
        // governors held by no row now are released.
        for (BlockPos previous : previousGovernors) {
            if (!activeGovernors.contains(previous)) releaseGovernor(previous);
        }
        // Devices are rebuilt after the bindings and transmitters are refreshed on a server level;
        // the snapshot is broadcast last so it carries the finished state.
        reconcileWorkbenchDevices();
        if (this.level instanceof ServerLevel serverLevel) refreshRedstoneTransmitters(serverLevel);
        broadcastSnapshot();
    }

    /**
     * Rebuilds the device list from the current card rows while keeping each device's id, colour
     * and usually its label and extra config. Previous devices are indexed by their key and by
     * their stored Row. Mechanical rows are added first, then used redstone rows, and the result
     * is sorted by label before groups are pruned.
     */
    private void reconcileWorkbenchDevices() {
        Map<String, FccDevice> previousByKey = new LinkedHashMap<>();
        Map<Integer, FccDevice> previousByRow = new LinkedHashMap<>();
        for (FccDevice device : devices) {
            previousByKey.put(workbenchDeviceKey(device), device);
            CompoundTag config = device.config();
            if (config.contains("Row")) {
                int row = config.getInt("Row");
                // putIfAbsent lets the first device in list order claim a row number.
                if (row >= 0 && row < 31) previousByRow.putIfAbsent(row, device);
            }
        }

        List<RowSeed> seeds = collectWorkbenchSeeds();
        List<FccDevice> reconciled = new ArrayList<>(seeds.size() + 31);
        for (int i = 0; i < seeds.size(); i++) {
            RowSeed seed = seeds.get(i);
            // Match by prop/governor key first, then by row. A device thus survives moving its
            // cards to another row, or relinking a card within the same row.
            FccDevice previous = previousByKey.get(mechanicalWorkbenchKey(seed.propPos(), seed.governorPos()));
            if (previous == null) previous = previousByRow.get(seed.row());
            FccDeviceCategory category = inferWorkbenchCategory(seed, previous);
            // A former redstone link reused by a mechanical row keeps its id and colour but gets a
            // fresh config and a default label.
            boolean preservedIdentity = previous != null && previous.category() != FccDeviceCategory.REDSTONE_LINK;
            CompoundTag config = preservedIdentity ? previous.config().copy() : new CompoundTag();
            // These keys are written over any copied config, so they always match the current seed
            // while other stored keys are kept.
            config.putString("Mode", "MECHANICAL_PAIR");
            config.putLong("Prop", seed.propPos().asLong());
            config.putLong("Governor", seed.governorPos().asLong());
            config.putInt("Row", seed.row());
            reconciled.add(new FccDevice(
                    previous != null ? previous.id() : UUID.randomUUID(),
                    preservedIdentity ? previous.label() : defaultWorkbenchLabel(category, reconciled.size() + 1),
                    category,
                    seed.propPos(),
                    seed.governorPos(),
                    true,
                    previous != null ? previous.colorArgb() : defaultWorkbenchColor(category),
                    config
            ));
        }

        for (int row = 0; row < 31; row++) {
            // Only redstone pair rows that have cards in use become devices.
            if (!isRedstonePairRow(row) || !isCardRowUsed(row)) continue;
            FccDevice previous = previousByKey.get(redstoneWorkbenchKey(row));
            if (previous == null) previous = previousByRow.get(row);
            boolean preservedIdentity = previous != null && previous.category() == FccDeviceCategory.REDSTONE_LINK;
            CompoundTag config = preservedIdentity ? previous.config().copy() : new CompoundTag();
            config.putString("Mode", "REDSTONE_PAIR");
            config.putInt("Row", row);
            config.putBoolean("FrequencyReady", isRedstonePairComplete(row));
            reconciled.add(new FccDevice(
                    previous != null ? previous.id() : UUID.randomUUID(),
                    preservedIdentity ? previous.label() : ("Link " + (row + 1)),
                    FccDeviceCategory.REDSTONE_LINK,
                    getBlockPos(),
                    null,
                    true,
                    previous != null ? previous.colorArgb() : defaultWorkbenchColor(FccDeviceCategory.REDSTONE_LINK),
                    config
            ));
        }

        // Sorted by label, ignoring case; List.sort is stable, so equal labels keep their build
        // order.
        reconciled.sort(Comparator.comparing(FccDevice::label, String.CASE_INSENSITIVE_ORDER));
        devices.clear();
        devices.addAll(reconciled);
        // Done after the list is replaced, so ids of removed devices drop out of every group.
        cleanupWorkbenchGroups();
    }

    /**
     * Unlike refreshDerivedBindings, this performs no duplicate check. An unresolved position
     * falls back to the card's stored position, with the flags recording which side resolved. A
     * row can therefore show as a device without producing a binding. Returns an empty list
     * without a level.
     */
    private List<RowSeed> collectWorkbenchSeeds() {
        List<RowSeed> seeds = new ArrayList<>();
        if (level == null) return seeds;
        ResourceLocation levelDim = level.dimension().location();
        for (int row = 0; row < 31; row++) {
            if (isRedstonePairRow(row)) continue;
            ItemStack propStack = inventory.getStackInSlot(getPropellerSlotIndex(row));
            ItemStack govStack = inventory.getStackInSlot(getGovernorSlotIndex(row));
            FlightCardData propData = propStack.getItem() instanceof PropellerCardItem
                    ? FlightCardData.get(propStack, "FccPropellerCard") : null;
            FlightCardData govData = govStack.getItem() instanceof GovernorCardItem
                    ? FlightCardData.get(govStack, "FccGovernorCard") : null;
            BlockPos propPos = propData != null && propData.isLinked() ? propData.getLinkedPos() : null;
            BlockPos govPos = govData != null && govData.isLinked() ? govData.getLinkedPos() : null;
            if (propPos == null || govPos == null) continue;
            ResourceLocation propDim = propData.getDimension();
            ResourceLocation govDim = govData.getDimension();
            boolean dimOk = (propDim == null || propDim.equals(levelDim))
                    && (govDim == null || govDim.equals(levelDim))
                    && (propDim == null || govDim == null || propDim.equals(govDim));
            if (!dimOk) continue;
            BlockPos resolvedProp = resolveLinkedPropPos(propData);
            BlockPos resolvedGov = resolveLinkedGovernorPos(govData);
            seeds.add(new RowSeed(row, resolvedProp != null ? resolvedProp : propPos.immutable(),
                    resolvedGov != null ? resolvedGov : govPos.immutable(),
                    resolvedProp != null, resolvedGov != null));
        }
        return seeds;
    }

    private void cleanupWorkbenchGroups() {
        Set<UUID> deviceIds = new LinkedHashSet<>();
        for (FccDevice device : devices) deviceIds.add(device.id());
        List<FccGroup> cleaned = new ArrayList<>(groups.size());
        for (FccGroup group : groups) {
            List<UUID> pruned = new ArrayList<>();
            for (UUID deviceId : group.deviceIds()) {
                // Removes ids of devices that no longer exist and repeats within a group. Groups
                // left empty are kept.
                if (deviceIds.contains(deviceId) && !pruned.contains(deviceId)) pruned.add(deviceId);
            }
            cleaned.add(group.withDeviceIds(pruned));
        }
        groups.clear();
        groups.addAll(cleaned);
    }

    /**
     * The world is probed only when the prop position resolved: gyro prop data, then wheel mount,
     * then fin, in that order. Otherwise the previous category is kept, or REGULAR_PROP for a new
     * device.
     */
    private FccDeviceCategory inferWorkbenchCategory(RowSeed seed, @Nullable FccDevice previous) {
        if (level != null && seed.propResolved()) {
            BlockEntity propBe = SableBridge.getBlockEntityOnContraption(level, seed.propPos());
            SableBridge.PropData propData = propBe != null ? SableBridge.readProp(propBe) : null;
            if (propData != null && propData.isGyro()) return FccDeviceCategory.PROP_BEARING;
            if (PropellerCardItem.isWheelMountTarget(level, seed.propPos())) return FccDeviceCategory.WHEEL_MOUNT;
            if (PropellerCardItem.isFinBearingTarget(level, seed.propPos())) return FccDeviceCategory.FIN;
        }
        return previous != null ? previous.category() : FccDeviceCategory.REGULAR_PROP;
    }

    private static String defaultWorkbenchLabel(FccDeviceCategory category, int ordinal) {
        return category.shortLabel() + " " + ordinal;
    }

    private static int defaultWorkbenchColor(FccDeviceCategory category) {
        return switch (category) {
            case REGULAR_PROP -> 0xFF39C8FF;
            case WHEEL_MOUNT -> 0xFF9ACD32;
            case PROP_BEARING -> 0xFFD4AF37;
            case FIN -> 0xFF55E0A0;
            case REDSTONE_LINK -> 0xFFFF6B6B;
        };
    }

    /**
     * A null governor is written as 0 in the key.
     */
    private static String mechanicalWorkbenchKey(BlockPos propPos, @Nullable BlockPos governorPos) {
        long gov = governorPos != null ? governorPos.asLong() : 0L;
        return "M:" + propPos.asLong() + ":" + gov;
    }

    private static String redstoneWorkbenchKey(int row) {
        return "R:" + row;
    }

    /**
     * Builds the same key format the reconcile loops look up. A redstone device without a stored
     * Row gets the key for -1, which no row loop ever requests.
     */
    private static String workbenchDeviceKey(FccDevice device) {
        CompoundTag config = device.config();
        if (device.category() == FccDeviceCategory.REDSTONE_LINK || "REDSTONE_PAIR".equals(config.getString("Mode"))) {
            return redstoneWorkbenchKey(config.contains("Row") ? config.getInt("Row") : -1);
        }
        return mechanicalWorkbenchKey(device.primaryPos(), device.secondaryPos());
    }

    /**
     * The two flags record whether each position came from resolution or from the card's stored
     * position.
     */
    private record RowSeed(int row, BlockPos propPos, BlockPos governorPos, boolean propResolved, boolean governorResolved) {
    }

    @Nullable
    private BlockPos resolveLinkedPropPos(@Nullable FlightCardData data) {
        return resolveLinkedPropCardPos(data != null && data.isLinked() ? data.getLinkedPos() : null);
    }

    @Nullable
    private BlockPos resolveLinkedPropCardPos(@Nullable BlockPos pos) {
        // Tries the stored position first. If it is not a supported target, the block centre is
        // converted into this controller's sub-level local space and the block containing that
        // point is tried. Example: (10,64,-3) is passed as (10.5,64.5,-2.5). Returns null without
        // sub-level access or on a non-finite result.
        if (level == null || pos == null) return null;
        if (PropellerCardItem.isSupportedTarget(level, pos)) return pos.immutable();

        Object controllerAccess = SableBridge.subLevelAccessOf(this);
        if (controllerAccess == null) return null;
        Vector3d local = SableBridge.worldToLocal(controllerAccess, new Vector3d(
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5
        ));
        if (local == null || !Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) return null;
        BlockPos localPos = BlockPos.containing(local.x, local.y, local.z);
        return PropellerCardItem.isSupportedTarget(level, localPos) ? localPos.immutable() : null;
    }

    @Nullable
    private BlockPos resolveLinkedGovernorPos(@Nullable FlightCardData data) {
        // Governor links resolve only to a block entity that is an RpmGovernorBE.
        return resolveLinkedPos(data != null && data.isLinked() ? data.getLinkedPos() : null,
                blockEntity -> blockEntity instanceof RpmGovernorBE);
    }

    /**
     * Returns pos if a matching block entity sits there; otherwise it treats pos as world
     * coordinates, maps the block centre into this entity's sub-level and tests that local block.
     * For example, (10,64,-3) becomes centre (10.5,64.5,-2.5) before mapping. It returns null when
     * there is no level, no sub-level, a non-finite result, or no match.
     */
    private @Nullable BlockPos resolveLinkedPos(@Nullable BlockPos pos, java.util.function.Predicate<BlockEntity> matches) {
        if (level == null || pos == null) return null;

        BlockEntity direct = SableBridge.getBlockEntityOnContraption(level, pos);
        if (matchesLinkedTarget(direct, matches)) return pos.immutable();

        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel == null) return null;

        // Mapping the centre rather than the corner means small transform errors still floor to
        // the intended block in containing().
        Vector3d local = SableBridge.worldToLocal(subLevel, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        if (local == null || !Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)) return null;
        BlockPos localPos = BlockPos.containing(local.x, local.y, local.z);
        return matchesLinkedTarget(SableBridge.getBlockEntityOnContraption(level, localPos), matches)
                ? localPos.immutable()
                : null;
    }

    /**
     * A null block entity never matches; a predicate that throws is treated the same as a false
     * result.
     */
    private static boolean matchesLinkedTarget(@Nullable BlockEntity be, java.util.function.Predicate<BlockEntity> matches) {
        if (be == null) return false;
        try {
            return matches.test(be);
        } catch (RuntimeException | LinkageError ex) {
            // A predicate that fails (e.g. on missing classes) counts as no match.
            return false;
        }
    }

    /**
     * Runs only on the server and only with an fccUuid set; it acts only on an RpmGovernorBE, and
     * a failing release is logged rather than allowed to propagate.
     */
    private void releaseGovernor(BlockPos pos) {
        if (level == null || level.isClientSide || fccUuid == null) return;
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (be instanceof RpmGovernorBE gov) {
            try { gov.releaseOwnership(fccUuid); }
            catch (Exception e) {
                DebugLogging.fccDebug("[FCC] Failed to release governor at {}", pos, e);
            }
        }
    }

    /**
     * Server-side only. The first pass drops every non-empty slot at this block's position.
     */
    public void dropContents() {
        if (level == null || level.isClientSide) return;
        for (int i = 0; i < inventory.getSlots(); i++) {
            net.minecraft.world.item.ItemStack s = inventory.getStackInSlot(i);
            if (!s.isEmpty()) {
                net.minecraft.world.Containers.dropItemStack(
                        level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), s);
            }
        }
        // Emptying the slots afterwards means a repeated call drops nothing further.
        for (int i = 0; i < inventory.getSlots(); i++)
            inventory.setStackInSlot(i, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public NoseAxis getNoseAxis() { return noseAxis; }

    public FlightMode getMode() { return mode; }

    public @Nullable BlockPos getGimbalPos() { return gimbalPos; }

    public @Nullable BlockPos getAltitudeSensorPos() { return altitudeSensorPos; }

    public @Nullable BlockPos getVelocitySensorPos() { return velocitySensorPos; }

    public @Nullable BlockPos getNavTablePos() { return navTablePos; }

    public @Nullable BlockPos getPathfinderComputerPos() { return pathfinderComputerPos; }

    public boolean isPathfinderSystemsEnabled() { return pathfinderSystemsEnabled; }

    public String getPathfinderRouteStatus() { return pathfinderRouteStatus; }

    public boolean isPathfinderRouteAccepted() { return pathfinderRouteAccepted; }

    public String getPathfinderRouteName() { return pathfinderRouteName == null ? "" : pathfinderRouteName; }

    public float getPathfinderRouteConfidence() { return pathfinderRouteConfidence; }

    public int getPathfinderRouteWaypointCount() { return pathfinderRouteWaypointCount; }

    public int getPathfinderRouteWaypointIndex() { return pathfinderRouteWaypointIndex; }

    public double getPathfinderRouteDistance() { return pathfinderRouteDistance; }

    public int getPathfinderRouteHazardFlags() { return pathfinderRouteHazardFlags; }

    /**
     * forceScanNow followed by maybeScan with the current tick makes the new link take effect at
     * once rather than on the next scheduled scan; setChanged then persists it and
     * broadcastSnapshot publishes it.
     */
    public void setManualGimbalPos(@Nullable BlockPos pos) {
        this.gimbalPos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Same rescan, persist and broadcast sequence as setManualGimbalPos, applied to the altitude
     * sensor link.
     */
    public void setManualAltitudePos(@Nullable BlockPos pos) {
        this.altitudeSensorPos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    public void setManualVelocityPos(@Nullable BlockPos pos) {
        this.velocitySensorPos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    public void setManualNavTablePos(@Nullable BlockPos pos) {
        this.navTablePos = pos;
        if (sensors != null) {
            sensors.forceScanNow();
            if (level != null) sensors.maybeScan(level.getGameTime());
        }
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Called with a pathfinder and its position; a null for either leaves all state untouched.
     * Every mirrored field is recomputed, so a rejected route zeroes the stored route data but
     * still updates the status and the linked pathfinder position.
     */
    public void ingestPathfinderGuidance(@Nullable PathfinderComputerBE pathfinder, @Nullable BlockPos pathfinderPos) {
        if (pathfinder == null || pathfinderPos == null) return;
        // Disabling pathfinder systems wins over any available guidance: the pathfinder is told to
        // pause and the local route is wiped.
        if (!pathfinderSystemsEnabled) {
            pathfinder.setRemotePaused(true);
            clearPathfinderGuidance("Pathfinder paused from FCC");
            return;
        }
        pathfinder.setRemotePaused(false);

        RouteGuidance guidance = pathfinder.activeGuidance();
        long now = level == null ? 0 : level.getGameTime();
        // Either the pathfinder mode or any auto-drive mode counts as active.
        boolean modeActive = isPathfinderModeActive() || isAnyAutoDriveActive();
        boolean hasTarget = pathfinderNavTarget() != null;
        boolean scannerValid = pathfinder.hasLinkedScanner() && !pathfinder.isLinkedScannerStale();
        // A route is accepted only when every check holds; a route needs at least two waypoints.
        boolean routeFresh = guidance != null
                && guidance.confidence() > 0.0f
                && guidance.waypoints().size() >= 2
                && scannerValid
                && modeActive
                && hasTarget;
        String plannerStatus = pathfinder.plannerStatus();
        // Retention requires an accepted route while the planner is in HOLD and its status begins
        // with "Keeping last route".
        boolean retainingRoute = routeFresh
                && pathfinder.plannerStage() == PlannerJobStage.HOLD
                && plannerStatus != null
                && plannerStatus.startsWith("Keeping last route");
        // The first failing check decides the status. For example, guidance with one waypoint,
        // confidence 0.8, a fresh scanner, an active mode and a target gives "Rejected: route too
        // short".
        String nextStatus = guidance == null || guidance.waypoints().isEmpty()
                ? "Rejected: no route candidate"
                : !modeActive
                        ? "Rejected: Auto drive off"
                        : !hasTarget
                                ? "Rejected: no Nav Table target"
                                : !pathfinder.hasLinkedScanner()
                                        ? "Rejected: Pathfinder has no scanner"
                                        : pathfinder.isLinkedScannerStale()
                                                ? "Rejected: scanner stale"
                                                : guidance.confidence() <= 0.0f
                                                        ? "Rejected: corridor blocked"
                                                        : guidance.waypoints().size() < 2
                                                                ? "Rejected: route too short"
                                                                : retainingRoute
                                                                        ? "Accepted: retaining scanner route"
                                                                        : "Accepted: scanner route ready";
        UUID computerId = pathfinder.computerId();
        // When the route is rejected, each of these falls back to null, empty or zero.
        UUID routeId = routeFresh ? guidance.routeId() : null;
        String routeName = routeFresh ? guidance.routeName() : "";
        float confidence = routeFresh ? guidance.confidence() : 0.0f;
        int waypointCount = routeFresh ? guidance.waypoints().size() : 0;
        double distance = routeFresh ? guidance.estimatedDistance() : 0.0;
        int hazardFlags = routeFresh ? guidance.hazardFlags() : 0;
        List<Vec3> waypoints = routeFresh ? guidance.waypoints() : List.of();
        // While a route is being retained, speeds go through the hold cap in
        // pathfinderSpeedsForIngest.
        List<Float> speeds = routeFresh ? pathfinderSpeedsForIngest(guidance.targetSpeeds(), retainingRoute) : List.of();
        boolean routeChanged = routeFresh && !pathfinderGuidanceWaypoints.equals(waypoints);
        // A route counts as started when its id differs from the stored one or its waypoint list
        // changed.
        boolean routeStarted = !Objects.equals(routeId, pathfinderRouteId) || routeChanged;
        // For a continuing, non-retained route, an existing runtime status such as one beginning
        // "Hold:" is kept, so an ingest does not replace progress text with "Accepted: scanner
        // route ready".
        String normalizedStatus = routeFresh && !retainingRoute && !routeStarted && isRuntimePathfinderStatus(pathfinderRouteStatus)
                ? pathfinderRouteStatus
                : nextStatus;
        // Every incoming value is compared with the stored one before any field is overwritten.
        boolean changed = !pathfinderPos.equals(pathfinderComputerPos)
                || !Objects.equals(computerId, pathfinderComputerId)
                || !Objects.equals(routeId, pathfinderRouteId)
                || !Objects.equals(routeName, pathfinderRouteName)
                || !Objects.equals(normalizedStatus, pathfinderRouteStatus)
                || pathfinderRouteAccepted != routeFresh
                || Float.compare(pathfinderRouteConfidence, confidence) != 0
                || pathfinderRouteWaypointCount != waypointCount
                || Double.compare(pathfinderRouteDistance, distance) != 0
                || pathfinderRouteHazardFlags != hazardFlags
                || !pathfinderGuidanceWaypoints.equals(waypoints)
                || !pathfinderGuidanceSpeeds.equals(speeds);

        pathfinderComputerPos = pathfinderPos.immutable();
        pathfinderComputerId = computerId;
        pathfinderRouteId = routeId;
        pathfinderRouteName = routeName == null ? "" : routeName;
        pathfinderRouteStatus = normalizedStatus;
        pathfinderRouteAccepted = routeFresh;
        pathfinderRouteConfidence = confidence;
        pathfinderRouteWaypointCount = waypointCount;
        pathfinderRouteDistance = distance;
        pathfinderRouteHazardFlags = hazardFlags;
        pathfinderRouteLastSeenTick = now;
        pathfinderGuidanceWaypoints.clear();
        pathfinderGuidanceWaypoints.addAll(waypoints);
        pathfinderGuidanceSpeeds.clear();
        pathfinderGuidanceSpeeds.addAll(speeds);
        // The index resets to 0 for a rejected route, jumps to the nearest waypoint for a newly
        // started route, and is otherwise clamped. For example, index 7 with a new list of 5
        // waypoints becomes 4.
        int previousWaypointIndex = pathfinderRouteWaypointIndex;
        if (!routeFresh || pathfinderGuidanceWaypoints.isEmpty()) {
            pathfinderRouteWaypointIndex = 0;
        } else if (routeStarted) {
            pathfinderRouteWaypointIndex = nearestPathfinderWaypointIndex();
        } else {
            pathfinderRouteWaypointIndex = Math.max(0, Math.min(pathfinderRouteWaypointIndex, pathfinderGuidanceWaypoints.size() - 1));
        }
        changed |= previousWaypointIndex != pathfinderRouteWaypointIndex;
        // The link report back to the pathfinder is sent only on a server level.
        if (level instanceof ServerLevel) {
            pathfinder.markFccGuidanceLink(
                    worldPosition,
                    routeFresh,
                    normalizedStatus,
                    pathfinderRouteWaypointIndex,
                    pathfinderRouteWaypointCount);
        }
        // The state is always marked dirty; client sync and broadcast happen only when a mirrored
        // value or the waypoint index actually moved.
        if (changed) {
            setChanged();
            syncClientVisualState();
            broadcastSnapshot();
        } else {
            setChanged();
        }
    }

    /**
     * Null or empty input yields an empty list, and a non-retained route passes through unchanged.
     * While retaining, finite positive speeds are capped at 5 and other values are kept as they
     * are. For example, [12, 3, -1] becomes [5, 3, -1].
     */
    private static List<Float> pathfinderSpeedsForIngest(List<Float> speeds, boolean retainingRoute) {
        if (speeds == null || speeds.isEmpty()) return List.of();
        if (!retainingRoute) return speeds;
        final float holdCap = 5f;
        List<Float> capped = new ArrayList<>(speeds.size());
        for (Float speed : speeds) {
            if (speed == null || !Float.isFinite(speed) || speed <= 0f) capped.add(speed);
            else capped.add(Math.min(speed, holdCap));
        }
        return List.copyOf(capped);
    }

    /**
     * These prefixes mark statuses that describe progress along an accepted route, which ingest
     * preserves while the same route continues.
     */
    private static boolean isRuntimePathfinderStatus(String status) {
        return status != null && (status.startsWith("Executing scanner route")
                || status.startsWith("Hold:")
                || status.startsWith("Arrived scanner route")
                || status.startsWith("Reversing scanner route"));
    }

    /**
     * Setting the current value again only re-sends the pause flag to the pathfinder. A real
     * change clears the guidance when disabling, or sets a resume status when a pathfinder is
     * linked.
     */
    public void setPathfinderSystemsEnabled(boolean enabled) {
        if (this.pathfinderSystemsEnabled == enabled) {
            syncPathfinderRemotePause();
            return;
        }
        this.pathfinderSystemsEnabled = enabled;
        if (!enabled) {
            clearPathfinderGuidance("Pathfinder paused from FCC");
        } else if (pathfinderComputerPos != null) {
            pathfinderRouteStatus = "Pathfinder resumed";
            pathfinderRouteLastSeenTick = level == null ? 0 : level.getGameTime();
        }
        syncPathfinderRemotePause();
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Resets every mirrored route field and the waypoint index; a null status becomes "Pathfinder
     * paused". The linked pathfinder position and id are left in place so the link survives a
     * pause.
     */
    private void clearPathfinderGuidance(String status) {
        pathfinderRouteId = null;
        pathfinderRouteName = "";
        pathfinderRouteStatus = status == null ? "Pathfinder paused" : status;
        pathfinderRouteAccepted = false;
        pathfinderRouteConfidence = 0f;
        pathfinderRouteWaypointCount = 0;
        pathfinderRouteDistance = 0.0;
        pathfinderRouteHazardFlags = 0;
        pathfinderRouteWaypointIndex = 0;
        pathfinderRouteLastSeenTick = level == null ? 0 : level.getGameTime();
        pathfinderGuidanceWaypoints.clear();
        pathfinderGuidanceSpeeds.clear();
    }

    /**
     * The remote pause flag is always the inverse of pathfinderSystemsEnabled; nothing is sent
     * when the pathfinder cannot be resolved.
     */
    private void syncPathfinderRemotePause() {
        PathfinderComputerBE pathfinder = resolveLinkedPathfinderComputer();
        if (pathfinder != null) pathfinder.setRemotePaused(!pathfinderSystemsEnabled);
    }

    /**
     * Server-side only. It tries a contraption-aware lookup first, then a plain world lookup that
     * is made only when the position is loaded, so an unloaded position is never queried.
     */
    private @Nullable PathfinderComputerBE resolveLinkedPathfinderComputer() {
        if (!(level instanceof ServerLevel serverLevel) || pathfinderComputerPos == null) return null;
        BlockEntity direct = SableBridge.getBlockEntityOnContraption(serverLevel, pathfinderComputerPos);
        if (direct instanceof PathfinderComputerBE be) return be;
        if (serverLevel.isLoaded(pathfinderComputerPos)) {
            BlockEntity actual = serverLevel.getBlockEntity(pathfinderComputerPos);
            if (actual instanceof PathfinderComputerBE be) return be;
        }
        return null;
    }

    /**
     * Picks the FCC block's visual state (OFF / STANDBY / ACTIVE / WARNING) based on the flight mode
     * and whether a gimbal is detected. Only writes the blockstate when the value actually changes.
     */
    private void syncVisualState() {
        // Blocks whose state lacks the VISUAL_STATE property are left alone.
        if (level == null || level.isClientSide) return;
        BlockState curState = getBlockState();
        if (!curState.hasProperty(FlightControlComputerBlock.VISUAL_STATE)) return;

        FlightControlComputerBlock.VisualState desired;
        if (mode == FlightMode.OFF) {
            desired = FlightControlComputerBlock.VisualState.OFF;
        } else if (mode == FlightMode.STANDBY) {
            desired = FlightControlComputerBlock.VisualState.STANDBY;
        } else {
            // Active mode — show warning if no gimbal is detected, active otherwise.
            if (sensors == null || !sensors.hasGimbal()) {
                desired = FlightControlComputerBlock.VisualState.WARNING;
            } else {
                desired = FlightControlComputerBlock.VisualState.ACTIVE;
            }
        }
        // Writing only on a difference avoids a block update and client packet on every call.
        if (curState.getValue(FlightControlComputerBlock.VISUAL_STATE) != desired) {
            level.setBlock(getBlockPos(),
                    curState.setValue(FlightControlComputerBlock.VISUAL_STATE, desired),
                    2 /* send-to-client */);
        }
    }

    /**
     * Last validated sensor set sent to the dashboard. It is null until the first comparison.
     */
    @Nullable private Set<SensorRequirement> lastEmittedAvail = null;

    /**
     * Server-only step. Everything after the power check is skipped while unpowered, so sensors,
     * controller ramps and the workbench runtime freeze until power returns.
     */
    public void serverTick() {
        if (level == null || level.isClientSide) return;
        serverTickCount++;

        // A mode the current build does not enable is forced to STANDBY with a warning before
        // anything reads the mode.
        if (!this.mode.isEnabledInCurrentBuild()) {
            this.mode = FlightMode.STANDBY;
            this.lastWarning = "Mode disabled in this build";
            setChanged();
        }

        if (derivedDirty) {
            refreshDerivedBindings();
            derivedDirty = false;
        }

        // Power intake from neighbours and power transition feedback
        ServerLevel sl = (ServerLevel) level;
        FePowerFx.chargeFromNeighbors(level, getBlockPos(), feConsumer);
        // Requests power only when the mode is not OFF. The return value says whether this tick
        // may run the powered path.
        boolean powered = feConsumer.serviceTick(this.mode != FlightMode.OFF);
        // A nonzero transition is played as feedback and also triggers a snapshot, so clients see
        // the power state flip.
        int trans = feConsumer.pollTransition();
        FePowerFx.playTransition(level, getBlockPos(), trans);
        if (trans != 0) {
            broadcastSnapshot();
        }
        // Unpowered path: governors are stopped and telemetry still goes out on ticks where the
        // count is a multiple of 4 (for example 4, 8, 12), then the method returns.
        if (!powered) {
            stopWorkbenchGovernors(sl);
            if ((serverTickCount & 3) == 0) broadcastTelemetry();
            return;
        }
        // Receivers are refreshed first so that change detection and ramping both see this tick's
        // strengths.
        refreshLinkedControllerReceivers(sl);
        boolean linkedControllerChanged = consumeLinkedControllerSignalChange();
        boolean linkedControllerLevelChanged = tickLinkedControllerControls();
        if (linkedControllerChanged || linkedControllerLevelChanged) {
            broadcastSnapshot();
        }

        // Created lazily on the first powered tick, so sensors() stays null until then.
        if (sensors == null) {
            sensors = new SensorDiscovery(this);
        }
        sensors.maybeScan(level.getGameTime());

        // Refresh the pathfinder computer's remote pause once a second.
        if (pathfinderComputerPos != null && (serverTickCount % 20L) == 0L) {
            syncPathfinderRemotePause();
        }

        // Mode demotion is debounced. The mode must lack its sensors on 3 consecutive warmed-up
        // ticks (counter 1, 2, 3), and any tick where it is available, or not warmed up, or OFF,
        // resets the count.
        if (mode != FlightMode.OFF && sensors.isWarmedUp()) {
            Set<SensorRequirement> validated = sensors.validatedSet();
            if (!mode.isAvailable(validated)) {
                sensorLossPersistTicks++;
                if (sensorLossPersistTicks >= SENSOR_LOSS_HYSTERESIS_TICKS) {
                    // Sensor loss drops to standby while the gimbal remains, otherwise to off.
                    FlightMode demoted = validated.contains(SensorRequirement.GIMBAL)
                            ? FlightMode.STANDBY : FlightMode.OFF;
                    DebugLogging.fccInfo("[FCC@{}] sensor lost (mode {} -> {}); validated={}",
                            getBlockPos(), mode, demoted, validated);
                    mode = demoted;
                    lastWarning = "Sensor lost, fell back to " + demoted;
                    sensorLossPersistTicks = 0;
                    setChanged();
                }
            } else {
                sensorLossPersistTicks = 0;
            }
        } else {
            sensorLossPersistTicks = 0;
        }

        // Dashboard availability sync - any change in the validated sensors pushes a fresh snapshot.
        if (sensors != null) {
            // lastEmittedAvail starts null, so the first powered tick always broadcasts. The copy
            // keeps the stored set as its own instance.
            EnumSet<SensorRequirement> now = sensors.validatedSet();
            if (!now.equals(lastEmittedAvail)) {
                lastEmittedAvail = EnumSet.copyOf(now);
                broadcastSnapshot();
            }
        }

        syncVisualState();

        // The reconcile pass runs once per dirty flag, and it persists and broadcasts only when it
        // reports that wiring changed.
        if (workbenchReconcileDirty) {
            boolean wiringMutated = runWorkbenchReconcilePass();
            workbenchReconcileDirty = false;
            if (wiringMutated) {
                setChanged();
                broadcastSnapshot();
            }
        }

        // Comparing the control count before and after ensureVehicleModeControls detects added
        // controls without inspecting them.
        boolean vehicleFamily = hasDiagramFamilyPopulation(true);
        if (vehicleFamily) {
            int before = controls.size();
            ensureVehicleModeControls();
            if (controls.size() != before) {
                setChanged();
                broadcastSnapshot();
            }
        }

        boolean actuatedByControls = false;
        // The runtime runs only when the mode is not OFF, there is at least one control, and the
        // mode is either STANDBY or the vehicle family is present.
        if (mode != FlightMode.OFF && (mode == FlightMode.STANDBY || vehicleFamily)
                && !controls.isEmpty()) {
            try {
                actuatedByControls = tickWorkbenchRuntime(sl);
            } catch (Throwable t) {
                CreateStats.LOGGER.error(
                        "[FCC@{}] Workbench runtime threw - stopping governors for this tick",
                        getBlockPos(), t);
                stopWorkbenchGovernors(sl);
                actuatedByControls = false;
            }
        }
        if (mode == FlightMode.OFF) {
            stopWorkbenchGovernors(sl);
        }
        // When the runtime did not actuate, the transmitters get an empty map instead of keeping
        // last tick's signals.
        if (!actuatedByControls && !redstoneTransmitters.isEmpty()) {
            applyRedstoneLinkSignals(sl, Collections.emptyMap());
        }

        if (hasServerTickElapsed(lastRuntimeGateLogTick, 20L)) {
            lastRuntimeGateLogTick = serverTickCount;
            DebugLogging.fccDebug(
                    "[FCC@{}] runtime gate mode={} controls={} groups={} devices={} vehicleFamily={} workbenchHandled={} redstoneTx={} warning={}",
                    getBlockPos(), mode, controls.size(), groups.size(), devices.size(),
                    vehicleFamily, actuatedByControls, redstoneTransmitters.size(), lastWarning);
        }

        // Regular telemetry is sent on every fourth powered tick, matching the unpowered cadence.
        if ((serverTickCount & 3) == 0) {
            broadcastTelemetry();
        }
    }

    @Nullable
    public SensorDiscovery sensors() { return sensors; }

    /** Consecutive ticks the current mode has lacked its required sensors. */
    private int sensorLossPersistTicks = 0;

    /**
     * Reports true and records the new mask and pack when the dirty flag is set or either value
     * differs from the last logged one. Otherwise it returns false without side effects.
     */
    private boolean consumeLinkedControllerSignalChange() {
        int mask = getLinkedControllerInputMask();
        int signalPack = getLinkedControllerSignalPack();
        boolean signalChanged = this.linkedControllerSignalDirty
                || mask != this.lastLoggedLinkedControllerInputMask
                || signalPack != this.lastLoggedLinkedControllerSignalPack;
        if (!signalChanged) {
            return false;
        }
        this.linkedControllerSignalDirty = false;
        this.lastLoggedLinkedControllerInputMask = mask;
        this.lastLoggedLinkedControllerSignalPack = signalPack;
        DebugLogging.fccInfo(
                "[FCC@{}] linked-controller rx configuredMask={} inputMask={} signals={} interval={} levels(yaw/thrust/lev)={}/{}/{}",
                getBlockPos(), getLinkedControllerConfiguredMask(), mask, linkedControllerSignalSummary(),
                this.linkedControllerRampIntervalTicks, this.linkedControllerYawLevel,
                this.linkedControllerThrustLevel, this.linkedControllerLevitationLevel);
        return true;
    }

    /**
     * Action buttons are evaluated every tick, but axis ramps step only on ticks where the count
     * is a multiple of the interval. With an interval of 2, levels move on even ticks only, so a
     * full 0 to 15 sweep takes 30 ticks.
     */
    private boolean tickLinkedControllerControls() {
        boolean changed = false;
        int mask = getLinkedControllerInputMask();
        // A vehicle mode counts as active when any of these switches is reported active. This
        // changes what SPACE and SHIFT do.
        boolean vehicleModeActive = isControlActiveAny("Drive Mode 4x4 Switch", "Drive Mode 2x4 Front Switch",
                "Drive Mode 2x4 Rear Switch", "Steer Mode Front Switch", "Steer Mode All-Wheel Switch",
                "Steer Mode Crab Switch", "Diff Lock Rear Switch", "Diff Lock Full Switch", "Mid Axle Drive Switch",
                "Steering Invert Switch");

        changed |= tickLinkedControllerActionControls(mask, vehicleModeActive);

        if (((this.serverTickCount % Math.max(1, this.linkedControllerRampIntervalTicks)) != 0L) ? true : false) {
            this.lastLinkedControllerActionMask = mask;
            return changed;
        }

        // Buttons: 0=W, 1=S, 2=A, 3=D, 4=SPACE, 5=SHIFT
        boolean yawActive = isLinkedControllerButtonConfigured(LINKED_WHEEL_LEFT)
                || isLinkedControllerButtonConfigured(LINKED_WHEEL_RIGHT);
        boolean thrustActive = isLinkedControllerButtonConfigured(LINKED_THRUST_UP)
                || isLinkedControllerButtonConfigured(LINKED_THRUST_DOWN);
        boolean levitationActive = isLinkedControllerButtonConfigured(LINKED_LEVITATION_UP)
                || isLinkedControllerButtonConfigured(LINKED_LEVITATION_DOWN);

        if (yawActive) {
            // D pushes the yaw positive and A pushes it negative.
            int yawDirection = inputDirection(LINKED_WHEEL_RIGHT, LINKED_WHEEL_LEFT);
            int nextLevel = stepSpringLevel(this.linkedControllerYawLevel, yawDirection);
            if (nextLevel != this.linkedControllerYawLevel) {
                this.linkedControllerYawLevel = nextLevel;
                changed |= applyLinkedControllerLevel("Yaw Wheel", this.linkedControllerYawLevel);
            }
        }

        // With a vehicle mode active, SHIFT holds the thrust ramp.
        boolean lowerLeviInput = vehicleModeActive && isLinkedControllerInputActive(LINKED_LEVITATION_DOWN);
        if (thrustActive && !lowerLeviInput) {
            int thrustDirection = inputDirection(LINKED_THRUST_UP, LINKED_THRUST_DOWN);
            int nextLevel = stepSpringLevel(this.linkedControllerThrustLevel, thrustDirection);
            if (nextLevel != this.linkedControllerThrustLevel) {
                this.linkedControllerThrustLevel = nextLevel;
                changed |= applyLinkedControllerLevel("Thrust Lever", this.linkedControllerThrustLevel);
            }
        }

        if (levitationActive) {
            // Levitation uses sticky stepping, so the dial keeps its level when SPACE and SHIFT
            // are both released.
            int levitationDirection = inputDirection(LINKED_LEVITATION_UP, LINKED_LEVITATION_DOWN);
            int nextLevel = stepStickyLevel(this.linkedControllerLevitationLevel, levitationDirection);
            if (nextLevel != this.linkedControllerLevitationLevel) {
                this.linkedControllerLevitationLevel = nextLevel;
                changed |= applyLinkedControllerLevel("Levitation Dial", this.linkedControllerLevitationLevel);
            }
        }

        if (changed) {
            DebugLogging.fccInfo(
                    "[FCC@{}] linked-controller ramp inputs={} levels(yaw/thrust/lev)={}/{}/{} values(yaw/thrust/lev/bay/drop)={}/{}/{}/{}/{}",
                    getBlockPos(), linkedControllerSignalSummary(),
                    this.linkedControllerYawLevel, this.linkedControllerThrustLevel, this.linkedControllerLevitationLevel,
                    debugControlValue("Yaw Wheel"), debugControlValue("Thrust Lever"),
                    debugControlValue("Levitation Dial"), debugControlValue("Bay Open Switch"),
                    debugControlValue("Bomb Drop Button"));
        }

        this.lastLinkedControllerActionMask = mask;

        return changed;
    }

    /**
     * Bits follow the button index (bit 4 is 0x10 for SPACE, bit 6 is 0x40 for BAY, bit 7 is 0x80
     * for DROP). A toggle fires only when a bit is set now and was clear in
     * lastLinkedControllerActionMask.
     */
    private boolean tickLinkedControllerActionControls(int mask, boolean vehicleModeActive) {
        boolean changed = false;

        // SPACE (button 4) rising edge toggles the mid axle drive while a vehicle mode is active.
        if (vehicleModeActive && isLinkedControllerButtonConfigured(LINKED_LEVITATION_UP)) {
            boolean spaceCurrent = (mask & 0x10) != 0;
            boolean spacePrevious = (this.lastLinkedControllerActionMask & 0x10) != 0;
            if (spaceCurrent && !spacePrevious) {
                changed |= toggleControlByLabel("Mid Axle Drive Switch");
            }
        }

        // BAY (button 6) rising edge toggles the bay.
        if (isLinkedControllerButtonConfigured(LINKED_BAY_OPEN)) {
            boolean bayCurrent = (mask & 0x40) != 0;
            boolean bayPrevious = (this.lastLinkedControllerActionMask & 0x40) != 0;
            if (bayCurrent && !bayPrevious) {
                changed |= toggleControlByLabel("Bay Open Switch");
            }
        }

        // DROP (button 7) is held, gated by the release checks.
        if (isLinkedControllerButtonConfigured(LINKED_BOMB_DROP)) {
            // The drop value is recomputed every tick, so releasing DROP or closing a release
            // condition sets it back to 0.0.
            boolean dropActive = (mask & 0x80) != 0;
            boolean mechanicalDrop = dropActive && canReleaseBombDrop();
            changed |= setControlValueByLabel("Bomb Drop Button", mechanicalDrop ? 1.0 : 0.0);
        }

        return changed;
    }

    /**
     * Release requires a bomb safety control whose value is at least 0.5. A missing bay control,
     * or one with no routes, counts as open, and otherwise the bay value must also be at least
     * 0.5.
     */
    private boolean canReleaseBombDrop() {
        FccCompositeControl bombSafety = findBombSafetyControl();
        boolean safetyOpen = bombSafety != null
                && this.controlValues.getOrDefault(bombSafety.id(), Double.valueOf(bombSafety.neutralValue())).doubleValue()
                        >= 0.5;
        if (!safetyOpen) {
            return false;
        }
        FccCompositeControl bayOpen = findBayOpenControl();
        return bayOpen == null
                || bayOpen.routes().isEmpty()
                || this.controlValues.getOrDefault(bayOpen.id(), Double.valueOf(bayOpen.neutralValue())).doubleValue()
                        >= 0.5;
    }

    /**
     * Builds a string such as "W=15/S=0/..." over all eight buttons, with each strength passed
     * through clampSignal.
     */
    private String linkedControllerSignalSummary() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i > 0) {
                builder.append('/');
            }
            builder.append(linkedControllerButtonLabel(i)).append('=').append(clampSignal(this.linkedControllerReceivedStrengths[i]));
        }
        return builder.toString();
    }

    /**
     * Gives "missing" when no control has the label. Otherwise it gives the live value, or the
     * neutral value if none is stored, to three decimals using Locale.ROOT.
     */
    private String debugControlValue(String label) {
        FccCompositeControl control = findControlByLabel(label);
        if (control == null) {
            return "missing";
        }
        double value = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * The default branch covers indices outside 0..7. The loops here pass only 0..7.
     */
    private static String linkedControllerButtonLabel(int buttonIndex) {
        return switch (buttonIndex) {
            case 0 -> "W";
            case 1 -> "S";
            case 2 -> "A";
            case 3 -> "D";
            case 4 -> "SPACE";
            case 5 -> "SHIFT";
            case 6 -> "BAY";
            case 7 -> "DROP";
            default -> "B" + buttonIndex;
        };
    }

    /**
     * Returns 1, 0 or -1. Pressing both buttons cancels out to 0, the same as pressing neither.
     */
    private int inputDirection(int positiveButton, int negativeButton) {
        int direction = 0;
        if (isLinkedControllerInputActive(positiveButton)) {
            direction++;
        }
        if (isLinkedControllerInputActive(negativeButton)) {
            direction--;
        }
        return Integer.compare(direction, 0);
    }

    /**
     * Out-of-range indices read as not pressed instead of throwing.
     */
    private boolean isLinkedControllerInputActive(int buttonIndex) {
        return buttonIndex >= 0 && buttonIndex < this.linkedControllerReceivedStrengths.length
                && this.linkedControllerReceivedStrengths[buttonIndex] > 0;
    }

    /**
     * Spring stepping moves one level per ramp step toward the input and decays toward zero
     * without input. Level 3 with no input becomes 2, 1, 0 on successive ramp steps.
     */
    private static int stepSpringLevel(int currentLevel, int direction) {
        if (direction > 0) {
            return Math.min(15, currentLevel + 1);
        }
        if (direction < 0) {
            return Math.max(-15, currentLevel - 1);
        }
        return approachZero(currentLevel);
    }

    private static int stepStickyLevel(int currentLevel, int direction) {
        if (direction > 0) {
            return Math.min(15, currentLevel + 1);
        }
        if (direction < 0) {
            return Math.max(-15, currentLevel - 1);
        }
        return currentLevel;
    }

    private static int approachZero(int currentLevel) {
        if (currentLevel > 0) {
            return currentLevel - 1;
        }
        if (currentLevel < 0) {
            return currentLevel + 1;
        }
        return 0;
    }

    /**
     * Maps a level to a value separately on each side of neutral. With neutral 0.2, min 0 and max
     * 1, level 15 gives 1.0 and level -15 gives 0.2 + (-1)(0.2) = 0.0. The final clamp holds the
     * value in range even if neutral lies outside min..max.
     */
    private boolean applyLinkedControllerLevel(String controlLabel, int redstoneLevel) {
        FccCompositeControl control = findControlByLabel(controlLabel);
        if (control == null) {
            return false;
        }

        int clampedLevel = Math.max(-15, Math.min(15, redstoneLevel));
        double normalized = clampedLevel / 15.0;
        double nextValue;
        if (normalized >= 0.0) {
            nextValue = control.neutralValue() + normalized * (control.inputMax() - control.neutralValue());
        } else {
            nextValue = control.neutralValue() + normalized * (control.neutralValue() - control.inputMin());
        }
        nextValue = Math.max(control.inputMin(), Math.min(control.inputMax(), nextValue));

        double prior = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        // Changes smaller than 1e-6 count as no change, which avoids setChanged and a snapshot for
        // no-op updates.
        if (Math.abs(prior - nextValue) < 1.0E-6) {
            return false;
        }
        this.controlValues.put(control.id(), Double.valueOf(nextValue));
        setChanged();
        return true;
    }

    /**
     * Clamps to the control's input range and reports true only when the stored value actually
     * moves.
     */
    private boolean setControlValueByLabel(String controlLabel, double value) {
        FccCompositeControl control = findControlByLabel(controlLabel);
        if (control == null) {
            return false;
        }
        double nextValue = clampDouble(value, control.inputMin(), control.inputMax());
        double prior = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        if (Math.abs(prior - nextValue) < 1.0E-6) {
            return false;
        }
        this.controlValues.put(control.id(), Double.valueOf(nextValue));
        setChanged();
        return true;
    }

    /**
     * Flips between the range ends based on the midpoint. With min 0 and max 1, a prior value of
     * 0.7 becomes 0 and 0.3 becomes 1. It always returns true when the control exists.
     */
    private boolean toggleControlByLabel(String controlLabel) {
        FccCompositeControl control = findControlByLabel(controlLabel);
        if (control == null) {
            return false;
        }
        double prior = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        double midpoint = control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5;
        double nextValue = prior >= midpoint ? control.inputMin() : control.inputMax();
        this.controlValues.put(control.id(), Double.valueOf(nextValue));
        setChanged();
        return true;
    }

    /**
     * Returns the first control in list order whose normalized label equals the normalized
     * argument.
     */
    @Nullable
    private FccCompositeControl findControlByLabel(String controlLabel) {
        String wanted = normalizeDiagramToken(controlLabel);
        for (FccCompositeControl control : this.controls) {
            if (normalizeDiagramToken(control.label()).equals(wanted)) {
                return control;
            }
        }
        return null;
    }

    /**
     * First tries an exact match for every label in order. Only then does it fall back to a
     * substring match, skipping empty tokens because every label contains the empty string.
     */
    @Nullable
    private FccCompositeControl findControlByAnyLabel(String... labels) {
        for (String label : labels) {
            FccCompositeControl exact = findControlByLabel(label);
            if (exact != null) {
                return exact;
            }
        }
        List<String> wanted = new ArrayList<>();
        for (String label : labels) {
            wanted.add(normalizeDiagramToken(label));
        }
        for (FccCompositeControl control : this.controls) {
            String normalizedLabel = normalizeDiagramToken(control.label());
            for (String token : wanted) {
                if (!token.isEmpty() && normalizedLabel.contains(token)) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first control in list order with this role, or null.
     */
    @Nullable
    private FccCompositeControl findControlByRole(FccControlRole role) {
        for (FccCompositeControl control : this.controls) {
            if (control.role() == role) {
                return control;
            }
        }
        return null;
    }

    /**
     * A control input of 1.0 maps to 256 RPM, so 0.5 becomes 128 before any clamping.
     */
    private static final float RPM_PER_INPUT = 256f;

    /**
     * An unchanged governor target is resent only once at least this many ticks have passed since
     * the last sync.
     */
    private static final long GOVERNOR_COMMAND_HEARTBEAT_TICKS = 2L;

    /**
     * Builds this tick's outputs in three maps: governor to RPM, redstone channel to level, and
     * governors allowed to run in reverse. It always returns true.
     */
    private boolean tickWorkbenchRuntime(ServerLevel level) {
        Map<BlockPos, Integer> rpmTargets = new LinkedHashMap<>();
        Map<Integer, Integer> redstoneCommands = new LinkedHashMap<>();
        Set<BlockPos> reverseAllowed = new LinkedHashSet<>();
        // Computed first because it both filters routes in the loop and adds forced lift
        // afterwards.
        boolean flipPrevention = updateFlipPrevention(level);
        boolean vehicleFamily = hasDiagramFamilyPopulation(true);
        boolean airshipFamily = hasDiagramFamilyPopulation(false);
        // Airship auto-drive runs only when airship groups exist and vehicle groups don't;
        // otherwise its target distance is cleared to NaN.
        if (airshipFamily && !vehicleFamily) {
            applyAirshipAutoDriveAssist(flipPrevention);
        } else {
            lastAirshipAutoTargetDistance = Double.NaN;
        }
        int applied = 0;
        int gyroCommands = 0;
        int redstoneWrites = 0;
        int unsupported = 0;

        for (FccCompositeControl control : controls) {
            // Zone switch controls produce no output of their own; they act through
            // isZoneRouteEnabled.
            if (isDiagramZoneSwitchControl(control)) continue;
            // Bomb-drop controls are skipped unless a release is currently allowed.
            if (looksBombDropLabel(control.label())
                    && !canReleaseBombDrop()) {
                continue;
            }
            double input = shapedControlInput(control);
            // A near-zero input skips the whole control, so none of its routes count as applied.
            if (Math.abs(input) < 0.000_001) continue;

            for (FccControlRoute route : control.routes()) {
                FccGroup group = findGroup(route.targetGroupId());
                if (group == null) continue;
                // With vehicle groups present, wheel groups are left to applyVehicleWheelCommands
                // so they are not driven twice.
                if (vehicleFamily && isVehicleWheelGroup(group)) continue;
                if (!isZoneRouteEnabled(group)) continue;
                // While flip prevention is on, only lift routes get through.
                if (flipPrevention && !isFlipPreventionLiftRoute(group, route)) continue;
                double value = routeValue(input, route);
                // A toggle route still passes at zero so its state reaches the redstone merge;
                // other outputs at zero are dropped.
                if (Math.abs(value) < 0.000_001 && route.outputType() != FccOutputType.TOGGLE_STATE) continue;
                // Counts routes that produced a value, not the devices they reach.
                applied++;

                for (UUID deviceId : group.deviceIds()) {
                    FccDevice device = findDevice(deviceId);
                    if (device == null || !device.enabled()) continue;

                    switch (route.outputType()) {
                        case SIGNAL_LEVEL, TOGGLE_STATE, PULSE_EVENT -> {
                            if (mergeRedstoneRouteCommand(device, route.outputType(), value, redstoneCommands)) {
                                redstoneWrites++;
                            } else {
                                unsupported++;
                            }
                        }
                        case RPM_DELTA, RPM_SCALE -> {
                            // Redstone link devices take RPM outputs as redstone commands instead
                            // of governor targets.
                            if (device.category() == FccDeviceCategory.REDSTONE_LINK) {
                                if (mergeRedstoneRouteCommand(device, route.outputType(), value, redstoneCommands)) {
                                    redstoneWrites++;
                                } else {
                                    unsupported++;
                                }
                                break;
                            }
                            // The governor position is the device's secondary position; a device
                            // without one can't take an RPM output.
                            BlockPos governor = device.secondaryPos();
                            if (governor == null) {
                                unsupported++;
                                break;
                            }
                            // Several routes on one governor add up, clamped after each sum.
                            rpmTargets.merge(governor, clampRpm((int) Math.round(value * RPM_PER_INPUT)),
                                    (current, added) -> clampRpm(current + added));
                            // For example, two routes of 0.5 on one governor give 128 + 128 = 256,
                            // passed through clampRpm. If any route to a governor allows reverse,
                            // a negative total is kept later.
                            if (route.reverseAllowed()) reverseAllowed.add(governor);
                        }
                        case ANGLE_TARGET, ANGLE_OFFSET -> {
                            // Angle outputs apply only to prop bearings with a primary position;
                            // anything else counts as unsupported.
                            if (device.category() == FccDeviceCategory.PROP_BEARING && device.primaryPos() != null) {
                                if (writeGyroRoute(level, device.primaryPos(), route.outputType(), value)) {
                                    gyroCommands++;
                                } else {
                                    unsupported++;
                                }
                            } else {
                                unsupported++;
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        }

        // Wheel commands run after the route loop, so they merge into and can overwrite the same
        // maps.
        if (vehicleFamily) {
            applied += applyVehicleWheelCommands(rpmTargets, redstoneCommands, reverseAllowed);
        }
        // Forced lift runs last and acts on the complete RPM map.
        if (flipPrevention) {
            applied += forceFlipPreventionLift(rpmTargets);
        }

        // Redstone outputs are flushed before any governor command is sent.
        applyRedstoneLinkSignals(level, redstoneCommands);

        int writes = 0;
        int rejected = 0;
        UUID fccOwner = getOrCreateUuid();
        List<FccBinding> bindings = getBindings();
        // Every workbench governor starts at 0, so a governor with no route this tick is sent a
        // stop rather than keeping its old target.
        Map<BlockPos, Integer> sourceTargets = new LinkedHashMap<>();
        for (BlockPos governorPos : collectWorkbenchGovernorPositions()) {
            sourceTargets.put(governorPos, 0);
        }
        // Route totals overwrite the zero defaults.
        for (Map.Entry<BlockPos, Integer> entry : rpmTargets.entrySet()) {
            sourceTargets.put(entry.getKey(), entry.getValue());
        }

        // Bindings are matched by index. A non-negative manual RPM replaces the route target, so 0
        // forces a stop and a negative value leaves the route target in place.
        for (int i = 0; i < bindings.size(); i++) {
            FccBinding binding = bindings.get(i);
            BlockPos governorPos = binding.governor();
            int targetRpm = sourceTargets.getOrDefault(governorPos, 0);
            int manualRpm = getEffectiveRpmCommand(i);
            if (manualRpm >= 0) targetRpm = manualRpm;
            sourceTargets.put(governorPos, targetRpm);
        }

        // Unchanged targets are only resent on a periodic heartbeat.
        boolean syncDue = lastGovernorCommandSyncTick == Long.MIN_VALUE
                || serverTickCount - lastGovernorCommandSyncTick >= GOVERNOR_COMMAND_HEARTBEAT_TICKS;
        // The heartbeat test works like this: with a last sync at tick 10, tick 11 is not due and
        // tick 12 is.
        for (Map.Entry<BlockPos, Integer> entry : sourceTargets.entrySet()) {
            BlockPos governorPos = entry.getKey();
            // Positions that don't resolve to a governor are skipped without counting as rejected.
            if (!(SableBridge.getBlockEntityOnContraption(level, governorPos) instanceof RpmGovernorBE governor)) continue;

            int targetRpm = entry.getValue();
            // A negative target becomes 0 unless some route to this governor allowed reverse.
            if (targetRpm < 0 && !reverseAllowed.contains(governorPos)) {
                targetRpm = 0;
            }
            Integer lastSent = lastSentGovernorTargets.get(governorPos);
            // lastSent is unboxed here, so the check compares values, not Integer identity.
            boolean changed = lastSent == null || lastSent != targetRpm;
            if (!changed && !syncDue) {
                continue;
            }

            // Only an accepted command is recorded, so a rejected target still counts as changed
            // and is retried next tick.
            if (governor.setCommand(getBlockPos(), fccOwner, targetRpm)) {
                writes++;
                lastSentGovernorTargets.put(governorPos, targetRpm);
            } else {
                rejected++;
            }
        }
        // The sync marker moves on a due tick even if every write was rejected.
        if (syncDue) {
            lastGovernorCommandSyncTick = serverTickCount;
        }
        // Drops remembered targets for governors that are no longer targeted, so their first
        // reappearance counts as changed.
        lastSentGovernorTargets.keySet().retainAll(sourceTargets.keySet());

        // Logs at most once every 20 ticks; the warning and snapshot broadcast also happen only at
        // this rate.
        if (hasServerTickElapsed(lastWorkbenchRuntimeLogTick, 20L)) {
            lastWorkbenchRuntimeLogTick = serverTickCount;
            DebugLogging.fccDebug("[FCC@{}] workbench runtime routes={} governors={} tiltWrites={} signalWrites={} unsupported={} rejected={} flipOverride={} controls(yaw/thrust/lev)={}/{}/{} rpmCommands={} redstoneCommands={} reverseAllowed={}",
                    getBlockPos(), applied, writes, gyroCommands, redstoneWrites, unsupported, rejected, flipPrevention,
                    debugControlValue("Yaw Wheel"), debugControlValue("Thrust Lever"), debugControlValue("Levitation Dial"),
                    rpmTargets, redstoneCommands, reverseAllowed.size());
            if (vehicleFamily) {
                DebugLogging.fccDebug("[FCC@{}] vehicle runtime {}", getBlockPos(), lastVehicleRuntimeDebug);
            }
            if (unsupported > 0 || rejected > 0) {
                lastWarning = "Workbench runtime: " + unsupported + " unsupported, " + rejected + " rejected";
                broadcastSnapshot();
            }
        }
        return true;
    }

    /**
     * Returns the number of wheel commands written into the maps, which the caller adds to its
     * applied count.
     */
    private int applyVehicleWheelCommands(Map<BlockPos, Integer> rpmTargets,
                                          Map<Integer, Integer> redstoneCommands,
                                          Set<BlockPos> reverseAllowed) {
        // Telemetry is cleared first so the values captured below come only from this tick.
        clearVehicleWheelTelemetry();
        // Controls are looked up by role first, then by a list of fallback labels.
        FccCompositeControl thrust = findControlByRole(FccControlRole.THRUST);
        if (thrust == null) thrust = findControlByAnyLabel("Thrust Lever", "Thrust", "Throttle", "Pedal");
        FccCompositeControl yaw = findControlByRole(FccControlRole.YAW);
        if (yaw == null) yaw = findControlByAnyLabel("Yaw Wheel", "Yaw", "Steering Wheel", "Steering");
        // Without both controls nothing is written and 0 is returned.
        if (thrust == null || yaw == null) {
            lastVehicleRuntimeDebug = "controls missing thrust=" + (thrust != null) + " yaw=" + (yaw != null);
            return 0;
        }

        double throttle = normalizeControlSigned(thrust);
        double manualSteer = normalizeControlSigned(yaw);
        VehicleAutoDriveAssist autoDrive = computeVehicleAutoDriveAssist();
        double steer = manualSteer;
        // Active auto-drive replaces both steering and throttle, not just steering.
        if (autoDrive.active()) {
            steer = autoDrive.steeringInput();
            throttle = autoDrive.throttleInput();
            lastVehicleAutoTargetDistance = autoDrive.distanceToTarget();
        } else {
            lastVehicleAutoTargetDistance = Double.NaN;
        }
        // The invert switch is applied after auto-drive, so it flips auto steering as well.
        if (isVehicleControlActive("Steering Invert Switch", "Steering Invert", "Steer Invert", "Invert Steering")) {
            steer = -steer;
        }
        // For example, a throttle of 0.75 gives round(192) = 192 before clampVehicleRpm.
        int thrustRpm = clampVehicleRpm((int) Math.round(throttle * RPM_PER_INPUT));

        boolean driveFront = isVehicleControlActive("Drive Mode 2x4 Front Switch", "2x4 Front", "Front Drive", "FWD", "Front Wheel Drive");
        boolean driveRear = isVehicleControlActive("Drive Mode 2x4 Rear Switch", "2x4 Rear", "Rear Drive", "RWD", "Rear Wheel Drive");
        boolean drive4x4 = isVehicleControlActive("Drive Mode 4x4 Switch", "4x4", "AWD", "All Wheel Drive", "Four Wheel Drive");
        // The 4x4 switch cancels one-axle drive, and with both front and rear switches on neither
        // axle is exclusive, so both are powered.
        boolean frontOnly = !drive4x4 && driveFront && !driveRear;
        boolean rearOnly = !drive4x4 && driveRear && !driveFront;
        boolean midAxle = isVehicleControlActive("Mid Axle Drive Switch", "Mid Axle Drive", "Mid Axle", "Middle Axle", "Middle Drive");
        boolean steerFrontRole = isVehicleControlActive("Steer Mode Front Switch", "Front Steer", "Normal Steering", "Front Steering");
        boolean steerAllWheel = isVehicleControlActive("Steer Mode All-Wheel Switch", "All Wheel Steer", "4WS", "Rear Steer", "Four Wheel Steer");
        boolean steerCrab = isVehicleControlActive("Steer Mode Crab Switch", "Crab Turn", "Crab Steering", "Crab");
        boolean diffRear = isVehicleControlActive("Diff Lock Rear Switch", "Diff Rear", "Rear Diff Lock", "DIFF R");
        boolean diffFull = isVehicleControlActive("Diff Lock Full Switch", "Diff Full", "Full Diff Lock", "DIFF F");
        // When exactly one steering switch is on, it decides the mode. On a conflict crab wins
        // over all-wheel, which wins over front, and with no switch on the mode is FRONT; for
        // example, crab plus front gives CRAB.
        VehicleSteeringMode steeringMode;
        if (steerCrab && !steerAllWheel && !steerFrontRole) {
            steeringMode = VehicleSteeringMode.CRAB;
        } else if (steerAllWheel && !steerCrab && !steerFrontRole) {
            steeringMode = VehicleSteeringMode.ALL_WHEEL;
        } else if (steerFrontRole && !steerAllWheel && !steerCrab) {
            steeringMode = VehicleSteeringMode.FRONT;
        } else if (steerCrab) {
            steeringMode = VehicleSteeringMode.CRAB;
        } else if (steerAllWheel) {
            steeringMode = VehicleSteeringMode.ALL_WHEEL;
        } else {
            steeringMode = VehicleSteeringMode.FRONT;
        }
        lastVehicleSteerModeOrdinal = steeringMode.ordinal();

        // Both axles are powered unless one-axle drive was chosen.
        boolean frontPower = !rearOnly;
        boolean rearPower = !frontOnly;
        // frontOnly and rearOnly can't both hold, so this depends only on the mid-axle switch.
        boolean midPower = midAxle && (frontPower || rearPower);

        double frontAngle;
        double rearAngle;
        // Crab turns both axles the same way at 0.8 of steer. All-wheel turns the rear the
        // opposite way, so steer 0.5 gives front 0.425 and rear -0.35. Front mode leaves the rear
        // straight.
        if (steeringMode == VehicleSteeringMode.CRAB) {
            frontAngle = steer * VEHICLE_CRAB_SIGNAL_GAIN;
            rearAngle = steer * VEHICLE_CRAB_SIGNAL_GAIN;
        } else if (steeringMode == VehicleSteeringMode.ALL_WHEEL) {
            frontAngle = steer * VEHICLE_ALL_WHEEL_FRONT_SIGNAL_GAIN;
            rearAngle = -steer * VEHICLE_ALL_WHEEL_REAR_SIGNAL_GAIN;
        } else {
            frontAngle = steer;
            rearAngle = 0.0;
        }
        // The mid axle is angled only in crab mode and at the same 0.8 scale.
        double midAngle = steeringMode == VehicleSteeringMode.CRAB ? steer * VEHICLE_CRAB_SIGNAL_GAIN : 0.0;

        int commands = 0;
        commands += applyVehicleWheelZoneCommand("FRONT_LEFT_WHEEL", thrust, frontPower, thrustRpm, frontAngle, true, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("FRONT_RIGHT_WHEEL", thrust, frontPower, thrustRpm, frontAngle, true, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("MID_LEFT_WHEEL", thrust, midPower, thrustRpm, midAngle, steeringMode == VehicleSteeringMode.CRAB, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("MID_RIGHT_WHEEL", thrust, midPower, thrustRpm, midAngle, steeringMode == VehicleSteeringMode.CRAB, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("REAR_LEFT_WHEEL", thrust, rearPower, thrustRpm, rearAngle, true, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("REAR_RIGHT_WHEEL", thrust, rearPower, thrustRpm, rearAngle, true, rpmTargets, redstoneCommands, reverseAllowed);

        // Without a steering-ready zone, steer by driving left and right wheels at different speeds.
        boolean frontSteerReady = vehicleZoneSteeringReady("FRONT_LEFT_WHEEL")
                || vehicleZoneSteeringReady("FRONT_RIGHT_WHEEL");
        boolean rearSteerReady = vehicleZoneSteeringReady("REAR_LEFT_WHEEL")
                || vehicleZoneSteeringReady("REAR_RIGHT_WHEEL");
        boolean steerSignal = Math.abs(steer) > 0.05;
        // Differential steering runs only when there is real steer input and no front or rear zone
        // is steering-ready. For example, steer 0.5 gives round(44.8) = 45 RPM, subtracted on the
        // left wheels and added on the right.
        boolean fallbackSteer = steerSignal && !frontSteerReady && !rearSteerReady;
        if (fallbackSteer) {
            int steerRpm = clampVehicleRpm((int) Math.round(steer * RPM_PER_INPUT * 0.35));
            // A full diff lock suppresses the steering deltas on both axles, and a rear lock
            // suppresses them on the rear axle only.
            if (!diffFull) {
                commands += applyVehicleWheelZoneDelta("FRONT_LEFT_WHEEL", -steerRpm, rpmTargets, reverseAllowed);
                commands += applyVehicleWheelZoneDelta("FRONT_RIGHT_WHEEL", steerRpm, rpmTargets, reverseAllowed);
            }
            if (!diffRear && !diffFull) {
                commands += applyVehicleWheelZoneDelta("REAR_LEFT_WHEEL", -steerRpm, rpmTargets, reverseAllowed);
                commands += applyVehicleWheelZoneDelta("REAR_RIGHT_WHEEL", steerRpm, rpmTargets, reverseAllowed);
            }
        }
        // Locked pairs are equalized after the deltas, so their left and right wheels end up
        // matched.
        if (diffFull) {
            commands += equalizeVehicleWheelPair("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL", rpmTargets, reverseAllowed);
            commands += equalizeVehicleWheelPair("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL", rpmTargets, reverseAllowed);
        } else if (diffRear) {
            commands += equalizeVehicleWheelPair("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL", rpmTargets, reverseAllowed);
        }

        int fallbackCommands = 0;
        // When no zone took a command but thrust is nonzero, every bound governor is set to the
        // thrust RPM with reverse allowed, overwriting any earlier target.
        if (commands == 0 && thrustRpm != 0) {
            // Fallback: no wheel zone took a command, so drive every bound governor.
            for (FccBinding binding : getBindings()) {
                rpmTargets.put(binding.governor(), thrustRpm);
                reverseAllowed.add(binding.governor());
                fallbackCommands++;
            }
            commands = fallbackCommands;
        }
        // Telemetry is captured after the deltas, equalizing and fallback, so it records the final
        // targets.
        captureVehicleWheelTelemetry("FRONT_LEFT_WHEEL", rpmTargets, frontAngle, true);
        captureVehicleWheelTelemetry("FRONT_RIGHT_WHEEL", rpmTargets, frontAngle, true);
        captureVehicleWheelTelemetry("MID_LEFT_WHEEL", rpmTargets, midAngle, steeringMode == VehicleSteeringMode.CRAB);
        captureVehicleWheelTelemetry("MID_RIGHT_WHEEL", rpmTargets, midAngle, steeringMode == VehicleSteeringMode.CRAB);
        captureVehicleWheelTelemetry("REAR_LEFT_WHEEL", rpmTargets, rearAngle, true);
        captureVehicleWheelTelemetry("REAR_RIGHT_WHEEL", rpmTargets, rearAngle, true);
        int frontLeftGov = vehicleZoneGovernorCount("FRONT_LEFT_WHEEL");
        int frontRightGov = vehicleZoneGovernorCount("FRONT_RIGHT_WHEEL");
        int midLeftGov = vehicleZoneGovernorCount("MID_LEFT_WHEEL");
        int midRightGov = vehicleZoneGovernorCount("MID_RIGHT_WHEEL");
        int rearLeftGov = vehicleZoneGovernorCount("REAR_LEFT_WHEEL");
        int rearRightGov = vehicleZoneGovernorCount("REAR_RIGHT_WHEEL");
        UUID frontLeftGroup = findVehicleZoneGroupId("FRONT_LEFT_WHEEL");
        UUID frontRightGroup = findVehicleZoneGroupId("FRONT_RIGHT_WHEEL");
        UUID midLeftGroup = findVehicleZoneGroupId("MID_LEFT_WHEEL");
        UUID midRightGroup = findVehicleZoneGroupId("MID_RIGHT_WHEEL");
        UUID rearLeftGroup = findVehicleZoneGroupId("REAR_LEFT_WHEEL");
        UUID rearRightGroup = findVehicleZoneGroupId("REAR_RIGHT_WHEEL");
        // Locale.ROOT keeps the decimal separator fixed in the debug string logged by the caller.
        lastVehicleRuntimeDebug = String.format(Locale.ROOT,
                "thrust=%.2f yaw=%.2f rpm=%d applied=%d fallback=%d steerAssist=%s steerFallback=%s auto=%s autoDbg={%s} mode=%s modeSrc[front=%s all=%s crab=%s] drive[4x4=%s frontOnly=%s rearOnly=%s mid=%s front=%s rear=%s] diff[rear=%s full=%s] rpmCmd=%d redstoneCmd=%d gov[FL=%d FR=%d ML=%d MR=%d RL=%d RR=%d] steerReady[front=%s rear=%s] invert[FL=%s FR=%s ML=%s MR=%s RL=%s RR=%s] zone[FL:%s FR:%s ML:%s MR:%s RL:%s RR:%s]",
                throttle, steer, thrustRpm, commands, fallbackCommands, steerSignal, fallbackSteer, autoDrive.active() && autoDrive.source() != null ? autoDrive.source().name() : "manual", lastVehicleAutoDebug, steeringMode.name(), steerFrontRole, steerAllWheel, steerCrab, drive4x4, frontOnly, rearOnly, midAxle, frontPower, rearPower, diffRear, diffFull,
                rpmTargets.size(), redstoneCommands.size(), frontLeftGov, frontRightGov, midLeftGov, midRightGov, rearLeftGov, rearRightGov,
                frontSteerReady, rearSteerReady,
                isVehicleWheelInvertedNullable(frontLeftGroup, thrust), isVehicleWheelInvertedNullable(frontRightGroup, thrust),
                isVehicleWheelInvertedNullable(midLeftGroup, thrust), isVehicleWheelInvertedNullable(midRightGroup, thrust),
                isVehicleWheelInvertedNullable(rearLeftGroup, thrust), isVehicleWheelInvertedNullable(rearRightGroup, thrust),
                vehicleZoneDebugLine("FRONT_LEFT_WHEEL", thrust), vehicleZoneDebugLine("FRONT_RIGHT_WHEEL", thrust),
                vehicleZoneDebugLine("MID_LEFT_WHEEL", thrust), vehicleZoneDebugLine("MID_RIGHT_WHEEL", thrust),
                vehicleZoneDebugLine("REAR_LEFT_WHEEL", thrust), vehicleZoneDebugLine("REAR_RIGHT_WHEEL", thrust));
        return commands;
    }

    /**
     * Estimated minimum turning radius from the wheelbase and track width, clamped to 3..8 blocks.
     */
    private double vehicleMinTurnRadiusBlocks() {
        double wheelbase = vehicleWheelbaseBlocks();
        double trackWidth = vehicleTrackWidthBlocks();
        // Example: a wheelbase of 3 gives 3.9. A non-finite wheelbase, or one of 0.5 or less,
        // falls back to 4.
        double radius = Double.isFinite(wheelbase) && wheelbase > 0.5D
                ? wheelbase * 1.3D : 4.0D;
        if (Double.isFinite(trackWidth) && trackWidth > 0.5D) {
            // Wide vehicles need a larger radius. Track 4 gives max(3.9, 4.0) = 4.0.
            radius = Math.max(radius, trackWidth * 0.5D + 2.0D);
        }
        // Example: a wheelbase of 8 gives 10.4, which is clamped down to 8.
        return clampDouble(radius, 3.0D, 8.0D);
    }

    /**
     * Pure pursuit steering toward a target at the given heading error and chord distance.
     */
    private double pathfinderPurePursuitSteering(double errorDeg, double chordM) {
        // The radius is recomputed on every call, so changes to the vehicle geometry take effect
        // immediately.
        return PurePursuit.steer(errorDeg, chordM, vehicleMinTurnRadiusBlocks(), 3.0D);
    }

    /**
     * Decides the vehicle assist in a fixed order: mode off, no target, arrived, facing away, then
     * normal tracking. A reverse-unstick override can still replace the tracking result. Every
     * early return resets the stuck state so that a later call starts fresh.
     */
    private VehicleAutoDriveAssist computeVehicleAutoDriveAssist() {
        boolean autoDriveSwitchActive = isVehicleControlActive("Auto Drive Switch", "Auto Drive", "Self Drive", "Self Driving");
        boolean pathfinderActive = isPathfinderModeActive();
        boolean navTableActive = isNavTableModeActive();
        if (!autoDriveSwitchActive && !pathfinderActive && !navTableActive) {
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            updateVehicleAutoDebug("auto=off computer=" + formatBlockPos(pathfinderComputerPos)
                    + " nav=" + formatBlockPos(sensors != null ? sensors.effectiveNavTablePos() : navTablePos)
                    + " pfAccepted=" + pathfinderRouteAccepted
                    + " pfStatus=" + pathfinderRouteStatus);
            return VehicleAutoDriveAssist.inactive();
        }

        VehicleAutoDriveTarget target = resolveAutoDriveTarget();
        // No usable target, even though a mode is on. Steering memory is cleared so that stale
        // sign locking cannot occur later.
        if (target == null) {
            String holdReason = autoHoldReason();
            updateVehicleAutoDebug("auto=no-target reason=" + holdReason
                    + " current=" + formatVector(currentContraptionWorldPosition())
                    + " computer=" + formatBlockPos(pathfinderComputerPos)
                    + " nav=" + formatBlockPos(sensors != null ? sensors.effectiveNavTablePos() : navTablePos)
                    + " pfAccepted=" + pathfinderRouteAccepted
                    + " pfWp=" + pathfinderGuidanceWaypoints.size()
                    + " pfAge=" + pathfinderGuidanceAgeTicks()
                    + " pfStatus=" + pathfinderRouteStatus);
            // Only pathfinder mode reports the hold back to the route; the switch and nav-table
            // modes just go inactive.
            if (pathfinderActive) {
                reportPathfinderSafetyHold("Hold: " + holdReason);
            }
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            return VehicleAutoDriveAssist.inactive();
        }

        Vector3d currentPosition = vehicleNavigationWorldPosition();
        // Distance is horizontal only and ignores Y. A delta of (3, 4) gives 5.
        double deltaX = target.position().x - currentPosition.x;
        double deltaZ = target.position().z - currentPosition.z;
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // Arrival radius is 3.5 blocks. The result is an active hold rather than inactive, so the
        // brake throttle is still applied.
        if (distance <= VEHICLE_AUTO_ARRIVAL_RADIUS) {
            double horizontalSpeed = currentHorizontalSpeed();
            double forwardSpeed = currentForwardSpeed(currentHeadingDeg());
            double throttle = autoHoldBrakeThrottle(horizontalSpeed, forwardSpeed);
            updateVehicleAutoDebug(String.format(Locale.ROOT,
                    "auto=hold-arrived source=%s current=%s target=%s dist=%.2f speed=%.2f forwardSpeed=%.2f brake=%.2f wp=%d/%d route=%s",
                    target.source(), formatVector(currentPosition), formatVec(target.position()), distance, horizontalSpeed,
                    forwardSpeed, throttle,
                    target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName));
            if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                reportPathfinderRouteArrived(target, distance);
            }
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            maybeAnnounceAutoAssistant("arrived", distance, horizontalSpeed, 0.0D, target.position(), 0L);
            return VehicleAutoDriveAssist.hold(target.source(), throttle, horizontalSpeed);
        }

        double targetAngle = yawDegreesFromVector(deltaX, deltaZ);
        double headingDeg = currentHeadingDeg();
        // Without a valid heading, the heading is set to the bearing so the error becomes 0 and
        // the vehicle drives straight.
        if (!Double.isFinite(headingDeg)) {
            headingDeg = targetAngle;
        }
        double errorDeg = wrapDegrees(targetAngle - headingDeg);
        // Close to the target but facing away from it (110° or more off-bearing). If nearly stopped,
        // reverse to re-acquire the heading; if still carrying speed, brake and hold.
        if (distance <= 12.0D && Math.abs(errorDeg) >= 110.0D) {
            // Speed at or below 2.5 means reversing; anything faster falls through to a braking
            // hold.
            double horizontalSpeed = currentHorizontalSpeed();
            double forwardSpeed = currentForwardSpeed(headingDeg);
            if (horizontalSpeed <= 2.5D) {
                // Error is measured against the rear-facing heading. Example: heading 0 and
                // bearing 170 give an error of 170; the reversed heading of 180 gives -10, so
                // steering is -10/40 = -0.25.
                double reverseErrorDeg = wrapDegrees(targetAngle - wrapDegrees(headingDeg + 180.0D));
                double reverseStering = Math.abs(reverseErrorDeg) <= VEHICLE_AUTO_STEER_DEADZONE_DEG ? 0.0D : clampDouble(reverseErrorDeg / VEHICLE_AUTO_STEER_FULL_ERROR_DEG, -VEHICLE_AUTO_REVERSE_STEER_LIMIT, VEHICLE_AUTO_REVERSE_STEER_LIMIT);
                // Aims forward speed at -2. At forward 0 this gives -0.24; at forward -1 it gives
                // -0.12. A NaN forward speed counts as 0, and the result is clamped to
                // -0.35..0.20.
                double reverseThrottle = clampDouble((-2.0D - (Double.isFinite(forwardSpeed) ? forwardSpeed : 0.0D)) * 0.12D, -0.35D, 0.20D);
                updateVehicleAutoDebug(String.format(Locale.ROOT,
                        "auto=reverse-reacquire source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f reverseErr=%.1f steer=%.2f throttle=%.2f currentSpeed=%.2f forwardSpeed=%.2f wp=%d/%d route=%s",
                        target.source(), formatVector(currentPosition), formatVec(target.position()), distance, headingDeg,
                        errorDeg, reverseErrorDeg, reverseStering, reverseThrottle, horizontalSpeed, forwardSpeed,
                        target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName));
                if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                    reportPathfinderRouteReverse(target, distance, reverseErrorDeg);
                }
                lastVehicleAutoSteeringInput = reverseStering;
                resetVehicleAutoStuckState();
                maybeAnnounceAutoAssistant("reverse", distance, horizontalSpeed,
                        horizontalSpeed > 0.1D ? distance / Math.max(0.1D, horizontalSpeed) : Double.NaN, target.position(), autoAssistReverseTicks());
                // Target speed is reported as -2 to match the reverse throttle goal.
                return new VehicleAutoDriveAssist(true, reverseStering, reverseThrottle, distance,
                        -2.0D, horizontalSpeed, target.source(), target.waypointIndex(), target.waypointCount());
            }
            // Still moving above 2.5 while facing away means the vehicle has overshot, so it
            // brakes instead of reversing at speed.
            double brakeThrottle = autoHoldBrakeThrottle(horizontalSpeed, forwardSpeed);
            updateVehicleAutoDebug(String.format(Locale.ROOT,
                    "auto=hold-overshot source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f speed=%.2f forwardSpeed=%.2f brake=%.2f wp=%d/%d route=%s",
                    target.source(), formatVector(currentPosition), formatVec(target.position()), distance, headingDeg,
                    errorDeg, horizontalSpeed, forwardSpeed, brakeThrottle, target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName));
            if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                reportPathfinderSafetyHold("Hold: overshot route target");
            }
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            return VehicleAutoDriveAssist.hold(target.source(), brakeThrottle, horizontalSpeed);
        }

        // Non-pathfinder steering has a 3° deadband and is proportional beyond it. Example: 20°
        // gives 0.5, and 40° or more saturates at ±1.
        double steering = target.source() == VehicleAutoDriveSource.PATHFINDER
                ? pathfinderPurePursuitSteering(errorDeg, distance)
                : Math.abs(errorDeg) <= VEHICLE_AUTO_STEER_DEADZONE_DEG ? 0.0D : clampDouble(errorDeg / VEHICLE_AUTO_STEER_FULL_ERROR_DEG, -1.0D, 1.0D);
        // Near 180deg the bearing sign can flip on every update. Commit to the sign established
        // by the previous steering input instead.
        if (Math.abs(Math.abs(errorDeg) - 180.0D) < 8.0D && Math.abs(lastVehicleAutoSteeringInput) > 0.05D) {
            // Example: with an error of 176 and a previous steering of -0.3, a computed +1 becomes
            // -1. The magnitude never drops below 0.65 while the lock holds.
            steering = Math.copySign(Math.max(Math.abs(steering), 0.65D), lastVehicleAutoSteeringInput);
        }
        double targetSpeed = target.speedLimit();
        // A missing, NaN or non-positive route limit falls back to a distance-based speed.
        if (!Double.isFinite(targetSpeed) || targetSpeed <= 0.0D) {
            targetSpeed = autoTargetSpeedForDistance(distance);
        }
        // Pathfinder routes get a minimum cruise speed derived from the turn radius when far from the
        // target; other sources slow down for large heading errors.
        if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
            if (distance > 14.0D) {
                // Example: a radius of 4 gives sqrt(14.4) ≈ 3.79, which is raised to 4; a radius
                // of 8 gives about 5.37.
                targetSpeed = Math.max(targetSpeed, clampDouble(Math.sqrt(VEHICLE_AUTO_TURN_FLOOR_LATERAL_ACCEL * vehicleMinTurnRadiusBlocks()), VEHICLE_AUTO_TURN_FLOOR_SPEED_MIN, VEHICLE_AUTO_TURN_FLOOR_SPEED_MAX));
            }
        } else if (Math.abs(errorDeg) > 55.0D) {
            targetSpeed = Math.min(targetSpeed, 3.0D);
        } else if (Math.abs(errorDeg) > 30.0D) {
            targetSpeed = Math.min(targetSpeed, 7.0D);
        }
        double horizontalSpeed = currentHorizontalSpeed();
        double forwardSpeed = currentForwardSpeed(headingDeg);
        // Proportional throttle with gain 0.12, where backward motion counts as zero forward
        // speed. Example: target 6 with forward 2 gives 0.48. A NaN forward speed uses the
        // horizontal speed instead.
        double throttle = clampDouble((targetSpeed - (Double.isFinite(forwardSpeed) ? Math.max(0.0D, forwardSpeed) : horizontalSpeed)) * VEHICLE_AUTO_SPEED_GAIN, -0.25D, 0.82D);
        if (Double.isFinite(forwardSpeed) && forwardSpeed < -0.75D) {
            // Rolling backward faster than 0.75 forces positive throttle. Forward -2 gives at
            // least 0.2, and this floor is capped at 0.35.
            throttle = Math.max(throttle, Math.min(0.35D, -forwardSpeed * 0.10D));
        }
        if (distance < 14.0D) {
            // Inside 14 blocks throttle never exceeds 0.35, which also overrides the rollback
            // floor above.
            throttle = Math.min(throttle, 0.35D);
        }
        // A non-null result overrides tracking entirely. That path returns without updating
        // lastVehicleAutoSteeringInput or reporting route progress.
        VehicleAutoDriveAssist reverseAssist = autoReverseUnstickAssist(target, currentPosition, distance, targetAngle, headingDeg, errorDeg,
                horizontalSpeed, forwardSpeed, throttle);
        if (reverseAssist != null) {
            // ETA is NaN at 0.1 or less speed, which avoids a division near zero.
            double eta = horizontalSpeed > 0.1D ? distance / Math.max(0.1D, horizontalSpeed) : Double.NaN;
            maybeAnnounceAutoAssistant(reverseAssist.throttleInput() < 0.0D ? "reverse" : "reacquire", distance, horizontalSpeed, eta, target.position(), vehicleReverseTicksLeft());
            return reverseAssist;
        }
        // Stored only on the tracking path, so the next call's 180° lock follows the steering that
        // was actually applied.
        lastVehicleAutoSteeringInput = steering;
        if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
            reportPathfinderRouteProgress(target, distance, targetSpeed);
        }
        updateVehicleAutoDebug(String.format(Locale.ROOT,
                "auto=track source=%s current=%s target=%s dist=%.2f bearing=%.1f heading=%.1f err=%.1f steer=%.2f minR=%.2f throttle=%.2f targetSpeed=%.2f currentSpeed=%.2f forwardSpeed=%.2f wp=%d/%d route=%s computer=%s",
                target.source(), formatVector(currentPosition), formatVec(target.position()), distance, targetAngle, headingDeg,
                errorDeg, steering, vehicleMinTurnRadiusBlocks(), throttle, targetSpeed, horizontalSpeed, forwardSpeed,
                target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName, formatBlockPos(pathfinderComputerPos)));
        // The phase switches from cruise to approach once the distance falls within
        // autoAssistApproachDistance().
        maybeAnnounceAutoAssistant(distance <= autoAssistApproachDistance() ? "approach" : "cruise", distance, horizontalSpeed,
                horizontalSpeed > 0.1D ? distance / Math.max(0.1D, horizontalSpeed) : Double.NaN, target.position(), 0L);
        return new VehicleAutoDriveAssist(true, steering, throttle, distance, targetSpeed, horizontalSpeed,
                target.source(), target.waypointIndex(), target.waypointCount());
    }

    /**
     * Returns true when either control value changed. The order matters: off and missing-control
     * checks come first, then no-target release, then the flip lock, then post-flip hold, and only
     * after that normal commands, possibly ramp-limited.
     */
    private boolean applyAirshipAutoDriveAssist(boolean governorActive) {
        // Prefer controls bound by role, fall back to well-known labels.
        boolean autoDriveActive = isAnyAutoDriveActive();
        // Both controls are looked up before the auto check, because the missing-control branch
        // needs to report which one is absent.
        FccCompositeControl thrust = findControlByRole(FccControlRole.THRUST);
        if (thrust == null) {
            thrust = findControlByAnyLabel("Thrust Lever", "Thrust", "Throttle");
        }
        FccCompositeControl yaw = findControlByRole(FccControlRole.YAW);
        if (yaw == null) {
            yaw = findControlByAnyLabel("Yaw Wheel", "Yaw", "Steering Wheel", "Steering");
        }

        if (!autoDriveActive) {
            resetAirshipAutoState();
            lastAirshipAutoDebug = "airship=off";
            lastAirshipAutoTargetDistance = Double.NaN;
            return false;
        }
        // Missing either control resets state and returns false without touching the control that
        // was found.
        if (thrust == null || yaw == null) {
            resetAirshipAutoState();
            lastAirshipAutoDebug = "airship=hold missingControls thrust=" + (thrust != null) + " yaw=" + (yaw != null);
            lastAirshipAutoTargetDistance = Double.NaN;
            return false;
        }

        VehicleAutoDriveTarget target = resolveNavTableAutoDriveTarget();
        if (target == null) {
            // No nav table target: release both controls toward zero.
            resetAirshipAutoState();
            lastAirshipAutoDebug = "airship=hold noNavTarget reason=" + autoHoldReason();
            lastAirshipAutoTargetDistance = Double.NaN;
            // Uses | rather than || so both controls are always released, even when the first call
            // returns true.
            return setSignedControlValue(thrust, 0.0D, AIRSHIP_AUTO_THRUST_SLEW) | setSignedControlValue(yaw, 0.0D, AIRSHIP_AUTO_STEER_SLEW);
        }

        // One tick snapshot is used for all hold and ramp decisions in this call, so they agree
        // with each other.
        long currentTick = serverTickCount;
        double tiltDeg = lastFlipPreventionTiltDeg;
        if (governorActive) {
            // The flip governor is active: lock in the incident and zero both controls.
            beginAirshipAutoFlipLock(thrust, yaw, target, tiltDeg);
            double currentDistance = airshipAutoDistanceToTarget(target);
            lastAirshipAutoTargetDistance = currentDistance;
            boolean changed = setSignedControlValue(thrust, 0.0D) | setSignedControlValue(yaw, 0.0D);
            lastAirshipAutoDebug = String.format(Locale.ROOT,
                    "airship=flip-lock target=%s dist=%.1f tilt=%s incidentThrust=%.2f incidentYaw=%.2f",
                    formatVec(target.position()), currentDistance, formatDegrees(tiltDeg),
                    airshipAutoIncidentThrustLimit, airshipAutoIncidentYawLimit);
            return changed;
        }
        // The flag is still set on the first call after the governor releases, and that call
        // starts the post-flip recovery.
        if (airshipAutoFlipWasActive) {
            beginAirshipAutoPostFlipRecovery(currentTick, tiltDeg);
        }
        // Finishing first means an expired hold is cleared before the hold check below, so the
        // ramp can begin on the same tick.
        finishAirshipAutoPostFlipRecoveryIfDone(currentTick);
        if (isAirshipAutoPostFlipHold(currentTick)) {
            // Post-flip hold: keep both controls at zero until the hold expires.
            clearAirshipAutoBlockedMotionState();
            double currentDistance = airshipAutoDistanceToTarget(target);
            lastAirshipAutoTargetDistance = currentDistance;
            boolean changed = setSignedControlValue(thrust, 0.0D) | setSignedControlValue(yaw, 0.0D);
            lastAirshipAutoDebug = String.format(Locale.ROOT,
                    "airship=flip-hold target=%s dist=%.1f holdTicks=%d tilt=%s incidentThrust=%.2f incidentYaw=%.2f",
                    formatVec(target.position()), currentDistance,
                    Math.max(0L, airshipAutoPostFlipHoldUntilTick - currentTick),
                    formatDegrees(tiltDeg), airshipAutoIncidentThrustLimit, airshipAutoIncidentYawLimit);
            return changed;
        }

        // The assist is computed only after both holds have been passed.
        AirshipAutoDriveAssist assist = computeAirshipAutoDriveAssist(target);
        boolean inPostFlipRecovery = isAirshipAutoPostFlipRamp(currentTick);
        // During the ramp, a tilt that shouldRestartAirshipAutoRecoveryHold rejects restarts the
        // hold from this tick and zeroes both controls again.
        if (inPostFlipRecovery && shouldRestartAirshipAutoRecoveryHold(tiltDeg)) {
            beginAirshipAutoPostFlipRecovery(currentTick, tiltDeg);
            double currentDistance = assist.distanceToTarget();
            lastAirshipAutoTargetDistance = currentDistance;
            boolean changed = setSignedControlValue(thrust, 0.0D) | setSignedControlValue(yaw, 0.0D);
            lastAirshipAutoDebug = String.format(Locale.ROOT,
                    "airship=flip-hold target=%s dist=%.1f tilt=%s reason=tilt-worsened",
                    formatVec(target.position()), currentDistance, formatDegrees(tiltDeg));
            return changed;
        }
        // While ramping up after a flip, limit the commands.
        if (inPostFlipRecovery) {
            assist = clampAirshipAutoRecoveryRamp(assist, currentTick);
        }
        lastAirshipAutoTargetDistance = assist.distanceToTarget();
        // Same third arguments (0.018 thrust, 0.035 yaw) as the no-target release. | keeps both
        // updates running.
        boolean changed = setSignedControlValue(thrust, assist.thrustInput(), AIRSHIP_AUTO_THRUST_SLEW)
                | setSignedControlValue(yaw, assist.steeringInput(), AIRSHIP_AUTO_STEER_SLEW);
        // Pre-danger commands and the reachable cap are recorded only during normal cruise, so
        // values limited by the ramp are never stored as references.
        if (!inPostFlipRecovery) {
            rememberAirshipAutoPreDangerCommand(thrust, yaw, assist, tiltDeg);
            updateAirshipAutoReachableCapDuringCruise(assist, tiltDeg);
        }
        // Example: distance 50 at speed 5 gives an ETA of 10. Speed at or below 0.1, or a
        // non-finite distance, gives NaN.
        double eta = assist.currentSpeed() > 0.1D && Double.isFinite(assist.distanceToTarget())
                ? assist.distanceToTarget() / Math.max(0.1D, assist.currentSpeed()) : Double.NaN;
        // Airships use the five-argument announcement, without the reverse-tick count passed on
        // the vehicle path.
        maybeAnnounceAutoAssistant(assist.phase(), assist.distanceToTarget(), assist.currentSpeed(), eta, assist.target());
        lastAirshipAutoDebug = String.format(Locale.ROOT,
                "airship=%s target=%s dist=%.1f thrust=%.2f yaw=%.2f targetSpeed=%.2f speed=%.2f eta=%s",
                assist.phase(), formatVec(assist.target()), assist.distanceToTarget(), assist.thrustInput(),
                assist.steeringInput(), assist.targetSpeed(), assist.currentSpeed(), formatEta(eta));
        return changed;
    }

    /**
     * Freezes the incident limits only on the first call of a flip, so repeated calls while still
     * tipped do not replace them with commands issued during the flip. Every call clears the stuck
     * and reverse state and records the tilt.
     */
    private void beginAirshipAutoFlipLock(
            FccCompositeControl control,
            FccCompositeControl yawControl,
            FlightControlComputerBE.VehicleAutoDriveTarget target,
            double tiltDeg
    ) {
        if (!this.airshipAutoFlipWasActive) {
            this.freezeAirshipAutoIncidentSnapshot(control, yawControl, target, tiltDeg);
            DebugLogging.fccInfo(
                    "[FCC@{}] airship auto flip lock tilt={} preDangerTilt={} thrustLimit={} yawLimit={}",
                    this.getBlockPos(),
                    formatDegrees(tiltDeg),
                    formatDegrees(this.airshipAutoPreDangerTiltDeg),
                    String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentThrustLimit),
                    String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentYawLimit)
            );
        }
        this.airshipAutoFlipWasActive = true;
        this.clearAirshipAutoBlockedMotionState();
        this.lastAirshipAutoRecoveryTiltDeg = tiltDeg;
    }

    /**
     * Ends the lock and starts a 40-tick zero-thrust hold, then a 110-tick ramp; at now=1000 the
     * hold lasts to 1040 and the ramp runs 1040..1150.
     */
    private void beginAirshipAutoPostFlipRecovery(long now, double tiltDeg) {
        this.airshipAutoFlipWasActive = false;
        this.airshipAutoPostFlipHoldUntilTick = now + AIRSHIP_AUTO_POST_FLIP_HOLD_TICKS;
        this.airshipAutoPostFlipRampStartTick = this.airshipAutoPostFlipHoldUntilTick;
        this.airshipAutoPostFlipRampUntilTick = this.airshipAutoPostFlipRampStartTick + AIRSHIP_AUTO_POST_FLIP_RAMP_TICKS;
        this.lastAirshipAutoRecoveryTiltDeg = tiltDeg;
        this.clearAirshipAutoBlockedMotionState();
        DebugLogging.fccInfo(
                "[FCC@{}] airship auto post-flip recovery hold={} ramp={} tilt={} thrustLimit={} yawLimit={}",
                this.getBlockPos(),
                AIRSHIP_AUTO_POST_FLIP_HOLD_TICKS,
                AIRSHIP_AUTO_POST_FLIP_RAMP_TICKS,
                formatDegrees(tiltDeg),
                String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentThrustLimit),
                String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentYawLimit)
        );
    }

    /**
     * Clears all recovery timers and the recovery tilt once the ramp end is reached; with no
     * recovery in progress the MIN_VALUE check leaves everything alone.
     */
    private void finishAirshipAutoPostFlipRecoveryIfDone(long now) {
        if (this.airshipAutoPostFlipRampUntilTick != Long.MIN_VALUE && now >= this.airshipAutoPostFlipRampUntilTick) {
            this.airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;
            this.airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;
            this.airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;
            this.lastAirshipAutoRecoveryTiltDeg = Double.NaN;
        }
    }

    private boolean isAirshipAutoPostFlipHold(long now) {
        return this.airshipAutoPostFlipHoldUntilTick != Long.MIN_VALUE && now < this.airshipAutoPostFlipHoldUntilTick;
    }

    /**
     * True only in the half-open interval from ramp start up to ramp end, so it never overlaps the
     * hold.
     */
    private boolean isAirshipAutoPostFlipRamp(long now) {
        return this.airshipAutoPostFlipRampStartTick != Long.MIN_VALUE
                && this.airshipAutoPostFlipRampUntilTick != Long.MIN_VALUE
                && now >= this.airshipAutoPostFlipRampStartTick
                && now < this.airshipAutoPostFlipRampUntilTick;
    }

    /**
     * Any of the three recovery stages counts, which is what lets recovery suppress the stuck and
     * reverse logic.
     */
    private boolean isAirshipAutoFlipRecoveryActive(long now) {
        return this.airshipAutoFlipWasActive
                || this.isAirshipAutoPostFlipHold(now)
                || this.isAirshipAutoPostFlipRamp(now);
    }

    /**
     * Uses the pre-danger command when it is at most 160 ticks old; otherwise it reads the live
     * controls and stores them as the snapshot, so a second incident within 160 ticks reuses that
     * value.
     */
    private void freezeAirshipAutoIncidentSnapshot(
            FccCompositeControl control,
            FccCompositeControl yawControl,
            FlightControlComputerBE.VehicleAutoDriveTarget target,
            double tiltDeg
    ) {
        boolean hasRecentPreDangerCommand = this.airshipAutoPreDangerTick != Long.MIN_VALUE
                && this.serverTickCount - this.airshipAutoPreDangerTick <= 160L;
        double thrust = hasRecentPreDangerCommand
                ? this.airshipAutoPreDangerThrust
                : this.normalizeControlSigned(control);
        double yaw = hasRecentPreDangerCommand
                ? this.airshipAutoPreDangerYaw
                : this.normalizeControlSigned(yawControl);
        // Reverse thrust counts as zero. A tiny positive thrust becomes exactly 0, while anything
        // larger is lifted to at least 0.12: thrust 0.05 gives 0.12, thrust -0.3 gives 0.
        double thrustMagnitude = Math.max(0.0D, thrust);
        this.airshipAutoIncidentThrustLimit = thrustMagnitude <= 0.0001D
                ? 0.0D
                : clampDouble(thrustMagnitude, 0.12D, 1.0D);
        // Yaw magnitude is kept between 0.18 and 0.58, so a yaw of -0.7 gives 0.58 and 0.1 gives
        // 0.18.
        this.airshipAutoIncidentYawLimit = clampDouble(Math.abs(yaw), 0.18D, 0.58D);
        if (!hasRecentPreDangerCommand) {
            this.airshipAutoPreDangerThrust = thrust;
            this.airshipAutoPreDangerYaw = yaw;
            this.airshipAutoPreDangerSpeed = this.currentHorizontalSpeed();
            this.airshipAutoPreDangerTargetSpeed = target.speedLimit();
            this.airshipAutoPreDangerTiltDeg = tiltDeg;
            this.airshipAutoPreDangerTick = this.serverTickCount;
        }
        this.updateAirshipAutoReachableCapFromIncident();
    }

    /**
     * Records the command only while tilt is at or below 20° (or unknown), so the snapshot keeps
     * the last command from before the ship began to tip.
     */
    private void rememberAirshipAutoPreDangerCommand(
            FccCompositeControl control,
            FccCompositeControl yawControl,
            FlightControlComputerBE.AirshipAutoDriveAssist assist,
            double tiltDeg
    ) {
        double warningTiltDeg = Math.max(0.0D, 20.0D);
        if (!Double.isFinite(tiltDeg) || tiltDeg <= warningTiltDeg) {
            this.airshipAutoPreDangerThrust = this.normalizeControlSigned(control);
            this.airshipAutoPreDangerYaw = this.normalizeControlSigned(yawControl);
            this.airshipAutoPreDangerSpeed = assist.currentSpeed();
            this.airshipAutoPreDangerTargetSpeed = assist.targetSpeed();
            this.airshipAutoPreDangerTiltDeg = tiltDeg;
            this.airshipAutoPreDangerTick = this.serverTickCount;
        }
    }

    /**
     * Scales the limits by the square of ramp progress, so thrust returns slowly at first. With a
     * 0.5 thrust limit, halfway through 110 ticks the eased value is 0.25. Thrust is then capped
     * at 0.125 and yaw at 0.5·(0.35+0.1625)=0.256. Thrust is never allowed below zero here.
     */
    private FlightControlComputerBE.AirshipAutoDriveAssist clampAirshipAutoRecoveryRamp(
            FlightControlComputerBE.AirshipAutoDriveAssist assist,
            long now
    ) {
        // The floor of 1 prevents division by zero if start and end coincide.
        long rampDuration = Math.max(1L, this.airshipAutoPostFlipRampUntilTick - this.airshipAutoPostFlipRampStartTick);
        double progress = clampDouble((double) (now - this.airshipAutoPostFlipRampStartTick) / (double) rampDuration, 0.0D, 1.0D);
        double eased = progress * progress;
        double thrustLimit = this.airshipAutoIncidentThrustLimit * eased;
        double yawLimit = clampDouble(
                this.airshipAutoIncidentYawLimit * (0.35D + eased * 0.65D),
                0.18D,
                0.58D
        );
        double thrustInput = clampDouble(assist.thrustInput(), 0.0D, thrustLimit);
        double steeringInput = clampDouble(assist.steeringInput(), -yawLimit, yawLimit);
        this.clearAirshipAutoBlockedMotionState();
        this.lastAirshipAutoSteeringInput = steeringInput;
        return new FlightControlComputerBE.AirshipAutoDriveAssist(
                steeringInput,
                thrustInput,
                assist.distanceToTarget(),
                assist.targetSpeed(),
                assist.currentSpeed(),
                "flip-ramp",
                assist.target()
        );
    }

    /**
     * Restarts the hold when tilt reaches 20° or rises more than 0.25° above the previous sample
     * while above 13°. After 14.0, a reading of 14.3 restarts it and 14.2 does not. The stored
     * tilt advances on every finite call, so "worse" compares consecutive samples; NaN returns
     * false and leaves it unchanged.
     */
    private boolean shouldRestartAirshipAutoRecoveryHold(double tiltDeg) {
        if (!Double.isFinite(tiltDeg)) {
            return false;
        }
        boolean enteredDangerZone = tiltDeg >= Math.max(0.0D, 20.0D);
        boolean clearlyWorse = Double.isFinite(this.lastAirshipAutoRecoveryTiltDeg)
                && tiltDeg > this.lastAirshipAutoRecoveryTiltDeg + 0.25D
                && tiltDeg > 13.0D;
        this.lastAirshipAutoRecoveryTiltDeg = tiltDeg;
        return enteredDangerZone || clearlyWorse;
    }

    /**
     * Resets the stuck timer, both manoeuvre windows, the speed integral and the remembered
     * steering, so no stale windup or timer carries over.
     */
    private void clearAirshipAutoBlockedMotionState() {
        this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
        this.airshipAutoReverseUntilTick = Long.MIN_VALUE;
        this.airshipAutoReacquireUntilTick = Long.MIN_VALUE;
        this.airshipAutoSpeedIntegral = 0.0D;
        this.lastAirshipAutoSteeringInput = 0.0D;
    }

    private double airshipAutoDistanceToTarget(FlightControlComputerBE.VehicleAutoDriveTarget target) {
        return horizontalDistance(target.position(), this.currentContraptionWorldPosition());
    }

    /**
     * Within 8 blocks the ship only holds position. Otherwise steering comes from the damped
     * heading error, speed is scaled down by misalignment, and thrust from the PI loop. The result
     * is then offered to the reverse and reacquire logic, which may replace it.
     */
    private FlightControlComputerBE.AirshipAutoDriveAssist computeAirshipAutoDriveAssist(
            FlightControlComputerBE.VehicleAutoDriveTarget target
    ) {
        Vector3d position = this.currentContraptionWorldPosition();
        double dx = target.position().x - position.x;
        double dz = target.position().z - position.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double speed = this.currentHorizontalSpeed();
        double fallbackHeading = this.currentHeadingDeg();
        // With no horizontal offset the target yaw equals the current heading, so the heading
        // error becomes zero.
        double targetYaw = distance > 0.0001 ? yawDegreesFromVector(dx, dz) : fallbackHeading;
        // An unknown heading falls back to the target yaw, which also makes the error zero rather
        // than NaN.
        double heading = Double.isFinite(fallbackHeading) ? fallbackHeading : targetYaw;
        double headingError = wrapDegrees(targetYaw - heading);
        // Called every tick because it updates the overshoot score and polarity that the gain and
        // steering below depend on.
        double yawRate = this.sampleAirshipYawRate(heading, headingError);
        double gain = this.airshipAutoLearnedGain();
        double forwardSpeed = this.currentForwardSpeed(heading);
        double approachDistance = this.autoAssistApproachDistance();
        // Arrival resets the motion state and sends only the hold throttle, with zero steering and
        // target speed.
        if (distance <= AIRSHIP_AUTO_ARRIVAL_RADIUS) {
            this.resetAirshipAutoMotionState();
            double holdCorrection = autoHoldBrakeThrottle(speed, forwardSpeed);
            return new FlightControlComputerBE.AirshipAutoDriveAssist(
                    0.0D,
                    holdCorrection,
                    distance,
                    0.0D,
                    speed,
                    "arrived",
                    target.position()
            );
        }

        double steering;
        // A 7° deadband keeps steering centred when the ship is nearly on course.
        if (Math.abs(headingError) <= AIRSHIP_AUTO_STEER_DEADZONE_DEG) {
            steering = 0.0D;
        } else {
            // Damp the heading error by the measured yaw rate to avoid overshooting the turn.
            double plantDrivenError = headingError / AIRSHIP_AUTO_STEER_FULL_ERROR_DEG;
            plantDrivenError -= clampDouble(yawRate / 85.0D, -0.75D, 0.75D) * 0.55D;
            // Example with 45° error, 17°/s yaw rate and gain 1: 0.5 − 0.2·0.55 = 0.39.
            steering = plantDrivenError * (gain * this.airshipAutoSteeringPolarity);
        }
        // The cap shrinks with the learned gain but stays within 0.22..0.58, and above speed 6 it
        // is cut to 78%.
        double strictSteerCap = clampDouble(AIRSHIP_AUTO_STEER_MAX * gain, 0.22D, AIRSHIP_AUTO_STEER_MAX);
        double impulseSteerCap = strictSteerCap;
        if (speed > 6.0) {
            impulseSteerCap *= 0.78D;
        }
        steering = clampDouble(steering, -impulseSteerCap, impulseSteerCap);
        // Near a 180° error the wrapped sign can flip from tick to tick. So it keeps turning the
        // way it last turned, with at least 0.35 but never more than the cap.
        if (Math.abs(Math.abs(headingError) - 180.0D) < 8.0D && Math.abs(this.lastAirshipAutoSteeringInput) > 0.05D) {
            double breakawaySign = Math.copySign(1.0D, this.lastAirshipAutoSteeringInput);
            steering = breakawaySign * Math.min(impulseSteerCap, Math.max(Math.abs(steering), 0.35D));
        }
        double targetSpeed = this.airshipAutoTargetSpeed(distance, approachDistance, target.speedLimit(), speed);
        boolean nearTarget = distance <= this.lastAirshipAutoApproachWindowBlocks;
        // With gain 1, an error over 25° keeps full speed because the factor is clamped to 1. A
        // learned gain of 0.35 cuts speed to half. Over 35° speed is also capped at 5, and over
        // 65° at 2.5.
        if (Math.abs(headingError) > 25.0) {
            targetSpeed *= clampDouble(gain + 0.15D, 0.48D, 1.0D);
        }
        if (Math.abs(headingError) > 65.0) {
            targetSpeed = Math.min(targetSpeed, 2.5D);
        } else if (Math.abs(headingError) > 35.0) {
            targetSpeed = Math.min(targetSpeed, 5.0D);
        }
        double speedError;
        // Backward motion counts as zero forward speed, so reversing shows up as a large positive
        // speed error.
        if (Double.isFinite(forwardSpeed)) {
            speedError = targetSpeed - Math.max(0.0D, forwardSpeed);
        } else {
            speedError = targetSpeed - speed;
        }
        double thrust = this.airshipAutoCruiseThrust(speedError, headingError, nearTarget);
        if (nearTarget) {
            thrust = Math.min(thrust, 0.65D);
        }

        FlightControlComputerBE.AirshipAutoDriveAssist recovery = this.airshipReverseOrReacquireAssist(
                target,
                distance,
                targetYaw,
                heading,
                headingError,
                steering,
                speed,
                forwardSpeed,
                thrust
        );
        // A non-null recovery assist overrides everything above, including the remembered
        // steering.
        if (recovery != null) {
            return recovery;
        }

        this.lastAirshipAutoSteeringInput = steering;
        String phase = distance <= approachDistance ? "approach" : "cruise";
        return new FlightControlComputerBE.AirshipAutoDriveAssist(
                steering,
                thrust,
                distance,
                targetSpeed,
                speed,
                phase,
                target.position()
        );
    }

    /**
     * Returns the yaw rate in degrees per second, using 20 ticks per second. A heading going from
     * 10° to 16° over 2 ticks gives 6·20/2 = 60. The first sample returns 0.
     */
    private double sampleAirshipYawRate(double heading, double headingError) {
        long now = this.serverTickCount;
        double yawRate = 0.0D;
        if (Double.isFinite(this.lastAirshipAutoHeadingDeg) && this.lastAirshipAutoHeadingTick != Long.MIN_VALUE) {
            long dt = Math.max(1L, now - this.lastAirshipAutoHeadingTick);
            yawRate = wrapDegrees(heading - this.lastAirshipAutoHeadingDeg) * 20.0D / dt;
        }

        if (Double.isFinite(this.lastAirshipAutoHeadingErrorDeg)) {
            // An overshoot is a sign change where both errors exceed the 7° deadband; it adds 1 to
            // the score, up to 6. A shrinking error takes off 0.08 and any other sample takes off
            // 0.025.
            boolean crossed = Math.signum(headingError) != Math.signum(this.lastAirshipAutoHeadingErrorDeg)
                    && Math.abs(headingError) > 7.0
                    && Math.abs(this.lastAirshipAutoHeadingErrorDeg) > 7.0;
            if (crossed) {
                this.airshipAutoOverturnScore = Math.min(6.0, this.airshipAutoOverturnScore + 1.0);
            } else if (Math.abs(headingError) < Math.abs(this.lastAirshipAutoHeadingErrorDeg)) {
                this.airshipAutoOverturnScore = Math.max(0.0, this.airshipAutoOverturnScore - 0.08);
            } else {
                this.airshipAutoOverturnScore = Math.max(0.0, this.airshipAutoOverturnScore - 0.025);
            }
        }

        // Steering that keeps turning away from the target eventually flips the steering polarity.
        boolean turning = Math.abs(this.lastAirshipAutoSteeringInput) > 0.12
                && Math.abs(headingError) > 18.0
                && Math.abs(yawRate) > 2.0;
        if (turning) {
            // Turning toward the error takes off 3 wrong-way ticks. Turning away adds 1, and
            // reaching 50 negates the polarity, resets the count and adds 2 to the overshoot
            // score.
            if (Math.signum(yawRate) == Math.signum(headingError)) {
                this.airshipAutoWrongWayTicks = Math.max(0L, this.airshipAutoWrongWayTicks - 3L);
            } else {
                this.airshipAutoWrongWayTicks += 1L;
                if (this.airshipAutoWrongWayTicks >= 50L) {
                    this.airshipAutoSteeringPolarity *= -1;
                    this.airshipAutoWrongWayTicks = 0L;
                    this.airshipAutoOverturnScore = Math.min(6.0, this.airshipAutoOverturnScore + 2.0);
                }
            }
        } else {
            this.airshipAutoWrongWayTicks = Math.max(0L, this.airshipAutoWrongWayTicks - 1L);
        }

        // The samples are stored last, so the next call differences against this tick.
        this.lastAirshipAutoHeadingDeg = heading;
        this.lastAirshipAutoHeadingErrorDeg = headingError;
        this.lastAirshipAutoHeadingTick = now;
        return yawRate;
    }

    /**
     * Gain is 1 − 0.11·score, held in 0.35..1; a score of 2 gives 0.78 and a score of 6 gives 0.35
     * after clamping.
     */
    private double airshipAutoLearnedGain() {
        return clampDouble(1.0 - this.airshipAutoOverturnScore * 0.11, 0.35, 1.0);
    }

    /**
     * The integral only grows while the heading is within 22° and the ship is not more than 0.75
     * over speed; otherwise it bleeds off 8% per call. Example with error 2 and integral 0.1,
     * aligned and far away: the integral becomes 0.1·0.995 + 0.012 = 0.1115, and the thrust 0.28 +
     * 0.1115 = 0.3915.
     */
    private double airshipAutoCruiseThrust(double speedError, double headingError, boolean nearTarget) {
        boolean aligned = Math.abs(headingError) <= 22.0;
        if (aligned && speedError > -0.75) {
            double integralCap = nearTarget ? 0.22 : AIRSHIP_AUTO_SPEED_INTEGRAL_MAX;
            this.airshipAutoSpeedIntegral = clampDouble(
                    this.airshipAutoSpeedIntegral * 0.995 + speedError * AIRSHIP_AUTO_SPEED_INTEGRAL_GAIN,
                    -0.14,
                    integralCap
            );
        } else {
            this.airshipAutoSpeedIntegral *= 0.92;
        }

        // Misaligned flight uses 72% of the aligned proportional gain.
        double proportionalGain = aligned ? AIRSHIP_AUTO_SPEED_GAIN : 0.1008;
        double cap = nearTarget ? 0.50 : 1.0;
        double floor = nearTarget ? -0.24 : -0.30;
        return clampDouble(speedError * proportionalGain + this.airshipAutoSpeedIntegral, floor, cap);
    }

    /**
     * Returns null, leaving normal control in place, unless a reacquire or reverse manoeuvre is
     * active or has just been triggered. An active flip recovery always suppresses both and clears
     * their timers.
     */
    @Nullable
    private FlightControlComputerBE.AirshipAutoDriveAssist airshipReverseOrReacquireAssist(
            FlightControlComputerBE.VehicleAutoDriveTarget target,
            double distance,
            double targetYaw,
            double heading,
            double headingError,
            double steering,
            double currentSpeed,
            double forwardSpeed,
            double thrust
    ) {
        long now = this.serverTickCount;
        if (this.isAirshipAutoFlipRecoveryActive(now)) {
            this.clearAirshipAutoBlockedMotionState();
            return null;
        }
        long reverseTicks = this.autoAssistReverseTicks();

        // An expired reverse turns straight into a 70-tick reacquire window.
        if (this.airshipAutoReverseUntilTick != Long.MIN_VALUE && now >= this.airshipAutoReverseUntilTick) {
            this.airshipAutoReverseUntilTick = Long.MIN_VALUE;
            this.airshipAutoReacquireUntilTick = now + AIRSHIP_AUTO_REACQUIRE_TICKS;
        }

        if (this.airshipAutoReacquireUntilTick != Long.MIN_VALUE && now < this.airshipAutoReacquireUntilTick) {
            this.airshipAutoSpeedIntegral = 0.0;
            this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
            // Reacquire aims for a speed between 1.5 and 3. Its thrust is always 0.16..0.42
            // forward: a speed limit of 10 with forward speed 1 gives 3, an error of −2 and a
            // thrust of 0.28.
            double reacquireSpeed = Math.min(AIRSHIP_AUTO_REACQUIRE_SPEED, Math.max(1.5, target.speedLimit()));
            double reacquireSpeedError = (Double.isFinite(forwardSpeed) ? Math.max(0.0, forwardSpeed) : currentSpeed) - reacquireSpeed;
            double reacquireThrust = clampDouble(
                    -reacquireSpeedError * 0.14,
                    0.16,
                    0.42
            );
            // Steering leans 0.25 toward the avoid side so the ship does not drive straight back
            // into the obstacle.
            double reacquireSteer = steering + this.airshipAutoAvoidSide * 0.25;
            reacquireSteer = clampDouble(reacquireSteer, -1.0, 1.0);
            this.lastAirshipAutoSteeringInput = reacquireSteer;
            return new FlightControlComputerBE.AirshipAutoDriveAssist(
                    reacquireSteer,
                    reacquireThrust,
                    distance,
                    reacquireSpeed,
                    currentSpeed,
                    "reacquire",
                    target.position()
            );
        }

        // Clears an expired reacquire window so the check above stays cheap and the state stays
        // clean.
        if (this.airshipAutoReacquireUntilTick != Long.MIN_VALUE) {
            this.airshipAutoReacquireUntilTick = Long.MIN_VALUE;
        }

        // Pushing hard without moving for a while counts as stuck and starts a reverse manoeuvre.
        boolean inReverse = this.airshipAutoReverseUntilTick != Long.MIN_VALUE && now < this.airshipAutoReverseUntilTick;
        // Stuck means thrust at least 0.28, speed at most 0.35 and still beyond the 8-block
        // arrival radius for 45 ticks. The ship then flips its avoid side and reverses for
        // autoAssistReverseTicks.
        if (!inReverse && thrust >= AIRSHIP_AUTO_STUCK_THRUST && currentSpeed <= AIRSHIP_AUTO_STUCK_SPEED && distance > AIRSHIP_AUTO_ARRIVAL_RADIUS) {
            if (this.airshipAutoStuckSinceTick == Long.MIN_VALUE) {
                this.airshipAutoStuckSinceTick = now;
            } else if (now - this.airshipAutoStuckSinceTick >= AIRSHIP_AUTO_STUCK_TICKS) {
                this.airshipAutoAvoidSide *= -1;
                this.airshipAutoReverseUntilTick = now + reverseTicks;
                this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
                inReverse = true;
            }
        } else if (!inReverse) {
            this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
        }

        if (inReverse) {
            this.airshipAutoSpeedIntegral = 0.0;
            long reverseStart = this.airshipAutoReverseUntilTick - reverseTicks;
            // A zero or negative duration counts as fully progressed, which avoids division by
            // zero.
            double progress = reverseTicks <= 0L ? 1.0 : clampDouble((now - reverseStart) / (double) reverseTicks, 0.0, 1.0);
            // While backing up, the ship travels along heading+180°, so the correction is measured
            // from that direction to the target.
            double vent = wrapDegrees(heading + 180.0);
            double correction = wrapDegrees(targetYaw - vent);
            double correctedSteering;
            if (Math.abs(correction) <= 7.0) {
                correctedSteering = 0.0;
            } else {
                correctedSteering = clampDouble(correction / 90.0, -0.75, 0.75);
            }
            // A weak correction is replaced by a fixed 0.38 on the avoid side. A stronger one gets
            // a 0.18 bias toward that side, clamped to ±0.85.
            if (Math.abs(correctedSteering) < 0.18) {
                correctedSteering = this.airshipAutoAvoidSide * 0.38;
            } else {
                correctedSteering = clampDouble(correctedSteering + this.airshipAutoAvoidSide * 0.18, -0.85, 0.85);
            }
            // Reverse thrust ramps linearly from −0.18 at the start to −0.55 at the end.
            double reverseThrust = -(0.18 + progress * 0.37000000000000005);
            this.lastAirshipAutoSteeringInput = correctedSteering;
            return new FlightControlComputerBE.AirshipAutoDriveAssist(
                    correctedSteering,
                    reverseThrust,
                    distance,
                    -3.0,
                    currentSpeed,
                    "reverse",
                    target.position()
            );
        }

        return null;
    }

    /**
     * Example with no requested cap, a cap of 8, no learned cap and a 90-block window: at 45
     * blocks, progress 0.5 gives 2.72 + 5.28·0.707 ≈ 6.45; at 12 blocks the curve gives ≈4.65, but
     * the near limit 1.2 + 1.52·0.5 = 1.96 wins; at 8 blocks or less the result is 1.2.
     */
    private double airshipAutoTargetSpeed(double distance, double windowMaxDistance, double requestedSpeedCap, double currentSpeed) {
        double maxSpeed = clampDouble(
                Double.isFinite(requestedSpeedCap) && requestedSpeedCap > 0.0 ? requestedSpeedCap : (double)this.navTableMaxSpeed,
                1.0,
                32.0
        );
        maxSpeed = this.airshipAutoEffectiveSpeedCap(maxSpeed, currentSpeed);
        double approachWindow = this.airshipAutoApproachWindow(distance, currentSpeed, maxSpeed, windowMaxDistance);
        // Stored so the adapted window can be shown; the window field itself is already updated by
        // the call above.
        this.lastAirshipAutoApproachWindowBlocks = approachWindow;
        if (distance >= approachWindow) {
            return maxSpeed;
        }

        // Ease down from the cruise cap towards a minimum approach speed inside the window
        double progress = clampDouble(distance / Math.max(1.0, approachWindow), 0.0, 1.0);
        // The floor is at least 2.4, or 34% of the cap, but never above the cap; for example, a
        // cap of 8 gives 2.72 and a cap of 1.5 gives 1.5.
        double minimumApproachSpeed = Math.min(maxSpeed, Math.max(2.4, maxSpeed * AIRSHIP_AUTO_APPROACH_MIN_SPEED_FRACTION));
        double targetSpeed = minimumApproachSpeed + (maxSpeed - minimumApproachSpeed) * Math.sqrt(progress);
        // Within 16 blocks a linear ceiling runs from the minimum approach speed at 16 blocks down
        // to 1.2 at 8 blocks and closer.
        if (distance <= 16.0) {
            double lowSpeedLimit = 1.2 + (minimumApproachSpeed - 1.2) * clampDouble((distance - 8.0) / 8.0, 0.0, 1.0);
            targetSpeed = Math.min(targetSpeed, lowSpeedLimit);
        }
        return clampDouble(targetSpeed, 1.2, maxSpeed);
    }

    /**
     * Returns the requested cap unless a learned cap exists and the requested one is more than
     * 0.05 above it; it also records both caps and a reason string for display. For example,
     * requested 8 with a learned 5 gives 5, while requested 5.03 stays 5.03.
     */
    private double airshipAutoEffectiveSpeedCap(double requestedSpeedCap, double currentSpeed) {
        this.lastAirshipAutoRequestedSpeedCap = requestedSpeedCap;
        // The learned cap is clamped to 1.5..32 here, so an out-of-range stored value never limits
        // below 1.5.
        double reachableCap = Double.isFinite(this.airshipAutoReachableSpeedCap)
                ? clampDouble(this.airshipAutoReachableSpeedCap, AIRSHIP_AUTO_REACHABLE_CAP_MIN, 32.0)
                : Double.NaN;
        double effectiveCap = requestedSpeedCap;
        if (Double.isFinite(reachableCap) && requestedSpeedCap > reachableCap + 0.05) {
            effectiveCap = reachableCap;
            this.lastAirshipAutoReachabilityReason = "limited by last calm speed before Flip Prevention";
        } else if (Double.isFinite(reachableCap)) {
            this.lastAirshipAutoReachabilityReason = "selected speed is inside measured safe range";
        } else if (Double.isFinite(currentSpeed) && currentSpeed > requestedSpeedCap * 0.85) {
            this.lastAirshipAutoReachabilityReason = "selected speed currently reachable";
        } else {
            this.lastAirshipAutoReachabilityReason = "measuring ship response";
        }
        this.lastAirshipAutoEffectiveSpeedCap = effectiveCap;
        return effectiveCap;
    }

    /**
     * Picks the incident speed from the pre-danger snapshot, else the current horizontal speed; a
     * missing value or one of 0.5 or less falls back to min(navTableMaxSpeed, 3). The cap is 92%
     * of that speed, clamped to 1.5..32, and can only go down: a speed of 10 gives 9.2, but an
     * existing cap of 7 stays 7.
     */
    private void updateAirshipAutoReachableCapFromIncident() {
        double incidentSpeed = Double.isFinite(this.airshipAutoPreDangerSpeed)
                ? this.airshipAutoPreDangerSpeed
                : this.currentHorizontalSpeed();
        if (!Double.isFinite(incidentSpeed) || incidentSpeed <= 0.5) {
            incidentSpeed = Math.min((double) this.navTableMaxSpeed, 3.0);
        }
        double learnedCap = clampDouble(incidentSpeed * AIRSHIP_AUTO_REACHABLE_CAP_MARGIN, AIRSHIP_AUTO_REACHABLE_CAP_MIN, 32.0);
        if (Double.isFinite(this.airshipAutoReachableSpeedCap)) {
            this.airshipAutoReachableSpeedCap = Math.min(this.airshipAutoReachableSpeedCap, learnedCap);
        } else {
            this.airshipAutoReachableSpeedCap = learnedCap;
        }
        // Restarts the calm count so that a raise needs 240 fresh calm calls after an incident.
        this.airshipAutoReachableCalmTicks = 0L;
        this.lastAirshipAutoReachabilityReason = "learned from last Flip Prevention incident";
    }

    /**
     * Does nothing without a learned cap. If the requested cap is within 0.1 of the learned one
     * there is nothing higher to test, so the counter is cleared.
     */
    private void updateAirshipAutoReachableCapDuringCruise(AirshipAutoDriveAssist assist, double tiltDeg) {
        if (!Double.isFinite(this.airshipAutoReachableSpeedCap)) {
            return;
        }
        double requested = Double.isFinite(this.lastAirshipAutoRequestedSpeedCap)
                ? this.lastAirshipAutoRequestedSpeedCap
                : (double) this.navTableMaxSpeed;
        if (requested <= this.airshipAutoReachableSpeedCap + 0.1) {
            this.lastAirshipAutoReachabilityReason = "selected speed is inside measured safe range";
            this.airshipAutoReachableCalmTicks = 0L;
            return;
        }

        // Unknown tilt counts as calm; the speed must be at least 72% of the cap, and negative
        // thrust (braking) breaks the streak.
        boolean calmCruise = !Double.isFinite(tiltDeg) || tiltDeg <= 12.0;
        boolean fastEnough = Double.isFinite(assist.currentSpeed()) && assist.currentSpeed() >= this.airshipAutoReachableSpeedCap * 0.72;
        boolean notBraking = assist.thrustInput() >= 0.0;
        if (calmCruise && fastEnough && notBraking) {
            this.airshipAutoReachableCalmTicks++;
        } else {
            this.airshipAutoReachableCalmTicks = 0L;
        }

        // For example, with a cap of 5 and a request of 8, the ship needs at least 3.6 speed for
        // 240 consecutive calm calls; the cap then becomes 5.5, and it never passes the request.
        if (this.airshipAutoReachableCalmTicks >= AIRSHIP_AUTO_REACHABLE_PROMOTE_TICKS) {
            this.airshipAutoReachableSpeedCap = Math.min(requested, this.airshipAutoReachableSpeedCap + AIRSHIP_AUTO_REACHABLE_PROMOTE_STEP);
            this.airshipAutoReachableCalmTicks = 0L;
        }
        // Set on every testing call, even when a non-calm call has just cleared the streak.
        this.lastAirshipAutoReachabilityReason = "testing higher speed after calm cruise";
    }

    /**
     * The upper bound is windowMaxDistance clamped to 34..260, and the lower bound is always 34. A
     * missing or non-positive window restarts at min(90, upper bound). The window is adapted only
     * while the target is within windowMaxDistance and the speed is known.
     */
    private double airshipAutoApproachWindow(double distance, double currentSpeed, double maxSpeed, double windowMaxDistance) {
        double maxWindow = clampDouble(Math.min(windowMaxDistance, AIRSHIP_AUTO_APPROACH_WINDOW_MAX), AIRSHIP_AUTO_APPROACH_WINDOW_MIN, AIRSHIP_AUTO_APPROACH_WINDOW_MAX);
        if (!Double.isFinite(this.airshipAutoApproachWindowBlocks) || this.airshipAutoApproachWindowBlocks <= 0.0) {
            this.airshipAutoApproachWindowBlocks = Math.min(AIRSHIP_AUTO_APPROACH_WINDOW_DEFAULT, maxWindow);
        }
        // Slowly adapt the window: shrink when arriving too slow, grow when still too fast near the target
        if (distance <= windowMaxDistance && Double.isFinite(currentSpeed)) {
            // With a cap of 8 these thresholds are 3.6 and 2.0, and the crawl threshold below is
            // 1.35.
            double lowSpeedThreshold = Math.max(2.0, maxSpeed * 0.45);
            double verySlowThreshold = Math.max(2.0, maxSpeed * 0.24);
            // Still more than 18 blocks outside the window yet slow, so the window shrinks and
            // braking starts later.
            if (distance > this.airshipAutoApproachWindowBlocks + 18.0 && currentSpeed < lowSpeedThreshold) {
                this.airshipAutoApproachWindowBlocks -= 0.45;
            } else if (distance <= 24.0 && currentSpeed > verySlowThreshold) {
                this.airshipAutoApproachWindowBlocks += 0.85;
            } else if (distance < this.airshipAutoApproachWindowBlocks * 0.35 && currentSpeed < Math.max(1.35, maxSpeed * 0.14)) {
                this.airshipAutoApproachWindowBlocks -= 0.18;
            }
        }
        this.airshipAutoApproachWindowBlocks = clampDouble(this.airshipAutoApproachWindowBlocks, AIRSHIP_AUTO_APPROACH_WINDOW_MIN, maxWindow);
        return this.airshipAutoApproachWindowBlocks;
    }

    /**
     * A step of 0 turns off rate limiting, so the value jumps straight to the request.
     */
    private boolean setSignedControlValue(FccCompositeControl control, double signedValue) {
        return this.setSignedControlValue(control, signedValue, 0.0);
    }

    /**
     * A positive value scales from neutral towards inputMax, a negative one from neutral towards
     * inputMin. For example, with min 0, neutral 5 and max 15, +0.5 maps to 10 and -0.5 maps to
     * 2.5. It returns false, without marking the block dirty, when the change is under 1e-6.
     */
    private boolean setSignedControlValue(FccCompositeControl control, double signedValue, double maxSignedStep) {
        signedValue = clampDouble(signedValue, -1.0, 1.0);
        if (maxSignedStep > 0.0) {
            double currentSigned = this.normalizeControlSigned(control);
            // Moves at most maxSignedStep from the current signed reading per call, so for example
            // going from 0 to 1 with a step of 0.25 takes four calls.
            signedValue = currentSigned + clampDouble(signedValue - currentSigned, -maxSignedStep, maxSignedStep);
        }
        double actualValue = signedValue >= 0.0
                ? control.neutralValue() + signedValue * (control.inputMax() - control.neutralValue())
                : control.neutralValue() + signedValue * (control.neutralValue() - control.inputMin());
        actualValue = clampDouble(actualValue, control.inputMin(), control.inputMax());
        double current = this.controlValues.getOrDefault(control.id(), control.neutralValue());
        if (Math.abs(current - actualValue) < 1.0E-6) {
            return false;
        }
        this.controlValues.put(control.id(), actualValue);
        this.setChanged();
        return true;
    }

    /**
     * A full reset also clears the learned speed cap through the flip-recovery reset. The message
     * tick is kept, so the 35-tick cooldown still applies.
     */
    private void resetAirshipAutoState() {
        this.resetAirshipAutoMotionState();
        this.resetAirshipAutoFlipRecoveryState();
        this.lastAutoAssistantTargetKey = "";
        this.lastAutoAssistantPhase = "";
        this.lastAutoAssistantDistanceBucket = Integer.MAX_VALUE;
        this.lastAutoAssistantMilestone = Integer.MAX_VALUE;
    }

    /**
     * Steering polarity goes back to 1; every other motion value goes back to its "no sample"
     * sentinel or to zero.
     */
    private void resetAirshipAutoMotionState() {
        this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
        this.airshipAutoReverseUntilTick = Long.MIN_VALUE;
        this.airshipAutoReacquireUntilTick = Long.MIN_VALUE;
        this.lastAirshipAutoSteeringInput = 0.0;
        this.lastAirshipAutoHeadingDeg = Double.NaN;
        this.lastAirshipAutoHeadingErrorDeg = Double.NaN;
        this.lastAirshipAutoHeadingTick = Long.MIN_VALUE;
        this.airshipAutoOverturnScore = 0.0;
        this.airshipAutoSteeringPolarity = 1;
        this.airshipAutoWrongWayTicks = 0L;
        this.airshipAutoSpeedIntegral = 0.0;
    }

    /**
     * This clears the learned reachable cap too, so the next run measures again from scratch.
     */
    private void resetAirshipAutoFlipRecoveryState() {
        this.airshipAutoFlipWasActive = false;
        this.airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;
        this.airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;
        this.airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;
        this.airshipAutoPreDangerThrust = 0.0;
        this.airshipAutoPreDangerYaw = 0.0;
        this.airshipAutoPreDangerSpeed = Double.NaN;
        this.airshipAutoPreDangerTargetSpeed = Double.NaN;
        this.airshipAutoPreDangerTiltDeg = Double.NaN;
        this.airshipAutoPreDangerTick = Long.MIN_VALUE;
        this.airshipAutoIncidentThrustLimit = 0.12;
        this.airshipAutoIncidentYawLimit = 0.18;
        this.lastAirshipAutoRecoveryTiltDeg = Double.NaN;
        this.airshipAutoReachableSpeedCap = Double.NaN;
        this.lastAirshipAutoRequestedSpeedCap = Double.NaN;
        this.lastAirshipAutoEffectiveSpeedCap = Double.NaN;
        this.lastAirshipAutoReachabilityReason = "measuring";
        this.airshipAutoReachableCalmTicks = 0L;
    }

    /**
     * In the reverse phase with a deadline set, the remaining ticks are the deadline minus
     * serverTickCount, floored at 0; in every other case autoAssistReverseTicks supplies them.
     */
    private void maybeAnnounceAutoAssistant(String phase, double distance, double speed, double eta, Vec3 target) {
        long reverseTicks = phase.equals("reverse") && this.airshipAutoReverseUntilTick != Long.MIN_VALUE
                ? Math.max(0L, this.airshipAutoReverseUntilTick - this.serverTickCount)
                : this.autoAssistReverseTicks();
        this.maybeAnnounceAutoAssistant(phase, distance, speed, eta, target, reverseTicks);
    }

    private void maybeAnnounceAutoAssistant(String phase, double distance, double speed, double eta, Vec3 target, long reverseTicks) {
        // Messages are sent only on the server, and only with a target and a finite distance.
        if (!(this.level instanceof ServerLevel serverLevel) || target == null || !Double.isFinite(distance)) {
            return;
        }

        // The target is keyed by the block that holds it, so a new block resets the dedupe state,
        // while moves inside one block do not.
        String targetKey = BlockPos.containing(target.x, target.y, target.z).toShortString();
        if (!targetKey.equals(this.lastAutoAssistantTargetKey)) {
            this.lastAutoAssistantTargetKey = targetKey;
            this.lastAutoAssistantPhase = "";
            this.lastAutoAssistantDistanceBucket = Integer.MAX_VALUE;
            this.lastAutoAssistantMilestone = Integer.MAX_VALUE;
        }

        long gameTime = serverLevel.getGameTime();
        // At most one message per 35 game ticks, whatever the target.
        if (this.lastAutoAssistantMessageTick != Long.MIN_VALUE && gameTime - this.lastAutoAssistantMessageTick < AUTO_ASSIST_CHAT_MIN_INTERVAL_TICKS) {
            return;
        }

        // For example, with a 100-block interval, 350 blocks is bucket 3, and reaching 290 (bucket
        // 2) counts as progress; moving away never triggers, since only lower values count.
        int distanceBucket = (int) Math.floor(distance / Math.max(1.0, this.autoAssistAnnounceIntervalBlocks()));
        int milestone = this.autoAssistantMilestone(distance);
        // Only these four phases count as a change on their own; a switch back to cruise is
        // announced only through distance or milestone progress.
        boolean phaseChanged = !phase.equals(this.lastAutoAssistantPhase)
                && (phase.equals("reverse") || phase.equals("reacquire") || phase.equals("approach") || phase.equals("arrived"));
        boolean distanceImproved = distanceBucket < this.lastAutoAssistantDistanceBucket;
        boolean milestoneReached = milestone < this.lastAutoAssistantMilestone;
        if (!this.lastAutoAssistantPhase.isEmpty() && !phaseChanged && !distanceImproved && !milestoneReached) {
            return;
        }

        String message;
        if (phase.equals("arrived")) {
            message = "Arrival reached. Holding position.";
        } else if (phase.equals("reverse")) {
            // Ticks are divided by 20 to give seconds; for example, 50 ticks shows as 2.5s.
            message = String.format(Locale.ROOT, "Reacquire: reversing for %.1fs, %.0fm left.", Math.max(0L, reverseTicks) / 20.0, distance);
        } else if (phase.equals("reacquire")) {
            message = String.format(Locale.ROOT, "Reacquire: trying a new line, %.0fm left, speed %.1fm/s.", distance, speed);
        } else if (phase.equals("approach")) {
            message = String.format(Locale.ROOT, "Approach phase: slowing down, %.0fm left, speed %.1fm/s, ETA %s.", distance, speed, FlightControlComputerBE.formatEta(eta));
        } else {
            message = String.format(Locale.ROOT, "Cruise engaged: %.0fm left, speed %.1fm/s, ETA %s.", distance, speed, FlightControlComputerBE.formatEta(eta));
        }

        this.sendAutoAssistantMessage(serverLevel, message);
        this.lastAutoAssistantMessageTick = gameTime;
        this.lastAutoAssistantPhase = phase;
        this.lastAutoAssistantDistanceBucket = distanceBucket;
        this.lastAutoAssistantMilestone = milestone;
    }

    /**
     * Checks run from nearest to farthest, so for example an approach distance of 180 makes 150
     * blocks milestone 180. An approach distance under 100 is never reached, because the ≤100
     * check comes first.
     */
    private int autoAssistantMilestone(double distance) {
        double approachDistance = this.autoAssistApproachDistance();
        if (distance <= 8.0) {
            return 0;
        }
        if (distance <= 50.0) {
            return 50;
        }
        if (distance <= 100.0) {
            return 100;
        }
        if (distance <= approachDistance) {
            return (int)Math.round(approachDistance);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sends to every player in interaction range first, then to menu viewers not already reached;
     * the UUID set keeps anyone from getting the message twice. false sends it to chat rather than
     * the action bar.
     */
    private void sendAutoAssistantMessage(ServerLevel serverLevel, String message) {
        MutableComponent component = Component.literal("[FCC] " + message).withStyle(ChatFormatting.AQUA);
        Set<UUID> announced = new LinkedHashSet<>();
        for (ServerPlayer player : serverLevel.players()) {
            if (!this.isPlayerInInteractionRange(player)) {
                continue;
            }
            player.displayClientMessage(component, false);
            announced.add(player.getUUID());
        }
        // Players with the menu open get the message once, even when out of range
        for (ServerPlayerWithMenu searchedMenuPlayer : this.openMenuPlayers()) {
            if (announced.add(searchedMenuPlayer.player().getUUID())) {
                searchedMenuPlayer.player().displayClientMessage(component, false);
            }
        }
    }

    /**
     * Rounds to whole seconds, so 125.6 gives "02:06". Minutes are not capped, so 6000 seconds
     * gives "100:00".
     */
    private static String formatEta(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0) {
            return "--:--";
        }
        int totalSeconds = (int)Math.round(seconds);
        int minutes = totalSeconds / 60;
        int remainingSeconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, remainingSeconds);
    }

    private static String formatDegrees(double degrees) {
        return Double.isFinite(degrees) ? String.format(Locale.ROOT, "%.1f", degrees) : "n/a";
    }

    /** ServerPlayer + the containerId of an open FCC menu owned by that player. */
    private record ServerPlayerWithMenu(net.minecraft.server.level.ServerPlayer player, int containerId) {    }

    /**
     * Returns an override assist while escaping or reversing, and null when neither phase applies.
     * An expired reverse is converted into a straight escape first, so the escape begins on the
     * very tick the reverse ends.
     */
    @Nullable
    private VehicleAutoDriveAssist autoReverseUnstickAssist(VehicleAutoDriveTarget target,
                                                            Vector3d vehiclePosition,
                                                            double distance,
                                                            double targetYaw,
                                                            double currentYaw,
                                                            double headingError,
                                                            double currentSpeed,
                                                            double forwardSpeed,
                                                            double throttleInput) {
        long now = serverTickCount;
        double evadeRadius = vehicleAutoEvadeRadius();
        if (vehicleAutoReverseUnstickUntilTick != Long.MIN_VALUE && now >= vehicleAutoReverseUnstickUntilTick) {
            vehicleAutoReverseUnstickUntilTick = Long.MIN_VALUE;
            // Escape length follows the evade radius; for example, radius 23 gives 44 ticks.
            vehicleAutoStraightEscapeUntilTick = now + vehicleAutoStraightEscapeTicks(evadeRadius);
        }
        boolean straightEscapeActive = vehicleAutoStraightEscapeUntilTick != Long.MIN_VALUE && now < vehicleAutoStraightEscapeUntilTick;
        if (straightEscapeActive) {
            // Clearing the stuck timer keeps the slow escape from counting toward a new stuck
            // detection.
            vehicleAutoStuckSinceTick = Long.MIN_VALUE;
            double escapeSpeed = 3.0d;
            // Forward speed is floored at 0 when finite, otherwise total speed is used. Example:
            // forward speed 1.0 gives error 2.0 and throttle 0.24; at 3.0 the error is 0 and
            // throttle rises to the 0.22 floor.
            double speedError = escapeSpeed - (Double.isFinite(forwardSpeed) ? Math.max(0.0d, forwardSpeed) : currentSpeed);
            double escapeThrottle = clampDouble(speedError * 0.12d, 0.22d, 0.46d);
            // Straight escape after reversing: forward throttle with a heading trim.
            double escapeSteering = Math.abs(headingError) <= VEHICLE_AUTO_STEER_DEADZONE_DEG
                    ? 0.0d
                    : clampDouble(headingError / VEHICLE_AUTO_STEER_FULL_ERROR_DEG, -1.0d, 1.0d);
            // "until" is the ticks left in the phase, and the waypoint number is shown 1-based.
            updateVehicleAutoDebug(String.format(Locale.ROOT,
                    "auto=escape-straight source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f steer=%.2f throttle=%.2f currentSpeed=%.2f forwardSpeed=%.2f evadeRadius=%.1f until=%d wp=%d/%d route=%s",
                    target.source(),
                    formatVector(vehiclePosition),
                    formatVec(target.position()),
                    distance,
                    currentYaw,
                    headingError,
                    escapeSteering,
                    escapeThrottle,
                    currentSpeed,
                    forwardSpeed,
                    evadeRadius,
                    Math.max(0L, vehicleAutoStraightEscapeUntilTick - now),
                    target.waypointIndex() + 1,
                    Math.max(1, target.waypointCount()),
                    pathfinderRouteName));
            // Only pathfinder targets report progress; nav table targets have no route to report
            // on.
            if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                reportPathfinderRouteProgress(target, distance, escapeSpeed);
            }
            lastVehicleAutoSteeringInput = escapeSteering;
            return new VehicleAutoDriveAssist(true, escapeSteering, escapeThrottle, distance, escapeSpeed, currentSpeed, target.source(), target.waypointIndex(), target.waypointCount());
        }
        // Reaching here with a marker set means the escape has expired, so it is cleared before
        // stuck detection resumes.
        if (vehicleAutoStraightEscapeUntilTick != Long.MIN_VALUE) {
            vehicleAutoStraightEscapeUntilTick = Long.MIN_VALUE;
        }
        boolean reverseActive = vehicleAutoReverseUnstickUntilTick != Long.MIN_VALUE && now < vehicleAutoReverseUnstickUntilTick;
        // Stuck means at least 0.28 throttle, speed at most 0.35 and still more than 3.5 blocks
        // from the target.
        boolean likelyStuck = !reverseActive && throttleInput >= VEHICLE_AUTO_STUCK_THROTTLE && currentSpeed <= VEHICLE_AUTO_STUCK_SPEED && distance > VEHICLE_AUTO_ARRIVAL_RADIUS;
        if (!reverseActive && likelyStuck) {
            // The first stuck tick only records the start time; the reverse begins once 40 ticks
            // have passed with the vehicle still stuck.
            if (vehicleAutoStuckSinceTick == Long.MIN_VALUE) {
                vehicleAutoStuckSinceTick = now;
            } else if (now - vehicleAutoStuckSinceTick >= VEHICLE_AUTO_STUCK_TICKS) {
                vehicleAutoReverseUnstickUntilTick = now + vehicleAutoReverseUnstickTicks(evadeRadius);
                vehicleAutoStuckSinceTick = Long.MIN_VALUE;
                reverseActive = true;
            }
        } else if (!reverseActive) {
            // Any tick that is not stuck restarts the count, so the 40 ticks must be consecutive.
            vehicleAutoStuckSinceTick = Long.MIN_VALUE;
        }
        // Null tells the caller that no unstick override applies this tick.
        if (!reverseActive) return null;

        // Steering is measured against the flipped heading, because the vehicle moves tail-first.
        // Inside ±3° it is 0. Example: 20° of error gives 0.5, and 40° gives 1.0, which is capped
        // to 0.65.
        double reverseHeading = wrapDegrees(currentYaw + 180.0d);
        double reverseHeadingError = wrapDegrees(targetYaw - reverseHeading);
        double steeringInput = Math.abs(reverseHeadingError) <= VEHICLE_AUTO_STEER_DEADZONE_DEG
                ? 0.0d
                : clampDouble(reverseHeadingError / VEHICLE_AUTO_STEER_FULL_ERROR_DEG, -VEHICLE_AUTO_REVERSE_STEER_LIMIT, VEHICLE_AUTO_REVERSE_STEER_LIMIT);
        // Fixed reverse throttle; the record reports a target speed of -2 for this phase.
        double reverseThrottle = VEHICLE_AUTO_REVERSE_UNSTICK_THROTTLE;
        updateVehicleAutoDebug(String.format(Locale.ROOT,
                "auto=reverse-unstick source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f reverseErr=%.1f steer=%.2f throttle=%.2f currentSpeed=%.2f forwardSpeed=%.2f evadeRadius=%.1f until=%d wp=%d/%d route=%s",
                target.source(),
                formatVector(vehiclePosition),
                formatVec(target.position()),
                distance,
                currentYaw,
                headingError,
                reverseHeadingError,
                steeringInput,
                reverseThrottle,
                currentSpeed,
                forwardSpeed,
                evadeRadius,
                Math.max(0L, vehicleAutoReverseUnstickUntilTick - now),
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                pathfinderRouteName));
        if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
            // Reverse phases report separately, along with the reverse heading error.
            reportPathfinderRouteReverse(target, distance, reverseHeadingError);
        }
        lastVehicleAutoSteeringInput = steeringInput;
        return new VehicleAutoDriveAssist(true, steeringInput, reverseThrottle, distance, -2.0d, currentSpeed, target.source(), target.waypointIndex(), target.waypointCount());
    }

    /**
     * Clears all three markers together so no partial phase survives.
     */
    private void resetVehicleAutoStuckState() {
        vehicleAutoStuckSinceTick = Long.MIN_VALUE;
        vehicleAutoReverseUnstickUntilTick = Long.MIN_VALUE;
        vehicleAutoStraightEscapeUntilTick = Long.MIN_VALUE;
    }

    /**
     * Dial value, or 22 when no dial exists, raised to fit the vehicle size. Example: wheelbase 8
     * gives 22, and track 10 gives 26, so the result is 26.
     */
    private double vehicleAutoEvadeRadius() {
        // Clamped to 10 → 36 blocks.
        FccCompositeControl dial = findControlByAnyLabel("Evade Radius Dial", "Evade Radius", "Auto Evade Radius", "Avoid Radius");
        double raw = dial == null ? VEHICLE_AUTO_EVADE_RADIUS_DEFAULT : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        double wheelbase = vehicleWheelbaseBlocks();
        // Non-finite size values skip the raise and leave the dial value alone.
        if (Double.isFinite(wheelbase)) {
            // Grow the radius with wheelbase and track width.
            raw = Math.max(raw, wheelbase * 2.25d + 4.0d);
        }
        double track = vehicleTrackWidthBlocks();
        if (Double.isFinite(track)) {
            raw = Math.max(raw, track * 2.0d + 6.0d);
        }
        return clampDouble(raw, VEHICLE_AUTO_EVADE_RADIUS_MIN, VEHICLE_AUTO_EVADE_RADIUS_MAX);
    }

    /**
     * Returns the dial-derived reverse duration whenever it is positive.
     */
    private long vehicleAutoReverseUnstickTicks(double evadeRadius) {
        long explicit = autoAssistReverseTicks();
        if (explicit > 0L) return explicit;
        double t = (clampDouble(evadeRadius, VEHICLE_AUTO_EVADE_RADIUS_MIN, VEHICLE_AUTO_EVADE_RADIUS_MAX) - VEHICLE_AUTO_EVADE_RADIUS_MIN) / 26.0d;
        return Math.round(48.0d + t * 48.0d); // 48 → 96 ticks, 2.4s → 4.8s
    }

    /**
     * Distance at which slowdown to approach speed begins; default 200, clamped to 50 to 800.
     */
    private double autoAssistApproachDistance() {
        FccCompositeControl dial = findControlByAnyLabel("Approach Distance Dial", "Approach Distance", "Slowdown Distance", "Arrival Slowdown");
        double raw = dial == null ? AUTO_APPROACH_DISTANCE_DEFAULT : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        return clampDouble(raw, AUTO_APPROACH_DISTANCE_MIN, AUTO_APPROACH_DISTANCE_MAX);
    }

    /**
     * Default 250 blocks, clamped to 50 to 1000.
     */
    private double autoAssistAnnounceIntervalBlocks() {
        FccCompositeControl dial = findControlByAnyLabel("Announcement Interval Dial", "Announcement Interval", "Announce Every", "Assistant Interval");
        double raw = dial == null ? AUTO_ANNOUNCE_INTERVAL_DEFAULT : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        return clampDouble(raw, AUTO_ANNOUNCE_INTERVAL_MIN, AUTO_ANNOUNCE_INTERVAL_MAX);
    }

    /**
     * Seconds are clamped to 2 to 10 and converted at 20 ticks per second. For example, the
     * 4-second default gives 80 ticks and 2.5 seconds gives 50.
     */
    private long autoAssistReverseTicks() {
        FccCompositeControl dial = findControlByAnyLabel("Reverse Time Dial", "Reverse Time", "Reverse Duration", "Unstick Reverse Time");
        double seconds = dial == null ? AUTO_REVERSE_TIME_DEFAULT_SECONDS : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        seconds = clampDouble(seconds, AUTO_REVERSE_TIME_MIN_SECONDS, AUTO_REVERSE_TIME_MAX_SECONDS);
        return Math.max(1L, Math.round(seconds * 20.0d));
    }

    private long vehicleReverseTicksLeft() {
        // With no reverse running, reports the full configured duration rather than 0.
        if (vehicleAutoReverseUnstickUntilTick == Long.MIN_VALUE) return autoAssistReverseTicks();
        return Math.max(0L, vehicleAutoReverseUnstickUntilTick - serverTickCount);
    }

    private long vehicleAutoStraightEscapeTicks(double evadeRadius) {
        double t = (clampDouble(evadeRadius, VEHICLE_AUTO_EVADE_RADIUS_MIN, VEHICLE_AUTO_EVADE_RADIUS_MAX) - VEHICLE_AUTO_EVADE_RADIUS_MIN) / 26.0d;
        // 24 → 64 ticks, 1.2s → 3.2s forward clear-out.
        return Math.round(24.0d + t * 40.0d);
    }

    /**
     * The stored text updates on every call. Logging needs the verbose flag and also passes
     * through hasServerTickElapsed with the last logged tick and a 5-tick interval.
     */
    private void updateVehicleAutoDebug(String message) {
        lastVehicleAutoDebug = message == null || message.isBlank() ? "auto=unknown" : message;
        if (!pathfinderDebugLoggingEnabled()) return;
        if (hasServerTickElapsed(lastVehicleAutoDebugLogTick, VEHICLE_AUTO_DEBUG_LOG_TICKS)) {
            lastVehicleAutoDebugLogTick = serverTickCount;
            CreateStats.LOGGER.info("[PFDEBUG/FCC] pos={} {}", getBlockPos(), lastVehicleAutoDebug);
        }
    }

    private static boolean pathfinderDebugLoggingEnabled() {
        return DebugLogging.fccVerboseEnabled();
    }

    /**
     * Explains why no target was resolved by repeating the resolvers' checks in the same order.
     * The first failing check is named, and the final return covers the case where every input
     * looked valid.
     */
    private String autoHoldReason() {
        if (pathfinderComputerPos != null) {
            if (!pathfinderRouteAccepted) {
                return "pathfinder rejected status=" + basePathfinderStatus(pathfinderRouteStatus);
            }
            if (pathfinderGuidanceWaypoints.size() < 2) {
                return "pathfinder route too short wp=" + pathfinderGuidanceWaypoints.size();
            }
            if (isPathfinderGuidanceStale()) {
                return "pathfinder stale age=" + pathfinderGuidanceAgeTicks() + "t";
            }
            return "pathfinder projection failed wp=" + pathfinderRouteWaypointIndex + "/" + pathfinderGuidanceWaypoints.size();
        }
        // A non-null sensors object supplies the nav table position instead of the stored
        // navTablePos, matching resolveNavTableAutoDriveTarget.
        BlockPos nav = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        if (nav == null) {
            return "no nav table target source";
        }
        BlockEntity targetBe = SableBridge.getBlockEntityOnContraption(level, nav);
        if (targetBe == null) {
            return "nav table block missing pos=" + nav.toShortString();
        }
        Vec3 navTarget = SableBridge.navTableTarget(targetBe);
        if (navTarget == null) {
            return "nav table has no target pos=" + nav.toShortString();
        }
        return "target resolver returned null navTarget=" + formatVec(navTarget);
    }

    private static String compactPathfinderStatus(String status) {
        String base = basePathfinderStatus(status);
        // Long statuses are cut to 217 characters plus "...", so the result is never over 220.
        if (base.length() <= 220) return base;
        return base.substring(0, 217) + "...";
    }

    /**
     * Strips every repeated rejected-status prefix, so a status that was wrapped more than once
     * reads as its innermost text; null or blank input gives "unknown".
     */
    private static String basePathfinderStatus(String status) {
        if (status == null || status.isBlank()) return "unknown";
        String base = status;
        String rejectedPrefix = "Hold: pathfinder rejected status=";
        while (base.startsWith(rejectedPrefix)) {
            base = base.substring(rejectedPrefix.length());
        }
        return base;
    }

    /**
     * Example with the default 200-block approach: a distance of 10 gives 3, 100 gives 7 and 300
     * gives 13.
     */
    private double autoTargetSpeedForDistance(double distance) {
        // The whole approach band shares one slowdown speed.
        if (distance <= VEHICLE_AUTO_CRAWL_RADIUS) return VEHICLE_AUTO_CRAWL_SPEED;
        if (distance <= autoAssistApproachDistance()) return VEHICLE_AUTO_APPROACH_SPEED;
        return VEHICLE_AUTO_CRUISE_SPEED;
    }

    @Nullable
    private VehicleAutoDriveTarget resolveAutoDriveTarget() {
        boolean pathfinderSelected = isPathfinderModeActive();
        boolean navSelected = isNavTableModeActive();
        // An explicit PATHFINDER selection only falls back to the Nav Table when Nav Table
        // mode is active as well; otherwise Nav Table stays a fallback for auto modes.
        if (pathfinderSelected) {
            VehicleAutoDriveTarget pathfinderTarget = resolvePathfinderAutoDriveTarget();
            if (pathfinderTarget != null) return pathfinderTarget;
            return navSelected ? resolveNavTableAutoDriveTarget() : null;
        }
        if (navSelected) {
            return resolveNavTableAutoDriveTarget();
        }
        VehicleAutoDriveTarget pathfinderTarget = resolvePathfinderAutoDriveTarget();
        if (pathfinderTarget != null) return pathfinderTarget;
        return resolveNavTableAutoDriveTarget();
    }

    @Nullable
    private VehicleAutoDriveTarget resolveNavTableAutoDriveTarget() {
        BlockPos nav = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        if (nav == null) return null;
        BlockEntity targetBe = SableBridge.getBlockEntityOnContraption(level, nav);
        if (targetBe == null) return null;
        Vec3 navTarget = SableBridge.navTableTarget(targetBe);
        if (navTarget == null) return null;
        return new VehicleAutoDriveTarget(navTarget, navTableMaxSpeed, VehicleAutoDriveSource.NAV_TABLE, 0, 0);
    }

    public void setNavTableMaxSpeed(String value) {
        // The value is clamped to 1 to 32; text that does not parse leaves the old value and does
        // not mark the block changed.
        try { navTableMaxSpeed = Math.max(1f, Math.min(32f, Float.parseFloat(value.trim()))); setChanged(); } catch (NumberFormatException ignored) {}
    }

    public void setPathfinderLookaheadScale(String value) {
        try {
            // Clamped to 0.5 to 3.0; input that does not parse is ignored.
            pathfinderLookaheadScale = Math.max(0.5f, Math.min(3.0f, Float.parseFloat(value.trim()))); setChanged();
        } catch (NumberFormatException ignored) {}
    }

    @Nullable
    private VehicleAutoDriveTarget resolvePathfinderAutoDriveTarget() {
        // Guards mirror autoHoldReason: an accepted route, at least two points and guidance that
        // is not stale.
        if (!pathfinderRouteAccepted || pathfinderGuidanceWaypoints.size() < 2 || isPathfinderGuidanceStale()) return null;
        PathfinderRouteProjection projection = projectOntoPathfinderRoute(vehicleNavigationWorldPosition());
        if (projection == null) return null;
        PathfinderElasticTarget target = pathfinderElasticTarget(projection);
        if (target == null) return null;
        int previousIndex = pathfinderRouteWaypointIndex;
        pathfinderRouteWaypointIndex = pathfinderProgressIndexForProjection(projection);
        // Saving and broadcasting happen only when progress moves, not on every resolve.
        if (previousIndex != pathfinderRouteWaypointIndex) {
            setChanged();
            broadcastSnapshot();
        }
        return new VehicleAutoDriveTarget(target.point(), target.speedLimit(), VehicleAutoDriveSource.PATHFINDER, pathfinderRouteWaypointIndex, pathfinderGuidanceWaypoints.size());
    }

    @Nullable
    private PathfinderElasticTarget pathfinderElasticTarget(PathfinderRouteProjection projection) {
        double lookahead = pathfinderTurnLimitedLookahead(projection, pathfinderTrackingLookahead());
        int lastIndex = pathfinderGuidanceWaypoints.size() - 1;
        // Keeps i + 1 a valid index even if the projection lies on the final point.
        int segmentIndex = Math.max(0, Math.min(projection.segmentIndex(), lastIndex - 1));
        Vec3 cursor = projection.point();
        double remaining = lookahead;
        for (int i = segmentIndex; i < lastIndex; i++) {
            Vec3 segmentEnd = pathfinderGuidanceWaypoints.get(i + 1);
            double length = horizontalDistance(cursor, segmentEnd);
            // Segments shorter than 0.0001 are passed over, so the division by length cannot blow
            // up.
            if (length > 0.0001d && remaining <= length) {
                return new PathfinderElasticTarget(lerp(cursor, segmentEnd, remaining / length), i + 1, pathfinderSpeedLimitRange(segmentIndex + 1, i + 1));
            }
            remaining -= length;
            cursor = segmentEnd;
        }
        // The look-ahead reaches past the route end, so the last waypoint is the target.
        return new PathfinderElasticTarget(pathfinderGuidanceWaypoints.get(lastIndex), lastIndex, pathfinderSpeedLimitRange(segmentIndex + 1, lastIndex));
    }

    private double pathfinderTrackingLookahead() {
        // Look-ahead distance scaled by the look-ahead slider; speed, wheelbase and
        // track width raise it within the scaled min/max band.
        double wheelbase = vehicleWheelbaseBlocks();
        double track = vehicleTrackWidthBlocks();
        double scale = pathfinderLookaheadScale;
        // Example at scale 1 with speed 8: base 12. A wheelbase of 10 suggests 9.5, which does not
        // raise it; max becomes max(18, 17.5) = 18, so the result is 12. At speed 20 the base of
        // 21 is clamped to 18.
        double base = PATHFINDER_ELASTIC_LOOKAHEAD_MIN * scale + currentHorizontalSpeed() * PATHFINDER_ELASTIC_LOOKAHEAD_SPEED_GAIN * scale;
        if (Double.isFinite(wheelbase)) {
            base = Math.max(base, (wheelbase * 0.75d + 2.0d) * scale);
        }
        if (Double.isFinite(track)) {
            base = Math.max(base, (track + 2.5d) * scale);
        }
        double min = PATHFINDER_ELASTIC_LOOKAHEAD_MIN * scale;
        double max = PATHFINDER_ELASTIC_LOOKAHEAD_MAX * scale;
        if (Double.isFinite(wheelbase)) {
            max = Math.max(max, (wheelbase * 1.35d + 4.0d) * scale);
        }
        return clampDouble(base, min, max);
    }

    /**
     * Finds the first corner of at least 28° within the requested distance and shortens the
     * look-ahead to reach only a little past it. Routes with fewer than three points have no inner
     * corner, so the request is returned unchanged.
     */
    private double pathfinderTurnLimitedLookahead(PathfinderRouteProjection projection, double requestedLookahead) {
        int lastIndex = pathfinderGuidanceWaypoints.size() - 1;
        if (lastIndex < 2) {
            return requestedLookahead;
        }
        int segmentIndex = Math.max(0, Math.min(projection.segmentIndex(), lastIndex - 1));
        double traveled = 0.0d;
        Vec3 cursor = projection.point();
        // The first angle is measured from the start of the vehicle's current segment.
        Vec3 previousTurnPoint = pathfinderGuidanceWaypoints.get(segmentIndex);
        for (int i = segmentIndex + 1; i < lastIndex; i++) {
            Vec3 turnPoint = pathfinderGuidanceWaypoints.get(i);
            Vec3 nextPoint = pathfinderGuidanceWaypoints.get(i + 1);
            traveled += horizontalDistance(cursor, turnPoint);
            double turnAngle = pathfinderTurnAngleDegrees(previousTurnPoint, turnPoint, nextPoint);
            if (turnAngle >= PATHFINDER_TURN_LOOKAHEAD_ANGLE_DEG) {
                double wheelbase = vehicleWheelbaseBlocks();
                // Example: a corner 5 blocks ahead at speed 10 gives a floor of 5.2. A wheelbase
                // of 6 suggests 3.3, so 5.2 is kept and the result is min(requested, 10.2), never
                // below 4.
                double speedFloor = 3.0d + currentHorizontalSpeed() * 0.22d;
                double stopShort = Double.isFinite(wheelbase)
                    ? Math.max(speedFloor, wheelbase * 0.55d)
                    : speedFloor;
                return Math.max(PATHFINDER_TURN_LOOKAHEAD_MIN, Math.min(requestedLookahead, traveled + clampDouble(stopShort, PATHFINDER_TURN_LOOKAHEAD_MIN, PATHFINDER_TURN_LOOKAHEAD_MAX)));
            }
            // Scanning stops once the corners are farther than the requested look-ahead.
            if (traveled > requestedLookahead) {
                return requestedLookahead;
            }
            previousTurnPoint = turnPoint;
            cursor = turnPoint;
        }
        return requestedLookahead;
    }

    /**
     * Angle between the two legs in the horizontal plane only: 0 for straight, 90 for a right
     * angle, 180 for a U-turn. Legs shorter than 0.0001 count as straight, and the cosine is
     * clamped so rounding cannot push acos out of range.
     */
    private static double pathfinderTurnAngleDegrees(Vec3 from, Vec3 turn, Vec3 to) {
        double ax = turn.x - from.x;
        double az = turn.z - from.z;
        double bx = to.x - turn.x;
        double bz = to.z - turn.z;
        double aLen = Math.sqrt(ax * ax + az * az);
        double bLen = Math.sqrt(bx * bx + bz * bz);
        if (aLen < 0.0001d || bLen < 0.0001d) return 0.0d;
        double dot = (ax * bx + az * bz) / (aLen * bLen);
        dot = clampDouble(dot, -1.0d, 1.0d);
        return Math.toDegrees(Math.acos(dot));
    }

    /**
     * Horizontal arrow length range in blocks: a target 10 blocks away gives a 3-block arrow, and
     * one 0.5 blocks away is stretched to 2.
     */
    private static final double ROUTE_ARROW_MIN_LENGTH = 2.0;

    private static final double ROUTE_ARROW_MAX_LENGTH = 3.0;

    @Nullable
    private PathfinderRouteProjection projectOntoPathfinderRoute(Vector3d from) {
        // With fewer than two waypoints there is no segment to project onto.
        if (pathfinderGuidanceWaypoints.size() < 2) return null;

        PathfinderRouteProjection best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int lastSegment = pathfinderGuidanceWaypoints.size() - 2;
        // Clamped into the valid segment range: with waypoint index 7 and 5 waypoints, lastSegment
        // is 3, so minimumSegment is 3.
        int minimumSegment = Math.max(0, Math.min(pathfinderRouteWaypointIndex, lastSegment));

        for (int i = 0; i <= lastSegment; i++) {
            Vec3 a = pathfinderGuidanceWaypoints.get(i);
            Vec3 b = pathfinderGuidanceWaypoints.get(i + 1);
            // The projection uses only X and Z, so the point keeps an interpolated height that the
            // score ignores.
            double t = projectionT(from, a, b);
            Vec3 point = lerp(a, b, t);
            double dx = point.x - from.x;
            double dz = point.z - from.z;
            double distanceSq = dx * dx + dz * dz;
            // The penalty adds 18 squared blocks per segment behind: with minimumSegment 3,
            // segment 1 gets +36, so at 3 blocks (9+36=45) it still beats a current segment 7
            // blocks away (49).
            double score = distanceSq;
            // Segments behind the current waypoint are penalised so the projection does not jump backwards.
            if (i < minimumSegment) score += (minimumSegment - i) * 18.0;
            // The strict comparison keeps the earlier segment on a tie.
            if (score < bestScore) {
                bestScore = score;
                best = new PathfinderRouteProjection(i, t, point, distanceSq);
            }
        }

        return best;
    }

    /**
     * Ignores vertical motion and reports 0 when no velocity is available.
     */
    private double currentHorizontalSpeed() {
        Vector3d vel = SableBridge.linearVelocityWorld(this);
        if (vel == null) return 0.0;
        return Math.sqrt(vel.x * vel.x + vel.z * vel.z);
    }

    private double currentForwardSpeed(double headingDeg) {
        Vector3d vel = SableBridge.linearVelocityWorld(this);
        if (vel == null || !Double.isFinite(headingDeg)) return Double.NaN;
        // The forward vector is (-sin, cos), so heading 0 faces +Z and 90 faces -X; the dot
        // product is negative when moving backwards.
        double rad = Math.toRadians(headingDeg);
        double forwardX = -Math.sin(rad);
        double forwardZ = Math.cos(rad);
        return vel.x * forwardX + vel.z * forwardZ;
    }

    /**
     * Gives a small brake against the forward speed only when moving faster than 0.75 and the
     * forward speed exceeds 0.75 either way: forward speed 2 gives -0.2, 10 clamps to -0.28, -1
     * gives +0.1.
     */
    private static double autoHoldBrakeThrottle(double speed, double forwardSpeed) {
        if (!Double.isFinite(speed) || speed <= VEHICLE_AUTO_HOLD_BRAKE_SPEED) return 0.0;
        if (!Double.isFinite(forwardSpeed) || Math.abs(forwardSpeed) <= VEHICLE_AUTO_HOLD_BRAKE_SPEED) return 0.0;
        double magnitude = clampDouble(Math.abs(forwardSpeed) * VEHICLE_AUTO_HOLD_BRAKE_GAIN, 0.05, VEHICLE_AUTO_HOLD_BRAKE_MAX);
        return -Math.signum(forwardSpeed) * magnitude;
    }

    /**
     * Minimum positive finite speed over an inclusive index range clamped into the list: speeds
     * [5,0,3,8] over 1..10 clamp to 1..3, skip the 0 and yield 3. Returns NaN if the list is empty
     * or has no positive entry.
     */
    private double pathfinderSpeedLimitRange(int fromIndex, int toIndex) {
        if (pathfinderGuidanceSpeeds.isEmpty()) return Double.NaN;
        double value = Double.POSITIVE_INFINITY;
        int fromClamped = Math.max(0, Math.min(fromIndex, pathfinderGuidanceSpeeds.size() - 1));
        // toClamped is never below fromClamped, so at least one entry is always examined.
        int toClamped = Math.max(fromClamped, Math.min(toIndex, pathfinderGuidanceSpeeds.size() - 1));
        for (int i = fromClamped; i <= toClamped; i++) {
            float speed = pathfinderGuidanceSpeeds.get(i);
            if (!Float.isFinite(speed) || speed <= 0.0f) continue;
            value = Math.min(value, speed);
        }
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * With 5 waypoints (finalIndex 4), segment 3 at t 0.9 is promoted to 4. A projection behind
     * the current index falls back to only one below it: current 6 with projection 2 gives 5.
     */
    private int pathfinderProgressIndexForProjection(PathfinderRouteProjection projection) {
        int finalIndex = pathfinderGuidanceWaypoints.size() - 1;
        if (finalIndex <= 0) return 0;
        int byProjection = Math.max(0, Math.min(projection.segmentIndex(), finalIndex));
        if (projection.segmentIndex() >= finalIndex - 1 && projection.segmentT() > 0.85) {
            byProjection = finalIndex;
        }
        if (pathfinderRouteWaypointIndex > 0 && byProjection < pathfinderRouteWaypointIndex) {
            byProjection = Math.max(0, pathfinderRouteWaypointIndex - 1);
        }
        return Math.max(0, Math.min(byProjection, finalIndex));
    }

    private boolean hasUsablePathfinderRoute() {
        // Accepted, at least two waypoints, and seen within the last 100 ticks.
        return pathfinderRouteAccepted && pathfinderGuidanceWaypoints.size() >= 2 && !isPathfinderGuidanceStale();
    }

    @Nullable
    public RouteArrowSnapshot routeArrowSnapshot() {
        // Same three control checks as isAnyAutoDriveActive.
        boolean routeMode = isVehicleControlActive("Auto Drive Switch", "Auto Drive", "Self Drive", "Self Driving")
                || isPathfinderModeActive() || isNavTableModeActive();
        if (!routeMode) return null;
        if (!hasUsablePathfinderRoute()) return null;
        Vec3 origin = frontWheelArrowOrigin();
        // The route is projected from the arrow origin, not from the centre of mass.
        PathfinderRouteProjection route = projectOntoPathfinderRoute(new Vector3d(origin.x, origin.y, origin.z));
        if (route == null) return null;
        PathfinderElasticTarget target = pathfinderElasticTarget(route);
        if (target == null) return null;

        // Only horizontal length is clamped; the end keeps the origin's height.
        Vec3 end = clampArrowEnd(origin, target.point(), ROUTE_ARROW_MIN_LENGTH, ROUTE_ARROW_MAX_LENGTH);
        Vec3 control = arrowControlPoint(origin, end);
        return new RouteArrowSnapshot(origin, control, end, true, false);
    }

    /**
     * The origin sits 0.35 blocks above the front-wheel midpoint, or above the contraption
     * position when no front wheel zones resolve.
     */
    private Vec3 frontWheelArrowOrigin() {
        Vector3d frontWorld = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        if (frontWorld == null) frontWorld = currentContraptionWorldPosition();
        return new Vec3(frontWorld.x, frontWorld.y + 0.35, frontWorld.z);
    }

    /**
     * Scales the XZ offset into the length range: offset (6,8), length 10, clamps to 3, scale 0.3,
     * giving end offset (1.8,2.4).
     */
    private Vec3 clampArrowEnd(Vec3 origin, Vec3 target, double minimumLength, double maximumLength) {
        double dx = target.x - origin.x;
        double dz = target.z - origin.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the target coincides with the origin, a unit vector from the current heading is
        // used, so the arrow still gets the minimum length.
        if (length < 0.0001) {
            double heading = currentHeadingDeg();
            dx = Math.sin(Math.toRadians(heading));
            dz = Math.cos(Math.toRadians(heading));
            length = 1.0;
        }
        double clampedLength = clampDouble(length, minimumLength, maximumLength);
        double scale = clampedLength / length;
        return new Vec3(origin.x + dx * scale, origin.y, origin.z + dz * scale);
    }

    /**
     * The control point starts 55% of the way to the end and is nudged toward the waypoint after
     * the current one by min(0.65, 18% of its distance): 2 blocks away gives 0.36, 10 gives 0.65.
     */
    private Vec3 arrowControlPoint(Vec3 origin, Vec3 end) {
        Vec3 midpoint = lerp(origin, end, 0.55);
        // Callers reach this only with a usable route, so the list holds at least two entries and
        // the clamped index is valid.
        int lookIndex = Math.max(0, Math.min(pathfinderRouteWaypointIndex + 1, pathfinderGuidanceWaypoints.size() - 1));
        Vec3 nextWaypoint = pathfinderGuidanceWaypoints.get(lookIndex);
        double nx = nextWaypoint.x - midpoint.x;
        double nz = nextWaypoint.z - midpoint.z;
        double length = Math.sqrt(nx * nx + nz * nz);
        if (length < 0.0001) return midpoint;
        double offset = Math.min(0.65, length * 0.18);
        return new Vec3(midpoint.x + nx / length * offset, midpoint.y, midpoint.z + nz / length * offset);
    }

    private boolean isPathfinderGuidanceStale() {
        // Never stale unless the route is accepted and has been seen; stale once more than 100
        // ticks have passed.
        return pathfinderRouteAccepted
                && level != null
                && pathfinderRouteLastSeenTick > 0L
                && level.getGameTime() - pathfinderRouteLastSeenTick > PATHFINDER_GUIDANCE_STALE_TICKS;
    }

    private long pathfinderGuidanceAgeTicks() {
        // Returns -1 when there is no level or the route was never seen.
        return level != null && pathfinderRouteLastSeenTick > 0L
                ? level.getGameTime() - pathfinderRouteLastSeenTick
                : -1L;
    }

    /**
     * Measures from the navigation position in XZ only; returns 0 for an empty list, and ties keep
     * the earlier index.
     */
    private int nearestPathfinderWaypointIndex() {
        if (pathfinderGuidanceWaypoints.isEmpty()) return 0;
        Vector3d current = vehicleNavigationWorldPosition();
        int nearest = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < pathfinderGuidanceWaypoints.size(); i++) {
            Vec3 waypoint = pathfinderGuidanceWaypoints.get(i);
            double distance = horizontalDistance(waypoint, current);
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * The three overloads compute the same XZ distance for each mix of Minecraft and JOML vectors.
     */
    private static double horizontalDistance(Vec3 waypoint, Vector3d current) {
        double dx = waypoint.x - current.x;
        double dz = waypoint.z - current.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double horizontalDistance(Vector3d from, Vector3d to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double horizontalDistance(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static String formatVec(@Nullable Vec3 pos) {
        if (pos == null) return "none";
        // Locale.ROOT keeps the decimal point a period whatever the default locale.
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", pos.x, pos.y, pos.z);
    }

    private static String formatVector(@Nullable Vector3d pos) {
        if (pos == null) return "none";
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", pos.x, pos.y, pos.z);
    }

    private static String formatBlockPos(@Nullable BlockPos pos) {
        return pos == null ? "none" : pos.toShortString();
    }

    /**
     * Finds the parameter of the closest point on segment AB in XZ, clamped to 0..1: a=(0,0),
     * b=(10,0) and x=4 give 0.4, and x=-3 clamps to 0. A degenerate segment returns 0, meaning
     * point a.
     */
    private static double projectionT(Vector3d position, Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double denom = dx * dx + dz * dz;
        if (denom < 1.0e-8) return 0.0;
        double t = ((position.x - a.x) * dx + (position.z - a.z) * dz) / denom;
        return clampDouble(t, 0.0, 1.0);
    }

    /**
     * Clamping t means the result never extrapolates beyond a or b.
     */
    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        double clamped = clampDouble(t, 0.0, 1.0);
        return new Vec3(
                a.x + (b.x - a.x) * clamped,
                a.y + (b.y - a.y) * clamped,
                a.z + (b.z - a.z) * clamped);
    }

    private void reportPathfinderRouteProgress(VehicleAutoDriveTarget target, double nominal, double safeSpeed) {
        reportPathfinderStatusToComputer(String.format(Locale.ROOT,
                "Executing scanner route: WP %d/%d %.0fm @ %.1fm/s target=%s",
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                nominal,
                safeSpeed,
                formatVec(target.position())), true);
    }

    private void reportPathfinderRouteReverse(VehicleAutoDriveTarget target, double travelError, double turnError) {
        reportPathfinderStatusToComputer(String.format(Locale.ROOT,
                "Reversing scanner route: WP %d/%d %.0fm err %.0f target=%s",
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                travelError,
                turnError,
                formatVec(target.position())), true);
    }

    private void reportPathfinderRouteArrived(VehicleAutoDriveTarget target, double distance) {
        reportPathfinderStatusToComputer(String.format(Locale.ROOT,
                "Arrived scanner route: WP %d/%d %.1fm target=%s",
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                distance,
                formatVec(target.position())), true);
    }

    /**
     * Holds report running=false to the pathfinder.
     */
    private void reportPathfinderSafetyHold(String status) {
        reportPathfinderStatusToComputer(status, false);
    }

    private void reportPathfinderStatusToComputer(String status, boolean running) {
        if (status == null || !(level instanceof ServerLevel serverLevel)) return;
        String compact = compactPathfinderStatus(status);
        long now = serverLevel.getGameTime();
        boolean sameStatus = compact.equals(lastPathfinderProgressStatus);
        // Within 10 ticks of the last recorded report, a repeated status is dropped and only
        // important prefixes pass: after a report at tick 100, "Executing..." at 105 is dropped
        // but "Hold:..." passes.
        if (lastPathfinderProgressReportTick != Long.MIN_VALUE && now - lastPathfinderProgressReportTick < 10L) {
            if (sameStatus) return;
            if (!isImportantPathfinderStatus(compact)) return;
        }

        // Dirty-marking and client sync happen only when the visible status text actually changes.
        if (!compact.equals(pathfinderRouteStatus)) {
            pathfinderRouteStatus = compact;
            setChanged();
            syncClientVisualState();
            broadcastSnapshot();
        }

        if (pathfinderComputerPos == null) {
            lastPathfinderProgressStatus = compact;
            lastPathfinderProgressReportTick = now;
            return;
        }

        // Looks on the contraption first, then falls back to the level's block entity when that
        // position is loaded.
        BlockEntity be = SableBridge.getBlockEntityOnContraption(serverLevel, pathfinderComputerPos);
        if (!(be instanceof PathfinderComputerBE) && serverLevel.isLoaded(pathfinderComputerPos)) {
            be = serverLevel.getBlockEntity(pathfinderComputerPos);
        }
        // Timestamps advance only on delivery, so a missing pathfinder leaves the next report
        // unthrottled.
        if (be instanceof PathfinderComputerBE pathfinder) {
            pathfinder.markFccGuidanceLink(worldPosition, running, compact, pathfinderRouteWaypointIndex, pathfinderRouteWaypointCount);
            lastPathfinderProgressStatus = compact;
            lastPathfinderProgressReportTick = now;
        }
    }

    private static boolean isImportantPathfinderStatus(String status) {
        return status.startsWith("Hold:")
                || status.startsWith("Accepted")
                || status.startsWith("Rejected")
                || status.startsWith("Arrived scanner route")
                || status.startsWith("Reversing scanner route");
    }

    /**
     * Each candidate is used only when all three components are finite; otherwise the block centre
     * is returned.
     */
    private Vector3d currentContraptionWorldPosition() {
        Object access = SableBridge.subLevelAccessOf(this);
        if (access != null) {
            var com = SableBridge.centerOfMassLocal(access);
            Vector3d world = SableBridge.localToWorld(access, com);
            if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)) {
                return world;
            }
            Vector3d origin = SableBridge.originWorld(access);
            if (origin != null && Double.isFinite(origin.x) && Double.isFinite(origin.y) && Double.isFinite(origin.z)) {
                return origin;
            }
        }
        return new Vector3d(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5);
    }

    private Vector3d vehicleNavigationWorldPosition() {
        Vector3d frontAverage = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        if (frontAverage != null) return frontAverage;
        return currentContraptionWorldPosition();
    }

    /**
     * Uses the front-to-rear distance, or twice the front-to-mid distance (front-mid 1.5 gives
     * 3.0); results of 0.5 or less are rejected, giving NaN.
     */
    private double vehicleWheelbaseBlocks() {
        Vector3d front = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        Vector3d rear = averageVehicleZoneWorldPosition("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL");
        if (front != null && rear != null) {
            double distance = horizontalDistance(front, rear);
            if (distance > 0.5) return distance;
        }
        Vector3d mid = averageVehicleZoneWorldPosition("MID_LEFT_WHEEL", "MID_RIGHT_WHEEL");
        if (front != null && mid != null) {
            double distance = horizontalDistance(front, mid) * 2.0;
            if (distance > 0.5) return distance;
        }
        return Double.NaN;
    }

    /**
     * Uses the front axle first, then the rear; NaN when neither pair resolves to more than 0.5
     * blocks apart.
     */
    private double vehicleTrackWidthBlocks() {
        Vector3d frontLeft = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL");
        Vector3d frontRight = averageVehicleZoneWorldPosition("FRONT_RIGHT_WHEEL");
        if (frontLeft != null && frontRight != null) {
            double distance = horizontalDistance(frontLeft, frontRight);
            if (distance > 0.5) return distance;
        }
        Vector3d rearLeft = averageVehicleZoneWorldPosition("REAR_LEFT_WHEEL");
        Vector3d rearRight = averageVehicleZoneWorldPosition("REAR_RIGHT_WHEEL");
        if (rearLeft != null && rearRight != null) {
            double distance = horizontalDistance(rearLeft, rearRight);
            if (distance > 0.5) return distance;
        }
        return Double.NaN;
    }

    public BlockPos pathfinderPlanningOrigin() {
        Vector3d origin = vehicleNavigationWorldPosition();
        // BlockPos.containing floors each coordinate.
        return BlockPos.containing(origin.x, origin.y, origin.z);
    }

    public float pathfinderPlanningYawDeg() {
        double headingDeg = currentHeadingDeg();
        // Falls back to 0 when the heading is not finite.
        return (float) (Double.isFinite(headingDeg) ? wrapDegrees(headingDeg) : 0.0);
    }

    /**
     * Includes vertical motion, unlike currentHorizontalSpeed; NaN when no velocity is available.
     */
    public double pathfinderVehicleSpeedMs() {
        Vector3d velocity = SableBridge.linearVelocityWorld(this);
        if (velocity == null) return Double.NaN;
        return Math.sqrt(velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z);
    }

    public boolean pathfinderHasFrontWheelZones() {
        return averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL") != null;
    }

    /**
     * Unavailable wheelbase or track values print as NaN.
     */
    public String pathfinderPlanningDebugLine() {
        return String.format(Locale.ROOT,
                "origin=%s yaw=%.1f nav=%s wheelbase=%.1f track=%.1f clearance=%.1f evade=%.1f",
                pathfinderPlanningOrigin().toShortString(),
                pathfinderPlanningYawDeg(),
                formatVec(pathfinderNavTarget()),
                vehicleWheelbaseBlocks(),
                vehicleTrackWidthBlocks(),
                pathfinderVehicleClearanceRadius(),
                vehicleAutoEvadeRadius());
    }

    /**
     * Half the track width plus 0.75, at least 1.75, clamped to 1.25..4: track 3 gives 2.25, track
     * 8 gives 4.75 clamped to 4, unknown gives 1.75.
     */
    public double pathfinderVehicleClearanceRadius() {
        double trackWidth = vehicleTrackWidthBlocks();
        double radius = 1.75;
        if (Double.isFinite(trackWidth)) {
            radius = Math.max(radius, trackWidth * 0.5 + 0.75);
        }
        return clampDouble(radius, 1.25, 4.0);
    }

    @Nullable
    public Vec3 pathfinderNavTarget() {
        // The sensors' effective position takes precedence over the stored navTablePos.
        BlockPos p = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        if (p == null) return null;
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, p);
        if (be == null) return null;
        return SableBridge.navTableTarget(be);
    }

    public boolean isPathfinderModeActive() {
        return isVehicleControlActive("Pathfinder Auto Drive Switch", "Pathfinder Auto Drive", "Pathfinder Drive", "Pathfinder Mode", "Pathfinder Auto");
    }

    public boolean isAnyAutoDriveActive() {
        return isVehicleControlActive("Auto Drive Switch", "Auto Drive", "Self Drive", "Self Driving")
                || isPathfinderModeActive()
                || isNavTableModeActive();
    }

    public boolean isNavTableModeActive() {
        return isVehicleControlActive("Nav Table Auto Drive Switch", "Nav Table Auto Drive", "Nav Auto Drive", "Nav Table Drive", "Nav Auto");
    }

    /**
     * Tries nose heading, airship heading, then the horizontal velocity direction, caching each
     * success; when all fail, returns the last cached value or 0.
     */
    private double currentHeadingDeg() {
        double noseHeading = vehicleNoseHeadingDeg();
        if (Double.isFinite(noseHeading)) {
            lastKnownHeadingDeg = noseHeading;
            return noseHeading;
        }

        double airshipHeading = airshipNoseHeadingDeg();
        if (Double.isFinite(airshipHeading)) {
            lastKnownHeadingDeg = airshipHeading;
            return airshipHeading;
        }

        Vector3d vel = SableBridge.linearVelocityWorld(this);
        if (vel != null && Math.sqrt(vel.x * vel.x + vel.z * vel.z) > 1.0e-6) {
            double velocityHeading = yawDegreesFromVector(vel.x, vel.z);
            lastKnownHeadingDeg = velocityHeading;
            return velocityHeading;
        }

        return Double.isFinite(lastKnownHeadingDeg) ? lastKnownHeadingDeg : 0.0;
    }

    /**
     * Holds the two redstone rows that carry left and right steering; -1 means no row was found,
     * and ready needs both rows to be found.
     */
    private record SteeringRows(int leftRow, int rightRow) {
        private boolean ready() {
            return leftRow >= 0 && rightRow >= 0;
        }
    }

    /**
     * Tries front-to-rear, then front-to-mid, then front-to-contraption-centre, and takes the
     * first pair whose horizontal separation squared is above 0.25, meaning more than half a block
     * apart. Closer points give too short a vector for a reliable direction. Returns NaN when no
     * pair qualifies. Example: front (0,64,3) and rear (0,64,-1) give dx=0 and dz=4, so the yaw is
     * 0.
     */
    private double vehicleNoseHeadingDeg() {
        Vector3d front = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        Vector3d rear = averageVehicleZoneWorldPosition("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL");
        if (front != null && rear != null) {
            double dx = front.x - rear.x;
            double dz = front.z - rear.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }

        Vector3d mid = averageVehicleZoneWorldPosition("MID_LEFT_WHEEL", "MID_RIGHT_WHEEL");
        if (front != null && mid != null) {
            double dx = front.x - mid.x;
            double dz = front.z - mid.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }

        if (front != null) {
            Vector3d center = currentContraptionWorldPosition();
            double dx = front.x - center.x;
            double dz = front.z - center.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }
        return Double.NaN;
    }

    /**
     * Same threshold test as the wheeled heading, but uses only the front and back main thrust
     * zones and has no fallback pair, so missing or overlapping thrust zones give NaN.
     */
    private double airshipNoseHeadingDeg() {
        Vector3d front = averageVehicleZoneWorldPosition("FRONT_MAIN_THRUST");
        Vector3d back = averageVehicleZoneWorldPosition("BACK_MAIN_THRUST");
        if (front != null && back != null) {
            double dx = front.x - back.x;
            double dz = front.z - back.z;
            if (dx * dx + dz * dz > 0.25) {
                return yawDegreesFromVector(dx, dz);
            }
        }
        return Double.NaN;
    }

    /**
     * atan2(-dx, dz) gives 0 for +Z, -90 for +X and 90 for -X. For example dx=1, dz=0 gives
     * atan2(-1,0), which is -90 degrees. Results fall in -180..180.
     */
    private static double yawDegreesFromVector(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Each named zone contributes one point: the mean of its enabled wheel mounts, or, if it has
     * none, the mean of its enabled devices that are not redstone links. Zones are then weighted
     * equally whatever their device count. Example: one zone with wheels at x=0 and x=2 averages
     * to 1; a second zone with one wheel at x=6 gives a result of x=3.5. Returns null when no zone
     * contributes.
     */
    @Nullable
    private Vector3d averageVehicleZoneWorldPosition(String... zones) {
        Vector3d sum = new Vector3d();
        int count = 0;
        for (String zone : zones) {
            FccGroup group = vehicleZoneGroup(zone);
            if (group == null) {
                continue;
            }
            int wheelCount = 0;
            Vector3d wheelSum = new Vector3d();
            for (UUID deviceId : group.deviceIds()) {
                FccDevice device = findDevice(deviceId);
                if (device == null || !device.enabled() || device.category() != FccDeviceCategory.WHEEL_MOUNT) {
                    continue;
                }
                Vector3d wheelCenter = deviceWorldCenter(device.primaryPos());
                if (wheelCenter == null) {
                    continue;
                }
                wheelSum.add(wheelCenter);
                wheelCount++;
            }
            if (wheelCount > 0) {
                // div changes wheelSum in place before it is added; the vector is rebuilt for each
                // zone, so nothing carries over.
                sum.add(wheelSum.div(wheelCount));
                count++;
                continue;
            }

            // Runs only when the zone has no placed wheel mount, so thrusters or other devices
            // still give the zone a position.
            Vector3d fallbackSum = new Vector3d();
            int fallbackCount = 0;
            for (UUID deviceId : group.deviceIds()) {
                FccDevice device = findDevice(deviceId);
                if (device == null || !device.enabled() || device.category() == FccDeviceCategory.REDSTONE_LINK) {
                    continue;
                }
                Vector3d fallbackCenter = deviceWorldCenter(device.primaryPos());
                if (fallbackCenter == null) {
                    continue;
                }
                fallbackSum.add(fallbackCenter);
                fallbackCount++;
            }
            if (fallbackCount > 0) {
                sum.add(fallbackSum.div(fallbackCount));
                count++;
            }
        }
        return count <= 0 ? null : sum.div(count);
    }

    @Nullable
    private FccGroup vehicleZoneGroup(String zone) {
        UUID groupId = findVehicleZoneGroupId(zone);
        return groupId == null ? null : findGroup(groupId);
    }

    /**
     * Uses the block centre (+0.5 on each axis). When subLevelAccessOf returns a handle, the point
     * is converted with localToWorld. A null or non-finite result falls back to the untransformed
     * local centre.
     */
    @Nullable
    private Vector3d deviceWorldCenter(@Nullable BlockPos pos) {
        if (pos == null) {
            return null;
        }
        Vector3d local = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel != null) {
            Vector3d world = SableBridge.localToWorld(subLevel, local);
            if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)) {
                return world;
            }
        }
        return local;
    }

    /**
     * Java's % keeps the sign of the dividend, so one correction each way is enough. For example
     * 190 gives -170, -370 gives -10, and 540 gives 180. The result lies in -180..180, and both
     * ends can occur.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped > 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * Null when the zone name has no spec or the spec has no matching group.
     */
    @Nullable
    private UUID findVehicleZoneGroupId(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        return spec == null ? null : findDiagramGroupId(spec);
    }

    /**
     * A zone with no group counts as not inverted, unlike a group with no routes, which
     * isVehicleWheelInverted treats as inverted.
     */
    private boolean isVehicleWheelInvertedNullable(@Nullable UUID groupId, @Nullable FccCompositeControl cc) {
        return groupId != null && isVehicleWheelInverted(groupId, cc);
    }

    /**
     * Gives a marker naming the first lookup that failed. Otherwise it gives the zone state, the
     * count of all devices (enabled or not), the count of governors, the inversion and the
     * steering rows. Example: "on,d=2,g=2,inv=true,rows=0/1,ready=true".
     */
    private String vehicleZoneDebugLine(String zone, @Nullable FccCompositeControl cc) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return "zone?";
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return "group?";
        }
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return "groupMissing";
        }
        SteeringRows rows = steeringRowsForZone(zone, group);
        int devices = group.deviceIds().size();
        int govs = vehicleZoneGovernorCount(zone);
        boolean inv = isVehicleWheelInverted(groupId, cc);
        return (isVehicleZoneActive(group) ? "on" : "off")
                + ",d=" + devices
                + ",g=" + govs
                + ",inv=" + inv
                + ",rows=" + rows.leftRow() + "/" + rows.rightRow()
                + ",ready=" + rows.ready();
    }

    /**
     * Adds delta to whatever each governor already holds in out (0 if unset) and clamps the sum.
     * Example: 100 plus 20 stores clampVehicleRpm(120). Two devices sharing one governor get the
     * delta twice and are counted twice. A zero delta, an unknown zone or an inactive zone changes
     * nothing and returns 0.
     */
    private int applyVehicleWheelZoneDelta(String zone, int delta, Map<BlockPos, Integer> out, Set<BlockPos> touched) {
        if (delta == 0) {
            return 0;
        }
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return 0;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return 0;
        }
        FccGroup group = findGroup(groupId);
        if (group == null || !isVehicleZoneActive(group)) {
            return 0;
        }

        int touchedCount = 0;
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled()) {
                continue;
            }
            BlockPos pos = governorPosForDevice(device);
            if (pos == null) {
                continue;
            }
            out.put(pos, clampVehicleRpm(out.getOrDefault(pos, 0) + delta));
            touched.add(pos);
            touchedCount++;
        }
        return touchedCount;
    }

    /**
     * Counts enabled devices that resolve to a governor, one per device, so a shared governor is
     * counted more than once. Unlike the command paths, it does not check whether the zone is
     * active.
     */
    private int vehicleZoneGovernorCount(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return 0;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return 0;
        }
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return 0;
        }
        int count = 0;
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device != null && device.enabled() && governorPosForDevice(device) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * An explicit secondaryPos takes precedence; otherwise the first binding whose prop equals the
     * device's primaryPos gives its governor; null if neither exists.
     */
    @Nullable
    private BlockPos governorPosForDevice(FccDevice device) {
        if (device.secondaryPos() != null) {
            return device.secondaryPos();
        }
        for (FccBinding binding : getBindings()) {
            if (binding.prop().equals(device.primaryPos())) {
                return binding.governor();
            }
        }
        return null;
    }

    /**
     * True only when the zone's group resolves both left and right steering rows, using the same
     * row fallback that the command path uses.
     */
    private boolean vehicleZoneSteeringReady(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return false;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return false;
        }
        FccGroup group = findGroup(groupId);
        if (group == null) {
            return false;
        }
        return steeringRowsForZone(zone, group).ready();
    }

    /** @return number of governor RPM commands queued. */
    private int applyVehicleWheelZoneCommand(
            String zone,
            @Nullable FccCompositeControl cc,
            boolean driveActive,
            int rpmMagnitude,
            double steer,
            boolean hasSteer,
            Map<BlockPos, Integer> targetRpm,
            Map<Integer, Integer> steeringOut,
            Set<BlockPos> touchedGovs
    ) {
        // Drive and steering are applied together. Every enabled device with a governor gets the
        // same signed RPM, and steering is sent both as wheel-mount overrides and, when both rows
        // are known, as row signals in steeringOut.
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return 0;
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return 0;
        }
        FccGroup group = findGroup(groupId);
        if (group == null || !isVehicleZoneActive(group)) {
            return 0;
        }

        // When inverted, the RPM sign is flipped and the left and right steering sides are swapped
        // below. An inactive drive still writes 0, so governors are actively commanded to stop
        // rather than left as they were.
        boolean invert = isVehicleWheelInverted(group.id(), cc);
        int signedRpm = 0;
        if (driveActive) {
            signedRpm = invert ? -rpmMagnitude : rpmMagnitude;
        }
        int queued = 0;

        SteeringRows rows = null;
        if (hasSteer) {
            rows = steeringRowsForZone(zone, group);
        }
        int steerLeft = 0;
        int steerRight = 0;
        if (hasSteer) {
            // Steering magnitude is |steer| scaled to 0..15 and rounded. Positive steer drives the
            // left side and negative drives the right. Example: steer=0.4 gives round(6.0)=6, so
            // left=6 and right=0. A magnitude that rounds to 0 leaves both sides at 0.
            int mag = clampSignal((int) Math.round(Math.abs(steer) * 15.0));
            if (mag > 0) {
                if (steer > 0.0) {
                    steerLeft = mag;
                } else {
                    steerRight = mag;
                }
            }
            if (invert) {
                int swap = steerLeft;
                steerLeft = steerRight;
                steerRight = swap;
            }
        }

        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled()) {
                continue;
            }
            BlockPos pos = governorPosForDevice(device);
            if (pos == null) {
                continue;
            }
            // put replaces any earlier value for this governor, unlike applyVehicleWheelZoneDelta,
            // which adds to it; the last zone to touch a shared governor wins.
            targetRpm.put(pos, signedRpm);
            touchedGovs.add(pos);
            queued++;

            // The override is set directly on the device's own position when that block is a wheel
            // mount. It is also set on any wheel mount at or next to the governor, primary and
            // secondary positions, so a mount placed beside its governor is still reached.
            if (hasSteer) {
                if (device.primaryPos() != null && isWheelMountAt(device.primaryPos())) {
                    WheelMountSteeringOverrides.setForTick(
                            device.primaryPos(),
                            steerLeft,
                            steerRight,
                            level.getGameTime()
                    );
                }
                applyWheelMountOverridesNearPosition(pos, steerLeft, steerRight);
                applyWheelMountOverridesNearPosition(device.primaryPos(), steerLeft, steerRight);
                applyWheelMountOverridesNearPosition(device.secondaryPos(), steerLeft, steerRight);
            }
        }

        // Row signals are written only when both rows are known; a single row would steer one side
        // only.
        if (hasSteer && rows != null && rows.ready()) {
            steeringOut.put(rows.leftRow(), steerLeft);
            steeringOut.put(rows.rightRow(), steerRight);
        }
        return queued;
    }

    /**
     * Recognises a wheel mount only by its class name ending in "WheelMountBlockEntity", and only
     * on a server level.
     */
    private boolean isWheelMountAt(BlockPos pos) {
        if (!(this.level instanceof ServerLevel level) || pos == null) {
            return false;
        }
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        return be != null && be.getClass().getName().endsWith("WheelMountBlockEntity");
    }

    /**
     * Checks the position and its six neighbours; the LinkedHashSet drops repeats. Every wheel
     * mount found gets the left and right values for the current game tick. The debug line appears
     * only for nonzero steering and at most once every 20 server ticks.
     */
    private void applyWheelMountOverridesNearPosition(@Nullable BlockPos pos, int left, int right) {
        if (!(this.level instanceof ServerLevel level) || pos == null) {
            return;
        }
        Set<BlockPos> candidates = new LinkedHashSet<>();
        candidates.add(pos);
        for (Direction direction : Direction.values()) {
            candidates.add(pos.relative(direction));
        }
        int mountsTagged = 0;
        for (BlockPos candidate : candidates) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, candidate);
            if (be == null || !be.getClass().getName().endsWith("WheelMountBlockEntity")) {
                continue;
            }
            WheelMountSteeringOverrides.setForTick(
                    candidate,
                    left,
                    right,
                    this.level.getGameTime()
            );
            mountsTagged++;
        }
        if ((left > 0 || right > 0)
                && (lastWheelProbeDebugTick == Long.MIN_VALUE
                || serverTickCount - lastWheelProbeDebugTick >= 20L)) {
            lastWheelProbeDebugTick = serverTickCount;
            DebugLogging.fccDebug(
                    "[FCC/WHEEL_PROBE] governor={} tick={} left={} right={} candidates={} hits={}",
                    pos,
                    serverTickCount,
                    left,
                    right,
                    candidates.size(),
                    mountsTagged
            );
        }
    }

    /**
     * Precedence: first, the first RPM_SCALE route in cc that targets the group. Next, the first
     * matching route on any control whose role is THRUST. Last, the first matching route on any
     * control at all. With no matching route anywhere, the wheel counts as inverted.
     */
    private boolean isVehicleWheelInverted(UUID groupId, @Nullable FccCompositeControl cc) {
        if (cc != null) {
            for (FccControlRoute route : cc.routes()) {
                if (!groupId.equals(route.targetGroupId()) || route.outputType() != FccOutputType.RPM_SCALE) {
                    continue;
                }
                return route.invert();
            }
        }

        FccControlRoute fallback = null;
        for (FccCompositeControl control : controls) {
            for (FccControlRoute route : control.routes()) {
                if (!groupId.equals(route.targetGroupId()) || route.outputType() != FccOutputType.RPM_SCALE) {
                    continue;
                }
                if (control.role() == FccControlRole.THRUST) {
                    return route.invert();
                }
                if (fallback == null) {
                    fallback = route;
                }
            }
        }

        return fallback == null || fallback.invert();
    }

    /**
     * Sets invert to true on every non-inverted RPM_SCALE route that targets a wheel group. Each
     * changed control is rebuilt with its label, widget type and new route list. Running it again
     * changes nothing, because those routes are already inverted. Returns whether any control was
     * replaced.
     */
    private boolean migrateVehicleWheelRouteInversionDefaults() {
        if (controls.isEmpty() || groups.isEmpty()) {
            return false;
        }
        Set<UUID> wheelGroupIds = new LinkedHashSet<>();
        for (FccGroup group : groups) {
            if (isVehicleWheelGroup(group)) {
                wheelGroupIds.add(group.id());
            }
        }
        if (wheelGroupIds.isEmpty()) {
            return false;
        }

        boolean changed = false;
        for (int i = 0; i < controls.size(); i++) {
            FccCompositeControl control = controls.get(i);
            List<FccControlRoute> nextRoutes = new ArrayList<>(control.routes().size());
            boolean replaced = false;
            for (FccControlRoute route : control.routes()) {
                if (route.outputType() == FccOutputType.RPM_SCALE
                        && wheelGroupIds.contains(route.targetGroupId())
                        && !route.invert()) {
                    nextRoutes.add(copyRoute(route, route.outputType(), route.scale(), true));
                    replaced = true;
                } else {
                    nextRoutes.add(route);
                }
            }
            if (replaced) {
                controls.set(i, copyControl(
                        control,
                        control.label(),
                        control.widgetType(),
                        nextRoutes
                ));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only enabled redstone-link devices whose row has a complete pair count. A label token
     * containing "left" or ending in "l" claims left, and one containing "right" or ending in "r"
     * claims right, first match winning. Unclaimed sides fall back to sorted order. Example:
     * unlabeled rows 3 and 1 give left=1 and right=3.
     */
    private SteeringRows steeringRowsForGroup(FccGroup group) {
        int left = -1;
        int right = -1;
        List<Integer> rows = new ArrayList<>();
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled() || device.category() != FccDeviceCategory.REDSTONE_LINK) {
                continue;
            }
            int row = redstoneDeviceRow(device);
            if (row < 0 || !isRedstonePairComplete(row)) {
                continue;
            }
            rows.add(row);
            String token = normalizeDiagramToken(device.label());
            if (left < 0 && (token.contains("left") || token.endsWith("l"))) {
                left = row;
            } else if (right < 0 && (token.contains("right") || token.endsWith("r"))) {
                right = row;
            }
        }
        rows.sort(Integer::compareTo);
        if (left < 0 && !rows.isEmpty()) {
            left = rows.get(0);
        }
        if (right < 0) {
            for (int row : rows) {
                if (row != left) {
                    right = row;
                    break;
                }
            }
        }
        return new SteeringRows(left, right);
    }

    /**
     * The group's own rows win when both are found. Otherwise it uses every complete row on the
     * block, sorted. FRONT_ zones take the first two rows; REAR_ zones take the third and fourth
     * when there are at least four, otherwise the first two. Example: rows [2,5,7,9] give front
     * 2/5 and rear 7/9. Other zones keep the group's result.
     */
    private SteeringRows steeringRowsForZone(String zone, FccGroup group) {
        SteeringRows fromGroup = steeringRowsForGroup(group);
        if (fromGroup.ready()) {
            return fromGroup;
        }
        List<Integer> activeRows = collectActiveRedstoneRows();
        if (activeRows.size() < 2) {
            return fromGroup;
        }
        if (zone.startsWith("FRONT_")) {
            return new SteeringRows(activeRows.get(0), activeRows.get(1));
        }
        if (zone.startsWith("REAR_")) {
            if (activeRows.size() >= 4) {
                return new SteeringRows(activeRows.get(2), activeRows.get(3));
            }
            return new SteeringRows(activeRows.get(0), activeRows.get(1));
        }
        return fromGroup;
    }

    /**
     * Distinct rows from all enabled redstone-link devices whose pair is complete, in ascending
     * order.
     */
    private List<Integer> collectActiveRedstoneRows() {
        List<Integer> rows = new ArrayList<>();
        for (FccDevice device : devices) {
            if (!device.enabled() || device.category() != FccDeviceCategory.REDSTONE_LINK) {
                continue;
            }
            int row = redstoneDeviceRow(device);
            if (row < 0 || !isRedstonePairComplete(row) || rows.contains(row)) {
                continue;
            }
            rows.add(row);
        }
        rows.sort(Integer::compareTo);
        return rows;
    }

    /**
     * Sets every governor of both zones to the clamped mean of the values already in out, counting
     * unset ones as 0. Example: 100 and 60 give 80. Math.round sends 2.5 to 3 and -2.5 to -2. A
     * governor in both zones appears twice and weighs double. Returns the number of list entries
     * written.
     */
    private int equalizeVehicleWheelPair(
            String leftZone,
            String rightZone,
            Map<BlockPos, Integer> out,
            Set<BlockPos> touched
    ) {
        List<BlockPos> govs = new ArrayList<>();
        govs.addAll(vehicleZoneGovernorPositions(leftZone));
        govs.addAll(vehicleZoneGovernorPositions(rightZone));
        if (govs.isEmpty()) {
            return 0;
        }
        int sum = 0;
        int count = 0;
        for (BlockPos pos : govs) {
            sum += out.getOrDefault(pos, 0);
            count++;
        }
        if (count == 0) {
            return 0;
        }
        int avg = clampVehicleRpm((int) Math.round((double) sum / count));
        for (BlockPos pos : govs) {
            out.put(pos, avg);
            touched.add(pos);
        }
        return govs.size();
    }

    /**
     * Distinct governor positions of an active zone, in device order; an inactive or unresolved
     * zone gives an empty list.
     */
    private List<BlockPos> vehicleZoneGovernorPositions(String zone) {
        DiagramZoneSpec spec = diagramZoneSpec(zone);
        if (spec == null) {
            return List.of();
        }
        UUID groupId = findDiagramGroupId(spec);
        if (groupId == null) {
            return List.of();
        }
        FccGroup group = findGroup(groupId);
        if (group == null || !isVehicleZoneActive(group)) {
            return List.of();
        }
        List<BlockPos> positions = new ArrayList<>();
        for (UUID deviceId : group.deviceIds()) {
            FccDevice device = findDevice(deviceId);
            if (device == null || !device.enabled()) {
                continue;
            }
            BlockPos pos = governorPosForDevice(device);
            if (pos != null && !positions.contains(pos)) {
                positions.add(pos);
            }
        }
        return positions;
    }

    private void clearVehicleWheelTelemetry() {
        Arrays.fill(lastVehicleWheelRpm, 0);
        Arrays.fill(lastVehicleWheelSteer, 0);
        Arrays.fill(lastVehicleWheelActualRpm, 0);
        lastVehicleSteerModeOrdinal = -1;
    }

    /**
     * Zones without a telemetry slot are ignored. The steering slot is 0 when no steering was
     * given this pass.
     */
    private void captureVehicleWheelTelemetry(
            String zone,
            Map<BlockPos, Integer> targetRpm,
            double steer,
            boolean hasSteer
    ) {
        int index = vehicleWheelTelemetryIndex(zone);
        if (index < 0) {
            return;
        }
        lastVehicleWheelRpm[index] = vehicleZoneCommandAverage(zone, targetRpm);
        lastVehicleWheelSteer[index] = hasSteer ? vehicleSteerSignalForTelemetry(steer) : 0;
        lastVehicleWheelActualRpm[index] = vehicleZoneActualRpmAverage(zone);
    }

    /**
     * Reads each governor's applied RPM, trying SableBridge first and then the plain level when
     * the position is loaded. Only RpmGovernorBE hits are counted, and the total is kept as a
     * long. Example: 100 and 61 average to 80.5, which rounds to 81 before clamping. It gives 0
     * when no governor is found.
     */
    private int vehicleZoneActualRpmAverage(String zone) {
        if (!(this.level instanceof ServerLevel level)) {
            return 0;
        }
        List<BlockPos> positions = vehicleZoneGovernorPositions(zone);
        if (positions.isEmpty()) {
            return 0;
        }
        long sum = 0L;
        int count = 0;
        for (BlockPos pos : positions) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
            if (!(be instanceof RpmGovernorBE) && level.isLoaded(pos)) {
                be = level.getBlockEntity(pos);
            }
            if (be instanceof RpmGovernorBE gov) {
                sum += (long) gov.getAppliedRpm();
                count++;
            }
        }
        if (count <= 0) {
            return 0;
        }
        return clampVehicleRpm((int) Math.round((double) sum / count));
    }

    private static final String MSG_DISABLED_BUILD = "Mode disabled in this build";

    /**
     * Averages the commands over every governor in the zone. A governor with no entry in commands
     * counts as 0, so commands 100 and 50 plus one missing give 150/3 = 50, which is then clamped
     * to ±256. An empty zone returns 0.
     */
    private int vehicleZoneCommandAverage(String zoneKey, Map<BlockPos, Integer> commands) {
        List<BlockPos> positions = vehicleZoneGovernorPositions(zoneKey);
        if (positions.isEmpty()) {
            return 0;
        }
        int sum = 0;
        int count = 0;
        for (BlockPos pos : positions) {
            sum += commands.getOrDefault(pos, 0).intValue();
            count++;
        }
        return count <= 0 ? 0 : clampVehicleRpm((int) Math.round((double) sum / count));
    }

    // Maps a signed steering amount in [-1, 1] to a signed redstone-style signal.
    private static int vehicleSteerSignalForTelemetry(double steer) {
        // The magnitude is scaled to 0..15 and rounded, so a steer below about 0.033 becomes 0.
        // For example -0.4 gives 6, passes through clampSignal, and is then negated.
        int signal = clampSignal((int) Math.round(Math.abs(steer) * 15.0));
        if (signal == 0) {
            return 0;
        }
        return steer > 0.0 ? signal : -signal;
    }

    /**
     * Front, mid and rear pairs map to slots 0 to 5, with left on even slots and right on odd
     * ones. Any other zone key gives -1.
     */
    private static int vehicleWheelTelemetryIndex(String zoneKey) {
        switch (zoneKey) {
            case "FRONT_LEFT_WHEEL":
                return 0;
            case "FRONT_RIGHT_WHEEL":
                return 1;
            case "MID_LEFT_WHEEL":
                return 2;
            case "MID_RIGHT_WHEEL":
                return 3;
            case "REAR_LEFT_WHEEL":
                return 4;
            case "REAR_RIGHT_WHEEL":
                return 5;
            default:
                return -1;
        }
    }

    private boolean isVehicleWheelGroup(FccGroup group) {
        // resolveDiagramZoneForGroup can return null for a group with no matching zone, and that
        // case counts as not a wheel group.
        DiagramZoneSpec spec = resolveDiagramZoneForGroup(group);
        return spec != null && isOtomobilDiagramZone(spec);
    }

    private boolean isVehicleZoneActive(FccGroup group) {
        return isZoneRouteEnabled(group) || isVehicleWheelGroup(group);
    }

    /**
     * Only the first control with this label is checked. It is active when its value is at or
     * above the midpoint of its input range, so a 0..15 control needs at least 7.5.
     */
    private boolean isControlActive(String label) {
        FccCompositeControl control = findControlByLabel(label);
        if (control == null) {
            return false;
        }
        return controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue()
                >= control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5;
    }

    /**
     * Fuzzy match on normalised tokens: a control matches when the tokens are equal or either one
     * contains the other. The first matching control that is at or past its midpoint returns true.
     */
    private boolean isControlActiveAny(String... labels) {
        List<String> tokens = new ArrayList<>();
        for (String label : labels) {
            String token = normalizeDiagramToken(label);
            // Empty tokens are dropped because every string contains the empty string, so one
            // empty token would match every control.
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        if (tokens.isEmpty()) {
            return false;
        }
        for (FccCompositeControl control : controls) {
            String controlToken = normalizeDiagramToken(control.label());
            // Skipped for the same reason: an empty control token would be contained in every
            // requested token.
            if (controlToken.isEmpty()) {
                continue;
            }
            boolean matches = false;
            for (String token : tokens) {
                if (controlToken.equals(token) || controlToken.contains(token) || token.contains(controlToken)) {
                    matches = true;
                    break;
                }
            }
            if (matches && controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue()
                    >= control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as the primary label or any alias matches a control that is at or past
     * its midpoint. The last loop runs the containment test for each alias against every control.
     */
    private boolean isVehicleControlActive(String primaryLabel, String... aliases) {
        if (isControlActiveAny(primaryLabel)) {
            return true;
        }
        for (String alias : aliases) {
            if (isControlActiveAny(alias)) {
                return true;
            }
        }
        for (FccCompositeControl control : controls) {
            String controlToken = normalizeDiagramToken(control.label());
            if (controlToken.isEmpty()) {
                continue;
            }
            boolean matches = false;
            for (String alias : aliases) {
                String aliasToken = normalizeDiagramToken(alias);
                if (!aliasToken.isEmpty() && (controlToken.contains(aliasToken) || aliasToken.contains(controlToken))) {
                    matches = true;
                    break;
                }
            }
            if (matches && controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue()
                    >= control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5) {
                return true;
            }
        }
        return false;
    }

    // Maps the control value to [-1, 1] relative to its neutral point.
    private double normalizeControlSigned(FccCompositeControl control) {
        // Above and below neutral are scaled separately, so uneven ranges still reach ±1 at their
        // ends. With min 0, neutral 5 and max 15, a value of 10 gives 0.5 and a value of 0 gives
        // -1. A span of 1e-9 or less, meaning neutral sits at that end, gives 0 instead of
        // dividing by zero.
        double value = controlValues.getOrDefault(control.id(), control.neutralValue()).doubleValue();
        if (value >= control.neutralValue()) {
            double span = control.inputMax() - control.neutralValue();
            return span <= 1e-09 ? 0.0 : clampDouble((value - control.neutralValue()) / span, -1.0, 1.0);
        }
        double span = control.neutralValue() - control.inputMin();
        return span <= 1e-09 ? 0.0 : clampDouble((value - control.neutralValue()) / span, -1.0, 1.0);
    }

    private static int clampVehicleRpm(int rpm) {
        return Math.max(-256, Math.min(256, rpm));
    }

    private Set<BlockPos> collectWorkbenchGovernorPositions() {
        // The LinkedHashSet removes a governor that appears both as a binding and as a device
        // output, and keeps bindings first.
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (FccBinding binding : getBindings()) {
            positions.add(binding.governor());
        }
        for (FccDevice device : devices) {
            if (device.enabled() && device.secondaryPos() != null) {
                positions.add(device.secondaryPos());
            }
        }
        return positions;
    }

    private void stopWorkbenchGovernors(ServerLevel level) {
        // Each governor is sent a 0 command tagged with this block's position and UUID. Positions
        // that don't resolve to an RpmGovernorBE on the contraption are skipped.
        UUID ownerId = getOrCreateUuid();
        for (BlockPos pos : collectWorkbenchGovernorPositions()) {
            if (SableBridge.getBlockEntityOnContraption(level, pos) instanceof RpmGovernorBE governor) {
                governor.setCommand(getBlockPos(), ownerId, 0);
            }
        }
    }

    /**
     * Returns whether flip prevention overrides this update. It engages only when tilt exceeds 25°
     * and rose by more than 0.15° since the last sample, and once engaged it holds until tilt is
     * 10° or less. For example, 24.9° then 26° engages, and 30° then 30.1° does not.
     */
    private boolean updateFlipPrevention(ServerLevel level) {
        if (!isFlipPreventionEnabled()) {
            clearFlipPreventionState();
            return false;
        }
        double tiltDeg = sampleContraptionTiltDeg();
        // An unreadable tilt keeps the current latch and leaves the previous sample untouched, so
        // a brief loss of body data neither releases nor engages.
        if (!Double.isFinite(tiltDeg)) {
            return flipPreventionActive;
        }
        double previousTiltDeg = this.lastFlipPreventionTiltDeg;
        boolean rising = Double.isFinite(previousTiltDeg) && tiltDeg > previousTiltDeg + 0.15;
        this.lastFlipPreventionTiltDeg = tiltDeg;
        if (flipPreventionActive) {
            if (tiltDeg <= FLIP_PREVENTION_RELEASE_DEG) {
                DebugLogging.fccInfo("[FCC@{}] flip-prevention release tiltDeg={}", getBlockPos(),
                        String.format(Locale.ROOT, "%.2f", Double.valueOf(tiltDeg)));
                clearFlipPreventionState();
                return false;
            }
            emitFlipPreventionWarning(level, tiltDeg, false);
            return true;
        }
        if (tiltDeg > FLIP_PREVENTION_ENGAGE_DEG && rising) {
            flipPreventionActive = true;
            DebugLogging.fccInfo("[FCC@{}] flip-prevention engage tiltDeg={} previousTiltDeg={}", getBlockPos(),
                    String.format(Locale.ROOT, "%.2f", Double.valueOf(tiltDeg)),
                    String.format(Locale.ROOT, "%.2f", Double.valueOf(previousTiltDeg)));
            emitFlipPreventionWarning(level, tiltDeg, true);
            return true;
        }
        return false;
    }

    /**
     * Resets the whole latch, including the sound timer. The shown warning is cleared only if it
     * is still this feature's text, because clearSafetyWarning compares it with lastWarning.
     */
    private void clearFlipPreventionState() {
        flipPreventionActive = false;
        lastFlipPreventionTiltDeg = Double.NaN;
        lastFlipPreventionSoundTick = Long.MIN_VALUE;
        if (lastFlipPreventionWarning != null) {
            clearSafetyWarning(lastFlipPreventionWarning);
            lastFlipPreventionWarning = null;
        }
    }

    // Angle in degrees between the body's up axis and the world up direction (opposite gravity).
    private double sampleContraptionTiltDeg() {
        Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel == null) {
            return Double.NaN;
        }
        Quaterniond orientation = SableBridge.bodyOrientation(subLevel);
        Vector3d gravity = SableBridge.gravityWorld(this);
        if (orientation == null || gravity == null || gravity.length() < 1e-06) {
            return Double.NaN;
        }
        Vector3d worldUp = new Vector3d(gravity).normalize().mul(-1.0);
        // The body's local +Y is rotated into world space. An upright body gives dot 1 and 0°, a
        // body on its side gives 90°, and an inverted one gives 180°. The clamp keeps rounding
        // error from pushing acos outside its domain.
        Vector3d bodyUp = new Quaterniond(orientation).transform(new Vector3d(0.0, 1.0, 0.0));
        if (bodyUp.length() < 1e-06) {
            return Double.NaN;
        }
        bodyUp.normalize();
        return Math.toDegrees(Math.acos(clampDouble(bodyUp.dot(worldUp), -1.0, 1.0)));
    }

    private void emitFlipPreventionWarning(ServerLevel level, double tiltDeg, boolean engaged) {
        long now = level.getGameTime();
        // The bell plays when flip prevention engages and then at most once every 20 game ticks
        // while it stays active.
        boolean playSound = engaged || lastFlipPreventionSoundTick == Long.MIN_VALUE
                || now - lastFlipPreventionSoundTick >= FLIP_PREVENTION_SOUND_INTERVAL_TICKS;
        if (playSound) {
            lastFlipPreventionSoundTick = now;
            level.playSound(null, getBlockPos(), SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 0.85F, 1.55F);
        }
        // Between chimes the warning text isn't rewritten, so the tilt figure refreshes only at
        // the sound rate. recordSafetyWarning also ignores text equal to the current warning.
        if (!playSound && lastFlipPreventionWarning != null) {
            return;
        }
        String warning = String.format(Locale.ROOT, "FLIP PREVENTION active (%.0f deg tilt), levitation only.",
                Double.valueOf(tiltDeg));
        lastFlipPreventionWarning = warning;
        recordSafetyWarning(warning);
    }

    /**
     * Raises every enabled device output in a lift-labelled group to at least the fixed target,
     * where round(184.32) is 184 before clampRpm. merge with max keeps any higher command already
     * set. The return counts device visits, so a device in two lift groups is counted twice.
     */
    private int forceFlipPreventionLift(Map<BlockPos, Integer> commands) {
        int forced = 0;
        int target = clampRpm((int) Math.round(184.32));
        for (FccGroup group : groups) {
            if (!looksLiftLabel(group.label())) {
                continue;
            }
            for (UUID deviceId : group.deviceIds()) {
                FccDevice device = findDevice(deviceId);
                if (device != null && device.enabled() && device.secondaryPos() != null) {
                    commands.merge(device.secondaryPos(), target, Math::max);
                    forced++;
                }
            }
        }
        // Logging is throttled to once per 20 ticks against lastWorkbenchRuntimeLogTick.
        if (forced > 0 && hasServerTickElapsed(lastWorkbenchRuntimeLogTick, 20L)) {
            DebugLogging.fccInfo("[FCC@{}] flip-prevention forced lift target={} devices={}", getBlockPos(), target,
                    forced);
        }
        return forced;
    }

    private static boolean isFlipPreventionLiftRoute(FccGroup group, FccControlRoute route) {
        return isRpmRoute(route.outputType()) && looksLiftLabel(group.label());
    }

    private static final int SENSOR_LOSS_HYSTERESIS_TICKS = 3;

    /**
     * Applies the nose axis, mode and parameters, and broadcasts once only if something changed. A
     * mode disabled in this build is dropped, but the axis and parameters are still applied. A
     * mode other than OFF is refused with a warning when the validated sensors don't cover it.
     * Re-requesting the current mode clears any pending warning.
     */
    public void requestModeChange(FlightMode newMode, NoseAxis newAxis, double targetAlt, double climbRate, double descendFloor) {
        if (level == null || level.isClientSide) return;
        boolean dirty = false;
        if (newAxis != null && newAxis != noseAxis) { noseAxis = newAxis; dirty = true; }
        if (newMode != null && !newMode.isEnabledInCurrentBuild()) {
            if (lastWarning == null || !lastWarning.equals(MSG_DISABLED_BUILD)) {
                lastWarning = MSG_DISABLED_BUILD;
                dirty = true;
            }
            newMode = null;
        }
        if (newMode != null && newMode != mode) {
            EnumSet<SensorRequirement> validated = sensors != null ? sensors.validatedSet() : EnumSet.noneOf(SensorRequirement.class);
            if (newMode != FlightMode.OFF && !newMode.isAvailable(validated)) {
                lastWarning = "Mode unavailable: missing sensor(s)";
                dirty = true;
            } else {
                mode = newMode;
                lastWarning = null;
                dirty = true;
            }
        } else if (newMode != null && newMode == mode && lastWarning != null) {
            lastWarning = null;
            dirty = true;
        }
        double oldTargetAlt = getTargetAlt();
        double oldClimbRate = getClimbRate();
        double oldDescendFloor = getDescendFloor();
        // All three parameters are written together whenever any one of them differs from its
        // stored or default value.
        if (oldTargetAlt != targetAlt || oldClimbRate != climbRate || oldDescendFloor != descendFloor) {
            modeParams.putDouble("TargetAlt", targetAlt);
            modeParams.putDouble("ClimbRate", climbRate);
            modeParams.putDouble("DescendFloor", descendFloor);
            dirty = true;
        }
        if (dirty) { setChanged(); broadcastSnapshot(); }
    }

    public double getTargetAlt() {
        // Defaults to this block's Y, and getDescendFloor defaults to 32 below it. The defaults
        // hold until the first request that stores explicit values.
        return modeParams.contains("TargetAlt") ? modeParams.getDouble("TargetAlt") : worldPosition.getY();
    }

    public double getClimbRate() {
        return modeParams.contains("ClimbRate") ? modeParams.getDouble("ClimbRate") : 1.0;
    }

    public double getDescendFloor() {
        return modeParams.contains("DescendFloor") ? modeParams.getDouble("DescendFloor") : worldPosition.getY() - 32;
    }

    @Nullable private String lastWarningSeen = null;

    /**
     * Game tick of the last chat alert, used to space alerts at least 100 ticks apart.
     */
    private long lastSafetyAlertTick = Long.MIN_VALUE;

    /**
     * Null, empty or repeated text is ignored, so the same warning raised every tick does not
     * cause a broadcast every tick. lastWarningSeen keeps the text even after the warning is
     * cleared.
     */
    public void recordSafetyWarning(String warning) {
        if (warning == null || warning.isEmpty()) return;
        if (warning.equals(lastWarning)) return;
        lastWarning = warning;
        lastWarningSeen = warning;
        setChanged();
        broadcastSnapshot();
    }

    /**
     * Clears the warning only if it is still the current one, so one source cannot wipe out a
     * newer warning from another.
     */
    public void clearSafetyWarning(@Nullable String warning) {
        if (warning == null) {
            return;
        }
        if (!warning.equals(lastWarning)) {
            return;
        }
        lastWarning = null;
        setChanged();
        broadcastSnapshot();
    }

    public void triggerOverrideStandby(BlockPos governorPos) {
        if (level == null || level.isClientSide) {
            return;
        }
        long now = level.getGameTime();
        boolean cooldownActive = lastSafetyAlertTick != Long.MIN_VALUE && now - lastSafetyAlertTick < 100L;
        String msg = "External input detected at governor "
            + governorPos.getX() + "," + governorPos.getY() + "," + governorPos.getZ()
            + ", Standby mode enabled.";
        // The mode change comes first because switching modes clears lastWarning. Recording the
        // message afterwards makes sure it is what remains shown.
        requestModeChange(FlightMode.STANDBY, getNoseAxis(), getTargetAlt(), getClimbRate(), getDescendFloor());
        recordSafetyWarning(msg);
        // The warning is recorded on every call, but the chat message to the nearest player within
        // 32 blocks is sent at most once per 100 ticks.
        if (!cooldownActive) {
            lastSafetyAlertTick = now;
            Player nearby = level.getNearestPlayer(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5,
                32.0,
                false);
            if (nearby != null) {
                nearby.displayClientMessage(Component.literal("[FCC] " + msg), false);
            }
        }
    }

    @Nullable
    public String getLastWarning() {
        return lastWarning;
    }

    private void clearCalibrationRows() {
        for (int i = 0; i < rowCalibrationValid.length; i++) {
            rowCalibrationValid[i] = false;
            rowCalibratedK[i] = 0.0;
            rowYawFactor[i] = 0.0;
            rowCalibratedProps[i] = null;
            rowCalibratedGovernors[i] = null;
        }
    }

    /**
     * Captures the current mass and assembly fingerprint as the full-health reference. With no
     * finite positive mass, the old baseline is kept and a warning is shown instead.
     */
    public void recalibrateBattleBaseline() {
        double mass = SableBridge.mass(this);
        if (!Double.isFinite(mass) || mass <= 1.0e-6) {
            recordSafetyWarning("Battle calibration needs a loaded Aeronautics craft mass.");
            broadcastSnapshot();
            return;
        }
        this.battleBaselineMass = mass;
        this.battleBaselineAssemblyFingerprint = assemblyFingerprint;
        setChanged();
        broadcastSnapshot();
    }

    private boolean hasBattleBaseline() {
        return Double.isFinite(battleBaselineMass) && battleBaselineMass > 1.0e-6;
    }

    private double currentBattleMass() {
        double mass = SableBridge.mass(this);
        return Double.isFinite(mass) && mass > 1.0e-6 ? mass : Double.NaN;
    }

    /**
     * Stale only when both fingerprints are known (non-zero) and differ, meaning the craft was
     * rebuilt after calibration.
     */
    private boolean isBattleBaselineStale() {
        return hasBattleBaseline()
            && battleBaselineAssemblyFingerprint != 0L
            && assemblyFingerprint != 0L
            && battleBaselineAssemblyFingerprint != assemblyFingerprint;
    }

    /**
     * Current mass over baseline, clamped to 0..1 and shown as a percent. A baseline of 400 with a
     * current mass of 300 gives 75, and a gain of mass shows 100. With no baseline or an invalid
     * mass the result is 0.
     */
    private int battleIntegrityPercent(double currentMass) {
        if (!hasBattleBaseline() || !Double.isFinite(currentMass) || currentMass <= 0.0) {
            return 0;
        }
        return (int) Math.round(Math.max(0.0, Math.min(1.0, currentMass / battleBaselineMass)) * 100.0);
    }

    /**
     * One reading from sampleDirectTelemetry. When present, it replaces buildTelemetry's defaults
     * of block Y altitude and zero climb, heading, pitch and roll.
     */
    private record DirectTelemetrySample(double altitude,
                                         float climbRate,
                                         float headingDeg,
                                         float pitchDeg,
                                         float rollDeg) {}

    /**
     * Builds the GUI payload in one pass. Every helper reads the live lists, so the snapshot
     * reflects state at call time and nothing is cached between calls.
     */
    public FccGuiSnapshot buildSnapshot() {
        // Runs before any list is read, so its effect on the workbench state shows in the counts
        // and entries built below.
        ensureAutoAssistTuningControls();
        // Without a discovery, no sensor is reported as validated.
        EnumSet<SensorRequirement> validated = sensors != null
                ? sensors.validatedSet()
                : EnumSet.noneOf(SensorRequirement.class);
        int linkedPairs = 0;
        int desiredMask = 0;
        int validRowMask = 0;
        // desiredMask marks every configured row in 0..30. Other rows are dropped so the shift
        // stays clear of the int's sign bit; rows 0 and 3 give 1 | 8 = 9.
        for (int row : bindingRows) {
            if (row < 0 || row >= 31) continue;
            desiredMask |= 1 << row;
        }
        // validRowMask marks only rows whose binding has both positions loaded, a prop block
        // entity and an RpmGovernorBE governor, so comparing it with desiredMask shows which
        // configured rows are live. A binding with no row entry still counts toward linkedPairs
        // but sets no bit.
        if (level != null) {
            for (int i = 0; i < bindings.size(); i++) {
                var binding = bindings.get(i);
                int row = i < bindingRows.size() ? bindingRows.get(i) : -1;
                if (!level.isLoaded(binding.prop()) || !level.isLoaded(binding.governor())) continue;
                BlockEntity prop = SableBridge.getBlockEntityOnContraption(level, binding.prop());
                BlockEntity governor = SableBridge.getBlockEntityOnContraption(level, binding.governor());
                if (prop != null && governor instanceof RpmGovernorBE) {
                    linkedPairs++;
                    if (row >= 0 && row < 31) validRowMask |= 1 << row;
                }
            }
        }
        // Prefer the sensor discovery's effective positions when available.
        BlockPos gimbal = sensors != null ? sensors.effectiveGimbalPos() : gimbalPos;
        BlockPos altitude = sensors != null ? sensors.effectiveAltitudePos() : altitudeSensorPos;
        BlockPos velocity = sensors != null ? sensors.effectiveVelocityPos() : velocitySensorPos;
        BlockPos nav = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        // One bit per sensor at its SensorRequirement ordinal, set when that sensor was linked by
        // hand rather than discovered; zero when sensors is null.
        int manualMask = 0;
        if (sensors != null) {
            if (sensors.isGimbalManual()) manualMask |= 1 << SensorRequirement.GIMBAL.ordinal();
            if (sensors.isAltitudeManual()) manualMask |= 1 << SensorRequirement.ALTITUDE.ordinal();
            if (sensors.isVelocityManual()) manualMask |= 1 << SensorRequirement.VELOCITY.ordinal();
            if (sensors.isNavTableManual()) manualMask |= 1 << SensorRequirement.NAV_TABLE.ordinal();
        }
        int compassHeading = 0;
        int gimbalPitch = 0;
        int gimbalRoll = 0;
        int targetHeading = -1;
        String configuredTargetDim = "";
        // Readiness bits come from building a control matrix over the bindings;
        // buildReadinessFlags documents the bit values.
        int readinessFlags = buildReadinessFlags();
        int calibratedCount = calibratedBindingCount();
        int deviceCount = devices.size();
        int groupCount = groups.size();
        int controlCount = controls.size();
        // Counts devices that appear in no group; the overview text uses it to choose its hints.
        int ungroupedCount = computeUngroupedDeviceCount();
        // The battle mass is read once here, so the integrity percentage is computed from the same
        // mass value that the snapshot reports.
        double currentBattleMass = currentBattleMass();
        boolean hasBattleBaseline = hasBattleBaseline();
        boolean staleBattleBaseline = isBattleBaselineStale();
        int battleIntegrityPct = battleIntegrityPercent(currentBattleMass);
        // These entry lists have no cap. The text lines built with limitSnapshotLines keep at most
        // eight lines.
        java.util.List<FccGuiDeviceEntry> deviceEntries = buildDeviceEntries();
        java.util.List<FccGuiGroupEntry> groupEntries = buildGroupEntries();
        java.util.List<FccGuiControlEntry> controlEntries = buildControlEntries();
        java.util.List<FccGuiRouteEntry> routeEntries = buildRouteEntries();
        return new FccGuiSnapshot(
                getBlockPos(),
                mode,
                noseAxis,
                diagramProfile,
                getTargetAlt(),
                getClimbRate(),
                getDescendFloor(),
                validated,
                sensors != null && sensors.isWarmedUp(),
                bindings.size(),
                linkedPairs,
                desiredMask,
                validRowMask,
                duplicateBindingRowMask,
                lastWarning == null ? "" : lastWarning,
                gimbal,
                altitude,
                velocity,
                nav,
                manualMask,
                compassHeading,
                gimbalPitch,
                gimbalRoll,
                configuredTargetDim,
                readinessFlags,
                calibratedCount,
                deviceCount,
                groupCount,
                controlCount,
                ungroupedCount,
                buildOverviewLines(deviceCount, groupCount, controlCount, ungroupedCount),
                buildDeviceLines(),
                buildGroupLines(),
                deviceEntries,
                groupEntries,
                controlEntries,
                routeEntries,
                getRedstoneRowMask(),
                getRedstoneActiveRowMask(),
                getRedstonePoweredRowMask(),
                getLinkedControllerConfiguredMask(),
                getLinkedControllerInputMask(),
                getLinkedControllerSignalPack(),
                linkedControllerRampIntervalTicks,
                pathfinderComputerPos,
                getPathfinderRouteName(),
                getPathfinderRouteStatus(),
                isPathfinderRouteAccepted(),
                getPathfinderRouteConfidence(),
                getPathfinderRouteWaypointIndex(),
                getPathfinderRouteWaypointCount(),
                getPathfinderRouteDistance(),
                getPathfinderRouteHazardFlags(),
                buildPathfinderRoutePreview(),
                isPathfinderSystemsEnabled(),
                hasBattleBaseline,
                staleBattleBaseline,
                battleBaselineMass,
                currentBattleMass,
                battleIntegrityPct,
                navTableMaxSpeed,
                lastAirshipAutoRequestedSpeedCap,
                airshipAutoReachableSpeedCap,
                lastAirshipAutoEffectiveSpeedCap,
                lastAirshipAutoReachabilityReason,
                pathfinderLookaheadScale,
                feConsumer.isPowered(),
                feConsumer.hudBufferPct());
    }

    /**
     * Returns an empty list when there is no route. Otherwise it returns the first 96 waypoints,
     * each floored to the block containing it: (10.7, 64.2, -3.5) becomes (10, 64, -4).
     */
    private java.util.List<net.minecraft.core.BlockPos> buildPathfinderRoutePreview() {
        if (pathfinderGuidanceWaypoints.isEmpty()) return java.util.List.of();
        int max = Math.min(96, pathfinderGuidanceWaypoints.size());
        java.util.List<net.minecraft.core.BlockPos> out = new java.util.ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            Vec3 p = pathfinderGuidanceWaypoints.get(i);
            out.add(net.minecraft.core.BlockPos.containing(p.x, p.y, p.z));
        }
        return out;
    }

    /**
     * Makes one entry per device, in device order, with its display number, zone label, whether it
     * resolves in the world and whether any group holds it.
     */
    private java.util.List<com.alsator.flight.network.FccGuiDeviceEntry> buildDeviceEntries() {
        java.util.Set<UUID> grouped = new java.util.LinkedHashSet<>();
        java.util.Map<UUID, String> zoneLabelForDevice = new java.util.LinkedHashMap<>();
        for (FccGroup group : groups) {
            boolean isZoneGroup = isDiagramGroupLabel(group.label());
            // A device listed by several groups is marked grouped only once. Among zone groups,
            // the last one in list order sets the label.
            for (UUID id : group.deviceIds()) {
                grouped.add(id);
                // First-group-wins EXCEPT for zone groups, which always
                // upgrade the label so devices show their zone name even if a
                // control group was created first.
                if (isZoneGroup || !zoneLabelForDevice.containsKey(id)) {
                    zoneLabelForDevice.put(id, group.label());
                }
            }
        }
        java.util.List<com.alsator.flight.network.FccGuiDeviceEntry> out =
                new java.util.ArrayList<>(devices.size());
        for (int i = 0; i < devices.size(); i++) {
            FccDevice device = devices.get(i);
            out.add(new com.alsator.flight.network.FccGuiDeviceEntry(
                    device.id(),
                    device.label(),
                    device.category().shortLabel(),
                    workbenchDeviceNumber(device, i),
                    zoneLabelForDevice.getOrDefault(device.id(), ""),
                    isWorkbenchDeviceResolved(device),
                    grouped.contains(device.id())));
        }
        return out;
    }

    /** Row number for compact workbench displays: the configured row when
     *  present, otherwise the device's list position (both 1-based). */
    private int workbenchDeviceNumber(FccDevice device, int index) {
        // Row 0 in the config gives 1; with no Row key, the device at index 2 gives 3.
        CompoundTag cfg = device.config();
        if (cfg.contains("Row")) {
            return cfg.getInt("Row") + 1;
        }
        return index + 1;
    }

    /**
     * True when the label matches any zone spec, as judged by diagramGroupMatches.
     * buildDeviceEntries uses this to let zone groups replace earlier labels.
     */
    private boolean isDiagramGroupLabel(String label) {
        for (DiagramZoneSpec zone : DIAGRAM_ZONE_SPECS) {
            if (diagramGroupMatches(zone, label)) return true;
        }
        return false;
    }

    /**
     * Reports each group's id, label, device count and zone key, in list order.
     */
    private java.util.List<com.alsator.flight.network.FccGuiGroupEntry> buildGroupEntries() {
        java.util.List<com.alsator.flight.network.FccGuiGroupEntry> out =
                new java.util.ArrayList<>(groups.size());
        for (FccGroup group : groups) {
            out.add(new com.alsator.flight.network.FccGuiGroupEntry(
                    group.id(), group.label(), group.deviceIds().size(), group.zoneKey()));
        }
        return out;
    }

    private java.util.List<com.alsator.flight.network.FccGuiControlEntry> buildControlEntries() {
        java.util.List<com.alsator.flight.network.FccGuiControlEntry> out =
                new java.util.ArrayList<>(controls.size());
        for (FccCompositeControl control : controls) {
            out.add(new com.alsator.flight.network.FccGuiControlEntry(
                    control.id(),
                    control.label(),
                    control.widgetType().name(),
                    control.springCentered(),
                    control.curveType().name(),
                    control.routes().size(),
                    controlValues.getOrDefault(control.id(), control.neutralValue()),
                    control.inputMin(),
                    control.inputMax(),
                    control.neutralValue()));
        }
        return out;
    }

    /**
     * Flattens every control's routes into one list, and each entry carries its owning control's
     * id. Group labels are indexed by id first, so a route whose group id is not in the list shows
     * "Missing Group" rather than failing.
     */
    private java.util.List<com.alsator.flight.network.FccGuiRouteEntry> buildRouteEntries() {
        java.util.Map<UUID, String> groupLabels = new java.util.LinkedHashMap<>();
        for (FccGroup group : groups) {
            groupLabels.put(group.id(), group.label());
        }
        java.util.List<com.alsator.flight.network.FccGuiRouteEntry> out = new java.util.ArrayList<>();
        for (FccCompositeControl control : controls) {
            for (FccControlRoute route : control.routes()) {
                String targetLabel = groupLabels.getOrDefault(route.targetGroupId(), "Missing Group");
                out.add(new com.alsator.flight.network.FccGuiRouteEntry(
                        route.id(),
                        control.id(),
                        route.targetGroupId(),
                        targetLabel,
                        route.outputType().name(),
                        route.scale(),
                        route.invert()));
            }
        }
        return out;
    }

    /**
     * Grouped ids go into a set, so a device in several groups is counted once and ids that match
     * no device are ignored. Three devices, one of them in two groups and the others in none, give
     * 2.
     */
    private int computeUngroupedDeviceCount() {
        java.util.Set<UUID> grouped = new java.util.LinkedHashSet<>();
        for (FccGroup group : groups) {
            grouped.addAll(group.deviceIds());
        }
        int count = 0;
        for (FccDevice device : devices) {
            if (!grouped.contains(device.id())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gives guidance for the first missing stage only: no devices, then no groups, then no
     * controls; once all exist it reports the counts. For 5 devices, 0 groups and 5 ungrouped, it
     * yields the ungrouped line, "No groups yet." and the next-step hint.
     */
    private java.util.List<String> buildOverviewLines(int deviceCount,
                                                      int groupCount,
                                                      int controlCount,
                                                      int ungroupedCount) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (deviceCount == 0) {
            out.add("No linked devices yet.");
            out.add("Start by linking prop and governor cards.");
        } else if (groupCount == 0) {
            if (ungroupedCount > 0) {
                out.add(ungroupedCount + " devices still need group assignment.");
            }
            out.add("No groups yet.");
            out.add("Next: create groups for left, right, lift, and tail.");
        } else if (controlCount == 0) {
            if (ungroupedCount > 0) {
                out.add(ungroupedCount + " devices are still ungrouped.");
            }
            out.add(groupCount + " groups are ready.");
            out.add("Next: create the first cockpit control.");
        } else {
            out.add(groupCount + " groups are ready.");
            out.add(controlCount + " controls are already defined.");
            out.add("Workbench foundation is ready for control authoring.");
        }
        return limitSnapshotLines(out);
    }

    /**
     * One line per device, in the form category | label | LIVE or PEND | grouped or ungrouped. The
     * empty case returns its two hint lines before any capping.
     */
    private java.util.List<String> buildDeviceLines() {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (devices.isEmpty()) {
            out.add("No devices yet");
            out.add("Link a propeller card and governor card in one row");
            return out;
        }
        java.util.Set<UUID> grouped = new java.util.LinkedHashSet<>();
        for (FccGroup group : groups) {
            grouped.addAll(group.deviceIds());
        }
        for (FccDevice device : devices) {
            String resolution = isWorkbenchDeviceResolved(device) ? "LIVE" : "PEND";
            String assignment = grouped.contains(device.id()) ? "grouped" : "ungrouped";
            out.add(device.category().shortLabel() + " | " + device.label() + " | " + resolution + " | " + assignment);
        }
        return limitSnapshotLines(out);
    }

    /**
     * One line per group with its device count. The empty case returns its two fixed lines
     * directly.
     */
    private java.util.List<String> buildGroupLines() {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (groups.isEmpty()) {
            out.add("No groups defined");
            out.add("Phase 1 foundation is ready for group authoring");
            return out;
        }
        for (FccGroup group : groups) {
            out.add(group.label() + " | " + group.deviceIds().size() + " devices");
        }
        return limitSnapshotLines(out);
    }

    /**
     * A list of eight or fewer lines is returned as the same object. A longer one is copied out of
     * the subList view, so the result stays separate from the input; ten lines give the first
     * eight.
     */
    private static java.util.List<String> limitSnapshotLines(java.util.List<String> lines) {
        if (lines.size() <= 8) {
            return lines;
        }
        return new java.util.ArrayList<>(lines.subList(0, 8));
    }

    private boolean isWorkbenchDeviceResolved(FccDevice device) {
        // A redstone link device has no block entities to check. It resolves when its row is known
        // and that row's redstone pair is complete.
        if (device.category() == FccDeviceCategory.REDSTONE_LINK) {
            int row = redstoneDeviceRow(device);
            return row >= 0 && isRedstonePairComplete(row);
        }
        // Other devices need a level, both positions loaded and the secondary to be an
        // RpmGovernorBE; a null secondary position means unresolved.
        if (level == null || !level.isLoaded(device.primaryPos())) return false;
        if (device.secondaryPos() == null || !level.isLoaded(device.secondaryPos())) return false;
        BlockEntity prop = SableBridge.getBlockEntityOnContraption(level, device.primaryPos());
        BlockEntity governor = SableBridge.getBlockEntityOnContraption(level, device.secondaryPos());
        if (!(governor instanceof RpmGovernorBE)) return false;
        // The primary counts when SableBridge can read prop data from it or PropellerCardItem
        // accepts its position as a target, so a supported target without readable prop data still
        // resolves.
        return SableBridge.readProp(prop) != null || PropellerCardItem.isSupportedTarget(level, device.primaryPos());
    }

    /** Readiness bits: 1 = no bindings, 2 = control matrix unavailable or
     *  unusable, 4 = no row authority, 8 = no prop with yaw authority. */
    private int buildReadinessFlags() {
        // Bits 1 and 2 are returned alone and end the check early: no bindings gives exactly 1,
        // and a missing level or unusable matrix gives exactly 2. Bits 4 and 8 can combine, so a
        // usable matrix with no row authority and no yaw gives 12.
        int flags = 0;
        if (bindings.isEmpty()) {
            return 1;
        }
        if (level == null) {
            return 2;
        }
        // Any exception from building or querying the matrix is reported as bit 2 instead of
        // reaching the caller.
        try {
            BMatrix matrix = BMatrixBuilder.build(level, this, bindings);
            if (!matrix.usable()) {
                return 2;
            }
            double maxRowAuthority = matrix.maxRowAuthority(4, 256.0);
            boolean hasYawAuthority = false;
            for (BMatrix.Diagnostic diagnostic : matrix.perPropDiagnostics()) {
                // Yaw authority comes only from a valid prop diagnostic whose factor magnitude
                // exceeds 1e-6. One such prop is enough, so the scan stops there.
                if (diagnostic.valid() && Math.abs(diagnostic.yawFactor()) > 1e-06) {
                    hasYawAuthority = true;
                    break;
                }
            }
            if (maxRowAuthority < 1e-06) {
                flags |= 4;
            }
            if (!hasYawAuthority) {
                flags |= 8;
            }
            return flags;
        } catch (Exception e) {
            flags |= 2;
        }
        return flags;
    }

    /** Read every bound prop block entity and assemble the per-frame
     *  {@link FccTelemetryPacket}. */
    public FccTelemetryPacket buildTelemetry(int tick) {
        float headingDeg = 0f;
        float pitchDeg = 0f;
        float rollDeg = 0f;
        float vx = 0f;
        float vy = 0f;
        float vz = 0f;
        // Prefers the vehicle auto-target distance, then the airship one; NaN tells the receiver
        // that no distance is known.
        float targetHorizontalDistance = Double.isFinite(lastVehicleAutoTargetDistance)
                ? (float) lastVehicleAutoTargetDistance
                : (Double.isFinite(lastAirshipAutoTargetDistance) ? (float) lastAirshipAutoTargetDistance : Float.NaN);
        int n = bindings.size();
        // The per-binding arrays are indexed like bindings. rows starts filled with -1, so
        // bindings past the end of bindingRows report no row.
        int[] rows = new int[n];
        int[] govState = new int[n];
        int[] rpms = new int[n];
        float[] thrusts = new float[n];
        float[] thrustVertical = new float[n];
        float[] thrustHorizontal = new float[n];
        float[] sailPowers = new float[n];
        float[] thrustAngles = new float[n];
        int featureMask = 0;
        java.util.Arrays.fill(rows, -1);
        // Defaults to the block's own Y with zero rates and angles; a direct sample replaces them.
        double altitude = worldPosition.getY();
        float climbRate = 0f;
        DirectTelemetrySample direct = sampleDirectTelemetry();
        if (direct != null) {
            altitude = direct.altitude();
            climbRate = direct.climbRate();
            headingDeg = direct.headingDeg();
            pitchDeg = direct.pitchDeg();
            rollDeg = direct.rollDeg();
        }
        // Applied after the direct sample, so body velocity from SableBridge, when present,
        // overrides the sample's climb rate.
        Vector3d sableVelocity = SableBridge.linearVelocityWorld(this);
        if (sableVelocity != null) {
            vx = (float) sableVelocity.x;
            vy = (float) sableVelocity.y;
            vz = (float) sableVelocity.z;
            climbRate = (float) sableVelocity.y;
        }
        // A finite heading from currentHeadingDeg overrides the sample and is passed through
        // wrapDegrees before sending.
        double directHeading = currentHeadingDeg();
        if (Double.isFinite(directHeading)) {
            headingDeg = (float) wrapDegrees(directHeading);
        }
        if (level != null) {
            for (int i = 0; i < n; i++) {
                var binding = bindings.get(i);
                // The row is recorded before the loaded check, so an unloaded prop still reports
                // its row, with zero readings.
                if (i < bindingRows.size()) rows[i] = bindingRows.get(i);
                if (!level.isLoaded(binding.prop())) continue;
                BlockEntity propBe = SableBridge.getBlockEntityOnContraption(level, binding.prop());
                BlockEntity governorBe = level.isLoaded(binding.governor())
                        ? SableBridge.getBlockEntityOnContraption(level, binding.governor()) : null;
                // The governor's applied RPM is the fallback; a finite RPM read from the prop
                // below replaces it.
                if (governorBe instanceof RpmGovernorBE gov) {
                    rpms[i] = gov.getAppliedRpm();
                }
                SableBridge.PropData prop = propBe != null ? SableBridge.readProp(propBe) : null;
                // Without prop data, the only reading kept is a wheel mount's steering angle,
                // stored in thrustAngles; all thrust values stay zero.
                if (prop == null) {
                    if (PropellerCardItem.isWheelMountTarget(level, binding.prop())) {
                        Float steerAngle = readWheelMountSteeringAngleDeg(propBe);
                        if (steerAngle != null && Float.isFinite(steerAngle)) {
                            thrustAngles[i] = steerAngle;
                        }
                    }
                    continue;
                }
                if (Double.isFinite(prop.rpm())) rpms[i] = (int) Math.round(prop.rpm());
                if (Double.isFinite(prop.thrustSigned())) thrusts[i] = (float) prop.thrustSigned();
                if (Double.isFinite(prop.sailPower())) sailPowers[i] = prop.sailPower();
                // A missing or non-finite direction leaves that binding's angle and thrust split
                // at zero.
                Vector3d localThrustDir = prop.thrustDirLocal();
                if (localThrustDir != null
                        && Double.isFinite(localThrustDir.x)
                        && Double.isFinite(localThrustDir.y)
                        && Double.isFinite(localThrustDir.z)) {
                    Vector3d dir = new Vector3d(localThrustDir);
                    double lenSq = dir.lengthSquared();
                    // Directions shorter than 1e-4 (squared length under 1e-8) are skipped, so the
                    // normalisation never divides by a value near zero.
                    if (lenSq >= 1.0e-8) {
                        dir.mul(1.0 / Math.sqrt(lenSq));
                        // Angle from local +Z. The clamp keeps acos inside its domain despite
                        // rounding: (0,0,1) gives 0, (0,1,0) gives 90 and (0,0,-1) gives 180
                        // degrees.
                        double dot = Math.max(-1.0, Math.min(1.0, dir.z));
                        thrustAngles[i] = (float) Math.toDegrees(Math.acos(dot));
                        // The local direction is rotated into world space by the body orientation.
                        // Without one, the local direction is used as the world direction.
                        Quaterniond bodyPose = SableBridge.bodyOrientation(
                                SableBridge.subLevelAccessOf(propBe));
                        Vector3d worldDir = bodyPose != null
                                ? new Quaterniond(bodyPose).transform(new Vector3d(dir))
                                : new Vector3d(dir);
                        double worldLenSq = worldDir.lengthSquared();
                        if (worldLenSq >= 1.0e-8) {
                            worldDir.mul(1.0 / Math.sqrt(worldLenSq));
                            // Split the signed thrust into world-vertical and horizontal parts.
                            float signedThrust = thrusts[i];
                            // Example: thrust -10 with world direction (0.6, 0.8, 0) gives
                            // vertical -8, and horizontal 0.6 * 10 = 6 signed to -6 to match the
                            // thrust. Zero thrust gives +0.
                            float vertical = (float) (signedThrust * worldDir.y);
                            float horizontal = (float) (Math.hypot(worldDir.x, worldDir.z)
                                    * Math.abs(signedThrust));
                            thrustVertical[i] = vertical;
                            thrustHorizontal[i] = Math.copySign(horizontal, signedThrust == 0f ? 1f : signedThrust);
                            // Bit i marks a gyro prop. Only the first 32 bindings fit, and bit 31
                            // lands in the sign bit.
                            if (prop.isGyro() && i < 32) featureMask |= 1 << i;
                        }
                    }
                }
            }
        }
        // Counts bindings with both positions loaded and an RpmGovernorBE governor. Unlike the
        // snapshot's linkedPairs, it does not require a prop block entity, so it can be higher.
        int gov = 0;
        if (level != null) {
            for (var b : bindings) {
                if (!level.isLoaded(b.prop()) || !level.isLoaded(b.governor())) continue;
                if (SableBridge.getBlockEntityOnContraption(level, b.governor()) instanceof RpmGovernorBE) gov++;
            }
        }
        // The wheel arrays are copied with Arrays.copyOf, so later updates to the fields do not
        // change a packet that was already built.
        return new FccTelemetryPacket(tick, getBlockPos().asLong(),
                altitude, climbRate, headingDeg, pitchDeg, rollDeg, vx, vz, vy, targetHorizontalDistance, n, gov, rows, govState, rpms, thrusts, thrustVertical, thrustHorizontal, sailPowers, thrustAngles, featureMask,
                java.util.Arrays.copyOf(lastVehicleWheelRpm, lastVehicleWheelRpm.length),
                java.util.Arrays.copyOf(lastVehicleWheelSteer, lastVehicleWheelSteer.length),
                java.util.Arrays.copyOf(lastVehicleWheelActualRpm, lastVehicleWheelActualRpm.length),
                lastVehicleSteerModeOrdinal);
    }

    // -------------------------------------------------------------------------
    // Direct telemetry sampling
    // -------------------------------------------------------------------------

    @Nullable
    private DirectTelemetrySample sampleDirectTelemetry() {
        // Without sub-level access there is nothing to sample, so callers get null rather than a
        // partial sample.
        var access = SableBridge.subLevelAccessOf(this);
        if (access == null) return null;

        Quaterniond orientation = SableBridge.bodyOrientation(access);
        Vector3d gravity = SableBridge.gravityWorld(this);
        // A near-zero gravity vector is rejected because it cannot be normalized into a usable up
        // direction.
        if (orientation == null || gravity == null || gravity.length() < 1e-6) return null;

        // World up is the opposite of gravity; gravity (0, -9.8, 0) gives up (0, 1, 0).
        Vector3d up = new Vector3d(gravity).normalize().mul(-1);
        // The inverse orientation expresses world up in the body frame, so a level body gets
        // upBody (0, 1, 0).
        Vector3d upBody = new Quaterniond(orientation).invert().transform(new Vector3d(up));

        Vector3d nose = switch (getNoseAxis()) {
            case POS_X -> new Vector3d(1, 0, 0);
            case NEG_X -> new Vector3d(-1, 0, 0);
            case POS_Z -> new Vector3d(0, 0, 1);
            case NEG_Z -> new Vector3d(0, 0, -1);
        };
        Vector3d yAxis = new Vector3d(0, 1, 0);
        // Right is body up crossed with the nose; nose (0, 0, 1) gives right (1, 0, 0).
        Vector3d rightAxis = new Vector3d(yAxis).cross(nose).normalize();
        double dot = upBody.dot(yAxis);

        // Pitch and roll measure how far body-frame up leans toward the nose and toward the right,
        // each against its vertical part. A level body gives 0 for both, and up lying fully along
        // -nose with no vertical part gives pitch 90.
        float pitchDeg = (float) Math.toDegrees(Math.atan2(-upBody.dot(nose), dot));
        float rollDeg = (float) Math.toDegrees(Math.atan2(upBody.dot(rightAxis), dot));

        // Altitude in the sample is the Y coordinate of this position.
        Vector3d position = currentContraptionWorldPosition();

        Vector3d velocity = SableBridge.linearVelocityWorld(this);
        // Climb rate falls back to 0 when no velocity is available, so a sample is still produced.
        float climbRate = velocity != null ? (float) velocity.y : 0.0F;

        // The nose is rotated into world space and its component along up is removed, which leaves
        // the horizontal direction the heading is taken from.
        Vector3d forwardWorld = new Quaterniond(orientation).transform(new Vector3d(nose));
        double dotUp = forwardWorld.dot(up);
        Vector3d horizontal = new Vector3d(forwardWorld).sub(new Vector3d(up).mul(dotUp));
        float headingDeg;
        // A nose pointing straight up or down has no horizontal direction, so heading is fixed at
        // 0 instead of taking atan2 of near-zero values.
        if (horizontal.lengthSquared() < 1.0e-8) {
            headingDeg = 0.0F;
        } else {
            // atan2(x, z) measures from world +Z toward +X: forward (0, 0, 1) gives 0 and (1, 0,
            // 0) gives 90, and the result then passes through wrapDegrees.
            headingDeg = (float) wrapDegrees(Math.toDegrees(Math.atan2(horizontal.x, horizontal.z)));
        }

        return new DirectTelemetrySample(position.y, climbRate, headingDeg, pitchDeg, rollDeg);
    }

    /**
     * Returns null in several cases: a null block entity, a class name lacking the fixed package
     * prefix, a getLerpedAngle(float) that cannot be found or invoked, or a non-numeric result. A
     * numeric result is narrowed to float.
     */
    @Nullable
    private static Float readWheelMountSteeringAngleDeg(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        String className = blockEntity.getClass().getName();
        if (!className.contains("dev.ryanhcode.offroad.content.blocks.wheel_mount")) return null;
        try {
            var method = blockEntity.getClass().getMethod("getLerpedAngle", float.class);
            Object result = method.invoke(blockEntity, 1.0F);
            if (result instanceof Number number) return (float) number.doubleValue();
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Broadcast snapshot + telemetry to open-menu players and HUD subscribers
    // -------------------------------------------------------------------------

    /**
     * Server-side: send a fresh GUI snapshot to every player with this
     * controller's menu OR subscribed for HUD push.
     */
    public void broadcastSnapshot() {
        // Menus and subscriptions exist only on the server, so client-side instances return at
        // once.
        if (!(this.level instanceof ServerLevel)) return;
        // The block update is sent even when nobody is watching, because it runs before the early
        // return below.
        syncClientVisualState();
        List<ServerPlayerWithMenu> menuPlayers = openMenuPlayers();
        List<ServerPlayer> subscribers = new ArrayList<>();
        for (Player p : this.level.players()) {
            if (p instanceof ServerPlayer sp
                    && FccHudSubscriptionState.isSubscribed(
                            sp.getUUID(), this.getBlockPos())) {
                subscribers.add(sp);
            }
        }
        // buildSnapshot is skipped entirely when there is no recipient.
        if (menuPlayers.isEmpty() && subscribers.isEmpty()) return; // nobody's watching
        // One snapshot object is built and shared by every recipient, so all players see the same
        // state for this broadcast.
        FccGuiSnapshot snap = buildSnapshot();
        for (ServerPlayerWithMenu p : menuPlayers) {
            PacketDistributor.sendToPlayer(p.player,
                    new FccGuiSnapshotPacket(p.containerId, snap), new CustomPacketPayload[0]);
        }
        // HUD subscribers (if they're not also in the menu — avoid double-send)
        for (ServerPlayer sp : subscribers) {
            // Players already reached through their menu are matched by reference and skipped. The
            // rest receive the snapshot with container id 0, since none of their open menus is
            // this computer's.
            boolean already = false;
            for (ServerPlayerWithMenu p : menuPlayers) {
                if (p.player == sp) { already = true; break; }
            }
            if (!already)
                PacketDistributor.sendToPlayer(sp, new FccGuiSnapshotPacket(0, snap), new CustomPacketPayload[0]);
        }
    }

    private void syncClientVisualState() {
        if (this.level instanceof ServerLevel serverLevel) {
            // Flag 3 both notifies neighbours and sends the change to clients; old and new states
            // are identical, so clients simply refresh this block.
            serverLevel.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * Follows broadcastSnapshot, but builds telemetry per recipient because each packet carries
     * that player's container id, and it sends no block update.
     */
    private void broadcastTelemetry() {
        if (!(this.level instanceof ServerLevel)) return;
        List<ServerPlayerWithMenu> menuPlayers = openMenuPlayers();
        List<ServerPlayer> subscribers = new ArrayList<>();
        for (Player p : this.level.players()) {
            if (p instanceof ServerPlayer sp
                    && FccHudSubscriptionState.isSubscribed(
                            sp.getUUID(), this.getBlockPos())) {
                subscribers.add(sp);
            }
        }
        if (menuPlayers.isEmpty() && subscribers.isEmpty()) return;
        for (ServerPlayerWithMenu p : menuPlayers) {
            PacketDistributor.sendToPlayer(p.player, buildTelemetry(p.containerId), new CustomPacketPayload[0]);
        }
        for (ServerPlayer sp : subscribers) {
            boolean already = false;
            for (ServerPlayerWithMenu p : menuPlayers) {
                if (p.player == sp) { already = true; break; }
            }
            if (!already)
                PacketDistributor.sendToPlayer(sp, buildTelemetry(0), new CustomPacketPayload[0]);
        }
    }

    // -------------------------------------------------------------------------
    // Override state — applied from FccOverrideCommandPacket
    // -------------------------------------------------------------------------

    /**
     * Apply a packet of override commands received from the client GUI.
     * Packets whose arrays differ in length are ignored.
     */
    public void applyOverrideCommands(FccOverrideCommandPacket pkt) {
        int[] rows = pkt.bindingRowIndices();
        int[] rpms = pkt.overrideRpmCommands();
        boolean[] actives = pkt.overrideActive();
        // Rows cannot be paired with RPMs and flags when the lengths differ, so the whole packet
        // is dropped and the lists keep their previous contents.
        if (rows.length != rpms.length || rpms.length != actives.length) return;

        // Ensure mirror lists are sized to at least rows.length
        while (emanuelOverrideActive.size() < rows.length) {
            // Both lists end up exactly rows.length long: new slots start inactive at 0 RPM, and
            // surplus slots are removed from the end.
            emanuelOverrideActive.add(false);
            emanuelOverrideRpm.add(0);
        }
        // Trim extras
        while (emanuelOverrideActive.size() > rows.length) {
            emanuelOverrideActive.remove(emanuelOverrideActive.size() - 1);
            emanuelOverrideRpm.remove(emanuelOverrideRpm.size() - 1);
        }

        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            // Row values index the resized lists, so anything outside 0 to rows.length minus 1 is
            // skipped. With rows {0, 5}, the size becomes 2, row 5 is ignored, and slot 1 keeps
            // its earlier or default content.
            if (row < 0 || row >= emanuelOverrideActive.size()) continue;
            emanuelOverrideActive.set(row, actives[i]);
            // RPMs pass through clampRpm before storage, so getEffectiveRpmCommand only ever hands
            // out stored clamped values.
            emanuelOverrideRpm.set(row, clampRpm(rpms[i]));
        }
    }

    /**
     * Override RPM for {@code row}, or {@code -1} if the override is
     * inactive or the row is out of range.
     */
    public int getEffectiveRpmCommand(int row) {
        // -1 serves as the no-override signal for both cases, so callers cannot tell an inactive
        // row from an out-of-range one.
        if (row < 0 || row >= emanuelOverrideActive.size()) return -1;
        if (!emanuelOverrideActive.get(row)) return -1;
        return emanuelOverrideRpm.get(row);
    }

    private List<ServerPlayerWithMenu> openMenuPlayers() {
        if (!(this.level instanceof ServerLevel level)) return Collections.emptyList();
        List<ServerPlayerWithMenu> list = new ArrayList<>();
        for (Player p : level.players()) {
            if (!(p instanceof ServerPlayer sp)) continue;
            // Matching is by identity with this instance, so a menu opened on another computer, or
            // on another block entity object at this position, is left out.
            if (sp.containerMenu instanceof FlightControlComputerMenu m && m.getController() == this) {
                list.add(new ServerPlayerWithMenu(sp, m.containerId));
            }
        }
        return list;
    }

    /** Releases every governor bound to this computer and resets sensor discovery (server side only). */
    public void releaseAllOwnedGovernors() {
        // On the client, without a level, or without fccUuid, nothing happens and
        // lastBoundGovernors keeps its entries.
        if (this.level == null || this.level.isClientSide || fccUuid == null) return;
        // Walks all 31 slots; each bound position is released and then cleared, so a second call
        // finds nothing left to release.
        for (int i = 0; i < 31; i++) {
            BlockPos pos = lastBoundGovernors[i];
            if (pos != null) {
                releaseGovernor(pos);
                lastBoundGovernors[i] = null;
            }
        }
        // Sensor discovery is reset only after every binding has been released.
        if (sensors != null) sensors.reset();
    }

    // -------------------------------------------------------------------------
    // Goggle tooltip
    // -------------------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("  ").append(
                Component.literal("Flight Control Computer").withStyle(ChatFormatting.GRAY)
        ));
        if (feConsumer.requiresPower()) {
            int pct = Math.round(feConsumer.fillPct());
            // Colour is red when unpowered, gold in brownout and green otherwise; an unpowered
            // state also replaces the figures with the OFFLINE text.
            ChatFormatting color = !feConsumer.isPowered()
                    ? ChatFormatting.RED
                    : (feConsumer.isBrownout() ? ChatFormatting.GOLD : ChatFormatting.GREEN);
            // Locale.ROOT makes the %,d grouping separators independent of the server's default
            // locale.
            String powerLine = feConsumer.isPowered()
                    ? String.format(Locale.ROOT, "Power: %d %% (%,d / %,d FE)",
                    pct, feConsumer.getEnergyStored(), feConsumer.getMaxEnergyStored())
                    : "Power: OFFLINE (buffer empty)";
            tooltip.add(Component.literal("    ").append(
                    Component.literal(powerLine).withStyle(color)
            ));
        }
        String routeStatus = pathfinderRouteStatus;
        // A null or blank status falls back to the default text, so this line is never empty.
        if (routeStatus == null || routeStatus.isBlank()) routeStatus = "No Pathfinder linked";
        tooltip.add(Component.literal("    ").append(
                Component.literal(routeStatus).withStyle(ChatFormatting.WHITE)
        ));
        int routeWaypoints = pathfinderRouteWaypointCount;
        int routeIndex = pathfinderRouteWaypointIndex;
        if (routeWaypoints > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Waypoint: %d / %d", routeIndex + 1, routeWaypoints))
                            .withStyle(ChatFormatting.AQUA)
            ));
        }
        if (pathfinderRouteDistance > 0.0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Distance: %.0f m", pathfinderRouteDistance))
                            .withStyle(ChatFormatting.YELLOW)
            ));
        }
        if (pathfinderRouteConfidence > 0.0f) {
            // Confidence is scaled as a 0 to 1 fraction: 0.8 becomes 80 and shows green, 0.6 shows
            // yellow and 0.4 shows red.
            int confidence = Math.round(pathfinderRouteConfidence * 100.0f);
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Confidence: %d %%", confidence))
                            .withStyle(confidence >= 75 ? ChatFormatting.GREEN : confidence >= 50 ? ChatFormatting.YELLOW : ChatFormatting.RED)
            ));
        }
        // Returning true reports that this block added lines to the goggle tooltip.
        return true;
    }

    // -------------------------------------------------------------------------
    // MenuProvider
    // -------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_stats.flight_control_computer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu is created on both sides, but only a ServerPlayer also gets packets pushed to
        // it.
        FlightControlComputerMenu menu = new FlightControlComputerMenu(containerId, playerInventory, this);
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Send an initial snapshot and telemetry so the menu has data immediately
            PacketDistributor.sendToPlayer(sp, new FccGuiSnapshotPacket(containerId, buildSnapshot()), new CustomPacketPayload[0]);
            // Telemetry carries the same container id as the snapshot, so the client can match
            // both to this menu.
            PacketDistributor.sendToPlayer(sp, buildTelemetry(containerId), new CustomPacketPayload[0]);
        }
        return menu;
    }

    // -------------------------------------------------------------------------
    // Player interaction range
    // -------------------------------------------------------------------------

    public boolean isPlayerInInteractionRange(Player player) {
        return SableBridge.isPlayerInInteractionRangeFor(this, player);
    }

    // -------------------------------------------------------------------------
    // NBT helpers
    // -------------------------------------------------------------------------

    private void loadWorkbenchControlValues(CompoundTag tag) {
        // Previous values are discarded: the map is cleared first and refilled only for controls
        // currently in the list.
        controlValues.clear();
        Map<UUID, Double> stored = new LinkedHashMap<>();
        // 9 = list tag, 10 = compound tag
        if (tag.contains("WorkbenchControlValues", 9)) {
            ListTag list = tag.getList("WorkbenchControlValues", 10);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag entry = list.getCompound(index);
                // Entries lacking an Id UUID or a Value are skipped, and non-finite values such as
                // NaN are dropped, so those controls load at their neutral value.
                if (!entry.hasUUID("Id") || !entry.contains("Value")) {
                    continue;
                }
                double value = entry.getDouble("Value");
                if (Double.isFinite(value)) {
                    stored.put(entry.getUUID("Id"), value);
                }
            }
        }
        // Stored ids with no matching control are discarded. A stored 0.7 for a control whose
        // input range is -1 to 0.5 loads as 0.5, unless the reset rule forces neutral.
        for (FccCompositeControl control : controls) {
            double value = stored.getOrDefault(control.id(), control.neutralValue());
            if (shouldResetWorkbenchControlValueOnLoad(control)) {
                value = control.neutralValue();
            }
            controlValues.put(control.id(), clampDouble(value, control.inputMin(), control.inputMax()));
        }
        // Linked-controller levels are recomputed at the end of every load rather than read from
        // the tag.
        restoreLinkedControllerLevelsFromControls();
    }

    private boolean shouldResetWorkbenchControlValueOnLoad(FccCompositeControl control) {
        // Buttons always return to neutral, and a LIFT control keeps its saved value even when
        // spring-centred. Any other control resets only when spring-centred.
        if (control.widgetType() == FccWidgetType.BUTTON) {
            return true;
        }
        if (control.role() == FccControlRole.LIFT) {
            return false;
        }
        return control.springCentered();
    }

    private void restoreLinkedControllerLevelsFromControls() {
        linkedControllerYawLevel = 0;
        linkedControllerThrustLevel = 0;
        linkedControllerLevitationLevel = linkedControllerLevelFromControlValue("Levitation Dial");
    }

    private int linkedControllerLevelFromControlValue(String label) {
        var control = findControlByLabel(label);
        if (control == null) {
            return 0;
        }
        // The signed normalized value is scaled to whole steps and clamped. For example, 0.5 gives
        // round(7.5) = 8, and 1.2 gives 18, clamped to 15; a missing label gives 0.
        return Math.max(-15, Math.min(15, (int) Math.round(normalizeControlSigned(control) * 15.0)));
    }

    /**
     * Writes format version 13 and diagram metadata version 1, which loadAdditional compares
     * against to pick migrations. Optional values (UUIDs, positions, lists) are omitted rather
     * than written as placeholders, and load maps a missing key back to null or a default.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);

        // NBT migration plumbing for historical worlds.
        tag.putInt("FccDataVersion", CURRENT_NBT_VERSION);
        tag.putInt("DiagramMetadataVersion", DIAGRAM_METADATA_VERSION);
        tag.putString("DiagramProfile", diagramProfile.name());
        if (fccUuid != null) tag.putUUID("FccUuid", fccUuid);

        tag.put("Inventory", inventory.serializeNBT(reg));
        // Load decodes bit i as row i, so a mask of 5 means rows 0 and 2 are paired.
        tag.putInt("RedstonePairRows", getRedstoneRowMask());
        tag.put("LinkedControllerInventory", linkedControllerInventory.serializeNBT(reg));
        tag.putInt("LinkedControllerRampInterval", linkedControllerRampIntervalTicks);
        if (gimbalPos != null) tag.putLong("Gimbal", gimbalPos.asLong());
        if (altitudeSensorPos != null) tag.putLong("AltSensor", altitudeSensorPos.asLong());
        if (velocitySensorPos != null) tag.putLong("VelSensor", velocitySensorPos.asLong());
        if (navTablePos != null) tag.putLong("NavTable", navTablePos.asLong());
        tag.putFloat("NavTableMaxSpeed", navTableMaxSpeed);
        tag.putFloat("PathfinderLookaheadScale", pathfinderLookaheadScale);
        tag.putBoolean("PathfinderSystemsEnabled", pathfinderSystemsEnabled);
        if (pathfinderComputerPos != null) tag.putLong("PathfinderComputer", pathfinderComputerPos.asLong());
        if (pathfinderComputerId != null) tag.putUUID("PathfinderComputerId", pathfinderComputerId);
        if (pathfinderRouteId != null) tag.putUUID("PathfinderRouteId", pathfinderRouteId);
        // Null route name and status are saved as empty strings.
        tag.putString("PathfinderRouteName", pathfinderRouteName == null ? "" : pathfinderRouteName);
        tag.putString("PathfinderRouteStatus", pathfinderRouteStatus == null ? "" : pathfinderRouteStatus);
        tag.putBoolean("PathfinderRouteAccepted", pathfinderRouteAccepted);
        tag.putFloat("PathfinderRouteConfidence", pathfinderRouteConfidence);
        tag.putInt("PathfinderRouteWaypoints", pathfinderRouteWaypointCount);
        tag.putInt("PathfinderRouteWaypointIndex", pathfinderRouteWaypointIndex);
        tag.putDouble("PathfinderRouteDistance", pathfinderRouteDistance);
        tag.putInt("PathfinderRouteHazards", pathfinderRouteHazardFlags);
        tag.putLong("PathfinderRouteLastSeen", pathfinderRouteLastSeenTick);
        if (!pathfinderGuidanceWaypoints.isEmpty()) {
            // PathfinderNbt is given 512 as the entry limit, the same limit used when reading.
            tag.put("PathfinderGuidanceWaypoints", PathfinderNbt.writeVec3List(pathfinderGuidanceWaypoints, 512));
        }
        if (!pathfinderGuidanceSpeeds.isEmpty()) {
            tag.put("PathfinderGuidanceSpeeds", PathfinderNbt.writeFloatList(pathfinderGuidanceSpeeds, 512));
        }

        if (!burnerLinks.isEmpty()) {
            ListTag list = new ListTag();
            // Tags are added by reference here; load copies each entry instead.
            for (net.minecraft.nbt.CompoundTag t : burnerLinks) list.add(t);
            tag.put("BurnerLinks", list);
        }

        tag.putString("NoseAxis", noseAxis.name());
        tag.putString("Mode", mode.name());
        // Copied so the written tag does not alias the live modeParams.
        if (!modeParams.isEmpty()) tag.put("ModeParams", modeParams.copy());
        tag.putLong("AssemblyFingerprint", assemblyFingerprint);
        if (!devices.isEmpty()) {
            ListTag diagramDevices = new ListTag();
            for (FccDevice device : devices) {
                diagramDevices.add(device.toNbt());
            }
            tag.put("WorkbenchDevices", diagramDevices);
        }
        if (!groups.isEmpty()) {
            ListTag diagramGroups = new ListTag();
            for (FccGroup group : groups) {
                diagramGroups.add(group.toNbt());
            }
            tag.put("WorkbenchGroups", diagramGroups);
        }
        if (!controls.isEmpty()) {
            ListTag diagramControls = new ListTag();
            for (FccCompositeControl control : controls) {
                diagramControls.add(control.toNbt());
            }
            tag.put("WorkbenchControls", diagramControls);

            // Persist the current value of each composite control that has one.
            ListTag controlValuesList = new ListTag();
            for (FccCompositeControl control : controls) {
                // Controls without a stored value are skipped, and the value list is attached only
                // when at least one entry exists.
                if (!controlValues.containsKey(control.id())) continue;
                CompoundTag valueTag = new CompoundTag();
                valueTag.putUUID("Id", control.id());
                valueTag.putDouble("Value", controlValues.get(control.id()));
                controlValuesList.add(valueTag);
            }
            if (!controlValuesList.isEmpty()) {
                tag.put("WorkbenchControlValues", controlValuesList);
            }
        }

        ListTag calibList = new ListTag();
        for (int i = 0; i < 31; i++) {
            // A row is kept only if both positions are known and it has a valid gain or a non-zero
            // yaw factor; a row with positions, invalid K and yaw 0 is dropped.
            if ((!rowCalibrationValid[i] && rowYawFactor[i] == 0) || rowCalibratedProps[i] == null || rowCalibratedGovernors[i] == null) continue;
            CompoundTag n = new CompoundTag();
            n.putInt("Row", i);
            n.putLong("Prop", rowCalibratedProps[i].asLong());
            n.putLong("Governor", rowCalibratedGovernors[i].asLong());
            // CommandK and YawFactor are optional per entry, so load can restore one without the
            // other.
            if (rowCalibrationValid[i]) n.putDouble("CommandK", rowCalibratedK[i]);
            if (rowYawFactor[i] != 0) n.putDouble("YawFactor", rowYawFactor[i]);
            calibList.add(n);
        }
        if (!calibList.isEmpty()) tag.put("Calibration", calibList);

        // Written only when hasBattleBaseline() reports a baseline; otherwise the reload yields
        // NaN.
        if (hasBattleBaseline()) tag.putDouble("BattleBaselineMass", battleBaselineMass);
        if (battleBaselineAssemblyFingerprint != 0) tag.putLong("BattleBaselineAssemblyFingerprint", battleBaselineAssemblyFingerprint);
        feConsumer.save(tag);

    }

    /**
     * Order matters here. The diagram lists are cleared and refilled before the metadata and route
     * migrations run, calibration arrays are cleared before entries are reapplied, and the dirty
     * flags are set last. Most fields are reassigned outright, so a missing key gives the default
     * rather than the previous value.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);

        // Saves without a version tag count as v1.
        int loadedVersion = tag.contains("FccDataVersion") ? tag.getInt("FccDataVersion") : 1;
        // Parsed with BALLOON_ZEPPELIN passed as the fallback profile.
        diagramProfile = FccDiagramProfile.safeValueOf(tag.getString("DiagramProfile"), FccDiagramProfile.BALLOON_ZEPPELIN);

        fccUuid = tag.hasUUID("FccUuid") ? tag.getUUID("FccUuid") : null;
        feConsumer.load(tag);

        // A missing key reads as 0, leaving every row unpaired; bits above 30 are ignored.
        int redstoneRows = tag.getInt("RedstonePairRows");
        for (int i = 0; i < 31; i++) {
            redstonePairRows[i] = (redstoneRows & (1 << i)) != 0;
        }

        devices.clear();
        groups.clear();
        controls.clear();
        // Link transmitters and receivers are removed before rows and the linked-controller
        // inventory are reloaded, just as setRemoved does on removal.
        removeAllRedstoneTransmitters();
        removeAllLinkedControllerReceivers();
        // A pre-13 save with a Bindings list is only logged; the list is never read, so those
        // bindings are lost.
        if (loadedVersion < 13 && tag.contains("Bindings", Tag.TAG_LIST)) {
            DebugLogging.fccInfo("[FCC@{}] migrating from v{} to v{} - legacy bindings dropped, please re-bind via cards",
                    getBlockPos(), loadedVersion, CURRENT_NBT_VERSION);
        }

        if (tag.contains("Inventory", Tag.TAG_COMPOUND)) {
            var copy = tag.getCompound("Inventory").copy();
            // Overwriting Size on a copy makes the handler resize to exactly 62 slots whatever
            // size was saved, without mutating the source tag. Smaller saves gain empty slots, and
            // items in slots past 61 are not restored.
            copy.putInt("Size", 62);
            inventory.deserializeNBT(reg, copy);
        } else {
            // With no saved inventory, every slot is emptied so no items from the earlier state
            // remain.
            for (int i = 0; i < inventory.getSlots(); i++) inventory.setStackInSlot(i, ItemStack.EMPTY);
        }

        if (tag.contains("LinkedControllerInventory", Tag.TAG_COMPOUND)) {
            var linkedCopy = tag.getCompound("LinkedControllerInventory").copy();
            // Same forced resize, here to 16 slots.
            linkedCopy.putInt("Size", 16);
            linkedControllerInventory.deserializeNBT(reg, linkedCopy);
        } else {
            for (int i = 0; i < linkedControllerInventory.getSlots(); i++) {
                linkedControllerInventory.setStackInSlot(i, ItemStack.EMPTY);
            }
        }
        // For example, a saved 0 becomes 1 and a saved 90 becomes 60.
        linkedControllerRampIntervalTicks = Math.max(LINKED_CONTROLLER_MIN_INTERVAL_TICKS,
                Math.min(LINKED_CONTROLLER_MAX_INTERVAL_TICKS,
                        tag.contains("LinkedControllerRampInterval") ? tag.getInt("LinkedControllerRampInterval")
                                : 2));
        pathfinderSystemsEnabled = !tag.contains("PathfinderSystemsEnabled") || tag.getBoolean("PathfinderSystemsEnabled");

        if (tag.contains("WorkbenchDevices", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WorkbenchDevices", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Entries for which fromNbt returns null are skipped instead of failing the whole
                // load.
                FccDevice device = FccDevice.fromNbt(list.getCompound(i));
                if (device != null) devices.add(device);
            }
        }
        if (tag.contains("WorkbenchGroups", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WorkbenchGroups", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                FccGroup group = FccGroup.fromNbt(list.getCompound(i));
                if (group != null) groups.add(group);
            }
        }
        if (tag.contains("WorkbenchControls", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WorkbenchControls", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                FccCompositeControl control = FccCompositeControl.fromNbt(list.getCompound(i));
                if (control != null) controls.add(control);
            }
        }
        // Called only after controls has been rebuilt; saved values are keyed by control id.
        loadWorkbenchControlValues(tag);

        // A missing metadata version counts as 0, so saves predating the key are migrated.
        int diagramMetadataVersion = tag.contains("DiagramMetadataVersion")
                ? tag.getInt("DiagramMetadataVersion") : 0;
        if (diagramMetadataVersion < 1) {
            boolean changed = migrateLegacyDiagramMetadata();
            if (changed) {
                DebugLogging.fccInfo("[FCC@{}] migrated legacy diagram metadata to v{}",
                        getBlockPos(), DIAGRAM_METADATA_VERSION);
            }
            // Reconciliation and setChanged run even when the migration changed nothing, so the
            // entity is resaved with metadata version 1 and the migration does not run again.
            workbenchReconcileDirty = true;
            setChanged();
        }
        // Checked only for saves below v12; reconciliation and resave happen only when the
        // migration reports a change.
        if (loadedVersion < 12 && migrateVehicleWheelRouteInversionDefaults()) {
            DebugLogging.fccInfo("[FCC@{}] migrated Otomobil wheel RPM routes to inverted defaults", getBlockPos());
            workbenchReconcileDirty = true;
            setChanged();
        }

        gimbalPos = tag.contains("Gimbal") ? BlockPos.of(tag.getLong("Gimbal")) : null;
        altitudeSensorPos = tag.contains("AltSensor") ? BlockPos.of(tag.getLong("AltSensor")) : null;
        velocitySensorPos = tag.contains("VelSensor") ? BlockPos.of(tag.getLong("VelSensor")) : null;
        navTablePos = tag.contains("NavTable") ? BlockPos.of(tag.getLong("NavTable")) : null;
        navTableMaxSpeed = tag.contains("NavTableMaxSpeed")
                ? Math.max(1f, Math.min(32f, tag.getFloat("NavTableMaxSpeed"))) : 8f;
        // For example, a saved 0.2 becomes 0.5 and a saved 5.0 becomes 3.0.
        pathfinderLookaheadScale = tag.contains("PathfinderLookaheadScale")
                ? Math.max(0.5f, Math.min(3.0f, tag.getFloat("PathfinderLookaheadScale"))) : 1.0f;
        pathfinderComputerPos = tag.contains("PathfinderComputer") ? BlockPos.of(tag.getLong("PathfinderComputer")) : null;
        pathfinderComputerId = tag.hasUUID("PathfinderComputerId") ? tag.getUUID("PathfinderComputerId") : null;
        pathfinderRouteId = tag.hasUUID("PathfinderRouteId") ? tag.getUUID("PathfinderRouteId") : null;
        pathfinderRouteName = tag.contains("PathfinderRouteName", Tag.TAG_STRING) ? tag.getString("PathfinderRouteName") : "";
        pathfinderRouteStatus = tag.contains("PathfinderRouteStatus", Tag.TAG_STRING) ? tag.getString("PathfinderRouteStatus") : "No Pathfinder linked";
        pathfinderRouteAccepted = tag.getBoolean("PathfinderRouteAccepted");
        pathfinderRouteConfidence = tag.getFloat("PathfinderRouteConfidence");
        pathfinderRouteWaypointCount = tag.getInt("PathfinderRouteWaypoints");
        // Negative values become 0 here, and the index is clamped again once the waypoint list has
        // been read.
        pathfinderRouteWaypointIndex = Math.max(0, tag.getInt("PathfinderRouteWaypointIndex"));
        pathfinderRouteDistance = tag.getDouble("PathfinderRouteDistance");
        pathfinderRouteHazardFlags = tag.getInt("PathfinderRouteHazards");
        pathfinderRouteLastSeenTick = tag.getLong("PathfinderRouteLastSeen");
        pathfinderGuidanceWaypoints.clear();
        pathfinderGuidanceWaypoints.addAll(PathfinderNbt.readVec3List(tag, "PathfinderGuidanceWaypoints", 512));
        pathfinderGuidanceSpeeds.clear();
        pathfinderGuidanceSpeeds.addAll(PathfinderNbt.readFloatList(tag, "PathfinderGuidanceSpeeds", 512));
        if (pathfinderGuidanceWaypoints.isEmpty()) {
            pathfinderRouteWaypointIndex = 0;
        } else {
            // For example, index 7 with 5 waypoints becomes 4.
            pathfinderRouteWaypointIndex = Math.max(0, Math.min(pathfinderRouteWaypointIndex, pathfinderGuidanceWaypoints.size() - 1));
        }

        burnerLinks.clear();
        // Calibration is cleared first, so rows absent from the tag end up uncalibrated, and so do
        // all rows of a pre-v3 save.
        clearCalibrationRows();
        battleBaselineMass = tag.contains("BattleBaselineMass") ? tag.getDouble("BattleBaselineMass") : Double.NaN;
        battleBaselineAssemblyFingerprint = tag.contains("BattleBaselineAssemblyFingerprint") ? tag.getLong("BattleBaselineAssemblyFingerprint") : 0L;

        if (tag.contains("BurnerLinks", Tag.TAG_LIST)) {
            ListTag list = tag.getList("BurnerLinks", Tag.TAG_COMPOUND);
            int max = 5;
            // With 8 saved links, the first 5 are copied in order and the rest are discarded.
            for (int i = 0; i < list.size() && burnerLinks.size() < max; i++) {
                burnerLinks.add(list.getCompound(i).copy());
            }
        }
        // Saves before v3 drop their calibration: the sign convention of
        // CommandK changed, so those rows need recalibrating.
        if (loadedVersion < 3) {
            if (tag.contains("Calibration", Tag.TAG_LIST)) {
                CreateStats.LOGGER.warn(
                        "[FCC@{}] dropping stale CommandK from save v{} (<3): sign convention changed, recalibration required",
                        getBlockPos(), loadedVersion);
            }
        } else if (tag.contains("Calibration", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Calibration", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag n = list.getCompound(i);
                int row = n.getInt("Row");
                // Entries with a row outside 0..30, or without both positions, are skipped and
                // leave that row untouched.
                if (row < 0 || row >= 31 || !n.contains("Prop") || !n.contains("Governor")) continue;
                rowCalibratedProps[row] = BlockPos.of(n.getLong("Prop"));
                rowCalibratedGovernors[row] = BlockPos.of(n.getLong("Governor"));
                if (n.contains("CommandK")) {
                    double stored = n.getDouble("CommandK");
                    // A non-finite gain, or one within 1e-6 of zero such as 0.0000005, leaves the
                    // row invalid even though its positions are restored.
                    if (Double.isFinite(stored) && Math.abs(stored) > 1e-6) {
                        rowCalibrationValid[row] = true;
                        rowCalibratedK[row] = stored;
                    }
                }
                if (n.contains("YawFactor")) {
                    double stored = n.getDouble("YawFactor");
                    // For example, 1.7 becomes 1.0, and NaN or infinity becomes 0.
                    rowYawFactor[row] = Double.isFinite(stored) ? Math.max(-1.0, Math.min(1.0, stored)) : 0.0;
                }
            }
        }

        noseAxis = NoseAxis.safeValueOf(tag.getString("NoseAxis"), NoseAxis.POS_Z);
        // Parsed with OFF as the fallback, then passed through sanitizeForCurrentBuild.
        mode = FlightMode.sanitizeForCurrentBuild(
                FlightMode.safeValueOf(tag.getString("Mode"), FlightMode.OFF));
        modeParams = tag.contains("ModeParams", Tag.TAG_COMPOUND)
                ? tag.getCompound("ModeParams").copy() : new CompoundTag();
        // A missing fingerprint reads as 0.
        assemblyFingerprint = tag.getLong("AssemblyFingerprint");
        // Set last so that any state derived from the freshly loaded data is rebuilt.
        derivedDirty = true;
        workbenchReconcileDirty = true;
    }

    @Override
    public void setRemoved() {
        // Link registrations are dropped before the entity is marked removed; transmitters also
        // report not alive once isRemoved() is true.
        removeAllRedstoneTransmitters();
        removeAllLinkedControllerReceivers();
        super.setRemoved();
    }

    /**
     * The update tag carries everything saveAdditional writes, so initial chunk sync sends the
     * full state.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) { CompoundTag u = super.getUpdateTag(reg); saveAdditional(u, reg); return u; }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    /**
     * Replaces the default packet handling so a block-entity data packet changes only mode on the
     * client. A null tag, or one without Mode, leaves the client state untouched.
     */
    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider reg) {
        CompoundTag t = pkt.getTag();
        if (t != null && t.contains("Mode")) {
            mode = FlightMode.sanitizeForCurrentBuild(
                    FlightMode.safeValueOf(t.getString("Mode"), FlightMode.OFF));
        }
    }

    /**
     * Send-only redstone link endpoint for one pairing row. It never listens and discards received
     * strength, and it reports this block's position and its fixed frequency pair.
     */
    private final class FccRedstoneTransmitter implements IRedstoneLinkable {
        private final int row;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private int transmittedStrength;
        /**
         * Cleared by markDead and never set back, so a dead transmitter stays not alive.
         */
        private boolean alive = true;

        private FccRedstoneTransmitter(int row, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
            this.row = row;
            this.key = key;
        }

        private int row() { return row; }
        private boolean matches(Couple<RedstoneLinkNetworkHandler.Frequency> candidate) { return key.equals(candidate); }
        /**
         * Returns true only when the clamped strength differs from the current one, letting
         * callers skip redundant network updates.
         */
        private boolean setTransmittedStrength(int strength) {
            int clamped = clampSignal(strength);
            if (transmittedStrength == clamped) return false;
            transmittedStrength = clamped;
            return true;
        }

        private void markDead() { alive = false; }

        @Override public int getTransmittedStrength() { return transmittedStrength; }
        @Override public void setReceivedStrength(int power) {}
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() {
            // Alive only on the server, while not marked dead and not removed, with a level
            // present and this row's redstone pair complete; failing any one of these makes it not
            // alive.
            return alive && !isRemoved() && level != null && !level.isClientSide && isRedstonePairComplete(row);
        }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return getBlockPos(); }
    }

	/**
	 * Receives Linked Controller signals for one button slot and network key, writing them into
	 * the outer computer's per-button array; it only listens and transmits strength 0.
	 */
	private final class FccLinkedControllerReceiver implements IRedstoneLinkable {

		private final int button;
		private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
		/**
		 * Starts true; once markDead clears it, isAlive stays false for good.
		 */
		private boolean alive = true;

		private FccLinkedControllerReceiver(int button, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
			this.button = button;
			this.key = key;
		}

		/**
		 * Compares the full frequency pair with equals, so both frequencies must match.
		 */
		private boolean matches(Couple<RedstoneLinkNetworkHandler.Frequency> otherKey) {
			return key.equals(otherKey);
		}

		private void markDead() {
			alive = false;
		}

		@Override
		public int getTransmittedStrength() {
			return 0;
		}

		@Override
		public void setReceivedStrength(int power) {
			// Buttons outside 0-7 are dropped so the array index cannot go out of bounds.
			if (button < 0 || button >= linkedControllerReceivedStrengths.length)
				return;

			int clamped = clampSignal(power);
			// Equal strengths after clamping return early, so repeats neither rewrite the slot nor
			// set the dirty flag.
			if (linkedControllerReceivedStrengths[button] == clamped)
				return;

			linkedControllerReceivedStrengths[button] = clamped;
			linkedControllerSignalDirty = true;
		}

		@Override
		public boolean isListening() {
			return true;
		}

		@Override
		public boolean isAlive() {
			// Alive only while not marked dead, the computer is not removed, a server-side level
			// exists and this button is still configured.
			return alive
				&& !FlightControlComputerBE.this.isRemoved()
				&& FlightControlComputerBE.this.level != null
				&& !FlightControlComputerBE.this.level.isClientSide
				&& isLinkedControllerButtonConfigured(button);
		}

		@Override
		public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
			return key;
		}

		@Override
		public BlockPos getLocation() {
			// Every receiver reports the computer's own block position.
			return FlightControlComputerBE.this.getBlockPos();
		}
	}
}
