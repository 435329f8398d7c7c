/*
 * The Safety Clutch: an encased split shaft. Trips and disconnects its output shaft when the
 * stress through it runs over the limit set on its value boxes; SafetyClutchBE sets TRIPPED. Use
 * opens its screen on the client. A comparator reads the block entity's level. A scheduled tick
 * reattaches the block to the rotation network and has the block entity sync its network state, as
 * the control clutch does.
 */
package com.alsator.block;

import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class SafetyClutchBlock extends AbstractEncasedShaftBlock implements IBE<SafetyClutchBE> {

    public static final BooleanProperty TRIPPED = BooleanProperty.create("tripped");

    public SafetyClutchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TRIPPED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TRIPPED);
        super.createBlockStateDefinition(builder);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (AllItems.WRENCH.isIn(stack) || !(level.getBlockEntity(pos) instanceof SafetyClutchBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide()) ClientScreenAccess.openSafetyClutch(be);
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SafetyClutchBE be ? be.getAnalogOutputSignal() : 0;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof SafetyClutchBE be) {
            RotationPropagator.handleAdded(level, pos, be);
            be.syncNetworkState();
        }
    }

    @Override
    public Class<SafetyClutchBE> getBlockEntityClass() {
        return SafetyClutchBE.class;
    }

    @Override
    public BlockEntityType<? extends SafetyClutchBE> getBlockEntityType() {
        return ModBlockEntities.SAFETY_CLUTCH.get();
    }
}
