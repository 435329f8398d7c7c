/*
 * Runs a chunk-holding station: it keeps an ordered list of picked chunks and holds tickets for a
 * leading run of them whose length is `held`. FE arrives only through the receive-only energy
 * view, capped by an intake budget, and fills a CrownHold. Each server tick the hold's verdict
 * grows or drops that run. Periodic passes re-check ownership and region through CrownRegistry,
 * refresh tickets, sample which held chunks tick, and reshape a lattice of structure blocks sized
 * by `held`. The result is composed into a CrownState and synced under a throttle. Two wire studs
 * join the station to boards and other terminals, whose feeds are folded into a CrownBoard for
 * pick checks and goggles.
 */
package com.alsator.blockentity;

import com.alsator.block.SparkCrownBlock;
import com.alsator.block.SparkCrownStructureBlock;
import com.alsator.chunkloader.CrownConfig;
import com.alsator.chunkloader.CrownRegistry;
import com.alsator.chunkloader.CrownTickets;
import com.alsator.chunkloader.client.CrownSounds;
import com.alsator.chunkloader.core.CrownBoard;
import com.alsator.chunkloader.core.CrownHold;
import com.alsator.chunkloader.core.CrownLaw;
import com.alsator.chunkloader.core.CrownPicks;
import com.alsator.chunkloader.core.CrownPlan;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.core.CrownState;
import com.alsator.chunkloader.core.CrownStuds;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeFeeds;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeIntakeBudget;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.FeStationFeed;
import com.alsator.power.FeStationLoad;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduReason;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Acts at once as a grid member, a managed load, a two-stud wire terminal and a station load that
 * boards report to; its managed priority starts at CRITICAL.
 */
public class SparkCrownBE extends SmartBlockEntity
        implements FeGridMember, FeManagedLoad, FeWireTerminal, FeStationLoad, IHaveGoggleInformation {

    /**
     * Ticket refresh interval for held chunks: 40 ticks, two seconds at 20 ticks per second.
     */
    private static final int HEARTBEAT_TICKS = 40;
    /**
     * Interval between look() passes, which re-decide the blocking reason and the registry entry.
     */
    private static final int LOOK_TICKS = 20;
    /**
     * Interval between samples of which held chunks are ticking.
     */
    private static final int TICKING_TICKS = 10;

    /**
     * Ordered chunk picks as packed ChunkPos longs. Only the prefix picks[0..held) carries
     * tickets, so held never exceeds picks.size(), and after firstTick the station's own chunk
     * sits at index 0.
     */
    private final LongArrayList picks = new LongArrayList();
    private int held;
    /**
     * Energy store and phase; step() turns it into the grow, hold or release verdict each tick.
     */
    private final CrownHold hold = new CrownHold();
    @Nullable
    private UUID owner;
    private String ownerName = "";

    /**
     * Index 0 is stud A and index 1 is stud B; null means the stud has no wire.
     */
    private final BlockPos[] studLink = new BlockPos[2];
    private final WireTier[] studTier = {WireTier.COPPER, WireTier.COPPER};
    /**
     * Kind codes from kindAt for each stud's far end, 0 for an empty stud; FeFeeds.homeSlot reads
     * them to choose the home link.
     */
    private final int[] studKind = {0, 0};
    /**
     * Set once the kinds have been read, so homeLink reads them lazily at most once before the
     * first tick does.
     */
    private boolean studKindsRead;
    /**
     * Home slot recorded when a network was adopted; MIN_VALUE cannot match any slot, so
     * readStudKinds notices the first real slot.
     */
    private int adoptedHome = Integer.MIN_VALUE;


    /**
     * Caps FE accepted per game tick at transferRate().
     */
    private final FeIntakeBudget intake = new FeIntakeBudget();
    /**
     * Priority, lock, shed and forced-off state set by power management.
     */
    private final FeManagedState managed = new FeManagedState();

    /**
     * Count of ticket refresh rounds, saved and synced in the crown.
     */
    private int heartbeat;
    @Nullable
    private FeWireNetwork network;

    /**
     * False until firstTick has run after this block entity was created or loaded.
     */
    private boolean ticked;
    private int sinceHeartbeat;
    /**
     * Starting at LOOK_TICKS makes the counter reach the threshold at once; setOwner and
     * setManagedLock reset it to this value to force a look on the next tick.
     */
    private int sinceLook = LOOK_TICKS;   // look on the first tick
    private int sinceTicking;

    private boolean formDue = true;       // shape the lattice on the first tick

    /**
     * Why the station may not hold; only NONE lets hold.step acquire.
     */
    private CrownState.Reason block = CrownState.Reason.NONE;
    /**
     * Packed position of the station that holds this region, or 0 when none does.
     */
    private long otherStation;
    private int ownerTotal;

    /**
     * Number of lattice cells that fit, from CrownPlan.formCount.
     */
    private int form;
    /**
     * First lattice cell that cannot be placed, with the id of what occupies it; both empty when
     * everything fits.
     */
    @Nullable
    private CrownPlan.Cell blockingCell;
    private String blockingId = "";

    /**
     * Bit i is set when picks[i] is held and ticking; only the first 32 picks fit in the int.
     */
    private int tickingMask;

    /**
     * Draw reported to the grid for the current tick: the draw of what was held when the tick
     * began.
     */
    private int measuredDraw;

    /**
     * True only while giveBack is setting a cell to air, and exposed through isReleasing.
     */
    private boolean releasing;

    /**
     * Unmodifiable list of the non-null studs, rebuilt whenever the studs change.
     */
    private List<BlockPos> wireList = List.of();

    /**
     * Countdowns used by sync(): syncCooldown spaces packets apart and numbersCooldown times the
     * resend of live numbers.
     */
    private int syncCooldown;
    private int numbersCooldown;
    /**
     * Last crown sent to clients, compared through discrete() to detect milestone changes.
     */
    private CrownState lastSent = CrownState.EMPTY;

    /**
     * Latest feed from up to two boards, one slot each.
     */
    private final FeStationFeed[] boardFeeds = new FeStationFeed[2];

    /**
     * Board discrete string included in the last packet.
     */
    private String lastBoardSent = "";

    /**
     * Client side only: board summary unpacked from the last packet, NONE when the packet had
     * none.
     */
    private CrownBoard clientBoard = CrownBoard.NONE;
    /**
     * Crown composed on the server each tick; on the client it is the one unpacked from the
     * packet.
     */
    private CrownState crown = CrownState.EMPTY;


    /**
     * Receive-only FE face of the station; what it accepts goes into the hold, never into a
     * separate buffer.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            // The client side, and zero or negative offers, take nothing.
            if (level == null || level.isClientSide() || amount <= 0) return 0;
            CrownLaw law = CrownConfig.law();
            // Store depth grows with the number of picks; the draw is what the currently held
            // chunks cost.
            long depth = law.storeCapacity(picks.size());
            long draw = law.totalDraw(held);

            // Take at most the room left in the hold and what the intake budget still
            // allows this tick; a simulation stores and spends nothing.
            long now = level.getGameTime();
            int rate = transferRate();
            // The cast is in range because the minimum includes the int amount. Example: offered
            // 500, room 300, budget left 200, so 200 is taken.
            int take = (int) Math.min(Math.min(amount, hold.room(depth, draw)), intake.remaining(rate, now));
            if (take > 0 && !simulate) {
                hold.accept(take, depth, draw);
                intake.spend(rate, now, take);
                // Marks the block entity for saving, since the stored energy changed.
                setChanged();
            }
            // Clamps to zero in case room or remaining budget came back negative.
            return Math.max(0, take);
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // The hold's long store is clamped to the int range FE storage reports.
            return (int) Math.min(Integer.MAX_VALUE, hold.stored());
        }

        @Override
        public int getMaxEnergyStored() {
            CrownLaw law = CrownConfig.law();
            // Example: a store capacity of 1000 plus a held draw of 50 gives 1050, but with 1200
            // stored the reported maximum is 1200.
            long capacity = law.storeCapacity(picks.size()) + law.totalDraw(held); // room to fill, never below what it carries
            return (int) Math.min(Integer.MAX_VALUE, Math.max(capacity, hold.stored()));
        }

        @Override
        public boolean canExtract() {
            // Nothing can be pulled out through this view.
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public SparkCrownBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Default priority; read() replaces it when a saved Tier is present.
        managed.setPriority(FePriority.CRITICAL);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /**
     * Falls back to SOUTH when the block state has no FACING property.
     */
    public Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(SparkCrownBlock.FACING)
                ? state.getValue(SparkCrownBlock.FACING)
                : Direction.SOUTH;
    }

    public Direction backFace() {
        return facing().getOpposite();
    }

    /**
     * A null side accepts, so unsided queries see the storage; otherwise only the back face does.
     */
    public boolean takesPowerOn(@Nullable Direction side) {
        return side == null || side == backFace();
    }

    public CrownState crown() {
        return crown;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    /**
     * Copies the picks into a fresh array, so callers cannot change the list.
     */
    public long[] picks() {
        return picks.toLongArray();
    }

    /**
     * Shifting by 4 floors division by 16, so block x = -1 falls in chunk -1, not 0.
     */
    public long ownChunk() {
        return ChunkPos.asLong(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
    }

    public boolean isReleasing() {
        return releasing;
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && level.isClientSide()) {
            CrownSounds.tick(this);
            return;
        }
        if (!(level instanceof ServerLevel server)) return;


        // Must come before the rebuild: it may invalidate the network when the home stud changed,
        // and the rebuild then follows in the same tick.
        readStudKinds();
        // A missing or dirty network is rebuilt starting from this terminal before it is solved.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);

        long now = level.getGameTime();
        // Outside active power management any shed flag is cleared.
        if (network == null || !network.isPduManaged(now)) setManagedShed(false);

        CrownLaw law = CrownConfig.law();
        if (!ticked) {
            // Runs once after the block entity appears, before the first verdict, so picks and
            // tickets are consistent first.
            firstTick(server, law);
            ticked = true;
        }

        if (++sinceLook >= LOOK_TICKS) {
            sinceLook = 0;
            look(server, law);
        }

        int before = held;
        // The last argument lets the hold acquire only while nothing blocks the station.
        CrownHold.Verdict verdict = hold.step(held, picks.size(), law, block == CrownState.Reason.NONE);
        // Example: with 3 chunks held at the start, the grid sees totalDraw(3), even if a fourth
        // is acquired this tick; a RELEASE_ALL tick or nothing held reports 0.
        measuredDraw = before > 0 && verdict != CrownHold.Verdict.RELEASE_ALL ? law.totalDraw(before) : 0;
        switch (verdict) {
            case RELEASE_ALL -> releaseAll(server);
            // At most one chunk is acquired per tick, so the held run grows step by step.
            case ACQUIRE -> acquireNext(server);
            default -> {
            }
        }
        // A changed count reshapes the lattice and re-registers the station.
        if (held != before) {
            formDue = true;
            publish(server);
        }

        // Refresh the tickets of the held chunks (picks[0..held)) on the crown's own
        // clock, so none of them expires while the station keeps holding.
        if (held > 0 && ++sinceHeartbeat >= HEARTBEAT_TICKS) {
            sinceHeartbeat = 0;
            // Only the held prefix is refreshed; picks beyond held have no ticket.
            for (int i = 0; i < held; i++) CrownTickets.hold(server, worldPosition, picks.getLong(i));
            heartbeat++;
        }

        // Which held chunks are actually ticking and which are frozen.
        if (++sinceTicking >= TICKING_TICKS) {
            sinceTicking = 0;
            // Sampled every TICKING_TICKS ticks; the crown keeps the last sample in between.
            tickingMask = tickingMask(server);
        }

        if (formDue) {
            formDue = false;
            // formDue is cleared before reshaping, so a reshape runs at most once per tick however
            // many steps asked for it.
            reshape(server);
        }
        // The light level follows held, so it runs after the verdict.
        updateLight(law);

        // Compose after everything that decides the phase and the drawn number, so the
        // synced state is the crown the station is this tick.
        crown = state(law);
        sync();
        // Saved every tick, because the store, counters and crown change constantly.
        setChanged();
    }

    /**
     * Rebuilds picks so the own chunk is first, with no duplicates, at most maxPerStation entries
     * and only chunks in the station's region, then aligns tickets with the held prefix.
     */
    private void firstTick(ServerLevel server, CrownLaw law) {
        long own = ownChunk();
        int regionX = worldPosition.getX() >> 4;
        int regionZ = worldPosition.getZ() >> 4;
        LongArrayList legal = new LongArrayList();
        legal.add(own);
        for (int i = 0; i < picks.size(); i++) {
            long pos = picks.getLong(i);
            // The own chunk is already first, and repeated entries are skipped.
            if (pos == own || legal.contains(pos)) continue;
            // Later picks over the per-station limit are dropped, keeping the earliest ones.
            if (legal.size() >= law.maxPerStation()) continue;
            // Only picks still inside the station's region are kept.
            if (!CrownRegion.sameRegion(regionX, regionZ, CrownRegion.x(pos), CrownRegion.z(pos))) continue;
            legal.add(pos);
        }
        // Read before the list is cleared; the old held prefix counts only if it began with the
        // own chunk.
        boolean heldOwn = !picks.isEmpty() && picks.getLong(0) == own;
        picks.clear();
        picks.addAll(legal);
        // Otherwise held drops to 0 and acquisition restarts from the front.
        if (!heldOwn) held = 0;
        // Filtering may shorten the list; example: held 5 with only 3 legal picks leaves held at
        // 3.
        held = Math.min(held, picks.size());

        // Held chunks get their tickets again, and every other pick is released in case a ticket
        // survived.
        for (int i = 0; i < picks.size(); i++) {
            if (i < held) CrownTickets.hold(server, worldPosition, picks.getLong(i));
            else CrownTickets.release(server, worldPosition, picks.getLong(i));
        }
        look(server, law);
        // The look just ran, so the periodic one is pushed a full LOOK_TICKS away.
        sinceLook = 0;
        formDue = true;
    }

    private void look(ServerLevel level, CrownLaw law) {
        // The law's chunk count is live: drop picks beyond the current per-station limit.
        while (picks.size() > law.maxPerStation()) {
            // A trailing pick inside the held prefix loses its ticket first. Example: 6 picks, all
            // held, limit 4: index 5 is released (held 5), then index 4 (held 4).
            if (picks.size() - 1 < held) {
                CrownTickets.release(level, worldPosition, picks.getLong(picks.size() - 1));
                held = picks.size() - 1;
            }
            picks.removeLong(picks.size() - 1);
            formDue = true;
        }

        // Cleared each pass; only REGION_TAKEN sets it again.
        otherStation = 0L;
        CrownRegistry registry = CrownRegistry.get(level);
        String dim = CrownRegistry.dimensionOf(level);
        // Checks run in order: no owner, then on Sable or a plot chunk, then another station in
        // the region; the first to match wins and the station is unregistered.
        if (owner == null) {
            block = CrownState.Reason.NO_OWNER;
            registry.remove(dim, worldPosition.asLong());
        } else if (onSable()) {
            block = CrownState.Reason.ON_SABLE;
            registry.remove(dim, worldPosition.asLong());
        } else {
            // The predicate lets the registry ignore entries whose station is no longer at its
            // position.
            CrownRegistry.Station holder = registry.holderOf(dim,
                    CrownRegion.regionOf(worldPosition.getX() >> 4),
                    CrownRegion.regionOf(worldPosition.getZ() >> 4),
                    pos -> CrownRegistry.stationStillAt(level, pos));
            // The region belongs to another station; its position is kept for the messages.
            if (holder != null && holder.pos() != worldPosition.asLong()) {
                block = CrownState.Reason.REGION_TAKEN;
                otherStation = holder.pos();
            } else {
                // When allowed, the station registers or refreshes its own entry in the registry.
                block = managed.isForcedOff() ? CrownState.Reason.SWITCHED_OFF : CrownState.Reason.NONE;
                publish(level);
            }
        }
        // Refreshed every pass, since other stations of the same owner change the total.
        ownerTotal = registry.ownerTotal(owner);
        formDue = true;
    }

    /**
     * True when the station sits on a Sable sub-level or inside a plot chunk, either of which
     * blocks it.
     */
    private boolean onSable() {
        // On a Sable sub-level or on a plot chunk.
        return SableBridge.subLevelAccessOf(this) != null
                || CrownRegion.isPlotChunk(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
    }

    /**
     * Writes this station's current picks and held count into the registry for its dimension.
     */
    private void publish(ServerLevel level) {
        // A station refused by region or seated on Sable is never registered.
        if (owner == null || block == CrownState.Reason.REGION_TAKEN || block == CrownState.Reason.ON_SABLE) return;
        CrownRegistry.get(level).put(new CrownRegistry.Station(
                CrownRegistry.dimensionOf(level), worldPosition.asLong(),
                owner, CrownRegion.regionOf(worldPosition.getX() >> 4), CrownRegion.regionOf(worldPosition.getZ() >> 4),
                picks.toLongArray(), held));
    }

    /**
     * Tries to ticket the next unheld pick; nothing happens once every pick is held.
     */
    private void acquireNext(ServerLevel level) {
        if (held >= picks.size()) return;
        // `held` advances only once the ticket is really placed.
        if (CrownTickets.hold(level, worldPosition, picks.getLong(held))) held++;
    }

    /**
     * Releases the held prefix only; the pick list stays, so the station can grow back later.
     */
    private void releaseAll(ServerLevel level) {
        for (int i = 0; i < held; i++) CrownTickets.release(level, worldPosition, picks.getLong(i));
        held = 0;
    }

    /**
     * Bit i is set when held pick i ticks and allows natural spawning. Example: held 3 with picks
     * 0 and 2 ticking gives 0b101 = 5.
     */
    private int tickingMask(ServerLevel level) {
        int mask = 0;
        for (int i = 0; i < held && i < 32; i++) {
            long pos = picks.getLong(i);
            if (level.getChunkSource().isPositionTicking(pos)
                    && level.isNaturalSpawningAllowed(new ChunkPos(pos))) mask |= 1 << i;
        }
        return mask;
    }


    /**
     * Maps a lattice cell to world space: right runs clockwise of facing, up is vertical, front
     * runs along facing. Example: facing NORTH, cell (2,1,0) sits 2 blocks east and 1 up.
     */
    public BlockPos cellPos(CrownPlan.Cell cell) {
        Direction facing = facing();
        Direction up = facing.getClockWise();
        return worldPosition.relative(up, cell.right()).above(cell.up()).relative(facing, cell.front());
    }


    /**
     * Turns a parent step [right, up, front] into a world direction; the first non-zero of up,
     * then right, then front decides.
     */
    private Direction worldStep(int[] parent) {
        Direction facing = facing();
        if (parent[1] != 0) return parent[1] < 0 ? Direction.DOWN : Direction.UP;
        if (parent[0] != 0) {
            Direction up = facing.getClockWise();
            return parent[0] > 0 ? up : up.getOpposite();
        }
        return parent[2] > 0 ? facing : facing.getOpposite();
    }

    /**
     * A cell is free when it already holds this station's own structure block, or is replaceable
     * with no living entity inside.
     */
    private boolean cellFree(ServerLevel level, CrownPlan.Cell cell) {
        BlockPos pos = cellPos(cell);
        BlockState state = level.getBlockState(pos);
        if (isOwnCell(level, pos, state)) return true;
        if (!state.canBeReplaced()) return false;          // real, solid ground
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty();
    }

    /**
     * Only structure blocks whose master is this station count, so a neighbour's lattice is never
     * taken as this one's.
     */
    private boolean isOwnCell(ServerLevel level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof SparkCrownStructureBlock
                && worldPosition.equals(SparkCrownStructureBlock.master(level, pos, state));
    }


    private void reshape(ServerLevel level) {
        // How many cells fit now, given which positions are free.
        form = CrownPlan.formCount(held, c -> cellFree(level, c));

        CrownPlan.Cell blocked = CrownPlan.firstBlocked(held, c -> cellFree(level, c));
        blockingCell = blocked;
        // The blocker's id is kept for the crown and the goggle warning.
        blockingId = blocked == null ? "" : whatIsAt(level, cellPos(blocked));

        // Cells the current form needs.
        List<CrownPlan.Cell> want = CrownPlan.cellsFor(form);
        // Far cells first, so anything that hangs off a rung is always
        // already gone before the rung is.
        List<CrownPlan.Cell> ordered = new ArrayList<>(CrownPlan.cellsFor(25));
        Collections.reverse(ordered);

        // Shrinking first makes room: a cell that must not exist could otherwise
        // occupy a spot the form just surrendered.
        for (CrownPlan.Cell cell : ordered) {
            // Base cells and wanted cells stay, and only this station's own blocks are removed.
            if (cell.isBase() || want.contains(cell)) continue;
            BlockPos pos = cellPos(cell);
            if (isOwnCell(level, pos, level.getBlockState(pos))) giveBack(level, pos);
        }
        for (CrownPlan.Cell cell : want) {
            if (cell.isBase()) continue;
            BlockPos pos = cellPos(cell);
            // Cells already in place are left as they are.
            if (isOwnCell(level, pos, level.getBlockState(pos))) continue;
            // Each placed cell faces the direction of its parent step.
            level.setBlock(pos, ModBlocks.SPARK_CROWN_STRUCTURE.get().defaultBlockState()
                    .setValue(SparkCrownStructureBlock.FACING, worldStep(CrownPlan.parentStep(cell))), Block.UPDATE_ALL);
        }
    }

    /**
     * The finally block resets the flag even if setBlock throws.
     */
    private void giveBack(ServerLevel level, BlockPos pos) {
        releasing = true;
        try {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        } finally {
            releasing = false;
        }
    }

    /**
     * Clears the lattice using the facing it is given, not the current block state. It removes any
     * structure block at a lattice position without the master check reshape uses.
     */
    public void giveBackAllCells(ServerLevel level, Direction facing) {
        Direction up = facing.getClockWise();
        for (CrownPlan.Cell cell : CrownPlan.cellsFor(25)) {
            if (cell.isBase()) continue;
            BlockPos pos = worldPosition.relative(up, cell.right()).above(cell.up()).relative(facing, cell.front());
            if (level.getBlockState(pos).getBlock() instanceof SparkCrownStructureBlock) giveBack(level, pos);
        }
    }

    /**
     * A living entity at the position is named before the block, since either can block a cell.
     */
    private static String whatIsAt(ServerLevel level, BlockPos pos) {
        List<LivingEntity> alive = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos));
        if (!alive.isEmpty()) {
            return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(alive.get(0).getType()));
        }
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
    }

    /**
     * The block state is written only when the light level differs, so it is not rewritten every
     * tick.
     */
    private void updateLight(CrownLaw law) {
        BlockState state = getBlockState();
        if (!state.hasProperty(SparkCrownBlock.LIGHT) || level == null) return;
        int seen = law.lightLevel(held);
        if (state.getValue(SparkCrownBlock.LIGHT) != seen) {
            level.setBlock(worldPosition, state.setValue(SparkCrownBlock.LIGHT, seen), Block.UPDATE_ALL);
        }
    }


    /**
     * Asks CrownPicks whether the player may add or drop this chunk, applies the verdict to picks
     * and tickets, and pushes the new crown to clients at once.
     */
    public CrownPicks.Verdict togglePick(ServerPlayer player, long chunk) {
        if (!(level instanceof ServerLevel server)) return CrownPicks.Verdict.NO_OWNER;
        CrownLaw law = CrownConfig.law();
        CrownRegistry registry = CrownRegistry.get(server);
        // The request carries ownership, whether the station is usable (unblocked or only switched
        // off), both regions, the pick counts and the owner's total.
        CrownPicks.Verdict verdict = CrownPicks.toggle(new CrownPicks.Request(
                owner != null, owner != null && owner.equals(player.getUUID()),
                block == CrownState.Reason.NONE || block == CrownState.Reason.SWITCHED_OFF,
                worldPosition.getX() >> 4, worldPosition.getZ() >> 4,
                CrownRegion.x(chunk), CrownRegion.z(chunk),
                picks.contains(chunk), picks.size(),
                registry.ownerTotal(owner),
                // What the boards can carry, and how long their supply lasts.
                board(server.getGameTime()).pickCarry(), board(server.getGameTime()).pickShortIn()), law);
        if (verdict == CrownPicks.Verdict.PICK) {
            // Example: 3 of 3 held, so the new pick is ticketed at once and held becomes 4.
            // Otherwise it waits at the end for acquireNext.
            boolean wasFull = held > 0 && held == picks.size();
            picks.add(chunk);
            if (wasFull) {
                if (CrownTickets.hold(server, worldPosition, chunk)) held++;
            }
        } else if (verdict == CrownPicks.Verdict.DROP) {
            int index = picks.indexOf(chunk);
            // Removing a held pick shrinks the prefix without breaking it. Example: picks
            // [A,B,C,D] with 3 held, drop B: [A,C,D] with A and C held.
            if (index < held) { CrownTickets.release(server, worldPosition, chunk); held--; }
            picks.removeLong(index);
        }
        // Refusals change nothing; any change re-registers, recomposes the crown and sends it past
        // the sync throttle.
        if (verdict.changes()) {
            formDue = true;
            publish(server);
            ownerTotal = registry.ownerTotal(owner);
            crown = state(law);   // the screen and the wrench read the same crown
            syncCooldown = 0;
            sendData();
            setChanged();
        }
        return verdict;
    }

    public boolean hasPick(long chunk) {
        return picks.contains(chunk);
    }

    /**
     * Tells the player on the action bar what the toggle did.
     */
    public void announce(ServerPlayer player, CrownPicks.Verdict verdict) {
        CrownLaw law = CrownConfig.law();
        // Shown on the action bar.
        Component message = verdict.changes() ? pickMessage(verdict, law) : refusal(verdict, law);
        player.displayClientMessage(message, true);
    }


    /**
     * Only a real player with no current owner can claim; the fake player is refused explicitly.
     */
    public void claimIfUnowned(ServerPlayer player) {
        if (owner != null || !(level instanceof ServerLevel server)) return;
        if (player instanceof FakePlayer) return; // a dispenser is not a pick-holder
        claim(server, player);
    }

    private void claim(ServerLevel level, ServerPlayer player) {
        CrownLaw law = CrownConfig.law();
        CrownRegistry registry = CrownRegistry.get(level);
        int have = registry.ownerTotal(player.getUUID());
        // An empty station still counts as one. Example: 9 owned, limit 10, 3 picks: 9 + 3 > 10,
        // so the claim is refused.
        if (have + Math.max(1, picks.size()) > law.maxPerPlayer()) {
            player.displayClientMessage(Component.translatable(
                    "block.create_stats.spark_crown.player_full", have, law.maxPerPlayer()), true);
            return;
        }
        setOwner(player.getUUID(), player.getGameProfile().getName());
        // Looks right away, so the new owner sees the station's status without waiting.
        look(level, law);
        player.displayClientMessage(Component.translatable("block.create_stats.spark_crown.claimed"), true);
    }

    /**
     * A null name is stored as an empty string, and sinceLook is set so the next tick looks again.
     */
    public void setOwner(@Nullable UUID player, String name) {
        owner = player;
        ownerName = name == null ? "" : name;
        sinceLook = LOOK_TICKS;
        setChanged();
    }


    private Component summary(CrownLaw law) {
        // When every pick is held the summary shows the current draw and the next price; otherwise
        // it shows what all picks would cost.
        int cost = law.totalDraw(held);
        return held == picks.size()
                ? Component.translatable("block.create_stats.spark_crown.summary",
                held, picks.size(), fmt(cost), fmt(law.nextPrice(picks.size())))
                : Component.translatable("block.create_stats.spark_crown.summary_dark",
                held, picks.size(), fmt(law.totalDraw(picks.size())));
    }

    private Component pickMessage(CrownPicks.Verdict verdict, CrownLaw law) {
        // Outside a level the board is read at time 0.
        CrownBoard board = board(level == null ? 0L : level.getGameTime());
        // A new pick that is carried by the board but only paid from the banks is
        // announced with that warning in front of the summary.
        if (verdict == CrownPicks.Verdict.PICK && board.covers() && board.onBanks()) {
            return board.shortIn() >= 0
                    ? Component.translatable("block.create_stats.spark_crown.pick_on_banks_short",
                            summary(law), duration(board.shortIn()))
                    : Component.translatable("block.create_stats.spark_crown.pick_on_banks", summary(law));
        }
        return summary(law);
    }


    /**
     * Converts ticks to seconds; a minute or more rounds to the nearest minute. Example: 1800
     * ticks = 90 s gives (90+30)/60 = 2 minutes, while 89 s gives 1.
     */
    private static Component duration(int ticks) {
        int seconds = Math.max(0, ticks) / 20;
        return seconds >= 60
                ? Component.translatable("block.create_stats.spark_crown.minutes", (seconds + 30) / 60)
                : Component.translatable("block.create_stats.spark_crown.seconds", seconds);
    }

    /**
     * Builds the refusal text for each verdict; verdicts without a case fall back to the summary.
     */
    private Component refusal(CrownPicks.Verdict verdict, CrownLaw law) {
        return switch (verdict) {
            case NO_OWNER -> Component.translatable("block.create_stats.spark_crown.refuse.no_owner");
            case NOT_OWNER -> Component.translatable("block.create_stats.spark_crown.refuse.not_owner", ownerName);
            case OUTSIDE_REGION -> Component.translatable("block.create_stats.spark_crown.refuse.outside_region");
            case STATION_DARK_FOR_GOOD -> Component.translatable(
                    "block.create_stats.spark_crown.refuse.blocked", reason(block, otherStation));
            case SABLE_PLOT -> Component.translatable("block.create_stats.spark_crown.refuse.sable");
            case OWN_CHUNK -> Component.translatable("block.create_stats.spark_crown.refuse.own_chunk");
            case STATION_FULL -> Component.translatable(
                    "block.create_stats.spark_crown.refuse.station_full", law.maxPerStation());
            case PLAYER_FULL -> Component.translatable(
                    "block.create_stats.spark_crown.player_full", ownerTotal, law.maxPerPlayer());
            // Which boards, how much they carry, and what this station would draw with
            // one more pick.
            case BOARD_CARRY -> {
                CrownBoard board = board(level == null ? 0L : level.getGameTime());
                yield Component.translatable("block.create_stats.spark_crown.refuse.board_carry",
                        studNames(board), fmt(board.carried()), picks.size() + 1,
                        fmt(law.totalDraw(picks.size() + 1)));
            }
            // How long until the supply runs short.
            case BOARD_SUPPLY -> Component.translatable("block.create_stats.spark_crown.refuse.board_supply",
                    duration(board(level == null ? 0L : level.getGameTime()).shortIn()));
            default -> summary(law);
        };
    }

    /**
     * Composes the full crown snapshot that is synced, saved into client packets and shown on
     * goggles.
     */
    private CrownState state(CrownLaw law) {
        long capacity = law.storeCapacity(picks.size());
        // Stud bitmask: 1 for A, 2 for B.
        int studs = (studLink[0] != null ? 1 : 0) | (studLink[1] != null ? 2 : 0);
        CrownState.Reason reason = block != CrownState.Reason.NONE ? block
                : held > 0 ? CrownState.Reason.NONE : CrownState.Reason.NO_POWER;
        CrownPlan.Cell cell = blockingCell;
        // Java masks int shift counts to 5 bits, so 1 << 32 would be 1; at 32 or more held the
        // mask is passed whole instead.
        return new CrownState(held, picks.size(), form,
                held >= 32 ? tickingMask : tickingMask & ((1 << held) - 1),
                hold.phase(),
                capacity <= 0 ? 0f : (float) Math.min(1.0, hold.stored() / (double) capacity),
                hold.stored(), capacity,
                law.totalDraw(held), law.totalDraw(picks.size()),
                (int) Math.min(Integer.MAX_VALUE, hold.lastArrived()),
                law.nextPrice(picks.size()),
                ownerTotal, law.maxPerStation(), law.maxPerPlayer(),
                studs,
                studLink[0] != null ? FeRates.wire(studTier[0]) : 0,
                studLink[1] != null ? FeRates.wire(studTier[1]) : 0,
                heartbeat, law.lightLevel(held),
                reason, otherStation,
                cell != null,
                cell == null ? 0 : cell.right(), cell == null ? 0 : cell.up(), cell == null ? 0 : cell.front(),
                blockingId,
                CrownRegion.regionOf(worldPosition.getX() >> 4), CrownRegion.regionOf(worldPosition.getZ() >> 4));
    }

    /**
     * Sends a packet when the discrete crown or board changes, or when the live numbers are due,
     * spacing packets at least two ticks apart.
     */
    private void sync() {
        // The boards' discrete state is part of what the screen shows, so a change
        // there counts like a change of the crown.
        String discreteBoard = level == null ? "" : board(level.getGameTime()).discrete();
        boolean discreteChanged = !discrete(crown).equals(discrete(lastSent))
                || !discreteBoard.equals(lastBoardSent);
        if (discreteChanged) {
            // A changed phase, price or count is sent now.
            syncCooldown = Math.min(syncCooldown, 2);
            numbersCooldown = 0;
        }
        // The live numbers are resent on a cadence: faster while riding, about once a
        // second otherwise.
        int cadence = crown.phase() == CrownHold.Phase.RIDING ? 4 : 20;
        // syncCooldown only counts down while something is due, so a plain numbers resend comes
        // cadence + 1 ticks after the last packet.
        boolean timedOut = --numbersCooldown <= 0;
        if ((timedOut || discreteChanged) && --syncCooldown <= 0) {
            syncCooldown = 2;
            numbersCooldown = cadence;
            lastSent = crown;
            lastBoardSent = discreteBoard;
            sendData();
        }
    }

    /**
     * Copy of a crown with the per-tick values zeroed, so equals() only sees milestone changes.
     */
    private static CrownState discrete(CrownState s) {
        // Everything that changes at a milestone, not every tick; the fill level,
        // stored energy and last arrival are zeroed out of the comparison.
        return new CrownState(s.held(), s.picked(), s.form(), s.tickingMask(), s.phase(),
                0f, 0L, 0L, s.drawFePerTick(), s.pickedDrawFePerTick(), 0, s.nextPriceFePerTick(),
                s.ownerTotal(), s.maxPerStation(), s.maxPerPlayer(),
                s.studs(), s.studARating(), s.studBRating(), s.heartbeat(), s.light(),
                s.reason(), s.otherStation(), s.blocked(), s.blockRight(), s.blockUp(), s.blockFront(),
                s.blockingId(), s.regionX(), s.regionZ());
    }


    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        CrownState c = crown;
        tooltip.add(FeGoggle.title(Component.translatable("block.create_stats.spark_crown")));

        // Status line: a real block wins over dark, riding or holding; NO_POWER is shown as dark
        // instead.
        if (c.reason() != CrownState.Reason.NONE && c.reason() != CrownState.Reason.NO_POWER) {
            tooltip.add(FeGoggle.bad(tr("goggle.blocked", reason(c.reason(), c.otherStation()).getString())));
        } else if (c.held() == 0) {
            tooltip.add(FeGoggle.bad(tr("goggle.dark", c.picked())));
        } else if (c.phase() == CrownHold.Phase.RIDING) {
            tooltip.add(FeGoggle.warn(tr("goggle.riding", c.held(), c.picked(),
                    String.format(Locale.ROOT, "%.1f", c.rideThroughSeconds()))));
        } else {
            tooltip.add(FeGoggle.ok(tr("goggle.holding", c.held(), c.picked())));
        }

        // The owner's total against the per-player limit.
        tooltip.add(FeGoggle.dim(tr("goggle.owner_total", c.ownerTotal(), c.maxPerPlayer())));

        // Draw line first, then intake against the draw.
        tooltip.add(FeGoggle.draw(c.drawFePerTick()));
        // Intake against the draw the station holds, or would hold.
        tooltip.add(FeGoggle.supplyDemand(c.intakeFePerTick(),
                c.held() > 0 ? c.drawFePerTick() : c.pickedDrawFePerTick()));

        // The price of the next pick, while there is room for one.
        if (c.picked() < c.maxPerStation()) {
            tooltip.add(FeGoggle.dim(tr("goggle.next", fmt(c.nextPriceFePerTick()))));
        }

        // A lit station with no reserve gets a warning instead of "0.0 s".
        if (c.held() > 0 && c.rideThroughSeconds() <= 0f) {
            tooltip.add(FeGoggle.warn(tr("goggle.store_none")));
        } else {
            tooltip.add(FeGoggle.dim(tr("goggle.store",
                    String.format(Locale.ROOT, "%.1f", c.held() > 0 ? c.rideThroughSeconds() : 0f),
                    fmt(c.storedFe()), fmt(c.capacityFe()))));
        }
        // A station dark only for lack of power gets the comeback hint.
        if (c.held() == 0 && c.reason() == CrownState.Reason.NO_POWER) {
            tooltip.add(FeGoggle.dim(tr("goggle.comeback")));
        }
        // Shortfall per tick while riding with too little intake.
        if (c.held() > 0 && c.intakeFePerTick() < c.drawFePerTick() && c.phase() == CrownHold.Phase.RIDING) {
            tooltip.add(FeGoggle.warn(tr("goggle.short", fmt(c.drawFePerTick() - c.intakeFePerTick()))));
        }

        // The region the station is anchored in, and the block range it covers.
        tooltip.add(FeGoggle.dim(tr("goggle.region", c.regionX(), c.regionZ(),
                CrownRegion.firstBlock(c.regionX()), CrownRegion.lastBlock(c.regionX()),
                CrownRegion.firstBlock(c.regionZ()), CrownRegion.lastBlock(c.regionZ()))));

        if (c.blocked()) {
            // The blocked cell is placed with this station's current facing.
            BlockPos at = cellPos(new CrownPlan.Cell(c.blockRight(), c.blockUp(), c.blockFront()));
            tooltip.add(FeGoggle.warn(tr("goggle.no_room",
                    nameOf(c.blockingId()), at.getX(), at.getY(), at.getZ())));
        }

        // The studs are shown with their wire rating.
        tooltip.add(FeGoggle.dim(tr("goggle.studs",
                studText(c.studAWired(), c.studARating()),
                studText(c.studBWired(), c.studBRating()))));
        boardGoggles(tooltip, c);
        return true;
    }

    /**
     * Board lines come from the client copy and are skipped when no board is present.
     */
    private void boardGoggles(List<Component> out, CrownState c) {
        CrownBoard board = clientBoard;
        if (!board.present()) return;

        out.add(FeGoggle.dim(tr("goggle.board",
                boardStud(board.legA(), board.liveA(), board.shareA(), c.studAWired()),
                boardStud(board.legB(), board.liveB(), board.shareB(), c.studBWired()))));

        // A stud wired to a board that is open.
        if ((board.legA() >= 0 && !board.liveA()) || (board.legB() >= 0 && !board.liveB())) {
            out.add(FeGoggle.warn(tr("goggle.board_open")));
        }
        // What the boards carry against what the station costs.
        String carry = tr("goggle.board_carry", fmt(board.carried()), fmt(board.cost()));
        out.add(board.carried() < board.cost() ? FeGoggle.warn(carry) : FeGoggle.dim(carry));
        // Any board verdict other than running or a short wire is shown.
        if (board.reason() != PduReason.RUNNING && board.reason() != PduReason.WIRE_SHORT) {
            out.add(FeGoggle.bad(tr("goggle.board_verdict", board.reason().description())));
        }
        // The next pick would cost more than the boards carry.
        if (board.covers() && c.picked() < c.maxPerStation()
                && (long) c.pickedDrawFePerTick() + c.nextPriceFePerTick() > board.carried()) {
            out.add(FeGoggle.dim(tr("goggle.board_full")));
        }

        // Running on the banks, and how long until they run short.
        if (board.onBanks()) {
            out.add(FeGoggle.warn(board.shortIn() >= 0
                    ? tr("goggle.supply_short", fmt(board.banks()), duration(board.shortIn()).getString())
                    : tr("goggle.supply_banks", fmt(board.banks()))));
        } else {
            out.add(FeGoggle.dim(tr("goggle.supply_ok")));
        }
    }

    /**
     * A negative leg means no board leg for the stud; a wired stud then reads as off rather than
     * empty. Legs are shown 1-based.
     */
    private static String boardStud(int leg, boolean live, int share, boolean wired) {
        if (leg < 0) return wired ? tr("goggle.board_stud_off") : tr("goggle.stud_empty");
        return live
                ? tr("goggle.board_stud", leg + 1, fmt(share))
                : tr("goggle.board_stud_open", leg + 1);
    }

    /**
     * Two distinct legs are named as a pair in ascending order; otherwise the larger leg is named.
     * Example: legA 2, legB -1 gives board_one with 3.
     */
    private static Component studNames(CrownBoard board) {
        if (board.legA() >= 0 && board.legB() >= 0 && board.legA() != board.legB()) {
            return Component.translatable("block.create_stats.spark_crown.goggle.board_pair",
                    Math.min(board.legA(), board.legB()) + 1, Math.max(board.legA(), board.legB()) + 1);
        }
        return Component.translatable("block.create_stats.spark_crown.goggle.board_one",
                Math.max(board.legA(), board.legB()) + 1);
    }

    private static String studText(boolean wired, int rating) {
        return wired ? fmt(rating) + " FE/t" : tr("goggle.stud_empty");
    }

    /**
     * NONE and any other reason without a case give an empty component.
     */
    private static Component reason(CrownState.Reason reason, long other) {
        return switch (reason) {
            case NO_OWNER -> Component.translatable("block.create_stats.spark_crown.reason.no_owner");
            case REGION_TAKEN -> {
                BlockPos at = BlockPos.of(other);
                yield Component.translatable("block.create_stats.spark_crown.reason.region_taken",
                        at.getX(), at.getY(), at.getZ());
            }
            case ON_SABLE -> Component.translatable("block.create_stats.spark_crown.reason.on_sable");
            case SWITCHED_OFF -> Component.translatable("block.create_stats.spark_crown.reason.switched_off");
            case NO_POWER -> Component.translatable("block.create_stats.spark_crown.reason.no_power");
            default -> Component.empty();
        };
    }

    /** Display name of the block or entity with the given id. */
    private static String nameOf(String id) {
        // The raw id is returned when it does not parse or names no known block or entity type.
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null) return id;
        if (BuiltInRegistries.BLOCK.containsKey(key)) {
            return BuiltInRegistries.BLOCK.get(key).getName().getString();
        }
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
            return BuiltInRegistries.ENTITY_TYPE.get(key).getDescription().getString();
        }
        return id;
    }

    /**
     * All station keys share the block.create_stats.spark_crown. prefix.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable("block.create_stats.spark_crown." + key, args).getString();
    }

    /**
     * Thousands separators in the ROOT locale: 12345 becomes "12,345".
     */
    private static String fmt(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * The rated draw of all picks, not just the held ones; a blocked station rates at zero.
     */
    @Override
    public int ratedDrawFePerTick() {
        return block == CrownState.Reason.NONE
                ? CrownConfig.law().totalDraw(picks.size())
                : 0;
    }

    @Override
    public int measuredDrawFePerTick() {
        return measuredDraw;
    }

    @Override
    public FePriority managedPriority() {
        return managed.priority();
    }

    @Override
    public void setManagedPriority(FePriority priority) {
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
        // Re-evaluate the station on the next tick.
        sinceLook = LOOK_TICKS;
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        managed.setShed(shed);
    }

    @Override
    public boolean isManagedShed() {
        return managed.isShed();
    }

    @Override
    public long nodeKey() {
        return worldPosition.asLong();
    }

    /**
     * The grid sees no buffer; the station's energy lives in the hold behind energyView.
     */
    @Override
    public int storedEnergy() {
        return 0; // No buffered energy
    }

    @Override
    public void setStoredEnergy(int stored) {
        // No storage to fill
    }

    @Override
    public int bufferCapacity() {
        return 0;
    }

    /**
     * Twice the larger of the one-pick draw and the full draw, clamped to int. Example:
     * totalDraw(1) = 10 with no picks gives 20; 4 picks drawing 60 give 120.
     */
    @Override
    public int transferRate() {
        CrownLaw law = CrownConfig.law();
        return (int) Math.min(Integer.MAX_VALUE,
                2L * Math.max(law.totalDraw(1), law.totalDraw(picks.size())));
    }

    @Override
    public IEnergyStorage attachedStorage() {
        return energyView;
    }

    @Override
    public boolean isGone(Level level) {
        // Gone once removed, or when asked about a level it no longer belongs to.
        return isRemoved() || getLevel() != level;
    }

    @Override
    public void setLastFlow(int flow) {
    }

    @Override
    public void adoptNetwork(FeWireNetwork network) {
        this.network = network;
        this.adoptedHome = homeSlot();
    }

    @Override
    @Nullable
    public FeWireNetwork network() {
        return network;
    }

    @Override
    public void invalidateNetwork() {
        if (network != null) {
            network.markDirty();
            network = null;
        }
    }


    /**
     * Keeps at most two board feeds: a board reuses its own slot, otherwise the first empty or
     * stale slot is taken. With two fresh slots from other boards the feed is dropped.
     */
    @Override
    public void acceptBoardFeed(FeStationFeed feed) {
        if (feed == null || level == null || level.isClientSide()) return;
        // First the same board's slot, else an empty or stale one.
        long now = level.getGameTime();
        int slot = -1;
        for (int i = 0; i < boardFeeds.length; i++) {
            if (boardFeeds[i] != null && boardFeeds[i].board() == feed.board()) { slot = i; break; }
        }
        for (int i = 0; i < boardFeeds.length && slot < 0; i++) {
            if (boardFeeds[i] == null || !boardFeeds[i].fresh(now)) slot = i;
        }
        if (slot >= 0) boardFeeds[slot] = feed;
    }

    @Override
    @Nullable
    public BlockPos studFarEnd(int stud) {
        // Any index other than 0 or 1 gives null.
        return stud == 0 || stud == 1 ? studLink[stud] : null;
    }

    /** Both readings at once; see {@link CrownBoard#of}. */
    private CrownBoard board(long now) {
        return CrownBoard.of(boardFeeds, now, studLink[0] != null, studLink[1] != null);
    }

    public CrownBoard clientBoard() {
        return clientBoard;
    }

    @Override
    public BlockPos terminalPos() {
        return worldPosition;
    }

    @Override
    public List<BlockPos> links() {
        return wireList;
    }

    @Override
    public WireTier tierOf(BlockPos peer) {
        int stud = studOf(peer);
        return stud < 0 ? WireTier.COPPER : studTier[stud];
    }

    public int studOf(BlockPos peer) {
        // Returns the stud index linked to the peer, or -1; equals on a null link is simply false.
        for (int i = 0; i < studLink.length; i++) {
            if (peer.equals(studLink[i])) return i;
        }
        return -1;
    }

    @Override
    public int maxLinks() {
        return 2;
    }


    @Override
    public boolean feedsInParallel() {
        return true;
    }

    @Override
    @Nullable
    public BlockPos homeLink() {
        // On the server the kinds are read on first use, so the home link is right before the
        // first tick.
        if (!studKindsRead && level != null && !level.isClientSide()) readStudKindsOnly();
        int slot = homeSlot();
        return slot < 0 ? null : studLink[slot];
    }

    private int homeSlot() {
        return FeFeeds.homeSlot(studKind);
    }

    private void readStudKinds() {
        // When the home slot has moved since the network was adopted, the network is dropped to
        // rebuild.
        readStudKindsOnly();
        if (network != null && homeSlot() != adoptedHome) invalidateNetwork();
    }

    private void readStudKindsOnly() {
        if (level == null) return;
        studKindsRead = true;
        for (int i = 0; i < studLink.length; i++) {
            if (studLink[i] == null) {
                studKind[i] = 0;
            } else if (level.isLoaded(studLink[i])) {
                studKind[i] = kindAt(studLink[i]);
            }
        }
    }


    // Kind code of the block entity at the far end of a stud, as read by FeFeeds.homeSlot.
    private int kindAt(BlockPos pos) {
        // Checks run in order, so a block entity matching several types gets the first matching
        // code; anything unknown counts as 3.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof FeBoardPeer) return 4;
        if (be instanceof MainBreakerBE || be instanceof UniversalPowerCouplerBE) return 3;
        if (be instanceof DiagnosticJunctionBE || be instanceof FeStudPanel) return 1;
        if (be instanceof FeWireTerminal) return 2;
        return 3;
    }

    @Override
    public void addLink(BlockPos peer, WireTier tier) {
        if (studOf(peer) >= 0) return;
        // The free stud on the peer's side, if any.
        int slot = CrownStuds.nearerStud(CrownStuds.turnsFor(facing().getName()),
                peer.getX() - worldPosition.getX(), peer.getZ() - worldPosition.getZ(),
                studLink[0] == null, studLink[1] == null);
        if (slot < 0) return;
        studLink[slot] = peer.immutable();
        // A null tier is stored as COPPER.
        studTier[slot] = tier == null ? WireTier.COPPER : tier;
        // The kind is read only on the server with the peer loaded; otherwise the next
        // readStudKinds fills it in.
        if (level != null && !level.isClientSide() && level.isLoaded(peer)) {
            studKind[slot] = kindAt(peer);
        }
        wiringChanged();
    }

    @Override
    public void removeDeadLink(BlockPos peer) {
        // A peer on neither stud is ignored.
        int stud = studOf(peer);
        if (stud >= 0) {
            studLink[stud] = null;
            studTier[stud] = WireTier.COPPER;
            studKind[stud] = 0;
            wiringChanged();
        }
    }

    @Override
    public void dropWiresAndUnlinkAll() {
        if (level == null || level.isClientSide()) return;
        Map<WireTier, Integer> spools = new EnumMap<>(WireTier.class);
        for (int i = 0; i < 2; i++) {
            BlockPos peer = studLink[i];
            if (peer == null) continue;
            spools.merge(studTier[i], 1, Integer::sum);
            // A stud panel forgets every link to this station, and another terminal drops its dead
            // link; the check on this keeps the station from unlinking itself.
            if (level.getBlockEntity(peer) instanceof FeStudPanel panel) {
                panel.forgetLinksTo(worldPosition);
            } else if (level.getBlockEntity(peer) instanceof FeWireTerminal far && far != this) {
                far.removeDeadLink(worldPosition);
            }
            studLink[i] = null;
            studTier[i] = WireTier.COPPER;
            studKind[i] = 0;
        }
        wiringChanged();
        for (Map.Entry<WireTier, Integer> spool : spools.entrySet()) {
            Block.popResource(level, worldPosition,
                    new ItemStack(ModItems.wireItem(spool.getKey()), spool.getValue()));
        }
    }

    /**
     * After any stud change: refresh the link list, save, drop the network and resend the block to
     * clients.
     */
    private void wiringChanged() {
        rebuildWireList();
        setChanged();
        invalidateNetwork();
        // Send the new wiring to clients so the wires are redrawn.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void rebuildWireList() {
        List<BlockPos> list = new ArrayList<>(2);
        for (BlockPos link : studLink) if (link != null) list.add(link);
        wireList = Collections.unmodifiableList(list);
    }


    @Override
    public void remove() {
        if (level instanceof ServerLevel server) {
            releaseAll(server);
            for (int i = 0; i < picks.size(); i++) CrownTickets.release(server, worldPosition, picks.getLong(i));
            CrownRegistry.get(server).remove(CrownRegistry.dimensionOf(server), worldPosition.asLong());
        }
        invalidateNetwork();
        super.remove();
    }


    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        for (int i = 0; i < 2; i++) {
            if (studLink[i] != null) {
                tag.putLong("Stud" + i, studLink[i].asLong());
                tag.putInt("StudTier" + i, studTier[i].ordinal());
            }
        }
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        if (!clientPacket) {
            tag.putLongArray("Picks", picks.toLongArray());
            tag.putInt("Held", held);
            tag.putLong("Store", hold.stored());
            tag.putInt("Phase", hold.phase().ordinal());
            tag.putInt("Heartbeat", heartbeat);
        } else {
            tag.putLongArray("Crown", crown.pack());
            tag.putString("Blocking", crown.blockingId());
            tag.putLongArray("ClientPicks", picks.toLongArray());
            // Only when present: an absent tag reads back as NONE.
            CrownBoard board = level == null ? CrownBoard.NONE : board(level.getGameTime());
            if (board.present()) tag.putIntArray("Board", board.pack());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Without a Tier the constructor's CRITICAL default stays.
        if (tag.contains("Tier")) managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        for (int i = 0; i < 2; i++) {
            studLink[i] = tag.contains("Stud" + i) ? BlockPos.of(tag.getLong("Stud" + i)) : null;
            studTier[i] = WireTier.byOrdinal(tag.getInt("StudTier" + i));
        }
        rebuildWireList();
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        // Only a disk load restores picks and the hold. Held is clamped into range, so a saved
        // Held 7 with 5 picks reads back as 5.
        if (!clientPacket && tag.contains("Picks")) {
            picks.clear();
            for (long chunk : tag.getLongArray("Picks")) picks.add(chunk);
            held = Math.max(0, Math.min(tag.getInt("Held"), picks.size()));
            hold.restore(tag.getLong("Store"), CrownHold.Phase.of(tag.getInt("Phase")));
            heartbeat = tag.getInt("Heartbeat");
        }
        // On the client the crown comes straight from the packet rather than being composed.
        if (tag.contains("Crown")) {
            crown = CrownState.unpack(tag.getLongArray("Crown"), tag.getString("Blocking"));
        }
        // Read from every client packet, and reset when absent, so a board that is
        // gone is not kept on the client.
        if (clientPacket) clientBoard = tag.contains("Board") ? CrownBoard.unpack(tag.getIntArray("Board")) : CrownBoard.NONE;
        // The client's pick list is replaced, so hasPick and picks() answer there too.
        if (clientPacket && tag.contains("ClientPicks")) {
            picks.clear();
            for (long chunk : tag.getLongArray("ClientPicks")) picks.add(chunk);
        }
    }
}
