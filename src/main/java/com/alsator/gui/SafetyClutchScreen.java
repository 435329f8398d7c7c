/*
 * Edits a separate settings object for one safety clutch and shows that clutch's live state from
 * the block entity. init lays every widget out in a virtual column that starts at row 4, and
 * screenY maps each row to the screen, so scrolling only shifts positions. Widgets keep the
 * position they were built at, so every toggle, step and scroll calls rebuildWidgets, which runs
 * init again with the new state. render reads the status and reason from the block entity's
 * current settings rather than the edited ones, and draws its labels at the same rows init used.
 * Apply sends the edited settings to the server and also sets them on the block entity; Cancel
 * drops them.
 */
package com.alsator.gui;

import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SafetyClutchSettings;
import com.alsator.network.SafetyClutchConfigPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Configuration screen for the Safety Clutch.
 * Shows the trip threshold, the clutch mode, the enable toggle and manual reset / trip buttons.
 */
public class SafetyClutchScreen extends Screen {

    private static final int PANEL_BG = 0xF0181818;
    private static final int ACCENT = 0xFFCC7700;
    private static final int TEXT = 0xFFDDCCAA;
    private static final int DIM = 0xFF888079;
    private static final int BORDER = 0xFF444444;
    private static final int GREEN = 0xFF44BB44;
    private static final int RED = 0xFFDD4444;
    private static final int YELLOW = 0xFFDDBB33;

    private final SafetyClutchBE clutch;
    private final Screen returnScreen;
    private final SafetyClutchSettings settings;
    /**
     * Pixels the content is shifted up. init and mouseScrolled both keep it within 0..maxScroll.
     */
    private int scrollOffset = 0;
    /**
     * Virtual height of everything init laid out, set at the end of each init pass. It is 0 until
     * the first pass.
     */
    private int contentHeight = 0;
    /**
     * Height of the panel, set to 88% of the screen height in init.
     */
    private int visibleHeight = 0;
    /**
     * These flags survive rebuildWidgets because init reads them rather than resetting them, so a
     * collapsed section stays collapsed while scrolling.
     */
    private boolean thresholdOpen = true;
    private boolean modeOpen = true;
    /**
     * Virtual row of the self-monitor label. init records it so render can draw text in the 18px
     * gap it leaves. It is -1 until the mode section has been laid out once, and render also
     * checks modeOpen because the value stays stale after a collapse.
     */
    private int selfMonitorLabelY = -1;

    public SafetyClutchScreen(SafetyClutchBE clutch) {
        this(clutch, null);
    }

    public SafetyClutchScreen(SafetyClutchBE clutch, Screen returnScreen) {
        super(Component.translatable("gui.create_stats.safety_clutch.title"));
        this.clutch = clutch;
        this.returnScreen = returnScreen;
        // The settings edited here come from a save and load round trip of the clutch's settings,
        // not from the live object. They reach the block entity only through setSettings in
        // applyAndClose.
        this.settings = SafetyClutchSettings.load(clutch.getSettings().save());
        this.scrollOffset = 0;
        this.thresholdOpen = true;
        this.modeOpen = true;
    }

    @Override
    protected void init() {
        super.init();
        clearWidgets();
        // For example, a screen height of 240 gives a panel height of 211.
        visibleHeight = (int) (height * 0.88);
        int cx = width / 2;
        // The panel is 260 wide and centred, so its left edge is 130 left of centre.
        int px = cx - 130;
        // y is a virtual row. With every section open, the rows are: threshold header 18,
        // threshold buttons 34, mode header 58, mode button 74, enable button 94, label gap 114,
        // reset/trip 132, apply/cancel 164, with an end of 194.
        int y = 4;

        // === THRESHOLD ===
        y += 14;
        addSectionHeader(Component.translatable("gui.create_stats.safety_clutch.section.threshold"), px, y, 260, thresholdOpen, () -> {
            thresholdOpen = !thresholdOpen;
            rebuildWidgets();
        });
        y += 16;
        if (thresholdOpen) {
            // Only the minus and plus buttons are placed here. The "Trip at" text between them is
            // drawn by render at row 34, which is this row (4 + 14 + 16).
            y = addSliderRow(
                px,
                y,
                260,
                "Trip Threshold",
                "%.0f%%".formatted(settings.getThreshold()),
                () -> {
                    // Each button press moves the threshold by 5 points, and the rebuild refreshes
                    // everything that shows it.
                    settings.setThreshold(settings.getThreshold() - 5f);
                    rebuildWidgets();
                },
                () -> {
                    settings.setThreshold(settings.getThreshold() + 5f);
                    rebuildWidgets();
                }
            );
        }

        // === MODE ===
        y += 4;
        addSectionHeader(Component.translatable("gui.create_stats.safety_clutch.section.mode"), px, y, 260, modeOpen, () -> {
            modeOpen = !modeOpen;
            rebuildWidgets();
        });
        y += 16;
        if (modeOpen) {
            var modeBtn = Button.builder(
                    Component.translatable("gui.create_stats.safety_clutch.mode", settings.getMode().getDisplayName()),
                    b -> {
                        settings.cycleMode();
                        rebuildWidgets();
                    })
                    .bounds(px + 4, screenY(y), 252, 16).build();
            addRenderableWidget(modeBtn);
            y += 20;

            var enableBtn = Button.builder(
                    Component.translatable(settings.isEnabled() ? "gui.create_stats.safety_clutch.enabled" : "gui.create_stats.safety_clutch.disabled"),
                    b -> {
                        settings.setEnabled(!settings.isEnabled());
                        rebuildWidgets();
                    })
                    .bounds(px + 4, screenY(y), 252, 16).build();
            addRenderableWidget(enableBtn);
            y += 20;

            selfMonitorLabelY = y;
            y += 18;

            // Reset and Trip send their action to the server at once for this block position. They
            // do not depend on Apply, and they do not touch the edited settings.
            var resetBtn = Button.builder(
                    Component.translatable("gui.create_stats.safety_clutch.reset"),
                    b -> PacketDistributor.sendToServer(new SafetyClutchConfigPacket(
                        clutch.getBlockPos(), SafetyClutchConfigPacket.Action.MANUAL_RESET)))
                    .bounds(px + 4, screenY(y), 124, 16).build();
            addRenderableWidget(resetBtn);

            var tripBtn = Button.builder(
                    Component.translatable("gui.create_stats.safety_clutch.trip_button"),
                    b -> PacketDistributor.sendToServer(new SafetyClutchConfigPacket(
                        clutch.getBlockPos(), SafetyClutchConfigPacket.Action.MANUAL_TRIP)))
                    .bounds(px + 8 + 124, screenY(y), 124, 16).build();
            addRenderableWidget(tripBtn);
            y += 20;
        }

        // === APPLY / CANCEL ===
        y += 12;
        // Apply spans cx-84 to cx-4 and Cancel spans cx+4 to cx+84, so the pair is centred with an
        // 8px gap.
        var okBtn = Button.builder(Component.translatable("gui.create_stats.safety_clutch.apply"), b -> applyAndClose())
                .bounds(cx - 80 - 4, screenY(y), 80, 20).build();
        addRenderableWidget(okBtn);
        var cancelBtn = Button.builder(Component.translatable("gui.create_stats.safety_clutch.cancel"), b -> onClose())
                .bounds(cx + 4, screenY(y), 80, 20).build();
        addRenderableWidget(cancelBtn);
        y += 30;
        contentHeight = y;
        // The extra 20 allows scrolling slightly past the last row. With all sections open,
        // contentHeight 194 and visibleHeight 176 give a maxScroll of 38. A panel of 211 still
        // gives 3.
        int maxScroll = Math.max(0, contentHeight - visibleHeight + 20);
        // Collapsing a section shrinks the content, so the offset is clamped back and the view
        // never starts past the new end.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    /**
     * Builds a full-width, 14px-high toggle button whose arrow shows the section's open state. The
     * click is delegated to the given runnable, which flips the flag and rebuilds.
     */
    private void addSectionHeader(Component title, int x, int y, int w, boolean expanded, Runnable onClick) {
        var header = Button.builder(
                Component.literal((expanded ? "▼ " : "▶ ")).append(title),
                b -> onClick.run())
                .bounds(x, screenY(y), w, 14).build();
        addRenderableWidget(header);
    }

    /**
     * Places a 20px minus button at the left inner edge and a plus button at the right inner edge,
     * then returns the next row, y + 20. For w = 260, innerW is 252, so plus spans x+236 to x+256.
     * The label and value are not drawn here.
     */
    private int addSliderRow(int x, int y, int w, String label, String value,
                             Runnable onDec, Runnable onInc) {
        int innerW = w - 8;
        addRenderableWidget(Button.builder(Component.literal("-"), b -> onDec.run())
                .bounds(x + 4, screenY(y), 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> onInc.run())
                .bounds(x + 4 + innerW - 20, screenY(y), 20, 16).build());
        return y + 20;
    }

    /**
     * The packet carries the full edited settings to the server. The same settings are then set on
     * the block entity this screen holds before the screen closes.
     */
    private void applyAndClose() {
        PacketDistributor.sendToServer(new SafetyClutchConfigPacket(clutch.getBlockPos(), settings));
        clutch.setSettings(settings);
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);
        int cx = width / 2;
        int px = cx - 130;
        // Centres the panel vertically. The same offset is used inside screenY, so widgets and
        // drawn text stay aligned.
        int py = (height - visibleHeight) / 2;

        // The panel is filled first, then four 1px borders are drawn along its edges.
        graphics.fill(px, py, px + 260, py + visibleHeight, PANEL_BG);
        graphics.fill(px, py, px + 260, py + 1, BORDER);
        graphics.fill(px, py + visibleHeight - 1, px + 260, py + visibleHeight, BORDER);
        graphics.fill(px, py, px + 1, py + visibleHeight, BORDER);
        graphics.fill(px + 260 - 1, py, px + 260, py + visibleHeight, BORDER);

        graphics.drawCenteredString(font, Component.translatable("gui.create_stats.safety_clutch.header"), cx, py + 5, ACCENT);

        Component statusText;
        int statusColor;
        // Status is chosen in priority order: disabled, tripped, idle, armed. It reads the block
        // entity's live settings, so toggling Enable here changes nothing until Apply.
        if (!clutch.getSettings().isEnabled()) {
            statusText = Component.translatable("gui.create_stats.safety_clutch.status.disabled");
            statusColor = DIM;
        } else if (clutch.isTripped()) {
            statusText = Component.translatable("gui.create_stats.safety_clutch.status.tripped");
            statusColor = RED;
        } else if (!clutch.isNetworkRunning()) {
            statusText = Component.translatable("gui.create_stats.safety_clutch.status.idle");
            statusColor = DIM;
        } else {
            statusText = Component.translatable("gui.create_stats.safety_clutch.status.armed");
            statusColor = GREEN;
        }

        float stressPct = clutch.getLastStressPercent();
        float thr = clutch.getSettings().getThreshold();
        Component details = Component.translatable(
            "gui.create_stats.safety_clutch.live",
            "%.1f".formatted(stressPct),
            "%.0f".formatted(thr)
        );
        // The status line sits 10px above the panel bottom and the reason 22px above it. Neither
        // goes through screenY, so they stay fixed while the content scrolls.
        graphics.drawCenteredString(font, Component.translatable("gui.create_stats.safety_clutch.status_line", statusText, details), cx, py + visibleHeight - 10, statusColor);

        Component reason;
        if (!clutch.getSettings().isEnabled()) {
            reason = Component.translatable("gui.create_stats.safety_clutch.reason.disabled");
        } else if (clutch.isTripped()) {
            // A tripped clutch in AUTO_RESET mode shows the retry seconds with one decimal. Any
            // other mode asks for a manual reset.
            reason = clutch.getSettings().getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET
                    ? Component.translatable("gui.create_stats.safety_clutch.reason.retrying", "%.1f".formatted(clutch.getAutoResetRetrySeconds()))
                    : Component.translatable("gui.create_stats.safety_clutch.reason.manual_reset");
        } else {
            reason = clutch.isNetworkRunning()
                    ? Component.translatable("gui.create_stats.safety_clutch.reason.armed")
                    : Component.translatable("gui.create_stats.safety_clutch.reason.waiting");
        }
        graphics.drawCenteredString(font, reason, cx, py + visibleHeight - 22, DIM);

        // Row 34 is the threshold button row from init, so the label lands between the minus and
        // plus buttons.
        int y = 34;
        if (thresholdOpen)
            drawSliderLabel(graphics, px, screenY(y), 260, Component.translatable("gui.create_stats.safety_clutch.trip_at", "%.0f%%".formatted(settings.getThreshold())));
        if (modeOpen && selfMonitorLabelY >= 0) {
            graphics.drawCenteredString(font, Component.translatable("gui.create_stats.safety_clutch.self_monitor"), cx, screenY(selfMonitorLabelY) + 4, DIM);
        }

        // The scrollbar appears only when the content is taller than the panel. The thumb height
        // is proportional, with a minimum of 12. For example, 176*176/194 gives 159, and at
        // maxScroll 38 the thumb sits 17px down. A floor of 1 keeps the division defined.
        if (contentHeight > visibleHeight) {
            int maxScroll = Math.max(1, contentHeight - visibleHeight + 20);
            int thumbH = Math.max(12, visibleHeight * visibleHeight / contentHeight);
            int thumbY = py + (int) ((float) scrollOffset / maxScroll * (visibleHeight - thumbH));
            graphics.fill(px + 260 - 5, thumbY, px + 260 - 2, thumbY + thumbH, 0x67FFFFFF);
        }
        // Widgets are rendered last, so the buttons draw over the panel fill.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty because render already draws the transparent background first. Otherwise the
     * super.render call at its end would paint a background over the panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, contentHeight - visibleHeight + 20);
        if (maxScroll > 0) {
            // Each wheel notch moves 14px, and scrolling up lowers the offset. The rebuild is
            // required because widget positions are fixed when they are built.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) (scrollY * 14)));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Maps a virtual row to the screen: panel top, plus a 16px top margin, plus the row, minus the
     * scroll. With height 240, row 34 lands at 14 + 16 + 34 = 64 when unscrolled.
     */
    private int screenY(int rowY) { return (height - visibleHeight) / 2 + 16 + rowY - scrollOffset; }

    private void drawSliderLabel(GuiGraphics g, int px, int screenY, int w, Component text) {
        // The midpoint of px+28 and px+w-28 is px + w/2, which for w = 260 is the screen centre
        // between the two buttons.
        int labelX = (px + 28 + (px + w - 28)) / 2;
        g.drawCenteredString(font, text, labelX, screenY + 4, TEXT);
    }

    @Override
    public void onClose() {
        if (returnScreen != null) Minecraft.getInstance().setScreen(returnScreen);
        else super.onClose();
    }
    /**
     * Keeps the game running while the screen is open in single-player.
     */
    @Override public boolean isPauseScreen() { return false; }
}
