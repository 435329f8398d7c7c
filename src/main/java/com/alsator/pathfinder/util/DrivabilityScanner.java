/*
 * Turns one chunk of a server level into a 16×16 grid of per-column driving verdicts. scanChunk
 * finds each column's top motion-blocking surface and checks wheel support, fluids and headroom.
 * applyHeightDeltaRules then compares each cell's height with its four neighbours, using heights
 * sampled just outside the chunk at the edges, to block or downgrade steep cells. The result is
 * packed into one status byte per cell (passability in the top two bits, hazard flags below) and
 * one signed height byte relative to the region origin, plus tallies and a hash, in a
 * ChunkScanCacheEntry.
 */
package com.alsator.pathfinder.util;

import com.alsator.pathfinder.model.ChunkScanCacheEntry;
import com.alsator.pathfinder.model.Passability;
import com.alsator.pathfinder.model.ScanRegion;
import com.alsator.pathfinder.settings.PathScanSettings;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DrivabilityScanner {
    private static final int CHUNK_SIZE = 16;
    private static final int CELL_COUNT = CHUNK_SIZE * CHUNK_SIZE;
    /**
     * Number of free blocks required directly above the surface block for a cell to be drivable.
     */
    private static final int REQUIRED_CLEARANCE = 2;

    // Hazard bits, packed into the low six bits of each cell byte
    private static final int HAZARD_UNKNOWN = 1;
    private static final int HAZARD_WATER = 2;
    private static final int HAZARD_LAVA = 4;
    private static final int HAZARD_RAIL = 8;
    /**
     * Set on cells blocked by a missing surface, lack of support or headroom, or too steep a
     * neighbour step.
     */
    private static final int HAZARD_SIDE_RESTRICTED = 0x10;
    private static final int HAZARD_TWO_BLOCK_JUMP = 0x20;

    private DrivabilityScanner() {
    }

    public static ChunkScanCacheEntry scanChunk(
        ServerLevel level,
        int chunkX,
        int chunkZ,
        ScanRegion region,
        PathScanSettings settings
    ) {
        long gameTime = level.getGameTime();
        try {
            // Fetches the chunk first so that a failure leaves the whole entry UNKNOWN instead of
            // partly scanned. The fallback fills every height with -128, the no-surface marker
            // packSurfaceHeight uses, and passes false where a successful scan passes true.
            level.getChunk(chunkX, chunkZ);
        } catch (RuntimeException e) {
            byte[] statuses = new byte[CELL_COUNT];
            byte[] heights = new byte[CELL_COUNT];
            Arrays.fill(statuses, pack(Passability.UNKNOWN, HAZARD_UNKNOWN));
            Arrays.fill(heights, (byte) -128);
            return new ChunkScanCacheEntry(
                chunkX,
                chunkZ,
                gameTime,
                0L,
                false,
                combinedHash(statuses, heights),
                statuses,
                heights,
                0,
                0,
                0,
                HAZARD_UNKNOWN
            );
        }

        int[] drivableYs = new int[CELL_COUNT];
        int[] hazards = new int[CELL_COUNT];
        Passability[] cells = new Passability[CELL_COUNT];
        Arrays.fill(drivableYs, Integer.MIN_VALUE);
        int minY = level.getMinBuildHeight();
        // The highest surface accepted is three below the build limit, which leaves room inside
        // the world for the two clearance blocks above it.
        int maxY = level.getMaxBuildHeight() - 2 - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
            for (int localX = 0; localX < CHUNK_SIZE; localX++) {
                int index = index(localX, localZ);
                // Chunk coordinates are shifted by 4 to get the chunk's first block: chunk -1 with
                // local 0 gives world X -16.
                int worldX = (chunkX << 4) + localX;
                int worldZ = (chunkZ << 4) + localZ;
                int driveY = findDriveSurfaceY(level, pos, worldX, worldZ, minY, maxY);
                if (driveY == Integer.MIN_VALUE) {
                    cells[index] = Passability.BLOCKED;
                    hazards[index] = HAZARD_SIDE_RESTRICTED;
                    continue;
                }

                pos.set(worldX, driveY, worldZ);
                BlockState state = level.getBlockState(pos);
                int fluidHazards = hazardFlagsFor(level, pos, state);

                if (!isWheelSupport(level, pos, state)) {
                    cells[index] = Passability.BLOCKED;
                    hazards[index] = fluidHazards | HAZARD_SIDE_RESTRICTED;
                    continue;
                }

                int clearance = clearanceAbove(level, pos, REQUIRED_CLEARANCE);
                // The height is recorded before the fluid checks, so a fluid-blocked cell still
                // offers its real Y to neighbours in the delta pass instead of the no-surface
                // marker.
                drivableYs[index] = driveY;
                hazards[index] = fluidHazards;

                // Lava is tested before water; both outcomes are BLOCKED, with the fluid bit kept
                // in hazards.
                if ((fluidHazards & HAZARD_LAVA) != 0) {
                    cells[index] = Passability.BLOCKED;
                    continue;
                }
                if ((fluidHazards & HAZARD_WATER) != 0) {
                    cells[index] = Passability.BLOCKED;
                    continue;
                }
                if (clearance >= REQUIRED_CLEARANCE) {
                    cells[index] = Passability.PASSABLE;
                    continue;
                }

                cells[index] = Passability.BLOCKED;
                hazards[index] |= HAZARD_SIDE_RESTRICTED;
            }
        }

        // Runs only after every cell has a height, since each cell's verdict depends on its
        // neighbours' heights; the border heights cover the columns just outside each edge.
        applyHeightDeltaRules(
            cells,
            drivableYs,
            hazards,
            settings.allowTwoBlockPaths(),
            fetchBorderHeights(level, chunkX, chunkZ, minY, maxY)
        );

        byte[] packed = new byte[CELL_COUNT];
        byte[] heights = new byte[CELL_COUNT];
        int passable = 0;
        int marginal = 0;
        int blocked = 0;
        int hazardUnion = 0;
        for (int i = 0; i < CELL_COUNT; i++) {
            // A null cell is reported as UNKNOWN, and UNKNOWN cells count toward none of the three
            // tallies; the hazard union ORs every cell's flags.
            Passability passability = cells[i] == null ? Passability.UNKNOWN : cells[i];
            hazardUnion |= hazards[i];
            packed[i] = pack(passability, hazards[i]);
            heights[i] = packSurfaceHeight(drivableYs[i], region.origin().getY());
            switch (passability) {
                case PASSABLE -> passable++;
                case MARGINAL -> marginal++;
                case BLOCKED -> blocked++;
                default -> {
                }
            }
        }

        return new ChunkScanCacheEntry(
            chunkX,
            chunkZ,
            gameTime,
            0L,
            true,
            combinedHash(packed, heights),
            packed,
            heights,
            passable,
            marginal,
            blocked,
            hazardUnion
        );
    }

    private static int findDriveSurfaceY(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z, int minY, int maxY) {
        // The MOTION_BLOCKING heightmap gives the first free Y, so subtracting 1 yields the
        // topmost blocking block. A column outside minY..maxY has no drivable surface.
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        if (topY < minY || topY > maxY) {
            return Integer.MIN_VALUE;
        }
        pos.set(x, topY, z);
        // Steps down through fluid so that a flooded column reports the block beneath it; support,
        // clearance and fluid hazards are judged by the caller.
        while (topY > minY && !level.getBlockState(pos).getFluidState().isEmpty()) {
            pos.move(Direction.DOWN);
            topY--;
        }
        return topY;
    }

    /**
     * The 64 entries are laid out as 0–15 west (x = startX − 1) by z, 16–31 east (x = startX + 16)
     * by z, 32–47 north (z = startZ − 1) by x, and 48–63 south (z = startZ + 16) by x.
     * maxNeighborDelta reads them in this layout.
     */
    private static int[] fetchBorderHeights(ServerLevel level, int chunkX, int chunkZ, int minY, int maxY) {
        int[] border = new int[CHUNK_SIZE * 4];
        int startX = chunkX << 4;
        int startZ = chunkZ << 4;
        for (int i = 0; i < CHUNK_SIZE; i++) {
            int z = startZ + i;
            border[i] = fetchBorderHeight(level, startX - 1, z, minY, maxY);
            border[CHUNK_SIZE + i] = fetchBorderHeight(level, startX + CHUNK_SIZE, z, minY, maxY);

            int x = startX + i;
            border[CHUNK_SIZE * 2 + i] = fetchBorderHeight(level, x, startZ - 1, minY, maxY);
            border[CHUNK_SIZE * 3 + i] = fetchBorderHeight(level, x, startZ + CHUNK_SIZE, minY, maxY);
        }
        return border;
    }

    private static int fetchBorderHeight(ServerLevel level, int x, int z, int minY, int maxY) {
        // Uses hasChunk so that sampling a neighbour never loads it. An unloaded neighbour returns
        // the no-surface marker, which delta turns into 3, blocking that edge cell. Unlike
        // interior cells, border heights skip the support and clearance checks.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        return y < minY || y > maxY ? Integer.MIN_VALUE : y;
    }

    private static void applyHeightDeltaRules(
        Passability[] cells,
        int[] drivableYs,
        int[] hazards,
        boolean allowTwoBlockPaths,
        int[] borderYs
    ) {
        // Verdicts are written into cells, but decisions read only drivableYs, so the scan order
        // does not change the outcome.
        for (int z = 0; z < CHUNK_SIZE; z++) {
            for (int x = 0; x < CHUNK_SIZE; x++) {
                int index = index(x, z);
                if (cells[index] == Passability.BLOCKED || cells[index] == Passability.UNKNOWN || drivableYs[index] == Integer.MIN_VALUE) {
                    continue;
                }

                // Example: a cell at Y 64 with neighbours 64, 65, 63 and 64 has max delta 1 and
                // goes from PASSABLE to MARGINAL; a neighbour at 67 gives 3 and blocks it.
                int maxDelta = maxNeighborDelta(x, z, drivableYs, borderYs);
                if (maxDelta > 2) {
                    cells[index] = Passability.BLOCKED;
                    hazards[index] |= HAZARD_SIDE_RESTRICTED;
                } else if (maxDelta == 2) {
                    hazards[index] |= HAZARD_TWO_BLOCK_JUMP;
                    cells[index] = allowTwoBlockPaths ? Passability.MARGINAL : Passability.BLOCKED;
                } else if (maxDelta == 1 && cells[index] == Passability.PASSABLE) {
                    cells[index] = Passability.MARGINAL;
                }
            }
        }
    }

    private static int maxNeighborDelta(int x, int z, int[] drivableYs, int[] borderYs) {
        int current = drivableYs[index(x, z)];
        int max = 0;
        max = Math.max(max, x > 0 ? delta(current, drivableYs[index(x - 1, z)]) : delta(current, borderYs[z]));
        max = Math.max(max, x < CHUNK_SIZE - 1 ? delta(current, drivableYs[index(x + 1, z)]) : delta(current, borderYs[CHUNK_SIZE + z]));
        max = Math.max(max, z > 0 ? delta(current, drivableYs[index(x, z - 1)]) : delta(current, borderYs[CHUNK_SIZE * 2 + x]));
        max = Math.max(max, z < CHUNK_SIZE - 1 ? delta(current, drivableYs[index(x, z + 1)]) : delta(current, borderYs[CHUNK_SIZE * 3 + x]));
        return max;
    }

    private static int delta(int a, int b) {
        // A missing height on either side counts as 3, one more than the largest step ever
        // allowed, so cells next to a column without a surface are always BLOCKED.
        if (a == Integer.MIN_VALUE || b == Integer.MIN_VALUE) {
            return 3;
        }
        return Math.abs(a - b);
    }

    /**
     * Checks both the surface block and the block above it for fluid. Within one block lava wins
     * over water, but water in one block and lava in the other sets both bits. Rails are flagged
     * but do not by themselves block a cell.
     */
    private static int hazardFlagsFor(ServerLevel level, BlockPos.MutableBlockPos pos, BlockState state) {
        int flags = 0;
        if (!state.getFluidState().isEmpty()) {
            flags |= state.getFluidState().is(FluidTags.LAVA) ? HAZARD_LAVA : HAZARD_WATER;
        }
        if (state.is(BlockTags.RAILS)) {
            flags |= HAZARD_RAIL;
        }
        // A separate position object keeps the caller's shared pos unmoved, since it is still
        // needed for the support and clearance checks.
        BlockState above = level.getBlockState(new BlockPos.MutableBlockPos(pos.getX(), pos.getY() + 1, pos.getZ()));
        if (!above.getFluidState().isEmpty()) {
            flags |= above.getFluidState().is(FluidTags.LAVA) ? HAZARD_LAVA : HAZARD_WATER;
        }
        return flags;
    }

    private static boolean isWheelSupport(ServerLevel level, BlockPos.MutableBlockPos pos, BlockState state) {
        // Leaves are rejected even though they have a collision shape; otherwise a sturdy top face
        // or any collision shape counts as support.
        if (state.is(BlockTags.LEAVES)) {
            return false;
        }
        return state.isFaceSturdy(level, pos, Direction.UP)
            || !state.getCollisionShape(level, pos).isEmpty();
    }

    private static int clearanceAbove(ServerLevel level, BlockPos.MutableBlockPos pos, int maxClearance) {
        int clearance = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Counts consecutive open, fluid-free blocks upward from y+1, stopping at the first
        // obstruction and capped at maxClearance: air then a slab gives 1.
        for (int y = 1; y <= maxClearance; y++) {
            mutable.set(pos.getX(), pos.getY() + y, pos.getZ());
            BlockState state = level.getBlockState(mutable);
            if (!state.getCollisionShape(level, mutable).isEmpty() || !state.getFluidState().isEmpty()) {
                break;
            }
            clearance++;
        }
        return clearance;
    }

    private static byte pack(Passability passability, int hazards) {
        // Keeps only the ordinal's low two bits: ordinal 2 with water and two-block-jump flags
        // (0x22) packs to 0x80 | 0x22 = 0xA2.
        return (byte) (((passability.ordinal() & 0x03) << 6) | (hazards & 0x3F));
    }

    private static byte packSurfaceHeight(int y, int originY) {
        if (y == Integer.MIN_VALUE) {
            return Byte.MIN_VALUE;
        }
        // Height is stored relative to the region origin and clamped to -127..127, keeping -128
        // free as the no-surface marker: Y 200 with origin 64 gives 136, stored as 127.
        return (byte) Math.max(-127, Math.min(127, y - originY));
    }

    private static int combinedHash(byte[] statuses, byte[] heights) {
        // Mixes both arrays so that a change in either statuses or heights normally changes the
        // value.
        return 31 * Arrays.hashCode(statuses) + Arrays.hashCode(heights);
    }

    private static int index(int localX, int localZ) {
        // Row-major: local (3, 2) maps to 2 × 16 + 3 = 35.
        return localZ * CHUNK_SIZE + localX;
    }
}
