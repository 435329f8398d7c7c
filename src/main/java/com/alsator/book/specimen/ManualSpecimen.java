/*
 * Declares what the manual needs to lay out and draw a specimen: a fixed pixel size, a render call
 * in that local space, an anatomy description, and a self-clipping flag that stays off unless
 * overridden.
 */
package com.alsator.book.specimen;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Something the manual can draw as a specimen: it reports its size, draws
 * itself and describes its anatomy.
 */
@OnlyIn(Dist.CLIENT)
public interface ManualSpecimen {

    /** The width this specimen draws at, in GUI pixels. */
    int specimenWidth();

    /** The height this specimen draws at, in GUI pixels. */
    int specimenHeight();

    /**
     * Draw the specimen in its own pixel space,
     * {@link #specimenWidth()} by {@link #specimenHeight()}.
     */
    void renderSpecimen(GuiGraphics graphics, int mouseX, int mouseY);

    /** The anatomy of this specimen. */
    SpecimenAnatomy anatomy();

    /** Whether this specimen clips its own drawing; {@code false} by default. */
    default boolean clipsItsDrawing() {
        return false;
    }
}
