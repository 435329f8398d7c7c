// Stands in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {

    RecipeIngredientRole getRole();

    List<Object> getAllIngredients();
}
