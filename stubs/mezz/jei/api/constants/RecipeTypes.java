// Stands in for JEI's mezz.jei.api.constants.RecipeTypes.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public final class RecipeTypes {

    public static final RecipeType<RecipeHolder<SmeltingRecipe>> SMELTING =
            RecipeType.createRecipeHolderType(ResourceLocation.fromNamespaceAndPath("minecraft", "smelting"));
    public static final RecipeType<RecipeHolder<AbstractCookingRecipe>> BLASTING =
            RecipeType.createRecipeHolderType(ResourceLocation.fromNamespaceAndPath("minecraft", "blasting"));
    public static final RecipeType<RecipeHolder<AbstractCookingRecipe>> CAMPFIRE_COOKING =
            RecipeType.createRecipeHolderType(ResourceLocation.fromNamespaceAndPath("minecraft", "campfire_cooking"));

    private RecipeTypes() {
    }
}
