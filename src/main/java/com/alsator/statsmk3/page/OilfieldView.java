/*
 * Reads every linked pumpjack into a fresh snapshot and paints it as an animated well
 * cross-section with headline stats. update() advances a stroke phase and a spring from the
 * strongest well's duty. drawContent() reads again and passes phase and spring value to the static
 * paint(). paint() stacks a header, the first well's scene, a three-column stat row and a list of
 * the other wells, each only if enough height remains. Only phase and the beam spring persist
 * between frames; everything else is rebuilt by read().
 */
package com.alsator.statsmk3.page;

import com.alsator.data.TimeSeriesStore;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The pumpjack viewer: an animated beam for the primary well, plus the hero facts of
 * remaining oil, extraction rate, and the time until the well runs dry.
 *
 * <p>Remaining oil is painted against the highest value seen in the recent history,
 * so the bar reflects how much of that peak is left.
 */
@OnlyIn(Dist.CLIENT)
public final class OilfieldView extends StudioView {
    /**
     * Family keys passed to SourceProbe.byFamily in read() to pick which linked units count as
     * wells.
     */
    static final String[] FAMILIES = {"diesel.pumpjack"};

    /** Full beam cycles per second at full duty. */
    private static final float STROKE_HZ = 0.42F;

    /**
     * Its target is set to the field's duty cycle each update and stepped by dt, and its value
     * scales the beam swing in drawPumpjack.
     */
    private final Spring beam = Spring.ui(0.0F);
    /**
     * Stroke position in cycles, wrapped by the modulo in update; one unit is one full beam cycle,
     * so sin(phase * 2π) drives the tilt.
     */
    private float phase;

    public OilfieldView(StudioContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "oilfield";
    }

    @Override
    public String label() {
        return "Oilfield";
    }

    @Override
    public void drawIcon(PanelSurface surface, float cx, float cy, int color) {
        Shapes.line(surface, cx - 6.0F, cy + 5.0F, cx - 1.0F, cy - 3.0F, 1.4F, color);
        Shapes.line(surface, cx - 4.0F, cy - 1.0F, cx + 6.0F, cy - 4.0F, 1.4F, color);
        Shapes.rect(surface, cx + 4.0F, cy - 4.0F, 1.3F, 9.0F, color);
    }

    @Override
    protected void build() {
        // Laid out procedurally from the content rect each frame — see paint().
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        // read() runs again in drawContent, so the probe is queried twice per frame and both calls
        // see the current values.
        Field field = read();
        // At duty 1 and dt 0.05 the phase advances 0.021, so a cycle takes about 2.4 s; at duty 0
        // the phase stops and the beam holds its last tilt.
        phase = (phase + dt * STROKE_HZ * field.dutyCycle()) % 1.0F;
        beam.set(field.dutyCycle()).step(dt);
    }

    @Override
    protected void drawContent(PanelSurface panel) {
        paint(panel, area, read(), phase, beam.value());
    }

    record Well(
            String name, boolean started, boolean pipeValid,
            float pipeLength, float oilRemaining, float[] history, float depletionPerSecond) {
        /** Beam duty: only a started, intact, oil-bearing well moves. */
        float duty() {
            // Duty is all or nothing, 1 or 0, so the spring target only ever jumps between those
            // two values.
            return started && pipeValid && oilRemaining > 0.0F ? 1.0F : 0.0F;
        }

        String state() {
            // Checks run in priority order: a broken pipe hides dryness, and dryness hides the
            // started flag.
            if (!pipeValid) return "PIPE BROKEN";
            if (oilRemaining <= 0.0F) return "DRY";
            return started ? "PUMPING" : "STOPPED";
        }

        int stateColor() {
            // Same precedence as state(), so the colour always agrees with the label: red for
            // broken or dry, green pumping, grey stopped.
            if (!pipeValid || oilRemaining <= 0.0F) return 0xFFFF5A47;
            return started ? 0xFF34D399 : 0xFF5F6773;
        }
    }

    record Field(List<Well> wells) {
        boolean isEmpty() {
            return wells.isEmpty();
        }

        Well primary() {
            // Returns null for an empty field; paint returns early on isEmpty before calling this.
            return wells.isEmpty() ? null : wells.get(0);
        }

        /** Strongest well drives the shared beam motion. */
        float dutyCycle() {
            float duty = 0.0F;
            // Maximum over all wells, so one pumping well animates the beam; with no wells the
            // result is 0.
            for (Well well : wells) duty = Math.max(duty, well.duty());
            return duty;
        }

        float totalOil() {
            float total = 0.0F;
            for (Well well : wells) total += well.oilRemaining();
            return total;
        }
    }

    /** Reads every linked pumpjack into a field snapshot. */
    private Field read() {
        List<Well> wells = new ArrayList<>();
        for (SourceProbe.Unit unit : SourceProbe.byFamily(ctx.panel, FAMILIES)) {
            TimeSeriesStore oil = unit.store("oil_remaining_mb");
            // Without an oil store the history is empty, which also leaves peakOf with only the
            // current reading.
            float[] history = oil == null ? new float[0] : oil.getDataWindow(160);
            // Negated so falling oil gives a positive depletion per sample and rising oil a
            // negative one, which drawStats shows as idle.
            float perSample = -PageArt.slope(history, history.length);
            // Converts the sample interval from ticks to seconds at 20 ticks per second, clamped
            // to 0.05 s to keep the divisor above zero; a 20-tick interval and a slope of -5 per
            // sample give 5 mB/s.
            float secondsPerSample = oil == null ? 1.0F
                    : Math.max(0.05F, oil.getSampleIntervalTicks() / 20.0F);
            wells.add(new Well(
                    unit.label(),
                    unit.flag("pumpjack_started"),
                    unit.flag("pumpjack_valid"),
                    unit.value("pipe_length", 0.0F),
                    unit.value("oil_remaining_mb", 0.0F),
                    history,
                    perSample / secondsPerSample));
        }
        return new Field(wells);
    }

    /**
     * Paints the whole viewer into {@code area}.
     */
    static void paint(PanelSurface s, Rect area, Field field, float phase, float beam) {
        s.text("Oilfield", area.x, area.y, 0xFFECEEF2, 1.5F);
        s.text(field.isEmpty()
                        ? "No pumpjack linked"
                        : field.wells().size() + (field.wells().size() == 1 ? " well" : " wells")
                                + ", " + Text.value(field.totalOil()) + " mB in reserve",
                area.x, area.y + 20.0F, 0xFF5F6773, 1.0F);

        Rect body = area.inset(0.0F, 46.0F, 0.0F, 0.0F);
        if (field.isEmpty()) {
            drawEmpty(s, body.top(104.0F));
            return;
        }

        Well well = field.primary();
        // Scene takes 62% of the body, clamped to 150..300: a 400-high body gives 248, a 200-high
        // body gives 150.
        float sceneHeight = Math.max(150.0F, Math.min(body.h * 0.62F, 300.0F));
        drawScene(s, body.top(sceneHeight), well, phase, beam);

        Rect below = body.below(sceneHeight + 12.0F);
        // Stats need more than 40 px below the scene; the well list needs more than 96 px and a
        // second well, and starts 52 px down, under the 46 px stat row.
        if (below.h > 40.0F) drawStats(s, below.top(46.0F), well);
        if (below.h > 96.0F && field.wells().size() > 1) drawWellList(s, below.below(52.0F), field);
    }

    /** The animated well cross-section: beam, wellhead, pipe, and the oil bar. */
    private static void drawScene(PanelSurface s, Rect scene, Well well, float phase, float duty) {
        if (scene.isEmpty()) return;
        Shapes.card(s, scene, 8.0F, 0xFF111318, 0xFF242932);
        Rect art = scene.inset(12.0F);
        PageArt.machineHeader(s, art, well.name(), well.state(), well.stateColor());
        Rect field = art.below(20.0F);
        // Below 60 px there is no room for ground and pumpjack, so only the card and header are
        // drawn.
        if (field.h < 60.0F) return;

        // Ground below the horizon, with faint strata lines.
        float horizon = field.y + field.h * 0.46F;
        Rect ground = new Rect(field.x, horizon, field.w, field.bottom() - horizon);
        Shapes.rect(s, ground, 0xFF14100C);
        for (int layer = 1; layer <= 3; layer++) {
            // Strata at a quarter, half and three quarters of the ground depth, fading from alpha
            // 0.43 to 0.31 to 0.19 as they go deeper.
            float y = horizon + ground.h * (layer / 4.0F);
            Shapes.rect(s, ground.x, Math.round(y), ground.w, 1.0F,
                    Tokens.alpha(0xFF3A2E20, 0.55F - layer * 0.12F));
        }
        Shapes.rect(s, field.x, Math.round(horizon), field.w, 1.0F, Tokens.alpha(0xFF8A6A45, 0.80F));

        // The pumpjack stands above the horizon; the well bore descends from its wellhead.
        Rect pumpRect = new Rect(
                field.x + field.w * 0.04F,
                field.y,
                field.w * 0.46F,
                horizon - field.y);
        // Computed from the same pumpRect drawPumpjack receives, so the bore lines up with the rod
        // at rest.
        float wellheadX = wellheadX(pumpRect);
        drawPumpjack(s, pumpRect, phase, duty);

        drawReservoir(s, ground, well, wellheadX);
    }

    // -- Pumpjack geometry ------------------------------------------------

    /**
     * Half length of the walking beam, limited by the width of the pump area and
     * by the height of the trestle.
     */
    private static float beamHalf(Rect pumpRect) {
        float height = pumpRect.h * 0.66F;
        // Example: a 200×100 pump area gives height 66 and min(68, 89.1) = 68.
        return Math.min(pumpRect.w * 0.34F, height * 1.35F);
    }

    /** Wellhead X, shared by the mechanism drawing and the well bore. */
    private static float wellheadX(Rect pumpRect) {
        float half = beamHalf(pumpRect);
        float pivotX = pumpRect.x + half * 0.85F + 6.0F;
        // Repeats drawPumpjack's pivot and head geometry at zero swing and adds 0.9 of the
        // horsehead radius, so it lands on the rod's rest position; any change to that geometry
        // must be mirrored here.
        return pivotX + half + Math.max(4.5F, pumpRect.h * 0.66F * 0.13F) * 0.9F;
    }

    /**
     * The pump mechanism in profile: trestle legs up to a pivot, the walking beam
     * swinging about it with the counterweight on the short arm, and the horsehead
     * with its rod down to the wellhead. The swing follows {@code phase} and is
     * scaled by {@code beamAmount}, never below a small minimum.
     */
    private static void drawPumpjack(PanelSurface s, Rect area, float phase, float beamAmount) {
        // When the pump area is too small the mechanism is skipped, but drawReservoir still draws
        // the pipe at wellheadX.
        if (area.h < 30.0F || area.w < 40.0F) return;
        float ground = area.bottom();
        float height = area.h * 0.66F;
        float half = beamHalf(area);
        float pivotX = area.x + half * 0.85F + 6.0F;
        float pivotY = ground - height;
        int steel = 0xFF4A5260;

        // Trestle legs down to the base beam, crosspiece between them.
        float footSpread = Math.max(6.0F, height * 0.30F);
        Shapes.line(s, pivotX - footSpread, ground, pivotX, pivotY, 2.4F, steel);
        Shapes.line(s, pivotX + footSpread, ground, pivotX, pivotY, 2.4F, steel);
        Shapes.line(s, pivotX - footSpread * 0.55F, ground - height * 0.44F,
                pivotX + footSpread * 0.55F, ground - height * 0.44F, 1.6F, steel);
        Shapes.rect(s, pivotX - half * 0.90F, ground - 3.0F, half * 2.0F, 3.0F, steel);

        // Beam tilt follows the stroke phase.
        float swing = (float) Math.sin(phase * Math.PI * 2.0) * 0.34F * Math.max(0.12F, beamAmount);
        float headX = pivotX + (float) Math.cos(swing) * half;
        float headY = pivotY + (float) Math.sin(swing) * half;
        // The counterweight arm is 72% of the head arm and points the opposite way, so the beam
        // see-saws about the pivot.
        float tailX = pivotX - (float) Math.cos(swing) * half * 0.72F;
        float tailY = pivotY - (float) Math.sin(swing) * half * 0.72F;
        int oiled = 0xFF6E7787;
        Shapes.line(s, tailX, tailY, headX, headY, 3.4F, oiled);          // walking beam
        Shapes.circle(s, pivotX, pivotY, 3.4F, oiled);                    // pivot bearing
        float headRadius = Math.max(4.5F, height * 0.13F);
        Shapes.circle(s, tailX, tailY, Math.max(4.5F, height * 0.15F), steel); // counterweight
        Shapes.circle(s, tailX, tailY, Math.max(2.0F, height * 0.06F), oiled);
        Shapes.arc(s, headX, headY, headRadius, 2.6F, 0.31415927F, 2.670354F, oiled);
        // The rod hangs from near the outer edge of the horsehead, matching the offset wellheadX
        // adds.
        float rodX = headX + headRadius * 0.9F;
        Shapes.line(s, rodX, headY + headRadius * 0.5F, rodX, ground - 4.0F, 1.6F, Tokens.alpha(oiled, 0.90F));
        Shapes.rect(s, rodX - 3.5F, ground - 6.0F, 7.0F, 6.0F, steel);
    }

    /** Wellhead, descending pipe scaled by its reported length, and oil level. */
    private static void drawReservoir(PanelSurface s, Rect ground, Well well, float drawX) {
        if (ground.h < 24.0F) return;

        // 32 blocks of pipe reach the bottom of the ground; 8 blocks give 0.25, and 0 still shows
        // 0.18 so the pipe stays visible.
        float pipeDepth = Math.max(0.18F, Math.min(1.0F, well.pipeLength() / 32.0F));
        float pipeBottom = ground.y + ground.h * pipeDepth;
        int pipeColor = well.pipeValid() ? 0xFF6E7787 : 0xFFFF5A47;
        Shapes.rect(s, drawX - 1.5F, ground.y, 3.0F, pipeBottom - ground.y, pipeColor);
        // Joint rings make the pipe length legible at any depth.
        float segment = 12.0F;
        // Rings every 12 px from 8 px below the surface, stopping 4 px short of the pipe end so
        // none sits on its tip.
        for (float y = ground.y + 8.0F; y < pipeBottom - 4.0F; y += segment) {
            Shapes.rect(s, drawX - 3.5F, y, 7.0F, 1.5F, Tokens.alpha(pipeColor, 0.80F));
        }

        // Remaining-oil bar measured against the observed peak.
        float peak = peakOf(well);
        // With no peak the fill is 0; otherwise the ratio is clamped to 0..1.
        float remaining = peak > 0.0F
                ? Math.max(0.0F, Math.min(1.0F, well.oilRemaining() / peak)) : 0.0F;
        float barHeight = Math.max(6.0F, ground.h * 0.30F);
        Rect level = new Rect(ground.x + 8.0F, ground.bottom() - barHeight - 4.0F,
                Math.max(0.0F, (ground.w - 16.0F) * remaining), barHeight);
        // A bar narrower than 1 px is skipped, but the depleted line and the percent label are
        // still drawn from its position.
        if (level.w > 1.0F) {
            // Under 15% of peak the bar turns red, under 35% amber; the top edge takes the same
            // warning colour in those ranges.
            int oil = remaining < 0.15F ? 0xFFFF5A47
                    : remaining < 0.35F ? 0xFFFBBF24 : 0xFF3A3160;
            Shapes.roundedRect(s, level, 3.0F, Tokens.alpha(oil, 0.90F));
            Shapes.rect(s, level.x, Math.round(level.y), level.w, 1.4F,
                    Tokens.alpha(remaining < 0.35F ? oil : 0xFF6C5CE0, 0.90F));
        }
        // The depleted part of the reserve, drawn as a faint line.
        Shapes.rect(s, level.right() + 2.0F, Math.round(level.bottom() - 1.0F),
                Math.max(0.0F, ground.right() - 8.0F - level.right() - 2.0F), 1.0F,
                Tokens.alpha(0xFF323844, 0.60F));

        // The label sits 12 px above the bar and reads 0% when no peak was seen.
        s.text(Math.round(remaining * 100.0F) + "% of peak", ground.x + 10.0F, level.y - 12.0F, 0xFF5F6773, 0.75F);
        s.textRight(Math.round(well.pipeLength()) + " block pipe", ground.right() - 8.0F, ground.y + 4.0F, 0xFF5F6773, 0.75F);
    }

    /** The observed ceiling of the remaining-oil bar. */
    private static float peakOf(Well well) {
        // Starting from the current reading keeps the peak at least that high, so the ratio in
        // drawReservoir cannot exceed 1 for positive readings.
        float peak = well.oilRemaining();
        for (float sample : well.history()) peak = Math.max(peak, sample);
        return peak;
    }

    private static void drawStats(PanelSurface s, Rect row, Well well) {
        // Three equal columns, each narrowed by 8 px to leave a gutter.
        float third = row.w / 3.0F;
        PageArt.stat(s, new Rect(row.x, row.y, third - 8.0F, row.h),
                "Oil remaining", Text.value(well.oilRemaining()), "mB", 0xFFECEEF2, 1.5F);

        float perSecond = well.depletionPerSecond();
        PageArt.stat(s, new Rect(row.x + third, row.y, third - 8.0F, row.h),
                "Extraction",
                perSecond > 0.001F ? Text.value(perSecond * 60.0F) : "idle",
                perSecond > 0.001F ? "mB/min" : "",
                perSecond > 0.001F ? 0xFF34D399 : 0xFF5F6773, 1.5F);

        String dryIn = "n/a";
        int dryTone = 0xFF5F6773;
        if (perSecond > 0.001F && well.oilRemaining() > 0.0F) {
            // Seconds until empty at the current rate: 12000 mB at 5 mB/s gives 2400 s.
            float seconds = well.oilRemaining() / perSecond;
            String formatted = PageArt.duration(seconds, 86400.0F);
            // A null from PageArt.duration leaves the cell at n/a in grey.
            if (formatted != null) {
                dryIn = formatted;
                dryTone = 0xFFFBBF24;
            }
        }
        PageArt.stat(s, new Rect(row.x + third * 2.0F, row.y, third - 8.0F, row.h),
                "Dry in", dryIn, "", dryTone, 1.5F);
    }

    private static void drawWellList(PanelSurface s, Rect area, Field field) {
        if (area.isEmpty()) return;
        s.text(Text.track("Other wells"), area.x, area.y, 0xFF5F6773, 0.75F);
        float y = area.y + 15.0F;
        // Starts at index 1 because the first well is shown in the scene; rows are 22 px apart,
        // and the test stops before a row's 19 px card would pass the bottom.
        for (int index = 1; index < field.wells().size() && y + index * 22.0F <= area.bottom(); index++) {
            Well well = field.wells().get(index);
            Rect row = new Rect(area.x, y + (index - 1) * 22.0F, area.w, 19.0F);
            Shapes.card(s, row, 4.0F, 0xFF111318, 0xFF242932);
            Shapes.circle(s, row.x + 10.0F, row.centerY(), 3.0F, well.stateColor());
            // Names are cut to 40% of the row width, leaving the right side for the oil reading.
            s.textV(Text.truncate(s, well.name(), row.w * 0.40F, 0.75F), row.x + 20.0F, row.centerY(), 0xFF98A0AD, 0.75F);
            s.textRightV(Text.value(well.oilRemaining()) + " mB", row.right() - 10.0F, row.centerY(), 0xFF5F6773, 0.75F);
        }
    }

    private static void drawEmpty(PanelSurface s, Rect area) {
        Shapes.card(s, area, 8.0F, 0xFF111318, 0xFF242932);
        // Two centred lines, the heading 14 px above centre and the hint 2 px below it.
        s.textCenter("No well linked", area.centerX(), area.centerY() - 14.0F, 0xFF98A0AD, 1.0F);
        s.textCenter("Point a Display Link from an Oil Pumpjack at this panel.",
                area.centerX(), area.centerY() + 2.0F, 0xFF5F6773, 0.75F);
    }
}
