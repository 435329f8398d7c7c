/*
 * Runs one Track Feeder block on both sides. On the server, each tick rebuilds or solves the wire
 * network, then `step` plans the transfer and configures the buffer; later in the same tick the
 * rail code calls `railOffer` and then `railResult`, or `offRail`, which feed back into the next
 * plan. The buffer is the only energy store: the grid charges or drains it and rail results add to
 * it or take from it. On the client, `animate` turns the synced rail flow and lamp into a sprung
 * gauge needle and a held lamp glow. Two scroll behaviours, the dial and the floor, hold the
 * settings, and any change closes the buffer.
 */
package com.alsator.blockentity;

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
import com.alsator.power.PortableFeLadder;
import com.alsator.powertrack.FeederPoint;
import com.alsator.powertrack.PowerTrack;
import com.alsator.powertrack.SectionView;
import com.alsator.powertrack.TrackFeederValueBox;
import com.alsator.powertrack.client.PowerTrackLights;
import com.alsator.powertrack.core.FeederLamp;
import com.alsator.powertrack.core.FeederPlan;
import com.alsator.powertrack.core.LampGlow;
import com.alsator.powertrack.core.RailPower;
import com.alsator.powertrack.core.SectionExchange;
import com.google.common.collect.ImmutableList;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The Track Feeder: moves FE between its wire network and the Power Track
 * section it targets, in one of three modes (supply, collect, auto), through
 * a {@link PortableFeBuffer}. The dial picks mode and rate, the floor picks
 * the charge level the mode guards.
 */
public class TrackFeederBE extends SmartBlockEntity implements FeGridMember, FeManagedLoad, IHaveGoggleInformation {

    public static final BehaviourType<DialBehaviour> DIAL_TYPE =
        new BehaviourType<>("track_feeder_dial");
    public static final BehaviourType<FloorBehaviour> FLOOR_TYPE =
        new BehaviourType<>("track_feeder_floor");

    /** Accent of the automatic row on a dark plate. */
    public static final int AUTO_ON_DARK = 0x6FD3FF;
    /** The same accent on brass. */
    public static final int AUTO_ON_BRASS = 0x1D5E7A;

    /**
     * Targets the track edge point this feeder sits on; its presence lets the goggles tell an
     * unplaced feeder from one placed off Power Track.
     */
    public TrackTargetingBehaviour<FeederPoint> edgePoint;
    private DialBehaviour dial;
    private FloorBehaviour floor;

    /** The buffer every transfer passes through. */
    private final PortableFeBuffer buffer = new PortableFeBuffer(this::setChanged);

    @Nullable
    private FeWireNetwork network;

    private final FeManagedState managed = new FeManagedState();

    /**
     * Plan from the latest `step`; stays null until the first server tick, so `railOffer` returns
     * null and the measured draw is zero before then.
     */
    private FeederPlan.Plan plan;
    /**
     * Tick of the last plan; starts at `Long.MIN_VALUE` so no game time can match it before the
     * first plan.
     */
    private long plannedAt = Long.MIN_VALUE;
    /**
     * Tick of the last rail offer; guards against a second offer in the same tick.
     */
    private long offeredAt = Long.MIN_VALUE;
    /**
     * Both hysteresis flags are fed back into the next plan and persisted, so a held floor or the
     * auto direction survives a reload.
     */
    private boolean floorHolding;
    private boolean autoSupplying = true;
    private FeederPlan.Reason reason = FeederPlan.Reason.NO_RAIL;
    /** The Power Track section this feeder stands on, or -1. Not persisted. */
    private int section = -1;
    /** Game time of the last rail result or off-rail report. */
    private long railAt = Long.MIN_VALUE;
    /** What the section last asked for; caps the rated draw. */
    private int sectionWanted;
    /** Draw reported to the manager while supplying a live section. */
    private int ratedDraw;

    /** Energy the buffer gained since the last step. */
    private int fromGrid;
    /**
     * Buffer level after the last step or rail result; `fromGrid` is measured against it.
     */
    private int lastEnergy;
    /** Last rail flow: positive feeds the rail, negative collects from it. */
    private int railFlow;
    /** Lamp state from the last rail offer. */
    private int lamp;
    /** Reading of the current section, shown in the goggles. Not persisted
     *  on the server side beyond the sync tag. */
    private SectionView sectionView = SectionView.NONE;
    /**
     * Ticks since the last `sendData`, reset on each sync.
     */
    private int ticksSinceSync;
    /**
     * Hash of the last synced readout; a differing hash forces an early sync.
     */
    private int lastSyncedHash;
    /** Animated gauge needle, -1..1 with a small overshoot. */
    private float needle;
    private float needlePrev;
    private float needleVelocity;
    /**
     * Ticks left before a lamp that went dark is let go.
     */
    private int lampHold;
    /**
     * Lamp sign kept while the hold counts down; the lantern is ticked with it.
     */
    private int lampSign;

    private final LampGlow lantern = new LampGlow();

    /** Where the needle hits its end stop and bounces back. */
    public static final float NEEDLE_STOP = 1.06f;

    public TrackFeederBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // New feeders start at low panel priority; a saved tag with a priority replaces it in
        // `read`.
        managed.setPriority(FePriority.LOW);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // The target type ties the edge point to the Power Track feeder point type.
        edgePoint = new TrackTargetingBehaviour<>(this, PowerTrack.FEEDER);
        dial = new DialBehaviour(this);
        floor = new FloorBehaviour(this);
        behaviours.add(edgePoint);
        behaviours.add(dial);
        behaviours.add(floor);
    }

    /**
     * Full rate of a section, derived from the base FE rate; also the top of the dial's rate
     * ladder.
     */
    public static int ceiling() {
        return RailPower.sectionCeiling(FeRates.base());
    }

    public FeederPlan.Mode mode() {
        // Without a dial, as before behaviours exist, the feeder reads as supply at full ceiling
        // with a 50% floor.
        return dial == null ? FeederPlan.Mode.SUPPLY : dial.mode();
    }

    public int rate() {
        return dial == null ? ceiling() : PortableFeLadder.feAt(dial.column(), ceiling());
    }

    public int floorPct() {
        // Floor steps are tens of percent, so a floor value of 7 gives 70.
        return floor == null ? 50 : floor.getValue() * 10;
    }

    private void onSettingsChanged() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Only the server closes the buffer when a setting changes; the client keeps it as is.
            buffer.close();
        }
    }

    public Direction facing() {
        BlockState state = getBlockState();
        // Falls back to north for a block state without a horizontal facing property.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
            ? state.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;
    }

    public Direction backFace() {
        return facing().getOpposite();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) {
            return;
        }
        if (level.isClientSide()) {
            // The client only animates; all planning and energy moves happen on the server.
            animate();
            return;
        }
        long now = level.getGameTime();
        // A missing or dirty network is rebuilt from this member before solving, so an invalidated
        // network is replaced on the next tick.
        if (network == null || network.isDirty()) {
            FeWireNetwork.buildFrom(this);
        }
        if (network != null) {
            network.solveOnce(level);
        }
        // Without a network, or when no panel manages it this tick, any earlier shed is cleared so
        // the feeder is not stuck suppressed.
        if (network == null || !network.isPduManaged(now)) {
            setManagedShed(false);
        }
        // Planning comes before sync so the synced readout reflects this tick's reason and flags.
        step(now);
        syncIfDue();
    }

    private void step(long now) {
        FeederPlan.Mode mode = mode();
        int rate = rate();

        // Only a rise counts as grid import; a drop gives 0. Example: buffer 1200 now against 1000
        // last gives 200.
        fromGrid = Math.max(0, buffer.energy() - lastEnergy);
        lastEnergy = buffer.energy();

        // A manager view takes precedence for the station reserve; without one, the last solve's
        // reading is used; with no network both stay 0.
        FeManagerView view = network != null ? network.managerView(now) : null;
        long reserve = 0;
        long reserveCap = 0;
        if (view != null) {
            reserve = view.stored();
            reserveCap = view.capacity();
        } else if (network != null) {
            // Last solve's reading when no manager answers.
            reserve = network.lastResult().reserve();
            reserveCap = network.lastResult().reserveCapacity();
        }

        boolean auto = mode == FeederPlan.Mode.AUTO;
        // In auto mode only the supplying half can be suppressed by the panel; collecting in auto
        // ignores suppression.
        boolean autoOn = auto && autoSupplying;
        boolean powered = level.hasNeighborSignal(worldPosition);
        // A redstone signal always switches the feeder off, whatever the mode.
        boolean off = powered
            || ((mode == FeederPlan.Mode.SUPPLY || autoOn) && managed.isSuppressed());
        // On the rail only if a rail result arrived within the last two ticks.
        final boolean ridden = section >= 0 && railAt != Long.MIN_VALUE && now - railAt <= 2;

        plan = FeederPlan.plan(new FeederPlan.Input(
            mode, ridden, off, rate,
            buffer.energy(), reserve, reserveCap,
            floorPct(), floorHolding, autoSupplying,
            view != null && view.holdsCharging(),
            view != null && !view.servesLoads(),
            view != null && !view.takesSources()));
        // Stamping the tick enables exactly one `railOffer` for this tick.
        plannedAt = now;
        floorHolding = plan.floorHolding();
        autoSupplying = plan.autoSupplying();
        reason = plan.reason();

        // Off the rail: the needle and lamp drop at once.
        if (!ridden) {
            railFlow = 0;
            lamp = 0;
            // A known section keeps its last readout; an unknown one is cleared.
            sectionView = section >= 0 ? sectionView : SectionView.NONE;
        }

        boolean supplying = plan.role() == SectionExchange.Role.SUPPLY;
        // A supplying feeder never offers its buffer back to the grid, so energy taken for the
        // rail is not returned.
        buffer.configure(rate, plan.chargeOpen(),
            plan.offersToGrid() && !supplying, FeederPlan.bufferCapacity(rate));

        // A supplying feeder on a live section draws up to what the section wants.
        ratedDraw = supplying && ridden && !powered && !managed.isForcedOff()
            && reason != FeederPlan.Reason.FLOOR_HELD
            && reason != FeederPlan.Reason.STATION_HELD
            && reason != FeederPlan.Reason.WRONG_TERMINAL
            ? Math.min(rate, sectionWanted) : 0;
    }

    /**
     * This tick's offer to the rail, at most once per tick and only after
     * {@code step()} planned for the same tick; otherwise null.
     */
    @Nullable
    public SectionExchange.Feeder railOffer(long now) {
        // Returns null with no plan, a plan from another tick, or a repeat call, so the rail
        // exchange must run after `step` in the same tick.
        if (plan == null || plannedAt != now || offeredAt == now) {
            return null;
        }
        offeredAt = now;
        // Offers are capped by what the buffer holds and by its free room.
        int stored = FeederPlan.bufferCapacity(rate());
        // Both limits are clamped at zero. Example: plan allows 500 but the buffer holds 320 gives
        // 320; capacity 2000 with 320 stored leaves room 1680, further capped by the plan.
        int avail = Math.max(0, Math.min(plan.railAvailable(), buffer.energy()));
        int room = Math.max(0, Math.min(plan.railRoom(), stored - buffer.energy()));
        lamp = FeederLamp.of(plan.role(), avail, room);
        // Feeders on the same network share one key; a feeder with no network gets a negative key
        // from its own position, so it stands alone.
        long key = network == null ? -1 - worldPosition.asLong() : System.identityHashCode(network);
        return new SectionExchange.Feeder(key, plan.role(), avail, room, plan.trainFloorPct());
    }

    /**
     * The outcome of the rail exchange: a positive flow was collected into the
     * buffer, a negative one was taken from it for the rail.
     */
    public void railResult(int flow, int section, SectionView sectionView,
                           int wanted, long now) {
        // Flow is from the rail's side: positive is collected into the buffer, negative is drawn
        // out for the rail, and zero leaves it.
        if (flow > 0) {
            buffer.add(flow);
        } else if (flow < 0) {
            buffer.remove(-flow);
        }
        // Stored with the opposite sign so a positive `railFlow` means feeding the rail, as the
        // needle and goggles read it.
        this.railFlow = -flow;
        this.section = section;
        this.sectionView = sectionView;
        // A negative request is taken as zero so the rated draw never turns negative.
        this.sectionWanted = Math.max(0, wanted);
        this.railAt = now;
        // Rail transfers must not count as grid import in the next step.
        lastEnergy = buffer.energy();
    }

    /** Reports that this feeder is not on any Power Track section. */
    public void offRail(long now) {
        section = -1;
        railFlow = 0;
        lamp = 0;
        sectionWanted = 0;
        sectionView = SectionView.NONE;
        this.railAt = now;
        // As in `railResult`, resetting the baseline keeps this tick's buffer change out of
        // `fromGrid`.
        lastEnergy = buffer.energy();
    }

    public int railFlow() { return railFlow; }
    public SectionView sectionView() { return sectionView; }
    public FeederPlan.Reason reason() { return reason; }

    private void syncIfDue() {
        ticksSinceSync++;
        // Flow is quantised to steps of rate/32 so small wobbles do not trigger a sync. Example:
        // rate 3200 gives steps of 100, so flows 210 and 290 hash alike; below rate 32 the step is
        // 1.
        int scale = Math.max(1, rate());
        int hash = Objects.hash(reason, mode(), sectionView.state(), sectionView.cars(),
            sectionView.feeders(), Integer.signum(railFlow), railFlow / Math.max(1, scale / 32),
            floorHolding, lamp);
        // Syncs at once on a changed readout, else every 10 ticks while flowing and every 40 when
        // idle.
        if (hash != lastSyncedHash || ticksSinceSync >= (railFlow != 0 ? 10 : 40)) {
            lastSyncedHash = hash;
            ticksSinceSync = 0;
            sendData();
        }
    }

    private void animate() {
        needlePrev = needle;
        // Flow as a fraction of the rate: +1 feeding, -1 collecting.
        float target = Math.max(-1f, Math.min(1f, (float) railFlow / Math.max(1, rate())));
        // Damped spring towards the target.
        needleVelocity += (target - needle) * 0.32f;
        needleVelocity *= 0.62f;
        needle += needleVelocity;
        float stop = NEEDLE_STOP;
        // Past ±1.06 the needle is pinned to the stop; if still moving outward it rebounds at 40%
        // of its speed, and if already returning it keeps its velocity.
        if (Math.abs(needle) > stop) {
            needle = Math.copySign(stop, needle);
            if (needleVelocity * needle > 0) {
                needleVelocity *= -0.4f;
            }
        }

        // Hold the lamp for a few ticks so short gaps do not make it flicker.
        if (lamp != 0) {
            // Any lit lamp refreshes an 8-tick hold; after it goes dark the sign lasts 8 more
            // ticks before dropping to 0.
            lampSign = lamp;
            lampHold = 8;
        } else if (lampHold > 0) {
            lampHold--;
        } else {
            lampSign = 0;
        }
        lantern.tick(lampSign);
        // Lights are only emitted at more than half glow and with a colour, one block above the
        // feeder.
        if (lantern.colour() != 0 && lantern.glow(1.0f) > 0.5f) {
            PowerTrackLights.lamp(this, worldPosition.above());
        }
    }

    /** The needle position, interpolated for rendering. */
    public float needle(float partialTick) {
        // Linear blend between last and current tick; partialTick 0 gives the previous position, 1
        // the current.
        return needlePrev + (needle - needlePrev) * partialTick;
    }

    /** The lamp colour, 0 when dark. */
    public int lamp() { return lantern.colour(); }
    /**
     * The glow level from the lantern at the given partial tick.
     */
    public float lampGlow(float partialTick) { return lantern.glow(partialTick); }

    /** The energy capability handle. */
    public IEnergyStorage energyHandle() {
        return buffer;
    }

    // ==================== FeGridMember ====================

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    @Override
    public int storedEnergy() {
        // The feeder reports no store of its own; all its energy lives in the attached buffer, so
        // the network sees it only through `attachedStorage`.
        return 0;
    }

    @Override
    public void setStoredEnergy(int energy) {
        // No local store; the buffer is attached storage.
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    @Override
    public int transferRate() {
        // The dial rate is also the feeder's grid transfer rate.
        return rate();
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return buffer;
    }

    @Override
    public boolean isGone(Level level) {
        // Gone when removed or when asked about a level other than its own.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int raw) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork wire) {
        // Holds the network handed in; the tick uses it until it is dropped or reads dirty.
        this.network = wire;
    }

    @Nullable
    @Override
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        // Marks the old network dirty for its other members, then drops the reference so the next
        // tick rebuilds from this feeder.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority priority) {
        // Priority and lock changes are saved with the block.
        managed.setPriority(priority);
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return managed.lock();
    }

    @Override
    public void setManagedLock(FeLock lock) {
        managed.setLock(lock);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        // Only a real change marks the block changed, since this runs every tick while unmanaged.
        if (managed.isShed() != shed) {
            managed.setShed(shed);
            setChanged();
        }
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    /** The draw computed in {@code step()}: the dial rate, capped by what the section wants. */
    @Override
    public int ratedDrawFePerTick() {
        return ratedDraw;
    }

    @Override
    public int measuredDrawFePerTick() {
        // Reports the tick's grid import only while the plan supplies the rail; other roles report
        // zero.
        return plan != null && plan.role() == SectionExchange.Role.SUPPLY ? fromGrid : 0;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        FeederPlan.Mode mode = mode();
        int rate = rate();

        tooltip.add(FeGoggle.title(Component.translatable(getBlockState().getBlock().getDescriptionId())));

        // The mode, with its glyph and accent.
        tooltip.add(Component.literal("    " + glyph(mode) + " ")
            .append(Component.translatable(modeKey(mode)))
            .append(" " + FeRates.perTick(rate))
            .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(onDark(mode)))));

        tooltip.add(stateLine(mode));

        // The section we stand on.
        if (reason != FeederPlan.Reason.NO_RAIL) {
            tooltip.add(sectionView.stateLine("    Section: "));
            if (isPlayerSneaking) {
                tooltip.add(sectionView.countsLine());
            }
        }

        // What the floor setting means in this mode.
        String floorNote;
        switch (mode) {
            case SUPPLY -> floorNote = "    Keeps station charge above " + floorPct() + "%";
            case COLLECT -> floorNote = "    Leaves every train " + floorPct() + "% charged";
            case AUTO -> floorNote = "    Supplies above " + floorPct() + "% station charge, collects below";
            default -> throw new MatchException(null, null);
        }
        tooltip.add(FeGoggle.dim(floorNote));

        if (isPlayerSneaking) {
            // The shown capacity is at least the stored energy, so a buffer fuller than its
            // current capacity, as after lowering the rate, never reads over full.
            tooltip.add(FeGoggle.amount("Buffer", buffer.energy(),
                Math.max(FeederPlan.bufferCapacity(rate), buffer.energy())));
            tooltip.add(FeGoggle.dim("    Section rated "
                + FeRates.perTick(RailPower.sectionCeiling(FeRates.base()))
                + ", " + FeRates.perTick(RailPower.collectorRate(FeRates.base())) + " a shoe"));
            tooltip.add(FeGoggle.dim("    Panel tier: " + managed.priority().getDisplayName()));
        }
        return true;
    }

    private Component stateLine(FeederPlan.Mode mode) {
        return switch (reason) {
            // When ready, the flow's sign picks the line; with no flow, collect mode or auto while
            // collecting reads as waiting for a giving train.
            case READY -> railFlow > 0
                ? FeGoggle.ok("    Feeding the rail " + FeRates.perTick(railFlow))
                : railFlow < 0
                    ? FeGoggle.ok("    Collecting " + FeRates.perTick(-railFlow) + " from the rail")
                    : FeGoggle.dim(mode == FeederPlan.Mode.COLLECT || mode == FeederPlan.Mode.AUTO && !autoSupplying
                        ? "    Ready to collect: no train giving"
                        : "    Rail live: no train drawing");
            // Re-reads redstone here to tell a redstone switch-off from a panel shed, both of
            // which plan as switched off.
            case SWITCHED_OFF -> FeGoggle.warn(level != null && level.hasNeighborSignal(worldPosition)
                ? "    Off (redstone)" : "    Shed at the panel");
            // An edge point that is set means the feeder is on track, only not Power Track.
            case NO_RAIL -> FeGoggle.warn(edgePoint != null && edgePoint.getEdgePoint() != null
                ? "    Not on Power Track: tap a Power Track section" : "    Not on a track yet");
            case FLOOR_HELD -> FeGoggle.warn(
                "    Paused: station charge is down to " + floorPct() + "%");
            case STATION_HELD -> FeGoggle.warn(
                "    Paused: the board feeding this station is short");
            case WRONG_TERMINAL -> FeGoggle.warn(mode == FeederPlan.Mode.COLLECT
                ? "    Nothing reads this circuit: collect into a controller input"
                : "    Nothing feeds this circuit: supply from a controller output");
        };
    }

    // ====================== The dial's vocabulary =======================

    public static String glyph(FeederPlan.Mode mode) {
        return switch (mode) {
            // Up triangle for supply, down for collect, diamond for auto; the same glyphs head the
            // dial rows and value labels.
            case SUPPLY -> "\u25B2";
            case COLLECT -> "\u25BC";
            case AUTO -> "\u25C6";
        };
    }

    public static String modeKey(FeederPlan.Mode mode) {
        return switch (mode) {
            case SUPPLY -> "create_stats.track_feeder.mode.supply";
            case COLLECT -> "create_stats.track_feeder.mode.collect";
            case AUTO -> "create_stats.track_feeder.mode.auto";
        };
    }

    /** Mode accent on a dark background: green supply, amber collect, blue auto. */
    public static int onDark(FeederPlan.Mode mode) {
        return switch (mode) {
            case SUPPLY -> 0x55FF55;
            case COLLECT -> 0xFFAA00;
            case AUTO -> AUTO_ON_DARK;
        };
    }

    /** Mode accent on the brass value board. */
    public static int onBrass(FeederPlan.Mode mode) {
        return switch (mode) {
            case SUPPLY -> 0x1E6B24;
            case COLLECT -> 0xA8430A;
            case AUTO -> AUTO_ON_BRASS;
        };
    }

    public static String code(FeederPlan.Mode mode) {
        return switch (mode) {
            // Legacy formatting codes for green, gold and aqua, placed before the glyph in the
            // dial's value label.
            case SUPPLY -> "\u00A7a";
            case COLLECT -> "\u00A76";
            case AUTO -> "\u00A7b";
        };
    }

    // ======================== Persistence + network sync ================

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The sync tag carries the same fields, so clients get the reason, flow, lamp and section
        // readout for goggles and animation.
        tag.putInt("Energy", buffer.energy());
        tag.putBoolean("FloorHolding", floorHolding);
        tag.putBoolean("AutoSupplying", autoSupplying);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        tag.putInt("Reason", reason.ordinal());
        tag.putInt("RailFlow", railFlow);
        tag.putInt("Lamp", lamp);
        tag.put("Section", sectionView.write());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // The energy baseline follows the loaded energy so the first step after loading counts no
        // import.
        buffer.setEnergy(tag.getInt("Energy"));
        lastEnergy = buffer.energy();
        floorHolding = tag.getBoolean("FloorHolding");
        // A tag without the flag loads as supplying, the same as a new feeder.
        autoSupplying = !tag.contains("AutoSupplying") || tag.getBoolean("AutoSupplying");
        if (tag.contains("Priority")) {
            // Priority and lock load only together, and only when saved; otherwise the
            // constructor's default remains.
            managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        }
        FeederPlan.Reason[] reasons = FeederPlan.Reason.values();
        // `floorMod` keeps any stored ordinal in range, wrapping instead of throwing.
        reason = reasons[Math.floorMod(tag.getInt("Reason"), reasons.length)];
        railFlow = tag.getInt("RailFlow");
        // Only the sign of the lamp is kept.
        lamp = Integer.signum(tag.getInt("Lamp"));
        // Reads the section readout back from the sync or save tag.
        sectionView = SectionView.read(tag.getCompound("Section"));
    }

    private static MutableComponent tinted(String text, int rgb) {
        return Component.literal(text).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb)));
    }

    // ============================================================
    //  Dial behaviour
    // ============================================================

    /**
     * Mode in the row, rate step in the column: the value is
     * {@code row * width + column}.
     */
    public static class DialBehaviour extends ScrollValueBehaviour {

        private final TrackFeederBE owner;

        DialBehaviour(TrackFeederBE owner) {
            super(Component.translatable("create_stats.track_feeder.dial"), owner,
                new TrackFeederValueBox(true));
            this.owner = owner;
            // Each row spans every rate step of the ladder, and the three rows together give the
            // value range. Example: a ladder top of 7 gives width 8 and values 0..23, with 19
            // meaning row 2, column 3.
            int width = PortableFeLadder.maxDial(ceiling()) + 1;
            between(0, 3 * width - 1);
            value = PortableFeLadder.defaultDial(ceiling());
            // The label shows the mode's colour code and glyph, then the row's rate in compact
            // form.
            withFormatter(integer -> {
                FeederPlan.Mode mode = FeederPlan.Mode.byRow(integer / width);
                return code(mode) + glyph(mode)
                    + LimiterLadder.compact(PortableFeLadder.feAt(integer % width, ceiling()));
            });
            // Any change to the dial goes through the owner's settings hook.
            withCallback(integer -> owner.onSettingsChanged());
        }

        @Override
        public BehaviourType<?> getType() {
            return DIAL_TYPE;
        }

        /**
         * Recomputed on each use, so mode and column always decode against the current ceiling.
         */
        private static int width() {
            return PortableFeLadder.maxDial(ceiling()) + 1;
        }

        public FeederPlan.Mode mode() {
            // Negative values are read as 0, so they decode to row 0, column 0.
            return FeederPlan.Mode.byRow(Math.max(0, value) / width());
        }

        public int column() {
            return Math.max(0, value) % width();
        }

        @Override
        public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
            List<Component> rows = ImmutableList.of(
                tinted(glyph(FeederPlan.Mode.SUPPLY) + " ", onBrass(FeederPlan.Mode.SUPPLY))
                    .append(Component.translatable(modeKey(FeederPlan.Mode.SUPPLY))),
                tinted(glyph(FeederPlan.Mode.COLLECT) + " ", onBrass(FeederPlan.Mode.COLLECT))
                    .append(Component.translatable(modeKey(FeederPlan.Mode.COLLECT))),
                tinted(glyph(FeederPlan.Mode.AUTO) + " ", onBrass(FeederPlan.Mode.AUTO))
                    .append(Component.translatable(modeKey(FeederPlan.Mode.AUTO))));
            // Each column is labelled with its FE rate, tinted by its row's mode colour.
            ValueSettingsFormatter formatter = new ValueSettingsFormatter(settings -> {
                int fe = PortableFeLadder.feAt(settings.value(), ceiling());
                return tinted(PortableFeLadder.cursorLabel(fe),
                    onBrass(FeederPlan.Mode.byRow(settings.row())));
            });
            // Columns run up to the ladder top, with three mode rows.
            return new ValueSettingsBoard(label, PortableFeLadder.maxDial(ceiling()), 2, rows, formatter);
        }

        @Override
        public void setValueSettings(Player player, ValueSettings settings, boolean ctrlHeld) {
            // The column is clamped to the ladder and the row wrapped into 0..2 before re-encoding
            // as row times width plus column.
            int column = PortableFeLadder.clamp(settings.value(), ceiling());
            int row = Math.floorMod(settings.row(), 3);
            int newValue = row * width() + column;
            // Feedback sound only plays when the value really changes.
            if (newValue != value) {
                playFeedbackSound(this);
            }
            setValue(newValue);
        }

        @Override
        public ValueSettings getValueSettings() {
            // Decodes the stored value back into a row and column for the board.
            return new ValueSettings(mode().row(), column());
        }

        @Override
        public String getClipboardKey() {
            return "TrackFeederDial";
        }
    }

    // ============================================================
    //  Floor behaviour
    // ============================================================

    /** The charge floor in tens of percent (0..9), stored under its own key. */
    public static class FloorBehaviour extends ScrollValueBehaviour {

        private final TrackFeederBE owner;

        FloorBehaviour(TrackFeederBE owner) {
            super(Component.translatable("create_stats.track_feeder.floor"), owner,
                new TrackFeederValueBox(false));
            this.owner = owner;
            between(0, 9);
            // Defaults to step 5, which is a 50% floor.
            value = 5;
            withFormatter(integer -> integer * 10 + "%");
            withCallback(integer -> owner.onSettingsChanged());
        }

        @Override
        public BehaviourType<?> getType() {
            return FLOOR_TYPE;
        }

        @Override
        public int netId() {
            // Gives the floor its own network id, separate from the dial on the same block.
            return 1;
        }

        @Override
        public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
            // Saved under its own key, so the dial's saved value is left untouched.
            nbt.putInt("FloorSetting", value);
        }

        @Override
        public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
            if (nbt.contains("FloorSetting")) {
                // Out-of-range saved values are clamped into 0..9; a missing key keeps the current
                // value.
                value = Math.max(0, Math.min(9, nbt.getInt("FloorSetting")));
            }
        }

        @Override
        public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
            // The board's single row label names whose charge the floor guards in the current
            // mode.
            MutableComponent whose = switch (owner.mode()) {
                case SUPPLY -> Component.translatable("create_stats.track_feeder.floor.station");
                case COLLECT -> Component.translatable("create_stats.track_feeder.floor.train");
                case AUTO -> Component.translatable("create_stats.track_feeder.floor.switch");
            };
            // Values run 0..9, with the board's second argument set to 5.
            return new ValueSettingsBoard(label, 9, 5, ImmutableList.of(whose),
                new ValueSettingsFormatter(settings -> Component.literal(settings.value() * 10 + "%")));
        }

        @Override
        public void setValueSettings(Player player, ValueSettings settings, boolean ctrlHeld) {
            // Clamps into 0..9 and sounds only on a real change, as the dial does.
            int clamped = Math.max(0, Math.min(9, settings.value()));
            if (clamped != value) {
                playFeedbackSound(this);
            }
            setValue(clamped);
        }

        @Override
        public ValueSettings getValueSettings() {
            return new ValueSettings(0, value);
        }

        @Override
        public String getClipboardKey() {
            return "TrackFeederFloor";
        }
    }

}
