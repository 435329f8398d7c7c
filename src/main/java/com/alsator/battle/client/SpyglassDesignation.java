/*
 * Turns client input into battle key packets for the server. Each tick it sends fire, weapon and
 * designate key presses, and a one-second spyglass dwell designates whatever sits nearest the
 * crosshair. An attack click becomes a fire press while the scope points at the live lock. Both
 * paths first resolve the player's battle report through aboard, then pick the nearest mob or ship
 * in the view cone through candidate, skipping the player's own craft. Only tick and reset write
 * the dwell state in dwelling and dwellTicks, and renderRing reads it each frame to draw the
 * progress ring.
 */
package com.alsator.battle.client;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.net.BattleKeyPacket;
import com.alsator.battle.world.SablePlots;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Spyglass designation. Hold the spyglass on a mob or ship for 1 second and
 * it is designated as the target; an attack click while scoping at the locked
 * target, inside the fire cone, is sent as a fire press instead. The teach
 * line is shown once, the first time a dwell designates.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class SpyglassDesignation {

    private SpyglassDesignation() {}

    /** Ticks (1 s) the same candidate must hold centre before the lock takes. */
    public static final int DWELL = 20;
    /** Maximum distance for a candidate mob or ship. */
    public static final double MAX_RANGE = 512.0;
    /** Angular slop floor for tiny targets — the mark's own radius is measured. */
    public static final double MIN_CONE = 2.0;
    /** Fire cone: an attack click becomes a fire press only inside this band. */
    public static final double FIRE_CONE = 5.0;
    /** Maximum distance to the bridge linked to a worn pilot helmet. */
    public static final double HELMET_RANGE = 256.0;

    /**
     * A mob has ship null and its entityId set, while a ship has entityId -1 and its UUID set.
     * same compares only identity, so a target that moves between ticks keeps its dwell count.
     */
    private record Candidate(int entityId, @Nullable UUID ship, Vec3 at, double radius) {
        boolean same(Candidate o) {
            return o != null && entityId == o.entityId
                    && (ship == null ? o.ship == null : ship.equals(o.ship));
        }
    }

    /**
     * The report the player answers to, plus the own ship's id and world box that candidate uses
     * to leave out the player's own craft; either may be null, and the helmet lane never gives a
     * box.
     */
    private record Aboard(BattleReport report, @Nullable UUID ship, @Nullable AABB bounds) {}

    /**
     * Candidate held at centre on the last dwell tick; renderRing reads it as well as tick.
     */
    private static Candidate dwelling;
    /**
     * Consecutive ticks the same candidate has held. It keeps counting past DWELL, so the
     * designate packet is sent exactly once per dwell, on the tick it equals DWELL.
     */
    private static int dwellTicks;
    /**
     * reset never clears this, so the teach line is shown at most once while this class stays
     * loaded.
     */
    private static boolean taught;

    // ---------------------------------------------------------------------
    // Fire keys + spyglass dwell, same tick
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no player or level the dwell is dropped, so it cannot carry into the next world.
        if (player == null || mc.level == null) {
            reset();
            return;
        }

        // Each loop drains every press queued since the last tick, so two quick presses send two
        // packets. These keys run before the scoping check and so work without the spyglass.
        while (BattleKeys.FIRE.consumeClick()) {
            send(new BattleKeyPacket(BattleKeyPacket.FIRE, -1, "", false));
        }
        while (BattleKeys.WEAPONS.consumeClick()) {
            send(new BattleKeyPacket(BattleKeyPacket.TOGGLE_WEAPONS, -1, "", false));
        }
        // The designate key picks the same candidate the dwell would, but at once and with the
        // spyglass flag false. When there is no candidate, an action-bar line is shown instead.
        while (BattleKeys.DESIGNATE.consumeClick()) {
            Aboard ab = aboard(mc, player);
            Candidate noted = candidate(mc, player, ab != null ? ab.ship : null,
                    ab != null ? ab.bounds : null);
            if (noted == null) {
                player.displayClientMessage(
                        Component.translatable("battle.create_stats.key.nothing"), true);
            } else {
                send(designate(noted, false));
            }
        }

        // Dwell only while scoping with no screen open.
        if (mc.screen != null || !player.isScoping()) {
            reset();
            return;
        }
        // aboard is resolved before the candidate because its ship and bounds exclude the own
        // craft; without a report the dwell has nothing to designate for.
        Aboard ab = aboard(mc, player);
        if (ab == null) {
            reset();
            return;
        }
        Candidate c = candidate(mc, player, ab.ship, ab.bounds);
        if (c == null) {
            reset();
            return;
        }

        // A new candidate restarts the count at 1, so DWELL consecutive ticks, ticks 1 through 20,
        // are needed before the lock.
        if (c.same(dwelling)) {
            dwellTicks++;
        } else {
            dwelling = c;
            dwellTicks = 1;
        }
        // A candidate that is already the report's target is not sent again, though the ring still
        // turns red at DWELL.
        if (dwellTicks == DWELL && !isTarget(ab.report, c)) {
            send(designate(c, true));
            if (!taught) {
                taught = true;
                player.displayClientMessage(
                        Component.translatable("battle.create_stats.spyglass.teach"), false);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Held fire: a shot at a locked target while the mark stands on centre
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void attack(InputEvent.InteractionKeyMappingTriggered e) {
        // Only attack clicks are considered; every other interaction passes through untouched.
        if (!e.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || !player.isScoping()) return;
        Aboard ab = aboard(mc, player);
        if (ab == null) return;
        BattleReport.TargetLine t = ab.report.target();
        // No live lock → an ordinary attack.
        if (!t.present() || t.lostSince() >= 0) return;
        // If the target can't be located on this client, the click stays an ordinary attack.
        Vec3 at = targetPos(mc, t);
        if (at == null) return;
        Vec3 eye = player.getEyePosition();
        // Only a click with the eye inside the fire cone of the target is taken over.
        if (angle(player.getViewVector(1.0F), at.subtract(eye)) > FIRE_CONE) return;
        // Same key code as the FIRE key, with the last flag set to true.
        send(new BattleKeyPacket(BattleKeyPacket.FIRE, -1, "", true));
        // Cancelling with no swing keeps the vanilla attack and arm swing from also happening, so
        // the click only fires.
        e.setCanceled(true);
        e.setSwingHand(false);
    }

    // ---------------------------------------------------------------------
    // Lock ring, centre of the glass: the dwell, made visible
    // ---------------------------------------------------------------------

    public static void renderRing(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn once reset has cleared dwelling or the scope is lowered.
        if (dwelling == null || dwellTicks <= 0 || mc.player == null
                || !mc.player.isScoping()) {
            return;
        }
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        int radius = 14;
        int segments = 16;
        // Segments light in proportion to the dwell: at dwellTicks 10, 10*16/20 gives 8 of 16. The
        // min holds the count at 16 once dwellTicks passes DWELL.
        int lit = Math.min(segments, dwellTicks * segments / DWELL);
        boolean locked = dwellTicks >= DWELL;
        RenderSystem.depthMask(false);
        for (int i = 0; i < segments; i++) {
            double ang = (Math.PI * 2 * i) / segments;
            // Angle 0 is straight up and angles grow clockwise, since sin gives x and y is
            // subtracted from the centre; with radius 14, i = 4 lands at cx + 14, cy.
            int px = cx + (int) Math.round(Math.sin(ang) * radius);
            int py = cy - (int) Math.round(Math.cos(ang) * radius);
            int color = locked ? 0xFFFF5B66
                    : i < lit ? 0xFF78FFC4 : 0x80A0A0A0;
            // Each segment is a 2 by 2 pixel square centred on its point.
            g.fill(px - 1, py - 1, px + 1, py + 1, color);
        }
        // The batched squares are drawn here, before depth writes are turned back on.
        g.flush();
        RenderSystem.depthMask(true);
    }

    // ---------------------------------------------------------------------
    // What's in the glass
    // ---------------------------------------------------------------------

    /**
     * The report for what the player is aboard: the sub-level containing the
     * player first, else a loaded ground display whose footprint holds the
     * player, else the bridge linked to a worn pilot helmet within range.
     */
    @Nullable
    private static Aboard aboard(Minecraft mc, LocalPlayer player) {
        // The player counts as aboard a ship within 1.5 blocks of it. Its report is the loaded
        // display whose key is "s:" plus the ship UUID.
        Object sub = SablePlots.shipContaining(mc.level, player.position(), 1.5);
        UUID shipId = sub == null ? null : SableBridge.subLevelId(sub);
        if (shipId != null) {
            String key = "s:" + shipId;
            for (BattleScreenDisplayBE be : BattleScreenDisplayBE.CLIENT_LOADED) {
                if (!be.isRemoved() && key.equals(be.report().key())) {
                    return new Aboard(be.report(), shipId,
                            SablePlots.worldBounds(sub));
                }
            }
        }
        // Ground displays are tried only when no ship report matched.
        for (BattleScreenDisplayBE be : BattleScreenDisplayBE.CLIENT_LOADED) {
            BattleReport report = be.report();
            if (be.isRemoved() || !report.ground()) continue;
            // The footprint is a cube of groundSize blocks centred on the display block: size 9
            // gives half 4, spanning p - 4 to p + 5 exclusive, nine blocks each way.
            int half = report.groundSize() / 2;
            BlockPos p = be.getBlockPos();
            AABB foot = new AABB(p.getX() - half, p.getY() - half, p.getZ() - half,
                    p.getX() + half + 1, p.getY() + half + 1, p.getZ() + half + 1);
            if (foot.contains(player.position())) return new Aboard(report, null, foot);
        }
        // Helmet lane: a worn pilot helmet linked to a bridge display counts
        // while that display is within HELMET_RANGE.
        ItemStack helm = player.getItemBySlot(EquipmentSlot.HEAD);
        if (helm.getItem() instanceof PilotHelmetItem) {
            PilotHelmetData worn = PilotHelmetItem.getData(helm);
            PilotHelmetData.LinkedNode link = worn.getBattleBridgeLink();
            BlockPos b = link == null ? null : link.getTargetPos();
            // The linked display is looked up on a contraption and ranged from its current world
            // point, so a display on a moving ship is measured where it is now.
            if (b != null && SableBridge.getBlockEntityOnContraption(mc.level, b)
                    instanceof BattleScreenDisplayBE be
                    && SableBridge.worldPointOf(be, Vec3.atCenterOf(b))
                            .distanceTo(player.position()) <= HELMET_RANGE) {
                UUID helmShipId = null;
                String key = be.report().key();
                // A ship report's key carries the UUID after "s:". A malformed one leaves the id
                // null, and with no bounds either, nothing of the own ship is filtered from
                // candidates.
                if (key.startsWith("s:")) {
                    try {
                        helmShipId = UUID.fromString(key.substring(2));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                return new Aboard(be.report(), helmShipId, null);
            }
        }
        return null;
    }

    /**
     * Returns the mob or ship whose centre is angularly nearest the view and inside its own cone.
     * Ties keep the first one found, so a ship must be strictly nearer in angle than the best mob
     * to replace it.
     */
    @Nullable
    private static Candidate candidate(Minecraft mc, LocalPlayer player,
                                       @Nullable UUID ownShip, @Nullable AABB ownBounds) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Candidate best = null;
        double bestAngle = Double.MAX_VALUE;

        // The own box is grown by 1.5 blocks, so mobs on deck or just off its edge count as
        // shipmates.
        AABB ownBroad = ownBounds == null ? null : ownBounds.inflate(1.5);
        for (Entity e : mc.level.entitiesForRendering()) {
            // Players and dead mobs are never candidates.
            if (!(e instanceof LivingEntity living) || e == player
                    || e instanceof Player || !living.isAlive()) {
                continue;
            }
            Vec3 at = e.getBoundingBox().getCenter();
            double dist = at.distanceTo(eye);
            // Centres closer than one block are skipped.
            if (dist > MAX_RANGE || dist < 1.0) continue;
            if (ownBroad != null && ownBroad.contains(at)) continue; // a shipmate
            double radius = e.getBbWidth() / 2.0F + 0.25;
            // The cone is the angle the mark's radius subtends, floored at MIN_CONE. A 0.6-wide
            // mob has radius 0.55: at 10 blocks atan(0.055) gives about 3.15 degrees, and at 100
            // blocks about 0.3, so the floor of 2 applies.
            double cone = Math.max(MIN_CONE, Math.toDegrees(Math.atan(radius / dist)));
            double a = angle(look, at.subtract(eye));
            if (a <= cone && a < bestAngle) {
                bestAngle = a;
                best = new Candidate(e.getId(), null, at, radius);
            }
        }
        for (Object sub : SableBridge.listSubLevels(mc.level)) {
            UUID id = SableBridge.subLevelId(sub);
            // The own ship is skipped by id, and any ship overlapping the grown own box is skipped
            // too.
            if (id == null || id.equals(ownShip)) continue;
            Vector3d c = SableBridge.subLevelWorldCenter(sub);
            AABB bounds = SablePlots.worldBounds(sub);
            if (c == null || bounds == null) continue;
            Vec3 at = new Vec3(c.x, c.y, c.z);
            if (ownBroad != null && ownBroad.intersects(bounds)) continue;
            double dist = at.distanceTo(eye);
            if (dist > MAX_RANGE || dist < 1.0) continue;
            // A ship's radius is half its longest box side, so a 40-block-long ship at 200 blocks
            // gets a cone of about 5.7 degrees.
            double radius = Math.max(bounds.getXsize(),
                    Math.max(bounds.getYsize(), bounds.getZsize())) / 2.0;
            double cone = Math.max(MIN_CONE, Math.toDegrees(Math.atan(radius / dist)));
            double a = angle(look, at.subtract(eye));
            if (a <= cone && a < bestAngle) {
                bestAngle = a;
                best = new Candidate(-1, id, at, radius);
            }
        }
        return best;
    }

    /**
     * A ship candidate matches by UUID string and a mob by entity id; with no target present
     * nothing matches.
     */
    private static boolean isTarget(BattleReport report, Candidate c) {
        BattleReport.TargetLine line = report.target();
        if (!line.present()) return false;
        return c.ship != null ? c.ship.toString().equals(line.shipId())
                : c.entityId == line.entityId();
    }

    @Nullable
    private static Vec3 targetPos(Minecraft mc, BattleReport.TargetLine line) {
        // Kind 1 is looked up as a ship by the UUID in shipId, and every other kind as an entity
        // id. A malformed UUID or an unloaded target gives null.
        if (line.kind() == 1) {
            try {
                Object sub = SableBridge.findSubLevelById(mc.level, UUID.fromString(line.shipId()));
                Vector3d c = sub == null ? null : SableBridge.subLevelWorldCenter(sub);
                return c == null ? null : new Vec3(c.x, c.y, c.z);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        Entity e = mc.level.getEntity(line.entityId());
        return e == null ? null : e.getBoundingBox().getCenter();
    }

    /**
     * Returns degrees between the vectors. A zero-length vector counts as 180 so it never falls
     * inside a cone, and the cosine is clamped because rounding can push it just past 1, where
     * acos gives NaN.
     */
    private static double angle(Vec3 look, Vec3 toward) {
        double a = look.length();
        double b = toward.length();
        if (a < 1.0e-9 || b < 1.0e-9) return 180.0;
        double cos = look.dot(toward) / (a * b);
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /**
     * Mobs are sent with an empty ship string and ships with entity id -1 plus their UUID,
     * matching the Candidate encoding.
     */
    private static BattleKeyPacket designate(Candidate c, boolean spyglass) {
        return new BattleKeyPacket(BattleKeyPacket.DESIGNATE, c.entityId,
                c.ship == null ? "" : c.ship.toString(), spyglass);
    }

    private static void send(BattleKeyPacket packet) {
        PacketDistributor.sendToServer(packet);
    }

    /**
     * Leaves taught untouched.
     */
    private static void reset() {
        dwelling = null;
        dwellTicks = 0;
    }
}
