/*
 * Turns the energy readings of a display panel's sources into a Grid summary for the power page.
 * read fetches units for the FAMILIES ids and hands them to of, which files each unit by roleOf
 * into generator, storage, distributor, load or P2P grid buckets while summing generation,
 * consumption and reserve. It then folds in controller reserves and grid endpoints, applies
 * distributor chaining, and rolls up long source and load lists. Circuits and Distributors are
 * built from keyed per-leg or per-output readings, and numeric codes are mapped to enums through a
 * bounds-checked ordinal lookup. All methods are static and hold no state; apart from the shared
 * EMPTY grid, each call builds fresh lists.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveReport;
import com.alsator.power.PduMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The power editor's domain layer: readings from the sources wired into
 * the board, folded into the grid the floor plan draws.
 *
 * <p>A source is a source because it produces, a load because it
 * consumes. Missing data only leaves a number at zero.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerGraph {

    private PowerGraph() {}

    /**
     * GRID marks P2P grid endpoints and the synthesized grid supply and demand nodes; roleOf also
     * yields it for an unclassified block that both gives and takes energy but holds less than
     * STORAGE_FLOOR.
     */
    public enum Role { GENERATOR, STORAGE, DISTRIBUTOR, LOAD, GRID }

    /**
     * One branch out of a distributor — a PDU leg or a battery-controller
     * output. Demand beside served beside the state that explains it.
     */
    public record Circuit(String name, float demand, float served, float ceiling, Circuit.State state, int devices, int floorPct) {
        /**
         * isFault treats every state except OK and IDLE as a problem, so RATIONED, PARTIAL and
         * RECHARGING count as faults too, and Distributor.hasFault relies on that.
         */
        public enum State {
            OK("Served"),
            IDLE("Idle"),
            RATIONED("Rationed"),
            PARTIAL("Partial"),
            FLOOR("Below floor"),
            RECHARGING("Recharging reserve"),
            SHED("Shed"),
            OVER_CAPACITY("Over capacity"),
            OPEN("Breaker off"),
            TRIPPED("Tripped");
            private final String label;
            State(String label) { this.label = label; }
            public String label() { return label; }
            public boolean isFault() { return this != OK && this != IDLE; }
        }
        /**
         * Zero when no ceiling is reported (ceiling <= 0); otherwise the unused capacity clamped
         * at zero, so ceiling 100 with served 120 gives 0, not -20.
         */
        public float headroom() { return ceiling <= 0f ? 0f : Math.max(0f, ceiling - served); }
        /**
         * served / ceiling clamped to 0..1, and 0 without a ceiling: served 30 of ceiling 120
         * gives 0.25.
         */
        public float loadFraction() { return ceiling <= 0f ? 0f : Math.max(0f, Math.min(1f, served / ceiling)); }
    }

    /**
     * A switchgear block: either a power panel (PDU) or a battery
     * controller, with its throughput, device counts and circuits.
     */
    public record Distributor(
        String label,
        boolean panel,
        float input, float output, float demand, float served,
        float generation, float budget, float ceiling,
        boolean throughputLimited,
        int devices, int servedDevices, int shedDevices,
        String policy,
        float stored, float capacity,
        int[] tierTotal, int[] tierServed,
        List<Circuit> circuits
    ) {
        /** Power the downstream asked for and could not have. */
        public float shortfall() { return Math.max(0f, demand - served); }
        /**
         * A shortfall of 1 or less does not count on its own, so demand 50 with served 49.5 is not
         * shedding unless shedDevices is above zero.
         */
        public boolean isShedding() { return shedDevices > 0 || shortfall() > 1f; }
        /** Any circuit in a fault state, or the box itself limiting the flow. */
        public boolean hasFault() {
            // Circuits are checked first; throughputLimited decides only when no circuit is in a
            // fault state.
            for (Circuit c : circuits) if (c.state().isFault()) return true;
            return throughputLimited;
        }
        /**
         * Same clamped ratio as Grid.fill, 0 when the distributor reports no capacity.
         */
        public float fill() { return capacity > 0f ? Math.max(0f, Math.min(1f, stored / capacity)) : 0f; }
    }

    /**
     * {@code roll} > 1 means {@link #rollUp} folded extra machines into
     * this node, drawn as one stacked node with a count.
     */
    public record Node(String label, Role role, float rate, int roll) {
        /**
         * Single-machine form with roll 1.
         */
        public Node(String label, Role role, float rate) { this(label, role, rate, 1); }
    }

    // Minimum capacity for an unclassified block or a grid to count as storage.
    private static final float STORAGE_FLOOR = 1_000f;

    // Node counts past which sources and loads are rolled up.
    private static final int MAX_SOURCES = 6, MAX_LOADS = 7;

    /**
     * Bundles the totals and lists built by of; net, fill, direct and fault are derived from these
     * fields on each call rather than stored.
     */
    public record Grid(
        List<Node> sources,   // producing, strongest first, rolled up past MAX_SOURCES
        List<Node> storage,   // storage blocks with their net rate
        List<Node> loads,     // consuming, strongest first, rolled up past MAX_LOADS
        List<Distributor> distributors, // power panels and controllers left after {@link #chain}
        float generated, float consumed, float stored, float capacity,
        float measuredNet,    // net change reported by storage and controllers
        boolean hasStorage,
        float[] storedHistory, // longest stored-energy history among the reserves
        float gridDelivered, float gridDemand, // P2P grid totals
        int gridNodes,
        int cellColumns, int cellRows,
        float storageNet      // net rate of the storage band
    ) {

        /** Net rate shown on the storage band. */
        public float bandNet() { return storageNet; }

        /** Fill ratio of the measured reserve. */
        public float fill() { return capacity > 0f ? Math.max(0f, Math.min(1f, stored / capacity)) : 0f; }

        /** Generation minus consumption as the blocks claim it. */
        public float claimedNet() { return generated - consumed; }

        /** The measured reserve change when there is storage, otherwise the claimed balance. */
        public float net() { return hasStorage ? measuredNet : claimedNet(); }

        public boolean isEmpty() {
            // Only the four lists matter: a P2P buffer taken as the reserve adds no node, so such
            // a grid can report storage and still be empty.
            return sources.isEmpty() && storage.isEmpty() && loads.isEmpty() && distributors.isEmpty();
        }

        /** A switchgear block is reporting. */
        public boolean isManaged() { return !distributors.isEmpty(); }

        /** Sum of everything the switchgear is emitting downstream. */
        public float throughDistributors() {
            float sum = 0f;
            // Sums output, not served, of each remaining distributor; controllers moved into
            // sources by chain are no longer in this list.
            for (Distributor d : distributors) sum += d.output();
            return sum;
        }

        /** Generation that does not pass through a distributor. */
        public float direct() {
            // Clamped at zero: generated 200 with distributors emitting 250 gives 0, not -50.
            return Math.max(0f, generated - throughDistributors());
        }

        /** Every branch of every distributor, for the attention list. */
        public List<Circuit> allCircuits() {
            List<Circuit> all = new ArrayList<>();
            // Circuits keep distributor order, then each distributor's own leg or output order.
            for (Distributor d : distributors) all.addAll(d.circuits());
            return all;
        }

        /**
         * The most pressing problem on the grid, in priority order.
         * Null when nothing is wrong, so callers simply print nothing.
         */
        public String fault() {
            // Checks run from wiring limits, to shed devices, to tripped or over-capacity
            // circuits, to a draining reserve; the first match wins, so one limited distributor
            // hides every later problem.
            for (Distributor d : distributors) {
                if (d.throughputLimited()) return d.label() + ": wiring is the limit, not generation";
            }
            for (Distributor d : distributors) {
                if (d.shedDevices() > 0) {
                    // Singular wording only for exactly one shed machine: 1 gives "1 machine
                    // shed", 3 gives "3 machines shed".
                    return d.label() + ": " + d.shedDevices() + (d.shedDevices() == 1 ? " machine shed" : " machines shed");
                }
            }
            for (Circuit c : allCircuits()) {
                // Only TRIPPED and OVER_CAPACITY circuits produce a message here; other fault
                // states such as SHED, OPEN or PARTIAL do not.
                if (c.state() == Circuit.State.TRIPPED || c.state() == Circuit.State.OVER_CAPACITY) {
                    return c.name() + ": " + c.state().label();
                }
            }
            // Needs a measured reserve draining faster than 1 and under 15% full: 100 of 1000 with
            // measuredNet -5 triggers, the same fill with -0.5 does not.
            if (hasStorage && measuredNet < -1f && capacity > 0f && fill() < 0.15f) {
                return "Reserve nearly empty and still draining";
            }
            return null;
        }
    }

    /**
     * Returned by of for null or empty input; its lists come from List.of and cannot be added to,
     * and its history array has length zero.
     */
    public static final Grid EMPTY = new Grid(List.of(), List.of(), List.of(), List.of(), 0, 0, 0, 0, 0, false, new float[0], 0, 0, 0, 0, 0, 0);

    /**
     * Every id here has its own case in roleOf; read passes the whole array to
     * SourceProbe.byFamily to select the units.
     */
    public static final String[] FAMILIES = {
        "energy.accumulator", "energy.capacitor_bank", "energy.alternator",
        "energy.motor", "energy.connector", "energy.dynamo", "energy.grid", "energy.pdu",
        "energy.battery_controller"
    };

    /** Reads the panel's grouped sources and files each one by what it does. */
    public static Grid read(StatsDisplayPanelBE panel) {
        return of(SourceProbe.byFamily(panel, FAMILIES));
    }

    /** Pure function from units to grid. */
    public static Grid of(List<SourceProbe.Unit> units) {
        // Null or empty input short-circuits to the shared EMPTY grid.
        if (units == null || units.isEmpty()) return EMPTY;
        List<Node> sources = new ArrayList<>();
        List<Node> loads = new ArrayList<>();
        List<Node> storage = new ArrayList<>();
        List<Distributor> distributors = new ArrayList<>();
        List<SourceProbe.Unit> grids = new ArrayList<>();

        float generated = 0f, consumed = 0f, stored = 0f, capacity = 0f, measuredNet = 0f;
        boolean hasStorage = false;
        float storageNet = 0f;
        // Starts empty so that longerOf adopts the first stored-energy history that has any
        // samples.
        float[] storedHistory = new float[0];
        // Cell layout of the first storage block that reports one.
        int cellColumns = 0, cellRows = 0;

        for (SourceProbe.Unit u : units) {
            switch (roleOf(u)) {
                case GENERATOR -> {
                    // Negative rates are clamped to 0 for both the node and the generated total,
                    // so a generator reporting a draw never lowers generation.
                    float rate = u.any(0, "energy_output_rate", "energy_net_rate");
                    sources.add(new Node(u.label(), Role.GENERATOR, Math.max(0, rate)));
                    generated += Math.max(0, rate);
                }
                case STORAGE -> {
                    // Storage nodes keep their signed net rate, unlike generators and loads, so
                    // both charging and draining show on the node.
                    storage.add(new Node(u.label(), Role.STORAGE, u.value("energy_net_rate", 0)));
                    stored += u.value("energy_stored", 0);
                    capacity += u.value("energy_capacity", 0);
                    storageNet += u.value("energy_net_rate", 0);
                    hasStorage = true;
                    storedHistory = longerOf(storedHistory, u.store("energy_stored"));
                    // cellColumns stays 0 until cellShape yields a real shape, so a later storage
                    // block can still supply the layout when earlier ones reported none.
                    if (cellColumns == 0) {
                        int[] cells = cellShape(u);
                        cellColumns = cells[0];
                        cellRows = cells[1];
                    }
                }
                case DISTRIBUTOR -> distributors.add(readDistributor(u));
                case LOAD -> {
                    // Like generators, loads are clamped at 0 so a negative draw reading never
                    // reduces consumption.
                    float rate = u.any(0, "energy_input_rate", "energy_draw_rate");
                    loads.add(new Node(u.label(), Role.LOAD, Math.max(0, rate)));
                    consumed += Math.max(0, rate);
                }
                // P2P endpoints are folded in after the loop.
                case GRID -> grids.add(u);
            }
        }

        // A controller's own reserve counts toward the network's storage.
        for (Distributor dist : distributors) {
            // Panels and controllers without capacity are skipped; a controller holding 500 of
            // 2000 adds exactly that to the totals and marks the grid as having storage.
            if (dist.panel() || dist.capacity() <= 0f) continue;
            stored += dist.stored();
            capacity += dist.capacity();
            hasStorage = true;
        }

        // Controller nets are part of the measured reserve change.
        float distributorNetRate = 0f;
        // Read again from the units because Distributor carries no net rate; each controller's
        // stored-energy history also competes for storedHistory here.
        for (SourceProbe.Unit u : units) {
            if (roleOf(u) == Role.DISTRIBUTOR && !isPanel(u)) {
                distributorNetRate += u.value("energy_net_rate", 0);
                storedHistory = longerOf(storedHistory, u.store("energy_stored"));
            }
        }
        // Storage blocks at +20 and a controller at -5 give measuredNet 15.
        measuredNet = storageNet + distributorNetRate;

        // P2P grids: keep the strongest reading of any endpoint.
        float gridPushed = 0f, gridDemand = 0f;
        int gridNodes = 0;
        // Maxima are kept across endpoints, not sums: two endpoints pushing 40 and 60 give
        // gridPushed 60, not 100.
        for (SourceProbe.Unit g : grids) {
            gridPushed = Math.max(gridPushed, g.any(0, "network_pushed", "energy_output_rate"));
            gridDemand = Math.max(gridDemand, g.value("network_demand", 0));
            gridNodes = Math.max(gridNodes, Math.round(g.value("wire_nodes", 0)));
        }
        if (!grids.isEmpty()) {
            // Only the first grid endpoint is consulted for the buffer and its history.
            SourceProbe.Unit oracle = grids.get(0);
            // Without other storage, a large enough grid buffer stands in as the reserve.
            if (!hasStorage && oracle.value("energy_capacity", 0) >= STORAGE_FLOOR) {
                // With hasStorage false, stored and capacity are still 0, so assigning loses
                // nothing; measuredNet is replaced by the buffer's own net rate, dropping any
                // controller nets.
                stored = oracle.value("energy_stored", 0);
                capacity = oracle.value("energy_capacity", 0);
                measuredNet = oracle.value("energy_net_rate", 0);
                hasStorage = true;
                storageNet = measuredNet;
                storedHistory = longerOf(storedHistory, oracle.store("energy_stored"));
            }
            // Grid supply becomes a source only when no generator was found; its roll carries the
            // wire node count, at least 1.
            if (sources.isEmpty() && gridPushed > 0) {
                sources.add(new Node("Grid", Role.GRID, gridPushed, Math.max(1, gridNodes)));
                generated += gridPushed;
            }
            // Grid demand becomes a load only when there are neither loads nor distributors, since
            // distributors later set consumption from what they served.
            if (loads.isEmpty() && distributors.isEmpty() && gridDemand > 0) {
                loads.add(new Node("Grid demand", Role.GRID, gridDemand, Math.max(1, gridNodes)));
                consumed += gridDemand;
            }
        }

        // Distributors taken out of the chain feed the grid as generation.
        List<Distributor> chained = chain(distributors, sources);
        boolean unchained = false;
        for (Distributor d : distributors) {
            // Every controller moved out by chain adds its non-negative output to generation and
            // sets unchained.
            if (!chained.contains(d)) {
                generated += Math.max(0, d.output());
                unchained = true;
            }
        }
        // Controller nets join storageNet only when no controller was moved into sources;
        // otherwise their output has already been counted as generation.
        if (!unchained) storageNet += distributorNetRate;

        // With no other source, the distributors' reported generation stands in.
        for (Distributor d : chained) {
            // sources.isEmpty is rechecked on each pass, so only the first chained distributor
            // with positive generation adds an Upstream supply node.
            if (sources.isEmpty() && d.generation() > 0) {
                sources.add(new Node("Upstream supply", Role.GENERATOR, d.generation()));
                generated += d.generation();
            }
        }

        // Behind distributors, consumption is what they actually served.
        if (!chained.isEmpty()) {
            // Load totals are discarded in favour of what the remaining distributors served: loads
            // summing 120 behind one panel serving 90 give consumed 90.
            consumed = 0f;
            for (Distributor d : chained) consumed += d.served();
        }

        // Storage nodes are never rolled up; only sources past 6 and loads past 7 are folded.
        return new Grid(rollUp(sources, MAX_SOURCES, "generators"), storage, rollUp(loads, MAX_LOADS, "loads"),
            chained, generated, consumed, stored, capacity, measuredNet, hasStorage, storedHistory,
            gridPushed, gridDemand, gridNodes, cellColumns, cellRows, storageNet);
    }

    /** Columns and rows from an accumulator's footprint: width x height, else banks. */
    private static int[] cellShape(SourceProbe.Unit u) {
        // An 8 by 12 footprint is clamped to 6 columns and 10 rows; a missing or zero dimension
        // falls through to the bank reading.
        int width = Math.round(u.value("accumulator_width", 0));
        int height = Math.round(u.value("accumulator_height", 0));
        if (width > 0 && height > 0) return new int[] { Math.min(6, width), Math.min(10, height) };
        // Banks: layers give the height, blocks per layer (rounded up) the width.
        int blocks = Math.round(u.value("bank_blocks", 0));
        int layers = Math.round(u.value("bank_layers", 0));
        if (blocks > 0 && layers > 0) {
            // Ceiling division spreads blocks over layers: 7 blocks in 3 layers gives (7 + 2) / 3
            // = 3 columns and 3 rows.
            return new int[] { Math.max(1, Math.min(6, (blocks + layers - 1) / layers)), Math.min(10, layers) };
        }
        // 0, 0 means no shape, which keeps of looking at later storage blocks.
        return new int[] { 0, 0 };
    }

    public static Role roleOf(SourceProbe.Unit u) {
        // Catalogued families decide the role outright; only an unknown or empty family id falls
        // to the capability test.
        return switch (familyOf(u)) {
            case "energy.pdu", "energy.battery_controller" -> Role.DISTRIBUTOR;
            case "energy.grid" -> Role.GRID;
            case "energy.dynamo", "energy.alternator" -> Role.GENERATOR;
            case "energy.accumulator", "energy.capacitor_bank" -> Role.STORAGE;
            case "energy.motor" -> Role.LOAD;
            default -> {
                // A capability flag, when present, decides; otherwise a rate above 0.01 counts as
                // the capability.
                boolean out = u.has("energy_can_extract") ? u.flag("energy_can_extract") : u.value("energy_output_rate", 0) > 0.01f;
                boolean in = u.has("energy_can_receive") ? u.flag("energy_can_receive") : u.value("energy_input_rate", 0) > 0.01f;
                boolean big = u.value("energy_capacity", 0) >= STORAGE_FLOOR;
                // Both directions: a capacity of at least 1000 makes storage, anything smaller
                // GRID; input-only or neither falls through to LOAD.
                if (out && in) yield big ? Role.STORAGE : Role.GRID;
                if (out) yield Role.GENERATOR;
                yield Role.LOAD;
            }
        };
    }

    private static String familyOf(SourceProbe.Unit u) {
        // An uncatalogued config yields an empty id, which sends roleOf to its default branch.
        SourceFamilyDefinition definition = CustomScreenSourceFamilyCatalog.familyForSource(u.config());
        return definition == null ? "" : definition.getFamilyId();
    }

    private static boolean isPanel(SourceProbe.Unit u) { return "energy.pdu".equals(familyOf(u)); }

    private static Distributor readDistributor(SourceProbe.Unit u) {
        return isPanel(u) ? readPdu(u) : readController(u);
    }

    private static Distributor readPdu(SourceProbe.Unit u) {
        List<Circuit> circuits = new ArrayList<>();
        // Wired legs come from a bitmask read as a float and rounded; only bits 0 to 31 are
        // tested, so wired 5 (binary 101) gives legs 0 and 2, named Leg 1 and Leg 3.
        int wired = Math.round(u.value("pdu_legs_wired", 0));
        for (int i = 0; i < 32; i++) {
            if ((wired & (1 << i)) == 0) continue;
            String pre = "pdu_leg" + i + "_";
            float demand = u.value(pre + "demand", 0), served = u.value(pre + "served", 0);
            // Bit 8 is labelled Back and every other bit Leg i+1, so there is never a Leg 9; PDU
            // circuits always carry floorPct 0.
            circuits.add(new Circuit(i == 8 ? "Back" : "Leg " + (i + 1), demand, served,
                u.value(pre + "ceiling", 0), legState(u.value(pre + "state", 0), demand, served),
                Math.round(u.value(pre + "devices", 0)), 0));
        }
        // Tier counts are indexed by FePriority ordinal, one total and one served count per tier.
        FePriority[] tiers = FePriority.values();
        int[] tierTotal = new int[tiers.length], tierServed = new int[tiers.length];
        for (int t = 0; t < tiers.length; t++) {
            tierTotal[t] = Math.round(u.value("pdu_tier" + t + "_total", 0));
            tierServed[t] = Math.round(u.value("pdu_tier" + t + "_served", 0));
        }
        // Panel totals come from panel-level keys, not from summing the legs read above.
        float demand = u.value("pdu_demand", 0), served = u.value("pdu_served_demand", 0);
        return new Distributor(u.label(), true,
            u.value("energy_input_rate", 0), u.value("energy_output_rate", served), demand, served,
            u.value("pdu_generation", 0), u.value("pdu_budget", 0), u.value("pdu_ceiling", 0),
            u.flag("pdu_throughput_limited"),
            Math.round(u.value("pdu_devices", 0)), Math.round(u.value("pdu_served_devices", 0)), Math.round(u.value("pdu_shed_devices", 0)),
            modeName(u), u.value("energy_stored", 0), u.value("energy_capacity", 0),
            tierTotal, tierServed, circuits);
    }

    /**
     * The controller's circuits are read from what each output reported
     * last pass. A slot whose reason is UNWIRED is not a circuit.
     */
    private static Distributor readController(SourceProbe.Unit u) {
        List<Circuit> circuits = new ArrayList<>();
        float demand = 0, served = 0;
        int devices = 0, shed = 0;
        // Three output slots; a slot whose reason maps to null is skipped and adds nothing to the
        // totals.
        for (int i = 0; i < 3; i++) {
            String pre = "bank_out" + i + "_";
            Circuit.State state = outputState(u.value(pre + "reason", 0));
            if (state == null) continue; // unwired: not a circuit
            float d = u.value(pre + "demand", 0), f = u.value(pre + "flow", 0);
            int n = Math.round(u.value(pre + "devices", 0));
            demand += d;
            served += f;
            devices += n;
            // Devices on outputs that are shed, below floor, recharging or off count as shed:
            // outputs of 4 and 2 devices with the second SHED give devices 6, served devices 4,
            // shed 2.
            if (state == Circuit.State.SHED || state == Circuit.State.FLOOR
                    || state == Circuit.State.RECHARGING || state == Circuit.State.OPEN) shed += n;
            circuits.add(new Circuit(outputName(u, i), d, f, u.value(pre + "ceiling", 0),
                state, n, Math.round(u.value(pre + "floor", 0))));
        }
        // The accepted input fills the input, generation and budget slots; ceiling is 0 and
        // throughputLimited false, so a controller never raises the wiring-limit fault.
        float accepted = u.value("energy_input_rate", 0);
        // A controller has no PDU tiers; its input stands in for generation and budget.
        return new Distributor(u.label(), false,
            accepted, u.value("energy_output_rate", served), demand, served,
            accepted, accepted, 0f, false,
            devices, Math.max(0, devices - shed), shed,
            stanceName(u), u.value("energy_stored", 0), u.value("energy_capacity", 0),
            new int[0], new int[0], circuits);
    }

    private static String outputName(SourceProbe.Unit u, int index) {
        String base = "Output " + (index + 1);
        // Output 2 in DIRECT mode stays "Output 2"; other modes append their label, and an
        // out-of-range mode code also gives the bare name.
        BatteryOutputMode mode = byOrdinal(BatteryOutputMode.values(), u.value("bank_out" + index + "_mode", 0));
        return mode == null || mode == BatteryOutputMode.DIRECT ? base : base + " " + mode.label();
    }

    private static Circuit.State legState(float code, float demand, float served) {
        // Codes 3, 2 and 1 and above win over the measured flow; only code 0 falls through to
        // demand and served.
        if (code >= 3) return Circuit.State.TRIPPED;
        if (code >= 2) return Circuit.State.OPEN;
        if (code >= 1) return Circuit.State.OVER_CAPACITY;
        if (demand <= 0.01f) return Circuit.State.IDLE;
        // A gap of more than 0.5 is unmet demand: demand 10 with served 9 is PARTIAL, served 9.6
        // is OK, and served 0 is SHED.
        if (served + 0.5f < demand) return served > 0.01f ? Circuit.State.PARTIAL : Circuit.State.SHED;
        return Circuit.State.OK;
    }

    private static Circuit.State outputState(float code) {
        BatteryControllerPlan.Reason reason = byOrdinal(BatteryControllerPlan.Reason.values(), code);
        // An out-of-range code shows as IDLE, whereas UNWIRED returns null so readController drops
        // the slot.
        if (reason == null) return Circuit.State.IDLE;
        return switch (reason) {
            case UNWIRED -> null;
            case IDLE -> Circuit.State.IDLE;
            case SERVED -> Circuit.State.OK;
            case PARTIAL -> Circuit.State.PARTIAL;
            case RATIONED -> Circuit.State.RATIONED;
            case NO_SURPLUS, SHED -> Circuit.State.SHED;
            case FLOOR -> Circuit.State.FLOOR;
            case RECHARGE -> Circuit.State.RECHARGING;
            case OFF -> Circuit.State.OPEN;
        };
    }

    private static String modeName(SourceProbe.Unit u) {
        PduMode m = byOrdinal(PduMode.values(), u.value("pdu_mode", 0));
        return m == null ? "" : m.getDisplayName();
    }

    private static String stanceName(SourceProbe.Unit u) {
        // Defaults to -1 so a missing stance maps to null and then to an empty string.
        FeReserveReport.Stance s = byOrdinal(FeReserveReport.Stance.values(), u.value("bank_stance", -1));
        return s == null ? "" : s.label();
    }

    /** Bounds-checked ordinal lookup shared by every wire read above. */
    private static <E> E byOrdinal(E[] all, float ordinal) {
        // Rounds first, so 1.6 selects index 2; negatives and values past the end give null.
        int i = Math.round(ordinal);
        return i < 0 || i >= all.length ? null : all[i];
    }

    /**
     * When power panels and controllers report together, the panels stay
     * as distributors and each controller is moved into {@code sources}
     * as a storage node carrying its output. Otherwise the list is
     * returned unchanged.
     */
    private static List<Distributor> chain(List<Distributor> distributors, List<Node> sources) {
        // Fewer than two distributors, or none of them a panel, leaves the list untouched.
        if (distributors.size() < 2) return distributors;
        boolean anyPanel = false;
        for (Distributor d : distributors) anyPanel |= d.panel();
        if (!anyPanel) return distributors;
        List<Distributor> heads = new ArrayList<>(distributors.size());
        for (Distributor d : distributors) {
            if (d.panel()) {
                heads.add(d);
                continue;
            }
            // Adds to the caller's sources list: each controller becomes a STORAGE node with its
            // output rate, and of then counts that output as generation.
            sources.add(new Node(d.label(), Role.STORAGE, d.output()));
        }
        return heads;
    }

    /**
     * Sorts strongest first and, past {@code cap}, folds the rest into one
     * node that keeps their summed rate and machine count.
     */
    private static List<Node> rollUp(List<Node> nodes, int cap, String noun) {
        if (nodes.size() <= cap) {
            // Sorts the caller's list in place, strongest rate first.
            nodes.sort((a, b) -> Float.compare(b.rate(), a.rate()));
            return nodes;
        }
        nodes.sort((a, b) -> Float.compare(b.rate(), a.rate()));
        // Keeps the cap-1 strongest and folds the rest, so the result has exactly cap entries: 9
        // loads with cap 7 keep 6 and fold 3 into "3 more loads".
        List<Node> kept = new ArrayList<>(nodes.subList(0, cap - 1));
        float rest = 0;
        int machines = 0;
        // Each folded node adds its roll, at least 1, so an already stacked node of 4 adds 4
        // machines.
        for (Node n : nodes.subList(cap - 1, nodes.size())) { rest += n.rate(); machines += Math.max(1, n.roll()); }
        Node head = nodes.get(0);
        // The folded node takes the role of the strongest node in the list, not of the nodes it
        // folds.
        kept.add(new Node(String.format(Locale.ROOT, "%d more %s", machines, noun), head.role(), rest, machines));
        return kept;
    }

    private static float[] longerOf(float[] current, TimeSeriesStore candidate) {
        // Swaps in the candidate only when its sample count exceeds the current array's length,
        // then takes a 160-sample window from it.
        if (candidate != null && candidate.getSampleCount() > current.length) {
            return candidate.getDataWindow(160);
        }
        return current;
    }
}
