// Stands in for Minecraft's net.minecraft.world.item.BlockItem.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;
import java.util.Map;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockPlaceContext placeContext = updatePlacementContext(context);
        if (placeContext == null) {
            return InteractionResult.FAIL;
        }
        BlockState state = getPlacementState(placeContext);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        Level level = placeContext.getLevel();
        BlockPos pos = placeContext.getClickedPos();
        if (!placeBlock(placeContext, state)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = placeContext.getItemInHand();
        Player player = placeContext.getPlayer();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack,
                                                 BlockState state) {
        // The server loads the stack's block-entity data over what the new block entity would save.
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (level.isClientSide() || data == null || blockEntity == null) {
            return false;
        }
        CompoundTag tag = blockEntity.saveWithoutMetadata(level.registryAccess()).merge(data.copyTag());
        blockEntity.loadCustomOnly(tag, level.registryAccess());
        blockEntity.setChanged();
        return true;
    }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = getBlock().getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        return !mustSurvive() || state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean mustSurvive() {
        return true;
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }

    @Override
    public String getDescriptionId() {
        return getBlock().getDescriptionId();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
    }

    public Block getBlock() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> map, Item item) {
        map.put(getBlock(), item);
    }

    public void removeFromBlockToItemMap(Map<Block, Item> map, Item item) {
        map.remove(getBlock());
    }
}
