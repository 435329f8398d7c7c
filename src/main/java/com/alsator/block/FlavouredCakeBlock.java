/*
 * A cake block variant tied to one CakeFlavor that keeps vanilla bite handling and adds extra
 * server-side rewards on each successful bite. The flavour travels through CODEC as its serialized
 * name and is turned back into a flavour by byName. All item use is routed to useWithoutItem,
 * where the base bite runs first. Only a consumed bite triggers the bonus food, sound, particles
 * and the flavour's effect, whose duration grows with each bite up to MAX_EFFECT_TICKS.
 */
package com.alsator.block;

import com.alsator.baking.CakeFlavor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A {@link CakeBlock} with a flavour. Each bite additionally gives a little food, plays an eating
 * sound, spawns item particles and extends the flavour's effect.
 */
public class FlavouredCakeBlock extends CakeBlock {

    /**
     * Encodes the flavour by its serialized name next to the block properties; decoding goes
     * through byName, so an unknown name yields CARROT.
     */
    public static final MapCodec<FlavouredCakeBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("flavour").forGetter(block -> block.flavour.getSerializedName()),
                    propertiesCodec())
            .apply(instance, (name, properties) -> new FlavouredCakeBlock(byName(name), properties)));

    private final CakeFlavor flavour;

    /**
     * Upper bound on the effect duration requested after a bite, in ticks at 20 per second.
     */
    private static final int MAX_EFFECT_TICKS = 1200;

    public FlavouredCakeBlock(CakeFlavor flavour, BlockBehaviour.Properties properties) {
        super(properties);
        this.flavour = flavour;
    }

    public CakeFlavor flavour() {
        return flavour;
    }

    @Override
    public MapCodec<CakeBlock> codec() {
        // The double cast is needed because CakeBlock.codec() is typed MapCodec<CakeBlock> and
        // generic types are invariant; the object returned is CODEC itself.
        return (MapCodec<CakeBlock>) (MapCodec<?>) CODEC;
    }

    /** Let the default block interaction (which ends in {@link #useWithoutItem}) handle all items. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // The literal 8 is the number of seconds shown to the player and matches the 160 ticks
        // added per bite in useWithoutItem, so the two must change together. No base tooltip lines
        // are appended.
        tooltipComponents.add(Component.translatable("tooltip.create_stats.cake_effect",
                        flavour.effect().value().getDisplayName(), 8)
                .withStyle(ChatFormatting.BLUE));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The base block performs the actual bite.
        InteractionResult bite = super.useWithoutItem(state, level, pos, player, hit);
        // The extras run only on the server and only when the base bite went through, so a bite
        // the base block refuses gets none of them.
        if (!level.isClientSide() && bite.consumesAction()) {
            // A small extra food bite.
            player.getFoodData().eat(1, 0.6F);
            // Pitch varies randomly between 0.9 and 1.1. A null player argument plays the sound to
            // everyone nearby, including the player who bit.
            level.playSound(null, pos, SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.5F,
                    0.9F + level.random.nextFloat() * 0.2F);
            if (level instanceof ServerLevel sl) {
                // Sends six item particles from the block centre, spread 0.25 horizontally and
                // 0.15 vertically, with speed 0.05.
                sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, asItem().getDefaultInstance()),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.25, 0.15, 0.25, 0.05);
            }
            // +8 s of the effect per bite, capped at 60 s, keeping the current amplifier.
            MobEffectInstance current = player.getEffect(flavour.effect());
            // An infinite effect counts as 0, so a bite over one requests a plain 160-tick effect.
            // For example, 1100 ticks left gives min(1200, 1260) = 1200, and no current effect
            // gives 160 ticks at amplifier 0.
            int duration = current != null && !current.isInfiniteDuration() ? current.getDuration() : 0;
            int amplifier = current == null ? 0 : current.getAmplifier();
            player.addEffect(new MobEffectInstance(flavour.effect(),
                    Math.min(MAX_EFFECT_TICKS, duration + 160),
                    amplifier));
        }
        return bite;
    }

    private static CakeFlavor byName(String name) {
        // Linear scan over all flavours, comparing names exactly, case included.
        for (CakeFlavor flavor : CakeFlavor.values()) {
            if (flavor.getSerializedName().equals(name)) {
                return flavor;
            }
        }
        return CakeFlavor.CARROT;
    }
}
