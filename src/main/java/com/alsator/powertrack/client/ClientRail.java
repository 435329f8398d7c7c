/*
 * Mirrors each of the client's Create track graphs as a GraphRail, rebuilt on a ten-tick check
 * when a graph's fingerprint changes, and keeps server-sent section states and per-contraption
 * current reports beside them. railUnder() and locator() answer which powered rail lies under a
 * point, preferring a level's registered SceneRail. collectorTick() uses that answer each tick to
 * place a collector shoe, record its pose, and throw sparks and arcs. The same timed check ages
 * out current reports, shoe latches and poses, and a level change or logout resets the cached
 * state.
 */
package com.alsator.powertrack.client;

import com.alsator.powertrack.CollectorGeometry;
import com.alsator.powertrack.FeederPoint;
import com.alsator.powertrack.GraphRail;
import com.alsator.powertrack.PowerTrack;
import com.alsator.powertrack.SectionView;
import com.alsator.powertrack.core.CollectorPose;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.SectionGraph;
import com.alsator.powertrack.core.ShoeSlide;
import com.alsator.powertrack.net.CarCurrentPacket;
import com.alsator.powertrack.net.RailStatePacket;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.trains.graph.TrackGraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The client's view of the electrical rail network: each loaded Create rail graph rebuilt into a
 * {@link GraphRail}, for finding the rail under a collector shoe and driving the collector FX.
 *
 * <p>A rail's section states are pushed from the server in a {@link RailStatePacket} and only used
 * while their fingerprint matches the locally rebuilt rail.</p>
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class ClientRail {
    /**
     * Ticks between rail rebuild checks; the ageing of the per-contraption maps runs on the same
     * schedule.
     */
    private static final int CHECK_INTERVAL = 10;

    /**
     * Rebuilt rails by Create graph id, for the client's current level only.
     */
    private static final Map<UUID, GraphRail> RAILS = new HashMap<>();
    /**
     * Latest section-state packet per graph id; dropped when its graph disappears or the level
     * changes.
     */
    private static final Map<UUID, RailStatePacket> STATES = new HashMap<>();
    /**
     * Weak keys, so a registered scene does not keep an unloaded level reachable through this map.
     */
    private static final Map<Level, SceneRail> SCENES = new WeakHashMap<>();

    /** A supplier of rail power for a non-Create scene: its rail layout plus section lookup, and
     *  optional per-anchor adjustments. */
    public interface SceneRail {
        RailLayout layout();
        Vec3 shift(BlockPos anchor, float shift);
        /** The trail direction sign for a collector at {@code anchor}; {@code 1} by default. */
        default int trailSign(BlockPos anchor) { return 1; }
        /** A per-anchor angle, or {@code NaN} (the default) if the scene does not supply one. */
        default double angle(BlockPos anchor, float partialTicks) { return Double.NaN; }
    }

    /** Register (or clear with {@code null}) a non-Create scene's rail power for a level. */
    public static void scene(final Level level, @Nullable final SceneRail source) {
        // Registering again for the same level replaces the previous source.
        if (source == null) SCENES.remove(level);
        else SCENES.put(level, source);
    }

    /** A level's scene rail, or {@code null} when it has none. */
    @Nullable
    public static SceneRail scene(final Level level) {
        return SCENES.isEmpty() ? null : SCENES.get(level);
    }

    /**
     * MIN_VALUE marks "never checked", which makes the next client tick rebuild at once.
     */
    private static long lastCheck = Long.MIN_VALUE;
    @Nullable
    private static Level lastLevel;

    private ClientRail() {
    }

    public static void acceptStates(final RailStatePacket packet) {
        // A newer packet for the same graph replaces the old one; its fingerprint is only compared
        // with the rail when read in Under.view().
        STATES.put(packet.graph(), packet);
    }

    /** Record a contraption's reported current and rating, and the last tick it drew current. */
    public static void acceptCurrent(final CarCurrentPacket packet) {
        final Level level = Minecraft.getInstance().level;
        // With no level loaded the report is stamped at tick 0.
        final long now = level == null ? 0L : level.getGameTime();
        final long[] previous = CURRENTS.get(packet.entityId());
        // never loaded yet: far enough in the past that underLoad stays false
        final long lastLoaded = packet.current() != 0 ? now : previous == null ? Long.MIN_VALUE / 2 : previous[3];
        CURRENTS.put(packet.entityId(), new long[]{packet.current(), packet.rating(), now, lastLoaded});
    }

    /** Per contraption entity: {@code [current, rating, lastReportTick, lastLoadedTick]}. */
    private static final Map<Integer, long[]> CURRENTS = new HashMap<>();

    /**
     * The per-shoe state for the arc-on-touch FX: key -> {@code [grounded, lastCheckTick]}, keyed by
     * contraption entity id and collector anchor, so every collector latches and arcs on its own.
     * Stale entries are pruned.
     */
    private static final Map<Long, long[]> SHOES = new HashMap<>();

    /** Each live collector's most-recent pose - centre, trail, side and centre offset - and the tick
     *  it was recorded. */
    public record Carried(Vec3 centre, Vec3 trail, Vec3 side, double centreOffset, long tick) { }
    /**
     * Keyed like SHOES: contraption id shifted into the high 32 bits, XORed with the anchor's
     * packed position, the same formula collectorTick stores under.
     */
    private static final Map<Long, Carried> CARRIED = new HashMap<>();

    /** The pose of this collector ({@code contraptionId}, {@code anchor}), if one was seen within the
     *  last 20 ticks; {@code null} otherwise. */
    @Nullable
    public static Carried carried(final int contraptionId, final BlockPos anchor, final long now) {
        final Carried c = CARRIED.get(((long) contraptionId << 32) ^ anchor.asLong());
        // A pose stored at tick 100 is returned up to tick 120 and gives null from tick 121.
        return c == null || now - c.tick() > 20 ? null : c;
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Level level = Minecraft.getInstance().level;
        if (level == null) return;

        final long now = level.getGameTime();
        // On a new level the timer is reset so rails are checked this tick; graphs absent from the
        // new level are then dropped by the loop below.
        if (level != lastLevel) {
            lastLevel = level;
            STATES.clear(); // a fresh level re-delivers the rail states
            lastCheck = Long.MIN_VALUE;
        }
        // Runs at most once every CHECK_INTERVAL ticks; if game time has moved backwards (now <
        // lastCheck) the check runs at once instead of waiting.
        if (lastCheck != Long.MIN_VALUE && now - lastCheck < CHECK_INTERVAL && now >= lastCheck) return;
        lastCheck = now;

        final Map<UUID, TrackGraph> networks = Create.RAILWAYS.sided(level).trackNetworks;
        boolean changed = false;
        // First drop rails, and their states, whose graph no longer exists in this level.
        final Iterator<UUID> removed = RAILS.keySet().iterator();
        while (removed.hasNext()) {
            final UUID id = removed.next();
            if (!networks.containsKey(id)) {
                removed.remove();
                STATES.remove(id);
                changed = true;
            }
        }
        for (final TrackGraph graph : networks.values()) {
            final GraphRail existing = RAILS.get(graph.id);
            // An unchanged fingerprint keeps the existing rail; new or changed graphs are rebuilt
            // from scratch.
            if (existing != null && existing.fingerprint == GraphRail.fingerprint(graph)) continue;
            RAILS.put(graph.id, GraphRail.read(graph));
            changed = true;
        }
        if (changed) {
            // Consumers compare revision() with a stored value to notice any addition, removal or
            // rebuild.
            revision++;
        }

        // age out the per-contraption load, the shoe-contact latch, and the collector poses so none
        // grow without bound.
        CURRENTS.values().removeIf(c -> now - c[2] > 1200L || c[2] > now);
        // Current reports go after 1200 ticks with no report, shoe latches and poses after 200
        // ticks unseen; entries stamped later than now are dropped too.
        SHOES.values().removeIf(s -> now - s[1] > 200L || s[1] > now);
        CARRIED.values().removeIf(c -> now - c.tick() > 200L || c.tick() > now);
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout empties every cache, bumps revision, and resets the level and timer so the next
        // level starts fresh.
        RAILS.clear();
        STATES.clear();
        CURRENTS.clear();
        SHOES.clear();
        CARRIED.clear();
        revision++;
        lastCheck = Long.MIN_VALUE;
        lastLevel = null;
    }

    /** Bumped whenever the rail set changes, so consumers can cheaply detect a changed rail network. */
    private static long revision;

    public static long revision() {
        return revision;
    }

    public static Collection<GraphRail> rails() {
        // A live view of the map's values, so it reflects later rebuilds and removals.
        return RAILS.values();
    }

    /**
     * The rail nearest a point: from the level's scene rail if it has one, otherwise the powered
     * Create rail with the smallest lateral offset. {@code null} when nothing is in reach.
     */
    @Nullable
    public static Under railUnder(
        final Level level,
        final double x,
        final double y,
        final double z,
        final double halfLength,
        final double lateralReach,
        final double verticalReach
    ) {
        final SceneRail sceneRail = scene(level);
        // A registered scene rail wins outright; Create rails are not consulted for that level,
        // and the result has no GraphRail.
        if (sceneRail != null) {
            final RailLayout layout = sceneRail.layout();
            final RailLayout.Hit hit = layout.nearest(x, y, z, halfLength, lateralReach, verticalReach);
            return hit == null ? null : new Under(null, hit, layout.sections());
        }
        // RAILS only holds the client level's graphs, so any other level has no Create rail here.
        if (level != Minecraft.getInstance().level) return null;
        Under best = null;
        for (final GraphRail rail : RAILS.values()) {
            // Rails with no power are skipped entirely.
            if (!rail.hasPower()) continue;
            final RailLayout layout = rail.layout(level.dimension());
            final RailLayout.Hit hit = layout.nearest(x, y, z, halfLength, lateralReach, verticalReach);
            // The hit with the smallest lateral offset wins; on a tie the first one found is kept.
            if (hit != null && (best == null || hit.lateral() < best.hit().lateral())) {
                best = new Under(rail, hit, layout.sections());
            }
        }
        return best;
    }

    /** A shoe locator backed by {@link #railUnder} for this level. */
    public static ShoeSlide.Locator locator(final Level level) {
        // Adapts railUnder to the Locator shape, keeping only the hit and discarding rail and
        // sections.
        return (x, y, z, halfLength, lateralReach, verticalReach) -> {
            final Under under = railUnder(level, x, y, z, halfLength, lateralReach, verticalReach);
            return under == null ? null : under.hit();
        };
    }

    public static CollectorGeometry.Placement place(
        final Level level,
        final Vec3 centre,
        final Vec3 trail,
        final Vec3 side,
        final double centreOffset,
        final boolean slide
    ) {
        // Passes this level's locator so CollectorGeometry can probe for rail while it places the
        // collector.
        return CollectorGeometry.place(locator(level), centre, trail, side, centreOffset, slide);
    }

    /** A client point under a collector shoe: the graph (when from a Create rail) and the
     *  {@link RailLayout} hit. The graph is {@code null} for a non-Create scene. */
    public record Under(@Nullable GraphRail rail, RailLayout.Hit hit, SectionGraph sections) {
        public SectionGraph.Gap gap() {
            return sections.gapAt(hit.lo(), hit.hi(), hit.at());
        }

        @Nullable
        public SectionView view() {
            // Scene rails have no server state, so there is nothing to view.
            if (rail == null) return null;
            final RailStatePacket state = STATES.get(rail.graphId);
            final int section = hit.section();
            // A missing packet, a fingerprint from a differently built rail, or a section index
            // outside the packet's list all give null instead of a mismatched state.
            if (state == null || state.fingerprint() != rail.fingerprint
                || section < 0 || section >= state.sections().size()) {
                return null;
            }
            return state.sections().get(section);
        }
    }

    /** The reported rating for this contraption, or {@code 0} if none was seen yet. */
    public static int ratingOf(final int contraptionId) {
        final long[] c = CURRENTS.get(contraptionId);
        // The rating is returned however old the report is; only the 1200-tick ageing removes it.
        return c == null ? 0 : (int) c[1];
    }

    /** The signed current last reported for this contraption, or {@code 0} when none was heard in
     *  the last 30 ticks. */
    public static int currentOf(final int contraptionId, final long now) {
        final long[] c = CURRENTS.get(contraptionId);
        // A report at tick 100 counts through tick 130; after that a silent contraption reads as
        // drawing nothing.
        return c == null || now - c[2] > 30 ? 0 : (int) c[0];
    }

    /** Whether this contraption drew current within the last 40 ticks - a wider window than
     *  {@link #currentOf}'s. */
    private static boolean underLoad(final int contraptionId, final long now) {
        final long[] c = CURRENTS.get(contraptionId);
        // Uses the last tick with non-zero current, not the last report, so a contraption now
        // reporting zero stays under load for 40 ticks.
        return c != null && now - c[3] <= LOAD_MEMORY;
    }

    /**
     * The hook a contraption calls from its client tick to drive the collector FX. It places the shoe
     * with {@link CollectorGeometry}, finds the rail under it, records the collector's pose, throws
     * sparks while the contraption draws current, and strikes an arc on the tick a shoe newly touches
     * the rail while under load.
     */
    public static void collectorTick(final MovementContext context) {
        final Level level = context.world;
        // Without a world, contraption or entity there is no id to key the state by, so nothing
        // happens.
        if (level == null || context.contraption == null || context.contraption.entity == null) return;

        final Vec3 trail = CollectorGeometry.trailDirection(context);
        final Vec3 side = CollectorGeometry.sideDirection(context);
        // Without both directions the shoe cannot be placed.
        if (trail == null || side == null) return;

        final long now = level.getGameTime();
        final int contraptionId = context.contraption.entity.getId();
        final Vec3 centre = context.position;
        final double centreOffset = CollectorGeometry.centreOffset(context.contraption, context.localPos,
            CollectorGeometry.gearAxis(context.contraption, context.state));
        final CollectorGeometry.Placement placement = place(level, centre, trail, side, centreOffset, true);
        final CollectorPose.Rest shoe = placement.rest();
        // The shoe's world position comes from the slid placement, the trail direction and the
        // rest angle.
        final Vec3 shoePos = CollectorGeometry.shoeAt(placement.slid(), trail, shoe.angleDeg());
        // Only a shoe whose rest pose is touching probes for rail, within the pad's half length, 1
        // block sideways and 2 vertically; grounded further needs the hit to report contact.
        final Under under = shoe.touching()
            ? railUnder(level, shoePos.x, shoePos.y, shoePos.z, PADDLE_HALF_LENGTH, 1.0, 2.0)
            : null;
        final boolean grounded = under != null && under.hit().contact();

        // remember this collector's pose for carried()
        final long stateKey = ((long) contraptionId << 32) ^ context.localPos.asLong();
        // Stored before the grounded check, so carried() sees collectors whether or not they touch
        // the rail.
        CARRIED.put(stateKey, new Carried(centre, trail, side, centreOffset, now));

        // ---- the arc-on-touch spark FX ------------------------------------
        final long[] st = SHOES.computeIfAbsent(stateKey, k -> new long[]{grounded ? 1L : 0L, now});
        final boolean wasGrounded = st[0] != 0;
        st[0] = grounded ? 1L : 0L;
        st[1] = now;
        if (!grounded) return; // only a shoe touching the rail sparks

        final RandomSource rng = level.getRandom();
        final double trackY = under.hit().railTopY(); // the rail top under the shoe

        // (1) spark shower while the contraption draws current, scaled by current against rating
        final int current = currentOf(contraptionId, now);
        // At least 1, so the ratio below never divides by zero when no rating was reported.
        final int rating = Math.max(1, ratingOf(contraptionId));
        if (current != 0) {
            // Worked example: current 50 against rating 100 gives fraction 0.5, a 0.42 chance this
            // tick and then 1 + 1 = 2 sparks; at full load the chance is 0.72 and the count 3.
            final double fraction = Math.min(1.0, (double) Math.abs(current) / rating);
            final int sparks = rng.nextDouble() < 0.12 + 0.60 * fraction ? 1 + (int) (fraction * 2.5) : 0;
            // sparks leave opposite the horizontal motion, or along trail when barely moving
            final Vec3 motion = context.motion != null ? context.motion : Vec3.ZERO;
            final double speed = Math.hypot(motion.x, motion.z);
            // A unit vector opposite the horizontal motion; below 0.001 blocks per tick of
            // horizontal speed the trail direction is used.
            final double rearDx = speed > 1.0e-3 ? -motion.x / speed : trail.x;
            final double rearDz = speed > 1.0e-3 ? -motion.z / speed : trail.z;
            for (int n = 0; n < sparks; n++) {
                final double jS = (rng.nextDouble() - 0.5) * 0.20;
                // Each spark starts 0.28125 blocks behind the shoe, offset up to 0.1 blocks along
                // the perpendicular (-rearDz, rearDx), just above the rail top; it takes 40% of
                // the reversed motion plus a small rearward and random push, rising at 0.05 to
                // 0.12.
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    shoePos.x + rearDx * 0.28125 - rearDz * jS, trackY + 0.03,
                    shoePos.z + rearDz * 0.28125 + rearDx * jS,
                    -motion.x * 0.40 + rearDx * 0.04 + (rng.nextDouble() - 0.5) * 0.08,
                    0.05 + rng.nextDouble() * 0.07,
                    -motion.z * 0.40 + rearDz * 0.04 + (rng.nextDouble() - 0.5) * 0.08);
            }
        }

        // (2) the arc - on a fresh touch while under load, unless the section state is known to be
        //     other than 2 or 3.
        if (!wasGrounded && underLoad(contraptionId, now)) {
            // A strike needs not grounded last tick, grounded now and load within 40 ticks; a null
            // view, as for a scene rail or a missing or mismatched packet, still strikes.
            final SectionView view = under.view();
            final boolean consequential = view == null || view.state() == 2 || view.state() == 3;
            if (consequential) {
                strike(level, shoePos, trackY, rng);
            }
        }
    }

    /** Half the length of the collector's contact pad, in blocks. */
    private static final double PADDLE_HALF_LENGTH = 0.28125;
    /** How long, in ticks, a contraption counts as under load after it last drew current. */
    private static final int LOAD_MEMORY = 40;

    /**
     * The arc at a shoe contact: a short bolt above the rail, a burst of sparks and the arc sound.
     */
    private static void strike(
        final Level level,
        final Vec3 contact,
        final double trackY,
        final RandomSource rng
    ) {
        // the brief bolt from just above the contact down to the rail top
        ArcEffects.add(new Vec3(contact.x, trackY + 0.02 + 0.28, contact.z),
            new Vec3(contact.x, trackY, contact.z), rng.nextInt());
        // a quick ground burst so the strike also reads without the beam
        for (int i = 0; i < 8; i++) {
            // Eight sparks at the contact, scattered by up to 0.125 sideways in x and z and rising
            // at 0.05 to 0.2.
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, contact.x,
                trackY + 0.05, contact.z,
                (rng.nextDouble() - 0.5) * 0.25, 0.05 + rng.nextDouble() * 0.15, (rng.nextDouble() - 0.5) * 0.25);
        }
        // No sound plays when arcSound() returns null; otherwise the pitch varies between 0.9 and
        // 1.1.
        final SoundEvent snd = PowerTrack.arcSound();
        if (snd != null) level.playLocalSound(contact.x, trackY, contact.z, snd, SoundSource.BLOCKS,
            1.0f, 0.9f + rng.nextFloat() * 0.2f, false);
    }

    /** A rail graph's feeder points in this level's dimension. */
    public static List<GraphRail.At<FeederPoint>> feeders(
        final GraphRail rail,
        final Level level
    ) {
        // Passes the level's dimension, so only feeders in that dimension are returned.
        return rail.feeders(level.dimension());
    }
}
