/*
 * Holds all client-side state for the panel's full-screen GUI across its many pages: the selected
 * page, scroll offsets, open dropdowns and text-field drafts, animation timestamps, and screen
 * rectangles recorded during drawing so later clicks can be matched to buttons. Special pages are
 * encoded as negative page numbers so they sit beside ordinary source indices. Click targets are
 * small immutable records with a half-open contains test, and the lists that hold them are rebuilt
 * by whoever draws the page. Static fields remember the last page across screen instances, and
 * showHomeOnNextOpen arms a one-shot flag that a later open reads.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.statspower.StatsPowerPage;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import com.alsator.data.Annotation;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import com.alsator.blockentity.SourceConfig;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.network.StockpileThresholdPacket;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;
import java.util.Objects;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.network.PacketDistributor;
import com.alsator.display.SourceFamilyDefinition;
import java.util.Optional;
import com.alsator.blockentity.ScanSettings;
import com.alsator.power.client.FePowerVisuals;
import com.alsator.power.client.FeStatusWidget;
import com.alsator.prediction.PredictionEngine;
import com.alsator.prediction.PredictionFormatter;
import com.alsator.prediction.PredictionResult;
import com.alsator.renderer.GraphRenderer;
import com.alsator.renderer.SpecializedPanelRenderer;
import com.alsator.train.TrainMapData;
import java.util.LinkedHashMap;
import com.alsator.display.VehicleForwardAuthority;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.Locale;
import net.minecraft.util.Mth;
import com.alsator.client.battle.BattleTacticalV2Viewport3D;
import com.alsator.network.AnnotationActionPacket;
import com.alsator.renderer.DisplayTextureManager;
import java.util.LinkedHashSet;
import net.minecraft.core.registries.BuiltInRegistries;
import com.alsator.data.MetricType;
import com.alsator.display.MetricContract;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.GradeHistory;
import com.alsator.efficiency.GradeScale;
import com.alsator.topology.NetworkGraph;
import com.alsator.topology.NodeType;
import com.alsator.topology.TopologyEdge;
import com.alsator.topology.TopologyFlowLayout;
import com.alsator.topology.TopologyNode;
import net.minecraft.core.BlockPos;
import com.alsator.renderer.SignalTraceRenderer;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.renderer.FluidPalette;
import com.alsator.prediction.LinearRegression;
import java.util.Comparator;
import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.network.PanelActivityPacket;
import com.alsator.network.SourceLabelPacket;
import com.alsator.display.CustomScreenProfile;
import com.alsator.CreateStats;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.blockentity.AutoTransmissionClutchSettings;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.blockentity.SafetyClutchSettings;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.blockentity.KineticFlywheelSettings;
import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.util.InstrumentSourceHelper;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.train.manifest.DeliveryOrderHistoryEntry;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.network.AutoTransmissionClutchConfigPacket;
import com.alsator.network.FreightManifestDeliveryOrderActionPacket;
import com.alsator.network.KineticFlywheelConfigPacket;
import com.alsator.network.LoadBalancerConfigPacket;
import com.alsator.network.MiniDisplayConfigPacket;
import com.alsator.network.SafetyClutchConfigPacket;
import com.alsator.train.manifest.DeliveryOrderAction;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvents;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.TrainCargoSnapshot;
import com.alsator.data.AnnotationManager;

/**
 * Client-only screen for one stats display panel. It turns mouse input into page, tab, picker and
 * chart actions. The many x/y/width/height fields are hitboxes that the mouse handlers read as
 * they stand at click time, and the order of checks in each handler decides which control wins
 * when regions overlap.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /*
     * Client-side Minecraft screen for a stats display panel block entity. It holds view state for one
     * open screen: the selected channel tab and source, the time scale, the Y-axis mode, scroll
     * offsets and click-target lists. The time scale picks which samples getDisplayedData returns, and
     * buildChartRange turns those samples into a rounded Y range, either from the data or from the
     * manual bounds. Manual bounds are typed as draft strings, checked in applyManualYAxisInputs, then
     * written back into both EditBox widgets. Most state changes end in rebuildWidgets so the widgets
     * match the new state.
     */

    /*
     * Builds the client-side full-size screen for a stats display panel block entity. init() lays out
     * the panel, graph and optional right-hand option column from the current screen size, then adds
     * widgets for view types, time scales, exports, HUD pinning, annotations and redstone thresholds.
     * Every button stores its choice in a field or on the panel and calls rebuildWidgets(), which
     * re-runs init() so the whole layout is derived again from that state. Fields such as selectedTab,
     * viewType, the toggles and the typed input strings therefore live across rebuilds, while widget
     * references are recreated on each pass.
     */

    /*
     * Client-only screen for a stats display panel. It builds and draws a right-hand option panel with
     * Data and Tools tabs, a scrollable channel list, and a summary of alert and redstone triggers,
     * and it reads and writes the thresholds of a linked Create threshold switch. selectedTab indexes
     * the list from getFilteredChannels(), and the render, click and summary code all bounds-check it
     * against that list. The option-panel and channel-list geometry fields are read by both drawing
     * and hit-testing, so the two always agree on where rows sit. Toggles call rebuildWidgets() so
     * that button labels and active states follow the new state.
     */

    /*
     * Drives the client screen of a stats display panel: it hit-tests and draws tooltips for the
     * right-side channel list and resolves which source page is being viewed. It maps that page to its
     * source family and capabilities, and runs the flow meter "Alarm & Redstone" controls. The flow
     * meter state lives in the fmTrigger* fields, which are loaded once per source page and then
     * edited locally. Each edit goes out to the server: to the meter itself, to the panel's redstone
     * settings, or as an alert on the flow-rate channel. Toggles call rebuildWidgets so that buttons
     * are re-created with their active flags matching the new field values, and text drafts are kept
     * as strings so typed values survive that rebuild.
     */

    /*
     * Client-only screen that draws a stats panel block entity's data each frame. It first resyncs
     * source and page selection and rebuilds widgets when the source set, the train connection flag or
     * page validity changes. It then draws the frame, a status line and exactly one main view, chosen
     * by a priority chain over page checks, graph type, display mode and the selected channel.
     * Selection state is shared across the helpers: selectedTab, where -1 means no single channel,
     * pinned channel indices, and the inline redstone editor. Chart extras such as grid, stats bar,
     * tooltip and annotations are drawn only when chart controls are shown.
     */

    /*
     * Draws the client-side stats panel screen, including the vehicle settings page and the top
     * navigation bar of page pills and a source picker. The vehicle page rebuilds
     * `vehicleClickTargets` on every render, with one rectangle per nose or preset button, so click
     * lookups only see the buttons drawn in the latest frame. The nav bar lays out fixed pills from
     * the left and optional pills from the right, and the source picker fills whatever gap remains
     * between them. Shared helpers for pills, borders and colours keep every control's width, hover
     * and active styling consistent.
     */

    /*
     * Client-only screen logic for a stats panel's navigation. A tab bar holds an Overview pill and a
     * signal picker, a row of source tabs scrolls sideways, and two dropdown lists (sources and
     * signals) are drawn above the rest. Shared state ties it together: selectedTab is -1 for Overview
     * or a channel index, selectedSource indexes sourceIds, and each list keeps its own scroll offset
     * and open flag. Drawing and click handling both get their rectangles from getSourcePickerBounds
     * and getSignalPickerBounds, so hit areas match what is shown. The open methods keep only one
     * dropdown open at a time, and choosing a row closes both.
     */

    /*
     * Draws data-channel statistics for a panel on the client. It has two modes: a dashboard grid,
     * where each channel gets a cell with its latest value and a sparkline, and a single-channel graph
     * whose form is chosen by viewType. Both modes read the layout and color fields, so those must
     * hold values before any render method runs. The single-channel mode reads timeScale to decide how
     * much history to plot. It then overlays every pinned index from getFilteredChannels() except
     * selectedTab. Sparkline data is thinned by downsample so that each pixel column gets at most one
     * point.
     */

    /*
     * Draws the analog-gauge view of the stats panel screen, one dial per data channel, inside the
     * graph rectangle held in the graph fields. renderAnalogGaugeGUI picks a grid, then for each
     * channel derives a value range, eases a needle toward the latest value and paints the dial, a
     * mini history ribbon and a readout footer. drawArc, drawArcCap and drawGaugeLine build every
     * curve and line from one-pixel or small square fills, so all geometry is integer and truncated.
     * Needle positions and the opening-sweep start time live in fields, so they carry over between
     * frames.
     */

    /*
     * Draws two client-side panes of a stats display panel inside the rectangle held in
     * graphLeft/graphTop/graphWidth/graphHeight. The health pane reads the panel's latest efficiency
     * score and grade history. The topology pane reads the panel's cached network graph and places its
     * nodes with TopologyFlowLayout. Both panes only read panel state and draw through the shared
     * helpers drawGUIBorder, blendColor and drawGaugeLine. As they draw, each pane stores the screen
     * bounds of its clickable link in fields, so those bounds only exist after that pane has been
     * rendered at least once.
     */

    /*
     * Draws a panel's recorded channel histories as on-screen charts for the client. The main line
     * chart eases its vertical range toward the one `buildChartRange` proposes, and bakes the static
     * trace into one cached dynamic texture that is rebuilt only when a hash of its inputs changes.
     * Hover, average, halo and axis labels are then drawn live on top. The overlay line and bar charts
     * and the right-hand axis each widen a flat range and snap it to `niceNumber` steps. All texture
     * state lives in this screen, is made and freed on the render thread, and is released in
     * `removed`.
     */

    /*
     * Draws the client-side statistics screen for one data channel: a bar chart of recent samples, a
     * gauge with an eased needle, a large numeric readout with a small history line, and text panels
     * of summary statistics. Every renderer draws inside the plot rectangle held in graphLeft,
     * graphTop, graphWidth and graphHeight, and places its labels around its edges, so those fields
     * must be set before any render call. timeScale, in seconds, goes through getWindowSampleLimit to
     * choose how many recent samples the stats bar, time axis and stats panel summarise. The gauge
     * keeps easing and opening-animation timestamps in fields, so its needle moves smoothly across
     * frames. Sample ages are turned into seconds by dividing ticks by 20.
     */

    /*
     * Draws parts of the Stats Display Panel screen on the client: a scrollable log of one channel's
     * samples, a "System Health" list of capacity sources with usage bars, and a clipboard export of
     * the filtered channels as CSV or as a statistics summary. Capacity rows come from
     * buildCapacitySources, which groups channels by the source id taken from each channel id and
     * hands each group to resolveCapacitySource. That method tries stress, fluid, stock and item
     * channel patterns in turn. The log and capacity scroll offsets live in fields and are clamped on
     * every render, so the values stored there may run past the content. All drawing is placed
     * relative to the graph region fields.
     */

    /*
     * Client-side screen that turns a stats panel's data channels into on-screen views. Inventory
     * helpers reduce one source's channels to a single observed item or fluid amount, and the ETA and
     * rate helpers fit a linear regression over each store's 60-step timescale data. The production
     * view builds producing and consuming entries merged by lowercased label and sorts them by the
     * chosen mode. It then lays headers and rows out as one scrollable list and records the row hit
     * boxes and sort-button bounds that input handling can read. The layout fields and colour fields
     * must hold current values before any render call, since every draw reads them.
     */

    /*
     * Draws the inventory status panel of a client-side stats screen inside the rectangle held in
     * graphLeft, graphTop, graphWidth and graphHeight. The tracked channels are turned into capacity
     * sources, production and consumption entries, and stable items. These are flattened into one
     * scrollable list of section headers and rows, and only the rows that fit are drawn. While
     * drawing, the y range of every clickable storage row and production row is recorded. Expanded
     * sources, scroll offset and sort mode are kept in fields between frames, so the next render
     * reflects them.
     */

    /*
     * Builds and draws a scrollable "Factory Status" list that summarizes the kinetic sources attached
     * to a stats display panel. buildFactoryStatusEntries groups the panel's data channels by source
     * id and turns each qualifying group into one FactoryStatusEntry through
     * resolveFactoryStatusSource. It then adds one entry for each safety clutch, auto transmission
     * clutch and load balancer link, and sorts the list by the current sort mode. renderFactoryStatus
     * flattens the sorted entries into group header rows and entry rows, clamps the scroll offset, and
     * draws the visible rows with load bars and a scrollbar thumb. The graph-area bounds and color
     * fields must be set before rendering, because every coordinate and color is taken from them.
     */

    /*
     * Client-side screen for a stats display panel block entity that turns the panel's data channels
     * into graph overlays and item-flow summaries. Channels are read through their TimeSeriesStore and
     * classified by metric type and source type. Rate metrics are converted to items per minute, and
     * Content Observer item-count snapshots get a rate derived from count deltas. Per-channel results
     * are merged by case-insensitive label into consuming or stable-inventory lists. The graph and
     * option-panel geometry fields hold the layout that the scroll hit test, the threshold line and
     * the redstone strip all read, so they must describe the current layout before those helpers run.
     */

    /*
     * Client-side screen for a stats display panel block entity. It tracks the open page through the
     * integer selectedSource, filters the panel's data channels for that page and draws the page,
     * sending every config change to the server as a packet. Page switches go through the select*
     * methods. Each one sets the page code, clears page-scoped selection, records the page in the
     * static lastOpenedPageKey and rebuilds widgets only when the page actually changed. On the next
     * open, restoreRememberedSourcePage maps that key back to a page. Redstone threshold edits are
     * held as a decimal string, parsed, written to the panel locally and then synced.
     */

    /*
     * A client-only screen for configuring one stats display panel. It keeps local GUI state: the
     * current page, the view type, the panel toggles and the home-page filter, focus and scroll. Page
     * changes run in a fixed order: set selectedSource, reset page-scoped state, check the view type,
     * remember the selection, then rebuild widgets. Setting edits change the panel's settings object
     * in place, then go through applyPanelSettingsChange, which syncs the server and drops the cached
     * texture. The source helpers walk the panel's source registry to decide which sources belong to
     * grouped, flight deck or guidance pages, and whether those pages are live, interrupted or have a
     * snapshot fallback.
     */

    /*
     * Decides which data sources and channels of a stats display panel appear on the home page, and
     * what the home Inspect button opens. Navigation lists, type filters and counts all pass through
     * shouldShowSourceInNavigation, which keeps a source that is active or has any renderable channel.
     * Channel lists come from the panel's live channels that hold at least one sample; when a source
     * has none, fallback channels are built from the latest scan snapshot. The home output mode is
     * read from and written to the panel settings, and resolveHomeInspectSourceId picks the inspect
     * target from an ordered list of candidates. The fields sourceIds, homeSourceTypeFilter and
     * homeFocusedSourceId are shared state read by these methods, and the first two must be non-null
     * before the methods that use them run.
     */

    /*
     * Client-only screen that edits a stats display panel's settings from a home page where the player
     * picks sources, channels and the graph output. Each home action follows the same path: it changes
     * values in panel.getSettings() (channel hidden flags, preferred source id, dashboard main channel
     * id, display mode, graph type), then calls applyPanelSettingsChange and rebuildWidgets so the
     * widgets match the new state. Custom-drawn home buttons record clipped HomeClickTarget rectangles
     * in homeClickTargets, and HomeClickTarget.contains can hit-test a point against them. Channel ids
     * are parsed back to source ids, so hiding a source can also clear settings that point at it.
     * Helpers near the end sort and summarise train map data for preview lists.
     */

    /*
     * Draws the home page's train and station preview panels, each a filled, bordered box with a
     * title, a one-line summary and a scrollable list of 16-pixel rows. Both methods follow the same
     * path: fetch the preview list, work out how many rows fit, clamp the panel's scroll field, then
     * draw rows from that offset and add a scrollbar only when the list overflows. The scroll fields
     * and the selected train and station ids are kept across frames and read on every render.
     */

    /*
     * Renders the client-side home page of a stats display panel as two side-by-side panes. The left
     * pane browses sources filtered to one source type. The right pane edits the panel's output: mode,
     * bound sources, the focused source's binding and channels, behavior, appearance and actions. Each
     * render recomputes the layout from the graph rectangle and writes pane and preview rectangles
     * into fields. It also rebuilds homeClickTargets, so hit data always matches the frame just drawn.
     * Scroll offsets are clamped against the previous frame's content heights before drawing, then
     * clamped again once the new heights are known.
     */

    /*
     * Supplies the client-side helpers behind a stats display panel screen: text summaries of each
     * source's link state, a setup card telling the player what to do next, compact metric formatting,
     * fill-based drawing primitives, and the state of a train dashboard. All data is read through the
     * panel block entity. For the train dashboard, updateTrainDashboardSnapshot accepts each new
     * server tick once, keeps the previous and current x/z of every train plus the update time, prunes
     * trains that disappeared, and then refreshes the active dimension, drops stale selections and
     * clamps the list scroll offsets, in that order. Scroll clamping and clampY depend on graphTop and
     * graphHeight already being laid out.
     */

    /*
     * Draws a client-side train dashboard inside the panel's graph rectangle: a summary line, header
     * controls for render quality and dimension, a map of stations scaled from world X/Z, coloured
     * route lines, and side lists of trains and stations. renderTrainDashboard is the entry point. It
     * reads the visible TrainMapData, builds name and id lookups, computes station pixel positions and
     * groups trains into routes, then passes those shared structures to the map and list renderers.
     * Each header control writes the bounds it was last drawn at into fields, and sets them to zero or
     * off-screen while it is hidden. Train map positions are blended between two stored world
     * snapshots according to the time since the last update.
     */

    /*
     * Client-side screen logic for a stats panel, covering a train dashboard and the switches between
     * pages. The dashboard has a station/train map on the left and two scrollable lists on the right,
     * trains on top and stations below. The scroll handler, the click handler and the renderers each
     * rebuild the same layout from graphLeft/graphTop/graphWidth/graphHeight and sort their lists the
     * same way, so a row index means the same entry in every method. They share the scroll offsets and
     * the selected train and station ids: clicks write them, and the renderers clamp the offsets and
     * keep the selected rows in view. The page is chosen by sentinel values of selectedSource.
     */

    /*
     * Builds the factory tab of the stats display on the client from the link lists that the panel
     * block entity exposes. Freight manifest links and train station links are merged into freight
     * entries, one per station identity. The selected row and the scroll offset are kept valid against
     * a grouped layout that normalizeFactorySelection and getFactoryListRowCount must both follow.
     * That layout runs in a fixed order: safety clutch, flywheel, transmission, load balancer, mini
     * display, freight, where each non-empty group adds one header row and then one row per entry.
     * Buttons drawn by renderFactoryButton record click rectangles in factoryClickTargets, which is
     * how drawing is tied to click handling.
     */

    /*
     * Draws the detail panes of a client-side stats display screen for three kinds of linked machines:
     * safety clutches, kinetic flywheels and auto variable clutches. Each pane looks up its link on
     * the panel using the shared factorySelectedClutchId. If no link comes back, it takes the first
     * link in the supplied list and writes that id back, so the selection persists across frames.
     * Values come from the block entity when getLoaded… returns one, and otherwise from the link's
     * stored snapshot. Each pane then draws a title, a location, a status line, a progress bar with a
     * marker, text lines and a grid of factory buttons, each tagged with a click action and the link
     * id.
     */

    /*
     * Draws the client-side detail views of a stats panel for one selected linked load balancer or
     * mini display. Each detail method looks up the selected link id on the panel. If that fails, it
     * falls back to the first link in the list it was given and stores that id. Values come from the
     * block entity when the helper lookup finds one at the link's source position, and from the link's
     * cached snapshot otherwise. Each view is laid out top to bottom: header text, a framed diagram or
     * data box, then a row of buttons that each carry a click action and the link id.
     */

    /*
     * Builds the client-side text and layout for two kinds of entries on a stats panel screen: mini
     * display relays and factory freight entries. Mini display methods turn a display state, a source
     * kind and raw metric floats into one-line list summaries or multi-line detail text, and share one
     * source-label rule. Freight methods pick the selected entry, choose between a train station link
     * and a clipboard manifest link as the data source, and draw a fixed-offset detail column. The
     * column ends with a cargo preview and a delivery board summary. The selected entry id is the only
     * state kept between frames.
     */

    /*
     * Draws the text detail panes of a client-side stats screen for freight manifest clipboards and
     * train stations, plus label and colour helpers for clutch, transmission and load-balancer states.
     * Each detail renderer looks up the link whose id matches factorySelectedClutchId on the panel. If
     * there is no match, it falls back to the first link and stores that link's id. It then draws
     * fixed header rows and passes the remaining height to the cargo preview and delivery-order
     * sections. Row budgets come from the height left over divided by 16 pixels. The delivery section
     * reads factoryDeliveryHistoryExpanded to decide how many history rows to reserve and show.
     */

    /*
     * Client-side logic for a stats display panel that summarizes linked kinetic devices and sends
     * edits back to the server. The load-balancer helpers turn a topology status and live stress
     * figures into a color, a short label and a longer hint, and all three share the same
     * disabled-first, then status, then borrowing checks. The per-device helpers look up a link id
     * through the panel each time. They prefer the settings of the client-loaded block entity over the
     * link's cached settings, and they send config or action packets addressed to the link's source
     * position. The click handlers scan the registered hit rectangles, change the panel settings, play
     * a click, then call applyPanelSettingsChange and rebuildWidgets, in that order.
     */

    /*
     * Client-side screen for a stats display panel: it draws panel pages and turns mouse input into
     * local view changes or settings packets. Drawing and input share state through click-target
     * lists: renderers record a rectangle and an action for each control they draw, and the click
     * handlers search those lists afterwards. Factory-page state (scroll row, selected device id,
     * history toggle) lives on the screen and is never written back to the panel. Manifest helpers
     * work out load and unload progress by sharing cargo that has already been moved across the
     * manifest lines, in list order.
     */

    /*
     * Client-side screen for one stats display panel: it turns mouse clicks, wheel scrolling and key
     * presses into changes to the panel's settings, its source and channel selection, and annotations
     * on its time-series graph. Home page clicks are hit-tested against a list of rectangles
     * (homeClickTargets) and then against the train and station preview lists, and the pane and
     * preview bounds stored in fields decide where input lands, so those fields must be filled in
     * before input arrives. Keys go first to an open annotation popup, then to whichever edit box has
     * focus, and only then to key 256 handling and the base screen. Graph clicks map a pixel x to a
     * game tick through graphLeft and graphWidth and the selected channel's sample store.
     */

    /*
     * Provides the interactive screen for a stats panel, where a player reads channel data and places
     * or edits time-stamped annotations on the graph. The graph fields map game ticks to pixels. Both
     * hit-testing and annotation drawing derive the same tick span from the selected channel's store,
     * so a click lands on the marker that was drawn there. confirmAnnotation sends an add or edit
     * packet, applies the same change to the panel's local AnnotationManager and flags the panel
     * texture as dirty. Nested value classes merge per-label inventory and production figures and hold
     * per-row hit bounds and capacity data.
     */

    /**
     * Pairs a production entry with the vertical pixel span of its row; no x bounds are stored, so
     * matching against it can only depend on the mouse's y.
     */
    private static class ProductionRowHit {
        /**
         * Row spans are matched with yMin inclusive and yMax exclusive; rows with a null entry or
         * null channel are skipped.
         */
        final ProductionEntry entry;

        final int yMin, yMax;

        ProductionRowHit(ProductionEntry entry, int yMin, int yMax) {
            this.entry = entry;
            this.yMin = yMin;
            this.yMax = yMax;
        }
    }

    /**
     * Same idea as ProductionRowHit but keyed by a source id, letting a click on an inventory
     * storage row be resolved to the source it belongs to.
     */
    private static class InventoryStorageRowHit {
        /**
         * Identifies the storage source whose row spans yMin to yMax.
         */
        final String sourceId;

        final int yMin, yMax;

        InventoryStorageRowHit(String sourceId, int yMin, int yMax) {
            this.sourceId = sourceId;
            this.yMin = yMin;
            this.yMax = yMax;
        }
    }

    /**
     * Block entity shown by this screen; its block position keys the battle viewport state,
     * annotation packets and texture invalidation, and its settings and source registry are
     * changed in place.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * Chooses which chart-specific buttons respond (topology expand, efficiency formulas);
     * clicking a production row on the inventory page forces it to LINE_CHART.
     */
    private StatsDisplaySettings.GraphType viewType;

  /**
   * Index into the list from getFilteredChannels; -1 means no channel is selected, and
   * captureManualYAxisFromVisibleData does nothing for any out-of-range value.
   */
  private int selectedTab = -1;

  private int tabScrollOffset = 0;

    /**
     * Insertion-ordered and free of duplicates; when key 256 reaches this screen with no rename or
     * redstone popup open, it empties this set instead of going to the base screen.
     */
    private final Set<Integer> pinnedChannels = new LinkedHashSet<>();

    /**
     * Index of the first channel drawn in the list; the scroll handler keeps it between 0 and the
     * channel count minus the visible rows.
     */
    private int optionPanelChannelScroll;

    /**
     * Shared by the list renderer and the click and scroll hit tests; visible rows times row
     * height gives the list height, e.g. 5 rows of 12 px make a 60 px list.
     */
    private int channelListTop, channelListRowH, channelListVisibleRows;

  private final Map<String, ItemStack> itemIconCache = new HashMap<>();

    private int selectedSource = 0;

  private List<String> sourceIds = new ArrayList<>();

    /**
     * Index of the first source tab drawn; getVisibleSourceTabIndices clamps it into [0,
     * sourceIds.size()-1] and writes it back.
     */
    private int sourceTabScrollOffset = 0;

    /**
     * While either dropdown is open, a left click that neither dropdown handles only closes them
     * and is consumed.
     */
    private boolean sourceDropdownOpen = false;

    private boolean signalDropdownOpen = false;

    /**
     * First row shown in each list; clamped to [0, total - visible] before every draw and every
     * scroll.
     */
    private int sourceDropdownScrollOffset = 0;

    private int signalDropdownScrollOffset = 0;

    /**
     * 0 means the store's full data array; a positive value makes handleAnnotationClick size its
     * fallback time span from getDataForTimeScale(timeScale).
     */
    private int timeScale = 0;

    /**
     * Parallel with TIME_SCALE_LABELS: index 2 gives 60 and "1m", index 4 gives 300 and "5m", and
     * the last 0 pairs with "All". Both arrays must keep the same length and order when a range is
     * added.
     */
    private static final int[] TIME_SCALES = { 15, 30, 60, 120, 300, 600, 1800, 0 };

    private static final String[] TIME_SCALE_LABELS = { "15s", "30s", "1m", "2m", "5m", "10m", "30m", "All" };

    /**
     * The stats panel and the data log exclude each other: each toggle clears the other flag.
     */
    private boolean showStats = false;

    /**
     * When set and chart controls are shown, scrolling anywhere below the graph's caption strip
     * moves logScrollOffset.
     */
    private boolean showLog         = false;

    private boolean redstoneConfigOpen = false;

    /**
     * Toggle hitbox for the battle view; it is only tested while the visible flag is true, using
     * half-open ranges (left and top inclusive, right and bottom exclusive).
     */
    private boolean battleViewToggleVisible;

    /**
     * Bounds recorded when the toggle is drawn; they only mean something while
     * battleViewToggleVisible is true.
     */
    private int battleViewToggleX, battleViewToggleY, battleViewToggleW, battleViewToggleH;

    /**
     * Outer panel and inner graph rectangles in screen pixels; the vehicle page and the nav bar
     * derive all of their positions from these.
     */
    private int panelLeft, panelTop, panelWidth;

    private int panelHeight;

    private int graphLeft;

    /**
     * Vertical bounds of the plotting area; clampY keeps points inside them and
     * clampTrainDashboardScroll derives both list heights from graphHeight, so they must be set
     * before either runs.
     */
    private int graphTop, graphHeight;

    private int graphWidth;

    // Needle ease state
    private final java.util.Map<String, Float> needleEase = new java.util.HashMap<>();

    /**
     * Wall-clock time of the previous gauge frame; zero means no frame has been drawn yet, which
     * gives a default time step of 0.016 s.
     */
    private long needleEaseLastMs;

    /** Smoothed gauge needle ratio for single-metric mode (eases in/out). */
    private float singleGaugeEase = -1f;

    /**
     * A zero timestamp, like the -1 needle ratio above it, means there was no earlier gauge frame,
     * so the first frame assumes a 16 ms step and starts the needle right on the target.
     */
    private long singleGaugeEaseMs = 0L;

    /** Open time for the one-shot opening sweep animation. */
    private long singleGaugeOpenMs = 0L;

    /**
     * Time of the first gauge frame, which starts the 900 ms opening sweep; it is set only while
     * still zero.
     */
    private long dashOpenMs;

    // Eased line-range (one entry per channel) — see renderLineChart.
    private final Map<String, float[]> lineRangeEase = new HashMap<>();

    /**
     * Companion to lineRangeEase: the y range per key eases toward its target using the time since
     * this stamp.
     */
    private long lineTraceLastMs;

    /**
     * Time the current channel was first drawn, which starts the 450 ms draw-on sweep.
     */
    private long lineTraceOpenMs;

    /**
     * Empty until a chart is drawn; a different key marks a new chart and is the point to restart
     * the reveal.
     */
    private String lineTraceKey = "";

    // Cached static signal trace as a dynamic texture, re-baked only when the
    // samples / range / ease progress change. Created and destroyed on the
    // render thread.
    private DynamicTexture lineTraceTex;

    /**
     * Texture, id and image belong together: when the size changes all three must be replaced
     * together.
     */
    private ResourceLocation lineTraceTexId;

    /**
     * Pixel buffer the trace is baked into before upload.
     */
    private NativeImage lineTraceImg;

    /**
     * Size of the allocated texture; -1 means none, which forces a new allocation on the next
     * bake.
     */
    private int lineTraceTexW = -1, lineTraceTexH = -1;

    /**
     * Long.MIN_VALUE marks that no content signature has been drawn yet, so the first comparison
     * always triggers a redraw.
     */
    private long lineTraceSig = Long.MIN_VALUE;

    /**
     * Bounds of the option panel; rendering is skipped when the width or height is not positive,
     * and the list and summary are placed relative to the left and top.
     */
    private int optionPanelLeft, optionPanelTop, optionPanelWidth, optionPanelHeight;

  private int tabBarHeight = 24;

  private int hoverDataIndex = -1;

  private float hoverValue = 0;

  private String hoverLabel = "";

    /**
     * Reset to empty whenever key 256 closes the redstone popup.
     */
    private String redstoneValueInput = "";

    /**
     * Rebuilt on each init; its text survives through redstoneValueInput, which the responder
     * keeps updated.
     */
    private EditBox redstoneThresholdInput;

    // Trigger tool inputs and the source whose settings are currently loaded.
    private net.minecraft.client.gui.components.EditBox fmTriggerThresholdInput;

    /**
     * The draft holds typed text between widget rebuilds; fmTriggerLoadedSourceId records whose
     * settings fill these fields, so a change of source can reload them instead of leaking one
     * source's values into another.
     */
    private String fmTriggerThresholdDraft = "";

    /**
     * Source page the fmTrigger* fields were last loaded for; reloading happens only when the page
     * changes, so local edits are not overwritten on each frame.
     */
    private String fmTriggerLoadedSourceId;

    /**
     * The trigger's working copy of its settings, filled when a source is loaded and edited here
     * before being applied.
     */
    private boolean fmTriggerRedstone;

    private boolean fmTriggerAlarm;

    /**
     * 0 fires while flowing, 1 fires on an entered amount; any other value is sent as 0 to the
     * meter.
     */
    private int fmTriggerMode;

    /**
     * true by default, so a new trigger fires when the reading rises above the threshold.
     */
    private boolean fmTriggerAbove = true;

// compare reading above the threshold

    // Stockpile tool inputs and the source whose drafts are currently loaded.
    private net.minecraft.client.gui.components.EditBox stockpileBelowInput;

    /**
     * The below and above thresholds each keep their own draft string, so partly typed text is not
     * lost when the widgets are rebuilt.
     */
    private net.minecraft.client.gui.components.EditBox stockpileAboveInput;

    // ── Stockpile threshold drafts ───────────────────────────────────────────────
    private String stockpileBelowDraft = "";

    /**
     * Text of the below and above thresholds, filled by loadStockpileThresholdState and parsed by
     * applyStockpileThresholds.
     */
    private String stockpileAboveDraft = "";

    /**
     * Source page the drafts were last loaded for, so the drafts are only refilled when the page
     * changes and typed edits survive repeated calls.
     */
    private String stockpileLoadedSourceId;

    // ── Manual Y-axis draft inputs ────────────────────────────────────────────────
    private EditBox manualYAxisMinInput;

    /**
     * Both inputs exist only while manual Y mode is on and the Data tab shows it; otherwise they
     * are null.
     */
    private EditBox manualYAxisMaxInput;

    /**
     * While open, a left click outside sourceRenameInput applies the rename instead of cancelling
     * it, and that click is consumed.
     */
    private boolean sourceRenameOpen = false;

    private net.minecraft.client.gui.components.EditBox sourceRenameInput;

  private String renamingSourceId = null;

  /**
   * Manual Y-axis state belongs to this screen only. Nothing here writes it to the panel settings,
   * and 0..100 is the default when capturing finds no data.
   */
  private boolean manualYAxisEnabled = false;

  private String manualYAxisMinDraft = "";

  private String manualYAxisMaxDraft = "";

  private float manualYAxisMin = 0f;

  private float manualYAxisMax = 100f;

    /**
     * Measured in list rows, not pixels; each render lowers it to the last full page if the list
     * has shrunk.
     */
    private int productionScrollOffset = 0;

    /**
     * Read modulo 3 when picking the header label, so any non-negative value maps to Rate, A-Z or
     * Trend.
     */
    private int productionSortMode = 0;

    /**
     * Pixels the capacity list is scrolled down; each render caps it at the current maximum
     * scroll.
     */
    private int capacityScrollOffset = 0;

    /**
     * When this equals a row's sourceId, that row grows by 30 px to hold a mini chart of its fill
     * percentage.
     */
    private String capacityExpandedSource = null;

    /**
     * Lowered by scrolling up and clamped only at 0 here; no upper bound is applied in these
     * handlers.
     */
    private int inventoryScrollOffset = 0;

    /**
     * Flips between 0 and 1 on each sort button click; factoryStatusSortMode below cycles through
     * 0, 1 and 2.
     */
    private int inventorySortMode = 0;

    // ── Factory status tab state ──────────────────────────────────────────
    private int factoryStatusScrollOffset = 0;

    /**
     * Always read modulo 3 (or modulo the label array length), so any non-negative value selects a
     * valid mode.
     */
    private int factoryStatusSortMode = 0;

// 0 = rate desc, 1 = name asc
    /**
     * Rebuilt on every render with the screen y range of each visible production row, so only rows
     * drawn this frame are in it.
     */
    private List<ProductionRowHit> prodRowHits = new ArrayList<>();

    /**
     * Storage rows are tested before production rows, so a click whose y falls inside both toggles
     * the storage row.
     */
    private List<InventoryStorageRowHit> inventoryStorageHits = new ArrayList<>();

    /**
     * Source ids whose inventory storage row is expanded; each row click adds the id if absent and
     * removes it if present.
     */
    private final Set<String> inventoryExpandedSources = new HashSet<>();

// 0=Type, 1=Load, 2=A-Z
    /**
     * Bounds of the sort label, recomputed on every render from its font width so that the hover
     * test matches the drawn text.
     */
    private int prodSortBtnX, prodSortBtnY, prodSortBtnW, prodSortBtnH;

    /**
     * Annotate mode makes a left click in the graph call handleAnnotationClick;
     * annotationInputOpen blocks that path so a second click cannot start another annotation while
     * input is open.
     */
    private boolean annotateMode       = false;

    /**
     * Set while the label EditBox is shown; confirmAnnotation clears it together with annotateMode
     * and editingAnnotationId on every exit path except the null-box guard.
     */
    private boolean annotationInputOpen = false;

    private net.minecraft.client.gui.components.EditBox annotationLabelInput;

  private long pendingAnnotationTick = 0;

// game tick to annotate at
    private int annotationInputX, annotationInputY;

    /**
     * Overwritten on every popup open, either from the panel's accent colour or from the
     * annotation being edited.
     */
    private int selectedAnnotationColor = 0xFFFFCC00;

// default yellow
    private UUID editingAnnotationId = null;

  private boolean lastKnownTrainConnection = false;

// non-null when editing an existing annotation

    // Double-click tracking for annotation selection
    private long lastAnnotationClickTime = 0;

    private UUID lastAnnotationClickId = null;

    /**
     * Colours in ARGB with full alpha, shown as picks for a note's colour.
     */
    private static final int[] ANNOTATION_COLOR_PRESETS = {
            0xFFFF4444,
            0xFFFFAA00,
            0xFFFFFF44,
            0xFF44FF88,
            0xFF44AAFF,
            0xFFCC44FF};

  /**
   * Color fields copied from the panel's DisplayTheme by applyTheme, which the constructor calls;
   * they are zero before that.
   */
  private int BG;

    /**
     * Instance fields, not constants, so the whole palette can be swapped when the theme changes
     * without rebuilding the screen.
     */
    private int BORDER;

    /**
     * Theme colours are packed ARGB ints, which is the form GuiGraphics.fill and drawString take.
     */
    private int GRAPH_BG;

    /**
     * Theme colors; the bake keeps only their RGB and sets its own alpha.
     */
    private int GRID;

    /**
     * Draw colors used throughout. TEXT is for primary values, DIM for secondary lines, ACCENT for
     * headings and the lower band marker, and WARN for the upper band marker and an over-band
     * gauge.
     */
    private int TEXT, DIM, ACCENT, WARN;

    private int TAB_BG;

    private int TAB_SEL;

    private int TAB_HOVER;

    private int THRESH_LINE;

    /**
     * One line is picked into splashQuote, with splashOpenTime stamping when the splash began so
     * its display can be timed.
     */
    private static final String[] SPLASH_QUOTES = {
            "Your kinetic network has a lot to say.",
            "Built something beautiful? Now measure it.",
            "Because great builds deserve great data.",
            "You built the machine. Now see it breathe.",
            "The heartbeat of your kinetic network, on display.",
            "For the ones who debug their redstone at 3 AM.",
            "Because eyeballing RPM was never enough.",
            "If you build it, you should measure it.",
            "Monitor everything. Regret nothing.",
            "Your contraptions are art. This is the gallery label.",
            "Your factory has feelings. Here's the proof.",
            "Finally, a reason to stare at your factory wall.",
            "You didn't build that for nothing. Prove it.",
            "Your network is alive. Watch it pulse.",
            "Efficiency isn't a feeling. It's a number.",
            "What happens after you place the last gear.",
            "Some people build. Some people measure. You do both.",
    };

  /**
   * Picked at random from SPLASH_QUOTES once, when the screen is built.
   */
  private String splashQuote;

    /**
     * Wall-clock milliseconds used as the zero point for the splash quote's fade-in.
     */
    private long   splashOpenTime;

    /**
     * Twelve opaque ARGB colours for channels; a channel beyond the twelfth has to wrap around,
     * for example by taking its number modulo the length.
     */
    private static final int[] CHANNEL_COLORS = {
            0xFF00FF88, 0xFF44AAFF, 0xFFFF6644, 0xFFFFCC00,
            0xFFFF44FF, 0xFF44FFCC, 0xFFFF8844, 0xFF88FF44,
            0xFF8888FF, 0xFFFF88CC, 0xFF44FF44, 0xFFCC88FF
    };

    /**
     * Hit box of the health-guide link; assigned only when the footer fits inside the pane,
     * otherwise whatever was stored earlier is kept.
     */
    private int effFormulasBtnX, effFormulasBtnY, effFormulasBtnW, effFormulasBtnH;

    /**
     * Button bounds recorded while drawing the effects panel, so clicks can be hit-tested against
     * them.
     */
    private int effLiveMathBtnX, effLiveMathBtnY, effLiveMathBtnW, effLiveMathBtnH;

    /**
     * Hit box of the full-view link; assigned on every topology render that has a non-empty graph,
     * never on the placeholder path.
     */
    private int topologyExpandBtnX, topologyExpandBtnY, topologyExpandBtnW, topologyExpandBtnH;

    private int trainExpandBtnX;

    /**
     * Rewritten on every map render from the label's measured width, so these bounds always match
     * the label drawn in the last frame.
     */
    private int trainExpandBtnY;

    private int trainExpandBtnW;

    private int trainExpandBtnH;

    /**
     * Last drawn bounds of the render-quality button; when there is no room for it they are set to
     * -10000 with zero size, so no mouse position can fall inside.
     */
    private int trainQualityBtnX;

    private int trainQualityBtnY;

    private int trainQualityBtnW;

    private int trainQualityBtnH;

    /**
     * Clamped only at 0, like inventoryScrollOffset.
     */
    private int logScrollOffset = 0;

    /**
     * Scroll offsets for the two preview lists, counted in whole rows of HOME_PREVIEW_ROW_HEIGHT
     * pixels.
     */
    private int homeTrainPreviewScroll = 0;

    private int homeStationPreviewScroll = 0;

  private final List<String> trainDashboardDimensions = new ArrayList<>();

  private String trainDashboardActiveDimension = "";

    /**
     * Bounds of the previous-dimension arrow; its width is reset to zero whenever the selector is
     * hidden.
     */
    private int trainDashboardDimPrevX, trainDashboardDimPrevY, trainDashboardDimPrevW, trainDashboardDimPrevH;

    private int trainDashboardDimNextX, trainDashboardDimNextY, trainDashboardDimNextW, trainDashboardDimNextH;

  private int trainDashboardTrainScroll = 0;

  private int trainDashboardStationScroll = 0;

    /**
     * These two ids are assigned only after the page-scoped reset in openTrainPageSelection, so
     * they outlive that reset.
     */
    private UUID selectedTrainDashboardTrainId = null;

    private UUID selectedTrainDashboardStationId = null;

  private final Map<String, float[]> trainDashboardPrevWorld = new HashMap<>();

  private final Map<String, float[]> trainDashboardCurrWorld = new HashMap<>();

  private long trainDashboardLastUpdateMs = 0;

  private long trainDashboardSnapshotTick = Long.MIN_VALUE;

  private int trainActivityPingCooldown = 0;

  private RightPanelTab selectedRightPanelTab = RightPanelTab.DATA;

    /**
     * Source-type label that filters the home page's left pane; an empty string is used when no
     * filter is set.
     */
    private String homeSourceTypeFilter = "";

    private String homeFocusedSourceId = "";

    /**
     * Pixel scroll offsets of the two home panes, moved 18 pixels per wheel notch and clamped
     * against the content heights below.
     */
    private int homeLeftScroll = 0;

    private int homeRightScroll = 0;

    /**
     * Total content height of each pane in pixels; scroll limits are this minus the pane's visible
     * height.
     */
    private int homeLeftContentHeight = 0;

    private int homeRightContentHeight = 0;

  private int homeLeftPaneX = 0;

  private int homeLeftPaneY = 0;

  private int homeLeftPaneW = 0;

  private int homeLeftPaneH = 0;

  private int homeRightPaneX = 0;

  private int homeRightPaneY = 0;

  private int homeRightPaneW = 0;

  private int homeRightPaneH = 0;

    /**
     * Screen rectangles of the train and station previews, already shifted by the left scroll; all
     * four values stay zero on any frame where the previews are not drawn.
     */
    private int homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH;

    private int homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH;

    /**
     * Hit-tested from last to first, so a target added later wins over an earlier one it overlaps.
     */
    private final List<HomeClickTarget> homeClickTargets = new ArrayList<>();

  private int factoryClutchScroll = 0;

  private String factorySelectedClutchId = "";

  private boolean factoryDeliveryHistoryExpanded = false;

  private final List<FactoryClickTarget> factoryClickTargets = new ArrayList<>();

  private final List<VehicleClickTarget> vehicleClickTargets = new ArrayList<>();

  private final List<BattleBoardClickTarget> battleBoardClickTargets = new ArrayList<>();

    /**
     * Ordered colour palette for train routes.
     */
    private static final int[] TRAIN_ROUTE_PALETTE = {
            0xFF4FC3F7, 0xFFFF7043, 0xFF66BB6A, 0xFFAB47BC,
            0xFFFFCA28, 0xFFEF5350, 0xFF26C6DA, 0xFFEC407A,
            0xFF8D6E63, 0xFF78909C, 0xFFFFA726, 0xFF5C6BC0
    };

    /**
     * Negative so these never collide with a real index into sourceIds, which begins at 0; for
     * example SOURCE_PAGE_POWER is -9, which cannot be a list position.
     */
    private static final int SOURCE_PAGE_HOME = -1;

    private static final int SOURCE_PAGE_TRAIN = -2;

    private static final int SOURCE_PAGE_FACTORY = -3;

    private static final int SOURCE_PAGE_FLIGHT_DECK = -4;

    private static final int SOURCE_PAGE_GUIDANCE = -5;

    private static final int SOURCE_PAGE_VEHICLE_SETTINGS = -6;

    private static final int SOURCE_PAGE_INVENTORY_STATUS = -7;

    private static final int SOURCE_PAGE_FACTORY_STATUS = -8;

    private static final int SOURCE_PAGE_POWER = -9;

    /**
     * Ids starting with this prefix name a group page instead of one source, as the production
     * detector key shows.
     */
    private static final String SOURCE_GROUP_PREFIX = "__group__:";

    private static final String PRODUCTION_DETECTOR_GROUP_PAGE = SOURCE_GROUP_PREFIX + "production_detector";

    /**
     * Keys written to lastOpenedPageKey to remember which special page was last open; each must
     * stay distinct from every real source id.
     */
    private static final String REMEMBERED_HOME_PAGE = "__home__";

    private static final String REMEMBERED_TRAIN_PAGE = "__train__";

    private static final String REMEMBERED_FACTORY_PAGE = "__factory__";

    private static final String REMEMBERED_VEHICLE_PAGE = "__vehicle__";

    private static final String REMEMBERED_FLIGHT_DECK_PAGE = "__flight_deck__";

    private static final String REMEMBERED_GUIDANCE_PAGE = "__aeroline__";

    private static final String REMEMBERED_INVENTORY_STATUS_PAGE = "__inventory_status__";

    private static final String REMEMBERED_FACTORY_STATUS_PAGE = "__factory_status__";

    /** Remembered-page key for the power page. */
    private static final String REMEMBERED_POWER_PAGE = "__power__";

    /**
     * Only receives clicks and scrolls while isPowerPage() is true, and only after the earlier
     * handlers have passed on the event.
     */
    private final StatsPowerPage powerPage = new StatsPowerPage();

    /**
     * Static so the choice survives between screen instances. A key rather than an index is stored
     * so a reordered sourceIds list still reopens the same source.
     */
    private static String lastOpenedPageKey = "__home__";

    /**
     * One-shot flag set by showHomeOnNextOpen; a later open reads it to start on the home page
     * instead of the remembered one.
     */
    private static boolean openHomeOnNextOpen = false;

    private static final int PRODUCTION_RATE_WINDOW_SECONDS = 15;

    /**
     * Seconds turned into game ticks at 20 per second: 15 * 20 = 300 ticks. The 20L keeps the
     * product in long arithmetic.
     */
    private static final long PRODUCTION_RATE_WINDOW_TICKS = PRODUCTION_RATE_WINDOW_SECONDS * 20L;

    /**
     * 20 ticks is one sample per second of game time.
     */
    private static final int PRODUCTION_SNAPSHOT_SAMPLE_TICKS = 20;

    /**
     * Rates below this are treated as too small to display.
     */
    private static final float MIN_VISIBLE_PRODUCTION_RATE = 0.01f;

    /**
     * Tabs of the right panel; each has a short label and a title, which are the same text here.
     */
    private enum RightPanelTab {
        DATA("Data", "Data"),
        TOOLS("Tools", "Tools");

        private final String label;
        private final String title;

        RightPanelTab(String label, String title) { this.label = label; this.title = title; }
    }

    /** Makes the next opened screen start on the home page. */
    public static void showHomeOnNextOpen() {
        // Only sets the flag; it takes effect when a screen is next opened and reads it.
        openHomeOnNextOpen = true;
    }

    /**
     * Output modes offered on the home page, each with the text shown for it.
     */
    private enum HomeOutputMode {
        SINGLE("Single Channel"),
        DASHBOARD("Dashboard"),
        AUTO_DASHBOARD("Auto Dashboard"),
        SPECIALIZED("Specialized"),
        AERO("Is that a ship?"),
        AEROLINE("Aeroline Director"),
        ANALOG("Instruments");

        private final String label;

        HomeOutputMode(String label) { this.label = label; }
    }

    /**
     * Each action a home page target can trigger; HomeClickTarget carries the extra value, mode or
     * graph type that an action needs.
     */
    private enum HomeClickAction {
        FILTER_TYPE, FOCUS_SOURCE, INSPECT_OUTPUT, TOGGLE_SOURCE, SET_PRIMARY_SOURCE, CLEAR_PRIMARY_SOURCE,
        RENAME_SOURCE, TOGGLE_CHANNEL, SOLO_CHANNEL, SET_MODE, OPEN_INVENTORY_STATUS, OPEN_FACTORY_STATUS,
        SET_GRAPH_TYPE, SET_DASH_MAIN, CYCLE_RANGE, CYCLE_SPEED, TOGGLE_AUTO_SCALE, CYCLE_THEME, CYCLE_STYLE,
        CYCLE_DENSITY, CYCLE_EFFECT, TOGGLE_ANALOG_ZONES, TOGGLE_ANALOG_GLASS, TOGGLE_ANALOG_RIVETS,
        TOGGLE_PREDICTION, OPEN_SCANNER, EXPORT_SUMMARY, EXPORT_CSV
    }

    /**
     * One clickable rectangle on the home page. value holds the action's string argument, such as
     * a source id, type label or channel; outputMode and graphType are only read by SET_MODE and
     * SET_GRAPH_TYPE.
     */
    private static final class HomeClickTarget {
        private final HomeClickAction action;

        private final int x, y, w, h;

        private final String value;

        private final HomeOutputMode outputMode;

        private final StatsDisplaySettings.GraphType graphType;

        private HomeClickTarget(HomeClickAction action, int x, int y, int w, int h, String value,
                                HomeOutputMode outputMode, StatsDisplaySettings.GraphType graphType) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
            this.outputMode = outputMode;
            this.graphType = graphType;
        }

        /**
         * Half-open bounds: x in [x, x + w) and y in [y, y + h), so two targets drawn edge to edge
         * never both claim the shared edge. A target with w or h of 0 never matches.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * Factory page actions; the target's string value names the device or clutch the action
     * applies to.
     */
    private enum FactoryClickAction {
        SELECT_CLUTCH, OPEN_CONTROLS, TOGGLE_ENABLED, CYCLE_MODE, MANUAL_RESET, MANUAL_TRIP,
        SELECT_TRANSMISSION, SELECT_LOAD_BALANCER, SELECT_MINI_DISPLAY, SELECT_FREIGHT, SELECT_FLYWHEEL,
        TOGGLE_FLYWHEEL_ARMED, FLYWHEEL_FORCE_PARK, FLYWHEEL_RELEASE, FLYWHEEL_LOW_RESERVE_DOWN,
        FLYWHEEL_LOW_RESERVE_UP, TOGGLE_DELIVERY_HISTORY, OPEN_TRANSMISSION_CONTROLS,
        TOGGLE_TRANSMISSION_ENABLED, CYCLE_TRANSMISSION_LIMIT_MODE, OPEN_LOAD_BALANCER_CONTROLS,
        TOGGLE_LOAD_BALANCER_ENABLED, CYCLE_LOAD_BALANCER_LIMIT_MODE, CYCLE_LOAD_BALANCER_SHARING_MODE,
        OPEN_MINI_DISPLAY_CONTROLS, CYCLE_MINI_DISPLAY_SOURCE_MODE, TOGGLE_MINI_DISPLAY_LIT,
        TOGGLE_MINI_DISPLAY_LABELS, HIDE_DONE_ORDERS, SHOW_HIDDEN_ORDERS, RESET_DONE_ORDERS
    }

    /**
     * An immutable hit rectangle that pairs an action with the value it is dispatched with.
     * contains uses half-open bounds, so x=10, w=20 covers 10 up to but not including 30, and two
     * buttons that touch edge to edge never both match the same point.
     */
    private static final class FactoryClickTarget {
        private final FactoryClickAction action;

        private final int x, y, w, h;

        private final String value;

        private FactoryClickTarget(FactoryClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        /**
         * Half-open test: the left and top edges count as hits and the right and bottom edges do
         * not, so neighbouring boxes never both match one pixel.
         */
        private boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Vehicle page actions, carrying a nose or preset id in the target's value.
     */
    private enum VehicleClickAction {
        SET_NOSE, SET_PRESET
    }

    /**
     * Fixed hit rectangle with an action and a string payload. For the preset and nose actions,
     * value must be the exact name of an enum constant, because it is parsed with valueOf when
     * clicked.
     */
    private static final class VehicleClickTarget {
        private final VehicleClickAction action;

        private final int x, y, w, h;

        private final String value;

        private VehicleClickTarget(VehicleClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        /**
         * The test is half-open: the left and top edges are inside, the right and bottom edges are
         * not. With x=10 and w=20, mx=10 hits and mx=30 misses, so two adjacent targets that share
         * an edge never both match.
         */
        private boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * The battle board has one action, choosing a preset given by the target's value.
     */
    private enum BattleBoardClickAction {
        SET_PRESET
    }

    /**
     * Same shape as VehicleClickTarget but keyed by BattleBoardClickAction. value names a
     * BattleBoardPreset constant.
     */
    private static final class BattleBoardClickTarget {
        private final BattleBoardClickAction action;

        private final int x, y, w, h;

        private final String value;

        private BattleBoardClickTarget(BattleBoardClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        /**
         * Same half-open bounds as VehicleClickTarget.contains.
         */
        private boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * How incoming cargo compares with what is expected; NONE has an empty label so nothing is
     * printed for it.
     */
    private enum IncomingCargoMatch {
        NONE(""),
        GOOD("GOOD"),
        PARTIAL("PART"),
        WRONG("WRONG");

        private final String label;

        IncomingCargoMatch(String label) { this.label = label; }
    }

    /** A freight source backed by a manifest link, a station link, or both. */
    private static final class FactoryFreightEntry {
        /**
         * Either link may be null, but an entry is expected to have at least one; with neither,
         * the methods below fall back to empty data or a generic name.
         */
        private final String id;
        private StatsDisplayPanelBE.FreightManifestLink manifestLink;
        private StatsDisplayPanelBE.TrainStationLink stationLink;

        private FactoryFreightEntry(String id) { this.id = id; }

        /**
         * Prefers the manifest link's manifest, then the station's, and returns a new empty
         * manifest when neither exists, so callers never get null.
         */
        private FreightManifest getManifest() {
            if (manifestLink != null) return manifestLink.getManifest();
            return stationLink != null ? stationLink.getManifest() : new FreightManifest();
        }

        // Prefers the station board; falls back to the manifest board when the station board is empty.
        private DeliveryOrderBoardView getDeliveryBoard() {
            // A missing link is replaced by an empty board with the message "No freight data.", so
            // both variables are always usable. A station board with zero orders and no lines
            // counts as empty, and the manifest board is returned instead, even if it too is an
            // empty placeholder.
            DeliveryOrderBoardView stationBoard = stationLink != null ? stationLink.getDeliveryBoard()
                    : DeliveryOrderBoardView.empty(0L, "No freight data.");
            DeliveryOrderBoardView manifestBoard = manifestLink != null ? manifestLink.getDeliveryBoard()
                    : DeliveryOrderBoardView.empty(0L, "No freight data.");
            if (stationBoard.getTotalOrders() <= 0 && stationBoard.getLineViews().isEmpty()) return manifestBoard;
            return stationBoard;
        }

        /**
         * Name order: the station's own name, then the name of the manifest's linked station, then
         * "Clipboard x,y,z" from the manifest source position. The "Station x,y,z" form is reached
         * only with no manifest link and a blank station name, and "Freight" only with neither
         * link.
         */
        private String getDisplayName() {
            if (stationLink != null) {
                String stationName = stationLink.getStationName();
                if (stationName != null && !stationName.isBlank()) return stationName;
            }
            if (manifestLink != null) {
                String stationName = manifestLink.getStationLink().getStationName();
                if (stationName != null && !stationName.isBlank()) return stationName;
                return "Clipboard " + manifestLink.getSourcePos().getX() + "," + manifestLink.getSourcePos().getY()
                        + "," + manifestLink.getSourcePos().getZ();
            }
            return stationLink != null
                    ? "Station " + stationLink.getSourcePos().getX() + "," + stationLink.getSourcePos().getY() + ","
                    + stationLink.getSourcePos().getZ()
                    : "Freight";
        }
    }

    /**
     * A manifest line with a progress count and whether the line is valid, bundled for drawing.
     */
    private static final class ManifestProgressLine {
        private final FreightManifestLine line;
        private final int progress;
        private final boolean valid;

        private ManifestProgressLine(FreightManifestLine line, int progress, boolean valid) {
            this.line = line; this.progress = progress; this.valid = valid;
        }
    }

    /**
     * An immutable y range; autoZoomed marks a range narrowed to fit the data instead of a fixed
     * or manual one. range is passed in, not computed, so callers must keep it consistent with max
     * minus min.
     */
    private static final class ChartRange {
        private final float min, max, range;

        private final boolean autoZoomed;

        private ChartRange(float min, float max, float range, boolean autoZoomed) {
            this.min = min;
            this.max = max;
            this.range = range;
            this.autoZoomed = autoZoomed;
        }
    }

  private String currentTimeScaleLabel() {
    return timeScale > 0 ? formatTimeDuration(timeScale) : "All";
  }

  private void cycleDisplayedTimeScale() {
    // Starting at the last index means a current value not found in the array wraps to entry 0,
    // since (length - 1 + 1) % length is 0.
    int idx = TIME_SCALES.length - 1;
    for (int i = 0; i < TIME_SCALES.length; i++) {
      if (TIME_SCALES[i] == timeScale) {
        idx = i;
        break;
      }
    }
    timeScale = TIME_SCALES[(idx + 1) % TIME_SCALES.length];
    rebuildWidgets();
  }

  private String yScaleModeLabel() {
    // The manual flag is checked first because it lives only in this screen, while the panel
    // settings still hold the stored non-auto choice.
    if (manualYAxisEnabled) return "Y Scale: Manual";
    return panel.getSettings().isAutoScale() ? "Y Scale: Auto" : "Y Scale: Fixed";
  }

  /**
   * Cycles: Auto -> Fixed -> Manual -> Auto. Manual starts from the visible data range.
   */
  private void cycleYAxisMode() {
    // Manual goes back to Auto: the local flag is cleared, auto-scale is set in the panel
    // settings, and the change is pushed through applyPanelSettingsChange.
    if (manualYAxisEnabled) {
      manualYAxisEnabled = false;
      panel.getSettings().setAutoScale(true);
      applyPanelSettingsChange();
      rebuildWidgets();
      return;
    }

    if (panel.getSettings().isAutoScale()) {
      panel.getSettings().setAutoScale(false);
      applyPanelSettingsChange();
      rebuildWidgets();
      return;
    }

    // Fixed goes to Manual: the panel settings stay non-auto, and the manual bounds start from the
    // range the chart currently shows.
    manualYAxisEnabled = true;
    captureManualYAxisFromVisibleData();
    rebuildWidgets();
  }

  private float[] getDisplayedData(TimeSeriesStore store) {
    return timeScale > 0 ? store.getDataForTimeScale(timeScale) : store.getData();
  }

  /**
   * Returns the Y range for a chart. An empty series gives 0..1, manual mode returns the manual
   * bounds unchanged, and otherwise the data range is widened to a minimum span and snapped to
   * multiples of a nice step.
   */
  private ChartRange buildChartRange(float[] data, boolean autoZoomRecentIfNeeded) {
    if (data.length == 0) return new ChartRange(0f, 1f, 1f, false);

    if (manualYAxisEnabled) {
      // The bounds are ordered here, and the span is kept at 0.001 or more so it is never zero.
      float low = Math.min(manualYAxisMin, manualYAxisMax);
      float high = Math.max(manualYAxisMin, manualYAxisMax);
      float range = Math.max(0.001f, high - low);
      return new ChartRange(low, low + range, range, false);
    }

    boolean auto = panel.getSettings().isAutoScale();
    int len = data.length;
    // The recent tail is the last quarter of the samples, with at least 10. With 100 samples it
    // starts at index 75; with 8 samples it covers them all from index 0.
    int recentCount = Math.max(10, len / 4);
    int startIdx = Math.max(0, len - recentCount);

    float fullMin = Float.MAX_VALUE;
    float fullMax = -Float.MAX_VALUE;
    for (float value : data) {
      fullMin = Math.min(fullMin, value);
      fullMax = Math.max(fullMax, value);
    }

    float rangeMin = fullMin;
    float rangeMax = fullMax;
    boolean autoZoomed = false;
    // Zoom into the recent tail when it spans much less than the full history
    if (autoZoomRecentIfNeeded && auto && len > 20) {
      float recentMin = Float.MAX_VALUE;
      float recentMax = -Float.MAX_VALUE;
      for (int i = startIdx; i < len; i++) {
        recentMin = Math.min(recentMin, data[i]);
        recentMax = Math.max(recentMax, data[i]);
      }

      float fullRange = fullMax - fullMin;
      // Zoom happens only when the tail's spread is under 30% of the full spread. For a full range
      // of 0..100 and a tail of 40..60, the spread is 20, which is under 30, so the chart shows
      // 40..60.
      if (fullRange > 0 && recentMax - recentMin < fullRange * 0.3f) {
        rangeMin = recentMin;
        rangeMax = recentMax;
        autoZoomed = true;
      }
    }

    float range = rangeMax - rangeMin;
    float center = (rangeMin + rangeMax) / 2f;
    // A flat or nearly flat series is widened around its center to at least 5% of |center|, or at
    // least 1. A constant 200 has center 200 and a minimum of 10, so it becomes 195..205.
    float minVisibleRange = Math.max(Math.abs(center) * 0.05f, 1.0f);
    if (range < minVisibleRange) {
      range = minVisibleRange;
      rangeMin = center - range / 2f;
      rangeMax = center + range / 2f;
    }

    float niceStep = niceNumber(range / 4f);
    // The bounds are rounded outward to multiples of the step. With a step of 2, 195..205 becomes
    // 194..206.
    float niceMin = (float) (Math.floor(rangeMin / niceStep) * niceStep);
    float niceMax = (float) (Math.ceil(rangeMax / niceStep) * niceStep);
    float niceRange = niceMax - niceMin;
    // Guards against a range that has collapsed after rounding by forcing a one-unit span.
    if (niceRange < 0.001f) {
      niceRange = 1.0f;
      niceMin -= 0.5f;
      niceMax += 0.5f;
    }

    return new ChartRange(niceMin, niceMax, niceRange, autoZoomed);
  }

  /**
   * Passes true for auto-zoom, so manual mode starts from the same range auto mode was showing.
   * When there is no valid tab or no data, the earlier manual bounds are kept (0..100 at first).
   */
  private void captureManualYAxisFromVisibleData() {
    List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
    if (selectedTab < 0 || selectedTab >= channels.size()) return;
    float[] data = getDisplayedData(channels.get(selectedTab).getStore());
    if (data.length == 0) return;
    ChartRange range = buildChartRange(data, true);
    manualYAxisMin = range.min;
    manualYAxisMax = range.max;
    manualYAxisMinDraft = formatManualAxisValue(manualYAxisMin);
    manualYAxisMaxDraft = formatManualAxisValue(manualYAxisMax);
    if (manualYAxisMinInput != null) manualYAxisMinInput.setValue(manualYAxisMinDraft);
    if (manualYAxisMaxInput != null) manualYAxisMaxInput.setValue(manualYAxisMaxDraft);
  }

  private void applyManualYAxisInputs() {
    Float parsedMin = parseEditableFloat(manualYAxisMinDraft);
    Float parsedMax = parseEditableFloat(manualYAxisMaxDraft);
    // A null from parseEditableFloat means the text was not accepted. Nothing changes and only
    // feedback is shown.
    if (parsedMin == null || parsedMax == null) {
      showExportFeedback("§cEnter valid Y min/max values", false);
      return;
    }
    // The check is strict, so equal min and max are rejected as well as reversed ones.
    if (parsedMax <= parsedMin) {
      showExportFeedback("§cY max must be greater than Y min", false);
      return;
    }
    manualYAxisMin = parsedMin;
    manualYAxisMax = parsedMax;
    // The parsed values are formatted again so the boxes show the normalized text, not what the
    // user typed.
    manualYAxisMinDraft = formatManualAxisValue(manualYAxisMin);
    manualYAxisMaxDraft = formatManualAxisValue(manualYAxisMax);
    if (manualYAxisMinInput != null) manualYAxisMinInput.setValue(manualYAxisMinDraft);
    if (manualYAxisMaxInput != null) manualYAxisMaxInput.setValue(manualYAxisMaxDraft);
    showExportFeedback("§aY range updated", true);
    rebuildWidgets();
  }

  private String formatManualAxisValue(float value) {
    // Whole numbers and values with magnitude of 100 or more are cut to an int, so 123.7 shows as
    // "123". Other values keep two decimals, so 2.5 shows as "2.50".
    if (Math.abs(value) >= 100f || value == (int) value) return Integer.toString((int) value);
    return String.format("%.2f", value);
  }

  private void applyTheme(DisplayTheme t) {
    BG = t.bg;
    TEXT = t.text;
    GRID = t.grid;
    ACCENT = t.accent;
    DIM = t.dim;
    BORDER = t.border;
    GRAPH_BG = t.graphBg;
    TAB_BG = t.tabBg;
    TAB_SEL = t.tabSel;
    TAB_HOVER = t.tabHover;
    WARN = t.warn;
    THRESH_LINE = t.threshLine;
  }

  public StatsDisplayScreen(StatsDisplayPanelBE panel) {
    super(Component.literal("Stats Display"));
    prodRowHits.clear();
    // A non-controller panel opens the screen of its controller
    if (!panel.isController() && panel.getControllerPos() != null && panel.getLevel() != null) {
      BlockEntity be = panel.getLevel().getBlockEntity(panel.getControllerPos());
      if (be instanceof StatsDisplayPanelBE ctrl) {
        // If the controller position does not resolve to a StatsDisplayPanelBE, the panel that was
        // clicked is kept.
        panel = ctrl;
      }
    }
    this.panel = panel;
    // The starting time scale comes from the panel's configured time range.
    timeScale = defaultTimeScale(panel.getSettings());
    this.viewType = panel.getSettings().getGraphType();
    // TRAIN_MAP is shown as LINE_CHART
    if (viewType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
      viewType = StatsDisplaySettings.GraphType.LINE_CHART;
    }

    // Theme colors are copied into fields here, once, when the screen is built.
    applyTheme(panel.getSettings().getDisplayTheme());
    this.splashQuote = SPLASH_QUOTES[new Random().nextInt(SPLASH_QUOTES.length)];
    this.splashOpenTime = System.currentTimeMillis();
  }

  @Override
  public void tick() {
    super.tick();
    // Runs on every client tick while this screen is open.
    pingPanelActivityIfNeeded();
  }

  private int defaultTimeScale(StatsDisplaySettings settings) {
    // With no settings the scale is 300. A configured Integer.MAX_VALUE seconds maps to 0, which
    // means the whole history ("All").
    if (settings == null) return 300;
    int configured = settings.getTimeRange().getSeconds();
    return configured == Integer.MAX_VALUE ? 0 : configured;
  }

    // --- Initialization ---

    @Override
    protected void init() {
        // Source and page selection is settled before any layout, because the code below reads
        // selectedTab and the visible tab count.
        syncSourceIds();
        restoreRememberedSourcePage();
        validateGuiPageSelection();
        rememberCurrentPageSelection();
        normalizeHomeSelection(panel.getSourceRegistry());

        // Panel size is 92% and 88% of the screen, capped at 720x480; with an 800-wide screen, 736
        // caps to 720 and panelLeft is (800-720)/2 = 40.
        panelWidth = Math.min((int) (width * 0.92), 720);
        panelHeight = Math.min((int) (height * 0.88), 480);
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;

        // A tab bar is reserved only when more than one source tab is visible.
        boolean hasTabs = getVisibleSourceTabCount() > 1;
        int tabBarReserve = hasTabs ? 20 : 0;
        boolean showChartControls = shouldShowChartControls();
        int controlSidebarWidth = showChartControls ? 36 : 0;

        // The control sidebar is 36 pixels wide, and it and the 10-pixel margin both push the
        // graph to the right.
        graphLeft = panelLeft + 10 + controlSidebarWidth;
        graphTop = panelTop + 30 + tabBarReserve + (showChartControls ? tabBarHeight : 0);
        graphWidth = panelWidth - 20 - controlSidebarWidth;
        // Footer padding is larger with chart controls because the type row, time row and action
        // row all sit below the graph.
        int statsH = (showStats || showLog) ? 80 : 0;
        int footerPad = showChartControls ? 110 : 58;
        graphHeight = panelHeight - footerPad - (showChartControls ? tabBarHeight : 0) - tabBarReserve;

        optionPanelWidth = 0;
        optionPanelLeft = 0;
        optionPanelTop = 0;
        optionPanelHeight = 0;
        if (showChartControls) {
            // Option column is 27% of panel width, held between 160 and 210; at 720 that is 194,
            // leaving the graph 720 - 20 - 36 - 194 - 6 = 464 wide.
            optionPanelWidth = Math.max(160, Math.min(210, panelWidth * 27 / 100));
            graphWidth -= optionPanelWidth + 6;
        }

        // The option column counts as hidden either when chart controls are off or when its width
        // came out as zero.
        boolean hideOptions = !showChartControls || optionPanelWidth <= 0;
        int optionPanelOuterPad = hideOptions ? 0 : 22;

        // Graph extends further down when the option panel is shown
        if (!hideOptions) {
            graphHeight += optionPanelOuterPad;
        }
        if (statsH > 0 && !hideOptions) graphHeight -= statsH;

        // Option column is placed after graph height is final so it matches the graph top to
        // bottom.
        if (showChartControls) {
            optionPanelLeft = graphLeft + graphWidth + 6;
            optionPanelTop = graphTop;
            optionPanelHeight = graphHeight;
        }

        // Both button rows are anchored to the panel bottom: the type and time row sits 28 pixels
        // up, and the action row 20 above it.
        int typeY = panelTop + panelHeight - 28;
        int btnX = panelLeft + 10;

        // View type toggle buttons
        if (showChartControls) {
            StatsDisplaySettings.GraphType[] types = StatsDisplaySettings.GraphType.values();
            for (int ti = 0; ti < types.length; ti++) {
                StatsDisplaySettings.GraphType gt = types[ti];
                // These graph types get no button in this row; each remaining type gets a 44-wide
                // button spaced 47 apart.
                if (gt == StatsDisplaySettings.GraphType.TRAIN_MAP || gt == StatsDisplaySettings.GraphType.CAPACITY || gt == StatsDisplaySettings.GraphType.PRODUCTION || gt == StatsDisplaySettings.GraphType.INVENTORY_STATUS || gt == StatsDisplaySettings.GraphType.FACTORY_STATUS) continue; // these types are not offered here
                String label = switch (gt) {
                    case LINE_CHART -> ", Line";
                    case BAR_CHART -> "\u2581 Bar";
                    case GAUGE -> "\u25d4 Gauge";
                    case NUMERIC -> "# Num";
                    case CAPACITY -> "\u2261 Cap";
                    case PRODUCTION -> "\u2630 Prod";
                    case ANALOG_GAUGE -> "\u2609 Inst";
                    case EFFICIENCY -> "\u2605 Grade";
                    case TOPOLOGY -> "\u2b21 Topo";
                    case TRAIN_MAP -> "\ud83d\ude82 Train";
                    case INVENTORY_STATUS -> "\u2261 Inv";
                    case FACTORY_STATUS -> "\u2699 Factory";
                };
                // The lambda captures gt, so each button sets its own type and then rebuilds the
                // screen.
                PanelButton typeBtn = addPanelButton(btnX, typeY, 44, 18, Component.literal(label), b -> {
                    viewType = gt;
                    rebuildWidgets();
                });
                typeBtn.active = viewType != gt;
                typeBtn.setTooltip(Tooltip.create(Component.literal(viewTypeTooltip(gt))));
                btnX += 47;
            }

            // Time scale buttons (right-aligned)
            int timeBtnX = panelLeft + panelWidth - 10;
            // Draw from right to left
            for (int i = TIME_SCALES.length - 1; i >= 0; i--) {
                // Scales are walked from last to first and each width is subtracted before
                // placing, so the last scale ends up 10 pixels from the right panel edge.
                int sec = TIME_SCALES[i];
                String label = TIME_SCALE_LABELS[i];
                // Button width follows the label's text width plus 10 pixels of padding.
                int w = font.width(label) + 10;
                timeBtnX -= w + 3;
                PanelButton tb = addPanelButton(timeBtnX, typeY, w, 18,
                        Component.literal(label), b -> {
                    timeScale = sec;
                    rebuildWidgets();
                });
                // The label "All" gets its own tooltip; every other label is inserted into "Show
                // the last ...".
                tb.setTooltip(Tooltip.create(Component.literal("All".equals(label) ? "Show all recorded data" : "Show the last " + label)));
                if (timeScale == sec) {
                    tb.active = false;
                }
            }
        }

        // Bottom action row
        int btnY = typeY - 20;

        int btnX2 = panelLeft + 10;
        // These entry buttons sit left of the panel and are clamped to x = 4; with panelLeft 40,
        // hudEntryX is max(4, 2) = 4.
        int hudEntryX = Math.max(4, panelLeft - 38);
        addRenderableWidget(new HudStudioEntryButton(hudEntryX, panelTop + 2, 36, 16,
                () -> panel.getSettings().getDisplayTheme(),
                () -> Boolean.FALSE,
                this::openStressometerHudSettings));
        int customEntryX = Math.max(4, panelLeft - 68);
        // Width is the gap left of the panel minus 2, kept between 44 and 66; with panelLeft 40
        // the gap gives 34, so the width becomes 44.
        int customEntryW = Math.max(44, Math.min(66, panelLeft - customEntryX - 2));
        addRenderableWidget(Button.builder(Component.literal("Custom"), b -> {
            openCustomScreenStudio();
        }).bounds(customEntryX, panelTop + 20, customEntryW, 16).build());
        addRenderableWidget(Button.builder(Component.literal(customLayoutModeButtonLabel()), b -> {
            toggleCustomLayoutMode();
        }).bounds(customEntryX, panelTop + 38, customEntryW, 16).build());
        Button profileButton = Button.builder(Component.literal(customProfileButtonLabel()), b -> {
            cycleCustomScreenProfile();
        }).bounds(customEntryX, panelTop + 56, customEntryW, 16).build();
        // Profile cycling is only enabled once the settings hold a custom screen layout.
        profileButton.active = panel.getSettings().hasCustomScreenLayout();
        profileButton.setTooltip(Tooltip.create(Component.literal(customProfileTooltip())));
        addRenderableWidget(profileButton);

        // This action row appears only with chart controls and no option column; otherwise the
        // option column takes its place.
        if (showChartControls && hideOptions) {
            // Each button's x advances by its width plus 4, so the row packs left to right from
            // btnX2.
            Button statsBtn = Button.builder(Component.literal(showStats ? "\u25bc Stats" : "\u25b6 Stats"), b -> {
                toggleStatsPanel();
            }).bounds(btnX2, btnY, 56, 16).build();
            addRenderableWidget(statsBtn);
            btnX2 += 60;

            Button logBtn = Button.builder(Component.literal(showLog ? "\u25bc Log" : "\u25b6 Log"), b -> {
                toggleDataLog();
            }).bounds(btnX2, btnY, 50, 16).build();
            addRenderableWidget(logBtn);
            btnX2 += 54;

            // Copy to clipboard
            Button copyBtn = Button.builder(Component.literal("\u2398 Export"), b -> {
                exportToClipboard(false);
            }).bounds(btnX2, btnY, 58, 16).build();
            addRenderableWidget(copyBtn);
            btnX2 += 62;

            // CSV export
            Button csvBtn = Button.builder(Component.literal("CSV"), b -> {
                exportToClipboard(true);
            }).bounds(btnX2, btnY, 32, 16).build();
            addRenderableWidget(csvBtn);
            btnX2 += 36;

            // Prediction toggle
            Button predBtn = Button.builder(Component.literal(predictionButtonLabel()), b -> {
                togglePrediction();
            }).bounds(btnX2, btnY, 70, 16).build();
            addRenderableWidget(predBtn);

            // Redstone config (relative to the row start)
            if (selectedTab >= 0) {
                addRenderableWidget(Button.builder(Component.literal("\u26a1 Redstone"), b -> {
                    toggleRedstoneConfigPanel();
                }).bounds(panelLeft + 10 + 286, btnY, 62, 16).build());
            }

            // Annotation mode toggle
            int annoX = selectedTab >= 0 ? panelLeft + 10 + 408 : panelLeft + 10 + 286;
            Button annotateBtn = Button.builder(Component.literal(annotateButtonLabel()), b -> {
                toggleAnnotateMode();
            }).bounds(annoX, btnY, 70, 16).build();
            addRenderableWidget(annotateBtn);
        }

        // HUD pin controls appear only on the page case (-1) for the flight deck or guidance
        // pages, and the mode matches the page.
        if (selectedTab == -1 && (isFlightDeckPage() || isGuidancePage())) {
            PinnedAeroHudOverlay.Mode mode = isFlightDeckPage()
                    ? PinnedAeroHudOverlay.Mode.FLIGHT_DECK
                    : PinnedAeroHudOverlay.Mode.AEROLINE;
            // Pinned state is read once here; the button label and action use this snapshot, and
            // each click rebuilds or closes the screen.
            boolean pinned = PinnedAeroHudOverlay.isPinned(panel, mode);
            int aeroBtnY = panelTop + panelHeight - 20;
            int aeroBtnX = panelLeft + 8;
            int pinLabelW = 84;
            int anchorLabelW = 104;
            int opacityLabelW = 156;
            int rightEdge = panelLeft + panelWidth - 16;
            int sliderX = aeroBtnX + pinLabelW + anchorLabelW + 12;
            // Slider starts right of the pin and anchor buttons and fills the rest of the row up
            // to rightEdge, held between 118 and 156 wide.
            int sliderW = Math.max(118, Math.min(opacityLabelW, rightEdge - sliderX));

            PinnedHudControlButton pinButton = addRenderableWidget(new PinnedHudControlButton(
                    aeroBtnX, aeroBtnY, pinLabelW, 16,
                    () -> panel.getSettings().getDisplayTheme(),
                    Component.literal(pinned ? "Unpin HUD" : "Pin HUD"),
                    () -> {
                        // Unpinning stays on this screen and rebuilds the label; pinning closes
                        // the screen.
                        if (pinned) {
                            PinnedAeroHudOverlay.clear();
                            rebuildWidgets();
                        } else {
                            PinnedAeroHudOverlay.pin(panel, mode);
                            onClose();
                        }
                    }));
            pinButton.setTooltip(Tooltip.create(Component.literal("Pin or unpin the current PiP HUD.")));

            PinnedHudControlButton anchorButton = addRenderableWidget(new PinnedHudControlButton(
                    aeroBtnX + pinLabelW + 6, aeroBtnY, anchorLabelW, 16,
                    () -> panel.getSettings().getDisplayTheme(),
                    Component.literal(PinnedAeroHudOverlay.anchorLabel()),
                    () -> {
                        PinnedAeroHudOverlay.cycleAnchor();
                        rebuildWidgets();
                    }));
            anchorButton.setTooltip(Tooltip.create(Component.literal("Cycle the pinned HUD corner.")));

            // Slider ranges from 0.35 to 1.0, starts at the current HUD opacity and writes each
            // change through setHudOpacity.
            PinnedHudOpacitySlider opacitySlider = addRenderableWidget(new PinnedHudOpacitySlider(
                    sliderX, aeroBtnY, sliderW, 16,
                    () -> panel.getSettings().getDisplayTheme(),
                    PinnedAeroHudOverlay.getHudOpacity(), 0.35f, 1.0f,
                    PinnedAeroHudOverlay::setHudOpacity));
            opacitySlider.setTooltip(Tooltip.create(Component.literal("Adjust PiP HUD opacity.")));
        }

        // Option panel right-side widgets
        channelListVisibleRows = 0;
        if (!hideOptions) {
            // The flow meter view swaps the Data/Tools column for its own trigger widgets.
            if (isSpecializedFlowMeterView()) {
                addFlowMeterTriggerWidgets();
            } else {
                addOptionPanelWidgets();
            }
        }

        // Annotation label input
        annotationLabelInput = null;
        if (annotationInputOpen) {
            // Clamps the box horizontally into the panel and vertically 10 pixels below the click
            // point, between panelTop + 30 and 55 above the bottom.
            int inpX = Math.max(panelLeft + 4, Math.min(annotationInputX, panelLeft + panelWidth - 160));
            int inpY = Math.max(panelTop + 30, Math.min(annotationInputY + 10, panelTop + panelHeight - 55));
            annotationLabelInput = new EditBox(font, inpX, inpY, 140, 16,
                    Component.literal("Label"));
            annotationLabelInput.setMaxLength(48);
            annotationLabelInput.setFocused(true);
            if (editingAnnotationId != null) {
                Annotation editingAnnotation = panel.getAnnotationManager().getById(editingAnnotationId);
                if (editingAnnotation != null && annotationLabelInput.getValue().isEmpty()) {
                    annotationLabelInput.setValue(editingAnnotation.getLabel());
                }
            }
            addRenderableWidget(annotationLabelInput);

            int presetBtnY = inpY + 20;
            // Swatches sit 22 pixels apart under the input; clicking one stores the color and
            // rebuilds, which moves the selected marker.
            for (int i = 0; i < ANNOTATION_COLOR_PRESETS.length; i++) {
                int color = ANNOTATION_COLOR_PRESETS[i];
                boolean selected = color == selectedAnnotationColor;
                String label = selected ? "\u25a3" : "\u25a0";
                Button colorBtn = Button.builder(
                        Component.literal(label).withStyle(style -> style.withColor(color & 0x00FFFFFF)),
                        b -> {
                            selectedAnnotationColor = color;
                            rebuildWidgets();
                        }
                ).bounds(inpX + i * 22, presetBtnY, 18, 14).build();
                addRenderableWidget(colorBtn);
            }

            // The confirm button sits level with the input box at its right, with cancel 20 pixels
            // below it.
            int addButtonY = presetBtnY - 20;
            Button addBtn = Button.builder(Component.literal("\u2713"), b -> confirmAnnotation())
                    .bounds(inpX + 144, addButtonY, 18, 16).build();
            addRenderableWidget(addBtn);

            // Cancel leaves annotate mode entirely and drops any edit target, not only the input
            // box.
            Button cancelBtn = Button.builder(Component.literal("\u2715"), b -> {
                annotationInputOpen = false;
                annotateMode = false;
                editingAnnotationId = null;
                rebuildWidgets();
            }).bounds(inpX + 144, addButtonY + 20, 18, 14).build();
            addRenderableWidget(cancelBtn);
        }

        // Redstone threshold config panel widgets (positioned inside option panel)
        redstoneThresholdInput = null;
        if (redstoneConfigOpen && selectedTab >= 0) {
            List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
            // A stale selectedTab past the end of the filtered list shows no editor.
            if (selectedTab < channels.size()) {
                StatsDisplayPanelBE.DataChannel ch = channels.get(selectedTab);
                // The editor uses at least 135 pixels even if the option column is narrower or
                // hidden (width 0).
                int optW = Math.max(135, optionPanelWidth);
                int optBX = optionPanelLeft;
                int optBY = graphTop;

                // Close button
                int closeBtnX = optBX + optW - 18 - 0;
                // Closing applies the typed threshold first, then clears the saved text so the
                // next open reloads it from the panel.
                addPanelButton(closeBtnX, optBY + 2, 14, 14, Component.literal("\u2715"), b -> {
                    applyRedstoneThreshold();
                    redstoneConfigOpen = false;
                    redstoneValueInput = "";
                    rebuildWidgets();
                });

                int currentY = optBY + 32;
                // Channel button shows the current redstone channel, cut to 82 pixels of text.
                addPanelButton(optBX + 4, currentY, 90, 16, Component.literal(truncate(channelLabel(panel.getRedstoneChannelId()), 82)), b -> {
                    List<StatsDisplayPanelBE.DataChannel> opts = getFilteredChannels();
                    String selected = panel.getRedstoneChannelId();
                    int idx = 0;
                    // Finds the current channel and moves to the next, wrapping: with 3 channels
                    // and the current one at index 2, idx = (2 + 1) % 3 = 0. If the current id is
                    // not in the list, idx stays 0 and the first channel is chosen.
                    for (int i = 0; i < opts.size(); i++) {
                        if (opts.get(i).getId().equals(selected)) {
                            idx = (i + 1) % opts.size();
                            break;
                        }
                    }
                    // With no filtered channels nothing is set or sent; the screen still rebuilds.
                    if (!opts.isEmpty()) {
                        panel.setRedstoneChannelId(opts.get(idx).getId());
                        sendRedstonePacket();
                    }
                    rebuildWidgets();
                });
                addPanelButton(optBX + 97, currentY, 34, 16, Component.literal("Clear"), b -> {
                    // An empty id clears the redstone channel.
                    panel.setRedstoneChannelId("");
                    sendRedstonePacket();
                    rebuildWidgets();
                });
                currentY += 28;

                // 임계값 입력
                redstoneThresholdInput = new EditBox(
                        font, optBX + 4, currentY, 55, 16, Component.literal("Threshold"));
                // Allows partial numbers while typing: an optional minus, digits, an optional dot
                // and digits, so "-", "." and "" also pass.
                redstoneThresholdInput.setFilter(s -> s.isEmpty() || s.matches("-?[0-9]*\\.?[0-9]*"));
                // Seeds the text from the panel's threshold only when nothing is saved, so typed
                // text survives rebuilds triggered by other buttons.
                if (redstoneValueInput.isEmpty()) {
                    redstoneValueInput = String.valueOf(panel.getRedstoneThreshold());
                }
                redstoneThresholdInput.setValue(redstoneValueInput);
                redstoneThresholdInput.setResponder(val -> redstoneValueInput = val);
                addRenderableWidget(redstoneThresholdInput);

                // 증감 버튼
                addPanelButton(optBX + 63, currentY, 18, 16, Component.literal("\u25b2"), b -> adjustRedstoneThreshold(true));
                addPanelButton(optBX + 83, currentY, 18, 16, Component.literal("\u25bc"), b -> adjustRedstoneThreshold(false));
                currentY += 28;

                // Mode selection
                int currentMode = panel.getRedstoneMode();
                Button binaryBtn = addPanelButton(optBX + 4, currentY, 62, 16,
                        Component.literal("Binary"), b -> {
                    panel.setRedstoneMode(0); sendRedstonePacket(); rebuildWidgets();
                });
                binaryBtn.active = currentMode != 0;
                Button propBtn = addPanelButton(optBX + 69, currentY, 62, 16,
                        Component.literal("Prop."), b -> {
                    panel.setRedstoneMode(1); sendRedstonePacket(); rebuildWidgets();
                });
                propBtn.active = currentMode != 1;
                currentY += 28;

                // Above/below selection
                boolean above = panel.isRedstoneAbove();
                Button aboveBtn = addPanelButton(optBX + 4, currentY, 62, 16,
                        Component.literal("Above \u2191"), b -> {
                    panel.setRedstoneAbove(true); sendRedstonePacket(); rebuildWidgets();
                });
                aboveBtn.active = !above;
                Button belowBtn = addPanelButton(optBX + 69, currentY, 62, 16,
                        Component.literal("Below \u2193"), b -> {
                    panel.setRedstoneAbove(false); sendRedstonePacket(); rebuildWidgets();
                });
                belowBtn.active = above;
                currentY += 22;

                // Enable toggle
                addPanelButton(optBX + 4, currentY, 86, 16,
                        Component.literal(panel.isRedstoneEnabled() ? "\u25cf Enabled" : "\u25cb Disabled"), b -> {
                    panel.setRedstoneEnabled(!panel.isRedstoneEnabled());
                    sendRedstonePacket();
                    rebuildWidgets();
                });
                currentY += 24;

                // View-type picker, wrapping to a new row at the panel edge
                StatsDisplaySettings.GraphType[] gt = StatsDisplaySettings.GraphType.values();
                // Icons are 20 wide, spaced 22; when the next one would pass 4 pixels before the
                // right edge, it wraps to a new row 18 lower.
                int cfgX = optBX + 4, cfgY = currentY;
                for (int ti2 = 0; ti2 < gt.length; ti2++) {
                    StatsDisplaySettings.GraphType type = gt[ti2];
                    if (type == StatsDisplaySettings.GraphType.TRAIN_MAP || type == StatsDisplaySettings.GraphType.CAPACITY
                            || type == StatsDisplaySettings.GraphType.PRODUCTION || type == StatsDisplaySettings.GraphType.INVENTORY_STATUS
                            || type == StatsDisplaySettings.GraphType.FACTORY_STATUS) continue;
                    String tl = switch (type) {
                        case LINE_CHART -> ",";
                        case BAR_CHART -> "\u2581";
                        case GAUGE -> "\u25d4";
                        case NUMERIC -> "#";
                        case ANALOG_GAUGE -> "\u2609";
                        case EFFICIENCY -> "\u2605";
                        case TOPOLOGY -> "\u2b21";
                        default -> "?";
                    };
                    if (cfgX + 20 > optBX + optW - 4) {
                        cfgX = optBX + 4;
                        cfgY += 18;
                    }
                    Button tb = addPanelButton(cfgX, cfgY, 20, 16, Component.literal(tl), b -> {
                        // This picker also calls ensureGuiViewTypeValid before rebuilding, unlike
                        // the bottom type row.
                        viewType = type;
                        ensureGuiViewTypeValid();
                        rebuildWidgets();
                    });
                    tb.active = viewType != type;
                    cfgX += 22;
                }
            }
        }
    }

    /**
     * Right column: single-select tab (Data / Tools).
     */
    private void addOptionPanelWidgets() {
        // Yields to the redstone editor, which uses the same area.
        if (redstoneConfigOpen) return;
        int ox = optionPanelLeft + 4;
        int oy = optionPanelTop + 6;
        int n = RightPanelTab.values().length;
        int tabGap = 2;
        // Splits the column width minus margins and gaps evenly across the tabs, at least 30 each;
        // at 194 wide with 2 tabs, (194 - 8 - 2) / 2 = 92.
        int tabW = Math.max(30, (optionPanelWidth - 8 - tabGap * Math.max(0, n - 1)) / n);
        int tx = ox;
        for (RightPanelTab tab : RightPanelTab.values()) {
            Button bTab = Button.builder(Component.literal(tab.label), b -> {
                selectedRightPanelTab = tab;
                rebuildWidgets();
            }).bounds(tx, oy, tabW, 14).build();
            if (selectedRightPanelTab == tab) bTab.active = false;
            addRenderableWidget(bTab);
            tx += tabW + tabGap;
        }

        // Tab contents start 54 pixels below the column top, below the tab row.
        int innerX = optionPanelLeft + 6;
        int cy = optionPanelTop + 54;
        int innerW = optionPanelWidth - 12;

        switch (selectedRightPanelTab) {
            case DATA -> {
                int cntFilt = getFilteredChannels().size();
                // Height kept free under the channel list for the data widgets.
                int dataFixedBelowW = 11 + 30 + 160;
                // Visible rows are what fits in the remaining height at 16 each, capped at 3; at
                // height 340, (340 - 54 - 201) / 16 = 5, so 3 rows.
                int maxVisOptPanel = Math.max(0, Math.min(3, (optionPanelHeight - 54 - dataFixedBelowW) / 16));
                int channelSectionH = 0;
                // A channel list is only shown when there are at least two channels to choose
                // between and one row fits.
                if (cntFilt >= 2 && maxVisOptPanel >= 1) {
                    channelListVisibleRows = Math.min(cntFilt, maxVisOptPanel);
                    channelListRowH = 16;
                    channelListTop = cy + 11;
                    // Section is an 11-pixel header, the rows and 6 pixels of gap; 3 rows give 11
                    // + 48 + 6 = 65.
                    channelSectionH = 11 + channelListVisibleRows * channelListRowH + 6;
                    int maxScrollRows = Math.max(0, cntFilt - channelListVisibleRows);
                    // Scroll is clamped so the last page stays full: 5 channels with 3 visible
                    // allow offsets 0 to 2.
                    optionPanelChannelScroll = Math.max(0, Math.min(optionPanelChannelScroll, maxScrollRows));
                } else {
                    channelListVisibleRows = 0;
                    optionPanelChannelScroll = 0;
                }
                // The data widgets start directly below the channel section, or at cy when there
                // is none.
                addDataOptionWidgets(innerX, cy + channelSectionH, innerW);
            }
            case TOOLS -> {
                channelListVisibleRows = 0;
                if (isStockpileSourceView()) {
                    // Threshold state is loaded before its widgets are built so they show current
                    // values.
                    loadStockpileThresholdState();
                    addStockpileThresholdWidgets(innerX, cy, innerW);
                    // In the stockpile view the tool widgets start 54 pixels lower, below the
                    // threshold widgets.
                    addToolOptionWidgets(innerX, cy + 54, innerW);
                } else {
                    // The tool widgets move down 26 pixels when a channel is selected.
                    int toolsStartY = cy + (selectedTab >= 0 && !redstoneConfigOpen ? 26 : 0);
                    addToolOptionWidgets(innerX, toolsStartY, innerW);
                }
            }
            default -> {}
        }
    }

    /**
     * Stacks the Data tab controls downward in 18 px steps (a 16 px button plus a 2 px gap).
     * Whether the manual Y range and prediction controls appear depends on the focused channel's
     * kind, or on the source's mix of channel kinds when no channel is focused.
     */
    private void addDataOptionWidgets(int x, int y, int width) {
        // Cleared first so that no references from an earlier build remain when the manual Y
        // fields are not created this time.
        manualYAxisMinInput = null;
        manualYAxisMaxInput = null;
        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        PanelCapabilities.ChannelKind focusedKind = focusedChannelKind(channels);
        PanelCapabilities.SourceCapabilities caps = currentSourceCapabilities(channels);
        // A focused channel decides by its own kind; with no focused channel, any continuous or
        // generic channel in the source enables the Y controls.
        boolean showManualYAxis = focusedKind != null
                ? PanelCapabilities.supportsManualYRange(focusedKind)
                : caps.has(PanelCapabilities.ChannelKind.CONTINUOUS) || caps.has(PanelCapabilities.ChannelKind.GENERIC);
        boolean showPrediction = focusedKind != null
                ? PanelCapabilities.supportsPrediction(focusedKind)
                : caps.has(PanelCapabilities.ChannelKind.CONTINUOUS);
        int currentY = y;

        addPanelButton(x, currentY, width, 16, Component.literal(statsPanelButtonLabel()), button -> toggleStatsPanel());
        currentY += 18;
        addPanelButton(x, currentY, width, 16, Component.literal(dataLogButtonLabel()), button -> toggleDataLog());
        currentY += 18;
        // Active only when a current source page id exists; clicking stores that page as the
        // preferred source.
        addPanelButton(x, currentY, width, 16, Component.literal("Match Current Page"),
                button -> setConfiguredPreferredSourceId(getCurrentSourcePageId())).active =
                getCurrentSourcePageId() != null;
        currentY += 18;
        addPanelButton(x, currentY, width, 16, Component.literal("Window: " + currentTimeScaleLabel()), button -> cycleDisplayedTimeScale());
        currentY += 18;

        if (showManualYAxis) {
            // Y-axis scaling only applies to line and bar charts; grey it out otherwise.
            boolean graphLikeView = viewType == StatsDisplaySettings.GraphType.LINE_CHART
                    || viewType == StatsDisplaySettings.GraphType.BAR_CHART;
            addPanelButton(x, currentY, width, 16, Component.literal(yScaleModeLabel()), button -> cycleYAxisMode()).active
                    = graphLikeView;
            currentY += 18;
            // The range fields and their two buttons only appear once manual mode is on, which
            // cycleYAxisMode switches.
            if (manualYAxisEnabled) {
                // The two fields split the width with a 4 px gap and are each at least 40 px, e.g.
                // a width of 120 gives 58 px fields, the second starting at x + 62.
                int fieldWidth = Math.max(40, (width - 4) / 2);
                manualYAxisMinInput = new EditBox(font, x, currentY, fieldWidth, 16, Component.literal("Y Min"));
                // Accepts an optional leading minus, digits and at most one dot, so partial input
                // such as "-" or "3." can still be typed.
                manualYAxisMinInput.setFilter(value -> value.isEmpty() || value.matches("-?[0-9]*\\.?[0-9]*"));
                // Seeds an empty draft from the committed bound; a non-empty draft is kept as the
                // user left it.
                if (manualYAxisMinDraft.isEmpty()) {
                    manualYAxisMinDraft = formatManualAxisValue(manualYAxisMin);
                }
                manualYAxisMinInput.setValue(manualYAxisMinDraft);
                // Every edit is mirrored into the draft, so rebuilding the widgets keeps
                // uncommitted text.
                manualYAxisMinInput.setResponder(value -> manualYAxisMinDraft = value);
                manualYAxisMinInput.setHint(Component.literal("Y min"));
                addRenderableWidget(manualYAxisMinInput);

                manualYAxisMaxInput = new EditBox(font, x + fieldWidth + 4, currentY, fieldWidth, 16, Component.literal("Y Max"));
                manualYAxisMaxInput.setFilter(value -> value.isEmpty() || value.matches("-?[0-9]*\\.?[0-9]*"));
                if (manualYAxisMaxDraft.isEmpty()) {
                    manualYAxisMaxDraft = formatManualAxisValue(manualYAxisMax);
                }
                manualYAxisMaxInput.setValue(manualYAxisMaxDraft);
                manualYAxisMaxInput.setResponder(value -> manualYAxisMaxDraft = value);
                manualYAxisMaxInput.setHint(Component.literal("Y max"));
                addRenderableWidget(manualYAxisMaxInput);
                currentY += 18;

                addPanelButton(x, currentY, width, 16, Component.literal("Apply Y Range"), button -> applyManualYAxisInputs());
                currentY += 18;
                // Capturing the visible range needs a focused channel.
                addPanelButton(x, currentY, width, 16, Component.literal("Use Visible Range"), button -> captureManualYAxisFromVisibleData()).active =
                        selectedTab >= 0;
                currentY += 18;
            }
        }

        if (showPrediction) {
            addPanelButton(x, currentY, width, 16, Component.literal(predictionButtonLabel()), button -> togglePrediction());
            currentY += 18;
        }

        // Annotating needs a focused channel.
        addPanelButton(x, currentY, width, 16, Component.literal(annotateButtonLabel()), button -> toggleAnnotateMode()).active =
                selectedTab >= 0;
        currentY += 18;
        // Both export buttons share exportToClipboard; true selects CSV output and false the
        // summary.
        addPanelButton(x, currentY, width, 16, Component.literal("⎘ Export Summary"), button -> exportToClipboard(false));
        currentY += 18;
        addPanelButton(x, currentY, width, 16, Component.literal("CSV Export"), button -> exportToClipboard(true));
    }

    /**
     * Adds nothing while the redstone configuration is open.
     */
    private void addToolOptionWidgets(int x, int y, int width) {
        if (redstoneConfigOpen) {
            return;
        }

        int rowY = y;
        // Grey out the redstone trigger when the focused channel kind doesn't support thresholds.
        PanelCapabilities.ChannelKind focusRtKind = focusedChannelKind(getFilteredChannels());
        // With no focused kind the threshold check passes, but the button still needs a selected
        // channel to be active.
        boolean thresholdOk = focusRtKind == null || PanelCapabilities.supportsThreshold(focusRtKind);
        addPanelButton(x, rowY, width, 16, Component.literal("⚡ Redstone Trigger"), button -> toggleRedstoneConfigPanel()).active =
                selectedTab >= 0 && thresholdOk;
        rowY += 18;
        addPanelButton(x, rowY, width,
                16,
                Component.literal("Signal Glow: " + (ClientGraphPrefs.signalGlow() ? "ON" : "OFF")),
                button -> toggleSignalGlow());
        rowY += 18;
        if (!pinnedChannels.isEmpty()) {
            addPanelButton(x, rowY, width, 16, Component.literal("Clear Channel Pins"), button -> {
                pinnedChannels.clear();
                rebuildWidgets();
            });
        }
    }

    /**
     * Rebuilding after the toggle refreshes the ON/OFF label on the Signal Glow button.
     */
    private void toggleSignalGlow() {
        ClientGraphPrefs.toggleSignalGlow();
        lineTraceSig = Long.MIN_VALUE;
        rebuildWidgets();
    }

    /**
     * Draws the panel frame, the accent strip, the title with its status tag, the subtitle and the
     * family/kind chip, then the body for the active tab.
     */
    private void renderOptionPanel(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> dataChannels, int mouseX, int mouseY) {
        if (!shouldShowChartControls() || optionPanelWidth <= 0 || optionPanelHeight <= 0) return;
        if (redstoneConfigOpen) {
            return;
        }

        int panelLeft = optionPanelLeft;
        int panelTop = optionPanelTop;
        int panelW = optionPanelWidth;
        int panelH = optionPanelHeight;

        g.fill(panelLeft, panelTop, panelLeft + panelW, panelTop + panelH, GRAPH_BG);
        border(g, panelLeft, panelTop, panelW, panelH, BORDER);
        // Two-pixel accent strip just inside the top border.
        g.fill(panelLeft + 1, panelTop + 1, panelLeft + panelW - 1, panelTop + 3, optionPanelAccent());

        int textX = panelLeft + 6;
        // Panel title + LIVE/STALE/WAIT tag.
        g.drawString(font, selectedRightPanelTab.title, textX, panelTop + 24, TEXT);
        // STALE needs a linked panel and an interrupted view; otherwise LIVE when channels exist
        // and WAIT when none do, e.g. an empty list that is not interrupted shows WAIT in DIM.
        boolean linked = !panel.isStatsDisplayLinkOptInRequired();
        boolean interrupted = linked && isCurrentViewInterrupted();
        boolean live = !dataChannels.isEmpty() && !interrupted;
        String txtStatus = interrupted ? "STALE" : (live ? "LIVE" : "WAIT");
        int liveColor = interrupted ? WARN : (live ? 0xFF2FB36D : DIM);
        // The tag is right-aligned 6 px from the panel edge, and the 4 px status dot sits 3 to 7
        // px to its left.
        int statusX = panelLeft + panelW - font.width(txtStatus) - 6;
        g.fill(statusX - 7, panelTop + 25, statusX - 3, panelTop + 29, liveColor); // small status dot
        g.drawString(font, txtStatus, statusX, panelTop + 24, liveColor);

        String sub = switch (selectedRightPanelTab) {
            // The channel label is used only when selectedTab is a valid index; otherwise a
            // generic hint is shown.
            case DATA -> selectedTab >= 0 && selectedTab < dataChannels.size()
                    ? truncate("Channel: " + dataChannels.get(selectedTab).getLabel(), panelW - 12)
                    : "Inspect the view and follow this page";
            case TOOLS -> "Quick alert and trigger rules";
        };
        g.drawString(font, truncate(sub, panelW - 12), textX, panelTop + 34, DIM);

        // Source family / shape chip — family · kind.
        PanelCapabilities.SourceCapabilities caps = currentSourceCapabilities(dataChannels);
        PanelCapabilities.ChannelKind kind = focusedChannelKind(dataChannels);
        // Family and kind are joined by a separator when both are present, either is shown alone
        // when the other is empty, and nothing is drawn when both are empty; with no focused kind,
        // a multi-metric source shows "Multi-metric".
        String famChip = caps.getFamily() != null ? caps.getFamily().getDisplayName() : "";
        String kindChip = kind != null ? kind.getLabel() : (caps.isMultiMetric() ? "Multi-metric" : "");
        String chip = famChip.isEmpty() ? kindChip : (kindChip.isEmpty() ? famChip : famChip + "  ·  " + kindChip);
        if (!chip.isEmpty()) {
            g.drawString(font, truncate(chip, panelW - 12), textX, panelTop + 44, ACCENT);
        }

        switch (selectedRightPanelTab) {
            case DATA -> {
                renderOptionPanelChannelList(g, dataChannels, mouseX, mouseY);
                String configuredPreferredSourceLabel = getConfiguredPreferredSourceStatusLabel();
                String viewedSourceLabel = getViewedSourceStatusLabel();
                // The preferred-source and viewed-source labels sit 24 and 14 px above the panel's
                // bottom edge.
                g.drawString(font, truncate(configuredPreferredSourceLabel, panelW - 12), textX, panelTop + panelH - 24, DIM);
                g.drawString(font, truncate(viewedSourceLabel, panelW - 12), textX, panelTop + panelH - 14, DIM);
            }
            case TOOLS -> renderTriggersSummary(g, dataChannels);
        }
    }

    /**
     * Draws the visible slice of channels starting at optionPanelChannelScroll, each row with a
     * swatch, name, latest value and optional alert mark, plus a scrollbar when not everything
     * fits.
     */
    private void renderOptionPanelChannelList(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> dataChannels, int mouseX, int mouseY) {
        if (channelListVisibleRows <= 0 || dataChannels.isEmpty()) return;

        int listLeft = optionPanelLeft + 6;
        int listWidth = optionPanelWidth - 12;
        int listTop = channelListTop;
        int rowH = channelListRowH;
        int listHeight = channelListVisibleRows * rowH;
        // E.g. 10 channels with 4 visible rows give a maxScroll of 6, where rows for channels 6 to
        // 9 are shown.
        int maxScroll = Math.max(0, dataChannels.size() - channelListVisibleRows);
        // Values stop 6 px from the right edge when a scrollbar is drawn and 3 px otherwise.
        int valueRight = listLeft + listWidth - (maxScroll > 0 ? 6 : 3);

        // Section identity strip + recessed list well.
        drawPanelSectionHeader(g, listLeft, listTop - 11, listWidth, "Channels");
        // The well extends 2 px past the list on each side, and the scissor clips rows to the list
        // height.
        g.fill(listLeft - 2, listTop - 2, listLeft + listWidth + 2, listTop + listHeight + 2, darken(GRAPH_BG, 0.82f));
        border(g, listLeft - 2, listTop - 2, listWidth + 4, listHeight + 4, darken(BORDER, 0.80f));
        g.enableScissor(listLeft - 2, listTop, listLeft + listWidth + 2, listTop + listHeight);

        for (int row = 0; row < channelListVisibleRows; row++) {
            int channelIndex = optionPanelChannelScroll + row;
            // Later indices are also out of range, so the loop stops instead of skipping.
            if (channelIndex < 0 || channelIndex >= dataChannels.size()) break;

            StatsDisplayPanelBE.DataChannel channel = dataChannels.get(channelIndex);
            int rowY = listTop + row * rowH;
            boolean selected = channelIndex == selectedTab;
            boolean hovered = mouseX >= listLeft && mouseX < listLeft + listWidth
                    && mouseY >= rowY && mouseY < rowY + rowH;
            if (selected || hovered) {
                // Selection takes priority over hover, and the fill stops 1 px short of the row
                // height to leave a gap between rows.
                g.fill(listLeft, rowY, listLeft + listWidth, rowY + rowH - 1, selected ? TAB_SEL : TAB_HOVER);
            }

            // Colour swatch for the channel.
            int swatchColor = CHANNEL_COLORS[channelIndex % CHANNEL_COLORS.length];
            g.fill(listLeft + 2, rowY + rowH / 2 - 3, listLeft + 5, rowY + rowH / 2 + 3, swatchColor);

            // Latest value (right-aligned) + an alert mark. Reserve room so the value never collides
            // with the vertical scrollbar on the right of the list well.
            String value = "";
            TimeSeriesStore store = channel.getStore();
            // Uses the formatted latest sample when the store has samples and a metric type, then
            // the channel's last text, and otherwise shows no value.
            if (store != null && store.getSampleCount() > 0 && store.getMetricType() != null) {
                value = store.getMetricType().formatValue(store.getLatestValue());
            } else if (channel.getLastText() != null && !channel.getLastText().isEmpty()) {
                value = channel.getLastText();
            }
            int rightX = valueRight;
            // A 4 px mark, drawn in full WARN when triggered and darkened when only armed, moves
            // the value 7 px further left.
            if (channel.isAlertEnabled()) {
                int markX = rightX - 4;
                g.fill(markX, rowY + rowH / 2 - 2, markX + 4, rowY + rowH / 2 + 2,
                        channel.isAlertTriggered() ? WARN : darken(WARN, 0.6f));
                rightX = markX - 3;
            }
            if (!value.isEmpty()) {
                int vx = rightX - font.width(value);
                g.drawString(font, value, vx, rowY + (rowH - 8) / 2, selected ? TEXT : DIM);
                rightX = vx - 4;
            }

            // Channel name (left, truncated to the remaining space).
            int labelMax = Math.max(16, rightX - (listLeft + 9));
            g.drawString(font, truncate(channel.getLabel(), labelMax), listLeft + 9, rowY + (rowH - 8) / 2, selected ? TEXT : DIM);
        }
        g.disableScissor();

        if (maxScroll > 0) {
            int scrollBarX = listLeft + listWidth - 1;
            // Thumb height is proportional with a 6 px floor; e.g. 4 rows of 12 px with 10
            // channels gives 48*4/10 = 19, and at scroll 3 of 6 the thumb top is listTop +
            // (48-19)*3/6 = listTop + 14.
            int thumbHeight = Math.max(6, listHeight * channelListVisibleRows / dataChannels.size());
            int thumbY = listTop + (listHeight - thumbHeight) * optionPanelChannelScroll / maxScroll;
            g.fill(scrollBarX, listTop, scrollBarX + 2, listTop + listHeight, darken(GRAPH_BG, 0.60f));
            g.fill(scrollBarX, thumbY, scrollBarX + 2, thumbY + thumbHeight, ACCENT);
        }
    }

    /**
     * Hit-tests the same rectangle the list is drawn in, with 2 px of slack at the sides, and
     * selects the channel under the pointer; it returns false so the click can go elsewhere when
     * it misses or on a flow meter view.
     */
    private boolean handleOptionPanelChannelListClick(double mouseX, double mouseY) {
        if (!shouldShowChartControls() || optionPanelWidth <= 0 || selectedRightPanelTab != RightPanelTab.DATA || channelListVisibleRows <= 0) return false;
        if (isSpecializedFlowMeterView()) return false;

        int listLeft = optionPanelLeft + 6;
        int listWidth = optionPanelWidth - 12;
        int listTop = channelListTop;
        int listHeight = channelListVisibleRows * channelListRowH;
        if (mouseX < listLeft - 2 || mouseX > listLeft + listWidth + 2 || mouseY < listTop || mouseY >= listTop + listHeight) return false;

        // E.g. listTop 100, row height 12 and mouseY 125 give row 2, which is offset by the
        // current scroll to find the channel.
        int row = (int) ((mouseY - listTop) / channelListRowH);
        int channelIndex = optionPanelChannelScroll + row;
        List<StatsDisplayPanelBE.DataChannel> dataChannels = getFilteredChannels();
        if (channelIndex < 0 || channelIndex >= dataChannels.size()) return false;
        selectChannelFromPicker(channelIndex);
        return true;
    }

    /**
     * Scrolls the list by one row per wheel notch while the pointer is over it, and returns false
     * when every channel already fits so the event can be handled elsewhere.
     */
    private boolean handleOptionPanelChannelListScroll(double mouseX, double mouseY, double scrollY) {
        if (!shouldShowChartControls() || optionPanelWidth <= 0 || selectedRightPanelTab != RightPanelTab.DATA || channelListVisibleRows <= 0) return false;

        int listLeft = optionPanelLeft + 6;
        int listWidth = optionPanelWidth - 12;
        int listTop = channelListTop;
        int listHeight = channelListVisibleRows * channelListRowH;
        if (mouseX < listLeft - 2 || mouseX > listLeft + listWidth + 2 || mouseY < listTop || mouseY >= listTop + listHeight) return false;

        int maxScroll = Math.max(0, getFilteredChannels().size() - channelListVisibleRows);
        if (maxScroll <= 0) return false;
        // signum limits each event to one row whatever its size, and a positive scrollY moves
        // toward the top; e.g. scroll 3 with scrollY -1 becomes 4, capped at maxScroll.
        optionPanelChannelScroll = Math.max(0, Math.min(maxScroll, optionPanelChannelScroll - (int) Math.signum(scrollY)));
        return true;
    }

    private void renderTriggersSummary(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (redstoneConfigOpen) return;

        int left = optionPanelLeft + 6;
        int width = optionPanelWidth - 12;
        int y = optionPanelTop + 54;

        // Stockpile pages show only the section header here.
        if (isStockpileSourceView()) {
            drawPanelSectionHeader(graphics, left, y, width, "Stockpile Thresholds");
            return;
        }

        if (selectedTab < 0 || selectedTab >= channels.size()) {
            graphics.drawString(font, truncate("Select a channel to arm triggers", width), left, y, DIM);
            return;
        }

        StatsDisplayPanelBE.DataChannel channel = channels.get(selectedTab);
        boolean hasMetric = channel.getStore() != null && channel.getStore().getMetricType() != null;
        String alertLine;
        int alertColor;
        if (channel.isAlertEnabled()) {
            // The threshold is formatted through the channel's metric type when one exists and
            // printed as a raw number otherwise.
            String threshold = hasMetric
                    ? channel.getStore().getMetricType().formatValue(channel.getAlertThreshold())
                    : String.valueOf(channel.getAlertThreshold());
            alertLine = "Alert  " + (channel.isAlertAbove() ? "≥ " : "≤ ") + threshold;
            alertColor = 0xFF2FB36D;
        } else {
            alertLine = "Alert  off";
            alertColor = DIM;
        }
        graphics.drawString(font, truncate(alertLine, width), left, y, alertColor);

        String redstoneLine;
        int redstoneColor;
        // The redstone line needs the trigger enabled and a channel id set; a trigger bound to
        // another channel shows that channel's label, and mode 1 reads "prop" while any other mode
        // reads "on".
        if (panel.isRedstoneEnabled() && !panel.getRedstoneChannelId().isEmpty()) {
            boolean forThis = panel.getRedstoneChannelId().equals(channel.getId());
            String mode = panel.getRedstoneMode() == 1 ? "prop" : "on";
            if (forThis) {
                String threshold = hasMetric
                        ? channel.getStore().getMetricType().formatValue(panel.getRedstoneThreshold())
                        : String.valueOf(panel.getRedstoneThreshold());
                redstoneLine = "Redstone  " + mode + " " + (panel.isRedstoneAbove() ? "≥ " : "≤ ") + threshold;
            } else {
                redstoneLine = "Redstone  on: " + channelLabel(panel.getRedstoneChannelId());
            }
            redstoneColor = 0xFFE3A43B;
        } else {
            redstoneLine = "Redstone  off";
            redstoneColor = DIM;
        }
        graphics.drawString(font, truncate(redstoneLine, width), left, y + 12, redstoneColor);
    }

    /**
     * Resolves the current page's source type to its family and compares the family id; missing
     * page ids or configs count as not stockpile.
     */
    private boolean isStockpileSourceView() {
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return false;
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        if (config == null) return false;
        var family = CustomScreenSourceFamilyCatalog.familyForSourceType(config.getSourceType());
        return "factory.stockpile_switch".equals(family.getFamilyId());
    }

    /**
     * Finds the block entity at the current source's position in the client level; it returns null
     * when the page, config, position or level is missing, or when the block there is not a
     * threshold switch.
     */
    private ThresholdSwitchBlockEntity getLinkedThresholdSwitch() {
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return null;
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        if (config == null || config.getSourcePos() == null) return null;
        if (minecraft == null || minecraft.level == null) return null;
        var blockEntity = minecraft.level.getBlockEntity(config.getSourcePos());
        if (blockEntity instanceof ThresholdSwitchBlockEntity thresholdSwitch) {
            return thresholdSwitch;
        }
        return null;
    }

    /**
     * Loads the drafts once per source page from the linked switch, or as "0" when no switch is
     * found.
     */
    private void loadStockpileThresholdState() {
        String sourceId = getCurrentSourcePageId();
        if (Objects.equals(stockpileLoadedSourceId, sourceId)) return;
        stockpileLoadedSourceId = sourceId;
        ThresholdSwitchBlockEntity sw = getLinkedThresholdSwitch();
        stockpileBelowDraft = String.valueOf(sw != null ? sw.offWhenBelow : 0);
        stockpileAboveDraft = String.valueOf(sw != null ? sw.onWhenAbove : 0);
    }

    /**
     * Only plain digit strings are parsed; anything else gives 0, and digits too large for an int
     * such as "9999999999" throw and also give 0.
     */
    private int parseStockpileAmount(String raw) {
        if (raw == null || !raw.matches("[0-9]+")) return 0;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Does nothing without a linked switch; otherwise it sends the switch position with both
     * parsed amounts in a StockpileThresholdPacket to the server.
     */
    private void applyStockpileThresholds() {
        ThresholdSwitchBlockEntity sw = getLinkedThresholdSwitch();
        if (sw == null) return;

        int below = Math.max(0, parseStockpileAmount(stockpileBelowDraft));
        int above = Math.max(0, parseStockpileAmount(stockpileAboveDraft));
        PacketDistributor.sendToServer(new StockpileThresholdPacket(sw.getBlockPos(), below, above));
    }

    private void addStockpileThresholdWidgets(int left, int top, int width) {
        // Each box gets half the width minus the 4 px gap, never below 40; for example, width 100
        // gives two 48 px boxes, the second at left + 52.
        int halfWidth = Math.max(40, (width - 4) / 2);
        int row = top + 12;
        stockpileBelowInput = new EditBox(font, left, row, halfWidth, 16, Component.literal("Off below"));
        // Only digit strings are accepted, so later parsing sees either an empty string or digits.
        stockpileBelowInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]*"));
        stockpileBelowInput.setValue(stockpileBelowDraft);
        // The responder copies every edit into the draft so the value persists when widgets are
        // rebuilt.
        stockpileBelowInput.setResponder(value -> stockpileBelowDraft = value);
        stockpileBelowInput.setHint(Component.literal("Off below"));
        addRenderableWidget(stockpileBelowInput);
        stockpileAboveInput = new EditBox(font, left + halfWidth + 4, row, halfWidth, 16, Component.literal("On above"));
        stockpileAboveInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]*"));
        stockpileAboveInput.setValue(stockpileAboveDraft);
        stockpileAboveInput.setResponder(value -> stockpileAboveDraft = value);
        stockpileAboveInput.setHint(Component.literal("On above"));
        addRenderableWidget(stockpileAboveInput);
        addPanelButton(left, row + 20, width, 16, Component.literal("Apply Thresholds"), button -> applyStockpileThresholds());
    }

    private void renderChannelRowTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // The tooltip is shown only on the Data tab, with no dropdown or redstone config overlay
        // open, and only when rows are actually visible.
        if (!shouldShowChartControls() || channelListVisibleRows <= 0 || selectedRightPanelTab != RightPanelTab.DATA
                || redstoneConfigOpen || sourceDropdownOpen || signalDropdownOpen) return;
        int left = optionPanelLeft + 6;
        int width = optionPanelWidth - 12;
        int top = channelListTop;
        int height = channelListVisibleRows * channelListRowH;
        // The right edge is inclusive and the bottom edge exclusive, so the row computed below is
        // always in range 0 to visibleRows - 1.
        if (mouseX < left || mouseX > left + width || mouseY < top || mouseY >= top + height) return;
        // For example, top 50, row height 12 and mouseY 75 give row 2, so the channel at scroll +
        // 2 is described.
        int row = (mouseY - top) / channelListRowH;
        int index = optionPanelChannelScroll + row;
        List<StatsDisplayPanelBE.DataChannel> filtered = getFilteredChannels();
        if (index < 0 || index >= filtered.size()) return;

        StatsDisplayPanelBE.DataChannel channel = filtered.get(index);
        PanelCapabilities.ChannelKind kind = PanelCapabilities.classify(channel);
        TimeSeriesStore store = channel.getStore();
        boolean hasMetric = store != null && store.getMetricType() != null;

        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(channel.getLabel()).withStyle(style -> style.withColor(ACCENT)));
        String typeText = "Type: " + kind.getLabel() + (hasMetric ? "  (" + store.getMetricType().getDisplayName() + ")" : "");
        lines.add(Component.literal(typeText).withStyle(style -> style.withColor(0xAAAAAA)));

        // Priority: the latest numeric sample formatted by its metric type, else the last text
        // truncated to 140, else a waiting notice.
        if (store != null && store.getSampleCount() > 0 && hasMetric) {
            lines.add(Component.literal("Now: " + store.getMetricType().formatValue(store.getLatestValue())).withStyle(style -> style.withColor(TEXT & 0xFFFFFF)));
        } else if (channel.getLastText() != null && !channel.getLastText().isEmpty()) {
            lines.add(Component.literal("Text: " + truncate(channel.getLastText(), 140)).withStyle(style -> style.withColor(TEXT & 0xFFFFFF)));
        } else {
            lines.add(Component.literal("Waiting for data").withStyle(style -> style.withColor(0x888888)));
        }

        if (channel.isAlertEnabled()) {
            // Formatting the threshold with the metric formatter keeps it in the same units as the
            // "Now" line; without a metric the raw float is printed.
            String thr = hasMetric
                    ? store.getMetricType().formatValue(channel.getAlertThreshold())
                    : String.valueOf(channel.getAlertThreshold());
            String alertText = (channel.isAlertTriggered() ? "⚠ Alert tripped " : "Alert armed ")
                    + (channel.isAlertAbove() ? "≥ " : "≤ ") + thr;
            lines.add(Component.literal(alertText).withStyle(style -> style.withColor(channel.isAlertTriggered() ? 0xE3A43B : 0x7F9F7F)));
        }

        lines.add(Component.literal("Click to inspect this signal").withStyle(style -> style.withColor(0x888888)));
        g.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
    }

    private int optionPanelAccent() {
        return switch (selectedRightPanelTab) {
            case DATA -> TEXT;
            case TOOLS -> WARN;
        };
    }

    private PanelCapabilities.ChannelKind focusedChannelKind(List<StatsDisplayPanelBE.DataChannel> filtered) {
        // Returns null when selectedTab is -1 or past the end of the list.
        if (selectedTab < 0 || filtered == null || selectedTab >= filtered.size()) return null;
        return PanelCapabilities.classify(filtered.get(selectedTab));
    }

    private PanelCapabilities.SourceCapabilities currentSourceCapabilities(List<StatsDisplayPanelBE.DataChannel> filtered) {
        // family stays null when the page is home, grouped or missing from the registry; resolve
        // is still called with the channel list.
        SourceFamilyDefinition family = null;
        String sourceId = getCurrentSourcePageId();
        if (sourceId != null && !sourceId.isEmpty()) {
            SourceConfig sc = panel.getSourceRegistry().get(sourceId);
            if (sc != null) family = CustomScreenSourceFamilyCatalog.familyForSourceType(sc.getSourceType());
        }
        return PanelCapabilities.resolve(family, filtered);
    }

    private boolean isSpecializedFlowMeterView() {
        // True only when no channel is focused, the panel is in specialized mode, and the page's
        // source type maps to the "fluid.flow_meter" family.
        if (selectedTab != -1
                || panel.getSettings().getDisplayMode() != StatsDisplaySettings.DisplayMode.SPECIALIZED) return false;
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return false;
        SourceConfig sc = panel.getSourceRegistry().get(sourceId);
        if (sc == null) return false;
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSourceType(sc.getSourceType());
        return "fluid.flow_meter".equals(family.getFamilyId());
    }

    private com.alsator.blockentity.FlowMeterBE getLinkedFlowMeter() {
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return null;
        SourceConfig sc = panel.getSourceRegistry().get(sourceId);
        if (sc == null || sc.getSourcePos() == null) return null;
        if (minecraft == null || minecraft.level == null) return null;
        // Reads the block entity at the source position in the client level; any missing link, or
        // a block that is not a FlowMeterBE, yields null.
        return minecraft.level.getBlockEntity(sc.getSourcePos())
                instanceof com.alsator.blockentity.FlowMeterBE fm ? fm : null;
    }

    private StatsDisplayPanelBE.DataChannel getFlowRateChannel() {
        // Returns the first match in filtered-list order, identified only by the id suffix.
        for (StatsDisplayPanelBE.DataChannel ch : getFilteredChannels()) {
            String id = ch.getId();
            if (id != null && id.endsWith("_auto_flow_rate_mbt")) return ch;
        }
        return null;
    }

    private void loadFlowMeterTriggerState() {
        String sourceId = getCurrentSourcePageId();
        // Objects.equals also treats two null page ids as equal, so a page with no source loads
        // defaults once.
        if (Objects.equals(fmTriggerLoadedSourceId, sourceId)) return;
        fmTriggerLoadedSourceId = sourceId;
        com.alsator.blockentity.FlowMeterBE fm = getLinkedFlowMeter();
        StatsDisplayPanelBE.DataChannel rate = getFlowRateChannel();
        // Without a loaded meter the defaults are redstone off, mode 0, direction above and
        // threshold "0".
        fmTriggerRedstone = fm != null && fm.isTriggerEnabled();
        fmTriggerMode = fm != null && fm.getTriggerMode() == 1 ? 1 : 0;
        fmTriggerAbove = fm == null || fm.isTriggerAbove();
        fmTriggerThresholdDraft = String.valueOf(fm != null ? fm.getTriggerThresholdMb() : 0);
        // The alarm flag is read from the rate channel's alert, not from the meter.
        fmTriggerAlarm = rate != null && rate.isAlertEnabled();
    }

    private int fmThresholdValue() {
        // Anything other than one or more digits counts as 0, as does a digit string too large for
        // int, such as "99999999999", through the caught exception.
        if (fmTriggerThresholdDraft == null || !fmTriggerThresholdDraft.matches("[0-9]+")) return 0;
        try { return Integer.parseInt(fmTriggerThresholdDraft); } catch (NumberFormatException e) { return 0; }
    }

    /** Pushes the trigger settings to the linked flow meter. */
    private void sendFlowMeterPipe() {
        // Does nothing while the meter is not loaded; the mode is clamped to 0 or 1 and the
        // threshold to zero or more before sending.
        com.alsator.blockentity.FlowMeterBE fm = getLinkedFlowMeter();
        if (fm == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.alsator.network.FlowMeterTriggerPacket(fm.getBlockPos(),
                        fmTriggerRedstone, fmTriggerMode == 1 ? 1 : 0,
                        Math.max(0, fmThresholdValue()), fmTriggerAbove));
    }

    /** Drives the panel's redstone output from the flow-rate channel: threshold 1 while flowing, else the entered amount. */
    private void sendFlowMeterPanelRedstone() {
        StatsDisplayPanelBE.DataChannel rate = getFlowRateChannel();
        if (rate == null) return;
        // Flowing mode ignores the stored threshold and direction and uses 1 and above; amount
        // mode uses the entered value and chosen direction.
        boolean flowing = fmTriggerMode != 1;
        float threshold = flowing ? 1f : Math.max(0, fmThresholdValue());
        boolean above = flowing || fmTriggerAbove;
        // All panel redstone fields are set before sendRedstonePacket, which is called last.
        panel.setRedstoneChannelId(rate.getId());
        panel.setRedstoneMode(0);
        panel.setRedstoneThreshold(threshold);
        panel.setRedstoneAbove(above);
        panel.setRedstoneEnabled(fmTriggerRedstone);
        sendRedstonePacket();
    }

    /** Alarm: an alert tied to the flow-rate channel. */
    private void sendFlowMeterAlarm() {
        StatsDisplayPanelBE.DataChannel rate = getFlowRateChannel();
        if (rate == null) return;
        // Uses the same threshold and direction mapping as the panel redstone, so alarm and
        // redstone fire on the same condition.
        boolean flowing = fmTriggerMode != 1;
        rate.setAlertThreshold(flowing ? 1f : Math.max(0, fmThresholdValue()));
        rate.setAlertAbove(flowing || fmTriggerAbove);
        rate.setAlertEnabled(fmTriggerAlarm);
        sendAlertPacket(rate);
    }

    private void onFlowMeterConditionChanged() {
        // Condition edits are pushed only for outputs that are switched on; switching an output
        // off goes through the toggle buttons, which send regardless.
        if (fmTriggerRedstone) {
            sendFlowMeterPipe();
            sendFlowMeterPanelRedstone();
        }
        if (fmTriggerAlarm) sendFlowMeterAlarm();
    }

    private void adjustFmThreshold(boolean increase) {
        // The value is clamped at zero, so decreasing "0" stays "0".
        fmTriggerThresholdDraft = String.valueOf(Math.max(0, fmThresholdValue() + (increase ? 1 : -1)));
        if (fmTriggerThresholdInput != null) fmTriggerThresholdInput.setValue(fmTriggerThresholdDraft);
        onFlowMeterConditionChanged();
    }

    private void addFlowMeterTriggerWidgets() {
        // Cleared first so that, in flowing mode, adjustFmThreshold finds no stale box from a
        // previous build.
        fmTriggerThresholdInput = null;
        loadFlowMeterTriggerState();
        int left = optionPanelLeft;
        int top = optionPanelTop;
        int width = optionPanelWidth;
        int innerLeft = left + 6;
        int innerWidth = width - 12;
        int half = (innerWidth - 4) / 2;
        boolean amountMode = fmTriggerMode == 1;

        int cy = top + 48;
        Button flowing = Button.builder(Component.literal("Flowing"), b -> {
            fmTriggerMode = 0; onFlowMeterConditionChanged(); rebuildWidgets();
        }).bounds(innerLeft, cy, half, 16).build();
        // Only the option not currently chosen is active, so the disabled button marks the current
        // mode; the direction buttons follow the same pattern.
        flowing.active = amountMode;
        addRenderableWidget(flowing);
        Button amount = Button.builder(Component.literal("Amount"), b -> {
            fmTriggerMode = 1; onFlowMeterConditionChanged(); rebuildWidgets();
        }).bounds(innerLeft + half + 4, cy, half, 16).build();
        amount.active = !amountMode;
        addRenderableWidget(amount);
        cy += 22;

        // Amount mode adds a threshold row (22 px) and a direction row (24 px); flowing mode only
        // adds a 4 px gap before the toggles.
        if (amountMode) {
            fmTriggerThresholdInput = new EditBox(font, innerLeft, cy, half, 16, Component.literal("mB/t"));
            fmTriggerThresholdInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]*"));
            fmTriggerThresholdInput.setValue(fmTriggerThresholdDraft);
            // Each keystroke updates the draft and resends the enabled outputs.
            fmTriggerThresholdInput.setResponder(value -> {
                fmTriggerThresholdDraft = value;
                onFlowMeterConditionChanged();
            });
            addRenderableWidget(fmTriggerThresholdInput);
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> adjustFmThreshold(true))
                    .bounds(innerLeft + half + 4, cy, 18, 16).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> adjustFmThreshold(false))
                    .bounds(innerLeft + half + 24, cy, 18, 16).build());
            cy += 22;

            Button above = Button.builder(Component.literal("Above ↑"), b -> {
                fmTriggerAbove = true; onFlowMeterConditionChanged(); rebuildWidgets();
            }).bounds(innerLeft, cy, half, 16).build();
            above.active = !fmTriggerAbove;
            addRenderableWidget(above);
            Button below = Button.builder(Component.literal("Below ↓"), b -> {
                fmTriggerAbove = false; onFlowMeterConditionChanged(); rebuildWidgets();
            }).bounds(innerLeft + half + 4, cy, half, 16).build();
            below.active = fmTriggerAbove;
            addRenderableWidget(below);
            cy += 24;
        } else {
            cy += 4;
        }

        addRenderableWidget(Button.builder(Component.literal(fmTriggerRedstone ? "⚡ Redstone: On" : "⚡ Redstone: Off"), b -> {
            // Both the meter and the panel are sent the new state whether it is on or off, so
            // switching off also reaches the server.
            fmTriggerRedstone = !fmTriggerRedstone;
            sendFlowMeterPipe();
            sendFlowMeterPanelRedstone();
            rebuildWidgets();
        }).bounds(innerLeft, cy, innerWidth, 16).build());
        cy += 20;
        addRenderableWidget(Button.builder(Component.literal(fmTriggerAlarm ? "⚠ Alarm: On" : "⚠ Alarm: Off"), b -> {
            // The alert is sent after flipping the flag, so the rate channel's alert is switched
            // off as well as on.
            fmTriggerAlarm = !fmTriggerAlarm;
            sendFlowMeterAlarm();
            rebuildWidgets();
        }).bounds(innerLeft, cy, innerWidth, 16).build());
    }

    private void renderFlowMeterTriggerPanel(GuiGraphics g) {
        // Skipped until the option panel has a positive size.
        if (optionPanelWidth <= 0 || optionPanelHeight <= 0) return;
        // Loads state here too, so the text shown matches the current page even if render runs
        // before the widgets are rebuilt.
        loadFlowMeterTriggerState();
        int left = optionPanelLeft;
        int top = optionPanelTop;
        int width = optionPanelWidth;
        int height = optionPanelHeight;
        g.fill(left, top, left + width, top + height, GRAPH_BG);
        border(g, left, top, width, height, BORDER);
        // Draws a 2 px strip in the WARN colour along the top edge.
        g.fill(left + 1, top + 1, left + width - 1, top + 3, WARN);
        g.drawString(font, "Alarm & Redstone", left + 6, top + 24, TEXT);
        g.drawString(font, truncate(fmTriggerMode == 1 ? "Fire on flow amount" : "Fire while flowing", width - 12), left + 6, top + 34, DIM);

        com.alsator.blockentity.FlowMeterBE fm = getLinkedFlowMeter();
        if (fm != null) {
            int rate = fm.getFlowRateMbPerTick();
            boolean active = fm.getEmittedRedstone() > 0;
            // The status lines are anchored to the panel's bottom: flow rate at height - 26 and
            // signal at height - 14.
            g.drawString(font, truncate("Flow now: " + rate + " mB/t", width - 12), left + 6, top + height - 26, DIM);
            g.drawString(font, active ? "Signal: ON" : "Signal: off", left + 6, top + height - 14, active ? 0xFF40D080 : DIM);
        } else {
            g.drawString(font, truncate("Flow meter not loaded", width - 12), left + 6, top + height - 14, DIM);
        }
    }

    private void toggleRedstoneConfigPanel() {
        // Always switches to the Tools tab; when closing an open panel, the typed threshold is
        // applied before the flag flips.
        selectedRightPanelTab = RightPanelTab.TOOLS;
        if (redstoneConfigOpen) applyRedstoneThreshold();
        redstoneConfigOpen = !redstoneConfigOpen;
        redstoneValueInput = "";
        rebuildWidgets();
    }

    private String getConfiguredPreferredSourceId() {
        // An unset id, or one no longer in the registry, is returned as "", which the status label
        // shows as all visible sources.
        String preferredSourceId = panel.getSettings().getPreferredSourceId();
        if (preferredSourceId != null && !preferredSourceId.isEmpty() && panel.getSourceRegistry().containsKey(preferredSourceId)) {
            return preferredSourceId;
        }
        return "";
    }

    private void setConfiguredPreferredSourceId(String sourceId) {
        // Unknown ids become "", and an unchanged value returns early, skipping the settings
        // change and the rebuild.
        String resolvedSourceId = sourceId != null && !sourceId.isEmpty() && panel.getSourceRegistry().containsKey(sourceId) ? sourceId : "";
        if (Objects.equals(resolvedSourceId, panel.getSettings().getPreferredSourceId())) return;
        panel.getSettings().setPreferredSourceId(resolvedSourceId);
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private String getConfiguredPreferredSourceStatusLabel() {
        String preferredSourceId = getConfiguredPreferredSourceId();
        return preferredSourceId.isEmpty() ? "Cycle focus: All visible sources" : "Cycle focus: " + sourceLabel(preferredSourceId);
    }

    private String getCurrentSourcePageKey() {
        // Null when the page is not a normal source page or selectedSource is out of range.
        return isNormalSourcePage() && selectedSource >= 0 && selectedSource < sourceIds.size() ? sourceIds.get(selectedSource) : null;
    }

    private String getCurrentSourcePageId() {
        String pageKey = getCurrentSourcePageKey();
        // Grouped page keys also become null, so callers get only an id that may be looked up in
        // the source registry.
        return pageKey == null || isGroupedSourcePage(pageKey) ? null : pageKey;
    }

    private String getViewedSourceStatusLabel() {
        String pageKey = getCurrentSourcePageKey();
        if (pageKey != null) return "Viewing now: " + sourceLabel(pageKey);
        return "Viewing now: " + getCurrentPageTitle();
    }

    private String getCurrentPageTitle() {
        // The first matching test wins, so special pages take priority over view type, which takes
        // priority over the source label; the last fallback is the panel's no-data source type, or
        // "Stats Display" when that is empty.
        return isHomePage() ? "Home"
                : isVehicleSettingsPage() ? "Vehicle Settings"
                : isFlightDeckPage() ? "Flight Deck"
                : isGuidancePage() ? "Aeroline Director"
                : isFactoryPage() ? "Factory Controls"
                : isInventoryStatusPage() ? "Inventory Status"
                : isFactoryStatusPage() ? "Factory Status"
                : isPowerPage() ? "StatsPower"
                : isTrainPage() ? "Train Map"
                : viewType == StatsDisplaySettings.GraphType.TOPOLOGY ? "Network Topology"
                : viewType == StatsDisplaySettings.GraphType.EFFICIENCY ? "Efficiency Analysis"
                : getCurrentSourcePageKey() != null ? sourceLabel(getCurrentSourcePageKey())
                : panel.getNoDataSourceType().isEmpty() ? "Stats Display" : panel.getNoDataSourceType();
    }

    /**
     * Checks the page kinds in a fixed order: a source page key first, then flight deck, then
     * vehicle settings (interrupted if either the flight deck or guidance link is), then guidance;
     * any other page counts as not interrupted.
     */
    private boolean isCurrentViewInterrupted() {
        String sourceId = getCurrentSourcePageKey();
        if (sourceId != null) {
            return isSourcePageInterrupted(sourceId);
        }
        if (isFlightDeckPage()) {
            return isFlightDeckInterrupted();
        }
        if (isVehicleSettingsPage()) {
            return isFlightDeckInterrupted() || isGuidanceInterrupted();
        }
        return isGuidancePage() && isGuidanceInterrupted();
    }

    /**
     * Follows the same order as isCurrentViewInterrupted, so the snapshot check always matches the
     * page whose interruption was tested.
     */
    private boolean currentViewHasSnapshot() {
        String sourceId = getCurrentSourcePageKey();
        if (sourceId != null) {
            return hasSourcePageSnapshot(sourceId);
        }
        if (isFlightDeckPage()) {
            return hasFlightDeckSnapshot();
        }
        if (isVehicleSettingsPage()) {
            return hasFlightDeckSnapshot() || hasGuidanceSnapshot();
        }
        return isGuidancePage() && hasGuidanceSnapshot();
    }

    /**
     * Returns the first matching state in this precedence: no power, booting, brownout, link setup
     * needed, interruption, live data, sources registered but no sample yet, no source. For
     * example, a browned-out panel that is receiving data still shows the low-power label.
     */
    private String buildPanelStatusLabel(boolean hasLiveRenderableData, boolean currentViewInterrupted) {
        if (FePowerVisuals.isDead(panel.feConsumer())) {
            return "● NO POWER - display offline";
        }
        if (FePowerVisuals.isBooting(panel.getBlockPos(), panel.feConsumer())) {
            return "● Powering up...";
        }
        if (panel.feConsumer().isBrownout()) {
            return "● LOW POWER - display unstable";
        }
        String sourceTypeId = panel.getStatsDisplayLinkHintSourceType();
        if (panel.isStatsDisplayLinkOptInRequired()) {
            // An empty hint type falls back to the generic setup message instead of naming a
            // source.
            return sourceTypeId.isEmpty() ? "● Setup needed - select Stats Link on the source"
                    : "● Setup needed - select Stats Link on " + sourceTypeId;
        }
        if (currentViewInterrupted) {
            // The interrupted label depends on whether a cached snapshot exists for the current
            // page.
            return currentViewHasSnapshot() ? "● Live lost - showing snapshot" : "● Live lost - reconnecting";
        }
        if (hasLiveRenderableData) {
            return "● Receiving live data";
        }
        if (!panel.getSourceRegistry().isEmpty()) {
            return "● Waiting for first live sample";
        }
        return "● No source linked";
    }

    /**
     * The production detector group key is labelled by its member count, so 2 members gives
     * "Production Detectors"; any id missing from the registry is shown raw.
     */
    private String sourceLabel(String sid) {
        if ("__group__:production_detector".equals(sid)) {
            List<String> members = getSourceIdsForPage(sid);
            return members.size() > 1 ? "Production Detectors" : "Production Detector";
        }
        SourceConfig cfg = panel.getSourceRegistry().get(sid);
        return cfg != null ? cfg.getDisplayLabel() : sid;
    }

    /**
     * Linear search over the active channels; null or empty ids give "None", and an id with no
     * matching channel is returned unchanged.
     */
    private String channelLabel(String channelId) {
        if (channelId == null || channelId.isEmpty()) return "None";
        for (StatsDisplayPanelBE.DataChannel ch : panel.getActiveChannels()) {
            if (channelId.equals(ch.getId())) {
                return ch.getLabel();
            }
        }
        return channelId;
    }

    /**
     * The threshold is applied before the input is cleared, so a typed value is committed rather
     * than discarded when the editor closes.
     */
    private void closeInlineAutomationEditors() {
        if (redstoneConfigOpen) {
            applyRedstoneThreshold();
            redstoneConfigOpen = false;
            redstoneValueInput = "";
        }
    }

    /**
     * changed is computed before anything is cleared, so callers learn whether a tab, pins or an
     * open editor were actually reset.
     */
    private boolean resetPageScopedSelection() {
        boolean changed = selectedTab != -1 || !pinnedChannels.isEmpty() || redstoneConfigOpen;
        selectedTab = -1;
        pinnedChannels.clear();
        closeInlineAutomationEditors();
        return changed;
    }

    /**
     * Drops out-of-range pins and deselects a tab past the end. With 3 channels, pins {0, 4}
     * become {0} and selectedTab 3 becomes -1, both reporting a change.
     */
    private boolean sanitizeChannelSelection(List<StatsDisplayPanelBE.DataChannel> availableChannels) {
        boolean changed = pinnedChannels.removeIf(index -> index < 0 || index >= availableChannels.size());
        // Captured before closing, because closeInlineAutomationEditors resets the flag and the
        // change could no longer be detected afterwards.
        boolean hadRedstoneConfigOpen = redstoneConfigOpen;
        if (selectedTab >= availableChannels.size()) {
            selectedTab = -1;
            changed = true;
        }
        if (selectedTab < 0) {
            closeInlineAutomationEditors();
            changed |= hadRedstoneConfigOpen;
        }
        return changed;
    }

    /**
     * An out-of-range or unset tab reports not hidden instead of indexing past the list.
     */
    private boolean isSelectedChannelHidden() {
        List<StatsDisplayPanelBE.DataChannel> channels = getAllFilteredChannels();
        if (selectedTab < 0 || selectedTab >= channels.size()) return false;
        return panel.getSettings().isChannelHidden(channels.get(selectedTab).getId());
    }

    /**
     * Widgets are rebuilt after the settings change so the controls reflect the new visibility at
     * once.
     */
    private void toggleSelectedChannelVisibility() {
        List<StatsDisplayPanelBE.DataChannel> channels = getAllFilteredChannels();
        if (selectedTab < 0 || selectedTab >= channels.size()) return;
        panel.getSettings().toggleChannelVisibility(channels.get(selectedTab).getId());
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);

        // The power status widget sits at a fixed spot 130 px from the right edge, 120 px wide,
        // independent of the panel rectangle.
        FeStatusWidget.draw(graphics, font, width - 130, 8, 120, panel.feConsumer());

        LinkedHashMap<String, SourceConfig> sources = panel.getSourceRegistry();
        // Page selection is revalidated whenever the source ids change, because the previously
        // selected page may belong to a removed source.
        if (syncSourceIds()) {
            validateGuiPageSelection();
            rebuildWidgets();
        }

        // The cached flag is updated before rebuilding, so each change of train connection
        // triggers exactly one rebuild.
        if (panel.hasTrainConnection() != lastKnownTrainConnection) {
            lastKnownTrainConnection = panel.hasTrainConnection();
            rebuildWidgets();
        }
        TrainMapData tmd = panel.getTrainMapData();
        if (tmd != null) updateTrainDashboardSnapshot(tmd);

        // A second validation runs every frame, catching selection changes not caused by the
        // source sync above.
        if (validateGuiPageSelection()) {
            rebuildWidgets();
        }
        // Source tabs are shown only when more than one is visible; with a single source the bar
        // is skipped.
        boolean showHeaderTabs = getVisibleSourceTabCount() > 1;
        boolean showChartControls = shouldShowChartControls();

        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        // Links of all six controller kinds are summed; any link counts as data for the liveness
        // check and appears in the scan info line.
        int controllerCount = panel.getSafetyClutchLinks().size()
                + panel.getAutoTransmissionClutchLinks().size()
                + panel.getLoadBalancerLinks().size()
                + panel.getMiniDisplayLinks().size()
                + panel.getFreightManifestLinks().size()
                + panel.getTrainStationLinks().size();
        boolean hasControllers = controllerCount > 0;
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, BG);
        border(graphics, panelLeft, panelTop, panelWidth, panelHeight, BORDER);
        // Draws a 1 px translucent gold accent line just inside the top border.
        graphics.fill(panelLeft + 1, panelTop + 1, panelLeft + panelWidth - 1, panelTop + 2, 0x33D4AF37);

        String currentPageTitle = getCurrentPageTitle();
        graphics.drawString(font, currentPageTitle, panelLeft + 10, panelTop + 7, BORDER);

        // Liveness depends on the view. The train page needs non-empty map data, topology and
        // efficiency use their own checks, and other views accept channels, controllers, a source
        // that renders without channels, or train data on the home page.
        boolean hasLiveData;
        boolean trainPage = isTrainPage();
        if (trainPage) hasLiveData = tmd != null && !tmd.isEmpty();
        else if (viewType == StatsDisplaySettings.GraphType.TOPOLOGY) hasLiveData = hasTopologyGraphData();
        else if (viewType == StatsDisplaySettings.GraphType.EFFICIENCY) hasLiveData = hasEfficiencyData();
        else hasLiveData = !channels.isEmpty()
                || hasControllers
                || (isNormalSourcePage() && SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, getCurrentSourcePageId()))
                || (isHomePage() && tmd != null && !tmd.isEmpty());

        // Interruption is ignored while link setup is required, so the setup label and colour take
        // precedence.
        boolean currentViewInterrupted = !panel.isStatsDisplayLinkOptInRequired() && isCurrentViewInterrupted();
        String statusLabel = buildPanelStatusLabel(hasLiveData, currentViewInterrupted);
        // The label width is at least 140 px: a 300 px panel gives 140 (300 - 190 = 110 is
        // raised), a 400 px panel gives 210.
        statusLabel = truncate(statusLabel, Math.max(140, panelWidth - 190));
        boolean feDead = FePowerVisuals.isDead(panel.feConsumer());
        boolean feBrownout = !feDead && panel.feConsumer().isBrownout();
        // Colour precedence mirrors the label: red for no power, amber for brownout, warning for
        // setup or interruption, green for live data, dim otherwise.
        int statusColor = feDead ? 0xFFFF4D4D
                : feBrownout ? 0xFFFFC24B
                : panel.isStatsDisplayLinkOptInRequired() ? WARN
                : currentViewInterrupted ? WARN
                : hasLiveData ? 0xFF00CC66 : DIM;
        // Right-aligned so the label ends 74 px before the panel's right edge.
        graphics.drawString(font, statusLabel, panelLeft + panelWidth - font.width(statusLabel) - 74, panelTop + 7, statusColor);

        if (panel.getScanSettings().getScanMode() == ScanSettings.ScanMode.AUTO) {
            // Only active sources are counted; inactive registry entries are left out of the info
            // line.
            long totalSources = sources.values().stream().filter(SourceConfig::isActive).count();
            String info = "🔍 " + totalSources + " sources" + (hasControllers ? "  |  " + controllerCount + " controls" : "");
            graphics.drawString(font, info, panelLeft + 8, panelTop + panelHeight - 46, DIM);
        }

        if (showHeaderTabs) renderSourceBar(graphics, sources, mouseX, mouseY);
        if (showChartControls) {
            renderTabBar(graphics, channels, mouseX, mouseY);
        }

        graphics.fill(graphLeft, graphTop, graphLeft + graphWidth, graphTop + graphHeight, GRAPH_BG);
        border(graphics, graphLeft, graphTop, graphWidth, graphHeight, 0xFF2A2A44);

        // Three lines per axis at the quarter marks; for a graph 200 px wide the vertical lines
        // fall at x offsets 50, 100 and 150.
        if (showChartControls) {
            for (int i = 1; i < 4; i++) {
                int hx = graphLeft + graphWidth * i / 4;
                int hy = graphTop + graphHeight * i / 4;
                vline(graphics, hx, graphTop + 1, graphTop + graphHeight - 1, GRID);
                hline(graphics, graphLeft + 1, graphLeft + graphWidth - 1, hy, GRID);
            }
        }

        hoverDataIndex = -1;
        battleBoardClickTargets.clear();
        StatsDisplaySettings.DisplayMode displayMode = panel.getSettings().getDisplayMode();

        // The first matching branch draws the main view. The specialized renderers return whether
        // they drew; a false result falls through to the later branches, for example a flight deck
        // page whose renderer returns false skips the efficiency and topology branches and
        // continues further down.
        if (isHomePage()) {
            renderHomePage(graphics, sources, mouseX, mouseY);
        } else if (isVehicleSettingsPage()) {
            renderVehicleSettingsPage(graphics, mouseX, mouseY);
        } else if (isFactoryPage()) {
            renderFactoryControlsPage(graphics, mouseX, mouseY);
        } else if (isFactoryStatusPage()) {
            renderFactoryStatus(graphics, channels, mouseX, mouseY);
        } else if (isInventoryStatusPage()) {
            renderInventoryStatus(graphics, channels, mouseX, mouseY);
        } else if (isPowerPage()) {
            renderPowerPage(graphics, mouseX, mouseY, partialTick);
        } else if (isTrainPage()) {
            // TRAIN MAP mode
            renderTrainDashboard(graphics, mouseX, mouseY);
        } else if (isFlightDeckPage() && selectedTab == -1 && SpecializedPanelRenderer.renderAeroFlightDeckPanelGUI(graphics, font, graphLeft, graphTop, graphWidth, graphHeight, panel, channels, getGuiRenderTick())) {
            // drawn by the flight deck panel renderer
        } else if (isGuidancePage() && selectedTab == -1 && SpecializedPanelRenderer.renderAerolineDirectorPanelGUI(graphics, font, graphLeft, graphTop, graphWidth, graphHeight, panel, channels, getGuiRenderTick(), partialTick)) {
            // drawn by the guidance panel renderer
        } else if (!isFlightDeckPage() && viewType == StatsDisplaySettings.GraphType.EFFICIENCY) {
            renderEfficiencyGUI(graphics);
        } else if (!isFlightDeckPage() && viewType == StatsDisplaySettings.GraphType.TOPOLOGY) {
            renderTopologyGUI(graphics);
        } else if (displayMode == StatsDisplaySettings.DisplayMode.SPECIALIZED && selectedTab == -1 && tryRenderBattleTacticalV2Viewport3D(graphics, partialTick)) {
            // drawn by the 3D battle viewport
        } else if (displayMode == StatsDisplaySettings.DisplayMode.SPECIALIZED && selectedTab == -1 && (!channels.isEmpty() || SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, getCurrentSourcePageId())) &&
                SpecializedPanelRenderer.renderStandardSpecializedPanelGUI(graphics, font, graphLeft, graphTop, graphWidth, graphHeight, panel, channels, getCurrentSourcePageId(), getGuiRenderTick())) {
            // The battle board preset overlay is drawn only when the standard specialized panel
            // reported that it drew.
            renderBattleBoardPresetOverlay(graphics, mouseX, mouseY);
        } else if (channels.isEmpty()) {
            // Three empty-state messages are shown in order of precedence: source setup needed,
            // live link interrupted, no link at all.
            if (panel.isStatsDisplayLinkOptInRequired()) {
                String sourceType = panel.getStatsDisplayLinkHintSourceType();
                graphics.drawCenteredString(font, sourceType.isEmpty() ? "Source setup needed" : sourceType + " detected", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
                graphics.drawCenteredString(font, "Open the source block and select Stats Link", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
                graphics.drawCenteredString(font, "The panel will bind live data after the first update", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 16, 0xFF444466);
                graphics.drawCenteredString(font, "Use Home to choose sources and channels once it appears", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 28, 0xFF444466);
            } else if (currentViewInterrupted) {
                String pageTitle = getCurrentPageTitle();
                graphics.drawCenteredString(font, pageTitle, graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
                graphics.drawCenteredString(font, "Live link interrupted", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, WARN);
                graphics.drawCenteredString(font, currentViewHasSnapshot() ? "Showing the last cached snapshot" : "Waiting for a fresh live update", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 16, 0xFF444466);
                graphics.drawCenteredString(font, "Reconnect the Display Link or reopen the source mode", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 28, 0xFF444466);
            } else {
                graphics.drawCenteredString(font, "Connect a Display Link from a supported source", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
                graphics.drawCenteredString(font, "If the source supports Stats Link, select that mode on the source", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
                graphics.drawCenteredString(font, "Then use Home to bind the source and choose channels", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 16, 0xFF444466);
            }
        } else if (viewType == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
            renderAnalogGaugeGUI(graphics, channels);
        } else if (selectedTab == -1) {
            renderDashboard(graphics, channels);
        } else {
            // Clamps the tab to the last channel, so selectedTab 5 with 3 channels draws channel
            // index 2.
            int si = Math.min(selectedTab, channels.size() - 1);
            if (si >= 0) {
                renderChannelGraph(graphics, channels.get(si), CHANNEL_COLORS[si % CHANNEL_COLORS.length], mouseX, mouseY);

                // ─── Prediction overlay ───
                if (panel.getSettings().isPredictionEnabled() && viewType == StatsDisplaySettings.GraphType.LINE_CHART) {
                    StatsDisplayPanelBE.DataChannel ch = channels.get(si);
                    float[] data = timeScale > 0
                            ? ch.getStore().getDataForTimeScale(timeScale)
                            : ch.getStore().getData();
                    // Fewer than 10 samples in the viewed range skip the prediction entirely.
                    if (data.length >= 10) {
                        // Game time falls back to 0 when the panel has no level, and the alert
                        // threshold is passed as NaN when the channel's alert is disabled.
                        PredictionResult result = PredictionEngine.computePrediction(
                                ch.getId(), ch.getStore(), ch.getStore().getMetricType(),
                                ch.getStore().getPredictionConfig(), panel.getSettings(),
                                panel.getLevel() != null ? panel.getLevel().getGameTime() : 0L,
                                ch.isAlertEnabled() ? ch.getAlertThreshold() : Double.NaN);
                        if (result != null) {
                            // Y range of the full stored data for overlay scaling
                            float[] allData = ch.getStore().getData();
                            // Starting from the extremes lets the first sample replace both
                            // bounds; the range spans all stored data, not only the time-scaled
                            // slice passed as data.
                            float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
                            for (float v : allData) { yMin = Math.min(yMin, v); yMax = Math.max(yMax, v); }

                            GraphRenderer.drawPredictionOverlay(graphics, result, data,
                                    graphLeft, graphTop, graphWidth, graphHeight,
                                    yMin, yMax, CHANNEL_COLORS[si % CHANNEL_COLORS.length],
                                    ch.getStore().getPredictionConfig().getTCritical());

                            // Warning text if time-to-event available
                            if (result.hasTimeWarning()) {
                                String warnText = PredictionFormatter.formatWarning(result);
                                // The warning text uses the same R²-based colour as the badge and
                                // sits just below the graph area.
                                int wc = PredictionFormatter.getRSquaredColor(result.rSquared());
                                graphics.drawCenteredString(font, warnText,
                                        graphLeft + graphWidth / 2, graphTop + graphHeight + 2, wc);
                            }

                            // R² badge in the top-right corner
                            if (result.isRenderable()) {
                            String rLabel = PredictionFormatter.formatRSquared(result);
                            int rColor = PredictionFormatter.getRSquaredColor(result.rSquared());
                            graphics.drawString(font, rLabel, graphLeft + graphWidth - font.width(rLabel) - 2, graphTop + 2, rColor);
                            }
                        }
                    }
                }
            }
        }


        // Flow meter views show the trigger panel in place of the option panel.
        if (showChartControls) {
            if (isSpecializedFlowMeterView()) renderFlowMeterTriggerPanel(graphics);
            else renderOptionPanel(graphics, channels, mouseX, mouseY);
        }

        // The redstone editor needs a valid selected channel as well as the open flag, so a stale
        // tab index never reaches it.
        if (showChartControls && redstoneConfigOpen && selectedTab >= 0 && selectedTab < channels.size()) {
            renderRedstoneConfig(graphics, channels.get(selectedTab), mouseX, mouseY);
        }

        if (showChartControls) {
            renderStatsBar(graphics, channels);

            // The time axis and the stats or log panel need a valid selected channel; stats wins
            // when both flags are set.
            if (selectedTab >= 0 && selectedTab < channels.size()) {
                renderTimeAxis(graphics, channels.get(selectedTab));
            }

            if (selectedTab >= 0 && selectedTab < channels.size()) {
                StatsDisplayPanelBE.DataChannel channel = channels.get(selectedTab);
                if (showStats) {
                    renderStatsPanel(graphics, channel);
                } else if (showLog) {
                    renderLogPanel(graphics, channel);
                }
            }
        }

        if (showChartControls && hoverDataIndex >= 0) {
            renderTooltip(graphics, mouseX, mouseY);
            // The channel list is fetched again here and bounds-checked before the selected label
            // is used for the icon lookup.
            List<StatsDisplayPanelBE.DataChannel> tip = getFilteredChannels();
            if (selectedTab >= 0 && selectedTab < tip.size()) {
                String il = tip.get(selectedTab).getLabel();
                ItemStack ti = resolveItemIcon(il);
                if (!ti.isEmpty()) {
                    // The icon is pushed to z 200 and scaled to 0.75 so it draws over the tooltip;
                    // the pop keeps that transform from reaching later drawing.
                    graphics.pose().pushPose();
                    graphics.pose().translate(mouseX + 14, mouseY - 16, 200.0F);
                    graphics.pose().scale(0.75f, 0.75f, 1f);
                    graphics.renderItem(ti, 0, 0);
                    graphics.pose().popPose();
                }
            }
        }

        if (showChartControls && !channels.isEmpty()) {
            renderAnnotationsGUI(graphics, channels, mouseX, mouseY);
        }

        renderBattleViewToggle(graphics, mouseX, mouseY);
        // Widgets draw after the panel content, and the dropdowns, splash quote and row tooltip
        // draw afterwards so they layer above the widgets.
        super.render(graphics, mouseX, mouseY, partialTick);

        renderPickerDropdowns(graphics, channels, mouseX, mouseY);
        renderSplashQuote(graphics, partialTick);
        renderChannelRowTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Lays out three cards (Nose, Preset, Heading Source) and records a click target for every
     * selector and preset button drawn inside them.
     */
    private void renderVehicleSettingsPage(GuiGraphics g, int mouseX, int mouseY) {
        // Targets from the previous frame are dropped first so stale or moved buttons cannot
        // receive clicks.
        vehicleClickTargets.clear();

        SpecializedPanelRenderer.VehicleSettingsStatus status =
                SpecializedPanelRenderer.describeVehicleSettings(panel, getFlightDeckChannels(false));
        StatsDisplaySettings settings = panel.getSettings();

        int contentX = graphLeft + 10;
        int contentY = graphTop + 10;
        int contentW = graphWidth - 20;
        // The top cards take half the graph height minus 18, but never less than 116; for example,
        // a graph height of 300 gives 132, which puts the bottom card at contentY + 140.
        int cardTopH = Math.max(116, graphHeight / 2 - 18);
        int cardBottomY = contentY + cardTopH + 8;
        int cardBottomH = Math.max(96, graphTop + graphHeight - cardBottomY - 10);

        // The nose card gets half the width and the preset card the rest, each at least 140 wide,
        // so on narrow screens the two may overflow contentW.
        int compassW = Math.max(140, contentW / 2 - 4);
        int presetW = Math.max(140, contentW - compassW - 8);
        renderVehicleCard(g, contentX, contentY, compassW, cardTopH, "Nose", "Choose the craft front used by shared heading logic.");
        renderVehicleCard(g, contentX + compassW + 8, contentY, presetW, cardTopH, "Preset", describeVehiclePresetStatus(settings, status));
        renderVehicleCard(g, contentX, cardBottomY, contentW, cardBottomH, "Heading Source", status.headingDetail());

        int compassInnerW = compassW - 20;
        int compassInnerX = contentX + 10;
        int centerX = compassInnerX + compassInnerW / 2;
        // The nose buttons form a cross around this centre: the arrow buttons are 34×34, and AUTO
        // (UNSET) is 48×36 in the middle.
        int centerY = contentY + cardTopH / 2 + 6;
        renderVehicleSelectorButton(g, centerX - 17, contentY + 24, 34, 34, "\u2191", StatsDisplaySettings.NoseSetting.AHEAD, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX + 28, centerY - 17, 34, 34, "\u2192", StatsDisplaySettings.NoseSetting.RIGHT, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX - 17, contentY + cardTopH - 44, 34, 34, "\u2193", StatsDisplaySettings.NoseSetting.BEHIND, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX - 28 - 34, centerY - 17, 34, 34, "\u2190", StatsDisplaySettings.NoseSetting.LEFT, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX - 24, centerY - 18, 48, 36, "AUTO", StatsDisplaySettings.NoseSetting.UNSET, settings.getNoseSetting(), mouseX, mouseY);

        g.drawCenteredString(font, "Preview", centerX, contentY + cardTopH - 62, DIM);
        // Shows "--" instead of a bearing when no heading source is available.
        g.drawCenteredString(font, status.headingAvailable() ? formatVehicleHeading(status.previewYaw()) : "--", centerX, contentY + cardTopH - 48, TEXT);
        g.drawCenteredString(font, settings.getNoseSetting().getDisplayName(), centerX, contentY + cardTopH - 34, ACCENT);

        StatsDisplaySettings.VehiclePreset[] presets = StatsDisplaySettings.VehiclePreset.values();
        // Presets fill two columns with a 6-pixel gap; for example, presetW 200 gives buttons (200
        // - 26) / 2 = 87 wide, stacked in rows 24 pixels apart.
        int presetBtnW = (presetW - 20 - 6) / 2;
        for (int i = 0; i < presets.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int bx = contentX + compassW + 8 + 10 + col * (presetBtnW + 6);
            int by = contentY + 28 + row * 24;
            // `active` marks the stored preset, while `resolved` marks the one the status reports
            // as effective; in AUTO mode these can differ.
            boolean active = settings.getVehiclePreset() == presets[i];
            boolean resolved = status.effectivePreset() == presets[i];
            renderVehiclePresetButton(g, bx, by, presetBtnW, 18, presets[i].getDisplayName(), presets[i], active, resolved, mouseX, mouseY);
        }

        int textX = contentX + 12;
        int textY = cardBottomY + 26;
        String[] chainLabels = {
            "1. " + VehicleForwardAuthority.ForwardSource.EXPLICIT_NOSE.getLabel(),
            "2. " + VehicleForwardAuthority.ForwardSource.VELOCITY_AXIS.getLabel(),
            "3. " + VehicleForwardAuthority.ForwardSource.BODY_Z.getLabel(),
            "4. " + VehicleForwardAuthority.ForwardSource.MOTION_VECTOR.getLabel(),
            "5. " + VehicleForwardAuthority.ForwardSource.CACHED_LAST.getLabel(),
            "6. " + VehicleForwardAuthority.ForwardSource.NONE.getLabel()
        };
        // The row to highlight comes from matching keywords in the heading source label, not from
        // comparing enum values.
        int activeStep = resolveVehicleHeadingStep(status.headingSource());
        for (int i = 0; i < chainLabels.length; i++) {
            boolean active = i == activeStep;
            int bg = active ? TAB_SEL : TAB_BG;
            g.fill(textX, textY - 1, textX + contentW - 24, textY + 11, bg);
            if (active) border(g, textX, textY - 1, contentW - 24, 12, ACCENT);
            g.drawString(font, chainLabels[i], textX + 6, textY + 1, active ? TEXT : DIM);
            textY += 14;
        }

        // This keeps the three status lines (at +0, +12 and +24) inside the bottom card even when
        // the chain list runs long.
        int authorityY = Math.min(cardBottomY + cardBottomH - 34, textY + 6);
        String authorityText = status.authorityLabel().isEmpty()
                ? "Authority auto-selects the nearest matching craft feeds."
                : "Authority anchor: " + status.authorityLabel();
        g.drawString(font, "Now using: " + status.headingSource(), textX, authorityY, status.headingAvailable() ? TEXT : WARN);
        g.drawString(font, authorityText, textX, authorityY + 12, DIM);
        g.drawString(font, status.velocityDetail(), textX, authorityY + 24, status.velocityAssistReady() ? ACCENT : DIM);
    }

    /**
     * Draws a card with a 2-pixel accent strip at the top, a title, and a single detail line
     * truncated to the card width minus padding (at least 40).
     */
    private void renderVehicleCard(GuiGraphics g, int x, int y, int w, int h, String title, String detail) {
        g.fill(x, y, x + w, y + h, BG);
        border(g, x, y, w, h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + 3, ACCENT);
        g.drawString(font, title, x + 8, y + 8, TEXT);
        g.drawString(font, truncate(detail, Math.max(40, w - 16)), x + 8, y + 20, DIM);
    }

    /**
     * The button is highlighted when its option equals the current nose setting, and it registers
     * a SET_NOSE target that carries the option's enum name.
     */
    private void renderVehicleSelectorButton(GuiGraphics g, int x, int y, int w, int h,
                                             String label, StatsDisplaySettings.NoseSetting option,
                                             StatsDisplaySettings.NoseSetting selected,
                                             int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean active = selected == option;
        int bg = active ? TAB_SEL : (hover ? TAB_HOVER : TAB_BG);
        g.fill(x, y, x + w, y + h, bg);
        border(g, x, y, w, h, active ? ACCENT : BORDER);
        g.drawCenteredString(font, label, x + w / 2, y + h / 2 - 4, active ? TEXT : DIM);
        vehicleClickTargets.add(new VehicleClickTarget(VehicleClickAction.SET_NOSE, x, y, w, h, option.name()));
    }

    /**
     * The button's fill shows the stored preset, and the dot shows the resolved preset; it
     * registers a SET_PRESET target that carries the preset's enum name.
     */
    private void renderVehiclePresetButton(GuiGraphics g, int x, int y, int w, int h,
                                           String label, StatsDisplaySettings.VehiclePreset preset,
                                           boolean active, boolean resolved,
                                           int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? TAB_SEL : (hover ? TAB_HOVER : TAB_BG);
        g.fill(x, y, x + w, y + h, bg);
        border(g, x, y, w, h, active ? ACCENT : BORDER);
        g.drawString(font, label, x + 6, y + 5, active ? TEXT : DIM);
        if (resolved) {
            g.drawString(font, "\u25cf", x + w - 10, y + 5, ACCENT);
        }
        vehicleClickTargets.add(new VehicleClickTarget(VehicleClickAction.SET_PRESET, x, y, w, h, preset.name()));
    }

    /**
     * A fixed preset is reported as locked. AUTO with no resolution yet reports that it is waiting
     * for feeds, and otherwise it names the preset that AUTO resolved to.
     */
    private String describeVehiclePresetStatus(StatsDisplaySettings settings,
                                               SpecializedPanelRenderer.VehicleSettingsStatus status) {
        if (settings.getVehiclePreset() != StatsDisplaySettings.VehiclePreset.AUTO) {
            return "Guidance trims locked to " + settings.getVehiclePreset().getDisplayName() + ".";
        }
        if (status.effectivePreset() == StatsDisplaySettings.VehiclePreset.AUTO) {
            return "Auto resolves when aero feeds begin reporting.";
        }
        return "Auto resolves to " + status.effectivePreset().getDisplayName() + ".";
    }

    /**
     * Returns the first match in a fixed keyword order, so a label containing both "body" and
     * "velocity" yields 1. A null or unmatched label falls through to 5, the last row.
     */
    private int resolveVehicleHeadingStep(String headingLabel) {
        String label = headingLabel == null ? "" : headingLabel.toLowerCase();
        if (label.contains("explicit")) return 0;
        if (label.contains("body")) return 1;
        if (label.contains("velocity")) return 2;
        if (label.contains("motion")) return 3;
        if (label.contains("last") || label.contains("cache")) return 4;
        return 5;
    }

    private String formatVehicleHeading(float yaw) {
        String[] dirs = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};
        // Each 45° sector is rounded to a compass point, with floorMod wrapping negatives. For
        // example, 100° gives round(2.22) = 2, producing "100° N", and -90° gives -2 → 6,
        // producing "-90° S".
        int index = Math.floorMod(Math.round(Mth.wrapDegrees(yaw) / 45.0F), dirs.length);
        return Math.round(Mth.wrapDegrees(yaw)) + "° " + dirs[index];
    }

    /**
     * Empty override, so the screen draws no background of its own behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    private void renderSplashQuote(GuiGraphics g, float partialTick) {
        if (splashQuote == null) return;
        long elapsed = System.currentTimeMillis() - splashOpenTime;
        // Fades in over 1.5 seconds; the alpha scales up to 180, so at 750 ms it is 90 and the
        // colour is 0x5AFFDD44.
        float fade = Math.min(1f, elapsed / 1500f);
        if (fade <= 0f) return;

        int a = (int)(fade * 180) & 0xFF;
        int color = (a << 24) | 0xFFDD44;

        // slow pulsing zoom
        float t = (System.currentTimeMillis() % 4000) / 4000f;
        // Over a 4-second cycle the scale swings between 0.98 and 1.02, and the tilt below swings
        // by ±1.2° with a slight phase offset.
        float scale = 1.0f + 0.02f * (float)Math.sin(t * Math.PI * 2);

        font.width(splashQuote);
        float cx = this.width / 2f;
        float cy = this.height - 10f;

        PoseStack pose = g.pose();
        // The translate, scale and rotate are pushed and popped so they apply only to the quote
        // and not to later drawing.
        pose.pushPose();
        pose.translate(cx, cy, 0);
        pose.scale(scale, scale, 1f);
        // slight tilt
        pose.mulPose(Axis.ZP.rotationDegrees(1.2f * (float)Math.sin(t * Math.PI * 2 + 0.5)));
        g.drawCenteredString(font, splashQuote, 0, -font.lineHeight / 2, color);
        pose.popPose();
    }

    /**
     * Left pills are placed from the panel's left edge moving right, and right pills from the
     * panel's right edge moving left, with Tools always outermost. Each call returns the next free
     * x coordinate.
     */
    private void renderSourceBar(GuiGraphics g,
                                  LinkedHashMap<String, SourceConfig> configs,
                                  int mouseX, int mouseY) {
        int navY = panelTop + 22;
        int navH = 18;
        int navLeft = panelLeft + 8;
        int navRight = panelLeft + panelWidth - 8;

        int leftX = renderNavPill(g, mouseX, mouseY, navLeft, navY, navH, "⌂ Home", isHomePage(), -1);
        leftX = renderNavPill(g, mouseX, mouseY, leftX, navY, navH, "≡ Inv", isInventoryStatusPage(), -1);
        leftX = renderNavPill(g, mouseX, mouseY, leftX, navY, navH, "Factory", isFactoryStatusPage(), -1);

        boolean hasVehicle = hasVehicleSettingsPage();
        boolean hasFlight  = hasFlightDeckPage();
        boolean hasGuidance = hasGuidancePage();
        boolean hasTrain   = hasTrainSourcePage();
        boolean hasPower   = hasPowerPage();

        int rightX = renderRightNavPill(g, mouseX, mouseY, navRight, navY, navH, "Tools", isFactoryPage(), ACCENT);
        if (hasPower) {
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Power", isPowerPage(), getPowerNavDotColor());
        }
        if (hasTrain) {
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Train", isTrainPage(), ACCENT);
        }
        if (hasGuidance) {
            // The indicator is green when live, WARN when interrupted, and grey otherwise.
            int guidanceIndicator = isGuidanceLive() ? 0xFF00CC66 : (isGuidanceInterrupted() ? WARN : 0xFF666666);
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Aero", isGuidancePage(), guidanceIndicator);
        }
        if (hasFlight) {
            int flightIndicator = isFlightDeckLive() ? 0xFF00CC66 : (isFlightDeckInterrupted() ? WARN : 0xFF666666);
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Flight", isFlightDeckPage(), flightIndicator);
        }
        if (hasVehicle) {
            // The Vehicle pill combines both feeds: green if either is live, WARN if either is
            // interrupted, and grey otherwise.
            int topDotColor = isFlightDeckLive() || isGuidanceLive() ? 0xFF00CC66
                    : (isFlightDeckInterrupted() || isGuidanceInterrupted() ? WARN : 0xFF666666);
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Vehicle", isVehicleSettingsPage(), topDotColor);
        }

        // the source picker fills the gap between the left and right pill groups
        int pickerX = leftX + 5;
        // The picker width is clamped at zero, and renderSourcePicker skips drawing entirely below
        // 70 pixels.
        renderSourcePicker(g, mouseX, mouseY, pickerX, navY, Math.max(0, rightX - pickerX - 5), navH);
    }

    private int renderNavPill(GuiGraphics g, int mouseX, int mouseY, int x, int y, int h,
                              String label, boolean active, int dotColor) {
        // The width is the label plus 14 pixels of padding; any dotColor but -1 adds 6 more and
        // draws a 4×4 dot before the label.
        int w = font.width(label) + (dotColor != -1 ? 20 : 14);
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        drawSoftPill(g, x, y, w, h,
                active ? TAB_SEL : (hover ? TAB_HOVER : darken(TAB_BG, 0.82f)),
                active ? ACCENT : darken(BORDER, 0.72f));

        int labelX = x + 7;
        if (dotColor != -1) {
            g.fill(x + 7, y + h / 2 - 2, x + 11, y + h / 2 + 2, dotColor);
            labelX += 8;
        }
        g.drawString(font, label, labelX, y + (h - 8) / 2, active ? TEXT : DIM);
        // Returns the x position where the next pill to the right should start, leaving a 5-pixel
        // gap.
        return x + w + 5;
    }

    private int renderRightNavPill(GuiGraphics g, int mouseX, int mouseY, int rightX, int y, int h,
                                   String label, boolean active, int dotColor) {
        // Uses the same width formula as renderNavPill so that the pill's right edge lands exactly
        // on rightX.
        int w = font.width(label) + (dotColor != -1 ? 20 : 14);
        int x = rightX - w;
        renderNavPill(g, mouseX, mouseY, x, y, h, label, active, dotColor);
        return x - 5;
    }

    private void renderSourcePicker(GuiGraphics g, int mouseX, int mouseY,
                                    int x, int y, int w, int h) {
        // If the sources list is empty, the picker is skipped before getSourcePickerIndex is used
        // to index it.
        if (w < 70 || sourceIds.isEmpty()) return;

        int sourceIndex = getSourcePickerIndex();
        String sourceId = sourceIds.get(sourceIndex);
        boolean selected = isNormalSourcePage();
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean active = isSourcePageActive(sourceId);
        boolean interrupted = isSourcePageInterrupted(sourceId);
        int statusColor = active ? 0xFF00CC66 : (interrupted ? WARN : 0xFF666666);

        drawSoftPill(g, x, y, w, h,
                selected ? TAB_SEL : (hover ? TAB_HOVER : darken(TAB_BG, 0.72f)),
                selected ? ACCENT : BORDER);

        // The ‹ and › arrows are drawn only when there is more than one source, and they reserve
        // 18 pixels on each side.
        boolean canCycle = sourceIds.size() > 1;
        int arrowW = canCycle ? 18 : 0;
        if (canCycle) {
            g.drawCenteredString(font, "‹", x + 9, y + (h - 8) / 2, hover ? TEXT : DIM);
            g.drawCenteredString(font, "›", x + w - 9, y + (h - 8) / 2, hover ? TEXT : DIM);
        }

        int dotX = x + 8 + arrowW;
        boolean canRename = isSourceRenameable(sourceId);
        int renameW = canRename ? 14 : 0;
        // The label budget subtracts the padding, both arrows and the rename icon, but never drops
        // below 20.
        int textMax = Math.max(20, w - 16 - arrowW * 2 - renameW);
        g.fill(dotX, y + h / 2 - 2, dotX + 4, y + h / 2 + 2, statusColor);
        // The label reads, for example, "Source: Mill  2/5", using the 1-based position out of the
        // total count.
        String label = "Source: " + sourceLabel(sourceId) + "  " + (sourceIndex + 1) + "/" + sourceIds.size();
        g.drawString(font, truncate(label, textMax - 8), dotX + 8, y + (h - 8) / 2, selected ? TEXT : DIM);

        if (canRename) {
            g.drawCenteredString(font, "✎", x + w - arrowW - 9, y + (h - 8) / 2, hover ? ACCENT : DIM);
        }
    }

    /**
     * Three overlapping fills cut the corners into a small chamfer. Border lines stop 4 pixels
     * from each corner, and the bottom and right edges use a darker shade to give a bevelled look.
     */
    private void drawSoftPill(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // Zero or negative sizes draw nothing, which matters when a caller passes the clamped
        // picker width.
        if (w <= 0 || h <= 0) return;
        g.fill(x + 3, y, x + w - 3, y + h, fill);
        g.fill(x, y + 3, x + w, y + h - 3, fill);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        hline(g, x + 4, x + w - 4, y, border);
        hline(g, x + 4, x + w - 4, y + h - 1, darken(border, 0.72f));
        vline(g, x, y + 4, y + h - 4, border);
        vline(g, x + w - 1, y + 4, y + h - 4, darken(border, 0.72f));
    }

    /**
     * Creates the button and registers it as a screen widget in one step, so it is both rendered
     * and receives input.
     */
    private PanelButton addPanelButton(int x, int y, int w, int h, Component msg, Button.OnPress onPress) {
        return addRenderableWidget(new PanelButton(x, y, w, h, msg, onPress));
    }

    private void drawPanelSectionHeader(GuiGraphics g, int x, int y, int width, String text) {
        // Locale.ROOT keeps the upper-casing the same regardless of the user's language.
        String header = text.toUpperCase(Locale.ROOT);
        g.drawString(font, header, x, y, ACCENT);
        int lineX = x + font.width(header) + 6;
        // The trailing rule is drawn only if room is left after the header text.
        if (lineX < x + width) {
            hline(g, lineX, x + width, y + 3, darken(BORDER, 0.70f));
        }
    }

    /**
     * Any graph type not listed falls back to its raw enum name.
     */
    private String viewTypeTooltip(StatsDisplaySettings.GraphType type) {
        switch (type) {
            case LINE_CHART:    return "Line chart over time";
            case BAR_CHART:     return "Bar chart over time";
            case GAUGE:         return "Gauge (current value)";
            case NUMERIC:       return "Large numeric readout";
            case ANALOG_GAUGE:  return "Analog instrument dial";
            case EFFICIENCY:    return "Efficiency grade";
            case TOPOLOGY:      return "Network topology";
            default:            return type.name();
        }
    }

    /**
     * Button that draws itself in the panel's colors and remembers whether the mouse is held on
     * it, so a held button can be drawn sunken.
     */
    private final class PanelButton extends Button {
        private boolean pressed;

        private PanelButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // Stays true until onRelease, so the sunken look lasts for the whole press.
            pressed = true;
            super.onClick(mouseX, mouseY);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            pressed = false;
            super.onRelease(mouseX, mouseY);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = this.getX();
            int y = this.getY();
            int w = this.width;
            int h = this.height;
            boolean enabled = this.active;
            boolean hot = isHoveredOrFocused() && enabled;
            // Needs hot as well, so dragging off a held button raises it again even though pressed
            // is still true.
            boolean down = pressed && hot;

            int baseFill = !enabled ? darken(TAB_BG, 0.50f)
                    : hot ? TAB_HOVER
                    : darken(TAB_BG, 0.92f);
            // Pressing reverses the gradient: normally the top is 1.20× lighter and the bottom
            // 0.80×; when down the top is 0.86× and the bottom 1.12×, so the light seems to come
            // from below.
            int topFill = opaque(brighten(baseFill, down ? 0.86f : 1.20f));
            int bottomFill = opaque(brighten(baseFill, down ? 1.12f : 0.80f));
            int outline = !enabled ? opaque(darken(BORDER, 0.55f)) : hot ? opaque(ACCENT) : opaque(BORDER);
            int textColor = !enabled ? DIM : hot ? 0xFFFFFFFF : TEXT;

            graphics.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, topFill, bottomFill);
            border(graphics, x, y, w, h, outline);
            // The highlight line moves to the bottom edge and the shadow line below moves to the
            // top edge when down, which completes the inverted bevel.
            hline(graphics,
                    x + 1,
                    x + w - 1,
                    y + (down ? h - 2 : 1),
                    opaque(brighten(topFill, 1.18f)));
            hline(graphics,
                    x + 1,
                    x + w - 1,
                    y + (down ? 1 : h - 2),
                    opaque(darken(bottomFill, 0.72f)));

            if (hot) {
                border(graphics, x + 1, y + 1, w - 2, h - 2, opaque(darken(ACCENT, 0.55f)));
            }

            // Centers the text but keeps it at least 2 px below the top. For example, h = 20 and
            // lineHeight = 9 give (20-9)/2 = 5, and the text drops one more pixel while pressed.
            int textY = y + Math.max(2, (h - font.lineHeight) / 2);
            graphics.drawCenteredString(font, getMessage(), x + w / 2, textY + (down ? 1 : 0), textColor);
        }
    }

    /**
     * Reserves the label's text width plus 8 px only when the body has its full width; otherwise
     * returns 0 and the label gets no space.
     */
    private int getNavSectionLabelWidth(String label, int bodyWidth, int fullWidth) {
        return bodyWidth >= fullWidth ? font.width(label) + 8 : 0;
    }

    /**
     * The width handed to truncate is 4 less than the slot but never below 12; the y offset treats
     * text as 8 px tall to center it.
     */
    private void renderNavSectionLabel(GuiGraphics graphics, int x, int y, int width, int height, String label) {
        graphics.drawString(font,
                truncate(label, Math.max(12, width - 4)),
                x + 2,
                y + (height - 8) / 2,
                ACCENT);
    }

    /**
     * Caps labels at 18 characters. For example, a 25-character label becomes its first 16
     * characters plus "..", which is 18.
     */
    private String truncateSourceTabLabel(String sourceId) {
        String label = sourceLabel(sourceId);
        if (label.length() > 18) {
            label = label.substring(0, 16) + "..";
        }
        return label;
    }

    /**
     * Each tab is its text width plus 14 px of padding, with 3 px gaps between tabs. Text widths
     * 40 and 50 give 54 + 3 + 64 = 121.
     */
    private int getSourceTabsTotalWidth() {
        int total = 0;
        for (String sourceId : sourceIds) {
            if (total > 0) total += 3;
            total += font.width(truncateSourceTabLabel(sourceId)) + 14;
        }
        return total;
    }

    /**
     * Packs tabs starting at the scroll offset until the next one would overflow. The first tab is
     * always kept, even if it is wider than the space, so the result is empty only when the width
     * is not positive or there are no sources. With 100 px available and tab widths 54 and 64, 54
     * + 3 + 64 = 121 > 100, so only the offset tab is returned.
     */
    private List<Integer> getVisibleSourceTabIndices(int availableWidth) {
        List<Integer> visible = new ArrayList<>();
        if (availableWidth <= 0 || sourceIds.isEmpty()) return visible;

        sourceTabScrollOffset = Math.max(0, Math.min(sourceTabScrollOffset, Math.max(0, sourceIds.size() - 1)));
        int used = 0;
        for (int i = sourceTabScrollOffset; i < sourceIds.size(); i++) {
            int width = font.width(truncateSourceTabLabel(sourceIds.get(i))) + 14;
            int nextUsed = visible.isEmpty() ? width : used + 3 + width;
            if (!visible.isEmpty() && nextUsed > availableWidth) break;
            // An oversized first tab is shown alone rather than showing nothing.
            if (visible.isEmpty() && width > availableWidth) {
                visible.add(i);
                break;
            }
            if (!visible.isEmpty()) used += 3;
            if (used + width > availableWidth) break;
            visible.add(i);
            used += width;
        }
        return visible;
    }

    /**
     * Adjusts the scroll offset only for a normal source page with an in-range selection. A
     * selection left of the offset pulls the offset to it. A selection past the last visible tab
     * pushes the offset forward one tab at a time, recomputing the fit each step, until the
     * selection fits or the offset reaches the last source.
     */
    private void ensureSelectedSourceTabVisible(int availableWidth) {
        if (availableWidth <= 0 || !isNormalSourcePage() || selectedSource < 0 || selectedSource >= sourceIds.size()) return;
        if (selectedSource < sourceTabScrollOffset) sourceTabScrollOffset = selectedSource;
        List<Integer> visible = getVisibleSourceTabIndices(availableWidth);
        while (!visible.isEmpty() && selectedSource > visible.get(visible.size() - 1)) {
            if (sourceTabScrollOffset >= sourceIds.size() - 1) break;
            sourceTabScrollOffset++;
            visible = getVisibleSourceTabIndices(availableWidth);
        }
        while (visible.isEmpty() && sourceTabScrollOffset > 0) {
            sourceTabScrollOffset--;
            visible = getVisibleSourceTabIndices(availableWidth);
        }
    }

    /**
     * The bar moves down 20 px when more than one source tab is visible, leaving room for the
     * source row. The Overview pill is at least 72 px wide, and the picker fills the rest of the
     * row with a minimum of 80 px. The hover tests use the same rectangles that are drawn.
     */
    private void renderTabBar(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels, int mouseX, int mouseY) {
        boolean hasSources = getVisibleSourceTabCount() > 1;
        int tabBarY = panelTop + 22 + (hasSources ? 20 : 0);
        int barHeight = tabBarHeight - 4;
        int contentLeft = panelLeft + 8;
        int contentRight = panelLeft + panelWidth - 8;

        int overviewWidth = Math.max(72, font.width("Overview") + 18);
        boolean overviewHover = mouseX >= contentLeft
                && mouseX < contentLeft + overviewWidth
                && mouseY >= tabBarY && mouseY < tabBarY + barHeight;
        drawSoftPill(graphics,
                contentLeft,
                tabBarY,
                overviewWidth,
                barHeight,
                selectedTab == -1 ? TAB_SEL : overviewHover ? TAB_HOVER : darken(TAB_BG, 0.78f),
                selectedTab == -1 ? ACCENT : darken(BORDER, 0.72f));
        graphics.drawCenteredString(font,
                "Overview",
                contentLeft + overviewWidth / 2,
                tabBarY + (barHeight - 8) / 2,
                selectedTab == -1 ? TEXT : DIM);

        int pickerX = contentLeft + overviewWidth + 6;
        int pickerW = Math.max(80, contentRight - pickerX);
        boolean pickerHover = mouseX >= pickerX
                && mouseX < pickerX + pickerW
                && mouseY >= tabBarY && mouseY < tabBarY + barHeight;
        boolean hasSelectedSignal = selectedTab >= 0 && selectedTab < channels.size();
        drawSoftPill(graphics,
                pickerX,
                tabBarY,
                pickerW,
                barHeight,
                hasSelectedSignal ? TAB_SEL : pickerHover ? TAB_HOVER : darken(TAB_BG, 0.70f),
                hasSelectedSignal ? ACCENT : BORDER);

        // With no channels, only the "Signals: none" text is drawn; the arrows, swatch and count
        // are skipped.
        if (channels.isEmpty()) {
            graphics.drawString(font,
                    "Signals: none",
                    pickerX + 10,
                    tabBarY + (barHeight - 8) / 2,
                    DIM);
            return;
        }

        // Clamps to a valid index and uses 0 when no signal is selected, so the swatch then shows
        // the first channel's color while the label shows the linked count.
        int activeIndex = Math.max(0, Math.min(channels.size() - 1, hasSelectedSignal ? selectedTab : 0));
        StatsDisplayPanelBE.DataChannel activeChannel = channels.get(activeIndex);
        int channelColor = CHANNEL_COLORS[activeIndex % CHANNEL_COLORS.length];
        boolean multiple = channels.size() > 1;

        // Arrows are drawn only when there is more than one channel to cycle through.
        if (multiple) {
            graphics.drawCenteredString(font, "\u2039", pickerX + 10, tabBarY + (barHeight - 8) / 2,
                    pickerHover ? TEXT : DIM);
            graphics.drawCenteredString(font, "\u203a", pickerX + pickerW - 10, tabBarY + (barHeight - 8) / 2,
                    pickerHover ? TEXT : DIM);
        }

        // Arrows take 24 px on each side instead of 10. For example, pickerW 200 with several
        // channels leaves a contentWidth of 152, and the text gets 144 of that after the 8 px
        // swatch offset.
        int contentStart = pickerX + (multiple ? 24 : 10);
        int contentWidth = pickerW - (multiple ? 48 : 20);
        // A 4×4 swatch, vertically centered in the bar.
        graphics.fill(contentStart, tabBarY + barHeight / 2 - 2, contentStart + 4, tabBarY + barHeight / 2 + 2,
                channelColor);
        // For example, "Signal: Speed  2/5" when selectedTab is 1 of five channels, or "Signals: 5
        // linked" when no signal is selected.
        String label = hasSelectedSignal
                ? "Signal: " + activeChannel.getLabel() + "  " + (activeIndex + 1) + "/" + channels.size()
                : "Signals: " + channels.size() + " linked";
        graphics.drawString(font,
                truncate(label, contentWidth - 8),
                contentStart + 8,
                tabBarY + (barHeight - 8) / 2,
                hasSelectedSignal ? TEXT : DIM);
    }

    /**
     * Moves drawing 500 units along z so the lists cover content drawn at lower depth; push and
     * pop restore the pose for later drawing.
     */
    private void renderPickerDropdowns(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels, int mouseX, int mouseY) {
        if (!sourceDropdownOpen && !signalDropdownOpen) return;

        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        if (sourceDropdownOpen) renderSourceDropdown(graphics, mouseX, mouseY);
        if (signalDropdownOpen) renderSignalDropdown(graphics, channels, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /**
     * Closes itself when there are no sources or at most one visible source tab, and draws nothing
     * if the picker is narrower than 80 px. It shows up to 7 rows of 18 px plus 8 px of padding,
     * starting 3 px below the picker.
     */
    private void renderSourceDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (sourceIds.isEmpty() || getVisibleSourceTabCount() <= 1) {
            sourceDropdownOpen = false;
            return;
        }

        int[] b = getSourcePickerBounds();
        if (b[2] < 80) return;

        int visible = Math.min(7, sourceIds.size());
        // Re-clamped every frame so the list stays in range even if the number of sources has
        // shrunk since the last draw.
        sourceDropdownScrollOffset = clampDropdownScroll(sourceDropdownScrollOffset, sourceIds.size(), visible);
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        drawDropdownShell(graphics, bx, by, bw, visible * 18 + 8);

        for (int row = 0; row < visible; row++) {
            int sourceIndex = sourceDropdownScrollOffset + row;
            String id = sourceIds.get(sourceIndex);
            int iy = by + 4 + row * 18;
            boolean selected = isNormalSourcePage() && selectedSource == sourceIndex;
            boolean hover = mouseX >= bx + 3 && mouseX < bx + bw - 3 && mouseY >= iy && mouseY < iy + 18;
            boolean connected = isSourcePageActive(id);
            boolean inactive = isSourcePageInterrupted(id);
            // Green when active, WARN when interrupted, grey otherwise; active wins if both hold.
            int statusColor = connected ? 0xFF00CC66 : inactive ? WARN : 0xFF666666;

            if (selected || hover) {
                drawSoftPill(graphics, bx + 4, iy + 1, bw - 8, 16, selected ? TAB_SEL : TAB_HOVER, selected ? ACCENT : darken(BORDER, 0.85f));
            }
            graphics.fill(bx + 12, iy + 9 - 2, bx + 16, iy + 9 + 2, statusColor);
            String label = sourceLabel(id);
            boolean renameable = isSourceRenameable(id);
            // Renameable rows give 16 px more of their width to the pencil icon: the label width
            // is reduced by 76 instead of 60.
            graphics.drawString(font, truncate(label, bw - (renameable ? 76 : 60)), bx + 22, iy + 5, selected ? TEXT : DIM);
            String meta = (sourceIndex + 1) + "/" + sourceIds.size();
            int metaX = bx + bw - font.width(meta) - 10;
            if (renameable) {
                graphics.drawString(font, "\u270e", metaX - 14, iy + 5, hover ? ACCENT : DIM);
            }
            graphics.drawString(font, meta, metaX, iy + 5, DIM);
        }
    }

    /**
     * Closes itself when there are no channels or the chart controls are hidden. Otherwise it uses
     * the same row geometry as the source list, anchored under the signal picker.
     */
    private void renderSignalDropdown(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels, int mouseX, int mouseY) {
        if (channels.isEmpty() || !shouldShowChartControls()) {
            signalDropdownOpen = false;
            return;
        }

        int[] b = getSignalPickerBounds();
        int visible = Math.min(7, channels.size());
        signalDropdownScrollOffset = clampDropdownScroll(signalDropdownScrollOffset, channels.size(), visible);
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        drawDropdownShell(graphics, bx, by, bw, visible * 18 + 8);

        for (int row = 0; row < visible; row++) {
            int channelIndex = signalDropdownScrollOffset + row;
            StatsDisplayPanelBE.DataChannel channel = channels.get(channelIndex);
            int iy = by + 4 + row * 18;
            boolean selected = selectedTab == channelIndex;
            boolean hover = mouseX >= bx + 3 && mouseX < bx + bw - 3 && mouseY >= iy && mouseY < iy + 18;
            int color = CHANNEL_COLORS[channelIndex % CHANNEL_COLORS.length];

            if (selected || hover) {
                drawSoftPill(graphics, bx + 4, iy + 1, bw - 8, 16, selected ? TAB_SEL : TAB_HOVER, selected ? ACCENT : darken(BORDER, 0.85f));
            }
            graphics.fill(bx + 12, iy + 9 - 2, bx + 16, iy + 9 + 2, color);
            graphics.drawString(font, truncate(channel.getLabel(), bw - 60), bx + 22, iy + 5, selected ? TEXT : DIM);
            String meta = (channelIndex + 1) + "/" + channels.size();
            graphics.drawString(font, meta, bx + bw - font.width(meta) - 10, iy + 5, DIM);
        }
    }

    /**
     * Draws a translucent shadow offset by 4,5, then an outline and a fill inset by 2 px. The top
     * and left edges are bright accent and the bottom and right are darker, which gives a raised
     * frame.
     */
    private void drawDropdownShell(GuiGraphics graphics, int x, int y, int width, int height) {
        int outline = opaque(darken(BG, 0.55f));
        int fill = opaque(darken(GRAPH_BG, 0.72f));
        graphics.fill(x + 4, y + 5, x + width + 4, y + height + 5, 0xCC000000);
        graphics.fill(x, y, x + width, y + height, outline);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, fill);
        hline(graphics, x + 2, x + width - 2, y, opaque(ACCENT));
        hline(graphics, x + 2, x + width - 2, y + height - 1, opaque(darken(ACCENT, 0.78f)));
        vline(graphics, x, y + 2, y + height - 2, opaque(ACCENT));
        vline(graphics, x + width - 1, y + 2, y + height - 2, opaque(darken(ACCENT, 0.78f)));
    }

    /**
     * Returns {x, y, width, height}. x starts after the Home, Inv and Factory entries (text width
     * + 14 + 5 gap each) plus 5 more. The right end stops before Tools (text width + 20) and
     * before each optional page entry that is present (text width + 20 + 5). The width never goes
     * below 0, and the height is 18.
     */
    private int[] getSourcePickerBounds() {
        int barY = panelTop + 22;
        int contentLeft = panelLeft + 8;
        int contentRight = panelLeft + panelWidth - 8;
        int x = contentLeft;
        x += font.width("\u2302 Home") + 14 + 5;
        x += font.width("\u2261 Inv") + 14 + 5;
        x += font.width("Factory") + 14 + 5;
        int toolsX = contentRight - (font.width("Tools") + 20);
        int pickerEnd = toolsX - 5;
        if (hasPowerPage()) pickerEnd -= (font.width("Power") + 20 + 5);
        if (hasTrainSourcePage()) pickerEnd -= (font.width("Train") + 20 + 5);
        if (hasGuidancePage()) pickerEnd -= (font.width("Aero") + 20 + 5);
        if (hasFlightDeckPage()) pickerEnd -= (font.width("Flight") + 20 + 5);
        if (hasVehicleSettingsPage()) pickerEnd -= (font.width("Vehicle") + 20 + 5);
        int pickerX = x + 5;
        return new int[]{pickerX, barY, Math.max(0, pickerEnd - pickerX - 5), 18};
    }

    /**
     * Repeats the arithmetic in renderTabBar exactly; a change to one must be made in the other,
     * or clicks will miss the drawn picker.
     */
    private int[] getSignalPickerBounds() {
        boolean hasSources = getVisibleSourceTabCount() > 1;
        int tabBarY = panelTop + 22 + (hasSources ? 20 : 0);
        int barHeight = tabBarHeight - 4;
        int contentLeft = panelLeft + 8;
        int contentRight = panelLeft + panelWidth - 8;
        int overviewWidth = Math.max(72, font.width("Overview") + 18);
        int pickerX = contentLeft + overviewWidth + 6;
        return new int[]{pickerX, tabBarY, Math.max(80, contentRight - pickerX), barHeight};
    }

    /**
     * Keeps the offset within [0, total - visible]. For example, current 5, total 10, visible 7
     * gives 3; when total is at most visible the result is 0.
     */
    private int clampDropdownScroll(int current, int total, int visible) {
        return Math.max(0, Math.min(current, Math.max(0, total - visible)));
    }

    private void openSourceDropdown() {
        sourceDropdownOpen = true;
        signalDropdownOpen = false;
        // Subtracting 3 puts the selected entry in the middle of a 7-row list. For example, index
        // 6 of 10 gives offset 3, and the selection lands in row 3.
        sourceDropdownScrollOffset = clampDropdownScroll(getSourcePickerIndex() - 3, sourceIds.size(), Math.min(7, sourceIds.size()));
    }

    private void openSignalDropdown(List<StatsDisplayPanelBE.DataChannel> channels) {
        signalDropdownOpen = true;
        sourceDropdownOpen = false;
        // Overview (-1) is treated as channel 0 when choosing where to scroll.
        int active = selectedTab >= 0 ? selectedTab : 0;
        signalDropdownScrollOffset = clampDropdownScroll(active - 3, channels.size(), Math.min(7, channels.size()));
    }

    private void closePickerDropdowns() {
        sourceDropdownOpen = false;
        signalDropdownOpen = false;
    }

    /**
     * Returns false only for a click outside the list, leaving that case to the caller. Inside, it
     * returns true even on padding or with other buttons, which consumes the click. A right-click
     * on a renameable row opens the rename editor 2 px below the list; a left-click selects the
     * source and closes both lists.
     */
    private boolean handleSourceDropdownClick(double mouseX, double mouseY, int button) {
        if (sourceIds.isEmpty()) {
            sourceDropdownOpen = false;
            return false;
        }
        int[] b = getSourcePickerBounds();
        int visible = Math.min(7, sourceIds.size());
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        int bh = visible * 18 + 8;
        if (mouseX < bx || mouseX >= bx + bw || mouseY < by || mouseY >= by + bh) return false;
        // Integer division truncates toward zero, so the 4 px top padding maps to row 0. The
        // bottom padding, at by + visible*18 + 4 up to + 7, maps to row visible and is rejected.
        int row = ((int) mouseY - by - 4) / 18;
        if (row >= 0 && row < visible) {
            int sourceIndex = sourceDropdownScrollOffset + row;
            if (sourceIndex >= 0 && sourceIndex < sourceIds.size()) {
                String sourceId = sourceIds.get(sourceIndex);
                if (button == 1 && isSourceRenameable(sourceId)) {
                    SourceConfig config = panel.getSourceRegistry().get(sourceId);
                    if (config != null) {
                        openSourceRename(sourceId, config, bx, by + bh + 2);
                    }
                } else if (button == 0) {
                    selectNormalSourcePage(sourceIndex);
                    closePickerDropdowns();
                }
            }
        }
        return true;
    }

    /**
     * Grouped pages are never renameable; a source also needs an entry in the panel's registry.
     */
    private boolean isSourceRenameable(String sourceId) {
        return !isGroupedSourcePage(sourceId) && panel != null && panel.getSourceRegistry().get(sourceId) != null;
    }

    /**
     * Any mouse button selects the row; otherwise it follows the same hit-test and return rules as
     * the source list.
     */
    private boolean handleSignalDropdownClick(double mouseX, double mouseY, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels.isEmpty()) {
            signalDropdownOpen = false;
            return false;
        }
        int[] b = getSignalPickerBounds();
        int visible = Math.min(7, channels.size());
        int bx = b[0];
        int by = b[1] + b[3] + 3;
        int bw = b[2];
        int bh = visible * 18 + 8;
        if (mouseX < bx || mouseX >= bx + bw || mouseY < by || mouseY >= by + bh) return false;
        int row = ((int) mouseY - by - 4) / 18;
        if (row >= 0 && row < visible) {
            int channelIndex = signalDropdownScrollOffset + row;
            if (channelIndex >= 0 && channelIndex < channels.size()) {
                selectChannelFromPicker(channelIndex);
                closePickerDropdowns();
            }
        }
        return true;
    }

    /**
     * Moves one row per event whatever the delta's size; a positive delta lowers the offset.
     * Returns true while a list is open, which consumes the scroll. The signal range is sized from
     * getFilteredChannels().
     */
    private boolean scrollPickerDropdown(double delta) {
        if (sourceDropdownOpen) {
            int visible = Math.min(7, sourceIds.size());
            sourceDropdownScrollOffset = clampDropdownScroll(sourceDropdownScrollOffset - (int) Math.signum(delta), sourceIds.size(), visible);
            return true;
        }
        if (signalDropdownOpen) {
            List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
            int visible = Math.min(7, channels.size());
            signalDropdownScrollOffset = clampDropdownScroll(signalDropdownScrollOffset - (int) Math.signum(delta), channels.size(), visible);
            return true;
        }
        return false;
    }

    /**
     * Uses the current source page's label when its key is non-empty; otherwise uses the page
     * title.
     */
    private String getChannelTabScopeLabel() {
        String pageKey = getCurrentSourcePageKey();
        if (pageKey != null && !pageKey.isEmpty()) {
            return "Channels: " + sourceLabel(pageKey);
        }
        return "Channels: " + getCurrentPageTitle();
    }

    /**
     * Text width plus 6 px, kept between 58 and 104 px.
     */
    private int getChannelTabScopeWidth() {
        return Math.min(104, Math.max(58, font.width(getChannelTabScopeLabel()) + 6));
    }

    /**
     * Lookup order: exact cached name, then each candidate from collectItemIconCandidates in
     * order, first through the cache and then through a registry scan. For "Iron Ingot Stock" the
     * candidates are "Iron Ingot Stock" then "Iron Ingot", and the first match is cached under
     * both the candidate and the full name.
     */
    private ItemStack resolveItemIcon(String rawName) {
        String normalized = rawName.trim();
        ItemStack cached = itemIconCache.get(normalized);
        // A cached EMPTY is returned here too, so a name that failed once is never searched again.
        if (cached != null) return cached;

        for (String candidate : collectItemIconCandidates(normalized)) {
            ItemStack byCandidate = itemIconCache.get(candidate);
            // An EMPTY cached for a candidate does not end the loop; that candidate is still
            // passed to the registry scan below.
            if (byCandidate != null && !byCandidate.isEmpty()) {
                itemIconCache.put(normalized, byCandidate);
                return byCandidate;
            }

            ItemStack resolved = findExactItemIcon(candidate);
            if (!resolved.isEmpty()) {
                itemIconCache.put(candidate, resolved);
                itemIconCache.put(normalized, resolved);
                return resolved;
            }
        }

        // Negative cache entry: records the miss under the full name only.
        itemIconCache.put(normalized, ItemStack.EMPTY);
        return ItemStack.EMPTY;
    }

    /**
     * Linear pass over every registered item, building a stack for each and comparing its hover
     * name case-insensitively; the first match in registry iteration order wins, and the cost
     * grows with the registry size.
     */
    private ItemStack findExactItemIcon(String itemName) {
        for (var entry : BuiltInRegistries.ITEM.entrySet()) {
            ItemStack stack = new ItemStack(entry.getValue());
            if (stack.getHoverName().getString().equalsIgnoreCase(itemName)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Candidates come in priority order with duplicates removed by the LinkedHashSet. Each rule
     * works on the whole name, not on the result of an earlier rule: for "A • B (x)" the list is
     * "A • B (x)", "B (x)", "A • B".
     */
    private List<String> collectItemIconCandidates(String name) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        addItemIconCandidate(candidates, name);

        int bulletIndex = name.lastIndexOf("•");
        // Skipped when the bullet is the last character, since there is nothing after it.
        if (bulletIndex >= 0 && bulletIndex + 1 < name.length()) {
            addItemIconCandidate(candidates, name.substring(bulletIndex + 1));
        }

        int parenIndex = name.lastIndexOf(" (");
        // Requires index > 0 so a name that begins with " (" is not cut down to an empty prefix.
        if (parenIndex > 0) {
            addItemIconCandidate(candidates, name.substring(0, parenIndex));
        }

        // Case-sensitive suffixes; since none is a suffix of another, at most one can match a
        // given name.
        for (String suffix : new String[]{" Stock", " Target", " Promised"}) {
            if (name.endsWith(suffix)) {
                addItemIconCandidate(candidates, name.substring(0, name.length() - suffix.length()));
            }
        }

        return new ArrayList<>(candidates);
    }

    /**
     * Null and blank candidates are dropped; trimming lets " B" and "B" collapse into one set
     * entry.
     */
    private void addItemIconCandidate(Set<String> candidates, String candidate) {
        if (candidate == null) return;
        String trimmed = candidate.trim();
        if (!trimmed.isEmpty()) {
            candidates.add(trimmed);
        }
    }

    /**
     * Left and right clicks go to the first matching handler in priority order: battle toggle, 3D
     * viewport, rename commit, open dropdowns, option list, page handlers, source tab row, channel
     * pickers, annotations, inventory, factory sort, popups, train dashboard, efficiency buttons,
     * then super.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && battleViewToggleVisible
                && mouseX >= battleViewToggleX && mouseX < battleViewToggleX + battleViewToggleW
                && mouseY >= battleViewToggleY && mouseY < battleViewToggleY + battleViewToggleH) {
            BattleTacticalV2Viewport3D.toggleForce2D(panel.getBlockPos());
            // Widgets are rebuilt because switching between the 2D and 3D battle views changes the
            // layout.
            rebuildWidgets();
            return true;
        }
        // The viewport sees the click before any dropdown or tab logic, so it can claim clicks
        // that fall inside its own area.
        if (BattleTacticalV2Viewport3D.mouseClicked(panel, mouseX, mouseY, button)) {
            return true;
        }
        if (sourceRenameOpen && sourceRenameInput != null && button == 0
                && !sourceRenameInput.isMouseOver(mouseX, mouseY)) {
            applySourceRename();
            return true;
        }
        // A right click goes only to the source dropdown; a left click that neither dropdown
        // handles closes both and is consumed, while an unhandled right click falls through to the
        // checks below.
        if ((button == 0 || button == 1) && (sourceDropdownOpen || signalDropdownOpen)) {
            // Channels are only computed when chart controls are shown; otherwise the signal
            // dropdown gets an empty list.
            var filteredChannels = shouldShowChartControls() ? getFilteredChannels() : List.<StatsDisplayPanelBE.DataChannel>of();
            if (sourceDropdownOpen && handleSourceDropdownClick(mouseX, mouseY, button)) return true;
            if (button == 0 && signalDropdownOpen && handleSignalDropdownClick(mouseX, mouseY, filteredChannels)) return true;
            if (button == 0) {
                closePickerDropdowns();
                return true;
            }
        }
        if (button == 0 && handleOptionPanelChannelListClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isHomePage() && handleHomePageClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isFactoryPage() && handleFactoryPageClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isVehicleSettingsPage() && handleVehicleSettingsPageClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isPowerPage() && powerPage.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && handleBattleBoardPresetClick(mouseX, mouseY)) {
            return true;
        }

        if (button == 0 || button == 1) {
            boolean hasMultipleSources = getVisibleSourceTabCount() > 1;
            if (hasMultipleSources) {
                // Source tab band: 18 px high starting 22 px below the panel top; all tab and
                // picker tests below rely on this y check.
                int sourceTabsY = panelTop + 22;
                if (mouseY >= sourceTabsY && mouseY < sourceTabsY + 18) {
                    int homeX = panelLeft + 8;
                    // Left tabs are laid out left to right with 5 px gaps: Home at panelLeft+8,
                    // Inv at Home's end plus 5, Factory at Inv's end plus 5, each as wide as its
                    // label plus 14.
                    int homeW = font.width("⌂ Home") + 14;
                    if (mouseX >= homeX && mouseX < homeX + homeW) {
                        if (button == 0) selectHomePage();
                        // A right click on a left tab returns false at once, leaving the method
                        // without reaching super.mouseClicked.
                        return button == 0;
                    }
                    int invX = homeX + homeW + 5;
                    int invW = font.width("≡ Inv") + 14;
                    if (mouseX >= invX && mouseX < invX + invW) {
                        if (button == 0) selectInventoryStatusPage();
                        return button == 0;
                    }
                    int factoryX = invX + invW + 5;
                    int factoryW = font.width("Factory") + 14;
                    if (mouseX >= factoryX && mouseX < factoryX + factoryW) {
                        if (button == 0) selectFactoryStatusPage();
                        return button == 0;
                    }
                    int tabsEndX = panelLeft + panelWidth - 8;
                    boolean showVehicleTab = hasVehicleSettingsPage();
                    boolean showFlightTab = hasFlightDeckPage();
                    boolean showAeroTab = hasGuidancePage();
                    boolean showTrainTab = hasTrainSourcePage();
                    boolean showPowerTab = hasPowerPage();
                    int vehicleW = font.width("Vehicle") + 20;
                    int flightW = font.width("Flight") + 20;
                    int aeroW = font.width("Aero") + 20;
                    int trainW = font.width("Train") + 20;
                    int powerW = font.width("Power") + 20;
                    int toolsW = font.width("Tools") + 20;
                    // Right-aligned tabs: each optional tab shifts the ones before it leftwards
                    int toolsX = tabsEndX - toolsW;
                    // A hidden tab takes the x of its right neighbour and adds no width. For
                    // example, with only Power shown, trainX, aeroX, flightX and vehicleX all
                    // equal powerX, which is toolsX - 5 - powerW.
                    int powerX = showPowerTab ? toolsX - 5 - powerW : toolsX;
                    int trainX = showTrainTab ? powerX - 5 - trainW : powerX;
                    int aeroX = showAeroTab ? trainX - 5 - aeroW : trainX;
                    int flightX = showFlightTab ? aeroX - 5 - flightW : aeroX;
                    int vehicleX = showVehicleTab ? flightX - 5 - vehicleW : flightX;
                    // Element 0 of the bounds array is read as the picker x and element 2 as its
                    // width.
                    int[] sourcePickerBounds = getSourcePickerBounds();
                    int sourcePickerX = sourcePickerBounds[0];
                    int sourcePickerW = sourcePickerBounds[2];
                    // The picker is tested before the optional tabs, so where they overlap the
                    // picker wins; it stays inert when the list is empty or its width is below 70.
                    if (!sourceIds.isEmpty() && sourcePickerW >= 70 && mouseX >= sourcePickerX && mouseX < sourcePickerX + sourcePickerW) {
                        int currentIdx = getSourcePickerIndex();
                        String currentSrcId = sourceIds.get(currentIdx);
                        if (button == 1) {
                            // Right click opens a rename box for sources with a registry config;
                            // grouped pages and sources without a config return false.
                            if (isGroupedSourcePage(currentSrcId)) return false;
                            SourceConfig config = panel.getSourceRegistry().get(currentSrcId);
                            if (config != null) {
                                // The rename box is placed 2 px below the bottom of the tab band.
                                openSourceRename(currentSrcId, config, sourcePickerX, sourceTabsY + 18 + 2);
                                return true;
                            }
                            return false;
                        }
                        if (button == 0) {
                            // With more than one source, the outer 20 px at each end act as
                            // previous/next arrows, and the middle toggles the dropdown.
                            if (sourceIds.size() > 1 && mouseX < sourcePickerX + 20) {
                                closePickerDropdowns();
                                cycleSourcePicker(-1);
                            } else if (sourceIds.size() > 1 && mouseX >= sourcePickerX + sourcePickerW - 20) {
                                closePickerDropdowns();
                                cycleSourcePicker(1);
                            } else if (sourceDropdownOpen) {
                                closePickerDropdowns();
                            } else {
                                openSourceDropdown();
                            }
                            return true;
                        }
                    }
                    if (showVehicleTab && mouseX >= vehicleX && mouseX < vehicleX + vehicleW) {
                        if (button == 0) {
                            selectVehicleSettingsPage();
                            return true;
                        }
                        return false;
                    }
                    if (showFlightTab && mouseX >= flightX && mouseX < flightX + flightW) {
                        if (button == 0) {
                            selectFlightDeckPage();
                            return true;
                        }
                        return false;
                    }
                    if (showAeroTab && mouseX >= aeroX && mouseX < aeroX + aeroW) {
                        if (button == 0) {
                            selectGuidancePage();
                            return true;
                        }
                        return false;
                    }
                    if (showTrainTab && mouseX >= trainX && mouseX < trainX + trainW) {
                        if (button == 0) {
                            selectTrainPage();
                            return true;
                        }
                        return false;
                    }
                    if (showPowerTab && mouseX >= powerX && mouseX < powerX + powerW) {
                        if (button == 0) {
                            selectPowerPage();
                            return true;
                        }
                        return false;
                    }
                    if (mouseX >= toolsX && mouseX < toolsX + toolsW) {
                        if (button == 0) {
                            selectFactoryPage();
                            return true;
                        }
                        return false;
                    }
                }
            }
            // The channel row drops 20 px when the source tab row is shown above it.
            if (button == 0 && shouldShowChartControls()) {
                var filteredChannels = getFilteredChannels();
                int channelRowOffset = hasMultipleSources ? 20 : 0;
                int channelPickerY = panelTop + 22 + channelRowOffset;
                int channelPickerH = tabBarHeight - 4;
                int tabPickerX = panelLeft + 8;
                int tabPickerRight = panelLeft + panelWidth - 8;
                // Overview button width is at least 72 px and passes -1 to
                // selectChannelFromPicker.
                int overviewW = Math.max(72, font.width("Overview") + 18);

                if (mouseX >= tabPickerX && mouseX < tabPickerX + overviewW
                        && mouseY >= channelPickerY && mouseY < channelPickerY + channelPickerH) {
                    closePickerDropdowns();
                    selectChannelFromPicker(-1);
                    return true;
                }

                int channelPickerX = tabPickerX + overviewW + 6;
                // Width is at least 80 px even if that runs past the right edge of the tab area.
                int channelPickerW = Math.max(80, tabPickerRight - channelPickerX);
                if (mouseX >= channelPickerX && mouseX < channelPickerX + channelPickerW
                        && mouseY >= channelPickerY && mouseY < channelPickerY + channelPickerH) {
                    // Clicks on the picker are consumed even when there are no channels to show.
                    if (filteredChannels.isEmpty()) return true;
                    // Channel arrows use 22 px zones at each end, and only when more than one
                    // channel exists.
                    if (filteredChannels.size() > 1 && mouseX < channelPickerX + 22) {
                        closePickerDropdowns();
                        cycleChannelPicker(-1);
                    } else if (filteredChannels.size() > 1 && mouseX >= channelPickerX + channelPickerW - 22) {
                        closePickerDropdowns();
                        cycleChannelPicker(1);
                    } else if (signalDropdownOpen) {
                        closePickerDropdowns();
                    } else {
                        openSignalDropdown(filteredChannels);
                    }
                    return true;
                }

            }
        }

        // Right-clicking an annotation sends a removal packet, drops it from the local manager
        // right away, and marks this panel's display texture dirty so the chart can be redrawn.
        if (shouldShowChartControls() && button == 1 && mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
            Annotation ann = findAnnotationAtPixel((int) mouseX);
            if (ann != null) {
                PacketDistributor.sendToServer(AnnotationActionPacket.remove(panel.getBlockPos(), ann.getId()));
                panel.getAnnotationManager().remove(ann.getId());
                DisplayTextureManager.markDirty(panel.getBlockPos());
                return true;
            }
        }

        // Only reached when no annotation was removed above, so in annotate mode right clicks
        // still delete and left clicks add.
        if (shouldShowChartControls() && annotateMode && button == 0 && !annotationInputOpen
                && mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
            handleAnnotationClick(mouseX, mouseY);
            return true;
        }

        if (isInventoryStatusPage() && button == 0) {
            if (mouseX >= prodSortBtnX && mouseX <= prodSortBtnX + prodSortBtnW
                    && mouseY >= prodSortBtnY && mouseY <= prodSortBtnY + prodSortBtnH) {
                // Two inventory sort modes, so the value alternates 0, 1, 0.
                inventorySortMode = (inventorySortMode + 1) % 2;
                return true;
            }
            if (mouseX >= graphLeft && mouseX <= graphLeft + graphWidth) {
                for (InventoryStorageRowHit hit : inventoryStorageHits) {
                    if (mouseY >= hit.yMin && mouseY < hit.yMax && hit.sourceId != null) {
                        if (inventoryExpandedSources.contains(hit.sourceId)) {
                            inventoryExpandedSources.remove(hit.sourceId);
                        } else {
                            inventoryExpandedSources.add(hit.sourceId);
                        }
                        return true;
                    }
                }
                // A production row selects its channel by id among the filtered channels and
                // switches to the line chart; if the channel is not in that list, nothing changes
                // and the click falls through.
                var filteredChannels = getFilteredChannels();
                for (ProductionRowHit hit : prodRowHits) {
                    if (mouseY >= hit.yMin && mouseY < hit.yMax && hit.entry != null && hit.entry.channel != null) {
                        for (int i = 0; i < filteredChannels.size(); i++) {
                            if (filteredChannels.get(i).getId().equals(hit.entry.channel.getId())) {
                                selectedTab = i;
                                viewType = StatsDisplaySettings.GraphType.LINE_CHART;
                                rebuildWidgets();
                                return true;
                            }
                        }
                    }
                }
            }
        }

        if (isFactoryStatusPage() && button == 0
                && mouseX >= prodSortBtnX && mouseX <= prodSortBtnX + prodSortBtnW
                && mouseY >= prodSortBtnY && mouseY <= prodSortBtnY + prodSortBtnH) {
            // Three factory status sort modes: 2 wraps to 0.
            factoryStatusSortMode = (factoryStatusSortMode + 1) % 3;
            return true;
        }

        if (shouldShowChartControls() && viewType == StatsDisplaySettings.GraphType.TOPOLOGY && button == 0
                && mouseX >= topologyExpandBtnX && mouseX <= topologyExpandBtnX + topologyExpandBtnW
                && mouseY >= topologyExpandBtnY && mouseY <= topologyExpandBtnY + topologyExpandBtnH + 2) {
            // Passes this screen to the popup.
            minecraft.setScreen(new TopologyPopupScreen(panel, this));
            return true;
        }

        if (isTrainPage()) {
            if (button == 0
                    && mouseX >= trainExpandBtnX && mouseX <= trainExpandBtnX + trainExpandBtnW
                    && mouseY >= trainExpandBtnY && mouseY <= trainExpandBtnY + trainExpandBtnH + 2) {
                minecraft.setScreen(new TrainMapScreen(panel, this));
                return true;
            }
            if (button == 0
                    && mouseX >= trainQualityBtnX && mouseX <= trainQualityBtnX + trainQualityBtnW
                    && mouseY >= trainQualityBtnY && mouseY <= trainQualityBtnY + trainQualityBtnH) {
                // The setting is changed first, then applyPanelSettingsChange and rebuildWidgets
                // run so both see the new quality.
                panel.getSettings().cycleTrainMapRenderQuality();
                applyPanelSettingsChange();
                rebuildWidgets();
                return true;
            }
            if (button == 0 && trainDashboardDimensions.size() > 1) {
                if (mouseX >= trainDashboardDimPrevX && mouseX < trainDashboardDimPrevX + trainDashboardDimPrevW
                        && mouseY >= trainDashboardDimPrevY && mouseY < trainDashboardDimPrevY + trainDashboardDimPrevH) {
                    cycleTrainDashboardDimension(-1);
                    return true;
                }
                if (mouseX >= trainDashboardDimNextX && mouseX < trainDashboardDimNextX + trainDashboardDimNextW
                        && mouseY >= trainDashboardDimNextY && mouseY < trainDashboardDimNextY + trainDashboardDimNextH) {
                    cycleTrainDashboardDimension(1);
                    return true;
                }
            }
            if (button == 0 && handleTrainDashboardClick(mouseX, mouseY)) {
                return true;
            }
        }

        if (shouldShowChartControls() && viewType == StatsDisplaySettings.GraphType.EFFICIENCY && button == 0
                && mouseX >= effFormulasBtnX && mouseX <= effFormulasBtnX + effFormulasBtnW
                && mouseY >= effFormulasBtnY && mouseY <= effFormulasBtnY + effFormulasBtnH + 2) {
            // The boolean tells formulas (false) apart from the live-math view (true); both open
            // the same screen class with this screen passed in.
            minecraft.setScreen(new EfficiencyFormulaScreen(panel, this, false));
            return true;
        }

        if (shouldShowChartControls() && viewType == StatsDisplaySettings.GraphType.EFFICIENCY && button == 0
                && mouseX >= effLiveMathBtnX && mouseX <= effLiveMathBtnX + effLiveMathBtnW
                && mouseY >= effLiveMathBtnY && mouseY <= effLiveMathBtnY + effLiveMathBtnH + 2) {
            minecraft.setScreen(new EfficiencyFormulaScreen(panel, this, true));
            return true;
        }

        // Reached only when no handler above consumed the click.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The battle viewport gets the first chance at drags; anything it does not take goes to
        // default screen handling.
        if (BattleTacticalV2Viewport3D.mouseDragged(panel, mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases follow the same order as drags, viewport first.
        if (BattleTacticalV2Viewport3D.mouseReleased(panel, mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (BattleTacticalV2Viewport3D.mouseScrolled(panel, mouseX, mouseY, scrollY)) {
            return true;
        }
        if (scrollPickerDropdown(scrollY)) return true;
        if (handleFactoryPageScroll(mouseX, mouseY, scrollY)) return true;
        if (handleFactoryStatusScroll(mouseX, mouseY, scrollY)) return true;

        boolean hasMultipleSources = getVisibleSourceTabCount() > 1;
        int sourceTabsY = panelTop + 22;
        // Scrolling up (positive scrollY) moves to the previous source and scrolling down to the
        // next; a zero delta is still consumed.
        if (hasMultipleSources && mouseY >= sourceTabsY && mouseY < sourceTabsY + 18.0) {
            if (scrollY > 0) cycleSourcePicker(-1);
            else if (scrollY < 0) cycleSourcePicker(1);
            return true;
        }
        int channelRowOffset = hasMultipleSources ? 20 : 0;
        int channelPickerY = panelTop + 22 + channelRowOffset;
        // Uses the full tabBarHeight, unlike the click test, and has no x bounds.
        if (shouldShowChartControls() && mouseY >= channelPickerY && mouseY < channelPickerY + tabBarHeight) {
            if (scrollY > 0) cycleChannelPicker(-1);
            else if (scrollY < 0) cycleChannelPicker(1);
            return true;
        }

        if (isHomePage() && handleHomePageScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        if (isPowerPage() && powerPage.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        if (isTrainPage() && handleTrainDashboardScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        if (isInventoryStatusPage() && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
            // Positive scrollY lowers the offset; the int cast truncates, so a delta of 0.5 moves
            // nothing. From offset 1, a delta of 2 gives max(0, -1) = 0.
            inventoryScrollOffset = Math.max(0, inventoryScrollOffset - (int) scrollY);
            return true;
        }
        // The log region is everything 26 px or more below the graph bottom, with no x or lower
        // bound, and only while showLog is set.
        if (shouldShowChartControls() && showLog && mouseY >= graphTop + graphHeight + 26) {
            logScrollOffset = Math.max(0, logScrollOffset - (int) scrollY);
            return true;
        }
        // Last custom handler, so any region claimed above wins over the option panel channel
        // list.
        if (handleOptionPanelChannelListScroll(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ========== DASHBOARD VIEW ==========

    /**
     * Renders the channels in a grid layout with embedded mini sparkline charts.
     * Layout: 1-2 channels = one row, 3-4 = 2x2, 5-6 = 3x2, 7-9 = 3x3, 10+ = 4 columns
     */
    private void renderDashboard(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channelList) {
        int count = channelList.size();
        // With an empty list the method returns at once, so neither cells nor the overflow text
        // are drawn.
        if (count == 0) return;

        int cols, rows;
        // Picks the grid shape from the channel count. For example, 7 channels give 3x3 with two
        // empty cells, and 13 channels give cols 4 and rows (13+3)/4 = 4.
        if (count <= 2)      { cols = count; rows = 1; }
        else if (count <= 4) { cols = 2; rows = 2; }
        else if (count <= 6) { cols = 3; rows = 2; }
        else if (count <= 9) { cols = 3; rows = 3; }
        else                 { cols = 4; rows = (count + 3) / 4; }

        int padding = 3;
        // There are cols+1 padding gaps across the row, one at each edge and one between each pair
        // of cells. With graphWidth 200 and 3 columns, (200-12)/3 = 62, and the leftover pixels
        // stay unused at the right.
        int cellW = (graphWidth - (cols + 1) * padding) / cols;
        int cellH = (graphHeight - (rows + 1) * padding) / rows;

        for (int i = 0; i < Math.min(count, cols * rows); i++) {
            StatsDisplayPanelBE.DataChannel ch = channelList.get(i);
            TimeSeriesStore store = ch.getStore();
            int col = i % cols;
            int row = i / cols;
            int cx = graphLeft + padding + col * (cellW + padding);
            int cy = graphTop + padding + row * (cellH + padding);
            // Colors cycle through the palette by list position, so index i gets the same color
            // wherever CHANNEL_COLORS is indexed by position.
            int color = CHANNEL_COLORS[i % CHANNEL_COLORS.length];

            // Cell background
            graphics.fill(cx, cy, cx + cellW, cy + cellH, 0xFF0F0F20);
            border(graphics, cx, cy, cellW, cellH, 0xFF333355);

            // Channel name (first line)
            String label = truncate(ch.getLabel(), cellW - 6);
            graphics.drawString(font, label, cx + 3, cy + 2, color);

            // Source item icon
            ItemStack srcIcon = resolveItemIcon(ch.getLabel());
            // An empty stack means no icon is drawn and the value text is not shifted left.
            if (!srcIcon.isEmpty()) {
                graphics.pose().pushPose();
                graphics.pose().translate(cx + cellW - 14, cy + 1, 0.0F);
                // The 0.625 scale shrinks the 16-pixel item render to 10 pixels, placed inside the
                // cell's top-right corner.
                graphics.pose().scale(0.625f, 0.625f, 1f);
                graphics.renderItem(srcIcon, 0, 0);
                graphics.pose().popPose();
            }

            // Current value (right-aligned, next to name)
            if (store.getSampleCount() > 0) {
                String valStr = store.getMetricType().formatValue(store.getLatestValue());
                int valW = font.width(valStr);
                // The value is right-aligned 3 pixels from the cell edge and moved a further 12
                // pixels left when an icon occupies that corner.
                graphics.drawString(font, valStr, cx + cellW - valW - 3 - (srcIcon.isEmpty() ? 0 : 12), cy + 2, TEXT);

                // Mini sparkline
                float[] data = store.getDataForTimeScale(120);
                if (data.length >= 2) {
                    int sparkY = cy + 14;
                    // The top 14 pixels are reserved for the label row and 4 pixels for the bottom
                    // margin. The chart is skipped when 8 pixels or fewer remain.
                    int sparkH = cellH - 18;
                    if (sparkH > 8) {
                        // Downsample if needed
                        int targetPoints = cellW - 6;
                        // Thins the data to at most one sample per pixel column of the sparkline.
                        if (data.length > targetPoints) data = downsample(data, targetPoints);
                        renderMiniLineChart(graphics, data, cx + 3, sparkY, cellW - 6, sparkH, color);
                    }
                }
            } else {
                graphics.drawCenteredString(font, "--", cx + cellW / 2, cy + cellH / 2 - 4, DIM);
            }
        }

        // If more channels than grid cells, show overflow indicator
        if (count > cols * rows) {
            graphics.drawString(font, "+" + (count - cols * rows) + " more...", graphLeft + 4, graphTop + graphHeight - 12, DIM);
        }
    }

    private void renderMiniLineChart(GuiGraphics graphics, float[] data, int x, int y, int w, int h, int color) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : data) { min = Math.min(min, v); max = Math.max(max, v); }
        float range = max - min;
        float center = (min + max) / 2f;
        // Expand small ranges so noise-level wobble looks flat
        float epsilon = Math.max(Math.abs(center) * 0.05f, 1.0f);
        if (range < epsilon) { range = epsilon; min = center - range / 2f; }

        int n = data.length;
        // The fill keeps the line's RGB with a faint alpha of 0x15.
        int c = color & 0x00FFFFFF | 0x15000000;

        int prevPx = -1, prevPy = -1;
        for (int i = 0; i < n; i++) {
            // The first sample maps to x and the last to x+w-1. This needs n >= 2, which both
            // callers check, to avoid dividing by zero.
            int px = x + (int) ((float) i / (n - 1) * (w - 1));
            // The y axis is flipped so that min lands on the bottom row, y+h-1. With h=20, max
            // maps to y+1. The clamp keeps rounding inside the box.
            int py = y + h - 1 - (int) ((data[i] - min) / range * (h - 2));
            py = Math.max(y, Math.min(y + h - 1, py));

            // Draw line segment to this point
            if (prevPx >= 0) {
                drawThickLine(graphics, prevPx, prevPy, px, py, color, 1);
            }

            // Fill beneath
            graphics.fill(px, py, px + 1, y + h, c);

            prevPx = px;
            prevPy = py;
        }
    }

    private static float[] downsample(float[] src, int targetCount) {
        // Returns the same array, not a copy, when no thinning is needed.
        if (src.length <= targetCount || targetCount < 2) return src;
        float[] out = new float[targetCount];
        float ratio = (float) src.length / targetCount;
        for (int i = 0; i < targetCount; i++) {
            int srcIdx = (int)(i * ratio);
            int srcEnd = (int)((i + 1) * ratio);
            srcEnd = Math.min(srcEnd, src.length);
            // Take the sample in the middle of the range
            out[i] = src[Math.min((srcIdx + srcEnd) / 2, src.length - 1)];
        }
        return out;
    }

    private void renderChannelGraph(GuiGraphics graphics, StatsDisplayPanelBE.DataChannel ch, int color, int mouseX, int mouseY) {
        TimeSeriesStore store = ch.getStore();
        MetricType type = store.getMetricType();

        if (ch.isAlertTriggered()) {
            long t = System.currentTimeMillis() / 50;
            // t advances every 50 ms, and the alpha pulses between 24 and 48. Because |sin|
            // repeats every π, one pulse takes about 31 ticks, or roughly 1.6 seconds.
            int glowAlpha = (int)(24.0 + 24.0 * Math.abs(Math.sin(t * 0.1)));
            int glowColor = (glowAlpha << 24) | 0xFF0000;
            graphics.fill(graphLeft + 1, graphTop + 1,
                graphLeft + graphWidth - 1, graphTop + graphHeight - 1, glowColor);
        }

        // Type label + current value
        String typeLabel = ch.getLabel();
        if (ch.isAlertTriggered()) typeLabel = "\u26a0 " + typeLabel;
        // The label and the current value share one row, 14 pixels above the line where the tab
        // bar ends (panelTop+28+tabBarHeight).
        graphics.drawString(font, typeLabel, graphLeft, panelTop + 28 + tabBarHeight - 14, ch.isAlertTriggered() ? WARN : DIM);
        String currentVal = store.getSampleCount() > 0 ? type.formatValue(store.getLatestValue()) : "--";
        graphics.drawString(font, currentVal, panelLeft + panelWidth - 10 - font.width(currentVal), panelTop + 28 + tabBarHeight - 14, ACCENT);

        // Get filtered data based on time scale
        float[] data = timeScale > 0 ? store.getDataForTimeScale(timeScale) : store.getData();

        // With fewer than two samples this returns early, so no view, pinned overlay or threshold
        // line is drawn.
        if (data.length < 2) {
            graphics.drawCenteredString(font, "Collecting data...", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 4, DIM);
            return;
        }

        // Time scale indicator
        String scaleLabel = timeScale > 0 ? "Window: " + StatsDisplayScreen.this.formatTimeDuration(timeScale) : "Window: All (" + StatsDisplayScreen.this.formatTimeDuration(store.getDurationSeconds()) + ")";
        // With no window set, the label shows how many seconds the store's whole history spans.
        graphics.drawString(font, scaleLabel, panelLeft + panelWidth - font.width(scaleLabel) - 10, panelTop + 28 + tabBarHeight - 2, 0xFF444466);

        switch (viewType) {
            case LINE_CHART:
                renderLineChart(graphics, data, color, ch, mouseX, mouseY);
                // Overlay pinned channels with their own colors
                List<StatsDisplayPanelBE.DataChannel> filteredChannels = getFilteredChannels();
                for (int pinIdx : pinnedChannels) {
                    // Pinned indices are checked against the freshly filtered list, since they may
                    // no longer fit it.
                    if (pinIdx < 0 || pinIdx >= filteredChannels.size() || pinIdx == selectedTab) continue;
                    StatsDisplayPanelBE.DataChannel pinned = filteredChannels.get(pinIdx);
                    float[] pinnedData = timeScale > 0 ? pinned.getStore().getDataForTimeScale(timeScale) : pinned.getStore().getData();
                    if (pinnedData.length >= 2) {
                        // Line overlays use alpha 0x66 and bar overlays 0x55, so the selected
                        // channel stays dominant.
                        int pinColor = CHANNEL_COLORS[pinIdx % CHANNEL_COLORS.length] & 0x00FFFFFF | 0x66000000;
                        renderOverlayLineChart(graphics, pinnedData, pinColor, pinned);
                    }
                }
                // The dual axis is drawn whenever any pin exists, even if every pin was skipped
                // above.
                if (!pinnedChannels.isEmpty()) {
                    renderDualYAxis(graphics, ch, filteredChannels);
                }
                break;
            case BAR_CHART:
                renderBarChart(graphics, data, color, type);
                // Pinned bar overlay
                List<StatsDisplayPanelBE.DataChannel> barPinnedChannels = getFilteredChannels();
                for (int pinIdx : pinnedChannels) {
                    if (pinIdx < 0 || pinIdx >= barPinnedChannels.size() || pinIdx == selectedTab) continue;
                    StatsDisplayPanelBE.DataChannel pinned = barPinnedChannels.get(pinIdx);
                    float[] pinnedData = timeScale > 0 ? pinned.getStore().getDataForTimeScale(timeScale) : pinned.getStore().getData();
                    if (pinnedData.length >= 2) {
                        int pinColor = CHANNEL_COLORS[pinIdx % CHANNEL_COLORS.length] & 0x00FFFFFF | 0x55000000;
                        renderOverlayBarChart(graphics, pinnedData, pinColor);
                    }
                }
                break;
            case GAUGE:
                // Gauge and numeric views read the store directly, so they ignore the windowed
                // data array and any pins.
                renderGauge(graphics, store, color);
                break;
            case NUMERIC:
                renderNumeric(graphics, store, type);
                break;
            default:
                break;
        }

        // Alert threshold line overlay
        if (ch.isAlertEnabled() && (viewType == StatsDisplaySettings.GraphType.LINE_CHART || viewType == StatsDisplaySettings.GraphType.BAR_CHART)) {
            drawAlertThresholdLine(graphics, data, ch);
        }
    }

    /**
     * Nothing is drawn for an empty channel list, and all per-frame easing state is read and
     * written here, so it should be called once per frame.
     */
    private void renderAnalogGaugeGUI(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels.isEmpty()) return;
        StatsDisplaySettings settings = panel.getSettings();

        int count = channels.size();
        int cols = 1;
        int rows = count;
        int bestScore = Integer.MIN_VALUE;
        // Tries 1 to 4 columns and scores each grid, favouring large square-ish cells near a 4:3
        // ratio and penalising extra rows. For 4 channels in 400x300: 1 column scores 368, 2
        // columns 784, 3 columns 582, 4 columns 192, so a 2x2 grid wins.
        for (int candidateCols = 1; candidateCols <= Math.min(count, 4); candidateCols++) {
            int candidateRows = (count + candidateCols - 1) / candidateCols;
            int cellWidthCandidate = Math.max(1, graphWidth / candidateCols);
            int cellHeightCandidate = Math.max(1, graphHeight / candidateRows);
            int absDiff = Math.abs(cellWidthCandidate - cellHeightCandidate * 4 / 3);
            int score = Math.min(cellWidthCandidate, cellHeightCandidate) * 4 + cellWidthCandidate - absDiff - candidateRows * 8;
            if (score > bestScore) {
                bestScore = score;
                cols = candidateCols;
                rows = candidateRows;
            }
        }
        // Five channels on a wide or square area always use 3x2, whatever the score loop chose.
        if (count == 5 && graphWidth >= graphHeight) {
            cols = 3;
            rows = 2;
        }

        // Gap and margin grow with the smaller side but never drop below 5; for 400x300, gap is 5
        // and margin is 6.
        int gap = Math.max(5, Math.min(graphWidth, graphHeight) / 52);
        int margin = Math.max(5, Math.min(graphWidth, graphHeight) / 44);
        int originX = graphLeft + margin;
        int originY = graphTop + margin;
        int innerWidth = Math.max(1, graphWidth - margin * 2);
        int innerHeight = Math.max(1, graphHeight - margin * 2);
        int cellWidth = Math.max(24, (innerWidth - gap * (cols - 1)) / cols);
        int cellHeight = Math.max(32, (innerHeight - gap * (rows - 1)) / rows);
        // Number of cells in the last row; with 5 channels in 3 columns it is 2, and that row is
        // centred below.
        int lastRowCount = count - (rows - 1) * cols;

        // Animated-gauge timing (real time -> framerate independent)
        long nowMs = System.currentTimeMillis();
        // Elapsed time is clamped to 0..0.1 s, so a long pause or a clock jump cannot make the
        // needle leap past its target.
        float dt = Math.max(0f, Math.min(0.1f,
                needleEaseLastMs == 0 ? 0.016f : (nowMs - needleEaseLastMs) / 1000f));
        needleEaseLastMs = nowMs;
        final float NEEDLE_TAU = 0.12f;
        // Exponential smoothing factor with a 0.12 s time constant; at 16 ms per frame it is about
        // 0.125, so the needle closes roughly an eighth of the remaining gap each frame.
        float easeFactor = 1f - (float) Math.exp(-dt / NEEDLE_TAU);
        if (dashOpenMs == 0) dashOpenMs = nowMs;
        float openProgress = Math.min(1f, (nowMs - dashOpenMs) / 900f);

        for (int index = 0; index < channels.size(); index++) {
            StatsDisplayPanelBE.DataChannel channel = channels.get(index);
            TimeSeriesStore store = channel.getStore();
            int col = index % cols;
            int row = index / cols;
            // Shifts a short last row right by half the width of the missing cells. For 2 cells in
            // 3 columns that is half of one cell plus one gap.
            int rowOffset = row == rows - 1 && lastRowCount > 0 && lastRowCount < cols
                    ? (cols - lastRowCount) * (cellWidth + gap) / 2 : 0;
            int cellX = originX + rowOffset + col * (cellWidth + gap);
            int cellY = originY + row * (cellHeight + gap);

            float minT = settings.getAnalogGaugeMin();
            float maxT = settings.getAnalogGaugeMax();
            // Any settings where min is not below max, including equal values or NaN, switch to
            // automatic range.
            if (!(minT < maxT)) {
                // Auto range
                float[] fixedRange = MetricContract.fixedRange(store.getMetricType());
                if (fixedRange != null) {
                    minT = fixedRange[0];
                    maxT = fixedRange[1];
                } else {
                    float min = store.getMin();
                    float max = store.getMax();
                    float range = max - min;
                    // A flat series gets a synthetic range; min and max both 50 gives max(1,
                    // 50*0.1+1) = 6.
                    if (range < 0.001f) range = Math.max(1f, Math.abs(min) * 0.1f + 1f);
                    // Non-negative data starts at zero, and the top gets 10 percent headroom. Data
                    // 20..80 gives 0..86; data -10..10 gives -12..12.
                    minT = store.getMin() >= 0 ? 0f : min - range * 0.1f;
                    maxT = (max) + range * 0.1f;
                }
            }

            float value = store.getLatestValue();
            float totalRange = maxT - minT;
            // Guards the division below against a zero or inverted range by forcing a span of 1.
            if (totalRange < 0.001f) { maxT = minT + 1f; totalRange = 1f; }
            float targetNorm = Math.max(0f, Math.min(1f, (value - minT) / totalRange));

            // Ease the displayed needle toward the target (frame-rate
            // independent exponential smoothing). Snap on first render or
            // when the gap is negligible, so new channels land immediately.
            String channelId = channel.getId();
            Float prevNormObj = needleEase.get(channelId);
            // A channel id not seen before snaps straight to its target, and later frames move
            // toward it by easeFactor.
            float norm = prevNormObj == null ? targetNorm
                    : prevNormObj + (targetNorm - prevNormObj) * easeFactor;
            // Snaps once within 0.0005, so the stored value stops creeping forever on an unchanged
            // reading.
            if (Math.abs(norm - targetNorm) < 0.0005f) norm = targetNorm;
            needleEase.put(channelId, norm);

            // Gauge position used for the needle, the value arc and the peak
            // marker. When the panel opens it sweeps from 0 to full scale
            // (ease-out), then settles onto the live value.
            float displayNorm = norm;
            // In the first 405 ms the dial rises from 0 to full scale with ease-out. Over the
            // remaining 495 ms a smoothstep carries it from full scale down to targetNorm, the raw
            // target rather than the eased value.
            if (openProgress < 1f) {
                if (openProgress < 0.45f) {
                    float q = openProgress / 0.45f;
                    displayNorm = 1f - (1f - q) * (1f - q);
                } else {
                    float q = (openProgress - 0.45f) / 0.55f;
                    displayNorm = 1f + (targetNorm - 1f) * (q * q * (3f - 2f * q));
                }
            }

            // Below 0.68 of the scale the colour blends green to amber, and above it amber to red;
            // a reading at 0.34 passes a blend factor of 0.5 between green and amber.
            int color = channel.isAlertTriggered() ? 0xFFD9594C
                    : targetNorm < 0.68f ? blendColor(0xFF2FB36D, 0xFFE3A43B, targetNorm / 0.68f)
                    : blendColor(0xFFE3A43B, 0xFFD9594C, (targetNorm - 0.68f) / 0.32f);
            // Triggered alerts override the scale colour with a red pulse; the sine period is 1400
            // ms.
            if (channel.isAlertTriggered()) {
                float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 700.0 * Math.PI);
                color = blendColor(0xFFD9594C, 0xFFFF7A6A, pulse);
            }
            graphics.fill(cellX, cellY, cellX + cellWidth, cellY + cellHeight, darken(GRAPH_BG, 0.82f));
            drawGUIBorder(graphics, cellX, cellY, cellWidth, cellHeight, darken(BORDER, 0.90f));
            graphics.fill(cellX + 1, cellY + 1, cellX + cellWidth - 1, cellY + 4, color);

            // The average ribbon needs a cell at least 130 wide and two samples; at exactly 130 it
            // is 53 pixels wide and the label shrinks to make room.
            boolean showAvgRibbon = cellWidth >= 130 && store.getSampleCount() >= 2 && totalRange > 0;
            int avgRibbonWidth = showAvgRibbon ? Math.min(cellWidth / 2 - 12, 70) : 0;
            int labelWidth = showAvgRibbon ? Math.max(8, cellWidth - avgRibbonWidth - 20) : Math.max(8, cellWidth - 12);
            graphics.drawString(font, truncate(channel.getLabel(), labelWidth), cellX + 6, cellY + 7, TEXT);

            if (showAvgRibbon && avgRibbonWidth >= 24) {
                int ribbonX = cellX + cellWidth - 8 - avgRibbonWidth;
                int ribbonY = cellY + 5;
                int ribbonH = 11;
                graphics.fill(ribbonX, ribbonY, ribbonX + avgRibbonWidth, ribbonY + ribbonH, darken(GRAPH_BG, 0.60f));
                drawGUIBorder(graphics, ribbonX, ribbonY, avgRibbonWidth, ribbonH, darken(BORDER, 0.8f));
                int baseY = ribbonY + ribbonH - 1;
                float avgNorm = Math.max(0f, Math.min(1f, (store.getAverage() - minT) / totalRange));
                int avgY = baseY - (int) (avgNorm * (ribbonH - 2));
                // Dotted line every second pixel at the average's height within the ribbon.
                for (int ax = ribbonX + 1; ax < ribbonX + avgRibbonWidth - 1; ax += 2) {
                    graphics.fill(ax, avgY, ax + 1, avgY + 1, 0x553A7A8C);
                }
                float[] miniData = store.getDataWindow(avgRibbonWidth - 2);
                int mn = miniData.length;
                if (mn >= 2) {
                    int prevX = -1, prevY = -1;
                    for (int i = 0; i < mn; i++) {
                        // Spreads the returned samples evenly across the ribbon's inner width, and
                        // clamps each value to the gauge range so the trace stays inside the box.
                        int sx = ribbonX + 1 + (int) ((float) i / (mn - 1) * (avgRibbonWidth - 3));
                        float clamped = Math.max(minT, Math.min(maxT, miniData[i]));
                        int sy = baseY - (int) (((clamped - minT) / totalRange) * (ribbonH - 2));
                        if (prevX >= 0) drawGaugeLine(graphics, prevX, prevY, sx, sy, brighten(color, 1.05f));
                        prevX = sx;
                        prevY = sy;
                    }
                    // Marks the newest sample, the last point plotted, with a small white dot.
                    graphics.fill(prevX - 1, prevY - 1, prevX + 1, prevY + 1, 0xFFFFFFFF);
                }
            }

            // Footer height is a fifth of the cell, clamped to 20..30. For a 150-high cell the
            // footer is 30, the gauge area 90, and the centre sits 71 below the cell top.
            int footerHeight = Math.max(20, Math.min(30, cellHeight / 5));
            int gaugeAreaHeight = Math.max(24, cellHeight - 20 - footerHeight - 10);
            int cx = cellX + cellWidth / 2;
            int cy = cellY + 20 + gaugeAreaHeight / 2 + Math.max(0, gaugeAreaHeight / 14);
            int maxRadius = Math.min((cellWidth - 14) / 2, gaugeAreaHeight / 2);
            int radius = Math.max(14, maxRadius - 1);
            // The dial spans 250 degrees, from 215 (lower left) clockwise through 90 (top) to -35
            // (lower right). The y axis is flipped by subtracting sine, so normalised 0 maps to
            // 215 degrees and 1 to -35 degrees.
            drawArc(graphics, cx + 1, cy + 1, radius + 1, 215f, -35f, darken(GRAPH_BG, 0.52f), 3);
            drawArc(graphics, cx, cy, radius, 215f, -35f, darken(BORDER, 0.55f), 2);
            if (settings.isAnalogShowZones()) {
                float[] semantic = MetricContract.bands(store.getMetricType());
                float yellowThreshold;
                float redThreshold;
                // Zone bands from MetricContract take precedence over the user's thresholds, and
                // red is clamped to be no lower than yellow so the three arcs never overlap
                // backwards.
                if (semantic != null) {
                    yellowThreshold = Math.max(0f, Math.min(1f, semantic[0]));
                    redThreshold = Math.max(yellowThreshold, Math.min(1f, semantic[1]));
                } else {
                    yellowThreshold = Math.max(0f, Math.min(1f, settings.getAnalogZoneYellow()));
                    redThreshold = Math.max(yellowThreshold, Math.min(1f, settings.getAnalogZoneRed()));
                }
                drawArc(graphics, cx, cy, radius, 215f, 215f - 250f * yellowThreshold, darken(0xFF2FB36D, 0.82f), 3);
                drawArc(graphics, cx, cy, radius, 215f - 250f * yellowThreshold, 215f - 250f * redThreshold, darken(0xFFE3A43B, 0.82f), 3);
                drawArc(graphics, cx, cy, radius, 215f - 250f * redThreshold, -35f, darken(0xFFD9594C, 0.84f), 3);
            } else {
                drawArc(graphics, cx, cy, radius, 215f, -35f, ACCENT, 3);
            }

            int innerRadius = Math.max(1, radius - 7);
            float startAngle = 215f;
            float endAngle = 215f - 250f * displayNorm;   // eased open sweep
            // Value arc drawn inside the rim up to the animated position, so it sweeps with the
            // needle.
            drawArc(graphics, cx, cy, innerRadius, startAngle, endAngle, brighten(color, 1.08f), 3);
            drawArcCap(graphics, cx, cy, innerRadius, endAngle, 3, color);
            drawArcCap(graphics, cx, cy, radius, 215f, 3, darken(0xFF2FB36D, 0.92f));
            drawArcCap(graphics, cx, cy, radius, -35f, 3, darken(0xFFD9594C, 0.92f));
            // Nine ticks every 31.25 degrees; even ticks start 9 pixels inside the rim and odd
            // ticks 6, so every other tick is longer.
            for (int tick = 0; tick <= 8; tick++) {
                float ta = 215f - 250f * tick / 8f;
                float rad = (float) Math.toRadians(ta);
                int tx = cx + (int) (Math.cos(rad) * (radius + 1));
                int ty = cy - (int) (Math.sin(rad) * (radius + 1));
                int innerX = cx + (int) (Math.cos(rad) * (radius - (tick % 2 == 0 ? 9 : 6)));
                int innerY = cy - (int) (Math.sin(rad) * (radius - (tick % 2 == 0 ? 9 : 6)));
                drawGaugeLine(graphics, innerX, innerY, tx, ty, DIM);
            }

            // Average marker
            float avgNorm = Math.max(0f, Math.min(1f, (store.getAverage() - minT) / totalRange));
            float avgAngle = 215f - 250f * avgNorm;
            drawArcCap(graphics, cx, cy, radius + 3, avgAngle, 2, darken(GRAPH_BG, 0.50f));
            drawArcCap(graphics, cx, cy, radius + 3, avgAngle, 1, 0xFF5AC8E0);

            // Peak marker — only visible when peak lies beyond what the
            // needle currently shows (during the opening sweep the peak tick
            // appears and disappears as the sweep passes it)
            float maxNorm = Math.max(0f, Math.min(1f, (store.getMax() - minT) / totalRange));
            // The 0.02 margin hides the peak tick when the needle is already at or next to the
            // peak.
            if (maxNorm > displayNorm + 0.02f) {
                float maxAngle = 215f - 250f * maxNorm;
                float maxRad = (float) Math.toRadians(maxAngle);
                int trX = cx + (int) (Math.cos(maxRad) * (radius - 1));
                int trY = cy - (int) (Math.sin(maxRad) * (radius - 1));
                int toX = cx + (int) (Math.cos(maxRad) * (radius + 4));
                int toY = cy - (int) (Math.sin(maxRad) * (radius + 4));
                drawGaugeLine(graphics, trX, trY, toX, toY, 0xFFD9594C);
            }

            float currentRad = (float) Math.toRadians(215f - 250f * displayNorm);
            int needleLength = Math.max(4, radius - 9);
            int counterweight = Math.max(3, radius / 6);
            int nx = cx + (int) (Math.cos(currentRad) * needleLength);
            int ny = cy - (int) (Math.sin(currentRad) * needleLength);
            int cxx = cx - (int) (Math.cos(currentRad) * counterweight);
            int cyy = cy + (int) (Math.sin(currentRad) * counterweight);
            // Layers are drawn in order: a shadow offset by one pixel, the counterweight stub on
            // the opposite side, then the needle, so later fills cover earlier ones.
            drawGaugeLine(graphics, cx + 1, cy + 1, nx + 1, ny + 1, darken(GRAPH_BG, 0.42f));
            drawGaugeLine(graphics, cxx, cyy, cx, cy, darken(color, 0.72f));
            drawGaugeLine(graphics, cx, cy, nx, ny, brighten(color, 1.12f));
            drawGaugeLine(graphics, cx, cy, nx, ny, color);

            graphics.fill(cx - 3, cy - 3, cx + 4, cy + 4, darken(GRAPH_BG, 0.55f));
            graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, darken(BORDER, 0.68f));
            graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, color);

            // Min and max labels sit just under the dial centre but are pushed up if they would
            // run into the footer.
            int labelY = Math.min(cellY + cellHeight - footerHeight - 12, cy + radius / 2 + 2);
            graphics.drawString(font, formatCompactGauge(minT), cellX + 6, labelY, DIM);
            graphics.drawString(font, formatCompactGauge(maxT), cellX + cellWidth - 6 - font.width(formatCompactGauge(maxT)), labelY, DIM);

            int readoutY = cellY + cellHeight - footerHeight - 5;
            graphics.fill(cellX + 6, readoutY, cellX + cellWidth - 6, readoutY + footerHeight, darken(GRAPH_BG, 0.68f));
            drawGUIBorder(graphics, cellX + 6, readoutY, cellWidth - 12, footerHeight, color);
            String valueText = store.getMetricType().formatValue(value);
            graphics.drawCenteredString(font, truncate(valueText, Math.max(8, cellWidth - 30)), cx, readoutY + footerHeight / 2 - 4, color);
            float rate = store.getAvgRateOfChange(8);
            // Trend threshold scales with the range; a 0..100 range needs an average rate above
            // 0.4 to show an up or down arrow instead of the flat one.
            float rateEpsilon = Math.max(0.0001f, totalRange * 0.004f);
            String trend = rate > rateEpsilon ? "↑" : rate < -rateEpsilon ? "↓" : "→";
            int trendColor = rate > rateEpsilon ? 0xFF6FC8E0 : rate < -rateEpsilon ? 0xFFE0A86F : DIM;
            graphics.drawString(font, trend, cellX + 10, readoutY + footerHeight / 2 - 4, trendColor);
            MetricType mt = store.getMetricType();
            // The unit line is shown only for typed metrics and only when the footer reached at
            // least 26 pixels.
            if (mt != MetricType.GENERIC && footerHeight >= 26) {
                graphics.drawCenteredString(font, truncate(mt.getUnit(), Math.max(8, cellWidth - 18)), cx, readoutY + footerHeight - 10, DIM);
            }
        }
    }

    private void drawArc(GuiGraphics graphics, int cx, int cy, int radius,
                         float startDeg, float endDeg, int color, int thickness) {
        // Walks the arc in 2-degree steps, drawing steps+1 squares, so a 250-degree arc gets 126
        // squares. If the span is not a multiple of 2 the last square falls short of endDeg.
        float step = startDeg > endDeg ? -2f : 2f;
        int steps = (int) (Math.abs(startDeg - endDeg) / 2f);
        float deg = startDeg;
        for (int k = 0; k <= steps; k++) {
            float rad = (float) Math.toRadians(deg);
            int x = cx + (int) (Math.cos(rad) * radius);
            int y = cy - (int) (Math.sin(rad) * radius);
            // Integer halving makes thickness 2 and 3 both produce 3-pixel squares centred on the
            // point.
            graphics.fill(x - thickness / 2, y - thickness / 2, x + thickness / 2 + 1, y + thickness / 2 + 1, color);
            deg += step;
        }
    }

    private void drawArcCap(GuiGraphics graphics, int cx, int cy, int radius, float deg, int size, int color) {
        float rad = (float) Math.toRadians(deg);
        int x = cx + (int) (Math.cos(rad) * radius);
        int y = cy - (int) (Math.sin(rad) * radius);
        // Square of side 2*size+1 centred on the point at that angle and radius.
        graphics.fill(x - size, y - size, x + size + 1, y + size + 1, color);
    }

    private void drawGaugeLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        // Steps along the longer axis so the line has no gaps. From (0,0) to (3,1) it plots (0,0),
        // (1,0), (2,0), (3,1), because the int cast truncates.
        float len = Math.max(Math.abs(dx), Math.abs(dy));
        // Zero-length lines still draw a single pixel.
        if (len < 1) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }
        for (int step = 0; step <= (int) len; step++) {
            int px = x0 + (int) (dx * step / len);
            int py = y0 + (int) (dy * step / len);
            graphics.fill(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Keeps axis labels short: 1500 becomes "1.5k", 12.6 becomes "13", 2.345 becomes "2.3" and
     * 0.123 becomes "0.12".
     */
    private String formatCompactGauge(float value) {
        if (Math.abs(value) >= 1_000_000) return String.format("%.1fM", value / 1_000_000);
        if (Math.abs(value) >= 1_000) return String.format("%.1fk", value / 1_000);
        if (Math.abs(value) >= 10) return String.format("%.0f", value);
        if (Math.abs(value) >= 1) return String.format("%.1f", value);
        return String.format("%.2f", value);
    }

    /**
     * Lays out a left column (big grade, score, description, history summary) and a right column
     * (one bar per dimension, then a sparkline), followed by a footer with the guide link.
     */
    private void renderEfficiencyGUI(GuiGraphics g) {
        EfficiencyScore score = panel.getLatestEfficiencyScore();
        GradeHistory gradeHist = panel.getGradeHistory();
        int gl = graphLeft;
        int gt = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        // A missing score and a "?" grade both mean nothing has been measured yet, so a
        // requirements placeholder is drawn and the method returns early.
        if (score == null || "?".equals(score.grade())) {
            g.drawCenteredString(font, "§lNetwork Health", gl + gw / 2, gt + 4, ACCENT);
            g.fill(gl + 20, gt + 20, gl + gw - 20, gt + gh - 20, 0xFF111125);
            drawGUIBorder(g, gl + 20, gt + 20, gw - 40, gh - 40, 0xFF2A2A44);

            g.drawCenteredString(font, "Awaiting network data...", gl + gw / 2,
                    gt + gh / 2 - 20, DIM);
            g.drawCenteredString(font, "§7Requirements:", gl + gw / 2,
                    gt + gh / 2, 0xFF6662A0);
            g.drawCenteredString(font, "§7• Link a Stressometer and pick Stats Link output", gl + gw / 2,
                    gt + gh / 2 + 14, 0xFF555577);
            g.drawCenteredString(font, "§7• Give it a short warmup to learn the load", gl + gw / 2,
                    gt + gh / 2 + 26, 0xFF555577);
            g.drawCenteredString(font, "§7• Health keeps updating in the background once live", gl + gw / 2,
                    gt + gh / 2 + 38, 0xFF555577);
            return;
        }

        // Left column takes 32% of the width; e.g. gw 320 gives leftW 102, bars starting at gl+110
        // and a right column 206 px wide.
        int leftW = (int) (gw * 0.32f);
        int rightBarX = gl + leftW + 8;
        int rightBarW = gw - leftW - 12;
        int gradeColor = score.gradeColor();
        String grade = score.grade();

        // Translating before scaling makes (0,0) the column centre, so the 4x grade letter is
        // centred there; popPose restores the transform for later text.
        g.pose().pushPose();
        g.pose().translate(gl + leftW / 2f, gt + 10, 0);
        g.pose().scale(4f, 4f, 1f);
        g.drawCenteredString(font, grade, 0, 0, gradeColor);
        g.pose().popPose();

        String scoreText = String.format("%.1f / 100", score.compositeScore());
        g.drawCenteredString(font, scoreText, gl + leftW / 2, gt + 52, TEXT);

        String desc = getGradeDescription(score.grade());
        g.drawCenteredString(font, "§7" + desc, gl + leftW / 2, gt + 66, DIM);

        // Both history lines are optional: the change line needs non-null session text, and the
        // best/worst line needs a best grade; the second slot shows getCurrentGrade(), or "," when
        // that is null.
        if (gradeHist != null) {
            String changeText = gradeHist.getSessionChangeText();
            if (changeText != null) {
                boolean improved = gradeHist.hasImproved();
                int changeColor = improved ? 0xFF44FF88 : 0xFFFF6644;
                String prefix = improved ? "▲ " : "▼ ";
                g.drawCenteredString(font, prefix + changeText, gl + leftW / 2, gt + 80, changeColor);
            }
            if (gradeHist.getBestGrade() != null) {
                String histText = "§7Best: §a" + gradeHist.getBestGrade() +
                        "§7  Worst: §c" + (gradeHist.getCurrentGrade() != null ?
                        gradeHist.getCurrentGrade() : ",");
                g.drawCenteredString(font, histText, gl + leftW / 2, gt + 94, DIM);
            }
        }

        g.drawString(font, "§lHealth Breakdown", rightBarX, gt + 2, ACCENT);

        // Warmup takes priority over partial observability; e.g. warmup 0.4 renders "warming up
        // 40%", and the partial notice appears only after warmup ends.
        String notice = "";
        if (score.isWarmingUp()) {
            notice = String.format("§8warming up %.0f%%", score.warmup() * 100f);
        } else if (score.isPartial()) {
            notice = String.format("§8%.0f%% of model measured", score.observability() * 100f);
        }
        if (!notice.isEmpty()) {
            int titleW = font.width("Health Breakdown");
            g.drawString(font, notice, rightBarX + titleW + 8, gt + 2, 0xFF808080);
        }

        EfficiencyDimension[] dims = EfficiencyDimension.values();
        int barStartY = gt + 16;
        // Rows share the space below the title and are capped at 28 px; e.g. gh 200 with 5
        // dimensions gives 160/5 = 32, capped to 28.
        int barHeight = Math.min(28, (gh - 40) / dims.length);
        // The bar begins 80 px into the column for the label, and the remaining 10 px plus
        // overflow hold the percentage drawn after the bar.
        int barWidth = rightBarW - 90;

        for (int i = 0; i < dims.length; i++) {
            EfficiencyDimension dim = dims[i];
            float pct = score.getDimensionPercent(dim);
            boolean known = score.isKnown(dim);
            int barY = barStartY + i * barHeight;

            String label = dim.getDisplayName();
            String weightStr = String.format("(%.0f%%)", dim.getWeight() * 100);
            g.drawString(font, label, rightBarX, barY + 1, known ? TEXT : DIM);
            g.drawString(font, weightStr, rightBarX + font.width(label) + 3, barY + 1, DIM);

            int barX = rightBarX + 80;
            g.fill(barX, barY, barX + barWidth, barY + 12, 0xFF1A1A2E);
            drawGUIBorder(g, barX, barY, barWidth, 12, 0xFF2A2A44);

            // Unknown dimensions keep the empty framed bar and a "no data" tag instead of a fill
            // or percentage.
            if (!known) {
                g.drawString(font, "§8no data", barX + 4, barY + 1, 0xFF808080);
            } else {
                // Fill width is proportional; e.g. barWidth 116 at 45% gives (int)52.2 = 52 px.
                int fillW = (int) (barWidth * pct / 100f);
                int barColor = dim.getBarColor();
                // Weak dimensions below 30% get their bar colour mixed halfway toward dark grey.
                if (pct < 30f) barColor = blendColor(barColor, 0xFF444444, 0.5f);
                g.fill(barX, barY, barX + fillW, barY + 12, barColor);

                String pctLabel = String.format("%.0f%%", pct);
                // Green from 80%, yellow from 50%, orange-red below that.
                int labelColor = pct >= 80f ? 0xFF44FF88 : pct >= 50f ? 0xFFFFCC00 : 0xFFFF6644;
                g.drawString(font, pctLabel, barX + barWidth + 4, barY + 1, labelColor);
            }
        }

        int breakdownEndY = barStartY + dims.length * barHeight;

        int histY = breakdownEndY + 4;
        // Height left under the bars, floored at 20 so the chart still has room when the bars fill
        // the pane.
        int histH = Math.max(20, gt + gh - histY - 4);

        if (gradeHist != null && histH > 15) {
            // Requested sample count is the pane width minus 20, capped at 200.
            int sparkWidth = Math.min(gw - 20, 200);
            float[] sparkData = gradeHist.getSparklineData(sparkWidth);

            // At least two samples are needed to draw a single segment.
            if (sparkData != null && sparkData.length > 1) {
                g.drawString(font, "§7Health History:", rightBarX, histY, DIM);

                int graphY = histY + 12;
                int graphH2 = Math.min(histH - 14, 30);

                g.fill(rightBarX, graphY, rightBarX + rightBarW, graphY + graphH2, 0xFF0D0D20);
                drawGUIBorder(g, rightBarX, graphY, rightBarW, graphH2, 0xFF2A2A44);

                // The scan finds the observed range so the chart stretches to fit the data rather
                // than a fixed 0–100 scale.
                float minVal = Float.MAX_VALUE, maxVal = -Float.MAX_VALUE;
                for (float v : sparkData) {
                    minVal = Math.min(minVal, v);
                    maxVal = Math.max(maxVal, v);
                }
                // Widen a flat history so the line sits mid-chart instead of dividing by ~0
                if (maxVal - minVal < 1f) {
                    minVal -= 5;
                    maxVal += 5;
                }

                // Samples are spread evenly across the width and inverted vertically; e.g. 5
                // samples over 200 px land at x offsets 0,50,100,150,200, with minVal on the
                // bottom edge and maxVal on the top.
                for (int i = 1; i < sparkData.length; i++) {
                    int px1 = (int) (rightBarX + (float) (i - 1) / (sparkData.length - 1) * rightBarW);
                    int py1 = (int) (graphY + graphH2 -
                            (sparkData[i - 1] - minVal) / (maxVal - minVal) * graphH2);
                    int px2 = (int) (rightBarX + (float) i / (sparkData.length - 1) * rightBarW);
                    int py2 = (int) (graphY + graphH2 -
                            (sparkData[i] - minVal) / (maxVal - minVal) * graphH2);

                    drawGaugeLine(g, px1, py1, px2, py2, ACCENT);
                }
            }
        }

        // The footer sits at a fixed 110 px below the top and is skipped if its first two lines
        // would cross the pane bottom.
        int subY2 = gt + 110;
        if (subY2 + 14 < gt + gh) {
            g.drawString(font, "§7Built from load, margin, smoothness, and uptime.", gl + 4, subY2, 0xFF555577);
            g.drawString(font, "§7Healthy networks can run hard without flirting with overstress.", gl + 4, subY2 + 10, 0xFF555577);

            String linkText = "[ ℹ Health Guide ]";
            int linkW = font.width(linkText);
            int linkX = gl + 4;
            int linkY = subY2 + 24;
            g.drawString(font, "§e§n" + linkText, linkX, linkY, 0xFFFFCC00);
            // The stored bounds match the drawn link text so a click can be tested against them.
            effFormulasBtnX = linkX;
            effFormulasBtnY = linkY;
            effFormulasBtnW = linkW;
            effFormulasBtnH = 10;
        }
    }

    /**
     * Turns a grade into its phrase through GradeScale.
     */
    private String getGradeDescription(String grade) {
        return GradeScale.phraseFor(grade);
    }

    /**
     * Linear mix of each ARGB channel: t=0 returns c1 and t=1 returns c2; e.g. red channels 0x88
     * and 0x44 at t=0.5 give 68+34 = 102 = 0x66.
     */
    private int blendColor(int c1, int c2, float t) {
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        return ((int) (a1 * (1 - t) + a2 * t)) << 24 |
                ((int) (r1 * (1 - t) + r2 * t)) << 16 |
                ((int) (g1 * (1 - t) + g2 * t)) << 8 |
                ((int) (b1 * (1 - t) + b2 * t));
    }

    /**
     * One-pixel outline lying inside x..x+w-1 and y..y+h-1, drawn as top, bottom, left and right
     * strips.
     */
    private void drawGUIBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Draws a header with counts and load, a framed graph view with edges, moving pulses and
     * coloured nodes, then the expand link and a summary line.
     */
    private void renderTopologyGUI(GuiGraphics g) {
        Object graphObj = panel.getCachedNetworkGraph();
        int gl = graphLeft;
        int gt = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        g.drawString(font, "§lNetwork Topology", gl + 4, gt + 4, ACCENT);

        // The cached graph is held as Object; a null value, another type or an empty graph all
        // show the requirements placeholder.
        if (!(graphObj instanceof NetworkGraph graph) || graph.isEmpty()) {
            g.fill(gl + 20, gt + 20, gl + gw - 20, gt + gh - 20, 0xFF111125);
            drawGUIBorder(g, gl + 20, gt + 20, gw - 40, gh - 40, 0xFF2A2A44);
            g.drawCenteredString(font, "No kinetic network detected", gl + gw / 2, gt + gh / 2 - 24, DIM);
            g.drawCenteredString(font, "§7Requirements:", gl + gw / 2, gt + gh / 2 - 8, 0xFF6662A0);
            g.drawCenteredString(font, "§7• Link a Stressometer/Speedometer with Stats Link", gl + gw / 2, gt + gh / 2 + 6, 0xFF555577);
            g.drawCenteredString(font, "§7• Nearby fallback scanning still works without a link", gl + gw / 2, gt + gh / 2 + 18, 0xFF555577);
            g.drawCenteredString(font, "§7• Raise Max Nodes if very large factories truncate", gl + gw / 2, gt + gh / 2 + 30, 0xFF555577);
            return;
        }

        int nodeCount = graph.getNodes().size();
        int edgeCount = graph.getEdges().size();
        boolean measuredCapacity = graph.hasMeasuredCapacity();
        // Load is shown only when capacity was measured; e.g. 750/1000 SU gives 0.75, drawn orange
        // (above 0.7 but not above 0.9).
        float loadRatio = measuredCapacity ? graph.getTotalStress() / graph.getTotalCapacity() : 0f;
        int loadColor = measuredCapacity ?
                (loadRatio > 0.9f ? 0xFFFF4444 :
                 loadRatio > 0.7f ? 0xFFFFAA22 : 0xFF44FF88) : WARN;

        int infoY = gt + 18;
        g.drawString(font, String.format("§7Nodes: §f%d", nodeCount), gl + 4, infoY, TEXT);
        g.drawString(font, String.format("§7Edges: §f%d", edgeCount), gl + 80, infoY, TEXT);
        g.drawString(font, String.format("§7Load: "), gl + 150, infoY, TEXT);
        g.drawString(font, measuredCapacity ? String.format("%.0f%%", loadRatio * 100) : "?", gl + 177, infoY, loadColor);

        // Only one status tag fits: truncation outranks overstress, which outranks the
        // unmeasured-capacity notes.
        if (graph.isTruncated()) {
            g.drawString(font, "§6Truncated @" + nodeCount, gl + 210, infoY, WARN);
        } else if (graph.isOverStressed()) {
            g.drawString(font, "§c§lOVERSTRESSED", gl + 210, infoY, 0xFFFF4444);
        } else if (!measuredCapacity) {
            g.drawString(font, graph.hasExplicitSource() ? "§6Cap unknown" : "§6Root inferred", gl + 210, infoY, WARN);
        }

        int topoY = infoY + 16;
        // 58 px are held back for the header rows above the box and for the link and summary lines
        // below it.
        int topoH = gh - 58;
        int topoW = gw - 8;
        int topoX = gl + 4;
        int topoBoxY = topoY;

        g.fill(topoX, topoBoxY, topoX + topoW, topoBoxY + topoH, 0xFF0D0D20);
        drawGUIBorder(g, topoX, topoBoxY, topoW, topoH, 0xFF2A2A44);

        Map<BlockPos, TopologyNode> nodes = graph.getNodes();

        // Project the normalized layout positions into the pane, inset by 8px on each side.
        TopologyFlowLayout.LayoutResult layout = TopologyFlowLayout.layout(graph);
        Map<BlockPos, int[]> drawPos = new HashMap<>();
        for (var entry : layout.getPositions().entrySet()) {
            float[] uv = entry.getValue();
            // Each normalized coordinate is scaled to the box minus its 8 px margins; e.g. u 0.5
            // with topoW 300 gives topoX+8+142. Math.max keeps the scale at least 1 in very small
            // panes.
            int sx = topoX + 8 + (int) (uv[0] * Math.max(1, topoW - 16));
            int sy = topoBoxY + 8 + (int) (uv[1] * Math.max(1, topoH - 16));
            drawPos.put(entry.getKey(), new int[]{sx, sy});
        }

        for (TopologyEdge edge : graph.getEdges()) {
            int[] from = drawPos.get(edge.getFrom());
            int[] to = drawPos.get(edge.getTo());
            // Edges whose endpoints got no layout position are skipped rather than drawn to an
            // undefined point.
            if (from == null || to == null) {
                continue;
            }
            // Primary edges are amber when the speed ratio's magnitude differs from 1 and blue
            // otherwise; all other edges are translucent grey.
            int edgeColor = layout.isPrimaryEdge(edge)
                    ? (Math.abs(edge.getSpeedRatio()) != 1f ? 0xFF886622 : 0xFF334466)
                    : 0x66778896;
            drawGaugeLine(g, from[0], from[1], to[0], to[1], edgeColor);
        }

        // Two pulses travel along each primary edge, half a cycle apart.
        float pulsePhase = (System.currentTimeMillis() % 1400L) / 1400f;
        for (TopologyEdge edge : graph.getEdges()) {
            if (!layout.isPrimaryEdge(edge)) {
                continue;
            }
            int[] from = drawPos.get(edge.getFrom());
            int[] to = drawPos.get(edge.getTo());
            if (from == null || to == null) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                float phase = pulsePhase + (i * 0.5f);
                if (phase >= 1f) phase -= 1f;
                int px = from[0] + (int) ((to[0] - from[0]) * phase);
                int py = from[1] + (int) ((to[1] - from[1]) * phase);
                // A 3x3 translucent halo with a brighter 1 px core at the pulse point.
                g.fill(px - 1, py - 1, px + 2, py + 2, 0xCC8FE3FF);
                g.fill(px, py, px + 1, py + 1, 0xFFEAF7FF);
            }
        }

        for (var entry : nodes.entrySet()) {
            TopologyNode node = entry.getValue();
            int[] pos = drawPos.get(entry.getKey());
            if (pos == null) {
                continue;
            }

            // Colour priority: overstress, then source, then inferred or primary root, then
            // observer-like, then transfer organ, then everything else.
            int color;
            if (node.isOverStressed()) {
                color = 0xFFFF4444;
            } else if (node.isSource()) {
                color = 0xFF44FF88;
            } else if (node.isInferredRoot() || layout.isPrimaryRoot(entry.getKey())) {
                color = WARN;
            } else if (node.getType().isObserverLike()) {
                color = 0xFF66CCFF;
            } else if (node.getType().isTransferOrgan()) {
                // Gearbox, gearshift and speed controller transfer organs are bronze, and the
                // other transfer organs are grey.
                color = node.getType() == NodeType.GEARBOX || node.getType() == NodeType.GEARSHIFT
                        || node.getType() == NodeType.SPEED_CONTROLLER ? 0xFFBB8844 : 0xFF888888;
            } else {
                color = 0xFF4488FF;
            }

            // Nodes with an icon size of 7 or more get an 8 px square, the rest 6 px.
            int size = node.getType().getIconSize() >= 7 ? 4 : 3;
            g.fill(pos[0] - size, pos[1] - size, pos[0] + size, pos[1] + size, color);

            if (node.isOverStressed()) {
                long time = System.currentTimeMillis();
                // Sine with a 1000 ms period; alpha runs from 0x40 to 0xE0 and is placed above the
                // fixed reddish RGB.
                float pulse = 0.5f + 0.5f * (float) Math.sin(time / 500.0 * Math.PI);
                int glowAlpha = (int) (0x40 + (pulse * 0xA0));
                int glowColor = glowAlpha << 24 | 0xD9594C;

                int gSize = size + 2;
                // A hollow one-pixel ring two pixels outside the node square, drawn as four strips
                // like drawGUIBorder.
                g.fill(pos[0] - gSize, pos[1] - gSize, pos[0] + gSize, pos[1] - gSize + 1, glowColor);
                g.fill(pos[0] - gSize, pos[1] + gSize - 1, pos[0] + gSize, pos[1] + gSize, glowColor);
                g.fill(pos[0] - gSize, pos[1] - gSize, pos[0] - gSize + 1, pos[1] + gSize, glowColor);
                g.fill(pos[0] + gSize - 1, pos[1] - gSize, pos[0] + gSize, pos[1] + gSize, glowColor);
            }
        }

        int expandY = topoBoxY + topoH + 4;
        String expandText = "[ Click here for full interactive view ]";
        int expandW = font.width(expandText);
        // Left edge computed to match the centred draw below, so the stored hit box covers the
        // visible text.
        int expandX = gl + gw / 2 - expandW / 2;

        g.drawCenteredString(font, "§e§n" + expandText, gl + gw / 2, expandY, 0xFFFFCC00);
        topologyExpandBtnX = expandX;
        topologyExpandBtnY = expandY;
        topologyExpandBtnW = expandW;
        topologyExpandBtnH = 10;

        int statsY = expandY + 14;
        // The summary line is drawn only if it ends above the pane bottom; every node that is not
        // source-like is counted as a consumer.
        if (statsY + 10 < gt + gh) {
            int srcCount = 0, conCount = 0;
            float totalCap = graph.getTotalCapacity();
            float totalStress = graph.getTotalStress();

            for (TopologyNode n : nodes.values()) {
                if (n.isSourceLike()) {
                    srcCount++;
                } else {
                    conCount++;
                }
            }

            // With measured capacity it shows stress/capacity; otherwise it shows which unknown
            // applies and the stress alone.
            if (graph.hasMeasuredCapacity()) {
                g.drawCenteredString(font, String.format("§a%d sources §7| §b%d consumers §7| §f%.0f/%.0f SU",
                                srcCount, conCount, totalStress, totalCap),
                        gl + gw / 2, statsY, DIM);
            } else {
                g.drawCenteredString(font, String.format("§a%d sources §7| §6%s §7| §f%.0f SU",
                                srcCount, graph.hasExplicitSource() ? "capacity unknown" : "root inferred", totalStress),
                        gl + gw / 2, statsY, DIM);
            }
        }
    }

    /**
     * Expects a non-empty sample array, since the band and glow steps read `samples[n - 1]`.
     */
    private void renderLineChart(GuiGraphics g, float[] samples, int color,
                                 StatsDisplayPanelBE.DataChannel ch, int mx, int my) {

        int n = samples.length;
        ChartRange optimizedRange = buildChartRange(samples, true);

        String key = ch.getId();
        long nowMillis = System.currentTimeMillis();
        // Real frame delta (clamped) so the ease is framerate-independent.
        float dtSec = Math.max(0F, Math.min(0.1F, lineTraceLastMs == 0L ? 0.016F
            : (nowMillis - lineTraceLastMs) / 1000F));
        lineTraceLastMs = nowMillis;
        // Exponential ease factor for this frame.
        float kEase = 1.0F - (float) Math.exp(-dtSec / 0.18F);

        float[] ease = lineRangeEase.get(key);
        // Clearing the map keeps at most one entry, so switching back to an earlier channel starts
        // fresh rather than reusing a stale range.
        if (ease == null || !key.equals(lineTraceKey)) {
            // New channel: reset the eased range and the draw-on sweep.
            ease = new float[]{optimizedRange.min, optimizedRange.max};
            lineRangeEase.clear();
            lineRangeEase.put(key, ease);
            lineTraceKey = key;
            lineTraceOpenMs = nowMillis;
        } else {
            ease[0] += (optimizedRange.min - ease[0]) * kEase;
            ease[1] += (optimizedRange.max - ease[1]) * kEase;
        }
        float min = ease[0];
        float max = ease[1];
        // Floor on the span keeps the pixel mappings below from dividing by zero when min equals
        // max.
        float range = Math.max(0.0001F, max - min);
        int left = this.graphLeft + 1;
        int top = this.graphTop + 1;
        // Minimum of 2 matches the size `bakeLineTrace` refuses below.
        int lw = Math.max(2, this.graphWidth - 2);
        int lh = Math.max(2, this.graphHeight - 2);

        // Threshold lines are placed against the eased min and range, so they move with the trace.
        if (panel.getSourceType().equals("Stockpile Switch")) {
            drawThresholdLines(g, min, range, ch);
        }

        float sum = 0.0F;
        for (int i = 0; i < n; i++) sum += samples[i];
        float avg = sum / n;
        // Average is shown only when strictly inside the eased range; NaN skips the label and
        // still enters the bake signature as NaN bits.
        float avgV = (avg > min && avg < max) ? avg : Float.NaN;

        MetricType mt = ch.getStore().getMetricType();
        float[] fixedRange = MetricContract.fixedRange(mt);
        float[] bands = MetricContract.bands(mt);
        float lowBand = Float.NaN;
        float highBand = Float.NaN;
        int trace = color;
        if (fixedRange != null && bands != null) {
            // Bands are fractions of the metric's fixed range. With fixedRange [0, 100] and bands
            // [0.6, 0.85], lowV = 60 and highV = 85. A latest sample of 90 gives 0xD9594C, 70
            // gives 0xE3A43B, and 50 gives 0x3FB36D.
            float lowV = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[0];
            float highV = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[1];
            lowBand = (lowV > min && lowV < max) ? lowV : Float.NaN;
            highBand = (highV > min && highV < max) ? highV : Float.NaN;
            // Trace color by band of the latest sample: high, low, or below both.
            float cur = samples[n - 1];
            trace = cur >= highV ? 0xD9594C : cur >= lowV ? 0xE3A43B : 0x3FB36D;
        }

        // Bake the static trace into one texture and draw it as a single quad;
        // it is re-baked only when its inputs change.
        float openT = Math.min(1.0F, (nowMillis - lineTraceOpenMs) / 450.0F);
        ResourceLocation tex = bakeLineTrace(samples, lw, lh, min, max, color, trace,
            openT, avgV, lowBand, highBand);
        if (tex != null) {
            // Texture is exactly lw × lh, so it is blitted 1:1 with no scaling.
            g.blit(tex, left, top, 0.0F, 0.0F, lw, lh, lw, lh);
        }
        if (!Float.isNaN(avgV)) {
            // Maps min to the bottom row and max to the top row. With min 0, max 100, lh 51 and
            // avg 25, y = top + round(0.75 × 50) = top + 38, and the label sits 9 px above it.
            int avgYPx = top + Math.round((1.0F - (avgV - min) / range) * (lh - 1));
            g.drawString(this.font, "avg", left + 1, avgYPx - 9, 0xAAA0C4D4);
        }

        if (openT >= 0.999F && ClientGraphPrefs.signalGlow()) {
            // Pulse swings 0 to 1 with a period of about 2.64 s. Core alpha runs 48 to 112; the
            // outer 7×7 square uses half that alpha around a 5×5 core.
            float pulse = 0.5F + 0.5F * (float) Math.sin(nowMillis / 420.0);
            // Pulsing halo on the latest sample.
            int xCur = left + lw - 1;
            float cNow = Math.max(min, Math.min(max, samples[n - 1]));
            int yCur = top + Math.round((1.0F - (cNow - min) / range) * (lh - 1));
            int halo = trace & 0x00FFFFFF;
            int coreA = (int) (48.0F + 64.0F * pulse);
            g.fill(xCur - 3, yCur - 3, xCur + 4, yCur + 4, (coreA / 2 << 24) | halo);
            g.fill(xCur - 2, yCur - 2, xCur + 3, yCur + 3, (coreA << 24) | halo);
        }

        // Reset every frame so the crosshair disappears once the cursor leaves.
        this.hoverDataIndex = -1;

        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // Samples spread evenly from left to left + lw − 1, the same columns the bake and the
            // halo use.
            int px = left + (int)((float)i / (n - 1) * (lw - 1));
            float cl = Math.max(min, Math.min(max, samples[i]));
            int py = top + Math.round((1.0F - (cl - min) / range) * (lh - 1));
            // Picks the nearest point by Manhattan distance under 20 px, only while the cursor is
            // inside the frame; the strict `<` keeps the earlier index on ties.
            int d = Math.abs(mx - px) + Math.abs(my - py);

            if (d < bestD && d < 20 && mx >= this.graphLeft && mx <= this.graphLeft + this.graphWidth
                && my >= this.graphTop && my <= this.graphTop + this.graphHeight) {
                bestD = d;
                this.hoverDataIndex = i;
                this.hoverValue = samples[i];
                this.hoverLabel = ch.getStore().getMetricType().formatValue(samples[i]);
            }
        }

        // Five labels from max at i = 0 down to min at i = 4, right-aligned 3 px left of the
        // frame.
        for (int i = 0; i <= 4; i++) {
            float val = min + range * (1.0F - (float) i / 4.0F);
            int yp = top + (lh - 1) * i / 4;
            String lbl = formatYAxis(val, range);
            g.drawString(this.font, lbl, this.graphLeft - this.font.width(lbl) - 3, yp - 4, this.DIM);
        }

        if (optimizedRange.autoZoomed) {
            g.drawString(this.font, "⚡ Auto-zoom", this.graphLeft + this.graphWidth - this.font.width("⚡ Auto-zoom") - 2, this.graphTop + 3, 0xFFFFAA33);
        }

        if (this.hoverDataIndex >= 0) {
            int hx = left + (int)((float)this.hoverDataIndex / (n - 1) * (lw - 1));
            float hc = Math.max(min, Math.min(max, this.hoverValue));
            int hy = top + Math.round((1.0F - (hc - min) / range) * (lh - 1));
            // Crosshair lines are drawn first, then a white 9×9 marker with a 7×7 square in the
            // channel color.
            vline(g, hx, this.graphTop + 1, this.graphTop + this.graphHeight - 1, 0x66FFFFFF);
            hline(g, this.graphLeft + 1, this.graphLeft + this.graphWidth - 1, hy, 0x66FFFFFF);
            g.fill(hx - 4, hy - 4, hx + 5, hy + 5, 0xFFFFFFFF);
            g.fill(hx - 3, hy - 3, hx + 4, hy + 4, color);
        }
    }

    /** Bake the line graph's static trace into {@link #lineTraceImg} and upload into
     * the dynamic texture. Returns its id, or null when the area is too small or the
     * image can't be allocated. Cache on a content signature covering the samples
     * and every visual input, so unchanged frames skip the bake and upload. */
    private ResourceLocation bakeLineTrace(float[] samples, int lw, int lh, float min, float max,
                                           int color, int trace, float openT, float avgV,
                                           float lowBand, float highBand) {
        if (lw < 2 || lh < 2) return null;
        // Reallocates only on first use or a size change; disposal first releases the previous
        // registration.
        if (lineTraceTex == null || lineTraceTexW != lw || lineTraceTexH != lh) {
            disposeLineTrace();
            try {
                lineTraceImg = new NativeImage(NativeImage.Format.RGBA, lw, lh, true);
                lineTraceTex = new DynamicTexture(lineTraceImg);
                lineTraceTex.setFilter(false, false);
                lineTraceTexId = ResourceLocation.fromNamespaceAndPath("create_stats", "signal_trace_gui");
                Minecraft.getInstance().getTextureManager().register(lineTraceTexId, lineTraceTex);
                lineTraceTexW = lw;
                lineTraceTexH = lh;
                // A fresh image holds no trace, so the signature is forced to mismatch.
                lineTraceSig = Long.MIN_VALUE;
            } catch (Throwable t) {
                disposeLineTrace();
                return null;
            }
        }
        boolean glow = ClientGraphPrefs.signalGlow();
        // 64-bit FNV-1a offset basis. Progress is quantized to 48 steps, so the 450 ms sweep
        // causes at most 49 distinct bakes rather than one per frame.
        long sig = 1469598103934665603L;
        sig = fnv(sig, glow ? 1 : 0);
        sig = fnv(sig, Float.floatToIntBits(min));
        sig = fnv(sig, Float.floatToIntBits(max));
        sig = fnv(sig, color);
        sig = fnv(sig, trace);
        sig = fnv(sig, Math.round(openT * 48.0F));
        sig = fnv(sig, samples.length);
        sig = fnv(sig, Float.floatToIntBits(avgV));
        sig = fnv(sig, Float.floatToIntBits(lowBand));
        sig = fnv(sig, Float.floatToIntBits(highBand));
        for (float s : samples) sig = fnv(sig, Float.floatToIntBits(s));

        // Equal signatures mean the uploaded texture already shows these inputs, so both the bake
        // and the upload are skipped.
        if (sig != lineTraceSig && lineTraceImg != null && lineTraceTex != null) {
            // Fixed alphas give light and dark variants of the grid and accent colors regardless
            // of the theme's own alpha.
            int gridLight = (this.GRID & 0x00FFFFFF) | 0x30000000;
            int gridDark = (this.GRID & 0x00FFFFFF) | 0x80000000;
            int baseLight = (this.ACCENT & 0x00FFFFFF) | 0x66000000;
            int baseDark = (this.ACCENT & 0x00FFFFFF) | 0x99000000;
            SignalTraceRenderer.bakeTrace(lineTraceImg, samples, min, max,
                color, trace, color, openT, glow, gridLight, gridDark, baseLight, baseDark,
                avgV, 0x99A0C4D4, lowBand, 0x66E3A43B, highBand, 0x66D9594C);
            lineTraceTex.upload();
            lineTraceSig = sig;
        }
        return lineTraceTexId;
    }

    /**
     * One FNV-1a step per 32-bit value; masking to unsigned stops negative ints from
     * sign-extending into the high bits.
     */
    private static long fnv(long h, int v) {
        return (h ^ (v & 0xFFFFFFFFL)) * 1099511628211L;
    }

    /**
     * Safe to call repeatedly; resetting size and signature makes the next bake allocate and draw
     * from scratch.
     */
    private void disposeLineTrace() {
        if (lineTraceTexId != null) {
            try { Minecraft.getInstance().getTextureManager().release(lineTraceTexId); } catch (Throwable ignored) {}
            lineTraceTexId = null;
        }
        if (lineTraceTex != null) { lineTraceTex.close(); lineTraceTex = null; }
        lineTraceImg = null;
        lineTraceTexW = -1;
        lineTraceTexH = -1;
        lineTraceSig = Long.MIN_VALUE;
    }

    /**
     * Frees the native image and texture when the screen closes, before the superclass handling.
     */
    @Override
    public void removed() {
        disposeLineTrace();
        super.removed();
    }

    /**
     * Plots raw samples as a polyline on a nice range, without easing or caching.
     */
    private void renderOverlayLineChart(GuiGraphics g, float[] samples, int color,
                                        StatsDisplayPanelBE.DataChannel ch) {

        int n = samples.length;

        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (float s : samples) {
            dataMin = Math.min(dataMin, s);
            dataMax = Math.max(dataMax, s);
        }

        float range = dataMax - dataMin;
        float midpoint = (dataMin + dataMax) / 2.0F;
        // A flat series is widened to at least 5% of its midpoint, never under 1. All samples at
        // 200 give midpoint 200 and minRange 10, so the range becomes 195..205 before snapping.
        float minRange = Math.max(Math.abs(midpoint) * 0.05F, 1.0F);
        if (range < minRange) {
            range = minRange;
            dataMin = midpoint - range / 2.0F;
            dataMax = midpoint + range / 2.0F;
        }

        float stepSize = niceNumber(range / 4.0F);
        // Bounds are snapped outward to whole multiples of the step so the data always fits.
        float niceMin = (float)(Math.floor(dataMin / stepSize) * stepSize);
        float niceMax = (float)(Math.ceil(dataMax / stepSize) * stepSize);
        float niceRange = niceMax - niceMin;
        // If snapping still leaves no span, ±0.5 keeps the division below finite.
        if (niceRange < 0.001F) {
            niceRange = 1.0F;
            niceMin -= 0.5F;
            niceMax += 0.5F;
        }

        int prevX = -1;
        int prevY = -1;

        for (int i = 0; i < n; i++) {
            // x runs from graphLeft + 1 across graphWidth − 3 pixels; y rises from graphTop +
            // graphHeight − 2 over graphHeight − 4 pixels.
            int px = this.graphLeft + 1 + (int)((float)i / (n - 1) * (this.graphWidth - 3));
            float clamped = Math.max(niceMin, Math.min(niceMax, samples[i]));
            int py = this.graphTop + this.graphHeight - 2 - (int)((clamped - niceMin) / niceRange * (this.graphHeight - 4));
            py = clampY(py);

            // The first point only seeds the previous position; each later point draws a segment
            // from it.
            if (prevX >= 0) {
                drawThickLine(g, prevX, prevY, px, py, color, 1);
            }

            prevX = px;
            prevY = py;
        }
    }

    /**
     * Shows only the most recent samples as narrow centered bars on the same nice range as the
     * overlay line.
     */
    private void renderOverlayBarChart(GuiGraphics g, float[] samples, int color) {

        int n = samples.length;

        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (float s : samples) {
            dataMin = Math.min(dataMin, s);
            dataMax = Math.max(dataMax, s);
        }

        float range = dataMax - dataMin;
        float midpoint = (dataMin + dataMax) / 2.0F;
        float minRange = Math.max(Math.abs(midpoint) * 0.05F, 1.0F);
        if (range < minRange) {
            range = minRange;
            dataMin = midpoint - range / 2.0F;
            dataMax = midpoint + range / 2.0F;
        }

        float stepSize = niceNumber(range / 4.0F);
        float niceMin = (float)(Math.floor(dataMin / stepSize) * stepSize);
        float niceMax = (float)(Math.ceil(dataMax / stepSize) * stepSize);
        float niceRange = niceMax - niceMin;
        if (niceRange < 0.001F) {
            niceRange = 1.0F;
            niceMin -= 0.5F;
            niceMax += 0.5F;
        }

        // Bar count is capped at 60, at n, and at one per 9 px of width. With graphWidth 200, (200
        // − 8) / 9 = 21; with n = 100, start = 79 and the latest 21 samples show.
        int target = Math.max(1, Math.min(Math.min(n, (this.graphWidth - 8) / 9), 60));
        int start = Math.max(0, n - target);
        int visible = n - start;
        int totalW = this.graphWidth - 8;
        // Continuing that example: totalW 192 gives barW = (192 − 66) / 21 = 6, tGap = (192 − 126)
        // / 22 = 3, usedBarW = 192 and offX = 0.
        int barW = Math.max(3, (totalW - 3 * (visible + 1)) / visible);
        int tGap = Math.max(3, (totalW - barW * visible) / (visible + 1));
        int usedBarW = visible * barW + tGap * (visible + 1);
        int offX = (totalW - usedBarW) / 2;

        for (int i = 0; i < visible; i++) {
            float barFrac = Math.max(0.0F, Math.min(1.0F, (samples[start + i] - niceMin) / niceRange));
            // Bar height is at least 2 px, so the minimum sample still shows.
            int barH = Math.max(2, (int)(barFrac * (this.graphHeight - 6)));
            int barX = graphLeft + 4 + offX + tGap + i * (barW + tGap);
            int barY = Math.max(this.graphTop + 1, this.graphTop + this.graphHeight - 2 - barH);
            // Skip bars whose right half would pass the graph's right edge.
            if (barX + barW / 2 + barW / 2 > this.graphLeft + this.graphWidth - 2) {
                continue;
            }
            int bx = barX + barW / 2;
            // The drawn bar is 2r wide around the slot center; a 6 px slot gives r = 1, a 2 px
            // bar.
            int r = Math.max(1, barW / 4);
            g.fill(bx - r, barY, bx + r, this.graphTop + this.graphHeight - 2, color);
        }
    }

    /**
     * Adds a right-hand axis for the first pinned channel whose min-to-max span differs from the
     * main channel's by more than 5×. Spans are floored at 1, so main 10 and pinned 100 give a
     * ratio of 10, and that channel is chosen.
     */
    private void renderDualYAxis(GuiGraphics g, StatsDisplayPanelBE.DataChannel mainChannel,
                                 List<StatsDisplayPanelBE.DataChannel> allChannels) {

        StatsDisplayPanelBE.DataChannel s = null;
        float mainRange = Math.max(1.0F, mainChannel.getStore().getMax() - mainChannel.getStore().getMin());

        for (int idx : this.pinnedChannels) {
            if (idx >= 0 && idx < allChannels.size()) {
                StatsDisplayPanelBE.DataChannel c = allChannels.get(idx);
                float cRange = Math.max(1.0F, c.getStore().getMax() - c.getStore().getMin());
                float spanRatio = Math.max(mainRange / cRange, cRange / mainRange);
                if (spanRatio > 5.0F) {
                    s = c;
                    break;
                }
            }
        }

        if (s == null) {
            return;
        }

        float rMin = s.getStore().getMin();
        float rMax = s.getStore().getMax();
        float range = rMax - rMin;

        float midpoint = (rMin + rMax) / 2.0F;
        float minRange = Math.max(Math.abs(midpoint) * 0.05F, 1.0F);
        if (range < minRange) {
            range = minRange;
            rMin = midpoint - range / 2.0F;
            rMax = midpoint + range / 2.0F;
        }

        float stepSize = niceNumber(range / 4.0F);
        float niceMin = (float)(Math.floor(rMin / stepSize) * stepSize);
        float niceMax = (float)(Math.ceil(rMax / stepSize) * stepSize);
        float niceRange = niceMax - niceMin;
        // Only the span is floored here; the labels still start at niceMin.
        if (niceRange < 0.001F) {
            niceRange = 1.0F;
        }

        int rightX = this.graphLeft + this.graphWidth + 4;

        for (int i = 0; i <= 4; i++) {
            float val = niceMin + niceRange * (1.0F - (float) i / 4.0F);
            // Labels are spread over the full frame height, with top and bottom aligned to the
            // frame edges.
            int yp = this.graphTop + this.graphHeight * i / 4;
            String lbl = formatYAxis(val, niceRange);
            // Colored after the first pinned channel.
            int axisColor = 0;
            for (int idx : this.pinnedChannels) {
                axisColor = CHANNEL_COLORS[idx % CHANNEL_COLORS.length];
                break;
            }
            g.drawString(this.font, lbl, rightX, yp - 4, (axisColor & 0x00FFFFFF) | 0xAA000000);
        }
    }

    /**
     * Only channels whose id marks them as auto fill-percent or stock-level get lines. The upper
     * threshold is drawn as a dashed line with its label above; the lower one has its label below.
     */
    private void drawThresholdLines(GuiGraphics g, float min, float range, StatsDisplayPanelBE.DataChannel ch) {

        if (ch == null) {
            return;
        }

        String id = ch.getId();
        boolean isFill = id.contains("_auto_fill_pct");
        boolean isStock = id.contains("_auto_stock_level");

        if (!isFill && !isStock) {
            return;
        }

        StatsDisplayPanelBE.DataChannel onThresh = findSiblingAutoChannel(ch, "upper_thresh");
        StatsDisplayPanelBE.DataChannel offThresh = findSiblingAutoChannel(ch, "lower_thresh");

        if (onThresh != null && onThresh.getStore().getSampleCount() > 0) {
            float val = onThresh.getStore().getLatestValue();
            String lbl = "ON↑ " + onThresh.getStore().getMetricType().formatValue(val);

            if (isFill) {
                // For fill charts the raw threshold becomes a percent of [min_level,
                // stock_capacity]. With 0, 1000 and threshold 750, the label reads "ON↑ 75%".
                float minLevel = latestValueOr(findSiblingAutoChannel(ch, "min_level"), 0.0F);
                // With no capacity sample the threshold itself is the cap, never below min_level.
                float maxCapacity = Math.max(latestValueOr(findSiblingAutoChannel(ch, "stock_capacity"), val), minLevel);
                val = percentOfRange(val, minLevel, maxCapacity);
                lbl = "ON↑ " + String.format("%.0f%%", val);
            }

            // Positions against the min and range the line chart passed in, measured from the
            // frame bottom; `clampY` handles thresholds outside the range.
            int tyRaw = this.graphTop + this.graphHeight - 2 - (int)((val - min) / range * (this.graphHeight - 4));
            int ty = clampY(tyRaw);

            // One 3 px dash every 6 px, clipped at the right edge.
            for (int tx = this.graphLeft + 2; tx < this.graphLeft + this.graphWidth - 2; tx += 6) {
                hline(g, tx, Math.min(tx + 3, this.graphLeft + this.graphWidth - 2), ty, this.THRESH_LINE);
            }

            int lw = this.font.width(lbl);
            g.drawString(this.font, lbl, this.graphLeft + this.graphWidth - 6 - lw, ty - 10, 0xFFFF6666);
        }

        if (offThresh != null && offThresh.getStore().getSampleCount() > 0) {
            float val = offThresh.getStore().getLatestValue();
            String lbl = "OFF↓ " + offThresh.getStore().getMetricType().formatValue(val);

            if (isFill) {
                float minLevel = latestValueOr(findSiblingAutoChannel(ch, "min_level"), 0.0F);
                float maxCapacity = Math.max(latestValueOr(findSiblingAutoChannel(ch, "stock_capacity"), val), minLevel);
                val = percentOfRange(val, minLevel, maxCapacity);
                lbl = "OFF↓ " + String.format("%.0f%%", val);
            }

            int tyRaw = this.graphTop + this.graphHeight - 2 - (int)((val - min) / range * (this.graphHeight - 4));
            int ty = clampY(tyRaw);

            for (int tx = this.graphLeft + 2; tx < this.graphLeft + this.graphWidth - 2; tx += 6) {
                hline(g, tx, Math.min(tx + 3, this.graphLeft + this.graphWidth - 2), ty, 0x8844AAFF);
            }

            int lw = this.font.width(lbl);
            g.drawString(this.font, lbl, this.graphLeft + this.graphWidth - 6 - lw, ty + 3, 0xFF6688FF);
        }
    }

    /**
     * Returns the fallback when the channel is absent or has no samples yet.
     */
    private float latestValueOr(StatsDisplayPanelBE.DataChannel ch, float fallback) {

        return ch != null && ch.getStore().getSampleCount() > 0 ? ch.getStore().getLatestValue() : fallback;
    }

    private float percentOfRange(float value, float min, float max) {

        float span = max - min;
        // A span of 0.001 or less yields 0. Results are clamped to 0..100, so 1200 over [0, 1000]
        // gives 100.
        return span <= 0.001F ? 0.0F : Math.max(0.0F, Math.min(100.0F, (value - min) * 100.0F / span));

    }

    /**
     * Draws up to 60 of the newest samples as bevelled bars scaled to the chart range, then a
     * dashed average line, safe and danger band lines for metrics that have a fixed range, five
     * Y-axis labels and a base label under the chart.
     */
    private void renderBarChart(GuiGraphics graphics, float[] data, int color, MetricType metricType) {
        ChartRange range = buildChartRange(data, true);
        float dMin = range.min;
        float dMax = range.max;
        float drange = range.range;

        // Limit samples to visible width
        int maxWindow = Math.max(1, Math.min(data.length, (graphWidth - 8) / 9));
        maxWindow = Math.min(maxWindow, 60);

        int start = Math.max(0, data.length - maxWindow);
        int samples = data.length - start;

        int padH = 4;
        int barArea = graphWidth - 2 * padH;
        int minGap = 3;
        int minBar = 6;
        int barCount = samples;
        int totalGap = minGap * (barCount + 1);
        // For 32 bars in a 292 px area: totalGap = 3 * 33 = 99, barWidth = max(6, 193 / 32) = 6,
        // gap = max(3, 100 / 33) = 3.
        int barWidth = Math.max(minBar, (barArea - totalGap) / barCount);
        int gap = Math.max(minGap, (barArea - barWidth * barCount) / (barCount + 1));

        // Centres the bar row by splitting the unused width; in the example 32*6 + 33*3 = 291
        // leaves 1 px, so the offset is 0.
        int startX = graphLeft + padH + (barArea - (barCount * barWidth + (barCount + 1) * gap)) / 2;

        boolean glow = ClientGraphPrefs.signalGlow();
        for (int i = 0; i < samples; i++) {
            // Normalises the sample into 0..1 against the chart range and clamps it, so values
            // outside the range draw as empty or full bars.
            float v = Math.max(0, Math.min(1, (data[start + i] - dMin) / drange));
            // Bars are at least 2 px tall so the lowest values stay visible; 6 px of height is
            // kept free for the edges.
            int barHeight = Math.max(2, (int) (v * (graphHeight - 6)));
            int x = startX + gap + i * (barWidth + gap);
            // Clamps the bar top one pixel inside the graph frame.
            int y = Math.max(graphTop + 1, graphTop + graphHeight - 2 - barHeight);
            int bottom = graphTop + graphHeight - 2;

            // A bar that would cross the right edge is skipped whole rather than cut off.
            if (x + barWidth <= graphLeft + graphWidth - 2) {
                graphics.fillGradient(x, y, x + barWidth, bottom, brighten(color, 1.35f), darken(color, 0.72f));
                graphics.fill(x, y, x + barWidth, y + 1, brighten(color, 1.75f));
                graphics.fill(x, y, x + 1, bottom, 0x40FFFFFF);
                graphics.fill(x + barWidth - 1, y, x + barWidth, bottom, 0x40000000);
                if (glow && y - 1 >= graphTop) {
                    // Keeps the RGB of the brightened colour but sets alpha to 0x55, giving a
                    // faint line one pixel above the bar.
                    graphics.fill(x, y - 1, x + barWidth, y, 0x55000000 | (brighten(color, 1.5f) & 0xFFFFFF));
                }
            }
        }

        // The average covers every sample in data, not just the bars on screen, so it can differ
        // from the visible bars.
        float sum = 0;
        for (int i = 0; i < data.length; i++)
            sum += data[i];
        float avg = sum / data.length;
        int baseY = graphTop + graphHeight - 2;

        // The average line and its label are drawn only when the average falls inside the chart
        // range.
        if (avg >= dMin && avg <= dMax) {
            int avgBarHeight = (int) (Math.max(0, Math.min(1, (avg - dMin) / drange)) * (graphHeight - 6));
            int avgY = baseY - avgBarHeight;
            // Dashed line: 2 px drawn, then 3 px gap, every 5 px.
            for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 5) {
                graphics.fill(x, avgY, x + 2, avgY + 1, 0x99A0C4D4);
            }
            graphics.drawString(font, "avg", graphLeft + 2, avgY - 9, 0xAAA0C4D4);
        }

        // Band fractions are scaled into the fixed range; with range [0, 100] and bands [0.6,
        // 0.85] the lines sit at 60 and 85.
        float[] fixedRange = MetricContract.fixedRange(metricType);
        float[] bands = MetricContract.bands(metricType);
        if (fixedRange != null && bands != null) {
            float safeTop = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[0];
            float dangerTop = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[1];
            // Strict bounds leave out band lines lying on the chart's edges.
            if (safeTop > dMin && safeTop < dMax) {
                int bandY = baseY - (int) ((safeTop - dMin) / drange * (graphHeight - 6));
                for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 6) {
                    graphics.fill(x, bandY, x + 3, bandY + 1, 0x66E3A43B);
                }
            }
            if (dangerTop > dMin && dangerTop < dMax) {
                int bandY = baseY - (int) ((dangerTop - dMin) / drange * (graphHeight - 6));
                for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 6) {
                    graphics.fill(x, bandY, x + 3, bandY + 1, 0x66D9594C);
                }
            }
        }

        // Five labels from dMin + drange at the top (i = 0) down to dMin at the bottom, spaced a
        // quarter of the graph height apart.
        for (int i = 0; i <= 4; i++) {
            float val = dMin + drange * (1f - i / 4f);
            int y = graphTop + graphHeight * i / 4;
            String labelStr = formatYAxis(val, drange);
            graphics.drawString(font, labelStr, graphLeft - font.width(labelStr) - 3, y - 4, DIM);
        }

        // Shown below the plot, right-aligned, giving the bottom value of the chart range.
        String baseLabel = "Base: " + formatCompact(dMin);
        graphics.drawString(font, baseLabel, graphLeft + graphWidth - font.width(baseLabel) - 2, graphTop + graphHeight + 2, 0xFF444466);
    }

    /**
     * Full scale is the metric's fixed upper bound, or 18 for HEAT_LEVEL, or else 1.2 times the
     * store maximum and at least 1; with a maximum of 50 the scale is 60, and a latest value of
     * -30 gives ratio 0.5.
     */
    private void renderGauge(GuiGraphics graphics, TimeSeriesStore store, int color) {
        float latest = store.getLatestValue();
        MetricType type = store.getMetricType();
        float[] fixedRange = MetricContract.fixedRange(type);
        float max = fixedRange != null ? fixedRange[1]
                : type == MetricType.HEAT_LEVEL ? 18f : Math.max(store.getMax() * 1.2f, 1f);

        // The absolute value means negative readings show their size; the ratio is capped at full
        // scale.
        float ratio = Math.min(Math.abs(latest) / max, 1f);

        // Frame-rate-independent ease toward the target (exponential lowpass).
        long _nowMs = System.currentTimeMillis();
        // The frame step is clamped to 0..0.1 s so a long pause cannot throw the needle in one
        // jump.
        float _dt = Math.max(0f, Math.min(0.1f, singleGaugeEaseMs == 0L ? 0.016f : (_nowMs - singleGaugeEaseMs) / 1000f));
        singleGaugeEaseMs = _nowMs;
        // Exponential smoothing with a 0.12 s time constant; at 60 fps (dt = 0.016) a is about
        // 0.125, so the needle covers about an eighth of the remaining gap each frame.
        float _a = 1f - (float) Math.exp(-_dt / 0.12f);
        float smoothed = singleGaugeEase < 0 ? ratio : singleGaugeEase + (ratio - singleGaugeEase) * _a;
        // Snaps onto the target once within 0.0005 so the needle stops instead of creeping
        // forever.
        if (Math.abs(smoothed - ratio) < 0.0005f) smoothed = ratio;
        singleGaugeEase = smoothed;

        // Opening sweep: rise to full scale, then ease back down onto the value.
        if (singleGaugeOpenMs == 0L) singleGaugeOpenMs = _nowMs;
        // The opening sweep lasts 900 ms: for the first 405 ms (t < 0.45) the needle eases out to
        // full scale with 1 - (1 - u)^2, then a smoothstep u^2(3 - 2u) brings it from full scale
        // back down to the raw ratio; after that the smoothed ratio takes over.
        float _t = Math.min(1f, (_nowMs - singleGaugeOpenMs) / 900f);
        float displayRatio;
        if (_t >= 1f) {
            displayRatio = smoothed;
        } else if (_t < 0.45f) {
            float u = _t / 0.45f; displayRatio = 1f - (1f - u) * (1f - u);
        } else {
            float u = (_t - 0.45f) / 0.55f; float e = u * u * (3f - 2f * u);
            displayRatio = 1f + (ratio - 1f) * e;
        }

        int cx = graphLeft + graphWidth / 2;
        // The arc runs from 135 degrees through the top to 405 degrees on a y-down screen, leaving
        // a gap at the bottom, so the centre is moved 20 px down to fill the space.
        int cy = graphTop + graphHeight / 2 + 20;
        // Leaves 20 px around the ring for tick labels, which sit at radius + 14.
        int radius = Math.min(graphWidth, graphHeight) / 2 - 20;

        double startAngle = Math.PI * 0.75;
        double sweepAngle = Math.PI * 1.5;

        int outerR = radius;
        // Ring thickness is 18% of the radius, but never less than 6 px.
        int innerR = radius - Math.max(6, (int) (radius * 0.18));
        int arcSegments = 150;

        // The dark full-sweep track is drawn first so the coloured fill lies on top of it.
        drawSmoothArc(graphics, cx, cy, innerR, outerR, startAngle, sweepAngle, arcSegments, 0xFF1A1A2A);

        // The filled arc is drawn as separate one-step segments so each can have its own colour;
        // the segment count grows with the ratio, with at least 4.
        if (displayRatio > 0.001f) {
            double filledAngle = sweepAngle * displayRatio;
            int segments = Math.max(4, (int) (displayRatio * arcSegments));
            for (int seg = 0; seg < segments; seg++) {
                double segStart = startAngle + (seg / (double) segments) * filledAngle;
                double segEnd = startAngle + ((seg + 1) / (double) segments) * filledAngle;
                float t = seg / (float) segments;
                int segColor;
                // t is the position within the filled part, so the stress gradient always runs
                // green to yellow to red along the fill, whatever the fill length.
                if (type == MetricType.STRESS_PERCENT) {
                    segColor = t < 0.5f ? lerpColor(0xFF00CC66, 0xFFFFCC00, t * 2f)
                            : lerpColor(0xFFFFCC00, 0xFFFF3333, (t - 0.5f) * 2f);
                } else {
                    segColor = lerpColor(darken(color, 0.6f), color, t);
                }
                drawSmoothArc(graphics, cx, cy, innerR, outerR, segStart, segEnd - segStart, 1, segColor);
            }
        }

        // The needle reaches radius - 8 and the hub is a 7 px white square with a 5 px dark
        // centre.
        double needleAngle = startAngle + sweepAngle * displayRatio;
        int nx = cx + (int) (Math.cos(needleAngle) * (radius - 8));
        int ny = cy + (int) (Math.sin(needleAngle) * (radius - 8));
        drawThickLine(graphics, cx, cy, nx, ny, 0xFFFFFFFF, 2);
        graphics.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0xFFFFFFFF);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF222222);

        // The average marker sits just outside the ring at radius + 4; it uses the signed average
        // clamped to 0..1, unlike the needle, which uses the absolute value.
        float avgRatio = Math.max(0, Math.min(1, store.getAverage() / max));
        double avgAngle = startAngle + sweepAngle * avgRatio;
        int avgX = cx + (int) (Math.cos(avgAngle) * (radius + 4));
        int avgY = cy + (int) (Math.sin(avgAngle) * (radius + 4));
        graphics.fill(avgX - 2, avgY - 2, avgX + 3, avgY + 3, darken(GRAPH_BG, 0.5f));
        graphics.fill(avgX - 1, avgY - 1, avgX + 2, avgY + 2, 0xFF5AC8E0);

        float maxRatio = Math.max(0, Math.min(1, store.getMax() / max));
        // The peak tick is shown only when it is more than 2% of the scale past the needle, so it
        // never overlaps it.
        if (maxRatio > displayRatio + 0.02f) {
            double maxAngle = startAngle + sweepAngle * maxRatio;
            int mx1 = cx + (int) (Math.cos(maxAngle) * innerR);
            int my1 = cy + (int) (Math.sin(maxAngle) * innerR);
            int mx2 = cx + (int) (Math.cos(maxAngle) * (radius + 4));
            int my2 = cy + (int) (Math.sin(maxAngle) * (radius + 4));
            drawThickLine(graphics, mx1, my1, mx2, my2, 0xFFD9594C, 2);
        }

        // Value and metric name are centred below the hub, a quarter of the radius down.
        String valStr = type.formatValue(latest);
        graphics.drawCenteredString(font, valStr, cx, cy + radius / 4, TEXT);
        graphics.drawCenteredString(font, type.getDisplayName(), cx, cy + radius / 4 + 14, DIM);

        // Tick labels mark 0, 25, 50, 75 and 100% of the gauge scale.
        for (int i = 0; i <= 4; i++) {
            float frac = i / 4f;
            double tickAngle = startAngle + sweepAngle * frac;
            int tx = cx + (int) (Math.cos(tickAngle) * (radius + 14));
            int ty = cy + (int) (Math.sin(tickAngle) * (radius + 14));
            String tickLabel = formatCompact(max * frac);
            graphics.drawCenteredString(font, tickLabel, tx, ty - 4, DIM);
        }
    }

    /**
     * Shows the latest value at 3.5 times size, a trend line against the previous sample and, when
     * the graph is at least 160 px tall, a small recent-history line; nothing is drawn before the
     * first sample.
     */
    private void renderNumeric(GuiGraphics graphics, TimeSeriesStore store, MetricType type) {
        if (store.getSampleCount() == 0)
            return;

        float latest = store.getLatestValue();
        String valStr = type.formatValue(latest);

        int cx = graphLeft + graphWidth / 2;
        int cy = graphTop + graphHeight / 2;

        // Push and pop keep the scale limited to this string; because the scale comes after the
        // translate, the -4 y offset is in scaled units, about 14 px on screen.
        graphics.pose().pushPose();
        graphics.pose().translate(cx, cy - 20, 0);
        graphics.pose().scale(3.5f, 3.5f, 1f);
        graphics.drawCenteredString(font, valStr, 0, -4, ACCENT);
        graphics.pose().popPose();

        graphics.drawCenteredString(font, type.getDisplayName(), cx, cy + 14, DIM);

        if (store.getSampleCount() >= 2) {
            float[] data = store.getData();
            // The previous value is the second-to-last entry of getData, which is why at least two
            // samples are needed.
            float prev = data[data.length - 2];
            float delta = latest - prev;
            String arrow;
            int arrowColor;
            // Changes under 0.01 count as stable, so small noise does not flip the arrow.
            if (Math.abs(delta) < 0.01f) {
                arrow = "\u2192 stable";
                arrowColor = DIM;
            } else if (delta > 0) {
                arrow = "\u2191 +" + formatCompact(delta);
                arrowColor = 0xFF44FF88;
            } else {
                arrow = "\u2193 " + formatCompact(delta);
                arrowColor = WARN;
            }
            graphics.drawCenteredString(font, arrow, cx, cy + 30, arrowColor);
        }

        // For flags the ON/OFF text is drawn with the same transform, at the same position as the
        // number.
        if (type == MetricType.BOOLEAN_FLAG) {
            int flagColor = latest > 0.5f ? 0xFF00FF88 : 0xFFFF4444;
            String flagStr = latest > 0.5f ? "● ON" : "○ OFF";
            graphics.pose().pushPose();
            graphics.pose().translate(cx, cy - 20, 0);
            graphics.pose().scale(3.5f, 3.5f, 1f);
            graphics.drawCenteredString(font, flagStr, 0, -4, flagColor);
            graphics.pose().popPose();
        }

        // The history line needs two samples and a graph at least 160 px tall, and takes at most
        // 280 samples.
        if (store.getSampleCount() >= 2 && graphHeight >= 160) {
            float[] data = store.getDataWindow(280);
            int sparkCount = data.length;
            if (sparkCount < 2)
                return;

            float[] fixedRange = MetricContract.fixedRange(type);
            float dMin;
            float dMax;
            // Without a fixed range, the store min and max are padded by 10% (at least 0.001) and
            // the floor is 0 for data that is never negative; min 20 and max 80 give 0..86.
            if (fixedRange != null) {
                dMin = fixedRange[0];
                dMax = fixedRange[1];
            } else {
                float storeMin = store.getMin();
                float storeMax = store.getMax();
                float storePad = Math.max(0.001f, (storeMax - storeMin) * 0.10f);
                dMin = storeMin >= 0f ? 0f : storeMin - storePad;
                dMax = storeMax + storePad;
            }
            float dRange = dMax - dMin;
            // A near-flat range is swapped for 1 so the divisions below stay finite.
            if (dRange < 0.001f)
                dRange = 1f;
            // The box is graphWidth - 40 wide, capped at 280 px, and centred.
            int sparkWidth = Math.min(graphWidth - 40, 280);
            int sparkHeight = 34;
            int sx = graphLeft + (graphWidth - sparkWidth) / 2;
            int sy = graphTop + graphHeight - sparkHeight - 6;

            graphics.fill(sx, sy, sx + sparkWidth, sy + sparkHeight, darken(GRAPH_BG, 0.55f));
            border(graphics, sx, sy, sparkWidth, sparkHeight, darken(BORDER, 0.85f));
            graphics.drawString(font, "Recent history", sx + 4, sy + 2, DIM);

            // The plot runs from 12 px below the box top (under the title) to 3 px above its
            // bottom, which is 19 px for the 34 px box.
            int plotY = sy + sparkHeight - 3;
            int plotHeight = plotY - (sy + 12);
            float storeAvg = store.getAverage();
            int avgY = plotY - (int) (Math.max(0, Math.min(1, (storeAvg - dMin) / dRange)) * plotHeight);
            for (int x = sx + 2; x < sx + sparkWidth - 2; x += 3) {
                graphics.fill(x, avgY, x + 1, avgY + 1, 0x553A7A8C);
            }

            int prevFX = -1;
            int prevFY = -1;
            for (int i = 0; i < sparkCount; i++) {
                // i / (count - 1) puts the first sample at the left edge and the newest at the
                // right; count is at least 2 here.
                int fx = sx + 2 + (int) ((float) i / (sparkCount - 1) * (sparkWidth - 4));
                float clamped = Math.max(dMin, Math.min(dMax, data[i]));
                int fy = plotY - (int) ((clamped - dMin) / dRange * plotHeight);
                if (prevFX >= 0) {
                    drawThickLine(graphics, prevFX, prevFY, fx, fy, ACCENT, 1);
                }
                prevFX = fx;
                prevFY = fy;
            }
            // The white dot marks the newest point.
            graphics.fill(prevFX - 1, prevFY - 1, prevFX + 2, prevFY + 2, 0xFFFFFFFF);
        }
    }

    /** Render stats bar below the graph area showing min, max, avg, current and sample count. */
    private void renderStatsBar(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels) {
        // Guards against a selected tab that no longer has a channel.
        if (selectedTab < 0 || selectedTab >= channels.size())
            return;
        TimeSeriesStore store = channels.get(selectedTab).getStore();
        if (store.getSampleCount() == 0)
            return;

        // Window is 0 when timeScale is off; the same value goes to every *Window statistic so the
        // row describes one span.
        int window = getWindowSampleLimit(store);
        int statsY = graphTop + graphHeight + 4;
        int sx = graphLeft;
        int colW = graphWidth / 5;

        graphics.drawString(font, "Min: " + formatCompact(store.getMinWindow(window)), sx, statsY, DIM);
        graphics.drawString(font, "Max: " + formatCompact(store.getMaxWindow(window)), sx + colW, statsY, DIM);
        graphics.drawString(font, "Avg: " + formatCompact(store.getAverageWindow(window)), sx + colW * 2, statsY, DIM);
        graphics.drawString(font, "Now: " + store.getMetricType().formatValue(store.getLatestValue()), sx + colW * 3, statsY, TEXT);

        // n is the window's sample count, or the whole store's count in all-time mode.
        int displayed = getDisplayedSampleCount(store);
        String countStr = "n=" + displayed;
        graphics.drawString(font, countStr, sx + colW * 4, statsY, DIM);
    }

    /**
     * Labels the X axis with "now" at the right, the age of the oldest shown sample at the left
     * and, for spans of at least 10 s, half that age in the middle.
     */
    private void renderTimeAxis(GuiGraphics graphics, StatsDisplayPanelBE.DataChannel channel) {
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() < 2)
            return;

        int tickY = graphTop + graphHeight + 14;
        int displayed = getDisplayedSampleCount(store);
        int totalSeconds = getDisplayedDurationSeconds(store, displayed);

        graphics.drawString(font, "now", graphLeft + graphWidth - font.width("now"), tickY, 0xFF444466);

        if (totalSeconds >= 10) {
            int halfSec = totalSeconds / 2;
            String halfStr = formatTimeDuration(halfSec) + " ago";
            graphics.drawCenteredString(font, halfStr, graphLeft + graphWidth / 2, tickY, 0xFF444466);
        }

        String ageStr = formatTimeDuration(totalSeconds) + " ago";
        graphics.drawString(font, ageStr, graphLeft, tickY, 0xFF444466);
    }

    /**
     * 59 gives "59s", 125 gives "2m5s", and 3725 gives "1h2m5s"; the fields are not zero-padded.
     */
    private String formatTimeDuration(int totalSeconds) {
        if (totalSeconds < 60)
            return totalSeconds + "s";
        if (totalSeconds < 3600)
            return (totalSeconds / 60) + "m" + (totalSeconds % 60) + "s";
        return (totalSeconds / 3600) + "h" + ((totalSeconds % 3600) / 60) + "m" + (totalSeconds % 60) + "s";
    }

    /** Get the maximum samples to show based on current time scale window. */
    private int getWindowSampleLimit(TimeSeriesStore store) {
        // 0 tells callers to use every stored sample.
        if (timeScale <= 0)
            return 0;
        return store.getSampleCountForSeconds(timeScale);
    }

    private int getDisplayedSampleCount(TimeSeriesStore store) {
        int window = getWindowSampleLimit(store);
        return window > 0 ? window : store.getSampleCount();
    }

    private int getDisplayedDurationSeconds(TimeSeriesStore store, int sampleCount) {
        // n samples cover n - 1 intervals; 61 samples at 20 ticks each make 60 * 20 / 20 = 60 s,
        // and integer division drops part-seconds.
        return Math.max(0, sampleCount - 1) * store.getSampleIntervalTicks() / 20;
    }

    private String getWindowTimeAgo(TimeSeriesStore store, int index, int sampleCount) {
        if (index < 0 || index >= sampleCount)
            return "--";
        // Index 0 is the oldest sample; with 61 samples at 20 ticks, index 0 is 60 s ago and index
        // 60 is 0 s ago.
        int secondsAgo = (sampleCount - 1 - index) * store.getSampleIntervalTicks() / 20;
        return formatTimeDuration(secondsAgo) + " ago";
    }

    /**
     * Strict comparison keeps the first, oldest index when values tie; an empty array gives -1.
     */
    private int findMinIndex(float[] data) {
        if (data.length == 0)
            return -1;
        int idx = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] < data[idx])
                idx = i;
        }
        return idx;
    }

    /**
     * Ties resolve to the first index, as in findMinIndex; -1 for an empty array.
     */
    private int findMaxIndex(float[] data) {
        if (data.length == 0)
            return -1;
        int idx = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] > data[idx])
                idx = i;
        }
        return idx;
    }

    /** Render a comprehensive stats panel below the graph. */
    private void renderStatsPanel(GuiGraphics graphics, StatsDisplayPanelBE.DataChannel channel) {
        // Draws a 72 px box 26 px below the graph, with three columns of window statistics in four
        // rows plus the duration on the title row.
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() < 2)
            return;

        int window = getWindowSampleLimit(store);
        // The time-ago labels and sample count depend on this array, so it must match the window
        // the statistics use.
        float[] windowData = window > 0 ? store.getDataWindow(window) : store.getData();

        int boxY = graphTop + graphHeight + 26;
        int boxH = 72;
        int boxX = graphLeft;
        int boxW = graphWidth;

        graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF0D0D1A);
        border(graphics, boxX, boxY, boxW, boxH, 0xFF333355);

        // Uses timeScale for the title, while the Duration label uses the span actually covered by
        // the samples.
        String title = timeScale > 0
                ? "\u2630 Stats (" + formatTimeDuration(timeScale) + " window)"
                : "\u2630 Stats (all-time)";
        graphics.drawString(font, title, boxX + 4, boxY + 3, ACCENT);

        int col1 = boxX + 6;
        int col2 = boxX + boxW / 3;
        int col3 = boxX + boxW * 2 / 3;
        int row1 = boxY + 16;
        int row2 = boxY + 28;
        int row3 = boxY + 40;
        int row4 = boxY + 52;

        MetricType type = store.getMetricType();

        graphics.drawString(font, "Min: " + type.formatValue(store.getMinWindow(window)), col1, row1, DIM);
        graphics.drawString(font, "Max: " + type.formatValue(store.getMaxWindow(window)), col2, row1, DIM);
        graphics.drawString(font, "Avg: " + type.formatValue(store.getAverageWindow(window)), col3, row1, DIM);

        graphics.drawString(font, "Median: " + type.formatValue(store.getMedianWindow(window)), col1, row2, DIM);
        graphics.drawString(font, "StdDev: " + formatCompact(store.getStdDevWindow(window)), col2, row2, DIM);
        graphics.drawString(font, "Samples: " + windowData.length, col3, row2, DIM);

        graphics.drawString(font, "P90: " + type.formatValue(store.getPercentileWindow(90, window)), col1, row3, DIM);
        graphics.drawString(font, "P95: " + type.formatValue(store.getPercentileWindow(95, window)), col2, row3, DIM);
        graphics.drawString(font, "P99: " + type.formatValue(store.getPercentileWindow(99, window)), col3, row3, DIM);

        // Zero rate keeps the dim colour; rises are green and falls use WARN.
        float rate = store.getRateOfChange();
        String rateStr = (rate >= 0 ? "+" : "") + formatCompact(rate) + "/s";
        int rateColor = rate > 0 ? 0xFF44FF88 : (rate < 0 ? WARN : DIM);
        graphics.drawString(font, "Rate: " + rateStr, col1, row4, rateColor);

        // Positions within the window are turned into ages by getWindowTimeAgo.
        int minIdx = findMinIndex(windowData);
        int maxIdx = findMaxIndex(windowData);
        if (minIdx >= 0)
            graphics.drawString(font, "Min at: " + getWindowTimeAgo(store, minIdx, windowData.length), col2, row4, DIM);
        if (maxIdx >= 0)
            graphics.drawString(font, "Max at: " + getWindowTimeAgo(store, maxIdx, windowData.length), col3, row4, DIM);

        // Right-aligned so it shares the title row without overlapping the title.
        int durSec = getDisplayedDurationSeconds(store, windowData.length);
        String durStr = "Duration: " + formatTimeDuration(durSec);
        graphics.drawString(font, durStr, boxX + boxW - font.width(durStr) - 4, boxY + 3, 0xFF444466);
    }

    /**
     * Draws at most five samples, newest first, each with a running index, its age, its formatted
     * value and its change from the next older sample; nothing is drawn when the store is empty.
     */
    private void renderLogPanel(GuiGraphics g, StatsDisplayPanelBE.DataChannel channel) {
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() == 0) return;

        // Fixed-height 72 px panel placed just below the graph and sharing its width.
        int panelY = graphTop + graphHeight + 26;
        int panelH = 72;
        int panelX = graphLeft;
        int panelW = graphWidth;

        // Background
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF0D0D1A);
        border(g, panelX, panelY, panelW, panelH, 0xFF333355);

        // Header
        g.drawString(font, "\u2630 Data Log (latest first)", panelX + 4, panelY + 3, ACCENT);

        float[] data = store.getData();
        MetricType type = store.getMetricType();
        int n = data.length;

        // Clamp scroll offset for data log
        int visibleRows = 5;
        // With 12 samples the offset is capped at 7; with 3 samples n - 5 is -2, so the max with 0
        // pins it at 0.
        logScrollOffset = Math.max(0, Math.min(logScrollOffset, n - visibleRows));

        int logStartY = panelY + 15;
        int rowH = 10;

        // Show most recent entries at top, scrolled by logScrollOffset
        for (int row = 0; row < visibleRows && (row + logScrollOffset) < n; row++) {
            // Maps a display row back to a data index: with n = 12, offset 0 and row 0 this gives
            // index 11, the newest sample; offset 7 and row 4 gives index 0, the oldest.
            int i = n - 1 - (row + logScrollOffset); // index into data, newest at top
            int y = logStartY + row * rowH;
            // Stops a row that would spill past the panel bottom; five rows of 10 px from panelY +
            // 15 end at panelY + 65, inside the 72 px panel.
            if (y + rowH > panelY + panelH) break;

            String timeAgo = store.getTimeAgo(i);
            String val = type.formatValue(data[i]);

            // Alternating row tint
            if ((row) % 2 == 0) {
                g.fill(panelX + 2, y, panelX + panelW - 2, y + rowH, 0x11FFFFFF);
            }

            // Entry number
            String idx = "#" + (n - i);
            // Numbering counts back from the newest sample, so index 11 of 12 is shown as "#1".
            g.drawString(font, idx, panelX + 6, y + 1, 0xFF444466);

            // Time ago
            g.drawString(font, timeAgo, panelX + 50, y + 1, DIM);

            // Value
            g.drawString(font, val, panelX + 140, y + 1, TEXT);

            // Delta from previous entry (if available)
            if (i > 0) {
                // Compares against the older neighbour i - 1, so the oldest sample gets no delta;
                // zero gets a "+" prefix and the dim colour, positive is green and negative uses
                // WARN.
                float delta = data[i] - data[i - 1];
                String deltaStr = (delta >= 0 ? "+" : "") + formatCompact(delta);
                int deltaColor = delta > 0 ? 0xFF44FF88 : (delta < 0 ? WARN : DIM);
                g.drawString(font, deltaStr, panelX + 230, y + 1, deltaColor);
            }
        }

        // Scroll indicator if more data exists
        if (n > visibleRows) {
            int trackH = 56;
            // Thumb size is proportional to the visible fraction, with a floor of 8 px; for 20
            // samples it is 56 * 5 / 20 = 14. The division by n - visibleRows cannot be zero
            // because n exceeds visibleRows here.
            int thumbH = Math.max(8, trackH * visibleRows / n);
            int thumbY = logStartY + (int)((float) logScrollOffset / (n - visibleRows) * (trackH - thumbH));
            g.fill(panelX + panelW - 4, thumbY, panelX + panelW - 1, thumbY + thumbH, 0xFF444466);
        }
    }

    /**
     * Builds the whole export in one buffer, copies it to the clipboard in a single call, and
     * reports the result on the action bar; csv selects plain time_ago,value blocks, otherwise a
     * summary with statistics and raw data.
     */
    private void exportToClipboard(boolean csv) {
        List<DataChannel> channels = getFilteredChannels();
        // With no channels, nothing is copied and only the error message appears.
        if (channels.isEmpty()) {
            showExportFeedback("\u00a7cNo data to export", false);
            return;
        }

        StringBuilder sb = new StringBuilder();

        if (csv) {
            // CSV export
            for (DataChannel ch : channels) {
                TimeSeriesStore store = ch.getStore();
                MetricType type = store.getMetricType();
                // A positive sample limit takes a window through getDataWindow; otherwise the full
                // series is written.
                int windowCount = getWindowSampleLimit(store);
                sb.append("# ").append(ch.getLabel()).append(" (").append(type.getDisplayName()).append(")\n");
                sb.append("time_ago,value\n");
                float[] data = windowCount > 0 ? store.getDataWindow(windowCount) : store.getData();
                for (int i = 0; i < data.length; i++) {
                    // The age is computed from the sample's position within the window of
                    // data.length samples.
                    sb.append(getWindowTimeAgo(store, i, data.length)).append(",").append(data[i]).append("\n");
                }
                sb.append("\n");
            }
        } else {
            // "stats" export with statistical summary and raw data
            sb.append("=== Create Stats Export ===\n");
            // An empty source type is written as "Unknown".
            sb.append("Source: ").append(panel.getSourceType().isEmpty() ? "Unknown" : panel.getSourceType()).append("\n");
            sb.append("Panel: ").append(panel.getMultiblockWidth()).append("x").append(panel.getMultiblockHeight()).append("\n");
            sb.append("Channels: ").append(channels.size()).append("\n\n");

            for (DataChannel ch : channels) {
                TimeSeriesStore store = ch.getStore();
                MetricType type = store.getMetricType();

                sb.append("--- ").append(ch.getLabel()).append(" ---\n");
                sb.append("  Type: ").append(type.getDisplayName()).append("\n");
                sb.append("  Samples: ").append(store.getSampleCount()).append("\n");
                sb.append("  Duration: ").append(formatTimeDuration(store.getDurationSeconds())).append("\n");

                // Without samples, a channel lists only its type, sample count and duration.
                if (store.getSampleCount() > 0) {
                    int windowCount = getWindowSampleLimit(store);
                    String windowLabel = timeScale > 0 ? " (window: " + timeScale + "s)" : " (all-time)";
                    sb.append("  Current: ").append(type.formatValue(store.getLatestValue())).append("\n");

                    // Summary stats
                    sb.append("  --- Statistics").append(windowLabel).append(" ---\n");
                    // The same windowCount, even a non-positive one, goes to every windowed
                    // statistic, so all figures cover one span.
                    sb.append("  Min: ").append(type.formatValue(store.getMinWindow(windowCount))).append("\n");
                    sb.append("  Max: ").append(type.formatValue(store.getMaxWindow(windowCount))).append("\n");
                    sb.append("  Average: ").append(type.formatValue(store.getAverageWindow(windowCount))).append("\n");
                    sb.append("  Median: ").append(type.formatValue(store.getMedianWindow(windowCount))).append("\n");
                    sb.append("  StdDev: ").append(formatCompact(store.getStdDevWindow(windowCount))).append("\n");
                    sb.append("  P90: ").append(type.formatValue(store.getPercentileWindow(90f, windowCount))).append("\n");
                    sb.append("  P95: ").append(type.formatValue(store.getPercentileWindow(95f, windowCount))).append("\n");
                    // Rate of change is not windowed and so may cover more than the labelled
                    // window.
                    sb.append("  Rate: ").append(formatCompact(store.getRateOfChange())).append("/s\n");

                    // Raw data points
                    sb.append("  --- Raw Data (oldest first) ---\n");
                    float[] data = windowCount > 0 ? store.getDataWindow(windowCount) : store.getData();
                    for (int i = 0; i < data.length; i++) {
                        sb.append("  ").append(getWindowTimeAgo(store, i, data.length)).append(": ").append(type.formatValue(data[i])).append("\n");
                    }
                }
                sb.append("\n");
            }
        }

        try {
            minecraft.keyboardHandler.setClipboard(sb.toString());
            String format = csv ? "CSV" : "stats";
            // String.split drops trailing empty strings, so blank separator lines at the end are
            // not counted.
            int totalLines = sb.toString().split("\n").length;
            showExportFeedback("\u00a7a\u2714 Exported " + channels.size() + " channel(s) (" + totalLines + " lines " + format + ") to clipboard", true);
        } catch (Exception e) {
            showExportFeedback("\u00a7c\u2718 Clipboard copy failed: " + e.getMessage(), false);
        }
    }

    /**
     * Shows the feedback message as an action bar overlay.
     */
    private void showExportFeedback(String message, boolean successOnly) {
        // Shows nothing when no player exists; true sends the message to the action bar rather
        // than chat.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(message), true);
        }
    }

    /**
     * Draws a heading, a source count and one row per capacity source: a type icon, a label, a
     * fill bar, a percentage, a status badge, the amount with an ETA, and an optional mini chart
     * for the expanded row. The list scrolls by capacityScrollOffset.
     */
    private void renderCapacity(GuiGraphics g, List<DataChannel> channels, int mouseX, int mouseY) {
        List<CapacitySourceInfo> sources = buildCapacitySources(channels);

        // An empty source list shows only a hint naming the supported block kinds.
        if (sources.isEmpty()) {
            g.drawCenteredString(font, "No capacity data found",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(font, "Connect a Stressometer, Fluid Tank, or Stockpile Switch",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        // ---- SYSTEM HEALTH header ----
        g.drawString(font, "System Health", graphLeft + 4, graphTop + 4, ACCENT);

        // Right-aligned source count badge
        String countStr = sources.size() + (sources.size() == 1 ? " source" : " sources");
        int countW = font.width(countStr);
        g.drawString(font, countStr, graphLeft + graphWidth - countW - 4, graphTop + 4, DIM);

        // ---- Compute layout ----
        int contentTop = graphTop + 18;
        int availH = graphHeight - 18;
        // Rows share the available height, clamped to 26–56 px; with availH 182, 4 sources get 45
        // px each and 10 sources get the 26 px floor.
        int rowH = Math.min(56, Math.max(26, availH / Math.max(1, sources.size())));
        // Content height counts only base rows plus 2 px gaps, so the 30 px of an expanded row is
        // left out of maxScroll.
        int totalContentH = sources.size() * (rowH + 2);
        int maxScroll = Math.max(0, totalContentH - availH);
        // Only the upper bound is applied here; the offset is not raised to zero.
        capacityScrollOffset = Math.min(capacityScrollOffset, maxScroll);

        // ---- Render rows ----
        int y = contentTop - capacityScrollOffset;

        for (int i = 0; i < sources.size(); i++) {
            CapacitySourceInfo info = sources.get(i);
            boolean expanded = info.sourceId.equals(capacityExpandedSource);
            int totalRowH = expanded ? rowH + 30 : rowH; // expanded section adds 30px

            // Skip rows fully above the visible area
            if (y + totalRowH <= contentTop) {
                // Skipped rows still advance y by the same stride, so later rows keep their
                // scrolled positions.
                y += totalRowH + 2;
                continue;
            }
            // Stop rendering rows fully below the visible area
            if (y >= contentTop + availH) break;

            // Clip the drawable area to the visible content region
            int drawTop = Math.max(y, contentTop);
            // Backgrounds are clipped to the base row height only, so the expanded chart area gets
            // no tint.
            int drawBot = Math.min(y + rowH, contentTop + availH);
            if (drawBot <= drawTop) { y += totalRowH + 2; continue; }

            // Alternating row bg
            if (i % 2 == 0) g.fill(graphLeft + 1, drawTop, graphLeft + graphWidth - 1, drawBot, 0x11FFFFFF);

            // Hover highlight
            boolean hovered = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= y && mouseY < y + rowH;
            // Hover uses the unclipped row bounds, so a partly scrolled row counts as hovered over
            // its full height.
            if (hovered) g.fill(graphLeft + 1, drawTop, graphLeft + graphWidth - 1, drawBot, 0x22FFFFFF);

            // Left color strip for over-threshold
            if (info.pct > 90f) g.fill(graphLeft + 1, drawTop, graphLeft + 3, drawBot, WARN);

            // Always-visible type icon
            String typeIcon = getCapacityTypeIcon(info.sourceTypeRaw);
            // The icon turns to WARN above 80 %, but the left strip appears only above 90 %.
            g.drawString(font, typeIcon, graphLeft + 5, y + 4, info.pct > 80 ? WARN : ACCENT);

            // Label (pushed right to make room for icon)
            int labelW = graphWidth / 3 - 22;
            // The label starts 20 px in to leave room for the icon and is truncated to a third of
            // the width minus 22 px.
            g.drawString(font, truncate(info.displayLabel, labelW), graphLeft + 20, y + 4, TEXT);

            // Bar
            int barX = graphLeft + graphWidth / 3;
            int barW = graphWidth / 3;
            int barH = Math.max(6, rowH / 3);
            int barY = y + rowH / 2 - barH / 2;
            // The fraction is clamped to 0–1, so 150 % fills the bar; with barW 90 and 45 %, fill
            // is 40 px.
            int fill = (int)(barW * Math.max(0, Math.min(1f, info.pct / 100f)));
            // Bar colour is red above 80 %, orange above 50 % and amber otherwise.
            int barColor = info.pct > 80 ? 0xFFFF4444 : info.pct > 50 ? 0xFFFF8844 : 0xFFFFAA33;
            // Only draw bar if it's within the visible area
            if (barY >= contentTop && barY + barH <= contentTop + availH) {
                // The bar is drawn only when it lies wholly inside the visible region, so it
                // vanishes rather than being cut.
                g.fill(barX, barY, barX + barW, barY + barH, 0xFF1A1A2A);
                border(g, barX, barY, barW, barH, DIM);
                if (fill > 0) g.fill(barX + 1, barY + 1, barX + 1 + fill, barY + barH - 1, barColor);
            }

            // % label — color-coded by severity
            int pctLabelX = graphLeft + graphWidth * 2 / 3 + barW / 3 + 2;
            // Rounded to a whole percent, for example 37.5 becomes "38%".
            g.drawString(font, String.format("%.0f%%", info.pct), pctLabelX, y + 4, barColor);

            // Status badge — right-aligned, color-coded
            String stStatus; int stColor;
            // Badge thresholds differ from the bar's: 78 % shows an orange WARN badge with a red
            // bar, and CRIT starts only above 90 %.
            if      (info.pct > 90f) { stStatus = "CRIT"; stColor = WARN; }
            else if (info.pct > 75f) { stStatus = "WARN"; stColor = 0xFFFF8844; }
            else                     { stStatus = "OK";   stColor = 0xFFFFAA33; }
            String badge = "[" + stStatus + "]";
            int bw = font.width(badge);
            g.drawString(font, badge, graphLeft + graphWidth - bw - 4, y + 4, stColor);

            // Amount and ETA text (only when row has enough space)
            if (rowH >= 24 && y + rowH - 11 < contentTop + availH && y + rowH - 11 >= contentTop) {
                // Amount text sits 11 px above the row bottom and is drawn only when that line is
                // visible; the rowH check always passes because rows are at least 26 px.
                String amtText = formatMetricCompact(info.amountType, info.used) + info.usedSuffix
                    + " / " + formatMetricCompact(info.amountType, info.total);
                g.drawString(font, amtText, graphLeft + 20, y + rowH - 11, DIM);
                if (info.pctStore != null) {
                    // The ETA comes from the fill-percentage history; a null result draws nothing.
                    String eta = computeCapacityEta(info.pctStore, info.pct);
                    if (eta != null) g.drawString(font, eta, pctLabelX, y + rowH - 11, DIM);
                }
            }

            // ---- Expanded mini chart ----
            if (expanded && info.pctStore != null && info.pctStore.getSampleCount() >= 2) {
                // The 26 px chart fits inside the 30 px expansion, 2 px below the base row, and is
                // drawn only when it is fully visible and has at least two points.
                int chartY = y + rowH + 2;
                if (chartY >= contentTop && chartY + 26 <= contentTop + availH) {
                    float[] chartData = timeScale > 0
                        ? info.pctStore.getDataForTimeScale(timeScale)
                        : info.pctStore.getData();
                    if (chartData.length >= 2) {
                        renderMiniLineChart(g, chartData, graphLeft + 4, chartY, graphWidth - 8, 26, barColor);
                    }
                }
            }

            // Each row advances by its full height, including any expansion, plus a 2 px gap.
            y += totalRowH + 2;
        }

        // Scroll indicator when the rows overflow the visible area
        if (totalContentH > availH) {
            // Thumb height follows the visible fraction with an 8 px floor; availH 182 and content
            // 470 give 182 * 182 / 470 = 70.
            int thumbH = Math.max(8, availH * availH / totalContentH);
            // maxScroll is positive whenever content overflows, so the guard only protects the
            // division.
            int thumbY = contentTop + (maxScroll > 0
                ? (int)((float) capacityScrollOffset / maxScroll * (availH - thumbH))
                : 0);
            g.fill(graphLeft + graphWidth - 3, thumbY, graphLeft + graphWidth - 1, thumbY + thumbH, 0xFF444466);
        }
    }

    /**
     * Groups channels by source id and resolves one capacity entry per source,
     * skipping legacy channels and sources without capacity data.
     */
    private List<CapacitySourceInfo> buildCapacitySources(List<DataChannel> channels) {
        // Insertion order keeps sources in the order their first channel appears, which fixes the
        // on-screen row order.
        Map<String, List<DataChannel>> channelsBySource = new LinkedHashMap<>();
        for (DataChannel ch : channels) {
            String sourceId = StatsDisplaySettings.extractSourceId(ch.getId());
            channelsBySource.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(ch);
        }

        List<CapacitySourceInfo> result = new ArrayList<>();
        for (Map.Entry<String, List<DataChannel>> entry : channelsBySource.entrySet()) {
            String sourceId = entry.getKey();
            // Channels grouped under "legacy" never produce a capacity row.
            if ("legacy".equals(sourceId)) continue;

            // A null result means no pattern matched, and that source is dropped.
            CapacitySourceInfo info = resolveCapacitySource(sourceId, entry.getValue());
            if (info != null)
                result.add(info);
        }

        return result;
    }

    /**
     * Capacity sources merged by merge key: fluid sources observing the same
     * block position collapse into one entry, all others stay per source.
     */
    private List<CapacitySourceInfo> buildInventoryCapacitySources(List<DataChannel> channels) {
        // Entries that share a merge key are folded pairwise in encounter order, and the merged
        // entry keeps the position of the first one.
        LinkedHashMap<String, CapacitySourceInfo> mergedBySource = new LinkedHashMap<>();
        for (CapacitySourceInfo info : buildCapacitySources(channels)) {
            String mergeKey = inventoryCapacityMergeKey(info);
            CapacitySourceInfo existing = mergedBySource.get(mergeKey);
            mergedBySource.put(mergeKey, existing == null
                ? info
                : mergeInventoryCapacitySource(existing, info));
        }
        return new ArrayList<>(mergedBySource.values());
    }

    /**
     * Discovers Flow Meter sources and extracts their live fluid rate for the dashboard.
     *
     * Flow Meters produce _flow_rate_mbt (mB/tick), _flow_total_mb and _fluid_id channels
     * under IDs like src_<srcId>_auto_flow_rate_mbt.
     *
     * @return one CapacitySourceInfo per Flow Meter source, with fluid name as label
     */
    private List<CapacitySourceInfo> buildFlowMeterFluidEntries(List<DataChannel> channels) {
        // Keyed by source id, so a source with several rate channels still yields one entry.
        LinkedHashMap<String, CapacitySourceInfo> result = new LinkedHashMap<>();

        for (DataChannel ch : channels) {
            String id = ch.getId();
            if (id == null || !id.endsWith("_auto_flow_rate_mbt")) continue;

            String srcId = StatsDisplaySettings.extractSourceId(id);
            // A missing, empty or already-handled source id is skipped.
            if (srcId == null || srcId.isEmpty() || result.containsKey(srcId)) continue;

            // Sibling total and fluid channels are found by exact id under the same source prefix,
            // scanning the whole channel list for each rate channel.
            String prefix = "src_" + srcId + "_auto_";

            DataChannel totalCh  = null;
            DataChannel fluidCh  = null;

            for (DataChannel other : channels) {
                String oid = other.getId();
                if (oid == null) continue;
                if      (oid.equals(prefix + "flow_total_mb")) totalCh = other;
                else if (oid.equals(prefix + "fluid_id"))      fluidCh = other;
            }

            // The rate is rounded to an integer, while the total is truncated by the long cast; a
            // missing total channel gives 0.
            int  rateMbt  = Math.round(ch.getStore().getLatestValue());
            long totalMb  = (totalCh != null) ? (long) totalCh.getStore().getLatestValue() : 0L;
            // The fluid id is read from the fluid channel's label, not its samples; only ids
            // containing ":" get a palette name.
            String fluidModId = (fluidCh != null && fluidCh.getLabel() != null) ? fluidCh.getLabel() : "";
            String fluidName  = fluidModId.contains(":")
                ? FluidPalette.displayNameForFluidId(fluidModId)
                : "No fluid";

            // Falls back to "Flow Meter" when the source has no config or its observed label is
            // null or blank.
            String srcLabel;
            SourceConfig sourceConfig = panel.getSourceRegistry().get(srcId);
            if (sourceConfig != null
                    && sourceConfig.getObservedDisplayLabel() != null
                    && !sourceConfig.getObservedDisplayLabel().isBlank()) {
                srcLabel = sourceConfig.getObservedDisplayLabel();
            } else {
                srcLabel = "Flow Meter";
            }

            // Stores the total as used, with zero capacity and percentage, no history and
            // hasCapacity false, so the entry carries a running total rather than a fill level.
            CapacitySourceInfo info = new CapacitySourceInfo(
                srcId, fluidName, srcLabel,
                totalMb,
                0f, 0f,
                MetricType.FLUID_MB, " total",
                null, false, false
            );
            // Embed the rate string in the source info so the render code can show it
            info.subLine = rateMbt + " mB/t \u00b7 " + (rateMbt * 20) + " mB/s";
            result.put(srcId, info);
        }

        return new ArrayList<>(result.values());
    }

    /**
     * Non-fluid entries keep their own source id as key, so they are never merged; a null entry
     * maps to "unknown".
     */
    private String inventoryCapacityMergeKey(CapacitySourceInfo info) {
        if (info == null || info.amountType != MetricType.FLUID_MB) {
            return info == null ? "unknown" : info.sourceId;
        }

        // The observed target position wins over the source's own position; the packed long of the
        // position makes two sources on the same tank share a key.
        SourceConfig sourceConfig = panel.getSourceRegistry().get(info.sourceId);
        BlockPos targetPos = sourceConfig != null && sourceConfig.getObservedTargetPos() != null
            ? sourceConfig.getObservedTargetPos()
            : (sourceConfig != null ? sourceConfig.getSourcePos() : null);

        // Fluid sources with no known position fall back to a per-source key.
        return targetPos != null
            ? "fluid:" + targetPos.asLong()
            : "fluid:" + info.sourceId;
    }

    /**
     * Both entries observe the same tank, so amounts take the larger value instead of summing; a =
     * 3000 and b = 2500 give used 3000.
     */
    private CapacitySourceInfo mergeInventoryCapacitySource(
            CapacitySourceInfo a,
            CapacitySourceInfo b) {
        // One fuel-reserve member makes the whole merged entry a fuel reserve.
        boolean fuelReserveGroup = a.fuelReserve || b.fuelReserve;
        CapacitySourceInfo display = preferInventoryCapacityDisplaySource(a, b, fuelReserveGroup);
        float used = Math.max(a.used, b.used);
        boolean hasCapacity = a.hasCapacity || b.hasCapacity;
        // Total is never below used and is 0 when neither side reports capacity; with used 3000
        // and total 8000, pct is 37.5.
        float total = hasCapacity ? Math.max(Math.max(a.total, b.total), used) : 0f;
        float pct = hasCapacity && total > 0f
            ? Math.max(0f, Math.min(100f, used * 100f / total))
            : 0f;
        // Keeps the chosen display entry's history when present, otherwise whichever side has one.
        TimeSeriesStore pctStore = display.pctStore != null ? display.pctStore : (a.pctStore != null ? a.pctStore : b.pctStore);

        // A fuel-reserve group gets a fixed type label instead of the display entry's raw type.
        String typeLabel = fuelReserveGroup ? "Diesel Fuel Reserve" : display.sourceTypeRaw;
        return new CapacitySourceInfo(
            display.sourceId,
            display.displayLabel,
            typeLabel,
            used,
            total,
            pct,
            display.amountType,
            display.usedSuffix,
            pctStore,
            hasCapacity,
            fuelReserveGroup
        );
    }

    /**
     * Picks the entry whose label and type represent the merge: first a fuel-reserve member in a
     * fuel group, then one with capacity, then the larger amount; ties go to a.
     */
    private CapacitySourceInfo preferInventoryCapacityDisplaySource(
            CapacitySourceInfo a,
            CapacitySourceInfo b,
            boolean fuelReserveGroup) {
        if (fuelReserveGroup) {
            if (b.fuelReserve && !a.fuelReserve) return b;
            if (a.fuelReserve && !b.fuelReserve) return a;
        }

        if (b.hasCapacity && !a.hasCapacity) return b;
        if (a.hasCapacity && !b.hasCapacity) return a;
        return b.used > a.used ? b : a;
    }

    /**
     * Resolves a capacity entry from stress, fluid, stock or item channels, in that order,
     * falling back to the inventory snapshot source.
     */
    private CapacitySourceInfo resolveCapacitySource(String sourceId, List<DataChannel> chs) {
        // Across every stage, stressSU holds the "used" channel and capacitySU the capacity
        // channel, whatever metric they measure; a stage succeeds only when both are found.
        DataChannel stressSU = null, capacitySU = null, pctCh = null;
        MetricType amountType = MetricType.STRESS_SU;
        String usedSuffix = " used";
        SourceConfig cfg = panel.getSourceRegistry().get(sourceId);
        // Without a config, the raw source id serves as the label and the type is empty.
        String displayLabel = cfg != null ? cfg.getObservedDisplayLabel() : sourceId;
        String sourceTypeRaw = cfg != null ? cfg.getSourceType() : "";

        // Matching uses substring tests on the channel id, and the last matching channel wins.
        for (DataChannel ch : chs) {
            String field = ch.getId();
            if (field.contains("stress_su"))
                stressSU = ch;
            else if (field.contains("capacity_su"))
                capacitySU = ch;
            else if (field.contains("stress_pct"))
                pctCh = ch;
        }

        // Fluid stage: all three slots are reset, then filled from the candidate field names.
        if (stressSU == null || capacitySU == null) {
            stressSU = null;
            capacitySU = null;
            pctCh = null;
            amountType = MetricType.FLUID_MB;
            usedSuffix = " stored";
            stressSU = findMetricChannel(chs,
                "reserve_fuel_amount",
                "fuel_amount",
                "fluid_amount",
                "oil_remaining_mb");
            capacitySU = findMetricChannel(chs,
                "reserve_fuel_capacity",
                "fuel_capacity",
                "fluid_capacity",
                "tank_capacity");
            pctCh = findMetricChannel(chs,
                "reserve_fuel_fill_pct",
                "fuel_fill_pct",
                "fluid_fill_pct",
                "tank_fill",
                "fill_pct");
        }

        // Stock stage: the amount type comes from the level channel's own store, so stock can be
        // counted in items, fluid or another metric.
        if (stressSU == null || capacitySU == null) {
            stressSU = null;
            capacitySU = null;
            pctCh = null;
            usedSuffix = " stored";
            for (DataChannel ch : chs) {
                String field = ch.getId();
                if (field.contains("stock_level"))
                    stressSU = ch;
                else if (field.contains("stock_capacity"))
                    capacitySU = ch;
                else if (field.contains("fill_pct"))
                    pctCh = ch;
            }
            if (stressSU != null) amountType = stressSU.getStore().getMetricType();
        }

        // Item stage: a slot capacity below 0.5, in practice zero, counts as no match.
        if (stressSU == null || capacitySU == null) {
            stressSU = null;
            capacitySU = null;
            pctCh = null;
            amountType = MetricType.ITEM_COUNT;
            usedSuffix = " items";
            for (DataChannel ch : chs) {
                String field = ch.getId();
                if (field.contains("total_items"))
                    stressSU = ch;
                else if (field.contains("slot_capacity"))
                    capacitySU = ch;
            }
            if (stressSU == null || capacitySU == null
                    || capacitySU.getStore().getLatestValue() < 0.5f) {
                stressSU = null;
                capacitySU = null;
            }
        }

        // When no stage matched, the inventory snapshot source decides, and it may return null.
        if (stressSU == null || capacitySU == null)
            return resolveInventorySnapshotSource(sourceId, chs);

        // A channel with no samples reads as 0 used.
        float used = stressSU.getStore().getSampleCount() > 0
            ? stressSU.getStore().getLatestValue()
            : 0;
        // Capacity is floored at 1, so a zero or missing value never divides by zero; 0 becomes 1.
        float total = Math.max(
            1,
            capacitySU.getStore().getSampleCount() > 0
                ? capacitySU.getStore().getLatestValue()
                : 1);
        // A sampled percentage channel wins; otherwise it is computed, for example 256 / 1024 *
        // 100 = 25.
        float pct = (pctCh != null && pctCh.getStore().getSampleCount() > 0)
            ? pctCh.getStore().getLatestValue()
            : (total > 0 ? used / total * 100 : 0);
        // Every entry resolved through these stages reports hasCapacity true.
        return new CapacitySourceInfo(
            sourceId,
            displayLabel,
            sourceTypeRaw,
            used,
            total,
            pct,
            amountType,
            usedSuffix,
            pctCh != null ? pctCh.getStore() : null,
            true,
            isFuelReserveGroup(displayLabel, sourceTypeRaw, chs));
    }

    /**
     * The suffix order sets priority, because suffixes form the outer loop: with suffixes ("a",
     * "b") and channels [b, a], the channel containing "a" is returned. Matching uses contains,
     * not endsWith, and a channel with a null id is skipped; no match, or no suffixes, gives null.
     */
    private StatsDisplayPanelBE.DataChannel findMetricChannel(List<StatsDisplayPanelBE.DataChannel> channels, String... suffixes) {
        for (String sfx : suffixes) {
            for (StatsDisplayPanelBE.DataChannel ch : channels) {
                String id = ch.getId();
                if (id == null || !id.contains(sfx)) continue;
                return ch;
            }
        }
        return null;
    }

    /**
     * Picks one observed amount for a source, in this precedence: a total_items channel, then the
     * sum of item channels, then the sum of fluid channels. An unregistered source falls back to
     * its id as label and an empty type, which fails the type test and returns null.
     */
    private CapacitySourceInfo resolveInventorySnapshotSource(String sourceId,
                                                              List<StatsDisplayPanelBE.DataChannel> channels) {
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        String label = config != null ? config.getObservedDisplayLabel() : sourceId;
        String type = config != null ? config.getSourceType() : "";
        if (!isInventoryStorageSourceType(type)) return null;

        StatsDisplayPanelBE.DataChannel totalChannel = null;
        float itemSum = 0f;
        boolean hasItems = false;
        float fluidSum = 0f;
        boolean hasFluid = false;
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            // Channels with no samples are ignored, so an empty store never adds to a sum or
            // becomes the total channel.
            if (store.getSampleCount() <= 0) continue;
            String id = ch.getId().toLowerCase(Locale.ROOT);
            MetricType metricType = store.getMetricType();
            if (metricType == MetricType.ITEM_COUNT) {
                // Ids containing unique_types are never summed, even though their metric type is
                // ITEM_COUNT.
                if (id.contains("unique_types")) continue;
                // If several channels match, the last one wins. Its value later overrides any
                // per-item sum gathered in the same pass.
                if (id.contains("total_items")) {
                    totalChannel = ch;
                    continue;
                }
                // Only ids containing "_item_" reach the sum; any other ITEM_COUNT channel is
                // dropped.
                if (!id.contains("_item_") && !id.contains("auto_item_")) continue;
                itemSum += store.getLatestValue();
                hasItems = true;
                continue;
            }
            // Skip capacity and threshold channels, only sum observed fluid amounts
            if (metricType == MetricType.FLUID_MB
                && !id.contains("capacity")
                && !id.contains("water_supply")
                && !id.contains("lower_thresh")
                && !id.contains("upper_thresh")
                && !id.contains("min_level")) {
                // Example: two observed tanks reading 4000 and 1000 give fluidSum 5000, reported
                // as FLUID_MB.
                fluidSum += store.getLatestValue();
                hasFluid = true;
            }
        }

        // The total channel takes priority even when item channels were also summed in the loop.
        if (totalChannel != null) {
            return new CapacitySourceInfo(sourceId, label, type, totalChannel.getStore().getLatestValue(), 0f, 0f,
                MetricType.ITEM_COUNT, " observed", null, false, false);
        }
        if (hasItems) {
            return new CapacitySourceInfo(sourceId, label, type, itemSum, 0f, 0f,
                MetricType.ITEM_COUNT, " observed", null, false, false);
        }
        // The fuel-reserve flag is worked out only on the fluid path; the two item paths always
        // pass false.
        if (hasFluid) {
            return new CapacitySourceInfo(sourceId, label, type, fluidSum, 0f, 0f,
                MetricType.FLUID_MB, " observed", null, false, isFuelReserveGroup(label, type, channels));
        }
        return null;
    }

    /**
     * True when the source label, source type, or any channel id or label holds a fuel keyword;
     * null channels are skipped.
     */
    private boolean isFuelReserveGroup(String label, String type,
                                        List<StatsDisplayPanelBE.DataChannel> channels) {
        if (containsFuelReserveText(label) || containsFuelReserveText(type)) return true;
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch == null) continue;
            if (containsFuelReserveText(ch.getId()) || containsFuelReserveText(ch.getLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring match. "fuel_" and "fuel " need a following separator, so "Fuel
     * Tank" matches but a value ending in plain "fuel" does not.
     */
    private boolean containsFuelReserveText(String value) {
        if (value == null) return false;
        String norm = value.toLowerCase(Locale.ROOT);
        return norm.contains("reserve")
            || norm.contains("diesel")
            || norm.contains("gasoline")
            || norm.contains("biodiesel")
            || norm.contains("ethanol")
            || norm.contains("plantoil")
            || norm.contains("plant oil")
            || norm.contains("fuel_")
            || norm.contains("fuel ");
    }

    /**
     * A broad case-insensitive substring test: "Item Vault" matches twice over. Null and empty
     * strings give false, which is what rejects unregistered sources above.
     */
    private boolean isInventoryStorageSourceType(String type) {
        if (type == null) return false;
        String norm = type.toLowerCase(Locale.ROOT);
        return norm.contains("stockpile")
            || norm.contains("threshold")
            || norm.contains("observer")
            || norm.contains("vault")
            || norm.contains("barrel")
            || norm.contains("chest")
            || norm.contains("storage")
            || norm.contains("inventory")
            || norm.contains("tank")
            || norm.contains("fluid")
            || norm.contains("fuel")
            || norm.contains("reserve")
            || norm.contains("item")
            || norm.contains("production detector");
    }

    /**
     * Returns null unless both the store and the returned 60-step data hold at least 3 points. The
     * regression slope is treated as percent per second and scaled to per minute.
     */
    private String computeCapacityEta(TimeSeriesStore store, float currentPct) {
        if (store == null || store.getSampleCount() < 3) return null;
        float[] data = store.getDataForTimeScale(60); // 60s timescale
        if (data == null || data.length < 3) return null;
        LinearRegression.RegressionCoefficients reg = LinearRegression.compute(data, 0, data.length);
        if (reg == null) return null;
        double slopePerSec = reg.slope();
        if (Math.abs(slopePerSec) < 0.003) return null; // Too flat to predict
        double slopePerMin = slopePerSec * 60.0;
        if (slopePerMin > 0) {
            // Filling up: time to 100%
            double minsToFull = (100.0 - currentPct) / slopePerMin;
            if (minsToFull <= 0 || minsToFull > 120) return null;
            return "\u2191 " + formatEtaMinutes((float) minsToFull);
        } else {
            // Emptying: time to 0%
            double minsToEmpty = currentPct / (-slopePerMin);
            if (minsToEmpty <= 0 || minsToEmpty > 120) return null;
            return "\u2193 " + formatEtaMinutes((float) minsToEmpty);
        }
    }

    /**
     * Truncates rather than rounds: 0.5 gives "~30s", 0.005 gives "~1s" through the max, 45.7
     * gives "~45m", and anything from 60 up gives ">1h".
     */
    private String formatEtaMinutes(float minutes) {
        if (minutes < 1) return "~" + Math.max(1, (int)(minutes * 60)) + "s";
        if (minutes < 60) return "~" + (int)minutes + "m";
        return ">1h";
    }

    /**
     * Checks run in order, so a type such as "fluid storage" gets the fluid icon before the
     * storage test is reached. Null or unmatched types get the plain box.
     */
    private static String getCapacityTypeIcon(String type) {
        if (type == null) return "\u25a1";
        String t = type.toLowerCase(Locale.ROOT);
        if (t.contains("stress") || t.contains("kinetic") || t.contains("network")) return "\u26a1";
        if (t.contains("fluid") || t.contains("tank") || t.contains("pipe")) return "\ud83e\udea3";
        if (t.contains("stock") || t.contains("chest") || t.contains("item") || t.contains("storage")) return "\ud83d\udce6";
        return "\u25a1";
    }

    /**
     * Null when the channel id is null, when no source id can be extracted from it, or when that
     * source is not registered.
     */
    private SourceConfig getSourceConfigForChannel(String channelId) {
        if (channelId == null) return null;
        String sourceId = StatsDisplaySettings.extractSourceId(channelId);
        if (sourceId == null || sourceId.isEmpty()) return null;
        return panel.getSourceRegistry().get(sourceId);
    }

    // Production View

    /**
     * One merged production or consumption row; rate is in items per minute, and channel may be
     * null, which describeProductionOrigin checks for.
     */
    private static class ProductionEntry {
        /**
         * Immutable row value; one entry may stand for several merged channels sharing a label,
         * with contributorCount filled in by the accumulator.
         */
        final StatsDisplayPanelBE.DataChannel channel;

        final String label;

        final float rate, trend;

        final String sourceType;

        final int contributorCount;

        ProductionEntry(StatsDisplayPanelBE.DataChannel channel, String label, float rate, float trend,
                        String sourceType, int contributorCount) {
            this.channel = channel;
            this.label = label;
            this.rate = rate;
            this.trend = trend;
            this.sourceType = sourceType;
            this.contributorCount = contributorCount;
        }
    }

    /**
     * Only two kinds of channel qualify: rate-metric stores and observer snapshot channels. Each
     * channel's rate and trend go into an accumulator keyed by its resolved label.
     */
    private List<ProductionEntry> buildProductionEntries(List<StatsDisplayPanelBE.DataChannel> channels) {
        Map<String, ProductionAccumulator> accumulators = new LinkedHashMap<>();
        long now = getGuiRenderTick();

        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            if (store.getSampleCount() <= 0) continue;

            String sourceType = getSourceTypeForChannel(ch);
            float rate;
            float trend;
            if (isProductionRateMetric(store.getMetricType())) {
                rate = computeProductionRate(store);
                trend = computeTrend(store);
            } else if (isObserverProductionSnapshotChannel(ch, sourceType)) {
                // The 15 matches the "last 15s average delta" window named in the empty-state
                // hint.
                rate = computeObserverProductionRate(store, now, PRODUCTION_RATE_WINDOW_SECONDS);
                trend = computeObserverProductionTrend(store, now);
            } else {
                continue;
            }
            // Rates of 0.01 or less are dropped, except for production detector sources, which are
            // kept even at zero.
            if (rate <= MIN_VISIBLE_PRODUCTION_RATE && !"production detector".equalsIgnoreCase(sourceType)) continue;

            String displayLabel = resolveProductionEntryLabel(ch.getLabel());
            if (displayLabel.isEmpty()) continue;
            // Lowercasing the key merges "Iron Ingot" and "iron ingot" into one accumulator that
            // shows the first spelling seen. The LinkedHashMap keeps first-seen order for equal
            // rates.
            String key = displayLabel.toLowerCase(Locale.ROOT);
            ProductionAccumulator accumulator = accumulators.get(key);
            if (accumulator == null) {
                accumulator = new ProductionAccumulator(displayLabel);
                accumulators.put(key, accumulator);
            }
            accumulator.add(ch, rate, trend, sourceType);
        }

        List<ProductionEntry> list = new ArrayList<>(accumulators.size());
        for (ProductionAccumulator accumulator : accumulators.values()) {
            list.add(accumulator.toEntry());
        }
        // Sort by rate descending
        list.sort((a, b) -> Float.compare(b.rate, a.rate));
        return list;
    }

    /**
     * Used only to choose the hint text when the production view has nothing to show.
     */
    private boolean hasObserverProductionSnapshots(List<StatsDisplayPanelBE.DataChannel> channels) {
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch.getStore().getSampleCount() <= 0) continue;
            String sourceType = getSourceTypeForChannel(ch);
            if (isObserverProductionSnapshotChannel(ch, sourceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the method above, this only steers the empty-state hint; empty stores are skipped.
     */
    private boolean hasProductionRateChannels(List<StatsDisplayPanelBE.DataChannel> channels) {
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch.getStore().getSampleCount() <= 0) continue;
            if (isProductionRateMetric(ch.getStore().getMetricType())) {
                return true;
            }
        }
        return false;
    }

    private void renderProductionView(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> active, int mx, int my) {
        // Cleared first so hit boxes from the previous frame or scroll position cannot be clicked.
        prodRowHits.clear();
        List<ProductionEntry> producing = buildProductionEntries(active);
        List<ProductionEntry> consuming = buildConsumingEntries(active);
        Comparator<ProductionEntry> sortComparator = getProductionSortComparator(productionSortMode);
        producing.sort(sortComparator);
        consuming.sort(sortComparator);

        // Build set of used labels for idle calculation
        Set<String> usedLabels = new HashSet<>();
        // Lowercased to match the accumulator keys, so labels already listed are left out of the
        // idle list.
        for (ProductionEntry e : producing) usedLabels.add(e.label.toLowerCase(Locale.ROOT));
        for (ProductionEntry e : consuming) usedLabels.add(e.label.toLowerCase(Locale.ROOT));
        List<String> idleLabels = buildIdleProductionLabels(active, usedLabels);

        if (producing.isEmpty() && consuming.isEmpty() && idleLabels.isEmpty()) {
            boolean hasObserver = hasObserverProductionSnapshots(active);
            boolean hasRate = hasProductionRateChannels(active);
            g.drawCenteredString(font, "No production data yet",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(font,
                hasObserver ? "Observer rates use the last 15s average delta"
                : hasRate ? "Linked rate sources are currently idle"
                : "Use a Content Observer, tunnel, or Production Detector",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        // Summary line
        float netRate = 0;
        // Example: producing 12.0 and 3.5 with a consuming entry of -5.0 gives "NET: +10.5/m" in
        // green; values between -0.1 and 0.1 use DIM.
        for (ProductionEntry e : producing) netRate += e.rate;
        for (ProductionEntry e : consuming) netRate += e.rate;
        int netColor = netRate > 0.1f ? 0xFF44FF88 : netRate < -0.1f ? WARN : DIM;

        String totalLabel = String.format("NET: %+.1f/m", netRate);

        // Sort button in header
        String[] sortLabels = {"Rate", "A-Z", "Trend"};
        String sortText = "[" + sortLabels[productionSortMode % sortLabels.length] + "]";
        prodSortBtnW = font.width(sortText) + 4;
        // These bounds are stored for click handling; the hover test below includes both edges.
        prodSortBtnH = 10;
        prodSortBtnX = graphLeft + graphWidth - prodSortBtnW - 2;
        prodSortBtnY = graphTop + 2;

        g.drawString(font, "Throughput Ledger", graphLeft + 4, graphTop + 4, ACCENT);
        g.drawString(font, totalLabel, graphLeft + graphWidth / 2 - font.width(totalLabel) / 2, graphTop + 4, netColor);
        boolean sortHover = mx >= prodSortBtnX && mx <= prodSortBtnX + prodSortBtnW
                         && my >= prodSortBtnY && my <= prodSortBtnY + prodSortBtnH;
        g.drawString(font, sortText, prodSortBtnX + 2, graphTop + 4, sortHover ? ACCENT : DIM);

        int contentTop = graphTop + 18;
        int contentH = graphHeight - 22;
        // Rows are 18 px high: graphHeight 130 gives contentH 108 and 6 visible rows, and there is
        // never less than 1.
        int maxVisible = Math.max(1, contentH / 18);

        // Section headers with accent bands
        List<ProductionEntry> allVisible = new ArrayList<>();
        List<String> sectionHeaders = new ArrayList<>();
        List<Boolean> headerFlags = new ArrayList<>();
        if (!producing.isEmpty()) {
            allVisible.add(null);
            sectionHeaders.add("\u25b6 PRODUCING (" + producing.size() + ")"); headerFlags.add(true);
            for (ProductionEntry e : producing) { allVisible.add(e); sectionHeaders.add(null); headerFlags.add(false); }
        }
        if (!consuming.isEmpty()) {
            allVisible.add(null);
            sectionHeaders.add("\u25bc CONSUMING (" + consuming.size() + ")"); headerFlags.add(true);
            for (ProductionEntry e : consuming) { allVisible.add(e); sectionHeaders.add(null); headerFlags.add(false); }
        }
        if (!idleLabels.isEmpty()) {
            String idleText = "Idle: " + String.join(", ", idleLabels);
            allVisible.add(null); sectionHeaders.add(idleText); headerFlags.add(true);
        }

        // Clamp scroll offset
        int totalRows = allVisible.size();
        // Example: 10 rows with 6 visible gives maxOffset 4.
        int maxOffset = Math.max(0, totalRows - maxVisible);
        productionScrollOffset = Math.min(productionScrollOffset, maxOffset);

        // Find max rate for proportional bars
        float maxRate = 0.001f;
        for (ProductionEntry e : producing) maxRate = Math.max(maxRate, e.rate);
        for (ProductionEntry e : consuming) maxRate = Math.max(maxRate, Math.abs(e.rate));

        ProductionEntry hoveredEntry = null;
        // Despite its name, halfW is one third of graphWidth; it bounds the name column and places
        // the bar.
        int halfW = graphWidth / 3;

        for (int i = 0; i < maxVisible && (i + productionScrollOffset) < totalRows; i++) {
            int idx = i + productionScrollOffset;
            ProductionEntry entry = allVisible.get(idx);
            String headerText = sectionHeaders.get(idx);
            boolean isHeader = headerFlags.get(idx);
            int y = contentTop + i * 18;

            // The header's colour comes from its text prefix, so changing the header wording
            // changes how it is coloured.
            if (isHeader && headerText != null) {
                // Section header with accent band
                boolean isIdle = headerText.startsWith("Idle:");
                boolean isConsuming = headerText.startsWith("\u25bc");
                int headerColor = isIdle ? DIM : isConsuming ? WARN : 0xFF44FF88;
                int bandColor = isIdle ? 0x0BFFFFFF : 0x14FFFFFF;

                g.fill(graphLeft + 1, y, graphLeft + graphWidth - 1, y + 18, bandColor);
                // The mask keeps the RGB and caps alpha at 0x55, giving a faint underline in the
                // header colour.
                hline(g, graphLeft + 4, graphLeft + graphWidth - 4, y + 18 - 1, headerColor & 0x55FFFFFF);
                g.drawString(font, headerText, graphLeft + 6, y + 5, headerColor);
                continue;
            }
            if (entry == null) continue;

            // A linear search per row; without an equals override this is a reference check, so an
            // entry is treated as consuming only if it came from that list.
            boolean isConsumingSection = consuming.contains(entry);
            int rateColor = isConsumingSection ? WARN : 0xFF44FF88;
            boolean hovered = mx >= graphLeft && mx <= graphLeft + graphWidth
                && my >= y && my < y + 18;

            // Alternating row background
            if (i % 2 == 0) {
                g.fill(graphLeft + 1, y, graphLeft + graphWidth - 1, y + 18, 0x11FFFFFF);
            }
            if (hovered) {
                g.fill(graphLeft + 1, y, graphLeft + graphWidth - 1, y + 18, 0x22FFFFFF);
                hoveredEntry = entry;
            }

            prodRowHits.add(new ProductionRowHit(entry, y, y + 18));

            int x = graphLeft + 4;

            // Item icon
            ItemStack icon = resolveItemIcon(entry.label);
            // The icon is drawn at 75% scale; push and pop keep the translate and scale from
            // reaching later draws.
            if (!icon.isEmpty()) {
                g.pose().pushPose();
                g.pose().translate(x, y + 1, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.renderItem(icon, 0, 0);
                g.pose().popPose();
            }
            x += 14;

            // Item name
            String maxedName = truncate(entry.label, halfW - 4);
            g.drawString(font, maxedName, x, y + 5, TEXT);

            // Proportional mini bar
            int barX = graphLeft + 14 + halfW;
            int barMaxW = graphWidth / 4;
            // Example: a rate of 6 with maxRate 12 and barMaxW 50 fills 25 px; consuming rates use
            // their magnitude.
            int barFillW = (int)(Math.abs(entry.rate) / maxRate * barMaxW);
            g.fill(barX, y + 4, barX + barMaxW, y + 18 - 4, 0xFF1A1A2A);
            if (barFillW > 0) g.fill(barX, y + 4, barX + barFillW, y + 18 - 4, rateColor);

            // Rate + trend
            int rateX = barX + barMaxW + 4;
            String rateStr = String.format("%+.1f/m", entry.rate);
            g.drawString(font, rateStr, rateX, y + 5, rateColor);
            int trendX = rateX + font.width(rateStr) + 4;
            String trendStr; int trendColor;
            // Trends within ±2 show a flat arrow; anything else shows its rounded percent, green
            // when rising and WARN when falling.
            if (Math.abs(entry.trend) < 2f) { trendStr = "\u2192"; trendColor = DIM; }
            else if (entry.trend > 0) { trendStr = "\u2191" + String.format("%.0f%%", entry.trend); trendColor = 0xFF44FF88; }
            else { trendStr = "\u2193" + String.format("%.0f%%", Math.abs(entry.trend)); trendColor = WARN; }
            g.drawString(font, trendStr, trendX, y + 5, trendColor);
        }

        // Scrollbar
        if (totalRows > maxVisible) {
            // Example: contentH 108 with 6 of 10 rows gives a 64 px thumb (minimum 8). Offset 2 of
            // 4 places it 22 px down the 44 px of free track.
            int sbH = Math.max(8, (contentH * maxVisible) / totalRows);
            int sbTrackH = contentH;
            int sbY = contentTop + (maxOffset > 0 ? (int)((float) productionScrollOffset / maxOffset * (sbTrackH - sbH)) : 0);
            g.fill(graphLeft + graphWidth - 3, sbY, graphLeft + graphWidth - 1, sbY + sbH, 0xFF444466);
        }

        // Tooltip
        if (hoveredEntry != null) {
            ItemStack tipIcon = resolveItemIcon(hoveredEntry.label);
            String itemName = hoveredEntry.label;
            String breakdown = String.format("%.2f items/min", hoveredEntry.rate);
            String sourceLine = describeProductionSource(hoveredEntry);

            // The width is at least 120 px. The tooltip flips left when it would pass the graph's
            // right edge, and up when it would pass the bottom.
            int expectedTipW = Math.max(120, font.width(itemName) + (tipIcon.isEmpty() ? 6 : 26));
            int tipHeight = tipIcon.isEmpty() ? 38 : 42;
            int tipX = mx + 10;
            int tipY = my - 6;
            if (tipX + expectedTipW > graphLeft + graphWidth) tipX = mx - expectedTipW - 4;
            if (tipY + tipHeight > graphTop + graphHeight) tipY = my - tipHeight;

            g.fill(tipX, tipY, tipX + expectedTipW, tipY + tipHeight, 0xC00D0000);
            border(g, tipX, tipY, expectedTipW, tipHeight, BORDER);

            int iconX = tipX + 4;
            int iconY = tipY + 4;
            if (!tipIcon.isEmpty()) {
                g.pose().pushPose();
                // Z 200 lifts the tooltip icon above the row icons drawn earlier.
                g.pose().translate(iconX, iconY, 200);
                g.pose().scale(0.875f, 0.875f, 1f);
                g.renderItem(tipIcon, 0, 0);
                g.pose().popPose();
                iconX += 16;
            }
            g.drawString(font, itemName, iconX, iconY + 2, ACCENT);

            int textX = tipX + 4;
            int textY = iconY + 14;
            g.drawString(font, breakdown, textX, textY, TEXT); textY += 10;
            g.drawString(font, sourceLine, textX, textY, DIM);
        }
    }

    /**
     * Same 60-step regression as the ETA, returned as change per minute, e.g. slope 0.05 gives
     * 3.0. Insufficient data returns 0.0, the same value as a flat series.
     */
    private double computePctRatePerMin(TimeSeriesStore store) {
        if (store == null || store.getSampleCount() < 3) return 0.0;
        float[] data = store.getDataForTimeScale(60); // 60s timescale
        if (data == null || data.length < 3) return 0.0;
        LinearRegression.RegressionCoefficients reg = LinearRegression.compute(data, 0, data.length);
        if (reg == null) return 0.0;
        return reg.slope() * 60.0;
    }

    // ========================================================================
    // Panel drawing: Inventory status panel
    // ========================================================================

    private void renderInventoryStatus(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> tracked, int mouseX, int mouseY) {
        // Hit lists are cleared first so rows scrolled out of view or removed from the data no
        // longer match mouse positions.
        prodRowHits.clear();
        inventoryStorageHits.clear();

        List<CapacitySourceInfo> sources = buildInventoryCapacitySources(tracked);
        List<CapacitySourceInfo> storage = new ArrayList<>();
        List<CapacitySourceInfo> fuel = new ArrayList<>();
        List<CapacitySourceInfo> fluid = new ArrayList<>();
        for (CapacitySourceInfo src : sources) {
            // Stress sources never appear in this panel. Fluid sources split on fuelReserve, and
            // every other amount type lands in storage.
            if (src.amountType == MetricType.STRESS_SU) continue;
            if (src.amountType == MetricType.FLUID_MB && src.fuelReserve) fuel.add(src);
            else if (src.amountType == MetricType.FLUID_MB) fluid.add(src);
            else storage.add(src);
        }
        // FlowMeter channels feed the Fluid section.
        fluid.addAll(buildFlowMeterFluidEntries(tracked));

        // ── Production rates ──────────────────────────────────────────────
        List<ProductionEntry> producing = buildProductionEntries(tracked);
        // With the rate comparator, rates of 5 and -8 sort as -8 then 5, because the key is the
        // negated absolute rate.
        List<ProductionEntry> consuming = buildConsumingEntries(tracked);

        // Sort by rate descending (default) or alphabetical
        Comparator<ProductionEntry> comp = inventorySortMode == 0
                ? Comparator.comparingDouble(e -> -Math.abs(e.rate))
                : Comparator.comparing(e -> e.label.toLowerCase(Locale.ROOT));
        producing.sort(comp);
        consuming.sort(comp);

        // Stable materials: items that are neither producing nor consuming
        Set<String> active = new HashSet<>();
        // The labels are lower-cased so that the stable list can exclude anything already shown as
        // producing or consuming, regardless of letter case.
        for (ProductionEntry p : producing) active.add(p.label.toLowerCase(Locale.ROOT));
        for (ProductionEntry c : consuming) active.add(c.label.toLowerCase(Locale.ROOT));
        List<InventoryStableEntry> stableItems = buildStableInventoryEntries(tracked, active);

        // The placeholder is drawn only when all six groups are empty; any one non-empty group
        // switches to the full list.
        if (storage.isEmpty() && fuel.isEmpty() && fluid.isEmpty()
                && producing.isEmpty() && consuming.isEmpty() && stableItems.isEmpty()) {
            g.drawCenteredString(font, "≡ No inventory data",
                    graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(font, "Connect: Stockpile Switch, Fluid Tank, Content Observer, Vault",
                    graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        // Sort toggle button
        String sortLabel = "[" + new String[]{"Rate", "A-Z"}[inventorySortMode] + "]";
        prodSortBtnW = font.width(sortLabel) + 4;
        prodSortBtnH = 10;
        prodSortBtnX = graphLeft + graphWidth - prodSortBtnW - 2;
        prodSortBtnY = graphTop + 2;

        g.drawString(font, "≡ Inventory Status", graphLeft + 4, graphTop + 4, ACCENT);
        // The hover test uses inclusive edges on both axes, so the pixel just past the button's
        // width and height still counts.
        boolean sortHov = mouseX >= prodSortBtnX && mouseX <= prodSortBtnX + prodSortBtnW
                && mouseY >= prodSortBtnY && mouseY <= prodSortBtnY + prodSortBtnH;
        g.drawString(font, sortLabel,
                prodSortBtnX + 2, graphTop + 4, sortHov ? ACCENT : DIM);

        // ── Build unified row model: section headers + rows ────────────────
        List<Integer> rowType = new ArrayList<>();
        // 0=section header, 1=storage/fuel/fluid row, 2=production/consumption row,
        // 3=stable row, 4=expanded item row
        List<String> rowLabels = new ArrayList<>();
        // These five lists are parallel, and row i is described by element i of each. Every add
        // below appends to all five, even when it adds nulls, because skipping one list would
        // shift every later row.
        List<CapacitySourceInfo> rowSource = new ArrayList<>();
        List<ProductionEntry> rowEntry = new ArrayList<>();
        List<int[]> rowNumbers = new ArrayList<>();

        // STORAGE
        if (!storage.isEmpty()) {
            // A header row carries only its label. Its count is the group size, not counting any
            // expanded item rows that follow.
            rowType.add(0); rowLabels.add("\uD83D\uDCE6 STORAGE (" + storage.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (CapacitySourceInfo src : storage) {
                rowType.add(1); rowLabels.add(null); rowSource.add(src); rowEntry.add(null); rowNumbers.add(null);
                // Expanded breakdown
                if (inventoryExpandedSources.contains(src.sourceId)) {
                    // The breakdown rows are inserted directly under their source, so expanding a
                    // source pushes every later section down.
                    List<StatsDisplayPanelBE.DataChannel> items = collectItemChannelsForSource(tracked, src.sourceId);
                    for (StatsDisplayPanelBE.DataChannel ch : items) {
                        String label = ch.getLabel() != null && !ch.getLabel().isBlank()
                                ? ch.getLabel() : ch.getId();
                        rowType.add(4); rowLabels.add(label); rowSource.add(null); rowEntry.add(null);
                        // The channel's latest value is rounded and floored at zero. For example,
                        // 12.6 becomes 13 and -3.2 becomes 0.
                        rowNumbers.add(new int[]{Math.max(0, Math.round(ch.getStore().getLatestValue()))});
                    }
                    // An expanded source with no item channels still gets one explanatory row, so
                    // the toggle visibly does something.
                    if (items.isEmpty()) {
                        rowType.add(4);
                        rowLabels.add("(no item data, Content Observer required for breakdown)");
                        rowSource.add(null); rowEntry.add(null); rowNumbers.add(new int[]{0});
                    }
                }
            }
        }
        // FUEL
        if (!fuel.isEmpty()) {
            rowType.add(0); rowLabels.add("\u26FD FUEL RESERVE (" + fuel.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (CapacitySourceInfo src : fuel) {
                rowType.add(1); rowLabels.add(null); rowSource.add(src); rowEntry.add(null); rowNumbers.add(null);
            }
        }
        // FLUID
        if (!fluid.isEmpty()) {
            rowType.add(0); rowLabels.add("\uD83E\uDEA3 FLUID (" + fluid.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (CapacitySourceInfo src : fluid) {
                rowType.add(1); rowLabels.add(null); rowSource.add(src); rowEntry.add(null); rowNumbers.add(null);
            }
        }
        // PRODUCING
        if (!producing.isEmpty()) {
            rowType.add(0); rowLabels.add("▶ PRODUCING (" + producing.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (ProductionEntry e : producing) {
                rowType.add(2); rowLabels.add(null); rowSource.add(null); rowEntry.add(e); rowNumbers.add(null);
            }
        }
        // CONSUMING
        if (!consuming.isEmpty()) {
            rowType.add(0); rowLabels.add("▼ CONSUMING (" + consuming.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (ProductionEntry e : consuming) {
                rowType.add(2); rowLabels.add(null); rowSource.add(null); rowEntry.add(e); rowNumbers.add(null);
            }
        }
        // STABLE
        if (!stableItems.isEmpty()) {
            rowType.add(0); rowLabels.add("□ STABLE (" + stableItems.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (InventoryStableEntry s : stableItems) {
                rowType.add(3); rowLabels.add(s.displayText()); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            }
        }

        // The list starts 18 pixels below the panel top, leaving room for the title and the sort
        // button.
        int listTop = graphTop + 18;
        int listHeight = graphHeight - 22;
        int rowHeight = 20;
        // At least one row is always shown. For example, graphHeight 122 gives listHeight 100 and
        // 5 visible rows.
        int visibleRows = Math.max(1, listHeight / rowHeight);
        int totalRows = rowType.size();
        // With 12 rows and 5 visible, maxScroll is 7, and a stored offset above that is pulled
        // back to 7.
        int maxScroll = Math.max(0, totalRows - visibleRows);
        inventoryScrollOffset = Math.min(inventoryScrollOffset, maxScroll);

        // Find max rate across producing+consuming for bars
        float maxRate = 0.001f;
        for (ProductionEntry p : producing) maxRate = Math.max(maxRate, p.rate);
        for (ProductionEntry c : consuming) maxRate = Math.max(maxRate, Math.abs(c.rate));

        int rowAreaWidth = graphWidth - 12;
        // The label column takes two fifths of the row area and the bar takes a quarter. For
        // example, 188 gives 75 and 47.
        int labelWidth = rowAreaWidth * 2 / 5;
        int barW = rowAreaWidth / 4;
        ProductionEntry hovProd = null;

        // Only the visible window of the row model is drawn, from offset to offset plus
        // visibleRows.
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + inventoryScrollOffset;
            if (idx >= totalRows) break;
            int rowY = listTop + i * rowHeight;
            int type = rowType.get(idx);

            if (type == 0) {
                // Section header
                String header = rowLabels.get(idx);
                // A header is coloured as a warning when its text contains CONSUMING; every other
                // section header uses the same colour.
                int headerColor = header != null && header.contains("CONSUMING") ? WARN : 0xFF44FF88;
                g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x14FFFFFF);
                // Masking the header colour lowers its top byte, so the underline is a fainter
                // version of the header colour.
                hline(g, graphLeft + 4, graphLeft + graphWidth - 4, rowY + rowHeight - 1, headerColor & 0x55FFFFFF);
                g.drawString(font, header != null ? header : "", graphLeft + 6, rowY + 4, headerColor);

            } else if (type == 3) {
                // Stable item row
                String label = rowLabels.get(idx);
                // Even-numbered rows get a faint band. Parity comes from the screen slot i, not
                // the list index, so the banding stays fixed while scrolling.
                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x0BFFFFFF);
                // Draw item icon if it resolves
                int textX = graphLeft + 4;
                if (label != null) {
                    // When the label does not resolve to an item, the icon is skipped and the text
                    // starts at the row edge instead of 14 pixels in.
                    ItemStack icon = resolveItemIcon(label);
                    if (!icon.isEmpty()) {
                        g.pose().pushPose();
                        g.pose().translate(textX, rowY + 1, 0);
                        g.pose().scale(0.75f, 0.75f, 1.0f);
                        g.renderItem(icon, 0, 0);
                        g.pose().popPose();
                        textX += 14;
                    }
                    g.drawString(font, truncate(label, labelWidth - 4), textX, rowY + 4, DIM);
                }
                // The word is placed at the same x as the production bars, whether or not an icon
                // was drawn.
                g.drawString(font, "stable", graphLeft + 4 + 14 + labelWidth + 4, rowY + 4, 0xFF808080);

            } else if (type == 1) {
                // Storage/fuel/fluid row
                CapacitySourceInfo source = rowSource.get(idx);
                // A type 1 row is always built with a source, so this check only guards against a
                // null slipping into the parallel lists.
                if (source == null) continue;
                double rate = computePctRatePerMin(source.pctStore);
                // A source whose percentage changes by less than 0.15 per minute counts as quiet;
                // it is drawn dimmed and, in the mid range, gets the neutral fill.
                boolean quiet = Math.abs(rate) < 0.15;
                int pct = Math.round(source.pct);
                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x11FFFFFF);

                boolean hovered = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                        && mouseY >= rowY && mouseY < rowY + rowHeight;
                if (hovered) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x22FFFFFF);

                // Only rows without a subLine are registered as clickable, and these are the same
                // rows that show the [+] or [-] toggle.
                if (source.subLine == null)
                    inventoryStorageHits.add(new InventoryStorageRowHit(source.sourceId, rowY, rowY + rowHeight));

                int fillColor;
                if (source.hasCapacity) {
                    // The fullness checks come before the quiet check. A quiet source at 95
                    // percent therefore still shows the warning colour.
                    if (source.pct > 90) fillColor = WARN;
                    else if (source.pct < 15) fillColor = 0xFF6C00F6;
                    else if (quiet) fillColor = 0xFF808080;
                    else fillColor = 0xFF44FF88;
                } else fillColor = 0xFF808080;

                boolean expanded = inventoryExpandedSources.contains(source.sourceId);
                // Rows with a subLine get no arrow, and their label starts at the left edge
                // because the arrow width is 0.
                String arrow = (source.subLine != null) ? "" : (expanded ? "[-] " : "[+] ");
                g.drawString(font, arrow, graphLeft + 4, rowY + 2, ACCENT);
                int arrowW = font.width(arrow);
                g.drawString(font, truncate(source.displayLabel, labelWidth - 4 - arrowW), graphLeft + 4 + arrowW, rowY + 2, quiet ? DIM : TEXT);
                String sub = source.sourceTypeRaw != null && !source.sourceTypeRaw.isBlank() ? source.sourceTypeRaw : "Unknown source";
                g.drawString(font, truncate(sub, labelWidth - 4), graphLeft + 4, rowY + 11, DIM);

                int barX = graphLeft + 4 + labelWidth;
                int barY = rowY + 5;
                if (source.hasCapacity) {
                    g.fill(barX, barY, barX + barW, barY + 8, 0xFF1A1A2A);
                    // The fill width is clamped to the bar. For example, 45 percent of a 47-pixel
                    // bar is 21 pixels, and 120 percent still gives 47.
                    int fw = Math.max(0, Math.min(barW, (int) (source.pct / 100f * barW)));
                    if (fw > 0) g.fill(barX, barY, barX + fw, barY + 8, fillColor);
                    border(g, barX, barY, barW, 8, DIM);
                } else {
                    g.fill(barX, barY, barX + barW, barY + 8, 0x0BFFFFFF);
                    g.drawCenteredString(font, "amount only", barX + barW / 2, barY, DIM);
                }

                // With a capacity, the label shows used over total. Without one, it shows the used
                // amount followed by the source's own suffix.
                String amtLabel = source.hasCapacity
                        ? (formatMetricCompact(source.amountType, source.used) + " / " + formatMetricCompact(source.amountType, source.total))
                        : (formatMetricCompact(source.amountType, source.used) + source.usedSuffix);
                int rightX = barX + barW + 6;
                g.drawString(font, truncate(amtLabel, graphLeft + graphWidth - rightX - 4), rightX, rowY + 2, quiet ? DIM : TEXT);

                // A subLine replaces the percentage text completely when present, and it takes the
                // fill colour.
                String pctLabel = source.subLine != null ? source.subLine :
                        source.hasCapacity ? pct + "% full" : "amount only";
                g.drawString(font, pctLabel, rightX, rowY + 11, fillColor);

            } else if (type == 4) {
                // Expanded per-item row of a storage source
                String label = rowLabels.get(idx);
                int[] numbers = rowNumbers.get(idx);
                // An expanded row without numbers counts as 0, and a count of 0 hides the quantity
                // text.
                int count = numbers != null && numbers.length > 0 ? numbers[0] : 0;
                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x0A000000);
                // Item rows are indented 18 pixels so they read as children of the storage row
                // above.
                int textX = graphLeft + 18;
                if (label != null) {
                    ItemStack icon = resolveItemIcon(label);
                    if (!icon.isEmpty()) {
                        g.pose().pushPose();
                        g.pose().translate(textX, rowY + 2, 0);
                        g.pose().scale(0.75f, 0.75f, 1.0f);
                        g.renderItem(icon, 0, 0);
                        g.pose().popPose();
                        textX += 14;
                    }
                    // The label width is cut back by a further 60 pixels to leave room for the
                    // right-aligned count.
                    g.drawString(font, truncate(label, graphWidth - (textX - graphLeft) - 60), textX, rowY + 6, TEXT);
                }
                if (count > 0)
                    g.drawString(font, "x " + count, graphLeft + graphWidth - 4 - font.width("x " + count), rowY + 6, ACCENT);

            } else if (type == 2) {
                // Production/consumption row
                ProductionEntry prod = rowEntry.get(idx);
                if (prod == null) continue;
                // The contains check compares entries by identity here, since ProductionEntry has
                // no equals. Any entry taken from the consuming list is therefore coloured as a
                // warning.
                int rateColor = consuming.contains(prod) ? WARN : 0xFF44FF88;
                boolean hovered = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                        && mouseY >= rowY && mouseY < rowY + rowHeight;

                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x11FFFFFF);
                // The last hovered production row in the window is kept for the tooltip drawn
                // after the loop.
                if (hovered) { g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x22FFFFFF); hovProd = prod; }
                // Every visible production row is registered, hovered or not.
                prodRowHits.add(new ProductionRowHit(prod, rowY, rowY + rowHeight));

                int textX = graphLeft + 4;
                ItemStack icon = resolveItemIcon(prod.label);
                if (!icon.isEmpty()) { g.pose().pushPose(); g.pose().translate(textX, rowY + 1, 0); g.pose().scale(0.75f, 0.75f, 1.0f); g.renderItem(icon, 0, 0); g.pose().popPose(); }
                // The text is indented 14 pixels even when no icon resolves, so production labels
                // stay in one column.
                textX += 14;
                g.drawString(font, truncate(prod.label, labelWidth - 4), textX, rowY + 2, TEXT);
                String origin = describeProductionOrigin(prod);
                if (origin != null && !origin.isBlank())
                    g.drawString(font, truncate(origin, labelWidth - 4), textX, rowY + 11, DIM);

                int barX = graphLeft + 4 + 14 + labelWidth;
                // Bar length is relative to the largest absolute rate. For example, with maxRate
                // 10, a rate of -4 and a 47-pixel bar, the fill is 18 pixels.
                int fillW = (int) (Math.abs(prod.rate) / maxRate * barW);
                g.fill(barX, rowY + 3, barX + barW, rowY + rowHeight - 3, 0xFF1A1A2A);
                if (fillW > 0) g.fill(barX, rowY + 3, barX + fillW, rowY + rowHeight - 3, rateColor);

                int rightX = barX + barW + 4;
                // The sign is always printed. For example, a rate of -4 shows as -4.0/m and 3.2
                // shows as +3.2/m.
                String rateStr = String.format("%+.1f/m", prod.rate);
                g.drawString(font, rateStr, rightX, rowY + 4, rateColor);

                int trendX = rightX + font.width(rateStr) + 4;
                String ts;
                int tc;
                // A trend with magnitude under 2 shows a flat arrow. Larger positive trends show
                // an up arrow, and larger negative ones a down arrow.
                if (Math.abs(prod.trend) < 2.0f) { ts = "→"; tc = DIM; }
                else if (prod.trend > 0) { ts = "↑"; tc = 0xFF44FF88; }
                else { ts = "↓"; tc = WARN; }
                g.drawString(font, ts, trendX, rowY + 4, tc);
            }
        }

        // Scroll bar
        if (totalRows > visibleRows) {
            // The thumb height is proportional to the visible share, with a minimum of 8. For
            // example, 100 times 5 divided by 12 gives 41.
            int sbH = Math.max(8, (listHeight * visibleRows) / totalRows);
            // The thumb position scales the offset over the free track. With offset 7 of 7, it
            // sits 59 pixels below listTop.
            int sbY = listTop + (maxScroll > 0 ? (int)((float)inventoryScrollOffset / maxScroll * (listHeight - sbH)) : 0);
            g.fill(graphLeft + graphWidth - 3, sbY, graphLeft + graphWidth - 1, sbY + sbH, 0xFF444466);
        }

        // Hover tooltip
        if (hovProd != null) {
            ItemStack tipIcon = resolveItemIcon(hovProd.label);
            String tipLine1 = String.format("%.2f items/min", hovProd.rate);
            String tipLine2 = describeProductionSource(hovProd);
            // The tooltip is at least 120 wide and grows with the label, adding 20 more pixels
            // when an icon is shown.
            int tipW = Math.max(120, font.width(hovProd.label) + (tipIcon.isEmpty() ? 6 : 26));
            int tipH = tipIcon.isEmpty() ? 38 : 42;
            int tipX = mouseX + 10;
            int tipY = mouseY - 6;
            // The tooltip flips to the left of, or above, the cursor when it would run past the
            // panel's right or bottom edge.
            if (tipX + tipW > graphLeft + graphWidth) tipX = mouseX - tipW - 4;
            if (tipY + tipH > graphTop + graphHeight) tipY = mouseY - tipH;
            g.fill(tipX, tipY, tipX + tipW, tipY + tipH, 0xC00D0000);
            border(g, tipX, tipY, tipW, tipH, BORDER);
            int ty = tipY + 4;
            int txtXPadded = tipX + 4;
            // The icon is pushed forward in depth so it renders over the tooltip background that
            // was just filled.
            if (!tipIcon.isEmpty()) { g.pose().pushPose(); g.pose().translate(txtXPadded, ty, 200); g.pose().scale(0.875f, 0.875f, 1.0f); g.renderItem(tipIcon, 0, 0); g.pose().popPose(); txtXPadded += 16; }
            g.drawString(font, hovProd.label, txtXPadded, ty + 2, ACCENT);
            ty += 14;
            g.drawString(font, tipLine1, tipX + 4, ty, TEXT);
            ty += 10;
            g.drawString(font, tipLine2, tipX + 4, ty, DIM);
        }
    }

    /**
     * Holds one unchanging item; its text is built as label, optional amount and optional source
     * type.
     */
    private static class InventoryStableEntry {
        final String label;

        final float amount;

        final boolean hasAmount;

        final String sourceType;

        InventoryStableEntry(String label, float amount, boolean hasAmount, String sourceType) {
            this.label = label;
            this.amount = amount;
            this.hasAmount = hasAmount;
            this.sourceType = sourceType;
        }

        /**
         * E.g. "Iron Ingot x64 - Content Observer"; the amount is rounded to a whole number and
         * omitted when no snapshot contributed one.
         */
        String displayText() {
            String amountText = hasAmount ? " x" + String.format("%.0f", amount) : "";
            String sourceText = sourceType == null || sourceType.isBlank() ? "" : " - " + sourceType;
            return label + amountText + sourceText;
        }
    }

    /**
     * One display row; percent fills the bar only when hasPercent is set, and sortValue drives the
     * "Load" ordering.
     */
    private static class FactoryStatusEntry {
        final String group;
        final String label;
        final String sourceInfo;
        final String primary;
        final String secondary;
        final float percent;
        final boolean hasPercent;
        final int statusColor;
        /**
         * Equals percent when a percent exists; otherwise the larger of absolute RPM and generated
         * SU, so percent-less sources still rank by activity.
         */
        final float sortValue;

        FactoryStatusEntry(String group, String label, String sourceInfo, String primary, String secondary,
                           float percent, boolean hasPercent, int statusColor, float sortValue) {
            this.group = group;
            this.label = label;
            this.sourceInfo = sourceInfo;
            this.primary = primary;
            this.secondary = secondary;
            this.percent = percent;
            this.hasPercent = hasPercent;
            this.statusColor = statusColor;
            this.sortValue = sortValue;
        }
    }

    // ── Factory Status Tab ───────────────────────────────────────────────

    private void renderFactoryStatus(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> activeChannels, int mouseX, int mouseY) {
        // Built fresh every frame, so a sort-mode change or new samples show up on the next draw.
        List<FactoryStatusEntry> entries = buildFactoryStatusEntries(activeChannels);
        // With nothing to show, a hint is drawn and the sort button bounds stay at their previous
        // values.
        if (entries.isEmpty()) {
            g.drawCenteredString(this.font, "No factory status data", graphLeft + graphWidth / 2,
                graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(this.font,
                "Connect: Stressometer, Speedometer, Smart Gearshift, Auto Clutch, Load Balancer",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        String[] sortNames = { "Type", "Load", "A-Z" };
        // Example: with mode 4, 4 % 3 = 1 selects "[Load]".
        String sortLabel = "[" + sortNames[factoryStatusSortMode % sortNames.length] + "]";
        prodSortBtnW = this.font.width(sortLabel) + 4;
        prodSortBtnH = 10;
        // Right-aligns the label with a 2 px gap from the graph's right edge.
        prodSortBtnX = graphLeft + graphWidth - prodSortBtnW - 2;
        prodSortBtnY = graphTop + 2;

        g.drawString(this.font, "Factory Status", graphLeft + 4, graphTop + 4, ACCENT);
        String countText = entries.size() + (entries.size() == 1 ? " source" : " sources");
        g.drawString(this.font, countText, graphLeft + graphWidth / 2 - this.font.width(countText) / 2, graphTop + 4, DIM);
        // Hover bounds are inclusive on both edges.
        boolean sortHov = mouseX >= prodSortBtnX && mouseX <= prodSortBtnX + prodSortBtnW
            && mouseY >= prodSortBtnY && mouseY <= prodSortBtnY + prodSortBtnH;
        g.drawString(this.font, sortLabel, prodSortBtnX + 2, graphTop + 4, sortHov ? ACCENT : DIM);

        // Flatten into rows: 0 = group header, 1 = entry
        List<Integer> rowTypes = new ArrayList<>();
        List<String> rowTitles = new ArrayList<>();
        List<FactoryStatusEntry> rowEntries = new ArrayList<>();
        // A header is emitted whenever the group changes. Every sort mode orders by group first,
        // so each group gets exactly one header; for example, entries A, A, B become header A (2),
        // A, A, header B (1), B.
        String currentGroup = "";
        for (FactoryStatusEntry entry : entries) {
            if (!entry.group.equals(currentGroup)) {
                currentGroup = entry.group;
                rowTypes.add(0);
                // Counts by scanning the full entry list once per header.
                rowTitles.add(currentGroup + " (" + countFactoryStatusGroup(entries, currentGroup) + ")");
                // A null placeholder keeps the three row lists index-aligned.
                rowEntries.add(null);
            }
            rowTypes.add(1);
            rowTitles.add(null);
            rowEntries.add(entry);
        }

        int rowH = 20;
        int listTop = graphTop + 18;
        int listHeight = graphHeight - 22;
        // Example: graphHeight 222 gives listHeight 200 and 10 rows; with 14 rows maxOffset is 4.
        // The floor of 1 keeps at least one row even when the area is tiny.
        int maxRows = Math.max(1, listHeight / rowH);
        int maxOffset = Math.max(0, rowTypes.size() - maxRows);
        // Only the upper bound is clamped here, so a list that shrinks does not stay scrolled past
        // its end.
        factoryStatusScrollOffset = Math.min(factoryStatusScrollOffset, maxOffset);

        // The source column takes 40 percent of the width with a 120 px minimum; the bar column
        // takes 20 percent with a 70 px minimum.
        int sourceW = Math.max(120, graphWidth * 2 / 5);
        int barW = Math.max(70, graphWidth / 5);

        // Stops at whichever comes first, the visible row count or the end of the rows.
        for (int i = 0; i < maxRows && i + factoryStatusScrollOffset < rowTypes.size(); i++) {
            int idx = i + factoryStatusScrollOffset;
            int rowY = listTop + i * rowH;

            if (rowTypes.get(idx) == 0) {
                String title = rowTitles.get(idx);
                g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowH, 0x14FFFFFF);
                hline(g, graphLeft + 4, graphLeft + graphWidth - 4, rowY + rowH - 1, ACCENT & 0x55FFFFFF);
                g.drawString(this.font, title == null ? "" : title, graphLeft + 6, rowY + 5, ACCENT);
                continue;
            }

            FactoryStatusEntry entry = rowEntries.get(idx);
            // Entry rows always carry an entry; this check only skips a null placeholder.
            if (entry == null) continue;

            // Striping is keyed on the screen row i, not idx, so the stripes stay fixed while the
            // list scrolls.
            if (i % 2 == 0)
                g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowH, 0x11FFFFFF);

            boolean rowHov = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= rowY && mouseY < rowY + rowH;
            if (rowHov) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowH, 0x22FFFFFF);

            g.drawString(this.font, truncate(entry.label, sourceW - 4), graphLeft + 4, rowY + 2, TEXT);
            g.drawString(this.font, truncate(entry.sourceInfo, sourceW - 4), graphLeft + 4, rowY + 11, DIM);

            int barX = graphLeft + 4 + sourceW;
            int barY = rowY + 5;
            int barH = 8;
            if (entry.hasPercent) {
                g.fill(barX, barY, barX + barW, barY + barH, 0xFF1A1A2A);
                // Example: 45 percent on an 80 px bar fills 36 px. The clamp keeps values above
                // 100 or below 0 inside the bar.
                int fill = Math.max(0, Math.min(barW, (int) (entry.percent / 100f * barW)));
                if (fill > 0) g.fill(barX, barY, barX + fill, barY + barH, entry.statusColor);
                border(g, barX, barY, barW, barH, DIM);
                g.drawString(this.font, String.format("%.0f%%", entry.percent), barX + barW + 5, rowY + 6, entry.statusColor);
            } else {
                g.fill(barX, barY, barX + barW, barY + barH, 0x0BFFFFFF);
                g.drawCenteredString(this.font, "info", barX + barW / 2, barY, DIM);
            }

            // The 42 px after the bar leaves room for the percent text. The value columns are
            // dropped when fewer than 20 px remain.
            int valueX = barX + barW + 42;
            if (valueX < graphLeft + graphWidth - 20) {
                g.drawString(this.font, truncate(entry.primary, graphLeft + graphWidth - valueX - 4), valueX, rowY + 2, entry.statusColor);
                g.drawString(this.font, truncate(entry.secondary, graphLeft + graphWidth - valueX - 4), valueX, rowY + 11, DIM);
            }
        }

        if (rowTypes.size() > maxRows) {
            // Thumb height is proportional to the visible fraction, with an 8 px minimum; for
            // example, listHeight 200 with 10 of 20 rows visible gives 100.
            int thumbH = Math.max(8, listHeight * maxRows / rowTypes.size());
            // Maps the offset linearly onto the thumb's travel; the maxOffset guard avoids a
            // division by zero.
            int thumbY = listTop + (maxOffset > 0 ? (int) ((float) factoryStatusScrollOffset / maxOffset * (listHeight - thumbH)) : 0);
            g.fill(graphLeft + graphWidth - 3, thumbY, graphLeft + graphWidth - 1, thumbY + thumbH, 0xFF444466);
        }
    }

    private int countFactoryStatusGroup(List<FactoryStatusEntry> entries, String group) {
        int count = 0;
        for (FactoryStatusEntry entry : entries) {
            if (entry.group.equals(group)) count++;
        }
        return count;
    }

    private List<FactoryStatusEntry> buildFactoryStatusEntries(List<StatsDisplayPanelBE.DataChannel> channels) {
        // LinkedHashMap keeps first-seen source order, so ties that the comparator does not break
        // stay in channel order.
        Map<String, List<StatsDisplayPanelBE.DataChannel>> grouped = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel ch : channels)
            grouped.computeIfAbsent(StatsDisplaySettings.extractSourceId(ch.getId()), k -> new ArrayList<>()).add(ch);

        List<FactoryStatusEntry> entries = new ArrayList<>();

        for (Map.Entry<String, List<StatsDisplayPanelBE.DataChannel>> srcEntry : grouped.entrySet()) {
            FactoryStatusEntry entry = resolveFactoryStatusSource(srcEntry.getKey(), srcEntry.getValue());
            // Null means the source was skipped, either because it is the legacy id or because it
            // is not kinetic.
            if (entry != null) entries.add(entry);
        }

        // Link entries are always added, with no source-type filtering.
        for (StatsDisplayPanelBE.SafetyClutchLink link : panel.getSafetyClutchLinks()) {
            entries.add(factoryStatusFromSafetyClutch(link));
        }
        for (StatsDisplayPanelBE.AutoTransmissionClutchLink link : panel.getAutoTransmissionClutchLinks()) {
            entries.add(factoryStatusFromAutoTransmission(link));
        }
        for (StatsDisplayPanelBE.LoadBalancerLink link : panel.getLoadBalancerLinks()) {
            entries.add(factoryStatusFromLoadBalancer(link));
        }

        Comparator<FactoryStatusEntry> comparator = switch (factoryStatusSortMode % 3) {
            // Load mode: inside each group, the highest sortValue comes first through negation,
            // and ties fall back to the case-insensitive label.
            case 1 -> Comparator
                .comparing((FactoryStatusEntry e) -> e.group, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> -e.sortValue)
                .thenComparing(e -> e.label, String.CASE_INSENSITIVE_ORDER);
            case 2 -> Comparator
                .comparing((FactoryStatusEntry e) -> e.group, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> e.label, String.CASE_INSENSITIVE_ORDER);
            default -> Comparator
                .comparing((FactoryStatusEntry e) -> e.group, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> e.label, String.CASE_INSENSITIVE_ORDER);
        };
        entries.sort(comparator);
        return entries;
    }

    private FactoryStatusEntry resolveFactoryStatusSource(String sid, List<StatsDisplayPanelBE.DataChannel> chs) {
        // The source id "legacy" is never listed.
        if ("legacy".equals(sid)) return null;

        SourceConfig cfg = panel.getSourceRegistry().get(sid);
        // With no registry entry, the type is empty, so classification falls back to the channel
        // metric types and the label falls back to the source id.
        String sourceType = cfg != null ? cfg.getSourceType() : "";
        if (!isFactoryStatusSourceType(sourceType, chs)) return null;

        String label = cfg != null ? cfg.getDisplayLabel() : sid;
        DataChannel stressPctCh = findFactoryChannel(chs, "stress_pct");
        DataChannel stressSu = findFactoryChannel(chs, "stress_su");
        DataChannel capacitySu = findFactoryChannel(chs, "capacity_su");
        DataChannel remainingSu = findFactoryChannel(chs, "remaining_su");
        DataChannel rpmCh = findFactoryChannel(chs, "rpm");
        DataChannel absRpmCh = findFactoryChannel(chs, "abs_rpm");
        DataChannel generatedSpeedCh = findFactoryChannel(chs, "generated_speed");
        DataChannel generatedRpmCh = findFactoryChannel(chs, "generated_rpm");
        DataChannel generatedStressSuCh = findFactoryChannel(chs, "generated_stress_su");
        DataChannel engineCountCh = findFactoryChannel(chs, "engine_count");
        DataChannel okEnginesCh = findFactoryChannel(chs, "ok_engines");
        DataChannel stallingCh = findFactoryChannel(chs, "stalling_engines");
        DataChannel offEnginesCh = findFactoryChannel(chs, "off_engines");
        DataChannel fuelPctCh = findFactoryChannel(chs, "fuel_fill_pct");
        DataChannel burnPctCh = findFactoryChannel(chs, "burn_pct");
        DataChannel redstoneDisabledCh = findFactoryChannel(chs, "redstone_disabled");
        DataChannel validFuelCh = findFactoryChannel(chs, "valid_fuel");
        DataChannel speedPctCh = findFactoryChannel(chs, "speed_pct");
        DataChannel runningCh = findFactoryChannel(chs, "running");
        DataChannel overstressedCh = findFactoryChannel(chs, "overstressed");

        // SU-based values count only when both channels exist and capacity exceeds 0.5.
        boolean hasSuCapacity = stressSu != null && capacitySu != null
            && latestOrDefault(capacitySu, 0f) > 0.5f;
        // An explicit percent channel wins; otherwise percent is SU used times 100 over capacity,
        // for example 384 of 512 gives 75. NaN marks that there is no stress data at all.
        float stressPct = stressPctCh != null ? latestOrDefault(stressPctCh, Float.NaN)
            : hasSuCapacity ? latestOrDefault(stressSu, 0f) * 100f / Math.max(1f, latestOrDefault(capacitySu, 1f)) : Float.NaN;
        float su = latestOrDefault(stressSu, 0f);
        float cap = latestOrDefault(capacitySu, 0f);
        // Without a remaining channel, free SU is capacity minus used, floored at 0.
        float free = remainingSu != null ? latestOrDefault(remainingSu, 0f) : Math.max(0f, cap - su);
        // Uses rpm, else abs_rpm. If that is near zero, it uses generated speed, else generated
        // RPM, so generators show their output speed.
        float rpm = rpmCh != null ? latestOrDefault(rpmCh, 0f) : latestOrDefault(absRpmCh, 0f);
        if (Math.abs(rpm) <= 0.01f) {
            rpm = generatedSpeedCh != null ? latestOrDefault(generatedSpeedCh, 0f) : latestOrDefault(generatedRpmCh, 0f);
        }
        float generatedSu = latestOrDefault(generatedStressSuCh, 0f);

        float engineCount = latestOrDefault(engineCountCh, 0f);
        float okEngines = latestOrDefault(okEnginesCh, 0f);
        float stallingEngines = latestOrDefault(stallingCh, 0f);
        float offEngines = latestOrDefault(offEnginesCh, 0f);
        // Engine data counts as present if the count is positive or any engine status channel
        // exists. Example: 3 ok of 4 engines gives 75; the max(1) guard avoids dividing by zero.
        boolean hasEngineData = engineCount > 0f || okEnginesCh != null || stallingCh != null || offEnginesCh != null;
        float enginePct = hasEngineData ? okEngines * 100f / Math.max(1f, engineCount) : Float.NaN;

        boolean redstoneDisabled = redstoneDisabledCh != null && latestOrDefault(redstoneDisabledCh, 0f) > 0.5f;
        // Fuel counts as valid when the channel is absent or has no samples.
        boolean validFuel = validFuelCh == null || latestOrDefault(validFuelCh, 1f) > 0.5f;
        // Without a running channel, a source runs if it has non-zero RPM or any ok engine. If the
        // channel exists but is empty, the RPM test supplies the fallback sample.
        boolean running = runningCh == null
            ? Math.abs(rpm) > 0.01f || okEngines > 0f
            : latestOrDefault(runningCh, Math.abs(rpm) > 0.01f ? 1f : 0f) > 0.5f;
        boolean overstressed = overstressedCh != null && latestOrDefault(overstressedCh, 0f) > 0.5f;

        boolean hasPercent = !Float.isNaN(stressPct) || hasEngineData;
        // The bar prefers stress percent, then engine percent.
        float percent = !Float.isNaN(stressPct) ? stressPct : !Float.isNaN(enginePct) ? enginePct : 0f;

        // Priority: fault flags give WARN, then not running gives DIM, then stress above 90 gives
        // WARN, otherwise ACCENT.
        int statusColor = overstressed || redstoneDisabled || !validFuel ? WARN
            : !running ? DIM
            : !Float.isNaN(stressPct) && stressPct > 90f ? WARN
            : ACCENT;

        String group = factoryStatusGroupName(sourceType);
        String sourceInfo = sourceType == null || sourceType.isBlank() ? "Kinetic source" : sourceType;
        // For example "3/4 engines"; the denominator is at least 1.
        String engineInfo = hasEngineData ? Math.round(okEngines) + "/" + Math.max(1, Math.round(engineCount)) + " engines" : "";
        // Shows RPM (with engine info appended) when turning, else stress percent, else engine
        // info, else a placeholder.
        String primary = Math.abs(rpm) > 0.01f ? "RPM " + formatCompact(rpm)
            + (engineInfo.isEmpty() ? "" : "  |  " + engineInfo)
            : !Float.isNaN(stressPct) ? "Stress " + formatCompact(stressPct) + "%"
            : !engineInfo.isEmpty() ? engineInfo : "Kinetic info";

        String secondary;
        // Takes the first available detail: SU usage, generated output, engine stall and off
        // counts, speed percent, fuel percent (fill preferred over burn), then running state.
        if (hasSuCapacity) {
            secondary = formatCompact(su) + " / " + formatCompact(cap) + " SU, "
                + formatCompact(free) + " free" + (generatedSu > 0f ? ", out " + formatCompact(generatedSu) + " SU" : "");
        } else if (generatedSu > 0f) {
            secondary = "Output " + formatCompact(generatedSu) + " SU"
                + (hasEngineData ? ", " + Math.round(stallingEngines) + " stall, " + Math.round(offEngines) + " off" : "");
        } else if (hasEngineData) {
            secondary = Math.round(stallingEngines) + " stalling, " + Math.round(offEngines) + " off";
        } else if (speedPctCh != null) {
            secondary = "Speed " + formatCompact(latestOrDefault(speedPctCh, 0f)) + "%";
        } else if (fuelPctCh != null || burnPctCh != null) {
            secondary = "Fuel " + formatCompact(latestOrDefault(fuelPctCh != null ? fuelPctCh : burnPctCh, 0f)) + "%";
        } else {
            secondary = running ? "Running" : "Idle";
        }

        // sortValue follows the rule given on the field.
        return new FactoryStatusEntry(group, label, sourceInfo, primary, secondary, percent, hasPercent, statusColor,
            hasPercent ? percent : Math.max(Math.abs(rpm), generatedSu));
    }

    /**
     * Link entries read their values straight from the link getters; a trip outranks idle for both
     * the color and the primary text.
     */
    private FactoryStatusEntry factoryStatusFromSafetyClutch(StatsDisplayPanelBE.SafetyClutchLink link) {
        float stressPct = link.getStressPercent();
        float stressSu = link.getStressSU();
        float capacitySu = link.getCapacitySU();
        float free = Math.max(0f, capacitySu - stressSu);
        int statusColor = link.isTripped() ? WARN : !link.isNetworkRunning() ? DIM
            : stressPct > 90f ? WARN : ACCENT;
        String label = "Auto Clutch @ " + link.getSourcePos().toShortString();
        String primary = link.isTripped() ? "TRIPPED" : link.isNetworkRunning() ? "Running" : "Idle";
        String secondary = formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU, "
            + formatCompact(free) + " free";
        return new FactoryStatusEntry("Auto Clutch", label, "Safety/auto clutch link", primary, secondary,
            stressPct, true, statusColor, stressPct);
    }

    private FactoryStatusEntry factoryStatusFromAutoTransmission(StatsDisplayPanelBE.AutoTransmissionClutchLink link) {
        float stressPct = link.getStressPercent();
        float stressSu = link.getStressSU();
        float capacitySu = link.getCapacitySU();
        float free = Math.max(0f, capacitySu - stressSu);
        // Any alarm state other than NORMAL gives WARN, even when the network is stopped.
        int statusColor = link.getAlarmState() != AutoTransmissionClutchBE.AlarmState.NORMAL ? WARN
            : !link.isNetworkRunning() ? DIM : stressPct > 90f ? WARN : ACCENT;
        String label = "Auto Variable Clutch @ " + link.getSourcePos().toShortString();
        String primary = "RPM " + formatCompact(link.getTransmittedSpeed())
            + "  mod " + formatCompact(link.getCurrentModifier());
        String secondary = formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU, "
            + formatCompact(free) + " free";
        return new FactoryStatusEntry("Auto Variable Clutch", label, "Transmission clutch link", primary, secondary,
            stressPct, true, statusColor, stressPct);
    }

    private FactoryStatusEntry factoryStatusFromLoadBalancer(StatsDisplayPanelBE.LoadBalancerLink link) {
        float stressPct = link.getStressPercent();
        float stressSu = link.getStressSU();
        float capacitySu = link.getCapacitySU();
        // Load balancers have no trip or alarm state, so only the running flag and stress decide
        // the color.
        int statusColor = !link.isNetworkRunning() ? DIM : stressPct > 90f ? WARN : ACCENT;
        String label = "Load Balancer @ " + link.getSourcePos().toShortString();
        String primary = "L " + formatCompact(link.getTransmittedSpeedLeft())
            + " / R " + formatCompact(link.getTransmittedSpeedRight()) + " RPM";
        String secondary = formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU, "
            + "L/R " + formatCompact(link.getLeftStressSU()) + "/" + formatCompact(link.getRightStressSU());
        return new FactoryStatusEntry("Load Balancer", label, "Load balancer link", primary, secondary,
            stressPct, true, statusColor, stressPct);
    }

    // Prefers an exact "_auto_" metric id, then a suffix match, then a substring match
    private DataChannel findFactoryChannel(List<DataChannel> chs, String part) {
        // Ids are lowercased before matching. An id containing "_auto_" can match only in this
        // first pass, never by suffix or substring, and within each pass the first channel in list
        // order wins.
        for (DataChannel ch : chs) {
            String lower = ch.getId().toLowerCase(Locale.ROOT);
            if (part.equals(extractFactoryAutoMetricId(lower))) return ch;
        }
        for (DataChannel ch : chs) {
            String lower = ch.getId().toLowerCase(Locale.ROOT);
            if (extractFactoryAutoMetricId(lower) == null && lower.endsWith("_" + part)) return ch;
        }
        for (DataChannel ch : chs) {
            String lower = ch.getId().toLowerCase(Locale.ROOT);
            if (extractFactoryAutoMetricId(lower) == null && lower.contains(part)) return ch;
        }
        return null;
    }

    /**
     * Returns the text after the first "_auto_"; 6 is that marker's length. Example:
     * "src_auto_stress_pct" gives "stress_pct".
     */
    private String extractFactoryAutoMetricId(String channelId) {
        if (channelId == null) return null;
        int autoIdx = channelId.indexOf("_auto_");
        return autoIdx >= 0 ? channelId.substring(autoIdx + 6) : null;
    }

    /**
     * An empty store returns the fallback, which lets callers pass NaN or 0 to tell "no data"
     * apart from a real sample.
     */
    private float latestOrDefault(DataChannel channel, float fallback) {
        if (channel == null || channel.getStore().getSampleCount() <= 0) return fallback;
        return channel.getStore().getLatestValue();
    }

    /**
     * Two-stage test: a case-insensitive keyword in the source type, otherwise any channel whose
     * metric type is RPM or a stress type.
     */
    private boolean isFactoryStatusSourceType(String sourceType, List<DataChannel> chs) {
        String lower = sourceType == null ? "" : sourceType.toLowerCase(Locale.ROOT);
        if (lower.contains("stressometer") || lower.contains("speedometer") || lower.contains("clutch")
            || lower.contains("gearshift") || lower.contains("balancer") || lower.contains("kinetic")
            || lower.contains("shaft") || lower.contains("cog") || lower.contains("gearbox")
            || lower.contains("motor") || lower.contains("mechanical")) {
            return true;
        }
        for (DataChannel ch : chs) {
            MetricType type = ch.getStore().getMetricType();
            if (type == MetricType.RPM || type == MetricType.STRESS_SU || type == MetricType.STRESS_PERCENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check order matters: "diesel engine group" is tested before "diesel engine", and
     * "variable"/"transmission" before "clutch", so a label such as "Auto Variable Clutch" lands
     * in its own group rather than "Auto Clutch"; null or unmatched labels fall into "Kinetic
     * Blocks".
     */
    private String factoryStatusGroupName(String sourceTypeLabel) {
        String lower = sourceTypeLabel == null ? "" : sourceTypeLabel.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("stressometer")) return "Stressometer";
        if (lower.contains("speedometer")) return "Speedometer";
        if (lower.contains("load balancer") || lower.contains("balancer")) return "Load Balancer";
        if (lower.contains("diesel engine group")) return "Diesel Engine Groups";
        if (lower.contains("diesel engine")) return "Diesel Engines";
        if (lower.contains("variable") || lower.contains("transmission")) return "Auto Variable Clutch";
        if (lower.contains("clutch")) return "Auto Clutch";
        if (lower.contains("gearshift")) return "Smart Gearshift";
        return "Kinetic Blocks";
    }

    /**
     * Consumes the wheel event only on the factory status page, only inside the graph rectangle,
     * and only when there are more rows than fit.
     */
    private boolean handleFactoryStatusScroll(double mouseX, double mouseY, double delta) {
        if (!isFactoryStatusPage()) return false;
        if (mouseX < graphLeft || mouseX >= graphLeft + graphWidth
                || mouseY < graphTop || mouseY >= graphTop + graphHeight) {
            return false;
        }

        List<FactoryStatusEntry> entries = buildFactoryStatusEntries(getFilteredChannels());
        int totalRows = getFactoryStatusRowCount(entries);
        // Reserves 22 pixels for the heading and gives each row 20 pixels; e.g. graphHeight 142
        // gives 6 visible rows, so 10 total rows allow an offset of 0 to 4.
        int renderedRows = Math.max(1, (graphHeight - 22) / 20);
        int maxScroll = Math.max(0, totalRows - renderedRows);
        if (maxScroll <= 0) return false;

        // A positive delta scrolls toward the top by lowering the offset; the int cast truncates
        // fractional wheel steps such as 0.5 to zero, and the result is clamped into range.
        factoryStatusScrollOffset = Math.max(0, Math.min(factoryStatusScrollOffset - (int) delta, maxScroll));
        return true;
    }

    /**
     * Counts one header row each time the group changes plus one row per entry; groups A, A, B
     * give 2 + 1 + 2 = 5. Entries must arrive grouped together, or a group's header is counted
     * again, and an entry with an empty group adds no header while it follows the "" start value.
     */
    private int getFactoryStatusRowCount(List<FactoryStatusEntry> entries) {
        int rows = 0;
        String lastGroup = "";
        for (FactoryStatusEntry entry : entries) {
            if (!entry.group.equals(lastGroup)) {
                lastGroup = entry.group;
                rows++;
            }
            rows++;
        }
        return rows;
    }

    /**
     * Builds the consuming list: only rate-metric channels and Content Observer snapshots count,
     * and only when their per-minute rate is below -0.01, i.e. net consumption.
     */
    private List<ProductionEntry> buildConsumingEntries(List<StatsDisplayPanelBE.DataChannel> channels) {
        Map<String, ProductionAccumulator> activeByLabel = new LinkedHashMap<>();
        // One render tick is read for the whole pass so every observer channel is judged against
        // the same time.
        long gameTime = getGuiRenderTick();
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            if (store.getSampleCount() <= 0) continue;
            String sourceType = getSourceTypeForChannel(ch);
            float rate;
            float trend;
            if (isProductionRateMetric(store.getMetricType())) {
                rate = computeProductionRate(store);
                trend = computeTrend(store);
            } else if (isObserverProductionSnapshotChannel(ch, sourceType)) {
                rate = computeObserverProductionRate(store, gameTime, PRODUCTION_RATE_WINDOW_SECONDS);
                trend = computeObserverProductionTrend(store, gameTime);
            } else {
                continue;
            }
            if (rate >= -0.01f) continue;
            String entryLabel = resolveProductionEntryLabel(ch.getLabel());
            if (entryLabel.isEmpty()) continue;
            String labelKey = entryLabel.toLowerCase(Locale.ROOT);
            // Channels whose labels differ only in case are merged into one accumulator, which
            // keeps the casing of the first label seen.
            ProductionAccumulator acc = activeByLabel.computeIfAbsent(labelKey, unused -> new ProductionAccumulator(entryLabel));
            acc.add(ch, rate, trend, sourceType);
        }
        List<ProductionEntry> all = new ArrayList<>(activeByLabel.size());
        for (ProductionAccumulator accumulator : activeByLabel.values()) {
            all.add(accumulator.toEntry());
        }
        // Ascending order puts the most negative rate, the heaviest consumption, first.
        all.sort((a, b) -> Float.compare(a.rate, b.rate));
        return all;
    }

    /**
     * Labels of items whose flow is effectively zero, in the same case-insensitive alphabetical
     * order as buildStableInventoryEntries.
     */
    private List<String> buildIdleProductionLabels(List<StatsDisplayPanelBE.DataChannel> channels, Set<String> excludedLabels) {
        List<String> labels = new ArrayList<>();
        for (InventoryStableEntry entry : buildStableInventoryEntries(channels, excludedLabels)) {
            labels.add(entry.label);
        }
        return labels;
    }

    /**
     * Collects items whose rate is within 0.01 of zero; excludedLabels is matched against
     * lowercase keys, so callers must pass lowercased labels for exclusion to work.
     */
    private List<InventoryStableEntry> buildStableInventoryEntries(List<StatsDisplayPanelBE.DataChannel> channels, Set<String> excludedLabels) {
        Map<String, InventoryStableAccumulator> stableEntries = new LinkedHashMap<>();
        long gameTime = getGuiRenderTick();
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            if (store.getSampleCount() <= 0) continue;
            String sourceType = getSourceTypeForChannel(ch);
            boolean observerSnapshot = isObserverProductionSnapshotChannel(ch, sourceType);
            float rate;
            if (isProductionRateMetric(store.getMetricType())) {
                rate = computeProductionRate(store);
            } else if (observerSnapshot) {
                rate = computeObserverProductionRate(store, gameTime, PRODUCTION_RATE_WINDOW_SECONDS);
            } else {
                continue;
            }
            if (Math.abs(rate) > 0.01f) continue;
            String label = resolveProductionEntryLabel(ch.getLabel());
            if (label.isEmpty()) continue;
            String labelKey = label.toLowerCase(Locale.ROOT);
            if (excludedLabels.contains(labelKey)) continue;
            InventoryStableAccumulator acc = stableEntries.get(labelKey);
            if (acc == null) {
                acc = new InventoryStableAccumulator(label);
                stableEntries.put(labelKey, acc);
            }
            // Only observer snapshots carry a current count, which is summed across channels;
            // rate-metric channels just add their source type.
            if (observerSnapshot) {
                acc.addAmount(store.getLatestValue(), sourceType);
            } else {
                acc.addSource(sourceType);
            }
        }
        List<InventoryStableEntry> result = new ArrayList<>(stableEntries.size());
        for (InventoryStableAccumulator acc : stableEntries.values()) {
            result.add(acc.toEntry());
        }
        result.sort(Comparator.comparing(entry -> entry.label, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * A snapshot channel needs all three: a Content Observer source, an ITEM_COUNT metric, and an
     * id that marks an automatically created per-item channel.
     */
    private boolean isObserverProductionSnapshotChannel(StatsDisplayPanelBE.DataChannel ch, String sourceType) {
        return "Content Observer".equals(sourceType)
                && ch.getStore().getMetricType() == MetricType.ITEM_COUNT
                && (ch.getId().contains("_auto_item_") || ch.getId().startsWith("auto_item_"));
    }

    /**
     * Reduces a raw channel label to the item name: the text after the last bullet wins, else a
     * leading "Throughput:" or "Rate:" is stripped case-insensitively. "Mill • Iron Ingot" gives
     * "Iron Ingot", "Throughput: Copper" gives "Copper", while a bare "Rate:" is kept as is
     * because its tail is empty.
     */
    private String resolveProductionEntryLabel(String rawLabel) {
        String label = rawLabel != null ? rawLabel.trim() : "";
        if (label.isEmpty()) return "";
        int bullet = label.lastIndexOf('\u2022');
        if (bullet >= 0 && bullet + 1 < label.length()) {
            String tail = label.substring(bullet + 1).trim();
            if (!tail.isEmpty()) return tail;
        }
        if (label.regionMatches(true, 0, "Throughput:", 0, 11)) {
            String tail = label.substring(11).trim();
            return tail.isEmpty() ? label : tail;
        }
        if (label.regionMatches(true, 0, "Rate:", 0, 5)) {
            String tail = label.substring(5).trim();
            return tail.isEmpty() ? label : tail;
        }
        return label;
    }

    /**
     * Derives items per minute from the change in an item count over the newest samples; fewer
     * than two samples, or a last sample more than 300 ticks before currentGameTime, yields 0.
     */
    private float computeObserverProductionRate(TimeSeriesStore store, long currentGameTime, int intervalSeconds) {
        if (store.getSampleCount() < 2) return 0f;
        // Samples older than 300 ticks are treated as stale
        if (currentGameTime - store.getLastSampleTick() > 300L) return 0f;

        // The sample count works out to intervalSeconds + 1, limited to what is stored;
        // intervalSeconds 15 asks for 16 samples.
        int requiredSamples = Math.min(store.getSampleCount(), Math.max(2,
                (int) Math.ceil(intervalSeconds * 20.0 / 20.0) + 1));
        float[] data = store.getDataWindow(requiredSamples);
        if (data.length < 2) return 0f;

        float delta = data[data.length - 1] - data[0];
        if (delta == 0f) return 0f;

        // Each sample gap counts as one unit of elapsed time, with a floor of 1; 16 samples going
        // from 100 to 130 give delta 30 over 15, so 30 * 60 / 15 = 120.
        float elapsedSeconds = Math.max(1f, (data.length - 1) * 20 / 20.0f);
        return delta * 60f / elapsedSeconds;
    }

    /**
     * Percent by which the 15-sample rate differs from the 30-sample rate; 120 against 100 gives
     * +20. It returns 0 when the longer rate is within 0.01 of zero, which also avoids dividing by
     * zero.
     */
    private float computeObserverProductionTrend(TimeSeriesStore store, long currentGameTime) {
        float rate15 = computeObserverProductionRate(store, currentGameTime, 15);
        float rate30 = computeObserverProductionRate(store, currentGameTime, 30);
        if (Math.abs(rate30) <= 0.01f) return 0f;
        return ((rate15 - rate30) / Math.abs(rate30)) * 100f;
    }

    /**
     * Short diamond badge with one letter per known source type; any other type, including an
     * empty string, gets a bare diamond.
     */
    private String getProductionSourceBadge(String sourceType) {
        return switch (sourceType) {
            case "Tunnel" -> "\u25c6T";
            case "Production Detector" -> "\u25c6D";
            case "Content Observer" -> "\u25c6O";
            case "Mixed" -> "\u25c6M";
            default -> "\u25c6";
        };
    }

    /**
     * E.g. "Tunnel x3" for three tunnel contributors, "Mixed sources x2", or "Sources x2" when no
     * type is known.
     */
    private String describeProductionSource(ProductionEntry entry) {
        if (entry.sourceType.isEmpty()) {
            return entry.contributorCount > 1 ? "Sources x" + entry.contributorCount : "Unknown source";
        }
        if ("Mixed".equals(entry.sourceType)) {
            return "Mixed sources x" + entry.contributorCount;
        }
        if (entry.contributorCount > 1) {
            return entry.sourceType + " x" + entry.contributorCount;
        }
        return entry.sourceType;
    }

    /**
     * Builds a one-line origin hint. The observed-target suffix is computed up front, but the
     * Mixed and tunnel/conveyor branches never append it.
     */
    private String describeProductionOrigin(ProductionEntry entry) {
        if (entry == null) return "";
        String sourceType = entry.sourceType == null ? "" : entry.sourceType;
        String observedSuffix = "";
        if (entry.channel != null) {
            StatsDisplayPanelBE.DataChannel ch = entry.channel;
            SourceConfig config = getSourceConfigForChannel(ch.getId());
            if (config != null) {
                var targetPos = config.getObservedTargetPos();
                String targetLabel = config.getObservedTargetLabel();
                if (targetPos != null && targetLabel != null && !targetLabel.isBlank()) {
                    observedSuffix = " " + targetLabel + " @ " + targetPos.getX() + " " + targetPos.getY() + " " + targetPos.getZ();
                }
            }
        }
        if (sourceType.isEmpty()) return "from delta of connected storage" + observedSuffix;
        if ("Mixed".equals(sourceType)) return "from " + entry.contributorCount + " mixed sources";
        String lower = sourceType.toLowerCase(Locale.ROOT);
        if (lower.contains("tunnel") || lower.contains("conveyor")) return "from " + sourceType + " flow";
        // Storage-like sources describe a delta of contents; e.g. a Content Observer watching a
        // target labelled Vault at 10 64 -3 reads "from Content Observer delta of Vault @ 10 64
        // -3".
        if (lower.contains("observer") || lower.contains("stockpile")
                || lower.contains("threshold") || lower.contains("vault")
                || lower.contains("chest") || lower.contains("barrel")) {
            if (observedSuffix.isEmpty()) return "from " + sourceType + " (delta of contents)";
            return "from " + sourceType + " delta of" + observedSuffix;
        }
        return "from " + sourceType + observedSuffix;
    }

    /**
     * Per-item count channels belonging to one source, largest current count first; a null
     * sourceId returns an empty list.
     */
    private List<StatsDisplayPanelBE.DataChannel> collectItemChannelsForSource(List<StatsDisplayPanelBE.DataChannel> channels, String sourceId) {
        List<StatsDisplayPanelBE.DataChannel> out = new ArrayList<>();
        if (sourceId == null) return out;
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (!sourceId.equals(StatsDisplaySettings.extractSourceId(ch.getId()))) continue;
            String id = ch.getId();
            if (ch.getStore().getMetricType() != com.alsator.data.MetricType.ITEM_COUNT) continue;
            // Aggregate channels such as totals, type counts and slot capacity are skipped so only
            // individual item counts remain.
            if (id.contains("total_items") || id.contains("unique_types")
                    || id.contains("slot_capacity") || id.contains("auto_slot_capacity")) continue;
            if (!id.contains("_item_") && !id.contains("auto_item_")) continue;
            // Counts below 0.5, which would show as zero, are left out.
            if (ch.getStore().getLatestValue() < 0.5f) continue;
            out.add(ch);
        }
        out.sort((a, b) -> Float.compare(b.getStore().getLatestValue(), a.getStore().getLatestValue()));
        return out;
    }

    /**
     * Merges stable-inventory channels that share a label: amounts are summed and distinct
     * non-blank source types are kept in insertion order.
     */
    private static class InventoryStableAccumulator {
        final String label;

        float amount;

        boolean hasAmount;

        final LinkedHashSet<String> sourceTypes;

        InventoryStableAccumulator(String label) {
            this.label = label;
            this.sourceTypes = new LinkedHashSet<>();
        }

        void addAmount(float value, String sourceType) {
            // hasAmount separates "amounts were added, summing to zero" from "no amount was ever
            // added", which decides whether an amount is shown.
            this.amount += value;
            this.hasAmount = true;
            addSource(sourceType);
        }

        void addSource(String sourceType) {
            // Null or blank source types are ignored, so they never push the label to "Merged".
            if (sourceType != null && !sourceType.isBlank()) {
                this.sourceTypes.add(sourceType);
            }
        }

        InventoryStableEntry toEntry() {
            String sourceLabel;
            // No sources give an empty label, one source gives its name, and two or more give
            // "Merged".
            if (this.sourceTypes.isEmpty()) {
                sourceLabel = "";
            } else if (this.sourceTypes.size() == 1) {
                sourceLabel = this.sourceTypes.iterator().next();
            } else {
                sourceLabel = "Merged";
            }
            return new InventoryStableEntry(this.label, this.amount, this.hasAmount, sourceLabel);
        }
    }

    /**
     * Mode 1 sorts by label case-insensitively, mode 2 by trend descending, and any other
     * remainder by absolute rate descending, so producers and consumers are ranked together by
     * magnitude.
     */
    private Comparator<ProductionEntry> getProductionSortComparator(int sortMode) {
        return switch (sortMode % 3) {
            case 1 -> Comparator.comparing(entry -> entry.label, String.CASE_INSENSITIVE_ORDER);
            case 2 -> (a, b) -> Float.compare(b.trend, a.trend);
            default -> (a, b) -> Float.compare(Math.abs(b.rate), Math.abs(a.rate));
        };
    }

    /**
     * A channel with no source config still passes null through normalizeSourceTypeLabel, so the
     * result follows that method's null handling.
     */
    private String getSourceTypeForChannel(StatsDisplayPanelBE.DataChannel channel) {
        SourceConfig config = getSourceConfigForChannel(channel.getId());
        return normalizeSourceTypeLabel(config != null ? config.getSourceType() : null);
    }

    private boolean isProductionRateMetric(MetricType metricType) {
        return metricType == MetricType.ITEMS_PER_MIN
                || metricType == MetricType.ITEMS_PER_SEC
                || metricType == MetricType.ITEMS_PER_HR;
    }

    /**
     * Normalises the latest sample to items per minute: per-second values are multiplied by 60 and
     * per-hour values divided by 60; other metrics yield 0.
     */
    private float computeProductionRate(TimeSeriesStore store) {
        MetricType metricType = store.getMetricType();
        float latest = store.getLatestValue();
        return switch (metricType) {
            case ITEMS_PER_MIN -> latest;
            case ITEMS_PER_SEC -> latest * 60f;
            case ITEMS_PER_HR -> latest / 60f;
            default -> 0f;
        };
    }

    /**
     * Percent change of the 30-second average against the 60-second average; e.g. 110 against 100
     * gives +10, and a long average within 0.001 of zero gives 0.
     */
    private float computeTrend(TimeSeriesStore store) {
        int shortSamples = store.getSampleCountForSeconds(30);
        int longSamples = store.getSampleCountForSeconds(60);
        float shortAvg = store.getAverageWindow(shortSamples);
        float longAvg = store.getAverageWindow(longSamples);
        if (Math.abs(longAvg) < 0.001f) return 0f;
        return ((shortAvg - longAvg) / Math.abs(longAvg)) * 100f;
    }

    /**
     * Draws a dashed alert line, rebuilding the graph's vertical scale from the values so the line
     * lines up with the plotted series.
     */
    private void drawAlertThresholdLine(GuiGraphics g, float[] values,
                                         StatsDisplayPanelBE.DataChannel ch) {
        if (!ch.isAlertEnabled()) return;
        float threshold = ch.getAlertThreshold();

        float rawMin = Float.MAX_VALUE, rawMax = -Float.MAX_VALUE;
        for (float v : values) { rawMin = Math.min(rawMin, v); rawMax = Math.max(rawMax, v); }
        float vRange = rawMax - rawMin;
        float center = (rawMin + rawMax) / 2f;
        // A flat series is widened to at least 5% of its centre or 1, whichever is larger; all
        // values at 200 give a range of 10, from 195 to 205.
        float minR = Math.max(Math.abs(center) * 0.05f, 1f);
        if (vRange < minR) {
            vRange = minR;
            rawMin = center - vRange / 2f;
            rawMax = center + vRange / 2f;
        }
        float rawStep = niceNumber(vRange / 4f);
        // The bounds are rounded outward to multiples of the step from niceNumber so they match
        // the axis grid.
        float minVal = (float)(Math.floor(rawMin / rawStep) * rawStep);
        float maxVal = (float)(Math.ceil(rawMax / rawStep) * rawStep);
        float range = maxVal - minVal;
        if (range < 0.001f) { range = 1f; minVal -= 0.5f; maxVal += 0.5f; }

        // Only draw when the threshold lies within the graph's value range
        if (threshold < minVal || threshold > maxVal) return;

        // Two pixels of padding top and bottom; the threshold's fraction of the range is measured
        // up from the bottom edge.
        int graphInner = graphHeight - 4;
        int ty = clampY(graphTop + graphHeight - 2 - (int)((threshold - minVal) / range * graphInner));
        // Red marks an above-threshold alert and blue a below-threshold one, both drawn
        // semi-transparent.
        int col = ch.isAlertAbove() ? 0xAAFF4444 : 0xAA4488FF;

        // Dashed line
        for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 5) {
            // A dash starts every 5 pixels, each up to 3 pixels long, stopping 2 pixels inside the
            // right edge.
            hline(g, x, Math.min(x + 3, graphLeft + graphWidth - 2), ty, col);
        }
        String label = "⚠ " + formatCompact(threshold) + (ch.isAlertAbove() ? " ↑" : " ↓");
        int labelW = font.width(label);
        // The label is right-aligned 10 pixels above the line and drawn with the alpha forced
        // opaque.
        g.drawString(font, label, graphLeft + graphWidth - labelW - 4, ty - 10, col | 0xFF000000);
    }

    // ==================== REDSTONE CONFIG TAB ====================

    private void renderRedstoneConfig(GuiGraphics g, StatsDisplayPanelBE.DataChannel selCh,
                                       int mouseX, int mouseY) {
        // The strip overlays the option panel at the graph's height, with an accent bar across its
        // top.
        int stripX = optionPanelLeft;
        int stripY = graphTop;
        int stripH = graphHeight;
        int stripW = Math.max(135, optionPanelWidth);

        g.fill(stripX, stripY, stripX + stripW, stripY + stripH, GRAPH_BG);
        border(g, stripX, stripY, stripW, stripH, BORDER);
        g.fill(stripX + 1, stripY + 1, stripX + stripW - 1, stripY + 3, ACCENT);
        g.drawString(font, "\u26a1 Redstone", stripX + 4, stripY + 6, ACCENT);
        // The channel name is cut to leave about 40 pixels for the header text on the left.
        String chLabel = truncate(channelLabel(panel.getRedstoneChannelId()), stripW - 40);
        g.drawString(font, chLabel, stripX + stripW - font.width(chLabel) - 4, stripY + 6, TEXT);
        // Fixed y offsets separate the Channel, Threshold, Mode, When and Graph sections; any
        // controls placed in these sections must use the same offsets to stay aligned.
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 18, GRID);

        g.drawString(font, "Channel:", stripX + 4, stripY + 21, DIM);

        hline(g, stripX + 4, stripX + stripW - 4, stripY + 50, GRID);
        g.drawString(font, "Threshold:", stripX + 4, stripY + 53, DIM);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 78, GRID);
        g.drawString(font, "Mode:", stripX + 4, stripY + 81, DIM);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 106, GRID);
        g.drawString(font, "When:", stripX + 4, stripY + 109, DIM);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 134, GRID);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 156, GRID);
        g.drawString(font, "Graph:", stripX + 4, stripY + 159, DIM);
    }

    // ==================== TOOLTIP ====================

    private void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Nothing is drawn when no hover lines are produced; Optional.empty() means the tooltip
        // has no extra image component.
        java.util.List<Component> lines = buildHoverTooltip();
        if (lines.isEmpty()) return;
        g.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
    }

    // ========== HOVER TOOLTIP ==========

    private List<Component> buildHoverTooltip() {
        var lines = new ArrayList<Component>();
        List<StatsDisplayPanelBE.DataChannel> visible = getFilteredChannels();
        // No tooltip unless a valid channel is selected, for example when selectedTab is -1.
        if (selectedTab < 0 || selectedTab >= visible.size()) return lines;

        StatsDisplayPanelBE.DataChannel ch = visible.get(selectedTab);
        var ts = ch.getStore();
        float[] data = getDisplayedData(ts);
        // Guards against a stale hover index after the displayed window has shrunk.
        if (hoverDataIndex < 0 || hoverDataIndex >= data.length) return lines;

        var type = ts.getMetricType();
        float value = data[hoverDataIndex];

        // Channel name
        lines.add(Component.literal(ch.getLabel()).withStyle(s -> s.withColor(ACCENT)));

        // Value at cursor
        lines.add(Component.literal("Value: " + type.formatValue(value))
            .withStyle(s -> s.withColor(TEXT & 0xFFFFFF)));

        // Time ago within the displayed window
        String timeDesc = getWindowTimeAgo(ts, hoverDataIndex, data.length);
        lines.add(Component.literal("Time: " + timeDesc)
            .withStyle(s -> s.withColor(0xAAAAAA)));

        // Delta from previous sample
        if (hoverDataIndex > 0) {
            float prev = data[hoverDataIndex - 1];
            float delta = value - prev;
            int deltaColor = delta > 0 ? 0x55FF55 : (delta < 0 ? 0xFF782C : 0xAAAAAA);
            String sign = delta >= 0 ? "+" : "";
            lines.add(Component.literal("Delta: " + sign + type.formatValue(delta))
                .withStyle(s -> s.withColor(deltaColor)));
        }

        // Sample number
        lines.add(Component.literal("Sample: " + (hoverDataIndex + 1) + "/" + data.length)
            .withStyle(s -> s.withColor(0x888888)));

        return lines;
    }

    // ========== REDSTONE PACKET ==========

    private void applyRedstoneThreshold() {
        Float parsed = parseEditableFloat(redstoneValueInput);
        // Unparseable input changes nothing and sends no packet.
        if (parsed == null) return;
        // The panel is updated locally before the packet goes out, because sendRedstonePacket
        // reads its values back from the panel.
        panel.setRedstoneThreshold(parsed);
        sendRedstonePacket();
    }

    private void adjustRedstoneThreshold(boolean increase) {
        Float parsed = parseEditableFloat(redstoneValueInput);
        float base = parsed != null ? parsed : 0.0F;
        // The step is 5% of the magnitude with a floor of 1. Example: 100 steps to 105 or 95,
        // while 4 steps to 5 or 3. Unparseable input counts as 0, so it becomes 1 or -1.
        float delta = Math.max(1.0F, Math.abs(base) * 0.05F);
        float next = increase ? base + delta : base - delta;
        // The new value is written back into the string and the box so the text matches what is
        // applied.
        redstoneValueInput = String.valueOf(next);
        if (redstoneThresholdInput != null) {
            redstoneThresholdInput.setValue(redstoneValueInput);
        }
        applyRedstoneThreshold();
    }

    private Float parseEditableFloat(String input) {
        // Accepts an optional minus followed by digits with an optional fraction, or a bare
        // fraction, such as "12", "12." or "-.5". Null, "", "-", ".", "+1" and exponent forms
        // yield null instead of a parse exception.
        if (input == null || !input.matches("-?(?:[0-9]+\\.?[0-9]*|[0-9]*\\.[0-9]+)")) return null;
        return Float.parseFloat(input);
    }

    /** Send alert config for the given channel. */
    private void sendAlertPacket(StatsDisplayPanelBE.DataChannel ch) {
        // Sends the channel's current alert fields, so they must be set on the channel before
        // calling.
        PacketDistributor.sendToServer(ConfigSyncPacket.alertConfig(
            panel.getBlockPos(),
            ch.getId(),
            ch.getAlertThreshold(),
            ch.isAlertAbove(),
            ch.isAlertEnabled()
        ));
    }

    private void sendRedstonePacket() {
        // Sends the whole redstone configuration as it now stands on the panel, not just the
        // changed field.
        PacketDistributor.sendToServer(ConfigSyncPacket.redstoneConfig(
            panel.getBlockPos(),
            panel.getRedstoneChannelId(),
            panel.getRedstoneThreshold(),
            panel.isRedstoneAbove(),
            panel.isRedstoneEnabled(),
            panel.getRedstoneMode()
        ));
    }

    private void openSourceRename(String sourceId, SourceConfig config, int anchorX, int anchorY) {
        // Removes any earlier box so only one rename field is ever registered.
        if (sourceRenameInput != null) {
            removeWidget(sourceRenameInput);
            sourceRenameInput = null;
        }
        renamingSourceId = sourceId;
        sourceRenameOpen = true;
        String current = config.getUserLabel() != null ? config.getUserLabel() : "";
        // Clamps the box inside the panel. The right limit allows for the 120-pixel width plus an
        // 8-pixel margin. Example: panelLeft 100, width 300 and anchorX 380 give min(380, 272) =
        // 272.
        int editX = Math.max(panelLeft + 8, Math.min(anchorX, panelLeft + panelWidth - 128));
        // Same clamp vertically: the 16-pixel box plus 6 pixels of margin above the panel's bottom
        // edge.
        int editY = Math.max(panelTop + 28, Math.min(anchorY, panelTop + panelHeight - 22));
        sourceRenameInput = new EditBox(font, editX, editY, 120, 16, Component.literal("Rename"));
        sourceRenameInput.setValue(current);
        sourceRenameInput.setMaxLength(64);
        // When the field is empty, the source type is shown as the hint.
        sourceRenameInput.setHint(Component.literal(config.getSourceType()));
        sourceRenameInput.setFocused(true);
        addRenderableWidget(sourceRenameInput);
    }

    private void applySourceRename() {
        if (!sourceRenameOpen || renamingSourceId == null) return;
        // The label is trimmed. A blank label is still sent, and locally the user label is cleared
        // to null.
        String label = sourceRenameInput != null ? sourceRenameInput.getValue().trim() : "";
        PacketDistributor.sendToServer(new SourceLabelPacket(panel.getBlockPos(), renamingSourceId, label));
        // Mirrors the change on the client copy so the new name shows without waiting for the
        // server.
        SourceConfig config = panel.getSourceRegistry().get(renamingSourceId);
        if (config != null) {
            config.setUserLabel(label.isEmpty() ? null : label);
        }
        sourceRenameOpen = false;
        renamingSourceId = null;
        if (sourceRenameInput != null) {
            removeWidget(sourceRenameInput);
            sourceRenameInput = null;
        }
    }

    // ========== SOURCE DISCOVERY ==========

    /**
     * Sync source IDs from the panel's registry, keeping the sources shown in the
     * specialized panel and grouping production detectors into one entry when enabled.
     * @return true if the list changed
     */
    private boolean syncSourceIds() {
        var newIds = new ArrayList<String>();
        // When grouping is on, all production detector sources collapse into one synthetic id
        // placed where the first detector appears in registry order.
        boolean grouped = shouldGroupProductionDetectorSources();
        boolean groupAdded = false;
        for (var entry : panel.getSourceRegistry().entrySet()) {
            if (shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) {
                if (grouped && isProductionDetectorSource(entry.getValue())) {
                    if (!groupAdded) {
                        newIds.add("__group__:production_detector");
                        groupAdded = true;
                    }
                } else {
                    newIds.add(entry.getKey());
                }
            }
        }
        // An unchanged list returns false, letting callers skip rebuilding widgets.
        if (sourceIds.equals(newIds)) {
            return false;
        }
        sourceIds.clear();
        sourceIds.addAll(newIds);
        return true;
    }

    /**
     * Get the renderable channels for the current page.
     */
    private List<StatsDisplayPanelBE.DataChannel> getAllFilteredChannels() {
        // The status pages show the panel's own visible channels, while flight deck and vehicle
        // settings share the flight deck channel set.
        if (isInventoryStatusPage() || isFactoryStatusPage()) {
            return panel.getVisibleChannels();
        }
        if (isVehicleSettingsPage()) {
            return getFlightDeckChannels(false);
        }
        if (isFlightDeckPage()) {
            return getFlightDeckChannels(false);
        }
        if (isGuidancePage()) {
            return getGuidanceChannels(false);
        }
        // The bounds check covers an index left stale after sourceIds shrank. Such a page falls
        // through to the panel's visible channels.
        if (isNormalSourcePage() && selectedSource >= 0 && selectedSource < sourceIds.size()) {
            return getRenderableChannelsForSourcePage(sourceIds.get(selectedSource), false);
        }
        return panel.getVisibleChannels();
    }

    /** Alias for getAllFilteredChannels. */
    private List<StatsDisplayPanelBE.DataChannel> getFilteredChannels() {
        return getAllFilteredChannels();
    }

    private boolean hasTrainSourcePage() {
        return panel.hasTrainConnection();
    }

    private boolean hasFlightDeckPage() {
        return !getFlightDeckSourceIds().isEmpty();
    }

    private boolean hasVehicleSettingsPage() {
        return hasFlightDeckPage() || hasGuidancePage();
    }

    private boolean hasGuidancePage() {
        boolean hasGimbal = false;
        boolean hasVelocity = false;
        boolean hasAssist = false;
        for (var entry : panel.getSourceRegistry().entrySet()) {
            if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
            if (!isGuidanceSource(entry.getValue())) continue;
            String type = entry.getValue().getSourceType();
            if ("Gimbal Sensor".equals(type)) hasGimbal = true;
            else if ("Velocity Sensor".equals(type)) hasVelocity = true;
            else if ("Navigation Table".equals(type) || "Docking Connector".equals(type) || "Steering Wheel".equals(type)) hasAssist = true;
        }
        // Needs a gimbal or velocity sensor and at least one assist source. Example: a gimbal plus
        // a steering wheel is enough, but a gimbal plus a velocity sensor alone is not.
        return (hasGimbal || hasVelocity) && hasAssist;
    }

    private void pingPanelActivityIfNeeded() {
        boolean trainVisible = panel.hasTrainConnection() && isTrainDataVisible();
        boolean topologyVisible = viewType == StatsDisplaySettings.GraphType.TOPOLOGY;
        // Resetting the cooldown makes the first call after train or topology data becomes visible
        // send a ping at once.
        if (!trainVisible && !topologyVisible) {
            trainActivityPingCooldown = 0;
            return;
        }
        if (trainActivityPingCooldown > 0) {
            trainActivityPingCooldown--;
            return;
        }
        // After one send, the next 20 calls are skipped, so while visible a packet goes out every
        // 21st call.
        trainActivityPingCooldown = 20;
        PacketDistributor.sendToServer(new PanelActivityPacket(panel.getBlockPos(), trainVisible, topologyVisible));
    }

    private boolean isTrainDataVisible() {
        return isHomePage() || isTrainPage();
    }

    private boolean hasTopologyGraphData() {
        return panel.getCachedNetworkGraph() instanceof NetworkGraph graph
            && !graph.isEmpty();
    }

    private boolean hasEfficiencyData() {
        EfficiencyScore score = panel.getLatestEfficiencyScore();
        // A "?" grade counts as no efficiency data.
        return score != null && !"?".equals(score.grade());
    }

    private boolean isHomePage() {
        return selectedSource == SOURCE_PAGE_HOME;
    }

    private boolean isFlightDeckPage() {
        return selectedSource == SOURCE_PAGE_FLIGHT_DECK && hasFlightDeckPage();
    }

    private boolean isGuidancePage() {
        return selectedSource == SOURCE_PAGE_GUIDANCE && hasGuidancePage();
    }

    private boolean isVehicleSettingsPage() {
        return selectedSource == SOURCE_PAGE_VEHICLE_SETTINGS && hasVehicleSettingsPage();
    }

    private boolean isTrainPage() {
        return selectedSource == SOURCE_PAGE_TRAIN && hasTrainSourcePage();
    }

    private boolean isNormalSourcePage() {
        // Each is*Page check also requires its page to be available, so an unavailable special
        // code counts as a normal source page here.
        return !isHomePage() && !isVehicleSettingsPage() && !isFlightDeckPage() && !isGuidancePage()
            && !isTrainPage() && !isFactoryPage() && !isInventoryStatusPage() && !isFactoryStatusPage()
            && !isPowerPage();
    }

    private boolean hasPowerPage() {
        return StatsPowerPage.available(panel);
    }

    private boolean isPowerPage() {
        return selectedSource == SOURCE_PAGE_POWER && hasPowerPage();
    }

    private void selectPowerPage() {
        boolean changed = selectedSource != SOURCE_PAGE_POWER;
        selectedSource = SOURCE_PAGE_POWER;
        // The power page state is normalised against the panel before the view type is validated
        // for the new page.
        powerPage.normalise(panel);
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    private void renderPowerPage(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(
            graphLeft, graphTop,
            graphLeft + graphWidth, graphTop + graphHeight,
            0xFF12161B
        );
        // Wrapping the tick at 20000 keeps the float animation time small enough to stay precise.
        // The animation restarts at each wrap.
        float animationTime = (getGuiRenderTick() % 20000L) + partialTick;
        powerPage.render(
            graphics, font, panel,
            graphLeft + 5, graphTop + 5,
            Math.max(40, graphWidth - 10),
            Math.max(40, graphHeight - 10),
            mouseX, mouseY,
            animationTime,
            partialTick
        );
    }

    private int getPowerNavDotColor() {
        // Only sources in the PDU, battery controller or flow meter families count. The dot is
        // green if any of them is active, WARN if they exist but none is active, and grey if there
        // are none.
        boolean hasPower = false;
        boolean online = false;
        for (SourceConfig source : panel.getSourceRegistry().values()) {
            if (source == null) continue;
            String family = CustomScreenSourceFamilyCatalog.familyForSourceType(source.getSourceType()).getFamilyId();
            if (!"energy.pdu".equals(family)
                && !"energy.battery_controller".equals(family)
                && !"fluid.flow_meter".equals(family)) {
                continue;
            }
            hasPower = true;
            if (source.isActive()) online = true;
        }
        if (online) return 0xFF00CC66;
        if (hasPower) return WARN;
        return 0xFF666666;
    }

    private void rememberCurrentPageSelection() {
        // Codes map to fixed keys and a normal source maps to its id. Home and any out-of-range
        // index both store "__home__".
        if (selectedSource == SOURCE_PAGE_FLIGHT_DECK) {
            lastOpenedPageKey = "__flight_deck__";
        } else if (selectedSource == SOURCE_PAGE_GUIDANCE) {
            lastOpenedPageKey = "__aeroline__";
        } else if (selectedSource == SOURCE_PAGE_VEHICLE_SETTINGS) {
            lastOpenedPageKey = "__vehicle__";
        } else if (selectedSource == SOURCE_PAGE_TRAIN) {
            lastOpenedPageKey = "__train__";
        } else if (selectedSource == SOURCE_PAGE_FACTORY) {
            lastOpenedPageKey = "__factory__";
        } else if (selectedSource == SOURCE_PAGE_INVENTORY_STATUS) {
            lastOpenedPageKey = "__inventory_status__";
        } else if (selectedSource == SOURCE_PAGE_FACTORY_STATUS) {
            lastOpenedPageKey = "__factory_status__";
        } else if (selectedSource == SOURCE_PAGE_POWER) {
            lastOpenedPageKey = "__power__";
        } else if (selectedSource >= 0 && selectedSource < sourceIds.size()) {
            lastOpenedPageKey = sourceIds.get(selectedSource);
        } else {
            lastOpenedPageKey = "__home__";
        }
    }

    private void restoreRememberedSourcePage() {
        if (openHomeOnNextOpen) {
            openHomeOnNextOpen = false;
            selectedSource = SOURCE_PAGE_HOME;
            return;
        }
        // Pages that need particular sources are restored only when still available. The train,
        // factory and status pages are restored unconditionally.
        if ("__flight_deck__".equals(lastOpenedPageKey) && hasFlightDeckPage()) {
            selectedSource = SOURCE_PAGE_FLIGHT_DECK;
            return;
        }
        if ("__aeroline__".equals(lastOpenedPageKey) && hasGuidancePage()) {
            selectedSource = SOURCE_PAGE_GUIDANCE;
            return;
        }
        if ("__vehicle__".equals(lastOpenedPageKey) && hasVehicleSettingsPage()) {
            selectedSource = SOURCE_PAGE_VEHICLE_SETTINGS;
            return;
        }
        if ("__train__".equals(lastOpenedPageKey)) {
            selectedSource = SOURCE_PAGE_TRAIN;
            return;
        }
        if ("__factory__".equals(lastOpenedPageKey)) {
            selectedSource = SOURCE_PAGE_FACTORY;
            return;
        }
        if ("__inventory_status__".equals(lastOpenedPageKey)) {
            selectedSource = SOURCE_PAGE_INVENTORY_STATUS;
            return;
        }
        if ("__factory_status__".equals(lastOpenedPageKey)) {
            selectedSource = SOURCE_PAGE_FACTORY_STATUS;
            return;
        }
        if ("__power__".equals(lastOpenedPageKey) && hasPowerPage()) {
            selectedSource = SOURCE_PAGE_POWER;
            return;
        }
        if (!"__home__".equals(lastOpenedPageKey)) {
            // Remembered sources are found by id. Example: a source now third in sourceIds
            // restores selectedSource 2, and one that vanished falls back to home.
            int index = sourceIds.indexOf(lastOpenedPageKey);
            if (index >= 0) {
                selectedSource = index;
                return;
            }
        }
        selectedSource = SOURCE_PAGE_HOME;
    }

    private boolean shouldShowChartControls() {
        return isNormalSourcePage() && !isBattleTacticalV2Page();
    }

    private StatsDisplayPanelBE.BattleScreenLink getCurrentBattleTacticalV2Link() {
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return null;
        var registry = panel.getSourceRegistry();
        SourceConfig source = registry.get(sourceId);
        if (source == null) return null;
        String familyId = CustomScreenSourceFamilyCatalog.familyForSourceType(source.getSourceType()).getFamilyId();
        if (!"battle.bridge".equals(familyId)) return null;
        StatsDisplayPanelBE.BattleScreenLink fallback = null;
        // Prefers the link whose source position matches this source. Otherwise the first non-null
        // link is the fallback.
        for (StatsDisplayPanelBE.BattleScreenLink link : panel.getBattleScreenLinks()) {
            if (link == null) continue;
            if (source.getSourcePos() != null && source.getSourcePos().equals(link.getSourcePos())) {
                fallback = link;
                break;
            }
            if (fallback == null) fallback = link;
        }
        // A link is returned only when its battle view mode is 1.
        return fallback != null && fallback.getBattleViewMode() == 1 ? fallback : null;
    }

    private boolean isBattleTacticalV2Page() {
        // Applies only with no channel selected, in specialized display mode, on a battle bridge
        // source whose link is in mode 1.
        return selectedTab == -1
            && panel.getSettings().getDisplayMode() == StatsDisplaySettings.DisplayMode.SPECIALIZED
            && getCurrentBattleTacticalV2Link() != null;
    }

    private void renderBattleViewToggle(GuiGraphics g, int mouseX, int mouseY) {
        // Cleared first so a click cannot hit a toggle that is no longer drawn.
        battleViewToggleVisible = false;
        if (!isBattleTacticalV2Page()) return;

        boolean force2D = BattleTacticalV2Viewport3D.isForce2D(panel.getBlockPos());
        int w = 30;
        int h = 14;
        // The toggle sits 6 pixels from the right edge in forced 2D and 45 pixels in 3D.
        int padding = force2D ? 6 : 45;
        int x = graphLeft + graphWidth - padding - w;
        int y = graphTop + 5;
        battleViewToggleVisible = true;
        battleViewToggleX = x;
        battleViewToggleY = y;
        battleViewToggleW = w;
        battleViewToggleH = h;

        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = hovered ? 0xFF22344F : 0xFF152033;
        int border = 0xFF2A3A60;
        // Lighter top and left edges with dark bottom and right edges give the button a raised
        // look.
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF080D18);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF080D18);

        // The label names the other mode, not the current one.
        String label = force2D ? "3D" : "2D";
        int labelColor = force2D ? 0xFF9FD0FF : 0xFFFFD070;
        g.drawString(font, Component.literal(label), x + (w - font.width(label)) / 2, y + 3, labelColor, false);
    }

    private int getSourcePickerIndex() {
        if (sourceIds.isEmpty()) return 0;
        // On a valid normal source page the picker follows the selection. Otherwise it uses the
        // clamped scroll offset.
        if (isNormalSourcePage() && selectedSource >= 0 && selectedSource < sourceIds.size()) {
            return selectedSource;
        }
        return Math.max(0, Math.min(sourceIds.size() - 1, sourceTabScrollOffset));
    }

    private void cycleSourcePicker(int delta) {
        if (sourceIds.isEmpty()) return;
        // floorMod wraps in both directions. Example: index 0 with delta -1 over 5 sources gives
        // 4.
        int next = Math.floorMod(getSourcePickerIndex() + delta, sourceIds.size());
        sourceTabScrollOffset = next;
        selectNormalSourcePage(next);
    }

    private void selectChannelFromPicker(int channelIndex) {
        List<StatsDisplayPanelBE.DataChannel> visible = getFilteredChannels();
        // -1 is accepted and means no channel is selected.
        if (channelIndex < -1 || channelIndex >= visible.size()) return;

        // Choosing the already selected channel again clears all pins.
        if (channelIndex == selectedTab && selectedTab >= 0) {
            pinnedChannels.clear();
        }

        selectedTab = channelIndex;
        // The newly selected channel is never also kept pinned.
        pinnedChannels.remove(selectedTab);
        // A pending threshold edit is applied before switching and the input is then emptied.
        if (redstoneConfigOpen) {
            applyRedstoneThreshold();
            redstoneValueInput = "";
        }
        rebuildWidgets();
    }

    private void cycleChannelPicker(int delta) {
        List<StatsDisplayPanelBE.DataChannel> visible = getFilteredChannels();
        if (visible.isEmpty()) return;
        // An invalid selection counts as 0, so the first +1 step selects index 1.
        int current = selectedTab >= 0 && selectedTab < visible.size() ? selectedTab : 0;
        selectChannelFromPicker(Math.floorMod(current + delta, visible.size()));
    }

    private int getVisibleSourceTabCount() {
        // Example: 5 sources with a train connection and power data give 3 + 5 + 1 + 1 + 1 = 11
        // tabs.
        return 3 + sourceIds.size() + (hasVehicleSettingsPage() ? 1 : 0) + (hasFlightDeckPage() ? 1 : 0) + (hasGuidancePage() ? 1 : 0) + (hasTrainSourcePage() ? 1 : 0) + (hasPowerPage() ? 1 : 0) + 1;
    }

    private void selectHomePage() {
        boolean changedPage = selectedSource != SOURCE_PAGE_HOME;
        selectedSource = SOURCE_PAGE_HOME;
        resetPageScopedSelection();
        // Home and power revalidate the view type; the other select methods here do not.
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changedPage) {
            rebuildWidgets();
        }
    }

    private void selectTrainPage() {
        // An unavailable page falls back to home rather than leaving a dead page code selected.
        if (!hasTrainSourcePage()) {
            selectHomePage();
            return;
        }
        boolean changedPage = selectedSource != SOURCE_PAGE_TRAIN;
        selectedSource = SOURCE_PAGE_TRAIN;
        resetPageScopedSelection();
        rememberCurrentPageSelection();
        if (changedPage) rebuildWidgets();
    }

    private void selectFlightDeckPage() {
        // Same fallback to home when no flight deck sources are shown.
        if (!hasFlightDeckPage()) {
            selectHomePage();
            return;
        }
        boolean changedPage = selectedSource != SOURCE_PAGE_FLIGHT_DECK;
        selectedSource = SOURCE_PAGE_FLIGHT_DECK;
        resetPageScopedSelection();
        rememberCurrentPageSelection();
        if (changedPage) rebuildWidgets();
    }

    private void selectVehicleSettingsPage() {
        // Vehicle settings needs either the flight deck or the guidance page; otherwise home is
        // opened.
        if (!hasVehicleSettingsPage()) {
            selectHomePage();
            return;
        }
        boolean changedPage = selectedSource != SOURCE_PAGE_VEHICLE_SETTINGS;
        selectedSource = SOURCE_PAGE_VEHICLE_SETTINGS;
        resetPageScopedSelection();
        rememberCurrentPageSelection();
        if (changedPage) rebuildWidgets();
    }

    private void selectGuidancePage() {
        // Falls back to home unless the gimbal or velocity plus assist combination is present.
        if (!hasGuidancePage()) {
            selectHomePage();
            return;
        }
        boolean changedPage = selectedSource != SOURCE_PAGE_GUIDANCE;
        selectedSource = SOURCE_PAGE_GUIDANCE;
        resetPageScopedSelection();
        rememberCurrentPageSelection();
        if (changedPage) rebuildWidgets();
    }

    /**
     * changed is computed before the assignment, so picking the page that is already open skips
     * rebuildWidgets and keeps the current widgets.
     */
    private void selectNormalSourcePage(int sourceIndex) {
        boolean changed = this.selectedSource != sourceIndex;
        this.selectedSource = sourceIndex;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * If there is no train page, this falls back to the home page rather than selecting -2.
     */
    private void openTrainPageSelection(UUID trainId, UUID stationId) {
        if (!hasTrainSourcePage()) {
            selectHomePage();
            return;
        }
        boolean changed = selectedSource != SOURCE_PAGE_TRAIN;
        selectedSource = SOURCE_PAGE_TRAIN;
        resetPageScopedSelection();
        selectedTrainDashboardTrainId = trainId;
        selectedTrainDashboardStationId = stationId;
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * TRAIN_MAP is only meaningful on the train page; on any other page it is downgraded to
     * LINE_CHART.
     */
    private void ensureGuiViewTypeValid() {
        if (isTrainPage()) return;
        if (viewType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            viewType = StatsDisplaySettings.GraphType.LINE_CHART;
        }
    }

    /**
     * Returns true if anything changed. A special page that currently exists keeps its selection
     * and only resets page-scoped state. Example: selectedSource = -6 with no vehicle settings
     * page and 3 sources on 2 visible tabs passes every early check, keeps its value at the
     * unknown-value check, is set to -1 by the vehicle check, and then goes through the reset
     * branch.
     */
    private boolean validateGuiPageSelection() {
        boolean changed = false;
        if (hasFlightDeckPage() && selectedSource == SOURCE_PAGE_FLIGHT_DECK) {
            return resetPageScopedSelection();
        }
        if (hasGuidancePage() && selectedSource == SOURCE_PAGE_GUIDANCE) {
            return resetPageScopedSelection();
        }
        if (hasVehicleSettingsPage() && selectedSource == SOURCE_PAGE_VEHICLE_SETTINGS) {
            return resetPageScopedSelection();
        }
        if (hasTrainSourcePage() && selectedSource == SOURCE_PAGE_TRAIN) {
            return resetPageScopedSelection();
        }
        if (selectedSource == SOURCE_PAGE_FACTORY) {
            return resetPageScopedSelection();
        }
        if (selectedSource == SOURCE_PAGE_INVENTORY_STATUS) {
            return resetPageScopedSelection();
        }
        if (selectedSource == SOURCE_PAGE_FACTORY_STATUS) {
            return resetPageScopedSelection();
        }
        if (hasPowerPage() && selectedSource == SOURCE_PAGE_POWER) {
            return resetPageScopedSelection();
        }
        // A valid source index keeps its page; only its channel selection is trimmed to the
        // filtered channels.
        if (selectedSource >= 0 && selectedSource < sourceIds.size()) {
            changed |= sanitizeChannelSelection(getFilteredChannels());
            ensureGuiViewTypeValid();
            return changed;
        }
        // With at most one visible tab and at least one source, any remaining selection, home
        // included, collapses onto source 0.
        if (getVisibleSourceTabCount() <= 1 && !sourceIds.isEmpty()) {
            selectedSource = 0;
            changed = true;
            changed |= resetPageScopedSelection();
            ensureGuiViewTypeValid();
            return changed;
        }
        // Any other value falls back to home. Examples are an index of 5 with only 3 sources, or
        // an unlisted negative such as -10.
        if (selectedSource != SOURCE_PAGE_HOME && selectedSource != SOURCE_PAGE_VEHICLE_SETTINGS && selectedSource != SOURCE_PAGE_FLIGHT_DECK && selectedSource != SOURCE_PAGE_GUIDANCE && selectedSource != SOURCE_PAGE_TRAIN && selectedSource != SOURCE_PAGE_FACTORY && selectedSource != SOURCE_PAGE_INVENTORY_STATUS && selectedSource != SOURCE_PAGE_FACTORY_STATUS && selectedSource != SOURCE_PAGE_POWER) {
            selectedSource = SOURCE_PAGE_HOME;
            changed = true;
        }
        if (!hasPowerPage() && selectedSource == SOURCE_PAGE_POWER) {
            selectedSource = SOURCE_PAGE_HOME;
            changed = true;
        }
        if (!hasVehicleSettingsPage() && selectedSource == SOURCE_PAGE_VEHICLE_SETTINGS) {
            // With no sources, the page goes to home (-1); with one tab or fewer it goes to the
            // first source; otherwise it goes to home.
            selectedSource = sourceIds.isEmpty() ? SOURCE_PAGE_HOME : (getVisibleSourceTabCount() <= 1 ? 0 : SOURCE_PAGE_HOME);
            changed = true;
        }
        if (!hasFlightDeckPage() && selectedSource == SOURCE_PAGE_FLIGHT_DECK) {
            selectedSource = sourceIds.isEmpty() ? SOURCE_PAGE_HOME : (getVisibleSourceTabCount() <= 1 ? 0 : SOURCE_PAGE_HOME);
            changed = true;
        }
        if (!hasGuidancePage() && selectedSource == SOURCE_PAGE_GUIDANCE) {
            selectedSource = sourceIds.isEmpty() ? SOURCE_PAGE_HOME : (getVisibleSourceTabCount() <= 1 ? 0 : SOURCE_PAGE_HOME);
            changed = true;
        }
        if (!hasTrainSourcePage() && selectedSource == SOURCE_PAGE_TRAIN) {
            selectedSource = sourceIds.isEmpty() ? SOURCE_PAGE_HOME : (getVisibleSourceTabCount() <= 1 ? 0 : SOURCE_PAGE_HOME);
            changed = true;
        }
        // Checked after all fallbacks, so the channel-versus-reset decision uses the final page.
        if (isNormalSourcePage()) {
            changed |= sanitizeChannelSelection(getFilteredChannels());
        } else {
            changed |= resetPageScopedSelection();
        }
        ensureGuiViewTypeValid();
        return changed;
    }

    /**
     * Refuses TRAIN_MAP without a train page. The display mode is then normalized against the new
     * graph and the multiblock size, so an incompatible mode does not persist.
     */
    private void setPanelOutputGraphType(StatsDisplaySettings.GraphType type) {
        if (type == StatsDisplaySettings.GraphType.TRAIN_MAP && !hasTrainSourcePage()) return;
        StatsDisplaySettings settings = panel.getSettings();
        settings.setGraphType(type);
        settings.setDisplayMode(StatsDisplaySettings.normalizeDisplayMode(
            settings.getDisplayMode(), type, panel.getMultiblockWidth(), panel.getMultiblockHeight()));
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Must run after the settings object has been changed. It reapplies the settings, resyncs the
     * local viewType, sends the full settings to the server and disposes the panel texture so it
     * is rebuilt.
     */
    private void applyPanelSettingsChange() {
        panel.setSettings(panel.getSettings());
        this.viewType = panel.getSettings().getGraphType();
        PacketDistributor.sendToServer(ConfigSyncPacket.settingsChange(
            panel.getBlockPos(), panel.getSettings()));
        DisplayTextureManager.disposeTexture(panel.getBlockPos());
    }

    /**
     * The cycle and toggle methods below share one pattern: change the settings, apply and sync
     * them, then rebuild widgets so button labels refresh.
     */
    private void cyclePanelInstrumentStyle() {
        panel.getSettings().cycleInstrumentStyleFamily();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void cyclePanelInstrumentDensity() {
        panel.getSettings().cycleInstrumentDensityPreset();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void cyclePanelInstrumentEffect() {
        panel.getSettings().cycleInstrumentEffectPreset();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * The theme travels in its own packet and only marks the texture dirty instead of disposing
     * it. It bypasses applyPanelSettingsChange, so viewType is not resynced here.
     */
    private void cyclePanelDisplayTheme() {
        panel.getSettings().cycleDisplayTheme();
        DisplayTheme theme = panel.getSettings().getDisplayTheme();
        applyTheme(theme);
        PacketDistributor.sendToServer(ConfigSyncPacket.themeChange(
            panel.getBlockPos(), theme));
        DisplayTextureManager.markDirty(panel.getBlockPos());
        rebuildWidgets();
    }

    /**
     * Works in the reverse order of setPanelOutputGraphType. The next mode is chosen from the
     * current graph, train availability and panel size, and then the graph is normalized to fit
     * that mode.
     */
    private void cyclePanelDisplayMode() {
        StatsDisplaySettings settings = panel.getSettings();
        StatsDisplaySettings.DisplayMode mode = StatsDisplaySettings.nextDisplayMode(
            settings.getDisplayMode(),
            settings.getGraphType(),
            hasTrainSourcePage(),
            panel.getMultiblockWidth(),
            panel.getMultiblockHeight());
        settings.setDisplayMode(mode);
        settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
            settings.getGraphType(), mode, hasTrainSourcePage()));
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void cyclePanelCycleSpeed() {
        panel.getSettings().cycleCycleSpeed();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void togglePanelAutoScale() {
        panel.getSettings().setAutoScale(!panel.getSettings().isAutoScale());
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void toggleStatsPanel() {
        showStats = !showStats;
        showLog = false;
        rebuildWidgets();
    }

    private void toggleDataLog() {
        showLog = !showLog;
        showStats = false;
        rebuildWidgets();
    }

    /**
     * Sends only the prediction flag. PredictionEngine.clearAll wipes all forecast state, so no
     * stale forecast survives the toggle.
     */
    private void togglePrediction() {
        panel.getSettings().togglePrediction();
        PacketDistributor.sendToServer(ConfigSyncPacket.predictionToggle(
            panel.getBlockPos(), panel.getSettings().isPredictionEnabled()));
        DisplayTextureManager.markDirty(panel.getBlockPos());
        PredictionEngine.clearAll();
        rebuildWidgets();
    }

    private void toggleAnnotateMode() {
        annotateMode = !annotateMode;
        if (!annotateMode) {
            annotationInputOpen = false;
            editingAnnotationId = null;
        }
        rebuildWidgets();
    }

    private void openScannerPopup() {
        minecraft.setScreen(new ScanPopupScreen(panel, this));
    }

    /**
     * Passes the keys of the home page's selected sources, in iteration order, together with the
     * current focus and filter.
     */
    private void openStressometerHudSettings() {
        ArrayList<String> selectedIds = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : getHomeSelectedSources(panel.getSourceRegistry())) {
            selectedIds.add(entry.getKey());
        }
        minecraft.setScreen(new StressometerHudSettingsScreen(panel, this, homeFocusedSourceId, homeSourceTypeFilter, selectedIds));
    }

    private void openCustomScreenStudio() {
        minecraft.setScreen(new CustomScreenStudioScreen(panel, this));
    }

    /**
     * Without a saved custom layout, this opens the studio instead of toggling the flag.
     */
    private void toggleCustomLayoutMode() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) {
            openCustomScreenStudio();
            return;
        }
        settings.setCustomScreenLayoutEnabled(!settings.isCustomScreenLayoutEnabled());
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Moving to another profile always switches custom layout mode on.
     */
    private void cycleCustomScreenProfile() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) {
            openCustomScreenStudio();
            return;
        }
        settings.cycleCustomScreenProfile();
        settings.setCustomScreenLayoutEnabled(true);
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private String panelThemeButtonLabel() {
        return "✨ " + panel.getSettings().getDisplayTheme().getDisplayName();
    }

    private String displayModeButtonLabel() {
        return "Mode: " + panel.getSettings().getDisplayMode().getDisplayName();
    }

    private String cycleSpeedButtonLabel() {
        return "↻ " + panel.getSettings().getCycleSpeedLabel();
    }

    private String autoZoomButtonLabel() {
        return panel.getSettings().isAutoScale() ? "↕ Zoom: Auto" : "↕ Zoom: Fixed";
    }

    private String statsPanelButtonLabel() {
        return showStats ? "▼ Stats Panel" : "▶ Stats Panel";
    }

    private String dataLogButtonLabel() {
        return showLog ? "▼ Data Log" : "▶ Data Log";
    }

    private String predictionButtonLabel() {
        return panel.getSettings().isPredictionEnabled() ? "Forecast: ON" : "Forecast: OFF";
    }

    private String customLayoutModeButtonLabel() {
        if (!panel.getSettings().hasCustomScreenLayout()) return "C:NEW";
        return panel.getSettings().isCustomScreenLayoutEnabled() ? "C:ON" : "C:OFF";
    }

    /**
     * With one profile or fewer the label shows the shortened name; with more it shows the
     * position, such as "P:2/3".
     */
    private String customProfileButtonLabel() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) return "Profile";
        if (settings.getCustomScreenProfileCount() <= 1) {
            return shortCustomProfileName(settings.activeCustomScreenProfileName());
        }
        return "P:" + customProfilePositionLabel();
    }

    private String customProfileTooltip() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) {
            return "Create a named custom profile in Custom Studio.";
        }
        return "Custom profile: " + settings.activeCustomScreenProfileName()
            + " (" + customProfilePositionLabel() + ")";
    }

    /**
     * The position is 1-based. If no profile matches the active id, the index stays 0 and the
     * label reads "1/n".
     */
    private String customProfilePositionLabel() {
        StatsDisplaySettings settings = panel.getSettings();
        List<CustomScreenProfile> profiles = settings.getCustomScreenProfiles();
        if (profiles.isEmpty()) return "0/0";
        String activeId = settings.getActiveCustomScreenProfileId();
        int activeIndex = 0;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(activeId)) {
                activeIndex = i;
                break;
            }
        }
        return (activeIndex + 1) + "/" + profiles.size();
    }

    /**
     * A null or blank name becomes "Profile". A name of 8 characters or fewer is kept; a longer
     * one is cut to 7 characters plus ".". Example: "Reactor Core" (12 characters) becomes
     * "Reactor.".
     */
    private static String shortCustomProfileName(String name) {
        String clean = name != null ? name.trim() : "";
        if (clean.isEmpty()) return "Profile";
        return clean.length() <= 8 ? clean : clean.substring(0, 7) + ".";
    }

    private String annotateButtonLabel() {
        return annotateMode ? "📌 Annotating" : "📌 Annotate";
    }

    /**
     * Counts discovered sources whose id is enabled in the scan settings. Example: 5 discovered
     * and 3 enabled gives "🔍 Scanner [3/5]"; with none discovered the bracket is left off.
     */
    private String scannerButtonLabel() {
        int totalDiscovered = panel.getScanSettings().getDiscoveredSources().size();
        long enabled = panel.getScanSettings().getDiscoveredSources().values().stream()
            .filter(d -> panel.getScanSettings().isSourceEnabled(d.sourceId))
            .count();
        return "🔍 Scanner" + (totalDiscovered > 0 ? " [" + enabled + "/" + totalDiscovered + "]" : "");
    }

    /**
     * These switch expressions list every constant with no default, so a new enum constant will
     * not compile until it gets a label here.
     */
    private String quickStyleLabel() {
        return switch (panel.getSettings().getInstrumentStyleFamily()) {
            case LEGACY_ANALOG -> "Legacy Analog";
            case MECHANICAL_BRASS -> "Brass";
            case LOCOMOTIVE_CAB -> "Cab";
            case SCIENTIFIC_INSTRUMENT -> "Lab";
            case CONTROL_PANEL_WALL -> "Wall";
        };
    }

    private String quickDensityLabel() {
        return switch (panel.getSettings().getInstrumentDensityPreset()) {
            case MINIMAL -> "Min";
            case MEDIUM -> "Med";
            case DENSE -> "Dense";
        };
    }

    private String quickEffectLabel() {
        return switch (panel.getSettings().getInstrumentEffectPreset()) {
            case LOW -> "Low";
            case BALANCED -> "Bal";
            case RICH -> "Rich";
        };
    }

    /**
     * If no source types exist, filter, focus and both scrolls are cleared. Otherwise an invalid
     * or empty filter becomes the preferred source's type, or else the first type.
     */
    private void normalizeHomeSelection(LinkedHashMap<String, SourceConfig> registry) {
        List<String> sourceTypes = getHomeSourceTypes(registry);
        if (sourceTypes.isEmpty()) {
            homeSourceTypeFilter = "";
            homeFocusedSourceId = "";
            homeLeftScroll = 0;
            homeRightScroll = 0;
            return;
        }

        if (homeSourceTypeFilter.isEmpty() || !sourceTypes.contains(homeSourceTypeFilter)) {
            String preferredSourceId = panel.getSettings().getPreferredSourceId();
            SourceConfig preferred = preferredSourceId != null ? registry.get(preferredSourceId) : null;
            if (preferred != null) {
                homeSourceTypeFilter = normalizeSourceTypeLabel(preferred.getSourceType());
            } else {
                homeSourceTypeFilter = sourceTypes.get(0);
            }
        }

        // Focus is kept only if it lies in the filtered list. Otherwise it becomes the preferred
        // source, then the current page's source, each only if it matches the filter, then the
        // first filtered entry, or "" if the list is empty.
        List<Map.Entry<String, SourceConfig>> filtered = getHomeFilteredSources(registry);
        boolean hasFocused = false;
        for (Map.Entry<String, SourceConfig> entry : filtered) {
            if (entry.getKey().equals(homeFocusedSourceId)) {
                hasFocused = true;
                break;
            }
        }
        if (!hasFocused) {
            String preferredSourceId = panel.getSettings().getPreferredSourceId();
            if (preferredSourceId != null && !preferredSourceId.isEmpty()) {
                SourceConfig preferredConfig = registry.get(preferredSourceId);
                if (preferredConfig != null && homeSourceTypeFilter.equals(normalizeSourceTypeLabel(preferredConfig.getSourceType()))) {
                    homeFocusedSourceId = preferredSourceId;
                    hasFocused = true;
                }
            }
        }
        if (!hasFocused) {
            String currentPageSourceId = getCurrentSourcePageId();
            if (currentPageSourceId != null) {
                SourceConfig currentPageConfig = registry.get(currentPageSourceId);
                if (currentPageConfig != null && homeSourceTypeFilter.equals(normalizeSourceTypeLabel(currentPageConfig.getSourceType()))) {
                    homeFocusedSourceId = currentPageSourceId;
                    hasFocused = true;
                }
            }
        }
        if (!hasFocused) {
            homeFocusedSourceId = filtered.isEmpty() ? "" : filtered.get(0).getKey();
        }
    }

    /**
     * Null or blank types map to "Misc", so untyped sources share one filter bucket.
     */
    private String normalizeSourceTypeLabel(String sourceType) {
        String normalized = sourceType != null ? sourceType.trim() : "";
        return normalized.isEmpty() ? "Misc" : normalized;
    }

    /**
     * Grouped page ids carry this prefix; plain page ids are source ids.
     */
    private boolean isGroupedSourcePage(String pageId) {
        return pageId != null && pageId.startsWith("__group__:");
    }

    private boolean isProductionDetectorSource(SourceConfig config) {
        return config != null && "Production Detector".equals(normalizeSourceTypeLabel(config.getSourceType()));
    }

    private boolean isFlightDeckSource(SourceConfig config) {
        return config != null && SpecializedPanelRenderer.isAeroSourceType(normalizeSourceTypeLabel(config.getSourceType()));
    }

    private boolean isBattleScreenSource(SourceConfig config) {
        return config != null && ("Battle Screen".equals(normalizeSourceTypeLabel(config.getSourceType()))
            || "Battle Bridge".equals(normalizeSourceTypeLabel(config.getSourceType())));
    }

    /**
     * Returns as soon as a second visible detector is found, so grouping needs at least two.
     */
    private boolean shouldGroupProductionDetectorSources() {
        int visibleDetectorCount = 0;
        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
            if (!isProductionDetectorSource(entry.getValue())) continue;
            visibleDetectorCount++;
            if (visibleDetectorCount > 1) return true;
        }
        return false;
    }

    /**
     * A plain id resolves to itself only if it is registered. Among group ids only the production
     * detector group is recognized; any other group id yields an empty list.
     */
    private List<String> getSourceIdsForPage(String pageId) {
        ArrayList<String> ids = new ArrayList<>();
        if (pageId == null || pageId.isEmpty()) return ids;
        if (!isGroupedSourcePage(pageId)) {
            if (panel.getSourceRegistry().containsKey(pageId)) ids.add(pageId);
            return ids;
        }
        if ("__group__:production_detector".equals(pageId)) {
            for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
                if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
                if (!isProductionDetectorSource(entry.getValue())) continue;
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * Collects visible sources whose type counts as aero, as decided by SpecializedPanelRenderer.
     */
    private List<String> getFlightDeckSourceIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
            if (!isFlightDeckSource(entry.getValue())) continue;
            ids.add(entry.getKey());
        }
        return ids;
    }

    private List<String> getGuidanceSourceIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
            if (!isGuidanceSource(entry.getValue())) continue;
            ids.add(entry.getKey());
        }
        return ids;
    }

    /**
     * A page is active if any of its resolved sources is configured and active.
     */
    private boolean isSourcePageActive(String pageId) {
        for (String sourceId : getSourceIdsForPage(pageId)) {
            SourceConfig config = panel.getSourceRegistry().get(sourceId);
            if (config != null && config.isActive()) return true;
        }
        return false;
    }

    private boolean isSourceLive(String sourceId) {
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        return config != null && config.isActive();
    }

    private boolean hasSnapshotFallbackForSource(String sourceId) {
        return !getScanSnapshotFallbackChannels(sourceId, true).isEmpty();
    }

    /**
     * A page is interrupted when at least one of its sources is configured and none is active. Ids
     * missing from the registry are ignored. Example: one missing id plus one inactive source
     * gives true; an empty page gives false.
     */
    private boolean isSourcePageInterrupted(String pageId) {
        List<String> sourceIds = getSourceIdsForPage(pageId);
        if (sourceIds.isEmpty()) return false;
        boolean anyConfigured = false;
        for (String sourceId : sourceIds) {
            SourceConfig config = panel.getSourceRegistry().get(sourceId);
            if (config == null) continue;
            anyConfigured = true;
            if (config.isActive()) return false;
        }
        return anyConfigured;
    }

    private boolean hasSourcePageSnapshot(String pageId) {
        for (String sourceId : getSourceIdsForPage(pageId)) {
            if (hasSnapshotFallbackForSource(sourceId)) return true;
        }
        return false;
    }

    private boolean isFlightDeckLive() {
        for (String sourceId : getFlightDeckSourceIds()) {
            if (isSourceLive(sourceId)) return true;
        }
        return false;
    }

    /**
     * Interrupted only when the deck has sources but none of them is live.
     */
    private boolean isFlightDeckInterrupted() {
        return !getFlightDeckSourceIds().isEmpty() && !isFlightDeckLive();
    }

    private boolean hasFlightDeckSnapshot() {
        for (String sourceId : getFlightDeckSourceIds()) {
            if (hasSnapshotFallbackForSource(sourceId)) return true;
        }
        return false;
    }

    private boolean isGuidanceLive() {
        for (String sourceId : getGuidanceSourceIds()) {
            if (isSourceLive(sourceId)) return true;
        }
        return false;
    }

    /**
     * Same rule as the flight deck, applied to the guidance sources.
     */
    private boolean isGuidanceInterrupted() {
        return !getGuidanceSourceIds().isEmpty() && !isGuidanceLive();
    }

    private boolean hasGuidanceSnapshot() {
        for (String sourceId : getGuidanceSourceIds()) {
            if (hasSnapshotFallbackForSource(sourceId)) return true;
        }
        return false;
    }

    /**
     * Collects distinct normalized type labels of navigable sources in map order; for sources of
     * types A, B, A the result is [A, B].
     */
    private List<String> getHomeSourceTypes(LinkedHashMap<String, SourceConfig> sources) {
        List<String> types = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (!shouldShowSourceInNavigation(entry.getKey(), entry.getValue())) {
                continue;
            }
            String type = normalizeSourceTypeLabel(entry.getValue().getSourceType());
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Uses the same filter as getHomeSourceTypes but counts each label; the LinkedHashMap keeps
     * first-seen order, so A, B, A gives {A=2, B=1} in the same order as the type list.
     */
    private LinkedHashMap<String, Integer> getHomeSourceTypeCounts(LinkedHashMap<String, SourceConfig> sources) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (!shouldShowSourceInNavigation(entry.getKey(), entry.getValue())) {
                continue;
            }
            String type = normalizeSourceTypeLabel(entry.getValue().getSourceType());
            counts.put(type, counts.getOrDefault(type, 0) + 1);
        }
        return counts;
    }

    /**
     * Keeps navigable sources whose normalized type equals homeSourceTypeFilter, in the order of
     * the map passed in.
     */
    private List<Map.Entry<String, SourceConfig>> getHomeFilteredSources(LinkedHashMap<String, SourceConfig> sources) {
        List<Map.Entry<String, SourceConfig>> filtered = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (!shouldShowSourceInNavigation(entry.getKey(), entry.getValue())) {
                continue;
            }
            if (!homeSourceTypeFilter.equals(normalizeSourceTypeLabel(entry.getValue().getSourceType()))) {
                continue;
            }
            filtered.add(entry);
        }
        return filtered;
    }

    /**
     * Concatenates the channels of every source linked to the page, in the order
     * getSourceIdsForPage returns them, then appends the diesel reserve channels described below.
     */
    private List<StatsDisplayPanelBE.DataChannel> getRenderableChannelsForSourcePage(String sourceId, boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        for (String linkedSourceId : getSourceIdsForPage(sourceId)) {
            channels.addAll(getRenderableChannelsForSource(linkedSourceId, includeHidden));
        }
        // Only the first linked source decides the page type, so a page whose first linked source
        // is not an engine gets no reserve channels.
        SourceConfig sourceConfig = getPrimarySourceConfigForPage(sourceId);
        // Diesel engine pages also include the channels of every diesel fuel reserve source
        if (isDieselEngineSource(sourceConfig)) {
            // Every fuel reserve in the registry is appended, whatever its position, so all engine
            // pages show the same reserves.
            for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
                if (!entry.getKey().equals(sourceId)
                    && isDieselFuelReserveSource(entry.getValue())) {
                    channels.addAll(getRenderableChannelsForSource(entry.getKey(), includeHidden));
                }
            }
        }
        return channels;
    }

    /**
     * Returns the registry config of the page's first linked id, or null when the page has no
     * linked ids or that id is absent from the registry.
     */
    private SourceConfig getPrimarySourceConfigForPage(String sourceId) {
        List<String> linkedSourceIds = getSourceIdsForPage(sourceId);
        if (linkedSourceIds.isEmpty()) {
            return null;
        }
        return panel.getSourceRegistry().get(linkedSourceIds.get(0));
    }

    /**
     * Matches the four engine labels exactly after normalization; a null config is never an
     * engine.
     */
    private boolean isDieselEngineSource(SourceConfig sourceConfig) {
        if (sourceConfig == null) {
            return false;
        }
        String label = normalizeSourceTypeLabel(sourceConfig.getSourceType());
        return "Diesel Engine".equals(label)
            || "Modular Diesel Engine".equals(label)
            || "Huge Diesel Engine".equals(label)
            || "Diesel Engine Group".equals(label);
    }

    /**
     * Reserves are also always excluded from the specialized panel in
     * shouldShowSourceInSpecializedPanel.
     */
    private boolean isDieselFuelReserveSource(SourceConfig sourceConfig) {
        return sourceConfig != null
            && "Diesel Fuel Reserve".equals(normalizeSourceTypeLabel(sourceConfig.getSourceType()));
    }

    /**
     * Concatenates the renderable channels of the flight deck source ids in their order, dropping
     * hidden channels unless includeHidden is set.
     */
    private List<StatsDisplayPanelBE.DataChannel> getFlightDeckChannels(boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        for (String sourceId : getFlightDeckSourceIds()) {
            channels.addAll(getRenderableChannelsForSource(sourceId, includeHidden));
        }
        return channels;
    }

    /**
     * Works like getFlightDeckChannels but over the guidance source ids.
     */
    private List<StatsDisplayPanelBE.DataChannel> getGuidanceChannels(boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        for (String sourceId : getGuidanceSourceIds()) {
            channels.addAll(getRenderableChannelsForSource(sourceId, includeHidden));
        }
        return channels;
    }

    /**
     * Central channel lookup behind every list here: a live channel counts only if its store has
     * at least one sample and, unless includeHidden, it is not hidden in settings. The snapshot
     * fallback runs whenever the filtered list is empty, including when every live channel is
     * hidden, and it applies the same hidden check.
     */
    private List<StatsDisplayPanelBE.DataChannel> getRenderableChannelsForSource(String sourceId, boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        // A null or empty id yields an empty list without touching the panel, which lets callers
        // pass a null focused id.
        if (sourceId == null || sourceId.isEmpty()) {
            return channels;
        }
        for (StatsDisplayPanelBE.DataChannel channel : panel.getChannelsForSource(sourceId)) {
            // Filter out channels with no data history
            if (channel.getStore().getSampleCount() <= 0) {
                continue;
            }
            if (includeHidden || !panel.getSettings().isChannelHidden(channel.getId())) {
                channels.add(channel);
            }
        }
        if (!channels.isEmpty()) {
            return channels;
        }
        return getScanSnapshotFallbackChannels(sourceId, includeHidden);
    }

    /**
     * Builds channels from the most recent matching scan result. Only snapshot ids starting with
     * the prefix belong to this source: for source 7 the prefix is src_7_, so src_7_rpm is kept
     * and src_70_rpm is not.
     */
    private List<StatsDisplayPanelBE.DataChannel> getScanSnapshotFallbackChannels(String sourceId, boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        ScanSettings.DiscoveredSource snapshotSource = findSnapshotSourceForConfig(config);
        if (snapshotSource == null) {
            return channels;
        }
        String prefix = "src_" + sourceId + "_";
        for (ScanSettings.ChannelSnapshot snapshot : snapshotSource.channels) {
            if (snapshot.channelId == null || !snapshot.channelId.startsWith(prefix)) {
                continue;
            }
            if (includeHidden || !panel.getSettings().isChannelHidden(snapshot.channelId)) {
                channels.add(createSnapshotFallbackChannel(sourceId, snapshot));
            }
        }
        return channels;
    }

    /**
     * Among active, enabled discovered sources that match the config, picks the one with the
     * highest lastSeenTick; on a tie the first one seen wins. Returns null when the config or its
     * position is null or nothing matches.
     */
    private ScanSettings.DiscoveredSource findSnapshotSourceForConfig(SourceConfig config) {
        if (config == null || config.getSourcePos() == null) {
            return null;
        }
        ScanSettings.DiscoveredSource bestMatch = null;
        for (ScanSettings.DiscoveredSource source : panel.getScanSettings().getDiscoveredSources().values()) {
            if (source == null || source.pos == null || !source.active) {
                continue;
            }
            if (scanSnapshotMatchesConfig(config, source)
                && panel.getScanSettings().isSourceEnabled(source.sourceId)
                && (bestMatch == null || source.lastSeenTick > bestMatch.lastSeenTick)) {
                bestMatch = source;
            }
        }
        return bestMatch;
    }

    /**
     * A match on the source position is tried first, then a match on the observed target position
     * if one is set; config.getSourcePos() is non-null here because the caller checked it.
     */
    private boolean scanSnapshotMatchesConfig(SourceConfig config, ScanSettings.DiscoveredSource source) {
        if (config.getSourcePos().equals(source.pos)) {
            return true;
        }
        BlockPos observedTargetPos = config.getObservedTargetPos();
        return observedTargetPos != null && observedTargetPos.equals(source.pos);
    }

    /**
     * Builds a fresh panel store for a snapshot channel. The metric type and sample interval are
     * copied from the live channel with the same id when one exists; otherwise the metric type is
     * inferred from the id and label.
     */
    private StatsDisplayPanelBE.DataChannel createSnapshotFallbackChannel(String sourceId,
        ScanSettings.ChannelSnapshot snapshot) {
        TimeSeriesStore store = TimeSeriesStore.forPanel();
        StatsDisplayPanelBE.DataChannel existingChannel = findChannelForSource(sourceId, snapshot.channelId);
        if (existingChannel != null) {
            store.setMetricType(existingChannel.getStore().getMetricType());
            store.setSampleIntervalTicks(existingChannel.getStore().getSampleIntervalTicks());
        } else {
            store.setMetricType(inferSnapshotMetricType(snapshot));
        }
        // The same value is stored twice, so the store holds two equal samples and any series
        // drawn from it is flat.
        store.addSampleDirect(snapshot.latestValue);
        store.addSampleDirect(snapshot.latestValue);
        return StatsDisplayPanelBE.DataChannel.ofStore(snapshot.channelId, snapshot.label, store);
    }

    /**
     * Searches the source's live channels linearly by id and returns null when none match;
     * channelId must be non-null, which the prefix test in the caller ensures.
     */
    private StatsDisplayPanelBE.DataChannel findChannelForSource(String sourceId, String channelId) {
        for (StatsDisplayPanelBE.DataChannel channel : panel.getChannelsForSource(sourceId)) {
            if (channelId.equals(channel.getId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Applies ordered keyword rules to the lower-cased id and label, and the first hit wins. For
     * example, src_1_stress_pct hits stress_pct before the broader stress rule and gets
     * STRESS_PERCENT, and src_1_heat_engine gets HEAT_LEVEL because heat is tested before engine.
     * A null id or label is treated as empty, and an input that matches no rule gets GENERIC.
     */
    private MetricType inferSnapshotMetricType(ScanSettings.ChannelSnapshot snapshot) {
        String id = snapshot.channelId == null ? "" : snapshot.channelId.toLowerCase();
        String label = snapshot.label == null ? "" : snapshot.label.toLowerCase();
        if (id.contains("stress_pct")) {
            return MetricType.STRESS_PERCENT;
        }
        if (id.contains("stress") || id.contains("capacity_su") || id.contains("remaining_su") || label.contains("(su)")) {
            return MetricType.STRESS_SU;
        }
        if (id.contains("rpm") || label.contains("rpm")) {
            return MetricType.RPM;
        }
        if (id.contains("fill") || label.contains("fill")) {
            return MetricType.FILL_LEVEL;
        }
        if (id.contains("fluid_") || label.contains("(mb)") || label.contains("fluid")) {
            return MetricType.FLUID_MB;
        }
        if (id.contains("item_") || id.endsWith("total_items") || id.endsWith("unique_types")) {
            return MetricType.ITEM_COUNT;
        }
        if (id.contains("heat")) {
            return MetricType.HEAT_LEVEL;
        }
        if (id.contains("engine")) {
            return MetricType.ENGINE_COUNT;
        }
        if (id.contains("powered") || id.contains("overstressed") || label.contains("signal output") || label.contains("overstressed")) {
            return MetricType.BOOLEAN_FLAG;
        }
        return MetricType.GENERIC;
    }

    /**
     * Home page alias for the per-source lookup; unlike the page lookup, it ignores linked sources
     * and diesel reserves.
     */
    private List<StatsDisplayPanelBE.DataChannel> getHomeSourceChannels(String sourceId, boolean includeHidden) {
        return getRenderableChannelsForSource(sourceId, includeHidden);
    }

    /**
     * A non-null source is navigable when it is active or has any channel, hidden ones included,
     * live or from a snapshot. Because this runs a channel lookup per entry, the type list, the
     * counts and the filter each repeat those lookups.
     */
    private boolean shouldShowSourceInNavigation(String sourceId, SourceConfig sourceConfig) {
        return sourceConfig != null && (sourceConfig.isActive()
            || !getHomeSourceChannels(sourceId, true).isEmpty());
    }

    /**
     * The checks run in order: fuel reserves are always excluded, even when focused; then the
     * focused source is shown, then battle-screen sources with a link, then any source with a
     * visible channel.
     */
    private boolean shouldShowSourceInSpecializedPanel(String sourceId, SourceConfig sourceConfig) {
        if (sourceConfig == null) {
            return false;
        }
        if (isDieselFuelReserveSource(sourceConfig)) {
            return false;
        }
        if (sourceId != null && sourceId.equals(homeFocusedSourceId)) {
            return true;
        }
        if (isBattleScreenSource(sourceConfig) && hasLinkedBattleScreenSource(sourceConfig)) {
            return true;
        }
        return isHomeSourceSelected(sourceId);
    }

    /**
     * Returns true when some battle screen link's source position equals this config's position; a
     * config without a position never matches.
     */
    private boolean hasLinkedBattleScreenSource(SourceConfig sourceConfig) {
        if (sourceConfig == null || sourceConfig.getSourcePos() == null) {
            return false;
        }
        for (StatsDisplayPanelBE.BattleScreenLink link : panel.getBattleScreenLinks()) {
            if (sourceConfig.getSourcePos().equals(link.getSourcePos())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the type test to SpecializedPanelRenderer.isAeroSourceType on the normalized label.
     */
    private boolean isGuidanceSource(SourceConfig sourceConfig) {
        return sourceConfig != null
            && SpecializedPanelRenderer.isAeroSourceType(normalizeSourceTypeLabel(sourceConfig.getSourceType()));
    }

    /**
     * A source counts as selected when it has at least one non-hidden renderable channel, live or
     * from a snapshot.
     */
    private boolean isHomeSourceSelected(String sourceId) {
        return !getHomeSourceChannels(sourceId, false).isEmpty();
    }

    /**
     * Counts the entries that pass isHomeSourceSelected; each test rebuilds that source's channel
     * list.
     */
    private int countHomeSelectedSources(List<Map.Entry<String, SourceConfig>> filteredSources) {
        int count = 0;
        for (Map.Entry<String, SourceConfig> entry : filteredSources) {
            if (isHomeSourceSelected(entry.getKey())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Applies no navigation filter, so selection alone decides which entries are kept.
     */
    private List<Map.Entry<String, SourceConfig>> getHomeSelectedSources(LinkedHashMap<String, SourceConfig> sources) {
        List<Map.Entry<String, SourceConfig>> selected = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (isHomeSourceSelected(entry.getKey())) {
                selected.add(entry);
            }
        }
        return selected;
    }

    /**
     * Counts from the panel's own visible channel list rather than from the per-source lookups in
     * this screen.
     */
    private int getHomeSelectedChannelCount() {
        return panel.getVisibleChannels().size();
    }

    /**
     * The analog gauge graph type overrides the display mode. For SPECIALIZED the flight deck flag
     * is tested before the director flag, so with both set the mode reads AERO.
     */
    private HomeOutputMode getHomeOutputMode() {
        if (panel.getSettings().getGraphType() == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
            return HomeOutputMode.ANALOG;
        }
        return switch (panel.getSettings().getDisplayMode()) {
            case SINGLE -> HomeOutputMode.SINGLE;
            case DASHBOARD -> HomeOutputMode.DASHBOARD;
            case AUTO -> HomeOutputMode.AUTO_DASHBOARD;
            case SPECIALIZED -> panel.getSettings().isAeroFlightDeckEnabled()
                ? HomeOutputMode.AERO
                : panel.getSettings().isAerolineDirectorEnabled()
                    ? HomeOutputMode.AEROLINE
                    : HomeOutputMode.SPECIALIZED;
        };
    }

    /**
     * Both flags are rewritten first, so choosing any mode other than AERO or AEROLINE clears them
     * and at most one stays set. Every mode except ANALOG keeps the current graph type but passes
     * it through normalizeGraphForDisplayMode for the new display mode. ANALOG forces single
     * display with an analog gauge, which getHomeOutputMode then reads back as ANALOG.
     */
    private void setHomeOutputMode(HomeOutputMode mode) {
        StatsDisplaySettings settings = panel.getSettings();
        settings.setAeroFlightDeckEnabled(mode == HomeOutputMode.AERO);
        settings.setAerolineDirectorEnabled(mode == HomeOutputMode.AEROLINE);
        switch (mode) {
            case SINGLE -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SINGLE);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case DASHBOARD -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.DASHBOARD);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case AUTO_DASHBOARD -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.AUTO);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case SPECIALIZED -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case AERO -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case AEROLINE -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case ANALOG -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SINGLE);
                settings.setGraphType(StatsDisplaySettings.GraphType.ANALOG_GAUGE);
            }
        }
        // Settings are final at this point, so the cache is refreshed before the change is applied
        // and the widgets are rebuilt to show the new mode.
        viewType = settings.getGraphType();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Graph types with their own pages take precedence over the output mode: inventory and factory
     * status can always be inspected, and the train map only when a train page exists. Otherwise
     * the flight deck and director modes need their pages, and every other mode needs a resolvable
     * source.
     */
    private boolean canInspectHomeOutput() {
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            return true;
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            return true;
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            return hasTrainSourcePage();
        }
        return switch (getHomeOutputMode()) {
            case AERO -> hasFlightDeckPage();
            case AEROLINE -> hasGuidancePage();
            default -> !resolveHomeInspectSourceId().isEmpty();
        };
    }

    /**
     * Follows the same branch order as canInspectHomeOutput, so the label agrees with whether
     * inspection is possible; source-based labels append the resolved source name.
     */
    private String homeInspectOutputLabel() {
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            return "Inspect Inventory Status";
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            return "Inspect Factory Status";
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            return "Inspect Train Map";
        }
        return switch (getHomeOutputMode()) {
            case SINGLE -> homeInspectSourceButtonLabel("Inspect Live Channel");
            case DASHBOARD, AUTO_DASHBOARD -> homeInspectSourceButtonLabel("Inspect Dashboard");
            case SPECIALIZED -> homeInspectSourceButtonLabel("Inspect Specialized View");
            case AERO -> "Inspect Flight Deck";
            case AEROLINE -> "Inspect Aeroline Director";
            case ANALOG -> homeInspectSourceButtonLabel("Inspect Instruments");
        };
    }

    private String homeInspectOutputHint() {
        if (!canInspectHomeOutput()) {
            return "Inspect opens after you bind a live source.";
        }
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            return "Inspect opens: Inventory Status page";
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            return "Inspect opens: Factory Status page";
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            return "Inspect opens: Train page";
        }
        // Source-based hints need a resolved id, so an empty result from
        // resolveHomeInspectSourceId ends here with the bind message for every remaining mode.
        String sourceId = resolveHomeInspectSourceId();
        if (sourceId == null || sourceId.isEmpty()) {
            return "Inspect opens after you bind a live source.";
        }
        return switch (getHomeOutputMode()) {
            case SINGLE -> {
                // Names the channel at the resolved index, or falls back to the first live channel
                // wording when the index is -1 or past the end of the list.
                int channelIndex = resolveHomeInspectChannelIndex(sourceId);
                List<StatsDisplayPanelBE.DataChannel> channels = getRenderableChannelsForSourcePage(sourceId, false);
                String channelLabel = channelIndex < 0 || channelIndex >= channels.size()
                    ? "first live channel"
                    : channelLabel(channels.get(channelIndex).getId());
                yield "Inspect opens: " + sourceLabel(sourceId) + " -> " + channelLabel;
            }
            case DASHBOARD, AUTO_DASHBOARD -> "Inspect opens: " + sourceLabel(sourceId) + " dashboard";
            case SPECIALIZED -> "Inspect opens: " + sourceLabel(sourceId) + " specialized view";
            case AERO -> "Inspect opens: Flight Deck";
            case AEROLINE -> "Inspect opens: Aeroline Director";
            case ANALOG -> "Inspect opens: " + sourceLabel(sourceId) + " instruments";
        };
    }

    /**
     * Appends a colon and the source label only when a source resolves, giving text such as
     * Inspect Dashboard: followed by the label.
     */
    private String homeInspectSourceButtonLabel(String prefix) {
        String sourceId = resolveHomeInspectSourceId();
        return sourceId == null || sourceId.isEmpty() ? prefix : prefix + ": " + sourceLabel(sourceId);
    }

    /**
     * Tries candidates in priority order: the preferred source from settings, the source of the
     * dashboard main channel, the focused source if it has visible channels, the first selected
     * source in registry order, and finally the focused source even without visible channels.
     * Every candidate must also pass canInspectHomeSource, and the result is an empty string when
     * none qualify.
     */
    private String resolveHomeInspectSourceId() {
        StatsDisplaySettings settings = panel.getSettings();
        String preferredSourceId = settings.getPreferredSourceId();
        if (canInspectHomeSource(preferredSourceId)) {
            return preferredSourceId;
        }

        String mainChannelSourceId = extractSourceIdFromChannel(settings.getDashboardMainChannelId());
        if (canInspectHomeSource(mainChannelSourceId)) {
            return mainChannelSourceId;
        }

        if (isHomeSourceSelected(homeFocusedSourceId) && canInspectHomeSource(homeFocusedSourceId)) {
            return homeFocusedSourceId;
        }

        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (isHomeSourceSelected(entry.getKey()) && canInspectHomeSource(entry.getKey())) {
                return entry.getKey();
            }
        }

        if (canInspectHomeSource(homeFocusedSourceId)) {
            return homeFocusedSourceId;
        }
        return "";
    }

    /**
     * Requires a known page id, plus either renderable page channels (diesel reserves included) or
     * a renderer that can draw the source without channels.
     */
    private boolean canInspectHomeSource(String sourceId) {
        return sourceId != null
            && !sourceId.isEmpty()
            && sourceIds.contains(sourceId)
            && (!getRenderableChannelsForSourcePage(sourceId, false).isEmpty()
                || SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, sourceId));
    }

    /**
     * Finds the dashboard main channel in the list built by getRenderableChannelsForSourcePage, so
     * the index matches that list's order. Returns 0 when no main channel is set or it is not on
     * this page, and -1 when the page has no channels.
     */
    private int resolveHomeInspectChannelIndex(String sourceId) {
        List<StatsDisplayPanelBE.DataChannel> channels = getRenderableChannelsForSourcePage(sourceId, false);
        if (channels.isEmpty()) {
            return -1;
        }
        String mainChannelId = panel.getSettings().getDashboardMainChannelId();
        if (mainChannelId != null && !mainChannelId.isEmpty()) {
            for (int i = 0; i < channels.size(); i++) {
                if (mainChannelId.equals(channels.get(i).getId())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Checks the status graph types first (inventory, factory, train), so these open their own
     * pages whatever the output mode is; AERO and AEROLINE modes come next, and all other modes
     * jump to the page of the source being inspected.
     */
    private void openHomeInspectOutput() {
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            selectInventoryStatusPage();
            return;
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            selectFactoryStatusPage();
            return;
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            selectTrainPage();
            return;
        }

        switch (getHomeOutputMode()) {
            case AERO -> {
                selectFlightDeckPage();
                return;
            }
            case AEROLINE -> {
                selectGuidancePage();
                return;
            }
            default -> {
                String inspectSourceId = resolveHomeInspectSourceId();
                int sourceIndex = sourceIds.indexOf(inspectSourceId);
                // An empty id or one missing from sourceIds leaves the selection unchanged.
                if (inspectSourceId.isEmpty() || sourceIndex < 0) return;

                int desiredTab = -1;
                // A channel tab is chosen only in SINGLE mode with a non-instrument graph;
                // otherwise desiredTab stays -1 and the tab is not overwritten.
                if (getHomeOutputMode() == HomeOutputMode.SINGLE && graphType != StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
                    desiredTab = resolveHomeInspectChannelIndex(inspectSourceId);
                }

                boolean sourceChanged = selectedSource != sourceIndex;
                boolean tabChanged = selectedTab != desiredTab;
                selectedSource = sourceIndex;
                // The page-scoped selection is reset after selectedSource is set and before the
                // tab is applied, so the reset cannot undo the chosen tab.
                resetPageScopedSelection();
                if (desiredTab >= 0) {
                    selectedTab = desiredTab;
                }
                ensureGuiViewTypeValid();
                rememberCurrentPageSelection();
                // Widgets are rebuilt only when the source or tab comparison differs, which avoids
                // a rebuild when the click changes nothing.
                if (sourceChanged || tabChanged) rebuildWidgets();
            }
        }
    }

    /**
     * Showing a source requires it to be live, while hiding is always allowed. Only channels whose
     * hidden flag differs from the request are toggled, because settings expose a toggle rather
     * than a setter. When hiding, the preferred source and the dashboard main channel are cleared
     * if they belong to this source. For example, hiding "mill" while the main channel is
     * "src_mill_line" clears the main channel.
     */
    private void setHomeSourceSelection(String sourceId, boolean visible) {
        if (sourceId == null || sourceId.isEmpty()) return;
        if (visible && !isSourceLive(sourceId)) return;

        List<StatsDisplayPanelBE.DataChannel> sourceChannels = getHomeSourceChannels(sourceId, true);
        if (sourceChannels.isEmpty()) return;

        // Bring every channel of this source to the requested visibility
        for (StatsDisplayPanelBE.DataChannel channel : sourceChannels) {
            boolean hidden = panel.getSettings().isChannelHidden(channel.getId());
            if (visible && hidden) {
                panel.getSettings().toggleChannelVisibility(channel.getId());
            } else if (!visible && !hidden) {
                panel.getSettings().toggleChannelVisibility(channel.getId());
            }
        }

        if (!visible) {
            if (sourceId.equals(panel.getSettings().getPreferredSourceId())) {
                panel.getSettings().setPreferredSourceId("");
            }
            String mainChannelId = panel.getSettings().getDashboardMainChannelId();
            if (!mainChannelId.isEmpty() && sourceId.equals(extractSourceIdFromChannel(mainChannelId))) {
                panel.getSettings().setDashboardMainChannelId("");
            }
        }

        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Flips the source between selected and unselected, based on isHomeSourceSelected.
     */
    private void toggleHomeSourceSelection(String sourceId) {
        setHomeSourceSelection(sourceId, !isHomeSourceSelected(sourceId));
    }

    /**
     * A source with no channels can still become primary when SpecializedPanelRenderer can render
     * it without channels (passiveLive); otherwise it must be live and have at least one channel.
     */
    private void setHomePrimarySource(String sourceId) {
        if (sourceId == null || sourceId.isEmpty()) return;

        boolean passiveLive = SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, sourceId);
        if (!isSourceLive(sourceId) && !passiveLive) return;

        List<StatsDisplayPanelBE.DataChannel> sourceChannels = getHomeSourceChannels(sourceId, true);
        if (sourceChannels.isEmpty() && !passiveLive) return;

        // Show all channels for this source
        for (StatsDisplayPanelBE.DataChannel channel : sourceChannels) {
            setHomeChannelVisible(channel.getId(), true);
        }

        panel.getSettings().setPreferredSourceId(sourceId);

        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Clearing to "" leaves no preferred source.
     */
    private void clearHomePrimarySource() {
        panel.getSettings().setPreferredSourceId("");
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Toggles only when the current state differs: visible=true with the channel hidden toggles it
     * to shown, and visible=false with the channel shown toggles it to hidden; matching states are
     * left alone.
     */
    private void setHomeChannelVisible(String channelId, boolean visible) {
        if (visible == panel.getSettings().isChannelHidden(channelId)) {
            panel.getSettings().toggleChannelVisibility(channelId);
        }
    }

    /**
     * After a channel is hidden, the preferred source is cleared only if canInspectHomeSource says
     * the source can no longer be inspected, and the dashboard main channel is cleared if it was
     * this channel.
     */
    private void toggleHomeChannelSelection(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        panel.getSettings().toggleChannelVisibility(channelId);

        if (panel.getSettings().isChannelHidden(channelId)) {
            String sourceId = extractSourceIdFromChannel(channelId);
            if (sourceId.equals(panel.getSettings().getPreferredSourceId()) && !canInspectHomeSource(sourceId)) {
                panel.getSettings().setPreferredSourceId("");
            }
            if (channelId.equals(panel.getSettings().getDashboardMainChannelId())) {
                panel.getSettings().setDashboardMainChannelId("");
            }
        }

        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Hides every active channel except channelId, then makes its source preferred and the channel
     * main. An id that is not among the active channels leaves all of them hidden. Outside ANALOG
     * mode the display switches to SINGLE, and an instrument graph is replaced by a line chart;
     * viewType is then synced to the resulting graph type.
     */
    private void soloHomeChannel(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        for (StatsDisplayPanelBE.DataChannel channel : panel.getActiveChannels()) {
            setHomeChannelVisible(channel.getId(), channel.getId().equals(channelId));
        }
        panel.getSettings().setPreferredSourceId(extractSourceIdFromChannel(channelId));
        panel.getSettings().setDashboardMainChannelId(channelId);
        if (getHomeOutputMode() != HomeOutputMode.ANALOG) {
            panel.getSettings().setDisplayMode(StatsDisplaySettings.DisplayMode.SINGLE);
            if (panel.getSettings().getGraphType() == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
                panel.getSettings().setGraphType(StatsDisplaySettings.GraphType.LINE_CHART);
            }
        }
        viewType = panel.getSettings().getGraphType();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Makes the channel visible first, so the main channel is never a hidden one.
     */
    private void setHomeDashboardMainChannel(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        setHomeChannelVisible(channelId, true);
        panel.getSettings().setDashboardMainChannelId(channelId);
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    // Channel ids are "src_" + source id, optionally followed by an "_auto_" or "_line" suffix
    private String extractSourceIdFromChannel(String channelId) {
        // Examples: "src_mill_auto_3" gives "mill", "src_mill_line" gives "mill", "src_mill" gives
        // "mill", and "rpm" gives "". "_auto_" is checked before "_line", so "src_a_line_auto_1"
        // gives "a_line". A suffix is stripped only at index above 0.
        if (channelId == null || channelId.isEmpty() || !channelId.startsWith("src_")) return "";
        String stripped = channelId.substring("src_".length());
        int autoSuffix = stripped.indexOf("_auto_");
        if (autoSuffix > 0) return stripped.substring(0, autoSuffix);
        int lineSuffix = stripped.indexOf("_line");
        if (lineSuffix > 0) return stripped.substring(0, lineSuffix);
        return stripped;
    }

    /**
     * Cycling needs something to rotate through: SINGLE needs 2+ selected channels, DASHBOARD
     * needs 2+ channels or 2+ sources, and every other mode never cycles.
     */
    private boolean homeCycleSupported() {
        int selectedChannels = getHomeSelectedChannelCount();
        int selectedSources = countHomeSelectedSources(getHomeFilteredSources(panel.getSourceRegistry()));
        return switch (getHomeOutputMode()) {
            case SINGLE -> selectedChannels > 1;
            case DASHBOARD -> selectedChannels > 1 || selectedSources > 1;
            case AUTO_DASHBOARD, SPECIALIZED, AERO, AEROLINE, ANALOG -> false;
        };
    }

    private boolean homeAutoScaleSupported() {
        return getHomeOutputMode() == HomeOutputMode.SINGLE
            || getHomeOutputMode() == HomeOutputMode.AUTO_DASHBOARD;
    }

    /**
     * Prediction needs SINGLE or AUTO_DASHBOARD mode and also a line chart.
     */
    private boolean homePredictionSupported() {
        HomeOutputMode mode = getHomeOutputMode();
        return (mode == HomeOutputMode.SINGLE || mode == HomeOutputMode.AUTO_DASHBOARD)
            && panel.getSettings().getGraphType() == StatsDisplaySettings.GraphType.LINE_CHART;
    }

    private boolean homeUsesInstrumentAppearance() {
        HomeOutputMode mode = getHomeOutputMode();
        return mode == HomeOutputMode.SPECIALIZED
            || mode == HomeOutputMode.AERO
            || mode == HomeOutputMode.AEROLINE
            || mode == HomeOutputMode.ANALOG;
    }

    /**
     * When cycling is not supported, the label tells the player why for the current mode instead
     * of showing a speed.
     */
    private String homeCycleStatusLabel() {
        if (homeCycleSupported()) return cycleSpeedButtonLabel();
        return switch (getHomeOutputMode()) {
            case SINGLE -> "↻ Cycle: select 2+ channels";
            case DASHBOARD -> "↻ Cycle: needs secondary items";
            case AUTO_DASHBOARD -> "↻ Cycle: Auto dashboard locks rotation";
            case SPECIALIZED -> "↻ Cycle: source decides";
            case AERO -> "↻ Cycle: flight deck is fixed";
            case AEROLINE -> "↻ Cycle: Aeroline is fixed";
            case ANALOG -> "↻ Cycle: analog uses one channel";
        };
    }

    /**
     * The switch expression has no default, so adding a GraphType constant makes compilation fail
     * until a label is added here.
     */
    private String homeGraphTypeLabel(StatsDisplaySettings.GraphType graphType) {
        return switch(graphType) {
            case LINE_CHART -> "Line";
            case BAR_CHART -> "Bar";
            case GAUGE -> "Gauge";
            case NUMERIC -> "Numeric";
            case CAPACITY -> "Capacity";
            case PRODUCTION -> "Production";
            case ANALOG_GAUGE -> "Instrument";
            case EFFICIENCY -> "Grade";
            case TOPOLOGY -> "Topology";
            case TRAIN_MAP -> "Train";
            case INVENTORY_STATUS -> "Inventory";
            case FACTORY_STATUS -> "Factory";
        };
    }

    /**
     * Clips the target vertically to the pane. Example: y=90, h=20, clipTop=100, clipBottom=200
     * gives a target at y=100 with h=10. A button fully outside the clip adds no target.
     */
    private void addHomeClickTarget(HomeClickAction action, int x, int y, int w, int h,
                                    int clipTop, int clipBottom, String value,
                                    HomeOutputMode outputMode,
                                    StatsDisplaySettings.GraphType graphType) {
        int visibleY = Math.max(y, clipTop);
        int visibleBottom = Math.min(y + h, clipBottom);
        if (visibleBottom <= visibleY) return;
        homeClickTargets.add(new HomeClickTarget(action, x, visibleY, w, visibleBottom - visibleY,
            value, outputMode, graphType));
    }

    /**
     * A fully clipped button is skipped. Hover is tested only on the visible slice. Disabled
     * buttons get a dark fill and grey text. The label is truncated to at least 20 px and centred
     * vertically for an 8 px font (h=16 puts text at y+4). A click target is added only when the
     * button is enabled and has an action.
     */
    private void renderHomeButton(GuiGraphics g, int x, int y, int w, int h, String label,
                                  boolean enabled, boolean active, int mouseX, int mouseY,
                                  int clipTop, int clipBottom,
                                  HomeClickAction action, String value,
                                  HomeOutputMode outputMode,
                                  StatsDisplaySettings.GraphType graphType) {
        if (y + h <= clipTop || y >= clipBottom) return;
        boolean hovered = enabled && mouseX >= x && mouseX < x + w
            && mouseY >= Math.max(y, clipTop) && mouseY < Math.min(y + h, clipBottom);
        int bg = active ? TAB_SEL : (hovered ? TAB_HOVER : TAB_BG);
        int color = active ? TEXT : (enabled ? DIM : 0xFF898989);
        g.fill(x, y, x + w, y + h, enabled ? bg : 0xFF161616);
        drawGUIBorder(g, x, y, w, h, active ? ACCENT : 0xFF334466);
        g.drawCenteredString(font, truncate(label, Math.max(20, w - 8)), x + w / 2, y + (h - 8) / 2, color);
        if (enabled && action != null) {
            addHomeClickTarget(action, x, y, w, h, clipTop, clipBottom, value, outputMode, graphType);
        }
    }

    private void renderHomeSectionTitle(GuiGraphics g, int x, int y, int w,
                                        String title, String subtitle,
                                        int clipTop, int clipBottom) {
        // The title row is 12 px tall and the subtitle sits 11 px below it; each is drawn only if
        // its row overlaps the clip range.
        if (y + 12 > clipTop && y < clipBottom) {
            g.drawString(font, title, x, y, ACCENT);
        }
        if (subtitle != null && !subtitle.isEmpty() && y + 13 + 10 > clipTop && y + 10 < clipBottom) {
            g.drawString(font, truncate(subtitle, w), x, y + 11, DIM);
        }
    }

    private void renderHomeMiniLabel(GuiGraphics g, int x, int y, int maxWidth,
                                     String text, int clipTop, int clipBottom) {
        if (y + 10 <= clipTop || y >= clipBottom) return;
        g.drawString(font, truncate(text, maxWidth), x, y, ACCENT);
    }

    /**
     * Always returns the fixed height 34, even when the box is clipped away, so callers can
     * advance their layout the same way.
     */
    private int renderHomeChannelInspectorSummary(GuiGraphics g, int x, int y, int w,
                                                  int clipTop, int clipBottom,
                                                  List<StatsDisplayPanelBE.DataChannel> sourceChannels,
                                                  StatsDisplaySettings settings) {
        int inspectorH = 34;
        if (y + inspectorH <= clipTop || y >= clipBottom) return inspectorH;
        int shownCount = 0;
        int alertedCount = 0;
        int alertEnabledCount = 0;
        for (StatsDisplayPanelBE.DataChannel channel : sourceChannels) {
            if (!settings.isChannelHidden(channel.getId())) shownCount++;
            // A triggered alert counts only as alerting, never also as armed.
            if (channel.isAlertTriggered()) alertedCount++;
            else if (channel.isAlertEnabled()) alertEnabledCount++;
        }
        g.fill(x, y, x + w, y + inspectorH, 0xFF181818);
        drawGUIBorder(g, x, y, w, inspectorH, 0xFF334466);
        g.drawString(font, "Channel Inspector", x + 6, y + 5, TEXT);
        String mainChannelId = settings.getDashboardMainChannelId();
        String mainLabel = (mainChannelId == null || mainChannelId.isEmpty())
            ? "Main: Auto" : "Main: " + channelLabel(mainChannelId);
        // Alerting takes precedence over armed, giving text such as "3/5 shown • 1 alerting •
        // Main: Auto"; the line turns WARN-coloured if any channel is alerting.
        String alertLabel = alertedCount > 0
            ? alertedCount + " alerting" : alertEnabledCount > 0 ? alertEnabledCount + " armed" : "no alerts";
        String detail = shownCount + "/" + sourceChannels.size() + " shown • " + alertLabel + " • " + mainLabel;
        g.drawString(font, truncate(detail, w - 12), x + 6, y + 18,
            alertedCount > 0 ? WARN : DIM);
        return inspectorH;
    }

    /**
     * With no samples, the channel's last text is shown, or "No samples" if that is null or empty;
     * otherwise the latest value is formatted by the store's metric type and followed by the
     * sample count.
     */
    private String formatHomeChannelValue(StatsDisplayPanelBE.DataChannel channel) {
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() <= 0) {
            String lastText = channel.getLastText();
            return (lastText == null || lastText.isEmpty()) ? "No samples" : lastText;
        }
        return store.getMetricType().formatValue(store.getLatestValue())
            + " • " + store.getSampleCount() + " samples";
    }

    /**
     * Builds text such as "shown • main • alert armed"; alerting replaces armed.
     */
    private String homeChannelRoleLabel(StatsDisplayPanelBE.DataChannel channel,
                                        boolean visible, boolean isMainChannel) {
        String role = visible ? "shown" : "hidden";
        if (isMainChannel) role += " • main";
        if (channel.isAlertTriggered()) role += " • alerting";
        else if (channel.isAlertEnabled()) role += " • alert armed";
        return role;
    }

    /**
     * Nothing is drawn when all content fits. The thumb height is proportional with a 10 px
     * minimum. Example: trackH=100, visibleH=100, contentH=400 gives a 25 px thumb; scroll 150 of
     * a maximum 300 places it at top+37.
     */
    private void renderHomePaneScrollbar(GuiGraphics g, int x, int top, int trackH, int visibleH,
                                         int contentH, int scroll) {
        if (contentH <= visibleH || visibleH <= 0) return;
        g.fill(x, top, x + 3, top + trackH, 0x40FFFFFF);
        int thumbH = Math.max(10, (trackH * visibleH) / contentH);
        int thumbY = top + (int)((float)scroll / Math.max(1, contentH - visibleH)
            * Math.max(0, trackH - thumbH));
        g.fill(x, thumbY, x + 3, thumbY + thumbH, 0xAAFFFFFF);
    }

    /**
     * Adds vanilla Button widgets for graph types in the right pane, which starts at graphLeft
     * plus half the graph width (at least 220) plus an 8 px gap. Buttons wrap to a new row 18 px
     * lower when the next one would pass rightEdge.
     */
    private void addHomeOutputButtons() {
        int paneGap = 8;
        int leftPaneW = Math.max(220, graphWidth / 2 - 4);
        int rightPaneX = graphLeft + leftPaneW + paneGap;
        int rightEdge = graphLeft + graphWidth - 8;
        int x = rightPaneX + 6;
        int y = panelTop + panelHeight - 48;

        for (StatsDisplaySettings.GraphType graphType : StatsDisplaySettings.GraphType.values()) {
            // Train is offered only when a train source page exists.
            if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP && !hasTrainSourcePage()) continue;
            // Capacity and Production are not offered here
            if (graphType == StatsDisplaySettings.GraphType.CAPACITY ||
                graphType == StatsDisplaySettings.GraphType.PRODUCTION) continue;
            // The Cap and Prod cases are never reached here but are required because the switch
            // must be exhaustive.
            String shortLabel = switch(graphType) {
                case LINE_CHART -> "Line";
                case BAR_CHART -> "Bar";
                case GAUGE -> "Gauge";
                case NUMERIC -> "Num";
                case CAPACITY -> "Cap";
                case PRODUCTION -> "Prod";
                case ANALOG_GAUGE -> "Inst";
                case EFFICIENCY -> "Grade";
                case TOPOLOGY -> "Topo";
                case TRAIN_MAP -> "Train";
                case INVENTORY_STATUS -> "Inv";
                case FACTORY_STATUS -> "Factory";
            };
            int buttonWidth = Math.max(38, font.width(shortLabel) + 10);
            if (x + buttonWidth > rightEdge) {
                x = rightPaneX + 6;
                y += 18;
            }

            final StatsDisplaySettings.GraphType type = graphType;
            Button button = Button.builder(Component.literal(shortLabel), btn -> setPanelOutputGraphType(type))
                .bounds(x, y, buttonWidth, 16)
                .build();
            // The button for the current graph type is disabled, which marks it as the selected
            // one.
            if (panel.getSettings().getGraphType() == graphType) {
                button.active = false;
            }
            addRenderableWidget(button);
            x += buttonWidth + 4;
        }
    }

    /**
     * Copies into a new list and sorts trains waiting for a signal first, then stopped trains,
     * then the rest, with ties broken by lowercase name. Null data gives an empty list.
     */
    private List<TrainMapData.TrainEntry> getHomePreviewTrains(TrainMapData data) {
        List<TrainMapData.TrainEntry> previewTrains = new ArrayList<>();
        if (data == null) return previewTrains;
        previewTrains.addAll(data.getTrains());
        previewTrains.sort(Comparator
            .comparing((TrainMapData.TrainEntry train) ->
                train.waitingForSignal ? 0 : (train.stopped ? 1 : 2))
            .thenComparing(train -> train.name.toLowerCase()));
        return previewTrains;
    }

    /**
     * Stations that are assembling come first, then the rest by lowercase name; the source data
     * list is not reordered.
     */
    private List<TrainMapData.StationEntry> getHomePreviewStations(TrainMapData data) {
        List<TrainMapData.StationEntry> previewStations = new ArrayList<>();
        if (data == null) return previewStations;
        previewStations.addAll(data.getStations());
        previewStations.sort(Comparator
            .comparing((TrainMapData.StationEntry station) -> station.assembling ? 0 : 1)
            .thenComparing(station -> station.name.toLowerCase()));
        return previewStations;
    }

    /**
     * data must be non-null. A train counts as docked if its current station name is non-empty and
     * as inbound if it has a next destination, so one train can count in both. The assembling part
     * is left out when it is zero, giving text such as "3 docked | 4 inbound".
     */
    private String buildHomeStationStatusSummary(TrainMapData data) {
        long assemblingCount = data.getStations().stream().filter(station -> station.assembling).count();
        long dockedCount = data.getTrains().stream().filter(train -> !train.currentStationName.isEmpty()).count();
        long inboundCount = data.getTrains().stream().filter(train -> !train.nextDestination.isEmpty()).count();
        StringBuilder summary = new StringBuilder();
        if (assemblingCount > 0) {
            summary.append(assemblingCount).append(" assembling | ");
        }
        summary.append(dockedCount).append(" docked | ").append(inboundCount).append(" inbound");
        return summary.toString();
    }

    private void renderHomeTrainPreview(GuiGraphics graphics, TrainMapData data, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -15658715);
        drawGUIBorder(graphics, x, y, width, height, -14013884);
        graphics.drawString(font, "\u00a77Trains", x + 6, y + 4, ACCENT);
        graphics.drawString(font, truncate(buildHomeTrainStatusSummary(data), width - 12), x + 6, y + 14, DIM);
        List<TrainMapData.TrainEntry> trains = getHomePreviewTrains(data);
        int listTop = y + 28;
        int listHeight = height - 30;
        // Each row is 16 pixels tall
        int visibleRows = Math.max(1, listHeight / 16);
        // Example: height 100 gives listHeight 70 and visibleRows 4, so 10 trains allow a scroll
        // of at most 6, showing entries 6 to 9.
        int maxScroll = Math.max(0, trains.size() - visibleRows);
        // Clamping happens before the empty check, so an empty list resets the offset to 0.
        homeTrainPreviewScroll = Math.max(0, Math.min(homeTrainPreviewScroll, maxScroll));
        if (trains.isEmpty()) {
            graphics.drawCenteredString(font, "No trains yet", x + width / 2, y + height / 2 - 4, DIM);
            return;
        }
        // Stops at the end of the list as well, so a short final page draws fewer rows without
        // indexing past the list.
        for (int row = 0; row < visibleRows && row + homeTrainPreviewScroll < trains.size(); row++) {
            TrainMapData.TrainEntry entry = trains.get(row + homeTrainPreviewScroll);
            int rowY = listTop + row * 16;
            boolean selected = entry.id.equals(selectedTrainDashboardTrainId);
            // The hover area ends 5 pixels short of the right edge, leaving that strip for the
            // scrollbar drawn at x + width - 4.
            boolean hovered = mouseX >= x + 1 && mouseX < x + width - 5 && mouseY >= rowY && mouseY < rowY + 16;
            // The fill stops one pixel above the next row, leaving a gap between rows; the
            // selected colour takes precedence over the hover colour.
            graphics.fill(x + 1, rowY, x + width - 5, rowY + 16 - 1,
                    selected ? -14270682 : hovered ? -15000717 : -15329770);
            // State marker: waiting for signal, stopped, or running
            graphics.fill(x + 3, rowY + 3, x + 6, rowY + 16 - 3,
                    entry.waitingForSignal ? -13278 : entry.stopped ? -39356 : ACCENT);
            // The truncation width leaves room for the marker and the text indent at x + 10.
            String label = truncate(entry.name + " - " + getTrainListStateText(entry), width - 16);
            graphics.drawString(font, label, x + 10, rowY + 4, selected ? TEXT : DIM);
        }
        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(graphics, x + width - 4, listTop, 3, listHeight, visibleRows, trains.size(),
                    homeTrainPreviewScroll);
        }
    }

    /**
     * Mirrors the train preview with its own scroll offset and selection. The marker is a 4-pixel
     * square centred in the row, so the label starts one pixel further right and is truncated one
     * pixel shorter.
     */
    private void renderHomeStationPreview(GuiGraphics graphics, TrainMapData data, int x, int y, int width, int height,
            int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, -15658715);
        drawGUIBorder(graphics, x, y, width, height, -14013884);
        graphics.drawString(font, "\u00a77Stations", x + 6, y + 4, ACCENT);
        graphics.drawString(font, truncate(buildHomeStationStatusSummary(data), width - 12), x + 6, y + 14, DIM);
        List<TrainMapData.StationEntry> stations = getHomePreviewStations(data);
        int listTop = y + 28;
        int listHeight = height - 30;
        // Each row is 16 pixels tall
        int visibleRows = Math.max(1, listHeight / 16);
        int maxScroll = Math.max(0, stations.size() - visibleRows);
        homeStationPreviewScroll = Math.max(0, Math.min(homeStationPreviewScroll, maxScroll));
        if (stations.isEmpty()) {
            graphics.drawCenteredString(font, "No stations yet", x + width / 2, y + height / 2 - 4, DIM);
            return;
        }
        for (int row = 0; row < visibleRows && row + homeStationPreviewScroll < stations.size(); row++) {
            TrainMapData.StationEntry entry = stations.get(row + homeStationPreviewScroll);
            int rowY = listTop + row * 16;
            boolean selected = entry.id.equals(selectedTrainDashboardStationId);
            boolean hovered = mouseX >= x + 1 && mouseX < x + width - 5 && mouseY >= rowY && mouseY < rowY + 16;
            graphics.fill(x + 1, rowY, x + width - 5, rowY + 16 - 1,
                    selected ? -14270682 : hovered ? -15000717 : -15329770);
            // State marker: assembling or idle
            graphics.fill(x + 3, rowY + 6, x + 7, rowY + 10, entry.assembling ? -13244 : -2232577);
            // The state text also receives the full data, unlike the train rows.
            String label = truncate(entry.name + " - " + getStationListStateText(entry, data), width - 17);
            graphics.drawString(font, label, x + 11, rowY + 4, selected ? TEXT : DIM);
        }
        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(graphics, x + width - 4, listTop, 3, listHeight, visibleRows,
                    stations.size(), homeStationPreviewScroll);
        }
    }

    /**
     * Draws the whole home page for one frame. Each pane accumulates a running offset (leftY or
     * rightY) from 0. Every element is placed at content top + offset − scroll, then the offset
     * grows by the element height plus a gap. The final offset becomes that pane's content height,
     * which drives scroll clamping and the scrollbar. The viewport top and bottom are passed to
     * every helper so off-screen elements can be skipped.
     */
    private void renderHomePage(GuiGraphics g, LinkedHashMap<String, SourceConfig> sources, int mx, int my) {
        // Runs first so the type filter and focused id are settled before any list below is
        // derived from them.
        normalizeHomeSelection(sources);
        // Targets from the previous frame are dropped before any row can add a new one.
        homeClickTargets.clear();

        int x = graphLeft;
        int y = graphTop;
        int w = graphWidth;
        int h = graphHeight;

        // Left width is two fifths of the area clamped to 230–300, e.g. w = 600 gives 240. If that
        // leaves under 180 px for the right pane, it falls back to half the width but at least
        // 210. For example, w = 380 first gives 230, but 380 − 180 = 200 is smaller, so the left
        // pane gets max(210, 186) = 210.
        int leftW = Math.max(230, Math.min(300, w * 2 / 5));
        if (leftW > w - 180) {
            leftW = Math.max(210, w / 2 - 4);
        }
        // An 8 px gap separates the panes, so the right pane takes whatever width remains, e.g.
        // 380 − 210 − 8 = 162.
        int rightX = x + leftW + 8;
        int rightW = w - leftW - 8;

        // Content sits 6 px inside the pane and below a 28 px header plus 2 px. Width loses 12 px
        // of margins and 4 px more that the scrollbar at the pane's right edge uses.
        int leftContentX = x + 6;
        int leftContentY = y + 28 + 2;
        int leftContentW = leftW - 12 - 4;
        int leftContentH = h - 28 - 8;

        int rightContentX = rightX + 6;
        int rightContentY = y + 28 + 2;
        int rightContentW = rightW - 12 - 4;
        int rightContentH = h - 28 - 8;

        homeLeftPaneX = x;
        homeLeftPaneY = y;
        homeLeftPaneW = leftW;
        homeLeftPaneH = h;
        homeRightPaneX = rightX;
        homeRightPaneY = y;
        homeRightPaneW = rightW;
        homeRightPaneH = h;

        // Clamped before drawing so a pane that shrank since the last frame (such as a new filter)
        // does not open scrolled past its end; the min uses last frame's height.
        homeLeftScroll = Math.max(0, Math.min(homeLeftScroll, Math.max(0, homeLeftContentHeight - leftContentH)));
        homeRightScroll = Math.max(0, Math.min(homeRightScroll, Math.max(0, homeRightContentHeight - rightContentH)));

        List<String> sourceTypes = getHomeSourceTypes(sources);
        LinkedHashMap<String, Integer> typeCounts = getHomeSourceTypeCounts(sources);
        List<Map.Entry<String, SourceConfig>> typeSources = getHomeFilteredSources(sources);
        List<Map.Entry<String, SourceConfig>> selected = getHomeSelectedSources(sources);
        StatsDisplaySettings settings = panel.getSettings();
        HomeOutputMode mode = getHomeOutputMode();
        // Zeroed every frame so a frame without train data leaves an empty rectangle instead of
        // last frame's position.
        homeTrainPreviewX = 0;
        homeTrainPreviewY = 0;
        homeTrainPreviewW = 0;
        homeTrainPreviewH = 0;
        homeStationPreviewX = 0;
        homeStationPreviewY = 0;
        homeStationPreviewW = 0;
        homeStationPreviewH = 0;

        // The source count covers all selected sources, while the type count covers only those
        // inside the current filter; the header and the Sources subtitle use them respectively.
        int activeSourceCount = selected.size();
        int activeTypeCount = countHomeSelectedSources(typeSources);
        int activeChannelCount = getHomeSelectedChannelCount();
        SourceConfig focused = sources.get(homeFocusedSourceId);
        List<StatsDisplayPanelBE.DataChannel> focusedChannels = getHomeSourceChannels(homeFocusedSourceId, true);
        String primaryId = settings.getPreferredSourceId();
        // May be null or empty; the Train Snapshot section checks both before drawing previews.
        TrainMapData trainPreview = getTrainDashboardVisibleData();

        // Pane backgrounds and borders are drawn outside the scissor, so they cover the header as
        // well as the content.
        g.fill(x, y, x + leftW, y + h, 0xFF0D0D20);
        drawGUIBorder(g, x, y, leftW, h, 0xFF2A2A44);
        g.fill(rightX, y, rightX + rightW, y + h, 0xFF111125);
        drawGUIBorder(g, rightX, y, rightW, h, 0xFF2A2A44);

        g.drawString(font, "§lSource Browser", x + 6, y + 6, ACCENT);
        // With no filter the subtitle prompts for a family; otherwise it shows the family name and
        // how many sources match it.
        g.drawString(font, truncate(homeSourceTypeFilter.isEmpty() ? "Pick a source family" : homeSourceTypeFilter + " • " + typeSources.size() + " sources", leftW - 12),
                x + 6, y + 17, DIM);

        g.drawString(font, "§lOutput Editor", rightX + 6, y + 6, ACCENT);
        g.drawString(font, truncate(mode.label + " • " + activeSourceCount + " sources • " + activeChannelCount + " channels", rightW - 12),
                rightX + 6, y + 17, DIM);

        // Everything drawn until disableScissor is clipped to the left content viewport, so rows
        // scrolled partly out of view are cut at its edges.
        g.enableScissor(leftContentX, leftContentY, leftContentX + leftContentW, leftContentY + leftContentH);
        int leftY = 0;
        // The setup card returns its own height, which is added with an 8 px gap so the next
        // section starts below it.
        leftY += renderHomeSetupCard(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, leftContentY, leftContentY + leftContentH, sources, selected) + 8;

        renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Source Type", "Only one source family is visible here", leftContentY, leftContentY + leftContentH);
        leftY += 24;
        int btnX = 0;
        int btnY = leftY;
        // Type buttons flow left to right: width is label width + 18, at least 56, at most the
        // pane width. A button that would overflow wraps to a new row 20 px lower, unless it is
        // already first in its row. With width 214 and three 80 px buttons, they sit at x = 0 and
        // 84, and the third wraps because 168 + 80 > 214.
        for (String sourceType : sourceTypes) {
            int typeCount = typeCounts.getOrDefault(sourceType, 0);
            String label = sourceType + " " + typeCount;
            int btnW = Math.min(leftContentW, Math.max(56, font.width(label) + 18));
            if (btnX > 0 && btnX + btnW > leftContentW) {
                btnX = 0;
                btnY += 20;
            }
            renderHomeButton(g, leftContentX + btnX, leftContentY + btnY - homeLeftScroll, btnW, 16, label, true, sourceType.equals(homeSourceTypeFilter), mx, my, leftContentY, leftContentY + leftContentH, HomeClickAction.FILTER_TYPE, sourceType, null, null);
            btnX += btnW + 4;
        }
        // Moves past the last button row (16 px plus an 8 px gap); with no types at all this still
        // reserves 24 px below the title.
        leftY = btnY + 24;

        renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Sources", typeSources.isEmpty() ? "No sources in this family yet" : activeTypeCount + " bound in this family", leftContentY, leftContentY + leftContentH);
        leftY += 24;

        if (typeSources.isEmpty()) {
            // Text is drawn only when its roughly 10 px line overlaps the viewport, but the offset
            // still advances so content height stays correct.
            if (leftContentY + leftY - homeLeftScroll + 10 > leftContentY && leftContentY + leftY - homeLeftScroll < leftContentY + leftContentH) {
                g.drawString(font, "Connect matching sources to populate this browser.", leftContentX, leftContentY + leftY - homeLeftScroll, DIM);
            }
            leftY += 14;
        } else {
            int sourceIndex = 0;
            for (var entry : typeSources) {
                String sourceId = entry.getKey();
                SourceConfig source = entry.getValue();
                // Screen y of this row after scrolling; used for drawing, hover testing and the
                // click target.
                int rowY = leftContentY + leftY - homeLeftScroll;
                boolean focusedRow = sourceId.equals(homeFocusedSourceId);
                boolean selectedRow = isHomeSourceSelected(sourceId);
                boolean liveRow = isSourceLive(sourceId);
                hasSnapshotFallbackForSource(sourceId);
                // Focus color wins over hover; hover is tested against the full 34 px row
                // rectangle.
                int bg = focusedRow ? 0xFF202020 : (mx >= leftContentX && mx < leftContentX + leftContentW && my >= rowY && my < rowY + 34) ? 0xFF1B1B73 : 0xFF161616;
                // Only rows overlapping the viewport are drawn and registered as click targets;
                // rows outside it still add their height below.
                if (rowY + 34 > leftContentY && rowY < leftContentY + leftContentH) {
                    g.fill(leftContentX, rowY, leftContentX + leftContentW, rowY + 34, bg);
                    drawGUIBorder(g, leftContentX, rowY, leftContentW, 34, focusedRow ? ACCENT : 0xFF334466);
                    // The 3 px stripe cycles the palette by position for live sources and uses the
                    // warning color otherwise, so the same source can change color when the filter
                    // changes.
                    g.fill(leftContentX + 4, rowY + 4, leftContentX + 7, rowY + 34 - 4,
                            liveRow ? CHANNEL_COLORS[sourceIndex % CHANNEL_COLORS.length] : WARN);
                    // Title is truncated 92 px short of the row width while the summary line gets
                    // width − 18, because both start 12 px in.
                    g.drawString(font, truncate(source.getDisplayLabel(), leftContentW - 92), leftContentX + 12, rowY + 4, liveRow ? TEXT : DIM);
                    String status = describeHomeSourceState(sourceId, selectedRow);
                    if (sourceId.equals(primaryId)) {
                        status += " • Primary";
                    }
                    g.drawString(font, truncate(buildHomeSourceSummary(sourceId, getHomeSourceChannels(sourceId, false)) + " • " + status, leftContentW - 18),
                            leftContentX + 12, rowY + 17, DIM);
                    // Registers the whole row as a focus target, passing the viewport top and
                    // bottom along with the row rectangle.
                    addHomeClickTarget(HomeClickAction.FOCUS_SOURCE, leftContentX, rowY, leftContentW, 34, leftContentY, leftContentY + leftContentH, sourceId, null, null);
                }
                // 34 px row plus a 4 px gap.
                leftY += 38;
                sourceIndex++;
            }
        }
        // The train section exists only when a train source page is available; it then shows
        // either both previews or a single placeholder line.
        if (hasTrainSourcePage()) {
            leftY += 6;
            renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Train Snapshot", "Click a row to jump into the full train page", leftContentY, leftContentY + leftContentH);
            leftY += 24;
            if (trainPreview != null && !trainPreview.isEmpty()) {
                // Preview rectangles are stored in scrolled screen coordinates each frame; both
                // previews are a fixed 94 px tall.
                homeTrainPreviewX = leftContentX;
                homeTrainPreviewY = leftContentY + leftY - homeLeftScroll;
                homeTrainPreviewW = leftContentW;
                homeTrainPreviewH = 94;
                renderHomeTrainPreview(g, trainPreview, homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH, mx, my);
                leftY += homeTrainPreviewH + 8;

                // The station preview is shown only alongside the train preview, since both draw
                // from the same trainPreview data.
                renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Station Snapshot", "Home keeps the short rail overview on the left", leftContentY, leftContentY + leftContentH);
                leftY += 24;
                homeStationPreviewX = leftContentX;
                homeStationPreviewY = leftContentY + leftY - homeLeftScroll;
                homeStationPreviewW = leftContentW;
                homeStationPreviewH = 94;
                renderHomeStationPreview(g, trainPreview, homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH, mx, my);
                leftY += homeStationPreviewH + 6;
            } else {
                int rowY = leftContentY + leftY - homeLeftScroll;
                if (rowY + 10 > leftContentY && rowY < leftContentY + leftContentH) {
                    g.drawString(font, "Train data is not available yet.", leftContentX, rowY, DIM);
                }
                leftY += 14;
            }
        }
        leftY += 6;
        // Measured after the last element, so the next frame's first clamp and the scrollbar below
        // both use this frame's real height.
        homeLeftContentHeight = leftY;
        g.disableScissor();
        // Second clamp with the new height, so the scrollbar drawn next and the next frame never
        // show an offset beyond the content.
        homeLeftScroll = Math.max(0, Math.min(homeLeftScroll, Math.max(0, homeLeftContentHeight - leftContentH)));
        // Drawn after the scissor is released, 5 px in from the pane's right edge, inside the 4 px
        // reserved from the content width.
        renderHomePaneScrollbar(g, x + leftW - 5, leftContentY, leftContentH, leftContentH, homeLeftContentHeight, homeLeftScroll);

        g.enableScissor(rightContentX, rightContentY, rightContentX + rightContentW, rightContentY + rightContentH);
        int rightY = 0;
        // The 38 px header card scrolls with the pane like every other element.
        int rightHeaderY = rightContentY + rightY - homeRightScroll;
        if (rightHeaderY + 38 > rightContentY && rightHeaderY < rightContentY + rightContentH) {
            g.fill(rightContentX, rightHeaderY, rightContentX + rightContentW, rightHeaderY + 38, 0xFF181818);
            drawGUIBorder(g, rightContentX, rightHeaderY, rightContentW, 38, 0xFF334466);
            g.drawString(font, truncate("Editing output: " + mode.label, rightContentW - 12), rightContentX + 6, rightHeaderY + 5, TEXT);
            String outputSummary = focused != null ? "Focused source: " + focused.getDisplayLabel() : "Focused source: none";
            g.drawString(font, truncate(outputSummary, rightContentW - 12), rightContentX + 6, rightHeaderY + 18, DIM);
        }
        rightY += 44;

        // Spans the full width; its availability and label come from helper checks on the current
        // output.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16,
                homeInspectOutputLabel(),
                canInspectHomeOutput(), false, mx, my, rightContentY, rightContentY + rightContentH,
                HomeClickAction.INSPECT_OUTPUT, "", null, null);
        rightY += 20;
        if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
            g.drawString(font, truncate(homeInspectOutputHint(), rightContentW), rightContentX, rightContentY + rightY - homeRightScroll, DIM);
        }
        rightY += 18;

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Mode", "Pick the output behavior first", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        // Two buttons share a row with a 4 px gap. For a width of 200, each is 98 px and the
        // second starts at x + 102.
        int halfW = (rightContentW - 4) / 2;
        // The current graph type is first normalised as it would be in DASHBOARD mode, then
        // checked against the multiblock size. The result only sets the Dashboard button's
        // availability flag, while the other mode buttons always pass true.
        boolean dashboardReady = StatsDisplaySettings.canUseExplicitDashboard(
                StatsDisplaySettings.normalizeGraphForDisplayMode(settings.getGraphType(), StatsDisplaySettings.DisplayMode.DASHBOARD, hasTrainSourcePage()),
                panel.getMultiblockWidth(),
                panel.getMultiblockHeight());
        // In these calls the first flag after the label takes availability checks and the second
        // compares against the current value, which marks the active choice.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.SINGLE.label, true, mode == HomeOutputMode.SINGLE, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.SINGLE, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.DASHBOARD.label, dashboardReady, mode == HomeOutputMode.DASHBOARD, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.DASHBOARD, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.AUTO_DASHBOARD.label, true, mode == HomeOutputMode.AUTO_DASHBOARD, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.AUTO_DASHBOARD, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.SPECIALIZED.label, true, mode == HomeOutputMode.SPECIALIZED, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.SPECIALIZED, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, HomeOutputMode.AERO.label, true, mode == HomeOutputMode.AERO, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.AERO, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, HomeOutputMode.AEROLINE.label, true, mode == HomeOutputMode.AEROLINE, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.AEROLINE, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, HomeOutputMode.ANALOG.label, true, mode == HomeOutputMode.ANALOG, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.ANALOG, null);
        rightY += 22;
        // These two buttons are highlighted when the panel's graph type already matches, but they
        // fire their own open actions instead of SET_GRAPH_TYPE.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, "Inventory Status", true,
                settings.getGraphType() == StatsDisplaySettings.GraphType.INVENTORY_STATUS, mx, my, rightContentY, rightContentY + rightContentH,
                HomeClickAction.OPEN_INVENTORY_STATUS, "", null, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, "Factory Status", true,
                settings.getGraphType() == StatsDisplaySettings.GraphType.FACTORY_STATUS, mx, my, rightContentY, rightContentY + rightContentH,
                HomeClickAction.OPEN_FACTORY_STATUS, "", null, null);
        rightY += 20;
        // Both branches advance 22 px so the layout below does not shift when the train link
        // appears or disappears.
        if (hasTrainSourcePage()) {
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Train Map", true,
                    settings.getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP, mx, my, rightContentY, rightContentY + rightContentH,
                    HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.TRAIN_MAP);
            rightY += 22;
        } else {
            // A disabled row with a null action, shown only to explain why Train Map is missing.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Train Map: needs Train Station link",
                    false, false, mx, my, rightContentY, rightContentY + rightContentH, null, "", null, null);
            rightY += 22;
        }

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Bound Sources", selected.isEmpty() ? "Nothing feeds the panel yet" : "These sources are currently in play", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        // Rows list only selected sources, in the order getHomeSelectedSources returns them.
        if (selected.isEmpty()) {
            if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
                g.drawString(font, "Add a source below to populate the live binding list.", rightContentX, rightContentY + rightY - homeRightScroll, DIM);
            }
            rightY += 14;
        } else {
            for (var entry : selected) {
                String sourceId = entry.getKey();
                SourceConfig source = entry.getValue();
                // The primary source is marked with a prefix, followed by its normalised type
                // label and display name.
                String rowLabel = (sourceId.equals(primaryId) ? "Primary • " : "") + normalizeSourceTypeLabel(source.getSourceType()) + " • " + source.getDisplayLabel();
                // Clicking a bound row focuses that source, the same action as the left-pane
                // cards.
                renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, rowLabel, true, sourceId.equals(homeFocusedSourceId), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.FOCUS_SOURCE, sourceId, null, null);
                rightY += 20;
            }
        }

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Source Binding", focused != null ? "The right pane owns the live output binding" : "Focus a source on the left first", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        // With no focused source the binding controls are replaced by a hint, which also avoids
        // calling equals on the focused id below.
        if (focused == null) {
            if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
                g.drawString(font, "Pick a source card on the left to edit binding.", rightContentX, rightContentY + rightY - homeRightScroll, DIM);
            }
            rightY += 14;
        } else {
            boolean liveFocused = isSourceLive(homeFocusedSourceId);
            boolean selectedFocused = isHomeSourceSelected(homeFocusedSourceId);
            // Label order: a selected source offers Remove, a live one offers Add, anything else
            // shows Snapshot Only. Availability is live OR selected, so a selected source that
            // lost its live link can still be removed.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, selectedFocused ? "Remove Source" : (liveFocused ? "Add Source" : "Snapshot Only"), liveFocused || selectedFocused, selectedFocused, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_SOURCE, homeFocusedSourceId, null, null);
            // Becoming primary requires a live link; the button is highlighted when the focused
            // source already is primary.
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16,
                    liveFocused ? (homeFocusedSourceId.equals(primaryId) ? "Primary Source" : "Use as Primary") : "Needs Live Link",
                    liveFocused, homeFocusedSourceId.equals(primaryId), mx, my, rightContentY, rightContentY + rightContentH,
                    HomeClickAction.SET_PRIMARY_SOURCE, homeFocusedSourceId, null, null);
            rightY += 20;
            // An empty primary id means selected sources are cycled. The button is then
            // highlighted and disabled, and is available only while a primary exists; isEmpty is
            // called, so primaryId must not be null.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16,
                    primaryId.isEmpty() ? "Cycling Selected Sources" : "Cycle Selected Sources",
                    !primaryId.isEmpty(), primaryId.isEmpty(), mx, my,
                    rightContentY, rightContentY + rightContentH, HomeClickAction.CLEAR_PRIMARY_SOURCE, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Rename Focused Source", true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.RENAME_SOURCE, homeFocusedSourceId, null, null);
            rightY += 22;
        }

        // The subtitle is empty when nothing is focused; the list below then falls to its empty
        // message.
        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Channels", focused != null ? "Latest values, visibility, and output role" : "", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        if (focusedChannels.isEmpty()) {
            if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
                g.drawString(font, "This source has no live channels yet.", rightContentX, rightContentY + rightY - homeRightScroll, DIM);
            }
            rightY += 14;
        } else {
            // The summary block returns its height, which is added with a 6 px gap before the
            // per-channel rows.
            rightY += renderHomeChannelInspectorSummary(
                    g,
                    rightContentX,
                    rightContentY + rightY - homeRightScroll,
                    rightContentW,
                    rightContentY,
                    rightContentY + rightContentH,
                    focusedChannels,
                    settings) + 6;
            for (StatsDisplayPanelBE.DataChannel ch : focusedChannels) {
                int rowY = rightContentY + rightY - homeRightScroll;
                // Hidden state comes from settings by channel id, so the same id hidden elsewhere
                // is hidden here too.
                boolean shown = !settings.isChannelHidden(ch.getId());
                boolean main = ch.getId().equals(settings.getDashboardMainChannelId());
                // Only the row body is culled here; the two buttons below are always passed
                // through with the viewport bounds.
                if (rowY + 32 > rightContentY && rowY < rightContentY + rightContentH) {
                    g.fill(rightContentX, rowY, rightContentX + rightContentW, rowY + 32, shown ? 0xFF171717 : 0xFF111125);
                    drawGUIBorder(g, rightContentX, rowY, rightContentW, 32, 0xFF334466);
                    g.drawString(font, truncate(ch.getLabel(), rightContentW - 116), rightContentX + 6, rowY + 4, shown ? TEXT : DIM);
                    String chRole = formatHomeChannelValue(ch) + " • " + homeChannelRoleLabel(ch, shown, main);
                    // The second line turns to the warning color when the channel's alert has
                    // triggered.
                    g.drawString(font, truncate(chRole, rightContentW - 116), rightContentX + 6, rowY + 17, ch.isAlertTriggered() ? WARN : DIM);
                }
                // Buttons are 50 px wide, anchored 108 and 54 px from the right edge with a 4 px
                // gap. That is why the text lines stop 116 px short of the row width.
                int toggleX = rightContentX + rightContentW - 108;
                int modeX = rightContentX + rightContentW - 54;
                renderHomeButton(g, toggleX, rowY + 8, 50, 16, shown ? "Shown" : "Hidden", true, shown, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_CHANNEL, ch.getId(), null, null);
                // In either dashboard mode the right button picks the main channel and needs the
                // channel shown. In every other mode it becomes an always-available Solo action.
                boolean dashboardish = mode == HomeOutputMode.DASHBOARD || mode == HomeOutputMode.AUTO_DASHBOARD;
                renderHomeButton(g, modeX, rowY + 8, 50, 16,
                        dashboardish ? (main ? "Main" : "Set Main") : "Solo",
                        dashboardish ? shown : true,
                        dashboardish && main,
                        mx, my, rightContentY, rightContentY + rightContentH,
                        dashboardish ? HomeClickAction.SET_DASH_MAIN : HomeClickAction.SOLO_CHANNEL,
                        ch.getId(), null, null);
                // 32 px row plus a 4 px gap.
                rightY += 36;
            }
        }

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Behavior", "Unavailable controls stay disabled on purpose", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Range: " + settings.getTimeRange().getDisplayName(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_RANGE, "", null, null);
        rightY += 18;
        // Cycle speed and auto-scale keep their rows even when unsupported, appearing disabled,
        // while prediction below is left out entirely when unsupported.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, homeCycleStatusLabel(), homeCycleSupported(), false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_SPEED, "", null, null);
        rightY += 18;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, autoZoomButtonLabel(), homeAutoScaleSupported(), settings.isAutoScale(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_AUTO_SCALE, "", null, null);
        rightY += 18;
        if (homePredictionSupported()) {
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, predictionButtonLabel(), true, settings.isPredictionEnabled(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_PREDICTION, "", null, null);
            rightY += 18;
        }
        // SINGLE and AUTO_DASHBOARD share the same renderer picker; only the title and subtitle
        // differ, since auto dashboard uses it as its fallback view.
        if (mode == HomeOutputMode.SINGLE || mode == HomeOutputMode.AUTO_DASHBOARD) {
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, mode == HomeOutputMode.SINGLE ? "Single View Type" : "Fallback View Type", mode == HomeOutputMode.SINGLE ? "Choose from grouped renderer families" : "Used when auto dashboard falls back to a single view", rightContentY, rightContentY + rightContentH);
            rightY += 24;
            renderHomeMiniLabel(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Trends", rightContentY, rightContentY + rightContentH);
            rightY += 12;
            // Each group lays two graph types side by side at halfW, using SET_GRAPH_TYPE with the
            // type carried in the final argument.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.LINE_CHART), true, settings.getGraphType() == StatsDisplaySettings.GraphType.LINE_CHART, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.LINE_CHART);
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.BAR_CHART), true, settings.getGraphType() == StatsDisplaySettings.GraphType.BAR_CHART, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.BAR_CHART);
            rightY += 20;
            renderHomeMiniLabel(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Meters", rightContentY, rightContentY + rightContentH);
            rightY += 12;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.GAUGE), true, settings.getGraphType() == StatsDisplaySettings.GraphType.GAUGE, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.GAUGE);
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.NUMERIC), true, settings.getGraphType() == StatsDisplaySettings.GraphType.NUMERIC, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.NUMERIC);
            rightY += 20;
            renderHomeMiniLabel(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Systems", rightContentY, rightContentY + rightContentH);
            rightY += 12;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.EFFICIENCY), true, settings.getGraphType() == StatsDisplaySettings.GraphType.EFFICIENCY, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.EFFICIENCY);
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.TOPOLOGY), true, settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.TOPOLOGY);
            // The last group advances 24 px instead of 20 to leave a larger gap before the next
            // section.
            rightY += 24;
        } else if (mode == HomeOutputMode.DASHBOARD) {
            // The subtitle names the main channel when settings hold one, otherwise it points back
            // to the Set Main buttons in the channel list.
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Dashboard", settings.getDashboardMainChannelId().isEmpty() ? "Choose a main channel from the list above" : "Main channel: " + channelLabel(settings.getDashboardMainChannelId()), rightContentY, rightContentY + rightContentH);
            rightY += 24;
        } else if (mode == HomeOutputMode.ANALOG) {
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Instruments", "Panel family and gauge hardware settings live here", rightContentY, rightContentY + rightContentH);
            rightY += 24;
            // Each analog toggle's label and highlight both read the same setting, so they always
            // agree.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, settings.isAnalogShowZones() ? "Zones: On" : "Zones: Off", true, settings.isAnalogShowZones(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_ANALOG_ZONES, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, settings.isAnalogShowGlass() ? "Glass: On" : "Glass: Off", true, settings.isAnalogShowGlass(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_ANALOG_GLASS, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, settings.isAnalogShowRivets() ? "Rivets: On" : "Rivets: Off", true, settings.isAnalogShowRivets(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_ANALOG_RIVETS, "", null, null);
            rightY += 18;
        } else if (mode == HomeOutputMode.SPECIALIZED || mode == HomeOutputMode.AERO || mode == HomeOutputMode.AEROLINE) {
            // SPECIALIZED, AERO and AEROLINE only get an explanatory title here; AERO and AEROLINE
            // have their own text, and SPECIALIZED uses the generic text.
            String specializedTitle = mode == HomeOutputMode.AERO ? "Flight Deck" : (mode == HomeOutputMode.AEROLINE ? "Aeroline" : "Specialized");
            String specializedBody = mode == HomeOutputMode.AERO
                    ? "Composite aeronautics deck fed by connected Simulated sources"
                    : (mode == HomeOutputMode.AEROLINE
                    ? "Guidance-focused aeronautics director for target and motion cues"
                    : "Renderer family and instrument styling matter here");
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, specializedTitle, specializedBody, rightContentY, rightContentY + rightContentH);
            rightY += 24;
        }

        // The theme button is always shown; style, density and effect rows appear only when
        // homeUsesInstrumentAppearance is true.
        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Appearance", homeUsesInstrumentAppearance() ? "Theme plus instrument family controls" : "Theme is global; style families stay hidden here", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, panelThemeButtonLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_THEME, "", null, null);
        rightY += 18;
        if (homeUsesInstrumentAppearance()) {
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Style: " + quickStyleLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_STYLE, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Density: " + quickDensityLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_DENSITY, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "FX: " + quickEffectLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_EFFECT, "", null, null);
            rightY += 18;
        }
        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Actions", "Old home-screen actions now live here", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, scannerButtonLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.OPEN_SCANNER, "", null, null);
        rightY += 18;
        // Both export buttons share one row at halfW, like the mode pairs above.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, "⎘ Export", true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.EXPORT_SUMMARY, "", null, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, "CSV Export", true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.EXPORT_CSV, "", null, null);
        rightY += 22;
        // Adds 6 px of bottom padding so the last button does not touch the viewport edge at full
        // scroll.
        homeRightContentHeight = rightY + 6;
        g.disableScissor();
        // Same second clamp as the left pane, using the height just measured before the scrollbar
        // is drawn.
        homeRightScroll = Math.max(0, Math.min(homeRightScroll, Math.max(0, homeRightContentHeight - rightContentH)));
        renderHomePaneScrollbar(g, rightX + rightW - 5, rightContentY, rightContentH, rightContentH, homeRightContentHeight, homeRightScroll);
    }

    /**
     * With no channels the text only reports link state; otherwise the first channel stands for
     * the whole source, e.g. three channels on a live source give "3 channels | now " plus its
     * formatted latest value.
     */
    private String buildHomeSourceSummary(String sourceId, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels.isEmpty()) {
            if (isSourceLive(sourceId))
                return "Live link detected | waiting for channels";
            if (hasSnapshotFallbackForSource(sourceId))
                return "Snapshot cached | waiting for live";
            return "Waiting for live data";
        }

        StatsDisplayPanelBE.DataChannel primary = channels.get(0);
        TimeSeriesStore store = primary.getStore();
        // Checked before reading the latest value so an empty store never has its latest value
        // formatted.
        if (store.getSampleCount() == 0)
            return channels.size() + " channels | waiting for samples";
        if (!isSourceLive(sourceId)) {
            return channels.size() + " channels | snapshot "
                    + primary.getStore().getMetricType().formatValue(store.getLatestValue());
        }
        return channels.size() + " channels | now "
                + primary.getStore().getMetricType().formatValue(store.getLatestValue());
    }

    /**
     * Live state takes priority over a cached snapshot, and each of the three states has a bound
     * and an unbound wording.
     */
    private String describeHomeSourceState(String sourceId, boolean boundChannels) {
        if (isSourceLive(sourceId))
            return boundChannels ? "Bound \u2022 Live" : "Live \u2022 ready to bind";
        if (hasSnapshotFallbackForSource(sourceId))
            return boundChannels ? "Bound \u2022 Snapshot only" : "Snapshot cached \u2022 not bound";
        return boundChannels ? "Bound \u2022 waiting for live" : "Not bound \u2022 waiting for live";
    }

    /**
     * Draws a compact setup card explaining what to do next; returns the card height.
     */
    private int renderHomeSetupCard(GuiGraphics g, int x, int y, int w,
            int vTop, int vBottom,
            LinkedHashMap<String, SourceConfig> allConfigs,
            List<Map.Entry<String, SourceConfig>> actives) {
        // The fixed height is returned even when drawing is skipped, so the caller's layout
        // advances by the same amount whether or not the card is on screen.
        final int CARD_H = 62;
        // Culls the card when it lies entirely above vTop or starts at or below vBottom.
        if (y + CARD_H <= vTop || y >= vBottom)
            return CARD_H;

        int liveSources = 0;
        int snapshotSources = 0;
        int boundLive = 0;
        boolean hasUnbound = false;
        boolean hasUnboundSnapshot = false;

        // Counted over every known config; one source can count as both live and snapshot.
        for (Map.Entry<String, SourceConfig> e : allConfigs.entrySet()) {
            String sid = e.getKey();
            if (isSourceLive(sid))
                liveSources++;
            if (hasSnapshotFallbackForSource(sid))
                snapshotSources++;
        }

        // Only bound sources are checked here; hasUnbound means a bound source that is not live,
        // not a source missing from actives.
        for (Map.Entry<String, SourceConfig> e : actives) {
            String sid = e.getKey();
            boolean live = isSourceLive(sid);
            if (live) {
                boundLive++;
            } else {
                hasUnbound = true;
                if (hasSnapshotFallbackForSource(sid))
                    hasUnboundSnapshot = true;
            }
        }

        String headline;
        String detail;
        String action;
        int accent;
        // The first matching case wins: opt-in needed, no configs, nothing bound, a bound source
        // not live, then ready. For example two bound sources, one live and one not live but with
        // a cached snapshot, give "Snapshot fallback active" with the WARN accent.
        if (panel.isStatsDisplayLinkOptInRequired()) {
            String detected = panel.getStatsDisplayLinkHintSourceType();
            headline = detected.isEmpty() ? "Stats Link setup needed" : detected + " needs Stats Link";
            detail = detected.isEmpty() ? "Open the detected source and select Stats Link."
                    : "Open the " + detected + " and select Stats Link.";
            action = "Live data will appear here after the first update.";
            accent = WARN;
        } else if (allConfigs.isEmpty()) {
            headline = "No source linked yet";
            detail = "Connect a Display Link from a supported source block.";
            action = "Then return here to bind the source and choose channels.";
            accent = ACCENT;
        } else if (actives.isEmpty()) {
            headline = "Sources found, nothing bound";
            detail = "Select a source card on the left.";
            action = "Use Add Source on the right to feed this panel.";
            accent = ACCENT;
        } else if (hasUnbound) {
            headline = hasUnboundSnapshot ? "Snapshot fallback active" : "Waiting for live updates";
            detail = hasUnboundSnapshot ? "A bound source lost live updates, but cached data is still visible."
                    : "A bound source exists but has not sent a fresh live update.";
            action = "Reconnect the Display Link or reopen the source if its mode changed.";
            accent = WARN;
        } else {
            headline = "Ready for live editing";
            detail = boundLive > 0 ? boundLive + " bound source(s) are live now." : "Bound sources are waiting for live data.";
            action = "Choose channels, output mode, and behavior on the right.";
            accent = 0xFF00CC66;
        }

        String status = liveSources + " live \u2022 " + snapshotSources + " snapshot \u2022 "
                + actives.size() + " bound";
        // Draws the background, the border, a three-pixel accent bar on the left, then five text
        // rows truncated to w - 18 so they clear the 12-pixel left inset.
        g.fill(x, y, x + w, y + CARD_H, 0xFF181818);
        drawGUIBorder(g, x, y, w, CARD_H, 0xFF334466);
        g.fill(x + 4, y + 4, x + 7, y + CARD_H - 4, accent);
        g.drawString(font, "Setup Status", x + 12, y + 5, ACCENT);
        g.drawString(font, truncate(headline, w - 18), x + 12, y + 18, TEXT);
        g.drawString(font, truncate(detail, w - 18), x + 12, y + 30, DIM);
        g.drawString(font, truncate(action, w - 18), x + 12, y + 41, DIM);
        g.drawString(font, truncate(status, w - 18), x + 12, y + 52, accent == WARN ? WARN : DIM);
        return CARD_H;
    }

    /**
     * Only a speed strictly above 0.01 that is neither waiting for a signal nor stopped counts as
     * moving; the signaling count is appended only when non-zero.
     */
    private String buildHomeTrainStatusSummary(TrainMapData mapData) {
        long moving = mapData.getTrains().stream()
                .filter(train -> train.speed > 0.01f && !train.waitingForSignal && !train.stopped)
                .count();
        long waiting = mapData.getTrains().stream()
                .filter(train -> train.waitingForSignal)
                .count();
        if (waiting > 0)
            return moving + " moving | " + waiting + " signaling";
        return moving + " moving";
    }

    private String getTrainListStateText(TrainMapData.TrainEntry train) {
        if (train.waitingForSignal) {
            // Converts ticks to whole seconds at 20 ticks per second, truncating, so 130 ticks
            // shows "signal 6s"; the max keeps a negative count at zero.
            long waitSecs = Math.max(0L, train.ticksWaitingForSignal / 20L);
            return "signal " + waitSecs + "s";
        }
        if (train.stopped) {
            return train.currentStationName.isEmpty() ? "stopped"
                    : "stopped @ " + train.currentStationName;
        }
        // Speed is taken per tick and multiplied by 20, with the sign dropped, so 0.5 shows "10.0
        // m/s".
        String speed = String.format("%.1f m/s", Math.abs(train.speed) * 20f);
        return train.nextDestination.isEmpty()
                ? "moving | " + speed
                : "moving | " + speed + " | " + train.nextDestination;
    }

    private String getStationListStateText(TrainMapData.StationEntry station, TrainMapData mapData) {
        // Matches by exact station name against every train in mapData, so a train can add to both
        // counts of one station.
        int docked = 0;
        int incoming = 0;
        for (TrainMapData.TrainEntry train : mapData.getTrains()) {
            if (station.name.equals(train.currentStationName))
                docked++;
            if (station.name.equals(train.nextDestination))
                incoming++;
        }
        // Assembling wins over occupied, which wins over incoming; otherwise the station is clear.
        String state = station.assembling ? "assembling"
                : docked > 0 ? "occupied" : incoming > 0 ? "incoming" : "clear";
        return String.format("%s | docked %d | incoming %d", state, docked, incoming);
    }

    /**
     * Uses the level's game time when available; without a level, wall-clock milliseconds divided
     * by 50 give roughly 20 ticks per second.
     */
    private long getGuiRenderTick() {
        if (panel.getLevel() != null)
            return panel.getLevel().getGameTime();
        return System.currentTimeMillis() / 50L;
    }

    /**
     * Bresenham line that stamps a square of side 2 * (thickness / 2) + 1 at each step, so
     * thickness 1 gives 1-pixel dots and 2 or 3 both give 3-pixel squares.
     */
    private void drawThickLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int thickness) {
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int half = thickness / 2;
        while (true) {
            g.fill(x0 - half, y0 - half, x0 + half + 1, y0 + half + 1, color);
            if (x0 == x1 && y0 == y1)
                break;
            // Doubling the error term decides whether to step x, y or both; the loop ends only
            // when the integer steps land exactly on the endpoint.
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    private void drawArc(GuiGraphics g, int cx, int cy, int minR, int maxR,
            double startAngle, double sweep, int segments, int color) {
        drawSmoothArc(g, cx, cy, minR, maxR, startAngle, sweep, segments, color);
    }

    /**
     * Approximates the band between minR and maxR with one axis-aligned rectangle per segment,
     * covering the chord on the middle radius padded by half the band width; angles are in
     * radians. For minR 10 and maxR 16 the chord sits at radius 13, padded by 3.
     */
    private void drawSmoothArc(GuiGraphics g, int cx, int cy, int minR, int maxR,
            double startAngle, double sweep, int segments, int color) {
        // At least one segment, so the division below never divides by zero.
        segments = Math.max(1, segments);
        int radialSpan = Math.max(1, maxR - minR);
        int centerRadius = (minR + maxR) / 2;
        int halfBand = Math.max(1, radialSpan / 2);

        for (int i = 0; i < segments; i++) {
            double a0 = startAngle + (double) i / segments * sweep;
            double a1 = startAngle + (double) (i + 1) / segments * sweep;
            int x0 = cx + (int) (Math.cos(a0) * centerRadius);
            int y0 = cy + (int) (Math.sin(a0) * centerRadius);
            int x1 = cx + (int) (Math.cos(a1) * centerRadius);
            int y1 = cy + (int) (Math.sin(a1) * centerRadius);

            int minX = Math.min(x0, x1) - halfBand;
            int maxX = Math.max(x0, x1) + halfBand + 1;
            int minY = Math.min(y0, y1) - halfBand;
            int maxY = Math.max(y0, y1) + halfBand + 1;
            g.fill(minX, minY, maxX, maxY, color);
        }
    }

    /**
     * Covers the angle range from a0 to a1 with a single padded box.
     */
    private void drawArcSeg(GuiGraphics g, int cx, int cy, int minR, int maxR,
            double a0, double a1, int color) {
        drawSmoothArc(g, cx, cy, minR, maxR, a0, a1 - a0, 1, color);
    }

    /**
     * One-pixel frame drawn inside the w by h rectangle; the right and bottom edges sit at w - 1
     * and h - 1.
     */
    private void border(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    /**
     * Endpoint order does not matter; fill excludes the larger end, so the line stops one pixel
     * short of it.
     */
    private void hline(GuiGraphics g, int x1, int x2, int y, int c) {
        g.fill(Math.min(x1, x2), y, Math.max(x1, x2), y + 1, c);
    }

    private void vline(GuiGraphics g, int x, int y1, int y2, int c) {
        g.fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2), c);
    }

    /**
     * Keeps y between graphTop + 1 and graphTop + graphHeight - 2, one pixel inside the plot on
     * each side.
     */
    private int clampY(int y) {
        return Math.max(graphTop + 1, Math.min(graphTop + graphHeight - 2, y));
    }

    /**
     * Snaps {@code raw} to the nearest 1/2/5/10 * 10^n step; non-positive input yields 1.
     */
    private static float niceNumber(float raw) {
        if (raw <= 0) return 1f;
        // Example: 27 gives exponent 1 and fraction 2.7, which snaps to 2, so 20; 0.08 gives
        // exponent -2 and fraction 8, which snaps to 10, so 0.1.
        float exp = (float) Math.floor(Math.log10(raw));
        float frac = raw / (float) Math.pow(10, exp);
        float nice;
        if (frac <= 1.5f) nice = 1;
        else if (frac <= 3.5f) nice = 2;
        else if (frac <= 7.5f) nice = 5;
        else nice = 10;
        return nice * (float) Math.pow(10, exp);
    }

    /**
     * Removes characters from the end until the text plus ".." fits, always keeping at least one
     * character, so a very small maxW can still yield text wider than maxW.
     */
    private String truncate(String s, int maxW) {
        if (font.width(s) <= maxW)
            return s;
        while (s.length() > 1 && font.width(s + "..") > maxW)
            s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    /**
     * Returns the first channel whose key ends with the suffix in the map's iteration order, or
     * null when none does.
     */
    private StatsDisplayPanelBE.DataChannel findChannelBySuffix(String suffix) {
        for (var e : panel.getAllChannels().entrySet()) {
            if (e.getKey().endsWith(suffix))
                return e.getValue();
        }
        return null;
    }

    private StatsDisplayPanelBE.DataChannel findSiblingAutoChannel(StatsDisplayPanelBE.DataChannel anchor,
            String suffix) {
        if (anchor == null)
            return null;
        // Tries the exact id "src_<sourceId>_auto_<suffix>" first; the fallback search can return
        // a channel from another source.
        String sourceId = StatsDisplaySettings.extractSourceId(anchor.getId());
        StatsDisplayPanelBE.DataChannel exact = panel.getChannel("src_" + sourceId + "_auto_" + suffix);
        if (exact != null)
            return exact;
        return findChannelBySuffix(suffix);
    }

    /**
     * Thresholds use the absolute value, so negatives keep their sign: 1500 gives "1.5k", -2500
     * gives "-2.5k", 250 gives "250", 12.34 gives "12.3" and 3.14159 gives "3.14".
     */
    private String formatCompact(float val) {
        if (Math.abs(val) >= 1_000_000)
            return String.format("%.1fM", val / 1_000_000f);
        if (Math.abs(val) >= 1000)
            return String.format("%.1fk", val / 1000f);
        if (Math.abs(val) >= 100)
            return String.format("%.0f", val);
        if (Math.abs(val) >= 10)
            return String.format("%.1f", val);
        return String.format("%.2f", val);
    }

    private String formatMetricCompact(MetricType type, float val) {
        // A null type is handled as GENERIC; listed types get a compact number with a unit, and
        // all others use the type's own formatter.
        MetricType resolved = type != null ? type : MetricType.GENERIC;
        return switch (resolved) {
            case STRESS_SU -> formatCompact(val) + " SU";
            case FLUID_MB -> formatCompact(val) + " mB";
            case ENERGY_FE -> formatCompact(val) + " FE";
            case ENERGY_FE_PER_TICK -> formatCompact(val) + " FE/t";
            case ITEM_COUNT, ENGINE_COUNT, REDSTONE_POWER -> formatCompact(val);
            default -> resolved.formatValue(val);
        };
    }

    private void updateTrainDashboardSnapshot(TrainMapData mapData) {
        if (mapData == null)
            return;
        if (mapData.getServerTick() == trainDashboardSnapshotTick)
            return;
        trainDashboardSnapshotTick = mapData.getServerTick();
        long now = System.currentTimeMillis();

        Set<String> seenTrainIds = new HashSet<>();
        for (TrainMapData.TrainEntry train : mapData.getTrains()) {
            String idKey = train.id.toString();
            seenTrainIds.add(idKey);

            // The old current position becomes the previous one; a newly seen train gets prev
            // equal to curr, so it starts with no apparent movement.
            float[] prevCur = trainDashboardCurrWorld.get(idKey);
            trainDashboardPrevWorld.put(idKey, prevCur != null
                    ? new float[] { prevCur[0], prevCur[1] }
                    : new float[] { (float) train.x, (float) train.z });

            trainDashboardCurrWorld.put(idKey, new float[] { (float) train.x, (float) train.z });
        }

        // Drops entries for trains absent from this snapshot so both maps only hold trains that
        // are present.
        trainDashboardCurrWorld.keySet().removeIf(id -> !seenTrainIds.contains(id));
        trainDashboardPrevWorld.keySet().removeIf(id -> !seenTrainIds.contains(id));
        trainDashboardLastUpdateMs = now;

        // The dimension is refreshed first so validation filters by the updated choice; the scroll
        // is then clamped against the counts of the full mapData passed in.
        refreshTrainDashboardDimensionSelection(mapData);
        validateTrainDashboardSelection(mapData);
        clampTrainDashboardScroll(mapData);
    }

    /**
     * Keeps the current dimension if it is still listed, otherwise prefers the panel level's
     * dimension, otherwise takes the first listed one.
     */
    private void refreshTrainDashboardDimensionSelection(TrainMapData mapData) {
        trainDashboardDimensions.clear();
        trainDashboardDimensions.addAll(mapData.getDimensions());
        if (trainDashboardDimensions.isEmpty()) {
            trainDashboardActiveDimension = "";
            return;
        }
        if (!trainDashboardActiveDimension.isEmpty() && trainDashboardDimensions.contains(trainDashboardActiveDimension))
            return;

        if (panel.getLevel() != null) {
            String currentDim = panel.getLevel().dimension().location().toString();
            if (trainDashboardDimensions.contains(currentDim)) {
                trainDashboardActiveDimension = currentDim;
                return;
            }
        }

        trainDashboardActiveDimension = trainDashboardDimensions.get(0);
    }

    /**
     * Returns null when the panel has no map data, and the data filtered to the active dimension
     * when one is set.
     */
    private TrainMapData getTrainDashboardVisibleData() {
        TrainMapData mapData = panel.getTrainMapData();
        if (mapData == null)
            return null;
        return trainDashboardActiveDimension.isEmpty() ? mapData
                : mapData.filterByDimension(trainDashboardActiveDimension);
    }

    /**
     * Steps the active dimension by dir and wraps around; an unknown current dimension counts as
     * index 0, so with three dimensions and dir -1 it goes to index (0 - 1 + 3) % 3 = 2. Scrolls
     * and selections reset because they refer to the old dimension.
     */
    private void cycleTrainDashboardDimension(int dir) {
        if (trainDashboardDimensions.size() <= 1)
            return;
        int idx = trainDashboardDimensions.indexOf(trainDashboardActiveDimension);
        if (idx < 0)
            idx = 0;
        idx = (idx + dir + trainDashboardDimensions.size()) % trainDashboardDimensions.size();
        trainDashboardActiveDimension = trainDashboardDimensions.get(idx);
        trainDashboardTrainScroll = 0;
        trainDashboardStationScroll = 0;
        selectedTrainDashboardTrainId = null;
        selectedTrainDashboardStationId = null;
        TrainMapData mapData = getTrainDashboardVisibleData();
        if (mapData != null)
            clampTrainDashboardScroll(mapData);
    }

    /**
     * Clears each selection whose id is absent from the trains or stations of the active
     * dimension.
     */
    private void validateTrainDashboardSelection(TrainMapData mapData) {
        TrainMapData visible = trainDashboardActiveDimension.isEmpty() ? mapData
                : mapData.filterByDimension(trainDashboardActiveDimension);
        if (visible == null) {
            selectedTrainDashboardTrainId = null;
            selectedTrainDashboardStationId = null;
            return;
        }
        if (selectedTrainDashboardTrainId != null) {
            boolean found = false;
            for (TrainMapData.TrainEntry train : visible.getTrains()) {
                if (train.id.equals(selectedTrainDashboardTrainId)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                selectedTrainDashboardTrainId = null;
        }
        if (selectedTrainDashboardStationId != null) {
            boolean found = false;
            for (TrainMapData.StationEntry station : visible.getStations()) {
                if (station.id.equals(selectedTrainDashboardStationId)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                selectedTrainDashboardStationId = null;
        }
    }

    /**
     * The train list gets half of graphHeight minus a 6-pixel gap, at least 88; stations get the
     * rest; each list loses a 22-pixel header. For graphHeight 200 both lists are 97 tall, showing
     * 3 trains at 22 pixels and 3 stations at 20 pixels, so 10 trains allow a scroll of at most 7.
     */
    private void clampTrainDashboardScroll(TrainMapData mapData) {
        if (mapData == null) {
            trainDashboardTrainScroll = 0;
            trainDashboardStationScroll = 0;
            return;
        }

        int availH = graphHeight;
        int trainH = Math.max(88, (availH - 6) / 2);
        int stationH = availH - trainH - 6;
        int innerH = 22;
        int trainCardH = 22;
        int stationCardH = 20;
        int trainVisible = Math.max(1, (trainH - innerH) / trainCardH);
        int stationVisible = Math.max(1, (stationH - innerH) / stationCardH);
        trainDashboardTrainScroll = Math.max(0,
                Math.min(trainDashboardTrainScroll, Math.max(0, mapData.getTrains().size() - trainVisible)));
        trainDashboardStationScroll = Math.max(0,
                Math.min(trainDashboardStationScroll, Math.max(0, mapData.getStations().size() - stationVisible)));
    }

    /**
     * Scrolls by the smallest amount that brings the selected train into view: with 3 visible
     * rows, scroll 0 and the selection at index 5, the scroll becomes 3.
     */
    private void ensureTrainDashboardTrainVisible(List<TrainMapData.TrainEntry> filteredTrains, int visibleRows,
            UUID selectedId) {
        if (selectedId == null || filteredTrains.isEmpty())
            return;
        for (int i = 0; i < filteredTrains.size(); i++) {
            if (!filteredTrains.get(i).id.equals(selectedId))
                continue;
            if (i < trainDashboardTrainScroll)
                trainDashboardTrainScroll = i;
            else if (i >= trainDashboardTrainScroll + visibleRows)
                trainDashboardTrainScroll = Math.max(0, i - visibleRows + 1);
            return;
        }
    }

    /**
     * Same minimal scrolling as for trains, applied to the station list and its scroll offset.
     */
    private void ensureTrainDashboardStationVisible(List<TrainMapData.StationEntry> filteredStations, int visibleRows,
            UUID selectedId) {
        if (selectedId == null || filteredStations.isEmpty())
            return;
        for (int i = 0; i < filteredStations.size(); i++) {
            if (!filteredStations.get(i).id.equals(selectedId))
                continue;
            if (i < trainDashboardStationScroll)
                trainDashboardStationScroll = i;
            else if (i >= trainDashboardStationScroll + visibleRows)
                trainDashboardStationScroll = Math.max(0, i - visibleRows + 1);
            return;
        }
    }

    /**
     * Vanilla dimensions get fixed names; any other id drops its namespace, splits on underscores
     * and capitalises each word, so "example:sky_islands" gives "Sky Islands". A result with no
     * letters falls back to the full id.
     */
    private String shortTrainDashboardDimensionName(String dim) {
        if (dim == null || dim.isEmpty())
            return "All";
        if (dim.equals("minecraft:overworld"))
            return "Overworld";
        if (dim.equals("minecraft:the_nether"))
            return "Nether";
        if (dim.equals("minecraft:the_end"))
            return "The End";

        int colon = dim.indexOf(':');
        // A colon at the very end leaves the whole id as the raw text.
        String raw = colon >= 0 && colon + 1 < dim.length() ? dim.substring(colon + 1) : dim;
        String[] parts = raw.split("_");
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty())
                continue;
            if (out.length() > 0)
                out.append(' ');
            out.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1)
                out.append(p.substring(1));
        }
        return out.length() > 0 ? out.toString() : dim;
    }

    private boolean matchesTrainDashboardFilter(String stationName, String candidateName) {
        return TrainMapData.matchesStationFilter(stationName, candidateName);
    }

    /**
     * Exact name lookup first, then the first key accepted by TrainMapData.matchesStationFilter,
     * in the map's iteration order, with rawName as the filter.
     */
    private TrainMapData.StationEntry findTrainDashboardStation(Map<String, TrainMapData.StationEntry> stationsByName,
            String rawName) {
        if (rawName == null || rawName.isEmpty())
            return null;
        TrainMapData.StationEntry exact = stationsByName.get(rawName);
        if (exact != null)
            return exact;
        for (Map.Entry<String, TrainMapData.StationEntry> entry : stationsByName.entrySet()) {
            if (matchesTrainDashboardFilter(rawName, entry.getKey()))
                return entry.getValue();
        }
        return null;
    }

    /**
     * A route entry may be a UUID string; a parse failure throws IllegalArgumentException, which
     * is caught, and the lookup then falls back to matching by name.
     */
    private TrainMapData.StationEntry findTrainDashboardRouteStation(
            Map<String, TrainMapData.StationEntry> stationsByName,
            Map<UUID, TrainMapData.StationEntry> stationsById,
            String routeName) {
        if (routeName == null || routeName.isEmpty())
            return null;
        try {
            TrainMapData.StationEntry byId = stationsById.get(UUID.fromString(routeName));
            if (byId != null)
                return byId;
        } catch (IllegalArgumentException ignored) {
        }
        return findTrainDashboardStation(stationsByName, routeName);
    }

    /**
     * Resolves the ordered stations a train runs between, in three tiers that each need at least
     * two stations: first the pipe-separated routeKey, then the schedule stop names, and finally a
     * single from/to pair. For example, a routeKey of two parts where only one resolves gives a
     * one-station list, which is cleared before the schedule is tried.
     */
    private List<TrainMapData.StationEntry> resolveTrainDashboardRoute(TrainMapData.TrainEntry train, Map<String, TrainMapData.StationEntry> stationsByName, Map<UUID, TrainMapData.StationEntry> stationsById) {
        List<TrainMapData.StationEntry> route = new ArrayList<>();
        if (train.routeKey != null && !train.routeKey.isEmpty()) {
            String[] parts = train.routeKey.split("\\|");
            for (String part : parts) {
                addTrainDashboardRouteStation(route, findTrainDashboardRouteStation(stationsByName, stationsById, part));
            }
        }
        // A route with fewer than two stations cannot be drawn as a line, so it is discarded and
        // the next source is tried.
        if (route.size() < 2) {
            route.clear();
            for (String stop : train.scheduleStops) {
                addTrainDashboardRouteStation(route, findTrainDashboardStation(stationsByName, stop));
            }
        }
        // Last resort: the segment endpoints, falling back to the previous or current station for
        // the start and to the destination id or name for the end. If both ends are the same
        // station, deduplication leaves one entry.
        if (route.size() < 2) {
            route.clear();
            TrainMapData.StationEntry from = stationsById.get(train.activeSegmentFromId);
            if (from == null) {
                from = stationsById.get(train.previousStationId);
            }
            if (from == null) {
                from = stationsById.get(train.currentStationId);
            }
            TrainMapData.StationEntry to = stationsById.get(train.activeSegmentToId);
            if (to == null) {
                to = stationsById.get(train.destinationStationId);
            }
            if (to == null) {
                to = findTrainDashboardStation(stationsByName, train.nextDestination);
            }
            addTrainDashboardRouteStation(route, from);
            addTrainDashboardRouteStation(route, to);
        }
        return route;
    }

    /**
     * Ignores null lookups and a station equal to the one just added. Only adjacent repeats are
     * dropped, so A, B, A is kept as three entries.
     */
    private void addTrainDashboardRouteStation(List<TrainMapData.StationEntry> route, TrainMapData.StationEntry station) {
        if (station == null) {
            return;
        }
        if (!route.isEmpty() && route.get(route.size() - 1).id.equals(station.id)) {
            return;
        }
        route.add(station);
    }

    /**
     * Linear scan that returns the first station with an exactly matching name; a null or empty
     * name returns null without scanning.
     */
    private UUID findTrainDashboardStationByName(TrainMapData data, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (TrainMapData.StationEntry station : data.getStations()) {
            if (name.equals(station.name)) {
                return station.id;
            }
        }
        return null;
    }

    /**
     * Searches the currently visible data rather than a passed-in map, so it returns null when no
     * data is visible as well as when the id is unknown.
     */
    private TrainMapData.StationEntry findTrainDashboardStationById(UUID id) {
        if (id == null) {
            return null;
        }
        TrainMapData data = getTrainDashboardVisibleData();
        if (data == null) {
            return null;
        }
        for (TrainMapData.StationEntry station : data.getStations()) {
            if (id.equals(station.id)) {
                return station;
            }
        }
        return null;
    }

    /**
     * Blends the two stored snapshots over 100 ms. For example, with previous (0, 0), current (10,
     * 20) and 50 ms elapsed, the factor is 0.5 and the result is (5, 10). Without a current
     * snapshot the train's raw x/z is used. Without a previous one the current position is
     * returned unchanged.
     */
    private float[] getTrainDashboardInterpolatedWorld(TrainMapData.TrainEntry train) {
        String key = train.id.toString();
        float[] current = trainDashboardCurrWorld.get(key);
        if (current == null) {
            return new float[]{(float) train.x, (float) train.z};
        }
        float[] previous = trainDashboardPrevWorld.get(key);
        if (previous == null) {
            return current;
        }
        // The factor is capped at 1, so after 100 ms the train sits on its current position.
        float elapsed = Math.min(1.0f, (System.currentTimeMillis() - trainDashboardLastUpdateMs) / 100.0f);
        return new float[]{previous[0] + (current[0] - previous[0]) * elapsed, previous[1] + (current[1] - previous[1]) * elapsed};
    }

    /**
     * Finds the schedule stop that precedes the train's next destination. A stop matches either
     * through the dashboard filter or when it resolves to a station named exactly like the
     * destination. The first match wins, and an empty schedule, an empty destination or no match
     * returns null.
     */
    private TrainMapData.StationEntry findTrainDashboardPrevStation(TrainMapData.TrainEntry train, Map<String, TrainMapData.StationEntry> stationsByName) {
        if (train.scheduleStops.isEmpty() || train.nextDestination.isEmpty()) {
            return null;
        }
        int destinationIndex = -1;
        for (int i = 0; i < train.scheduleStops.size(); i++) {
            if (matchesTrainDashboardFilter(train.scheduleStops.get(i), train.nextDestination)) {
                destinationIndex = i;
                break;
            }
            TrainMapData.StationEntry entry = findTrainDashboardStation(stationsByName, train.scheduleStops.get(i));
            if (entry != null && train.nextDestination.equals(entry.name)) {
                destinationIndex = i;
                break;
            }
        }
        if (destinationIndex < 0) {
            return null;
        }
        // Wraps around the schedule: with stops [A, B, C] and destination A at index 0, (0 - 1 +
        // 3) % 3 = 2 selects C.
        int prevIndex = (destinationIndex - 1 + train.scheduleStops.size()) % train.scheduleStops.size();
        return findTrainDashboardStation(stationsByName, train.scheduleStops.get(prevIndex));
    }

    /**
     * Progress is the straight-line distance from the start station divided by the segment length,
     * clamped to 0..1; it is not a projection onto the segment. For example, from (0, 0) to (100,
     * 0) with the train at (30, 40) gives 50 / 100 = 0.5. Segments shorter than one block report
     * 0.5.
     */
    private float estimateTrainDashboardProgress(float x, float z, TrainMapData.StationEntry from, TrainMapData.StationEntry to) {
        double length = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z));
        if (length < 1.0) {
            return 0.5f;
        }
        double projected = Math.sqrt((x - from.x) * (x - from.x) + (z - from.z) * (z - from.z));
        return Math.max(0.0f, Math.min(1.0f, (float) (projected / length)));
    }

    /**
     * Splits the graph area into a map on the left and two stacked lists on the right. For
     * example, width 600 gives rightWidth max(170, min(240, 200)) = 200 and mapWidth 600 - 200 - 6
     * = 394. Height 300 gives each list 147 px, with a 6 px gap between them.
     */
    private void renderTrainDashboard(GuiGraphics g, int mx, int my) {
        TrainMapData data = getTrainDashboardVisibleData();
        if (data == null || data.isEmpty()) {
            // The expand button is not drawn in the empty view, so its width is zeroed to match.
            trainExpandBtnW = 0;
            renderTrainDashboardEmpty(g, mx, my);
            return;
        }
        int left = graphLeft;
        int top = graphTop;
        int width = graphWidth;
        int height = graphHeight;
        int canvasMargin = 6;
        int rightWidth = Math.max(170, Math.min(240, width / 3));
        int mapWidth = width - rightWidth - canvasMargin;
        int sideListHeight = Math.max(88, (height - 6) / 2);
        int stationListHeight = height - sideListHeight - canvasMargin;

        int mapLeft = left;
        int mapTop = top;
        int mapInnerWidth = mapWidth;
        int mapInnerHeight = height;

        int sideLeft = left + mapInnerWidth + canvasMargin;
        int sideTop = top;
        int trainListTop = sideTop;
        int stationListTop = trainListTop + sideListHeight + canvasMargin;

        // When two stations share a name, the later one in the list replaces the earlier, so name
        // lookups see only one of them.
        Map<String, TrainMapData.StationEntry> stationsByName = new HashMap<>();
        for (TrainMapData.StationEntry station : data.getStations()) {
            stationsByName.put(station.name, station);
        }

        // Station positions are inset 8 px on each side, 48 px from the top to clear the header
        // and summary, and 26 px from the bottom.
        Map<UUID, float[]> layout = computeTrainDashboardLayout(data, mapLeft + 8, mapTop + 48, mapInnerWidth - 16, mapInnerHeight - 74);
        Map<String, Integer> routeIndexByKey = new LinkedHashMap<>();
        List<List<String>> routeLabels = new ArrayList<>();
        List<Integer> routeColors = new ArrayList<>();
        Map<String, Integer> trainRouteIndex = new HashMap<>();
        Map<String, List<Integer>> routeEdges = new LinkedHashMap<>();
        // Fills the route index, labels, colours, per-train route index and edge map in place. It
        // must run before the map and train list, which read those collections.
        buildTrainDashboardRoutes(data, stationsByName, routeIndexByKey, routeLabels, routeColors, trainRouteIndex, routeEdges);

        g.drawString(font, "\u00a7lTrain Dashboard", left + 4, top + 4, ACCENT);
        renderTrainQualityToggle(g, mx, my, left, top, width);
        renderTrainDashboardDimensionSelector(g, mx, my, left, top, width);
        renderTrainDashboardSummary(g, data, left, top + 18, width);

        renderTrainDashboardMap(g, data, stationsByName, layout, routeColors, trainRouteIndex, routeEdges, mapLeft, mapTop, mapInnerWidth, mapInnerHeight);
        renderTrainDashboardTrainList(g, data, routeLabels, routeColors, trainRouteIndex, sideLeft, trainListTop, rightWidth, sideListHeight, mx, my);
        renderTrainDashboardStationList(g, data, sideLeft, stationListTop, rightWidth, stationListHeight, mx, my);
    }

    /**
     * Placeholder shown when there is no visible data. It still draws the header controls, so
     * their bounds stay current and the dimension can be changed.
     */
    private void renderTrainDashboardEmpty(GuiGraphics g, int mx, int my) {
        int left = graphLeft;
        int top = graphTop;
        int width = graphWidth;
        int height = graphHeight;
        g.drawString(font, "\u00a7lTrain Dashboard", left + 4, top + 4, ACCENT);
        renderTrainQualityToggle(g, mx, my, left, top, width);
        renderTrainDashboardDimensionSelector(g, mx, my, left, top, width);
        g.fill(left + 12, top + 30, left + width - 12, top + height - 12, 0xFF111125);
        drawGUIBorder(g, left + 12, top + 30, width - 24, height - 42, 0xFF2A2A44);
        g.drawCenteredString(font, "No train network data", left + width / 2, top + height / 2 - 16, DIM);
        g.drawCenteredString(font, "Connect a Display Link from a Train Station", left + width / 2, top + height / 2 + 2, 0xFF444466);
        g.drawCenteredString(font, "The dashboard will show map, trains, and stations here", left + width / 2, top + height / 2 + 16, 0xFF555577);
    }

    /**
     * Places the quality button right-aligned, shifted left of the dimension selector when that is
     * shown, but never right of the horizontal centre. For example, left 0, width 400 and button
     * width 64 gives proposedX 332, which is then capped at 200 - 32 = 168.
     */
    private void renderTrainQualityToggle(GuiGraphics g, int mx, int my, int left, int top, int width) {
        StatsDisplaySettings.TrainMapRenderQuality quality = panel.getSettings().getTrainMapRenderQuality();
        String label = "Panel: " + quality.getDisplayName();
        trainQualityBtnW = Math.max(64, font.width(label) + 12);
        trainQualityBtnH = 14;
        int proposedX = left + width - trainQualityBtnW - 4;
        if (trainDashboardDimensions.size() > 1) {
            String dimension = shortTrainDashboardDimensionName(trainDashboardActiveDimension);
            int dimensionWidth = font.width(dimension) + 18;
            // Reserves the selector's full width (two 14 px arrows, the label and a 6 px gap),
            // plus the button and an 8 px margin.
            int reservedRight = 28 + dimensionWidth + 6 + trainQualityBtnW + 8;
            proposedX = Math.min(proposedX, left + width - reservedRight);
        }
        // Keeps the button clear of the title at the left; if it cannot fit to the right of this
        // point, it is hidden instead of overlapping.
        int minX = left + 88;
        if (proposedX < minX) {
            trainQualityBtnX = -10000;
            trainQualityBtnY = -10000;
            trainQualityBtnW = 0;
            trainQualityBtnH = 0;
            return;
        }
        trainQualityBtnX = Math.max(minX, Math.min(proposedX, left + width / 2 - trainQualityBtnW / 2));
        trainQualityBtnY = top + 2;
        boolean hovered = mx >= trainQualityBtnX && mx < trainQualityBtnX + trainQualityBtnW
                && my >= trainQualityBtnY && my < trainQualityBtnY + trainQualityBtnH;
        g.fill(trainQualityBtnX, trainQualityBtnY, trainQualityBtnX + trainQualityBtnW, trainQualityBtnY + trainQualityBtnH,
                hovered ? 0xCC444488 : 0xCC222244);
        drawGUIBorder(g, trainQualityBtnX, trainQualityBtnY, trainQualityBtnW, trainQualityBtnH,
                quality == StatsDisplaySettings.TrainMapRenderQuality.HIGH ? ACCENT : 0xFF334466);
        g.drawCenteredString(font, label, trainQualityBtnX + trainQualityBtnW / 2, trainQualityBtnY + 3,
                quality == StatsDisplaySettings.TrainMapRenderQuality.HIGH ? TEXT : DIM);
    }

    /**
     * Draws a right-aligned previous-arrow, label, next-arrow group. The next arrow starts at
     * left0 + 14 + 6 + labelWidth, so it ends exactly at left0 + selectorWidth.
     */
    private void renderTrainDashboardDimensionSelector(GuiGraphics g, int mx, int my, int left, int top, int width) {
        if (trainDashboardDimensions.size() <= 1) {
            trainDashboardDimPrevW = 0;
            trainDashboardDimNextW = 0;
            return;
        }
        String label = shortTrainDashboardDimensionName(trainDashboardActiveDimension);
        int labelWidth = font.width(label) + 18;
        int selectorWidth = 28 + labelWidth + 6;
        int left0 = left + width - selectorWidth - 4;
        int y = top + 2;
        trainDashboardDimPrevX = left0;
        trainDashboardDimPrevY = y;
        trainDashboardDimPrevW = 14;
        trainDashboardDimPrevH = 14;
        trainDashboardDimNextX = left0 + 14 + 6 + labelWidth;
        trainDashboardDimNextY = y;
        trainDashboardDimNextW = 14;
        trainDashboardDimNextH = 14;
        boolean prevHovered = mx >= trainDashboardDimPrevX && mx < trainDashboardDimPrevX + trainDashboardDimPrevW
                && my >= trainDashboardDimPrevY && my < trainDashboardDimPrevY + trainDashboardDimPrevH;
        boolean nextHovered = mx >= trainDashboardDimNextX && mx < trainDashboardDimNextX + trainDashboardDimNextW
                && my >= trainDashboardDimNextY && my < trainDashboardDimNextY + trainDashboardDimNextH;
        int labelLeft = trainDashboardDimPrevX + trainDashboardDimPrevW + 6;
        g.fill(labelLeft, y, labelLeft + labelWidth, y + 14, 0x88101020);
        drawGUIBorder(g, labelLeft, y, labelWidth, 14, 0xFF334466);
        g.fill(trainDashboardDimPrevX, y, trainDashboardDimPrevX + trainDashboardDimPrevW, y + 14, prevHovered ? 0xCC444488 : 0xCC222244);
        g.fill(trainDashboardDimNextX, y, trainDashboardDimNextX + trainDashboardDimNextW, y + 14, nextHovered ? 0xCC444488 : 0xCC222244);
        drawGUIBorder(g, trainDashboardDimPrevX, y, trainDashboardDimPrevW, 14, 0xFF334466);
        drawGUIBorder(g, trainDashboardDimNextX, y, trainDashboardDimNextW, 14, 0xFF334466);
        g.drawCenteredString(font, "<", trainDashboardDimPrevX + trainDashboardDimPrevW / 2, y + 3, 0xFFCCCCDD);
        g.drawCenteredString(font, ">", trainDashboardDimNextX + trainDashboardDimNextW / 2, y + 3, 0xFFCCCCDD);
        g.drawCenteredString(font, label, labelLeft + labelWidth / 2, y + 3, ACCENT);
    }

    /**
     * A train counts as moving only above 0.01 speed and when neither waiting for a signal nor
     * stopped. Docked means it has a current station name, so a docked train may also be counted
     * as waiting. The signal count is appended only when it is non-zero.
     */
    private void renderTrainDashboardSummary(GuiGraphics g, TrainMapData data, int left, int top, int width) {
        long moving = data.getTrains().stream().filter(e -> e.speed > 0.01f && !e.waitingForSignal && !e.stopped).count();
        long waiting = data.getTrains().stream().filter(e -> e.waitingForSignal).count();
        long docked = data.getTrains().stream().filter(e -> !e.currentStationName.isEmpty()).count();
        String summary = String.format("\u00a77Stations: \u00a7f%d  \u00a77Trains: \u00a7f%d  \u00a77Moving: \u00a7a%d  \u00a77Docked: \u00a7f%d%s",
                data.getStations().size(), data.getTrains().size(), moving, docked,
                waiting > 0 ? "  \u00a76Signal: " + waiting : "");
        g.drawString(font, summary, left + 4, top, TEXT);
    }

    /**
     * Maps station world X/Z linearly into the given rectangle, with world Z growing downward on
     * screen. Each span is at least 100 blocks and padded by 10% per side. For example, stations
     * at x 0..50 give span 100, so the map covers -10..60, and x = 0 lands at 10/70 of the width.
     */
    private Map<UUID, float[]> computeTrainDashboardLayout(TrainMapData data, int left, int top, int width, int height) {
        Map<UUID, float[]> result = new LinkedHashMap<>();
        List<TrainMapData.StationEntry> stations = data.getStations();
        if (stations.isEmpty()) {
            return result;
        }
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (TrainMapData.StationEntry station : stations) {
            minX = Math.min(minX, station.x);
            maxX = Math.max(maxX, station.x);
            minZ = Math.min(minZ, station.z);
            maxZ = Math.max(maxZ, station.z);
        }
        double spanX = Math.max(100.0, maxX - minX);
        double spanZ = Math.max(100.0, maxZ - minZ);
        double paddingX = spanX * 0.1;
        double paddingZ = spanZ * 0.1;
        double mapMinX = minX - paddingX;
        double mapMaxX = maxX + paddingX;
        double mapMinZ = minZ - paddingZ;
        double mapMaxZ = maxZ + paddingZ;

        Map<UUID, int[]> pixels = new LinkedHashMap<>();
        for (TrainMapData.StationEntry station : stations) {
            int sx = left + (int) ((station.x - mapMinX) / Math.max(1.0, mapMaxX - mapMinX) * Math.max(1, width));
            int sy = top + (int) ((station.z - mapMinZ) / Math.max(1.0, mapMaxZ - mapMinZ) * Math.max(1, height));
            pixels.put(station.id, new int[]{sx, sy});
        }

        // Push overlapping stations apart for a bounded number of passes
        for (int iter = 0; iter < 24; iter++) {
            boolean moved = false;
            for (int i = 0; i < stations.size(); i++) {
                for (int j = i + 1; j < stations.size(); j++) {
                    int[] a = pixels.get(stations.get(i).id);
                    int[] b = pixels.get(stations.get(j).id);
                    int dx = b[0] - a[0];
                    int dy = b[1] - a[1];
                    int distance = (int) Math.sqrt(dx * dx + dy * dy);
                    int minDistance = 16;
                    if (distance < minDistance && distance > 0) {
                        int push = (minDistance - distance) / 2 + 1;
                        // On an axis where the two points are aligned, a is still moved negative
                        // and b positive, so the separation becomes diagonal.
                        int px = dx == 0 ? push : push * Integer.signum(dx);
                        int py = dy == 0 ? push : push * Integer.signum(dy);
                        a[0] -= px;
                        a[1] -= py;
                        b[0] += px;
                        b[1] += py;
                        moved = true;
                    }
                }
            }
            if (!moved) {
                break;
            }
        }

        // Clamps every station to 4 px inside the rectangle; clamping can move pushed-apart
        // stations back toward each other near the edges.
        for (TrainMapData.StationEntry station : stations) {
            int[] point = pixels.get(station.id);
            point[0] = Math.max(left + 4, Math.min(left + width - 4, point[0]));
            point[1] = Math.max(top + 4, Math.min(top + height - 4, point[1]));
            result.put(station.id, new float[]{point[0], point[1]});
        }
        return result;
    }

    /**
     * Assigns each train a route index. Trains with no drawable route and no schedule are skipped.
     * Trains with the same key share an index, and only the first train of a route supplies its
     * labels, colour and edges.
     */
    private void buildTrainDashboardRoutes(TrainMapData data, Map<String, TrainMapData.StationEntry> stationsByName, Map<String, Integer> routeIndexByKey, List<List<String>> routeLabels, List<Integer> routeColors, Map<String, Integer> trainRouteIndex, Map<String, List<Integer>> routeEdges) {
        Map<UUID, TrainMapData.StationEntry> stationsById = new HashMap<>();
        for (TrainMapData.StationEntry station : data.getStations()) {
            stationsById.put(station.id, station);
        }
        for (TrainMapData.TrainEntry train : data.getTrains()) {
            List<TrainMapData.StationEntry> route = resolveTrainDashboardRoute(train, stationsByName, stationsById);
            if (route.size() < 2 && train.scheduleStops.isEmpty()) {
                continue;
            }
            // Key precedence: the train's own routeKey, then the resolved station ids, then the
            // raw schedule stop names joined with pipes.
            String routeKey = train.routeKey != null && !train.routeKey.isEmpty() ? train.routeKey : route.size() >= 2 ? trainDashboardRouteKey(route) : String.join("|", train.scheduleStops);
            Integer routeIndex = routeIndexByKey.get(routeKey);
            if (routeIndex == null) {
                routeIndex = routeLabels.size();
                routeLabels.add(trainDashboardRouteLabels(route, train.scheduleStops));
                // Colours come from the palette in the order routes are first seen.
                routeColors.add(TRAIN_ROUTE_PALETTE[routeIndex % TRAIN_ROUTE_PALETTE.length]);
                routeIndexByKey.put(routeKey, routeIndex);
                if (route.size() >= 2) {
                    addTrainDashboardRouteEdges(routeEdges, route, routeIndex);
                }
            }
            trainRouteIndex.put(train.id.toString(), routeIndex);
        }
    }

    /**
     * Builds the key from station UUIDs, joined with pipes in route order, so the same stations in
     * a different order form a different route.
     */
    private String trainDashboardRouteKey(List<TrainMapData.StationEntry> route) {
        List<String> ids = new ArrayList<>();
        for (TrainMapData.StationEntry station : route) {
            ids.add(station.id.toString());
        }
        return String.join("|", ids);
    }

    /**
     * Fallback stop names are used only when nothing resolved. A one-station route is labelled
     * with that single station's name, even if the schedule lists more stops.
     */
    private List<String> trainDashboardRouteLabels(List<TrainMapData.StationEntry> route, List<String> fallbackStops) {
        if (route.isEmpty()) {
            return new ArrayList<>(fallbackStops);
        }
        List<String> labels = new ArrayList<>();
        for (TrainMapData.StationEntry station : route) {
            labels.add(station.name);
        }
        return labels;
    }

    /**
     * Treats each route as a loop: it adds consecutive pairs plus a closing edge from last to
     * first. A, B, C gives A-B, B-C and C-A. For A, B the closing edge shares the A-B key, so no
     * duplicate is recorded.
     */
    private void addTrainDashboardRouteEdges(Map<String, List<Integer>> routeEdges, List<TrainMapData.StationEntry> route, int routeIndex) {
        TrainMapData.StationEntry previous = null;
        for (TrainMapData.StationEntry station : route) {
            if (previous != null && !previous.id.equals(station.id)) {
                addTrainDashboardEdge(routeEdges, previous.id, station.id, routeIndex);
            }
            previous = station;
        }
        if (route.size() >= 2) {
            TrainMapData.StationEntry first = route.get(0);
            TrainMapData.StationEntry last = route.get(route.size() - 1);
            if (!first.id.equals(last.id)) {
                addTrainDashboardEdge(routeEdges, last.id, first.id, routeIndex);
            }
        }
    }

    private void addTrainDashboardEdge(Map<String, List<Integer>> routeEdges, UUID a, UUID b, int routeIndex) {
        // Orders the two UUIDs with compareTo, so the edge key is the same in either direction.
        String key = a.compareTo(b) <= 0 ? a.toString() + ":" + b.toString() : b.toString() + ":" + a.toString();
        List<Integer> indices = routeEdges.computeIfAbsent(key, k -> new ArrayList<>());
        // Each route index is listed once per edge, so an edge that several routes share holds
        // each of their indices once.
        if (!indices.contains(routeIndex)) {
            indices.add(routeIndex);
        }
    }

    // =========================================================================
    //  Train Dashboard
    // =========================================================================

    /**
     * Handle scroll on train dashboard panel.
     */
    private boolean handleTrainDashboardScroll(double x, double y, double delta) {
        // The data may be null, and each limit below checks for that. Clamping first means the
        // wheel step is applied to an offset that is already in range.
        TrainMapData map = getTrainDashboardVisibleData();
        clampTrainDashboardScroll(map);

        int gx = graphLeft;
        int gy = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        // The right column is a third of the width, clamped to 170..240 px. For example gw=600
        // gives 200, gw=900 gives 240 and gw=300 gives 170. The +6/-6 cancel out, so rightX is
        // gx+gw-rightW.
        int rightW = Math.max(170, Math.min(240, gw / 3));
        int rightX = gx + (gw - rightW - 6) + 6;
        // Top panel height is half the height after a 6 px gap, with a minimum of 88. For example
        // gh=206 gives topH=100, bottomY=gy+106 and bottomH=100.
        int topH = Math.max(88, (gh - 6) / 2);
        int bottomY = gy + topH + 6;
        int bottomH = gh - topH - 6;

        // The hit area is the whole top panel, header included. With topH=100, visibleRows is
        // (100-22)/22=3, so 10 trains allow a scroll of up to 7. A positive delta moves the list
        // up, and the (int) cast turns a fractional delta such as 0.5 into no movement.
        if (x >= rightX && x < rightX + rightW && y >= gy && y < gy + topH) {
            int rowH = 22;
            int visibleRows = Math.max(1, (topH - 22) / rowH);
            int maxScroll = map == null ? 0 : Math.max(0, map.getTrains().size() - visibleRows);
            trainDashboardTrainScroll = Math.max(0,
                    Math.min(trainDashboardTrainScroll - (int) delta, maxScroll));
            return true;
        }

        // Same rule for the station panel, with 20 px rows. For example bottomH=100 gives 3
        // visible rows.
        if (x >= rightX && x < rightX + rightW && y >= bottomY && y < bottomY + bottomH) {
            int rowH = 20;
            int visibleRows = Math.max(1, (bottomH - 22) / rowH);
            int maxScroll = map == null ? 0 : Math.max(0, map.getStations().size() - visibleRows);
            trainDashboardStationScroll = Math.max(0,
                    Math.min(trainDashboardStationScroll - (int) delta, maxScroll));
            return true;
        }

        // Returning false means the wheel was outside both lists, so the event is left for other
        // handling.
        return false;
    }

    /**
     * Handle click on train dashboard.
     */
    private boolean handleTrainDashboardClick(double x, double y) {
        TrainMapData map = getTrainDashboardVisibleData();
        // With no trains or stations there is nothing to hit, so the click is not consumed.
        if (map == null || map.isEmpty()) return false;
        clampTrainDashboardScroll(map);

        int gx = graphLeft;
        int gy = graphTop;
        int gw = graphWidth;
        int gh = graphHeight;

        int rightW = Math.max(170, Math.min(240, gw / 3));
        int mapW = gw - rightW - 6;
        int rightX = gx + mapW + 6;
        int topH = Math.max(88, (gh - 6) / 2);
        int bottomY = gy + topH + 6;
        int bottomH = gh - topH - 6;

        // This sort must match renderTrainDashboardTrainList, or a clicked row would select a
        // different train than the one drawn there. Trains waiting for a signal come first, then
        // stopped trains, then moving ones, each group ordered by lower-cased name.
        List<TrainMapData.TrainEntry> sortedTrains = new ArrayList<>(map.getTrains());
        sortedTrains.sort(java.util.Comparator
                .comparing((TrainMapData.TrainEntry t) ->
                        t.waitingForSignal ? 0 : t.stopped ? 1 : 2)
                .thenComparing(t -> t.name.toLowerCase()));
        // Rows start 18 px below the panel top, under the header, and only whole visible rows take
        // clicks. For example a click at trainListY+50 is row 50/22=2, plus the scroll offset.
        int trainListY = gy + 18;
        int trainRowH = 22;
        int trainRows = Math.max(1, (topH - 22) / trainRowH);
        if (x >= rightX && x < rightX + rightW
                && y >= trainListY && y < trainListY + trainRows * trainRowH) {
            int row = (int) ((y - trainListY) / trainRowH) + trainDashboardTrainScroll;
            if (row >= 0 && row < sortedTrains.size()) {
                TrainMapData.TrainEntry train = sortedTrains.get(row);
                selectedTrainDashboardTrainId = train.id;
                // The station is found by id first and by name as a fallback. It may still end up
                // null, which leaves no station selected.
                selectedTrainDashboardStationId = train.currentStationId != null
                        ? train.currentStationId
                        : findTrainDashboardStationByName(map, train.currentStationName);
                ensureTrainDashboardTrainVisible(sortedTrains, trainRows, train.id);
                return true;
            }
        }

        // Same order as renderTrainDashboardStationList: assembling stations first, then by
        // lower-cased name.
        List<TrainMapData.StationEntry> sortedStations = new ArrayList<>(map.getStations());
        sortedStations.sort(java.util.Comparator
                .comparing((TrainMapData.StationEntry s) -> s.assembling ? 0 : 1)
                .thenComparing(s -> s.name.toLowerCase()));
        int stationListY = bottomY + 18;
        int stationRowH = 20;
        int stationRows = Math.max(1, (bottomH - 22) / stationRowH);
        if (x >= rightX && x < rightX + rightW
                && y >= stationListY && y < stationListY + stationRows * stationRowH) {
            int row = (int) ((y - stationListY) / stationRowH) + trainDashboardStationScroll;
            if (row >= 0 && row < sortedStations.size()) {
                TrainMapData.StationEntry station = sortedStations.get(row);
                selectedTrainDashboardStationId = station.id;
                selectedTrainDashboardTrainId = null;
                ensureTrainDashboardStationVisible(sortedStations, stationRows, station.id);
                return true;
            }
        }

        // When two stations share a name, the later one in the data replaces the earlier one in
        // this map.
        Map<String, TrainMapData.StationEntry> stationsByName = new HashMap<>();
        for (TrainMapData.StationEntry station : map.getStations()) {
            stationsByName.put(station.name, station);
        }
        // Marker positions come from this layout. The inner rectangle passed here has to match the
        // one used when the map is drawn, or hit targets drift away from the drawn markers.
        Map<UUID, float[]> layout = computeTrainDashboardLayout(map,
                gx + 8, gy + 48, mapW - 16, gh - 74);

        // Stations are tested before trains, with radius 8 against 7. A stopped train is drawn
        // exactly on its station, so clicking it on the map selects the station, and the train can
        // only be picked from the list.
        for (TrainMapData.StationEntry station : map.getStations()) {
            float[] pos = layout.get(station.id);
            if (pos != null && Math.sqrt((x - pos[0]) * (x - pos[0]) + (y - pos[1]) * (y - pos[1])) <= 8) {
                selectedTrainDashboardStationId = station.id;
                selectedTrainDashboardTrainId = null;
                ensureTrainDashboardStationVisible(sortedStations, stationRows, station.id);
                return true;
            }
        }

        for (TrainMapData.TrainEntry train : map.getTrains()) {
            int[] pos = getTrainDashboardTrainPixel(train, stationsByName, layout);
            if (pos != null && Math.sqrt((x - pos[0]) * (x - pos[0]) + (y - pos[1]) * (y - pos[1])) <= 7) {
                selectedTrainDashboardTrainId = train.id;
                selectedTrainDashboardStationId = train.currentStationId != null
                        ? train.currentStationId
                        : findTrainDashboardStationByName(map, train.currentStationName);
                ensureTrainDashboardTrainVisible(sortedTrains, trainRows, train.id);
                if (selectedTrainDashboardStationId != null) {
                    ensureTrainDashboardStationVisible(sortedStations, stationRows, selectedTrainDashboardStationId);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Screen position of a train on the dashboard map: at its station when stopped,
     * otherwise interpolated between the segment's stations.
     */
    private int[] getTrainDashboardTrainPixel(TrainMapData.TrainEntry train,
                                              Map<String, TrainMapData.StationEntry> stationsByName,
                                              Map<UUID, float[]> layout) {
        // The target station is chosen in this order: the active segment's end, then the
        // destination id, then a lookup by the next destination's name.
        TrainMapData.StationEntry toStation = findTrainDashboardStationById(train.activeSegmentToId);
        if (toStation == null) {
            toStation = findTrainDashboardStationById(train.destinationStationId);
        }
        if (toStation == null) {
            toStation = findTrainDashboardStation(stationsByName, train.nextDestination);
        }

        // A stopped train is drawn on its current station. That station is found by id, then by
        // name; an empty name or a failed lookup falls back to the target station. If none is
        // found the train is not drawn.
        if (train.stopped) {
            TrainMapData.StationEntry stopStation = findTrainDashboardStationById(train.currentStationId);
            if (stopStation == null) {
                stopStation = train.currentStationName.isEmpty()
                        ? toStation : stationsByName.get(train.currentStationName);
            }
            if (stopStation == null) {
                stopStation = toStation;
            }
            if (stopStation == null) return null;
            float[] pos = layout.get(stopStation.id);
            return pos == null ? null : new int[]{(int) pos[0], (int) pos[1]};
        }

        // The source station is chosen in this order: the active segment's start, then the
        // previous station id, then a lookup from findTrainDashboardPrevStation.
        TrainMapData.StationEntry fromStation = findTrainDashboardStationById(train.activeSegmentFromId);
        if (fromStation == null) {
            fromStation = findTrainDashboardStationById(train.previousStationId);
        }
        if (fromStation == null) {
            fromStation = findTrainDashboardPrevStation(train, stationsByName);
        }

        // The position is interpolated only between two different stations. For example from
        // (100,50), to (200,50) and progress 0.25 give (125,50). Progress is not clamped here.
        if (fromStation != null && toStation != null && !fromStation.id.equals(toStation.id)) {
            float[] from = layout.get(fromStation.id);
            float[] to = layout.get(toStation.id);
            if (from == null || to == null) return null;

            float progress;
            // The stored segment progress is used only when both segment ends are known. Otherwise
            // progress is estimated from the interpolated world position, or set to 0, which
            // places the train on the source station.
            if (train.activeSegmentFromId != null && train.activeSegmentToId != null) {
                progress = train.segmentProgress;
            } else if (train.positionValid) {
                float[] world = getTrainDashboardInterpolatedWorld(train);
                progress = estimateTrainDashboardProgress(world[0], world[1], fromStation, toStation);
            } else {
                progress = 0f;
            }
            return new int[]{
                    (int) (from[0] + (to[0] - from[0]) * progress),
                    (int) (from[1] + (to[1] - from[1]) * progress)
            };
        }

        // With only a target known, the train is drawn on that station's marker.
        if (toStation != null) {
            float[] pos = layout.get(toStation.id);
            return pos == null ? null : new int[]{(int) pos[0], (int) pos[1]};
        }

        return null;
    }

    private void renderTrainDashboardMap(GuiGraphics gfx, TrainMapData map,
                                         Map<String, TrainMapData.StationEntry> stationsByName,
                                         Map<UUID, float[]> layout,
                                         List<Integer> colors, Map<String, Integer> trainColorIndexes,
                                         Map<String, List<Integer>> edgeTrainIndexes,
                                         int mapX, int mapY, int mapW, int mapH) {
        // Drawing order matters: the frame, then edges, stations and trains, so train dots always
        // sit on top of the lines and station squares.
        gfx.fill(mapX, mapY + 28, mapX + mapW, mapY + mapH, 0xFF0D0D20);
        drawGUIBorder(gfx, mapX, mapY + 28, mapW, mapH - 28, 0xFF2A2A44);
        gfx.drawString(font, "\u00a77Map", mapX + 6, mapY + 32, DIM);

        // Edge keys are "fromId:toId"; parallel trains on one edge are offset sideways
        for (var entry : edgeTrainIndexes.entrySet()) {
            // The key is split on ':'. UUID strings contain only hyphens, so a well-formed key
            // yields exactly two parts. A malformed key is logged and skipped on every frame it
            // appears.
            String[] parts = entry.getKey().split(":");
            if (parts.length != 2) continue;
            UUID a;
            UUID b;
            try {
                a = UUID.fromString(parts[0]);
                b = UUID.fromString(parts[1]);
            } catch (IllegalArgumentException e) {
                CreateStats.LOGGER.warn("Skipping malformed train dashboard edge '{}'", entry.getKey());
                continue;
            }
            float[] pa = layout.get(a);
            float[] pb = layout.get(b);
            if (pa == null || pb == null) continue;

            List<Integer> trainIndices = entry.getValue();
            float dx = pb[0] - pa[0];
            float dy = pb[1] - pa[1];
            // Ends less than a pixel apart have no usable direction, and dividing by len would
            // blow up the normal, so the edge is skipped.
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1) continue;
            // (nx, ny) is the unit vector perpendicular to the edge, used to push parallel train
            // lines apart.
            float nx = -dy / len;
            float ny = dx / len;

            // When a train is selected, every other train's line is redrawn with its alpha forced
            // to 0x44, and the selected line is drawn 3 px thick instead of 2.
            int selectedIdx = selectedTrainDashboardTrainId == null
                    ? -1
                    : trainColorIndexes.getOrDefault(selectedTrainDashboardTrainId.toString(), -1);
            for (int i = 0; i < trainIndices.size(); i++) {
                int trainIdx = trainIndices.get(i);
                int color = colors.get(trainIdx);
                if (selectedIdx >= 0 && trainIdx != selectedIdx) {
                    color = (color & 0x00FFFFFF) | 0x44000000;
                }
                // The lines are centred around the edge in 3.5 px steps. Three trains get offsets
                // -3.5, 0 and 3.5; two get -1.75 and 1.75.
                float offset = (i - (trainIndices.size() - 1) / 2.0f) * 3.5f;
                int ox = (int) (nx * offset);
                int oy = (int) (ny * offset);
                drawThickLine(gfx,
                        (int) pa[0] + ox, (int) pa[1] + oy,
                        (int) pb[0] + ox, (int) pb[1] + oy,
                        color, selectedIdx == trainIdx ? 3 : 2);
            }
        }

        for (TrainMapData.StationEntry station : map.getStations()) {
            float[] pos = layout.get(station.id);
            if (pos == null) continue;
            // Assembling stations are yellow and others pale. The selected station uses ACCENT and
            // gets a faint 15x15 halo behind its 7x7 square.
            int color = station.assembling ? 0xFFFFCC44 : 0xFFDDEEFF;
            if (station.id.equals(selectedTrainDashboardStationId)) {
                color = ACCENT;
                gfx.fill((int) pos[0] - 7, (int) pos[1] - 7,
                        (int) pos[0] + 8, (int) pos[1] + 8,
                        (color & 0x00FFFFFF) | 0x22000000);
            }
            gfx.fill((int) pos[0] - 3, (int) pos[1] - 3,
                    (int) pos[0] + 4, (int) pos[1] + 4, color);
            gfx.drawString(font, truncate(station.name, 70), (int) pos[0] + 6, (int) pos[1] - 4,
                    station.id.equals(selectedTrainDashboardStationId) ? TEXT : DIM);
        }

        for (TrainMapData.TrainEntry train : map.getTrains()) {
            int[] pt = getTrainDashboardTrainPixel(train, stationsByName, layout);
            if (pt == null) continue;
            // The line colour comes from the train's colour index modulo the palette size, with a
            // missing index treated as 0. A signal wait or a stop then overrides it, so status
            // colour wins over line colour.
            int color = colors.isEmpty() ? ACCENT
                    : colors.get(trainColorIndexes.getOrDefault(train.id.toString(), 0) % colors.size());
            if (train.waitingForSignal) color = 0xFFFFCC22;
            else if (train.stopped) color = 0xFFFF6644;
            if (train.id.equals(selectedTrainDashboardTrainId)) {
                gfx.fill(pt[0] - 7, pt[1] - 7, pt[0] + 8, pt[1] + 8,
                        (color & 0x00FFFFFF) | 0x22000000);
            }
            gfx.fill(pt[0] - 2, pt[1] - 2, pt[0] + 3, pt[1] + 3, color);
        }

        // "Expand Map" button at the bottom of the map area
        String expandLabel = "[ Open full train map ]";
        // The label's bounds are recorded as it is drawn, 12 px above the map's bottom edge and 10
        // px high, so they follow any change in map size.
        int expandW = font.width(expandLabel);
        trainExpandBtnX = mapX + mapW / 2 - expandW / 2;
        trainExpandBtnY = mapY + mapH - 12;
        trainExpandBtnW = expandW;
        trainExpandBtnH = 10;
        gfx.drawCenteredString(font, "\u00A7e\u00A7n" + expandLabel,
                mapX + mapW / 2, trainExpandBtnY, 0xFFFFCC00);
    }

    /**
     * Render trains list (right panel top half).
     */
    private void renderTrainDashboardTrainList(GuiGraphics gfx, TrainMapData map,
                                               List<List<String>> mapped, List<Integer> colors,
                                               Map<String, Integer> trainColorIndexes,
                                               int x, int y, int w, int h, int mouseX, int mouseY) {
        gfx.fill(x, y, x + w, y + h, 0xFF111125);
        drawGUIBorder(gfx, x, y, w, h, 0xFF2A2A44);
        gfx.drawString(font, "\u00a77Trains", x + 6, y + 4, ACCENT);

        // Sorted exactly as in the click handler, so the rows drawn line up with the rows clicked.
        List<TrainMapData.TrainEntry> trains = new ArrayList<>(map.getTrains());
        trains.sort(java.util.Comparator
                .comparing((TrainMapData.TrainEntry t) ->
                        t.waitingForSignal ? 0 : t.stopped ? 1 : 2)
                .thenComparing(t -> t.name.toLowerCase()));

        int listY = y + 18;
        int rowH = 22;
        int visibleRows = Math.max(1, (h - 22) / rowH);
        int maxScroll = Math.max(0, trains.size() - visibleRows);
        // The selected train is brought into view first, then the offset is clamped. This keeps
        // the result in range even if the list has shrunk since the last frame.
        ensureTrainDashboardTrainVisible(trains, visibleRows, selectedTrainDashboardTrainId);
        trainDashboardTrainScroll = Math.max(0, Math.min(trainDashboardTrainScroll, maxScroll));

        for (int row = 0; row < visibleRows && row + trainDashboardTrainScroll < trains.size(); row++) {
            TrainMapData.TrainEntry train = trains.get(row + trainDashboardTrainScroll);
            int rowTop = listY + row * rowH;
            boolean selected = train.id.equals(selectedTrainDashboardTrainId);
            boolean hovered = mouseX >= x + 1 && mouseX < x + w - 1
                    && mouseY >= rowTop && mouseY < rowTop + rowH;
            int rowBg = selected ? 0xFF263F26
                    : hovered ? 0xFF1B1B73 : 0xFF161616;
            gfx.fill(x + 1, rowTop, x + w - 1, rowTop + rowH - 1, rowBg);
            // A train missing from the colour map, or with an index past the palette, gets an
            // ACCENT stripe.
            int idx = trainColorIndexes.getOrDefault(train.id.toString(), -1);
            gfx.fill(x + 3, rowTop + 3, x + 6, rowTop + rowH - 4,
                    idx >= 0 && idx < colors.size() ? colors.get(idx) : ACCENT);

            // Ticks are divided by 20 to get whole seconds, so 130 ticks shows as "Signal 6s".
            // Speed is treated as blocks per tick, so 0.4 shows as 8.0 m/s.
            String title = train.waitingForSignal ? "Signal " + Math.max(0L, train.ticksWaitingForSignal / 20L) + "s"
                    : train.stopped
                    ? (!train.currentStationName.isEmpty()
                    ? "Stopped @ " + train.currentStationName : "Stopped")
                    : "Moving";
            String sub = title + " | " + String.format("%.1f m/s", Math.abs(train.speed) * 20.0F)
                    + (train.nextDestination.isEmpty() ? "" : " | " + train.nextDestination);
            gfx.drawString(font, truncate(train.name, w - 18), x + 10, rowTop + 3,
                    selected ? TEXT : 0xFFDDDDFF);
            gfx.drawString(font, truncate(sub, w - 18), x + 10, rowTop + 12,
                    selected ? ACCENT : DIM);
        }

        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(gfx, x + w - 4, listY, 3,
                    h - 22, visibleRows, trains.size(), trainDashboardTrainScroll);
        }
    }

    /**
     * Render stations list (right panel bottom half).
     */
    private void renderTrainDashboardStationList(GuiGraphics gfx, TrainMapData map,
                                                 int x, int y, int w, int h, int mouseX, int mouseY) {
        gfx.fill(x, y, x + w, y + h, 0xFF111125);
        drawGUIBorder(gfx, x, y, w, h, 0xFF2A2A44);
        gfx.drawString(font, "\u00a77Stations", x + 6, y + 4, ACCENT);

        // Docked and incoming counts are keyed by station name, so stations with the same name
        // show the same counts.
        Map<String, Integer> docked = new HashMap<>();
        Map<String, Integer> incoming = new HashMap<>();
        for (TrainMapData.TrainEntry train : map.getTrains()) {
            if (!train.currentStationName.isEmpty()) {
                docked.merge(train.currentStationName, 1, Integer::sum);
            }
            if (!train.nextDestination.isEmpty()) {
                incoming.merge(train.nextDestination, 1, Integer::sum);
            }
        }

        List<TrainMapData.StationEntry> stations = new ArrayList<>(map.getStations());
        stations.sort(java.util.Comparator
                .comparing((TrainMapData.StationEntry s) -> s.assembling ? 0 : 1)
                .thenComparing(s -> s.name.toLowerCase()));

        int listY = y + 18;
        int rowH = 20;
        int visibleRows = Math.max(1, (h - 22) / rowH);
        int maxScroll = Math.max(0, stations.size() - visibleRows);
        // As in the train list, the selected station is made visible before the offset is clamped
        // to 0..stations-visibleRows.
        ensureTrainDashboardStationVisible(stations, visibleRows, selectedTrainDashboardStationId);
        trainDashboardStationScroll = Math.max(0, Math.min(trainDashboardStationScroll, maxScroll));

        for (int row = 0; row < visibleRows && row + trainDashboardStationScroll < stations.size(); row++) {
            TrainMapData.StationEntry station = stations.get(row + trainDashboardStationScroll);
            int rowTop = listY + row * rowH;
            boolean selected = station.id.equals(selectedTrainDashboardStationId);
            boolean hovered = mouseX >= x + 1 && mouseX < x + w - 1
                    && mouseY >= rowTop && mouseY < rowTop + rowH;
            int rowBg = selected ? 0xFF263F26
                    : hovered ? 0xFF1B1B73 : 0xFF161616;
            gfx.fill(x + 1, rowTop, x + w - 1, rowTop + rowH - 1, rowBg);
            gfx.fill(x + 4, rowTop + 7, x + 8, rowTop + 11,
                    station.assembling ? 0xFFFFCC44 : 0xFFDDEEFF);
            gfx.drawString(font, truncate(station.name, w - 18), x + 12, rowTop + 3,
                    selected ? TEXT : 0xFFDDDDFF);
            gfx.drawString(font,
                    truncate(String.format("%s | docked %d | incoming %d",
                            station.assembling ? "assembling" : "idle",
                            docked.getOrDefault(station.name, 0),
                            incoming.getOrDefault(station.name, 0)), w - 18),
                    x + 12, rowTop + 11, selected ? ACCENT : DIM);
        }

        if (maxScroll > 0) {
            renderTrainDashboardScrollbar(gfx, x + w - 4, listY, 3,
                    h - 22, visibleRows, stations.size(), trainDashboardStationScroll);
        }
    }

    private void renderTrainDashboardScrollbar(GuiGraphics gfx, int x, int y, int width, int height,
                                               int visibleRows, int totalRows, int scroll) {
        gfx.fill(x, y, x + width, y + height, 0x40FFFFFF);
        // The thumb height is proportional to the visible share, with a minimum of 10 px. For
        // example height 78 with 3 of 12 rows gives 78*3/12=19.
        int barHeight = Math.max(10, height * visibleRows / Math.max(visibleRows, totalRows));
        // The thumb moves over height-barHeight in step with scroll/(total-visible). With scroll 9
        // of a maximum 9 it sits at y+59, the bottom. Math.max(1, ...) prevents division by zero
        // when every row fits.
        int barY = y + (int) ((float) scroll / Math.max(1, totalRows - visibleRows) * Math.max(0, height - barHeight));
        gfx.fill(x, barY, x + width, barY + barHeight, 0xAAFFFFFF);
    }

    /**
     * Each page is identified by a fixed negative value of selectedSource.
     */
    private boolean isFactoryPage() {
        return selectedSource == SOURCE_PAGE_FACTORY;
    }

    private boolean isInventoryStatusPage() {
        return selectedSource == SOURCE_PAGE_INVENTORY_STATUS;
    }

    private boolean isFactoryStatusPage() {
        return selectedSource == SOURCE_PAGE_FACTORY_STATUS;
    }

    /**
     * The changed flag is taken before the assignment, so widgets are rebuilt only on a real page
     * switch. The scroll reset and the selection calls still run when the same page is selected
     * again.
     */
    private void selectInventoryStatusPage() {
        boolean changed = selectedSource != SOURCE_PAGE_INVENTORY_STATUS;
        selectedSource = SOURCE_PAGE_INVENTORY_STATUS;
        inventoryScrollOffset = 0;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * Same sequence as the inventory page, resetting the factory status scroll offset instead.
     */
    private void selectFactoryStatusPage() {
        boolean changed = selectedSource != SOURCE_PAGE_FACTORY_STATUS;
        selectedSource = SOURCE_PAGE_FACTORY_STATUS;
        factoryStatusScrollOffset = 0;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * Unlike the two status pages, this page keeps no scroll offset here, so nothing is reset
     * besides the page-scoped selection.
     */
    private void selectFactoryPage() {
        boolean changed = selectedSource != SOURCE_PAGE_FACTORY;
        selectedSource = SOURCE_PAGE_FACTORY;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * Returns a new list, so callers can change it without altering the panel's own list. The link
     * objects themselves are still shared.
     */
    private java.util.List<StatsDisplayPanelBE.SafetyClutchLink> getFactoryClutchLinks() {
        return new ArrayList<>(panel.getSafetyClutchLinks());
    }

    /**
     * A fresh copy of the panel's flywheel links, with the same sharing as the clutch links above.
     */
    private java.util.List<StatsDisplayPanelBE.KineticFlywheelLink> getFactoryFlywheelLinks() {
        return new ArrayList<>(panel.getKineticFlywheelLinks());
    }

    /**
     * Each getter returns a new ArrayList, so sorting or editing the result leaves the panel's own
     * list unchanged.
     */
    private List<StatsDisplayPanelBE.AutoTransmissionClutchLink> getFactoryTransmissionLinks() {
        return new ArrayList<>(panel.getAutoTransmissionClutchLinks());
    }

    private List<StatsDisplayPanelBE.LoadBalancerLink> getFactoryLoadBalancerLinks() {
        return new ArrayList<>(panel.getLoadBalancerLinks());
    }

    private List<StatsDisplayPanelBE.MiniDisplayLink> getFactoryMiniDisplayLinks() {
        return new ArrayList<>(panel.getMiniDisplayLinks());
    }

    private List<StatsDisplayPanelBE.FreightManifestLink> getFactoryManifestLinks() {
        return new ArrayList<>(panel.getFreightManifestLinks());
    }

    private List<StatsDisplayPanelBE.TrainStationLink> getFactoryTrainStationLinks() {
        return new ArrayList<>(panel.getTrainStationLinks());
    }

    /**
     * Manifest links go in first and station links second. Any two links that produce the same key
     * end up in one entry that holds both, with the id "freight:" + key. If two links in the same
     * input list share a key, the later one replaces the earlier. The sort by display name, then
     * by id, both case-insensitive, replaces the map's insertion order.
     */
    private List<FactoryFreightEntry> getFactoryFreightEntries(
            List<StatsDisplayPanelBE.FreightManifestLink> manifestLinks,
            List<StatsDisplayPanelBE.TrainStationLink> stationLinks) {
        LinkedHashMap<String, FactoryFreightEntry> entries = new LinkedHashMap<>();

        for (StatsDisplayPanelBE.FreightManifestLink link : manifestLinks) {
            String key = getFactoryFreightKey(link);
            FactoryFreightEntry entry = entries.computeIfAbsent(key, id -> new FactoryFreightEntry("freight:" + id));
            entry.manifestLink = link;
        }

        for (StatsDisplayPanelBE.TrainStationLink link : stationLinks) {
            String key = getFactoryFreightKey(link);
            FactoryFreightEntry entry = entries.computeIfAbsent(key, id -> new FactoryFreightEntry("freight:" + id));
            entry.stationLink = link;
        }

        List<FactoryFreightEntry> result = new ArrayList<>(entries.values());
        result.sort(Comparator
                .comparing(FactoryFreightEntry::getDisplayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> entry.id, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * A manifest linked to a station is keyed by that station's identity, so it merges with the
     * matching train station link. An unlinked manifest gets "clipboard:" plus its source
     * position, and since station fallbacks use the "station:" prefix, it never merges with one. A
     * null dimension becomes "".
     */
    private String getFactoryFreightKey(StatsDisplayPanelBE.FreightManifestLink link) {
        FreightStationLink stationLink = link.getStationLink();
        if (stationLink.isLinked()) {
            return getFactoryFreightKey(
                    stationLink.getStationId(),
                    stationLink.getStationName(),
                    stationLink.getStationDimension() == null ? "" : stationLink.getStationDimension().toString(),
                    stationLink.getStationPos(),
                    link.getSourcePos(),
                    "clipboard");
        }
        return "clipboard:" + link.getSourcePos().asLong();
    }

    private String getFactoryFreightKey(StatsDisplayPanelBE.TrainStationLink link) {
        return getFactoryFreightKey(
                link.getStationId(),
                link.getStationName(),
                link.getStationDimension(),
                link.getStationPos(),
                link.getSourcePos(),
                "station");
    }

    /**
     * Identity is tried in order: station UUID, then a non-blank name with dimension and position,
     * then the prefixed source position. For example, the name "North Yard" in
     * "minecraft:overworld" with a null station position gives "name:north
     * yard|minecraft:overworld|" followed by sourcePos.asLong(). Lowercasing with Locale.ROOT
     * merges names that differ only in case, whatever the user's locale.
     */
    private String getFactoryFreightKey(UUID stationId,
                                        String stationName,
                                        String stationDimension,
                                        BlockPos stationPos,
                                        BlockPos sourcePos,
                                        String fallbackPrefix) {
        if (stationId != null) {
            return "id:" + stationId;
        }
        if (stationName != null && !stationName.isBlank()) {
            String dimension = stationDimension == null ? "" : stationDimension;
            String posPart = stationPos != null ? Long.toString(stationPos.asLong()) : Long.toString(sourcePos.asLong());
            return "name:" + stationName.toLowerCase(java.util.Locale.ROOT) + "|"
                    + dimension + "|" + posPart;
        }
        return fallbackPrefix + ":" + sourcePos.asLong();
    }

    // Each non-empty group takes one header row followed by its entries.
    private void normalizeFactorySelection(
            List<StatsDisplayPanelBE.SafetyClutchLink> safetyClutchLinks,
            List<StatsDisplayPanelBE.KineticFlywheelLink> flywheelLinks,
            List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissionLinks,
            List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancerLinks,
            List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplayLinks,
            List<FactoryFreightEntry> freightEntries,
            int visibleRows) {
        // With no rows there is nothing to select, so both the selection and the scroll are reset.
        int rowCount = getFactoryListRowCount(safetyClutchLinks, flywheelLinks, transmissionLinks, loadBalancerLinks, miniDisplayLinks, freightEntries);
        if (rowCount <= 0) {
            factorySelectedClutchId = "";
            factoryClutchScroll = 0;
            return;
        }

        // rowIndex steps through the same layout that getFactoryListRowCount counts. With 2 safety
        // links and 3 flywheels, the safety header is row 0, its entries are rows 1 to 2, the
        // flywheel header is row 3 and its entries are rows 4 to 6. firstId keeps the first entry
        // of the first non-empty group.
        String firstId = "";
        int selectedRow = -1;
        int rowIndex = 0;

        if (!safetyClutchLinks.isEmpty()) {
            // The increment steps past the group's header row, so entry i lands on row rowIndex +
            // i.
            rowIndex++;
            firstId = safetyClutchLinks.get(0).getId();
            for (int i = 0; i < safetyClutchLinks.size(); i++) {
                if (safetyClutchLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += safetyClutchLinks.size();
        }

        if (!flywheelLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = flywheelLinks.get(0).getId();
            }
            for (int i = 0; i < flywheelLinks.size(); i++) {
                if (flywheelLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += flywheelLinks.size();
        }

        if (!transmissionLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = transmissionLinks.get(0).getId();
            }
            for (int i = 0; i < transmissionLinks.size(); i++) {
                if (transmissionLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += transmissionLinks.size();
        }

        if (!loadBalancerLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = loadBalancerLinks.get(0).getId();
            }
            for (int i = 0; i < loadBalancerLinks.size(); i++) {
                if (loadBalancerLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += loadBalancerLinks.size();
        }

        if (!miniDisplayLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = miniDisplayLinks.get(0).getId();
            }
            for (int i = 0; i < miniDisplayLinks.size(); i++) {
                if (miniDisplayLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += miniDisplayLinks.size();
        }

        if (!freightEntries.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = freightEntries.get(0).id;
            }
            for (int i = 0; i < freightEntries.size(); i++) {
                if (freightEntries.get(i).id.equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += freightEntries.size();
        }

        // If the stored id matches no row, the selection falls back to firstId, and its row is
        // worked out from the id prefix. Each offset is the header plus the size of a non-empty
        // group, or 0 for an empty one. With no safety links and firstId "flywheel_…", the row is
        // 0 + 1 = 1. An id with no known prefix defaults to row 1.
        if (selectedRow < 0) {
            factorySelectedClutchId = firstId;
            
            int safetyOffset = safetyClutchLinks.isEmpty() ? 0 : 1 + safetyClutchLinks.size();
            int flywheelOffset = flywheelLinks.isEmpty() ? 0 : 1 + flywheelLinks.size();
            int transmissionOffset = transmissionLinks.isEmpty() ? 0 : 1 + transmissionLinks.size();
            int loadBalancerOffset = loadBalancerLinks.isEmpty() ? 0 : 1 + loadBalancerLinks.size();
            int miniDisplayOffset = miniDisplayLinks.isEmpty() ? 0 : 1 + miniDisplayLinks.size();
            
            if (firstId.startsWith("flywheel_")) {
                selectedRow = safetyOffset + 1;
            } else if (firstId.startsWith("trans_")) {
                selectedRow = safetyOffset + flywheelOffset + 1;
            } else if (firstId.startsWith("bal_")) {
                selectedRow = safetyOffset + flywheelOffset + transmissionOffset + 1;
            } else if (firstId.startsWith("mini_")) {
                selectedRow = safetyOffset + flywheelOffset + transmissionOffset + loadBalancerOffset + 1;
            } else if (firstId.startsWith("freight:")) {
                selectedRow = safetyOffset + flywheelOffset + transmissionOffset + loadBalancerOffset + miniDisplayOffset + 1;
            } else {
                selectedRow = 1;
            }
        }

        // The stored scroll is clamped first, then moved just far enough to show the selected row.
        // With rowCount 12 and visibleRows 5, maxScroll is 7. If the scroll is 2 and the selected
        // row is 9, then 9 >= 2 + 5, so the scroll becomes 5 and rows 5 to 9 are shown.
        int maxScroll = Math.max(0, rowCount - visibleRows);
        factoryClutchScroll = Math.max(0, Math.min(factoryClutchScroll, maxScroll));
        if (selectedRow < factoryClutchScroll) {
            factoryClutchScroll = selectedRow;
        } else if (selectedRow >= factoryClutchScroll + visibleRows) {
            factoryClutchScroll = Math.max(0, selectedRow - visibleRows + 1);
        }
    }

    /**
     * Must count rows exactly as normalizeFactorySelection lays them out, one header per non-empty
     * group plus its entries, or scroll clamping and row positions drift apart.
     */
    private int getFactoryListRowCount(
            List<StatsDisplayPanelBE.SafetyClutchLink> safetyClutchLinks,
            List<StatsDisplayPanelBE.KineticFlywheelLink> flywheelLinks,
            List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissionLinks,
            List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancerLinks,
            List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplayLinks,
            List<FactoryFreightEntry> freightEntries) {
        int count = 0;
        if (!safetyClutchLinks.isEmpty()) {
            count += 1 + safetyClutchLinks.size();
        }
        if (!flywheelLinks.isEmpty()) {
            count += 1 + flywheelLinks.size();
        }
        if (!transmissionLinks.isEmpty()) {
            count += 1 + transmissionLinks.size();
        }
        if (!loadBalancerLinks.isEmpty()) {
            count += 1 + loadBalancerLinks.size();
        }
        if (!miniDisplayLinks.isEmpty()) {
            count += 1 + miniDisplayLinks.size();
        }
        if (!freightEntries.isEmpty()) {
            count += 1 + freightEntries.size();
        }
        return count;
    }

    private void addFactoryClickTarget(FactoryClickAction action, int x, int y, int w, int h, String value) {
        // A null action or a rectangle with zero or negative size is dropped, so such a target can
        // never match a click.
        if (action != null && w > 0 && h > 0) {
            factoryClickTargets.add(new FactoryClickTarget(action, x, y, w, h, value));
        }
    }

    private void renderFactoryButton(GuiGraphics g, int x, int y, int w, int h, String label,
            boolean enabled, boolean active, int mouseX, int mouseY,
            FactoryClickAction action, String value) {
        // Only an enabled button can show hover. The active state outranks hover when the
        // background is chosen.
        boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? TAB_SEL : (hovered ? TAB_HOVER : TAB_BG);
        // A disabled button gets a fixed dark background and grey text. Since its target is never
        // registered, clicks on it do nothing.
        if (!enabled) bg = 0xFF161616;
        g.fill(x, y, x + w, y + h, bg);
        drawGUIBorder(g, x, y, w, h, active ? ACCENT : 0xFF334466);
        int fg = active ? TEXT : (enabled ? DIM : 0xFF898989);
        // The width passed to truncate is never below 14, even for narrow buttons. The text is
        // centred vertically on the assumption of 8-pixel-tall glyphs.
        g.drawCenteredString(font, truncate(label, Math.max(14, w - 8)), x + w / 2, y + (h - 8) / 2, fg);
        if (enabled) {
            addFactoryClickTarget(action, x, y, w, h, value);
        }
    }

    /**
     * Renders the Factory Controls tab content.
     */
    private void renderFactoryControlsPage(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clear before drawing so rectangles from the previous frame, such as rows since scrolled
        // away or removed, don't linger.
        factoryClickTargets.clear();
        int pLeft = graphLeft;
        int pTop = graphTop;
        int pWidth = graphWidth;
        int pHeight = graphHeight;

        // Two-column layout: left = control list, right = detail
        int leftMargin = pLeft + 10;
        // Inner width after a 10-pixel margin on each side, shared between the list column, a
        // 10-pixel gap and the detail column.
        int totalInner = pWidth - 20;

        var clutchLinks = getFactoryClutchLinks();
        var flywheelLinks = getFactoryFlywheelLinks();
        var transLinks = getFactoryTransmissionLinks();
        var loadBalancerLinks = getFactoryLoadBalancerLinks();
        var miniDisplayLinks = getFactoryMiniDisplayLinks();
        // Freight rows come from both the manifest links and the train-station links, combined
        // into one entry list.
        var freightEntries = getFactoryFreightEntries(getFactoryManifestLinks(), getFactoryTrainStationLinks());

        // No controls linked at all
        if (clutchLinks.isEmpty() && flywheelLinks.isEmpty() && transLinks.isEmpty() && loadBalancerLinks.isEmpty() && miniDisplayLinks.isEmpty() && freightEntries.isEmpty()) {
            // The title is drawn in the empty case as well, so the page header stays the same
            // whether or not anything is linked.
            graphics.drawString(font, "⚙ Factory Controls", leftMargin, pTop + 4, ACCENT);
            graphics.drawCenteredString(font, "No controls linked", pLeft + pWidth / 2, pTop + pHeight / 2 - 16, DIM);
            graphics.drawCenteredString(font, "Connect a Safety Clutch, Kinetic Flywheel, Auto Variable Clutch, Load Balancer, or Mini Display,", pLeft + pWidth / 2, pTop + pHeight / 2, 0xFF444466);
            graphics.drawCenteredString(font, "or a Train Station / Freight Manifest Clipboard via Display Link", pLeft + pWidth / 2, pTop + pHeight / 2 + 14, 0xFF444466);
            return;
        }

        graphics.drawString(font, "⚙ Factory Controls", leftMargin, pTop + 4, ACCENT);

        // List column
        int listWidth = Math.min(Math.max(140, totalInner / 3), 200);
        // List width is a third of the inner width, clamped to 140–200 pixels. For example,
        // totalInner 400 gives 133, raised to 140; totalInner 900 gives 300, capped at 200.
        int listLeft = leftMargin;
        int listTop = pTop + 18;
        int listHeight = pHeight - 24;
        // Number of whole 22-pixel rows that fit, never below 1. A pHeight of 200 gives listHeight
        // 176 and 8 visible rows.
        int visibleRows = Math.max(1, listHeight / 22);

        // Runs before any row is drawn, so the selected id and scroll offset read by the loops and
        // the detail dispatch below are the values it leaves.
        normalizeFactorySelection(clutchLinks, flywheelLinks, transLinks, loadBalancerLinks, miniDisplayLinks, freightEntries, visibleRows);

        boolean hasClutches = !clutchLinks.isEmpty();
        boolean hasFlywheels = !flywheelLinks.isEmpty();
        boolean hasTransSensors = !transLinks.isEmpty();
        boolean hasLoadBalancers = !loadBalancerLinks.isEmpty();
        boolean hasMiniDisplays = !miniDisplayLinks.isEmpty();
        boolean hasFreight = !freightEntries.isEmpty();

        // List background
        graphics.fill(listLeft, listTop, listLeft + listWidth, listTop + listHeight, 0xFF181818);
        drawGUIBorder(graphics, listLeft, listTop, listWidth, listHeight, 0xFF334466);

        // Render control list (with scroll offset); rows scrolled above the list are skipped
        int rowY = listTop - factoryClutchScroll * 22;
        if (hasClutches) {
            // A header is drawn while any part of its row is visible. Its y is clamped to listTop
            // + 2, so a half-scrolled header stays inside the list.
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "⚠ Safety Clutches", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            // The header uses up a row even when it isn't drawn. This keeps the layout the same
            // for every scroll value.
            rowY += 22;
            // The loop stops once rowY reaches the list bottom. After that, later sections fail
            // their own visibility checks and draw nothing.
            for (int i = 0; i < clutchLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                // Rows lying wholly above the list are skipped, but the loop increment still moves
                // rowY down by 22.
                if (rowY + 22 <= listTop) continue;

                StatsDisplayPanelBE.SafetyClutchLink link = clutchLinks.get(i);
                SafetyClutchSettings settings = link.getSettings();
                // One selected id covers every section, not only clutches. Only the row whose id
                // matches is highlighted, and the id's prefix later chooses the detail renderer.
                boolean selected = link.getId().equals(factorySelectedClutchId);
                // The hover span matches the filled row exactly: x from listLeft + 1 up to
                // listLeft + listWidth - 5, and 22 pixels of height.
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                // Selection takes precedence over hover; otherwise the plain row background is
                // used.
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                // The fill stops one pixel short of the next row, leaving a one-pixel separator
                // line.
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                // Status strip, 4 pixels wide, inset 4 pixels top and bottom, coloured by the same
                // inputs as the status text below.
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, getSafetyClutchStatusColor(settings, link.isTripped(), link.isNetworkRunning()));

                String locLabel = safetyClutchLocationLabel(link.getSourcePos());
                // The name is truncated to listWidth - 50 to leave room for the right-aligned
                // percentage on the same line.
                graphics.drawString(font, truncate(locLabel, listWidth - 50), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                String stressLabel = String.format("%.0f%%", link.getStressPercent());
                // Right-aligned: the label's own width is subtracted so its right edge sits 10
                // pixels inside the list edge.
                graphics.drawString(font, stressLabel, listLeft + listWidth - font.width(stressLabel) - 10, rowY + 3, selected ? ACCENT : DIM);

                String stLabel = getSafetyClutchStatusLabel(settings, link.isTripped(), link.isNetworkRunning());
                graphics.drawString(font, stLabel, listLeft + 12, rowY + 13, getSafetyClutchStatusColor(settings, link.isTripped(), link.isNetworkRunning()));
                // The click target is listWidth - 6 by 21 pixels, the same rectangle as the row
                // fill, so clicks match what is drawn.
                addFactoryClickTarget(FactoryClickAction.SELECT_CLUTCH, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        // Render flywheel bank rows
        if (hasFlywheels) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "🕋 Flywheel Banks", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < flywheelLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = flywheelLinks.get(i);
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, getFlywheelStatusColor(link));

                // Flywheel rows reuse the safety-clutch location formatter for their position
                // label.
                String locLabel = safetyClutchLocationLabel(link.getSourcePos());
                graphics.drawString(font, truncate(locLabel, listWidth - 50), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                String chargeLabel = String.format("%.0f%%", link.getChargePercent());
                graphics.drawString(font, chargeLabel, listLeft + listWidth - font.width(chargeLabel) - 10, rowY + 3, selected ? ACCENT : DIM);
                graphics.drawString(font, getFlywheelStatusLabel(link), listLeft + 12, rowY + 13, getFlywheelStatusColor(link));
                addFactoryClickTarget(FactoryClickAction.SELECT_FLYWHEEL, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        // Render transmission clutch rows
        if (hasTransSensors) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "⚙ Auto Variable", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < transLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = transLinks.get(i);
                AutoTransmissionClutchSettings settings = link.getSettings();
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);

                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, getTransmissionStatusColor(settings, link.getAlarmState(), link.isNetworkRunning(), link.getCurrentModifier()));
                String locLabel = safetyClutchLocationLabel(link.getSourcePos());
                graphics.drawString(font, truncate(locLabel, listWidth - 50), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                // The modifier is a fraction; 0.75 is shown as "75%".
                String speedLabel = String.format("%.0f%%", link.getCurrentModifier() * 100.0F);
                graphics.drawString(font, speedLabel, listLeft + listWidth - font.width(speedLabel) - 10, rowY + 3, selected ? ACCENT : DIM);
                graphics.drawString(font, getTransmissionStatusLabel(settings, link.getAlarmState(), link.isNetworkRunning(), link.getCurrentModifier()), listLeft + 12, rowY + 13, getTransmissionStatusColor(settings, link.getAlarmState(), link.isNetworkRunning(), link.getCurrentModifier()));
                addFactoryClickTarget(FactoryClickAction.SELECT_TRANSMISSION, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        if (hasLoadBalancers) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "⇄ Load Balancers", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < loadBalancerLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = loadBalancerLinks.get(i);
                LoadBalancerSettings settings = link.getSettings();
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                // A balancer counts as limited when either side's modifier is more than 0.01 away
                // from 1.0. For example, 0.98 is limited, while 0.995 is not.
                boolean limited = Math.abs(link.getCurrentModifierLeft() - 1.0F) > 0.01F
                    || Math.abs(link.getCurrentModifierRight() - 1.0F) > 0.01F;
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4,
                    getLoadBalancerStatusColor(settings, link.getTopologyStatus(), link.isNetworkRunning(), limited));

                String bLocLabel = safetyClutchLocationLabel(link.getSourcePos());
                // The truncation here is 6 pixels tighter than in other sections, because the
                // share label is wider than a percentage.
                graphics.drawString(font, truncate(bLocLabel, listWidth - 56), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                // Both shares are rounded to whole numbers; 60.0 and 40.0 are shown as "60/40".
                String bShare = String.format("%.0f/%.0f", settings.getLeftSharePct(), settings.getRightSharePct());
                graphics.drawString(font, bShare, listLeft + listWidth - font.width(bShare) - 10, rowY + 3, selected ? ACCENT : DIM);
                graphics.drawString(font, getLoadBalancerStatusLabel(settings, link.getTopologyStatus(), link.isNetworkRunning(), limited),
                    listLeft + 12, rowY + 13, getLoadBalancerStatusColor(settings, link.getTopologyStatus(), link.isNetworkRunning(), limited));
                addFactoryClickTarget(FactoryClickAction.SELECT_LOAD_BALANCER, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        if (hasMiniDisplays) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "◫ Stats Links", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < miniDisplayLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = miniDisplayLinks.get(i);
                MiniDisplaySettings settings = link.getSettings();
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                int miniColor = getMiniDisplayStatusColor(link.getDisplayState());
                // The tag shows whether the display takes its data from a linked source or a local
                // one; any mode other than LINKED is shown as LOCAL.
                String mTag = settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED ? "LINK" : "LOCAL";
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, miniColor);

                String mLoc = safetyClutchLocationLabel(link.getSourcePos());
                // The name width shrinks by the tag's width but never drops below 48 pixels, so a
                // narrow list still shows part of the name.
                graphics.drawString(font, truncate(mLoc, Math.max(48, listWidth - font.width(mTag) - 24)), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                graphics.drawString(font, mTag, listLeft + listWidth - font.width(mTag) - 10, rowY + 3, selected ? ACCENT : DIM);
                // The second line uses the same status colour as the strip, truncated to nearly
                // the full row width.
                graphics.drawString(font, truncate(getMiniDisplayListSummary(link), listWidth - 22), listLeft + 12, rowY + 13, miniColor);
                addFactoryClickTarget(FactoryClickAction.SELECT_MINI_DISPLAY, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        if (hasFreight) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "🚂 Freight", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < freightEntries.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var entry = freightEntries.get(i);
                boolean selected = entry.id.equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                int statusColor = getFactoryFreightStatusColor(entry);
                IncomingCargoMatch cargoMatch = getIncomingCargoMatch(entry);
                // A cargo-match verdict replaces the entry's normal top-right label; with NONE,
                // the entry's own label is used.
                String topRight = cargoMatch != IncomingCargoMatch.NONE ? cargoMatch.label : getFactoryFreightTopRightLabel(entry);
                // Verdict labels get their own colour; normal labels follow the
                // selected/unselected accent rule used by other sections.
                int topRightColor = cargoMatch != IncomingCargoMatch.NONE
                    ? getIncomingCargoMatchColor(cargoMatch)
                    : (selected ? ACCENT : DIM);
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, statusColor);

                // The name is truncated against the top-right label's actual width, with a
                // 48-pixel minimum, so the two don't overlap.
                graphics.drawString(font, truncate(entry.getDisplayName(), Math.max(48, listWidth - font.width(topRight) - 26)), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                graphics.drawString(font, topRight, listLeft + listWidth - font.width(topRight) - 10, rowY + 3, topRightColor);
                graphics.drawString(font, truncate(getFactoryFreightStatusText(entry), listWidth - 22), listLeft + 12, rowY + 13, statusColor);
                addFactoryClickTarget(FactoryClickAction.SELECT_FREIGHT, listLeft + 1, rowY, listWidth - 6, 21, entry.id);
            }
        }

        // Detail column
        int detailLeft = listLeft + listWidth + 10;
        // The detail column gets the width left after the list and a 10-pixel gap. For example,
        // pWidth 240 gives totalInner 220, listWidth 140 and detailWidth 70.
        int detailWidth = totalInner - listWidth - 10;
        // Below 80 pixels the detail panel is dropped entirely. The list and its click targets are
        // already drawn by this point, so rows can still be selected.
        if (detailWidth < 80) return; // too small
        int detailTop = listTop;
        int detailHeight = listHeight;
        graphics.fill(detailLeft, detailTop, detailLeft + detailWidth, detailTop + detailHeight, 0xFF181818);
        drawGUIBorder(graphics, detailLeft, detailTop, detailWidth, detailHeight, 0xFF334466);

        // The detail renderer is chosen by the selected id's prefix, and each renderer gets only
        // its own section's list. Any id without a known prefix falls through to the safety-clutch
        // detail.
        if (factorySelectedClutchId.startsWith("flywheel_")) {
            renderKineticFlywheelDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, flywheelLinks);
        } else if (factorySelectedClutchId.startsWith("trans_")) {
            renderTransmissionDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, transLinks);
        } else if (factorySelectedClutchId.startsWith("bal_")) {
            renderLoadBalancerDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, loadBalancerLinks);
        } else if (factorySelectedClutchId.startsWith("mini_")) {
            renderMiniDisplayDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, miniDisplayLinks);
        } else if (factorySelectedClutchId.startsWith("freight:")) {
            renderFactoryFreightDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, freightEntries);
        } else {
            renderSafetyClutchDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, clutchLinks);
        }
    }

    /**
     * The h parameter is not read here; the layout grows downward from y, with each drawn line
     * advancing cursorY by a fixed step.
     */
    private void renderSafetyClutchDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h,
            List<StatsDisplayPanelBE.SafetyClutchLink> links) {
        // When the lookup yields no link, the first list entry is chosen and its id stored; with
        // an empty list nothing is drawn at all.
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(factorySelectedClutchId);
        if (link == null) {
            if (links.isEmpty()) return;
            link = links.get(0);
            factorySelectedClutchId = link.getId();
        }

        // A loaded clutch supplies live readings; otherwise the link's snapshot fields are used in
        // their place.
        SafetyClutchBE clutch = getLoadedSafetyClutch(link.getSourcePos());
        SafetyClutchSettings settings = clutch != null ? clutch.getSettings() : link.getSettings();
        boolean tripped = clutch != null ? clutch.isTripped() : link.isTripped();
        boolean running = clutch != null ? clutch.isNetworkRunning() : link.isNetworkRunning();
        float stressPercent = clutch != null ? clutch.getLastStressPercent() : link.getStressPercent();
        float stressLoad = clutch != null ? clutch.getLastStressSU() : link.getStressSU();
        float capacity = clutch != null ? clutch.getLastCapacitySU() : link.getCapacitySU();
        // The snapshot path has no retry value, so an unloaded clutch always shows a fixed 5.0
        // second retry.
        float retrySeconds = clutch != null ? clutch.getAutoResetRetrySeconds() : 5.0F;

        int padX = x + 8;
        int innerW = w - 16;
        int cursorY = y + 6;

        graphics.drawString(font, "Safety Clutch", padX, cursorY, ACCENT);
        cursorY += 12;

        String loc = safetyClutchLocationLabel(link.getSourcePos());
        graphics.drawString(font, truncate(loc, innerW), padX, cursorY, TEXT);
        cursorY += 16;

        String statusLabel = getSafetyClutchStatusLabel(settings, tripped, running);
        int statusColor = getSafetyClutchStatusColor(settings, tripped, running);
        graphics.drawString(font, "Status: " + statusLabel, padX, cursorY, statusColor);
        cursorY += 14;

        int barH = 8;
        int barY = cursorY;
        graphics.fill(padX, barY, padX + innerW, barY + barH, 0xFF161616);
        drawGUIBorder(graphics, padX, barY, innerW, barH, 0xFF334466);

        // The ratio is capped at 1 but not floored; a negative reading gives a negative fillW,
        // which the fillW > 0 check below skips. With innerW 184 the inner width is 182, so 50%
        // gives a fill of 91 and 150% gives the full 182.
        float pct = Math.min(1.0F, stressPercent / 100.0F);
        int fillW = (int) (pct * (innerW - 2));
        // The fill switches to WARN once the reading reaches the trip threshold, so the bar and
        // the marker agree at equality.
        int fillColor = stressPercent >= settings.getThreshold() ? WARN : ACCENT;
        if (fillW > 0) {
            graphics.fill(padX + 1, barY + 1, padX + 1 + fillW, barY + barH - 1, fillColor);
        }

        // The marker is not clamped. A threshold of 80 over an inner width of 182 gives 0.8 × 182
        // = 145.6, truncated to an offset of 145 past padX + 1.
        int thresholdX = padX + 1 + (int) ((settings.getThreshold() / 100.0F) * (innerW - 2));
        graphics.fill(thresholdX, barY, thresholdX + 1, barY + barH, WARN);
        cursorY += barH + 3;

        String percentLabel = String.format("Live: %.1f%% / %.0f%% trip", stressPercent, settings.getThreshold());
        graphics.drawString(font, percentLabel, padX, cursorY, DIM);
        // Only AUTO_RESET shows a timed retry; every other mode reads as manual.
        String retryLabel = settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET
                ? String.format("Retry: %.1fs", retrySeconds)
                : "Retry: Manual";
        // The retry text starts at the horizontal midpoint, on the same row as the live
        // percentage.
        graphics.drawString(font, retryLabel, padX + innerW / 2, cursorY, DIM);
        cursorY += 13;

        String stressLabel = String.format("Load: %.0f / %.0f SU", stressLoad, capacity);
        graphics.drawString(font, truncate(stressLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        String summaryLabel;
        if (settings.getMode() == SafetyClutchSettings.ClutchMode.AUTO_RESET) {
            summaryLabel = String.format("Trips when load crosses the threshold, then retries a reconnect every %.1fs", retrySeconds);
        } else {
            summaryLabel = "Trips when load crosses the threshold and stays open until manually reset";
        }
        graphics.drawString(font, truncate(summaryLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        String modeLabel = String.format("Mode: %s  |  Network: %s", settings.getMode().getDisplayName(), running ? "Live" : "Idle");
        graphics.drawString(font, truncate(modeLabel, innerW), padX, cursorY, DIM);
        // The larger gap separates the text block from the button grid.
        cursorY += 18;

        // Buttons are capped at 200 wide and centred. With innerW 284 that gives btnW 200 and btnX
        // = padX + 42.
        int btnW = Math.min(innerW, 200);
        int btnH = 16;
        int btnX = padX + (innerW - btnW) / 2;
        int btnY = cursorY;

        renderFactoryButton(graphics, btnX, btnY, btnW, btnH, "Mode: " + settings.getMode().getDisplayName(),
                true, false, mouseX, mouseY, FactoryClickAction.CYCLE_MODE, link.getId());
        cursorY += btnH + 4;

        // Two half buttons plus a 4 pixel gap fill the full button width; 200 wide gives halves of
        // 98.
        int btnHalf = (btnW - 4) / 2;
        // Passing isEnabled as the active flag makes the toggle render highlighted while the
        // clutch is enabled.
        renderFactoryButton(graphics, btnX, cursorY, btnHalf, btnH, settings.isEnabled() ? "Enabled" : "Disabled",
                true, settings.isEnabled(), mouseX, mouseY, FactoryClickAction.TOGGLE_ENABLED, link.getId());
        // Open Settings is only clickable when the clutch block entity is loaded, because there is
        // nothing to open from a snapshot.
        renderFactoryButton(graphics, btnX + btnHalf + 4, cursorY, btnHalf, btnH, "Open Settings",
                clutch != null, false, mouseX, mouseY, FactoryClickAction.OPEN_CONTROLS, link.getId());
        cursorY += btnH + 4;

        // Action buttons
        renderFactoryButton(graphics, btnX, cursorY, btnHalf, btnH, "Reset",
                tripped, false, mouseX, mouseY, FactoryClickAction.MANUAL_RESET, link.getId());
        // Reset is clickable only while tripped; Trip only while enabled and not yet tripped, so
        // exactly one of them applies in an enabled clutch.
        renderFactoryButton(graphics, btnX + btnHalf + 4, cursorY, btnHalf, btnH, "Trip",
                settings.isEnabled() && !tripped, false, mouseX, mouseY, FactoryClickAction.MANUAL_TRIP, link.getId());
    }

    /**
     * The checks run in the same order as getFlywheelStatusLabel, so the colour always matches the
     * text. Both read the link snapshot even when the flywheel is loaded, so the status can lag
     * the live numbers drawn beside it.
     */
    private int getFlywheelStatusColor(StatsDisplayPanelBE.KineticFlywheelLink link) {
        if (link.isHalted()) return WARN;
        if (link.isParked()) return 0xFF55A6FF;
        if (link.isDepleted()) return 0xFFFFA933;
        if (link.getModeIndex() == 2) return 0xFF54DD55;
        if (link.getModeIndex() == 1) return 0xFF55A6FF;
        if (!link.getSettings().isDischargeArmed()) return DIM;
        if (link.isLowReserve()) return 0xFFFFA933;
        return DIM;
    }

    /**
     * The first matching condition wins: halted, parked, depleted, mode index 2, mode index 1,
     * disarmed, low reserve, then plain Idle.
     */
    private String getFlywheelStatusLabel(StatsDisplayPanelBE.KineticFlywheelLink link) {
        if (link.isHalted()) return "Halted";
        if (link.isParked()) return "Parked";
        if (link.isDepleted()) return "Spent";
        if (link.getModeIndex() == 2) return "Discharging";
        if (link.getModeIndex() == 1) return "Charging";
        if (!link.getSettings().isDischargeArmed()) return "Idle (disarmed)";
        if (link.isLowReserve()) return "Low reserve";
        return "Idle";
    }

    /**
     * Uses the same selection fallback and layout as the safety clutch pane; h is not read.
     */
    private void renderKineticFlywheelDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h,
            List<StatsDisplayPanelBE.KineticFlywheelLink> links) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(factorySelectedClutchId);
        if (link == null) {
            if (links.isEmpty()) return;
            link = links.get(0);
            factorySelectedClutchId = link.getId();
        }

        KineticFlywheelBE flywheel = getLoadedKineticFlywheel(link.getSourcePos());
        KineticFlywheelSettings settings = flywheel != null ? flywheel.getSettings() : link.getSettings();
        float chargePercent = flywheel != null ? flywheel.getChargePercent() : link.getChargePercent();
        float storedRpm = flywheel != null ? flywheel.getStoredRpm() : link.getStoredRpm();
        float outputSU = flywheel != null ? flywheel.getOutputStress() : link.getOutputSU();
        float sustainSeconds = flywheel != null ? flywheel.getEstimatedSustainSeconds() : link.getSustainSeconds();
        int tierIndex = flywheel != null ? flywheel.getTier() : link.getTier();
        int flywheelCount = flywheel != null ? flywheel.getFlywheelCount() : link.getFlywheelCount();
        boolean halted = flywheel != null ? flywheel.isOverstressHalted() : link.isHalted();
        // A halted flywheel counts as parked here, so it offers Release instead of Force Park
        boolean parked = halted || (flywheel != null ? flywheel.isParked() : link.isParked());
        // An unloaded flywheel reports zero seconds, which selects the generic overstressed
        // message instead of the countdown.
        float reArmSeconds = flywheel != null ? flywheel.getReArmSeconds() : 0.0F;

        int padX = x + 8;
        int innerW = w - 16;
        int cursorY = y + 6;

        graphics.drawString(font, "Kinetic Flywheel", padX, cursorY, ACCENT);
        cursorY += 12;

        String loc = safetyClutchLocationLabel(link.getSourcePos());
        graphics.drawString(font, truncate(loc, innerW), padX, cursorY, TEXT);
        cursorY += 16;

        String statusLabel = getFlywheelStatusLabel(link);
        int statusColor = getFlywheelStatusColor(link);
        graphics.drawString(font, "Status: " + statusLabel, padX, cursorY, statusColor);
        cursorY += 14;

        int barH = 8;
        int barY = cursorY;
        graphics.fill(padX, barY, padX + innerW, barY + barH, 0xFF161616);
        drawGUIBorder(graphics, padX, barY, innerW, barH, 0xFF334466);

        float pct = Math.min(1.0F, chargePercent / 100.0F);
        int fillW = (int) (pct * (innerW - 2));
        // Low reserve is recomputed here from the shown charge against the setting. It can differ
        // from the snapshot flag used by the status line.
        boolean lowReserve = chargePercent < settings.getLowReservePct();
        int fillColor = lowReserve ? 0xFFFFA933 : 0xFF54DD55;
        if (fillW > 0) {
            graphics.fill(padX + 1, barY + 1, padX + 1 + fillW, barY + barH - 1, fillColor);
        }
        // The marker sits at the low reserve setting, for example 20% of 182 giving an offset of
        // 36.
        int thresholdX = padX + 1 + (int) ((settings.getLowReservePct() / 100.0F) * (innerW - 2));
        graphics.fill(thresholdX, barY, thresholdX + 1, barY + barH, 0xFFFFA933);
        cursorY += barH + 3;

        String percentLabel = String.format("Charge: %.0f%% / low %.0f%%", chargePercent, settings.getLowReservePct());
        graphics.drawString(font, percentLabel, padX, cursorY, DIM);
        cursorY += 13;

        String rpmLabel = String.format("Stored: %.0f RPM  |  Output: %.0f SU", storedRpm, outputSU);
        graphics.drawString(font, truncate(rpmLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        // Any estimate of 999 seconds or more is shown as the infinity sign rather than a number.
        String sustainLabel = sustainSeconds >= 999.0F
                ? "\u221e" : String.format("%.0fs", sustainSeconds);
        String tierLabel = String.format("Sustain: %s  |  Tier %d (%d flywheels)",
                sustainLabel, tierIndex + 1, flywheelCount);
        graphics.drawString(font, truncate(tierLabel, innerW), padX, cursorY, DIM);
        cursorY += 12;

        boolean depleted = flywheel != null ? flywheel.isDepleted() : link.isDepleted();
        String infoLabel;
        // Messages follow the same priority as the status: halted, then parked, then depleted,
        // then the armed state.
        if (halted) {
            infoLabel = reArmSeconds > 0.0F
                    ? String.format("Overstressed - RE-ARM in %.1fs (-%.0f%%)", reArmSeconds, KineticFlywheelBE.getReArmCostPercent())
                    : "Network overstressed - holding reserve until it recovers";
        } else if (parked) {
            infoLabel = "Parked by hand - neither charging nor discharging until released";
        } else if (depleted) {
            infoLabel = String.format("Spent - recharges to %.0f%% before it will carry the network again",
                    KineticFlywheelBE.getRecoveryPercent());
        } else {
            infoLabel = settings.isDischargeArmed()
                    ? "Armed: backs up the network when it goes idle"
                    : "Disarmed: charges and holds, never discharges";
        }
        graphics.drawString(font, truncate(infoLabel, innerW), padX, cursorY, DIM);
        cursorY += 18;

        int btnW = Math.min(innerW, 200);
        int btnH = 16;
        int btnX = padX + (innerW - btnW) / 2;
        int btnY = cursorY;

        // Discharge arm toggle button
        String armLabel = settings.isDischargeArmed() ? "Discharge: Armed" : "Discharge: Disarmed";
        // cursorY is not advanced after this button; the rows below are placed from btnY by fixed
        // offsets of btnH + 4.
        renderFactoryButton(graphics, btnX, btnY, btnW, btnH, armLabel,
                true, settings.isDischargeArmed(), mouseX, mouseY, FactoryClickAction.TOGGLE_FLYWHEEL_ARMED, link.getId());

        // Force park / release row
        int btnHalf = (btnW - 4) / 2;
        // Because a halted flywheel counts as parked, this row offers Release whenever it is
        // halted.
        if (parked) {
            renderFactoryButton(graphics, btnX, btnY + btnH + 4, btnHalf, btnH, "Release",
                    true, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_RELEASE, link.getId());
        } else {
            renderFactoryButton(graphics, btnX, btnY + btnH + 4, btnHalf, btnH, "Force Park",
                    true, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_FORCE_PARK, link.getId());
        }

        // Low reserve display
        graphics.drawString(font, String.format("Low reserve: %.0f%%", settings.getLowReservePct()),
                btnX + btnHalf + 8, btnY + btnH + 8, DIM);

        // Low reserve adjust row
        int btnHalf2 = (btnW - 4) / 2;
        // The third row sits at btnY + 2 × (btnH + 4). Down is clickable only above 0% and up only
        // below 90%, so the buttons grey out at the ends of that range.
        renderFactoryButton(graphics, btnX, btnY + btnH + 4 + btnH + 4, btnHalf2, btnH, "Low \u2013 5%",
                settings.getLowReservePct() > 0, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_LOW_RESERVE_DOWN, link.getId());
        renderFactoryButton(graphics, btnX + btnHalf2 + 4, btnY + btnH + 4 + btnH + 4, btnHalf2, btnH, "Low + 5%",
                settings.getLowReservePct() < 90, false, mouseX, mouseY, FactoryClickAction.FLYWHEEL_LOW_RESERVE_UP, link.getId());
    }

    /**
     * Same selection fallback and button grid as the other panes; h is not read.
     */
    private void renderTransmissionDetail(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h,
                                         List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissions) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink selectedTx =
                panel.getAutoTransmissionClutchLink(factorySelectedClutchId);
        if (selectedTx == null) {
            if (transmissions.isEmpty()) return;
            selectedTx = transmissions.get(0);
            factorySelectedClutchId = selectedTx.getId();
        }

        AutoTransmissionClutchBE clutch = getLoadedAutoTransmission(selectedTx.getSourcePos());
        AutoTransmissionClutchSettings settings = clutch != null ? clutch.getSettings() : selectedTx.getSettings();
        AutoTransmissionClutchBE.AlarmState alarmState =
                clutch != null ? clutch.getAlarmState() : selectedTx.getAlarmState();
        boolean running = clutch != null ? clutch.isNetworkRunning() : selectedTx.isNetworkRunning();
        float currentModifier = clutch != null ? clutch.getCurrentModifier() : selectedTx.getCurrentModifier();
        float targetModifier = clutch != null ? clutch.getTargetModifier() : selectedTx.getTargetModifier();
        float outputRpm = clutch != null ? clutch.getTransmittedSpeed() : selectedTx.getTransmittedSpeed();
        float stressPercent = clutch != null ? clutch.getLastStressPercent() : selectedTx.getStressPercent();
        float stressLoad = clutch != null ? clutch.getLastStressSU() : selectedTx.getStressSU();
        float capacity = clutch != null ? clutch.getLastCapacitySU() : selectedTx.getCapacitySU();

        int padX = x + 8;
        int innerW = w - 16;
        int cursorY = y + 6;

        graphics.drawString(font, "Auto Variable Clutch", padX, cursorY, ACCENT);
        cursorY += 12;

        String loc = safetyClutchLocationLabel(selectedTx.getSourcePos());
        graphics.drawString(font, truncate(loc, innerW), padX, cursorY, TEXT);
        cursorY += 16;

        String statusLabel = getTransmissionStatusLabel(settings, alarmState, running, currentModifier);
        int statusColor = getTransmissionStatusColor(settings, alarmState, running, currentModifier);
        graphics.drawString(font, "Status: " + statusLabel, padX, cursorY, statusColor);
        cursorY += 14;

        int barH = 8;
        int barY = cursorY;
        // The bar scales to the larger of the current and target modifiers, never below 1. With
        // current 0.5 and target 2.0 the scale is 2.0, so the fill covers a quarter and the target
        // marker reaches the right edge.
        float maxModifier = Math.max(1.0F, Math.max(currentModifier, targetModifier));
        graphics.fill(padX, barY, padX + innerW, barY + barH, 0xFF161616);
        drawGUIBorder(graphics, padX, barY, innerW, barH, 0xFF334466);
        int fillW = (int) (Math.min(1.0F, currentModifier / maxModifier) * (innerW - 2));
        // The fill colour follows the alarm state: WARN when very concerning, yellow when
        // concerning, ACCENT otherwise.
        int fillColor = alarmState == AutoTransmissionClutchBE.AlarmState.VERY_CONCERNING ? WARN
                : alarmState == AutoTransmissionClutchBE.AlarmState.CONCERNING ? 0xFFFFFF00
                : ACCENT;
        if (fillW > 0) {
            graphics.fill(padX + 1, barY + 1, padX + 1 + fillW, barY + barH - 1, fillColor);
        }
        int targetX = padX + 1 + (int) (Math.min(1.0F, targetModifier / maxModifier) * (innerW - 2));
        // The target marker is drawn in TEXT so it stays visible over any fill colour.
        graphics.fill(targetX, barY, targetX + 1, barY + barH, TEXT);
        cursorY += barH + 3;

        // Modifiers are ratios shown as percentages, so 1.0 reads as 100%.
        graphics.drawString(font, String.format("Modifier: %.0f%%", currentModifier * 100.0F), padX, cursorY, DIM);
        graphics.drawString(font, String.format("Target: %.0f%%", targetModifier * 100.0F), padX + innerW / 2, cursorY, DIM);
        cursorY += 13;

        // Without a loaded clutch, the source speed is worked back from output divided by
        // modifier. 64 RPM at 0.5 gives 128 RPM; a zero modifier shows 0 instead of dividing.
        float sourceSpeed = clutch != null ? clutch.getSourceSpeed()
                : (currentModifier != 0.0F ? outputRpm / currentModifier : 0.0F);
        graphics.drawString(font,
                truncate(String.format("Source: %.0f RPM  Output: %.0f RPM", sourceSpeed, outputRpm), innerW),
                padX, cursorY, DIM);
        cursorY += 12;

        graphics.drawString(font,
                truncate(String.format("Stress: %.1f%%  (%.0f / %.0f SU)", stressPercent, stressLoad, capacity), innerW),
                padX, cursorY, DIM);
        cursorY += 12;

        String rangeLabel;
        // The same two bounds are labelled SU or percent depending on the limit mode.
        if (settings.getLimitMode() == AutoTransmissionClutchSettings.LimitMode.SU) {
            rangeLabel = String.format("Range: %.0f - %.0f SU", settings.getLowerBound(), settings.getUpperBound());
        } else {
            rangeLabel = String.format("Range: %.0f - %.0f%%", settings.getLowerBound(), settings.getUpperBound());
        }
        // The range and RPM limits share one line, truncated to the pane width.
        graphics.drawString(
                font,
                truncate(rangeLabel
                        + "  |  Min RPM: " + String.format("%.0f", settings.getMinimumRPM())
                        + "  |  Max RPM: " + String.format("%.0f", settings.getMaximumRPM()), innerW),
                padX,
                cursorY,
                DIM
        );
        cursorY += 18;

        int btnW = Math.min(innerW, 200);
        int btnH = 16;
        int btnX = padX + (innerW - btnW) / 2;
        int btnY = cursorY;

        // The full-width button cycles the limit mode and shows the current one.
        renderFactoryButton(graphics, btnX, btnY, btnW, btnH, "Range: " + settings.getLimitMode().getDisplayName(),
                true, false, mouseX, mouseY, FactoryClickAction.CYCLE_TRANSMISSION_LIMIT_MODE, selectedTx.getId());
        cursorY += btnH + 4;

        int btnHalf = (btnW - 4) / 2;
        renderFactoryButton(graphics, btnX, cursorY, btnHalf, btnH, settings.isEnabled() ? "Enabled" : "Disabled",
                true, settings.isEnabled(), mouseX, mouseY, FactoryClickAction.TOGGLE_TRANSMISSION_ENABLED, selectedTx.getId());
        // Open Controls is clickable only when the clutch block entity is loaded.
        renderFactoryButton(graphics, btnX + btnHalf + 4, cursorY, btnHalf, btnH, "Open Controls",
                clutch != null, false, mouseX, mouseY, FactoryClickAction.OPEN_TRANSMISSION_CONTROLS, selectedTx.getId());
    }

    /**
     * Renders the load balancer view: a header and status lines, a source/split/branch diagram, a
     * stress gauge with band markers, three text rows, and three rows of buttons.
     */
    private void renderLoadBalancerDetail(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
                                          List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancers) {
        StatsDisplayPanelBE.LoadBalancerLink summary = panel.getLoadBalancerLink(factorySelectedClutchId);
        if (summary == null) {
            // With no selection and no links, nothing is drawn and the selection is left as it
            // was.
            if (loadBalancers.isEmpty()) return;
            summary = loadBalancers.get(0);
            // Writing the fallback id back keeps the same link selected on later frames and gives
            // the buttons below a valid id.
            factorySelectedClutchId = summary.getId();
        }

        // Prefer the loaded block entity's live values, otherwise use the panel's cached link snapshot.
        LoadBalancerBE live = getLoadedLoadBalancer(summary.getSourcePos());
        LoadBalancerSettings settings = live != null ? live.getSettings() : summary.getSettings();
        LoadBalancerBE.TopologyStatus status = live != null ? live.getTopologyStatus() : summary.getTopologyStatus();
        boolean running = live != null ? live.isNetworkRunning() : summary.isNetworkRunning();
        float left = live != null ? live.getCurrentModifierLeft() : summary.getCurrentModifierLeft();
        float right = live != null ? live.getCurrentModifierRight() : summary.getCurrentModifierRight();
        float targetLeft = live != null ? live.getTargetModifierLeft() : summary.getTargetModifierLeft();
        float targetRight = live != null ? live.getTargetModifierRight() : summary.getTargetModifierRight();
        float leftRpm = live != null ? live.getTransmittedSpeedLeft() : summary.getTransmittedSpeedLeft();
        float rightRpm = live != null ? live.getTransmittedSpeedRight() : summary.getTransmittedSpeedRight();
        float stressPct = live != null ? live.getLastStressPercent() : summary.getStressPercent();
        float stressSU = live != null ? live.getLastStressSU() : summary.getStressSU();
        float capSU = live != null ? live.getLastCapacitySU() : summary.getCapacitySU();
        float leftLoadSU = live != null ? live.getLastLeftStressSU() : summary.getLeftStressSU();
        float rightLoadSU = live != null ? live.getLastRightStressSU() : summary.getRightStressSU();
        float baseStressSU = live != null ? live.getLastBaseStressSU() : summary.getBaseStressSU();
        float leftBudgetSU = live != null ? live.getLastLeftBudgetSU() : summary.getLeftBudgetSU();
        float rightBudgetSU = live != null ? live.getLastRightBudgetSU() : summary.getRightBudgetSU();
        boolean leftAttached = live != null ? live.isLeftBranchAttached() : summary.isLeftBranchAttached();
        boolean rightAttached = live != null ? live.isRightBranchAttached() : summary.isRightBranchAttached();
        // Without a live entity, balancing is inferred: the balancer is enabled, the topology is
        // OK, and a current modifier sits more than 0.01 from 1.0. For example, left 1.005 and
        // right 0.98 gives a right gap of 0.02, so balancing is true.
        boolean balancing = live != null
                ? live.isBalancing()
                : settings.isEnabled() && status == LoadBalancerBE.TopologyStatus.OK
                && (Math.abs(left - 1.0F) > 0.01F || Math.abs(right - 1.0F) > 0.01F);
        // Without a live entity, the input speed is estimated from each side's modifier and
        // transmitted RPM.
        float sourceRpm = live != null
                ? live.getSourceSpeed()
                : estimateLoadBalancerSourceSpeed(left, leftRpm, right, rightRpm);

        // Content is inset 8 px on each side, so the usable width lw is w - 16.
        int cx = x + 8;
        int lw = w - 16;
        g.drawString(font, "Load Balancer", cx, y + 6, ACCENT);
        g.drawString(font, truncate(safetyClutchLocationLabel(summary.getSourcePos()), lw), cx, y + 18, TEXT);

        String statusLabel = getLoadBalancerStatusLabel(settings, status, running, balancing);
        int statusColor = getLoadBalancerStatusColor(settings, status, running, balancing);
        g.drawString(font, "Status: " + statusLabel, cx, y + 34, statusColor);
        String modeLabel = getLoadBalancerRuntimeLabel(settings, status, capSU, baseStressSU, leftLoadSU, rightLoadSU, leftBudgetSU, rightBudgetSU);

        float lowerBoundSU = getLoadBalancerBoundSU(settings.getLowerBound(), settings.getLimitMode(), capSU);
        float upperBoundSU = getLoadBalancerBoundSU(settings.getUpperBound(), settings.getLimitMode(), capSU);
        // Spare room in the band is the upper bound in SU minus the total load (base + left +
        // right), floored at zero. For example, upper 800, base 200, left 300 and right 250 leaves
        // 50 SU.
        float bandSpareSU = Math.max(0.0F, upperBoundSU - (baseStressSU + leftLoadSU + rightLoadSU));
        // Per-branch headroom is the branch budget minus its load, also floored at zero so an
        // overloaded branch shows 0.
        float leftSpareSU = Math.max(0.0F, leftBudgetSU - leftLoadSU);
        float rightSpareSU = Math.max(0.0F, rightBudgetSU - rightLoadSU);
        // The band label shows the raw bound settings with an SU or % suffix chosen by limit mode.
        // The SU-converted bounds above are shown separately in the headroom line.
        String rangeLabel = settings.getLimitMode() == LoadBalancerSettings.LimitMode.SU
                ? String.format("Band %.0f - %.0f SU", settings.getLowerBound(), settings.getUpperBound())
                : String.format("Band %.0f - %.0f%%", settings.getLowerBound(), settings.getUpperBound());
        g.drawString(font, truncate(
                String.format("Split: %.0f / %.0f | %s | %s", settings.getLeftSharePct(), settings.getRightSharePct(), settings.getSharingMode().getDisplayName(), modeLabel),
                lw), cx, y + 46, DIM);

        // Buttons are at most 220 px wide and centered in the content width.
        int buttonW = Math.min(lw, 220);
        int buttonX = cx + (lw - buttonW) / 2;
        // The bottom 64 px are reserved for three 16 px button rows spaced 20 px apart.
        int footerY = y + h - 64;
        int diagramX = cx;
        int diagramY = y + 60;
        int diagramW = lw;
        // The diagram height is what remains above the footer after 52 px for the gauge and its
        // text, clamped to 92..104. For example, y = 0 and h = 300 gives 236 - 60 - 52 = 124,
        // which is clamped to 104.
        int diagramH = Math.min(104, Math.max(92, footerY - diagramY - 52));
        drawFactoryPanelBox(g, diagramX, diagramY, diagramW, diagramH, 0xFF161616, 0xFF334466);
        g.drawString(font, truncate(
                rangeLabel + " | Total " + String.format("%.1f%%", stressPct),
                diagramW - 12), diagramX + 6, diagramY + 6, DIM);
        g.drawString(font, truncate(
                String.format("Load %.0f/%.0f SU | Base %.0f | Band spare %.0f", stressSU, capSU, baseStressSU, bandSpareSU),
                diagramW - 12), diagramX + 6, diagramY + 18, DIM);

        // Node widths are each clamped to a fixed range. With diagramW 284: source = min(104,
        // max(78, 240)) = 104, split = min(84, max(68, 94)) = 84, and branch = min(92, max(60, 100
        // - 12)) = 88.
        int sourceW = Math.min(104, Math.max(78, diagramW - 44));
        int splitW = Math.min(84, Math.max(68, diagramW / 3));
        int branchW = Math.min(92, Math.max(60, (diagramW - splitW) / 2 - 12));
        int sourceX = diagramX + (diagramW - sourceW) / 2;
        int sourceY = diagramY + 30;
        int splitX = diagramX + (diagramW - splitW) / 2;
        int splitY = diagramY + 62;
        // Both branch nodes share the split row and sit 6 px in from the diagram's left and right
        // edges.
        int leftX = diagramX + 6;
        int rightX = diagramX + diagramW - 6 - branchW;
        int leftY = splitY;
        int rightY = splitY;

        int sourceCX = sourceX + sourceW / 2;
        // The bus runs at half the 26 px node height, so the connectors meet the split node
        // mid-side.
        int busY = splitY + 13;
        int leftColor = getBranchLoadColor(leftAttached, leftLoadSU, leftBudgetSU);
        int rightColor = getBranchLoadColor(rightAttached, rightLoadSU, rightBudgetSU);
        // A vertical line runs from the bottom of the source node down to the top of the split
        // node.
        g.fill(sourceCX, sourceY + 26, sourceCX + 1, splitY, statusColor);
        // Each horizontal connector joins a branch node to the split node in that branch's load
        // color.
        g.fill(leftX + branchW, busY, splitX, busY + 1, leftColor);
        g.fill(splitX + splitW, busY, rightX, busY + 1, rightColor);
        // A 3x3 dot marks where the source line meets the split node.
        g.fill(sourceCX - 1, splitY - 1, sourceCX + 2, splitY + 2, statusColor);

        // Each connector is labelled with current -> target modifier, centered between branch and
        // split and truncated to the gap width, but never narrower than 36 px.
        g.drawCenteredString(font, truncate(String.format("x%.2f -> x%.2f", left, targetLeft),
                Math.max(36, (splitX - (leftX + branchW) - 6))), (leftX + branchW + splitX) / 2, busY - 10, leftColor);
        g.drawCenteredString(font, truncate(String.format("x%.2f -> x%.2f", right, targetRight),
                Math.max(36, (rightX - (splitX + splitW) - 6))), (splitX + splitW + rightX) / 2, busY - 10, rightColor);

        drawLoadBalancerPanelNode(g, sourceX, sourceY, sourceW, 26, ACCENT, "SOURCE",
                String.format("%.0f RPM in", sourceRpm),
                String.format("Cap %.0f SU", capSU));
        drawLoadBalancerPanelNode(g, splitX, splitY, splitW, 26, statusColor, "SPLIT",
                String.format("%.0f / %.0f", settings.getLeftSharePct(), settings.getRightSharePct()),
                modeLabel);
        drawLoadBalancerPanelNode(g, leftX, leftY, branchW, 26, leftColor, "LEFT",
                leftAttached ? String.format("%.0f RPM", leftRpm) : "No branch",
                leftAttached ? String.format("%.0f / %.0f SU", leftLoadSU, leftBudgetSU) : "Attach load");
        drawLoadBalancerPanelNode(g, rightX, rightY, branchW, 26, rightColor, "RIGHT",
                rightAttached ? String.format("%.0f RPM", rightRpm) : "No branch",
                rightAttached ? String.format("%.0f / %.0f SU", rightLoadSU, rightBudgetSU) : "Attach load");

        // The gauge sits 8 px below the diagram and is 8 px tall.
        int gaugeY = diagramY + diagramH + 8;
        // The stress percentage becomes a fraction clamped to 0..1, so 135% fills the bar fully
        // and negative values leave it empty.
        float gaugeStressFraction = Math.min(1.0F, Math.max(0.0F, stressPct / 100.0F));
        // The lower and upper bounds become bar fractions to place the band marker lines.
        float capMinStress = getLoadBalancerBandFraction(settings.getLowerBound(), settings.getLimitMode(), capSU);
        float capMaxStress = getLoadBalancerBandFraction(settings.getUpperBound(), settings.getLimitMode(), capSU);
        g.fill(cx, gaugeY, cx + lw, gaugeY + 8, 0xFF161616);
        drawGUIBorder(g, cx, gaugeY, lw, 8, 0xFF334466);
        // The fill width is scaled over the inner width between the 1 px borders. For example, lw
        // 284 at 0.5 gives 141 px.
        int sw = (int) (gaugeStressFraction * (lw - 2));
        // The gauge fill is DIM when the balancer is disabled. It is WARN when the topology is OK
        // and stress exceeds the upper fraction, and the status color otherwise.
        int sc = !settings.isEnabled()
                ? DIM
                : status == LoadBalancerBE.TopologyStatus.OK && stressFractionExceedsUpper(gaugeStressFraction, capMaxStress)
                ? WARN
                : statusColor;
        // A zero-width fill is skipped rather than drawing an empty rectangle.
        if (sw > 0) g.fill(cx + 1, gaugeY + 1, cx + 1 + sw, gaugeY + 8 - 1, sc);
        // The markers are 1 px lines at the band fractions: lower in ACCENT, upper in WARN.
        int capMinX = cx + 1 + (int) (capMinStress * (lw - 2));
        int capMaxX = cx + 1 + (int) (capMaxStress * (lw - 2));
        g.fill(capMinX, gaugeY, capMinX + 1, gaugeY + 8, ACCENT);
        g.fill(capMaxX, gaugeY, capMaxX + 1, gaugeY + 8, WARN);

        String infoTxt = String.format("Input %.0f RPM | Capacity %.0f SU | Max %.0f RPM",
                sourceRpm, capSU, settings.getMaximumRPM());
        String bandTxt = String.format("Headroom L %.0f SU | R %.0f SU | Window %.0f - %.0f SU",
                leftSpareSU, rightSpareSU, lowerBoundSU, upperBoundSU);
        // Three text rows follow the gauge at offsets of 3, 15 and 27 px.
        g.drawString(font, truncate(infoTxt, lw), cx, gaugeY + 8 + 3, DIM);
        g.drawString(font, truncate(bandTxt, lw), cx, gaugeY + 8 + 15, DIM);
        String loadBalancerHint = getLoadBalancerHint(settings, status, capSU, baseStressSU, leftLoadSU, rightLoadSU, leftBudgetSU, rightBudgetSU);
        // The hint is drawn in ACCENT when the topology is OK and in the status color otherwise.
        g.drawString(font, truncate(loadBalancerHint, lw), cx, gaugeY + 8 + 27, status == LoadBalancerBE.TopologyStatus.OK ? ACCENT : statusColor);

        int btnY = footerY;
        // Every button passes the selected link id with its click action, so clicks act on the
        // link shown here.
        renderFactoryButton(g, buttonX, btnY, buttonW, 16, "Range: " + settings.getLimitMode().getDisplayName(),
                true, false, mx, my, FactoryClickAction.CYCLE_LOAD_BALANCER_LIMIT_MODE, summary.getId());
        btnY += 20;

        // Two buttons share a row with a 4 px gap. A 220 px row gives two 108 px buttons.
        int half = (buttonW - 4) / 2;
        renderFactoryButton(g, buttonX, btnY, half, 16, settings.isEnabled() ? "Enabled" : "Disabled",
                true, settings.isEnabled(), mx, my, FactoryClickAction.TOGGLE_LOAD_BALANCER_ENABLED, summary.getId());
        // The sharing button's highlight flag is set only for the ELASTIC mode.
        renderFactoryButton(g, buttonX + half + 4, btnY, half, 16,
                "Sharing: " + settings.getSharingMode().getDisplayName(),
                true, settings.getSharingMode() == LoadBalancerSettings.SharingMode.ELASTIC,
                mx, my, FactoryClickAction.CYCLE_LOAD_BALANCER_SHARING_MODE, summary.getId());
        btnY += 20;

        // This button passes live != null where the others pass true, so its state depends on the
        // block entity being loaded.
        renderFactoryButton(g, buttonX, btnY, buttonW, 16, "Open Controls",
                live != null, false, mx, my, FactoryClickAction.OPEN_LOAD_BALANCER_CONTROLS, summary.getId());
    }

    /**
     * Renders the mini display view: header and status lines, a box of detail lines, and two rows
     * of paired buttons. It uses the same selection fallback and live-or-snapshot rule as the load
     * balancer view.
     */
    private void renderMiniDisplayDetail(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
                                         List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplays) {
        StatsDisplayPanelBE.MiniDisplayLink summary = panel.getMiniDisplayLink(factorySelectedClutchId);
        if (summary == null) {
            // An empty list with no resolvable selection draws nothing and keeps the selection
            // unchanged.
            if (miniDisplays.isEmpty()) return;
            summary = miniDisplays.get(0);
            // The fallback id is stored so later frames and the buttons below refer to this link.
            factorySelectedClutchId = summary.getId();
        }

        // Prefer the loaded block entity's live values, otherwise use the panel's cached link snapshot.
        MiniDisplayBE live = getLoadedMiniDisplay(summary.getSourcePos());
        MiniDisplaySettings settings = live != null ? live.getSettings() : summary.getSettings();
        MiniDisplayBE.DisplayState state = live != null ? live.getDisplayState() : summary.getDisplayState();
        InstrumentSourceHelper.SourceKind sourceKind = live != null ? live.getActiveSourceKind() : summary.getSourceKind();
        String sourceType = live != null ? live.getActiveSourceType() : summary.getSourceType();
        float fillPercent = live != null ? live.getActiveFillPercent() : summary.getFillPercent();
        float totalItems = live != null ? live.getActiveTotalItems() : summary.getTotalItems();
        float fluidAmount = live != null ? live.getActiveFluidAmount() : summary.getFluidAmount();
        float fluidCapacity = live != null ? live.getActiveFluidCapacity() : summary.getFluidCapacity();
        float stressPercent = live != null ? live.getActiveStressPercent() : summary.getStressPercent();
        float stressSU = live != null ? live.getActiveStressUsed() : summary.getStressSU();
        float stressCapacity = live != null ? live.getActiveStressCapacity() : summary.getCapacitySU();
        float rpm = live != null ? live.getActiveRpm() : summary.getRpm();
        boolean hasFirstDetailRow = live != null ? live.hasFirstDetailRow() : summary.hasFirstDetailRow();
        String firstDetailLabel = live != null ? live.getFirstDetailLabel() : summary.getFirstDetailLabel();
        float firstDetailValue = live != null ? live.getFirstDetailValue() : summary.getFirstDetailValue();
        boolean hasSecondDetailRow = live != null ? live.hasSecondDetailRow() : summary.hasSecondDetailRow();
        String secondDetailLabel = live != null ? live.getSecondDetailLabel() : summary.getSecondDetailLabel();
        float secondDetailValue = live != null ? live.getSecondDetailValue() : summary.getSecondDetailValue();
        int footprintWidth = live != null ? live.getDisplayWidth() : summary.getDisplayWidth();

        int cx = x + 8;
        int lw = w - 16;
        // The state color is computed once and reused for the status line.
        int stateColor = getMiniDisplayStatusColor(state);
        g.drawString(font, "Stats Link", cx, y + 6, ACCENT);
        g.drawString(font, truncate(safetyClutchLocationLabel(summary.getSourcePos()), lw), cx, y + 18, TEXT);
        g.drawString(font, truncate("Status: " + getMiniDisplayStatusLabel(state, settings), lw), cx, y + 34, stateColor);
        g.drawString(font, truncate("Source: " + getMiniDisplaySourceLabel(state, sourceKind, sourceType), lw), cx, y + 46, DIM);
        g.drawString(font, truncate(
                "Mode: " + settings.getSourceMode().getDisplayName() + "  |  Footprint: " + getMiniDisplayFootprintLabel(footprintWidth) + "  |  Accent: " + settings.getAccentColor().getDisplayName(),
                lw), cx, y + 58, DIM);

        // The bottom 44 px hold two 16 px button rows spaced 20 px apart.
        int footerY = y + h - 44;
        int dataY = y + 74;
        // The data box is at least 52 px tall even when little space remains above the footer.
        int dataH = Math.max(52, footerY - dataY - 10);
        drawFactoryPanelBox(g, cx, dataY, lw, dataH, 0xFF161616, 0xFF334466);
        List<String> detailLines = buildMiniDisplayDetailLines(
                state, settings, sourceKind, sourceType, fillPercent, totalItems,
                fluidAmount, fluidCapacity, stressPercent, stressSU, stressCapacity, rpm,
                hasFirstDetailRow, firstDetailLabel, firstDetailValue,
                hasSecondDetailRow, secondDetailLabel, secondDetailValue);
        // Lines are 12 px apart after 12 px of padding, and at least three are allowed. For
        // example, dataH 100 gives 7 lines and dataH 52 gives 3. Lines beyond that are not drawn.
        int visibleLines = Math.max(3, (dataH - 12) / 12);
        for (int line = 0; line < detailLines.size() && line < visibleLines; line++) {
            // The first detail line is drawn in TEXT as a heading and the rest in DIM, each
            // truncated to the box's inner width.
            g.drawString(font, truncate(detailLines.get(line), lw - 12), cx + 6, dataY + 6 + line * 12, line == 0 ? TEXT : DIM);
        }

        int buttonW = Math.min(lw, 220);
        int buttonX = cx + (lw - buttonW) / 2;
        int half = (buttonW - 4) / 2;
        int btnY = footerY;
        // The mode button is highlighted only in LINKED source mode.
        renderFactoryButton(g, buttonX, btnY, half, 16, "Mode: " + settings.getSourceMode().getDisplayName(),
                true, settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED, mx, my,
                FactoryClickAction.CYCLE_MINI_DISPLAY_SOURCE_MODE, summary.getId());
        renderFactoryButton(g, buttonX + half + 4, btnY, half, 16, "Open Controls",
                live != null, false, mx, my, FactoryClickAction.OPEN_MINI_DISPLAY_CONTROLS, summary.getId());
        btnY += 20;

        // The lit and labels buttons reflect their settings through both the label text and the
        // highlight flag.
        renderFactoryButton(g, buttonX, btnY, half, 16, settings.isLit() ? "Face: Lit" : "Face: Dim",
                true, settings.isLit(), mx, my, FactoryClickAction.TOGGLE_MINI_DISPLAY_LIT, summary.getId());
        renderFactoryButton(g, buttonX + half + 4, btnY, half, 16,
                settings.isShowLabels() ? "Labels: On" : "Labels: Off",
                true, settings.isShowLabels(), mx, my, FactoryClickAction.TOGGLE_MINI_DISPLAY_LABELS, summary.getId());
    }

    /**
     * The border is drawn after the fill so it stays visible over the box edge.
     */
    private void drawFactoryPanelBox(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        g.fill(x, y, x + w, y + h, fill);
        drawGUIBorder(g, x, y, w, h, border);
    }

    /**
     * Draws a 26 px diagram node with three centered rows at offsets 2, 11 and 20. Truncation
     * width is floored at 10 px for the title and 12 px for the other rows, so very narrow nodes
     * still show text.
     */
    private void drawLoadBalancerPanelNode(GuiGraphics g, int x, int y, int w, int h, int accent,
                                           String title, String valueLine, String detailLine) {
        drawFactoryPanelBox(g, x, y, w, h, 0xFF181818, accent);
        g.drawCenteredString(font, truncate(title, Math.max(10, w - 8)), x + w / 2, y + 2, accent);
        g.drawCenteredString(font, truncate(valueLine, Math.max(12, w - 8)), x + w / 2, y + 11, TEXT);
        g.drawCenteredString(font, truncate(detailLine, Math.max(12, w - 8)), x + w / 2, y + 20, DIM);
    }

    /**
     * Maps a display state to its status text. The switch expression has an arm for each of the
     * five listed states.
     */
    private String getMiniDisplayStatusLabel(MiniDisplayBE.DisplayState state, MiniDisplaySettings settings) {
        return switch (state) {
            case LINK_STALE -> "Linked stale";
            case LINK_LOST -> "Link lost";
            case LIVE -> "Live";
            // NO_SOURCE wording depends on whether the display reads a linked source or a local
            // one.
            case NO_SOURCE -> settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED
                    ? "No linked source"
                    : "No local source";
            case UNSUPPORTED -> "Unsupported";
        };
    }

    /**
     * Maps each display state to a colour. LIVE and LINK_STALE use fixed constants, and the other
     * states reuse the screen's colour fields. The switch covers every constant, so it has no
     * default branch.
     */
    private int getMiniDisplayStatusColor(MiniDisplayBE.DisplayState state) {
        return switch (state) {
            case LIVE -> 0xFF44FF88;
            case LINK_STALE -> 0xFFFFFF00;
            case LINK_LOST -> WARN;
            case NO_SOURCE -> DIM;
            case UNSUPPORTED -> ACCENT;
        };
    }

    /**
     * An explicit non-blank sourceType always wins over the enum. A missing, NO_SOURCE or UNKNOWN
     * kind gives "None" only when the state itself is NO_SOURCE, and "Unknown" in every other
     * state.
     */
    private String getMiniDisplaySourceLabel(MiniDisplayBE.DisplayState state,
                                             InstrumentSourceHelper.SourceKind sourceKind,
                                             String sourceType) {
        if (sourceType != null && !sourceType.isBlank()) {
            return sourceType;
        }
        if (sourceKind == null || sourceKind == InstrumentSourceHelper.SourceKind.NO_SOURCE
                || sourceKind == InstrumentSourceHelper.SourceKind.UNKNOWN) {
            return state == MiniDisplayBE.DisplayState.NO_SOURCE ? "None" : "Unknown";
        }
        return sourceKind.getDisplayName();
    }

    /**
     * Any width above one is treated as the joined two-block footprint, so widths 2, 3 and beyond
     * all give "Joined 2x1".
     */
    private String getMiniDisplayFootprintLabel(int displayWidth) {
        return displayWidth > 1 ? "Joined 2x1" : "Single";
    }

    /**
     * Builds the single line shown in the relay list. Only LIVE and LINK_STALE show metrics, while
     * the other states show a waiting or unsupported message.
     */
    private String getMiniDisplayListSummary(StatsDisplayPanelBE.MiniDisplayLink link) {
        String summary = switch (link.getDisplayState()) {
            case LIVE, LINK_STALE -> getMiniDisplayMetricSummary(
                    link.getSourceKind(),
                    link.getSourceType(),
                    link.getFillPercent(),
                    link.getTotalItems(),
                    link.getFluidAmount(),
                    link.getStressPercent(),
                    link.getStressSU(),
                    link.getCapacitySU(),
                    link.getRpm()
            );
            case LINK_LOST -> "Waiting for refresh";
            // The waiting text depends on source mode: LINKED waits for an upstream link, and
            // every other mode waits for a machine on the mounted face.
            case NO_SOURCE -> link.getSettings().getSourceMode() == MiniDisplaySettings.SourceMode.LINKED
                    ? "Waiting for linked source"
                    : "Waiting for machine face";
            // The source label is appended only when it is not "Unknown". This holds even when a
            // non-blank sourceType literally reads "Unknown".
            case UNSUPPORTED -> "Unsupported"
                    + (getMiniDisplaySourceLabel(link.getDisplayState(), link.getSourceKind(), link.getSourceType()).equals("Unknown")
                    ? ""
                    : " \u2022 " + getMiniDisplaySourceLabel(link.getDisplayState(), link.getSourceKind(), link.getSourceType()));
        };

        // Decorations are applied after the switch, so a stale two-wide relay reads "Stale • Items
        // 50% • … total • 2x1": the prefix comes first and the width suffix comes last.
        if (link.getDisplayState() == MiniDisplayBE.DisplayState.LINK_STALE) {
            summary = "Stale \u2022 " + summary;
        }
        if (link.getDisplayWidth() > 1) {
            summary = summary + " \u2022 2x1";
        }
        return summary;
    }

    /**
     * Produces a compact metric line for one source kind. sourceKind must be non-null, because a
     * switch on a null enum throws NullPointerException.
     */
    private String getMiniDisplayMetricSummary(InstrumentSourceHelper.SourceKind sourceKind,
                                               String sourceType,
                                               float fillPercent,
                                               float totalItems,
                                               float fluidAmount,
                                               float stressPercent,
                                               float stressSU,
                                               float capacitySU,
                                               float rpm) {
        return switch (sourceKind) {
            case ITEM_STORAGE -> String.format("Items %.0f%% \u2022 %s total", fillPercent, formatCompact(totalItems));
            case FLUID_STORAGE -> String.format("Fluid %.0f%% \u2022 %s mB", fillPercent, formatCompact(fluidAmount));
            case BOILER -> String.format("Boiler %.0f%% \u2022 %s mB", fillPercent, formatCompact(fluidAmount));
            // Energy and power grid readings arrive in the fluidAmount parameter and are printed
            // with an FE unit instead of mB.
            case ENERGY_STORAGE -> String.format("Energy %.0f%% \u2022 %s FE", fillPercent, formatCompact(fluidAmount));
            case POWER_GRID -> String.format("Grid %.0f%% \u2022 %s FE", fillPercent, formatCompact(fluidAmount));
            case KINETIC_STRESS -> String.format("Stress %.0f%% \u2022 %s/%s SU", stressPercent,
                    formatCompact(stressSU), formatCompact(capacitySU));
            // Uses the absolute value of rpm, so a shaft at -64 and one at 64 both show "RPM"
            // followed by the compact form of 64.
            case KINETIC_SPEED -> String.format("RPM %s", formatCompact(Math.abs(rpm)));
            // Passes LIVE instead of the real state, so an unset kind resolves to "Unknown" (or to
            // sourceType when one is given) and never to "None".
            case NO_SOURCE, UNKNOWN -> getMiniDisplaySourceLabel(MiniDisplayBE.DisplayState.LIVE, sourceKind, sourceType);
        };
    }

    /**
     * Builds the detail text for the selected relay. In LIVE and LINK_STALE the list starts with
     * the same summary line the relay list shows, adds a "Detected" line and per-kind lines, and
     * ends with face settings. The other states give fixed guidance text.
     */
    private List<String> buildMiniDisplayDetailLines(MiniDisplayBE.DisplayState displayState,
                                                     MiniDisplaySettings settings,
                                                     InstrumentSourceHelper.SourceKind sourceKind,
                                                     String sourceType,
                                                     float fillPercent,
                                                     float totalItems,
                                                     float fluidAmount,
                                                     float fluidCapacity,
                                                     float stressPercent,
                                                     float stressSU,
                                                     float capacitySU,
                                                     float rpm,
                                                     boolean hasFirstExtra,
                                                     String firstExtraLabel,
                                                     float firstExtraValue,
                                                     boolean hasSecondExtra,
                                                     String secondExtraLabel,
                                                     float secondExtraValue) {
        List<String> lines = new ArrayList<>();
        switch (displayState) {
            case LIVE, LINK_STALE -> {
                lines.add(getMiniDisplayMetricSummary(sourceKind, sourceType, fillPercent, totalItems, fluidAmount,
                        stressPercent, stressSU, capacitySU, rpm));
                lines.add("Detected: " + getMiniDisplaySourceLabel(displayState, sourceKind, sourceType));
                switch (sourceKind) {
                    case ITEM_STORAGE -> {
                        lines.add(String.format("Fill: %.1f%%  |  Total: %s items", fillPercent, formatCompact(totalItems)));
                        if (hasFirstExtra) {
                            // Extra lines go through truncate with a fixed limit of 180, whatever
                            // the panel width is.
                            lines.add(truncate(firstExtraLabel + ": " + formatCompact(firstExtraValue), 180));
                        }
                        if (hasSecondExtra) {
                            lines.add(truncate(secondExtraLabel + ": " + formatCompact(secondExtraValue), 180));
                        }
                        // The storage view mode is shown only when the source supplied no first
                        // extra value, so it never sits beside the extra readouts.
                        if (!hasFirstExtra) {
                            lines.add("View: " + settings.getStorageDetailMode().getDisplayName());
                        }
                    }
                    case FLUID_STORAGE, BOILER -> {
                        lines.add(String.format("Fill: %.1f%%  |  Amount: %s mB", fillPercent, formatCompact(fluidAmount)));
                        // A capacity of zero or less is taken to mean unknown, and the line is
                        // left out.
                        if (fluidCapacity > 0f) {
                            lines.add("Capacity: " + formatCompact(fluidCapacity) + " mB");
                        }
                        if (hasFirstExtra) {
                            // For fluid and boiler sources the first extra value is printed as a
                            // percentage with one decimal, not in compact form.
                            lines.add(truncate(firstExtraLabel + ": " + String.format("%.1f%%", firstExtraValue), 180));
                        }
                    }
                    case ENERGY_STORAGE -> {
                        lines.add(String.format("Charge: %.1f%%  |  Stored: %s FE", fillPercent, formatCompact(fluidAmount)));
                        if (fluidCapacity > 0f) {
                            lines.add("Capacity: " + formatCompact(fluidCapacity) + " FE");
                        }
                        if (hasFirstExtra) {
                            // For energy storage the first extra value is a rate and gets an
                            // "FE/t" suffix, while the second extra value is printed without a
                            // unit.
                            lines.add(truncate(firstExtraLabel + ": " + formatCompact(firstExtraValue) + " FE/t", 180));
                        }
                        if (hasSecondExtra) {
                            lines.add(truncate(secondExtraLabel + ": " + formatCompact(secondExtraValue), 180));
                        }
                    }
                    case KINETIC_STRESS -> {
                        lines.add(String.format("Stress: %.1f%%  |  Used: %s / %s SU", stressPercent,
                                formatCompact(stressSU), formatCompact(capacitySU)));
                        lines.add("RPM: " + formatCompact(Math.abs(rpm)));
                    }
                    case KINETIC_SPEED -> lines.add("RPM: " + formatCompact(Math.abs(rpm)));
                    case NO_SOURCE, UNKNOWN -> lines.add("Waiting for a supported source readout.");
                }
                // Added for every live or stale kind, including NO_SOURCE and UNKNOWN, so the lit
                // and label settings stay visible while the relay waits.
                lines.add("Face: " + (settings.isLit() ? "Lit" : "Dim")
                        + "  |  Labels: " + (settings.isShowLabels() ? "On" : "Off"));
            }
            case LINK_LOST -> {
                lines.add("The panel is keeping this relay slot, but refreshes stopped.");
                lines.add("Check the Display Link source and the Mini Display's linked mode.");
                lines.add("Open Controls if you need to switch it back to local mode.");
            }
            case NO_SOURCE -> {
                // The hint text follows source mode, the same way getMiniDisplayListSummary does,
                // so list and detail text agree.
                if (settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED) {
                    lines.add("Waiting for a Stats Link source.");
                    lines.add("Set the Display Link output on the source block to Stats Link.");
                } else {
                    lines.add("Waiting for a supported machine on the mounted face.");
                    lines.add("Item, fluid, boiler, and kinetic sources are supported.");
                }
                lines.add("Open Controls to review filters, lighting, and labels.");
            }
            case UNSUPPORTED -> {
                lines.add("Detected: " + getMiniDisplaySourceLabel(displayState, sourceKind, sourceType));
                lines.add("Mini Display relays item, fluid, boiler, kinetic, and battle readouts.");
                lines.add("Mount it on a compatible source or switch the upstream link target.");
            }
        }
        return lines;
    }

    /**
     * Returns the entry whose id equals the stored selection. If none matches, it selects and
     * stores the first entry, and it returns null only for an empty list. The write-back keeps
     * later frames on the same entry until the list changes.
     */
    private FactoryFreightEntry getSelectedFactoryFreightEntry(List<FactoryFreightEntry> entries) {
        for (FactoryFreightEntry entry : entries) {
            if (entry.id.equals(factorySelectedClutchId)) {
                return entry;
            }
        }
        if (entries.isEmpty()) {
            return null;
        }
        FactoryFreightEntry first = entries.get(0);
        factorySelectedClutchId = first.id;
        return first;
    }

    /**
     * Draws the detail column for the selected entry. The header rows sit at fixed offsets from y
     * (6, 18, 34, 48, 60, 74), so a label that is left out leaves a blank row rather than shifting
     * the rows below. Rows from y + 88 onward advance rowY by 14, or by 22 for the button strip.
     * The cargo preview then draws at rowY + 8, and the delivery board fills the remaining height.
     */
    private void renderFactoryFreightDetail(GuiGraphics graphics,
                                            int mouseX,
                                            int mouseY,
                                            int x,
                                            int y,
                                            int width,
                                            int height,
                                            List<FactoryFreightEntry> entries) {
        FactoryFreightEntry selected = getSelectedFactoryFreightEntry(entries);
        // With no entries nothing is drawn at all, not even the heading.
        if (selected == null) {
            return;
        }
        int innerX = x + 8;
        int innerWidth = width - 16;
        DeliveryOrderBoardView board = selected.getDeliveryBoard();

        FreightManifest manifest = selected.getManifest();
        // The current cargo comes from the station link when there is one, otherwise from the
        // manifest link. Only when neither exists is a placeholder view used, so later code can
        // call it without null checks.
        FreightStationCargoView currentView = selected.stationLink != null
                ? selected.stationLink.getCurrentCargoView()
                : selected.manifestLink != null
                ? selected.manifestLink.getCargoView()
                : FreightStationCargoView.unavailable("No live cargo data.");
        // Only a station link can report a next train, so manifest-only entries always get an
        // unavailable next view, and their preview falls back to current cargo.
        FreightStationCargoView nextView = selected.stationLink != null
                ? selected.stationLink.getNextCargoView()
                : FreightStationCargoView.unavailable("No inbound train detected.");
        int statusColor = getFactoryFreightStatusColor(selected);
        IncomingCargoMatch incomingMatch = getIncomingCargoMatch(selected);
        int loadCount = 0;
        int unloadCount = 0;
        // Every operation other than LOAD is counted as unload.
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getOperation() == ManifestOperation.LOAD) {
                loadCount++;
            } else {
                unloadCount++;
            }
        }

        graphics.drawString(font, "Freight", innerX, y + 6, ACCENT);
        graphics.drawString(font, truncate(selected.getDisplayName(), innerWidth), innerX, y + 18, TEXT);
        graphics.drawString(font, truncate("Status: " + getFactoryFreightStatusText(selected), innerWidth), innerX, y + 34, statusColor);

        String stationLabel = getFactoryFreightStationLabel(selected);
        if (!stationLabel.isEmpty()) {
            graphics.drawString(font, truncate(stationLabel, innerWidth), innerX, y + 48, DIM);
        }
        String clipboardLabel = getFactoryFreightClipboardLabel(selected);
        if (!clipboardLabel.isEmpty()) {
            graphics.drawString(font, truncate(clipboardLabel, innerWidth), innerX, y + 60, DIM);
        }

        boolean manifestValid = isFactoryFreightManifestValid(selected);
        // An empty manifest skips the counts. Otherwise, for example, 3 lines with 2 loads gives
        // "Manifest: 3 lines | load 2 | unload 1", with " | invalid" appended and the row drawn in
        // WARN when validation fails.
        String manifestLine = manifest.isEmpty()
                ? "Manifest: none configured"
                : String.format("Manifest: %d lines | load %d | unload %d%s",
                manifest.getLines().size(),
                loadCount,
                unloadCount,
                manifestValid ? "" : " | invalid");
        graphics.drawString(font, truncate(manifestLine, innerWidth), innerX, y + 74, manifestValid ? DIM : WARN);

        int rowY = y + 88;
        if (selected.stationLink != null) {
            StatsDisplayPanelBE.TrainStationLink station = selected.stationLink;
            String currentTrainLine = currentView.isTrainPresent()
                    ? "Docked: " + station.getCurrentTrainName() + " | Carriages: " + currentView.getCarriageCount()
                    : "Docked: none";
            graphics.drawString(font, truncate(currentTrainLine, innerWidth), innerX, rowY,
                    currentView.isTrainPresent() ? TEXT : DIM);
            rowY += 14;

            String nextTrainLine = getFactoryFreightIncomingLine(station);
            graphics.drawString(font, truncate(nextTrainLine, innerWidth), innerX, rowY,
                    station.getNextTrainName().isEmpty() ? DIM : TEXT);
            rowY += 14;
            // The match row is drawn only for a real comparison, and rowY grows only then, so the
            // buttons move up when there is no inbound cargo to compare.
            if (incomingMatch != IncomingCargoMatch.NONE) {
                graphics.drawString(font, "Inbound match: " + incomingMatch.label, innerX, rowY,
                        getIncomingCargoMatchColor(incomingMatch));
                rowY += 14;
            }
        } else {
            String currentTrainLine = currentView.isTrainPresent()
                    ? "Train: " + currentView.getTrainName() + " | Carriages: " + currentView.getCarriageCount()
                    : "Station: " + currentView.getStatusMessage();
            graphics.drawString(font, truncate(currentTrainLine, innerWidth), innerX, rowY,
                    currentView.isTrainPresent() ? TEXT : DIM);
            rowY += 14;
        }

        if (selected.manifestLink != null) {
            // The three buttons share a group at most 210 wide, centred in the column, with
            // 4-pixel gaps. For innerWidth 300 the group starts 45 in, each button is (210 - 8) /
            // 3 = 67 wide, and the buttons sit at offsets 45, 116 and 187.
            int buttonGroupWidth = Math.min(innerWidth, 210);
            int buttonGroupX = innerX + (innerWidth - buttonGroupWidth) / 2;
            int buttonWidth = (buttonGroupWidth - 8) / 3;
            // Each button gets its flag from a board scan: visible completed orders for Hide Done,
            // dismissed orders for Show Hidden, and any completed order for Reset Done. The entry
            // id travels with the click action, so the action applies to this entry.
            renderFactoryButton(graphics, buttonGroupX, rowY + 2, buttonWidth, 16, "Hide Done",
                    hasCompletedVisibleOrders(board), false, mouseX, mouseY,
                    FactoryClickAction.HIDE_DONE_ORDERS, selected.id);
            renderFactoryButton(graphics, buttonGroupX + buttonWidth + 4, rowY + 2, buttonWidth, 16, "Show Hidden",
                    hasHiddenOrders(board), false, mouseX, mouseY,
                    FactoryClickAction.SHOW_HIDDEN_ORDERS, selected.id);
            renderFactoryButton(graphics, buttonGroupX + (buttonWidth + 4) * 2, rowY + 2, buttonWidth, 16, "Reset Done",
                    hasCompletedOrders(board), false, mouseX, mouseY,
                    FactoryClickAction.RESET_DONE_ORDERS, selected.id);
            rowY += 22;
        }

        int cargoY = rowY + 8;
        // Inbound cargo takes priority over docked cargo, and the title says which view is shown.
        // With no train either way, the current view's snapshot is still drawn.
        FreightStationCargoView previewView = nextView.isTrainPresent() ? nextView : currentView;
        String previewTitle = nextView.isTrainPresent()
                ? "Incoming Cargo Preview"
                : currentView.isTrainPresent() ? "Docked Cargo Preview" : "Cargo Snapshot";
        // Always ends up as 3 or 4 lines: the first max raises the value to at least 3, and the
        // min caps it at 4. For example, height 200 gives (200 - 140) / 5 = 12, which is capped to
        // 4.
        int previewBodyLimit = Math.max(3, (height - 140) / 5);
        previewBodyLimit = Math.max(2, Math.min(4, previewBodyLimit));
        int previewBottom = renderTrainCargoPreviewSection(graphics, innerX, x + width - 8, innerWidth, cargoY,
                previewBodyLimit, previewTitle, previewView);
        // The board starts where the preview ended and gets one row per 16 pixels of remaining
        // height, with at least 2. For example, y 20, height 200 and a preview bottom of 150 give
        // (220 - 150 - 8) / 16 = 3 rows.
        renderDeliveryBoardSummary(graphics, mouseX, mouseY, innerX, x + width - 8, innerWidth, previewBottom,
                Math.max(2, (y + height - previewBottom - 8) / 16), board);
    }

    /**
     * Never empty, so the clipboard row at y + 60 is always drawn. Without a manifest link it
     * reports that none is linked.
     */
    private String getFactoryFreightClipboardLabel(FactoryFreightEntry entry) {
        if (entry.manifestLink == null) {
            return "Clipboard: none linked";
        }
        return "Clipboard: " + safetyClutchLocationLabel(entry.manifestLink.getSourcePos());
    }

    /**
     * A station link prefers its station position and falls back to its source position. A
     * manifest link contributes only when its station position is set. Otherwise the empty result
     * makes the caller skip the row.
     */
    private String getFactoryFreightStationLabel(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return "Station: " + safetyClutchLocationLabel(entry.stationLink.getStationPos() != null
                    ? entry.stationLink.getStationPos()
                    : entry.stationLink.getSourcePos());
        }
        if (entry.manifestLink != null) {
            FreightStationLink stationLink = entry.manifestLink.getStationLink();
            if (stationLink.getStationPos() != null) {
                return "Station: " + safetyClutchLocationLabel(stationLink.getStationPos());
            }
        }
        return "";
    }

    /**
     * A station link decides validity only when its manifest has lines. Otherwise the manifest
     * link decides, and with no manifest link at all the entry counts as valid.
     */
    private boolean isFactoryFreightManifestValid(FactoryFreightEntry entry) {
        if (entry.stationLink != null && !entry.stationLink.getManifest().isEmpty()) {
            return entry.stationLink.isValidManifest();
        }
        return entry.manifestLink == null || entry.manifestLink.isValidManifest();
    }

    private int getFactoryFreightStatusColor(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return getTrainStationStatusColor(entry.stationLink);
        }
        if (entry.manifestLink != null) {
            return getFreightManifestStatusColor(entry.manifestLink);
        }
        return DIM;
    }

    /**
     * Station links defer entirely to the station status. Manifest-only entries check, in this
     * order: missing link, unlinked station, open board orders, docked train, and finally "No
     * inbound train".
     */
    private String getFactoryFreightStatusText(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return getTrainStationStatusText(entry.stationLink);
        }
        if (entry.manifestLink == null) {
            return "No freight data";
        }
        if (!entry.manifestLink.getStationLink().isLinked()) {
            return entry.manifestLink.getSummaryStatus();
        }
        DeliveryOrderBoardView board = entry.manifestLink.getDeliveryBoard();
        if (board.getTotalOrders() > 0) {
            return board.getSummaryStatus();
        }
        if (entry.manifestLink.getCargoView().isTrainPresent()) {
            return "Train docked";
        }
        return "No inbound train";
    }

    /**
     * Station entries show their ETA label, and manifest-only entries show their manifest line
     * count as plain digits.
     */
    private String getFactoryFreightTopRightLabel(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return getTrainStationEtaLabel(entry.stationLink);
        }
        return Integer.toString(entry.getManifest().getLines().size());
    }

    /**
     * A non-negative ETA means a known arrival time and is shown as a clock. A negative ETA falls
     * through to the signal-hold check, and then to the bare train name.
     */
    private String getFactoryFreightIncomingLine(StatsDisplayPanelBE.TrainStationLink station) {
        if (!station.getNextTrainName().isEmpty()) {
            if (station.getNextTrainEtaSeconds() >= 0) {
                return "Incoming: " + station.getNextTrainName()
                        + " | ETA " + formatEtaClock(station.getNextTrainEtaSeconds());
            }
            if (station.isNextTrainWaitingForSignal()) {
                return "Incoming: " + station.getNextTrainName() + " | signal hold";
            }
            return "Incoming: " + station.getNextTrainName();
        }
        return "Incoming: none";
    }

    /**
     * GOOD and PARTIAL reuse the constants that mini displays use for LIVE and LINK_STALE, so both
     * features share one colour scale.
     */
    private int getIncomingCargoMatchColor(IncomingCargoMatch match) {
        return switch (match) {
            case NONE -> DIM;
            case GOOD -> 0xFF44FF88;
            case PARTIAL -> 0xFFFFFF00;
            case WRONG -> WARN;
        };
    }

    // Compares the open unload orders against the cargo carried by the next inbound train.
    private IncomingCargoMatch getIncomingCargoMatch(FactoryFreightEntry entry) {
        if (entry.stationLink == null) {
            return IncomingCargoMatch.NONE;
        }
        FreightStationCargoView nextView = entry.stationLink.getNextCargoView();
        if (!nextView.isTrainPresent()) {
            return IncomingCargoMatch.NONE;
        }

        // Remaining unload needs are summed per resource key in encounter order. Manifest lines
        // are indexed by id so each order line can find its resource key. Order lines with no
        // matching manifest line, or with a null key, are skipped.
        Map<FreightManifestResourceKey, Integer> unloadNeeds = new LinkedHashMap<>();
        Map<UUID, FreightManifestLine> manifestLinesById = new HashMap<>();
        for (FreightManifestLine line : entry.getManifest().getLines()) {
            manifestLinesById.put(line.getLineId(), line);
        }
        for (DeliveryOrderLineView orderLine : entry.getDeliveryBoard().getLineViews()) {
            if (orderLine.getOperation() != ManifestOperation.UNLOAD || orderLine.isComplete()) {
                continue;
            }
            FreightManifestLine manifestLine = manifestLinesById.get(orderLine.getLineId());
            if (manifestLine == null) {
                continue;
            }
            FreightManifestResourceKey key = manifestLine.getResourceKey();
            if (key == null) {
                continue;
            }
            // Over-delivery clamps to zero and adds nothing. Two open orders for the same key,
            // needing 40 and 24, merge into one need of 64.
            int remaining = Math.max(0, orderLine.getTargetAmount() - orderLine.getDeliveredAmount());
            if (remaining > 0) {
                unloadNeeds.merge(key, remaining, Integer::sum);
            }
        }
        if (unloadNeeds.isEmpty()) {
            return IncomingCargoMatch.NONE;
        }

        int matchingKeys = 0;
        int fullyMetKeys = 0;
        // A key counts as matching when any amount is inbound, and as fully met when the inbound
        // amount covers the whole need. For needs of iron 64 and coal 32 against an inbound 64
        // iron and 10 coal, 2 keys match and 1 is met, which gives PARTIAL.
        for (Map.Entry<FreightManifestResourceKey, Integer> entryNeed : unloadNeeds.entrySet()) {
            int available = nextView.getFreightTotals().getAmount(entryNeed.getKey());
            if (available > 0) {
                matchingKeys++;
            }
            if (available >= entryNeed.getValue()) {
                fullyMetKeys++;
            }
        }
        // GOOD requires every key to be met. PARTIAL needs at least one key with some cargo
        // inbound. WRONG means the inbound train carries none of the needed resources.
        if (fullyMetKeys >= unloadNeeds.size()) {
            return IncomingCargoMatch.GOOD;
        }
        if (matchingKeys > 0) {
            return IncomingCargoMatch.PARTIAL;
        }
        return IncomingCargoMatch.WRONG;
    }

    /**
     * True when any order is complete, including dismissed ones, so Reset Done stays available
     * while completed orders are hidden.
     */
    private boolean hasCompletedOrders(DeliveryOrderBoardView board) {
        for (DeliveryOrderLineView line : board.getLineViews()) {
            if (line.isComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only completed orders still on view count, so Hide Done has nothing to act on once they are
     * all dismissed.
     */
    private boolean hasCompletedVisibleOrders(DeliveryOrderBoardView board) {
        for (DeliveryOrderLineView line : board.getLineViews()) {
            if (line.isComplete() && !line.isDismissed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any order is dismissed, whether or not it is complete, because this scan does not
     * check completion.
     */
    private boolean hasHiddenOrders(DeliveryOrderBoardView board) {
        for (DeliveryOrderLineView line : board.getLineViews()) {
            if (line.isDismissed()) {
                return true;
            }
        }
        return false;
    }

    private void renderFreightManifestDetail(GuiGraphics graphics,
                                             int mouseX, int mouseY,
                                             int listLeft, int listTop,
                                             int listWidth, int listHeight,
                                             java.util.List<StatsDisplayPanelBE.FreightManifestLink> freightManifestLinks) {
        // If the stored id matches no manifest link, the first link becomes the selection and its
        // id is written back so later frames and the toggle button agree; with no links nothing is
        // drawn.
        StatsDisplayPanelBE.FreightManifestLink freightManifestLink = panel.getFreightManifestLink(factorySelectedClutchId);
        if (freightManifestLink == null) {
            if (freightManifestLinks.isEmpty()) return;
            freightManifestLink = freightManifestLinks.get(0);
            factorySelectedClutchId = freightManifestLink.getId();
        }

        // The text is inset 8 pixels on each side, so with listLeft 20 and listWidth 200 the text
        // runs from x 28 to 212 with a maximum width of 184.
        int textLeft = listLeft + 8;
        int textRightLimit = listLeft + listWidth - 8;
        int maxTextWidth = listWidth - 16;
        var cargoView = freightManifestLink.getCargoView();
        var manifest = freightManifestLink.getManifest();
        var deliveryBoard = freightManifestLink.getDeliveryBoard();
        int statusColor = getFreightManifestStatusColor(freightManifestLink);

        // The header rows sit at fixed offsets 6, 18, 34, 48, 60, 74 and 88 from listTop; the
        // station row at 60 stays blank when the link has no station position.
        graphics.drawString(font, "Freight Manifest", textLeft, listTop + 6, ACCENT);
        graphics.drawString(font, truncate(getFreightManifestRowLabel(freightManifestLink), maxTextWidth), textLeft, listTop + 18, TEXT);
        graphics.drawString(font, truncate("Status: " + freightManifestLink.getSummaryStatus(), maxTextWidth), textLeft, listTop + 34, statusColor);
        graphics.drawString(font, truncate("Clipboard: " + safetyClutchLocationLabel(freightManifestLink.getSourcePos()), maxTextWidth), textLeft, listTop + 48, DIM);

        String stationLabel = getFreightManifestStationLabel(freightManifestLink);
        if (!stationLabel.isEmpty()) {
            graphics.drawString(font, truncate(stationLabel, maxTextWidth), textLeft, listTop + 60, DIM);
        }

        String trainLabel;
        // With a train present the row names it and counts carriages; otherwise it shows the cargo
        // view's status message in the dimmer colour.
        if (cargoView.isTrainPresent()) {
            trainLabel = "Train: " + cargoView.getTrainName() + "  |  Carriages: " + cargoView.getCarriageCount();
        } else {
            trainLabel = "Train: " + cargoView.getStatusMessage();
        }
        graphics.drawString(font, truncate(trainLabel, maxTextWidth), textLeft, listTop + 74, cargoView.isTrainPresent() ? TEXT : DIM);
        graphics.drawString(font,
                String.format("Lines: %d  |  Orders: %d  |  Complete: %d  |  Hidden: %d",
                        manifest.getLines().size(),
                        deliveryBoard.getTotalOrders(),
                        deliveryBoard.getCompletedOrders(),
                        deliveryBoard.getDismissedOrders()), textLeft, listTop + 88, DIM);

        // The order list gets max(3, (listHeight - 122) / 16) lines: a height of 250 gives 128 /
        // 16 = 8 lines, and a height of 150 gives 1, raised to 3.
        renderDeliveryBoardSummary(graphics, mouseX, mouseY, textLeft, textRightLimit, maxTextWidth, listTop + 106,
                Math.max(3, (listHeight - 122) / 16), deliveryBoard);
    }

    /**
     * Formats any block position as "X x  Y y  Z z"; it is used for clipboard, station and source
     * positions alike.
     */
    private String safetyClutchLocationLabel(BlockPos pos) {
        return "X " + pos.getX() + "  Y " + pos.getY() + "  Z " + pos.getZ();
    }

    private String getFreightManifestRowLabel(StatsDisplayPanelBE.FreightManifestLink freightManifestLink) {
        String stationName = freightManifestLink.getStationLink().getStationName();
        // A null or blank station name falls back to the fixed unlinked text.
        if (stationName != null && !stationName.isBlank()) return stationName;
        return "Unlinked clipboard";
    }

    private String getFreightManifestStationLabel(StatsDisplayPanelBE.FreightManifestLink freightManifestLink) {
        BlockPos stationPos = freightManifestLink.getStationLink().getStationPos();
        // An empty string tells the caller to skip the station row.
        if (stationPos == null) return "";
        return "Station: " + safetyClutchLocationLabel(stationPos);
    }

    /**
     * Checks run in order: an unlinked station is dim, an invalid manifest warns, an empty
     * manifest is accent, and otherwise completion picks the fixed literal colour over accent.
     */
    private int getFreightManifestStatusColor(StatsDisplayPanelBE.FreightManifestLink freightManifestLink) {
        if (!freightManifestLink.getStationLink().isLinked()) return DIM;
        if (!freightManifestLink.isValidManifest()) return WARN;
        if (freightManifestLink.getManifest().isEmpty()) return ACCENT;
        return freightManifestLink.isManifestComplete() ? 0xFF44FF88 : ACCENT;
    }

    private void renderTrainStationDetail(GuiGraphics graphics,
                                          int mouseX, int mouseY,
                                          int listLeft, int listTop,
                                          int listWidth, int listHeight,
                                          java.util.List<StatsDisplayPanelBE.TrainStationLink> trainStationLinks) {
        // Same selection fallback as the manifest pane, but against train station links; both
        // panes share the one selected id.
        StatsDisplayPanelBE.TrainStationLink trainStationLink = panel.getTrainStationLink(factorySelectedClutchId);
        if (trainStationLink == null) {
            if (trainStationLinks.isEmpty()) return;
            trainStationLink = trainStationLinks.get(0);
            factorySelectedClutchId = trainStationLink.getId();
        }

        int textLeft = listLeft + 8;
        int textRightLimit = listLeft + listWidth - 8;
        int maxTextWidth = listWidth - 16;
        var manifest = trainStationLink.getManifest();
        var deliveryBoard = trainStationLink.getDeliveryBoard();
        int loadLines = 0;
        int unloadLines = 0;
        // Every line whose operation is not LOAD counts as an unload line.
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getOperation() == ManifestOperation.LOAD) {
                loadLines++;
            } else {
                unloadLines++;
            }
        }
        var curView = trainStationLink.getCurrentCargoView();
        var nextView = trainStationLink.getNextCargoView();
        int statusColor = getTrainStationStatusColor(trainStationLink);
        // Falls back to the source position when the link has no station position.
        String stationPosLabel = trainStationLink.getStationPos() != null
                ? safetyClutchLocationLabel(trainStationLink.getStationPos())
                : safetyClutchLocationLabel(trainStationLink.getSourcePos());

        graphics.drawString(font, "Train Station", textLeft, listTop + 6, ACCENT);
        graphics.drawString(font, truncate(getTrainStationRowLabel(trainStationLink), maxTextWidth), textLeft, listTop + 18, TEXT);
        graphics.drawString(font, truncate("Status: " + trainStationLink.getSummaryStatus(), maxTextWidth), textLeft, listTop + 34, statusColor);
        graphics.drawString(font, truncate("Station: " + stationPosLabel, maxTextWidth), textLeft, listTop + 48, DIM);

        String manifestLabel;
        if (manifest.isEmpty()) {
            manifestLabel = "Manifest: none configured";
        } else {
            manifestLabel = String.format("Manifest: %d lines | load %d | unload %d%s",
                    manifest.getLines().size(), loadLines, unloadLines,
                    trainStationLink.isValidManifest() ? "" : " | invalid");
        }
        // The colour depends only on manifest validity, so an invalid link with an empty manifest
        // still shows "none configured" in the warning colour.
        graphics.drawString(font, truncate(manifestLabel, maxTextWidth), textLeft, listTop + 60,
                trainStationLink.isValidManifest() ? DIM : WARN);

        String currentTrainLabel = curView.isTrainPresent()
                ? "Docked: " + trainStationLink.getCurrentTrainName() + " | Carriages: " + curView.getCarriageCount()
                : "Docked: none";
        graphics.drawString(font, truncate(currentTrainLabel, maxTextWidth), textLeft, listTop + 74,
                curView.isTrainPresent() ? TEXT : DIM);

        // From here lineY is a running cursor, because the rows below have variable spacing.
        int lineY = listTop + 88;
        graphics.drawString(font, truncate(trainStationLink.getCurrentCargoSummary(), maxTextWidth), textLeft, lineY,
                getTrainStationCargoSummaryColor(trainStationLink.getCurrentCargoSummary(), curView.isTrainPresent(),
                        trainStationLink.isValidManifest()));
        lineY += 14;

        String nextLabel = "Next arrival: none";
        // A non-empty next train name means an arrival is known. The ETA is a clock when seconds
        // are non-negative, otherwise "signal hold" or "--:--". Distance is appended only when
        // non-negative: 75 seconds and 320 blocks give "ETA 1:15 | 320 blocks".
        if (!trainStationLink.getNextTrainName().isEmpty()) {
            String eta = trainStationLink.getNextTrainEtaSeconds() >= 0
                    ? formatEtaClock(trainStationLink.getNextTrainEtaSeconds())
                    : (trainStationLink.isNextTrainWaitingForSignal() ? "signal hold" : "--:--");
            String dist = trainStationLink.getNextTrainDistanceBlocks() >= 0
                    ? " | " + trainStationLink.getNextTrainDistanceBlocks() + " blocks"
                    : "";
            nextLabel = "Next arrival: " + trainStationLink.getNextTrainName() + " | ETA " + eta + dist;
        }
        // The colour follows whether the next cargo view has a train, not whether a name exists.
        graphics.drawString(font, truncate(nextLabel, maxTextWidth), textLeft, lineY, nextView.isTrainPresent() ? TEXT : DIM);
        lineY += 14;
        graphics.drawString(font, truncate(trainStationLink.getNextCargoSummary(), maxTextWidth), textLeft, lineY,
                getTrainStationCargoSummaryColor(trainStationLink.getNextCargoSummary(), nextView.isTrainPresent(),
                        trainStationLink.isValidManifest()));
        lineY += 18;

        int bottom = listTop + listHeight;
        // If bottom minus lineY is 140, bodyMaxRows is (140 - 12) / 16 = 8. The preview then gets
        // max(2, min(4, 4)) = 4 rows, so it always gets between 2 and 4.
        int bodyMaxRows = Math.max(4, (bottom - lineY - 12) / 16);
        // An arriving train's cargo is previewed in preference to the docked train's.
        var previewView = nextView.isTrainPresent() ? nextView : curView;
        String previewTitle = nextView.isTrainPresent() ? "Arrival Cargo Preview" : "Docked Cargo Preview";
        // The preview returns the y where it stopped, and the delivery board takes whatever height
        // is left below it, at least 2 lines.
        lineY = renderTrainCargoPreviewSection(graphics, textLeft, textRightLimit, maxTextWidth,
                lineY, Math.max(2, Math.min(4, bodyMaxRows / 2)), previewTitle, previewView);
        renderDeliveryBoardSummary(graphics, mouseX, mouseY, textLeft, textRightLimit, maxTextWidth,
                lineY, Math.max(2, (bottom - lineY - 8) / 16), deliveryBoard);
    }

    /**
     * With no usable station name, the source position serves as the row label.
     */
    private String getTrainStationRowLabel(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        String stationName = trainStationLink.getStationName();
        if (stationName != null && !stationName.isBlank()) return stationName;
        return safetyClutchLocationLabel(trainStationLink.getSourcePos());
    }

    /**
     * Precedence: an invalid non-empty manifest warns first; any orders decide by completion; then
     * assembling, a docked train, an inbound train name, and finally dim.
     */
    private int getTrainStationStatusColor(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        if (!trainStationLink.isValidManifest() && !trainStationLink.getManifest().isEmpty()) return WARN;
        var deliveryBoard = trainStationLink.getDeliveryBoard();
        if (deliveryBoard.getTotalOrders() > 0) {
            return deliveryBoard.getCompletedOrders() >= deliveryBoard.getTotalOrders() ? 0xFF44FF88 : ACCENT;
        }
        if (trainStationLink.isAssembling()) return WARN;
        if (trainStationLink.getCurrentCargoView().isTrainPresent()) return 0xFF44FF88;
        if (!trainStationLink.getNextTrainName().isEmpty()) return ACCENT;
        return DIM;
    }

    /**
     * Docked gives "NOW", an ETA from 0 to 30 seconds gives "SOON", a longer ETA gives a clock,
     * and a negative ETA gives "SIG" on a signal hold or "--:--".
     */
    private String getTrainStationEtaLabel(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        if (trainStationLink.getCurrentCargoView().isTrainPresent()) return "NOW";
        if (trainStationLink.getNextTrainEtaSeconds() >= 0) {
            if (trainStationLink.getNextTrainEtaSeconds() <= 30) return "SOON";
            return formatEtaClock(trainStationLink.getNextTrainEtaSeconds());
        }
        if (trainStationLink.isNextTrainWaitingForSignal()) return "SIG";
        return "--:--";
    }

    /**
     * Follows the same precedence as the status colour, but splits the inbound case by signal hold
     * and ETA; all orders complete reads "Ready to complete".
     */
    private String getTrainStationStatusText(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        var deliveryBoard = trainStationLink.getDeliveryBoard();
        if (!trainStationLink.isValidManifest() && !trainStationLink.getManifest().isEmpty()) return "Manifest issue";
        if (deliveryBoard.getTotalOrders() > 0 && deliveryBoard.getCompletedOrders() >= deliveryBoard.getTotalOrders()) {
            return "Ready to complete";
        }
        if (trainStationLink.isAssembling()) return "Assembling";
        if (trainStationLink.getCurrentCargoView().isTrainPresent()) return "Train docked";
        if (!trainStationLink.getNextTrainName().isEmpty()) {
            if (trainStationLink.isNextTrainWaitingForSignal()) return "Signal hold";
            if (trainStationLink.getNextTrainEtaSeconds() >= 0) {
                if (trainStationLink.getNextTrainEtaSeconds() <= 30) return "Arriving soon";
                return "Inbound | ETA " + formatEtaClock(trainStationLink.getNextTrainEtaSeconds());
            }
            return "Inbound train";
        }
        if (deliveryBoard.getTotalOrders() > 0) return "No inbound train";
        return "No inbound train";
    }

    private int getTrainStationCargoSummaryColor(String summary, boolean trainPresent, boolean validManifest) {
        // Without a train the summary is always dim. Otherwise it warns when the manifest is
        // invalid or the lower-cased text contains "missing" or "invalid".
        if (!trainPresent) return DIM;
        String normalized = summary.toLowerCase();
        if (!validManifest || normalized.contains("missing") || normalized.contains("invalid")) return WARN;
        return ACCENT;
    }

    /**
     * Negative input is clamped to 0 and minutes are not capped: 125 gives "2:05" and 3700 gives
     * "61:40".
     */
    private String formatEtaClock(int totalSeconds) {
        int clampedSeconds = Math.max(0, totalSeconds);
        int minutes = clampedSeconds / 60;
        int seconds = clampedSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    private List<Map.Entry<FreightManifestResourceKey, Integer>> getTrainStationCargoEntries(FreightStationCargoView view) {
        // Copies the map entries into a new list so sorting does not touch the view's totals. It
        // sorts by amount descending, then by resource description ignoring case.
        List<Map.Entry<FreightManifestResourceKey, Integer>> entries = new ArrayList<>(view.getFreightTotals().getAmounts().entrySet());
        entries.sort(Comparator.comparingInt((Map.Entry<FreightManifestResourceKey, Integer> entry) -> entry.getValue()).reversed()
                .thenComparing(entry -> FreightManifestLogic.describeResource(entry.getKey()), String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    /**
     * Draws a titled cargo list and returns the y below it, which becomes the delivery board's
     * starting y.
     */
    private int renderTrainCargoPreviewSection(GuiGraphics graphics,
                                               int textLeft, int textRightLimit, int maxTextWidth,
                                               int startY, int maxRows, String title,
                                               FreightStationCargoView previewView) {
        int y = startY;
        graphics.drawString(font, title, textLeft, y, ACCENT);
        y += 14;

        // With no train, only the status message is shown and the section ends 18 pixels below it.
        if (!previewView.isTrainPresent()) {
            graphics.drawString(font, truncate(previewView.getStatusMessage(), maxTextWidth), textLeft, y, DIM);
            return y + 18;
        }

        List<Map.Entry<FreightManifestResourceKey, Integer>> entries = getTrainStationCargoEntries(previewView);
        if (entries.isEmpty()) {
            graphics.drawString(font, "No cargo detected.", textLeft, y, DIM);
            return y + 18;
        }

        // One row is always held back for the overflow line. With maxRows 4 and 6 entries, 3 rows
        // show plus "+3 more cargo types"; 4 entries also show 3 rows plus "+1 more".
        int visibleRows = Math.max(1, Math.min(entries.size(), Math.max(1, maxRows - 1)));
        for (int i = 0; i < visibleRows; i++) {
            Map.Entry<FreightManifestResourceKey, Integer> entry = entries.get(i);
            String amountLabel = FreightManifestLogic.formatAmount(entry.getKey().getCargoKind(), entry.getValue());
            String resourceLabel = FreightManifestLogic.describeResource(entry.getKey());
            // The label gets the width left after the right-aligned amount and an 8-pixel gap, but
            // never less than 50 pixels.
            int labelWidth = Math.max(50, maxTextWidth - font.width(amountLabel) - 8);
            graphics.drawString(font, truncate(resourceLabel, labelWidth), textLeft, y, TEXT);
            graphics.drawString(font, amountLabel, textRightLimit - font.width(amountLabel), y, DIM);
            y += 16;
        }
        if (entries.size() > visibleRows) {
            graphics.drawString(font, "+" + (entries.size() - visibleRows) + " more cargo types", textLeft, y, DIM);
            y += 16;
        }
        // The 2-pixel gap separates the preview from the delivery section that follows.
        return y + 2;
    }

    private void renderDeliveryBoardSummary(GuiGraphics graphics,
                                            int mouseX, int mouseY,
                                            int textLeft, int textRightLimit, int maxTextWidth,
                                            int startY, int maxLines,
                                            DeliveryOrderBoardView deliveryBoard) {
        List<DeliveryOrderLineView> lines = deliveryBoard.getLineViews();
        List<DeliveryOrderHistoryEntry> history = deliveryBoard.getHistoryEntries();
        int y = startY;
        // The section may use maxLines rows of 16 pixels from startY, and the 14-pixel heading
        // comes out of that budget.
        int availableBottom = startY + maxLines * 16;

        graphics.drawString(font, "Delivery Orders", textLeft, y, ACCENT);
        y += 14;

        if (lines.isEmpty()) {
            graphics.drawString(font, truncate(deliveryBoard.getSummaryStatus(), maxTextWidth), textLeft, y, DIM);
            y += 16;
        } else {
            // Rows are reserved for the history header and entries before orders are listed. With
            // startY 100 and maxLines 8, there are (228 - 114) / 16 = 7 lines. Five collapsed
            // history entries reserve 2 + 2 = 4 rows, leaving 3 orders; expanded, they reserve 7
            // rows, leaving the minimum of 1.
            int availableLines = Math.max(1, (availableBottom - y) / 16);
            int reserveRows = history.isEmpty() ? 0 : ((factoryDeliveryHistoryExpanded) ? Math.min(6, history.size()) : Math.min(2, history.size())) + 2;
            int maxVisibleLines = Math.max(1, availableLines - reserveRows);
            for (int i = 0; i < lines.size() && i < maxVisibleLines; i++) {
                DeliveryOrderLineView line = lines.get(i);
                String status = formatDeliveryBoardLineStatus(line);
                int statusWidth = font.width(status);
                int labelWidth = Math.max(50, maxTextWidth - statusWidth - 8);
                graphics.drawString(font, truncate(formatDeliveryBoardLineLabel(line), labelWidth), textLeft, y,
                        getDeliveryBoardLineColor(line));
                graphics.drawString(font, status, textRightLimit - statusWidth, y, line.isDismissed() ? DIM : ACCENT);
                y += 16;
            }
            // The overflow count is drawn only when the cursor is still above the budgeted bottom.
            if (lines.size() > maxVisibleLines && y < availableBottom) {
                graphics.drawString(font, "+" + (lines.size() - maxVisibleLines) + " more orders", textLeft, y, DIM);
                y += 16;
            }
        }

        // The history block is drawn only if at least 14 pixels remain. The toggle width is a
        // third of the text width, clamped to 88–132, so 300 gives 100.
        if (!history.isEmpty() && y < availableBottom - 14) {
            int toggleWidth = Math.min(132, Math.max(88, maxTextWidth / 3));
            renderFactoryButton(graphics, textLeft, y, toggleWidth, 14,
                    factoryDeliveryHistoryExpanded ? "Recent History \u25BC" : "Recent History \u25B6",
                    true, factoryDeliveryHistoryExpanded, mouseX, mouseY,
                    FactoryClickAction.TOGGLE_DELIVERY_HISTORY, factorySelectedClutchId);
            y += 18;
            // Shows all entries when expanded or 2 when collapsed, capped by the rows left and
            // never below 1.
            int maxHistoryRows = Math.max(1, Math.min(factoryDeliveryHistoryExpanded ? history.size() : 2,
                    (availableBottom - y) / 16));
            for (int i = 0; i < history.size() && i < maxHistoryRows; i++) {
                DeliveryOrderHistoryEntry entry = history.get(i);
                // Age is the board's current tick minus the entry tick, clamped at 0, so an entry
                // stamped later than the current tick reads as zero age.
                String age = FreightManifestLogic.formatTicks(Math.max(0L, deliveryBoard.getCurrentTick() - entry.getTick()));
                int ageWidth = font.width(age);
                int labelWidth = Math.max(50, maxTextWidth - ageWidth - 8);
                String line = entry.getTitle() + ": " + entry.getDetail();
                graphics.drawString(font, truncate(line, labelWidth), textLeft, y, getDeliveryHistoryColor(entry));
                graphics.drawString(font, age, textRightLimit - ageWidth, y, DIM);
                y += 16;
            }
        }
    }

    private String formatDeliveryBoardLineLabel(DeliveryOrderLineView line) {
        // Builds a check mark or bullet, the reset-mode badge for the line's interval, the
        // operation name, the formatted target and the resource name.
        String status = line.isComplete() ? "\u2714" : "\u2022";
        String modeBadge = "[" + line.getResetMode().getBadgeLabel(line.getResetIntervalValue()) + "]";
        return status + " " + modeBadge + " " + line.getOperation().getDisplayName() + " "
                + FreightManifestLogic.formatAmount(line.getCargoKind(), line.getTargetAmount()) + " "
                + line.getDisplayName();
    }

    private String formatDeliveryBoardLineStatus(DeliveryOrderLineView line) {
        // The target is shown as at least 1, so a zero target reads "/1". Hidden and done states
        // take precedence over the reset countdown.
        String counts = line.getDeliveredAmount() + "/" + Math.max(1, line.getTargetAmount());
        if (line.isDismissed()) return counts + " hidden";
        if (line.isComplete()) return counts + " done";
        // The countdown is appended only while ticks remain, for example "3/10 | " followed by the
        // formatted ticks.
        if (line.getTicksUntilReset() > 0L) {
            return counts + " | " + FreightManifestLogic.formatTicks(line.getTicksUntilReset());
        }
        return counts;
    }

    /**
     * Hidden lines are dim even when complete; complete lines use the fixed literal colour.
     */
    private int getDeliveryBoardLineColor(DeliveryOrderLineView line) {
        if (line.isDismissed()) return DIM;
        return line.isComplete() ? 0xFF44FF88 : TEXT;
    }

    private int getDeliveryHistoryColor(DeliveryOrderHistoryEntry entry) {
        // As a switch expression with no default, it must cover every history type, so a new type
        // has to be given a colour here before it will compile.
        return switch (entry.getType()) {
            case COMPLETED, MANUAL_COMPLETE, SHOWN -> 0xFF44FF88;
            case HIDDEN -> DIM;
            case AUTO_RESET, MANUAL_RESET -> ACCENT;
        };
    }

    /**
     * Disabled overrides tripped, and tripped overrides armed.
     */
    private String getSafetyClutchStatusLabel(SafetyClutchSettings settings, boolean tripped, boolean armed) {
        if (!settings.isEnabled()) return "Disabled";
        if (tripped) return "Tripped";
        return armed ? "Armed" : "Idle";
    }

    /**
     * Uses the same precedence as the label, so the text and its colour always describe the same
     * state.
     */
    private int getSafetyClutchStatusColor(SafetyClutchSettings settings, boolean tripped, boolean armed) {
        if (!settings.isEnabled()) return DIM;
        if (tripped) return WARN;
        return armed ? 0xFF44FF88 : ACCENT;
    }

    private String getTransmissionStatusLabel(AutoTransmissionClutchSettings settings,
                                              AutoTransmissionClutchBE.AlarmState alarm,
                                              boolean running,
                                              float totalRatio) {
        // The alarms are checked before the gear state. A ratio within 0.01 of 1 is pass-through:
        // 1.05 is boosting, 0.9 is throttling and 1.005 is pass-through.
        if (!settings.isEnabled()) return "Disabled";
        if (alarm == AutoTransmissionClutchBE.AlarmState.VERY_CONCERNING) return "VERY LOW RPM!";
        if (alarm == AutoTransmissionClutchBE.AlarmState.CONCERNING) return "Low RPM Warning";
        if (!running) return "Idle";
        if (totalRatio > 1.01f) return "Boosting";
        if (totalRatio < 0.99f) return "Throttling";
        return "Pass-through";
    }

    /**
     * Matches the label's precedence. The milder alarm uses its own literal colour, and any ratio
     * more than 0.01 from 1 uses the accent colour.
     */
    private int getTransmissionStatusColor(AutoTransmissionClutchSettings settings,
                                           AutoTransmissionClutchBE.AlarmState alarm,
                                           boolean running,
                                           float totalRatio) {
        if (!settings.isEnabled()) return DIM;
        if (alarm == AutoTransmissionClutchBE.AlarmState.VERY_CONCERNING) return WARN;
        if (alarm == AutoTransmissionClutchBE.AlarmState.CONCERNING) return 0xFFFFFF00;
        if (!running) return ACCENT;
        if (Math.abs(totalRatio - 1f) > 0.01f) return ACCENT;
        return 0xFF44FF88;
    }

    /**
     * Disabled wins over every topology status. In the OK case, balancing reads as balancing; when
     * not balancing, a running network reads as standby and anything else as idle.
     */
    private String getLoadBalancerStatusLabel(LoadBalancerSettings settings,
                                              LoadBalancerBE.TopologyStatus status,
                                              boolean running,
                                              boolean balancing) {
        if (!settings.isEnabled()) return "Disabled";
        return switch (status) {
            case NO_SOURCE -> "Idle";
            case NO_BRANCHES -> "No branches";
            case SIDE_INPUT -> "Wrong input";
            case MERGED_BRANCHES -> "Merged branches";
            case BRANCH_SOURCE -> "Branch source";
            case TRUNCATED -> "Topology limit";
            case OK -> {
                if (balancing) yield "Balancing";
                if (running) yield "Standby";
                yield "Idle";
            }
        };
    }

    /**
     * A disabled balancer gets DIM whatever its status. For OK, balancing and the case where
     * neither flag is set give ACCENT, and only running without balancing gets the separate
     * literal. The switch has no default, so adding a TopologyStatus constant will not compile
     * until it is mapped here.
     */
    private int getLoadBalancerStatusColor(LoadBalancerSettings settings, LoadBalancerBE.TopologyStatus status,
                                           boolean running, boolean balancing) {
        if (!settings.isEnabled()) return DIM;
        return switch (status) {
            case OK -> balancing ? ACCENT : running ? 0xFF44FF88 : ACCENT;
            case NO_SOURCE -> DIM;
            case NO_BRANCHES, TRUNCATED -> 0xFFFFFF00;
            case SIDE_INPUT, MERGED_BRANCHES, BRANCH_SOURCE -> WARN;
        };
    }

    /**
     * Checks run in this order: disabled, then each faulty topology status. Only OK goes on to the
     * load-based runtime hint, so the stress figures are ignored whenever the topology is faulty.
     */
    private String getLoadBalancerHint(LoadBalancerSettings settings, LoadBalancerBE.TopologyStatus status,
                                       float capacitySU, float coreLoadSU, float leftLoadSU,
                                       float rightLoadSU, float leftBudgetSU, float rightBudgetSU) {
        if (!settings.isEnabled()) return "Re-enable the balancer to resume branch control.";
        return switch (status) {
            case NO_SOURCE -> "Feed RPM into the rear shaft to wake it up.";
            case NO_BRANCHES -> "Attach machines to the left or right output shafts.";
            case SIDE_INPUT -> "The rear shaft must be the only power input.";
            case MERGED_BRANCHES -> "Keep left and right output networks separated.";
            case BRANCH_SOURCE -> "Remove motors or controllers from the output branches.";
            case TRUNCATED -> "Topology scan hit its limit; simplify the branch network.";
            case OK -> getLoadBalancerRuntimeHint(settings, capacitySU, coreLoadSU,
                    leftLoadSU, rightLoadSU, leftBudgetSU, rightBudgetSU);
        };
    }

    /**
     * STRICT returns early. Otherwise the upper bound is turned into SU: in percentage mode it is
     * a share of capacity, otherwise it is taken as absolute SU. The right share is the remainder,
     * so the two shares always add up to the upper bound. Example: capacity 256 at 50% gives 128;
     * a 25% left share gives left 32 and right 96.
     */
    private String getLoadBalancerRuntimeHint(LoadBalancerSettings settings, float capacitySU,
                                              float coreLoadSU, float leftLoadSU, float rightLoadSU,
                                              float leftBudgetSU, float rightBudgetSU) {
        if (settings.getSharingMode() == LoadBalancerSettings.SharingMode.STRICT) {
            return "Strict keeps each branch inside its own share.";
        }
        float activeUpperSU = settings.getLimitMode() == LoadBalancerSettings.LimitMode.PERCENTAGE
                ? capacitySU * settings.getUpperBound() / 100f
                : settings.getUpperBound();
        float leftShareSU = activeUpperSU * settings.getLeftSharePct() / 100f;
        float rightShareSU = activeUpperSU - leftShareSU;
        // A branch counts as borrowing only when both its demand and its granted load exceed its
        // share by more than 0.5 SU, which stops float noise from flipping the hint. With a left
        // share of 32, demand 40 and load 35, the left branch is borrowing.
        boolean leftBorrowing = leftBudgetSU > leftShareSU + 0.5f && leftLoadSU > leftShareSU + 0.5f;
        boolean rightBorrowing = rightBudgetSU > rightShareSU + 0.5f && rightLoadSU > rightShareSU + 0.5f;
        float totalLoadSU = coreLoadSU + leftLoadSU + rightLoadSU;
        // A side is named only when exactly one branch borrows. When both borrow, the code falls
        // through to the fill and hold checks below.
        if (leftBorrowing && !rightBorrowing) return "Elastic is borrowing unused headroom toward the left branch.";
        if (rightBorrowing && !leftBorrowing) return "Elastic is borrowing unused headroom toward the right branch.";
        // Filling means the total load, core included, is more than 0.5 SU below the upper bound.
        // Example: upper 128 and total 120 gives filling; total 127.8 gives hold.
        if (totalLoadSU < activeUpperSU - 0.5f) return "Elastic is filling spare capacity toward the upper band.";
        return "Elastic is holding both branches near the active band.";
    }

    /**
     * Colors a branch by how much of its budget its load takes. No branch attached gives WARN. A
     * budget of zero or less returns before the division, so the ratio never divides by zero.
     */
    private int getBranchLoadColor(boolean attached, float loadSU, float budgetSU) {
        if (!attached) return WARN;
        if (budgetSU <= 0) return 0xFFFFFF00;
        // Example: a load of 90 on a 100 budget gives a ratio of 0.9, which falls in the 0.85 to 1
        // band and selects 0xFFFFA500. A ratio of 1 or more gives WARN, and below 0.85 gives
        // ACCENT.
        float ratio = loadSU / budgetSU;
        if (ratio >= 1f) return WARN;
        if (ratio >= 0.85f) return 0xFFFFA500;
        return ACCENT;
    }

    /**
     * Short label that follows the same decision order as getLoadBalancerHint and
     * getLoadBalancerRuntimeHint, so label and hint should always describe the same state for the
     * same inputs.
     */
    private String getLoadBalancerRuntimeLabel(LoadBalancerSettings settings, LoadBalancerBE.TopologyStatus status,
                                               float capacitySU, float coreLoadSU, float leftLoadSU,
                                               float rightLoadSU, float leftBudgetSU, float rightBudgetSU) {
        if (!settings.isEnabled()) return "Disabled";
        if (status != LoadBalancerBE.TopologyStatus.OK) {
            return switch (status) {
                case NO_SOURCE -> "Waiting for RPM";
                case NO_BRANCHES -> "Waiting for branch";
                case SIDE_INPUT -> "Wrong input";
                case MERGED_BRANCHES -> "Branches merged";
                case BRANCH_SOURCE -> "Branch source";
                case TRUNCATED -> "Topology limit";
                // The default arm only covers OK, which the guard above already rules out. The
                // compiler still needs it because the switch expression has to be exhaustive.
                default -> "Standby";
            };
        }
        if (settings.getSharingMode() == LoadBalancerSettings.SharingMode.STRICT) return "Strict share";
        // Uses the shared bound helper, while the runtime hint repeats the same formula inline.
        // Both must change together or the label and the hint will disagree.
        float activeUpperSU = getLoadBalancerBoundSU(settings.getUpperBound(), settings.getLimitMode(), capacitySU);
        float leftShareSU = activeUpperSU * settings.getLeftSharePct() / 100f;
        float rightShareSU = activeUpperSU - leftShareSU;
        boolean leftBorrowing = leftBudgetSU > leftShareSU + 0.5f && leftLoadSU > leftShareSU + 0.5f;
        boolean rightBorrowing = rightBudgetSU > rightShareSU + 0.5f && rightLoadSU > rightShareSU + 0.5f;
        float totalLoadSU = coreLoadSU + leftLoadSU + rightLoadSU;
        if (leftBorrowing && !rightBorrowing) return "Borrowing left";
        if (rightBorrowing && !leftBorrowing) return "Borrowing right";
        if (totalLoadSU < activeUpperSU - 0.5f) return "Filling spare";
        return "Elastic hold";
    }

    /**
     * Percentage mode scales capacity: 75 with a capacity of 512 gives 384 SU. Absolute mode
     * returns the bound unchanged.
     */
    private float getLoadBalancerBoundSU(float bound, LoadBalancerSettings.LimitMode limitMode, float capacitySU) {
        return limitMode == LoadBalancerSettings.LimitMode.PERCENTAGE ? capacitySU * bound / 100f : bound;
    }

    /**
     * Gives the bound as a 0..1 fraction for drawing a band. Absolute bounds are divided by the
     * maximum capacity with a floor of 1, so a capacity of 0 cannot divide by zero. Example: bound
     * 300 with capacity 0 gives 300/1, which is clamped to 1.
     */
    private float getLoadBalancerBandFraction(float bound, LoadBalancerSettings.LimitMode limitMode,
                                              float maxCapacitySU) {
        if (limitMode == LoadBalancerSettings.LimitMode.PERCENTAGE) {
            return Math.min(1f, Math.max(0f, bound / 100f));
        }
        return Math.min(1f, Math.max(0f, bound / Math.max(1f, maxCapacitySU)));
    }

    /**
     * The upper fraction is clamped into 0..1 and a 0.0001 margin is added, so a stress that only
     * equals the bound after float rounding is not counted as exceeding it. An upper of 1.2
     * becomes 1, and stress must then be above 1.0001.
     */
    private boolean stressFractionExceedsUpper(float stressFraction, float upperFraction) {
        return stressFraction > Math.min(1f, Math.max(0f, upperFraction)) + 0.0001f;
    }

    /**
     * Returns speed per unit of side modifier. The source pair is preferred, the request pair is the
     * fallback, and 0 is returned when both have a near-zero member. The 0.0001 absolute-value
     * guards prevent division by zero or by tiny values, and the sign of the inputs carries
     * through to the result.
     */
    private float estimateLoadBalancerSourceSpeed(float sourceModifier, float applicableSourceSpeed,
                                                  float fallbackModifier, float fallbackRequestSpeed) {
        if (Math.abs(sourceModifier) > 0.0001f && Math.abs(applicableSourceSpeed) > 0.0001f) {
            return applicableSourceSpeed / sourceModifier;
        }
        if (Math.abs(fallbackModifier) > 0.0001f && Math.abs(fallbackRequestSpeed) > 0.0001f) {
            return fallbackRequestSpeed / fallbackModifier;
        }
        return 0;
    }

    /**
     * Returns null when the position, the client or the level is missing, or when the block entity
     * at that position is absent or of another type, because instanceof is false for null.
     */
    private AutoTransmissionClutchBE getLoadedAutoTransmission(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof AutoTransmissionClutchBE clutch ? clutch : null;
    }

    /**
     * Always returns true, so the caller treats the click as handled even when opening fails. The
     * failure is shown through showExportFeedback with a §c-prefixed message instead.
     */
    private boolean openAutoTransmissionControls(String linkId) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink link = panel.getAutoTransmissionClutchLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected transmission link is missing", false);
            return true;
        }
        AutoTransmissionClutchBE clutch = getLoadedAutoTransmission(link.getSourcePos());
        if (clutch == null) {
            showExportFeedback("§cSelected transmission is not client-loaded", false);
            return true;
        }
        // Hands this screen to the helper together with the live block entity. Opening is possible
        // only for a block the client has loaded.
        ClientScreenHelper.openAutoTransmissionClutch(clutch, this);
        return true;
    }

    /**
     * Returns null only when the link is gone. When the block is loaded, its current settings win
     * over the link's cached settings, so edits start from the freshest state available on the
     * client.
     */
    private AutoTransmissionClutchSettings copyTransmissionSettings(String linkId) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink link = panel.getAutoTransmissionClutchLink(linkId);
        if (link == null) return null;
        AutoTransmissionClutchBE clutch = getLoadedAutoTransmission(link.getSourcePos());
        return clutch != null ? clutch.getSettings() : link.getSettings();
    }

    /**
     * Returns true even when nothing is sent because the link or the settings are null. The packet
     * targets the device's source position, not the panel's position.
     */
    private boolean sendTransmissionSettings(String linkId, AutoTransmissionClutchSettings settings) {
        StatsDisplayPanelBE.AutoTransmissionClutchLink link = panel.getAutoTransmissionClutchLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new AutoTransmissionClutchConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Same lookup pattern as getLoadedAutoTransmission, narrowed to LoadBalancerBE.
     */
    private LoadBalancerBE getLoadedLoadBalancer(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof LoadBalancerBE balancer ? balancer : null;
    }

    /**
     * Same flow as openAutoTransmissionControls: a missing link or an unloaded block gives
     * feedback, and the click is still consumed.
     */
    private boolean openLoadBalancerControls(String linkId) {
        StatsDisplayPanelBE.LoadBalancerLink link = panel.getLoadBalancerLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected load balancer link is missing", false);
            return true;
        }
        LoadBalancerBE balancer = getLoadedLoadBalancer(link.getSourcePos());
        if (balancer == null) {
            showExportFeedback("§cSelected load balancer is not client-loaded", false);
            return true;
        }
        ClientScreenHelper.openLoadBalancer(balancer, this);
        return true;
    }

    /**
     * Live block-entity settings are preferred over the link's cached copy. Null means the link id
     * no longer resolves.
     */
    private LoadBalancerSettings copyLoadBalancerSettings(String linkId) {
        StatsDisplayPanelBE.LoadBalancerLink link = panel.getLoadBalancerLink(linkId);
        if (link == null) return null;
        LoadBalancerBE balancer = getLoadedLoadBalancer(link.getSourcePos());
        return balancer != null ? balancer.getSettings() : link.getSettings();
    }

    /**
     * A missing link or null settings is silently treated as handled. Otherwise one config packet
     * is sent to the balancer's source position.
     */
    private boolean sendLoadBalancerSettings(String linkId, LoadBalancerSettings settings) {
        StatsDisplayPanelBE.LoadBalancerLink link = panel.getLoadBalancerLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new LoadBalancerConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Resolves to the controller returned by getControllerBE rather than to the block at the link
     * position, so reading and opening go through the controller.
     */
    private MiniDisplayBE getLoadedMiniDisplay(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof MiniDisplayBE display
                ? display.getControllerBE()
                : null;
    }

    /**
     * Feedback names the stats link. Opening uses the controller resolved above, not the linked
     * block itself.
     */
    private boolean openMiniDisplayControls(String linkId) {
        StatsDisplayPanelBE.MiniDisplayLink link = panel.getMiniDisplayLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected stats link is missing", false);
            return true;
        }
        MiniDisplayBE display = getLoadedMiniDisplay(link.getSourcePos());
        if (display == null) {
            showExportFeedback("§cSelected mini display is not client-loaded", false);
            return true;
        }
        ClientScreenHelper.openMiniDisplay(display, this);
        return true;
    }

    /**
     * The controller's settings are preferred when it is loaded, and the link's cached settings
     * are used otherwise.
     */
    private MiniDisplaySettings copyMiniDisplaySettings(String linkId) {
        StatsDisplayPanelBE.MiniDisplayLink link = panel.getMiniDisplayLink(linkId);
        if (link == null) return null;
        MiniDisplayBE display = getLoadedMiniDisplay(link.getSourcePos());
        return display != null ? display.getSettings() : link.getSettings();
    }

    /**
     * Sends to the link's source position even though reads went through the controller.
     */
    private boolean sendMiniDisplaySettings(String linkId, MiniDisplaySettings settings) {
        StatsDisplayPanelBE.MiniDisplayLink link = panel.getMiniDisplayLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new MiniDisplayConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Same typed lookup as the other getLoaded helpers, for SafetyClutchBE.
     */
    private SafetyClutchBE getLoadedSafetyClutch(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof SafetyClutchBE clutch ? clutch : null;
    }

    /**
     * Same typed lookup as the other getLoaded helpers, for KineticFlywheelBE.
     */
    private KineticFlywheelBE getLoadedKineticFlywheel(BlockPos pos) {
        if (pos == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(pos) instanceof KineticFlywheelBE flywheel ? flywheel : null;
    }

    /**
     * Same live-over-cached preference as the other copy helpers. Null means the link id no longer
     * resolves.
     */
    private KineticFlywheelSettings copyKineticFlywheelSettings(String linkId) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(linkId);
        if (link == null) return null;
        KineticFlywheelBE flywheel = getLoadedKineticFlywheel(link.getSourcePos());
        return flywheel != null ? flywheel.getSettings() : link.getSettings();
    }

    /**
     * No packet is sent for a missing link or null settings, but the click still counts as
     * handled.
     */
    private boolean sendKineticFlywheelSettings(String linkId, KineticFlywheelSettings settings) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new KineticFlywheelConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Uses the action form of the config packet. Only the link is checked; action is passed
     * through as given.
     */
    private boolean sendKineticFlywheelAction(String linkId,
                                              KineticFlywheelConfigPacket.Action action) {
        StatsDisplayPanelBE.KineticFlywheelLink link = panel.getKineticFlywheelLink(linkId);
        if (link == null) return true;
        PacketDistributor.sendToServer(new KineticFlywheelConfigPacket(link.getSourcePos(), action),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Same open flow as the other devices, with clutch-specific feedback.
     */
    private boolean openSafetyClutchControls(String linkId) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null) {
            showExportFeedback("§cSelected clutch link is missing", false);
            return true;
        }
        SafetyClutchBE clutch = getLoadedSafetyClutch(link.getSourcePos());
        if (clutch == null) {
            showExportFeedback("§cSelected clutch is not client-loaded", false);
            return true;
        }
        ClientScreenHelper.openSafetyClutch(clutch, this);
        return true;
    }

    /**
     * Live clutch settings are preferred over the link's cached copy.
     */
    private SafetyClutchSettings copySafetyClutchSettings(String linkId) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null) return null;
        SafetyClutchBE clutch = getLoadedSafetyClutch(link.getSourcePos());
        return clutch != null ? clutch.getSettings() : link.getSettings();
    }

    /**
     * A missing link or null settings sends nothing and still returns true.
     */
    private boolean sendSafetyClutchSettings(String linkId, SafetyClutchSettings settings) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null || settings == null) return true;
        PacketDistributor.sendToServer(new SafetyClutchConfigPacket(link.getSourcePos(), settings),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Action variant of the clutch packet, checked only for a missing link.
     */
    private boolean sendSafetyClutchAction(String linkId, SafetyClutchConfigPacket.Action action) {
        StatsDisplayPanelBE.SafetyClutchLink link = panel.getSafetyClutchLink(linkId);
        if (link == null) return true;
        PacketDistributor.sendToServer(new SafetyClutchConfigPacket(link.getSourcePos(), action),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Plays the standard UI button click. Callers vary the pitch, and all click handlers here pass
     * 1.0.
     */
    private void playPanelClick(float pitch) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    /**
     * Rebuilds the whole entry list from the current manifest and station links on every call,
     * then searches it linearly by id. Returns null when no entry matches, including when id is
     * null, since equals on a non-null id returns false for null.
     */
    private FactoryFreightEntry findFactoryFreightEntry(String id) {
        List<FactoryFreightEntry> entries = getFactoryFreightEntries(
                getFactoryManifestLinks(), getFactoryTrainStationLinks());
        for (FactoryFreightEntry entry : entries) {
            if (entry.id.equals(id)) return entry;
        }
        return null;
    }

    /**
     * The action needs a manifest link on the matching entry. Both an unknown id and an entry
     * without a manifest give the same clipboard feedback and consume the click.
     */
    private boolean sendFactoryFreightAction(String id, DeliveryOrderAction action) {
        FactoryFreightEntry entry = findFactoryFreightEntry(id);
        if (entry == null || entry.manifestLink == null) {
            showExportFeedback("§cNo clipboard linked for this freight view", false);
            return true;
        }
        PacketDistributor.sendToServer(new FreightManifestDeliveryOrderActionPacket(
                entry.manifestLink.getSourcePos(), null, action), new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Handles only the preset and nose actions. A hit on any other action does not stop the scan,
     * so a lower target underneath can still take the click. valueOf throws
     * IllegalArgumentException if value is not a constant name.
     */
    private boolean handleVehicleSettingsPageClick(double mx, double my) {
        // Walk backwards so the most recently registered (topmost) target wins
        for (int i = vehicleClickTargets.size() - 1; i >= 0; i--) {
            VehicleClickTarget target = vehicleClickTargets.get(i);
            if (!target.contains(mx, my)) continue;
            switch (target.action) {
                case SET_PRESET -> {
                    panel.getSettings().setVehiclePreset(
                            StatsDisplaySettings.VehiclePreset.valueOf(target.value));
                    playPanelClick(1.0f);
                    // Settings are changed before applyPanelSettingsChange and rebuildWidgets are
                    // called, so both calls see the new preset.
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case SET_NOSE -> {
                    panel.getSettings().setNoseSetting(
                            StatsDisplaySettings.NoseSetting.valueOf(target.value));
                    playPanelClick(1.0f);
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                // Other actions do nothing here, and the loop keeps scanning earlier targets
                // instead of returning.
                default -> { }
            }
        }
        return false;
    }

    /**
     * Same backward scan as the vehicle handler, but only SET_PRESET acts. Returns false when
     * nothing handled the click, so the caller can try other handlers.
     */
    private boolean handleBattleBoardPresetClick(double mx, double my) {
        for (int i = battleBoardClickTargets.size() - 1; i >= 0; i--) {
            BattleBoardClickTarget target = battleBoardClickTargets.get(i);
            if (!target.contains(mx, my)) continue;
            switch (target.action) {
                case SET_PRESET -> {
                    panel.getSettings().setBattleBoardPreset(
                            StatsDisplaySettings.BattleBoardPreset.valueOf(target.value));
                    playPanelClick(1.0f);
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                // Other actions fall through, and the scan continues to lower targets.
                default -> { }
            }
        }
        return false;
    }

    /**
     * Returns true only when the 3D battle viewport actually drew something; every early false
     * leaves the graph area untouched for another renderer.
     */
    private boolean tryRenderBattleTacticalV2Viewport3D(
            GuiGraphics graphics,
            float partialTick) {
        String pageId = getCurrentSourcePageId();
        if (pageId == null || pageId.isEmpty()) {
            return false;
        }
        if (getCurrentBattleTacticalV2Link() == null) {
            return false;
        }
        // A per-position force-2D flag turns off the 3D path even when a valid link exists.
        if (BattleTacticalV2Viewport3D.isForce2D(panel.getBlockPos())) {
            return false;
        }
        // Passes along the render tick and partial tick so the viewport can interpolate between
        // ticks.
        return BattleTacticalV2Viewport3D.render(
                graphics,
                font,
                graphLeft,
                graphTop,
                graphWidth,
                graphHeight,
                panel,
                pageId,
                getGuiRenderTick(),
                partialTick);
    }

    /**
     * Draws one magenta line of text in the graph corner with the current source, its type, the
     * display mode, the tab, the link count and the matched view mode.
     */
    private void renderV2DispatchDiagnostic(GuiGraphics graphics) {
        String pageId = getCurrentSourcePageId();
        SourceConfig source = pageId == null || pageId.isEmpty()
                ? null
                : panel.getSourceRegistry().get(pageId);
        String sourceType = source == null ? "null" : String.valueOf(source.getSourceType());
        // Stays -99 when there is no source or every link is null, so the printed value shows that
        // nothing was read.
        int viewMode = -99;

        int links = panel.getBattleScreenLinks().size();
        if (source != null) {
            // Each non-null link overwrites viewMode and the loop stops at the first link whose
            // source position matches; with no match, the last non-null link's mode is printed.
            for (StatsDisplayPanelBE.BattleScreenLink l : panel.getBattleScreenLinks()) {
                if (l == null) {
                    continue;
                }
                viewMode = l.getBattleViewMode();
                if (source.getSourcePos() != null && source.getSourcePos().equals(l.getSourcePos())) {
                    break;
                }
            }
        }

        String dbg = "V2DBG src=" + (pageId == null ? "-" : pageId)
                + " type=" + sourceType
                + " mode=" + panel.getSettings().getDisplayMode()
                + " tab=" + selectedTab
                + " links=" + links
                + " viewMode=" + viewMode;
        graphics.drawString(this.font, dbg, graphLeft + 2, graphTop + 2, 0xFFFF80FF, false);
    }

    /**
     * Draws the preset chooser bar in the bottom-right corner, only on battle-screen sources.
     */
    private void renderBattleBoardPresetOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        String pageId = getCurrentSourcePageId();
        if (pageId == null) {
            return;
        }
        SourceConfig source = panel.getSourceRegistry().get(pageId);
        if (!isBattleScreenSource(source)) {
            return;
        }

        // One chip for every preset, so adding an enum value widens the bar with no layout changes
        // here.
        StatsDisplaySettings.BattleBoardPreset[] presets = StatsDisplaySettings.BattleBoardPreset.values();
        StatsDisplaySettings.BattleBoardPreset active = panel.getSettings().getBattleBoardPreset();
        int padding = 8;
        int gap = 4;
        int maxW = panelWidth - 20;
        // Chip width is the room left after 104 pixels for the label and the gaps, split evenly
        // and clamped to 48..78. For example, with panelWidth 420 and 3 presets: (400-104-8)/3 =
        // 96, clamped to 78.
        int chipW = Math.max(48, Math.min(78, (maxW - 104 - gap * Math.max(0, presets.length - 1)) / Math.max(1, presets.length)));
        int chipsW = presets.length * chipW + gap * Math.max(0, presets.length - 1);
        // Label width takes what the chips leave but never less than 72; continuing the example,
        // 400-242-16-4 = 138, so barW = 16+138+4+242 = 400, exactly maxW.
        int labelW = Math.max(72, maxW - chipsW - padding * 2 - 4);
        int barW = padding * 2 + labelW + 4 + chipsW;
        int barH = 22;
        // Right-aligned 10 pixels from the panel edge and 32 above the bottom, so it sits above
        // the lower strip of the panel.
        int barX = panelLeft + panelWidth - barW - 10;
        int barY = panelTop + panelHeight - barH - 32;

        graphics.fill(barX, barY, barX + barW, barY + barH, BG);
        border(graphics, barX, barY, barW, barH, BORDER);
        graphics.fill(barX + 1, barY + 1, barX + barW - 1, barY + 3, ACCENT);

        // Label is shortened to fit its column but always gets at least 36 pixels.
        String label = truncate("Battle Bridge: " + active.getDisplayName(), Math.max(36, labelW - 6));
        graphics.drawString(this.font, label, barX + padding, barY + 7, TEXT);

        // Chips are right-aligned inside the bar, so any extra width from the 72 minimum label
        // width goes to the label side.
        int chipX = barX + barW - padding - chipsW;
        for (int i = 0; i < presets.length; i++) {
            renderBattleBoardPresetChip(graphics, chipX + i * (chipW + gap), barY + 2, chipW, 18,
                    presets[i], presets[i] == active, mouseX, mouseY);
        }
    }

    /**
     * Selected chips use TAB_SEL with an ACCENT border; otherwise hover picks TAB_HOVER over
     * TAB_BG.
     */
    private void renderBattleBoardPresetChip(GuiGraphics graphics, int x, int y, int w, int h,
            StatsDisplaySettings.BattleBoardPreset preset, boolean selected, int mouseX, int mouseY) {
        // Hover uses the same half-open bounds as the click targets, so highlight and click always
        // agree.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? TAB_SEL : (hover ? TAB_HOVER : TAB_BG);
        graphics.fill(x, y, x + w, y + h, bg);
        border(graphics, x, y, w, h, selected ? ACCENT : BORDER);
        String label = truncate(preset.getDisplayName(), Math.max(24, w - 12));
        graphics.drawString(this.font, label, x + 6, y + 5, selected ? TEXT : DIM);
        // Registers the chip as a click target while drawing, storing the enum constant name for
        // parsing later.
        battleBoardClickTargets.add(new BattleBoardClickTarget(BattleBoardClickAction.SET_PRESET,
                x, y, w, h, preset.name()));
    }

    /**
     * Returns true when a target handled the click; sends and opens pass on the result of their
     * helper, so a failed send reports as not handled.
     */
    private boolean handleFactoryPageClick(double mouseX, double mouseY) {
        // Walks from the end so the most recently drawn target wins where boxes overlap.
        for (int i = factoryClickTargets.size() - 1; i >= 0; i--) {
            FactoryClickTarget target = factoryClickTargets.get(i);
            if (!target.contains(mouseX, mouseY)) {
                continue;
            }
            // Click pitch tells actions apart: 1.0 for normal toggles, lower for reset, trip, park
            // and hide, higher for release and raising a value.
            switch (target.action) {
            case SELECT_CLUTCH:
                // Every SELECT_* case below repeats this step: store the id, collapse history,
                // click, and consume the event with no packet.
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case OPEN_CONTROLS:
                playPanelClick(1.0F);
                return openSafetyClutchControls(target.value);
            case TOGGLE_ENABLED: {
                playPanelClick(1.0F);
                // Changes a copy of the current settings and sends the whole object; the copy may
                // be null, and it is passed to the send helper unchanged.
                SafetyClutchSettings settings = copySafetyClutchSettings(target.value);
                if (settings != null) settings.setEnabled(!settings.isEnabled());
                return sendSafetyClutchSettings(target.value, settings);
            }
            case CYCLE_MODE: {
                playPanelClick(1.0F);
                SafetyClutchSettings settings = copySafetyClutchSettings(target.value);
                if (settings != null) settings.cycleMode();
                return sendSafetyClutchSettings(target.value, settings);
            }
            case MANUAL_RESET:
                playPanelClick(0.9F);
                return sendSafetyClutchAction(target.value, SafetyClutchConfigPacket.Action.MANUAL_RESET);
            case MANUAL_TRIP:
                playPanelClick(0.9F);
                return sendSafetyClutchAction(target.value, SafetyClutchConfigPacket.Action.MANUAL_TRIP);
            case SELECT_TRANSMISSION:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_LOAD_BALANCER:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_MINI_DISPLAY:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_FREIGHT:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_FLYWHEEL:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            // Flips whether discharge is armed on a copy before sending it.
            case TOGGLE_FLYWHEEL_ARMED: {
                playPanelClick(1.0F);
                KineticFlywheelSettings settings = copyKineticFlywheelSettings(target.value);
                if (settings != null) settings.setDischargeArmed(!settings.isDischargeArmed());
                return sendKineticFlywheelSettings(target.value, settings);
            }
            case FLYWHEEL_FORCE_PARK:
                playPanelClick(0.90F);
                return sendKineticFlywheelAction(target.value, KineticFlywheelConfigPacket.Action.FORCE_PARK);
            case FLYWHEEL_RELEASE:
                playPanelClick(1.05F);
                return sendKineticFlywheelAction(target.value, KineticFlywheelConfigPacket.Action.RELEASE);
            case FLYWHEEL_LOW_RESERVE_DOWN: {
                playPanelClick(0.95F);
                KineticFlywheelSettings settings = copyKineticFlywheelSettings(target.value);
                // Steps the low-reserve percentage by 5; any clamping is left to the settings
                // setter.
                if (settings != null) settings.setLowReservePct(settings.getLowReservePct() - 5.0F);
                return sendKineticFlywheelSettings(target.value, settings);
            }
            case FLYWHEEL_LOW_RESERVE_UP: {
                playPanelClick(1.05F);
                KineticFlywheelSettings settings = copyKineticFlywheelSettings(target.value);
                if (settings != null) settings.setLowReservePct(settings.getLowReservePct() + 5.0F);
                return sendKineticFlywheelSettings(target.value, settings);
            }
            // A local toggle only; nothing is sent, and the pitch rises on open and falls on
            // close.
            case TOGGLE_DELIVERY_HISTORY:
                factoryDeliveryHistoryExpanded = !factoryDeliveryHistoryExpanded;
                playPanelClick(factoryDeliveryHistoryExpanded ? 1.05F : 0.95F);
                return true;
            case OPEN_TRANSMISSION_CONTROLS:
                playPanelClick(1.0F);
                return openAutoTransmissionControls(target.value);
            case TOGGLE_TRANSMISSION_ENABLED: {
                playPanelClick(1.0F);
                AutoTransmissionClutchSettings settings = copyTransmissionSettings(target.value);
                if (settings != null) settings.setEnabled(!settings.isEnabled());
                return sendTransmissionSettings(target.value, settings);
            }
            case CYCLE_TRANSMISSION_LIMIT_MODE: {
                playPanelClick(1.0F);
                AutoTransmissionClutchSettings settings = copyTransmissionSettings(target.value);
                if (settings != null) settings.cycleLimitMode();
                return sendTransmissionSettings(target.value, settings);
            }
            case OPEN_LOAD_BALANCER_CONTROLS:
                playPanelClick(1.0F);
                return openLoadBalancerControls(target.value);
            case TOGGLE_LOAD_BALANCER_ENABLED: {
                playPanelClick(1.0F);
                LoadBalancerSettings settings = copyLoadBalancerSettings(target.value);
                if (settings != null) settings.setEnabled(!settings.isEnabled());
                return sendLoadBalancerSettings(target.value, settings);
            }
            case CYCLE_LOAD_BALANCER_LIMIT_MODE: {
                playPanelClick(1.0F);
                LoadBalancerSettings settings = copyLoadBalancerSettings(target.value);
                if (settings != null) settings.cycleLimitMode();
                return sendLoadBalancerSettings(target.value, settings);
            }
            case CYCLE_LOAD_BALANCER_SHARING_MODE: {
                playPanelClick(1.0F);
                LoadBalancerSettings settings = copyLoadBalancerSettings(target.value);
                if (settings != null) settings.cycleSharingMode();
                return sendLoadBalancerSettings(target.value, settings);
            }
            case OPEN_MINI_DISPLAY_CONTROLS:
                playPanelClick(1.0F);
                return openMiniDisplayControls(target.value);
            case CYCLE_MINI_DISPLAY_SOURCE_MODE: {
                playPanelClick(1.0F);
                MiniDisplaySettings settings = copyMiniDisplaySettings(target.value);
                if (settings != null) settings.cycleSourceMode();
                return sendMiniDisplaySettings(target.value, settings);
            }
            case TOGGLE_MINI_DISPLAY_LIT: {
                playPanelClick(1.0F);
                MiniDisplaySettings settings = copyMiniDisplaySettings(target.value);
                if (settings != null) settings.setLit(!settings.isLit());
                return sendMiniDisplaySettings(target.value, settings);
            }
            case TOGGLE_MINI_DISPLAY_LABELS: {
                playPanelClick(1.0F);
                MiniDisplaySettings settings = copyMiniDisplaySettings(target.value);
                if (settings != null) settings.setShowLabels(!settings.isShowLabels());
                return sendMiniDisplaySettings(target.value, settings);
            }
            case HIDE_DONE_ORDERS:
                playPanelClick(0.95F);
                return sendFactoryFreightAction(target.value, DeliveryOrderAction.HIDE_COMPLETED);
            case SHOW_HIDDEN_ORDERS:
                playPanelClick(1.0F);
                return sendFactoryFreightAction(target.value, DeliveryOrderAction.SHOW_HIDDEN);
            case RESET_DONE_ORDERS:
                playPanelClick(0.90F);
                return sendFactoryFreightAction(target.value, DeliveryOrderAction.RESET_COMPLETED);
            // Actions with no case fall out of the switch, and the loop goes on to targets
            // beneath.
            default:
                break;
            }
        }
        // Reached when no target contains the point, so the event can go to other handlers.
        return false;
    }

    /**
     * Scrolls the combined factory list by whole rows; returns false off the factory page, outside
     * the graph area or when everything already fits.
     */
    private boolean handleFactoryPageScroll(double mouseX, double mouseY, double delta) {
        if (!isFactoryPage()) {
            return false;
        }
        // Half-open bounds check against the graph area, like the click targets.
        if (mouseX < graphLeft || mouseX >= graphLeft + graphWidth
                || mouseY < graphTop || mouseY >= graphTop + graphHeight) {
            return false;
        }

        List<StatsDisplayPanelBE.SafetyClutchLink> clutchLinks = getFactoryClutchLinks();
        List<StatsDisplayPanelBE.KineticFlywheelLink> flywheelLinks = getFactoryFlywheelLinks();
        List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissionLinks = getFactoryTransmissionLinks();
        List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancerLinks = getFactoryLoadBalancerLinks();
        List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplayLinks = getFactoryMiniDisplayLinks();
        List<FactoryFreightEntry> freightEntries = getFactoryFreightEntries(getFactoryManifestLinks(), getFactoryTrainStationLinks());
        // Each row is 22 pixels after a 24-pixel header, with at least one row; e.g. graphHeight
        // 200 gives 176/22 = 8 visible rows.
        int visibleRows = Math.max(1, (graphHeight - 24) / 22);
        int totalRows = getFactoryListRowCount(clutchLinks, flywheelLinks, transmissionLinks, loadBalancerLinks, miniDisplayLinks, freightEntries);
        // With 12 rows and 8 visible, maxScroll is 4, so the first row shown can be 0..4.
        int maxScroll = Math.max(0, totalRows - visibleRows);
        // Returning false when nothing can scroll leaves the wheel event free for other handlers.
        if (maxScroll <= 0) {
            return false;
        }

        // Positive delta scrolls up, toward row 0; the int cast truncates, so deltas under 1 in
        // size do not move the list.
        factoryClutchScroll = Math.max(0, Math.min(factoryClutchScroll - (int) delta, maxScroll));
        return true;
    }

    /**
     * Counts goals the train already meets or exceeds; an empty goal map gives 0.
     */
    private int countCompletedManifestGoals(Map<FreightManifestResourceKey, Integer> goals, TrainCargoSnapshot train) {
        int complete = 0;
        for (Map.Entry<FreightManifestResourceKey, Integer> goal : goals.entrySet()) {
            // One lookup per goal key; train amounts for other keys do not matter.
            if (train.getAmount(goal.getKey()) >= goal.getValue()) {
                complete++;
            }
        }
        return complete;
    }

    /**
     * Gives out moved cargo across lines in order, so two lines for the same resource never count
     * the same units twice.
     */
    private List<ManifestProgressLine> buildManifestProgressLines(List<FreightManifestLine> lines, FreightStationCargoView cargo) {
        List<ManifestProgressLine> progress = new ArrayList<>();
        // Copies into new maps so taking from them here leaves the cargo view unchanged;
        // LinkedHashMap keeps the source order.
        Map<FreightManifestResourceKey, Integer> stationAvailable = new LinkedHashMap<>(cargo.getMovedToStation().getAmounts());
        Map<FreightManifestResourceKey, Integer> trainAvailable = new LinkedHashMap<>(cargo.getMovedToTrain().getAmounts());
        for (FreightManifestLine line : lines) {
            FreightManifestResourceKey key = line.getResourceKey();
            if (key == null || !line.hasSelection() || line.getAmount() <= 0) {
                progress.add(new ManifestProgressLine(line, 0, false));
                continue;
            }

            // UNLOAD lines draw on cargo moved to the station; any other operation draws on cargo
            // moved to the train.
            Map<FreightManifestResourceKey, Integer> source = line.getOperation() == ManifestOperation.UNLOAD
                ? stationAvailable
                : trainAvailable;
            int available = source.getOrDefault(key, 0);
            // Greedy allocation: with 10 units available and two UNLOAD lines of 8, the first gets
            // 8 and the second gets the remaining 2.
            int satisfied = Math.min(available, line.getAmount());
            if (satisfied > 0) {
                // Takes only what was used, so later lines for the same key see what is left.
                source.put(key, available - satisfied);
            }
            // Valid lines keep their progress even when it is 0, unlike the invalid lines above.
            progress.add(new ManifestProgressLine(line, satisfied, true));
        }
        return progress;
    }

    /**
     * Fluid amounts get an mB suffix, e.g. 1000 becomes "1000mB"; item amounts are plain numbers
     * such as "64".
     */
    private String formatManifestAmount(FreightManifestLine line) {
        return line.getAmount() + (line.getCargoKind() == ManifestCargoKind.FLUID ? "mB" : "");
    }

    /**
     * Pixel height of one preview row; click and scroll handlers divide by it to turn a y offset
     * into a row index.
     */
    private static final int HOME_PREVIEW_ROW_HEIGHT = 16;

    /**
     * Returns true when a home page click was used. The first matching target in reverse order
     * decides the result, except that a target whose action falls to the default branch lets the
     * search go on to the next one. If no target handles the click, the train preview and then the
     * station preview get a chance.
     */
    private boolean handleHomePageClick(double mouseX, double mouseY) {
        for (int i = homeClickTargets.size() - 1; i >= 0; i--) {
            HomeClickTarget target = homeClickTargets.get(i);
            if (!target.contains(mouseX, mouseY)) continue;
            switch (target.action) {
                case FILTER_TYPE -> {
                    // A null value clears the type filter. Changing the filter also drops any
                    // focused source and scrolls the left pane back to the top.
                    homeSourceTypeFilter = target.value != null ? target.value : "";
                    homeFocusedSourceId = "";
                    homeLeftScroll = 0;
                    return true;
                }
                case FOCUS_SOURCE -> {
                    String sourceId = target.value != null ? target.value : "";
                    // An id that is not in the registry still becomes the focused source but
                    // leaves the type filter unchanged.
                    SourceConfig clickedConfig = panel.getSourceRegistry().get(sourceId);
                    if (clickedConfig != null) {
                        String clickedType = normalizeSourceTypeLabel(clickedConfig.getSourceType());
                        // The left pane scroll is reset only when focusing this source switches to
                        // a different type, so refocusing within the current type keeps the scroll
                        // position.
                        if (!clickedType.equals(homeSourceTypeFilter)) {
                            homeLeftScroll = 0;
                        }
                        homeSourceTypeFilter = clickedType;
                    }
                    homeFocusedSourceId = sourceId;
                    return true;
                }
                case INSPECT_OUTPUT -> {
                    openHomeInspectOutput();
                    return true;
                }
                case TOGGLE_SOURCE -> {
                    toggleHomeSourceSelection(target.value);
                    return true;
                }
                case SET_PRIMARY_SOURCE -> {
                    setHomePrimarySource(target.value);
                    return true;
                }
                case CLEAR_PRIMARY_SOURCE -> {
                    clearHomePrimarySource();
                    return true;
                }
                case RENAME_SOURCE -> {
                    String renamingSourceId = target.value != null ? target.value : "";
                    SourceConfig renamingConfig = panel.getSourceRegistry().get(renamingSourceId);
                    if (renamingConfig != null) {
                        // The rename box opens 4 pixels below the bottom edge of the clicked
                        // target.
                        openSourceRename(renamingSourceId, renamingConfig, target.x, target.y + target.h + 4);
                        return true;
                    }
                    // A rename target for a source that is gone ends the whole click as unhandled;
                    // the previews are not tried.
                    return false;
                }
                case TOGGLE_CHANNEL -> {
                    toggleHomeChannelSelection(target.value);
                    return true;
                }
                case SOLO_CHANNEL -> {
                    soloHomeChannel(target.value);
                    return true;
                }
                case SET_MODE -> {
                    // A target with no mode still uses up the click, so nothing underneath it
                    // reacts.
                    if (target.outputMode != null) {
                        setHomeOutputMode(target.outputMode);
                    }
                    return true;
                }
                case OPEN_INVENTORY_STATUS -> {
                    setPanelOutputGraphType(StatsDisplaySettings.GraphType.INVENTORY_STATUS);
                    return true;
                }
                case OPEN_FACTORY_STATUS -> {
                    setPanelOutputGraphType(StatsDisplaySettings.GraphType.FACTORY_STATUS);
                    return true;
                }
                case SET_GRAPH_TYPE -> {
                    if (target.graphType != null) {
                        setPanelOutputGraphType(target.graphType);
                    }
                    return true;
                }
                case SET_DASH_MAIN -> {
                    setHomeDashboardMainChannel(target.value);
                    return true;
                }
                case CYCLE_RANGE -> {
                    // Each cycle saves through applyPanelSettingsChange and then rebuilds the
                    // widgets so that the labels show the new value.
                    panel.getSettings().cycleTimeRange();
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case CYCLE_SPEED -> {
                    // When the current output does not support the option, the click is still
                    // treated as handled and does nothing.
                    if (homeCycleSupported()) cyclePanelCycleSpeed();
                    return true;
                }
                case TOGGLE_AUTO_SCALE -> {
                    if (homeAutoScaleSupported()) togglePanelAutoScale();
                    return true;
                }
                case CYCLE_THEME -> {
                    cyclePanelDisplayTheme();
                    return true;
                }
                case CYCLE_STYLE -> {
                    if (homeUsesInstrumentAppearance()) cyclePanelInstrumentStyle();
                    return true;
                }
                case CYCLE_DENSITY -> {
                    if (homeUsesInstrumentAppearance()) cyclePanelInstrumentDensity();
                    return true;
                }
                case CYCLE_EFFECT -> {
                    if (homeUsesInstrumentAppearance()) cyclePanelInstrumentEffect();
                    return true;
                }
                case TOGGLE_ANALOG_ZONES -> {
                    // Each analog toggle flips one boolean, then saves and rebuilds just like the
                    // range cycle.
                    panel.getSettings().setAnalogShowZones(!panel.getSettings().isAnalogShowZones());
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case TOGGLE_ANALOG_GLASS -> {
                    panel.getSettings().setAnalogShowGlass(!panel.getSettings().isAnalogShowGlass());
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case TOGGLE_ANALOG_RIVETS -> {
                    panel.getSettings().setAnalogShowRivets(!panel.getSettings().isAnalogShowRivets());
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case TOGGLE_PREDICTION -> {
                    togglePrediction();
                    return true;
                }
                case OPEN_SCANNER -> {
                    openScannerPopup();
                    return true;
                }
                case EXPORT_SUMMARY -> {
                    exportToClipboard(false);
                    return true;
                }
                case EXPORT_CSV -> {
                    exportToClipboard(true);
                    return true;
                }
                default -> {
                }
            }
        }
        // Both previews share one snapshot of the train data, so the two hit-tests see the same
        // lists.
        TrainMapData trainMapData = getTrainDashboardVisibleData();
        if (handleHomeTrainPreviewClick(mouseX, mouseY, trainMapData)) {
            return true;
        }
        if (handleHomeStationPreviewClick(mouseX, mouseY, trainMapData)) {
            return true;
        }
        return false;
    }

    /**
     * True only if the point is inside the preview and also inside the part of it that shows
     * within the left pane's visible band, from 30 pixels below the pane top to 6 pixels above its
     * bottom. Example: paneY 40 and paneH 200 give the band 70..234, so a preview at y 220 with
     * height 50 can only be hit from y 220 to 233.
     */
    private boolean isWithinHomePreview(double mouseX, double mouseY, int previewX, int previewY, int previewW, int previewH) {
        if (previewW <= 0 || previewH <= 0) return false;
        int leftPaneTop = homeLeftPaneY + 30;
        int leftPaneBottom = homeLeftPaneY + homeLeftPaneH - 6;
        int visibleTop = Math.max(previewY, leftPaneTop);
        int visibleBottom = Math.min(previewY + previewH, leftPaneBottom);
        if (visibleBottom <= visibleTop) return false;
        return mouseX >= previewX && mouseX < previewX + previewW && mouseY >= visibleTop && mouseY < visibleBottom;
    }

    private boolean handleHomeTrainPreviewClick(double mouseX, double mouseY, TrainMapData trainMapData) {
        if (trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH)) {
            return false;
        }
        // Rows begin 28 pixels below the preview's top, below its header, and the row area ends 2
        // pixels above the preview's bottom.
        int contentY = homeTrainPreviewY + 28;
        int contentH = homeTrainPreviewH - 30;
        int leftPaneTop = homeLeftPaneY + 30;
        int leftPaneBottom = homeLeftPaneY + homeLeftPaneH - 6;
        int visibleTop = Math.max(contentY, leftPaneTop);
        int visibleBottom = Math.min(contentY + contentH, leftPaneBottom);
        if (mouseY < visibleTop || mouseY >= visibleBottom) return false;
        List<TrainMapData.TrainEntry> previewTrains = getHomePreviewTrains(trainMapData);
        // Row index is the pixel offset divided by the row height plus the scroll. Example:
        // contentY 128, mouseY 150 and scroll 2 give 22 / 16 = 1, then 1 + 2 = row 3. The offset
        // is never negative here because mouseY has already been checked against visibleTop.
        int relativeY = (int) ((mouseY - contentY) / HOME_PREVIEW_ROW_HEIGHT) + homeTrainPreviewScroll;
        if (relativeY < 0 || relativeY >= previewTrains.size()) return false;
        TrainMapData.TrainEntry train = previewTrains.get(relativeY);
        // When the train has no current station id, the station is looked up by name instead.
        openTrainPageSelection(train.id,
            train.currentStationId != null ? train.currentStationId : findTrainDashboardStationByName(trainMapData, train.currentStationName));
        return true;
    }

    private boolean handleHomeStationPreviewClick(double mouseX, double mouseY, TrainMapData trainMapData) {
        if (trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH)) {
            return false;
        }
        int contentY = homeStationPreviewY + 28;
        int contentH = homeStationPreviewH - 30;
        int leftPaneTop = homeLeftPaneY + 30;
        int leftPaneBottom = homeLeftPaneY + homeLeftPaneH - 6;
        int visibleTop = Math.max(contentY, leftPaneTop);
        int visibleBottom = Math.min(contentY + contentH, leftPaneBottom);
        if (mouseY < visibleTop || mouseY >= visibleBottom) return false;
        List<TrainMapData.StationEntry> previewStations = getHomePreviewStations(trainMapData);
        int relativeY = (int) ((mouseY - contentY) / HOME_PREVIEW_ROW_HEIGHT) + homeStationPreviewScroll;
        if (relativeY < 0 || relativeY >= previewStations.size()) return false;
        TrainMapData.StationEntry station = previewStations.get(relativeY);
        // A station row opens the train page with no train selected.
        openTrainPageSelection(null, station.id);
        return true;
    }

    private boolean handleHomeTrainPreviewScroll(double mouseX, double mouseY, double scrollDelta, TrainMapData trainMapData) {
        if (scrollDelta == 0 || trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH)) {
            return false;
        }
        // Example: a preview 94 pixels high shows (94 - 30) / 16 = 4 rows, so 10 trains allow a
        // scroll of at most 6.
        int visibleRows = Math.max(1, (homeTrainPreviewH - 30) / HOME_PREVIEW_ROW_HEIGHT);
        int maxScroll = Math.max(0, getHomePreviewTrains(trainMapData).size() - visibleRows);
        // Returns false when the list fits, so the wheel event falls through to scrolling the
        // surrounding pane.
        if (maxScroll <= 0) return false;
        // A positive wheel delta moves one row toward the top; the size of the delta is ignored.
        int delta = scrollDelta > 0 ? -1 : 1;
        homeTrainPreviewScroll = Math.max(0, Math.min(homeTrainPreviewScroll + delta, maxScroll));
        return true;
    }

    private boolean handleHomeStationPreviewScroll(double mouseX, double mouseY, double scrollDelta, TrainMapData trainMapData) {
        if (scrollDelta == 0 || trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH)) {
            return false;
        }
        int visibleRows = Math.max(1, (homeStationPreviewH - 30) / HOME_PREVIEW_ROW_HEIGHT);
        int maxScroll = Math.max(0, getHomePreviewStations(trainMapData).size() - visibleRows);
        if (maxScroll <= 0) return false;
        int delta = scrollDelta > 0 ? -1 : 1;
        homeStationPreviewScroll = Math.max(0, Math.min(homeStationPreviewScroll + delta, maxScroll));
        return true;
    }

    /**
     * The previews are checked before the panes because they sit inside the left pane; a preview
     * that can scroll takes the wheel event first.
     */
    private boolean handleHomePageScroll(double mouseX, double mouseY, double scrollDelta) {
        if (scrollDelta == 0) return false;
        TrainMapData trainMapData = getTrainDashboardVisibleData();
        if (handleHomeTrainPreviewScroll(mouseX, mouseY, scrollDelta, trainMapData)) return true;
        if (handleHomeStationPreviewScroll(mouseX, mouseY, scrollDelta, trainMapData)) return true;
        int delta = scrollDelta > 0 ? -18 : 18;
        if (mouseX >= homeLeftPaneX && mouseX < homeLeftPaneX + homeLeftPaneW
                && mouseY >= homeLeftPaneY && mouseY < homeLeftPaneY + homeLeftPaneH) {
            // The visible height is the pane height minus 36. Example: content 300 in a pane 200
            // high gives a maximum scroll of 300 - 164 = 136 pixels.
            int maxScroll = Math.max(0, homeLeftContentHeight - Math.max(1, homeLeftPaneH - 36));
            // A pane that cannot scroll returns false straight away without checking the other
            // pane.
            if (maxScroll <= 0) return false;
            homeLeftScroll = Math.max(0, Math.min(homeLeftScroll + delta, maxScroll));
            return true;
        }
        if (mouseX >= homeRightPaneX && mouseX < homeRightPaneX + homeRightPaneW
                && mouseY >= homeRightPaneY && mouseY < homeRightPaneY + homeRightPaneH) {
            int maxScroll = Math.max(0, homeRightContentHeight - Math.max(1, homeRightPaneH - 36));
            if (maxScroll <= 0) return false;
            homeRightScroll = Math.max(0, Math.min(homeRightScroll + delta, maxScroll));
            return true;
        }
        return false;
    }

    /**
     * Picks the number of decimals from the axis range so that neighbouring ticks stay distinct.
     * From a range of 100 upward, values of 1000 or more switch to k or M units, with decimals set
     * by range divided by the value's size. Example: val 1,234,567 with range 5,000 gives a ratio
     * near 0.004, below 0.01, so the label is 1.235M. String.format uses the default locale, so
     * the decimal separator follows it.
     */
    private String formatYAxis(float val, float range) {
        if (range < 0.01f) return String.format("%.4f", val);
        if (range < 0.1f) return String.format("%.3f", val);
        if (range < 1f) return String.format("%.2f", val);
        if (range < 10f) return String.format("%.1f", val);
        if (range < 100f) return String.format("%.0f", val);
        // 100+: check if we have enough decimal precision
        float absVal = Math.abs(val);
        float rangeVsVal = range / Math.max(absVal, 1f);
        // If range << value, use big unit labels with decimals
        if (absVal >= 1_000_000f) {
            if (rangeVsVal < 0.01f) return String.format("%.3fM", val/1_000_000f);
            if (rangeVsVal < 0.1f) return String.format("%.2fM", val/1_000_000f);
            return String.format("%.1fM", val/1_000_000f);
        }
        // Values under 1000 print as whole numbers once the range is 100 or more.
        if (absVal < 1_000f) return String.format("%.0f", val);
        if (rangeVsVal < 0.01f) return String.format("%.2fk", val/1_000f);
        if (rangeVsVal < 0.1f) return String.format("%.1fk", val/1_000f);
        return String.format("%.0fk", val/1_000f);
    }

    /**
     * Multiplies R, G and B by factor, truncating and capping each at 255; alpha is kept. Example:
     * a channel of 128 with factor 1.5 becomes 192.
     */
    private static int brighten(int argb, float factor) {
        int a = (argb >> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (a << 24) | (Math.min(255, (int)(r * factor)) << 16) | (Math.min(255, (int)(g * factor)) << 8) | Math.min(255, (int)(b * factor));
    }

    /**
     * Has no code of its own: it hands the factor straight to brighten, so callers pass a factor
     * below 1 to get a darker colour.
     */
    private static int darken(int argb, float factor) { return brighten(argb, factor); }

    /**
     * Forces full alpha and keeps the RGB bits.
     */
    private static int opaque(int argb) { return 0xFF000000 | (argb & 0x00FFFFFF); }

    /**
     * Blends all four channels, alpha included, with t clamped to 0..1 and each result truncated.
     * Example: channel values 0 and 255 at t 0.5 give 127.
     */
    private static int lerpColor(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int a = (int)(((c1>>24)&0xFF)*(1-t) + ((c2>>24)&0xFF)*t);
        int r = (int)(((c1>>16)&0xFF)*(1-t) + ((c2>>16)&0xFF)*t);
        int g = (int)(((c1>>8)&0xFF)*(1-t) + ((c2>>8)&0xFF)*t);
        int b = (int)((c1&0xFF)*(1-t) + (c2&0xFF)*t);
        return (a<<24)|(r<<16)|(g<<8)|b;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key 257 confirms the popup. Key 256 cancels it and clears the editing id so the next
        // popup starts as a new annotation. Other keys go to the label box only when it has focus,
        // and otherwise continue to the handlers below.
        if (annotationInputOpen) {
            if (keyCode == 257) { confirmAnnotation(); return true; }
            if (keyCode == 256) { annotationInputOpen = false; annotateMode = false; editingAnnotationId = null; rebuildWidgets(); return true; }
            if (annotationLabelInput != null && annotationLabelInput.isFocused())
                return annotationLabelInput.keyPressed(keyCode, scanCode, modifiers);
        }
        // Handle EditBox first - they need Enter and other keys
        if (keyCode != 256) {
            if (sourceRenameInput != null && sourceRenameInput.isFocused()) {
                // In each focused box, key 257 applies the value instead of going to the box.
                if (keyCode == 257) { applySourceRename(); return true; }
                return sourceRenameInput.keyPressed(keyCode, scanCode, modifiers);
            }
            if (redstoneThresholdInput != null && redstoneThresholdInput.isFocused()) {
                if (keyCode == 257) { applyRedstoneThreshold(); return true; }
                return redstoneThresholdInput.keyPressed(keyCode, scanCode, modifiers);
            }
            if (manualYAxisMinInput != null && manualYAxisMinInput.isFocused()) {
                if (keyCode == 257) { applyManualYAxisInputs(); return true; }
                return manualYAxisMinInput.keyPressed(keyCode, scanCode, modifiers);
            }
            if (manualYAxisMaxInput != null && manualYAxisMaxInput.isFocused()) {
                if (keyCode == 257) { applyManualYAxisInputs(); return true; }
                return manualYAxisMaxInput.keyPressed(keyCode, scanCode, modifiers);
            }
        }
        
        if (keyCode == 256) {
            // Closing the rename popup with key 256 still applies the typed name. Only when no
            // popup is open and no channels are pinned does the key reach the base screen.
            if (sourceRenameOpen) { applySourceRename(); return true; }
            if (redstoneConfigOpen) { applyRedstoneThreshold(); redstoneConfigOpen = false; redstoneValueInput = ""; rebuildWidgets(); return true; }
            if (!pinnedChannels.isEmpty()) { pinnedChannels.clear(); return true; }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The first focused box in this fixed order gets the character; the label box is checked
        // even when the annotation popup is closed.
        if (annotationLabelInput != null && annotationLabelInput.isFocused())
            return annotationLabelInput.charTyped(codePoint, modifiers);
        if (sourceRenameInput != null && sourceRenameInput.isFocused())
            return sourceRenameInput.charTyped(codePoint, modifiers);
        if (redstoneThresholdInput != null && redstoneThresholdInput.isFocused())
            return redstoneThresholdInput.charTyped(codePoint, modifiers);
        if (manualYAxisMinInput != null && manualYAxisMinInput.isFocused())
            return manualYAxisMinInput.charTyped(codePoint, modifiers);
        if (manualYAxisMaxInput != null && manualYAxisMaxInput.isFocused())
            return manualYAxisMaxInput.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // ===== DRAWING/ANNOTATION METHODS =====

    private void handleAnnotationClick(double mx, double my) {
        // The click needs the selected channel's store with at least two samples; otherwise it
        // does nothing.
        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        if (channels.isEmpty()) return;
        TimeSeriesStore store = selectedTab >= 0 && selectedTab < channels.size()
            ? channels.get(selectedTab).getStore() : channels.get(0).getStore();
        if (store.getSampleCount() < 2) return;

        // Check if clicking an existing annotation marker
        Annotation clicked = findAnnotationAtPixel((int) mx);
        if (clicked != null) {
            // Double-click detection: open the existing annotation for editing
            long now = System.currentTimeMillis();
            // A second click on the same marker within 500 ms opens it for editing. The stored id
            // is then cleared so that a third click starts a new pair instead of reopening the
            // popup.
            if (lastAnnotationClickId != null && lastAnnotationClickId.equals(clicked.getId()) && (now - lastAnnotationClickTime) < 500) {
                editingAnnotationId = clicked.getId();
                annotationInputOpen = true;
                annotationInputX = (int) mx;
                annotationInputY = (int) my;
                selectedAnnotationColor = clicked.getColor();
                // The label is set after the rebuild, so it goes into whatever box the rebuild
                // leaves in annotationLabelInput.
                rebuildWidgets();
                if (annotationLabelInput != null) annotationLabelInput.setValue(clicked.getLabel());
                lastAnnotationClickId = null;
                return;
            }
            // A single click on a marker only records it and never creates a new annotation at
            // that spot.
            lastAnnotationClickId = clicked.getId();
            lastAnnotationClickTime = now;
            return;
        }

        // Calculate tick at click position
        double xRatio = Math.max(0, Math.min(1, (mx - graphLeft) / graphWidth));
        long lastTick = store.getLastSampleTick();
        long firstTick = store.getOldestSampleTick();

        // A store with no recorded tick falls back to the level's game time, or to 0 when there is
        // no level.
        if (lastTick <= 0) lastTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        // Without an oldest tick, the start is estimated by going back (sample count - 1)
        // intervals from lastTick. Example: lastTick 12000, 61 samples and a 20-tick interval give
        // 10800.
        if (firstTick <= 0) firstTick = lastTick - (long)((timeScale > 0 ? store.getDataForTimeScale(timeScale).length : store.getData().length) - 1) * store.getSampleIntervalTicks();

        // Linear interpolation across the span. Example: with 10800..12000, a click at a ratio of
        // 0.25 gives tick 11100.
        long tick = firstTick + (long)(xRatio * (lastTick - firstTick));

        // Open text input popup at click position (no editingAnnotationId = new annotation)
        openAnnotationInput((int)mx, (int)my, tick);
    }

    /**
     * Opens the label popup for a new annotation at the given pixel position and tick; the null
     * editing id marks it as new when it is confirmed.
     */
    private void openAnnotationInput(int x, int y, long tick) {
        pendingAnnotationTick = tick;
        annotationInputX = x;
        annotationInputY = y;
        selectedAnnotationColor = panel.getSettings().getCustomAccentColor();
        // An accent colour of 0 is treated as unset and replaced by the first preset.
        if (selectedAnnotationColor == 0) {
            selectedAnnotationColor = ANNOTATION_COLOR_PRESETS[0];
        }
        annotationInputOpen = true;
        editingAnnotationId = null;
        rebuildWidgets();
    }

// non-null = editing existing annotation

    /** Confirm and send the annotation to the server. */
    private void confirmAnnotation() {
        if (annotationLabelInput == null) return;
        String label = annotationLabelInput.getValue().trim();
        // An empty or whitespace-only label acts as cancel: state is reset and widgets are rebuilt
        // with no packet sent and no texture marked dirty.
        if (label.isEmpty()) {
            annotationInputOpen = false;
            annotateMode = false;
            editingAnnotationId = null;
            rebuildWidgets();
            return;
        }
        // Labels are capped at 48 characters after trimming, so a 60-character entry keeps only
        // its first 48.
        if (label.length() > 48) {
            label = label.substring(0, 48);
        }
        if (editingAnnotationId != null) {
            // Edit existing annotation
            AnnotationActionPacket pkt = AnnotationActionPacket.edit(
                    panel.getBlockPos(), editingAnnotationId, label, selectedAnnotationColor);
            // The edit goes to the server and is then applied to the local manager, so this screen
            // shows the change at once.
            PacketDistributor.sendToServer(pkt);
            panel.getAnnotationManager().edit(editingAnnotationId, label, selectedAnnotationColor);
        } else {
            // Add new annotation
            AnnotationActionPacket packet = AnnotationActionPacket.add(
                    panel.getBlockPos(), pendingAnnotationTick, label,
                    selectedAnnotationColor);
            PacketDistributor.sendToServer(packet);
            // The add packet carries no id, so the local copy gets its own random UUID.
            UUID annId = UUID.randomUUID();
            // With no client player present, a random UUID stands in as the author.
            UUID playerId = Minecraft.getInstance().player != null
                    ? Minecraft.getInstance().player.getUUID()
                    : UUID.randomUUID();
            // Start and end ticks are equal and the type is MARKER, so the copy is drawn as a
            // single line with no region fill.
            Annotation ann = new Annotation(annId, pendingAnnotationTick,
                    pendingAnnotationTick, label, playerId,
                    selectedAnnotationColor, Annotation.AnnotationType.MARKER);
            panel.getAnnotationManager().add(ann);
        }
        // Runs after either branch, so an add and an edit both mark the panel's display texture as
        // dirty.
        DisplayTextureManager.markDirty(panel.getBlockPos());
        annotationInputOpen = false;
        annotateMode = false;
        editingAnnotationId = null;
        // rebuildWidgets clears and re-creates the screen's widgets, which drops the label box now
        // that the input flags are off.
        rebuildWidgets();
    }

    /** Find an annotation near the given pixel X coordinate (±3px). */
    private Annotation findAnnotationAtPixel(int mouseX) {
        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        if (channels.isEmpty()) return null;
        // Uses the channel at selectedTab, or the first channel if the index is out of range.
        // renderAnnotationsGUI uses the same rule, so hit-testing matches what is drawn.
        StatsDisplayPanelBE.DataChannel ch = selectedTab >= 0 && selectedTab < channels.size()
                ? channels.get(selectedTab) : channels.get(0);
        TimeSeriesStore store = ch.getStore();
        // At least two samples are needed to form a time span.
        if (store.getSampleCount() < 2) return null;
        long lastTick = store.getLastSampleTick();
        long firstTick = store.getOldestSampleTick();
        // A non-positive last tick falls back to the level's game time, or to 0 when there is no
        // level.
        if (lastTick <= 0) lastTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        if (firstTick <= 0) {
            int samples = timeScale > 0 ? store.getDataForTimeScale(timeScale).length : store.getData().length;
            // Steps back (samples - 1) intervals from the last tick. For example, 61 samples at 20
            // ticks with lastTick 10000 give firstTick 8800.
            firstTick = lastTick - (long)(samples - 1) * store.getSampleIntervalTicks();
        }
        long totalTicks = lastTick - firstTick;
        // A zero or negative span would divide by zero in the progress ratio.
        if (totalTicks <= 0) return null;

        List<Annotation> anns = panel.getAnnotationManager().getInRange(firstTick, lastTick);
        for (Annotation ann : anns) {
            double progress = (double)(ann.getTickStamp() - firstTick) / totalTicks;
            // Linear tick-to-pixel mapping. With firstTick 8800, a span of 1200 and a stamp of
            // 9400, progress is 0.5, so a 200 px wide graph puts the marker at graphLeft + 100.
            int xPixel = graphLeft + (int)(progress * graphWidth);
            // The first annotation in list order within 3 px wins.
            if (Math.abs(mouseX - xPixel) <= 3) return ann;
        }
        return null;
    }

    /**
     * Draws dotted marker lines, region ends and fills, and labels stacked to avoid overlap for
     * annotations in the current span. It then draws a hover tooltip and, in annotate mode, a
     * crosshair at the mouse.
     */
    private void renderAnnotationsGUI(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> channels,
                                       int mouseX, int mouseY) {
        AnnotationManager mgr = panel.getAnnotationManager();
        // Nothing is drawn when there are no annotations and no crosshair is needed.
        if (mgr.size() == 0 && !annotateMode) return;
        if (channels.isEmpty()) return;

        StatsDisplayPanelBE.DataChannel ch = selectedTab >= 0 && selectedTab < channels.size()
                ? channels.get(selectedTab) : channels.get(0);
        TimeSeriesStore store = ch.getStore();
        // Without a time span, markers cannot be placed, but the crosshair is still drawn in
        // annotate mode.
        if (store.getSampleCount() < 2) {
            // Even without enough data, show hover crosshair if in annotate mode
            if (annotateMode && mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                    && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
                // Dotted every second pixel in translucent white, the same pattern as the
                // crosshair drawn later.
                for (int py = graphTop; py < graphTop + graphHeight; py += 2) {
                    g.fill(mouseX, py, mouseX + 1, py + 1, 0x88FFFFFF);
                }
            }
            return;
        }

        long lastTick = store.getLastSampleTick();
        long firstTick = store.getOldestSampleTick();
        if (lastTick <= 0) lastTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        if (firstTick <= 0) {
            int samples = timeScale > 0 ? store.getDataForTimeScale(timeScale).length : store.getData().length;
            firstTick = lastTick - (long)(samples - 1) * store.getSampleIntervalTicks();
        }
        long totalTicks = lastTick - firstTick;
        if (totalTicks <= 0) return;

        List<Annotation> anns = mgr.getInRange(firstTick, lastTick);
        Annotation hoveredAnnotation = null;

        // Track placed labels to avoid overlap
        List<int[]> placedLabels = new ArrayList<>(); // {xPixel, rowLevel}
        int rowH = font.lineHeight + 2;
        // Labels may use only the top quarter of the graph. With graphHeight 120 and lineHeight 9,
        // rowH is 11 and maxRows is 30 / 11 = 2.
        int maxRows = Math.max(1, (graphHeight / 4) / rowH);

        for (Annotation ann : anns) {
            // Convert tick to pixel X
            double progress = (double)(ann.getTickStamp() - firstTick) / totalTicks;
            int xPixel = graphLeft + (int)(progress * graphWidth);
            // Stamps outside the span give progress outside 0..1; those markers are skipped, along
            // with their labels and hover.
            if (xPixel < graphLeft || xPixel > graphLeft + graphWidth) continue;

            // Draw vertical marker line (dotted)
            for (int py = graphTop; py < graphTop + graphHeight; py++) {
                // Dash pattern: 4 pixels drawn, then 3 skipped, in each 7-pixel period.
                if ((py - graphTop) % 7 < 4) {
                    g.fill(xPixel, py, xPixel + 1, py + 1, ann.getColor());
                }
            }

            // Draw region end line for REGION annotations
            if (ann.getType() == Annotation.AnnotationType.REGION) {
                double endProgress = (double)(ann.getEndTickStamp() - firstTick) / totalTicks;
                int endXPixel = graphLeft + (int)(endProgress * graphWidth);
                // Only the end is clamped, because the start has already been confirmed inside the
                // graph.
                endXPixel = Math.max(graphLeft, Math.min(graphLeft + graphWidth, endXPixel));
                // Vertical end-line (dotted)
                for (int py = graphTop; py < graphTop + graphHeight; py++) {
                    if ((py - graphTop) % 7 < 4) {
                        g.fill(endXPixel, py, endXPixel + 1, py + 1, ann.getColor());
                    }
                }
                // Semi-transparent fill between start and end
                int regionX1 = Math.min(xPixel, endXPixel);
                int regionX2 = Math.max(xPixel, endXPixel);
                // Keeps the annotation's RGB and replaces its alpha with 0x22 for a faint wash.
                int fillColor = 0x22000000 | (ann.getColor() & 0x00FFFFFF);
                g.fill(regionX1, graphTop, regionX2, graphTop + graphHeight, fillColor);
            }

            // Find free row for label
            int label_row = 0;
            // A single pass over earlier labels. The row moves down each time a label within 50 px
            // sits on the current row, and it is held at the last row, so crowded labels can share
            // the bottom row.
            for (int[] pl : placedLabels) {
                if (Math.abs(xPixel - pl[0]) < 50 && label_row == pl[1]) {
                    label_row++;
                    if (label_row >= maxRows) label_row = maxRows - 1;
                }
            }
            placedLabels.add(new int[]{xPixel, label_row});

            int labelY = graphTop + 2 + label_row * rowH;

            // Label background
            String labelText = ann.getLabel();
            int textW = font.width(labelText);
            int bgX = xPixel + 2;
            // The label is shortened to the width left between it and the graph's right edge less
            // 4 px, then re-measured so the background matches.
            if (font.width(labelText) > (graphLeft + graphWidth - xPixel - 4)) {
                labelText = truncate(labelText, graphLeft + graphWidth - xPixel - 4);
                textW = font.width(labelText);
            }
            // Opaque-ish black box with 1 px padding around the text.
            g.fill(bgX - 1, labelY - 1, bgX + textW + 1, labelY + font.lineHeight + 1,
                    0xCC000000);
            g.drawString(font, labelText, bgX, labelY, ann.getColor(), false);

            // Track hover for tooltip
            if (Math.abs(mouseX - xPixel) <= 3 && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
                hoveredAnnotation = ann;
            }
        }

        // Render tooltip for hovered annotation
        if (hoveredAnnotation != null) {
            // Drawn after every marker so the tooltip sits on top of them.
            renderAnnotationTooltip(g, hoveredAnnotation, mouseX, mouseY, firstTick, lastTick);
        }

        // Render crosshair line at mouse position in annotation mode
        if (annotateMode && mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
            // Dotted vertical line
            for (int py = graphTop; py < graphTop + graphHeight; py += 2) {
                g.fill(mouseX, py, mouseX + 1, py + 1, 0x88FFFFFF);
            }
        }
    }

    /** Render tooltip for an annotation on hover. */
    private void renderAnnotationTooltip(GuiGraphics g, Annotation ann, int mouseX, int mouseY,
                                          long firstTick, long lastTick) {
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        lines.add(net.minecraft.network.chat.Component.literal("\uD83D\uDCCC " + ann.getLabel())
                .withStyle(s -> s.withColor(ann.getColor() & 0xFFFFFF)));
        long now = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        // Elapsed seconds are game ticks divided by 20. For example, now 10000 and stamp 2600 give
        // 370 s, shown as "6m 10s ago".
        int elapsed = (int) ((now - ann.getTickStamp()) / 20);
        String timeAgo = elapsed < 60 ? elapsed + "s ago"
                : elapsed < 3600 ? elapsed / 60 + "m " + (elapsed % 60) + "s ago"
                : elapsed / 3600 + "h " + (elapsed % 3600) / 60 + "m ago";
        lines.add(net.minecraft.network.chat.Component.literal("Time: " + timeAgo)
                .withStyle(s -> s.withColor(0xAAAAAA)));
        if (ann.getType() == Annotation.AnnotationType.REGION) {
            // Region length in whole seconds at 20 ticks each; the line shows only the number.
            long duration = (ann.getEndTickStamp() - ann.getTickStamp()) / 20;
            lines.add(net.minecraft.network.chat.Component.literal("Duration: " + (int)duration)
                    .withStyle(s -> s.withColor(0xAAAAAA)));
        }
        // Only the first 8 characters of the author's UUID string are shown.
        lines.add(net.minecraft.network.chat.Component.literal("By: " + ann.getPlayerUUID().toString().substring(0, 8) + "...")
                .withStyle(s -> s.withColor(0x888888)));
        lines.add(net.minecraft.network.chat.Component.literal("Right-click to delete")
                .withStyle(s -> s.withColor(0x666666).withItalic(true)));
        // Optional.empty() means the tooltip has no image component, only the text lines.
        g.renderTooltip(font, lines, java.util.Optional.empty(), mouseX, mouseY);
    }

    /**
     * Merges several channels that share a label into one production row, summing rates and
     * averaging trends weighted by rate.
     */
    private static class ProductionAccumulator {
        private final String label;
        private StatsDisplayPanelBE.DataChannel primaryChannel;
        private float totalRate;
        private float weightedTrend;
        private float trendWeight;
        private float primaryRate;
        private final LinkedHashSet<String> sourceTypes;
        private int contributorCount;

        ProductionAccumulator(String label) {
            this.label = label;
            this.sourceTypes = new LinkedHashSet<>();
        }

        void add(StatsDisplayPanelBE.DataChannel channel, float rate, float trend, String sourceType) {
            this.totalRate += rate;
            // Weight is at least 0.1, so zero- or negative-rate channels still count a little and
            // trendWeight stays positive after any add. Rates 4 and 1 with trends 0.5 and -1 give
            // (2 - 1) / 5 = 0.2.
            float weight = Math.max(rate, 0.1F);
            this.weightedTrend += trend * weight;
            this.trendWeight += weight;
            // The highest-rate channel becomes the representative; the comparison is strict, so
            // the earlier channel keeps ties.
            if (this.primaryChannel == null || rate > this.primaryRate) {
                this.primaryChannel = channel;
                this.primaryRate = rate;
            }
            // Null or empty source types are skipped; a string of spaces is still recorded here.
            if (sourceType != null && !sourceType.isEmpty()) {
                this.sourceTypes.add(sourceType);
            }
            this.contributorCount++;
        }

        ProductionEntry toEntry() {
            String sourceType;
            if (this.sourceTypes.isEmpty()) {
                sourceType = "";
            } else if (this.sourceTypes.size() == 1) {
                sourceType = this.sourceTypes.iterator().next();
            } else {
                // Two or more distinct source types collapse to "Mixed".
                sourceType = "Mixed";
            }
            // With no contributions the trend is 0 rather than a division by zero.
            float trend = this.trendWeight > 0.0F ? this.weightedTrend / this.trendWeight : 0.0F;
            return new ProductionEntry(this.primaryChannel, this.label, this.totalRate, trend, sourceType,
                    this.contributorCount);
        }
    }

    /** Capacity data for a single source. */
    private static class CapacitySourceInfo {
        final String sourceId;
        final String displayLabel;
        final String sourceTypeRaw;
        final float used;
        final float total;
        final float pct;
        final com.alsator.data.MetricType amountType;
        final String usedSuffix;
        final com.alsator.data.TimeSeriesStore pctStore;
        final boolean hasCapacity;
        final boolean fuelReserve;
        /**
         * The only non-final field, so a secondary line can be set after construction.
         */
        String subLine;

        CapacitySourceInfo(String sourceId, String displayLabel, String sourceTypeRaw,
                            float used, float total, float pct,
                            com.alsator.data.MetricType amountType, String usedSuffix,
                            com.alsator.data.TimeSeriesStore pctStore, boolean hasCapacity) {
            // The ten-argument form delegates with fuelReserve set to false.
            this(sourceId, displayLabel, sourceTypeRaw, used, total, pct, amountType, usedSuffix,
                    pctStore, hasCapacity, false);
        }

        CapacitySourceInfo(String sourceId, String displayLabel, String sourceTypeRaw,
                            float used, float total, float pct,
                            com.alsator.data.MetricType amountType, String usedSuffix,
                            com.alsator.data.TimeSeriesStore pctStore, boolean hasCapacity,
                            boolean fuelReserve) {
            this.sourceId = sourceId;
            this.displayLabel = displayLabel;
            this.sourceTypeRaw = sourceTypeRaw;
            this.used = used;
            this.total = total;
            this.pct = pct;
            this.amountType = amountType;
            this.usedSuffix = usedSuffix;
            this.pctStore = pctStore;
            this.hasCapacity = hasCapacity;
            this.fuelReserve = fuelReserve;
        }
    }
}
