package com.alsator.client;

import com.alsator.blockentity.StageLightBE;
import com.simibubi.create.AllSpecialTextures;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;
import java.util.function.Consumer;

import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.TickingInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Small ponder-only effect helpers for CreateStats scenes. These keep bespoke geometry and timed
 * instructions out of the scene code, which should read as a sequence of visual steps.
 */
public final class PonderFx {

    private PonderFx() {
    }

    /**
     * Narrate a beat: show a text callout pointing at {@code target}, drawn in {@code color}, held
     * for {@code duration} ticks, then advance the scene by the same amount plus a short pause.
     */
    public static void beat(CreateSceneBuilder scene, SceneBuildingUtil util, String text,
            BlockPos target, PonderPalette color, int duration) {
        scene.overlay().showText(duration).text(text)
                .pointAt(util.vector().centerOf(target)).colored(color)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(duration + 10);
    }

    /**
     * Narrate an aside: a text callout like {@link #beat}, but without a key frame and with a
     * slightly shorter pause afterwards.
     */
    public static void aside(CreateSceneBuilder scene, SceneBuildingUtil util, String text,
            BlockPos target, PonderPalette color, int duration) {
        scene.overlay().showText(duration).text(text)
                .pointAt(util.vector().centerOf(target)).colored(color)
                .placeNearTarget();
        scene.idle(duration + 8);
    }

    /** Narrate a beat while outlining a selected block set. */
    public static void beatOutlined(CreateSceneBuilder scene, SceneBuildingUtil util, String text,
            Selection selection, BlockPos target, PonderPalette color, int duration) {
        scene.overlay().showOutlineWithText(selection, duration).text(text)
                .pointAt(util.vector().centerOf(target)).colored(color)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(duration + 10);
    }

    /**
     * Reveal several positions in sequence, one {@code gap}-tick show-section apiece.
     */
    public static void reveal(CreateSceneBuilder scene, SceneBuildingUtil util, Direction from,
            int gap, BlockPos... positions) {
        for (BlockPos pos : positions) {
            scene.world().showSection(util.select().position(pos), from);
            scene.idle(gap);
        }
    }

    /** Move the camera's point of interest to a block. */
    public static void look(CreateSceneBuilder scene, BlockPos pos) {
        scene.special().movePointOfInterest(pos);
    }

    /**
     * Brown-out a powered boolean block-state property.
     */
    public static void brownout(CreateSceneBuilder scene, BlockPos pos, BooleanProperty lit,
            float fromFill, float toFill, int ticks) {
        scene.addInstruction(new BrownoutInstruction(pos, lit, fromFill, toFill, ticks));
    }

    /**
     * Drives a block-state boolean as a supply fill sweeps {@code fromFill} to {@code toFill}.
     * Below {@link #LOW_POWER_FILL} the property flickers: it drops out more and more often as the
     * fill falls. At or above the band it stays steadily on. The flicker is pseudo-random but
     * derived from the tick, so it is reproducible.
     */
    private static final class BrownoutInstruction extends TickingInstruction {

        private static final float LOW_POWER_FILL = 0.2f;
        private static final int SLOT = 2;

        private final BlockPos pos;
        private final BooleanProperty lit;
        private final float fromFill;
        private final float toFill;

        private BrownoutInstruction(BlockPos pos, BooleanProperty lit, float fromFill,
                float toFill, int ticks) {
            super(false, ticks);
            this.pos = pos;
            this.lit = lit;
            this.fromFill = fromFill;
            this.toFill = toFill;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            PonderLevel level = scene.getWorld();
            if (level == null) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            if (!state.hasProperty(lit)) {
                return;
            }
            // t is the elapsed fraction of the instruction, 0 at the first tick rising to 1 at the
            // last; the zero guard keeps a zero-length instruction from dividing by zero and
            // treats it as already finished.
            float t = totalTicks == 0 ? 1f : 1f - (float) remainingTicks / totalTicks;
            float fill = Mth.lerp(t, fromFill, toFill);
            // 0.35 is the on/off cut: any brightness above it lights the block. Full supply (1)
            // and the undimmed base (0.45 to 0.95) are on; the 0.3x dip (at most about 0.29) is
            // off; the 0.7x dip is off only when base is at most 0.5, that is at very low fill.
            boolean on = brightness(totalTicks - remainingTicks, fill) > 0.35f;
            // Writes only on a change, so a steady state does not resend the block every tick;
            // flag 3 updates neighbours and clients.
            if (state.getValue(lit) != on) {
                level.setBlock(pos, state.setValue(lit, on), 3);
            }
        }

        /**
         * The brightness for a tick given the supply {@code fill}. Full at or above the band. Below
         * it, the base brightness dims with the fill and dips occur more often the lower it gets.
         * Deterministic: the noise is a hash of the tick, never the clock.
         */
        private static float brightness(int tick, float fill) {
            if (fill <= 0f) {
                return 0f;
            }
            if (fill >= LOW_POWER_FILL) {
                return 1f;
            }
            // depth is how far the fill sits up the low band, 0 at empty and 1 at the band edge;
            // for example fill 0.1 gives depth 0.5 and base 0.7.
            float depth = Mth.clamp(fill / LOW_POWER_FILL, 0f, 1f);
            float base = 0.45f + 0.5f * depth;
            // Halving the tick holds each noise sample for two ticks, so a dip lasts at least two
            // ticks rather than one.
            float noise = hash01(tick / 2);
            // Deeper sag => more of the timeline is dropped segments.
            float dipChance = 0.30f - 0.18f * depth;
            if (noise < dipChance) {
                return base * 0.3f;
            }
            if (noise < dipChance + 0.12f) {
                return base * 0.7f;
            }
            return base;
        }

        /** Deterministic 64-bit-mix hash to a float in [0,1). */
        private static float hash01(long value) {
            // Multiply, xor-shift, multiply, xor-shift spreads neighbouring tick values over the
            // whole 64-bit range so consecutive samples look unrelated.
            long x = value * 0x9E3779B97F4A7C15L;
            x ^= (x >>> 31);
            x *= 0xBF58476D1CE4E5B9L;
            x ^= (x >>> 27);
            // The remainder keeps the sign of x and lies in -9999..9999; abs then division maps it
            // into [0, 0.9999], so the result never reaches 1.
            return Math.abs((float) (x % 10000L)) / 10000f;
        }
    }

    /**
     * Move one outline slot through a route in sequence, showing traversal without touching
     * client fluid/item renderers.
     */
    public static void energyPulse(CreateSceneBuilder scene, PonderPalette color, Object slot,
            List<BlockPos> path, int ticksPerStep) {
        // The route is copied so later changes to the caller's list do not shift the pulse
        // mid-animation.
        scene.addInstruction(new EnergyPulseInstruction(color, slot, List.copyOf(path), ticksPerStep));
    }

    /**
     * Chases one marker box along a route, one step every {@code ticksPerStep} ticks, holding on the
     * last position.
     */
    private static final class EnergyPulseInstruction extends TickingInstruction {

        private final PonderPalette color;
        private final Object slot;
        private final List<BlockPos> path;
        private final int ticksPerStep;
        private int lastStep = -1;

        private EnergyPulseInstruction(PonderPalette color, Object slot, List<BlockPos> path,
                int ticksPerStep) {
            // Duration is one step per path entry; both the step length and the total are floored
            // at 1 so an empty path or a zero step still yields a one-tick instruction.
            super(false, Math.max(1, path.size() * Math.max(1, ticksPerStep)));
            this.color = color;
            this.slot = slot;
            this.path = path;
            this.ticksPerStep = Math.max(1, ticksPerStep);
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            // An empty path draws nothing; without this, path.get would throw.
            if (path.isEmpty()) {
                return;
            }
            int elapsed = totalTicks - remainingTicks;
            // Clamped to the last index so the marker holds on the final position for any
            // remaining ticks instead of running off the list.
            int step = Math.min(path.size() - 1, elapsed / ticksPerStep);
            if (step != lastStep) {
                lastStep = step;
            }
            // The same slot key is chased every tick, so the outliner moves one box along the
            // route rather than leaving a trail.
            scene.getOutliner()
                    .chaseAABB(slot, new AABB(path.get(step)).inflate(0.08))
                    .lineWidth(0.5f / 6f)
                    .colored(color.getColor());
        }
    }

    /**
     * Animate a stage light's pan/tilt from one aim to another over {@code ticks}.
     */
    public static void sweepAim(CreateSceneBuilder scene, BlockPos pos, int fromPan, int fromTilt,
            int toPan, int toTilt, int ticks) {
        scene.addInstruction(new AimSweepInstruction(pos, fromPan, fromTilt, toPan, toTilt, ticks));
    }

    /** Eases a stage light from one pan/tilt to another over {@code ticks}, then holds the end aim. */
    private static final class AimSweepInstruction extends TickingInstruction {

        private final BlockPos pos;
        private final int fromPan;
        private final int fromTilt;
        private final int toPan;
        private final int toTilt;

        private AimSweepInstruction(BlockPos pos, int fromPan, int fromTilt, int toPan, int toTilt,
                int ticks) {
            super(false, Math.max(1, ticks));
            this.pos = pos;
            this.fromPan = fromPan;
            this.fromTilt = fromTilt;
            this.toPan = toPan;
            this.toTilt = toTilt;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            PonderLevel level = scene.getWorld();
            if (level == null || !(level.getBlockEntity(pos) instanceof StageLightBE stage)) {
                return;
            }
            // Ticks are floored at 1 in the constructor, so the zero branch only guards against a
            // base class setting totalTicks to 0.
            float t = totalTicks == 0 ? 1f : 1f - (float) remainingTicks / totalTicks;
            // Ease-in-out so the sweep accelerates and settles rather than slamming linearly.
            float eased = t * t * (3f - 2f * t);
            // Pan and tilt are rounded to whole values each tick; range, brightness, focus, tint,
            // beam width and spread are read back from the light so only the aim changes.
            stage.applyConfig(Math.round(Mth.lerp(eased, fromPan, toPan)),
                    Math.round(Mth.lerp(eased, fromTilt, toTilt)), stage.getRange(),
                    stage.getBrightness(), stage.getFocus(), stage.getTint(), true, true,
                    stage.getBeamWidth(), stage.getLightSpread(), 0, 5);
        }
    }

    /**
     * Draws a row of {@code pips} outlined cubes, spaced by {@link BudgetMeterInstruction#SPACING}
     * blocks along X and centred on {@code anchor}, and sizes each by its fill fraction as the level
     * sweeps {@code from} to {@code to}. A pip more than half full is drawn in {@code served}; the
     * rest shrink and are drawn red.
     */
    public static void budgetMeter(CreateSceneBuilder scene, Vec3 anchor, int pips, float from,
            float to, PonderPalette served, int ticks) {
        scene.addInstruction(new BudgetMeterInstruction(anchor, pips, from, to, served, ticks));
    }

    /** Size-pulses {@code pips} outlined cubes by their fill fraction as {@code from}→{@code to}. */
    private static final class BudgetMeterInstruction extends TickingInstruction {

        /** Distance between adjacent pip centres, in blocks along X. */
        private static final double SPACING = 0.34;
        /** Half-size of a full pip, in blocks; an empty pip draws at 45% of it. */
        private static final double PIP = 0.11;

        private final Vec3 anchor;
        private final int pips;
        private final float from;
        private final float to;
        private final PonderPalette served;
        private final Object[] slots;

        private BudgetMeterInstruction(Vec3 anchor, int pips, float from, float to,
                PonderPalette served, int ticks) {
            super(false, Math.max(1, ticks));
            this.anchor = anchor;
            // At least one pip, so the meter always draws something and the slot array is never
            // empty.
            this.pips = Math.max(1, pips);
            this.from = from;
            this.to = to;
            this.served = served;
            this.slots = new Object[this.pips];
            for (int i = 0; i < this.pips; i++) {
                // Each pip gets its own identity key so the outliner keeps a separate box per pip
                // rather than redrawing one box.
                this.slots[i] = new Object();
            }
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            float t = totalTicks == 0 ? 1f : 1f - (float) remainingTicks / totalTicks;
            float live = Mth.lerp(t, from, to);
            // The row is centred on anchor: with 5 pips the left pip sits 2 x 0.34 = 0.68 blocks
            // left of anchor.x.
            double left = anchor.x - ((pips - 1) * SPACING) / 2.0;
            for (int i = 0; i < pips; i++) {
                Vec3 at = new Vec3(left + i * SPACING, anchor.y, anchor.z);
                // How much of a full pip this slot is worth: 0 (empty) .. 1 (fully served).
                float fill = Mth.clamp(live - i, 0f, 1f);
                // Half-size runs from 0.45 x PIP (about 0.05) when empty to PIP (0.11) when full.
                double size = PIP * (0.45 + 0.55 * fill);
                scene.getOutliner().showAABB(slots[i], new AABB(at, at).inflate(size))
                        .lineWidth(0.05f)
                        .colored(fill > 0.5f ? served.getColor() : PonderPalette.RED.getColor());
            }
        }
    }

    /**
     * Drive a block-state int property along {@code from}→{@code to} over {@code ticks}. The block
     * must carry the property, otherwise nothing changes.
     */
    public static void sweepGauge(CreateSceneBuilder scene, BlockPos pos, IntegerProperty property,
            int from, int to, int ticks) {
        scene.addInstruction(new GaugeSweepInstruction(pos, property, from, to, ticks));
    }

    /** Eases a block-state int property from one value to another over {@code ticks}, then holds. */
    private static final class GaugeSweepInstruction extends TickingInstruction {

        private final BlockPos pos;
        private final IntegerProperty property;
        private final int from;
        private final int to;
        /**
         * Starts at a value no sweep produces so the first tick always runs the write check.
         */
        private int lastValue = Integer.MIN_VALUE;

        private GaugeSweepInstruction(BlockPos pos, IntegerProperty property, int from, int to,
                int ticks) {
            super(false, Math.max(1, ticks));
            this.pos = pos;
            this.property = property;
            this.from = from;
            this.to = to;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            PonderLevel level = scene.getWorld();
            if (level == null) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            if (!state.hasProperty(property)) {
                return;
            }
            float t = totalTicks == 0 ? 1f : 1f - (float) remainingTicks / totalTicks;
            // Ease out when rising, ease in when falling.
            float eased = to >= from ? 1f - (1f - t) * (1f - t) : t * t;
            int value = Math.round(Mth.lerp(eased, from, to));
            // The rounded value repeats across many ticks; skipping repeats avoids reading and
            // writing the block state every tick.
            if (value == lastValue) {
                return;
            }
            lastValue = value;
            if (state.getValue(property) != value) {
                level.setBlock(pos, state.setValue(property, value), 3);
            }
        }
    }

    /**
     * Grows a checkered outline box outward from {@code centre} to ({@code radius},
     * {@code halfHeight}) over the first {@code grow} ticks, then holds it for {@code hold} ticks.
     */
    public static void coverage(CreateSceneBuilder scene, Object slot, BlockPos centre, double radius,
            double halfHeight, PonderPalette color, int grow, int hold) {
        scene.addInstruction(new CoverageInstruction(slot, centre, radius, halfHeight, color,
                Math.max(0, grow), Math.max(1, hold)));
    }

    /** Inflates a checkered outline AABB from a point to (radius, halfHeight) over grow ticks. */
    private static final class CoverageInstruction extends TickingInstruction {

        private final Object slot;
        private final BlockPos centre;
        private final double radius;
        private final double halfHeight;
        private final PonderPalette color;
        private final int grow;

        private CoverageInstruction(Object slot, BlockPos centre, double radius, double halfHeight,
                PonderPalette color, int grow, int hold) {
            super(false, grow + hold);
            this.slot = slot;
            this.centre = centre;
            this.radius = radius;
            this.halfHeight = halfHeight;
            this.color = color;
            this.grow = grow;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            int elapsed = totalTicks - remainingTicks;
            // Clamped so the box stays at full size throughout the hold ticks after growth ends.
            float t = grow == 0 ? 1f : Mth.clamp((float) elapsed / grow, 0f, 1f);
            // Ease-out cubic so the range expands fast at first and settles on its max.
            float eased = 1f - (1f - t) * (1f - t) * (1f - t);
            double r = radius * eased;
            double h = halfHeight * eased;
            // Offsets of 0.5 centre the box on the middle of the centre block, not its corner.
            AABB box = new AABB(centre.getX() + 0.5 - r, centre.getY() + 0.5 - h, centre.getZ() + 0.5 - r,
                    centre.getX() + 0.5 + r, centre.getY() + 0.5 + h, centre.getZ() + 0.5 + r);
            scene.getOutliner().showAABB(slot, box)
                    .lineWidth(1f / 16f)
                    .disableLineNormals()
                    .withFaceTexture(AllSpecialTextures.HIGHLIGHT_CHECKERED)
                    .colored(color.getColor());
        }
    }

    /**
     * Emit expanding outline waves from a source position as a visual for sound reach.
     * {@code period} is the ticks each wave takes to expand (at least 4).
     */
    public static void soundPulse(CreateSceneBuilder scene, Object slot, BlockPos source, double radius,
            double halfHeight, PonderPalette color, int period, int ticks) {
        scene.addInstruction(new SoundPulseInstruction(slot, source, radius, halfHeight, color,
                Math.max(4, period), ticks));
    }

    /** Expands {@value #RINGS} nested boxes outward from the source, thinning them and restarting. */
    private static final class SoundPulseInstruction extends TickingInstruction {

        private static final int RINGS = 3;

        private final Object slot;
        private final BlockPos source;
        private final double radius;
        private final double halfHeight;
        private final PonderPalette color;
        private final int period;

        private SoundPulseInstruction(Object slot, BlockPos source, double radius, double halfHeight,
                PonderPalette color, int period, int ticks) {
            super(false, ticks);
            this.slot = slot;
            this.source = source;
            this.radius = radius;
            this.halfHeight = halfHeight;
            this.color = color;
            this.period = period;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            int elapsed = totalTicks - remainingTicks;
            for (int ring = 0; ring < RINGS; ring++) {
                // Each ring's phase within its own period, offset so the waves are staggered.
                float phase = ((elapsed + ring * period / (float) RINGS) % period) / period; // 0..1 over lifetime
                // Each wave starts just wider than the source block (0.55 half-width, 0.35
                // half-height) and grows to the given radius and halfHeight.
                double r = 0.55 + (radius - 0.55) * phase;
                double h = 0.35 + (halfHeight - 0.35) * phase;
                AABB box = new AABB(source.getX() + 0.5 - r, source.getY() + 0.5 - h, source.getZ() + 0.5 - r,
                        source.getX() + 0.5 + r, source.getY() + 0.5 + h, source.getZ() + 0.5 + r);
                scene.getOutliner().showAABB(new SlotKey(slot, ring), box)
                        .lineWidth((1f - phase) * (1f / 14f) + 1f / 64f)
                        .disableLineNormals()
                        .colored(color.getColor());
            }
        }

        /**
         * Keying by owner and ring gives each ring its own outline while several pulses can share
         * the same caller slot.
         */
        private record SlotKey(Object owner, int ring) {
        }
    }

    /**
     * Highlight which of {@code speakers} is nearest to {@code listener} by drawing a line from the
     * listener to each speaker, the nearest in {@code winner} and the rest faded.
     */
    public static void earshot(CreateSceneBuilder scene, Object slot, Vec3 listener,
            List<BlockPos> speakers, PonderPalette winner, int ticks) {
        // A fixed listener is a walk that starts and ends at the same point.
        earshot(scene, slot, listener, listener, speakers, winner, ticks);
    }

    /**
     * Same, but the listening point walks linearly {@code from}→{@code to} over {@code ticks}, and
     * the nearest speaker is re-evaluated every tick, so the highlight hands off as distances cross.
     */
    public static void earshot(CreateSceneBuilder scene, Object slot, Vec3 from, Vec3 to,
            List<BlockPos> speakers, PonderPalette winner, int ticks) {
        scene.addInstruction(new EarshotInstruction(slot, from, to, List.copyOf(speakers), winner, ticks));
    }

    /** Draws listener→speaker lines, recomputing the nearest source each tick so it visibly flips. */
    private static final class EarshotInstruction extends TickingInstruction {

        private final Object slot;
        private final Vec3 from;
        private final Vec3 to;
        private final List<BlockPos> speakers;
        private final PonderPalette winner;

        private EarshotInstruction(Object slot, Vec3 from, Vec3 to, List<BlockPos> speakers,
                PonderPalette winner, int ticks) {
            super(false, ticks);
            this.slot = slot;
            this.from = from;
            this.to = to;
            this.speakers = speakers;
            this.winner = winner;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            // The listener's current position along the walk, re-measured every tick.
            int elapsed = totalTicks - remainingTicks;
            Vec3 ear = walked(from, to, elapsed, totalTicks);
            // Strict less-than keeps the first speaker on a tie; with no speakers best stays -1
            // and no line is drawn.
            int best = -1;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < speakers.size(); i++) {
                double d = Vec3.atCenterOf(speakers.get(i)).distanceToSqr(ear);
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            for (int i = 0; i < speakers.size(); i++) {
                boolean won = i == best;
                // The winning line pulses its width slowly so it reads as live.
                float pulse = won ? 0.8f + 0.2f * Mth.sin(elapsed * 0.35f) : 1f;
                scene.getOutliner()
                        .showLine(new SlotKey(slot, i), ear, Vec3.atCenterOf(speakers.get(i)))
                        .lineWidth((won ? 0.5f / 6f : 0.5f / 20f) * pulse)
                        .colored(won ? winner.getColor() : PonderPalette.MEDIUM.getColor());
            }
        }

        /**
         * One key per speaker index so each line persists and updates in place.
         */
        private record SlotKey(Object owner, int index) {
        }
    }

    /**
     * Walk the listening point {@code from}→{@code to} over {@code ticks} and, every tick, mark the
     * nearest speaker of {@code type} as talking and the others as silent by rewriting their saved
     * state. Walking back hands the talking back too.
     */
    public static void handover(CreateSceneBuilder scene, Vec3 from, Vec3 to, List<BlockPos> speakers,
            Class<? extends BlockEntity> type, String talkingKey, int ticks) {
        // Speakers are copied so the handover index order stays as it was when the instruction was
        // built.
        scene.addInstruction(new HandoverInstruction(from, to, List.copyOf(speakers), type, talkingKey,
                ticks));
    }

    /** Sets the talking value of each speaker according to whether it is nearest to the listener. */
    private static final class HandoverInstruction extends TickingInstruction {

        private final Vec3 from;
        private final Vec3 to;
        private final List<BlockPos> speakers;
        private final Class<? extends BlockEntity> type;
        private final String talkingKey;

        private HandoverInstruction(Vec3 from, Vec3 to, List<BlockPos> speakers,
                Class<? extends BlockEntity> type, String talkingKey, int ticks) {
            super(false, ticks);
            this.from = from;
            this.to = to;
            this.speakers = speakers;
            this.type = type;
            this.talkingKey = talkingKey;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            PonderLevel level = scene.getWorld();
            if (level == null) {
                return;
            }
            // Same nearest-speaker test as the earshot lines, so highlight and speaker agree.
            int elapsed = totalTicks - remainingTicks;
            Vec3 ear = walked(from, to, elapsed, totalTicks);
            int best = -1;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < speakers.size(); i++) {
                double d = Vec3.atCenterOf(speakers.get(i)).distanceToSqr(ear);
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            // Patch every speaker's state each tick: powered, linked, and talking only if nearest.
            for (int i = 0; i < speakers.size(); i++) {
                BlockEntity be = level.getBlockEntity(speakers.get(i));
                // Block entities of another type are skipped so the tag edit never reaches an
                // unexpected block.
                if (be == null || !type.isInstance(be)) {
                    continue;
                }
                // The block entity is saved, patched and reloaded so its normal load path applies
                // the new values together.
                CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
                tag.putBoolean("Powered", true);
                tag.putBoolean("Linked", true);
                // The nearest speaker gets 6 under talkingKey and every other one 0, so exactly
                // one speaker of the type talks when any match.
                tag.putInt(talkingKey, i == best ? 6 : 0);
                be.loadWithComponents(tag, level.registryAccess());
            }
        }
    }

    /** The listening point as a linear walk between two points. Shared by
     *  {@link EarshotInstruction} and {@link HandoverInstruction} so both track the same position. */
    private static Vec3 walked(Vec3 from, Vec3 to, int elapsed, int totalTicks) {
        // Clamped so the walk stays on the segment between from and to; a zero-length instruction
        // puts the listener at to.
        float t = totalTicks == 0 ? 1f : Mth.clamp(elapsed / (float) totalTicks, 0f, 1f);
        return from.add(to.subtract(from).scale(t));
    }

    /**
     * Every tick of the instruction, save the block entity at {@code pos} (if it is of
     * {@code type}), let {@code edit} change the saved tag, and load it back.
     */
    public static void liveState(CreateSceneBuilder scene, BlockPos pos,
            Class<? extends BlockEntity> type, Consumer<CompoundTag> edit, int ticks) {
        scene.addInstruction(new LiveStateInstruction(pos, type, edit, ticks));
    }

    /**
     * Runs edit against a freshly saved tag every tick, so the edit is re-applied even if the
     * block entity changes itself in between.
     */
    private static final class LiveStateInstruction extends TickingInstruction {
        private final BlockPos pos;
        private final Class<? extends BlockEntity> type;
        private final Consumer<CompoundTag> edit;

        private LiveStateInstruction(BlockPos pos, Class<? extends BlockEntity> type,
                Consumer<CompoundTag> edit, int ticks) {
            super(false, ticks);
            this.pos = pos;
            this.type = type;
            this.edit = edit;
        }

        @Override
        public void tick(PonderScene scene) {
            super.tick(scene);
            PonderLevel level = scene.getWorld();
            if (level == null) {
                return;
            }
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null || !type.isInstance(be)) {
                return;
            }
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            edit.accept(tag);
            // Apply the edited tag directly to the block entity.
            be.loadWithComponents(tag, level.registryAccess());
        }
    }
}
