package com.alsator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderSceneBuilder;
import net.createmod.ponder.foundation.PonderSceneBuildingUtil;
import net.createmod.ponder.foundation.PonderStoryBoardEntry;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

import standin.Loader;

/**
 * Aerial Ponder scenes: with Aeronautics and Simulated loaded the plugin adds the three VCC Mk4 Aerial
 * storyboards, and each builds a titled scene of its own id and plays its whole schedule.
 */
@Tag("client")
class AerialPonderScenesTest {

    @BeforeAll
    static void startClientWithBothFlightMods() {
        System.setProperty("standin.mods", "aeronautics,simulated");
        assertEquals(List.of(), Loader.start(true).failures);
    }

    @Test
    void theThreeAerialStoryboardsBuildAndPlayTitledScenes() {
        List<PonderStoryBoardEntry> boards = PonderIndex.getSceneRegistry()
                .getStoryBoards(BuiltInRegistries.ITEM.getKey(ModBlocks.VCC_MK4_AERIAL.get().asItem()));
        assertEquals(List.of("vcc_mk4_aerial/hangar", "vcc_mk4_aerial/hangar", "vcc_mk4_aerial/voyage"),
                boards.stream().map(b -> b.getSchematicLocation().getPath()).toList());
        Set<String> ids = new TreeSet<>();
        for (PonderStoryBoardEntry board : boards) {
            PonderScene scene = play(board);
            assertFalse(scene.getTitle().isBlank(), scene.getSceneId());
            assertFalse(scene.getSchedule().isEmpty(), scene.getSceneId());
            ids.add(scene.getSceneId());
        }
        assertEquals(3, ids.size(), ids::toString);
    }

    /** Builds the storyboard and plays its schedule the way Ponder does. */
    private static PonderScene play(PonderStoryBoardEntry entry) {
        PonderScene scene = new PonderScene(new PonderLevel(BlockPos.ZERO), "create_stats", entry.getSchematicLocation());
        entry.getBoard().program(new PonderSceneBuilder(scene), new PonderSceneBuildingUtil(9, 6, 9));
        List<PonderInstruction> running = new ArrayList<>();
        for (PonderInstruction next : scene.getSchedule()) {
            next.onScheduled(scene);
            running.add(next);
            while (next.isBlocking() && !next.isComplete()) tick(scene, running);
        }
        for (int t = 0; t < 20 * 60 && !running.isEmpty(); t++) tick(scene, running);
        assertTrue(running.isEmpty(), () -> "still running after a minute: " + running);
        return scene;
    }

    private static void tick(PonderScene scene, List<PonderInstruction> running) {
        scene.setCurrentTime(scene.getCurrentTime() + 1);
        for (PonderInstruction instruction : List.copyOf(running)) {
            instruction.tick(scene);
            if (instruction.isComplete()) running.remove(instruction);
        }
    }
}
