/*
 * Defines a one-ingredient recipe whose output can be scaled, loaded from JSON through CODEC and
 * synced through STREAM_CODEC via the nested Serializer. matches delegates to accepts on the
 * input's loaf. assemble and getResultItem give the result at its own count. yieldFor multiplies
 * that count by the recipe's slices or a caller-supplied default, so a caller wanting the scaled
 * amount must use yieldFor.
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
 * Slices a loaf into {@link #result}, optionally with a fixed slice count.
 */
public record SlicingRecipe(Ingredient loaf, ItemStack result, Optional<Integer> slices)
        implements Recipe<SlicingRecipeInput>
{
    /**
     * slices may be omitted, leaving an empty Optional so that yieldFor falls back to its
     * argument; when present it must lie in 1..64.
     */
    public static final MapCodec<SlicingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("loaf").forGetter(SlicingRecipe::loaf),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(SlicingRecipe::result),
            Codec.intRange(1, 64).optionalFieldOf("slices").forGetter(SlicingRecipe::slices)
    ).apply(instance, SlicingRecipe::new));

    /**
     * The slice count is sent as an optional VAR_INT, so a recipe without a slice count still has
     * none on the client.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SlicingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, SlicingRecipe::loaf,
            ItemStack.STREAM_CODEC, SlicingRecipe::result,
            ByteBufCodecs.optional(ByteBufCodecs.VAR_INT), SlicingRecipe::slices,
            SlicingRecipe::new
    );

    /** Whether the stack is a loaf this recipe can slice. */
    public boolean accepts(ItemStack stack)
    {
        return !stack.isEmpty() && loaf.test(stack);
    }

    /**
     * The result scaled by the recipe's slice count, or by defaultSlices when
     * the recipe names none; never fewer than one item.
     */
    public ItemStack yieldFor(int defaultSlices)
    {
        // Example: a result of 2 with slices 3 gives 6; with slices absent and defaultSlices 4 it
        // gives 8.
        int sliceCount = slices.orElse(defaultSlices);
        // The floor of one covers a default of zero or less: with slices absent and defaultSlices
        // 0, a result of 2 gives 2 * 0 = 0, which is raised to 1.
        return result.copyWithCount(Math.max(1, result.getCount() * sliceCount));
    }

    @Override
    public boolean matches(SlicingRecipeInput input, Level level)
    {
        return accepts(input.loaf());
    }

    @Override
    public ItemStack assemble(SlicingRecipeInput input, HolderLookup.Provider registries)
    {
        // The copy is unscaled and keeps the result's own count, whatever slices holds.
        return result.copy();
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
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(loaf);
        return list;
    }

    @Override
    public RecipeSerializer<?> getSerializer()
    {
        return ModRecipes.SLICING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType()
    {
        return ModRecipes.SLICING_TYPE.get();
    }

    public static class Serializer implements RecipeSerializer<SlicingRecipe>
    {
        @Override
        public MapCodec<SlicingRecipe> codec()
        {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, SlicingRecipe> streamCodec()
        {
            return STREAM_CODEC;
        }
    }
}
