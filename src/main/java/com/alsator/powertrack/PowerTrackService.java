/*
 * Runs the rail power exchange once per server tick, fed by collector shoes reported during the
 * tick. noteShoe gathers each shoe's pose into a per-carriage Car in CARS; onServerTick then
 * refreshes the cached GraphRail of each changed track graph, groups the cars by graph and
 * dimension, and runLayout resolves shoe sections, runs RailTick, writes the car deltas into the
 * carriages' stores and settles the feeders. Insulator lamps, client rail-state packets, car
 * current packets and per-train facts are all derived from the same per-section views. CARS lives
 * only for one tick; the other maps persist until the server stops or their graph disappears.
 */
package com.alsator.powertrack;

import com.alsator.blockentity.PortablePowerInterfaceBE;
import com.alsator.blockentity.TrackFeederBE;
import com.alsator.power.FeRates;
import com.alsator.power.PortableFeDirectionLock;
import com.alsator.power.PortableFeTransfer;
import com.alsator.power.TrainBankLedger;
import com.alsator.powertrack.core.CollectorPose;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailPower;
import com.alsator.powertrack.core.RailTick;
import com.alsator.powertrack.core.SectionExchange;
import com.alsator.powertrack.core.SectionGraph;
import com.alsator.powertrack.net.CarCurrentPacket;
import com.alsator.powertrack.net.RailStatePacket;
import com.alsator.train.power.CarriedDeviceSync;
import com.alsator.train.power.ContraptionFeStores;
import com.alsator.train.power.TrainChargeProbe;
import com.alsator.train.smart.RailSnapshot;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The power track service. For every track graph whose fingerprint changed it re-reads the
 * rail layout, then each tick it maps the graph's feeders and insulators onto their sections,
 * resolves the sections the carried collector shoes touch, runs the section exchange and
 * settles the result back into the cars' stores and the feeders.
 */
@EventBusSubscriber(modid = "create_stats")
public final class PowerTrackService {
    /** The graph fingerprint check cadence; the layout is re-read only on change. */
    private static final int CHECK_INTERVAL = 10;
    /** The state re-send cadence to clients on top of the change-sends. */
    private static final int STATE_INTERVAL = 10;
    /** How long a train fact stays valid for {@link #fillRail}. */
    private static final int TRAIN_FACT_TTL = 60;

    /**
     * Cached rail layout per track graph id, replaced by refreshGraphs whenever the graph's
     * fingerprint differs from the cached one.
     */
    private static final Map<UUID, GraphRail> RAILS = new HashMap<>();
    /**
     * Game tick at which each graph was last fingerprint-checked; an absent entry forces a check
     * on the next tick.
     */
    private static final Map<UUID, Long> CHECKED = new HashMap<>();
    /** Last state hash sent per (graph, dimension). */
    private static final Map<String, Integer> SENT_STATES = new HashMap<>();
    /**
     * Per carriage entity id, the last sent current measure and the tick it was sent, as {measure,
     * tick}; used by sendCurrent to skip unchanged packets.
     */
    private static final Map<Integer, int[]> SENT_CURRENT = new HashMap<>();
    /** The shoes carried this tick, gathered by {@link #noteShoe}, settled at tick end. */
    private static final Map<Long, Car> CARS = new LinkedHashMap<>();
    /** Direction lock shared by the rail exchange of all trains. */
    private static final PortableFeDirectionLock TRAIN_LOCK = new PortableFeDirectionLock();
    /** Section facts the service published, keyed by train id, read by {@link #fillRail}. */
    private static final Map<UUID, TrainFact> TRAINS = new HashMap<>();
    /** Shoe section marker: the shoe rests over a gap in the rail. */
    static final int IN_GAP = -2;

    private PowerTrackService() {
    }

    /**
     * Called for a moving collector on the server; it only records the shoe, and the exchange
     * happens later in onServerTick. Client-side calls, non-carriage contraptions, carriages
     * without a train and shoes whose geometry cannot be resolved are ignored.
     */
    public static void noteShoe(MovementContext context) {
        if (!(context.world instanceof ServerLevel level)
            || context.contraption == null
            || !(context.contraption.entity instanceof CarriageContraptionEntity cce)) {
            return;
        }
        Carriage carriage = cce.getCarriage();
        if (carriage == null || carriage.train == null) {
            return;
        }
        Train train = carriage.train;
        Vec3 trail = CollectorGeometry.trailDirection(context);
        Vec3 side = CollectorGeometry.sideDirection(context);
        if (trail == null || side == null) {
            return;
        }
        // The ring offset is the shoe's centre offset along the gear axis of its block state; it
        // is later passed to CollectorGeometry.place as shoe[10].
        double ringOffset = CollectorGeometry.centreOffset(context.contraption, context.localPos,
            CollectorGeometry.gearAxis(context.contraption, context.state));
        Vec3 world = context.position;

        // Combines the dimension's hash in the high 32 bits with the entity id in the low 32, so
        // one Car collects all shoes of one carriage entity per dimension. Example: dimension hash
        // 5 and entity id 7 give (5 << 32) ^ 7.
        long key = (((long) level.dimension().location().hashCode()) << 32)
            ^ (cce.getId() & 0xffffffffL);
        Car car = CARS.computeIfAbsent(key, k -> new Car(level, cce, train));
        // Sort key from the local block position: localPos (2, y, 1) gives 2 * 31 + 1 = 63.
        // runLayout sorts shoes by it so the order of shoeSections does not depend on the order
        // shoes were reported in.
        double slot = context.localPos.getX() * 31.0 + context.localPos.getZ();
        // Array layout read by shoeSection and runLayout: 0-2 world position, 3-5 trail direction,
        // 6 sort slot, 7-9 side direction, 10 ring offset.
        car.shoes.add(new double[]{
            world.x, world.y, world.z,
            trail.x, trail.y, trail.z,
            slot,// deterministic placement order
            side.x, side.y, side.z,
            ringOffset
        });
    }

    /** Resolves the section one shoe touches: IN_GAP over a gap, -1 off powered rail. */
    static int shoeSection(RailLayout layout, double[] shoe, double shoeDepth) {
        // Rebuilds the vectors from the layout noteShoe stored, skipping index 6, which only
        // orders the shoes.
        Vec3 world = new Vec3(shoe[0], shoe[1], shoe[2]);
        Vec3 trail = new Vec3(shoe[3], shoe[4], shoe[5]);
        Vec3 side = new Vec3(shoe[7], shoe[8], shoe[9]);
        // First settles the shoe onto the rail near its world position using the layout's nearest
        // lookup, then takes the contact point from the slid position at the rest angle, and looks
        // up the rail under that contact with the given depth.
        CollectorGeometry.Placement placement = CollectorGeometry.place(layout::nearest, world, trail,
            side, shoe[10], true);
        CollectorPose.Rest rest = placement.rest();
        Vec3 contact = CollectorGeometry.shoeAt(placement.slid(), trail, rest.angleDeg());
        RailLayout.Hit hit = layout.nearest(contact.x, contact.y, contact.z, shoeDepth, 1.0, 2.0);
        // A shoe that is not touching still counts as IN_GAP when a rail piece lies under the
        // contact, so runLayout can tell a gap apart from being off the rail.
        if (!rest.touching()) {
            return hit != null && hit.piece() != null ? IN_GAP : -1;
        }
        // A touching shoe yields a section only when the hit reports contact; otherwise it is
        // treated as off powered rail.
        return hit != null && hit.contact() ? hit.section() : -1;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The finally block empties CARS even when the tick throws, so shoes never carry over into
        // the next tick's exchange.
        try {
            tick(event.getServer());
        } finally {
            CARS.clear();// shoes are gathered afresh every tick
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every cache so a new server run starts with no layouts, sent-state hashes, current
        // measures or train facts.
        RAILS.clear();
        CHECKED.clear();
        SENT_STATES.clear();
        SENT_CURRENT.clear();
        CARS.clear();
        TRAINS.clear();
    }

    private static void tick(MinecraftServer server) {
        // All cadences (graph checks, state sends, fact expiry) use the overworld game time,
        // regardless of which dimension a car is in.
        long tick = server.overworld().getGameTime();
        refreshGraphs(tick);
        int base = FeRates.base();
        // Both budgets are derived from the same base rate and are handed to RailTick.run for
        // every layout this tick.
        int railBudget = RailPower.sectionCeiling(base);
        int shoeBudget = RailPower.collectorRate(base);

        // Group the cars by their track graph.
        Map<UUID, List<Car>> byGraph = new HashMap<>();
        for (Car car : CARS.values()) {
            TrackGraph graph = car.train.graph;
            // Cars whose train has no graph, is derived or invalid, or whose entity is removed
            // skip the exchange and only record an UNPOWERED fact.
            if (graph == null || car.train.derailed || car.train.invalid
                || car.entity.isRemoved()) {
                fact(car.train, TrainFact.UNPOWERED, 0, tick);
                continue;
            }
            byGraph.computeIfAbsent(graph.id, g -> new ArrayList<>()).add(car);
        }

        // Only graphs with a cached GraphRail are processed; cars on a graph not yet in RAILS get
        // no fact this tick.
        for (GraphRail rail : RAILS.values()) {
            List<Car> cars = byGraph.getOrDefault(rail.graphId, List.of());
            if (!rail.hasPower()) {
                // A graph without power still has its feeders and insulators told so, on the state
                // cadence, and its cars are marked UNPOWERED.
                offRailEverywhere(server, rail, tick);
                for (Car car : cars) {
                    fact(car.train, TrainFact.UNPOWERED, 0, tick);
                }
                continue;
            }
            // A graph can span dimensions, so each dimension's layout is run separately with only
            // the cars that are in that same level instance.
            for (Map.Entry<ResourceKey<Level>, RailLayout> entry : rail.layouts().entrySet()) {
                ServerLevel level = server.getLevel(entry.getKey());
                if (level == null) {
                    continue;
                }
                List<Car> levelCars = new ArrayList<>();
                for (Car car : cars) {
                    if (car.level == level) {
                        levelCars.add(car);
                    }
                }
                runLayout(server, level, rail, entry.getValue(), levelCars, railBudget, shoeBudget, tick);
            }
        }
        // Expiry runs after all facts of this tick have been written.
        expireFacts(tick);
    }

    /** Re-reads the graphs whose fingerprint changed, checking each on a staggered cadence. */
    private static void refreshGraphs(long tick) {
        // Any graph added or removed since the last tick makes every graph due this tick;
        // otherwise each graph is checked once per CHECK_INTERVAL ticks.
        Map<UUID, TrackGraph> graphs = Create.RAILWAYS.trackNetworks;
        boolean routeChanged = false;
        var railIterator = RAILS.keySet().iterator();
        while (railIterator.hasNext()) {
            UUID gone = railIterator.next();
            if (!graphs.containsKey(gone)) {
                railIterator.remove();
                CHECKED.remove(gone);
                // Matches the "graphId|dimension" key format built in publishStates, so all
                // sent-state hashes of the removed graph are dropped.
                String prefix = gone + "|";
                SENT_STATES.keySet().removeIf(k -> k.startsWith(prefix));
                routeChanged = true;
            }
        }
        for (UUID id : graphs.keySet()) {
            routeChanged |= !RAILS.containsKey(id);
        }
        for (TrackGraph graph : graphs.values()) {
            Long last = CHECKED.get(graph.id);
            // The graph id hash staggers the checks across ticks; floorMod keeps the result
            // non-negative for negative hashes. Example: tick 103 with hash 7 gives 110 mod 10 =
            // 0, so the graph is due at ticks 103, 113 and so on.
            boolean due = routeChanged || last == null
                || Math.floorMod(tick + graph.id.hashCode(), CHECK_INTERVAL) == 0;
            if (!due) {
                continue;
            }
            CHECKED.put(graph.id, tick);
            GraphRail rail = RAILS.get(graph.id);
            // The layout is re-read only when missing or when the fingerprint differs; an
            // unchanged graph keeps its cached GraphRail.
            if (rail == null || rail.fingerprint != GraphRail.fingerprint(graph)) {
                RAILS.put(graph.id, GraphRail.read(graph));
            }
        }
    }

    private static void offRailEverywhere(MinecraftServer server, GraphRail rail, long tick) {
        // Runs only every STATE_INTERVAL ticks, since an unpowered graph produces no per-tick
        // exchange to report.
        if (tick % STATE_INTERVAL != 0) {
            return;
        }
        for (ResourceKey<Level> dimension : server.levelKeys()) {
            for (GraphRail.At at : rail.feeders(dimension)) {
                // The feeder and insulator lookups return null for unloaded chunks or a mismatched
                // block entity, and those points are skipped.
                TrackFeederBE be = feederAt(server, (FeederPoint) at.point());
                if (be != null) {
                    be.offRail(tick);
                }
            }
            for (GraphRail.At at : rail.insulators(dimension)) {
                SectionInsulatorBE insulator = insulatorAt(server, (InsulatorPoint) at.point());
                if (insulator != null) {
                    insulator.report(SectionInsulatorBE.Status.NOT_POWER_TRACK,
                        SectionView.NONE, SectionView.NONE, tick);
                }
            }
        }
    }

    private static void runLayout(MinecraftServer server, ServerLevel level, GraphRail rail,
                                  RailLayout layout, List<Car> cars, int railBudget, int shoeBudget,
                                  long tick) {
        // Section indices from this graph index every per-section array below, from 0 to sections
        // - 1.
        SectionGraph graph = layout.sections();
        int sections = graph.sectionCount();
        // Collect the feeder offers with the section each feeder sits on.
        List<TrackFeederBE> feeders = new ArrayList<>();
        List<RailTick.FeederIn> feederIns = new ArrayList<>();
        for (GraphRail.At at : rail.feeders(level.dimension())) {
            TrackFeederBE feeder = feederAt(server, (FeederPoint) at.point());
            if (feeder == null) {
                continue;
            }
            int section = graph.sectionAt(at.a(), at.b(), at.position());
            // A feeder whose point maps to no section is told it is off the rail and takes no part
            // in the exchange.
            if (section < 0) {
                feeder.offRail(tick);
                continue;
            }
            SectionExchange.Feeder offer = feeder.railOffer(tick);
            // feeders and feederIns are appended together only after a non-null offer, so index f
            // in both lists always names the same feeder; the settle loop further down relies on
            // this.
            if (offer == null) {
                continue;// no offer this tick
            }
            feeders.add(feeder);
            feederIns.add(new RailTick.FeederIn(section, offer));
        }

        // The per-level lock gates which direction each car may move energy this tick and is
        // stamped after a non-zero flow below.
        PortableFeDirectionLock directionLock = PortablePowerInterfaceBE.directionLock(level);
        // Place every carried shoe and resolve its section first; the stores are only
        // looked up once some shoe of the car is on powered rail.
        List<RailTick.CarIn> carIns = new ArrayList<>();
        List<Car> carOrder = new ArrayList<>();
        for (Car car : cars) {
            // Sorting by the slot at index 6 fixes the shoe order before the sections are
            // resolved.
            car.shoes.sort(Comparator.comparingDouble(shoe -> shoe[6]));
            int[] shoeSections = new int[car.shoes.size()];
            boolean onAnyRail = false;
            for (int s = 0; s < shoeSections.length; s++) {
                int sectionAt = shoeSection(layout, car.shoes.get(s), 0.28125);
                car.inGap |= sectionAt == IN_GAP;
                // IN_GAP is folded to -1 for the exchange, but the gap is kept in car.inGap for
                // the state reported later.
                shoeSections[s] = Math.max(-1, sectionAt);
                onAnyRail |= shoeSections[s] >= 0;
            }
            // Stores are only probed when at least one shoe is on powered rail; otherwise the car
            // gets an empty ledger and a null store, so nothing is committed for it.
            car.stores = onAnyRail ? TrainChargeProbe.storesOf(car.entity.getContraption()) : null;
            car.ledger = car.stores == null
                ? new TrainBankLedger(new int[0], new int[0]) : car.stores.ledger();
            long trainKey = car.entity.getId();
            // carIns and carOrder are appended together, so result arrays indexed by car line up
            // with carOrder.
            carIns.add(new RailTick.CarIn(trainKey(car.train), shoeSections,
                car.ledger.stored(), car.ledger.capacity(),
                directionLock.mayMove(
                    trainKey, PortableFeTransfer.Mode.CHARGE, level.getGameTime()),
                directionLock.mayMove(
                    trainKey, PortableFeTransfer.Mode.DRAW, level.getGameTime())));
            carOrder.add(car);
        }

        // With nothing to exchange, lamps and clients still get refreshed, with all-null views
        // that reportInsulators and publishStates turn into NONE.
        if (feederIns.isEmpty() && carIns.isEmpty()) {
            // No feeders and no cars: still refresh the lamps and the clients.
            reportInsulators(server, rail, layout, level, new SectionView[sections], tick);
            publishStates(level, rail, new SectionView[sections], tick);
            return;
        }
        // RailTick.run returns per-car deltas and sections, per-feeder deltas and a plan per
        // section, with all arrays in the same order as the inputs.
        RailTick.Result result = RailTick.run(feederIns, carIns, sections, railBudget, shoeBudget,
            TRAIN_LOCK, tick);

        // Apply each car's share to its ledger, clamped to what the carriage can take or
        // give, and commit it into the carriage's stores.
        int[] carFlows = new int[carOrder.size()];
        for (int index = 0; index < carOrder.size(); index++) {
            Car car = carOrder.get(index);
            // A positive delta fills the ledger and a negative one drains it; the ledger returns
            // what it actually moved, so flow can be smaller in size than delta. Example: delta
            // -50 with 30 stored could yield flow -30.
            int delta = result.carDelta()[index];
            int flow = 0;
            if (delta > 0) {
                flow = car.ledger.fill(delta);
            } else if (delta < 0) {
                flow = -car.ledger.drain(-delta);
            }
            carFlows[index] = flow;
            // Commit and lock stamp happen only when energy actually moved and real stores exist;
            // the synchronisation is triggered only when the commit reports a change.
            if (flow != 0 && car.stores != null) {
                if (car.stores.commit(car.ledger)) {
                    CarriedDeviceSync.touched(car.entity);
                }
                directionLock.stamp(
                    car.entity.getId(),
                    flow > 0 ? PortableFeTransfer.Mode.CHARGE : PortableFeTransfer.Mode.DRAW,
                    level.getGameTime());
            }
        }

        // Settle the feeders and build the per-section views.
        int[] feederSections = new int[feederIns.size()];
        for (int i = 0; i < feederSections.length; i++) {
            feederSections[i] = feederIns.get(i).section();
        }
        // Settlement receives both the planned car deltas and the flows actually applied, together
        // with each car's section, so feeder results can reflect what the cars really took or
        // gave.
        int[] feederResults = RailTick.settle(result.feederDelta(), feederSections,
            result.carDelta(), carFlows, result.carSection());
        List<List<SectionExchange.Feeder>> sectionFeeders = new ArrayList<>(sections);
        int[] sectionPoles = new int[sections];
        int[] sectionTrains = new int[sections];
        for (int i = 0; i < sections; i++) {
            sectionFeeders.add(new ArrayList<>());
        }
        for (RailTick.FeederIn in : feederIns) {
            // Counts feeders per section as poles and keeps their offers so each section's
            // energised state can be computed from its own feeders.
            sectionFeeders.get(in.section()).add(in.feeder());
            sectionPoles[in.section()]++;
        }
        for (int index = 0; index < carOrder.size(); index++) {
            int section = result.carSection()[index];
            // Cars with no section, negative values included, are not counted toward any section's
            // train count.
            if (section >= 0 && section < sections) {
                sectionTrains[section]++;
            }
        }
        SectionView[] views = new SectionView[sections];
        for (int section = 0; section < sections; section++) {
            SectionExchange.Plan plan = result.plans()[section];
            // A view holds the section's energised state as an ordinal, its feeder count, its car
            // count and its planned rail flow, or 0 when the section has no plan.
            views[section] = new SectionView(
                SectionExchange.energised(sectionFeeders.get(section)).ordinal(),
                sectionPoles[section],
                sectionTrains[section],
                plan == null ? 0 : plan.railFlow());
        }
        for (int f = 0; f < feeders.size(); f++) {
            int section = feederIns.get(f).section();
            SectionExchange.Plan plan = result.plans()[section];
            // Each feeder gets its own settled amount and the view and wanted amount of the
            // section it sits on.
            feeders.get(f).railResult(feederResults[f], section, views[section],
                plan == null ? 0 : plan.wanted(), tick);
        }

        // The same limit scales every car's current measure in sendCurrent and is sent to clients
        // with the flow.
        int limit = RailPower.carRate(FeRates.base(), 2);
        for (int index = 0; index < carOrder.size(); index++) {
            Car car = carOrder.get(index);
            int section = result.carSection()[index];
            // Precedence: actual flow first, then a live section, then a gap with no section,
            // otherwise unpowered. A car with flow 0 on a section whose state ordinal is 2 becomes
            // LIVE_IDLE.
            int state;
            if (carFlows[index] > 0) {
                state = TrainFact.CHARGING;
            } else if (carFlows[index] < 0) {
                state = TrainFact.GIVING;
            } else if (section >= 0 && views[section].state() != 0
                && views[section].state() != 1) {
                // section state ordinals 0 and 1 are not live
                state = TrainFact.LIVE_IDLE;
            } else if (section < 0 && car.inGap) {
                state = TrainFact.IN_GAP;
            } else {
                state = TrainFact.UNPOWERED;
            }
            // fact merges this car into the train's fact for the tick, so a multi-carriage train
            // ends with its strongest state and summed flow.
            fact(car.train, state, carFlows[index], tick);
            sendCurrent(car.entity, carFlows[index], limit, tick);
        }
        reportInsulators(server, rail, layout, level, views, tick);
        publishStates(level, rail, views, tick);
    }

    /** Paints each lamp by the two sides of its own seam. */
    private static void reportInsulators(MinecraftServer server, GraphRail rail, RailLayout layout,
                                         ServerLevel level, SectionView[] views, long tick) {
        // Each insulator reads the two sections on either side of its point along the rail shape,
        // then maps them onto its two lamps by which way each lamp faces.
        SectionGraph graph = layout.sections();
        for (GraphRail.At at : rail.insulators(level.dimension())) {
            SectionInsulatorBE insulator = insulatorAt(server, (InsulatorPoint) at.point());
            if (insulator == null) {
                continue;
            }
            RailLayout.Shape shape = layout.shape(at.a(), at.b());
            // An insulator on a missing shape or a non-power edge shows NOT_POWER_TRACK instead of
            // section views.
            if (shape == null || !graph.isPower(at.a(), at.b())) {
                insulator.report(SectionInsulatorBE.Status.NOT_POWER_TRACK,
                    SectionView.NONE, SectionView.NONE, tick);
                continue;
            }
            double length = shape.length();
            // Converts the point's position into a distance from the shape's lo end, since the
            // shape is measured from lo to hi. Example: length 10, position 3 with a > b gives
            // along 7.
            double along = at.a() < at.b() ? at.position() : length - at.position();
            // Probes 0.01 before and after the point, clamped to the shape, so lower and upper are
            // the sections on each side of the seam.
            int lower = graph.sectionAt(shape.lo(), shape.hi(), Math.max(0, along - 0.01));
            int upper = graph.sectionAt(shape.lo(), shape.hi(), Math.min(length, along + 0.01));
            double[] tangent = shape.tangent(along);
            double[] point = shape.point(along);
            // Uses the horizontal tangent rotated a quarter turn to get a normal across the rail
            // in the x/z plane.
            double normalX = tangent[1];
            double normalZ = -tangent[0];
            BlockPos pos = insulator.getBlockPos();
            double toBlockX = pos.getX() + 0.5 - point[0];
            double toBlockZ = pos.getZ() + 0.5 - point[2];
            if (normalX * toBlockX + normalZ * toBlockZ < 0) {// point the normal toward the block
                normalX = -normalX;
                normalZ = -normalZ;
            }
            // Orients the insulator from the nearest horizontal direction of that normal.
            insulator.orientOnce(Direction.getNearest(normalX, 0, normalZ));

            SectionView[] lamps = new SectionView[2];
            for (int i = 0; i < 2; i++) {
                Direction lamp = insulator.lampDirection(i);
                double lampX = lamp.getStepX();
                double lampZ = lamp.getStepZ();
                // A lamp facing along the tangent toward hi shows the upper section; otherwise the
                // lower one. Missing or out-of-range sections show NONE.
                boolean upperSide = lampX * tangent[0] + lampZ * tangent[1] >= 0;
                int sectionSide = upperSide ? upper : lower;
                lamps[i] = sectionSide >= 0 && sectionSide < views.length
                    && views[sectionSide] != null ? views[sectionSide] : SectionView.NONE;
            }
            insulator.report(SectionInsulatorBE.Status.WORKING, lamps[0], lamps[1], tick);
        }
    }

    private static void publishStates(ServerLevel level, GraphRail rail, SectionView[] views,
                                      long tick) {
        // One hash per graph and dimension; refreshGraphs removes these keys by the same
        // "graphId|" prefix.
        String key = rail.graphId + "|" + level.dimension().location();
        List<SectionView> snapshot = new ArrayList<>(views.length);
        for (SectionView view : views) {
            snapshot.add(view == null ? SectionView.NONE : view);
        }
        // Folding the fingerprint into the hash makes a layout change count as a state change even
        // when the views are equal.
        int hash = snapshot.hashCode() * 31 + rail.fingerprint;
        Integer last = SENT_STATES.get(key);
        boolean changed = last == null || last != hash;
        // Changes are sent only on the STATE_INTERVAL cadence, and a full resend happens every 100
        // ticks regardless, which also reaches clients that missed earlier packets.
        if ((changed && tick % STATE_INTERVAL == 0) || tick % (STATE_INTERVAL * 10) == 0) {
            SENT_STATES.put(key, hash);
            PacketDistributor.sendToPlayersInDimension(level, new RailStatePacket(rail.graphId,
                rail.fingerprint, snapshot));
        }
    }

    private static void sendCurrent(CarriageContraptionEntity contraption, int flow, int limit,
                                    long tick) {
        int[] last = SENT_CURRENT.get(contraption.getId());
        // The flow is scaled to a 0-16 style measure relative to the limit so that small flow
        // changes don't resend. Example: flow 300 with limit 1200 gives 300 * 16 / 1200 = 4.
        int measure = limit <= 0 ? flow : flow * 16 / limit;
        boolean changed = last == null || last[0] != measure;
        // A non-zero flow is resent at least every STATE_INTERVAL ticks even if the measure is
        // unchanged; a zero flow is sent once and then only again on change.
        boolean keepAlive = last != null && flow != 0 && tick - last[1] >= STATE_INTERVAL;
        if (changed || keepAlive) {
            // The tick is stored as an int, and expireFacts reads it back to drop stale entries.
            SENT_CURRENT.put(contraption.getId(), new int[]{measure, (int) tick});
            PacketDistributor.sendToPlayersTrackingEntity(contraption,
                new CarCurrentPacket(contraption.getId(), flow, limit));
        }
    }

    private static void fact(Train train, int state, int flow, long tick) {
        TrainFact previous = TRAINS.get(train.id);
        // Several carriages of one train each call this within a tick. Example: CHARGING 50 then
        // UNPOWERED 0 leaves CHARGING with flow 50; an equal rank keeps the earlier state.
        if (previous != null && previous.tick() == tick) {
            // One fact per train per tick: the highest-ranked state of the tick
            // wins, energy sums.
            int urgency = rank(state);
            int kept = urgency > rank(previous.state()) ? state : previous.state();
            TRAINS.put(train.id, new TrainFact(kept, previous.flow() + flow, tick));
        } else {
            TRAINS.put(train.id, new TrainFact(state, flow, tick));
        }
    }

    /**
     * Orders states for merging; CHARGING and GIVING share the top rank, so the first of them
     * recorded in a tick stays.
     */
    private static int rank(int state) {
        return switch (state) {
            case TrainFact.CHARGING, TrainFact.GIVING -> 4;
            case TrainFact.LIVE_IDLE -> 3;
            case TrainFact.IN_GAP -> 2;
            case TrainFact.UNPOWERED -> 1;
            default -> 0;
        };
    }

    private static void expireFacts(long tick) {
        // Runs every 200 ticks. Facts older than 600 ticks and current entries older than 1200
        // ticks are dropped, so departed trains and entities don't accumulate.
        if (tick % 200L != 0) {
            return;
        }
        TRAINS.values().removeIf(fact -> tick - fact.tick() > TRAIN_FACT_TTL * 10L);
        SENT_CURRENT.entrySet().removeIf(e -> tick - e.getValue()[1] > STATE_INTERVAL * 120L);
    }

    /** Integrator hook: fills in the rail state of this train when a fresh fact exists. */
    public static void fillRail(Train train, RailSnapshot.TrainState state) {
        // Leaves the snapshot untouched when there is no fact, the train has no graph, or the fact
        // is older than TRAIN_FACT_TTL ticks.
        TrainFact fact = TRAINS.get(train.id);
        if (fact == null || train.graph == null) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server the fact's own tick is used as the current time, so the fact
        // always counts as fresh.
        long now = server == null ? fact.tick() : server.overworld().getGameTime();
        if (now - fact.tick() > TRAIN_FACT_TTL) {
            return;
        }
        state.railState = fact.state();
        state.railFlow = fact.flow();
    }

    private static long trainKey(Train train) {
        // Folds the 128-bit train id into the long key RailTick uses to identify a train.
        return train.id.getMostSignificantBits() ^ train.id.getLeastSignificantBits();
    }

    /**
     * Both lookups go through loadedBlockEntity and return null for a missing, unloaded or
     * differently typed block entity.
     */
    private static TrackFeederBE feederAt(MinecraftServer server, FeederPoint point) {
        return loadedBlockEntity(server, point.blockEntityDimension,
            point.blockEntityPos) instanceof TrackFeederBE be ? be : null;
    }

    private static SectionInsulatorBE insulatorAt(MinecraftServer server, InsulatorPoint point) {
        return loadedBlockEntity(server, point.blockEntityDimension,
            point.blockEntityPos) instanceof SectionInsulatorBE be ? be : null;
    }

    private static BlockEntity loadedBlockEntity(
        MinecraftServer server, ResourceKey<Level> dimension, BlockPos position) {
        // Points without a dimension or position are treated as missing, and chunks that are not
        // loaded are never accessed.
        if (dimension == null || position == null) {
            return null;
        }
        ServerLevel level = server.getLevel(dimension);
        if (level == null || !level.isLoaded(position)) {
            return null;
        }
        return level.getBlockEntity(position);
    }

    /**
     * One rail state per train for a tick, with its summed flow and the tick it describes;
     * fillRail copies state and flow into the snapshot.
     */
    public record TrainFact(int state, int flow, long tick) {
        public static final int NO_COLLECTORS = 0;
        public static final int UNPOWERED = 1;
        public static final int LIVE_IDLE = 2;
        public static final int CHARGING = 3;
        public static final int GIVING = 4;
        /** A shoe rests over a gap in the rail. */
        public static final int IN_GAP = 5;
    }

    /**
     * Collects one carriage's shoes for the current tick; runLayout fills in stores, ledger and
     * inGap before the results are applied.
     */
    private static final class Car {
        final ServerLevel level;
        final CarriageContraptionEntity entity;
        final Train train;
        final List<double[]> shoes = new ArrayList<>();
        /** Stores of the live contraption; null when no shoe is on powered rail. */
        ContraptionFeStores stores;
        /**
         * Always set in runLayout before use, to the stores' ledger or to an empty one when stores
         * is null.
         */
        TrainBankLedger ledger;
        /** A shoe rested over a gap this tick. */
        boolean inGap;

        Car(ServerLevel level, CarriageContraptionEntity entity, Train train) {
            this.level = level;
            this.entity = entity;
            this.train = train;
        }
    }
}
