/*
 * Builds the three seismic scanner Ponder scenes (setup, survey and reading) by scheduling world
 * sections, overlays, narration and custom KitInstructions on a CreateSceneBuilder. Each public
 * scene method gets a builder from stage and a Clock that counts idled ticks, so narration cues
 * and overlays from SeismicPonderBeats can be placed at absolute scene ticks. Helpers turn the int
 * and double arrays from SeismicStage and SeismicPonderBeats into positions, selections and
 * vectors. dust, bankLevel, camera and orbit return anonymous KitInstructions that run during
 * playback. Clock.until calls must come in non-decreasing tick order, because a cue behind the
 * clock is only logged and then plays at the current tick.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.CreateStats;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.ShadowFade;
import com.alsator.client.ponder.fe.FeFlow;
import com.alsator.client.ponder.fe.FePaths;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicWave;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The three seismic scanner ponder scenes. */
public final class SeismicScenes {
    /**
     * Holds only static scene builders; the private constructor stops instances being made.
     */
    private SeismicScenes() {}

    /** The scene's tick count, so cues can wait for an absolute tick. */
    private static final class Clock {
        /**
         * The sum of every idle issued through this clock, which is the builder's current tick, as
         * long as no idle bypasses the clock.
         */
        int now;

        /**
         * Idles the builder and advances the count by the same amount, keeping the two in step.
         */
        void idle(CreateSceneBuilder c, int ticks) {
            c.idle(ticks);
            now += ticks;
        }

        /**
         * Idles up to an absolute tick: with now at 9, until(14) idles 5 ticks. A tick equal to
         * now does nothing. An earlier tick logs a warning and leaves the clock alone, so whatever
         * is scheduled next lands at now, not at the requested tick.
         */
        void until(CreateSceneBuilder c, int tick) {
            if (tick < now) {
                CreateStats.LOGGER.warn("[Ponder] seismic cue {} is behind the scene clock {}", tick, now);
                return;
            }
            // Only a positive gap is idled, so no zero-length idle reaches the builder.
            if (tick > now) idle(c, tick - now);
        }
    }

    /** Builds a scene: its title, baseplate, scale, and offset. */
    private static CreateSceneBuilder stage(SceneBuilder scene, String title,
            String tag, int plate, float scale, float offsetY) {
        // Sets the title key and its default English title, a square base plate of the given size
        // at the origin, the zoom and the vertical offset.
        CreateSceneBuilder c = new CreateSceneBuilder(scene);
        c.title(title, tag);
        c.configureBasePlate(0, 0, plate);
        c.scaleSceneView(scale);
        c.setSceneOffsetY(offsetY);
        return c;
    }

    /**
     * Reads the first three entries as x, y, z; the array needs at least three.
     */
    private static BlockPos pos(int[] p) {
        return new BlockPos(p[0], p[1], p[2]);
    }

    /**
     * An inclusive cuboid between the two corner arrays, taken in any order of corners the
     * selection util accepts.
     */
    private static Selection box(SceneBuildingUtil s, int[] a, int[] b) {
        return s.select().fromTo(a[0], a[1], a[2], b[0], b[1], b[2]);
    }

    /**
     * Flattens a two-corner box to the one layer at y, keeping the corners' x and z and ignoring
     * their y. With corners {1,?,1} and {5,?,5} and y 2, it selects x 1..5, z 1..5 at height 2.
     */
    private static Selection box(SceneBuildingUtil s, int y, int[][] box) {
        return box(s, new int[] {box[0][0], y, box[0][2]},
                new int[] {box[1][0], y, box[1][2]});
    }

    private static Vec3 lever(int[] rig) {
        return vec(SeismicPonderBeats.lever(rig));
    }

    private static Vec3 vec(double[] p) {
        return new Vec3(p[0], p[1], p[2]);
    }

    /**
     * The middle of the rig's block column in x and z, at the rig block's own y; the wave and its
     * rings are drawn out from here.
     */
    private static Vec3 strike(int[] rig) {
        return new Vec3(rig[0] + 0.5, rig[1], rig[2] + 0.5);
    }

    /**
     * Resolves a key under create_stats.ponder.seismic. to a plain string when the scene is built,
     * so the overlay text is fixed in the language active at build time.
     */
    private static String ui(String key, Object... args) {
        return Component.translatable("create_stats.ponder.seismic." + key, args)
                .getString();
    }

    /** Ground grit and puffs where the weight lands, seeded so replays match. */
    private static KitInstruction dust(int[] plate, BlockState ground, float drop,
            int at) {
        // A one-tick instruction at tick at that throws block grit and poof particles around the
        // plate's top.
        return new KitInstruction(at, 1) {
            @Override
            protected void step(PonderScene scene, int time, boolean start) {
                // Seeding from the tick and the plate's x gives the same particles on every replay
                // of the scene, and different rigs at different x get different patterns.
                Random rng = new Random(at * 31L + plate[0]);
                double x = plate[0] + 0.4921875;
                double z = plate[2] + 0.3671875;
                // Grit count scales with the drop height: a drop of 0 gives 8 particles, 0.5 gives
                // 8 + 12 = 20, and 1 gives 32.
                int grit = 8 + Math.round(24 * drop);
                for (int i = 0; i < grit; i++) {
                    // Positions and speeds are Gaussian around the landing point; only the
                    // vertical speed is made non-negative with abs, so no grit is thrown downward.
                    scene.getWorld().addParticle(
                            new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            x + rng.nextGaussian() * 0.3, plate[1] + 0.1 + rng.nextGaussian() * 0.05,
                            z + rng.nextGaussian() * 0.3,
                            rng.nextGaussian() * 0.12, Math.abs(rng.nextGaussian()) * 0.12,
                            rng.nextGaussian() * 0.12);
                }
                // Puffs scale the same way, from 2 at a drop of 0 to 8 at a drop of 1.
                int puffs = 2 + Math.round(6 * drop);
                for (int i = 0; i < puffs; i++)
                    scene.getWorld().addParticle(ParticleTypes.POOF,
                            x + rng.nextGaussian() * 0.25, plate[1] + 0.15 + rng.nextGaussian() * 0.02,
                            z + rng.nextGaussian() * 0.25,
                            rng.nextGaussian() * 0.02, rng.nextGaussian() * 0.02,
                            rng.nextGaussian() * 0.02);
            }
        };
    }

    /** Sets the bank's level to the FE it has left, only on change. */
    private static KitInstruction bankLevel(BlockPos bank, RigScript rig, int burst,
            int at, int length) {
        // Empties the capacitor bank's bulbs as the rig draws FE. shown is the last bulb count
        // written, with -1 meaning none yet, and arrived is the running total of FE taken by the
        // rig.
        return new KitInstruction(at, length) {
            private int shown = -1;
            private long arrived;

            @Override
            protected void begin(PonderScene scene) {
                // Resetting here makes a replayed scene start again from a full bank instead of
                // carrying over the last run's total.
                shown = -1;
                arrived = 0;
            }

            @Override
            protected void step(PonderScene scene, int time, boolean start) {
                // Adds the FE the rig script says arrives on this tick, so the total is correct
                // only if step runs once per tick.
                arrived += rig.at(time).arriving();
                // The fraction of the burst still left, never below zero. With a burst of
                // 1,024,000 and 256,000 arrived, soc is 0.75, level is 6.0 and 6 bulbs show.
                double soc = Math.max(0L, burst - arrived) / (double) burst;
                float level = (float) (soc * 8);
                // Rounds the level and clamps it to the eight bulbs, 0 to 8.
                int bulbs = Math.max(0, Math.min(8, Math.round(level)));
                // Hold the last level unless the charge moved clear of the hysteresis band.
                if (shown >= 0 && Math.abs(level - shown) < 0.65f) bulbs = shown;
                // Nothing is written while the count is unchanged, so the block and redraw are
                // touched only on a real change.
                if (bulbs == shown) return;
                shown = bulbs;
                BlockState state = scene.getWorld().getBlockState(bank);
                // If the block at bank has no LEVEL property, nothing is written. shown is already
                // updated, so the same count is not retried on later ticks.
                if (!state.hasProperty(CapacitorBankBlock.LEVEL)) return;
                // Flag 2 sends the change to clients without a neighbour update; the section
                // redraw then makes the new model appear.
                scene.getWorld().setBlock(bank,
                        state.setValue(CapacitorBankBlock.LEVEL, bulbs), 2);
                scene.forEach(WorldSectionElement.class,
                        WorldSectionElement::queueRedraw);
            }
        };
    }

    /** The cue a narration block must carry, by name: a missing one throws at
     *  scene-build time. */
    private static SeismicPonderBeats.Cue cue(List<SeismicPonderBeats.Cue> cues, String name) {
        // A linear search by name; if two cues share a name, the first one wins.
        for (SeismicPonderBeats.Cue c : cues)
            if (c.name().equals(name)) return c;
        throw new IllegalArgumentException("no cue " + name);
    }

    /** A narration block: waits for the cue's tick and shows its text there. */
    private static TextElementBuilder say(CreateSceneBuilder c, Clock at, SeismicPonderBeats.Cue cue) {
        // Waits for the cue's tick and then opens a text box held for the cue's duration; the
        // caller still chains the text and colour.
        at.until(c, cue.tick());
        TextElementBuilder line = c.overlay().showText(cue.hold());
        // A cue without a position floats free using its independent value; one with a position
        // gets a pointer to that point.
        line = cue.at() == null ? line.independent(cue.independent())
                : line.pointAt(new Vec3(cue.at()[0], cue.at()[1], cue.at()[2]));
        return cue.key() ? line.attachKeyFrame() : line;
    }

    /** Sets the view's starting pitch and yaw. */
    private static KitInstruction camera(float rx, float ry) {
        // Runs once at tick 0 and sets the pitch and yaw outright with startWithValue, so the view
        // opens already angled instead of chasing there.
        return new KitInstruction(0, 1) {
            @Override
            protected void step(PonderScene scene, int time, boolean start) {
                scene.getTransform().xRotation.startWithValue(rx);
                scene.getTransform().yRotation.startWithValue(ry);
            }
        };
    }

    /** Swings the view's yaw by the given degrees, eased in and out. */
    private static KitInstruction orbit(float from, float sweep, int at, int steps) {
        // Lasts steps + 1 ticks so that the final step reaches t = 1 and the full sweep.
        return new KitInstruction(at, steps + 1) {
            // The from value is only a default: begin replaces it with the live yaw target.
            private float base = from;

            @Override
            protected void begin(PonderScene scene) {
                // Taking the current chase target makes the sweep relative to wherever the yaw is
                // heading when the orbit starts.
                base = scene.getTransform().yRotation.getChaseTarget();
            }

            @Override
            protected void step(PonderScene scene, int time, boolean first) {
                // t runs from 0 at the instruction's start tick to 1 after steps ticks, and is
                // clamped to that range outside it.
                double t = Math.min(1, Math.max(0, (time - start) / (double) steps));
                // Smoothstep easing: t 0.25 gives 0.15625, t 0.5 gives 0.5 and t 1 gives 1, so the
                // swing starts and ends slowly.
                double eased = t * t * (3 - 2 * t);
                // Chases the eased target on every tick with the exponential chaser, which smooths
                // out the per-tick steps.
                scene.getTransform().yRotation.chase(base + sweep * eased, 1, LerpedFloat.Chaser.EXP);
            }
        };
    }

    /** Placing the scanner on natural ground, tuning it, and powering it. */
    public static void setup(SceneBuilder scene, SceneBuildingUtil s) {
        // A 7-block plate at normal scale, lowered by 1.2.
        CreateSceneBuilder c = stage(scene, "seismic_scanner_setup", "Setting up a seismic survey", 7, 1.0f, -1.2f);
        Clock at = new Clock();
        RigScript hero = SeismicPonderBeats.Setup.hero();
        RigScript dud = SeismicPonderBeats.Setup.decoy();
        SeismicPonderBeats.Setup.ready();
        int[] plate = SeismicStage.PAD_RIG;
        int[] decoy = SeismicStage.PAD_DECOY;
        int[][] ground = SeismicStage.PAD_GROUND;
        List<SeismicPonderBeats.Cue> cues = SeismicPonderBeats.Setup.cues();

        // The camera goes in before any idle so its values take effect at tick 0.
        c.addInstruction(camera(-28, 145));
        // Both rig scripts run from tick 0 to the scene's end at 830, including the ticks before
        // their blocks are shown.
        c.addInstruction(RigDriver.drive(pos(plate), hero, 0, 830));
        c.addInstruction(RigDriver.drive(pos(decoy), dud, 0, 830));

        // the base plate, the two ground layers, then the rig
        c.world().showSection(box(s, new int[] {0, 0, 0}, new int[] {6, 0, 6}), Direction.UP);
        // The plate shows at tick 0, ground layer 1 at tick 6 and layer 2 at tick 9, then the
        // rig's two blocks follow 3 ticks apart.
        at.until(c, 6);
        c.world().showSection(box(s, 1, ground), Direction.DOWN);
        at.until(c, 9);
        c.world().showSection(box(s, 2, ground), Direction.DOWN);
        at.until(c, 14);
        c.world().showSection(s.select().position(pos(plate)), Direction.DOWN);
        at.idle(c, 3);
        c.world().showSection(s.select().position(pos(plate).above()), Direction.DOWN);
        say(c, at, cue(cues, "intro")).text("The Seismic Scanner drops a weight, and its thump maps one target in the ground below").colored(PonderPalette.BLUE);

        // the decoy rig on a plank shows the red refusal
        at.until(c, 126);
        // The plank comes in before the decoy rig, so the rig lands on built ground and its script
        // can show the red lantern.
        c.world().showSection(s.select().position(pos(SeismicStage.PAD_PLANK)), Direction.DOWN);
        at.idle(c, 4);
        c.world().showSection(s.select().position(pos(decoy)), Direction.DOWN);
        at.idle(c, 3);
        c.world().showSection(s.select().position(pos(decoy).above()), Direction.DOWN);
        say(c, at, cue(cues, "red")).text("On planks or anything built, the lantern flashes red: there is no natural ground").colored(PonderPalette.RED);
        say(c, at, cue(cues, "natural")).text("Stand it on natural ground: stone, dirt, sand, gravel, ice and the like").colored(PonderPalette.GREEN);

        // clear the decoy and its plank away
        at.until(c, 310);
        // The decoy and plank go away top first, 3 ticks apart, in the reverse of the order they
        // came in.
        c.world().hideSection(s.select().position(pos(decoy).above()), Direction.UP);
        at.idle(c, 3);
        c.world().hideSection(s.select().position(pos(decoy)), Direction.UP);
        at.idle(c, 3);
        c.world().hideSection(s.select().position(pos(SeismicStage.PAD_PLANK)), Direction.UP);

        // an empty-hand right-click on the grip opens the tuner
        at.until(c, 336);
        // The right-click hint over the grip lasts 40 ticks.
        c.overlay().showControls(vec(SeismicPonderBeats.grip(plate)), Pointing.DOWN, 40).rightClick();
        at.until(c, 342);
        Vec3 screen = vec(SeismicPonderBeats.Setup.hub());
        // The tuner overlay runs from the current tick to absolute tick 495. The target appears
        // from tick 362, and the radius reads 32 until tick 418, 48 until tick 444, then 64.
        c.addInstruction(SeismicOverlays.hub(p -> screen, -100,
                t -> t >= 362 ? "c:ores/iron" : "",
                t -> t >= 444 ? 64 : t >= 418 ? 48 : 32, at.now, 495 - at.now));
        say(c, at, cue(cues, "tune")).text("Hold use on it with an empty hand to open the tuner, then pick a target").colored(PonderPalette.INPUT);

        // scrolling sets the radius
        at.until(c, 412);
        c.overlay().showControls(vec(SeismicPonderBeats.grip(plate)), Pointing.DOWN, 40).scroll();
        say(c, at, cue(cues, "range")).text("Scroll for the radius: %s, %s or %s blocks", 32, 48, 64).colored(PonderPalette.INPUT);

        // the target's name over the ore cell, then the range and its FE cost at the trip dogs
        at.until(c, 494);
        Vec3 tag = vec(SeismicPonderBeats.Setup.cell());
        // The ore's translated name floats over the cell for 70 ticks from tick 494, overlapping
        // the hub's last tick.
        c.addInstruction(SeismicOverlays.tag(p -> tag,
                t -> Component.translatable(Blocks.IRON_ORE.getDescriptionId()).getString(),
                0xFFFFFF, SeismicPonderBeats.Setup.CELL_TAG[0], SeismicPonderBeats.Setup.CELL_TAG[1],
                at.now, 70));
        at.until(c, 496);
        double[] dogs = SeismicPonderBeats.Setup.dogs();
        Vec3 risen = new Vec3(dogs[0], dogs[1], dogs[2]);
        String ringText = Component.translatable("block.create_stats.seismic_scanner.tuner.range", 64).getString();
        // Locale.ROOT with %,d groups the digits with commas whatever the client's locale is; the
        // cost shown is burstFor at the 64-block radius chosen in the hub.
        String bill = Component.translatable("block.create_stats.seismic_scanner.tuner.cost",
                String.format(Locale.ROOT, "%,d", SeismicCharge.burstFor(64))).getString();
        c.addInstruction(SeismicOverlays.tag(p -> risen,
                t -> ringText + ", " + bill, 0xFFAA33,
                SeismicPonderBeats.Setup.DOGS_TAG[0], SeismicPonderBeats.Setup.DOGS_TAG[1],
                at.now, 76));
        say(c, at, cue(cues, "cost")).text("Twice the radius costs eight times the FE: the trip dogs rise to mark it").colored(PonderPalette.WHITE);

        // power it: the bank comes in, then its cable
        at.until(c, 576);
        c.world().showSection(s.select().position(pos(SeismicStage.PAD_BANK)), Direction.DOWN);
        at.until(c, 582);
        c.world().showSection(s.select().position(pos(SeismicStage.PAD_CABLE)), Direction.DOWN);
        at.until(c, 588);
        BlockPos bank = pos(SeismicStage.PAD_BANK);
        FePaths.Path run = SeismicPonderBeats.Setup.run();
        // Green FE beads move along the cable path at the rate the hero script takes in FE, until
        // the scene's end at 830.
        c.addInstruction(FeFlow.beads("seismic_feed", List.of(
                new FeFlow.Stream(run, t -> hero.at(t).arriving())),
                0x58DC7A, at.now, 830 - at.now));
        // The bank drains from a fixed burst of 1,024,000, so its bulbs reach zero only once the
        // hero's arriving FE sums to that amount.
        c.addInstruction(bankLevel(bank, hero, 1024000, at.now, 830 - at.now));
        // The feed limit is formatted with Locale.ROOT so it reads 4,096 FE/t in any locale.
        say(c, at, cue(cues, "feed")).text("Feed FE into the back or either side of its base, up to %s", String.format(Locale.ROOT, "%,d FE/t", 4096)).colored(PonderPalette.INPUT);

        // the weight rises as it charges, then the lantern turns green
        say(c, at, cue(cues, "hoist")).text("The winch hoists the weight: how high it hangs is how much FE it holds").colored(PonderPalette.GREEN);
        say(c, at, cue(cues, "ready")).text("At the trip dogs the pawl drops home and the lantern turns green: ready").colored(PonderPalette.GREEN);
        // Pads the scene to tick 830, where the rig drivers and bank instructions end.
        at.until(c, 830);
    }

    /** The survey: drop the weight, watch the thump run out through the ground,
     *  and see the veins light as their echoes come back. */
    public static void survey(SceneBuilder scene, SceneBuildingUtil s) {
        // A 9-block plate at 0.6 scale, lowered by 3 to fit the deeper ground.
        CreateSceneBuilder c = stage(scene, "seismic_scanner_survey", "Reading the ground", 9, 0.6f, -3.0f);
        Clock at = new Clock();
        SeismicPonderSurvey.Survey survey = SeismicPonderBeats.Survey.ground();
        RigScript hero = SeismicPonderBeats.Survey.hero(survey);
        int length = SeismicPonderBeats.Survey.length();
        int impact = SeismicPonderBeats.Survey.impact();
        int[] rig = SeismicStage.RIG;
        int[][] ground = SeismicStage.RIG_GROUND;
        int[][] notch = SeismicStage.NOTCH;
        List<SeismicPonderBeats.Cue> cues = SeismicPonderBeats.Survey.cues();

        c.addInstruction(camera(-26, 145));
        // The rig script spans the whole scene, so its swing, charge and drop line up with the
        // absolute impact tick.
        c.addInstruction(RigDriver.drive(pos(rig), hero, 0, length));

        // the ground layer by layer, its notch as separate sections, then the scanner
        c.world().showSection(box(s, new int[] {0, 0, 0}, new int[] {8, 0, 8}), Direction.UP);
        // Links to the notch sections, kept so they can be hidden apart from the rest of the
        // ground.
        List<ElementLink> bowl = new ArrayList<>();
        for (int y = ground[0][1]; y <= ground[1][1]; y++) {
            // Layer k shows at tick 6 + 3k, so a three-layer ground arrives at ticks 6, 9 and 12.
            at.until(c, 6 + (y - ground[0][1]) * 3);
            Selection layer = box(s, new int[] {ground[0][0], y, ground[0][2]},
                    new int[] {ground[1][0], y, ground[1][2]});
            Selection nicheLayer = box(s, new int[] {notch[0][0], y, notch[0][2]},
                    new int[] {notch[1][0], y, notch[1][2]});
            // The layer without the notch joins the main world section, while the notch block goes
            // in as its own element.
            c.world().showSection(layer.substract(nicheLayer), Direction.DOWN);
            bowl.add(c.world().showIndependentSection(nicheLayer, Direction.DOWN));
        }
        at.until(c, 26);
        c.world().showSection(s.select().position(pos(rig)), Direction.DOWN);
        at.idle(c, 3);
        c.world().showSection(s.select().position(pos(rig).above()), Direction.DOWN);
        at.until(c, 36);

        // a bird stands at the witness spot, looking at the rig; the notch opens
        double[] plate = SeismicStage.RIG_WITNESS;
        // A one-point walk that stands still at the witness spot and looks at the top of the rig
        // from tick 0 onward.
        Walker.Walk reader = new Walker.Walk(plate[1], new int[] {0},
                new double[][] {{plate[0], plate[2]}}).look(
                new Vec3(rig[0] + 0.5, rig[1] + 0.8, rig[2] + 0.5), 0, Integer.MAX_VALUE);
        Vec3 reading = reader.at(0);
        // The bird is posed from the walk each time it is drawn, at the walk's tick-0 position.
        c.special().createBirb(reading, () -> Walker.pose(reader, reading, 0));
        at.until(c, 48);
        // Hiding the notch elements toward the north opens the cutaway into the ground.
        for (ElementLink hole : bowl) c.world().hideIndependentSection(hole, Direction.NORTH);

        say(c, at, cue(cues, "bowl")).text("It reads a bowl of ground under the plate, as deep as its radius, never above it").colored(PonderPalette.BLUE);

        // hold on the readout, then throw the weight and listen
        at.until(c, 100);
        // The recorder appears at tick 100, wakes at impact and stays until the scene's end,
        // drawing the survey's strength and echoes.
        c.addInstruction(SeismicOverlays.recorder("Reading the ground", ui("recorder"),
                t -> t >= impact, impact, survey.strength(), survey.echoes(), 48, at.now, length - at.now));
        at.until(c, 132);
        // The lever hint lasts 16 ticks, starting 16 ticks before the slow motion starts.
        c.overlay().showControls(lever(rig), Pointing.UP, 16).rightClick();
        at.until(c, 148);

        // the capture runs in slow motion until shortly after the last echo
        IntUnaryOperator slow = SeismicPonderBeats.Survey.slow();
        // Slow motion ends 16 ticks after the last echo: with an impact at 160 and the last echo
        // 90 ticks later, it ends at 266.
        int captureEnd = impact + survey.lastEcho() + 16;
        c.addInstruction(SlowMotion.slow(slow, at.now, captureEnd - at.now));
        // The slow-motion note shows only while the slow factor is above 2, and its span runs 10
        // ticks past the end of the capture.
        c.addInstruction(SeismicOverlays.slowNote(ui("slow", 10), t -> slow.applyAsInt(t) > 2,
                at.now, captureEnd + 10 - at.now));
        at.until(c, impact);
        // The dust is sized by the weight's drop height at the impact tick.
        c.addInstruction(dust(rig, Blocks.GRASS_BLOCK.defaultBlockState(),
                hero.at(impact).dropHeight(), at.now));
        // The wave starts at the strike point and is drawn on the ground's top and notch walls for
        // 40 ticks.
        c.addInstruction(Wave.wave("seismic_wave", strike(rig), rigFaces(), 9, survey, impact, at.now, 40));

        // the reading: the veins light as each echo gets back, the fix after the last
        String reading_text = SeismicOverlays.readingLine(survey);
        int reads_at = SeismicPonderBeats.Survey.reading();
        int reads_for = SeismicPonderBeats.Survey.readingTicks();
        // The veins are seen from the bird's fixed eye, never through looking; readingClear takes
        // the reading text, its tick and its length.
        c.addInstruction(VeinView.show("seismic_veins", survey, impact,
                VeinView.fixed(reader.eye(0)), VeinView.never(),
                SeismicOverlays.readingClear(reading_text, reads_at, reads_for), at.now, length - at.now));

        say(c, at, cue(cues, "drop")).text("Pull the lever: the weight drops, and its thump runs out through the ground").colored(PonderPalette.INPUT);
        say(c, at, cue(cues, "pen")).text("The recorder's pen marks the thump and every echo").colored(PonderPalette.WHITE);
        say(c, at, cue(cues, "echo")).text("Each vein lights up as its echo gets back: the nearest first, the farthest last").colored(PonderPalette.GREEN);
        // The reading overlay waits for the beat's reading tick and stays for its set number of
        // ticks.
        at.until(c, reads_at);
        c.addInstruction(SeismicOverlays.reading(reading_text, at.now, reads_for));
        say(c, at, cue(cues, "reading")).text("When the last echo is in, everyone within %s blocks at the blow gets the reading", 8).colored(PonderPalette.WHITE);

        // swing the view round by 24 degrees, then close the notch again
        at.until(c, SeismicPonderBeats.Survey.orbit());
        // Turns the view 24 degrees over 40 ticks; the 145 is replaced by the live yaw when the
        // orbit begins.
        c.addInstruction(orbit(145, -24, at.now, 40));
        say(c, at, cue(cues, "coal")).text("Only the target answers: the coal stays dark on an iron survey").colored(PonderPalette.WHITE);
        say(c, at, cue(cues, "labels")).text("Each vein shows its ore, its size in blocks and the level it lies at").colored(PonderPalette.WHITE);
        at.until(c, SeismicPonderBeats.Survey.back());
        // The notch comes back as new independent sections, one per layer; the hidden links in
        // bowl are not reused.
        for (int y = ground[0][1]; y <= ground[1][1]; y++)
            c.world().showIndependentSection(box(s, new int[] {notch[0][0], y, notch[0][2]},
                    new int[] {notch[1][0], y, notch[1][2]}), Direction.DOWN);
        say(c, at, cue(cues, "back")).text("Back in the ground, the veins glow through the rock for you to dig to").colored(PonderPalette.GREEN);
        // Pads the scene to its full length, where the rig driver, recorder and veins end.
        at.until(c, length);
    }

    /** The faces the wave is drawn on in the survey scene: the ground's top and
     *  the walls left exposed around the notch. */
    static List<Wave.Face> rigFaces() {
        // Face bounds are in block-corner coordinates: a maximum is the block index plus one, so a
        // layer spanning x 1..5 ends at 6.0.
        int[][] ground = SeismicStage.RIG_GROUND;
        int[][] notch = SeismicStage.NOTCH;
        // The top surface of the highest ground layer.
        double plateTop = ground[1][1] + 1.0;
        double plateFace = ground[0][0];
        double plateEdgeX = ground[1][0] + 1.0;
        double plateDeep = notch[1][0] + 1.0;
        // The ground's top comes first and carries the notch's corner rectangle, then the two
        // outer walls beside the notch, then the notch's own two walls.
        return List.of(
                // top of the ground; the array marks the notch's corner
                new Wave.Face(1, plateTop, plateFace, plateEdgeX,
                        ground[0][2], ground[1][2] + 1.0,
                        new double[] {plateFace, plateDeep, ground[0][2], notch[1][2] + 1.0}, 1),
                // z wall beside the notch
                new Wave.Face(2, ground[0][2], plateDeep, plateEdgeX, ground[0][1], plateTop, null, -1),
                // x wall beside the notch
                new Wave.Face(0, plateFace, notch[1][2] + 1.0, ground[1][2] + 1.0,
                        ground[0][1], plateTop, null, -1),
                // the notch's z wall
                new Wave.Face(2, notch[1][2] + 1.0, plateFace, plateDeep, ground[0][1], plateTop, null, -1),
                // the notch's x wall
                new Wave.Face(0, plateDeep, ground[0][2], notch[1][2] + 1.0,
                        ground[0][1], plateTop, null, -1));
    }

    /** The faces the wave is drawn on in the reading scene: the strip's top and
     *  its front wall. */
    static List<Wave.Face> stripFaces() {
        // The strip's top and its low-z front wall, with maxima taken as block index plus one.
        int[][] ground = SeismicStage.STRIP_GROUND;
        double plateTop = ground[1][1] + 1.0;
        return List.of(
                new Wave.Face(1, plateTop, ground[0][0], ground[1][0] + 1.0,
                        ground[0][2], ground[1][2] + 1.0, null, 1),
                new Wave.Face(2, ground[0][2], ground[0][0], ground[1][0] + 1.0,
                        ground[0][1], plateTop, null, -1));
    }

    /** After a survey: who sees the veins, how they fade with distance as you
     *  walk away, and how to light the whole map again. */
    public static void reading(SceneBuilder scene, SceneBuildingUtil s) {
        // A small 0.38 scale fits the long strip; the next call puts a 9-block plate at x offset
        // 13 in place of the one stage set.
        CreateSceneBuilder c = stage(scene, "seismic_scanner_reading", "Reading the map", 9, 0.38f, -3.0f);
        c.configureBasePlate(13, 0, 9);
        ShadowFade.removeIfUnavailable(c);
        Clock at = new Clock();
        SeismicPonderSurvey.Survey survey = SeismicPonderBeats.Reading.ground();
        RigScript hero = SeismicPonderBeats.Reading.hero(survey);
        int impact = SeismicPonderBeats.Reading.impact();
        int[] rig = SeismicStage.STRIP_RIG;
        int[][] ground = SeismicStage.STRIP_GROUND;
        Walker.Walk walk = SeismicPonderBeats.Reading.walk();
        List<SeismicPonderBeats.Cue> cues = SeismicPonderBeats.Reading.cues();

        c.addInstruction(camera(-40, 172));
        c.addInstruction(ShadowFade.fade(false, 0));
        // The rig script runs for the scene's full 744 ticks.
        c.addInstruction(RigDriver.drive(pos(rig), hero, 0, 744));

        // the strip drops in six blocks at a time, from the far end
        c.world().showSection(box(s, new int[] {0, 0, 0}, new int[] {35, 0, 8}), Direction.UP);
        // Chunks of six columns come in from the far x end, one every 3 ticks. With the ground at
        // x 1..33, they cover 28..33, 22..27 and so on down to 1..3; the last chunk is clamped at
        // the strip's start.
        for (int k = 0; k * 6 <= ground[1][0]; k++) {
            at.until(c, 6 + k * 3);
            int x1 = ground[1][0] - k * 6;
            int x0 = Math.max(ground[0][0], x1 - 6 + 1);
            c.world().showSection(box(s, new int[] {x0, ground[0][1], ground[0][2]},
                    new int[] {x1, ground[1][1], ground[1][2]}), Direction.DOWN);
        }
        at.until(c, 26);
        c.world().showSection(s.select().position(pos(rig)), Direction.DOWN);
        at.idle(c, 3);
        c.world().showSection(s.select().position(pos(rig).above()), Direction.DOWN);

        // the bird stands in for the player
        at.until(c, 34);
        // The bird stays at the walk's tick-0 spot, and its pose is taken from the walk each time
        // it is drawn.
        Vec3 stand = walk.at(0);
        c.special().createBirb(stand, () -> Walker.pose(walk, stand, 90));

        // a label follows the bird, keyed to the scene tick
        at.until(c, 42);
        // A one-element array, so the instruction below can store the scene tick where the tag's
        // lambda can read it.
        int[] now = {0};
        // Records the tick it is given on every step until the end at 744; the tag's position is
        // read from this value.
        c.addInstruction(new KitInstruction(at.now, 744 - at.now) {
            @Override
            protected void step(PonderScene scene, int time, boolean start) {
                now[0] = time;
            }
        });
        // The tag follows the walk along the ticks from the last recorded one, offset by p, one
        // block above the walker's position.
        c.addInstruction(SeismicOverlays.tag(
                p -> walk.at(now[0] - 1 + p).add(0, 1.0, 0),
                t -> ui("you"), 0xFFFFFF, 0, -6, at.now, 744 - at.now));

        // the recorder, which wakes at impact
        at.until(c, 44);
        c.addInstruction(SeismicOverlays.recorder("Reading the map", ui("recorder"),
                t -> t >= impact, impact, survey.strength(), survey.echoes(), 60, at.now, 744 - at.now));
        // The clock is already at 44, so this wait adds no ticks and the lever hint appears
        // together with the recorder.
        at.until(c, 44);
        c.overlay().showControls(lever(rig), Pointing.UP, 18).rightClick();

        // the 8-block witness ring around the rig
        double eyeY = ground[1][1] + 1.0;
        // A stationary walk at the rig's centre at ground-top height, used only as the centre of
        // the witness ring.
        Walker.Walk read = new Walker.Walk(eyeY, new int[] {0},
                new double[][] {{rig[0] + 0.5, rig[2] + 0.5}});
        // One 8-block ring, used again near the end of the scene.
        List<Walker.Ring> witness = List.of(
                new Walker.Ring(8.0, 0xF2D99A, 1.0f,
                        ui("blocks", 8)));
        at.until(c, 54);
        // The witness ring shows from tick 54 to 154, bounded by the strip's edges.
        c.addInstruction(Walker.rings("seismic_witness", read, eyeY,
                ground[0][0], ground[1][0] + 1, ground[0][2], ground[1][2] + 1,
                witness, at.now, 154 - at.now));
        at.until(c, impact);
        // The dust uses the weight's drop height at impact, just as in the survey scene.
        c.addInstruction(dust(rig, Blocks.GRASS_BLOCK.defaultBlockState(),
                hero.at(impact).dropHeight(), at.now));

        // the wave runs as long as a 64-block survey listens
        c.addInstruction(Wave.wave("seismic_wave", strike(rig), stripFaces(), 36, survey, impact, at.now,
                SeismicWave.listenTicks(64)));
        // Here the veins follow the walking bird's eye and where it is looking, with nothing kept
        // lit.
        c.addInstruction(VeinView.show("seismic_veins", survey, impact,
                t -> walk.eye(t), walk::looking, VeinView.nothingKept(), at.now, 744 - at.now));

        say(c, at, cue(cues, "witness")).text("Stand within %s blocks when the weight lands, and the veins light for you", 8).colored(PonderPalette.BLUE);
        say(c, at, cue(cues, "overview")).text("For %s seconds the whole survey stays lit", 5).colored(PonderPalette.WHITE);
        say(c, at, cue(cues, "drain")).text("Then it fades to what is near you, the far veins first").colored(PonderPalette.WHITE);

        // two rings round the walker: plain within 16, gone past 32
        at.until(c, 284);
        // The distance rings run from tick 284 until 20 ticks after the walk ends.
        int walkEnd = SeismicPonderBeats.Reading.walkEnd();
        c.addInstruction(Walker.rings("seismic_rings", walk, eyeY,
                ground[0][0], ground[1][0] + 1, ground[0][2], ground[1][2] + 1,
                List.of(
                        new Walker.Ring(16, 0xE8F2FF, 1.0f, ui("blocks", 16)),
                        new Walker.Ring(32, 0x9AA6B4, 0.85f, ui("blocks", 32))),
                at.now, walkEnd + 20 - at.now));
        say(c, at, cue(cues, "rings")).text("A vein is plain within %s blocks of you, and gone past %s", 16, 32).colored(PonderPalette.GREEN);
        say(c, at, cue(cues, "walk")).text("Walk on, and veins come up as you near them").colored(PonderPalette.WHITE);

        // looking at the rig or its recorder lights the whole map
        at.until(c, 526);
        // The sight instruction follows the walker from tick 526 to the end, for the cue about
        // resting your eyes on the rig or its recorder.
        c.addInstruction(Walker.sight("seismic_sight", walk, at.now, 744 - at.now));
        say(c, at, cue(cues, "look")).text("Rest your eyes on the rig, or on its recorder up close, to light the whole map").colored(PonderPalette.INPUT);
        at.until(c, 632);
        // The same 8-block witness ring comes back from tick 632 to the end, for the relog tip.
        c.addInstruction(Walker.rings("seismic_witness_again", read, eyeY,
                ground[0][0], ground[1][0] + 1, ground[0][2], ground[1][2] + 1,
                witness, at.now, 744 - at.now));
        say(c, at, cue(cues, "tip")).text("After a relog, rest your eyes on its recorder within %s blocks to read its maps back", 8).colored(PonderPalette.INPUT);
        // Pads the scene to 744, where the rig driver and the other long-running instructions end.
        at.until(c, 744);
    }
}
