package com.alsator.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Smart Home Panel's room finder: a flood fill over floor that walls and doors close off. */
class RoomFillTest {

    /** A 4x3 room inside walls at x = 0 and 5, z = 0 and 4, with a door and {@code gaps} openings in the south wall. */
    private static RoomFill.Grid room(int gaps) {
        return (x, z) -> {
            boolean inside = x >= 1 && x <= 4 && z >= 1 && z <= 3;
            if (inside) return RoomFill.Cell.FLOOR;
            if (z == 4 && x >= 1 && x <= gaps) return RoomFill.Cell.OPEN;
            if (x == 2 && z == 0) return RoomFill.Cell.DOOR;
            return RoomFill.Cell.WALL;
        };
    }

    @Test
    void enclosedFloorIsARoomUntilItLeaksOrGrowsTooBig() {
        RoomFill.Result room = RoomFill.fill(room(3), 2, 2);
        assertTrue(room.isRoom(), "three openings are allowed");
        assertEquals(12, room.cells().size());
        assertTrue(room.cells().contains(RoomFill.pack(4, 3)));
        assertEquals(RoomFill.Refusal.ESCAPED, RoomFill.fill(room(4), 2, 2).refusal());
        assertEquals(RoomFill.Refusal.TOO_BIG, RoomFill.fill(room(0), 2, 2, 11).refusal());
        assertEquals(RoomFill.Refusal.NOT_FLOOR, RoomFill.fill(room(0), 0, 0).refusal());
        assertEquals(-7, RoomFill.unpackZ(RoomFill.pack(-3, -7)));
        assertEquals(-3, RoomFill.unpackX(RoomFill.pack(-3, -7)));
    }
}
