/*
 * Client-side screen for a stats display panel block entity. It tracks the open page through the
 * integer selectedSource, filters the panel's data channels for that page and draws the page,
 * sending every config change to the server as a packet. Page switches go through the select*
 * methods. Each one sets the page code, clears page-scoped selection, records the page in the
 * static lastOpenedPageKey and rebuilds widgets only when the page actually changed. On the next
 * open, restoreRememberedSourcePage maps that key back to a page. Redstone threshold edits are
 * held as a decimal string, parsed, written to the panel locally and then synced.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.battle.BattleTacticalV2Viewport3D;
import com.alsator.client.statspower.StatsPowerPage;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.network.PanelActivityPacket;
import com.alsator.network.SourceLabelPacket;
import com.alsator.topology.NetworkGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Exists only on the client distribution, so every change that must persist is sent to the server
 * through PacketDistributor.sendToServer.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    // ========== STATE ==========
    private final StatsDisplayPanelBE panel;
    private StatsDisplaySettings.GraphType viewType;
    /**
     * Channel indexes refer to the list returned by getFilteredChannels, so the same index names a
     * different channel on a different page.
     */
    private int selectedTab;                        // index into filtered channels, or -1
    private final Set<Integer> pinnedChannels;
    /**
     * Other codes used here are -3 factory, -4 flight deck, -5 guidance, -6 vehicle settings, -7
     * inventory status, -8 factory status and -9 power. A special code whose page is unavailable
     * fails its is*Page check, so the screen then behaves like a normal source page with no valid
     * index.
     */
    private int selectedSource;                     // -1 = home, -2 = train, >= 0 = index into sourceIds
    /**
     * Besides registry keys, this may hold the synthetic entry "__group__:production_detector"
     * added by syncSourceIds.
     */
    private List<String> sourceIds;                 // Source IDs from registry
    /**
     * Also serves as the source picker position when no normal source page is selected;
     * getSourcePickerIndex clamps it into range.
     */
    private int sourceTabScrollOffset;
    private boolean redstoneConfigOpen;
    /**
     * Bounds of the battle view toggle are recorded on each render by renderBattleViewToggle so
     * later clicks can be hit-tested against what was last drawn.
     */
    private boolean battleViewToggleVisible;
    private int battleViewToggleX;
    private int battleViewToggleY;
    private int battleViewToggleW;
    private int battleViewToggleH;

    // Panel layout
    private int panelLeft, panelTop, panelWidth, panelHeight;
    private int graphLeft, graphTop, graphWidth, graphHeight;
    /**
     * Index into the array from getDisplayedData; any value outside that array makes the hover
     * tooltip empty.
     */
    private int hoverDataIndex; // Index of data point under mouse cursor

    // Redstone editing (decimal string input)
    private String redstoneValueInput;
    private EditBox redstoneThresholdInput;
    private boolean sourceRenameOpen;
    private EditBox sourceRenameInput;
    private String renamingSourceId;

    private final StatsPowerPage powerPage = new StatsPowerPage();
    /**
     * Static so the choice survives between screen instances. A key rather than an index is stored
     * so a reordered sourceIds list still reopens the same source.
     */
    private static String lastOpenedPageKey = "__home__";
    /**
     * One-shot flag, consumed and reset by restoreRememberedSourcePage.
     */
    private static boolean openHomeOnNextOpen = false;

    /**
     * ARGB colours; TEXT has its alpha byte masked off where it is used in chat components.
     */
    private int TEXT, ACCENT, WARN;
    /**
     * Counts calls to pingPanelActivityIfNeeded left until the next activity packet.
     */
    private int trainActivityPingCooldown;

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

    private void openSourceRename(String sourceId, SourceConfig config, int mouseX, int mouseY) {
        // Removes any earlier box so only one rename field is ever registered.
        if (sourceRenameInput != null) {
            removeWidget(sourceRenameInput);
            sourceRenameInput = null;
        }
        renamingSourceId = sourceId;
        sourceRenameOpen = true;
        String current = config.getUserLabel() != null ? config.getUserLabel() : "";
        // Clamps the box inside the panel. The right limit allows for the 120-pixel width plus an
        // 8-pixel margin. Example: panelLeft 100, width 300 and mouseX 380 give min(380, 272) =
        // 272.
        int editX = Math.max(panelLeft + 8, Math.min(mouseX, panelLeft + panelWidth - 128));
        // Same clamp vertically: the 16-pixel box plus 6 pixels of margin above the panel's bottom
        // edge.
        int editY = Math.max(panelTop + 28, Math.min(mouseY, panelTop + panelHeight - 22));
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
        return selectedSource == -1;
    }

    private boolean isFlightDeckPage() {
        return selectedSource == -4 && hasFlightDeckPage();
    }

    private boolean isGuidancePage() {
        return selectedSource == -5 && hasGuidancePage();
    }

    private boolean isVehicleSettingsPage() {
        return selectedSource == -6 && hasVehicleSettingsPage();
    }

    private boolean isTrainPage() {
        return selectedSource == -2 && hasTrainSourcePage();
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
        return selectedSource == -9 && hasPowerPage();
    }

    private void selectPowerPage() {
        boolean changed = selectedSource != -9;
        selectedSource = -9;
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
        if (selectedSource == -4) {
            lastOpenedPageKey = "__flight_deck__";
        } else if (selectedSource == -5) {
            lastOpenedPageKey = "__aeroline__";
        } else if (selectedSource == -6) {
            lastOpenedPageKey = "__vehicle__";
        } else if (selectedSource == -2) {
            lastOpenedPageKey = "__train__";
        } else if (selectedSource == -3) {
            lastOpenedPageKey = "__factory__";
        } else if (selectedSource == -7) {
            lastOpenedPageKey = "__inventory_status__";
        } else if (selectedSource == -8) {
            lastOpenedPageKey = "__factory_status__";
        } else if (selectedSource == -9) {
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
            selectedSource = -1;
            return;
        }
        // Pages that need particular sources are restored only when still available. The train,
        // factory and status pages are restored unconditionally.
        if ("__flight_deck__".equals(lastOpenedPageKey) && hasFlightDeckPage()) {
            selectedSource = -4;
            return;
        }
        if ("__aeroline__".equals(lastOpenedPageKey) && hasGuidancePage()) {
            selectedSource = -5;
            return;
        }
        if ("__vehicle__".equals(lastOpenedPageKey) && hasVehicleSettingsPage()) {
            selectedSource = -6;
            return;
        }
        if ("__train__".equals(lastOpenedPageKey)) {
            selectedSource = -2;
            return;
        }
        if ("__factory__".equals(lastOpenedPageKey)) {
            selectedSource = -3;
            return;
        }
        if ("__inventory_status__".equals(lastOpenedPageKey)) {
            selectedSource = -7;
            return;
        }
        if ("__factory_status__".equals(lastOpenedPageKey)) {
            selectedSource = -8;
            return;
        }
        if ("__power__".equals(lastOpenedPageKey) && hasPowerPage()) {
            selectedSource = -9;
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
        selectedSource = -1;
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
        boolean changedPage = selectedSource != -1;
        selectedSource = -1;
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
        boolean changedPage = selectedSource != -2;
        selectedSource = -2;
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
        boolean changedPage = selectedSource != -4;
        selectedSource = -4;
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
        boolean changedPage = selectedSource != -6;
        selectedSource = -6;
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
        boolean changedPage = selectedSource != -5;
        selectedSource = -5;
        resetPageScopedSelection();
        rememberCurrentPageSelection();
        if (changedPage) rebuildWidgets();
    }

}
