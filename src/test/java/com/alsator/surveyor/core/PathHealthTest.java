package com.alsator.surveyor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Pathway health: tight bends join the survey findings, worst first, and cross the wire intact. */
class PathHealthTest {

    @Test
    void aBendTighterThanTheVehicleIsARedWidenFindingThatSurvivesTheWire() throws Exception {
        Pathway p = Pathway.create(UUID.randomUUID(), "Route", 1, UUID.randomUUID())
                .append(0, 64, 0, false)
                .append(0, 64, -30, false)
                .append(30, 64, -30, false);
        List<PathHealth.Item> items = PathHealth.of(p, null, true, 2.5, 200.0, "Bus");
        assertEquals(SegmentCheck.Level.RED, PathHealth.worst(items), items.toString());
        PathHealth.Item bend = PathHealth.first(items);
        assertEquals(PathSurvey.Fix.WIDEN, bend.fix());
        assertEquals(1, bend.node());
        assertTrue(bend.why().contains("Bus") && bend.why().contains("200.0"), bend.why());
        List<PathHealth.Item> wire = PathHealth.decode(PathHealth.encode(items));
        assertEquals(items.size(), wire.size());
        assertEquals(bend.why(), wire.getFirst().why());
        assertEquals(bend.fix(), wire.getFirst().fix());
        assertEquals(bend.at(), wire.getFirst().at(), 1e-3, "sent as float");

        assertTrue(PathHealth.of(p, null, true, 2.5, 0, "Bus").isEmpty(), "no radius, no bend check");
        assertEquals(SegmentCheck.Level.FINE, PathHealth.worst(List.of()));
        assertNull(PathHealth.first(List.of()));
    }
}
