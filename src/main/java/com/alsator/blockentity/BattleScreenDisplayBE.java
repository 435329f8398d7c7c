/*
 * Runs a powered battle-screen block that joins a shared ShipRecord, which is keyed by the ship
 * sub-level it sits on or by its ground position, and competes in that record's election. Each
 * server tick draws FE, rebinds to the right record, and lets only the elected master run the
 * record's work and fire control. Every screen still handles redstone, sounds, comparator output
 * and a throttled report that is sent to clients. Player packets are rate-limited per player and
 * routed to the record. Save data keeps the record key, the position and facing at binding, and
 * items waiting to be handed back.
 */
package com.alsator.blockentity;

import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.core.BattleReport;
import com.alsator.battle.net.BattleBridgeActionPacket;
import com.alsator.battle.world.BattleSounds;
import com.alsator.battle.world.DamageEvents;
import com.alsator.battle.world.LegacySnapshots;
import com.alsator.battle.world.RecordKey;
import com.alsator.battle.world.ShipRecord;
import com.alsator.battle.world.ShipRecords;
import com.alsator.block.BattleScreenDisplayBlock;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class BattleScreenDisplayBE extends BlockEntity implements IFeConsumer {

    /**
     * Used both as the length of the rate window in ticks and as the number of actions allowed in
     * each window.
     */
    private static final int ACTIONS_PER_SECOND = 20;

    /**
     * Client-side instances only: added in onLoad when the level is client-side, and removed on
     * removal or chunk unload.
     */
    public static final Set<BattleScreenDisplayBE> CLIENT_LOADED = ConcurrentHashMap.newKeySet();

    private final FeConsumer feConsumer =
            FeConsumer.forBlockEntity(this, FeProfiles.settings("battleScreen"));

    @Nullable private RecordKey recordKey;
    /**
     * Long.MIN_VALUE means never bound; attach replaces it with the block position, which is later
     * used to leave the prior record's election.
     */
    private long selfPos = Long.MIN_VALUE;
    /**
     * -1 means unknown, so attach carries state from a prior record with zero rotation.
     */
    private int selfFacing = -1;

    /** Items recovered from old linked-controller inventories, handed back to the next watcher. */
    private final List<ItemStack> returned = new ArrayList<>();

    // ---- server runtime ----

    @Nullable private ShipRecord record;
    @Nullable private RecordKey keyCache;
    /**
     * Long.MIN_VALUE forces currentKey to recompute its cache on the first call.
     */
    private long keyCheckedAt = Long.MIN_VALUE;

    /**
     * MIN_VALUE never equals a report version, so the first tick after attach always rebuilds the
     * report.
     */
    private int builtFor = Integer.MIN_VALUE;
    private boolean builtPowered;
    private boolean builtMaster;
    /**
     * Halved so that now - lastSync cannot overflow: now - Long.MIN_VALUE would wrap to a negative
     * value and block the first sync.
     */
    private long lastSync = Long.MIN_VALUE / 2;

    /**
     * -1 means not yet seen: the first observed sequence is only recorded, not played, so loading
     * a screen does not replay old sounds.
     */
    private int ringSeen = -1;
    private int fireSeen = -1;
    private int comparator;

    private boolean wasPowered;
    private boolean wasMaster;
    /**
     * Set by fireControl on the master and passed to serviceTick on the next tick, so extra draw
     * lags one tick behind the work that caused it.
     */
    private boolean activeDraw;
    private int lastSignal;
    private int targetDownSeen = -1;
    private int gunDownSeen = -1;

    /**
     * Per player: [window start tick, actions counted in that window].
     */
    private final Map<UUID, long[]> actionRate = new HashMap<>();

    // ---- synced report ----

    private BattleReport report = BattleReport.empty("", true, false);

    public BattleScreenDisplayBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override public FeConsumer feConsumer() { return feConsumer; }

    public BattleReport report() { return report; }

    @Nullable public ShipRecord record() { return record; }

    public int comparatorOutput() { return comparator; }

    // ---- server tick ----

    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        long now = serverLevel.getGameTime();
        DamageEvents.ensureSplitListener();

        boolean powered = feConsumer.serviceTick(activeDraw);
        FePowerFx.handleTransition(level, worldPosition, feConsumer);
        BlockState state = getBlockState();
        // hasProperty guards against a state without ACTIVE; the state is re-read after setBlock
        // so later neighbour and sync calls use the new state.
        if (state.hasProperty(BattleScreenDisplayBlock.ACTIVE)
                && state.getValue(BattleScreenDisplayBlock.ACTIVE) != powered) {
            level.setBlock(worldPosition,
                    state.setValue(BattleScreenDisplayBlock.ACTIVE, powered), 3);
            state = getBlockState();
        }

        RecordKey key = currentKey(serverLevel, now);
        // Rebinds on the first tick or whenever the key changes, e.g. after the block is moved
        // between a ship and the ground.
        if (record == null || !key.equals(recordKey)) attach(serverLevel, key, now);
        ShipRecord rec = this.record;
        if (rec == null) return;
        // Refreshes the record every 100 ticks.
        if (now % 100 == 0) rec.touch(now);

        long me = worldPosition.asLong();
        // Must be computed before wasPowered is overwritten below; it is true only on the tick
        // power is lost.
        boolean justDied = wasPowered && !powered;
        if (powered) rec.election().checkIn(me, now);
        else rec.election().leave(me);
        wasPowered = powered;
        if (rec.election().update(now)) {
            // Handover reason: 4 = previous master lost power, 3 = freshly loaded, 2 = otherwise
            int reason = justDied ? 4
                    : rec.freshlyLoaded() ? 3 : 2;
            rec.clearFreshlyLoaded();
            rec.onHandover(now, (byte) reason);
        }
        boolean isMaster = rec.election().isMaster(me);

        // Reset each tick so a screen that is not master, or has no claimed work, draws only base
        // power.
        activeDraw = false;
        // claimWork gates the master's work per tick through the record.
        if (isMaster && rec.claimWork(now)) {
            rec.work(serverLevel, worldPosition, facing(), now);
            Vec3 center = SableBridge.worldPointOf(this, Vec3.atCenterOf(worldPosition));
            activeDraw = rec.fireControl(serverLevel, worldPosition, center, powered, now);
            if (now % 10 == 0) rec.sendWatch(serverLevel, now);
        }
        // A screen that just lost mastership releases what it held, so the new master can take
        // over.
        if (wasMaster && !isMaster) rec.letGoAll(serverLevel);
        wasMaster = isMaster;

        redstone(serverLevel, rec, now);

        if (powered) {
            // Each sequence counter is compared with the last value seen; a change plays the sound
            // once per screen while that screen is powered.
            if (ringSeen != rec.ringSeq()) {
                if (ringSeen >= 0) BattleSounds.bell(level, worldPosition);
                ringSeen = rec.ringSeq();
            }
            if (fireSeen != rec.fireToneSeq()) {
                if (fireSeen >= 0) BattleSounds.fire(level, worldPosition);
                fireSeen = rec.fireToneSeq();
            }
            if (targetDownSeen != rec.targetDownSeq()) {
                if (targetDownSeen >= 0) BattleSounds.targetDown(level, worldPosition);
                targetDownSeen = rec.targetDownSeq();
            }
            if (gunDownSeen != rec.gunDownSeq()) {
                if (gunDownSeen >= 0) BattleSounds.gunDown(level, worldPosition);
                gunDownSeen = rec.gunDownSeq();
            }
        }

        // A rebuild is needed when the record's report changed or this screen's powered or master
        // status changed.
        boolean dirty = rec.reportVersion() != builtFor
                || powered != builtPowered || isMaster != builtMaster;
        // Throttled to once every 5 ticks, except on the tick of a hit, which syncs at once.
        if (dirty && (now - lastSync >= 5 || rec.lastHitAt() == now)) {
            this.report = rec.report(powered, isMaster, now);
            builtFor = rec.reportVersion();
            builtPowered = powered;
            builtMaster = isMaster;
            lastSync = now;
            setChanged();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }

        // The comparator is polled every 10 ticks, and neighbours are notified only when the level
        // actually changes.
        if (now % 10 == 0) {
            int signal = rec.comparator(now);
            if (signal != comparator) {
                comparator = signal;
                level.updateNeighbourForOutputSignal(worldPosition, state.getBlock());
            }
        }
    }

    /** Plain redstone input: a pulse fires the salvo, a held signal arms/safes the guns. */
    private void redstone(ServerLevel level, ShipRecord rec, long now) {
        int signal = level.getBestNeighborSignal(worldPosition);
        // With redstoneIn 0 only a rising edge (previous 0, now above 0) requests a salvo;
        // otherwise the signal level sets weapons, and setWeapons is called only when it differs
        // from the current state.
        if (rec.redstoneIn() == 0) {
            if (signal > 0 && this.lastSignal == 0) rec.requestSalvo(null, "redstone");
        } else {
            boolean commanded = signal > 0;
            if (commanded != rec.weaponsFree()) {
                rec.setWeapons(commanded, "redstone", now);
            }
        }
        this.lastSignal = signal;
    }

    private RecordKey currentKey(ServerLevel level, long now) {
        // The sub-level lookup is cached for 20 ticks, so a move onto or off a ship is noticed
        // within a second.
        if (keyCache != null && now - keyCheckedAt < 20) return keyCache;
        keyCheckedAt = now;
        Object sub = SableBridge.subLevelAccessOf(this);
        UUID id = sub == null ? null : SableBridge.subLevelId(sub);
        keyCache = id != null ? RecordKey.ship(id, level.dimension()) : RecordKey.ground(level.dimension(), worldPosition);
        return keyCache;
    }

    private void attach(ServerLevel level, RecordKey key, long now) {
        // The previous record is looked up only when the key actually changed.
        ShipRecord prior = recordKey != null && !recordKey.equals(key)
                ? ShipRecords.existing(level, recordKey) : null;
        // Leaves the election of the record held in memory before replacing it, releasing its held
        // work if this screen was its master.
        if (record != null) {
            if (record.election().isMaster(worldPosition.asLong())) record.letGoAll(level);
            record.election().leave(worldPosition.asLong());
        }
        wasMaster = false;
        record = ShipRecords.getOrCreate(level, key, worldPosition);
        if (prior != null) {
            // The prior record is left under the saved selfPos, which covers a reload where record
            // is still null.
            prior.election().leave(selfPos);
            // State is carried only into an empty record, so existing data on the new record is
            // never overwritten.
            if (record.store().isEmpty() && record.log().isEmpty()) {
                // Rotation in quarter turns since binding, e.g. saved facing 2 and current facing
                // 1 give floorMod(1 - 2, 4) = 3.
                int facing = selfFacing < 0 ? 0 : Math.floorMod(facing().get2DDataValue() - selfFacing, 4);
                record.carryFrom(prior, facing, now);
            }
        }
        recordKey = key;
        selfPos = worldPosition.asLong();
        selfFacing = facing().get2DDataValue();
        builtFor = Integer.MIN_VALUE;
        setChanged();
    }

    private Direction facing() {
        BlockState state = getBlockState();
        // Falls back to NORTH when the state has no FACING.
        return state.hasProperty(BattleScreenDisplayBlock.FACING)
                ? state.getValue(BattleScreenDisplayBlock.FACING) : Direction.NORTH;
    }

    // ---- player actions ----

    public void handleAction(ServerPlayer player, BattleBridgeActionPacket packet) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        ShipRecord rec = record;
        if (rec == null) return;
        // Packets from players outside interaction range are dropped before they count against the
        // rate limit.
        if (!SableBridge.isPlayerInInteractionRangeFor(this, player)) return;

        long now = serverLevel.getGameTime();
        long[] rate = actionRate.computeIfAbsent(player.getUUID(), id -> new long[]{now, 0});
        // The window resets once 20 ticks have passed since it started. E.g. a window starting at
        // tick 100 accepts 20 actions through tick 119; the 21st is ignored, and tick 120 starts a
        // new window.
        if (now - rate[0] >= ACTIONS_PER_SECOND) {
            rate[0] = now;
            rate[1] = 0;
        }
        if (++rate[1] > ACTIONS_PER_SECOND) return;

        switch (packet.action()) {
            case 0 -> {
                boolean on = packet.a() == 1;
                // Returned items are given, and contacts requested, only when a player starts
                // watching, not when watching is re-sent.
                if (on && !rec.watching(player.getUUID())) {
                    giveReturned(player);
                    rec.wantContacts();
                }
                rec.watch(player.getUUID(), on, now);
            }
            case 1 ->
                PacketDistributor.sendToPlayer(player, rec.shapePacket());
            case 2 ->
                PacketDistributor.sendToPlayer(player, rec.detailPacket(worldPosition, now));
            case 3 -> rec.acceptShape(now);
            case 4 -> rec.acceptPlace(packet.a(), now);
            case 5 -> rec.acceptBanner(now, packet.a() == 1);
            case 6 -> rec.turnBow(now);
            case 7 -> rec.setGroundSize(packet.a());
            case 8 -> rec.setOption(packet.a(), packet.b());
            case 10 ->
                rec.designateFromConsole(serverLevel, player,
                        Math.max(0, Math.min(2, packet.a())),
                        packet.b(), packet.s(), now);
            case 11 ->
                rec.clearTarget(player.getGameProfile().getName(), now);
            case 12 -> rec.setGunMode(packet.a(), packet.b(), now);
            case 13 -> {
                // The console weapons command is ignored when redstoneIn is 1.
                if (rec.redstoneIn() != 1) {
                    rec.setWeapons(packet.a() == 1, player.getGameProfile().getName(), now);
                }
            }
            case 14 ->
                rec.requestSalvo(player, player.getGameProfile().getName());
            case 15 ->
                rec.renameGun(packet.a(), packet.s());
            case 16 -> rec.relearnAim(packet.a());
            case 17 -> rec.setGunArc(packet.a(), packet.b());
            default -> { }
        }
    }

    /** The one-time return of the frequency plates the old pairing persisted in controllers. */
    private void giveReturned(ServerPlayer player) {
        if (returned.isEmpty()) return;
        int count = 0;
        for (ItemStack stack : returned) {
            count += stack.getCount();
            ItemStack copy = stack.copy();
            // Any part of the copy the inventory cannot take is dropped at the player.
            player.getInventory().add(copy);
            if (!copy.isEmpty()) player.drop(copy, false);
        }
        // Cleared after one hand-out, so only the first new watcher receives the items.
        returned.clear();
        setChanged();
        player.sendSystemMessage(Component.translatable("battle.create_stats.frequencies_back", count));
    }

    // ---- one-normal-screen feed snapshots ----

    public java.util.List<BattleObserverSnapshot> getBattleFeedSnapshots() {
        // With no level, the time is 0 and the dimension string is empty.
        long now = level == null ? 0L : level.getGameTime();
        String dim = level == null ? "" : level.dimension().location().toString();
        return LegacySnapshots.from(report, worldPosition, dim, now);
    }

    // ---- lifecycle ----

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide) CLIENT_LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        // Both removal and chunk unload release held work if this screen is master, so the record
        // does not wait on an unloaded screen.
        leave();
        CLIENT_LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        leave();
        CLIENT_LOADED.remove(this);
        super.onChunkUnloaded();
    }

    private void leave() {
        // Runs only on the server and only when bound to a record.
        if (record == null || !(level instanceof ServerLevel serverLevel)) return;
        if (record.election().isMaster(worldPosition.asLong())) record.letGoAll(serverLevel);
        record.election().leave(worldPosition.asLong());
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        feConsumer.save(tag);
        if (recordKey != null) tag.put("RecordKey", recordKey.save());
        tag.putLong("SelfPos", selfPos);
        // Stored as a byte; -1 round-trips as -1.
        tag.putByte("SelfFacing", (byte) selfFacing);
        // Always written, so migrateV1 runs only on tags saved without this flag.
        tag.putBoolean("MigratedV2", true);
        if (!returned.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack stack : returned) {
                // Empty stacks are skipped when saving.
                if (!stack.isEmpty()) list.add(stack.save(registries));
            }
            tag.put("Returned", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag carrying "Report" is the client sync payload: only the report is read from it.
        if (tag.contains("Report", Tag.TAG_BYTE_ARRAY)) {
            BattleReport decoded = BattleReport.decode(tag.getByteArray("Report"));
            // A report that fails to decode leaves the previous report in place.
            if (decoded != null) this.report = decoded;
            return;
        }
        feConsumer.load(tag);
        recordKey = RecordKey.load(tag.getCompound("RecordKey"));
        // Missing keys restore the "never bound" and "unknown facing" sentinels.
        selfPos = tag.contains("SelfPos") ? tag.getLong("SelfPos") : Long.MIN_VALUE;
        selfFacing = tag.contains("SelfFacing") ? tag.getByte("SelfFacing") : -1;
        // Cleared before reading so a reload does not duplicate pending items.
        returned.clear();
        ListTag list = tag.getList("Returned", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!stack.isEmpty()) returned.add(stack);
        }
        if (!tag.getBoolean("MigratedV2")) migrateV1(tag, registries);
    }

    /** Collects the items from each linked controller's persisted inventory. */
    private void migrateV1(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag controllers = tag.getList("LinkedControllerConfigs", Tag.TAG_COMPOUND);
        for (int i = 0; i < controllers.size(); i++) {
            CompoundTag config = controllers.getCompound(i);
            CompoundTag inventory = config.getCompound("Inventory");
            if (inventory.isEmpty()) continue;
            ItemStackHandler handler = new ItemStackHandler();
            try {
                handler.deserializeNBT(registries, inventory);
            } catch (RuntimeException ignored) {
                continue;
            }
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                // Copied so the list owns its stacks independently of the temporary handler.
                if (!stack.isEmpty()) returned.add(stack.copy());
            }
        }
    }

    // ---- client sync ----

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag holds only the encoded report, which loadAdditional recognises as a sync
        // payload.
        CompoundTag tag = new CompoundTag();
        tag.putByteArray("Report", report.encode());
        return tag;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from this block entity's update tag.
        return (Packet<ClientGamePacketListener>) ClientboundBlockEntityDataPacket.create(this);
    }
}
