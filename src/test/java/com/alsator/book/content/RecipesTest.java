package com.alsator.book.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Student's Manual shows how parts are made by reading the shipped recipe files by path. */
class RecipesTest {

    /** Every path the manual's "made" parts name (ControlSheets, WireSheets). */
    private static final List<String> MADE = List.of("power_distribution_unit", "power_connector",
            "advanced_power_connector", "mechanical_crafting/industrial_power_connector", "copper_wire",
            "cutting/copper_wire", "deploying/insulated_wire", "sequenced_assembly/shielded_wire",
            "arc/refined_copper", "pressing/refined_copper_sheet", "sequenced_assembly/hv_line",
            "compacting/unfired_insulator", "blasting/porcelain_insulator");

    @Test
    void readsEveryRecipeTheManualShows() {
        for (String path : MADE) {
            Recipes.Recipe r = Recipes.read(path);
            assertFalse(r.inputs().isEmpty(), path);
            assertFalse(r.results().isEmpty(), path);
        }
        Recipes.Recipe arc = Recipes.read("arc/refined_copper");
        assertEquals("minecraft:copper_ingot", arc.inputs().get(0).id());
        assertEquals(2, arc.inputs().get(0).count());
        Recipes.Recipe shaped = Recipes.read("power_distribution_unit");
        assertEquals(4, shaped.inputs().get(0).count());
    }

    @Test
    void sequencedRecipesKeepTheirStepsAndMergedIngredientsCount() {
        Recipes.Recipe hv = Recipes.read("sequenced_assembly/hv_line");
        assertTrue(hv.sequenced());
        assertEquals(3, hv.steps().size());
        assertEquals(100.0, hv.results().get(0).chance(), 1e-9);
        Recipes.Recipe compacting = Recipes.read("compacting/unfired_insulator");
        assertEquals(2, compacting.inputs().get(0).count());
        assertEquals("minecraft:sand", compacting.inputs().get(1).id());
    }

    @Test
    void aMissingRecipeIsReported() {
        assertThrows(IllegalStateException.class, () -> Recipes.read("no/such/recipe"));
    }
}
