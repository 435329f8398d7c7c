/*
 * Block for the portable power interface: it borrows Create's portable storage interface outline
 * and neighbour handling, and keeps its live data in a PortablePowerInterfaceBE. Placement sets
 * FACING from the player's look direction. Comparator output and the item tooltip both read from
 * the block entity side. The comparator value comes from comparatorLevel, and the tooltip shows
 * the per-tick FE range of PortableFeLadder between dial 0 and the top dial allowed by the block
 * entity's ceiling.
 */
package com.alsator.block;

import com.alsator.blockentity.PortablePowerInterfaceBE;
import com.alsator.power.FeRates;
import com.alsator.power.PortableFeLadder;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllShapes;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.WrenchableDirectionalBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PortablePowerInterfaceBlock
  extends WrenchableDirectionalBlock
  implements IBE<PortablePowerInterfaceBE>
{
  /**
   * Built by simpleCodec from the Properties constructor and handed back by codec(), which the
   * directional block base requires.
   */
  public static final MapCodec<PortablePowerInterfaceBlock> CODEC = simpleCodec(PortablePowerInterfaceBlock::new);


  public PortablePowerInterfaceBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  protected MapCodec<? extends DirectionalBlock> codec() {
    return CODEC;
  }


  public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
    // Forwards every neighbour update to neighbourChanged, which the block entity inherits from
    // Create's PortableStorageInterfaceBlockEntity.
    withBlockEntityDo((BlockGetter)level, pos, PortableStorageInterfaceBlockEntity::neighbourChanged);
  }


  public BlockState getStateForPlacement(BlockPlaceContext ctx) {
    // Both branches flip the look direction once, so a normal placement faces the player and
    // sneaking reverses it. Looking north gives FACING SOUTH; sneaking while looking north gives
    // FACING NORTH.
    Direction nearestLookingDirection = ctx.getNearestLookingDirection();
    if (ctx.getPlayer() != null && ctx.getPlayer().isShiftKeyDown())
      nearestLookingDirection = nearestLookingDirection.getOpposite();
    return defaultBlockState().setValue((Property)FACING, nearestLookingDirection.getOpposite());
  }


  public VoxelShape getShape(BlockState state, BlockGetter blockGetter, BlockPos pos, CollisionContext context) {
    // Reuses Create's portable storage interface outline for the current FACING, so hitbox and
    // collision match that block.
    return AllShapes.PORTABLE_STORAGE_INTERFACE.get((Direction)state.getValue((Property)FACING));
  }


  public boolean hasAnalogOutputSignal(BlockState pState) {
    return true;
  }

  public int getAnalogOutputSignal(BlockState blockState, Level worldIn, BlockPos pos) {
    // With no block entity at pos, the optional is empty and the comparator reads 0.
    return getBlockEntityOptional((BlockGetter)worldIn, pos)
        .map(PortablePowerInterfaceBE::comparatorLevel)
        .orElse(Integer.valueOf(0)).intValue();
  }


  public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    // The two rate arguments are the ladder's output at dial 0 and at maxDial(ceiling), both for
    // the same ceiling and both formatted per tick.
    int ceiling = PortablePowerInterfaceBE.ceiling();
    CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.portable_power_interface", List.of(CreateStatsTooltipHelper.spec("block.create_stats.portable_power_interface.tooltip.rate", new Object[] {
              FeRates.perTick(PortableFeLadder.feAt(0, ceiling)),
              FeRates.perTick(PortableFeLadder.feAt(PortableFeLadder.maxDial(ceiling), ceiling))
            })));
  }

  public Class<PortablePowerInterfaceBE> getBlockEntityClass() {
    return PortablePowerInterfaceBE.class;
  }


  public BlockEntityType<? extends PortablePowerInterfaceBE> getBlockEntityType() {
    // Cast narrows the registered type to the block entity class declared by IBE.
    return (BlockEntityType<? extends PortablePowerInterfaceBE>)ModBlockEntities.PORTABLE_POWER_INTERFACE.get();
  }
}
