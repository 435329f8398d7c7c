package com.alsator.cinecam.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The Cine Camera's film clock: which frames a draw owes against game time, and the padding when drawing falls behind. */
class FilmClockTest {

    @Test
    void framesFollowGameTimeAndLateDrawsCatchUp() {
        assertEquals(20.0 / 24, FilmClock.ticksPerFrame(24, 1.0), 1e-12);
        assertEquals(4, FilmClock.frameAt(10, 12, 0.5));
        assertEquals(-1, FilmClock.frameAt(10, 9, 0.5));

        List<FilmClock.Plan> caught = FilmClock.catchUp(0, 0.5, -1, 1, 3);
        assertEquals(List.of(0L, 1L, 2L), caught.stream().map(FilmClock.Plan::frame).toList());
        assertEquals(List.of(0f, 0.5f, 1f), caught.stream().map(FilmClock.Plan::partial).toList());
        assertEquals(0L, caught.getFirst().missed());

        List<FilmClock.Plan> behind = FilmClock.catchUp(0, 0.5, -1, 10, 2);
        assertEquals(2, behind.size(), "no more than the holds allow");
        assertEquals(18L, behind.getFirst().frame());
        assertEquals(18L, behind.getFirst().missed(), "frames jumped over are counted");

        assertEquals(50, FilmClock.smoothFps(30, 1.0, false));
        assertEquals(38, FilmClock.smoothFps(30, 0.5, true));
        assertEquals(4, FilmClock.repeatsBefore(10, 15, 30));
        assertEquals(60, FilmClock.repeatsBefore(10, 5000, 30));
        assertEquals(0, FilmClock.repeatsBefore(-1, 15, 30));
    }
}
