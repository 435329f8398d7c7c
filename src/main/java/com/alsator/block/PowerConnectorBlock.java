/*
 * Wire connector post of a fixed ConnectorTier that sticks out of the face it was placed against.
 * FACING records that face. ANCHOR records where on the supporting block's face the post sits,
 * chosen from the support's shape when placed. shapeOf turns FACING and ANCHOR into the outline.
 * On the server a PowerConnectorBE ticks each tick and, when the block goes away, drops its wires
 * and unlinks its partners before the block entity is removed.
 */
package com.alsator.block;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeRates;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;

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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class PowerConnectorBlock
  extends Block
  implements EntityBlock
{
  public static final DirectionProperty FACING = BlockStateProperties.FACING;
  /**
   * Position of the post on its support face; CENTER leaves the outline unshifted.
   */
  public static final EnumProperty<ConnectorAnchor> ANCHOR = EnumProperty.create("anchor", ConnectorAnchor.class);

  /**
   * Set per registered block; feeds the tooltip's rate and link count and is exposed through
   * tier().
   */
  private final ConnectorTier tier;

  /**
   * Each outline is a 6×6-pixel post 12 pixels long, starting at the support face. For NORTH the
   * support lies to the south, so the post spans z 4–16.
   */
  private static final VoxelShape SHAPE_UP = Block.box(5.0D, 0.0D, 5.0D, 11.0D, 12.0D, 11.0D);
  private static final VoxelShape SHAPE_DOWN = Block.box(5.0D, 4.0D, 5.0D, 11.0D, 16.0D, 11.0D);
  private static final VoxelShape SHAPE_NORTH = Block.box(5.0D, 5.0D, 4.0D, 11.0D, 11.0D, 16.0D);
  private static final VoxelShape SHAPE_SOUTH = Block.box(5.0D, 5.0D, 0.0D, 11.0D, 11.0D, 12.0D);
  private static final VoxelShape SHAPE_WEST = Block.box(4.0D, 5.0D, 5.0D, 16.0D, 11.0D, 11.0D);
  private static final VoxelShape SHAPE_EAST = Block.box(0.0D, 5.0D, 5.0D, 12.0D, 11.0D, 11.0D);

  public PowerConnectorBlock(BlockBehaviour.Properties props, ConnectorTier tier) {
    super(props);
    this.tier = tier;
    registerDefaultState(defaultBlockState()
        .setValue((Property)FACING, Direction.UP)
        .setValue((Property)ANCHOR, ConnectorAnchor.CENTER));
  }

  public ConnectorTier tier() {
    return this.tier;
  }


  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(new Property[] { (Property)FACING, (Property)ANCHOR });
  }

  @Nullable
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // The clicked face becomes FACING. The support is one step back against it, i.e. the block
    // that was clicked: clicking the top of a block at y 64 places a post at y 65 with FACING UP,
    // supported at y 64.
    Direction support = context.getClickedFace();
    BlockPos supportPos = context.getClickedPos().relative(support.getOpposite());
    BlockState supportState = context.getLevel().getBlockState(supportPos);
    // The support's outline, not just its position, decides the anchor, so the post can sit on a
    // part of a non-full support.
    ConnectorAnchor anchor = ConnectorAnchor.forSupport(support, supportState.getShape((BlockGetter)context.getLevel(), supportPos));
    return defaultBlockState().setValue((Property)FACING, support)
        .setValue((Property)ANCHOR, anchor);
  }

  public static VoxelShape shapeOf(BlockState state) {
    VoxelShape base;
    // UP and any unlisted value fall to SHAPE_UP.
    switch ((Direction)state.getValue((Property)FACING)) { case DOWN:
        base = SHAPE_DOWN; break;
      case NORTH: base = SHAPE_NORTH; break;
      case SOUTH: base = SHAPE_SOUTH; break;
      case WEST: base = SHAPE_WEST; break;
      case EAST: base = SHAPE_EAST; break;
      default:
        base = SHAPE_UP; break; }
    // The stored anchor is passed through inPlaneOf with FACING before use. The base outline is
    // then moved by that anchor's per-axis offsets unless the result is CENTER.
    ConnectorAnchor anchor = ConnectorAnchor.inPlaneOf((Direction)state.getValue((Property)FACING), (ConnectorAnchor)state.getValue((Property)ANCHOR));
    if (anchor == ConnectorAnchor.CENTER) {
      return base;
    }
    return base.move(anchor
        .offset(Direction.Axis.X), anchor
        .offset(Direction.Axis.Y), anchor
        .offset(Direction.Axis.Z));
  }


  public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return shapeOf(state);
  }


  @Nullable
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return ModBlockEntities.POWER_CONNECTOR.create(pos, state);
  }

  @Nullable
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
    // The client gets no ticker. The type check also makes the cast inside the lambda hold.
    if (level.isClientSide() || type != (BlockEntityType)ModBlockEntities.POWER_CONNECTOR.get()) {
      return null;
    }
    return (lvl, pos, st, be) -> ((PowerConnectorBE)be).tick();
  }

  public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
    // Runs only on the server and only when a different block replaces this one, so a change to
    // FACING or ANCHOR alone keeps the wires. It must run before super.onRemove, because vanilla
    // removes the block entity there.
    if (state.getBlock() != newState.getBlock() && !level.isClientSide() && level
      .getBlockEntity(pos) instanceof PowerConnectorBE connector) {
      connector.dropWiresAndUnlinkAll();
    }

    super.onRemove(state, level, pos, newState, moved);
  }


  public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
    // Title key is the item's description id, so each tier shows its own name. The spec line gives
    // that tier's per-tick FE rate and its maxLinks.
    CreateStatsTooltipHelper.addBlockTooltip(tooltip, stack
        .getItem().getDescriptionId(), List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.connector_rate", new Object[] {
            FeRates.perTick(FeRates.connector(this.tier)),
            Integer.valueOf(this.tier.maxLinks())
          })));
  }
}
