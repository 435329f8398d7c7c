package com.alsator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.StageLightBlock;
import com.alsator.registry.ModBlocks;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderSceneBuilder;
import net.createmod.ponder.foundation.PonderSceneBuildingUtil;
import net.createmod.ponder.foundation.PonderStoryBoardEntry;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ponder tutorials: every storyboard the plugin registers, run through the stand-in scene
 * builder, and played through its schedule the way Ponder plays it.
 */
@Tag("client")
class PonderScenesTest {

    @BeforeAll
    static void startClient() {
        standin.Loader.start(true);
    }

    @Test
    void everyRegisteredStoryboardBuildsAndPlaysATitledSceneWithItsOwnId() {
        int registered = PonderIndex.getSceneRegistry().getRegisteredEntries().size();
        assertTrue(registered > 100, "scenes registered: " + registered);
        List<String> failed = new ArrayList<>();
        Map<String, Set<String>> titlesById = new TreeMap<>();
        for (Map.Entry<ResourceLocation, PonderStoryBoardEntry> entry : PonderIndex.getSceneRegistry().getRegisteredEntries()) {
            try {
                PonderScene scene = play(entry.getValue());
                assertFalse(scene.getSceneId().isBlank() || scene.getTitle().isBlank(), "untitled");
                assertFalse(scene.getSchedule().isEmpty(), "nothing scheduled");
                titlesById.computeIfAbsent(scene.getSceneId(), id -> new TreeSet<>()).add(scene.getTitle());
            } catch (RuntimeException | AssertionError e) {
                failed.add(entry.getKey() + " " + entry.getValue().getSchematicLocation() + ": " + e);
            }
        }
        assertEquals(List.of(), failed);
        // Ponder keys a scene's text by its id: two different scenes under one id would show each other's text.
        titlesById.values().removeIf(titles -> titles.size() == 1);
        assertEquals(Map.of(), titlesById);
    }

    @Test
    void brownoutScenePlacesItsBlocksAndDrivesTheBankGauge() {
        PonderStoryBoardEntry brownout = PonderIndex.getSceneRegistry()
                .getStoryBoards(ResourceLocation.fromNamespaceAndPath("create_stats", "stage_light")).stream()
                .filter(e -> e.getSchematicLocation().getPath().equals("power/fe_brownout_cutoff")).findFirst().orElseThrow();
        PonderScene scene = play(brownout);
        assertEquals("fe_brownout_cutoff", scene.getSceneId());
        BlockState light = scene.getWorld().getBlockState(new BlockPos(4, 2, 4));
        BlockState bank = scene.getWorld().getBlockState(new BlockPos(6, 1, 4));
        assertEquals(ModBlocks.STAGE_LIGHT.get(), light.getBlock());
        assertEquals(ModBlocks.CAPACITOR_BANK.get(), bank.getBlock());
        // The gauge sweeps 8 to 0 and back up to 3; the light is relit at the end.
        assertEquals(3, bank.getValue(CapacitorBankBlock.LEVEL));
        assertTrue(light.getValue(StageLightBlock.LIT));
    }

    /** Builds the storyboard's scene and plays its schedule as Ponder does: a blocking step holds back the ones after it. */
    private static PonderScene play(PonderStoryBoardEntry entry) {
        PonderScene scene = new PonderScene(new PonderLevel(BlockPos.ZERO), "create_stats", entry.getSchematicLocation());
        entry.getBoard().program(new PonderSceneBuilder(scene), new PonderSceneBuildingUtil(9, 6, 9));
        List<PonderInstruction> running = new ArrayList<>();
        for (PonderInstruction next : scene.getSchedule()) {
            next.onScheduled(scene);
            running.add(next);
            while (next.isBlocking() && !next.isComplete()) {
                tick(scene, running);
            }
        }
        for (int t = 0; t < 20 * 60 && !running.isEmpty(); t++) {
            tick(scene, running);
        }
        assertTrue(running.isEmpty(), () -> "still running after a minute: " + running);
        return scene;
    }

    private static void tick(PonderScene scene, List<PonderInstruction> running) {
        scene.setCurrentTime(scene.getCurrentTime() + 1);
        for (PonderInstruction instruction : List.copyOf(running)) {
            instruction.tick(scene);
            if (instruction.isComplete()) {
                running.remove(instruction);
            }
        }
    }
}
