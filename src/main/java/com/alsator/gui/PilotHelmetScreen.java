/*
 * Client-side settings panel for the pilot helmet held in one hand. When init runs, it copies the
 * helmet's stored data into pending fields. Each widget then changes one pending field, relabels
 * itself and sends every pending value to the server in a single packet, so the server always gets
 * a complete set of settings rather than one changed field. Each tick re-checks the held stack and
 * closes the panel once it is no longer the pilot helmet. Rendering reads the helmet data again
 * every frame for the linked-node rows, while the widgets show the pending values.
 */
package com.alsator.gui;

import com.alsator.client.ModKeyMappings;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.network.PilotHelmetSettingsPacket;
import com.alsator.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The screen never pauses the game and draws no background, so the world stays visible around a
 * fixed-size panel centred in the window.
 */
public class PilotHelmetScreen extends Screen {
    // Themed colors (argb)
    private static final int OUTLINE = 0xFF050A12;       // outer border
    private static final int PANEL_BG = 0xF00B1018;      // panel background
    private static final int HEADER_BG = 0xFF0F2434;     // header background
    private static final int HEADER_ACCENT = 0xFF42E8C2; // header strip/corner accent
    private static final int SECTION_DIVIDER = 0xFF1A2632;
    private static final int SECTION_LABEL = 0xFFB7E6C3;
    private static final int SECTION_LABEL_DIM = 0xFF7CB5A0;
    private static final int LINK_FRAME = 0xFF182230;
    private static final int LINK_FRAME_BG = 0xFF0E1620;
    private static final int LINK_LABEL = 0xFFEAF2F8;
    private static final int LINK_VALUE_OK = 0xFFFFD575;
    private static final int LINK_VALUE_OFF = 0xFF6C7480;
    private static final int STATUS_OK = 0xFF4EE89A;
    private static final int STATUS_OFF = 0xFF50616E;
    private static final int FOOTER_TEXT = 0xFF8898A8;

    // Layout
    private static final int PANEL_W = 296;
    /**
     * Height reserved for the night vision section, so the links section starts 178 + 46 = 224
     * pixels below the panel top.
     */
    private static final int NV_BLOCK_H = 46;
    /**
     * The close button and the footer are placed relative to the bottom edge this height gives, so
     * changing it moves both.
     */
    private static final int PANEL_H = 326;

    /**
     * The hand used both to read the helmet stack and inside every settings packet, so reads and
     * writes go to the same hand.
     */
    private final InteractionHand hand;
    /**
     * These defaults only matter until init runs, because init overwrites every pending field from
     * the helmet's stored data.
     */
    private PilotHelmetData.Mode pendingMode = PilotHelmetData.Mode.FIGHTER;
    private boolean pendingAutoIfSeated = true;
    private int pendingVignetteStrength = 5;
    // HUD scale steps: default, 1.5, double, triple
    static final float DEFAULT_HUD_SCALE_FACTOR = 1.0F;
    /**
     * Order used by the scale button: nextHudScale returns the first entry above the current value
     * and wraps back to the first entry after the last.
     */
    private static final float[] HUD_SCALE_CYCLE = {1.0F, 1.5F, 2.0F, 3.0F};
    private float pendingHudScaleFactor = DEFAULT_HUD_SCALE_FACTOR;
    private boolean pendingNightVisionEnabled = false;
    private PilotHelmetData.NightVisionMode pendingNightVisionMode = PilotHelmetData.NightVisionMode.CLASSIC;

    public PilotHelmetScreen(InteractionHand hand) {
        super(Component.translatable("gui.create_stats.pilot_helmet.title"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        // Integer centring is recomputed in render with the same formula, so widgets and panel
        // graphics line up; for example, a width of 400 gives left = 52.
        int left = (this.width - PANEL_W) / 2;
        int top = (this.height - PANEL_H) / 2;

        // Pending values are reloaded from the held stack whenever init runs, so the widgets start
        // from what the item currently stores.
        PilotHelmetData data = PilotHelmetItem.getData(currentHelmet());
        pendingMode = data.getMode();
        pendingAutoIfSeated = data.isAutoIfSeated();
        pendingVignetteStrength = data.getVignetteStrength();
        pendingHudScaleFactor = data.getHudScaleFactor();
        pendingNightVisionEnabled = data.isNightVisionEnabled();
        pendingNightVisionMode = data.getNightVisionMode();

        // Mode (left) and Seat Auto (right)
        int row1Y = top + 56;
        // Each press advances the mode in enum declaration order, wrapping at the end, and then
        // pushes the full settings set.
        Button modeButton = Button.builder(Component.literal("Mode: " + pendingMode.getDisplayName()), button -> {
            pendingMode = nextMode(pendingMode);
            button.setMessage(Component.literal("Mode: " + pendingMode.getDisplayName()));
            pushSettings();
        }).bounds(left + 16, row1Y, 160, 20).build();
        addRenderableWidget(modeButton);

        Button autoButton = Button.builder(Component.literal(autoLabel()), button -> {
            pendingAutoIfSeated = !pendingAutoIfSeated;
            button.setMessage(Component.literal(autoLabel()));
            pushSettings();
        }).bounds(left + 184, row1Y, 96, 20).build();
        addRenderableWidget(autoButton);

        // Vignette slider (full width)
        CanopySlider slider = new CanopySlider(left + 16, top + 102, 264, 20, pendingVignetteStrength);
        addRenderableWidget(slider);

        // HUD scale cycle button — default, 1.5, double, triple only
        Button hudScaleButton = Button.builder(Component.literal(hudScaleLabel()), button -> {
            pendingHudScaleFactor = nextHudScale(pendingHudScaleFactor);
            button.setMessage(Component.literal(hudScaleLabel()));
            pushSettings();
        }).bounds(left + 16, top + 148, 264, 20).build();
        addRenderableWidget(hudScaleButton);

        // Night vision block (toggle + mode)
        int nvRowY = top + 194;
        Button nvToggleButton = Button.builder(Component.literal(nvToggleLabel()), button -> {
            pendingNightVisionEnabled = !pendingNightVisionEnabled;
            button.setMessage(Component.literal(nvToggleLabel()));
            pushSettings();
        }).bounds(left + 16, nvRowY, 160, 20).build();
        addRenderableWidget(nvToggleButton);

        Button nvModeButton = Button.builder(Component.literal(nvModeLabel()), button -> {
            pendingNightVisionMode = nextNvMode(pendingNightVisionMode);
            button.setMessage(Component.literal(nvModeLabel()));
            pushSettings();
        }).bounds(left + 184, nvRowY, 96, 20).build();
        addRenderableWidget(nvModeButton);

        // The button sits at the panel's bottom-right corner: x = left + 226, y = top + 300 with
        // the current panel size.
        Button closeButton = Button.builder(Component.literal("Close"), button -> onClose())
                .bounds(left + PANEL_W - 70, top + PANEL_H - 26, 58, 20)
                .build();
        addRenderableWidget(closeButton);
    }

    @Override
    public void tick() {
        super.tick();
        ItemStack helmet = currentHelmet();
        // The panel closes when the hand is empty or holds another item, for example after the
        // helmet is dropped or the selected hotbar slot changes.
        if (helmet.isEmpty() || !helmet.is(ModItems.PILOT_HELMET.get())) {
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Keep world visible.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Same geometry as init; the panel is drawn from these values while the widgets keep the
        // positions init gave them.
        int left = (this.width - PANEL_W) / 2;
        int top = (this.height - PANEL_H) / 2;
        int right = left + PANEL_W;
        int bottom = top + PANEL_H;

        // Outer border
        graphics.fill(left - 1, top - 1, right + 1, bottom + 1, OUTLINE);
        graphics.fill(left, top, right, bottom, PANEL_BG);

        // Corner accents
        int cornerLen = 8;
        // Each corner gets two 8-by-2 strips that together form an L shape.
        graphics.fill(left, top, left + cornerLen, top + 2, HEADER_ACCENT);
        graphics.fill(left, top, left + 2, top + cornerLen, HEADER_ACCENT);
        graphics.fill(right - cornerLen, top, right, top + 2, HEADER_ACCENT);
        graphics.fill(right - 2, top, right, top + cornerLen, HEADER_ACCENT);
        graphics.fill(left, bottom - 2, left + cornerLen, bottom, HEADER_ACCENT);
        graphics.fill(left, bottom - cornerLen, left + 2, bottom, HEADER_ACCENT);
        graphics.fill(right - cornerLen, bottom - 2, right, bottom, HEADER_ACCENT);
        graphics.fill(right - 2, bottom - cornerLen, right, bottom, HEADER_ACCENT);

        // Header band with accent strip + right badge
        int headerH = 28;
        graphics.fill(left + 2, top + 2, right - 2, top + headerH, HEADER_BG);
        graphics.fill(left + 2, top + headerH, right - 2, top + headerH + 1, HEADER_ACCENT);
        graphics.drawString(this.font, this.title, left + 12, top + 10, 0xFFE6F7F0, false);
        String badge = "PILOT v1";
        int badgeW = this.font.width(badge);
        // The badge box width comes from the text width, and the text is inset 5 pixels from the
        // box's left edge.
        graphics.fill(right - badgeW - 18, top + 8, right - 8, top + 20, 0xFF1B2D3D);
        graphics.drawString(this.font, badge, right - badgeW - 13, top + 10, HEADER_ACCENT, false);

        // Section: Operating mode
        drawSectionLabel(graphics, left + 16, top + 40, "OPERATING MODE", "mode + seat behavior");

        // Section: Canopy display
        int sec2Y = top + 86;
        graphics.fill(left + 12, sec2Y - 6, right - 12, sec2Y - 5, SECTION_DIVIDER);
        drawSectionLabel(graphics, left + 16, sec2Y, "CANOPY DISPLAY", "visor mask intensity");

        // Section: Interface scale
        int sec3Y = top + 132;
        graphics.fill(left + 12, sec3Y - 6, right - 12, sec3Y - 5, SECTION_DIVIDER);
        drawSectionLabel(graphics, left + 16, sec3Y, "INTERFACE SCALE", "size of worn HUD elements");

        // Section: Night vision
        int sec4Y = top + 178;
        graphics.fill(left + 12, sec4Y - 6, right - 12, sec4Y - 5, SECTION_DIVIDER);
        drawSectionLabel(graphics, left + 16, sec4Y, "NIGHT VISION", "toggle key: " + currentNvKeyText());

        // Section: Links
        int sec5Y = top + 178 + NV_BLOCK_H;
        graphics.fill(left + 12, sec5Y - 6, right - 12, sec5Y - 5, SECTION_DIVIDER);
        drawSectionLabel(graphics, left + 16, sec5Y, "LINKED NODES", "right-click on block to assign");

        // The data is read again every frame, so the link rows follow the current stack without
        // reopening the screen.
        PilotHelmetData data = PilotHelmetItem.getData(currentHelmet());
        int linkY = sec5Y + 14;
        int linkH = 18;
        int gap = 2;
        // The value column offset is the widest label's width plus padding, so all three values
        // start at the same x whatever their label.
        int valueX = 16 + this.font.width("BATTLE BRIDGE") + 22;
        drawLinkRow(graphics, left + 16, linkY, 264, linkH, "FCC", data.getFccLink(), valueX);
        linkY += linkH + gap;
        drawLinkRow(graphics, left + 16, linkY, 264, linkH, "BATTLE BRIDGE", data.getBattleBridgeLink(), valueX);
        linkY += linkH + gap;
        drawLinkRow(graphics, left + 16, linkY, 264, linkH, "STATS DISPLAY", data.getStatsDisplayLink(), valueX);

        // Footer status (left aligned)
        int footerY = bottom - 30;
        graphics.fill(left + 2, footerY, right - 2, footerY + 1, SECTION_DIVIDER);
        String status = "Fighter HUD active.";
        int maxWidth = 208;
        // Text wider than 208 pixels is cut so that it plus the ellipsis fits within that width.
        if (this.font.width(status) > maxWidth) {
            status = this.font.plainSubstrByWidth(status, maxWidth - this.font.width("…")) + "…";
        }
        graphics.drawString(this.font, status, left + 12, footerY + 10, FOOTER_TEXT, false);

        // Widgets are drawn last so they sit on top of the panel fills.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The hint is drawn 8 pixels right of the label with a "// " prefix; a null or empty hint
     * draws only the label.
     */
    private void drawSectionLabel(GuiGraphics graphics, int x, int y, String label, String hint) {
        graphics.drawString(this.font, label, x, y, SECTION_LABEL, false);
        if (hint != null && !hint.isEmpty()) {
            int w = this.font.width(label);
            graphics.drawString(this.font, "// " + hint, x + w + 8, y, SECTION_LABEL_DIM, false);
        }
    }

    /**
     * Draws a framed row box with a status dot, a left label and a value starting valueX pixels
     * from x.
     */
    private void drawLinkRow(GuiGraphics graphics, int x, int y, int w, int h, String label, PilotHelmetData.LinkedNode node, int valueX) {
        graphics.fill(x, y, x + w, y + h, LINK_FRAME_BG);
        graphics.fill(x, y, x + w, y + 1, LINK_FRAME);
        graphics.fill(x, y + h - 1, x + w, y + h, LINK_FRAME);
        graphics.fill(x, y, x + 1, y + h, LINK_FRAME);
        graphics.fill(x + w - 1, y, x + w, y + h, LINK_FRAME);

        // The 4-by-4 dot is centred vertically; with h = 18 it spans y + 7 to y + 11.
        int dotColor = node.isLinked() ? STATUS_OK : STATUS_OFF;
        graphics.fill(x + 6, y + h / 2 - 2, x + 10, y + h / 2 + 2, dotColor);
        // (h - 8) / 2 centres text treated as 8 pixels tall; with h = 18 the text sits at y + 5.
        graphics.drawString(this.font, label, x + 16, y + (h - 8) / 2, LINK_LABEL, false);

        String text;
        int color;
        if (node.isLinked()) {
            BlockPos pos = node.getTargetPos();
            String name = node.getTargetName();
            String coords = pos == null ? "" : "[" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + "]";
            // A missing or empty target name falls back to the generic "Linked" title.
            String title = name == null || name.isEmpty() ? "Linked" : name;
            // valueX is measured from x, so the space left for the value is the row width minus
            // that offset minus a 6-pixel right margin.
            int maxValW = w - valueX - 6;
            text = title + "  " + coords;
            // Fallback order: the full title plus coordinates, then the coordinates alone if they
            // fit, otherwise the full text truncated with an ellipsis.
            if (this.font.width(text) > maxValW) {
                if (this.font.width(coords) <= maxValW) {
                    text = coords;
                } else {
                    text = this.font.plainSubstrByWidth(text, maxValW - this.font.width("…")) + "…";
                }
            }
            color = LINK_VALUE_OK;
        } else {
            text = "Not linked";
            color = LINK_VALUE_OFF;
        }
        graphics.drawString(this.font, text, x + valueX, y + (h - 8) / 2, color, false);
    }

    /**
     * With no client player this returns an empty stack, which makes tick close the screen.
     */
    private ItemStack currentHelmet() {
        var player = Minecraft.getInstance().player;
        if (player == null) {
            return ItemStack.EMPTY;
        }
        return player.getItemInHand(hand);
    }

    /**
     * Called after each single change, including every slider value change, and always sends all
     * settings together with the hand.
     */
    private void pushSettings() {
        PacketDistributor.sendToServer(new PilotHelmetSettingsPacket(
                hand,
                pendingMode,
                pendingAutoIfSeated,
                pendingVignetteStrength,
                pendingHudScaleFactor,
                pendingNightVisionEnabled,
                pendingNightVisionMode
        ));
    }

    private String nvToggleLabel() {
        // Adds the current key binding text to the label, so the button shows which key toggles
        // night vision.
        return "NV: " + (pendingNightVisionEnabled ? "ON" : "OFF") + " [" + currentNvKeyText() + "]";
    }

    private String nvModeLabel() {
        return "NV " + pendingNightVisionMode.getDisplayName();
    }

    /**
     * Any throwable from looking up the key binding text falls back to a fixed label, so drawing
     * the label never fails.
     */
    private static String currentNvKeyText() {
        try {
            return ModKeyMappings.TOGGLE_HELMET_NIGHT_VISION.getTranslatedKeyMessage().getString();
        } catch (Throwable ignored) {
            return "G";
        }
    }

    /**
     * The ordinal plus one, modulo the number of modes, wraps the last mode back to the first.
     */
    private static PilotHelmetData.NightVisionMode nextNvMode(PilotHelmetData.NightVisionMode current) {
        PilotHelmetData.NightVisionMode[] modes = PilotHelmetData.NightVisionMode.values();
        return modes[(current.ordinal() + 1) % modes.length];
    }

    private String hudScaleLabel() {
        // The tolerance compare avoids exact float equality; only values within 0.001 of the
        // default get the "(default)" tag.
        String defaultTag = Math.abs(pendingHudScaleFactor - DEFAULT_HUD_SCALE_FACTOR) < 0.001F ? " (default)" : "";
        return "HUD Scale: " + formatHudScale(pendingHudScaleFactor) + "x" + defaultTag;
    }

    private static String formatHudScale(float factor) {
        // Whole factors print without a decimal part, so 2.0 becomes "2" and 1.5 stays "1.5".
        return factor == Math.floor(factor) ? String.valueOf((int) factor) : String.valueOf(factor);
    }

    /**
     * Trace: from 1.5, the first step above 1.501 is 2.0; from 3.0 no step qualifies and the cycle
     * returns 1.0. A value off the cycle, such as 1.2, jumps to 1.5, and anything at or above 3
     * resets to 1.0.
     */
    private static float nextHudScale(float current) {
        for (float step : HUD_SCALE_CYCLE) {
            if (step > current + 0.001F) {
                return step;
            }
        }
        return HUD_SCALE_CYCLE[0];
    }

    private String autoLabel() {
        return pendingAutoIfSeated ? "Seat Auto: On" : "Seat Auto: Off";
    }

    private static PilotHelmetData.Mode nextMode(PilotHelmetData.Mode current) {
        PilotHelmetData.Mode[] modes = PilotHelmetData.Mode.values();
        return modes[(current.ordinal() + 1) % modes.length];
    }

    /**
     * A non-static inner class, so slider moves write the screen's pending strength and reuse its
     * pushSettings.
     */
    private class CanopySlider extends AbstractSliderButton {
        CanopySlider(int x, int y, int width, int height, int startValue) {
            // The start value is clamped to 0 to 100 and then scaled to the slider's 0 to 1 range:
            // 150 becomes 1.0 and -5 becomes 0.0.
            super(x, y, width, height, Component.empty(), Math.max(0, Math.min(100, startValue)) / 100.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label uses the same rounding as applyValue, so the shown percentage always
            // matches the stored value.
            int pct = (int) Math.round(this.value * 100.0);
            this.setMessage(Component.literal("Canopy Vignette: " + pct + "%"));
        }

        @Override
        protected void applyValue() {
            // Converts back to a whole percentage, for example 0.374 gives 37, and sends it
            // immediately.
            pendingVignetteStrength = (int) Math.round(this.value * 100.0);
            pushSettings();
        }
    }
}
