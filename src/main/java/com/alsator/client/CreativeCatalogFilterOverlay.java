package com.alsator.client;

import com.alsator.mixin.CreativeModeInventoryScreenAccessor;
import com.alsator.registry.ModCreativeTab;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Renders the Create Stats creative-tab filter as a column of compact icon-only
 * tabs overlaid on the left edge of the creative inventory panel. Hovering a tab
 * shows its name and card count; selecting one narrows the catalogue to that
 * category (or all of it).
 *
 * <p>Purely client-side: it swaps the creative menu's displayed item list and
 * never changes the selected creative tab itself.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class CreativeCatalogFilterOverlay {
    /**
     * Vertical spacing between category tabs, one pixel less than TAB_HEIGHT so neighbours overlap
     * slightly.
     */
    private static final int STEP = 19;
    private static final int ALL_GAP = 2;
    /**
     * Marks the "all" tab; any other filter value is an index into catalogGroups().
     */
    private static final int FILTER_ALL = -1;

    private static final List<CreativeCatalogFilterButton> TABS = new ArrayList<>();

    /** {@link #FILTER_ALL}, or an index into {@link ModCreativeTab#catalogGroups()}. */
    private static int activeFilter = FILTER_ALL;
    @Nullable
    private static CreativeModeTab lastSelectedTab;
    /** Size of the list we last applied - a mismatch means the menu's items were replaced. */
    private static int appliedSize = -1;

    private CreativeCatalogFilterOverlay() {
    }

    /**
     * Breadcrumb title for the active category page, or {@code null} when the
     * catalogue is showing all of its cards (or isn't showing at all).
     */
    @Nullable
    public static Component activeCategoryTitle() {
        if (activeFilter == FILTER_ALL || TABS.isEmpty()) return null;
        if (CreativeModeInventoryScreenAccessor.createStats$getSelectedTab()
                != ModCreativeTab.CREATE_STATS_TAB.get()) {
            return null;
        }
        List<ModCreativeTab.CatalogGroup> groups = ModCreativeTab.catalogGroups();
        // Guards against the group list having shrunk since the filter was chosen.
        if (activeFilter >= groups.size()) return null;
        return Component.translatable("itemGroup.create_stats." + groups.get(activeFilter).key());
    }

    /**
     * One "all" tab, the gap, then the categories stepped by STEP; the last category still needs a
     * full TAB_HEIGHT. With 5 categories: 40 + 2 + 4*19 = 118.
     */
    private static int columnHeight() {
        int categories = ModCreativeTab.catalogGroups().size();
        return CreativeCatalogFilterButton.TAB_HEIGHT * 2 + ALL_GAP + (categories - 1) * STEP;
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen screen)) return;

        // Each init rebuilds the column, so old buttons and cached menu state are dropped first.
        TABS.clear();
        appliedSize = -1;
        lastSelectedTab = null;
        // Never point past the end of the catalogue.
        if (activeFilter >= ModCreativeTab.catalogGroups().size()) activeFilter = FILTER_ALL;

        int panelLeft = screen.getGuiLeft();
        // Leave the column out entirely when there is not enough room left of the panel for a tab
        // and its hit padding.
        if (panelLeft < CreativeCatalogFilterButton.TAB_WIDTH + CreativeCatalogFilterButton.HIT_PADDING) return;

        // Centre the column on the panel height; if the column is taller, start at the panel top.
        int y = screen.getGuiTop()
                + Math.max(0, (screen.getYSize() - columnHeight()) / 2);

        CreativeModeTab ourTab = ModCreativeTab.CREATE_STATS_TAB.get();
        addTab(event, screen, panelLeft, y, ourTab.getIconItem(),
                Component.translatable("itemGroup.create_stats.all"),
                ourTab.getDisplayItems().size(), FILTER_ALL);
        y += CreativeCatalogFilterButton.TAB_HEIGHT + ALL_GAP;

        List<ModCreativeTab.CatalogGroup> groups = ModCreativeTab.catalogGroups();
        for (int i = 0; i < groups.size(); i++) {
            ModCreativeTab.CatalogGroup group = groups.get(i);
            addTab(event, screen, panelLeft, y, new ItemStack(group.icon().get()),
                    Component.translatable("itemGroup.create_stats." + group.key()),
                    ModCreativeTab.itemsForGroup(group).size(), i);
            y += STEP;
        }
    }

    private static void addTab(ScreenEvent.Init.Post event, CreativeModeInventoryScreen screen, int panelLeft, int y,
                               ItemStack icon, Component name, int count, int filter) {
        Component tooltip = name.copy().append(Component
                .literal("\n")
                .append(Component.translatable("itemGroup.create_stats.count", count))
                .withStyle(ChatFormatting.DARK_GRAY));

        // Each button reads activeFilter live, so only the tab whose index matches shows as
        // selected.
        CreativeCatalogFilterButton tab = new CreativeCatalogFilterButton(panelLeft, y, icon, name, tooltip,
                () -> activeFilter == filter, () -> applyFilter(screen, filter));
        // Hidden until the render pass sees our tab selected.
        tab.visible = false;
        TABS.add(tab);
        event.addListener(tab);
    }

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        if (TABS.isEmpty() || !(event.getScreen() instanceof CreativeModeInventoryScreen screen)) return;

        CreativeModeTab selected = CreativeModeInventoryScreenAccessor.createStats$getSelectedTab();
        boolean onOurTab = selected == ModCreativeTab.CREATE_STATS_TAB.get();

        // Switching to our tab rebuilds the menu's item list, so re-apply the active filter.
        if (onOurTab && selected != lastSelectedTab) {
            appliedSize = -1;
            if (activeFilter != FILTER_ALL) applyFilter(screen, activeFilter);
        }
        // Recorded even when on another tab, so returning later counts as a switch.
        lastSelectedTab = selected;

        for (CreativeCatalogFilterButton tab : TABS) {
            tab.visible = onOurTab;
            tab.active = onOurTab;
        }

        // If something else replaced the menu's items, re-apply the filter.
        if (onOurTab && activeFilter != FILTER_ALL && appliedSize >= 0) {
            CreativeModeInventoryScreen.ItemPickerMenu menu = screen.getMenu();
            if (menu.items.size() != appliedSize) applyFilter(screen, activeFilter);
        }
    }

    private static void applyFilter(CreativeModeInventoryScreen screen, int filter) {
        activeFilter = filter;
        List<ItemStack> items = filter == FILTER_ALL
                ? List.copyOf(ModCreativeTab.CREATE_STATS_TAB.get().getDisplayItems())
                : ModCreativeTab.itemsForGroup(ModCreativeTab.catalogGroups().get(filter));

        CreativeModeInventoryScreen.ItemPickerMenu menu = screen.getMenu();
        menu.items.clear();
        menu.items.addAll(items);
        // Reset both the menu's scroll and the screen's scrollbar so they agree after the list
        // changes.
        menu.scrollTo(0.0F);
        ((CreativeModeInventoryScreenAccessor) screen).createStats$setScrollOffs(0.0F);
        appliedSize = items.size();
    }
}
