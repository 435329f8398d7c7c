/*
 * Builds the Ponder storyboard for the universal power coupler as one timed script. A small Clock
 * counts how many ticks of idle have been emitted, so each cue can be placed at an absolute tick.
 * say waits for the tick stored for a caption in CouplerPonderScript.CAPTIONS and then opens an
 * 80-tick text overlay. exchange issues sections, control hints, name tags and animated
 * instructions in rising tick order and ends at tick 1401, the end tick given to drive. The clock
 * only moves forward, so cues must be issued in non-decreasing time.
 */
package com.alsator.client;

import com.alsator.CreateStats;
import com.alsator.client.ponder.Labels;
import com.alsator.client.ponder.StudSpans;
import com.alsator.client.ponder.coupler.CouplerPonder;
import com.alsator.client.ponder.coupler.CouplerPonderScript;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class CouplerScenes {

    private CouplerScenes() {}

    /**
     * Scene time in ticks. It advances only when idle instructions are emitted, which lets cues be
     * written as absolute ticks instead of gaps.
     */
    private static final class Clock {
        int now;

        /**
         * Emits the gap between now and tick as one idle and records tick: with now at 100, a cue
         * at 207 emits idle(107). An earlier tick only logs a warning and emits nothing, so that
         * cue plays at the current time rather than rewinding. An equal tick does nothing.
         */
        void until(CreateSceneBuilder s, int tick) {
            if (tick < now) {
                CreateStats.LOGGER.warn("[Ponder] coupler cue {} is behind the scene clock {}", tick, now);
            } else if (tick > now) {
                s.idle(tick - now);
                now = tick;
            }
        }
    }

    /**
     * Waits for the caption's scripted tick, then shows an 80-tick text pointing at anchor.
     * keyFrame adds a timeline key frame. The caller chains the text and colour onto the returned
     * builder, and caption must be a valid index into CAPTIONS.
     */
    private static TextElementBuilder say(CreateSceneBuilder s, Clock clock, int caption, Vec3 anchor,
            boolean keyFrame) {
        clock.until(s, CouplerPonderScript.CAPTIONS[caption]);
        TextElementBuilder text = s.overlay().showText(80).pointAt(anchor).placeNearTarget();
        return keyFrame ? text.attachKeyFrame() : text;
    }

    public static void exchange(SceneBuilder base, SceneBuildingUtil util) {
        CreateSceneBuilder s = new CreateSceneBuilder(base);
        s.title("universal_power_coupler", "The Universal Power Coupler");
        s.configureBasePlate(0, 0, 5);
        s.scaleSceneView(1.75f);
        Clock c = new Clock();

        BlockPos coupler = CouplerPonder.pos(CouplerPonderScript.COUPLER);
        BlockPos theirs = CouplerPonder.pos(CouplerPonderScript.THEIRS);
        BlockPos ours = CouplerPonder.pos(CouplerPonderScript.OURS);

        // drive spans the whole scene from 0 to 1401, the same tick the clock is run to at the
        // end.
        s.addInstruction(CouplerPonder.drive(0, 1401));

        // Name tags over each side's dock, centred on their anchor
        String theirsName = I18n.get("create_stats.ponder.universal_power_coupler.label_theirs");
        String oursName = I18n.get("create_stats.ponder.universal_power_coupler.label_ours");
        Font font = Minecraft.getInstance().font;
        // Centres each tag on its anchor by shifting it left by half the text width plus 4; a
        // width of 40 gives -(44)/2 = -22. Integer division truncates, so a width of 41 also gives
        // -22.
        int theirsX = -(font.width(theirsName) + 4) / 2;
        int oursX = -(font.width(oursName) + 4) / 2;
        // The amber label is centred in x and y but sits only 0.1 into the block along z, near its
        // north face. The cyan label is raised 0.1 above its block centre.
        Vec3 theirsLabel = new Vec3(theirs.getX() + 0.5, theirs.getY() + 0.5, theirs.getZ() + 0.1);
        Vec3 oursLabel = Vec3.atCenterOf(ours).add(0, 0.1, 0);
        // The trailing pairs add up to scene ticks: 115 + 1050 = 1165, when the amber dock is
        // hidden, and 1293 + 108 = 1401, the scene end. The amber tag is therefore split around
        // the time that dock is out of the scene.
        s.addInstruction(Labels.tag(p -> theirsLabel, p -> theirsName, p -> 0xE0A44C, theirsX, 7, 115, 1050));
        s.addInstruction(Labels.tag(p -> theirsLabel, p -> theirsName, p -> 0xE0A44C, theirsX, 7, 1293, 108));
        s.addInstruction(Labels.tag(p -> oursLabel, p -> oursName, p -> 0x6BE4FF, oursX, 7, 331, 1070));
        // The base plate rises first, and the clock runs to 8 before the coupler drops in.
        s.world().showSection(util.select().layer(0), Direction.UP);
        c.until(s, 8);
        s.world().showSection(util.select().position(coupler), Direction.DOWN);
        say(s, c, 0, CouplerPonder.px(8, 14.5, 8), true)
                .text("The Power Coupler carries FE between your grid and another mod's power network")
                .colored(PonderPalette.BLUE);

        // Their side: the amber end
        c.until(s, 100);
        s.world().showSection(util.select().position(theirs), Direction.SOUTH);
        say(s, c, 1, CouplerPonder.px(4.5, 13.4, 1.25), true)
                .text("Bolt their machine or connector to the amber end: the amber lens lights")
                .colored(PonderPalette.INPUT);
        c.until(s, 207);
        s.overlay().showControls(CouplerPonder.px(12, 15.5, 1.25), Pointing.DOWN, 40).rightClick().withItem(
                new ItemStack(ModItems.COPPER_WIRE.get()));
        say(s, c, 2, CouplerPonder.px(12, 15.25, 1.25), false)
                .text("Or wire it to the amber post on top: their span lands on the copper cap")
                .colored(PonderPalette.INPUT);

        // Our side: the cyan end
        c.until(s, 300);
        s.world().showSection(util.select().position(ours), Direction.DOWN);
        c.until(s, 306);
        s.overlay().showControls(CouplerPonder.px(12, 15.0, 14.75), Pointing.DOWN, 30).rightClick().withItem(
                new ItemStack(ModItems.COPPER_WIRE.get()));
        // The span between the cyan post and our dock is added as an instruction rather than as
        // world blocks, using the copper tier from the right-click hint above.
        s.addInstruction(StudSpans.grow("coupler_wire", CouplerPonder.px(12, 14.75, 14.75), coupler,
                ours, WireTier.COPPER, 314, 18));
        say(s, c, 3, CouplerPonder.px(12, 14.75, 14.75), true)
                .text("Wire the cyan post to your grid: the cyan lens lights")
                .colored(PonderPalette.INPUT);

        // The lever: pull, push, off, resume
        say(s, c, 4, CouplerPonder.px(0.6, 6.3, 11.5), true)
                .text("Lever toward the cyan end: it pulls their power into your grid")
                .colored(PonderPalette.GREEN);
        c.until(s, 530);
        // These three clicks step the lever through push, off and resume, each just before its
        // caption.
        s.overlay().showControls(CouplerPonder.px(0, 6.3, 11.5), Pointing.DOWN, 20).rightClick();
        say(s, c, 5, CouplerPonder.px(0.6, 6.3, 4.5), false)
                .text("Click the lever to push instead: your grid's power goes out into theirs")
                .colored(PonderPalette.GREEN);
        c.until(s, 635);
        // The sneak flag is what sets the switch-off click apart from the plain clicks that change
        // direction or resume.
        s.overlay().showControls(CouplerPonder.px(0, 6.3, 4.5), Pointing.DOWN, 20).rightClick().whileSneaking();
        say(s, c, 6, CouplerPonder.px(0.6, 7.75, 8), false)
                .text("Sneak-click it upright to switch off: both docks lift and nothing crosses")
                .colored(PonderPalette.WHITE);
        c.until(s, 733);
        s.overlay().showControls(CouplerPonder.px(0, 7.75, 8), Pointing.DOWN, 20).rightClick();
        say(s, c, 7, CouplerPonder.px(0.6, 6.3, 4.5), false)
                .text("Click it again and it runs the way it last ran")
                .colored(PonderPalette.WHITE);

        s.addInstruction(CouplerPonder.orbit(70, 835, 30));
        say(s, c, 8, CouplerPonder.px(8, 14.5, 8), true)
                .text("Each quarter turn carries a charged cassette across, faster the more FE crosses")
                .colored(PonderPalette.BLUE);

        // Troubleshooting
        say(s, c, 9, CouplerPonder.px(15.4, 3.75, 12.25), true)
                .text("A dropped shutter bares the striped target: a loop, power would circle back")
                .colored(PonderPalette.RED);
        say(s, c, 10, CouplerPonder.px(8, 15.0, 14.5), false)
                .text("Only our dock lifted: a power board has shed the export")
                .colored(PonderPalette.RED);

        c.until(s, 1165);
        // Hiding their dock at 1165 leaves the amber side with nothing connected for caption 11.
        // It is shown again at 1278 for caption 12.
        s.world().hideSection(util.select().position(theirs), Direction.NORTH);
        say(s, c, 11, CouplerPonder.px(4.5, 13.4, 1.25), false)
                .text("A dark lens: nothing is connected on that side")
                .colored(PonderPalette.RED);

        c.until(s, 1278);
        s.world().showSection(util.select().position(theirs), Direction.SOUTH);
        say(s, c, 12, CouplerPonder.px(8, 14.5, 8), false)
                .text("Back on, it carries again: the full cassette crosses toward their side")
                .colored(PonderPalette.GREEN);
        // Pads the scene out to 1401 so it does not end before drive and the last name tags
        // finish.
        c.until(s, 1401);
    }
}
