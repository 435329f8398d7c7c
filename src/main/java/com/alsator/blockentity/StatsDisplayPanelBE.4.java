/*
 * Turns a display panel block entity into the controller or a member of a rectangular multiblock.
 * It also finds data sources in a cube around itself and drives the topology and train-map views.
 * detectAndFormMultiblock writes the controller position and size into every panel it reaches, so
 * each member can rebuild its member list alone. Source scans record what they find in
 * scanSettings, and later polls re-read only the entries that are active and enabled. Topology and
 * train-map scans run while their graph type is selected, or for 100 ticks after the matching
 * mark...Active call. Changes raise needsSync and call setChanged.
 */
package com.alsator.blockentity;
import com.alsator.ModConfiguration;
import com.alsator.antenna.RangeAttachment;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.topology.NetworkDiscovery;
import com.alsator.topology.NetworkGraph;
import com.alsator.train.TrainMapData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

    /**
     * Energy is drawn through a pooled profile keyed by panelCount. When a multiblock forms, each
     * member moves its stored charge into the controller's consumer.
     */
    protected final FeConsumer feConsumer = FeConsumer.forBlockEntity(this,
            FeProfiles.pooled("statsDisplayPanel", this::panelCount));

    private StatsDisplaySettings settings;

    // Sync flag
    private boolean needsSync;

    // ==================== Source Registry ====================
    private final LinkedHashMap<String, SourceConfig> sourceRegistry;

    // ==================== Multiblock ====================
    private boolean isController;
    /**
     * For a member, this is the panel in the lowest row that sits furthest against widthDir. For a
     * standalone panel it is its own position.
     */
    private BlockPos controllerPos;
    /**
     * Width counts blocks along facing.getClockWise(), and height counts blocks upward. Both are 1
     * for a standalone panel.
     */
    private int multiblockWidth;
    private int multiblockHeight;
    /**
     * When set, the panel always resets to 1x1, and other panels' neighbour searches skip it.
     */
    private boolean multiblockMergeDisabled;

    // ==================== Source scan (manual Start / Auto Scan) ====================
    private ScanSettings scanSettings;
    /**
     * Both cooldowns are set back to 0 whenever the scan mode changes.
     */
    private int scanCooldown;
    private int dataPollCooldown;

    // ==================== Automatic topology scan ====================
    private Object cachedNetworkGraph;
    /**
     * Rescans started by markTopologyActive are at least 20 ticks apart.
     */
    private long lastTopologyScanTick;

    // ==================== Train map mode ====================
    private boolean hasTrainConnection;
    private TrainMapData trainMapData;
    private long lastTrainScanTick;
    /**
     * The train and topology activity ticks open a 100-tick window in which scanning continues
     * even when another graph type is shown.
     */
    private long lastTrainConnectionTick;
    private long lastTrainActivityTick;
    private long lastTopologyActivityTick;
    /**
     * The list is final, so setTrainMapGroups replaces its contents in place.
     */
    private final List<String> trainMapGroups;

    /**
     * Scans nearby multiblock segments and forms the largest possible rectangular multiblock.
     * Singles and invalid shapes stay 1x1 and remain independent sources.
     */
    public void detectAndFormMultiblock() {
        // Shapes are decided on the server only, and the result reaches clients through
        // sendBlockUpdated.
        if (level == null || level.isClientSide()) return;
        if (multiblockMergeDisabled) {
            // resetToStandaloneMultiblock returns true only if something actually changed, so an
            // already-standalone panel sends no update.
            if (resetToStandaloneMultiblock()) {
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
            return;
        }

        BlockState selfState = getBlockState();
        // A state without FACING gives no width axis, so the shape is left as it is.
        if (!selfState.hasProperty(HorizontalDirectionalBlock.FACING)) return;
        Direction facing = selfState.getValue(HorizontalDirectionalBlock.FACING);

        // Multiblock width runs LEFT-RIGHT (horizontal perpendicular to facing)
        Direction widthDir = facing.getClockWise(); // horizontal axis
        // Multiblock height runs UP-DOWN (vertical)

        // 1. Component discovery. BFS is only for finding eligible segments on this orientation.
        Set<BlockPos> visited = new HashSet<>();
        // Breadth-first search over the four neighbours in the panel's plane. Panels in front or
        // behind are never reached.
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(worldPosition);
        visited.add(worldPosition);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            Direction[] searchDirs = {widthDir, widthDir.getOpposite(), Direction.UP, Direction.DOWN};
            for (Direction dir : searchDirs) {
                BlockPos neighbor = current.relative(dir);
                if (visited.contains(neighbor)) continue;

                // A neighbour joins only if it is a panel, allows merging, faces the same way and
                // is the same block.
                if (level.getBlockEntity(neighbor) instanceof StatsDisplayPanelBE teNeighbor
                        && !teNeighbor.isMultiblockMergeDisabled()) {
                    BlockState neighborState = teNeighbor.getBlockState();
                    if (!neighborState.hasProperty(HorizontalDirectionalBlock.FACING)) continue;
                    Direction neighborFacing = neighborState.getValue(HorizontalDirectionalBlock.FACING);
                    if (neighborFacing == facing
                            && neighborState.getBlock() == selfState.getBlock()) {
                        visited.add(neighbor);
                        queue.add(neighbor);
                    }
                }
            }
        }

        Direction axisA = widthDir;
        // visited always holds at least worldPosition, so next() has an element. The base it gives
        // is arbitrary, because every cell is stored relative to it.
        BlockPos anyPos = visited.iterator().next();
        // The projection grows in the widthDir direction. With widthDir west the step is (-1,0,0),
        // so A = -x.
        int baseA = dotAlongAxis(anyPos, axisA);
        int baseB = anyPos.getY();

        Set<Long> cells = new HashSet<>();
        int minCellA = Integer.MAX_VALUE, maxCellA = Integer.MIN_VALUE;
        int minCellB = Integer.MAX_VALUE, maxCellB = Integer.MIN_VALUE;
        for (BlockPos pos : visited) {
            int cellA = dotAlongAxis(pos, axisA) - baseA;
            int cellB = pos.getY() - baseB;
            cells.add(packHV(cellA, cellB));
            minCellA = Math.min(minCellA, cellA);
            maxCellA = Math.max(maxCellA, cellA);
            minCellB = Math.min(minCellB, cellB);
            maxCellB = Math.max(maxCellB, cellB);
        }

        // Largest-rectangle search. Each occupied cell is tried as the bottom-left corner. The
        // rectangle grows upward one row at a time, and maxW shrinks to the shortest run of
        // occupied cells to the right. Example: row 0 has a=0..2 and row 1 has a=0..1. From corner
        // (0,0), h=1 gives width 3 and area 3, then h=2 gives width 2 and area 4, so the result is
        // 2x2.
        int bestArea = 0;
        int bestA = minCellA;
        int bestB = minCellB;
        // bestArea ends above 0, because the starting panel's cell is always occupied and tried as
        // a corner.
        int bestW = 1;
        int bestH = 1;
        for (int b = minCellB; b <= maxCellB; b++) {
            for (int a = minCellA; a <= maxCellA; a++) {
                if (!cells.contains(packHV(a, b))) continue;
                int maxW = maxCellA - a + 1;
                for (int h = 1; h <= maxCellB - b + 1; h++) {
                    int width = 0;
                    for (int w = 0; w < maxW; w++) {
                        if (!cells.contains(packHV(a + w, b + h - 1))) break;
                        width = w + 1;
                    }
                    maxW = Math.min(maxW, width);
                    // Once a row has no cell at the corner column, no taller rectangle from this
                    // corner can exist.
                    if (maxW == 0) break;
                    int area = maxW * h;
                    // The comparison is strict, so on equal areas the first corner found wins,
                    // which is the lowest row and then the lowest A.
                    if (area > bestArea) {
                        bestArea = area;
                        bestA = a;
                        bestB = b;
                        bestW = maxW;
                        bestH = h;
                    }
                }
            }
        }

        int newWidth = bestW;
        int newHeight = bestH;
        // Only panels inside the best rectangle become members. Every other panel found is later
        // forced back to 1x1.
        Set<BlockPos> members = new HashSet<>();
        for (BlockPos pos : visited) {
            int cellA = dotAlongAxis(pos, axisA) - baseA;
            int cellB = pos.getY() - baseB;
            if (cellA >= bestA && cellA < bestA + newWidth
                    && cellB >= bestB && cellB < bestB + newHeight) {
                members.add(pos);
            }
        }

        // The controller is the lowest row first, then the lowest A. getMultiblockMembers rebuilds
        // the shape from this corner going along widthDir and upward.
        BlockPos controller = members.stream()
                .min(Comparator.<BlockPos, Integer>comparing(Vec3i::getY)
                        .thenComparing(pos -> dotAlongAxis(pos, axisA)))
                .orElse(worldPosition);

        // 2. Apply the whole-rectangle shape/controller to every member. 1x1 singles are also forced here.
        for (BlockPos pos : visited) {
            // Each panel reached gets its new shape, is saved, sends a block update and has its
            // capabilities invalidated, so cached capability lookups reflect the new controller.
            if (!(level.getBlockEntity(pos) instanceof StatsDisplayPanelBE te)) continue;
            if (members.contains(pos)) {
                te.isController = pos.equals(controller);
                te.controllerPos = controller;
                te.multiblockWidth = newWidth;
                te.multiblockHeight = newHeight;
            } else {
                te.isController = true;
                te.controllerPos = pos;
                te.multiblockWidth = 1;
                te.multiblockHeight = 1;
            }
            te.setChanged();
            level.sendBlockUpdated(pos, te.getBlockState(), te.getBlockState(), Block.UPDATE_ALL);
            level.invalidateCapabilities(pos);
        }

        // 3. Merge accumulated RF from all members upward.
        if (level.getBlockEntity(controller) instanceof StatsDisplayPanelBE controllerBE) {
            for (BlockPos pos : members) {
                if (pos.equals(controller)) continue;
                if (level.getBlockEntity(pos) instanceof StatsDisplayPanelBE member) {
                    member.feConsumer.transferChargeTo(controllerBE.feConsumer);
                }
            }
        }
    }

    private boolean resetToStandaloneMultiblock() {
        // The change check is made before the fields are overwritten, because afterwards it could
        // never be true.
        boolean changed = !isController
                || controllerPos == null
                || !controllerPos.equals(worldPosition)
                || multiblockWidth != 1
                || multiblockHeight != 1;
        isController = true;
        controllerPos = worldPosition;
        multiblockWidth = 1;
        multiblockHeight = 1;
        if (changed && level != null && !level.isClientSide()) {
            level.invalidateCapabilities(worldPosition);
        }
        return changed;
    }

    private static long packHV(int a, int b) {
        // a goes in the high 32 bits. b is masked to 32 bits so a negative b cannot sign-extend
        // over a. Example: a=1, b=-1 gives 0x00000001FFFFFFFF.
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    private static int dotAlongAxis(BlockPos pos, Direction axis) {
        // Y is ignored because the width axis is always horizontal, and only one of stepX or stepZ
        // is nonzero.
        return pos.getX() * axis.getStepX() + pos.getZ() * axis.getStepZ();
    }

    public List<BlockPos> getMultiblockMembers() {
        List<BlockPos> members = new ArrayList<>();
        BlockPos controller = controllerPos != null ? controllerPos : worldPosition;
        // Without a level or a valid size, the panel counts only itself.
        if (level == null || multiblockWidth <= 0 || multiblockHeight <= 0) {
            members.add(worldPosition);
            return members;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            members.add(worldPosition);
            return members;
        }
        Direction widthDir = state.getValue(HorizontalDirectionalBlock.FACING).getClockWise();
        // Rows are listed bottom-up and each row from the controller outward. A 2x2 yields
        // controller, +1 along width, +1 up, then +1 along width and +1 up.
        for (int y = 0; y < multiblockHeight; y++) {
            for (int x = 0; x < multiblockWidth; x++) {
                members.add(controller.relative(widthDir, x).above(y));
            }
        }
        return members;
    }

    public ScanSettings getScanSettings() { return scanSettings; }
    public boolean isScanEnabled() { return scanSettings.getScanMode() == ScanSettings.ScanMode.AUTO; }
    public void setScanEnabled(boolean enabled) {
        scanSettings.setScanMode(enabled ? ScanSettings.ScanMode.AUTO : ScanSettings.ScanMode.MANUAL);
        // Zeroing both cooldowns lets the next tick act under the new mode at once.
        scanCooldown = 0;
        dataPollCooldown = 0;
        // Switching to manual marks every discovered source inactive. It also deactivates registry
        // entries at the same positions, so polling and displayed channels stop together.
        if (!enabled) {
            for (ScanSettings.DiscoveredSource ds : scanSettings.getDiscoveredSources().values()) {
                ds.active = false;
                for (SourceConfig sc : sourceRegistry.values()) {
                    if (sc.getSourcePos().equals(ds.pos)) sc.setActive(false);
                }
            }
        }
        needsSync = true;
        setChanged();
    }
    public void triggerManualScan() { executeScan(); }

    public void markDirtyAndSync() {
        needsSync = true;
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    private long settingsHoldUntil;

    public void holdClientSettings() {
        // On the client, this holds locally edited settings for one second. clientSettingsHeld
        // compares a nanoTime difference against zero, which stays correct even if nanoTime wraps.
        if (level != null && level.isClientSide()) settingsHoldUntil = System.nanoTime() + 1_000_000_000L;
    }

    private boolean clientSettingsHeld() {
        return level != null && level.isClientSide() && System.nanoTime() - settingsHoldUntil < 0L;
    }

    // ==================== Source scan ====================

    private void executeScan() {
        if (level == null) return;
        long now = level.getGameTime();
        // The scan time is recorded before scanning, even when nothing is found.
        scanSettings.setLastScanTick(now);

        int radius = scanSettings.getScanRadius();
        // All sources start inactive, and only those seen in this pass are set active again.
        for (ScanSettings.DiscoveredSource ds : scanSettings.getDiscoveredSources().values()) {
            ds.active = false;
        }
        Set<String> foundIds = new HashSet<>();

        // The cube has side 2r+1. With r=8 that is 17 cubed, or 4913 positions checked in one
        // pass.
        for (BlockPos pos : BlockPos.betweenClosed(
                worldPosition.offset(-radius, -radius, -radius),
                worldPosition.offset(radius, radius, radius))) {

            BlockEntity be = level.getBlockEntity(pos);
            if (be == null || be == this) continue;
            // A fluid tank part resolves to its controller, so one tank is seen at a single
            // position. foundIds then drops repeats.
            be = normalizeScannedSourceBE(be);
            if (be == this) continue;

            String srcType = detectSourceTypeFromBE(be);
            if (srcType.isEmpty()) continue;

            BlockPos beKey = be.getBlockPos().immutable();
            String sourceId = createScanSourceId(srcType, beKey);
            if (!foundIds.add(sourceId)) continue;
            ScanSettings.DiscoveredSource ds =
                    scanSettings.getOrCreateSource(sourceId, beKey, srcType);
            ds.active = true;
            ds.lastSeenTick = now;
            // A disabled source is still marked seen and active but is not read.
            if (!scanSettings.isSourceEnabled(sourceId)) continue;

            autoReadFromNearby(beKey, be);
            refreshDiscoveredSourceChannels(ds);
        }
        // Entries not found in this pass are pruned only when they duplicate something that was
        // found.
        removeSupersededDiscoveredSources(foundIds);
        needsSync = true;
        setChanged();
    }

    private void pollDiscoveredSources() {
        if (level == null) return;
        boolean refreshed = false;
        for (ScanSettings.DiscoveredSource ds : scanSettings.getDiscoveredSources().values()) {
            // Only sources that are both active and enabled are re-read. The stored position and
            // type are refreshed, because a tank's controller can move.
            if (!ds.active || !scanSettings.isSourceEnabled(ds.sourceId)) continue;
            BlockEntity be = level.getBlockEntity(ds.pos);
            if (be == null) continue;
            be = normalizeScannedSourceBE(be);
            String srcType = detectSourceTypeFromBE(be);
            if (srcType.isEmpty()) continue;
            ds.pos = be.getBlockPos().immutable();
            ds.sourceType = srcType;
            autoReadFromNearby(ds.pos, be);
            refreshDiscoveredSourceChannels(ds);
            refreshed = true;
        }
        if (refreshed) {
            needsSync = true;
            setChanged();
        }
    }

    private String detectSourceTypeFromBE(BlockEntity be) {
        String dieselType = DieselCompatHelper.getSourceType(be);
        if (!dieselType.isEmpty()) return dieselType;

        // Diesel compat types take priority. After that, the type comes from matching the block
        // entity's simple class name, and an empty string means the block is not a source.
        String className = be.getClass().getSimpleName();
        if (className.contains("StressGauge")) return "Stressometer";
        if (className.contains("SpeedGauge")) return "Speedometer";
        if (className.contains("ThresholdSwitch")) return "Stockpile Switch";
        if (className.contains("FluidTank")) return "Fluid Tank";
        if (className.contains("SmartObserver")) return "Content Observer";

        return "";
    }

    private BlockEntity normalizeScannedSourceBE(BlockEntity be) {
        if (be instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) return controller;
        }
        return be;
    }

    private String createScanSourceId(String type, BlockPos pos) {
        // For example, "Fluid Tank" at 1, 64, -3 gives "fluid_tank_1__64_-3", because
        // toShortString separates values with ", " and each of those characters becomes an
        // underscore.
        return type.toLowerCase().replaceAll("[^a-z0-9]", "_") + "_" + pos.toShortString().replaceAll("[^0-9\\-]", "_");
    }

    private void removeSupersededDiscoveredSources(Set<String> activeIds) {
        // An empty found set prunes nothing, so a scan that finds no sources never clears earlier
        // entries.
        if (level == null || activeIds.isEmpty()) return;

        Iterator<Map.Entry<String, ScanSettings.DiscoveredSource>> it =
                scanSettings.getDiscoveredSources().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ScanSettings.DiscoveredSource> entry = it.next();
            if (activeIds.contains(entry.getKey())) continue;

            ScanSettings.DiscoveredSource ds = entry.getValue();
            // Entries in unloaded chunks are kept, since their block cannot be checked.
            if (ds == null || ds.pos == null || !level.isLoaded(ds.pos)) continue;

            BlockEntity be = level.getBlockEntity(ds.pos);
            if (be == null) continue;
            be = normalizeScannedSourceBE(be);

            String srcType = detectSourceTypeFromBE(be);
            if (srcType.isEmpty()) continue;
            String equivalentId = createScanSourceId(srcType, be.getBlockPos().immutable());
            // An entry is dropped only when its position now resolves to a source whose id was
            // found in this pass, such as an old tank-part id replaced by the controller's id.
            if (!activeIds.contains(equivalentId)) continue;

            // If the old id was disabled, the replacement id is disabled as well, so the user's
            // choice is carried over.
            if (scanSettings.getDisabledSources().remove(entry.getKey())) {
                scanSettings.getDisabledSources().add(equivalentId);
            }
            it.remove();
        }
    }

    // ==================== Automatic topology scan ====================

    private void scanTopologyNetwork() {
        if (level == null) return;
        int radius = ModConfiguration.COMMON.topologyScanRadius.get();

        BlockPos seed = NetworkDiscovery.findSeed(level, worldPosition, radius,
                getTopologySeedCandidates());

        if (seed == null) {
            // When the seed is missing, the graph is set to EMPTY and synced only if it was not
            // already an empty graph. Repeated failures therefore send nothing new.
            if (!(cachedNetworkGraph instanceof NetworkGraph ng) || !ng.isEmpty()) {
                cachedNetworkGraph = NetworkGraph.EMPTY;
                needsSync = true;
                setChanged();
            }
            return;
        }

        // Discovery starts from the seed and is capped at the settings' maximum node count.
        cachedNetworkGraph = NetworkDiscovery.discover(level, seed,
                settings.getTopologyMaxNodes());
        needsSync = true;
        setChanged();
    }

    public Object getCachedNetworkGraph() {
        return cachedNetworkGraph;
    }

    // ==================== Train map mode ====================

    public boolean hasTrainConnection() { return hasTrainConnection; }
    public TrainMapData getTrainMapData() { return trainMapData; }
    public List<String> getTrainMapGroups() { return trainMapGroups; }

    public void setTrainMapGroups(List<String> groups) {
        trainMapGroups.clear();
        trainMapGroups.addAll(groups);
        setChanged();
    }

    public void enableTrainConnection() {
        // The connection tick is refreshed on every call, even when the connection already exists.
        lastTrainConnectionTick = level != null ? level.getGameTime() : 0L;
        boolean changed = false;
        if (!hasTrainConnection) {
            hasTrainConnection = true;
            lastTrainScanTick = 0;
            changed = true;
        }
        // A trainmap network should show the map by default; avoid persistent
        // Line Chart mode while the network contains no scannable data channels.
        if (settings.getGraphType() == StatsDisplaySettings.GraphType.LINE_CHART
                && getActiveChannels().isEmpty()) {
            settings.setGraphType(StatsDisplaySettings.GraphType.TRAIN_MAP);
            settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
    }

    public void markTrainMapActive() {
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        lastTrainActivityTick = now;
        if (hasTrainConnection) lastTrainConnectionTick = now;
    }

    public void markTopologyActive() {
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        lastTopologyActivityTick = now;
        boolean needsGraph = !(cachedNetworkGraph instanceof NetworkGraph ng) || ng.isEmpty();
        // A rescan happens only while no non-empty graph is cached, and at most once every 20
        // ticks.
        if (needsGraph && now - lastTopologyScanTick >= 20) {
            lastTopologyScanTick = now;
            scanTopologyNetwork();
        }
    }

    private boolean shouldScanTrainMap(long now) {
        // Train scanning runs while the train map is shown, or within 100 ticks of the last
        // markTrainMapActive.
        return settings.getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP
                || now - lastTrainActivityTick <= 100;
    }

    private int getTrainMapSyncDebounce(long now) {
        // Under the same condition as the scan check, the debounce is 2 instead of 10.
        return (settings.getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP
                || now - lastTrainActivityTick <= 100) ? 2 : 10;
    }

    private boolean shouldScanTopology(long now) {
        // Topology scanning uses the same 100-tick activity window as the train map.
        return settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY
                || now - lastTopologyActivityTick <= 100;
    }

}
