// Stands in for Ponder's net.createmod.ponder.foundation.element.AnimatedOverlayElementBase.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;

public abstract class AnimatedOverlayElementBase extends AnimatedSceneElementBase {

    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks) {
        float currentFade = getFade(partialTicks);
        render(scene, screen, graphics, partialTicks, currentFade);
    }

    public abstract void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade);
}
