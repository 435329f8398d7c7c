/*
 * Makes the helmet item placeable as its block and wearable on the head. A right-click in the air
 * swaps it into the head slot through the equipable helper. The static attributes method builds a
 * one-point head armour modifier. Goggle state lives on the stack as a data component read through
 * goggles. The tooltip lists key hints plus the current tone using toneLine, which the block
 * entity's goggle tooltip also uses.
 */
package com.alsator.aviatorhelmet;

import com.alsator.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The wearable aviator helmet: equips to the head slot (right-click equip,
 * leather equip sound) and carries its goggle state as a data component.
 */
public class AviatorHelmetItem extends BlockItem implements Equipable {

    public AviatorHelmetItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** The aviator helmet's armour: one flat point on the head. */
    public static ItemAttributeModifiers attributes() {
        // ADD_VALUE with 1.0 adds one flat armour point, and only while the helmet is worn in the
        // head slot group. The id keeps this modifier separate from others.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(
                        ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_helmet_armor"),
                        1.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HEAD)
                .build();
    }

    /** An item's goggle component, defaulting to {@link AviatorGoggles#DEFAULT}. */
    public static AviatorGoggles goggles(ItemStack stack) {
        // A stack without the component reports DEFAULT: goggles up, no stroke, tone 0.
        return stack.getOrDefault(ModDataComponents.AVIATOR_GOGGLES.get(), AviatorGoggles.DEFAULT);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_LEATHER;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        // The held stack is swapped with whatever is currently in the head slot, and the equip
        // sound above is played.
        return swapWithEquipmentSlot(this, level, player, usedHand);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Keys are shown through keybind components, so the hint shows the player's current
        // binding rather than a fixed key.
        tooltip.add(Component.translatable("item.create_stats.aviator_helmet.tooltip.goggles",
                Component.keybind("key.create_stats.aviator_helmet_goggles"))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.aviator_helmet.tooltip.down")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.create_stats.aviator_helmet.tooltip.tone",
                Component.keybind("key.create_stats.aviator_helmet_tone"))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(toneLine(goggles(stack)).withStyle(ChatFormatting.DARK_AQUA));
    }

    /** The current HUD tone, as a tooltip line. */
    public static MutableComponent toneLine(AviatorGoggles goggles) {
        return Component.translatable("hud.create_stats.aviator_helmet.tone",
                Component.translatable("hud.create_stats.aviator_helmet.tone." + HudTone.of(goggles.tone()).id));
    }

}
