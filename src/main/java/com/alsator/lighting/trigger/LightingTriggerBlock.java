/*
 * Block paired with LightingTriggerBE: right-clicking opens the trigger's configuration screen on
 * the client, and neighbour changes on the server pass the current redstone power to the block
 * entity's edge detection.
 */
package com.alsator.lighting.trigger;

import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class LightingTriggerBlock extends Block implements IBE<LightingTriggerBE> {

    public LightingTriggerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Class<LightingTriggerBE> getBlockEntityClass() {
        return LightingTriggerBE.class;
    }

    @Override
    public BlockEntityType<? extends LightingTriggerBE> getBlockEntityType() {
        // The type comes from the mod's registry entry, not from the static TYPE field on the
        // block entity.
        return ModBlockEntities.LIGHTING_TRIGGER.get();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the client opens the screen; on the server the click does nothing beyond the
        // returned result.
        if (level.isClientSide()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof LightingTriggerBE lightingTrigger) {
                ClientScreenAccess.openLightingTrigger(lightingTrigger);
            }
        }
        // sidedSuccess yields SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block blockIn, BlockPos fromPos, boolean isMoving) {
        super.neighborChanged(state, level, pos, blockIn, fromPos, isMoving);
        if (!level.isClientSide()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof LightingTriggerBE lightingTrigger) {
                // hasNeighborSignal is true when any adjacent side supplies power, so any powered
                // neighbour counts as on; updateRedstoneState then decides whether this change is
                // an edge.
                boolean isPowered = level.hasNeighborSignal(pos);
                lightingTrigger.updateRedstoneState(isPowered);
            }
        }
    }
}
