// Stands in for Minecraft's net.minecraft.world.item.Equipable.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    default Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_GENERIC;
    }

    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player,
                                                                     InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = player.getEquipmentSlotForItem(held);
        if (!player.canUseSlot(slot)) {
            return InteractionResultHolder.pass(held);
        }
        ItemStack worn = player.getItemBySlot(slot);
        ItemStack wornCopy = worn.isEmpty() ? held : worn.copyAndClear();
        ItemStack newHeld = player.isCreative() ? held.copy() : held.copyAndClear();
        player.setItemSlot(slot, newHeld);
        return InteractionResultHolder.sidedSuccess(worn.isEmpty() ? held : wornCopy, level.isClientSide());
    }

    static Equipable get(ItemStack stack) {
        return stack.getItem() instanceof Equipable equipable ? equipable : null;
    }
}
