/*
 * Routes display-link output into this mod's receivers: stats panels, status tower lights, data
 * dials, mini displays, stats recorders and holographic projectors. acceptText first works out the
 * target kind, then lets special sources (telemetry links, seismic rigs, clutches, cargo links,
 * battle screens) take over. Otherwise it pulls live values straight from the source block entity
 * through the overloaded autoRead helpers and, as a fallback, parses the joined text with
 * MetricParser. The only state kept between calls is the log throttle tick and a per-panel,
 * per-tunnel running sum of item throughput. Panel channel ids follow src_<sourceId>_line<n> for
 * text and src_<sourceId>_auto_<metricId> for auto data, and several helpers depend on that shape.
 */
package com.alsator.display;

import com.alsator.CreateStats;
import com.alsator.aerial.AerialTelemetrySource;
import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.DataDialBE;
import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.FeMotorBE;
import com.alsator.blockentity.FlowMeterBE;
import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.blockentity.InductionHeaterBE;
import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.SeismicLinks;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.compat.CreateAdditionCompat;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.DieselCompat;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.compat.ElectroEnergeticsCompat;
import com.alsator.compat.ElectroEnergeticsCompatHelper;
import com.alsator.compat.NewAgeCompat;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.compat.RefinedStorageCompat;
import com.alsator.compat.RefinedStorageCompatHelper;
import com.alsator.compat.SimulatedCompat;
import com.alsator.compat.SimulatedCompatHelper;
import com.alsator.data.MetricParser;
import com.alsator.data.MetricType;
import com.alsator.ground.GroundTelemetrySource;
import com.alsator.netscan.NetscanHost;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.rs.RsLinkReader;
import com.alsator.util.InstrumentSourceHelper;
import com.alsator.util.InventoryLookupHelper;
import com.alsator.util.KineticNetworkMetrics;
import com.alsator.util.StockpileSwitchMetrics;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity;
import com.simibubi.create.content.redstone.DirectedDirectionalBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Custom display target for Stats Display Panel.
 * Makes Stats Display Panel recognized as a valid display link target.
 * When a display link points at a panel, text data from ANY display source is captured.
 * Auto-read: if the source block is a known instrument (gauge, threshold switch),
 * the target reads its stats directly from the block entity.
 */
public class StatsDisplayTarget extends DisplayTarget {

    /**
     * Key in a display link's source config that marks the older form of stats opt-in;
     * isLegacyStatsDisplayLinkEnabled reads it as either an int or a byte.
     */
    public static final String STATS_DISPLAY_LINK_KEY = "StatsDisplayLink";
    /**
     * Game tick of the last debug line written by acceptText for this target instance, used to log
     * at most once every 20 ticks.
     */
    private long lastLogTick = 0;

    // Tunnel throughput text, e.g. "350 Iron Ingot / min"
    private static final Pattern TUNNEL_ITEM_PATTERN =
        java.util.regex.Pattern.compile("^\\s*[\\d,.]+\\s+(.+?)\\s*(?:/\\s*(?:s|sec|min|hr|hour))?\\s*$", java.util.regex.Pattern.CASE_INSENSITIVE);
    
    // Tracks period throughput per tunnel position per panel for cumulative totals
    // Map<panelBlockPos.asLong(), Map<tunnelBlockPos.asLong(), totalPeriodThroughput>>
    private final java.util.Map<Long, java.util.Map<Long, Double>> tunnelItemAccum = new java.util.LinkedHashMap<>();

    /**
     * Name that getStatsDisplayLinkSourceType returns for the generic item or fluid holder
     * fallback.
     */
    public static final String CONTAINER_SOURCE_TYPE = "Container";

    /**
     * Called by the display link once per line with that line's components. Each branch that fully
     * owns the source returns early, so the order matters. The opt-in check, telemetry heartbeats,
     * seismic rigs and the dedicated instruments must run before the generic cargo, auto-read and
     * text-parsing paths further down, or those sources would also be stored as plain text
     * channels.
     */
    @Override
    public void acceptText(int line, List<MutableComponent> components, DisplayLinkContext context) {
        // The target may be any of the supported receiver entities; the instanceof chain below
        // picks the handling for it.
        var target = context.getTargetBlockEntity();
        var sourcePos = context.getSourcePos();
        var sourceBe = context.getSourceBlockEntity();

        // Build source display string from components
        StringBuilder sb = new StringBuilder();
        // Components are joined with single spaces, so ["350", "Iron Ingot / min"] becomes "350
        // Iron Ingot / min", the shape TUNNEL_ITEM_PATTERN matches.
        for (MutableComponent c : components) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(c.getString());
        }
        // Trimmed so that a line holding only spaces counts as empty in the early returns below.
        String sourceStr = sb.toString().trim();

        // Without a level the time falls back to 0; that value still feeds the heartbeats further
        // down.
        long gameTime = target.getLevel() != null ? target.getLevel().getGameTime() : 0;
        // Throttles the debug line: with lastLogTick at 100, calls at ticks 101 to 119 stay silent
        // and tick 120 logs and moves the mark.
        if (gameTime - lastLogTick >= 20) {
            lastLogTick = gameTime;
            CreateStats.LOGGER.debug("[DisplayTarget] line={} text='{}' target={}",
                line, sourceStr, target.getClass().getSimpleName());
        }

        // Resolve target based on type
        StatsDisplayPanelBE panel = null;
        // At most one of these receivers is set by the branch below; later steps test which one is
        // non-null to pick where parsed text goes.
        StatusTowerLightBE towerLight = null;
        DataDialBE dataDial = null;
        MiniDisplayBE miniDisplay = null;
        // Panel parts forward to their controller, so every panel block in a multiblock writes to
        // the same entity.
        if (target instanceof StatsDisplayPanelBE panelTarget) {
            panel = panelTarget.getControllerBE();
            String statsDisplayLinkSourceType = getStatsDisplayLinkSourceType(sourceBe);
            // A source that could feed stats, but whose link hasn't chosen stats mode, is removed
            // from every panel registry, and the panel is flagged as needing opt-in. Nothing else
            // is recorded for it on this call.
            if (!statsDisplayLinkSourceType.isEmpty() && !isStatsDisplayLinkSelected(context)) {
                panel.removeSourceByPosition(sourcePos);
                panel.removeSafetyClutchByPosition(sourcePos);
                panel.removeKineticFlywheelByPosition(sourcePos);
                panel.removeAutoTransmissionClutchByPosition(sourcePos);
                panel.removeLoadBalancerByPosition(sourcePos);
                panel.removeMiniDisplayByPosition(sourcePos);
                panel.removeFreightManifestByPosition(sourcePos);
                panel.removeTrainStationByPosition(sourcePos);
                panel.aerialLinks().remove(sourcePos);
                panel.groundLinks().remove(sourcePos);
                panel.seismicLinks().remove(sourcePos);
                // Generic containers are named by their block name in the opt-in notice rather
                // than by the bare word Container.
                panel.markStatsDisplayLinkOptInRequired(
                    isGenericContainerType(statsDisplayLinkSourceType)
                        ? sourceBe.getBlockState().getBlock().getName().getString()
                        : statsDisplayLinkSourceType
                );
                return;
            }

            // Reaching this point means the link opted in or the source has no stats type, so any
            // earlier opt-in notice is cleared.
            panel.clearStatsDisplayLinkOptInRequired();
            // Telemetry sources only refresh a heartbeat keyed by source position and game time;
            // no text or metrics are stored for them here.
            if (sourceBe instanceof AerialTelemetrySource) {
                panel.aerialLinks().heartbeat(sourcePos, gameTime);
                return;
            } else if (sourceBe instanceof GroundTelemetrySource) {
                panel.groundLinks().heartbeat(sourcePos, gameTime);
                return;
            } else {
                // A scanner source, or a missing source entity, is resolved to a rig by the source position
                SeismicScannerBE rig = sourceBe != null && !(sourceBe instanceof SeismicScannerBE)
                    ? null
                    : SeismicLinks.rigAt(target.getLevel(), sourcePos);
                // Any other non-null source gives a null rig and falls through. The heartbeat is
                // keyed by the rig's own position, which need not equal sourcePos.
                if (rig != null) {
                    panel.seismicLinks().heartbeat(rig.getBlockPos(), gameTime);
                    return;
                }
            }
            // Battle screens register with the mode read from the link's config and skip
            // everything below.
            if (sourceBe instanceof BattleScreenDisplayBE battleScreen) {
                panel.setSourceType("Battle Bridge");
                panel.registerOrUpdateBattleScreen(sourcePos, battleScreen,
                    BattleScreenDisplaySource.readMode(context));
                return;
            }
            // Each dedicated instrument is first dropped from the generic source registry, so it
            // appears only through its own registry and not also as a plain source.
            if (sourceBe instanceof SafetyClutchBE safetyClutch) {
                panel.removeSourceByPosition(sourcePos);
                panel.registerOrUpdateSafetyClutch(sourcePos, safetyClutch);
                return;
            }
            if (sourceBe instanceof KineticFlywheelBE kineticFlywheel) {
                panel.removeSourceByPosition(sourcePos);
                panel.registerOrUpdateKineticFlywheel(sourcePos, kineticFlywheel);
                return;
            }
            if (sourceBe instanceof AutoTransmissionClutchBE autoClutch) {
                panel.removeSourceByPosition(sourcePos);
                panel.registerOrUpdateAutoTransmissionClutch(sourcePos, autoClutch);
                return;
            }
            if (sourceBe instanceof LoadBalancerBE loadBalancer) {
                panel.removeSourceByPosition(sourcePos);
                panel.registerOrUpdateLoadBalancer(sourcePos, loadBalancer);
                return;
            }
            if (sourceBe instanceof MiniDisplayBE miniDisplayBe) {
                panel.removeSourceByPosition(sourcePos);
                panel.registerOrUpdateMiniDisplay(sourcePos, miniDisplayBe);
                return;
            }
            if (sourceBe instanceof FreightManifestClipboardBE clipboard) {
                panel.removeSourceByPosition(sourcePos);
                panel.registerOrUpdateFreightManifest(sourcePos, clipboard);
                return;
            }
        } else if (target instanceof StatusTowerLightBE tl) {
            // Tower lights hand battle screens to the compact handler. Auto-readable sources and
            // production detectors are read directly, and a non-empty text line is still parsed
            // further down.
            towerLight = tl;
            if (sourceBe instanceof BattleScreenDisplayBE battleScreen) {
                BattleCompactTargetHandler.handleForTowerLight(towerLight, sourcePos, battleScreen);
                return;
            }
            // Production detectors are added here because isAutoReadSource does not list them.
            boolean shouldAutoRead = isAutoReadSource(sourceBe) || sourceBe instanceof ProductionDetectorBE;
            if (shouldAutoRead) {
                autoReadSource(towerLight, sourcePos, context);
                // Fall through to also accept text if present
                if (sourceStr.isEmpty()) return;
            }
        } else if (target instanceof DataDialBE dial) {
            // Data dials never parse text. They take cargo-link data or a compact auto-read, then
            // return.
            dataDial = dial;
            if (CargoLinkTargetHandler.isCargoLinkSource(context)) {
                CargoLinkTargetHandler.handleForDataDial(dataDial, sourcePos, sourceBe);
                return;
            }
            if (isDataDialAutoReadSource(sourceBe)) {
                autoReadSource(dataDial, sourcePos, context);
            }
            return;
        } else if (target instanceof MiniDisplayBE md) {
            // Mini displays resolve to their controller and, like dials, never reach the
            // text-parsing path.
            miniDisplay = md.getControllerBE();
            if (sourceBe instanceof BattleScreenDisplayBE battleScreen) {
                BattleCompactTargetHandler.handleForMiniDisplay(miniDisplay, sourcePos, battleScreen);
                return;
            }
            if (CargoLinkTargetHandler.isCargoLinkSource(context)) {
                CargoLinkTargetHandler.handleForMiniDisplay(miniDisplay, sourcePos, sourceBe);
                return;
            }
            // Only sources with compact readouts feed a mini display; anything else is ignored.
            if (InstrumentSourceHelper.supportsCompactAutoRead(sourceBe)) {
                autoReadSource(miniDisplay, sourcePos, context);
            }
            return;
        }

        // Cargo links are offered to each target kind. For a panel, a false return from the
        // handler lets processing continue to the generic paths.
        if (CargoLinkTargetHandler.isCargoLinkSource(context)) {
            if (panel != null) {
                if (CargoLinkTargetHandler.handleForPanel(panel, sourcePos, sourceBe)) {
                    return;
                }
            } else if (towerLight != null) {
                CargoLinkTargetHandler.handleForTowerLight(towerLight, sourcePos, sourceBe);
                return;
            } else if (target instanceof StatsRecorderBE) {
                CargoLinkTargetHandler.rejectForRecorder(sourcePos);
                return;
            } else if (target instanceof HolographicProjectorBE projector) {
                CargoLinkTargetHandler.handleForProjector(projector, sourcePos, sourceBe);
                return;
            }
        }

        // Auto-register train stations for departure board data routing
        if (sourceBe instanceof StationBlockEntity station && panel != null) {
            // Train stations register both as a source and for departure data, then processing
            // continues so their text line is stored as well.
            panel.setSourceType("Train Station");
            panel.registerOrUpdateSource(sourcePos, "Train Station");
            panel.registerOrUpdateTrainStation(sourcePos, station);
            panel.enableTrainConnection();
            CreateStats.LOGGER.debug("[DisplayTarget] Train station detected: {} -> enabling train connection",
                sourceBe.getClass().getSimpleName());
        }

        // A recorder auto-reads only when the link opted in or the source is a meter of the
        // Electro Energetics compat, and only for sources with rich auto-read. Otherwise it falls
        // through to text parsing.
        if (target instanceof StatsRecorderBE recorderTarget
                && (isStatsDisplayLinkSelected(context)
                || ElectroEnergeticsCompatHelper.isMeter(sourceBe))
                && InstrumentSourceHelper.supportsRichAutoRead(sourceBe)) {
            autoReadSource(recorderTarget, sourcePos, context);
            return;
        }

        // If the source is a known instrument, auto-read it
        if (panel != null && isStatsDisplayLinkSelected(context) && isAutoReadSource(sourceBe)) {
            // Panels auto-read known instruments only after opt-in. A blank text line ends the
            // call; otherwise the same line is also parsed as text.
            autoReadSource(panel, sourcePos, context);
            // Also accept text line if non-empty
            if (sourceStr.isEmpty()) return;
        }

        // Fall back to text parsing for compatibility
        if (sourceStr.isEmpty()) return;

        // autoSource marks sources whose values come from direct reads, so their text is not
        // stored again as a line channel below.
        boolean autoSource = isAutoReadSource(sourceBe) || sourceBe instanceof ProductionDetectorBE;
        // The parser yields both a numeric value and the metric type it recognised in the text.
        MetricParser.ParseResult parsed = MetricParser.parseWithType(sourceStr);
        float value = parsed.value();

        // A zero result with no '0' in the text is taken as text without a number, such as "Idle".
        // Auto sources still get a direct read for whichever target applies, and the text is
        // dropped; "0 RPM" passes through as a real zero.
        if (value == 0 && !sourceStr.contains("0")) {
            if (autoSource) {
                if (panel != null) {
                    autoReadSource(panel, sourcePos, context);
                } else if (towerLight != null) {
                    autoReadSource(towerLight, sourcePos, context);
                } else if (target instanceof HolographicProjectorBE projector) {
                    autoReadSource(projector, sourcePos, context);
                }
            }
            return;
        }

        if (panel != null) {
            // Register source and push text data (useful for auto-read sources too)
            String sourceType = detectSourceType(sourceBe);
            // Tunnel and chute text may carry no unit the parser knows. A GENERIC result is then
            // replaced by the rate unit from the link's Interval setting.
            MetricType resolvedMetric = parsed.type();
            boolean itemTunnelSource = isItemThroughputSource(sourceBe);
            if (itemTunnelSource && resolvedMetric == MetricType.GENERIC) {
                resolvedMetric = detectItemThroughputMetricType(context);
            }
            if (!autoSource) {
                // Text lines land in channel src_<sourceId>_line<line>; the label fixes below look
                // the channel up by that same id.
                panel.onReceiveData(sourcePos, sourceType, line, value, resolvedMetric, sourceStr);
                if (sourceBe instanceof ProductionDetectorBE productionDetector) {
                    applyProductionDetectorChannelLabel(panel, sourcePos, line, productionDetector, sourceStr);
                }
                // The line's channel label is replaced with the item name, so a tunnel line reads
                // as, for example, Iron Ingot.
                if (itemTunnelSource && !sourceStr.isEmpty()) {
                    String itemName = resolveItemThroughputName(sourceBe, sourceStr);
                    if (itemName != null && !itemName.isEmpty()) {
                        String channelId = "src_" + panel.registerOrUpdateSource(sourcePos, sourceType).getSourceId()
                            + "_line" + line;
                        DataChannel ch = panel.getChannel(channelId);
                        // The label is compared first, so an unchanged name triggers no set.
                        if (ch != null && !ch.getLabel().equals(itemName)) {
                            ch.setLabel(itemName);
                        }
                    }
                }

                // If tunnel is displaying item throughput, compute period items and store cumulative totals
                if ("Tunnel".equals(sourceType) && itemTunnelSource && value > 0) {
                    // Each accepted update adds one period's share: 120 items/min adds 2.0, 5
                    // items/sec adds 5.0 and 3600 items/hr adds 1.0. Any other metric type adds
                    // nothing.
                    double periodItems = 0;
                    if (resolvedMetric == MetricType.ITEMS_PER_MIN)       periodItems = value / 60.0;
                    else if (resolvedMetric == MetricType.ITEMS_PER_SEC)  periodItems = value;
                    else if (resolvedMetric == MetricType.ITEMS_PER_HR)   periodItems = value / 3600.0;

                    if (periodItems > 0) {
                        // The running sum is keyed first by panel position and then by tunnel
                        // position, and is reported as the tunnel source's total_items auto
                        // metric.
                        long pk = panel.getBlockPos().asLong();
                        long bk = sourcePos.asLong();
                        tunnelItemAccum
                            .computeIfAbsent(pk, k -> new java.util.LinkedHashMap<>())
                            .merge(bk, periodItems, Double::sum);
                        // merge has just stored this key, so the lookup always finds a value.
                        double total = tunnelItemAccum.get(pk).get(bk);
                        panel.onAutoData(sourcePos, sourceType,
                            "total_items", "Passed Items", (float) total, MetricType.ITEM_COUNT);
                    }
                }
            }
            // Also run auto-read for compatible items
            autoReadSource(panel, sourcePos, context);
        } else if (target instanceof StatsRecorderBE recorder) {
            // Recorders keep only the parsed value, its type and the raw text, with no source
            // position or line number.
            recorder.onReceiveData(value, parsed.type(), sourceStr);
        } else if (towerLight != null) {
            // Tower lights store text for sources that are not auto-read, using the same
            // interval-based unit fix as panels.
            String sourceType = detectSourceType(sourceBe);
            MetricType resolvedMetric = parsed.type();
            if (isItemThroughputSource(sourceBe) && resolvedMetric == MetricType.GENERIC) {
                resolvedMetric = detectItemThroughputMetricType(context);
            }
            if (!autoSource) {
                towerLight.onReceiveData(sourcePos, sourceType, line, value, resolvedMetric, sourceStr);
            }
        } else if (target instanceof HolographicProjectorBE projector) {
            // Projectors store text for sources that are not auto-read, then always attempt a
            // direct read as well.
            String sourceType = detectSourceType(context.getSourceBlockEntity());
            MetricType resolvedMetric = parsed.type();
            if (isItemThroughputSource(context.getSourceBlockEntity()) && resolvedMetric == MetricType.GENERIC) {
                resolvedMetric = detectItemThroughputMetricType(context);
            }
            if (!autoSource) {
                projector.onReceiveData(sourcePos, sourceType, line, value, resolvedMetric, sourceStr);
            }
            autoReadSource(projector, sourcePos, context);
        }
    }

    /**
     * True when the link's active source is StatsLinkSource, or when its config carries the older
     * opt-in key. A null context is false.
     */
    public static boolean isStatsDisplayLinkSelected(@Nullable DisplayLinkContext context) {
        if (context != null && context.blockEntity() != null && context.blockEntity().activeSource instanceof StatsLinkSource) {
            return true;
        }
        return isLegacyStatsDisplayLinkEnabled(context != null ? context.sourceConfig() : null);
    }

    /**
     * Accepts the key stored as an int, where any nonzero value counts, or as a byte read as a
     * boolean. A missing key or any other tag type gives false.
     */
    private static boolean isLegacyStatsDisplayLinkEnabled(@Nullable CompoundTag sourceConfig) {
        if (sourceConfig == null) return false;
        if (sourceConfig.contains(STATS_DISPLAY_LINK_KEY, Tag.TAG_INT)) {
            return sourceConfig.getInt(STATS_DISPLAY_LINK_KEY) != 0;
        }
        if (sourceConfig.contains(STATS_DISPLAY_LINK_KEY, Tag.TAG_BYTE)) {
            return sourceConfig.getBoolean(STATS_DISPLAY_LINK_KEY);
        }
        return false;
    }

    /**
     * A source supports the stats link exactly when it maps to a non-empty type name.
     */
    public static boolean supportsStatsDisplayLink(@Nullable BlockEntity sourceBe) {
        return !getStatsDisplayLinkSourceType(sourceBe).isEmpty();
    }

    /**
     * Maps a source to the type name shown on panels, or to an empty string when it is not a stats
     * source. Checks run from concrete types through compat modules, energy capability and
     * class-name matches to the container fallback, and the first match wins; a tunnel that also
     * holds items is therefore named Tunnel, not Container.
     */
    public static String getStatsDisplayLinkSourceType(@Nullable BlockEntity sourceBe) {
        if (sourceBe == null) return "";
        if (sourceBe instanceof StressGaugeBlockEntity) return "Stressometer";
        if (sourceBe instanceof SpeedGaugeBlockEntity) return "Speedometer";
        if (sourceBe instanceof com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity) {
            return "Stockpile Switch";
        }
        if (sourceBe instanceof FluidTankBlockEntity tank) {
            BoilerData boiler = tank.boiler;
            // A tank whose boiler is active is named Steam Boiler, and any other tank is named
            // Fluid Tank.
            return (boiler != null && boiler.isActive()) ? "Steam Boiler" : "Fluid Tank";
        }
        if (sourceBe instanceof SmartObserverBlockEntity) return "Content Observer";
        if (sourceBe instanceof ProductionDetectorBE) return "Production Detector";
        if (sourceBe instanceof BattleScreenDisplayBE) return "Battle Bridge";
        if (sourceBe instanceof AerialTelemetrySource) return "VCC Mk IV Aerial";
        if (sourceBe instanceof GroundTelemetrySource) return "VCC Ground Mk IV";
        if (sourceBe instanceof SeismicScannerBE) return "Seismic Survey";
        if (sourceBe instanceof SafetyClutchBE) return "Safety Clutch";
        if (sourceBe instanceof AutoTransmissionClutchBE) return "Auto Variable Clutch";
        if (sourceBe instanceof KineticFlywheelBE) return "Kinetic Flywheel";
        if (sourceBe instanceof FlowMeterBE) return "Flow Meter";
        if (sourceBe instanceof LoadBalancerBE) return "Load Balancer";
        if (sourceBe instanceof MiniDisplayBE) return "Mini Display";
        if (sourceBe instanceof FreightManifestClipboardBE) return "Freight Manifest";
        if (sourceBe instanceof DispatchBoardBE) return "Dispatch Board";
        if (sourceBe instanceof PowerDistributionUnitBE) return "Power Distribution Unit";
        if (sourceBe instanceof BatteryControllerBE) return "FE Battery Controller";
        if (sourceBe instanceof PowerConnectorBE) return "Power Connector";
        if (sourceBe instanceof CapacitorBankBE) return "Capacitor Bank";
        if (sourceBe instanceof KineticDynamoBE) return "Kinetic Dynamo";
        if (sourceBe instanceof FeMotorBE) return "FE Motor";
        if (sourceBe instanceof PowerMeterBE) return "Power Meter";
        if (sourceBe instanceof PowerLimiterBE) return "Power Limiter";
        // Each compat helper is asked only when its mod is available; an empty answer moves on to
        // the next one.
        if (RefinedStorageCompat.isAvailable()) {
            String rsSourceType = RefinedStorageCompatHelper.getSourceType(sourceBe);
            if (!rsSourceType.isEmpty()) return rsSourceType;
        }
        if (SimulatedCompat.isAvailable()) {
            String simulatedSourceType = SimulatedCompatHelper.getSourceType(sourceBe);
            if (!simulatedSourceType.isEmpty()) return simulatedSourceType;
        }
        if (CreateAdditionCompat.isAvailable()) {
            String createAdditionSourceType = CreateAdditionCompatHelper.getSourceType(sourceBe);
            if (!createAdditionSourceType.isEmpty()) return createAdditionSourceType;
        }
        if (DieselCompat.isAvailable()) {
            String dieselSourceType = DieselCompatHelper.getSourceType(sourceBe);
            if (!dieselSourceType.isEmpty()) return dieselSourceType;
        }
        if (NewAgeCompat.isAvailable()) {
            String newAgeSourceType = NewAgeCompatHelper.getSourceType(sourceBe);
            if (!newAgeSourceType.isEmpty()) return newAgeSourceType;
        }
        if (sourceBe instanceof InductionHeaterBE) return "Induction Heater";
        // Any other block exposing an energy storage capability is named after its block.
        if (InstrumentSourceHelper.hasEnergyStorageCapability(sourceBe)) {
            return sourceBe.getBlockState().getBlock().getName().getString();
        }
        // Simple-name matching accepts any class whose name contains these words, such as
        // BrassTunnelBlockEntity or SmartChuteBlockEntity.
        String className = sourceBe.getClass().getSimpleName();
        if (className.contains("Tunnel") || className.contains("Chute")) return "Tunnel";
        if (className.contains("Station")) return "Train Station";
        if (className.contains("FactoryPanel")) return "Factory Panel";
        // Last resort: anything holding an item or fluid capability is a container.
        return holdsSomething(sourceBe) ? "Container" : "";
    }

    /**
     * True iff the block entity exposes an item handler or fluid handler capability
     * (the most generic {@link BlockPos}-based lookup, with a {@code null} side). Used as
     * the permissive fallback so anything that holds items/fluids becomes selectable.
     */
    public static boolean holdsSomething(@Nullable BlockEntity sourceBe) {
        // A block entity that has no level cannot be looked up, so it counts as holding nothing.
        if (sourceBe == null || sourceBe.getLevel() == null) return false;
        Level level = sourceBe.getLevel();
        BlockPos pos = sourceBe.getBlockPos();
        // Items go through InventoryLookupHelper; fluids use the NeoForge block capability with no
        // side.
        if (InventoryLookupHelper.resolveItemHandler(level, pos, sourceBe, null) != null) return true;
        return level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
            pos, (Direction) null) != null;
    }

    /** "Container" is the generic item/fluid holder fallback, not a specific instrument source. */
    public static boolean isGenericContainerType(String sourceType) {
        return "Container".equals(sourceType);
    }

    /**
     * Runs the full type lookup, so a block matched by any earlier rule is never a plain
     * container.
     */
    private static boolean isPlainContainer(@Nullable BlockEntity sourceBe) {
        return "Container".equals(getStatsDisplayLinkSourceType(sourceBe));
    }

    /**
     * Name used on the text path: the stats type when there is one, then the Electro Energetics
     * helper's type, then the simple class name with BlockEntity removed. For example,
     * MechanicalPressBlockEntity gives MechanicalPress.
     */
    private String detectSourceType(BlockEntity sourceBe) {
        String statsDisplayLinkSourceType = getStatsDisplayLinkSourceType(sourceBe);
        if (!statsDisplayLinkSourceType.isEmpty()) return statsDisplayLinkSourceType;
        if (sourceBe == null) return "";

        String electroEnergeticsSourceType = ElectroEnergeticsCompatHelper.getSourceType(sourceBe);
        if (!electroEnergeticsSourceType.isEmpty()) return electroEnergeticsSourceType;

        return sourceBe.getClass().getSimpleName().replace("BlockEntity", "");
    }

    /**
     * Decides whether a source is read directly rather than only through its text. Flow meters,
     * rich-auto-read instruments, plain containers and Refined Storage network entities qualify; a
     * class-name list then covers Create's gauges, switches, tanks, observers, stations and
     * factory panels.
     */
    private boolean isAutoReadSource(BlockEntity sourceBe) {
        if (sourceBe == null) return false;
        if (sourceBe instanceof FlowMeterBE) {
            return true;
        }
        if (InstrumentSourceHelper.supportsRichAutoRead(sourceBe)) {
            return true;
        }
        // Anything holding items or fluid can be linked and browsed.
        if (isPlainContainer(sourceBe)) {
            return true;
        }
        if (RefinedStorageCompat.isAvailable() && RefinedStorageCompatHelper.isNetworkBlockEntity(sourceBe)) {
            return true;
        }
        String cn = sourceBe.getClass().getSimpleName();
        return cn.contains("StressGauge") || cn.contains("SpeedGauge")
            || cn.contains("ThresholdSwitch") || cn.contains("FluidTank")
            || cn.contains("SmartObserver") || cn.contains("Station")
            || cn.contains("FactoryPanel");
    }

    private boolean isDataDialAutoReadSource(BlockEntity sourceBe) {
        return InstrumentSourceHelper.supportsCompactAutoRead(sourceBe);
    }

    /**
     * Auto-read instrument data directly from the source BE.
     * Calls actual Create Mod public methods on the block entity types.
     */
    private void autoReadSource(StatsDisplayPanelBE panel, BlockPos sourcePos,
                                 DisplayLinkContext context) {
        // With no source entity, only the Diesel compat may emit, using the link's config and the
        // panel's level; nothing else runs either way.
        BlockEntity sourceBe = context.getSourceBlockEntity();
        if (sourceBe == null) {
            if (DieselCompat.isAvailable()
                && DieselCompatHelper.emitAutoData(panel, sourcePos, null, context.sourceConfig(), panel.getLevel())) {
                return;
            }
            return;
        }
        // Every reader tests its own type and does nothing on a mismatch, so calling them all in
        // turn lets only the matching ones emit. A reader that throws stops the ones after it, and
        // the failure is only logged at debug level.
        try {
            autoReadStressGauge(panel, sourcePos, sourceBe);
            autoReadSpeedGauge(panel, sourcePos, sourceBe);
            autoReadThresholdSwitch(panel, sourcePos, sourceBe);
            autoReadBoiler(panel, sourcePos, sourceBe);
            autoReadContentObserver(panel, sourcePos, sourceBe);
            autoReadContainer(panel, sourcePos, sourceBe);
            autoReadProductionDetector(panel, sourcePos, sourceBe);
            autoReadTrainStation(panel, sourcePos, sourceBe);
            autoReadFactoryPanel(panel, sourcePos, sourceBe);
            autoReadFlowMeter(panel, sourcePos, sourceBe);
            autoReadInductionHeater(panel, sourcePos, sourceBe);
            autoReadTopologyScanner(panel, sourcePos, sourceBe);
            // When the Refined Storage link reader handles the source, the compat chain is
            // skipped.
            if (RsLinkReader.emit(panel, sourcePos, sourceBe)) {
                return;
            }
            autoReadCompat(panel, sourcePos, sourceBe, context.sourceConfig());
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Auto-read failed for {}: {}",
                sourceBe.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Dials take the whole InstrumentSourceHelper readout in one replaceAutoData call rather than
     * one call per metric.
     */
    private void autoReadSource(DataDialBE dial, BlockPos sourcePos,
                                DisplayLinkContext context) {
        BlockEntity sourceBe = context.getSourceBlockEntity();
        if (sourceBe == null) return;
        try {
            InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(sourceBe, null);
            dial.replaceAutoData(sourcePos, readout.sourceType(), readout.metrics());
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Data dial auto-read failed for {}: {}",
                sourceBe.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Works like the dial path, but passes the display's tracked filter items into the readout.
     */
    private void autoReadSource(MiniDisplayBE display, BlockPos sourcePos,
                                DisplayLinkContext context) {
        BlockEntity sourceBe = context.getSourceBlockEntity();
        if (sourceBe == null) return;
        try {
            InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(sourceBe, null,
                display.getTrackedFilterItems());
            display.replaceAutoData(sourcePos, readout.sourceType(), readout.metrics());
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Mini display auto-read failed for {}: {}",
                sourceBe.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Recorders receive the full readout together with the text-path source name.
     */
    private void autoReadSource(StatsRecorderBE recorder, BlockPos sourcePos,
                                DisplayLinkContext context) {
        BlockEntity sourceBe = context.getSourceBlockEntity();
        if (sourceBe == null) return;
        try {
            InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(sourceBe, null);
            recorder.onReceiveAutoData(sourcePos, detectSourceType(sourceBe), readout);
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Recorder auto-read failed for {}: {}",
                sourceBe.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Projector reads cover gauges, switches, tanks, observers and stations, then the compat
     * chain. Containers, production detectors and factory panels are not read for projectors.
     */
    private void autoReadSource(HolographicProjectorBE projector, BlockPos sourcePos,
                                DisplayLinkContext context) {
        BlockEntity sourceBe = context.getSourceBlockEntity();
        if (sourceBe == null) return;
        try {
            autoReadStressGauge(projector, sourcePos, sourceBe);
            autoReadSpeedGauge(projector, sourcePos, sourceBe);
            autoReadThresholdSwitch(projector, sourcePos, sourceBe);
            autoReadBoiler(projector, sourcePos, sourceBe);
            autoReadContentObserver(projector, sourcePos, sourceBe);
            autoReadTrainStation(projector, sourcePos, sourceBe);
            autoReadCompat(projector, sourcePos, sourceBe, context.sourceConfig());
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Auto-read (projector) failed for {}: {}",
                sourceBe.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Tower light reads cover everything the projector does, plus production detectors and factory
     * panels, followed by the compat chain.
     */
    private void autoReadSource(StatusTowerLightBE towerLight, BlockPos sourcePos,
                                DisplayLinkContext context) {
        BlockEntity sourceBe = context.getSourceBlockEntity();
        if (sourceBe == null) return;
        try {
            autoReadStressGauge(towerLight, sourcePos, sourceBe);
            autoReadSpeedGauge(towerLight, sourcePos, sourceBe);
            autoReadThresholdSwitch(towerLight, sourcePos, sourceBe);
            autoReadBoiler(towerLight, sourcePos, sourceBe);
            autoReadContentObserver(towerLight, sourcePos, sourceBe);
            autoReadProductionDetector(towerLight, sourcePos, sourceBe);
            autoReadTrainStation(towerLight, sourcePos, sourceBe);
            autoReadFactoryPanel(towerLight, sourcePos, sourceBe);
            autoReadCompat(towerLight, sourcePos, sourceBe, context.sourceConfig());
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Auto-read (tower light) failed for {}: {}",
                sourceBe.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Tries each compat emitter in a fixed order and stops at the first one that returns true. If
     * none does, the generic readout is forwarded only for energy storage or power grid kinds with
     * at least one metric, through CreateAdditionCompatHelper.emitReadout.
     */
    private void autoReadCompat(IAutoDataReceiver receiver, BlockPos sourcePos, BlockEntity sourceBe,
                                @Nullable CompoundTag sourceConfig) {
        if (RsLinkReader.emit(receiver, sourcePos, sourceBe)) {
            return;
        }
        if (ElectroEnergeticsCompat.isAvailable()
            && ElectroEnergeticsCompatHelper.emitAutoData(receiver, sourcePos, sourceBe)) {
            return;
        }
        if (CreateAdditionCompat.isAvailable()
            && CreateAdditionCompatHelper.emitAutoData(receiver, sourcePos, sourceBe)) {
            return;
        }
        if (NewAgeCompat.isAvailable()
            && NewAgeCompatHelper.emitAutoData(receiver, sourcePos, sourceBe)) {
            return;
        }
        if (SimulatedCompat.isAvailable()
            && SimulatedCompatHelper.emitAutoData(receiver, sourcePos, sourceBe)) {
            return;
        }
        if (DieselCompat.isAvailable()
            && DieselCompatHelper.emitAutoData(receiver, sourcePos, sourceBe, sourceConfig)) {
            return;
        }
        InstrumentSourceHelper.SourceReadout readout =
            InstrumentSourceHelper.readSource(sourceBe, null);
        InstrumentSourceHelper.SourceKind kind = readout.sourceKind();
        if (kind == InstrumentSourceHelper.SourceKind.ENERGY_STORAGE
            || kind == InstrumentSourceHelper.SourceKind.POWER_GRID) {
            if (!readout.metrics().isEmpty()) {
                CreateAdditionCompatHelper.emitReadout(receiver, sourcePos, readout);
            }
        }
    }

    /**
     * Counts tunnels and chutes by simple class name, plus whatever the Simulated compat reports
     * as item throughput.
     */
    private boolean isItemThroughputSource(BlockEntity sourceBe) {
        if (sourceBe == null) {
            return false;
        }
        if (SimulatedCompat.isAvailable() && SimulatedCompatHelper.isItemThroughputSource(sourceBe)) {
            return true;
        }
        String className = sourceBe.getClass().getSimpleName();
        return className.contains("Tunnel") || className.contains("Chute");
    }

    /**
     * Maps the link's Interval setting: 0 means per second, 2 per hour, and any other value per
     * minute. A missing key reads as 0 in a CompoundTag and so gives per second; a config access
     * that throws falls back to per minute.
     */
    private MetricType detectItemThroughputMetricType(DisplayLinkContext context) {
        try {
            return switch (context.sourceConfig().getInt("Interval")) {
                case 0 -> MetricType.ITEMS_PER_SEC;
                case 2 -> MetricType.ITEMS_PER_HR;
                default -> MetricType.ITEMS_PER_MIN;
            };
        } catch (Exception ignored) {
            return MetricType.ITEMS_PER_MIN;
        }
    }

    /**
     * Strips formatting codes, then takes the text between the leading number and an optional rate
     * suffix, so "350 Iron Ingot / min" gives Iron Ingot. Generic words such as items or total
     * give null, which leaves the channel label unchanged.
     */
    private String parseItemThroughputName(String sourceStr) {
        String clean = sourceStr.replaceAll("§[0-9a-fk-or]", "").trim();
        Matcher matcher = TUNNEL_ITEM_PATTERN.matcher(clean);
        if (!matcher.matches()) {
            return null;
        }

        String name = matcher.group(1).trim();
        if (name.equalsIgnoreCase("items") || name.equalsIgnoreCase("item") ||
            name.equalsIgnoreCase("total") || name.isEmpty()) {
            return null;
        }
        return name;
    }

    /**
     * Tries, in order, the Simulated compat stack, the item the tunnel is carrying now, its filter
     * item, and finally the name parsed from text. The first non-empty stack supplies its hover
     * name.
     */
    @Nullable
    private String resolveItemThroughputName(@Nullable BlockEntity sourceBe, String sourceStr) {
        if (SimulatedCompat.isAvailable()) {
            ItemStack simulatedStack = SimulatedCompatHelper.resolveItemThroughputDisplayStack(sourceBe);
            if (!simulatedStack.isEmpty()) {
                return simulatedStack.getHoverName().getString();
            }
        }

        ItemStack liveStack = getTunnelLiveStack(sourceBe);
        if (!liveStack.isEmpty()) {
            return liveStack.getHoverName().getString();
        }

        ItemStack filterStack = getTunnelFilterStack(sourceBe);
        if (!filterStack.isEmpty()) {
            return filterStack.getHoverName().getString();
        }

        return parseItemThroughputName(sourceStr);
    }

    /**
     * For brass tunnels this is the stack being distributed. Otherwise, or when that stack is
     * empty, it is the first non-empty stack from the entity's item handlers.
     */
    private ItemStack getTunnelLiveStack(@Nullable BlockEntity sourceBe) {
        if (sourceBe instanceof BrassTunnelBlockEntity brassTunnel) {
            ItemStack stackToDistribute = brassTunnel.getStackToDistribute();
            if (!stackToDistribute.isEmpty()) {
                return stackToDistribute;
            }
        }

        return findFirstHandlerStack(sourceBe);
    }

    /**
     * Scans behaviours in order and returns the first non-empty filter. A sided filter has every
     * side checked in Direction order before the plain filter check runs.
     */
    private ItemStack getTunnelFilterStack(@Nullable BlockEntity sourceBe) {
        if (!(sourceBe instanceof SmartBlockEntity smartBE)) {
            return ItemStack.EMPTY;
        }

        for (BlockEntityBehaviour behaviour : smartBE.getAllBehaviours()) {
            if (behaviour instanceof SidedFilteringBehaviour sidedFilter) {
                for (Direction side : Direction.values()) {
                    ItemStack filterStack = sidedFilter.getFilter(side);
                    if (!filterStack.isEmpty()) {
                        return filterStack;
                    }
                }
            }
            if (behaviour instanceof FilteringBehaviour filtering) {
                ItemStack filterStack = filtering.getFilter();
                if (!filterStack.isEmpty()) {
                    return filterStack;
                }
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Tries the unsided handler first, then each side in Direction order; the first non-empty
     * stack found wins.
     */
    private ItemStack findFirstHandlerStack(@Nullable BlockEntity sourceBe) {
        if (sourceBe == null) {
            return ItemStack.EMPTY;
        }

        IItemHandler itemHandler = InventoryLookupHelper.resolveItemHandler(
            sourceBe.getLevel(), sourceBe.getBlockPos(), sourceBe, null);
        if (itemHandler != null) {
            ItemStack stack = findFirstHandlerStack(itemHandler);
            if (!stack.isEmpty()) {
                return stack;
            }
        }

        for (Direction side : Direction.values()) {
            IItemHandler sidedHandler = InventoryLookupHelper.resolveItemHandler(
                sourceBe.getLevel(), sourceBe.getBlockPos(), sourceBe, side);
            if (sidedHandler == null) {
                continue;
            }

            ItemStack stack = findFirstHandlerStack(sidedHandler);
            if (!stack.isEmpty()) {
                return stack;
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Returns the first non-empty slot, scanning from slot 0; a null or fully empty handler gives
     * an empty stack.
     */
    private ItemStack findFirstHandlerStack(@Nullable IItemHandler itemHandler) {
        if (itemHandler == null) {
            return ItemStack.EMPTY;
        }

        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                return stack;
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Relabels a production detector's text-line channel by looking up src_<sourceId>_line<line>.
     * It leaves things alone when that channel doesn't exist or no label can be derived.
     */
    private void applyProductionDetectorChannelLabel(StatsDisplayPanelBE panel, BlockPos sourcePos,
                                                     int line,
                                                     ProductionDetectorBE detector, String sourceStr) {
        String sourceId = panel.registerOrUpdateSource(sourcePos, "Production Detector").getSourceId();
        String channelId = "src_" + sourceId + "_line" + line;
        DataChannel channel = panel.getChannel(channelId);
        if (channel == null) {
            return;
        }

        String desiredLabel = resolveProductionDetectorChannelLabel(detector, sourceStr);
        if (desiredLabel == null || desiredLabel.isEmpty()) {
            return;
        }

        if (!desiredLabel.equals(channel.getLabel())) {
            channel.setLabel(desiredLabel);
        }
    }

    /**
     * Rules in order: a Rate line ending in a bullet and a name keeps that name, so "Rate: 12/min
     * • Iron Ingot" gives "Throughput • Iron Ingot". Seen and Types map to fixed labels. Rate and
     * Total get the tracking summary appended when one is set. Any other prefix before a colon is
     * used unchanged.
     */
    @Nullable
    private String resolveProductionDetectorChannelLabel(ProductionDetectorBE detector, String sourceStr) {
        String clean = stripFormatting(sourceStr);
        if (clean.isEmpty()) {
            return null;
        }

        String rateLabel = extractProductionDetectorRateLabel(clean);
        if (rateLabel != null) {
            return rateLabel;
        }

        String prefix = extractTextPrefix(clean);
        if (prefix == null || prefix.isEmpty()) {
            return null;
        }

        if (prefix.equalsIgnoreCase("Seen")) {
            return "Total Seen";
        }
        if (prefix.equalsIgnoreCase("Types")) {
            return "Tracked Types";
        }

        String trackingLabel = detector.getTrackingSummaryLabel();
        // The summary counts as set only when it is non-empty and is neither of the two no-target
        // markers.
        boolean trackingEnabled = trackingLabel != null
            && !trackingLabel.isEmpty()
            && !"No target".equals(trackingLabel)
            && !"Unknown target".equals(trackingLabel);

        if (prefix.equalsIgnoreCase("Rate")) {
            return trackingEnabled ? "Throughput • " + trackingLabel : "Throughput";
        }
        if (prefix.equalsIgnoreCase("Total")) {
            return trackingEnabled ? "Total • " + trackingLabel : "Total";
        }
        return prefix;
    }

    /**
     * Returns the trimmed text before the first colon, so "Total: 40" gives Total. No colon, a
     * leading colon or only spaces before the colon give null.
     */
    @Nullable
    private String extractTextPrefix(String sourceStr) {
        String clean = stripFormatting(sourceStr);
        int colonIndex = clean.indexOf(':');
        if (colonIndex <= 0) {
            return null;
        }

        String prefix = clean.substring(0, colonIndex).trim();
        return prefix.isEmpty() ? null : prefix;
    }

    /**
     * Removes Minecraft section-sign formatting codes and trims the result; null becomes an empty
     * string.
     */
    private String stripFormatting(String sourceStr) {
        return sourceStr != null ? sourceStr.replaceAll("§[0-9a-fk-or]", "").trim() : "";
    }

    /**
     * Requires a case-insensitive "Rate:" prefix and takes what follows the last bullet. No
     * bullet, or a bullet at the very end, gives null.
     */
    @Nullable
    private String extractProductionDetectorRateLabel(String sourceStr) {
        if (!sourceStr.regionMatches(true, 0, "Rate:", 0, 5)) {
            return null;
        }

        int bulletIndex = sourceStr.lastIndexOf('•');
        if (bulletIndex < 0 || bulletIndex + 1 >= sourceStr.length()) {
            return null;
        }

        String trackingLabel = sourceStr.substring(bulletIndex + 1).trim();
        return trackingLabel.isEmpty() ? null : "Throughput • " + trackingLabel;
    }
    //  Create Mod Public API Auto-Reading                                    

    /**
     * Read stress gauge: stress%, current stress SU, capacity SU, remaining SU,
     * RPM, overstressed flag. All from StressGaugeBlockEntity public methods.
     */
    private void autoReadStressGauge(StatsDisplayPanelBE panel, BlockPos pos,
                                       BlockEntity be) {
        // Every metric goes under the Stressometer source. Remaining capacity is clamped at zero,
        // so capacity 256 with stress 300 reports 0 rather than -44.
        if (be instanceof StressGaugeBlockEntity gauge) {
            panel.setSourceType("Stressometer");

            // dialTarget is 0.0-1.0 representing stress%
            panel.onAutoData(pos, "Stressometer", "stress_pct",
                "Stress %", gauge.dialTarget * 100f, MetricType.STRESS_PERCENT);

            // Core stress data from public methods
            float currentStress = gauge.getNetworkStress();
            panel.onAutoData(pos, "Stressometer", "stress_su",
                "Current Stress (SU)", currentStress, MetricType.STRESS_SU);

            float capacity = gauge.getNetworkCapacity();
            panel.onAutoData(pos, "Stressometer", "capacity_su",
                "Capacity (SU)", capacity, MetricType.STRESS_SU);

            float remaining = Math.max(0, capacity - currentStress);
            panel.onAutoData(pos, "Stressometer", "remaining_su",
                "Remaining (SU)", remaining, MetricType.STRESS_SU);

            // RPM is reported as a magnitude, dropping the rotation direction.
            panel.onAutoData(pos, "Stressometer", "rpm",
                "RPM", Math.abs(gauge.getSpeed()), MetricType.RPM);

            panel.onAutoData(pos, "Stressometer", "overstressed",
                "Overstressed", gauge.isOverStressed() ? 1f : 0f,
                MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Direction is the meter's sign value as a GENERIC metric. The fluid_id metric uses the fluid
     * id as its label with a value of zero, so the id travels as text.
     */
    private void autoReadFlowMeter(StatsDisplayPanelBE panel, BlockPos pos, BlockEntity be) {
        if (be instanceof FlowMeterBE meter) {
            panel.setSourceType("Flow Meter");
            panel.onAutoData(pos, "Flow Meter", "flow_rate_mbt",
                "Flow Rate", meter.getFlowRateMbPerTick(), MetricType.FLUID_MB_PER_TICK);
            panel.onAutoData(pos, "Flow Meter", "flow_total_mb",
                "Total Moved", meter.getTotalMovedMb(), MetricType.FLUID_MB);
            panel.onAutoData(pos, "Flow Meter", "flow_direction",
                "Direction", meter.getFlowDirectionSign(), MetricType.GENERIC);
            panel.onAutoData(pos, "Flow Meter", "fluid_id",
                meter.getFluidId(), 0f, MetricType.GENERIC);
        }
    }

    /**
     * Read speed gauge: RPM, absolute speed, speed%.
     */
    private void autoReadSpeedGauge(StatsDisplayPanelBE panel, BlockPos pos,
                                      BlockEntity be) {
        // rpm keeps the sign of rotation while abs_rpm drops it; speed_pct is the gauge's dial
        // position scaled by 100.
        if (be instanceof SpeedGaugeBlockEntity gauge) {
            panel.setSourceType("Speedometer");
            float speed = gauge.getSpeed();
            panel.onAutoData(pos, "Speedometer", "rpm",
                "RPM", speed, MetricType.RPM);
            panel.onAutoData(pos, "Speedometer", "abs_rpm",
                "Speed (abs)", Math.abs(speed), MetricType.RPM);
            panel.onAutoData(pos, "Speedometer", "speed_pct",
                "Speed %", gauge.dialTarget * 100f, MetricType.GENERIC);
        }
    }

    /**
     * Read threshold switch: fill%, stock levels, thresholds, powered state.
     */
    private void autoReadThresholdSwitch(StatsDisplayPanelBE panel, BlockPos pos,
                                           BlockEntity be) {
        // StockpileSwitchMetrics supplies the amount unit, so the current amount, capacity,
        // minimum and thresholds all share whichever unit it reports.
        if (be instanceof ThresholdSwitchBlockEntity sw) {
            panel.setSourceType("Stockpile Switch");
            StockpileSwitchMetrics.Readout data = StockpileSwitchMetrics.read(sw);
            MetricType amtType = data.amountMetricType();

            panel.onAutoData(pos, "Stockpile Switch", "fill_pct",
                "Fill Level %", data.fillPercent(), MetricType.FILL_LEVEL);

            panel.onAutoData(pos, "Stockpile Switch", "stock_level",
                "Current Amount", data.currentAmount(), amtType);

            panel.onAutoData(pos, "Stockpile Switch", "stock_capacity",
                "Capacity", data.capacityAmount(), amtType);

            panel.onAutoData(pos, "Stockpile Switch", "min_level",
                "Minimum Level", data.minAmount(), amtType);

            panel.onAutoData(pos, "Stockpile Switch", "upper_thresh",
                "Upper Threshold", data.upperThreshold(), amtType);

            panel.onAutoData(pos, "Stockpile Switch", "lower_thresh",
                "Lower Threshold", data.lowerThreshold(), amtType);

            panel.onAutoData(pos, "Stockpile Switch", "powered",
                "Signal Output", sw.isPowered() ? 1f : 0f,
                MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Read fluid tank / boiler: tank fill, heat level, water supply, engines.
     * BoilerData is public in com.simibubi.create.content.fluids.tank.
     */
    private void autoReadBoiler(StatsDisplayPanelBE panel, BlockPos pos,
                                 BlockEntity be) {
        // A tank part is swapped for its controller so the readings cover the whole multiblock.
        // Base tank data is always reported under Fluid Tank, and boiler data is added under Steam
        // Boiler only while the boiler is active.
        if (be instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) tank = controller;

            String boilerSrcName = "Fluid Tank";

            // Basic tank data
            panel.onAutoData(pos, boilerSrcName, "tank_fill",
                "Tank Fill %", tank.getFillState() * 100f, MetricType.FILL_LEVEL);

            var tankInv = tank.getTankInventory();
            if (tankInv != null) {
                panel.onAutoData(pos, boilerSrcName, "fluid_amount",
                    "Fluid Amount (mB)", tankInv.getFluidAmount(), MetricType.FLUID_MB);
                panel.onAutoData(pos, boilerSrcName, "tank_capacity",
                    "Tank Capacity (mB)", tankInv.getCapacity(), MetricType.FLUID_MB);
            }

            // Boiler-specific data from public BoilerData
            BoilerData boiler = tank.boiler;
            // The panel's source type switches between Steam Boiler and Fluid Tank on every read,
            // following the boiler's current state.
            if (boiler != null && boiler.isActive()) {
                String boilerName = "Steam Boiler";
                panel.setSourceType("Steam Boiler");
                panel.onAutoData(pos, boilerName, "heat_level",
                    "Heat Level", boiler.activeHeat, MetricType.HEAT_LEVEL);
                panel.onAutoData(pos, boilerName, "theoretical_heat",
                    "Max Heat Capacity", boiler.getTheoreticalHeatLevel(),
                    MetricType.HEAT_LEVEL);
                panel.onAutoData(pos, boilerName, "water_supply",
                    "Water Supply", boiler.waterSupply, MetricType.WATER_SUPPLY);
                panel.onAutoData(pos, boilerName, "engines",
                    "Engines", boiler.attachedEngines, MetricType.ENGINE_COUNT);
                panel.onAutoData(pos, boilerName, "whistles",
                    "Whistles", boiler.attachedWhistles, MetricType.GENERIC);
                panel.onAutoData(pos, boilerName, "boiler_gauge",
                    "Boiler Gauge %", boiler.gauge.getValue(1) * 100f, MetricType.FILL_LEVEL);
                panel.onAutoData(pos, boilerName, "passive_heat",
                    "Passive Heat", boiler.passiveHeat ? 1f : 0f,
                    MetricType.BOOLEAN_FLAG);
            } else {
                // An inactive tank also records itself as the observed target of this source,
                // named by its block.
                panel.setSourceType("Fluid Tank");
                recordObservedTarget(panel, pos, boilerSrcName, tank.getLevel(), tank.getBlockPos());
            }
        }
    }

    private void autoReadInductionHeater(StatsDisplayPanelBE panel, BlockPos pos,
                                         BlockEntity be) {
        // Registers the heater explicitly, since no text path registers it, then reports heat,
        // charge, coil and cooking state.
        if (!(be instanceof InductionHeaterBE heater)) {
            return;
        }

        panel.setSourceType("Induction Heater");
        panel.registerOrUpdateSource(pos, "Induction Heater");

        panel.onAutoData(pos, "Induction Heater", "heat_level",
            "Heat Level", heater.getHeatTierOrdinal(), MetricType.HEAT_LEVEL);
        panel.onAutoData(pos, "Induction Heater", "charge_pct",
            "Charge %", heater.getChargePercent(), MetricType.FILL_LEVEL);
        panel.onAutoData(pos, "Induction Heater", "draw_su",
            "SU Draw", heater.getCurrentDrawSu(), MetricType.STRESS_SU);
        panel.onAutoData(pos, "Induction Heater", "rpm",
            "RPM", Math.abs(heater.getSpeed()), MetricType.RPM);
        panel.onAutoData(pos, "Induction Heater", "coil_present",
            "Coil", heater.hasCoil() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        panel.onAutoData(pos, "Induction Heater", "coil_health_pct",
            "Coil Health", heater.getCoilHealthPercent(), MetricType.FILL_LEVEL);
        panel.onAutoData(pos, "Induction Heater", "coil_seconds",
            "Coil Time", heater.getCoilSecondsRemaining(), MetricType.GENERIC);
        // Cooking is 1 only while an item is loaded and not yet done; Ready covers the done state.
        panel.onAutoData(pos, "Induction Heater", "cooking",
            "Cooking", heater.hasCookStack() && !heater.isCookDone() ? 1f : 0f,
            MetricType.BOOLEAN_FLAG);
        panel.onAutoData(pos, "Induction Heater", "cook_pct",
            "Cook %", heater.getCookProgressPercent(), MetricType.FILL_LEVEL);
        panel.onAutoData(pos, "Induction Heater", "cook_done",
            "Ready", heater.isCookDone() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        panel.onAutoData(pos, "Induction Heater", "cook_seconds",
            "Cook Time", heater.getCookSecondsRemaining(), MetricType.GENERIC);

        // The cook_item metric carries the item's name as its label and the stack count as its
        // value, for example Iron Ore with 3; an empty slot reports Empty with 0.
        ItemStack cookStack = heater.getCookStack();
        panel.onAutoData(pos, "Induction Heater", "cook_item",
            cookStack.isEmpty() ? "Empty" : cookStack.getHoverName().getString(),
            cookStack.getCount(), MetricType.ITEM_COUNT);
    }

    // Reads the survey graph held by a topology scanner host.
    private void autoReadTopologyScanner(StatsDisplayPanelBE panel, BlockPos pos,
                                         BlockEntity be) {
        // Reports the totals of the scan engine's graph. stress_pct is the load fraction times
        // 100, so 0.75 gives 75.
        if (!(be instanceof NetscanHost host)) {
            return;
        }

        panel.setSourceType("Topology Scanner");
        panel.registerOrUpdateSource(pos, "Topology Scanner");

        ScanGraph graph = host.scanEngine().graph();

        panel.onAutoData(pos, "Topology Scanner", "elements",
            "Elements Surveyed", graph.size(), MetricType.GENERIC);
        panel.onAutoData(pos, "Topology Scanner", "sources",
            "Sources", graph.sourceCount(), MetricType.GENERIC);
        panel.onAutoData(pos, "Topology Scanner", "machines",
            "Machines", graph.machineCount(), MetricType.GENERIC);
        panel.onAutoData(pos, "Topology Scanner", "stress_su",
            "Current Stress (SU)", graph.totalStress(), MetricType.STRESS_SU);
        panel.onAutoData(pos, "Topology Scanner", "capacity_su",
            "Capacity (SU)", graph.totalCapacity(), MetricType.STRESS_SU);
        panel.onAutoData(pos, "Topology Scanner", "stress_pct",
            "Stress %", graph.loadFraction() * 100f, MetricType.STRESS_PERCENT);
        panel.onAutoData(pos, "Topology Scanner", "overstressed",
            "Overstressed", graph.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        panel.onAutoData(pos, "Topology Scanner", "truncated",
            "Survey Truncated", graph.truncated() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
    }

    /**
     * Read content observer: observed inventory contents.
     * SmartObserverBlockEntity faces a direction, the block at that position
     * holds items we want to display.
     */
    private void autoReadContentObserver(StatsDisplayPanelBE panel, BlockPos pos,
                                           BlockEntity be) {
        // Reads the inventory the observer faces. With no direction, no level or no block entity
        // there, only the source type is set.
        if (!(be instanceof SmartObserverBlockEntity obs)) return;
        panel.setSourceType("Content Observer");

        // Get direction it's pointing  target pos is one block away in that dir
        Direction facing = DirectedDirectionalBlock.getTargetDirection(obs.getBlockState());
        if (facing == null) return;
        BlockPos targetPos = obs.getBlockPos().relative(facing);
        Level level = obs.getLevel();
        if (level == null) return;

        BlockEntity inventoryBe = level.getBlockEntity(targetPos);
        if (inventoryBe == null) return;

        // Records the faced block as this source's observed target, falling back to Inventory for
        // a blank name, and syncs only when setObservedTarget reports a change.
        SourceConfig sourceConfig = panel.registerOrUpdateSource(pos, "Content Observer");
        if (sourceConfig != null) {
            String targetName = level.getBlockState(targetPos).getBlock().getName().getString();
            if (targetName == null || targetName.isEmpty()) {
                targetName = "Inventory";
            }
            if (sourceConfig.setObservedTarget(targetPos, targetName)) {
                panel.markDirtyAndSync();
            }
        }

        // Item and fluid data can both be present. hasInventoryData tracks whether anything was
        // found, so the filter fallback below runs only when nothing was.
        var itemHandler = InventoryLookupHelper.resolveItemHandler(level, targetPos, inventoryBe, null);
        boolean hasInventoryData = false;
        if (itemHandler != null) {
            readItemHandler(panel, pos, "Content Observer", itemHandler);
            hasInventoryData = true;
        }
        // Create tanks are read through their controller so the fill of the whole multiblock is
        // shown.
        if (inventoryBe instanceof FluidTankBlockEntity fluidTankBE) {
            FluidTankBlockEntity controllerBE = fluidTankBE.getControllerBE();
            FluidTankBlockEntity tank = controllerBE != null ? controllerBE : fluidTankBE;
            recordObservedTarget(panel, pos, "Content Observer", level, tank.getBlockPos());
            if (DieselCompat.isAvailable()) {
                // Diesel compat data here is keyed by the tank's own position, not by the
                // observer's source position.
                DieselCompatHelper.emitAutoData(panel, tank.getBlockPos(), tank, null);
            }
            var tankInventory = tank.getTankInventory();
            if (tankInventory != null) {
                panel.onAutoData(pos, "Content Observer", "tank_fill",
                    "Tank Fill %", tank.getFillState() * 100f, MetricType.FILL_LEVEL);
                panel.onAutoData(pos, "Content Observer", "fluid_amount",
                    "Fluid Amount (mB)", tankInventory.getFluidAmount(), MetricType.FLUID_MB);
                panel.onAutoData(pos, "Content Observer", "tank_capacity",
                    "Tank Capacity (mB)", tankInventory.getCapacity(), MetricType.FLUID_MB);
                FluidStack fluid = tankInventory.getFluid();
                if (!fluid.isEmpty()) {
                    String fluidName = fluid.getHoverName().getString();
                    panel.onAutoData(pos, "Content Observer",
                        "fluid_" + sanitizeId(fluidName), fluidName + " (mB)",
                        fluid.getAmount(), MetricType.FLUID_MB);
                }
                hasInventoryData = true;
            }
        } else {
            // Other fluid holders are summed across their tanks, and a holder with capacity but no
            // fluid still reports totals. For example, two 4000 mB tanks with 1000 mB in one give
            // 1000 amount, 8000 capacity and 12.5% fill.
            var fluidHandler = level.getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
                targetPos, null
            );
            if (fluidHandler != null) {
                float totalFluid = 0f;
                float totalCapacity = 0f;
                for (int i = 0; i < fluidHandler.getTanks(); i++) {
                    totalCapacity += Math.max(0f, fluidHandler.getTankCapacity(i));
                    FluidStack fluidStack = fluidHandler.getFluidInTank(i);
                    if (fluidStack.isEmpty()) continue;
                    String fluidName = fluidStack.getHoverName().getString();
                    String metricId = "fluid_" + sanitizeId(fluidName);
                    float amount = fluidStack.getAmount();
                    totalFluid += amount;
                    panel.onAutoData(pos, "Content Observer", metricId,
                        fluidName + " (mB)", amount, MetricType.FLUID_MB);
                    hasInventoryData = true;
                }
                if (totalCapacity > 0f || totalFluid > 0f) {
                    panel.onAutoData(pos, "Content Observer", "fluid_amount",
                        "Fluid Amount (mB)", totalFluid, MetricType.FLUID_MB);
                    panel.onAutoData(pos, "Content Observer", "tank_capacity",
                        "Tank Capacity (mB)", totalCapacity, MetricType.FLUID_MB);
                    panel.onAutoData(pos, "Content Observer", "tank_fill",
                        "Tank Fill %", totalCapacity > 0f ? totalFluid * 100f / totalCapacity : 0f,
                        MetricType.FILL_LEVEL);
                    if (DieselCompat.isAvailable()) {
                        DieselCompatHelper.emitAutoData(panel, targetPos, inventoryBe, null);
                    }
                    recordObservedTarget(panel, pos, "Content Observer", level, targetPos);
                    hasInventoryData = true;
                }
            }
        }
        // When nothing readable was found, the observer reports a filter item, taken from the
        // faced block, then the observer itself, then the block beneath the faced block, whose
        // inventory is also read. observer_active is emitted as 1 in every such case.
        if (!hasInventoryData) {
            ItemStack filterStack = getTunnelFilterStack(inventoryBe);
            if (filterStack.isEmpty()) {
                filterStack = getTunnelFilterStack(obs);
            }
            if (filterStack.isEmpty()) {
                BlockPos attachedPos = targetPos.below();
                BlockEntity attachedBe = level.getBlockEntity(attachedPos);
                if (attachedBe != null) {
                    filterStack = getTunnelFilterStack(attachedBe);
                    var attachedHandler = InventoryLookupHelper.resolveItemHandler(
                        level, attachedPos, attachedBe, null);
                    if (attachedHandler != null) {
                        readItemHandler(panel, pos, "Content Observer", attachedHandler);
                    }
                }
            }
            if (!filterStack.isEmpty()) {
                String filterName = filterStack.getHoverName().getString();
                // The filter metric id is built from the registry id, so two items sharing a
                // display name get separate channels.
                String filterId = BuiltInRegistries.ITEM.getKey(filterStack.getItem()).toString();
                panel.onAutoData(pos, "Content Observer",
                    "observer_filter_" + sanitizeId(filterId),
                    "Filter: " + filterName, Math.max(1, filterStack.getCount()),
                    MetricType.ITEM_COUNT);
            }
            panel.onAutoData(pos, "Content Observer", "observer_active",
                "Observer Active", 1f, MetricType.ITEM_COUNT);
        }
    }

    /** Reads a plain container source via generic item/fluid handler capabilities. */
    private void autoReadContainer(StatsDisplayPanelBE panel, BlockPos pos, BlockEntity be) {
        // Only sources that fell through every specific type rule reach this reader. Item and
        // fluid handlers are both read when present.
        if (!isPlainContainer(be)) return;
        Level level = be.getLevel();
        if (level == null) return;
        BlockPos targetPos = be.getBlockPos();
        String name = "Container";
        panel.setSourceType(name);
        recordObservedTarget(panel, pos, name, level, targetPos);

        var itemHandler = InventoryLookupHelper.resolveItemHandler(level, targetPos, be, null);
        if (itemHandler != null) {
            readItemHandler(panel, pos, name, itemHandler);
        }
        var fluidHandler = level.getCapability(
            net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, targetPos,
            (Direction) null);
        if (fluidHandler != null) {
            readFluidHandler(panel, pos, name, fluidHandler);
        }
    }

    /** Fluid readout from a generic handler. Breaks stored fluids down per fluid. */
    private void readFluidHandler(StatsDisplayPanelBE panel, BlockPos pos, String sourceType,
                                  net.neoforged.neoforge.fluids.capability.IFluidHandler handler) {
        float totalFluid = 0f;
        float totalCapacity = 0f;
        // Negative tank capacities count as zero, and each filled tank gets a fluid_<name> channel
        // of its own.
        for (int i = 0; i < handler.getTanks(); i++) {
            totalCapacity += Math.max(0f, handler.getTankCapacity(i));
            var stack = handler.getFluidInTank(i);
            if (stack.isEmpty()) continue;
            totalFluid += stack.getAmount();
            String fluidName = stack.getHoverName().getString();
            panel.onAutoData(pos, sourceType, "fluid_" + sanitizeId(fluidName),
                fluidName + " (mB)", stack.getAmount(), MetricType.FLUID_MB);
        }
        // A handler with no capacity and no fluid adds no totals, which also avoids computing a
        // fill from 0/0.
        if (totalCapacity <= 0f && totalFluid <= 0f) return;
        panel.onAutoData(pos, sourceType, "fluid_amount",
            "Fluid Amount (mB)", totalFluid, MetricType.FLUID_MB);
        panel.onAutoData(pos, sourceType, "tank_capacity",
            "Tank Capacity (mB)", totalCapacity, MetricType.FLUID_MB);
        panel.onAutoData(pos, sourceType, "tank_fill",
            "Tank Fill %", totalCapacity > 0f ? totalFluid * 100f / totalCapacity : 0f,
            MetricType.FILL_LEVEL);
    }

    /**
     * Reads item counts from a standard item handler, emitting top items + totals.
     * Shared by containers and the content observer.
     */
    private void readItemHandler(StatsDisplayPanelBE panel, BlockPos pos, String sourceType,
                                 net.neoforged.neoforge.items.IItemHandler handler) {
        // Counts are merged by registry id, so stacks of one item spread across slots add up.
        // slot_capacity sums each slot's limit, so 27 slots of 64 give 1728.
        Map<String, Integer> itemCounts = new LinkedHashMap<>();
        Map<String, String> itemNames = new LinkedHashMap<>();
        int totalItems = 0;
        int totalSlots = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            totalSlots += Math.max(0, handler.getSlotLimit(i));
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            String itemName = stack.getHoverName().getString();
            itemCounts.merge(itemId, stack.getCount(), Integer::sum);
            itemNames.putIfAbsent(itemId, itemName);
            totalItems += stack.getCount();
        }
        panel.onAutoData(pos, sourceType, "total_items",
            "Total Items", totalItems, MetricType.ITEM_COUNT);
        panel.onAutoData(pos, sourceType, "slot_capacity",
            "Slot Capacity", totalSlots, MetricType.ITEM_COUNT);

        // Only the 12 largest item counts get channels, with ties kept in first-seen slot order.
        // The ids emitted now are collected so zeroDepartedItems can tell which older item
        // channels to reset.
        Set<String> activeMetricIds = new LinkedHashSet<>();
        itemCounts.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .limit(12)
            .forEach(entry -> {
                String itemId = entry.getKey();
                String displayName = itemNames.get(itemId);
                String metricId = "item_" + sanitizeId(itemId);
                activeMetricIds.add(metricId);
                panel.onAutoData(pos, sourceType, metricId,
                    displayName, entry.getValue(), MetricType.ITEM_COUNT);
            });

        // unique_types counts every distinct id, including those beyond the 12 that get channels.
        panel.onAutoData(pos, sourceType, "unique_types",
            "Unique Types", itemCounts.size(), MetricType.ITEM_COUNT);

        // Once a contained item's count reaches zero it stops appearing as a live metric,
        // leaving its last value frozen on the channel. Zero it so a departed item doesn't
        // linger as a phantom reading.
        zeroDepartedItems(panel, pos, sourceType, activeMetricIds);
    }

    /**
     * Resets "item_"-prefixed channels whose metric was not re-emitted this tick back to
     * zero, so contained items that have run out stop carrying their last value. Channels
     * already at zero or below are left alone.
     */
    private void zeroDepartedItems(StatsDisplayPanelBE panel, BlockPos pos, String sourceType,
                                   Set<String> activeMetricIds) {
        // Iterates a copy of the channel list so the onAutoData calls below cannot disturb the
        // live list.
        SourceConfig source = panel.registerOrUpdateSource(pos, sourceType);
        if (source == null) return;
        for (DataChannel channel : new ArrayList<>(panel.getChannelsForSource(source.getSourceId()))) {
            // Only auto channels are considered; text-line channels have no _auto_ marker and
            // yield null.
            String metricId = extractAutoMetricId(channel.getId());
            if (metricId == null || !metricId.startsWith("item_")) continue;
            if (activeMetricIds.contains(metricId)) continue;
            // Channels already at zero or below are skipped, so a departed item is written once
            // rather than on every update.
            if (channel.getStore().getLatestValue() <= 0f) continue;
            panel.onAutoData(pos, sourceType, metricId, channel.getLabel(),
                0f, MetricType.ITEM_COUNT);
        }
    }

    /**
     * Registers the source and stores the target position with its block name, falling back to
     * Inventory. A panel sync is requested only when setObservedTarget reports a change; a null
     * panel, level or target makes the call a no-op.
     */
    private void recordObservedTarget(StatsDisplayPanelBE panel, BlockPos pos,
                                      String sourceType, Level level, BlockPos targetPos) {
        if (panel == null || level == null || targetPos == null) return;
        SourceConfig source = panel.registerOrUpdateSource(pos, sourceType);
        if (source == null) return;
        String targetName = level.getBlockState(targetPos).getBlock().getName().getString();
        if (targetName == null || targetName.isEmpty()) {
            targetName = "Inventory";
        }
        if (source.setObservedTarget(targetPos, targetName)) {
            panel.markDirtyAndSync();
        }
    }

    /**
     * Tower lights get only total_items and unique_types, with no per-item channels.
     */
    private void readItemHandler(StatusTowerLightBE towerLight, BlockPos pos, String sourceType,
                                 net.neoforged.neoforge.items.IItemHandler handler) {
        Map<String, Integer> itemCounts = new LinkedHashMap<>();
        int totalItems = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            itemCounts.merge(itemId, stack.getCount(), Integer::sum);
            totalItems += stack.getCount();
        }
        towerLight.onAutoData(pos, sourceType, "total_items",
            "Total Items", totalItems, MetricType.ITEM_COUNT);
        towerLight.onAutoData(pos, sourceType, "unique_types",
            "Unique Types", itemCounts.size(), MetricType.ITEM_COUNT);
    }

    /**
     * Rebuilds a detector's panel channels from its own counters rather than from its text. Legacy
     * line channels are removed first, then come one item_ channel per tracked item and the
     * totals, then item_ channels no longer tracked and any count_ channels still above zero are
     * zeroed.
     */
    private void autoReadProductionDetector(StatsDisplayPanelBE panel, BlockPos pos, BlockEntity be) {
        if (!(be instanceof ProductionDetectorBE detector)) {
            return;
        }

        panel.setSourceType("Production Detector");
        SourceConfig source = panel.registerOrUpdateSource(pos, "Production Detector");
        removeLegacyProductionDetectorLineChannels(panel, source.getSourceId());
        Set<String> activeMetricIds = new LinkedHashSet<>();

        LinkedHashMap<String, Integer> itemCounts = detector.getItemCounts();
        LinkedHashMap<String, String> itemNames = detector.getItemDisplayNames();
        for (var entry : itemCounts.entrySet()) {
            String itemId = entry.getKey();
            String displayName = itemNames.getOrDefault(itemId, itemId);
            String metricId = "item_" + sanitizeId(itemId);
            activeMetricIds.add(metricId);
            // Null counts become 0 and negatives clamp to 0. updateAutoChannelLabel then renames
            // the channel if its label differs from the detector's display name.
            panel.onAutoData(pos, "Production Detector", metricId,
                displayName, Math.max(0, entry.getValue() == null ? 0 : entry.getValue()), MetricType.ITEM_COUNT);
            updateAutoChannelLabel(panel, source.getSourceId(), metricId, displayName);
        }

        panel.onAutoData(pos, "Production Detector", "total_items",
            "Total Items", detector.getTotalItemsSeen(), MetricType.ITEM_COUNT);
        updateAutoChannelLabel(panel, source.getSourceId(), "total_items", "Total Items");
        panel.onAutoData(pos, "Production Detector", "unique_types",
            "Unique Types", itemCounts.size(), MetricType.ITEM_COUNT);
        updateAutoChannelLabel(panel, source.getSourceId(), "unique_types", "Unique Types");

        for (DataChannel channel : panel.getChannelsForSource(source.getSourceId())) {
            String metricId = extractAutoMetricId(channel.getId());
            if (metricId == null || !metricId.startsWith("item_") || activeMetricIds.contains(metricId)) {
                continue;
            }
            if (channel.getStore().getLatestValue() <= 0f) {
                continue;
            }
            panel.onAutoData(pos, "Production Detector", metricId,
                channel.getLabel(), 0f, MetricType.ITEM_COUNT);
        }

        // Zero any leftover count_* channels that still hold a value.
        for (DataChannel channel : panel.getChannelsForSource(source.getSourceId())) {
            String metricId = extractAutoMetricId(channel.getId());
            if (metricId == null || !metricId.startsWith("count_")) {
                continue;
            }
            if (channel.getStore().getLatestValue() <= 0f) {
                continue;
            }
            panel.onAutoData(pos, "Production Detector", metricId,
                channel.getLabel(), 0f, MetricType.ITEM_COUNT);
        }
    }

    /**
     * Deletes every channel whose id starts with src_<sourceId>_line, using the map's own iterator
     * so entries can be removed mid-loop. Settings are normalised only when something was removed.
     */
    private void removeLegacyProductionDetectorLineChannels(StatsDisplayPanelBE panel, String sourceId) {
        String legacyPrefix = "src_" + sourceId + "_line";
        boolean removed = false;
        Iterator<Map.Entry<String, DataChannel>> iterator = panel.getAllChannels().entrySet().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().getKey().startsWith(legacyPrefix)) {
                continue;
            }
            iterator.remove();
            removed = true;
        }
        if (removed) {
            panel.normalizeSettingsState();
        }
    }

    /**
     * Builds the auto channel id src_<sourceId>_auto_<metricId> and sets the label only when that
     * channel exists and its label differs.
     */
    private void updateAutoChannelLabel(StatsDisplayPanelBE panel, String sourceId, String metricId, String label) {
        String channelId = "src_" + sourceId + "_auto_" + metricId;
        DataChannel channel = panel.getChannel(channelId);
        if (channel == null || label.equals(channel.getLabel())) {
            return;
        }
        channel.setLabel(label);
    }

    /**
     * Returns the text after the first _auto_ marker, so src_3_auto_item_minecraft_coal gives
     * item_minecraft_coal. No marker, or nothing after it, gives null.
     */
    @Nullable
    private String extractAutoMetricId(String channelId) {
        int marker = channelId.indexOf("_auto_");
        if (marker < 0 || marker + 6 >= channelId.length()) {
            return null;
        }
        return channelId.substring(marker + 6);
    }

    /**
     * Auto-register train stations for departure board live data routing.
     * StationBlockEntity is public in com.simibubi.create.content.trains.station.
     */
    private void autoReadTrainStation(StatsDisplayPanelBE panel, BlockPos pos,
                                       BlockEntity be) {
        // Matches the exact StationBlockEntity type and repeats the station registration done on
        // the text path in acceptText.
        if (be instanceof StationBlockEntity) {
            panel.setSourceType("Train Station");
            panel.registerOrUpdateSource(pos, "Train Station");
            StationBlockEntity station = (StationBlockEntity) be;
            panel.registerOrUpdateTrainStation(pos, station);
            panel.enableTrainConnection();
        }
    }

    /**
     * Read factory panel configuration: which items are configured, with stock,
     * target and promised amounts looked up reflectively on the filtering behaviours.
     */
    private void autoReadFactoryPanel(StatsDisplayPanelBE panel, BlockPos pos,
                                        BlockEntity be) {
        // Matched by simple class name. Each behaviour with a non-empty filter gets
        // fpanel_<index>_<item> metrics, where the index counts only filled filters; the second
        // filled filter for Iron Ingot is fpanel_1_iron_ingot.
        String cn = be.getClass().getSimpleName();
        if (!cn.contains("FactoryPanel")) return;
        panel.setSourceType("Factory Panel");

        try {
            if (be instanceof com.simibubi.create.foundation.blockEntity.SmartBlockEntity sbe) {
                var boList = sbe.getAllBehaviours();
                int panelIdx = 0;
                for (var bo : boList) {
                    // FilteringBehaviour has getFilter() returning ItemStack
                    if (bo instanceof FilteringBehaviour fb) {
                        ItemStack filter = fb.getFilter();
                        if (!filter.isEmpty()) {
                            String itemName = filter.getHoverName().getString();
                            String metricId = "fpanel_" + panelIdx + "_" + sanitizeId(itemName);
                            try {
                                // Stock, target and promised values come from methods looked up by
                                // name at runtime. A missing method skips the rest for that filter
                                // while the index still advances; any other reflection error ends
                                // the whole scan and is logged.
                                var getLevel = bo.getClass().getMethod("getLevelInStorage");
                                int stock = (int) getLevel.invoke(bo);
                                panel.onAutoData(pos, "Factory Panel", metricId,
                                    itemName + " Stock", stock, MetricType.ITEM_COUNT);
                                var getAmt = bo.getClass().getMethod("getAmount");
                                int target = (int) getAmt.invoke(bo);
                                panel.onAutoData(pos, "Factory Panel", metricId + "_target",
                                    itemName + " Target", target, MetricType.ITEM_COUNT);
                                var getProm = bo.getClass().getMethod("getPromised");
                                int promised = (int) getProm.invoke(bo);
                                panel.onAutoData(pos, "Factory Panel", metricId + "_promised",
                                    itemName + " Promised", promised, MetricType.ITEM_COUNT);
                            } catch (NoSuchMethodException ignored) {}
                            panelIdx++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Factory panel auto-read: {}", e.getMessage());
        }
    }

    /**
     * Lower-cases, then turns every character outside a-z, 0-9 and underscore into an underscore:
     * minecraft:iron_ingot gives minecraft_iron_ingot and Iron Ingot gives iron_ingot.
     */
    private String sanitizeId(String raw) {
        return raw.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    // ==================== Holographic Projector Auto-Read Helpers ====================

    private void autoReadStressGauge(HolographicProjectorBE projector, BlockPos pos, BlockEntity be) {
        // Mirrors the panel stress reader for projectors, including the remaining value clamped at
        // zero.
        if (be instanceof StressGaugeBlockEntity gauge) {
            projector.setSourceType("Stressometer");
            projector.onAutoData(pos, "Stressometer", "stress_pct",
                "Stress %", gauge.dialTarget * 100f, MetricType.STRESS_PERCENT);

            float currentStress = gauge.getNetworkStress();
            projector.onAutoData(pos, "Stressometer", "stress_su",
                "Current Stress (SU)", currentStress, MetricType.STRESS_SU);

            float capacity = gauge.getNetworkCapacity();
            projector.onAutoData(pos, "Stressometer", "capacity_su",
                "Capacity (SU)", capacity, MetricType.STRESS_SU);

            float remaining = Math.max(0, capacity - currentStress);
            projector.onAutoData(pos, "Stressometer", "remaining_su",
                "Remaining (SU)", remaining, MetricType.STRESS_SU);

            projector.onAutoData(pos, "Stressometer", "rpm",
                "RPM", Math.abs(gauge.getSpeed()), MetricType.RPM);

            projector.onAutoData(pos, "Stressometer", "overstressed",
                "Overstressed", gauge.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Mirrors the panel speed reader: signed rpm, absolute speed and dial percentage.
     */
    private void autoReadSpeedGauge(HolographicProjectorBE projector, BlockPos pos, BlockEntity be) {
        if (be instanceof SpeedGaugeBlockEntity gauge) {
            projector.setSourceType("Speedometer");

            projector.onAutoData(pos, "Speedometer", "rpm",
                "RPM", gauge.getSpeed(), MetricType.RPM);

            projector.onAutoData(pos, "Speedometer", "abs_rpm",
                "Speed (abs)", Math.abs(gauge.getSpeed()), MetricType.RPM);

            projector.onAutoData(pos, "Speedometer", "speed_pct",
                "Speed %", gauge.dialTarget * 100f, MetricType.GENERIC);
        }
    }

    /**
     * Mirrors the panel stockpile reader, with every amount in the unit StockpileSwitchMetrics
     * reports.
     */
    private void autoReadThresholdSwitch(HolographicProjectorBE projector, BlockPos pos, BlockEntity be) {
        if (be instanceof ThresholdSwitchBlockEntity sw) {
            projector.setSourceType("Stockpile Switch");
            StockpileSwitchMetrics.Readout data = StockpileSwitchMetrics.read(sw);
            MetricType amtType = data.amountMetricType();

            projector.onAutoData(pos, "Stockpile Switch", "fill_pct",
                "Fill Level %", data.fillPercent(), MetricType.FILL_LEVEL);
            projector.onAutoData(pos, "Stockpile Switch", "stock_level",
                "Current Amount", data.currentAmount(), amtType);
            projector.onAutoData(pos, "Stockpile Switch", "stock_capacity",
                "Capacity", data.capacityAmount(), amtType);
            projector.onAutoData(pos, "Stockpile Switch", "min_level",
                "Minimum Level", data.minAmount(), amtType);
            projector.onAutoData(pos, "Stockpile Switch", "upper_thresh",
                "Upper Threshold", data.upperThreshold(), amtType);
            projector.onAutoData(pos, "Stockpile Switch", "lower_thresh",
                "Lower Threshold", data.lowerThreshold(), amtType);
            projector.onAutoData(pos, "Stockpile Switch", "powered",
                "Signal Output", sw.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Reports tank fill and amounts, plus heat, water supply and engines while the boiler is
     * active; the source type follows the boiler state.
     */
    private void autoReadBoiler(HolographicProjectorBE projector, BlockPos pos, BlockEntity be) {
        if (be instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) tank = controller;

            String boilerSrcName = "Fluid Tank";

            projector.onAutoData(pos, boilerSrcName, "tank_fill",
                "Tank Fill %", tank.getFillState() * 100f, MetricType.FILL_LEVEL);

            var tankInv = tank.getTankInventory();
            if (tankInv != null) {
                projector.onAutoData(pos, boilerSrcName, "fluid_amount",
                    "Fluid Amount (mB)", tankInv.getFluidAmount(), MetricType.FLUID_MB);
                projector.onAutoData(pos, boilerSrcName, "tank_capacity",
                    "Tank Capacity (mB)", tankInv.getCapacity(), MetricType.FLUID_MB);
            }

            BoilerData boiler = tank.boiler;
            if (boiler != null && boiler.isActive()) {
                String boilerName = "Steam Boiler";
                projector.setSourceType("Steam Boiler");
                projector.onAutoData(pos, boilerName, "heat_level",
                    "Heat Level", boiler.activeHeat, MetricType.HEAT_LEVEL);
                projector.onAutoData(pos, boilerName, "water_supply",
                    "Water Supply", boiler.waterSupply, MetricType.WATER_SUPPLY);
                projector.onAutoData(pos, boilerName, "engines",
                    "Engines", boiler.attachedEngines, MetricType.ENGINE_COUNT);
            } else {
                projector.setSourceType("Fluid Tank");
            }
        }
    }

    private void autoReadContentObserver(HolographicProjectorBE projector, BlockPos pos, BlockEntity be) {
        if (be instanceof SmartObserverBlockEntity) {
            projector.setSourceType("Content Observer");
            projector.registerOrUpdateSource(pos, "Content Observer");
            // Observer content details are not read here; the observer is only registered as a source
        }
    }

    private void autoReadTrainStation(HolographicProjectorBE projector, BlockPos pos, BlockEntity be) {
        // Matched by simple class name containing Station, and only registers the source; no
        // departure data is routed to projectors.
        String cn = be.getClass().getSimpleName();
        if (!cn.contains("Station")) return;
        projector.setSourceType("Train Station");
        projector.registerOrUpdateSource(pos, "Train Station");
    }

    // ==========================================
    // Status Tower Light Auto-Read Helpers
    // ==========================================

    private void autoReadStressGauge(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        // Adds a running flag that is 1 once the absolute speed exceeds 0.01 RPM, so 0.005 counts
        // as stopped.
        if (be instanceof StressGaugeBlockEntity gauge) {
            towerLight.onAutoData(pos, "Stressometer", "stress_pct",
                "Stress %", gauge.dialTarget * 100f, MetricType.STRESS_PERCENT);

            float currentStress = gauge.getNetworkStress();
            towerLight.onAutoData(pos, "Stressometer", "stress_su",
                "Current Stress (SU)", currentStress, MetricType.STRESS_SU);

            float capacity = gauge.getNetworkCapacity();
            towerLight.onAutoData(pos, "Stressometer", "capacity_su",
                "Capacity (SU)", capacity, MetricType.STRESS_SU);

            float remaining = Math.max(0, capacity - currentStress);
            towerLight.onAutoData(pos, "Stressometer", "remaining_su",
                "Remaining (SU)", remaining, MetricType.STRESS_SU);

            towerLight.onAutoData(pos, "Stressometer", "rpm",
                "RPM", Math.abs(gauge.getSpeed()), MetricType.RPM);

            towerLight.onAutoData(pos, "Stressometer", "running",
                "Running", Math.abs(gauge.getSpeed()) > 0.01f ? 1f : 0f,
                MetricType.BOOLEAN_FLAG);

            towerLight.onAutoData(pos, "Stressometer", "overstressed",
                "Overstressed", gauge.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        }
    }

    /**
     * Signed rpm, absolute rpm and the same 0.01 RPM running threshold as the stress gauge reader.
     */
    private void autoReadSpeedGauge(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        if (be instanceof SpeedGaugeBlockEntity gauge) {
            towerLight.onAutoData(pos, "Speedometer", "rpm",
                "RPM", gauge.getSpeed(), MetricType.RPM);

            towerLight.onAutoData(pos, "Speedometer", "abs_rpm",
                "Speed (abs)", Math.abs(gauge.getSpeed()), MetricType.RPM);

            towerLight.onAutoData(pos, "Speedometer", "running",
                "Running", Math.abs(gauge.getSpeed()) > 0.01f ? 1f : 0f,
                MetricType.BOOLEAN_FLAG);
        }
    }

    // ==========================================
    // Data Dial Auto-Read Helpers
    // ==========================================

    private void autoReadStressGauge(DataDialBE dial, BlockPos pos, BlockEntity be) {
        if (be instanceof StressGaugeBlockEntity gauge) {
            dial.onAutoData(pos, "Stressometer", "stress_pct",
                "Stress %", gauge.dialTarget * 100f, MetricType.STRESS_PERCENT);
            dial.onAutoData(pos, "Stressometer", "rpm",
                "RPM", Math.abs(gauge.getSpeed()), MetricType.RPM);
        }
    }

    private void autoReadSpeedGauge(DataDialBE dial, BlockPos pos, BlockEntity be) {
        if (be instanceof SpeedGaugeBlockEntity gauge) {
            dial.onAutoData(pos, "Speedometer", "rpm",
                "RPM", gauge.getSpeed(), MetricType.RPM);
            if (KineticNetworkMetrics.supportsStressReadout(gauge)) {
                dial.onAutoData(pos, "Speedometer", "stress_pct",
                    "Stress %", KineticNetworkMetrics.read(gauge).stressPercent(),
                    MetricType.STRESS_PERCENT);
            }
        }
    }

    private void autoReadSafetyClutch(DataDialBE dial, BlockPos pos, BlockEntity be) {
        if (be instanceof SafetyClutchBE clutch) {
            dial.onAutoData(pos, "Safety Clutch", "stress_pct",
                "Stress %", clutch.getLastStressPercent(), MetricType.STRESS_PERCENT);
            dial.onAutoData(pos, "Safety Clutch", "rpm", "RPM", Math.abs(clutch.getSpeed()), MetricType.RPM);
        }
    }

    private void autoReadAutoTransmissionClutch(DataDialBE dial, BlockPos pos, BlockEntity be) {
        if (be instanceof AutoTransmissionClutchBE clutch) {
            dial.onAutoData(pos, "Auto Variable Clutch", "stress_pct",
                "Stress %", clutch.getLastStressPercent(), MetricType.STRESS_PERCENT);
            dial.onAutoData(pos, "Auto Variable Clutch", "rpm",
                "RPM", Math.abs(clutch.getSpeed()), MetricType.RPM);
        }
    }

    /**
     * Tower lights get fill, amount, capacity and signal only, without the minimum and threshold
     * levels.
     */
    private void autoReadThresholdSwitch(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        if (be instanceof ThresholdSwitchBlockEntity sw) {
            StockpileSwitchMetrics.Readout data = StockpileSwitchMetrics.read(sw);
            MetricType amtType = data.amountMetricType();

            towerLight.onAutoData(pos, "Stockpile Switch", "fill_pct",
                "Fill Level %", data.fillPercent(), MetricType.FILL_LEVEL);
            towerLight.onAutoData(pos, "Stockpile Switch", "stock_level",
                "Current Amount", data.currentAmount(), amtType);
            towerLight.onAutoData(pos, "Stockpile Switch", "stock_capacity",
                "Capacity", data.capacityAmount(), amtType);
            towerLight.onAutoData(pos, "Stockpile Switch", "powered",
                "Signal Output", sw.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        }
    }

    private void autoReadThresholdSwitch(DataDialBE dial, BlockPos pos, BlockEntity be) {
        if (be instanceof ThresholdSwitchBlockEntity sw) {
            StockpileSwitchMetrics.Readout data = StockpileSwitchMetrics.read(sw);
            dial.onAutoData(pos, data.amountMetricType() == MetricType.FLUID_MB
                    ? "Fluid Storage" : "Item Storage",
                "fill_pct", "Fill %", data.fillPercent(), MetricType.FILL_LEVEL);
        }
    }

    /**
     * Switches to the controller like the panel reader; boiler extras appear only while the boiler
     * is active.
     */
    private void autoReadBoiler(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        if (be instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) tank = controller;

            String boilerSrcName = "Fluid Tank";
            towerLight.onAutoData(pos, boilerSrcName, "tank_fill",
                "Tank Fill %", tank.getFillState() * 100f, MetricType.FILL_LEVEL);

            var tankInv = tank.getTankInventory();
            if (tankInv != null) {
                towerLight.onAutoData(pos, boilerSrcName, "fluid_amount",
                    "Fluid Amount (mB)", tankInv.getFluidAmount(), MetricType.FLUID_MB);
                towerLight.onAutoData(pos, boilerSrcName, "tank_capacity",
                    "Tank Capacity (mB)", tankInv.getCapacity(), MetricType.FLUID_MB);
            }

            BoilerData boiler = tank.boiler;
            if (boiler != null && boiler.isActive()) {
                String boilerName = "Steam Boiler";
                towerLight.onAutoData(pos, boilerName, "heat_level",
                    "Heat Level", boiler.activeHeat, MetricType.HEAT_LEVEL);
                towerLight.onAutoData(pos, boilerName, "water_supply",
                    "Water Supply", boiler.waterSupply, MetricType.WATER_SUPPLY);
                towerLight.onAutoData(pos, boilerName, "engines",
                    "Engines", boiler.attachedEngines, MetricType.ENGINE_COUNT);
                towerLight.onAutoData(pos, boilerName, "boiler_gauge",
                    "Boiler Gauge %", boiler.gauge.getValue(1) * 100f, MetricType.FILL_LEVEL);
            }
        }
    }

    private void autoReadBoiler(DataDialBE dial, BlockPos pos, BlockEntity be) {
        if (be instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) tank = controller;

            BoilerData boiler = tank.boiler;
            if (boiler != null && boiler.isActive()) {
                int maxHeat = Math.min(
                    boiler.getMaxHeatLevelForBoilerSize(tank.getTotalTankSize()),
                    boiler.getMaxHeatLevelForWaterSupply()
                );
                float heatPercent = maxHeat > 0
                    ? Mth.clamp((boiler.activeHeat * 100f) / maxHeat, 0f, 100f)
                    : 0f;

                dial.onAutoData(pos, "Steam Boiler", "boiler_gauge",
                    "Boiler %", boiler.gauge.getValue(1) * 100f, MetricType.FILL_LEVEL);
                dial.onAutoData(pos, "Steam Boiler", "heat_pct",
                    "Heat %", heatPercent, MetricType.FILL_LEVEL);
                return;
            }

            dial.onAutoData(pos, "Fluid Tank", "fill_pct",
                "Fill %", tank.getFillState() * 100f, MetricType.FILL_LEVEL);
        }
    }

    /**
     * Registers the observer, then reads the faced inventory for totals only. Fluid amounts are
     * summed across tanks, with no capacity or fill reported.
     */
    private void autoReadContentObserver(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        if (be instanceof SmartObserverBlockEntity observer) {
            towerLight.setSourceType("Content Observer");
            towerLight.registerOrUpdateSource(pos, "Content Observer");

            Direction facing = DirectedDirectionalBlock.getTargetDirection(observer.getBlockState());
            if (facing == null) return;
            BlockPos targetPos = observer.getBlockPos().relative(facing);
            Level level = observer.getLevel();
            if (level == null) return;

            BlockEntity inventoryBe = level.getBlockEntity(targetPos);
            if (inventoryBe == null) return;

            var itemHandler = InventoryLookupHelper.resolveItemHandler(level, targetPos, inventoryBe, null);
            if (itemHandler != null) {
                readItemHandler(towerLight, pos, "Content Observer", itemHandler);
            }

            var fluidHandler = level.getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
                targetPos, null
            );
            if (fluidHandler != null) {
                float totalFluid = 0;
                for (int i = 0; i < fluidHandler.getTanks(); i++) {
                    totalFluid += fluidHandler.getFluidInTank(i).getAmount();
                }
                towerLight.onAutoData(pos, "Content Observer", "fluid_amount",
                    "Fluid Amount (mB)", totalFluid, MetricType.FLUID_MB);
            }
        }
    }

    /**
     * Tower lights take only the detector's totals; unique_types here comes from
     * getTrackedItemTypeCount rather than from the item count map used for panels.
     */
    private void autoReadProductionDetector(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        if (!(be instanceof ProductionDetectorBE detector)) {
            return;
        }

        towerLight.onAutoData(pos, "Production Detector", "total_items",
            "Total Items", detector.getTotalItemsSeen(), MetricType.ITEM_COUNT);
        towerLight.onAutoData(pos, "Production Detector", "unique_types",
            "Unique Types", detector.getTrackedItemTypeCount(), MetricType.ITEM_COUNT);
    }

    /**
     * Registration only, matched by simple class name containing Station.
     */
    private void autoReadTrainStation(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        String cn = be.getClass().getSimpleName();
        if (!cn.contains("Station")) return;
        towerLight.setSourceType("Train Station");
        towerLight.registerOrUpdateSource(pos, "Train Station");
    }

    /**
     * Reads only the stock for each filled filter, using the same fpanel_<index>_<item> ids and
     * reflective lookup as the panel reader.
     */
    private void autoReadFactoryPanel(StatusTowerLightBE towerLight, BlockPos pos, BlockEntity be) {
        String cn = be.getClass().getSimpleName();
        if (!cn.contains("FactoryPanel")) return;
        try {
            if (be instanceof com.simibubi.create.foundation.blockEntity.SmartBlockEntity sbe) {
                var boList = sbe.getAllBehaviours();
                int panelIdx = 0;
                for (var bo : boList) {
                    if (bo instanceof FilteringBehaviour fb) {
                        ItemStack filter = fb.getFilter();
                        if (!filter.isEmpty()) {
                            String itemName = filter.getHoverName().getString();
                            String metricId = "fpanel_" + panelIdx + "_" + sanitizeId(itemName);
                            try {
                                var getLevel = bo.getClass().getMethod("getLevelInStorage");
                                int stock = (int) getLevel.invoke(bo);
                                towerLight.onAutoData(pos, "Factory Panel", metricId,
                                    itemName + " Stock", stock, MetricType.ITEM_COUNT);
                            } catch (NoSuchMethodException ignored) {}
                            panelIdx++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CreateStats.LOGGER.debug("Factory panel auto-read (tower light): {}", e.getMessage());
        }
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        // Reports a size of four rows by one column to the display link, with this target as the
        // type.
        return new DisplayTargetStats(4, 1, this);
    }
}
