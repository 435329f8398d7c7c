/*
 * A full-screen editor for moving and resizing the stressometer HUD box over the live game view.
 * It works on a private copy of the HUD state. Mouse presses start either a move or a resize,
 * drags rewrite the copy's bounds in pixels, and a release ends the gesture. Done hands the copy
 * back to the parent settings screen; Cancel and Escape return to that screen without it.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StressometerHudState;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StressometerHudPlacementScreen extends Screen {

    /**
     * Side of the square resize handle drawn inside the box's lower-right corner. Its hit area
     * reaches 2 pixels past the box edges.
     */
    private static final int HANDLE_SIZE = 10;

    /**
     * The controller, resolved once when the screen is built.
     */
    private final StatsDisplayPanelBE panel;
    private final StressometerHudSettingsScreen parentScreen;
    /**
     * A copy, so edits stay off the caller's state unless Done is pressed.
     */
    private final StressometerHudState draftState;

    /**
     * At most one of these is set by a click, and both are cleared on any release.
     */
    private boolean dragging;
    private boolean resizing;
    /**
     * Where inside the box the mouse grabbed it, so the box does not jump to the cursor when a
     * move starts.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Snapshot taken at the start of a resize. Each drag step is measured from this snapshot and
     * the start mouse position, not added to the previous step.
     */
    private StressometerHudState.Bounds.ResolvedBounds startBounds;
    private int dragStartMouseX;
    private int dragStartMouseY;

    public StressometerHudPlacementScreen(
            StatsDisplayPanelBE panel,
            StressometerHudSettingsScreen parentScreen,
            StressometerHudState draftState) {
        super(Component.literal("Adjust Stressometer HUD"));
        this.panel = panel.getControllerBE();
        this.parentScreen = parentScreen;
        this.draftState = draftState.copy();
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(
                        Component.literal("Done"),
                        button -> finish())
                .bounds(10, 10, 50, 18)
                .build());

        addRenderableWidget(Button.builder(
                        Component.literal("Cancel"),
                        button -> cancel())
                .bounds(64, 10, 54, 18)
                .build());

        // Reset uses the current screen size, so the default bounds fit this window.
        addRenderableWidget(Button.builder(
                        Component.literal("Reset"),
                        button -> draftState.resetBoundsToDefault(width, height))
                .bounds(122, 10, 50, 18)
                .build());
    }

    /**
     * Left empty so the game stays visible behind the editor, with no darkening.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The preview is drawn first, so the buttons, outline and hint bar sit on top of it.
        StressometerHudOverlay.renderPreview(graphics, panel, draftState);

        super.render(graphics, mouseX, mouseY, partialTick);

        StressometerHudState.Bounds.ResolvedBounds bounds = draftState.resolveBounds(width, height);
        drawOutline(graphics, bounds, mouseX, mouseY);

        // A 24-pixel translucent strip along the bottom edge behind the hint text.
        graphics.fill(0, height - 24, width, height, 0x78000000);
        graphics.drawString(
                font,
                "Drag inside the HUD to move it. Drag the lower-right handle to resize. Esc cancels.",
                8,
                height - 17,
                0xFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons get the click first, so a button lying over the HUD box does not start a drag.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        if (button != 0) {
            return false;
        }

        StressometerHudState.Bounds.ResolvedBounds bounds = draftState.resolveBounds(width, height);
        // The handle is tested before the body because most of its area lies inside the box. The
        // other order would turn every handle click into a move.
        if (isInsideResizeHandle((int) mouseX, (int) mouseY, bounds)) {
            resizing = true;
            startBounds = bounds;
            dragStartMouseX = (int) mouseX;
            dragStartMouseY = (int) mouseY;
            return true;
        }

        if (isInsideBounds((int) mouseX, (int) mouseY, bounds)) {
            dragging = true;
            // Example: box at x=100 and a press at x=130 give offset 30; dragging to x=200 then
            // puts the box at x=170.
            dragOffsetX = (int) mouseX - bounds.x();
            dragOffsetY = (int) mouseY - bounds.y();
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            // A move keeps the current resolved width and height. The screen size is passed so the
            // state can convert pixels into its stored form.
            StressometerHudState.Bounds.ResolvedBounds current = draftState.resolveBounds(width, height);
            draftState.setBoundsFromPixels(
                    (int) mouseX - dragOffsetX,
                    (int) mouseY - dragOffsetY,
                    current.width(),
                    current.height(),
                    width,
                    height);
            return true;
        }

        if (resizing && startBounds != null) {
            // Example: start width 80, press at x=180, mouse now at x=200 gives width 100. The
            // top-left corner stays at the start position.
            int nextWidth = startBounds.width() + (int) mouseX - dragStartMouseX;
            int nextHeight = startBounds.height() + (int) mouseY - dragStartMouseY;
            draftState.setBoundsFromPixels(
                    startBounds.x(),
                    startBounds.y(),
                    nextWidth,
                    nextHeight,
                    width,
                    height);
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared for any mouse button, so no gesture outlives a release.
        dragging = false;
        resizing = false;
        startBounds = null;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW code for Escape, and it cancels here instead of closing the screen.
        if (keyCode == 256) {
            cancel();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The game keeps running under the editor, so the preview keeps showing live values.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The draft goes to the parent before the parent is shown again.
     */
    private void finish() {
        parentScreen.applyPlacementDraft(draftState);
        minecraft.setScreen(parentScreen);
    }

    /**
     * The draft is dropped; the parent never sees it.
     */
    private void cancel() {
        minecraft.setScreen(parentScreen);
    }

    /**
     * Half-open: the right and bottom edge pixels fall outside.
     */
    private boolean isInsideBounds(int mouseX, int mouseY, StressometerHudState.Bounds.ResolvedBounds bounds) {
        return mouseX >= bounds.x()
                && mouseX < bounds.x() + bounds.width()
                && mouseY >= bounds.y()
                && mouseY < bounds.y() + bounds.height();
    }

    /**
     * Example: box x=100, width 80 gives a handle hit range of x from 170 up to, but not
     * including, 182.
     */
    private boolean isInsideResizeHandle(int mouseX, int mouseY, StressometerHudState.Bounds.ResolvedBounds bounds) {
        return mouseX >= bounds.x() + bounds.width() - HANDLE_SIZE
                && mouseX < bounds.x() + bounds.width() + 2
                && mouseY >= bounds.y() + bounds.height() - HANDLE_SIZE
                && mouseY < bounds.y() + bounds.height() + 2;
    }

    private void drawOutline(
            GuiGraphics graphics,
            StressometerHudState.Bounds.ResolvedBounds bounds,
            int mouseX,
            int mouseY) {
        // The frame changes colour while the cursor is over the box.
        int frame = isInsideBounds(mouseX, mouseY, bounds) ? 0xFF33E0A0 : 0xFFD6B84A;
        // Drawn one pixel outside the box, so it does not cover the HUD content.
        border(graphics, bounds.x() - 1, bounds.y() - 1, bounds.width() + 2, bounds.height() + 2, frame);

        int handle = isInsideResizeHandle(mouseX, mouseY, bounds) ? 0xFFFFFFFF : 0xFF33E0A0;
        graphics.fill(
                bounds.x() + bounds.width() - HANDLE_SIZE,
                bounds.y() + bounds.height() - HANDLE_SIZE,
                bounds.x() + bounds.width(),
                bounds.y() + bounds.height(),
                handle);
    }

    /**
     * Four one-pixel strips, top, bottom, left and right. The corners are filled twice.
     */
    private void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }
}
