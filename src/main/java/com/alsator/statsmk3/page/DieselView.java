/*
 * Shows how much of the linked diesel engines' stress the network actually uses, and what
 * switching idle engines off would save. read() sums or takes the maximum of every linked unit's
 * probe readings into an immutable Bank. Bank's methods work out the used stress, idle stress,
 * surplus engines and time until the tank is dry. update() re-reads the Bank each frame and eases
 * the waste fraction through a Spring. drawContent() reads again and hands the smoothed value and
 * ctx.time to the static paint(), which draws the header, the ledger card and, when there is room,
 * the fuel horizon.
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

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Diesel pages.
 *
 * Compares the stress the linked engines generate with the stress actually used on the network,
 * and turns the idle part into a concrete saving: how many engines could be switched off and how
 * much longer the tank would last.
 */
@OnlyIn(Dist.CLIENT)
public final class DieselView extends StudioView {
    /**
     * Family ids passed to SourceProbe.byFamily; units of any other family are never aggregated.
     */
    static final String[] FAMILIES = { "diesel.engine", "diesel.portable_engine" };

    /** Headroom kept over the supplied stress before engines count as surplus. */
    private static final float SAFETY_MARGIN = 0.25f;

    /**
     * Smoothed waste fraction; the verdict's percentage is taken from this value rather than the
     * raw Bank.wasteFraction().
     */
    private final Spring waste = Spring.ui(0f);

    public DieselView(StudioContext ctx) { super(ctx); }

    @Override public String id() { return "diesel"; }
    @Override public String label() { return "Diesel"; }

    @Override
    public void drawIcon(PanelSurface surface, float x, float y, int color) {
        // Outlined 13 by 9 body centred just below (x, y), with two small uprights drawn above it.
        Shapes.roundedRectOutline(surface, new Rect(x - 6.5f, y - 3f, 13f, 9f), 2f, 1.2f, color);
        Shapes.rect(surface, x - 3.5f, y - 6.5f, 2.4f, 4f, color);
        Shapes.rect(surface, x + 1f, y - 6.5f, 2.4f, 4f, color);
    }

    /**
     * No child widgets are built; everything is painted directly in drawContent.
     */
    @Override protected void build() {}

    @Override
    public void update(float dt) {
        super.update(dt);
        // The target is set before stepping, so each frame moves the spring toward the latest
        // reading.
        waste.set(read().wasteFraction()).step(dt);
    }

    @Override
    protected void drawContent(PanelSurface surface) {
        paint(surface, area, read(), waste.value(), ctx.time);
    }

    /**
     * Immutable aggregate of all linked units, built once per read(); fuelHistory holds whatever
     * array read() selected.
     */
    record Bank(int engines, int firing, int stalling, int off, float producedSu, float suPerEngine,
            float networkLoad, float networkCapacity, float otherCapacity, float fuelAmount,
            float fuelCapacity, String fuel, float fuelPerSecond, float[] fuelHistory,
            float historySeconds, boolean validFuel, boolean redstoneStopped) {

        /**
         * read() counts at least one engine per unit, so this is true only when no unit was found.
         */
        boolean isEmpty() { return engines <= 0; }

        float fuelFraction() {
            // Clamped to 0..1; a capacity of zero or below yields 0 instead of dividing.
            return fuelCapacity > 0f ? Math.max(0f, Math.min(1f, fuelAmount / fuelCapacity)) : 0f;
        }

        /** Capacity the firing engines make beyond what the network is asking for. */
        float idleCapacity() { return Math.max(0f, producedSu - usedCapacity()); }

        /** Capacity the engines supply to the network: the load not covered by other sources. */
        float usedCapacity() {
            // Load is first credited to other sources, and the engines cover the remainder, capped
            // at what they produce. Example: load 600, other 200, produced 512 gives diesel 400,
            // used 400, idle 112.
            float diesel = Math.max(0f, networkLoad - otherCapacity);
            return Math.min(producedSu, diesel);
        }

        /**
         * Zero when nothing is produced; with the numbers above, 112 / 512 is about 0.22.
         */
        float wasteFraction() { return producedSu > 0f ? idleCapacity() / producedSu : 0f; }

        /**
         * Engines whose stress nothing is using. Keeps SAFETY_MARGIN of headroom over the supplied
         * stress and always leaves at least one engine running.
         */
        int surplusEngines() {
            // Returns 0 when at most one engine fires, when the output per engine is unknown, or
            // when redstone holds the bank off.
            if (firing <= 1 || suPerEngine <= 0f || redstoneStopped) return 0;
            float supplied = usedCapacity();
            // The margin adds 25%: 400 SU supplied becomes a demand of 500.
            float demand = supplied * (1f + SAFETY_MARGIN);
            // Nothing is used, so every firing engine but one counts as surplus.
            if (demand <= 0f) return firing - 1;
            // Rounding up keeps whole engines. 500 / 128 = 3.9 keeps 4, so 6 firing gives 2
            // surplus; max(1, keep) keeps at least one running.
            int keep = (int) Math.ceil(demand / suPerEngine);
            return Math.max(0, firing - Math.max(1, keep));
        }

        /** Seconds until the tank runs dry at the current net rate, or -1 when it is not drawing. */
        float secondsToDry() {
            // A negative rate means the tank is draining. Rates near zero or positive, such as a
            // refill outpacing the burn, return -1.
            if (fuelPerSecond >= -1e-4f) return -1f;
            // Example: 4000 mB at -2 mB/s is 2000 s.
            return fuelAmount / -fuelPerSecond;
        }

        /** Same, with the recommended engines switched off. */
        float secondsToDryReduced() {
            int surplus = surplusEngines();
            if (surplus <= 0 || firing <= 0) return -1f;
            float keep = firing - surplus;
            // Assumes the burn scales with the number of firing engines: 6 firing, 2 surplus and
            // -3 mB/s give 2 mB/s. A positive rate makes this negative and returns -1.
            float rate = -fuelPerSecond * (keep / firing);
            return rate <= 1e-5f ? -1f : fuelAmount / rate;
        }

        String headline() {
            // Checks run in order and the first match wins, so redstone outranks unburnable fuel,
            // which outranks a plain stop.
            if (engines <= 0) return "No engine linked";
            if (redstoneStopped) return "Held off by redstone";
            if (!validFuel) return "Fuel is not burnable";
            if (firing <= 0) return "Stopped";
            StringBuilder line = new StringBuilder();
            line.append(firing).append(firing == 1 ? " engine on " : " engines on ");
            // Falls back to the word "fuel" when no fuel label was read.
            line.append(fuel == null || fuel.isEmpty() ? "fuel" : fuel);
            if (stalling > 0) line.append(", ").append(stalling).append(" stalling");
            return line.toString();
        }

        int headlineColor() {
            // Colour tiers follow headline(): the failure states first, then stalling, then
            // running normally.
            if (engines <= 0 || redstoneStopped || firing <= 0 || !validFuel) return 0xFFFF5A47;
            if (stalling > 0) return 0xFFFBBF24;
            return 0xFF34D399;
        }
    }

    private Bank read() {
        List<SourceProbe.Unit> units = SourceProbe.byFamily(ctx.panel, FAMILIES);
        // Empty bank with validFuel true and redstoneStopped false, so the headline reads "No
        // engine linked".
        if (units.isEmpty()) return new Bank(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", 0, new float[0], 0, true, false);

        int engines = 0;
        int firing = 0;
        int stalling = 0;
        int off = 0;
        float produced = 0f;
        float suPerEngine = 0f;
        float networkLoad = 0f;
        float networkCapacity = 0f;
        float fuelAmount = 0f;
        float fuelCapacity = 0f;
        String fuel = "";
        boolean validFuel = true;
        boolean redstoneStopped = false;
        float[] fuelHistory = new float[0];
        float historySeconds = 0f;
        float fuelPerSecond = 0f;
        int historySamples = 0;

        for (SourceProbe.Unit unit : units) {
            // A unit counts as at least one engine even when engine_count is missing or rounds
            // below 1.
            int count = Math.max(1, Math.round(unit.value("engine_count", 1f)));
            engines += count;
            // Units that report per-state counts use them directly. Other units are classed as a
            // whole: running is firing, enabled but not running is stalling, anything else is off.
            if (unit.has("ok_engines")) {
                firing += Math.round(unit.value("ok_engines", 0f));
                stalling += Math.round(unit.value("stalling_engines", 0f));
                off += Math.round(unit.value("off_engines", 0f));
            } else if (unit.flag("running")) {
                firing += count;
            } else if (unit.flag("enabled")) {
                stalling += count;
            } else {
                off += count;
            }
            // Generated stress and fuel are summed across units. Engine output, network load and
            // network capacity are taken as maximums instead.
            produced += unit.value("generated_stress_su", 0f);
            suPerEngine = Math.max(suPerEngine, unit.value("su_per_engine", 0f));
            networkLoad = Math.max(networkLoad, unit.value("stress_su", 0f));
            networkCapacity = Math.max(networkCapacity, unit.value("capacity_su", 0f));
            fuelAmount += unit.value("fuel_amount", 0f);
            fuelCapacity += unit.value("fuel_capacity", 0f);
            // Fuel counts as valid unless a unit reports 0.5 or below, and one such unit marks the
            // whole bank invalid; likewise one redstone-disabled unit stops the whole bank.
            validFuel &= unit.value("valid_fuel", 1f) > 0.5f;
            redstoneStopped |= unit.flag("redstone_disabled");
            // The first unit that yields a non-empty fuel label names the fuel for the bank.
            if (fuel.isEmpty()) fuel = unit.labelSuffix("fuel_present", "Fuel", "");

            // The fuel series with the most samples decides the history and the burn rate.
            TimeSeriesStore store = unit.store("fuel_amount");
            // Strictly greater, so on a tie the earlier unit's series stays. The starting count of
            // zero lets the first store with any samples win.
            if (store != null && store.getSampleCount() > historySamples) {
                historySamples = store.getSampleCount();
                fuelHistory = store.getDataWindow(180);
                // Ticks become seconds at 20 per second, with a 0.05 s floor so the interval is
                // never zero. 10 ticks gives 0.5 s, and 180 samples cover 90 s.
                float interval = Math.max(0.05f, store.getSampleIntervalTicks() / 20f);
                historySeconds = fuelHistory.length * interval;
                // PageArt.slope's result is divided by the interval to become mB per second.
                fuelPerSecond = PageArt.slope(fuelHistory, fuelHistory.length) / interval;
            }
        }

        // With fewer than six samples the rate is forced to zero, which shows "not burning" and
        // makes both dry-out times -1.
        if (fuelHistory.length < 6) fuelPerSecond = 0f;
        // Fallback average per firing engine: 512 SU over 4 firing engines is 128.
        if (suPerEngine <= 0f && firing > 0) suPerEngine = produced / firing;

        // Network capacity these engines do not make; usedCapacity() credits the load to it first.
        float otherCapacity = Math.max(0f, networkCapacity - produced);
        return new Bank(engines, firing, stalling, off, produced, suPerEngine, networkLoad, networkCapacity,
                otherCapacity, fuelAmount, fuelCapacity, fuel, fuelPerSecond, fuelHistory, historySeconds,
                validFuel, redstoneStopped);
    }

    static void paint(PanelSurface surface, Rect rect, Bank bank, float waste, float time) {
        surface.text("Diesel", rect.x, rect.y, 0xFFECEEF2, 1.5f);
        surface.text(bank.headline(), rect.x, rect.y + 20f, bank.headlineColor(), 1f);
        // The body starts 46 px down, below the title and the headline.
        Rect body = rect.inset(0f, 46f, 0f, 0f);

        if (bank.isEmpty()) {
            drawEmpty(surface, body.top(104f));
            return;
        }

        // The ledger takes 44% of the body height, clamped to 112..178: a 300 px body gives 132.
        float ledgerH = Math.max(112f, Math.min(body.h * 0.44f, 178f));
        drawLedger(surface, body.top(ledgerH), bank, waste, time);

        Rect horizon = body.below(ledgerH + 12f);
        // The horizon card is drawn only when more than 60 px remain below the ledger.
        if (horizon.h > 60f) drawHorizon(surface, horizon, bank);
    }

    // --- the ledger --------------------------------------------------------------------------

    private static void drawLedger(PanelSurface surface, Rect r, Bank bank, float waste, float time) {
        if (r.isEmpty()) return;
        Shapes.card(surface, r, 8f, 0xFF111318, 0xFF242932);
        Rect inner = r.inset(12f);
        surface.text(Text.track("What the fuel buys"), inner.x, inner.y, 0xFF5F6773, 0.75f);

        // Absolute value, because a draining tank has a negative rate.
        float rate = Math.abs(bank.fuelPerSecond());
        String burn = rate > 0.001f
                ? Text.value(rate) + " mB/s burning"
                : "not burning";
        surface.textRight(burn, inner.right(), inner.y, rate > 0.001f ? 0xFF98A0AD : 0xFF5F6773, 0.75f);

        // The whole stress a bank of engines generates, split into what the network is consuming
        // and what is going nowhere.
        Rect scale = new Rect(inner.x, inner.y + 22f, inner.w, 26f);
        // The bar spans everything produced, with a floor of 1 so an idle bank never divides by
        // zero.
        float scaleMax = Math.max(1f, bank.producedSu());
        float usedNorm = Math.max(0f, Math.min(1f, bank.usedCapacity() / scaleMax));
        float usedW = scale.w * usedNorm;

        // Track, then the used span.
        Shapes.roundedRect(surface, scale, 4f, Tokens.alpha(0xFF0A0B0E, 0.90f));
        if (usedW > 1f) Shapes.roundedRect(surface, scale.withWidth(usedW), 4f, 0xFF34D399);

        // Idle span: amber wash plus a hatch.
        Rect idleRect = new Rect(scale.x + usedW, scale.y, Math.max(0f, scale.w - usedW), scale.h);
        if (idleRect.w > 2f) {
            Shapes.roundedRect(surface, idleRect, 4f, Tokens.alpha(0xFFFBBF24, 0.14f));
            for (float x = idleRect.x + 3f; x < idleRect.right(); x += 7f) {
                // Diagonal strokes every 7 px; each is shortened near the right edge so it never
                // runs past the span.
                Shapes.line(surface, x, idleRect.bottom(), x + Math.min(idleRect.h, idleRect.right() - x),
                        idleRect.bottom() - Math.min(idleRect.h, idleRect.right() - x), 1f,
                        Tokens.alpha(0xFFFBBF24, 0.45f));
            }
        }
        Shapes.roundedRectOutline(surface, scale, 4f, 1f, 0xFF323844);

        float labelY = scale.bottom() + 5f;
        surface.text("used  " + Text.value(bank.usedCapacity()) + " SU", scale.x, labelY, 0xFF34D399, 0.75f);
        // The idle label is drawn only when the span is wide enough to hold it.
        if (idleRect.w > 60f) {
            surface.textRight("idle  " + Text.value(bank.idleCapacity()) + " SU",
                    scale.right(), labelY, 0xFFFBBF24, 0.75f);
        }

        // The verdict fills whatever height is left below the labels, never negative.
        Rect verdict = new Rect(inner.x, labelY + 15f, inner.w, Math.max(0f, inner.bottom() - labelY - 15f));
        drawVerdict(surface, verdict, bank, waste, time);
    }

    private static void drawVerdict(PanelSurface surface, Rect r, Bank bank, float waste, float time) {
        // Below 26 px there is no room for the cells and two text lines.
        if (r.h < 26f) return;
        int surplus = bank.surplusEngines();

        // One cell per running engine; the surplus cells at the end pulse amber.
        float pct = Math.max(0f, Math.min(1f, waste)) * 100f;
        // At most 12 cells are drawn, right-aligned against the verdict area.
        int total = Math.min(bank.firing(), 12);
        float cellW = 9f;
        float gap = 3f;
        float rowW = total * cellW + (total - 1) * gap;
        float startX = r.right() - rowW;

        for (int i = 0; i < total; i++) {
            Rect cell = new Rect(startX + i * (cellW + gap), r.y + 2f, cellW, 16f);
            // The last min(surplus, total) cells are idle: 6 cells with 2 surplus marks indices 4
            // and 5.
            boolean idle = i >= total - Math.min(surplus, total);
            if (idle) {
                Shapes.roundedRectOutline(surface, cell, 2f, 1f, 0xFFFBBF24);
                // Alpha swings between 0.02 and 0.34 over time, offset per cell so the pulse
                // ripples along the row.
                Shapes.roundedRect(surface, cell, 2f, Tokens.alpha(0xFFFBBF24,
                        0.18f + 0.16f * (float) Math.sin(time * 2.2 + i * 0.4)));
            } else {
                Shapes.roundedRect(surface, cell, 2f, 0xFF34D399);
            }
        }

        // Text gets the width left of the cells minus a 10 px gap, never under 40.
        float textW = Math.max(40f, startX - r.x - 10f);
        if (bank.redstoneStopped() || bank.firing() <= 0) {
            surface.textV("Not burning. Nothing to recover.", r.x, r.y + 10f, 0xFF5F6773, 0.75f);
            return;
        }

        if (surplus <= 0) {
            // With no surplus, waste under 12% reads as well matched; otherwise the spare stress
            // is less than one engine's worth.
            String msg = pct < 12f
                    ? "Well matched: almost all of this fuel is doing work."
                    : "Spare capacity is under one engine's worth. Nothing to switch off.";
            surface.textV(Text.truncate(surface, msg, textW, 0.75f), r.x, r.y + 10f,
                    pct < 12f ? 0xFF34D399 : 0xFF98A0AD, 0.75f);
            return;
        }

        surface.textV(Text.truncate(surface, Math.round(pct) + "% of this fuel makes stress nothing uses",
                textW, 1f), r.x, r.y + 9f, 0xFFFBBF24, 1f);

        // Tank life now versus with the surplus engines switched off.
        String now = PageArt.duration(bank.secondsToDry(), 86400f);
        String reduced = PageArt.duration(bank.secondsToDryReduced(), 86400f);
        // When either duration string is null, the line drops the tank comparison and only states
        // how many engines can go.
        String gain = (now == null || reduced == null)
                ? "Switch off " + surplus + (surplus == 1 ? " engine" : " engines") + " and the load is still covered"
                : "Switch off " + surplus + " and the tank lasts " + reduced + " instead of " + now;
        surface.textV(Text.truncate(surface, gain, textW, 0.75f), r.x, r.y + 25f, 0xFF98A0AD, 0.75f);
    }

    // --- the fuel horizon --------------------------------------------------------------------

    private static void drawHorizon(PanelSurface surface, Rect r, Bank bank) {
        Shapes.card(surface, r, 8f, 0xFF111318, 0xFF242932);
        Rect inner = r.inset(12f);
        surface.text(Text.track("Fuel horizon"), inner.x, inner.y, 0xFF5F6773, 0.75f);
        String tank = (bank.fuel() == null || bank.fuel().isEmpty() ? "Fuel" : bank.fuel())
                + "  " + Text.value(bank.fuelAmount()) + " mB";
        surface.textRight(tank, inner.right(), inner.y, 0xFF5F6773, 0.75f);

        // The chart area starts 16 px below the card's header line.
        Rect track = inner.below(16f);
        if (track.h < 34f) return;

        // History sits to the left of "now"; the forecast is drawn dashed to its right.
        float nowX = track.x + track.w * 0.34f;
        // Vertical scale is the tank capacity, raised to the current amount and to at least 1.
        float max = Math.max(bank.fuelCapacity(), Math.max(bank.fuelAmount(), 1f));

        float[] series = bank.fuelHistory();
        if (series != null && series.length >= 2) {
            float[] pts = new float[series.length * 2];
            for (int i = 0; i < series.length; i++) {
                // Samples are spread evenly from the left edge to "now", oldest first.
                float u = (float) i / (series.length - 1);
                pts[i * 2] = track.x + (nowX - track.x) * u;
                pts[i * 2 + 1] = track.bottom() - track.h * Math.max(0f, Math.min(1f, series[i] / max));
            }
            Shapes.areaFill(surface, pts, pts.length / 2, track.bottom(), Tokens.alpha(0xFFBC8309, 0.26f), Tokens.alpha(0xFFBC8309, 0f));
            Shapes.polyline(surface, pts, pts.length / 2, 2f, 0xFFBC8309);
        } else {
            surface.textV("no history yet", track.x + 4f, track.centerY(), 0xFF5F6773, 0.75f);
        }

        // The forecast starts from the current fill level, taken from fuelFraction().
        float levelY = track.bottom() - track.h * bank.fuelFraction();

        // The forecast window covers the later of the two dry-out times.
        float tNow = bank.secondsToDry();
        float tLess = bank.secondsToDryReduced();
        float horizon = Math.max(tNow, tLess);
        // The window is 1.15 times the later dry-out time, clamped to 60 s..4 h, or 30 minutes
        // when neither drains. tNow 2000 and tLess 3000 give 3450 s.
        float window = horizon > 0f ? Math.max(60f, Math.min(horizon * 1.15f, 4f * 60f * 60f)) : 30f * 60f;

        drawForecast(surface, track, nowX, levelY, bank, tNow, tLess, window, 0xFFBC8309);
        // Rounded so the one-pixel marker lands on a whole pixel.
        Shapes.rect(surface, Math.round(nowX), track.y, 1f, track.h, Tokens.alpha(0xFFECEEF2, 0.55f));
        surface.text("now", nowX + 3f, track.y - 1f, 0xFF5F6773, 0.75f);
        if (bank.historySeconds() > 1f) {
            String ago = PageArt.duration(bank.historySeconds(), 86400f);
            if (ago != null) surface.text("-" + ago, track.x, track.y - 1f, 0xFF5F6773, 0.75f);
        }
        String fwd = PageArt.duration(window, 86400f);
        if (fwd != null) surface.textRight("+" + fwd, track.right(), track.y - 1f, 0xFF5F6773, 0.75f);
    }

    private static void drawForecast(PanelSurface surface, Rect track, float nowX, float levelY,
            Bank bank, float tNow, float tLess, float window, int tankColor) {
        float span = track.right() - nowX;
        // Skips the forecast when under 12 px remain right of "now".
        if (span < 12f) return;

        int hatch = Tokens.alpha(0xFF323844, 0.28f);
        // Background hatch every 9 px marks the forecast region as future.
        for (float x = nowX; x < track.right(); x += 9f) {
            float h = Math.min(track.h, track.right() - x);
            Shapes.line(surface, x, track.bottom(), x + h, track.bottom() - h, 1f, hatch);
        }

        // Not draining: a flat line at the current level, labelled as a refill outpacing the burn
        // or as no burn.
        if (bank.fuelPerSecond() >= -1e-4f) {
            String calm = bank.fuelPerSecond() > 1e-4f ? "supply is outpacing the burn" : "not burning";
            Shapes.line(surface, nowX, levelY, track.right(), levelY, 1.5f, Tokens.alpha(0xFF34D399, 0.5f));
            surface.textV(calm, nowX + 8f, levelY - 10f, 0xFF34D399, 0.75f);
            return;
        }

        // The reduced-engine line is drawn first, so the current-rate line lies on top; gaps of 3
        // and 2 give them different dash patterns.
        if (tLess > 0f) {
            drawDecline(surface, track, nowX, levelY, tLess, window, Tokens.alpha(0xFF34D399, 0.75f), 3);
            float end = crossingX(track, nowX, tLess, window);
            // The marker and label appear only when the crossing lies at least 4 px inside the
            // right edge.
            if (end <= track.right() - 4f) {
                Shapes.circle(surface, end, track.bottom(), 3f, 0xFF34D399);
                labelAt(surface, track, end, track.y + 16f,
                        "with " + bank.surplusEngines() + " off: " + PageArt.duration(tLess, 86400f), 0xFF34D399);
            }
        }

        drawDecline(surface, track, nowX, levelY, tNow, window, Tokens.alpha(tankColor, 0.9f), 2);

        float end = crossingX(track, nowX, tNow, window);
        // crossingX pins any dry-out past the window to the right edge, so the marker then sits on
        // that edge.
        if (end <= track.right()) {
            // Red below five minutes, amber otherwise.
            int color = tNow < 5f * 60f ? 0xFFFF5A47 : 0xFFFBBF24;
            Shapes.rect(surface, Math.round(end), track.y, 1f, track.h, Tokens.alpha(color, 0.75f));
            Shapes.circle(surface, end, track.bottom(), 3.2f, color);
            labelAt(surface, track, end, track.y + 4f, "dry in " + PageArt.duration(tNow, 86400f), color);
        }
    }

    private static float crossingX(Rect track, float nowX, float seconds, float window) {
        // A non-positive time means no dry-out, which maps to the right edge.
        if (seconds <= 0f) return track.right();
        // Position is the fraction of the window: 1000 s in a 3450 s window is 0.29 of the span.
        return nowX + (track.right() - nowX) * Math.max(0f, Math.min(1f, seconds / window));
    }

    private static void drawDecline(PanelSurface surface, Rect track, float nowX, float levelY,
            float seconds, float window, int color, int gap) {
        float endX = Math.min(crossingX(track, nowX, seconds, window), track.right());
        float endY = track.bottom();
        float span = endX - nowX;
        // About one step per 7 px, at least 4. Each dash covers `gap` steps, then one step is
        // skipped before the next.
        int steps = Math.max(4, Math.round(span / 7f));
        for (int i = 0; i < steps; i += gap + 1) {
            float u0 = i / (float) steps;
            float u1 = Math.min(1f, (i + gap) / (float) steps);
            Shapes.line(surface, nowX + span * u0, levelY + (endY - levelY) * u0,
                    nowX + span * u1, levelY + (endY - levelY) * u1, 2f, color);
        }
    }

    private static void labelAt(PanelSurface surface, Rect track, float x, float y, String text, int color) {
        if (text == null) return;
        // Flips the label to the left of x when it would come within 10 px of the right edge.
        if (x + surface.textWidth(text, 0.75f) + 10f > track.right()) {
            surface.textRight(text, x - 6f, y, color, 0.75f);
        } else {
            surface.text(text, x + 5f, y, color, 0.75f);
        }
    }

    private static void drawEmpty(PanelSurface surface, Rect r) {
        // Placeholder card when no engine is linked.
        Shapes.card(surface, r, 8f, 0xFF111318, 0xFF242932);
        surface.textCenter("No engine linked", r.centerX(), r.centerY() - 14f, 0xFF98A0AD, 1f);
        surface.textCenter("Point a Display Link from a diesel engine or engine group at this panel.",
                r.centerX(), r.centerY() + 2f, 0xFF5F6773, 0.75f);
    }
}
