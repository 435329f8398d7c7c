/*
 * Defines a directional speaker block. Its FACING comes from the face it was clicked against, and
 * its outline is one UP-facing shape rotated to that facing. Each placed block gets a PaSpeakerBE
 * that carries the block's SpeakerKind and is ticked by separate client and server entry points.
 * When the block is replaced by a different block, the server tears down the speaker's wiring and
 * network membership.
 */
package com.alsator.block;

import com.alsator.blockentity.PaSpeakerBE;
import com.alsator.pa.SpeakerKind;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A speaker that faces the side it was placed against; its shape is given for UP and rotated. */
public class PaSpeakerBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Shape for the UP facing only; getShape derives the other five directions from it on every
     * call rather than storing one per direction.
     */
    private final VoxelShape upShape;
    private final SpeakerKind kind;
    /**
     * Read through get() whenever a block entity or ticker is needed, rather than held as a
     * resolved type.
     */
    private final Supplier<BlockEntityType<PaSpeakerBE>> type;

    public PaSpeakerBlock(BlockBehaviour.Properties properties, VoxelShape upShape, SpeakerKind kind,
                          Supplier<BlockEntityType<PaSpeakerBE>> type) {
        super(properties);
        this.upShape = upShape;
        this.kind = kind;
        this.type = type;
        // Default is UP, so a state built without a placement context matches upShape unrotated.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    public SpeakerKind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives UP and clicking a wall gives that wall's outward side,
        // so the speaker points away from whatever it was placed against.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LampShapes.rotate(upShape, state.getValue(FACING));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Structure rotation and mirroring only remap FACING; horizontal rotations leave UP and
        // DOWN unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PaSpeakerBE(type.get(), pos, state, kind);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> blockEntityType) {
        // Any other block entity type gets no ticker, which also guarantees the casts in the
        // lambdas below hold.
        if (blockEntityType != type.get()) {
            return null;
        }
        // Client and server tick through different methods on the same block entity.
        return level.isClientSide()
                ? (l, p, s, be) -> ((PaSpeakerBE) be).clientTick()
                : (l, p, s, be) -> ((PaSpeakerBE) be).serverTick();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only on the server, and only when the block is replaced by a different block, not
        // on a state change such as a new FACING.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof PaSpeakerBE be) {
            // Drop the wiring and links, then let the network rebuild without this speaker.
            be.dropWiresAndUnlinkAll();
            be.invalidateNetwork();
        }
        // The cleanup above runs before the superclass call, while the block entity is still
        // present at pos.
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
