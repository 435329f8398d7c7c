package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

/** Surface cable routing: the fewest elements along floors and walls, over a wall and back down, within a budget. */
class CableRouteTest {

    /** Ground at y <= 4 and a wall two high at x = 3, endless along z. */
    private static final CableRoute.SurfaceView WORLD = new CableRoute.SurfaceView() {
        @Override
        public boolean isFree(BlockPos pos) {
            return !isSolid(pos);
        }

        @Override
        public boolean isSolid(BlockPos pos) {
            return pos.getY() <= 4 || pos.getX() == 3 && pos.getY() <= 6;
        }
    };

    private static CableRoute.Step at(int x, int y, Direction face) {
        return new CableRoute.Step(new BlockPos(x, y, 0), face);
    }

    @Test
    void routesClimbOverAWallWithinTheBudget() {
        assertEquals(List.of(at(0, 5, Direction.DOWN), at(1, 5, Direction.DOWN), at(2, 5, Direction.DOWN)),
                CableRoute.find(WORLD, at(0, 5, Direction.DOWN), at(2, 5, Direction.DOWN), 16));
        List<CableRoute.Step> over = CableRoute.find(WORLD, at(2, 5, Direction.DOWN), at(4, 5, Direction.DOWN), 16);
        assertEquals(List.of(at(2, 5, Direction.DOWN), at(2, 5, Direction.EAST), at(2, 6, Direction.EAST),
                at(3, 7, Direction.DOWN), at(4, 6, Direction.WEST), at(4, 5, Direction.WEST), at(4, 5, Direction.DOWN)), over);
        assertEquals(List.of(), CableRoute.find(WORLD, at(2, 5, Direction.DOWN), at(4, 5, Direction.DOWN), 5));
        assertEquals(List.of(), CableRoute.find(WORLD, at(0, 5, Direction.DOWN), at(0, 9, Direction.DOWN), 16),
                "an end with nothing to mount on");
    }
}
