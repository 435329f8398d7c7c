/*
 * Hosts the studio inside a Minecraft screen. Each frame it advances the shell by a clamped time
 * step, updates the hover, and has the shell paint through a DrawCtx before the vanilla widgets
 * draw. Input goes to the shell first and reaches the vanilla Screen handling only when the shell
 * does not consume it; mouse releases go to both. The shell is built once per screen from the
 * block entity and laid out again on every init().
 */
package com.alsator.statsmk3.view;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.statsmk3.ui.DrawCtx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The player-facing configuration screen.
 *
 * <p>This class is deliberately thin: it forwards GUI callbacks to a
 * {@link StudioShell}, which paints the whole interface, and wraps Minecraft's
 * {@link GuiGraphics} in a {@link DrawCtx} for it. The vanilla background is
 * not drawn; the studio draws its own.</p>
 */
@OnlyIn(Dist.CLIENT)
public class Mk3StudioScreen extends Screen {

    private final StudioShell shell;
    /** Last frame's {@link System#nanoTime}, used to derive a clamped delta. */
    private long lastFrameNanos;

    public Mk3StudioScreen(StatsDisplayPanelBE be) {
        super(Component.literal("Stats Display Mk III"));
        // The shell receives the block entity and a context built from the block entity and the
        // game font.
        this.shell = new StudioShell(be, new StudioContext(be, Minecraft.getInstance().font));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the studio is open.
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // init() runs again on a resize, so the shell is laid out anew there too.
        shell.layout(width, height);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No-op: the studio draws its own backdrop.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // update runs before hover and draw, so each frame paints the advanced state.
        shell.update(frameDelta());
        shell.hover(mouseX, mouseY);

        // A new DrawCtx wraps each frame's GuiGraphics and is not kept across frames.
        DrawCtx p = new DrawCtx(g, font);
        shell.draw(p, mouseX, mouseY);
        p.finish();   // finish the studio's frame before the vanilla widgets draw
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        shell.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return shell.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    // Forward the release unconditionally so the shell always sees the up
    // event, then fall through to the vanilla handling.
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        shell.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return shell.mouseDragged(mouseX, mouseY, button, dragX, dragY)
                || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount reaches the shell; the horizontal amount goes to the
        // vanilla handler alone.
        return shell.mouseScrolled(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return shell.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return shell.charTyped(codePoint, modifiers) || super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // The shell is closed before the vanilla close runs.
        shell.close();
        super.onClose();
    }

    /**
     * Seconds since the previous frame, clamped to [0, 0.05]; the first frame
     * assumes 60 fps.
     */
    private float frameDelta() {
        long now = System.nanoTime();
        // Zero means no frame has run yet, so the first frame returns 1/60 s instead of a delta
        // measured from an unset start.
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return 1f / 60f;
        }
        float dt = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        // The clamp stops a long stall from producing one huge step: a 0.2 s gap yields 0.05, and
        // a negative difference yields 0.
        return Math.max(0f, Math.min(dt, 0.05f));
    }
}
