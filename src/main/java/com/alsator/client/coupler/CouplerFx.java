/*
 * Drives the client-side particles and sounds of a power coupler block entity from a per-tick
 * Frame. tick keeps a small Fx record for each block entity in a weak map and detects the moment
 * the fault becomes LOOPED. It then emits particles within 32 blocks, keeps one looping Crackle
 * sound alive within 20 blocks and plays one-shot sounds. Positions are written in block pixels
 * for a north-facing model and pass through world and turnOnly, which rotate them by facing and
 * map them with SableBridge.worldPointOf; a null result there skips that effect. Timing and fill
 * levels come from ExchangeMotion.
 */
package com.alsator.client.coupler;

import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.CouplerFault;
import com.alsator.power.PowerCouplerMode;
import com.alsator.registry.ModSounds;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class CouplerFx {

    /**
     * Hearing radius in blocks for the crackle loop and the one-shots; tick compares it squared
     * against the camera's squared distance.
     */
    public static final double EARSHOT = 20.0;

    /**
     * Particle radius in blocks, also compared squared (1024).
     */
    private static final double SIGHT = 32.0;

    /**
     * swings, seats and breaks are only tested for being above zero, so any positive count fires
     * that effect once this tick. ponder forces particles on and turns every sound off.
     */
    public record Frame(Direction facing, int direction, int colour, int crossing,
                        boolean flowing, boolean theirsOpen, boolean oursOpen,
                        CouplerFault fault, double q, boolean pull,
                        int swings, int seats, int breaks, boolean ponder) {}


    /**
     * Two x ranges, in pixels, of the shoes; mouthSpark picks one range and then a uniform point
     * inside it.
     */
    private static final double[][] SHOE_X = {{3.5, 5.0}, {11.0, 12.5}};
    /**
     * Mouth height and the two mouth depths: the theirs side near z 2.7 px, ours near z 13.3 px.
     */
    private static final double MOUTH_Y     = 11.15;
    private static final double MOUTH_Z_THEIRS =  2.7;
    private static final double MOUTH_Z_OURS   = 13.3;

    /**
     * Centre of the cap in pixels; carried motes start on a circle of CAP_RADIUS around it in the
     * y–z plane.
     */
    private static final double AXLE_Y = 8.5;
    private static final double AXLE_Z = 8.0;
    private static final double CAP_RADIUS = 6.0;

    /**
     * Spark origin, in pixels, for a wired foreign endpoint; GRID_ANCHOR plays the same role for
     * grid links.
     */
    private static final Vec3 FOREIGN_ANCHOR = new Vec3(12.0, 15.4, 1.25);

    private static final Vec3 GRID_ANCHOR = new Vec3(12.0, 14.9, 14.75);

    /**
     * Sound origin of the index click; SHUTTER also seeds the trip sparks and the trip sound.
     */
    private static final Vec3 DRIVER = new Vec3(15.6, 4.5, 4.0);
    private static final Vec3 SHUTTER = new Vec3(15.7, 3.6, 12.25);

    /**
     * Dust for carried motes: AMBER when the frame's colour is positive, CYAN otherwise.
     */
    private static final DustParticleOptions AMBER =
            new DustParticleOptions(new Vector3f(0.8784314f, 0.6431373f, 0.29803923f), 0.45f);
    private static final DustParticleOptions CYAN  =
            new DustParticleOptions(new Vector3f(0.41960785f, 0.89411765f, 1.0f), 0.45f);

    /**
     * One Fx per block entity. Weak keys let an entry go once nothing else references the block
     * entity.
     */
    private static final Map<UniversalPowerCouplerBE, Fx> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Ticks of fx.age a new loop gets before an inactive report from the sound manager is
     * believed.
     */
    private static final int START_GRACE = 5;

    /**
     * Mutable effect state for one block, shared between tick and the Crackle it starts.
     */
    private static final class Fx {
        /**
         * Null on the first tick, so a block already LOOPED when first seen never counts as a
         * trip.
         */
        CouplerFault lastFault;

        /**
         * Target crackle volume. tick starts a loop when it is positive, and Crackle.tick
         * overwrites it with its own distance-gated value.
         */
        float want;

        /**
         * A new loop is only created while this is false; Crackle.end and the staleness check in
         * tick clear it.
         */
        boolean cracklePlaying;

        /**
         * A cleared reference counts as a stopped loop.
         */
        WeakReference<Crackle> crackle = new WeakReference<>(null);

        int age;
    }

    /**
     * Zero when the mode is OFF, when the fault is one of the listed off states or blocks flow, or
     * when nothing crosses. Otherwise the result is crackleVolume of the rate, e.g. about 0.32 at
     * 64.
     */
    static float wanted(UniversalPowerCouplerBE be) {
        CouplerFault fault = be.fault();
        boolean broken = be.mode() == PowerCouplerMode.OFF
                || fault == CouplerFault.SWITCHED_OFF
                || fault == CouplerFault.LOOPED
                || fault == CouplerFault.FORCED_OFF;
        int crossing = be.crossingFePerTick();
        return (broken || fault.blocksFlow() || crossing <= 0)
                ? 0.0f : ExchangeMotion.crackleVolume(crossing);
    }

    private CouplerFx() {}

    public static void tick(UniversalPowerCouplerBE be, Frame frame) {
        Level level = be.getLevel();
        if (level == null) return;

        // Created on first sight; age counts calls from then on.
        Fx fx = STATES.computeIfAbsent(be, _be -> new Fx());
        fx.age++;
        // A trip is the moment the fault turns into LOOPED from something else.
        boolean tripped = frame.fault() == CouplerFault.LOOPED
                       && fx.lastFault != null && fx.lastFault != CouplerFault.LOOPED;
        // Stored after the comparison, so the next tick compares against this one.
        fx.lastFault = frame.fault();

        // The block centre serves both for the camera distance and as the loop's first position.
        // If it cannot be mapped, nothing is emitted this tick.
        Vec3 axle = world(be, frame.facing(), 8.0, 8.0, 8.0);
        if (axle == null) return;

        Minecraft mc = Minecraft.getInstance();
        double dist = frame.ponder() ? 0.0 : axle.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition());

        RandomSource random = level.random;

        if (dist <= SIGHT * SIGHT) particles(level, be, frame, random, tripped);

        // Set before the earshot check, so the target stays current while out of range or in
        // ponder.
        fx.want = frame.ponder() ? 0.0f : wanted(be);
        if (frame.ponder() || level != mc.level || dist > EARSHOT * EARSHOT) return;

        // Give a freshly started loop a few ticks before trusting the sound manager's "inactive".
        Crackle live = fx.crackle.get();
        // A cleared reference resets the flag at once. A live loop resets it only when more than
        // START_GRACE ticks have passed (started at age 10, checked at 16) and the sound manager
        // reports it inactive.
        if (fx.cracklePlaying && (live == null
                || fx.age - live.startedAt > START_GRACE && !mc.getSoundManager().isActive(live))) {
            fx.cracklePlaying = false;
        }
        // The loop starts quiet and ramps itself; cracklePlaying keeps it to one per block.
        if (fx.want > 0.0f && !fx.cracklePlaying) {
            Crackle crackle = new Crackle(be, fx, fx.age, axle);
            fx.crackle = new WeakReference<>(crackle);
            fx.cracklePlaying = true;
            mc.getSoundManager().play(crackle);
        }

        // Runs after the earshot and level returns, so one-shots obey the same limits as the loop.
        oneShots(level, be, frame, random, tripped);
    }


    /**
     * Rates scale with effort, the crossing rate mapped onto 0..1. Mouth sparks, motes and
     * endpoint arcs need live flow; the trip burst does not.
     */
    private static void particles(Level level, UniversalPowerCouplerBE be, Frame frame,
                                  RandomSource random, boolean tripped) {
        double effort = ExchangeMotion.pace(frame.crossing());
        boolean live = frame.flowing() && frame.crossing() > 0;
        double p = ExchangeMotion.periodFraction(frame.q(), frame.pull());

        if (live) {
            // True in the contact window, period fraction 0.29 to 0.96.
            boolean tick = p >= ExchangeMotion.CONTACT_START && p < ExchangeMotion.CONTACT_END;

            for (int side = 0; side < 2; side++) {
                boolean theirs = side == 0;
                // A side whose shutter is open emits no mouth sparks.
                if (theirs ? frame.theirsOpen() : frame.oursOpen()) continue;

                if (tick) {
                    // 5% per tick at trickle up to 30% at rating.
                    double chance = 0.05 + 0.25 * effort;
                    if (random.nextDouble() < chance) {
                        mouthSpark(level, be, frame, random, theirs, 0.15, 0.30);
                    }
                }

                // A break gives 1–3 sparks and a seat 1–2. With effort 0.43 that is 1+round(0.86)
                // = 2 breaking sparks and 1 seating spark.
                int breaking = frame.breaks() > 0 ? 1 + (int) Math.round(2.0 * effort) : 0;
                int seating = frame.seats() > 0 ? 1 + (int) Math.round(effort) : 0;
                for (int n = 0; n < breaking; n++) mouthSpark(level, be, frame, random, theirs, 0.25, 0.50);
                for (int n = 0; n < seating; n++)  mouthSpark(level, be, frame, random, theirs, 0.10, 0.20);
            }

            // Motes appear only during the swing, with chance 0.5–1.0 by effort.
            if (p < ExchangeMotion.SWING && random.nextDouble() < 0.5 + 0.5 * effort) {
                carriedMote(level, be, frame, random);
            }

            // Per-endpoint arc chance from 2% to 10%.
            double gap = 0.02 + 0.08 * effort;
            if (be.foreignEndpoint().wired() && random.nextDouble() < gap) {
                spark(level, be, frame.facing(), FOREIGN_ANCHOR,
                        jitter(random, 0.15), 0.12 + 0.12 * random.nextDouble(), jitter(random, 0.15));
            }
            if (be.gridLinkCount() > 0 && random.nextDouble() < gap) {
                spark(level, be, frame.facing(), GRID_ANCHOR,
                        jitter(random, 0.15), 0.12 + 0.12 * random.nextDouble(), jitter(random, 0.15));
            }
        }

        // Six sparks scattered around the shutter, thrown toward local +x and upward.
        if (tripped) {
            for (int n = 0; n < 6; n++) {
                Vec3 from = SHUTTER.add(0.0, jitter(random, 1.5), jitter(random, 1.2));
                spark(level, be, frame.facing(), from,
                        0.30 + 0.30 * random.nextDouble(), 0.10 + 0.30 * random.nextDouble(), jitter(random, 0.30));
            }
        }
    }

    /**
     * Spark from a random mouth point, rising at lo..hi and drifting in z toward the block's
     * middle (+z from theirs, −z from ours) at 0.05–0.15.
     */
    private static void mouthSpark(Level level, UniversalPowerCouplerBE be, Frame frame,
                                   RandomSource random, boolean theirs, double lo, double hi) {
        double[] shoe = SHOE_X[random.nextInt(2)];
        double x = shoe[0] + random.nextDouble() * (shoe[1] - shoe[0]);
        Vec3 from = new Vec3(x, MOUTH_Y, theirs ? MOUTH_Z_THEIRS : MOUTH_Z_OURS);

        double inward = theirs ? +0.1 : -0.1;
        spark(level, be, frame.facing(), from,
                jitter(random, 0.10),
                lo + random.nextDouble() * (hi - lo),
                inward * (0.5 + random.nextDouble()));
    }

    /**
     * A mote leaves the rim beside a full cassette and moves along the rim's tangent.
     */
    private static void carriedMote(Level level, UniversalPowerCouplerBE be, Frame frame,
                                    RandomSource random) {
        double star = ExchangeMotion.starAngle(frame.q());

        // Pick one of the full cassettes uniformly (reservoir sampling).
        int owned = -1;
        int chosen = 0;
        for (int i = 0; i < 4; i++) {
            if (ExchangeMotion.cassetteLevel(i, frame.q(), frame.pull()) < 1.0) continue;
            // The k-th full cassette replaces the choice with chance 1/k, so with three full ones
            // each ends up chosen with chance 1/3 in a single pass.
            if (random.nextInt(++chosen) == 0) owned = i;
        }
        if (owned < 0) return;

        // Cassettes sit 90° apart and turn with the star. owned 1 with star 0 gives theta 0, the
        // top of the rim at y 14.5, z 8.
        double theta = Math.toRadians(-90.0 + 90.0 * owned + star);
        // Random spot 5.5–10.5 px; this value becomes the x coordinate below.
        double y = 5.5 + random.nextDouble() * 5.0;

        Vec3 from = new Vec3(y, AXLE_Y + CAP_RADIUS * Math.cos(theta), AXLE_Z + CAP_RADIUS * Math.sin(theta));

        // Circle tangent, flipped when not pulling; at theta 0 it points along +z while pulling.
        double sign = frame.pull() ? 1.0 : -1.0;
        Vec3 tangent = new Vec3(0.0, -Math.sin(theta) * sign, Math.cos(theta) * sign);

        Vec3 at = world(be, frame.facing(), from.x, from.y, from.z);
        Vec3 pull = turnOnly(be, frame.facing(), tangent);
        if (at == null || pull == null) return;

        add(level, frame.colour() > 0 ? AMBER : CYAN, at, pull);
    }

    /**
     * Position and velocity are both turned by facing; the spark is skipped if either cannot be
     * mapped.
     */
    private static void spark(Level level, UniversalPowerCouplerBE be, Direction facing,
                              Vec3 local, double dx, double dy, double dz) {
        Vec3 at = world(be, facing, local.x, local.y, local.z);
        Vec3 velocity = turnOnly(be, facing, new Vec3(dx, dy, dz));
        if (at == null || velocity == null) return;
        add(level, ParticleTypes.ELECTRIC_SPARK, at, velocity);
    }

    private static void add(Level level, ParticleOptions type, Vec3 at, Vec3 velocity) {
        level.addParticle(type, at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
    }

    /**
     * Uniform in [−spread, spread).
     */
    private static double jitter(RandomSource random, double spread) {
        return (random.nextDouble() * 2.0 - 1.0) * spread;
    }


    /**
     * Index click when a swing began (volume 0.10–0.20, pitch near 1.5). The seat sound plays only
     * while energy actually crosses, and the trip sound has fixed volume and pitch.
     */
    private static void oneShots(Level level, UniversalPowerCouplerBE be, Frame frame,
                                 RandomSource random, boolean tripped) {
        double effort = ExchangeMotion.pace(frame.crossing());
        if (frame.swings() > 0) {
            play(level, be, frame.facing(), DRIVER, ModSounds.COUPLER_INDEX.get(),
                    (float) (0.10 + 0.10 * effort), 1.5f + 0.1f * random.nextFloat());
        }
        if (frame.seats() > 0 && frame.flowing() && frame.crossing() > 0) {
            play(level, be, frame.facing(), new Vec3(8.0, 11.0, 8.0), ModSounds.COUPLER_SEAT.get(),
                    (float) (0.10 + 0.25 * effort), 0.95f + 0.15f * random.nextFloat());
        }
        if (tripped) {
            play(level, be, frame.facing(), SHUTTER, ModSounds.COUPLER_TRIP.get(), 0.5f, 1.1f);
        }
    }

    /**
     * Plays without distance delay; skipped when the point cannot be mapped.
     */
    private static void play(Level level, UniversalPowerCouplerBE be, Direction facing,
                             Vec3 local, SoundEvent sound, float volume, float pitch) {
        Vec3 at = world(be, facing, local.x, local.y, local.z);
        if (at == null) return;
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch, false);
    }


    // Converts a point in block pixels (0..16), model facing north, into world space.
    @Nullable
    static Vec3 world(UniversalPowerCouplerBE be, Direction facing, double x, double y, double z) {
        // Centres x and z on the block (pixel 16 → 0.5 blocks), so turn rotates about the block's
        // vertical middle; y only scales.
        double[] turned = turn(facing, x / 16.0 - 0.5, z / 16.0 - 0.5);
        BlockPos at = be.getBlockPos();
        return SableBridge.worldPointOf(be, new Vec3(
                at.getX() + 0.5 + turned[0],
                at.getY() + y / 16.0,
                at.getZ() + 0.5 + turned[1]));
    }

    // Rotates a direction vector only, without the block offset.
    @Nullable
    private static Vec3 turnOnly(UniversalPowerCouplerBE be, Direction facing, Vec3 vec) {
        double[] turned = turn(facing, vec.x, vec.z);
        Vec3 centre = Vec3.atCenterOf(be.getBlockPos());
        // Mapping the centre and centre plus vector, then subtracting, cancels the block position
        // and leaves the vector as worldPointOf carries it. Either mapping failing gives null.
        Vec3 originWorld = SableBridge.worldPointOf(be, centre);
        Vec3 pointWorld  = SableBridge.worldPointOf(be, centre.add(turned[0], vec.y, turned[1]));
        return originWorld == null || pointWorld == null ? null : pointWorld.subtract(originWorld);
    }

    /**
     * North, up and down leave the offset unchanged. For EAST, radians is −π/2, so (x, z) becomes
     * (−z, x), and (0.5, 0) maps to about (0, 0.5).
     */
    static double[] turn(Direction facing, double x, double z) {
        double degrees = switch (facing) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
        double radians = Math.toRadians(-degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new double[]{x * cos + z * sin, -x * sin + z * cos};
    }

    /**
     * Looping crackle that follows the block and ramps toward wanted(be). It ends itself when the
     * block is gone or the level changes, or when the target is zero and the volume has faded.
     */
    private static final class Crackle extends AbstractTickableSoundInstance {

        /**
         * Largest volume change per tick; from 0.05 to full takes 19 ticks.
         */
        private static final float STEP = 0.05f;

        private final UniversalPowerCouplerBE be;
        private final Fx fx;

        /**
         * fx.age at creation, checked against START_GRACE by tick.
         */
        final int startedAt;

        Crackle(UniversalPowerCouplerBE be, Fx fx, int startedAt, Vec3 at) {
            super(ModSounds.COUPLER_CRACKLE.get(), SoundSource.BLOCKS, RandomSource.create());
            this.be = be;
            this.fx = fx;
            this.startedAt = startedAt;
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.05f;
            this.pitch = 1.0f;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            Level level = be.getLevel();
            // Also ends if another block entity now occupies the position.
            if (be.isRemoved() || level == null || level != mc.level || level.getBlockEntity(be.getBlockPos()) != be) {
                end();
                return;
            }

            // Re-placed every tick at pixel (8, 9, 8) with foreignFace as the facing, so the sound
            // follows whatever worldPointOf returns.
            Vec3 at = CouplerFx.world(be, be.foreignFace(), 8.0, 9.0, 8.0);
            if (at != null) {
                x = at.x;
                y = at.y;
                z = at.z;
            }

            Entity camera = mc.cameraEntity;
            // 784 is 28 squared. Beyond 28 blocks from the camera the target drops to zero and the
            // loop fades out and ends.
            boolean near = camera != null && camera.distanceToSqr(x, y, z) <= 784.0;
            float want = near ? CouplerFx.wanted(be) : 0.0f;
            fx.want = want;

            // Ramp the volume towards the wanted level by at most STEP per tick.
            volume += Math.max(-STEP, Math.min(STEP, want - volume));
            // A volume of 0.30 with target 0 reaches zero after about six ticks, and the loop then
            // ends.
            if (want <= 0.0f && volume <= 0.0001f) end();
        }

        /**
         * Clears the flag first, so tick may start a fresh loop on its next call.
         */
        private void end() {
            fx.cracklePlaying = false;
            stop();
        }
    }
}
