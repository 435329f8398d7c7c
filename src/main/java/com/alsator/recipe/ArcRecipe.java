/*
 * Defines a two-ingredient timed recipe, loaded from JSON through CODEC and synced to clients
 * through STREAM_CODEC, both handed out by the nested Serializer. costs does the matching: it
 * tries the ingredients in the stated slot order, then swapped, and each slot needs at least its
 * count. matches only checks that costs found an arrangement, so a caller that removes items
 * should call costs to learn how many to take from each slot.
 */
package com.alsator.recipe;

import com.alsator.registry.ModRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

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

import org.jetbrains.annotations.Nullable;

/**
 * Combines two charges, each needing a minimum count, into {@link #result}
 * after {@link #duration} ticks. The charges may sit in either slot.
 */
public record ArcRecipe(Ingredient first, int firstCount, Ingredient second, int secondCount, ItemStack result, int duration) implements Recipe<ArcRecipeInput>
{
    /** Default duration in ticks. */
    public static final int DEFAULT_DURATION = 200;

    /**
     * Both counts default to 1 and must lie in 1..64, and duration defaults to DEFAULT_DURATION
     * and must lie in 1..72000; values outside these ranges fail decoding rather than being
     * clamped.
     */
    public static final MapCodec<ArcRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("first").forGetter(ArcRecipe::first),
            Codec.intRange(1, 64).optionalFieldOf("first_count", 1).forGetter(ArcRecipe::firstCount),
            Ingredient.CODEC_NONEMPTY.fieldOf("second").forGetter(ArcRecipe::second),
            Codec.intRange(1, 64).optionalFieldOf("second_count", 1).forGetter(ArcRecipe::secondCount),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(ArcRecipe::result),
            Codec.intRange(1, 72000).optionalFieldOf("duration", DEFAULT_DURATION).forGetter(ArcRecipe::duration)
    ).apply(instance, ArcRecipe::new));

    /**
     * Component order here must match the record constructor, since composite passes the decoded
     * values to ArcRecipe::new positionally.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArcRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, ArcRecipe::first,
            ByteBufCodecs.VAR_INT, ArcRecipe::firstCount,
            Ingredient.CONTENTS_STREAM_CODEC, ArcRecipe::second,
            ByteBufCodecs.VAR_INT, ArcRecipe::secondCount,
            ItemStack.STREAM_CODEC, ArcRecipe::result,
            ByteBufCodecs.VAR_INT, ArcRecipe::duration,
            ArcRecipe::new
    );

    /**
     * How many items each slot would consume, in slot order, trying the
     * charges in either arrangement. Null when neither arrangement fits.
     */
    @Nullable
    public int[] costs(ArcRecipeInput input)
    {
        if (holds(first, firstCount, input.a()) && holds(second, secondCount, input.b()))
        {
            return new int[] {firstCount, secondCount};
        }

        // The swapped arrangement is tried only when the straight one fails, so if both fit the
        // straight one wins. Example: first needs 2 of X and second needs 1 of Y, with slot a
        // holding 1 Y and slot b holding 3 X; the check above fails on slot a and this one passes.
        if (holds(first, firstCount, input.b()) && holds(second, secondCount, input.a()))
        {
            // Costs stay in slot order, so slot a now pays secondCount; the example yields {1, 2}.
            return new int[] {secondCount, firstCount};
        }

        return null;
    }

    /**
     * A slot holds a charge only when it is non-empty, has at least count items and passes the
     * ingredient; items beyond count are allowed.
     */
    private static boolean holds(Ingredient ingredient, int count, ItemStack stack)
    {
        return !stack.isEmpty() && stack.getCount() >= count && ingredient.test(stack);
    }

    /** Whether the stack matches either charge ingredient. */
    public boolean acceptsAsCharge(ItemStack stack)
    {
        // Ignores counts and slot position, so a stack below the required count still passes.
        return first.test(stack) || second.test(stack);
    }

    @Override
    public boolean matches(ArcRecipeInput input, Level level)
    {
        return costs(input) != null;
    }

    @Override
    public ItemStack assemble(ArcRecipeInput input, HolderLookup.Provider registries)
    {
        // The output is the fixed result and does not depend on the costs found; the copy keeps
        // the caller from changing the recipe's own stack.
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
        list.add(first);
        list.add(second);
        return list;
    }

    @Override
    public RecipeSerializer<?> getSerializer()
    {
        return ModRecipes.ARC_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType()
    {
        return ModRecipes.ARC_TYPE.get();
    }

    public static class Serializer implements RecipeSerializer<ArcRecipe>
    {
        @Override
        public MapCodec<ArcRecipe> codec()
        {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ArcRecipe> streamCodec()
        {
            return STREAM_CODEC;
        }
    }
}
