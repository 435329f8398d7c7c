// Stands in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView.
package mezz.jei.api.gui.ingredient;

import java.util.List;

public interface IRecipeSlotsView {

    List<IRecipeSlotView> getSlotViews();
}
