/*
 * Builds a fluid page from the panel's linked sources and redraws it every frame. drawContent
 * calls read, which sorts each source into a Tank or a Meter by the keys it carries and gathers
 * them into a Plant. The static paint then lays the tanks out in a row above a flow panel for the
 * meters. Painting depends only on the Plant, the area and the time, so no state is kept between
 * frames.
 */
package com.alsator.statsmk3.page;

import com.alsator.data.TimeSeriesStore;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Tanks shown as vertical vessels alongside the rate flowing through each flow
 * meter. The level trend drives how agitated the liquid surface looks, and a
 * readout says how long until the tank is full or empty.
 */
@OnlyIn(Dist.CLIENT)
public final class FluidsView extends StudioView {

    /** Source families shown on this page. */
    static final String[] FAMILIES = {
            "fluid.tank", "fluid.flow_meter",
    };

    /** Rate scale passed to the flow animation. */
    private static final float FLOW_SCALE = 40f;

    public FluidsView(StudioContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "fluids";
    }

    @Override
    public String label() {
        return "Fluids";
    }

    @Override
    public void drawIcon(PanelSurface s, float cx, float cy, int color) {
        Shapes.roundedRectOutline(s, new Rect(cx - 5, cy - 6, 10, 12), 2f, 1.2f, color);
        Shapes.rect(s, cx - 3.5f, cy, 7, 4.5f, color);
    }

    @Override
    protected void build() {
        // Pure display view.
    }

    @Override
    protected void drawContent(PanelSurface s) {
        // read runs on every draw, so the Plant is rebuilt from current source values each frame
        // and nothing is cached.
        paint(s, area, read(), ctx.time);
    }

    // ---- model -----------------------------------------------------------------

    record Tank(String name, String fluid, float fillPct, float amount, float capacity,
                float changePerSecond) {
        float fill() {
            // The percentage is clamped into 0..1, so 130 becomes 1 and -5 becomes 0.
            return Math.max(0f, Math.min(1f, fillPct / 100f));
        }

        /**
         * How strongly the level is moving, from 0 settled to 1 churning. The
         * vessel's surface quickens on this rather than on the raw rate.
         */
        float agitation() {
            // A change of 400 per second or more saturates at 1; for example, 100 per second gives
            // 0.25.
            return Math.max(0f, Math.min(1f, Math.abs(changePerSecond) / 400f));
        }

        String state() {
            // A change of less than 0.5 per second either way counts as settled. drawTank uses the
            // same threshold, so the label and the readout agree.
            if (Math.abs(changePerSecond) < 0.5f) return "SETTLED";
            return changePerSecond > 0 ? "FILLING" : "DRAINING";
        }

        int stateColor() {
            if (Math.abs(changePerSecond) < 0.5f) return -10524813;
            return changePerSecond > 0 ? -13315175 : -278748;
        }
    }

    record Meter(String name, String fluid, float rateMbPerTick, float totalMoved, float direction) {
        float signedRate() {
            // Only the sign of direction counts, and the rate's own sign is dropped: a rate of -3
            // with direction 1 gives 3, and with direction -0.5 gives -3.
            return direction < 0 ? -Math.abs(rateMbPerTick) : Math.abs(rateMbPerTick);
        }

        boolean flowing() {
            return Math.abs(rateMbPerTick) > 0.001f;
        }
    }

    record Plant(List<Tank> tanks, List<Meter> meters) {
        boolean isEmpty() {
            return tanks.isEmpty() && meters.isEmpty();
        }
    }

    private Plant read() {
        List<Tank> tanks = new ArrayList<>();
        List<Meter> meters = new ArrayList<>();
        for (var meter : SourceProbe.byFamily(ctx.panel, FAMILIES)) {
            // Any source carrying flow_rate_mbt becomes a meter, and every other source is taken
            // as a tank, whatever its family.
            if (meter.has("flow_rate_mbt")) {
                meters.add(new Meter(meter.label(),
                        meter.labelOf("fluid_id", "Fluid"),
                        meter.value("flow_rate_mbt", 0f),
                        meter.value("flow_total_mb", 0f),
                        meter.value("flow_direction", 1f)));
                continue;
            }
            TimeSeriesStore amount = meter.store("fluid_amount");
            // Up to 120 samples are used, and a missing store gives an empty window.
            float[] window = amount == null ? new float[0] : amount.getDataWindow(120);
            // Ticks are divided by 20 to give seconds. The 0.05 floor keeps a zero interval from
            // causing a division by zero.
            float intervalSeconds = amount == null ? 1f
                    : Math.max(0.05f, amount.getSampleIntervalTicks() / 20f);
            // Dividing the window's slope by the interval in seconds gives a per-second change: a
            // slope of 10 at a 40-tick interval (2 s) gives 5. The fluid label tries the fluid
            // suffix first, then the fuel suffix, then an empty string.
            tanks.add(new Tank(meter.label(),
                    meter.labelSuffix("fluid_present", "Fluid", meter.labelSuffix("fuel_present", "Fuel", "")),
                    meter.any(0f, "tank_fill", "fluid_fill_pct"),
                    meter.any(0f, "fluid_amount", "fuel_amount"),
                    meter.any(0f, "tank_capacity", "fluid_capacity", "fuel_capacity"),
                    PageArt.slope(window, window.length) / intervalSeconds));
        }
        return new Plant(tanks, meters);
    }

    // ---- paint -----------------------------------------------------------------

    static void paint(PanelSurface s, Rect area, Plant plant, float timeSeconds) {
        s.text("Fluids", area.x, area.y, -1249550, 1.5f);
        s.text(plant.isEmpty() ? "No tank or flow meter linked"
                : plant.tanks().size() + " tanks, " + plant.meters().size() + " meters",
                area.x, area.y + 20, -10524813, 1f);

        Rect body = area.inset(0, 46, 0, 0);
        if (plant.isEmpty()) {
            drawEmpty(s, body.top(104));
            return;
        }

        // The meter panel takes 52 px plus 34 px per meter, capped at 45% of the body. For
        // example, 3 meters in a 400 px body need 154 px, which is under the 180 px cap.
        float meterPanelHeight = plant.meters().isEmpty() ? 0
                : Math.min(52 + plant.meters().size() * 34, body.h * 0.45f);
        // The tanks keep at least 90 px even when meters crowd them. In the example above they get
        // 400 - 154 - 12 = 234 px.
        Rect tankArea = plant.meters().isEmpty() ? body : body.top(Math.max(90, body.h - meterPanelHeight - 12));
        drawTanks(s, tankArea, plant.tanks(), timeSeconds);
        if (!plant.meters().isEmpty()) {
            // The meter panel starts 12 px below the tank area, in whatever height remains.
            drawMeters(s, body.below(tankArea.h + 12), plant.meters(), timeSeconds);
        }
    }

    private static void drawTanks(PanelSurface s, Rect r, List<Tank> tanks, float now) {
        if (r.isEmpty()) return;
        Shapes.card(s, r, 8f, -15658216, -14407374);
        Rect p = r.inset(12f);
        s.text(Text.track("Tanks"), p.x, p.y, -10524813, 0.75f);
        if (tanks.isEmpty()) {
            s.textV("No tank linked", p.x, p.y + 26, -10524813, 1f);
            return;
        }

        // Tanks sit side by side with a gap; only as many as keep a usable width
        // (about 96 px each) are drawn, the rest are left out.
        Rect row = p.below(16);
        // For example, a 300 px row fits 3 tanks. With 5 tanks only the first 3 are drawn, each
        // (300 - 24) / 3 = 92 px wide.
        int across = Math.min(tanks.size(), Math.max(1, (int) (row.w / 96)));
        float cell = (row.w - 12 * (across - 1)) / across;
        for (int i = 0; i < tanks.size() && i < across; i++) {
            drawTank(s, new Rect(row.x + i * (cell + 12), row.y, cell, row.h), tanks.get(i), now);
        }
    }

    /** A vessel with an animated liquid surface and a time-to-full/empty readout. */
    private static void drawTank(PanelSurface s, Rect slot, Tank tank, float now) {
        // A slot shorter than 50 px draws nothing at all.
        if (slot.h < 50) return;
        int fluid = fluidColor(tank.fluid());

        // A bounded column in the middle of its slot, leaving room for the text below.
        float vesselW = slot.w * 0.72f;
        float textHeight = 14;
        // The vessel is inset 14% on each side. Its height leaves 30 px plus the 14 px text line
        // below, but never drops under 24 px.
        Rect vessel = new Rect(slot.x + slot.w * 0.14f, slot.y,
                vesselW, Math.max(24, slot.h - 30 - textHeight));
        PageArt.vessel(s, vessel, tank.fill(), fluid, tank.agitation(), now);

        // The fill level inside the vessel, dark when the liquid is behind it.
        s.textCenterV(Math.round(tank.fillPct()) + "%", vessel.centerX(), vessel.centerY(),
                tank.fill() > 0.55f ? -16119026 : -1249550, 1f);

        float textY = vessel.bottom() + 6;
        s.textCenter(Text.truncate(s, tank.name(), slot.w, 0.75f),
                slot.centerX(), textY, -6774611, 0.75f);
        s.textCenter(Text.value(tank.amount()) + " mB", slot.centerX(), textY + 11,
                -10524813, 0.75f);

        // How long until it is full or empty, taken from how fast the level is moving.
        float trend = tank.changePerSecond();
        if (Math.abs(trend) >= 0.5f) {
            // When filling, the remaining amount is the headroom, floored at 0; when draining, it
            // is the current amount. For example, capacity 8000, amount 2000 and a trend of +100
            // give 60 s.
            float remainingMb = trend > 0 ? Math.max(0, tank.capacity() - tank.amount())
                    : tank.amount();
            // When duration returns null, the tank's state word is shown instead of a time.
            String when = PageArt.duration(remainingMb / Math.abs(trend), 36000);
            String direction = trend > 0 ? "full" : "empty";
            s.textCenter(when == null ? tank.state().toLowerCase(Locale.ROOT)
                            : direction + " in " + when,
                    slot.centerX(), textY + 22, tank.stateColor(), 0.75f);
        } else {
            s.textCenter("settled", slot.centerX(), textY + 22, -10524813, 0.75f);
        }
    }

    private static void drawMeters(PanelSurface s, Rect r, List<Meter> meters, float now) {
        // Meters are only drawn when the panel has at least 40 px of height.
        if (r.isEmpty() || r.h < 40) return;
        Shapes.card(s, r, 8f, -15658216, -14407374);
        Rect p = r.inset(12f);
        s.text(Text.track("Flow"), p.x, p.y, -10524813, 0.75f);

        float rowY = p.y + 16;
        // Rows are 28 px tall and start 32 px apart. The loop stops at the first row that would
        // end more than 4 px past the bottom, so any meters after that are left out.
        for (int i = 0; i < meters.size() && rowY + (i + 1) * 32 <= p.bottom() + 4; i++) {
            Meter m = meters.get(i);
            Rect row = new Rect(p.x, rowY + i * 32, p.w, 28);
            int fluid = fluidColor(m.fluid());
            // The name takes the left 26% of the row, the pipe runs from 30% to 70%, and the rate
            // is right-aligned.
            s.textV(Text.truncate(s, m.name(), row.w * 0.26f, 0.75f), row.x, row.centerY(),
                    -6774611, 0.75f);

            // A pipe with the fluid moving through it in the fluid's colour, driven by the signed rate.
            float pipeX = row.x + row.w * 0.30f;
            float pipeW = row.w * 0.40f;
            float mid = row.centerY();
            // Two 1 px lines, at mid - 6 and mid + 5, form the pipe walls around the animated
            // flow.
            Shapes.rect(s, pipeX, mid - 6, pipeW, 1, Tokens.alpha(-13486012, 0.8f));
            Shapes.rect(s, pipeX, mid + 5, pipeW, 1, Tokens.alpha(-13486012, 0.8f));
            PageArt.flow(s, pipeX, mid, pipeX + pipeW, mid, 3, fluid,
                    m.signedRate(), FLOW_SCALE, now);

            // Only the magnitude is printed; the flow's direction shows only in the animation.
            s.textRightV(m.flowing() ? Text.value(Math.abs(m.rateMbPerTick())) + " mB/t" : "no flow",
                    row.right(), row.centerY(), m.flowing() ? fluid : -10524813, 0.75f);
        }
    }

    /** The colour used for the given fluid id. */
    private static int fluidColor(String id) {
        return PageArt.fluidColor(id);
    }

    private static void drawEmpty(PanelSurface s, Rect r) {
        Shapes.card(s, r, 8f, -15658216, -14407374);
        s.textCenter("No fluid source linked", r.centerX(), r.centerY() - 14, -6774611, 1f);
        s.textCenter("Point a Display Link from a Fluid Tank or a Flow Meter at this panel.",
                r.centerX(), r.centerY() + 2, -10524813, 0.75f);
    }
}
