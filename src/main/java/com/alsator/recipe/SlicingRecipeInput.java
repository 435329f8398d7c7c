/*
 * Holds one loaf for SlicingRecipe.matches; size is always one, and getItem returns the loaf for
 * index 0 and throws IllegalArgumentException for any other index.
 */
package com.alsator.recipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * A single loaf as a RecipeInput.
 */
public record SlicingRecipeInput(ItemStack loaf) implements RecipeInput
{
    @Override
    public ItemStack getItem(int slot)
    {
        if (slot == 0)
        {
            return loaf;
        }

        throw new IllegalArgumentException("No deck slot " + slot);
    }

    @Override
    public int size()
    {
        return 1;
    }
}
