/*
 * Builds the Storm Coil's Ponder scene: it sets up the plate and view, queues scene-long prop
 * instructions, reveals the structure block by block, then shows wiring and setting controls
 * alongside captions. Caption ticks, hold times, anchors and the block positions all come from
 * CoilPonderScript. One Clock moves the scene forward by inserting idle time, so every until and
 * caption call must come in ascending tick order; a cue earlier than the clock is logged and
 * placed at the current time instead.
 */
package com.alsator.client;

import com.alsator.CreateStats;
import com.alsator.client.ponder.StudSpans;
import com.alsator.client.ponder.coil.CoilPonder;
import com.alsator.client.ponder.fe.FeProps;
import com.alsator.registry.ModItems;
import com.alsator.stormcoil.ponder.CoilPonderScript;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Composition for the Storm Coil's Ponder scene, built with the shared
 * {@link CoilPonder} toolkit from the cues and positions in
 * {@link CoilPonderScript}.
 */
public final class StormCoilScenes {

    /**
     * Static holder only; never instantiated.
     */
    private StormCoilScenes() {}

    /** Forward-only scene clock; warns rather than compressing time when a cue
     *  falls behind it. */
    private static final class Clock {
        /**
         * The tick the scene has idled up to so far, starting at 0.
         */
        int now;

        void until(CreateSceneBuilder scene, int tick) {
            // A cue behind the clock adds no idle and leaves now unchanged, so whatever the caller
            // adds next lands at the current tick; an equal tick does nothing.
            if (tick < now) {
                CreateStats.LOGGER.warn("[Ponder] storm coil cue {} is behind the scene clock {}", tick, now);
                return;
            }
            if (tick > now) {
                // Example: with now at 22 and a cue at 70, the scene idles 48 ticks and now
                // becomes 70.
                scene.idle(tick - now);
                now = tick;
            }
        }
    }

    /**
     * Takes x, y, z from the first three elements of the array.
     */
    private static BlockPos pos(int[] p) { return new BlockPos(p[0], p[1], p[2]); }

    /** A caption at a point in the shared schedule, free-floating or pointed at
     *  the part it names. */
    private static TextElementBuilder caption(CreateSceneBuilder scene, Clock clock, CoilPonderScript.Cue cue) {
        // The clock advances before the text is added, so captions must be issued in cue order.
        clock.until(scene, cue.tick());
        TextElementBuilder text = scene.overlay().showText(cue.hold());
        // A free cue floats at its own vertical position; otherwise the text points at the target
        // coordinates exactly as given.
        text = cue.free()
            ? text.independent(cue.freeY())
            : text.pointAt(new Vec3(cue.target()[0], cue.target()[1], cue.target()[2]));
        // Keyframe cues add a keyframe at the moment the caption appears.
        return cue.keyframe() ? text.attachKeyFrame() : text;
    }

    public static void coil(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("storm_coil", "The Storm Coil");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.5f);
        scene.setSceneOffsetY(-1f);
        Clock clock = new Clock();

        BlockPos coil = pos(CoilPonderScript.COIL);
        BlockPos in = pos(CoilPonderScript.IN_CONNECTOR);
        BlockPos out = pos(CoilPonderScript.OUT_CONNECTOR);
        BlockPos breaker = pos(CoilPonderScript.BREAKER);
        BlockPos range = pos(CoilPonderScript.RANGE);

        // Scene-long props: drive, power, range, mobs, rain and the lightning strike.
        scene.addInstruction(CoilPonder.drive(0, 1121));
        scene.addInstruction(CoilPonder.power("coil_power", 0, 1121));
        // Passes a constant 3 for every frame and a test that holds while
        // CoilPonderScript.at(f).out() is zero or below.
        scene.addInstruction(FeProps.range(range, f -> 3, f -> CoilPonderScript.at(f).out() <= 0,
            0, 1121));
        scene.addInstruction(CoilPonder.mobs(560, 0, 1121));
        scene.addInstruction(CoilPonder.rain(700, 310));
        scene.addInstruction(CoilPonder.strike("coil_bolt", 830, 10));

        // Build the scene up section by section.
        scene.world().showSection(util.select().layer(0), Direction.UP);
        clock.until(scene, 8);
        scene.world().showSection(util.select().position(in.below()), Direction.DOWN);
        scene.world().showSection(util.select().position(range), Direction.DOWN);
        clock.until(scene, 11);
        scene.world().showSection(util.select().position(in), Direction.DOWN);
        scene.world().showSection(util.select().position(out), Direction.DOWN);
        clock.until(scene, 15);
        scene.world().showSection(util.select().position(breaker), Direction.DOWN);
        clock.until(scene, 22);
        scene.world().showSection(util.select().position(coil), Direction.DOWN);

        caption(scene, clock, CoilPonderScript.cue("what"))
            .text("The Storm Coil arcs to mobs on FE, and in a storm it catches lightning")
            .colored(PonderPalette.BLUE);

        clock.until(scene, 70);
        scene.overlay().showControls(CoilPonder.stud(0), Pointing.DOWN, 20).rightClick()
            .withItem(new ItemStack(ModItems.SHIELDED_WIRE.get()));
        // The span is given the same start tick 70 as the clock, so it begins with the right-click
        // shown just above.
        scene.addInstruction(StudSpans.grow("coil_in", CoilPonder.stud(0), coil, in,
            CoilPonderScript.IN_WIRE_TIER, 70, 21));
        caption(scene, clock, CoilPonderScript.cue("in"))
            .text("Wire its IN stud to your power: IN charges the capacitor its arcs are paid from")
            .colored(PonderPalette.INPUT);

        clock.until(scene, 200);
        scene.overlay().showControls(CoilPonder.stud(1), Pointing.DOWN, 20).rightClick()
            .withItem(new ItemStack(ModItems.COPPER_WIRE.get()));
        // Same pattern as the IN wire, starting at tick 200 on the second stud.
        scene.addInstruction(StudSpans.grow("coil_out", CoilPonder.stud(1), coil, out,
            CoilPonderScript.OUT_WIRE_TIER, 200, 21));
        caption(scene, clock, CoilPonderScript.cue("out"))
            .text("OUT gives only what lightning banked: power from IN never passes through to OUT")
            .colored(PonderPalette.RED);

        clock.until(scene, 334);
        // The scroll hint sits half a block up and on the coil's +Z face, held for 120 ticks.
        scene.overlay().showControls(
            new Vec3(coil.getX() + 0.5, coil.getY() + 0.6, coil.getZ() + 1), Pointing.DOWN,
            120).scroll();
        caption(scene, clock, CoilPonderScript.cue("height"))
            .text("Raise it on its Height setting: each stage reaches farther and fires at more mobs")
            .colored(PonderPalette.INPUT);
        // Left in the default colour, unlike the other captions.
        caption(scene, clock, CoilPonderScript.cue("hostile"))
            .text("In Hostile mode it arcs at hostile mobs only, a volley a second: the pig is spared");

        caption(scene, clock, CoilPonderScript.cue("storm"))
            .text("In a thunderstorm, the tallest thing around, it calls lightning down onto itself")
            .colored(PonderPalette.BLUE);
        caption(scene, clock, CoilPonderScript.cue("bank"))
            .text("Each strike banks 9,830,400 FE: its storm bank holds ten")
            .colored(PonderPalette.GREEN);
        caption(scene, clock, CoilPonderScript.cue("out_gives"))
            .text("Now OUT gives the banked lightning out, and IN rests while the bank can pay")
            .colored(PonderPalette.GREEN);

        // Idles to tick 1120 so the scene runs on after the last caption until the end.
        clock.until(scene, 1120);
    }
}
