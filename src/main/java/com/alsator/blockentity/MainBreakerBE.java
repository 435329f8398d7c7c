/*
 * Meters energy between two wire studs on one breaker block: energy pushed into the INPUT port is
 * held in a LimiterBudget and pulled out through the OUTPUT port, each bounded per tick by a
 * rating derived from the wire tiers on both studs. Every port call and every server tick first
 * calls rollTick, which, once the budget reports a new game tick, closes the rate window, turns
 * the demand seen into an overload ratio and feeds the thermal element. A trip flagged there is
 * carried out on the next serverTick. Server readings are copied into the synced fields by
 * forceSync and sent in the update tag, which is what client-side getters return. The
 * nanoTime-driven fields at the end animate the handle on the client only.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.advancement.ModAdvancements;
import com.alsator.block.MainBreakerBlock;
import com.alsator.power.BreakerTrip;
import com.alsator.power.FeForecastRelay;
import com.alsator.power.FeForecastWalk;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeRates;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.LimiterBudget;
import com.alsator.power.MainBreakerStuds;
import com.alsator.power.WireTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Logic for the main breaker. Energy enters on the INPUT stud, passes through a
 * small transit buffer and leaves on the OUTPUT stud.
 *
 * {@code ratingFePerTick} is not stored. It follows the wire on the two studs and
 * is the {@code min} over the two sides, so removing a wire lowers it at once.
 * The transit buffer is sized from that rating, with a floor of
 * {@link #MIN_BUFFER_FE}.
 *
 * The thermal element is {@link BreakerTrip}. It heats while the demand on the
 * output exceeds the rating and opens the breaker once it is full.
 */
public class MainBreakerBE extends BlockEntity implements FeStudPanel, IHaveGoggleInformation, FeSupply,
    FeForecastingSource {

    // Smallest transit buffer, whatever the rating.
    private static final int MIN_BUFFER_FE = 16384;
    /**
     * Rating and stored or capacity figure reported by a creative breaker; at half the int range,
     * two of these still add without overflowing.
     */
    private static final int CREATIVE_RATE = Integer.MAX_VALUE / 2;

    // Wires one stud can take.
    private static final int MAX_LINKS_PER_STUD = 3;
    /**
     * Period of the staggered loop recheck and link prune in serverTick, and the length of the two
     * rate windows, so rates are averages over the last 20 completed ticks.
     */
    private static final int SLOW_BEAT_TICKS = 20;
    private static final int WINDOW_TICKS = 20;
    /**
     * Fewest ticks between two synced readings; within that gap maybeSyncReading does nothing.
     */
    private static final int SYNC_INTERVAL = 10;
    /**
     * Longest gap between syncs: once it has passed, a sync is sent even if nothing moved.
     */
    private static final int HEARTBEAT_TICKS = 40;

    /**
     * A live link: the terminal on the far end of the wire plus the tier it was laid
     * in. The tier is what caps the link's throughput.
     */
    public record StudLink(BlockPos to, WireTier tier) {}

    // A list per stud because each is tier-rated on its own.
    private final List<List<StudLink>> studLinks = newStudLinks();

    /**
     * Builds one mutable list for stud index 0 and one for index 1; the loops over "s < 2"
     * elsewhere assume exactly these two.
     */
    private static List<List<StudLink>> newStudLinks() {
        List<List<StudLink>> list = new ArrayList<>(2);
        for (int i = 0; i < 2; i++)
            list.add(new ArrayList<>());
        return list;
    }

    // Transit buffer and per-tick limiter between the two studs.
    private final LimiterBudget budget = new LimiterBudget(MIN_BUFFER_FE);

    /**
     * Single instances, so inputHandle, outputHandle and portFor hand every caller the same object
     * for the life of the block entity.
     */
    private final IEnergyStorage inputPort = new InputPort();
    private final IEnergyStorage outputPort = new OutputPort();

    /**
     * Heat accumulator fed once per completed tick by rollTick; tripPending carries its verdict to
     * serverTick so the block state is not changed from inside an energy call.
     */
    private final BreakerTrip thermal = new BreakerTrip();
    private boolean tripPending;
    /**
     * Starts at -1, below any analog signal, so the first updateComparator always notifies
     * neighbours.
     */
    private int lastComparatorLevel = -1;

    /**
     * Ring buffers of energy moved out and taken in per completed tick; windowHead is the next
     * slot to write and windowFilled counts slots in use, up to SLOW_BEAT_TICKS.
     */
    private final int[] outWindow = new int[SLOW_BEAT_TICKS];
    private final int[] inWindow = new int[SLOW_BEAT_TICKS];
    private int windowHead, windowFilled;
    /**
     * Averages over the filled window slots, recomputed by closeWindow; totalFe is the running sum
     * of everything moved out.
     */
    private int rateFePerTick;
    private int inRateFePerTick;
    private long totalFe;

    // Demand seen on the output this tick, including what was clipped. It drives the
    // overload, so it is counted apart from what got through.
    private int outDemandFe;
    /**
     * Demand-to-rating ratio of the last completed tick; zero while not metering or with a zero
     * rating.
     */
    private float overload;

    /** Set by {@link #detectLoop()}. While set, both handles refuse and nothing is
     * metered. */
    private boolean looped;

    // Last values sent to the client; maybeSyncReading decides when.
    private int syncedRating;
    /**
     * MIN_VALUE marks "never synced"; syncedRate() clamps it to zero for display.
     */
    private int syncedRate = Integer.MIN_VALUE;
    private int syncedInRate;
    private float syncedHeat;
    private float syncedOverload;
    private boolean syncedLooped;
    private long lastReadingSyncTick = Long.MIN_VALUE;

    /**
     * Cache kept across calls and handed to FeForecastWalk.behind on every forecast.
     */
    private final FeForecastWalk.Memo forecastMemo = new FeForecastWalk.Memo();

    public MainBreakerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Read from the block, so it follows whatever breaker block this entity sits in.
     */
    public boolean isCreative() {
        return getBlockState().getBlock() instanceof MainBreakerBlock b && b.isCreative();
    }

    /**
     * Closed means POWERED and not TRIPPED; any other block gives false, which makes every port
     * refuse.
     */
    public boolean isClosed() {
        BlockState state = getBlockState();
        return state.getBlock() instanceof MainBreakerBlock
            && state.getValue(MainBreakerBlock.POWERED)
            && !state.getValue(MainBreakerBlock.TRIPPED);
    }

    /**
     * Open because the element took it, as distinct from open because somebody
     * threw it.
     */
    public boolean isTripped() {
        BlockState state = getBlockState();
        return state.getBlock() instanceof MainBreakerBlock
            && state.getValue(MainBreakerBlock.TRIPPED);
    }

    /**
     * Padlocked. While locked the handle cannot be thrown.
     */
    public boolean isLocked() {
        BlockState state = getBlockState();
        return state.getBlock() instanceof MainBreakerBlock
            && state.getValue(MainBreakerBlock.LOCKED);
    }

    /**
     * Both terminals are one conductor: nothing is rated, metered or tripped.
     */
    public boolean isPassthrough() {
        BlockState state = getBlockState();
        return state.getBlock() instanceof MainBreakerBlock
            && state.getValue(MainBreakerBlock.PASSTHROUGH);
    }

    /** Closed and metering, as opposed to closed and passing through. */
    public boolean isMetering() {
        return isClosed() && !isPassthrough();
    }

    /** Flip passthrough, which is a mode rather than a contact position. */
    public boolean toggleMode() {
        // Server only; returns the new passthrough flag, or false when nothing was changed.
        BlockState state = getBlockState();
        boolean next;
        if (level != null && !level.isClientSide() && state.getBlock() instanceof MainBreakerBlock) {
            next = !isPassthrough();
            // The mode changes what is metered, and what was drawn against the old mode
            // is not a fault in the new one.
            thermal.reset();
            overload = 0f;
            level.setBlock(worldPosition, state.setValue(MainBreakerBlock.PASSTHROUGH, next), 3);
            onContactsMoved();
            return next;
        }
        return false;
    }

    /**
     * True when both terminals carry the same network. The client reads the synced
     * value.
     */
    public boolean isLooped() {
        // On the client this reads the value sent by forceSync; on the server the value set by
        // detectLoop.
        return level != null && level.isClientSide() ? syncedLooped : looped;
    }

    /**
     * What moving the handle does next.
     */
    public enum Throw {
        /** Nothing will move. Locked. */
        REFUSED,
        /** Tripped, so the throw re-arms it and leaves it open. */
        RESET,
        /** Close it. */
        CLOSE,
        /** Open it. */
        OPEN
    }

    /**
     * What the handle would do, without doing it.
     */
    public Throw nextThrow() {
        // Checks run in priority order: a padlock beats a trip, and a trip beats the contact
        // position. A tripped and padlocked breaker therefore reports REFUSED, not RESET.
        if (isLocked())
            return Throw.REFUSED;
        if (isTripped())
            return Throw.RESET;
        return isClosed() ? Throw.OPEN : Throw.CLOSE;
    }

    /**
     * Throw it. What the paddle calls:
     *
     * - closed:   open
     * - open:     close
     * - tripped:  reset, then close
     *
     * Reset and close both clear the thermal element.
     */
    public Throw toggle() {
        // Server only. Tripped needs two throws to carry power again: the first returns RESET and
        // leaves it open, the second returns CLOSE.
        BlockState state = getBlockState();
        if (level == null || level.isClientSide() || !(state.getBlock() instanceof MainBreakerBlock))
            return Throw.REFUSED;
        Throw what = nextThrow();
        switch (what) {
            case REFUSED:
                return what;
            case RESET:
                // Open and re-armed, and not closed, so a breaker with a load still
                // behind it is not handed full rating the moment it is touched.
                thermal.reset();
                level.setBlock(worldPosition, state
                    .setValue(MainBreakerBlock.POWERED, false)
                    .setValue(MainBreakerBlock.TRIPPED, false), 3);
                break;
            case CLOSE:
                thermal.reset();
                level.setBlock(worldPosition, state
                    .setValue(MainBreakerBlock.POWERED, true)
                    .setValue(MainBreakerBlock.TRIPPED, false), 3);
                break;
            case OPEN:
                // Opening by hand keeps the element's heat; while open, rollTick keeps feeding it
                // an overload of zero.
                level.setBlock(worldPosition, state.setValue(MainBreakerBlock.POWERED, false), 3);
                break;
        }
        // Every throw that was not refused moves the contacts or the trip flag, so terminals,
        // neighbours and the client are all refreshed.
        onContactsMoved();
        return what;
    }

    /**
     * Padlock or take off the padlock. It does not touch the contacts.
     */
    public boolean toggleLock() {
        // Only the LOCKED property changes, so terminals and the loop check are left alone; the
        // flag-3 block update carries the new state to clients.
        BlockState state = getBlockState();
        if (level == null || level.isClientSide() || !(state.getBlock() instanceof MainBreakerBlock))
            return false;
        boolean next = !isLocked();
        level.setBlock(worldPosition, state.setValue(MainBreakerBlock.LOCKED, next), 3);
        setChanged();
        return next;
    }

    /**
     * Open on an overload: the contacts open and the block is marked tripped.
     */
    private void trip() {
        // Called from serverTick when tripPending was set. FACING is read from the state taken
        // before the change, which carries the same facing.
        BlockState state = getBlockState();
        if (level == null || level.isClientSide() || !(state.getBlock() instanceof MainBreakerBlock))
            return;
        level.setBlock(worldPosition, state
            .setValue(MainBreakerBlock.POWERED, false)
            .setValue(MainBreakerBlock.TRIPPED, true), 3);
        MainBreakerBlock.tripEffects(level, worldPosition, state.getValue(MainBreakerBlock.FACING));
        // Players within 16 blocks are offered the trip advancement.
        if (level instanceof ServerLevel sl)
            ModAdvancements.awardNearby(sl, worldPosition, 16.0, "power/breaker_trip");
        onContactsMoved();
    }

    /**
     * The contacts changed, so the linked terminals must re-read their networks.
     */
    private void onContactsMoved() {
        // Terminals are told first so their networks reflect the new contact state, then the loop
        // check reads those networks, neighbours get the new state, and the sync pushes the fresh
        // looped flag and readings.
        invalidateLinkedTerminals();
        looped = detectLoop();
        MainBreakerBlock.updateNeighbours(level, worldPosition, getBlockState());
        setChanged();
        forceSync();
    }

    /**
     * Tells each loaded terminal on either stud that its network has to be rebuilt,
     * since the path through this breaker may have changed without any wire block
     * changing.
     */
    private void invalidateLinkedTerminals() {
        // Only loaded positions are checked, so telling terminals never asks for a chunk that is
        // not loaded; links into unloaded chunks are skipped.
        if (level == null || level.isClientSide())
            return;
        for (List<StudLink> links : studLinks)
            for (StudLink link : links)
                if (level.isLoaded(link.to()) && level.getBlockEntity(link.to()) instanceof FeGridMember member)
                    member.invalidateNetwork();
    }

    public IEnergyStorage inputHandle() {
        return inputPort;
    }

    public IEnergyStorage outputHandle() {
        return outputPort;
    }

    public IEnergyStorage portFor(int studIndex) {
        // Any index other than OUTPUT, including an invalid one, gets the input port.
        return studIndex == MainBreakerStuds.Stud.OUTPUT.index() ? outputPort : inputPort;
    }

    /**
     * Server side, each stud's summed wire rate is compared and the smaller wins: with 2000 FE/t
     * on INPUT and 500 FE/t on OUTPUT the rating is 500. A stud with no wire sums to 0, so the
     * rating is 0 and both ports refuse. Creative bypasses both and returns CREATIVE_RATE.
     */
    public int ratingFePerTick() {
        if (isCreative())
            return CREATIVE_RATE;
        // The rating follows the wire on the two terminals; the weaker side sets it.
        if (level != null && level.isClientSide())
            return syncedRating;
        int input = studRate(MainBreakerStuds.Stud.INPUT.index());
        int output = studRate(MainBreakerStuds.Stud.OUTPUT.index());
        return Math.min(input, output);
    }

    /**
     * The terminal holding {@link #ratingFePerTick()} back, or null when the two
     * match.
     */
    @Nullable
    public MainBreakerStuds.Stud bindingTerminal() {
        // Uses studRate on both sides, which reads the link lists; those lists reach the client
        // through the update tag, so this works on either side.
        if (isCreative())
            return null;
        int in = studRate(MainBreakerStuds.Stud.INPUT.index());
        int out = studRate(MainBreakerStuds.Stud.OUTPUT.index());
        if (in == out)
            return null;
        return in < out ? MainBreakerStuds.Stud.INPUT : MainBreakerStuds.Stud.OUTPUT;
    }

    /**
     * What the wire on one terminal will carry, summed over its links rather than
     * capped.
     */
    public int studRate(int studIndex) {
        // Sums FeRates.wire for each link's tier with FeRates.plus: three links whose tier rates
        // 1000 give plus(plus(1000, 1000), 1000).
        if (level != null && level.isClientSide()) {
            int rate = 0;
            for (StudLink link : studLinks(studIndex))
                rate = FeRates.plus(rate, FeRates.wire(link.tier()));
            return rate;
        }
        int rate = 0;
        for (StudLink link : studLinks(studIndex))
            rate = FeRates.plus(rate, FeRates.wire(link.tier()));
        return rate;
    }

    public int getRateFePerTick() {
        return level != null && level.isClientSide() ? syncedRate() : rateFePerTick;
    }

    /**
     * What it will pass: the measured rate, held to the rating, and nothing while
     * open.
     */
    @Override
    public int potentialFePerTick() {
        // The measured outflow is held between zero and the rating: 1200 measured against a 1000
        // rating declares 1000, and an open breaker declares 0.
        return isClosed() ? Math.max(0, Math.min(getRateFePerTick(), ratingFePerTick())) : 0;
    }

    /**
     * The forecast is taken from the networks on the INPUT side and scaled through
     * what this breaker passes now. An open breaker declares nothing.
     */
    @Override
    public int potentialFePerTickIn(int budget) {
        // A non-positive budget or a breaker passing nothing returns the plain figure; otherwise
        // the upstream forecast at the budget is scaled through what is passed now.
        int r = potentialFePerTick();
        if (budget <= 0 || r <= 0)
            return r;
        FeForecastRelay.Upstream up = forecastBehind();
        return up.isPresent() ? FeForecastRelay.through(r, up.now(), up.at(budget)) : r;
    }

    @Override
    public boolean relays() {
        return true;
    }

    @Override
    public int relayedWeatherShareFePerTick() {
        // Scaled by what this breaker actually lets through, as in potentialFePerTickIn.
        int r = potentialFePerTick();
        // Nothing passing means no weather share is relayed, whatever is upstream.
        if (r <= 0)
            return 0;
        FeForecastRelay.Upstream up = forecastBehind();
        return FeForecastRelay.weatherShareThrough(r, up.now(), up.sensitiveNow());
    }

    /**
     * Looks upstream only through the networks on the INPUT stud; the second supplier adds none.
     */
    private FeForecastRelay.Upstream forecastBehind() {
        return FeForecastWalk.behind(level, forecastMemo, this,
            () -> networksOn(MainBreakerStuds.Stud.INPUT.index()), List::of);
    }

    public int getIntakeFePerTick() {
        return level != null && level.isClientSide() ? syncedInRate : inRateFePerTick;
    }

    private int syncedRate() {
        // Reads zero until the first sync arrives.
        int s = syncedRate;
        // Clamps the MIN_VALUE start marker, and any negative, to zero.
        return Math.max(0, s);
    }

    public long totalFe() {
        return totalFe;
    }

    public int inTransitFe() {
        return budget.energy();
    }

    public int transitCapacityFe() {
        // The buffer is at least MIN_BUFFER_FE: a rating of 4000 gives 16384, a rating of 50000
        // gives 50000, and creative gives CREATIVE_RATE.
        return Math.max(MIN_BUFFER_FE, ratingFePerTick());
    }

    public float thermalHeat() {
        // The client reads the synced heat fraction.
        return level != null && level.isClientSide() ? syncedHeat : thermal.heat(tripTicks());
    }

    public float overload() {
        return level != null && level.isClientSide() ? syncedOverload : overload;
    }

    private int tripTicks() {
        // Creative never heats, so the config is not read. It is read every tick the
        // breaker runs on the server, and a config that is not loaded yet must not
        // throw out of the game loop.
        if (isCreative())
            return 0;
        try {
            // Configured seconds converted at 20 ticks per second; the fallback of 100 ticks is
            // what a 5-second setting gives.
            return ModConfiguration.COMMON.mainBreakerTripSeconds.get() * 20;
        } catch (RuntimeException notReady) {
            return 100;
        }
    }

    private int intakeRoom(int amount) {
        // Intake is refused while looped, passing through, creative, open, for non-positive
        // amounts, or off the server; a creative breaker only supplies.
        if (looped || isPassthrough() || isCreative() || !isClosed() || amount <= 0 || level == null
            || level.isClientSide())
            return 0;
        // The tick is rolled before the budget is asked, so the per-tick counters it checks belong
        // to the current game tick.
        rollTick(level.getGameTime());
        return budget.intakeRoom(amount, ratingFePerTick());
    }

    private void bookIntake(int amount) {
        // Only a booking that moved energy marks the block changed.
        if (amount > 0 && budget.bookIntake(amount) > 0)
            setChanged();
    }

    private int outflow(int amount) {
        // Outflow is refused in the same states as intake except creative, which may supply.
        if (looped || isPassthrough() || !isClosed() || amount <= 0 || level == null || level.isClientSide())
            return 0;
        rollTick(level.getGameTime());
        int rating = ratingFePerTick();
        // Creative draws on nothing stored; it is only held to the rating per tick.
        return isCreative()
            ? Math.max(0, Math.min(amount, rating - budget.given()))
            : budget.outflowAvailable(amount, rating);
    }

    private void bookOutflow(int amount) {
        if (amount <= 0)
            return;
        // Creative outflow is booked as passing straight through against the rating; otherwise it
        // is booked against the stored buffer.
        int booked = isCreative() ? budget.bookPassThrough(amount, ratingFePerTick()) : budget.bookOutflow(amount);
        if (booked > 0)
            setChanged();
    }

    private void noteDemand(int amount) {
        // Summed with FeRates.plus across all pulls in one tick; rollTick reads and clears it when
        // the tick closes.
        if (amount > 0)
            outDemandFe = FeRates.plus(outDemandFe, amount);
    }

    private final class InputPort implements IEnergyStorage {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // A simulated call only reports how much would be accepted; the real call also records
            // how much of the room was clipped and books the accepted amount.
            int accepted = intakeRoom(amount);
            if (accepted <= 0)
                return 0;
            if (!simulate) {
                int room = budget.room(amount);
                budget.noteClipped(room, accepted);
                bookIntake(accepted);
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // Only a creative breaker can be drawn from on its INPUT side.
            if (!isCreative())
                return 0;
            // Goes through the same outflow limit as the OUTPUT side, so creative supply on both
            // studs is held by the one per-tick rating.
            int paid = outflow(amount);
            if (paid > 0 && !simulate)
                bookOutflow(paid);
            return paid;
        }

        @Override public int getEnergyStored() { return isCreative() ? CREATIVE_RATE : budget.energy(); }
        @Override public int getMaxEnergyStored() { return isCreative() ? CREATIVE_RATE : budget.capacity(); }
        @Override public boolean canExtract() { return isCreative() && isMetering() && !looped; }
        @Override public boolean canReceive() {
            // A zero rating, as with a bare stud, refuses all intake.
            return !isCreative() && isMetering() && !looped && ratingFePerTick() > 0;
        }
    }

    private final class OutputPort implements IEnergyStorage {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // outflow rolls the tick first, so the demand noted below counts toward the current
            // tick.
            int accepted = outflow(amount);
            if (simulate)
                return accepted;
            // Demand is only counted while creative or while the buffer holds energy, so pulls
            // against an empty buffer add nothing to the overload that heats the element.
            if (isCreative() || budget.energy() > 0)
                noteDemand(amount);
            int requested = isCreative() ? amount : budget.stored(amount);
            budget.noteClipped(requested, accepted);
            bookOutflow(accepted);
            return accepted;
        }

        @Override public int getEnergyStored() { return isCreative() ? CREATIVE_RATE : budget.energy(); }
        @Override public int getMaxEnergyStored() { return isCreative() ? CREATIVE_RATE : budget.capacity(); }
        @Override public boolean canExtract() {
            return isMetering() && !looped && ratingFePerTick() > 0;
        }
        @Override public boolean canReceive() { return false; }
    }

    /**
     * Runs even when no energy moves, so the window keeps closing ticks, rates fall to zero when
     * idle and the element keeps being fed.
     */
    public void serverTick() {
        Level lvl = level;
        if (lvl == null || lvl.isClientSide())
            return;
        long now = lvl.getGameTime();
        rollTick(now);
        // A trip noted while booking flow is carried out here.
        if (tripPending) {
            tripPending = false;
            trip();
        }
        // Staggered by position so breakers do not all recheck on the same tick: if floorMod of
        // the hash is 7, the check runs when the game time modulo 20 is 13. floorMod keeps a
        // negative hash in range.
        if ((now + Math.floorMod(worldPosition.hashCode(), SLOW_BEAT_TICKS)) % SLOW_BEAT_TICKS == 0) {
            looped = detectLoop();
            pruneStudLinks();
        }
        updateComparator();
        maybeSyncReading();
    }

    private void rollTick(long now) {
        // Capacity follows the current rating before anything else so a rating change resizes the
        // buffer at once.
        budget.setCapacity(transitCapacityFe());
        // Intake and demand are read before roll, since they belong to the tick that is about to
        // close.
        int start = budget.taken();
        int demand = outDemandFe;
        LimiterBudget.Tick roll = budget.roll(now);
        // Null means this game tick was already rolled; later calls in the same tick do nothing.
        if (roll == null)
            return;
        outDemandFe = 0;
        closeWindow(roll.moved(), start);
        int cap = ratingFePerTick();
        // Demand of 1500 against a rating of 1000 gives an overload of 1.5; when not metering, or
        // with a zero rating, it is 0 and the element is fed no load.
        overload = isMetering() && cap > 0 ? (float) demand / cap : 0f;
        if (thermal.note(overload, tripTicks()))
            tripPending = true;
    }

    /**
     * Slots fill from index 0, so summing the first windowFilled slots is correct both before and
     * after the ring wraps. Three ticks moving 100, 200 and 300 give a rate of 200; after 20 ticks
     * each new value overwrites the oldest.
     */
    private void closeWindow(int moved, int taken) {
        outWindow[windowHead] = moved;
        inWindow[windowHead] = taken;
        windowHead = (windowHead + 1) % SLOW_BEAT_TICKS;
        if (windowFilled < SLOW_BEAT_TICKS)
            windowFilled++;
        long outSum = 0;
        long inSum = 0;
        for (int i = 0; i < windowFilled; i++) {
            outSum += outWindow[i];
            inSum += inWindow[i];
        }
        rateFePerTick = windowFilled == 0 ? 0 : (int) (outSum / windowFilled);
        inRateFePerTick = windowFilled == 0 ? 0 : (int) (inSum / windowFilled);
        totalFe += moved;
    }

    /**
     * Neighbours are only notified when the block's analog signal differs from the last one seen.
     */
    private void updateComparator() {
        if (level == null)
            return;
        BlockState state = getBlockState();
        int signal = state.getAnalogOutputSignal(level, worldPosition);
        if (signal != lastComparatorLevel) {
            lastComparatorLevel = signal;
            level.updateNeighbourForOutputSignal(worldPosition, state.getBlock());
        }
    }

    /**
     * Networks are compared by identity; any network appearing on both studs makes it a loop.
     * Passthrough is never a loop, since there both terminals are meant to be one circuit.
     */
    private boolean detectLoop() {
        if (isPassthrough())
            return false;
        List<FeWireNetwork> input = networksOn(MainBreakerStuds.Stud.INPUT.index());
        if (input.isEmpty())
            return false;
        for (FeWireNetwork out : networksOn(MainBreakerStuds.Stud.OUTPUT.index()))
            for (FeWireNetwork in : input)
                if (in == out)
                    return true;
        return false;
    }

    /**
     * Skips unloaded positions, block entities that are not grid members and members with no
     * network; two links into one network add it twice.
     */
    private List<FeWireNetwork> networksOn(int studIndex) {
        List<FeWireNetwork> nets = new ArrayList<>(3);
        if (level == null)
            return nets;
        for (StudLink link : studLinks(studIndex)) {
            if (!level.isLoaded(link.to()))
                continue;
            if (!(level.getBlockEntity(link.to()) instanceof FeGridMember member))
                continue;
            if (member.network() == null)
                continue;
            nets.add(member.network());
        }
        return nets;
    }

    @Override
    public net.minecraft.core.BlockPos panelPos() {
        return worldPosition;
    }

    public List<StudLink> studLinks(int studIndex) {
        // Returns the live list for a valid index, so callers see later changes; an invalid index
        // gets an empty immutable list.
        return MainBreakerStuds.isStudIndex(studIndex) ? studLinks.get(studIndex) : List.of();
    }

    public int wiresOnStuds() {
        int count = 0;
        for (List<StudLink> s : studLinks)
            count += s.size();
        return count;
    }

    @Override
    public int studLinkCount(int studIndex) {
        return studLinks(studIndex).size();
    }

    @Override
    public int maxLinksPerStud() {
        return MAX_LINKS_PER_STUD;
    }

    @Override
    public boolean isLinkedToConnector(net.minecraft.core.BlockPos connector) {
        return studOf(connector) >= 0;
    }

    /**
     * Returns the first stud holding a link to the connector, checking INPUT before OUTPUT, or -1
     * when none does.
     */
    public int studOf(net.minecraft.core.BlockPos connector) {
        for (int s = 0; s < 2; s++)
            for (StudLink link : studLinks.get(s))
                if (link.to().equals(connector))
                    return s;
        return -1;
    }

    @Override
    public void linkStud(int studIndex, FeWireTerminal connector, com.alsator.power.WireTier tier) {
        // Server only. A null tier is stored as COPPER, and both ends record the link so each side
        // can find the other.
        if (level == null || level.isClientSide() || !MainBreakerStuds.isStudIndex(studIndex))
            return;
        com.alsator.power.WireTier t = tier == null ? com.alsator.power.WireTier.COPPER : tier;
        studLinks.get(studIndex).add(new StudLink(connector.terminalPos().immutable(), t));
        connector.addLink(worldPosition, t);
        syncStudLinks();
    }

    @Override
    public int dropStudWires(int studIndex) {
        // Server only; returns how many links were dropped, 0 for an invalid index or an empty
        // stud.
        if (level == null || level.isClientSide() || !MainBreakerStuds.isStudIndex(studIndex))
            return 0;
        List<StudLink> links = studLinks.get(studIndex);
        if (links.isEmpty())
            return 0;
        int n = links.size();
        java.util.Map<com.alsator.power.WireTier, Integer> dropped = new java.util.EnumMap<>(com.alsator.power.WireTier.class);
        // Walks a copy, so changes to the live list while terminals are being told cannot disturb
        // the loop.
        for (StudLink link : new ArrayList<>(links)) {
            dropped.merge(link.tier(), 1, Integer::sum);
            if (level.getBlockEntity(link.to()) instanceof FeWireTerminal terminal)
                terminal.removeDeadLink(worldPosition);
        }
        links.clear();
        // One item stack per tier: two copper links and one of another tier pop as two stacks, of
        // sizes 2 and 1.
        for (var e : dropped.entrySet()) {
            net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                    com.alsator.registry.ModItems.wireItem(e.getKey()), e.getValue());
            net.minecraft.world.level.block.Block.popResource(level, worldPosition, stack);
        }
        syncStudLinks();
        return n;
    }

    public void dropAllStudWires() {
        // Drops both studs, each with its own items and its own sync.
        for (int s = 0; s < 2; s++)
            dropStudWires(s);
    }

    @Override
    public void forgetLinksTo(net.minecraft.core.BlockPos pos) {
        // Server only; removes every link to the position on both studs, and syncs only if one was
        // removed.
        if (level == null || level.isClientSide())
            return;
        boolean dirty = false;
        for (List<StudLink> links : studLinks)
            dirty |= links.removeIf(link -> link.to().equals(pos));
        if (dirty)
            syncStudLinks();
    }

    /**
     * Drops any link whose far terminal is in a loaded chunk and no longer recognises
     * it. Links into unloaded chunks are left alone.
     */
    private void pruneStudLinks() {
        if (level == null)
            return;
        boolean dirty = false;
        // A link survives if its chunk is unloaded or its terminal still lists this breaker; a
        // loaded position with no terminal, or a terminal without the back link, removes it.
        for (List<StudLink> links : studLinks)
            dirty |= links.removeIf(link -> level.isLoaded(link.to())
                && !(level.getBlockEntity(link.to()) instanceof FeWireTerminal terminal
                     && terminal.links().contains(worldPosition)));
        if (dirty)
            syncStudLinks();
    }

    /**
     * Any change to the link lists can change the rating, the networks and the loop, so all are
     * refreshed together and the new list goes to the client.
     */
    private void syncStudLinks() {
        setChanged();
        invalidateLinkedTerminals();
        looped = detectLoop();
        forceSync();
    }

    /* ---------- Goggle readouts ---------- */

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // A loop is reported alone, before any other state, since both ports refuse while it
        // holds.
        tooltip.add(FeGoggle.title(isCreative() ? "Creative Main Breaker" : "Main Breaker"));

        if (isLooped()) {
            tooltip.add(FeGoggle.bad("Both terminals on one circuit"));
            tooltip.add(FeGoggle.dim("A breaker separates two circuits; this one bridges one to itself."));
            return true;
        }

        int rating = ratingFePerTick();
        // A non-creative breaker with a zero rating has a bare stud; it is shown as a wiring fault
        // rather than as carrying nothing.
        boolean intake = !isCreative() && rating <= 0;
        boolean sealed = !isClosed();

        // Branch order decides the headline: tripped, then open, then passthrough, then bare stud,
        // then normal running.
        if (isTripped()) {
            tooltip.add(FeGoggle.bad("Tripped on overload"));
            tooltip.add(FeGoggle.dim(isLocked()
                ? "Take the padlock off, then throw the handle twice to reset."
                : "Throw once to reset, once more to close. Heavier wire raises the rating."));
        } else if (sealed) {
            tooltip.add(FeGoggle.warn("Open, circuit broken"));
            if (isPassthrough())
                tooltip.add(FeGoggle.dim("Set to passthrough: closed, it will not meter or trip."));
        } else if (isPassthrough()) {
            tooltip.add(Component.literal("    Closed, passing straight through")
                .withStyle(ChatFormatting.AQUA));
            tooltip.add(FeGoggle.dim("Both terminals are one circuit. Nothing rated, metered or tripped."));
        } else if (intake) {
            tooltip.add(FeGoggle.warn(bareTerminalText()));
        } else {
            tooltip.add(FeGoggle.ok(isCreative() ? "Closed, supplying both terminals" : "Closed, contacts made"));
            // Carried and rated on one line, so the pair is always read together.
            tooltip.add(isCreative()
                ? FeGoggle.output(getRateFePerTick())
                : FeGoggle.carrying(getRateFePerTick(), rating));
            appendOverload(tooltip, rating);
        }

        if (isLocked())
            tooltip.add(FeGoggle.warn("Padlocked " + (isClosed() ? "closed" : "open")));

        if (!isPlayerSneaking) {
            tooltip.add(FeGoggle.more());
            return true;
        }

        appendDetail(tooltip, rating, intake);
        return true;
    }

    /**
     * Names which stud lacks wire; when both are bare it says so rather than naming one.
     */
    private String bareTerminalText() {
        boolean inEmpty = studLinkCount(MainBreakerStuds.Stud.INPUT.index()) <= 0;
        boolean outEmpty = studLinkCount(MainBreakerStuds.Stud.OUTPUT.index()) <= 0;
        if (inEmpty && outEmpty)
            return "Closed, no wire on either terminal";
        return "Closed, nothing wired to " + (inEmpty ? "INPUT" : "OUTPUT");
    }

    /**
     * The breaker thermal readout, in words: a fault trips it on the spot, an overload
     * names the time left before it trips, leftover heat is shown while it cools, and a
     * load running right at the rating gets a warning.
     */
    private void appendOverload(List<Component> tooltip, int rating) {
        // An overload of 8 or more is shown as an immediate trip. Otherwise, with 1.5 and heat
        // left, ticksToTrip gets the trip length and the current heat in ticks, and a positive
        // result is shown as time left.
        float o = overload();
        float heat = thermalHeat();
        if (o >= 8.0f) {
            tooltip.add(FeGoggle.bad(String.format(java.util.Locale.ROOT,
                "Fault: %.1fx the rating, tripping now", o)));
        } else if (heat > 0f || o > 1f) {
            int left = com.alsator.power.BreakerTrip.ticksToTrip(o, tripTicksForDisplay(),
                heat * tripTicksForDisplay());
            if (o > 1f && left > 0)
                tooltip.add(FeGoggle.warn(String.format(java.util.Locale.ROOT,
                    "Overloaded %.1fx, trips in %s", o, FeGoggle.time(left))));
            else if (o > 1f)
                tooltip.add(FeGoggle.warn(String.format(java.util.Locale.ROOT, "Overloaded %.1fx", o)));
            // Not overloaded but still warm: show the heat left in the element.
            else
                tooltip.add(FeGoggle.dim(Math.round(heat * 100f) + "% of the element's heat, cooling"));
        } else if (o > 0f && getRateFePerTick() >= rating && rating > 0) {
            // Running exactly at the rating: it passes everything asked of it and does
            // not heat, but the load would take more if it could.
            tooltip.add(FeGoggle.warn("At its rating: the circuit wants everything it passes"));
        }
    }

    /**
     * Same conversion as tripTicks, but negative seconds are clamped to zero and it is read for
     * creative too.
     */
    private int tripTicksForDisplay() {
        try {
            return Math.max(0, ModConfiguration.COMMON.mainBreakerTripSeconds.get()) * 20;
        } catch (RuntimeException notReady) {
            return 100;
        }
    }

    /**
     * Passthrough returns early, so rating, supply and transit lines appear only in metering or
     * creative modes.
     */
    private void appendDetail(List<Component> tooltip, int rating, boolean intake) {
        if (isPassthrough()) {
            tooltip.add(Component.literal("    Mode: PASSTHROUGH").withStyle(ChatFormatting.AQUA));
            tooltip.add(spanLine(MainBreakerStuds.Stud.INPUT));
            tooltip.add(spanLine(MainBreakerStuds.Stud.OUTPUT));
            tooltip.add(FeGoggle.dim("Reaches every machine on the protected side and stops at the"));
            tooltip.add(FeGoggle.dim("next breaker, distribution panel or junction box."));
            tooltip.add(FeGoggle.dim("Use the paddle to go back to metering."));
            return;
        }
        if (isCreative()) {
            tooltip.add(FeGoggle.dim("Supplies both terminals; the wire on each is what clamps it."));
        } else {
            MainBreakerStuds.Stud end = bindingTerminal();
            // The rating and what is holding it.
            tooltip.add(FeGoggle.capacity(rating));
            // Explains the rating: a bare stud, two studs rated alike, or which stud sets the
            // lower rate.
            tooltip.add(FeGoggle.dim(intake
                ? "A bare terminal rates the breaker at nothing."
                : end == null
                    ? "Both terminals wired alike, so neither holds it back."
                    : "Held there by the " + end.label() + " terminal."));
        }
        tooltip.add(spanLine(MainBreakerStuds.Stud.INPUT));
        tooltip.add(spanLine(MainBreakerStuds.Stud.OUTPUT));

        // Supply, demand and transit lines are skipped for creative and for an open breaker.
        if (!isCreative() && isClosed()) {
            tooltip.add(FeGoggle.supplyDemand(getIntakeFePerTick(), getRateFePerTick()));
            tooltip.add(FeGoggle.amount("In transit", inTransitFe(), transitCapacityFe()));
        }
        if (totalFe > 0)
            tooltip.add(FeGoggle.dim(String.format(java.util.Locale.ROOT, "Passed in total: %,d FE", totalFe)));

        tooltip.add(FeGoggle.dim(isLocked()
            ? "Sneak and use with an empty hand to take the padlock off."
            : "Sneak and use with an empty hand to padlock the handle."));
    }

    /**
     * A bare stud is shown in red; otherwise the summed rate and link count, with "wire"
     * pluralised above one link.
     */
    private Component spanLine(MainBreakerStuds.Stud stud) {
        int links = studLinkCount(stud.index());
        int rate = studRate(stud.index());
        if (links <= 0)
            return Component.literal("    " + stud.label() + ": no wire").withStyle(ChatFormatting.RED);
        return Component.literal(String.format(java.util.Locale.ROOT,
                "    %s: %,d FE/t on %d wire%s", stud.label(), rate, links, links == 1 ? "" : "s"))
            .withStyle(stud == MainBreakerStuds.Stud.INPUT ? ChatFormatting.GOLD : ChatFormatting.AQUA);
    }

    /**
     * Flushes the synced reading when anything the face shows has moved. HEARTBEAT_TICKS is a
     * floor so a client that missed one update still converges within it.
     */
    private void maybeSyncReading() {
        // Server only. Nothing is sent within SYNC_INTERVAL of the last sync; past HEARTBEAT_TICKS
        // a sync is sent regardless; in between, only a large enough change sends one.
        if (level == null || level.isClientSide())
            return;
        long now = level.getGameTime();
        if (lastReadingSyncTick != Long.MIN_VALUE && now - lastReadingSyncTick < SYNC_INTERVAL)
            return;
        if (lastReadingSyncTick == Long.MIN_VALUE || now - lastReadingSyncTick >= HEARTBEAT_TICKS) {
            forceSync();
            return;
        }
        int rating = ratingFePerTick();
        float heat = thermal.heat(tripTicks());
        // Thresholds: rates must move by more than a tenth, heat by 0.02 of its fraction, overload
        // by 0.1; any change of rating or loop flag sends at once.
        boolean dirty = movedEnough(rateFePerTick, syncedRate)
            || movedEnough(inRateFePerTick, syncedInRate)
            || rating != syncedRating
            || Math.abs(heat - syncedHeat) >= 0.02f
            || Math.abs(overload - syncedOverload) >= 0.1f
            || looped != syncedLooped;
        if (dirty)
            forceSync();
    }

    /**
     * The threshold is a tenth of the synced value with a floor of 1: synced 500 needs current
     * beyond 450 or 550; synced 5 needs a change of 2 or more.
     */
    private static boolean movedEnough(int current, int synced) {
        return Math.abs(current - synced) > Math.max(1, Math.abs(synced) / 10);
    }

    /**
     * Copies the live server readings into the synced fields, which saveAdditional writes, then
     * flag 2 sends the block update to clients.
     */
    private void forceSync() {
        if (level == null || level.isClientSide())
            return;
        syncedRating = ratingFePerTick();
        syncedRate = rateFePerTick;
        syncedInRate = inRateFePerTick;
        syncedHeat = thermal.heat(tripTicks());
        syncedOverload = overload;
        syncedLooped = looped;
        lastReadingSyncTick = level.getGameTime();
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /* ---------- NBT ---------- */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Live values and the synced rating and heat fraction are both written, so the same tag
        // serves as the save and as the client update.
        tag.putInt("Energy", budget.energy());
        tag.putFloat("Heat", thermal.heatUnits());
        tag.putInt("Rate", rateFePerTick);
        tag.putInt("InRate", inRateFePerTick);
        tag.putFloat("Overload", overload);
        tag.putLong("Total", totalFe);
        tag.putBoolean("Looped", looped);
        tag.putInt("Rating", syncedRating);
        tag.putFloat("HeatFrac", syncedHeat);

        // Each link is saved with its stud index, packed position and tier ordinal, one byte each
        // for stud and tier.
        ListTag studList = new ListTag();
        for (int s = 0; s < 2; s++)
            for (StudLink link : studLinks.get(s)) {
                CompoundTag lt = new CompoundTag();
                lt.putByte("S", (byte) s);
                lt.putLong("P", link.to().asLong());
                lt.putByte("T", (byte) link.tier().ordinal());
                studList.add(lt);
            }
        tag.put("StudWires", studList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Negative values read back are clamped to zero, and the synced fields start equal to the
        // loaded ones.
        thermal.setHeatUnits(tag.getFloat("Heat"));
        rateFePerTick = Math.max(0, tag.getInt("Rate"));
        inRateFePerTick = Math.max(0, tag.getInt("InRate"));
        overload = Math.max(0f, tag.getFloat("Overload"));
        totalFe = Math.max(0, tag.getLong("Total"));
        looped = tag.getBoolean("Looped");
        syncedLooped = looped;
        syncedRating = Math.max(0, tag.getInt("Rating"));
        syncedRate = rateFePerTick;
        syncedInRate = inRateFePerTick;
        syncedHeat = tag.getFloat("HeatFrac");
        syncedOverload = overload;
        // The lists are cleared first so a client update replaces the links instead of adding to
        // them; entries with an invalid stud index are skipped.
        for (List<StudLink> s : studLinks)
            s.clear();
        ListTag studList = tag.getList("StudWires", Tag.TAG_COMPOUND);
        for (int i = 0; i < studList.size(); i++) {
            CompoundTag lt = studList.getCompound(i);
            int s = lt.getByte("S");
            if (MainBreakerStuds.isStudIndex(s))
                studLinks.get(s).add(new StudLink(
                    BlockPos.of(lt.getLong("P")),
                    com.alsator.power.WireTier.byOrdinal(lt.getByte("T"))));
        }
        // Capacity is set only after the links are loaded, since the rating behind
        // transitCapacityFe comes from them; energy is set after, so it is held to the new
        // capacity.
        budget.setCapacity(transitCapacityFe());
        budget.setEnergy(tag.getInt("Energy"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Holds the full save, link list included, so the client can compute stud rates and show
        // the same readings.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The update tag is the full save, link list included.
        loadAdditional(tag, registries);
    }

    @Override
    public void setRemoved() {
        // After removal the path through this block is gone, so each linked terminal must rebuild
        // its network.
        super.setRemoved();
        // The path through this block is gone, so the linked terminals must re-read
        // their networks.
        invalidateLinkedTerminals();
    }

    /* ---------- Handle animation (rendered, client only) ---------- */

    // Handle position for a tripped breaker, halfway between open and closed.
    public static final float TRIP_DETENT = 0.5f;

    /**
     * Client animation state: each value snaps to its target on first use and then eases toward it
     * using wall-clock time between frames.
     */
    private boolean started;
    private float throwT;
    private long lastNanos;

    /**
     * MIN_VALUE means no impact yet; sinceImpact then reports 1000 seconds.
     */
    private long impactNanos = Long.MIN_VALUE;
    /**
     * Direction of the last arrival at an end stop: 1 closed, -1 open.
     */
    private int impactDir;

    private boolean selectorStarted;
    private float selectorT;
    private long selectorNanos;

    /**
     * Where the handle is going: open, the trip detent, or closed.
     */
    public float throwTarget() {
        // 0 is open, TRIP_DETENT is tripped, 1 is closed; a non-breaker block reads as open.
        if (isTripped())
            return TRIP_DETENT;
        return getBlockState().getBlock() instanceof MainBreakerBlock
            && getBlockState().getValue(MainBreakerBlock.POWERED) ? 1f : 0f;
    }

    public float advanceThrow(float target, float degPerSec) {
        long nanos = System.nanoTime();
        if (!started) {
            started = true;
            throwT = target;
            lastNanos = nanos;
            return throwT;
        }
        // The frame gap is clamped to 0 to 0.08 seconds, so a long pause does not make the handle
        // jump.
        double dt = Math.max(0.0, Math.min(0.08, (nanos - lastNanos) / 1e9));
        lastNanos = nanos;
        if (throwT != target) {
            // Each frame moves dt / degPerSec without overshooting: with degPerSec 0.25 a
            // 0.02-second frame moves 0.08 of the travel.
            float span = (float) (dt / degPerSec);
            throwT = throwT < target
                ? Math.min(target, throwT + span)
                : Math.max(target, throwT - span);
            // An impact is only recorded on reaching an end stop, so settling at the trip detent
            // gives no impact.
            if (throwT == target && (target >= 1f || target <= 0f)) {
                impactNanos = nanos;
                impactDir = target >= 1f ? 1 : -1;
            }
        }
        return throwT;
    }

    public float advanceSelector(float targetServo, float baseDegPerSec) {
        long nanos = System.nanoTime();
        if (!selectorStarted) {
            selectorStarted = true;
            selectorT = targetServo;
            selectorNanos = nanos;
            return selectorT;
        }
        double dt = Math.max(0.0, Math.min(0.08, (nanos - selectorNanos) / 1e9));
        selectorNanos = nanos;
        if (selectorT != targetServo) {
            // Moves twice as fast as the handle for the same rate, and never records an impact.
            float span = (float) (dt * 2.0 / baseDegPerSec);
            selectorT = selectorT < targetServo
                ? Math.min(targetServo, selectorT + span)
                : Math.max(targetServo, selectorT - span);
        }
        return selectorT;
    }

    public float sinceImpact() {
        // Seconds since the handle last hit an end stop.
        return impactNanos == Long.MIN_VALUE ? 1000f : (float) ((System.nanoTime() - impactNanos) / 1e9);
    }

    public int impactDirection() {
        return impactDir;
    }

}
