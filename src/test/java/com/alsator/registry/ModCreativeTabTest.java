package com.alsator.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The creative tab and its sectioned catalogue: experimental entries stay hidden by default. */
class ModCreativeTabTest {

    @BeforeAll
    static void startServer() {
        standin.Loader.start(false);
    }

    @Test
    void tabListsTheCatalogueWithoutExperimentalItems() {
        CreativeModeTab tab = ModCreativeTab.CREATE_STATS_TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), false, null));
        assertTrue(tab.contains(ModBlocks.STATS_DISPLAY_PANEL.asStack()));
        assertTrue(tab.contains(new ItemStack(ModItems.STATS_CONFIGURATOR.get())));
        assertFalse(tab.contains(new ItemStack(ModItems.SUPPORT_TERMINAL.get())));
        assertFalse(tab.contains(new ItemStack(ModBlocks.VCC_MK_II.get().asItem())));
        assertFalse(tab.contains(new ItemStack(ModItems.HINGE.get())));
    }

    @Test
    void catalogGridPadsEachSectionToWholeRowsAfterADivider() {
        ModCreativeTab.CatalogGrid grid = ModCreativeTab.catalogGrid();
        assertEquals(0, grid.stacks().size() % 9);
        int expected = 0;
        for (ModCreativeTab.Section section : grid.sections()) {
            int visible = ModCreativeTab.itemsForSection(section).size();
            assertFalse(ModCreativeTab.itemsForSection(section).stream().anyMatch(s -> s.is(ModItems.HINGE.get())));
            if (visible > 0) {
                expected += 9;
            }
        }
        assertTrue(grid.stacks().size() > expected);
        assertTrue(grid.stacks().subList(0, 9).stream().allMatch(ItemStack::isEmpty));
    }
}
