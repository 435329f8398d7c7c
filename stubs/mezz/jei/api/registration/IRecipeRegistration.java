// Stands in for JEI's mezz.jei.api.registration.IRecipeRegistration.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IRecipeRegistration {

    IJeiHelpers getJeiHelpers();

    IIngredientManager getIngredientManager();

    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    void addIngredientInfo(ItemLike ingredient, Component... descriptionComponents);

    void addIngredientInfo(ItemStack ingredient, Component... descriptionComponents);

    <T> void addIngredientInfo(List<T> ingredients, IIngredientType<T> ingredientType, Component... descriptionComponents);
}
