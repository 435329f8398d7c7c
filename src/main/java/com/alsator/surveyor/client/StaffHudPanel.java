/*
 * Draws the staff HUD as a GUI layer. render first checks for a player, a visible GUI, no open
 * screen and a held staff. It then builds a Rows snapshot of ready-made strings from StaffInput
 * and PathwayClientCache, and draw lays out a bevelled bottom bar sized to that text. In WATCH
 * mode edgeArrows then marks off-view vehicles at the screen sides. All lookups and localisation
 * happen in Rows.from, so draw only measures and fills, using fit to trim text to a pixel width
 * with an ellipsis.
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.RouteWords;
import com.alsator.surveyor.core.PathKind;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.SegmentCheck;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.AllKeys;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The Surveyor's staff panel: one bottom bar with the modes as tabs (the active one
 *  raised), the selected pathway and its facts, what is under the cursor, the key
 *  hint, and an optional note line. It draws only while the player holds the staff.
 *
 *  <p>In WATCH mode the vehicles outside the horizontal view are also marked at the
 *  screen edge with a coloured tick, their name and their distance. */
public final class StaffHudPanel {
    /**
     * Colours are ARGB ints with full alpha; OUTLINE, HIGHLIGHT, FACE and SHADOW together give the
     * raised bevel look shared by the panel and the active tab.
     */
    static final int OUTLINE = 0xFF000000;
    static final int HIGHLIGHT = 0xFFFFFFFF;
    static final int FACE = 0xFFC6C6C6;
    static final int RECESSED = 0xFF8B8B8B;
    static final int SHADOW = 0xFF555555;
    static final int LABEL = 0xFF404040;
    static final int WARN = 0xFFAA0000;
    /**
     * PAD is the inner margin on every side of the panel; LIFT is how many pixels the panel's
     * bottom edge sits above the bottom of the screen.
     */
    static final int PAD = 5;
    static final int LIFT = 62;

    private StaffHudPanel() {}

    @EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Layer {
        private Layer() {}

        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            // drawn just below the chat layer
            event.registerBelow(VanillaGuiLayers.CHAT,
                ResourceLocation.fromNamespaceAndPath("create_stats", "surveyor_staff"), StaffHudPanel::render);
        }
    }

    /**
     * Returns early when there is no player, the GUI is hidden, any screen is open or the staff
     * isn't held, so the panel never draws over menus.
     */
    public static void render(GuiGraphics graphics, DeltaTracker ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.options.hideGui || minecraft.screen != null) return;
        if (!StaffInput.holding(player)) return;
        // draw without writing to the depth buffer
        RenderSystem.depthMask(false);
        // The finally block flushes queued fills and turns depth writes back on even if drawing
        // throws, so later layers never inherit a disabled depth mask.
        try {
            draw(graphics, minecraft.font, graphics.guiWidth(), graphics.guiHeight(), Rows.from(minecraft));
            if (StaffInput.mode() == StaffMode.WATCH) edgeArrows(graphics, minecraft, ticks.getGameTimeDeltaPartialTick(false));
        } finally {
            graphics.flush();
            RenderSystem.depthMask(true);
        }
    }

    /** The panel's text rows for the current mode, selection and hover. */
    record Rows(StaffMode mode, boolean menu, String pathway, int swatch, String facts,
                String here, int hereColour, String hint, String note) {

        /**
         * entry is null when nothing is selected or the selection isn't cached; that gives the
         * no-pathway label, swatch 0 (which draw reads as no colour box) and empty facts.
         */
        static Rows from(Minecraft minecraft) {
            StaffMode mode = StaffInput.mode();
            boolean menu = AllKeys.TOOL_MENU.isPressed();
            PathwayClientCache.Entry entry = PathwayClientCache.get(StaffInput.selected());
            String pathway = entry == null ? I18n.get("create_stats.surveyor.hud.no_pathway") : entry.pathway.name();
            int swatch = entry == null ? 0 : PathwayRenderer.colour(entry.pathway.colour());
            String facts = "";
            if (entry != null) {
                Pathway p = entry.pathway;
                int riding = PathwayClientCache.vehiclesOn(p.id()).size();
                // The facts arguments are node count, spline length rounded to whole blocks and
                // vehicles on the pathway, so 12 nodes, length 340.6 and 2 riders pass 12, 341, 2;
                // loops also get the loop word.
                facts = I18n.get("create_stats.surveyor.hud.facts", p.nodes().size(),
                    Math.round(entry.spline().length()), riding)
                    + (p.kind() == PathKind.LOOP ? "  " + I18n.get("create_stats.surveyor.kind.loop") : "");
            }
            String here = "";
            int hereColour = LABEL;
            StaffPicking.Pick pick = StaffInput.hover();
            // Only the first matching branch fills the second row: a hovered node, segment or
            // vehicle describes itself, and the link and start hints appear only when nothing is
            // hovered.
            if (pick.kind() == StaffPicking.Kind.NODE) {
                PathwayClientCache.Entry e = PathwayClientCache.get(pick.pathway());
                PathNode node = e == null ? null : e.pathway.node(pick.nodeId());
                if (node != null) {
                    // A speed limit of zero or below shows the cruise word instead of a number.
                    String limit = node.speedLimit() > 0 ? PathwayRenderer.fmt(node.speedLimit()) + " b/s"
                        : I18n.get("create_stats.surveyor.hud.cruise");
                    here = e.pathway.label(node.id()) + "  " + limit + "  "
                        + I18n.get("create_stats.surveyor.corner." + node.corner().key)
                        + (node.isStop() ? "  " + RouteText.rules(node.stop()) : "");
                }
            } else if (pick.kind() == StaffPicking.Kind.SEGMENT) {
                PathwayClientCache.Entry e = PathwayClientCache.get(pick.pathway());
                if (e != null) {
                    here = e.pathway.name() + "  " + PathwayRenderer.fmt(e.plan().at(pick.s())) + " b/s";
                    PathwayChecks.Result checks = e.lastChecks();
                    if (checks != null) {
                        for (SegmentCheck.Finding f : checks.findings()) {
                            // A finding matches within half a block past either end, so a hover at
                            // s = 10.3 matches one spanning 10.8 to 20; FINE findings are skipped,
                            // only the first match is appended, and only RED turns the row WARN.
                            if (pick.s() >= f.from() - 0.5 && pick.s() <= f.to() + 0.5
                                && f.level() != SegmentCheck.Level.FINE) {
                                here += "  " + f.why();
                                if (f.level() == SegmentCheck.Level.RED) hereColour = WARN;
                                break;
                            }
                        }
                    }
                }
            } else if (pick.kind() == StaffPicking.Kind.VEHICLE) {
                PathwayClientCache.Vehicle v = pick.vehicle() == null ? null : PathwayClientCache.vehicle(pick.vehicle());
                // Only the first two card lines are joined, or fewer when the card is shorter.
                if (v != null && v.now != null)
                    here = String.join("  ", RouteText.card(v.now).subList(0, Math.min(2, RouteText.card(v.now).size())));
            } else if (mode == StaffMode.LINK && StaffInput.linkVehicle() != null) {
                here = I18n.get("create_stats.surveyor.hud.link_ready", StaffInput.linkName());
            } else if (entry == null && mode == StaffMode.SURVEY) {
                here = I18n.get("create_stats.surveyor.hud.start_hint");
            }
            String hint = I18n.get("create_stats.surveyor.hint." + mode.key);
            // Brushing overrides the edit-node hint, which overrides the mode's own hint.
            if (mode == StaffMode.EDIT && pick.kind() == StaffPicking.Kind.NODE)
                hint = I18n.get("create_stats.surveyor.hint.edit_node");
            if (StaffInput.brush().size() > 0) hint = I18n.get("create_stats.surveyor.hint.brushing");
            String note;
            // The note's priority is menu key held, then a move in progress, then undo/redo
            // history, then the undo offer; an empty note makes draw drop the third line.
            if (menu) note = I18n.get("create_stats.surveyor.hud.scroll_modes");
            else if (StaffInput.move() != null) note = I18n.get("create_stats.surveyor.hud.moving");
            else if (!StaffInput.undoNames().isEmpty() || !StaffInput.redoNames().isEmpty()) note = history();
            else if (StaffInput.undoOffered()) note = I18n.get("create_stats.surveyor.hud.undo");
            else note = "";
            return new Rows(mode, menu, pathway, swatch, facts, here, hereColour, hint, note);
        }

        /**
         * Joins every undo name with slashes but shows only the first redo name, separated by
         * three spaces when both lists have entries.
         */
        static String history() {
            StringBuilder s = new StringBuilder();
            if (!StaffInput.undoNames().isEmpty())
                s.append(I18n.get("create_stats.surveyor.hud.history", String.join(" / ", StaffInput.undoNames())));
            if (!StaffInput.redoNames().isEmpty()) {
                if (s.length() > 0) s.append("   ");
                s.append(I18n.get("create_stats.surveyor.hud.history_redo", StaffInput.redoNames().get(0)));
            }
            return s.toString();
        }
    }

    /**
     * Width is the widest row plus padding, capped at 520 and at screen width minus 16; each tab
     * costs its label width plus 8 padding plus a 4 gap. On a 427-wide screen the cap is 411, so
     * content of 300 gives width 310 and left (427-310)/2 = 58.
     */
    static void draw(GuiGraphics g, Font font, int sw, int sh, Rows rows) {
        int gap = 4;
        int tabsW = 0;
        for (StaffMode mode : StaffMode.values())
            tabsW += font.width(I18n.get("create_stats.surveyor.mode." + mode.key)) + 8 + gap;
        int swatchW = rows.swatch() == 0 ? 0 : 9;
        int pathwayW = font.width(rows.pathway());
        int factsW = rows.facts().isEmpty() ? 0 : font.width(rows.facts()) + 8;
        int hereW = font.width(rows.here());
        int hintW = font.width(rows.hint());
        int noteW = rows.note().isEmpty() ? 0 : font.width(rows.note());
        int width = Math.min(sw - 16, 520);
        width = Math.min(width, Math.max(Math.max(tabsW + 12 + swatchW + pathwayW + factsW,
            hereW + (hereW > 0 ? 12 : 0) + hintW), noteW) + 2 * PAD);
        int lines = rows.note().isEmpty() ? 2 : 3;
        int rowH = 9 + 1;
        // 22 covers the tab row and groove, and each extra line adds rowH of 10, plus the bottom
        // PAD less one: two lines give 36 pixels, three give 46.
        int height = 22 + rowH * (lines - 1) + PAD - 1;
        int left = (sw - width) / 2;
        int top = sh - LIFT - height;
        bevel(g, left, top, width, height);
        int tx0 = left + PAD, ty = top + PAD;
        for (StaffMode mode : StaffMode.values()) {
            String label = I18n.get("create_stats.surveyor.mode." + mode.key);
            int tw = font.width(label) + 8;
            // The active tab is a raised box with a strip of its mode colour along the bottom;
            // inactive tabs are plain text, drawn darker unless the menu key is held.
            if (mode == rows.mode()) {
                g.fill(tx0, ty - 1, tx0 + tw, ty + 9 + 3, OUTLINE);
                g.fill(tx0 + 1, ty, tx0 + tw - 1, ty + 9 + 2, HIGHLIGHT);
                g.fill(tx0 + 2, ty + 1, tx0 + tw - 1, ty + 9 + 2, FACE);
                g.fill(tx0 + 1, ty + 9, tx0 + tw - 1, ty + 9 + 2, mode.colour);
                g.drawString(font, label, tx0 + 4, ty + 1, LABEL, false);
            } else {
                g.drawString(font, label, tx0 + 4, ty + 1, rows.menu() ? LABEL : SHADOW, false);
            }
            tx0 += tw + gap;
        }
        int rx = left + width - PAD;
        String facts = rows.facts();
        // Facts are dropped whole when they don't fit between the tabs and the right edge next to
        // the name and swatch; the name is then trimmed by fit into what remains and right-aligned
        // against factsStart.
        if (factsW > rx - (tx0 + 8) - swatchW - pathwayW) facts = "";
        int factsStart = rx - (facts.isEmpty() ? 0 : font.width(facts) + 8);
        if (!facts.isEmpty()) g.drawString(font, facts, factsStart + 8, ty + 1, SHADOW, false);
        String shownName = fit(font, rows.pathway(), Math.max(0, factsStart - (tx0 + 8) - swatchW));
        int nameEnd = factsStart;
        g.drawString(font, shownName, nameEnd - font.width(shownName), ty + 1, LABEL, false);
        if (rows.swatch() != 0) {
            // The swatch is an outlined 8 by 8 square ending two pixels left of the name.
            g.fill(nameEnd - font.width(shownName) - 10, ty, nameEnd - font.width(shownName) - 2, ty + 8, OUTLINE);
            g.fill(nameEnd - font.width(shownName) - 9, ty + 1, nameEnd - font.width(shownName) - 3, ty + 7, rows.swatch());
        }
        // rule is the y of the groove under the tab row and the top of the second row's text.
        int rule = ty + 13 + 3;
        g.fill(left + PAD, rule - 2, left + width - PAD, rule - 1, RECESSED);
        String hint = rows.hint();
        int hintX = left + width - PAD - font.width(hint);
        // The hover text gets the space left of the hint less a 12-pixel gap; if fit returns
        // nothing while the text is not empty, the hint is hidden and the hover text takes the
        // full inner width.
        String shownHere = fit(font, rows.here(), Math.max(0, hintX - 12 - (left + PAD)));
        if (shownHere.isEmpty() && !rows.here().isEmpty()) { hint = ""; shownHere = fit(font, rows.here(), width - 2 * PAD); }
        g.drawString(font, shownHere, left + PAD, rule, rows.hereColour(), false);
        if (!hint.isEmpty()) g.drawString(font, hint, hintX, rule, SHADOW, false);
        if (!rows.note().isEmpty()) g.drawString(font, fit(font, rows.note(), width - 2 * PAD),
            left + PAD, rule + rowH, rows.menu() ? LABEL : SHADOW, false);
    }

    /** Marks vehicles outside the horizontal view at the screen edge, with name and distance. */
    private static void edgeArrows(GuiGraphics g, Minecraft minecraft, float partial) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        Vec3 eye = player.getEyePosition(partial);
        double yaw = Math.toRadians(player.getViewYRot(partial));
        // Widens the tangent of half the vertical FOV setting by the aspect ratio to get the
        // horizontal half-angle: 70 degrees at 16:9 gives atan(0.700 × 1.778) ≈ 0.89 radians.
        double halfFov = Math.atan(Math.tan(Math.toRadians(minecraft.options.fov().get()) * 0.5) * g.guiWidth() / Math.max(1, g.guiHeight()));
        int w = g.guiWidth(), h = g.guiHeight();
        for (PathwayClientCache.Vehicle vehicle : PathwayClientCache.vehicles()) {
            if (vehicle.now == null) continue;
            // Positions are sampled at client time plus the partial tick so markers move smoothly
            // between ticks; vehicles within 4 blocks horizontally are skipped.
            double[] at = vehicle.at(PathwayClientCache.clientTime() + partial);
            double dx = at[0] - eye.x, dz = at[2] - eye.z;
            double range = Math.sqrt(dx * dx + dz * dz);
            if (range < 4) continue;
            // signed bearing off the view axis
            double off = PathSpline.wrapAngle(Math.atan2(-dx, dz) - yaw);
            // Anything inside 90% of the half-angle counts as visible, so markers appear slightly
            // before a vehicle leaves the view.
            if (Math.abs(off) < halfFov * 0.9) continue;             // on screen
            boolean left = off < 0;
            int x = left ? 6 : w - 6;
            double elev = (at[1] - eye.y) / Math.max(8, range);
            // Height difference is divided by the horizontal range (at least 8) and clamped to
            // ±0.35 of screen height, with up drawn as a smaller y: 20 blocks up at range 40 gives
            // 0.5, clamped to 0.35, so y = 0.15h.
            int y = (int) (h * 0.5 + Math.max(-0.35, Math.min(0.35, elev)) * -h);
            int colour = PathwayRenderer.colour(colourOf(vehicle));
            // Five one-pixel columns, each shorter than the last, form a triangle pointing toward
            // the screen edge.
            for (int i = 0; i < 5; i++)
                g.fill(left ? x + i : x - i, y - (4 - i), left ? x + i + 1 : x - i + 1, y + (5 - i), colour);
            String tag = vehicle.now.name() + " " + Math.round(range) + " b";
            int tx = left ? x + 8 : x - 8 - minecraft.font.width(tag);
            // A translucent dark box behind the tag keeps the white name and whole-block distance
            // readable.
            g.fill(tx - 2, y - 5, tx + minecraft.font.width(tag) + 2, y + 5, 0x90000000);
            g.drawString(minecraft.font, tag, tx, y - 4, HIGHLIGHT, false);
        }
    }

    /**
     * Uses the colour of the pathway the vehicle is currently on, or 0 when that pathway isn't
     * cached, before PathwayRenderer.colour converts it.
     */
    private static int colourOf(PathwayClientCache.Vehicle vehicle) {
        PathwayClientCache.Entry e = PathwayClientCache.get(vehicle.now.pathway());
        return e == null ? 0 : e.pathway.colour();
    }

    /**
     * Black outline, face fill, then one-pixel white top and left edges and dark bottom and right
     * edges give a raised look.
     */
    private static void bevel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, OUTLINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, FACE);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, HIGHLIGHT);
        g.fill(x + 1, y + 1, x + 2, y + h - 1, HIGHLIGHT);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
    }

    /**
     * Returns the text unchanged when it fits, and an empty string when not even the ellipsis
     * fits. Otherwise it returns the longest prefix that fits together with "...", with trailing
     * spaces removed. Each candidate prefix is measured again, so cost grows with the square of
     * the text length.
     */
    static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        String ellipsis = "...";
        int ellipsisW = font.width(ellipsis);
        if (width <= ellipsisW) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length() && font.width(sb.toString() + text.charAt(i)) + ellipsisW <= width; i++)
            sb.append(text.charAt(i));
        return sb.toString().stripTrailing() + ellipsis;
    }

    private static String fmt(double value) { return String.format(Locale.ROOT, "%.1f", value); }
    private static java.util.List<String> none() { return new java.util.ArrayList<>(); }
    private static String words(int seconds) {
        return RouteWords.seconds(seconds);
    }
}
