package com.alsator.vccmk4.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** A Mk IV towing train: which powered body carries each trailer, and which way the train is travelling. */
class TrailerTrainTest {

    @Test
    void eachTrailerIsCarriedByItsNearestPoweredAncestor() {
        List<TrainBalance.Body> train = List.of(
                new TrainBalance.Body(-1, 1000, List.of(), true),   // tractor
                new TrainBalance.Body(0, 400, List.of()),           // towed by the tractor itself
                new TrainBalance.Body(1, 600, List.of(), true),     // a powered dolly
                new TrainBalance.Body(2, 300, List.of()),           // carried by the dolly
                new TrainBalance.Body(5, 100, List.of()),           // a broken loop of parents
                new TrainBalance.Body(4, 100, List.of()));
        assertArrayEquals(new int[] {-1, -1, 2, 2, -1, -1}, TrainBalance.carriers(train));
        assertEquals(1, TrainBalance.travel(0.5));
        assertEquals(0, TrainBalance.travel(-TrainBalance.REST_SPEED));
        assertEquals(-1, TrainBalance.travel(-0.4));
    }
}
