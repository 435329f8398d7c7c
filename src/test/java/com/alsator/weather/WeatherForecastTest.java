package com.alsator.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** The Weather Panel's forecast: the vanilla weather timers run ahead along many seeded paths. */
class WeatherForecastTest {

    private static WeatherSnapshot snapshot(SimState sim, boolean sky) {
        return new WeatherSnapshot(sim, 42L, 6000L, 6000L, 0, 0.8f, 0.4f, Condition.RAIN, 64, sky, true);
    }

    @Test
    void knownTimersGiveACertainStripAndNoSkyGivesNoForecast() {
        Forecast clear = ForecastEngine.compute(snapshot(new SimState(200_000, 0, 0, false, false), true));
        assertEquals(List.of(new Forecast.Band(0, ForecastEngine.STRIP_TICKS, Condition.CLEAR, true)), clear.bands());
        assertEquals(ForecastEngine.HORIZON_TICKS, clear.certainUntilTicks());
        assertEquals(ForecastEngine.DAYS, clear.days().size());

        Forecast shower = ForecastEngine.compute(snapshot(new SimState(0, 90_000, 5_000, false, true), true));
        Forecast.Band first = shower.bands().getFirst();
        assertEquals(Condition.RAIN, first.condition());
        assertEquals(4_000, first.endTick(), "the rain timer runs out before the fifth probe");
        assertTrue(first.certain());

        assertTrue(ForecastEngine.compute(snapshot(new SimState(0, 1, 1, false, false), false)).isEmpty());
    }

    @Test
    void skippingAheadMatchesTickingOneByOne() {
        SimState start = new SimState(300, 0, 0, false, false);
        Random skipping = new Random(7);
        Random ticking = new Random(7);
        SimState stepped = start;
        for (int i = 0; i < 400_000; i++) {
            stepped = WeatherSim.step(stepped, ticking);
        }
        assertEquals(stepped, WeatherSim.advanceTo(start, 400_000, skipping));
    }

    @Test
    void skippingAClearSpellThatBeganWhileItRainedAndThunderedMatchesTickingOneByOne() {
        SimState start = new SimState(300, 5_000, 5_000, true, true);
        Random skipping = new Random(7);
        Random ticking = new Random(7);
        SimState stepped = start;
        for (int i = 0; i < 302; i++) {
            stepped = WeatherSim.step(stepped, ticking);
        }
        assertEquals(stepped, WeatherSim.advanceTo(start, 302, skipping));
    }
}
