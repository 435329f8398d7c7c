package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The rules behind the power part's devices: breaker and limiter, starter burst, coupler, doors, banks, solar, wires. */
class PowerDevicesTest {

    @Test
    void mainBreakerHeatsOnOverloadCoolsAtRatingAndTripsAtThreshold() {
        BreakerTrip breaker = new BreakerTrip();
        // Load 4 adds 5 heat a tick: threshold 12 opens on the third tick and starts cold again.
        assertFalse(breaker.note(4F, 12));
        assertFalse(breaker.note(4F, 12));
        assertTrue(breaker.note(4F, 12));
        assertEquals(0F, breaker.heatUnits());
        breaker.note(2F, 100);
        breaker.note(1F, 100);
        assertEquals(0F, breaker.heatUnits(), "at rating it cools one unit a tick");
        assertTrue(breaker.note(BreakerTrip.MAGNETIC_MULTIPLE, 100), "magnetic trip is instant");
        assertEquals(12, BreakerTrip.ticksToTrip(4F, 100, 40F));
        assertEquals(-1, BreakerTrip.ticksToTrip(1F, 100, 0F));
        assertEquals(-1, BreakerTrip.ticksToTrip(4F, 0, 0F), "threshold 0 turns the trip off");
    }

    @Test
    void powerLimiterNotchesMapToFeAndBack() {
        assertEquals(8192, LimiterLadder.feAt(LimiterLadder.DEFAULT_NOTCH));
        assertEquals(0, LimiterLadder.feAt(-5));
        assertEquals(1_048_576, LimiterLadder.feAt(99));
        assertEquals(5, LimiterLadder.nearestNotch(5));
        assertEquals(LimiterLadder.DEFAULT_NOTCH, LimiterLadder.nearestNotch(8000));
        assertEquals(20, LimiterLadder.notchForFraction(0.5));
        assertEquals("8,192 FE/t", LimiterLadder.format(8192));
        assertEquals("8.2k", LimiterLadder.compact(8192));
        assertEquals("-1.5k", LimiterLadder.compact(-1500));
        assertEquals("1.05M", LimiterLadder.compact(1_048_576));
    }

    @Test
    void starterCapacitorBurstCarriesExactlyItsCapacity() {
        long sum = 0;
        for (int tick = 0; tick < CapacitorDischarge.BURST_TICKS; tick++) {
            sum += CapacitorDischarge.allowanceAt(tick);
        }
        assertEquals(CapacitorDischarge.CAPACITY, sum);
        assertTrue(CapacitorDischarge.allowanceAt(0) > CapacitorDischarge.allowanceAt(319));
        assertEquals(0, CapacitorDischarge.allowanceAt(CapacitorDischarge.BURST_TICKS));
        assertEquals(3414, CapacitorDischarge.ticksToFull(0));
        assertEquals(0, CapacitorDischarge.ticksToFull(CapacitorDischarge.CAPACITY));
    }

    @Test
    void couplerPricesClampAndTheReadingBleedsDownSlowly() {
        assertEquals(0, CouplerPrice.pushPrice(100, 50, true, false));
        assertEquals(0, CouplerPrice.pushPrice(100, 50, false, true), "a loop pays nothing");
        assertEquals(100, CouplerPrice.pushPrice(100, 500, false, false));
        assertEquals(0, CouplerPrice.newAgeSupply(100, 10, 40));
        CouplerPrice.Smoothed reading = new CouplerPrice.Smoothed();
        assertEquals(100, reading.observe(100, 1));
        assertEquals(100, reading.observe(20, 1), "the highest reading within one tick is kept");
        assertEquals(80, reading.observe(20, 2));
        assertEquals(300, reading.observe(300, 3));
    }

    @Test
    void doorsDrawMoreWhileRechargingAndNeedACycleInStore() {
        assertEquals(5, DoorPower.ratedDrawFor(300));
        assertEquals(1, DoorPower.ratedDrawFor(320));
        assertFalse(DoorPower.canAffordCycle(DoorPower.CYCLE_COST - 1));
        assertTrue(DoorPower.canAffordCycle(DoorPower.CYCLE_COST));
    }

    @Test
    void capacitorBankGroupsStayWithinTheirBoxWhateverTheOrder() {
        List<BlockPos> bases = List.of(new BlockPos(3, 0, 0), new BlockPos(0, 0, 0), new BlockPos(1, 0, 0),
                new BlockPos(2, 0, 0), new BlockPos(0, 1, 0));
        List<List<BlockPos>> groups = FeBankMerge.partition(bases, 3, 1);
        assertEquals(List.of(List.of(new BlockPos(0, 0, 0), new BlockPos(1, 0, 0), new BlockPos(2, 0, 0)),
                List.of(new BlockPos(3, 0, 0)), List.of(new BlockPos(0, 1, 0))), groups);
        assertEquals(groups, FeBankMerge.partition(List.copyOf(bases).reversed(), 3, 1));
        assertEquals(2000, FeBankMerge.capacity(4, 1000, 0.5));
        assertEquals(1000, FeBankMerge.capacity(4, 1000, -1), "never below one member");
        assertArrayEquals(new int[] {4, 3, 3}, FeBankMerge.shareCapacity(10, 3));
    }

    @Test
    void solarPanelsFollowTheSunTheSkyAndTheArraySize() {
        assertEquals(40, SolarCurve.fePerTick(32, 9, 6000, SolarCurve.Sky.CLEAR, 15));
        assertEquals(14, SolarCurve.fePerTick(32, 9, 6000, SolarCurve.Sky.RAIN, 15));
        assertEquals(0, SolarCurve.fePerTick(32, 9, 18000, SolarCurve.Sky.CLEAR, 15));
        assertTrue(SolarCurve.isNight(-1000));
        assertEquals(1.5, SolarCurve.arrayMultiplier(10_000));
        assertEquals(1.0, SolarCurve.arrayMultiplier(0));
        assertEquals(1, SolarCurve.effectiveArraySize(Double.NaN));
    }

    @Test
    void wireTensionSagsWithSlackAndUnknownIdsReadStandard() {
        assertEquals(Math.sqrt(0.0075), WireTension.SLACK.sagPerBlock(), 1e-12);
        assertEquals(0.0, WireTension.sagPerBlock(0.9));
        assertEquals(WireTension.SLACK, WireTension.loosest());
        assertEquals(WireTension.STANDARD, WireTension.byId(42));
        assertEquals(WireTension.DRUM, WireTension.DRUM.step(1));
        assertEquals(WireTension.SLACK, WireTension.DRUM.cycle());
    }

    @Test
    void portableInterfaceChargesATrainAboveTheStationFloorAndDrawsAboveTheTrains() {
        PortableFeTransfer.Plan charge = PortableFeTransfer.plan(new PortableFeTransfer.Input(PortableFeTransfer.Mode.CHARGE,
                true, false, false, 256, 100, 0, 150, 9000, 10000, 50, false));
        assertEquals(PortableFeTransfer.Reason.READY, charge.reason());
        assertEquals(100, charge.trainDelivery());
        assertEquals(50, charge.gridIntake(), "the buffer never holds more than the train has room for");
        PortableFeTransfer.Plan held = PortableFeTransfer.plan(new PortableFeTransfer.Input(PortableFeTransfer.Mode.CHARGE,
                true, false, false, 256, 0, 0, 400, 5200, 10000, 50, true));
        assertEquals(PortableFeTransfer.Reason.FLOOR_HELD, held.reason(), "holding lasts until five points above the floor");
        PortableFeTransfer.Plan draw = PortableFeTransfer.plan(new PortableFeTransfer.Input(PortableFeTransfer.Mode.DRAW,
                true, false, false, 256, 0, 900, 1000, 0, 0, 50, false));
        assertEquals(PortableFeTransfer.Reason.READY, draw.reason());
        assertEquals(256, draw.trainPull());
        assertEquals(PortableFeTransfer.Reason.LOCKED, PortableFeTransfer.plan(new PortableFeTransfer.Input(
                PortableFeTransfer.Mode.DRAW, true, false, true, 256, 0, 0, 1000, 0, 0, 50, false)).reason());
        assertEquals(100, PortableFeTransfer.aboveFloor(601, 1001, 50), "the floor rounds up");
    }

    @Test
    void goggleLinesReadFlowStoreAndDirection() {
        assertTrue(FeGoggle.stored(1500, 10000).getString().contains("Stored: 1,500 / 10,000 FE (15%)"));
        assertTrue(FeGoggle.chargeFlow(-250).getString().contains("Draining: 250 FE/t"));
        assertTrue(FeGoggle.chargeFlow(0).getString().contains("Holding steady"));
        assertTrue(FeGoggle.output(-5).getString().contains("Idle"));
        assertTrue(FeGoggle.stored(5, 0).getString().contains("(0%)"));
    }
}
