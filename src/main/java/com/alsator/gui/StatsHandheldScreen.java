/*
 * Client-side GUI for a handheld stats device that shows either a local time-series snapshot read
 * from a Memory Cog or live data fetched from a linked block. Each client tick, tick checks that
 * the item is still held, derives a link key, rereads the local cog and, while linked, asks the
 * server for state every five ticks. The server answers through updateRemoteState. Every path then
 * ends in updateGraphState, which picks the active store and pushes it into the GraphWidget. The
 * render pass draws the device frame and the graph, a three-card dispatch layout or an empty hint,
 * depending on link type and available data. Several tick counters and string change-keys drive
 * short fade and pulse animations whenever the shown data changes.
 */
package com.alsator.gui;

import com.alsator.data.MemoryCogData;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.gui.widgets.GraphWidget;
import com.alsator.item.HandheldLinkData;
import com.alsator.item.StatsHandheldItem;
import com.alsator.network.HandheldStatePacket;
import com.alsator.network.RequestHandheldStatePacket;
import com.alsator.registry.ModItems;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.TrainCargoSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds one hand's device state. Remote fields are only meaningful for the current link key and
 * are cleared whenever that key changes, so data from one target never shows under another.
 */
public class StatsHandheldScreen extends Screen {
    private static final int PANEL_WIDTH = 200;
    private static final int PANEL_HEIGHT = 318;
    private static final int SCREEN_INSET_X = 12;
    private static final int SCREEN_INSET_TOP = 18;
    private static final int SCREEN_INSET_BOTTOM = 44;
    /**
     * Inner display area is 200 - 2*12 = 176 pixels wide. Most content widths below are derived
     * from it, e.g. graph and cards use 176 - 2*8 = 160.
     */
    private static final int SCREEN_WIDTH = PANEL_WIDTH - (SCREEN_INSET_X * 2);
    /**
     * Inner display height works out to 318 - 18 - 44 = 256, leaving the bottom 44 pixels of the
     * panel for the button row.
     */
    private static final int SCREEN_HEIGHT = PANEL_HEIGHT - SCREEN_INSET_TOP - SCREEN_INSET_BOTTOM;
    private static final int CONTENT_PADDING = 8;
    private static final int HERO_CARD_TOP = 48;
    private static final int HERO_CARD_HEIGHT = 34;
    private static final int GRAPH_TOP = 92;
    private static final int GRAPH_HEIGHT = 108;
    private static final int FOOTER_TOP = 208;
    private static final int CARD_GAP = 8;

    /**
     * ARGB colours with an opaque alpha byte; translucent variants are built at draw time through
     * withAlpha, which replaces that top byte.
     */
    private static final int DEVICE_BODY = 0xFF24190F;
    private static final int DEVICE_RIM = 0xFF5E4325;
    private static final int SCREEN_GLASS = 0xFF16100A;
    private static final int PANEL_BG = 0xFFE5D1AA;
    private static final int PANEL_INNER = 0xFFF2E7C7;
    private static final int BORDER = 0xFF705438;
    private static final int ACCENT = 0xFF94622A;
    private static final int TEXT = 0xFF342718;
    private static final int DIM = 0xFF7B6951;
    private static final int GOOD = 0xFF90D878;
    private static final int WARN = 0xFFE0B868;
    private static final int BAD = 0xFFE08A70;
    /**
     * Animation lengths in client ticks. Each counter is set to its full value when an event
     * happens and counts down to zero in tick, except the wake counter, which counts up.
     */
    private static final int WAKE_ANIMATION_TICKS = 18;
    private static final int SIGNAL_PULSE_TICKS = 16;
    private static final int COG_READ_PULSE_TICKS = 22;
    private static final int GRAPH_FADE_TICKS = 14;
    private static final int PULSE_PERIOD_TICKS = 36;
    /**
     * Subset of graph types the handheld offers, in the order the graph-type button cycles through
     * them: Line, Bars, Gauge, Num, then back to Line.
     */
    private static final StatsDisplaySettings.GraphType[] HANDHELD_GRAPH_TYPES = new StatsDisplaySettings.GraphType[] {
        StatsDisplaySettings.GraphType.LINE_CHART,
        StatsDisplaySettings.GraphType.BAR_CHART,
        StatsDisplaySettings.GraphType.GAUGE,
        StatsDisplaySettings.GraphType.NUMERIC
    };

    /**
     * Hand that holds the device. Used to verify the item each tick, to locate the cog in the
     * other hand and to filter incoming state packets.
     */
    private final InteractionHand hand;
    /**
     * Private display settings owned by this screen; button presses mutate it and updateGraphState
     * hands it to the widget.
     */
    private final StatsDisplaySettings settings = new StatsDisplaySettings();

    private GraphWidget graphWidget;
    private Button graphTypeButton;
    private Button colorsButton;
    private Button timeRangeButton;
    /**
     * Replaced every tick from the held stack's link data, so it always mirrors the item rather
     * than the state when the screen opened.
     */
    private HandheldLinkData activeLink = new HandheldLinkData();
    /**
     * Latest server reply for the current link, or null while the first reply is still pending.
     * Null is what isLinking treats as the linking phase.
     */
    private HandheldStatePacket remoteState;
    /**
     * Store decoded from the readable cog this tick, or null when no cog with data is available.
     */
    private TimeSeriesStore localStore;
    private MemoryCogData.SnapshotMetadata localMetadata = MemoryCogData.SnapshotMetadata.empty();
    /**
     * Last non-null remote payloads for the current link. They are kept while later packets omit
     * them, so a dropped connection can keep showing the last good snapshot.
     */
    private TimeSeriesStore staleGraphStore;
    private String staleMetricLabel = "";
    private FreightStationCargoView staleCargoView;
    private DeliveryOrderBoardView staleDeliveryBoard;
    /**
     * Ticks left until the next state request. It starts at zero, so the first linked tick drops
     * it to -1 and sends a request at once.
     */
    private int refreshCooldown;
    /**
     * Identity of the current link target. An empty string means unlinked or incomplete link data.
     */
    private String activeLinkKey = "";
    private int animationTicks;
    private int wakeTicks;
    private int signalPulseTicks;
    private int cogReadPulseTicks;
    private int graphFadeTicks;
    /**
     * Change detectors: each holds the key built from the last seen state, and a different new key
     * starts the matching pulse or graph fade.
     */
    private String lastRemoteSignature = "";
    private String lastLocalSnapshotKey = "";
    private String lastGraphVisualKey = "";

    /**
     * Only stores the hand; widgets and layout are built in init once the screen size is known.
     */
    public StatsHandheldScreen(InteractionHand hand) {
        super(Component.translatable("gui.create_stats.handheld.title"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        // Layout depends on width and height, so positions are computed here rather than in the
        // constructor. Every call rebuilds the widgets from the current size.
        super.init();

        int graphX = screenLeft() + CONTENT_PADDING;
        int graphY = screenTop() + GRAPH_TOP;
        // Graph sits 92 pixels below the display top and spans 160 by 108 pixels, ending at 200
        // just above the stat footer at 208.
        graphWidget = new GraphWidget(graphX, graphY, SCREEN_WIDTH - (CONTENT_PADDING * 2), GRAPH_HEIGHT);
        graphWidget.setSettings(settings);
        addRenderableWidget(graphWidget);

        int buttonGap = 4;
        // Four equal buttons share the 176-pixel row with three 4-pixel gaps: (176 - 12) / 4 = 41
        // pixels each.
        int buttonWidth = (SCREEN_WIDTH - (buttonGap * 3)) / 4;
        // Buttons sit 28 pixels above the panel bottom, inside the 44-pixel strip below the
        // display glass.
        int buttonY = panelTop() + PANEL_HEIGHT - 28;
        int left = screenLeft();
        // Cycles only through handheld graph types, then refreshes the widget and relabels the
        // button so text and chart stay in step.
        graphTypeButton = addRenderableWidget(Button.builder(Component.literal("Line"), button -> {
            settings.setGraphType(nextHandheldGraphType(settings.getGraphType()));
            updateGraphState();
            syncButtonLabels();
        }).bounds(left, buttonY, buttonWidth, 20).build());
        // Time-range changes alter which slice of the store is plotted, so graph state is
        // refreshed before relabeling.
        timeRangeButton = addRenderableWidget(Button.builder(Component.literal("5m"), button -> {
            settings.cycleTimeRange();
            updateGraphState();
            syncButtonLabels();
        }).bounds(left + buttonWidth + buttonGap, buttonY, buttonWidth, 20).build());
        // Theme has no label text that depends on the scheme, so only the graph is refreshed. The
        // scheme is not part of the visual key, so a theme change never starts a fade.
        colorsButton = addRenderableWidget(Button.builder(Component.literal("Theme"), button -> {
            settings.cycleColorScheme();
            updateGraphState();
        }).bounds(left + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose())
            .bounds(left + (buttonWidth + buttonGap) * 3, buttonY, buttonWidth, 20)
            .build());

        // Labels are synced before the graph update because updateGraphState may force the type
        // back to Line and relabel again.
        syncButtonLabels();
        updateGraphState();
        // Resetting the counters replays the wake animation each time init runs. The graph starts
        // fully veiled and fades in.
        animationTicks = 0;
        wakeTicks = 0;
        signalPulseTicks = 0;
        cogReadPulseTicks = 0;
        graphFadeTicks = GRAPH_FADE_TICKS;
    }

    @Override
    public void tick() {
        super.tick();
        // No tick work is done without a client player, since hand contents and the request target
        // come from it.
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }

        // Animation counters advance before the hand check so they keep a steady pace even on the
        // tick that closes the screen.
        animationTicks++;
        if (wakeTicks < WAKE_ANIMATION_TICKS) {
            wakeTicks++;
        }
        if (signalPulseTicks > 0) {
            signalPulseTicks--;
        }
        if (cogReadPulseTicks > 0) {
            cogReadPulseTicks--;
        }
        if (graphFadeTicks > 0) {
            graphFadeTicks--;
        }

        // Closes the screen as soon as the hand no longer holds the handheld item, for example
        // after it is dropped or swapped.
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(ModItems.STATS_HANDHELD.get())) {
            onClose();
            return;
        }

        // A link key change means a different target or dimension. Remote state, stale caches and
        // change keys are all wiped, and the graph fades, so old data is never attributed to the
        // new target.
        HandheldLinkData nextLink = StatsHandheldItem.getLinkData(stack);
        String nextKey = buildLinkKey(nextLink);
        if (!nextKey.equals(activeLinkKey)) {
            activeLinkKey = nextKey;
            remoteState = null;
            staleGraphStore = null;
            staleMetricLabel = "";
            staleCargoView = null;
            staleDeliveryBoard = null;
            lastRemoteSignature = "";
            lastGraphVisualKey = "";
            graphFadeTicks = GRAPH_FADE_TICKS;
        }
        // Link data is refreshed every tick even when the key is unchanged, so fields outside the
        // key, such as the target name, stay current.
        activeLink = nextLink;

        // Reading the cog happens every tick whether linked or not. An unlinked device falls back
        // to localStore without waiting for a new tick.
        updateLocalSnapshot(player);

        if (activeLink.isLinked()) {
            // Requests are throttled to one per five ticks. With cooldown 0 the first request goes
            // out on the first linked tick, then on every fifth tick after.
            refreshCooldown--;
            if (refreshCooldown <= 0) {
                refreshCooldown = 5;
                PacketDistributor.sendToServer(new RequestHandheldStatePacket(hand));
            }
        } else {
            // Unlinking drops remote state and zeroes the cooldown, so a new link requests
            // immediately.
            remoteState = null;
            refreshCooldown = 0;
        }

        // Runs last so the widget reflects this tick's link, local snapshot and any state already
        // received.
        updateGraphState();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn here directly, which is why renderBackground is overridden to do
        // nothing.
        renderTransparentBackground(g);

        int panelX = panelLeft();
        int panelY = panelTop();
        int surfaceX = screenLeft();
        int surfaceY = screenTop();

        // Layers are painted back to front: chrome, status bar, badge, then exactly one body view
        // chosen by dispatch mode, graph availability or neither.
        renderDeviceChrome(g, panelX, panelY, surfaceX, surfaceY);
        renderStatusBar(g, surfaceX, surfaceY);
        renderConnectionBadge(g, surfaceX, surfaceY);

        if (isDispatchView()) {
            renderDispatchView(g, surfaceX, surfaceY);
        } else if (isGraphVisible()) {
            renderHeroCard(g, surfaceX, surfaceY);
        } else {
            renderEmptyView(g, surfaceX, surfaceY);
        }

        // Draws the registered widgets, i.e. the graph and the four buttons, on top of the body
        // view.
        super.render(g, mouseX, mouseY, partialTick);

        // Footer and overlays come after the widgets so the fade veil, stale tint and cog border
        // appear over the plotted graph.
        if (isGraphVisible()) {
            renderGraphFooter(g, surfaceX, surfaceY);
        }
        renderGraphVisualOverlays(g, surfaceX, surfaceY);
        // The stale label sits 14 pixels above the display bottom and is shown in dispatch mode
        // too, since any of the three caches counts.
        if (isShowingStaleSnapshot()) {
            g.drawCenteredString(font, "Last good snapshot", surfaceX + SCREEN_WIDTH / 2, surfaceY + SCREEN_HEIGHT - 14, WARN);
        }
    }

    /**
     * Intentionally empty: render already draws the transparent backdrop before the device chrome.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The game keeps running while the device is open, so the world and linked machines keep
     * updating.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Entry point for server replies; may be called whenever a packet arrives, even before init
     * has built the widgets.
     */
    public void updateRemoteState(HandheldStatePacket state) {
        // Replies for the other hand belong to a different device instance and are ignored.
        if (state.getHand() != hand) {
            return;
        }
        // The signature covers connection state, names, status, signal and metric type but not
        // samples, so only a meaningful state change flashes the signal indicator and fades the
        // graph.
        String nextRemoteSignature = buildRemoteSignature(state);
        if (!nextRemoteSignature.equals(lastRemoteSignature)) {
            lastRemoteSignature = nextRemoteSignature;
            signalPulseTicks = SIGNAL_PULSE_TICKS;
            graphFadeTicks = GRAPH_FADE_TICKS;
        }
        // The live state is always replaced, but the stale caches below only take non-null values.
        // A later reply without a store keeps the last good graph.
        remoteState = state;
        if (state.getStore() != null) {
            staleGraphStore = state.getStore();
            staleMetricLabel = state.getMetricLabel();
        }
        if (state.getCargoView() != null) {
            staleCargoView = state.getCargoView();
        }
        if (state.getDeliveryBoard() != null) {
            staleDeliveryBoard = state.getDeliveryBoard();
        }
        // Repaints the graph immediately instead of waiting for the next tick.
        updateGraphState();
    }

    /**
     * Reloads the cog from the hand that getReadableCog returns on every call, so swapping cogs
     * shows up within one tick.
     */
    private void updateLocalSnapshot(Player player) {
        ItemStack cogStack = StatsHandheldItem.getReadableCog(player, hand);
        // Only a cog that is present and has recorded data counts. Anything else clears the local
        // snapshot and its key.
        if (!cogStack.isEmpty() && MemoryCogData.hasData(cogStack)) {
            localStore = MemoryCogData.readFromStack(cogStack);
            localMetadata = MemoryCogData.getMetadata(cogStack);
            String nextLocalSnapshotKey = buildLocalSnapshotKey(localStore, localMetadata);
            // An empty key means the store has no samples, so reading an empty cog never triggers
            // the read pulse. A pulse fires only when a new non-empty snapshot appears.
            if (!nextLocalSnapshotKey.isEmpty() && !nextLocalSnapshotKey.equals(lastLocalSnapshotKey)) {
                cogReadPulseTicks = COG_READ_PULSE_TICKS;
                graphFadeTicks = GRAPH_FADE_TICKS;
            }
            // Stored after the comparison so the pulse fires once per distinct snapshot rather
            // than on every tick.
            lastLocalSnapshotKey = nextLocalSnapshotKey;
        } else {
            localStore = null;
            localMetadata = MemoryCogData.SnapshotMetadata.empty();
            lastLocalSnapshotKey = "";
        }
    }

    /**
     * Central refresh that pushes the active store, metric type and time slice into the widget and
     * shows or hides it with its buttons. tick, updateRemoteState and the button handlers all call
     * it.
     */
    private void updateGraphState() {
        // Returns early when init has not built the widget yet, which can happen if a state packet
        // arrives first.
        if (graphWidget == null) {
            return;
        }

        TimeSeriesStore store = getActiveGraphStore();
        boolean visible = isGraphVisible();
        // Settings may hold a type the handheld cannot cycle to; such a type is forced back to
        // Line and the button relabeled.
        if (!isHandheldGraphType(settings.getGraphType())) {
            settings.setGraphType(StatsDisplaySettings.GraphType.LINE_CHART);
            syncButtonLabels();
        }
        // Hiding and deactivating together keeps a hidden graph from drawing or receiving input in
        // dispatch or empty views.
        graphWidget.visible = visible;
        graphWidget.active = visible;
        graphWidget.setSettings(settings);
        // GENERIC and an empty array are used when there is no store, so the widget never sees a
        // null.
        graphWidget.setMetricType(store != null ? store.getMetricType() : MetricType.GENERIC);
        // Only the slice matching the selected time range is plotted, e.g. the last five minutes
        // for FIVE_MIN.
        graphWidget.setData(store != null ? store.getDataForTimeScale(settings.getTimeRange().getSeconds()) : new float[0]);
        // The visual key covers link or snapshot identity, connection state, metric, range and
        // graph type. Changing any of these starts a 14-tick fade.
        String nextGraphVisualKey = buildGraphVisualKey(store, visible);
        if (!nextGraphVisualKey.equals(lastGraphVisualKey)) {
            lastGraphVisualKey = nextGraphVisualKey;
            graphFadeTicks = GRAPH_FADE_TICKS;
        }

        // One null check covers all three buttons because init creates them together, and the
        // graph-type button is created first.
        if (graphTypeButton != null) {
            graphTypeButton.active = visible;
            colorsButton.active = visible;
            timeRangeButton.active = visible;
        }
    }

    /**
     * Null checks allow the call before the buttons exist, e.g. from updateGraphState during early
     * packet handling.
     */
    private void syncButtonLabels() {
        if (graphTypeButton != null) {
            graphTypeButton.setMessage(Component.literal(shortGraphTypeLabel()));
        }
        if (timeRangeButton != null) {
            timeRangeButton.setMessage(Component.literal(shortTimeRangeLabel()));
        }
    }

    /**
     * Paints the device body, rim and display glass as nested rectangles, then the wake veil and
     * cog-read pulse border on top.
     */
    private void renderDeviceChrome(GuiGraphics g, int panelX, int panelY, int surfaceX, int surfaceY) {
        // Two overlapping body rectangles, each inset by 2 pixels on a different axis, give the
        // corners a notched, rounded look.
        g.fill(panelX + 2, panelY, panelX + PANEL_WIDTH - 2, panelY + PANEL_HEIGHT, DEVICE_BODY);
        g.fill(panelX, panelY + 2, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT - 2, DEVICE_BODY);
        g.fill(panelX + 4, panelY + 4, panelX + PANEL_WIDTH - 4, panelY + PANEL_HEIGHT - 4, DEVICE_RIM);

        // Display frame layers step inward: a 2-pixel border outside, then glass, then a panel
        // inset by 2 and an inner panel inset by 5.
        g.fill(surfaceX - 2, surfaceY - 2, surfaceX + SCREEN_WIDTH + 2, surfaceY + SCREEN_HEIGHT + 2, BORDER);
        g.fill(surfaceX, surfaceY, surfaceX + SCREEN_WIDTH, surfaceY + SCREEN_HEIGHT, SCREEN_GLASS);
        g.fill(surfaceX + 2, surfaceY + 2, surfaceX + SCREEN_WIDTH - 2, surfaceY + SCREEN_HEIGHT - 2, PANEL_BG);
        g.fill(surfaceX + 5, surfaceY + 5, surfaceX + SCREEN_WIDTH - 5, surfaceY + SCREEN_HEIGHT - 5, PANEL_INNER);

        // Speaker slot is 32 pixels wide, centred horizontally 8 pixels below the panel top.
        int speakerY = panelY + 8;
        int speakerWidth = 32;
        int speakerX = panelX + (PANEL_WIDTH / 2) - (speakerWidth / 2);
        g.fill(speakerX, speakerY, speakerX + speakerWidth, speakerY + 2, 0x66342718);

        // Thin divider 18 pixels down separates the status bar from the content.
        int dividerY = surfaceY + 18;
        g.fill(surfaceX + 8, dividerY, surfaceX + SCREEN_WIDTH - 8, dividerY + 1, 0x3324170F);

        // Wake veil fades out over 18 ticks: at wakeTicks 0 the black veil alpha is 120 and the
        // rim pulse 96; at 9 they are 60 and 48; from 18 on nothing is drawn.
        if (wakeTicks < WAKE_ANIMATION_TICKS) {
            float progress = wakeTicks / (float) WAKE_ANIMATION_TICKS;
            int veilAlpha = Math.max(0, (int) ((1.0F - progress) * 120.0F));
            int pulseAlpha = Math.max(0, (int) ((1.0F - progress) * 96.0F));
            g.fill(surfaceX + 2, surfaceY + 2, surfaceX + SCREEN_WIDTH - 2, surfaceY + SCREEN_HEIGHT - 2, withAlpha(0x000000, veilAlpha));
            drawInsetBorder(g, surfaceX - 3, surfaceY - 3, SCREEN_WIDTH + 6, SCREEN_HEIGHT + 6, withAlpha(ACCENT, pulseAlpha));
        }
        // Cog-read border fades linearly, e.g. 11 of 22 ticks left gives progress 0.5 and alpha
        // 48.
        if (cogReadPulseTicks > 0) {
            float progress = pulseProgress(cogReadPulseTicks, COG_READ_PULSE_TICKS);
            drawInsetBorder(g, surfaceX + 3, surfaceY + 3, SCREEN_WIDTH - 6, SCREEN_HEIGHT - 6, withAlpha(GOOD, (int) (progress * 96.0F)));
        }
    }

    /**
     * The centre title shows the link target name when linked and the cog source label otherwise;
     * the mode label is on the left and the signal bars on the right.
     */
    private void renderStatusBar(GuiGraphics g, int surfaceX, int surfaceY) {
        String title = activeLink.isLinked() ? activeLink.getTargetName() : getLocalHeaderLabel();
        g.drawString(font, getModeLabel(), surfaceX + CONTENT_PADDING, surfaceY + 8, DIM, false);
        // Title is cut to the display width minus 74 pixels, reserving space for the mode label
        // and the signal bars.
        g.drawCenteredString(font, trim(title, SCREEN_WIDTH - 74), surfaceX + SCREEN_WIDTH / 2, surfaceY + 8, TEXT);
        // Signal bars come from the last server reply. Zero bars are shown until one arrives.
        drawSignalBars(g, surfaceX + SCREEN_WIDTH - 28, surfaceY + 7, getSignalBars(), activeLink.isLinked());
        // Signal flash covers the bar area and starts at alpha 130, shrinking as the 16-tick pulse
        // runs out.
        if (signalPulseTicks > 0) {
            float progress = pulseProgress(signalPulseTicks, SIGNAL_PULSE_TICKS);
            g.fill(
                surfaceX + SCREEN_WIDTH - 31,
                surfaceY + 5,
                surfaceX + SCREEN_WIDTH - 4,
                surfaceY + 21,
                withAlpha(GOOD, (int) (progress * 130.0F)));
        }
    }

    /**
     * Status strip below the title bar, tinted with the status colour at alpha 24, with a solid
     * 2-pixel top edge.
     */
    private void renderConnectionBadge(GuiGraphics g, int surfaceX, int surfaceY) {
        int x1 = surfaceX + CONTENT_PADDING;
        int x2 = surfaceX + SCREEN_WIDTH - CONTENT_PADDING;
        int y1 = surfaceY + 24;
        int y2 = y1 + 18;
        int accent = getStatusColor();
        g.fill(x1, y1, x2, y2, withAlpha(accent, 24));
        // While linking, a second fill breathes between alpha 24 and 78 following pulseWave.
        if (isLinking()) {
            float pulse = pulseWave();
            g.fill(x1 + 2, y1 + 2, x2 - 2, y2 - 2, withAlpha(accent, 24 + (int) (pulse * 54.0F)));
        }
        // Drawn after the fills so the solid accent edge stays on top of the translucent layers.
        g.fill(x1, y1, x2, y1 + 2, accent);
        g.drawCenteredString(font, trim(getAnimatedBadgeLabel(), x2 - x1 - 10), surfaceX + SCREEN_WIDTH / 2, y1 + 6, accent);
    }

    /**
     * Card above the graph shows the metric label, the newest value right-aligned and a subtitle
     * line.
     */
    private void renderHeroCard(GuiGraphics g, int surfaceX, int surfaceY) {
        int cardX = surfaceX + CONTENT_PADDING;
        int cardY = surfaceY + HERO_CARD_TOP;
        int cardWidth = SCREEN_WIDTH - CONTENT_PADDING * 2;
        int cardHeight = HERO_CARD_HEIGHT;
        String value = getLatestValueText();
        g.fill(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0x1F6B5336);
        // Both pulses may overlay the card. The cog-read tint is limited to unlinked mode, where
        // the cog is what feeds the card.
        if (signalPulseTicks > 0) {
            float progress = pulseProgress(signalPulseTicks, SIGNAL_PULSE_TICKS);
            g.fill(cardX + 1, cardY + 1, cardX + cardWidth - 1, cardY + cardHeight - 1, withAlpha(GOOD, (int) (progress * 54.0F)));
        }
        if (cogReadPulseTicks > 0 && !activeLink.isLinked()) {
            float progress = pulseProgress(cogReadPulseTicks, COG_READ_PULSE_TICKS);
            g.fill(cardX + 1, cardY + 1, cardX + cardWidth - 1, cardY + cardHeight - 1, withAlpha(ACCENT, (int) (progress * 62.0F)));
        }
        g.fill(cardX, cardY, cardX + cardWidth, cardY + 1, BORDER);
        g.fill(cardX, cardY + cardHeight - 1, cardX + cardWidth, cardY + cardHeight, BORDER);
        g.drawString(font, trim(getMetricLabel(), cardWidth - 12), cardX + 6, cardY + 5, ACCENT, false);
        g.drawString(font, value, cardX + cardWidth - 6 - font.width(value), cardY + 5, TEXT, false);
        g.drawString(font, trim(getHeroSubtitle(), cardWidth - 12), cardX + 6, cardY + 19, DIM, false);
    }

    /**
     * Computes min, average and max over the same time slice the graph shows and draws them as
     * three pills. It draws nothing when there are no samples.
     */
    private void renderGraphFooter(GuiGraphics g, int surfaceX, int surfaceY) {
        TimeSeriesStore store = getActiveGraphStore();
        // Both checks are needed: a store with samples can still return an empty slice for a short
        // time range.
        if (store == null || store.getSampleCount() == 0) {
            return;
        }

        float[] data = store.getDataForTimeScale(settings.getTimeRange().getSeconds());
        if (data.length == 0) {
            return;
        }

        // Min starts at the largest float and max at the most negative one, so the first sample
        // replaces both.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        float sum = 0.0F;
        for (float value : data) {
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
        }

        int cardGap = 4;
        // Three pills share 160 pixels with two 4-pixel gaps: (160 - 8) / 3 = 50 pixels each.
        int cardWidth = (SCREEN_WIDTH - CONTENT_PADDING * 2 - (cardGap * 2)) / 3;
        int cardY = surfaceY + FOOTER_TOP;
        int cardX = surfaceX + CONTENT_PADDING;
        renderStatPill(g, cardX, cardY, cardWidth, "MIN", min);
        renderStatPill(g, cardX + cardWidth + cardGap, cardY, cardWidth, "AVG", sum / data.length);
        renderStatPill(g, cardX + (cardWidth + cardGap) * 2, cardY, cardWidth, "MAX", max);
    }

    /**
     * Pill is 24 pixels tall with 1-pixel top and bottom borders, label at +4 and formatted value
     * at +13.
     */
    private void renderStatPill(GuiGraphics g, int x, int y, int width, String label, float value) {
        g.fill(x, y, x + width, y + 24, 0x1A6B5336);
        g.fill(x, y, x + width, y + 1, BORDER);
        g.fill(x, y + 23, x + width, y + 24, BORDER);
        g.drawCenteredString(font, label, x + width / 2, y + 4, DIM);
        g.drawCenteredString(font, formatValue(value), x + width / 2, y + 13, TEXT);
    }

    /**
     * Placeholder in the graph's position when there is neither a link nor a readable cog.
     */
    private void renderEmptyView(GuiGraphics g, int surfaceX, int surfaceY) {
        int boxX = surfaceX + CONTENT_PADDING;
        int boxY = surfaceY + GRAPH_TOP;
        int boxWidth = SCREEN_WIDTH - CONTENT_PADDING * 2;
        int boxHeight = 84;
        g.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0x1A6B5336);
        g.fill(boxX, boxY, boxX + boxWidth, boxY + 1, BORDER);
        g.fill(boxX, boxY + boxHeight - 1, boxX + boxWidth, boxY + boxHeight, BORDER);
        g.drawCenteredString(font, "No local snapshot", boxX + boxWidth / 2, boxY + 20, ACCENT);
        g.drawCenteredString(font, "Hold a Memory Cog in your", boxX + boxWidth / 2, boxY + 38, TEXT);
        g.drawCenteredString(font, "other hand or link a target.", boxX + boxWidth / 2, boxY + 50, TEXT);
    }

    /**
     * Replaces the graph for dispatch-board links with a cargo card and an orders card. Each
     * prefers the live payload and falls back to its stale cache.
     */
    private void renderDispatchView(GuiGraphics g, int surfaceX, int surfaceY) {
        // Live payload wins only when it is non-null. A reply lacking the cargo view keeps showing
        // the cached one instead of a waiting message.
        FreightStationCargoView cargoView = remoteState != null && remoteState.getCargoView() != null
            ? remoteState.getCargoView()
            : staleCargoView;
        DeliveryOrderBoardView boardView = remoteState != null && remoteState.getDeliveryBoard() != null
            ? remoteState.getDeliveryBoard()
            : staleDeliveryBoard;

        // Dispatch cards span the same 160-pixel column as the graph, so the layout matches the
        // other views.
        int cardX = surfaceX + CONTENT_PADDING;
        int columnWidth = SCREEN_WIDTH - CONTENT_PADDING * 2;
        // Cargo card starts at 52 and is 88 tall. The orders card follows after an 8-pixel gap at
        // 148 and ends at 250, just inside the 256-pixel display.
        int cargoY = surfaceY + HERO_CARD_TOP + 4;
        int cargoHeight = 88;
        int orderY = cargoY + cargoHeight + CARD_GAP;
        int orderHeight = 102;

        renderDispatchCard(g, cardX, cargoY, columnWidth, cargoHeight, "Cargo feed");
        if (cargoView == null) {
            g.drawString(font, "Waiting for cargo snapshot.", cardX + 8, cargoY + 20, DIM, false);
        } else {
            g.drawString(font, trim(cargoView.getStatusMessage(), columnWidth - 16), cardX + 8, cargoY + 20, TEXT, false);
            // Train line shows the name and car count only when a train is present at the station.
            String trainLine = cargoView.isTrainPresent()
                ? "Train: " + cargoView.getTrainName() + " (" + cargoView.getCarriageCount() + " cars)"
                : "No train present";
            g.drawString(font, trim(trainLine, columnWidth - 16), cardX + 8, cargoY + 32, DIM, false);
            // Up to three cargo lines start 48 pixels into the card, below the status and train
            // lines.
            renderTopCargoEntries(g, cargoView.getFreightTotals(), cardX + 8, cargoY + 48, columnWidth - 16);
        }

        renderDispatchCard(g, cardX, orderY, columnWidth, orderHeight, "Orders");
        if (boardView == null) {
            g.drawString(font, "Waiting for delivery snapshot.", cardX + 8, orderY + 20, DIM, false);
        } else {
            // Locale.ROOT keeps number formatting independent of the player's locale.
            String progress = String.format(Locale.ROOT, "%d total | %d done | %d dismissed",
                boardView.getTotalOrders(), boardView.getCompletedOrders(), boardView.getDismissedOrders());
            g.drawString(font, trim(progress, columnWidth - 16), cardX + 8, orderY + 20, TEXT, false);
            g.drawString(font, trim(boardView.getSummaryStatus(), columnWidth - 16), cardX + 8, orderY + 32, DIM, false);
            renderOrderPreview(g, boardView.getLineViews(), cardX + 8, orderY + 48, columnWidth - 16);
        }
    }

    /**
     * Framed card with a 1-pixel border on all four sides and its title in the accent colour.
     */
    private void renderDispatchCard(GuiGraphics g, int x, int y, int width, int height, String title) {
        g.fill(x, y, x + width, y + height, 0x186B5336);
        g.fill(x, y, x + width, y + 1, BORDER);
        g.fill(x, y + height - 1, x + width, y + height, BORDER);
        g.fill(x, y, x + 1, y + height, BORDER);
        g.fill(x + width - 1, y, x + width, y + height, BORDER);
        g.drawString(font, title, x + 8, y + 6, ACCENT, false);
    }

    /**
     * Lists the three largest freight totals, largest first, one per 12-pixel row.
     */
    private void renderTopCargoEntries(GuiGraphics g, TrainCargoSnapshot totals, int x, int y, int maxWidth) {
        // The entries are copied into a new list before sorting, so sort() reorders only that list
        // and leaves the getAmounts() map unchanged.
        List<Map.Entry<FreightManifestResourceKey, Integer>> entries = new ArrayList<>(totals.getAmounts().entrySet());
        entries.sort(Map.Entry.<FreightManifestResourceKey, Integer>comparingByValue().reversed());
        if (entries.isEmpty()) {
            g.drawString(font, "No tracked cargo.", x, y, DIM, false);
            return;
        }
        // Caps at three rows so the list fits the 88-pixel cargo card.
        for (int i = 0; i < Math.min(3, entries.size()); i++) {
            Map.Entry<FreightManifestResourceKey, Integer> entry = entries.get(i);
            String line = formatCargoName(entry.getKey()) + ": " + entry.getValue();
            g.drawString(font, trim(line, maxWidth), x, y + (i * 12), TEXT, false);
        }
    }

    /**
     * Shows up to three order rows, each with a progress bar that turns GOOD when complete.
     */
    private void renderOrderPreview(GuiGraphics g, List<DeliveryOrderLineView> lines, int x, int y, int maxWidth) {
        if (lines.isEmpty()) {
            g.drawString(font, "No active delivery rows.", x, y, DIM, false);
            return;
        }
        // Rows are 16 pixels apart: 10 for text and a 3-pixel bar below it.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            DeliveryOrderLineView line = lines.get(i);
            int rowY = y + i * 16;
            String progress = line.getDisplayName() + " " + line.getDeliveredAmount() + "/" + line.getTargetAmount();
            g.drawString(font, trim(progress, maxWidth), x, rowY, line.isComplete() ? GOOD : TEXT, false);
            g.fill(x, rowY + 10, x + maxWidth, rowY + 13, 0x44342718);
            // A target of zero or less is treated as one, which avoids dividing by zero.
            int target = Math.max(1, line.getTargetAmount());
            // Bar width is the delivered share of the row width, clamped to 0..maxWidth. With
            // maxWidth 144 and 3 of 8 delivered, round(54.0) gives 54 pixels; over-delivery stays
            // at 144.
            int width = Math.max(0, Math.min(maxWidth, (int) Math.round(maxWidth * (line.getDeliveredAmount() / (double) target))));
            g.fill(x, rowY + 10, x + width, rowY + 13, line.isComplete() ? GOOD : ACCENT);
        }
    }

    /**
     * Prefers the cog's source label, then its source type, then the fixed device name when the
     * metadata has no source details.
     */
    private String getLocalHeaderLabel() {
        if (localMetadata.hasSourceDetails()) {
            return localMetadata.sourceLabel().isEmpty() ? localMetadata.sourceType() : localMetadata.sourceLabel();
        }
        return "Memory Cog";
    }

    /**
     * Short mode tag for the status bar's left side. Target types without a specific label show as
     * Handheld.
     */
    private String getModeLabel() {
        if (!activeLink.isLinked()) {
            return "Memory";
        }
        return switch (activeLink.getTargetType()) {
            case STATS_DISPLAY -> "Display";
            case STATS_RECORDER -> "Recorder";
            case DISPATCH_BOARD -> "Dispatch";
            default -> "Handheld";
        };
    }

    /**
     * The switch has no default, so adding a connection state without a case here fails to
     * compile.
     */
    private String getStatusLabel() {
        if (!activeLink.isLinked()) {
            return localStore != null ? "Local snapshot ready" : "No local snapshot";
        }
        if (remoteState == null) {
            return "Requesting remote state...";
        }
        return switch (remoteState.getConnectionState()) {
            case LIVE -> "Connected";
            case NO_DATA -> "Connected, waiting for data";
            case OUT_OF_RANGE -> "Out of range";
            case WRONG_DIMENSION -> "Wrong dimension";
            case MISSING -> "Link target missing";
        };
    }

    /**
     * Uppercase form of the status, with its own wording for the unlinked and pending cases.
     */
    private String getBadgeLabel() {
        if (!activeLink.isLinked()) {
            return localStore != null ? "LOCAL SNAPSHOT READY" : "INSERT MEMORY COG";
        }
        if (remoteState == null) {
            return "LINKING...";
        }
        return getStatusLabel().toUpperCase(Locale.ROOT);
    }

    /**
     * While linking, the dots cycle every 8 ticks over a 32-tick loop. At animationTicks 20, 20 /
     * 8 = 2, so two dots are shown.
     */
    private String getAnimatedBadgeLabel() {
        if (!isLinking()) {
            return getBadgeLabel();
        }
        return switch ((animationTicks / 8) % 4) {
            case 1 -> "LINKING.";
            case 2 -> "LINKING..";
            case 3 -> "LINKING...";
            default -> "LINKING";
        };
    }

    /**
     * Linking means linked but no reply received yet; this is what makes the badge pulse and
     * animate.
     */
    private boolean isLinking() {
        return activeLink.isLinked() && remoteState == null;
    }

    /**
     * Detail text for the hero subtitle. When a stale snapshot is displayed, this notice overrides
     * the server's status text.
     */
    private String getStatusDetail() {
        if (!activeLink.isLinked()) {
            if (localMetadata.hasSourceDetails()) {
                return localMetadata.sourceLabel().isEmpty() ? localMetadata.sourceType() : localMetadata.sourceLabel();
            }
            return "Hold a Memory Cog in the other hand for playback.";
        }
        if (remoteState == null) {
            return activeLink.getTargetName();
        }
        String detail = remoteState.getStatusText();
        if (detail == null || detail.isEmpty()) {
            detail = activeLink.getTargetName();
        }
        // Checked last so the stale notice wins over any status text while the fallback data is on
        // screen.
        if (isShowingStaleSnapshot()) {
            detail = "Using last good snapshot";
        }
        return detail;
    }

    /**
     * Colour policy: GOOD for local data or a live link, WARN while waiting or without data, BAD
     * for range, dimension or missing-target problems.
     */
    private int getStatusColor() {
        if (!activeLink.isLinked()) {
            return localStore != null ? GOOD : WARN;
        }
        if (remoteState == null) {
            return WARN;
        }
        return switch (remoteState.getConnectionState()) {
            case LIVE -> GOOD;
            case NO_DATA -> WARN;
            case OUT_OF_RANGE, WRONG_DIMENSION, MISSING -> BAD;
        };
    }

    /**
     * Graph shows for any non-dispatch link, even before data arrives, and for unlinked mode with
     * a local store.
     */
    private boolean isGraphVisible() {
        return !isDispatchView() && (activeLink.isLinked() || localStore != null);
    }

    private boolean isDispatchView() {
        return activeLink.isLinked() && activeLink.getTargetType() == HandheldLinkData.TargetType.DISPATCH_BOARD;
    }

    /**
     * Zero without a reply, so no bars are filled while linking.
     */
    private int getSignalBars() {
        return remoteState != null ? remoteState.getSignalBars() : 0;
    }

    /**
     * Store resolution order: the local cog when unlinked, none for dispatch links, the live
     * remote store, then the last good remote store.
     */
    private TimeSeriesStore getActiveGraphStore() {
        if (!activeLink.isLinked()) {
            return localStore;
        }
        if (isDispatchView()) {
            return null;
        }
        if (remoteState != null && remoteState.getStore() != null) {
            return remoteState.getStore();
        }
        return staleGraphStore;
    }

    /**
     * Label fallback order when linked: the live metric label, then the cached one, then the
     * target name.
     */
    private String getMetricLabel() {
        if (!activeLink.isLinked()) {
            return getLocalHeaderLabel();
        }
        if (remoteState != null && !remoteState.getMetricLabel().isEmpty()) {
            return remoteState.getMetricLabel();
        }
        if (!staleMetricLabel.isEmpty()) {
            return staleMetricLabel;
        }
        return activeLink.getTargetName();
    }

    /**
     * Takes the newest value in the selected time slice and appends the metric's unit when it has
     * one, e.g. "12.5 RPM" if the unit is RPM.
     */
    private String getLatestValueText() {
        TimeSeriesStore store = getActiveGraphStore();
        if (store == null) {
            return "--";
        }
        float[] data = store.getDataForTimeScale(settings.getTimeRange().getSeconds());
        if (data.length == 0) {
            return "--";
        }
        // The last element is the newest sample, since it is what the card presents as the latest
        // value.
        float latest = data[data.length - 1];
        String unit = store.getMetricType().getUnit();
        return unit != null && !unit.isEmpty() ? formatValue(latest) + " " + unit : formatValue(latest);
    }

    /**
     * Subtitle is normally the status detail. With samples present, an empty detail is replaced by
     * a sample count such as "240 samples".
     */
    private String getHeroSubtitle() {
        TimeSeriesStore store = getActiveGraphStore();
        if (store == null || store.getSampleCount() == 0) {
            return getStatusDetail();
        }
        String detail = getStatusDetail();
        if (detail == null || detail.isEmpty()) {
            detail = String.format(Locale.ROOT, "%d samples", store.getSampleCount());
        }
        return detail;
    }

    /**
     * Stale mode needs a live link with a reply that is not LIVE and at least one cached payload
     * to show in its place.
     */
    private boolean isShowingStaleSnapshot() {
        return activeLink.isLinked()
            && remoteState != null
            && remoteState.getConnectionState() != HandheldStatePacket.ConnectionState.LIVE
            && (staleGraphStore != null || staleCargoView != null || staleDeliveryBoard != null);
    }

    /**
     * Draws four bars 3 pixels wide and 5 pixels apart, with heights 3, 6, 9 and 12 aligned on a
     * common bottom edge. The first bars count are coloured, the rest dimmed.
     */
    private void drawSignalBars(GuiGraphics g, int x, int y, int bars, boolean connected) {
        int active = signalPulseTicks > 0 ? ACCENT : (connected ? GOOD : DIM);
        for (int i = 0; i < 4; i++) {
            // Bar i is 3 + 3i tall, so bars 0..3 measure 3, 6, 9 and 12 pixels.
            int height = 3 + i * 3;
            int top = y + 12 - height;
            g.fill(x + (i * 5), top, x + (i * 5) + 3, y + 12, i < bars ? active : 0x55342718);
        }
    }

    /**
     * Effects drawn over the plotted graph after the widgets: fade veil, stale warning tint and
     * cog-read border.
     */
    private void renderGraphVisualOverlays(GuiGraphics g, int surfaceX, int surfaceY) {
        if (!isGraphVisible() || graphWidget == null || !graphWidget.visible) {
            return;
        }

        int graphX = surfaceX + CONTENT_PADDING;
        int graphY = surfaceY + GRAPH_TOP;
        int graphWidth = SCREEN_WIDTH - CONTENT_PADDING * 2;
        int graphHeight = GRAPH_HEIGHT;

        // Fade veil uses the panel colour at up to alpha 72 and thins out as graphFadeTicks counts
        // down, e.g. 7 of 14 ticks left gives alpha 36.
        if (graphFadeTicks > 0) {
            float progress = graphFadeTicks / (float) GRAPH_FADE_TICKS;
            int veilAlpha = Math.max(0, (int) (progress * 72.0F));
            g.fill(graphX + 1, graphY + 1, graphX + graphWidth - 1, graphY + graphHeight - 1, withAlpha(PANEL_INNER, veilAlpha));
        }

        if (isShowingStaleSnapshot()) {
            float pulse = pulseWave();
            g.fill(graphX + 1, graphY + 1, graphX + graphWidth - 1, graphY + graphHeight - 1, withAlpha(WARN, 24 + (int) (pulse * 28.0F)));
            drawInsetBorder(g, graphX, graphY, graphWidth, graphHeight, withAlpha(WARN, 176));
            g.fill(graphX + 4, graphY + 4, graphX + graphWidth - 4, graphY + 5, WARN);
        }

        // Cog-read border only applies unlinked, where the cog is the graph's source. Its alpha
        // starts at 110 and fades with the pulse.
        if (cogReadPulseTicks > 0 && !activeLink.isLinked()) {
            float progress = pulseProgress(cogReadPulseTicks, COG_READ_PULSE_TICKS);
            drawInsetBorder(g, graphX + 2, graphY + 2, graphWidth - 4, graphHeight - 4, withAlpha(ACCENT, (int) (progress * 110.0F)));
        }
    }

    /**
     * Outlines a rectangle with four 1-pixel fills; the interior is left untouched.
     */
    private void drawInsetBorder(GuiGraphics g, int x, int y, int width, int height, int color) {
        g.fill(x, y, x + width, y + 1, color);
        g.fill(x, y + height - 1, x + width, y + height, color);
        g.fill(x, y, x + 1, y + height, color);
        g.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Remaining fraction of a countdown, clamped to 0..1, e.g. 8 ticks left of 16 gives 0.5. A
     * non-positive total yields 0.
     */
    private float pulseProgress(int ticks, int totalTicks) {
        if (totalTicks <= 0) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, ticks / (float) totalTicks));
    }

    /**
     * Sine wave over a 36-tick period shifted into 0..1: 0.5 at tick 0, 1.0 at tick 9, 0 at tick
     * 27.
     */
    private float pulseWave() {
        double wave = Math.sin((animationTicks % PULSE_PERIOD_TICKS) * Math.PI * 2.0 / PULSE_PERIOD_TICKS);
        return (float) (wave * 0.5 + 0.5);
    }

    /**
     * Null and empty text become empty strings. Otherwise the text is cut to fit the width, which
     * is never below 10 pixels.
     */
    private String trim(String text, int maxWidth) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return font.plainSubstrByWidth(text, Math.max(10, maxWidth));
    }

    /**
     * Panel is centred in the window, e.g. width 480 gives (480 - 200) / 2 = 140. All other
     * positions derive from these helpers.
     */
    private int panelLeft() {
        return (width - PANEL_WIDTH) / 2;
    }

    private int panelTop() {
        return (height - PANEL_HEIGHT) / 2;
    }

    /**
     * Display origin inside the panel, 12 pixels in and 18 down from the panel corner.
     */
    private int screenLeft() {
        return panelLeft() + SCREEN_INSET_X;
    }

    private int screenTop() {
        return panelTop() + SCREEN_INSET_TOP;
    }

    /**
     * Uses the registry's translated name for known item and fluid ids. Any other key, such as an
     * unregistered id, falls back to the id path with underscores turned into spaces.
     */
    private String formatCargoName(FreightManifestResourceKey key) {
        ResourceLocation id = key.getResourceId();
        if (key.getCargoKind() == ManifestCargoKind.ITEM && BuiltInRegistries.ITEM.containsKey(id)) {
            return BuiltInRegistries.ITEM.get(id).getDescription().getString();
        }
        if (key.getCargoKind() == ManifestCargoKind.FLUID && BuiltInRegistries.FLUID.containsKey(id)) {
            return BuiltInRegistries.FLUID.get(id).getFluidType().getDescription().getString();
        }
        // Fallback example: a path such as crushed_ore becomes "crushed ore".
        return id.getPath().replace('_', ' ');
    }

    /**
     * Builds a key from target type, dimension and packed block position. Incomplete link data
     * yields the same empty key as no link.
     */
    private String buildLinkKey(HandheldLinkData data) {
        if (!data.isLinked() || data.getTargetPos() == null || data.getDimensionId() == null) {
            return "";
        }
        return data.getTargetType().name() + "|" + data.getDimensionId() + "|" + data.getTargetPos().asLong();
    }

    /**
     * Fingerprint of a server reply used only to detect visible state changes; sample values are
     * left out so ordinary data updates do not pulse.
     */
    private String buildRemoteSignature(HandheldStatePacket state) {
        TimeSeriesStore store = state.getStore();
        String storeKey = store == null ? "no-store" : store.getMetricType().name();
        return state.getConnectionState().name()
            + "|" + state.getTargetName()
            + "|" + state.getMetricLabel()
            + "|" + state.getStatusText()
            + "|" + state.getSignalBars()
            + "|" + storeKey;
    }

    /**
     * Identifies a cog snapshot by metric, sample count, newest value and capture metadata, so
     * rewriting the cog changes the key. An empty store gives an empty key.
     */
    private String buildLocalSnapshotKey(TimeSeriesStore store, MemoryCogData.SnapshotMetadata metadata) {
        if (store == null || store.getSampleCount() == 0) {
            return "";
        }
        // Null metadata contributes an empty part rather than failing.
        String metadataKey = metadata == null
            ? ""
            : metadata.sourceLabel() + "|" + metadata.sourceType() + "|" + metadata.dimensionId() + "|" + metadata.capturedGameTime();
        return store.getMetricType().name()
            + "|" + store.getSampleCount()
            + "|" + store.getLatestValue()
            + "|" + metadataKey;
    }

    /**
     * Key that decides when the graph fades. Hidden and visible-but-empty states get fixed keys,
     * so switching between them fades once.
     */
    private String buildGraphVisualKey(TimeSeriesStore store, boolean visible) {
        if (!visible || store == null || store.getSampleCount() == 0) {
            return visible ? "visible-empty" : "hidden";
        }
        // Linked graphs are identified by the link key and unlinked ones by the snapshot key, then
        // combined with connection state, metric, range and graph type.
        return (activeLink.isLinked() ? activeLinkKey : lastLocalSnapshotKey)
            + "|" + (remoteState != null ? remoteState.getConnectionState().name() : "local")
            + "|" + store.getMetricType().name()
            + "|" + settings.getTimeRange().name()
            + "|" + settings.getGraphType().name();
    }

    /**
     * Linear scan over the four-entry subset; used to force unsupported types back to Line.
     */
    private boolean isHandheldGraphType(StatsDisplaySettings.GraphType type) {
        for (StatsDisplaySettings.GraphType handheldType : HANDHELD_GRAPH_TYPES) {
            if (handheldType == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the type after the given one in the handheld cycle, wrapping at the end. A type
     * outside the subset gives index -1, which maps to the first entry, Line.
     */
    private StatsDisplaySettings.GraphType nextHandheldGraphType(StatsDisplaySettings.GraphType type) {
        int index = -1;
        for (int i = 0; i < HANDHELD_GRAPH_TYPES.length; i++) {
            if (HANDHELD_GRAPH_TYPES[i] == type) {
                index = i;
                break;
            }
        }
        // Example: NUMERIC sits at index 3, and (3 + 1) % 4 = 0 wraps back to LINE_CHART.
        return HANDHELD_GRAPH_TYPES[(index + 1) % HANDHELD_GRAPH_TYPES.length];
    }

    /**
     * Covers every graph type even though only four are selectable, because a switch expression
     * over an enum must be exhaustive to compile.
     */
    private String shortGraphTypeLabel() {
        return switch (settings.getGraphType()) {
            case LINE_CHART -> "Line";
            case BAR_CHART -> "Bars";
            case CAPACITY -> "Cap";
            case PRODUCTION -> "Prod";
            case ANALOG_GAUGE -> "Dial";
            case GAUGE -> "Gauge";
            case NUMERIC -> "Num";
            case EFFICIENCY -> "Eff";
            case TOPOLOGY -> "Map";
            case TRAIN_MAP -> "Train";
            case INVENTORY_STATUS -> "Inv";
            case FACTORY_STATUS -> "Factory";
        };
    }

    /**
     * Button text for the time range. A new range constant needs a case here or compilation fails.
     */
    private String shortTimeRangeLabel() {
        return switch (settings.getTimeRange()) {
            case ONE_MIN -> "1m";
            case FIVE_MIN -> "5m";
            case TEN_MIN -> "10m";
            case FULL -> "All";
        };
    }

    /**
     * Shows NaN and infinity as "--". Otherwise precision drops as magnitude grows: 3.14159 gives
     * "3.14", 12.345 gives "12.3", and 1234.5 rounds to "1235".
     */
    private String formatValue(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "--";
        }
        float absValue = Math.abs(value);
        if (absValue >= 1000.0F) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        if (absValue >= 100.0F) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        if (absValue >= 10.0F) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Replaces the alpha byte of a colour. Alpha must stay within 0..255, as all callers here keep
     * it, or the shift would corrupt the sign bit and colour bits.
     */
    private int withAlpha(int rgb, int alpha) {
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }
}
