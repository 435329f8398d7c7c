/*
 * Builds the Spark Crown ponder scene: a scene clock walks forward through cue ticks from
 * CrownPonderScript, revealing the plate, the connectors, the breaker and the crown, then wiring
 * two lines, showing the map and price captions, and cutting and restoring power at the breaker.
 * The drive, tile-state, power and tag instructions are added first with their own tick spans, so
 * they run beside the shot sequence rather than after it. Tile selections and held predicates are
 * built as two parallel 25-entry lists whose indices must stay aligned. Every caption advances the
 * shared clock, so cues must be asked for in rising tick order.
 */
package com.alsator.client;

import com.alsator.CreateStats;
import com.alsator.block.MainBreakerBlock;
import com.alsator.chunkloader.ponder.CrownPonderScript;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.Labels;
import com.alsator.client.ponder.StudSpans;
import com.alsator.client.ponder.crown.CrownPonder;
import com.alsator.client.ponder.fe.FeProps;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** The Spark Crown ponder, driven by the cue table in {@link CrownPonderScript}. */
public final class SparkCrownScenes {
    private SparkCrownScenes() {}

    /** Advances the scene to a cue tick, idling over the gap; cues behind the clock are logged and skipped. */
    private static final class Clock {
        /**
         * Scene tick reached so far; it starts at 0 and only rises, by exactly the idles issued.
         */
        int now;

        /**
         * Idles exactly the gap: with now at 100 and tick 112 it issues idle(12) and sets now to
         * 112. An equal tick issues nothing.
         */
        void until(CreateSceneBuilder s, int tick) {
            if (tick < now) {
                CreateStats.LOGGER.warn("[Ponder] spark crown cue {} is behind the scene clock {}", tick, now);
                return;
            }
            if (tick > now) {
                s.idle(tick - now);
                now = tick;
            }
        }
    }

    /**
     * Reads the first three entries as x, y and z, so the array must hold at least three.
     */
    private static BlockPos pos(int[] blockPos) {
        return new BlockPos(blockPos[0], blockPos[1], blockPos[2]);
    }

    /** Show a caption at its cue, either free-standing or pointing at the cue's target. */
    private static TextElementBuilder caption(
            CreateSceneBuilder s, Clock clock, CrownPonderScript.Cue cue) {
        // A cue whose tick has already passed still shows after the warning, at the current clock
        // time.
        clock.until(s, cue.tick());
        var b = s.overlay().showText(cue.hold());
        // A free caption sits at cue.freeY(); otherwise the first three entries of the target
        // array give the point it aims at.
        b = cue.free() ? b.independent(cue.freeY()) : b.pointAt(new Vec3(cue.target()[0], cue.target()[1], cue.target()[2]));
        return cue.keyframe() ? b.attachKeyFrame() : b;
    }

    /**
     * Tile i sits at the map centre shifted by tile(i) in x and z, at the centre's y. This order
     * must match held() index for index, because the two lists are paired by position.
     */
    private static List<Selection> tiles(SceneBuildingUtil util) {
        List<Selection> out = new ArrayList<>();
        int[] c = CrownPonderScript.MAP_CENTRE;
        for (int i = 0; i < 25; i++) {
            int[] off = CrownPonderScript.tile(i);
            out.add(util.select().position(c[0] + off[0], c[1], c[2] + off[1]));
        }
        return out;
    }

    /** One predicate per tile: at tick t the tile is held once more chunks than its index are held. */
    private static List<IntPredicate> held() {
        List<IntPredicate> out = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            final int tile = i;
            // Copying i into tile gives each lambda its own index. With 3 chunks held at tick t,
            // tiles 0, 1 and 2 test true and the rest test false.
            out.add(t -> CrownPonderScript.at(t).state().held() > tile);
        }
        return out;
    }

    /** Set the breaker's powered state at the cue. */
    private static KitInstruction breaker(boolean on, int tick) {
        // A state without POWERED passes through unchanged, so the instruction does nothing if the
        // block at BREAKER lacks that property.
        return FeProps.setState(pos(CrownPonderScript.BREAKER),
                st -> st.hasProperty(MainBreakerBlock.POWERED)
                        ? st.setValue(MainBreakerBlock.POWERED, on) : st, tick);
    }

    public static void crown(SceneBuilder component, SceneBuildingUtil util) {
        CreateSceneBuilder s = new CreateSceneBuilder(component);
        s.title("spark_crown", "Keeping chunks loaded");
        s.configureBasePlate(0, 0, 12);
        s.scaleSceneView(0.6f);
        s.setSceneOffsetY(0);
        Clock clock = new Clock();

        BlockPos crown = pos(CrownPonderScript.CROWN);
        BlockPos line1 = pos(CrownPonderScript.CONNECTOR_A);
        BlockPos line2 = pos(CrownPonderScript.CONNECTOR_B);
        BlockPos breaker = pos(CrownPonderScript.BREAKER);
        Vec3 tag = new Vec3(CrownPonderScript.TAG_AT[0], CrownPonderScript.TAG_AT[1], CrownPonderScript.TAG_AT[2]);

        // The drive, the tile states and the power run over the whole scene; the tag from the first held chunk.
        s.addInstruction(CrownPonder.drive(0, 1251));
        s.addInstruction(StudSpans.sections(tiles(util), held(), 0, 1251));
        s.addInstruction(CrownPonder.power("crown_power", 0, 1251));
        // The tag rises at the tick firstHolding(1, 0) returns and lasts 1251 - tagRise ticks, so
        // it ends together with the other whole-scene instructions at 1251.
        int tagRise = CrownPonderScript.firstHolding(1, 0);
        s.addInstruction(Labels.tag(t -> tag, CrownPonder::drawText, CrownPonder::drawColour,
                -76, -14, tagRise, 1251 - tagRise));

        // SHOT: the empty map plate.
        s.world().showSection(util.select().layer(0), Direction.UP);
        clock.until(s, 8);

        // SHOT: the connectors, the breaker, then the crown.
        s.world().showSection(util.select().position(line1.below()), Direction.DOWN);
        s.world().showSection(util.select().position(line2.below()), Direction.DOWN);
        clock.until(s, 11);
        // The blocks under both connectors come in at tick 8, and the connectors themselves follow
        // here at 11, each dropping onto the block below it.
        s.world().showSection(util.select().position(line1), Direction.DOWN);
        s.world().showSection(util.select().position(line2), Direction.DOWN);
        clock.until(s, 15);
        s.world().showSection(util.select().position(breaker), Direction.DOWN);

        clock.until(s, 22);
        s.world().showSection(util.select().position(crown), Direction.DOWN);
        caption(s, clock, CrownPonderScript.cue("what"))
                .text("The Spark Crown keeps chunks of its region loaded and running while nobody is there")
                .colored(PonderPalette.BLUE);
        clock.until(s, 100);

        // SHOT: its line, connected on its back.
        s.overlay().showControls(CrownPonder.stud(0), Pointing.DOWN, 20).rightClick()
                .withItem(new ItemStack(ModItems.HV_LINE.get()));
        // This line grows over 21 ticks from tick 100, the clock's current tick. The clock then
        // idles 12 ticks, so the second line starts at 112 while the first is still growing.
        s.addInstruction(StudSpans.grow("crown_line_a", CrownPonder.stud(0), crown, line1, WireTier.HV, 100, 21));
        clock.until(s, 112);

        // SHOT: the second line.
        s.overlay().showControls(CrownPonder.stud(1), Pointing.DOWN, 20).rightClick()
                .withItem(new ItemStack(ModItems.HV_LINE.get()));
        s.addInstruction(StudSpans.grow("crown_line_b", CrownPonder.stud(1), crown, line2, WireTier.HV, 112, 21));
        caption(s, clock, CrownPonderScript.cue("lines"))
                .text("Wire an HV Line to each stud on its back: powered, it holds its own chunk first")
                .colored(PonderPalette.INPUT);
        clock.until(s, 270);

        // SHOT: the map, one click to open it.
        s.overlay().showControls(new Vec3(crown.getX() + 0.5, crown.getY() + 1.0, crown.getZ() + 0.5),
                Pointing.DOWN, 30).rightClick();
        // These four captions each move the clock on to their cue's tick, so the cues must rise in
        // this order or the later ones show early with a warning.
        caption(s, clock, CrownPonderScript.cue("map"))
                .text("Use it to open its region map, then click the chunks it should hold")
                .colored(PonderPalette.INPUT);
        caption(s, clock, CrownPonderScript.cue("price"))
                .text("Its own chunk costs 1,024 FE/t, and each further chunk 10% more than the last");
        caption(s, clock, CrownPonderScript.cue("lines_carry"))
                .text("One HV Line carries 20 chunks: the second stud is what takes it to all 25");
        caption(s, clock, CrownPonderScript.cue("ultimate"))
                .text("At 25 chunks it stands in its ULTIMATE form, drawing 100,707 FE/t")
                .colored(PonderPalette.GREEN);
        clock.until(s, 684);

        // SHOT: the breaker: out, the ride, everything goes, then the staggered comeback.
        s.overlay().showControls(new Vec3(breaker.getX() + 0.5, breaker.getY() + 0.5, breaker.getZ() + 0.5),
                Pointing.DOWN, 20).rightClick();
        // The click shows at clock tick 684 and this instruction carries tick 690, six ticks
        // later. The comeback at 904 and 910 keeps the same gap.
        s.addInstruction(breaker(false, 690));
        caption(s, clock, CrownPonderScript.cue("ride"))
                .text("Cut its power and it rides through on its store: 5 seconds of its draw")
                .colored(PonderPalette.RED);
        caption(s, clock, CrownPonderScript.cue("all_go"))
                .text("Then every chunk goes at once, its own included")
                .colored(PonderPalette.RED);
        clock.until(s, 904);
        s.overlay().showControls(new Vec3(breaker.getX() + 0.5, breaker.getY() + 0.5, breaker.getZ() + 0.5),
                Pointing.DOWN, 20).rightClick();
        s.addInstruction(breaker(true, 910));
        caption(s, clock, CrownPonderScript.cue("comeback"))
                .text("With power back it takes them back one at a time, each with 5 seconds in store")
                .colored(PonderPalette.GREEN);
        // Hold to the scene's end.
        clock.until(s, 1250);
    }
}
