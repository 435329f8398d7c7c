package com.alsator.statsmk3.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.statsmk3.instrument.Instrument;
import com.alsator.statsmk3.instrument.InstrumentRegistry;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The Mk III instrument catalogue and the layout presets built from it on the panel grid. */
class LayoutPresetsTest {

    @Test
    void everyPresetFillsItsGridWithoutOverlapUsingKnownInstruments() {
        List<String> ids = InstrumentRegistry.all().stream().map(Instrument::id).toList();
        assertEquals(21, new HashSet<>(ids).size(), "each instrument under its own id");
        assertEquals("area", InstrumentRegistry.get("no_such_dial").id());
        assertEquals(0, InstrumentRegistry.indexOf("no_such_dial"));

        assertFalse(LayoutPresets.all().isEmpty());
        for (LayoutPresets.Preset preset : LayoutPresets.all()) {
            for (int[] grid : new int[][] {{preset.minCols(), preset.minRows()}, {8, 6}}) {
                Mk3Layout layout = LayoutPresets.build(preset.id(), grid[0], grid[1], 6);
                assertFalse(layout.isEmpty(), preset.id());
                Set<Integer> cells = new HashSet<>();
                for (Tile tile : layout.tiles()) {
                    assertTrue(tile.gx >= 0 && tile.gy >= 0 && tile.gx + tile.gw <= layout.cols()
                            && tile.gy + tile.gh <= layout.rows(), preset.id() + " tile off the grid");
                    for (int x = tile.gx; x < tile.gx + tile.gw; x++) {
                        for (int y = tile.gy; y < tile.gy + tile.gh; y++) {
                            assertTrue(cells.add(x * 1000 + y), preset.id() + " tiles overlap");
                        }
                    }
                    assertTrue(tile.instrumentId.isEmpty() || InstrumentRegistry.exists(tile.instrumentId),
                            preset.id() + " uses unknown instrument " + tile.instrumentId);
                }
            }
        }
        assertEquals(LayoutPresets.all().getFirst(), LayoutPresets.byId(null));
    }
}
