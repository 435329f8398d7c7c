/*
 * Holds one tin for BakingRecipe.matches; size is always one, and getItem returns the tin for
 * index 0 and throws IllegalArgumentException for any other index.
 */
package com.alsator.recipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * A single tin as a RecipeInput.
 */
public record BakingRecipeInput(ItemStack tin) implements RecipeInput
{
    @Override
    public ItemStack getItem(int slot)
    {
        if (slot == 0)
        {
            return tin;
        }

        throw new IllegalArgumentException("No shelf slot " + slot);
    }

    @Override
    public int size()
    {
        return 1;
    }
}
