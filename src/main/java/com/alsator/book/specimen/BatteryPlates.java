/*
 * Emulates one Battery Controller for the manual. A fixed fixture of two banks, a solar roof, a
 * dynamo with burner and three outputs is planned through the real power classes into a cached
 * BatteryView, and a synthetic BatteryHistory is walked back from it. Each plate id picks a tab
 * and a selected output, and draw renders that state through BatteryPages.draw. Anatomy runs the
 * same draw on a canvas that paints nothing but measures text, keeps the hit rectangles and named
 * regions the page records, and turns them into hot spots. view(), history() and anatomy() are
 * synchronized lazy caches: the first call builds and later calls reuse.
 */
package com.alsator.book.specimen;

import com.alsator.book.content.Configs;
import com.alsator.gui.battery.BatteryCanvas;
import com.alsator.gui.battery.BatteryHistory;
import com.alsator.gui.battery.BatteryPages;
import com.alsator.gui.battery.BatteryView;
import com.alsator.gui.pdu.PduRect;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.BurnerFuelOutlook;
import com.alsator.power.DynamoTier;
import com.alsator.power.FeBankMerge;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeChargePolicy;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.ReserveProjection;
import com.alsator.power.SolarCurve;
import com.alsator.power.SolarTier;
import com.alsator.power.SupplyForecast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One emulated Battery Controller and its four plates, rendered through
 * {@link BatteryPages}.
 */
public final class BatteryPlates {

    /**
     * BAND has no tab of its own, so tabOf maps it, like any unknown id, to the NOW tab.
     */
    public static final String NOW = "battery_controller.now";
    public static final String BAND = "battery_controller.band";
    public static final String FORECAST = "battery_controller.forecast";
    public static final String RULES = "battery_controller.rules";

    private BatteryPlates() {}

    /** The four plate ids. */
    public static final List<String> IDS = List.of(
            NOW,
            BAND,
            FORECAST,
            RULES);

    /** The plate's size. */
    public static final int W = 462;
    public static final int H = 312;

    /** The output selected on the NOW plate. */
    public static final int SELECTED = 1;

    /** The history range the plots show. */
    public static final int RANGE = 1;

    public static boolean isPlate(String plateId) {
        return IDS.contains(plateId);
    }

    /** Which tab a plate shows. */
    public static BatteryPages.Tab tabOf(String plateId) {
        if (FORECAST.equals(plateId)) return BatteryPages.Tab.FORECAST;
        if (RULES.equals(plateId)) return BatteryPages.Tab.RULES;
        return BatteryPages.Tab.NOW;
    }

    /** The output selected on a plate — only the NOW plate selects one. */
    public static int selected(String plateId) {
        // -1 stands for no selection. BAND shares the NOW tab but gets -1 here, and that is the
        // only state in which the two plates differ.
        return NOW.equals(plateId) ? SELECTED : -1;
    }

    /** The port rate, from the config. */
    public static int portRate() {
        // This is read from the config on every call, whereas view() captures it once, when it
        // first builds the fixture.
        return Configs.batteryPortRate();
    }

    /** The tab labels, in tab order. */
    public static List<String> tabLabels() {
        List<String> labels = new ArrayList<>();
        // The labels follow the enum's declaration order, so entry k matches Tab ordinal k, the
        // same index measure uses to find the tab hit.
        for (BatteryPages.Tab t : BatteryPages.Tab.values()) labels.add(t.label);
        return labels;
    }

    /** The page state a plate is drawn with; hits and regions collect what
     *  the page draws. */
    public static BatteryPages.State state(String plateId, int mouseX, int mouseY,
            List<BatteryPages.Hit> hits, List<BatteryPages.Region> regions) {
        // hits and regions are handed through for the page to append to. Everything else comes
        // from the plate id, the shared history and the config.
        return new BatteryPages.State(tabOf(plateId), selected(plateId), mouseX, mouseY,
                history(), RANGE, portRate(), hits, regions);
    }

    /** Draws one plate onto a canvas. */
    public static void draw(BatteryCanvas canvas, String plateId, int mouseX, int mouseY) {
        // The fresh hits list is discarded and regions is null, so this path keeps nothing it
        // records. Only measure collects them.
        BatteryPages.draw(canvas, new PduRect(0, 0, W, H), view(),
                state(plateId, mouseX, mouseY, new ArrayList<>(), null));
    }

    // === the anatomy ================================================
    // The hot spots, marked from the rectangles the page really drew.

    /** Memoized per plate id. */
    public static synchronized SpecimenAnatomy anatomy(String plateId) {
        // The method is synchronized because ANATOMY is a plain HashMap. Each id is measured once.
        // If measure throws, the exception leaves through here and nothing is cached for that id.
        return ANATOMY.computeIfAbsent(plateId, BatteryPlates::measure);
    }

    private static final Map<String, SpecimenAnatomy> ANATOMY = new HashMap<>();

    /**
     * Fill and text calls do nothing, but widths come from VanillaFont. The page therefore lays
     * text out by real glyph widths, and only the recorded hits and regions matter.
     */
    private static final BatteryCanvas MEASURE = new BatteryCanvas() {
        public void fill(int x, int y, int w, int h, int c) {}
        public void text(String s, int x, int y, int c) {}
        public int width(String s) { return VanillaFont.width(s); }
        public void bold(String s, int x, int y, int c) {}
        public int boldWidth(String s) { return VanillaFont.boldWidth(s); }
    };

    /**
     * Every plate starts with its tab's hot spot. Each further spot is picked either by a named
     * region or by hits with a given action code and output index, with a frac that sets where
     * along the spot its marker sits.
     */
    private static SpecimenAnatomy measure(String plateId) {
        List<BatteryPages.Hit> hits = new ArrayList<>();
        List<BatteryPages.Region> regions = new ArrayList<>();
        // The pointer is placed at (-10000, -10000), far outside the W by H plate.
        BatteryPages.draw(MEASURE, new PduRect(0, 0, W, H), view(),
                state(plateId, -10000, -10000, hits, regions));
        List<SpecimenAnatomy.Hot> hots = new ArrayList<>();
        BatteryPages.Tab tab = tabOf(plateId);
        // This matches hits of action -10 whose index is the tab's ordinal. BAND resolves to the
        // NOW tab, so it gets the NOW tab's rectangle.
        hots.add(hot("tab", hits(hits, -10, tab.ordinal()), 0.5));
        // BAND returns early with its own set, because tabOf would otherwise send it into the NOW
        // case below.
        if (BAND.equals(plateId)) {
            hots.add(hot("ruler", region(regions, "ruler"), 0.5));
            // An index of -1 accepts any index, so these spots span every matching hit across all
            // outputs.
            hots.add(hot("handles", hits(hits, -18, -1), 0.5));
            hots.add(hot("pins", hits(hits, -19, -1), 0.5));
            hots.add(hot("unit", hits(hits, 6, -1), 0.5));
            hots.add(hot("edges", hits(hits, -16, -1), 0.3));
            hots.add(hot("caps", hits(hits, -17, -1), 0.6));
            hots.add(hot("footer", region(regions, "footer"), 0.85));
            return new SpecimenAnatomy(plateId, W, H, hots);
        }
        // A tab without a case here gets only the tab hot spot.
        switch (tab) {
            case NOW -> {
                hots.add(hot("stance", region(regions, "stance"), 0.5));
                hots.add(hot("headline", region(regions, "headline"), 0.15));
                hots.add(hot("balance", region(regions, "balance"), 0.15));
                // Only the first input's region, input.0, marks the inputs spot.
                hots.add(hot("inputs", region(regions, "input.0"), 0.25));
                hots.add(hot("switch", hits(hits, 5, 0), 0.5));
                hots.add(hot("band", region(regions, "ruler"), 0.5));
                // Index 0 limits this spot to the first output's hits. The following spots use
                // index 1, the second output.
                hots.add(hot("outputs", hits(hits, -11, 0), 0.75));
                hots.add(hot("breaker", hits(hits, 0, 1), 0.5));
                hots.add(hot("mode", hits(hits, 1, 1), 0.5));
                hots.add(hot("tier", hits(hits, 4, 1), 0.5));
                hots.add(hot("floor", hits(hits, -13, 1), 0.3));
                hots.add(hot("limit", hits(hits, -14, 1), 0.7));
                hots.add(hot("footer", region(regions, "footer"), 0.85));
            }
            case FORECAST -> {
                hots.add(hot("plot", region(regions, "plot"), 0.15));
                hots.add(hot("now", region(regions, "now"), 0.5));
                hots.add(hot("marker", region(regions, "marker"), 0.5));
                hots.add(hot("strip", region(regions, "strip"), 0.85));
                hots.add(hot("range", hits(hits, -12, -1), 0.5));
                hots.add(hot("next", region(regions, "next"), 0.15));
                hots.add(hot("assumes", region(regions, "assumes"), 0.85));
                hots.add(hot("footer", region(regions, "footer"), 0.85));
            }
            case RULES -> {
                hots.add(hot("step1", region(regions, "step1"), 0.05));
                hots.add(hot("bandbar", region(regions, "bandbar"), 0.5));
                hots.add(hot("step2", region(regions, "step2"), 0.05));
                hots.add(hot("step3", region(regions, "step3"), 0.05));
                hots.add(hot("step4", region(regions, "step4"), 0.05));
                hots.add(hot("step5", region(regions, "step5"), 0.05));
                hots.add(hot("footer", region(regions, "footer"), 0.85));
            }
        }
        return new SpecimenAnatomy(plateId, W, H, hots);
    }

    /**
     * Collects the rectangles of hits with the given action, filtering on index only when it is 0
     * or more. An empty result throws, so a page that stops drawing a control fails measurement
     * instead of reaching hot with no rectangles.
     */
    private static List<PduRect> hits(List<BatteryPages.Hit> hits, int action, int index) {
        List<PduRect> out = new ArrayList<>();
        for (BatteryPages.Hit h : hits) {
            if (h.action() == action && (index < 0 || h.index() == index)) out.add(h.r());
        }
        if (out.isEmpty()) throw new IllegalStateException(
                "the Battery Controller's page drew no control for action " + action);
        return out;
    }

    /**
     * Returns the first region whose id matches, as a one-element list. A later region with the
     * same id is ignored, and a missing id throws.
     */
    private static List<PduRect> region(List<BatteryPages.Region> regions, String id) {
        for (BatteryPages.Region r : regions) if (r.id().equals(id)) return List.of(r.r());
        throw new IllegalStateException("the Battery Controller's page noted no region " + id);
    }

    /**
     * Takes the bounding box of all rectangles, clamps it to the plate, and places the marker at
     * frac of the width and at the vertical middle. For a box from x 100 to 200 with frac 0.25, hx
     * = 100 + round(99 × 0.25) = 125. A frac of 0 puts the marker on the left edge and 1 on the
     * last pixel column.
     */
    private static SpecimenAnatomy.Hot hot(String name, List<PduRect> rects, double frac) {
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        for (PduRect r : rects) {
            x0 = Math.min(x0, r.x());
            y0 = Math.min(y0, r.y());
            x1 = Math.max(x1, r.right());
            y1 = Math.max(y1, r.bottom());
        }
        // Clamping trims rectangles that reach past the plate's edges, so the spot's box stays
        // within 0..W and 0..H.
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(W, x1);
        y1 = Math.min(H, y1);
        int hx = x0 + (int) Math.round((x1 - x0 - 1) * frac);
        return new SpecimenAnatomy.Hot(name, x0, y0, x1 - x0, y1 - y0, hx, y0 + (y1 - y0) / 2, false);
    }

    /** The fixture's bank: BANKS banks of BANK_BLOCKS blocks each. */
    static final int BANKS = 2;
    /**
     * example() takes the merged capacity of BANK_BLOCKS blocks and multiplies it by BANKS.
     */
    static final int BANK_BLOCKS = 27;

    /** The bank's state of charge, in percent. */
    static final int CHARGE_PCT = 66;

    /** The size of the solar input. */
    static final int ROOF = 27;

    /** The day time the fixture stands at. */
    static final long DAY_TIME = 7200L;

    /** The burner's fuel load. */
    static final int BURNER_TICKS = 9600;

    /* The outputs' demands. */
    static final int MACHINES = 900;
    /**
     * LIGHTS feeds the LIMIT-mode output, and its demand exceeds LIGHTS_LIMIT.
     */
    static final int LIGHTS = 2_600;
    /** The critical board's demand. */
    static final int BOARD = 1_400;
    /** The critical board's critical demand. */
    static final int BOARD_CRITICAL = 400;

    // The limit output's limit and floor.
    static final int LIGHTS_LIMIT = 2_048;
    /**
     * LIGHTS_FLOOR goes into that output's floorPct.
     */
    static final int LIGHTS_FLOOR = 40;

    /**
     * WIRE serves as every output's wire ceiling and as the rate of both forecast ports.
     */
    static final int WIRE = 16_384;

    /** Per-output device counts. */
    static final int[] DEVICES = {14, 6, 1};

    /**
     * view and history are built once and nothing here resets them, so config changes after the
     * first call do not reach the plates.
     */
    private static BatteryView view;
    private static BatteryHistory history;

    public static synchronized BatteryView view() {
        if (view == null) view = example();
        return view;
    }

    /**
     * The plots' past: the charge walked back along the fixture's net drain,
     * the supply along the day, and the delivered power held flat.
     */
    public static synchronized BatteryHistory history() {
        if (history == null) {
            // The view is built first, because the past is walked back from its present charge,
            // drain and delivery.
            BatteryView v = view();
            BatteryHistory h = new BatteryHistory();
            // The bank's net drain per sample, as a fraction of capacity.
            double perTickIncome = (double) BatteryHistory.CADENCE[RANGE]
                    * Math.max(0, v.bankDrawn() - v.bankCharged()) / Math.max(1, v.capacity());
            // Records 300 samples oldest first. t counts down from 299 to 0 samples before now, so
            // the last record is the present.
            for (int k = 0; k < 300; k++) {
                int t = 299 - k;
                // The charge t samples back is the present fraction plus t times the per-sample
                // drain, since a draining bank held more earlier. Drain is never negative, so
                // charge only rises going back. For 0.66 now and a drain of 0.001 per sample, t =
                // 299 gives round(95.9) = 96.
                int pct = (int) Math.round(100.0 * ((double) v.stored() / Math.max(1, v.capacity())
                        + t * perTickIncome));
                // Supply follows the solar curve at t sample lengths before DAY_TIME, plus the
                // constant dynamo and burner.
                int supply = solar(-t * BatteryHistory.CADENCE[RANGE]) + steadyAndBurner();
                // The charge is capped at 100 because walking back can push it past full.
                h.record(Math.min(100, pct), supply, v.delivered());
            }
            history = h;
        }
        return history;
    }

    /** The solar input's output at an offset from DAY_TIME. */
    static int solar(int dayTimeOffset) {
        // Offsets that reach before time 0 clamp to 0.
        long time = Math.max(0L, DAY_TIME + dayTimeOffset);
        // The per-block value is multiplied by ROOF to give the whole roof's output.
        return SolarCurve.fePerTick(SolarTier.REINFORCED.peakFePerTick(), ROOF, time, SolarCurve.Sky.CLEAR, 15) * ROOF;
    }

    /** The steady supply: the dynamo plus the burner's 180. */
    static int steadyAndBurner() {
        // The burner's 180 is the same figure passed to BurnerFuelOutlook in the forecast, so the
        // steady supply and the forecast agree.
        return dynamo() + 180;
    }

    /** The standard dynamo's output at 256 rpm. */
    static int dynamo() {
        // The result is rounded to a whole FE per tick.
        return (int) Math.round(DynamoTier.STANDARD.fePerRpm() * 256.0);
    }

    /**
     * The fixture's steady-state frame, planned through the real reserve band,
     * charge policy, allocator and projection.
     */
    private static BatteryView example() {
        // Stored is CHARGE_PCT of this capacity, computed in long so capacity × 66 cannot overflow
        // int.
        int capacity = FeBankMerge.capacity(BANK_BLOCKS, Configs.bankBlockCapacity(),
                Configs.bankMergeExponent()) * BANKS;
        int stored = (int) ((long) capacity * CHARGE_PCT / 100);
        int sunRate = solar(0);
        int supply = sunRate + steadyAndBurner();
        int portRate = portRate();
        int horizonTicks = Configs.batteryRideTicks();
        int chargePct = Configs.batteryClaimPct();
        // The input rate and the bank's accept rate are both three times the port rate.
        int inputRate = portRate * 3;
        int bankAcceptRate = portRate * 3;

        List<BatteryControllerPlan.Output> outputs = List.of(
                new BatteryControllerPlan.Output(true, true, BatteryOutputMode.DIRECT, MACHINES,
                        WIRE, 0, 0, FePriority.NORMAL, false),
                new BatteryControllerPlan.Output(true, true, BatteryOutputMode.LIMIT, LIGHTS,
                        WIRE, LIGHTS_LIMIT, LIGHTS_FLOOR, FePriority.LOW, false),
                // The critical board.
                new BatteryControllerPlan.Output(true, true, BatteryOutputMode.DIRECT, BOARD,
                        WIRE, 0, 0, FePriority.NORMAL, false, true, BOARD_CRITICAL));
        // criticalWant feeds the band sizing, the assessment, the charge claim and the view, so
        // all of them see the same critical demand.
        int criticalWant = BatteryControllerPlan.criticalWant(outputs);

        FeReserveBand.Band band = FeReserveBand.sized(Configs.batteryBand(),
                Configs.batteryMinutes(), capacity, criticalWant, inputRate, horizonTicks);
        // stat is the charge as a truncated whole percent. With stored 666 and capacity 1000 it is
        // 66.
        int stat = (int) ((long) stored * 100 / capacity);
        // min(inputRate, stored) caps that argument by what the bank holds, and Math.max(1, …)
        // keeps the wired-ceiling argument at 1 or more.
        FeReserveReport report = FeReserveBand.assess(0L, new FeReserveBand.Params(stored, capacity,
                supply, 0, Math.min(inputRate, stored), Math.max(1,
                BatteryControllerPlan.wiredCeiling(outputs)), band, horizonTicks, null, criticalWant));
        // want is the larger of the report's sustained and critical draws, capped by the stored
        // energy.
        int want = Math.min(Math.max(report.sustainedDraw(), report.criticalDraw()), stored);
        // charge is the smaller of what the supply can spare after want and the critical demand,
        // and what the charge policy claims for this percent and band.
        int charge = Math.min(FeChargePolicy.claimable(supply, want, criticalWant),
                FeChargePolicy.claim(supply, stat, capacity, band,
                        chargePct, Configs.bankTransferRate() * 2));

        // The plan is offered supply + want − charge, floored at 0, so charging reduces what the
        // outputs may receive.
        BatteryControllerPlan.Plan plan = BatteryControllerPlan.plan(outputs, supply,
                Math.max(0, supply + want - charge), stat, charge);
        // Walk the grants: what the supply cannot cover is drawn from the bank.
        int budget = supply;
        int bankDrawn = 0;
        int delivered = 0;
        for (BatteryControllerPlan.Grant g : plan.grants()) {
            if (g.granted() <= 0) continue;
            // When a grant exceeds the remaining budget, the shortfall counts as bank draw and the
            // budget is raised to exactly the grant, so it drops to 0 after subtraction. A budget
            // of 500 against a grant of 900 adds 400 to bankDrawn and leaves 0.
            if (budget < g.granted()) {
                bankDrawn += g.granted() - budget;
                budget = g.granted();
            }
            budget -= g.granted();
            delivered += g.granted();
        }
        // Supply left after all grants is the charge flow, never negative and capped by
        // bankAcceptRate.
        int charged = Math.min(Math.max(0, budget), bankAcceptRate);

        // The bank's port, the sun and the steady supply.
        List<BatteryView.Input> inputViews = List.of(
                new BatteryView.Input(0, true, 0, 2, 0, 0, 0, false,
                        Math.max(bankDrawn, charged)),
                new BatteryView.Input(1, true, sunRate, 0, ROOF, 0, 0, false, 0),
                new BatteryView.Input(2, true, steadyAndBurner(), 0, 2, 0, 0, false, 0));

        List<BatteryView.Output> outputViews = new ArrayList<>(3);
        // Each output is paired with its grant and device count by position, so plan.grants() and
        // DEVICES must line up with outputs.
        for (int i = 0; i < outputs.size(); i++) {
            BatteryControllerPlan.Output o = outputs.get(i);
            BatteryControllerPlan.Grant g = plan.grants().get(i);
            // managed() decides whether an output is shown as a critical board. Such a board reads
            // SHARED when its grant falls short of its demand, and GRANTED otherwise.
            boolean critical = o.managed();
            outputViews.add(new BatteryView.Output(i, true, true, o.mode(), o.limit(), o.floorPct(),
                    o.priority(), g.reason(), g.granted(), o.demand(), o.ceiling(),
                    DEVICES[i], critical ? 1 : 0,
                    o.criticalDemand(), critical ? o.demand() : 0,
                    critical ? g.granted() : 0,
                    critical && g.granted() < o.demand()
                            ? FeBoardDeal.Reason.SHARED : FeBoardDeal.Reason.GRANTED,
                    i == 0 ? 1 : 0, 0));
        }

        // Port 1 is forecast from the solar curve. Port 2 is forecast from the burner's fuel
        // outlook plus the constant dynamo. Port 0, the bank, gets no source.
        SupplyForecast.Result forecast = new SupplyForecast.Builder(inputViews.size(), 36000)
                .port(1, sunRate, WIRE)
                .add(1, SupplyForecast.Kind.SUN, BatteryPlates::solar)
                .port(2, steadyAndBurner(), WIRE)
                .add(2, SupplyForecast.Kind.FUEL,
                        tick -> BurnerFuelOutlook.outputIn(180, BURNER_TICKS, false, tick))
                .add(2, SupplyForecast.Kind.STEADY, tick -> dynamo())
                .build();

        // The projection reuses the same band, rates and forecast, so it starts from the frame
        // computed above.
        ReserveProjection.Result projection = ReserveProjection.project(new ReserveProjection.Setup(
                stored, capacity, supply, outputs, band, horizonTicks, inputRate,
                bankAcceptRate, chargePct, portRate, true, 0, 0, forecast));

        // charged − bankDrawn is the net flow into the bank, negative while the bank feeds the
        // outputs.
        return new BatteryView(stored, capacity, supply, delivered, bankDrawn,
                charged, charged - bankDrawn, charge, report.stance(),
                report.floorPct(), report.ceilingPct(), band.healthyPct(), band.floorPct(),
                0, 0, report.sustainedDraw(), report.criticalDraw(), chargePct,
                1,
                10485760,
                10485760, 0, 0, 0, false,
                inputViews, outputViews, projection, criticalWant);
    }
}
