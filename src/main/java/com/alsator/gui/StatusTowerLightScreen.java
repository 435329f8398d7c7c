/*
 * Builds and runs a centred editor for one status tower light's settings: a preview column beside
 * source, metric, rule and appearance cards, with an Apply/Cancel footer. init sizes the panel and
 * creates the segmented controls, and layout turns the panel into card rectangles; both must run
 * before render. Each render clears the hit list, and every draw method re-registers the clickable
 * areas it painted, so mouseClicked always tests the layout of the previous frame. Clicks,
 * steppers and handle drags change only the screen's own settings object. Apply sends that object
 * to the server in a packet, while Cancel just closes.
 */
package com.alsator.gui;

import com.alsator.blockentity.SignalPattern;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.blockentity.StatusTowerLightSettings;
import com.alsator.client.AnimationClock;
import com.alsator.gui.pdu.Ease;
import com.alsator.gui.pdu.PduCard;
import com.alsator.gui.pdu.PduChip;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduSegmented;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.network.StatusTowerLightConfigPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Configuration screen for the status tower light: header, signal preview,
 * source, metric, rule and appearance cards.
 */
public class StatusTowerLightScreen extends Screen {

    /**
     * Preferred panel size; init shrinks it to leave an 8 px margin on each side when the window
     * is smaller.
     */
    private static final int IDEAL_W = 468;
    private static final int IDEAL_H = 336;
    private static final int HEADER_H = 28;
    private static final int FOOTER_H = 26;
    /**
     * Upper bound on the preview column width. layout also caps it at a quarter of the panel
     * width, so a 468 px panel gives min(112, 117) = 112.
     */
    private static final int PREVIEW_W = 112;
    /**
     * Nominal heights of the source/metric row and the appearance card, each with the floor layout
     * may shrink it to when the rule card would drop below RULE_H_MIN.
     */
    private static final int TOP_H = 78;
    private static final int TOP_H_MIN = 56;
    private static final int APPEARANCE_H = 78;
    private static final int APPEARANCE_H_MIN = 62;
    private static final int RULE_H_MIN = 62;

    /**
     * Action codes stored in Hit.action and switched on in activate; each one says which control a
     * registered rectangle belongs to.
     */
    private static final int ACT_SOURCE_MODE = 1;
    private static final int ACT_METRIC = 2;
    private static final int ACT_DIRECTION = 3;
    private static final int ACT_INVERT = 4;
    private static final int ACT_LENS = 5;
    private static final int ACT_STYLE = 6;
    private static final int ACT_SOUNDER = 7;
    private static final int ACT_WARN_STEP = 8;
    private static final int ACT_CRIT_STEP = 9;

    /**
     * Live block entity, read every frame for the signal state, source summaries and the current
     * metric value shown in the preview and on the gauge.
     */
    private final StatusTowerLightBE tower;
    /**
     * Settings edited by this screen. Every control writes here, and nothing reaches the server
     * until applyAndClose sends them.
     */
    private final StatusTowerLightSettings settings;

    /**
     * Empty placeholders until init and layout assign real bounds. track is reassigned only when
     * drawRule draws a threshold gauge.
     */
    private PduRect panel = new PduRect(0, 0, 0, 0);
    private PduRect previewCard = new PduRect(0, 0, 0, 0);
    private PduRect sourceCard = new PduRect(0, 0, 0, 0);
    private PduRect metricCard = new PduRect(0, 0, 0, 0);
    private PduRect ruleCard = new PduRect(0, 0, 0, 0);
    private PduRect appearanceCard = new PduRect(0, 0, 0, 0);
    private PduRect track = new PduRect(0, 0, 0, 0);
    private PduSegmented sourceMode;
    private PduSegmented direction;
    private PduSegmented style;
    private PduSegmented sounder;
    /**
     * Click targets registered during the last render, in drawing order. mouseClicked takes the
     * first one that contains the cursor and whose activation is consumed.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** 0 none, 1 warning handle, 2 critical handle. */
    private int dragging;
    /** Eased preview brightness and marker so that the preview does not snap. */
    private float shownLevel = -1;
    /**
     * NaN until the first live reading, so the marker jumps straight to that reading instead of
     * easing in from zero.
     */
    private float shownValue = Float.NaN;

    public StatusTowerLightScreen(StatusTowerLightBE tower) {
        super(Component.translatable("block.create_stats.status_tower_light"));
        this.tower = tower;
        // The settings are rebuilt through save and load, and all edits go to this field, so
        // Cancel can close without sending anything.
        this.settings = StatusTowerLightSettings.load(tower.getSettings().save());
    }

    @Override
    protected void init() {
        // The panel is capped at the ideal size and centred with at least 8 px of margin; these
        // locals shadow the screen's own width and height fields.
        int width = Math.min(IDEAL_W, this.width - 16);
        int height = Math.min(IDEAL_H, this.height - 16);
        this.panel = new PduRect((this.width - width) / 2, (this.height - height) / 2, width, height);
        // The metric must be valid for the current source kind before the metric chips are drawn,
        // because getMetricOptions depends on that kind.
        settings.ensureMetricSupported(sourceKind());

        // Segment labels follow the order of the matching enum constants: the selection is set
        // from ordinal here, and activate maps a clicked segment back through values()[segment].
        sourceMode = new PduSegmented("Local", "Linked");
        sourceMode.setSelected(settings.getSourceMode().ordinal());
        direction = new PduSegmented("Higher is worse", "Lower is worse");
        direction.setSelected(settings.getThresholdDirection().ordinal());
        style = new PduSegmented("Classic", "Calm", "Urgent", "Beacon", "Solid");
        style.setSelected(settings.getAlertStyle().ordinal());
        sounder = new PduSegmented("Off", "Critical", "Warning");
        sounder.setSelected(settings.getSounder().ordinal());

        // layout reads panel, so it runs after panel is set.
        layout();
    }

    /**
     * Lays out the cards. The preview takes a full-height left column; the
     * rest are stacked in the right column, shrinking the top row and the
     * appearance card so the rule card keeps its minimum height.
     */
    private void layout() {
        // At the ideal size, h = 336 - 28 - 26 = 282 and rule = 282 - 32 - 78 - 78 = 94, which
        // meets the 62 px floor, so nothing shrinks. The 32 covers the four 8 px gaps: above the
        // top row, between the cards, and below the appearance card.
        int y = panel.y() + HEADER_H;
        int h = panel.h() - HEADER_H - FOOTER_H;
        int previewW = Math.min(PREVIEW_W, panel.w() / 4);
        previewCard = new PduRect(panel.x() + 8, y + 8, previewW, h - 16);

        int right = previewCard.right() + 8;
        int rightW = panel.right() - 8 - right;
        int top = TOP_H;
        int appearance = APPEARANCE_H;
        int rule = h - 32 - top - appearance;
        // The top row shrinks first, then the appearance card, each only down to its floor. For a
        // 200 px panel: h = 146, rule = -42, shortfall 104; top loses 22 to reach 56, appearance
        // loses 16 to reach 62, and rule becomes max(0, -4) = 0.
        if (rule < RULE_H_MIN) {
            int shortfall = RULE_H_MIN - rule;
            int takenTop = Math.min(shortfall, top - TOP_H_MIN);
            top -= takenTop;
            appearance -= Math.min(shortfall - takenTop, appearance - APPEARANCE_H_MIN);
            rule = Math.max(0, h - 32 - top - appearance);
        }
        // Source and metric share the width left after one 8 px gap; the metric card takes any odd
        // pixel left over.
        int half = (rightW - 8) / 2;
        sourceCard = new PduRect(right, y + 8, half, top);
        metricCard = new PduRect(right + half + 8, y + 8, rightW - half - 8, top);
        ruleCard = new PduRect(right, sourceCard.bottom() + 8, rightW, rule);
        appearanceCard = new PduRect(right, ruleCard.bottom() + 8, rightW, appearance);
    }

    /** The tower remains in the world beneath the dialogue and keeps signalling. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Suppresses the vanilla background; render draws its own translucent wash. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The draw methods rebuild this list every frame; clearing it first keeps rectangles from
        // an older layout out of click testing.
        hits.clear();
        graphics.fill(0, 0, width, height, 0xB8000000);

        graphics.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xFF12161B);
        PduTheme.outline(graphics, panel.x(), panel.y(), panel.w(), panel.h(), 0xFF2E3742);

        // Drawing order also sets the order of hits, which decides the winner where target
        // rectangles overlap.
        drawHeader(graphics);
        drawPreview(graphics, partialTick);
        drawSource(graphics, mouseX, mouseY);
        drawMetric(graphics, mouseX, mouseY);
        drawRule(graphics, mouseX, mouseY);
        drawAppearance(graphics, mouseX, mouseY);
        drawFooter(graphics, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    // ---- Header --------------------------------------------------------------

    private void drawHeader(GuiGraphics graphics) {
        int x = panel.x();
        int y = panel.y();
        graphics.fill(x + 1, y + 1, panel.right() - 1, y + HEADER_H, 0xFF1A1F26);
        graphics.fill(x + 1, y + HEADER_H - 1, panel.right() - 1, y + HEADER_H, 0xFF2E3742);

        graphics.drawString(font, "STATUS TOWER LIGHT", x + 10, y + 6, 0xFFE4E9EF, false);
        graphics.drawString(font, tower.getSourceSummary(), x + 10, y + 16, 0xFF8A96A4, false);

        // The state name is right-aligned 10 px from the panel edge, with a small square in the
        // same tint just to its left.
        StatusTowerLightBE.SignalState state = tower.getSignalState();
        String label = state.getDisplayName().toUpperCase(Locale.ROOT);
        int tint = severityTint(state);
        int labelX = panel.right() - 10 - font.width(label);
        graphics.drawString(font, label, labelX, y + 6, tint, false);
        graphics.fill(labelX - 10, y + 7, labelX - 4, y + 13, tint);
    }

    // ---- Preview -------------------------------------------------------------

    /**
     * A live miniature of the tower: base, lens stack, mirror and mast,
     * animated with the chosen style's pattern, followed by the current
     * reading and the pattern name.
     */
    private void drawPreview(GuiGraphics graphics, float partialTick) {
        PduRect area = PduCard.draw(graphics, font, previewCard, "Preview");

        // The preview shows the severity the edited thresholds would produce, not necessarily the
        // tower's applied state, so colour and pattern respond to edits before Apply.
        StatusTowerLightBE.SignalState display = previewSeverity();
        SignalPattern pattern = settings.getAlertStyle().patternFor(display);
        int colour = previewColour(display);
        // The clock value is divided by 20 to give the seconds the pattern's brightness is sampled
        // at; gameTime returns 0 when there is no level.
        double seconds = AnimationClock.time(gameTime(), partialTick) / 20.0;

        // Ease toward the pattern's brightness instead of following its steps.
        float level = (float) pattern.brightness(seconds, 0.0, 0.35);
        // A negative shownLevel marks the first frame, which takes the target brightness directly.
        shownLevel = shownLevel < 0 ? level : Ease.ease(shownLevel, level, 24f, partialTick);

        // Scale unit for the miniature, from 2 to 5. An area 200 px high gives (200 - 34) / 16 =
        // 10, clamped to 5, so the stack is 80 px. The stack plus 32 px for the three text lines
        // is centred vertically.
        int size = Math.max(2, Math.min(5, (area.h() - 34) / 16));
        int stack = 16 * size;
        int baseX = area.centerX();
        int top = area.y() + Math.max(0, (area.h() - stack - 32) / 2);
        int deck = top + stack;

        // Glow: a few translucent rings around the lens, fading with brightness.
        if (shownLevel > 0.02f) {
            // The outer ring is drawn first, so inner, stronger rings paint over it. At full
            // brightness the alphas are 34, 17 and 11. At 0.3 only ring 1 is drawn, with alpha 3;
            // the others fall to 1 and are skipped.
            for (int ring = 3; ring >= 1; ring--) {
                int alpha = (int) (34f * shownLevel * shownLevel / ring);
                if (alpha <= 2) {
                    continue;
                }
                int grow = ring * 2;
                graphics.fill(baseX - 4 * size / 2 - grow, deck - (int) (12.0 * size) - grow,
                        baseX + 4 * size / 2 + grow, deck - (int) (5.1 * size) + grow,
                        PduTheme.withAlpha(colour, alpha));
            }
        }

        // Base: foot, plinth and collar.
        int radius = Math.max(3, (int) (3.4 * size));
        // The body half-width is at least 3 px, and 17 px at size 5; the foot extends one size
        // unit further on each side.
        graphics.fill(baseX - radius - size, deck - size, baseX + radius + size, deck, 0xFF30353C);
        graphics.fill(baseX - radius, deck - (int) (2.8 * size), baseX + radius, deck - size, 0xFF4C535C);
        graphics.fill(baseX - radius, deck - (int) (4.2 * size), baseX + radius, deck - (int) (2.8 * size), 0xFFD8A824);

        // Six lens segments, each with its own brightness so rotating patterns sweep across.
        int lower = deck - (int) (12.0 * size);
        // lower is the lens top and upper its bottom, measured up from the deck in size units.
        int upper = deck - (int) (5.1 * size);
        // Angles run from -75 to +75 degrees in 30 degree steps across the front half, so a
        // rotating pattern lights the segments in turn. Segment edges use integer division of 2 *
        // radius, so widths may differ by a pixel, but together they span the body exactly.
        for (int segment = 0; segment < 6; segment++) {
            double theta = -Math.PI / 2.0 + Math.PI * (segment + 0.5) / 6.0;
            float face = (float) pattern.brightness(seconds, theta, 0.35);
            graphics.fill(baseX - radius + (2 * radius * segment / 6), lower,
                    baseX - radius + (2 * radius * (segment + 1) / 6), upper,
                    lensTint(colour, face));
        }
        // Faint horizontal lines every 3 px across the lens.
        for (int y = lower + 2; y < upper; y += 3) {
            graphics.fill(baseX - radius, y, baseX + radius, y + 1, 0x22000000);
        }

        // Dark caps below and above the lens.
        graphics.fill(baseX - radius - 1, upper, baseX + radius + 1, upper + size, 0xFF30353C);
        graphics.fill(baseX - radius - 1, lower - size, baseX + radius + 1, lower, 0xFF30353C);

        // Mirror above the lens: it turns when the pattern spins the vane and
        // reflects the lens colour while lit.
        int hub = top;
        int rim = lower - size - (int) (1.6 * size);
        // Vane-spinning patterns turn the mirror at 0.9 turns per second; other patterns hold it
        // at a fixed 0.4 rad.
        double spin = pattern.spinsVane()
                ? seconds * 0.9 * Math.PI * 2.0 : 0.4;
        // The mirror's half-width follows the cosine of its angle and never drops below 1 px
        // edge-on. At 0.4 rad and size 5 it is (int)(0.921 * 12) = 11 px.
        int width = Math.max(1, (int) (Math.abs(Math.cos(spin)) * 2.4 * size));
        graphics.fill(baseX - width, rim, baseX + width, rim + (int) (1.4 * size),
                shownLevel > 0.02f ? mirrorTint(colour) : 0xFF6A7078);

        // Top cap, finial and the two side legs down to the collar.
        graphics.fill(baseX - radius - 1, hub + size, baseX +  radius + 1,
                hub + 2 * size, 0xFF22262B);
        graphics.fill(baseX - 2, hub, baseX + 2, hub + size, 0xFFC28E3A);
        int legTop = hub + size;
        int legBottom = deck - (int) (4.2 * size);
        for (int side = -1; side <= 1; side += 2) {
            // The left leg's outer edge sits on the body edge; the right leg is shifted in by its
            // own width, so both legs stay inside the body.
            int legX = baseX + side * radius - (side < 0 ? 0 : size);
            graphics.fill(legX, legTop, legX + size, legBottom, 0xFF8A919A);
        }

        // Reading, value and pattern name under the miniature.
        int text = deck + 6;
        // An empty active metric label means there is no reading; it switches both the label line
        // and the value line to placeholders.
        String metric = tower.getActiveMetricLabel().isEmpty() ? "No reading" : tower.getActiveMetricLabel();
        graphics.drawString(font, trim(metric, area.w()), area.x(), text, 0xFF8A96A4, false);
        text += 10;
        String value = tower.getActiveMetricLabel().isEmpty()
                ? "—" : tower.getActiveMetricType().formatValue(tower.getActiveMetricValue());
        graphics.drawString(font, trim(value, area.w()), area.x(), text, 0xFFE4E9EF, false);
        text += 10;
        graphics.drawString(font, pattern.getDisplayName(), area.x(), text, severityTint(display), false);
    }

    private long gameTime() {
        // With no level, the animation clock runs from tick 0.
        return tower.getLevel() == null ? 0L : tower.getLevel().getGameTime();
    }

    /** Scales the lens colour by brightness; a nearly dark segment gets a fixed unlit tint. */
    private static int lensTint(int colour, float level) {
        // Anything at or below 0.02 counts as unlit. A lit segment keeps at least 22 % of each
        // channel: level 0.5 gives 0.22 + 0.39 = 0.61, so a channel of 242 becomes 148. Levels
        // above 1 are capped.
        if (level <= 0.02f) {
            return 0xFF2A2E34;
        }
        float bright = 0.22f + 0.78f * Math.min(1f, level);
        int r = Math.round(((colour >> 16) & 0xFF) * bright);
        int g = Math.round(((colour >> 8) & 0xFF) * bright);
        int b = Math.round((colour & 0xFF) * bright);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Lightened lens colour for the lit mirror. */
    private static int mirrorTint(int colour) {
        // Each channel becomes 60 + 0.62 × c, so 0 maps to 60 and 255 to 218; the alpha is forced
        // opaque.
        int r = Math.min(255, Math.round(60 + ((colour >> 16) & 0xFF) * 0.62f));
        int g = Math.min(255, Math.round(60 + ((colour >> 8) & 0xFF) * 0.62f));
        int b = Math.min(255, Math.round(60 + (colour & 0xFF) * 0.62f));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Off and no-data states are shown as they are; otherwise threshold
     * metrics are re-evaluated against the edited thresholds.
     */
    private StatusTowerLightBE.SignalState previewSeverity() {
        StatusTowerLightBE.SignalState actual = tower.getSignalState();
        // OFF and NO_DATA do not depend on thresholds, so they pass straight through.
        if (actual == StatusTowerLightBE.SignalState.OFF
                || actual == StatusTowerLightBE.SignalState.NO_DATA) {
            return actual;
        }
        // Threshold metrics rate the live value against the edited thresholds; binary metrics keep
        // the tower's own state.
        return settings.usesThresholdLogic()
                ? settings.thresholdSeverity(tower.getActiveMetricValue()) : actual;
    }

    /** A fixed lens colour, or green, amber or red by severity for the Auto lens. */
    private int previewColour(StatusTowerLightBE.SignalState severity) {
        StatusTowerLightSettings.Lens lens = settings.getLens();
        // A fixed lens ignores severity; rgb supplies the colour and the opaque alpha is added
        // here.
        if (!lens.isAuto()) {
            return 0xFF000000 | lens.rgb();
        }
        return switch (severity) {
            // Under Auto, NO_DATA shares the warning colour and OFF shares the normal colour.
            case CRITICAL -> 0xFFF2402C;
            case WARNING, NO_DATA -> 0xFFFFA61E;
            case NORMAL, OFF -> 0xFF4ADE5A;
        };
    }

    // ---- Cards ---------------------------------------------------------------

    /** Text tint for each signal state. */
    private static int severityTint(StatusTowerLightBE.SignalState state) {
        // Used for the header state label and for the pattern name under the preview.
        return switch (state) {
            case NORMAL -> 0xFF5FBF7F;
            case WARNING -> 0xFFD9A441;
            case CRITICAL -> 0xFFCF5C4A;
            case NO_DATA -> 0xFF5AA9D6;
            case OFF -> 0xFF56606C;
        };
    }

    private void drawSource(GuiGraphics graphics, int mouseX, int mouseY) {
        PduRect area = PduCard.draw(graphics, font, sourceCard, "Source");
        // The whole control's rectangle is registered with index 0; activate asks segmentAt which
        // segment the click landed on.
        sourceMode.draw(graphics, font, area.x(), area.y(), 13, mouseX, mouseY);
        hits.add(new Hit(new PduRect(area.x(), area.y(), sourceMode.width(font), 13), ACT_SOURCE_MODE, 0));

        int y = area.y() + 17;
        // Local mode lists at most two adjacent sources, highlighting the first. The note about
        // the worse reading appears only when there is a second row and room for it below.
        if (settings.getSourceMode() == StatusTowerLightSettings.SourceMode.LOCAL) {
            List<String> rows = tower.localSourceSummaries();
            if (rows.isEmpty()) {
                graphics.drawString(font, "Nothing adjacent to watch", area.x(), y, 0xFF56606C, false);
            } else {
                for (int i = 0; i < rows.size() && i < 2; i++) {
                    graphics.fill(area.x(), y + 2, area.x() + 2, y + 6,
                            i == 0 ? 0xFFB08C46 : 0xFF56606C);
                    graphics.drawString(font, trim(rows.get(i), area.w() - 6), area.x() + 6, y,
                            i == 0 ? 0xFFE4E9EF : 0xFF8A96A4, false);
                    y += 10;
                }
                if (rows.size() > 1 && y + 8 <= area.bottom()) {
                    graphics.drawString(font, "worst of the two decides", area.x() + 6, y,
                            0xFF56606C, false);
                }
            }
        } else {
            // In linked mode the summary is drawn bright only when the source state is BOUND.
            graphics.drawString(font, trim(tower.getSourceSummary(), area.w()), area.x(), y,
                    tower.getSourceState() == StatusTowerLightBE.SourceState.BOUND ? 0xFFE4E9EF : 0xFF56606C,
                    false);
            graphics.drawString(font, "fed by a Display Link", area.x(), y + 10, 0xFF56606C, false);
        }
    }

    private void drawMetric(GuiGraphics graphics, int mouseX, int mouseY) {
        PduRect area = PduCard.draw(graphics, font, metricCard, "Metric");
        // Options depend on the source kind, so the list can change whenever the source mode does.
        StatusTowerLightSettings.Metric[] metrics = settings.getMetricOptions(sourceKind());
        // Wrap the chips onto further rows and stop at the card's bottom edge.
        int x = area.x();
        int y = area.y();
        for (int i = 0; i < metrics.length; i++) {
            String label = metrics[i].getDisplayName();
            int width = PduChip.width(font, label);
            // A chip that would overflow starts a new 14 px row, but never when it is first in its
            // row. A chip wider than the card is still placed, and the loop keeps advancing.
            if (x + width > area.right() && x > area.x()) {
                x = area.x();
                y += 14;
            }
            // A chip that would spill below the card is neither drawn nor registered. Rows fill in
            // order, so every later chip would spill too, and the loop stops here.
            if (y + 11 > area.bottom()) {
                break;
            }
            boolean selected = metrics[i] == settings.getMetric();
            PduRect chip = new PduRect(x, y, width, 11);
            PduChip.draw(graphics, font, x, y, label,
                    selected ? 0xFFB08C46 : 0xFF8A96A4,
                    chip.contains(mouseX, mouseY), false);
            // The index refers to the options array as it was when drawn; activate fetches the
            // options again and rejects an index past their end.
            hits.add(new Hit(chip, ACT_METRIC, i));
            x += width + 3;
        }
    }

    private void drawRule(GuiGraphics graphics, int mouseX, int mouseY) {
        PduRect area = PduCard.draw(graphics, font, ruleCard, "Rule");
        // Binary metrics get a lit/dark table instead of the gauge, and track keeps whatever
        // bounds it last had.
        if (!settings.usesThresholdLogic()) {
            drawBinaryRule(graphics, area, mouseX, mouseY);
            return;
        }
        direction.draw(graphics, font, area.x(), area.y(), 13, mouseX, mouseY);
        hits.add(new Hit(new PduRect(area.x(), area.y(), direction.width(font), 13), ACT_DIRECTION, 0));

        float warning = settings.getWarningThreshold();
        float critical = settings.getCriticalThreshold();
        float live = tower.getActiveMetricValue();
        // The same scale is recomputed in mouseClicked, nudge and mouseDragged, so handle
        // positions and click tests agree with the drawing.
        float max = gaugeMax(warning, critical, live);

        // The track sits 24 px below the direction control, leaving room for the W and C labels
        // drawn 14 px above it.
        int trackY = area.y() + 24;
        track = new PduRect(area.x(), trackY, area.w(), 12);
        int warnX = valueToX(warning, max);
        int critX = valueToX(critical, max);
        boolean hiWorse = settings.getThresholdDirection() == StatusTowerLightSettings.ThresholdDirection.HIGHER_IS_WORSE;

        // Normal, warning and critical bands, ordered by the threshold direction.
        if (hiWorse) {
            // band draws nothing when its right edge is not past its left, so thresholds in the
            // opposite order simply lose the middle band.
            band(graphics, track.x(), warnX, 0xFF5FBF7F);
            band(graphics, warnX, critX, 0xFFD9A441);
            band(graphics, critX, track.right(), 0xFFCF5C4A);
        } else {
            band(graphics, track.x(), critX, 0xFFCF5C4A);
            band(graphics, critX, warnX, 0xFFD9A441);
            band(graphics, warnX, track.right(), 0xFF5FBF7F);
        }
        PduTheme.outline(graphics, track.x(), track.y(), track.w(), track.h(), 0xFF2E3742);

        // Eased live marker, with the numeric reading in the preview.
        if (!Float.isNaN(live)) {
            // Eases by a fixed factor per frame rather than by partial tick. A NaN reading hides
            // the marker and leaves the last eased value in place.
            shownValue = Float.isNaN(shownValue)
                    ? live : Ease.ease(shownValue, live, 10f, 1f);
            int liveX = valueToX(shownValue, max);
            graphics.fill(liveX - 1, track.y() - 3, liveX + 1, track.bottom() + 3, 0xFFE4E9EF);
        }
        handle(graphics, warnX, "W", mouseX, mouseY);
        handle(graphics, critX, "C", mouseX, mouseY);

        // The scale labels and the stepper row each appear only when they fit inside the card.
        int y = track.bottom() + 3;
        if (y + 8 <= area.bottom()) {
            graphics.drawString(font, "0", track.x(), y, 0xFF56606C, false);
            String top = fmt(max);
            graphics.drawString(font, top, track.right() - font.width(top), y, 0xFF56606C, false);
        }

        y += 10;
        if (y + 11 <= area.bottom()) {
            int x = area.x();
            // stepper returns its width including a 4 px trailing gap, and the extra 6 px
            // separates the two steppers.
            x += stepper(graphics, x, y, "W " + fmt(warning), ACT_WARN_STEP, mouseX, mouseY) + 6;
            x += stepper(graphics, x, y, "C " + fmt(critical), ACT_CRIT_STEP, mouseX, mouseY);
            // The hint is right-aligned and shown only when it leaves 8 px clear after the
            // steppers.
            if (area.right() - font.width("drag the handles") > x + 8) {
                graphics.drawString(font, "drag the handles", area.right() - font.width("drag the handles"),
                        y + 2, 0xFF56606C, false);
            }
        }
    }

    /**
     * Registers the minus chip with index -1 and the plus chip with +1, so nudge can use the index
     * directly as the step sign. The label field is the text width plus 8 px, with the text inset
     * 4 px.
     */
    private int stepper(GuiGraphics graphics, int x, int y, String label, int action, int mouseX, int mouseY) {
        int w = font.width(label) + 8;
        PduRect minus = new PduRect(x, y, 9, 11);
        PduRect plus = new PduRect(x + 9 + w, y, 9, 11);
        PduChip.draw(graphics, font, minus.x(), y, "-", 0xFF8A96A4, minus.contains(mouseX, mouseY), false);
        graphics.fill(x + 9, y, x + 9 + w, y + 11, 0xFF12161B);
        graphics.drawString(font, label, x + 13, y + 2, 0xFFE4E9EF, false);
        PduChip.draw(graphics, font, plus.x(), y, "+", 0xFF8A96A4, plus.contains(mouseX, mouseY), false);
        hits.add(new Hit(minus, action, -1));
        hits.add(new Hit(plus, action, 1));
        return 9 + w + 9 + 4;
    }

    private void band(GuiGraphics graphics, int left, int right, int tint) {
        if (right <= left) {
            return;
        }
        graphics.fill(left, track.y(), right, track.bottom(), PduTheme.withAlpha(tint, 0x66));
    }

    private void handle(GuiGraphics graphics, int x, String name, int mouseX, int mouseY) {
        // Hover covers 4 px either side of the handle and 4 px beyond the track edges;
        // mouseClicked grabs with a wider zone of 6 px sideways and 5 px vertically.
        boolean hot = Math.abs(mouseX - x) <= 4 && mouseY >= track.y() - 4 && mouseY <= track.bottom() + 4;
        graphics.fill(x - 2, track.y() - 4, x + 2, track.bottom() + 4,
                hot ? 0xFFE4E9EF : 0xFF8A96A4);
        graphics.drawString(font, name, x - font.width(name) / 2, track.y() - 14,
                hot ? 0xFFE4E9EF : 0xFF8A96A4, false);
    }

    private void drawBinaryRule(GuiGraphics graphics, PduRect area, int mouseX, int mouseY) {
        // Inverting swaps which signal value lights the tower; both rows are drawn so the effect
        // of the chip is visible.
        boolean inverted = settings.isBinaryInvert();
        graphics.drawString(font, "Signal true", area.x(), area.y() + 2, 0xFF8A96A4, false);
        graphics.drawString(font, "→", area.x() + 58, area.y() + 2, 0xFF56606C, false);
        graphics.drawString(font, inverted ? "dark" : "lit", area.x() + 72, area.y() + 2,
                inverted ? 0xFF56606C : 0xFF5FBF7F, false);

        graphics.drawString(font, "Signal false", area.x(), area.y() + 14, 0xFF8A96A4, false);
        graphics.drawString(font, "→", area.x() + 58, area.y() + 14, 0xFF56606C, false);
        graphics.drawString(font, inverted ? "lit" : "dark", area.x() + 72, area.y() + 14,
                inverted ? 0xFF5FBF7F : 0xFF56606C, false);

        String invert = inverted ? "Inverted" : "Invert";
        // The Invert chip is right-aligned and placed vertically between the two table rows.
        PduRect chip = new PduRect(area.right() - PduChip.width(font, invert), area.y() + 6,
                PduChip.width(font, invert), 11);
        PduChip.draw(graphics, font, chip.x(), chip.y(), invert,
                inverted ? 0xFFB08C46 : 0xFF8A96A4, chip.contains(mouseX, mouseY), false);
        hits.add(new Hit(chip, ACT_INVERT, 0));

        // The explanation is drawn only when the card is at least 40 px tall.
        if (area.y() + 40 <= area.bottom()) {
            graphics.drawString(font, "This metric is on or off, so the", area.x(), area.y() + 32,
                    0xFF56606C, false);
            graphics.drawString(font, "warning and critical thresholds do not apply.", area.x(), area.y() + 42,
                    0xFF56606C, false);
        }
    }

    private void drawAppearance(GuiGraphics graphics, int mouseX, int mouseY) {
        PduRect area = PduCard.draw(graphics, font, appearanceCard, "Appearance");

        // Lens swatches, with the selected lens's name after them when it fits.
        graphics.drawString(font, "Lens", area.x(), area.y() + 2, 0xFF8A96A4, false);
        // Swatches start 30 px in, after the Lens label, and step 14 px, leaving a 2 px gap. Index
        // i follows Lens.values(), which activate reads back.
        int x = area.x() + 30;
        StatusTowerLightSettings.Lens[] lenses = StatusTowerLightSettings.Lens.values();
        for (int i = 0; i < lenses.length; i++) {
            PduRect swatch = new PduRect(x, area.y(), 12, 12);
            boolean selected = lenses[i] == settings.getLens();
            if (lenses[i].isAuto()) {
                // The Auto swatch shows all three severity colours.
                int third = (swatch.w() - 2) / 3;
                graphics.fill(swatch.x() + 1, swatch.y() + 1, swatch.x() + 1 + third, swatch.bottom() - 1, 0xFF4ADE5A);
                graphics.fill(swatch.x() + 1 + third, swatch.y() + 1, swatch.x() + 1 + third * 2, swatch.bottom() - 1, 0xFFFFA61E);
                graphics.fill(swatch.x() + 1 + third * 2, swatch.y() + 1, swatch.right() - 1, swatch.bottom() - 1, 0xFFF2402C);
            } else {
                graphics.fill(swatch.x() + 1, swatch.y() + 1, swatch.right() - 1, swatch.bottom() - 1,
                        0xFF000000 | lenses[i].rgb());
            }
            PduTheme.outline(graphics, swatch.x(), swatch.y(), swatch.w(), swatch.h(),
                    selected ? 0xFFE4E9EF : swatch.contains(mouseX, mouseY) ? 0xFF3D4855 : 0xFF2E3742);
            if (selected) {
                graphics.fill(swatch.x(), swatch.bottom() + 1, swatch.right(), swatch.bottom() + 2, 0xFFB08C46);
            }
            hits.add(new Hit(swatch, ACT_LENS, i));
            x += 14;
        }
        String lensLabel = settings.getLens().getDisplayName();
        // The lens name is drawn 6 px after the last swatch only if it fits inside the card.
        if (x + 6 + font.width(lensLabel) <= area.right()) {
            graphics.drawString(font, lensLabel, x + 6, area.y() + 2, 0xFF8A96A4, false);
        }

        graphics.drawString(font, "Style", area.x(), area.y() + 19, 0xFF8A96A4, false);
        style.draw(graphics, font, area.x() + 30, area.y() + 16, 13, mouseX, mouseY);
        // Style and Horn register the whole control like the source mode, aligned 30 px in under
        // the lens row.
        hits.add(new Hit(new PduRect(area.x() + 30, area.y() + 16, style.width(font), 13), ACT_STYLE, 0));

        graphics.drawString(font, "Horn", area.x(), area.y() + 36, 0xFF8A96A4, false);
        sounder.draw(graphics, font, area.x() + 30, area.y() + 33, 13, mouseX, mouseY);
        hits.add(new Hit(new PduRect(area.x() + 30, area.y() + 33, sounder.width(font), 13), ACT_SOUNDER, 0));
    }

    // ---- Footer --------------------------------------------------------------

    private void drawFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        int top = panel.bottom() - FOOTER_H;
        graphics.fill(panel.x() + 1, top, panel.right() - 1, panel.bottom() - 1, 0xFF1A1F26);
        graphics.fill(panel.x() + 1, top, panel.right() - 1, top + 1, 0xFF2E3742);

        // The summary may use the width from its start to 8 px short of the Cancel button, and is
        // trimmed with an ellipsis beyond that.
        int maxExplain = cancelRect().x() - 8 - (panel.x() + 10);
        graphics.drawString(font, trim(explain(), maxExplain), panel.x() + 10, top + 9, 0xFF8A96A4, false);

        drawButton(graphics, applyRect(), "Apply", 0xFFB08C46, mouseX, mouseY);
        drawButton(graphics, cancelRect(), "Cancel", 0xFF8A96A4, mouseX, mouseY);
    }

    private PduRect applyRect() {
        // Apply is 54 px wide and 10 px from the right edge; Cancel sits 58 px further left,
        // leaving a 4 px gap. Both are rebuilt from panel on each call, so drawing and click tests
        // match.
        return new PduRect(panel.right() - 10 - 54, panel.bottom() - FOOTER_H + 5, 54, 15);
    }

    private PduRect cancelRect() {
        return new PduRect(panel.right() - 10 - 54 - 58, panel.bottom() - FOOTER_H + 5, 54, 15);
    }

    private void drawButton(GuiGraphics graphics, PduRect bounds, String label, int colour,
                            int mouseX, int mouseY) {
        boolean hovered = bounds.contains(mouseX, mouseY);
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                hovered ? 0xFF232A33 : 0xFF12161B);
        PduTheme.outline(graphics, bounds.x(), bounds.y(), bounds.w(), bounds.h(),
                hovered ? colour : 0xFF2E3742);
        graphics.drawString(font, label, bounds.centerX() - font.width(label) / 2, bounds.y() + 4, colour, false);
    }

    /** One-line summary of the chosen lens, style and horn. */
    private String explain() {
        StringBuilder sb = new StringBuilder();
        sb.append(settings.getLens().isAuto() ? "Green to amber to red"
                : settings.getLens().getDisplayName() + " lens").append(", ");
        sb.append(switch (settings.getAlertStyle()) {
            case CLASSIC -> "blink on warning, double flash on critical";
            case CALM -> "pulse on warning, blink on critical";
            case URGENT -> "double flash on warning, strobe on critical";
            case BEACON -> "pulse on warning, rotating mirror on critical";
            case SOLID -> "no flashing at any level";
        });
        // The horn is mentioned only when it is not OFF, using its display name in lower case.
        if (settings.getSounder() != StatusTowerLightSettings.Sounder.OFF) {
            sb.append(", horn ").append(settings.getSounder().getDisplayName().toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    // ---- Scale and units -----------------------------------------------------

    /** Chooses a rounded scale above both thresholds and the live value, if there is one. */
    private static float gaugeMax(float warning, float critical, float live) {
        // Example: warning 80, critical 90, live 50 gives peak 90 and base 112.5; magnitude is
        // 100, and 1.25 is the first multiplier that reaches base, so the scale is 125. A NaN
        // reading is ignored, and base is never below 1, so zero or negative thresholds give a
        // scale of 1.
        float peak = Math.max(warning, critical);
        if (!Float.isNaN(live)) {
            peak = Math.max(peak, live);
        }
        float base = Math.max(1f, peak * 1.25f);
        // base / magnitude lies in [1, 10), so the loop returns once a multiplier reaches that
        // ratio.
        double magnitude = Math.pow(10, Math.floor(Math.log10(base)));
        for (double multiplier : new double[]{1, 1.25, 1.5, 2, 2.5, 3, 4, 5, 7.5, 10}) {
            if (base <= magnitude * multiplier) {
                return (float) (magnitude * multiplier);
            }
        }
        return (float) (magnitude * 10);
    }

    private int valueToX(float value, float max) {
        // Values outside 0..max pin to the track ends. With max 125 and a 300 px track, 80 maps to
        // track.x() + 192.
        return track.x() + Math.round(track.w() * Mth.clamp(value / max, 0f, 1f));
    }

    private float xToValue(double mouseX, float max) {
        // Inverse of valueToX. The width divisor is at least 1, and the result is clamped to
        // 0..max.
        float fraction = Mth.clamp((float) ((mouseX - track.x()) / Math.max(1, track.w())), 0f, 1f);
        return fraction * max;
    }

    // ---- Input ---------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button drives this screen; other buttons get the default handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // The footer buttons are tested first because they are not in hits.
        if (applyRect().contains(mouseX, mouseY)) {
            applyAndClose();
            return true;
        }
        if (cancelRect().contains(mouseX, mouseY)) {
            onClose();
            return true;
        }
        // track holds bounds only from the gauge drawing, hence the threshold-logic check. When
        // either handle is within 6 px the nearer one is grabbed, and a tie goes to warning.
        if (settings.usesThresholdLogic() && mouseY >= track.y() - 5 && mouseY <= track.bottom() + 5) {
            float max = gaugeMax(settings.getWarningThreshold(), settings.getCriticalThreshold(), tower.getActiveMetricValue());
            int warnX = valueToX(settings.getWarningThreshold(), max);
            int critX = valueToX(settings.getCriticalThreshold(), max);
            double dw = Math.abs(mouseX - warnX);
            double dc = Math.abs(mouseX - critX);
            if (Math.min(dw, dc) <= 6) {
                dragging = dw <= dc ? 1 : 2;
                return true;
            }
        }
        // The first registered target that activates wins. A target that declines, such as a gap
        // between segments, lets later targets and the default handling try.
        for (Hit hit : hits) {
            if (hit.bounds().contains(mouseX, mouseY) && activate(hit, mouseX, mouseY)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** @return true when the hit was actually consumed (an empty segment gap is not). */
    private boolean activate(Hit hit, double mouseX, double mouseY) {
        switch (hit.action()) {
            // A new source mode can change the source kind, so the metric is validated again and
            // the layout redone.
            case ACT_SOURCE_MODE -> {
                int segment = sourceMode.segmentAt(mouseX, mouseY);
                if (segment < 0) {
                    return false;
                }
                settings.setSourceMode(StatusTowerLightSettings.SourceMode.values()[segment]);
                sourceMode.setSelected(segment);
                settings.ensureMetricSupported(sourceKind());
                layout();
            }
            case ACT_METRIC -> {
                StatusTowerLightSettings.Metric[] metrics = settings.getMetricOptions(sourceKind());
                // Rejects an index registered before the options list became shorter.
                if (hit.index() >= metrics.length) {
                    return false;
                }
                settings.setMetric(metrics[hit.index()]);
                layout();
            }
            case ACT_DIRECTION -> {
                int segment = direction.segmentAt(mouseX, mouseY);
                if (segment < 0) {
                    return false;
                }
                settings.setThresholdDirection(StatusTowerLightSettings.ThresholdDirection.values()[segment]);
                direction.setSelected(segment);
            }
            case ACT_INVERT -> settings.setBinaryInvert(!settings.isBinaryInvert());
            case ACT_LENS -> settings.setLens(StatusTowerLightSettings.Lens.values()[hit.index()]);
            case ACT_STYLE -> {
                int segment = style.segmentAt(mouseX, mouseY);
                if (segment < 0) {
                    return false;
                }
                settings.setAlertStyle(StatusTowerLightSettings.AlertStyle.values()[segment]);
                style.setSelected(segment);
            }
            case ACT_SOUNDER -> {
                int segment = sounder.segmentAt(mouseX, mouseY);
                if (segment < 0) {
                    return false;
                }
                settings.setSounder(StatusTowerLightSettings.Sounder.values()[segment]);
                sounder.setSelected(segment);
            }
            case ACT_WARN_STEP -> nudge(true, hit.index());
            case ACT_CRIT_STEP -> nudge(false, hit.index());
            default -> {
                return false;
            }
        }
        // The click sound plays only for actions that were consumed.
        playClick();
        return true;
    }

    /** hasShiftDown held gives the fine resolution; plain click steps are coarse. */
    private void nudge(boolean warning, int sign) {
        // Example: with max 125 a step is 6.25, or 0.625 with Shift; sign is the stepper's hit
        // index, -1 or +1.
        float max = gaugeMax(settings.getWarningThreshold(), settings.getCriticalThreshold(), tower.getActiveMetricValue());
        float step = (hasShiftDown() ? max / 200f : max / 20f) * sign;
        if (warning) {
            settings.setWarningThreshold(settings.getWarningThreshold() + step);
        } else {
            settings.setCriticalThreshold(settings.getCriticalThreshold() + step);
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging == 0) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        // max is recomputed from the current thresholds on every event, so the scale can change
        // while a handle moves. dragging 1 sets warning and 2 sets critical; the other threshold
        // is passed through unchanged.
        float max = gaugeMax(settings.getWarningThreshold(), settings.getCriticalThreshold(), tower.getActiveMetricValue());
        float value = xToValue(mouseX, max);
        if (dragging == 1) {
            settings.setThresholds(value, settings.getCriticalThreshold());
        } else {
            settings.setThresholds(settings.getWarningThreshold(), value);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ending a drag consumes the release and plays one click, rather than one per drag step.
        if (dragging != 0) {
            dragging = 0;
            playClick();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void playClick() {
        if (this.minecraft != null) {
            // Plays the quiet UI click; nothing is played without a client instance.
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.35f));
        }
    }

    // ---- Apply ---------------------------------------------------------------

    private StatusTowerLightSettings.SourceKind sourceKind() {
        // The tower works out the kind for the mode being edited, not the applied one; metric
        // options and validation depend on it.
        return tower.getPreviewSourceKind(settings.getSourceMode());
    }

    private void applyAndClose() {
        // Sends the block position and the edited settings to the server, then closes; this is the
        // only path that transmits changes.
        PacketDistributor.sendToServer(new StatusTowerLightConfigPacket(tower.getBlockPos(), settings));
        onClose();
    }

    private String trim(String value, int width) {
        // Strings that fit are returned unchanged. Otherwise the longest prefix that fits in the
        // width minus the ellipsis is kept, with that width clamped at zero.
        if (font.width(value) <= width) {
            return value;
        }
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...";
    }

    private static String fmt(float value) {
        // 150000 prints as "150k". Values within 0.05 of a whole number print as integers (12.03
        // becomes "12"), and others get one decimal (12.5 stays "12.5").
        if (Math.abs(value) >= 100000) {
            return String.format(Locale.ROOT, "%.0fk", value / 1000f);
        }
        if (Math.abs(value - Math.round(value)) < 0.05f) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * action is an ACT_ code. index is a metric or lens position, the stepper sign -1 or +1, or 0
     * for segmented controls, which find their segment on click.
     */
    private record Hit(PduRect bounds, int action, int index) {
    }
}
