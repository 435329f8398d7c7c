/*
 * Moves FE between a wire network and the FE stores of a docked contraption, one planned step per
 * server tick. Each tick first rebuilds and solves the network, then gathers the dial mode and
 * rate, the floor, the train's ledger, the station's charge and the panel state into
 * PortableFeTransfer.plan. The planned amount moves between the train ledger and the internal
 * buffer, and the buffer is the only storage this member shows the network. Results are saved,
 * synced to clients and shown through goggles, comparators and the rendered head. One direction
 * lock per level is shared by every interface on that level.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FeManagerView;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.LimiterLadder;
import com.alsator.power.PortableFeBuffer;
import com.alsator.power.PortableFeColors;
import com.alsator.power.PortableFeDirectionLock;
import com.alsator.power.PortableFeLadder;
import com.alsator.power.PortableFeTransfer;
import com.alsator.power.TrainBankLedger;
import com.alsator.train.power.CarriedDeviceSync;
import com.alsator.train.power.ContraptionFeStores;
import com.alsator.train.power.TrainChargeLedger;
import com.alsator.train.power.TrainChargeProbe;
import com.alsator.train.power.TrainChargeReading;
import com.simibubi.create.Create;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The Portable Power Interface: moves FE between the wire network it sits on
 * and the energy stores of a docked contraption, charging or drawing as set by
 * its dial, and pausing when the configured floor is reached.
 */
public class PortablePowerInterfaceBE
        extends PortableStorageInterfaceBlockEntity
        implements FeGridMember, FeManagedLoad, IHaveGoggleInformation {

    /**
     * Type keys returned by the two behaviours' getType overrides, one per behaviour class.
     */
    public static final BehaviourType<DialBehaviour> DIAL_TYPE =
            new BehaviourType<>("portable_power_dial");
    public static final BehaviourType<FloorBehaviour> FLOOR_TYPE =
            new BehaviourType<>("portable_power_floor");

    /** Per-level locks that keep interfaces from moving one train's energy in opposite directions. */
    private static final Map<Level, PortableFeDirectionLock> LOCKS = new WeakHashMap<>();

    /**
     * Creates the lock for a level on first use. The map is weak on its Level keys, and step reads
     * the same map, so every interface on a level shares one lock.
     */
    public static PortableFeDirectionLock directionLock(Level level) {
        return LOCKS.computeIfAbsent(level, l -> new PortableFeDirectionLock());
    }

    /**
     * Null until addBehaviours runs. mode, rate and floorPct fall back to defaults while they are
     * null.
     */
    private DialBehaviour dial;
    private FloorBehaviour floor;

    /** Ticks between records into the train charge ledger. */
    private static final int LEDGER_INTERVAL = 20;
    /** Ticks before the transfer timeout at which a transfer renews the connection. */
    private static final int KEEP_ALIVE_SLACK = 10;

    /**
     * Holds FE in transit between the network and the train. It is built with setChanged as its
     * callback, and its energy is saved under "Energy".
     */
    private final PortableFeBuffer buffer = new PortableFeBuffer(this::setChanged);

    public PortablePowerInterfaceBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Field initialisers, including managed further down, have already run here. A saved
        // priority read later through managed.load replaces this LOW default.
        managed.setPriority(FePriority.LOW);
    }

    /** Adds the rate dial and the floor setting. */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // The base behaviours go first. The dial and floor are also kept in fields so the settings
        // getters can reach them.
        super.addBehaviours(behaviours);
        dial = new DialBehaviour(this);
        floor = new FloorBehaviour(this);
        behaviours.add(dial);
        behaviours.add(floor);
    }

    /** Highest rate dialable, in FE per tick; a fixed default while the config is unavailable. */
    public static int ceiling() {
        try {
            return ModConfiguration.COMMON.portableInterfaceMaxRate.get();
        } catch (RuntimeException notBuiltYet) {
            return 32768;
        }
    }

    /**
     * Default floor per cent from the config, or 50 when reading the config throws.
     */
    public static int defaultFloorPct() {
        try {
            return ModConfiguration.COMMON.portableInterfaceFloorPct.get();
        } catch (RuntimeException notBuiltYet) {
            return 50;
        }
    }

    /** Direction set on the dial; charge before the dial exists. */
    public PortableFeTransfer.Mode mode() {
        return dial == null ? PortableFeTransfer.Mode.CHARGE : dial.mode();
    }

    /** FE per tick, read from the dial column on the ladder. */
    public int rate() {
        // Before the dial exists the rate is a fixed 8192. Otherwise feAt gets the current ceiling
        // as well as the column, so a config change can alter the FE of the same column.
        return dial == null ? 8192 : PortableFeLadder.feAt(dial.column(), ceiling());
    }

    /** Per cent. Before the floor setting exists, the configured default. */
    public int floorPct() {
        // The floor setting stores steps from 0 to 9, so a stored 5 reads as 50 per cent.
        return floor == null ? defaultFloorPct() : floor.getValue() * 10;
    }

    /**
     * A setting changed: mark dirty and, on the server, close the buffer so the
     * next step starts from the new settings.
     */
    private void onSettingsChanged() {
        setChanged();
        // Only the server closes the buffer. Clients learn of the new setting through the usual
        // data sync.
        if (level != null && !level.isClientSide()) buffer.close();
    }

    /**
     * Set when a transfer starts and cleared when it stops. step treats null as nothing docked and
     * uses this to probe the contraption's FE stores.
     */
    @Nullable
    private Contraption contraption;

    @Override
    public void startTransferringTo(Contraption contraption, float distance) {
        this.contraption = contraption;
        super.startTransferringTo(contraption, distance);
    }

    @Override
    protected void stopTransferring() {
        contraption = null;
        super.stopTransferring();
    }

    /** No capability of its own: the {@link #buffer} is exposed by
     *  {@link #energyHandle()}, and there is nothing else to hand out. */
    @Override
    protected void invalidateCapability() {}

    /**
     * The block's FACING value, or UP for a state without that property.
     */
    public Direction front() {
        BlockState blockState = getBlockState();
        return blockState.hasProperty(BlockStateProperties.FACING)
                ? blockState.getValue(BlockStateProperties.FACING) : Direction.UP;
    }

    @Override
    public void tick() {
        // Order matters on the server: network rebuild, solve, shed reset, transfer step, then
        // sync. Each later stage reads what the earlier one left.
        super.tick();
        if (level != null && !level.isClientSide()) {
            long gameTime = level.getGameTime();
            if (network == null || network.isDirty()) {
                // network is checked again below rather than assumed set after the build.
                FeWireNetwork.buildFrom(this);
            }
            if (network != null) {
                network.solveOnce(level);
            }
            // Clears the shed flag whenever no panel manages this network at this tick, so a shed
            // left from an earlier panel does not persist.
            if (network == null || !network.isPduManaged(gameTime)) {
                setManagedShed(false);
            }
            step(gameTime);
            syncIfDue();
        }
    }

    /**
     * Works out one tick of transfer: collects inputs, lets PortableFeTransfer.plan choose amounts
     * and a reason, applies them to the ledger and buffer, then updates the panel draw and the
     * cached train readings.
     */
    private void step(long gameTime) {
        PortableFeTransfer.Mode mode = mode();
        int rate = rate();
        AbstractContraptionEntity entity = connectedEntity instanceof AbstractContraptionEntity e ? e : null;
        // Docked needs the base class to allow transfer, a captured contraption and a connected
        // contraption entity. Any one missing means not docked.
        boolean docked = canTransfer() && contraption != null && entity != null;
        ContraptionFeStores stores = docked ? TrainChargeProbe.storesOf(contraption) : null;
        // When there are no stores, an empty ledger is used so the reads below need no null
        // checks.
        TrainBankLedger ledger = stores != null ? stores.ledger() : new TrainBankLedger(new int[0], new int[0]);
        long entityId = entity != null ? entity.getId() : 0L;
        PortableFeDirectionLock lock = LOCKS.computeIfAbsent(level, key -> new PortableFeDirectionLock());
        // Only a docked interface asks the shared lock whether this entity may move energy in this
        // mode now.
        boolean lockedOut = docked && !lock.mayMove(entityId, mode, gameTime);
        // Because && binds tighter than ||, a redstone signal switches off both modes, while panel
        // suppression switches off charging only.
        boolean switchedOff = isPowered() || mode == PortableFeTransfer.Mode.CHARGE && managed.isSuppressed();
        FeManagerView view = network != null ? network.managerView(gameTime) : null;
        long stationStored = 0L;
        long stationCapacity = 0L;
        // A managed network reports station charge through its manager view. Otherwise the reserve
        // from the last solve is used, and with no network both stay 0.
        if (view != null) {
            stationStored = view.stored();
            stationCapacity = view.capacity();
        } else if (network != null) {
            stationStored = network.lastResult().reserve();
            stationCapacity = network.lastResult().reserveCapacity();
        }
        // The station hold applies only when charging, since it concerns the board feeding this
        // station.
        boolean stationHeld = view != null && mode == PortableFeTransfer.Mode.CHARGE && view.holdsCharging();
        // Charging needs a circuit that serves loads, and drawing needs one that takes sources.
        // Without a manager view this is never set.
        boolean wrongTerminal = view != null
                && (mode == PortableFeTransfer.Mode.CHARGE ? !view.servesLoads() : !view.takesSources());
        // floorHolding goes in and comes back out of the plan, so a floor pause carries over from
        // tick to tick.
        PortableFeTransfer.Plan plan = PortableFeTransfer.plan(new PortableFeTransfer.Input(mode, docked,
                switchedOff, lockedOut, rate, buffer.energy(), ledger.stored(), ledger.capacity(), stationStored,
                stationCapacity, floorPct(), floorHolding, stationHeld, wrongTerminal));
        floorHolding = plan.floorHolding();
        reason = plan.reason();
        int transferred = 0;
        // Delivery fills the train from the buffer, and pull drains the train into it. The buffer
        // changes only by what the ledger actually accepted or gave.
        if (plan.trainDelivery() > 0) {
            transferred = ledger.fill(plan.trainDelivery());
            buffer.remove(transferred);
        } else if (plan.trainPull() > 0) {
            transferred = ledger.drain(plan.trainPull());
            buffer.add(transferred);
        }
        if (transferred > 0) {
            // The ledger is written back to the stores. Carried devices are flagged for sync only
            // when commit reports true.
            if (stores.commit(ledger)) {
                CarriedDeviceSync.touched(entity);
            }
            // Stamping after a real transfer is what lets the lock hold off an interface moving
            // this entity's energy the opposite way.
            lock.stamp(entityId, mode, gameTime);
            keepAlive();
            setChanged();
        }
        moved = transferred;
        int room = ledger.room();
        // The first flag is true only when charging with a READY plan. The second is true only
        // when drawing with FE buffered and no redstone signal.
        buffer.configure(rate, mode == PortableFeTransfer.Mode.CHARGE && reason == PortableFeTransfer.Reason.READY,
                mode == PortableFeTransfer.Mode.DRAW && buffer.energy() > 0 && !isPowered(), room);
        // The draw reported to the panel is the rate capped by the train's room. For example, a
        // rate of 8192 with 3000 FE of room reports 3000. This checks isForcedOff rather than
        // isSuppressed.
        ratedDraw = mode == PortableFeTransfer.Mode.CHARGE && docked && !isPowered() && !managed.isForcedOff()
                && !floorHolding && !lockedOut && !stationHeld && !wrongTerminal ? Math.min(rate, room) : 0;
        if (docked) {
            trainStored = ledger.stored();
            trainCapacity = ledger.capacity();
            dockedName = entity.getContraptionName().getString();
            // Records into the server-wide train ledger only on ticks that are multiples of
            // LEDGER_INTERVAL.
            if (gameTime % LEDGER_INTERVAL == 0L) {
                recordTrain(entity, gameTime);
            }
        } else {
            // When undocked these are zeroed, so the tooltip, the comparator and the sync hash all
            // read nothing docked.
            trainStored = 0;
            trainCapacity = 0;
            dockedName = "";
        }
    }

    /** Renews the connection before the transfer timeout runs out while energy keeps moving. */
    private void keepAlive() {
        // Renews only once the timer has fallen far enough. With a timeout of 40, the renewal
        // fires when transferTimer is at or below 34.
        if (transferTimer <= getTransferTimeout() + 4 - KEEP_ALIVE_SLACK) {
            onContentTransferred();
        }
    }

    /**
     * Gives up quietly if the entity has no train id, the train is not registered, no ledger
     * exists for the server, or the probe returns no reading. The station name is empty between
     * stations.
     */
    private void recordTrain(AbstractContraptionEntity entity, long gameTime) {
        UUID trainId = TrainChargeProbe.trainOf(entity);
        if (trainId == null) {
            return;
        }
        Train train = Create.RAILWAYS.trains.get(trainId);
        TrainChargeLedger ledger = TrainChargeLedger.get(level.getServer());
        if (train != null && ledger != null) {
            GlobalStation currentStation = train.getCurrentStation();
            TrainChargeReading reading = TrainChargeProbe.read(train, gameTime,
                    currentStation == null ? "" : currentStation.name);
            if (reading != null) {
                ledger.record(trainId, reading);
            }
        }
    }

    /** Updates comparators on change and sends client data when the visible state changes or a resync is due. */
    private void syncIfDue() {
        int comparatorLevel = comparatorLevel();
        // Neighbours are notified only when the level changes. Because lastComparator starts at
        // -1, the first tick always notifies.
        if (comparatorLevel != lastComparator) {
            lastComparator = comparatorLevel;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        ticksSinceSync++;
        // Stored energy is bucketed into 64ths of capacity so small changes do not force a packet.
        // With a capacity of 64000, 12345 FE falls in bucket 12. The max(1, …) prevents division
        // by zero when capacity is below 64.
        int hash = Objects.hash(reason, floorHolding, dockedName, trainCapacity,
                trainStored / Math.max(1, trainCapacity / 64), moved > 0);
        // Even with no visible change, data is resent every 10 ticks while energy moves and every
        // 40 ticks otherwise.
        if (hash != lastSyncedHash || ticksSinceSync >= (moved > 0 ? 10 : 40)) {
            lastSyncedHash = hash;
            ticksSinceSync = 0;
            sendData();
        }
    }

    /**
     * Reads 0 when nothing with capacity is docked.
     */
    public int comparatorLevel() {
        return trainCapacity > 0 ? TrainBankLedger.comparatorLevel(trainStored, trainCapacity) : 0;
    }

    public IEnergyStorage energyHandle() { return buffer; }

    /**
     * Set through adoptNetwork and cleared by invalidateNetwork. tick rebuilds it when it is null
     * or dirty.
     */
    @Nullable
    private FeWireNetwork network;
    private final FeManagedState managed = new FeManagedState();
    /**
     * The floor pause carried between plans and saved under "FloorHolding".
     */
    private boolean floorHolding;
    /**
     * Last planned reason. It starts DISCONNECTED and is synced for the goggle state line.
     */
    private PortableFeTransfer.Reason reason = PortableFeTransfer.Reason.DISCONNECTED;
    /**
     * FE moved by the last step. It feeds the measured draw, the state line and the sync rate.
     */
    private int moved;
    /**
     * Draw announced to the panel, recomputed every step.
     */
    private int ratedDraw;
    private int trainStored;
    private int trainCapacity;
    private String dockedName = "";
    /**
     * Last comparator level sent to neighbours.
     */
    private int lastComparator = -1;
    private int ticksSinceSync;
    /**
     * Hash of the visible state at the last sendData.
     */
    private int lastSyncedHash;

    /**
     * The interface keeps no grid storage of its own: stored energy and capacity read 0 and the
     * setters do nothing. Its energy sits in the buffer, which is handed out as attached storage.
     */
    @Override public long nodeKey() { return worldPosition.asLong(); }
    @Override public int storedEnergy() { return 0; }
    @Override public void setStoredEnergy(int fe) {}
    @Override public int bufferCapacity() { return 0; }
    @Override public int transferRate() { return rate(); }
    @Override public IEnergyStorage attachedStorage() { return buffer; }
    /**
     * Gone once removed, or once no longer in the level being asked about.
     */
    @Override public boolean isGone(Level l) { return isRemoved() || getLevel() != l; }
    @Override public void setLastFlow(int fePerTick) {}

    @Override public void adoptNetwork(FeWireNetwork network) { this.network = network; }
    @Override @Nullable public FeWireNetwork network() { return network; }
    /**
     * Marks the old network dirty before dropping it, so its other members rebuild too.
     */
    @Override public void invalidateNetwork() {
        if (network != null) { network.markDirty(); network = null; }
    }

    // Panel priority, lock and shed state for this load.
    @Override public FePriority managedPriority() { return managed.priority(); }
    /**
     * These setters mark the block dirty because priority and lock are saved in write.
     */
    @Override public void setManagedPriority(FePriority priority) {
        managed.setPriority(priority);
        setChanged();
    }
    @Override public FeLock managedLock() { return managed.lock(); }
    @Override public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
    }
    /**
     * Marks dirty only on an actual change, since tick calls this with false every tick on
     * unmanaged networks.
     */
    @Override public void setManagedShed(boolean shed) {
        if (managed.isShed() != shed) {
            managed.setShed(shed);
            setChanged();
        }
    }
    @Override public boolean isManagedShed() { return managed.isShed(); }
    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    /**
     * In draw mode the interface feeds the network rather than loading it, so it reports 0.
     */
    @Override public int measuredDrawFePerTick() {
        return mode() == PortableFeTransfer.Mode.CHARGE ? moved : 0;
    }


    /** Head extension for rendering, eased by squaring the connection animation. */
    public float extension(float renderPartialTicks) {
        // For example, an animation value of 0.5 gives 0.25 × distance / 2, so the head moves
        // slowly at first and then speeds up.
        return (float) (Math.pow(connectionAnimation.getValue(renderPartialTicks), 2) * distance / 2f);
    }

    /** True while connected and fully extended. */
    public boolean headLit() {
        return transferTimer >= 4 && connectionAnimation.getValue() >= 1;
    }

    public float connectionDistance() { return distance; }

    /**
     * Builds the goggle lines: a title, a mode and rate line tinted for the mode, and the state
     * line. Docked train charge appears only when a capacity was synced. The floor line names the
     * side it protects. Sneaking adds the buffer and panel tier.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        PortableFeTransfer.Mode mode = mode();
        tooltip.add(FeGoggle.title(Component.translatable(getBlockState().getBlock().getDescriptionId())));

        tooltip.add(pad(Component.literal(PortableFeColors.glyph(mode) + " ")
                .append(Component.translatable(mode == PortableFeTransfer.Mode.CHARGE
                        ? "create_stats.portable_power_interface.mode.charge"
                        : "create_stats.portable_power_interface.mode.draw"))
                .append(" " + FeRates.perTick(rate()))
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(PortableFeColors.onDark(mode))))));

        tooltip.add(stateLine(mode));

        if (trainCapacity > 0) {
            tooltip.add(FeGoggle.dim(dockedName.isEmpty() ? "Docked" : dockedName));
            tooltip.add(FeGoggle.stored(trainStored, trainCapacity));
        }

        tooltip.add(FeGoggle.dim((mode == PortableFeTransfer.Mode.CHARGE
                ? "Keeps station charge above "
                : "Keeps train charge above ") + floorPct() + "%"));

        if (isPlayerSneaking) {
            // The shown maximum is at least the current energy, so the buffer never reads over
            // full after the rate is lowered.
            tooltip.add(FeGoggle.amount("Buffer", buffer.energy(),
                    Math.max(PortableFeTransfer.bufferCapacity(rate()), buffer.energy())));
            tooltip.add(FeGoggle.dim("Panel tier: " + managed.priority().getDisplayName()));
        }
        return true;
    }

    /**
     * Turns the synced reason into one line. READY with nothing moved means docked but idle, and
     * SWITCHED_OFF tells redstone apart from a panel shed.
     */
    private Component stateLine(PortableFeTransfer.Mode mode) {
        return switch (reason) {
            case READY -> moved > 0
                    ? FeGoggle.ok((mode == PortableFeTransfer.Mode.CHARGE ? "Charging " : "Drawing ")
                    + FeRates.perTick(moved))
                    : FeGoggle.warn(mode == PortableFeTransfer.Mode.CHARGE
                    ? "Docked, waiting for supply"
                    : "Docked, waiting for the circuit to take it");
            case DISCONNECTED -> FeGoggle.dim("Nothing docked");
            case NO_STORAGE -> FeGoggle.warn("Nothing aboard stores FE");
            case SWITCHED_OFF -> FeGoggle.warn(isPowered() ? "Off (redstone)" : "Shed at the panel");
            case LOCKED -> FeGoggle.warn(mode == PortableFeTransfer.Mode.CHARGE
                    ? "Another interface is drawing from this train"
                    : "Another interface is charging this train");
            case FLOOR_HELD -> FeGoggle.warn((mode == PortableFeTransfer.Mode.CHARGE
                    ? "Paused: station charge is down to "
                    : "Paused: train charge is down to ") + floorPct() + "%");
            case TRAIN_FULL -> FeGoggle.ok("Train full");
            case TRAIN_EMPTY -> FeGoggle.warn("Train empty");
            case STATION_HELD -> FeGoggle.warn("Paused: the board feeding this station is short");
            case WRONG_TERMINAL -> FeGoggle.warn(mode == PortableFeTransfer.Mode.CHARGE
                    ? "Nothing feeds this circuit: charge from a controller output"
                    : "Nothing reads this circuit: draw into a controller input, not past a limiter");
        };
    }

    /** Indents a tooltip line by four spaces. */
    private static Component pad(Component line) {
        return Component.literal("    ").append(line);
    }

    /**
     * Saves the buffer, the floor pause and the panel settings, and also the display fields the
     * client tooltip and comparator read. The reason is saved by ordinal.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Energy", buffer.energy());
        tag.putBoolean("FloorHolding", floorHolding);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putInt("Reason", reason.ordinal());
        tag.putInt("Moved", moved);
        tag.putInt("TrainStored", trainStored);
        tag.putInt("TrainCapacity", trainCapacity);
        tag.putString("Docked", dockedName);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // The constructor's LOW priority stays when no "Priority" key was saved.
        buffer.setEnergy(tag.getInt("Energy"));
        floorHolding = tag.getBoolean("FloorHolding");
        if (tag.contains("Priority")) {
            managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        }
        PortableFeTransfer.Reason[] reasons = PortableFeTransfer.Reason.values();
        // floorMod maps any stored ordinal into range instead of throwing. A stored -1 picks the
        // last reason.
        this.reason = reasons[Math.floorMod(tag.getInt("Reason"), reasons.length)];
        // Synced counts are clamped at zero.
        this.moved = Math.max(0, tag.getInt("Moved"));
        this.trainStored = Math.max(0, tag.getInt("TrainStored"));
        this.trainCapacity = Math.max(0, tag.getInt("TrainCapacity"));
        this.dockedName = tag.getString("Docked");
    }

    /**
     * Literal text in one RGB colour, used for the dial board rows and cursor labels.
     */
    private static net.minecraft.network.chat.MutableComponent tinted(String s, int rgb) {
        return Component.literal(s).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)));
    }

    /**
     * The rate dial. Positive values charge the train, negative values draw
     * from it; the magnitude minus one is the ladder column.
     */
    public static class DialBehaviour extends ScrollValueBehaviour {

        /**
         * Kept for the settings callback, which reaches the owner's onSettingsChanged.
         */
        private final PortablePowerInterfaceBE owner;

        DialBehaviour(PortablePowerInterfaceBE owner) {
            super(Component.translatable("create_stats.portable_power_interface.dial"),
                    owner, new com.alsator.block.PortablePowerValueBox(true));
            this.owner = owner;
            // The range is symmetric around zero. If maxDial gives 5, values run from -6 to 6: 3
            // means charge at column 2, and -1 means draw at column 0. The default is a charge
            // value.
            int column = PortableFeLadder.maxDial(PortablePowerInterfaceBE.ceiling());
            between(-(column + 1), column + 1);
            value = PortableFeLadder.defaultDial(PortablePowerInterfaceBE.ceiling()) + 1;
            withFormatter(v -> {
                PortableFeTransfer.Mode mode = v < 0 ? PortableFeTransfer.Mode.DRAW
                        : PortableFeTransfer.Mode.CHARGE;
                return PortableFeColors.code(mode) + PortableFeColors.glyph(mode)
                        + LimiterLadder.compact(
                                PortableFeLadder.feAt(Math.abs(v) - 1, PortablePowerInterfaceBE.ceiling()));
            });
            // Every change marks the owner dirty and closes its buffer on the server.
            withCallback(v -> owner.onSettingsChanged());
        }

        @Override
        public com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType<?> getType() {
            return PortablePowerInterfaceBE.DIAL_TYPE;
        }

        public PortableFeTransfer.Mode mode() {
            return getValue() < 0 ? PortableFeTransfer.Mode.DRAW
                    : PortableFeTransfer.Mode.CHARGE;
        }

        /** Ladder column selected by the dial. */
        public int column() {
            // A value of 0 reads as charge at column 0.
            return Math.max(0, Math.abs(getValue()) - 1);
        }

        /**
         * Row 0 is charge and row 1 is draw, matching Mode.byRow and setValueSettings. Each cursor
         * label shows the FE for the chosen column, tinted for that row's mode.
         */
        @Override
        public com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard createBoard(
                net.minecraft.world.entity.player.Player player,
                net.minecraft.world.phys.BlockHitResult hitResult) {
            List<Component> rows = com.google.common.collect.ImmutableList.of(
                    tinted("\u25B2 ", 0x1E6B24)
                            .append(net.minecraft.network.chat.Component.translatable(
                                    "create_stats.portable_power_interface.mode.charge")),
                    tinted("\u25BC ", 0xA8430A)
                            .append(net.minecraft.network.chat.Component.translatable(
                                    "create_stats.portable_power_interface.mode.draw")));
            var format = new com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter(st ->
                    tinted(PortableFeLadder.cursorLabel(
                            PortableFeLadder.feAt(st.value(), PortablePowerInterfaceBE.ceiling())),
                            PortableFeColors.onBrass(PortableFeTransfer.Mode.byRow(st.row()))));
            return new com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard(
                    label, PortableFeLadder.maxDial(PortablePowerInterfaceBE.ceiling()), 2, rows, format);
        }

        @Override
        public void setValueSettings(net.minecraft.world.entity.player.Player player,
                com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings settings, boolean shift) {
            // The chosen column is limited to what the current ceiling allows.
            int column = PortableFeLadder.clamp(settings.value(), PortablePowerInterfaceBE.ceiling());
            // Row 1 is draw, stored as a negative dial value.
            int next = settings.row() == 1 ? -(column + 1) : column + 1;
            // Feedback sound only on a real change.
            if (next != value) playFeedbackSound(this);
            setValue(next);
        }

        @Override
        public com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings
        getValueSettings() {
            // The inverse of setValueSettings: the mode's row, with the ladder column as value.
            return new com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings(
                    mode().row(), column());
        }

        @Override
        public String getClipboardKey() { return "PortablePowerDial"; }
    }

    /**
     * The floor setting, in steps of 10% from 0% to 90%: the charge level of
     * the side being drained below which transfer pauses.
     */
    public static class FloorBehaviour extends ScrollValueBehaviour {

        /**
         * Used to label the board according to the owner's current mode.
         */
        private final PortablePowerInterfaceBE owner;

        FloorBehaviour(PortablePowerInterfaceBE owner) {
            super(Component.translatable("create_stats.portable_power_interface.floor"),
                    owner, new com.alsator.block.PortablePowerValueBox(false));
            this.owner = owner;
            between(0, 9);
            // The config per cent is turned into a step and clamped. 55 becomes 5 (50%), and 120
            // becomes 9.
            value = Math.max(0, Math.min(9, defaultFloorPct() / 10));
            withFormatter(v -> (v * 10) + "%");
            withCallback(v -> owner.onSettingsChanged());
        }

        @Override
        public com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType<?> getType() {
            return PortablePowerInterfaceBE.FLOOR_TYPE;
        }

        @Override
        public int netId() { return 1; }

        @Override
        public void write(CompoundTag nbt,
                net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
            // Saved under its own key inside the behaviour's tag.
            nbt.putInt("FloorSetting", value);
        }

        @Override
        public void read(CompoundTag nbt,
                net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
            // A missing key leaves the current value, and a stored one is clamped to 0–9.
            if (nbt.contains("FloorSetting"))
                value = Math.max(0, Math.min(9, nbt.getInt("FloorSetting")));
        }

        @Override
        public com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard createBoard(
                net.minecraft.world.entity.player.Player player,
                net.minecraft.world.phys.BlockHitResult hitResult) {
            // The description names the side being drained: the station when charging, the train
            // when drawing.
            var description = net.minecraft.network.chat.Component.translatable(
                    owner.mode() == PortableFeTransfer.Mode.CHARGE
                            ? "create_stats.portable_power_interface.floor.station"
                            : "create_stats.portable_power_interface.floor.train");
            return new com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard(
                    label, 9, 5, com.google.common.collect.ImmutableList.of(description),
                    new com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter(st ->
                            net.minecraft.network.chat.Component.literal((st.value() * 10) + "%")));
        }

        @Override
        public void setValueSettings(net.minecraft.world.entity.player.Player player,
                com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings settings, boolean shift) {
            // Clamped to 0–9, and the sound plays only on change.
            int next = Math.max(0, Math.min(9, settings.value()));
            if (next != value) playFeedbackSound(this);
            setValue(next);
        }

        @Override
        public com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings
        getValueSettings() {
            // A single row, so the row is always 0.
            return new com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.ValueSettings(0, value);
        }

        @Override
        public String getClipboardKey() { return "PortablePowerFloor"; }
    }

}
