/*
 * Runs a wall-mounted FE load that buys one FE per tick from its own receive-only buffer and, on
 * paid ticks only, drives three staggered timers: a roster rescan every 40 ticks, the house rules
 * every 20 and a room search every 100. A rescan (rebuild) lists the devices on the circuit and
 * the hand-linked fixtures through HomeSegment, then recounts the shown numbers, re-measures
 * storeys and footprint, books the day meter and turns jobs that just ended into toasts for the
 * players found in the house. Screen actions such as gating, modes, colours, scenes and rooms
 * switch blocks through applyGate, which records every gate this panel closes, and then call
 * rebuild so the shown state catches up at once. refresh runs last on every tick and sets the
 * screen to dark, alert or live. State goes to NBT, the house model is left out of the client
 * update tag, and a removed panel opens every gate it still holds.
 */
package com.alsator.blockentity;

import com.alsator.block.LampBlock;
import com.alsator.block.SmartHomePanelBlock;
import com.alsator.home.DayMeter;
import com.alsator.home.FloorBands;
import com.alsator.home.FollowPeople;
import com.alsator.home.HouseModel;
import com.alsator.home.Presence;
import com.alsator.home.RoomFill;
import com.alsator.home.RoomNaming;
import com.alsator.home.SceneDiff;
import com.alsator.home.ToastGuard;
import com.alsator.network.SmartHomeToastPacket;
import com.alsator.power.Adjustable;
import com.alsator.power.ApplianceStatus;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FixtureLinker;
import com.alsator.power.Gateable;
import com.alsator.power.HomeAppliance;
import com.alsator.power.HomeSegment;
import com.alsator.renderer.SmartHomeFaceTextureManager;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Wall panel that joins the FE grid as a small load, discovers the appliances on its
 * circuit (plus fixtures linked by hand), and shows them as a house with rooms, storeys,
 * scenes and a day meter. It switches devices only through the {@link Gateable} contract.
 *
 * It draws {@link #DRAIN} FE per tick from its own buffer; without power it stops
 * scanning and its screen goes dark.
 */
public class SmartHomePanelBE extends BlockEntity implements
    FeGridMember, FeManagedLoad, FixtureLinker, BoreLinks.Socket, IHaveGoggleInformation {

    /** One FE per drained tick: 20 FE/sec. */
    public static final int DRAIN = 1;
    /**
     * Capacity of the receive-only buffer; at a DRAIN of 1 a full buffer keeps the panel running
     * for 200 ticks, ten seconds, with no input.
     */
    private static final int BUFFER = 200;
    /** Rescan the roster every two seconds, not every tick. */
    private static final int RESCAN_TICKS = 40;
    /** Run the house rules about once a second. */
    private static final int RULE_TICKS = 20;
    /** Look for rooms every five seconds. */
    private static final int ROOM_TICKS = 100;
    /** At most this many seeds get a room search per pass. */
    private static final int ROOM_TRIES = 4;
    /** A seed that found no room is not searched again for a minute. */
    private static final int ROOM_RETRY_TICKS = 1200;
    /** Cap on the wiring trace sent to the client. */
    public static final int MAX_WIRES = 1024;

    /** Stored FE, 0..BUFFER. */
    private int energy;

    /** Grid membership. Transient: rebuilt on demand, never saved. */
    @Nullable
    private FeWireNetwork network;

    /** Manual override (priority / lock / shed). */
    private final FeManagedState managed = new FeManagedState();

    /** This tick's rated draw: {@link #DRAIN}, or 0 while suppressed. */
    private int ratedDraw;

    /** True FE this tick, could be zero when the panel is suppressed or empty. */
    private int measuredDraw;

    // -- discovery ----------------------------------------------------------------------

    /** Fixtures added by hand. Pruned on rebuild when a block stops being gateable. */
    private final List<BlockPos> linked = new ArrayList<>();

    /**
     * Positions linked through the BoreLinks socket; addBore refuses duplicates and stores
     * immutable copies. They are saved and loaded through BoreLinks and handed to BoreLinks.prune
     * before each network rebuild in tick.
     */
    private final List<BlockPos> bores = new ArrayList<>(1);

    /** Positions this panel switched off, stored as {@code BlockPos.asLong()}. */
    private final Set<Long> gatedByMe = new HashSet<>();

    /** Player-given device names, keyed by anchor {@code asLong}. */
    private final Map<Long, String> customNames = new HashMap<>();

    // -- interpretation ---------------------------------------------------------------

    /** Rooms, presence, scenes, rules and the day meter. Saved with the block. */
    private final HouseModel house = new HouseModel();

    /** Every device found, with standby devices folded in as
     * {@link HomeSegment.Device#plugged()}. Replaced on each rescan. */
    private List<HomeSegment.Device> roster = List.of();

    /** Devices the roster scan could not list this pass. */
    private int rosterDropped;

    /** Fixtures that look like appliances but did not make it into the roster; shown as
     * hints in the detail view. */
    private List<HomeSegment.Hint> unlisted = List.of();

    /** Absolute Y of each floor plane, lowest first. */
    private List<Integer> storeys = List.of();

    /** Which storey the panel itself sits on. */
    private int panelStorey;

    /** World XZ footprint of the discovered house; at least the panel's own column. */
    private int minX, minZ, maxX, maxZ;

    /** A player placed in the house, for the floorplan. Server-computed so the client
     * only draws. */
    public record PlayerMark(UUID id, String name, int x, int z, float yaw, int floorY) {}
    /**
     * Players found by findPlayers, refreshed by both rebuild and runRules; toast sends only to
     * this list, so a player outside it never gets a toast.
     */
    private List<PlayerMark> players = List.of();

    /** Whether each device was running at the last check, so a finished job toasts once.
     * Server-side only, never saved. */
    private final Map<Long, Boolean> wasRunning = new HashMap<>();

    /** The last done-line the appliance showed, held so the toast can name the finished
     * job. Trimmed with {@link #wasRunning}. */
    private final Map<Long, Component> doneTexts = new HashMap<>();
    /** The last progress the appliance showed, so a job that stopped early can be told
     * apart from one that finished. Trimmed with {@link #wasRunning}. */
    private final Map<Long, Float> lastProgress = new HashMap<>();
    /** Decides per appliance whether a finish gets a toast, a last toast, or none. */
    private final ToastGuard toastGuard = new ToastGuard();

    /** Progress below this means the run ended early: a killed job, not a finished one. */
    private static final float DONE_AT = 0.75f;

    /** Game time the day meter was last booked. -1 = fresh panel. */
    private long meterTick = -1;

    /** Whether every tracked player was asleep last pass, so bedtime runs once per sleep. */
    private boolean houseAsleep;
    /**
     * Counts paid ticks toward the next rule pass; unpaid ticks do not advance it, so the rules
     * pause while the buffer is empty.
     */
    private int ruleClock;
    /**
     * Starting at 80 puts the first room pass on the 20th paid tick and later ones at 120, 220 and
     * so on, while rescans fall on paid ticks 1, 41, 81, 121; the two never land on the same tick.
     */
    private int roomClock = ROOM_TICKS - RESCAN_TICKS / 2; // first room look soon, not with the scan
    /**
     * Grows by one per room pass and is taken modulo the current room count, so rooms added or
     * removed never push it out of range.
     */
    private int roomCursor;
    /** Seeds recently found not to be in a room, mapped to the game time they may be
     * searched again. */
    private final Map<Long, Long> roomMisses = new HashMap<>();

    /**
     * invalidateNetwork sets this back to RESCAN_TICKS, so a network change leads to a rebuild on
     * the next paid tick.
     */
    private int sinceScan = RESCAN_TICKS; // rebuild on the first tick the panel runs

    // -- shown counts, rebuilt with the discovery ----------------------------------------

    private int shownDevices;
    /**
     * Counts from the last rebuild: devices switched ON among top-level rows, total draw in FE per
     * tick with plugged devices included, and starved and running counts over the flattened
     * roster.
     */
    private int shownOn;
    private int shownDraw;
    private int shownStarved;
    private int shownRunning;

    /** Whose wall panel this is, as a player name. */
    private String owner = "";

    /** A name you gave the house. Blank keeps the automatic naming. */
    private String title = "";

    /** Render the face in the high-fidelity mode. Saved with the block. */
    private boolean hiFiFace;

    /** Receive-only FE buffer of {@link #BUFFER} capacity. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Takes only what fits: with 150 stored and 100 offered, BUFFER - energy is 50, so 50
            // is accepted; a full buffer accepts 0 and nothing changes.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0) return 0;
            // A simulated offer returns the same amount but leaves energy untouched, so a caller
            // can probe before committing.
            if (!simulate) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Nothing can be pulled out; the stored FE is spent only by the panel's own DRAIN in
            // tick.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return BUFFER;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public SmartHomePanelBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The same buffer that attachedStorage returns, so power arriving by either path lands in one
     * energy count.
     */
    public IEnergyStorage energyHandle() {
        return energyView;
    }

    /** Rated draw per tick: {@link #DRAIN}. */
    public static int drawPerTick() {
        return DRAIN;
    }

    /**
     * Server-side only: keeps the grid membership current, spends DRAIN from the buffer, runs the
     * three timers only on paid ticks, then refreshes the screen.
     */
    public void tick() {
        if (level == null || level.isClientSide()) return;

        // A missing or dirty network is rebuilt before solving; the null check on the solve step
        // covers the case where no network was adopted.
        if (network == null || network.isDirty()) {
            // Bore links are pruned before the network is rebuilt; stop here if pruning says so.
            if (BoreLinks.prune(level, this)) return;
            FeWireNetwork.buildFrom(this);
        }
        // Solves the grid once per tick from this member's side.
        if (network != null) network.solveOnce(level);

        // Shed only holds while a PDU currently manages this network.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);

        // Suppression comes from FeManagedState; a suppressed panel reports a rated draw of 0 and
        // buys nothing this tick.
        boolean drawing = !managed.isSuppressed();
        ratedDraw = drawing ? DRAIN : 0;
        // A buffer holding less than DRAIN cannot buy; with DRAIN at 1 only an empty buffer stops
        // the panel.
        boolean buys = drawing && energy >= DRAIN;

        // The panel's own draw, taken from its buffer.
        if (buys) {
            energy -= DRAIN;
            measuredDraw = DRAIN;
            setChanged();
        } else {
            measuredDraw = 0;
        }

        // Discovery stops while the panel has no power; the shown counts are kept.
        if (buys && ++sinceScan >= RESCAN_TICKS) {
            sinceScan = 0;
            rebuild();
        }

        // House rules: presence edges, bedtime and room follow-people.
        if (buys && ++ruleClock >= RULE_TICKS) {
            ruleClock = 0;
            runRules();
        }

        // Room discovery and rechecks of known rooms.
        if (buys && ++roomClock >= ROOM_TICKS) {
            roomClock = 0;
            findRooms();
        }

        // Last, so the screen reports the tick the power stopped too.
        refresh(buys);
    }

    // -- rules and rooms ------------------------------------------------------------------

    /**
     * One room pass: re-measure one known room (round robin), then try to find a room
     * around up to {@link #ROOM_TRIES} devices that are not in any room yet. Seeds that
     * found nothing wait {@link #ROOM_RETRY_TICKS} before they are tried again.
     */
    private void findRooms() {
        // One game time for the whole pass, so every miss recorded in it gets the same retry time.
        long now = level.getGameTime();
        List<HouseModel.Room> rooms = house.rooms();
        // The recheck comes first, one known room per pass: with three rooms the cursor visits
        // them 0, 1, 2, 0 and so on.
        if (!rooms.isEmpty()
            && recheck(rooms.get(Math.floorMod(roomCursor++, rooms.size())))) setChanged();
        // Counts seeds actually searched this pass, not devices looked at.
        int tried = 0;
        // Every anchor still in the roster, collected so stale miss records can be dropped at the
        // end.
        Set<Long> wanted = new HashSet<>();
        for (HomeSegment.Device d : flatRoster()) {
            BlockPos a = d.anchor();
            wanted.add(a.asLong());
            // Past ROOM_TRIES searches, or once the house holds 16 rooms, the loop still visits
            // every device so wanted stays complete.
            if (tried >= ROOM_TRIES || house.rooms().size() >= 16) continue;
            // A device already inside a known room is not used as a seed.
            if (house.roomOf(a.getX(), a.getZ(), d.floorY()) != null) continue;
            Long back = roomMisses.get(a.asLong());
            // A recent miss waits: a miss at game time 5000 stores 6200, so that seed is skipped
            // until game time 6200.
            if (back != null && now < back) continue;
            tried++;
            // A found room clears the seed's miss record and marks the block for saving; a failed
            // search stores the next allowed time.
            if (roomAround(a, d.floorY())) {
                roomMisses.remove(a.asLong());
                setChanged();
            } else roomMisses.put(a.asLong(), now + ROOM_RETRY_TICKS);
        }
        // Miss records for anchors no longer in the roster are dropped, so the map never grows
        // past the roster.
        roomMisses.keySet().retainAll(wanted);
    }

    /**
     * Flood-fill a known room again from up to four of its cells (the centre first). The
     * first seed that finds a room confirms it with the new cells; if none does, the room
     * records a miss.
     */
    private boolean recheck(HouseModel.Room room) {
        // The fill runs at the room's own floor height, so a recheck measures the same plane the
        // room was found on.
        int y = room.floorY();
        // Up to four fill seeds: the centre cell first, then every every-th cell in the set's
        // iteration order, skipping duplicates.
        List<Long> seeds = new ArrayList<>(4);
        seeds.add(HouseModel.centreCell(room.cells()));
        // With 12 cells, every is 4, so the cells at positions 0, 4 and 8 follow the centre if
        // they differ from it; rooms of fewer than 3 cells get every = 1.
        int i = 0, every = Math.max(1, room.cells().size() / 3);
        for (long c : room.cells()) if (i++ % every == 0 && seeds.size() < 4
                                        && !seeds.contains(c)) seeds.add(c);
        // Each seed is flooded with the same column classifier used for new rooms; the first seed
        // that yields a room decides the result.
        for (long k : seeds) {
            RoomFill.Result r = RoomFill.fill(
                (x, z) -> HomeSegment.classifyColumn(level, x, y, z),
                RoomFill.unpackX(k), RoomFill.unpackZ(k));
            // confirmRoom's answer is passed up to findRooms, which marks the block for saving
            // when it is true.
            if (r.isRoom()) return house.confirmRoom(room.id(), r.cells());
        }
        // Only reached when no seed produced a room; missRoom's answer likewise decides whether
        // findRooms saves.
        return house.missRoom(room.id());
    }

    /** Try to find a room around a device: its own cell and the four beside it. A fill
     * overlapping a known room confirms that room; otherwise a new named room is added. */
    private boolean roomAround(BlockPos a, int deviceFloor) {
        // The fill height may sit one below the device's floor; see roomFloor.
        int y = roomFloor(a, deviceFloor);
        // The device's own column first, then the columns at +X, -X, +Z and -Z; the first offset
        // that yields a room ends the search.
        for (int[] d : new int[][] {{0,0},{1,0},{-1,0},{0,1},{0,-1}}) {
            RoomFill.Result r = RoomFill.fill(
                (x, z) -> HomeSegment.classifyColumn(level, x, y, z),
                a.getX() + d[0], a.getZ() + d[1]);
            // A fill that is no room, or covers fewer than MIN_ROOM_CELLS cells, moves on to the
            // next offset.
            if (!r.isRoom() || r.cells().size() < MIN_ROOM_CELLS) continue;
            // A room you already have, measured again: keep what it now reaches.
            HouseModel.Room grew = house.overlapping(y, r.cells());
            if (grew != null) {
                house.confirmRoom(grew.id(), r.cells());
                return true;
            }
            // The name and icon are guessed from appliances beside the cells and the blocks inside
            // them.
            String[] named = nameFromContents(r.cells(), y);
            // A null from addRoom means the room was not added, and the loop tries the next
            // offset.
            if (house.addRoom(named[0], named[1], y, r.cells()) != null) return true;
        }
        return false;
    }

    /** The floor of the room a device stands in: one lower than the device's floor if any
     * horizontal neighbour has a dry standing surface there. */
    private int roomFloor(BlockPos anchor, int deviceFloor) {
        // Checks all four horizontal neighbours; with deviceFloor 64, a neighbour with a sturdy
        // block at 63 and a dry, low-collision block above gives 63.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (standsDry(anchor.getX() + dir.getStepX(), deviceFloor - 1,
                          anchor.getZ() + dir.getStepZ())) return deviceFloor - 1;
        }
        return deviceFloor;
    }

    /**
     * A spot can be stood on dry when the block at y is loaded and sturdy on top, the block above
     * holds no fluid, and that block's collision is empty or at most half a block tall, as with a
     * carpet or bottom slab.
     */
    private boolean standsDry(int x, int y, int z) {
        BlockPos below = new BlockPos(x, y, z);
        // An unloaded position counts as not standable.
        if (!level.isLoaded(below) || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return false;
        BlockPos feet = below.above();
        BlockState there = level.getBlockState(feet);
        if (!there.getFluidState().isEmpty()) return false; // standing in fluid is not dry
        VoxelShape collision = there.getCollisionShape(level, feet);
        return collision.isEmpty() || collision.max(Direction.Axis.Y) <= 0.5;
    }

    /** A found room smaller than this is not added. */
    private static final int MIN_ROOM_CELLS = 4;


    /**
     * Rescan the roster, recount the shown numbers, re-measure the house, book the day
     * meter, send toasts for finished jobs and refresh the player list. Server only.
     */
    public void rebuild() {
        // Server only; clients keep whatever the update tag last gave them.
        if (level == null || level.isClientSide()) return;
        // Stamped at the start, so rebuildIfStale treats this pass as fresh.
        lastRebuild = level.getGameTime();

        // Drop links to blocks that no longer accept gates. A block that is simply not
        // loaded this tick is kept: unloading is not deletion.
        pruneLinks();

        // The scan gets the panel's position, the current network, the hand links and the custom
        // names, so a rename shows on the next rebuild.
        HomeSegment.Roster scanned = HomeSegment.scanRoster(level, worldPosition, network, linked, customNames);
        roster = scanned.rows();
        rosterDropped = scanned.dropped();
        // Fixtures that look like appliances but are not in the roster, kept for hints only.
        unlisted = HomeSegment.unlisted(level, worldPosition, network, linked);

        // Draw and ON are counted over top-level rows with plugged draw added in; starved and
        // running come from the flattened roster below.
        int on = 0, draw = 0, starved = 0, running = 0;
        for (HomeSegment.Device d : roster) {
            if (d.state() == HomeSegment.State.ON) on++;
            // saturatingAdd treats a negative draw as 0 and stops at Integer.MAX_VALUE instead of
            // wrapping.
            draw = saturatingAdd(draw, d.drawFe());
            // Plugged-in standby devices draw too.
            for (HomeSegment.Device p : d.plugged()) draw = saturatingAdd(draw, p.drawFe());
        }
        // Starved and running counts include plugged-in devices.
        for (HomeSegment.Device d : flatRoster()) {
            if (d.state() == HomeSegment.State.NO_POWER) starved++;
            if (d.status() != null && d.status().running()) running++;
        }
        // shownDevices counts top-level rows only, so a plugged device adds to draw, starved and
        // running but not to the device count.
        shownDevices = roster.size();
        shownOn = on;
        shownDraw = draw;
        shownStarved = starved;
        shownRunning = running;

        // The house map, taken from what was just found.
        measureHouse();

        // Book the draw over the ticks that just passed, then toast anything that finished.
        bookMeter(draw);
        // Runs before findPlayers below, so toasts go to the players found on the previous rebuild
        // or rule pass.
        noticeFinished();
        // Refreshed here as well as in runRules, so the floorplan matches the footprint just
        // measured.
        players = findPlayers();
    }

    /**
     * Game time of the last rebuild; -1 means none yet, which rebuildIfStale treats as stale.
     */
    private long lastRebuild = -1L;

    /** Players within this many blocks of the panel count as home even outside the footprint. */
    private static final int HOME_RADIUS = 16;
    /** Sky light below this counts as dark for follow-people rooms. */
    private static final int DIM_SKY = 8;

    /**
     * Rebuild now if the last rebuild is ten or more ticks old, or the game clock went back.
     */
    public void rebuildIfStale() {
        // Without a level there is no clock to compare, so nothing happens.
        if (level == null) return;
        long now = level.getGameTime();
        // Last rebuild at 1000: a call at 1007 does nothing, one at 1010 rebuilds, and a clock
        // reading 900 (gone backwards) also rebuilds.
        if (lastRebuild < 0 || now - lastRebuild >= 10L || now < lastRebuild) rebuild();
    }

    /**
     * Adds in long and clamps: 2,000,000,000 plus 500,000,000 gives Integer.MAX_VALUE, and a
     * negative b adds nothing.
     */
    private static int saturatingAdd(int a, int b) {
        return (int) Math.min((long) Integer.MAX_VALUE, (long) a + Math.max(0, b));
    }

    /** Work out the storeys and the XZ footprint from the panel's floor, the devices found
     * (hand-linked ones only within 64 blocks) and the known rooms. */
    private void measureHouse() {
        // Floor heights from the panel, the devices and the rooms are collected here and turned
        // into storey planes by FloorBands.
        List<Integer> floors = new ArrayList<>();
        // The storey the panel hangs on is always a floor plane.
        int panelFloor = HomeSegment.floorUnder(level, worldPosition);
        floors.add(panelFloor);

        // Bounds start at our own block.
        int minX = worldPosition.getX(), maxX = minX;
        int minZ = worldPosition.getZ(), maxZ = minZ;
        // Hand-linked devices far from the panel do not stretch the house.
        for (HomeSegment.Device d : flatRoster()) {
            // Manhattan distance: a hand-linked fixture 40 blocks along X and 30 along Z (70) is
            // left out of both storeys and footprint, while one at 30 and 30 (60) counts. Devices
            // found on the circuit always count.
            if (d.manual() && d.anchor().distManhattan(worldPosition) > 64) continue;
            floors.add(d.floorY());
            // Every member block widens the footprint, not only the anchor, so a multi-block
            // device is wholly inside it.
            for (BlockPos m : d.members()) {
                minX = Math.min(minX, m.getX());
                maxX = Math.max(maxX, m.getX());
                minZ = Math.min(minZ, m.getZ());
                maxZ = Math.max(maxZ, m.getZ());
            }
        }
        // Known rooms are part of the house too.
        for (HouseModel.Room r : house.rooms()) {
            floors.add(r.floorY());
            for (long c : r.cells()) {
                minX = Math.min(minX, RoomFill.unpackX(c));
                maxX = Math.max(maxX, RoomFill.unpackX(c));
                minZ = Math.min(minZ, RoomFill.unpackZ(c));
                maxZ = Math.max(maxZ, RoomFill.unpackZ(c));
            }
        }
        // Storeys come only from the heights gathered above.
        storeys = FloorBands.storeys(floors);
        // A negative answer from storeyOf is clamped to the lowest storey, index 0.
        panelStorey = Math.max(0, FloorBands.storeyOf(storeys, panelFloor));
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /** Book the house draw into the day meter for the ticks since the last booking. */
    private void bookMeter(int drawFe) {
        // Elapsed time comes from game time, while the meter is keyed on day time.
        long now = level.getGameTime();
        long dt = level.getDayTime();
        // A fresh panel (meterTick -1), or a clock that did not move forward, bills nothing and
        // only moves the meter to the present day time.
        if (meterTick >= 0 && now > meterTick) {
            // Cap the catch-up at two rescans, so time the panel did not see is not billed.
            long ticks = Math.min(now - meterTick, RESCAN_TICKS * 2L);
            house.meter().add(dt, (long) drawFe * ticks);
        } else {
            house.meter().advanceTo(dt);
        }
        // Stamped on every call, so the next booking counts only from here.
        meterTick = now;
    }

    /** Every appliance that was running last check and is not running now, and is still
     * on, earns a toast if toasts are enabled, the panel is awake, the last shown progress
     * was past {@link #DONE_AT} (or there was none), and a done-line was recorded. */
    private void noticeFinished() {
        // Anchors seen this pass; the tracking maps are trimmed to them at the end.
        Set<Long> warm = new HashSet<>();
        // One check for the whole pass: toasts need the house setting on and a screen that is not
        // dark.
        boolean toasts = house.toasts() && isAwake();
        long now = level.getGameTime();
        for (HomeSegment.Device d : flatRoster()) {
            long key = d.anchor().asLong();
            warm.add(key);
            ApplianceStatus s = d.status();
            boolean running = s != null && s.running();
            // put returns the previous value, so a device seen for the first time gives null and
            // cannot toast on its first check.
            Boolean was = wasRunning.put(key, running);
            // A finish needs running at the last check, stopped now, and still ON; a device in any
            // other state gives no toast.
            if (Boolean.TRUE.equals(was) && !running && d.state() == HomeSegment.State.ON) {
                // A job whose last progress was below DONE_AT counts as stopped part-way and gives
                // no toast.
                if (toasts && reachedTheEnd(key)) {
                    Component done = doneTexts.get(key);
                    // Without a recorded done-line there is nothing to name, so no toast is sent.
                    if (done != null) {
                        // One verdict per appliance from the guard.
                        switch (toastGuard.ask(key, now)) {
                            case TOAST -> toast(d, d.name(), done);
                            // The last allowed toast carries the muted title with the device's
                            // name.
                            case LAST -> toast(d, Component.translatable(
                                "gui.create_stats.smart_home.toast.muted", d.name()), done);
                            default -> {}
                        }
                    }
                }
            }
            // running is only true with a non-null status, so s is safe to read here.
            if (running) {
                // Remember the done-line while running, so the toast has it once the job ends.
                if (s.doneText() != null) doneTexts.put(key, s.doneText());
                else doneTexts.remove(key);
                // Remember the progress, so a killed job can be told apart from a finished one.
                if (s.progress() != -1.0F) lastProgress.put(key, s.progress());
                else lastProgress.remove(key);
            } else {
                // A stopped device drops its progress only after the finish check above has read
                // it; in the other order every finish would count as done.
                lastProgress.remove(key);
            }
        }
        // Tracking for devices gone from the roster is dropped, along with the guard's records for
        // them.
        wasRunning.keySet().retainAll(warm);
        doneTexts.keySet().retainAll(warm);
        lastProgress.keySet().retainAll(warm);
        toastGuard.retain(warm);
    }

    /** Did this tracked job reach the end before it stopped? A value below {@link #DONE_AT}
     * means it was stopped part-way; no recorded progress counts as done. */
    private boolean reachedTheEnd(long key) {
        // Last progress 0.6 blocks the toast; 0.8, or no record at all, lets it through.
        Float last = lastProgress.get(key);
        return last == null || last >= DONE_AT;
    }

    /** Send a toast to every player the panel found in its house. The icon is the
     * appliance's own item. */
    private void toast(HomeSegment.Device d, Component title, Component sub) {
        // Toasts need a server level to find players and send packets.
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The icon is the item of the block at the device's anchor.
        ItemStack icon = new ItemStack(level.getBlockState(d.anchor()).getBlock().asItem());
        SmartHomeToastPacket packet = new SmartHomeToastPacket(icon, title, sub);
        // Players no longer in this level are skipped, since they are not found by UUID.
        for (PlayerMark m : players) {
            if (serverLevel.getPlayerByUUID(m.id()) instanceof ServerPlayer sp)
                PacketDistributor.sendToPlayer(sp, packet);
        }
    }

    /** Who is in this panel's house: non-spectators within the storey band who stand in
     * the footprint (2 blocks of margin) or within {@link #HOME_RADIUS} of the panel.
     * At most 16. */
    private List<PlayerMark> findPlayers() {
        List<PlayerMark> out = new ArrayList<>();
        // Without storeys there is no height band, so nobody counts as home.
        if (storeys.isEmpty()) return out;
        // Storeys at 64 and 70 give a band from 62 to 78: two blocks below the lowest floor and
        // eight above the highest.
        int lo = storeys.get(0) - 2, hi = storeys.get(storeys.size() - 1) + 8;
        for (Player p : level.players()) {
            if (p.isSpectator()) continue;
            BlockPos at = p.blockPosition();
            if (at.getY() < lo || at.getY() > hi) continue; // below the house / above the roof
            // In the footprint, or near the panel.
            boolean near = at.getX() >= minX - 2 && at.getX() <= maxX + 2
                && at.getZ() >= minZ - 2 && at.getZ() <= maxZ + 2;
            // Offsets in long, so squaring them cannot overflow.
            long dx = at.getX() - worldPosition.getX(), dz = at.getZ() - worldPosition.getZ();
            // A player 10 blocks east and 12 south of the panel is at 100 + 144 = 244, within 256,
            // so counted; at 12 and 12 (288) they count only if inside the footprint margin.
            if (!near && dx * dx + dz * dz > (long) HOME_RADIUS * HOME_RADIUS) continue;
            out.add(new PlayerMark(p.getUUID(), p.getGameProfile().getName(),
                at.getX(), at.getZ(), p.getYRot(), HomeSegment.floorUnder(level, at)));
            // Stops at 16 players, in level.players() order.
            if (out.size() >= 16) break;
        }
        return out;
    }

    /** The house rules: away/home scenes on presence edges, bedtime once everyone present
     * sleeps, and follow-people lights per room. Scene 9 stands for "all lights" rather
     * than a stored scene; the home rule only runs it at night. */
    private void runRules() {
        // One game time for presence and for every follow-people room this pass.
        long now = level.getGameTime();
        // Players are refreshed here too, so rules react within a second rather than waiting for
        // the next rescan.
        players = findPlayers();
        // Presence turns the player count into edges: LAST_OUT when the house empties, FIRST_HOME
        // when someone arrives.
        Presence.Edge edge = house.presence().update(players.size(), now);
        // The away scene runs with on = false, so an away scene of 9 switches all lights off.
        if (edge == Presence.Edge.LAST_OUT) {
            runRule(house.awayScene(), false);
        } else if (edge == Presence.Edge.FIRST_HOME && (house.homeScene() != 9 || level.isNight())) {
            runRule(house.homeScene(), true);
        }
        // Sleep needs at least one player; any tracked player not found as a sleeping ServerPlayer
        // clears it.
        boolean asleep = !players.isEmpty();
        if (level instanceof ServerLevel serverLevel) {
            for (PlayerMark m : players) {
                if (serverLevel.getPlayerByUUID(m.id()) instanceof ServerPlayer sp && sp.isSleeping()) continue;
                asleep = false;
            }
        }
        // Only the change from awake to asleep runs bedtime, so a long sleep runs it once.
        if (asleep && !houseAsleep) runRule(house.bedtimeScene(), false);
        houseAsleep = asleep;
        // Only rooms with follow-people turned on react to occupancy.
        for (HouseModel.Room room : house.rooms()) {
            if (!room.followPeople()) continue;
            boolean occupied = false;
            // A room is occupied when any tracked player stands in one of its cells on its floor.
            for (PlayerMark m : players) occupied |= room.contains(m.x(), m.z(), m.floorY());
            // FollowPeople gets occupancy, game time and darkness and answers with an action; NONE
            // leaves the lights alone.
            FollowPeople.Action action = room.follow().update(occupied, now, darkIn(room));
            // ON opens the room's light gates; any other action besides NONE closes them.
            if (action != FollowPeople.Action.NONE) setRoomLights(room, action == FollowPeople.Action.ON);
        }
    }

    /** Whether a room counts as dark: always at night, otherwise when the sky light above
     * the room's centre cell is below {@link #DIM_SKY}. */
    private boolean darkIn(HouseModel.Room room) {
        // At night every room counts as dark, whatever its sky light.
        if (level.isNight()) return true;
        long k = HouseModel.centreCell(room.cells());
        // The probe is one block above the room's floor at its centre cell.
        BlockPos probe = new BlockPos(RoomFill.unpackX(k), room.floorY() + 1, RoomFill.unpackZ(k));
        // An unloaded probe counts as not dark.
        return level.isLoaded(probe) && level.getBrightness(LightLayer.SKY, probe) < DIM_SKY;
    }

    /** Run one rule's scene: 9 switches all lights, other non-negative values recall the
     * stored scene in that slot. */
    private void runRule(int scene, boolean on) {
        // The on flag only matters for scene 9; a stored scene brings its own states, and negative
        // numbers do nothing.
        if (scene == 9) setLights(-1, on);
        else if (scene >= 0) recallScene(scene);
    }

    /** Switch the lights of one room ({@code roomId == -1}: the whole house) on or off. */
    public void setLights(int roomId, boolean on) {
        // Lights are switched off by closing their gates, so applyGate gets !on.
        for (HomeSegment.Device d : flatRoster()) {
            if (d.category() != HomeAppliance.Category.LIGHTING) continue;
            // -1 passes every light; other ids go through matchesRoom, where -2 picks lights in no
            // room.
            if (roomId != -1 && !matchesRoom(d, roomId)) continue;
            for (BlockPos p : d.members()) applyGate(p, !on);
        }
        // Rebuilds at once so the shown counts and screen reflect the switch.
        rebuild();
    }

    /** One room's lights, on or off together. */
    private void setRoomLights(HouseModel.Room room, boolean on) {
        // Same as setLights, but membership is tested against the given room object through
        // inRoom.
        for (HomeSegment.Device d : flatRoster()) {
            if (d.category() != HomeAppliance.Category.LIGHTING) continue;
            if (!inRoom(d, room)) continue;
            for (BlockPos p : d.members()) applyGate(p, !on);
        }
        rebuild();
    }

    private boolean inRoom(HomeSegment.Device d, HouseModel.Room room) {
        // A device belongs to the room holding its anchor column at the device's floor height,
        // matched by room id.
        HouseModel.Room hit = house.roomOf(d.anchor().getX(), d.anchor().getZ(), d.floorY());
        return hit != null && hit.id() == room.id();
    }

    // ==================================================================================
    // Linking + gating
    // ==================================================================================

    /** Forget links whose block stopped implementing Gateable. */
    private void pruneLinks() {
        if (level == null) return;
        boolean changed = false;
        // Walks backward so remove(i) never shifts an entry still to be checked.
        for (int i = linked.size() - 1; i >= 0; i--) {
            BlockPos p = linked.get(i);
            // An unloaded position is kept; only a loaded block without a Gateable block entity
            // drops the link.
            if (level.isLoaded(p) && !(level.getBlockEntity(p) instanceof Gateable)) {
                linked.remove(i);
                changed = true;
            }
        }
        if (changed) setChanged();
    }

    // ==================================================================================
    // Shared screen refresh
    // ==================================================================================

    /** Set the screen state (dark without power, alert when nothing is found or a device
     * has no power, live otherwise), and push a block update when the shown counts changed. */
    private void refresh(boolean drawing) {
        // Stops when the block is no longer a panel block, whose state would lack SCREEN.
        if (level == null || !(getBlockState().getBlock() instanceof SmartHomePanelBlock)) return;
        // No purchase this tick gives DARK whatever the roster; powered with an empty roster, or
        // with any top-level row in NO_POWER, gives ALERT; otherwise LIVE.
        SmartHomePanelBlock.Screen wanted = !drawing ? SmartHomePanelBlock.Screen.DARK
            : (roster.isEmpty() || roster.stream().anyMatch(d -> d.state() == HomeSegment.State.NO_POWER))
                ? SmartHomePanelBlock.Screen.ALERT : SmartHomePanelBlock.Screen.LIVE;
        BlockState state = getBlockState();
        // A screen change goes through setBlock with flag 3, updating neighbours and clients; the
        // counts are not pushed in that tick and go out on a later one, since saved* are left
        // unchanged.
        if (state.getValue(SmartHomePanelBlock.SCREEN) != wanted) {
            level.setBlock(worldPosition, state.setValue(SmartHomePanelBlock.SCREEN, wanted), 3);
        } else if (shownDevices != savedDevices || shownOn != savedOn || shownDraw != savedDraw
            || shownStarved != savedStarved || shownRunning != savedRunning) {
            // The pushed counts are remembered so the same numbers are not sent again.
            savedDevices = shownDevices;
            savedOn = shownOn;
            savedDraw = shownDraw;
            savedStarved = shownStarved;
            savedRunning = shownRunning;
            setChanged();
            // Flag 2 sends the block to clients without a neighbour update; the client rereads the
            // update tag.
            level.sendBlockUpdated(worldPosition, state, state, 2);
        }
    }

    /** The counts last pushed, so refresh() can tell a change from a repeat. */
    private int savedDevices = -1, savedOn = -1, savedDraw = -1, savedStarved = -1, savedRunning = -1;

    /** Top-level device rows from the last rebuild. */
    public List<HomeSegment.Device> roster() { return roster; }

    /** The roster one level flattened out: every top-level device followed by the devices
     * plugged into it. */
    private List<HomeSegment.Device> flatRoster() {
        // A new list on each call, one level deep: devices plugged into a plugged device are not
        // added.
        List<HomeSegment.Device> flat = new ArrayList<>(roster.size());
        for (HomeSegment.Device d : roster) {
            flat.add(d);
            flat.addAll(d.plugged());
        }
        return flat;
    }

    /** Hint fixtures known to the detail view only. */
    public List<HomeSegment.Hint> unlisted() { return unlisted; }

    /** Devices the roster scan could not list. */
    public int rosterDropped() { return rosterDropped; }

    /** The discovered house: rooms, scenes, the meter and the rules. */
    public HouseModel house() { return house; }

    /** Absolute storey planes, lowest first. */
    public List<Integer> storeys() { return storeys; }

    /** The index into {@link #storeys} of the floor the panel hangs on. */
    public int panelStorey() { return panelStorey; }

    /** The world XZ bounds of the discovered house: {minX, minZ, maxX, maxZ}. */
    public int[] footprint() { return new int[] {minX, minZ, maxX, maxZ}; }

    /** Who is home, as found on the last rebuild or rule pass. */
    public List<PlayerMark> players() { return players; }

    /** The day meter's chart for the current day time; 24 zeros without a level. */
    public int[] dayChart() {
        // Without a level there is no day time to chart.
        if (level == null) return new int[24];
        return house.meter().chart(level.getDayTime());
    }

    /** The current hour of day, for marking the current bar on the day chart. */
    public int hourOfDay() {
        // DayMeter maps the day time to an hour for the chart's marker.
        return level == null ? 0 : DayMeter.hourOfDay(level.getDayTime());
    }

    /** One wire node for the wiring trace: {@code flow} is the absolute flow through the
     * node, or -1 when the network reports none. */
    public record WireNode(BlockPos pos, int flow) {}

    /** The network's wire nodes (storage-backed members and the panel left out), capped at
     * {@link #MAX_WIRES}. */
    public List<WireNode> wiring() {
        // No network or level means no trace.
        if (network == null || level == null) return List.of();
        long now = level.getGameTime();
        List<WireNode> out = new ArrayList<>();
        for (FeGridMember m : network.members()) {
            // Members backed by storage are left out; the panel is among them, since its
            // attachedStorage is energyView.
            if (m.attachedStorage() != null || m == this) continue;
            long nodeKey = m.nodeKey();
            // One game time for every node so the flows match.
            int flow = network.flowThrough(nodeKey, now);
            // -1 stays as "no flow reported"; other flows are shown as size only, so -30 becomes
            // 30.
            out.add(new WireNode(BlockPos.of(nodeKey), flow == -1 ? -1 : Math.abs(flow)));
            // Members past MAX_WIRES are not listed.
            if (out.size() >= MAX_WIRES) break;
        }
        return out;
    }

    /**
     * Counts from the last rebuild, or from the saved tag after a load until the first rescan.
     */
    public int shownDevices() { return shownDevices; }
    public int shownOn() { return shownOn; }
    public int shownDrawFe() { return shownDraw; }
    /** How many devices have no power. */
    public int shownStarved() { return shownStarved; }
    /** How many appliances report a running job. */
    public int shownRunning() { return shownRunning; }

    /**
     * A title wins; otherwise the owner's name is put into a translated label, or an anonymous
     * label is used when there is no owner.
     */
    public Component houseName() {
        if (!title.isEmpty()) return Component.literal(title);
        return owner.isEmpty() ? Component.translatable("gui.create_stats.smart_home.house_anon")
            : Component.translatable("gui.create_stats.smart_home.house", owner);
    }

    /** True once the house has a name you gave it. */
    public boolean hasTitle() { return !title.isEmpty(); }

    public void setTitle(String title) {
        // Stripped and cut to 24 characters, so "  My Flat  " becomes "My Flat"; null counts as
        // blank.
        String clean = (title == null ? "" : title.strip());
        if (clean.length() > 24) clean = clean.substring(0, 24);
        // An unchanged title does nothing, and without a level the title is not stored at all.
        if (clean.equals(this.title) || level == null) return;
        this.title = clean;
        setChanged();
        // The server pushes the new title to clients through the update tag.
        if (!level.isClientSide()) {
            BlockState s = getBlockState();
            level.sendBlockUpdated(worldPosition, s, s, 2);
        }
    }

    /** True once the panel has an owner to show. */
    public boolean hasOwner() { return !owner.isEmpty(); }

    public void setOwner(String name) {
        // Cut to 32 characters without stripping; saved and pushed even when unchanged.
        owner = name == null ? "" : name.substring(0, Math.min(name.length(), 32));
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState s = getBlockState();
            level.sendBlockUpdated(worldPosition, s, s, 2);
        }
    }

    /** True once the high-fidelity face is turned on for this panel. */
    public boolean isHiFiFace() { return hiFiFace; }

    /** Set the high-fidelity toggle and push it to the client. */
    public void setHiFiFace(boolean hifi) {
        // An unchanged value or a missing level returns before anything is stored.
        if (hiFiFace == hifi || level == null) return;
        hiFiFace = hifi;
        setChanged();
        if (!level.isClientSide()) {
            BlockState s = getBlockState();
            level.sendBlockUpdated(worldPosition, s, s, 2);
        }
    }

    /** False when the screen is dark (no power): discovery stopped, the numbers are what
     * they last were. */
    public boolean isAwake() {
        // Reads the SCREEN property set by refresh, so it lags power by at most one tick; a state
        // without the property counts as asleep.
        return getBlockState().hasProperty(SmartHomePanelBlock.SCREEN)
            && getBlockState().getValue(SmartHomePanelBlock.SCREEN) != SmartHomePanelBlock.Screen.DARK;
    }

    // == Interface actions: gate flips on the Gateable contract ==========================

    /** Gate or ungate every member of one device. */
    public void setRowGated(BlockPos anchor, boolean gate) {
        // Plugged devices can be found and switched too.
        HomeSegment.Device d = findDeep(anchor);
        if (d == null) return;
        for (BlockPos p : d.members()) applyGate(p, gate);
        rebuild();
    }

    /** Give a known device a custom name (at most 32 characters). Blank clears it. */
    public void setCustomName(BlockPos anchor, String name) {
        // null counts as blank; a blank name clears the entry.
        String clean = name == null ? "" : name.strip();
        if (clean.isEmpty()) {
            // Clearing a name that was never set returns without a save or rebuild.
            if (customNames.remove(anchor.asLong()) == null) return;
        } else {
            // Only devices currently in the roster can be named.
            if (findDeep(anchor) == null) return;
            // Names are keyed by anchor and cut to 32 characters.
            customNames.put(anchor.asLong(),
                clean.substring(0, Math.min(clean.length(), 32)));
        }
        setChanged();
        // Rebuilds so the roster shows the new name, since scanRoster receives customNames.
        rebuild();
    }

    /** Set the mode on every loaded Adjustable member of one device. */
    public void setRowMode(BlockPos anchor, int mode) {
        // Only devices in the current roster, including plugged ones, can have their mode set.
        HomeSegment.Device d = findDeep(anchor);
        if (d == null || level == null) return;
        for (BlockPos p : d.members()) {
            // Unloaded members and members without an Adjustable block entity are skipped.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof Adjustable a) a.setMode(mode);
        }
        rebuild();
    }

    /** Recolour every lamp member of one device to one of the sixteen dye colours; members
     * without a colour property are skipped. */
    public void setRowColour(BlockPos anchor, int colourId) {
        HomeSegment.Device d = findDeep(anchor);
        // Ids outside 0 to 15 are refused before any block is touched, matching the sixteen
        // DyeColor ids.
        if (d == null || level == null || colourId < 0 || colourId > 15) return;
        for (BlockPos p : d.members()) applyColour(p, colourId);
        rebuild();
    }

    private void applyColour(BlockPos pos, int colourId) {
        // An unloaded member is left as it is.
        if (!level.isLoaded(pos)) return;
        BlockState s = level.getBlockState(pos);
        if (!s.hasProperty(LampBlock.COLOR)) return; // not a colourable lamp
        DyeColor target = DyeColor.byId(colourId);
        // The block is set, with flag 3, only when the colour actually differs.
        if (s.getValue(LampBlock.COLOR) != target) level.setBlock(pos, s.setValue(LampBlock.COLOR, target), 3);
    }

    /** Every device in a room (or, for {@code roomId == -2}, devices in no room) is gated
     * or ungated. {@code roomId == -1} means the whole house. */
    public void setRoomGated(int roomId, boolean gate) {
        // -1 covers the whole house, -2 the devices in no room, any other value one room id.
        for (HomeSegment.Device d : flatRoster()) {
            if (roomId != -1 && !matchesRoom(d, roomId)) continue; // -1 = house-wide
            for (BlockPos p : d.members()) applyGate(p, gate);
        }
        rebuild();
    }

    /** Every device of one category is gated or ungated. */
    public void setKindGated(int kindIndex, boolean gate) {
        // Devices match by category equality with whatever byOrdinal returns for this index.
        HomeAppliance.Category kind = HomeAppliance.Category.byOrdinal(kindIndex);
        for (HomeSegment.Device d : flatRoster()) {
            if (d.category() != kind) continue;
            for (BlockPos p : d.members()) applyGate(p, gate);
        }
        rebuild();
    }

    /** Room match by id, with the -2 sentinel meaning "devices in no room". -1 (whole
     * house) is handled by the caller. */
    private boolean matchesRoom(HomeSegment.Device d, int roomId) {
        // The room is looked up from the anchor column at the device's floor height.
        HouseModel.Room r = house.roomOf(d.anchor().getX(), d.anchor().getZ(), d.floorY());
        // -2 matches devices outside every room; any other id needs a room with that exact id.
        return roomId == -2 ? r == null : r != null && r.id() == roomId;
    }

    /** Gate every device that {@link #isStandby} reports. */
    public void switchOffStandby() {
        // Standby devices are gated closed; nothing else is touched.
        for (HomeSegment.Device d : flatRoster()) {
            if (!isStandby(d)) continue;
            for (BlockPos p : d.members()) applyGate(p, true);
        }
        rebuild();
    }

    /** On, drawing, not lighting or sockets, and reporting a status that is not running. */
    public static boolean isStandby(HomeSegment.Device d) {
        // A device that is ON, draws more than 0 FE per tick and reports a status that is not
        // running counts; the same device mid-job, any light or socket, or a device without a
        // status does not.
        return d.state() == HomeSegment.State.ON
            && d.drawFe() > 0
            && d.category() != HomeAppliance.Category.LIGHTING
            && d.category() != HomeAppliance.Category.SOCKETS
            && d.status() != null && !d.status().running();
    }

    private void applyGate(BlockPos anchor, boolean gate) {
        // An unloaded position is neither switched nor recorded.
        if (level == null || !level.isLoaded(anchor)) return;
        // Anything Gateable can be switched; the positions we gate are remembered so they
        // can be released when the panel goes away.
        if (!(level.getBlockEntity(anchor) instanceof Gateable g)) return;
        // setGated is called only when the state differs.
        if (g.isGated() != gate) g.setGated(gate);
        // Closing records the position so setRemoved can open it later; opening drops it from
        // gatedByMe even if it was already open.
        if (gate) gatedByMe.add(anchor.asLong()); else gatedByMe.remove(anchor.asLong());
        setChanged();
    }

    /** Find a device by its anchor, among the top-level rows and the devices plugged into them. */
    @Nullable
    private HomeSegment.Device findDeep(BlockPos anchor) {
        // Searches top-level rows and one level of plugged devices; null when the anchor is in
        // neither.
        for (HomeSegment.Device d : roster) {
            if (d.anchor().equals(anchor)) return d;
            for (HomeSegment.Device plug : d.plugged()) if (plug.anchor().equals(anchor)) return plug;
        }
        return null;
    }

    // ==================================================================================
    // Scenes
    // ==================================================================================

    /** Every device's present state, keyed by anchor. */
    public Map<Long, SceneDiff.State> currentStates() {
        // A LinkedHashMap keeps the flattened roster order.
        Map<Long, SceneDiff.State> out = new LinkedHashMap<>();
        for (HomeSegment.Device d : flatRoster()) out.put(d.anchor().asLong(), stateOf(d));
        return out;
    }

    /** One device's present state: on unless OFF, its mode (-1 without modes) and colour. */
    public static SceneDiff.State stateOf(HomeSegment.Device d) {
        // Every state except OFF counts as on, so NO_POWER and MISSING read as on; mode is -1 for
        // a device without modes.
        boolean on = d.state() != HomeSegment.State.OFF;
        return new SceneDiff.State(on, d.modes().isEmpty() ? -1 : d.mode(), d.colour());
    }

    /** Capture the present states into a scene slot, optionally limited to one room and/or
     * to lighting. MISSING devices are left out. An existing slot keeps its name and icon. */
    public void saveScene(int slot, int roomId, boolean lightsOnly) {
        // Rebuilds first so the captured states are this tick's, not up to 40 ticks old.
        rebuild();
        Map<Long, SceneDiff.State> states = new LinkedHashMap<>();
        for (HomeSegment.Device d : flatRoster()) {
            // MISSING devices are never captured, so recalling the scene leaves them alone.
            if (d.state() == HomeSegment.State.MISSING) continue;
            // roomId below 0 captures every room; a room id limits capture to that room, by
            // matchesRoom.
            if (roomId >= 0 && !matchesRoom(d, roomId)) continue;
            if (lightsOnly && d.category() != HomeAppliance.Category.LIGHTING) continue;
            states.put(d.anchor().asLong(), stateOf(d));
        }
        HouseModel.Scene old = house.scene(slot);
        // A new slot 2 is named "Scene 3"; icons cycle through SCENE_ICONS by slot modulo their
        // count.
        String name = old != null ? old.name() : "Scene " + (slot + 1);
        String icon = old != null ? old.icon()
            : HouseModel.SCENE_ICONS.get(slot % HouseModel.SCENE_ICONS.size());
        house.saveScene(slot, name, icon, states);
        setChanged();
    }

    /** Push a stored scene back into the house. Devices not in the scene or already in
     * the stored state are left alone, and a running appliance is never switched off. */
    public void recallScene(int slot) {
        // An empty slot or a missing level does nothing.
        HouseModel.Scene scene = house.scene(slot);
        if (scene == null || level == null) return;
        for (HomeSegment.Device d : flatRoster()) {
            SceneDiff.State want = scene.states().get(d.anchor().asLong());
            if (want == null) continue;                    // not captured by this scene: left alone
            // A device already in the stored state is not touched.
            if (!SceneDiff.differs(stateOf(d), want)) continue; // already the way it was kept
            // Do not cut a running job short.
            if (!want.on() && d.status() != null && d.status().running()) continue;
            for (BlockPos p : d.members()) {
                applyGate(p, !want.on()); // on -> open the gate; off -> close it
                if (want.on()) {
                    // Mode and colour are applied only when the scene wants the device on, and
                    // each only when it is non-negative.
                    if (want.mode() >= 0 && level.getBlockEntity(p) instanceof Adjustable a
                        && a.getMode() != want.mode()) a.setMode(want.mode());
                    if (want.colour() >= 0) applyColour(p, want.colour());
                }
            }
        }
        // The slot is marked as recalled in the house model.
        house.markRecalled(slot);
        setChanged();
        // Rebuilds so the shown counts reflect the recalled states at once.
        rebuild();
    }

    public void deleteScene(int slot) {
        house.deleteScene(slot);
        setChanged();
    }

    /** Claim the room around a position by a flood fill at its height.
     * @return null on success, else the translation key of the reason. */
    @Nullable
    public String claimRoom(BlockPos player) {
        // Without a level no fill can run, so the claim is refused as not a room.
        if (level == null) return "gui.create_stats.smart_home.claim.not_room";
        // The fill runs at the player's own block height, with no one-lower check like the one
        // roomFloor makes.
        int y = player.getY();
        RoomFill.Result fill = RoomFill.fill(
            (x, z) -> HomeSegment.classifyColumn(level, x, y, z),
            player.getX(), player.getZ());
        // Each refusal maps to its own translation key; any other refusal value carries on to
        // adding the room.
        switch (fill.refusal()) {
            case NOT_FLOOR -> { return "gui.create_stats.smart_home.claim.not_floor"; }
            case ESCAPED -> { return "gui.create_stats.smart_home.claim.open"; }
            case TOO_BIG -> { return "gui.create_stats.smart_home.claim.too_big"; }
            default -> {}
        }
        String[] named = nameFromContents(fill.cells(), y);
        // A null from addRoom is read as a full house at 16 rooms and as an overlap otherwise.
        if (house.addRoom(named[0], named[1], y, fill.cells()) == null)
            return house.rooms().size() >= 16
                ? "gui.create_stats.smart_home.claim.full"
                : "gui.create_stats.smart_home.claim.overlap";
        setChanged();
        rebuild(); // hand the cells to the appliances now, not at the next rescan
        return null;
    }

    /** Guess a room's name and icon from the appliances beside it and the blocks inside it.
     * Falls back to a numbered "Room N" with a lantern icon. */
    private String[] nameFromContents(Set<Long> cells, int y) {
        // Kitchen and laundry come from appliances beside the cells as well as from blocks found
        // inside them.
        boolean kitchen = false, laundrette = false;
        for (HomeSegment.Device d : flatRoster()) {
            int dx = d.anchor().getX(), dz = d.anchor().getZ();
            // Adjacent, not just in the same cell: a fixture in the wall still belongs to
            // the room beside it.
            boolean beside = cells.contains(RoomFill.pack(dx, dz))
                || cells.contains(RoomFill.pack(dx + 1, dz))
                || cells.contains(RoomFill.pack(dx - 1, dz))
                || cells.contains(RoomFill.pack(dx, dz + 1))
                || cells.contains(RoomFill.pack(dx, dz - 1));
            if (!beside) continue;
            // Only devices within one block of the room's height count: y 64 accepts floors 63 to
            // 65.
            if (Math.abs(d.floorY() - y) > 1) continue;
            kitchen |= d.category() == HomeAppliance.Category.KITCHEN;
            laundrette |= d.category() == HomeAppliance.Category.LAUNDRY;
        }

        // Counted in each cell and its four neighbours:
        int beds = 0, lecterns = 0, benches = 0, cauldrons = 0;
        boolean brew = false;
        // Counted in the cell itself only:
        int storage = 0, stairs = 0, rugs = 0;
        // Doors beside a cell that lead out under open sky:
        int doors = 0;
        // Bounds of the cells, giving the room's width and depth for naming.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (long k : cells) {
            minX = Math.min(minX, RoomFill.unpackX(k));
            maxX = Math.max(maxX, RoomFill.unpackX(k));
            minZ = Math.min(minZ, RoomFill.unpackZ(k));
            maxZ = Math.max(maxZ, RoomFill.unpackZ(k));
            // y + 1 is the block standing on the floor in each cell.
            BlockPos cell = new BlockPos(RoomFill.unpackX(k), y + 1, RoomFill.unpackZ(k));
            // The cell itself, then its four horizontal neighbours.
            for (Direction toward : new Direction[]{null, Direction.NORTH, Direction.SOUTH,
                                                    Direction.EAST, Direction.WEST}) {
                // The cell itself when toward is null, otherwise the block beside it.
                BlockPos p = toward == null ? cell : cell.relative(toward);
                // Unloaded blocks are skipped, not counted.
                if (!level.isLoaded(p)) continue;
                BlockState s = level.getBlockState(p);
                // Storage, stairs and rugs count only in the cell itself; everything else also
                // counts beside it.
                boolean here = toward == null;
                // Counts add up per cell visit, so a bed beside two cells counts twice.
                if (s.is(BlockTags.BEDS)) beds++;
                if (s.is(Blocks.BOOKSHELF)
                    || s.is(Blocks.CHISELED_BOOKSHELF)
                    || s.is(Blocks.LECTERN)
                    || s.is(Blocks.ENCHANTING_TABLE)) lecterns++;
                if (s.is(Blocks.CRAFTING_TABLE)
                    || s.is(BlockTags.ANVIL)
                    || s.is(Blocks.SMITHING_TABLE)
                    || s.is(Blocks.FURNACE)
                    || s.is(Blocks.BLAST_FURNACE)
                    || s.is(Blocks.STONECUTTER)
                    || s.is(Blocks.GRINDSTONE)
                    || s.is(Blocks.LOOM)
                    || s.is(Blocks.CARTOGRAPHY_TABLE)) benches++;
                // A smoker anywhere in or beside the cells marks a kitchen.
                kitchen |= s.is(Blocks.SMOKER);
                brew |= s.is(Blocks.BREWING_STAND);
                if (s.is(Blocks.CAULDRON)
                    || s.is(Blocks.WATER_CAULDRON)) cauldrons++;
                // Chests, barrels and trapped chests count only when they stand in a cell.
                if (here && (s.is(Blocks.CHEST)
                    || s.is(Blocks.BARREL)
                    || s.is(Blocks.TRAPPED_CHEST))) storage++;
                if (here && s.getBlock() instanceof StairBlock) stairs++;
                if (here && s.is(BlockTags.WOOL_CARPETS)) rugs++;
                // A door whose far side is not roofed leads outside.
                if (!here && s.is(BlockTags.DOORS)) {
                    // The block one step past the door, in the same direction.
                    BlockPos beyond = p.relative(toward);
                    // The far side must be loaded and not roofed at the floor height for the door
                    // to count as leading outside.
                    if (level.isLoaded(beyond)
                        && !HomeSegment.roofed(level, beyond.getX(), y, beyond.getZ())) doors++;
                }
            }
        }
        // Width and depth come from the bounds: cells from X 10 to 14 give a width of 5.
        RoomNaming.Kind typed = RoomNaming.kind(kitchen, laundrette,
            beds, lecterns, benches, cauldrons, storage, stairs, rugs, brew, doors,
            maxX - minX + 1, maxZ - minZ + 1);
        // A null kind means no type fits, and the numbered fallback is used.
        if (typed != null) {
            // Keep names unique within this house.
            Set<String> mine = new HashSet<>();
            // Names already held by rooms in this house, so the new name does not repeat one.
            for (HouseModel.Room held : house.rooms()) mine.add(held.name());
            return new String[] {
                RoomNaming.unique(typed.name(), mine), typed.icon()};
        }
        // The fallback is "Room N" with a lantern icon.
        return new String[] {"Room " + nextRoomNumber(), "minecraft:lantern"};
    }

    /** The lowest N for which no room is named "Room N". */
    private int nextRoomNumber() {
        Set<String> held = new HashSet<>();
        for (HouseModel.Room r : house.rooms()) held.add(r.name());
        // Rooms named "Room 1" and "Room 3" give 2.
        int n = 1; while (held.contains("Room " + n)) n++;
        return n;
    }

    /**
     * The room goes from the house model only; gates are not touched.
     */
    public void deleteRoom(int id) {
        house.removeRoom(id);
        setChanged();
    }

    // ==================================================================================
    // FixtureLinker
    // ==================================================================================

    @Override public BlockPos linkerPos() { return worldPosition; }
    /**
     * Returns the live list, not a copy.
     */
    @Override public List<BlockPos> linkedFixtures() { return linked; }

    @Override
    public boolean toggleLink(BlockPos fixture) {
        // An existing link is removed and its gate opened; false means the fixture is now
        // unlinked.
        if (linked.remove(fixture)) {
            applyGate(fixture, false); // a dropped link releases the fixture's gate
            setChanged();
            rebuild();
            return false;
        }
        // Stored as an immutable copy, so a mutable position passed in cannot change the link
        // later.
        linked.add(fixture.immutable());
        setChanged();
        rebuild(); // the fixture joins the roster now, not at the next rescan
        return true;
    }

    /** Drop a link only if one exists. */
    public void toggleLinkIfLinked(BlockPos fixture) {
        // Does nothing when the fixture is not linked, so it never adds a link.
        if (linked.contains(fixture)) toggleLink(fixture);
    }

    // ==================================================================================
    // FeGridMember
    // ==================================================================================

    @Override public long nodeKey() { return worldPosition.asLong(); }

    /** No grid buffer: the panel's FE lives in {@link #energyView}. */
    @Override public int storedEnergy() { return 0; }
    /**
     * Ignored: the panel keeps no grid-side energy; its FE is in energyView.
     */
    @Override public void setStoredEnergy(int amount) { }

    /**
     * No grid-side buffer, matching storedEnergy of 0.
     */
    @Override public int bufferCapacity() { return 0; }
    /**
     * Transfer rate the panel reports to the grid: 64 FE.
     */
    @Override public int transferRate() { return 64; }
    /**
     * The grid fills the panel through this storage, which only accepts up to BUFFER.
     */
    @Override public IEnergyStorage attachedStorage() { return energyView; }

    /**
     * Gone once removed or moved to another level than the one asking.
     */
    @Override public boolean isGone(Level level) { return isRemoved() || getLevel() != level; }
    /**
     * Ignored: per-node flow for the trace is read from the network in wiring.
     */
    @Override public void setLastFlow(int flow) { }

    /**
     * Set when a network adopts this member; tick reads it and wiring traces through it.
     */
    @Override
    public void adoptNetwork(FeWireNetwork network) { this.network = network; }

    @Override
    @Nullable
    public FeWireNetwork network() { return network; }

    @Override
    public void invalidateNetwork() {
        // The old network is marked dirty before it is dropped, so members checking isDirty
        // rebuild it.
        if (network != null) { network.markDirty(); network = null; }
        // A fresh network means a rescan on the next paid tick.
        sinceScan = RESCAN_TICKS;
    }

    @Override public BlockPos borePosition() { return worldPosition; }
    @Override public List<BlockPos> bores() { return bores; }
    /**
     * A duplicate is refused with false; new entries are stored as immutable copies.
     */
    @Override public boolean addBore(BlockPos fixture) {
        if (bores.contains(fixture)) return false;
        bores.add(fixture.immutable());
        return true;
    }
    /**
     * True only when the position was linked.
     */
    @Override public boolean removeBore(BlockPos fixture) { return bores.remove(fixture); }

    /** Drop the network, schedule a rescan, and push the block to clients right away. */
    @Override
    public void invalidate(Level level) {
        // Marks the block for saving before the network is dropped.
        setChanged();
        invalidateNetwork();
        // Clients get the block at once instead of waiting for the next count change.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * DRAIN while not suppressed, 0 while suppressed, as set in tick.
     */
    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    /**
     * What tick actually bought: 0 when suppressed or when the buffer is empty.
     */
    @Override public int measuredDrawFePerTick() { return measuredDraw; }

    // ==================================================================================
    // FeManagedLoad
    // ==================================================================================

    @Override public FePriority managedPriority() { return managed.priority(); }

    @Override
    public void setManagedPriority(FePriority priority) {
        // Priority is saved as Tier, so the change is marked for saving.
        managed.setPriority(priority);
        setChanged();
    }

    @Override public FeLock managedLock() { return managed.lock(); }

    @Override
    public void setManagedLock(FeLock lock) {
        // The lock is saved as Lock, so the change is marked for saving.
        managed.setLock(lock);
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        // An unchanged shed flag returns early, which keeps the per-tick reset in tick cheap.
        if (managed.isShed() == shed) return;
        managed.setShed(shed);
        // Shed is not saved, so no setChanged() here.
    }

    @Override public boolean isManagedShed() { return managed.isShed(); }

    // -- Goggles ---------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Follows the screen: a dark screen reports paused discovery before any count is shown.
        tooltip.add(FeGoggle.title("Smart Home Panel"));
        // Counts come from the last rebuild; a powered panel with no devices warns instead.
        if (!isAwake()) tooltip.add(FeGoggle.bad("No power, discovery paused"));
        else if (shownDevices == 0) tooltip.add(FeGoggle.warn("Nothing found on this circuit"));
        else tooltip.add(FeGoggle.ok(shownOn + " of " + shownDevices + " on"));
        // Hand-linked fixtures are shown only when there are some.
        if (!linked.isEmpty()) tooltip.add(FeGoggle.dim(linked.size() + " linked by hand"));
        // This tick's bought draw, not the house total.
        tooltip.add(FeGoggle.draw(measuredDraw));
        return true;
    }

    // ==================================================================================
    // NBT
    // ==================================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Fields written here also make up the client update tag, minus House.
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        // Priority and lock are stored as ordinals; shed is not stored.
        tag.putInt("Tier", managed.priorityOrdinal());
        tag.putInt("Lock", managed.lockOrdinal());
        // The shown counts survive a restart, so the panel has something to show before
        // the first rescan.
        tag.putInt("Devices", shownDevices);
        tag.putInt("On", shownOn);
        tag.putInt("Draw", shownDraw);
        tag.putInt("Starved", shownStarved);
        tag.putInt("Running", shownRunning);
        tag.putString("Owner", owner);
        tag.putString("Title", title);
        tag.putBoolean("HiFi", hiFiFace);

        // Links are stored as packed block positions.
        long[] linkedArr = new long[linked.size()];
        for (int i = 0; i < linked.size(); i++) linkedArr[i] = linked.get(i).asLong();
        tag.putLongArray("Linked", linkedArr);

        // Bore links go through BoreLinks in its own format.
        BoreLinks.save(tag, bores);

        // The gates we hold, so they can still be released after a reload.
        long[] held = new long[gatedByMe.size()];
        // Gates this panel holds, so setRemoved can still open them after a reload.
        int n = 0;
        for (long k : gatedByMe) held[n++] = k;
        tag.putLongArray("Held", held);

        // One compound per name, with the packed anchor as Pos.
        ListTag names = new ListTag();
        for (Map.Entry<Long, String> e : customNames.entrySet()) {
            CompoundTag kv = new CompoundTag();
            kv.putLong("Pos", e.getKey());
            kv.putString("Name", e.getValue());
            names.add(kv);
        }
        tag.put("Names", names);
        // The local tag shadows the house field; this.house is the model.
        CompoundTag house = new CompoundTag();
        this.house.save(house);
        tag.put("House", house);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Energy is clamped: a tag holding 500 loads as 200, a negative one as 0.
        energy = Math.max(0, Math.min(BUFFER, tag.getInt("Energy")));
        // Priority and lock are restored from their ordinals.
        managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
        // Counts are clamped at 0, so a negative stored value shows as 0.
        shownDevices = Math.max(0, tag.getInt("Devices"));
        shownOn = Math.max(0, tag.getInt("On"));
        shownDraw = Math.max(0, tag.getInt("Draw"));
        shownStarved = Math.max(0, tag.getInt("Starved"));
        shownRunning = Math.max(0, tag.getInt("Running"));
        // Missing strings read as empty, meaning no owner or no title.
        owner = tag.getString("Owner");
        title = tag.getString("Title");
        hiFiFace = tag.getBoolean("HiFi");
        // Baseline the change check to what was loaded, so the first refresh() after a load
        // does not push a block update for unchanged counts.
        savedDevices = shownDevices; savedOn = shownOn; savedDraw = shownDraw;
        savedStarved = shownStarved; savedRunning = shownRunning;

        // Lists are cleared first, since this also runs from handleUpdateTag on a live panel.
        linked.clear();
        for (long v : tag.getLongArray("Linked")) linked.add(BlockPos.of(v));
        bores.clear();
        bores.addAll(BoreLinks.load(tag));

        gatedByMe.clear();
        for (long v : tag.getLongArray("Held")) gatedByMe.add(v);

        customNames.clear();
        // Type 10 is the compound tag id, matching the entries written in saveAdditional.
        ListTag names = tag.getList("Names", 10);
        for (int i = 0; i < names.size(); i++) {
            CompoundTag kv = names.getCompound(i);
            String name = kv.getString("Name");
            // Blank names are skipped, the same as clearing one.
            if (!name.isEmpty()) customNames.put(kv.getLong("Pos"), name);
        }
        // An absent House tag leaves the model as it was, which is what happens on client updates.
        if (tag.contains("House")) this.house.load(tag.getCompound("House"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved state.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        // The house model is left out of the client update tag.
        tag.remove("House");
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Clients get the data packet built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Runs the same load as from disk; with House absent the client's house model is
        // untouched.
        loadAdditional(tag, registries);
    }

    /** Set when the chunk unloads, so held gates stay held and saved across the reload. */
    private boolean chunkUnloading;

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        chunkUnloading = true;
    }

    @Override
    public void setRemoved() {
        // Leaving the network also marks it dirty for the other members.
        super.setRemoved();
        // Any network this panel held is marked dirty and dropped.
        invalidateNetwork();
        // Free this panel's face texture on the client.
        if (level != null && level.isClientSide())
            SmartHomeFaceTextureManager.disposeFor(worldPosition);
        // A removed panel releases every gate it was holding; an unloading chunk keeps them.
        if (level != null && !level.isClientSide() && !chunkUnloading) {
            // Iterates a copy, since applyGate removes each opened position from gatedByMe during
            // the loop.
            for (Long k : new ArrayList<>(gatedByMe)) applyGate(BlockPos.of(k), false);
        }
    }
}
