package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.battle.BattleTacticalV2Viewport3D;
import com.alsator.client.statspower.StatsPowerPage;
import com.alsator.data.Annotation;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.AnnotationActionPacket;
import com.alsator.renderer.DisplayTextureManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only screen for one stats display panel. It turns mouse input into page, tab, picker and
 * chart actions. The many x/y/width/height fields are hitboxes that the mouse handlers read as
 * they stand at click time, and the order of checks in each handler decides which control wins
 * when regions overlap.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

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
     * Index into the list returned by getFilteredChannels, not into every channel of the panel;
     * the inventory row click assigns it by matching channel ids in that filtered list.
     */
    private int selectedTab;
    /**
     * Keyed by trimmed display names and by derived candidate names; a miss is stored as
     * ItemStack.EMPTY so the same name does not trigger another full registry scan.
     */
    private final Map<String, ItemStack> itemIconCache;

    /**
     * Source picker entries; the picker click path only indexes it after checking it is not empty.
     */
    private List<String> sourceIds;
    /**
     * While either dropdown is open, a left click that neither dropdown handles only closes them
     * and is consumed.
     */
    private boolean sourceDropdownOpen = false;
    private boolean signalDropdownOpen = false;

    /**
     * When set and chart controls are shown, scrolling anywhere below the graph's caption strip
     * moves logScrollOffset.
     */
    private boolean showLog         = false;
    /**
     * Toggle hitbox for the battle view; it is only tested while the visible flag is true, using
     * half-open ranges (left and top inclusive, right and bottom exclusive).
     */
    private boolean battleViewToggleVisible;
    private int battleViewToggleX;
    private int battleViewToggleY;
    private int battleViewToggleW;
    private int battleViewToggleH;

    /**
     * Panel origin and width; the source tab row sits 22 px below panelTop and its right-aligned
     * tabs end 8 px before the right edge.
     */
    private int panelLeft, panelTop, panelWidth;
    /**
     * Graph rectangle shared by annotation clicks, inventory row clicks and inventory scrolling;
     * annotation tests include the right edge but exclude the bottom edge.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;
    /**
     * Channel picker clicks use tabBarHeight - 4 as the row height, while scrolling uses the full
     * tabBarHeight, so the scroll band is 4 px taller.
     */
    private int tabBarHeight;

    /**
     * While open, a left click outside sourceRenameInput applies the rename instead of cancelling
     * it, and that click is consumed.
     */
    private boolean sourceRenameOpen = false;
    private EditBox sourceRenameInput;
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
    private int factoryStatusSortMode = 0;
    /** Сохранённые hitbox-ы строк Inventory для click detection. */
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
    /** Hitbox кнопки сортировки на страницах Inventory и Factory status. */
    private int prodSortBtnX, prodSortBtnY, prodSortBtnW, prodSortBtnH;
    /** Detect клика по строке производства. */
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
     * Vertical span of one storage row on the inventory page, tied to the source id it expands or
     * collapses.
     */
    private static class InventoryStorageRowHit {
        final String sourceId;
        final int yMin, yMax;

        InventoryStorageRowHit(String sourceId, int yMin, int yMax) {
            this.sourceId = sourceId;
            this.yMin = yMin;
            this.yMax = yMax;
        }
    }

    /**
     * Annotate mode makes a left click in the graph call handleAnnotationClick;
     * annotationInputOpen blocks that path so a second click cannot start another annotation while
     * input is open.
     */
    private boolean annotateMode       = false;
    private boolean annotationInputOpen = false;

    /**
     * Both efficiency buttons are hit-tested with 2 extra pixels below their stated height.
     */
    private int effFormulasBtnX, effFormulasBtnY, effFormulasBtnW, effFormulasBtnH;
    private int effLiveMathBtnX, effLiveMathBtnY, effLiveMathBtnW, effLiveMathBtnH;

    /**
     * Topology and train-map expand buttons also get the 2 px bottom allowance; the train quality
     * button does not.
     */
    private int topologyExpandBtnX, topologyExpandBtnY, topologyExpandBtnW, topologyExpandBtnH;
    private int trainExpandBtnX, trainExpandBtnY, trainExpandBtnW, trainExpandBtnH;
    private int trainQualityBtnX, trainQualityBtnY, trainQualityBtnW, trainQualityBtnH;

    /**
     * Clamped only at 0, like inventoryScrollOffset.
     */
    private int logScrollOffset = 0;
    /**
     * The previous/next dimension arrows only react when this list holds more than one entry.
     */
    private final List<String> trainDashboardDimensions;
    private int trainDashboardDimPrevX, trainDashboardDimPrevY, trainDashboardDimPrevW, trainDashboardDimPrevH;
    private int trainDashboardDimNextX, trainDashboardDimNextY, trainDashboardDimNextW, trainDashboardDimNextH;
    /**
     * Only receives clicks and scrolls while isPowerPage() is true, and only after the earlier
     * handlers have passed on the event.
     */
    private final StatsPowerPage powerPage = new StatsPowerPage();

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

}
