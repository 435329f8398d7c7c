/*
 * A non-pausing screen that mirrors the host's scan state into the shell's shared ScanContext and
 * keeps a screen-group subscription open while it is shown. init lays out the shell and begins
 * watching the scanner. Each render refreshes the context, reconciles and renews subscriptions,
 * steps the shell by a clamped frame delta, and then draws. Input goes to the shell first and
 * falls back to Screen, and onClose ends the watch.
 */
package com.alsator.netscan.client;

import com.alsator.netscan.NetscanEngine;
import com.alsator.netscan.NetscanHost;
import com.alsator.statsmk3.ui.DrawCtx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Netscan workspace screen: a non-pausing screen that hands layout, drawing and input
 * to the {@link NetscanShell}.
 */
@OnlyIn(Dist.CLIENT)
public class NetscanScreen extends Screen {
    private final NetscanHost host;
    private final NetscanShell shell;
    private long lastFrameNanos;

    public NetscanScreen(NetscanHost host) {
        super(Component.translatable("create_stats.netscan.title"));
        this.host = host;
        // The shell and every view share this context, built from the client font and the
        // scanner's position.
        this.shell = new NetscanShell(new ScanContext(Minecraft.getInstance().font, host.scanPos()));
        // Fills the context before init and the first frame, so layout and drawing never see unset
        // fields.
        refresh();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // init runs when the screen opens and again on every resize; repeating beginWatch with the
        // same position only refreshes the group's timestamp.
        shell.layout(width, height);
        // Subscribe to this scanner's live data while the screen is open.
        NetscanClient.beginWatch(host.scanPos());
    }

    /** The shell draws its own dimmed backdrop. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // no-op — do not call super.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshing first means the views draw this frame's host state.
        refresh();
        // Keep the client's subscriptions reconciled and renewed while the screen is open.
        NetscanClient.tickWatch();
        // Animation is stepped before hover and draw, so both see the updated positions.
        shell.update(frameDelta());
        shell.hover(mouseX, mouseY);
        // The DrawCtx serves as the shell's PanelSurface and is finished once all shell drawing is
        // done.
        DrawCtx cx = new DrawCtx(graphics, font);
        shell.draw(cx, mouseX, mouseY);
        cx.finish();
        // The Screen's own rendering runs after the shell, so anything it draws sits on top of the
        // card.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Copies the host's current scan state into the shared context. */
    private void refresh() {
        ScanContext c = shell.context();
        c.tier = host.scannerTier();
        c.form = host.scannerForm();
        NetscanEngine engine = host.scanEngine();
        c.graph = engine.graph();
        c.history = engine.history();
        c.powered = host.scanPowered();
        c.seedMissing = host.scanSeed() == null;
        c.sweeping = engine.sweeping();
        c.sweepCount = engine.sweepCount();
    }

    // ---- input -------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Shell first, then fall back to Screen.
        if (shell.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release always goes to both the shell and Screen, and the shell's result is ignored.
        shell.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (shell.mouseDragged(mouseX, mouseY, button, dx, dy)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (shell.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (shell.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Clearing the screen group before closing lets the next reconcile unsubscribe from
        // positions no other group watches.
        NetscanClient.endWatch();
        super.onClose();
    }

    /** Wall-clock delta since the last frame, clamped so a hitch can't launch a spring. */
    private float frameDelta() {
        long now = System.nanoTime();
        // The first frame has no previous timestamp, so it assumes one 60 Hz frame.
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return 1f / 60f;
        }
        float dt = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        // For example, a 200 ms stall yields 0.05 s, and a zero or negative difference yields 0.
        return Math.max(0f, Math.min(dt, 0.05f));
    }
}
