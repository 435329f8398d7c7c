/*
 * Hosts the security program for one home security panel. The screen builds the shared context for
 * the panel's block entity and the shell that owns every view, lays the shell out on each init(),
 * advances it by a clamped frame step and has it paint through a DrawCtx. Input goes to the shell
 * first and reaches the vanilla Screen handling only when the shell does not consume it. Syncs
 * arrive through accept() and go straight to the context. tick() polls the panel every POLL_TICKS
 * ticks, which also keeps the player's admission alive, and closes the screen once the block entity
 * is gone.
 */
package com.alsator.gui;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.gui.security.SecurityContext;
import com.alsator.gui.security.SecurityShell;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.statsmk3.ui.DrawCtx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The home security panel screen: a thin host for {@link SecurityShell}, which
 * draws the titlebar, the rail and the active view. Every edit is sent to the
 * server by the context, which answers with a fresh {@link SecuritySyncPacket}.
 */
@OnlyIn(Dist.CLIENT)
public class HomeSecurityPanelScreen extends Screen {

    /** Ticks between refresh requests while the screen is open. */
    private static final int POLL_TICKS = 10;

    private final HomeSecurityPanelBE panel;
    private final SecurityShell shell;
    /** Last frame's {@link System#nanoTime}, used to derive a clamped delta. */
    private long lastFrameNanos;
    /** Ticks counted since the screen opened; a refresh goes out at every multiple of POLL_TICKS. */
    private int pollCounter;

    public HomeSecurityPanelScreen(HomeSecurityPanelBE panel) {
        super(Component.translatable("block.create_stats.home_security_panel"));
        this.panel = panel;
        this.shell = new SecurityShell(new SecurityContext(panel, Minecraft.getInstance().font));
    }

    /** The panel this screen belongs to; open and shut packets are matched against it. */
    public BlockPos target() {
        return panel.getBlockPos();
    }

    /** Inbound roster and panel state; the context swaps it in for every view. */
    public void accept(SecuritySyncPacket msg) {
        shell.context().accept(msg);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running, so the panel's state keeps changing while the screen is open.
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // init() runs again on a resize, so the shell is laid out anew there too.
        shell.layout(width, height);
    }

    @Override
    public void tick() {
        super.tick();
        // The screen closes once the level no longer holds this same panel at its position.
        if (minecraft == null || minecraft.level == null || panel.isRemoved()
                || minecraft.level.getBlockEntity(panel.getBlockPos()) != panel) {
            onClose();
            return;
        }
        // Each refresh also renews the admission, which lapses after a few seconds without one.
        if (++pollCounter % POLL_TICKS == 0) {
            shell.context().poll();
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No-op: the shell draws its own window and shadow.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // update runs before draw, so each frame paints the advanced state.
        shell.update(frameDelta());
        DrawCtx p = new DrawCtx(g, font);
        shell.draw(p, mouseX, mouseY);
        p.finish();
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return shell.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount reaches the shell.
        return shell.mouseScrolled(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A view that is editing text takes the key first, so Escape closes its field, not the
        // screen.
        return shell.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return shell.charTyped(codePoint, modifiers) || super.charTyped(codePoint, modifiers);
    }

    /**
     * Seconds since the previous frame, clamped to [0, 0.05]; the first frame
     * assumes 60 fps.
     */
    private float frameDelta() {
        long now = System.nanoTime();
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return 1f / 60f;
        }
        float dt = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        return Math.max(0f, Math.min(dt, 0.05f));
    }
}
