package com.alsator.powertrack.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** One Power Track section's tick: feeders charge the cars on it, bridge the rest, or collect from the cars. */
class SectionExchangeTest {

    @Test
    void supplyChargesCarsByTheirShoesAndBridgesTheRestToAnotherGrid() {
        List<SectionExchange.Feeder> feeders = List.of(
                new SectionExchange.Feeder(1, SectionExchange.Role.SUPPLY, 500, 0, 0),
                new SectionExchange.Feeder(2, SectionExchange.Role.COLLECT, 0, 150, 0),
                new SectionExchange.Feeder(1, SectionExchange.Role.COLLECT, 0, 999, 0));
        List<SectionExchange.Car> cars = List.of(
                new SectionExchange.Car(7, 3, 0, 1000, true, true),
                new SectionExchange.Car(7, 1, 900, 1000, true, true));
        SectionExchange.Plan plan = SectionExchange.plan(feeders, cars, 1000, 100);
        assertArrayEquals(new int[] {200, 100}, plan.carDelta(), "two shoes at most per car; room caps the full one");
        assertArrayEquals(new int[] {-450, 150, 0}, plan.feederDelta(), "no bridging onto the supplier's own grid");
        assertEquals(450, plan.railFlow());
        assertEquals(SectionExchange.State.LIVE, plan.state());
        assertEquals(0, Arrays.stream(plan.feederDelta()).sum() + Arrays.stream(plan.carDelta()).sum(), "energy balances");

        SectionExchange.Plan capped = SectionExchange.plan(feeders, cars, 120, 100);
        assertEquals(120, capped.railFlow());
    }

    @Test
    void withoutSupplyCarsDischargeAboveTheFloorIntoCollectors() {
        List<SectionExchange.Feeder> collector = List.of(new SectionExchange.Feeder(1, SectionExchange.Role.COLLECT, 0, 1000, 25));
        SectionExchange.Plan plan = SectionExchange.plan(collector, List.of(
                new SectionExchange.Car(7, 2, 400, 1000, true, true),
                new SectionExchange.Car(8, 2, 200, 1000, true, true)), 1000, 100);
        assertArrayEquals(new int[] {-150, 0}, plan.carDelta());
        assertEquals(SectionExchange.State.COLLECTING, plan.state());
        assertEquals(SectionExchange.State.DEAD, SectionExchange.plan(List.of(), List.of(), 1000, 100).state());
        assertEquals(SectionExchange.State.COLLECTING, SectionExchange.energised(collector));
    }
}
