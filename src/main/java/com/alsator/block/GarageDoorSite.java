/*
 * Maps a garage door between world positions and the (h, v) coordinates GarageDoorFrame measures
 * in, then builds or takes down the door in the world. detect wraps the level in a WorldProbe and
 * passes the hood's own column and Y as the starting point. The result is kept with its reference
 * and orientation in Detected, which turns (h, v) cells back into BlockPos lists. form and unform
 * use those lists to write body blocks and to move the controller flag along the header row.
 * controllerNear lets a hood find that flag by walking its own row.
 */
package com.alsator.block;

import com.alsator.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Bind a {@link GarageDoorFrame} measurement to the live world — the orientation-aware half the
 * pure core lacks.
 *
 * <p>A garage door is tied to the <em>width axis</em> of the wall it stands in, which runs
 * perpendicular to the hood's facing: face a hood {@code NORTH} and the door spans east–west, so
 * left and right are {@code WEST} and {@code EAST}. This class turns that orientation into the
 * {@code (h, v)} probe the core reasons about, and back again, so the core never sees a blockstate.
 */
public final class GarageDoorSite {
    private GarageDoorSite() {}

    /** The horizontal direction a door of this orientation spans. */
    public static Direction widthAxis(Direction hoodFacing) {
        // Clockwise of the facing, so a NORTH hood gives EAST and a SOUTH hood gives WEST, and h
        // grows toward that direction.
        return hoodFacing.getClockWise();
    }

    /** A position's coordinate along {@code axis} (positive toward {@code axis}). */
    public static int axisCoord(BlockPos pos, Direction axis) {
        // Negating X or Z for WEST and NORTH keeps h increasing toward the chosen direction: for
        // pos (5, 64, -3), EAST gives 5, WEST gives -5 and NORTH gives 3. Vertical directions give
        // 0, so callers pass only a horizontal axis.
        return switch (axis) {
            case EAST -> pos.getX();
            case WEST -> -pos.getX();
            case SOUTH -> pos.getZ();
            case NORTH -> -pos.getZ();
            default -> 0;
        };
    }

    /**
     * World position of the door cell at {@code (h, v)}, where {@code h} is the coordinate along
     * {@code widthAxis} (as given by {@link #axisCoord}) on reference's plane and {@code v} is absolute Y.
     */
    public static BlockPos posOf(BlockPos reference, Direction widthAxis, int h, int v) {
        // Steps from reference by the difference in h, so the coordinate across the width axis
        // stays that of reference and only Y is replaced. For example, reference (10, 64, 4) with
        // axis EAST, h 12 and v 66 steps 2 east to (12, 64, 4) and returns (12, 66, 4).
        BlockPos onPlane = reference.relative(widthAxis, h - axisCoord(reference, widthAxis));
        return new BlockPos(onPlane.getX(), v, onPlane.getZ());
    }

    /** A probe reading the live world, with one virtual position treated as a hood. */
    private record WorldProbe(LevelReader level, BlockPos reference, Direction widthAxis, Direction facing,
                              @Nullable BlockPos ghostHood) implements GarageDoorFrame.Probe {
        private BlockState at(int h, int v) {
            return level.getBlockState(posOf(reference, widthAxis, h, v));
        }

        /**
         * hasProperty is tested first because getValue throws on a state that lacks FACING.
         */
        private boolean facingMatches(BlockState s) {
            return s.hasProperty(HorizontalDirectionalBlock.FACING)
                    && s.getValue(HorizontalDirectionalBlock.FACING) == facing;
        }

        @Override
        public boolean hood(int h, int v) {
            // The ghost position counts as a hood before the world is read, so a door can be
            // measured as if a header not yet placed were already standing there.
            if (ghostHood != null && ghostHood.equals(posOf(reference, widthAxis, h, v))) return true;
            BlockState s = at(h, v);
            return s.getBlock() instanceof GarageDoorHeaderBlock && facingMatches(s);
        }

        @Override
        public boolean clear(int h, int v) {
            BlockState s = at(h, v);
            // A body block is judged by its facing alone, before the air and replaceable test, so
            // a body block with a different facing blocks the opening.
            if (s.getBlock() instanceof GarageDoorBodyBlock) return facingMatches(s);
            return s.isAir() || s.canBeReplaced();
        }
    }

    /** A detected door: the frame result plus the orientation it was measured in. */
    public record Detected(GarageDoorFrame.Result frame, BlockPos reference, Direction axis, Direction facing) {
        /**
         * ok() delegates to the frame, and form and unform both check it before touching any
         * position.
         */
        public boolean ok() { return frame.ok(); }

        /** World position of the {@code (h, v)} door cell. */
        public BlockPos at(int h, int v) { return posOf(reference, axis, h, v); }

        /** The default controller hood — first column at the header row. */
        public BlockPos controllerPos() { return at(frame.left(), frame.headerV()); }

        /**
         * The pivot {@code (left, headerV)} of the door. Same position as {@link #controllerPos()};
         * use this where the rotation axis is meant.
         */
        public BlockPos originPos() { return at(frame.left(), frame.headerV()); }

        /** Door column (0-indexed from the left jamb) of a position. */
        public int columnOf(BlockPos pos) { return axisCoord(pos, axis) - frame.left(); }

        /** Every header-row position, first column to last. */
        public List<BlockPos> hoods() {
            List<BlockPos> out = new ArrayList<>();
            // One position per column from left to right inclusive, all at headerV: left 10 and
            // right 13 give four hoods, and the first of them is controllerPos().
            for (int h = frame.left(); h <= frame.right(); h++) out.add(at(h, frame.headerV()));
            return out;
        }

        /** Every body position, bottom-left first. */
        public List<BlockPos> body() {
            List<BlockPos> out = new ArrayList<>();
            // Rows run from bottom to top, and within a row the interior columns run in increasing
            // h, so the list reads row by row across.
            for (int v = frame.bottomV(); v <= frame.topV(); v++)
                for (int h = frame.interiorMinH(); h <= frame.interiorMaxH(); h++) out.add(at(h, v));
            return out;
        }

        /** The body row {@code row} (0 = bottom), in interior-column order — one layer across. */
        public List<BlockPos> bodyRow(int row) {
            List<BlockPos> out = new ArrayList<>();
            // row is added to bottomV with no bound, so callers keep it between 0 and topV -
            // bottomV to stay inside the body.
            int v = frame.bottomV() + row;
            for (int h = frame.interiorMinH(); h <= frame.interiorMaxH(); h++) out.add(at(h, v));
            return out;
        }
    }

    /** Detect the door around a hood position, using the hood's facing. */
    public static Detected detect(LevelReader level, BlockPos hoodPos) {
        BlockState state = level.getBlockState(hoodPos);
        // Anything that is not a header with a FACING property fails with NOT_A_HOOD. That result
        // carries EAST and NORTH whatever the block is, so its orientation is meaningful only when
        // ok() holds.
        if (!(state.getBlock() instanceof GarageDoorHeaderBlock)
                || !state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return new Detected(GarageDoorFrame.Result.fail(GarageDoorFrame.Fault.NOT_A_HOOD), hoodPos,
                    Direction.EAST, Direction.NORTH);
        }
        return detect(level, hoodPos, state.getValue(HorizontalDirectionalBlock.FACING), null);
    }

    /**
     * Detect against the world, optionally treating one not-yet-placed position as a hood.
     */
    public static Detected detect(LevelReader level, BlockPos reference, Direction facing, @Nullable BlockPos ghostHood) {
        // The frame search starts at the reference's own column and Y. The probe converts every
        // (h, v) it is asked about back to a world position on the reference's plane.
        Direction axis = widthAxis(facing);
        GarageDoorFrame.Result frame =
                GarageDoorFrame.detect(new WorldProbe(level, reference, axis, facing, ghostHood),
                        axisCoord(reference, axis), reference.getY());
        return new Detected(frame, reference, axis, facing);
    }

    /**
     * Place the body and {@code controller} flags for a verified assembly (server-side).
     *
     * <p>Both writes are change-guards: blocks already in the wanted state are untouched, so re-running
     * this over an already-formed door writes nothing.
     */
    public static Detected form(Level level, BlockPos reference) {
        // Uses the hood-reading detect, so reference must be a header. On the client, or when the
        // frame fails, the result is returned with nothing written.
        Detected d = detect(level, reference);
        if (level.isClientSide() || !d.ok()) return d;

        // The controller is chosen before any write, so a hood that already holds the flag keeps
        // the role when the door is formed again.
        BlockPos ccPos = electController(level, d);
        // Every new body cell gets the door's facing and OPEN false, and flag 3 notifies
        // neighbours and sends the change to clients. The skip test compares the block only, so
        // existing body blocks keep their own facing and OPEN.
        BlockState body = ModBlocks.GARAGE_DOOR_BODY.getDefaultState()
                .setValue(HorizontalDirectionalBlock.FACING, d.facing())
                .setValue(GarageDoorBodyBlock.OPEN, false);
        // Only write positions that are not body blocks yet.
        for (BlockPos p : d.body())
            if (!level.getBlockState(p).is(body.getBlock())) level.setBlock(p, body, 3);

        for (BlockPos p : d.hoods()) {                              // re-point the controller flag
            BlockState bs = level.getBlockState(p);
            // Positions in the header row that are no longer headers are skipped rather than
            // written.
            if (!(bs.getBlock() instanceof GarageDoorHeaderBlock)) continue;
            // The flag is set on ccPos and cleared on every other hood, and only hoods whose flag
            // differs are written, so at most one hood in the row ends up flagged.
            boolean want = p.equals(ccPos);
            if (bs.getValue(GarageDoorHeaderBlock.CONTROLLER) != want)
                level.setBlock(p, bs.setValue(GarageDoorHeaderBlock.CONTROLLER, want), 3);
        }
        return d;
    }

    /**
     * The controller that should anchor this frame: the hood already holding the flag if one does,
     * else the detector's pick.
     */
    private static BlockPos electController(Level level, Detected d) {
        // Scans from left to right and returns the first flagged hood. If several are flagged, the
        // leftmost wins and form clears the others.
        for (BlockPos p : d.hoods()) {
            BlockState bs = level.getBlockState(p);
            if (bs.getBlock() instanceof GarageDoorHeaderBlock && bs.getValue(GarageDoorHeaderBlock.CONTROLLER))
                return p;
        }
        return d.controllerPos();
    }

    /** Tear down flags and body — the frame and hoods stand alone again. */
    public static void unform(Level level, Detected d) {
        // d is used as given and is not detected again. Body blocks go first, then every flagged
        // hood in d's header row is cleared.
        if (level.isClientSide() || !d.ok()) return;
        clearCurtain(level, d.body());
        for (BlockPos p : d.hoods()) {
            BlockState bs = level.getBlockState(p);
            if (bs.getBlock() instanceof GarageDoorHeaderBlock && bs.getValue(GarageDoorHeaderBlock.CONTROLLER))
                level.setBlock(p, bs.setValue(GarageDoorHeaderBlock.CONTROLLER, false), 3);
        }
    }

    /**
     * Destroy the curtain blocks, dropping nothing. Flag 35: neighbour and client updates, drops suppressed.
     */
    public static void clearCurtain(Level level, Iterable<BlockPos> body) {
        if (level.isClientSide()) return;
        // Only body blocks are removed, so positions in the list that hold anything else are left
        // as they are.
        for (BlockPos p : body)
            if (level.getBlockState(p).getBlock() instanceof GarageDoorBodyBlock)
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 35);
    }

    /** Is {@code pos} a hood with this facing that holds the controller flag? */
    private static boolean isController(BlockGetter level, BlockPos pos, Direction facing) {
        BlockState s = level.getBlockState(pos);
        return s.getBlock() instanceof GarageDoorHeaderBlock
                && s.getValue(GarageDoorHeaderBlock.CONTROLLER)
                && s.getValue(HorizontalDirectionalBlock.FACING) == facing;
    }

    /**
     * Nearest controller hood to {@code pos} along its width axis, searching up to 12 columns each way.
     * The walk in a direction stops at the first position that is not a hood with this facing.
     */
    @Nullable public static BlockPos controllerNear(BlockGetter level, BlockPos pos, Direction facing) {
        Direction ax = widthAxis(facing);
        if (isController(level, pos, facing)) return pos;
        // pos itself is checked first. Then the negative side along the width axis is walked fully
        // before the positive side, so a controller on the negative side is returned even when one
        // on the positive side is closer. For example, with facing NORTH the axis is EAST, so the
        // west side is searched first.
        for (int sign : new int[]{ -1, 1 }) {
            for (int i = 1; i <= 12; i++) {
                BlockPos p = pos.relative(ax, sign * i);
                BlockState s = level.getBlockState(p);
                if (!(s.getBlock() instanceof GarageDoorHeaderBlock)
                        || s.getValue(HorizontalDirectionalBlock.FACING) != facing) break;
                if (s.getValue(GarageDoorHeaderBlock.CONTROLLER)) return p;
            }
        }
        // Reached when neither walk finds a flagged hood within 12 steps before its run of
        // matching headers ends.
        return null;
    }
}
