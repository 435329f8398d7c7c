// Stands in for Ponder's net.createmod.ponder.api.element.InputElementBuilder.
package net.createmod.ponder.api.element;

import net.minecraft.world.item.ItemStack;

public interface InputElementBuilder {

    InputElementBuilder withItem(ItemStack stack);

    InputElementBuilder leftClick();

    InputElementBuilder rightClick();

    InputElementBuilder scroll();

    InputElementBuilder whileSneaking();

    InputElementBuilder whileCTRL();
}
