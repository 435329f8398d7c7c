/*
 * Gives four vanilla blocks an energy capability, but only when GameTests run or the
 * create_stats.bench property is set, so coupler tests can meet sources, sinks and buffers with
 * exact limits. Every capability lookup goes through at(), which keeps one Store per level and
 * block position. at() swaps that Store for a fresh one whenever the position is asked for as a
 * different kind. On bench runs, the mod-bus hook registers the coupler test classes during common
 * setup, and the nested game-bus subscriber advances the GameTest ticker when GameTest hooks are
 * off. Tests can call reset() to start a position from its kind's starting charge.
 */
package com.alsator.gametest;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fixtures the coupler's GameTests stand on: vanilla blocks given an energy capability whose
 * behaviour the test controls exactly.
 *
 * <ul>
 *   <li>a <b>sink</b> that only accepts energy;</li>
 *   <li>a <b>source</b> that starts full and only emits energy;</li>
 *   <li>a <b>battery</b> that starts empty, with charge and discharge both rate-limited;</li>
 *   <li>a <b>bank</b> that starts full and both accepts and emits.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class CouplerBench {

    private static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    /**
     * What each fixture is allowed to be.
     *
     * <ul>
     *   <li>{@link #capacity} — buffer size in FE;</li>
     *   <li>{@link #start} — charge at placement;</li>
     *   <li>{@link #maxIn} / {@link #maxOut} — per-call limits.</li>
     * </ul>
     */
    public enum Kind {
        /**
         * Sink: a 10M buffer that starts empty, takes up to 1M per call and gives nothing back, so
         * canExtract is false.
         */
        SINK(10_000_000, 0, 1_000_000, 0),
        SOURCE(10_000_000, 10_000_000, 0, 1_000_000),
        /**
         * Battery: a 1M buffer that starts empty with 100k per call both ways, so filling it takes
         * at least ten receive calls.
         */
        BATTERY(1_000_000, 0, 100_000, 100_000),
        BANK(10_000_000, 10_000_000, 1_000_000, 1_000_000);

        final int capacity;
        final int start;
        final int maxIn;
        final int maxOut;

        Kind(int capacity, int start, int maxIn, int maxOut) {
            this.capacity = capacity;
            this.start = start;
            this.maxIn = maxIn;
            this.maxOut = maxOut;
        }
    }

    /**
     * The vanilla blocks that stand in for each fixture kind.
     */
    public static final Block SINK_BLOCK = Blocks.ENCHANTING_TABLE;
    public static final Block SOURCE_BLOCK = Blocks.LECTERN;
    public static final Block BATTERY_BLOCK = Blocks.DECORATED_POT;
    public static final Block BANK_BLOCK = Blocks.CHISELED_BOOKSHELF;

    // One store per block position per level, so a new placement does not inherit the charge a
    // previous fixture of another kind left behind.
    private static final Map<Level, Map<Long, Store>> STORES = new WeakHashMap<>();

    private CouplerBench() {}

    /** True under a GameTest run or with {@code -Dcreate_stats.bench=true}. */
    public static boolean enabled() {
        // Boolean.getBoolean reads a system property and is false when that property is unset or
        // is anything but "true", case ignored.
        return GameTestHooks.isGametestEnabled() || Boolean.getBoolean("create_stats.bench");
    }

    @SubscribeEvent
    public static void registerStandIns(RegisterCapabilitiesEvent event) {
        // Outside a bench or GameTest run, these four blocks get no energy capability from here.
        if (!enabled()) {
            return;
        }
        register(event, SINK_BLOCK, Kind.SINK);
        register(event, SOURCE_BLOCK, Kind.SOURCE);
        register(event, BATTERY_BLOCK, Kind.BATTERY);
        register(event, BANK_BLOCK, Kind.BANK);
        LOG.info("[COUPLER-GT] bench stand-ins registered: sink {}, source {}, battery {}",
                SINK_BLOCK, SOURCE_BLOCK, BATTERY_BLOCK);
    }

    /**
     * The provider ignores the block entity and the face, so every face of a given block answers
     * with the same Store for its position.
     */
    private static void register(RegisterCapabilitiesEvent event, Block block, Kind kind) {
        // Answers on every face with the store kept for that position.
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, entity, direction) -> at(level, pos, kind),
                block);
    }

    /**
     * On bench runs ({@code -Dcreate_stats.bench=true}), registers the coupler GameTest classes
     * during common setup.
     */
    @SubscribeEvent
    public static void benchHook(FMLCommonSetupEvent event) {
        // Only the system property turns this on; a normal GameTest run does not take this path.
        if (!Boolean.getBoolean("create_stats.bench")) {
            return;
        }
        // enqueueWork defers the registration out of the parallel setup phase and onto the main
        // thread.
        event.enqueueWork(() -> {
            GameTestRegistry.register(CouplerForeignCompatGameTest.class);
            GameTestRegistry.register(CouplerGameTest.class);
            GameTestRegistry.register(CouplerBoardGameTest.class);
            LOG.info("[COUPLER-GT] bench hook: registered {} test functions",
                    GameTestRegistry.getAllTestFunctions().size());
        });
    }

    /**
     * On bench runs without the regular GameTest setup, advances the GameTest ticker each server
     * tick.
     */
    @EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.GAME)
    public static final class BenchTicker {

        private BenchTicker() {}

        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            // Only on bench runs, and only on ticks that run normally.
            if (!Boolean.getBoolean("create_stats.bench")
                    || GameTestHooks.isGametestEnabled()
                    || !event.getServer().tickRateManager().runsNormally()) {
                return;
            }
            // Takes one GameTestTicker step per server tick, so runAfterDelay counts in server
            // ticks on bench runs as well.
            GameTestTicker.SINGLETON.tick();
        }
    }

    /**
     * The fixture for {@code kind} at {@code pos}, made on first ask or when the stored one is of
     * another kind.
     */
    public static synchronized Store at(Level level, BlockPos pos, Kind kind) {
        // STORES and its inner maps are plain maps, so at and reset are synchronized on the class
        // to keep lookups and replacements from interleaving.
        Map<Long, Store> perBlock = STORES.computeIfAbsent(level, l -> new HashMap<>());
        Store store = perBlock.get(pos.asLong());
        // A kind mismatch means another fixture block now stands here, for example a bank where a
        // sink was. The old charge is then dropped and the new kind's start charge applies.
        if (store == null || store.kind != kind) {
            store = new Store(kind);
            perBlock.put(pos.asLong(), store);
        }
        return store;
    }

    /**
     * A fresh fixture of the right kind, keeping no charge from whatever stood there before.
     */
    public static synchronized Store reset(Level level, BlockPos pos, Kind kind) {
        // Replaces the Store unconditionally; at() then finds a Store of the matching kind and
        // returns that same new object.
        STORES.computeIfAbsent(level, l -> new HashMap<>()).put(pos.asLong(), new Store(kind));
        return at(level, pos, kind);
    }

    /** A fixture's power store. */
    public static final class Store implements IEnergyStorage {

        private final Kind kind;
        private int energy;

        Store(Kind kind) {
            this.kind = kind;
            this.energy = kind.start;
        }

        /** Sets the charge, clamped to {@code [0, capacity]}. */
        public void set(int energy) {
            // set(-5) gives 0, and on a BATTERY set(2_000_000) gives 1_000_000.
            this.energy = Math.max(0, Math.min(kind.capacity, energy));
        }

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // Takes the least of the request, the per-call limit and the free room, floored at 0.
            // A BATTERY at 950_000 asked for 200_000 accepts min(200_000, 100_000, 50_000) =
            // 50_000, and a negative request accepts 0.
            int accepted = Math.max(0, Math.min(Math.min(toReceive, kind.maxIn), kind.capacity - energy));
            if (!simulate) {
                energy += accepted;
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            // Same shape as receiving: a SOURCE at 300_000 asked for 5_000_000 gives
            // min(5_000_000, 1_000_000, 300_000) = 300_000. With simulate set, it reports that
            // amount without changing energy.
            int extracted = Math.max(0, Math.min(Math.min(toExtract, kind.maxOut), energy));
            if (!simulate) {
                energy -= extracted;
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return kind.capacity;
        }

        @Override
        public boolean canExtract() {
            // Derived only from the kind's limits, so a SINK never reports canExtract even when it
            // holds charge.
            return kind.maxOut > 0;
        }

        @Override
        public boolean canReceive() {
            return kind.maxIn > 0;
        }
    }
}
