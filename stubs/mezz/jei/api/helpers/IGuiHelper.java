// Stands in for JEI's mezz.jei.api.helpers.IGuiHelper.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {

    IDrawable createDrawableItemLike(ItemLike item);

    IDrawable createDrawableItemStack(ItemStack stack);

    IDrawable createBlankDrawable(int width, int height);

    IDrawable getRecipeArrow();

    IDrawableAnimated createAnimatedRecipeArrow(int ticksPerCycle);

    IDrawable getSlotDrawable();

    IDrawable getOutputSlot();
}
