/*
 * Defines a wand item that is bound to one vacuum cleaner through a `GlobalPos` in the
 * `VACUUM_HOSE` component. `machine` resolves that binding to a loaded block entity in the current
 * dimension, and every other method depends on it. Holding use calls the machine's `suck` on the
 * server and `SuctionWandClient.useTick` on the client each tick. Shift-use, dropping, or ending
 * up as an item entity hands the hose back through `reclaimHose` and removes the wand. A periodic
 * inventory check also removes the wand once its machine is gone or held by someone else.
 */
package com.alsator.item;

import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.client.SuctionWandClient;
import com.alsator.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Held nozzle of a Vacuum Cleaner.
 *
 * Right-click and hold to let the bound Vacuum Cleaner suck toward the player. Shift-right-click
 * returns the hose to the machine, or removes the wand if the machine is gone.
 *
 * The bound machine is stored directly in the ItemStack as a GlobalPos.
 */
public class SuctionWandItem extends Item {

    public SuctionWandItem(Properties props) {
        super(props);
    }

    /**
     * Returns null when no binding is stored, when the binding is for another dimension, when its
     * chunk is not loaded, or when the block there is no longer a vacuum cleaner. The load check
     * comes before `getBlockEntity`, so an unloaded position is never queried.
     */
    @Nullable
    public static VacuumCleanerBE machine(Level level, ItemStack stack) {
        GlobalPos pos = stack.get(ModDataComponents.VACUUM_HOSE.get());
        if (pos == null) return null;
        if (!pos.dimension().equals(level.dimension()) || !level.isLoaded(pos.pos())) return null;
        BlockEntity be = level.getBlockEntity(pos.pos());
        return be instanceof VacuumCleanerBE m ? m : null;
    }

    /**
     * Matches only the dimension and position. Unlike `machine`, it does not need the chunk to be
     * loaded or the block entity to exist.
     */
    public static boolean belongsTo(ItemStack stack, Level level, BlockPos machine) {
        GlobalPos pos = stack.get(ModDataComponents.VACUUM_HOSE.get());
        return pos != null && pos.dimension().equals(level.dimension()) && pos.pos().equals(machine);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                VacuumCleanerBE machine = machine(level, stack);
                // If the machine can't be resolved, there is nothing to return the hose to, so the
                // wand is simply deleted.
                if (machine != null) machine.reclaimHose();
                else stack.setCount(0);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        // Starts continuous use, so `onUseTick` runs every tick while the button is held.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // A very long duration, so use effectively lasts until the player lets go rather than
        // ending on a timer.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseTime) {
        if (!(entity instanceof Player player)) return;
        VacuumCleanerBE machine = machine(level, stack);
        if (machine == null) return;

        // The server performs the suction and the client runs its own effects. Both stop quietly
        // when `machine` returns null.
        if (!level.isClientSide()) {
            machine.suck(player);
        } else {
            SuctionWandClient.useTick(level, player, machine);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        // Runs only on the server and only every 10 game ticks, which keeps the block entity
        // lookup out of every tick.
        if (level.isClientSide() || level.getGameTime() % 10L != 0L) return;
        if (!(entity instanceof Player player)) return;
        VacuumCleanerBE machine = machine(level, stack);
        // The wand exists only while its machine resolves and records this player's UUID as
        // holder. An unloaded machine, a machine in another dimension, or a new holder all make
        // this player's copy vanish.
        if (machine == null || machine.holder() == null || !machine.holder().equals(player.getUUID())) {
            stack.setCount(0);
        }
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        if (!player.level().isClientSide()) {
            VacuumCleanerBE machine = machine(player.level(), stack);
            if (machine != null) machine.reclaimHose();
        }
        // The count is zeroed on both sides, and returning false means no item entity is spawned,
        // so a dropped wand never lands in the world.
        stack.setCount(0);
        return false;
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (!entity.level().isClientSide()) {
            // Any wand that still becomes an item entity returns the hose and is discarded on its
            // first server tick.
            VacuumCleanerBE machine = machine(entity.level(), stack);
            if (machine != null) machine.reclaimHose();
            entity.discard();
        }
        // Returning true skips the normal item entity update.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.create_stats.suction_wand.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
