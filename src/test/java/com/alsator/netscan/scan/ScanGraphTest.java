package com.alsator.netscan.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A topology scanner's result: the scanned kinetic network with its load, live values laid over it, and its saved form. */
class ScanGraphTest {

    @Test
    void theScanTotalsItsLoadTakesLiveValuesAndRoundTrips() {
        BlockPos engine = new BlockPos(0, 64, 0);
        BlockPos mill = new BlockPos(1, 64, 0);
        Map<BlockPos, ScanNode> nodes = new LinkedHashMap<>();
        nodes.put(engine, new ScanNode(engine, "Engine", "create:steam_engine", ScanNodeKind.SOURCE, 16, 0, 256, 0, true, false, null));
        nodes.put(mill, new ScanNode(mill, "Millstone", "create:millstone", ScanNodeKind.MACHINE, 16, 128, 0, 4, false, false, engine));
        ScanGraph graph = new ScanGraph(nodes, List.of(new ScanEdge(engine, mill, 1f)), 5L, 40L, false, Set.of());
        assertEquals(128f, graph.totalStress());
        assertEquals(0.5f, graph.loadFraction());
        assertEquals(1, graph.sourceCount());
        assertEquals(1, graph.machineCount());

        ScanGraph live = graph.withLive(new float[] {16, 16}, new float[] {0, 512}, new float[] {256, 0}, new boolean[] {false, true});
        // Live values arrive as speed, stress, capacity and overstress per node, as NetscanEngine sends them.
        assertEquals(2.0f, live.loadFraction());
        assertTrue(live.isOverStressed());
        assertEquals(mill, live.byLoad().getFirst().pos());
        assertSame(graph, graph.withLive(new float[] {1}, null, null, null), "mismatched live values are ignored");

        ScanGraph loaded = ScanGraph.load(graph.save());
        assertEquals(graph.nodes().keySet(), loaded.nodes().keySet());
        assertEquals(graph.contentHash(), loaded.contentHash());
        assertEquals(graph.totalStress(), loaded.totalStress());
        assertSame(ScanGraph.EMPTY, ScanGraph.load(new CompoundTag()));
    }
}
