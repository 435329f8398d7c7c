/*
 * Runs a server-side controller block with three input ports and three output ports, each wired to
 * grid terminals. Every tick it pulls from generators on its inputs and takes pushes through its
 * terminal handles into a bounded bus, and counts the banks on those inputs. It then gathers the
 * loads, boards, stores and burst generators on its outputs and asks BatteryControllerPlan how
 * much each output gets. It serves the outputs by priority, answers the distribution units, and
 * charges stores and then banks from what is left. The per-tick collections are cleared at the top
 * of tick() and filled in a fixed order, so each later step reads what earlier steps found.
 * Settings and readouts are saved to NBT and resent to clients in the update tag, where client
 * getters read synced copies, while chart history goes to subscribed players as packets.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.gui.battery.BatteryHistory;
import com.alsator.network.BatteryControllerHistoryPacket;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryControllerPlan.Reason;
import com.alsator.power.BatteryControllerPorts;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.BurstRelief;
import com.alsator.power.FeAttachment;
import com.alsator.power.FeBandSettings;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeBurstSource;
import com.alsator.power.FeChargePolicy;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeExportReport;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeHoldBook;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagerView;
import com.alsator.power.FeNodeRole;
import com.alsator.power.FePriority;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserve;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeServePolicy;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeSupplyOutlook;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.IFeConsumer;
import com.alsator.power.ReserveProjection;
import com.alsator.power.ReserveWords;
import com.alsator.power.StarterPort;
import com.alsator.power.SupplyForecast;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Battery Controller: pulls energy from its input ports into a transit bus and serves its output ports from that bus by
 * priority, drawing on and recharging the banks wired to its inputs. Live numbers show in the goggle tooltip and its screen.
 */
public class BatteryControllerBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, IHaveGoggleInformation {

    /** Max wires a single port can carry. */
    public static final int MAX_LINKS_PER_PORT = 3;

    /** One wire on a port: the terminal it reaches and its tier. */
    public record PortLink(BlockPos to, WireTier tier) {}

    /** Each port's links: three inputs, then three outputs. */
    private final List<List<PortLink>> portLinks = newPortLinks();

    /** FE sitting in the bus right now. */
    private int energy;

    // Output settings, set by the screen.
    private final boolean[] outputEnabled = { true, true, true };
    /**
     * Output settings are indexed by output 0..2, not by port; output o sits on port
     * BatteryControllerPorts.outputPort(o), so none of these arrays may be indexed with a port
     * number.
     */
    private final BatteryOutputMode[] outputMode = { BatteryOutputMode.DIRECT,
        BatteryOutputMode.DIRECT, BatteryOutputMode.DIRECT };
    /**
     * Only used in LIMIT mode, where the cap becomes min(ceiling, limit) for store charging and
     * burst relief; the setter clamps it to 0..portRate() but loading only floors it at zero.
     */
    private final int[] outputLimit = new int[3];
    /**
     * Handed to the plan as each output's floor; both the setter and the loader clamp it to 0..95.
     */
    private final int[] outputFloorPct = new int[3];
    private final FePriority[] outputPriority = { FePriority.NORMAL, FePriority.NORMAL, FePriority.NORMAL };
    /**
     * Fed into the plan each tick and then overwritten with the plan's held answer, so it carries
     * a decision from one tick into the next; it is also saved.
     */
    private final boolean[] outputHeld = new boolean[3];

    /** Whether each input can pull. */
    private final boolean[] inputEnabled = { true, true, true };

    // Per-port readouts, refreshed each tick.
    private final int[] inputFlow = new int[3];
    /**
     * These readouts are rewritten every tick and saved to NBT, which is how the client screen and
     * the tooltip get them.
     */
    private final int[] outputFlow = new int[3];
    private final int[] outputDemand = new int[3];
    private final int[] outputCeiling = new int[3];
    private final int[] outputDevices = new int[3];
    /**
     * Stays null until the first tick; outputReason(o) reports IDLE in that case rather than null.
     */
    private final Reason[] outputReason = new Reason[3];
    /**
     * Number of banks counted on each input after deduplication by storage object, device position
     * and pool key.
     */
    private final int[] inputTanks = new int[3];
    /**
     * Number of generators (non-bank sources) found on each input, whether or not anything could
     * be pulled from them.
     */
    private final int[] inputSources = new int[3];
    /** Whether each input reaches a stud that is linked to a distribution unit. */
    private final boolean[] inputPanelWired = new boolean[3];
    /**
     * Number of distribution units claimed on each output this tick.
     */
    private final int[] outputPanels = new int[3];

    /** The grids reached from each port this tick. */
    private final List<List<FeWireNetwork>> networksByPort = newPortNetworkLists();
    /**
     * FE moved through the banks and stores found on each input this tick, drained or charged;
     * added to that input's throughput report.
     */
    private final int[] reserveMoveByPort = new int[3];
    /** The input port each bank was found on. */
    private final Map<Long, Integer> tankPort = new HashMap<>();
    /**
     * Sum of the critical demand declared by the boards on each output.
     */
    private final int[] outputCriticalDemand = new int[3];
    /**
     * Per-output board figures from answerBoards: each board's answer is spread back over the
     * outputs it sits on and summed here.
     */
    private final int[] outputBoardAsked = new int[3];
    private final int[] outputBoardGranted = new int[3];
    private final FeBoardDeal.Reason[] outputBoardReason = new FeBoardDeal.Reason[3];
    /**
     * Computed after serving and read by next tick's output manager views, so it always lags one
     * tick.
     */
    private final int[] outputBurstRelief = new int[3];
    /** Burst generators found on each output's grids. */
    private final List<List<FeGridNode>> burstsByOutput = newNodeLists(3);
    /** Burst consumers among the output loads; they are served last. */
    private final Set<Long> burstLoads = new HashSet<>();
    /**
     * Each output load's cost from costOf for this tick; reused by burst relief, board caps and
     * the outlook.
     */
    private final Map<Long, Integer> costByNode = new HashMap<>();
    /** Storage blocks among the output loads. */
    private final Set<Long> outputTanks = new HashSet<>();
    /**
     * FE pulled from burst generators on each output this tick; it counts against that output's
     * ceiling and its store room.
     */
    private final int[] outputBurstIn = new int[3];
    /** Starter stores found on each of the six ports. */
    private final List<List<FeGridNode>> storesByPort = newNodeLists(6);
    /** Distribution units among the output loads, each to its node and back. */
    private final Map<PowerDistributionUnitBE, FeGridNode> boardNodes = new IdentityHashMap<>();
    /**
     * Reverse lookup of boardNodes by node key, used to credit node flows to the board that owns
     * them.
     */
    private final Map<Long, PowerDistributionUnitBE> boardOfNode = new HashMap<>();
    /**
     * Store charging sent through each output this tick, including what went into boards' nodes
     * for their stores.
     */
    private final int[] outputStoreFlow = new int[3];
    /**
     * Store charging sent through each input port this tick, kept under that input's ceiling.
     */
    private final int[] inputStoreFlow = new int[3];
    /** The most each input's wiring can hand over this tick. */
    private final int[] inputCeiling = new int[3];
    /**
     * Indexed by port 0..5 (inputs first), unlike the per-output arrays beside it.
     */
    private final int[] portStoreCount = new int[6];

    // Totals across every store reached, previous tick.
    private int storeCount;
    /**
     * Stored, capacity, charged and ask are summed with FeRates.plus over port stores and each
     * board's stores, once per board.
     */
    private int storeStored;
    private int storeCapacity;
    private int storeCharged;
    private int storeAsk;

    /**
     * Starts with no trace, so the tooltip skips its outlook lines until the first projection
     * exists.
     */
    private ReserveProjection.Result outlook = ReserveProjection.Result.NONE;
    private final List<List<FeForecastingSource>> forecastByInput = newForecastLists();
    /**
     * MIN_VALUE forces a projection on the first tick.
     */
    private long outlookTick = Long.MIN_VALUE;
    /** Hash of the outlook, so the readout sync notices when it changes. */
    private int outlookHash;
    /**
     * Minimum gap between projections; between refreshes the milestones are shifted by the
     * outlook's age.
     */
    private static final int OUTLOOK_INTERVAL_TICKS = 40;

    // Client copies of values the server computes.
    private int syncedHealthyPct = 60;
    /**
     * Defaults match the fallbacks of rideTicks() and chargeClaimPct() until a synced tag arrives.
     */
    private int syncedRideTicks = 1200;
    private int syncedClaimPct = 60;
    /**
     * Store budget from the last chargeStores call, kept for the screen.
     */
    private int lastStoreBudget;
    private int lastAbsorbed;
    /**
     * Bank draw and charge of the last finished tick, copied from reserveDrawn and reserveCharged
     * just before those reset.
     */
    private int bankDrawn;
    private int bankFilled;

    /**
     * Serve policy handed to the grid solver: the default, except that burst consumers are forced
     * into the lowest tier so everything else is served first.
     */
    private final FeServePolicy servePolicy = new FeServePolicy() {

        // The last FePriority ordinal is the lowest tier; every other node keeps the default tier.
        @Override
        public int tierOrdinalOf(FeGridNode node) {
            // Burst consumers always fall into the lowest tier.
            return burstLoads.contains(node.nodeKey()) ? FePriority.values().length - 1
                : FeServePolicy.DEFAULT.tierOrdinalOf(node);
        }

        @Override
        public void markShed(FeGridNode node, boolean shed) {
            // Shedding itself is left to the default policy.
            FeServePolicy.DEFAULT.markShed(node, shed);
        }
    };

    /** Reserve holds asked for by boards upstream. */
    private final FeHoldBook holdBook = new FeHoldBook();
    /**
     * Client copies of the hold target, filled from the saved HoldFe and HoldPct values.
     */
    private int syncedHoldFe, syncedHoldPct;
    /**
     * Default of 10 until the first sync carries the configured floor.
     */
    private int syncedConfiguredFloorPct = 10;

    /**
     * Tracks the critical want over time; its want() sizes the band and is saved together with its
     * since() time.
     */
    private final FeReserveBand.WantPeak bandWant = new FeReserveBand.WantPeak();
    /**
     * Client copy of bandWant.want().
     */
    private int syncedBandWant;

    /** The operator's band, or null for the server default. */
    @Nullable
    private FeBandSettings bandSettings;
    /**
     * Client copy of the band settings in effect, custom or default.
     */
    @Nullable
    private FeBandSettings syncedBandSettings;
    /**
     * Whether the server holds an operator band, as last synced.
     */
    private boolean syncedBandCustom;
    /**
     * Client copy of reserveDischargeRate(); zero means bandFullRate() falls back to computing it.
     */
    private int syncedFullRate;

    /**
     * Latest reserve assessment, handed to boards and saved; NONE until the first tick.
     */
    private FeReserveReport reserveState = FeReserveReport.NONE;
    /**
     * Stored FE over the banks counted on the inputs this tick, with negative readings clamped to
     * zero.
     */
    private int reserveEnergy;
    private int reserveCapacity;
    /**
     * This tick's intake: pulled FE plus pushed FE plus FE drawn from output burst generators.
     */
    private int generation;
    /**
     * Sum of what the outputs were served this tick, not counting store charging.
     */
    private int totalDelivered;

    // Energy pushed in through the terminal inputs.
    private final int[] pushedInputAccumulator = new int[3];
    /**
     * Last tick's pushes per input, moved from the accumulator at the start of tick().
     */
    private final int[] pushedInput = new int[3];
    /**
     * FE pushed into each input during the game time in pushTick; refill() resets it when the time
     * moves on.
     */
    private final int[] pushSpent = new int[3];
    private final long[] pushTick = new long[3];
    /**
     * FE pulled per input, valid only while pulledTick equals the current game time.
     */
    private final int[] pulledNow = new int[3];
    private long pulledTick = Long.MIN_VALUE;
    /**
     * FE pulled from burst sources per input; left out of spare generation and out of the supply
     * forecast.
     */
    private final int[] inputBurstFlow = new int[3];

    /**
     * Per board position: what this tick's answer could give, capped at the board's total offered
     * share.
     */
    private final Map<Long, Integer> boardCouldGive = new HashMap<>();
    /**
     * Per board position: FE actually delivered into that board's nodes this tick, summed over
     * outputs.
     */
    private final Map<Long, Integer> boardDelivered = new HashMap<>();
    /**
     * A shed call keeps the terminal inputs closed for this many ticks after the call.
     */
    private static final int SHED_GRACE_TICKS = 10;

    /**
     * Starting point for managedPriority() when no tier was chosen, and the answer outright once
     * one was.
     */
    private FePriority upstreamTier = FePriority.DEFAULT;
    private boolean upstreamTierChosen;
    /**
     * FORCE_OFF closes the terminal inputs and zeroes the rated draw.
     */
    private FeLock upstreamLock = FeLock.NONE;
    /**
     * Last game tick of a managed shed; MIN_VALUE means not shed.
     */
    private long managedShedUntil = Long.MIN_VALUE;

    // Bank movement this tick, and the smoothed net rate.
    private int reserveDrawn;
    /**
     * These two accumulate across a tick (output grants, store top-ups, leftovers) and are reset
     * at its end.
     */
    private int reserveCharged;
    /**
     * FE per tick set aside from the bus to refill the banks; zero while an upstream board holds
     * charging.
     */
    private int chargeClaim;
    /**
     * Smoothed net bank rate as a float; reserveRate is its rounded integer.
     */
    private float reserveRateFiltered;
    private int reserveRate;

    /** Net FE moved per grid node this tick: positive into it, negative out of it. */
    private final Map<Long, Integer> portFlowByNode = new HashMap<>();
    /**
     * For each grid, the position of the first link that reached it this tick; it anchors that
     * grid's flow report.
     */
    private final Map<FeWireNetwork, Long> anchorByGrid = new IdentityHashMap<>();
    /** How much the stores may still draw from the banks this tick. */
    private int storeBankLeft;

    /**
     * Only pushTick needs setup; every other field starts at its declared value.
     */
    public BatteryControllerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Starting at MIN_VALUE makes the first receive on each input reset its pushed count.
        Arrays.fill(pushTick, Long.MIN_VALUE);
    }

    /**
     * Six empty lists, one per port, each sized for MAX_LINKS_PER_PORT.
     */
    private static List<List<PortLink>> newPortLinks() {
        List<List<PortLink>> l = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) l.add(new ArrayList<>(MAX_LINKS_PER_PORT));
        return l;
    }

    /**
     * One small list per port; called with 3 for outputs and 6 for all ports.
     */
    private static List<List<FeGridNode>> newNodeLists(int portCount) {
        List<List<FeGridNode>> all = new ArrayList<>(portCount);
        for (int i = 0; i < portCount; i++) all.add(new ArrayList<>(1));
        return all;
    }

    /**
     * One list of forecasting sources per input, refilled each tick.
     */
    private static List<List<FeForecastingSource>> newForecastLists() {
        List<List<FeForecastingSource>> all = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) all.add(new ArrayList<>());
        return all;
    }

    /**
     * Server tick: pull from the inputs, plan and serve the outputs by priority, answer the boards, charge the stores and
     * banks, then refresh the readouts.
     */
    public void tick() {
        // Only the server runs the tick; the client shows what the update tag carried.
        if (level == null || level.isClientSide()) return;
        // A smaller configured bus must not leave the buffer above it.
        if (energy > busCapacity()) energy = busCapacity();
        // Links are pruned before any port walk, so no grid is reached through a wire whose
        // terminal no longer links back.
        pruneLinks();
        long now = level.getGameTime();
        int pulled = 0;
        int cachedReserve = 0;
        int cachedCapacity = 0;
        // Banks found on the inputs; later drained to cover grants and stores and charged with
        // leftovers.
        List<FeGridNode> banks = new ArrayList<>();
        Set<Long> seenTanks = new HashSet<>();
        Set<BlockPos> seenPositions = new HashSet<>();
        // Identity-based, so the same storage object reached through two members is counted once
        // regardless of its equals.
        Set<IEnergyStorage> seenStorage = Collections.newSetFromMap(new IdentityHashMap<>());
        // Boards drawn from on the inputs; each gets this tick's reserve report after the
        // assessment.
        List<PowerDistributionUnitBE> pulledBoards = new ArrayList<>(1);
        // Every per-tick collection is emptied here; later steps assume they hold only this tick's
        // findings.
        for (List<FeWireNetwork> nets : networksByPort) nets.clear();
        Arrays.fill(reserveMoveByPort, 0);
        tankPort.clear();
        portFlowByNode.clear();
        anchorByGrid.clear();
        for (List<FeGridNode> l : burstsByOutput) l.clear();
        burstLoads.clear();
        costByNode.clear();
        outputTanks.clear();
        Arrays.fill(outputBurstIn, 0);
        for (List<FeGridNode> l : storesByPort) l.clear();
        boardNodes.clear();
        boardOfNode.clear();
        Arrays.fill(outputStoreFlow, 0);
        Arrays.fill(inputStoreFlow, 0);
        // Marks pulledNow as this game time's, so terminal receives later in the same tick
        // subtract what was pulled.
        pulledTick = now;

        // Inputs: count the banks, pull from the sources up to each port's ceiling and the bus room.
        for (int i = 0; i < 3; i++) {
            // Readouts are zeroed even for a disabled input, so a switched-off input reports
            // nothing.
            inputFlow[i] = 0;
            pulledNow[i] = 0;
            inputBurstFlow[i] = 0;
            inputTanks[i] = 0;
            inputSources[i] = 0;
            inputPanelWired[i] = false;
            forecastByInput.get(i).clear();
            // A disabled input lists no grids, so nothing on it is pulled, counted, reported or
            // charged.
            if (!inputEnabled[i]) continue;
            List<PortGrid> inputGrids = portGrids(i);
            // The smaller of the wire ceiling and the summed cable ceiling: wires allowing 4000
            // over grids whose cables allow 2500 give 2500.
            int inCeiling = Math.min(portCeiling(i), conduitCeilingOf(inputGrids));
            inputCeiling[i] = inCeiling;
            for (PortGrid pg : inputGrids) {
                FeWireNetwork grid = pg.network();
                // Each grid reached is marked as managed and given the input-side view: bank
                // energy, capacity, last tick's total burst relief, and whether stores are funded.
                grid.markPduManaged(now);
                grid.noteManagerView(
                    FeManagerView
                        .input(reserveEnergy, reserveCapacity, totalBurstRelief())
                        .withStoresFunded(!upstreamHoldsCharging()),
                    now);
                networksByPort.get(i)
                    .add(grid);
                // putIfAbsent keeps the first port's anchor when several ports reach the same
                // grid.
                anchorByGrid.putIfAbsent(grid, pg.anchorKey());
                for (FeGridMember m : grid.servedMembers()) {
                    IEnergyStorage s = m.attachedStorage();
                    if (s == null) continue;
                    FeNodeRole role = FeNodeRole.of(s, m.transferRate());
                    // Starter ports that are not acting as generators are stores to charge, not
                    // banks or sources.
                    if (s instanceof StarterPort.View && role.kind() != FeNodeRole.Kind.GENERATOR) {
                        noteStore(i, m, s, seenStorage, seenPositions);
                        continue;
                    }
                    boolean bank = role.kind() == FeNodeRole.Kind.STORAGE;
                    // Only banks and generators count on an input; loads there are ignored.
                    if (!(bank || role.kind() == FeNodeRole.Kind.GENERATOR)) continue;
                    // A member is skipped once its storage object or its device position has been
                    // seen, and the controller's own position is never counted.
                    if (!seenStorage.add(s)) continue;
                    BlockPos mp = devicePosOf(m);
                    if (mp == null || worldPosition.equals(mp)) continue;
                    if (!seenPositions.add(mp.immutable())) continue;
                    if (bank) {
                        if (s instanceof FeReserve rs) {
                            long tankKey = rs.reservePoolKey();
                            // Banks sharing a pool key are counted once; MIN_VALUE means no pool,
                            // so such banks are never merged.
                            if (tankKey != Long.MIN_VALUE && !seenTanks.add(tankKey)) {
                                continue; // a bank already counted through another stud
                            }
                        }
                        cachedReserve = FeRates.plus(cachedReserve, Math.max(0, s.getEnergyStored()));
                        cachedCapacity = FeRates.plus(cachedCapacity, Math.max(0, s.getMaxEnergyStored()));
                        inputTanks[i]++;
                        banks.add(m);
                        // Records which input found the bank, so later bank movement shows on that
                        // port's throughput.
                        tankPort.put(m.nodeKey(), i);
                        continue;
                    }
                    // Past this point the member is a generator: it counts as a source and is
                    // pulled from.
                    inputSources[i]++;
                    BlockEntity be = level.getBlockEntity(mp);
                    // Non-relaying forecasting sources feed this input's supply forecast.
                    if (be instanceof FeForecastingSource fs && !fs.relays()) {
                        forecastByInput.get(i)
                            .add(fs);
                    }
                    // Bus room subtracts the running total of this loop, so the bus cannot pass
                    // busCapacity().
                    int spaceLeft = Math.max(0, busCapacity() - energy - pulled);
                    // Pushes only count if made during this same game time.
                    int portSpent = pushTick[i] == now ? pushSpent[i] : 0;
                    int inputRoom = Math.max(0, inCeiling - inputFlow[i] - portSpent);
                    // The take is the smallest of source rate, port room and bus room: rate 1000,
                    // ceiling 4000 with 3500 already pulled and nothing pushed leaves 500; with
                    // 10000 of bus room the take is 500.
                    int take = Math.min(Math.min(m.transferRate(), inputRoom), spaceLeft);
                    // A distribution unit on an input is drawn through its board channel; its
                    // export report caps the take first and is recorded for the hold checks.
                    PowerDistributionUnitBE boardOnThat = (be instanceof PowerDistributionUnitBE pdu ? pdu : null);
                    if (boardOnThat != null) {
                        FeExportReport report = boardOnThat.exportReport();
                        acceptExportReport(report);
                        take = report.capped(take);
                    }
                    if (take <= 0) continue;
                    int pl = (boardOnThat != null ? boardOnThat.extractForBoard(take, false)
                        : s.extractEnergy(take, false));
                    if (pl > 0) {
                        pulled += pl;
                        inputFlow[i] += pl;
                        pulledNow[i] = inputFlow[i];
                        if (be instanceof FeBurstSource) inputBurstFlow[i] += pl;
                        if (boardOnThat != null) {
                            // The board learns how much this controller drew and is remembered so
                            // it gets this tick's reserve report.
                            boardOnThat.noteControllerDraw(worldPosition, pl);
                            if (!pulledBoards.contains(boardOnThat)) pulledBoards.add(boardOnThat);
                        }
                        // Negative because energy left that node; the per-node map is reported to
                        // the grids at the end of the tick.
                        portFlowByNode.merge(m.nodeKey(), -pl, Integer::sum);
                    }
                }
            }
        }
        // Pulls enter the bus once, after the loop.
        energy += pulled;
        // Fold in what the terminal inputs received since the last tick.
        int pushedTotalSum = 0;
        // Pushed FE already entered the bus when it was received, so here it only moves into the
        // readouts and generation.
        for (int i = 0; i < 3; i++) {
            pushedInput[i] = pushedInputAccumulator[i];
            pushedInputAccumulator[i] = 0;
            pushedTotalSum += pushedInput[i];
            if (pushedInput[i] > 0) inputFlow[i] += pushedInput[i];
        }
        // Generation counts all intake except output burst draws, which are added a few steps
        // later.
        generation = pulled + pushedTotalSum;
        reserveEnergy = cachedReserve;
        reserveCapacity = cachedCapacity;
        // Runs only after the inputs are tallied, because it looks only at inputs that found no
        // source, bank or flow.
        findStrayPanelInputs();

        // Outputs: collect each output's loads, boards and demand for the plan.
        List<List<FeGridNode>> nodesByOutput = new ArrayList<>(3);
        List<List<PowerDistributionUnitBE>> boardsByOutput = new ArrayList<>(3);
        List<BatteryControllerPlan.Output> outCtx = new ArrayList<>(3);
        Set<Long> boardKeys = new HashSet<>();
        // Boards already reached through an input are not served back from an output.
        Set<BlockPos> inputPositions = new HashSet<>(seenPositions);
        for (int i = 0; i < 3; i++) {
            int outPort = BatteryControllerPorts.outputPort(i);
            List<FeGridNode> loads = new ArrayList<>();
            List<PowerDistributionUnitBE> claimedBoards = new ArrayList<>(1);
            Set<BlockPos> claimed = new HashSet<>(1);
            int sum = 0;
            int critSum = 0;
            // One view per output: bank level, whether an upstream board holds charging, and last
            // tick's burst relief for this output.
            FeManagerView outView = FeManagerView
                .output(cachedReserve, cachedCapacity, upstreamHoldsCharging(), outputBurstRelief[i])
                .withStoresFunded(!upstreamHoldsCharging());
            List<PortGrid> outGrids = portGrids(outPort);
            for (PortGrid pg : outGrids) {
                FeWireNetwork grid = pg.network();
                grid.markPduManaged(now);
                grid.noteManagerView(outView, now);
                networksByPort.get(outPort)
                    .add(grid);
                anchorByGrid.putIfAbsent(grid, pg.anchorKey());
                for (FeGridMember m : grid.servedMembers()) {
                    IEnergyStorage s = m.attachedStorage();
                    if (s == null) continue;
                    FeNodeRole.Kind kind = FeNodeRole.of(s, m.transferRate()).kind();
                    // Generators on an output are burst sources to draw from, not loads.
                    if (kind == FeNodeRole.Kind.GENERATOR) {
                        noteOutputBurst(i, m, s, seenStorage, seenPositions);
                        continue;
                    }
                    if (s instanceof StarterPort.View) {
                        noteStore(outPort, m, s, seenStorage, seenPositions);
                        continue;
                    }
                    // Only loads and banks are served; other roles on the output grid are ignored.
                    if (kind != FeNodeRole.Kind.LOAD && kind != FeNodeRole.Kind.STORAGE) continue;
                    if (!seenStorage.add(s)) continue;
                    BlockPos mp = devicePosOf(m);
                    if (mp == null || worldPosition.equals(mp)) continue;
                    BlockEntity be = level.getBlockEntity(mp);
                    // Boards are deduplicated per output, so one board may be served from several
                    // outputs but never if reached from an input; every other device is
                    // deduplicated across the whole controller.
                    if (be instanceof PowerDistributionUnitBE) {
                        if (inputPositions.contains(mp) || !claimed.add(mp.immutable())) continue;
                    } else if (!seenPositions.add(mp.immutable())) continue;
                    seenPositions.add(mp.immutable());
                    loads.add(m);
                    if (be instanceof PowerDistributionUnitBE pdu) {
                        claimedBoards.add(pdu);
                        boardKeys.add(m.nodeKey());
                        boardNodes.put(pdu, m);
                        boardOfNode.put(m.nodeKey(), pdu);
                        // A board's declared critical demand is added, floored at zero.
                        critSum += Math.max(0, pdu.declaredCriticalDemandFePerTick());
                    }
                    if (be instanceof FeBurstSource) burstLoads.add(m.nodeKey());
                    // Banks on an output are loads to fill; they are noted so burst relief treats
                    // them like burst consumers.
                    if (kind == FeNodeRole.Kind.STORAGE) outputTanks.add(m.nodeKey());
                    // Each load's cost is both summed into the output's demand and kept per node
                    // for later steps.
                    int cost = costOf(m, s, be);
                    costByNode.put(m.nodeKey(), cost);
                    sum += cost;
                }
            }
            nodesByOutput.add(loads);
            boardsByOutput.add(claimedBoards);
            outputDemand[i] = sum;
            outputDevices[i] = loads.size();
            // Stored before drawOutputBursts, which reads outputCeiling to bound each output's
            // burst intake.
            outputCeiling[i] = Math.min(portCeiling(outPort), conduitCeilingOf(outGrids));
            outputPanels[i] = claimedBoards.size();
            outputCriticalDemand[i] = critSum;

            // The plan input for this output: wired, enabled, mode, summed cost, ceiling, limit,
            // floor, priority, last held flag, whether boards sit on it, and their critical
            // demand.
            outCtx.add(
                new BatteryControllerPlan.Output(
                    !portLinks.get(outPort).isEmpty(),
                    outputEnabled[i],
                    outputMode[i],
                    sum,
                    outputCeiling[i],
                    outputLimit[i],
                    outputFloorPct[i],
                    outputPriority[i],
                    outputHeld[i],
                    !claimedBoards.isEmpty(),
                    critSum));
        }

        // Burst generators on the outputs feed the bus like any intake.
        int burstIn = drawOutputBursts();
        energy += burstIn;
        generation += burstIn;

        // The outputs' critical need for this tick, which also feeds the band's want tracker.
        int criticalWant = BatteryControllerPlan.criticalWant(outCtx);
        bandWant.update(criticalWant, now);
        // The assessment sees bank level, generation, the smoothed rate, a discharge cap no larger
        // than stored energy, the wired output ceiling (at least 1), the band with any hold
        // target, ride time, the previous stance and the critical want.
        reserveState = FeReserveBand.assess(
            worldPosition.asLong(),
            new FeReserveBand.Params(
                cachedReserve,
                cachedCapacity,
                generation,
                reserveRate,
                Math.min(reserveDischargeRate(), cachedReserve),
                Math.max(1, BatteryControllerPlan.wiredCeiling(outCtx)),
                effectiveBand(),
                rideTicks(),
                reserveState.stance(),
                criticalWant));
        // What the banks may cover: the larger of sustained and critical draw, never more than
        // they hold.
        int reserveCover = Math.min(Math.max(reserveState.sustainedDraw(), reserveState.criticalDraw()), cachedReserve);
        // Spare generation leaves out burst intake from outputs and inputs, so bursts never count
        // toward the bank charge claim.
        int spareGeneration = Math.max(0, generation - burstIn - inputBurstTotal());
        // The claim is the smaller of what the bus can spare after the cover and critical want,
        // and what the charge policy asks from spare generation, bank level, band and headroom.
        chargeClaim = Math.min(
            FeChargePolicy.claimable(energy, reserveCover, criticalWant),
            FeChargePolicy.claim(spareGeneration, reservePct(), cachedCapacity, sizedBand(), chargeClaimPct(),
                chargeHeadroom(banks)));
        if (upstreamHoldsCharging()) chargeClaim = 0;
        reserveState = reserveState.withChargeClaim(chargeClaim);
        // The strongest live upstream report that holds charging limits the stance and allowance
        // passed on.
        FeExportReport holding = firstHoldingReport();
        if (holding != null) reserveState = reserveState.limitedBy(holding.stance(), holding.allowance());
        // Boards on the outputs get the report; boards pulled from on the inputs are told it as
        // the downstream reserve.
        for (List<PowerDistributionUnitBE> group : boardsByOutput) {
            for (PowerDistributionUnitBE b : group) b.acceptReserveReport(reserveState);
        }
        for (PowerDistributionUnitBE b : pulledBoards) b.noteDownstreamReserve(reserveState);
        answerPushingPanels();

        // The plan's budget is bus energy plus bank spend minus the claim, floored at zero: bus
        // 1000, spend 500, claim 300 give 1200.
        int reserveSpend = Math.min(Math.max(reserveState.sustainedDraw(), reserveState.criticalDraw()), cachedReserve);
        BatteryControllerPlan.Plan plan = BatteryControllerPlan.plan(
            outCtx,
            generation,
            Math.max(0, energy + reserveSpend - chargeClaim),
            reservePct(),
            chargeClaim);
        int delivered = 0;
        for (int i = 0; i < 3; i++) {
            BatteryControllerPlan.Grant grant = plan.grants()
                .get(i);
            outputReason[i] = grant.reason();
            outputHeld[i] = grant.held();
            outputFlow[i] = 0;
            // An ungranted output sheds its loads only when its reason withholds; otherwise they
            // are left unshed.
            if (grant.granted() <= 0) {
                markShed(nodesByOutput.get(i), grant.reason().isWithheld());
                continue;
            }
            // Banks cover only the gap: an 800 grant with 300 in the bus drains up to 500.
            if (energy < grant.granted()) {
                int drawn = drainReserve(banks, grant.granted() - energy);
                energy += drawn;
                reserveDrawn += drawn;
            }
            markShed(nodesByOutput.get(i), false);
            // Serving is capped at what the bus holds, since the banks may have given less than
            // asked.
            int served = serveOutput(nodesByOutput.get(i), Math.min(grant.granted(), energy), i);
            energy -= served;
            outputFlow[i] = served;
            delivered += served;
        }
        totalDelivered = delivered;
        // Boards are answered after serving so their delivered flows are already in
        // portFlowByNode; the held flag is set by a holding report or an upstream hold.
        answerBoards(boardsByOutput, nodesByOutput, boardKeys, outCtx, plan,
            holding != null || upstreamHoldsCharging(), now);
        // Relief is worked out after serving and read by next tick's output views.
        for (int i = 0; i < 3; i++) outputBurstRelief[i] = burstReliefOf(i, nodesByOutput.get(i));

        // Stores are funded only when no upstream report or hold stops charging.
        boolean storesFunded = holding == null && !upstreamHoldsCharging();
        boolean anyShort = false;
        // True when any output's grant falls short of its need, as judged by
        // ReserveProjection.shortOf.
        for (int i = 0; i < 3; i++) anyShort |= ReserveProjection.shortOf(plan.grants()
            .get(i), outCtx.get(i));
        // Stores may take from the banks only the bank spend the outputs left unused.
        chargeStores(banks, Math.max(0, reserveSpend - reserveDrawn), anyShort, storesFunded, boardsByOutput, now);

        // Whatever is left in the bus tops up the banks.
        lastAbsorbed = 0;
        if (energy > 0 && !banks.isEmpty()) {
            // Leftover bus energy charges the banks, at most reserveChargeRate() per tick.
            int charged = chargeReserve(banks, Math.min(energy, reserveChargeRate()));
            energy -= charged;
            reserveCharged += charged;
            lastAbsorbed = charged;
        }

        // Refreshes on the first tick, every OUTLOOK_INTERVAL_TICKS after, or when game time went
        // backwards.
        if (outlookTick == Long.MIN_VALUE || now - outlookTick >= OUTLOOK_INTERVAL_TICKS || now < outlookTick) {
            outlookTick = now;
            refreshOutlook(outCtx, nodesByOutput, boardKeys, spareGeneration, storesFunded, holding);
        }
        // Both run every tick against the cached outlook, shifting its milestones by its age.
        tellBoardsTheOutlook(boardsByOutput, plan, outCtx, now);
        tellBanksTheOutlook(banks, now);

        // Reports input and output throughput and then per-node flows to every grid reached.
        reportPortThroughput(now);

        int instantRate = reserveCharged - reserveDrawn;
        // Exponential filter, three quarters old and one quarter new: from 0 with 100 charged it
        // reads 25, then with nothing moved 18.75, shown as 19.
        reserveRateFiltered = reserveRateFiltered * 0.75f + instantRate * 0.25f;
        // The 0.001 nudge keeps a value a hair above a whole number from rounding one step further
        // away from zero.
        reserveRate = reserveRateFiltered > 0f
            ? (int) Math.ceil(reserveRateFiltered - 0.001f)
            : reserveRateFiltered < 0f ? (int) Math.floor(reserveRateFiltered + 0.001f) : 0;
        // Last tick's bank moves are kept for readouts, then the accumulators reset for the next
        // tick.
        bankDrawn = reserveDrawn;
        bankFilled = reserveCharged;
        reserveDrawn = 0;
        reserveCharged = 0;
        recordHistory();

        // Runs last, so the signature covers everything this tick computed.
        syncIfDue();
    }

    /** Flags inputs that reach nothing but studs linked to distribution units. */
    private void findStrayPanelInputs() {
        // Only enabled inputs that found no source, bank or flow are checked.
        for (int i = 0; i < 3; i++) {
            if (inputSources[i] > 0 || inputTanks[i] > 0 || inputFlow[i] > 0 || !inputEnabled[i]) continue;
            // The labelled break stops at the first loaded distribution unit linked from a wire
            // terminal on any of the port's grids.
            seen: for (FeWireNetwork grid : networksByPort.get(i)) {
                for (FeGridMember m : grid.servedMembers()) {
                    if (!(m instanceof FeWireTerminal wt)) continue;
                    for (BlockPos l : wt.links()) {
                        // Unloaded link targets are skipped rather than loaded.
                        if (!level.isLoaded(l)) continue;
                        if (level.getBlockEntity(l) instanceof PowerDistributionUnitBE) {
                            inputPanelWired[i] = true;
                            break seen;
                        }
                    }
                }
            }
        }
    }

    /** What a load costs on a run: its declared draw where it has one, capped by what it would accept. */
    private int costOf(FeGridNode node, IEnergyStorage sink, @Nullable BlockEntity entity) {
        // -1 means no declared draw; the first match wins: a board's intake ceiling, a rated block
        // entity, a rated node, then a consumer's active drain.
        int drain = -1;
        if (entity instanceof PowerDistributionUnitBE pdu) drain = Math.max(0, pdu.intakeCeilingFePerTick());
        else if (entity instanceof FeRatedLoad rated) drain = Math.max(0, rated.ratedDrawFePerTick());
        else if (node instanceof FeRatedLoad rated) drain = Math.max(0, rated.ratedDrawFePerTick());
        else if (node instanceof IFeConsumer c) drain = Math.max(0, c.feConsumer().settings().activeDrain());
        // With no declared draw the cost is what the sink would accept at the node's rate,
        // simulated.
        if (drain < 0) return sink.receiveEnergy(node.transferRate(), true);
        // A declared draw of 200 at a sink that would accept 150 costs 150.
        return Math.min(drain, sink.receiveEnergy(node.transferRate(), true));
    }

    /**
     * Burst FE pulled on the inputs this tick, removed from spare generation.
     */
    private int inputBurstTotal() {
        int s = 0;
        for (int x : inputBurstFlow) s = FeRates.plus(s, x);
        return s;
    }

    /**
     * Simulated: sums what each receiving bank would accept at its node rate without moving
     * energy.
     */
    private static int chargeHeadroom(List<FeGridNode> banks) {
        int room = 0;
        for (FeGridNode n : banks) {
            IEnergyStorage s = n.attachedStorage();
            if (s != null && s.canReceive()) room += s.receiveEnergy(n.transferRate(), true);
        }
        return room;
    }

    /**
     * The int argument is game time plus the output index; flows are recorded into portFlowByNode.
     */
    private int serveOutput(List<FeGridNode> nodes, int amount, int output) {
        if (nodes.isEmpty() || amount <= 0) return 0;
        return FeGridSolver
            .serveByPriority(nodes, amount, (int) (level.getGameTime() + output), portFlowByNode, null, servePolicy)
            .delivered();
    }

    /**
     * Only members whose block entity is a burst source are noted on the output.
     */
    private void noteOutputBurst(int output, FeGridMember m, IEnergyStorage s, Set<IEnergyStorage> seenStorage,
        Set<BlockPos> seenPositions) {
        BlockPos mp = devicePosOf(m);
        if (mp == null || worldPosition.equals(mp) || !(level.getBlockEntity(mp) instanceof FeBurstSource)) return;
        // Because && short-circuits, a storage is marked seen even when its position was already
        // taken.
        if (seenStorage.add(s) && seenPositions.add(mp.immutable())) burstsByOutput.get(output)
            .add(m);
    }

    /**
     * Stores are noted by port number 0..5, so input and output stores live in one list set.
     */
    private void noteStore(int port, FeGridMember m, IEnergyStorage s, Set<IEnergyStorage> seenStorage,
        Set<BlockPos> seenPositions) {
        BlockPos mp = devicePosOf(m);
        if (mp == null || worldPosition.equals(mp)) return;
        // Needs both a new storage object and a new position to be listed.
        if (seenStorage.add(s) && seenPositions.add(mp.immutable())) storesByPort.get(port)
            .add(m);
    }

    /** Tallies the stores, then charges them from the store budget within each port's remaining room. */
    private void chargeStores(List<FeGridNode> banks, int bankBudget, boolean anyShort, boolean storesFunded,
        List<List<PowerDistributionUnitBE>> boardsByOutput, long now) {
        // First pass tallies every store on all six ports; each store's ask is its free room
        // capped at 3072.
        int count = 0;
        int stored = 0;
        int capacity = 0;
        int ask = 0;
        for (int p = 0; p < 6; p++) {
            portStoreCount[p] = storesByPort.get(p)
                .size();
            for (FeGridNode n : storesByPort.get(p)) {
                IEnergyStorage s = n.attachedStorage();
                if (s == null) continue;
                count++;
                stored = FeRates.plus(stored, Math.max(0, s.getEnergyStored()));
                capacity = FeRates.plus(capacity, Math.max(0, s.getMaxEnergyStored()));
                ask = FeRates.plus(ask, Math.min(3072, Math.max(0, s.getMaxEnergyStored() - s.getEnergyStored())));
            }
        }
        int charged = 0;
        // Boards reached from several outputs add their store figures once.
        Set<PowerDistributionUnitBE> counted = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<PowerDistributionUnitBE> group : boardsByOutput) {
            for (PowerDistributionUnitBE b : group) {
                if (!counted.add(b)) continue;
                count += b.storeCount();
                stored = FeRates.plus(stored, b.storeStored());
                capacity = FeRates.plus(capacity, b.storeCapacity());
                ask = FeRates.plus(ask, b.storeAskFePerTick());
                charged = FeRates.plus(charged, b.storeCharged());
            }
        }
        storeCount = count;
        storeStored = stored;
        storeCapacity = capacity;
        storeAsk = ask;
        storeCharged = charged;
        // The budget weighs bus energy, the bank allowance, the stance, whether any output is
        // short, and whether stores are funded.
        int budget = ReserveProjection.storeBudget(energy, bankBudget, reserveState.stance(), anyShort, storesFunded);
        lastStoreBudget = budget;
        // With no budget or no ask nothing moves, though the tallies above are still kept.
        if (budget <= 0 || ask <= 0) return;
        int left = budget;
        // The part of the budget the bus cannot cover may come from the banks: a budget of 500
        // with 200 in the bus allows 300 from the banks.
        storeBankLeft = Math.max(0, budget - Math.max(0, energy));
        // Each call's salt is game time offset by the output or input index.
        int salt = (int) now;
        Set<PowerDistributionUnitBE> granted = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int o = 0; o < 3 && left > 0; o++) {
            if (!outputEnabled[o]) continue;
            // Room is what the output still has under its cap after this tick's service and burst
            // intake: ceiling 1000, flow 600, burst 100 leave 300.
            int room = Math.max(0,
                (outputMode[o] == BatteryOutputMode.LIMIT ? Math.min(outputCeiling[o], outputLimit[o])
                    : outputCeiling[o]) - outputFlow[o] - outputBurstIn[o]);
            List<FeGridNode> stores = storesByPort.get(BatteryControllerPorts.outputPort(o));
            // Stores on the output port are served first; the boards on that output then get store
            // grants from what is left.
            if (!stores.isEmpty() && room > 0) {
                int served = serveStores(stores, Math.min(left, room), banks, salt + o);
                left -= served;
                room -= served;
                outputStoreFlow[o] += served;
                storeCharged = FeRates.plus(storeCharged, served);
            }
            for (PowerDistributionUnitBE b : boardsByOutput.get(o)) {
                if (left <= 0 || room <= 0) break;
                // A board granted from an earlier output is skipped, so each board gets at most
                // one grant per tick.
                if (granted.contains(b)) continue;
                int grant = Math.min(b.storeAskFePerTick(), Math.min(left, room));
                if (grant <= 0) continue;
                // The grant stays valid until two ticks ahead, and the FE is sent into the board's
                // node through serveStores.
                b.acceptStoreGrant(grant, now + 2L);
                granted.add(b);
                left -= grant;
                room -= grant;
                FeGridNode node = boardNodes.get(b);
                if (node != null) outputStoreFlow[o] += serveStores(List.of(node), grant, banks, salt + o);
            }
        }
        // Input stores come last, each within its input ceiling less the store flow already sent
        // through that input; their FE also counts toward the port's bank movement.
        for (int p = 0; p < 3 && left > 0; p++) {
            List<FeGridNode> stores = storesByPort.get(p);
            if (!inputEnabled[p] || stores.isEmpty()) continue;
            int served = serveStores(stores, Math.min(left, Math.max(0, inputCeiling[p] - inputStoreFlow[p])), banks,
                salt + p);
            left -= served;
            inputStoreFlow[p] += served;
            reserveMoveByPort[p] += served;
            storeCharged = FeRates.plus(storeCharged, served);
        }
    }

    /** Serves stores from the bus, topping the bus up from the banks within {@link #storeBankLeft}. */
    private int serveStores(List<FeGridNode> stores, int amount, List<FeGridNode> banks, int salt) {
        // Banks top the bus up only by the shortfall and only within storeBankLeft, which shrinks
        // by what they give.
        if (amount <= 0) return 0;
        if (energy < amount && storeBankLeft > 0) {
            int drawn = drainReserve(banks, Math.min(amount - energy, storeBankLeft));
            energy += drawn;
            reserveDrawn += drawn;
            storeBankLeft -= drawn;
        }
        // Gives at most the request and never more than the bus holds.
        int give = Math.min(amount, Math.max(0, energy));
        if (give <= 0) return 0;
        int served = FeGridSolver.serveByPriority(stores, give, salt, portFlowByNode, null, servePolicy).delivered();
        energy -= served;
        return served;
    }

    /** Re-runs the reserve projection, counting boards by what they asked for rather than their intake ceiling. */
    private void refreshOutlook(List<BatteryControllerPlan.Output> outs, List<List<FeGridNode>> nodesByOutput,
        Set<Long> boardKeys, int spareGeneration, boolean storesFunded, @Nullable FeExportReport holding) {
        // Unmanaged outputs keep their plan input; managed ones get a new demand figure.
        List<BatteryControllerPlan.Output> projected = new ArrayList<>(outs.size());
        for (int o = 0; o < outs.size(); o++) {
            BatteryControllerPlan.Output out = outs.get(o);
            if (!out.managed() || o >= nodesByOutput.size()) {
                projected.add(out);
                continue;
            }
            int loads = 0;
            for (FeGridNode n : nodesByOutput.get(o))
                if (!boardKeys.contains(n.nodeKey()))
                    loads = FeRates.plus(loads, Math.max(0, costByNode.getOrDefault(n.nodeKey(), 0)));
            // Demand is non-board load cost plus what the boards asked this tick, capped at the
            // ceiling: loads 300 and boards 500 under a 600 ceiling give 600.
            int demand = Math.min(out.ceiling(), FeRates.plus(loads, outputBoardAsked[o]));
            projected.add(
                new BatteryControllerPlan.Output(out.wired(), out.enabled(), out.mode(), demand, out.ceiling(),
                    out.limit(), out.floorPct(), out.priority(), out.wasHeld(), out.managed(), out.criticalDemand()));
        }
        // The projection runs on bank level, spare generation, the adjusted outputs, band, rates,
        // store room and ask, the supply forecast, and any holding report's stance and allowance.
        outlook = ReserveProjection.project(
            new ReserveProjection.Setup(
                reserveEnergy,
                reserveCapacity,
                spareGeneration,
                projected,
                effectiveBand(),
                rideTicks(),
                reserveDischargeRate(),
                reserveChargeRate(),
                chargeClaimPct(),
                portRate(),
                storesFunded,
                Math.max(0, storeCapacity - storeStored),
                storeAsk,
                supplyForecast(),
                sizedBand(),
                holding == null ? null : holding.stance(),
                holding == null ? 0 : holding.allowance()));
        // Folds trace, milestones and supply into one number that readoutSignature includes, so a
        // changed outlook triggers a sync.
        outlookHash = (Arrays.hashCode(outlook.trace()) * 31 + Arrays.hashCode(outlook.packMilestones())) * 31
            + Arrays.hashCode(outlook.supply());
    }

    private SupplyForecast.Result supplyForecast() {
        SupplyForecast.Builder builder = new SupplyForecast.Builder(3, 36000);
        for (int i = 0; i < 3; i++) {
            if (!inputEnabled[i]) continue;
            // Each enabled input's steady flow leaves out burst flow; its ceiling bounds what the
            // forecast may assume.
            builder.port(i, Math.max(0, inputFlow[i] - inputBurstFlow[i]), inputCeiling[i]);
            for (FeForecastingSource fs : forecastByInput.get(i)) {
                // Sources are SUN when weather-sensitive, else FUEL when they burn fuel, else
                // STEADY; each is asked for its potential through the method reference.
                builder.add(
                    i,
                    fs.weatherSensitive() ? SupplyForecast.Kind.SUN
                        : fs.burnsFuel() ? SupplyForecast.Kind.FUEL : SupplyForecast.Kind.STEADY,
                    fs::potentialFePerTickIn);
            }
        }
        return builder.build();
    }

    /** Passes the settle level and time-to-full to the capacitor banks on the inputs. */
    private void tellBanksTheOutlook(List<FeGridNode> banks, long now) {
        // No banks or no level means nothing to tell.
        if (banks.isEmpty() || level == null) return;
        ReserveProjection.Milestone settle = outlook.first(ReserveProjection.Kind.SETTLES);
        ReserveProjection.Milestone full = outlook.first(ReserveProjection.Kind.FULL);
        // Age of the cached outlook in ticks, clamped to 0..Integer.MAX_VALUE.
        int off = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, now - outlookTick));
        int settlePct = settle == null ? -1 : settle.value();
        // Ticks to full are shifted by that age and kept at least 1: FULL at 300 seen 25 ticks ago
        // gives 275; -1 means no such milestone.
        int fullInTicks = full == null ? -1 : Math.max(1, full.tick() - off);
        for (FeGridNode node : banks) {
            if (!(node instanceof FeGridMember m)) continue;
            BlockPos at = devicePosOf(m);
            // Only capacitor banks get the outlook, valid until ten ticks ahead.
            if (at == null || !(level.getBlockEntity(at) instanceof CapacitorBankBE bank)) continue;
            bank.acceptManagerOutlook(settlePct, fullInTicks, now + 10L);
        }
    }

    /** Tells each output's boards how long until that output runs short (0 if short now). */
    private void tellBoardsTheOutlook(List<List<PowerDistributionUnitBE>> boardsByOutput,
        BatteryControllerPlan.Plan plan, List<BatteryControllerPlan.Output> outs, long now) {
        ReserveProjection.Milestone settle = outlook.first(ReserveProjection.Kind.SETTLES);
        int off = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, now - outlookTick));
        for (int o = 0; o < 3; o++) {
            if (boardsByOutput.get(o)
                .isEmpty()) continue;
            // An output counts as short now when its plan grant is short or its boards got less
            // than they asked; its boards are then told 0.
            boolean short_ = ReserveProjection.shortOf(plan.grants()
                .get(o), outs.get(o)) || outputBoardGranted[o] < outputBoardAsked[o];
            ReserveProjection.Milestone ms = outlook.first(ReserveProjection.Kind.SHORT, o);
            // Otherwise the ticks to this output's SHORT milestone, shifted by the outlook's age
            // and at least 1, or -1 when none is projected.
            int boardTicks = short_ ? 0 : ms == null ? -1 : Math.max(1, ms.tick() - off);
            for (PowerDistributionUnitBE board : boardsByOutput.get(o)) {
                board.acceptReserveOutlook(boardTicks, settle == null ? -1 : settle.value(), now + 10L);
            }
        }
    }

    /** Pulls from the burst generators on the enabled outputs, up to each output's ceiling and the bus room. */
    private int drawOutputBursts() {
        int drawn = 0;
        for (int o = 0; o < 3; o++) {
            List<FeGridNode> bursts = burstsByOutput.get(o);
            // Disabled outputs draw nothing from their burst generators.
            if (bursts.isEmpty() || !outputEnabled[o]) continue;
            for (FeGridNode n : bursts) {
                IEnergyStorage s = n.attachedStorage();
                int spaceLeft = Math.max(0, busCapacity() - energy - drawn);
                int portRoom = Math.max(0, outputCeiling[o] - outputBurstIn[o]);
                // The take is bounded by generator rate, the output ceiling less what this output
                // already drew, and bus room.
                int take = Math.min(Math.min(n.transferRate(), portRoom), spaceLeft);
                if (s == null || take <= 0) continue;
                int got = s.extractEnergy(take, false);
                if (got > 0) {
                    drawn += got;
                    outputBurstIn[o] += got;
                    // Negative node flow, as for input pulls.
                    portFlowByNode.merge(n.nodeKey(), -got, Integer::sum);
                }
            }
        }
        return drawn;
    }

    private int burstReliefOf(int output, List<FeGridNode> loads) {
        // Outputs with no loads offer no relief.
        if (loads.isEmpty()) return 0;
        Reason reason = outputReason[output];
        int cap = outputMode[output] == BatteryOutputMode.LIMIT
            ? Math.min(outputCeiling[output], outputLimit[output])
            : outputCeiling[output];
        // Room is left only when the output is on, below its cap, and its reason is not OFF,
        // UNWIRED, FLOOR or RATIONED.
        boolean roomLeft = outputEnabled[output] && outputFlow[output] < cap && reason != Reason.OFF
            && reason != Reason.UNWIRED && reason != Reason.FLOOR && reason != Reason.RATIONED;
        BurstRelief relief = new BurstRelief();
        for (FeGridNode n : loads) {
            long key = n.nodeKey();
            // Each load adds its cost, its served flow, whether it is a burst consumer or a bank,
            // and the room flag.
            relief.add(
                costByNode.getOrDefault(key, 0),
                portFlowByNode.getOrDefault(key, 0),
                burstLoads.contains(key) || outputTanks.contains(key),
                roomLeft);
        }
        return relief.total();
    }

    private int totalBurstRelief() {
        int s = 0;
        for (int x : outputBurstRelief) s = FeRates.plus(s, x);
        return s;
    }

    /**
     * Consumers attached as storage take setLoadShed; other managed-load nodes take
     * setManagedShed; any other node is left alone.
     */
    private static void markShed(List<FeGridNode> nodes, boolean shed) {
        for (FeGridNode m : nodes) {
            if (m.attachedStorage() instanceof FeConsumer fc) {
                fc.setLoadShed(shed);
            } else if (m instanceof FeManagedLoad managed) {
                managed.setManagedShed(shed);
            }
        }
    }

    /**
     * Banks are drained in descending rank, each up to its node rate and the amount still wanted;
     * every draw is recorded per node and per port.
     */
    private int drainReserve(List<FeGridNode> nodes, int amount) {
        if (nodes.isEmpty() || amount <= 0) return 0;
        int taken = 0;
        for (FeGridNode n : orderedByRank(nodes, false)) {
            if (taken >= amount) break;
            IEnergyStorage bank = n.attachedStorage();
            if (bank == null || !bank.canExtract()) continue;
            int take = bank.extractEnergy(Math.min(amount - taken, n.transferRate()), false);
            taken += take;
            noteReserveMove(n, take, false);
        }
        return taken;
    }

    /**
     * Banks are charged in ascending rank, each up to its node rate and the amount still to place.
     */
    private int chargeReserve(List<FeGridNode> nodes, int amount) {
        if (nodes.isEmpty() || amount <= 0) return 0;
        int into = 0;
        for (FeGridNode n : orderedByRank(nodes, true)) {
            if (into >= amount) break;
            IEnergyStorage bank = n.attachedStorage();
            if (bank == null || !bank.canReceive()) continue;
            int push = bank.receiveEnergy(Math.min(amount - into, n.transferRate()), false);
            into += push;
            noteReserveMove(n, push, true);
        }
        return into;
    }

    /**
     * Moves land in portFlowByNode (positive when charging) and in reserveMoveByPort for the input
     * that found the bank; banks with no port entry update only the node map.
     */
    private void noteReserveMove(FeGridNode node, int amount, boolean charging) {
        if (amount <= 0) return;
        portFlowByNode.merge(node.nodeKey(), charging ? amount : -amount, Integer::sum);
        Integer port = tankPort.get(node.nodeKey());
        if (port != null && port >= 0 && port < reserveMoveByPort.length) reserveMoveByPort[port] += amount;
    }

    /** Banks sorted by reserve rank (ascending when charging, descending when draining), ties by node key. */
    private static List<FeGridNode> orderedByRank(List<FeGridNode> banks, boolean charging) {
        // Lists under two items come back as the same list; longer ones are copied before sorting.
        if (banks.size() < 2) return banks;
        List<FeGridNode> sorted = new ArrayList<>(banks);
        sorted.sort(
            (a, b) -> {
                int ra = FeGridSolver.reserveRankOf(a);
                int rb = FeGridSolver.reserveRankOf(b);
                if (ra != rb) return charging ? Integer.compare(ra, rb) : Integer.compare(rb, ra);
                // Node key breaks ties so the order stays the same tick to tick.
                return Long.compare(a.nodeKey(), b.nodeKey());
            });
        return sorted;
    }

    /** Position of the block a member powers. */
    @Nullable
    private BlockPos devicePosOf(FeGridMember m) {
        // An attachment names its machine; a connector powers the neighbour in its mount
        // direction; any other block entity counts as itself; anything else gives null, which
        // callers skip.
        if (m instanceof FeAttachment fa) return fa.machine();
        if (m instanceof PowerConnectorBE pcbe) return pcbe.getBlockPos()
            .relative(pcbe.mountedOn());
        if (m instanceof BlockEntity be) return be.getBlockPos();
        return null;
    }

    /** Reports each port's throughput to the grids it reaches. */
    private void reportPortThroughput(long now) {
        // Ports with no grids this tick report nothing.
        for (int p = 0; p < 6; p++) {
            List<FeWireNetwork> grids = networksByPort.get(p);
            if (grids.isEmpty()) continue;
            // Inputs report intake plus bank and store movement on that port; outputs report
            // served FE plus burst FE drawn from that output.
            int amount = p < 3 ? inputFlow[p] + reserveMoveByPort[p]
                : outputFlow[BatteryControllerPorts.outputIndex(p)]
                    + outputBurstIn[BatteryControllerPorts.outputIndex(p)];
            // Zero or negative totals send no report.
            if (amount <= 0) continue;
            for (FeWireNetwork g : grids) g.reportManagedThroughput(amount, now);
        }
        reportGridFlows(now);
    }

    /** Reports the per-node flows once to each distinct grid, anchored at the first link that reached it. */
    private void reportGridFlows(long now) {
        // Grids reached from several ports report once; the short list is checked by reference.
        reportedGrids.clear();
        for (int p = 0; p < 6; p++) {
            for (FeWireNetwork g : networksByPort.get(p)) {
                boolean done = false;
                for (FeWireNetwork r : reportedGrids) {
                    if (r == g) {
                        done = true;
                        break;
                    }
                }
                if (done) continue;
                reportedGrids.add(g);
                long anchor = anchorByGrid.getOrDefault(g, Long.MIN_VALUE);
                // The same map is refilled for each grid with only its members' nonzero flows.
                gridFlows.clear();
                for (FeGridMember m : g.servedMembers()) {
                    Integer flow = portFlowByNode.get(m.nodeKey());
                    if (flow != null && flow != 0) gridFlows.put(m.nodeKey(), flow);
                }
                // Each grid gets its anchor, or MIN_VALUE if none was recorded.
                g.reportManagedFlows(gridFlows, anchor, now);
            }
        }
    }

    /**
     * Scratch collections reused by reportGridFlows so no new ones are built every tick.
     */
    private final Map<Long, Integer> gridFlows = new HashMap<>();
    private final List<FeWireNetwork> reportedGrids = new ArrayList<>(4);

    private static List<List<FeWireNetwork>> newPortNetworkLists() {
        List<List<FeWireNetwork>> lists = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) lists.add(new ArrayList<>(2));
        return lists;
    }

    /**
     * The networks a port reaches, without their anchors.
     */
    private List<FeWireNetwork> portNetworks(int portFe) {
        List<PortGrid> grids = portGrids(portFe);
        List<FeWireNetwork> out = new ArrayList<>(grids.size());
        for (PortGrid pg : grids) out.add(pg.network());
        return out;
    }

    /** A grid reached from a port, with the position of the link that reached it. */
    private record PortGrid(FeWireNetwork network, long anchorKey) {}

    /** The distinct live grids a port's links reach. */
    private List<PortGrid> portGrids(int portFe) {
        // No level, an invalid index or no links give an empty list.
        if (level == null || !BatteryControllerPorts.isPortIndex(portFe) || portLinks.get(portFe)
            .isEmpty()) return List.of();
        List<PortGrid> found = new ArrayList<>(2);
        for (PortLink link : portLinks.get(portFe)) {
            // Unloaded targets are skipped; their links stay until pruning sees them loaded.
            if (!level.isLoaded(link.to())) continue;
            FeWireNetwork grid = FeWireNetwork.liveNetworkOf(level.getBlockEntity(link.to()));
            if (grid == null) continue;
            // Two links into the same grid yield one entry, anchored at the first.
            boolean dup = false;
            for (PortGrid g : found) {
                if (g.network() == grid) {
                    dup = true;
                    break;
                }
            }
            if (!dup) found.add(new PortGrid(grid, link.to()
                .asLong())); // first link to a network anchors it
        }
        return found;
    }

    /** The summed cable ceiling of a port's grids, or unlimited when cable limits are off. */
    private static int conduitCeilingOf(List<PortGrid> grids) {
        // Limits off or no grids mean unlimited; any unlimited grid makes the whole port
        // unlimited; otherwise the grid ceilings are added.
        if (!FeWireNetwork.cableLimitEnabled() || grids.isEmpty()) return Integer.MAX_VALUE;
        int sum = 0;
        for (PortGrid pg : grids) {
            int ceil = pg.network()
                .conduitCeilingFrom(pg.anchorKey());
            if (ceil >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            sum += ceil;
        }
        return sum;
    }

    /**
     * What a port's wires can carry. An input sums its wires, capped at the input rate; an output is held to its best
     * wire, capped at the port rate.
     */
    public int portCeiling(int portFe) {
        if (!BatteryControllerPorts.isPortIndex(portFe) || portLinks.get(portFe)
            .isEmpty()) return 0;
        if (BatteryControllerPorts.isInput(portFe)) {
            // Input wires add up in a long before the cap: multipliers 1 and 4 give five times the
            // base rate, capped at inputRate().
            long sum = 0;
            for (PortLink link : portLinks.get(portFe)) sum += (long) PowerConnectorBE.baseTransferRate() * link.tier()
                .multiplier();
            return (int) Math.min(inputRate(), sum);
        }
        // Output ports take only their best wire: the same two wires give four times the base
        // rate, capped at portRate().
        WireTier best = null;
        for (PortLink link : portLinks.get(portFe)) {
            if (best == null || link.tier()
                .multiplier() > best.multiplier()) best = link.tier();
        }
        return Math.min(portRate(), PowerConnectorBE.baseTransferRate() * (best == null ? 1 : best.multiplier()));
    }

    @Override
    public BlockPos panelPos() {
        return worldPosition;
    }

    @Override
    public int studLinkCount(int port) {
        // Invalid ports report no links.
        return BatteryControllerPorts.isPortIndex(port) ? portLinks.get(port)
            .size() : 0;
    }

    @Override
    public int maxLinksPerStud() {
        return MAX_LINKS_PER_PORT;
    }

    @Override
    public boolean isLinkedToConnector(BlockPos connector) {
        // Scans every port, inputs and outputs alike.
        for (List<PortLink> l : portLinks) for (PortLink pl : l) if (pl.to()
            .equals(connector)) return true;
        return false;
    }

    /** Adds a wire from {@code terminal} to {@code port}. Server-side only. */
    @Override
    public void linkStud(int port, FeWireTerminal terminal, WireTier tier) {
        // Invalid ports and client calls change nothing.
        if (level == null || level.isClientSide() || !BatteryControllerPorts.isPortIndex(port)) return;
        portLinks.get(port)
            .add(new PortLink(terminal.terminalPos().immutable(), tier == null ? WireTier.COPPER : tier));
        terminal.addLink(worldPosition, tier);
        syncLinks();
    }

    /**
     * Drops every wire on {@code port}, popping wire items at the controller and removing the matching link on each
     * terminal. Server-side only. Returns the number of wires removed.
     */
    @Override
    public int dropStudWires(int port) {
        if (level == null || level.isClientSide() || !BatteryControllerPorts.isPortIndex(port)) return 0;
        List<PortLink> ls = portLinks.get(port);
        if (ls.isEmpty()) return 0;
        // The count is taken before the list is cleared.
        int removed = ls.size();
        // Wires are counted per tier so one item stack per tier pops: two copper wires and one of
        // another tier give two stacks.
        Map<WireTier, Integer> tiers = new EnumMap<>(WireTier.class);
        // Iterates a copy while each terminal drops its back-link.
        for (PortLink pl : new ArrayList<>(ls)) {
            tiers.merge(pl.tier(), 1, Integer::sum);
            if (level.getBlockEntity(pl.to()) instanceof FeWireTerminal t) t.removeDeadLink(worldPosition);
        }
        ls.clear();
        for (Map.Entry<WireTier, Integer> e : tiers.entrySet()) {
            Block.popResource(level, worldPosition, new ItemStack(ModItems.wireItem(e.getKey()), e.getValue()));
        }
        syncLinks();
        return removed;
    }

    /** Forgets every link to {@code connector}. Server-side only. */
    @Override
    public void forgetLinksTo(BlockPos connector) {
        if (level == null || level.isClientSide()) return;
        boolean changed = false;
        // Removes matching links from every port and syncs only if any went.
        for (List<PortLink> l : portLinks) changed |= l.removeIf(pl -> pl.to()
            .equals(connector));
        if (changed) syncLinks();
    }

    /** Drop wires on every port. */
    public void dropAllWires() {
        // Covers all six ports, inputs and outputs.
        for (int i = 0; i < 6; i++) dropStudWires(i);
    }

    /** Drops links whose loaded terminal is gone or no longer links back. */
    private void pruneLinks() {
        if (level == null) return;
        boolean changed = false;
        // A link is dropped only when its target is loaded and is not a terminal linking back;
        // unloaded targets are kept.
        for (List<PortLink> l : portLinks)
            changed |= l.removeIf(
                pl -> level.isLoaded(pl.to()) && !(level.getBlockEntity(pl.to()) instanceof FeWireTerminal t
                    && t.links()
                        .contains(worldPosition)));
        if (changed) syncLinks();
    }

    /** Persist and sync after a wire change. */
    private void syncLinks() {
        setChanged();
        // Sends the block update so clients see the new wire list.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** The first input port linked to {@code connector}, or {@code -1}. */
    public int inputPortLinkedTo(BlockPos connector) {
        // Only input ports 0..2 are searched.
        for (int p = 0; p < 3; p++)
            for (PortLink link : portLinks.get(p)) if (link.to()
                .equals(connector)) return p;
        return -1;
    }

    public boolean hasInputLinkTo(BlockPos connector) {
        return inputPortLinkedTo(connector) >= 0;
    }

    /** The wires currently on a port. */
    public List<PortLink> links(int port) {
        // Returns the stored list itself for valid ports.
        return BatteryControllerPorts.isPortIndex(port) ? portLinks.get(port) : List.of();
    }

    // --- Settings ------------------------------------------------------------

    public boolean isOutputEnabled(int o) {
        return inRange(o) && outputEnabled[o];
    }

    /**
     * Each setter marks the block dirty and syncs at once, but only when the value really changes.
     */
    public void setOutputEnabled(int o, boolean on) {
        if (inRange(o) && outputEnabled[o] != on) {
            outputEnabled[o] = on;
            setChanged();
            syncNow();
        }
    }

    public BatteryOutputMode outputMode(int o) {
        return inRange(o) ? outputMode[o] : BatteryOutputMode.DIRECT;
    }

    public void setOutputMode(int o, BatteryOutputMode mode) {
        if (inRange(o) && mode != null && outputMode[o] != mode) {
            outputMode[o] = mode;
            setChanged();
            syncNow();
        }
    }

    public int outputLimit(int o) {
        return inRange(o) ? outputLimit[o] : 0;
    }

    public void setOutputLimit(int o, int fePerTick) {
        if (!inRange(o)) return;
        // Clamped to 0..portRate() before comparing.
        int clamped = Math.max(0, Math.min(fePerTick, portRate()));
        if (outputLimit[o] != clamped) {
            outputLimit[o] = clamped;
            setChanged();
            syncNow();
        }
    }

    public int outputFloorPct(int o) {
        return inRange(o) ? outputFloorPct[o] : 0;
    }

    public void setOutputFloorPct(int o, int pct) {
        if (!inRange(o)) return;
        // Clamped to 0..95 before comparing.
        int clamped = Math.max(0, Math.min(95, pct));
        if (outputFloorPct[o] != clamped) {
            outputFloorPct[o] = clamped;
            setChanged();
            syncNow();
        }
    }

    public FePriority outputPriority(int o) {
        return inRange(o) ? outputPriority[o] : FePriority.NORMAL;
    }

    public void setOutputPriority(int o, FePriority p) {
        if (inRange(o) && p != null && outputPriority[o] != p) {
            outputPriority[o] = p;
            setChanged();
            syncNow();
        }
    }

    public boolean isInputEnabled(int i) {
        return i >= 0 && i < 3 && inputEnabled[i];
    }

    /**
     * Inputs are indexed 0..2, the same as their port numbers.
     */
    public void setInputEnabled(int i, boolean on) {
        if (i >= 0 && i < 3 && inputEnabled[i] != on) {
            inputEnabled[i] = on;
            setChanged();
            syncNow();
        }
    }

    private static boolean inRange(int o) {
        return o >= 0 && o < 3;
    }

    // --- Readouts ------------------------------------------------------------

    public int busEnergy() {
        return energy;
    }

    public int reserveEnergy() {
        return reserveEnergy;
    }

    public int reserveCapacity() {
        return reserveCapacity;
    }

    public int reservePct() {
        // Long maths before dividing: 250 of 1000 gives 25; no capacity gives 0.
        return reserveCapacity <= 0 ? 0
            : (int) Math.max(0L, Math.min(100L, reserveEnergy * 100L / reserveCapacity));
    }

    public int generationFePerTick() {
        return generation;
    }

    public int deliveredFePerTick() {
        return totalDelivered;
    }

    @Override
    public int potentialFePerTick() {
        // Offered to boards as this controller's potential: last tick's total delivered, never
        // negative.
        return Math.max(0, totalDelivered);
    }

    public int reserveRateFePerTick() {
        return reserveRate;
    }

    /** Ticks until the banks fill (charging) or empty (draining), or -1. */
    public int enduranceTicks() {
        // Integer division: capacity 10000 with 4000 stored, charging at 100, gives 60 ticks; the
        // same 4000 draining at 50 gives 80.
        if (reserveRate > 0) {
            int room = reserveCapacity - reserveEnergy;
            return room <= 0 ? -1 : room / reserveRate;
        }
        if (reserveRate < 0) return reserveEnergy <= 0 ? -1 : reserveEnergy / -reserveRate;
        return -1;
    }

    public int inputFlow(int i) {
        return i >= 0 && i < 3 ? inputFlow[i] : 0;
    }

    public int inputTankCount(int i) {
        return i >= 0 && i < 3 ? inputTanks[i] : 0;
    }

    public int inputSourceCount(int i) {
        return i >= 0 && i < 3 ? inputSources[i] : 0;
    }

    public boolean inputHasStrayPanel(int i) {
        // Stray only while the input still has no banks and no sources.
        return i >= 0 && i < 3 && inputPanelWired[i] && inputTanks[i] == 0 && inputSources[i] == 0;
    }

    public boolean hasStrayPanelFeed() {
        for (int i = 0; i < 3; i++) if (inputHasStrayPanel(i)) return true;
        return false;
    }

    public int outputFlow(int o) {
        return inRange(o) ? outputFlow[o] : 0;
    }

    public int outputDemand(int o) {
        return inRange(o) ? outputDemand[o] : 0;
    }

    public int outputCeiling(int o) {
        return inRange(o) ? outputCeiling[o] : 0;
    }

    public int outputDeviceCount(int o) {
        return inRange(o) ? outputDevices[o] : 0;
    }

    public Reason outputReason(int o) {
        Reason r = inRange(o) ? outputReason[o] : null;
        // A null slot reads as IDLE.
        return r == null ? Reason.IDLE : r;
    }

    /**
     * MIN_VALUE so the first tick always sees a change.
     */
    private int lastSyncSignature = Integer.MIN_VALUE;
    private int ticksSinceSync;
    private static final int SYNC_GAP_TICKS = 4;
    private static final int SYNC_HEARTBEAT_TICKS = 40;

    /** Syncs when the readouts change (at most every few ticks) and on a slow heartbeat otherwise. */
    private void syncIfDue() {
        ticksSinceSync++;
        int sig = readoutSignature();
        // Unchanged readouts sync only on the heartbeat, once 40 ticks have passed.
        if (sig == lastSyncSignature && ticksSinceSync < SYNC_HEARTBEAT_TICKS) return;
        // Changed readouts wait until four ticks since the last sync; the stored signature is left
        // alone so the change is still seen then.
        if (sig != lastSyncSignature && ticksSinceSync < SYNC_GAP_TICKS) return;
        lastSyncSignature = sig;
        syncNow();
    }

    private void syncNow() {
        // Any sync, including one after a setting change, restarts the gap and heartbeat count.
        ticksSinceSync = 0;
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    private int readoutSignature() {
        // Reserve in tenths of a percent; flows are divided by 16 and bank moves by 64 so small
        // jitter leaves the signature unchanged.
        int reservePermille = reserveCapacity <= 0 ? 0 : (int) (reserveEnergy * 1000L / Math.max(1, reserveCapacity));
        int sig = reservePermille;
        sig = sig * 31 + generation / 16;
        sig = sig * 31 + totalDelivered / 16;
        sig = sig * 31 + reserveRate / 16;
        sig = sig * 31 + chargeClaim / 16;
        for (int i = 0; i < 3; i++) {
            sig = sig * 31 + outputFlow[i] / 16;
            sig = sig * 31 + outputDemand[i] / 16;
            sig = sig * 31 + outputReason(i).ordinal();
            sig = sig * 31 + outputDevices[i];
        }
        for (int i = 0; i < 3; i++) {
            sig = sig * 31 + inputFlow[i] / 16;
            sig = sig * 31 + inputTanks[i] * 7 + inputSources[i];
        }
        sig = sig * 31 + storeCharged / 16;
        sig = sig * 31 + (storeCapacity <= 0 ? 0 : (int) (storeStored * 100L / storeCapacity));
        sig = sig * 31 + outlookHash;
        sig = sig * 31 + bankDrawn / 64;
        sig = sig * 31 + bankFilled / 64;
        return sig;
    }

    // --- NBT ----------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Also writes this tick's readouts, because getUpdateTag uses this method to feed the
        // client.
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy);
        ListTag socketList = new ListTag();
        for (List<PortLink> ls : portLinks) {
            CompoundTag portTag = new CompoundTag();
            // Each port saves parallel arrays of target positions and tier ordinals.
            long[] pos = new long[ls.size()];
            byte[] tiers = new byte[ls.size()];
            for (int k = 0; k < ls.size(); k++) {
                pos[k] = ls.get(k)
                    .to()
                    .asLong();
                tiers[k] = (byte) ls.get(k)
                    .tier()
                    .ordinal();
            }
            portTag.putLongArray("To", pos);
            portTag.putByteArray("Tiers", tiers);
            socketList.add(portTag);
        }
        tag.put("Ports", socketList);
        for (int i = 0; i < 3; i++) {
            CompoundTag outTag = new CompoundTag();
            outTag.putBoolean("On", outputEnabled[i]);
            outTag.putInt("Mode", outputMode[i].ordinal());
            outTag.putInt("Limit", outputLimit[i]);
            outTag.putInt("Floor", outputFloorPct[i]);
            outTag.putInt("Prio", outputPriority[i].ordinal());
            outTag.putBoolean("Held", outputHeld[i]);
            outTag.putInt("Flow", outputFlow[i]);
            outTag.putInt("Want", outputDemand[i]);
            outTag.putInt("Ceil", outputCeiling[i]);
            outTag.putInt("Devs", outputDevices[i]);
            outTag.putInt("Why", outputReason(i).ordinal());
            outTag.putInt("Panels", outputPanels[i]);
            outTag.putInt("Crit", outputCriticalDemand[i]);
            outTag.putInt("BAsk", outputBoardAsked[i]);
            outTag.putInt("BGot", outputBoardGranted[i]);
            outTag.putInt("BWhy", outputBoardReason(i).ordinal());
            outTag.putInt("Stores", portStoreCount[BatteryControllerPorts.outputPort(i)]);
            outTag.putInt("SFlow", outputStoreFlow[i]);
            tag.put("Out" + i, outTag);
        }
        for (int i = 0; i < 3; i++) {
            CompoundTag inTag = new CompoundTag();
            inTag.putBoolean("On", inputEnabled[i]);
            inTag.putInt("Flow", inputFlow[i]);
            inTag.putInt("Tanks", inputTanks[i]);
            inTag.putInt("Srcs", inputSources[i]);
            inTag.putBoolean("PanelX", inputPanelWired[i]);
            inTag.putInt("Stores", portStoreCount[i]);
            inTag.putInt("SFlow", inputStoreFlow[i]);
            inTag.putInt("BMove", reserveMoveByPort[i]);
            tag.put("In" + i, inTag);
        }
        tag.putInt("StoreN", storeCount);
        tag.putInt("StoreE", storeStored);
        tag.putInt("StoreC", storeCapacity);
        tag.putInt("StoreIn", storeCharged);
        tag.putInt("StoreAsk", storeAsk);
        tag.putInt("StoreBud", lastStoreBudget);
        tag.putInt("BankOut", bankDrawn);
        tag.putInt("BankIn", bankFilled);
        tag.putByteArray("FcTrace", outlook.trace());
        tag.putIntArray("FcMarks", outlook.packMilestones());
        tag.putBoolean("FcNow", outlook.shortNow());
        tag.putIntArray("FcSupply", outlook.supply());
        // Band, ride, claim and hold values are written as the server sees them, for the client's
        // synced fields.
        tag.putInt("BandHealthy", effectiveBand().healthyPct());
        tag.putInt("RideT", rideTicks());
        tag.putInt("ClaimPct", chargeClaimPct());
        tag.putBoolean("UpHold", upstreamHoldsCharging());
        tag.putInt("Reserve", reserveEnergy);
        tag.putInt("ReserveCap", reserveCapacity);
        tag.putInt("Gen", generation);
        tag.putInt("Delivered", totalDelivered);
        tag.putInt("Rate", reserveRate);
        tag.putInt("Claim", chargeClaim);
        tag.putInt("Stance", reserveState.stance().ordinal());
        tag.putInt("Sustain", reserveState.sustainedDraw());
        tag.putInt("CritDraw", reserveState.criticalDraw());
        tag.putInt("BandFloor", reserveState.floorPct());
        tag.putInt("BandCeil", reserveState.ceilingPct());
        tag.putInt("HoldFe", holdTargetFe());
        tag.putInt("HoldPct", holdTargetPct());
        tag.putInt("CfgFloor", sizedBand().floorPct());
        tag.putInt("BandWant", bandWant.want());
        tag.putLong("BandWantAt", bandWant.since());
        // BandCfg only exists when custom; BandShown always holds the settings in effect.
        if (bandSettings != null) tag.put("BandCfg", writeBand(bandSettings));
        tag.put("BandShown", writeBand(bandSettings()));
        tag.putInt("FullRate", reserveDischargeRate());
        tag.putInt("UpTier", upstreamTier.ordinal());
        tag.putBoolean("UpTierSet", upstreamTierChosen);
        tag.putInt("UpLock", upstreamLock.ordinal());
        tag.putInt("PushIn", pushedInputTotal());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Bus energy is floored at zero; tick() later trims it to the bus capacity.
        energy = Math.max(0, tag.getInt("Energy"));
        for (List<PortLink> ls : portLinks) ls.clear();
        ListTag socketList = tag.getList("Ports", Tag.TAG_COMPOUND);
        // At most six ports are read; a missing tier byte falls back to COPPER.
        for (int i = 0; i < Math.min(socketList.size(), 6); i++) {
            CompoundTag portTag = socketList.getCompound(i);
            long[] pos = portTag.getLongArray("To");
            byte[] tiers = portTag.getByteArray("Tiers");
            for (int k = 0; k < pos.length; k++) portLinks.get(i)
                .add(
                    new PortLink(
                        BlockPos.of(pos[k]),
                        k < tiers.length ? WireTier.byOrdinal(tiers[k]) : WireTier.COPPER));
        }
        for (int i = 0; i < 3; i++) {
            // A missing output tag leaves that output's fields as they were.
            if (!tag.contains("Out" + i)) continue;
            CompoundTag outTag = tag.getCompound("Out" + i);
            // A missing On entry means enabled.
            outputEnabled[i] = !outTag.contains("On") || outTag.getBoolean("On");
            outputMode[i] = BatteryOutputMode.byOrdinal(outTag.getInt("Mode"));
            outputLimit[i] = Math.max(0, outTag.getInt("Limit"));
            outputFloorPct[i] = Math.max(0, Math.min(95, outTag.getInt("Floor")));
            outputPriority[i] = priorityByOrdinal(outTag.getInt("Prio"));
            outputHeld[i] = outTag.getBoolean("Held");
            outputFlow[i] = outTag.getInt("Flow");
            outputDemand[i] = outTag.getInt("Want");
            outputCeiling[i] = outTag.getInt("Ceil");
            outputDevices[i] = outTag.getInt("Devs");
            outputReason[i] = reasonByOrdinal(outTag.getInt("Why"));
            outputPanels[i] = outTag.getInt("Panels");
            outputCriticalDemand[i] = outTag.getInt("Crit");
            outputBoardAsked[i] = Math.max(0, outTag.getInt("BAsk"));
            outputBoardGranted[i] = Math.max(0, outTag.getInt("BGot"));
            FeBoardDeal.Reason[] boardReasons = FeBoardDeal.Reason.values();
            // floorMod keeps any saved ordinal inside the enum.
            outputBoardReason[i] = boardReasons[Math.floorMod(outTag.getInt("BWhy"), boardReasons.length)];
            portStoreCount[BatteryControllerPorts.outputPort(i)] = Math.max(0, outTag.getInt("Stores"));
            outputStoreFlow[i] = Math.max(0, outTag.getInt("SFlow"));
        }
        for (int i = 0; i < 3; i++) {
            if (!tag.contains("In" + i)) continue;
            CompoundTag inTag = tag.getCompound("In" + i);
            inputEnabled[i] = !inTag.contains("On") || inTag.getBoolean("On");
            inputFlow[i] = inTag.getInt("Flow");
            inputTanks[i] = inTag.getInt("Tanks");
            inputSources[i] = inTag.getInt("Srcs");
            inputPanelWired[i] = inTag.getBoolean("PanelX");
            portStoreCount[i] = Math.max(0, inTag.getInt("Stores"));
            inputStoreFlow[i] = Math.max(0, inTag.getInt("SFlow"));
            reserveMoveByPort[i] = Math.max(0, inTag.getInt("BMove"));
        }
        storeCount = Math.max(0, tag.getInt("StoreN"));
        storeStored = Math.max(0, tag.getInt("StoreE"));
        storeCapacity = Math.max(0, tag.getInt("StoreC"));
        storeCharged = Math.max(0, tag.getInt("StoreIn"));
        storeAsk = Math.max(0, tag.getInt("StoreAsk"));
        lastStoreBudget = Math.max(0, tag.getInt("StoreBud"));
        bankDrawn = Math.max(0, tag.getInt("BankOut"));
        bankFilled = Math.max(0, tag.getInt("BankIn"));
        outlook = ReserveProjection.Result
            .unpack(tag.getByteArray("FcTrace"), tag.getIntArray("FcMarks"), tag.getBoolean("FcNow"),
                tag.getIntArray("FcSupply"));
        // Server-computed values land in the synced fields the client getters read.
        syncedHealthyPct = tag.contains("BandHealthy") ? tag.getInt("BandHealthy") : 60;
        syncedRideTicks = tag.contains("RideT") ? Math.max(1, tag.getInt("RideT")) : 1200;
        syncedClaimPct = tag.contains("ClaimPct") ? tag.getInt("ClaimPct") : 60;
        syncedUpstreamHold = tag.getBoolean("UpHold");
        reserveEnergy = Math.max(0, tag.getInt("Reserve"));
        reserveCapacity = Math.max(0, tag.getInt("ReserveCap"));
        generation = Math.max(0, tag.getInt("Gen"));
        totalDelivered = Math.max(0, tag.getInt("Delivered"));
        reserveRate = tag.getInt("Rate");
        // The filter restarts from the saved rounded rate.
        reserveRateFiltered = reserveRate;
        chargeClaim = Math.max(0, tag.getInt("Claim"));
        FeReserveReport.Stance[] stances = FeReserveReport.Stance.values();
        int si = tag.getInt("Stance");
        // The report is rebuilt from saved parts; missing band edges default to 10 and 30, an
        // unknown stance to CONSERVE.
        reserveState = new FeReserveReport(
            worldPosition.asLong(),
            reserveEnergy,
            reserveCapacity,
            generation,
            reserveRate,
            tag.getInt("Sustain"),
            tag.getInt("CritDraw"),
            chargeClaim,
            portRate(),
            tag.contains("BandFloor") ? tag.getInt("BandFloor") : 10,
            tag.contains("BandCeil") ? tag.getInt("BandCeil") : 30,
            si >= 0 && si < stances.length ? stances[si] : FeReserveReport.Stance.CONSERVE);
        syncedHoldFe = Math.max(0, tag.getInt("HoldFe"));
        syncedHoldPct = Math.max(0, tag.getInt("HoldPct"));
        syncedConfiguredFloorPct = tag.contains("CfgFloor") ? Math.max(0, tag.getInt("CfgFloor")) : 10;
        syncedBandWant = Math.max(0, tag.getInt("BandWant"));
        // Restores the want tracker with its saved value and timestamp.
        bandWant.restore(syncedBandWant, tag.getLong("BandWantAt"));
        // No BandCfg, or one without three-long arrays, leaves the server default in effect.
        bandSettings = tag.contains("BandCfg") ? readBand(tag.getCompound("BandCfg")) : null;
        syncedBandCustom = bandSettings != null;
        syncedBandSettings = tag.contains("BandShown") ? readBand(tag.getCompound("BandShown"))
            : null;
        syncedFullRate = Math.max(0, tag.getInt("FullRate"));
        upstreamTier = priorityByOrdinal(tag.getInt("UpTier"));
        upstreamTierChosen = tag.getBoolean("UpTierSet");
        FeLock[] locks = FeLock.values();
        int li = tag.getInt("UpLock");
        upstreamLock = li >= 0 && li < locks.length ? locks[li] : FeLock.NONE;
        // The saved total is restored into slot 0, and pushedInputTotal sums every slot.
        pushedInput[0] = Math.max(0, tag.getInt("PushIn"));
    }

    private int pushedInputTotal() {
        int s = 0;
        for (int x : pushedInput) s += x;
        return s;
    }

    /**
     * Out-of-range ordinals fall back to NORMAL.
     */
    private static FePriority priorityByOrdinal(int ordinal) {
        FePriority[] all = FePriority.values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : FePriority.NORMAL;
    }

    /**
     * Out-of-range ordinals fall back to IDLE.
     */
    private static Reason reasonByOrdinal(int ordinal) {
        Reason[] all = Reason.values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : Reason.IDLE;
    }

    // --- Client sync ----------------------------------------------------------

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save, readouts included.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The client loads the tag directly, which fills its synced fields.
        loadAdditional(tag, registries);
    }

    // --- History (server-side ring buffers and chart subscribers) -------------

    private final BatteryHistory history1m = new BatteryHistory();
    /**
     * Three rings sampled at the cadences in BatteryHistory.CADENCE, short to long.
     */
    private final BatteryHistory history5m = new BatteryHistory();
    private final BatteryHistory history15m = new BatteryHistory();

    /** A subscriber that has not refreshed within this many ticks is dropped. */
    private static final long HISTORY_TIMEOUT = 200L;

    /** Subscriber range check, squared (128 blocks). */
    private static final double HISTORY_RANGE_SQ = 128.0 * 128.0;

    /**
     * One subscription per player, keyed by UUID.
     */
    private final Map<UUID, HistorySub> historySubs = new HashMap<>();
    public static final int INPUT_LINES = 2;

    /** An open chart: the range it shows and when it last pinged. */
    private static final class HistorySub {

        /**
         * 0 picks the short ring, 1 the mid ring, any other value the long ring.
         */
        int range;
        long lastSeen;
    }

    /** Records a sample into each ring whose cadence falls on this tick. */
    private void recordHistory() {
        if (level == null) return;
        long now = level.getGameTime();
        // A ring samples when game time is a multiple of its cadence.
        boolean shortDue = now % BatteryHistory.CADENCE[0] == 0L;
        boolean midDue = now % BatteryHistory.CADENCE[1] == 0L;
        boolean longDue = now % BatteryHistory.CADENCE[2] == 0L;
        if (!shortDue && !midDue && !longDue) return;
        int pct = reservePct();
        if (shortDue) history1m.record(pct, generation, totalDelivered);
        if (midDue) history5m.record(pct, generation, totalDelivered);
        if (longDue) history15m.record(pct, generation, totalDelivered);
        // Subscribers are only checked when at least one ring sampled this tick.
        if (!historySubs.isEmpty()) broadcastHistory(shortDue, midDue, longDue);
    }

    /** Sends the newest sample to each live subscriber whose range was sampled; drops stale or distant ones. */
    private void broadcastHistory(boolean shortDue, boolean midDue, boolean longDue) {
        MinecraftServer server = level == null ? null : level.getServer();
        if (server == null) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, HistorySub>> it = historySubs.entrySet()
            .iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, HistorySub> e = it.next();
            ServerPlayer player = server.getPlayerList()
                .getPlayer(e.getKey());
            HistorySub sub = e.getValue();
            // A subscriber is dropped when offline, in another level, silent for over
            // HISTORY_TIMEOUT ticks, or farther than 128 blocks from the block's centre.
            if (player == null || player.level() != level || now - sub.lastSeen > HISTORY_TIMEOUT
                || player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                    worldPosition.getZ() + 0.5) > HISTORY_RANGE_SQ) {
                it.remove();
                continue;
            }
            // Only subscribers whose ring sampled this tick get a delta.
            boolean due = sub.range == 0 ? shortDue : sub.range == 1 ? midDue : longDue;
            if (!due) continue;
            BatteryHistory ring = historyFor(sub.range);
            int last = ring.count() - 1;
            // An empty ring sends nothing.
            if (last < 0) continue;
            PacketDistributor.sendToPlayer(
                player,
                BatteryControllerHistoryPacket.delta(worldPosition, sub.range, ring.socAt(last), ring.inAt(last),
                    ring.outAt(last)));
        }
    }

    private BatteryHistory historyFor(int range) {
        return range == 0 ? history1m : range == 1 ? history5m : history15m;
    }

    /**
     * Subscribes {@code player} to this controller's chart feed at {@code range}, sending a full snapshot of that ring
     * right away. Re-subscribing updates the range and timestamp.
     */
    public void subscribeHistory(ServerPlayer player, int range) {
        // Client calls are ignored.
        if (level == null || level.isClientSide()) return;
        int clamped = BatteryHistory.clampRange(range);
        // A second subscribe from the same player reuses its entry.
        HistorySub sub = historySubs.computeIfAbsent(player.getUUID(), u -> new HistorySub());
        sub.range = clamped;
        sub.lastSeen = level.getGameTime();
        BatteryHistory ring = historyFor(clamped);
        PacketDistributor.sendToPlayer(
            player,
            BatteryControllerHistoryPacket.full(
                worldPosition,
                clamped,
                ring.socChronological(),
                ring.inChronological(),
                ring.outChronological()));
    }

    /** Liveness ping from an open screen. */
    public void keepAliveHistory(UUID playerUuid, int range) {
        // Pings from unknown players are ignored; a player has to subscribe first.
        HistorySub sub = historySubs.get(playerUuid);
        if (sub == null || level == null) return;
        sub.range = BatteryHistory.clampRange(range);
        sub.lastSeen = level.getGameTime();
    }

    public void unsubscribeHistory(UUID playerUuid) {
        historySubs.remove(playerUuid);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Dropping subscribers stops any further broadcasts from this block.
        historySubs.clear();
    }

    // --- Goggle overlay -----------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(
            FeGoggle.title("Battery Controller"));
        // Only the first stray input gets the warning.
        for (int i = 0; i < 3; i++) {
            if (inputHasStrayPanel(i)) {
                tooltip.add(
                    FeGoggle.warn(BatteryControllerPorts.describe(i) + " is wired to a panel leg, which carries nothing"));
                tooltip.add(
                    FeGoggle.dim("Run cable from the panel's back boss and feed this input off that"));
                break;
            }
        }
        // Without banks the stored, flow and outlook lines are replaced by one warning.
        if (reserveCapacity <= 0) {
            tooltip.add(
                FeGoggle.warn("No storage wired to any input"));
        } else {
            tooltip.add(
                FeGoggle.stored(reserveEnergy, reserveCapacity));
            tooltip.add(
                FeGoggle.chargeFlow(reserveRate));
            addOutlookLines(tooltip, isPlayerSneaking);
        }
        if (isPlayerSneaking)
            tooltip.add(
                FeGoggle.dim(
                    String.format(Locale.ROOT, "In %,d FE/t, out %,d FE/t", generation, totalDelivered)));
        if (reserveCapacity > 0) {
            FeReserveReport.Stance stance = reserveState.stance();
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(stance.label() + ": " + stance.blurb())
                            .withStyle(
                                switch (stance) {
                                    case SURPLUS -> ChatFormatting.GREEN;
                                    case NOMINAL -> ChatFormatting.AQUA;
                                    case CONSERVE -> ChatFormatting.GOLD;
                                    case CRITICAL -> ChatFormatting.RED;
                                })));
        }
        // Shown only when a hold target lifts the floor above the configured band floor.
        if (reserveCapacity > 0 && holdTargetPct() > configuredFloorPct()) {
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(
                            String.format(
                                Locale.ROOT,
                                "Holding %d%% back for a board upstream (the floor is %d%% without it)",
                                holdTargetPct(),
                                configuredFloorPct()))
                            .withStyle(ChatFormatting.AQUA)));
            if (isPlayerSneaking) tooltip.add(
                FeGoggle
                    .dim(String.format(Locale.ROOT, "That board expects to be %,d FE short before its supply is back",
                        holdTargetFe())));
        }
        if (chargeClaim > 0) {
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(String.format(Locale.ROOT, "Holding %,d FE/t back to refill the banks", chargeClaim))
                            .withStyle(ChatFormatting.AQUA)));
        }
        // The store line reads refilling, full, held or waiting, in that order of precedence.
        if (storeCount > 0) {
            int storePct = storeCapacity <= 0 ? 0 : (int) Math.min(100L, storeStored * 100L / storeCapacity);
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(
                            String.format(
                                Locale.ROOT,
                                "Starter Capacitor%s %d%%%s",
                                storeCount == 1 ? "" : "s x" + storeCount,
                                storePct,
                                storeCharged > 0 ? ", refilling " + ReserveWords.fe(storeCharged) + " FE/t"
                                    : storePct >= 100 ? ", full"
                                        : upstreamHoldShown() ? ", held: a board above is short" : ", waiting for spare"))
                            .withStyle(ChatFormatting.LIGHT_PURPLE)));
        }
        for (int i = 0; i < 3; i++) {
            // Board lines appear only for outputs that have boards, and only when banks exist.
            if (!(outputPanelCount(i) > 0) || !(reserveCapacity > 0)) continue;
            int asked = outputBoardAsked(i);
            int got = outputBoardGranted(i);
            boolean short_ = got < asked;
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(
                            String.format(
                                Locale.ROOT,
                                "%s board%s: asked %,d, granted %,d FE/t",
                                BatteryControllerPorts.describe(BatteryControllerPorts.outputPort(i)),
                                outputPanelCount(i) == 1 ? "" : "s",
                                asked,
                                got))
                            .withStyle(short_ ? ChatFormatting.GOLD : ChatFormatting.GREEN)));
            if (short_) tooltip.add(
                FeGoggle
                    .dim(outputBoardReason(i).sentence()));
        }
        int okCount = 0; // fully served outputs collapse into one line unless sneaking
        for (int i = 0; i < 3; i++) {
            Reason r = outputReason(i);
            // Unwired outputs never get a line.
            if (r == Reason.UNWIRED) continue;
            if (r == Reason.SERVED && !isPlayerSneaking) {
                okCount++;
                continue;
            }
            // Shedding, partial, floor and no-surplus reasons show gold, OFF red, others dark
            // grey.
            ChatFormatting c = switch (r) {
                case SERVED -> ChatFormatting.GREEN;
                case SHED, PARTIAL, FLOOR, NO_SURPLUS -> ChatFormatting.GOLD;
                case OFF -> ChatFormatting.RED;
                default -> ChatFormatting.DARK_GRAY;
            };
            tooltip.add(
                Component.literal("    ")
                    .append(
                        Component.literal(
                            String
                                .format(
                                    Locale.ROOT,
                                    "Output %d: %s, %,d / %,d FE/t",
                                    i + 1,
                                    r.label(),
                                    outputFlow[i],
                                    outputDemand[i]))
                            .withStyle(c)));
        }
        if (okCount > 0)
            tooltip.add(
                FeGoggle.ok(
                    String.format(Locale.ROOT, "%d output%s fully served", okCount, okCount == 1 ? "" : "s")));
        if (!isPlayerSneaking)
            tooltip.add(
                FeGoggle.more());
        return true;
    }

    /** Outlook lines: when an output goes short, when the banks fill, and where they settle. */
    private void addOutlookLines(List<Component> tooltip, boolean isPlayerSneaking) {
        ReserveProjection.Result outlook = this.outlook;
        // Nothing is shown until a projection exists.
        if (outlook.trace().length == 0) return;
        ReserveProjection.Milestone firstShort = outlook.first(ReserveProjection.Kind.SHORT);
        ReserveProjection.Milestone full = outlook.first(ReserveProjection.Kind.FULL);
        ReserveProjection.Milestone settle = outlook.first(ReserveProjection.Kind.SETTLES);
        String line;
        ChatFormatting color;
        if (outlook.shortNow()) {
            line = "An output is short now";
            color = ChatFormatting.GOLD;
        } else if (firstShort != null) {
            line = "All served for about " + ReserveWords.span(firstShort.tick()) + ", then "
                + ReserveWords.outputName(firstShort.output()) + " goes short";
            // Under 1200 ticks shows red, under 12000 yellow, otherwise green.
            color = firstShort.tick() < 1200 ? ChatFormatting.RED
                : firstShort.tick() < 12000 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
        } else if (full != null) {
            line = "All served; banks full in about " + ReserveWords.span(full.tick());
            color = ChatFormatting.GREEN;
        } else {
            // With no milestones, a draining rate reads as served for the horizon, anything else
            // as holding.
            line = reserveRate < 0 ? "All served for the next " + ReserveWords.horizon() : "All served, banks holding";
            color = ChatFormatting.GREEN;
        }
        tooltip.add(Component.literal("    ")
            .append(Component.literal(line)
                .withStyle(color)));
        String supplyChange = ReserveWords.nextSupplyChange(outlook);
        if (supplyChange != null) tooltip.add(FeGoggle.dim(supplyChange));
        if (settle != null) tooltip.add(FeGoggle.dim("Banks settle near " + settle.value() + "%"));
        if (isPlayerSneaking) tooltip.add(FeGoggle.dim("Solar follows the sun, burners their fuel"));
    }

    // --- Configured rates ----------------------------------------------------

    public static int portRate() {
        // Falls back to 65536 when the config value cannot be read.
        try {
            return ModConfiguration.COMMON.batteryControllerPortRate.get();
        } catch (RuntimeException e) {
            return 65536;
        }
    }

    public static int inputRate() {
        // Twice the port rate, computed in long and capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, 2L * portRate());
    }

    public static int busCapacity() {
        int configured;
        try {
            configured = ModConfiguration.COMMON.batteryControllerBuffer.get();
        } catch (RuntimeException e) {
            configured = 64000;
        }
        // The bus is at least three input rates: with the 65536 fallback that is 393216, above a
        // configured 64000.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(configured, 3L * inputRate()));
    }

    public IEnergyStorage terminalInputHandle(int port) {
        // Out-of-range ports get the shared empty handle.
        return port >= 0 && port < terminalInputs.length ? terminalInputs[port] : NULL_TERMINAL_INPUT;
    }

    /**
     * Accepts nothing, holds nothing and gives nothing.
     */
    private static final IEnergyStorage NULL_TERMINAL_INPUT = new IEnergyStorage() {

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return 0;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    /** Receive-only handles for energy pushed into each input, limited by the input's ceiling and the bus room. */
    private final IEnergyStorage[] terminalInputs = newTerminalInputs();

    private IEnergyStorage[] newTerminalInputs() {
        IEnergyStorage[] inputs = new IEnergyStorage[3];
        for (int i = 0; i < inputs.length; i++) {
            // Each handle captures its own input index.
            final int socketIndex = i;
            inputs[i] = new IEnergyStorage() {

                private void refill(long now) {
                    // The first receive in a new game time resets this input's pushed count.
                    if (now != pushTick[socketIndex]) {
                        pushTick[socketIndex] = now;
                        pushSpent[socketIndex] = 0;
                    }
                }

                @Override
                public int receiveEnergy(int maxReceive, boolean simulate) {
                    // Refused while the input is disabled, managed-shed or locked FORCE_OFF.
                    if (level == null || !inputEnabled[socketIndex] || isManagedShed() || upstreamLock == FeLock.FORCE_OFF)
                        return 0;
                    long now = level.getGameTime();
                    refill(now);
                    // A zero ceiling (no wires found, or before any tick) falls back to
                    // inputRate().
                    int cap = inputCeiling[socketIndex] > 0 ? inputCeiling[socketIndex] : inputRate();
                    // Pulls count only within the same game time: a cap of 2000 with 1200 pulled
                    // and 500 pushed leaves 300.
                    int pulledThisTick = pulledTick == now ? pulledNow[socketIndex] : 0;
                    int take = Math.min(
                        Math.min(maxReceive, Math.max(0, cap - pushSpent[socketIndex] - pulledThisTick)),
                        Math.max(0, busCapacity() - energy));
                    if (take <= 0) return 0;
                    // Real receives go straight into the bus; the accumulator carries them into
                    // next tick's readouts and generation.
                    if (!simulate) {
                        energy += take;
                        pushSpent[socketIndex] += take;
                        pushedInputAccumulator[socketIndex] += take;
                        setChanged();
                    }
                    return take;
                }

                @Override
                public int extractEnergy(int maxExtract, boolean simulate) {
                    return 0;
                }

                @Override
                public int getEnergyStored() {
                    // Reports the bus, shared by all three input handles.
                    return energy;
                }

                @Override
                public int getMaxEnergyStored() {
                    return busCapacity();
                }

                @Override
                public boolean canExtract() {
                    return false;
                }

                @Override
                public boolean canReceive() {
                    return true;
                }
            };
        }
        return inputs;
    }

    // --- Board exchange -------------------------------------------------------

    private final Map<Long, FeExportReport> exportReports = new HashMap<>();
    private final Map<Long, Long> exportReportUntil = new HashMap<>();

    @Override
    public void acceptExportReport(FeExportReport report) {
        // Empty reports and client calls are ignored; reports are keyed by board position, so a
        // newer one replaces the older.
        if (report == null || !report.isPresent() || level == null || level.isClientSide()) return;
        exportReports.put(report.panelPos(), report);
        // A report stays live for ten ticks after it arrives.
        exportReportUntil.put(report.panelPos(), level.getGameTime() + 10L);
    }

    public boolean upstreamHoldsCharging() {
        return firstHoldingReport() != null;
    }

    /** The live export report that holds charging with the strongest stance, or null. */
    @Nullable
    public FeExportReport firstHoldingReport() {
        if (level == null || exportReports.isEmpty()) return null;
        long now = level.getGameTime();
        // Expired reports are pruned on every read.
        exportReportUntil.entrySet()
            .removeIf(e -> now > e.getValue());
        exportReports.keySet()
            .retainAll(exportReportUntil.keySet());
        FeExportReport best = null;
        for (FeExportReport r : exportReports.values()) {
            if (!r.holdCharging()) continue;
            // Among reports that hold charging, the highest stance ordinal wins.
            if (best == null || r.stance()
                .ordinal() > best.stance()
                    .ordinal()) best = r;
        }
        return best;
    }

    /** Boards that pushed into this controller recently, each until its answer expires. */
    private final Map<Long, Long> pushingPanelsUntil = new HashMap<>();
    private static final int BOARD_ANSWER_GRACE_TICKS = 10;
    private boolean syncedUpstreamHold;

    @Override
    public void notePushFrom(BlockPos pdu, int fePerTick) {
        if (pdu == null || level == null || level.isClientSide()) return;
        // A pushing board is answered for ten ticks after its last push.
        pushingPanelsUntil.put(pdu.asLong(), level.getGameTime() + BOARD_ANSWER_GRACE_TICKS);
    }

    @Override
    public FeReserveReport boardReserveReport() {
        return reserveState;
    }

    @Override
    public void acceptHoldTarget(int feFromNow, long expiresAt) {
        // A target with no owner is booked under Long.MIN_VALUE.
        acceptHoldTarget(Long.MIN_VALUE, feFromNow, expiresAt);
    }

    @Override
    public void acceptHoldTarget(long owner, int feFromNow, long expiresAt) {
        if (level == null || level.isClientSide()) return;
        // Negative targets are stored as zero.
        holdBook.accept(owner, Math.max(0, feFromNow), expiresAt);
    }

    public boolean isHoldTargetActive() {
        return level != null && holdBook.largest(level.getGameTime())
            .isPresent();
    }

    /** The largest live hold target, in FE. */
    public int holdTargetFe() {
        // Only the largest live target counts; expired ones are ignored by the book.
        if (level != null && level.isClientSide()) return syncedHoldFe;
        return level == null ? 0 : holdBook.largest(level.getGameTime())
            .fe();
    }

    public int configuredFloorPct() {
        return level == null || !level.isClientSide() ? sizedBand().floorPct() : syncedConfiguredFloorPct;
    }

    public int bandCriticalWant() {
        return level == null || !level.isClientSide() ? bandWant.want() : syncedBandWant;
    }

    /** The hold target as a percent of this controller's reserve. */
    public int holdTargetPct() {
        if (level != null && level.isClientSide()) return syncedHoldPct;
        int fe = holdTargetFe();
        if (fe <= 0) return 0;
        // The hold FE is wrapped in a supply outlook so FeSupplyOutlook turns it into a percent of
        // bank capacity.
        FeSupplyOutlook.Result outlook = new FeSupplyOutlook.Result(0, fe, fe, 0, false);
        return FeSupplyOutlook.holdPctFor(outlook, reserveCapacity());
    }

    /** The sized band, with its floor raised to the hold target when that is higher. */
    private FeReserveBand.Band effectiveBand() {
        FeReserveBand.Band band = sizedBand();
        int hold = holdTargetPct();
        // Floor 10 with a hold of 25 gives a band of 25 with the same ceiling and healthy point.
        if (hold <= band.floorPct()) return band;
        return new FeReserveBand.Band(hold, band.ceilingPct(), band.healthyPct());
    }

    private FeReserveBand.Band sizedBand() {
        // Sized against bank capacity, critical want, discharge rate and ride time.
        return bandSettings().band(reserveCapacity, bandWant.want(), reserveDischargeRate(), rideTicks());
    }

    /** The band settings in effect: the operator's, or the server default. The client reads the synced copy. */
    public FeBandSettings bandSettings() {
        // The client uses the synced copy, or the server default if none arrived.
        if (level != null && level.isClientSide())
            return syncedBandSettings != null ? syncedBandSettings : FeBandSettings.server(band(), bandMinutes());
        return bandSettings != null ? bandSettings : FeBandSettings.server(band(), bandMinutes());
    }

    public boolean isBandCustom() {
        return level == null || !level.isClientSide() ? bandSettings != null : syncedBandCustom;
    }

    public int bandFullRate() {
        // The client prefers the synced rate whenever it is positive.
        return level != null && level.isClientSide() && syncedFullRate > 0 ? syncedFullRate : reserveDischargeRate();
    }

    public void setBandUnit(FeBandSettings.Unit unit) {
        // Changing the unit rebases the settings on the current capacity, want, rate, ride time
        // and default minutes.
        applyBand(
            bandSettings()
                .withUnit(unit, reserveCapacity, bandWant.want(), reserveDischargeRate(), rideTicks(), bandMinutes()));
    }

    public void setBandEdge(int index, int percent) {
        // Only edge indexes 0..2 are accepted.
        if (index >= 0 && index <= 2) applyBand(
            bandSettings()
                .withEdge(index, percent));
    }

    public void setBandCap(int index, int value) {
        if (index >= 0 && index <= 2) applyBand(
            bandSettings()
                .withCap(index, value));
    }

    /** Return to the server default band. */
    public void resetBand() {
        // Only an existing custom band triggers a save and sync.
        if (bandSettings != null) {
            bandSettings = null;
            setChanged();
            syncNow();
        }
    }

    private void applyBand(FeBandSettings settings) {
        // Settings equal to those in effect are ignored, so picking the default does not store a
        // custom band.
        if (settings.equals(bandSettings())) return;
        bandSettings = settings;
        setChanged();
        syncNow();
    }

    private static CompoundTag writeBand(FeBandSettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Unit", settings.unit()
            .name());
        // Edges and caps are saved as three-element arrays that readBand requires.
        tag.putIntArray("Edges", new int[] { settings.floor(), settings.top(), settings.healthy() });
        tag.putIntArray("Caps", new int[] { settings.capFloor(), settings.capTop(), settings.capHealthy() });
        return tag;
    }

    /** Reads a saved band, or null when the arrays are not three long. An unknown unit falls back to minutes. */
    @Nullable
    private static FeBandSettings readBand(CompoundTag tag) {
        int[] edges = tag.getIntArray("Edges");
        int[] caps = tag.getIntArray("Caps");
        // Any other length discards the saved band.
        if (edges.length != 3 || caps.length != 3) return null;
        FeBandSettings.Unit unit = FeBandSettings.Unit.MINUTES;
        try {
            unit = FeBandSettings.Unit.valueOf(tag.getString("Unit"));
        } catch (IllegalArgumentException ignored) {}
        return new FeBandSettings(
            unit,
            edges[0],
            edges[1],
            edges[2],
            caps[0],
            caps[1],
            caps[2]);
    }

    /** Passes this tick's reserve report to the boards that are still pushing into this controller. */
    private void answerPushingPanels() {
        if (level == null || pushingPanelsUntil.isEmpty()) return;
        long now = level.getGameTime();
        // Expired entries are dropped; unloaded boards are skipped but kept until they expire.
        pushingPanelsUntil.entrySet()
            .removeIf(e -> now > e.getValue());
        for (Long key : pushingPanelsUntil.keySet()) {
            BlockPos pos = BlockPos.of(key);
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof PowerDistributionUnitBE pdu) pdu.noteDownstreamReserve(reserveState);
        }
    }

    /** The enabled outputs' demand, each capped at its ceiling, plus the charge claim, capped at the input rate. */
    public int declaredDemandFePerTick() {
        // Outputs of 500 (ceiling 400) and 300 (ceiling 1000) plus a claim of 100 give 800, then
        // capped at inputRate().
        int sum = 0;
        for (int i = 0; i < 3; i++) if (outputEnabled[i]) sum = FeRates.plus(
            sum,
            Math.min(Math.max(0, outputDemand[i]), Math.max(0, outputCeiling[i])));
        sum = FeRates.plus(sum, Math.max(0, chargeClaim));
        return Math.min(inputRate(), sum);
    }

    @Override
    public int ratedDrawFePerTick() {
        // A forced-off controller declares no draw to the grid.
        return upstreamLock == FeLock.FORCE_OFF ? 0 : declaredDemandFePerTick();
    }

    @Override
    public int measuredDrawFePerTick() {
        // Last tick's pushed total, the draw this controller actually took.
        return Math.max(0, pushedInputTotal());
    }

    /**
     * Critical demand over the enabled, wired outputs: the whole demand of a Critical output, otherwise the critical
     * demand its boards declared.
     */
    @Override
    public int declaredCriticalDemandFePerTick() {
        int sum = 0;
        for (int i = 0; i < 3; i++)
            if (outputEnabled[i] && !portLinks.get(BatteryControllerPorts.outputPort(i))
                .isEmpty()) {
                int ceil = Math.max(0, outputCeiling[i]);
                sum = FeRates.plus(
                    sum,
                    outputPriority[i] == FePriority.CRITICAL ? Math.min(Math.max(0, outputDemand[i]), ceil)
                        : Math.min(Math.max(0, outputCriticalDemand[i]), ceil));
            }
        return Math.min(inputRate(), sum);
    }

    /** The chosen upstream tier, or else the highest non-Critical priority among the enabled, wired outputs. */
    @Override
    public FePriority managedPriority() {
        // An explicitly chosen tier always wins.
        if (upstreamTierChosen) return upstreamTier;
        FePriority tier = upstreamTier;
        // Lower ordinal is higher priority; Critical outputs and disabled or unwired ones are left
        // out.
        for (int i = 0; i < 3; i++)
            if (outputEnabled[i] && outputPriority[i] != FePriority.CRITICAL && !portLinks
                .get(BatteryControllerPorts.outputPort(i))
                .isEmpty() && outputPriority[i].ordinal() < tier.ordinal()) tier = outputPriority[i];
        return tier;
    }

    @Override
    public void setManagedPriority(FePriority tier) {
        // Setting a tier marks it chosen, so from then on it overrides the outputs.
        if (tier == null || (upstreamTier == tier && upstreamTierChosen)) return;
        upstreamTier = tier;
        upstreamTierChosen = true;
        setChanged();
    }

    @Override
    public FeLock managedLock() {
        return upstreamLock;
    }

    @Override
    public void setManagedLock(FeLock lock) {
        // Null or unchanged locks are ignored.
        if (lock == null || upstreamLock == lock) return;
        upstreamLock = lock;
        setChanged();
    }

    @Override
    public void setManagedShed(boolean shed) {
        if (level == null || level.isClientSide()) return;
        // A shed at tick 100 keeps the inputs closed through tick 110; clearing a shed takes
        // effect at once.
        managedShedUntil = shed ? level.getGameTime() + SHED_GRACE_TICKS : Long.MIN_VALUE;
    }

    @Override
    public boolean isManagedShed() {
        return level != null && level.getGameTime() <= managedShedUntil;
    }

    public static int reserveDischargeRate() {
        // Three times the port rate.
        return portRate() * 3;
    }

    public static int reserveChargeRate() {
        // Three times the input rate, in long and capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, inputRate() * 3L);
    }

    public static int rideTicks() {
        try {
            // Falls back to 1200 when the config cannot be read.
            return ModConfiguration.COMMON.batteryControllerRideTicks.get();
        } catch (RuntimeException e) {
            return 1200;
        }
    }

    public static int chargeClaimPct() {
        // Falls back to 60 when the config cannot be read.
        try {
            return ModConfiguration.COMMON.batteryControllerChargeClaimPct.get();
        } catch (RuntimeException e) {
            return 60;
        }
    }

    public static FeReserveBand.Band band() {
        try {
            // Any read failure falls back to the default band.
            return new FeReserveBand.Band(
                ModConfiguration.COMMON.batteryControllerBandFloorPct.get(),
                ModConfiguration.COMMON.batteryControllerBandCeilingPct.get(),
                ModConfiguration.COMMON.batteryControllerBandHealthyPct.get());
        } catch (RuntimeException e) {
            return FeReserveBand.Band.DEFAULT;
        }
    }

    public static FeReserveBand.Minutes bandMinutes() {
        try {
            return new FeReserveBand.Minutes(
                ModConfiguration.COMMON.batteryControllerBandFloorMinutes.get(),
                ModConfiguration.COMMON.batteryControllerBandCeilingMinutes.get(),
                ModConfiguration.COMMON.batteryControllerBandHealthyMinutes.get());
        } catch (RuntimeException e) {
            return FeReserveBand.Minutes.DEFAULT;
        }
    }

    public FeReserveReport reserveState() {
        return reserveState;
    }

    public int chargeClaimFePerTick() {
        return chargeClaim;
    }

    public int outputPanelCount(int o) {
        return inRange(o) ? outputPanels[o] : 0;
    }

    public int outputCriticalDemand(int o) {
        return inRange(o) ? outputCriticalDemand[o] : 0;
    }

    public int outputBoardAsked(int o) {
        return inRange(o) ? outputBoardAsked[o] : 0;
    }

    public int outputBoardGranted(int o) {
        return inRange(o) ? outputBoardGranted[o] : 0;
    }

    public FeBoardDeal.Reason outputBoardReason(int o) {
        FeBoardDeal.Reason r = inRange(o) ? outputBoardReason[o] : null;
        // A null slot reads as GRANTED.
        return r == null ? FeBoardDeal.Reason.GRANTED : r;
    }

    /**
     * Answers the boards on the outputs: each output's board cap is shared among its boards, then one deal splits the
     * offer across all boards, and the answers are shared back over the outputs each board sits on.
     */
    private void answerBoards(
        List<List<PowerDistributionUnitBE>> boardsByOutput,
        List<List<FeGridNode>> nodesByOutput,
        Set<Long> ownNodeKeys,
        List<BatteryControllerPlan.Output> outs,
        BatteryControllerPlan.Plan plan,
        boolean held,
        long now) {
        // Maps are rebuilt each call; delivered FE per board is summed from its nodes over every
        // output it sits on.
        boardCouldGive.clear();
        boardDelivered.clear();
        for (int i = 0; i < 3; i++) {
            outputBoardAsked[i] = 0;
            outputBoardGranted[i] = 0;
            outputBoardReason[i] = FeBoardDeal.Reason.GRANTED;
            for (FeGridNode n : nodesByOutput.get(i)) {
                PowerDistributionUnitBE board = boardOfNode.get(n.nodeKey());
                if (board == null) continue;
                boardDelivered.merge(
                    board.getBlockPos()
                        .asLong(),
                    Math.max(0, portFlowByNode.getOrDefault(n.nodeKey(), 0)),
                    FeRates::plus);
            }
        }
        // Without banks the per-output board figures stay at zero and GRANTED, and no answers are
        // sent.
        if (reserveCapacity <= 0) return;

        List<PowerDistributionUnitBE> allBoards = new ArrayList<>(2);
        Map<PowerDistributionUnitBE, Integer> indexOf = new IdentityHashMap<>();
        List<FeBoardDeal.Request> reqs = new ArrayList<>(2);
        for (List<PowerDistributionUnitBE> group : boardsByOutput) {
            for (PowerDistributionUnitBE b : group) {
                // Each board appears once, with one request, in first-seen order.
                if (!indexOf.containsKey(b)) {
                    indexOf.put(b, allBoards.size());
                    allBoards.add(b);
                    reqs.add(
                        b.boardRequest(
                            worldPosition.asLong()));
                }
            }
        }
        if (allBoards.isEmpty()) return;

        int n = allBoards.size();
        // Spare is generation less the charge claim, floored at zero.
        int spare = Math.max(0, generation - chargeClaim);
        int[] total = new int[n];
        int[][] eachOutput = new int[3][n];
        boolean[][] uses = new boolean[3][n];
        int servedLoads = 0;
        for (int o = 0; o < 3; o++) {
            // Claim is the cost of this output's non-board loads; what the plan granted, up to
            // that claim, adds to servedLoads.
            int claim = 0;
            for (FeGridNode m : nodesByOutput.get(o))
                if (!ownNodeKeys.contains(m.nodeKey())) claim = FeRates.plus(
                    claim,
                    Math.max(
                        0,
                        costByNode.getOrDefault(m.nodeKey(), 0)));
            BatteryControllerPlan.Grant grant = plan.grants()
                .get(o);
            servedLoads = FeRates.plus(servedLoads, Math.min(claim, Math.max(0, grant.granted())));

            List<PowerDistributionUnitBE> grp = boardsByOutput.get(o);
            if (grp.isEmpty()) continue;
            // The output's board cap is split among its boards by their request totals; a board's
            // total is summed over its outputs.
            int cap = BatteryControllerPlan.boardCap(outs.get(o), grant, spare, claim);
            int[] demand = new int[grp.size()];
            for (int k = 0; k < demand.length; k++) demand[k] = reqs.get(indexOf.get(grp.get(k)))
                .total();
            int[] share = FeBoardDeal.shareWire(demand, cap);
            for (int k = 0; k < demand.length; k++) {
                int bi = indexOf.get(grp.get(k));
                uses[o][bi] = true;
                eachOutput[o][bi] = share[k];
                total[bi] = FeRates.plus(total[bi], share[k]);
            }
        }
        boolean[] none = new boolean[n];
        // Boards that no output offered anything are flagged.
        for (int i = 0; i < n; i++) none[i] = total[i] <= 0;

        // Each board is ranked by the highest priority among the outputs it sits on.
        int[] prio = new int[n];
        // MAX_VALUE until an output is found, then the smallest ordinal among the board's outputs.
        Arrays.fill(prio, Integer.MAX_VALUE);
        for (int o = 0; o < 3; o++) for (int i = 0; i < n; i++)
            if (uses[o][i]) prio[i] = Math.min(prio[i], outs.get(o)
                .priority()
                .ordinal());
        // One split gives every board its answer, valid until BOARD_ANSWER_GRACE_TICKS ahead.
        List<FeBoardDeal.Answer> answers = FeBoardDeal.split(
            worldPosition.asLong(),
            false,
            FeBoardDeal.Offer.of(reserveState, servedLoads, held),
            reqs,
            total,
            none,
            prio,
            now + BOARD_ANSWER_GRACE_TICKS);
        int[] shortfallByOutput = new int[3];
        for (int i = 0; i < n; i++) {
            FeBoardDeal.Answer answer = answers.get(i);
            PowerDistributionUnitBE board = allBoards.get(i);
            board.acceptBoardAnswer(answer);
            // Could-give is the answer plus its spare, capped at the board's offered total.
            boardCouldGive.put(
                board.getBlockPos()
                    .asLong(),
                Math.min(total[i], FeRates.plus(answer.total(), answer.spare())));
            // Share the answer over the outputs in proportion to what each gave the board, or evenly if none did.
            int[] weights = new int[3];
            boolean any = false;
            for (int o = 0; o < 3; o++) {
                weights[o] = uses[o][i] ? eachOutput[o][i] : 0;
                any |= weights[o] > 0;
            }
            // A board offered nothing anywhere is split evenly over the outputs it sits on.
            if (!any) for (int o = 0; o < 3; o++)
                weights[o] = uses[o][i] ? 1 : 0;
            int[] askE = FeBoardDeal.shareWire(weights, answer.asked()
                .total());
            // Asked and granted amounts are each spread by the same weights.
            int[] giveE = FeBoardDeal.shareWire(weights, answer.total());
            for (int o = 0; o < 3; o++) if (uses[o][i]) {
                outputBoardAsked[o] = FeRates.plus(outputBoardAsked[o], askE[o]);
                outputBoardGranted[o] = FeRates.plus(outputBoardGranted[o], giveE[o]);
                // Each output reports the reason of the board with the largest shortfall on it.
                if (answer.shortfall() > shortfallByOutput[o]) {
                    shortfallByOutput[o] = answer.shortfall();
                    outputBoardReason[o] = answer.reason();
                }
            }
        }
    }

    /** What a board could be given: this tick's answer, else what it was delivered, else the controller's delivery. */
    @Override
    public int potentialFePerTickFor(long panelPos) {
        // Falls back to delivered FE when no answer exists, then to the controller's own total
        // delivery.
        Integer could = boardCouldGive.get(panelPos);
        if (could != null) return Math.max(0, could);
        Integer delivered = boardDelivered.get(panelPos);
        return delivered != null ? Math.max(0, delivered) : potentialFePerTick();
    }

    public boolean hasManagedOutput() {
        // True when any output claimed at least one board this tick.
        for (int p : outputPanels)
            if (p > 0) return true;
        return false;
    }

    public boolean upstreamHoldShown() {
        // The client reads the synced hold flag; the server checks live reports.
        return level != null && level.isClientSide() ? syncedUpstreamHold : upstreamHoldsCharging();
    }

    public ReserveProjection.Result outlook() {
        return outlook;
    }

    public int storeCount() {
        return storeCount;
    }

    public int storeStored() {
        return storeStored;
    }

    public int storeCapacity() {
        return storeCapacity;
    }

    public int storeCharged() {
        return storeCharged;
    }

    public int storeAsk() {
        return storeAsk;
    }

    public int storeBudget() {
        return lastStoreBudget;
    }

    public int portStoreCount(int port) {
        return port >= 0 && port < portStoreCount.length ? portStoreCount[port] : 0;
    }

    public int outputStoreFlow(int o) {
        return inRange(o) ? outputStoreFlow[o] : 0;
    }

    public int inputStoreFlow(int i) {
        return i >= 0 && i < 3 ? inputStoreFlow[i] : 0;
    }

    public int inputBankMove(int i) {
        return i < 0 || i >= 3 ? 0 : reserveMoveByPort[i];
    }

    public int bankDrawnFePerTick() {
        return bankDrawn;
    }

    public int bankChargedFePerTick() {
        return bankFilled;
    }

    public int bandHealthyPct() {
        return level == null || !level.isClientSide() ? effectiveBand().healthyPct() : syncedHealthyPct;
    }

    public int rideTicksShown() {
        return level == null || !level.isClientSide() ? rideTicks() : syncedRideTicks;
    }

    public int claimPctShown() {
        return level == null || !level.isClientSide() ? chargeClaimPct() : syncedClaimPct;
    }
}
