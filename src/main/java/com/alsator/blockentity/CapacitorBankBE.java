/*
 * Stores FE in banks that join face-adjacent banks into pooled groups that act as one store. The
 * view returned by energyHandle sends inserts and extracts through distribute and drain. These
 * copy every member's energy into an array, let FeStackFill fill or drain that array, and write
 * the changed values back. Membership comes from group(), which reuses a BankGroup cached for the
 * current game tick or runs rebuildGroup, and each rebuild stamps one shared group onto every
 * member of each partition. Each server tick the first member totals all members' flow into
 * smoothed rates, while every member clamps its energy, decides whether to sync and sets its block
 * state. Clients see only what loadAdditional restored from synced tags, so most getters branch on
 * the logical side.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.power.FeBankMerge;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeReserve;
import com.alsator.power.FeStackFill;
import com.alsator.train.power.CarriedReadout;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

// Capacitor bank block entity. Adjacent banks pool into groups, partitioned by
// a maximum footprint and height, that act as one energy store: energy fills
// the group bottom up and drains it top down. Group membership is found by
// breadth-first search and cached for one game tick.
public class CapacitorBankBE extends BlockEntity implements IHaveGoggleInformation {

    // Config readers, falling back to defaults when the config is not
    // available.

    public static int blockCapacity() {
        // Read on every call rather than cached, so capacity queries and each distribute call see
        // the current config value.
        try { return ModConfiguration.COMMON.capacitorBankCapacity.get(); }
        catch (RuntimeException ignored) { return 1_024_000; }
    }

    public static double mergeExponent() {
        // Handed to FeBankMerge.capacity together with the member count and per-block capacity;
        // nothing here checks its range.
        try { return ModConfiguration.COMMON.capacitorBankExponent.get(); }
        catch (RuntimeException ignored) { return 1.1D; }
    }

    /**
     * Footprint and height are passed to FeBankMerge.partition on every group rebuild, so a
     * changed value applies from the next rebuild.
     */
    public static int maxFootprint() {
        try { return ModConfiguration.COMMON.capacitorBankMaxFootprint.get(); }
        catch (RuntimeException ignored) { return 3; }
    }

    public static int maxHeight() {
        try { return ModConfiguration.COMMON.capacitorBankMaxHeight.get(); }
        catch (RuntimeException ignored) { return 6; }
    }

    /**
     * Caps each single receive or extract call on the energy view, not the total per tick; several
     * calls in one tick can each move this much.
     */
    public static int transferRate() {
        try { return ModConfiguration.COMMON.capacitorBankTransferRate.get(); }
        catch (RuntimeException ignored) { return 32_768; }
    }

    // Number of LED levels shown on the block; the LEVEL block state runs 0-8.
    public static final int LED_SEGMENTS = 8;
    // Minimum ticks between energy/rate syncs to clients. A capacity change
    // syncs at once.
    private static final int SYNC_INTERVAL_TICKS = 4;

    /**
     * Never negative after a load, and on the server clamped to ownCapacity at the start of each
     * tick, so a shrinking share discards the excess rather than moving it to other members.
     */
    private int energy;
    // This block's share of the group capacity as last synced. The client
    // sums these over the group to get the group's total capacity.
    private int syncedCapacity = 1024;
    /**
     * -1 matches no real energy, so on the first tick a bank holding 0 FE still counts as a
     * significant change through the emptiness test.
     */
    private int lastSyncedEnergy = -1;
    /**
     * Starts at the interval so the first significant change can sync without waiting; after a
     * sync it counts back up and stops at SYNC_INTERVAL_TICKS.
     */
    private int ticksSinceSync = SYNC_INTERVAL_TICKS;
    // Filtered FE/t flowing into and out of the group, kept on the render
    // controller. In and out are tracked separately so they cannot cancel.
    private int chargeIn;
    /**
     * Both are rounded from the filtered values. On the server only the render controller updates
     * them, and the group getters read only the first member's copy.
     */
    private int chargeOut;
    /**
     * Exponential moving averages: each tick keeps 75% of the old value and adds 25% of that
     * tick's total; they are reseeded from the rounded rates on load.
     */
    private float chargeInFiltered;
    private float chargeOutFiltered;
    // FE moved since the last tick. Group totals are summed over these and
    // then reset, so the rate costs one field each.
    private int inAccumulator;
    /**
     * Raised only by non-simulated calls, on whichever bank's view was used; the controller
     * collects every member's buffer, so flow through a non-controller bank is still counted.
     */
    private int outAccumulator;
    /**
     * Starting at -1 makes rateMoved treat any first real rate as a change, including 0, since 0
     * and -1 fall on opposite sides of the idle test.
     */
    private int lastSyncedIn = -1;
    private int lastSyncedOut = -1;
    /**
     * -1 disables the hysteresis test until a first LED level has been computed.
     */
    private int lastLedLevel = -1;
    // This block's reserve rank, synced so the goggles can show it. Defaults
    // to 5. See FeReserve.
    private int reserveRank = 5;

    // The pool is rediscovered by breadth-first search, so it is held for one
    // game tick instead of being rebuilt on every access.
    @Nullable
    private BankGroup group;

    public CapacitorBankBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // The bank's face on the energy network. Inserting into or extracting
    // from THIS block moves through the whole group, capped at the transfer
    // rate per call.
    public IEnergyStorage energyHandle() {
        // Always the same view object; the view keeps no state of its own and looks up the group
        // on each call.
        return energyView;
    }

    // FE held by this block alone.
    public int storedEnergy() {
        return energy;
    }

    // FE held by the whole pool.
    public int groupEnergy() {
        // Reads each member's energy field, so on a client this sums the values last synced for
        // each member.
        int total = 0;
        for (CapacitorBankBE bank : group()) {
            total += bank.energy;
        }
        return total;
    }

    public int groupCapacity() {
        // The client cannot compute the merged capacity itself; it sums the
        // capacity synced for each member instead.
        if (level != null && level.isClientSide()) {
            int total = 0;
            for (CapacitorBankBE bank : group()) {
                total += bank.syncedCapacity;
            }
            return total;
        }
        // On the server the total is recomputed from the live member count on every call, so
        // adding or removing a bank changes it from the next tick.
        return computedGroupCapacity();
    }

    private int computedGroupCapacity() {
        // Depends only on the member count and two config values, not on the positions or shape of
        // the members.
        return FeBankMerge.capacity(group().size(), blockCapacity(), mergeExponent());
    }

    // This block's share of the group capacity. Falls back to one block's
    // capacity if this block has no entry in the share table.
    public int ownCapacity() {
        if (level != null && level.isClientSide()) {
            return syncedCapacity;
        }
        // The group total is split into per-member shares, and this bank's share is picked by its
        // index in the member list. Because indexInGroup falls back to 0, the blockCapacity
        // fallback applies only when the share table is shorter than that index.
        int own = computedGroupCapacity();
        int[] shares = FeBankMerge.shareCapacity(own, group().size());
        int index = indexInGroup();
        return index < shares.length ? shares[index] : blockCapacity();
    }

    public int groupSize() {
        // Counts only this bank's partition, not the whole connected pool.
        return group().size();
    }

    // The group's reserve rank — the LOWEST of its blocks'. Everything that
    // gates energy out of the group reads this, so the group throttles
    // together.
    public int groupReserveRank() {
        // Starts at 9 and only moves down, so the result is the minimum of the members' clamped
        // ranks, never above 9.
        int rank = 9;
        for (CapacitorBankBE bank : group()) {
            rank = Math.min(rank, FeReserve.clamp(bank.reserveRank));
        }
        return rank;
    }

    // This block's own stored rank. Not the group value.
    public int ownReserveRank() {
        return FeReserve.clamp(reserveRank);
    }

    // Sets the rank on every bank of the group; banks already at the rank are
    // left untouched.
    public void setReserveRank(int rank) {
        // Clamped once so that every member stores the same value.
        int clamped = FeReserve.clamp(rank);
        for (CapacitorBankBE bank : group()) {
            if (bank.reserveRank != clamped) {
                bank.reserveRank = clamped;
                bank.setChanged();
                // Each changed bank sends its own update because each syncs its own Rank tag; on a
                // client the fields change locally and nothing is sent.
                if (level != null && !level.isClientSide()) {
                    level.sendBlockUpdated(bank.getBlockPos(), bank.getBlockState(), bank.getBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    // Step the whole pool up one rank, wrapping from 9 to 1. Returns the new
    // rank.
    public int cycleReserveRank() {
        // Example: members at ranks 3 and 7 read as 3, so the whole group moves to 4, including
        // the bank that was at 7.
        int next = groupReserveRank() >= 9 ? 1 : groupReserveRank() + 1;
        setReserveRank(next);
        return next;
    }

    // Step the whole pool down one rank, wrapping from 1 to 9. Returns the new
    // rank.
    public int cycleReserveRankBack() {
        // A group whose minimum is 1 wraps to 9; any other minimum drops by one, and every member
        // is set to the result.
        int previous = groupReserveRank() <= 1 ? 9 : groupReserveRank() - 1;
        setReserveRank(previous);
        return previous;
    }

    private List<CapacitorBankBE> group() {
        // The cache is keyed only by game time, so a bank placed or broken during a tick is not
        // seen by groups already built that tick; the next tick rebuilds them.
        long tick = level != null ? level.getGameTime() : 0L;
        // An empty member list is treated as stale, so the cache never hands out an empty group.
        if (group != null && group.builtTick == tick && !group.members.isEmpty()) {
            return group.members;
        }
        return rebuildGroup(tick);
    }

    // Rediscover the connected pool, then split it into contiguous partitions
    // no bigger than the cap. Returns the partition that contains THIS bank;
    // every partition is cached on its members, so the whole pool re-forms on
    // one BFS.
    private List<CapacitorBankBE> rebuildGroup(long tick) {
        // Without a level there is nothing to search, so the bank forms a one-member group.
        List<CapacitorBankBE> self = new ArrayList<>();
        if (level == null) {
            self.add(this);
            this.group = new BankGroup(self, tick);
            return self;
        }
        // Breadth-first out from here. Only positions where a loaded bank
        // stands are traversed, so the cost tracks the pool, not its volume.
        Map<BlockPos, CapacitorBankBE> banks = new HashMap<>();
        Deque<CapacitorBankBE> frontier = new ArrayDeque<>();
        frontier.add(this);
        // Positions serve as map keys, so mutable BlockPos instances are turned immutable before
        // being stored.
        banks.put(worldPosition.immutable(), this);
        while (!frontier.isEmpty()) {
            CapacitorBankBE current = frontier.poll();
            for (Direction direction : Direction.values()) {
                BlockPos next = current.getBlockPos().relative(direction).immutable();
                // Unloaded positions are skipped without loading them, so the pool found here
                // covers only its loaded part.
                if (banks.containsKey(next) || !level.isLoaded(next)) {
                    continue;
                }
                // Removed block entities are excluded, so a bank being broken drops out of its
                // neighbours' groups at their next rebuild.
                if (level.getBlockEntity(next) instanceof CapacitorBankBE neighbour && !neighbour.isRemoved()) {
                    banks.put(next, neighbour);
                    frontier.add(neighbour);
                }
            }
        }
        // Partition the pooled set by maximum footprint and height, so a big
        // connected blob splits into several groups.
        List<List<BlockPos>> partitions = FeBankMerge.partition(new ArrayList<>(banks.keySet()), maxFootprint(), maxHeight());
        // The positions come from a HashMap key set, so their input order is not fixed. Member
        // order decides the render controller and the array order used for filling, and it follows
        // the partitions exactly as returned.
        List<CapacitorBankBE> ownPartition = null;
        for (List<BlockPos> partition : partitions) {
            List<CapacitorBankBE> towers = new ArrayList<>(partition.size());
            for (BlockPos pos : partition) {
                CapacitorBankBE bank = banks.get(pos);
                // A partitioned position with no bank in the map is skipped rather than failing.
                if (bank != null) {
                    towers.add(bank);
                }
            }
            if (towers.isEmpty()) {
                continue;
            }
            // Every member of this partition gets the same object, so their later group() calls
            // this tick are cache hits returning an identical list.
            BankGroup shared = new BankGroup(towers, tick);
            for (CapacitorBankBE bank : towers) {
                bank.group = shared;
            }
            if (partition.contains(worldPosition)) {
                ownPartition = towers;
            }
        }
        // Safety net: if no partition holds this bank, it forms a group of
        // its own rather than returning null.
        if (ownPartition == null) {
            ownPartition = new ArrayList<>();
            ownPartition.add(this);
            this.group = new BankGroup(ownPartition, tick);
        }
        return ownPartition;
    }

    // The first member of the group is its render controller, which also
    // totals the group's flow each tick.
    public boolean isRenderController() {
        List<CapacitorBankBE> members = group();
        // Member order is fixed for the tick, so exactly one bank per group answers true and does
        // the flow totals.
        return !members.isEmpty() && members.get(0) == this;
    }

    // Lowest corner of the group's bounding box.
    public BlockPos structureMin() {
        // Seeded with this bank's position, which widens nothing as long as this bank is itself a
        // member.
        BlockPos min = worldPosition;
        for (CapacitorBankBE b : group()) {
            BlockPos p = b.getBlockPos();
            // The box is recomputed on every call, including each render bounding box query,
            // allocating one BlockPos per member.
            min = new BlockPos(Math.min(min.getX(), p.getX()), Math.min(min.getY(), p.getY()), Math.min(min.getZ(), p.getZ()));
        }
        return min;
    }

    // Highest corner of the group's bounding box.
    public BlockPos structureMax() {
        BlockPos max = worldPosition;
        for (CapacitorBankBE b : group()) {
            BlockPos p = b.getBlockPos();
            max = new BlockPos(Math.max(max.getX(), p.getX()), Math.max(max.getY(), p.getY()), Math.max(max.getZ(), p.getZ()));
        }
        return max;
    }

    // True when this bank's pool fills its whole axis-aligned box, i.e. no
    // irregular shape whose bounding box holds more blocks than the pool.
    public boolean isSolidBox() {
        BlockPos min = structureMin();
        BlockPos max = structureMax();
        // Example: a 2x2x2 box with all eight positions filled gives 8 == 8, true; an L of three
        // banks has a 2x1x2 box of 4 and gives false.
        int boxSize = (max.getX() - min.getX() + 1)
                * (max.getY() - min.getY() + 1)
                * (max.getZ() - min.getZ() + 1);
        return boxSize == group().size();
    }

    // Fill fraction of the whole group, 0 to 1.
    public float groupFillFraction() {
        int cap = groupCapacity();
        // A capacity of 0 or less returns 0 instead of dividing by zero; the clamp keeps the
        // result in range even if members hold more than the computed capacity.
        return cap <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, groupEnergy() / (float) cap));
    }

    // Index of THIS bank within its group list, or 0 if it is not found.
    private int indexInGroup() {
        // A linear scan by identity; the 0 fallback makes a bank missing from its own list read
        // the first share.
        List<CapacitorBankBE> members = group();
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i) == this) {
                return i;
            }
        }
        return 0;
    }

    // Where THIS bank sits in its column of the group: bottom, middle, top,
    // or an isolated single.
    public CapacitorBankBlock.Segment segment() {
        if (level == null) {
            return CapacitorBankBlock.Segment.SINGLE;
        }
        List<CapacitorBankBE> members = group();
        boolean above = false;
        boolean below = false;
        for (CapacitorBankBE b : members) {
            BlockPos p = b.getBlockPos();
            // Only members in the same vertical column count, so horizontal neighbours never
            // change the segment.
            if (p.getX() != worldPosition.getX() || p.getZ() != worldPosition.getZ()) {
                continue;
            }
            // Only the direct neighbours at y+1 and y-1 matter, so where a partition boundary cuts
            // a column each side shows its own top and bottom.
            if (p.getY() == worldPosition.getY() + 1) {
                above = true;
            } else if (p.getY() == worldPosition.getY() - 1) {
                below = true;
            }
        }
        if (above && below) {
            return CapacitorBankBlock.Segment.MIDDLE;
        }
        if (above) {
            return CapacitorBankBlock.Segment.BOTTOM;
        }
        if (below) {
            return CapacitorBankBlock.Segment.TOP;
        }
        return CapacitorBankBlock.Segment.SINGLE;
    }

    // Push up to maxReceive FE into the group. Returns what the group
    // accepted. Energy pours bottom-up in order, each block up to its share
    // of the group capacity.
    private int distribute(int maxReceive, boolean simulate) {
        List<CapacitorBankBE> group = group();
        // A snapshot in member order. The fill call updates this array in place and only the
        // write-back touches the banks, so a simulated call leaves every bank unchanged.
        int[] levels = readEnergies(group);
        // Shares are recomputed per call from the live member count, the same way ownCapacity
        // derives them.
        int accepted = FeStackFill.fillBottomUp(
                levels, FeBankMerge.shareCapacity(FeBankMerge.capacity(group.size(), blockCapacity(), mergeExponent()), group.size()), maxReceive);
        if (!simulate && accepted > 0) {
            writeEnergies(group, levels);
            // The whole accepted amount is credited to the bank whose view was called, not to the
            // members that received it; the controller sums every member anyway.
            this.inAccumulator += accepted;
        }
        return accepted;
    }

    // Pull up to maxExtract FE out of the group, top-down. Returns what was
    // provided.
    private int drain(int maxExtract, boolean simulate) {
        List<CapacitorBankBE> group = group();
        int[] levels = readEnergies(group);
        // Draining needs no share table, and nothing in this method reads the reserve rank.
        int provided = FeStackFill.drainTopDown(levels, maxExtract);
        if (!simulate && provided > 0) {
            writeEnergies(group, levels);
            this.outAccumulator += provided;
        }
        return provided;
    }

    /**
     * Copies energies in list order so that index i maps back to group.get(i) in writeEnergies.
     */
    private static int[] readEnergies(List<CapacitorBankBE> group) {
        int[] levels = new int[group.size()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = group.get(i).energy;
        }
        return levels;
    }

    private static void writeEnergies(List<CapacitorBankBE> group, int[] levels) {
        for (int i = 0; i < levels.length; i++) {
            CapacitorBankBE bank = group.get(i);
            // Only members whose value changed are marked dirty, which limits saves to banks whose
            // FE moved.
            if (bank.energy != levels[i]) {
                bank.energy = levels[i];
                bank.setChanged();
            }
        }
    }

    // Server tick: clamps this block's energy to its share, totals the
    // group's flow on the render controller, syncs clients when values moved
    // enough, and updates the LED block state. Emptiness and fullness
    // changes always count as a significant move.
    public void tick() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Everything below is server-only; clients rely on the synced fields and on the block
        // state set here.
        int capacity = ownCapacity();
        // Trims energy that no longer fits, for example after the group shrank or the configured
        // capacity fell; the excess is dropped, not moved.
        if (this.energy > capacity) {
            this.energy = capacity;
            this.setChanged();
        }
        // One place totals the whole pool's flow per tick: the render
        // controller collects and resets every member's buffers.
        if (isRenderController()) {
            // Members' buffers are zeroed here, so flow added after the controller's tick is
            // counted on the next one.
            int inThisTick = 0;
            int outThisTick = 0;
            for (CapacitorBankBE bank : group()) {
                inThisTick += bank.inAccumulator;
                outThisTick += bank.outAccumulator;
                bank.inAccumulator = 0;
                bank.outAccumulator = 0;
            }
            // Example: starting from 0 with a steady 100 FE per tick, the filtered value runs 25,
            // 43.75, about 57.8, and approaches 100; once input stops it loses a quarter each
            // tick.
            chargeInFiltered = chargeInFiltered * 0.75F + (inThisTick * 0.25F);
            chargeOutFiltered = chargeOutFiltered * 0.75F + (outThisTick * 0.25F);
            // Rounded up with a 0.001 slack, so 0.2 reads as 1 FE/t and a decaying trickle keeps
            // showing at least 1 until it falls to 0.001 or below.
            chargeIn = roundUpAwayFromZero(chargeInFiltered);
            chargeOut = roundUpAwayFromZero(chargeOutFiltered);
        }
        // Example: a share of 1,024,000 FE gives a threshold of 32,000 FE; shares under 32 FE use
        // 1.
        int syncThreshold = Math.max(1, capacity / 32);
        // Crossing zero or reaching full counts whatever the threshold is, so clients learn
        // promptly that a bank became empty or full.
        boolean energySignificant = Math.abs(energy - lastSyncedEnergy) >= syncThreshold
            || (energy == 0) != (lastSyncedEnergy == 0)
            || (energy >= capacity) != (lastSyncedEnergy >= capacity);
        // The flow feeds the goggle readout, so a trickle that stays under the
        // energy threshold still syncs when the rate moves noticeably.
        boolean rateSignificant = isRenderController() && (rateMoved(chargeIn, lastSyncedIn)
            || rateMoved(chargeOut, lastSyncedOut));
        boolean changed = energySignificant || rateSignificant;
        // Counts up to the interval and stops there, so the value only means the bank is ready to
        // sync again.
        if (ticksSinceSync < SYNC_INTERVAL_TICKS) {
            ticksSinceSync++;
        }
        // All four snapshots are taken together so that the next comparison starts from exactly
        // what the client was sent.
        if (syncedCapacity != capacity || (changed && ticksSinceSync >= SYNC_INTERVAL_TICKS)) {
            syncedCapacity = capacity;
            lastSyncedEnergy = energy;
            lastSyncedIn = chargeIn;
            lastSyncedOut = chargeOut;
            ticksSinceSync = 0;
            // setChanged keeps the new snapshots saved, and the block update sends the full tag
            // built by getUpdateTag.
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
        // Drive the visible LEVEL and SEGMENT block state from the group's
        // fill.
        BlockState state = getBlockState();
        if (!state.hasProperty(CapacitorBankBlock.LEVEL) || !state.hasProperty(CapacitorBankBlock.SEGMENT)) {
            return;
        }
        // Every member computes the same group fill, so a group lights alike, although each member
        // keeps its own hysteresis state.
        float levelF = groupFillFraction() * LED_SEGMENTS;
        // Rounded rather than floored, so a group at 60% shows round(4.8) = 5 lit segments.
        int lit = Mth.clamp(Math.round(levelF), 0, LED_SEGMENTS);
        // Hysteresis: a fill hovering near an LED edge needs to move past it
        // by a margin before the lit count changes.
        if (lastLedLevel >= 0 && Math.abs(levelF - lastLedLevel) < 0.65F) {
            lit = lastLedLevel;
        }
        lastLedLevel = lit;

        CapacitorBankBlock.Segment segment = segment();
        // Both properties are written in one setBlock and only when either differs, since each
        // UPDATE_ALL call notifies neighbours and clients.
        if (state.getValue(CapacitorBankBlock.LEVEL) != lit
                || state.getValue(CapacitorBankBlock.SEGMENT) != segment) {
            level.setBlock(worldPosition,
                state.setValue(CapacitorBankBlock.LEVEL, lit)
                     .setValue(CapacitorBankBlock.SEGMENT, segment),
                Block.UPDATE_ALL);
        }

        // Also resync on the stored FE, quantised to 64 FE steps.
        syncReadout(energy / 64);
    }

    // LED count (0-8) for this block's own fill; any stored energy lights at
    // least one.
    public int ledLevel() {
        int capacity = ownCapacity();
        if (energy <= 0 || capacity <= 0) {
            return 0;
        }
        // Uses this block's own share, not the group fill that drives LEVEL. The long cast keeps
        // energy * 8 from overflowing int above about 268 million FE. Example: 1 FE of a 1,024,000
        // share truncates to 0 and is raised to 1.
        return Math.max(1, Math.min(LED_SEGMENTS, (int) ((long) energy * LED_SEGMENTS / capacity)));
    }

    private int lastSyncedReadout = Integer.MIN_VALUE;
    /**
     * Counts ticks since the readout last caused an update; at 20 an update is sent even if
     * nothing moved.
     */
    private int ticksSinceReadoutSync;

    // --- Battery Controller communication --------------------------------
    // Each bank stores the settle outlook its manager last stamped on it,
    // plus the gameTime that stamp expires, so an un-tended bank forgets its
    // management on its own. The goggles read these back.
    private int managedSettlePct = -1;
    /**
     * -1 stands for no projection; only values above 0 are shown as a time to full.
     */
    private int managedFullTicks = -1;
    /**
     * Long.MIN_VALUE means never stamped, so isManaged stays false until a stamp arrives.
     */
    private long managedUntil = Long.MIN_VALUE;
    // Client-side state, synced so the goggles on a client can show them.
    private boolean syncedManaged;
    private int syncedManagedSettle = -1;
    private int syncedManagedFull = -1;

    // A Battery Controller stamps its outlook for the bank here. The stamp
    // carries an expiry, so a controller that stops stamping simply stops
    // managing. The stamp is applied uniformly to the whole pool.
    public void acceptManagerOutlook(int settlePct, int fullTicks, long expiry) {
        // Stamps made on a client are ignored, so the outlook is only ever stored on the server.
        if (level == null || level.isClientSide()) {
            return;
        }
        List<CapacitorBankBE> pool = group();
        // The empty-pool fallback still stores the stamp on this bank if group() returned no
        // members.
        for (CapacitorBankBE bank : pool.isEmpty() ? List.of(this) : pool) {
            bank.managedSettlePct = settlePct;
            bank.managedFullTicks = fullTicks;
            bank.managedUntil = expiry;
        }
    }

    // Whether a Battery Controller's stamp is still valid. Live
    // (expiry-aware) on the server; synced on the client.
    public boolean isManaged() {
        if (level != null && level.isClientSide()) {
            return syncedManaged;
        }
        // The expiry is inclusive: a stamp with expiry T still counts during tick T.
        return level != null && level.getGameTime() <= managedUntil;
    }

    // The percentage the controller expects the bank to settle at, or -1 if
    // unmanaged.
    public int managedSettlePct() {
        if (level != null && level.isClientSide()) {
            return syncedManagedSettle;
        }
        // After expiry the stored values remain but are masked as -1.
        return isManaged() ? managedSettlePct : -1;
    }

    // Projected ticks until the bank is full, or -1 if unmanaged.
    public int managedFullInTicks() {
        if (level != null && level.isClientSide()) {
            return syncedManagedFull;
        }
        return isManaged() ? managedFullTicks : -1;
    }

    // Sends a block update when the quantised readout moved by at least 1/32
    // of its size, or at least every 20 ticks.
    private void syncReadout(int readout) {
        ticksSinceReadoutSync++;
        // Example: 6,400 FE reads 100, so an update is sent once the readout moves by 3 (about 192
        // FE) or after 20 ticks.
        int changeThreshold = Math.max(1, Math.abs(readout) / 32);
        // The counter resets only when an update is actually sent.
        if (Math.abs(readout - lastSyncedReadout) < changeThreshold
                && ticksSinceReadoutSync < 20) {
            return;
        }
        lastSyncedReadout = readout;
        ticksSinceReadoutSync = 0;
        // The method does not check the side itself, so the send is guarded here.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saving and client sync share this format, so the manager outlook computed on the server
        // reaches clients through Mgr, MgrSet and MgrFull.
        tag.putInt("Energy", energy);
        tag.putInt("Cap", syncedCapacity);
        tag.putInt("InRate", chargeIn);
        tag.putInt("OutRate", chargeOut);
        // Rate stores in minus out; loadAdditional falls back to it only when both InRate and
        // OutRate are absent.
        tag.putInt("Rate", chargeIn - chargeOut);
        tag.putInt("Rank", reserveRank);
        // These call the server getters, so an expired stamp is saved as unmanaged with -1 values.
        tag.putBoolean("Mgr", isManaged());
        tag.putInt("MgrSet", managedSettlePct());
        tag.putInt("MgrFull", managedFullInTicks());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Negative saved energy is raised to 0, and a loaded capacity is kept at least 1.
        energy = Math.max(0, tag.getInt("Energy"));
        if (tag.contains("Cap")) {
            syncedCapacity = Math.max(1, tag.getInt("Cap"));
        }
        if (tag.contains("InRate") || tag.contains("OutRate")) {
            chargeIn = Math.max(0, tag.getInt("InRate"));
            chargeOut = Math.max(0, tag.getInt("OutRate"));
        } else {
            // A tag carrying only Rate is split by sign: +50 gives in 50 and out 0; -50 gives in 0
            // and out 50.
            int legacyNetRate = tag.getInt("Rate");
            chargeIn = Math.max(0, legacyNetRate);
            chargeOut = Math.max(0, -legacyNetRate);
        }
        // Seeding the filters from the loaded rates keeps the smoothed rate from restarting at 0
        // after a load.
        chargeInFiltered = chargeIn;
        chargeOutFiltered = chargeOut;
        // A missing Rank restores the default 5; a present value is clamped.
        reserveRank = tag.contains("Rank") ? FeReserve.clamp(tag.getInt("Rank")) : 5;
        // The live server stamp (managedUntil) is not restored from a save, so after a reload
        // management resumes only when a controller stamps again.
        syncedManaged = tag.getBoolean("Mgr");
        syncedManagedSettle = tag.contains("MgrSet") ? tag.getInt("MgrSet") : -1;
        syncedManagedFull = tag.contains("MgrFull") ? tag.getInt("MgrFull") : -1;
    }

    // Filtered FE/t flowing into the group.
    public int chargeFePerTick() {
        // On a client this reads the chargeIn synced by whichever bank is first in the
        // client-built group.
        List<CapacitorBankBE> group = group();
        // The filtered rate lives on the render controller, the group's first
        // member.
        return group.isEmpty() ? chargeIn : group.get(0).chargeIn;
    }

    // Filtered FE/t flowing out of the group — the other side of the same
    // number, counted separately so neither can cancel the other.
    public int dischargeFePerTick() {
        List<CapacitorBankBE> group = group();
        return group.isEmpty() ? chargeOut : group.get(0).chargeOut;
    }

    // Net group charge rate.
    public int chargeRatePerTick() {
        // Example: 120 in and 80 out give +40 FE/t.
        return chargeFePerTick() - dischargeFePerTick();
    }

    // Ticks until the group fills or empties at its current net rate, or -1
    // when it is steady or already full/empty in that direction.
    public int enduranceTicks() {
        // Example: 10,000 FE of room at a net +40 FE/t gives 250 ticks; the division truncates, so
        // less than one tick's worth of room reads 0.
        int rate = chargeRatePerTick();
        if (rate > 0) {
            int room = groupCapacity() - groupEnergy();
            return room <= 0 ? -1 : room / rate;
        }
        if (rate < 0) {
            int energy = groupEnergy();
            return energy <= 0 ? -1 : energy / (-rate);
        }
        return -1;
    }

    // Ticks until the held FE runs out at the current discharge rate, or -1
    // when the group is idle or net-charging (it will not empty on its own).
    public int runtimeTicks() {
        // Unlike enduranceTicks, an empty group that is draining returns 0 instead of -1.
        int rate = chargeRatePerTick();
        if (rate >= 0) {
            return -1;
        }
        int energy = groupEnergy();
        return energy <= 0 ? 0 : energy / (-rate);
    }

    /**
     * The 0.001 slack keeps values a hair over a whole number, such as 3.0005, from rounding up to
     * 4; negative values are handled in mirror image.
     */
    private static int roundUpAwayFromZero(float value) {
        if (value > 0.0F) {
            return (int) Math.ceil(value - 0.001F);
        }
        if (value < 0.0F) {
            return (int) Math.floor(value + 0.001F);
        }
        return 0;
    }

    /**
     * Example: going from 160 to 170 counts, since the threshold is 170 / 16 = 10; going from 160
     * to 169 does not, since the threshold is 10 and the change is 9.
     */
    private static boolean rateMoved(int current, int synced) {
        if (current == synced) {
            return false;
        }
        // Crossing the moving/idle boundary is always worth one corrective
        // sync. Beyond that, only a >=1/16 relative move counts.
        if ((current == 0) != (synced == 0)) {
            return true;
        }
        return Math.abs(current - synced) >= Math.max(1, Math.abs(current) / 16);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full save data, so clients receive energy, rates, rank and
        // manager fields in one tag.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla packet is built from getUpdateTag, so every block update carries the same
        // keys.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Skips the base handling and loads the fields directly from the tag.
        loadAdditional(tag, registries);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Only this bank drops the cached group; other members keep the old list, including this
        // bank, until it goes stale at the next tick.
        group = null;
    }

    // Covers the whole group's bounding box, so rendering is not culled when
    // this block's own position leaves the view.
    public AABB getRenderBoundingBox() {
        BlockPos min = structureMin();
        BlockPos max = structureMax();
        // AABB maxima are exclusive edges, so one is added on each axis to enclose the last
        // blocks.
        return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1.0D, max.getY() + 1.0D, max.getZ() + 1.0D);
    }

    // Reports the whole pool, not just this block.
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // These getters compute live on a server and read synced fields on a client.
        int stored = groupEnergy();
        int capacity = groupCapacity();
        int size = groupSize();
        int in = chargeFePerTick();
        int out = dischargeFePerTick();
        tooltip.add(FeGoggle.title("Capacitor Bank"));
        tooltip.add(FeGoggle.stored(stored, capacity));
        tooltip.add(FeGoggle.chargeFlow(in - out));
        // Both sides, not just the net, when energy flows both ways.
        if (in > 0 && out > 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "In %,d FE/t, out %,d FE/t", in, out)));
        }
        // When a Battery Controller manages the bank, show its outlook instead
        // of the plain "full/empty in ~X" estimate.
        if (isManaged()) {
            int fullTicks = managedFullInTicks();
            int settlePct = managedSettlePct();
            // A positive time to full wins; otherwise a settle percentage of 0 or more is shown;
            // with neither, only the managed note appears.
            String managed = fullTicks > 0
                ? "Managed by a Battery Controller: full in ~" + FeGoggle.time(fullTicks)
                : settlePct >= 0
                    ? "Managed by a Battery Controller: settles near " + settlePct + "%"
                    : "Managed by a Battery Controller";
            tooltip.add(FeGoggle.dim(managed));
        } else {
            // Time to full when net charging, to empty when net draining.
            int endurance = enduranceTicks();
            if (endurance > 0) {
                // Endurance is positive only when the net rate is nonzero, so in > out tells
                // charging apart from draining here.
                String when = in > out
                    ? "Full in ~" + FeGoggle.time(endurance)
                    : "Empty in ~" + FeGoggle.time(endurance);
                tooltip.add(FeGoggle.dim(when));
            }
        }
        // Pooling note, detailed view (sneak) only.
        if (isPlayerSneaking && size > 1) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Pooled across %d blocks, fills bottom up", size)));
        }
        // The group's reserve rank is stored state the renderer does not
        // echo, so without this line the setting is invisible on the ground.
        int rank = groupReserveRank();
        // Rank 1 is drawn in gold and every other rank in gray.
        tooltip.add(Component.literal("    ")
            .append(Component.literal(FeReserve.describe(rank))
                .withStyle(rank == 1 ? ChatFormatting.GOLD : ChatFormatting.GRAY)));
        // The sneak view replaces the more-info hint with a note chosen by
        // CarriedReadout.active().
        if (isPlayerSneaking) {
            // While a bank is carried, its rank can only be changed once it is
            // back on the ground.
            tooltip.add(Component.literal("    ")
                .append(Component.literal(CarriedReadout.active()
                    ? "Carried: rank is set on the ground"
                    : "Wrench to change rank")
                    .withStyle(ChatFormatting.DARK_GRAY)));
        } else {
            tooltip.add(FeGoggle.more());
        }
        return true;
    }

    // A group's members and the game tick the group was built on.
    private static final class BankGroup {
        /**
         * Shared by every member of the partition, without copying.
         */
        private final List<CapacitorBankBE> members;
        /**
         * Compared with the current game time in group(); any other tick forces a rebuild.
         */
        private long builtTick;

        BankGroup(List<CapacitorBankBE> members, long builtTick) {
            this.members = members;
            this.builtTick = builtTick;
        }
    }

    /**
     * Holds no state; every call goes through the owning bank's methods, so it follows the group
     * as it is at call time.
     */
    private final class BankEnergyView implements IEnergyStorage, FeReserve {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // The request is capped at the transfer rate first, and distribute then returns only
            // what fit.
            return distribute(Math.min(toReceive, transferRate()), simulate);
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return drain(Math.min(toExtract, transferRate()), simulate);
        }

        @Override
        public int getEnergyStored() {
            return groupEnergy();
        }

        @Override
        public int getMaxEnergyStored() {
            return groupCapacity();
        }

        @Override
        public boolean canExtract() {
            // This view never closes either direction; per-call limits come from transferRate in
            // the two methods above.
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        // The group's lowest rank, so every block of the group reports the
        // same reserve floor.
        @Override
        public int reserveRank() {
            return groupReserveRank();
        }

        // The pool's identity: the position of the group's first member, or
        // this block's own position if the group is empty.
        @Override
        public long reservePoolKey() {
            List<CapacitorBankBE> reservoir = group();
            // Every member reports the first member's position, so the whole group shares one key.
            return reservoir.isEmpty() ? worldPosition.asLong() : reservoir.get(0).getBlockPos().asLong();
        }
    }
    /**
     * Created once per bank during construction; energyHandle always returns this instance.
     */
    private final IEnergyStorage energyView = new BankEnergyView();

}
