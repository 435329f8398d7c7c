/*
 * Runs a craft console: eight card rows pair a propeller card with a governor card, each row
 * carries a role bitmask and an engine type, and frequency cards key Create redstone links for
 * controller channels, redstone engines and a lights band. Each server tick first asks the FE
 * consumer whether it is powered. A powered console scans its sensors and the nearby diesel fuel,
 * and an armed one also refreshes telemetry and, under the OTOMOBIL profile, commands every drive
 * wheel's RPM governor and steer wheel. Governors commanded in a tick are kept in ownedGovernors,
 * so the ones dropped on a later tick, or all of them on disarm or power loss, are released under
 * the console's UUID. The whole state is written by saveAdditional, and that same tag is the
 * client update payload, so anything set through markUpdated reaches open screens.
 */
package com.alsator.vccmk2;

import com.alsator.ModConfiguration;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.item.FlightCardData;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * MenuProvider opens a VccMk2Menu bound to this block entity; IFeConsumer exposes the FE consumer
 * that serverTick polls every tick.
 */
public class VccMk2BlockEntity extends BlockEntity implements MenuProvider, IFeConsumer {

    // ------------------------------------------------------------------
    // card inventory layout
    // ------------------------------------------------------------------

    public static final int CARD_ROWS = 8;
    /** 2 slots per row: slot 2r = propeller card, 2r+1 = governor card of the same prop. */
    public static final int CARD_SLOTS = CARD_ROWS * 2;

    /**
     * Row r maps to slots 2r (propeller) and 2r+1 (governor), so row 3 uses slots 6 and 7; there
     * is no range check, and only rows 0..7 give slots inside the 16-slot card handler.
     */
    public static int propSlot(int row) { return row * 2; }
    public static int govSlot(int row) { return row * 2 + 1; }

    // linked-controller channel layout -----------------------------------

    public static final String[] CHANNELS = {
        "throttle_up", "throttle_dn",
        "yaw_left",    "yaw_right",
        "lev_up",      "lev_dn",
        "pitch_up",    "pitch_dn",
        "roll_left",   "roll_right",
        "brake",       "arm",
        "mode",        "stab",
        "aux0",        "aux1",
        "bay",         "drop"
    };

    /**
     * Linear, case-sensitive scan of CHANNELS; "brake" gives 10, and any name not in the table
     * gives -1.
     */
    public static int channelIndex(String name) {
        for (int i = 0; i < CHANNELS.length; i++) {
            if (CHANNELS[i].equals(name)) return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------
    // state
    // ------------------------------------------------------------------

    private VccMk2CraftProfile profile = VccMk2CraftProfile.AIRSHIP;
    /**
     * Set only by setProfile, so it tells an explicit choice apart from the AIRSHIP default the
     * field starts with.
     */
    private boolean profileChosen;
    /**
     * Passed to feConsumer.serviceTick each tick and mirrored onto the block's VISUAL_STATE; while
     * false, serverTick drives nothing and releases any owned governors.
     */
    private boolean armed;
    /**
     * The FE settings are looked up under the "vccMk2" key; the consumer's own state is written
     * and read inside saveAdditional / loadAdditional.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("vccMk2"));

    @Override
    public FeConsumer feConsumer() {
        return feConsumer;
    }
    /**
     * Only turned on through toggleAutoMode while armed, and forced off again by toggleArmed on
     * disarm.
     */
    private boolean autoMode;
    /** Stability assist - on = assisted flight, off = full manual. Toggled from the GUI. */
    private boolean assisted = true;

    /**
     * Even slots accept only propeller cards and odd slots only governor cards; an empty stack is
     * valid in any slot so a slot can always be cleared.
     */
    private final ItemStackHandler cards = new ItemStackHandler(CARD_SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (stack.isEmpty()) return true;
            return slot % 2 == 0
                ? stack.getItem() instanceof PropellerCardItem
                : stack.getItem() instanceof GovernorCardItem;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every card change goes through markUpdated, so the change is saved and the block
            // update reaches clients without a separate call.
            markUpdated();
        }
    };

    // ------------------------------------------------------------------
    // role assignment: per row a BITMASK of VccMk2Role - one engine may hold several.
    private final int[] roleMasks = new int[CARD_ROWS];

    /** Per-row engine type. true = the engine is driven over a Create redstone link
     *  (frequency pair per engine) instead of a governor card. */
    private final boolean[] redstoneEngine = new boolean[CARD_ROWS];

    // -- control axes ------------------------------------------------------
    /** 6-axis control vector, each axis clamped to -1..1. */
    public static final int AXIS_THROTTLE = 0;
    public static final int AXIS_YAW = 1;
    public static final int AXIS_VERTICAL = 2;
    public static final int AXIS_PITCH = 3;
    public static final int AXIS_ROLL = 4;
    public static final int AXIS_BRAKE = 5;
    /**
     * Sizes both axisDemand and rampedCtl; every axis index below 0 or at or above this count is
     * rejected or read back as 0.
     */
    private static final int AXIS_COUNT = 6;

    /** rpm a wheel turns at full throttle. */
    private static final int WHEEL_MAX_RPM = 256;

    // -- Otomobil drivetrain: transmission ----------------------------
    public static final int GEAR_PARK = 0, GEAR_REVERSE = 1, GEAR_NEUTRAL = 2, GEAR_DRIVE = 3;
    // -- steering ------------------------------------------------------------
    public static final int STEER_FRONT = 0, STEER_4WS = 1, STEER_CRAB = 2;
    // -- drivetrain split ----------------------------------------------------
    public static final int DRIVE_RWD = 0, DRIVE_FWD = 1, DRIVE_4X4 = 2;
    // -- differential --------------------------------------------------------
    public static final int DIFF_OPEN = 0;   // inner wheels slow down in a turn
    public static final int DIFF_REAR = 1;   // rear axle locked
    public static final int DIFF_FULL = 2;   // every axle locked

    /**
     * Written only through setAxisDemand, so each entry stays within -1..1; effectiveAxis reads it
     * only once controlsActive is true.
     */
    private final float[] axisDemand = new float[AXIS_COUNT];

    /** Governors this console currently owns commands on. */
    private final java.util.Set<net.minecraft.core.BlockPos> ownedGovernors = new java.util.LinkedHashSet<>();

    // -- Otomobil drivetrain state -------------------------------------------
    private int gear = GEAR_DRIVE;               // P R N D (Otomobil only; aircraft ignores)
    private int steerMode = STEER_FRONT;   // normal steering - STEER_4WS/CRAB need 2+ steer axles
    /**
     * Starts at 4x4; setDriveMode clamps every later value into DRIVE_RWD..DRIVE_4X4.
     */
    private int driveMode = DRIVE_4X4;
    private boolean midAxleDrive = true;         // include mid-axle wheels under 4x4
    /**
     * Read by driveWheelRpm to decide whether an axle's inner wheels slow in a turn; setDiffMode
     * clamps into DIFF_OPEN..DIFF_FULL.
     */
    private int diffMode = DIFF_OPEN;
    private boolean steerInvert;
    /** Handbrake - brakes on top of the brake axis. */
    private boolean handbrake;
    /** Whether the axis demand set through {@link #setAxisDemand} is in effect. */
    private boolean controlsActive;
    /**
     * Created lazily by getOrCreateUuid and stamped on every governor command as the owner; while
     * it is still null, releaseOutputs releases no governors.
     */
    @Nullable
    private java.util.UUID uuid;

    /** channel -> its linked transmitter (one band pair) / receiver. */
    private final java.util.Map<Integer, VccMk2RedstoneTransmitter> redstoneTransmitters = new java.util.LinkedHashMap<>();
    /**
     * Keyed by controller channel index; each entry is a listening link that writes its received
     * strength into channelStrength.
     */
    private final java.util.Map<Integer, VccMk2LinkedControllerReceiver> linkedReceivers = new java.util.LinkedHashMap<>();
    /**
     * Received redstone strength 0..15 per channel, zeroed whenever the channel's receiver is
     * removed.
     */
    private final int[] channelStrength = new int[CHANNELS.length];
    /**
     * Held state of each channel as last seen by risingEdge, so a button held over many calls
     * toggles only once.
     */
    private final boolean[] prevToggle = new boolean[CHANNELS.length];

    // -- ramped controller input ------------------------------------------------
    private final float[] rampedCtl = new float[AXIS_COUNT];
    /**
     * Number of ramp calls for an axis to go from 0 to full: 8 gives a step of 1/8 = 0.125 per
     * call.
     */
    private int rampTicks = 8;
    /**
     * Overwritten by updateTelemetry each armed tick and shipped to clients with the update tag.
     */
    private float telemSpeed, telemHeading, telemPitch, telemRoll, telemAltitude;
    private int telemRpm;
    /**
     * Long.MIN_VALUE means never synced, so the first telemetry pass always syncs.
     */
    private long lastTelemSync = Long.MIN_VALUE;

    // ------------------------------------------------------------------
    // sensor bindings: gimbal, altitude, velocity and nav table
    // ------------------------------------------------------------------
    public static final int SENSOR_GIMBAL = 0, SENSOR_ALTITUDE = 1, SENSOR_VELOCITY = 2, SENSOR_NAVTABLE = 3;
    /**
     * Sizes the manual, discovered and state arrays; SENSOR_GIMBAL..SENSOR_NAVTABLE index into
     * them.
     */
    public static final int SENSOR_COUNT = 4;
    /**
     * Values held in sensorState; only SENSOR_CONNECTED makes hasSensor true.
     */
    public static final int SENSOR_NONE = 0, SENSOR_CONNECTED = 1, SENSOR_LOST = 2;

    /**
     * A manual binding wins over the discovered one in sensorEffectivePos; null means no manual
     * binding.
     */
    private final BlockPos[] sensorManualPos = new BlockPos[SENSOR_COUNT]; // operator-chosen
    private final BlockPos[] sensorAutoPos = new BlockPos[SENSOR_COUNT];   // discovered
    /**
     * Replaced only by applySensorScan, which marks the block updated only when one of these bytes
     * changes.
     */
    private final byte[] sensorState = new byte[SENSOR_COUNT];
    /** Transient - never serialised; rebuilt on demand. */
    @Nullable
    private transient VccMk2Sensors sensors;

    // -- Otomobil - per-wheel rpm telemetry + diesel fuel (synced for the GUI) ----
    private final int[] wheelCmdRpm = new int[CARD_ROWS];
    /**
     * Commanded and applied rpm per row, zeroed at the start of each OTOMOBIL tick so rows that
     * were skipped read 0.
     */
    private final int[] wheelActRpm = new int[CARD_ROWS];
    private float telemFuelAmount, telemFuelCapacity;
    /**
     * Long.MIN_VALUE means no scan yet, so the first powered tick always scans.
     */
    private long lastFuelScan = Long.MIN_VALUE;

    /** Optional nose facing override; null = use the block's facing. */
    @Nullable
    private Direction noseDir;

    /** Engine frequency cards (server-side): 2 slots per row - slot 2r = the
     *  engine's band A, slot 2r+1 = its band B. */
    private final ItemStackHandler engineFreq = new ItemStackHandler(CARD_SLOTS) {
        // Card changes in any slot flow into markUpdated for save and client sync.
        @Override
        protected void onContentsChanged(int slot) {
            markUpdated();
        }
    };

    /** Console-wide lights band: 2 frequency-card slots. */
    private final ItemStackHandler lightsFreq = new ItemStackHandler(2) {
        // Slot 0 is band A and slot 1 band B; lightsNetworkKey builds the lights link key from
        // them.
        @Override
        protected void onContentsChanged(int slot) {
            markUpdated();
        }
    };

    /** Frequency cards (server-side): 2 slots per channel - band pair. */
    private final ItemStackHandler frequencies = new ItemStackHandler(CHANNELS.length * 2) {
        // Channel c uses slots 2c (band A) and 2c+1 (band B), so the 18 channels need 36 slots.
        @Override
        protected void onContentsChanged(int slot) {
            markUpdated();
        }
    };

    /**
     * Creates no links here; transmitters and receivers are added only by the refresh methods on a
     * server level.
     */
    public VccMk2BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ------------------------------------------------------------------
    // accessors used by the menu / screen
    // ------------------------------------------------------------------

    public VccMk2CraftProfile profile() {
        return profile;
    }

    public boolean profileChosen() {
        return profileChosen;
    }

    public boolean armed() {
        return armed;
    }

    public boolean autoMode() {
        return autoMode;
    }

    public boolean assisted() {
        return assisted;
    }

    public ItemStackHandler cards() {
        return cards;
    }

    // ------------------------------------------------------------------
    // toggles
    // ------------------------------------------------------------------

    public void setProfile(VccMk2CraftProfile profile) {
        // A null profile is ignored; choosing a profile keeps role masks and cards as they are.
        if (profile == null) return;
        this.profile = profile;
        profileChosen = true;
        markUpdated();
    }

    /**
     * Disarming clears auto mode and then releases governors and removes transmitters; the visual
     * state and client sync follow the toggle either way.
     */
    public void toggleArmed() {
        armed = !armed;
        if (!armed) {
            autoMode = false;
            releaseOutputs(); // disarming releases every output
        }
        syncVisualState();
        markUpdated();
    }

    public void toggleAutoMode() {
        // Guard: turning auto mode on or off is refused while disarmed.
        if (!armed) return; // auto mode only on an armed console
        autoMode = !autoMode;
        markUpdated();
    }

    public void toggleStabilization() {
        assisted = !assisted;
        markUpdated();
    }

    /** Mirror {@link #armed} onto the block's {@link VccMk2Block#VISUAL_STATE} property. */
    private void syncVisualState() {
        // Only the server writes the block state; on the client, or before a level is attached,
        // this does nothing.
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        // The block may already have been replaced by another block, whose state has no
        // VISUAL_STATE property.
        if (!(state.getBlock() instanceof VccMk2Block)) return;
        VccMk2VisualState visual = armed ? VccMk2VisualState.ACTIVE : VccMk2VisualState.STANDBY;
        // 3 = update neighbours + send to clients
        if (state.getValue(VccMk2Block.VISUAL_STATE) != visual) {
            // Skipping an unchanged state avoids a needless block update and neighbour
            // notification every toggle.
            level.setBlock(worldPosition, state.setValue(VccMk2Block.VISUAL_STATE, visual), 3);
        }
    }

    /** Number of propeller slots that hold a bound propeller (regardless of governor). */
    public int boundPropellerCount() {
        // A propeller card that has no linked position counts as unbound, so this can be lower
        // than the number of cards installed.
        int count = 0;
        for (int row = 0; row < CARD_ROWS; row++) {
            if (linkedPos(propSlot(row), "FccPropellerCard") != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts governor cards that carry a linked position, with the same rule as
     * boundPropellerCount.
     */
    public int boundGovernorCount() {
        int count = 0;
        for (int row = 0; row < CARD_ROWS; row++) {
            if (linkedPos(govSlot(row), "FccGovernorCard") != null) {
                count++;
            }
        }
        return count;
    }

    /** Linked block position baked onto the card in the given slot. */
    @Nullable
    public BlockPos linkedPos(int slot, String cardId) {
        // Reads the position stored on the card under cardId; an empty slot, or a card with no
        // link, yields null.
        ItemStack stack = cards.getStackInSlot(slot);
        if (stack.isEmpty()) return null;
        return FlightCardData.get(stack, cardId).getLinkedPos();
    }

    // ------------------------------------------------------------------
    // on-contraption introspection
    // ------------------------------------------------------------------

    /** True when the console sits on a Sable sub-level. */
    public boolean isOnContraption() {
        // No level means no contraption to look up.
        if (level == null) return false;
        try {
            return SableBridge.subLevelAccessOf(this) != null;
        } catch (Throwable t) {
            // Any failure from the bridge, including one raised while linking to it, reads as not
            // on a contraption.
            return false;
        }
    }

    /** Rows that have at least one card loaded. */
    public int boundRowCount() {
        // A row counts once whether it holds one card or two, and unbound cards still count.
        int count = 0;
        for (int row = 0; row < CARD_ROWS; row++) {
            if (!cards.getStackInSlot(propSlot(row)).isEmpty()
                || !cards.getStackInSlot(govSlot(row)).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    // ------------------------------------------------------------------
    // role assignment API (used by the GUI buttons)
    // ------------------------------------------------------------------

    public int rowRoleMask(int row) {
        // Rows outside 0..7 report an empty mask rather than throwing.
        return row < 0 || row >= CARD_ROWS ? 0 : roleMasks[row];
    }

    public boolean hasRole(int row, VccMk2Role role) {
        // UNASSIGNED is never reported as held, even though toggleRole leaves masks free to hold
        // any bits.
        return role != null && role != VccMk2Role.UNASSIGNED && (rowRoleMask(row) & role.bit()) != 0;
    }

    /** Toggle a role on/off for a row - independent of every other role. */
    public void toggleRole(int row, VccMk2Role role) {
        // Out-of-range rows, null and UNASSIGNED are ignored, so only real role bits are ever
        // flipped.
        if (row < 0 || row >= CARD_ROWS || role == null || role == VccMk2Role.UNASSIGNED) return;
        // XOR flips just this role's bit: mask 0b0101 toggled with bit 0b0100 becomes 0b0001, and
        // toggling again restores it.
        roleMasks[row] ^= role.bit();
        markUpdated();
    }

    /** Clear every role from a row (engine unused). */
    public void clearRoles(int row) {
        // Skips the update when the row already has no roles, so no client sync is sent.
        if (row < 0 || row >= CARD_ROWS || roleMasks[row] == 0) return;
        roleMasks[row] = 0;
        markUpdated();
    }

    /** How many propeller-bearing rows carry a given role. */
    public int roleCount(VccMk2Role role) {
        int count = 0;
        for (int row = 0; row < CARD_ROWS; row++) {
            // Rows without a bound propeller are skipped, even if their mask still holds this
            // role.
            if (linkedPos(propSlot(row), "FccPropellerCard") == null) continue;
            if (hasRole(row, role)) count++;
        }
        return count;
    }

    /** Number of engines used by the assignment (have a propeller AND ≥1 role). */
    public int assignedEngineCount() {
        int count = 0;
        for (int row = 0; row < CARD_ROWS; row++) {
            // An engine counts only with a bound propeller and at least one role bit.
            if (linkedPos(propSlot(row), "FccPropellerCard") != null && roleMasks[row] != 0) {
                count++;
            }
        }
        return count;
    }

    /** Whether a row carries a bound governor card. */
    public boolean hasGovernor(int row) {
        // True only when the governor card carries a linked position, not merely when a card is
        // present.
        return linkedPos(govSlot(row), "FccGovernorCard") != null;
    }

    /** Engines assigned to ≥1 role but lacking a governor. */
    public int enginesMissingGovernor() {
        // Counts the rows that are bound and hold roles but lack a governor, whatever their engine
        // type.
        int count = 0;
        for (int row = 0; row < CARD_ROWS; row++) {
            if (linkedPos(propSlot(row), "FccPropellerCard") == null) continue;
            if (roleMasks[row] != 0 && !hasGovernor(row)) count++;
        }
        return count;
    }

    // -- redstone-driven engines (over a Create link) ----

    /** Engine type toggle. On = redstone-link engine: the row's governor card is
     *  returned to the player; off returns the row's engine frequency cards. */
    public boolean isRedstoneEngine(int row) {
        // Out-of-range rows read as governor engines.
        return row >= 0 && row < CARD_ROWS && redstoneEngine[row];
    }

    /**
     * No-op when the row is out of range or already in the requested mode; the row's role mask is
     * kept either way.
     */
    public void setRedstoneEngine(Player player, int row, boolean on) {
        if (row < 0 || row >= CARD_ROWS || redstoneEngine[row] == on) return;
        redstoneEngine[row] = on;
        if (on) {
            // Switching on takes the governor card out of the slot and returns it to the player,
            // since this row is now driven over a link.
            ItemStack gov = cards.getStackInSlot(govSlot(row));
            if (!gov.isEmpty()) { // a redstone engine has no governor to drive
                cards.setStackInSlot(govSlot(row), ItemStack.EMPTY);
                giveBack(player, gov);
            }
        } else {
            // Switching off returns both engine frequency cards, band A at slot 2r and band B at
            // slot 2r+1.
            for (int s = 0; s < 2; s++) { // leaving redstone mode returns the frequencies
                ItemStack freq = engineFreq.getStackInSlot(row * 2 + s);
                if (!freq.isEmpty()) {
                    engineFreq.setStackInSlot(row * 2 + s, ItemStack.EMPTY);
                    giveBack(player, freq);
                }
            }
        }
        markUpdated();
    }

    public ItemStackHandler engineFreq() {
        return engineFreq;
    }

    /**
     * slot = row*2 + band, so row 7 band 1 is slot 15; row 8 gives slot 16, which is out of range
     * and returns EMPTY.
     */
    public ItemStack engineFreqStack(int row, int band) {
        int slot = row * 2 + band;
        return slot >= 0 && slot < engineFreq.getSlots() ? engineFreq.getStackInSlot(slot) : ItemStack.EMPTY;
    }

    /**
     * One card in either band is enough, because engineRedstoneKey promotes a lone band B card to
     * band A.
     */
    public boolean hasEngineFreq(int row) {
        return !engineFreqStack(row, 0).isEmpty() || !engineFreqStack(row, 1).isEmpty();
    }

    /** Whether a row carries its actuation - a governor (RPM engines) or at least
     *  one engine frequency card (redstone engines). */
    public boolean hasOutput(int row) {
        // Picks the check that fits the row's engine type: frequency cards for redstone rows, a
        // bound governor otherwise.
        return isRedstoneEngine(row) ? hasEngineFreq(row) : hasGovernor(row);
    }

    /** Assigned engines with no actuation, for both engine types. */
    public int enginesMissingOutput() {
        // Like enginesMissingGovernor, but a redstone row counts as missing output only when it
        // holds no frequency card.
        int count = 0;
        for (int row = 0; row < CARD_ROWS; row++) {
            if (linkedPos(propSlot(row), "FccPropellerCard") == null) continue;
            if (roleMasks[row] != 0 && !hasOutput(row)) count++;
        }
        return count;
    }

    /**
     * setChanged rather than markUpdated: the new id is marked for save, but creating it sends no
     * client update of its own.
     */
    public UUID getOrCreateUuid() {
        if (uuid == null) {
            uuid = UUID.randomUUID();
            setChanged();
        }
        return uuid;
    }

    /** Control surface: each axis takes a -1..1 demand. */
    public void setAxisDemand(int axis, float value) {
        // Indices outside 0..5 are ignored; values are clamped, so 1.7 is stored as 1.0 and -3 as
        // -1.0.
        if (axis >= 0 && axis < AXIS_COUNT) {
            axisDemand[axis] = Math.max(-1f, Math.min(1f, value));
            // Once set, effectiveAxis falls back to these stored demands whenever no controller
            // ramp is active.
            controlsActive = true; // explicit input now drives the axes
            markUpdated();
        }
    }

    public float axisDemand(int axis) {
        // Returns the stored demand, not the effective value that includes controller ramps.
        return axis >= 0 && axis < AXIS_COUNT ? axisDemand[axis] : 0f;
    }

    public boolean handbrake() {
        return handbrake;
    }

    /**
     * Sets the flag and syncs only on a real change; tickOtomobil treats it as full brake.
     */
    public void setHandbrake(boolean on) {
        if (on != handbrake) {
            handbrake = on;
            markUpdated();
        }
    }

    // -- Otomobil drivetrain accessors / setters ---------------------------------

    public int gear() {
        return gear;
    }

    /**
     * Only P, R, N and D (0..3) are accepted; any other value is ignored rather than clamped.
     */
    public void setGear(int g) {
        if (g >= GEAR_PARK && g <= GEAR_DRIVE && g != gear) {
            gear = g;
            markUpdated();
        }
    }

    public int steerMode() {
        return steerMode;
    }

    public void setSteerMode(int mode) {
        // 4WS/crab need at least two steer axles; otherwise only normal steering.
        int m = Math.max(0, Math.min(mode, steerableAxleCount() >= 2 ? STEER_CRAB : STEER_FRONT));
        if (m != steerMode) {
            steerMode = m;
            markUpdated();
        }
    }

    /** Distinct steer-bound AXLES on the craft - wheels grouped by their
     *  position along the nose direction. What unlocks the advanced steer modes. */
    public int steerableAxleCount() {
        // Steer wheels are grouped by their exact forward offset, so two wheels side by side on
        // one axle count once, while offsets 3 and 2 count as two axles.
        java.util.Set<Integer> positions = new java.util.HashSet<>();
        BlockPos gb = getBlockPos();
        Direction nose = noseDirection();
        for (int row = 0; row < CARD_ROWS; row++) {
            // Only rows holding the STEER bit count; rows whose propeller card is unbound are
            // skipped as well.
            if ((roleMasks[row] & VccMk2Role.STEER.bit()) == 0) continue;
            BlockPos wp = linkedPos(propSlot(row), "FccPropellerCard");
            if (wp != null) positions.add(forwardOffset(wp, gb, nose));
        }
        return positions.size();
    }

    public int driveMode() {
        return driveMode;
    }

    public void setDriveMode(int mode) {
        // Clamped into 0..2, so 5 becomes DRIVE_4X4 and -1 becomes DRIVE_RWD.
        int m = Math.max(DRIVE_RWD, Math.min(mode, DRIVE_4X4));
        if (m != driveMode) {
            driveMode = m;
            markUpdated();
        }
    }

    public boolean midAxleDrive() {
        return midAxleDrive;
    }

    /**
     * The mid-axle flag matters only under 4x4, where driveWheelRpm reads it for wheels that are
     * neither front nor rear.
     */
    public void setMidAxleDrive(boolean on) {
        if (on != midAxleDrive) {
            midAxleDrive = on;
            markUpdated();
        }
    }

    public int diffMode() {
        return diffMode;
    }

    public void setDiffMode(int mode) {
        // Clamped into 0..2, so out-of-range requests land on the nearest mode.
        int m = Math.max(DIFF_OPEN, Math.min(mode, DIFF_FULL));
        if (m != diffMode) {
            diffMode = m;
            markUpdated();
        }
    }

    public boolean steerInvert() {
        return steerInvert;
    }

    public void setSteerInvert(boolean on) {
        if (on != steerInvert) {
            steerInvert = on;
            markUpdated();
        }
    }

    /** Signed LATERAL offset of a world position: + = craft-right, - = craft-left. */
    private static int lateralOffset(BlockPos pos, BlockPos origin, Direction nose) {
        // Projects the offset onto the nose direction rotated a quarter turn clockwise. With the
        // nose NORTH (step 0,0,-1) this is dx, so a wheel 2 blocks east gives +2; with the nose
        // EAST (step 1,0,0) it is dz, so south is positive.
        int dx = pos.getX() - origin.getX();
        int dz = pos.getZ() - origin.getZ();
        return dx * -nose.getStepZ() + dz * nose.getStepX();
    }

    // ------------------------------------------------------------------
    // server tick -- the drive system
    // ------------------------------------------------------------------

    public void serverTick() {
        // Runs only on a server level; the pattern binding gives the typed level to the helpers
        // below.
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Unpowered: release every owned governor and stop.
        boolean powered = feConsumer.serviceTick(armed);
        FePowerFx.handleTransition(level, getBlockPos(), feConsumer);
        if (!powered) {
            // Losing power releases governors and transmitters at once, so no wheel keeps its last
            // command.
            if (!ownedGovernors.isEmpty() || !redstoneTransmitters.isEmpty()) releaseOutputs();
            return;
        }

        // Sensor scan and fuel snapshot run while powered, even disarmed.
        if (sensors == null) {
            sensors = new VccMk2Sensors(this);
        }
        sensors.maybeScan(serverLevel.getGameTime());
        // Sensor scans and the fuel total keep running while powered but disarmed, so the screen
        // stays current.
        updateFuel(serverLevel);
        // Controller channels are read while powered, so a held arm button can arm a disarmed
        // console.
        refreshLinkedControllerReceivers(serverLevel);
        updateControllerRamps();
        processControllerToggles();

        if (!armed) {
            // Disarmed but powered: outputs are released once; after that the set is empty and
            // nothing more is done.
            if (!ownedGovernors.isEmpty()) {
                releaseOutputs();
            }
            return;
        }

        // Telemetry updates only while armed, so a disarmed console shows its last readout.
        updateTelemetry(serverLevel);
        // The lights band and the redstone engine rows transmit on Create's link network while armed.
        refreshRedstoneTransmitters(serverLevel);
        applyRedstoneOutputs(serverLevel);

        if (profile == VccMk2CraftProfile.OTOMOBIL) {
            tickOtomobil(serverLevel);
            return;
        }

        // Other profiles drive no governors here.
        if (!ownedGovernors.isEmpty()) {
            releaseOutputs();
        }
    }

    /**
     * Otomobil drivetrain: commanded wheel rpm from gear + throttle, steer wheels
     * set from the steer axis and steer mode, driven axles picked by the drive mode.
     */
    private void tickOtomobil(ServerLevel level) {
        // Governor commands need an owner id, so one is created on the first drive tick if none
        // exists.
        UUID actor = getOrCreateUuid();
        // Cleared first, so a row skipped this tick (no card, no role, no governor) reports 0
        // commanded and 0 applied.
        java.util.Arrays.fill(wheelCmdRpm, 0);
        java.util.Arrays.fill(wheelActRpm, 0);
        double accel = effectiveAxis(AXIS_THROTTLE);
        double steer = effectiveAxis(AXIS_YAW);
        boolean parked = gear == GEAR_PARK;
        // Only positive brake counts; with brake 0.03, no handbrake and gear D, demand is 0.03,
        // which is still under the 0.05 cut-off, so wheels keep driving.
        double brake = Math.max(0.0, effectiveAxis(AXIS_BRAKE));
        double demand = Math.max(Math.max(brake, handbrake ? 1.0 : 0.0), parked ? 1.0 : 0.0);
        // D gives +1, R gives -1, and P and N give 0, so they command 0 rpm even with throttle
        // applied.
        int gearSign = gear == GEAR_DRIVE ? 1 : (gear == GEAR_REVERSE ? -1 : 0);
        // Any braking over 0.05 zeroes the drive. Otherwise throttle 0.5 in D gives
        // round(0.5*1*256) = 128 rpm, and in R gives -128.
        int standardRpm = demand > 0.05 ? 0 : (int) Math.round(accel * gearSign * WHEEL_MAX_RPM);

        long now = level.getGameTime();
        // nose-relative axle positions: lower = REAR, higher = FRONT.
        Direction nose = noseDirection();
        BlockPos gb = getBlockPos();
        // Sentinels: while no steer or drive row exists, front stays at MIN_VALUE and rear at
        // MAX_VALUE, so later range tests admit every wheel as both front and rear.
        int frontSteerOff = Integer.MIN_VALUE, rearSteerOff = Integer.MAX_VALUE;
        int frontDriveOff = Integer.MIN_VALUE, rearDriveOff = Integer.MAX_VALUE;
        // First pass finds the frontmost and rearmost forward offsets of the steer rows and the
        // drive rows separately, so axles can be told apart in the second pass.
        for (int row = 0; row < CARD_ROWS; row++) {
            BlockPos wp = linkedPos(propSlot(row), "FccPropellerCard");
            if (wp == null) continue;
            int off = forwardOffset(wp, gb, nose);
            if ((roleMasks[row] & VccMk2Role.STEER.bit()) != 0) {
                frontSteerOff = Math.max(frontSteerOff, off);
                rearSteerOff = Math.min(rearSteerOff, off);
            }
            if ((roleMasks[row] & VccMk2Role.DRIVE.bit()) != 0) {
                frontDriveOff = Math.max(frontDriveOff, off);
                rearDriveOff = Math.min(rearDriveOff, off);
            }
        }

        // The steer mode is rechecked each tick, so a stored 4WS or crab falls back to front
        // steering after a steer axle is removed.
        int uSteer = steerableAxleCount() >= 2 ? steerMode : STEER_FRONT;
        // Collects the governors that accepted a command this tick; it becomes the new
        // ownedGovernors set at the end.
        java.util.Set<net.minecraft.core.BlockPos> driven = new java.util.LinkedHashSet<>();

        for (int row = 0; row < CARD_ROWS; row++) {
            BlockPos wPos = linkedPos(propSlot(row), "FccPropellerCard");
            if (wPos == null) continue;
            int assigned = roleMasks[row];
            if (assigned == 0) continue;
            boolean isDrive = (assigned & VccMk2Role.DRIVE.bit()) != 0;
            boolean isSteer = (assigned & VccMk2Role.STEER.bit()) != 0;
            int off = forwardOffset(wPos, gb, nose);
            // Redstone engine rows never command a governor; their drive goes over their link
            // transmitter instead.
            if (isDrive && !redstoneEngine[row]) {
                BlockPos gPos = linkedPos(govSlot(row), "FccGovernorCard");
                // The governor is looked up through the contraption bridge and must be an
                // RpmGovernorBE; otherwise the row is skipped and stays at 0.
                if (gPos != null && SableBridge.getBlockEntityOnContraption(level, gPos) instanceof RpmGovernorBE gov) {
                    int rpm = driveWheelRpm(standardRpm, wPos, off, frontDriveOff, rearDriveOff, steer, gb, nose);
                    wheelCmdRpm[row] = rpm;
                    // Only an accepted command marks the governor as driven and reads its applied
                    // rpm; a refused one is released below if this console owned it.
                    if (gov.setCommand(getBlockPos(), actor, rpm)) {
                        driven.add(gPos);
                        wheelActRpm[row] = gov.getAppliedRpm();
                    }
                }
            }
            if (isSteer) {
                // normal = front axle; 4ws = front axle plus the rear axle turning the
                // other way; crab = every steer wheel the same way.
                boolean atFront = off >= frontSteerOff - 1;
                boolean atRear = off <= rearSteerOff + 1;
                int active;
                if (uSteer == STEER_CRAB) active = 1;
                else if (uSteer == STEER_4WS) active = atFront ? 1 : (atRear ? -1 : 0);
                else active = atFront ? 1 : 0;
                // active is +1, -1 or 0 per wheel; in 4WS the rear axle's -1 turns it against the
                // front. steerInvert flips every wheel.
                double signed = (steerInvert ? -1.0 : 1.0) * steer * active;
                // Steer magnitude maps onto 0..15: steer 0.4 gives round(6.0) = 6, applied to the
                // first argument when positive and to the second when negative, with the other set
                // to 0.
                int mag = (int) Math.round(Math.min(1.0, Math.abs(signed)) * 15.0);
                WheelMountSteeringOverrides.setForTick(wPos, signed > 0 ? mag : 0, signed < 0 ? mag : 0, now);
            }
        }

        // release governors no longer driven this tick
        for (BlockPos gPos : ownedGovernors) {
            if (!driven.contains(gPos)) {
                releaseGovernor(level, gPos, actor);
            }
        }
        // The owned set is replaced rather than merged, so it always matches exactly the governors
        // that accepted a command this tick.
        ownedGovernors.clear();
        ownedGovernors.addAll(driven);
    }

    /** rpm for one drive wheel: 0 when the drive mode leaves its axle undriven; on an
     *  unlocked axle, wheels on the side the craft steers towards slow down. */
    private int driveWheelRpm(int rpm, BlockPos pos, int off, int frontOff, int rearOff, double steer,
            BlockPos origin, Direction nose) {
        // Same one-block tolerance as steering. With a single drive axle a wheel is both front and
        // rear, so RWD and FWD both drive it.
        boolean frontAxle = off >= frontOff - 1;
        boolean rearAxle = off <= rearOff + 1;
        boolean midAxle = !frontAxle && !rearAxle;
        boolean drives;
        switch (driveMode) {
            case DRIVE_RWD -> drives = rearAxle;
            case DRIVE_FWD -> drives = frontAxle;
            // Under 4x4, front and rear axles always drive; mid-axle wheels drive only when
            // midAxleDrive is on.
            default -> drives = !midAxle || midAxleDrive; // 4x4: rear+front (+mid if included)
        }
        if (!drives) return 0;
        int result = rpm;
        // Full locks every axle; DIFF_REAR locks only wheels on the rear axle; open leaves every
        // axle free to slow its inner wheels.
        boolean locked = diffMode == DIFF_FULL || (diffMode == DIFF_REAR && rearAxle);
        // Slowing applies only on an unlocked axle, with rpm other than 0 and steer over 0.1
        // either way.
        if (!locked && result != 0 && Math.abs(steer) > 0.1) {
            int lateral = lateralOffset(pos, origin, nose);
            boolean right = lateral > 0;
            // Positive steer makes right-side wheels (lateral > 0) the inner ones; negative steer
            // makes left-side wheels inner. Wheels on the centreline are never slowed.
            boolean inner = steer > 0.0 && right || steer < 0.0 && !right;
            if (inner && lateral != 0) {
                // Inner wheels lose up to 35%: 200 rpm with steer 0.6 gives round(200 * (1 -
                // 0.21)) = 158.
                result = (int) Math.round(result * (1.0 - 0.35 * Math.min(1.0, Math.abs(steer))));
            }
        }
        return result;
    }

    private void releaseGovernor(ServerLevel level, BlockPos pos, UUID owner) {
        // Releases only when the position still holds an RpmGovernorBE; release is keyed on the
        // owner id passed in.
        if (SableBridge.getBlockEntityOnContraption(level, pos) instanceof RpmGovernorBE gov) {
            gov.releaseOwnership(owner);
        }
    }

    /**
     * Without a server level or an owner id, no governor is told; the owned set is cleared either
     * way.
     */
    public void releaseOutputs() {
        if (level instanceof ServerLevel sl && uuid != null) {
            for (BlockPos pos : ownedGovernors) {
                if (SableBridge.getBlockEntityOnContraption(sl, pos) instanceof RpmGovernorBE gov) {
                    gov.releaseOwnership(uuid);
                }
            }
        }
        ownedGovernors.clear();
        // Only transmitters are removed here; controller receivers stay registered, so a held arm
        // button can still re-arm the console.
        removeAllRedstoneTransmitters();
    }

    // -- live drive telemetry (read by the screen) --------------------------------

    public float telemSpeed() {
        return telemSpeed;
    }

    public float telemHeading() {
        return telemHeading;
    }

    public float telemPitch() {
        return telemPitch;
    }

    public float telemRoll() {
        return telemRoll;
    }

    public float telemAltitude() {
        return telemAltitude;
    }

    public int telemRpm() {
        return telemRpm;
    }

    /** Latest commanded / applied rpm for a wheel row. */
    public int wheelCmdRpm(int row) {
        // Rows outside 0..7 read as 0 instead of throwing.
        return row >= 0 && row < CARD_ROWS ? wheelCmdRpm[row] : 0;
    }

    public int wheelActRpm(int row) {
        return row >= 0 && row < CARD_ROWS ? wheelActRpm[row] : 0;
    }

    /** Diesel fuel summed across nearby engine groups. */
    public float fuelAmount() {
        return telemFuelAmount;
    }

    public float fuelCapacity() {
        return telemFuelCapacity;
    }

    /** Every 20 ticks, totals the fuel of diesel engines within 5 chunks, counting
     *  each engine group once. */
    private void updateFuel(ServerLevel level) {
        long now = level.getGameTime();
        // Rescans at most once every 20 game ticks; the MIN_VALUE sentinel forces a scan on the
        // first call.
        if (lastFuelScan != Long.MIN_VALUE && now - lastFuelScan < 20L) return;
        lastFuelScan = now;
        float amount = 0f, capacity = 0f;
        try {
            // Scans only when the diesel compat layer reports itself available; otherwise the
            // total stays 0.
            if (com.alsator.compat.DieselCompat.isAvailable() && this.level != null) {
                java.util.List<BlockPos> sources = new java.util.ArrayList<>();
                // Shifting by 4 gives the chunk coordinate, and the radius of 5 walks an 11 by 11
                // square of 121 chunks centred on the console's chunk.
                int cx = worldPosition.getX() >> 4, cz = worldPosition.getZ() >> 4;
                int chunkRadius = 5;
                for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                    for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                        net.minecraft.world.level.chunk.LevelChunk chunk =
                                this.level.getChunkSource().getChunk(cx + dx, cz + dz, false);
                        if (chunk == null) continue;
                        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                            if (com.alsator.compat.DieselCompatHelper.isDieselEngineBlockEntity(chunk.getBlockEntity(pos))) {
                                sources.add(pos.immutable());
                            }
                        }
                    }
                }
                // Positions already covered by a counted engine's group go here, so each group is
                // read once.
                java.util.Set<BlockPos> clustered = new java.util.LinkedHashSet<>();
                for (BlockPos pos : sources) {
                    if (clustered.contains(pos)) continue;
                    BlockEntity source = this.level.getBlockEntity(pos);
                    if (source == null) continue;
                    net.minecraft.world.phys.AABB group =
                            com.alsator.compat.DieselCompatHelper.getDieselGroupBounds(source);
                    com.alsator.util.InstrumentSourceHelper.SourceReadout readout =
                            com.alsator.compat.DieselCompatHelper.readSource(source, null, true);
                    if (readout != null) {
                        amount += fuelMetric(readout, "fuel_amount");
                        capacity += fuelMetric(readout, "fuel_capacity");
                    }
                    if (group != null) {
                        // Every scanned engine whose block centre lies inside the group box is
                        // marked as covered, including the engine that was just read.
                        for (BlockPos candidate : sources) {
                            if (group.contains(candidate.getX() + 0.5, candidate.getY() + 0.5,
                                    candidate.getZ() + 0.5)) {
                                clustered.add(candidate);
                            }
                        }
                    } else {
                        // Without group bounds, only this engine itself is marked covered.
                        clustered.add(pos);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Syncs only when a total moves by more than 1 unit, so small changes between scans do not
        // send client updates.
        if (Math.abs(amount - telemFuelAmount) > 1f || Math.abs(capacity - telemFuelCapacity) > 1f) {
            telemFuelAmount = amount;
            telemFuelCapacity = capacity;
            markUpdated();
        }
    }

    private static float fuelMetric(com.alsator.util.InstrumentSourceHelper.SourceReadout r, String id) {
        // A metric missing from the readout counts as 0.
        com.alsator.util.InstrumentSourceHelper.MetricSample s =
                r.metrics().get(id);
        return s != null ? s.value() : 0f;
    }

    // -- sensor accessors / bind API ------------------------------------------------

    public int sensorState(int i) {
        // Indices outside 0..3 read as SENSOR_NONE.
        return i >= 0 && i < SENSOR_COUNT ? sensorState[i] : SENSOR_NONE;
    }

    @Nullable
    public BlockPos sensorManualPos(int i) {
        return i >= 0 && i < SENSOR_COUNT ? sensorManualPos[i] : null;
    }

    @Nullable
    public BlockPos sensorEffectivePos(int i) {
        if (i < 0 || i >= SENSOR_COUNT) return null;
        // A manual binding overrides the discovered position; with neither, the result is null.
        return sensorManualPos[i] != null ? sensorManualPos[i] : sensorAutoPos[i];
    }

    public boolean hasSensor(int i) {
        return sensorState(i) == SENSOR_CONNECTED;
    }

    public void setManualGimbalPos(@Nullable BlockPos pos) { bindSensor(SENSOR_GIMBAL, pos); }
    public void setManualAltitudePos(@Nullable BlockPos pos) { bindSensor(SENSOR_ALTITUDE, pos); }
    public void setManualVelocityPos(@Nullable BlockPos pos) { bindSensor(SENSOR_VELOCITY, pos); }
    public void setManualNavTablePos(@Nullable BlockPos pos) { bindSensor(SENSOR_NAVTABLE, pos); }
    public void clearSensor(int i) { bindSensor(i, null); }

    /**
     * Out-of-range indices are ignored; a null position clears the manual binding, so discovery
     * takes over again.
     */
    private void bindSensor(int i, @Nullable BlockPos pos) {
        if (i < 0 || i >= SENSOR_COUNT) return;
        sensorManualPos[i] = pos;
        // Force a scan so the new binding shows up right away.
        if (sensors != null && level instanceof ServerLevel sl) {
            sensors.forceScanNow();
            sensors.maybeScan(sl.getGameTime());
        }
        markUpdated();
    }

    /** Apply a completed sensor scan (server-side). Dirties only on change. */
    void applySensorScan(byte[] states, BlockPos[] probed) {
        boolean changed = false;
        for (int i = 0; i < SENSOR_COUNT; i++) {
            if (sensorState[i] != states[i]) {
                sensorState[i] = states[i];
                changed = true;
            }
            sensorAutoPos[i] = probed[i];
        }
        if (changed) markUpdated();
    }

    // ------------------------------------------------------------------
    // telemetry (speed = sub-level velocity; attitude = sub-level orientation)
    // ------------------------------------------------------------------

    private void updateTelemetry(ServerLevel level) {
        // Heading starts from the last value, so it holds steady when the craft is nearly still;
        // speed, pitch and roll start at 0.
        float speed = 0f, heading = telemHeading, pitch = 0f, roll = 0f;
        try {
            org.joml.Vector3d vel = SableBridge.linearVelocityWorld(this);
            if (vel != null) {
                double horizontal = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
                // Speed is the horizontal velocity times 72: velocity (0.1, 0, -0.1) has
                // horizontal length 0.1414, giving about 10.18.
                speed = (float) (horizontal * 72.0);
                // Below 0.02 horizontal velocity the direction is too noisy to use, so the
                // previous heading is kept.
                if (horizontal > 0.02) {
                    // 0 degrees is travel toward -Z and 90 toward +X: velocity (0.1, 0, -0.1)
                    // gives atan2(0.1, 0.1) = 45. The double modulo maps -90 onto 270.
                    heading = (float) ((Math.toDegrees(Math.atan2(vel.x, -vel.z)) % 360 + 360) % 360);
                }
            }
            org.joml.Quaterniond q = SableBridge.bodyOrientation(SableBridge.subLevelAccessOf(this));
            if (q != null) {
                org.joml.Vector3d nose = new org.joml.Vector3d(0, 0, 1);
                q.transform(nose);
                // The body's local +Z is rotated into world space, and pitch is the arcsine of its
                // Y component; clamping into -1..1 keeps asin from returning NaN.
                pitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, nose.y))));
                org.joml.Vector3d right = new org.joml.Vector3d(0, 1, 0);
                q.transform(right);
                // Roll comes from the rotated local +Y axis (held in right): how far it leans
                // toward X against Y.
                roll = (float) Math.toDegrees(Math.atan2(right.x, right.y));
            }
        } catch (Throwable ignored) {
        }
        // Mean applied rpm across the owned governors.
        int rpmSum = 0, rpmN = 0;
        // Mean absolute applied rpm over owned governors that still resolve: 100 and -51 give 151
        // / 2 = 75, using integer division.
        for (BlockPos pos : ownedGovernors) {
            if (SableBridge.getBlockEntityOnContraption(level, pos) instanceof RpmGovernorBE gov) {
                rpmSum += Math.abs(gov.getAppliedRpm());
                rpmN++;
            }
        }
        int rpm = rpmN > 0 ? rpmSum / rpmN : 0;
        // altitude = the console's Y
        float altitude = worldPosition.getY();
        telemSpeed = speed;
        telemHeading = heading;
        telemPitch = pitch;
        telemRoll = roll;
        telemAltitude = altitude;
        telemRpm = rpm;
        // sync the readout to clients at most every 4 ticks
        long now = level.getGameTime();
        // Client syncs for telemetry are limited to one every 4 game ticks; the local fields still
        // update every armed tick.
        if (lastTelemSync == Long.MIN_VALUE || now - lastTelemSync >= 4L) {
            lastTelemSync = now;
            markUpdated();
        }
    }

    // -- aux switches + lights band -------------------------------------------------

    private final boolean[] aux = new boolean[2];

    public boolean aux(int i) {
        // Indices outside 0..1 read as off.
        return i >= 0 && i < aux.length && aux[i];
    }

    public void setAux(int i, boolean on) {
        // Out-of-range indices and unchanged values are ignored, so the block updates only on a
        // real flip.
        if (i < 0 || i >= aux.length || aux[i] == on) return;
        aux[i] = on;
        markUpdated();
    }

    public ItemStackHandler lightsFreq() {
        return lightsFreq;
    }

    public ItemStack lightsFreqStack(int band) {
        // Bands outside 0..1 return EMPTY.
        return band >= 0 && band < lightsFreq.getSlots() ? lightsFreq.getStackInSlot(band) : ItemStack.EMPTY;
    }

    public boolean hasLightsFreq() {
        return !lightsFreqStack(0).isEmpty() || !lightsFreqStack(1).isEmpty();
    }

    public void assignLightsFreq(Player player, int band, int invIndex) {
        // Refused when the band is out of range or already holds a card, so a card is never
        // overwritten.
        if (band < 0 || band >= lightsFreq.getSlots() || !lightsFreq.getStackInSlot(band).isEmpty()) return;
        var items = player.getInventory().items;
        if (invIndex < 0 || invIndex >= items.size()) return;
        ItemStack src = items.get(invIndex);
        if (src.isEmpty()) return;
        // Exactly one item moves from the server's own copy of the player's main inventory; the
        // item type is not checked here. The slot write itself triggers markUpdated.
        ItemStack one = src.copyWithCount(1);
        src.shrink(1);
        lightsFreq.setStackInSlot(band, one);
    }

    public void returnLightsFreq(Player player, int band) {
        // The card goes back to the player's inventory, or is dropped at the player if it is full.
        if (band < 0 || band >= lightsFreq.getSlots()) return;
        ItemStack stack = lightsFreq.getStackInSlot(band);
        if (stack.isEmpty()) return;
        lightsFreq.setStackInSlot(band, ItemStack.EMPTY);
        giveBack(player, stack);
    }

    // ------------------------------------------------------------------
    // actuation - Create redstone link transmitters
    // ------------------------------------------------------------------

    /** Network key of the lights band; a lone band B card is used as band A. */
    @Nullable
    private Couple<RedstoneLinkNetworkHandler.Frequency> lightsNetworkKey() {
        ItemStack first = lightsFreqStack(0);
        ItemStack second = lightsFreqStack(1);
        if (first.isEmpty() && second.isEmpty()) return null;
        // A lone band B card is promoted to band A, so a card alone in either slot yields the same
        // key (card, empty).
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(first),
                RedstoneLinkNetworkHandler.Frequency.of(second));
    }

    /** Network key of a redstone engine row; null for governor rows or without cards. */
    @Nullable
    private Couple<RedstoneLinkNetworkHandler.Frequency> engineRedstoneKey(int row) {
        // Governor rows have no link key; a redstone row needs at least one engine frequency card.
        if (!isRedstoneEngine(row)) return null;
        ItemStack first = engineFreqStack(row, 0);
        ItemStack second = engineFreqStack(row, 1);
        if (first.isEmpty() && second.isEmpty()) return null;
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(first),
                RedstoneLinkNetworkHandler.Frequency.of(second));
    }

    /** Reconcile one transmitter for row -1 (the lights band) and each redstone engine row. */
    private void refreshRedstoneTransmitters(ServerLevel level) {
        // Rebuilds the set of rows that should have a transmitter: -1 for the lights band plus
        // each keyed redstone row.
        Set<Integer> live = new LinkedHashSet<>();
        registerTransmitter(level, -1, lightsNetworkKey(), live);
        for (int row = 0; row < CARD_ROWS; row++) {
            registerTransmitter(level, row, engineRedstoneKey(row), live);
        }
        // Stale rows are collected first and removed afterwards, because removal changes the map
        // being iterated.
        List<Integer> stale = new ArrayList<>();
        for (Integer row : redstoneTransmitters.keySet()) {
            if (!live.contains(row)) stale.add(row);
        }
        for (Integer row : stale) {
            removeRedstoneTransmitter(row);
        }
    }

    private void registerTransmitter(ServerLevel level, int row,
            @Nullable Couple<RedstoneLinkNetworkHandler.Frequency> key, Set<Integer> live) {
        // A null key means the row should have no transmitter, so it is left out of live and
        // removed afterwards.
        if (key == null) return;
        live.add(row);
        VccMk2RedstoneTransmitter existing = redstoneTransmitters.get(row);
        // An unchanged key keeps the existing transmitter and its staged strength; a changed key
        // replaces it.
        if (existing != null && existing.matches(key)) return;
        if (existing != null) removeRedstoneTransmitter(row);
        VccMk2RedstoneTransmitter transmitter = new VccMk2RedstoneTransmitter(row, key);
        redstoneTransmitters.put(row, transmitter);
        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, transmitter);
        } catch (RuntimeException | LinkageError e) {
            // If Create rejects the link, the entry is dropped so the next refresh tries again.
            redstoneTransmitters.remove(row);
        }
    }

    private void applyRedstoneOutputs(ServerLevel level) {
        // Iterates a copy so the map can change during network updates; only a changed strength
        // causes a network update.
        for (VccMk2RedstoneTransmitter transmitter : new ArrayList<>(redstoneTransmitters.values())) {
            if (!transmitter.setTransmittedStrength(redstoneDemandStrength(transmitter.row()))) continue;
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitter);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /** Output strength (0..15) for a row: the lights follow aux 0; an engine takes the
     *  largest demand among the axes its roles use, or aux 0 when it has no role. */
    private int redstoneDemandStrength(int row) {
        // The lights band (row -1) is either fully on at 15 or off, following aux 0.
        if (row < 0) return aux[0] ? 15 : 0;
        int mask = roleMasks[row];
        double demand;
        if (mask == 0) {
            // An engine with no roles acts as a plain switch on aux 0.
            demand = aux[0] ? 1.0 : 0.0;
        } else {
            // Each role adds the size of its axis and the largest wins: LIFT plus PITCH with
            // vertical -0.8 and pitch 0.3 gives 0.8, which maps to round(12.0) = 12.
            demand = 0.0;
            if ((mask & VccMk2Role.LIFT.bit()) != 0) {
                demand = Math.max(demand, Math.abs(effectiveAxis(AXIS_VERTICAL)));
            }
            if ((mask & (VccMk2Role.THRUST.bit() | VccMk2Role.DRIVE.bit())) != 0) {
                demand = Math.max(demand, Math.abs(effectiveAxis(AXIS_THROTTLE)));
            }
            if ((mask & (VccMk2Role.YAW.bit() | VccMk2Role.STEER.bit())) != 0) {
                demand = Math.max(demand, Math.abs(effectiveAxis(AXIS_YAW)));
            }
            if ((mask & VccMk2Role.PITCH.bit()) != 0) {
                demand = Math.max(demand, Math.abs(effectiveAxis(AXIS_PITCH)));
            }
            if ((mask & VccMk2Role.ROLL.bit()) != 0) {
                demand = Math.max(demand, Math.abs(effectiveAxis(AXIS_ROLL)));
            }
        }
        // Clamped into 0..1 and then scaled to a redstone strength of 0..15.
        return (int) Math.round(Math.min(1.0, Math.max(0.0, demand)) * 15.0);
    }

    private void removeRedstoneTransmitter(int row) {
        // Already-removed rows are a no-op.
        VccMk2RedstoneTransmitter transmitter = redstoneTransmitters.remove(row);
        if (transmitter == null) return;
        // Marked dead before leaving the network, so isAlive reports false even if the handler
        // still holds it.
        transmitter.markDead();
        if (level != null && !level.isClientSide) {
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, transmitter);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    // ------------------------------------------------------------------
    // frequency cards: band pair per channel
    // ------------------------------------------------------------------
    public ItemStackHandler frequencies() {
        return frequencies;
    }

    public ItemStack freqStack(int channel, int band) {
        // slot = channel*2 + band; indices that fall outside the 36 slots return EMPTY.
        int slot = channel * 2 + band;
        return slot >= 0 && slot < frequencies.getSlots() ? frequencies.getStackInSlot(slot) : ItemStack.EMPTY;
    }

    /** A channel is paired when both its band A and band B cards are in place. */
    public boolean channelPaired(int channel) {
        // Pairing needs both bands, though a single card is still enough to key a receiver.
        return !freqStack(channel, 0).isEmpty() && !freqStack(channel, 1).isEmpty();
    }

    /** Insert ONE frequency card (server).
     *  {@code slot} = the frequency band slot; {@code invIndex} = the PLAYER INVENTORY
     *  index the client picked the stack from - the server consumes from its own copy. */
    public void assignFreq(Player player, int slot, int invIndex) {
        // Refused when the slot is out of range or already filled, so an installed card is never
        // replaced.
        if (slot < 0 || slot >= frequencies.getSlots() || !frequencies.getStackInSlot(slot).isEmpty()) return;
        var items = player.getInventory().items;
        if (invIndex < 0 || invIndex >= items.size()) return;
        ItemStack src = items.get(invIndex);
        if (src.isEmpty()) return;
        // One item moves out of the server's copy of the player's inventory; any item is accepted.
        ItemStack one = src.copyWithCount(1);
        src.shrink(1);
        frequencies.setStackInSlot(slot, one);
    }

    public void returnFreq(Player player, int slot) {
        // Empty or out-of-range slots do nothing; otherwise the card returns to the player or is
        // dropped at the player.
        if (slot < 0 || slot >= frequencies.getSlots()) return;
        ItemStack stack = frequencies.getStackInSlot(slot);
        if (stack.isEmpty()) return;
        frequencies.setStackInSlot(slot, ItemStack.EMPTY);
        giveBack(player, stack);
    }

    public void bindAllCards(Player player) {
        for (int i = 0; i < CARD_SLOTS; i++) {
            // i / 2 is the row: governor slots of redstone engine rows stay empty.
            if (i % 2 == 1 && redstoneEngine[i / 2]) continue; // no gov slot on a redstone engine
            if (cards.getStackInSlot(i).isEmpty()) {
                // Pulls the first matching card of the right kind from anywhere in the inventory,
                // bound or not; filled slots are left alone.
                ItemStack card = pullCard(player, i % 2 == 0);
                if (!card.isEmpty()) {
                    cards.setStackInSlot(i, card);
                }
            }
        }
    }

    public void clearAllCards(Player player) {
        // Returns every propeller and governor card, then every engine frequency card; controller
        // and lights frequency cards stay installed.
        for (int i = 0; i < CARD_SLOTS; i++) {
            ItemStack card = cards.getStackInSlot(i);
            if (!card.isEmpty()) {
                cards.setStackInSlot(i, ItemStack.EMPTY);
                giveBack(player, card);
            }
        }
        for (int s = 0; s < engineFreq.getSlots(); s++) { // engine frequencies too
            ItemStack freq = engineFreq.getStackInSlot(s);
            if (!freq.isEmpty()) {
                engineFreq.setStackInSlot(s, ItemStack.EMPTY);
                giveBack(player, freq);
            }
        }
        // Every row goes back to no roles and governor-driven, matching a console with no cards.
        for (int row = 0; row < CARD_ROWS; row++) {
            roleMasks[row] = 0;
            redstoneEngine[row] = false;
        }
    }

    private ItemStack pullCard(Player player, boolean wantPropeller) {
        Inventory inv = player.getInventory();
        // Scans every slot of the inventory container in index order and takes one item from the
        // first stack of the wanted card kind.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack candidate = inv.getItem(i);
            if (candidate.isEmpty()) continue;
            if (wantPropeller ? candidate.getItem() instanceof PropellerCardItem
                : candidate.getItem() instanceof GovernorCardItem) {
                ItemStack taken = candidate.copyWithCount(1);
                candidate.shrink(1);
                return taken;
            }
        }
        return ItemStack.EMPTY;
    }

    private void giveBack(Player player, ItemStack stack) {
        // Inventory.add returns false when the stack does not fully fit; the rest is then dropped
        // at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    @Override
    public void setRemoved() {
        removeAllRedstoneTransmitters();
        removeAllLinkedControllerReceivers();
        super.setRemoved();
    }

    private void removeAllRedstoneTransmitters() {
        for (Integer row : new java.util.ArrayList<>(redstoneTransmitters.keySet())) {
            removeRedstoneTransmitter(row);
        }
    }

    /** Outputting redstone link for one row (-1 = lights band). */
    private final class VccMk2RedstoneTransmitter implements IRedstoneLinkable {
        private final int row;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private int strength;
        private boolean alive = true;

        VccMk2RedstoneTransmitter(int row, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
            this.row = row;
            this.key = key;
        }

        int row() {
            return row;
        }

        boolean matches(Couple<RedstoneLinkNetworkHandler.Frequency> other) {
            // Keys are compared by value, so a transmitter built from equal frequency cards counts
            // as the same link.
            return key.equals(other);
        }

        /** Stage a new output strength. Returns {@code true} when the strength
         *  actually CHANGED; a repeat of the same strength returns {@code false}. */
        boolean setTransmittedStrength(int next) {
            // Clamped into 0..15 first: 20 is staged as 15, and a repeat of 15 then returns false.
            int clamped = Math.max(0, Math.min(15, next));
            if (strength == clamped) return false;
            strength = clamped;
            return true;
        }

        void markDead() {
            alive = false;
        }

        @Override
        public int getTransmittedStrength() {
            return strength;
        }

        @Override
        public void setReceivedStrength(int power) {
        }

        @Override
        public boolean isListening() {
            return false;
        }

        @Override
        public boolean isAlive() {
            // Dies as soon as it is marked dead, the console is removed, or the level is
            // client-side or absent.
            if (!alive || isRemoved() || level == null || level.isClientSide) return false;
            // Also dies once its cards no longer justify it: the lights row needs a lights card
            // and an engine row must still be a redstone engine.
            return row < 0 ? hasLightsFreq() : isRedstoneEngine(row);
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return key;
        }

        @Override
        public BlockPos getLocation() {
            return getBlockPos();
        }
    }

    // ------------------------------------------------------------------
    // linked controller input
    // ------------------------------------------------------------------

    private int ch(int channel) {
        // Channels outside the table read as 0.
        return channel >= 0 && channel < channelStrength.length ? channelStrength[channel] : 0;
    }

    /** Ramped controller input while a controller button is held or the ramp has not
     *  settled; otherwise the stored axis demand, once any input was given. */
    private float effectiveAxis(int axis) {
        if (controllerButtonForAxis(axis) || Math.abs(rampedCtl[axis]) > 0.02f) {
            return rampedCtl[axis];
        }
        return controlsActive ? axisDemand[axis] : 0f;
    }

    /** Whether any controller channel feeding the axis is currently held. */
    private boolean controllerButtonForAxis(int axis) {
        // Ground craft use channel 0 alone for throttle and channel 1 as brake; aircraft use
        // channels 0/1 for throttle and channel 10 for brake.
        boolean ground = profile.isGround();
        return switch (axis) {
            case AXIS_THROTTLE -> ground ? ch(0) > 0 : ch(0) > 0 || ch(1) > 0;
            case AXIS_YAW -> ch(2) > 0 || ch(3) > 0;
            case AXIS_VERTICAL -> ch(4) > 0 || ch(5) > 0;
            case AXIS_PITCH -> ch(6) > 0 || ch(7) > 0;
            case AXIS_ROLL -> ch(8) > 0 || ch(9) > 0;
            case AXIS_BRAKE -> ground ? ch(1) > 0 : ch(10) > 0;
            default -> false;
        };
    }

    /** Move each ramped axis toward its channel target by 1/rampTicks per call. Ground
     *  craft use channel 0 as throttle and channel 1 as brake. */
    private void updateControllerRamps() {
        // rampTicks below 1 is treated as 1, so the step never exceeds a full jump.
        float step = 1f / Math.max(1, rampTicks);
        if (profile.isGround()) {
            // Ground throttle only ramps toward 0..1; reverse comes from the gear, not from
            // channel 1.
            rampToward(AXIS_THROTTLE, ch(0) / 15f, step);
            rampToward(AXIS_BRAKE, ch(1) / 15f, step);
            rampToward(AXIS_YAW, (ch(3) - ch(2)) / 15f, step);
        } else {
            // Each aircraft axis targets the first channel minus the second, over 15; strengths 15
            // and 0 give +1.
            rampToward(AXIS_THROTTLE, (ch(0) - ch(1)) / 15f, step);
            rampToward(AXIS_YAW, (ch(3) - ch(2)) / 15f, step);
            rampToward(AXIS_VERTICAL, (ch(4) - ch(5)) / 15f, step);
            rampToward(AXIS_PITCH, (ch(6) - ch(7)) / 15f, step);
            // Roll targets channel 9 minus channel 8, the reverse order of the other axes.
            rampToward(AXIS_ROLL, (ch(9) - ch(8)) / 15f, step);
            rampToward(AXIS_BRAKE, ch(10) / 15f, step);
        }
    }

    /**
     * Moves at most one step toward the target without overshooting: value 0.9, target 1 and step
     * 0.125 land exactly on 1.0.
     */
    private void rampToward(int axis, float target, float step) {
        float value = rampedCtl[axis];
        if (value < target) {
            value = Math.min(target, value + step);
        } else if (value > target) {
            value = Math.max(target, value - step);
        }
        rampedCtl[axis] = Math.max(-1f, Math.min(1f, value));
    }

    /** Rising edges on the arm / mode / stab / aux channels flip their toggles. */
    private void processControllerToggles() {
        // The arm toggle runs first, so an arm edge and a mode edge in the same call can arm and
        // then enter auto mode.
        if (risingEdge(11)) toggleArmed();
        // risingEdge(12) runs before the armed check, so the channel's held state is still
        // recorded while disarmed.
        if (risingEdge(12) && armed) toggleAutoMode();
        if (risingEdge(13)) toggleStabilization();
        if (risingEdge(14)) setAux(0, !aux(0));
        if (risingEdge(15)) setAux(1, !aux(1));
    }

    /**
     * True only on the first call that sees the channel held after a call that saw it released.
     */
    private boolean risingEdge(int channel) {
        boolean now = ch(channel) > 0;
        boolean before = prevToggle[channel];
        prevToggle[channel] = now;
        return now && !before;
    }

    /** Network key of a controller channel; a lone band B card is used as band A. */
    @Nullable
    private Couple<RedstoneLinkNetworkHandler.Frequency> channelNetworkKey(int channel) {
        // A lone band B card is promoted to band A, as with the engine and lights keys.
        ItemStack first = freqStack(channel, 0);
        ItemStack second = freqStack(channel, 1);
        if (first.isEmpty() && second.isEmpty()) return null;
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(first),
                RedstoneLinkNetworkHandler.Frequency.of(second));
    }

    /**
     * Same rule as for transmitters: keep receivers whose key is unchanged, replace changed ones,
     * register new ones, then remove channels with no key.
     */
    private void refreshLinkedControllerReceivers(ServerLevel level) {
        Set<Integer> live = new LinkedHashSet<>();
        for (int i = 0; i < CHANNELS.length; i++) {
            Couple<RedstoneLinkNetworkHandler.Frequency> key = channelNetworkKey(i);
            if (key == null) continue;
            live.add(i);
            VccMk2LinkedControllerReceiver existing = linkedReceivers.get(i);
            if (existing != null && existing.matches(key)) continue;
            if (existing != null) removeLinkedControllerReceiver(i);
            VccMk2LinkedControllerReceiver receiver = new VccMk2LinkedControllerReceiver(i, key);
            linkedReceivers.put(i, receiver);
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
            } catch (RuntimeException | LinkageError e) {
                // A failed registration leaves no map entry, so the next refresh retries.
                linkedReceivers.remove(i);
            }
        }
        List<Integer> stale = new ArrayList<>();
        for (Integer channel : linkedReceivers.keySet()) {
            if (!live.contains(channel)) stale.add(channel);
        }
        for (Integer channel : stale) {
            removeLinkedControllerReceiver(channel);
        }
    }

    private void removeLinkedControllerReceiver(int channel) {
        VccMk2LinkedControllerReceiver receiver = linkedReceivers.remove(channel);
        // The channel's strength is zeroed even when no receiver was registered, so a held value
        // cannot outlive its frequency cards.
        if (channel >= 0 && channel < channelStrength.length) {
            channelStrength[channel] = 0;
        }
        if (receiver == null) return;
        receiver.markDead();
        if (level != null && !level.isClientSide) {
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    private void removeAllLinkedControllerReceivers() {
        // Iterates a copy of the keys because each removal changes the map.
        for (Integer channel : new ArrayList<>(linkedReceivers.keySet())) {
            removeLinkedControllerReceiver(channel);
        }
        // Every channel is zeroed afterwards, including ones that never had a receiver.
        for (int i = 0; i < channelStrength.length; i++) {
            channelStrength[i] = 0;
        }
    }

    /** Listening redstone link for one controller channel. */
    private final class VccMk2LinkedControllerReceiver implements IRedstoneLinkable {
        private final int channel;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private boolean alive = true;

        VccMk2LinkedControllerReceiver(int channel, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
            this.channel = channel;
            this.key = key;
        }

        boolean matches(Couple<RedstoneLinkNetworkHandler.Frequency> other) {
            return key.equals(other);
        }

        void markDead() {
            alive = false;
        }

        @Override
        public int getTransmittedStrength() {
            // A receiver transmits nothing.
            return 0;
        }

        @Override
        public void setReceivedStrength(int power) {
            if (channel >= 0 && channel < channelStrength.length) {
                // Strength arrives clamped into 0..15, the range ch() and the ramp divisions by 15
                // assume.
                channelStrength[channel] = Math.max(0, Math.min(15, power));
            }
        }

        @Override
        public boolean isListening() {
            return true;
        }

        @Override
        public boolean isAlive() {
            // Stays alive until marked dead, removed, or placed in a non-server level.
            return alive && !isRemoved() && level != null && !level.isClientSide;
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return key;
        }

        @Override
        public BlockPos getLocation() {
            return getBlockPos();
        }
    }

    // ------------------------------------------------------------------
    // auto-assignment
    // ------------------------------------------------------------------

    /** Classify every bound row: ground craft drive (front axle also steers); aircraft
     *  classify from the propeller's thrust axis. */
    public void autoAssignRoles() {
        // Server only; masks are overwritten, so toggles made by hand are lost.
        if (level == null || level.isClientSide) return;
        boolean ground = profile.isGround();
        for (int row = 0; row < CARD_ROWS; row++) {
            BlockPos propPos = linkedPos(propSlot(row), "FccPropellerCard");
            // Rows without a bound propeller lose all their roles.
            if (propPos == null) {
                roleMasks[row] = 0;
                continue;
            }
            // Ground craft give every bound row DRIVE; aircraft get the role read from the
            // propeller's thrust axis.
            roleMasks[row] = ground ? VccMk2Role.DRIVE.bit() : maskFor(detectAircraftRole(propPos));
        }
        if (ground) assignFrontAxleSteer();
        markUpdated();
    }

    private static int maskFor(VccMk2Role role) {
        // UNASSIGNED and null map to an empty mask.
        return role == null || role == VccMk2Role.UNASSIGNED ? 0 : role.bit();
    }

    /** Thrust-axis classification (vertical = lift, else thrust), with the profile as fallback. */
    private VccMk2Role detectAircraftRole(BlockPos propPos) {
        try {
            SableBridge.PropData readback = SableBridge.readProp(
                SableBridge.getBlockEntityOnContraption(level, propPos));
            if (readback != null && readback.thrustDirLocal() != null) {
                org.joml.Vector3d axis = readback.thrustDirLocal();
                double ax = Math.abs(axis.x);
                double ay = Math.abs(axis.y);
                double az = Math.abs(axis.z);
                // The largest component of the thrust axis wins, and ties go to LIFT: (0.2, 0.9,
                // 0.1) and (0.7, 0.7, 0) both classify as LIFT, while (0.9, 0.3, 0) classifies as
                // THRUST.
                return ay >= ax && ay >= az ? VccMk2Role.LIFT : VccMk2Role.THRUST;
            }
        } catch (Throwable ignored) {
        }
        // Reached when the bridge gives no thrust axis or throws; profiles not listed, AIRSHIP
        // among them, get no role.
        return switch (profile) {
            case MULTIROTOR -> VccMk2Role.LIFT;
            case PLANE, BOAT, VTOL -> VccMk2Role.THRUST;
            default -> VccMk2Role.UNASSIGNED;
        };
    }

    /** Ground craft steer the FRONT axle: add the steer role to the rows nearest the
     *  nose, measured against the console position. */
    private void assignFrontAxleSteer() {
        BlockPos origin = getBlockPos();
        Direction nose = noseDirection();
        // Finds the forward offset of the frontmost bound wheel; with none bound nothing changes.
        int best = Integer.MIN_VALUE;
        for (int row = 0; row < CARD_ROWS; row++) {
            BlockPos wheel = linkedPos(propSlot(row), "FccPropellerCard");
            if (wheel != null) best = Math.max(best, forwardOffset(wheel, origin, nose));
        }
        if (best == Integer.MIN_VALUE) return;
        for (int row = 0; row < CARD_ROWS; row++) {
            BlockPos wheel = linkedPos(propSlot(row), "FccPropellerCard");
            // Rows within one block of the front get STEER as well: with offsets 3, 3, -2 and -2
            // the two rows at 3 steer, and a row at 2 would too.
            if (wheel != null && forwardOffset(wheel, origin, nose) >= best - 1) {
                // added on top of the drive role, never replacing it
                roleMasks[row] |= VccMk2Role.STEER.bit();
            }
        }
    }

    /** Signed distance of a world position along the nose direction relative to the
     *  console - the wheel's place on the wheelbase axis. */
    private static int forwardOffset(BlockPos pos, BlockPos origin, Direction nose) {
        // Dot product of the horizontal offset with the nose step: with the nose NORTH (step z
        // -1), a wheel 3 blocks toward -Z gives +3, meaning ahead of the console.
        return (pos.getX() - origin.getX()) * nose.getStepX()
            + (pos.getZ() - origin.getZ()) * nose.getStepZ();
    }

    /** Craft forward direction: the override if set, else the block's facing. */
    public Direction noseDirection() {
        if (noseDir != null) return noseDir;
        BlockState state = getBlockState();
        // Falls back to NORTH when the block is no longer a VccMk2Block and so has no FACING
        // property.
        return state.getBlock() instanceof VccMk2Block
            ? state.getValue(VccMk2Block.FACING)
            : Direction.NORTH;
    }

    /** GUI button: rotate the nose one notch clockwise. */
    public void rotateNose() {
        // Rotates from the effective direction, so NORTH goes to EAST, SOUTH and WEST. Once set,
        // the override no longer follows the block's facing.
        noseDir = noseDirection().getClockWise();
        markUpdated();
    }

    // ------------------------------------------------------------------
    // card binding - player inventory <-> console card slots
    // ------------------------------------------------------------------

    /**
     * Click a card slot: remove the installed card back to the player, or pull a matching
     * card from the player inventory into the empty slot.
     */
    public void toggleCardSlot(Player player, int slot) {
        if (slot < 0 || slot >= CARD_SLOTS) return;
        // An installed card is removed; only an empty slot pulls a card from the player.
        ItemStack installed = cards.getStackInSlot(slot);
        if (!installed.isEmpty()) {
            // removing a propeller card clears the row's roles
            cards.setStackInSlot(slot, ItemStack.EMPTY);
            // Only removing a propeller card clears the row's roles; removing a governor keeps
            // them.
            if (slot % 2 == 0) roleMasks[slot / 2] = 0;
            giveBack(player, installed);
        } else {
            // Even slots pull a propeller card and odd slots a governor card, taking the first one
            // found.
            ItemStack card = pullCard(player, slot % 2 == 0);
            if (!card.isEmpty()) {
                cards.setStackInSlot(slot, card);
            }
        }
    }

    /**
     * Insert ONE card (server). {@code slot} is the row slot (2r prop / 2r+1 gov);
     * {@code invIndex} is the PLAYER INVENTORY index the client picked - the server
     * consumes from its own copy and re-validates the row type.
     */
    public void placeCardInSlot(Player player, int slot, int invIndex) {
        // Refused when the slot is out of range or already filled.
        if (slot < 0 || slot >= CARD_SLOTS || !cards.getStackInSlot(slot).isEmpty()) return;
        var items = player.getInventory().items;
        if (invIndex < 0 || invIndex >= items.size()) return;
        ItemStack src = items.get(invIndex);
        if (src.isEmpty()) return;
        // The card type is checked again here because setStackInSlot does not pass through
        // isItemValid.
        if (slot % 2 == 0 ? !(src.getItem() instanceof PropellerCardItem)
            : !(src.getItem() instanceof GovernorCardItem)) return;
        // Exactly one item leaves the server's copy of the selected inventory stack.
        ItemStack one = src.copyWithCount(1);
        src.shrink(1);
        cards.setStackInSlot(slot, one);
    }

    // ------------------------------------------------------------------
    // NBT / sync
    // ------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putString("Profile", profile.getSerializedName());
        tag.putBoolean("ProfileChosen", profileChosen);
        tag.putBoolean("Armed", armed);
        tag.putBoolean("AutoMode", autoMode);
        tag.putBoolean("Assisted", assisted);
        // Saved as a copy of the array, so later changes to roleMasks cannot alter the tag.
        tag.putIntArray("RoleMasks", roleMasks.clone());
        // One bit per row, bit r for row r; 8 rows fit easily in the long.
        long engineBits = 0L;
        for (int row = 0; row < CARD_ROWS; row++) {
            if (redstoneEngine[row]) engineBits |= 1L << row;
        }
        tag.putLong("EngineRedstone", engineBits);
        tag.putInt("Gear", gear);
        tag.putInt("SteerMode", steerMode);
        tag.putInt("DriveMode", driveMode);
        tag.putBoolean("MidAxle", midAxleDrive);
        tag.putInt("DiffMode", diffMode);
        tag.putBoolean("SteerInvert", steerInvert);
        tag.putBoolean("Handbrake", handbrake);
        // Only four axes are written; the pitch and roll demands are not part of the tag.
        float[] demand = axisDemand.clone();
        tag.putFloat("AxThr", demand[AXIS_THROTTLE]);
        tag.putFloat("AxYaw", demand[AXIS_YAW]);
        tag.putFloat("AxVert", demand[AXIS_VERTICAL]);
        tag.putFloat("AxBrk", demand[AXIS_BRAKE]);
        // Absent until a drive tick or getOrCreateUuid first creates the id.
        if (uuid != null) {
            tag.putUUID("Uuid", uuid);
        }
        if (noseDir != null) {
            // Stored as the 2D data value, which from2DDataValue reads back in loadAdditional.
            tag.putByte("Nose", (byte) noseDir.get2DDataValue());
        }
        tag.put("Cards", cards.serializeNBT(provider));
        tag.put("Freq", frequencies.serializeNBT(provider));
        tag.put("EngineFreq", engineFreq.serializeNBT(provider));
        tag.put("LightsFreq", lightsFreq.serializeNBT(provider));
        // Telemetry and wheel rpm are saved too, because this tag doubles as the client update
        // payload.
        tag.putFloat("TSpd", telemSpeed);
        tag.putFloat("THdg", telemHeading);
        tag.putFloat("TPit", telemPitch);
        tag.putFloat("TRol", telemRoll);
        tag.putFloat("TAlt", telemAltitude);
        tag.putInt("TRpm", telemRpm);
        for (int i = 0; i < SENSOR_COUNT; i++) {
            // Positions are packed as longs and written only when set; a missing key reads back as
            // null.
            if (sensorManualPos[i] != null) tag.putLong("SenM" + i, sensorManualPos[i].asLong());
            if (sensorAutoPos[i] != null) tag.putLong("SenA" + i, sensorAutoPos[i].asLong());
        }
        tag.putByteArray("SenState", sensorState.clone());
        tag.putFloat("FuelA", telemFuelAmount);
        tag.putFloat("FuelC", telemFuelCapacity);
        tag.putIntArray("WheelCmd", wheelCmdRpm.clone());
        tag.putIntArray("WheelAct", wheelActRpm.clone());
        feConsumer.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // The FE consumer reads its own keys from the same tag.
        feConsumer.load(tag);
        profile = profileFromName(tag.getString("Profile"));
        profileChosen = tag.getBoolean("ProfileChosen");
        armed = tag.getBoolean("Armed");
        autoMode = tag.getBoolean("AutoMode");
        // A missing key means assisted, the field's default.
        assisted = !tag.contains("Assisted") || tag.getBoolean("Assisted");
        // Without a RoleMasks key the current masks are kept; a shorter array pads the remaining
        // rows with 0.
        if (tag.contains("RoleMasks")) {
            int[] masks = tag.getIntArray("RoleMasks");
            for (int row = 0; row < CARD_ROWS; row++) {
                roleMasks[row] = row < masks.length ? masks[row] : 0;
            }
        }
        long engineBits = tag.getLong("EngineRedstone");
        for (int row = 0; row < CARD_ROWS; row++) {
            // Row r is a redstone engine when bit r is set; a missing key reads as 0, so every row
            // is governor-driven.
            redstoneEngine[row] = (engineBits & 1L << row) != 0L;
        }
        // Defaults for older tags: gear D, 4x4 drive and mid-axle drive on; steer mode, diff mode,
        // invert and handbrake default to 0 or false.
        gear = tag.contains("Gear") ? tag.getInt("Gear") : GEAR_DRIVE;
        steerMode = tag.getInt("SteerMode");
        driveMode = tag.contains("DriveMode") ? tag.getInt("DriveMode") : DRIVE_4X4;
        midAxleDrive = !tag.contains("MidAxle") || tag.getBoolean("MidAxle");
        diffMode = tag.getInt("DiffMode");
        steerInvert = tag.getBoolean("SteerInvert");
        handbrake = tag.getBoolean("Handbrake");
        axisDemand[AXIS_THROTTLE] = tag.getFloat("AxThr");
        axisDemand[AXIS_YAW] = tag.getFloat("AxYaw");
        axisDemand[AXIS_VERTICAL] = tag.getFloat("AxVert");
        axisDemand[AXIS_BRAKE] = tag.getFloat("AxBrk");
        // Whether the loaded axis demands take effect comes from the common config, not from the
        // tag, so after any load or client update the stored demands may stay inactive until new
        // input arrives.
        controlsActive = ModConfiguration.COMMON.vccPersistControlsOnLoad.get();
        // A tag without Uuid clears the id, so governors are then neither commanded nor released
        // under the earlier id until a new one is made.
        uuid = tag.hasUUID("Uuid") ? tag.getUUID("Uuid") : null;
        noseDir = tag.contains("Nose") ? Direction.from2DDataValue(tag.getByte("Nose")) : null;
        // Each inventory is replaced only when its key is present; otherwise it keeps its
        // contents.
        if (tag.contains("Cards")) {
            cards.deserializeNBT(provider, tag.getCompound("Cards"));
        }
        if (tag.contains("Freq")) {
            frequencies.deserializeNBT(provider, tag.getCompound("Freq"));
        }
        if (tag.contains("EngineFreq")) {
            engineFreq.deserializeNBT(provider, tag.getCompound("EngineFreq"));
        }
        if (tag.contains("LightsFreq")) {
            lightsFreq.deserializeNBT(provider, tag.getCompound("LightsFreq"));
        }
        telemSpeed = tag.getFloat("TSpd");
        telemHeading = tag.getFloat("THdg");
        telemPitch = tag.getFloat("TPit");
        telemRoll = tag.getFloat("TRol");
        telemAltitude = tag.getFloat("TAlt");
        telemRpm = tag.getInt("TRpm");
        for (int i = 0; i < SENSOR_COUNT; i++) {
            // Every slot is overwritten, so a missing key clears a binding rather than keeping it.
            sensorManualPos[i] = tag.contains("SenM" + i) ? BlockPos.of(tag.getLong("SenM" + i)) : null;
            sensorAutoPos[i] = tag.contains("SenA" + i) ? BlockPos.of(tag.getLong("SenA" + i)) : null;
        }
        if (tag.contains("SenState")) {
            // A shorter array pads the rest with SENSOR_NONE (0).
            byte[] states = tag.getByteArray("SenState");
            for (int i = 0; i < SENSOR_COUNT; i++) {
                sensorState[i] = i < states.length ? states[i] : (byte) 0;
            }
        }
        telemFuelAmount = tag.getFloat("FuelA");
        telemFuelCapacity = tag.getFloat("FuelC");
        if (tag.contains("WheelCmd")) {
            // A shorter array pads the remaining rows with 0 rpm.
            int[] cmd = tag.getIntArray("WheelCmd");
            for (int row = 0; row < CARD_ROWS; row++) {
                wheelCmdRpm[row] = row < cmd.length ? cmd[row] : 0;
            }
        }
        if (tag.contains("WheelAct")) {
            int[] act = tag.getIntArray("WheelAct");
            for (int row = 0; row < CARD_ROWS; row++) {
                wheelActRpm[row] = row < act.length ? act[row] : 0;
            }
        }
    }

    private static VccMk2CraftProfile profileFromName(String name) {
        // Matches by serialized name; an unknown or empty name falls back to AIRSHIP.
        for (VccMk2CraftProfile candidate : VccMk2CraftProfile.values()) {
            if (candidate.getSerializedName().equals(name)) return candidate;
        }
        return VccMk2CraftProfile.AIRSHIP;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // The full saved state, inventories included, goes into the update tag, so the client
        // screen sees cards, roles and telemetry.
        CompoundTag tag = super.getUpdateTag(provider);
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Read straight into loadAdditional, so the client applies the same defaults and padding
        // rules as a world load.
        loadAdditional(tag, provider);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from this block entity's update tag, so the client receives exactly
        // what saveAdditional writes.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void markUpdated() {
        // setChanged marks the chunk for saving; on the server, sendBlockUpdated then pushes the
        // update packet to clients.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public void dropContents() {
        if (level == null) return;
        // Drops the stacks of all four handlers at the console's position.
        for (int i = 0; i < cards.getSlots(); i++) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                    cards.getStackInSlot(i));
        }
        for (int i = 0; i < frequencies.getSlots(); i++) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                    frequencies.getStackInSlot(i));
        }
        for (int i = 0; i < engineFreq.getSlots(); i++) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                    engineFreq.getStackInSlot(i));
        }
        for (int i = 0; i < lightsFreq.getSlots(); i++) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                    lightsFreq.getStackInSlot(i));
        }
    }

    @Override
    public Component getDisplayName() {
        // The title comes from the translation key, not from a fixed string.
        return Component.translatable("block.create_stats.vcc_mk2");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu gets this block entity directly, so its buttons call the public setters above.
        return new VccMk2Menu(containerId, inventory, this);
    }

    /**
     * A one-block box grown by 0.25 on every side, 1.5 blocks across, so rendering is not culled
     * at the block's edges.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(0.25);
    }
}
