/*
 * Meters FE passing through a block from its input face to the opposite output face. Each server
 * tick, tick() folds the previous tick's tally into a rolling average. It then checks for a loop
 * every 20 ticks, resizes the transit buffer and pumps energy from the supply into the buffer and
 * on to the load. Both the pump and the output port's extraction report what left through
 * recordTransfer, and the per-tick tally in movedThisTick feeds the rate, peak, total, comparator,
 * lit state, client syncs and the graph history rings. History watchers are kept only in server
 * memory and are pruned or refreshed whenever a ring is sampled.
 */
package com.alsator.blockentity;

import com.alsator.block.PowerMeterBlock;
import com.alsator.gui.meter.MeterHistory;
import com.alsator.network.PowerMeterHistoryPacket;
import com.alsator.power.FeForecastRelay;
import com.alsator.power.FeForecastWalk;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeInlineInstrument;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as a rated load and a supply at once: downstream readers see the measured throughput as
 * available power, and upstream readers see it as a draw, with the upstream forecast relayed
 * through unchanged in shape.
 */
public class PowerMeterBE extends BlockEntity implements IHaveGoggleInformation, FeRatedLoad, FeInlineInstrument,
        FeSupply, FeForecastingSource {

    /** Rolling-rate window, in ticks. */
    private static final int WINDOW_TICKS = 20;
    private static final int IDLE_THRESHOLD_FE = 0;

    /** Floor for the FE buffer. */
    private static final int MIN_BUFFER_FE = 8_000;

    /** Size of the transit buffer; resized each tick from the faces, never less than {@link #MIN_BUFFER_FE}. */
    private int bufferFe = MIN_BUFFER_FE;

    /** View onto this meter's buffer for whatever supplies its input face. */
    private final IEnergyStorage inputPort = new InputPort();
    /** View onto this meter's buffer for whatever loads its output face. */
    private final IEnergyStorage outputPort = new OutputPort();

    /**
     * FE held in transit between the two faces. Filled from the input face and drained
     * by the output face, either through {@link #pumpThrough} or the output port.
     *
     * @see #refreshBuffer
     */
    private int energy;
    /**
     * FE counted so far during game tick accumulatorTick; emptied into the window when a later
     * tick first touches the meter.
     */
    private int movedThisTick;
    /**
     * Starts at a value no game time equals, so the very first tick() or transfer always closes an
     * empty accumulator before counting.
     */
    private long accumulatorTick = Long.MIN_VALUE;
    /** Per-tick totals over the last {@link #WINDOW_TICKS} ticks. */
    private final int[] window = new int[WINDOW_TICKS];
    /**
     * Index of the next slot to overwrite; wraps at WINDOW_TICKS so the oldest tick is replaced
     * first.
     */
    private int windowHead;
    /**
     * How many slots hold real ticks, counting up to WINDOW_TICKS; the average divides by this, so
     * a fresh meter is not diluted by empty slots.
     */
    private int windowFilled;

    /**
     * Integer average FE per tick over the filled window, recomputed only in closeAccumulator.
     */
    private int rateFePerTick;
    /**
     * FE moved in the most recently closed tick, unaveraged.
     */
    private int lastTickFe;
    /**
     * Lifetime FE through the meter; saved, and only zeroed by resetTotals.
     */
    private long totalFe;
    /**
     * Highest single-tick total seen, used as the full-scale value for the comparator signal.
     */
    private int peakFePerTick;
    /**
     * Last comparator level neighbours were told about, so they are only notified on a change.
     */
    private int lastComparatorLevel;

    /** Both faces resolve to the same network. */
    private boolean looped;
    /**
     * Loop detection only runs on game ticks divisible by this; between checks the previous
     * result, or the saved one after a load, stays in force.
     */
    private static final int LOOP_CHECK_INTERVAL = 20;

    @Nullable
    private Status cachedStatus;
    /**
     * Game tick cachedStatus was computed for; several status() calls within one tick share a
     * single computation.
     */
    private long statusTick = Long.MIN_VALUE;

    /**
     * These start at sentinels so the first eligible check in maybeSyncReading always finds a
     * difference and sends an update.
     */
    private int syncedRate = Integer.MIN_VALUE;
    private long syncedTotal = Long.MIN_VALUE;
    /** Minimum ticks between reading re-syncs. */
    public static final long READING_SYNC_FLOOR_TICKS = 10L;
    /**
     * Zero at construction, so no reading sync is sent before game time reaches the floor.
     */
    private long lastReadingSyncTick;

    public PowerMeterBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The view handed to whatever feeds the input face — it takes FE, gives none. */
    public IEnergyStorage inputHandle() {
        return inputPort;
    }

    /** The view handed to whatever loads the output face. */
    public IEnergyStorage outputHandle() {
        return outputPort;
    }

    /** FE moved across this meter by a transfer managed elsewhere is metered like any other. */
    @Override
    public void recordManagedTransfer(int fe, boolean simulate) {
        recordTransfer(fe);
    }

    /**
     * Nothing while looped; otherwise the measured rate, or, before anything has flowed,
     * what the output face would accept of one buffer fill.
     */
    @Override
    public int ratedDrawFePerTick() {
        // A looped meter reports no draw, so the loop is not counted as demand on the network it
        // feeds back into.
        if (looped) return 0;
        if (rateFePerTick > 0) return rateFePerTick;
        IEnergyStorage feed = storageAt(outputFace());
        // Before any flow, simulates offering one full buffer to the output face; e.g. a load that
        // would take 2,000 of an 8,000 FE buffer rates at 2,000.
        return feed == null ? 0 : Math.max(0, feed.receiveEnergy(bufferFe, true));
    }

    /** What this meter measured crossing itself. */
    @Override
    public int measuredDrawFePerTick() {
        return rateFePerTick;
    }

    public void tick() {
        // Only the server meters; clients get their readings through block updates.
        if (level == null || level.isClientSide) return;
        long gameTime = level.getGameTime();
        // Closes last tick's tally before anything this tick records, so the rate used below
        // reflects ticks up to the previous one.
        if (accumulatorTick != gameTime) {
            closeAccumulator();
            accumulatorTick = gameTime;
        }
        // The loop check runs before pumping, so a newly formed loop stops transfers on the tick
        // it is found.
        if (gameTime % LOOP_CHECK_INTERVAL == 0L) looped = detectLoop();
        // Resizing before the pump means this tick's pull is bounded by the current neighbours'
        // rates.
        refreshBuffer();
        // The rate is already updated at this point, so lit state, comparator, syncs and history
        // below all read the same value.
        pumpThrough();
        updateLitState();
        updateComparator();
        maybeSyncReading();
        recordHistory();
    }

    /**
     * Sizes the buffer to the busier of the two faces' transfer rates, floored at
     * {@link #MIN_BUFFER_FE}. Recomputed every tick, so a changed neighbour resizes it
     * on the next one.
     *
     * @see #energy
     */
    private void refreshBuffer() {
        // For example, cables rated 20,000 FE/t on one side and 5,000 on the other give a 20,000
        // FE buffer, while 2,000 on both sides still gives 8,000. The buffer can shrink below the
        // FE it holds, which the ports and getBufferCapacity allow for.
        int basis = Math.max(faceRate(inputFace()), faceRate(outputFace()));
        bufferFe = Math.max(MIN_BUFFER_FE, basis);
    }

    /**
     * Transfer rate of the grid member on {@code face} — 0 when nothing is attached or
     * it isn't a grid member.
     */
    private int faceRate(Direction face) {
        if (level == null) return 0;
        BlockPos facePos = worldPosition.relative(face);
        // Negative rates are clamped to 0 so they cannot pull the buffer under the floor.
        return level.getBlockEntity(facePos) instanceof FeGridMember member
                ? Math.max(0, member.transferRate()) : 0;
    }

    /**
     * Pulls from the input face up to the buffer size, then offers the buffer to the
     * output face and meters what it accepts.
     */
    private void pumpThrough() {
        if (looped) return;
        IEnergyStorage supply = portStorage(inputFace());
        // The pull only happens while the buffer has room; e.g. with an 8,000 FE buffer holding
        // 3,000, up to 5,000 is requested.
        if (supply != null && supply.canExtract() && energy < bufferFe) {
            int want = bufferFe - energy;
            // A simulated extraction first finds what the supply can give, and the real extraction
            // asks for exactly that; the buffer grows by what the real call returns.
            int drawn = supply.extractEnergy(want, true);
            if (drawn > 0) {
                energy += supply.extractEnergy(drawn, false);
                setChanged();
            }
        }

        IEnergyStorage demand = portStorage(outputFace());
        // Offers everything buffered; only what the load really accepts leaves the buffer and is
        // metered.
        if (demand != null && demand.canReceive() && energy > 0) {
            int offered = demand.receiveEnergy(energy, true);
            if (offered > 0) {
                int accepted = demand.receiveEnergy(offered, false);
                energy -= accepted;
                // This pushed FE is counted here, and FE pulled through the output port is counted
                // in OutputPort, so each unit leaving is metered once.
                recordTransfer(accepted);
                setChanged();
            }
        }
    }

    /**
     * Storage on {@code face} of the block it touches — but not the grid's own
     * cabling, which moves power to the ports by itself.
     */
    @Nullable
    private IEnergyStorage portStorage(Direction face) {
        if (level == null) return null;
        BlockPos at = getBlockPos().relative(face);
        // Grid wiring, including another meter, gets no direct pump; it reaches this meter through
        // inputHandle and outputHandle instead.
        if (isWiring(level.getBlockEntity(at))) return null;
        // The capability is asked for on the neighbour's side that faces this meter.
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, at, face.getOpposite());
    }

    /** A meter whose two faces resolve to the same network sits in a loop. */
    private boolean detectLoop() {
        FeWireNetwork here = networkAt(inputFace());
        // Requires a non-null network, so two faces with no grid member never count as a loop.
        return here != null && here == networkAt(outputFace());
    }

    /** The FE network of the grid member on {@code face}, if there is one. */
    @Nullable
    private FeWireNetwork networkAt(Direction face) {
        if (level == null) return null;
        BlockEntity neighbour = level.getBlockEntity(getBlockPos().relative(face));
        return neighbour instanceof FeGridMember member ? member.network() : null;
    }

    /** Notifies neighbours once the comparator reading actually changes. */
    private void updateComparator() {
        if (level == null) return;
        int signal = getAnalogOutputSignal();
        // Compares against the last level sent, so neighbours get one update per change rather
        // than one per tick.
        if (signal != lastComparatorLevel) {
            lastComparatorLevel = signal;
            level.updateNeighbourForOutputSignal(getBlockPos(), getBlockState().getBlock());
        }
    }

    /** {@link PowerMeterBlock#LIT} follows {@link #hasFlow()}. */
    private void updateLitState() {
        if (level == null) return;
        BlockState state = getBlockState();
        // Does nothing for a block state without the LIT property.
        if (!state.hasProperty(PowerMeterBlock.LIT)) return;
        boolean lit = hasFlow();
        // Only writes the state when it differs; UPDATE_CLIENTS sends the change to clients
        // without a neighbour update.
        if (state.getValue(PowerMeterBlock.LIT) != lit) {
            level.setBlock(getBlockPos(), state.setValue(PowerMeterBlock.LIT, lit), Block.UPDATE_CLIENTS);
        }
    }

    /** Folds the previous tick's tally into the totals, the peak and the rolling window. */
    private void closeAccumulator() {
        // Runs once per elapsed game tick that touched the meter, from tick() or recordTransfer,
        // whichever comes first.
        int tick = movedThisTick;
        movedThisTick = 0;
        lastTickFe = tick;

        // Only a tick that carried something changes the totals.
        if (tick > 0) {
            totalFe += tick;
            if (tick > peakFePerTick) peakFePerTick = tick;
            setChanged();
        }

        // Idle ticks are still written, as 0, so the average falls back to 0 after WINDOW_TICKS
        // idle ticks.
        window[windowHead] = tick;
        windowHead = (windowHead + 1) % WINDOW_TICKS;
        if (windowFilled < WINDOW_TICKS) windowFilled++;

        long sum = 0;
        // Sums the filled slots; while filling they are indices 0 to windowFilled-1, and
        // afterwards all of them. For example, ticks of 100, 0 and 50 give 150 / 3 = 50 FE/t.
        for (int i = 0; i < windowFilled; i++) sum += window[i];
        rateFePerTick = windowFilled == 0 ? 0 : (int) (sum / windowFilled);
    }

    /** Adds FE that crossed this meter to the current tick's tally. */
    private void recordTransfer(int fe) {
        // Zero or negative amounts are ignored and cannot lower the tally.
        if (level == null || fe <= 0) return;
        long gameTime = level.getGameTime();
        // A transfer arriving first in a new tick closes the old tally here, so it is never
        // counted toward the tick that already ended.
        if (accumulatorTick != gameTime) {
            closeAccumulator();
            accumulatorTick = gameTime;
        }
        movedThisTick += fe;
    }

    @Nullable
    private IEnergyStorage storageAt(Direction face) {
        // Unlike portStorage, wiring is not excluded, so supply and load checks see cables too.
        if (level == null) return null;
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, getBlockPos().relative(face), face.getOpposite());
    }

    /** The grid's own cabling and inline blocks. */
    public static boolean isWiring(@Nullable BlockEntity be) {
        // A meter counts as wiring, so two meters placed face to face do not pump directly into
        // each other.
        return be instanceof CableBE || be instanceof IndoorCableBE || be instanceof PowerConnectorBE
                || be instanceof SwitchBE || be instanceof DiagnosticJunctionBE || be instanceof PowerMeterBE;
    }


    @Override
    public Direction inputFace() {
        BlockState state = getBlockState();
        // Falls back to NORTH if the state lacks FACING, so inputFace and outputFace never return
        // null.
        return state.hasProperty(PowerMeterBlock.FACING) ? state.getValue(PowerMeterBlock.FACING) : Direction.NORTH;
    }

    /** The face opposite {@link #inputFace()}. */
    @Override
    public Direction outputFace() {
        // Input and output are always opposite, so the meter only passes energy straight through.
        return inputFace().getOpposite();
    }

    public int getRateFePerTick() {
        return rateFePerTick;
    }

    /** The measured rate, never negative. */
    @Override
    public int potentialFePerTick() {
        return Math.max(0, getRateFePerTick());
    }

    /**
     * The rate expected in {@code ticks} ticks: the current rate carried through the
     * forecast of what stands behind the input face, or the current rate when there is
     * no such forecast.
     */
    @Override
    public int potentialFePerTickIn(int ticks) {
        int upstream = potentialFePerTick();
        // A non-positive horizon or no current flow returns the present rate unchanged.
        if (ticks <= 0 || upstream <= 0) return upstream;
        FeForecastRelay.Upstream ahead = forecastBehind();
        if (!ahead.isPresent()) return upstream;
        // Scales the current rate by the upstream forecast's value now against its value after the
        // given ticks.
        return FeForecastRelay.through(upstream, ahead.now(), ahead.at(ticks));
    }

    /** This meter passes the forecast from behind its input face on. */
    @Override
    public boolean relays() { return true; }

    /** The weather-dependent share of the current rate, taken from the upstream forecast. */
    @Override
    public int relayedWeatherShareFePerTick() {
        int upstream = potentialFePerTick();
        // With no flow there is no share to pass on, and the upstream forecast is not walked at
        // all.
        if (upstream <= 0) return 0;
        FeForecastRelay.Upstream ahead = forecastBehind();
        return FeForecastRelay.weatherShareThrough(upstream, ahead.now(), ahead.sensitiveNow());
    }

    /** Cache for the upstream forecast walk. */
    private final FeForecastWalk.Memo forecastMemo = new FeForecastWalk.Memo();

    /** Forecast of what stands behind the input face. */
    private FeForecastRelay.Upstream forecastBehind() {
        // The upstream walk starts from the network on the input face and also considers a plain
        // non-grid neighbour there; forecastMemo is passed along for the walk to cache into.
        return FeForecastWalk.behind(level, forecastMemo, this,
                () -> Collections.singletonList(networkAt(inputFace())),
                this::bareInput);
    }

    /** The block entity on the input face when it is not a grid member. */
    private List<BlockEntity> bareInput() {
        if (level == null) return List.of();
        BlockEntity onto = level.getBlockEntity(getBlockPos().relative(inputFace()));
        // Grid members are left out here because they are already reached through their network.
        return onto == null || onto instanceof FeGridMember ? List.of() : List.of(onto);
    }

    public int getAbsRateFePerTick() {
        return rateFePerTick;
    }

    public int getLastTickFe() {
        return lastTickFe;
    }

    public long getTotalFe() {
        return totalFe;
    }

    public int getPeakFePerTick() {
        return peakFePerTick;
    }

    public boolean hasFlow() {
        // Measured over the rolling window, so the meter reports flow for up to WINDOW_TICKS ticks
        // after the transfers stop.
        return rateFePerTick > 0;
    }

    /** FE currently held in the buffer. */
    public int getBufferedFe() {
        return energy;
    }

    /** The buffer's capacity — never less than what it currently holds. */
    public int getBufferCapacity() {
        // bufferFe can drop below energy when a neighbour's rate falls, so the larger value keeps
        // the reported fill from going over 100%.
        return Math.max(bufferFe, energy);
    }

    public boolean isLooped() {
        return looped;
    }

    /** An energy storage that can extract or receive sits on the input face. */
    public boolean hasSupply() {
        IEnergyStorage face = storageAt(inputFace());
        // Supply only needs either direction, so a storage that merely receives on the input side
        // still counts as attached.
        return face != null && (face.canExtract() || face.canReceive());
    }

    /** An energy storage that can receive sits on the output face. */
    public boolean hasLoad() {
        IEnergyStorage face = storageAt(outputFace());
        return face != null && face.canReceive();
    }

    /** Both a supply and a load are attached. */
    public boolean isConnected() {
        return hasSupply() && hasLoad();
    }

    /** What this meter is doing, as shown on the goggles. */
    public enum Status {
        /** Both faces are on one network. */
        LOOPED,
        /** Nothing energy-capable is attached on the input face. */
        NO_SUPPLY,
        /** Nothing accepting energy sits on the output face. */
        NO_LOAD,
        /** Power is moving. */
        FLOWING,
        /** Nothing is moving and the buffer is full. */
        BACKED_UP,
        /** Connected, but nothing is moving. */
        IDLE
    }

    /** The current {@link Status}, computed at most once per game tick. */
    public Status status() {
        // With no level the cache key is 0, so status is still computed once and reused.
        long now = level == null ? 0 : level.getGameTime();
        if (statusTick != now || cachedStatus == null) {
            statusTick = now;
            cachedStatus = computeStatus();
        }
        return cachedStatus;
    }

    /**
     * Order matters: a loop can still have a supply and a load, so it must be reported
     * as a loop rather than disappearing into {@link Status#FLOWING}.
     */
    private Status computeStatus() {
        if (looped) return Status.LOOPED;
        if (!hasSupply()) return Status.NO_SUPPLY;
        if (!hasLoad()) return Status.NO_LOAD;
        if (hasFlow()) return Status.FLOWING;
        // Since getBufferCapacity is at least energy, this is true exactly when energy has reached
        // bufferFe.
        return energy >= getBufferCapacity() ? Status.BACKED_UP : Status.IDLE;
    }

    /** Name of the block on the output face, or null when there is no load. */
    @Nullable
    public Component getLoadName() {
        if (level == null || !hasLoad()) return null;
        // Reads the block on the output face, which may be a cable when the load sits on the grid.
        return level.getBlockState(getBlockPos().relative(outputFace())).getBlock().getName();
    }

    /** Name of the block on the input face, or null when there is no supply. */
    @Nullable
    public Component getSupplyName() {
        if (level == null || !hasSupply()) return null;
        return level.getBlockState(getBlockPos().relative(inputFace())).getBlock().getName();
    }

    /**
     * {stored, max} of the storage on the output face, or {@code {-1, -1}} when there is
     * none or it reports no capacity.
     */
    public int[] getLoadBuffer() {
        IEnergyStorage out = storageAt(outputFace());
        // Both missing storage and zero capacity give the same {-1, -1} marker.
        if (out == null) return new int[] { -1, -1 };
        int max = out.getMaxEnergyStored();
        return max <= 0 ? new int[] { -1, -1 } : new int[] { out.getEnergyStored(), max };
    }

    /** Zeroes the total, the peak and the history, and tells watchers and clients. */
    public void resetTotals() {
        // The rolling rate and the window are kept, so the current reading is not disturbed by a
        // reset.
        totalFe = 0L;
        peakFePerTick = 0;
        // Marking the total as already synced stops maybeSyncReading from sending a second update,
        // since sync() below sends one now.
        syncedTotal = 0L;
        // The history rings are part of the record too.
        history1m.clear();
        history5m.clear();
        history15m.clear();
        // Watchers get the emptied rings straight away instead of waiting for the next sample.
        resendHistoryToWatchers();
        setChanged();
        sync();
    }

    /**
     * Comparator signal 0–15 for the current rate relative to the peak; at least 1
     * while anything flows.
     */
    public int getAnalogOutputSignal() {
        int rate = getAbsRateFePerTick();
        if (rate <= 0 || peakFePerTick <= 0) return 0;
        // For example, 50 FE/t against a 200 FE/t peak gives 15 × 0.25 = 3.75, rounded to 4; 5
        // FE/t gives 0.375, which rounds to 0 and is raised to 1.
        return Math.max(1, Math.min(15, Math.round(15f * rate / peakFePerTick)));
    }

    private void sync() {
        if (level != null && !level.isClientSide) {
            // Sends the block update that carries getUpdatePacket, and with it the saved fields,
            // to clients.
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Sends a block update when the rate starts or stops, drifts by more than a tenth,
     * or the total changes — at most once every {@link #READING_SYNC_FLOOR_TICKS} ticks.
     */
    private void maybeSyncReading() {
        if (level == null || level.isClientSide) return;

        // Altered when flow starts or stops, or moves by more than a tenth of the last sent rate,
        // at least 1; e.g. after sending 100, a jump to 111 qualifies but 108 does not.
        boolean altered = (rateFePerTick != 0) != (syncedRate != 0)
                || Math.abs(rateFePerTick - syncedRate) > Math.max(1, Math.abs(syncedRate) / 10);
        boolean grew = totalFe != syncedTotal;
        if (!altered && !grew) return;

        // A change inside the floor is not dropped; the synced values stay old, so it is sent once
        // the floor has passed.
        if (level.getGameTime() - lastReadingSyncTick < READING_SYNC_FLOOR_TICKS) return;

        syncedRate = rateFePerTick;
        syncedTotal = totalFe;
        lastReadingSyncTick = level.getGameTime();
        sync();
    }

    /** Rate history for the graph: one ring per range, each sampled at its own cadence. */
    private final MeterHistory history1m = new MeterHistory();
    /**
     * Each ring is fed only on ticks its MeterHistory.CADENCE entry divides, so the longer ranges
     * hold sparser samples.
     */
    private final MeterHistory history5m = new MeterHistory();
    private final MeterHistory history15m = new MeterHistory();

    /** Ticks without a keep-alive after which a watcher is dropped. */
    private static final long HISTORY_TIMEOUT = 200L;
    /** Squared distance beyond which a watcher is dropped. */
    private static final double HISTORY_RANGE_SQ = 128.0 * 128.0;

    /** Who is watching, and on which range — server-side memory, never saved. */
    private final Map<UUID, HistorySub> historySubs = new HashMap<>();

    private static final class HistorySub {
        /**
         * Range index 0, 1 or 2, already clamped; anything other than 0 or 1 reads the 15-minute
         * ring.
         */
        int range;
        /**
         * Game time of the last subscribe or keep-alive, compared against HISTORY_TIMEOUT.
         */
        long lastSeen;
    }

    /** Records the sample for each range whose cadence lands on this tick. */
    private void recordHistory() {
        if (level == null) return;
        long time = level.getGameTime();

        boolean due1m = time % MeterHistory.CADENCE[0] == 0;
        boolean due5m = time % MeterHistory.CADENCE[1] == 0;
        boolean due15m = time % MeterHistory.CADENCE[2] == 0;
        // Most ticks sample nothing and return here before reading the rate.
        if (!due1m && !due5m && !due15m) return;

        int reading = rateFePerTick;
        if (due1m) history1m.record(reading);
        if (due5m) history5m.record(reading);
        if (due15m) history15m.record(reading);

        // The watcher scan runs only on ticks where some range was sampled and someone is
        // watching.
        if (!historySubs.isEmpty()) broadcastHistory(due1m, due5m, due15m);
    }

    /**
     * Sends the newest sample to each watcher whose range was just sampled, and drops
     * watchers who are offline, in another level, lapsed or out of range.
     */
    private void broadcastHistory(boolean due1m, boolean due5m, boolean due15m) {
        MinecraftServer server = level == null ? null : level.getServer();
        if (server == null) return;
        long now = level.getGameTime();

        // An explicit iterator so lapsed watchers can be removed during the scan.
        Iterator<Map.Entry<UUID, HistorySub>> it = historySubs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, HistorySub> entry = it.next();
            ServerPlayer watcher = server.getPlayerList().getPlayer(entry.getKey());

            // A watcher that logged out, changed dimension, sent no keep-alive for over 200 ticks
            // or moved more than 128 blocks from the block centre is dropped and must subscribe
            // again.
            if (watcher == null
                    || watcher.level() != level
                    || now - entry.getValue().lastSeen > HISTORY_TIMEOUT
                    || watcher.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) > HISTORY_RANGE_SQ) {
                it.remove();
                continue;
            }

            int range = entry.getValue().range;
            // Each watcher only gets a sample when its own range was recorded this tick.
            boolean due = range == 0 ? due1m : range == 1 ? due5m : due15m;
            if (due) {
                PacketDistributor.sendToPlayer(watcher,
                        PowerMeterHistoryPacket.delta(worldPosition, range, historyFor(range).latest()));
            }
        }
    }

    /** The ring a watcher on {@code range} is looking at. */
    private MeterHistory historyFor(int range) {
        return range == 0 ? history1m : range == 1 ? history5m : history15m;
    }

    /** Registers a watcher and sends it the whole ring for its range once. */
    public void subscribeHistory(ServerPlayer who, int range) {
        if (level == null || level.isClientSide) return;
        // The stored range and the ring sent are both clamped, so they always agree.
        int clamped = MeterHistory.clampRange(range);

        // Reuses an existing entry, so subscribing again only changes the range and refreshes the
        // timer, without adding a second entry.
        HistorySub sub = historySubs.computeIfAbsent(who.getUUID(), id -> new HistorySub());
        sub.range = clamped;
        sub.lastSeen = level.getGameTime();

        PacketDistributor.sendToPlayer(who,
                PowerMeterHistoryPacket.full(worldPosition, clamped, historyFor(clamped).chronological()));
    }

    /** Keeps an existing subscription alive and updates the range it is showing. */
    public void keepAliveHistory(UUID who, int range) {
        HistorySub sub = historySubs.get(who);
        // Keep-alives from a player who never subscribed, or who was pruned, are ignored; they
        // have to subscribe again.
        if (sub == null || level == null) return;

        sub.range = MeterHistory.clampRange(range);
        // Switching range here does not resend the full ring; the watcher only gets new samples at
        // the new cadence.
        sub.lastSeen = level.getGameTime();
    }

    public void unsubscribeHistory(UUID who) {
        // Removing an absent player is harmless.
        historySubs.remove(who);
    }

    /** Sends every online watcher the whole ring for its range again. */
    private void resendHistoryToWatchers() {
        MinecraftServer server = level == null ? null : level.getServer();
        // Offline watchers are skipped rather than removed; the next broadcast prunes them.
        if (server == null || historySubs.isEmpty()) return;
        for (Map.Entry<UUID, HistorySub> entry : historySubs.entrySet()) {
            ServerPlayer watcher = server.getPlayerList().getPlayer(entry.getKey());
            if (watcher == null) continue;
            int range = entry.getValue().range;
            PacketDistributor.sendToPlayer(watcher,
                    PowerMeterHistoryPacket.full(worldPosition, range, historyFor(range).chronological()));
        }
    }

    @Override
    public void setRemoved() {
        // Dropping watchers lets the history stream end for everyone when the block goes.
        super.setRemoved();
        // No block left to watch.
        historySubs.clear();
    }

    // ── FE Goggle readout ───────────────────────────────────────────────────────

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("  ")
                .append(Component.translatable("block.create_stats.power_meter").withStyle(ChatFormatting.GRAY)));
        Status status = status();
        // The fault statuses end the readout early, so no peak, total or hint line follows them.
        if (status == Status.LOOPED || status == Status.NO_SUPPLY || status == Status.NO_LOAD) {
            tooltip.add(Component.literal("    ").append(
                    Component.translatable(faultKey(status)).withStyle(ChatFormatting.RED)));
            return true;
        }
        int rpt = rateFePerTick;
        if (status == Status.FLOWING) {
            tooltip.add(Component.literal("    ").append(Component.literal(
                    String.format(Locale.ROOT, "%,d FE/t · %,d FE/s", rpt, (long) rpt * 20))
                    .withStyle(ChatFormatting.AQUA)));
        } else if (status == Status.BACKED_UP) {
            tooltip.add(Component.literal("    ").append(
                    Component.translatable("block.create_stats.power_meter.goggle.backed_up")
                            .withStyle(ChatFormatting.GOLD)));
        } else {
            tooltip.add(Component.literal("    ").append(
                    Component.translatable("block.create_stats.power_meter.goggle.idle")
                            .withStyle(ChatFormatting.DARK_GRAY)));
        }

        if (isPlayerSneaking) {
            tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.power_meter.goggle.peak",
                    String.format(Locale.ROOT, "%,d", peakFePerTick)).withStyle(ChatFormatting.DARK_AQUA)));
            tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.power_meter.goggle.total",
                    String.format(Locale.ROOT, "%,d", totalFe)).withStyle(ChatFormatting.DARK_AQUA)));
            tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.power_meter.goggle.comparator",
                    getAnalogOutputSignal()).withStyle(ChatFormatting.YELLOW)));
        } else {
            // Without sneaking, a hint line stands in for the details.
            tooltip.add(FeGoggle.more());
        }
        return true;
    }

    /** Translation key describing a fault status. */
    public static String faultKey(Status status) {
        return switch (status) {
            case LOOPED -> "block.create_stats.power_meter.fault.looped";
            case NO_SUPPLY -> "block.create_stats.power_meter.fault.no_supply";
            case NO_LOAD -> "block.create_stats.power_meter.fault.no_load";
            // The goggle readout only asks for the three fault statuses above.
            default -> "block.create_stats.power_meter.goggle.idle";
        };
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("TotalFe", totalFe);
        // bufferFe is not saved; the first tick after loading recomputes it from the faces.
        tag.putInt("PeakFe", peakFePerTick);
        // Carry the current rate so a reloaded meter shows the real reading until its
        // window rolls over, instead of "idle".
        tag.putInt("Rate", rateFePerTick);
        tag.putInt("Energy", energy);
        // A saved loop stays in force until the next loop check.
        tag.putBoolean("Looped", looped);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        totalFe = tag.getLong("TotalFe");
        peakFePerTick = tag.getInt("PeakFe");
        rateFePerTick = tag.getInt("Rate");
        // A negative saved energy is clamped to 0 so the buffer never starts in debt.
        energy = Math.max(0, tag.getInt("Energy"));
        looped = tag.getBoolean("Looped");
        // Seed the comparator state from the restored reading, so the first tick after
        // a reload doesn't notify neighbours for an unchanged signal.
        lastComparatorLevel = getAnalogOutputSignal();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive everything saveAdditional writes, which is how their goggles and screens
        // get the total, peak, rate, buffer and loop flag.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Built from getUpdateTag, so each sync() carries the same fields.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Input face view: takes FE into the buffer up to its size, gives none back. */
    private final class InputPort implements IEnergyStorage {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            if (looped) return 0;
            // Room is clamped at 0 for when the buffer has shrunk below its contents; e.g. 9,000
            // FE held in an 8,000 buffer accepts nothing.
            int room = Math.max(0, bufferFe - energy);
            int taken = Math.min(maxReceive, room);
            if (taken <= 0) return 0;
            // A simulated receive reports what would be taken without changing energy, matching
            // the later real call.
            if (!simulate) {
                energy += taken;
                setChanged();
            }
            return taken;
        }

        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            // The input face never gives energy back.
            return 0;
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return getBufferCapacity(); }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    }

    /** Output face view: hands out buffered FE and meters what leaves. */
    private final class OutputPort implements IEnergyStorage {
        /**
         * The output face accepts nothing, so energy cannot flow backwards into the buffer.
         */
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }

        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            if (looped) return 0;
            // Hands out at most what is buffered; the limit is the buffer contents, not the buffer
            // size.
            int given = Math.min(maxExtract, energy);
            if (given <= 0) return 0;
            if (!simulate) {
                energy -= given;
                // Only a real extraction is metered; a simulated one leaves the tally untouched.
                recordTransfer(given);
                setChanged();
            }
            return given;
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return getBufferCapacity(); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    }

}
