/*
 * Horizontally facing block for the power distribution unit, backed by a PowerDistributionUnitBE.
 * On the server its tick runs through BlockFault.tick under the label "Power Distribution Unit".
 * Cable items, and copper wire on the top face, skip the block's own use so the item's handling
 * runs instead. An empty-hand use opens the unit's screen on the client. Replacing the block with
 * another drops every stud wire while the block entity still exists.
 */
package com.alsator.block;

import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.guard.BlockFault;
import com.alsator.item.CableItem;
import com.alsator.item.CopperWireItem;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class PowerDistributionUnitBlock
  extends Block
  implements EntityBlock
{
  public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

  /**
   * Starts facing north; placement overrides it.
   */
  public PowerDistributionUnitBlock(BlockBehaviour.Properties props) {
    super(props);
    registerDefaultState(defaultBlockState()
        .setValue((Property)FACING, Direction.NORTH));
  }

  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(new Property[] { (Property)FACING });
  }

  @Nullable
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // Faces the player: placing while looking north gives FACING SOUTH.
    return defaultBlockState()
      .setValue((Property)FACING, context.getHorizontalDirection().getOpposite());
  }

  @Nullable
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return ModBlockEntities.POWER_DISTRIBUTION_UNIT.create(pos, state);
  }

  @Nullable
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
    // The server ticks only; the type check makes the cast in the lambda hold.
    if (level.isClientSide() || type != (BlockEntityType)ModBlockEntities.POWER_DISTRIBUTION_UNIT.get()) {
      return null;
    }
    // The block entity's tick is passed into BlockFault.tick along with a label and the block
    // entity rather than being called directly.
    return (lvl, pos, st, be) -> BlockFault.tick("Power Distribution Unit", be, ((PowerDistributionUnitBE)be)::tick);
  }

  protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
    // Copper wire counts only when the top face is hit; on other faces it falls through to the
    // default handling like any other item.
    boolean wiring = (stack.getItem() instanceof CopperWireItem && hit.getDirection() == Direction.UP);
    if (stack.getItem() instanceof CableItem || wiring) {
      // Skipping the default block interaction lets the held item's own use act on this block, and
      // stops useWithoutItem from opening the screen.
      return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }
    return super.useItemOn(stack, state, level, pos, player, hand, hit);
  }

  public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
    // Same guard as the connector: server side only, only when the block itself changes, and
    // before super.onRemove removes the block entity.
    if (state.getBlock() != newState.getBlock() && !level.isClientSide() && level
      .getBlockEntity(pos) instanceof PowerDistributionUnitBE pdu) {
      pdu.dropAllStudWires();
    }
    super.onRemove(state, level, pos, newState, moved);
  }

  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // The screen opens only on the client. Both sides return sidedSuccess, which is SUCCESS on the
    // client and CONSUME on the server.
    if (level.isClientSide() && level.getBlockEntity(pos) instanceof PowerDistributionUnitBE pdu) {
      ClientScreenAccess.openPowerDistributionUnit(pdu);
    }
    return InteractionResult.sidedSuccess(level.isClientSide());
  }


  public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
    // Title only, with no rate or spec lines.
    CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.power_distribution_unit");
  }
}
