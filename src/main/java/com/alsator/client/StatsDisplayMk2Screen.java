/*
 * Draws a full-screen editor over a stats display panel block entity: a header with a live/no-data
 * chip, a five-button step rail, a step panel on the left and a preview pane on the right, all
 * repainted every frame from the panel's current active channels. init computes every layout
 * rectangle once per resize, and drawing, clicks and scrolls all reuse those fields, so
 * hit-testing lines up with what was painted. The Sources step rebuilds its source list while
 * drawing and keeps it in lastSources, which clicks and scrolls then read. Clicking a row sets
 * focusedSourceId, which is handed to the preview renderer. Rail clicks and number keys choose the
 * step.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.power.client.FeStatusWidget;
import com.alsator.renderer.SpecializedPanelRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * Stats Display Mk II, the tabbed editor. A 5-step navigation rail
 * ({@link Step}), a shared header, and a preview pane that persists across
 * steps. The Sources step lists the collected sources (click-to-focus); the
 * other steps show placeholders.
 *  <ul>
 *    <li>{@link Step} : Sources / Content / Style / Alerts / Live.</li>
 *    <li>Two-column body: a step panel (left) and a persistent, width-bounded
 *        preview pane (right). Both re-read the live {@code panel} each
 *        frame, so the preview tracks the real panel.</li>
 *    <li>Navigation and source focus only, no business logic.</li>
 *  </ul>
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayMk2Screen extends Screen {

    // ===== Palette =====
    private static final int DIM = 0xC0070A0E;           // dim behind the editor
    /**
     * Colours are packed ARGB ints with alpha in the top byte; every palette entry except DIM is
     * fully opaque, so only the dim layer lets the world show through.
     */
    private static final int ROOT_BG = 0xFF12161C;       // root / preview backdrop
    private static final int PANEL = 0xFF1A212B;         // step + card surface
    private static final int PANEL_HI = 0xFF243040;      // hover / active surface
    private static final int BORDER = 0xFF2C3746;        // hairline
    private static final int BORDER_HI = 0xFF3E4C5E;     // root frame border
    private static final int TEXT = 0xFFE6EDF3;
    private static final int TEXT_DIM = 0xFF98A2AE;
    private static final int ACCENT = 0xFFE0A44A;        // orange
    private static final int ACCENT2 = 0xFF48C9D6;       // cyan (live)
    private static final int OK = 0xFF5FD08A;            // green (ok / live)

    /**
     * Read on every frame for channels, FE status and game time; set once by the constructor and
     * never replaced.
     */
    private final StatsDisplayPanelBE panel;

    /** The five editor steps. */
    private enum Step {
        /**
         * Declaration order decides rail position, the number printed on each button and the
         * number key that selects it, since all three use the values() index.
         */
        SOURCES("Sources"), CONTENT("Content"), STYLE("Style"), ALERTS("Alerts"), LIVE("Live");
        final String label;
        Step(String label) { this.label = label; }
    }

    // UI state (nav + selection only).
    private Step step = Step.SOURCES;
    /**
     * Holds a cleaned source id as produced by sourceIdOf, or null when nothing is focused; a
     * second click on the same row clears it.
     */
    private String focusedSourceId;

    // Layout rects, computed in init().
    private int rootX, rootY, rootW, rootH;
    private int headerX, headerY, headerW;
    private int railX, railY, stepBtnW, stepBtnH;
    private int contentX, contentY, contentW, contentH;
    private int previewX, previewY, previewW, previewH;
    /**
     * HEADER_H and RAIL_H are pixel heights; STEP_GAP is the horizontal gap between rail buttons.
     */
    private static final int HEADER_H = 22, RAIL_H = 22, STEP_GAP = 6;

    public StatsDisplayMk2Screen(StatsDisplayPanelBE panel) {
        super(Component.literal("Stats Display Mk II"));
        this.panel = panel;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // Example: on a 480x270 scaled screen, 270 / 14 = 19, inside the 16 to 44 clamp, so the
        // root frame is 442x232 at (19, 19).
        int margin = Mth.clamp(Math.min(width, height) / 14, 16, 44);
        rootX = margin;
        rootY = margin;
        rootW = width - margin * 2;
        rootH = height - margin * 2;

        headerX = rootX + 12;
        headerY = rootY + 12;
        headerW = rootW - 24;

        railX = headerX;
        railY = headerY + HEADER_H + 8;
        // Integer division spreads the width minus four gaps over five buttons; with headerW 418
        // this gives (418 - 24) / 5 = 78, leaving 4 px unused at the right end.
        stepBtnW = (headerW - STEP_GAP * (Step.values().length - 1)) / Step.values().length;
        stepBtnH = RAIL_H;

        int bodyY = railY + RAIL_H + 12;
        int bodyBottom = rootY + rootH - 12;
        // The preview takes a bounded share of the row; the step panel takes
        // the rest.
        previewW = Mth.clamp(Math.round((rootW - 24) * 0.42f), 150, 460);
        contentX = headerX;
        contentY = bodyY;
        // Continuing the example, (442 - 24) * 0.42 = 175.56 rounds to 176 for the preview, so the
        // step panel gets 418 - 176 - 12 = 230 px.
        contentW = headerW - previewW - 12;
        contentH = bodyBottom - bodyY;

        // The 12 px gap after the step panel makes the preview's right edge land exactly on the
        // header's right edge.
        previewX = contentX + contentW + 12;
        previewY = bodyY;
        previewH = contentH;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Suppress the vanilla blurred / dim backdrop; we paint our own dim below.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Painted first because each later fill draws over earlier ones; the order of the calls
        // below is the stacking order.
        g.fill(0, 0, width, height, DIM);
        // The FE status widget sits 130 px in from the right edge and 120 px wide, outside the
        // root frame's margin.
        FeStatusWidget.draw(g, font, width - 130, 8, 120, panel.feConsumer());

        // Outer root frame.
        fillPanel(g, rootX, rootY, rootW, rootH, ROOT_BG, BORDER_HI);

        drawHeader(g);
        drawRail(g, mouseX, mouseY);
        drawContent(g, mouseX, mouseY);
        drawPreview(g);

        super.render(g, mouseX, mouseY, partialTick); // widgets
    }

    // ===== Header =====

    private void drawHeader(GuiGraphics g) {
        // Left: accent title, with a "Mk II" suffix.
        g.drawString(font, "STATS DISPLAY", headerX, headerY + 2, ACCENT, false);
        // Measured with the trailing space so "Mk II" starts one space after the title.
        int w = font.width("STATS DISPLAY ");
        g.drawString(font, "Mk II", headerX + w, headerY + 2, TEXT, false);

        // Right: LIVE / NO DATA status chip, reading the panel's data flow.
        boolean live = !panel.getActiveChannels().isEmpty();
        String status = live ? "LIVE" : "NO DATA";
        int statusColor = live ? OK : TEXT_DIM;
        int chipText = font.width(status);
        int chipW = chipText + 16;
        // Right-aligned to the header edge; the 16 px extra covers the 5 px pad, 4 px dot and 3 px
        // gap before the text plus 4 px after it.
        int chipX = headerX + headerW - chipW;
        int chipY = headerY - 1;
        fillPanel(g, chipX, chipY, chipW, 14, PANEL, BORDER);
        g.fill(chipX + 5, chipY + 5, chipX + 9, chipY + 9, statusColor);
        g.drawString(font, status, chipX + 12, chipY + 3, statusColor, false);

        // Thin rule under the header.
        g.fill(headerX, headerY + HEADER_H + 2, headerX + headerW, headerY + HEADER_H + 3, BORDER);
    }

    // ===== Step rail =====

    private void drawRail(GuiGraphics g, int mouseX, int mouseY) {
        Step[] steps = Step.values();
        for (int i = 0; i < steps.length; i++) {
            int bx = railX + i * (stepBtnW + STEP_GAP);
            boolean active = steps[i] == step;
            boolean hover = inRect(mouseX, mouseY, bx, railY, stepBtnW, stepBtnH);
            // Active and hovered buttons share the same fill; only the accent border and underline
            // mark the active step.
            int bg = active ? PANEL_HI : (hover ? PANEL_HI : PANEL);
            int border = active ? ACCENT : BORDER;
            fillPanel(g, bx, railY, stepBtnW, stepBtnH, bg, border);
            if (active) {
                // Orange underline marks the current step.
                g.fill(bx, railY + stepBtnH - 2, bx + stepBtnW, railY + stepBtnH, ACCENT);
            }
            int textColor = active ? TEXT : TEXT_DIM;
            // The printed number is the 1-based index, matching the number key that selects the
            // step.
            String label = (i + 1) + "  " + steps[i].label;
            g.drawCenteredString(font, label, bx + stepBtnW / 2, railY + 7, textColor);
        }
    }

    // ===== Step content (dispatch) =====

    private void drawContent(GuiGraphics g, int mouseX, int mouseY) {
        // The panel surface is drawn once here, then each step paints only its own content on top.
        fillPanel(g, contentX, contentY, contentW, contentH, PANEL, BORDER);
        switch (step) {
            case SOURCES -> drawSourcesStep(g, mouseX, mouseY);
            case CONTENT -> drawPlaceholder(g, "Content",
                    "Choose what this panel shows: a tailored template for the machine, or a custom layout.");
            case STYLE -> drawPlaceholder(g, "Style",
                    "Theme, instrument frame, gauge ranges and animation, with the preview updating live.");
            case ALERTS -> drawPlaceholder(g, "Alerts & Redstone",
                    "Per-channel thresholds, alarms and redstone output for any source.");
            case LIVE -> drawPlaceholder(g, "Live",
                    "A large live view with running stats, data log and prediction.");
        }
    }

    /** The steps not yet built report what they become. */
    private void drawPlaceholder(GuiGraphics g, String title, String summary) {
        // The title sits 16 px above the centre and wrapped lines go down from it 12 px apart, so
        // long summaries grow downward only.
        int cx = contentX + contentW / 2;
        int cy = contentY + contentH / 2;
        g.drawCenteredString(font, title, cx, cy - 16, TEXT);
        for (String line : wrap(summary, contentW - 40)) {
            g.drawCenteredString(font, line, cx, cy, TEXT_DIM);
            cy += 12;
        }
        g.drawCenteredString(font, "Coming in a later phase", cx, cy + 8, ACCENT);
    }

    // ===== Sources step =====

    /** Collected sources, built fresh each frame so they always reflect
     *  the panel's current channel lineup. Kept for hit-testing clicks. */
    private List<SourceEntry> lastSources = new ArrayList<>();
    /** Vertical scroll offset (px) for the source list, when it overflows. */
    private int sourceScroll;
    /**
     * Written by drawSourcesStep each frame and read by mouseClicked and mouseScrolled; they stay
     * zero until the Sources step has been drawn once.
     */
    private int listX, listY, listW, rowH;

    private void drawSourcesStep(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, "Sources", contentX + 12, contentY + 12, TEXT, false);
        g.drawString(font, "Machines feeding this display. Click one to focus it in the preview.",
                contentX + 12, contentY + 12 + 12, TEXT_DIM, false);

        // Rebuilt on every frame, so a click always hits the list as it was last painted.
        lastSources = collectSources();
        listX = contentX + 12;
        listY = contentY + 12 + 30;
        listW = contentW - 24;
        rowH = 30;

        if (lastSources.isEmpty()) {
            g.drawString(font, "No sources linked yet.", listX, listY + 6, TEXT_DIM, false);
            g.drawString(font, "Point a Create Display Link from a machine at this panel.",
                    listX, listY + 20, TEXT_DIM, false);
            // Returning here leaves lastSources empty, which makes click handling skip the row
            // test entirely.
            return;
        }

        int bottom = contentY + contentH - 12;
        // Rows are laid out from listY shifted up by the scroll offset, 30 px apart.
        int y = listY - sourceScroll;
        for (SourceEntry entry : lastSources) {
            // Skipped rows still advance y, so each row keeps the same position that mouseClicked
            // computes without culling.
            if (y + rowH < listY || y > bottom) { y += rowH; continue; } // cull off-panel rows
            boolean focused = entry.id.equals(focusedSourceId);
            // The painted box and the click area are rowH - 4 tall, leaving a 4 px gap between
            // rows that belongs to no entry.
            boolean hover = inRect(mouseX, mouseY, listX, y, listW, rowH - 4);
            int bg = focused ? PANEL_HI : (hover ? PANEL_HI : PANEL);
            fillPanel(g, listX, y, listW, rowH - 4, bg, focused ? ACCENT : BORDER);
            if (focused) g.fill(listX, y, listX + 3, y + rowH - 4, ACCENT); // left accent bar

            String name = truncate(pretty(entry.id), listW - 60);
            g.drawString(font, name, listX + 8, y + 5, TEXT, false);
            // Uses the singular form only for exactly one channel.
            String meta = entry.channels.size() + (entry.channels.size() == 1 ? " reading" : " readings");
            g.drawString(font, meta, listX + 8, y + 15, TEXT_DIM, false);

            // Right: first channel's last value as a live hint.
            if (!entry.channels.isEmpty()) {
                // Only the first channel in the group supplies the hint; null or empty text shows
                // nothing.
                String last = entry.channels.get(0).getLastText();
                if (last != null && !last.isEmpty()) {
                    String s = truncate(last, 56);
                    // Truncated to 56 px and right-aligned 8 px in from the row's edge.
                    g.drawString(font, s, listX + listW - font.width(s) - 8, y + 10, ACCENT2, false);
                }
            }
            y += rowH;
        }
    }

    // ===== Preview pane (persistent) =====

    private void drawPreview(GuiGraphics g) {
        fillPanel(g, previewX, previewY, previewW, previewH, ROOT_BG, BORDER);
        String tag = switch (step) {
            case SOURCES -> "Live preview - focused source";
            case CONTENT -> "Live preview - layout";
            case STYLE -> "Live preview - style";
            case ALERTS -> "Live preview - alerts";
            case LIVE -> "Live view";
        };
        g.drawString(font, tag, previewX + 8, previewY + 6, TEXT_DIM, false);

        // The shared standard renderer draws the live panel; empty-state
        // fallback when it draws nothing.
        int inX = previewX + 8;
        int inY = previewY + 20;
        int inW = previewW - 16;
        int inH = previewH - 28;

        List<StatsDisplayPanelBE.DataChannel> active = panel.getActiveChannels();
        // Game time serves as the animation frame, falling back to 0 when the panel has no level.
        long frame = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0L;
        boolean drawn = false;
        // The renderer is called only with active channels, and its boolean result decides whether
        // the empty-state box is drawn instead.
        if (!active.isEmpty()) {
            drawn = SpecializedPanelRenderer.renderStandardSpecializedPanelGUI(
                    g, font, inX, inY, inW, inH, panel, active, focusedSourceId, frame);
        }
        if (!drawn) {
            // The fallback fills the same inset area the renderer would have used.
            g.fill(inX, inY, inX + inW, inY + inH, 0xFF0E1319);
            drawBorder(g, inX, inY, inW, inH, BORDER);
            int cx = inX + inW / 2;
            g.drawCenteredString(font, "No live data yet", cx, inY + inH / 2 - 10, TEXT_DIM);
            int ly = inY + inH / 2 + 4;
            for (String line : wrap("Link a Create Display Link from a machine to this panel.", inW - 20)) {
                g.drawCenteredString(font, line, cx, ly, TEXT_DIM);
                ly += 12;
            }
        }
    }

    // ===== Input =====

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled; other buttons fall through to the base screen.
        if (button == 0) {
            Step[] steps = Step.values();
            for (int i = 0; i < steps.length; i++) {
                // Rail buttons are tested before rows, using the same x formula as drawRail.
                if (inRect((int) mx, (int) my, railX + i * (stepBtnW + STEP_GAP), railY, stepBtnW, stepBtnH)) {
                    step = steps[i];
                    return true;
                }
            }
            // Sources step: clicking a row focuses (or unfocuses) that source.
            if (step == Step.SOURCES && !lastSources.isEmpty()) {
                // Mirrors the drawing loop's row positions from the last frame's listY, listW and
                // rowH.
                int y = listY - sourceScroll;
                for (SourceEntry entry : lastSources) {
                    if (my >= listY && my <= contentY + contentH - 12
                            && inRect((int) mx, (int) my, listX, y, listW, rowH - 4)) {
                        // Clicking the focused row clears focus; clicking any other row moves
                        // focus to it.
                        focusedSourceId = entry.id.equals(focusedSourceId) ? null : entry.id;
                        return true;
                    }
                    y += rowH;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        if (step == Step.SOURCES && inRect((int) mx, (int) my, contentX, contentY, contentW, contentH)) {
            // Maximum scroll is the list's full height minus the visible list area; e.g. contentH
            // 150 leaves 150 - 42 - 12 = 96 px, so five 30 px rows allow 150 - 96 = 54, and lists
            // that fit allow 0.
            int total = Math.max(0, lastSources.size() * rowH - (contentH - (listY - contentY) - 12));
            // Wheel-up (positive deltaY) lowers the offset by 16 px per unit, clamped to the range
            // above.
            sourceScroll = Mth.clamp(sourceScroll - (int) (deltaY * 16), 0, total);
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Number keys 1-5 jump to the matching step.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_5) {
            // GLFW's digit key codes are consecutive, so key 1 maps to index 0 and key 5 to index
            // 4; this works on every step.
            step = Step.values()[keyCode - GLFW.GLFW_KEY_1];
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ===== Helpers =====

    /** A discovered source: a cleaned id grouping one or more channels. */
    private static final class SourceEntry {
        /**
         * The cleaned id from sourceIdOf; channels keeps the order they came from
         * getActiveChannels.
         */
        final String id;
        final List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        SourceEntry(String id) { this.id = id; }
    }

    /** Group the panel's active channels into sources by id. Auto channels are
     *  named {@code src_<sourceId>_auto_<label>}; the prefix is stripped so the
     *  row shows the clean source id. Insertion-ordered (first reading order). */
    private List<SourceEntry> collectSources() {
        // LinkedHashMap keeps sources in the order their first channel appears, giving a stable
        // row order between frames.
        Map<String, SourceEntry> bySource = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel ch : panel.getActiveChannels())
            bySource.computeIfAbsent(sourceIdOf(ch.getId()), SourceEntry::new).channels.add(ch);
        return new ArrayList<>(bySource.values());
    }

    /**
     * Example: "src_press_auto_rpm" finds "_auto_" at index 9, giving "press"; requiring index
     * above 4 keeps the result non-empty, so "src__auto_x" and ids without the prefix are returned
     * whole, and null becomes "".
     */
    private static String sourceIdOf(String id) {
        if (id != null && id.startsWith("src_")) {
            int auto = id.indexOf("_auto_");
            if (auto > 4) return id.substring(4, auto);
        }
        return id == null ? "" : id;
    }

    /** snake_case id to a friendly display name with a capitalised first letter. */
    private static String pretty(String id) {
        // Example: "mechanical_press" becomes "Mechanical press"; only the first character is
        // upper-cased, and empty or all-underscore ids become "Source".
        if (id == null || id.isEmpty()) return "Source";
        String s = id.replace('_', ' ').trim();
        if (s.isEmpty()) return "Source";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static boolean inRect(int mx, int my, int x, int y, int w, int h) {
        // Half-open on the right and bottom, so adjacent rectangles never both claim a pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private String truncate(String s, int maxPx) {
        // Adds characters while the prefix plus "..." still fits; if not even one fits, the result
        // is "..." alone, which may itself exceed maxPx.
        if (font.width(s) <= maxPx) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (font.width(sb.toString() + s.charAt(i) + "...") > maxPx) break;
            sb.append(s.charAt(i));
        }
        return sb + "...";
    }

    private List<String> wrap(String text, int maxPx) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy wrapping on single spaces; a word wider than maxPx is kept whole on its own line,
        // and empty text yields an empty list.
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (font.width(candidate) > maxPx && line.length() > 0) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /**
     * The border is drawn inside the rectangle, over the fill's outermost pixels.
     */
    private static void fillPanel(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        g.fill(x, y, x + w, y + h, fill);
        drawBorder(g, x, y, w, h, border);
    }

    /**
     * Four 1 px strips along the top, bottom, left and right inner edges.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }
}
