// Stands in for Create's com.simibubi.create.AllRecipeTypes.
package com.simibubi.create;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public enum AllRecipeTypes {
    SPLASHING;

    private final RecipeType<?> type =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("create", name().toLowerCase(Locale.ROOT)));

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> RecipeType<T> getType() {
        return (RecipeType<T>) type;
    }
}
