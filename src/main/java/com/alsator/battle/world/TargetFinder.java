/*
 * Keeps a ship's assigned target re-found and builds the tactical contact list around it. track
 * resolves the target either as a physics sub-level through SableBridge or as an entity,
 * refreshing its TargetTrack fix, radius and last range; line then turns that fix into a panel
 * row. contacts gathers living entities and foreign sub-levels within the gun-range sphere and
 * estimates their velocity from per-key position history stored on the ShipRecord. It measures
 * each one through the same bearing math and hands the list to ThreatOrder for ordering and
 * banding. bearing and fromBearing convert between world vectors and bow-frame yaw and pitch.
 */
package com.alsator.battle.world;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.ShipFrame;
import com.alsator.battle.core.TargetTrack;
import com.alsator.battle.core.ThreatOrder;
import com.alsator.flight.bridge.SableBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Target tracking and the tactical contact scan.
 *
 *  A target is an entity or a physics ship, recorded with who assigned
 *  it and when.  Bearings are given on the ship's bow frame as
 *  {yaw, pitch} in degrees, yaw 0 along the bow.
 */
public final class TargetFinder {

    /** Cadence of the contact scan, in ticks. */
    public static final int CONTACT_EVERY = 10;

    /** Scan radius bounds; the radius is the longest gun range,
     *  clamped to these. */
    public static final double MIN_RADIUS = 32.0;
    public static final double MAX_RADIUS = 320.0;
    /** A ship target that vanishes while last seen closer than this
     *  reads GONE rather than LOST. */
    public static final double GONE_RANGE = 128.0;

    /**
     * Kind codes shared by Target, Contact and BattleReport.TargetLine; contacts maps them onto
     * ThreatOrder.Kind.
     */
    public static final int KIND_ENTITY = 0;
    public static final int KIND_SHIP = 1;
    public static final int KIND_PLAYER = 2;

    private TargetFinder() {}

    static final class Target {
        /** {@link #KIND_ENTITY} / {@link #KIND_SHIP} / {@link #KIND_PLAYER}. */
        final int kind;
        /** Entity uuid or sub-level id. */
        final UUID id;
        /**
         * Not final, so a ship target picks up its sub-level name whenever track sees it.
         */
        String name;
        /** Name of the assigner. */
        final String by;
        /**
         * Tick of assignment, copied unchanged into every panel line.
         */
        final long at;
        /**
         * Starts at -1 and is passed through to the panel line as is.
         */
        long lostSince = -1;
        final TargetTrack track = new TargetTrack();

        /**
         * Runtime entity id, -1 for ships and until track first sees the entity; contacts compares
         * it to mark the assigned contact.
         */
        int entityId = -1;
        /**
         * Starts at 1. For ships it becomes half the smallest bounding-box side; for entities it
         * becomes half the entity width plus 0.25.
         */
        double radius = 1.0;
        /**
         * NaN until the first SEEN fix; track uses it to tell GONE from LOST when a ship
         * disappears.
         */
        double lastRange = Double.NaN;
        /**
         * Cached entity, looked up again by uuid when it is missing or removed.
         */
        @Nullable
        Entity entity;

        Target(int kind, UUID id, String name, String by, long at) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.by = by;
            this.at = at;
        }
    }

    /** One contact: entity id for entities, sub-level id for ships.
     *  Bearing/elevation are on the ship's bow frame, range is measured
     *  from the scan origin and closing speed is the line-of-sight rate
     *  (+ = approaching).  {@code band} is the {@link ThreatOrder} band. */
    public record Contact(int kind, int entityId, String shipId, String name,
            double range, double bearing, double elevation, double closing,
            boolean hostile, boolean targetsCrew, double radius, int band) {}

    /** Scan-sphere radius: the longest gun range, clamped to
     *  {@link #MIN_RADIUS}..{@link #MAX_RADIUS}. */
    static double radius(ShipRecord r) {
        // Starts at 0, so a ship with no guns gets MIN_RADIUS; a longest range of 500 gives 320,
        // and 10 gives 32.
        double m = 0;
        for (var g : r.guns) if (g.maxRange > m) m = g.maxRange;
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, m));
    }

    enum Look { NONE, SEEN, LOST, DOWN, GONE }

    /** Re-find the target: seen (fix updated), lost (out of range or not
     *  found), down (dead or destroyed) or gone (ship vanished close by). */
    static Look track(ShipRecord r, ServerLevel level, Vec3 muz, long now) {
        Target t = r.target;
        if (t == null) return Look.NONE;
        // Tracking tolerates twice the scan radius, so a target of a ship whose longest gun range
        // is 100 is kept until it is 200 blocks from the muzzle.
        double rr = radius(r) * 2;
        if (t.kind == KIND_SHIP) {
            Object sub = SableBridge.findSubLevelById(level, t.id);
            if (sub == null) {
                // Vanishing while last seen close by counts as gone.
                if (!Double.isNaN(t.lastRange) && t.lastRange < GONE_RANGE)
                    return Look.GONE;
                t.track.unseen(now);
                return Look.LOST;
            }
            Vector3d c = SableBridge.subLevelWorldCenter(sub);
            if (c == null) {
                t.track.unseen(now);
                return Look.LOST;
            }
            // The radius uses the smallest bounds side: a 10 by 4 by 20 hull gives 2.
            var b = SablePlots.worldBounds(sub);
            if (b != null)
                t.radius = Math.min(b.getXsize(), Math.min(b.getYsize(), b.getZsize())) / 2.0;
            String n = SableBridge.subLevelName(sub);
            if (n != null && !n.isEmpty()) t.name = n;
            double range = Math.sqrt(c.distanceSquared(muz.x, muz.y, muz.z));
            if (range > rr) {
                t.track.unseen(now);
                return Look.LOST;
            }
            t.lastRange = range;
            t.track.observe(now, c.x, c.y, c.z);
            return Look.SEEN;
        } else {
            Entity e = t.entity;
            if (e == null || e.isRemoved()) {
                // An entity removed for good reads as down; otherwise
                // look it up again by id.
                if (e != null && e.getRemovalReason() != null
                        && e.getRemovalReason().shouldDestroy())
                    return Look.DOWN;
                // The uuid lookup covers targets whose cached entity was unloaded or replaced; the
                // result is cached even when it is null.
                e = level.getEntity(t.id);
                t.entity = e;
            }
            if (e == null || e.isRemoved()) {
                t.track.unseen(now);
                return Look.LOST;
            }
            // Dying entities read DOWN before range is checked, so a kill beyond tracking range is
            // still reported as down.
            if (e instanceof LivingEntity le && (le.isDeadOrDying() || !le.isAlive()))
                return Look.DOWN;
            t.entityId = e.getId();
            Vec3 c = e.getBoundingBox().getCenter();
            double range = c.distanceTo(muz);
            if (range > rr) {
                t.track.unseen(now);
                return Look.LOST;
            }
            t.lastRange = range;
            // Same radius formula as contacts uses; a width of 0.6 gives 0.55.
            t.radius = e.getBbWidth() / 2.0F + 0.25;
            t.track.observe(now, c.x, c.y, c.z);
            return Look.SEEN;
        }
    }

    /** Panel line: range, bow-frame bearings and closing speed. */
    static BattleReport.TargetLine line(ShipRecord r, @Nullable Object own,
            Vec3 muz, double[] myVel) {
        Target t = r.target;
        if (t == null) return BattleReport.TargetLine.NONE;
        // Without a fix only the identity fields are filled, and every measurement reads 0.
        if (!t.track.hasFix())
            return new BattleReport.TargetLine(t.kind, t.name, t.entityId,
                    t.kind == KIND_SHIP ? t.id.toString() : "",
                    0, 0, 0, 0, 0, 0,
                    t.by, t.at, t.lostSince);
        double[] pos = t.track.position();
        double[] vel = t.track.velocity();
        double[] rel = {pos[0] - muz.x, pos[1] - muz.y, pos[2] - muz.z};
        double range = Math.sqrt(rel[0] * rel[0] + rel[1] * rel[1] + rel[2] * rel[2]);
        double[] bearing = bearing(r, own, rel);
        double closing = 0;
        // Closing is the negated relative velocity projected on the line of sight, times 20 to
        // turn per-tick into per-second. For example, a target 100 blocks along +x moving -0.5 per
        // tick toward a still ship gives +10. The guard avoids dividing by zero when the target
        // sits on the muzzle.
        if (range > 1e-6)
            closing = -((vel[0] - myVel[0]) * rel[0]
                    + (vel[1] - myVel[1]) * rel[1]
                    + (vel[2] - myVel[2]) * rel[2]) / range * 20.0;
        // Relative motion: horizontal speed and its bearing on the bow frame.
        double[] rv = {vel[0] - myVel[0], vel[1] - myVel[1], vel[2] - myVel[2]};
        // Only x and z count, so purely vertical relative motion shows speed 0 and motion bearing
        // 0.
        double speed = Math.sqrt(rv[0] * rv[0] + rv[2] * rv[2]) * 20.0;
        // The motion bearing reuses bearing on the relative velocity vector and keeps only the
        // yaw.
        double motBear = speed < 1e-6 ? 0 : bearing(r, own, rv)[0];
        return new BattleReport.TargetLine(t.kind, t.name, t.entityId,
                t.kind == KIND_SHIP ? t.id.toString() : "",
                (float) range, (float) bearing[0], (float) bearing[1],
                (float) closing, (float) motBear, (float) speed,
                t.by, t.at, t.lostSince);
    }

    /**
     * Bearing of a world vector on the ship's bow frame: the vector is
     * first rotated into the body's frame when there is one; returns
     * {yawDeg, pitchDeg}, yaw 0 = along the bow.
     */
    static double[] bearing(ShipRecord r, @Nullable Object own, double[] rel) {
        // Without an oriented body the world vector is used directly.
        double[] bow = rel;
        if (own != null) {
            Quaterniond q = SableBridge.bodyOrientation(own);
            if (q != null) {
                // For a unit quaternion the conjugate is the inverse rotation, taking the world
                // vector into body coordinates; copying q leaves the bridge's quaternion
                // untouched.
                Vector3d v = new Quaterniond(q).conjugate()
                        .transform(new Vector3d(bow[0], bow[1], bow[2]));
                bow = new double[]{v.x, v.y, v.z};
            }
        }
        // Horizontal frame from the recorded bow; ground ships use bow 3.
        var hf = new ShipFrame(r.ground() ? 3 : r.bow);
        // hx is the component along the bow and hz the component across it. With bow (1,0), a
        // vector (0,0,5) gives hx 0 and hz 5, so yaw is 90 and positive yaw lies on the +z side.
        double hx = bow[0] * hf.bowX() + bow[2] * hf.bowZ();
        double hz = -bow[0] * hf.bowZ() + bow[2] * hf.bowX();
        double hd = Math.sqrt(hx * hx + hz * hz);
        double yaw = Math.toDegrees(Math.atan2(hz, hx));
        // Pitch is measured against the horizontal length, so straight up is 90 whatever the yaw.
        double pitch = Math.toDegrees(Math.atan2(bow[1], hd));
        return new double[]{yaw, pitch};
    }

    /** Inverse of {@link #bearing}: bow-frame angles → world direction. */
    static double[] fromBearing(ShipRecord r, @Nullable Object own,
            double yawDeg, double pitchDeg) {
        // Undoes the horizontal rotation in bearing, then Frames.dirToWorld applies the body
        // orientation. With bow (1,0), yaw 90 and pitch 0 give (0,0,1) before that step.
        var hf = new ShipFrame(r.ground() ? 3 : r.bow);
        double c = Math.cos(Math.toRadians(pitchDeg));
        double h = c * Math.cos(Math.toRadians(yawDeg));
        double s = c * Math.sin(Math.toRadians(yawDeg));
        return Frames.dirToWorld(own, new double[]{
                h * hf.bowX() - s * hf.bowZ(),
                Math.sin(Math.toRadians(pitchDeg)),
                h * hf.bowZ() + s * hf.bowX()});
    }

    // ── tactical contact scan ─────────────────────────────────────────────

    /** Contacts within the scan radius, with bow-frame bearings and
     *  closing speeds (+ = approaching), ordered by {@link ThreatOrder}.
     *  Entities inside {@code exclude} (grown by 1.5) are skipped, and
     *  players there count as crew. */
    static List<Contact> contacts(ShipRecord r, ServerLevel level, Vec3 muz,
                                  @Nullable Object own, @Nullable AABB exclude,
                                  double[] myVel, long now) {
        double R = radius(r);
        // Measured first, ordered below by ThreatOrder.
        List<Contact> raw = new ArrayList<>();
        List<ThreatOrder.Contact> order = new ArrayList<>();
        // A cube around the muzzle gathers candidates cheaply, and the exact distance check below
        // trims its corners.
        AABB sphere = new AABB(muz, muz).inflate(R);

        // The hull box is grown by 1.5, so players standing at its edge are still excluded as
        // contacts and still counted as crew.
        AABB hullEx = exclude == null ? null : exclude.inflate(1.5);
        // Players on board, used to flag mobs that target crew; the list stays empty without a
        // hull box, so targetsCrew is then always false.
        List<Player> players = new ArrayList<>();
        if (hullEx != null)
            players.addAll(level.getEntitiesOfClass(Player.class, hullEx,
                    e -> !e.isSpectator()));
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sphere,
                e -> e.isAlive() && !e.isSpectator())) {
            Vec3 c = e.getBoundingBox().getCenter();
            if (c.distanceTo(muz) > R) continue;
            if (hullEx != null && hullEx.contains(c)) continue;
            boolean player = e instanceof Player;
            // Only entities implementing Enemy are hostile; ships are never hostile and never
            // counted as targeting crew.
            boolean eye = e instanceof Enemy;
            boolean crew = e instanceof Mob m && m.getTarget() instanceof Player p
                    && players.contains(p);
            int kind = player ? KIND_PLAYER : KIND_ENTITY;
            double[] pos = {c.x, c.y, c.z};
            // History keys are prefixed e or s so that entity ids and ship uuids share one map.
            Vec3 vel = velocity(r, "e" + e.getId(), pos, now);
            raw.add(measure(r, own, muz, myVel, kind, e.getId(), "",
                    nameOf(e), pos, vel,
                    eye, crew,
                    e.getBbWidth() / 2.0F + 0.25));
        }

        for (Object sub : SableBridge.listSubLevels(level)) {
            UUID uuid = SableBridge.subLevelId(sub);
            // The ship's own bodies are not contacts.
            if (uuid == null || r.ownBodies.contains(uuid)) continue;
            Vector3d c = SableBridge.subLevelWorldCenter(sub);
            if (c == null || c.distance(muz.x, muz.y, muz.z) > R) continue;
            var b = SablePlots.worldBounds(sub);
            // Ships without bounds get radius 2.
            double sr = b == null ? 2.0
                    : Math.min(b.getXsize(), Math.min(b.getYsize(), b.getZsize())) / 2.0;
            String sn = SableBridge.subLevelName(sub);
            double[] pos = {c.x, c.y, c.z};
            Vec3 vel = velocity(r, "s" + uuid, pos, now);
            raw.add(measure(r, own, muz, myVel, KIND_SHIP, -1,
                    uuid.toString(), sn == null ? "" : sn, pos, vel,
                    false, false, sr));
        }

        // Drop position history not refreshed for 200 ticks.
        r.contactHistory.values().removeIf(v -> now - (long) v[3] > 200);
        for (int i = 0; i < raw.size(); i++) {
            var c = raw.get(i);
            boolean assigned = r.target != null && (c.kind() == KIND_SHIP
                    ? r.target.id.toString().equals(c.shipId())
                    : c.entityId() == r.target.entityId);
            var kind = c.kind() == KIND_SHIP ? ThreatOrder.Kind.SHIP
                    : c.kind() == KIND_PLAYER ? ThreatOrder.Kind.PLAYER
                    : ThreatOrder.Kind.MOB;
            // Time to contact is range over closing speed in seconds, and is used only when
            // closing faster than 0.5 blocks per second: 100 blocks at 10 gives 10. Otherwise it
            // is MAX_VALUE.
            double tto = c.closing() > 0.5 ? c.range() / c.closing() : Double.MAX_VALUE;
            // Index i links each ordered entry back to its raw contact; closing is passed negated,
            // as an opening speed.
            order.add(new ThreatOrder.Contact(i, kind, assigned,
                    c.range(), -c.closing(), tto, c.hostile(), c.targetsCrew()));
        }
        List<Contact> out = new ArrayList<>();
        for (var o : ThreatOrder.order(order)) {
            Contact c = raw.get(o.index());
            // Each contact is rebuilt because records are immutable, carrying ThreatOrder's band
            // in place of the 0 set by measure.
            out.add(new Contact(c.kind(), c.entityId(), c.shipId(), c.name(),
                    c.range(), c.bearing(), c.elevation(), c.closing(),
                    c.hostile(), c.targetsCrew(), c.radius(), ThreatOrder.band(o)));
        }
        return out;
    }

    /** Finite-difference velocity per tick since the contact's previous
     *  sample; zero on the first sample or a gap over 40 ticks. */
    private static Vec3 velocity(ShipRecord r, String key, double[] pos, long now) {
        // put both stores the new sample and returns the old one, so every call advances the
        // history even when the velocity comes out zero.
        double[] prev = r.contactHistory.put(key, new double[]{pos[0], pos[1], pos[2], now});
        if (prev == null) return Vec3.ZERO;
        double dt = now - prev[3];
        // Moving from x 10 to 14 over 2 ticks gives 2 blocks per tick; a repeat sample in the same
        // tick gives zero.
        if (dt <= 0.0 || dt > 40.0) return Vec3.ZERO;
        return new Vec3((pos[0] - prev[0]) / dt, (pos[1] - prev[1]) / dt,
                (pos[2] - prev[2]) / dt);
    }

    private static Contact measure(ShipRecord r, @Nullable Object own, Vec3 muz,
            double[] myVel, int kind, int entityId, String shipId, String name,
            double[] pos, Vec3 vel, boolean hostile, boolean crew, double rad) {
        // Same range, bearing and closing math as line, but fed the finite-difference velocity
        // instead of a track.
        double[] rel = {pos[0] - muz.x, pos[1] - muz.y, pos[2] - muz.z};
        double range = Math.sqrt(rel[0] * rel[0] + rel[1] * rel[1] + rel[2] * rel[2]);
        double[] b = bearing(r, own, rel);
        double closing = 0;
        if (range > 1e-6)
            closing = -((vel.x - myVel[0]) * rel[0]
                    + (vel.y - myVel[1]) * rel[1]
                    + (vel.z - myVel[2]) * rel[2]) / range * 20.0;
        // band is assigned by the caller
        return new Contact(kind, entityId, shipId, name,
                range, b[0], b[1], closing, hostile, crew, rad, 0);
    }

    static String nameOf(Entity e) {
        // Players show their profile name and named entities their custom name; anything else
        // shows # followed by its type's description id.
        if (e instanceof Player p) return p.getGameProfile().getName();
        if (e.hasCustomName() && e.getCustomName() != null)
            return e.getCustomName().getString();
        return "#" + e.getType().getDescriptionId();
    }

}
