/*
 * Base of the holo widgets: a rectangle set through bounds(), an enabled flag and an eased hover
 * value. The owning screen calls update() and then render() every frame and forwards mouse and
 * key events; every event handler here does nothing and reports the event as not consumed, so a
 * widget overrides only the events it reacts to.
 */
package com.alsator.gui.holo;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** One immediate-mode holo widget, positioned in screen pixels. */
@OnlyIn(Dist.CLIENT)
public abstract class HoloComponent {
    public int x;
    public int y;
    public int w;
    public int h;
    /** A disabled widget ignores clicks and does not light up under the cursor. */
    public boolean enabled = true;
    /** Eases to 1 while the cursor is over the enabled widget and back to 0 when it leaves. */
    protected final HoloUi.Anim hover = new HoloUi.Anim(0f, 120);

    /** Places the widget; returns it so construction and placement chain into one expression. */
    public HoloComponent bounds(final int x, final int y, final int w, final int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        return this;
    }

    /** The left and top edges are inside, the right and bottom edges are not. */
    public boolean isOver(final double mx, final double my) {
        return mx >= this.x && mx < this.x + this.w && my >= this.y && my < this.y + this.h;
    }

    /** Runs once per frame before render, retargeting the hover animation. */
    public void update(final int mx, final int my) {
        this.hover.target(this.enabled && isOver(mx, my) ? 1f : 0f);
    }

    /** Draws the widget with every colour faded by alpha. */
    public abstract void render(GuiGraphics g, Font font, int mx, int my, float alpha);

    public boolean mouseClicked(final double mx, final double my, final int button) { return false; }

    public boolean mouseDragged(final double mx, final double my, final int button) { return false; }

    public void mouseReleased(final double mx, final double my, final int button) {}

    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) { return false; }

    public boolean charTyped(final char chr, final int modifiers) { return false; }

    /** Called before the widget is discarded or the screen closes. */
    public void loseFocus() {}
}
