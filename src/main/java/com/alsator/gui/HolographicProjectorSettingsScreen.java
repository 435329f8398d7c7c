/*
 * Client-side settings screen for a holographic projector: a centered card with five tabs whose
 * controls edit the projector's hologram settings and its redstone and scan options in place.
 * Every control callback ends in apply(), which writes the settings back to the block entity,
 * sends the full configuration to the server in one packet and marks the projector dirty for
 * ProjectorTextureManager. The component list is rebuilt from scratch whenever the tab, the
 * alignment, the redstone toggle or the channel scroll changes, so rebuild() needs the geometry
 * computed in init(). Header, tabs, content and footer are drawn inside a pose moved by the intro
 * animation. Input handlers walk the same component list, while the tab strip and the close cross
 * are hit-tested directly.
 */
package com.alsator.gui;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.HologramSettings;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.gui.holo.HoloComponent;
import com.alsator.gui.holo.HoloUi;
import com.alsator.gui.holo.HoloWidgets;
import com.alsator.network.HologramConfigPacket;
import com.alsator.power.FeConsumer;
import com.alsator.power.client.FeStatusWidget;
import com.alsator.renderer.HologramDisplayMode;
import com.alsator.renderer.ProjectorTextureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holographic Projector settings. A tabbed card: the active tab is marked by
 * a sliding indicator and every tab swap slides the new controls in from
 * beneath.
 */
@OnlyIn(Dist.CLIENT)
public class HolographicProjectorSettingsScreen extends Screen {

    /**
     * Tab labels in display order. The index into this array is the value of tab, and it selects
     * both the builder in rebuild() and the captions in renderContent().
     */
    private static final String[] TABS = { "Display", "Layout", "Signal", "Data", "Channels" };
    /**
     * Display modes offered by the Style segmented control, in button order. currentModeIndex()
     * maps the stored mode back to a position here, so a mode not listed shows as the first
     * button.
     */
    private static final HologramDisplayMode[] MODES = {
            HologramDisplayMode.LINE_3D, HologramDisplayMode.BAR_3D, HologramDisplayMode.GAUGE_3D };

    /**
     * Height of the optional energy card drawn below the main card. init() adds it plus an 8px gap
     * when centering the stack, and renderFeCard() uses the same gap.
     */
    private static final int FE_CARD_H = 46;
    /**
     * Fixed height of each channel row, so the list height and the scroll range are multiples of
     * it.
     */
    private static final int CHANNEL_ROW_H = 22;

    private final HolographicProjectorBE projector;
    /**
     * Settings object taken from the projector once and edited directly by the controls; apply()
     * writes it back and serializes it.
     */
    private final HologramSettings settings;
    /**
     * Widgets for the current tab followed by the Done button. Rendering, clicks and keys all walk
     * this list in order, so the first component that claims an event wins.
     */
    private final List<HoloComponent> components = new ArrayList<>();

    /**
     * Index of the active tab, from 0 to TABS.length - 1. It starts at 0, so the screen opens on
     * Display.
     */
    private int tab;

    // Card geometry, fixed at init. channelScroll offsets the channel list
    // when it outgrows the card.
    private int cardX, cardY, cardW, cardH, contentY, contentH;
    /**
     * channelContentH is the total height of all channel rows, set by buildChannels().
     * channelScroll stays between 0 and channelContentH minus the visible height, and is reset to
     * 0 on every tab change.
     */
    private int channelScroll, channelContentH;

    // Motion.
    private final HoloUi.Anim intro = new HoloUi.Anim(0f, 240);
    /**
     * Position and width of the tab underline. They are snapped at init and retargeted every frame
     * by renderTabs(), so a tab change glides instead of jumping.
     */
    private final HoloUi.Anim indicatorX = new HoloUi.Anim(0f, 260);
    private final HoloUi.Anim indicatorW = new HoloUi.Anim(0f, 260);
    /** Content re-enters on every tab change. */
    private final HoloUi.Anim contentIn = new HoloUi.Anim(1f, 200);

    /**
     * Only reads the projector's settings here; the layout waits for init(), which is when width,
     * height and font are set.
     */
    public HolographicProjectorSettingsScreen(HolographicProjectorBE projector) {
        super(Component.translatable("gui.create_stats.holographic_projector.title"));
        this.projector = projector;
        this.settings = projector.getHologramSettings();
    }

    @Override
    protected void init() {
        super.init();
        // Card size follows the window with a 20px margin on each side, within fixed bounds. A
        // 400×300 window gives cardW = clamp(360, 288, 340) = 340 and cardH = clamp(260, 176, 248)
        // = 248.
        cardW = Mth.clamp(width - 40, 288, 340);
        cardH = Mth.clamp(height - 40, 176, 248);

        boolean feCard = FeStatusWidget.height(projector.feConsumer()) > 0;
        // The main card and the energy card are centered together. With a 248px card plus an
        // energy card in a 300px window, stackH is 302 and (300 - 302) / 2 is -1, so Math.max
        // keeps cardY at 8 and the card never starts off screen.
        int stackH = cardH + (feCard ? FE_CARD_H + 8 : 0);
        cardX = (width - cardW) / 2;
        cardY = Math.max(8, (height - stackH) / 2);

        // Header (44) + tab strip (24) above the content; footer (34) below.
        contentY = cardY + 44 + 24;
        // Height left for controls: a 248px card leaves 146px, and the channel list shows 8px less
        // than that.
        contentH = cardH - 44 - 24 - 34;

        // Snapping to 0 and then targeting 1 replays the intro from fully hidden every time init
        // runs, including after a window resize.
        intro.snap(0f);
        intro.target(1f);

        // rebuild() places widgets using the geometry above, and snapIndicator() puts the
        // underline on the current tab without animating.
        rebuild();
        snapIndicator();
    }

    // Narrow cards tighten their tab gaps rather than letting labels run off
    // the right edge.
    private int tabGap() {
        int total = 0;
        for (String t : TABS) total += font.width(t);
        int free = cardW - 32;
        // Tries gaps from 22 down to 8 in steps of 2 and returns the widest one that fits. If the
        // labels total 200px on a 288px card, free is 256: gap 22 needs 288, 20 needs 280, 18
        // needs 272, 16 needs 264, and 14 needs 256, so 14 is chosen.
        for (int gap = 22; gap > 6; gap -= 2) {
            if (total + gap * (TABS.length - 1) <= free) return gap;
        }
        // Returns 6 even if the labels still overflow at that gap.
        return 6;
    }

    /**
     * Left edge of a tab label, using the same start and gap as renderTabs() and mouseClicked().
     * All three must stay in step, or the underline and the click areas drift away from the
     * labels.
     */
    private int tabX(int index) {
        int x = cardX + 16;
        int gap = tabGap();
        for (int i = 0; i < index; i++) x += font.width(TABS[i]) + gap;
        return x;
    }

    private void snapIndicator() {
        // The underline reaches 2px past each side of the label, matching the 2px slack of the tab
        // hit area.
        indicatorX.snap(tabX(tab) - 2);
        indicatorW.snap(font.width(TABS[tab]) + 4);
    }

    private void selectTab(int index) {
        // Clicking the active tab does nothing, so its controls don't replay their entry
        // animation.
        if (index == tab) return;
        tab = index;
        // Scroll belongs to the channel list only, so returning to Channels starts at the top.
        channelScroll = 0;
        contentIn.snap(0f);
        contentIn.target(1f);
        rebuild();
    }

    // ---- Components ----------------------------------------------------

    private void rebuild() {
        // Every old widget is told to lose focus before the list is cleared, the same step
        // onClose() takes.
        for (HoloComponent c : components) c.loseFocus();
        components.clear();

        int x = cardX + 16;
        int inner = cardW - 32;
        // Width of each of two side-by-side controls with an 8px gutter. On a 340px card, inner is
        // 308 and half is 150.
        int half = (inner - 8) / 2;

        switch (tab) {
            case 0 -> buildDisplay(x, inner, half);
            case 1 -> buildLayout(x, inner, half);
            case 2 -> buildSignal(x, inner);
            case 3 -> buildData(x, inner);
            // Channels is the default branch, so any tab value beyond 3 builds the channel list.
            default -> buildChannels(x, inner);
        }

        // Footer action, anchored to the card rather than the content.
        int doneX = cardX + cardW - 16 - 76;
        // Added after the tab's controls, so it is drawn last and is offered clicks and keys last.
        components.add(new HoloWidgets.Button("Done", true, this::onClose)
                .bounds(doneX, cardY + cardH - 28, 76, 22));
    }

    private void buildDisplay(int x, int inner, int half) {
        int y = contentY;
        components.add(new HoloWidgets.Segmented(() -> new String[] { "Line", "Bar", "Gauge" },
                () -> currentModeIndex(), i -> {
                    // Clamping keeps an out-of-range segment index from throwing. The theme,
                    // alignment and time-range handlers below use the same pattern.
                    settings.setDisplayMode(MODES[Mth.clamp(i, 0, MODES.length - 1)]);
                    apply();
                }).bounds(x, y + 24, inner, 22));

        // Swatch colours are read from the theme enum in declaration order. Swatch i therefore
        // maps to themes[i], and the selected swatch is the current theme's ordinal.
        DisplayTheme[] themes = DisplayTheme.values();
        int[] bgs = new int[themes.length];
        int[] accents = new int[themes.length];
        for (int i = 0; i < themes.length; i++) {
            bgs[i] = themes[i].graphBg;
            accents[i] = themes[i].accent;
        }
        components.add(new HoloWidgets.Swatches(bgs, accents, () -> settings.getDisplayTheme().ordinal(),
                i -> {
                    settings.setDisplayTheme(themes[Mth.clamp(i, 0, themes.length - 1)]);
                    apply();
                }).bounds(x, y + 70, inner, 22));

        // Grid and Labels share one row, each taking half the inner width.
        components.add(new HoloWidgets.Toggle("Grid", settings::isShowGrid, v -> {
            settings.setShowGrid(v);
            apply();
        }).bounds(x, y + 104, half, 22));
        components.add(new HoloWidgets.Toggle("Labels", settings::isShowLabels, v -> {
            settings.setShowLabels(v);
            apply();
        }).bounds(x + half + 8, y + 104, half, 22));
    }

    private void buildLayout(int x, int inner, int half) {
        int y = contentY;
        // The three labels are matched to Alignment by ordinal, so they must stay in the enum's
        // declaration order.
        components.add(new HoloWidgets.Segmented(() -> new String[] { "Fixed", "Face me", "Spin" },
                () -> settings.getAlignment().ordinal(), i -> {
                    settings.setAlignment(HologramSettings.Alignment.values()[
                            Mth.clamp(i, 0, HologramSettings.Alignment.values().length - 1)]);
                    apply();
                    // Spin speed is only enabled for SPIN; rebuild to refresh it.
                    rebuild();
                }).bounds(x, y + 24, inner, 22));

        // Glow runs from 0 to 1 in tenths and is shown as a percentage, so 0.7 reads 70%.
        components.add(new HoloWidgets.Slider("Glow", 0, 1, 0.1,
                settings::getGlowIntensity, v -> {
                    settings.setGlowIntensity(v.floatValue());
                    apply();
                }, () -> String.format(Locale.ROOT, "%.0f%%", settings.getGlowIntensity() * 100))
                .bounds(x, y + 54, inner, 20));

        HoloWidgets.Slider spin = new HoloWidgets.Slider("Spin speed", 0.3, 3.0, 0.3,
                settings::getRotationSpeed, v -> {
                    settings.setRotationSpeed(v.floatValue());
                    apply();
                }, () -> String.format(Locale.ROOT, "%.1f deg/t", settings.getRotationSpeed()));
        // The slider is built for every alignment but is enabled only for SPIN. The alignment
        // callback rebuilds the tab so that this flag is recomputed.
        spin.enabled = settings.getAlignment() == HologramSettings.Alignment.SPIN;
        components.add(spin.bounds(x, y + 79, inner, 20));

        // Size limit chip beside the "Size" caption (y+104); steppers below (y+116).
        components.add(new HoloWidgets.Chip(
                () -> settings.isSizeUnlocked() ? "Max 32" : "Max 16",
                settings::isSizeUnlocked,
                () -> {
                    // Flipping the limit changes the chip label, and apply() persists it. The
                    // steppers' upper bound is read into max below whenever the tab is built.
                    settings.setSizeUnlocked(!settings.isSizeUnlocked());
                    apply();
                    // Rebuild so the steppers pick up the new upper bound.
                    rebuild();
                })
                .bounds(x + inner - 58, y + 102, 58, 14));

        // Upper bound for both steppers: 32 when the size limit is unlocked, otherwise 16. The
        // lower bound is always 1.
        int max = settings.isSizeUnlocked() ? 32 : 16;
        components.add(new HoloWidgets.Stepper("Width", settings::getHologramWidth, v -> {
            settings.setHologramWidth(v);
            apply();
        }, 1, max).bounds(x, y + 116, half, 22));
        components.add(new HoloWidgets.Stepper("Height", settings::getHologramHeight, v -> {
            settings.setHologramHeight(v);
            apply();
        }, 1, max).bounds(x + half + 8, y + 116, half, 22));
    }

    private void buildSignal(int x, int inner) {
        int y = contentY;
        // Redstone options live on the projector rather than in settings, but apply() sends them
        // in the same packet.
        components.add(new HoloWidgets.Toggle("Redstone output", projector::isRedstoneEnabled, v -> {
            projector.setRedstoneEnabled(v);
            apply();
            rebuild(); // everything below depends on it
        }).bounds(x, y + 12, inner, 22));

        // Read once per build. Every control below is disabled while output is off, and the
        // toggle's rebuild refreshes their state.
        boolean on = projector.isRedstoneEnabled();

        // Shows the stored channel by its label and steps through None and the active channels
        // using cycleRedstoneChannel().
        HoloWidgets.Picker picker = new HoloWidgets.Picker("Channel", this::redstoneChannelLabel,
                this::cycleRedstoneChannel);
        picker.enabled = on;
        components.add(picker.bounds(x, y + 42, inner, 22));

        HoloWidgets.Segmented mode = new HoloWidgets.Segmented(
                () -> new String[] { "Binary", "Proportional" },
                projector::getRedstoneMode, i -> {
                    projector.setRedstoneMode(i);
                    apply();
                });
        mode.enabled = on;
        components.add(mode.bounds(x, y + 72, inner, 22));

        // The threshold field takes all but 116px of the row. The Above/Below button fills the
        // rest after an 8px gap, which makes it 108px wide.
        int fieldW = inner - 116;
        HoloWidgets.NumberField threshold = new HoloWidgets.NumberField("Threshold",
                () -> formatThreshold(projector.getRedstoneThreshold()), v -> {
                    projector.setRedstoneThreshold(v);
                    apply();
                });
        threshold.enabled = on;
        components.add(threshold.bounds(x, y + 102, fieldW, 22));

        // Each click flips the projector's stored above flag. The label reads Above when the flag
        // is set and Below otherwise.
        HoloWidgets.Button invert = new HoloWidgets.Button(
                () -> projector.isRedstoneAbove() ? "Above" : "Below", false, () -> {
                    projector.setRedstoneAbove(!projector.isRedstoneAbove());
                    apply();
                });
        invert.enabled = on;
        components.add(invert.bounds(x + fieldW + 8, y + 102, inner - fieldW - 8, 22));
    }

    private void buildData(int x, int inner) {
        int y = contentY;
        // Segment labels come from the time-range enum, so segment i is ranges[i] and the current
        // ordinal selects the lit segment.
        StatsDisplaySettings.TimeRange[] ranges = StatsDisplaySettings.TimeRange.values();
        String[] names = new String[ranges.length];
        for (int i = 0; i < ranges.length; i++) names[i] = ranges[i].getDisplayName();

        components.add(new HoloWidgets.Segmented(() -> names, () -> settings.getTimeRange().ordinal(), i -> {
            settings.setTimeRange(ranges[Mth.clamp(i, 0, ranges.length - 1)]);
            apply();
        }).bounds(x, y + 24, inner, 22));

        // Stored and adjusted in ticks; the label shows seconds.
        components.add(new HoloWidgets.Slider("Page dwell", 20, 200, 20,
                () -> (double) settings.getCycleInterval(),
                v -> {
                    // Rounded to whole ticks. The slider runs from 20 to 200 in steps of 20, so 60
                    // ticks shows 3.0s and the full range covers 1s to 10s.
                    settings.setCycleInterval((int) Math.round(v));
                    apply();
                }, () -> String.format(Locale.ROOT, "%.1fs", settings.getCycleInterval() / 20f))
                .bounds(x, y + 56, inner, 20));

        components.add(new HoloWidgets.Toggle("Scan nearby blocks", projector::isScanEnabled, v -> {
            projector.setScanEnabled(v);
            apply();
        }).bounds(x, y + 84, inner, 22));
    }

    private void buildChannels(int x, int inner) {
        // Rows are recreated on every rebuild, including each scroll step, at positions already
        // offset by channelScroll.
        List<HolographicProjectorBE.DataChannel> active = projector.getActiveChannels();
        channelContentH = active.size() * CHANNEL_ROW_H;

        int viewH = contentH - 8;
        // Re-clamped here because the channel count can shrink between rebuilds. With 10 channels
        // (220px) and a 138px view, the scroll stays within 0 to 82.
        channelScroll = Mth.clamp(channelScroll, 0, Math.max(0, channelContentH - viewH));

        // Reserve the rail only when it exists; otherwise the rows keep the
        // full card width.
        int rowW = channelContentH > viewH ? inner - 6 : inner;

        // Rows start 4px below the content top and move up by the scroll offset. Rows outside the
        // view are still built, and the scissor in renderContent() hides them.
        int y = contentY + 4 - channelScroll;
        for (HolographicProjectorBE.DataChannel ch : active) {
            // The id is captured for each row, so its visibility and toggle lambdas keep referring
            // to this channel.
            String id = ch.getId();
            components.add(new HoloWidgets.ChannelRow(
                    ch.getLabel(),
                    () -> ch.getStore().getMetricType().formatValue(ch.getStore().getLatestValue()),
                    () -> !settings.getHiddenChannelIds().contains(id),
                    () -> {
                        // remove() returns false only when the id was not hidden, and only then is
                        // it added, so each click flips the row between shown and hidden.
                        if (!settings.getHiddenChannelIds().remove(id)) settings.getHiddenChannelIds().add(id);
                        apply();
                    }).bounds(x, y, rowW, CHANNEL_ROW_H));
            y += CHANNEL_ROW_H;
        }
    }

    // ---- State helpers -------------------------------------------------

    private int currentModeIndex() {
        // Compared by identity against MODES; a mode not listed falls back to index 0.
        HologramDisplayMode mode = settings.getDisplayMode();
        for (int i = 0; i < MODES.length; i++) if (MODES[i] == mode) return i;
        return 0;
    }

    /**
     * Whole numbers print without decimals, anything else with one.
     */
    private static String formatThreshold(float v) {
        // 5.0 prints as 5 and 2.5 as 2.5. Locale.ROOT keeps the decimal separator a dot whatever
        // the client language.
        return v == (int) v ? String.valueOf((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    private String redstoneChannelLabel() {
        String id = projector.getRedstoneChannelId();
        // A null or empty id means no channel is selected; cycleRedstoneChannel() stores an empty
        // string for None.
        if (id == null || id.isEmpty()) return "None";
        for (HolographicProjectorBE.DataChannel ch : projector.getActiveChannels()) {
            if (ch.getId().equals(id)) return ch.getLabel();
        }
        return id; // saved id no longer active—show what is stored
    }

    /**
     * Steps through "None, then each active channel". A stored id that is no
     * longer active counts as None.
     */
    private void cycleRedstoneChannel(int dir) {
        List<HolographicProjectorBE.DataChannel> active = projector.getActiveChannels();
        // With no active channels there is nothing to step to, so the stored id is left unchanged.
        if (active.isEmpty()) return;

        // Index -1 stands for None so the wrap-around needs no special case.
        String current = projector.getRedstoneChannelId();
        int index = -1;
        for (int i = 0; i < active.size(); i++) {
            if (active.get(i).getId().equals(current)) {
                index = i;
                break;
            }
        }
        // The +1 shifts None to slot 0, so floorMod wraps over size + 1 slots. With three
        // channels: None and dir 1 gives floorMod(1, 4) - 1 = 0, the first channel; channel 2 and
        // dir 1 gives floorMod(4, 4) - 1 = -1, None; None and dir -1 gives floorMod(-1, 4) - 1 =
        // 2, the last channel.
        int next = Math.floorMod(index + 1 + dir, active.size() + 1) - 1;
        projector.setRedstoneChannelId(next < 0 ? "" : active.get(next).getId());
        apply();
    }

    private void apply() {
        // Every control calls this after each change. The whole configuration, not just the
        // changed field, is written to the block entity and sent to the server for the projector's
        // position.
        projector.setHologramSettings(settings);
        PacketDistributor.sendToServer(new HologramConfigPacket(projector.getBlockPos(),
                settings.save(),
                projector.isRedstoneEnabled(),
                projector.getRedstoneChannelId(),
                projector.getRedstoneThreshold(),
                projector.isRedstoneAbove(),
                projector.getRedstoneMode(),
                projector.isScanEnabled()));
        ProjectorTextureManager.markDirty(projector.getBlockPos());
    }

    // ---- Rendering -----------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The full-screen backdrop fades with the intro value, so it appears together with the
        // card.
        graphics.fill(0, 0, width, height, HoloUi.fade(0xB405070A, intro.value()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        float a = intro.value();

        // The whole card settles upward as it appears, by up to 8px.
        int lift = Math.round((1f - a) * 8);
        // Header, tabs, content and footer share this translation. The energy card is drawn after
        // popPose, so it does not move.
        graphics.pose().pushPose();
        graphics.pose().translate(0, lift, 0);
        HoloUi.roundFrame(graphics, cardX, cardY, cardW, cardH, 6, HoloUi.fade(0xFF232C33, a), HoloUi.fade(0xF20E1216, a));

        renderHeader(graphics, mouseX, mouseY, a);
        renderTabs(graphics, mouseX, mouseY, a);

        // Content re-enters on its own curve with ~6px of travel.
        float ca = a * contentIn.value();
        // Content alpha is the intro value multiplied by the tab curve, so it is hidden while
        // either is at 0. Halfway through a tab change, with the intro finished, ca is 0.5 and the
        // slide is 3px.
        int slide = Math.round((1f - contentIn.value()) * 6);
        graphics.pose().pushPose();
        graphics.pose().translate(0, slide, 0);
        // The mouse Y passed down is shifted back by both translations, so widget hover matches
        // where the widgets are drawn.
        renderContent(graphics, mouseX, mouseY - slide - lift, ca);
        graphics.pose().popPose();

        renderFooter(graphics, mouseX, mouseY, a);
        graphics.pose().popPose();

        renderFeCard(graphics, a);
    }

    private void renderHeader(GuiGraphics graphics, int mouseX, int mouseY, float a) {
        int x = cardX + 16;
        HoloUi.text(graphics, font, "Holographic Projector", x, cardY + 14, HoloUi.fade(0xFFE6EEF2, a), true);

        // Status as one quiet line.
        int channels = projector.getActiveChannels().size();
        // Example of the status line: 16×9 · 1 channel · live. The channel word switches between
        // singular and plural by count.
        String status = settings.getHologramWidth() + "×" + settings.getHologramHeight()
                + "  ·  " + channels + (channels == 1 ? " channel" : " channels")
                + "  ·  " + (projector.hasData() ? "live" : "no data");
        HoloUi.text(graphics, font, status, x, cardY + 26, HoloUi.fade(0xFF5E6A72, a), false);

        // Close: an X drawn pixel by pixel at the right.
        int bx = cardX + cardW - 16 - 7, by = cardY + 15;
        // The 7px cross has 3px of slack on each side, and mouseClicked() tests the same box to
        // close the screen.
        boolean hot = mouseX >= bx - 3 && mouseX < bx + 10 && mouseY >= by - 3 && mouseY < by + 10;
        int c = HoloUi.fade(hot ? 0xFFE6EEF2 : 0xFF5E6A72, a);
        for (int i = 0; i < 7; i++) {
            graphics.fill(bx + i, by + i, bx + i + 1, by + i + 1, c);
            // Draws two diagonals, one pixel per row: the first runs from top-left to
            // bottom-right, and the second mirrors it.
            graphics.fill(bx + 6 - i, by + i, bx + 7 - i, by + i + 1, c);
        }

        HoloUi.hLine(graphics, x, cardY + 44 - 1, cardW - 32, HoloUi.fade(0xFF192026, a));
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY, float a) {
        int gap = tabGap();
        int y = cardY + 44;
        int x = cardX + 16;
        for (int i = 0; i < TABS.length; i++) {
            int w = font.width(TABS[i]);
            boolean on = i == tab;
            // The hit area matches mouseClicked(): the label plus 2px on each side, over the
            // strip's full 24px height.
            boolean hot = mouseX >= x - 2 && mouseX < x + w + 2 && mouseY >= y && mouseY < y + 24;
            int col = on ? 0xFFE6EEF2 : hot ? 0xFF9AA9B2 : 0xFF5E6A72;
            HoloUi.text(graphics, font, TABS[i], x, y + 8, HoloUi.fade(col, a), on);
            x += w + gap;
        }

        // The indicator glides between tabs instead of hopping.
        indicatorX.target(tabX(tab) - 2);
        indicatorW.target(font.width(TABS[tab]) + 4);
        int ix = Math.round(indicatorX.value());
        HoloUi.roundRect(graphics, ix, contentY - 3, Math.round(indicatorW.value()), 2, 1, HoloUi.fade(0xFF48D6E8, a));

        HoloUi.hLine(graphics, cardX + 16, contentY - 1, cardW - 32, HoloUi.fade(0xFF192026, a));
    }

    private void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float ca) {
        int x = cardX + 16;
        int inner = cardW - 32;

        // Captions belong to the tab, not to one control.
        switch (tab) {
            case 0 -> {
                caption(graphics, "Style", x, contentY + 12, ca);
                caption(graphics, "Theme", x, contentY + 58, ca);
                // Name the current theme beside the swatches.
                HoloUi.textRight(graphics, font, settings.getDisplayTheme().getDisplayName(),
                        x + inner, contentY + 58, HoloUi.fade(0xFF9AA9B2, ca), false);
            }
            case 1 -> {
                caption(graphics, "Projection", x, contentY + 12, ca);
                caption(graphics, "Size", x, contentY + 104, ca);
            }
            case 3 -> {
                caption(graphics, "Window", x, contentY + 12, ca);
                HoloUi.text(graphics, font, "Reads gauges and tanks within 5 blocks.",
                        x, contentY + 114, HoloUi.fade(0xFF5E6A72, ca), false);
            }
            case 4 -> {
                // The Done button is always present, so a size of one or less means no channel
                // rows were built.
                if (components.size() <= 1) {
                    HoloUi.textCenter(graphics, font, "No channels yet", cardX + cardW / 2,
                            contentY + contentH / 2 - 4, HoloUi.fade(0xFF5E6A72, ca), false);
                    HoloUi.textCenter(graphics, font, "Connect a Display Link or enable scanning",
                            cardX + cardW / 2, contentY + contentH / 2 + 8, HoloUi.fade(0xFF5E6A72, ca * 0.7f), false);
                }
            }
            default -> {}
        }

        // Only the channels tab scrolls, so only it is clipped.
        boolean clip = tab == 4;
        // The scissor limits drawing to the content band, so scrolled rows don't spill over the
        // tab strip or the footer.
        if (clip) graphics.enableScissor(cardX, contentY, cardX + cardW, contentY + contentH);
        // Each widget's update() runs before its render() every frame, using the shifted mouse
        // position.
        for (HoloComponent c : components) {
            c.update(mouseX, mouseY);
            // Disabled widgets are drawn at 45% of the content alpha.
            c.render(graphics, font, mouseX, mouseY, c.enabled ? ca : ca * 0.45f);
        }
        if (clip) {
            graphics.disableScissor();
            int viewH = contentH - 8;
            if (channelContentH > viewH) {
                // A 2px rail flush with the card's right padding, thumb
                // positioned by scroll fraction.
                int rail = cardX + cardW - 16 - 2;
                HoloUi.roundRect(graphics, rail, contentY + 4, 2, viewH, 1, HoloUi.fade(0xFF192026, ca));
                // Thumb height is proportional to the visible share, with a 12px minimum. A 138px
                // view over 220px of rows gives 86px, leaving 52px of travel, so at scroll 41 of
                // 82 the thumb sits 26px down.
                int thumbH = Math.max(12, viewH * viewH / channelContentH);
                int travel = viewH - thumbH;
                int thumbY = contentY + 4
                        + travel * channelScroll / Math.max(1, channelContentH - viewH);
                HoloUi.roundRect(graphics, rail, thumbY, 2, thumbH, 1, HoloUi.fade(0xFF232C33, ca));
            }
        }
    }

    private void caption(GuiGraphics graphics, String text, int x, int y, float a) {
        HoloUi.text(graphics, font, text, x, y, HoloUi.fade(0xFF5E6A72, a), false);
    }

    private void renderFooter(GuiGraphics graphics, int mouseX, int mouseY, float a) {
        HoloUi.hLine(graphics, cardX + 16, cardY + cardH - 34, cardW - 32, HoloUi.fade(0xFF192026, a));
        HoloUi.text(graphics, font, "Esc to close", cardX + 16, cardY + cardH - 21,
                HoloUi.fade(0xFF5E6A72, a), false);
    }

    private void renderFeCard(GuiGraphics graphics, float a) {
        FeConsumer fe = projector.feConsumer();
        // Drawn only when the widget reports a positive height, the same test init() uses to
        // reserve space.
        if (FeStatusWidget.height(fe) <= 0) return;
        // Placed 8px below the main card, matching the gap init() reserved.
        int y2 = cardY + cardH + 8;
        HoloUi.roundFrame(graphics, cardX, y2, cardW, FE_CARD_H, 6, HoloUi.fade(0xFF232C33, a), HoloUi.fade(0xF20E1216, a));
        FeStatusWidget.draw(graphics, font, cardX + 16, y2 + 8, cardW - 32, fe);
    }

    // ---- Input ---------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tab strip first: tabs are not part of the component list.
        int ty = cardY + 44;
        // Tabs use the same left edge, gap and 2px slack as renderTabs(), so a click lands on the
        // tab drawn under it.
        if (mouseY >= ty && mouseY < ty + 24) {
            int gap = tabGap();
            int x = cardX + 16;
            for (int i = 0; i < TABS.length; i++) {
                int w = font.width(TABS[i]);
                if (mouseX >= x - 2 && mouseX < x + w + 2) {
                    selectTab(i);
                    return true;
                }
                x += w + gap;
            }
        }

        // Same box as the hover test in renderHeader().
        int bx = cardX + cardW - 16 - 7, by = cardY + 15;
        if (mouseX >= bx - 3 && mouseX < bx + 10 && mouseY >= by - 3 && mouseY < by + 10) {
            onClose();
            return true;
        }

        // Channel rows scrolled out of the viewport must not take clicks.
        boolean inContent = mouseY >= contentY && mouseY < contentY + contentH;

        for (HoloComponent c : components) {
            // Only channel rows are filtered. The Done button below the content band still takes
            // clicks.
            if (tab == 4 && c instanceof HoloWidgets.ChannelRow && !inContent) continue;
            if (c.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The loop stops at the first component that reports handling the drag.
        for (HoloComponent c : components) if (c.mouseDragged(mouseX, mouseY, button)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Every component receives the release, not just the first, so any widget in the middle of
        // a drag sees it.
        for (HoloComponent c : components) c.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int viewH = contentH - 8;
        if (tab == 4 && channelContentH > viewH) {
            int max = channelContentH - viewH;
            // A scroll of 1.0 moves the list 16px, and scrolling up lowers the offset. The list is
            // rebuilt only when the clamped value changes, because row positions are fixed at
            // build time.
            int next = Mth.clamp(channelScroll - (int) (scrollY * 16), 0, max);
            if (next != channelScroll) {
                channelScroll = next;
                rebuild();
            }
            // Claim the scroll while the channel list can scroll.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A component that claims a key keeps it from Screen's default handling; characters below
        // follow the same rule.
        for (HoloComponent c : components) {
            if (c.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        for (HoloComponent c : components) {
            if (c.charTyped(codePoint, modifiers)) return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // Release focus from every component before closing.
        for (HoloComponent c : components) c.loseFocus();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
