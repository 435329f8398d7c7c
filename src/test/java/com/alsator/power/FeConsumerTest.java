package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The FE buffer of powered displays and computers: draw while running, brown out, reboot only once recharged. */
class FeConsumerTest {

    private static final FeConsumer.Settings SCREEN = new FeConsumer.Settings() {
        @Override public boolean enabled() { return true; }
        @Override public int capacity() { return 1000; }
        @Override public int idleDrain() { return 1; }
        @Override public int activeDrain() { return 10; }
        @Override public int burstCost() { return 100; }
        @Override public int rebootThresholdPct() { return 50; }
    };

    @Test
    void aConsumerBrownsOutAndRebootsAtItsThreshold() {
        FeConsumer consumer = new FeConsumer(SCREEN);
        assertEquals(25, consumer.receiveEnergy(25, false));
        assertTrue(consumer.serviceTick(true, 1.25f));
        assertEquals(13, consumer.measuredDrainFePerTick(), "the load multiplier scales the active draw");
        assertEquals(25, consumer.measuredInputFePerTick());
        assertTrue(consumer.serviceTick(true));
        assertFalse(consumer.serviceTick(true), "2 FE left cannot cover a 10 FE draw");
        assertFalse(consumer.isPowered());
        assertEquals(-1, consumer.pollTransition());
        assertEquals(0, consumer.pollTransition(), "an edge is reported once");

        consumer.receiveEnergy(400, false);
        assertFalse(consumer.serviceTick(true), "40% is under the reboot threshold");
        consumer.receiveEnergy(200, false);
        assertTrue(consumer.serviceTick(true));
        assertTrue(consumer.spendBurst());
        assertEquals(1000 - 590 + 100, consumer.receiveEnergy(5000, true), "never past capacity");

        CompoundTag tag = new CompoundTag();
        consumer.save(tag);
        FeConsumer loaded = new FeConsumer(SCREEN);
        loaded.load(tag);
        assertEquals(consumer.fillPct(), loaded.fillPct());
    }
}
