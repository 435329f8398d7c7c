/*
 * Holds a mug whose drink is stored on the stack as an integer data component carrying a
 * MugContent ordinal; a stack without the component reads as EMPTY. contentOf and withContent read
 * and write that component, and placement copies it onto the block's CONTENT property. Drinking
 * runs through use, then startUsingItem, then finishUsingItem, and only when the content is
 * drinkable. When drinking finishes, the server applies effects for the content, sounds play, and
 * one full mug is traded for an empty one unless the player has instabuild.
 */
package com.alsator.item;

import com.alsator.block.MugBlock;
import com.alsator.block.MugContent;
import com.alsator.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CoffeeMugItem extends BlockItem {
    /**
     * Ticks at 20 per second: drinking lasts 32 ticks, and 400 ticks of effect is 20 seconds.
     */
    private static final int DRINK_TICKS = 32;
    private static final int EFFECT_TICKS = 400;
    private static final int LATTE_EFFECT_TICKS = 900;
    private static final int MILK_EFFECT_TICKS = 200;
    private static final int CHILLED_EFFECT_TICKS = 400;
    private static final int SPARKLING_EFFECT_TICKS = 600;

    public CoffeeMugItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * The stored number is an ordinal, so reordering MugContent constants would change what
     * existing stacks contain.
     */
    public static MugContent contentOf(ItemStack stack) {
        Integer content = stack.get(ModDataComponents.CONTENT.get());
        return content == null ? MugContent.EMPTY : MugContent.byOrdinal(content);
    }

    public static boolean isFilled(ItemStack stack) {
        return contentOf(stack).isDrinkable();
    }

    /**
     * Works on a one-item copy and leaves the caller's stack alone. Non-drinkable content is
     * written as the component's absence, so contentOf reads it back as EMPTY.
     */
    public static ItemStack withContent(ItemStack stack, MugContent content) {
        ItemStack copy = stack.copyWithCount(1);
        if (content.isDrinkable()) {
            copy.set(ModDataComponents.CONTENT.get(), content.ordinal());
        } else {
            copy.remove(ModDataComponents.CONTENT.get());
        }
        return copy;
    }

    @Override
    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = super.getPlacementState(context);
        // super returns null when the block cannot go here; otherwise the placed block takes the
        // drink held in the hand.
        return state == null ? null : state.setValue(MugBlock.CONTENT, contentOf(context.getItemInHand()));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Without sneaking, a player gets PASS so use() can start drinking instead of placing the
        // mug. With no player, placement goes ahead.
        if (context.getPlayer() != null && !context.getPlayer().isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        return super.useOn(context);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        // An unfilled mug shows no animation and, with the zero duration below, cannot be drunk.
        return isFilled(stack) ? UseAnim.DRINK : UseAnim.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return isFilled(stack) ? DRINK_TICKS : 0;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isFilled(stack)) {
            return InteractionResultHolder.pass(stack);
        }
        // Starts the 32-tick drink; finishUsingItem runs when it completes.
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Read before the stack is shrunk so the drink is still known.
        MugContent content = contentOf(stack);

        if (!level.isClientSide()) {
            // Effects are server side only. LATTE gives the same speed and haste as the default
            // case, for 900 ticks instead of 400; every content not named here falls to default.
            switch (content) {
                case LATTE -> {
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, LATTE_EFFECT_TICKS, 0));
                    entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, LATTE_EFFECT_TICKS, 0));
                }
                case MILK -> entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, MILK_EFFECT_TICKS, 0));
                case SPRING_WATER -> hydrate(entity);
                case CHILLED_WATER -> {
                    hydrate(entity);
                    entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, CHILLED_EFFECT_TICKS, 0));
                }
                case SPARKLING_WATER -> {
                    hydrate(entity);
                    entity.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, SPARKLING_EFFECT_TICKS, 0));
                    // Sparkling water also clears mining fatigue.
                    entity.removeEffect(MobEffects.DIG_SLOWDOWN);
                }
                default -> {
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, EFFECT_TICKS, 0));
                    entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, EFFECT_TICKS, 0));
                }
            }
        }

        if (content.isWater()) {
            drinkWaterSounds(level, entity, content);
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_DRINK,
                SoundSource.PLAYERS, 0.6f, 1.2f);

        // In creative the mug stays full and nothing is consumed.
        if (entity instanceof Player player && player.getAbilities().instabuild) {
            return stack;
        }

        // The empty copy is made before shrinking, since copying a stack already at zero would
        // give an empty stack.
        ItemStack emptyMug = stack.copyWithCount(1);
        emptyMug.remove(ModDataComponents.CONTENT.get());
        stack.shrink(1);
        // For the last mug, the empty one replaces it in the hand. With a stack of 3, the stack
        // drops to 2 and the empty mug goes to the inventory, or is dropped at the player if the
        // inventory is full.
        if (stack.isEmpty()) {
            return emptyMug;
        }
        // A non-player drinker holding more than one mug gets no empty mug back.
        if (entity instanceof Player player && !player.getInventory().add(emptyMug)) {
            player.drop(emptyMug, false);
        }
        return stack;
    }

    /**
     * Water puts out fire and removes nausea.
     */
    private static void hydrate(LivingEntity entity) {
        entity.clearFire();
        entity.removeEffect(MobEffects.CONFUSION);
    }

    private static void drinkWaterSounds(Level level, LivingEntity entity, MugContent content) {
        // Sparkling water also plays a burp sound, server side only.
        if (content == MugContent.SPARKLING_WATER && !level.isClientSide()) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        MugContent content = contentOf(stack);
        tooltip.add(Component.translatable("item.create_stats.coffee_mug." + content.getSerializedName())
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Starts the use at once and returns CONSUME holding the stack now in that hand.
     */
    private static final class ItemUtils {
        static InteractionResultHolder<ItemStack> startUsingInstantly(Level level, Player player,
                                                                      InteractionHand hand) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(player.getItemInHand(hand));
        }
    }
}
