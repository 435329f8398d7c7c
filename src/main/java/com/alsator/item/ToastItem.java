/*
 * Serves five food variants from one item. shadeOf turns the stack's custom_model_data into a
 * shade from 1 to 5, and that number indexes both the FOOD table for nutrition and the SHADES
 * table for the name and tooltip keys. A missing component reads as golden and values outside the
 * range are clamped, so every lookup stays inside both arrays. Burnt toast gets a guaranteed
 * nausea effect through its FoodProperties, and once eating finishes on the server it also removes
 * poison and hunger.
 */
package com.alsator.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Toast in five shades.
 *
 * <p>The shade is stored in {@code custom_model_data}, so a single item carries
 * all five variants.</p>
 *
 * <p>Each shade has its own food values. {@code 5} is burnt: it causes nausea,
 * but eating it clears poison and hunger.</p>
 */
public class ToastItem extends Item {

    /** Shade values stored in custom_model_data; indices into {@link ToastItem#FOOD}. */
    public static final int WARM = 1, LIGHT = 2, GOLDEN = 3, DARK = 4, BURNT = 5;

    /** The shade a stack without custom_model_data reads as. */
    public static final int DEFAULT_SHADE = GOLDEN;

    /**
     * Indexed by shade, so position 0 repeats "warm" only to line the names up with values 1 to 5;
     * e.g. shade 4 gives the key suffix "dark".
     */
    private static final String[] SHADES =
            {"warm", "warm", "light", "golden", "dark", "burnt"};

    /** Nausea duration for burnt toast, in ticks. */
    public static final int NAUSEA_TICKS = 100;

    /** Food values per shade; index 0 is never read since shades are clamped to 1-5. */
    private static final FoodProperties[] FOOD = {
            food(1, 0.5f, true),
            food(1, 0.5f, true),   // warm
            food(1, 0.8f, true),   // light
            food(2, 0.8f, true),   // golden
            food(1, 0.4f, true),   // dark
            burntFood(),           // burnt
    };

    public ToastItem(Properties properties) {
        super(properties);
    }

    /**
     * The fast flag makes the food quicker to eat, and all four plain shades pass true.
     */
    private static FoodProperties food(int nutrition, float saturation, boolean fast) {
        FoodProperties.Builder builder = new FoodProperties.Builder()
                .nutrition(nutrition)
                .saturationModifier(saturation);
        if (fast) builder.fast();
        return builder.build();
    }

    /**
     * 1 nutrition / 0.2 saturation / always nauseates.
     */
    private static FoodProperties burntFood() {
        // A chance of 1f applies the nausea on every eating, and the lambda builds a fresh
        // MobEffectInstance each time it is called.
        return new FoodProperties.Builder().nutrition(1).saturationModifier(0.2f)
                .effect(() -> new MobEffectInstance(MobEffects.CONFUSION, NAUSEA_TICKS),
                        1f)
                .build();
    }

    /** Food values for callers that cannot see the stack. */
    public static FoodProperties defaultFood() {
        // Returns the golden entry: 2 nutrition and a 0.8 saturation modifier.
        return FOOD[DEFAULT_SHADE];
    }

    /** Shade of a stack; a stack without custom_model_data reads as {@link #DEFAULT_SHADE}. */
    public static int shadeOf(ItemStack stack) {
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        // Example: a value of 9 reads as 5 (burnt), 0 or any negative value as 1 (warm), and no
        // component as 3 (golden).
        return data == null ? DEFAULT_SHADE : Mth.clamp(data.value(), WARM, BURNT);
    }

    @Override
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        // The clamped shade keeps the index between 1 and 5, so FOOD[0] is never returned.
        return FOOD[shadeOf(stack)];
    }

    /**
     * Eating burnt toast clears poison and hunger. The shade is read before
     * the stack is consumed.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        boolean burnt = shadeOf(stack) == BURNT;
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (burnt && !level.isClientSide) {
            // Nausea is not among the removed effects, so burnt toast still nauseates after
            // clearing poison and hunger.
            entity.removeEffect(MobEffects.POISON);
            entity.removeEffect(MobEffects.HUNGER);
        }
        return result;
    }

    /** Item name by shade. */
    @Override
    public Component getName(ItemStack stack) {
        // Example: shade 2 yields the key "item.create_stats.toast.light".
        return Component.translatable("item.create_stats.toast." + SHADES[shadeOf(stack)]);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        int shade = shadeOf(stack);
        // The tooltip key receives the shade and the top shade as arguments; golden toast passes 3
        // and 5.
        tooltip.add(Component.translatable("item.create_stats.toast.tooltip",
                Integer.valueOf(shade), Integer.valueOf(BURNT))
                .withStyle(ChatFormatting.DARK_GRAY));
        // Only the burnt note is dark green; every other shade's note is dark grey.
        tooltip.add(Component.translatable("item.create_stats.toast.note." + SHADES[shade])
                .withStyle(shade == BURNT
                        ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_GRAY));
    }
}
