package com.alsator.surveyor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The transit network over drawn pathways: where a vehicle may change lines, and which meetings are only crossings. */
class PathNetworkTest {

    private static Pathway line(String name, double... xz) {
        Pathway p = Pathway.create(UUID.randomUUID(), name, 1, UUID.randomUUID());
        for (int i = 0; i < xz.length; i += 2) p = p.append(xz[i], 64, xz[i + 1], false);
        return p;
    }

    @Test
    void aBranchGivesTransfersBothWaysAndASquareCrossingGivesNone() {
        Pathway main = line("Main", 0, 0, 0, -100);
        Pathway branch = line("Branch", 0, -50, 20, -100);
        Pathway cross = line("Cross", -20, -70, 20, -70);
        Pathway stub = line("Stub", 5, 5);
        PathNetwork net = PathNetwork.of(List.of(main, branch, cross, stub));
        assertEquals(3, net.lines().size(), "a one-node line is left out");
        assertNull(net.spline(stub.id()));

        List<PathNetwork.Transfer> fromMain = net.from(main.id());
        assertTrue(fromMain.stream().anyMatch(t -> t.to().equals(branch.id()) && Math.abs(t.fromS() - 50) < 1.5), fromMain.toString());
        assertTrue(fromMain.stream().noneMatch(t -> t.to().equals(cross.id())), "a 90 degree crossing is no transfer");
        assertTrue(net.from(branch.id()).stream().anyMatch(t -> t.to().equals(main.id())));
        assertNull(net.route(stub.id(), 0, name -> true, (id, node) -> false));
    }
}
