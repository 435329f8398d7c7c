/*
 * Runs a flight-control console block. It scans its card inventory into devices and link slots and
 * maps devices onto the chosen airframe's slots. While armed, it turns per-axis demands into
 * governor RPM, bearing angles, wheel steering and redstone-link strengths on every server tick.
 * The server tick runs in a fixed order: cadenced rescan, sensor discovery, avionics sampling, GUI
 * snapshot, HUD feed and render-state publish, then, only when armed, received signals, autopilot,
 * flip guard, rig solve, manual overrides and hardware writes. The devices and slots from the last
 * rescan feed both the solve and the snapshot, and lastGovernorCommand and transmitters record
 * what this console currently drives, so disarming, removal and every disarmed tick can zero it.
 * On the client the class only eases the synced pitch, roll and demand for rendering.
 */
package com.alsator.vccmk3;

import com.alsator.DebugLogging;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.vccmk3.alert.ConsoleAlert;
import com.alsator.vccmk3.avionics.AvionicsSampler;
import com.alsator.vccmk3.avionics.AvionicsState;
import com.alsator.vccmk3.avionics.SensorDiscovery;
import com.alsator.vccmk3.avionics.SensorDiscovery.Kind;
import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.hardware.HardwareScan;
import com.alsator.vccmk3.hardware.LinkSlot;
import com.alsator.vccmk3.model.Airframe;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.SlotSpec;
import com.alsator.vccmk3.model.VccDevice;
import com.alsator.vccmk3.network.VccMk3HudPacket;
import com.alsator.vccmk3.network.VccMk3SnapshotPacket;
import com.alsator.vccmk3.runtime.AutoPilot;
import com.alsator.vccmk3.runtime.CommandBatch;
import com.alsator.vccmk3.runtime.CraftFrame;
import com.alsator.vccmk3.runtime.RigReport;
import com.alsator.vccmk3.runtime.RigSolution;
import com.alsator.vccmk3.runtime.RouteFollower;
import com.simibubi.create.Create;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The Flight Control Console's brain.
 *
 * <p>You name an {@link Airframe}, assign every craft device to the slot it serves (in the
 * console screen), then arm.
 *
 * <p>Armed, it re-solves the rig each tick and drives power through the linked RPM
 * Governors, angles through the linked bearings, steer through the linked wheel mounts,
 * and levels through the linked Redstone Link frequencies. Safe (disarmed) zeroes every
 * output it owns.
 */
public class VccMk3BlockEntity extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

   /**
    * Saved-data format number; saveAdditional writes the value 1 under the "Version" key.
    */
   public static final int NBT_VERSION = 1;

    /** Rows the console coordinates. */
   public static final int ROW_COUNT = 24;

    /** Inventory slots: two per row (actuator card and governor card). */
   public static final int SLOT_COUNT = ROW_COUNT * 2;

    /** Hardware scan cadence. */
   private static final int SCAN_INTERVAL_TICKS = 10;
    /** Governor writes are re-sent at least this often, so a lost write heals itself. */
   private static final int GOVERNOR_REFRESH_TICKS = 20;
    /** Snapshot push to the open console, hardware list + assignments + alerts. */
   private static final int SNAPSHOT_INTERVAL_TICKS = 4;

    /** Compact HUD push to every cockpit-lens subscriber (cheaper payload than snapshot). */
   private static final int HUD_INTERVAL_TICKS = 4;

    /** Render-state polling cadence: attitude + dominant demand from live avionics. */
   private static final int RENDER_INTERVAL_TICKS = 3;

    /** Attitude delta (deg) that justifies a block update, and demand delta (unit). */
   private static final float RENDER_ANGLE_EPSILON = 0.35f;
   /**
    * Demand spans -1..1, so 0.01 is half a percent of the full swing. Both epsilons are compared
    * in publishRenderState against the last published values. Because that method only runs every
    * RENDER_INTERVAL_TICKS (3), a block update goes out at most once every third tick.
    */
   private static final float RENDER_LEVEL_EPSILON = 0.01f;
    /** Client-side exponential smoothing so the tilt reads fluid between 3-tick polls. */
   private static final float RENDER_EASE = 0.28f;

    /**
     * Created on demand by controllerId() and persisted, so governors see one owner id across
     * reloads. rescan passes this field as it is, so HardwareScan gets null until controllerId()
     * has run once or a saved id was loaded.
     */
    @Nullable
    private UUID controllerId;
   /**
    * Selects the slot set. setAirframe and loadAdditional both discard assignments whose slot id
    * this airframe does not have.
    */
   private Airframe airframe = Airframe.FIXED_WING;
   /** Device id to the airframe slot it serves. */
   private final Map<UUID, String> slotAssignments = new java.util.LinkedHashMap<>();
   /**
    * Master gate read by tick. When false, every tick zeroes the outputs and skips the mission,
    * safety and dispatch stages. loadAdditional always sets it to false.
    */
   private boolean armed;
   /** Bitmask of console rows (0..{@value #ROW_COUNT}) used as redstone-link rows. */
   private int linkRowMask;
    /**
     * Kept trimmed by setCraftName. When empty, getDisplayName falls back to the translated block
     * name and saveAdditional omits the key.
     */
    private String craftName = "";
   /**
    * Holds only axes that were set. A missing axis reads as 0 through axisDemand(), so clearing
    * the map centres every axis. setAxisDemand keeps every stored value within -1..1.
    */
   private final Map<ControlAxis, Double> axisDemand = new EnumMap<>(ControlAxis.class);

    // ===== INSTRUMENT LAYER, live sensors + computed avionics ========================
    /** Runtime sensor discovery (auto-bind + manual override). Persisted. */
   private final SensorDiscovery sensors = new SensorDiscovery();

    // ===== MISSION LAYER, overrides, safety, auto-pilot, receivers ====================
    /** Per-device manual RPM override, beats auto-flight. */
   private final Map<UUID, Integer> manualOverrides = new java.util.LinkedHashMap<>();
   /**
    * saveAdditional writes this flag but loadAdditional always resets it to false, so a reloaded
    * console never resumes autopilot.
    */
   private boolean autoPilotEngaged;
   /**
    * Picks the autopilot source. True follows the Pathfinder route through followRoute; false
    * steers toward the NAV_TABLE sensor target through AutoPilot.compute. Unlike the engage flag,
    * it survives a reload.
    */
   private boolean autoUseRoute;
    /** Degrees of tilt beyond which the flip guard forces a recovery lift. */
   private double flipGuardDegrees = 62.0;
   /** Bitmask of console rows reserved as receivers. */
   private int linkRxMask;
   /** Per-row received-axis binding. */
   private final Map<Integer, ControlAxis> rxBindings = new java.util.LinkedHashMap<>();
   /** Last heard strength per receiver row. */
   private final Map<Integer, Integer> rxStrength = new java.util.LinkedHashMap<>();
    /**
     * Energy buffer built from the "fcc" profile settings; the goggle tooltip reads its fill
     * percentage, stored energy and brown-out state.
     */
    private final FeConsumer feConsumer =
            FeConsumer.forBlockEntity(this,
            FeProfiles.settings("fcc"));

    // ===== TRANSIENT DERIVED STATE (recomputed, never serialized) =====================
   private List<VccDevice> devices = new ArrayList<>();
   /**
    * Per-row link health from the last rescan. commandableDeviceIds collects the device ids of
    * commandable slots from this list and hands them to the rig dispatch.
    */
   private List<LinkSlot> slots = new ArrayList<>();
   /**
    * Replaced on every server tick by AvionicsSampler.sample; it is EMPTY until the first tick.
    */
   private AvionicsState avionics = AvionicsState.EMPTY;

    /** Last RPM sent per governor. */
   private final Map<BlockPos, Integer> lastGovernorCommand = new java.util.LinkedHashMap<>();
    /** Owned redstone-link transmitters, kept registered while a row has a frequency. */
   private final Map<Integer, SignalTransmitter> transmitters = new java.util.LinkedHashMap<>();

    /**
     * Ticks this console has run on the server. It is not saved, so all cadence timers restart
     * after a reload, and the Long.MIN_VALUE sentinels below make every cadenced step run on the
     * first tick.
     */
    private long tickCount;
    /** Tick of the last render-state publish (Long.MIN_VALUE = never). */
   private long lastRenderTick = Long.MIN_VALUE;

    // CLIENT-ONLY render/animation state, synced via update-tag, NOT saved. =========
   private float renderPitch = Float.NaN;
   /**
    * These are the last values synced from the server. A NaN pitch or roll means there is no
    * attitude sample, either because the console is disarmed or because the sensors gave no pitch
    * or roll. clientTick then leaves the eased attitude where it was.
    */
   private float renderRoll = Float.NaN;
   private float renderCommand;
   private boolean renderAuto;
   /**
    * The eased values move RENDER_EASE of the remaining gap on each client tick. The prev* copies
    * keep the previous tick's values, so renderPitch, renderRoll and renderCommand can interpolate
    * by partial tick.
    */
   private float easedPitch;
   private float easedRoll;
   private float easedCommand;
   private float prevEasedPitch;
   private float prevEasedRoll;
   private float prevEasedCommand;

    /**
     * Inventory changes, toggleLinkRow and loadAdditional reset this to Long.MIN_VALUE, which
     * forces a rescan on the next server tick.
     */
    private long lastScanTick = Long.MIN_VALUE;
    /**
     * Cleared by rescan and rebuilt by craftFrame once it is SCAN_INTERVAL_TICKS old, so the
     * tick's solve and broadcastSnapshot share one frame.
     */
    @Nullable
    private CraftFrame cachedFrame;
    private long cachedFrameTick = Long.MIN_VALUE;
    /**
     * Start of the current governor refresh window. applyBatch re-sends every setpoint once
     * GOVERNOR_REFRESH_TICKS have passed since this tick.
     */
    private long lastGovernorRefreshTick = Long.MIN_VALUE;
    private long lastSnapshotTick = Long.MIN_VALUE;
    private long lastSensorScanTick = Long.MIN_VALUE;
   /**
    * Only updateFlipGuard sets or clears this. While it is true, the armed tick dispatches full UP
    * instead of the pilot's demands, and the alerts, snapshot and goggle tooltip all report it.
    */
   private boolean flipGuardActive;
   /**
    * Previous finite tilt sample, used to tell whether the tilt is still growing. It stays NaN
    * until the first usable orientation.
    */
   private double lastTiltDegrees = Double.NaN;
    /**
     * One-line feedback for the console screen, such as the category-mismatch text from
     * assignToSlot. Successful assignment changes clear it, and every snapshot sends it.
     */
    private String lastNotice = "";
   /**
    * Holds the coordinate-mode autopilot result. In route mode it holds an idle guidance that
    * carries the route status. It starts idle, so the snapshot always has a status line.
    */
   private AutoPilot.Guidance guidance = AutoPilot.Guidance.idle("Autopilot off");
   private RouteFollower.Progress routeProgress = RouteFollower.Progress.inactive("Autopilot off");
    /** Player UUIDs with a cockpit-lens HUD subscription on THIS console. */
   private final Set<UUID> hudSubscribers = new LinkedHashSet<>();
    private long lastHudTick = Long.MIN_VALUE;
   /**
    * Alerts from the last broadcastSnapshot call that found a viewer or a HUD subscriber.
    * broadcastHud shows the first entry, or NOMINAL when the list is empty.
    */
   private List<ConsoleAlert> lastAlerts = List.of();
    /**
     * Route counters from the batch of the last armed tick, exposed to the menu. They keep their
     * last values while the console is disarmed.
     */
    private int lastRoutesApplied;
    private int lastRoutesUnsupported;

   /**
    * Two single-item slots per row. Any change marks the block dirty and forces a rescan, so
    * devices and slots follow the cards.
    */
   private final ItemStackHandler inventory =
            new ItemStackHandler(SLOT_COUNT) {
         @Override
         public boolean isItemValid(int slot, ItemStack stack) {
            // Each row owns two adjacent slots; for example, slots 6 and 7 both map to row 3.
            int row = slot / 2;
            // A link row accepts any item, because there frequencyFor reads its cards as
            // redstone-link frequency items rather than device cards.
            if ((linkRowMask & (1 << row)) != 0) {
               return true;
            } else {
               // On ordinary rows, even slots take propeller cards and odd slots take governor
               // cards.
               return slot % 2 == 0
                     ? stack.getItem() instanceof PropellerCardItem
                     : stack.getItem() instanceof GovernorCardItem;
            }
         }

         @Override
         public int getSlotLimit(int slot) {
            // Each slot holds a single item, whatever the stack size.
            return 1;
         }

         @Override
         protected void onContentsChanged(int slot) {
            VccMk3BlockEntity.this.setChanged();
            // Forces the next server tick to rescan, so the device list follows the card change.
            VccMk3BlockEntity.this.lastScanTick = Long.MIN_VALUE;
         }
      };

   public VccMk3BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
      super((BlockEntityType<?>)type, pos, state);
   }

    /**
     * Generates the id on the first request and marks the block dirty so it gets saved; later
     * calls return the same id.
     */
    public UUID controllerId() {
        if (this.controllerId == null) {
            this.controllerId = UUID.randomUUID();
         this.setChanged();
        }
        return this.controllerId;
   }

   public ItemStackHandler inventory() {
      return this.inventory;
   }

   public boolean isArmed() {
      return this.armed;
   }

   public Airframe airframe() {
      return this.airframe;
   }

    /** Re-shapes the slot list. Returns the number of assignments dropped (now-invalid slots). */
   public int setAirframe(@Nullable Airframe airframe) {
        // A null airframe, or the one already selected, returns 0 and leaves the assignments
        // untouched.
        if (airframe == null || airframe == this.airframe) {
         return 0;
      }
        this.airframe = airframe;
        int dropped = 0;
        // Every assignment whose slot id the new airframe lacks is removed and counted; three
        // devices on a vanished slot return 3.
        Iterator<Entry<UUID, String>> iterator = this.slotAssignments.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!this.airframe.hasSlot(iterator.next().getValue())) {
            iterator.remove();
            dropped++;
         }
      }
      this.setChanged();
      return dropped;
   }

    @Nullable
   public String slotOf(@Nullable UUID deviceId) {
      // A null id returns null, the same result as an unassigned device.
      return deviceId == null ? null : this.slotAssignments.get(deviceId);
   }

   public Map<UUID, String> slotAssignments() {
      // Read-only view backed by the live map, so it reflects later assignment changes.
      return Collections.unmodifiableMap(this.slotAssignments);
   }

    /** Devices currently assigned to slot {@code slotId} (stable order). */
   public List<VccDevice> devicesInSlot(@Nullable String slotId) {
      // Walks devices in scan order, so the result follows the hardware list rather than
      // assignment order. Devices that are assigned but absent from the last rescan are not
      // returned.
      List<VccDevice> out = new ArrayList<>();
      if (slotId == null) {
         return out;
      }
      for (VccDevice d : this.devices) {
         if (slotId.equals(this.slotAssignments.get(d.id()))) {
            out.add(d);
         }
      }
      return out;
   }

    /** Assign a device to a slot (or null/empty to unassign). */
   public boolean assignToSlot(@Nullable UUID deviceId, @Nullable String slotId) {
      if (deviceId == null) {
         return false;
      }
      // A null or empty slot id means unassign, and the method returns true only when an
      // assignment existed.
      if (slotId == null || slotId.isEmpty()) {
         boolean removed = this.slotAssignments.remove(deviceId) != null;
         if (removed) {
            this.lastNotice = "";
            this.setChanged();
         }
         return removed;
      } else {
         // A slot id unknown to the current airframe fails without a notice. A known slot checks
         // the device category and, on mismatch, writes a notice such as "A <category> cannot be a
         // <slot>." in lower case.
         SlotSpec spec = this.airframe.slot(slotId);
         if (spec == null) {
            return false;
         } else {
            // Only devices found by the last rescan can be assigned.
            VccDevice device = this.deviceById(deviceId);
            if (device == null) {
               return false;
            } else if (!spec.accepts(device.category())) {
                    this.lastNotice = "A " + device.category().label().toLowerCase(Locale.ROOT)
                            + " cannot be a " + spec.label().toLowerCase(Locale.ROOT) + ".";
               this.setChanged();
               return false;
            } else {
               // put replaces any earlier slot, so a device serves at most one slot at a time.
               this.slotAssignments.put(deviceId, slotId);
               this.lastNotice = "";
               this.setChanged();
               return true;
            }
         }
      }
   }

    /** Unassign every device in a slot. */
   public boolean clearSlot(@Nullable String slotId) {
      if (slotId == null) {
         return false;
      } else {
         // Removing through the values view deletes the backing map entries of every device
         // assigned to that slot.
         boolean changed = this.slotAssignments.values().removeIf(slotId::equals);
         if (changed) {
            this.lastNotice = "";
            this.setChanged();
         }
         return changed;
      }
   }

    @Nullable
   private VccDevice deviceById(UUID id) {
      for (VccDevice d : this.devices) {
         if (d.id().equals(id)) {
            return d;
         }
      }
      return null;
   }

   public String craftName() {
      return this.craftName;
   }

   public void setCraftName(@Nullable String name) {
      // Null becomes the empty string, and surrounding whitespace is trimmed.
      this.craftName = name == null ? "" : name.trim();
      this.setChanged();
   }

   public void setArmed(boolean armed) {
        // An unchanged state returns early, so repeated disarms do not re-zero. On disarm the axes
        // are centred first and the outputs are zeroed at once instead of on the next tick. The ARMED
        // block state follows either way, for the armed model; arming does nothing more.
        if (this.armed == armed) {
         return;
      }
      this.armed = armed;
      this.setChanged();
        if (this.level != null) {
            this.level.setBlock(this.worldPosition, this.getBlockState().setValue(VccMk3Block.ARMED, armed), 3);
        }
        if (!this.armed) {
            this.centreAllAxes();
            if (this.level instanceof ServerLevel serverLevel) {
                this.zeroAllOutputs(serverLevel);
         }
      }
   }

   public List<VccDevice> devices() {
      // Returns a copy, so callers cannot alter the scan results.
      return List.copyOf(this.devices);
   }

   public List<LinkSlot> slots() {
      return List.copyOf(this.slots);
   }

   public AvionicsState avionics() {
      return this.avionics;
   }

   public boolean isLinkRow(int row) {
        // The range is checked before shifting, because Java masks the shift count and 1 << 32
        // equals 1. Rows outside 0..23 therefore read as false.
        return row >= 0 && row < ROW_COUNT && (this.linkRowMask & 1 << row) != 0;
   }

    public void toggleLinkRow(int row) {
        if (row < 0 || row >= ROW_COUNT) {
         return;
      }
        // XOR flips only this row's bit. Either direction drops the row's cards, since their
        // meaning switches between device card and link frequency.
        this.linkRowMask ^= 1 << row;
        this.dropRowContents(row);
        this.lastScanTick = Long.MIN_VALUE;
      this.setChanged();
   }

    /** Drops both cards of a row on top of the console. Server-side only. */
   private void dropRowContents(int row) {
        // Skipped on the client and before the level is set, so the slots are only emptied where
        // the items can actually be spawned.
        if (this.level == null || this.level.isClientSide) {
         return;
      }
      int[] slots = new int[]{HardwareScan.actuatorSlot(row), HardwareScan.governorSlot(row)};
      for (int index : slots) {
         ItemStack stack = this.inventory.getStackInSlot(index);
         if (!stack.isEmpty()) {
            // The slot is cleared before the stack is spawned, so the dropped stack is no longer
            // in the inventory.
            this.inventory.setStackInSlot(index, ItemStack.EMPTY);
            Containers.dropItemStack(
                  this.level,
                  (double)this.worldPosition.getX() + 0.5,
                  (double)this.worldPosition.getY() + 1.0,
                  (double)this.worldPosition.getZ() + 0.5,
                  stack);
         }
      }
   }

    // ===== PILOT INPUT, -1..1 per axis =============================================

   public double axisDemand(@Nullable ControlAxis axis) {
        // A null axis and unset axes both read as 0.
        if (axis == null) {
         return 0.0;
      } else {
         Double value = this.axisDemand.get(axis);
         return value == null ? 0.0 : value;
      }
   }

    /** Set a demand, clamped to -1..1. Non-finite input is ignored. */
   public void setAxisDemand(@Nullable ControlAxis axis, double value) {
        // For example, 1.7 stores 1.0 and -0.2 stores -0.2. NaN or infinity leaves the previous
        // value in place.
        if (axis != null && Double.isFinite(value)) {
         this.axisDemand.put(axis, Math.max(-1.0, Math.min(1.0, value)));
      }
   }

   public void centreAllAxes() {
      // Clears the map rather than writing zeros, so every axis reads 0 through axisDemand.
      this.axisDemand.clear();
   }

   public Map<ControlAxis, Double> axisDemands() {
      return Collections.unmodifiableMap(this.axisDemand);
   }

    // ===== SERVER LOOP =============================================================

    public static void serverTick(Level level, BlockPos pos, BlockState state, VccMk3BlockEntity be) {
        // Client levels, and levels that are not server levels, do nothing; all control runs
        // server-side.
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
         return;
      }
        be.tick(serverLevel);
   }

    private void tick(ServerLevel level) {
        // Incremented first, so the first tick is 1. With a Long.MIN_VALUE sentinel, tickCount -
        // last overflows: 1 - MIN_VALUE wraps to MIN_VALUE + 1, a negative number. For that reason
        // every cadence test below also checks the sentinel explicitly.
        this.tickCount++;
        SableBridge.beginTick(level.getGameTime());

        // Cadence-gated hardware rescan.
        if (this.tickCount - this.lastScanTick >= SCAN_INTERVAL_TICKS || this.lastScanTick == Long.MIN_VALUE) {
            this.lastScanTick = this.tickCount;
         // Rebuilds devices and slots before the sampler, snapshot and solve, so all of them use
         // the same hardware list this tick.
         this.rescan();
      }

        // Instrumentation: discover the sensors on a slower cadence, then sample avionics every tick.
        if (this.tickCount - this.lastSensorScanTick >= 20 || this.lastSensorScanTick == Long.MIN_VALUE) {
            // Sensors are rediscovered every 20 ticks, half as often as the hardware scan.
            this.lastSensorScanTick = this.tickCount;
            this.sensors.scan(this.level, this.worldPosition);
      }
        // Avionics are resampled every tick from the effective gimbal, altitude, velocity and
        // optical positions, so attitude, the flip guard and the autopilot always see fresh
        // values.
        this.avionics = AvionicsSampler.sample(this.level, this,
                this.sensors.effective(SensorDiscovery.Kind.GIMBAL),
                this.sensors.effective(SensorDiscovery.Kind.ALTITUDE),
                this.sensors.effective(SensorDiscovery.Kind.VELOCITY),
                this.sensors.effective(SensorDiscovery.Kind.OPTICAL),
                null);

        // Push the snapshot (hardware list + assignments + alerts) to an open console.
        if (this.tickCount - this.lastSnapshotTick >= SNAPSHOT_INTERVAL_TICKS
                || this.lastSnapshotTick == Long.MIN_VALUE) {
            this.lastSnapshotTick = this.tickCount;
            this.broadcastSnapshot(level);
      }

        // Cockpit-HUD lens feed: cheaper packet, only to subscribed players.
        if (!this.hudSubscribers.isEmpty() && (this.tickCount - this.lastHudTick >= HUD_INTERVAL_TICKS
                || this.lastHudTick == Long.MIN_VALUE)) {
            // The HUD cadence only advances while someone is subscribed; setHudSubscribed sends a
            // new subscriber its first frame immediately.
            this.lastHudTick = this.tickCount;
            this.broadcastHud(level);
      }

        // Publish attitude + dominant demand to the block-entity data, cadenced and only on real change.
        if (this.tickCount - this.lastRenderTick >= RENDER_INTERVAL_TICKS
                || this.lastRenderTick == Long.MIN_VALUE) {
            // Runs even while disarmed, so after disarming the client sees the attitude go NaN and
            // the demand drop to 0.
            this.lastRenderTick = this.tickCount;
            this.publishRenderState(level);
        }

        // MASTER GATE: safe mode commands nothing, outputs zero.
        if (!this.armed) {
            // Runs on every disarmed tick. zeroAllOutputs only writes to governors whose last sent
            // value was non-zero, so a settled safe console mostly just sweeps its transmitters.
            this.zeroAllOutputs(level);
         return;
      }

        // Mission layer: received signals set their axes, then the auto-pilot may own FORWARD/YAW.
        this.applyReceivedSignals();
        // Receivers run first and the autopilot second, so an engaged autopilot overwrites any
        // FORWARD or YAW demand received by radio. The flip guard then judges the attitude after
        // both.
        this.updateAutoPilot();

        // Safety layer, runs after every command source, before dispatch.
        this.updateFlipGuard(level);

        // A fresh batch every tick. The solve uses the cached frame, so changes in craft shape
        // take effect within SCAN_INTERVAL_TICKS.
        CommandBatch batch = new CommandBatch();
      RigSolution solution = this.solveRig();
        // An active flip guard replaces the pilot's dispatch entirely. Manual overrides are still
        // applied afterwards and win on their governors.
        if (this.flipGuardActive) {
            this.forceRecoveryLift(solution, batch);
        } else {
            solution.dispatch(this.axisDemand, this.commandableDeviceIds(), batch);
        }
        this.applyManualOverrides(batch);
        // Writes governors, angles, wheel steering and link signals from the batch.
        this.applyBatch(level, batch);
        // Stored for the menu through routesApplied and routesUnsupported.
        this.lastRoutesApplied = batch.routesApplied();
        this.lastRoutesUnsupported = batch.routesUnsupported();
   }

    /**
    * Runs the structured alert evaluation and pushes the console's hardware and
    * instrumentation state to watching menus. Nothing happens when neither a menu
    * viewer nor a HUD subscriber is present.
    */
   private void broadcastSnapshot(ServerLevel level) {
      // Viewers are found first because, with neither viewers nor HUD subscribers, even the alert
      // evaluation is skipped and lastAlerts keeps its old value.
      List<ServerPlayer> viewers = this.consoleViewers(level);
      if (viewers.isEmpty() && this.hudSubscribers.isEmpty()) {
         return;
      }
      CraftFrame frame = this.craftFrame();
      // A solve separate from the tick's own. It runs even while disarmed, so the screen and the
      // alerts describe the current rig.
      RigSolution solution = RigSolution.solve(this.airframe, this.slotAssignments, this.devices, frame);

        // One shared alert evaluation feeds the GUI and the cockpit-lens HUD.
        List<ConsoleAlert> alerts = ConsoleAlert.evaluate(this.armed, this.flipGuardActive,
                this.airframe, this.slots, solution, this.avionics, this.sensors, this.level,
                this.manualOverrides.size(), this.autoPilotEngaged,
                this.autoUseRoute ? this.routeProgress.active() : this.guidance.hasFix(),
                this.autoUseRoute ? this.routeProgress.status() : this.guidance.status(),
                this.kineticallyDrivenSurfaces());
        // Stored for broadcastHud, which shows only the first alert.
        this.lastAlerts = alerts;

        // HUD-only case: the alerts are refreshed, but the heavier report and snapshot packet are
        // not built.
        if (viewers.isEmpty()) {
         return;
        }

      Direction facing = this.consoleFacing();
      // Builds the per-device notes and the assignment, kinetics, authority, axis, slot, bus and
      // coupling reports sent below.
      RigReport.Result report = RigReport.build(this.level, this, this.airframe, this.slotAssignments, this.devices, frame, solution);

      // Health and category travel as byte ordinals, and a null category is encoded as -1.
      List<VccMk3SnapshotPacket.SlotEntry> slotEntries = new java.util.ArrayList<>(this.slots.size());
      for (LinkSlot slot : this.slots) {
         slotEntries.add(
               new VccMk3SnapshotPacket.SlotEntry(
                     slot.row(),
                     (byte)slot.health().ordinal(),
                     (byte)(slot.category() == null ? -1 : slot.category().ordinal()),
                     slot.deviceId() != null,
                     slot.detail()
               )
         );
      }

        // One status byte per Kind, in declaration order, for the first six kinds: 0 auto and not
        // live, 1 auto and live, 2 manual and live, 3 manual and not live. Any unused bytes stay
        // 0.
        byte[] sensorStates = new byte[6];
      Kind[] kinds = Kind.values();
        for (int i = 0; i < sensorStates.length && i < kinds.length; i++) {
            SensorDiscovery.Kind kind = kinds[i];
         boolean live = this.level != null && this.sensors.isLive(this.level, kind);
            if (this.sensors.isManual(kind)) {
                sensorStates[i] = (byte)(live ? 2 : 3);
            } else {
                sensorStates[i] = (byte)(live ? 1 : 0);
         }
      }

        List<VccMk3SnapshotPacket.DeviceEntry> deviceEntries = new java.util.ArrayList<>(this.devices.size());
      for (VccDevice d : this.devices) {
         // The reported RPM is the last value a governor accepted, or 0 when none is recorded.
         int govRpm = 0;
            if (d.governorPos() != null) {
                govRpm = this.lastGovernorCommand.getOrDefault(d.governorPos(), 0);
         }
            // Actuator positions go out relative to the console and through clampPosition to fit
            // the packet. An override of -1 means none, matching manualOverride().
            BlockPos a = d.actuatorPos();
         deviceEntries.add(
               new VccMk3SnapshotPacket.DeviceEntry(
                     d.id(),
                     d.label(),
                     (byte)d.category().ordinal(),
                     d.enabled(),
                     this.manualOverrides.getOrDefault(d.id(), -1),
                     govRpm,
                     VccMk3SnapshotPacket.clampPosition(a.getX() - this.worldPosition.getX()),
                     VccMk3SnapshotPacket.clampPosition(a.getY() - this.worldPosition.getY()),
                     VccMk3SnapshotPacket.clampPosition(a.getZ() - this.worldPosition.getZ()),
                     d.cardRow(),
                     report.deviceNotes().getOrDefault(d.id(), "")
               )
         );
      }

        // Each alert is sent as its level ordinal, code and message.
        List<VccMk3SnapshotPacket.AlertEntry> alertEntries = new java.util.ArrayList<>(alerts.size());
      for (ConsoleAlert a : alerts) {
         alertEntries.add(
               new VccMk3SnapshotPacket.AlertEntry((byte)a.level().ordinal(), a.code(), a.message())
         );
      }

        // Indexed by ControlAxis ordinal; unset axes are sent as 0.
        float[] demand = new float[6];
      for (ControlAxis axis : ControlAxis.values()) {
        demand[axis.ordinal()] = (float)this.axisDemand(axis);
      }

      // AutoState follows the active source. In route mode the fix, distance and status come from
      // routeProgress, otherwise from guidance, while the bearing always comes from guidance.
      VccMk3SnapshotPacket payload = new VccMk3SnapshotPacket(
         this.worldPosition,
         facing.ordinal(),
         this.armed,
         this.flipGuardActive,
         (float)this.flipGuardDegrees,
         this.craftName,
         this.linkRowMask,
         this.linkRxMask,
         this.lastNotice,
         new VccMk3SnapshotPacket.AutoState(
            this.autoPilotEngaged,
            this.autoUseRoute ? this.routeProgress.active() : this.guidance.hasFix(),
            this.autoUseRoute,
            this.routeProgress.waypointIndex(),
            this.routeProgress.waypointCount(),
            (float)(this.autoUseRoute ? this.routeProgress.distanceToEnd() : this.guidance.distance()),
            (float)this.guidance.bearingDeg(),
            this.autoUseRoute ? this.routeProgress.status() : this.guidance.status()
         ),
         slotEntries,
         deviceEntries,
         alertEntries,
         sensorStates,
         VccMk3SnapshotPacket.packValues(this.avionics),
         VccMk3SnapshotPacket.packSources(this.avionics),
         this.airframe.ordinal(),
         report.assignments(),
         report.kinetics(),
         report.authority(),
         demand,
         report.axisReports(),
         report.slotReports(),
         report.bus(),
         report.coupling()
      );
      // The same payload object goes to every viewer.
      for (ServerPlayer player : viewers) {
         PacketDistributor.sendToPlayer(player, payload);
      }
   }

   /** Every player with this exact console open; allocates only when one matches. */
   private List<ServerPlayer> consoleViewers(ServerLevel level) {
      // Allocated lazily, so a console nobody is looking at returns the shared empty list.
      List<ServerPlayer> viewers = null;
      for (ServerPlayer player : level.players()) {
            // Identity comparison: a menu open on a different console instance does not count.
            if (player.containerMenu instanceof VccMk3Menu menu && menu.controller() == this) {
            if (viewers == null) {
               viewers = new ArrayList<>(2);
            }
            viewers.add(player);
         }
      }
      return viewers == null ? List.of() : viewers;
   }

    // ===== AVIONICS-ONLY LIVE RENDER STATE =================================

    /**
    * Publishes live attitude, dominant flight demand, and the auto/manual mode for
    * client-side rendering. Sent only when one of them changed beyond its epsilon.
    * Server-side.
    */
   private void publishRenderState(ServerLevel level) {
      // NaN tells the client there is no attitude. Real values are published only while armed and
      // only when both pitch and roll are present.
      float pitch = Float.NaN;
      float roll = Float.NaN;
        if (this.armed && this.avionics.pitchDeg().present() && this.avionics.rollDeg().present()) {
            pitch = (float)this.avionics.pitchDeg().value();
            roll = (float)this.avionics.rollDeg().value();
      }
      float demand = this.armed ? this.dominantDemand() : 0.0f;
      boolean auto = this.armed && this.autoPilotEngaged;
      // A change is detected when the attitude flips between present and absent, or when it is
      // present and either angle moved more than 0.35 degrees. For example, pitch 10.0 to 10.3
      // does not publish, but 10.0 to 10.4 does.
      boolean changed = Float.isNaN(pitch) != Float.isNaN(this.renderPitch)
            || !Float.isNaN(pitch)
               && (
                  Math.abs(pitch - this.renderPitch) > RENDER_ANGLE_EPSILON
                     || Math.abs(roll - this.renderRoll) > RENDER_ANGLE_EPSILON
               );
        // A demand change above 0.01, or a switch between auto and manual, also publishes.
        changed |= Math.abs(demand - this.renderCommand) > RENDER_LEVEL_EPSILON || auto != this.renderAuto;
        if (!changed) {
         return;
      }
        // The values are stored before sending, so the next comparison is against what the client
        // was last sent; getUpdateTag reads these same fields.
        this.renderPitch = pitch;
        this.renderRoll = roll;
        this.renderCommand = demand;
        this.renderAuto = auto;
      BlockState state = this.getBlockState();
      // Flag 2 sends the update to clients, which pulls the block-entity data packet built from
      // getUpdateTag; old and new block state are identical.
      level.sendBlockUpdated(this.worldPosition, state, state, 2);
   }

    /** One bar value: forward demand when served, else up, else the strongest axis. */
   private float dominantDemand() {
        // FORWARD wins if the airframe serves it, else UP. For example, a craft serving only UP
        // with UP at 0.4 and YAW at -0.9 shows 0.4.
        for (ControlAxis axis : new ControlAxis[]{ControlAxis.FORWARD, ControlAxis.UP}) {
            if (this.hasSlotServing(axis)) {
                return (float)Math.max(-1.0, Math.min(1.0, this.axisDemand(axis)));
         }
      }
        // The fallback keeps the value with the largest magnitude, sign included: ROLL 0.3 and
        // PITCH -0.6 give -0.6. On a tie the earlier axis in declaration order stays.
        double best = 0.0;
        for (ControlAxis a : ControlAxis.values()) {
         double v = this.axisDemand(a);
            if (Math.abs(v) > Math.abs(best)) {
            best = v;
         }
      }
      return (float)Math.max(-1.0, Math.min(1.0, best));
   }

    private boolean hasSlotServing(ControlAxis axis) {
        return this.airframe.serves(axis);
   }

    // ===== SOLVE + DISPATCH ========================================================

    /** The physical frame of this craft, rebuilt when cleared or every scan interval. */
   private CraftFrame craftFrame() {
        // Rebuilt when null, which happens after a rescan, or once it is at least
        // SCAN_INTERVAL_TICKS old.
        if (this.cachedFrame == null || this.tickCount - this.cachedFrameTick >= SCAN_INTERVAL_TICKS) {
            this.cachedFrame = CraftFrame.of(this, this.consoleFacing(), this.devices);
            this.cachedFrameTick = this.tickCount;
      }
        return this.cachedFrame;
   }

    /** Horizontal facing of the console, the craft's forward reference. */
   private Direction consoleFacing() {
        // Blocks without a FACING property fall back to NORTH as the forward reference.
        return this.getBlockState().hasProperty(VccMk3Block.FACING)
            ? this.getBlockState().getValue(VccMk3Block.FACING)
            : Direction.NORTH;
   }

    /** Re-solves the rig from the standing assignments and the current craft shape. */
   private RigSolution solveRig() {
        return RigSolution.solve(this.airframe, this.slotAssignments, this.devices, this.craftFrame());
   }

    // ===== CLIENT ANIMATION TICK ===========================================

    /**
    * Client-side: eases the displayed attitude/demand toward the last synced sample
    * and keeps the previous values so partial-tick interpolation is smooth between
    * network updates.
    */
   public static void clientTick(Level level, BlockPos pos, BlockState state, VccMk3BlockEntity be) {
        // The previous values are saved before easing, so partial-tick interpolation spans exactly
        // one client tick.
        be.prevEasedPitch = be.easedPitch;
        be.prevEasedRoll = be.easedRoll;
        be.prevEasedCommand = be.easedCommand;
        // Without an attitude sample the eased attitude holds its last value, while the demand
        // keeps easing regardless. With RENDER_EASE 0.28, easing from 0 toward 10 degrees gives
        // 2.8, then 4.82, then about 6.27 after three ticks.
        if (!Float.isNaN(be.renderPitch)) {
            be.easedPitch += (be.renderPitch - be.easedPitch) * RENDER_EASE;
            be.easedRoll += (be.renderRoll - be.easedRoll) * RENDER_EASE;
      }
        be.easedCommand += (be.renderCommand - be.easedCommand) * RENDER_EASE;
   }

    /** True once an attitude sample has been received. */
    public boolean hasAttitude() {
        return !Float.isNaN(this.renderPitch);
    }

    /** Smoothed pitch/roll in degrees at the given partial tick. Client-side. */
    public float renderPitch(float partialTick) {
        // Linear interpolation; for example, prev 4, eased 6 and partialTick 0.5 give 5.
        return this.prevEasedPitch + (this.easedPitch - this.prevEasedPitch) * partialTick;
    }

    public float renderRoll(float partialTick) {
        return this.prevEasedRoll + (this.easedRoll - this.prevEasedRoll) * partialTick;
    }

    /** Smoothed dominant demand, -1..1. Client-side. */
    public float renderCommand(float partialTick) {
        return this.prevEasedCommand + (this.easedCommand - this.prevEasedCommand) * partialTick;
    }

    public boolean isRenderAuto() {
        return this.renderAuto;
    }

    // ===== BLOCK UPDATE SYNC ======================================================

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the render state goes into the sync tag. Configuration, assignments and inventory
        // are not sent this way.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("RPitch", this.renderPitch);
        tag.putFloat("RRoll", this.renderRoll);
        tag.putFloat("RCommand", this.renderCommand);
        tag.putBoolean("RAuto", this.renderAuto);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key defaults to NaN, so the client shows no attitude; NaN values round-trip
        // through putFloat and getFloat unchanged.
        this.renderPitch = tag.contains("RPitch") ? tag.getFloat("RPitch") : Float.NaN;
        this.renderRoll = tag.contains("RRoll") ? tag.getFloat("RRoll") : Float.NaN;
        this.renderCommand = tag.getFloat("RCommand");
        this.renderAuto = tag.getBoolean("RAuto");
    }

    /**
     * Both the chunk-load tag and block-entity data packets land in handleUpdateTag, so there is
     * one decoding path.
     */
    @Override
    public void onDataPacket(
        Connection connection,
        ClientboundBlockEntityDataPacket packet,
        HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.handleUpdateTag(tag, registries);
      }
   }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet contents come from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
   }

    // ===== COCKPIT-HUD LENS SUBSCRIPTIONS ==========================================

    /** A player started/stopped receiving the cockpit-lens HUD of this console. */
    public void setHudSubscribed(ServerPlayer player, boolean subscribed) {
        // A null player is ignored.
        if (player == null) {
         return;
      }
        if (subscribed) {
            // Subscriptions are kept by UUID, so they outlive the player object until broadcastHud
            // finds the player gone.
            this.hudSubscribers.add(player.getUUID());
            // Paint the first frame immediately rather than waiting for the next cadence tick.
            if (this.level instanceof ServerLevel serverLevel) {
                this.broadcastHud(serverLevel);
         }
      } else {
            // Unsubscribing only stops future frames; nothing else is sent.
            this.hudSubscribers.remove(player.getUUID());
      }
   }

    public boolean isHudSubscribed(UUID player) {
        return this.hudSubscribers.contains(player);
   }

    private void broadcastHud(ServerLevel level) {
      // The top alert comes from lastAlerts, which broadcastSnapshot refreshes every
      // SNAPSHOT_INTERVAL_TICKS, so it can lag the HUD frame by a few ticks.
      ConsoleAlert top = this.lastAlerts.isEmpty()
            ? ConsoleAlert.NOMINAL
            : this.lastAlerts.get(0);
      VccMk3HudPacket payload = VccMk3HudPacket.of(
            this.worldPosition, this.craftName, this.armed, this.autoPilotEngaged,
            top.level().ordinal(), top.code(), top.message(), this.avionics);
      // An explicit iterator lets offline players be removed mid-loop; a player who logs back in
      // must subscribe again. Players are looked up through the server player list, so subscribers
      // in other dimensions still receive frames.
      Iterator<UUID> iterator = this.hudSubscribers.iterator();
        while (iterator.hasNext()) {
         UUID playerId = iterator.next();
         ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
            // Gone offline.
            iterator.remove();
            continue;
         }
           PacketDistributor.sendToPlayer(player, payload);
      }
   }

    // ===== HARDWARE SCAN =========================================================

    /** Rebuilds devices + slots from the console's cards. */
   public void rescan() {
        // Does nothing until the block entity has a level.
        if (this.level == null) {
         return;
      }

        HardwareScan.ScanResult result = HardwareScan.scan(
                this.level,
                this.inventory,
                ROW_COUNT,
                this.linkRowMask,
                this.devices,
                this.controllerId,
                this.worldPosition
        );
        // Results are copied into mutable lists, because toggleDeviceEnabled replaces entries in
        // the device list in place.
        this.devices = new ArrayList<>(result.devices());
        this.slots = new ArrayList<>(result.slots());

        // Drop assignments whose device is no longer present.
        Set<UUID> present = new LinkedHashSet<>();
        for (VccDevice d : this.devices) {
            present.add(d.id());
      }
        // Assignments survive only for device ids the scan still reports. An assignment removed
        // here is not restored if the device later returns.
        this.slotAssignments.keySet().retainAll(present);

        // The craft shape may have changed with the hardware.
        this.cachedFrame = null;
   }

   private Map<UUID, VccDevice> devicesById() {
        // Id-to-device map in scan order; a later duplicate id would overwrite an earlier one.
        Map<UUID, VccDevice> map = new java.util.LinkedHashMap<>();
        for (VccDevice d : this.devices) {
            map.put(d.id(), d);
      }
      return map;
   }

    private Set<UUID> commandableDeviceIds() {
        // Only slots that are commandable and carry a device id contribute; the set keeps slot
        // order.
        Set<UUID> result = new LinkedHashSet<>();
        for (LinkSlot s : this.slots) {
            if (s.isCommandable() && s.deviceId() != null) {
                result.add(s.deviceId());
         }
      }
      return result;
   }

    // ===== COMMAND APPLICATION ====================================================

    /** Renders the command batch onto the real hardware. */
   private void applyBatch(ServerLevel level, CommandBatch batch) {
        // Unchanged governor setpoints are only re-sent on the periodic refresh.
        boolean refreshAll = this.lastGovernorRefreshTick == Long.MIN_VALUE
            || this.tickCount - this.lastGovernorRefreshTick >= GOVERNOR_REFRESH_TICKS;
        // Every GOVERNOR_REFRESH_TICKS ticks all setpoints are re-sent. For example, a governor
        // held at 120 RPM is written again every 20 ticks and skipped in between unless its value
        // changes.
        if (refreshAll) {
            this.lastGovernorRefreshTick = this.tickCount;
      }
        // Iterate every known governor (at setpoint 0 for the ones without a command).
        Map<BlockPos, Integer> rpm = new java.util.LinkedHashMap<>();
        // Every governor known to the scan starts at 0. A governor the solve did not command is
        // therefore driven to 0 instead of keeping its old setpoint.
        for (VccDevice d : this.devices) {
            if (d.governorPos() != null) {
                rpm.put(d.governorPos(), 0);
         }
      }
        // putAll after the defaults: batch commands win, and governors present only in the batch
        // are added.
        rpm.putAll(batch.rpmCommands());
        // Governors driven earlier but no longer known are sent 0 until one accepts it.
        Set<BlockPos> present = new LinkedHashSet<>(rpm.keySet());
        for (BlockPos known : this.lastGovernorCommand.keySet()) {
            rpm.putIfAbsent(known, 0);
        }

        for (Entry<BlockPos, Integer> entry : rpm.entrySet()) {
         BlockPos pos = entry.getKey();
            // RigSolution.clampRpm bounds every value, whether it came from the solve or a manual
            // override.
            int value = RigSolution.clampRpm(entry.getValue());
            // Negative RPM only where the batch allows reverse for that governor.
            if (value < 0 && !batch.allowsReverse(pos)) {
                // A negative value without reverse permission becomes 0, not its magnitude.
                value = 0;
            }
            Integer prev = this.lastGovernorCommand.get(pos);
            // A write is skipped only when the governor already accepted this value and no refresh
            // is due. A refused write is retried on the next tick, because the ledger is not
            // updated.
            if (prev != null && prev.intValue() == value && !refreshAll) {
            continue;
         }
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
            // The ledger is updated only when the block is an RpmGovernorBE that accepts the
            // command for this console position and controller id.
            if (be instanceof RpmGovernorBE gov && gov.setCommand(this.worldPosition, this.controllerId(), value)) {
                this.lastGovernorCommand.put(pos, value);
         }
      }
      // Forget ledger entries for governors no longer present once they hold 0.
        this.lastGovernorCommand.entrySet().removeIf(e -> !present.contains(e.getKey()) && e.getValue() == 0);

        // Control surfaces and gyro bearings hold 0° unless the batch carries an explicit value.
        Map<BlockPos, Double> angles = new java.util.LinkedHashMap<>();
        // Control surfaces and gyro bearings default to 0 degrees on every tick. Angles are
        // written every tick, with no change filter like the governors have.
        for (VccDevice d : this.devices) {
            if (d.category() == DeviceCategory.CONTROL_SURFACE || d.category() == DeviceCategory.GYRO_BEARING) {
                angles.put(d.actuatorPos(), 0.0);
         }
      }
        angles.putAll(batch.angleCommands());
        for (Entry<BlockPos, Double> entry : angles.entrySet()) {
            this.applyAngle(level, entry.getKey(), entry.getValue());
        }

        // Every wheel steered this tick (ones without a command straight).
      long tickNow = level.getGameTime();
        // Every wheel gets an override each tick; a wheel absent from the batch gets 0, which is
        // straight.
        for (VccDevice d : this.devices) {
            if (d.category() != DeviceCategory.WHEEL) {
            continue;
         }
            int steer = batch.steerCommands().getOrDefault(d.actuatorPos(), 0);
            // A signed steer value splits into a left or right strength capped at 15. For example,
            // -20 gives left 15 and right 0, 7 gives right 7, and 0 leaves both at 0.
            int left = steer < 0 ? Math.min(15, -steer) : 0;
            int right = steer > 0 ? Math.min(15, steer) : 0;
            // Each override is stamped with the current game time, which ties it to this tick.
            WheelMountSteeringOverrides.setForTick(d.actuatorPos(), left, right, tickNow);
        }

        // Redstone-link transmitters on the console's link rows.
        this.applySignals(level, batch.signalCommands());
   }

    /**
    * Angle routing: a swivel bearing gets the target angle directly; a gyro prop gets a
    * tilt vector from the angle clamped to ±80°. Anything else is ignored.
    */
   private void applyAngle(ServerLevel level, BlockPos pos, double degrees) {
        // Looked up through SableBridge so positions on a contraption resolve; a missing block
        // entity is ignored.
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (be == null) {
            return;
      }
        // Swivel bearings receive the angle unclamped.
        if (SableBridge.matchesSwivelBearing(be)) {
            SableBridge.writeSwivelTargetAngle(be, degrees);
         return;
      }
        SableBridge.PropData prop = SableBridge.readProp(be);
        if (prop == null || !prop.isGyro()) {
         return;
      }
        // For gyro props the angle is clamped to ±80 degrees and turned into a unit vector in the
        // x-z plane. For example, 30 degrees gives (0.5, 0, 0.866), and 0 degrees points straight
        // along +z.
        double clamped = Math.max(-80.0, Math.min(80.0, degrees));
        double rad = Math.toRadians(clamped);
        double cr = Math.cos(rad);
        double sr = Math.sin(rad);
        double length = Math.sqrt(cr * cr + sr * sr);
        if (length < 1.0E-9) {
            return;
        }
        SableBridge.writeGyroTiltVector(be, sr / length, 0.0, cr / length);
   }

    /** Safe mode: zeroes every governor we drove and sweeps the transmitters. */
   private void zeroAllOutputs(ServerLevel level) {
        boolean touched = false;
        // Iterates a copy because the ledger is rewritten inside the loop; governors already at 0
        // are skipped.
        for (Entry<BlockPos, Integer> entry : new LinkedHashMap<>(this.lastGovernorCommand).entrySet()) {
            if (entry.getValue() == 0) {
         continue;
      }
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, entry.getKey());
            // A refused zero leaves the old value in the ledger, so the next disarmed tick tries
            // again.
            if (be instanceof RpmGovernorBE gov && gov.setCommand(this.worldPosition, this.controllerId(), 0)) {
                this.lastGovernorCommand.put(entry.getKey(), 0);
            touched = true;
         }
      }
        // An empty map drives every row to 0. applySignals refreshes transmitter registration
        // first, so the sweep covers the current link rows.
        if (!this.transmitters.isEmpty()) {
            // Drive every transmitter to 0.
            this.applySignals(level, Map.of());
            touched = true;
      }
        if (touched) {
         // Logs only when a governor or transmitter was actually touched.
         DebugLogging.fccDebug("[VCC3@{}] outputs zeroed", this.worldPosition);
      }
   }

    // ===== RADIO: SIGNAL TRANSMITTERS ==============================================

    /** Sets each transmitter to its row's commanded strength (0..15), updating the network on change. */
   private void applySignals(ServerLevel level, Map<Integer, Integer> signals) {
        // Registration is refreshed before writing, so new or changed frequencies already have a
        // transmitter this tick.
        this.refreshTransmitters(level);
        // Iterates a copy of the values, so the network calls cannot disturb the iteration over
        // the map.
        for (SignalTransmitter transmitter : new ArrayList<>(this.transmitters.values())) {
            // Rows without a command get 0, and values are clamped to 0..15; for example, a
            // command of 20 sends 15.
            int value = Math.max(0, Math.min(15, signals.getOrDefault(transmitter.row, 0)));
            // An unchanged strength skips the network update.
            if (!transmitter.setStrength(value)) {
            continue;
         }
            // The new strength is already stored when this runs. A failure is logged, and the loop
            // continues with the other rows.
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitter);
            } catch (RuntimeException | LinkageError ex) {
                DebugLogging.fccDebug("[VCC3@{}] link update failed row={}", this.worldPosition, transmitter.row, ex);
         }
      }
   }

    /**
     * Endpoint this console registers with Create's redstone-link network for one row. On a
     * receiver row it transmits 0, listens, and stores the heard strength in rxStrength. On other
     * rows it transmits its strength and ignores received power.
     */
    private final class SignalTransmitter implements IRedstoneLinkable {
         private final int row;
         /**
          * Frequency pair from frequencyFor; refreshTransmitters compares it to detect card
          * changes on the row.
          */
         private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
         /**
          * Starts at 0, so a new transmitter sends nothing until applySignals sets a value.
          */
         private int strength;
        /**
         * Cleared by removeTransmitter so that isAlive reports false afterwards.
         */
        private boolean alive = true;

        private SignalTransmitter(int row, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
            this.row = row;
            this.key = key;
      }

        /** @return true when the strength actually changed (network update needed). */
        private boolean setStrength(int value) {
            // Returns false for an unchanged value, so applySignals skips the network update.
            if (this.strength == value) {
            return false;
         }
            this.strength = value;
            return true;
      }

      @Override
      public int getTransmittedStrength() {
            // Receiver rows transmit nothing, whatever strength was last set.
            return VccMk3BlockEntity.this.isRxRow(this.row) ? 0 : this.strength;
      }

      @Override
      public void setReceivedStrength(int power) {
            if (!VccMk3BlockEntity.this.isRxRow(this.row)) {
            return;
         }
            // Clamped to 0..15 and keyed by row for applyReceivedSignals.
            VccMk3BlockEntity.this.rxStrength.put(this.row, Math.max(0, Math.min(15, power)));
      }

      @Override
      public boolean isListening() {
            return VccMk3BlockEntity.this.isRxRow(this.row);
      }

      @Override
      public boolean isAlive() {
            // Alive requires all of these: not removed by this console, console not removed, a
            // server-side level, and the row still marked as a link row.
            return this.alive
               && !VccMk3BlockEntity.this.isRemoved()
               && VccMk3BlockEntity.this.level != null
               && !VccMk3BlockEntity.this.level.isClientSide
               && VccMk3BlockEntity.this.isLinkRow(this.row);
      }

      @Override
      public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
         return this.key;
      }

      @Override
      public BlockPos getLocation() {
            return VccMk3BlockEntity.this.worldPosition;
      }
   }

    /** Keeps exactly one transmitter registered per link row that has a card in either slot. */
   private void refreshTransmitters(ServerLevel level) {
        // Collects the link rows that hold at least one card; every other row loses its
        // transmitter in the sweep below.
        Set<Integer> active = new LinkedHashSet<>();
        for (int row = 0; row < ROW_COUNT; row++) {
            if (!this.isLinkRow(row)) {
            continue;
         }
            Couple<RedstoneLinkNetworkHandler.Frequency> freq = this.frequencyFor(row);
            if (freq == null) {
            continue;
         }
            active.add(row);

            SignalTransmitter existing = this.transmitters.get(row);
            // The same frequency keeps the existing transmitter and its strength. A changed
            // frequency replaces it with a new transmitter that starts at strength 0.
            if (existing != null && existing.key.equals(freq)) {
                continue;
         }
            if (existing != null) {
            this.removeTransmitter(row);
         }
            SignalTransmitter transmitter = new SignalTransmitter(row, freq);
            this.transmitters.put(row, transmitter);
            // If registration fails, the transmitter is dropped from the map, so the next call
            // tries again.
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, transmitter);
            } catch (RuntimeException | LinkageError ex) {
                this.transmitters.remove(row);
                DebugLogging.fccDebug("[VCC3@{}] link add failed row={}", this.worldPosition, row, ex);
         }
      }
        // Iterates a copy of the keys because removeTransmitter mutates the map.
        for (Integer stale : new ArrayList<>(this.transmitters.keySet())) {
            if (!active.contains(stale)) {
            this.removeTransmitter(stale);
         }
      }
   }

    private void removeTransmitter(int row) {
        // Marks the transmitter dead before unregistering, so it reports as gone even if the level
        // is missing, the level is client-side, or the removal call fails.
        SignalTransmitter transmitter = this.transmitters.remove(row);
        if (transmitter == null) {
         return;
      }
        transmitter.alive = false;
        if (this.level == null || this.level.isClientSide) {
            return;
      }
        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(this.level, transmitter);
        } catch (RuntimeException | LinkageError ex) {
            DebugLogging.fccDebug("[VCC3@{}] link remove failed row={}", this.worldPosition, row, ex);
      }
   }

    /** The row's network key from its two cards; null when both slots are empty. */
   @Nullable
   private Couple<RedstoneLinkNetworkHandler.Frequency> frequencyFor(int row) {
      // Works on single-count copies, leaving the inventory stacks untouched.
      ItemStack actuator = single(this.inventory.getStackInSlot(HardwareScan.actuatorSlot(row)));
      ItemStack governor = single(this.inventory.getStackInSlot(HardwareScan.governorSlot(row)));
        if (actuator.isEmpty() && governor.isEmpty()) {
         return null;
      }
        // A lone governor card moves to the first position, so one card in either slot yields the
        // same key of that card plus empty.
        if (actuator.isEmpty()) {
            actuator = governor;
            governor = ItemStack.EMPTY;
      }
      return Couple.create(
         RedstoneLinkNetworkHandler.Frequency.of(actuator),
         RedstoneLinkNetworkHandler.Frequency.of(governor)
      );
   }

   private static ItemStack single(ItemStack stack) {
        // An empty stack stays the shared EMPTY; any other stack is copied with its count set to
        // 1.
        if (stack.isEmpty()) {
         return ItemStack.EMPTY;
      }
      ItemStack copy = stack.copy();
      copy.setCount(1);
      return copy;
   }

    // ===== UNLOAD / SERIALIZATION ==================================================

    @Override
    public void setRemoved() {
        // Zero every output this console drives before it goes away.
        if (this.level instanceof ServerLevel serverLevel) {
            // Outputs are zeroed before the transmitters are removed, so the zero strengths reach
            // the network while the transmitters are still registered and alive.
            this.zeroAllOutputs(serverLevel);
      }
        for (Integer row : new ArrayList<>(this.transmitters.keySet())) {
            this.removeTransmitter(row);
      }
      super.setRemoved();
   }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
      // Version written as a literal number; loadAdditional does not read it.
      tag.putInt("Version", 1);
        // The id is written only once it has been generated.
        if (this.controllerId != null) {
            tag.putUUID("ControllerId", this.controllerId);
      }
      tag.putString("Airframe", this.airframe.name());
        // The lists are written only when non-empty; loadAdditional treats an absent key as an
        // empty list.
        if (!this.slotAssignments.isEmpty()) {
         ListTag assignments = new ListTag();
            for (Entry<UUID, String> entry : this.slotAssignments.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Device", entry.getKey());
                t.putString("Slot", entry.getValue());
            assignments.add(t);
         }
            tag.put("SlotAssignments", assignments);
      }
        // Saved, but loadAdditional always forces the console to start disarmed.
        tag.putBoolean("Armed", this.armed);
        tag.putInt("LinkRows", this.linkRowMask);
        if (!this.craftName.isEmpty()) {
            tag.putString("CraftName", this.craftName);
      }
        // Card inventory, which drives the next rescan after loading.
        tag.put("Inventory", this.inventory.serializeNBT(registries));
        tag.put("Sensors", this.sensors.toNbt());
        tag.putDouble("FlipGuard", this.flipGuardDegrees);
        tag.putInt("LinkRx", this.linkRxMask);
        tag.putBoolean("AutoPilot", this.autoPilotEngaged);
        tag.putBoolean("AutoRoute", this.autoUseRoute);
        if (!this.rxBindings.isEmpty()) {
         ListTag bindings = new ListTag();
            for (Entry<Integer, ControlAxis> entry : this.rxBindings.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putInt("Row", entry.getKey());
                t.putString("Axis", entry.getValue().name());
            bindings.add(t);
         }
            tag.put("RxBindings", bindings);
      }

        if (!this.manualOverrides.isEmpty()) {
         ListTag overrides = new ListTag();
            for (Entry<UUID, Integer> entry : this.manualOverrides.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", entry.getKey());
                t.putInt("Rpm", entry.getValue());
                overrides.add(t);
         }
            tag.put("Overrides", overrides);
      }
   }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a saved id the field stays null until controllerId() generates a new one.
        this.controllerId = tag.hasUUID("ControllerId") ? tag.getUUID("ControllerId") : null;
        // An unknown or missing airframe name falls back to FIXED_WING. It is loaded before the
        // assignments, because they are checked against it.
        this.airframe = Airframe.safeValueOf(tag.getString("Airframe"), Airframe.FIXED_WING);
        this.slotAssignments.clear();
        if (tag.contains("SlotAssignments")) {
         // Type 10 means compound entries. Entries without a Device UUID, or naming a slot the
         // loaded airframe lacks, are skipped.
         ListTag assignments = tag.getList("SlotAssignments", 10);
            for (int i = 0; i < assignments.size(); i++) {
                CompoundTag t = assignments.getCompound(i);
                if (!t.hasUUID("Device")) {
               continue;
            }
                String slotId = t.getString("Slot");
                if (this.airframe.hasSlot(slotId)) {
                    this.slotAssignments.put(t.getUUID("Device"), slotId);
               }
         }
      }
      // A loaded console always starts safe, with the auto-pilot disengaged.
        this.armed = false;
      // Missing keys read as 0 here, so no link rows and, below, no receiver rows.
      this.linkRowMask = tag.getInt("LinkRows");
        this.craftName = tag.getString("CraftName");
        if (tag.contains("Inventory")) {
            this.inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
      }
        this.sensors.fromNbt(tag.contains("Sensors") ? tag.getCompound("Sensors") : null);
        // A missing FlipGuard key gives the 62-degree default, while a saved 0 keeps the guard
        // disabled.
        this.flipGuardDegrees = tag.contains("FlipGuard") ? tag.getDouble("FlipGuard") : 62.0;
        this.linkRxMask = tag.getInt("LinkRx");
        this.autoPilotEngaged = false;
        this.autoUseRoute = tag.getBoolean("AutoRoute");
        this.rxBindings.clear();
        // Heard strengths are runtime state and start empty after a load.
        this.rxStrength.clear();
        // Type 9 is a list of compound (10) entries. Unknown axis names load as AUX, and entries
        // without an Axis key are skipped.
        if (tag.contains("RxBindings", 9)) {
         ListTag bindings = tag.getList("RxBindings", 10);
            for (int i = 0; i < bindings.size(); i++) {
                CompoundTag t = bindings.getCompound(i);
                if (t.contains("Axis")) {
                    this.rxBindings.put(t.getInt("Row"), ControlAxis.safeValueOf(t.getString("Axis"), ControlAxis.AUX));
            }
         }
      }

        this.manualOverrides.clear();
        if (tag.contains("Overrides", 9)) {
         ListTag overrides = tag.getList("Overrides", 10);
            for (int i = 0; i < overrides.size(); i++) {
                CompoundTag t = overrides.getCompound(i);
                if (t.hasUUID("Id")) {
                    this.manualOverrides.put(t.getUUID("Id"), t.getInt("Rpm"));
            }
         }
      }

        // Demands and the scan cache are runtime state.
        this.axisDemand.clear();
        // Forces a rescan on the first server tick after loading; devices and slots stay as they
        // were until then.
        this.lastScanTick = Long.MIN_VALUE;
   }

    // ===== INSTRUMENT LAYER ============================================================

    /** Manual sensor binder from the console screen's instrument panel. */
   public void bindSensor(String kind, @Nullable BlockPos pos) {
      // The kind name is matched case-insensitively. Null or unknown names do nothing, and only
      // these four kinds can be bound here; the pos, null included, goes to SensorDiscovery.bind
      // as given.
      Kind k = switch (kind == null ? "" : kind.toLowerCase(Locale.ROOT)) {
         case "gimbal" -> Kind.GIMBAL;
         case "altitude" -> Kind.ALTITUDE;
         case "velocity" -> Kind.VELOCITY;
         case "optical" -> Kind.OPTICAL;
         default -> null;
      };
        if (k == null) {
         return;
      }
        this.sensors.bind(k, pos);
      this.setChanged();
   }

    /** Instrument state for the screen's sensor panel. */
    public SensorDiscovery sensors() {
        return this.sensors;
    }

    // ===== MISSION LAYER ===============================================================

    /** Last one-line outcome a console action produced (synced to the GUI). */
    public void setNotice(String notice) {
        // A null notice is stored as the empty string.
        this.lastNotice = notice == null ? "" : notice;
      this.setChanged();
   }

    public String lastNotice() {
        return this.lastNotice;
   }

    // ----- Per-device manual override (beats auto-flight) ------------------

    public void setManualOverride(UUID deviceId, int rpm) {
        if (deviceId == null) {
         return;
      }
        // A negative rpm clears the override. Any other value is stored after
        // RigSolution.clampRpm, and 0 is a real override that holds the governor stopped.
        if (rpm < 0) {
         this.manualOverrides.remove(deviceId);
      } else {
         this.manualOverrides.put(deviceId, RigSolution.clampRpm(rpm));
      }
      this.setChanged();
   }

    public void toggleDeviceEnabled(UUID deviceId) {
        // Replaces the record inside the scanned list only. Whether the flag survives the next
        // rescan is up to HardwareScan, which is given this list.
        for (int i = 0; i < this.devices.size(); i++) {
         VccDevice device = this.devices.get(i);
            if (device.id().equals(deviceId)) {
            this.devices.set(i, device.withEnabled(!device.enabled()));
         this.setChanged();
            return;
      }
      }
   }

    /** Manual RPM for display (negative = no active override). */
   public int manualOverride(UUID deviceId) {
        // Returns -1 when no override is set.
        return this.manualOverrides.getOrDefault(deviceId, -1);
   }

    public boolean hasManualOverrides() {
        return !this.manualOverrides.isEmpty();
   }

    public void clearManualOverrides() {
        if (this.manualOverrides.isEmpty()) {
         return;
      }
        this.manualOverrides.clear();
      this.setChanged();
   }

    /**
    * Manual overrides force their governor AFTER the rig dispatch, beating whatever
    * the auto-flight solve wrote.
    */
   private void applyManualOverrides(CommandBatch batch) {
        if (this.manualOverrides.isEmpty()) {
         return;
      }
      Map<UUID, VccDevice> byId = this.devicesById();
        for (Entry<UUID, Integer> entry : this.manualOverrides.entrySet()) {
         VccDevice device = byId.get(entry.getKey());
            // Overrides for devices missing from the scan, or without a governor, stay stored but
            // have no effect.
            if (device != null && device.governorPos() != null) {
                batch.setRpm(device.governorPos(), entry.getValue());
         }
      }
   }

    // ----- Receivers ----------------------------------------------------

    public boolean isRxRow(int row) {
        return row >= 0 && row < ROW_COUNT && (this.linkRxMask & 1 << row) != 0;
   }

    public void toggleRxRow(int row) {
        // Only rows already marked as link rows can become receivers.
        if (row < 0 || row >= ROW_COUNT || !this.isLinkRow(row)) {
         return;
      }
        this.linkRxMask ^= 1 << row;
        // The heard strength and the transmitter are dropped. refreshTransmitters registers a new
        // transmitter in the new listening mode on the next signal pass.
        this.rxStrength.remove(row);
        // The row's transmitter is re-registered on the next signal pass in its new mode.
        this.removeTransmitter(row);
      this.setChanged();
   }

    /**
     * Any row in range can be bound; the binding only takes effect while that row is a receiver
     * row.
     */
    public void bindRxAxis(int row, @Nullable ControlAxis axis) {
        if (row < 0 || row >= ROW_COUNT) {
         return;
      }
        if (axis == null) {
         this.rxBindings.remove(row);
      } else {
         this.rxBindings.put(row, axis);
      }
      this.setChanged();
   }

    @Nullable
   public ControlAxis rxBinding(int row) {
        return this.rxBindings.get(row);
   }

    /**
    * Maps the heard strength of each receiver row onto its bound axis as a 0..1 demand;
    * when several rows share an axis the strongest wins.
    */
   private void applyReceivedSignals() {
        if (this.rxBindings.isEmpty()) {
         return;
      }
        Map<ControlAxis, Double> heard = new EnumMap<>(ControlAxis.class);
      for (Entry<Integer, ControlAxis> entry : this.rxBindings.entrySet()) {
         int row = entry.getKey();
            if (!this.isRxRow(row)) {
            continue;
         }
         // For example, strength 9 gives 0.6, and two rows bound to UP hearing 6 and 12 give 0.8.
         // Received demand is never negative.
         double value = Math.max(
               0.0, Math.min(1.0, this.rxStrength.getOrDefault(row, 0) / 15.0)
            );
            heard.merge(entry.getValue(), value, Math::max);
      }
        // Only axes with at least one bound receiver row are written; all other axes keep their
        // demand.
        for (Entry<ControlAxis, Double> entry : heard.entrySet()) {
            this.setAxisDemand(entry.getKey(), entry.getValue());
      }
   }

    // ----- Auto-pilot ---------------------------------------------------

    public boolean isAutoPilotEngaged() {
        return this.autoPilotEngaged;
   }

    public AutoPilot.Guidance guidance() {
        return this.guidance;
   }

    /**
     * Disengaging resets guidance and centres FORWARD and YAW, so the craft does not keep the last
     * autopilot command. Engaging only sets the flag.
     */
    public void setAutoPilotEngaged(boolean engaged) {
        if (this.autoPilotEngaged == engaged) {
         return;
      }
        this.autoPilotEngaged = engaged;
        if (!engaged) {
            this.guidance = AutoPilot.Guidance.idle("Autopilot off");
            this.centreAutoPilotControls();
      }
        this.setChanged();
   }

    /**
    * The auto-pilot OWNS FORWARD and YAW: it overwrites their demands each tick while
    * engaged, and leaves them untouched when it has no valid target.
    */
   private void updateAutoPilot() {
        // When disengaged, both reports become idle. When engaged but without a level, nothing
        // changes.
        if (!this.autoPilotEngaged || this.level == null) {
            if (!this.autoPilotEngaged) {
                this.guidance = AutoPilot.Guidance.idle("Autopilot off");
                this.routeProgress = RouteFollower.Progress.inactive("Autopilot off");
         }
        return;
      }

      double thrust;
      double yaw;
        // Route mode follows the Pathfinder route; otherwise steer toward the nav table target.
        if (this.autoUseRoute) {
            // guidance is set to idle with the route status, so the status text reads the same in
            // either report.
            this.routeProgress = this.followRoute();
            this.guidance = AutoPilot.Guidance.idle(this.routeProgress.status());
            // An inactive route, like a guidance without engagement below, leaves FORWARD and YAW
            // at their current demands.
            if (!this.routeProgress.active()) {
            return;
         }
            thrust = this.routeProgress.thrustDemand();
            yaw = this.routeProgress.yawDemand();
      } else {
            // The NAV_TABLE target is read only when its position is loaded; otherwise
            // AutoPilot.compute receives null.
            BlockPos coords = this.sensors.effective(Kind.NAV_TABLE);
            BlockEntity coordBe = coords == null || !this.level.isLoaded(coords)
            ? null
            : SableBridge.getBlockEntityOnContraption(this.level, coords);
            this.guidance = AutoPilot.compute(coordBe, this.avionics,
                    this.airframe == Airframe.GROUND, this.craftWorldPosition());
            this.routeProgress = RouteFollower.Progress.inactive(this.guidance.status());
            if (!this.guidance.engaged()) {
            return;
         }
            thrust = this.guidance.thrustDemand();
            yaw = this.guidance.yawDemand();
      }
        // Both values go through setAxisDemand, so they are clamped to -1..1 and non-finite values
        // are dropped.
        this.setAxisDemand(ControlAxis.FORWARD, thrust);
        this.setAxisDemand(ControlAxis.YAW, yaw);
   }

    /** The console's world position, mapped out of its sub-level when it has one. */
   private Vec3 craftWorldPosition() {
      // On a sub-level, the console's block centre is mapped into world coordinates. A null or
      // non-finite result falls back to the block centre in the console's own coordinates.
      Object sub = SableBridge.subLevelAccessOf(this);
        if (sub != null) {
            Vector3d world = SableBridge.localToWorld(sub, new Vector3d(
            this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.5, this.worldPosition.getZ() + 0.5));
            if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y)
                && Double.isFinite(world.z)) {
                return new Vec3(world.x, world.y, world.z);
         }
      }
        return Vec3.atCenterOf(this.worldPosition);
   }

    /** Flies the drawn route of the bound Pathfinder Computer. */
   private RouteFollower.Progress followRoute() {
        BlockPos target = this.sensors.effective(Kind.PATHFINDER);
        // A missing or unloaded target gives the same inactive message as a block that is not a
        // Pathfinder Computer.
        if (target == null || !this.level.isLoaded(target)) {
            return RouteFollower.Progress.inactive("No Pathfinder Computer on this craft");
      }
      BlockEntity be = SableBridge.getBlockEntityOnContraption(this.level, target);
        if (!(be instanceof PathfinderComputerBE computer)) {
         return RouteFollower.Progress.inactive("No Pathfinder Computer on this craft");
      }
      Vec3 here = this.craftWorldPosition();
        // Heading and ground speed are passed as NaN when the avionics lack them.
        RouteFollower.Progress progress = RouteFollower.follow(
            computer.activeGuidance(),
            here,
            this.avionics.headingDeg().present() ? this.avionics.headingDeg().value() : Double.NaN,
            this.avionics.groundSpeed().present() ? this.avionics.groundSpeed().value() : Double.NaN
        );
        // Report the following state back to the computer.
        computer.markFccGuidanceLink(
            this.worldPosition,
            progress.active(),
            progress.status(),
            progress.waypointIndex(),
            progress.waypointCount()
        );
        return progress;
   }

    public boolean isAutoUsingRoute() {
        return this.autoUseRoute;
   }

    /** The latest route-following report (inactive when in coordinate mode). */
    public RouteFollower.Progress routeProgress() {
        return this.routeProgress;
   }

    public void cycleAutoSource() {
        // Switching sources centres FORWARD and YAW, so the new source starts from neutral.
        this.autoUseRoute = !this.autoUseRoute;
        this.centreAutoPilotControls();
      this.setChanged();
   }

   private void centreAutoPilotControls() {
        this.setAxisDemand(ControlAxis.FORWARD, 0.0);
        this.setAxisDemand(ControlAxis.YAW, 0.0);
   }

    // ----- Smart safety -------------------------------------------------

    /**
    * Past the configured tilt the flip guard forces a recovery lift; it releases at
    * 72 % of the limit so it does not chatter. A limit of zero disables it.
    */
   private void updateFlipGuard(ServerLevel level) {
        // A limit of zero or less disables the guard and releases it at once.
        if (this.flipGuardDegrees <= 0.0) {
            this.flipGuardActive = false;
         return;
      }
      double tilt = this.sampleTiltDegrees();
        if (!Double.isFinite(tilt)) {
         return; // No usable orientation, keep the current guard state.
      }
      // Engage only while the tilt is still growing (more than 0.15 deg since the last sample).
      int rate = Double.isFinite(this.lastTiltDegrees) && tilt > this.lastTiltDegrees + 0.15 ? 1 : 0;
        this.lastTiltDegrees = tilt;

        // With the default 62 degrees, the guard engages above 62 only if the tilt grew by more
        // than 0.15 since the last sample, and releases at or below 44.64. In between it keeps its
        // state.
        if (this.flipGuardActive) {
            if (tilt <= this.flipGuardDegrees * 0.72) {
                this.flipGuardActive = false;
            DebugLogging.fccInfo(
               "[VCC3@{}] flip guard released at {} deg", this.worldPosition, Math.round(tilt)
            );
         }
      } else if (tilt > this.flipGuardDegrees && rate != 0) {
            this.flipGuardActive = true;
            // Bell cue on engage at volume 0.8 and pitch 1.6; the null player means every nearby
            // player hears it.
            level.playSound(
               null,
               this.worldPosition,
               SoundEvents.BELL_BLOCK,
               SoundSource.BLOCKS,
               0.8F,
               1.6F
         );
        DebugLogging.fccInfo(
            "[VCC3@{}] flip guard engaged at {} deg", this.worldPosition, Math.round(tilt)
        );
      }
   }

    /** Degrees of tilt between body-up and gravity-up, from the real orientation and gravity. */
   private double sampleTiltDegrees() {
      // Without a sub-level there is no tilt, so the guard keeps its current state.
      Object subLevel = SableBridge.subLevelAccessOf(this);
        if (subLevel == null) {
         return Double.NaN;
      }
      Quaterniond orientation = SableBridge.bodyOrientation(subLevel);
      Vector3d gravity = SableBridge.gravityWorld(this);
        if (orientation == null || gravity == null || gravity.length() < 1.0E-6) {
         return Double.NaN;
      }
      // World up is taken as the opposite of gravity, so any gravity direction works.
      Vector3d up = new Vector3d(gravity).normalize().mul(-1.0);
      // Body-up mapped into world: rotate (0,1,0) by the orientation quaternion.
      Vector3d bodyUp = new Quaterniond(orientation).transform(new Vector3d(0.0, 1.0, 0.0));
        if (bodyUp.length() < 1.0E-6) {
         return Double.NaN;
      }
        // The dot product is clamped into acos's domain. Level flight gives 0 degrees, and fully
        // inverted gives 180.
        double lean = Math.acos(Math.max(-1.0, Math.min(1.0, bodyUp.normalize().dot(up))));
        return Math.toDegrees(lean);
   }

    /** Recovery solve: full UP demand only, dispatched in place of the pilot's demands. */
   private void forceRecoveryLift(RigSolution solution, CommandBatch batch) {
        // Only UP is set, so every other axis dispatches as 0, while the pilot's stored demands
        // stay untouched for when the guard releases.
        Map<ControlAxis, Double> saved = new EnumMap<>(ControlAxis.class);
        saved.put(ControlAxis.UP, 1.0);
        solution.dispatch(saved, this.commandableDeviceIds(), batch);
   }

    /**
    * Counts loaded control surfaces whose swivel bearing is also driven kinetically
    * (speed above 0.5). Used by the alert evaluation.
    */
   public int kineticallyDrivenSurfaces() {
        // Without a level the count is 0. Unloaded surfaces are skipped, and a surface counts only
        // when its swivel speed is readable and above 0.5 in magnitude.
        if (this.level == null) {
         return 0;
      }
      int count = 0;
        for (VccDevice d : this.devices) {
            if (d.category() != DeviceCategory.CONTROL_SURFACE || !this.level.isLoaded(d.actuatorPos())) {
            continue;
         }
         Double speed = SableBridge.swivelKineticSpeed(
               SableBridge.getBlockEntityOnContraption(this.level, d.actuatorPos())
            );
            if (speed != null && Math.abs(speed) > 0.5) {
            count++;
         }
      }
      return count;
   }

    public boolean isFlipGuardActive() {
        return this.flipGuardActive;
   }

    public double flipGuardDegrees() {
        return this.flipGuardDegrees;
   }

    public void setFlipGuardDegrees(double degrees) {
        // Non-finite input disables the guard by storing 0. Finite values clamp to 0..90, so 120
        // becomes 90.
        this.flipGuardDegrees = Double.isFinite(degrees) ? Math.max(0.0, Math.min(90.0, degrees)) : 0.0;
      this.setChanged();
   }

    // ----- FE drain ---------------------------------------------------------------
    @Override
    public FeConsumer feConsumer() { return this.feConsumer; }

    // ===== ACCESSORS FOR THE CONSOLE MENU ==========================================

   public int routesApplied() {
        return this.lastRoutesApplied;
   }

   public int routesUnsupported() {
        return this.lastRoutesUnsupported;
   }

   public Component getDisplayName() {
        // An empty craft name falls back to the translated block name.
        return this.craftName.isEmpty()
            ? Component.translatable("block.create_stats.vcc_mk3")
            : Component.literal(this.craftName);
   }

    @Nullable
   public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
      // The menu is bound to this instance, which consoleViewers uses to find players watching
      // this console.
      return new VccMk3Menu(containerId, inventory, this);
   }

    /** Goggle tooltip: power, armed state, link health, avionics source, overrides. */
   @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean detailed) {
      tooltip.add(
            Component.literal("  ").append(Component.literal("VCC Mk III").withStyle(ChatFormatting.GRAY))
         );
        // The power line appears only when the profile requires power. It is red when unpowered,
        // gold in brown-out and green otherwise.
        if (this.feConsumer.requiresPower()) {
            int pct = Math.round(this.feConsumer.fillPct());
            ChatFormatting pCol = !this.feConsumer.isPowered() ? ChatFormatting.RED
                : this.feConsumer.isBrownout() ? ChatFormatting.GOLD : ChatFormatting.GREEN;
            String line = this.feConsumer.isPowered()
                ? String.format(Locale.ROOT, "Power: %d %% (%,d / %,d FE)",
                    pct, this.feConsumer.getEnergyStored(), this.feConsumer.getMaxEnergyStored())
                : "Power: OFFLINE (buffer empty)";
            tooltip.add(Component.literal("    ")
                .append(Component.literal(line).withStyle(pCol)));
        }
        tooltip.add(
            Component.literal("    ")
                .append(
                    Component.literal(this.armed ? "ARMED" : "SAFE")
                        .withStyle(this.armed ? ChatFormatting.RED : ChatFormatting.GREEN)
                )
        );
        if (this.flipGuardActive) {
            tooltip.add(
                Component.literal("    ")
                    .append(Component.literal("FLIP GUARD ACTIVE, lift only").withStyle(ChatFormatting.RED))
            );
      }
      int healthy = 0;
      int attention = 0;
        // Commandable slots count as ready. The rest are counted only when they report needing
        // attention.
        for (LinkSlot s : this.slots) {
            if (s.isCommandable()) {
            healthy++;
         } else if (s.needsAttention()) {
            attention++;
         }
      }
        // The ready count shows in detailed mode, or whenever it is zero, so an unlinked console
        // always says so.
        if (detailed || healthy == 0) {
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(healthy + " hardware links ready")
                            .withStyle(healthy > 0 ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY)
                    )
            );
      }
        if (attention > 0) {
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(attention + " link" + (attention == 1 ? "" : "s") + " need attention")
                            .withStyle(ChatFormatting.GOLD)
                    )
            );
      }
        // Avionics source: shown when detailed, or always when no real sensor is installed.
        if (detailed || !this.avionics.hasAnySensor()) {
      // Three states: real sensors, no telemetry at all, or values estimated from physics.
      String sense = this.avionics.hasAnySensor()
            ? "reading real sensors"
            : (this.avionics.isBlank() ? "no telemetry" : "estimated from physics, no sensors installed");
      tooltip.add(
            Component.literal("    ")
               .append(
                  Component.literal("Avionics: " + sense)
                     .withStyle(this.avionics.hasAnySensor() ? ChatFormatting.AQUA : ChatFormatting.GRAY)
               )
         );
        }
        if (!this.manualOverrides.isEmpty()) {
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(
                                this.manualOverrides.size() + " manual override" + (this.manualOverrides.size() == 1 ? "" : "s") + " active"
                            )
                            .withStyle(ChatFormatting.LIGHT_PURPLE)
                    )
            );
      }
        // The summary view ends with the hint to show more.
        if (!detailed) {
            tooltip.add(FeGoggle.more());
      }
      return true;
   }

    public Map<DeviceCategory, Integer> deviceCensus() {
        // Counts devices per category in first-seen order; categories with no devices are absent
        // rather than 0.
        Map<DeviceCategory, Integer> census = new java.util.LinkedHashMap<>();
        for (VccDevice d : this.devices) {
            census.merge(d.category(), 1, Integer::sum);
      }
      return census;
   }
}
