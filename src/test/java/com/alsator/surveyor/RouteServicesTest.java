package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The services behind routed vehicles: chunk tickets under a vehicle cap, and the per-dimension route log. */
class RouteServicesTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void routedVehiclesHoldChunksAroundThemUpToTheCap() {
        assertTrue(report.ticketControllers.contains("create_stats:vehicle_route"), report.ticketControllers.toString());
        LongSet ring = RouteChunkTickets.around(new double[][] {{-0.5, 8}, {20, 8}}, 1);
        assertEquals(15, ring.size(), "two 3x3 squares sharing a column");
        RouteChunkTickets.forgetAll();
        UUID first = UUID.randomUUID();
        RouteChunkTickets.hold(level, first, ring);
        assertTrue(RouteChunkTickets.holding(first));
        for (int i = 1; i < 8; i++) {
            RouteChunkTickets.hold(level, UUID.randomUUID(), RouteChunkTickets.around(new double[][] {{i * 100, 0}}, 0));
        }
        assertFalse(RouteChunkTickets.budgetFor(UUID.randomUUID()), "eight vehicles is the default cap");
        assertTrue(RouteChunkTickets.budgetFor(first), "a holder may always renew");
        RouteChunkTickets.release(level, first);
        assertFalse(RouteChunkTickets.holding(first));
        assertTrue(RouteChunkTickets.budgetFor(UUID.randomUUID()));
        RouteChunkTickets.forgetAll();
    }

    @Test
    void theRouteLogKeepsTheLatestLinesAndCountsEveryOne() {
        long before = RouteEvents.version(level);
        UUID pathway = UUID.randomUUID();
        for (int i = 0; i < RouteEvents.KEEP + 1; i++) {
            RouteEvents.add(level, pathway, "line " + i);
        }
        assertEquals(before + RouteEvents.KEEP + 1, RouteEvents.version(level));
        assertEquals(RouteEvents.KEEP, RouteEvents.lines(level).size());
        assertEquals("line " + RouteEvents.KEEP, RouteEvents.lines(level).getFirst().text());
    }
}
