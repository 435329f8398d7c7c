package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsator.surveyor.core.RouteRunner;
import org.junit.jupiter.api.Test;

/** The wording routes use on the board, the staff HUD and /pathways travel. */
class RouteWordsTest {

    @Test
    void durationsDistancesAndModesReadPlainly() {
        assertEquals("45 s", RouteWords.seconds(45));
        assertEquals("2 min", RouteWords.seconds(120));
        assertEquals("2 min 5 s", RouteWords.seconds(125));
        assertEquals("a block", RouteWords.distance(1.4));
        assertEquals("0 blocks", RouteWords.distance(-3));
        assertEquals("3.1 b/s", RouteWords.speed(3.14));
        assertEquals("oak log", RouteWords.shortId("minecraft:oak_log"));
        assertEquals("Approaching stop", RouteWords.state(RouteRunner.State.APPROACHING));
        assertEquals("slowing for the stop", RouteWords.doing(RouteRunner.Mode.APPROACH, null));
        assertEquals("waiting for a cart to move", RouteWords.doing(RouteRunner.Mode.BLOCKED, "a cart"));
        assertEquals("", RouteWords.doing(RouteRunner.Mode.CRUISE, "anything"));
    }
}
