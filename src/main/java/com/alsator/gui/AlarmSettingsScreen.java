/*
 * Client screen that edits a draft of an alarm block entity's settings and sends it to the server
 * only when Apply is pressed. init lays out collapsible sections top to bottom in content
 * coordinates and passes each y through screenY, so the scroll offset shifts every widget. Any
 * setting change, section toggle or scroll calls rebuildWidgets, which re-runs init from the
 * draft. render repeats the same y arithmetic to draw the value text between each row's -/+
 * buttons, so the two methods must change together whenever a row is added or resized.
 * contentHeight, visibleHeight and scrollOffset are shared by init, render and mouseScrolled to
 * bound scrolling and size the scrollbar.
 */
package com.alsator.gui;

import com.alsator.blockentity.AlarmSettings;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.network.AlarmConfigPacket;
import com.alsator.power.client.FeStatusWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Alarm Settings screen.
 *
 * Layout — vertically centered panel with independent SCROLL REGION.
 * ALL state is local. Nothing is applied until "Apply" is clicked.
 * Mouse wheel scrolls content when it overflows the panel height.
 *
 * Controls per section:
 *   Sound   : sound cycle + [-][+] volume + pitch,
 *             interval (ring every X sec), hearing range, who hears.
 *   Particle: type cycle + [-][+] count.
 *   Alert    : on/off toggle, HUD view mode, text range,
 *              editable alert message.
 *   Redstone : toggle.
 *   Scan     : radius [-][+].
 */
public class AlarmSettingsScreen extends Screen {

    private static final int BG        = 0xF0181828;
    private static final int PANEL_BG  = 0xF0222238;
    private static final int ACCENT    = 0xFFCCA050;
    private static final int TEXT      = 0xFFDDDDEE;
    private static final int DIM       = 0xFF888899;
    private static final int BORDER    = 0xFF444466;
    private static final int WARN      = 0xFFFF6655;

    /**
     * Read live for the footer status, the FE widget and the block position, and written only in
     * applyAndClose.
     */
    private final StatsAlarmBE  alarm;
    private final AlarmSettings settings; // local draft — not applied until Apply

    /**
     * Section open flags live on the screen, not in the draft, so they survive rebuildWidgets but
     * start again from these defaults each time a new screen is constructed.
     */
    private boolean soundOpen    = true;
    private boolean particleOpen = true;
    private boolean alertOpen    = true;
    private boolean redstoneOpen = true;
    private boolean scanOpen     = false;
    /**
     * A new box is made on every init while the alert section is open. Its responder writes each
     * edit into the draft, and the next box is seeded from the draft, so typed text survives
     * rebuilds.
     */
    private EditBox msgBox;

    // ── Scroll state ──────────────────────────────────────────────────────────
    private int scrollOffset = 0;   // pixels scrolled down
    /**
     * Set at the end of init. It stays 0 until then, which keeps the scrollbar hidden and
     * mouseScrolled inert.
     */
    private int contentHeight = 0;  // total height of all content
    private int visibleHeight;      // panel height

    public AlarmSettingsScreen(StatsAlarmBE alarm) {
        super(Component.literal("Alarm Settings"));
        this.alarm = alarm;
        // The draft is rebuilt from the saved form of the block entity's current settings. Button
        // handlers edit this draft, and the block entity is handed it only in applyAndClose.
        this.settings = AlarmSettings.load(alarm.getAlarmSettings().save());
    }

    @Override
    protected void init() {
        super.init();
        // Cleared first because init is re-entered on every rebuild; otherwise widgets would pile
        // up each time.
        clearWidgets();

        // Visible panel area
        visibleHeight = (int) (this.height * 0.88);
        int cx     = this.width / 2;
        int panelW = 260;
        int left   = cx - panelW / 2;
        // y advances in fixed steps: 16 after a 14-high header, 20 per 16-high row, and 4 between
        // sections.
        int y      = 4; // relative to content top (no scroll offset)

        // ── Sound ─────────────────────────────────────────────────────────────
        addSectionHeader("sound", "🔊 Sound", left, y, panelW, soundOpen,
                () -> { soundOpen = !soundOpen; rebuildWidgets(); });
        y += 16;
        if (soundOpen) {
            // Sound event cycle button
            addRenderableWidget(Button.builder(
                    Component.literal("Sound: " + settings.getSound().getDisplayName()),
                    b -> { settings.cycleSound(); rebuildWidgets(); }
            ).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;

            // Volume
            y = addSliderRow(left, y, panelW, "Volume",
                    String.format("%.0f%%", settings.getVolume() * 100),
                    () -> { settings.setVolume(settings.getVolume() - 0.1f); rebuildWidgets(); },
                    () -> { settings.setVolume(settings.getVolume() + 0.1f); rebuildWidgets(); });
            // Pitch
            y = addSliderRow(left, y, panelW, "Pitch",
                    String.format("%.1f", settings.getPitch()),
                    () -> { settings.setPitch(settings.getPitch() - 0.1f); rebuildWidgets(); },
                    () -> { settings.setPitch(settings.getPitch() + 0.1f); rebuildWidgets(); });
            // Interval — how often the ring repeats
            y = addSliderRow(left, y, panelW, "Ring Every",
                    String.format("%.1fs", settings.getSoundIntervalSeconds()),
                    () -> { settings.setSoundIntervalTicks(settings.getSoundIntervalTicks() - 20); rebuildWidgets(); },
                    () -> { settings.setSoundIntervalTicks(settings.getSoundIntervalTicks() + 20); rebuildWidgets(); });
            // Hearing range — how far the sound carries
            y = addSliderRow(left, y, panelW, "Hearing Range",
                    settings.getHearingRange() + " blocks",
                    () -> { settings.setHearingRange(settings.getHearingRange() - 8); rebuildWidgets(); },
                    () -> { settings.setHearingRange(settings.getHearingRange() + 8); rebuildWidgets(); });
            // Sound visibility
            addRenderableWidget(Button.builder(
                    Component.literal("Who Hears: " + settings.getSoundVisibility().getDisplayName()),
                    b -> { settings.setSoundVisibility(settings.getSoundVisibility().next()); rebuildWidgets(); }
            ).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;
        }
        y += 4;

        // ── Particles ─────────────────────────────────────────────────────────
        addSectionHeader("particle", "✨ Particles", left, y, panelW, particleOpen,
                () -> { particleOpen = !particleOpen; rebuildWidgets(); });
        y += 16;
        if (particleOpen) {
            addRenderableWidget(Button.builder(
                    Component.literal("Type: " + settings.getParticle().getDisplayName()),
                    b -> { settings.cycleParticle(); rebuildWidgets(); }
            ).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;
            y = addSliderRow(left, y, panelW, "Count",
                    String.valueOf(settings.getParticleCount()),
                    () -> { settings.setParticleCount(settings.getParticleCount() - 1); rebuildWidgets(); },
                    () -> { settings.setParticleCount(settings.getParticleCount() + 1); rebuildWidgets(); });
        }
        y += 4;

        // ── HUD Alert ────────────────────────────────────────────────────────
        addSectionHeader("alert", "⚠ HUD Alert", left, y, panelW, alertOpen,
                () -> { alertOpen = !alertOpen; rebuildWidgets(); });
        y += 16;
        if (alertOpen) {
            addRenderableWidget(Button.builder(
                    Component.literal(settings.isScreenAlert() ? "✔ HUD Alert: ON" : "✘ HUD Alert: OFF"),
                    b -> { settings.setScreenAlert(!settings.isScreenAlert()); rebuildWidgets(); }
            ).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;

            // Visibility mode
            addRenderableWidget(Button.builder(
                    Component.literal("HUD View: " + settings.getTextVisibility().getDisplayName()),
                    b -> { settings.setTextVisibility(settings.getTextVisibility().next()); rebuildWidgets(); }
            ).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;

            // Text range
            y = addSliderRow(left, y, panelW, "Text Range",
                    settings.getTextRange() + " blocks",
                    () -> { settings.setTextRange(settings.getTextRange() - 8); rebuildWidgets(); },
                    () -> { settings.setTextRange(settings.getTextRange() + 8); rebuildWidgets(); });

            // Alert message
            y += 10; // band for the caption drawn in render
            msgBox = new EditBox(this.font, left + 4, screenY(y), panelW - 8, 16, Component.literal(""));
            msgBox.setMaxLength(128);
            msgBox.setValue(settings.getAlertMessage());
            msgBox.setHint(Component.literal("Custom alert message..."));
            msgBox.setResponder(v -> settings.setAlertMessage(v));
            addRenderableWidget(msgBox);
            y += 20;
        }
        y += 4;

        // ── Redstone ──────────────────────────────────────────────────────────
        addSectionHeader("redstone", "⚡ Redstone", left, y, panelW, redstoneOpen,
                () -> { redstoneOpen = !redstoneOpen; rebuildWidgets(); });
        y += 16;
        if (redstoneOpen) {
            addRenderableWidget(Button.builder(
                    Component.literal(settings.isRedstoneEnabled()
                            ? "✔ Redstone Output: ON" : "✘ Redstone Output: OFF"),
                    b -> { settings.setRedstoneEnabled(!settings.isRedstoneEnabled()); rebuildWidgets(); }
            ).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;
        }
        y += 4;

        // ── Scan ──────────────────────────────────────────────────────────────
        addSectionHeader("scan", "🔍 Scan (controllers)", left, y, panelW, scanOpen,
                () -> { scanOpen = !scanOpen; rebuildWidgets(); });
        y += 16;
        if (scanOpen) {
            y = addSliderRow(left, y, panelW, "Scan Radius",
                    settings.getScanRadius() + " block(s)",
                    () -> { settings.setScanRadius(settings.getScanRadius() - 1); rebuildWidgets(); },
                    () -> { settings.setScanRadius(settings.getScanRadius() + 1); rebuildWidgets(); });
        }
        // Larger gap before the Apply/Cancel pair, which is 20 high rather than 16.
        y += 12;

        // ── Apply / Cancel ────────────────────────────────────────────────────
        addRenderableWidget(Button.builder(Component.literal("✔ Apply"), b -> applyAndClose())
                .bounds(cx - 80 - 4, screenY(y), 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("✘ Cancel"), b -> this.onClose())
                .bounds(cx + 4, screenY(y), 80, 20).build());

        y += 30;
        // With every section open except Scan this reaches 412. That is 20 through the sound
        // header, 120 more for its five rows plus gap, then 60 for particles, 110 for the alert
        // section, 40 for redstone, 16 for the scan header and 42 for the gap and buttons.
        contentHeight = y; // total height of all widgets
        // Clamp scroll
        int maxScroll = Math.max(0, contentHeight - visibleHeight + 20);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    /**
     * The arrow prefix reflects open. A click runs the caller's toggle, which flips that section's
     * flag and rebuilds so the layout below it shifts.
     */
    private void addSectionHeader(String id, String label, int left, int y, int w,
                                   boolean open, Runnable toggle) {
        addRenderableWidget(Button.builder(
                Component.literal((open ? "▼ " : "▶ ") + label),
                b -> toggle.run()
        ).bounds(left, screenY(y), w, 14).build());
    }

    /** Adds a two-button slider row (- button, value label in drawSliderLabel, + button). Returns next y. */
    private int addSliderRow(int left, int y, int w, String label, String value,
                              Runnable dec, Runnable inc) {
        // For panelW 260 the row spans 252 pixels from left+4. The + button therefore occupies
        // left+236 to left+256, mirroring the - button's 20-pixel width on the left.
        int bx = left + 4;
        int sectionW = w - 8;
        addRenderableWidget(Button.builder(Component.literal("-"), b -> dec.run())
                .bounds(bx, screenY(y), 20, 16).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> inc.run())
                .bounds(bx + sectionW - 20, screenY(y), 20, 16).build());
        // value is rendered in drawSliderLabel called from render()
        return y + 20;
    }

    /**
     * Sends the whole draft with the block's position in one packet, then installs the same draft
     * object on the client-side block entity before closing.
     */
    private void applyAndClose() {
        // Sync the draft back to the server (and BE) in one packet.
        PacketDistributor.sendToServer(
                new AlarmConfigPacket(alarm.getBlockPos(), settings), new CustomPacketPayload[0]);
        alarm.setAlarmSettings(settings); // optimistic local update
        this.onClose();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Drawn first so that the panel, the text and finally the widgets, drawn by super.render
        // at the end, layer on top.
        this.renderTransparentBackground(g);
        FeStatusWidget.draw(g, this.font, this.width - 130, 8, 120, alarm.feConsumer());

        int cx = this.width / 2;
        int panelW = 260;
        int left   = cx - panelW / 2;
        // Same centring as screenY, without its 16-pixel title offset.
        int top    = (this.height - visibleHeight) / 2;

        // Panel background + border
        g.fill(left, top, left + panelW, top + visibleHeight, PANEL_BG);
        g.fill(left, top, left + panelW, top + 1, BORDER);
        g.fill(left, top + visibleHeight - 1, left + panelW, top + visibleHeight, BORDER);
        g.fill(left, top, left + 1, top + visibleHeight, BORDER);
        g.fill(left + panelW - 1, top, left + panelW, top + visibleHeight, BORDER);

        // Title
        g.drawCenteredString(this.font, "§6§l⚙ Alarm Settings", cx, top + 5, ACCENT);

        // Footer status
        boolean active    = alarm.isActive();
        int     panels    = alarm.getConnectedPanelCount();
        String  status    = active ? "§c⚠ ACTIVE" : "§a✔ Idle";
        String  rsInfo    = settings.isRedstoneEnabled() ? "" : " §8• redstone off";
        g.drawCenteredString(this.font,
                status + "  §7| " + panels + " controller(s) in range" + rsInfo,
                cx, top + visibleHeight - 10, DIM);

        // Slider value labels — must mirror the y layout in init() exactly so each
        // value sits between its -/+ buttons.
        int y = 4;
        y += 16; // sound header
        if (soundOpen) {
            y += 20; // sound event button
            drawSliderLabel(g, left, screenY(y), panelW, "Volume",
                String.format("%.0f%%", settings.getVolume() * 100)); y += 20;
            drawSliderLabel(g, left, screenY(y), panelW, "Pitch",
                String.format("%.1f", settings.getPitch())); y += 20;
            drawSliderLabel(g, left, screenY(y), panelW, "Ring Every",
                String.format("%.1fs", settings.getSoundIntervalSeconds())); y += 20;
            drawSliderLabel(g, left, screenY(y), panelW, "Hearing Range",
                settings.getHearingRange() + " blocks"); y += 20;
            y += 20; // who-hears button
        }
        y += 4;
        y += 16; // particle header
        if (particleOpen) {
            y += 20; // type button
            drawSliderLabel(g, left, screenY(y), panelW, "Count",
                String.valueOf(settings.getParticleCount())); y += 20;
        }
        y += 4;
        y += 16; // alert header
        if (alertOpen) {
            y += 20; // on/off button
            y += 20; // view button
            drawSliderLabel(g, left, screenY(y), panelW, "Text Range",
                settings.getTextRange() + " blocks"); y += 20;
            // The caption is drawn in the 10-pixel band between the Text Range row and the edit box.
            g.drawString(this.font, "§8Message:", left + 4, screenY(y), DIM, false); y += 10;
            y += 20; // message box
        }
        y += 4;
        y += 16; // redstone header
        if (redstoneOpen) {
            y += 20; // redstone button
        }
        y += 4;
        y += 16; // scan header
        // Scan has no button ahead of its row, so its label uses the y right after the header, as
        // addSliderRow does in init.
        if (scanOpen) {
            drawSliderLabel(g, left, screenY(y), panelW, "Scan Radius",
                settings.getScanRadius() + " block(s)");
        }

        // Draw vertical scrollbar if content overflows
        if (contentHeight > visibleHeight) {
            int sbX = left + panelW - 5;
            // The floor of 1 keeps the division below from hitting zero. For the example above,
            // the thumb is 211 * 211 / 412 = 108 high. At scrollOffset 221 it starts 103 pixels
            // below top, touching the panel bottom.
            int maxScroll = Math.max(1, contentHeight - visibleHeight + 20);
            int thumbH = Math.max(12, visibleHeight * visibleHeight / contentHeight);
            int thumbY = top + (int)((float) scrollOffset / maxScroll * (visibleHeight - thumbH));
            g.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, 0x66FFFFFF);
        }

        // Called last so the buttons and edit box paint over the panel fill and the labels.
        super.render(g, mx, my, partial);
    }

    /**
     * Empty, so the only backdrop is the transparent one that render draws itself before the
     * panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float p) {}

    /**
     * Returning false keeps the game running in single-player while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, double deltaY) {
        int maxScroll = Math.max(0, contentHeight - visibleHeight + 20);
        if (maxScroll > 0) {
            // One wheel notch (deltaY 1) moves 14 pixels, and positive deltaY scrolls toward the
            // top. The rebuild re-runs init so every widget follows the new offset. When nothing
            // overflows, the event goes to the default handler instead.
            scrollOffset = clamp(scrollOffset - (int)(deltaY * 14), 0, maxScroll);
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, delta, deltaY);
    }

    /** Converts a content-relative y to screen-relative y (accounting for scroll). */
    private int screenY(int contentY) {
        // With height 240 and visibleHeight 211, top is 14 + 16 = 30. Content y 4 then lands at 34
        // when scrollOffset is 0, and at -177, off screen, when it is 211.
        int top = (this.height - visibleHeight) / 2 + 16; // 16 = title bar
        return top + contentY - scrollOffset;
    }

    /**
     * Bounds the scroll offset. A min larger than max yields min.
     */
    private int clamp(int val, int min, int max) { return Math.max(min, Math.min(max, val)); }

    private void drawSliderLabel(GuiGraphics g, int left, int y, int panelW,
                                  String label, String value) {
        // This reduces to left + panelW / 2. For left 100 and panelW 260 it gives (128 + 332) / 2
        // = 230, midway between the buttons. The text is then moved 4 pixels down into the 16-high
        // row.
        int labelCenterX = (left + 28 + (left + panelW - 28)) / 2; // between the -/+ buttons
        g.drawCenteredString(this.font, "§7" + label + ": §f" + value,
                labelCenterX, y + 4, TEXT);
    }
}
