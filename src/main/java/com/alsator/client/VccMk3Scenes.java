/*
 * Builds two Ponder guide scenes for the VCC Mk III console on a shared layout: a shaft line along
 * x at y=2, z=4, running from the propeller in the west to the motor in the east, with the console
 * one block south of the governor. The position helpers return those fixed grid points, and
 * placeMk3 writes the console block into the scene world before either scene reveals it. The
 * overview scene reveals the deck and the craft, spins only the engine run, and walks through the
 * card taps and the rack text. It then splits the propeller off and spins it on its own. The
 * avionics scene reveals only the deck and the console, then runs a sequence of text callouts
 * through the shared say helper.
 */
package com.alsator.client;

import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.vccmk3.VccMk3Block;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Ponder scenes for the VCC Mk III guide page.
 */
public class VccMk3Scenes {

    // ----- shared coordinates (x = east, y = up, z = south) -----
    private static BlockPos propeller(SceneBuildingUtil u) { return u.grid().at(1, 2, 4); }
    /**
     * Together with shaftA at x=3 and shaftB at x=5, declared in the overview scene, these
     * positions fill x=1 through x=6 in one straight line at y=2, z=4.
     */
    private static BlockPos bearing(SceneBuildingUtil u)   { return u.grid().at(2, 2, 4); }
    private static BlockPos governor(SceneBuildingUtil u)  { return u.grid().at(4, 2, 4); }
    private static BlockPos motor(SceneBuildingUtil u)     { return u.grid().at(6, 2, 4); }
    /**
     * The console sits at z=5, one block south of the governor, beside the shaft line rather than
     * on it.
     */
    private static BlockPos console(SceneBuildingUtil u)   { return u.grid().at(4, 2, 5); }

    private static void placeMk3(CreateSceneBuilder scene, SceneBuildingUtil u) {
        // The final false suppresses placement particles. Callers run this before showSection on
        // the console position, so the block that slides in is the Mk III facing south.
        scene.world().setBlock(console(u),
                ModBlocks.VCC_MK3.get().defaultBlockState().setValue(VccMk3Block.FACING, Direction.SOUTH),
                false);
    }

    /**
     * The Mk3 is the cockpit: it commands the craft's propellers, but nothing turns until the
     * propeller and governor cards are in its rack.
     */
    public static void vccMk3Overview(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("vcc_mk3_overview", "VCC Mk III: commanding a craft");
        // The 9x9 plate, the 0.74 scale and the -1 vertical offset together frame the six-block
        // shaft line and the console in front of it.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.74f);
        scene.setSceneOffsetY(-1);

        BlockPos prop = propeller(util), bear = bearing(util), shaftA = util.grid().at(3, 2, 4),
                gov = governor(util), shaftB = util.grid().at(5, 2, 4), mot = motor(util),
                consl = console(util);
        // Layer 1 is the deck directly beneath the y=2 shaft line.
        Selection deck = util.select().layer(1);
        // engine leaves out the propeller and bearing, so the kinetic speed set below turns only
        // the motor-to-shaftA run. The propeller stays still, as the narration says.
        Selection engine = CreateStatsPonderScenes.select(util, mot, shaftB, gov, shaftA);
        Selection craft = CreateStatsPonderScenes.select(util, prop, bear, shaftA, gov, shaftB, mot);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(deck, Direction.UP);
        scene.idle(8);

        // The engine is turning from the word go. Propellers: frozen.
        scene.world().showSection(craft, Direction.DOWN);
        // The speed of 32 is what the rotation indicator on the governor displays.
        scene.world().setKineticSpeed(engine, 32f);
        scene.effects().rotationSpeedIndicator(gov);
        scene.idle(12);

        // The console is written and revealed only after the craft is on screen, so it arrives
        // from the south as a separate step.
        placeMk3(scene, util);
        scene.world().showSection(util.select().position(consl), Direction.SOUTH);
        scene.idle(10);
        scene.overlay().showControls(util.vector().blockSurface(consl, Direction.SOUTH), Pointing.UP, 45)
                .withItem(ModBlocks.VCC_MK3.asStack());

        CreateStatsPonderScenes.say(scene, util,
                "The VCC Mk III is the cockpit. It commands hardware, it does not replace it",
                consl, PonderPalette.BLUE, 90);
        CreateStatsPonderScenes.say(scene, util,
                "The engine already turns, but the propeller stays parked until the console drives it",
                prop, PonderPalette.SLOW, 90);

        // Each propeller is commanded through the RPM governor in its own shaft.
        CreateStatsPonderScenes.say(scene, util,
                "Every propeller needs an RPM Governor in the shaft that turns it. Nothing is commanded from a distance",
                gov, PonderPalette.GREEN, 100);
        // These two right-click hints show the taps one rack row needs: the Propeller Card on the
        // propeller's west face, then the Governor Card on top of the governor.
        scene.overlay().showControls(util.vector().blockSurface(prop, Direction.WEST), Pointing.LEFT, 50)
                .withItem(ModItems.PROPELLER_CARD.asStack()).rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "Tap the propeller with a Propeller Card", prop, PonderPalette.INPUT, 80);
        scene.overlay().showControls(util.vector().topOf(gov), Pointing.DOWN, 50)
                .withItem(ModItems.GOVERNOR_CARD.asStack()).rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "Tap its governor with a Governor Card", gov, PonderPalette.INPUT, 80);

        // Both cards are shown going into the console one after the other, 16 idle ticks apart,
        // before the rack text.
        scene.overlay().showControls(util.vector().blockSurface(consl, Direction.SOUTH), Pointing.UP, 45)
                .withItem(ModItems.PROPELLER_CARD.asStack());
        scene.idle(16);
        scene.overlay().showControls(util.vector().blockSurface(consl, Direction.SOUTH), Pointing.UP, 45)
                .withItem(ModItems.GOVERNOR_CARD.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "Drop both cards into one row of the console's rack. That row is now one piece of hardware",
                consl, PonderPalette.GREEN, 100);
        CreateStatsPonderScenes.say(scene, util,
                "If a row is incomplete the console names the missing card and what to do. It never quietly ignores a row",
                consl, PonderPalette.RED, 100);

        // The payoff: the propeller turns under the console's command.
        ElementLink<WorldSectionElement> blades =
                scene.world().makeSectionIndependent(util.select().position(prop));
        // The propeller block is first split into its own element, so only it rotates while the
        // engine keeps its kinetic speed. 3 * 600 = 1800 degrees around x is five full turns over
        // 100 ticks.
        scene.world().rotateSection(blades, 3 * 600, 0, 0, 100);

        CreateStatsPonderScenes.say(scene, util,
                "Open RIG and click the part of the craft that propeller is. That is the whole setup",
                consl, PonderPalette.OUTPUT, 100);
    }

    /**
     * Every reading the console shows is labelled as measured by a sensor or estimated, and
     * missing readings are shown as missing.
     */
    public static void vccMk3Avionics(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("vcc_mk3_avionics", "VCC Mk III: measured, or estimated");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.74f);
        scene.setSceneOffsetY(-1);

        // This scene reuses the shared positions but reveals only the deck and the console; the
        // shaft line is not shown.
        BlockPos consl = console(util), prop = propeller(util);
        Selection deck = util.select().layer(1);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(deck, Direction.UP);
        scene.idle(8);
        // This is the same placement step as the overview scene: write the block, then reveal it
        // from the south.
        placeMk3(scene, util);
        scene.world().showSection(util.select().position(consl), Direction.SOUTH);
        scene.idle(10);

        // From here the scene is text only. Each callout is anchored at the console, except the
        // air-pressure note, which points at the propeller position.
        CreateStatsPonderScenes.say(scene, util,
                "The console finds the sensors on your craft by itself", consl, PonderPalette.BLUE, 80);
        CreateStatsPonderScenes.say(scene, util,
                "A Gimbal Sensor gives it attitude, an Altitude Sensor gives it height and air pressure, "
                        + "a Velocity Sensor gives it speed", consl, PonderPalette.GREEN, 110);
        CreateStatsPonderScenes.say(scene, util,
                "Every reading is badged. SENS means it came from an instrument you built", consl,
                PonderPalette.OUTPUT, 90);
        CreateStatsPonderScenes.say(scene, util,
                "DERV means no sensor provides it, so the number is estimated from physics instead", consl,
                PonderPalette.MEDIUM, 90);
        CreateStatsPonderScenes.say(scene, util,
                "Dashes mean there is no reading at all. The console will never invent one", consl,
                PonderPalette.RED, 90);
        CreateStatsPonderScenes.say(scene, util,
                "An altimeter also reveals air pressure, which is why thrust fades as you climb", prop,
                PonderPalette.WHITE, 100);
        CreateStatsPonderScenes.say(scene, util,
                "Pin the HUD from the console header to keep your instruments while you fly", consl,
                PonderPalette.BLUE, 90);
    }
}
