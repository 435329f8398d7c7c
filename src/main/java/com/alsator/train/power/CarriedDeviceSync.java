/*
 * Mirrors carried capacitor-bank telemetry onto the clients of assembled contraptions and
 * broadcasts whole-train charge summaries. touched() puts a contraption into the AWAKE set. On
 * each server level tick, step() scans the contraption's stores, runs its CarriedBankTelemetry and
 * writes InRate, OutRate and Rate into the controller tags. It also rewrites changed LED levels
 * into the carried blockstates and sends DeviceSyncPacket entries whose values pass the
 * DeviceSyncThrottle gates. A contraption is dropped from AWAKE once its telemetry is settled, no
 * touch is pending and no changed value is still being withheld. Every 20 overworld ticks,
 * sendTrainSummaries() folds each train's car readings into one TrainChargeSyncPacket.
 */
package com.alsator.train.power;

import com.alsator.block.CapacitorBankBlock;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.mixin.ContraptionUpdateTagsAccessor;
import com.alsator.network.DeviceSyncPacket;
import com.alsator.network.TrainChargeSyncPacket;
import com.alsator.power.FeRates;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Device-telemetry sync for assembled contraptions. [`CarriedBankTelemetry`] partitions the
 * carried bank cells, meters the banks and quantizes the LED; this class keeps the
 * per-contraption state across steps, writes the rates into the controllers' stored
 * [`CompoundTag`]s, mirrors the LED level into each cell's blockstate, and sends the cells worth
 * sending to tracking players. It also broadcasts whole-train charge summaries.
 */
public final class CarriedDeviceSync {

    /**
     * Per-contraption state kept across steps: the telemetry metering plus send gates for the
     * charge level, the in-rate and the out-rate.
     */
    private static final class Awake {
        /**
         * One telemetry instance per contraption, so its metering maps persist only while the
         * entity stays in AWAKE; eviction restarts metering from a baseline.
         */
        final CarriedBankTelemetry telemetry = new CarriedBankTelemetry();
        /**
         * Charge gate keyed by each member position; the in- and out-rate gates below are keyed by
         * controller position only.
         */
        final DeviceSyncThrottle<net.minecraft.core.BlockPos> charge = new DeviceSyncThrottle<>();
        final DeviceSyncThrottle<net.minecraft.core.BlockPos> inRate = new DeviceSyncThrottle<>();
        final DeviceSyncThrottle<net.minecraft.core.BlockPos> outRate = new DeviceSyncThrottle<>();
        /** Touch received since the last step — force the next step past the settle gate. */
        boolean pending;
    }

    /** Weak keys: a discarded contraption entity's state is collected with it. */
    private static final Map<AbstractContraptionEntity, Awake> AWAKE = new WeakHashMap<>();

    /** Train summary cadence. */
    private static final long SUMMARY_TICKS = 20;
    /** Period at which train summaries are sent regardless of change. */
    private static final long SUMMARY_KEEPALIVE_TICKS = 100;

    /** Per-train stored FE at the last summary, for the whole-train rate. */
    private static final Map<UUID, Integer> LAST_TRAIN_STORED = new HashMap<>();
    /** Per-train summary send gate. */
    private static final DeviceSyncThrottle<UUID> TRAIN_THROTTLE = new DeviceSyncThrottle<>();

    /**
     * Static holder; not instantiable.
     */
    private CarriedDeviceSync() {
    }

    /** Marks a contraption for a telemetry step, past the settle gate. Server side only. */
    public static void touched(AbstractContraptionEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        // Creates state on the first touch; a later touch only sets pending, which stops the next
        // step from evicting even if telemetry has settled.
        AWAKE.computeIfAbsent(entity, e -> new Awake()).pending = true;
    }

    /**
     * Steps every awake contraption that lives in this level, then sends train summaries when this
     * is the overworld on a summary tick.
     */
    public static void tick(Level level) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        long gameTime = server.getGameTime();
        Iterator<Map.Entry<AbstractContraptionEntity, Awake>> it = AWAKE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AbstractContraptionEntity, Awake> entry = it.next();
            AbstractContraptionEntity entity = entry.getKey();
            // A null key is checked together with removal and loss of the contraption, and the
            // entry is dropped in all three cases.
            if (entity == null || entity.isRemoved() || entity.getContraption() == null) {
                it.remove(); // disassembled or removed: nothing to mirror
                continue;
            }
            if (entity.level() != server) {
                continue; // stepped by its own level's tick
            }
            // Evicting through the iterator is what ends stepping; a settled contraption is
            // revisited only after another touched() call.
            if (step(entity, entry.getValue(), gameTime)) {
                it.remove();
            }
        }
        // Whole-train summaries are sent from the overworld tick only.
        if (Level.OVERWORLD.equals(server.dimension()) && gameTime % SUMMARY_TICKS == 0) {
            sendTrainSummaries(gameTime);
        }
    }

    /**
     * One sync pass. Returns true once the contraption has settled and its state should be
     * dropped.
     */
    private static boolean step(AbstractContraptionEntity entity, Awake awake, long gameTime) {
        // The stores are rescanned every step, so cells added or removed since the last pass are
        // picked up.
        Contraption contraption = entity.getContraption();
        ContraptionFeStores stores = TrainChargeProbe.storesOf(contraption);
        List<CarriedBankTelemetry.Cell> cells = stores.bankCells();
        // Position index used to pair each bank member with its scanned energy and capacity.
        Map<BlockPos, CarriedBankTelemetry.Cell> byPos = new HashMap<>(cells.size() * 2);
        for (CarriedBankTelemetry.Cell c : cells) {
            byPos.put(c.pos(), c);
        }
        List<CarriedBankTelemetry.Bank> banks =
                awake.telemetry.step(cells, CapacitorBankBE.maxFootprint(), CapacitorBankBE.maxHeight());
        // The contraption's live block map; puts below replace entries in it directly.
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        List<DeviceSyncPacket.Entry> entries = new ArrayList<>();
        // Raised whenever a value differs from what was last sent but its gate kept it back, so
        // the contraption stays awake until it goes out.
        boolean heldRates = false; // a changed value withheld by a gate — must not settle-evict
        for (CarriedBankTelemetry.Bank bank : banks) {
            BlockPos controller = bank.controller();
            CompoundTag controllerTag = stores.tagAt(controller);
            boolean sentRate = false; // this bank's rates are worth sending this pass
            if (controllerTag != null) {
                // The rates are written into the stored controller tag every pass, whether or not
                // they are sent; Rate is the net in minus out.
                controllerTag.putInt("InRate", bank.inRate());
                controllerTag.putInt("OutRate", bank.outRate());
                controllerTag.putInt("Rate", bank.inRate() - bank.outRate());
                // Either rate passing its gate sends both.
                sentRate = awake.inRate.rateWorthSending(controller, bank.inRate(), gameTime)
                        || awake.outRate.rateWorthSending(controller, bank.outRate(), gameTime);
                // Counts as held only when neither gate passed and at least one rate differs from
                // its last sent value.
                heldRates |= !sentRate
                        && (awake.inRate.differs(controller, bank.inRate())
                        || awake.outRate.differs(controller, bank.outRate()));
            }
            for (BlockPos member : bank.members()) {
                CompoundTag nbt = stores.tagAt(member);
                StructureTemplate.StructureBlockInfo info = blocks.get(member);
                CarriedBankTelemetry.Cell cell = byPos.get(member);
                // Members lacking a stored tag, a block entry or a scanned cell are skipped and
                // never sent.
                if (nbt == null || info == null || cell == null) {
                    continue;
                }
                // Encode the LED level in the carried blockstate.
                BlockState level = null;
                // The blockstate is replaced only when it has a LEVEL property whose value
                // differs, so level stays null when the LED is unchanged.
                if (info.state().hasProperty(CapacitorBankBlock.LEVEL)
                        && info.state().getValue(CapacitorBankBlock.LEVEL) != bank.ledLevel()) {
                    level = info.state().setValue(CapacitorBankBlock.LEVEL, bank.ledLevel());
                    blocks.put(member, new StructureTemplate.StructureBlockInfo(info.pos(), level, info.nbt()));
                }
                // Keep the cached update tag in step with the stored tag.
                refreshUpdateTag(contraption, member, nbt);
                // Send when the LED level changed, the charge is worth sending, or this is the
                // controller and its rates are worth sending; otherwise the value is held.
                boolean worthless = !awake.charge.chargeWorthSending(member, cell.energy(), cell.capacity(), gameTime);
                // A member is withheld only when its LED is unchanged, its charge gate says no,
                // and it is not a controller whose rates are being sent.
                if (level == null && worthless && (!member.equals(controller) || !sentRate)) {
                    // The skipped charge keeps the contraption awake only if it differs from the
                    // last sent energy.
                    heldRates |= awake.charge.differs(member, cell.energy());
                    continue;
                }
                // level may be null, meaning no blockstate change; the tag is copied so the packet
                // holds this pass's values.
                entries.add(new DeviceSyncPacket.Entry(member, level, nbt.copy()));
                // Record what was sent: energy, and the rates for the controller.
                awake.charge.sent(member, cell.energy(), gameTime);
                if (member.equals(controller)) {
                    // Both rates are recorded together, matching the rule that either gate passing
                    // sends both.
                    awake.inRate.sent(member, bank.inRate(), gameTime);
                    awake.outRate.sent(member, bank.outRate(), gameTime);
                }
            }
        }
        if (!entries.isEmpty()) {
            // At most one packet per contraption per pass, bundling every entry that went out.
            PacketDistributor.sendToPlayersTrackingEntity(entity, new DeviceSyncPacket(entity.getId(), entries));
        }
        // The pending flag is consumed by this pass, so one touch keeps the contraption alive for
        // exactly one extra step.
        boolean pending = awake.pending;
        awake.pending = false;
        return !pending && !heldRates && awake.telemetry.isSettled();
    }

    /** Merges a stored tag into the contraption's cached update tag for the cell, if there is one. */
    private static void refreshUpdateTag(Contraption contraption, BlockPos pos, CompoundTag scanned) {
        // Only cells that already have a cached update tag are refreshed; the lookup goes through
        // the mixin accessor on the contraption.
        CompoundTag cached = ((ContraptionUpdateTagsAccessor) contraption)
                .createStats$updateTags().get(pos);
        if (cached != null) {
            // merge overlays the stored tag's keys onto the cached one, so new energy and rate
            // values replace the old ones.
            cached.merge(scanned);
        }
    }

    /**
     * Folds every loaded train's carriages into one FE summary per train and sends it, when worth
     * sending, to the players tracking the train's carriages.
     */
    private static void sendTrainSummaries(long gameTime) {
        Set<UUID> alive = new HashSet<>();
        for (Train train : Create.RAILWAYS.trains.values()) {
            List<TrainChargeProbe.CarReading> cars = TrainChargeProbe.readCars(train);
            // Trains with no readable cars get no summary; they also fall out of alive, so their
            // stored history is dropped at the end.
            if (cars.isEmpty()) {
                continue;
            }
            alive.add(train.id);
            int stored = 0;
            int capacity = 0;
            int weakestIndex = -1;
            int weakestPct = Integer.MAX_VALUE;
            for (TrainChargeProbe.CarReading car : cars) {
                stored = FeRates.plus(stored, car.stored());
                capacity = FeRates.plus(capacity, car.capacity());
                // Percent of one car, floored: 250 of 1000 gives 25. Capacity is floored at 1 to
                // avoid dividing by zero, so the raw value can exceed 100 and is clamped when
                // sent.
                int pct = (int) Math.floor((100.0 * car.stored()) / Math.max(1, car.capacity()));
                // Strict comparison keeps the first car in reading order on a tie.
                if (pct < weakestPct) {
                    weakestPct = pct;
                    weakestIndex = car.index();
                }
            }
            Integer prev = LAST_TRAIN_STORED.put(train.id, stored);
            // Average change per tick over the summary interval.
            int ratePerTick = prev == null ? 0 : (int) (((long) stored - prev) / SUMMARY_TICKS);
            // Send on a worthy charge change, any rate, or the keepalive tick.
            boolean touch = TRAIN_THROTTLE.chargeWorthSending(train.id, stored, capacity, gameTime)
                    || ratePerTick != 0 || gameTime % SUMMARY_KEEPALIVE_TICKS == 0;
            if (!touch) {
                continue;
            }
            // The train's charge baseline is updated only when a summary is actually sent.
            TRAIN_THROTTLE.sent(train.id, stored, gameTime);
            TrainChargeSyncPacket packet = new TrainChargeSyncPacket(new TrainChargeSyncPacket.Summary(
                    train.id, stored, capacity, ratePerTick, weakestIndex, Math.max(0, Math.min(100, weakestPct))));
            for (Carriage carriage : train.carriages) {
                // Every available carriage entity gets the same packet, so a player tracking
                // several carriages can receive it more than once.
                CarriageContraptionEntity riding = carriage.anyAvailableEntity();
                if (riding == null || riding.isRemoved()) {
                    continue;
                }
                PacketDistributor.sendToPlayersTrackingEntity(riding, packet);
            }
        }
        // Keeps per-train history only for trains that produced readings this pass.
        LAST_TRAIN_STORED.keySet().retainAll(alive);
        TRAIN_THROTTLE.retain(alive::contains);
    }
}
