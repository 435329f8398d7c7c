/*
 * Client-side container screen that shows the control map of a linked weapon and lets the player
 * set a manual-aim RPM. renderBg draws the panel and a header built from the menu's observer. It
 * also draws six key-to-action rows, each with a matched/open status and two slot frames, and the
 * RPM slider. Drawing the slider rebuilds its hit area every frame, and the mouse handlers read
 * that area. Click and drag only change a local preview, and release sends one packet with the
 * chosen value. The Back button opens the display screen for the block entity at the menu's
 * display position, or closes this screen.
 */
package com.alsator.gui;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.menu.BattleScreenLinkedControllerMenu;
import com.alsator.network.BattleScreenWeaponActionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class BattleScreenLinkedControllerScreen extends AbstractContainerScreen<BattleScreenLinkedControllerMenu> {
    /**
     * Offsets are relative to topPos: the control section spans 78 to 244 and the inventory dock
     * 248 to 368, both inside the 384-pixel panel.
     */
    private static final int CONTROL_SECTION_TOP = 78;
    private static final int CONTROL_SECTION_HEIGHT = 166;
    private static final int INVENTORY_SECTION_TOP = 248;
    private static final int INVENTORY_SECTION_HEIGHT = 120;

    /**
     * Colours are ARGB; SHADOW alone has partial alpha (0x8A), so the drop shadow is translucent.
     */
    private static final int SCREEN_BG = 0xFF071018;
    private static final int PANEL = 0xFF101821;
    private static final int PANEL_DEEP = 0xFF0B141C;
    private static final int CARD = 0xFF0E1821;
    private static final int CARD_ACTIVE = 0xFF132432;
    private static final int STROKE = 0xFF315064;
    private static final int STROKE_DIM = 0xFF223241;
    private static final int TEXT = 0xFFE7F3F5;
    private static final int TEXT_DIM = 0xFF8FA9B4;
    private static final int CYAN = 0xFF4AD9FF;
    private static final int GREEN = 0xFF62E8A3;
    private static final int AMBER = 0xFFFFC15E;
    private static final int SHADOW = 0x8A000000;

    /**
     * Parallel to ACTION_LABELS and indexed by the same button number (0 to 5) passed to
     * menu.isConfigured; rows 0 to 3 use the cyan accent and rows 4 and 5 use amber.
     */
    private static final String[] KEY_LABELS = {"W", "S", "A", "D", "SPACE", "SHIFT"};
    private static final String[] ACTION_LABELS = {
            "Pitch Up",
            "Pitch Down",
            "Yaw Left",
            "Yaw Right",
            "Auto Fire Hold",
            "Lock Facing Target"
    };
    /**
     * Null until renderBg first runs, so the mouse handlers check for null and pass early clicks
     * through to the container.
     */
    private LinkedControllerRpmSliderTarget rpmSliderTarget;
    /**
     * True only between a left click inside the slider and the next left release.
     */
    private boolean rpmSliderDragging;
    /**
     * Stays true after release so the preview keeps showing until the server-reported value
     * catches up.
     */
    private boolean rpmSliderPreviewActive;
    private int rpmSliderPreview = 24;

    public BattleScreenLinkedControllerScreen(BattleScreenLinkedControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 416;
        this.imageHeight = 384;
        this.inventoryLabelY = 290;
    }

    @Override
    protected void init() {
        super.init();
        // Sits 84 pixels in from the right edge, inside the header band drawn from y+16 to y+64.
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> reopenBattleScreen())
                .bounds(leftPos + imageWidth - 84, topPos + 18, 62, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Called after super.render so slot tooltips are drawn over the panel and widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returning true consumes the left click, so the container never treats it as a slot
        // click.
        if (button == 0 && rpmSliderTarget != null && rpmSliderTarget.contains(mouseX, mouseY)) {
            rpmSliderDragging = true;
            rpmSliderPreviewActive = true;
            rpmSliderPreview = rpmFromMouse(mouseX, rpmSliderTarget);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only continues a drag that began inside the slider; the pointer may leave the bar
        // because rpmFromMouse clamps the position.
        if (button == 0 && rpmSliderDragging && rpmSliderTarget != null) {
            rpmSliderPreview = rpmFromMouse(mouseX, rpmSliderTarget);
            rpmSliderPreviewActive = true;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release anywhere ends the drag, takes the final value from the release x, and sends it
        // once; the preview flag is left set on purpose.
        if (button == 0 && rpmSliderDragging) {
            if (rpmSliderTarget != null) {
                rpmSliderPreview = rpmFromMouse(mouseX, rpmSliderTarget);
            }
            rpmSliderDragging = false;
            commitRpmSlider();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Covers the whole window before the panel is drawn, hiding whatever lies behind the
        // screen.
        graphics.fill(0, 0, width, height, SCREEN_BG);
        graphics.fill(x + 8, y + 10, x + imageWidth + 8, y + imageHeight + 10, SHADOW);
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL);
        border(graphics, x, y, imageWidth, imageHeight, STROKE);
        // Three-pixel cyan strip just inside the top border.
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + 4, CYAN);

        graphics.fill(x + 16, y + 16, x + imageWidth - 16, y + 64, PANEL_DEEP);
        border(graphics, x + 16, y + 16, imageWidth - 32, 48, STROKE_DIM);

        graphics.fill(x + 16, y + CONTROL_SECTION_TOP, x + imageWidth - 16, y + CONTROL_SECTION_TOP + CONTROL_SECTION_HEIGHT, PANEL_DEEP);
        border(graphics, x + 16, y + CONTROL_SECTION_TOP, imageWidth - 32, CONTROL_SECTION_HEIGHT, STROKE_DIM);

        graphics.fill(x + 16, y + INVENTORY_SECTION_TOP, x + imageWidth - 16, y + INVENTORY_SECTION_TOP + INVENTORY_SECTION_HEIGHT, PANEL_DEEP);
        border(graphics, x + 16, y + INVENTORY_SECTION_TOP, imageWidth - 32, INVENTORY_SECTION_HEIGHT, STROKE_DIM);

        BattleScreenDisplayBE.LinkedObserver observer = menu.getObserver();
        // Header text is clipped to imageWidth - 138 = 278 pixels.
        String observerName = observer == null ? "Linked weapon" : trim(observer.name(), imageWidth - 138);
        // Uses the weapon kind when the display name is empty.
        String detail = observer != null && observer.weapon().detected()
                ? trim(observer.weapon().displayName().isEmpty() ? observer.weapon().kind() : observer.weapon().displayName(), imageWidth - 138)
                : "Match these six frequency pairs to a Create Linked Controller";
        String supportLine = observer != null && observer.weapon().detected()
                ? trim(weaponSupportLine(observer.weapon()), imageWidth - 138)
                : "W/S pitch, A/D yaw, Space hold fire, Shift lock current facing target";

        graphics.drawString(font, "Linked Controller", x + 28, y + 24, TEXT, false);
        graphics.drawString(font, observerName, x + 28, y + 39, CYAN, false);
        graphics.drawString(font, detail, x + 28, y + 53, TEXT_DIM, false);
        graphics.drawString(font, supportLine, x + 28, y + 67, TEXT_DIM, false);

        graphics.drawString(font, "CONTROL MAP", x + 28, y + CONTROL_SECTION_TOP + 6, TEXT_DIM, false);
        // The A and B headers sit two pixels left of columns 332 and 354, above the two slot
        // frames drawn in each row.
        graphics.drawString(font, "A", x + 332 - 2, y + CONTROL_SECTION_TOP + 6, TEXT_DIM, false);
        graphics.drawString(font, "B", x + 354 - 2, y + CONTROL_SECTION_TOP + 6, TEXT_DIM, false);
        graphics.drawString(font, "INVENTORY DOCK", x + 28, y + INVENTORY_SECTION_TOP + 10, TEXT_DIM, false);
        renderManualAimRpmSlider(graphics, x, y, mouseX, mouseY);

        for (int button = 0; button < 6; button++) {
            // Rows start at y+96 and step by 24, so row 5 is at y+216 and its card ends at y+236,
            // inside the control section that ends at y+244.
            int rowY = y + 96 + button * 24;
            boolean configured = menu.isConfigured(button);
            int accent = button < 4 ? CYAN : AMBER;
            int statusColor = configured ? GREEN : accent;
            graphics.fill(x + 24, rowY - 2, x + imageWidth - 24, rowY + 20, configured ? CARD_ACTIVE : CARD);
            border(graphics, x + 24, rowY - 2, imageWidth - 48, 22, configured ? GREEN : STROKE_DIM);
            graphics.fill(x + 24, rowY - 2, x + 28, rowY + 20, configured ? GREEN : accent);
            graphics.drawString(font, KEY_LABELS[button], x + 38, rowY + 4, statusColor, false);
            graphics.drawString(font, ACTION_LABELS[button], x + 94, rowY + 4, TEXT, false);
            String status = configured ? "MATCHED" : "OPEN";
            graphics.drawString(font, status, x + 274, rowY + 4, configured ? GREEN : accent, false);

            // The frames start one pixel up and left, so each 18-pixel square surrounds a 16-pixel
            // area at column 332 or 354.
            renderSlotBackdrop(graphics, x + 332 - 1, rowY - 1);
            renderSlotBackdrop(graphics, x + 354 - 1, rowY - 1);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws all text.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /**
     * Draws the slider in the inventory dock: the label row is at +10 and the bar runs from +26 to
     * +44.
     */
    private void renderManualAimRpmSlider(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int infoY = y + INVENTORY_SECTION_TOP + 10;
        int sliderX = x + 28;
        int sliderY = y + INVENTORY_SECTION_TOP + 26;
        int sliderWidth = imageWidth - 56;
        int sliderHeight = 18;
        int min = 16;
        int max = 128;
        int rpm = currentManualAimRpm();
        // Example: 24 RPM gives (24 - 16) / 112 ≈ 0.071, and with trackWidth 416 - 56 - 8 = 352
        // the fill is round(25.1) = 25 pixels.
        float normalized = (float) (rpm - min) / Math.max(1, max - min);
        int trackX = sliderX + 4;
        int trackY = sliderY + 7;
        int trackWidth = sliderWidth - 8;
        int fillWidth = Math.round(trackWidth * normalized);

        boolean hover = mouseX >= sliderX
                && mouseX < sliderX + sliderWidth
                && mouseY >= sliderY
                && mouseY < sliderY + sliderHeight;
        int frameColor = rpmSliderDragging ? GREEN : hover ? CYAN : STROKE;
        graphics.drawString(font, "MANUAL AIM RPM " + min + "-" + max, x + 28 + font.width("INVENTORY DOCK") + 12, infoY, TEXT_DIM, false);
        String valueText = rpm + " RPM";
        graphics.drawString(font, valueText, x + imageWidth - font.width(valueText) - 28, infoY, CYAN, false);
        graphics.fill(sliderX, sliderY, sliderX + sliderWidth, sliderY + sliderHeight, PANEL);
        border(graphics, sliderX, sliderY, sliderWidth, sliderHeight, frameColor);
        graphics.fill(trackX, trackY, trackX + trackWidth, trackY + 4, SCREEN_BG);
        if (fillWidth > 0) {
            graphics.fill(trackX, trackY, trackX + fillWidth, trackY + 4, CYAN);
        }
        int knobX = trackX + Math.round(trackWidth * normalized);
        graphics.fill(knobX - 4, trackY - 3, knobX + 5, trackY + 9, PANEL_DEEP);
        // The knob outline leaves out its bottom edge.
        border(graphics, knobX - 4, trackY - 3, 9, 12, hover || rpmSliderDragging ? GREEN : TEXT, false);
        // Rebuilt each frame, so hit tests follow the current leftPos and topPos after a resize.
        rpmSliderTarget = new LinkedControllerRpmSliderTarget(sliderX, sliderY, sliderWidth, sliderHeight, min, max);
    }

    /**
     * While dragging, returns the preview. After release, it keeps returning the preview until the
     * server value is within 1 of it, then clears the flag and returns the server value. Example:
     * with preview 60 and server 24 it returns 60; once the server reports 59 it returns 59 from
     * then on. This changes state while rendering.
     */
    private int currentManualAimRpm() {
        int serverValue = menu.getManualAimRpm();
        if (rpmSliderPreviewActive) {
            if (!rpmSliderDragging && Math.abs(serverValue - rpmSliderPreview) <= 1) {
                rpmSliderPreviewActive = false;
                return serverValue;
            }
            return rpmSliderPreview;
        }
        return serverValue;
    }

    /**
     * Maps x across the full slider box into the RPM range, clamped at both ends. Example: with
     * box width 360, a pointer 180 pixels in gives 0.5, so 16 + round(0.5 * 112) = 72. A pointer
     * left of the box gives 16, and one right of it gives 128.
     */
    private int rpmFromMouse(double mouseX, LinkedControllerRpmSliderTarget target) {
        float normalized = Math.max(0f, Math.min(1f, (float) ((mouseX - target.x()) / Math.max(1.0, target.width()))));
        return target.minRpm() + Math.round(normalized * (target.maxRpm() - target.minRpm()));
    }

    /**
     * Sends the display and observer positions along with the preview value.
     */
    private void commitRpmSlider() {
        PacketDistributor.sendToServer(new BattleScreenWeaponActionPacket(
                menu.getDisplayPos(),
                menu.getObserverPos(),
                BattleScreenWeaponActionPacket.Action.SET_LINKED_CONTROLLER_MANUAL_AIM_RPM,
                rpmSliderPreview
        ));
    }

    /**
     * Any kind other than "BIG_CANNON", including unrecognised kinds, gets the autocannon text.
     */
    private String weaponSupportLine(BattleScreenDisplayBE.WeaponSnapshot weapon) {
        if ("BIG_CANNON".equals(weapon.kind())) {
            return "Big cannon lock uses the same mount tracking, but with a slower response profile for heavier motion.";
        }
        return "Autocannon lock can track faster and keeps the same fire-hold behavior from the battle console.";
    }

    /**
     * Closes instead when there is no client level, or when the block at the display position is
     * not a BattleScreenDisplayBE.
     */
    private void reopenBattleScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            onClose();
            return;
        }
        BlockEntity blockEntity = minecraft.level.getBlockEntity(menu.getDisplayPos());
        if (blockEntity instanceof BattleScreenDisplayBE display) {
            minecraft.setScreen(new BattleScreenDisplayScreen(display));
        } else {
            onClose();
        }
    }

    private static void renderSlotBackdrop(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, PANEL_DEEP);
        border(graphics, x, y, 18, 18, STROKE_DIM);
    }

    /**
     * Draws a one-pixel outline inside the given rectangle; the fillBottom variant can skip the
     * bottom edge.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        border(graphics, x, y, width, height, color, true);
    }

    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color, boolean fillBottom) {
        graphics.fill(x, y, x + width, y + 1, color);
        if (fillBottom) {
            graphics.fill(x, y + height - 1, x + width, y + height, color);
        }
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private String trim(String value, int maxWidth) {
        // Cuts the text to fit the width, with no ellipsis; the width is never less than 20
        // pixels.
        return font.plainSubstrByWidth(value, Math.max(20, maxWidth));
    }

    /**
     * Uses the same half-open bounds as the hover test in renderManualAimRpmSlider, so hover and
     * click agree at the edges.
     */
    private record LinkedControllerRpmSliderTarget(int x, int y, int width, int height, int minRpm, int maxRpm) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
