/*
 * A cell a Storm Coil raises: a COLUMN section above its base, or a ROD at one of the four corners
 * beside it. Each cell can find its base (master): a column walks down to the coil, a rod steps
 * back from its corner. Cells have no item and drop nothing; the coil places and removes them.
 */
package com.alsator.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class StormCoilPartBlock extends Block {

    /** The column above the base, or a rod at a corner (dx, dz). */
    public enum Part implements StringRepresentable {
        COLUMN(0, 0), ROD_PP(1, 1), ROD_PN(1, -1), ROD_NP(-1, 1), ROD_NN(-1, -1);

        private final int dx;
        private final int dz;

        Part(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /** The column stands at most this many cells above its base. */
    private static final int MAX_COLUMN = 3;

    private static final VoxelShape COLUMN_SHAPE = Block.box(4, 0, 4, 12, 16, 12);
    private static final VoxelShape ROD_SHAPE = Block.box(6.5, 0, 6.5, 9.5, 14, 9.5);

    public StormCoilPartBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(PART, Part.COLUMN));
    }

    /** A column cell. */
    public static BlockState column() {
        return com.alsator.registry.ModBlocks.STORM_COIL_PART.get().defaultBlockState();
    }

    /** A rod at corner ({@code dx}, {@code dz}), each ±1, from the base. */
    public static BlockState rod(int dx, int dz) {
        for (Part part : Part.values()) {
            if (part != Part.COLUMN && part.dx == dx && part.dz == dz) return column().setValue(PART, part);
        }
        return column();
    }

    /** The coil base that owns the cell at {@code pos}; the base's own position; or null. */
    @Nullable
    public static BlockPos master(Level level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof StormCoilBlock) return pos;
        if (!(state.getBlock() instanceof StormCoilPartBlock)) return null;
        Part part = state.getValue(PART);
        if (part != Part.COLUMN) {
            BlockPos base = pos.offset(-part.dx, 0, -part.dz);
            return level.getBlockState(base).getBlock() instanceof StormCoilBlock ? base : null;
        }
        BlockPos at = pos;
        for (int i = 0; i < MAX_COLUMN; i++) {
            at = at.below();
            BlockState below = level.getBlockState(at);
            if (below.getBlock() instanceof StormCoilBlock) return at;
            if (!(below.getBlock() instanceof StormCoilPartBlock) || below.getValue(PART) != Part.COLUMN) return null;
        }
        return null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(PART) == Part.COLUMN ? COLUMN_SHAPE : ROD_SHAPE;
    }
}
