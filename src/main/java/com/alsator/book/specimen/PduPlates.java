/*
 * Builds a fixed example Power Distribution Unit (twelve devices, six wired studs, cables, trays
 * and a switch) and feeds it through the live supervisor, leg screen, topology and status code, so
 * every number the plates show is derived rather than typed. decide() computes the supervisor's
 * plan once and caches it, and runs(), reasonOf(), shed(), fixtureTag() and the flow scene all
 * read that cached plan. fixtureTag() packs the result into the panel's NBT, and verdict() and
 * dayOutlook() read their inputs back from that tag. Separately, each plate's recorded drawing is
 * loaded once from a JSON resource. print() turns it into inked boxes, and choose() picks callout
 * places that avoid those boxes. json() writes the same format that parse() reads.
 */
package com.alsator.book.specimen;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.book.content.Configs;
import com.alsator.book.layout.Callouts;
import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.BlockView;
import com.alsator.gui.pdu.PduDayOutlook;
import com.alsator.gui.pdu.PduFlowModel;
import com.alsator.gui.pdu.PduSceneFrame;
import com.alsator.gui.pdu.PduStatusLine;
import com.alsator.gui.pdu.PduTheme;
import com.alsator.gui.pdu.PduTopology;
import com.alsator.power.DynamoTier;
import com.alsator.power.FeLock;
import com.alsator.power.FePriority;
import com.alsator.power.PduAutoController;
import com.alsator.power.PduDeviceIds;
import com.alsator.power.PduLegPlan;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;
import com.alsator.power.PduStudWiring;
import com.alsator.power.SolarCurve;
import com.alsator.power.WireTier;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The Power Distribution Unit's screen, as the Student's Manual draws it: a fixed example Unit with
 * its devices, wiring and supervisor decision, plus the recorded drawing of each plate and the
 * callout places chosen over it.
 */
public final class PduPlates {

    /**
     * Only static members; the class is never instantiated.
     */
    private PduPlates() {}

    /**
     * Plate ids; each must match a key in VIEWS, a case in choose(), and a plate key in the
     * recorded JSON, or drawing() and view() throw.
     */
    public static final String OVERVIEW = "pdu.overview";
    public static final String LOADS    = "pdu.loads";
    public static final String LIGHTING = "pdu.lighting";
    public static final String WIRING   = "pdu.wiring";
    public static final String FLOW     = "pdu.flow";
    public static final String LEGS      = "pdu.legs";
    public static final String HISTORY   = "pdu.history";
    public static final String IN_OUT    = "pdu.in_out";

    /** The plates, in the order the Student's Manual presents them. */
    public static final List<String> IDS = List.of(
            OVERVIEW, LOADS, LIGHTING, WIRING, FLOW, LEGS, HISTORY, IN_OUT);

    /** Each plate names the panel view it shows. */
    private static final Map<String, Integer> VIEWS = Map.of(
            OVERVIEW, 0,
            LOADS,    1,
            LIGHTING, 2,
            WIRING,   3,
            FLOW,     4,
            LEGS,     5,
            HISTORY,  6,
            IN_OUT,   7);

    public static final int HISTORY_RANGE = 0;

    /**
     * Every plate's drawing, anatomy and callout choice assumes this one panel size, and json()
     * writes it out as "w" and "h".
     */
    public static final int W = PduTheme.Breakpoint.NORMAL.idealW;
    public static final int H = PduTheme.Breakpoint.NORMAL.idealH;

    /**
     * Tag passed as the last argument of the board's own placement in flowScene(viewport).
     */
    public static final String FACE = "power_distribution_unit.face";

    /** The resource holding every plate's parts by name and every string, in panel pixels. */
    public static final String RECORD = "/assets/create_stats/book/pdu_plates.json";

    /** The buffer's fill, in percent of capacity. */
    public static final int BUFFER_PCT = 38;

    /**
     * The dynamo count the manual quotes; generation() multiplies a single dynamo's rounded output
     * by the same two.
     */
    public static final int DYNAMOS = 2;

    /**
     * Membership test against IDS, so only the eight known plate ids return true.
     */
    public static boolean isPlate(String id) {
        return IDS.contains(id);
    }

    /**
     * Unlike isPlate(), an unknown id throws rather than yielding a default. choose() calls this
     * first, so a bad plate id fails here before reaching its switch.
     */
    public static int view(String id) {
        Integer v = VIEWS.get(id);
        if (v == null) throw new IllegalArgumentException("not a plate of the Power Distribution Unit: " + id);
        return v;
    }

    /** The device a plate shows selected: only the Loads plate has one. */
    public static BlockPos selected(String id) {
        // Every other plate gets null.
        return LOADS.equals(id) ? ARC_FURNACE.pos() : null;
    }

    /** The lighting view selects every lighting row at once. */
    public static boolean selectAll(String id) {
        return LIGHTING.equals(id);
    }

    // ================= fixture ==========================================================================

    /** One device on the example Unit. */
    public record Device(String block, FePriority tier, int cost, int leg, boolean lighting,
                         FeLock lock, BlockPos pos) {}

    /** The Unit's place in the drawn world; every device stands relative to it. */
    static final BlockPos BOARD = new BlockPos(214, 64, -352);

    /**
     * Every fixture position is an offset from BOARD, so moving BOARD moves the whole example.
     * Positions are keyed by asLong() in the plan, roster, topology and drawing part names, so no
     * two fixture blocks may share an offset.
     */
    private static BlockPos at(int dx, int dy, int dz) {
        return BOARD.offset(dx, dy, dz);
    }

    /**
     * Public accessor for the package-private BOARD.
     */
    public static BlockPos board() {
        return BOARD;
    }

    /**
     * Fields in order: block name, priority tier, cost, leg, lighting flag, lock, position. Legs 0
     * to 5 each have a wired stud in STUD_WIRE; this device sits on leg 0, behind copper wire.
     */
    static final Device SECURITY = new Device("home_security_panel", FePriority.CRITICAL, 64, 0, false, FeLock.NONE, at(-3, 0, 5));

    /**
     * Leg 1, the highest non-critical tier, and the second-largest single cost after the arc
     * furnace.
     */
    static final Device REPELLER = new Device("mob_repeller", FePriority.HIGH, 256, 1, false, FeLock.NONE, at(2, 0, 7));

    /**
     * The display and the smart home panel share leg 2, so that leg's demand in legScreen() is the
     * sum of both costs.
     */
    static final Device DISPLAY = new Device("stats_display_mk3", FePriority.NORMAL, 96, 2, false, FeLock.NONE, at(5, 0, 4));

    static final Device HOME = new Device("smart_home_panel", FePriority.NORMAL, 48, 2, false, FeLock.NONE, at(8, 0, 3));

    /**
     * Both smelters share a name and leg 3, which is insulated wire; the roster numbers them 1 and
     * 2 in registration order.
     */
    static final Device SMELTER_A = new Device("induction_smelter", FePriority.LOW, 160, 3, false, FeLock.NONE, at(-9, 0, 3));

    static final Device SMELTER_B = new Device("induction_smelter", FePriority.LOW, 160, 3, false, FeLock.NONE, at(-8, 1, 3));

    /**
     * The drive and the arc furnace share leg 4. choose() treats these two as the shed devices in
     * its Loads pips and Wiring callouts, so the drawing must show them shed.
     */
    static final Device DRIVE = new Device("fe_motor_mk1", FePriority.LOW, 192, 4, false, FeLock.NONE, at(11, 0, -3));

    static final Device ARC_FURNACE = new Device("arc_furnace", FePriority.LOW, 512, 4, false, FeLock.NONE, at(10, 0, -4));

    // Three pendant lamps share one name, so their labels carry "#1", "#2" and "#3".
    static final Device LAMP_A = new Device("pendant_lamp", FePriority.OPTIONAL, 1, 5, true, FeLock.NONE, at(-6, -1, -4));

    /**
     * All four lighting devices sit on leg 5 with the lowest tier, and their lighting flag drives
     * the Lighting plate's rows.
     */
    static final Device LAMP_B = new Device("pendant_lamp", FePriority.OPTIONAL, 1, 5, true, FeLock.NONE, at(-6, 1, -4));

    /**
     * FORCE_OFF keeps this lamp out of the supervisor's candidates, demand(), shed() and the leg
     * screen. reasonOf() reports LOCKED_OFF for it without asking the plan.
     */
    static final Device LAMP_C = new Device("pendant_lamp", FePriority.OPTIONAL, 1, 5, true, FeLock.FORCE_OFF, at(-7, 0, -4));

    /**
     * FORCE_ON is passed through to the supervisor as this device's lock; it is not filtered out
     * like FORCE_OFF.
     */
    static final Device STAGE = new Device("stage_light", FePriority.OPTIONAL, 16, 5, true, FeLock.FORCE_ON, at(-6, 0, -5));

    /** Registration order. */
    public static final List<Device> DEVICES = List.of(
            SECURITY, REPELLER, DISPLAY, HOME,
            SMELTER_A, SMELTER_B, DRIVE, ARC_FURNACE,
            LAMP_A, LAMP_B, LAMP_C, STAGE);

    /** What the wire behind each wired stud is made of. */
    static final WireTier[] STUD_WIRE = {
            WireTier.COPPER, WireTier.COPPER, WireTier.COPPER, WireTier.INSULATED, WireTier.INSULATED, WireTier.COPPER,
    };

    /** The connector on each wired stud, in {@link #STUD_WIRE} order. */
    static final BlockPos[] STUD_CONNECTOR = {
            at(-3, 0, 4), at(2, 0, 6), at(5, 0, 3), at(-6, 0, 3), at(8, 0, -3), at(-3, 0, -4),
    };

    /**
     * Four surface cable blocks. They become CABLE nodes with no links in topology(), floor runs
     * in the flow scene, and count toward WireN and the per-block 25 in WireE/WireC.
     */
    static final BlockPos[] SURFACE = { at(6, 0, 3), at(7, 0, 3), at(-4, 0, -4), at(-6, 0, -4) };

    /**
     * Four cable tray blocks, treated the same way as SURFACE except that their topology kind is
     * TRAY.
     */
    static final BlockPos[] TRAY = { at(-7, 0, 3), at(-8, 0, 3), at(9, 0, -3), at(10, 0, -3) };

    /**
     * The rocker switch. Its topology node feeds switchPin() on the Wiring plate.
     */
    static final BlockPos SWITCH = at(-5, 0, -4);

    // ================= the tally ========================================================================

    /** Two Standard dynamos at 256 RPM. */
    public static int generation() {
        // Each dynamo's output is rounded before doubling, so the total is always even. For
        // instance, a rate of 0.75 per RPM gives 192 per dynamo and 384 in all.
        return 2 * (int) Math.round(DynamoTier.STANDARD.fePerRpm() * 256.0);
    }

    /** The buffer's content: {@link #BUFFER_PCT} percent of its capacity. */
    public static int stored() {
        // Long arithmetic keeps a large buffer capacity from overflowing before the divide, and
        // the result truncates. A capacity of 100000 gives 38000. The literal 38 is the same value
        // as BUFFER_PCT.
        return (int) (Configs.pduBuffer() * 38L / 100L);
    }

    public static int upkeep() {
        // Integer division truncates, and a negative drain setting clamps to 0. A drain of 50
        // gives 2; 19 or less gives 0.
        return Math.max(0, Configs.pduIdleDrain() / 20);
    }

    /** The energy under which the buffer is at its floor. */
    static int floorEnergy() {
        // Rounded from a float percent: capacity 100000 at a 10 percent floor gives 10000.
        return Math.round(Configs.pduBuffer() * (Configs.pduFloorPct() / 100.0F));
    }

    /** Sum of the leg ratings over all nine legs. */
    static int ceiling() {
        // Legs 6 to 8 have no STUD_WIRE entry and add 0, so only the six wired legs set the
        // ceiling. decide() uses this sum as the gate that caps every budget.
        int ceiling = 0;
        for (int leg = 0; leg < 9; leg++) ceiling += legRating(leg);
        return ceiling;
    }

    /** What the wire behind a leg carries, or 0 where the leg has no wired stud. */
    static int legRating(int leg) {
        // The leg index doubles as the stud index into STUD_WIRE. The rating combines that stud's
        // rate, the connector's base transfer rate and the wire tier.
        return leg < STUD_WIRE.length
                ? PduStudWiring.ceiling(PowerDistributionUnitBE.studRate(leg), PowerConnectorBE.baseTransferRate(), STUD_WIRE[leg])
                : 0;
    }

    // ================= the decision =====================================================================

    /** What the supervisor decided for the example, with the budgets it was given. */
    public record Decision(PduAutoController.Plan plan,
                           int runBudget, int admitBudget, int criticalBudget, int margin, int endurance) {}

    /**
     * Null until the first decide(), then never reset, so configuration read after that call does
     * not change the example's decision.
     */
    private static Decision decision;

    /** The supervisor's decision for the example, computed once. */
    public static synchronized Decision decide() {
        // Returning the cached value keeps every caller on one plan; runs(), reasonOf() and shed()
        // call decide() per device.
        if (decision != null) return decision;
        int generation = generation();
        int upkeep = upkeep();
        int stored = stored();
        int floorEnergy = floorEnergy();
        // The buffer above the floor, spread over the ride-through horizon.
        int rideRate = Math.max(0, stored - floorEnergy) / Configs.pduRideHorizonTicks();
        int gate = ceiling();

        // Precondition on the configuration. At a 50 percent restore mark on a 100000 buffer the
        // mark is 50000, above 38000, so this passes. A restore percent low enough to fall under
        // the stored amount makes every plate fail here.
        if (stored > Math.round(Configs.pduBuffer() * (Configs.pduRestoreSocPct() / 100.0F)))
            throw new IllegalStateException("the example is meant to sit under the restore mark");

        // Three budgets, all capped by the gate. With generation 512, upkeep 2, ride rate 20 and a
        // large gate: run = 510 + 20 = 530, admit = 510, critical = 512 + 20 = 532. Only the
        // critical budget skips the upkeep deduction.
        int runBudget = Math.min(gate, Math.max(0, generation - upkeep) + rideRate);
        int admitBudget = Math.min(gate, Math.max(0, generation - upkeep));
        int criticalBudget = Math.min(gate, generation + rideRate);
        // The burst margin is a rounded percent of generation, handed to restoreMargin together
        // with the admit budget and the after-upkeep surplus.
        int margin = PduAutoController.restoreMargin(
                Math.round(generation * (Configs.pduBurstMarginPct() / 100.0F)),
                admitBudget, Math.max(0, generation - upkeep));
        List<PduAutoController.Device> candidates = new ArrayList<>();
        // Force-off devices never reach the supervisor. Each candidate is keyed by its packed
        // position, ranked by its tier ordinal, and given the default priority ordinal.
        for (Device d : DEVICES) {
            if (d.lock() == FeLock.FORCE_OFF) continue;
            candidates.add(new PduAutoController.Device(
                    d.pos().asLong(),
                    d.tier().ordinal(),
                    d.cost(),
                    d.lock(),
                    FePriority.DEFAULT.ordinal()));
        }
        // A new controller on each call, so no controller state carries between calls. The first
        // boolean is true only when the buffer sits under the floor. The third is true when the
        // wiring ceiling is below generation plus ride rate. The remaining flags and counts are
        // fixed at false or zero for the example.
        PduAutoController.Plan plan = new PduAutoController().decide(candidates,
                new PduAutoController.Supply(runBudget, admitBudget, margin,
                        stored < floorEnergy, false,
                        gate < generation + rideRate,
                        criticalBudget, 0, false, false, 0),
                1000L);
        // The deficit is the part of admitted demand plus upkeep that generation cannot cover.
        // Endurance is the buffer above the floor divided by that deficit; with no deficit it is
        // Integer.MAX_VALUE. Admitted 600, upkeep 2, generation 512 gives a deficit of 90, and
        // 28000 / 90 = 311.
        int reserve = Math.max(0, plan.admittedDemand() + upkeep - generation);
        int endurance = reserve > 0 ? Math.max(0, stored - floorEnergy) / reserve : Integer.MAX_VALUE;
        // Cached after the precondition passes, so a thrown decide() is retried on the next call.
        decision = new Decision(plan, runBudget, admitBudget, criticalBudget, margin, endurance);
        return decision;
    }

    public static boolean runs(Device device) {
        // A force-off device is never looked up in the plan, since it was never a candidate.
        return device.lock() != FeLock.FORCE_OFF
                && decide().plan().isRunning(device.pos().asLong());
    }

    public static PduReason reasonOf(Device device) {
        // Same split as runs(): the lock decides for force-off devices, and the plan decides for
        // everything else by packed position.
        return device.lock() == FeLock.FORCE_OFF
                ? PduReason.LOCKED_OFF
                : decide().plan().reasonFor(device.pos().asLong());
    }

    /** The devices the supervisor sheds, force-off lamp excluded. */
    public static List<Device> shed() {
        // The force-off lamp is left out here even though it does not run; it counts as locked
        // rather than shed.
        List<Device> shed = new ArrayList<>();
        for (Device d : DEVICES) {
            if (d.lock() != FeLock.FORCE_OFF && !runs(d))
                shed.add(d);
        }
        return shed;
    }

    /** Requested draw of every device not locked off. */
    public static int demand() {
        // Sums the full requested cost, whether or not the device was admitted.
        int demand = 0;
        for (Device d : DEVICES)
            if (d.lock() != FeLock.FORCE_OFF) demand += d.cost();
        return demand;
    }

    // ================= the plates =======================================================================

    /** The status line, derived the way the live panel derives it. */
    public static String statusLine() {
        // Spare is generation minus full requested demand (not admitted demand) minus upkeep,
        // clamped at zero. The buffer fill is passed as 0.38 from BUFFER_PCT, and the other
        // arguments are fixed for an AUTO example.
        Decision d = decide();
        int severed = shed().size();
        int spare = Math.max(0, generation() - demand() - upkeep());
        return PduStatusLine.derive(PduMode.AUTO, true, false, false, false,
                severed, spare, d.endurance(),
                BUFFER_PCT / 100.0F, Configs.pduFloorPct(), false, -1, 0, -1);
    }

    /** The cost of every shed device. */
    public static int shedFe() {
        // Unlike shed(), this classifies by the reason's isShed(), so the force-off lamp's cost
        // counts only if LOCKED_OFF reports itself as shed.
        int total = 0;
        for (Device d : DEVICES)
            if (reasonOf(d).isShed()) total += d.cost();
        return total;
    }

    /** The verdict sentence, derived from the fixture's budgets and the shed devices by reason. */
    public static String verdict() {
        // The budgets are read back from the same tag the panel gets, so the verdict matches the
        // plates. BudDrop, BudClaim, BudLow and BudLnk are never written by fixtureTag(), so they
        // read as the tag's defaults of 0 and false.
        CompoundTag fixture = PduPlates.fixtureTag(null, true);
        PduFlowModel.Budgets budgetTrio = new PduFlowModel.Budgets(
                fixture.getInt("Bud"), fixture.getInt("BudAdm"), fixture.getInt("BudCrit"),
                fixture.getInt("BudDrop"), fixture.getInt("BudStand"), fixture.getInt("BudClaim"),
                fixture.getInt("BudRide"), fixture.getBoolean("BudLow"),
                fixture.getBoolean("BudLnk"), fixture.getBoolean("Srp"),
                fixture.getBoolean("Thr"), fixture.getInt("Ceil"));
        // Shed cost per reason, indexed by the reason's ordinal.
        int[] shedByReason = new int[PduReason.values().length];
        int shedCount = 0;
        // reasonOf() is called twice per device, but both calls read the cached decision, so they
        // agree.
        for (Device d : DEVICES) {
            if (reasonOf(d).isShed()) {
                shedByReason[reasonOf(d).ordinal()] += d.cost();
                shedCount++;
            }
        }
        // The shed counts and costs come from reasons, the same classification shedFe() uses.
        return PduFlowModel.verdict(PduMode.AUTO, budgetTrio, generation(), shedByReason, shedCount);
    }

    /** The day's outlook, read from the fixture's tag. */
    public static PduDayOutlook dayOutlook() {
        // fixtureTag() writes none of the Ser, Out, Day or Wx keys, so these reads get the tag's
        // defaults: zeros, empty arrays and false. WxIn falls back to -1 because it is absent.
        CompoundTag fixture = PduPlates.fixtureTag(null, true);
        // floorMod maps any stored weather index, negative ones included, onto a valid Sky
        // constant.
        SolarCurve.Sky[] skies = SolarCurve.Sky.values();

        return new PduDayOutlook(
                Math.max(0, fixture.getInt("SerStep")),
                fixture.getIntArray("SerRate"), fixture.getIntArray("SerClr"),
                fixture.getLong("SerCold"), fixture.getLong("SerDay"),
                Math.max(0, fixture.getInt("OutCrit")), Math.max(0, fixture.getInt("OutShort")),
                fixture.getBoolean("OutSure"), Math.max(0, fixture.getInt("OutOwn")),
                fixture.getBoolean("OutOwnHeld"), Math.max(0, fixture.getInt("OutPeers")),
                Math.max(0, fixture.getInt("DayWarm")),
                skies[Math.floorMod(fixture.getInt("WxNow"), skies.length)],
                fixture.contains("WxIn") ? fixture.getInt("WxIn") : -1,
                skies[Math.floorMod(fixture.getInt("WxThen"), skies.length)]);
    }

    /**
     * The panel's NBT for the example. With {@code labels} null each roster row carries its
     * translation key ({@code Nk}), otherwise the translated name ({@code N}); {@code books} adds the
     * stud wiring list.
     */
    public static CompoundTag fixtureTag(Function<String, String> labels, boolean books) {
        // Everything below derives from this one cached decision, so the tag's counts, budgets and
        // roster agree with runs() and reasonOf().
        Decision d = decide();
        CompoundTag tag = new CompoundTag();
        tag.putInt("Energy", stored());
        // Served counts plan admissions; Shed counts shed() and so leaves out the force-off lamp.
        int running = d.plan().admitted().size();
        int severed = shed().size();
        tag.putInt("Served", running);
        tag.putInt("Shed", severed);
        // Delivered and Svd both carry the plan's admitted demand.
        tag.putInt("Delivered", d.plan().admittedDemand());
        tag.putInt("Mode", PduMode.AUTO.ordinal());
        tag.putInt("Gen", generation());
        tag.putInt("Dmd", demand());
        tag.putInt("Bud", d.runBudget());
        tag.putInt("BudAdm", d.admitBudget());
        // Written as at least the run budget, so the critical marker never sits below the run
        // marker.
        tag.putInt("BudCrit", Math.max(d.criticalBudget(), d.runBudget()));
        tag.putInt("BudStand", upkeep());
        // The part of the run budget that comes from the buffer: the run budget minus the
        // gate-capped surplus. With the worked numbers, 530 - min(gate, 510) = 20.
        tag.putInt("BudRide", Math.max(0, d.runBudget() - Math.min(ceiling(), Math.max(0, generation() - upkeep()))));
        tag.putInt("Svd", d.plan().admittedDemand());
        tag.putInt("End", d.endurance());
        // Srp and Thr are fixed false here; verdict() reads both back.
        tag.putBoolean("Srp", false);
        tag.putBoolean("Thr", false);
        tag.putInt("Ceil", ceiling());
        tag.putInt("Cap", Configs.pduBuffer());
        tag.putInt("Flr", Configs.pduFloorPct());
        tag.putInt("Upk", upkeep());
        tag.putInt("InFe", generation());

        // totalByName counts each block name across all devices; seen hands out running serials
        // for names that occur more than once.
        Map<String, Integer> seen = new LinkedHashMap<>();
        Map<String, Integer> totalByName = new LinkedHashMap<>();
        for (Device device : DEVICES) totalByName.merge(device.block(), 1, Integer::sum);

        ListTag roster = new ListTag();
        for (Device device : DEVICES) {
            CompoundTag row = new CompoundTag();
            // Rows are keyed by packed position, the same key the plan and the drawing's row parts
            // use.
            row.putLong("P", device.pos().asLong());
            String full = "block.create_stats." + device.block();
            // A null labels function keeps the translation key so the client can translate it
            // later.
            if (labels == null) row.putString("Nk", full);
            else row.putString("N", labels.apply(full));
            // Devices sharing a name are numbered in registration order; a unique name gets 0.
            row.putInt("Id", totalByName.get(device.block()) > 1
                    ? seen.merge(device.block(), 1, Integer::sum) : 0);
            row.putInt("Leg", device.leg());
            row.putInt("T", device.tier().ordinal());
            boolean admitted = runs(device);
            // A device that does not run draws 0 and carries its cost separately in C. Every
            // fixture cost is positive, so C appears exactly on the rows that do not run, the
            // force-off lamp included.
            int draw = admitted ? device.cost() : 0;
            row.putInt("D", draw);
            if (device.cost() != draw) row.putInt("C", device.cost());
            // The shed flag excludes force-off devices, matching shed() and the Shed count.
            row.putBoolean("S", device.lock() != FeLock.FORCE_OFF && !admitted);
            row.putInt("L", device.lock().ordinal());
            row.putInt("R", reasonOf(device).ordinal());
            row.putBoolean("Lt", device.lighting());
            roster.add(row);
        }
        tag.put("Roster", roster);

        // Four ints per leg: flags with the priority, rating, demand and admitted draw.
        PduLegPlan.Screened leg = legScreen();
        // Nine legs of four ints each, 36 in all, laid out leg after leg.
        int[] wires = new int[9 * 4];
        for (int i = 0; i < 9; i++) {
            // Bit 0 is set, and the default priority ordinal occupies the bits from 2 upward.
            wires[i * 4]     = 1 | (FePriority.DEFAULT.ordinal() << 2);
            wires[i * 4 + 1] = legRating(i);
            wires[i * 4 + 2] = leg.legDemand()[i];
            wires[i * 4 + 3] = leg.legAdmitted()[i];
        }
        tag.putIntArray("Legs", wires);

        // The supervisor fields are fixed for the example: both SupPri and SupObs carry
        // generation, and Src is the constant 2.
        tag.putInt("SupPri", generation());
        tag.putInt("SupObs", generation());
        tag.putBoolean("SupAll", true);
        tag.putInt("Src", 2);
        tag.putInt("EffFlr", Configs.pduFloorPct());

        // With six connectors, four surface cables and four trays there are 14 runs. WireE and
        // WireC both get 6 times the connector buffer plus 8 times 25; a connector buffer of 1000
        // gives 6200.
        int cableRuns = STUD_CONNECTOR.length + SURFACE.length + TRAY.length;
        int cableOhms = STUD_CONNECTOR.length * Configs.connectorBuffer()
                + (SURFACE.length + TRAY.length) * 25;
        tag.putInt("WireN", cableRuns);
        tag.putInt("WireE", cableOhms);
        tag.putInt("WireC", cableOhms);

        // Each entry holds the stud index and wire tier ordinal as bytes, plus the connector's
        // packed position, in STUD_WIRE order.
        if (books) {
            ListTag builtBy = new ListTag();
            for (int i = 0; i < STUD_WIRE.length; i++) {
                CompoundTag stud = new CompoundTag();
                stud.putByte("S", (byte) i);
                stud.putLong("P", STUD_CONNECTOR[i].asLong());
                stud.putByte("T", (byte) STUD_WIRE[i].ordinal());
                builtBy.add(stud);
            }
            tag.put("StudWires", builtBy);
        }

        // Each node is written with its packed position, kind byte, tier byte, open flag and
        // parent index, in the topology's own node order. TopoTrunc is always false for the
        // example.
        ListTag topo = new ListTag();
        for (PduTopology.BranchNode n : topology().nodes()) {
            CompoundTag row = new CompoundTag();
            row.putLong("P", n.pos().asLong());
            row.putByte("K", n.kind());
            row.putByte("T", n.tier());
            row.putBoolean("O", n.open());
            row.putInt("Pa", n.parentIndex());
            topo.add(row);
        }
        tag.put("Topo", topo);
        tag.putBoolean("TopoTrunc", false);
        return tag;
    }

    /** The legs' capacity screen over every device not locked off. */
    public static PduLegPlan.Screened legScreen() {
        // Force-off devices are left out, as with the supervisor's candidates, so leg demand never
        // counts LAMP_C.
        List<PduLegPlan.Device> submitted = new ArrayList<>();
        for (Device d : DEVICES) {
            if (d.lock() != FeLock.FORCE_OFF)
                submitted.add(new PduLegPlan.Device(d.pos().asLong(), d.leg(), d.tier().ordinal(), d.cost(), d.lock()));
        }
        // All nine legs are marked true with their rating and the default priority; legs 6 to 8
        // carry a rating of 0.
        PduLegPlan.Leg[] layout = new PduLegPlan.Leg[9];
        for (int i = 0; i < layout.length; i++)
            layout[i] = new PduLegPlan.Leg(true, legRating(i), FePriority.DEFAULT.ordinal());
        // The screened arrays are indexed by leg, which fixtureTag() relies on when it fills four
        // ints per leg.
        return PduLegPlan.screen(submitted, layout);
    }

    /** The branch topology the Wiring tab draws. */
    public static PduTopology.Result topology() {
        // The board node links to all six connectors, and each connector links back to the board.
        // Cables, trays, the switch and the devices carry no links of their own, and devices carry
        // their tier ordinal as a byte. The build is rooted at BOARD.
        List<PduTopology.RawNode> raw = new ArrayList<>();
        // Copies the array into a mutable list before handing it to the node.
        List<BlockPos> taps = new ArrayList<>(List.of(STUD_CONNECTOR));
        raw.add(new PduTopology.RawNode(BOARD, kind(PduTopology.Kind.PDU), (byte) 0, false, taps));
        for (BlockPos stud : STUD_CONNECTOR) {
            raw.add(new PduTopology.RawNode(stud, kind(PduTopology.Kind.CONNECTOR), (byte) 0, false, List.of(BOARD)));
        }
        for (BlockPos c : SURFACE)
            raw.add(new PduTopology.RawNode(c, kind(PduTopology.Kind.CABLE), (byte) 0, false, List.of()));
        for (BlockPos c : TRAY)
            raw.add(new PduTopology.RawNode(c, kind(PduTopology.Kind.TRAY), (byte) 0, false, List.of()));
        raw.add(new PduTopology.RawNode(SWITCH, kind(PduTopology.Kind.SWITCH), (byte) 0, false, List.of()));
        for (Device d : DEVICES)
            raw.add(new PduTopology.RawNode(d.pos(), kind(PduTopology.Kind.DEVICE), (byte) d.tier().ordinal(), false, List.of()));
        return PduTopology.build(raw, BOARD, 256);
    }

    /**
     * Kinds travel as ordinal bytes here and in the NBT, so the order of PduTopology.Kind's
     * constants is part of the format.
     */
    private static byte kind(PduTopology.Kind kind) {
        return (byte) kind.ordinal();
    }

    // ================= presentation =====================================================================

    /** The name a row reads, numbered when several devices share the name. */
    public static String label(Device device, Function<String, String> lang) {
        // Matching uses identity (d == device), so only the fixture's own Device instances get a
        // serial. Any other instance, even one with equal fields, gets 0.
        int total = 0, serial = 0;
        for (Device d : DEVICES) {
            if (!d.block().equals(device.block())) continue;
            total++;
            if (d == device) serial = total;
        }
        int id = total > 1 ? serial : 0;
        // The last argument is true exactly when the name is unnumbered.
        return PduDeviceIds.label(lang.apply("block.create_stats." + device.block()), id, id <= 0);
    }

    /** How many studs the example wired: one per {@link #STUD_WIRE} entry. */
    public static int studsWired() {
        // Counted from STUD_WIRE, which also sets how many legs have a rating in legRating().
        return STUD_WIRE.length;
    }

    // ================= anatomy ==========================================================================

    private static final Map<String, SpecimenAnatomy> ANATOMY = new HashMap<>();

    /** Size of a rail icon, in panel pixels. */
    private static final int RAIL_ICON = 16;

    /** The recorded pins of one plate. */
    public static synchronized SpecimenAnatomy anatomy(String id) {
        // Built from the recorded pins, not from choose(). If the plate has no drawing, drawing()
        // throws out of computeIfAbsent and nothing is cached.
        return ANATOMY.computeIfAbsent(id, k -> new SpecimenAnatomy(
                k, W, H, drawing(k).pins(), SpecimenAnatomy.Kind.SCREEN));
    }

    /**
     * Looks up the recorded drawing and prints it, throwing if the plate is absent.
     */
    public static List<int[]> print(String id) {
        return print(drawing(id));
    }

    /** The inked boxes of a plate: its strings, icons and, on the flow plate, the scene's blocks. */
    public static List<int[]> print(Drawing drawing) {
        // run holds the box of the current row of side-by-side single characters, or null between
        // rows.
        List<int[]> marks = new ArrayList<>();
        int[] run = null;

        for (Text t : drawing.text()) {
            // Single characters drawn side by side on one line are joined into one box.
            boolean letter = t.s().length() == 1;
            boolean continued = run != null && letter
                    && t.y() == run[1]
                    && t.x() >= run[0] + run[2]
                    && t.x() <= run[0] + run[2] + 2;

            if (continued) {
                run[2] = t.x() + t.w() - run[0];
            } else {
                // Any break flushes the pending run. A new single character starts a fresh run,
                // and a longer string becomes its own box at once.
                if (run != null) marks.add(run);
                run = letter ? new int[]{t.x(), t.y(), t.w(), t.h()} : null;
                if (run == null) marks.add(new int[]{t.x(), t.y(), t.w(), t.h()});
            }
        }

        // Flushes a run that reached the end of the text.
        if (run != null) marks.add(run);

        // Part order follows the recorded JSON, since the map keeps insertion order.
        for (Map.Entry<String, int[]> part : drawing.parts().entrySet()) {
            if (part.getKey().startsWith("node.")) marks.add(part.getValue());
            // Only names of the form rail. followed by digits. The 16-pixel icon is centred in its
            // button with one pixel around it: a button {0, 40, 24, 24} gives an 18 by 18 box at
            // (3, 43).
            if (part.getKey().matches("rail\\.\\d+")) {
                // The rail icon, centered in its button, with a pixel around it.
                int[] rail = part.getValue();
                marks.add(new int[]{rail[0] + (rail[2] - RAIL_ICON) / 2 - 1, rail[1] + (rail[3] - RAIL_ICON) / 2 - 1,
                        RAIL_ICON + 2, RAIL_ICON + 2});
            }
            // The pip is 6 by 6, ten pixels left of the name column; the lock is 8 by 8 at the
            // lock column; both are centred on the row. A drawing with head.name must also have
            // head.lock, or part() throws.
            if (part.getKey().startsWith("row.") && drawing.parts().containsKey("head.name")) {
                // The row's leading pip and its lock icon.
                int[] row = part.getValue();
                int cx = drawing.part("head.name")[0] - 10;
                marks.add(new int[]{cx, row[1] + (row[3] - 6) / 2, 6, 6});
                marks.add(new int[]{drawing.part("head.lock")[0], row[1] + (row[3] - 8) / 2, 8, 8});
            }
        }

        // Each scene block is a 16-unit cube measured from BOARD and projected through the flow
        // view. The result is read as left, top, right, bottom, floored at the near edges and
        // ceiled at the far ones, so the box covers every touched pixel.
        if (drawing.parts().containsKey("flow.viewport")) {
            BlockView view = sceneView(drawing.part("flow.viewport"));
            for (BlockPos p : scenePositions()) {
                double wx = (p.getX() - BOARD.getX()) * 16.0;
                double wy = (p.getY() - BOARD.getY()) * 16.0;
                double wz = (p.getZ() - BOARD.getZ()) * 16.0;
                double[] px = view.boundsPx(new double[] { wx, wy, wz, wx + 16, wy + 16, wz + 16 });
                int x = (int) Math.floor(px[0]), y = (int) Math.floor(px[1]);
                marks.add(new int[] { x, y, (int) Math.ceil(px[2]) - x, (int) Math.ceil(px[3]) - y });
            }
        }

        return marks;
    }

    /** The recorded drawing of one plate. */
    public static Drawing drawing(String id) {
        // Throws when the resource lacks the plate, rather than returning null.
        Drawing drawing = recorded().get(id);
        if (drawing == null) throw new IllegalStateException(RECORD + " has no plate " + id
                + ": measure the plates (PduPlatesTest)");
        return drawing;
    }

    public static final int[][] DRAWN = { { 1, 2 }, { 2, 3 } };

    /** How far a callout stands beside a string. */
    private static final int BESIDE = 4;

    /**
     * Same id that flowScene(viewport) gives its BlockFigure.
     */
    public static final String FLOW_SCENE = "pdu.flow.scene";

    /** The callout places for one plate, the cleanest choice over its drawing. */
    public static SpecimenAnatomy choose(String plate, Drawing drawing) {
        // Each candidate is one callout id with its possible anchor places. Places that land on
        // ink or inside the inspector drawer are dropped below, and Callouts.cleanest then picks
        // one place per callout.
        List<Callouts.Choice> candidates = new ArrayList<>();

        // Every plate gets a callout on its own rail button, found through view(). An unknown
        // plate therefore throws here, before the switch's default.
        candidates.add(framed("views", List.of(drawing.part("rail." + view(plate)))));

        switch (plate) {
        case OVERVIEW -> {
            candidates.add(framed("mode", List.of(drawing.part("mode"))));
            candidates.add(framed("assign", List.of(drawing.part("assign"))));
            candidates.add(framed("supply", List.of(drawing.part("card.supply"))));
            candidates.add(framed("demand", List.of(drawing.part("card.demand"))));
            candidates.add(framed("buffer", List.of(drawing.part("card.buffer"))));
            candidates.add(framed("gauge", List.of(drawing.part("gauge"))));
            candidates.add(framed("balance", List.of(drawing.part("balance"))));
            candidates.add(framed("status", List.of(drawing.part("card.status"))));
            candidates.add(framed("roll", List.of(drawing.part("card.roll"))));
            // The drawing must hold the status line exactly as statusLine() derives it now; a
            // configuration that changes the text makes containing() throw.
            candidates.add(beside("footer", List.of(rect(drawing.containing(statusLine())))));
        }

        case LOADS -> {
            candidates.add(framed("search", List.of(drawing.part("search"))));
            // One frame around the union of the first and fourth group buttons.
            candidates.add(framed("group", List.of(span(drawing.part("group.0"), drawing.part("group.3")))));
            candidates.add(framed("shed", List.of(drawing.part("shed"))));
            candidates.add(rowStart("grouprow", groupRows(drawing)));
            // Only these four rows get row-start places; the shed rows are called out through
            // their pips instead.
            candidates.add(rowStart("row", rows(drawing, SECURITY, REPELLER, DISPLAY, HOME)));
            candidates.add(framed("tier", chips(drawing, SECURITY, REPELLER, DISPLAY, HOME, SMELTER_A, SMELTER_B)));
            candidates.add(framed("pip", pips(drawing, ARC_FURNACE, DRIVE)));
            // One bar place per draw-column cell, for five running devices.
            candidates.add(bars("drawcol", cells(drawing, "draw", REPELLER, DISPLAY, HOME, SMELTER_A, SMELTER_B)));
            candidates.add(framed("inspector", List.of(drawing.part("drawer"))));
            candidates.add(framed("inspector_tier", List.of(span(drawing.part("drawer.tier.0"), drawing.part("drawer.tier.4")))));
            candidates.add(framed("locate", List.of(drawing.part("drawer.locate"))));
        }

        case LIGHTING -> {
            candidates.add(framed("count", List.of(drawing.part("lighting.header"))));
            candidates.add(framed("setall", List.of(span(drawing.part("lighting.setall"), drawing.part("lighting.tier.4")))));
            candidates.add(framed("bulk", List.of(span(drawing.part("bulk.tier.0"), drawing.part("bulk.tier.4")))));
            candidates.add(framed("bulk_lock", List.of(span(drawing.part("bulk.lockoff"), drawing.part("bulk.auto")))));
            candidates.add(framed("bulk_clear", List.of(drawing.part("bulk.clear"))));
            // The first string in each listed row's status column.
            candidates.add(beside("state", words(drawing, "status", STAGE, LAMP_C, LAMP_A, LAMP_B)));
            candidates.add(beside("lock", locks(drawing, LAMP_C, STAGE, LAMP_A, LAMP_B)));
            candidates.add(framed("heads", List.of(
                    drawing.part("head.draw"), drawing.part("head.status"), drawing.part("head.name"))));
        }

        case WIRING -> {
            // Framed inside the node's one-pixel border.
            candidates.add(framed("pdu", List.of(drawn(drawing.part("node." + BOARD.asLong())))));
            candidates.add(switchPin(drawing.part("node." + SWITCH.asLong())));
            candidates.add(framed("device", nodes(drawing, SECURITY, REPELLER, DISPLAY, HOME, SMELTER_A, SMELTER_B, LAMP_A, LAMP_B)));
            candidates.add(framed("shed_device", nodes(drawing, ARC_FURNACE, DRIVE)));
            candidates.add(framed("locked_on", nodes(drawing, STAGE)));
            candidates.add(framed("locked_off", nodes(drawing, LAMP_C)));
            candidates.add(framed("card", List.of(drawing.part("card.wiring"))));
        }

        case FLOW -> {
            candidates.add(framed("scene", List.of(drawing.part("flow.scene"))));
            // These are substrings of drawn text, so the recorded text must still hold them.
            candidates.add(beside("hint", List.of(rect(drawing.containing("Drag to turn")))));
            candidates.add(beside("tally", List.of(rect(drawing.containing("marked red")))));
            candidates.add(framed("working", List.of(drawing.part("flow.working"))));
            candidates.add(beside("supply", List.of(heading(drawing, "SUPPLY"))));
            candidates.add(beside("budget", List.of(heading(drawing, "BUDGET"))));
            candidates.add(beside("demand", List.of(heading(drawing, "DEMAND"))));
        }

        case LEGS -> {
            candidates.add(framed("row", List.of(
                    drawing.part("leg.row.0"), drawing.part("leg.row.1"), drawing.part("leg.row.2"))));
            candidates.add(framed("tab", List.of(
                    drawing.part("leg.tab.3"), drawing.part("leg.tab.4"), drawing.part("leg.tab.5"))));
            // Every "Live" string gets places just above and below it.
            candidates.add(overUnder("state", texts(drawing, "Live")));
            candidates.add(framed("rank", partsStarting(drawing, "leg.rank.")));
            candidates.add(framed("breaker", partsStarting(drawing, "leg.breaker.")));
            // Only the first two "Not wired" strings in drawn order; fewer than two throws.
            candidates.add(overUnder("unwired", texts(drawing, "Not wired").subList(0, 2)));
            candidates.add(beside("back", List.of(rect(drawing.containing("Back output")))));
        }

        case HISTORY -> {
            // The supply callout sits inside the area, and the demand callout on the line's top
            // edge; both lean right.
            candidates.add(within("supply", drawing.part("history.area")));
            candidates.add(along("demand", drawing.part("history.line")));
            candidates.add(framed("ranges", List.of(span(drawing.part("range.0"), drawing.part("range.2")))));
            candidates.add(framed("day", List.of(drawing.part("range.3"))));
            candidates.add(framed("plot", List.of(drawing.part("history.plot"))));
            // The leading space keeps the match on the scale's unit suffix.
            candidates.add(beside("scale", List.of(rect(drawing.containing(" FE/t")))));
            candidates.add(framed("rail", List.of(drawing.part("history.rail"))));
        }

        case IN_OUT -> {
            candidates.add(framed("toggle", List.of(drawing.part("chain.toggle"))));
            candidates.add(framed("source", List.of(drawing.part("inout.box.generators"))));
            candidates.add(framed("from_buffer", List.of(drawing.part("inout.box.from_buffer"))));
            candidates.add(framed("bus", List.of(drawing.part("inout.bus"))));
            candidates.add(framed("sink", List.of(drawing.part("inout.box.high"), drawing.part("inout.box.low"))));
            candidates.add(framed("others", List.of(drawing.part("inout.box.other_out"))));
            candidates.add(framed("shed", List.of(drawing.part("inout.shed"))));
            candidates.add(framed("ladder_supply", List.of(drawing.part("inout.ladder.supply"))));
            candidates.add(framed("ladder_demand", List.of(drawing.part("inout.ladder.demand"))));
            candidates.add(framed("admit", List.of(drawing.part("inout.marker.admit"))));
            candidates.add(framed("run", List.of(drawing.part("inout.marker.run"))));
            candidates.add(framed("critical", List.of(drawing.part("inout.marker.critical"))));
        }

        // Reached only for an id that view() accepts but no case handles.
        default -> throw new IllegalArgumentException(plate);
        }

        // The inspector drawer covers the table, so only the drawer's own choices may point into it.
        List<int[]> drawers = new ArrayList<>();
        // Only plates whose drawing has a drawer part get an exclusion box.
        if (drawing.parts().containsKey("drawer")) drawers.add(drawing.part("drawer"));

        // The same inked boxes are used both to filter places here and to judge the layout in
        // cleanest().
        List<int[]> marks = print(drawing);

        List<Callouts.Choice> choices = new ArrayList<>();
        for (Callouts.Choice choice : candidates) {
            // Only the inspector callouts and locate may anchor inside the drawer, since the
            // drawer hides the table beneath it.
            boolean ownsDrawer = choice.id().startsWith("inspector") || choice.id().equals("locate");
            List<SpecimenAnatomy.Hot> places = new ArrayList<>();

            for (SpecimenAnatomy.Hot p : choice.places()) {
                // A place survives if its anchor misses all ink and, unless its callout owns the
                // drawer, lies outside the drawer.
                if (!onALetter(p, marks) && (ownsDrawer || !inside(p.anchorX(), p.anchorY(), drawers)))
                    places.add(p);
            }

            // An empty choice would leave a callout with nowhere to go, so the plate fails here
            // instead.
            if (places.isEmpty()) throw new IllegalStateException(
                    plate + ": " + choice.id() + " has no place a reader can see");

            choices.add(new Callouts.Choice(choice.id(), places));
        }

        // DRAWN is passed through to the layout unchanged.
        return Callouts.cleanest(plate, W, H, SpecimenAnatomy.Kind.SCREEN, choices, marks, DRAWN);
    }

    /**
     * Whether a place's anchor touches an inked box other than one that holds the place's whole
     * region.
     */
    private static boolean onALetter(SpecimenAnatomy.Hot p, List<int[]> marks) {
        // A mark that contains the place's whole region is its own frame and never blocks.
        // Otherwise the anchor's neighbourhood, from 2 pixels before to 2 pixels after it on each
        // axis, must miss the mark. An anchor at (20, 30) against a mark {22, 28, 10, 8} overlaps,
        // so it counts as on a letter.
        for (int[] m : marks) {
            boolean holds = m[0] <= p.x() && m[1] <= p.y()
                    && m[0] + m[2] >= p.x() + p.w() && m[1] + m[3] >= p.y() + p.h();
            boolean clear = p.anchorX() + 3 <= m[0] || p.anchorX() - 2 >= m[0] + m[2]
                    || p.anchorY() + 3 <= m[1] || p.anchorY() - 2 >= m[1] + m[3];
            if (holds || clear) continue;
            return true;
        }
        return false;
    }

    /**
     * Half-open test: the right and bottom edges lie outside the box.
     */
    private static boolean inside(int x, int y, List<int[]> boxes) {
        for (int[] b : boxes) {
            if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) return true;
        }
        return false;
    }

    /** Places on the edges of each box, at the middle, the corners and the quarters. */
    private static Callouts.Choice framed(String id, List<int[]> boxes) {
        // Right and bottom are inclusive edges; widths and heights under 1 are treated as 1.
        // Fractions run middle first, then the ends, then the quarters, giving four edge points
        // each. Box {10, 20, 9, 5} first yields (10, 22), (18, 22), (14, 20) and (14, 24).
        List<SpecimenAnatomy.Hot> places = new ArrayList<>();
        Set<Long> taken = new HashSet<>();
        for (int[] b : boxes) {
            int left = b[0];
            int top = b[1];
            int right = b[0] + Math.max(1, b[2]) - 1;
            int bottom = b[1] + Math.max(1, b[3]) - 1;
            for (double f : new double[]{0.5, 0.0, 1.0, 0.25, 0.75}) {
                int x = left + (int) Math.round((right - left) * f);
                int y = top + (int) Math.round((bottom - top) * f);
                for (int[] a : new int[][]{{left, y}, {right, y}, {x, top}, {x, bottom}}) {
                    // x and y are packed into one long, y masked so a negative y cannot spill into
                    // x's bits, so a point shared by two boxes in one choice is offered once.
                    if (taken.add(((long) a[0] << 32) ^ (a[1] & 0xffffffffL)))
                        places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], Math.max(1, b[2]), Math.max(1, b[3]),
                                a[0], a[1], true));
                }
            }
        }
        return new Callouts.Choice(id, places);
    }

    /** Places on the left edge of each row. */
    private static Callouts.Choice rowStart(String id, List<int[]> boxes) {
        // Five heights on each row's left edge, middle first; no points are dropped as duplicates.
        List<SpecimenAnatomy.Hot> places = new ArrayList<>();
        for (int[] b : boxes) {
            for (double f : new double[]{0.5, 0.25, 0.75, 0.375, 0.625}) {
                places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3], b[0],
                        b[1] + (int) Math.round((b[3] - 1) * f), true));
            }
        }
        return new Callouts.Choice(id, places);
    }

    /** One place near the bottom left of each cell. */
    private static Callouts.Choice bars(String id, List<int[]> boxes) {
        // One pixel in from the left and three up from the bottom edge.
        List<SpecimenAnatomy.Hot> places = new ArrayList<>();
        for (int[] b : boxes) {
            places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3], b[0] + 1, b[1] + b[3] - 3, true));
        }
        return new Callouts.Choice(id, places);
    }

    /** Places just right and just left of each box, at its middle height. */
    private static Callouts.Choice beside(String id, List<int[]> boxes) {
        // Right edge taken inclusive, so the right place stands BESIDE pixels past the last column
        // and the left place BESIDE before the first.
        List<SpecimenAnatomy.Hot> places = new ArrayList<>();
        for (int[] b : boxes) {
            int y = b[1] + b[3] / 2;
            places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3], b[0] + b[2] - 1 + BESIDE, y, true));
            places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3], b[0] - BESIDE, y, true));
        }
        return new Callouts.Choice(id, places);
    }

    /**
     * Union of two boxes: {0, 0, 10, 10} and {20, 5, 4, 4} give {0, 0, 24, 10}.
     */
    private static int[] span(int[] a, int[] b) {
        int left = Math.min(a[0], b[0]);
        int top = Math.min(a[1], b[1]);
        int right = Math.max(a[0] + a[2], b[0] + b[2]);
        int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
        return new int[]{left, top, right - left, bottom - top};
    }

    /**
     * The string's own box, in the int[] form used by the marks.
     */
    private static int[] rect(Text t) {
        return new int[]{t.x(), t.y(), t.w(), t.h()};
    }

    /**
     * In recorded order, since the parts map keeps the JSON's key order.
     */
    private static List<int[]> groupRows(Drawing drawing) {
        List<int[]> rows = new ArrayList<>();
        for (Map.Entry<String, int[]> part : drawing.parts().entrySet()) {
            if (part.getKey().startsWith("grouprow.")) rows.add(part.getValue());
        }
        return rows;
    }

    /**
     * Rows are named by packed position; a device without a drawn row throws through part().
     */
    private static List<int[]> rows(Drawing drawing, Device... devices) {
        List<int[]> rows = new ArrayList<>();
        for (Device d : devices) rows.add(drawing.part("row." + d.pos().asLong()));
        return rows;
    }

    /** The cells of one column, in the given devices' rows. */
    private static List<int[]> cells(Drawing drawing, String column, Device... devices) {
        // Takes the column's x and width from its header and each row's y and height.
        int[] head = drawing.part("head." + column);
        List<int[]> cells = new ArrayList<>();
        for (int[] row : rows(drawing, devices)) {
            cells.add(new int[]{head[0], row[1], head[2], row[3]});
        }
        return cells;
    }

    /**
     * An 11-pixel-high chip centred in the tier cell.
     */
    private static List<int[]> chips(Drawing drawing, Device... devices) {
        List<int[]> chips = new ArrayList<>();
        for (int[] c : cells(drawing, "tier", devices)) {
            chips.add(new int[]{c[0], c[1] + (c[3] - 11) / 2, c[2], 11});
        }
        return chips;
    }

    /**
     * Same geometry print() inks for pips, so these places frame exactly the inked pips.
     */
    private static List<int[]> pips(Drawing drawing, Device... devices) {
        int x = drawing.part("head.name")[0] - 10;
        List<int[]> pips = new ArrayList<>();
        for (int[] row : rows(drawing, devices)) {
            pips.add(new int[]{x, row[1] + (row[3] - 6) / 2, 6, 6});
        }
        return pips;
    }

    /**
     * Same 8 by 8 box print() inks for lock icons.
     */
    private static List<int[]> locks(Drawing drawing, Device... devices) {
        int[] head = drawing.part("head.lock");
        List<int[]> locks = new ArrayList<>();
        for (int[] row : rows(drawing, devices)) {
            locks.add(new int[]{head[0], row[1] + (row[3] - 8) / 2, 8, 8});
        }
        return locks;
    }

    /** The first string drawn in one column of each given device's row. */
    private static List<int[]> words(Drawing drawing, String column, Device... devices) {
        // A string matches when its y lies strictly inside the row and its x inside the column. A
        // row with no such string is skipped, and only an entirely empty result throws.
        int[] head = drawing.part("head." + column);
        List<int[]> words = new ArrayList<>();
        for (int[] row : rows(drawing, devices)) {
            for (Text t : drawing.text()) {
                if (t.y() > row[1] && t.y() < row[1] + row[3] && t.x() >= head[0] && t.x() < head[0] + head[2]) {
                    words.add(rect(t));
                    break;
                }
            }
        }
        if (words.isEmpty()) throw new IllegalStateException(
                "the Power Distribution Unit's table drew no word under " + column);
        return words;
    }

    /**
     * Each device's drawn node, framed inside its border.
     */
    private static List<int[]> nodes(Drawing drawing, Device... devices) {
        List<int[]> nodes = new ArrayList<>();
        for (Device d : devices) nodes.add(drawn(drawing.part("node." + d.pos().asLong())));
        return nodes;
    }

    /** A node's box without its one-pixel border. */
    private static int[] drawn(int[] node) {
        // Insets one pixel on every side: {10, 10, 20, 14} becomes {11, 11, 18, 12}.
        return new int[]{node[0] + 1, node[1] + 1, node[2] - 2, node[3] - 2};
    }

    /** The switch's lever, framed, plus places along the bottom of its node. */
    private static Callouts.Choice switchPin(int[] node) {
        // The lever is taken as 12 by 2 pixels, centred 7 and 6 pixels inside the node's top-left
        // corner past its border.
        int cx = node[0] + 1 + 7;
        int cy = node[1] + 1 + 6;
        int[] lever = {cx - 6, cy, 12, 2};
        // The framed places keep the id "switch", as do the ones added below.
        List<SpecimenAnatomy.Hot> places = new ArrayList<>(framed("switch", List.of(lever)).places());
        int bottom = node[1] + node[3] - 1;
        // Five anchors on the node's bottom row, each claiming a region from the lever down to
        // that row.
        for (int x : new int[]{cx, cx - 6, cx + 5, cx - 3, cx + 3}) {
            places.add(new SpecimenAnatomy.Hot("switch", lever[0], lever[1], lever[2], bottom - lever[1] + 1, x, bottom, true));
        }
        return new Callouts.Choice("switch", places);
    }

    /** Places just above and just below each box. */
    private static Callouts.Choice overUnder(String id, List<int[]> boxes) {
        // Two x positions per box, middle and 3 pixels in; y is 3 above the top edge or 2 below
        // the exclusive bottom edge.
        List<SpecimenAnatomy.Hot> places = new ArrayList<>();
        for (int[] b : boxes) {
            for (int x : new int[]{b[0] + b[2] / 2, b[0] + 3}) {
                places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3], x, b[1] - 3, true));
                places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3], x, b[1] + b[3] + 2, true));
            }
        }
        return new Callouts.Choice(id, places);
    }

    /** Places inside a box, toward its right side. */
    private static Callouts.Choice within(String id, int[] b) {
        // Twelve places, with 0.9 of the width and the middle height tried first.
        List<SpecimenAnatomy.Hot> places = new ArrayList<>();
        for (double fx : new double[]{0.9, 0.8, 0.95, 0.7}) {
            for (double fy : new double[]{0.5, 0.75, 0.25}) {
                places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3],
                        b[0] + (int) Math.round((b[2] - 1) * fx), b[1] + (int) Math.round((b[3] - 1) * fy), true));
            }
        }
        return new Callouts.Choice(id, places);
    }

    /** Places along a box's top edge, toward its right side. */
    private static Callouts.Choice along(String id, int[] b) {
        // Four places on the top edge, from 0.8 of the width outward.
        List<SpecimenAnatomy.Hot> places = new ArrayList<>();
        for (double fx : new double[]{0.8, 0.9, 0.7, 0.6}) {
            places.add(new SpecimenAnatomy.Hot(id, b[0], b[1], b[2], b[3],
                    b[0] + (int) Math.round((b[2] - 1) * fx), b[1], true));
        }
        return new Callouts.Choice(id, places);
    }

    /**
     * Throws rather than returning an empty list, so a missing prefix is reported by name.
     */
    private static List<int[]> partsStarting(Drawing drawing, String prefix) {
        List<int[]> parts = new ArrayList<>();
        for (Map.Entry<String, int[]> part : drawing.parts().entrySet()) {
            if (part.getKey().startsWith(prefix)) parts.add(part.getValue());
        }
        if (parts.isEmpty()) throw new IllegalStateException(
                "the Power Distribution Unit's screen drew no part " + prefix + "*");
        return parts;
    }

    /**
     * Exact string match, in drawn order; throws when nothing matches.
     */
    private static List<int[]> texts(Drawing drawing, String s) {
        List<int[]> found = new ArrayList<>();
        for (Text t : drawing.text()) {
            if (t.s().equals(s)) found.add(rect(t));
        }
        if (found.isEmpty()) throw new IllegalStateException(
                "the Power Distribution Unit's screen drew no \"" + s + "\"");
        return found;
    }

    /** The box of a heading drawn one letter at a time, side by side on one line. */
    private static int[] heading(Drawing drawing, String s) {
        // Looks for consecutive single-character strings spelling s, all on the first one's y,
        // each starting 0 to 2 pixels after the previous one's right edge. This is the joining
        // rule print() uses, so the box found matches a joined mark. The box runs from the first
        // letter's x to the last letter's right edge, with the first letter's height.
        List<Text> text = drawing.text();
        for (int start = 0; start + s.length() <= text.size(); start++) {
            boolean match = true;
            for (int k = 0; k < s.length() && match; k++) {
                Text t = text.get(start + k);
                match = t.s().length() == 1 && t.s().charAt(0) == s.charAt(k)
                        && t.y() == text.get(start).y()
                        && (k == 0
                            || t.x() >= text.get(start + k - 1).x() + text.get(start + k - 1).w()
                            && t.x() <= text.get(start + k - 1).x() + text.get(start + k - 1).w() + 2);
            }
            if (match) {
                Text first = text.get(start);
                Text last = text.get(start + s.length() - 1);
                return new int[]{first.x(), first.y(), last.x() + last.w() - first.x(), first.h()};
            }
        }
        throw new IllegalStateException("the Power Distribution Unit's screen drew no heading " + s);
    }

    /** Every block of the scene: the topology's nodes and the board. */
    public static List<BlockPos> scenePositions() {
        // Topology order, with BOARD appended only when the topology omitted it. flowScene relies
        // on this list holding only fixture blocks.
        List<BlockPos> positions = new ArrayList<>();
        for (PduTopology.BranchNode n : topology().nodes()) positions.add(n.pos());
        if (!positions.contains(BOARD)) positions.add(BOARD);
        return positions;
    }

    /** The flow scene's view, moved to the viewport's place on the panel. */
    public static BlockView sceneView(int[] viewport) {
        // The view is solved for a viewport at the origin and then shifted by the viewport's x and
        // y.
        BlockView view = flowScene(viewport).view();
        return new BlockView(view.yaw(), view.pitch(), view.scale(),
                view.offsetX() + viewport[0], view.offsetY() + viewport[1]);
    }

    /**
     * A full block in 16ths; FLOOR_RUN keeps the same footprint at a quarter of the height.
     */
    private static final double[] CELL = { 0, 0, 0, 16, 16, 16 };

    private static final double[] FLOOR_RUN = { 0, 0, 0, 16, 4, 16 };

    /** Each block's state properties in the scene. */
    private static Map<String, String> standing(BlockPos p) {
        // The map is rebuilt on every call. Positions not listed, such as cables, trays and the
        // board, get an empty property map.
        Map<Long, Map<String, String>> faces = new HashMap<>();
        faces.put(SECURITY.pos().asLong(),  Map.of("facing", "south"));
        faces.put(REPELLER.pos().asLong(),  Map.of("facing", "south"));
        faces.put(DISPLAY.pos().asLong(),   Map.of("facing", "south", "lit", "true"));
        faces.put(HOME.pos().asLong(),      Map.of("facing", "east"));
        faces.put(SMELTER_A.pos().asLong(), Map.of("facing", "west"));
        faces.put(SMELTER_B.pos().asLong(), Map.of("facing", "west"));
        faces.put(DRIVE.pos().asLong(),     Map.of("facing", "east"));
        faces.put(ARC_FURNACE.pos().asLong(), Map.of("facing", "north"));

        faces.put(LAMP_A.pos().asLong(), Map.of("facing", "down", "lit", "true"));
        faces.put(LAMP_B.pos().asLong(), Map.of("facing", "up", "lit", "true"));
        faces.put(LAMP_C.pos().asLong(), Map.of("facing", "down", "lit", "false"));

        faces.put(STAGE.pos().asLong(), Map.of("facing", "up", "lit", "true"));
        faces.put(SWITCH.asLong(), Map.of("facing", "up", "powered", "true"));

        // The first three connectors face north, the rest up.
        for (int i = 0; i < STUD_CONNECTOR.length; i++) {
            // STUD_WIRE.length / 2 is 3, so connectors 0 to 2 face north and 3 to 5 face up; all
            // are centre-anchored.
            faces.put(STUD_CONNECTOR[i].asLong(), Map.of(
                    "facing", i < STUD_WIRE.length / 2 ? "north" : "up", "anchor", "center"));
        }

        return faces.getOrDefault(p.asLong(), Map.of());
    }

    /** The block id standing at a position of the example. */
    private static String blockAt(BlockPos p) {
        // Throws for any position outside the fixture, which flowScene meets if the topology
        // returns a position it was not given.
        if (p.equals(BOARD))  return "create_stats:power_distribution_unit";
        if (p.equals(SWITCH)) return "create_stats:rocker_switch";

        for (BlockPos q : STUD_CONNECTOR) if (q.equals(p)) return "create_stats:power_connector";
        for (BlockPos q : SURFACE)        if (q.equals(p)) return "create_stats:surface_cable";
        for (BlockPos q : TRAY)           if (q.equals(p)) return "create_stats:cable_tray";

        for (Device d : DEVICES) if (d.pos().equals(p)) return "create_stats:" + d.block();

        throw new IllegalStateException("the example has no block at " + p);
    }

    /** Whether a placement is one of the scene's stained glass highlights. */
    public static boolean isGlass(BlockFigure.Placement p) {
        // Matches only the stained glass that flowScene adds.
        return p.block().startsWith("minecraft:") && p.block().endsWith("_stained_glass");
    }

    /**
     * Built once, for the recorded flow viewport.
     */
    private static BlockFigure flowScene;

    /**
     * Both in degrees, passed to the figure as its fixed pitch and yaw.
     */
    private static final double PITCH = 35.0, YAW = 28.0;

    /** The flow plate's scene, in its recorded viewport, built once. */
    public static synchronized BlockFigure flowScene() {
        // Needs the recorded FLOW drawing; without it drawing() throws and nothing is cached.
        if (flowScene == null) flowScene = flowScene(drawing(FLOW).part("flow.viewport"));
        return flowScene;
    }

    /** The flow plate's scene for an explicit viewport. */
    public static BlockFigure flowScene(int[] viewport) {
        // Glass comes first in the placement list, then the blocks themselves.
        List<BlockPos> order = scenePositions();
        List<BlockFigure.Placement> blocks = new ArrayList<>();
        // Glass over the board and over every shed device.
        for (BlockPos p : order) {
            // A device that does not run gets red glass. runs() is false for the force-off lamp,
            // so it is covered too, unlike in shed().
            boolean shed = DEVICES.stream().anyMatch(d -> d.pos().equals(p) && !runs(d));
            if (!(p.equals(BOARD) || shed)) continue;

            // Coordinates are block offsets from BOARD; the board's glass is light blue.
            blocks.add(new BlockFigure.Placement(p.equals(BOARD) ? "minecraft:light_blue_stained_glass"
                    : "minecraft:red_stained_glass", Map.of(),
                    p.getX() - BOARD.getX(), p.getY() - BOARD.getY(), p.getZ() - BOARD.getZ(), CELL, false));
        }
        for (BlockPos p : order) {
            String fixture = blockAt(p);
            int x = p.getX() - BOARD.getX(), y = p.getY() - BOARD.getY(), z = p.getZ() - BOARD.getZ();

            // surface_cable matches the first test and cable_tray the second. Both are drawn as
            // quarter-height floor runs tagged "carry.cable" and skip the facing lookup.
            if (fixture.endsWith("_cable") || fixture.endsWith("cable_tray")) {
                blocks.add(new BlockFigure.Placement(fixture, Map.of("down", "true"), x, y, z, FLOOR_RUN, true, "carry.cable"));
                continue;
            }

            // Only the board carries FACE; every other block takes its properties from standing().
            if (p.equals(BOARD)) blocks.add(new BlockFigure.Placement(fixture, Map.of("facing", "south"),
                    x, y, z, CELL, true, FACE));
            else blocks.add(new BlockFigure.Placement(fixture, standing(p), x, y, z, CELL, false));
        }

        // The camera looks at the center of the scene's blocks.
        PduSceneFrame.Frame frame = PduSceneFrame.of(order);
        // The frame's centre, converted into 16ths relative to BOARD, the same space the
        // placements use.
        double[] look = {
                (frame.cx() - BOARD.getX()) * 16.0,
                (frame.cy() - BOARD.getY()) * 16.0,
                (frame.cz() - BOARD.getZ()) * 16.0 };

        // Padding is half the viewport on each axis, and the frame's scale is fitted to the
        // viewport size.
        double padX = viewport[2] / 2.0, padY = viewport[3] / 2.0;
        return new BlockFigure("pdu.flow.scene", viewport[2], viewport[3], 0, PITCH, YAW,
                blocks, List.of(), List.of(),
                BlockFigure.Framing.camera(look, frame.scale(viewport[2], viewport[3], 1.0f), padX, padY));
    }

    // ================= the recorded panel ===============================================================

    /** One string the panel drew, at its screen position. */
    public record Text(String s, int x, int y, int w, int h) {}

    /** The panel as it was drawn for one plate: every named part's box, every string, and the pins. */
    public record Drawing(Map<String, int[]> parts, List<Text> text, List<SpecimenAnatomy.Hot> pins) {
        /**
         * The map and lists are copied, but the int[] boxes are shared with the caller, so neither
         * side may change them. List.copyOf also rejects null entries.
         */
        public Drawing {
            parts = Collections.unmodifiableMap(new LinkedHashMap<>(parts));
            text = List.copyOf(text);
            pins = List.copyOf(pins);
        }

        /**
         * A drawing with no pins yet.
         */
        public Drawing(Map<String, int[]> parts, List<Text> text) {
            this(parts, text, List.of());
        }

        /**
         * Returns a new drawing with the same parts and text and the given pins.
         */
        public Drawing withPins(List<SpecimenAnatomy.Hot> p) {
            return new Drawing(parts, text, p);
        }

        /**
         * Throws instead of returning null, naming the missing part.
         */
        public int[] part(String name) {
            int[] r = parts.get(name);
            if (r == null) throw new IllegalStateException(
                    "the Power Distribution Unit's screen drew no part " + name
                    + ": measure the plates again (PduPlatesTest)");
            return r;
        }

        /**
         * First string starting with s, or null when none does; containing() throws instead.
         */
        public Text text(String s) {
            for (Text t : text) if (t.s().startsWith(s)) return t;
            return null;
        }

        /**
         * First string holding s anywhere, in drawn order.
         */
        public Text containing(String s) {
            for (Text t : text) if (t.s().contains(s)) return t;
            throw new IllegalStateException(
                    "the Power Distribution Unit's screen drew no string holding \"" + s
                    + "\": measure the plates again (PduPlatesTest)");
        }
    }

    /**
     * Null until recorded() succeeds; a failed load leaves it null, so the next call retries.
     */
    private static Map<String, Drawing> recorded;

    /**
     * Reads the whole resource as UTF-8. A missing resource and an I/O failure both surface as
     * IllegalStateException.
     */
    public static synchronized Map<String, Drawing> recorded() {
        if (recorded == null) {
            try (InputStream in = PduPlates.class.getResourceAsStream(RECORD)) {
                if (in == null) throw new IllegalStateException(RECORD
                        + " is missing: measure the plates (PduPlatesTest)");
                recorded = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("could not read " + RECORD, e);
            }
        }
        return recorded;
    }

    /**
     * Expects root.plates mapping each id to parts (name to [x, y, w, h]), text ([x, y, w, h,
     * string]) and optional pins ([id, x, y, w, h, anchorX, anchorY]). Root-level note, w and h
     * are not read. Plate order follows the JSON.
     */
    public static Map<String, Drawing> parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Map<String, Drawing> plates = new LinkedHashMap<>();

        for (String id : root.getAsJsonObject("plates").keySet()) {
            JsonObject plate = root.getAsJsonObject("plates").getAsJsonObject(id);
            Map<String, int[]> parts = new LinkedHashMap<>();
            JsonObject pj = plate.getAsJsonObject("parts");

            for (String name : pj.keySet()) {
                JsonArray r = pj.getAsJsonArray(name);
                parts.put(name, new int[]{r.get(0).getAsInt(), r.get(1).getAsInt(), r.get(2).getAsInt(), r.get(3).getAsInt()});
            }

            List<Text> text = new ArrayList<>();

            for (JsonElement entry : plate.getAsJsonArray("text")) {
                JsonArray t = entry.getAsJsonArray();
                // The string comes last in each text entry, after its box.
                text.add(new Text(t.get(4).getAsString(), t.get(0).getAsInt(), t.get(1).getAsInt(),
                        t.get(2).getAsInt(), t.get(3).getAsInt()));
            }

            List<SpecimenAnatomy.Hot> pins = new ArrayList<>();
            // A plate without pins gets an empty list.
            if (plate.has("pins"))
                for (JsonElement entry : plate.getAsJsonArray("pins")) {
                    JsonArray q = entry.getAsJsonArray();
                    pins.add(new SpecimenAnatomy.Hot(q.get(0).getAsString(), q.get(1).getAsInt(),
                            q.get(2).getAsInt(), q.get(3).getAsInt(), q.get(4).getAsInt(),
                            q.get(5).getAsInt(), q.get(6).getAsInt(), true));
                }

            plates.put(id, new Drawing(parts, text, pins));
        }

        return plates;
    }

    /**
     * Writes the format parse() reads, one part, string or pin per line. Counters place commas
     * between entries but never after the last one.
     */
    public static String json(Map<String, Drawing> plates) {
        StringBuilder out = new StringBuilder();

        out.append("{\n  \"note\": \"The Power Distribution Unit's screen as it drew the Student's Manual's example: every part")
                .append(" by name and every string, in panel pixels. Written by PduPlatesTest from the real screen; do not")
                .append(" edit by hand.\",\n");

        // W and H are written at the root, where parse() does not read them.
        out.append("  \"w\": ").append(W).append(",\n  \"h\": ").append(H).append(",\n  \"plates\": {\n");
        int index = 0;

        for (Map.Entry<String, Drawing> plate : plates.entrySet()) {
            out.append("    ").append(quote(plate.getKey())).append(": {\n      \"parts\": {\n");
            int i = 0;

            for (Map.Entry<String, int[]> part : plate.getValue().parts().entrySet()) {
                int[] r = part.getValue();
                out.append("        ").append(quote(part.getKey()))
                        .append(": [").append(r[0]).append(", ").append(r[1]).append(", ").append(r[2]).append(", ").append(r[3]).append("]")
                        .append(++i < plate.getValue().parts().size() ? ",\n" : "\n");
            }

            out.append("      },\n      \"text\": [\n");
            int j = 0;

            for (Text t : plate.getValue().text())
                out.append("        [").append(t.x()).append(", ").append(t.y()).append(", ").append(t.w()).append(", ").append(t.h()).append(", ")
                   .append(quote(t.s())).append("]").append(++j < plate.getValue().text().size() ? ",\n" : "\n");

            out.append("      ],\n      \"pins\": [\n");
            int k = 0;

            for (SpecimenAnatomy.Hot p : plate.getValue().pins())
                out.append("        [").append(quote(p.id())).append(", ").append(p.x()).append(", ").append(p.y()).append(", ").append(p.w()).append(", ")
                   .append(p.h()).append(", ").append(p.anchorX()).append(", ").append(p.anchorY()).append("]")
                   .append(++k < plate.getValue().pins().size() ? ",\n" : "\n");

            // Plates keep the map's iteration order.
            out.append("      ]\n    }").append(++index < plates.size() ? ",\n" : "\n");
        }

        out.append("  }\n}\n");
        return out.toString();
    }

    /**
     * Gson's string encoding adds the quotes and escapes, so any drawn text round-trips through
     * parse().
     */
    private static String quote(String s) {
        return new Gson().toJson(s);
    }
}
