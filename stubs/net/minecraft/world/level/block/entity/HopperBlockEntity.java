// Stands in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    public static final int MOVE_ITEM_SPEED = 8;
    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int cooldownTime = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    /** Each tick off cooldown, passes one item on to what the hopper faces and takes one from above; either move waits 8 ticks. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        hopper.cooldownTime--;
        if (hopper.cooldownTime > 0 || !state.getValue(HopperBlock.ENABLED)) {
            return;
        }
        hopper.cooldownTime = 0;
        Direction facing = state.getValue(HopperBlock.FACING);
        IItemHandler own = new InvWrapper(hopper);
        boolean moved = moveOne(own, level.getCapability(Capabilities.ItemHandler.BLOCK, pos.relative(facing), facing.getOpposite()));
        moved |= moveOne(level.getCapability(Capabilities.ItemHandler.BLOCK, pos.above(), Direction.DOWN), own);
        if (moved) {
            hopper.cooldownTime = MOVE_ITEM_SPEED;
            hopper.setChanged();
        }
    }

    /** Moves the first single item from a slot of {@code from} that {@code to} takes. */
    private static boolean moveOne(IItemHandler from, IItemHandler to) {
        if (from == null || to == null) {
            return false;
        }
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack one = from.extractItem(slot, 1, true);
            if (!one.isEmpty() && ItemHandlerHelper.insertItem(to, one, true).isEmpty()) {
                ItemHandlerHelper.insertItem(to, from.extractItem(slot, 1, false), false);
                return true;
            }
        }
        return false;
    }
}
