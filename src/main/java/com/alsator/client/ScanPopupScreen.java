/*
 * Shows a client-only popup for editing a panel's block-scan settings and listing the sources it
 * has discovered. The constructor copies mode, radius, unlock flag and interval from the panel's
 * ScanSettings into local fields. Clicks and slider drags change those copies, and pushSettings
 * sends them to the server as a new ScanSettings inside a ScanControlPacket. Scan Now and the
 * source checkboxes send their own packets instead. render and mouseClicked each work out the same
 * vertical layout on their own, so any row height changed in one must be changed in the other.
 * render also stores maxScroll, which scrolling is clamped against.
 */
package com.alsator.client;

import com.alsator.blockentity.ScanSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.network.ScanControlPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Scan configuration and discovery report screen: mode, interval and radius
 * controls, a Scan Now button, and a scrollable list of discovered sources.
 */
@OnlyIn(Dist.CLIENT)
public class ScanPopupScreen extends Screen {

    /**
     * The panel is read on every frame for its discovered sources, last scan tick, position and
     * theme. This screen never writes to it directly; every change goes out as a packet.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Restored by onClose, which runs for the close glyph, for a click outside the popup and for
     * Escape.
     */
    private final Screen parentScreen;

    // Theme
    private int BG, TEXT, DIM, ACCENT, BORDER, WARN;

    // Layout
    private int popX, popY, popW, popH;
    private static final int POP_WIDTH  = 280;
    private static final int MIN_POP_HEIGHT = 240;

    // Scrollable list
    private int scrollOffset = 0;
    /**
     * Recomputed only in render, so mouseScrolled clamps against the value from the last frame.
     * Before the first frame it is 0, and scrolling does nothing.
     */
    private int maxScroll    = 0;
    /**
     * Both row heights are used in render and in handleSourceListClick. The two must use the same
     * values or clicks will land on the wrong source.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int EXPANDED_CHANNEL_HEIGHT = 12;
    /**
     * Keyed by sourceId rather than list index, so a row stays expanded when the list is
     * re-sorted. This state exists only on the client and is never sent to the server.
     */
    private final Set<String> expandedSources = new HashSet<>();

    // Local settings
    private ScanSettings.ScanMode localMode;
    /**
     * Valid range is 4 to 64, or 4 to 512 while localUnlocked is true; updateRadiusFromMouse and
     * the unlock toggle keep it in range.
     */
    private int                   localRadius;
    private boolean               localUnlocked;
    private int                   localIntervalTicks;

    // Drag state
    private boolean draggingRadius   = false;
    /**
     * Set when a slider is clicked and cleared together on mouse release, which is the point where
     * the change is pushed.
     */
    private boolean draggingInterval = false;

    /**
     * Takes a one-time snapshot of the settings. Later server updates to mode, radius or interval
     * do not reach these local copies.
     */
    public ScanPopupScreen(StatsDisplayPanelBE panel, Screen parentScreen) {
        super(Component.literal("Block Scanner"));
        this.panel        = panel;
        this.parentScreen = parentScreen;
        ScanSettings s = panel.getScanSettings();
        this.localMode           = s.getScanMode();
        this.localRadius         = s.getScanRadius();
        this.localUnlocked       = s.isRadiusUnlocked();
        this.localIntervalTicks  = s.getAutoIntervalTicks();
    }

    @Override
    protected void init() {
        popW = POP_WIDTH;
        // The minimum is applied first and the screen cap second, so a short screen wins. Example:
        // height 200 gives min(180, max(240, 150)) = 180.
        popH = Math.min(this.height - 20, Math.max(MIN_POP_HEIGHT, this.height * 3 / 4));
        popX = (this.width  - popW) / 2;
        popY = (this.height - popH) / 2;

        // Use the panel's display theme
        var t = panel.getSettings().getDisplayTheme();
        // The theme colours are read here rather than in the constructor, so they are refreshed
        // whenever init runs again, for example on resize.
        BG     = t.bg;
        TEXT   = t.text;
        DIM    = t.dim;
        ACCENT = t.accent;
        BORDER = t.border;
        WARN   = t.warn;
    }

    // ─── Render ──────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x88000000);

        // Outer panel
        g.fill(popX, popY, popX + popW, popY + popH, BG);
        border(g, popX, popY, popW, popH, BORDER);
        // Draws a one-pixel highlight just under the top border, in a fixed translucent colour
        // that does not depend on the theme.
        g.fill(popX + 1, popY + 1, popX + popW - 1, popY + 2, 0x33D4AF37);

        int y = popY + 6;
        int cw = popW - 16;
        int cx = popX + 8;

        // ── Title bar ────────────────────────────────────────────────────────
        g.drawString(font, "🔍 Block Scanner", cx, y, ACCENT);
        // Fetched fresh every frame, so discovery results and enabled flags from the server appear
        // without reopening the screen.
        ScanSettings s = panel.getScanSettings();
        int activeCount = s.getDiscoveredSources().size();
        // The label shows how many sources are enabled over how many have been discovered in
        // total.
        int enabledCount = (int) s.getDiscoveredSources().values().stream()
            .filter(src -> s.isSourceEnabled(src.sourceId)).count();
        String stat = enabledCount + "/" + activeCount + " active";
        g.drawString(font, stat, popX + popW - 8 - font.width(stat), y, DIM);
        y += 14;

        // mouseClicked uses the same x for the close hit box, widened by 2 pixels on each side.
        int closeX = popX + popW - 8 - font.width("✕");
        int closeY = popY + 6;
        g.drawString(font, "✕", closeX, closeY,
            hovered(mouseX, mouseY, closeX - 2, closeY - 2, font.width("✕") + 4, 12) ? 0xFFFF4444 : DIM);

        // ANDing with 0x44ffffff keeps the RGB and masks the alpha, so an opaque BORDER becomes a
        // faint divider with alpha 0x44.
        g.fill(cx, y, cx + cw, y + 1, BORDER & 0x44ffffff);
        y += 4;

        // ── Controls section ─────────────────────────────────────────────────

        // Mode row
        g.drawString(font, "Mode:", cx, y + 2, TEXT);
        // These offsets and widths (34, 50, 54, 40) are repeated in mouseClicked as hit boxes.
        int mx = cx + 34;
        boolean manualHov = hovered(mouseX, mouseY, mx, y, 50, 14);
        drawToggle(g, mx, y, 50, 14, "Manual", localMode == ScanSettings.ScanMode.MANUAL, manualHov);
        boolean autoHov = hovered(mouseX, mouseY, mx + 54, y, 40, 14);
        drawToggle(g, mx + 54, y, 40, 14, "Auto", localMode == ScanSettings.ScanMode.AUTO, autoHov);

        if (localMode == ScanSettings.ScanMode.AUTO) {
            // Ticks are divided by 20 to give seconds, so 600 ticks reads "every 30s".
            float ivSec = localIntervalTicks / 20f;
            String ivLabel = String.format("every %.0fs", ivSec);
            g.drawString(font, ivLabel, mx + 100, y + 3, DIM);
        }
        y += 18;

        if (localMode == ScanSettings.ScanMode.AUTO) {
            g.drawString(font, "Interval:", cx, y + 2, TEXT);
            // Maps 20 to 1200 ticks onto 0 to 1. For example, 610 ticks gives 590/1180 = 0.5, a
            // half-filled bar.
            drawSlider(g, cx + 50, y + 2, cw - 54, 10, mouseX, mouseY,
                (localIntervalTicks - 20f) / (1200f - 20f),
                String.format("%.1fs", localIntervalTicks / 20f), draggingInterval);
            y += 16;
        }

        // Radius row
        g.drawString(font, "Radius:", cx, y + 2, TEXT);
        int rSliderX = cx + 42, rSliderW = cw - 90;
        // The slider's upper end changes with the unlock flag, so the same radius fills a
        // different share of the bar in each state.
        int maxR = localUnlocked ? 512 : 64;
        drawSlider(g, rSliderX, y + 2, rSliderW, 10, mouseX, mouseY,
            (localRadius - 4f) / (maxR - 4f), localRadius + " blocks", draggingRadius);

        int unlockX = rSliderX + rSliderW + 4;
        boolean unlockHov = hovered(mouseX, mouseY, unlockX, y, 40, 14);
        drawToggle(g, unlockX, y, 40, 14, localUnlocked ? "🔓" : "🔒", localUnlocked, unlockHov);
        y += 18;

        // The two warning lines add 24 pixels here, and mouseClicked adds exactly 24 to stay in
        // line.
        if (localUnlocked) {
            g.drawString(font, "⚠ Unlock raises scan radius only.", cx, y, WARN);
            y += 12;
            g.drawString(font, "Topology cap stays in Settings > Max Nodes (" + panel.getSettings().getTopologyMaxNodes() + ")", cx, y, DIM);
            y += 12;
        }

        // This extra line adds 12 pixels, which mouseClicked mirrors under the same condition.
        if (localUnlocked && localRadius > 64) {
            g.drawString(font, "⚠ Large radius may cause lag!", cx, y, WARN);
            y += 12;
        }

        // Scan Now button
        int scanBtnW = 80;
        int scanBtnX = cx + (cw - scanBtnW) / 2;
        boolean scanHov = hovered(mouseX, mouseY, scanBtnX, y, scanBtnW, 16);
        g.fill(scanBtnX, y, scanBtnX + scanBtnW, y + 16, scanHov ? 0xFF336633 : 0xFF224422);
        border(g, scanBtnX, y, scanBtnW, 16, scanHov ? 0xFF44DD44 : ACCENT);
        g.drawCenteredString(font, "▶ Scan Now", scanBtnX + scanBtnW / 2, y + 4, 0xFF44FF44);
        y += 20;

        // Last scan info
        long lastTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        long elapsed  = lastTick - s.getLastScanTick();
        // A last-scan tick of 0 counts as never scanned. Under 20 ticks reads "just now";
        // otherwise whole seconds are shown, so 250 ticks gives "12s ago".
        String scanInfo = s.getLastScanTick() == 0 ? "Never scanned" :
                          elapsed < 20 ? "Last scanned: just now" :
                          "Last scanned: " + (elapsed / 20) + "s ago";
        g.drawString(font, scanInfo, cx, y, DIM);
        y += 12;

        // Divider
        g.fill(cx, y, cx + cw, y + 1, BORDER & 0x44ffffff);
        y += 4;

        // ── Discovered sources (scrollable) ──────────────────────────────────
        g.drawString(font, "Discovered Sources:", cx, y, TEXT);
        y += 12;

        int listTop = y;
        int listBot = popY + popH - 6;
        int listH   = listBot - listTop;

        // Scissor for scrollable list
        g.enableScissor(cx, listTop, cx + cw, listBot);

        // Sorts a copy every frame: enabled sources first, then active ones, then nearest to the
        // panel. getSortedSources must give the same order, or clicks will target the wrong row.
        var sources = new ArrayList<>(s.getDiscoveredSources().values());
        // Sort: enabled first, then active, then by distance
        sources.sort((a, b) -> {
            boolean ea = s.isSourceEnabled(a.sourceId);
            boolean eb = s.isSourceEnabled(b.sourceId);
            if (ea != eb) return ea ? -1 : 1;
            if (a.active != b.active) return a.active ? -1 : 1;
            double da = distSq(a.pos, panel.getBlockPos());
            double db = distSq(b.pos, panel.getBlockPos());
            return Double.compare(da, db);
        });

        // Compute full content height for scroll
        int totalH = 0;
        for (var src : sources) {
            totalH += ROW_HEIGHT;
            if (expandedSources.contains(src.sourceId)) {
                totalH += src.channels.size() * EXPANDED_CHANNEL_HEIGHT;
            }
        }
        // Example: 10 collapsed sources take 240 pixels; with listH 100, maxScroll is 140.
        maxScroll = Math.max(0, totalH - listH);
        // Clamped again because the content can shrink after a collapse or when sources disappear,
        // which would otherwise leave the view past the end.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        // Rows start scrollOffset pixels above the list top, so scrolling moves them up under the
        // scissor.
        int rowY = listTop - scrollOffset;
        for (var src : sources) {
            boolean enabled  = s.isSourceEnabled(src.sourceId);
            boolean expanded = expandedSources.contains(src.sourceId);

            // Only render if visible
            if (rowY + ROW_HEIGHT > listTop && rowY < listBot) {
                renderSourceRow(g, cx, rowY, cw, src, enabled, expanded, mouseX, mouseY, lastTick);
            }
            rowY += ROW_HEIGHT;

            if (expanded) {
                for (var ch : src.channels) {
                    if (rowY + EXPANDED_CHANNEL_HEIGHT > listTop && rowY < listBot) {
                        renderChannelRow(g, cx + 16, rowY, cw - 16, ch);
                    }
                    rowY += EXPANDED_CHANNEL_HEIGHT;
                }
            }
        }

        if (sources.isEmpty()) {
            g.drawCenteredString(font, "No sources found, click Scan Now", cx + cw / 2, listTop + 10, DIM);
        }

        g.disableScissor();

        // Scrollbar
        if (maxScroll > 0) {
            // The thumb height is proportional to the visible share, with a 10-pixel minimum.
            // Example: listH 100 and totalH 240 give 41. Because maxScroll > 0 here, totalH is
            // larger than listH and never zero.
            int barH = Math.max(10, listH * listH / totalH);
            // Moves the thumb over the free track in proportion to scrollOffset / maxScroll.
            int barY = listTop + (int)((float)scrollOffset / maxScroll * (listH - barH));
            g.fill(popX + popW - 5, barY, popX + popW - 2, barY + barH, DIM);
        }
    }

    /**
     * Draws one source row. Its tint and dot are green when enabled and active, yellow when
     * enabled and inactive, and grey or red when disabled.
     */
    private void renderSourceRow(GuiGraphics g, int x, int y, int w,
                                  ScanSettings.DiscoveredSource src,
                                  boolean enabled, boolean expanded,
                                  int mx, int my, long tick) {
        // Row background
        g.fill(x, y + 1, x + w, y + ROW_HEIGHT - 1,
            enabled ? (src.active ? 0x20008800 : 0x20444400) : 0x20440000);

        // Status dot
        int dotC = enabled ? (src.active ? 0xFF00CC66 : 0xFFCCCC00) : 0xFF666666;
        g.fill(x + 2, y + 8, x + 6, y + 12, dotC);

        // Enable checkbox
        int chkX = x + 8, chkY = y + 5;
        // The hover test starts one pixel above the box. The click test in handleSourceListClick
        // checks only x between cx+8 and cx+19 within the row.
        g.fill(chkX, chkY, chkX + 11, chkY + 11,
            hovered(mx, my, chkX, chkY - 1, 12, 12) ? 0xFF555555 : 0xFF333333);
        border(g, chkX, chkY, 11, 11, enabled ? ACCENT : DIM);
        if (enabled) g.drawString(font, "✓", chkX + 2, chkY + 1, ACCENT);

        // Source info
        String posRel = relativePos(src.pos, panel.getBlockPos());
        // Shows the source type and its block offset from the panel, not its absolute position.
        String typeStr = src.sourceType + "  " + posRel;
        g.drawString(font, typeStr, x + 22, y + 4, enabled ? TEXT : DIM);

        // Stale indicator
        long age = tick - src.lastSeenTick;
        // A source is flagged stale once it has not been seen for more than 200 ticks, about 10
        // seconds. A lastSeenTick of 0 is never flagged.
        if (src.lastSeenTick > 0 && age > 200) {
            g.drawString(font, "stale", x + w - 30, y + 4, WARN);
        }

        // Latest value
        if (!src.channels.isEmpty()) {
            // Only the first channel's value is shown in the collapsed row; the other channels
            // appear only when the row is expanded.
            var ch0 = src.channels.get(0);
            String val = formatValue(ch0.latestValue);
            int valX = x + w - font.width(val) - 2;
            g.drawString(font, val, valX, y + 4, enabled ? 0xFF88CCFF : DIM);
        }

        // Expand toggle
        String expLabel = expanded ? "▼" : "▶";
        String chLabel  = expLabel + " " + src.channels.size() + " ch";
        g.drawString(font, chLabel, x + 22, y + 14, DIM);
    }

    /**
     * Draws one channel line, indented, with its label on the left and its value right-aligned.
     */
    private void renderChannelRow(GuiGraphics g, int x, int y, int w,
                                   ScanSettings.ChannelSnapshot ch) {
        g.drawString(font, "• " + ch.label, x, y + 1, DIM);
        String val = formatValue(ch.latestValue);
        int vx = x + w - font.width(val);
        g.drawString(font, val, vx, y + 1, 0xFF88CCFF);
    }

    private void drawToggle(GuiGraphics g, int x, int y, int w, int h,
                             String label, boolean active, boolean hovered) {
        // The active state overrides hover for both the fill and the border colour.
        int bg = active ? 0xFF224422 : (hovered ? 0xFF333333 : 0xFF222222);
        g.fill(x, y, x + w, y + h, bg);
        int bc = active ? ACCENT : (hovered ? TEXT : DIM);
        border(g, x, y, w, h, bc);
        g.drawCenteredString(font, label, x + w / 2, y + 3, active ? ACCENT : TEXT);
    }

    private void drawSlider(GuiGraphics g, int x, int y, int w, int h,
                             int mx, int my, float value, String label, boolean dragging) {
        g.fill(x, y + 3, x + w, y + h - 3, 0xFF333333);
        // Clamps the value to 0..1, so an out-of-range radius or interval cannot overdraw the
        // track.
        int fillW = (int)(w * Math.max(0, Math.min(1, value)));
        g.fill(x, y + 3, x + fillW, y + h - 3, ACCENT & 0x88ffffff);
        // The 5-pixel knob is centred on the fill edge, so at 0 it sticks 2 pixels past the left
        // end.
        int kx = x + fillW - 2;
        g.fill(kx, y, kx + 5, y + h, dragging ? 0xFFFFFFFF : ACCENT);
        g.drawString(font, label, x + w + 4, y, TEXT);
    }

    private void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        // All four edges are drawn inside the rectangle, so the border does not widen the box.
        g.fill(x,         y,         x + w,     y + 1,     color);
        g.fill(x,         y + h - 1, x + w,     y + h,     color);
        g.fill(x,         y,         x + 1,     y + h,     color);
        g.fill(x + w - 1, y,         x + w,     y + h,     color);
    }

    // ─── Input ───────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseXd, double mouseYd, int button) {
        // Only the left button is handled here; other buttons go to the default Screen handling.
        if (button != 0) return super.mouseClicked(mouseXd, mouseYd, button);
        int mx = (int) mouseXd;
        int my = (int) mouseYd;
        int cx = popX + 8, cw = popW - 16;

        // Close
        if (hovered(mx, my, popX + popW - 8 - font.width("✕") - 2, popY + 4, font.width("✕") + 4, 12)) {
            onClose(); return true;
        }

        // Click outside
        if (mx < popX || mx > popX + popW || my < popY || my > popY + popH) {
            onClose(); return true;
        }

        // Must match render: a 14-pixel title row plus a 4-pixel divider gap.
        int y = popY + 6 + 14 + 4; // title + divider

        // Manual/Auto toggles
        int mx2 = cx + 34;
        // Mode changes are pushed at once, unlike slider changes, which wait for release.
        if (hovered(mx, my, mx2,      y, 50, 14)) { localMode = ScanSettings.ScanMode.MANUAL; pushSettings(); return true; }
        if (hovered(mx, my, mx2 + 54, y, 40, 14)) { localMode = ScanSettings.ScanMode.AUTO;   pushSettings(); return true; }
        y += 18;

        // Interval slider
        if (localMode == ScanSettings.ScanMode.AUTO) {
            int ivSliderX = cx + 50, ivSliderW = cw - 54;
            if (hovered(mx, my, ivSliderX, y, ivSliderW, 14)) {
                draggingInterval = true;
                updateIntervalFromMouse(mx, ivSliderX, ivSliderW);
                return true;
            }
            y += 16;
        }

        // Radius slider
        int rSliderX = cx + 42, rSliderW = cw - 90;
        // A click starts a drag and jumps the value to the cursor. Nothing is sent until
        // mouseReleased.
        if (hovered(mx, my, rSliderX, y, rSliderW, 14)) {
            draggingRadius = true;
            updateRadiusFromMouse(mx, rSliderX, rSliderW);
            return true;
        }
        int unlockX = rSliderX + rSliderW + 4;
        if (hovered(mx, my, unlockX, y, 40, 14)) {
            localUnlocked = !localUnlocked;
            // Locking clamps the radius to 64 before pushing, so the locked slider never shows a
            // value above its range.
            if (!localUnlocked && localRadius > 64) localRadius = 64;
            pushSettings();
            return true;
        }
        y += 18; // radius row
        // These offsets follow the drawn warning lines (24 for unlock, 12 for the lag warning) so
        // the Scan Now hit box lines up with the button.
        if (localUnlocked) y += 24;
        if (localUnlocked && localRadius > 64) y += 12;

        // Scan Now
        int scanBtnX = cx + (cw - 80) / 2;
        if (hovered(mx, my, scanBtnX, y, 80, 16)) {
            // Only requests a scan. It does not push the local settings; those went out when each
            // control changed.
            PacketDistributor.sendToServer(ScanControlPacket.triggerScan(panel.getBlockPos()));
            return true;
        }
        // Skips the button (20), the last-scan line (12), the divider gap (4) and the list header
        // (12) to reach the list top that render uses.
        y += 20 + 12 + 4 + 12; // button + info + divider + list header

        // Source list
        int listTop = y;
        int listBot = popY + popH - 6;
        if (my >= listTop && my <= listBot) {
            return handleSourceListClick(mx, my, cx, listTop, cw);
        }

        return super.mouseClicked(mouseXd, mouseYd, button);
    }

    /**
     * Walks the sources in the same sorted order and with the same heights as render. A click on
     * any source row is consumed even when it hits neither the checkbox nor the lower half; a
     * click on an expanded channel line matches nothing and returns false.
     */
    private boolean handleSourceListClick(int mx, int my, int cx, int listTop, int cw) {
        ScanSettings s = panel.getScanSettings();
        var sources = getSortedSources(s);
        int rowY = listTop - scrollOffset;

        for (var src : sources) {
            if (my >= rowY && my < rowY + ROW_HEIGHT) {
                // Checkbox click
                if (mx >= cx + 8 && mx <= cx + 19) {
                    PacketDistributor.sendToServer(
                        ScanControlPacket.toggleSource(panel.getBlockPos(), src.sourceId));
                    return true;
                }
                // Expand click (lower half of row)
                if (my >= rowY + ROW_HEIGHT / 2) {
                    if (expandedSources.contains(src.sourceId))
                        expandedSources.remove(src.sourceId);
                    else
                        expandedSources.add(src.sourceId);
                    return true;
                }
                return true;
            }
            rowY += ROW_HEIGHT;
            if (expandedSources.contains(src.sourceId)) {
                rowY += src.channels.size() * EXPANDED_CHANNEL_HEIGHT;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Only the x coordinate is used, so moving the cursor above or below the slider while
        // dragging still changes the value.
        int mxi = (int) mx;
        int cx = popX + 8, cw = popW - 16;
        if (draggingRadius) {
            int rSliderX = cx + 42, rSliderW = cw - 90;
            updateRadiusFromMouse(mxi, rSliderX, rSliderW);
            return true;
        }
        if (draggingInterval) {
            int ivX = cx + 50, ivW = cw - 54;
            updateIntervalFromMouse(mxi, ivX, ivW);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Both flags are cleared and the settings are pushed once per drag, not on every mouse
        // move.
        if (draggingRadius || draggingInterval) {
            draggingRadius   = false;
            draggingInterval = false;
            pushSettings();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Scrolling anywhere inside the popup moves the list, 16 pixels per notch. A positive
        // scrollY (wheel up) reduces the offset.
        if (mx >= popX && mx <= popX + popW && my >= popY && my <= popY + popH) {
            scrollOffset -= (int)(scrollY * 16.0);
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is the GLFW key code for Escape.
        if (key == 256) { onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Returns to the parent screen instead of closing every screen.
     */
    @Override public void onClose() {
        Minecraft.getInstance().setScreen(parentScreen);
    }
    @Override public boolean isPauseScreen() { return false; }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private void pushSettings() {
        // The new ScanSettings carries only the four locally edited fields; discovered sources and
        // enabled flags are not set on it.
        ScanSettings s = new ScanSettings();
        s.setScanMode(localMode);
        s.setRadiusUnlocked(localUnlocked);
        s.setScanRadius(localRadius);
        s.setAutoIntervalTicks(localIntervalTicks);
        PacketDistributor.sendToServer(
            ScanControlPacket.updateSettings(panel.getBlockPos(), s));
    }

    private void updateRadiusFromMouse(int mx, int sliderX, int sliderW) {
        // Example: a 150-pixel slider clicked 75 pixels in gives t = 0.5. Locked, that is 4 +
        // (int)(0.5 × 60) = 34; unlocked, it is 4 + 254 = 258.
        float t = Math.max(0, Math.min(1, (float)(mx - sliderX) / sliderW));
        int maxR = localUnlocked ? 512 : 64;
        localRadius = Math.max(4, Math.min(maxR, 4 + (int)(t * (maxR - 4))));
    }

    private void updateIntervalFromMouse(int mx, int sliderX, int sliderW) {
        float t = Math.max(0, Math.min(1, (float)(mx - sliderX) / sliderW));
        // Example: t = 0.5 gives 20 + 590 = 610 ticks, shown as 30.5s.
        localIntervalTicks = Math.max(20, Math.min(1200, 20 + (int)(t * (1200 - 20))));
    }

    private boolean hovered(int mx, int my, int x, int y, int w, int h) {
        // The right and bottom edges are excluded, so boxes placed side by side never both match
        // the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Squared distance is enough for ordering and avoids a square root.
     */
    private static double distSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx*dx + dy*dy + dz*dz;
    }

    /** Relative offset string: @(+2, +0, -3) */
    private String relativePos(BlockPos pos, BlockPos ref) {
        int dx = pos.getX() - ref.getX();
        int dy = pos.getY() - ref.getY();
        int dz = pos.getZ() - ref.getZ();
        // A zero offset also gets a "+" sign.
        return "@(" + (dx >= 0 ? "+" : "") + dx + ", "
             + (dy >= 0 ? "+" : "") + dy + ", "
             + (dz >= 0 ? "+" : "") + dz + ")";
    }

    private String formatValue(float v) {
        // Example: 1,234,567 gives "1.2M", 1500 gives "1.5k", 3.0 gives "3" and 0.5 gives "0.5".
        // The earlier branches keep the int cast below a million.
        if (Math.abs(v) >= 1_000_000) return String.format("%.1fM", v / 1_000_000f);
        if (Math.abs(v) >= 1_000)     return String.format("%.1fk", v / 1_000f);
        if (v == (int)v)               return String.valueOf((int)v);
        return String.format("%.1f", v);
    }

    /**
     * Uses the same comparator as render, so row positions worked out for clicks match the rows on
     * screen.
     */
    private List<ScanSettings.DiscoveredSource> getSortedSources(ScanSettings s) {
        var list = new ArrayList<>(s.getDiscoveredSources().values());
        list.sort((a, b) -> {
            boolean ea = s.isSourceEnabled(a.sourceId);
            boolean eb = s.isSourceEnabled(b.sourceId);
            if (ea != eb) return ea ? -1 : 1;
            if (a.active != b.active) return a.active ? -1 : 1;
            return Double.compare(distSq(a.pos, panel.getBlockPos()),
                                  distSq(b.pos, panel.getBlockPos()));
        });
        return list;
    }
}
