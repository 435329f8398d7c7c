// Stands in for Catnip's net.createmod.catnip.gui.element.GuiGameElement.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class GuiGameElement {

    private GuiGameElement() {
    }

    public static GuiRenderBuilder of(ItemStack stack) {
        return new GuiRenderBuilder();
    }

    public static GuiRenderBuilder of(ItemLike item) {
        return new GuiRenderBuilder();
    }

    public static GuiRenderBuilder of(BlockState state) {
        return new GuiRenderBuilder();
    }

    public static class GuiRenderBuilder {

        protected double x;
        protected double y;
        protected double z;
        protected double scale = 1;

        public GuiRenderBuilder at(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public GuiRenderBuilder at(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public GuiRenderBuilder scale(double scale) {
            this.scale = scale;
            return this;
        }

        public void render(GuiGraphics graphics) {
        }
    }
}
