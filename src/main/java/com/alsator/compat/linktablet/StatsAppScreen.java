/*
 * Tablet program screen for pairing with a nearby Stats Display and watching its source's stress
 * live. Every render recomputes a centred panel and draws a header, pin chip, two tabs, a
 * connection strip and the active tab's content. It stores each clickable rectangle it drew in
 * fields, and mouseClicked hit-tests against those stored rectangles, so clicks always use the
 * last frame's layout. Pairing state lives in StatsTabletPairing, which the strip and both tabs
 * read every frame. The candidate list is rescanned only on init, Refresh, or switching back to
 * Pair.
 */
package com.alsator.compat.linktablet;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.StressometerHudReadout;
import com.alsator.client.StressometerHudWidgetRenderer;
import com.alsator.display.StressometerHudState;
import com.modpack.linktablet.api.client.ProgramHost;
import com.modpack.linktablet.theme.ScreenTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The tablet's Stats app. Two tabs: Pair (link a nearby display) and Stress
 *  (live stress of the paired display's source). */
@OnlyIn(Dist.CLIENT)
public class StatsAppScreen extends Screen {

    /**
     * tab holds one of these ids, and both render and mouseClicked branch on it.
     */
    private static final int TAB_PAIR = 0;
    private static final int TAB_STRESS = 1;

    private static final int LIVE_GREEN = 0xFF4ADE80;   // calm: paired & streaming
    private static final int OUT_AMBER = 0xFFE0AA46;    // paired but out of range

    private final ProgramHost host;
    private int tab = TAB_PAIR;
    /**
     * Last scan result. The rows drawn and the indices mouseClicked resolves both come from this
     * list, so they stay aligned until the next rescan.
     */
    private List<StatsTabletPairing.Candidate> candidates = List.of();

    /**
     * Handed to the HUD widget renderer on every frame, so its state carries over between frames
     * for this screen's lifetime.
     */
    private final StressometerHudState hudState = new StressometerHudState();

    // Last-computed layout, cached for hit-testing in mouseClicked.
    private int tabsY0, tabsY1, pairX0, pairX1, stressX0, stressX1;
    /**
     * The refresh and list bounds are written only while the Pair tab renders, so they go stale
     * while Stress shows.
     */
    private int refreshX0, refreshX1, refreshY0, refreshY1;
    private int listX0, listX1, listTop, listBot;
    /**
     * Replaced by 26 whenever the Pair tab draws; the click row maths divides by whatever value is
     * current.
     */
    private int rowH = 24;
    private int pinX0, pinX1, pinY0, pinY1;

    // Animation timing: open transition and underline glide.
    private final long openTimeMs = System.currentTimeMillis();
    /**
     * Both timestamps start at construction: the 150 ms open animation is measured from
     * openTimeMs, and the first frame's delta from here is near zero.
     */
    private long lastFrameMs = System.currentTimeMillis();
    private float underlineX = -1f, underlineW;

    public StatsAppScreen(ProgramHost host) {
        super(Component.literal("Stats"));
        this.host = host;
    }

    @Override
    protected void init() {
        super.init();
        refreshCandidates();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Real-time motion: open scale/slide plus an eased accent underline glide.
        long now = System.currentTimeMillis();
        // Frame time in seconds, floored at 0 and capped at 0.05. The cap limits a long stall to
        // moving the underline 80% of the remaining gap (0.05 × 16) instead of jumping.
        float dt = Math.min(0.05f, Math.max(0f, (now - lastFrameMs) / 1000f));
        lastFrameMs = now;

        ScreenTheme theme = host.theme();
        boolean shadow = theme.textShadow;

        // Half the width and 62% of the height, each held within its bounds. An 800×480 screen
        // gives a 400×297 panel, and a 1000-wide screen's 500 is capped to 430.
        int panelW = clamp((int) (width * 0.50), 330, Math.min(430, width - 24));
        int panelH = clamp((int) (height * 0.62), 208, Math.min(300, height - 24));
        int x0 = (width - panelW) / 2;
        int y0 = (height - panelH) / 2;
        int x1 = x0 + panelW;
        int y1 = y0 + panelH;

        // Linear progress over 150 ms, then eased. At 75 ms, 0.5 eases to 0.875, giving scale
        // 0.99625 and a 0.625 px downward offset; from 150 ms on the panel is at full size and
        // position.
        float open = easeOutCubic(clamp01f((now - openTimeMs) / 150f));
        float cx = (x0 + x1) / 2f;
        float cy = (y0 + y1) / 2f;
        // Translating to the centre, scaling and translating back makes the scale pivot on the
        // panel centre; popped at the end of render. The stored hit rectangles are unscaled, so
        // they match the drawing exactly only after the open animation ends.
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0f);
        float scale = 0.97f + 0.03f * open;
        g.pose().scale(scale, scale, 1f);
        g.pose().translate(-cx, -cy, 0f);
        g.pose().translate(0f, (1f - open) * 5f, 0f);

        // The outer body colour forms a 2 px frame, then the inner body is filled, then a 2 px
        // accent bar runs along the top edge.
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, theme.bodyOuter);
        g.fill(x0, y0, x1, y1, theme.bodyInner);
        g.fill(x0, y0, x1, y0 + 2, theme.accent);

        int textY = y0 + 8;
        g.drawString(font, "Stats", x0 + 12, textY, theme.textPrimary, shadow);

        // Pin chip top-right.
        String pinLabel = host.isPinned() ? "unpin" : "pin";
        // The chip is anchored 12 px inside the right edge and sized to its label plus 12 px, so
        // it widens when the label reads unpin.
        pinX1 = x1 - 12;
        pinX0 = pinX1 - (font.width(pinLabel) + 12);
        pinY0 = textY - 3;
        pinY1 = textY + font.lineHeight + 1;
        // Half-open bounds, the same test mouseClicked uses, so the pixel shown as hovered is the
        // one that clicks.
        boolean pinHover = mouseX >= pinX0 && mouseX < pinX1 && mouseY >= pinY0 && mouseY < pinY1;
        g.fill(pinX0, pinY0, pinX1, pinY1, pinHover ? theme.rowBgHover : theme.rowBg);
        g.drawCenteredString(font, pinLabel, (pinX0 + pinX1) / 2, textY,
                host.isPinned() ? theme.accent
                        : (pinHover ? theme.textPrimary : theme.textMuted));

        Component tabletName = host.tabletName();
        if (tabletName != null) {
            // The name is cut to a third of the panel width and right-aligned 6 px left of the
            // chip; nothing is drawn when the host reports none.
            String n = font.plainSubstrByWidth(tabletName.getString(), panelW / 3);
            g.drawString(font, n, pinX0 - 6 - font.width(n), textY, theme.textFaint, shadow);
        }

        int ruleY = textY + font.lineHeight + 5;
        g.fill(x0 + 12, ruleY, x1 - 12, ruleY + 1, theme.surfaceLo);

        // Tabs. The accent underline GLIDES to the active tab instead of jumping.
        int tabY = ruleY + 7;
        // Two 72 px tabs, 18 px tall and 8 px apart; mouseClicked tests against these fields.
        tabsY0 = tabY;
        tabsY1 = tabY + 18;
        pairX0 = x0 + 12;
        pairX1 = pairX0 + 72;
        stressX0 = pairX1 + 8;
        stressX1 = stressX0 + 72;

        drawTab(g, theme, pairX0, tabY, pairX1, tabsY1, "Pair", tab == TAB_PAIR, mouseX, mouseY);
        drawTab(g, theme, stressX0, tabY, stressX1, tabsY1, "Stress", tab == TAB_STRESS, mouseX, mouseY);
        float targetUlX = (tab == TAB_PAIR) ? pairX0 : stressX0;
        if (underlineX < 0f) { underlineX = targetUlX; underlineW = 72f; }
        // Each frame closes a share of the gap that grows with dt: at 16 ms the share is 0.256,
        // about a quarter of the remaining distance. Width always eases toward 72 because both
        // tabs are that wide.
        float u = Math.min(1f, dt * 16f);
        underlineX += (targetUlX - underlineX) * u;
        underlineW += (72f - underlineW) * u;
        g.fill(Math.round(underlineX), tabsY1 - 3, Math.round(underlineX + underlineW), tabsY1, theme.accent);

        // Live connection strip.
        int stripY = tabY + 18 + 7;
        renderStatus(g, theme, shadow, x0 + 12, x1 - 12, stripY, now);

        // Content starts one text line plus 6 px below the strip and ends 13 px above the panel
        // bottom, leaving room for the footer hint.
        int contentTop = stripY + font.lineHeight + 6;
        int contentBot = y1 - 13;

        // Only the active tab renders, so only its hit fields are refreshed this frame.
        if (tab == TAB_PAIR) {
            renderPairTab(g, theme, shadow, x0 + 12, x1 - 12, contentTop, contentBot, mouseX, mouseY);
        } else {
            renderStressTab(g, theme, x0 + 12, x1 - 12, contentTop, contentBot);
        }

        // The hint matches onClose, which hands control back to the host's home.
        g.drawCenteredString(font, "ESC to return home", (x0 + x1) / 2, y1 - 11, theme.textFaint);

        g.pose().popPose();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** 4×4 dot with rounded corners, its top-left corner at (cx, cy). */
    private void dot(GuiGraphics g, int cx, int cy, int color) {
        // Overlapping 2×4 and 4×2 rectangles cover a 4×4 square minus its corner pixels.
        g.fill(cx + 1, cy, cx + 3, cy + 4, color);
        g.fill(cx, cy + 1, cx + 4, cy + 3, color);
    }

    /** Dot with a translucent glow that pulses once per {@code period} milliseconds. */
    private void dotPulse(GuiGraphics g, int cx, int cy, int color, long phase, float period) {
        // The phase becomes a 0..1 position in the period, a sine brightness of 0..1, and an alpha
        // of 0..70 over the colour's RGB. With period 560 and phase 140, t is 0.25, the sine is 1
        // and alpha is 70. The plus-shaped glow reaches one pixel past the dot on each side.
        float t = (phase % (long) period) / period;
        float br = 0.5f + 0.5f * (float) Math.sin(t * Math.PI * 2.0);
        int glow = (Math.round(70f * br) << 24) | (color & 0x00FFFFFF);
        g.fill(cx - 1, cy, cx + 5, cy + 4, glow);
        g.fill(cx, cy - 1, cx + 4, cy + 5, glow);
        dot(g, cx, cy, color);
    }

    /** Ease-out cubic motion curve. */
    private static float easeOutCubic(float t) {
        // 1 − (1 − t)³ starts fast and settles gently; t = 0.5 gives 0.875.
        float u = 1f - t;
        return 1f - u * u * u;
    }

    private static float clamp01f(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Each caller passes its own pitch so pin, tab, refresh, pair and unpair clicks sound
     * distinct.
     */
    private static void playClick(float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, volume));
    }

    /** Connection strip: not paired, paired but out of range, or connected with a
     *  pulsing dot that beats faster and turns red when the source is overstressed. */
    private void renderStatus(GuiGraphics g, ScreenTheme theme, boolean shadow, int x0, int x1, int y, long now) {
        // Centres the 4 px dot on the text line. The order of checks fixes the state: no stored
        // pairing, then a pairing whose panel cannot be resolved, then connected.
        int dotY = y + (font.lineHeight - 4) / 2;
        if (StatsTabletPairing.getPaired() == null) {
            dot(g, x0, dotY, theme.textFaint);
            g.drawString(font, "Not paired", x0 + 8, y, theme.textFaint, shadow);
            return;
        }
        StatsDisplayPanelBE paired = StatsTabletPairing.resolvePairedPanel();
        if (paired == null) {
            dot(g, x0, dotY, OUT_AMBER);
            g.drawString(font, "Out of range", x0 + 8, y, theme.textMuted, shadow);
            return;
        }
        StressometerHudReadout live = StatsStressReadout.paired();
        boolean overstressed = live != null && live.overstressed();
        // Overstress halves the pulse period from 560 to 280 ms and turns the dot red; a null
        // readout counts as not overstressed.
        dotPulse(g, x0, dotY, overstressed ? 0xFFFF4D4D : LIVE_GREEN, now, overstressed ? 280f : 560f);
        // The label falls back from the live source label, when non-empty, to the stored pairing
        // label and then to a fixed name.
        String name = live != null && !live.sourceLabel().isEmpty()
                ? live.sourceLabel() : StatsTabletPairing.pairedLabel();
        String line = "Connected  " + (name == null ? "Stats Display" : name);
        // Trimmed to the strip width minus the 8 px dot column.
        g.drawString(font, font.plainSubstrByWidth(line, x1 - x0 - 8), x0 + 8, y, theme.textPrimary, shadow);
    }

    private void renderPairTab(GuiGraphics g, ScreenTheme theme, boolean shadow,
                               int x0, int x1, int top, int bot, int mouseX, int mouseY) {
        g.drawString(font, "NEARBY STATS DISPLAYS", x0, top, theme.textFaint, shadow);

        String refreshLabel = "Refresh";
        refreshX1 = x1;
        // The Refresh chip is right-aligned on the header line and sized to its label plus 14 px.
        refreshX0 = refreshX1 - (font.width(refreshLabel) + 14);
        refreshY0 = top - 4;
        refreshY1 = top + font.lineHeight + 2;
        boolean refreshHover = mouseX >= refreshX0 && mouseX < refreshX1 && mouseY >= refreshY0 && mouseY < refreshY1;
        g.fill(refreshX0, refreshY0, refreshX1, refreshY1, refreshHover ? theme.rowBgHover : theme.rowBg);
        g.drawCenteredString(font, refreshLabel, (refreshX0 + refreshX1) / 2, top,
                refreshHover ? theme.textPrimary : theme.textMuted);

        listX0 = x0;
        listX1 = x1;
        listTop = top + font.lineHeight + 7;
        listBot = bot;
        // Set before the empty check, so mouseClicked has current list bounds even when no rows
        // are drawn.
        rowH = 26;

        if (candidates.isEmpty()) {
            // The two-line hint is centred vertically in the space below the list header.
            int mid = (listTop + bot) / 2 - font.lineHeight;
            g.drawCenteredString(font, "No Stats Displays nearby.", (x0 + x1) / 2, mid, theme.textMuted);
            g.drawCenteredString(font, "Move closer, then Refresh.", (x0 + x1) / 2,
                    mid + font.lineHeight + 3, theme.textFaint);
            return;
        }

        for (int i = 0; i < candidates.size(); i++) {
            int ry = listTop + i * rowH;
            // Rows are 26 px with a 3 px gap, so each drawn row is 23 px, and drawing stops at the
            // first row that would pass bot. With listTop 100 and bot 180 three rows fit; the
            // fourth would end at 201.
            if (ry + rowH - 3 > bot) {
                break;
            }
            StatsTabletPairing.Candidate c = candidates.get(i);
            boolean paired = StatsTabletPairing.isPaired(c.pos(), c.dimension());
            boolean rowHover = mouseX >= listX0 && mouseX < listX1 && mouseY >= ry && mouseY < ry + rowH - 3;

            // The paired row takes the highlight surface and a 3 px accent bar in place of hover
            // shading.
            g.fill(listX0, ry, listX1, ry + rowH - 3,
                    paired ? theme.surfaceHi : (rowHover ? theme.rowBgHover : theme.rowBg));
            if (paired) {
                g.fill(listX0, ry, listX0 + 3, ry + rowH - 3, theme.accent);
            }

            int tx = listX0 + 9;
            String action = paired ? "LINKED" : "connect";
            int actionW = font.width(action);
            // The distance arrives squared: 50 gives 7.07, shown as "7 m".
            int dist = (int) Math.round(Math.sqrt(c.distanceSq()));
            String right = dist + " m";
            int rightW = font.width(right);

            int textRight = Math.max(actionW, rightW);
            // Reserves the wider of the two right-hand strings plus 17 px, which is 9 px of right
            // padding and an 8 px gap. Labels and coordinates are trimmed before they reach that
            // text.
            int maxLabelW = (x1 - tx) - textRight - 17;
            g.drawString(font, font.plainSubstrByWidth(c.label(), maxLabelW), tx, ry + 4,
                    theme.textPrimary, shadow);

            BlockPos p = c.pos();
            // The second line of each row shows the block coordinates.
            String sub = p.getX() + ", " + p.getY() + ", " + p.getZ();
            g.drawString(font, font.plainSubstrByWidth(sub, maxLabelW), tx, ry + 14,
                    theme.textFaint, shadow);

            g.drawString(font, right, x1 - 9 - rightW, ry + 4, theme.textMuted, shadow);
            g.drawString(font, action, x1 - 9 - actionW, ry + 14,
                    paired ? theme.accent : theme.textMuted, shadow);
        }
    }

    private void renderStressTab(GuiGraphics g, ScreenTheme theme, int x0, int x1, int top, int bot) {
        int cx = (x0 + x1) / 2;
        int midY = (top + bot) / 2 - font.lineHeight / 2;

        // Same three-way check as the status strip, with a centred message for each failing case.
        if (StatsTabletPairing.getPaired() == null) {
            g.drawCenteredString(font, "Connect a display on the Pair tab.", cx, midY, theme.textMuted);
            return;
        }
        StatsDisplayPanelBE be = StatsTabletPairing.resolvePairedPanel();
        if (be == null) {
            g.drawCenteredString(font, "Display out of range.", cx, midY - 5, theme.textMuted);
            g.drawCenteredString(font, "Get closer to see live stress.", cx,
                    midY + font.lineHeight / 2 + 2, theme.textFaint);
            return;
        }
        // Game time falls back to 0 when the panel has no level; the renderer gets it along with
        // the whole content box.
        long gameTime = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
        boolean drawn = StressometerHudWidgetRenderer.renderLive(
                g, be, hudState, x0, top, x1 - x0, bot - top, gameTime);
        // A false return means the widget drew nothing, so the hint takes its place.
        if (!drawn) {
            g.drawCenteredString(font, "No stress source on this display.", cx, midY - 5, theme.textMuted);
            g.drawCenteredString(font, "Link a Stressometer to it, then reopen.", cx,
                    midY + font.lineHeight / 2 + 2, theme.textFaint);
        }
    }

    private void drawTab(GuiGraphics g, ScreenTheme theme, int tx0, int ty0, int tx1, int ty1,
                         String label, boolean active, int mouseX, int mouseY) {
        boolean hover = mouseX >= tx0 && mouseX < tx1 && mouseY >= ty0 && mouseY < ty1;
        g.fill(tx0, ty0, tx1, ty1, active ? theme.surfaceHi : (hover ? theme.rowBgHover : theme.rowBg));
        // Hovered and active tabs both use primary text, so only the background tells them apart.
        // The label is centred vertically and nudged down 1 px.
        int textColor = active ? theme.textPrimary : (hover ? theme.textPrimary : theme.textMuted);
        g.drawCenteredString(font, label, (tx0 + tx1) / 2, ty0 + (ty1 - ty0 - font.lineHeight) / 2 + 1, textColor);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Checks run in priority order (pin, tabs, then Pair-tab controls), only the left button
        // acts, and the first match consumes the click. Anything unmatched falls through to
        // Screen's default handling.
        if (button == 0 && mouseX >= pinX0 && mouseX < pinX1 && mouseY >= pinY0 && mouseY < pinY1) {
            host.togglePin();
            playClick(host.isPinned() ? 1.2f : 0.85f, 0.4f);
            return true;
        }
        if (button == 0 && mouseY >= tabsY0 && mouseY < tabsY1) {
            if (mouseX >= pairX0 && mouseX < pairX1) {
                setTab(TAB_PAIR);
                return true;
            }
            if (mouseX >= stressX0 && mouseX < stressX1) {
                setTab(TAB_STRESS);
                return true;
            }
        }
        // The Pair-tab bounds are used only while that tab is active, since Stress frames never
        // update them.
        if (button == 0 && tab == TAB_PAIR) {
            if (mouseX >= refreshX0 && mouseX < refreshX1 && mouseY >= refreshY0 && mouseY < refreshY1) {
                refreshCandidates();
                playClick(1.0f, 0.3f);
                return true;
            }
            if (mouseX >= listX0 && mouseX < listX1 && mouseY >= listTop) {
                // Works out the row index from the offset below listTop, then the remainder inside
                // that row, where 23 or more is the gap. With listTop 100 and rowH 26, y 140 hits
                // row 1 at 14 px, while y 150 lands in the gap and falls through.
                int idx = (int) ((mouseY - listTop) / rowH);
                double withinRow = (mouseY - listTop) - idx * (double) rowH;
                if (idx >= 0 && idx < candidates.size() && withinRow < rowH - 3
                        && listTop + idx * rowH + rowH - 3 <= listBot) {
                    StatsTabletPairing.Candidate c = candidates.get(idx);
                    // Clicking the paired row unpairs it; clicking any other row pairs that
                    // candidate.
                    if (StatsTabletPairing.isPaired(c.pos(), c.dimension())) {
                        StatsTabletPairing.clear();
                        playClick(0.8f, 0.35f);
                    } else {
                        StatsTabletPairing.setPaired(c);
                        playClick(1.25f, 0.4f);
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void setTab(int newTab) {
        // Re-selecting the active tab does nothing, not even the sound. Returning to Pair rescans,
        // so the list reflects the player's current position.
        if (tab != newTab) {
            tab = newTab;
            playClick(1.1f, 0.35f);
            if (newTab == TAB_PAIR) {
                refreshCandidates();
            }
        }
    }

    private void refreshCandidates() {
        // Replaces the whole list at once; rendering and click resolution both read from it.
        candidates = StatsTabletPairing.scanNearby(5);
    }

    @Override
    public void onClose() {
        // Escape returns to the tablet's home through the host instead of just closing this
        // screen.
        host.goHome();
    }

    @Override
    public boolean isPauseScreen() {
        // Single-player keeps running while this screen is open, so the stress readout stays live.
        return false;
    }
}
