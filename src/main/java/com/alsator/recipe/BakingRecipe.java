/*
 * Defines a one-ingredient timed recipe, loaded from JSON through CODEC and synced through
 * STREAM_CODEC via the nested Serializer. matches delegates to accepts on the input's tin, and
 * assemble returns the same copy as bake, so either path yields a separate result stack. emptied
 * supplies the optional leftover container on its own. getResultItem instead returns the recipe's
 * own stack rather than a copy.
 */
package com.alsator.recipe;

import com.alsator.registry.ModRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Bakes a tin into {@link #result} after {@link #bakeTime} ticks, optionally
 * leaving a container behind.
 */
public record BakingRecipe(Ingredient tin, ItemStack result, Optional<ItemStack> container, int bakeTime)
        implements Recipe<BakingRecipeInput>
{
    /** Default bake time in ticks. */
    public static final int DEFAULT_BAKE_TIME = 300;

    /**
     * The container may be omitted, giving an empty Optional; bake_time defaults to
     * DEFAULT_BAKE_TIME and must lie in 1..72000, and values outside that range fail decoding.
     */
    public static final MapCodec<BakingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("tin").forGetter(BakingRecipe::tin),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(BakingRecipe::result),
            ItemStack.STRICT_CODEC.optionalFieldOf("container").forGetter(BakingRecipe::container),
            Codec.intRange(1, 72000).optionalFieldOf("bake_time", DEFAULT_BAKE_TIME).forGetter(BakingRecipe::bakeTime)
    ).apply(instance, BakingRecipe::new));

    /**
     * The container is sent as an optional, so a recipe without one arrives on the client with an
     * empty Optional, as it was decoded; the field order must match the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BakingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, BakingRecipe::tin,
            ItemStack.STREAM_CODEC, BakingRecipe::result,
            ByteBufCodecs.optional(ItemStack.STREAM_CODEC), BakingRecipe::container,
            ByteBufCodecs.VAR_INT, BakingRecipe::bakeTime,
            BakingRecipe::new
    );

    /** Whether the stack is a tin this recipe can bake. */
    public boolean accepts(ItemStack stack)
    {
        // The empty check means an empty slot never matches, whatever the ingredient would test.
        return !stack.isEmpty() && tin.test(stack);
    }

    /** A copy of the baked result. */
    public ItemStack bake()
    {
        return result.copy();
    }

    /** The container baking leaves behind, or an empty stack. */
    public ItemStack emptied()
    {
        // Each call makes a separate copy, so one bake's leftover can be changed without affecting
        // the recipe or later bakes.
        return container.map(ItemStack::copy).orElse(ItemStack.EMPTY);
    }

    @Override
    public boolean matches(BakingRecipeInput input, Level level)
    {
        return accepts(input.tin());
    }

    @Override
    public ItemStack assemble(BakingRecipeInput input, HolderLookup.Provider registries)
    {
        return bake();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height)
    {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries)
    {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients()
    {
        // Only the tin is listed; the container is an output, not an ingredient.
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(tin);
        return list;
    }

    @Override
    public RecipeSerializer<?> getSerializer()
    {
        return ModRecipes.BAKING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType()
    {
        return ModRecipes.BAKING_TYPE.get();
    }

    public static class Serializer implements RecipeSerializer<BakingRecipe>
    {
        @Override
        public MapCodec<BakingRecipe> codec()
        {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, BakingRecipe> streamCodec()
        {
            return STREAM_CODEC;
        }
    }
}
