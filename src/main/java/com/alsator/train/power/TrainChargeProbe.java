/*
 * Totals the charge held by the banks on a train's loaded carriages by going through each
 * carriage's contraption entity. Each contraption's stores are found once by
 * ContraptionFeStores.scan and cached in STORES, and their ledger supplies the stored and capacity
 * figures. read sums these figures across the whole train, readCars lists them car by car, and
 * readAndRecord also saves the result to TrainChargeLedger. When nothing can be read,
 * readAndRecord returns the last saved reading instead. trainOf maps a contraption entity to the
 * id of its train.
 */
package com.alsator.train.power;

import com.alsator.power.FeRates;
import com.alsator.power.TrainBankLedger;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/**
 * Reads the charge held in the banks aboard a train's carriages.
 */
public final class TrainChargeProbe {

    private TrainChargeProbe() {}

    /**
     * Scanned stores per contraption. Weak keys, so an entry goes away with
     * its contraption.
     */
    private static final Map<Contraption, ContraptionFeStores> STORES = new WeakHashMap<>();

    public static ContraptionFeStores storesOf(Contraption contraption) {
        // The lock guards the WeakHashMap, which is not thread-safe. It also covers the scan that
        // computeIfAbsent runs.
        synchronized (STORES) {
            return STORES.computeIfAbsent(contraption, ContraptionFeStores::scan);
        }
    }

    /**
     * The train's reading, or {@code null} when none of its carriages have a
     * loaded contraption to ask. A train with carriages that simply hold no
     * banks reads (0, 0), which is an answer.
     */
    @Nullable
    public static TrainChargeReading read(Train train, long tick, String where) {
        // reachable counts the carriages that could be asked, apart from the totals. This
        // separates a train of bankless cars, which reads (0, 0), from a train with nothing
        // loaded, which reads null.
        int stored = 0, capacity = 0, reachable = 0;
        for (Carriage carriage : train.carriages) {
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            // Carriages with no available entity or contraption are skipped and add nothing to any
            // total.
            if (entity == null || entity.getContraption() == null)
                continue;
            reachable++;
            TrainBankLedger ledger = storesOf(entity.getContraption()).ledger();
            stored = FeRates.plus(stored, ledger.stored());
            capacity = FeRates.plus(capacity, ledger.capacity());
        }
        if (reachable == 0)
            return null;

        // When only some carriages could be read, the place notes how many.
        String place = reachable < train.carriages.size()
                ? (where.isEmpty() ? "" : where + ", ") + reachable + "/" + train.carriages.size() + " cars"
                : where;
        return new TrainChargeReading(stored, capacity, tick, place);
    }

    /** One car's bank totals, by the car's index in the train. */
    public record CarReading(int index, int stored, int capacity) {}

    /**
     * The train read a car at a time. Cars that are not loaded or hold no
     * banks are not listed.
     */
    public static List<CarReading> readCars(Train train) {
        List<CarReading> cars = new ArrayList<>();
        for (int i = 0; i < train.carriages.size(); i++) {
            CarriageContraptionEntity entity = train.carriages.get(i).anyAvailableEntity();
            if (entity == null || entity.getContraption() == null)
                continue;
            TrainBankLedger ledger = storesOf(entity.getContraption()).ledger();
            // Only cars with capacity are listed, and index is the car's position in
            // train.carriages, so the listed indices can have gaps.
            if (ledger.capacity() > 0)
                cars.add(new CarReading(i, ledger.stored(), ledger.capacity()));
        }
        return cars;
    }

    /**
     * Reads the train and records the reading in the ledger. When no carriage
     * can be read, the last recorded reading is returned instead.
     */
    @Nullable
    public static TrainChargeReading readAndRecord(Level level, Train train, String where) {
        TrainChargeReading reading = read(train, level.getGameTime(), where);
        TrainChargeLedger ledger = TrainChargeLedger.get(level.getServer());
        // Without a ledger, which happens when the level has no server, the fresh reading is
        // returned as it is, even if null, with no fallback.
        if (ledger == null)
            return reading;
        if (reading != null) {
            ledger.record(train.id, reading);
            return reading;
        }
        // No carriage loaded: fall back to the last recorded reading.
        return ledger.get(train.id);
    }

    /**
     * The train a contraption entity belongs to, or {@code null} when it is
     * not a carriage.
     */
    @Nullable
    public static UUID trainOf(@Nullable AbstractContraptionEntity entity) {
        // A null entity also falls through to null, because instanceof is false for null.
        if (entity instanceof CarriageContraptionEntity carriage)
            return carriage.trainId;
        return null;
    }
}
