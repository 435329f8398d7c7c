/*
 * Builds and draws the client-side configuration screen for a stats display panel. It lets the
 * player change the panel's shared display settings, per-channel alert rules and redstone output.
 * init lays out every widget in a content-space column and converts each row to screen coordinates
 * through screenY and the current scrollOffset. Toggling a section, switching tier or scrolling
 * the wheel calls rebuildWidgets, so init runs again from scratch. Presses change the settings
 * object, a channel or the panel in place, then push the change to the server through apply,
 * applyAlert or applyRedstone. render paints the frame, header, rail, hero deck and footer, then
 * the widgets, then repaints every visible Button in the brass style on top.
 */
package com.alsator.gui;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.ClientScreenHelper;
import com.alsator.display.InstrumentDensityPreset;
import com.alsator.display.InstrumentEffectPreset;
import com.alsator.display.InstrumentStyleFamily;
import com.alsator.display.MetricContract;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.power.client.FeStatusWidget;
import com.alsator.renderer.DisplayTextureManager;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Panel configuration screen with a Quick Setup / Advanced Tuning switch,
 * collapsible sections and vertical scrolling (mouse wheel).
 *
 * Section headers use ▼/▶ to show expanded/collapsed state; buttons are drawn
 * with brass borders and a hover shimmer.
 */
@OnlyIn(Dist.CLIENT)
public class SettingsScreen extends Screen {

    /**
     * Holds the controller of the multiblock whenever the constructor could resolve it, so every
     * read and write below targets the block that owns the settings.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * The same object the panel returned from getSettings; presses change it in place and apply
     * hands it back to the panel and the server.
     */
    private final StatsDisplaySettings settings;

    // ═══ Premium layout constants ═══════════════════════════════════════════
    private static final int GUI_WIDTH = 740;
    /**
     * Narrowest panel allowed; the panel keeps this width even when the window is narrower, e.g. a
     * 300 px wide window still gets a 360 px panel.
     */
    private static final int GUI_MIN_WIDTH = 360;
    /**
     * Inner margin on each side of the panel; contentWidth subtracts it twice.
     */
    private static final int PANEL_PAD = 14;
    /**
     * Height of the header plate; the rail, hero deck and scroll band all start below it.
     */
    private static final int HEADER_H = 58;
    /**
     * Height of the status footer band, which contentViewportHeight and addPinnedWidget keep clear
     * of widgets.
     */
    private static final int FOOTER_H = 24;
    /**
     * Width of the left workflow rail, used only when hasRail is true; contentLeft then shifts
     * right by this plus a 12 px gutter.
     */
    private static final int RAIL_W = 154;
    /**
     * Height of the hero deck above the scroll band; with its 8 px top offset and a 4 px gap it
     * makes up the 108 px that scrollContentTop and contentViewportHeight reserve.
     */
    private static final int HERO_H = 96;

    // ═══ Premium GUI Backdrop Colors ═════════════════════════════════════════
    private static final int COL_BACKDROP_TOP = -233564390;
    private static final int COL_BACKDROP_BOTTOM = -234354163;
    private static final int COL_BODY = -368176875;
    private static final int COL_CARD = -535158746;
    private static final int COL_CARD_DARK = -536344051;
    private static final int COL_BRASS = -18073;
    private static final int COL_BRASS_DARK = -8694734;
    private static final int COL_COPPER = -30134;
    private static final int COL_STEEL = -8154210;
    private static final int COL_TEXT_BRIGHT = -2853;
    private static final int COL_TEXT_MAIN = -923950;
    private static final int COL_MUTED = -4081757;
    private static final int COL_GOOD = -11675445;
    private static final int COL_WARN = -14249;

    // ═══ Scrolling state ═════════════════════════════════════════════════
    /** Current vertical scroll offset in pixels */
    private int scrollOffset = 0;
    /** Total height of all content (computed during init) */
    private int contentHeight = 0;
    /** Height of the whole panel on screen */
    private int visibleHeight;

    // ═══ Current selected channel for threshold editing ══════════════════
    private int alertChannelIdx = 0;

    // ═══ Alert range editing (EditBox) ══════════════════════════════════
    private EditBox alertThresholdBox;  // editable threshold value

    // ═══ Redstone editing ════════════════════════════════════════════════
    private EditBox redstoneThresholdBox;

    /**
     * Two disjoint sets of sections: init builds only the rows of the current tier. The label is
     * also the tier button text, and renderStyledButton compares labels against it to mark the
     * current tier's button.
     */
    private enum SettingsTier {
        QUICK("Quick Setup"),
        ADVANCED("Advanced Tuning");

        private final String label;

        SettingsTier(String label) {
            this.label = label;
        }
    }

    /**
     * Starts on QUICK for each new screen; switchTier changes it and resets the scroll to the top.
     */
    private SettingsTier settingsTier = SettingsTier.QUICK;

    // ═══ Section expanded/collapsed state ═══════════════════════════════════
    private boolean secDisplay = true;
    /**
     * These per-section expanded flags live only on this screen instance, so a collapsed section
     * survives rebuildWidgets but not reopening the screen.
     */
    private boolean secTime = true;
    private boolean secOverlays = true;
    private boolean secPrediction = false;
    private boolean secDashboard = false;
    private boolean secInstrument = true;
    private boolean secAnalog = false;
    private boolean secTopology = false;
    private boolean secTrainMap = false;
    private boolean secAlerts = false;
    private boolean secRedstone = false;
    private boolean secSources = false;
    /**
     * Time base for the header scanner, the gauge live dot and the hover shimmer; init sets it
     * only once, so rebuilds do not restart the animations.
     */
    private long openedAtMs;

    // ═══ Colors (enchanted palette) ═════════════════════════════════════════
    private static final int COL_TITLE    = 0xFFFFDD88; // warm gold
    private static final int COL_SECTION  = 0xFFDDAA44; // section header gold
    private static final int COL_TEXT     = -5588020;   // muted text
    private static final int COL_DIM      = -10061944;  // dimmed
    private static final int COL_BG       = -585491922; // background
    private static final int COL_BORDER   = -4947652;   // subtle border
    private static final int COL_SEP      = 1157627903; // separator

    /**
     * Standard row height; each plain row advances the content cursor by BTN_H + GAP = 20 px.
     */
    private static final int BTN_H       = 18;
    private static final int GAP         = 2;
    /**
     * Extra space added before each section header after the first; a header itself takes 20 px
     * plus 4 px below it.
     */
    private static final int SEC_GAP     = 6;

    /**
     * When opened on a follower panel, the screen switches to the controller. If the panel is not
     * the controller and both a controller position and a level are known, the block entity at
     * that position replaces panel, provided it is a StatsDisplayPanelBE. In every other case the
     * clicked panel is used as it is.
     */
    public SettingsScreen(StatsDisplayPanelBE panel) {
        super(Component.literal("⚙ Panel Configuration"));
        if (!panel.isController() && panel.getControllerPos() != null && panel.getLevel() != null) {
            var be = panel.getLevel().getBlockEntity(panel.getControllerPos());
            if (be instanceof StatsDisplayPanelBE sp) {
                panel = sp;
            }
        }
        // Assigned after the controller lookup so that panel and settings both refer to the same
        // block.
        this.panel    = panel;
        this.settings = panel.getSettings();
    }

    /**
     * Runs on first open, on resize and on every rebuildWidgets call, so it must lay out
     * everything from the current fields. It walks a content-space cursor y from 0, places each
     * row at screenY(y) and advances y by the row height. At the end it stores the total as
     * contentHeight and clamps scrollOffset. For the visible height, a 300 px tall window gives
     * max(190, min(282, 276)) = 276.
     */
    @Override
    protected void init() {
        super.init();
        // Only the first init sets the time, so later rebuilds keep the animation phase.
        if (openedAtMs <= 0L) {
            openedAtMs = System.currentTimeMillis();
        }
        // Visible height: nearly full screen. Scrolling handles overflow.
        visibleHeight = Math.max(190, Math.min(height - 18, (int) (height * 0.92)));

        // screenY converts content coords → actual screen coords with scroll offset
        int y = 0; // content-space y cursor
        boolean hasRail = hasRail();
        int contentWidth = contentWidth();
        int contentLeft = contentLeft();
        // Two-column and three-column widths leave 6 px and 8 px for the gaps; a 546 px content
        // width gives 270 and 179.
        int halfW = (contentWidth - 6) / 2;
        int thirdW = (contentWidth - 8) / 3;
        // Half the width minus 3 px, never below 70; it sizes the two tier buttons only when there
        // is no rail.
        int tierBtnW = Math.max(70, contentWidth / 2 - 3);

        // ══ Tier switch / rail ══
        if (hasRail) {
            // With a rail, the tier buttons and section toggles are pinned in the rail instead of
            // scrolling, so no content rows are spent on them.
            addRailWidgets();
        } else {
            // Without a rail the tier switch is the first scrolling row, and the button for the
            // current tier is made inactive.
            Button quickTier = Button.builder(lit(SettingsTier.QUICK.label), b -> switchTier(SettingsTier.QUICK))
                    .bounds(contentLeft, screenY(y), tierBtnW, BTN_H).build();
            quickTier.active = settingsTier != SettingsTier.QUICK;
            addWidget(quickTier);
            Button advTier = Button.builder(lit(SettingsTier.ADVANCED.label), b -> switchTier(SettingsTier.ADVANCED))
                    .bounds(contentLeft + tierBtnW + 4, screenY(y), tierBtnW, BTN_H).build();
            advTier.active = settingsTier != SettingsTier.ADVANCED;
            addWidget(advTier);
            y += BTN_H + 6;
        }

        // Exactly one of these is true. Every section below is gated on one of them, so each tier
        // shows its own sections.
        boolean quick = settingsTier == SettingsTier.QUICK;
        boolean advanced = settingsTier == SettingsTier.ADVANCED;
        if (!hasRail) {
            // A no-op inactive button used as a caption line; renderStyledButton paints it in the
            // muted disabled style.
            Button tierHint = Button.builder(lit(quick ? "Daily panel controls first" : "Rendering and deep tuning"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            tierHint.active = false;
            addWidget(tierHint);
            y += BTN_H + 6;
        }

        // Each section is a header row that flips its flag and rebuilds. Its controls follow only
        // when the flag is set, while the header row stays visible when collapsed.
        if (quick) {
            y = sectionHeader(contentLeft, y, contentWidth, "═ Display", secDisplay, b -> { secDisplay = !secDisplay; rebuildWidgets(); });
        }
        if (quick && secDisplay) {
            // The train connection decides which graph types nextGraphType may offer. A new graph
            // type can make the current display mode invalid, so the mode is normalized against
            // the new graph and the multiblock size right after.
            y = addCycleBtn(contentLeft, y, contentWidth,
                    "Graph", settings.getGraphType().getDisplayName(), b -> {
                        StatsDisplaySettings.GraphType gt = StatsDisplaySettings.nextGraphType(
                                settings.getGraphType(), panel.hasTrainConnection());
                        settings.setGraphType(gt);
                        settings.setDisplayMode(StatsDisplaySettings.normalizeDisplayMode(
                                settings.getDisplayMode(), gt, panel.getMultiblockWidth(), panel.getMultiblockHeight()));
                        updBtn(b, "Graph", settings.getGraphType().getDisplayName());
                    });

            // Two half-width cycle buttons on one row. addCycleBtn2 calls apply after each press,
            // so these lambdas only change the value and relabel.
            y = addCycleBtn2(contentLeft, y, halfW,
                    "✨ Theme", settings.getDisplayTheme().getDisplayName(), b -> {
                        settings.cycleDisplayTheme();
                        updBtn(b, "✨ Theme", settings.getDisplayTheme().getDisplayName());
                    },
                    "Colors", settings.getColorScheme().getDisplayName(), b -> {
                        settings.cycleColorScheme();
                        updBtn(b, "Colors", settings.getColorScheme().getDisplayName());
                    });

            // Mirror of the graph button: the mode is advanced first, then the graph type is
            // normalized to fit it, so the pair is brought back into agreement after each press.
            y = addCycleBtn(contentLeft, y, contentWidth,
                    "Mode", settings.getDisplayMode().getDisplayName(), b -> {
                        StatsDisplaySettings.DisplayMode mode = StatsDisplaySettings.nextDisplayMode(
                                settings.getDisplayMode(),
                                settings.getGraphType(),
                                panel.hasTrainConnection(),
                                panel.getMultiblockWidth(),
                                panel.getMultiblockHeight());
                        settings.setDisplayMode(mode);
                        settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                                settings.getGraphType(), mode, panel.hasTrainConnection()));
                        updBtn(b, "Mode", settings.getDisplayMode().getDisplayName());
                    });
        }

        // ══ Time Range + Cycle Speed ══
        if (quick) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Time & Cycling", secTime, b -> { secTime = !secTime; rebuildWidgets(); });
        }

        if (quick && secTime) {
            // Labels are read back from settings after each cycle, so the buttons show whatever
            // value the settings object settled on.
            y = addCycleBtn2(contentLeft, y, halfW,
                    "Range", settings.getTimeRange().getDisplayName(), b -> {
                        settings.cycleTimeRange();
                        updBtn(b, "Range", settings.getTimeRange().getDisplayName());
                    },
                    "↻ Cycle", settings.getCycleSpeedLabel(), b -> {
                        settings.cycleCycleSpeed();
                        updBtn(b, "↻ Cycle", settings.getCycleSpeedLabel());
                    });
        }

        // ══ Overlays ══
        if (advanced) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Overlays & Rendering", secOverlays, b -> { secOverlays = !secOverlays; rebuildWidgets(); });
        }

        if (advanced && secOverlays) {
            // Each toggle lambda flips one flag and relabels its own button; addToggle3 then calls
            // apply once per press.
            y = addToggle3(contentLeft, y, thirdW,
                    "Grid", settings.showGrid(), b -> { settings.setShowGrid(!settings.showGrid()); updTgl(b, "Grid", settings.showGrid()); },
                    "Axis", settings.showAxisLabels(), b -> { settings.setShowAxisLabels(!settings.showAxisLabels()); updTgl(b, "Axis", settings.showAxisLabels()); },
                    "Stats",  settings.showMinMaxAvg(), b -> { settings.setShowMinMaxAvg(!settings.showMinMaxAvg()); updTgl(b, "Stats", settings.showMinMaxAvg()); });

            y = addToggle3(contentLeft, y, thirdW,
                    "Overlay", settings.showValueOverlay(), b -> { settings.setShowValueOverlay(!settings.showValueOverlay()); updTgl(b, "Overlay", settings.showValueOverlay()); },
                "AutoZoom", settings.isAutoScale(), b -> { settings.setAutoScale(!settings.isAutoScale()); updTgl(b, "AutoZoom", settings.isAutoScale()); },
                "2-Sided", settings.isDoubleSided(), b -> { settings.setDoubleSided(!settings.isDoubleSided()); updTgl(b, "2-Sided", settings.isDoubleSided()); });
        }

        // ══ Prediction ══
        if (advanced) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Prediction", secPrediction, b -> { secPrediction = !secPrediction; rebuildWidgets(); });
        }

        if (advanced && secPrediction) {
            // Built directly rather than through the helpers, so each of these lambdas calls apply
            // itself.
            addWidget(Button.builder(tglComp("Prediction", settings.isPredictionEnabled()), b -> {
                settings.togglePrediction();
                b.setMessage(tglComp("Prediction", settings.isPredictionEnabled()));
                apply();
            }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());

            // The ratio steps by 0.25 from 0.25 up to 2.0 and then wraps, e.g. 1.75 → 2.0 → 0.25;
            // any stored value at or above 2.0 also wraps to 0.25.
            addWidget(Button.builder(lit("Ratio: " + fmtRatio(settings.getPredictionRatio())), b -> {
                float r = settings.getPredictionRatio();
                float next = r >= 2.0f ? 0.25f : r + 0.25f;
                settings.setPredictionRatio(next);
                b.setMessage(lit("Ratio: " + fmtRatio(settings.getPredictionRatio())));
                apply();
            }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
            y += BTN_H + GAP;
        }

        // ══ Dashboard ══
        if (quick) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Dashboard", secDashboard, b -> { secDashboard = !secDashboard; rebuildWidgets(); });
        }

        if (quick && secDashboard) {
            // A stored clock format outside the label table is shown with the nearest label
            // instead of indexing out of bounds; the stored value is the label index.
            int ci = clamp(settings.getClockFormat(), 0, CLOCK_LABELS.length - 1);
            y = addCycleBtn(contentLeft, y, contentWidth, "Clock", CLOCK_LABELS[ci], b -> {
                // Advances the raw stored value modulo the five labels, so Hidden (4) wraps back
                // to Game Time (0).
                int next = (settings.getClockFormat() + 1) % CLOCK_LABELS.length;
                settings.setClockFormat(next);
                updBtn(b, "Clock", CLOCK_LABELS[next]);
            });

            // Built without a helper, so it calls apply itself after flipping the lock.
            addWidget(Button.builder(tglComp("Layout Lock", settings.isDashboardLayoutLocked()), b -> {
                settings.setDashboardLayoutLocked(!settings.isDashboardLayoutLocked());
                b.setMessage(tglComp("Layout Lock", settings.isDashboardLayoutLocked()));
                apply();
            }).bounds(contentLeft, screenY(y), contentWidth, BTN_H).build());
            y += BTN_H + GAP;

            // This list is used only for the initial label; the press handler fetches a fresh list
            // so that it cycles over the current channels.
            List<StatsDisplayPanelBE.DataChannel> dashCh = panel.getVisibleChannels();
            String dashMain = settings.getDashboardMainChannelId();
            // Cycle order is Auto, then each visible channel, then back to Auto. With channels [a,
            // b]: empty → a; a at index 0 → b; b at the last index → empty. A stored id that is no
            // longer in the list also resets to Auto. With no visible channels the press leaves
            // the setting unchanged.
            y = addCycleBtn(contentLeft, y, contentWidth, "Main Ch", dashMain.isEmpty() ? "Auto" : labelFor(dashCh, dashMain), b -> {
                List<StatsDisplayPanelBE.DataChannel> ch = panel.getVisibleChannels();
                if (ch.isEmpty()) return;
                String cur = settings.getDashboardMainChannelId();
                int idx = -1;
                for (int i = 0; i < ch.size(); i++) {
                    if (ch.get(i).getId().equals(cur)) { idx = i; break; }
                }
                String next;
                if (idx < 0 || idx >= ch.size() - 1) {
                    next = cur.isEmpty() ? ch.get(0).getId() : "";
                } else {
                    next = ch.get(idx + 1).getId();
                }
                settings.setDashboardMainChannelId(next);
                updBtn(b, "Main Ch", next.isEmpty() ? "Auto" : labelFor(ch, next));
            });
        }

        // ══ Alerts ══
        if (quick) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Alerts", secAlerts, b -> { secAlerts = !secAlerts; rebuildWidgets(); });
        }

        if (quick && secAlerts) {
            // Alerts are edited one active channel at a time, chosen by alertChannelIdx; with no
            // active channels, one empty row is reserved in place of the controls.
            List<StatsDisplayPanelBE.DataChannel> alertChs = panel.getActiveChannels();
            if (alertChs.isEmpty()) {
                y += BTN_H + GAP;
            } else {
         // The index is kept across rebuilds, so it is reset to 0 when the channel list has shrunk
         // below it.
         if (alertChannelIdx >= alertChs.size()) alertChannelIdx = 0;
                StatsDisplayPanelBE.DataChannel ach = alertChs.get(alertChannelIdx);

                // Previous channel with wrap-around: adding the size before the modulo keeps the
                // index non-negative, e.g. index 0 of 3 goes to 2. A rebuild is needed because
                // every control below is bound to the selected channel.
                addWidget(Button.builder(lit("<"), b -> {
                    alertChannelIdx = (alertChannelIdx - 1 + alertChs.size()) % alertChs.size();
                    rebuildWidgets();
                }).bounds(contentLeft, screenY(y), 20, BTN_H).build());

                // Next channel with wrap-around, e.g. index 2 of 3 goes to 0.
                addWidget(Button.builder(lit(">"), b -> {
                    alertChannelIdx = (alertChannelIdx + 1) % alertChs.size();
                    rebuildWidgets();
                }).bounds(contentLeft + contentWidth - 20, screenY(y), 20, BTN_H).build());
                y += BTN_H + GAP;

                // The press flips the channel's own enabled flag, then sends that channel's whole
                // alert config.
                addWidget(Button.builder(tglComp("Alert", ach.isAlertEnabled()), b -> {
                    boolean was = ach.isAlertEnabled();
                    ach.setAlertEnabled(!was);
                    // When enabling with no threshold set, fill in the metric's default alarm
                    if (!was && ach.getAlertThreshold() == 0f) {
                        // The default alarm carries the threshold in its first slot and the
                        // direction in its second, read here as above when it exceeds 0.5.
                        float[] def = MetricContract.defaultAlarm(ach.getStore().getMetricType(), ach.getStore());
                        ach.setAlertThreshold(def[0]);
                        ach.setAlertAbove(def[1] > 0.5f);
                    }
                    b.setMessage(tglComp("Alert", ach.isAlertEnabled()));
                    applyAlert(ach);
                }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());

                // Flips whether the alert fires above or below the threshold and sends the change
                // for this channel only.
                addWidget(Button.builder(lit(ach.isAlertAbove() ? "▲ Above" : "▼ Below"), b -> {
                    ach.setAlertAbove(!ach.isAlertAbove());
                    b.setMessage(lit(ach.isAlertAbove() ? "▲ Above" : "▼ Below"));
                    applyAlert(ach);
                }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
                y += BTN_H + GAP;

                // Threshold text box for the selected channel. The responder stores and sends a
                // value only once parseEditableFloat accepts the text, so an incomplete entry
                // leaves the previous threshold in place.
                alertThresholdBox = new EditBox(this.font, contentLeft, screenY(y), halfW, BTN_H, lit("Threshold"));
                alertThresholdBox.setMaxLength(12);
                alertThresholdBox.setValue(fmtVal(ach.getAlertThreshold()));
                // Accepts an optional leading minus, digits and at most one dot, so partial input
                // such as "-" or "." can be typed; a keystroke that breaks that shape is rejected.
                alertThresholdBox.setFilter(s -> s.isEmpty() || s.matches("-?[0-9]*\\.?[0-9]*"));
                alertThresholdBox.setResponder(s -> {
                    Float v = parseEditableFloat(s);
                    if (v != null) {
                        ach.setAlertThreshold(v);
                        applyAlert(ach);
                    }
                });
                addWidget(alertThresholdBox);

                // Three quick-fill buttons share the right half. Each is halfW / 3 - 1 wide with 2
                // px gaps, e.g. halfW 270 gives 89 px buttons spanning 271 px, starting 4 px right
                // of the box.
                int quarterW = halfW / 3 - 1;
                // Min, average and max are read once when the rows are built, so the buttons fill
                // in those snapshot values until the next rebuild; with no samples the average
                // button uses 0.
                float minV = ach.getStore().getMin();
                float avgV = ach.getStore().getSampleCount() > 0 ? ach.getStore().getAverage() : 0f;
                float maxV = ach.getStore().getMax();
                // Each quick-fill sets the threshold, rewrites the box text and sends the alert
                // config for the channel.
                addWidget(Button.builder(lit("Min"), b -> {
                    ach.setAlertThreshold(minV);
                    alertThresholdBox.setValue(fmtVal(minV));
                    applyAlert(ach);
                }).bounds(contentLeft + halfW + 4, screenY(y), quarterW, BTN_H).build());

                addWidget(Button.builder(lit("Avg"), b -> {
                    ach.setAlertThreshold(avgV);
                    alertThresholdBox.setValue(fmtVal(avgV));
                    applyAlert(ach);
                }).bounds(contentLeft + halfW + 4 + quarterW + 2, screenY(y), quarterW, BTN_H).build());

                addWidget(Button.builder(lit("Max"), b -> {
                    ach.setAlertThreshold(maxV);
                    alertThresholdBox.setValue(fmtVal(maxV));
                    applyAlert(ach);
                }).bounds(contentLeft + halfW + 4 + (quarterW + 2) * 2, screenY(y), quarterW, BTN_H).build());
                y += BTN_H + GAP;
            }
        }

        // ══ Redstone Output ══
        if (quick) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Redstone Output", secRedstone, b -> { secRedstone = !secRedstone; rebuildWidgets(); });
        }

        if (quick && secRedstone) {
            // Redstone settings live on the panel itself rather than in the settings object, so
            // these controls send through applyRedstone instead of apply.
            addWidget(Button.builder(tglComp("Redstone", panel.isRedstoneEnabled()), b -> {
                panel.setRedstoneEnabled(!panel.isRedstoneEnabled());
                b.setMessage(tglComp("Redstone", panel.isRedstoneEnabled()));
                applyRedstone();
            }).bounds(contentLeft, screenY(y), contentWidth, BTN_H).build());
            y += BTN_H + GAP;

            List<StatsDisplayPanelBE.DataChannel> redCh = panel.getActiveChannels();
            String redId = panel.getRedstoneChannelId();
            // Same cycle as the dashboard main channel, but over active channels and with None for
            // the empty id; a null stored id is treated like an empty one.
            y = addCycleBtn(contentLeft, y, contentWidth, "Channel",
                    redId != null && !redId.isEmpty() ? labelFor(redCh, redId) : "None", b -> {
                        List<StatsDisplayPanelBE.DataChannel> ch = panel.getActiveChannels();
                        if (ch.isEmpty()) return;
                        String cur = panel.getRedstoneChannelId();
                        int idx = -1;
                        for (int i = 0; i < ch.size(); i++) {
                            if (ch.get(i).getId().equals(cur)) { idx = i; break; }
                        }
                        String next;
                        if (idx < 0 || idx >= ch.size() - 1) {
                            next = cur == null || cur.isEmpty() ? ch.get(0).getId() : "";
                        } else {
                            next = ch.get(idx + 1).getId();
                        }
                        panel.setRedstoneChannelId(next);
                        updBtn(b, "Channel", next.isEmpty() ? "None" : labelFor(ch, next));
                        applyRedstone();
                    });

            // Mode 0 is shown as binary and any other value as proportional; a press sets 1 from 0
            // and 0 from anything else.
            addWidget(Button.builder(lit(panel.getRedstoneMode() == 0 ? "Binary (0/15)" : "Proportional"), b -> {
                panel.setRedstoneMode(panel.getRedstoneMode() == 0 ? 1 : 0);
                b.setMessage(lit(panel.getRedstoneMode() == 0 ? "Binary (0/15)" : "Proportional"));
                applyRedstone();
            }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());

            addWidget(Button.builder(lit(panel.isRedstoneAbove() ? "▲ Above" : "▼ Below"), b -> {
                panel.setRedstoneAbove(!panel.isRedstoneAbove());
                b.setMessage(lit(panel.isRedstoneAbove() ? "▲ Above" : "▼ Below"));
                applyRedstone();
            }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
            y += BTN_H + GAP;

            // Full-width threshold box with the same filter and parse rules as the alert box;
            // partial input leaves the stored redstone threshold unchanged.
            redstoneThresholdBox = new EditBox(this.font, contentLeft, screenY(y), contentWidth, BTN_H, lit("Threshold"));
            redstoneThresholdBox.setMaxLength(12);
            redstoneThresholdBox.setValue(fmtVal(panel.getRedstoneThreshold()));
            redstoneThresholdBox.setFilter(s -> s.isEmpty() || s.matches("-?[0-9]*\\.?[0-9]*"));
            redstoneThresholdBox.setResponder(s -> {
                Float v = parseEditableFloat(s);
                if (v != null) {
                    panel.setRedstoneThreshold(v);
                    applyRedstone();
                }
            });
            addWidget(redstoneThresholdBox);
            y += BTN_H + GAP;
        }

        // ══ Instrument Styles ══
        if (advanced) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Instrument Styles", secInstrument, b -> { secInstrument = !secInstrument; rebuildWidgets(); });
        }

        if (advanced && secInstrument) {
            // These presses only advance the preset; addCycleBtn and addCycleBtn2 then call apply.
            y = addCycleBtn(contentLeft, y, contentWidth,
                    "Style", instrumentFamilyLabel(), b -> settings.cycleInstrumentStyleFamily());
            y = addCycleBtn2(contentLeft, y, halfW,
                    "Density", instrumentDensityLabel(), b -> settings.cycleInstrumentDensityPreset(),
                    "FX", instrumentEffectLabel(), b -> settings.cycleInstrumentEffectPreset());
        }

        if (advanced) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Gauge Hardware", secAnalog, b -> { secAnalog = !secAnalog; rebuildWidgets(); });
        }

        if (advanced && secAnalog) {
            // Each press shifts the bound by 10 and rebuilds, which is what refreshes these
            // labels. The wheel can change the same bounds by 1, 10 or 50 through
            // handleGaugeRangeScroll.
            addWidget(Button.builder(lit("Min -: " + fmtVal(settings.getAnalogGaugeMin())), b -> {
                adjustAnalogGaugeMin(-10.0f);
            }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());
            addWidget(Button.builder(lit("Min +: " + fmtVal(settings.getAnalogGaugeMin())), b -> {
                adjustAnalogGaugeMin(10.0f);
            }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
            y += BTN_H + GAP;

            addWidget(Button.builder(lit("Max -: " + fmtVal(settings.getAnalogGaugeMax())), b -> {
                adjustAnalogGaugeMax(-10.0f);
            }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());
            addWidget(Button.builder(lit("Max +: " + fmtVal(settings.getAnalogGaugeMax())), b -> {
                adjustAnalogGaugeMax(10.0f);
            }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
            y += BTN_H + GAP;

            // Sets both bounds to 0. Because min is then not below max, the gauge preview treats
            // the range as automatic and shows auto/data.
            addWidget(Button.builder(lit("Auto Range: data-driven"), b -> {
                resetAnalogGaugeRange();
            }).bounds(contentLeft, screenY(y), contentWidth, BTN_H).build());
            y += BTN_H + GAP;

            Button rangeHint = Button.builder(lit("Hover Min/Max and scroll: 10 per notch | Shift 1 | Ctrl 50"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            rangeHint.active = false;
            addWidget(rangeHint);
            y += BTN_H + GAP;

            // Zone thresholds step by 5 percent, wrap to 0 after 100 percent and show as whole
            // percents, e.g. 0.75 shows 75% and the next press 80%.
            addWidget(Button.builder(lit("Yellow: " + pct(settings.getAnalogZoneYellow())), b -> {
                float next = cycleZone(settings.getAnalogZoneYellow());
                settings.setAnalogZoneYellow(next);
                b.setMessage(lit("Yellow: " + pct(next)));
                apply();
            }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());
            addWidget(Button.builder(lit("Red: " + pct(settings.getAnalogZoneRed())), b -> {
                float next = cycleZone(settings.getAnalogZoneRed());
                settings.setAnalogZoneRed(next);
                b.setMessage(lit("Red: " + pct(next)));
                apply();
            }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
            y += BTN_H + GAP;

            y = addToggle3(contentLeft, y, thirdW,
                    "Zones", settings.isAnalogShowZones(), b -> { settings.setAnalogShowZones(!settings.isAnalogShowZones()); updTgl(b, "Zones", settings.isAnalogShowZones()); },
                    "Glass", settings.isAnalogShowGlass(), b -> { settings.setAnalogShowGlass(!settings.isAnalogShowGlass()); updTgl(b, "Glass", settings.isAnalogShowGlass()); },
                    "Rivets", settings.isAnalogShowRivets(), b -> { settings.setAnalogShowRivets(!settings.isAnalogShowRivets()); updTgl(b, "Rivets", settings.isAnalogShowRivets()); });
        }

        // ══ Topology ══
        if (advanced) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Topology Map", secTopology, b -> { secTopology = !secTopology; rebuildWidgets(); });
        }

        if (advanced && secTopology) {
            addWidget(Button.builder(tglComp("Labels", settings.topologyShowLabels()), b -> {
                settings.setTopologyShowLabels(!settings.topologyShowLabels());
                b.setMessage(tglComp("Labels", settings.topologyShowLabels()));
                apply();
            }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());
            addWidget(Button.builder(tglComp("Animate", settings.topologyAnimateEdges()), b -> {
                settings.setTopologyAnimateEdges(!settings.topologyAnimateEdges());
                b.setMessage(tglComp("Animate", settings.topologyAnimateEdges()));
                apply();
            }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
            y += BTN_H + GAP;

            addWidget(Button.builder(tglComp("Stress Color", settings.topologyColorByStress()), b -> {
                settings.setTopologyColorByStress(!settings.topologyColorByStress());
                b.setMessage(tglComp("Stress Color", settings.topologyColorByStress()));
                apply();
            }).bounds(contentLeft, screenY(y), halfW, BTN_H).build());
            // Max nodes step by 20 and wrap, e.g. 980 → 1000 → 20; any value at or above 1000
            // wraps to 20.
            addWidget(Button.builder(lit("Max Nodes: " + settings.getTopologyMaxNodes()), b -> {
                int cur = settings.getTopologyMaxNodes();
                int next = cur >= 1000 ? 20 : cur + 20;
                settings.setTopologyMaxNodes(next);
                b.setMessage(lit("Max Nodes: " + settings.getTopologyMaxNodes()));
                apply();
            }).bounds(contentLeft + halfW + 4, screenY(y), halfW, BTN_H).build());
            y += BTN_H + GAP;

            Button scanHint = Button.builder(lit("Scan unlock only changes radius"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            scanHint.active = false;
            addWidget(scanHint);
            y += BTN_H + GAP;

            Button maxPreview = Button.builder(lit("Topology cap lives in Max Nodes"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            maxPreview.active = false;
            addWidget(maxPreview);
            y += BTN_H + GAP;
        }

        // ══ TrainMap ══
        if (advanced) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Train Map", secTrainMap, b -> { secTrainMap = !secTrainMap; rebuildWidgets(); });
        }

        if (advanced && secTrainMap) {
            // The quality label is read back after the cycle, and addCycleBtn applies the change.
            y = addCycleBtn(contentLeft, y, contentWidth, "In-World Map", settings.getTrainMapRenderQuality().getDisplayName(), b -> {
                settings.cycleTrainMapRenderQuality();
                updBtn(b, "In-World Map", settings.getTrainMapRenderQuality().getDisplayName());
            });
            // The caption depends on whether the panel has a train connection and is recomputed
            // only on rebuild.
            Button hint = Button.builder(lit(panel.hasTrainConnection() ? "High uses the richer in-world panel renderer" : "Train Map unlocks after a Train Station link"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            hint.active = false;
            addWidget(hint);
            y += BTN_H + GAP;
        }

        // ══ Source Registry Preview ══
        if (quick) {
            y += SEC_GAP;
            y = sectionHeader(contentLeft, y, contentWidth, "═ Sources & Channels", secSources, b -> { secSources = !secSources; rebuildWidgets(); });
        }

        if (quick && secSources) {
            // Counts registry entries that are non-null and active, shown against the total
            // registry size; the visible/total pair compares visible channels with all channels.
            long liveSources = panel.getSourceRegistry().values().stream()
                    .filter(sc -> sc != null && sc.isActive())
                    .count();
            int totalSources = panel.getSourceRegistry().size();
            int totalChannels = panel.getAllChannels().size();
            Button sourceSummary = Button.builder(
                    lit(totalSources + " sources | " + liveSources + " live | " + panel.getVisibleChannels().size() + "/" + totalChannels + " visible"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            sourceSummary.active = false;
            addWidget(sourceSummary);
            y += BTN_H + GAP;

            Button helper = Button.builder(lit("Manage binding, labels, and channel visibility in Stats Display"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            helper.active = false;
            addWidget(helper);
            y += BTN_H + GAP;

            Button scopeCard = Button.builder(lit("This screen now stays focused on rendering and tuning"), b -> {})
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build();
            scopeCard.active = false;
            addWidget(scopeCard);
            y += BTN_H + GAP;

            // Hands off to the home screen for the same panel, which is the controller when the
            // constructor resolved one.
            addWidget(Button.builder(lit("Open Stats Display Home"), b ->
                    ClientScreenHelper.openStatsDisplayHome(panel))
                    .bounds(contentLeft, screenY(y), contentWidth, BTN_H).build());
            y += BTN_H + GAP;
        }

        // ══ Close ══
        y += SEC_GAP + 24;
        // Done sits 30 px below the last section and is 20 px tall; 10 px of tail space follows so
        // the last row can scroll clear of the viewport edge.
        addWidget(Button.builder(lit("✔ Done"), b -> onClose())
                .bounds(contentLeft, screenY(y), contentWidth, 20).build());
        y += 20 + 10;

        // contentHeight is the final cursor value. The scroll maximum allows 12 px past the end,
        // e.g. 400 px of content in a 90 px viewport gives 322.
        contentHeight = y;
        int maxScroll = Math.max(0, contentHeight - contentViewportHeight() + 12);
        // Collapsing a section can shrink the content below the current offset, so the offset is
        // pulled back to the new maximum.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SCROLLING HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    private void addWidget(AbstractWidget w) {
        // Every scrolling widget is added through here. It is shown and clickable only while it
        // overlaps the band from the scroll region's top to the viewport bottom. A row partly
        // inside that band stays visible, a row wholly outside is hidden and made inactive, and a
        // button that was already inactive stays so.
        int viewTop = scrollContentTop();
        int viewBot = viewTop + contentViewportHeight();
        boolean inView = (w.getY() + w.getHeight() >= viewTop) && (w.getY() <= viewBot);
        w.visible = inView;
        w.active = w.active && inView;
        addRenderableWidget(w);
    }

    /**
     * Same visibility rule for rail widgets, which do not scroll. Their band runs from below the
     * header to above the footer, so on a short panel the lower rail toggles are hidden.
     */
    private void addPinnedWidget(AbstractWidget w) {
        int viewTop = panelTop() + HEADER_H;
        int viewBot = panelTop() + visibleHeight - FOOTER_H;
        boolean inView = (w.getY() + w.getHeight() >= viewTop) && (w.getY() <= viewBot);
        w.visible = inView;
        w.active = w.active && inView;
        addRenderableWidget(w);
    }

    /**
     * For a panel top P, the rail frame starts at P+66 and the tier buttons sit at P+68 and P+94,
     * each 22 px tall. A 50 px jump then leaves room for the WORKFLOW caption that renderRail
     * draws at P+130, and the section toggles start at P+144.
     */
    private void addRailWidgets() {
        int rx = railLeft() + 8;
        int rw = railWidth() - 16;
        int y = panelTop() + HEADER_H + 10;
        Button quickTier = Button.builder(lit("Quick Setup"), b -> switchTier(SettingsTier.QUICK))
                .bounds(rx, y, rw, 22).build();
        quickTier.active = settingsTier != SettingsTier.QUICK;
        addPinnedWidget(quickTier);
        y += 26;
        Button advTier = Button.builder(lit("Advanced Tuning"), b -> switchTier(SettingsTier.ADVANCED))
                .bounds(rx, y, rw, 22).build();
        advTier.active = settingsTier != SettingsTier.ADVANCED;
        addPinnedWidget(advTier);
        y += 50;
        // The rail lists the same sections the current tier builds, in the same order, and each
        // toggle flips the same flag as the matching section header.
        if (settingsTier == SettingsTier.QUICK) {
            y = addRailToggle(rx, y, rw, "Display", secDisplay, b -> { secDisplay = !secDisplay; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Time", secTime, b -> { secTime = !secTime; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Dashboard", secDashboard, b -> { secDashboard = !secDashboard; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Alerts", secAlerts, b -> { secAlerts = !secAlerts; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Redstone", secRedstone, b -> { secRedstone = !secRedstone; rebuildWidgets(); });
            addRailToggle(rx, y, rw, "Sources", secSources, b -> { secSources = !secSources; rebuildWidgets(); });
        } else {
            y = addRailToggle(rx, y, rw, "Rendering", secOverlays, b -> { secOverlays = !secOverlays; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Prediction", secPrediction, b -> { secPrediction = !secPrediction; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Instruments", secInstrument, b -> { secInstrument = !secInstrument; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Gauge", secAnalog, b -> { secAnalog = !secAnalog; rebuildWidgets(); });
            y = addRailToggle(rx, y, rw, "Topology", secTopology, b -> { secTopology = !secTopology; rebuildWidgets(); });
            addRailToggle(rx, y, rw, "Train Map", secTrainMap, b -> { secTrainMap = !secTrainMap; rebuildWidgets(); });
        }

    }

    /**
     * Returns the next rail y: an 18 px button plus 3 px spacing. The ON/OFF prefix is what gives
     * these buttons the section style in renderStyledButton.
     */
    private int addRailToggle(int x, int y, int w, String label, boolean on, Button.OnPress press) {
        addPinnedWidget(Button.builder(lit((on ? "ON  " : "OFF ") + label), press)
                .bounds(x, y, w, BTN_H).build());
        return y + BTN_H + 3;
    }

    /**
     * Pressing the current tier does nothing. Otherwise the scroll returns to the top, because the
     * other tier's content has a different height.
     */
    private void switchTier(SettingsTier tier) {
        if (settingsTier == tier) return;
        settingsTier = tier;
        scrollOffset = 0;
        rebuildWidgets();
    }

    /**
     * Window width minus padding on both sides and 4 px, held between 360 and 740, e.g. a 1000 px
     * window gives 740 and a 500 px window gives 468.
     */
    private int panelWidth() {
        return Math.max(GUI_MIN_WIDTH, Math.min(GUI_WIDTH, width - PANEL_PAD * 2 - 4));
    }

    /**
     * The rail appears once the panel is at least 560 px wide, which with the 32 px margin needs a
     * window of 592 px or more.
     */
    private boolean hasRail() {
        return panelWidth() >= 560;
    }

    private int railWidth() {
        return hasRail() ? RAIL_W : 0;
    }

    private int railLeft() {
        return panelLeft() + PANEL_PAD;
    }

    private int panelLeft() {
        return (width - panelWidth()) / 2;
    }

    private int panelTop() {
        return (height - visibleHeight) / 2;
    }

    /**
     * With a rail, the content column also loses the rail width plus a 12 px gutter, e.g. a 740 px
     * panel gives 740 − 28 − 166 = 546.
     */
    private int contentWidth() {
        return panelWidth() - PANEL_PAD * 2 - (hasRail() ? railWidth() + 12 : 0);
    }

    private int contentLeft() {
        return panelLeft() + PANEL_PAD + (hasRail() ? railWidth() + 12 : 0);
    }

    /**
     * Height of the scrolling band: panel height minus header and footer, minus the 108 px hero
     * deck when there is a rail, but never below 90, e.g. 276 − 58 − 24 − 108 = 86 is raised to
     * 90.
     */
    private int contentViewportHeight() {
        return Math.max(90, visibleHeight - HEADER_H - FOOTER_H - (hasRail() ? 108 : 0));
    }

    /**
     * Top of the scrolling band: just under the hero deck when there is a rail, otherwise directly
     * under the header.
     */
    private int scrollContentTop() {
        return panelTop() + HEADER_H + (hasRail() ? 108 : 0);
    }

    /**
     * Convert content-space Y to actual screen Y (subtract scroll offset).
     */
    private int screenY(int contentY) {
        // For example, content y 40 with a 30 px scroll lands 10 px below the top of the band.
        return scrollContentTop() + contentY - scrollOffset;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // LAYOUT HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Section header: clickable button with ▼/▶ expand/collapse arrow.
     */
    private int sectionHeader(int x, int y, int w, String title, boolean expanded, Button.OnPress onPress) {
        // Headers are 20 px tall with 4 px below, so each takes 24 px of content height. The
        // leading "═ " is stripped from the title, and the arrow prefix is what renderStyledButton
        // styles as a section toggle.
        String arrow = expanded ? "▼ " : "▶ ";
        String label = title.replace("═ ", "");
        addWidget(Button.builder(lit(arrow + label), onPress)
                .bounds(x, screenY(y), w, 20)
                .build());
        return y + 20 + 4;
    }

    private int addCycleBtn(int x, int y, int w, String label, String val, Button.OnPress press) {
        // Wraps the caller's press so apply runs after every cycle; callers only change the value
        // and relabel. The text has the form "label: value", the same form updBtn writes back.
        addWidget(Button.builder(lit(label + ": " + val), b -> { press.onPress(b); apply(); })
                .bounds(x, screenY(y), w, BTN_H).build());
        return y + BTN_H + GAP;
    }

    private int addCycleBtn2(int x, int y, int w, String l1, String v1, Button.OnPress p1,
                              String l2, String v2, Button.OnPress p2) {
        // The second button starts 4 px right of the first, so a pair needs 2w + 4 px.
        addWidget(Button.builder(lit(l1 + ": " + v1), b -> { p1.onPress(b); apply(); })
                .bounds(x, screenY(y), w, BTN_H).build());
        addWidget(Button.builder(lit(l2 + ": " + v2), b -> { p2.onPress(b); apply(); })
                .bounds(x + w + 4, screenY(y), w, BTN_H).build());
        return y + BTN_H + GAP;
    }

    private int addToggle3(int x, int y, int w,
            String l1, boolean v1, Button.OnPress p1,
            String l2, boolean v2, Button.OnPress p2,
            String l3, boolean v3, Button.OnPress p3) {
        // Three buttons with 3 px gaps need 3w + 6 px, which fits because thirdW is computed after
        // subtracting 8 px.
        addWidget(Button.builder(tglComp(l1, v1), b -> { p1.onPress(b); apply(); })
                .bounds(x, screenY(y), w, BTN_H).build());
        addWidget(Button.builder(tglComp(l2, v2), b -> { p2.onPress(b); apply(); })
                .bounds(x + w + 3, screenY(y), w, BTN_H).build());
        addWidget(Button.builder(tglComp(l3, v3), b -> { p3.onPress(b); apply(); })
                .bounds(x + (w + 3) * 2, screenY(y), w, BTN_H).build());
        return y + BTN_H + GAP;
    }

    private Component lit(String s) { return Component.literal(s); }

    private Component tglComp(String label, boolean on) {
        // Filled circle for on and hollow circle for off; toggles relabel through this so the text
        // tracks the flag.
        return lit((on ? "◉ " : "○ ") + label);
    }

    private void updBtn(Button b, String label, String val) {
        b.setMessage(lit(label + ": " + val));
    }
    private void updTgl(Button b, String label, boolean on) {
        b.setMessage(tglComp(label, on));
    }

    /**
     * Whole values print without decimals, e.g. 10.0 as "10"; other values print with one decimal,
     * e.g. 12.5 as "12.5".
     */
    private String fmtVal(float v) {
        if (v == (int) v) return String.valueOf((int) v);
        return String.format(Locale.ROOT, "%.1f", v);
    }
    /**
     * For example, 1.5 prints as "1.50×".
     */
    private String fmtRatio(float r) { return String.format("%.2f×", r); }
    /**
     * Takes a 0–1 fraction, e.g. 0.75 prints as "75%".
     */
    private String pct(float v) { return String.format("%.0f%%", v * 100f); }

    /**
     * With no default branch, adding a constant to the style family enum stops this switch from
     * compiling until a label is given for it.
     */
    private String instrumentFamilyLabel() {
        return switch (settings.getInstrumentStyleFamily()) {
            case LEGACY_ANALOG -> "Legacy Analog";
            case MECHANICAL_BRASS -> "Mechanical Brass";
            case LOCOMOTIVE_CAB -> "Locomotive Cab";
            case SCIENTIFIC_INSTRUMENT -> "Scientific Lab";
            case CONTROL_PANEL_WALL -> "Control Wall";
        };
    }

    private String instrumentDensityLabel() {
        return switch (settings.getInstrumentDensityPreset()) {
            case MINIMAL -> "Minimal";
            case MEDIUM -> "Medium";
            case DENSE -> "Dense";
        };
    }

    private String instrumentEffectLabel() {
        return switch (settings.getInstrumentEffectPreset()) {
            case LOW -> "Low";
            case BALANCED -> "Balanced";
            case RICH -> "Rich";
        };
    }

    /**
     * Stricter than the text-box filter because it needs at least one digit: "3." and ".5" parse,
     * while "-", "." and "-." return null and leave the stored value unchanged.
     */
    private Float parseEditableFloat(String text) {
        if (text == null || !text.matches("-?(?:[0-9]+\\.?[0-9]*|[0-9]*\\.[0-9]+)")) return null;
        return Float.parseFloat(text);
    }

    /**
     * Adds 5 percent and wraps to 0 once past 1.0. Rounding to two decimals keeps float error from
     * building up over repeated presses.
     */
    private float cycleZone(float value) {
        float next = value + 0.05f;
        if (next > 1.0f) return 0.0f;
        return Math.round(next * 100f) / 100f;
    }

    /**
     * Adds delta to the current minimum, applies, then rebuilds so the Min button labels show the
     * new value.
     */
    private void adjustAnalogGaugeMin(float delta) {
        settings.setAnalogGaugeMin(settings.getAnalogGaugeMin() + delta);
        apply();
        rebuildWidgets();
    }

    private void adjustAnalogGaugeMax(float delta) {
        settings.setAnalogGaugeMax(settings.getAnalogGaugeMax() + delta);
        apply();
        rebuildWidgets();
    }

    /**
     * Zero for both bounds is the state renderGaugeDiagram reads as an automatic range.
     */
    private void resetAnalogGaugeRange() {
        settings.setAnalogGaugeMin(0.0f);
        settings.setAnalogGaugeMax(0.0f);
        apply();
        rebuildWidgets();
    }

    /**
     * Inclusive bounds; when lo exceeds hi the result is lo.
     */
    private int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Labels longer than 18 characters are cut to 16 plus "..", so every label shown is 18
     * characters or fewer. An id that is not in the list is shown the same way in place of a
     * label.
     */
    private String labelFor(List<StatsDisplayPanelBE.DataChannel> channels, String id) {
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch.getId().equals(id)) {
                String l = ch.getLabel();
                return l.length() > 18 ? l.substring(0, 16) + ".." : l;
            }
        }
        return id.length() > 18 ? id.substring(0, 16) + ".." : id;
    }

    /**
     * The settings go back onto the local panel first, then to the server. After that, the display
     * texture cached for this block position is disposed.
     */
    private void apply() {
        panel.setSettings(settings);
        PacketDistributor.sendToServer(
                ConfigSyncPacket.settingsChange(panel.getBlockPos(), settings));
        DisplayTextureManager.disposeTexture(panel.getBlockPos());
    }

    private boolean instrumentOptionEnabled(String key) {
        return settings.getInstrumentStyleOptions().getOption(key, defaultInstrumentOption(key));
    }

    private void toggleInstrumentOption(String key) {
        boolean next = !instrumentOptionEnabled(key);
        if (next == defaultInstrumentOption(key)) {
            settings.getInstrumentStyleOptions().clearOption(key);
        } else {
            settings.getInstrumentStyleOptions().setOption(key, next);
        }
    }

    private boolean defaultInstrumentOption(String key) {
        InstrumentStyleFamily family = settings.getInstrumentStyleFamily();
        InstrumentDensityPreset density = settings.getInstrumentDensityPreset();
        InstrumentEffectPreset effect = settings.getInstrumentEffectPreset();
        return switch (key) {
            case "show_rivets" -> family == InstrumentStyleFamily.MECHANICAL_BRASS
                    || effect == InstrumentEffectPreset.RICH;
            case "show_glass" -> effect == InstrumentEffectPreset.RICH;
            case "show_warning_zones" -> true;
            case "show_lamps" -> effect != InstrumentEffectPreset.LOW
                    || family == InstrumentStyleFamily.CONTROL_PANEL_WALL;
            case "show_shutters" -> family == InstrumentStyleFamily.LOCOMOTIVE_CAB
                    || family == InstrumentStyleFamily.CONTROL_PANEL_WALL;
            case "show_numeric_cards" -> true;
            case "show_sparkline" -> density == InstrumentDensityPreset.DENSE;
            case "show_decor_trim" -> effect != InstrumentEffectPreset.LOW;
            case "high_contrast_text" -> family == InstrumentStyleFamily.SCIENTIFIC_INSTRUMENT;
            default -> false;
        };
    }

    /**
     * Sends one channel's threshold, direction and enabled flag by channel id. Nothing from the
     * settings object is sent, which is why the alert controls call this instead of apply.
     */
    private void applyAlert(StatsDisplayPanelBE.DataChannel ch) {
        PacketDistributor.sendToServer(
                ConfigSyncPacket.alertConfig(panel.getBlockPos(), ch.getId(),
                        ch.getAlertThreshold(), ch.isAlertAbove(), ch.isAlertEnabled()));
    }

    /**
     * Sends the panel's full redstone config in one packet whenever any single part of it changes.
     */
    private void applyRedstone() {
        PacketDistributor.sendToServer(
                ConfigSyncPacket.redstoneConfig(panel.getBlockPos(),
                        panel.getRedstoneChannelId(), panel.getRedstoneThreshold(),
                        panel.isRedstoneAbove(), panel.isRedstoneEnabled(), panel.getRedstoneMode()));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // PREMIUM RENDERING
    // ═══════════════════════════════════════════════════════════════════════

    private void renderRail(GuiGraphics g) {
        // The rail frame fills the height between header and footer, less 8 px margins. A copper
        // stripe runs down its left edge, and the mini gauge sits 34 px above the rail bottom.
        int x = railLeft();
        int y = panelTop() + HEADER_H + 8;
        int w = railWidth();
        int h = visibleHeight - HEADER_H - FOOTER_H - 16;
        g.fillGradient(x, y, x + w, y + h, -535685606, -804779507);
        drawBorder(g, x, y, w, h, withAlpha(COL_BRASS_DARK, 190));
        g.fill(x + 1, y + 1, x + 3, y + h - 1, withAlpha(COL_COPPER, 120));
        g.drawString(this.font, "WORKFLOW", x + 10, y + 64, COL_MUTED, false);
        drawMiniRailGauge(g, x + 14, y + h - 34, w - 28, 22);
    }

    /**
     * Shows captions for the current tier and a diagram on the right: the gauge preview for
     * advanced, the three-step flow for quick. It fills the 96 px that scrollContentTop skips
     * over.
     */
    private void renderHeroDeck(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentLeft();
        int y = panelTop() + HEADER_H + 8;
        int w = contentWidth();
        int h = HERO_H;
        g.fillGradient(x, y, x + w, y + h, -719642072, -922022382);
        drawBorder(g, x, y, w, h, withAlpha(COL_BRASS, 160));
        g.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(0xFFFFFFFF, 26));
        boolean advanced = settingsTier == SettingsTier.ADVANCED;
        g.drawString(this.font, advanced ? "ADVANCED TUNING DECK" : "QUICK SETUP DECK", x + 12, y + 10, COL_BRASS, false);
        g.drawString(this.font, advanced ? "Tune the instrument craft without guessing." : "Get the panel readable, linked, and cycling quickly.", x + 12, y + 24, COL_TEXT_MAIN, false);
        g.drawString(this.font, advanced ? "Open Gauge Hardware for range, zones, glass, and rivets." : "Start with display mode, time window, alerts, then sources.", x + 12, y + 38, COL_MUTED, false);
        if (advanced) renderGaugeDiagram(g, x + w - 170, y + 12, 146, 70);
        else renderFlowDiagram(g, x + w - 176, y + 13, 152, 68);
    }

    /**
     * Draws six bars scaled against the largest of them: height 5 + v * 22 / max, so the tallest
     * is 27 px, e.g. values 4 and 2 with max 4 give 27 and 16 px. Each value is at least 1, so an
     * empty panel still shows stub bars.
     */
    private void renderHeaderDiagram(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, withAlpha(0xFF000000, 92));
        drawBorder(g, x, y, w, h, withAlpha(COL_BRASS, 110));
        // The scan line moves 1 px every 28 ms across w − 16 px and wraps, e.g. 128 px in about
        // 3.6 s for a 144 px box; Math.max keeps the modulo divisor at least 1.
        int scan = x + 8 + (int) ((System.currentTimeMillis() - openedAtMs) / 28L % Math.max(1, w - 16));
        int sources = Math.max(1, panel.getSourceRegistry().size());
        int active = panel.getActiveChannels().size();
        int visible = panel.getVisibleChannels().size();
        int[] vals = {
                sources,
                Math.max(1, active),
                Math.max(1, visible),
                Math.max(1, panel.getMultiblockWidth()),
                Math.max(1, panel.getMultiblockHeight()),
                Math.max(1, active / 2)
        };
        int max = 1;
        for (int v : vals) max = Math.max(max, v);
        for (int i = 0; i < vals.length; i++) {
            int bx = x + 10 + i * 20;
            int bh = 5 + (vals[i] * 22 / max);
            g.fill(bx, y + h - 6 - bh, bx + 9, y + h - 6, withAlpha(COL_STEEL, 120));
            // A brass fill of half the bar height, at least 2 px, drawn over the steel bar.
            g.fill(bx, y + h - 6 - Math.max(2, bh / 2), bx + 9, y + h - 6, withAlpha(COL_BRASS, 160));
        }
        g.fill(scan, y + 3, scan + 2, y + h - 3, withAlpha(COL_GOOD, 150));
    }

    /**
     * A preview of the analog gauge settings, not live data. Twenty-nine dots sweep from 214° down
     * in 4.6° steps to about 85°, coloured by the zone thresholds, and a needle sits at a fixed
     * fraction of the 128° sweep.
     */
    private void renderGaugeDiagram(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, withAlpha(-16251131, 160));
        drawBorder(g, x, y, w, h, withAlpha(COL_BRASS_DARK, 210));
        int cx = x + 54;
        int cy = y + 47;
        float yellow = Math.max(0f, Math.min(1f, settings.getAnalogZoneYellow()));
        // Red is clamped to at least yellow, so the three colour bands stay in order even when the
        // settings hold red below yellow.
        float red = Math.max(yellow, Math.min(1f, settings.getAnalogZoneRed()));
        for (int i = 0; i <= 28; i++) {
            float t = i / 28f;
            double a = Math.toRadians(214 - i * 4.6);
            int px = cx + (int) (Math.cos(a) * 34);
            // Screen y grows downward, so the sine is subtracted to draw the arc upward.
            int py = cy - (int) (Math.sin(a) * 34);
            // For example, yellow 0.6 and red 0.85 make dots 0–16 green, 17–23 warning and 24–28
            // red.
            int col = t < yellow ? withAlpha(COL_GOOD, 150) : t < red ? withAlpha(COL_WARN, 180) : withAlpha(-38050, 195);
            g.fill(px, py, px + 2, py + 2, col);
        }
        // The live dot's phase runs from 0 to 1 over 100 steps of 45 ms, about 4.5 s per sweep,
        // and then jumps back.
        float phase = ((System.currentTimeMillis() - openedAtMs) / 45L % 100L) / 99.0f;
        float min = settings.getAnalogGaugeMin();
        float max = settings.getAnalogGaugeMax();
        // The needle sits at 62% of the sweep when a manual range is set (min below max) and at
        // 55% otherwise.
        float gaugePhase = min < max ? 0.62f : 0.55f;
        double needle = Math.toRadians(214 - gaugePhase * 128.0);
        drawLineApprox(g, cx, cy, cx + (int) (Math.cos(needle) * 28), cy - (int) (Math.sin(needle) * 28), COL_BRASS);
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, COL_COPPER);
        double live = Math.toRadians(214 - phase * 128.0);
        int lx = cx + (int) (Math.cos(live) * 38);
        int ly = cy - (int) (Math.sin(live) * 38);
        g.fill(lx - 1, ly - 1, lx + 2, ly + 2, withAlpha(COL_GOOD, 210));
        g.drawString(this.font, "RANGE", x + 94, y + 13, COL_MUTED, false);
        // "auto" and "data" stand in for the bounds while the range is automatic.
        g.drawString(this.font, min < max ? fmtVal(min) : "auto", x + 94, y + 28, COL_TEXT_MAIN, false);
        g.drawString(this.font, min < max ? fmtVal(max) : "data", x + 94, y + 42, COL_TEXT_BRIGHT, false);
    }

    /**
     * Draws three nodes 46 px apart as 34 px cards. The middle one is raised 4 px and outlined in
     * brass, and an arrow with a small head sits in each 12 px gap.
     */
    private void renderFlowDiagram(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, withAlpha(-16251131, 155));
        drawBorder(g, x, y, w, h, withAlpha(COL_BRASS_DARK, 210));
        String[] nodes = {"LINK", "READ", "SHOW"};
        for (int i = 0; i < nodes.length; i++) {
            int nx = x + 10 + i * 46;
            int ny = y + 20 + (i == 1 ? -4 : 0);
            g.fillGradient(nx, ny, nx + 34, ny + 22, withAlpha(COL_CARD, 235), withAlpha(-16316923, 235));
            drawBorder(g, nx, ny, 34, 22, i == 1 ? COL_BRASS : withAlpha(COL_STEEL, 180));
            g.drawCenteredString(this.font, nodes[i], nx + 17, ny + 7, i == 1 ? COL_BRASS : COL_TEXT_MAIN);
            if (i < nodes.length - 1) {
                int ax = nx + 36;
                int ay = ny + 11;
                g.fill(ax, ay, ax + 8, ay + 1, withAlpha(COL_BRASS, 160));
                g.fill(ax + 7, ay - 2, ax + 9, ay + 3, withAlpha(COL_BRASS, 160));
            }
        }
    }

    /**
     * A small boxed bar captioned "live channels", drawn at the bottom of the rail: a steel track
     * with a brass fill whose length comes from the active channel count.
     */
    private void drawMiniRailGauge(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, withAlpha(0xFF000000, 95));
        drawBorder(g, x, y, w, h, withAlpha(COL_BRASS_DARK, 155));
        int needle = Math.min(w - 8, Math.max(8, panel.getActiveChannels().size() % Math.max(9, w - 8)));
        g.fill(x + 4, y + h - 7, x + w - 4, y + h - 4, withAlpha(COL_STEEL, 90));
        g.fill(x + 4, y + h - 7, x + 4 + needle, y + h - 4, withAlpha(COL_BRASS, 190));
        g.drawString(this.font, "live channels", x + 6, y + 5, COL_MUTED, false);
    }

    /**
     * Runs after super.render, so it paints over every visible Button the base screen has already
     * drawn; EditBoxes are not Buttons and keep their own look.
     */
    private void renderStyledButtons(GuiGraphics g, int mouseX, int mouseY) {
        for (var child : children()) {
            if (child instanceof Button b && b.visible) {
                renderStyledButton(g, b, mouseX, mouseY);
            }
        }
    }

    /**
     * The style is chosen from the button text. The current tier's label marks the active look,
     * arrow or ON/OFF prefixes mark section toggles, and any label containing Done gets the green
     * border, so renaming these labels changes how the buttons look.
     */
    private void renderStyledButton(GuiGraphics g, Button b, int mouseX, int mouseY) {
        int x = b.getX();
        int y = b.getY();
        int w = b.getWidth();
        int h = b.getHeight();
        String label = b.getMessage().getString();
        // Only active buttons highlight on hover, so captions and the current tier button never
        // do.
        boolean hovered = b.active && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean active = label.equals(settingsTier.label);
        boolean section = label.startsWith("▼") || label.startsWith("▶") || label.startsWith("ON  ") || label.startsWith("OFF ");
        boolean done = label.contains("Done");
        // The current tier button is inactive, but this keeps it in the active look rather than
        // the grey disabled one.
        boolean disabled = !b.active && !active;

        int top = disabled ? withAlpha(COL_CARD_DARK, 235) : hovered ? -265142971 : active ? -264622815 : section ? -366991312 : -451272666;
        int bottom = disabled ? withAlpha(-16447991, 235) : hovered ? -266788826 : active ? -266726384 : -452260334;
        // Border priority: Done green first, then current tier brass, then hover copper, then
        // section brass, otherwise steel.
        int border = done ? COL_GOOD : active ? COL_BRASS : hovered ? COL_COPPER : section ? withAlpha(COL_BRASS, 170) : withAlpha(COL_STEEL, 140);
        g.fillGradient(x, y, x + w, y + h, top, bottom);
        drawBorder(g, x, y, w, h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, hovered ? withAlpha(0xFFFFFFFF, 50) : withAlpha(0xFFFFFFFF, 22));
        // A left accent strip marks section toggles, the current tier and Done.
        if (section || active || done) {
            g.fill(x + 1, y + 2, x + 4, y + h - 2, done ? withAlpha(COL_GOOD, 185) : withAlpha(COL_BRASS, active ? 210 : 135));
        }
        if (hovered) {
            // A 7 px glint moves 1 px every 11 ms along the top edge while the button is hovered.
            int shimmer = x + 5 + (int) ((System.currentTimeMillis() - openedAtMs) / 11L % Math.max(1, w - 10));
            g.fill(shimmer, y + 1, shimmer + 7, y + 2, withAlpha(0xFFFFFFFF, 90));
            g.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, withAlpha(COL_COPPER, 90));
        }
        int tc = disabled ? COL_MUTED : active || done || hovered ? COL_TEXT_BRIGHT : COL_TEXT_MAIN;
        // Text must fit within the button width less 12 px of padding.
        String text = fit(label, w - 12);
        int ty = y + Math.max(3, (h - this.font.lineHeight) / 2);
        // A dark copy offset by one pixel acts as a drop shadow under the label.
        g.drawCenteredString(this.font, text, x + w / 2 + 1, ty + 1, 0xDD000000);
        g.drawCenteredString(this.font, text, x + w / 2, ty, tc);
    }

    /**
     * Plots one pixel per step along the longer axis, with integer division placing the other
     * coordinate; a zero-length line draws a single pixel.
     */
    private void drawLineApprox(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps <= 0) {
            g.fill(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x0 + dx * i / steps;
            int y = y0 + dy * i / steps;
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Four 1 px strips; the side strips skip the corner pixels that the top and bottom strips
     * already cover.
     */
    private void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Drops one character at a time until the text plus a trailing "." fits. At least one
     * character always stays, so a very narrow button can still overflow.
     */
    private String fit(String s, int maxW) {
        if (s == null) s = "";
        if (this.font.width(s) <= maxW) return s;
        String out = s;
        while (out.length() > 1 && this.font.width(out + ".") > maxW) out = out.substring(0, out.length() - 1);
        return out + ".";
    }

    /**
     * Replaces the top byte of a packed ARGB int with the clamped alpha and keeps the colour bits,
     * e.g. alpha 190 sets the top byte to 0xBE.
     */
    private static int withAlpha(int rgb, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Paint order matters: backdrop and chrome come first, then super.render draws the widgets,
     * then renderStyledButtons paints over them. Nothing here clips to the scroll band;
     * addWidget's visibility rule is what keeps off-band rows from drawing.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);

        // The FE status widget is anchored 130 px from the right edge at 120 px wide, outside the
        // panel frame.
        FeStatusWidget.draw(
                g, this.font, this.width - 130, 8, 120, panel.feConsumer());

        int pw = panelWidth();
        int px = panelLeft();
        int py = panelTop();
        int right = px + pw;
        int bottom = py + visibleHeight;

        // Outer metal frame + deep panel glass.
        g.fillGradient(px, py, right, bottom, COL_BACKDROP_TOP, COL_BACKDROP_BOTTOM);
        drawBorder(g, px, py, pw, visibleHeight, COL_BRASS_DARK);
        drawBorder(g, px + 1, py + 1, pw - 2, visibleHeight - 2, withAlpha(COL_BRASS, 112));

        // Header plate: logo, title, tier and live scanner strip.
        g.fillGradient(px + 3, py + 3, right - 3, py + HEADER_H, -265543147, -468118514);
        g.fill(px + 8, py + HEADER_H - 3, right - 8, py + HEADER_H - 2, withAlpha(COL_BRASS, 170));
        g.fill(px + 8, py + HEADER_H - 2, right - 8, py + HEADER_H - 1, withAlpha(COL_COPPER, 90));
        g.drawString(this.font, "CREATE STATS", px + PANEL_PAD, py + 9, COL_BRASS, false);
        g.drawString(this.font, "Panel Configuration", px + PANEL_PAD, py + 23, COL_TEXT_BRIGHT, false);
        g.drawString(this.font, settingsTier.label.toUpperCase(), px + PANEL_PAD, py + 38, COL_MUTED, false);
        renderHeaderDiagram(g, right - 168, py + 9, 144, 36);
        // The body gradient fills everything between header and footer, behind the rail, hero deck
        // and scrolling rows.
        g.fillGradient(px + 3, py + HEADER_H, right - 3, bottom - FOOTER_H, -300870117, COL_BODY);

        // The rail and hero deck exist only in the wide layout; the narrow layout puts the tier
        // switch into the scrolling rows instead.
        if (hasRail()) {
            renderRail(g);
            renderHeroDeck(g, mouseX, mouseY);
        }

        // Footer plate: only quiet status, no extra controls.
        int scols = panel.getMultiblockWidth();
        int srows = panel.getMultiblockHeight();
        int channelCount = panel.getActiveChannels().size();
        // The footer reads e.g. "3x2 panel  |  1 channel", adding "s" for any count other than
        // one.
        String hint = scols + "x" + srows + " panel  |  " + channelCount + " channel" + (channelCount != 1 ? "s" : "");
        g.fillGradient(px + 3, bottom - FOOTER_H, right - 3, bottom - 3, -267118563, -267908595);
        g.fill(px + 8, bottom - FOOTER_H, right - 8, bottom - FOOTER_H + 1, withAlpha(COL_BRASS, 115));
        g.drawCenteredString(this.font, hint, width / 2, bottom - 16, COL_MUTED);

        // Thin brass scrollbar for long control lists.
        int visibleContent = contentViewportHeight();
        // The scrollbar is drawn only when the content is taller than the viewport.
        if (contentHeight > visibleContent) {
            int maxScroll = Math.max(1, contentHeight - visibleContent + 12);
            int trackTop = scrollContentTop() + 4;
            int trackHeight = Math.max(12, visibleContent - 8);
            // Thumb length is track² / content height, at least 14 px, e.g. an 82 px track with
            // 400 px of content gives 6724 / 400 = 16 px.
            int thumbHeight = Math.max(14, trackHeight * trackHeight / Math.max(trackHeight, contentHeight));
            // The thumb travels over track − thumb pixels in proportion to scrollOffset /
            // maxScroll, using the same 12 px slack as init; the max(1, …) keeps the divisor
            // non-zero.
            int thumbTop = trackTop + (int) (((float) scrollOffset / maxScroll) * Math.max(1, trackHeight - thumbHeight));
            g.fill(right - 9, trackTop, right - 5, trackTop + trackHeight, withAlpha(0xFF000000, 135));
            g.fill(right - 8, thumbTop, right - 6, thumbTop + thumbHeight, withAlpha(COL_BRASS, 210));
        }

        super.render(g, mouseX, mouseY, partialTick);
        renderStyledButtons(g, mouseX, mouseY);
    }

    /**
     * Left empty because render already draws the transparent background and its own frame; the
     * base render pass would otherwise paint a background over that frame.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    /**
     * A wheel turn over a gauge Min/Max button adjusts that bound instead of scrolling. Otherwise
     * each notch moves 14 px, with wheel-up reducing the offset, and the layout is rebuilt at the
     * new offset. When there is nothing to scroll, the event goes to the base screen.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (handleGaugeRangeScroll(mouseX, mouseY, scrollY)) return true;

        int maxScroll = Math.max(0, contentHeight - contentViewportHeight() + 12);
        if (maxScroll > 0) {
            scrollOffset -= (int) (scrollY * 14);
            scrollOffset = clamp(scrollOffset, 0, maxScroll);
            // Rebuilding is what moves the widgets, because init fixes their screen positions when
            // it builds them.
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean handleGaugeRangeScroll(double mouseX, double mouseY, double scrollY) {
        // Acts only while the advanced tier shows the Gauge Hardware section; a zero vertical
        // scroll is ignored.
        if (scrollY == 0.0 || settingsTier != SettingsTier.ADVANCED || !secAnalog) return false;

        for (var child : children()) {
            if (!(child instanceof Button b) || !b.visible || !b.active) continue;
            if (mouseX < b.getX() || mouseX >= b.getX() + b.getWidth()
                    || mouseY < b.getY() || mouseY >= b.getY() + b.getHeight()) {
                continue;
            }

            String label = b.getMessage().getString();
            // The wheel's sign sets the direction and the modifiers set the size, whichever of the
            // - or + buttons is under the cursor, e.g. wheel-up over "Min -" still raises the
            // minimum.
            float step = (float) Math.signum(scrollY) * gaugeScrollStep();
            if (label.startsWith("Min -") || label.startsWith("Min +")) {
                adjustAnalogGaugeMin(step);
                return true;
            }
            if (label.startsWith("Max -") || label.startsWith("Max +")) {
                adjustAnalogGaugeMax(step);
                return true;
            }
        }
        return false;
    }

    /**
     * Ctrl is checked first, so Ctrl+Shift gives 50.
     */
    private float gaugeScrollStep() {
        if (hasControlDown()) return 50.0f;
        if (hasShiftDown()) return 1.0f;
        return 10.0f;
    }

    /**
     * Returning false keeps a single-player world running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Indexed by the stored clock format. The dashboard cycle wraps at this array's length, so the
     * order here sets what the values 0 to 4 mean.
     */
    private static final String[] CLOCK_LABELS = {
            "Game Time", "Game 12h", "Real Time", "Uptime", "Hidden"
    };
}
