/*
 * Builds two Ponder guide scenes for the flight control computer, one for carded pairing and one
 * for Redstone Link pairing. Each method is a storyboard whose calls run in order, with idle ticks
 * separating the steps. Both scenes reveal the computer and force its VISUAL_STATE to OFF, then
 * switch it to STANDBY when the pairing items are shown going in and to ACTIVE at the payoff, so
 * the block's look follows the pairing. The carded scene spins a split-off propeller forward and
 * back. The linked scene lifts the whole build and lets it settle.
 */
package com.alsator.client;

import com.alsator.flight.block.FlightControlComputerBlock;
import com.alsator.registry.ModItems;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ponder scenes for the VCC guide page.
 */
public class VccScenes {

    /**
     * The VCC's whole job: spin propellers. Card the propeller, card its governor, carry both cards
     * in the VCC.
     */
    public static void vccOverview(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("vcc_overview", "VCC: it spins your propellers");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.74f);
        // The 9x9 plate, 0.74 scale and -1 offset match the Mk III scenes, so the two pages frame
        // the same layout alike.
        scene.setSceneOffsetY(-1);

        // A propeller on a bearing, driven by the motor through the governor's shaft line.
        BlockPos prop = util.grid().at(1, 2, 4), bear = util.grid().at(2, 2, 4),
                shaftA = util.grid().at(3, 2, 4), gov = util.grid().at(4, 2, 4),
                shaftB = util.grid().at(5, 2, 4), mot = util.grid().at(6, 2, 4),
                vcc = util.grid().at(4, 2, 5), seat = util.grid().at(6, 2, 5);
        // The layout matches the Mk III scenes' shaft line, with the VCC at (4,2,5) and an added
        // seat at (6,2,5) beside the motor.
        Selection deck = util.select().layer(1);
        // The engine selection leaves out the propeller, bearing and seat, so only the
        // motor-to-shaftA run turns at 32. The seat is part of craft and is revealed with it.
        Selection engine = CreateStatsPonderScenes.select(util, mot, shaftB, gov, shaftA);
        Selection craft = CreateStatsPonderScenes.select(util, prop, bear, shaftA, gov, shaftB, mot, seat);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(deck, Direction.UP);
        scene.idle(8);

        // The engine turns constantly. The propeller does not, until the VCC says so.
        scene.world().showSection(craft, Direction.DOWN);
        scene.world().setKineticSpeed(engine, 32f);
        scene.effects().rotationSpeedIndicator(gov);
        scene.idle(12);

        // Right after the reveal, the block is set to OFF without particles; until then it shows
        // whatever state the scene's build gives it.
        scene.world().showSection(util.select().position(vcc), Direction.SOUTH);
        // The VCC starts blank. It has to be carded before anything lights.
        scene.world().modifyBlock(vcc, s -> s.setValue(FlightControlComputerBlock.VISUAL_STATE,
                FlightControlComputerBlock.VisualState.OFF), false);
        scene.idle(8);

        CreateStatsPonderScenes.say(scene, util,
                "The engine spins, but the propeller stays parked until the VCC drives it", prop,
                PonderPalette.SLOW, 90);

        // The right-click hints show the Propeller Card on the propeller's west face and then the
        // Governor Card on top of the governor.
        scene.overlay().showControls(util.vector().blockSurface(prop, Direction.WEST), Pointing.LEFT, 50)
                .withItem(ModItems.PROPELLER_CARD.asStack()).rightClick();
        CreateStatsPonderScenes.say(scene, util, "Tap the propeller with the Propeller Card", prop,
                PonderPalette.INPUT, 80);

        scene.overlay().showControls(util.vector().topOf(gov), Pointing.DOWN, 50)
                .withItem(ModItems.GOVERNOR_CARD.asStack()).rightClick();
        CreateStatsPonderScenes.say(scene, util, "Tap its RPM Governor with the Governor Card", gov,
                PonderPalette.INPUT, 80);

        // Carry both cards to the VCC.
        scene.world().modifyBlock(vcc, s -> s.setValue(FlightControlComputerBlock.VISUAL_STATE,
                FlightControlComputerBlock.VisualState.STANDBY), false);
        // STANDBY is set just before the two cards are shown going in, 16 ticks apart.
        scene.overlay().showControls(util.vector().blockSurface(vcc, Direction.SOUTH), Pointing.UP, 45)
                .withItem(ModItems.PROPELLER_CARD.asStack());
        scene.idle(16);
        scene.overlay().showControls(util.vector().blockSurface(vcc, Direction.SOUTH), Pointing.UP, 45)
                .withItem(ModItems.GOVERNOR_CARD.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "Drop both cards into the VCC, now they are a pair", vcc, PonderPalette.GREEN, 90);

        // The payoff: the propeller now turns under the VCC's control, not the engine's.
        scene.world().modifyBlock(vcc, s -> s.setValue(FlightControlComputerBlock.VISUAL_STATE,
                FlightControlComputerBlock.VisualState.ACTIVE), false);
        // As in the Mk III scene, the propeller is split off and turned 3 * 600 = 1800 degrees,
        // which is five turns over 100 ticks, while the VCC shows ACTIVE.
        ElementLink<WorldSectionElement> blades = scene.world().makeSectionIndependent(
                util.select().position(prop));
        scene.world().rotateSection(blades, 3 * 600, 0, 0, 100);
        scene.effects().indicateSuccess(vcc);
        // new AABB(prop) covers x 1..2, y 2..3, z 4..5, and new AABB(vcc) covers x 4..5, y 2..3, z
        // 5..6. minmax joins them into x 1..5, y 2..3, z 4..6, tying the two blocks together for
        // 70 ticks, with prop as the outline's key.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, prop,
                new AABB(prop).minmax(new AABB(vcc)), 70);
        CreateStatsPonderScenes.say(scene, util,
                "Now the VCC spins that propeller for you", prop, PonderPalette.GREEN, 85);

        // Reverse on command, the point of carding the governor too.
        scene.world().rotateSection(blades, -3 * 360, 0, 0, 70);
        // Just before this, -3 * 360 turns the blades back 1080 degrees over 70 ticks.
        CreateStatsPonderScenes.say(scene, util,
                "It sets the exact speed, forward or reverse, on command", prop, PonderPalette.BLUE, 85);
        // Turning forward 1080 degrees over 60 ticks brings the net rotation back to 1800 degrees,
        // a whole number of turns.
        scene.world().rotateSection(blades, 3 * 360, 0, 0, 60);
        scene.idle(12);

        scene.effects().indicateSuccess(vcc);
    }

    /**
     * Linked mode: no cards, the VCC speaks Redstone Link frequencies. Commands the burner by
     * radio, and the whole craft lifts with it.
     */
    public static void vccLinked(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("vcc_linked", "VCC Linked Mode: pair with Redstone Links");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1);

        // The burner is at (4,2,3) and the VCC three blocks south at (4,2,6). domeTop sits three
        // blocks above the burner.
        BlockPos burner = util.grid().at(4, 2, 3), vcc = util.grid().at(4, 2, 6),
                domeTop = util.grid().at(4, 5, 3);
        Selection deck = util.select().layer(1);
        Selection burnerSel = util.select().position(burner);
        // canopy is the 3x3 slab at y=4 from (3,4,2) to (5,4,4), centred over the burner, plus the
        // single domeTop block at y=5.
        Selection canopy = util.select().fromTo(3, 4, 2, 5, 4, 4).add(util.select().position(domeTop));
        Selection vccSel = util.select().position(vcc);
        // craft covers every layer from y=1 up, so the deck, burner, canopy and VCC all move as
        // one element in the payoff.
        Selection craft = util.select().layersFrom(1);

        ItemStack link = CreateStatsPonderScenes.stack("create:redstone_link"),
                controller = CreateStatsPonderScenes.stack("create:linked_controller");

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(deck, Direction.UP);
        scene.idle(8);
        scene.world().showSection(burnerSel, Direction.DOWN);
        scene.idle(6);
        scene.world().showSection(canopy, Direction.DOWN);
        scene.idle(8);
        scene.world().showSection(vccSel, Direction.SOUTH);
        // The burner and canopy are revealed before the VCC, which then starts at OFF just like in
        // the carded scene.
        scene.world().modifyBlock(vcc, s -> s.setValue(FlightControlComputerBlock.VISUAL_STATE,
                FlightControlComputerBlock.VisualState.OFF), false);
        scene.idle(8);

        CreateStatsPonderScenes.say(scene, util,
                "Not every device wants a card, some pair by Redstone Link", vcc, PonderPalette.BLUE, 90);

        // The Redstone Link hint targets the burner's west face.
        scene.overlay().showControls(util.vector().blockSurface(burner, Direction.WEST), Pointing.LEFT, 50)
                .withItem(link).rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "Set a Redstone Link on the burner and choose a frequency", burner, PonderPalette.INPUT, 85);

        // Two items hang above the burner with zero velocity, showing the link's two-item
        // frequency: redstone 0.22 to the west at 0.55 up, and a clock 0.22 to the east a little
        // higher, at 0.7.
        scene.world().createItemEntity(util.vector().topOf(burner).add(-0.22, 0.55, 0.0), Vec3.ZERO,
                new ItemStack(Items.REDSTONE));
        scene.world().createItemEntity(util.vector().topOf(burner).add(0.22, 0.7, 0.0), Vec3.ZERO,
                new ItemStack(Items.CLOCK));
        scene.idle(18);

        // STANDBY comes on as the matching link is shown going into the VCC's south face.
        scene.world().modifyBlock(vcc, s -> s.setValue(FlightControlComputerBlock.VISUAL_STATE,
                FlightControlComputerBlock.VisualState.STANDBY), false);
        scene.overlay().showControls(util.vector().blockSurface(vcc, Direction.SOUTH), Pointing.UP, 45)
                .withItem(link);
        CreateStatsPonderScenes.say(scene, util,
                "Drop a matching Link into the VCC, same frequency, now they are paired", vcc,
                PonderPalette.GREEN, 95);

        scene.idle(8);
        // ACTIVE is set after an 8-tick pause, and redstone indicators then fire on both ends of
        // the pair.
        scene.world().modifyBlock(vcc, s -> s.setValue(FlightControlComputerBlock.VISUAL_STATE,
                FlightControlComputerBlock.VisualState.ACTIVE), false);
        scene.effects().indicateRedstone(vcc);
        // new AABB(vcc) covers z 6..7 and new AABB(burner) covers z 3..4, so minmax gives x 4..5,
        // y 2..3, z 3..7. The box spans both blocks and the gap between them for 75 ticks.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, burner,
                new AABB(vcc).minmax(new AABB(burner)), 75);
        scene.effects().indicateRedstone(burner);
        CreateStatsPonderScenes.say(scene, util,
                "The VCC throttles the burner by radio, a clean 0 to 15 signal", burner,
                PonderPalette.OUTPUT, 95);

        // The Linked Controller hint points right at the VCC's south face, and the same pair of
        // redstone indicators repeats to show the links firing again.
        scene.overlay().showControls(util.vector().blockSurface(vcc, Direction.SOUTH), Pointing.RIGHT, 50)
                .withItem(controller).rightClick();
        scene.effects().indicateRedstone(vcc);
        scene.effects().indicateRedstone(burner);
        CreateStatsPonderScenes.say(scene, util,
                "Or a Linked Controller drives those links from across the build", vcc,
                PonderPalette.GREEN, 90);

        // The payoff: throttle the burner up and the whole craft rises.
        ElementLink<WorldSectionElement> craftLink = scene.world().makeSectionIndependent(craft);
        CreateStatsPonderScenes.say(scene, util,
                "Heat builds and the whole craft lifts, linked, never carded", burner,
                PonderPalette.GREEN, 95);
        // The whole craft rises 1.4 blocks over 60 ticks and holds for 64. The later drop of 1.0
        // over 55 ticks leaves it 0.4 blocks above where it started, which is the hover the text
        // describes.
        scene.world().moveSection(craftLink, new Vec3(0, 1.4, 0), 60);
        scene.effects().indicateSuccess(burner);
        scene.idle(64);
        scene.world().moveSection(craftLink, new Vec3(0, -1.0, 0), 55);
        CreateStatsPonderScenes.say(scene, util,
                "Ease the command down and the link relaxes the burner; it settles to a hover", domeTop,
                PonderPalette.BLUE, 95);
        scene.idle(8);
        // The closing success mark goes on the VCC, after the one on the burner during the climb.
        scene.effects().indicateSuccess(vcc);
    }
}
