/*
 * Builds three Ponder tutorial scenes: one for the Announcement Computer, one for the cabinet
 * speaker and one for the Horn Megaphone. Each public guide method wraps the given SceneBuilder in
 * a CreateSceneBuilder, then sets the title, a 9-wide base plate, zoom and offset, and empties the
 * stage above the floor. It then places and reveals blocks in a set order. Text beats, pulses and
 * coverage shapes are interleaved with idle calls, so the order of calls is the order on screen.
 * The private helpers build block states and push temporary NBT overrides into the computer and
 * speaker block entities through PonderFx.liveState, which makes lamps and speaking states show
 * without any real logic running.
 */
package com.alsator.client;

import com.alsator.block.AnnouncementComputerBlock;
import com.alsator.block.CableBlock;
import com.alsator.block.PaSpeakerBlock;
import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.PaSpeakerBE;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import com.tterrag.registrate.util.entry.BlockEntry;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The PA machines' Ponder pages, built from the shared {@link PonderFx} helpers.
 */
public class PaScenes {

    // Scene-scale coverage shapes: the cabinet's disc reaches sixty four blocks
    // out and eight up and down, the horn's half as far at the same height.
    private static final double R_CABINET = 2.7;
    /**
     * 1.35 is exactly half of R_CABINET's 2.7, which matches the 32-against-64 reach the megaphone
     * page states; the soundPulse calls below also pass 1.35 as a literal.
     */
    private static final double R_HORN = 1.35;
    /**
     * Both the cabinet and horn coverage shapes share this one height, so the megaphone page
     * differs only in radius; the soundPulse calls repeat 0.45 as a literal.
     */
    private static final double H_DISC = 0.45;
    // Half-height of the ball the second page starts from.
    private static final double H_SPHERE = 2.7;

    /**
     * Replaces every block from layer 1 upward with air, without particles, leaving only the floor
     * layer; each guide calls this before showBase so nothing from the schematic shows through.
     */
    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
    }

    /** Sets a block without placement particles. */
    private static void put(CreateSceneBuilder scene, BlockPos pos, BlockState state) {
        scene.world().setBlock(pos, state, false);
    }

    /** Sets a block with placement particles. */
    private static void place(CreateSceneBuilder scene, BlockPos pos, BlockState state) {
        scene.world().setBlock(pos, state, true);
    }

    /**
     * Polished andesite serves as the filler block for posts, walls and the roof in every scene.
     */
    private static BlockState stone() {
        return Blocks.POLISHED_ANDESITE.defaultBlockState();
    }

    /**
     * Starts from the surface cable's default state and switches on the face property for each
     * direction given; with no arguments it returns the default state unchanged, and
     * cable(Direction.UP) sets only the UP face.
     */
    private static BlockState cable(Direction... faces) {
        BlockState state = ModBlocks.SURFACE_CABLE.getDefaultState();
        for (Direction face : faces) {
            state = state.setValue(CableBlock.faceProperty(face), true);
        }
        return state;
    }

    /**
     * Both speaker kinds share PaSpeakerBlock.FACING, which here holds the face the block is
     * mounted on, so the same helper builds cabinets and horns.
     */
    private static BlockState speaker(BlockEntry<PaSpeakerBlock> kind,
            Direction mountedOn) {
        return kind.getDefaultState().setValue(PaSpeakerBlock.FACING, mountedOn);
    }

    /** Shows the computer powered, speaking or not, at the given severity for a while. */
    private static void brainState(CreateSceneBuilder scene, BlockPos pos, boolean speaking, String severity, int ticks) {
        // Powered is forced to true on every call; callers pass severities "normal", "notice" and
        // "warning" under the "Worst" key, and the tick count is passed straight to liveState.
        PonderFx.liveState(scene, pos, AnnouncementComputerBE.class, tag -> {
            tag.putBoolean("Powered", true);
            tag.putBoolean("Speaking", speaking);
            tag.putString("Worst", severity);
        }, ticks);
    }

    /** Shows a speaker's power, pairing and speaking state for a while. */
    private static void speakerState(CreateSceneBuilder scene, BlockPos pos, boolean powered,
            boolean linked, boolean talking, int ticks) {
        PonderFx.liveState(scene, pos, PaSpeakerBE.class, tag -> {
            tag.putBoolean("Powered", powered);
            tag.putBoolean("Linked", linked);
            // The speaker's Speaking tag is an int rather than a boolean: talking maps to 6 and
            // silence to 0; the handover calls use the same "Speaking" key on PaSpeakerBE.
            tag.putInt("Speaking", talking ? 6 : 0);
        }, ticks);
    }

    /**
     * Shows the computer taking readings from panels and alarms, then being heard first on its own
     * and then through a wired megaphone.
     */
    public static void announcementComputerGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("announcement_computer", "Announcement Computer: the voice of the base");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // The main row runs along z = 4: furnace at x 1, panel at x 2, computer at x 4, two cables
        // at x 5 and 6, and a post at x 7 with the horn on top. The alarm sits off the row at (2,
        // 1, 6).
        BlockPos brain = util.grid().at(4, 1, 4);
        BlockPos panel = util.grid().at(2, 1, 4);
        BlockPos engine = util.grid().at(1, 1, 4);
        BlockPos alarm = util.grid().at(2, 1, 6);
        BlockPos run1 = util.grid().at(5, 1, 4);
        BlockPos run2 = util.grid().at(6, 1, 4);
        BlockPos post = util.grid().at(7, 1, 4);
        BlockPos horn = util.grid().at(7, 2, 4);

        CreateStatsPonderScenes.showBase(scene, util);
        place(scene, brain, ModBlocks.ANNOUNCEMENT_COMPUTER.getDefaultState()
                .setValue(AnnouncementComputerBlock.FACING, Direction.SOUTH));
        scene.world().showSection(util.select().position(brain), Direction.DOWN);
        scene.idle(12);
        // The 900-tick override keeps the computer lit, powered and silent through the intro;
        // later brainState calls replace the severity as the story moves on.
        brainState(scene, brain, false, "normal", 900);
        scene.overlay().showControls(util.vector().blockSurface(brain, Direction.SOUTH),
                Pointing.RIGHT, 60).withItem(ModBlocks.ANNOUNCEMENT_COMPUTER.asStack());
        PonderFx.beat(scene, util, "The Announcement Computer says your readings out loud", brain,
                PonderPalette.WHITE, 70);

        // The machine needs something to read and something to announce off.
        place(scene, engine, Blocks.FURNACE.defaultBlockState());
        scene.idle(4);
        place(scene, panel, ModBlocks.STATS_DISPLAY_PANEL.getDefaultState());
        PonderFx.reveal(scene, util, Direction.DOWN, 5, engine, panel);
        scene.idle(6);
        PonderFx.beat(scene, util, "It does not search the world for machines", brain,
                PonderPalette.RED, 65);
        // The pulse path runs through (3, 1, 4), an empty cell between panel and computer, so it
        // travels straight along the row; no block is placed there.
        PonderFx.energyPulse(scene, PonderPalette.INPUT, "catalog",
                List.of(engine, panel, util.grid().at(3, 1, 4), brain), 4);
        scene.idle(20);
        PonderFx.beat(scene, util, "It reads the Display Panels in reach, and offers what they already publish",
                panel, PonderPalette.INPUT, 90);
        PonderFx.aside(scene, util, "So the list is one you built, with your names and your history", panel,
                PonderPalette.INPUT, 80);

        place(scene, alarm, ModBlocks.STATS_ALARM.getDefaultState());
        scene.world().showSection(util.select().position(alarm), Direction.DOWN);
        scene.idle(8);
        scene.effects().indicateRedstone(alarm);
        // Raising the severity to "notice" here ties the computer's display to the alarm that has
        // just appeared.
        brainState(scene, brain, false, "notice", 300);
        PonderFx.beatOutlined(scene, util, "Alarms you have already set up are offered too",
                util.select().position(alarm), alarm, PonderPalette.OUTPUT, 80);
        // The waypoints (3, 1, 6) and (4, 1, 5) are empty cells that bend the pulse from the
        // off-row alarm back to the computer.
        PonderFx.energyPulse(scene, PonderPalette.GREEN, "adopt",
                List.of(alarm, util.grid().at(3, 1, 6), util.grid().at(4, 1, 5), brain), 4);
        scene.idle(18);
        PonderFx.aside(scene, util, "One button adopts them all, limits and directions included", brain,
                PonderPalette.GREEN, 85);
        PonderFx.aside(scene, util, "An adopted alert follows its panel, so the two can never disagree", panel,
                PonderPalette.GREEN, 90);

        PonderFx.look(scene, brain);
        brainState(scene, brain, true, "warning", 220);
        // On its own, the computer is heard only around itself.
        PonderFx.soundPulse(scene, "brainVoice", brain, 1.4850000000000003, 0.45, PonderPalette.OUTPUT, 26, 150);
        PonderFx.beat(scene, util, "On its own, it is heard where it stands", brain, PonderPalette.OUTPUT, 80);

        // Both cables carry only the UP face and bridge x 5 to 6 between the computer and the post
        // under the horn.
        place(scene, run1, cable(Direction.UP));
        place(scene, run2, cable(Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 4, run1, run2);
        put(scene, post, stone());
        place(scene, horn, speaker(ModBlocks.PA_MEGAPHONE, Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, post, horn);
        scene.idle(8);
        // The relay path goes computer, cable, cable, horn; it skips the stone post under the
        // horn.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, "relay", List.of(brain, run1, run2, horn), 5);
        scene.idle(24);
        // The computer and the horn are set to speaking with equal 200-tick overrides, so both
        // show active while the horn's pulse plays.
        brainState(scene, brain, true, "warning", 200);
        speakerState(scene, horn, true, true, true, 200);
        PonderFx.soundPulse(scene, "hornVoice", horn, 1.35, 0.45, PonderPalette.OUTPUT, 22, 200);
        PonderFx.beat(scene, util, "Wire speakers onto its circuit and they carry it across the base",
                horn, PonderPalette.OUTPUT, 90);
        PonderFx.aside(scene, util, "Each listener hears it from the speaker nearest them", horn,
                PonderPalette.WHITE, 80);
        scene.effects().indicateSuccess(brain);
        scene.idle(14);
    }

    /**
     * Shows the cabinet speaker going from unpaired to paired. It then contrasts a ball-shaped
     * range with the real flat disc, and has a parrot walk between two speakers to show that the
     * nearest one speaks.
     */
    public static void paSpeakerGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("pa_speaker", "Announcement Speaker: how far a voice carries");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.58f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // The speaker hangs on the east face of wallHigh, so it is mounted EAST at x 4. The
        // computer and cables sit off the main row at z 5 to 6. listener has no block and only
        // anchors text.
        BlockPos wallLow = util.grid().at(3, 1, 4);
        BlockPos wallHigh = util.grid().at(3, 2, 4);
        BlockPos speaker = util.grid().at(4, 2, 4);
        BlockPos brain = util.grid().at(1, 1, 6);
        BlockPos run1 = util.grid().at(2, 1, 6);
        BlockPos run2 = util.grid().at(3, 1, 5);
        BlockPos far = util.grid().at(7, 2, 4);
        BlockPos farPost = util.grid().at(7, 1, 4);
        BlockPos listener = util.grid().at(5, 1, 4);

        // Groups the two cable cells so the pairing beat can outline the whole circuit at once.
        Selection run = CreateStatsPonderScenes.select(util, run1, run2);

        // A roof over the front of the stage, so the speaker hangs indoors.
        CreateStatsPonderScenes.showBase(scene, util);
        // Fills a 7 by 3 roof at y 4 (x 1 to 7, z 3 to 5), 21 stone blocks placed hidden and
        // revealed later as one section after the wall and speaker.
        for (int x = 1; x <= 7; x++) {
            for (int z = 3; z <= 5; z++) {
                put(scene, util.grid().at(x, 4, z), stone());
            }
        }
        put(scene, wallLow, stone());
        put(scene, wallHigh, stone());
        place(scene, speaker, speaker(ModBlocks.PA_SPEAKER, Direction.EAST));
        scene.world().showSection(CreateStatsPonderScenes.select(util, wallLow, wallHigh, speaker),
                Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().fromTo(1, 4, 3, 7, 4, 5), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(speaker, Direction.EAST),
                Pointing.LEFT, 60).withItem(ModBlocks.PA_SPEAKER.asStack());
        PonderFx.beat(scene, util, "An Announcement Speaker hangs on any surface", speaker,
                PonderPalette.WHITE, 65);

        // Unpaired: powered, but the lamp is amber.
        speakerState(scene, speaker, true, false, false, 190);
        scene.idle(10);
        PonderFx.beat(scene, util, "Powered, but its lamp is amber", speaker, PonderPalette.RED, 70);
        PonderFx.aside(scene, util, "Amber means it is wired to nothing that talks", speaker,
                PonderPalette.RED, 75);

        place(scene, brain, ModBlocks.ANNOUNCEMENT_COMPUTER.getDefaultState()
                .setValue(AnnouncementComputerBlock.FACING, Direction.SOUTH));
        scene.world().showSection(util.select().position(brain), Direction.DOWN);
        // This 1200-tick override is long enough to keep the computer powered and idle for the
        // rest of the scene.
        brainState(scene, brain, false, "normal", 1200);
        scene.idle(8);
        place(scene, run1, cable(Direction.UP));
        place(scene, run2, cable(Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, run1, run2);
        PonderFx.energyPulse(scene, PonderPalette.INPUT, "pair", List.of(brain, run1, run2, speaker), 5);
        scene.idle(24);
        // Linked is switched on only after the pair pulse and the 24-tick idle, so the lamp turns
        // green as the pulse arrives.
        speakerState(scene, speaker, true, true, false, 700);
        scene.effects().indicateSuccess(speaker);

        PonderFx.beatOutlined(scene, util, "The circuit is the pairing. Green, and there is nothing else to set",
                run, speaker, PonderPalette.GREEN, 95);
        PonderFx.aside(scene, util, "Both blocks need power anyway, so the cable that feeds them joins them",
                run2, PonderPalette.GREEN, 85);

        // The ball first, then the flat disc the range really is.
        PonderFx.look(scene, speaker);
        // The wrong shape uses H_SPHERE, equal to R_CABINET at 2.7, so its height matches its
        // radius and it reads as a ball. The right shape below keeps the radius but uses H_DISC.
        PonderFx.coverage(scene, "wrong", speaker, R_CABINET, H_SPHERE, PonderPalette.RED, 12, 170);
        PonderFx.beat(scene, util, "Range is not a ball around the speaker", speaker, PonderPalette.RED, 75);
        PonderFx.aside(scene, util, "That would be heard through the ceiling and out on the roof", speaker,
                PonderPalette.RED, 80);
        PonderFx.coverage(scene, "right", speaker, R_CABINET, H_DISC, PonderPalette.GREEN, 10, 210);
        scene.effects().indicateSuccess(speaker);
        PonderFx.beat(scene, util, "It is a flat disc: sixty four blocks out, eight up and eight down", speaker,
                PonderPalette.GREEN, 95);
        PonderFx.aside(scene, util, "Sound runs along the floor it is on, so coverage does too", speaker,
                PonderPalette.GREEN, 80);

        put(scene, farPost, stone());
        place(scene, far, speaker(ModBlocks.PA_SPEAKER, Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, farPost, far);
        speakerState(scene, far, true, true, false, 120);
        scene.idle(10);
        PonderFx.beat(scene, util, "Two speakers can cover one room", listener, PonderPalette.WHITE, 70);

        // A parrot walks from one speaker to the other; the nearest one carries the voice.
        Vec3 walkFrom = util.vector().topOf(util.grid().at(4, 1, 4));
        Vec3 walkTo = walkFrom.add(2.8, 0.0, 0.0);
        ElementLink<ParrotElement> birb = scene.special().createBirb(walkFrom,
                ParrotPose.FacePointOfInterestPose::new);
        scene.idle(12);

        // Passing the same point as start and end holds the listener still beside the near speaker
        // for 110 ticks while earshot and handover mark it as the active one.
        PonderFx.earshot(scene, "arb", walkFrom, List.of(speaker, far), PonderPalette.OUTPUT, 110);
        PonderFx.handover(scene, walkFrom, walkFrom, List.of(speaker, far), PaSpeakerBE.class, "Speaking", 110);
        PonderFx.soundPulse(scene, "near", speaker, 1.35, 0.45, PonderPalette.OUTPUT, 24, 110);
        PonderFx.beat(scene, util, "Only the nearest carries it, so the voice comes from where you are",
                listener, PonderPalette.OUTPUT, 90);

        PonderFx.look(scene, far);
        // The parrot moves by walkTo minus walkFrom, (2.8, 0, 0), over 70 ticks. The earshot and
        // handover calls get the same start, end and 70 ticks so they track the walk. The
        // following 74-tick idle outlasts the move before the hold at walkTo begins.
        scene.special().moveParrot(birb, walkTo.subtract(walkFrom), 70);
        PonderFx.earshot(scene, "arb", walkFrom, walkTo, List.of(speaker, far), PonderPalette.OUTPUT, 70);
        PonderFx.handover(scene, walkFrom, walkTo, List.of(speaker, far), PaSpeakerBE.class, "Speaking", 70);
        scene.idle(74);
        PonderFx.earshot(scene, "arb", walkTo, List.of(speaker, far), PonderPalette.OUTPUT, 120);
        PonderFx.handover(scene, walkTo, walkTo, List.of(speaker, far), PaSpeakerBE.class, "Speaking", 120);
        PonderFx.soundPulse(scene, "handoff", far, 1.35, 0.45, PonderPalette.OUTPUT, 24, 120);
        PonderFx.beat(scene, util, "Walk across the room and the announcement follows you", far,
                PonderPalette.OUTPUT, 95);

        // Settle: both lamps green, nothing speaking.
        speakerState(scene, speaker, true, true, false, 40);
        speakerState(scene, far, true, true, false, 40);
        scene.idle(24);
    }

    /**
     * Shows the horn next to a cabinet: the same pairing, half the radius, the same height, then
     * the horn speaking.
     */
    public static void paMegaphoneGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("pa_megaphone", "Horn Megaphone: aimed, not flooded");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.58f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // The horn and the cabinet each stand UP on a stone post, four blocks apart along z = 4,
        // so their coverage discs can be compared side by side.
        BlockPos hornPost = util.grid().at(2, 1, 4);
        BlockPos horn = util.grid().at(2, 2, 4);
        BlockPos cabPost = util.grid().at(6, 1, 4);
        BlockPos cabinet = util.grid().at(6, 2, 4);

        CreateStatsPonderScenes.showBase(scene, util);
        put(scene, hornPost, stone());
        place(scene, horn, speaker(ModBlocks.PA_MEGAPHONE, Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, hornPost, horn);
        scene.idle(8);

        scene.overlay().showControls(util.vector().blockSurface(horn, Direction.SOUTH),
                Pointing.DOWN, 60).withItem(ModBlocks.PA_MEGAPHONE.asStack());
        PonderFx.beat(scene, util, "The Horn Megaphone mounts on any face and points out of it", horn,
                PonderPalette.WHITE, 75);

        // Powered and paired, but idle.
        speakerState(scene, horn, true, true, false, 620);
        PonderFx.aside(scene, util, "It joins a computer the same way the cabinet does: one shared circuit",
                horn, PonderPalette.INPUT, 80);

        put(scene, cabPost, stone());
        place(scene, cabinet, speaker(ModBlocks.PA_SPEAKER, Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, cabPost, cabinet);
        speakerState(scene, cabinet, true, true, false, 430);
        scene.idle(10);

        // 64 against 32, same height.
        PonderFx.coverage(scene, "cab", cabinet, R_CABINET, H_DISC, PonderPalette.MEDIUM, 12, 380);
        PonderFx.beat(scene, util, "The cabinet is heard sixty four blocks out", cabinet,
                PonderPalette.MEDIUM, 75);
        PonderFx.coverage(scene, "horn", horn, R_HORN, H_DISC, PonderPalette.OUTPUT, 10, 290);
        PonderFx.beat(scene, util, "The horn, thirty two. Half the reach, and more power to hold it",
                horn, PonderPalette.OUTPUT, 90);
        PonderFx.aside(scene, util, "Both are eight blocks tall either way. Only the radius differs",
                horn, PonderPalette.WHITE, 80);
        PonderFx.beat(scene, util, "Loud in one yard, and silent one building over", horn,
                PonderPalette.OUTPUT, 85);

        PonderFx.look(scene, horn);
        // Talking is turned on for 190 ticks, the same length as the soundPulse that follows, so
        // the lit mouth and the pulse run together.
        speakerState(scene, horn, true, true, true, 190);
        PonderFx.soundPulse(scene, "hornOut", horn, 1.35, 0.45, PonderPalette.OUTPUT, 20, 190);
        PonderFx.beat(scene, util,
                "A pilot light sits at the bottom of the throat, and the whole mouth lights while it speaks",
                horn, PonderPalette.GREEN, 100);
        scene.effects().indicateSuccess(horn);
        scene.idle(16);
    }
}
