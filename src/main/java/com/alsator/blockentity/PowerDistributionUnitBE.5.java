/*
 * Gathers the supply seen on this unit's legs, forecasts it, and shares out a coming night's
 * shortfall. Each of the eight stud legs holds wire links to terminals, and leg 8 is the cable on
 * the back face. legGrids resolves each leg's networks and follows inline instruments downstream
 * into series grids, narrowing conduit ceilings as it goes; legCeiling and branchThroughputCeiling
 * rate the legs. surveyLegForecasts samples the forecast curves of uncapped, non-relaying sources,
 * and expectedSupplyDropFePerTick adds that drop to the survey's. splitNightHold turns the
 * outlook's shortfall into per-board shares and an own hold, which ownBankBand then uses to raise
 * the bank floor.
 */
package com.alsator.blockentity;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeInlineInstrument;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeSupplyOutlook;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.IndoorCable;
import com.alsator.power.PduMode;
import com.alsator.power.PduStudWiring;
import com.alsator.power.PduSupplySurvey;
import com.alsator.power.SolarCurve;
import com.alsator.power.WireTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Distribution unit with eight stud legs (the first {@value #HV_STUDS} high-voltage)
 * plus a back-conduit leg, surveying and forecasting the supply on its legs and
 * splitting a coming night's shortfall between its own banks and the boards on its legs.
 */
public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer,
        FeSupply, FeForecastingSource, IHaveGoggleInformation {
    /**
     * Starts EMPTY so expectedSupplyDropFePerTick can add its drop before any survey has been
     * taken.
     */
    private PduSupplySurvey.Result survey = PduSupplySurvey.Result.EMPTY;
    /**
     * The half-day projection line in the tooltip appears only while this is positive.
     */
    private int lastProjectedFe;
    private int syncedForecastDrop;
    /**
     * Counted out of 24 hours in the sneaking tooltip line, which appears only while no projection
     * is available.
     */
    private int syncedDayWarmBuckets;
    @Nullable
    private WeatherPanelBE branchWeatherPanel;
    private FeSupplyOutlook.Result outlook = FeSupplyOutlook.Result.NONE;
    private int syncedOutlookShortfall;
    private int syncedOutlookDarkTicks;
    private boolean syncedOutlookCertain;
    /**
     * Its drop counts only up to legFeedGeneration; see expectedSupplyDropFePerTick.
     */
    private PduSupplySurvey.Result legForecast = PduSupplySurvey.Result.EMPTY;
    /**
     * Written by splitNightHold as the last element of the split; a positive value raises the
     * floor in ownBankBand.
     */
    private int ownHoldFe;
    /**
     * The sum of the nonzero board shares stored in peerHoldShares.
     */
    private int peerHoldFe;
    /**
     * Cleared whenever the mode is not AUTO, or when there is no shortfall to hold against.
     */
    private boolean ownHoldApplied;
    private int syncedOwnHoldFe;
    private boolean syncedOwnHeld;
    private int syncedPeerHoldFe;
    /**
     * The tooltip shows this minus the forecast drop as the level supply falls to, never below 0.
     */
    private int lastGeneration;

    /**
     * Several links can lead to the same board position; splitNightHold gives each position one
     * share.
     */
    private record BoardLink(long nodeKey, BlockPos at, int leg) {}

    private final List<BoardLink> branchBoards = new ArrayList<>();
    private final List<FeGridNode> branchSources;
    private int legFeedGeneration;
    /**
     * Maps a node key to the capping instruments in front of it; a node with a non-empty list is
     * kept out of the leg forecast.
     */
    private final Map<Long, List<Long>> capsOfNode;
    /**
     * Any mode other than AUTO drops ownHoldApplied at the start of every split.
     */
    private PduMode mode;

    /** Forecasts of the uncapped, non-relaying sources fed directly on energised legs. */
    private PduSupplySurvey.Result surveyLegForecasts() {
        // With no level or no sources this returns EMPTY, so the leg forecast adds no drop.
        if (level == null || branchSources.isEmpty()) return PduSupplySurvey.Result.EMPTY;
        PduSupplySurvey.Builder fc = new PduSupplySurvey.Builder();
        for (FeGridNode n : branchSources) {
            // De-energised legs, nodes that resolve to a board peer, and nodes that are not grid
            // members are all skipped.
            if (!isLegEnergised(legOf(n)) || boardPeerOf(n) != null || !(n instanceof FeGridMember m)) continue;
            // A node behind a capping instrument is left out of the leg forecast.
            var caps = capsOfNode.get(n.nodeKey());
            if (caps != null && !caps.isEmpty()) continue;
            BlockEntity bbe = attachedBlockEntity(m);
            // The attached block entity must forecast, must not relay, and must also report a
            // supply; otherwise the node adds nothing.
            if (!(bbe instanceof FeForecastingSource fs) || fs.relays() || !(bbe instanceof FeSupply s)) continue;
            long key = bbe.getBlockPos().asLong();
            // Negative potential counts as 0; the potential and the curve share one position key
            // so the survey can pair them.
            fc.addSource(key, Math.max(0, s.potentialFePerTick()));
            noteForecast(fc, key, bbe);
        }
        return fc.build();
    }

    /**
     * The expected supply drop: the survey's drop plus the leg forecast's drop,
     * the latter capped at the generation the legs actually fed.
     */
    public int expectedSupplyDropFePerTick() {
        // The leg forecast's drop is capped at what the legs fed, and a negative feed counts as 0.
        // For example, a leg drop of 300 with 200 fed gives 200; with a survey drop of 150, the
        // result is FeRates.plus(150, 200).
        int own = Math.min(legForecast.expectedDropFePerTick(), Math.max(0, legFeedGeneration));
        return FeRates.plus(survey.expectedDropFePerTick(), own);
    }

    /**
     * Splits the outlook's shortfall between the boards on the legs, by their
     * declared critical demand, and this unit's own banks (see
     * {@link FeSupplyOutlook#splitHold}).
     */
    private void splitNightHold() {
        // Old shares are cleared first, so no board keeps a share from an earlier split, even on
        // the early return below.
        peerHoldShares.clear();
        if (mode != PduMode.AUTO) ownHoldApplied = false;
        // Without a level or a shortfall, both holds go to zero and nothing is held.
        if (level == null || !outlook.isShort()) {
            ownHoldFe = 0;
            peerHoldFe = 0;
            ownHoldApplied = false;
            return;
        }
        List<BlockPos> children = new ArrayList<>(branchBoards.size());
        List<Integer> demands = new ArrayList<>(branchBoards.size());
        for (BoardLink b : branchBoards) {
            if (children.contains(b.at())) continue; // the same board reached over another link
            // Only loaded positions holding a board peer take part; an unloaded board gets no
            // share. A negative declared demand counts as 0.
            if (level.isLoaded(b.at())
                    && level.getBlockEntity(b.at()) instanceof FeBoardPeer peer) {
                children.add(b.at());
                demands.add(Math.max(0, peer.declaredCriticalDemandFePerTick()));
            }
        }
        int[] demandArr = new int[demands.size()];
        for (int i = 0; i < demandArr.length; i++) demandArr[i] = demands.get(i);
        // demandArr runs in the same order as children, so split[i] belongs to children.get(i),
        // and the entry after the boards is the own share.
        int[] split = FeSupplyOutlook.splitHold(
                outlook.shortfallFe(), declaredCriticalDemandFePerTick(), demandArr);
        int peer = 0;
        for (int i = 0; i < children.size(); i++) {
            // Zero shares are not stored, so peerHoldShares names only the boards actually asked
            // to hold.
            if (split[i] > 0) {
                peerHoldShares.put(children.get(i).asLong(), split[i]);
                peer = FeRates.plus(peer, split[i]);
            }
        }
        peerHoldFe = peer;
        // The last share is this unit's own.
        ownHoldFe = split[split.length - 1];
    }

    private final Map<Long, Integer> peerHoldShares = new HashMap<>();
    public static final int HV_STUDS = 2;
    private int lastBackConduitRate;
    private static final int MAX_LEG_GRIDS = 16;

    /** The sized bank band, with its floor raised to cover this unit's own hold. */
    private FeReserveBand.Band ownBankBand(int leg, int legCeiling) {
        FeReserveBand.Band sized = sizedBankBand(leg, legCeiling);
        // The floor is left as sized unless there is a positive own hold and a positive leg
        // argument.
        if (ownHoldFe <= 0 || leg <= 0) return sized;
        // A result built with ownHoldFe and every other field zero or false lets holdPctFor
        // express the own hold as a percentage. The floor is raised only when that percentage is
        // above the sized floor, and the ceiling and healthy levels are kept.
        int held = FeSupplyOutlook.holdPctFor(
                new FeSupplyOutlook.Result(0, 0, ownHoldFe, 0, false), leg);
        return held <= sized.floorPct() ? sized
                : new FeReserveBand.Band(held, sized.ceilingPct(), sized.healthyPct());
    }

    /** The current sky, with the next change taken from the connected weather panel when it knows it. */
    private FeSupplyOutlook.Weather currentWeather() {
        // With no level, the weather is taken as steadily clear.
        if (level == null) return FeSupplyOutlook.Weather.steady(SolarCurve.Sky.CLEAR);
        // Thunder is tested before rain, so thunder wins when both hold.
        SolarCurve.Sky sky = level.isThundering()
                ? SolarCurve.Sky.THUNDER
                : level.isRaining() ? SolarCurve.Sky.RAIN
                : SolarCurve.Sky.CLEAR;
        FeSupplyOutlook.Weather board = FeSupplyOutlook.Weather.steady(sky);
        WeatherPanelBE panel = branchWeatherPanel;
        if (panel != null && !panel.isRemoved()) {
            int ticks = panel.ticksToNextChangeFor(level.getGameTime());
            // A negative count means the panel does not know the next change, so the weather stays
            // steady.
            if (ticks >= 0) {
                // After a change, a clear sky becomes rain and any other sky becomes clear, so
                // thunder is taken to clear rather than ease to rain.
                board = new FeSupplyOutlook.Weather(sky, ticks,
                    sky == SolarCurve.Sky.CLEAR
                        ? SolarCurve.Sky.RAIN
                        : SolarCurve.Sky.CLEAR);
            }
        }
        return board;
    }

    private void addForecastTooltip(List<Component> tooltip, boolean sneaking) {
        // For example, with lastGeneration 500 and a drop of 200, the line reads "to 300"; a drop
        // larger than generation shows 0.
        if (syncedForecastDrop > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT,
                            "Supply falling: down %,d FE/t within the minute, to %,d", syncedForecastDrop,
                            Math.max(0, lastGeneration - syncedForecastDrop)))
                            .withStyle(ChatFormatting.GOLD)));
        }
        if (lastProjectedFe > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT,
                            "Expecting %s FE over the next half day", compactFe(lastProjectedFe)))
                            .withStyle(ChatFormatting.AQUA)));
        } else if (sneaking && syncedDayWarmBuckets > 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Learning the day: %d of %d hours watched",
                    syncedDayWarmBuckets, 24)));
        }
        if (syncedOutlookShortfall > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT,
                            "Short %s FE before the sun is back%s", compactFe(syncedOutlookShortfall),
                            syncedOutlookCertain ? ", weather allowed for" : ""))
                            .withStyle(ChatFormatting.GOLD)));
            // syncedOwnHeld picks the wording: banks holding the amount, or the amount being only
            // this unit's own critical load.
            if (syncedOwnHoldFe > 0) {
                tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                        syncedOwnHeld
                                ? "Holding %s of it in its own banks"
                                : "%s of it is its own critical load, and no bank of its own holds it",
                        compactFe(syncedOwnHoldFe))));
            }
            if (syncedPeerHoldFe > 0) {
                tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                        "Asking the boards on its legs to hold %s",
                        compactFe(syncedPeerHoldFe))));
            }
        }
        // Ticks are turned into minutes and seconds at 20 ticks per second, so 7300 ticks is 365 s
        // and shows as 6:05.
        if (sneaking && syncedOutlookDarkTicks > 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                    "%d:%02d of the next day generating nothing",
                    syncedOutlookDarkTicks / 20 / 60, syncedOutlookDarkTicks / 20 % 60)));
        }
        if (holdTargetFe() > 0) {
            tooltip.add(FeGoggle.dim(String.format(
                    Locale.ROOT, "Holding %s FE back for a board upstream",
                    compactFe(holdTargetFe()))));
        }
    }

    /**
     * For example, 2,500,000 gives "2.5M", 45,678 gives "45k" because the division truncates, and
     * 9,999 stays "9,999".
     */
    private static String compactFe(int fe) {
        if (fe >= 1000000) {
            return String.format(Locale.ROOT, "%.1fM", fe / 1E06);
        }
        if (fe >= 10000) {
            return String.format(Locale.ROOT, "%,dk", fe / 1000);
        }
        return String.format(Locale.ROOT, "%,d", fe);
    }

    /** Adds one source's forecast curve to the survey. */
    private static void noteForecast(PduSupplySurvey.Builder fc, long sourceKey,
                                     @Nullable BlockEntity sbe) {
        // A block entity that does not forecast adds no curve.
        if (!(sbe instanceof FeForecastingSource fs)) return;
        // One sample is taken per forecast offset, and each negative sample is clamped to 0.
        int[] curve = new int[PduSupplySurvey.FORECAST_OFFSETS.length];
        for (int i = 0; i < curve.length; i++) {
            curve[i] = Math.max(0, fs.potentialFePerTickIn(PduSupplySurvey.FORECAST_OFFSETS[i]));
        }
        fc.addForecast(sourceKey, curve, fs.weatherSensitive(),
                fs.relayedWeatherShareFePerTick());
    }

    /** A member's position: its own when it is a block entity, else the source's, else its node key. */
    private static BlockPos memberPos(FeGridMember m, @Nullable BlockEntity sbe) {
        if (m instanceof BlockEntity be) return be.getBlockPos();
        return sbe != null ? sbe.getBlockPos() : BlockPos.of(m.nodeKey());
    }

    /**
     * Reports the potential for this particular node, clamped at 0, and 0 for a block entity that
     * is not a supply.
     */
    private static int ownGenerationOf(@Nullable BlockEntity sbe, long node) {
        return sbe instanceof FeSupply s ? Math.max(0, s.potentialFePerTickFor(node)) : 0;
    }

    /** Generation potential reported by Create: Addition, else by New Age. */
    private static int foreignGenerationOf(@Nullable BlockEntity sbe) {
        // A Create: Addition potential of zero or less falls through to New Age.
        int a = CreateAdditionCompatHelper.generationPotentialFePerTick(sbe);
        return a > 0 ? a : NewAgeCompatHelper.generationPotentialFePerTick(sbe);
    }

    /**
     * The key a foreign member is counted under: its controller when one
     * resolves, else its own position, else the raw node key.
     */
    private static long foreignTankKey(FeGridMember m, @Nullable BlockEntity sbe) {
        // Parts that share a controller are counted once, under the controller's position.
        BlockPos ctrl = CreateAdditionCompatHelper.controllerPosOf(sbe);
        if (ctrl != null) return ctrl.asLong();
        return sbe != null ? sbe.getBlockPos().asLong() : m.nodeKey();
    }

    private static long sourceKeyFor(FeGridMember m, @Nullable BlockEntity sbe) {
        return sbe != null ? sbe.getBlockPos().asLong() : m.nodeKey();
    }

    /**
     * The live {@link FeWireNetwork} reachable through the neighbour on {@code dir}:
     * a connector facing that way, a cable, or a meter or limiter whose output
     * faces this unit (then the grid on its input).
     */
    @Nullable
    private FeWireNetwork feedNetworkOn(Direction dir) {
        // Reads level without a null check, so this must only run while the entity has a level.
        BlockEntity be = level.getBlockEntity(worldPosition.relative(dir));
        if (be instanceof PowerConnectorBE conn) {
            // A connector counts only when its FACING equals dir; a connector without that
            // property gives null.
            return conn.getBlockState().hasProperty(PowerConnectorBlock.FACING)
                    && conn.getBlockState().getValue(PowerConnectorBlock.FACING) == dir
                    ? FeWireNetwork.liveNetworkOf(conn) : null;
        }
        if (be instanceof CableBE || be instanceof IndoorCableBE) {
            return FeWireNetwork.liveNetworkOf(be);
        }
        if (be instanceof PowerMeterBE m) {
            // A meter counts only when its output points at this unit, and then the grid on its
            // input side is returned, not the meter's own neighbour.
            return m.outputFace() == dir.getOpposite()
                    ? gridBehind(m.getBlockPos(), m.inputFace()) : null;
        }
        if (be instanceof PowerLimiterBE l) {
            return l.outputFace() == dir.getOpposite()
                    ? gridBehind(l.getBlockPos(), l.inputFace()) : null;
        }
        return null;
    }

    /** The live network on an instrument's input. */
    @Nullable
    private FeWireNetwork gridBehind(BlockPos pos, Direction face) {
        BlockEntity g = level.getBlockEntity(pos.relative(face));
        return g == null ? null : FeWireNetwork.liveNetworkOf(g);
    }

    public static int studRate() {
        // The ordinary stud rate is the base connector rate times the ADVANCED multiplier.
        return PowerConnectorBE.baseTransferRate() * ConnectorTier.ADVANCED.multiplier();
    }

    public static int studRate(int leg) {
        // Legs 0 and 1 get the high-voltage rate; any other index, including 8 and negatives, gets
        // the ordinary stud rate.
        return leg >= 0 && leg < HV_STUDS ? hvStudRate() : studRate();
    }

    public static int hvStudRate() {
        return PowerConnectorBE.baseTransferRate() * ConnectorTier.INDUSTRIAL.multiplier();
    }

    /** A leg's throughput ceiling; leg 8 is the back conduit, limited by the cable behind. */
    public int legCeiling(int leg) {
        if (leg == 8) {
            // With no cable on the back, leg 8 has a ceiling of 0; otherwise the cable's rate caps
            // backRate().
            int host = backConduitRate();
            return host <= 0 ? 0 : Math.min(backRate(), host);
        }
        // A stud leg with no links passes a null best tier.
        return PduStudWiring.ceiling(
                studRate(leg), PowerConnectorBE.baseTransferRate(), bestStudTier(leg));
    }

    /**
     * The rate of the cable on the back face ({@code 0} when there is none);
     * the last known rate while the level or that chunk is unavailable.
     */
    private int backConduitRate() {
        // The cached rate is returned while the level or the back chunk is missing, so a read
        // never forces the chunk.
        if (level == null) return lastBackConduitRate;
        BlockPos face = worldPosition.relative(backFace());
        if (!level.hasChunkAt(face)) return lastBackConduitRate;
        BlockEntity be = level.getBlockEntity(face);
        if (be instanceof CableBE c) {
            // Each successful read refreshes the cache, and it resets to 0 when the back block is
            // no cable.
            lastBackConduitRate = c.tier().rate(PowerConnectorBE.baseTransferRate());
        } else if (be instanceof IndoorCableBE) {
            lastBackConduitRate = IndoorCable.rate(PowerConnectorBE.baseTransferRate());
        } else {
            lastBackConduitRate = 0;
        }
        return lastBackConduitRate;
    }

    @Nullable
    private WireTier bestStudTier(int leg) {
        // Leg 8 and out-of-range legs have no stud tier.
        if (leg < 0 || leg >= 8) return null;
        List<WireTier> tiers = new ArrayList<>(studLinks.get(leg).size());
        for (StudLink l : studLinks.get(leg)) tiers.add(l.tier());
        return PduStudWiring.best(tiers);
    }

    /**
     * The sum of all nine leg ceilings, falling back to the stud rate while
     * every leg is at zero.
     */
    public int branchThroughputCeiling() {
        int sum = 0;
        for (int i = 0; i < 9; i++) sum += legCeiling(i);
        // When all nine ceilings are 0, the ordinary stud rate is reported instead of 0.
        return sum > 0 ? sum : studRate();
    }

    /**
     * Compares by identity, so two distinct network objects are never merged even when they are
     * equal.
     */
    private static boolean containsIdentity(List<FeWireNetwork> networks, FeWireNetwork network) {
        return indexOfIdentity(networks, network) >= 0;
    }

    private static int indexOfIdentity(List<FeWireNetwork> networks, FeWireNetwork network) {
        for (int i = 0; i < networks.size(); i++) {
            if (networks.get(i) == network) return i;
        }
        return -1;
    }

    private List<FeWireNetwork> legNetworks(int leg) {
        List<LegGrid> grids = legGrids(leg);
        List<FeWireNetwork> networks = new ArrayList<>(grids.size());
        for (LegGrid grid : grids) networks.add(grid.network());
        return networks;
    }

    private record LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series,
            List<Long> instruments, int pathCeiling) {
        LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series) {
            // A grid found directly starts with no instruments and a path ceiling equal to its
            // conduit ceiling.
            this(network, anchorKey, conduitCeiling, series, List.of(), conduitCeiling);
        }

        LegGrid {
            // List.copyOf keeps a later change to the passed list out of the record.
            instruments = List.copyOf(instruments);
        }
    }

    private List<LegGrid> legGrids(int leg) {
        return legGrids(leg, null);
    }

    /**
     * The grids on a leg: the network behind each stud link (or behind the back
     * conduit for leg 8), followed downstream through inline instruments.
     * Positions of instruments crossed are added to {@code instrumentKeys} when given.
     */
    private List<LegGrid> legGrids(int leg, @Nullable Set<Long> instrumentKeys) {
        // Only legs 0 to 8 have grids.
        if (level == null || leg < 0 || leg >= 9) return List.of();
        if (leg == 8) {
            BlockPos pos = worldPosition.relative(backFace());
            BlockEntity be = level.getBlockEntity(pos);
            // The back leg counts only a cable of either kind on the back face.
            if (!(be instanceof CableBE) && !(be instanceof IndoorCableBE)) return List.of();
            FeWireNetwork network = FeWireNetwork.liveNetworkOf(be);
            if (network == null) return List.of();
            List<LegGrid> grids = new ArrayList<>(2);
            grids.add(new LegGrid(network, pos.asLong(), network.conduitCeilingFrom(pos.asLong()), false));
            followInstruments(grids, 0, instrumentKeys);
            return grids;
        }
        if (studLinks.get(leg).isEmpty()) return List.of();
        List<LegGrid> grids = new ArrayList<>(2);
        for (StudLink link : studLinks.get(leg)) {
            // Link targets in unloaded chunks are skipped rather than loaded.
            if (!level.isLoaded(link.to())) continue;
            FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(link.to()));
            if (network == null) continue;
            // A network reached by two links of the same leg is listed once.
            boolean known = false;
            for (LegGrid grid : grids) {
                if (grid.network() == network) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                // The walk starts at this new grid, so instruments are followed only downstream of
                // networks not yet seen.
                int head = grids.size();
                grids.add(new LegGrid(network, link.to().asLong(), network.conduitCeilingFrom(link.to().asLong()),
                        false));
                followInstruments(grids, head, instrumentKeys);
            }
        }
        return grids;
    }

    /**
     * Walks inline instruments from the grid at {@code head} onward, adding each
     * new network on an instrument's output as a series grid and narrowing the
     * head grid's conduit ceiling to the path ceiling, up to
     * {@value #MAX_LEG_GRIDS} grids.
     */
    private void followInstruments(List<LegGrid> grids, int head, @Nullable Set<Long> instrumentKeys) {
        if (level == null) return;
        // The loop also visits grids appended during the walk, going breadth-first. The
        // MAX_LEG_GRIDS cap counts every grid on the leg, not just those behind this head.
        for (int g = head; g < grids.size() && grids.size() < MAX_LEG_GRIDS; g++) {
            for (FeGridMember member : grids.get(g).network().servedMembers()) {
                if (grids.size() >= MAX_LEG_GRIDS) return;
                // Re-read on every member, because the head grid may have been replaced in the
                // list since the outer loop reached g.
                LegGrid from = grids.get(g);
                BlockPos pos = devicePosOf(member);
                if (pos == null || !(level.getBlockEntity(pos) instanceof FeInlineInstrument instrument)) continue;
                // An instrument is followed only when its input side lies on the current network,
                // so a device facing back toward this unit is not crossed.
                if (!from.network().knowsPosition(pos.relative(instrument.inputFace()))) continue;
                BlockPos out = pos.relative(instrument.outputFace());
                if (!level.isLoaded(out)) continue;
                FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(out));
                if (network == null) continue;
                boolean known = false;
                for (LegGrid grid : grids) {
                    if (grid.network() == network) {
                        known = true;
                        break;
                    }
                }
                // Networks already on the leg are skipped, which ends loops through instruments.
                if (known) continue;
                if (instrumentKeys != null) instrumentKeys.add(pos.asLong());
                // The path ceiling is the lowest ceiling along the route. A path of 1000 into a
                // network rated 400 gives 400, and a later hop rated 600 stays at 400.
                int path = Math.min(from.pathCeiling(), network.conduitCeilingFrom(out.asLong()));
                LegGrid headGrid = grids.get(head);
                // Only the head's conduit ceiling narrows; its own path ceiling is kept as it was.
                grids.set(head, new LegGrid(headGrid.network(), headGrid.anchorKey(),
                        Math.min(headGrid.conduitCeiling(), path), headGrid.series(), headGrid.instruments(),
                        headGrid.pathCeiling()));
                // A series grid's conduit ceiling is MAX_VALUE, so its limit is carried only by
                // its path ceiling.
                grids.add(new LegGrid(network, out.asLong(), Integer.MAX_VALUE, true,
                        withInstrument(from.instruments(), pos, instrument), path));
            }
        }
    }

    /** The instrument list extended by {@code pos} when the instrument caps throughput. */
    private static List<Long> withInstrument(List<Long> instruments, BlockPos pos, FeInlineInstrument instrument) {
        // Non-capping instruments return the same list unchanged, so a series grid may share its
        // predecessor's list.
        if (!instrument.capsThroughput()) return instruments;
        List<Long> extended = new ArrayList<>(instruments.size() + 1);
        extended.addAll(instruments);
        extended.add(pos.asLong());
        return extended;
    }

    public record StudLink(BlockPos to, WireTier tier) {}

    /**
     * Holds eight lists for legs 0 to 7; leg 8 has no stud links.
     */
    private final List<List<StudLink>> studLinks = newStudLinks();

    private static List<List<StudLink>> newStudLinks() {
        List<List<StudLink>> links = new ArrayList<>(8);
        for (int i = 0; i < 8; i++) links.add(new ArrayList<>());
        return links;
    }

    public List<StudLink> studLinks(int leg) {
        // An out-of-range leg gets an empty, immutable list.
        return leg >= 0 && leg < 8 ? studLinks.get(leg) : List.of();
    }

    /** Whether any stud is wired or the back leg is rated. */
    public boolean hasAnyOutput() {
        return wiresOnStuds() > 0 || legRating(8) > 0;
    }

    public int wiresOnStuds() {
        int n = 0;
        for (List<StudLink> l : studLinks) n += l.size();
        return n;
    }

    @Override public int studLinkCount(int leg) { return studLinks(leg).size(); }

    @Override public boolean isLinkedToConnector(BlockPos ctrl) {
        // Scans every leg, so the same connector linked from any stud counts.
        for (List<StudLink> legLinks : studLinks) for (StudLink l : legLinks) {
            if (l.to().equals(ctrl)) return true;
        }
        return false;
    }

    @Override public void linkStud(int leg, FeWireTerminal target, WireTier tier) {
        // Runs only on the server, and only for stud legs 0 to 7.
        if (level == null || level.isClientSide() || leg < 0 || leg >= 8) return;
        // The position is stored immutable, and a null tier is stored as COPPER.
        studLinks.get(leg).add(new StudLink(target.terminalPos().immutable(),
            tier == null ? WireTier.COPPER : tier));
        // The target records the reverse link before the stud links are synced.
        target.addLink(worldPosition, tier);
        syncStudLinks();
    }

}
