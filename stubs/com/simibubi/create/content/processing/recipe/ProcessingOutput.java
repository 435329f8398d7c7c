// Stands in for Create's com.simibubi.create.content.processing.recipe.ProcessingOutput.
package com.simibubi.create.content.processing.recipe;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class ProcessingOutput {

    private final ItemStack stack;
    private final float chance;

    public ProcessingOutput(ItemStack stack, float chance) {
        this.stack = stack;
        this.chance = chance;
    }

    public ItemStack getStack() {
        return stack;
    }

    public float getChance() {
        return chance;
    }

    public ItemStack rollOutput(RandomSource random) {
        return random.nextFloat() > chance ? ItemStack.EMPTY : stack.copy();
    }
}
