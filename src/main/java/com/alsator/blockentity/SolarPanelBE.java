/*
 * Generates FE into a private battery capped at BUFFER and hands it to the wire network only
 * through an extract-only storage view that limits how much leaves per tick. serverTick drives
 * everything in order: it rolls the per-tick outflow counter, refreshes light, shading, weather
 * and array size every RATE_INTERVAL ticks, charges the battery, rebuilds the wire network when it
 * is missing or dirty and runs one solve step on it, then sends a block update when a readout
 * checksum moves. Adjacent panels share one cached PanelArray object. Whichever member first finds
 * it stale rebuilds it by flood fill, and every member then reuses it until it is older than
 * ARRAY_INTERVAL. The same saved fields serve disk persistence and client sync, and the goggle
 * tooltip reads them.
 */
package com.alsator.blockentity;

import com.alsator.block.SolarPanelBlock;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.SolarCurve;
import com.alsator.power.SolarTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The FE producer itself. Each panel generates a rate that depends on its
 * {@link SolarTier}, the time of day, the weather, how much sky light reaches it,
 * whether another panel sits above it, and the size of the array of adjacent
 * panels it belongs to. That rate feeds a small private battery, which is drained
 * through an extract-only {@link IEnergyStorage} onto the wire network, at most
 * {@link #OUTFLOW_RATE} FE per tick.
 */
public class SolarPanelBE extends BlockEntity implements FeGridMember, FeSupply, FeForecastingSource, IHaveGoggleInformation {

    /** Most FE the panel gives away per tick. */
    public static final int OUTFLOW_RATE = 512;

    /** Ticks between recomputations of sky exposure, weather and the generation rate. */
    public static final int RATE_INTERVAL = 10;

    /** Largest number of panels the flood fill collects into one array. */
    public static final int MAX_ARRAY = 1024;

    /**
     * FE in the battery. serverTick and loadAdditional keep it within 0..BUFFER, and only
     * extraction through energyView lowers it.
     */
    private int energy;
    private int lastGeneratedFePerTick;
    /**
     * Copied from outflowThisTick at the start of each serverTick, so it reports the whole
     * previous tick's extraction.
     */
    private int lastOutflowFePerTick;
    /**
     * Running total of FE extracted during the current tick. It is reset at the start of
     * serverTick and is what outflowBudget measures against OUTFLOW_RATE.
     */
    private int outflowThisTick;
    /**
     * Generation rate in FE per tick, set only in recomputeRate, so it holds steady for up to
     * RATE_INTERVAL ticks between refreshes.
     */
    private int rate;
    private int skyLight;
    private boolean covered;
    private SolarCurve.Sky sky = SolarCurve.Sky.CLEAR;
    /**
     * Effective size taken from the shared PanelArray, floored at 1.
     */
    private int arraySize = 1;
    /**
     * Long.MIN_VALUE marks that no recompute has happened yet, so the first serverTick recomputes
     * whatever the game time is.
     */
    private long lastRateTick = Long.MIN_VALUE;
    /**
     * Checksum last sent to clients, compared with each new one in syncReadout.
     */
    private int lastSyncedReadout = Integer.MIN_VALUE;
    /**
     * Counts ticks since the last block update and forces a sync once it reaches 20.
     */
    private int ticksSinceReadoutSync;

    /** The wire network this panel currently belongs to, rebuilt when missing or dirty. */
    @Nullable
    private FeWireNetwork network;

    /**
     * The array this panel belongs to: the loaded panels reachable from this one through
     * orthogonally adjacent panels, found by flood fill and shared by every member.
     * Rebuilt when it is older than {@link #ARRAY_INTERVAL}.
     */
    @Nullable
    private PanelArray array;

    /**
     * Battery capacity in FE. Generation adds nothing once energy reaches it.
     */
    public static final int BUFFER = 4000;

    /**
     * Ticks a cached PanelArray stays valid before a rate recompute rebuilds it.
     */
    public static final int ARRAY_INTERVAL = 20;


    /**
     * Cached membership of one array. The same instance is assigned to every member's array field,
     * so one flood fill serves the whole array until it expires.
     */
    private static final class PanelArray {
        /**
         * Members in flood-fill order, starting with the panel that built it, which is always
         * added first.
         */
        private final List<SolarPanelBE> members;
        /** This array's effective size, derived from the summed {@link SolarCurve#exposure}
         *  of its members when the cache was built. */
        private final int litCount;
        /**
         * Game time of the build, compared against ARRAY_INTERVAL in array().
         */
        private final long builtTick;

        PanelArray(List<SolarPanelBE> members, int litCount, long builtTick) {
            this.members = members;
            this.litCount = litCount;
            this.builtTick = builtTick;
        }
    }

    public SolarPanelBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The tier, read from the block each time it is needed; falls back to REINFORCED. */
    public SolarTier tier() {
        // A block state whose block is not a SolarPanelBlock gets REINFORCED instead of failing
        // the cast.
        return getBlockState().getBlock() instanceof SolarPanelBlock block
            ? block.tier() : SolarTier.REINFORCED;
    }

    /** FE currently buffered for the local network. */
    public int storedFe() {
        return energy;
    }

    /** The FE credited into the battery in the most recent tick. */
    public int lastGeneratedFePerTick() {
        return lastGeneratedFePerTick;
    }

    /** FE that left the battery toward the network in the previous tick. */
    public int lastOutflowFePerTick() {
        return lastOutflowFePerTick;
    }

    /** The array's effective panel count (1 when it is alone). */
    public int arraySize() {
        return arraySize;
    }

    /** Sky light above the panel (0-15). */
    public int skyLight() {
        return skyLight;
    }

    public SolarCurve.Sky sky() {
        return sky;
    }

    /**
     * What this panel can deliver per tick: its generation rate, limited by the
     * outflow cap.
     */
    @Override
    public int potentialFePerTick() {
        // Built from the cached rate, so it reflects the last recompute rather than live light.
        return SolarCurve.deliverable(rate, OUTFLOW_RATE);
    }

    /** A panel's output follows the weather and the time of day. */
    @Override
    public boolean weatherSensitive() {
        return true;
    }

    /** True when another solar panel sits somewhere above this one. */
    public boolean isCovered() {
        return covered;
    }

    /** Forecast of the deliverable output the given number of ticks ahead, following the day cycle. */
    @Override
    public int potentialFePerTickIn(int ticks) {
        // With no level there is no day time to project forward, so it falls back to the current
        // deliverable output.
        if (level == null) return potentialFePerTick();
        boolean daylightCycle = level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
        // Only the time moves forward by ticks. Array size, weather and exposure are the cached
        // values from the last recompute.
        int generated = SolarCurve.fePerTickIn(
            tier().peakFePerTick(), arraySize, level.getDayTime(), ticks, sky,
            SolarCurve.exposure(skyLight, covered), daylightCycle);
        return SolarCurve.deliverable(generated, OUTFLOW_RATE);
    }

    /**
     * The panel's tick: refresh the rate on its interval, charge the battery up to
     * {@link #BUFFER}, keep the wire network built and run one solve step on it,
     * then sync the readout to clients when it changed.
     */
    public void serverTick() {
        // Generation, networking and sync run only on the server. Clients just receive the synced
        // fields.
        if (level == null || level.isClientSide()) return;
        // Rolled before anything can extract this tick, so outflowBudget starts at the full
        // OUTFLOW_RATE.
        lastOutflowFePerTick = outflowThisTick;
        outflowThisTick = 0;
        long gameTime = level.getGameTime();
        // With an interval of 10, a panel last computed at tick 100 recomputes at 110, 120 and so
        // on.
        if (lastRateTick == Long.MIN_VALUE || gameTime - lastRateTick >= RATE_INTERVAL) {
            lastRateTick = gameTime;
            recomputeRate(gameTime);
        }
        // Makes sure BUFFER - energy is never negative before the headroom is computed.
        if (energy > BUFFER) energy = BUFFER;
        // Credits the lesser of the rate and the free room. For example, rate 300 with 3900 stored
        // credits 100, and a full battery credits 0. The outer max keeps a negative result from
        // draining energy.
        int generated = Math.max(0, Math.min(rate, BUFFER - energy));
        lastGeneratedFePerTick = generated;
        if (generated > 0) {
            energy += generated;
            setChanged();
        }
        // Rebuild the wire network when needed and let it move energy once this tick.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        // Checked again because buildFrom may leave this panel without a network.
        if (network != null) network.solveOnce(level);
        // A weighted sum of the displayed fields serves as a change checksum. Energy enters
        // divided by 64, so small battery swings shift it only slightly.
        syncReadout(rate * 31 + lastOutflowFePerTick * 7 + energy / 64 + arraySize * 101
            + skyLight * 13 + sky.ordinal() + generated * 17 + (covered ? 4099 : 0));
    }

    /** Re-derive sky exposure, weather and the array rate. Runs only on the slow interval. */
    private void recomputeRate(long gameTime) {
        if (level == null) return;
        // Sky light is sampled at the block above the panel, giving 0-15.
        skyLight = level.getBrightness(LightLayer.SKY, worldPosition.above());
        covered = coveredByPanel(level, worldPosition);
        // Thunder is tested first because a thunderstorm also counts as rain.
        sky = level.isThundering() ? SolarCurve.Sky.THUNDER
            : level.isRaining() ? SolarCurve.Sky.RAIN : SolarCurve.Sky.CLEAR;
        // Fetches the shared array, rebuilding it if stale, and floors its count at 1 so a count
        // of 0 never reaches the rate formula.
        arraySize = Math.max(1, array(gameTime).litCount);
        // Combines the tier peak, the array size, the day time, the weather and this panel's own
        // exposure.
        rate = SolarCurve.fePerTick(tier().peakFePerTick(), arraySize, level.getDayTime(), sky,
            SolarCurve.exposure(skyLight, covered));
    }

    /** True if any solar panel sits above {@code pos}, below the column's surface height. */
    private static boolean coveredByPanel(Level level, BlockPos pos) {
        // WORLD_SURFACE gives the height just above the column's highest non-air block, so the
        // scan reaches that block, and a panel on top of the column is still found.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
        // One mutable cursor is reused for every y, so the scan creates no new positions per step.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(pos.getX(), pos.getY(), pos.getZ());
        for (int y = pos.getY() + 1; y < top; y++) {
            cursor.setY(y);
            if (level.getBlockState(cursor).getBlock() instanceof SolarPanelBlock) return true;
        }
        return false;
    }

    private PanelArray array(long gameTime) {
        // Reuses the cache while it is younger than ARRAY_INTERVAL. An array built at tick 200
        // serves ticks 200-219, and tick 220 rebuilds it.
        if (array != null && gameTime - array.builtTick < ARRAY_INTERVAL && !array.members.isEmpty()) {
            return array;
        }
        return rebuildArray(gameTime);
    }

    /** Flood fill over orthogonally adjacent panels, bounded by {@link #MAX_ARRAY}. */
    private PanelArray rebuildArray(long gameTime) {
        List<SolarPanelBE> members = new ArrayList<>();
        // With no level, the panel forms a one-member array of size 1.
        if (level == null) {
            members.add(this);
            array = new PanelArray(members, 1, gameTime);
            return array;
        }
        // Positions are recorded as visited, so a panel reached from several sides is examined
        // once. Immutable copies keep the set keys stable.
        Set<BlockPos> visited = new HashSet<>();
        Deque<SolarPanelBE> frontier = new ArrayDeque<>();
        frontier.add(this);
        visited.add(worldPosition.immutable());
        members.add(this);
        double effective = 0;
        // Breadth-first order: the queue is polled from the head and new panels are appended, so
        // members fill outward from this panel. Both loops stop at MAX_ARRAY, which cuts a large
        // field off at the panels nearest in steps.
        while (!frontier.isEmpty() && members.size() < MAX_ARRAY) {
            SolarPanelBE panel = frontier.poll();
            for (Direction side : Direction.values()) {
                BlockPos neighborPos = panel.getBlockPos().relative(side).immutable();
                // isLoaded keeps the fill out of unloaded chunks, but the position still counts as
                // visited.
                if (!visited.add(neighborPos) || !level.isLoaded(neighborPos)) continue;
                // A removed block entity is skipped, so a panel being broken does not rejoin.
                if (!(level.getBlockEntity(neighborPos) instanceof SolarPanelBE neighbor) || neighbor.isRemoved()) continue;
                members.add(neighbor);
                frontier.add(neighbor);
                if (members.size() >= MAX_ARRAY) break;
            }
        }
        // Each member's exposure is read live rather than from its cached fields, so it is current
        // even when that member has not recomputed yet.
        for (SolarPanelBE member : members) {
            effective += SolarCurve.exposure(
                level.getBrightness(LightLayer.SKY, member.getBlockPos().above()),
                coveredByPanel(level, member.getBlockPos()));
        }
        // effectiveArraySize turns the summed exposure into an integer size. Assigning the same
        // object to every member means their next array() calls reuse it instead of each running
        // its own fill.
        array = new PanelArray(members, SolarCurve.effectiveArraySize(effective), gameTime);
        for (SolarPanelBE member : members) member.array = array;
        return array;
    }

    /** Sends a block update when the readout checksum shifts noticeably, or at least every 20 ticks. */
    private void syncReadout(int readout) {
        ticksSinceReadoutSync++;
        // The threshold is 1/32 of the readout's magnitude, at least 1. A readout of 6400 needs a
        // change of 200 to sync early.
        int threshold = Math.max(1, Math.abs(readout) / 32);
        // Small changes wait until 20 ticks have passed since the last update.
        if (Math.abs(readout - lastSyncedReadout) < threshold && ticksSinceReadoutSync < 20) return;
        lastSyncedReadout = readout;
        ticksSinceReadoutSync = 0;
        // Triggers the block-entity data packet from getUpdatePacket, which carries getUpdateTag.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Extract-only view exposed to neighbouring cables; the panel generates, it never accepts power. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            // Bounded three ways: the caller's request, what is left of this tick's OUTFLOW_RATE,
            // and stored energy. Asking 1000 after 200 were already taken, with 3000 stored,
            // yields 312.
            int taken = Math.min(Math.min(maxExtract, outflowBudget()), energy);
            if (taken <= 0) return 0;
            // A simulated call reports the same amount but changes neither energy nor the outflow
            // count.
            if (!simulate) {
                energy -= taken;
                // Counting real extraction here shrinks outflowBudget within the tick and becomes
                // next tick's lastOutflowFePerTick.
                outflowThisTick += taken;
                setChanged();
            }
            return taken;
        }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return BUFFER; }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };

    /** FE the panel may still give away this tick. */
    private int outflowBudget() {
        // After 400 FE this tick, 112 remain. The max keeps it from going negative.
        return Math.max(0, OUTFLOW_RATE - outflowThisTick);
    }

    public IEnergyStorage energyHandle() {
        // The same instance that attachedStorage returns.
        return energyView;
    }

    // FeGridMember: the panel keeps no grid buffer of its own; its battery is reached through attachedStorage().

    @Override public long nodeKey() { return worldPosition.asLong(); }
    /**
     * setStoredEnergy and setLastFlow ignore their input, so the network can only move this
     * panel's power by extracting through attachedStorage.
     */
    @Override public int storedEnergy() { return 0; }
    @Override public void setStoredEnergy(int energy) {}
    @Override public int bufferCapacity() { return 0; }
    /**
     * Matches the per-tick cap that energyView enforces.
     */
    @Override public int transferRate() { return OUTFLOW_RATE; }

    @Override public IEnergyStorage attachedStorage() { return energyView; }

    /**
     * Counts as gone once removed, or when solved against a different level than its own.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }

    @Override public void setLastFlow(int flow) {}

    @Override public void adoptNetwork(FeWireNetwork network) { this.network = network; }

    @Override @Nullable public FeWireNetwork network() { return network; }

    @Override public void invalidateNetwork() {
        // The old network is marked dirty before it is dropped, so members that check isDirty, as
        // serverTick does, rebuild it. A null network makes this panel rebuild too.
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(FeGoggle.title(getBlockState().getBlock().getName().getString()));
        tooltip.add(FeGoggle.output(lastGeneratedFePerTick));
        // Crediting less than the rate means the battery lacked room, so the held-back rate is
        // shown.
        if (rate > 0 && lastGeneratedFePerTick < rate) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Buffer full, holding %d FE/t", rate)));
        }
        tooltip.add(FeGoggle.amount("Buffer", energy, BUFFER));
        // Only one light condition is reported, in priority order: shaded by a panel, then no sky
        // light, then partial sky with time and weather.
        if (covered) {
            tooltip.add(FeGoggle.warn("Shaded by the panel above"));
        } else if (skyLight <= 0) {
            tooltip.add(FeGoggle.warn("No sky above"));
        } else {
            if (skyLight < 15) {
                // Sky light 12 shows as 80%.
                tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Shaded, %d%% of the sky", skyLight * 100 / 15)));
            }
            // Weather and no-output notes appear only in daytime.
            if (level != null && SolarCurve.isNight(level.getDayTime())) {
                tooltip.add(FeGoggle.dim("Night"));
            } else {
                if (sky != SolarCurve.Sky.CLEAR) {
                    tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "%s, x%.2f",
                        sky == SolarCurve.Sky.THUNDER ? "Thunderstorm" : "Raining", sky.factor())));
                }
                if (rate <= 0) {
                    tooltip.add(FeGoggle.dim("Too little light to generate"));
                }
            }
        }
        tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Array: %d %s, x%.2f",
            arraySize, arraySize == 1 ? "panel" : "panels", SolarCurve.arrayMultiplier(arraySize))));
        return true;
    }

    // Persistence and client sync.

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // Cached readouts are saved as well, so the update tag gives clients everything the
        // tooltip needs.
        super.saveAdditional(tag, provider);
        tag.putInt("Energy", energy);
        tag.putInt("Rate", rate);
        tag.putInt("Generated", lastGeneratedFePerTick);
        tag.putInt("Outflow", lastOutflowFePerTick);
        tag.putInt("SkyLight", skyLight);
        // Stored as a byte ordinal. loadAdditional maps an out-of-range value to CLEAR, so the
        // meaning of saved values follows the order of Sky.
        tag.putByte("Sky", (byte) sky.ordinal());
        tag.putInt("ArraySize", arraySize);
        tag.putBoolean("Covered", covered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Loaded values are clamped to the ranges serverTick maintains, so a malformed tag cannot
        // push energy past BUFFER or sky light outside 0-15. The network, the array and
        // lastRateTick are not saved, so the first tick after loading recomputes the rate and
        // rebuilds both.
        energy = Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        rate = Math.max(0, tag.getInt("Rate"));
        lastGeneratedFePerTick = Math.max(0, tag.getInt("Generated"));
        lastOutflowFePerTick = Math.max(0, tag.getInt("Outflow"));
        skyLight = Mth.clamp(tag.getInt("SkyLight"), 0, 15);
        SolarCurve.Sky[] skys = SolarCurve.Sky.values();
        byte skyOrdinal = tag.getByte("Sky");
        sky = skyOrdinal >= 0 && skyOrdinal < skys.length ? skys[skyOrdinal] : SolarCurve.Sky.CLEAR;
        // A missing tag reads 0 and becomes 1, matching the floor in recomputeRate.
        arraySize = Math.max(1, tag.getInt("ArraySize"));
        covered = tag.getBoolean("Covered");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // The update tag reuses saveAdditional, so clients receive exactly the persisted fields.
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // The client applies the tag through loadAdditional and gets the same clamping as a disk
        // load.
        loadAdditional(tag, provider);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Dirtying the shared network makes its other members rebuild without this panel.
        invalidateNetwork();
        if (array != null) {
            // Unlinking every member forces each remaining panel to flood fill again on its next
            // recompute, so none keeps counting this one.
            for (SolarPanelBE member : array.members) member.array = null;
            array = null;
        }
    }
}
