package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** An appliance cord between plug and outlet: it sags between its ends, drapes over solids, and refuses impossible spans. */
class CordRouteTest {

    @Test
    void aCordHangsBetweenItsEndsAndKeepsOutOfSolids() {
        Vec3 plug = new Vec3(0.5, 3, 0.5);
        Vec3 outlet = new Vec3(4.5, 3, 0.5);
        List<Vec3> free = CordRoute.settle((x, y, z) -> null, plug, outlet);
        assertTrue(free.getFirst().distanceTo(plug) < 1e-6 && free.getLast().distanceTo(outlet) < 1e-6, "ends stay put");
        assertTrue(free.get(free.size() / 2).y < 3, "the middle sags");

        AABB crate = new AABB(1.5, 0, -1, 3.5, 2.9, 2);
        List<Vec3> draped = CordRoute.settle((x, y, z) -> crate.contains(x, y, z) ? crate : null, plug, outlet);
        for (Vec3 point : draped) {
            assertTrue(!crate.contains(point.x, point.y, point.z), "inside the crate at " + point);
        }
        assertNull(CordRoute.settle((x, y, z) -> null, plug, plug), "coincident ends");
        assertNull(CordRoute.settle((x, y, z) -> null, plug, plug.add(CordRoute.MAX_REACH + 1, 0, 0)), "too far");
    }
}
