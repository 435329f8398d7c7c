/*
 * Holds everything the battle computer knows about one ship or ground area: the surveyed block
 * store, damage places, guns, target, crew settings and the counters screens turn into sounds.
 * One record is kept as saved data per RecordKey (made through ShipRecords). Most fields are read
 * and written directly by the package's workers: ShipScanner keeps the store in step with the
 * world, FireControl and GunFinder run the guns, TargetFinder the target and contacts, BattleCrew
 * the crew keys. The record itself takes the block events, groups losses into places and hits,
 * answers the screens' actions and builds the report, the shape, the detail and the watch views.
 * Positions are packed relative to origin, the screen position the record was made at (or the
 * controller position of a ground record).
 */
package com.alsator.battle.world;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.BellRules;
import com.alsator.battle.core.ComparatorScale;
import com.alsator.battle.core.GunArc;
import com.alsator.battle.core.MasterElection;
import com.alsator.battle.core.PackedPos;
import com.alsator.battle.core.PlaceNamer;
import com.alsator.battle.core.Places;
import com.alsator.battle.core.RefitRules;
import com.alsator.battle.core.ShipFrame;
import com.alsator.battle.core.SurveyStore;
import com.alsator.battle.net.BattleDetailPacket;
import com.alsator.battle.net.BattleShapePacket;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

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
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The battle record of one ship (or ground area), shared by every screen on it.
 *
 * <p>Log kinds: 1 handover, 2 weapons free, 3 weapons safe, 4 designated, 5 target cleared by the
 * crew, 6 survey accepted, 7 place accepted, 8 banner accepted, 9 bow turned, 10 broke away,
 * 11 hit, 20 carried over from another record; 12-15 target down/gone/lost/expired, 18 salvo and
 * 19 gun down come from FireControl.
 */
public final class ShipRecord extends SavedData {

    /** Most log lines kept. */
    static final int MAX_LOG = 64;
    /** Ticks of quiet that close a hit tally. */
    static final long HIT_QUIET = 40L;
    /** Ticks a pending cause waits for its block check. */
    static final long PENDING_TTL = 40L;
    /** Ticks a damage observer's marker lives without being registered again. */
    static final long MARKER_TTL = 60L;
    /** Ticks a console watch lasts without renewal (the console renews every 100). */
    static final long WATCH_TTL = 200L;

    /** A numbered propeller and its packed cell. */
    record Prop(int number, int cell) {}

    /** Why a tracked position is about to change: cause, who did it, blast group, when. */
    record Pending(byte cause, String who, int group, long at) {}

    /** One log line. */
    record LogLine(long at, byte kind, int a, int b, String s) {}

    /** One damage observer's named cube. */
    record Marker(String name, int cover, long seen) {}

    /** A tally of losses from one hit (a blast group, or a spell of one cause), closed when quiet. */
    static final class HitAcc {
        final long at;
        final int group;
        final byte cause;
        final IntArrayList cells = new IntArrayList();
        long last;
        String place = "";
        String what = "";
        int count;
        boolean closed;

        HitAcc(long at, int group, byte cause) {
            this.at = at;
            this.group = group;
            this.cause = cause;
            this.last = at;
        }
    }

    private final RecordKey key;
    private BlockPos origin;

    // ---- survey and damage ----
    final SurveyStore store = new SurveyStore();
    final Places places = new Places();
    final Int2ObjectOpenHashMap<Pending> pending = new Int2ObjectOpenHashMap<>();
    final IntLinkedOpenHashSet queued = new IntLinkedOpenHashSet();
    final Int2LongOpenHashMap fireTouched = new Int2LongOpenHashMap();
    /** Split-off positions waiting to be resolved, with the split tick. */
    final Int2LongOpenHashMap separationWindow = new Int2LongOpenHashMap();
    /** Blocks placed during a fight, offered to the crew as a banner. */
    final IntOpenHashSet bannerCells = new IntOpenHashSet();
    final List<Prop> props = new ArrayList<>();
    @Nullable ShipScanner.SurveyJob survey;
    boolean surveyWanted;
    @Nullable ShipScanner.GrowthJob growth;
    long nextGrowthAt;
    int newBlocks = -1;
    boolean capped;
    String shipName = "";
    int bow;
    boolean bowDecided;
    int bowSource;
    int groundSize = 33;
    int bridgeDy;
    boolean playerAboard;
    boolean fireAboard;
    String firePlace = "";
    long lastFireTone = Long.MIN_VALUE / 2;

    // ---- guns and target ----
    final List<GunRecord> guns = new ArrayList<>();
    final IntOpenHashSet firing = new IntOpenHashSet();
    boolean firingCleared;
    boolean gunScanWanted = true;
    long nextGunScan;
    final Set<UUID> ownBodies = new HashSet<>();
    @Nullable TargetFinder.Target target;
    BattleReport.TargetLine targetLine = BattleReport.TargetLine.NONE;
    List<TargetFinder.Contact> contacts = new ArrayList<>();
    final Map<String, double[]> contactHistory = new HashMap<>();
    boolean contactsDue;
    @Nullable ServerPlayer designationCaller;
    long designationAt;
    boolean salvoWanted;
    @Nullable ServerPlayer salvoCaller;
    String salvoBy = "";
    long salvoAt = -1L;
    String salvo = "";
    boolean weaponsFree;
    int redstoneIn;
    int comparatorMode;
    int options = BattleReport.OPT_BELL | BattleReport.OPT_LIGHTS;
    /** The commander id this record drives governors under. */
    UUID controlId = UUID.randomUUID();
    long bridgeAt = Long.MIN_VALUE;
    final double[] bridgeLast = new double[3];
    final double[] bridgeVel = new double[3];

    // ---- counters heard by the screens ----
    int ringSeq, fireToneSeq, targetDownSeq, gunDownSeq;

    // ---- private state ----
    private final MasterElection election = new MasterElection();
    private final BellRules bell = new BellRules();
    private final List<LogLine> log = new ArrayList<>();
    private final List<HitAcc> hits = new ArrayList<>();
    private final Map<Long, Marker> markers = new LinkedHashMap<>();
    private final Map<UUID, Long> watchers = new HashMap<>();
    private final List<Block> paletteBlocks = new ArrayList<>();
    private long lastHitAt = -1L;
    private String refitBy = "";
    private int refitCount;
    private long refitAt = -1L;
    private int nextGunId = 1;
    private int blastGroup;
    private int reportVersion;
    private int shapeVersion;
    private int lostVersion;
    private long workedAt = Long.MIN_VALUE;
    private long touchedAt;
    private boolean freshlyLoaded;
    @Nullable private ShipShape shape;
    @Nullable private PlaceNamer namer;
    private int namerGuns;
    @Nullable private int[] refBounds;
    @Nullable private byte[] face;
    private int faceFor = -1;

    private ShipRecord(RecordKey key, BlockPos origin) {
        this.key = key;
        this.origin = origin.immutable();
    }

    /** Data storage factory: a new record at {@code pos}, or the one saved under the key's file. */
    public static SavedData.Factory<ShipRecord> factory(RecordKey key, BlockPos pos) {
        return new SavedData.Factory<>(() -> {
            ShipRecord r = new ShipRecord(key, pos);
            r.setDirty();
            return r;
        }, (tag, registries) -> load(key, pos, tag));
    }

    // ---- identity and geometry ----

    public RecordKey key() { return key; }

    public boolean ground() { return key.ground(); }

    public BlockPos origin() { return origin; }

    public SurveyStore store() { return store; }

    public String shipName() { return shipName; }

    public MasterElection election() { return election; }

    /** The ship's horizontal frame: the bow on a ship, the fixed ground frame on ground. */
    public ShipFrame frame() {
        return ground() ? ShipFrame.ground() : new ShipFrame(bow);
    }

    /** The packed offset of {@code pos} from origin, or -1 when it does not fit. */
    int pack(BlockPos pos) {
        return pack(pos.getX(), pos.getY(), pos.getZ());
    }

    private int pack(int x, int y, int z) {
        int dx = x - origin.getX(), dy = y - origin.getY(), dz = z - origin.getZ();
        return PackedPos.fits(dx, dy, dz) ? PackedPos.pack(dx, dy, dz) : -1;
    }

    BlockPos unpack(int packed) {
        return origin.offset(PackedPos.dx(packed), PackedPos.dy(packed), PackedPos.dz(packed));
    }

    /** Whether {@code pos} lies in a ground record's cube of groundSize around origin. */
    public boolean inGroundBox(BlockPos pos) {
        int h = groundSize / 2;
        return Math.abs(pos.getX() - origin.getX()) <= h
                && Math.abs(pos.getY() - origin.getY()) <= h
                && Math.abs(pos.getZ() - origin.getZ()) <= h;
    }

    /** Whether the surveyed block at these coordinates is there and not lost. */
    boolean intactAt(int x, int y, int z) {
        int pk = pack(x, y, z);
        int slot = pk < 0 ? -1 : store.slotOf(pk);
        return slot >= 0 && !store.isLost(slot);
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} of the survey in block coordinates; null when empty. */
    @Nullable
    int[] refBounds() {
        if (store.isEmpty()) return null;
        if (refBounds == null) {
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int i = 0; i < store.size(); i++) {
                int p = store.packedAt(i);
                int x = origin.getX() + PackedPos.dx(p), y = origin.getY() + PackedPos.dy(p),
                        z = origin.getZ() + PackedPos.dz(p);
                b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.min(b[2], z);
                b[3] = Math.max(b[3], x); b[4] = Math.max(b[4], y); b[5] = Math.max(b[5], z);
            }
            refBounds = b;
        }
        return refBounds;
    }

    /** The live block of a palette entry, resolved once per survey. */
    Block paletteBlock(int index) {
        while (paletteBlocks.size() <= index) paletteBlocks.add(BlockInfo.block(store.paletteId(paletteBlocks.size())));
        return paletteBlocks.get(index);
    }

    void resetPaletteBlocks() {
        paletteBlocks.clear();
    }

    ShipShape shape() {
        if (shape == null) shape = ShipShape.build(this);
        return shape;
    }

    /** The namer for places: markers, guns and propellers, then thirds of the surveyed extent. */
    PlaceNamer namer() {
        // Guns come and go with the gun scan, so a changed roster also renews the namer.
        if (namer == null || namerGuns != guns.size()) {
            namerGuns = guns.size();
            ShipShape s = shape();
            List<PlaceNamer.Marker> marks = new ArrayList<>();
            for (Map.Entry<Long, Marker> e : markers.entrySet()) {
                BlockPos p = BlockPos.of(e.getKey());
                marks.add(new PlaceNamer.Marker(e.getValue().name(), p.getX() - origin.getX(),
                        p.getY() - origin.getY(), p.getZ() - origin.getZ(), e.getValue().cover()));
            }
            List<PlaceNamer.Part> gunParts = new ArrayList<>();
            for (GunRecord g : guns) {
                int pk = g.body == null ? pack(BlockPos.of(g.mount)) : -1;
                if (pk >= 0) gunParts.add(new PlaceNamer.Part(g.id, new int[] {pk}));
            }
            List<PlaceNamer.Part> propParts = new ArrayList<>();
            for (Prop p : props) propParts.add(new PlaceNamer.Part(p.number(), new int[] {p.cell()}));
            namer = new PlaceNamer(ground(), frame(), s.minFore, s.maxFore, s.minStbd, s.maxStbd,
                    bridgeDy, marks, gunParts, propParts, c -> {
                        int slot = store.slotOf(c);
                        return slot >= 0 && store.systemAt(slot) == BattleSystem.LIFT;
                    });
        }
        return namer;
    }

    /** Names every place that became dirty since the last pass. */
    void nameDirty() {
        places.nameDirty(namer());
    }

    // ---- change tracking ----

    /** Something the report shows changed: a new report version, and the record is saved. */
    void changed() {
        reportVersion++;
        setDirty();
    }

    /** The surveyed shape changed: shape, names and bounds are rebuilt on demand. */
    void shapeChanged() {
        shapeVersion++;
        shape = null;
        namer = null;
        refBounds = null;
        places.clearNames();
        changed();
    }

    void lostChanged() {
        lostVersion++;
        changed();
    }

    public int reportVersion() { return reportVersion; }

    public int ringSeq() { return ringSeq; }

    public int fireToneSeq() { return fireToneSeq; }

    public int targetDownSeq() { return targetDownSeq; }

    public int gunDownSeq() { return gunDownSeq; }

    public long lastHitAt() { return lastHitAt; }

    public int redstoneIn() { return redstoneIn; }

    public boolean weaponsFree() { return weaponsFree; }

    public List<LogLine> log() { return log; }

    public boolean freshlyLoaded() { return freshlyLoaded; }

    public void clearFreshlyLoaded() { freshlyLoaded = false; }

    void log(long at, byte kind, int a, int b, String s) {
        log.add(new LogLine(at, kind, a, b, s == null ? "" : s));
        if (log.size() > MAX_LOG) log.remove(0);
        setDirty();
    }

    int nextGunId() {
        setDirty();
        return nextGunId++;
    }

    /** A fresh blast group number for one explosion on this ship. */
    int nextBlastGroup() {
        return ++blastGroup;
    }

    // ---- the master's work ----

    /** Marks the record as still in use. */
    public void touch(long now) {
        touchedAt = now;
        setDirty();
    }

    /** True once per tick, so only one screen works the record in a tick. */
    public boolean claimWork(long now) {
        if (workedAt == now) return false;
        workedAt = now;
        return true;
    }

    /** The survey and damage pass of one tick, then the bell. */
    public void work(ServerLevel level, BlockPos pos, Direction facing, long now) {
        ShipScanner.tick(this, level, pos, facing, now);
        if (bell.ringDue(now)) ringSeq++;
    }

    /** Fire control for one tick; true while any gun is commanded. */
    public boolean fireControl(ServerLevel level, BlockPos pos, Vec3 center, boolean powered, long now) {
        return FireControl.tick(this, level, pos, center, powered, now);
    }

    public void letGoAll(ServerLevel level) {
        FireControl.letGoAll(this, level);
    }

    /** A new master took over: it clears the recorded fire signals and rescans the guns. */
    public void onHandover(long now, byte reason) {
        firingCleared = false;
        gunScanWanted = true;
        contactsDue = true;
        log(now, (byte) 1, reason, 0, "");
        changed();
    }

    // ---- watchers ----

    public boolean watching(UUID player) {
        return watchers.containsKey(player);
    }

    public void watch(UUID player, boolean on, long now) {
        if (on) watchers.put(player, now);
        else watchers.remove(player);
    }

    /** Whether anyone renewed a watch recently; stale watches are dropped. */
    boolean watched(long now) {
        watchers.values().removeIf(at -> now - at > WATCH_TTL);
        return !watchers.isEmpty();
    }

    public void wantContacts() {
        contactsDue = true;
    }

    /** Sends the contacts and gun details to every watching player. */
    public void sendWatch(ServerLevel level, long now) {
        if (!watched(now)) return;
        var packet = BattleCrew.watchPacket(this, now);
        for (UUID id : watchers.keySet()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) PacketDistributor.sendToPlayer(p, packet);
        }
    }

    // ---- block events ----

    private void expect(int packed, byte cause, String who, int group, long now) {
        pending.put(packed, new Pending(cause, who, group, now));
        queued.add(packed);
    }

    /** One block of an explosion. */
    void onBlast(BlockPos pos, int group, long now) {
        int pk = pack(pos);
        if (pk >= 0 && store.slotOf(pk) >= 0) expect(pk, SurveyStore.CAUSE_BLAST, "", group, now);
    }

    /** A player break: a refit out of a fight, a player loss in one. */
    void onPlayerBreak(BlockPos pos, String name, long now) {
        int pk = pack(pos);
        if (pk < 0) return;
        if (bannerCells.remove(pk)) changed();
        if (store.slotOf(pk) < 0) return;
        expect(pk, RefitRules.inFight(now, lastHitAt) ? SurveyStore.CAUSE_PLAYER : ShipScanner.CAUSE_REFIT,
                name == null ? "" : name, 0, now);
    }

    /** A placement: a refit out of a fight; in a fight it waits in the banner. */
    void onPlace(BlockPos pos, @Nullable String by, long now) {
        int pk = pack(pos);
        if (pk < 0 || ground() && !inGroundBox(pos)) return;
        if (store.slotOf(pk) >= 0) {
            queued.add(pk);
        } else if (RefitRules.inFight(now, lastHitAt)) {
            if (bannerCells.add(pk)) changed();
        } else {
            expect(pk, ShipScanner.CAUSE_ADD, by == null ? "" : by, 0, now);
        }
    }

    /** A hull split: the split-off positions are lost as broken away. */
    void onSplit(List<BlockPos> positions, long now) {
        for (BlockPos pos : positions) {
            int pk = pack(pos);
            if (pk < 0 || store.slotOf(pk) < 0) continue;
            expect(pk, SurveyStore.CAUSE_SEPARATED, "", 0, now);
            separationWindow.put(pk, now);
        }
    }

    /** Closes a split once its positions are resolved (or it waited too long), logging the count. */
    void checkSeparation(long tick) {
        if (separationWindow.isEmpty()) return;
        int lost = 0;
        for (var it = separationWindow.int2LongEntrySet().iterator(); it.hasNext();) {
            var e = it.next();
            int slot = store.slotOf(e.getIntKey());
            boolean resolved = slot < 0 || store.isLost(slot);
            if (resolved || tick - e.getLongValue() > PENDING_TTL) {
                if (slot >= 0 && store.isLost(slot)) lost++;
                it.remove();
            }
        }
        if (lost > 0) log(tick, (byte) 10, lost, 0, "");
    }

    @Nullable
    Pending takePending(int packed, long tick) {
        return pending.remove(packed);
    }

    void expirePending(long tick) {
        if (pending.isEmpty()) return;
        pending.values().removeIf(p -> tick - p.at() > PENDING_TTL);
    }

    /** A surveyed block is gone: mark it, add it to a place and to this hit's tally. */
    void loss(int slot, byte cause, long tick, int group, String blockId) {
        int pk = store.packedAt(slot);
        if (!store.markLost(slot, tick, cause)) return;
        places.add(pk, cause == SurveyStore.CAUSE_SEPARATED ? Places.KIND_BROKE_AWAY : Places.KIND_DAMAGE);
        if (cause != SurveyStore.CAUSE_PLAYER) {
            lastHitAt = tick;
            if ((options & BattleReport.OPT_BELL) != 0) bell.hit(tick);
            HitAcc acc = null;
            for (HitAcc h : hits) {
                if (!h.closed && h.cause == cause && h.group == group && tick - h.last < HIT_QUIET) {
                    acc = h;
                    break;
                }
            }
            // what is the blocks' translation key while they are all of one kind, else empty.
            String what = BlockInfo.descriptionId(blockId);
            if (acc == null) {
                acc = new HitAcc(tick, group, cause);
                acc.what = what;
                hits.add(0, acc);
            } else if (!acc.what.equals(what)) {
                acc.what = "";
            }
            acc.cells.add(pk);
            acc.count++;
            acc.last = tick;
        }
        lostChanged();
    }

    /** A lost block is back. */
    void putBack(int slot, String blockId, BattleSystem system) {
        store.putBack(slot, blockId, system);
        places.remove(store.packedAt(slot));
        lostChanged();
    }

    /** Blocks added or removed on purpose, credited to {@code who}. */
    void refit(String who, int count, long tick) {
        String by = who == null ? "" : who;
        if (by.equals(refitBy) && tick - refitAt < RefitRules.FIGHT_TICKS) refitCount += count;
        else refitCount = count;
        refitBy = by;
        refitAt = tick;
        changed();
    }

    /** The hit tallies that went quiet: named, marked closed and returned once. */
    List<HitAcc> closedHits(long tick) {
        List<HitAcc> out = new ArrayList<>();
        for (HitAcc h : hits) {
            if (h.closed || tick - h.last < HIT_QUIET) continue;
            h.closed = true;
            h.place = namer().name(h.cells.toIntArray(),
                    h.cause == SurveyStore.CAUSE_SEPARATED ? Places.KIND_BROKE_AWAY : Places.KIND_DAMAGE);
            log(h.at, (byte) 11, h.count, h.cause, h.place);
            out.add(h);
        }
        // Only the newest closed tallies are kept for the report.
        int kept = 0;
        for (var it = hits.iterator(); it.hasNext();) {
            HitAcc h = it.next();
            if (h.closed && ++kept > BattleReport.MAX_HITS) it.remove();
        }
        if (!out.isEmpty()) changed();
        return out;
    }

    // ---- damage observers ----

    /** A damage observer names the cube of {@code cover} around its block. */
    public void registerMarker(BlockPos pos, String name, int cover, long now) {
        Marker old = markers.put(pos.asLong(), new Marker(name, cover, now));
        if (old == null || !old.name().equals(name) || old.cover() != cover) {
            namer = null;
            places.clearNames();
            changed();
        }
    }

    void expireMarkers(long tick) {
        if (markers.values().removeIf(m -> tick - m.seen() > MARKER_TTL)) {
            namer = null;
            places.clearNames();
            changed();
        }
    }

    /** {intact, total} of the surveyed blocks in the cube of {@code cover} around {@code pos}. */
    public int[] cube(BlockPos pos, int cover) {
        int cx = pos.getX() - origin.getX(), cy = pos.getY() - origin.getY(), cz = pos.getZ() - origin.getZ();
        int intact = 0, total = 0;
        for (int i = 0; i < store.size(); i++) {
            int p = store.packedAt(i);
            if (Math.abs(PackedPos.dx(p) - cx) > cover || Math.abs(PackedPos.dy(p) - cy) > cover
                    || Math.abs(PackedPos.dz(p) - cz) > cover) continue;
            total++;
            if (!store.isLost(i)) intact++;
        }
        return new int[] {intact, total};
    }

    // ---- crew and console actions ----

    public void requestSalvo(@Nullable ServerPlayer player, String by) {
        salvoWanted = true;
        salvoCaller = player;
        salvoBy = by == null ? "" : by;
    }

    public void setWeapons(boolean free, String by, long now) {
        if (weaponsFree == free) return;
        weaponsFree = free;
        log(now, (byte) (free ? 2 : 3), 0, 0, by);
        changed();
    }

    /** Takes a target; false when it is the target already. */
    boolean designate(int kind, UUID id, String name, String by, long now) {
        if (target != null && target.id.equals(id)) return false;
        target = new TargetFinder.Target(kind, id, name, by, now);
        targetLine = BattleReport.TargetLine.NONE;
        contactsDue = true;
        log(now, (byte) 4, kind, 0, name);
        changed();
        return true;
    }

    /** A designation from the console: kind 0 entity, 1 ship (by id), 2 player. */
    public void designateFromConsole(ServerLevel level, ServerPlayer player, int kind, int entityId,
                                     String shipId, long now) {
        BattleCrew.designate(this, level, player, kind == 2 ? 0 : kind, entityId, shipId, kind == 2, now);
    }

    public void clearTarget(String by, long now) {
        if (target == null) return;
        log(now, (byte) 5, 0, 0, by);
        target = null;
        targetLine = BattleReport.TargetLine.NONE;
        changed();
    }

    @Nullable
    private GunRecord gun(int id) {
        for (GunRecord g : guns) if (g.id == id) return g;
        return null;
    }

    public void setGunMode(int id, int mode, long now) {
        GunRecord g = gun(id);
        if (g == null) return;
        g.mode = Math.max(0, Math.min(2, mode));
        changed();
    }

    public void renameGun(int id, String name) {
        GunRecord g = gun(id);
        if (g == null) return;
        String n = name == null ? "" : name.strip();
        g.name = n.length() > 16 ? n.substring(0, 16) : n;
        namer = null;
        changed();
    }

    public void relearnAim(int id) {
        GunRecord g = gun(id);
        if (g == null) return;
        g.relearn();
        changed();
    }

    /** One arc field of a gun, as packed by {@link GunArc#pack}. */
    public void setGunArc(int id, int packed) {
        GunRecord g = gun(id);
        if (g == null) return;
        g.arc = g.arc.with(GunArc.field(packed), GunArc.value(packed));
        changed();
    }

    /** Accept the ship as it stands now: a new survey replaces the reference. */
    public void acceptShape(long now) {
        surveyWanted = true;
        log(now, (byte) 6, 0, 0, "");
        changed();
    }

    /** Accept a damaged place as it is: its lost blocks leave the reference. */
    public void acceptPlace(int id, long now) {
        int removed = 0;
        for (int c : places.accept(id)) {
            int slot = store.slotOf(c);
            if (slot >= 0 && store.isLost(slot)) {
                store.remove(slot);
                removed++;
            }
        }
        log(now, (byte) 7, id, removed, "");
        shapeChanged();
        lostChanged();
    }

    /** The blocks placed during the fight: added to the reference, or kept out of it. */
    public void acceptBanner(long now, boolean accept) {
        if (accept) {
            for (int c : bannerCells) expect(c, ShipScanner.CAUSE_ADD, "", 0, now);
            log(now, (byte) 8, bannerCells.size(), 0, "");
        }
        bannerCells.clear();
        changed();
    }

    /** The crew turns the bow a quarter. */
    public void turnBow(long now) {
        bow = (bow + 1) & 3;
        bowSource = BattleReport.BOW_MANUAL;
        bowDecided = true;
        log(now, (byte) 9, bow, 0, "");
        shapeChanged();
    }

    /** The ground cube's side, 17..129 blocks; a new size takes a new survey. */
    public void setGroundSize(int size) {
        int s = Math.max(17, Math.min(129, size));
        if (s == groundSize) return;
        groundSize = s;
        if (ground()) surveyWanted = true;
        changed();
    }

    /** Settings: 0 bell, 1 lights, 2 crew chat (on/off), 3 redstone input, 4 comparator mode. */
    public void setOption(int option, int value) {
        switch (option) {
            case 0, 1, 2 -> {
                int bit = 1 << option;
                options = value != 0 ? options | bit : options & ~bit;
                if (option == 0 && value == 0) bell.cancel();
            }
            case 3 -> redstoneIn = Math.max(0, Math.min(2, value));
            case 4 -> comparatorMode = Math.max(0, Math.min(2, value));
            default -> { return; }
        }
        changed();
    }

    // ---- outputs ----

    /** The comparator reading in the chosen mode. */
    public int comparator(long now) {
        int ready = 0;
        for (GunRecord g : guns) if (g.state.ready()) ready++;
        return ComparatorScale.bridge(comparatorMode, store.lostCount(), store.size(),
                lastHitAt < 0 ? -1 : now - lastHitAt, ready);
    }

    private byte[] face() {
        int version = shapeVersion * 31 + lostVersion;
        if (face == null || faceFor != version) {
            face = shape().face(this);
            faceFor = version;
        }
        return face;
    }

    /** The report a screen shows and sends to its clients. */
    public BattleReport report(boolean powered, boolean master, long now) {
        List<BattleReport.SystemLine> systems = new ArrayList<>();
        for (BattleSystem s : BattleSystem.values())
            systems.add(new BattleReport.SystemLine(store.total(s) - store.lost(s), store.total(s)));
        List<BattleReport.HitLine> hitLines = new ArrayList<>();
        for (HitAcc h : hits) {
            String place = h.closed ? h.place : namer().name(h.cells.toIntArray(),
                    h.cause == SurveyStore.CAUSE_SEPARATED ? Places.KIND_BROKE_AWAY : Places.KIND_DAMAGE);
            hitLines.add(new BattleReport.HitLine(h.at, place, h.count, h.what));
        }
        List<BattleReport.SectionLine> sections = new ArrayList<>();
        for (Map.Entry<Long, Marker> e : markers.entrySet()) {
            BlockPos p = BlockPos.of(e.getKey());
            int[] c = cube(p, e.getValue().cover());
            int pk = pack(p);
            sections.add(new BattleReport.SectionLine(e.getKey(), e.getValue().name(),
                    c[1] == 0 ? -1 : (int) ((long) c[0] * 1000 / c[1]), pk < 0 ? "" : namer().geometry(pk)));
        }
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < store.size() && missing.size() < BattleReport.MAX_MISSING; i++) {
            if (store.isLost(i) && !missing.contains(store.blockAt(i))) missing.add(store.blockAt(i));
        }
        List<BattleReport.GunLine> gunLines = new ArrayList<>();
        for (GunRecord g : guns) {
            gunLines.add(new BattleReport.GunLine(g.id, g.label(), g.state.ordinal(), g.mode, g.kind,
                    g.load, g.train, g.elev, g.axis, g.argA, g.argB, g.argS, g.arc, g.mount));
        }
        return new BattleReport(key.text(), ground(), shipName, powered, master, now,
                survey == null ? -1 : survey.permille(), store.taken(), store.size(), store.lostCount(),
                places.count(), newBlocks, bannerCells.size(), capped, bow, bowSource, groundSize, options,
                redstoneIn, comparatorMode, systems, hitLines, lastHitAt, firePlace, sections, missing,
                shapeVersion, lostVersion, face(), refitBy, refitCount, refitAt, weaponsFree, redstoneIn == 1,
                target == null ? BattleReport.TargetLine.NONE : targetLine, gunLines, guns.size(), salvoAt, salvo);
    }

    /** The plan and profile of the survey, with the propellers and the screens on it. */
    public BattleShapePacket shapePacket() {
        ShipShape s = shape();
        var f = s.frame;
        int[] frame = {f.minFore(), f.minStbd(), f.maxUp(), f.length(), f.beam(), f.height(), f.k()};
        int[] propCells = new int[props.size() * 2];
        for (int i = 0; i < props.size(); i++) {
            propCells[2 * i] = props.get(i).number();
            propCells[2 * i + 1] = props.get(i).cell();
        }
        IntArrayList bridges = new IntArrayList();
        for (long p : election.positions()) {
            int pk = pack(BlockPos.of(p));
            if (pk >= 0) bridges.add(pk);
        }
        return new BattleShapePacket(key.text(), shapeVersion, ground(), bow, origin.asLong(), frame,
                s.plan, s.profile, propCells, bridges.toIntArray());
    }

    /** The lost blocks with their age and cause, the burning cells and the open places. */
    public BattleDetailPacket detailPacket(BlockPos pos, long now) {
        int[] lostCells = store.lostPositions();
        int n = Math.min(lostCells.length, BattleDetailPacket.MAX_LOST);
        int[] lost = new int[n], age = new int[n];
        byte[] causes = new byte[n];
        for (int i = 0; i < n; i++) {
            int slot = store.slotOf(lostCells[i]);
            lost[i] = lostCells[i];
            age[i] = (int) Math.min(Integer.MAX_VALUE, Math.max(0, now - store.lostAt(slot)));
            causes[i] = store.causeAt(slot);
        }
        IntArrayList burning = new IntArrayList();
        for (var e : fireTouched.int2LongEntrySet()) {
            if (burning.size() >= BattleDetailPacket.MAX_LOST) break;
            if (now - e.getLongValue() <= ShipScanner.FIRE_MEMORY) burning.add(e.getIntKey());
        }
        List<BattleDetailPacket.PlaceLine> lines = new ArrayList<>();
        for (Places.Place p : places.ordered(c -> store.slotOf(c) >= 0)) {
            int[] cells = p.cells();
            lines.add(new BattleDetailPacket.PlaceLine(p.id(), p.name(), p.kind(), p.size(),
                    cells.length == 0 ? -1 : cells[0]));
        }
        return new BattleDetailPacket(key.text(), lostVersion, lost, age, causes, burning.toIntArray(), lines);
    }

    // ---- moving between records ----

    /** Takes over a prior record's survey and settings, turned by {@code quarters} quarter turns. */
    public void carryFrom(ShipRecord prior, int quarters, long now) {
        store.clear();
        resetPaletteBlocks();
        for (int i = 0; i < prior.store.size(); i++) {
            int p = prior.store.packedAt(i);
            int[] xz = ShipFrame.rotate(PackedPos.dx(p), PackedPos.dz(p), quarters);
            int dy = PackedPos.dy(p);
            if (!PackedPos.fits(xz[0], dy, xz[1])) continue;
            int slot = store.add(PackedPos.pack(xz[0], dy, xz[1]), prior.store.blockAt(i), prior.store.systemAt(i));
            if (slot >= 0 && prior.store.isLost(i)) store.markLost(slot, prior.store.lostAt(i), prior.store.causeAt(i));
        }
        store.setTaken(prior.store.taken());
        bow = Math.floorMod(prior.bow + quarters, 4);
        bowDecided = prior.bowDecided;
        bowSource = prior.bowSource;
        options = prior.options;
        redstoneIn = prior.redstoneIn;
        comparatorMode = prior.comparatorMode;
        weaponsFree = prior.weaponsFree;
        groundSize = prior.groundSize;
        shipName = prior.shipName;
        lastHitAt = prior.lastHitAt;
        log.addAll(prior.log);
        log(now, (byte) 20, quarters, 0, prior.key.text());
        gunScanWanted = true;
        shapeChanged();
        lostChanged();
    }

    // ---- saving ----

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Key", key.save());
        tag.putLong("Origin", origin.asLong());
        tag.putUUID("ControlId", controlId);
        tag.putString("ShipName", shipName);
        tag.putInt("Options", options);
        tag.putByte("RedstoneIn", (byte) redstoneIn);
        tag.putByte("ComparatorMode", (byte) comparatorMode);
        tag.putBoolean("WeaponsFree", weaponsFree);
        tag.putByte("Bow", (byte) bow);
        tag.putBoolean("BowDecided", bowDecided);
        tag.putByte("BowSource", (byte) bowSource);
        tag.putInt("GroundSize", groundSize);
        tag.putBoolean("Capped", capped);
        tag.putInt("NewBlocks", newBlocks);
        tag.putLong("LastHitAt", lastHitAt);
        tag.putString("RefitBy", refitBy);
        tag.putInt("RefitCount", refitCount);
        tag.putLong("RefitAt", refitAt);
        tag.putString("Salvo", salvo);
        tag.putLong("SalvoAt", salvoAt);
        tag.putInt("NextGunId", nextGunId);
        tag.putLong("TouchedAt", touchedAt);

        // The store: palette ids and systems, then per slot position, palette entry, loss tick and cause.
        ListTag palette = new ListTag();
        for (int i = 0; i < store.paletteSize(); i++) {
            CompoundTag e = new CompoundTag();
            e.putString("Id", store.paletteId(i));
            e.putByte("System", (byte) store.paletteSystem(i).ordinal());
            palette.add(e);
        }
        tag.put("Palette", palette);
        int n = store.size();
        int[] pos = new int[n], pal = new int[n];
        long[] lostAt = new long[n];
        byte[] cause = new byte[n];
        for (int i = 0; i < n; i++) {
            pos[i] = store.packedAt(i);
            pal[i] = store.paletteAt(i);
            lostAt[i] = store.lostAt(i);
            cause[i] = store.causeAt(i);
        }
        tag.putIntArray("Pos", pos);
        tag.putIntArray("Pal", pal);
        tag.putLongArray("LostAt", lostAt);
        tag.putByteArray("Cause", cause);
        tag.putLong("Taken", store.taken());

        ListTag placeList = new ListTag();
        for (Places.Place p : places.open()) {
            CompoundTag e = new CompoundTag();
            e.putInt("Id", p.id());
            e.putByte("Kind", p.kind());
            e.putString("Name", p.name());
            e.putIntArray("Cells", p.cells());
            placeList.add(e);
        }
        tag.put("Places", placeList);
        tag.putInt("NextPlace", places.nextId());
        tag.putIntArray("Banner", bannerCells.toIntArray());
        int[] propCells = new int[props.size() * 2];
        for (int i = 0; i < props.size(); i++) {
            propCells[2 * i] = props.get(i).number();
            propCells[2 * i + 1] = props.get(i).cell();
        }
        tag.putIntArray("Props", propCells);

        ListTag gunList = new ListTag();
        for (GunRecord g : guns) gunList.add(g.save());
        tag.put("Guns", gunList);
        tag.putIntArray("Firing", firing.toIntArray());
        if (target != null) {
            CompoundTag t = new CompoundTag();
            t.putInt("Kind", target.kind);
            t.putUUID("Id", target.id);
            t.putString("Name", target.name);
            t.putString("By", target.by);
            t.putLong("At", target.at);
            tag.put("Target", t);
        }
        ListTag logList = new ListTag();
        for (LogLine l : log) {
            CompoundTag e = new CompoundTag();
            e.putLong("At", l.at());
            e.putByte("Kind", l.kind());
            e.putInt("A", l.a());
            e.putInt("B", l.b());
            e.putString("S", l.s());
            logList.add(e);
        }
        tag.put("Log", logList);
        return tag;
    }

    static ShipRecord load(RecordKey key, BlockPos pos, CompoundTag tag) {
        ShipRecord r = new ShipRecord(key, tag.contains("Origin") ? BlockPos.of(tag.getLong("Origin")) : pos);
        r.freshlyLoaded = true;
        if (tag.hasUUID("ControlId")) r.controlId = tag.getUUID("ControlId");
        r.shipName = tag.getString("ShipName");
        if (tag.contains("Options")) r.options = tag.getInt("Options");
        r.redstoneIn = tag.getByte("RedstoneIn");
        r.comparatorMode = tag.getByte("ComparatorMode");
        r.weaponsFree = tag.getBoolean("WeaponsFree");
        r.bow = Math.floorMod(tag.getByte("Bow"), 4);
        r.bowDecided = tag.getBoolean("BowDecided");
        r.bowSource = tag.getByte("BowSource");
        if (tag.contains("GroundSize")) r.groundSize = tag.getInt("GroundSize");
        r.capped = tag.getBoolean("Capped");
        if (tag.contains("NewBlocks")) r.newBlocks = tag.getInt("NewBlocks");
        if (tag.contains("LastHitAt")) r.lastHitAt = tag.getLong("LastHitAt");
        r.refitBy = tag.getString("RefitBy");
        r.refitCount = tag.getInt("RefitCount");
        if (tag.contains("RefitAt")) r.refitAt = tag.getLong("RefitAt");
        r.salvo = tag.getString("Salvo");
        if (tag.contains("SalvoAt")) r.salvoAt = tag.getLong("SalvoAt");
        r.nextGunId = Math.max(1, tag.getInt("NextGunId"));
        r.touchedAt = tag.getLong("TouchedAt");

        ListTag palette = tag.getList("Palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag e = palette.getCompound(i);
            r.store.paletteOf(e.getString("Id"), BattleSystem.byOrdinal(e.getByte("System")));
        }
        int[] packed = tag.getIntArray("Pos"), pal = tag.getIntArray("Pal");
        long[] lostAt = tag.getLongArray("LostAt");
        byte[] cause = tag.getByteArray("Cause");
        int n = Math.min(Math.min(packed.length, pal.length), Math.min(lostAt.length, cause.length));
        for (int i = 0; i < n; i++) r.store.load(packed[i], pal[i], lostAt[i], cause[i]);
        r.store.setTaken(tag.contains("Taken") ? tag.getLong("Taken") : -1L);

        ListTag placeList = tag.getList("Places", Tag.TAG_COMPOUND);
        for (int i = 0; i < placeList.size(); i++) {
            CompoundTag e = placeList.getCompound(i);
            r.places.load(e.getInt("Id"), e.getByte("Kind"), e.getString("Name"), e.getIntArray("Cells"));
        }
        if (tag.contains("NextPlace")) r.places.setNextId(tag.getInt("NextPlace"));
        for (int c : tag.getIntArray("Banner")) r.bannerCells.add(c);
        int[] propCells = tag.getIntArray("Props");
        for (int i = 0; i + 1 < propCells.length; i += 2) r.props.add(new Prop(propCells[i], propCells[i + 1]));

        ListTag gunList = tag.getList("Guns", Tag.TAG_COMPOUND);
        for (int i = 0; i < gunList.size(); i++) r.guns.add(GunRecord.load(gunList.getCompound(i)));
        for (int id : tag.getIntArray("Firing")) r.firing.add(id);
        if (tag.contains("Target", Tag.TAG_COMPOUND)) {
            CompoundTag t = tag.getCompound("Target");
            if (t.hasUUID("Id")) r.target = new TargetFinder.Target(t.getInt("Kind"), t.getUUID("Id"),
                    t.getString("Name"), t.getString("By"), t.getLong("At"));
        }
        ListTag logList = tag.getList("Log", Tag.TAG_COMPOUND);
        for (int i = 0; i < logList.size(); i++) {
            CompoundTag e = logList.getCompound(i);
            r.log.add(new LogLine(e.getLong("At"), e.getByte("Kind"), e.getInt("A"), e.getInt("B"), e.getString("S")));
        }
        return r;
    }
}
