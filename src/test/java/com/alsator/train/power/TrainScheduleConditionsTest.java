package com.alsator.train.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The schedule waits the mod adds to Create trains: "train charge" and "manifest met". */
class TrainScheduleConditionsTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    private static ScheduleWaitCondition condition(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_stats", path);
        return Schedule.CONDITION_TYPES.stream().filter(pair -> pair.getFirst().equals(id))
                .findFirst().orElseThrow(() -> new AssertionError(id + " not among Create's schedule conditions"))
                .getSecond().get();
    }

    @Test
    void trainChargeWaitReadsItsSettingsAndHoldsAnUnloadedTrain() {
        TrainChargeCondition wait = (TrainChargeCondition) condition("train_charge");
        assertEquals(90, wait.percent());
        assertFalse(wait.atMost());
        wait.getData().putInt("Operator", 3);
        wait.getData().putString("Percent", " 150 ");
        assertTrue(wait.atMost());
        assertEquals(100, wait.percent());
        wait.getData().putString("Percent", "abc");
        assertEquals(0, wait.percent());
        assertEquals("0", wait.getData().getString("Percent"), "bad text is rewritten");

        Train train = new Train(UUID.randomUUID(), null, null, new ArrayList<>(), new ArrayList<>(), false);
        CompoundTag context = new CompoundTag();
        assertFalse(wait.tickCompletion(report.level, train, context));
        assertEquals("Waiting for the train's carriages to load",
                wait.getWaitingStatus(report.level, train, context).getString());
        assertEquals(1, context.getInt("StatusVersion"));
    }

    @Test
    void chargeThresholdsAreInclusiveAndReadingsRoundTrip() {
        TrainChargeReading reading = new TrainChargeReading(900, 1000, 100L, "Depot");
        assertTrue(TrainChargeCondition.met(false, 90, reading));
        assertTrue(TrainChargeCondition.met(true, 90, reading));
        assertFalse(TrainChargeCondition.met(false, 91, reading));
        assertEquals(13, new TrainChargeReading(1, 8, 0, null).percent());
        assertEquals("live", reading.ageLabel(140));
        assertEquals("2s ago", reading.ageLabel(141));
        assertEquals("1 h ago", reading.ageLabel(90_100));
        assertEquals(reading, TrainChargeReading.load(reading.save()));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        TrainChargeReading.encodeNullable(buf, reading);
        TrainChargeReading.encodeNullable(buf, null);
        assertEquals(reading, TrainChargeReading.decodeNullable(buf));
        assertNull(TrainChargeReading.decodeNullable(buf));
    }

    @Test
    void manifestWaitHoldsATrainThatIsAtNoStation() {
        ScheduleWaitCondition wait = condition("manifest_met");
        Train train = new Train(UUID.randomUUID(), null, null, new ArrayList<>(), new ArrayList<>(), false);
        CompoundTag context = new CompoundTag();
        assertNotNull(wait.getSummary());
        assertFalse(wait.tickCompletion(report.level, train, context));
        assertEquals("Waiting for station data...", wait.getWaitingStatus(report.level, train, context).getString());
    }
}
