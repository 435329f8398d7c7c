/*
 * Builds two Ponder scenes, one for the Pathfinder Computer and one for the Path Scanner, each
 * placing a single block on a pillar over a 9-wide base plate and narrating it with text, overlays
 * and effects. The scenes do not run the real machines. Instead they pass the private inject
 * methods to modifyBlockEntityNBT, which write hand-picked NBT keys into the block entity so it
 * renders a chosen state. The computer helpers all start from the shared scanner-link fields and
 * differ in their status, progress and route keys. The scanner helpers build a chunk cache list,
 * and each scene ends by putting back a success state.
 */
package com.alsator.client;

import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.pathfinder.model.ChunkScanCacheEntry;
import com.alsator.pathfinder.model.RouteGuidance;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;
import java.util.UUID;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/**
 * Ponder guide scenes for the Pathfinder Computer / Path Scanner.
 */
public class NavigationScenes {

    /**
     * Writes the scanner-link fields that every computer state uses. Expected and loaded are both
     * 25, so the link reads as fully loaded. A fresh UUID is made on each call, so each state
     * change carries a different scanner id.
     */
    private static void pathfinderScannerLink(CompoundTag tag) {
        tag.putLong("LinkedScannerPos", new BlockPos(40, 64, 40).asLong());
        tag.putUUID("LinkedScannerId", UUID.randomUUID());
        tag.putLong("LinkedLastSeen", 1_000_000L);
        tag.putInt("LinkedExpected", 25);
        tag.putInt("LinkedLoaded", 25);
    }

    /**
     * Builds the route as a RouteGuidance and serialises it with save(), so the tag has the layout
     * that class produces. Its three points step diagonally from (4,2,4), the computer's own grid
     * position, to (6,2,6).
     */
    private static CompoundTag pathfinderRouteTag() {
        return new RouteGuidance(UUID.randomUUID(), "Depot Run", "scanner",
                0.92f,
                List.of(new Vec3(4, 2, 4), new Vec3(5, 2, 5), new Vec3(6, 2, 6)),
                List.of(), List.of(), 0.0, 0L, 0).save();
    }

    /**
     * Planning state: the link fields plus a queue length of 3, a status string and progress 55.
     * It writes no ActiveGuidance key.
     */
    private static void injectPathfinderThinking(CompoundTag tag) {
        pathfinderScannerLink(tag);
        tag.putInt("LinkedQueue", 3);
        tag.putString("PlannerStatus", "Planning route");
        tag.putInt("PlannerProgress", 55);
        tag.putInt("PlannerExpanded", 2400);
    }

    /**
     * Route-found state: the link fields plus a saved route, with progress at 100.
     */
    private static void injectPathfinderRouteReady(CompoundTag tag) {
        pathfinderScannerLink(tag);
        tag.put("ActiveGuidance", pathfinderRouteTag());
        tag.putString("PlannerStatus", "Route ready");
        tag.putInt("PlannerProgress", 100);
    }

    /**
     * Adds the Flight Control Computer link on top of a ready route. Its position (40,64,36) lies
     * four blocks from the scanner's (40,64,40) along z.
     */
    private static void injectPathfinderDriving(CompoundTag tag) {
        pathfinderScannerLink(tag);
        tag.put("ActiveGuidance", pathfinderRouteTag());
        tag.putString("PlannerStatus", "Route ready");
        tag.putLong("LinkedFccPos", new BlockPos(40, 64, 36).asLong());
        tag.putLong("LinkedFccSeen", 1_000_000L);
        tag.putString("LinkedFccStatus", "Driving route");
    }

    /**
     * Writes only the link fields and the failure status, with no route and no progress.
     */
    private static void injectPathfinderNoRoute(CompoundTag tag) {
        pathfinderScannerLink(tag);
        tag.putString("PlannerStatus", "No route within budget");
    }

    /**
     * Plays the computer through planning, route ready, driving and no route. Each NBT state is
     * applied just before the text that describes it, so the block shows the state while that text
     * is on screen.
     */
    public static void pathfinderComputerGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("pathfinder_computer_route_planner", "Pathfinder Computer: route planner");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1f);

        BlockPos pc = util.grid().at(4, 2, 4);
        BlockPos pillar = util.grid().at(4, 1, 4);
        // pcSel covers only the computer and is the target of the NBT changes, while all also
        // holds the pillar so both blocks appear together.
        Selection pcSel = CreateStatsPonderScenes.select(util, pc);
        Selection all = CreateStatsPonderScenes.select(util, pc, pillar);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(all, Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(pc, Direction.SOUTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.PATHFINDER_COMPUTER.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Pathfinder Computer plans a safe route across the world for a Create vehicle", pc, PonderPalette.BLUE, 100);

        // Scanner linked; the planner is working on a route.
        scene.world().modifyBlockEntityNBT(pcSel, PathfinderComputerBE.class, NavigationScenes::injectPathfinderThinking);
        scene.overlay().showControls(util.vector().blockSurface(pc, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModBlocks.PATH_SCANNER.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "Link a Path Scanner and it reads the terrain, the input port lights up and the planner gets to work", pc,
                PonderPalette.INPUT, 110);
        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util,
                "It explores thousands of cells, weighing slopes, gaps and hazards to find the cheapest safe path", pc,
                PonderPalette.MEDIUM, 110);
        scene.idle(8);

        // Route found.
        scene.world().modifyBlockEntityNBT(pcSel, PathfinderComputerBE.class, NavigationScenes::injectPathfinderRouteReady);
        scene.effects().indicateSuccess(pc);
        CreateStatsPonderScenes.say(scene, util,
                "When a route is found the screen draws it with a confidence score and total distance", pc, PonderPalette.GREEN, 110);
        scene.idle(8);

        // Linked to a Flight Control Computer; route dispatched.
        scene.world().modifyBlockEntityNBT(pcSel, PathfinderComputerBE.class, NavigationScenes::injectPathfinderDriving);
        CreateStatsPonderScenes.say(scene, util,
                "Link a Flight Control Computer and the output port goes green, the route is handed over to be driven", pc,
                PonderPalette.OUTPUT, 110);
        scene.idle(8);

        // No route.
        scene.world().modifyBlockEntityNBT(pcSel, PathfinderComputerBE.class, NavigationScenes::injectPathfinderNoRoute);
        scene.effects().indicateRedstone(pc);
        CreateStatsPonderScenes.say(scene, util,
                "If the terrain is blocked or the search budget runs out it shows a broken route and keeps the last good one", pc,
                PonderPalette.RED, 110);
        scene.idle(8);
        // Puts the driving state back after the failure step, so the scene ends on a dispatched
        // route rather than the broken one.
        scene.world().modifyBlockEntityNBT(pcSel, PathfinderComputerBE.class, NavigationScenes::injectPathfinderDriving);
        scene.effects().indicateSuccess(pc);
    }

    // ---- Path Scanner ----

    private static void putScannerCache(CompoundTag tag, int loadedChunks, int unknownChunks,
                                        int passable, int marginal, int blocked) {
        // Builds one cache entry per chunk, loaded ones first and unknown ones after. For (25, 0,
        // 1840, 260, 140) that gives 25 loaded entries, and only index 0 holds the counts. For
        // (19, 6, 1410, 210, 120), indices 0 to 18 are loaded and 19 to 24 are not. Each entry
        // gets its loop index as the first constructor argument, so no two entries share it.
        ListTag cache = new ListTag();
        int total = loadedChunks + unknownChunks;
        for (int i = 0; i < total; i++) {
            // Entries with an index below loadedChunks are marked loaded, so loaded chunks always
            // take the low indices.
            boolean loaded = i < loadedChunks;
            // give the first loaded chunk the full breakdown, others are empty
            int p = loaded && i == 0 ? passable : 0;
            int m = loaded && i == 0 ? marginal : 0;
            int b = loaded && i == 0 ? blocked : 0;
            ChunkScanCacheEntry entry = new ChunkScanCacheEntry(i, 0, 1_000_000L, 0L, loaded, 0,
                    new byte[256], new byte[0], p, m, b, 0);
            cache.add(entry.save());
        }
        tag.put("Cache", cache);
    }

    private static void injectScannerCoverage(CompoundTag tag) {
        // 25 expected chunks matches the 25 entries written, all loaded, which gives full
        // coverage.
        tag.putInt("ExpectedChunks", 25);
        putScannerCache(tag, 25, 0, 1840, 260, 140);
    }

    private static void injectScannerUnknown(CompoundTag tag) {
        // Still 25 expected and 25 entries, but 6 of them are unloaded, so 19 of the 25 count as
        // loaded.
        tag.putInt("ExpectedChunks", 25);
        putScannerCache(tag, 19, 6, 1410, 210, 120);
    }

    /**
     * Shows the scanner, then the terrain strip south of it. It then switches from full to partial
     * coverage NBT and back to full before the linking steps.
     */
    public static void pathScannerGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("path_scanner_terrain_scan", "Path Scanner: mapping the terrain");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1f);

        BlockPos scanner = util.grid().at(4, 2, 4);
        BlockPos pillar = util.grid().at(4, 1, 4);
        Selection scannerSel = CreateStatsPonderScenes.select(util, scanner);
        Selection core = CreateStatsPonderScenes.select(util, scanner, pillar);
        // Ten floor blocks in rows z=6 and z=7 from x=2 to x=6, plus one raised block at (6,2,7).
        Selection terrain = CreateStatsPonderScenes.select(util,
                util.grid().at(2, 1, 6), util.grid().at(3, 1, 6), util.grid().at(4, 1, 6), util.grid().at(5, 1, 6), util.grid().at(6, 1, 6),
                util.grid().at(2, 1, 7), util.grid().at(3, 1, 7), util.grid().at(4, 1, 7), util.grid().at(5, 1, 7), util.grid().at(6, 1, 7),
                util.grid().at(6, 2, 7));

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(core, Direction.DOWN);
        scene.idle(8);

        scene.overlay().showControls(util.vector().blockSurface(scanner, Direction.SOUTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.PATH_SCANNER.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Path Scanner turns the world around it into a navigation grid for vehicles", scanner, PonderPalette.BLUE, 100);

        scene.world().showSection(terrain, Direction.UP);
        scene.idle(6);
        scene.overlay().showOutline(PonderPalette.INPUT, terrain, terrain, 80);
        CreateStatsPonderScenes.say(scene, util,
                "It reads the chunks in front of it, classifying every cell as passable, marginal or blocked", scanner, PonderPalette.INPUT, 110);
        scene.idle(8);

        // Full coverage: every expected chunk loaded
        scene.world().modifyBlockEntityNBT(scannerSel, PathScannerBE.class, NavigationScenes::injectScannerCoverage);
        scene.effects().indicateSuccess(scanner);
        CreateStatsPonderScenes.say(scene, util,
                "Once a region is fully loaded the lens glows and the coverage bar fills, the map is ready", scanner, PonderPalette.GREEN, 110);
        scene.idle(8);

        scene.world().modifyBlockEntityNBT(scannerSel, PathScannerBE.class, NavigationScenes::injectScannerUnknown);
        scene.effects().indicateRedstone(scanner);
        CreateStatsPonderScenes.say(scene, util,
                "Cells it cannot see yet stay unknown, the amber bar shows the gaps until those chunks load", scanner, PonderPalette.MEDIUM, 110);
        scene.idle(8);
        // Restores full coverage, so the linking text that follows is shown over a ready map.
        scene.world().modifyBlockEntityNBT(scannerSel, PathScannerBE.class, NavigationScenes::injectScannerCoverage);

        scene.overlay().showControls(util.vector().blockSurface(scanner, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModBlocks.PATHFINDER_COMPUTER.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "Link it to a Pathfinder Computer and this grid becomes the map the route planner searches", scanner, PonderPalette.OUTPUT, 110);
        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util,
                "Tune the scan radius and chunk budget to balance coverage against performance", scanner, PonderPalette.WHITE, 100);
        scene.effects().indicateSuccess(scanner);
    }
}
