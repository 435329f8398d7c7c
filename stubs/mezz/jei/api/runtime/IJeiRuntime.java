// Stands in for JEI's mezz.jei.api.runtime.IJeiRuntime.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {

    IIngredientManager getIngredientManager();

    IJeiHelpers getJeiHelpers();
}
