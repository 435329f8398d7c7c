// Stands in for JEI's mezz.jei.api.recipe.IFocusGroup.
package mezz.jei.api.recipe;

public interface IFocusGroup {

    default boolean isEmpty() {
        return true;
    }
}
