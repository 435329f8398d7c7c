/*
 * Turns crew key presses into ship actions on the server and builds what the crew sees. handleKey
 * limits each player to a few keys per window of game ticks, finds the player's ShipRecord through
 * recordFor, then fires a salvo, toggles weapons or designates a target. recordFor tries three
 * places in order: the ship underfoot, a ground record at the player's block, then the screen the
 * worn helmet is linked to. designate checks a target against the ship's own bodies, its scanned
 * area and a range limit before the record accepts it, and stores the caller and tick on success.
 * designated and watchPacket read the record's target, guns and contacts to build a journal line
 * and the helmet's packet.
 */
package com.alsator.battle.world;

import com.alsator.battle.net.BattleKeyPacket;
import com.alsator.battle.net.BattleWatchPacket;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side crew actions: side keys, target designation and the battle helmet's tactical view.
 */
public final class BattleCrew {
    /** Battle keys per player per second. */
    public static final int KEYS_PER_SECOND = 4;
    /** How far a crewman's battle helmet can reach its linked screen. */
    public static final double HELMET_RANGE = 256.0;

    /**
     * Per-player rate window keyed by UUID. Index 0 is the game tick the current window began, and
     * index 1 is the number of keys counted in it. Entries are created on a player's first key and
     * reset in place after that.
     */
    private static final Map<UUID, long[]> RATE = new HashMap<>();

    private BattleCrew() {
    }

    /**
     * Runs one side key: rate limit, find the ship, do the thing. Off your ship or out of power,
     * the player gets a status message instead.
     */
    public static void handleKey(ServerPlayer player, BattleKeyPacket packet) {
        ServerLevel level = player.serverLevel();
        long time = level.getGameTime();
        // A new player's window is seeded with the current tick and a count of zero, so the first
        // key opens the window.
        long[] rate = RATE.computeIfAbsent(player.getUUID(), uuid -> new long[]{time, 0});
        // A window lasts 20 game ticks, and once that many have passed since its start the count
        // restarts at this tick. Example: with a window opened at tick 100, a key at tick 120
        // resets the start to 120 and the count to 0.
        if (time - rate[0] >= 20) {
            rate[0] = time;
            rate[1] = 0;
        }
        // The count goes up before the check, so the first four keys in a window pass and the
        // fifth and later are dropped with no message. Dropped keys still add to the count.
        if (++rate[1] > KEYS_PER_SECOND) return;
        // The rate limit runs before the ship lookup, so keys sent while off any ship still use up
        // the allowance.
        ShipRecord ship = recordFor(player);
        if (ship == null) {
            player.displayClientMessage(BattleText.tr("key.not_aboard"), true);
            return;
        }
        String name = player.getGameProfile().getName();
        switch (packet.action()) {
            case BattleKeyPacket.FIRE -> {
                // A salvo needs a master in the ship's election; without one the player is told
                // the ship has no power.
                if (!ship.election().hasMaster()) {
                    player.displayClientMessage(BattleText.tr("status.no_power"), true);
                    return;
                }
                ship.requestSalvo(player, name);
            }
            case BattleKeyPacket.TOGGLE_WEAPONS -> {
                // When the ship's redstone input reads 1, weapons are held by redstone and the
                // toggle is refused.
                if (ship.redstoneIn == 1) {
                    player.displayClientMessage(BattleText.tr("weapons.by_redstone"), true);
                    return;
                }
                // The message reads weaponsFree after the call, so it reports the new state.
                ship.setWeapons(!ship.weaponsFree, name, time);
                player.displayClientMessage(ship.weaponsFree
                    ? BattleText.tr("status.weapons_free") : BattleText.tr("weapons.safe"), true);
            }
            // kind 1 designates a ship by id, kind 0 an entity
            case BattleKeyPacket.DESIGNATE -> designate(ship, level, player,
                (packet.shipId() == null || packet.shipId().isEmpty()) ? 0 : 1,
                packet.entityId(), packet.shipId(), false, time);
            default -> { }
        }
    }

    /**
     * The ship the player stands on, else a ground record at the player's position, else the ship
     * of the screen the worn helmet is linked to, if that screen is within {@link #HELMET_RANGE}.
     */
    @Nullable
    public static ShipRecord recordFor(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Looks for a ship within 1.5 blocks of the player, and a ship found here wins over any
        // ground record at the same spot.
        Object sub = SablePlots.shipContaining(level, player.position(), 1.5);
        if (sub != null) {
            UUID id = SableBridge.subLevelId(sub);
            // A ship whose id can't be read, or whose record isn't loaded, falls through to the
            // ground check instead of ending the search.
            ShipRecord ship = id == null ? null : ShipRecords.loadedShip(level, id);
            if (ship != null) return ship;
        }
        List<ShipRecord> ground = ShipRecords.groundAt(level, player.blockPosition());
        // When several ground records cover the block, only the first is used.
        if (!ground.isEmpty()) return ground.get(0);
        // This is the fallback for a crewman away from the ship. It follows the helmet's battle
        // bridge link to a block entity, looked up through SableBridge so screens on contraptions
        // are found too.
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (helmet.getItem() instanceof PilotHelmetItem) {
            PilotHelmetData.LinkedNode link = PilotHelmetItem.getData(helmet).getBattleBridgeLink();
            BlockPos target = link == null ? null : link.getTargetPos();
            BlockEntity be = target == null ? null : SableBridge.getBlockEntityOnContraption(level, target);
            // The screen's centre is turned into a world point by SableBridge before the distance
            // is taken, and a screen beyond HELMET_RANGE is ignored.
            if (be instanceof BattleScreenDisplayBE screen
                && SableBridge.worldPointOf(be, Vec3.atCenterOf(target)).distanceTo(player.position()) <= HELMET_RANGE) {
                return screen.record();
            }
        }
        return null;
    }

    /**
     * Marks a ship (kind 1) or a living entity as the ship's target. Players are refused unless
     * {@code allowPlayers} is set; the ship's own bodies and targets beyond twice the search radius
     * from the bridge are refused too. Returns whether the designation took.
     */
    public static boolean designate(ShipRecord ship, ServerLevel level, ServerPlayer crew,
                                    int kind, int entityId, String sid, boolean allowPlayers, long time) {
        // The range limit is twice TargetFinder's radius for this ship. It is checked only for
        // entity targets; ship targets are not range-checked here.
        double max = TargetFinder.radius(ship) * 2;
        // A bridgeAt of Long.MIN_VALUE means no bridge position is known, so the crewman's own
        // position is used as the origin for the range check.
        Vec3 bridge = ship.bridgeAt == Long.MIN_VALUE ? crew.position()
            : new Vec3(ship.bridgeLast[0], ship.bridgeLast[1], ship.bridgeLast[2]);
        UUID id;
        String name;
        if (kind == 1) {
            // A malformed ship id ends the designation with no message to the player.
            try { id = UUID.fromString(sid); } catch (IllegalArgumentException e) { return false; }
            if (ship.ownBodies.contains(id)) return refuse(crew, "designate.own");
            Object sub = SableBridge.findSubLevelById(level, id);
            // An id with no sub-level in this level fails with no message.
            if (sub == null) return false;
            String subName = SableBridge.subLevelName(sub);
            // An unnamed ship gets a '#'-prefixed translation key, which BattleText.name renders
            // as translated text rather than as a literal.
            name = subName == null || subName.isEmpty() ? "#" + BattleText.L + "ship" : subName;
        } else {
            Entity entity = level.getEntity(entityId);
            // A missing, non-living, dead or spectating entity fails with no message.
            if (!(entity instanceof LivingEntity living) || !living.isAlive()
                || entity.isSpectator()) return false;
            boolean player = entity instanceof Player;
            if (player && !allowPlayers) return refuse(crew, "designate.no_players");
            // The kind is rewritten before it reaches the record: 2 for a player and 0 for any
            // other living entity.
            kind = player ? 2 : 0;
            ShipScanner.Area area = ShipScanner.area(ship, level);
            AABB box = area == null ? null : area.bounds();
            // An entity whose bounding-box centre lies inside the ship's scanned bounds, grown by
            // 1.5 blocks, is refused as aboard. With no scanned area this check is skipped.
            if (box != null && box.inflate(1.5).contains(entity.getBoundingBox().getCenter()))
                return refuse(crew, "designate.own");
            // Example: a radius of 64 gives a max of 128, so an entity 130 blocks from the bridge
            // is refused.
            if (entity.position().distanceTo(bridge) > max) return refuse(crew, "designate.too_far");
            id = entity.getUUID();
            name = TargetFinder.nameOf(entity);
        }
        // ShipRecord.designate has the final say. Only when it accepts does the crewman hear the
        // pling and get stored as the caller with this tick.
        if (!ship.designate(kind, id, name, crew.getGameProfile().getName(), time)) return false;
        crew.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(),
            SoundSource.PLAYERS, 0.6f, 1.5f);
        ship.designationCaller = crew;
        ship.designationAt = time;
        return true;
    }

    /**
     * Shows the message on the action bar and returns false, so each refusal can be returned
     * directly.
     */
    private static boolean refuse(ServerPlayer crew, String key) {
        crew.displayClientMessage(BattleText.tr(key), true);
        return false;
    }

    /** The journal line for a freshly marked target: the name, then what the guns are doing with it. */
    static MutableComponent designated(ShipRecord record) {
        // With no current target, the name part is empty.
        MutableComponent target = record.target == null ? Component.empty() : BattleText.name(record.target.name);
        List<String> marking = new ArrayList<>();
        MutableComponent hitting = Component.empty();
        int hits = 0;
        for (GunRecord gun : record.guns) {
            // Guns in mode 0 are left out of the line entirely.
            if (gun.mode == 0) continue;
            switch (gun.state) {
                // These states count as following the target, and their labels are joined into the
                // tracking list. Any other state is reported with its own word.
                case SLEWING, READY, SAFE, FIRING, BLOCKED, LOADING, EMPTY, OFF_BORE -> marking.add(gun.label());
                default -> {
                    // The post-increment puts a separator before every entry except the first.
                    if (hits++ > 0) hitting.append("; ");
                    hitting.append(BattleText.tr("salvo.item", gun.label(),
                        BattleText.tr("gun.word." + gun.state.key())));
                }
            }
        }
        // With no active guns, the plain line carries just the target.
        if (marking.isEmpty() && hits == 0) return BattleText.tr("designated", target);
        MutableComponent tail = Component.empty();
        // Tracking guns come first, then the others, with a semicolon between the two groups when
        // both exist. Example: A and B slewing with C in some other state gives "A, B", then "; ",
        // then C's entry.
        if (!marking.isEmpty()) tail.append(BattleText.tr("designated.tracking", String.join(", ", marking)));
        if (hits > 0) {
            if (!marking.isEmpty()) tail.append("; ");
            tail.append(hitting);
        }
        return BattleText.tr("designated.guns", target, tail);
    }

    /** The tactical view a battle helmet receives: the ship's contacts and gun details. */
    static BattleWatchPacket watchPacket(ShipRecord record, long time) {
        List<BattleWatchPacket.ContactLine> contacts = new ArrayList<>();
        // Each contact is copied field by field, with its doubles narrowed to float for the
        // packet.
        for (TargetFinder.Contact contact : record.contacts) contacts.add(new BattleWatchPacket.ContactLine(
            contact.kind(), contact.entityId(), contact.shipId(), contact.name(),
            (float) contact.range(), (float) contact.bearing(), (float) contact.elevation(),
            (float) contact.closing(), contact.hostile(), contact.targetsCrew(),
            (float) contact.radius(), contact.band()));
        List<BattleWatchPacket.GunDetail> guns = new ArrayList<>();
        for (GunRecord gun : record.guns) {
            // '=' for a shared gun takes precedence over '!' for a conflict; otherwise the
            // governor's place name from where is used.
            String yawRole = gun.shared ? "=" : gun.yawConflict ? "!" : where(record, gun.yawGov);
            String pitchRole = gun.shared ? "=" : gun.pitchConflict ? "!" : where(record, gun.pitchGov);
            // A gun with no firing answer sends -1 flight ticks and zero lead.
            guns.add(new BattleWatchPacket.GunDetail(
                gun.id, gun.mountType, yawRole, pitchRole, gun.yawLeader, gun.pitchLeader,
                gun.aimStatus(time),
                gun.answer == null ? -1f : (float) gun.answer.flightTicks(),
                gun.answer == null ? 0f : (float) gun.answer.leadDeg(),
                (float) gun.aimError, (float) gun.miss, (float) gun.v0,
                gun.yawRpm, gun.pitchRpm, (float) gun.yawGainShown(), (float) gun.pitchGainShown(),
                (float) gun.maxRange));
        }
        return new BattleWatchPacket(record.key().text(), contacts, guns);
    }

    // Place name of a governor position: "" when unset, "?" when it is not part of the ship.
    private static String where(ShipRecord record, long gov) {
        if (gov == Long.MIN_VALUE) return "";
        // The packed governor position is turned back into a BlockPos and looked up in the record,
        // and a negative pack gives "?".
        int pack = record.pack(BlockPos.of(gov));
        return pack < 0 ? "?" : record.namer().geometry(pack);
    }
}
