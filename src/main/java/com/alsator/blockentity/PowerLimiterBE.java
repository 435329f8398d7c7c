/*
 * Moves Forge Energy from the neighbour on the input face to the neighbour on the opposite face,
 * capped per tick by a dial-selected limit that the redstone mode then adjusts. Energy enters
 * through a receive-only port or an active pull in tick, is held in a LimiterBudget buffer, and
 * leaves through an extract-only port or an active push. Every entry point calls rollTick first,
 * so the previous game tick is closed and pushed into a 20-slot ring window before new amounts are
 * booked. That window yields the average rate and the count of clipped ticks, which drive the lamp
 * blockstate, comparator output, status, goggle tooltip and throttled client sync. The block also
 * reports itself to wire networks as a throughput cap, relays supply forecasts from behind its
 * input, and stops all movement when both faces share one wire network.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.PowerLimiterBlock;
import com.alsator.block.PowerLimiterValueBoxTransform;
import com.alsator.power.FeForecastRelay;
import com.alsator.power.FeForecastWalk;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeInlineInstrument;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.LimiterBudget;
import com.alsator.power.LimiterLadder;
import com.alsator.power.LimiterMode;
import com.alsator.util.CopyableSettings;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class PowerLimiterBE extends SmartBlockEntity
        implements IHaveGoggleInformation,
        FeRatedLoad,
        FeInlineInstrument,
        FeSupply,
        FeForecastingSource,
        CopyableSettings {

    /**
     * Length of the ring window in closed ticks; rateFePerTick averages over it and limitedTicks
     * counts the clipped ticks in it.
     */
    private static final int WINDOW_TICKS = 20;
    /**
     * Floor for the buffer capacity: bufferFe takes the larger of this and the effective limit, so
     * a 500 FE/t limit still gets 8000 FE of buffer while a 20000 FE/t limit gets 20000.
     */
    private static final int MIN_BUFFER_FE = 8000;

    /** Ticks between loop checks. */
    private static final int LOOP_CHECK_INTERVAL = 20;

    /**
     * Built once and handed out by inputHandle and outputHandle; both ports read and book through
     * the same budget, so energy pushed into the input is what the output later hands out.
     */
    private final IEnergyStorage inputPort = new InputPort();
    private final IEnergyStorage outputPort = new OutputPort();

    /**
     * Set when the input and output faces touch the same wire network; a looped limiter
     * moves nothing.
     */
    private boolean looped;

    /** Server-side status, computed at most once per game tick. */
    private @Nullable Status cachedStatus;
    /**
     * No game time equals Long.MIN_VALUE, so the first status() call always computes a fresh
     * status.
     */
    private long statusTick = Long.MIN_VALUE;

    /** Status received from the server, used on the client. */
    private @Nullable Status clientStatus;

    /**
     * Holds the buffered energy and the per-tick intake, outflow and clipping accounts; rollTick
     * and read reset its capacity to bufferFe because the limit can change between ticks.
     */
    private final LimiterBudget budget = new LimiterBudget(MIN_BUFFER_FE);

    /**
     * Null until addBehaviours runs, which is why notch() falls back to 26 and setNotch does
     * nothing before then.
     */
    @Nullable
    private ScrollValueBehaviour dial;

    private LimiterMode mode = LimiterMode.ALWAYS;

    /**
     * Neighbour redstone signal, sampled in {@link #refreshRedstone}; stays 0 in
     * {@link LimiterMode#ALWAYS}.
     */
    private int redstoneStrength;

    /**
     * window holds the FE moved in each closed tick and clipWindow whether that tick was clipped;
     * windowHead is the next slot to overwrite, and windowFilled counts valid slots up to
     * WINDOW_TICKS, so early averages use only the ticks seen so far.
     */
    private final int[] window = new int[WINDOW_TICKS];
    private final boolean[] clipWindow = new boolean[WINDOW_TICKS];
    private int windowHead;
    private int windowFilled;

    /**
     * Average FE per tick over the filled window, recomputed in closeWindow and restored from NBT;
     * the lamp, comparator, status and ratedDrawFePerTick all use it as the measured rate.
     */
    private int rateFePerTick;
    private int lastTickFe;
    /** Ticks over this window where a transfer was clipped by the limit. */
    private int limitedTicks;
    /** Lifetime FE moved; unlike {@link #rateFePerTick} it survives window rollover. */
    private long totalFe;
    /**
     * Largest single closed tick since the last resetTotals; persisted with the block.
     */
    private int peakFePerTick;
    /**
     * Signal neighbours were last notified about; updateComparator notifies only when this
     * differs, and read seeds it on load so a reload alone causes no notification.
     */
    private int lastComparatorLevel;

    public PowerLimiterBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- dial --------------------------------------------------------------

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // The dial runs from notch 0 to MAX_NOTCH, shows each notch as its FE/t, needs a wrench,
        // and starts at notch 26, the same default notch() returns before the dial exists.
        dial = new LadderDial(Component.translatable("block.create_stats.power_limiter.dial"), this,
                new PowerLimiterValueBoxTransform());
        dial.between(0, LimiterLadder.MAX_NOTCH);
        dial.withFormatter(value -> LimiterLadder.format(LimiterLadder.feAt(value)));
        dial.withCallback(value -> onDialChanged());
        dial.requiresWrench();
        // default notch
        dial.value = 26;
        behaviours.add(dial);
    }

    /** Scroll dial whose board shows the FE/t of each ladder notch. */
    private static final class LadderDial extends ScrollValueBehaviour {
        private LadderDial(Component label, SmartBlockEntity be, ValueBoxTransform slot) {
            super(label, be, slot);
        }

        @Override
        public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
            // Replaces the default board so each selectable notch is labelled with the FE/t it
            // gives rather than the raw notch number, on a single row.
            return new ValueSettingsBoard(label, LimiterLadder.MAX_NOTCH, 6,
                    List.of(Component.translatable("block.create_stats.power_limiter.dial.row")),
                    new ValueSettingsFormatter(settings -> Component.literal(
                            LimiterLadder.format(LimiterLadder.feAt(settings.value())))));
        }
    }

    public int notch() {
        // Clamps even the dial's own value, so a stored notch outside the ladder still maps to a
        // valid FE/t.
        return dial == null ? 26 : LimiterLadder.clamp(dial.getValue());
    }

    public void setNotch(int notch) {
        if (dial != null)
            dial.setValue(LimiterLadder.clamp(notch));
    }

    private void onDialChanged() {
        // On the server the lamp is updated and the new limit sent at once, skipping the throttle
        // maybeSyncReading applies.
        setChanged();
        if (level != null && !level.isClientSide()) {
            updateStateProperty();
            forceSync();
        }
    }

    @Override
    public Direction inputFace() {
        // All port lookups, loop detection and forecasting use this face and its opposite; a state
        // without FACING is treated as facing north.
        BlockState state = getBlockState();
        return state.hasProperty(PowerLimiterBlock.FACING) ? state.getValue(PowerLimiterBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Direction outputFace() {
        return inputFace().getOpposite();
    }

    /**
     * Measured flow capped by the effective limit; before any flow is measured, what the
     * load would accept up to that limit.
     */
    @Override
    public int ratedDrawFePerTick() {
        // A looped or shut limiter reports no draw. Otherwise the measured rate is capped by the
        // limit: cap 1000, rate 400 gives 400. Before any flow is measured, the output neighbour
        // is asked in simulation how much of the cap it would take: it accepts 600, so 600 is
        // reported; with no neighbour storage, 0.
        if (looped)
            return 0;
        int cap = effectiveLimitFePerTick();
        if (cap <= 0)
            return 0;
        if (rateFePerTick > 0)
            return Math.min(cap, rateFePerTick);

        // Uses storageAt rather than portStorage, so a wiring neighbour is also asked here even
        // though pumpThrough never pushes into one.
        IEnergyStorage target = storageAt(outputFace());
        return target == null ? 0 : Math.min(cap, Math.max(0, target.receiveEnergy(cap, true)));
    }

    @Override
    public int measuredDrawFePerTick() {
        return rateFePerTick;
    }

    /**
     * Rate as a share of the limit on the 0–15 comparator scale, rounded, and at least 1 whenever
     * anything flows: rate 50 of cap 1000 gives 0.75, which becomes 1; rate 500 gives 7.5, which
     * rounds to 8; a rate above the cap stops at 15.
     */
    public int getAnalogOutputSignal() {
        int cap = effectiveLimitFePerTick();
        if (cap <= 0 || rateFePerTick <= 0)
            return 0;
        return Math.max(1, Math.min(15, Math.round(15f * rateFePerTick / cap)));
    }

    public int limitFePerTick() {
        // The configured maximum overrides the ladder, so a high notch cannot exceed the server's
        // limit.
        return Math.min(LimiterLadder.feAt(notch()), maxConfiguredLimit());
    }

    /** The dial limit after the redstone mode has been applied. */
    public int effectiveLimitFePerTick() {
        // Callers treat a result of zero or less as shut: ratedDraw, both ceilings and
        // intake-sensitive reports go to zero, and the lamp and status show SHUT.
        return mode.apply(limitFePerTick(), redstoneStrength);
    }

    public LimiterMode mode() {
        return mode;
    }

    public void setMode(LimiterMode next) {
        // Changing the mode re-samples redstone at once, so switching to ALWAYS clears the stored
        // signal and switching away reads the current signal before the next tick.
        if (next == mode)
            return;
        mode = next;
        refreshRedstone();
        setChanged();
        if (level != null && !level.isClientSide()) {
            updateStateProperty();
            forceSync();
        }
    }

    // ---- copyable settings -------------------------------------------------
    // Only the mode is copied between limiters.

    @Override
    public String settingsKey() {
        return "create_stats:power_limiter";
    }

    @Override
    public void writeSettings(CompoundTag data, HolderLookup.Provider registries) {
        // Stored as the enum ordinal, so reordering LimiterMode would change what saved and copied
        // values mean; byOrdinal resolves it on the way back.
        data.putInt("Mode", mode.ordinal());
    }

    @Override
    public boolean applySettings(CompoundTag data, HolderLookup.Provider registries, @Nullable Player player, boolean dryRun) {
        // Returns false when the data has no Mode key; a dry run only reports that the settings
        // apply, without changing the mode.
        if (!data.contains("Mode"))
            return false;
        if (!dryRun)
            setMode(LimiterMode.byOrdinal(data.getInt("Mode")));
        return true;
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        // writeSettings adds the same Mode key that applySettings reads, so the safe data carries
        // the limiter's mode.
        super.writeSafe(tag, registries);
        writeFreshDefaults(tag);
        writeSettings(tag, registries);
    }

    public int redstoneStrength() {
        return redstoneStrength;
    }

    private static int maxConfiguredLimit() {
        // If reading the configured maximum throws, the top ladder notch's value is used, which
        // leaves the ladder as the only cap.
        try {
            return ModConfiguration.COMMON.limiterMaxRate.get();
        } catch (RuntimeException e) {
            return LimiterLadder.feAt(LimiterLadder.MAX_NOTCH);
        }
    }

    // ---- energy handles ----------------------------------------------------

    /** Energy handler exposed on the input face. */
    public IEnergyStorage inputHandle() {
        return inputPort;
    }

    /** Energy handler exposed on the output face. */
    public IEnergyStorage outputHandle() {
        return outputPort;
    }

    /** FE the budget lets in this tick; zero when looped or on the client. */
    private int intakeRoom(int amount) {
        // rollTick runs before the room is computed, so a new game tick's accounting is closed
        // first; on the client, when looped or for a non-positive request, nothing may enter.
        if (looped || amount <= 0 || level == null || level.isClientSide)
            return 0;
        rollTick(now());
        return budget.intakeRoom(amount, effectiveLimitFePerTick());
    }

    private void bookIntake(int accepted) {
        if (accepted <= 0)
            return;
        // The block is marked changed only when the budget reports that a positive amount was
        // booked.
        if (budget.bookIntake(accepted) > 0)
            setChanged();
    }

    /** FE the budget lets out this tick; zero when looped or on the client. */
    private int outflowAvailable(int amount) {
        if (looped || amount <= 0 || level == null || level.isClientSide)
            return 0;
        rollTick(now());
        return budget.outflowAvailable(amount, effectiveLimitFePerTick());
    }

    private void bookOutflow(int drained) {
        if (drained <= 0)
            return;
        if (budget.bookOutflow(drained) > 0)
            setChanged();
    }

    /** Records whether a transfer was clipped by the available amount. */
    private void noteClipped(int moved, int available) {
        // A looped limiter leaves the clip accounting alone, so it never shows as limiting.
        if (!looped)
            budget.noteClipped(moved, available);
    }

    // ---- ticking -----------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Energy is moved and accounted only on the server; the client relies on synced data.
        if (level == null || level.isClientSide)
            return;

        long time = level.getGameTime();
        // Order matters: rollTick closes the last tick into the window, redstone is sampled so
        // this tick's limit reflects the current signal, the loop flag may update, then energy
        // moves, and the lamp, comparator and sync read the results.
        rollTick(time);
        refreshRedstone();

        // The loop check runs only when the game time is a multiple of 20, so the looped flag can
        // lag a change of neighbours by up to 19 ticks.
        if (time % LOOP_CHECK_INTERVAL == 0)
            looped = detectLoop();

        pumpThrough();

        updateStateProperty();
        updateComparator();
        maybeSyncReading();
    }

    /** Samples the neighbour redstone signal, unless the mode ignores redstone. */
    private void refreshRedstone() {
        if (level == null || level.isClientSide)
            return;

        // In ALWAYS mode the neighbour signal is never read and stays 0.
        int signal = mode == LimiterMode.ALWAYS ? 0 : level.getBestNeighborSignal(worldPosition);
        if (signal != redstoneStrength) {
            redstoneStrength = signal;
            setChanged();
        }
    }

    private void pumpThrough() {
        // A looped limiter moves nothing.
        if (looped)
            return;

        // portStorage returns null for a wiring neighbour, so this active pull only reaches plain
        // storages; wire networks pass energy through the managed-throughput methods further down.
        IEnergyStorage source = portStorage(inputFace());
        if (source != null && source.canExtract()) {
            int room = intakeRoom(bufferFe());
            // The simulated extract asks for at most the free buffer and one more than the room;
            // if the source could give more than the room, the clip is noted, and the real extract
            // then takes only the room. Example: room 100, free 5000: ask 101, offered 101,
            // clipped, 100 actually moved.
            int offered = source.extractEnergy(probe(budget.room(bufferFe()), room), true);

            noteClipped(offered, room);
            if (offered > 0 && room > 0)
                bookIntake(source.extractEnergy(Math.min(offered, room), false));
        }

        IEnergyStorage target = portStorage(outputFace());
        if (target != null && target.canReceive()) {
            int grant = outflowAvailable(bufferFe());
            // The push mirrors the pull: at most the stored energy and one more than the grant are
            // offered in simulation, the clip is noted, and the real receive is capped at the
            // grant.
            int accepted = target.receiveEnergy(probe(budget.stored(bufferFe()), grant), true);
            noteClipped(accepted, grant);
            if (accepted > 0 && grant > 0)
                bookOutflow(target.receiveEnergy(Math.min(accepted, grant), false));
        }
    }

    /**
     * Asks for one more than the headroom, so a simulated answer above it shows that the
     * limit clipped the transfer.
     */
    private int probe(int offer, int headroom) {
        // Never negative. Example: offer 50 with headroom 100 asks for 50, and an answer of at
        // most 50 is no clip; offer 5000 with headroom 100 asks for 101, and an answer of 101
        // shows the limit cut the transfer.
        return Math.max(0, Math.min(offer, headroom + 1));
    }

    private @Nullable IEnergyStorage portStorage(Direction face) {
        // Returns null without a level and when the neighbour block entity counts as wiring, so
        // the active pump skips wire networks; storageAt below has no such filter.
        if (level == null)
            return null;
        BlockPos neighbour = getBlockPos().relative(face);
        if (PowerMeterBE.isWiring(level.getBlockEntity(neighbour)))
            return null;
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, neighbour, face.getOpposite());
    }

    private @Nullable IEnergyStorage storageAt(Direction face) {
        if (level == null)
            return null;
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, getBlockPos().relative(face), face.getOpposite());
    }

    /** Looped when both faces touch the same wire network. */
    private boolean detectLoop() {
        // Requires a network on the input side, so two faces with no network at all never count as
        // looped.
        FeWireNetwork inside = networkAt(inputFace());
        return inside != null && inside == networkAt(outputFace());
    }

    private @Nullable FeWireNetwork networkAt(Direction face) {
        if (level == null)
            return null;
        // Only a neighbour that is an FeGridMember yields a network; any other block entity, or
        // none, yields null.
        return level.getBlockEntity(getBlockPos().relative(face)) instanceof FeGridMember member
                ? member.network()
                : null;
    }

    // ---- the throughput window ---------------------------------------------

    private long now() {
        // Zero without a level, so budget rolls and sync timestamps still get a number.
        return level == null ? 0 : level.getGameTime();
    }

    /** Resizes the buffer, then closes the previous tick once the game time has moved on. */
    private void rollTick(long time) {
        // Capacity is reset first because the limit, and with it bufferFe, can change between
        // ticks.
        budget.setCapacity(bufferFe());

        // The budget returns a closed tick only when the game time has moved on, so repeated calls
        // within one tick add nothing to the window.
        LimiterBudget.Tick closed = budget.roll(time);
        if (closed != null)
            closeWindow(closed);
    }

    private void closeWindow(LimiterBudget.Tick closed) {
        // Only a tick that moved energy adds to the lifetime total and the peak and dirties the
        // block; an empty tick still takes a window slot.
        int latest = closed.moved();
        lastTickFe = latest;
        if (latest > 0) {
            totalFe += latest;
            if (latest > peakFePerTick)
                peakFePerTick = latest;
            setChanged();
        }

        window[windowHead] = latest;
        clipWindow[windowHead] = closed.limited();
        // The head wraps at WINDOW_TICKS, so after 20 closed ticks the oldest slot is overwritten
        // first.
        windowHead = (windowHead + 1) % WINDOW_TICKS;
        if (windowFilled < WINDOW_TICKS)
            windowFilled++;

        long sum = 0;
        int clipped = 0;
        // Sums the filled slots each close: with 3 filled slots of 100, 200 and 0 the rate is 100;
        // integer division truncates, so 100 and 101 give 100.
        for (int i = 0; i < windowFilled; i++) {
            sum += window[i];
            if (clipWindow[i])
                clipped++;
        }
        rateFePerTick = windowFilled == 0 ? 0 : (int) (sum / windowFilled);
        limitedTicks = clipped;
    }

    // ---- blockstate & comparator -------------------------------------------

    private void updateStateProperty() {
        // Only the server writes the lamp state, and only when it differs, so an unchanged lamp
        // costs no block update; UPDATE_CLIENTS sends it to clients without a neighbour update.
        if (level == null || level.isClientSide)
            return;

        BlockState state = getBlockState();
        if (!state.hasProperty(PowerLimiterBlock.STATE))
            return;

        PowerLimiterBlock.LampState want = lampState();
        if (state.getValue(PowerLimiterBlock.STATE) != want)
            level.setBlock(getBlockPos(), state.setValue(PowerLimiterBlock.STATE, want), Block.UPDATE_CLIENTS);
    }

    private PowerLimiterBlock.LampState lampState() {
        // SHUT outranks flow: a looped or zero-limit limiter shows SHUT even if its window still
        // averages above zero.
        if (looped || effectiveLimitFePerTick() <= 0)
            return PowerLimiterBlock.LampState.SHUT;
        return rateFePerTick > 0 ? PowerLimiterBlock.LampState.FLOWING : PowerLimiterBlock.LampState.IDLE;
    }

    private void updateComparator() {
        if (level == null)
            return;
        // Neighbours are told only when the comparator level actually changes, not every tick.
        int current = getAnalogOutputSignal();
        if (current == lastComparatorLevel)
            return;
        lastComparatorLevel = current;
        level.updateNeighbourForOutputSignal(getBlockPos(), getBlockState().getBlock());
    }

    @Override
    public boolean capsThroughput() {
        return true;
    }

    @Override
    public int throughputCeiling() {
        // The cap the network sees for a full tick: zero when looped, and never negative even if
        // the mode yields a negative limit.
        return looped ? 0 : Math.max(0, effectiveLimitFePerTick());
    }

    @Override
    public int managedThroughputCeiling() {
        // What is left of this tick's cap after what the budget has already given: limit 1000 with
        // 300 given leaves 700; rolling first makes sure a new tick starts from the full limit.
        if (looped)
            return 0;
        int limit = effectiveLimitFePerTick();
        if (limit <= 0)
            return 0;

        rollTick(now());
        return Math.max(0, limit - budget.given());
    }

    /** Books a transfer passed through this limiter by its network and notes any clipping. */
    @Override
    public void recordManagedTransfer(int granted, boolean limited) {
        // Returns early only when nothing was granted and nothing was limited, so a zero grant
        // that was still limited is recorded as a clip.
        if (granted <= 0 && !limited)
            return;

        int limit = effectiveLimitFePerTick();
        if (limit <= 0)
            return;

        rollTick(now());
        // The budget books at most what the limit allows; comparing the grant with what was
        // accepted notes a clip when the budget cut it, and the network's own limited flag is
        // noted on top.
        int accepted = budget.bookPassThrough(Math.max(0, granted), limit);

        budget.noteClipped(granted, accepted);
        budget.noteClipped(limited);
    }

    public int getRateFePerTick() {
        return rateFePerTick;
    }

    @Override
    public int potentialFePerTick() {
        int limit = effectiveLimitFePerTick();
        // The measured rate capped by the current limit, never negative; a drop in the limit shows
        // here at once, before the window catches up.
        return Math.max(0, Math.min(getRateFePerTick(), limit));
    }

    // ---- forecasting -------------------------------------------------------

    /** The current throughput, scaled by the forecast of the supply behind the input. */
    @Override
    public int potentialFePerTickIn(int ticksAhead) {
        // Without a look-ahead or without throughput there is nothing to scale, so the current
        // value is returned as it is.
        int now = potentialFePerTick();
        if (ticksAhead <= 0 || now <= 0)
            return now;

        FeForecastRelay.Upstream behind = forecastBehind();
        // When nothing is found behind the input, the current throughput is assumed to hold.
        return behind.isPresent() ? FeForecastRelay.through(now, behind.now(), behind.at(ticksAhead)) : now;
    }

    @Override
    public boolean relays() {
        return true;
    }

    /** The weather-dependent share of the supply behind the input that passes through. */
    @Override
    public int relayedWeatherShareFePerTick() {
        // With no throughput nothing is relayed, so the upstream walk is skipped.
        int throughput = potentialFePerTick();
        if (throughput <= 0)
            return 0;

        FeForecastRelay.Upstream behind = forecastBehind();
        return FeForecastRelay.weatherShareThrough(throughput, behind.now(), behind.sensitiveNow());
    }

    /**
     * Kept across calls and passed to every walk through forecastBehind, for FeForecastWalk to
     * use.
     */
    private final FeForecastWalk.Memo forecastMemo = new FeForecastWalk.Memo();

    private FeForecastRelay.Upstream forecastBehind() {
        // Looks upstream through the network on the input face, a singleton list that may hold
        // null when the neighbour is not a grid member, plus any plain block entity found by
        // bareInput.
        return FeForecastWalk.behind(level, forecastMemo, this,
                () -> Collections.singletonList(networkAt(inputFace())),
                this::bareInput);
    }

    private List<BlockEntity> bareInput() {
        if (level == null)
            return List.of();
        BlockEntity be = level.getBlockEntity(getBlockPos().relative(inputFace()));
        // A grid member on the input face is already reached through its network in the first
        // list, so only a non-grid block entity is returned here.
        return be == null || be instanceof FeGridMember ? List.of() : List.of(be);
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

    public int getBufferedFe() {
        return budget.energy();
    }

    public int getBufferCapacity() {
        return bufferFe();
    }

    private int bufferFe() {
        // At least MIN_BUFFER_FE, growing with the effective limit so one tick's full limit always
        // fits in the buffer.
        return Math.max(MIN_BUFFER_FE, effectiveLimitFePerTick());
    }

    public boolean isLooped() {
        return looped;
    }

    public boolean isLimiting() {
        // Limiting needs at least one clipped tick in the window and an open limit, so a shut
        // limiter is never reported as limiting.
        return limitedTicks > 0 && effectiveLimitFePerTick() > 0;
    }

    /** Achieved rate as a fraction of the effective limit. */
    public float saturation() {
        int limit = effectiveLimitFePerTick();
        // Capped at 1: rate 1500 over limit 1000 gives 1.0; rate 250 gives 0.25; a limit of zero
        // or less gives 0.
        return limit <= 0 ? 0f : Math.min(1f, rateFePerTick / (float) limit);
    }

    public boolean hasSupply() {
        // Any input neighbour with a storage that can extract or receive counts as a supply.
        IEnergyStorage storage = storageAt(inputFace());
        return storage != null && (storage.canExtract() || storage.canReceive());
    }

    public boolean hasLoad() {
        IEnergyStorage storage = storageAt(outputFace());
        return storage != null && storage.canReceive();
    }

    public enum Status {
        LOOPED, NO_SUPPLY, NO_LOAD, SHUT, LIMITING, PASSING, IDLE
    }

    /** Synced status on the client; on the server, computed once per game tick. */
    public Status status() {
        // The client uses the synced status once one has arrived; before that it computes a status
        // from its own fields.
        if (level != null && level.isClientSide && clientStatus != null)
            return clientStatus;
        long now = level == null ? 0 : level.getGameTime();
        // Computed at most once per game tick, since the tooltip, sync and write may each ask
        // several times in one tick.
        if (statusTick != now || cachedStatus == null) {
            statusTick = now;
            cachedStatus = computeStatus();
        }
        return cachedStatus;
    }

    private Status computeStatus() {
        // The checks form a precedence: a loop hides a missing supply, a missing supply hides a
        // missing load, and so on down to PASSING or IDLE.
        if (looped)
            return Status.LOOPED;
        if (!hasSupply())
            return Status.NO_SUPPLY;
        if (!hasLoad())
            return Status.NO_LOAD;
        if (effectiveLimitFePerTick() <= 0)
            return Status.SHUT;
        if (isLimiting())
            return Status.LIMITING;
        return rateFePerTick > 0 ? Status.PASSING : Status.IDLE;
    }

    public static String statusKey(Status status) {
        // Maps each status to its language key; the goggle tooltip uses these for every non-flow
        // line.
        return switch (status) {
            case LOOPED -> "block.create_stats.power_limiter.state.looped";
            case NO_SUPPLY -> "block.create_stats.power_limiter.state.no_supply";
            case NO_LOAD -> "block.create_stats.power_limiter.state.no_load";
            case SHUT -> "block.create_stats.power_limiter.state.shut";
            case LIMITING -> "block.create_stats.power_limiter.state.limiting";
            case PASSING -> "block.create_stats.power_limiter.state.passing";
            case IDLE -> "block.create_stats.power_limiter.state.idle";
        };
    }

    public @Nullable Component getLoadName() {
        if (level == null || !hasLoad())
            return null;
        // The block name of the output neighbour, or null when there is no receiving storage
        // there.
        return level.getBlockState(getBlockPos().relative(outputFace())).getBlock().getName();
    }

    public @Nullable Component getSupplyName() {
        if (level == null || !hasSupply())
            return null;
        // The block name of the input neighbour, or null when hasSupply finds no usable storage.
        return level.getBlockState(getBlockPos().relative(inputFace())).getBlock().getName();
    }

    public void resetTotals() {
        // Clears the lifetime total and peak and sends them at once, so goggles show zeros without
        // waiting for the throttle.
        totalFe = 0;
        peakFePerTick = 0;
        syncedTotal = 0;
        setChanged();
        forceSync();
    }

    // ---- client sync -------------------------------------------------------

    private int syncedRate = Integer.MIN_VALUE;
    /**
     * The sentinel never equals a real total, so the first maybeSyncReading always finds a change;
     * syncedStatus works the same way with an impossible ordinal.
     */
    private long syncedTotal = Long.MIN_VALUE;
    private int syncedStatus = Integer.MIN_VALUE;
    private long lastReadingSyncTick;

    private void forceSync() {
        // Records exactly what is sent, so maybeSyncReading compares later readings against the
        // last values the client has.
        syncedRate = rateFePerTick;
        syncedTotal = totalFe;
        cachedStatus = null;
        syncedStatus = status().ordinal();
        lastReadingSyncTick = now();
        sendData();
    }

    /** Minimum ticks between reading syncs. */
    private static final int SYNC_INTERVAL = 10;

    private void maybeSyncReading() {
        if (level == null || level.isClientSide)
            return;
        boolean statusChanged = status().ordinal() != syncedStatus;
        // A rate change counts only beyond 10 % of the last synced rate, with a minimum of 1: from
        // 1000 it must differ by more than 100, from 5 by more than 1.
        boolean rateChanged = Math.abs(rateFePerTick - syncedRate) > Math.max(1, Math.abs(syncedRate) / 10);
        boolean totalChanged = totalFe != syncedTotal;
        if (!statusChanged && !rateChanged && !totalChanged)
            return;
        // Even a real change waits until SYNC_INTERVAL ticks have passed since the last sync; the
        // check runs again each tick, so the change goes out once the interval has passed.
        if (level.getGameTime() - lastReadingSyncTick < SYNC_INTERVAL)
            return;
        forceSync();
    }

    // ---- goggles -----------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Fault statuses show one red line and return at once, without the mode, peak and total
        // lines.
        tooltip.add(FeGoggle.title("Power Limiter"));

        Status status = status();
        int limit = effectiveLimitFePerTick();
        switch (status) {
            case LOOPED, NO_SUPPLY, NO_LOAD -> {
                tooltip.add(Component.literal("    ")
                        .append(Component.translatable(statusKey(status)).withStyle(ChatFormatting.RED)));
                return true;
            } case SHUT -> tooltip.add(Component.literal("    ")
                    .append(Component.translatable(statusKey(status)).withStyle(ChatFormatting.GOLD)));
            case LIMITING -> tooltip.add(Component.literal("    ")
                    .append(Component.literal(String.format(Locale.ROOT, "%,d / %,d FE/t", rateFePerTick, limit))
                            .withStyle(ChatFormatting.GOLD)));
            case PASSING -> tooltip.add(Component.literal("    ")
                    .append(Component.literal(String.format(Locale.ROOT, "%,d / %,d FE/t", rateFePerTick, limit))
                            .withStyle(ChatFormatting.AQUA)));
            default -> tooltip.add(Component.literal("    ")
                    .append(Component.translatable(statusKey(status)).withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Mode, peak and lifetime total appear only while sneaking; otherwise FeGoggle.more() adds
        // one line instead.
        if (isPlayerSneaking) {
            tooltip.add(Component.literal("    ").append(
                    Component.translatable("block.create_stats.power_limiter.goggle.mode",
                            Component.translatable(mode.translationKey())).withStyle(ChatFormatting.YELLOW)));
            tooltip.add(Component.literal("    ").append(
                    Component.translatable("block.create_stats.power_limiter.goggle.peak",
                            String.format(Locale.ROOT, "%,d", peakFePerTick)).withStyle(ChatFormatting.DARK_AQUA)));
            tooltip.add(Component.literal("    ").append(
                    Component.translatable("block.create_stats.power_limiter.goggle.total",
                            String.format(Locale.ROOT, "%,d", totalFe)).withStyle(ChatFormatting.DARK_AQUA)));
        } else {
            tooltip.add(FeGoggle.more());
        }
        return true;
    }

    // ---- NBT ---------------------------------------------------------------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Status, the clipped-tick count and the last tick's amount are sent only in client
        // packets; disk saves keep the energy, mode, totals, rate, loop flag and signal.
        super.write(tag, registries, clientPacket);
        tag.putInt("Energy", budget.energy());
        tag.putInt("Mode", mode.ordinal());
        tag.putLong("TotalFe", totalFe);
        tag.putInt("PeakFe", peakFePerTick);
        tag.putInt("Rate", rateFePerTick);
        tag.putBoolean("Looped", looped);
        tag.putInt("Signal", redstoneStrength);
        if (clientPacket) {
            tag.putInt("Status", status().ordinal());
            tag.putInt("Limited", limitedTicks);
            tag.putInt("LastTick", lastTickFe);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Mode and signal are read before the capacity is set because bufferFe depends on the
        // effective limit; the capacity is set before the energy so the stored amount is applied
        // against the restored limit.
        mode = LimiterMode.byOrdinal(tag.getInt("Mode"));
        totalFe = tag.getLong("TotalFe");
        peakFePerTick = tag.getInt("PeakFe");
        rateFePerTick = tag.getInt("Rate");
        looped = tag.getBoolean("Looped");
        redstoneStrength = tag.getInt("Signal");
        budget.setCapacity(bufferFe());
        budget.setEnergy(tag.getInt("Energy"));

        if (clientPacket) {
            limitedTicks = tag.getInt("Limited");
            lastTickFe = tag.getInt("LastTick");
            // floorMod keeps an out-of-range ordinal inside the Status values instead of throwing.
            clientStatus = Status.values()[Math.floorMod(tag.getInt("Status"), Status.values().length)];
        } else {
            // On a disk load the comparator baseline is seeded from the restored rate, so the
            // first tick does not notify neighbours for an unchanged level.
            lastComparatorLevel = getAnalogOutputSignal();
        }
    }

    // ---- energy ports ------------------------------------------------------

    /** Receive-only port; accepts what the budget's intake room allows. */
    private final class InputPort implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // A simulated receive only reports the room; a real receive also notes whether the
            // offer was cut and books the room as intake.
            int room = intakeRoom(maxReceive);
            if (!simulate) {
                noteClipped(budget.room(maxReceive), room);
                bookIntake(room);
            }
            return room;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // The input port never gives energy back; all energy leaves through the output port.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // Both ports read the shared budget, so they report the same stored energy.
            return budget.energy();
        }

        @Override
        public int getMaxEnergyStored() {
            return bufferFe();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /** Extract-only port; hands out what the budget lets leave, see {@link #outflowAvailable}. */
    private final class OutputPort implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // The output port never accepts energy, so nothing can be pushed in from the output
            // side.
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // A simulated extract only reports the grant; a real one also notes whether the
            // request was cut against the stored energy and books the grant as outflow.
            int grant = outflowAvailable(maxExtract);
            if (!simulate) {
                noteClipped(budget.stored(maxExtract), grant);
                bookOutflow(grant);
            }
            return grant;
        }

        @Override
        public int getEnergyStored() {
            return budget.energy();
        }

        @Override
        public int getMaxEnergyStored() {
            return bufferFe();
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    }
}
