/*
 * The driver helmet is a block item that can also be worn in the head slot, and using it swaps it
 * with whatever is worn there. All of its per-stack state is one HelmetVisor component, read
 * through visor(). A stack without that component reads as the default state. The tooltip lists
 * the current key bindings, then the live theme, then the odometer once any distance has been
 * logged. themeLine and odometerLine depend only on the visor state, not on an item instance.
 */
package com.alsator.driverhelmet;

import com.alsator.registry.ModDataComponents;

import java.util.List;
import java.util.Locale;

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
 * Driver helmet - worn in the head slot. Themed, and carries its own odometer.
 */
public class DriverHelmetItem extends BlockItem implements Equipable {

    public DriverHelmetItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** Two points of armour on the head slot. */
    public static ItemAttributeModifiers attributes() {
        // Builds a new component on each call: a single ADD_VALUE modifier of 2 on armour, active
        // only in the HEAD slot group and identified by the namespaced modifier id.
        return ItemAttributeModifiers.builder()
            .add(Attributes.ARMOR,
                new AttributeModifier(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_armor"),
                    2, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.HEAD)
            .build();
    }

    /** The visor state, defaulting when the stack has no visor component. */
    public static HelmetVisor visor(ItemStack stack) {
        // getOrDefault does not write DEFAULT back to the stack, so any change to the state must
        // be stored with stack.set, as DriverHelmets does.
        return stack.getOrDefault(ModDataComponents.HELMET_VISOR.get(), HelmetVisor.DEFAULT);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public Holder<SoundEvent> getEquipSound() {
        return SoundEvents.ARMOR_EQUIP_IRON;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Equips the stack in the slot from getEquipmentSlot and puts the previous head item into
        // the hand.
        return this.swapWithEquipmentSlot(this, level, player, hand);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // The inherited block-item lines come first, and the helmet lines follow.
        super.appendHoverText(stack, context, tooltip, flag);

        // The keybind argument renders the player's current binding, so the text still holds after
        // a key is rebound.
        tooltip.add(Component.translatable("item.create_stats.driver_helmet.tooltip.visor",
                Component.keybind("key.create_stats.driver_helmet_visor"))
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.driver_helmet.tooltip.up")
            .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.create_stats.driver_helmet.tooltip.night_vision",
                Component.keybind("key.create_stats.driver_helmet_night_vision"))
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.driver_helmet.tooltip.theme",
                Component.keybind("key.create_stats.driver_helmet_theme"))
            .withStyle(ChatFormatting.GRAY));

        HelmetVisor visor = visor(stack);

        // Live state, not just the keys
        tooltip.add(themeLine(visor).withStyle(ChatFormatting.DARK_AQUA));

        // A fresh helmet has a zero odometer, so it shows no "0.00 km" line.
        if (visor.odometer() > 0) {
            tooltip.add(odometerLine(visor).withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    public static MutableComponent themeLine(HelmetVisor visor) {
        // The stored theme value is resolved through HudTheme.of, and its id becomes the last
        // segment of the translation key for the theme name.
        return Component.translatable("hud.create_stats.driver_helmet.theme",
            Component.translatable("hud.create_stats.driver_helmet.theme."
                + HudTheme.of(visor.theme()).id));
    }

    public static MutableComponent odometerLine(HelmetVisor visor) {
        return Component.translatable("item.create_stats.driver_helmet.tooltip.odometer",
            odometerText(visor.odometer()));
    }

    /** Metres shown as km, with fewer decimals the larger the value. */
    public static String odometerText(double meters) {
        // Example: 1234 m gives 1.234 km, which is below 10 and prints as "1.23 km". 25000 m
        // prints as "25.0 km". 1500000 m prints as "1500 km". Locale.ROOT keeps the decimal point
        // a '.' in every client locale.
        double km = meters / 1000.0;
        String pattern = km < 10 ? "%.2f km" : km < 1000 ? "%.1f km" : "%.0f km";
        return String.format(Locale.ROOT, pattern, km);
    }
}
