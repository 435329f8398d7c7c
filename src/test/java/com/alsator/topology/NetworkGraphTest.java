package com.alsator.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The kinetic topology graph behind stats panels, the load balancer and the status tower: totals, change hash, saved form. */
class NetworkGraphTest {

    private static NetworkGraph graph(float pressLoad, boolean pressOver, float ratio) {
        BlockPos wheel = new BlockPos(0, 64, 0);
        BlockPos shaft = new BlockPos(1, 64, 0);
        BlockPos press = new BlockPos(2, 64, 0);
        Map<BlockPos, TopologyNode> nodes = new LinkedHashMap<>();
        nodes.put(wheel, new TopologyNode(wheel, "Water Wheel", NodeType.WATER_WHEEL, 8, 0, 256, true, false));
        nodes.put(shaft, new TopologyNode(shaft, "Shaft", NodeType.SHAFT, 8, 0, 0, false, false));
        nodes.put(press, new TopologyNode(press, "Press", NodeType.MECHANICAL_PRESS, 8, pressLoad, 0, false, pressOver));
        return new NetworkGraph(nodes, List.of(new TopologyEdge(wheel, shaft, 1f, 0f), new TopologyEdge(shaft, press, ratio, 0f)),
                7L, 100L, Set.of(new BlockPos(9, 64, 0)), false);
    }

    @Test
    void totalsFlagsAndTheChangeHashFollowTheNetwork() {
        NetworkGraph graph = graph(64, false, 1f);
        assertEquals(64f, graph.getTotalStress());
        assertEquals(256f, graph.getTotalCapacity());
        assertTrue(graph.hasExplicitSource());
        assertFalse(graph.isOverStressed());
        assertTrue(graph(64, true, 1f).isOverStressed(), "one overstressed node flags the network");
        assertEquals(graph.getContentHash(), graph(128, false, 1f).getContentHash(), "a change of load alone keeps the hash");
        assertNotEquals(graph.getContentHash(), graph(64, false, 2f).getContentHash());

        NetworkGraph loaded = NetworkGraph.load(graph.save());
        assertEquals(graph.getNodes().keySet(), loaded.getNodes().keySet());
        assertEquals(graph.getEdges().size(), loaded.getEdges().size());
        assertEquals(graph.getTotalStress(), loaded.getTotalStress());
        assertEquals(graph.getContentHash(), loaded.getContentHash());
        assertEquals(graph.getUnloadedBoundary(), loaded.getUnloadedBoundary());
    }
}
