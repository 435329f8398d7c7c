/*
 * Builds, lays out and paints a client-side settings console whose every figure is read from, and
 * every edit written to, one shared Model. A caller resolves a Layout from the screen size, builds
 * the widgets with controls(model, layout) and hands both to paint, so the same rectangles serve
 * drawing and hit-testing. Each widget reads and writes Model fields or its settings through
 * lambdas, and every edit calls touch, which sets the dirty flag shown in the footer. Because
 * controls switches on the tab when it is called, the widget list has to be rebuilt after the tab
 * changes.
 */
package com.alsator.holomk3.gui;

import com.alsator.holomk3.HoloMk3Settings;
import com.alsator.holomk3.render.HoloPainter;
import com.alsator.holomk3.render.ScreenHoloSink;
import com.alsator.holomk3.scene.HoloScene;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Slider;
import com.alsator.statsmk3.ui.Toggle;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.statsmk3.ui.Widget;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * The MK3 console: one window with a tab rail, the rows of controls for the active tab,
 * a live preview of the projection and, on the Data tab, the channel list. Everything it
 * shows comes from the {@link Model} and is painted through a {@link PanelSurface}.
 */
@OnlyIn(Dist.CLIENT)
public final class HoloConsole {

    /**
     * Holds only static members and is never instantiated.
     */
    private HoloConsole() { }

    /** The tabs down the left rail, in order. */
    public enum Tab {
        /**
         * Declaration order is the rail order: drawRail places the tab with ordinal i in
         * tabRect(rail, i).
         */
        PROJECTION("Projection"),
        VOLUME("Volume"),
        DATA("Data");

        public final String label;
        Tab(String label) { this.label = label; }
    }

    /** Everything the console draws and edits. */
    public static final class Model {
        /** The look being edited. */
        public HoloMk3Settings cfg = new HoloMk3Settings();
        /** Which tab is showing. */
        public Tab tab = Tab.PROJECTION;
        /** Titlebar text. */
        public String title = "Holographic Projector Mk III";
        /** A short subtitle under the title. */
        public String position = "";
        /** The node buffer, 0..1, or negative for creative energy. */
        public float power = -1f;
        /** Live channels. */
        public final List<Channel> channels = new ArrayList<>();
        /** Ids the Data tab has switched off. */
        public final Set<String> hidden = new LinkedHashSet<>();
        /** Whether the nearby scan is on. */
        public boolean scanEnabled;
        /** Whether the redstone output is on. */
        public boolean redstoneEnabled;
        /** The channel the redstone output follows, by id. */
        public String redstoneChannelId = "";
        /** The redstone threshold. */
        public float redstoneThreshold;
        /** Whether the redstone output compares above the threshold, false for below. */
        public boolean redstoneAbove = true;
        /** Redstone output mode: 0 threshold, 1 proportional. */
        public int redstoneMode;
        /** The static program the preview spins, or null when there is none. */
        public HoloScene preview;
        /** Marks the look as edited. */
        public boolean dirty;

        /**
         * Every edit path in controls ends here, so the footer switches from "saved" to "unsaved"
         * on any change.
         */
        public void touch() { this.dirty = true; }

        public boolean isHidden(String channelId) { return hidden.contains(channelId); }

        /**
         * Set.remove returns false when the id was absent, so one call flips the id in or out, and
         * either way the model is marked dirty.
         */
        public void toggleHidden(String channelId) {
            if (!hidden.remove(channelId))
                hidden.add(channelId);
            touch();
        }
    }

    /** A live channel listed on the Data tab. */
    public record Channel(String id, String label, String value, boolean live) { }

    /** The regions of one frame, resolved once so paint and input agree exactly. */
    public record Layout(Rect frame, Rect header, Rect rail, Rect body, Rect preview, Rect footer) { }

    /** Resolves the console regions for a screen of the given size. */
    public static Layout layout(int screenW, int screenH) {
        // The window is 12 narrower than the screen on each side, capped at 620 by 360. For an 800
        // by 600 screen that gives 620 by 360 at x 90 and y 120. For a 480 by 270 screen it gives
        // 456 by 246 at x 12 and y 12.
        float w = Math.min(screenW - 24, 620);
        float h = Math.min(screenH - 24, 360);
        Rect frame = new Rect(Math.round((screenW - w) * 0.5f), Math.round((screenH - h) * 0.5f), w, h);
        Rect inner = frame.inset(12);

        Rect header = inner.top(30);
        Rect under = inner.below(38);
        // The footer is a 16-high strip along the bottom of the area under the header, and main
        // gives up 20 of height so it stops short of the footer.
        Rect footer = new Rect(under.x, under.bottom() - 16, under.w, 16);
        Rect main = under.withHeight(under.h - 20);

        Rect rail = main.left(84);
        Rect rest = main.afterLeft(92);
        // The preview takes 46 percent of the space right of the rail but never less than 190.
        // With rest.w 400, 184 is raised to 190, and the body keeps 400 - 190 - 8 = 202, with an 8
        // gap before the preview.
        float previewW = Math.max(190, rest.w * 0.46f);
        Rect body = rest.withWidth(rest.w - previewW - 8);
        Rect preview = new Rect(rest.right() - previewW, rest.y, previewW, rest.h);

        return new Layout(frame, header, rail, body, preview, footer);
    }

    /** Resolves one control row of the body, rows 22 apart and 18 high. */
    public static Rect row(Rect body, int index) {
        // Row 3 starts 66 below the body top, and each 18-high row is followed by a 4 gap.
        return new Rect(body.x, body.y + index * 22f, body.w, 18);
    }

    /** The control rectangle for a labelled row, right of the label. */
    public static Rect control(Rect row) {
        // The label column takes 42 percent of the row, capped at 96. A 202-wide row gives about
        // 84.8 for the label and the remaining 117.2 to the control.
        float labelW = Math.min(96, row.w * 0.42f);
        return new Rect(row.x + labelW, row.y, row.w - labelW, row.h);
    }

    // ── Controls ──────────────────────────────────────────────────────────────

    /** Builds the interactive widgets for the active tab, one per row. */
    public static List<Widget> controls(Model m, Layout layout) {
        List<Widget> out = new ArrayList<>();
        Rect body = layout.body();

        // Row indices here must match the order of labels(tab), because drawBody pairs labels[i]
        // with row(body, i).
        switch (m.tab) {
            case PROJECTION -> {
                // The segmented getters report the enum ordinal, and the setters index values()
                // with the chosen option, so option order follows enum declaration order.
                out.add(segmented(body, 0, names(HoloMk3Settings.Style.values()),
                        () -> m.cfg.getStyle().ordinal(),
                        i -> { m.cfg.setStyle(HoloMk3Settings.Style.values()[i]); m.touch(); }));
                out.add(segmented(body, 1, names(HoloMk3Settings.Layout.values()),
                        () -> m.cfg.getLayout().ordinal(),
                        i -> { m.cfg.setLayout(HoloMk3Settings.Layout.values()[i]); m.touch(); }));
                out.add(segmented(body, 2, names(HoloMk3Settings.Motion.values()),
                        () -> m.cfg.getMotion().ordinal(),
                        i -> { m.cfg.setMotion(HoloMk3Settings.Motion.values()[i]); m.touch(); }));
                // Sliders work in 0..1. Spin maps to 0..4, and glow maps to 0.1..1.5, so a glow of
                // 0.8 starts at (0.8 - 0.1) / 1.4 = 0.5.
                out.add(slider(body, 3, m, m.cfg.getSpinSpeed() / 4f, f -> m.cfg.setSpinSpeed(f * 4f)));
                out.add(slider(body, 4, m, (m.cfg.getGlow() - 0.1f) / 1.4f, f -> m.cfg.setGlow(0.1f + f * 1.4f)));
                out.add(toggle(body, 5, m, m.cfg::isShaderPath, m.cfg::setShaderPath));
            }
            case VOLUME -> {
                // Extents run 1..12 blocks, lift 0..6, and sweep 0..30 seconds. Depth cue is
                // passed through unscaled.
                out.add(slider(body, 0, m, extent(m.cfg.getVolumeWidth()), f -> m.cfg.setVolumeWidth(blocks(f))));
                out.add(slider(body, 1, m, extent(m.cfg.getVolumeHeight()), f -> m.cfg.setVolumeHeight(blocks(f))));
                out.add(slider(body, 2, m, extent(m.cfg.getVolumeDepth()), f -> m.cfg.setVolumeDepth(blocks(f))));
                out.add(slider(body, 3, m, m.cfg.getLift() / 6f, f -> m.cfg.setLift(f * 6f)));
                out.add(slider(body, 4, m, m.cfg.getDepthCue(), m.cfg::setDepthCue));
                out.add(slider(body, 5, m, m.cfg.getSweepSeconds() / 30f, f -> m.cfg.setSweepSeconds(f * 30f)));
                out.add(toggle(body, 6, m, m.cfg::isGraticule, m.cfg::setGraticule));
                out.add(toggle(body, 7, m, m.cfg::isFloorShadows, m.cfg::setFloorShadows));
            }
            case DATA -> {
                out.add(toggle(body, 0, m, () -> m.scanEnabled, b -> { m.scanEnabled = b; m.touch(); }));
                // Lane limit maps 1..8. A slider value of 0.5 gives 1 + 3.5, which Math.round
                // turns into 5.
                out.add(slider(body, 1, m, (m.cfg.getLaneLimit() - 1) / 7f,
                        f -> m.cfg.setLaneLimit(Math.round(1 + f * 7))));
                out.add(toggle(body, 2, m, () -> m.redstoneEnabled, b -> { m.redstoneEnabled = b; m.touch(); }));
                // The mode index is stored as is, 0 for threshold and 1 for proportional, matching
                // the option order.
                out.add(segmented(body, 3, new String[]{ "Threshold", "Proportional" },
                        () -> m.redstoneMode, i -> { m.redstoneMode = i; m.touch(); }));
                // Option 0 means compare above, so redstoneAbove is true exactly when index 0 is
                // picked.
                out.add(segmented(body, 4, new String[]{ "Above", "Below" },
                        () -> m.redstoneAbove ? 0 : 1,
                        i -> { m.redstoneAbove = (i == 0); m.touch(); }));
            }
        }
        return out;
    }

    /**
     * Settings enums show their display names. Any other enum falls back to String.valueOf.
     */
    private static String[] names(Enum<?>[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            Enum<?> v = values[i];
            out[i] = switch (v) {
                case HoloMk3Settings.Style s -> s.getDisplayName();
                case HoloMk3Settings.Layout l -> l.getDisplayName();
                case HoloMk3Settings.Motion mo -> mo.getDisplayName();
                default -> String.valueOf(v);
            };
        }
        return out;
    }

    /** Maps a volume extent of 1..12 blocks to the slider's 0..1. */
    private static float extent(float blocks) { return (blocks - 1f) / 11f; }

    /**
     * This is the inverse of extent. A slider value of 0.5 gives 6.5 blocks.
     */
    private static float blocks(float unit) { return 1f + unit * 11f; }

    private static Widget segmented(Rect body, int row, String[] options,
                                    IntSupplier get, IntConsumer set) {
        var seg = new Segmented(options, get, set);
        seg.textScale(0.75f);
        seg.setBounds(control(row(body, row)));
        return seg;
    }

    /**
     * The initial value is read once, when the widget is built.
     */
    private static Widget slider(Rect body, int row, Model m,
                                 float initial, Consumer<Float> onVal) {
        // The slider reads back the last value set through this cell.
        final float[] cell = { initial };
        // After building, the slider shows the cell and not the settings. A change made elsewhere
        // therefore appears only after controls is called again.
        var slider = new Slider(
                () -> cell[0],
                v -> { cell[0] = v; onVal.accept(v); m.touch(); });
        Rect r = control(row(body, row));
        // The 14-high slider is centred in the 18-high row, 2 below its top.
        slider.setBounds(new Rect(r.x, r.y + (r.h - 14) * 0.5f, r.w, 14));
        return slider;
    }

    private static Widget toggle(Rect body, int row, Model m,
                                 BooleanSupplier get, Consumer<Boolean> set) {
        var toggle = new Toggle(
                get, v -> { set.accept(v); m.touch(); });
        Rect r = control(row(body, row));
        // The toggle is a fixed 30 by 17 switch at the start of the control column, centred
        // vertically in the row.
        toggle.setBounds(new Rect(r.x, r.y + (r.h - 17) * 0.5f, 30, 17));
        return toggle;
    }

    // ── Labels and readouts ───────────────────────────────────────────────────

    /** The label for each row of each tab, in row order. */
    public static String[] labels(Tab tab) {
        // The counts are 6, 8 and 5 rows per tab. On Data, rows 0 to 4 are used, which leaves the
        // space from row 5 down for the channel list.
        return switch (tab) {
            case PROJECTION -> new String[]{ "Style", "Layout", "Motion", "Spin", "Glow", "Shader" };
            case VOLUME -> new String[]{
                    "Width", "Height", "Depth", "Lift", "Depth cue", "Sweep", "Graticule", "Drop lines"
            };
            case DATA -> new String[]{ "Nearby scan", "Channels shown", "Redstone out", "Mode", "Compare" };
        };
    }

    /** The numeric readout beside a row's control, or empty when the row has none. */
    public static String value(Model m, Tab tab, int row) {
        return switch (tab) {
            case PROJECTION -> switch (row) {
                // A spin speed of 1.5 reads "1.50 deg/t", and a glow of 0.8 reads "80%".
                case 3 -> String.format("%.2f deg/t", m.cfg.getSpinSpeed());
                case 4 -> Math.round(m.cfg.getGlow() * 100) + "%";
                default -> "";
            };
            case VOLUME -> switch (row) {
                case 0 -> blocksLabel(m.cfg.getVolumeWidth());
                case 1 -> blocksLabel(m.cfg.getVolumeHeight());
                case 2 -> blocksLabel(m.cfg.getVolumeDepth());
                case 3 -> blocksLabel(m.cfg.getLift());
                case 4 -> Math.round(m.cfg.getDepthCue() * 100) + "%";
                // Sweeps under 0.1 seconds read "off". Otherwise the value is rounded to whole
                // seconds, so 12.4 reads "12s".
                case 5 -> m.cfg.getSweepSeconds() < 0.1f ? "off"
                        : String.format("%.0fs", m.cfg.getSweepSeconds());
                default -> "";
            };
            case DATA -> row == 1 ? String.valueOf(m.cfg.getLaneLimit()) : "";
        };
    }

    private static String blocksLabel(float blocks) {
        // The singular form needs exactly 1, so 1.04 prints as "1.0 blocks".
        return String.format("%.1f", blocks) + (blocks == 1f ? " block" : " blocks");
    }

    // ── Painting ──────────────────────────────────────────────────────────────

    /** Paints the whole console, the live controls included. */
    public static void paint(PanelSurface panel, Model model, Layout layout,
                             List<Widget> controls, float partialTick) {
        // Drawing order matters: the frame fill goes down first, and every region after it paints
        // on top.
        Rect frame = layout.frame();
        Shapes.roundedRect(panel, frame, 12, 0xFF0A0B0E);
        Shapes.roundedRectOutline(panel, frame, 12, 1, 0xFF242932);

        drawHeader(panel, model, layout.header());
        drawRail(panel, model, layout.rail());
        drawBody(panel, model, layout.body(), controls);
        drawPreview(panel, model, layout.preview(), partialTick);
        drawFooter(panel, model, layout.footer());
    }

    private static void drawHeader(PanelSurface p, Model m, Rect r) {
        p.text(m.title, r.x, r.y + 2, 0xFFECEEF2, 1.5f);
        p.text(m.position.isEmpty() ? "" : m.position, r.x, r.y + 15, 0xFF5F6773, 0.75f);

        // Node buffer on the right as a slim bar plus a figure.
        if (m.power >= 0) {
            Rect bar = new Rect(r.right() - 54, r.y + 6, 54, 5);
            Shapes.rect(p, bar.x, bar.y, bar.w, bar.h, 0xFF242932);
            // Under 0.25 the fill is red, under 0.6 it is amber, and otherwise it is green.
            int c = m.power < 0.25f ? 0xFFFF5A47
                    : m.power < 0.6f ? 0xFFFBBF24 : 0xFF34D399;
            // The fill is clamped to 0..1 but the figure is not, so a power of 1.2 shows a full
            // bar and "120% buffer".
            Shapes.rect(p, bar.x, bar.y, bar.w * Math.max(0, Math.min(1, m.power)), bar.h, c);
            p.textRight(Math.round(m.power * 100) + "% buffer", r.right(), r.y + 15, 0xFF5F6773, 0.75f);
        } else {
            p.textRight("creative energy", r.right(), r.y + 8, 0xFF5F6773, 0.75f);
        }
    }

    private static void drawRail(PanelSurface p, Model m, Rect rail) {
        for (int i = 0; i < Tab.values().length; i++) {
            Tab t = Tab.values()[i];
            // The rectangles come from the public tabRect, so click handling can hit the same
            // areas that are drawn here.
            Rect tabRect = tabRect(rail, i);
            boolean active = t == m.tab;
            if (active) {
                Shapes.roundedRect(p, tabRect, 4, 0xFF171A21);
                // The active tab gets a 2-wide accent bar, inset 3 at the top and bottom.
                Shapes.rect(p, tabRect.x, tabRect.y + 3, 2, tabRect.h - 6, 0xFFFF5C90);
            }
            p.text(t.label, tabRect.x + 9, tabRect.y + 6,
                    active ? 0xFFECEEF2 : 0xFF98A0AD, 1f);
        }
    }

    /** Resolves one rail tab's rectangle. */
    public static Rect tabRect(Rect rail, int index) {
        // Tab i sits 24·i below the rail top and is 21 high, which leaves a 3 gap between tabs.
        return new Rect(rail.x, rail.y + index * 24f, rail.w, 21);
    }

    private static void drawBody(PanelSurface p, Model m, Rect body, List<Widget> controls) {
        String[] labels = labels(m.tab);
        for (int i = 0; i < labels.length; i++) {
            Rect row = row(body, i);
            p.text(labels[i], row.x, row.y + 6, 0xFF98A0AD, 1f);
            String v = value(m, m.tab, i);
            if (!v.isEmpty())
                p.textRight(v, control(row).x - 6, row.y + 6, 0xFF5F6773, 0.75f);
        }
        // Widgets draw after the labels, so they appear over the row text.
        for (Widget c : controls)
            c.draw(p);

        if (m.tab == Tab.DATA)
            drawChannels(p, m, new Rect(body.x, row(body, 5).y + 6, body.w,
                    body.bottom() - row(body, 5).y - 6));
    }

    private static void drawChannels(PanelSurface p, Model m, Rect area) {
        // The 1-high divider is drawn 4 above the channel area.
        Shapes.rect(p, area.x, area.y - 4, area.w, 1, 0xFF242932);
        if (m.channels.isEmpty()) {
            p.text("no channels yet", area.x, area.y + 4, 0xFF5F6773, 0.75f);
            p.text("link a source, or switch the nearby scan on", area.x, area.y + 14,
                    0xFF5F6773, 0.75f);
            return;
        }
        // Each channel row takes 14, and only whole rows are listed. A 100-high area fits 7, and
        // when channels overflow the last row is kept for the count, so 10 channels show 6 rows
        // plus "+4 more".
        int fit = Math.min(m.channels.size(), (int) (area.h / 14));
        if (m.channels.size() > fit)
            fit = Math.max(0, fit - 1);
        for (int i = 0; i < fit; i++) {
            Channel c = m.channels.get(i);
            Rect row = channelRect(area, i);
            boolean hidden = m.isHidden(c.id());
            // The channel matching the settings' focus id gets a highlight that extends 2 beyond
            // the row on each side.
            boolean focus = c.id().equals(m.cfg.getFocusChannelId());

            if (focus) {
                Shapes.roundedRect(p, new Rect(row.x - 2, row.y, row.w + 4, row.h), 4, 0xFF171A21);
            }
            // A hidden channel keeps its row but greys out its dot and label.
            int tone = hidden ? 0xFF323844 : Tokens.seriesFor(c.id());
            Shapes.circle(p, row.x + 4, row.centerY(), 3, tone);
            p.text(c.label(), row.x + 12, row.y + 2, hidden ? 0xFF5F6773 : 0xFF98A0AD, 0.75f);
            // A channel that is not live shows "stale" in amber instead of its value.
            p.textRight(c.live() ? c.value() : "stale", row.right(), row.y + 2,
                    c.live() ? 0xFF98A0AD : 0xFFFBBF24, 0.75f);
        }
        if (m.channels.size() > fit)
            p.text("+" + (m.channels.size() - fit) + " more", area.x, area.bottom() - 9,
                    0xFF5F6773, 0.75f);
    }

    /** Resolves the rectangle of one channel row in the channel area. */
    public static Rect channelRect(Rect area, int index) {
        // Row i starts 2 + 14·i below the area top and is 12 high.
        return new Rect(area.x, area.y + 2 + index * 14f, area.w, 12);
    }

    /** The channel area for the Data tab, or {@link Rect#EMPTY} on other tabs. */
    public static Rect channelList(Layout layout, Model m) {
        // Returning EMPTY on the other tabs keeps channel clicks from landing outside the Data
        // tab.
        if (m.tab != Tab.DATA) return Rect.EMPTY;
        Rect body = layout.body();
        return new Rect(body.x, row(body, 5).y + 6, body.w, body.bottom() - row(body, 5).y - 6);
    }

    private static void drawPreview(PanelSurface p, Model m, Rect area, float partialTick) {
        Shapes.roundedRect(p, area, 8, 0xFF07090C);
        Shapes.roundedRectOutline(p, area, 8, 1, 0xFF242932);

        // Clipping keeps the projection inside the preview box. unclip must follow every clip,
        // even when there is no preview program.
        p.clip(area);
        HoloMk3Settings look = m.cfg;
        // The camera scales with the largest volume extent, so any volume shape stays in frame.
        float span = Math.max(look.getVolumeWidth(),
                Math.max(look.getVolumeHeight(), look.getVolumeDepth()));
        Vector3f target = new Vector3f(0, look.getVolumeHeight() * 0.5f, 0);
        // The view angle is -26 degrees plus 12 times partialTick. Values of 0 and 1 give -26 and
        // -14 degrees.
        double spin = Math.toRadians(-26.0 + partialTick * 12.0);
        // The eye circles at span·3.05·0.92 horizontally and sits 0.36·span above the target,
        // which is at half the volume height. A span of 4 gives a radius of about 11.2 and a
        // height of volumeHeight/2 + 1.44.
        float orbit = span * 3.05f;
        Vector3f eye = new Vector3f(
                (float) Math.sin(spin) * orbit * 0.92f,
                target.y + span * 0.36f,
                (float) Math.cos(spin) * orbit * 0.92f);

        ScreenHoloSink sink = new ScreenHoloSink(p, area, eye, target, 46f);
        if (m.preview != null) {
            HoloPainter.paint(sink, m.preview, look, partialTick);
            // Solids collected by the sink are flushed only after the whole program has been
            // painted into it.
            sink.flushSolids();
        }
        p.unclip();

        // The caption is drawn after unclip, so it is not cut by the preview clip.
        p.text(look.getStyle().getDisplayName() + " / " + look.getLayout().getDisplayName(),
                area.x + 6, area.bottom() - 12, 0xFF5F6773, 0.75f);
    }

    private static void drawFooter(PanelSurface p, Model m, Rect footer) {
        // This reflects Model.dirty, which every control edit sets through touch.
        String status = m.dirty ? "unsaved" : "saved";
        p.text("sneak-right-click the block to step the style", footer.x, footer.y + 3,
                0xFF5F6773, 0.75f);
        p.textRight(status, footer.right(), footer.y + 3,
                m.dirty ? 0xFFFBBF24 : 0xFF5F6773, 0.75f);
    }
}
