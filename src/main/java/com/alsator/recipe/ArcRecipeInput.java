/*
 * Wraps two stacks for ArcRecipe.costs, which reads a and b directly in either arrangement; size
 * is fixed at two, and getItem throws for any other index instead of returning an empty stack.
 */
package com.alsator.recipe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * The two charge slots as a RecipeInput: slot 0 is {@code a}, slot 1 is {@code b}.
 */
public record ArcRecipeInput(ItemStack a, ItemStack b) implements RecipeInput
{
    @Override
    public ItemStack getItem(int slot)
    {
        return switch (slot)
        {
            case 0 -> a;
            case 1 -> b;
            default -> throw new IllegalArgumentException("No charge slot " + slot);
        };
    }

    @Override
    public int size()
    {
        return 2;
    }
}
