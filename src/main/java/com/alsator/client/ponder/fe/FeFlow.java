/*
 * Streams pair a path with a rate, and an Emitter turns each rate into credit to spawn, advance
 * and drop beads every tick. A Beads outline reads the emitter's bead list and draws each bead as
 * a short cuboid. The instruction from beads builds both in begin, steps the emitter on every
 * tick, and renews the outline slot until the ending tick. The bead list is the only shared state:
 * step changes it, and render only reads it, placing each bead between its previous and current
 * position.
 */
package com.alsator.client.ponder.fe;

import com.alsator.client.ponder.KitInstruction;
import com.alsator.power.WireTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * Energy flow drawn as green beads travelling along paths. Each stream's
 * rate sets how densely beads are spawned; {@link #beads} turns a list of
 * streams into one outline instruction.
 */
public final class FeFlow {

    private FeFlow() {}

    /** Bead colour for energy flow. */
    public static final int GREEN = 0x58DC7A;

    /** Bead advance along its path per tick, path units. */
    static final double SPEED = 0.22;

    /** Beads per tick per square root of the FE/t rate. */
    static final double PER_ROOT_FE = 0.0216;

    /** Half a bead's length, path units. */
    static final double HALF = 0.085;

    /** Default bead width. */
    public static final double WIDTH = 0.07692307692307693;

    /** How far a bead stands out past the wire it rides, per side. */
    static final double PROUD = 0.015;

    /** Flow rate of a stream at a given tick. */
    @FunctionalInterface
    public interface Rate {
        double at(int tick);
    }

    /**
     * One bead stream: the path it follows, its rate, bead width, the ticks
     * it is present on, and the stream index its beads move to once it is
     * gone ({@code -1} for none).
     */
    public record Stream(FePaths.Path path, Rate rate, double width, IntPredicate present, int then) {
        public Stream(FePaths.Path path, Rate rate) {
            // Plain streams get the default width, are present on every tick and have no
            // successor, so their beads are dropped at the path's end.
            this(path, rate, WIDTH, tick -> true, -1);
        }

        /** A stream riding a wire, with beads sized to the wire's tier. */
        public static Stream wire(FePaths.Path path, Rate rate, WireTier tier, IntPredicate present) {
            return new Stream(path, rate, onWire(tier), present, -1);
        }

        /**
         * Returns a copy with a successor index. The index is a position in the list given to the
         * emitter, so it must be valid for that list.
         */
        public Stream then(int next) {
            return new Stream(path, rate, width, present, next);
        }
    }

    /** Bead width for a wire of the given tier. */
    public static double onWire(WireTier tier) {
        // The bead is the wire's full thickness widened by 15 percent, plus PROUD on each side, so
        // it covers the wire it rides.
        return 2.0 * (tier.halfThickness() * 1.15 + PROUD);
    }

    /** Beads spawned per tick for a flow rate: zero when idle, growing with its square root. */
    public static double beadsPerTick(double fePerTick)
    {
        // Square-root growth keeps heavy flows readable: 100 FE/t gives 0.0216 * 10 = 0.216 beads
        // per tick, about one every 4.6 ticks, while 10000 FE/t gives 2.16.
        return fePerTick <= 0 ? 0 : PER_ROOT_FE * Math.sqrt(fePerTick);
    }

    /** Bead size factor: shrinks to zero within 0.3 of either end of the path, capped at 1. */
    public static double taper(double pos, double length)
    {
        // With length 5, pos 0.15 gives 0.5, pos 1 gives 1 and pos 4.85 gives 0.5. Paths shorter
        // than 0.6 never reach full size, and positions outside the path give a negative factor,
        // which the renderer skips.
        return Math.min(1, Math.min(pos / 0.3, (length - pos) / 0.3));
    }

    /**
     * Moves the beads of a set of streams: each stream collects credit from
     * its rate every tick and spawns a bead for each whole unit, and beads
     * advance by {@link #SPEED} until they leave their path.
     */
    static final class Emitter
    {
        final List<Stream> streams;
        /** {stream index, position, previous position} */
        final List<double[]> beads = new ArrayList<>();
        /**
         * Fractional bead credit per stream, indexed like streams. The stride 0.19 * i is reduced
         * modulo 0.9 before it is subtracted, so stream 0 starts at 0.93, stream 1 at 0.74 and
         * stream 5 at 0.93 - 0.05 = 0.88.
         */
        private final double[] owed;

        Emitter(List<Stream> streams)
        {
            this.streams = streams;
            owed = new double[streams.size()];
            // Staggered starting credit per stream.
            for (int i = 0; i < owed.length; i++) owed[i] = 0.93 - 0.19 * i % 0.9;
        }

        /**
         * Existing beads are moved and culled before new ones spawn, so a bead spawned on this
         * tick first advances on the next call. The backward walk means removing index b never
         * shifts a bead that is still to be visited.
         */
        void step(int tick)
        {
            for (int b = beads.size() - 1; b >= 0; b--) {
                var bead = beads.get(b);
                Stream s = streams.get((int) bead[0]);
                // A stream that has gone hands its beads to its successor, keeping their relative position.
                if (!s.present().test(tick) && s.then() >= 0
                        && streams.get(s.then()).present().test(tick)) {
                    // Fraction along the old path; the 1e-6 floor avoids a division by zero on a
                    // zero-length path. A bead halfway along a 4-unit path lands at 3 on a 6-unit
                    // successor.
                    double frac = bead[1] / Math.max(1e-6, s.path().length());
                    bead[0] = s.then();
                    s = streams.get(s.then());
                    bead[1] = frac * s.path().length();
                }
                // The previous position is taken after any handoff, so interpolation stays on the
                // new path instead of jumping between paths.
                bead[2] = bead[1];
                bead[1] += SPEED;

                // Beads past the end, or on a stream that is no longer present, are dropped.
                if (bead[1] > s.path().length() || !s.present().test(tick))
                    beads.remove(b);
            }
            for (int j = 0; j < streams.size(); j++) {
                // Negative rates count as zero, so credit never shrinks.
                owed[j] += beadsPerTick(Math.max(0, streams.get(j).rate().at(tick)));
                // A loop rather than an if, so a rate above one bead per tick spawns several beads
                // in one step.
                while (owed[j] >= 1) {
                    owed[j] -= 1;
                    // The leftover credit starts the bead that fraction of SPEED along the path.
                    // For example, credit 1.3 leaves 0.3, giving lead 0.066 and a previous
                    // position clamped to 0.
                    double lead = owed[j] * SPEED;
                    beads.add(new double[]{j, lead, Math.max(0, lead - SPEED)});
                }
            }
        }
    }

    /** All beads of an emitter drawn by a single outline. */
    static final class Beads extends Outline
    {
        Emitter emitter;

        @Override
        public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt)
        {
            // Scale relative to a line width of 1/32. The beads instruction sets exactly that,
            // giving pw 1; a width of zero or less draws nothing.
            float pw = params.getLineWidth() <= 0 ? 0 : params.getLineWidth() / 0.03125f;
            if (pw <= 0f || emitter == null || emitter.beads.isEmpty()) return;

            VertexConsumer vc = buffer.getBuffer(PonderRenderTypes.outlineSolid());
            params.loadColor(colorTemp);
            Vector4f color = colorTemp;

            for (var bead : emitter.beads) {
                Stream s = emitter.streams.get((int)bead[0]);
                FePaths.Path path = s.path();
                float w = (float)(s.width() * pw);
                // Position interpolated between the last two ticks.
                double pos = Mth.lerp(pt, bead[2], bead[1]);
                // The taper shortens beads near the path ends, and beads at 0.02 or below are
                // skipped.
                double fade = taper(pos, path.length());
                if (fade <= 0.02) continue;
                Vec3 from = path.at(pos - HALF * fade);
                Vec3 to = path.at(pos + HALF * fade);
                // Width falls from full to 55 percent as fade drops toward 0, so beads also narrow
                // near the ends.
                bufferCuboidLine(ms, vc, Vec3.ZERO,
                    new Vector3d(from.x, from.y, from.z),
                    new Vector3d(to.x, to.y, to.z),
                    (float)(w * (0.55 + 0.45 * fade)), color, 0xF000F0, false);
            }
        }
    }

    /**
     * Beads flowing along each stream's path for the instruction's duration,
     * each stream paced by its own rate.
     */
    public static KitInstruction beads(
        Object slot, List<Stream> streams, int color, int firstTick, int ticks)
    {
        return new KitInstruction(firstTick, ticks) {
            private Beads beads;

            @Override protected void begin(PonderScene scene) {
                beads = new Beads();
                // The list starts empty. With a starting credit of 0.93, a stream at 100 FE/t
                // reaches 1.146 on its first step and spawns a bead at once.
                beads.emitter = new Emitter(streams);
                scene.getOutliner().showOutline(slot, beads)
                    .colored(color).lineWidth(2f / 64f);
            }
            @Override protected void step(PonderScene scene, int tick, boolean ending) {
                if (beads == null) return;
                beads.emitter.step(tick);
                // On the ending tick the slot is not kept, so the outline is no longer renewed.
                if (!ending) scene.getOutliner().keep(slot);
            }
        };
    }
}
