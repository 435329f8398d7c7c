/*
 * Benchmarks the universal power coupler against other mods' energy stores, cables, conduits and
 * wire networks. Each case passes without running when its mod is not loaded. Every rig puts the
 * coupler at (5,1,5) facing east, with our store west of it, and builds their side either bolted
 * east of the coupler or some blocks away, reached by a wire. At +5 ticks their store is filled or
 * drained and given a working face. At +12 a baseline of their energy, our store's energy and the
 * coupler's buffer is taken; from then on each tick records the coupler's crossing rate against
 * its rating, and judge at +212 checks that enough energy moved and that the three changes cancel.
 * Their classes are reached by reflection through their block entity's class loader, so none of
 * them is needed to compile or load these tests.
 */
package com.alsator.gametest;

import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.power.PowerCouplerMode;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.LongUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/** Game tests of the power coupler against other mods' energy blocks, cables and wires. */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class CouplerForeignCompatGameTest {

    /**
     * Each Mod gives the mod id checked with ModList, the display name used in reports and
     * failures, and the block id placed as their store. For NEW_AGE that block is the electrical
     * connector, which placeConnector places.
     */
    private static final Mod NEW_AGE = new Mod("create_new_age", "Create: New Age",
            "create_new_age:electrical_connector");
    private static final Mod CREATE_ADDITION = new Mod("createaddition", "Create Crafts & Additions",
            "createaddition:modular_accumulator");
    private static final Mod MEKANISM = new Mod("mekanism", "Mekanism", "mekanism:basic_energy_cube");
    private static final Mod POWAH = new Mod("powah", "Powah", "powah:energy_cell_basic");
    private static final Mod IMMERSIVE = new Mod("immersiveengineering", "Immersive Engineering",
            "immersiveengineering:capacitor_lv");
    private static final Mod ENDER_IO = new Mod("enderio", "Ender IO", "enderio:basic_capacitor_bank");

    /**
     * Block ids of the extra pieces used by the connector, cable, conduit and wire rigs. They are
     * resolved through the block registry only when a case runs, after skipped has already passed
     * any case whose mod is absent.
     */
    private static final String CA_LARGE = "createaddition:large_connector";
    private static final String CA_SMALL = "createaddition:connector";
    private static final String CA_CREATIVE = "createaddition:creative_energy";
    private static final String MEK_CABLE = "mekanism:basic_universal_cable";
    private static final String POWAH_CABLE = "powah:energy_cable_basic";
    private static final String EIO_CONDUIT = "enderio:conduit";
    private static final String IE_LV_CONNECTOR = "immersiveengineering:connector_lv";

    /**
     * No instances are made; every test is a static method that takes the helper.
     */
    private CouplerForeignCompatGameTest() { }

    /**
     * The twenty store cases pair each mod's store block with pull or push and with bolted or
     * wired. They differ only in the arguments they pass to store, and all share the fe_bench
     * template and the TIMEOUT.
     */
    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionBoltedPull(GameTestHelper helper) {
        store(helper, CREATE_ADDITION, true, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionBoltedPush(GameTestHelper helper) {
        store(helper, CREATE_ADDITION, false, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionWiredPull(GameTestHelper helper) {
        store(helper, CREATE_ADDITION, true, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionWiredPush(GameTestHelper helper) {
        store(helper, CREATE_ADDITION, false, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void mekanismBoltedPull(GameTestHelper helper) {
        store(helper, MEKANISM, true, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void mekanismBoltedPush(GameTestHelper helper) {
        store(helper, MEKANISM, false, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void mekanismWiredPull(GameTestHelper helper) {
        store(helper, MEKANISM, true, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void mekanismWiredPush(GameTestHelper helper) {
        store(helper, MEKANISM, false, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void powahBoltedPull(GameTestHelper helper) {
        store(helper, POWAH, true, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void powahBoltedPush(GameTestHelper helper) {
        store(helper, POWAH, false, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void powahWiredPull(GameTestHelper helper) {
        store(helper, POWAH, true, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void powahWiredPush(GameTestHelper helper) {
        store(helper, POWAH, false, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveBoltedPull(GameTestHelper helper) {
        store(helper, IMMERSIVE, true, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveBoltedPush(GameTestHelper helper) {
        store(helper, IMMERSIVE, false, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveWiredPull(GameTestHelper helper) {
        store(helper, IMMERSIVE, true, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveWiredPush(GameTestHelper helper) {
        store(helper, IMMERSIVE, false, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void enderIoBoltedPull(GameTestHelper helper) {
        store(helper, ENDER_IO, true, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void enderIoBoltedPush(GameTestHelper helper) {
        store(helper, ENDER_IO, false, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void enderIoWiredPull(GameTestHelper helper) {
        store(helper, ENDER_IO, true, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void enderIoWiredPush(GameTestHelper helper) {
        store(helper, ENDER_IO, false, true);
    }

    /**
     * Runs one store case. Our store on the coupler's west side is a SINK on a pull, so energy
     * taken from their store ends there, and a SOURCE on a push. The timeline is the same as
     * foreignRun's, but every face of their store is also logged before and after it is prepared.
     */
    private static void store(GameTestHelper helper, Mod mod, boolean pull, boolean wired) {
        // For example, pull with wired gives "wired PULL", which names the case in logs and
        // reports.
        String run = caseName(pull, wired);
        // A skipped case has already succeeded, so nothing may be scheduled after it.
        if (skipped(helper, mod, run)) return;
        // The block registry falls back to air for an unknown id, so both null and AIR mean that
        // their block is not registered.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(mod.store()));
        if (block == null || block == Blocks.AIR) {
            fail(helper, mod, run, "their block " + mod.store() + " is not registered");
            return;
        }
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        // Bolted, their store touches the coupler's east face. Wired, it stands apart at (10,1,8),
        // and only the coupler's wire reaches it.
        BlockPos store = wired ? new BlockPos(10, 1, 8) : at.east();
        helper.setBlock(store, block.defaultBlockState());
        BlockEntity storeEntity = helper.getLevel().getBlockEntity(helper.absolutePos(store));
        if (storeEntity != null) {
            // Gives the placed block entity the data its item would carry.
            storeEntity.applyComponentsFromItemStack(new ItemStack(block));
            // Marking the block entity changed and dropping the cached capabilities at its
            // position makes later energy lookups see the data just applied.
            storeEntity.setChanged();
            helper.getLevel().invalidateCapabilities(helper.absolutePos(store));
        }
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(),
                pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        BlockPos absStore = helper.absolutePos(store);
        long placed = helper.getTick();
        // The arrays let the scheduled lambdas keep state. readings holds their energy, our
        // store's energy and the coupler's buffer at the +12 baseline; overTicks and peak are
        // updated every tick after it.
        long[] readings = new long[3];
        int[] overTicks = {0};
        int[] peak = {0};
        // At +5 their store is filled on a pull, so the coupler has energy to take, or drained on
        // a push, so it has room. prepare then needs an extracting face on a pull or a receiving
        // face on a push: the west face when bolted, any face when wired. The coupler's wire is
        // attached only after that.
        helper.runAfterDelay(SETUP, () -> {
            describe(helper, absStore, mod, run, "placed");
            if (pull) fill(helper, absStore); else drain(helper, absStore);
            prepare(helper, absStore, wired ? null : Direction.WEST, !pull);
            describe(helper, absStore, mod, run, "prepared");
            if (wired) CouplerGameTest.wire(helper, coupler, store);
        });
        // The baseline is taken at +12, seven ticks after setup and wiring, so the judged window
        // covers exactly the 200 ticks from +12 to +212.
        helper.runAfterDelay(SETTLE, () -> {
            readings[0] = stored(helper, absStore);
            readings[1] = stand.getEnergyStored();
            readings[2] = coupler.storedFe();
        });
        // Only ticks later than placed + 12 count. A tick whose crossing window is above the
        // coupler's rating adds one to overTicks, and the largest window seen is kept for the
        // report.
        helper.onEachTick(() -> {
            if (helper.getTick() - placed > SETTLE) {
                int window = coupler.crossingFePerTick();
                peak[0] = Math.max(peak[0], window);
                if (window > coupler.ratingFePerTick()) overTicks[0]++;
            }
        });
        // Each value is passed as its change since the baseline. With overLimit 1, a single tick
        // over the rating still passes.
        helper.runAfterDelay(212, () -> judge(helper, mod, run, coupler,
                stored(helper, absStore) - readings[0], stand.getEnergyStored() - readings[1],
                coupler.storedFe() - readings[2], pull, peak[0], overTicks[0], 1));
    }

    // --- Create Crafts & Additions ---

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionConnectorWiredPull(GameTestHelper helper) {
        // The first three wired cases aim the coupler's wire straight at a large connector. The
        // creative variant swaps the accumulator for CA_CREATIVE and has only a pull case.
        additionConnectorWired(helper, true, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionConnectorWiredPush(GameTestHelper helper) {
        additionConnectorWired(helper, false, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionCreativeWiredPull(GameTestHelper helper) {
        additionConnectorWired(helper, true, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionNetworkWiredPull(GameTestHelper helper) {
        // The network cases reach the accumulator through a small connector and their own gold
        // wire, which adds a hop of their network between the coupler and the store.
        additionNetworkWired(helper, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionNetworkWiredPush(GameTestHelper helper) {
        additionNetworkWired(helper, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionConnectorBoltedPull(GameTestHelper helper) {
        // The bolted cases use a large connector on the coupler's east face as the coupler's
        // neighbour instead of the coupler's wire.
        additionConnectorBolted(helper, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void createAdditionConnectorBoltedPush(GameTestHelper helper) {
        additionConnectorBolted(helper, false);
    }

    /** The coupler's wire goes straight to a large connector sitting on their accumulator or creative source. */
    private static void additionConnectorWired(GameTestHelper helper, boolean pull, boolean creative) {
        // The prefix separates these runs in the report from the plain store cases, e.g. "creative
        // wired PULL".
        String run = (creative ? "creative " : "connector ") + caseName(pull, true);
        if (skipped(helper, CREATE_ADDITION, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(),
                pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        // The large connector sits on top of the accumulator and faces down into it. Its mode is
        // pull on a pull case and push on a push case.
        BlockPos accumulator = new BlockPos(10, 1, 8);
        BlockPos connector = accumulator.above();
        // The checks short-circuit, so if the store block cannot be placed, the connector is never
        // placed.
        if (!placeAddition(helper, accumulator, creative ? CA_CREATIVE : CREATE_ADDITION.store(), null, null)
                || !placeAddition(helper, connector, CA_LARGE, Direction.DOWN, pull ? "pull" : "push")) {
            fail(helper, CREATE_ADDITION, run, "their blocks could not be placed");
            return;
        }
        // The creative source has no meaningful store, so it is left out of the balance.
        additionRun(helper, run, coupler, stand, pull, creative ? null : accumulator, connector, () -> {
            // The creative source is neither filled nor drained; at +5 the wire is its only setup.
            if (!creative) {
                fillOrDrain(helper, helper.absolutePos(accumulator), pull);
            }
            // The coupler's wire ends at the top connector, not at the store beneath it.
            CouplerGameTest.wire(helper, coupler, connector);
        });
    }

    /** The coupler's wire reaches a small connector, which their own gold wire links to the accumulator's connector. */
    private static void additionNetworkWired(GameTestHelper helper, boolean pull) {
        String run = "network " + caseName(pull, true);
        if (skipped(helper, CREATE_ADDITION, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(),
                pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        // The accumulator stands two blocks further east than in the direct rig, which leaves room
        // for the small connector at (9,2,8) that takes the coupler's wire.
        BlockPos accumulator = new BlockPos(12, 1, 8);
        BlockPos connector = accumulator.above();
        BlockPos connection = new BlockPos(9, 2, 8);
        // Stone under the small connector gives its down facing a block to sit on, since there is
        // no store beneath it.
        helper.setBlock(connection.below(), Blocks.STONE);
        // The small connector gets mode none, while the accumulator's connector gets pull or push
        // as in the direct rig.
        if (!placeAddition(helper, accumulator, CREATE_ADDITION.store(), null, null)
                || !placeAddition(helper, connector, CA_LARGE, Direction.DOWN, pull ? "pull" : "push")
                || !placeAddition(helper, connection, CA_SMALL, Direction.DOWN, "none")) {
            fail(helper, CREATE_ADDITION, run, "their blocks could not be placed");
            return;
        }
        additionRun(helper, run, coupler, stand, pull, accumulator, connector, () -> {
            fillOrDrain(helper, helper.absolutePos(accumulator), pull);
            // Their wire is made before the coupler's, so the coupler's wire reaches a connector
            // that is already in their network. When linking fails, the case has already failed
            // and the coupler is left unwired.
            if (!additionWire(helper, connection, connector)) {
                fail(helper, CREATE_ADDITION, run, "their connectors could not be wired by reflection");
                return;
            }
            CouplerGameTest.wire(helper, coupler, connection);
        });
    }

    /** A large connector bolted to the coupler, linked by their gold wire to the accumulator's connector. */
    private static void additionConnectorBolted(GameTestHelper helper, boolean pull) {
        String run = "connector " + caseName(pull, false);
        if (skipped(helper, CREATE_ADDITION, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(),
                pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        // The bolted connector faces west into the coupler, with the mode opposite to the top
        // connector's: push on a pull case, pull on a push case.
        BlockPos bolted = at.east();
        BlockPos accumulator = new BlockPos(10, 1, 8);
        BlockPos connector = accumulator.above();
        // The same short-circuit order holds: a failure stops any later block from being placed.
        if (!placeAddition(helper, bolted, CA_LARGE, Direction.WEST, pull ? "push" : "pull")
                || !placeAddition(helper, accumulator, CREATE_ADDITION.store(), null, null)
                || !placeAddition(helper, connector, CA_LARGE, Direction.DOWN, pull ? "pull" : "push")) {
            fail(helper, CREATE_ADDITION, run, "their blocks could not be placed");
            return;
        }
        additionRun(helper, run, coupler, stand, pull, accumulator, connector, () -> {
            fillOrDrain(helper, helper.absolutePos(accumulator), pull);
            // No coupler wire is made here. The bolted connector touches the coupler, and their
            // gold wire carries energy between it and the accumulator's connector.
            if (!additionWire(helper, bolted, connector)) {
                fail(helper, CREATE_ADDITION, run, "their connectors could not be wired by reflection");
            }
        });
    }

    /** Counts the accumulator plus the connector network's buffers as theirs; without an accumulator the balance is inferred. */
    private static void additionRun(GameTestHelper helper, String run, UniversalPowerCouplerBE coupler,
                                    CouplerBench.Store stand, boolean pull,
                                    @Nullable BlockPos accumulator, BlockPos connector, Runnable prepare) {
        // The positions are made absolute once, because stored and additionFlight read the level
        // directly rather than through the helper.
        BlockPos absAccum = accumulator == null ? null : helper.absolutePos(accumulator);
        BlockPos absTop = helper.absolutePos(connector);
        // Their side counts the accumulator plus the buffers of the top connector's network, so
        // energy parked in the wire network is not taken for lost energy. Without an accumulator
        // the supplier is null, and foreignRun infers their change.
        LongSupplier theirs = absAccum == null ? null
                : () -> stored(helper, absAccum) + additionFlight(helper, absTop);
        // lead -> 0L allows no wire loss, so these rigs must balance within rounding alone.
        foreignRun(helper, CREATE_ADDITION, run, coupler, stand, pull, theirs, prepare, lead -> 0L);
    }

    /**
     * Runs one foreign rig: prepare at +5, baseline at +12, judge at +212, counting the
     * ticks in between where the coupler moved more than its rating. Without a supplier
     * for their side, their change is taken as the negative of ours.
     */
    private static void foreignRun(GameTestHelper helper, Mod mod, String run, UniversalPowerCouplerBE coupler,
                                   CouplerBench.Store stand, boolean pull,
                                   @Nullable LongSupplier theirs, Runnable prepare,
                                   LongUnaryOperator leadCapacity) {
        // placed anchors the tick counter, so that only ticks later than placed + 12 are checked
        // against the rating.
        long placed = helper.getTick();
        long[] readings = new long[3];
        int[] overTicks = {0};
        int[] peak = {0};
        // The rig's own setup runs at +5. The baseline at +12 reads their side through the
        // supplier, or records 0 when there is none.
        helper.runAfterDelay(SETUP, prepare);
        helper.runAfterDelay(SETTLE, () -> {
            readings[0] = theirs == null ? 0 : theirs.getAsLong();
            readings[1] = stand.getEnergyStored();
            readings[2] = coupler.storedFe();
            // The baseline line logs the coupler's view of the foreign side, endpoint and fault,
            // next to the energy readings, so a failed case can be read from the log.
            CouplerGameTest.LOG.info("[COUPLER-GT] rig: {} \"{}\" endpoint={} fault={} store={} theirs={} ours={}",
                    mod.id(), run, coupler.foreignEndpoint(), coupler.fault(), coupler.storedFe(),
                    readings[0], stand.getEnergyStored());
        });
        // Same per-tick rating check as in store: a window above the rating adds one to overTicks,
        // and peak keeps the largest.
        helper.onEachTick(() -> {
            if (helper.getTick() - placed > SETTLE) {
                int window = coupler.crossingFePerTick();
                peak[0] = Math.max(peak[0], window);
                if (window > coupler.ratingFePerTick()) overTicks[0]++;
            }
        });
        helper.runAfterDelay(212, () -> {
            // Example of a push with no supplier: our SOURCE loses 5000, so paid is -5000, and the
            // coupler's buffer gains 200. Their change is then -(-5000 + 200) = 4800, and the
            // conservation error is zero by construction.
            long paid = stand.getEnergyStored() - readings[1];
            long dstored = coupler.storedFe() - readings[2];
            long dtheirs = theirs == null ? -(paid + dstored) : theirs.getAsLong() - readings[0];
            // moved is the amount that left their side on a pull or entered it on a push, made
            // positive because the loss estimate takes an amount. judge works out its own signed
            // value.
            long moved = Math.abs(pull ? -dtheirs : dtheirs);
            // leadCapacity turns the moved amount into the loss allowed on their wire. It is zero
            // for every rig except the copper wire rig.
            judge(helper, mod, run, coupler, dtheirs, paid, dstored, pull, peak[0], overTicks[0], 1,
                    leadCapacity.applyAsLong(moved));
        });
    }

    /**
     * Filling on a pull gives their store energy to hand over; draining on a push gives it room to
     * accept.
     */
    private static void fillOrDrain(GameTestHelper helper, BlockPos pos, boolean pull) {
        if (pull) fill(helper, pos); else drain(helper, pos);
    }

    /**
     * Places a block of any mod by id, not only CREATE_ADDITION's. facing and mode are applied
     * only when the block has a property of that name that accepts the value; otherwise they are
     * left out. Returns true only when the block stands at pos afterwards.
     */
    private static boolean placeAddition(GameTestHelper helper, BlockPos pos, String id,
                                         @Nullable Direction facing, @Nullable String mode) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        // An unknown id resolves to air, so both checks mean that the block is not registered.
        if (block == null || block == net.minecraft.world.level.block.Blocks.AIR) return false;
        BlockState state = block.defaultBlockState();
        if (facing != null) state = with(state, "facing", facing.getSerializedName());
        if (mode != null) state = with(state, "mode", mode);
        helper.setBlock(pos, state);
        // Blocks placed without a facing get the data their item would carry.
        BlockPos realPos = helper.absolutePos(pos);
        BlockEntity be = helper.getLevel().getBlockEntity(realPos);
        // Only blocks placed without a facing, which are the stores and cable segments, get their
        // item's data.
        if (facing == null && be != null) {
            be.applyComponentsFromItemStack(new net.minecraft.world.item.ItemStack(block));
            be.setChanged();
            helper.getLevel().invalidateCapabilities(realPos);
        }
        // The state is read back from the live level, so a placement the level did not keep
        // reports false.
        return helper.getLevel().getBlockState(realPos).is(block);
    }

    /** Links two CA connectors with gold wire through their own connect method; true when it reports a link. */
    private static boolean additionWire(GameTestHelper helper, BlockPos a, BlockPos b) {
        // Both positions go to their API in absolute form, because connect is handed the level
        // itself.
        BlockPos la = helper.absolutePos(a), lb = helper.absolutePos(b);
        BlockEntity ea = helper.getLevel().getBlockEntity(la), eb = helper.getLevel().getBlockEntity(lb);
        if (ea == null || eb == null) return false;
        try {
            // Their classes are loaded through the block entity's own class loader, so nothing
            // here is linked to them at compile time.
            var cl = ea.getClass().getClassLoader();
            Class<?> iWireNode = Class.forName("com.mrh0.createaddition.energy.IWireNode", true, cl);
            Class<?> wireType = Class.forName("com.mrh0.createaddition.energy.WireType", true, cl);
            // getAvailableNode gives each connector a free node index. connect takes that index
            // together with each end's position, and the GOLD constant of their wire enum.
            Method getNode = iWireNode.getMethod("getAvailableNode");
            // connect is static, so it is invoked with a null receiver.
            Object result = iWireNode.getMethod("connect",
                            Level.class, BlockPos.class, int.class, BlockPos.class, int.class, wireType)
                    .invoke(null, helper.getLevel(), la, getNode.invoke(ea), lb,
                            getNode.invoke(eb), Enum.valueOf((Class<Enum>) wireType, "GOLD"));
            CouplerGameTest.LOG.info("[COUPLER-GT] rig: createaddition wire {} to {}: {}", la, lb, result);
            // Success is read from the text of the result, which must start with LINKED; any other
            // result, or null, counts as no link.
            return result != null && result.toString().startsWith("LINKED");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CouplerGameTest.LOG.info("[COUPLER-GT] createaddition connect failed: {}", e.toString());
            return false;
        }
    }

    /** Energy held in the connector's wire network buffers (inBuff and outBuff). */
    private static long additionFlight(GameTestHelper helper, BlockPos connector) {
        // connector is already an absolute position; a missing block entity holds nothing.
        BlockEntity be = helper.getLevel().getBlockEntity(connector);
        if (be == null) return 0;
        try {
            // Asks the connector for the network of its node 0. A connector that is in no network
            // adds nothing.
            Object network = be.getClass().getMethod("getNetwork", int.class).invoke(be, 0);
            if (network == null) return 0;
            long fe = 0;
            // inBuff and outBuff are private int fields, read after making them accessible; their
            // sum is the energy the network holds between its ends.
            for (String buffer : new String[] { "inBuff", "outBuff" }) {
                var field = network.getClass().getDeclaredField(buffer);
                field.setAccessible(true);
                fe += field.getInt(network);
            }
            return fe;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    // --- Mekanism and Powah cables ---

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void mekanismCableBoltedPull(GameTestHelper helper) {
        // All cable and conduit cases are bolted: two segments of their cable lie between the
        // coupler and their store.
        cableRun(helper, MEKANISM, MEK_CABLE, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void mekanismCableBoltedPush(GameTestHelper helper) {
        cableRun(helper, MEKANISM, MEK_CABLE, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void powahCableBoltedPull(GameTestHelper helper) {
        cableRun(helper, POWAH, POWAH_CABLE, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void powahCableBoltedPush(GameTestHelper helper) {
        cableRun(helper, POWAH, POWAH_CABLE, false);
    }

    // --- Ender IO conduits ---

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void enderIoConduitBoltedPull(GameTestHelper helper) {
        cableRun(helper, ENDER_IO, EIO_CONDUIT, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void enderIoConduitBoltedPush(GameTestHelper helper) {
        cableRun(helper, ENDER_IO, EIO_CONDUIT, false);
    }

    // --- Immersive Engineering connectors ---

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveConnectorBoltedPull(GameTestHelper helper) {
        // The IE cases reach their capacitor either through the coupler's wire or through their
        // copper wire from a connector bolted to the coupler.
        immersiveRun(helper, true, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveConnectorBoltedPush(GameTestHelper helper) {
        immersiveRun(helper, false, false);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveConnectorWiredPull(GameTestHelper helper) {
        immersiveRun(helper, true, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void immersiveConnectorWiredPush(GameTestHelper helper) {
        immersiveRun(helper, false, true);
    }

    /** Their store three blocks east of the coupler, joined to it by two segments of their cable or conduit. */
    private static void cableRun(GameTestHelper helper, Mod mod, String cable, boolean pull) {
        // EIO_CONDUIT is the one cable id that needs an energy conduit added to each segment and a
        // side set on their store.
        boolean conduit = cable.equals(EIO_CONDUIT);
        String run = (conduit ? "conduit " : "cable ") + caseName(pull, false);
        if (skipped(helper, mod, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(),
                pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        // Layout along the east axis: the coupler at x=5, cable segments at x=6 and x=7, and their
        // store at x=8.
        BlockPos store = at.east(3);
        List<BlockPos> cable_ = List.of(at.east(1), at.east(2));
        // The store is placed before the segments, with no facing, so it gets its item's data, as
        // the segments do afterwards.
        if (!placeAddition(helper, store, mod.store(), null, null)) {
            fail(helper, mod, run, "their store " + mod.store() + " could not be placed");
            return;
        }
        for (BlockPos segment : cable_) {
            if (!placeAddition(helper, segment, cable, null, null)) {
                fail(helper, mod, run, "their " + cable + " could not be placed");
                return;
            }
        }
        BlockPos absStore = helper.absolutePos(store);
        List<BlockPos> absCable = cable_.stream().map(helper::absolutePos).toList();
        // Their side counts the store plus whatever the two segments hold, so energy in transit
        // through the cable stays in the balance.
        foreignRun(helper, mod, run, coupler, stand, pull,
                () -> stored(helper, absStore) + inFlight(helper, absCable),
                () -> {
            // A placed conduit bundle carries no energy until an energy conduit is added to each
            // segment. A failed addition fails the case and ends the setup at that point.
            if (conduit) for (BlockPos absSeg : absCable) if (!addEnergyConduit(helper, absSeg)) {
                fail(helper, mod, run, "their energy conduit could not be added by reflection");
                return;
            }
            fillOrDrain(helper, absStore, pull);
            // The store's west face meets the last segment, so it must extract on a pull or
            // receive on a push.
            prepare(helper, absStore, Direction.WEST, !pull);
            // On a pull, their bank's coupler-facing side is set to push into the conduit.
            if (conduit && pull) setIoMode(helper, absStore, Direction.WEST, "PUSH");
            // Lets the cable segments and the coupler see their new neighbours.
            for (BlockPos absSeg : absCable) {
                helper.getLevel().invalidateCapabilities(absSeg);
                helper.getLevel().updateNeighborsAt(absSeg, helper.getLevel().getBlockState(absSeg).getBlock());
            }
            helper.getLevel().updateNeighborsAt(helper.absolutePos(at), helper.getLevel().getBlockState(helper.absolutePos(at)).getBlock());
            // Logs the store and every segment once set up, so a failed case shows which face held
            // or refused energy.
            describe(helper, absStore, mod, run, "prepared");
            for (BlockPos absSeg : absCable) describe(helper, absSeg, mod, run, "run");
        }, lead -> 0L);
    }

    /**
     * Their LV capacitor with an LV connector on top, reached either by the coupler's wire
     * or by their copper wire from a second LV connector bolted to the coupler.
     */
    private static void immersiveRun(GameTestHelper helper, boolean pull, boolean wired) {
        // For example, "connector bolted PUSH", which places these runs apart from the plain IE
        // store cases.
        String run = "connector " + caseName(pull, wired);
        if (skipped(helper, IMMERSIVE, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(),
                pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        // The capacitor is at (9,1,5) with an LV connector above it facing down into it. When
        // bolted, a second LV connector on the coupler's east face faces west into the coupler.
        BlockPos capacitor = new BlockPos(9, 1, 5);
        BlockPos connector = capacitor.above();
        BlockPos bolted = at.east();
        if (!placeAddition(helper, capacitor, IMMERSIVE.store(), null, null)
                || !placeAddition(helper, connector, IE_LV_CONNECTOR, Direction.DOWN, null)
                || (!wired && !placeAddition(helper, bolted, IE_LV_CONNECTOR, Direction.WEST, null))) {
            fail(helper, IMMERSIVE, run, "their blocks could not be placed");
            return;
        }
        BlockPos absCap = helper.absolutePos(capacitor);
        BlockPos absTop = helper.absolutePos(connector);
        BlockPos absBolt = helper.absolutePos(bolted);
        // Only the connectors actually placed have their buffers counted: the top one, plus the
        // bolted one when not wired.
        List<BlockPos> tracked = wired ? List.of(absTop) : List.of(absTop, absBolt);
        // Their copper wire, once made; its loss rate is allowed as missing energy.
        Object[] copper = { null };
        // The loss lambda reads copper when judging at +212, after prepare set it at +5. With the
        // coupler's wire instead, copper stays null and no loss is allowed.
        foreignRun(helper, IMMERSIVE, run, coupler, stand, pull,
                () -> stored(helper, absCap) + immersiveBuffers(helper, tracked),
                () -> {
            fillOrDrain(helper, absCap, pull);
            // The capacitor's UP face meets the top connector, so that face must extract on a pull
            // or receive on a push.
            prepare(helper, absCap, Direction.UP, !pull);
            describe(helper, absCap, IMMERSIVE, run, "prepared");
            if (wired) {
                CouplerGameTest.wire(helper, coupler, connector);
            } else {
                // The connection object is kept so that judge can allow for its loss. A null
                // result fails the case, and the allowance then stays zero.
                copper[0] = immersiveWire(helper, absBolt, absTop);
                if (copper[0] == null) {
                    fail(helper, IMMERSIVE, run, "their connectors could not be wired by reflection");
                }
            }
        },
                lead -> immersiveLoss(copper[0], lead));
    }

    /** Sets one side of an Ender IO block's IO config by reflection. */
    private static void setIoMode(GameTestHelper helper, BlockPos pos, Direction side, String mode) {
        // Sets one side's IO mode. An absent block entity, or one that is not IOConfigurable, is
        // left unchanged without any log.
        BlockEntity be = helper.getLevel().getBlockEntity(pos);
        if (be == null) return;
        try {
            var cl = be.getClass().getClassLoader();
            Class<?> configurable = Class.forName("com.enderio.enderio.api.io.IOConfigurable", true, cl);
            Class<?> ioMode = Class.forName("com.enderio.enderio.api.io.IOMode", true, cl);
            if (!configurable.isInstance(be)) return;
            // mode must name a constant of their IOMode enum; otherwise valueOf throws, and the
            // failure is only logged, so the case goes on.
            configurable.getMethod("setIOMode", Direction.class, ioMode)
                    .invoke(be, side, Enum.valueOf((Class<Enum>) ioMode, mode));
            // Cached capabilities at pos are dropped so the changed side shows up in the next
            // lookup.
            helper.getLevel().invalidateCapabilities(pos);
            CouplerGameTest.LOG.info("[COUPLER-GT] rig: {} side {} set to {} with their IO config", key(helper, pos), side, mode);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CouplerGameTest.LOG.info("[COUPLER-GT] enderio setIOMode failed: {}", e.toString());
        }
    }

    /** Adds an Ender IO energy conduit to the conduit bundle at pos by reflection. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static boolean addEnergyConduit(GameTestHelper helper, BlockPos pos) {
        // Returns false when there is no block entity at pos, when no matching method exists, or
        // when any reflective step throws.
        BlockEntity be = helper.getLevel().getBlockEntity(pos);
        if (be == null) return false;
        try {
            var cl = be.getClass().getClassLoader();
            // The energy conduit's registry key is read from a public static field, and its holder
            // is then looked up in the level's registries.
            ResourceKey key = (ResourceKey) Class.forName("com.enderio.enderio.init.EIOConduits", true, cl)
                    .getField("ENERGY").get(null);
            var holder = helper.getLevel().registryAccess()
                    .registryOrThrow(key.registryKey())
                    .getHolderOrThrow(key);
            // The first public addConduit method with three parameters is called with the holder
            // and two nulls. The method returns true once one is invoked; the result it gives back
            // is only logged.
            for (Method method : be.getClass().getMethods()) {
                if (!method.getName().equals("addConduit") || method.getParameterCount() != 3) continue;
                Object result = method.invoke(be, holder, null, null);
                CouplerGameTest.LOG.info("[COUPLER-GT] rig: enderio conduit at {}: {}", pos, result);
                return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CouplerGameTest.LOG.info("[COUPLER-GT] enderio addConduit failed: {}", e.toString());
            return false;
        }
    }

    /** Energy held in the cable segments. */
    private static long inFlight(GameTestHelper helper, List<BlockPos> tiles) {
        // Each segment's energy is read through the same handler lookup as a store, so a segment
        // without an energy capability adds 0.
        long fe = 0;
        for (BlockPos tile : tiles) fe += stored(helper, tile);
        return fe;
    }

    /** Links two IE connectors with copper wire by reflection; returns the connection, or null on failure. */
    @Nullable
    private static Object immersiveWire(GameTestHelper helper, BlockPos a, BlockPos b) {
        // a and b are absolute positions; a missing block entity at either end returns null.
        BlockEntity ea = helper.getLevel().getBlockEntity(a), eb = helper.getLevel().getBlockEntity(b);
        if (ea == null || eb == null) return null;
        try {
            var cl = ea.getClass().getClassLoader();
            Class<?> wNet = Class.forName("blusunrize.immersiveengineering.api.wires.GlobalWireNetwork", true, cl);
            Class<?> point = Class.forName("blusunrize.immersiveengineering.api.wires.ConnectionPoint", true, cl);
            Class<?> connection = Class.forName("blusunrize.immersiveengineering.api.wires.Connection", true, cl);
            Class<?> wireType = Class.forName("blusunrize.immersiveengineering.api.wires.WireType", true, cl);
            Class<?> connectable = Class.forName("blusunrize.immersiveengineering.api.wires.IImmersiveConnectable", true, cl);
            // The global wire network is fetched for this level and receives the new connection.
            Object network = wNet.getMethod("getNetwork", Level.class).invoke(null, helper.getLevel());
            Object wire = wireType.getField("COPPER").get(null);
            // Each end is connection point 0 of its connector.
            Object pa = point.getConstructor(BlockPos.class, int.class).newInstance(a, 0);
            Object pb = point.getConstructor(BlockPos.class, int.class).newInstance(b, 0);
            // The connection is built first, so both connectors and the network share the one
            // object that immersiveLoss later reads.
            Object con = connection.getConstructor(wireType, point, point, wNet)
                    .newInstance(wire, pa, pb, network);
            Method connect = connectable.getMethod("connectCable", wireType, point, connectable, point);
            // Each end is told of the cable, with itself as the first point, before the network
            // gets the connection.
            connect.invoke(ea, wire, pa, eb, pb);
            connect.invoke(eb, wire, pb, ea, pa);
            wNet.getMethod("addConnection", connection).invoke(network, con);
            CouplerGameTest.LOG.info("[COUPLER-GT] rig: immersiveengineering copper wire {} to {}, loss rate {}",
                    a, b, immersiveLoss(con, 1_000_000));
            return con;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CouplerGameTest.LOG.info("[COUPLER-GT] immersiveengineering wire failed: {}", e.toString());
            return null;
        }
    }

    /** The wire's basic loss on amount, with a 10% margin, rounded up. */
    private static long immersiveLoss(@Nullable Object connection, long amount) {
        // No connection, a wire type that is not an energy wire, or an unreadable rate allows no
        // loss. Example: a rate of 0.02 on 10000 FE is 200; adding a tenth gives about 220 once
        // rounded up.
        if (connection == null) return 0;
        try {
            Object type = connection.getClass().getField("type").get(connection);
            Class<?> energyWire = Class.forName("blusunrize.immersiveengineering.api.wires.localhandlers.EnergyTransferHandler$IEnergyWire",
                    true, connection.getClass().getClassLoader());
            if (!energyWire.isInstance(type)) return 0;
            // getBasicLossRate is looked up with the connection's runtime class as its parameter
            // type, and its Number result is taken as a double.
            return (long) Math.ceil(amount * ((Number) energyWire.getMethod("getBasicLossRate", connection.getClass())
                    .invoke(type, connection)).doubleValue() * 1.1);
        } catch (ReflectiveOperationException | RuntimeException e) {
            CouplerGameTest.LOG.info("[COUPLER-GT] immersiveengineering loss rate unreadable: {}", e.toString());
            return 0;
        }
    }

    /** Energy held in the connectors' internal buffers until they forward it. */
    private static long immersiveBuffers(GameTestHelper helper, List<BlockPos> tiles) {
        // storageToNet and storageToMachine are looked up with getDeclaredField, so only fields
        // declared on the block entity's own class are found. Each field that holds an
        // IEnergyStorage adds its stored energy.
        long fe = 0;
        for (BlockPos absCap : tiles) {
            BlockEntity cap = helper.getLevel().getBlockEntity(absCap);
            if (cap == null) continue;
            for (String field : new String[] { "storageToNet", "storageToMachine" }) {
                try {
                    var f = cap.getClass().getDeclaredField(field);
                    f.setAccessible(true);
                    if (f.get(cap) instanceof net.neoforged.neoforge.energy.IEnergyStorage buffer) fe += buffer.getEnergyStored();
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // A block entity without this field holds nothing in it.
                }
            }
        }
        return fe;
    }

    // --- Create: New Age electrical connector ---

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void newAgeBoltedPull(GameTestHelper helper) {
        // The NEW_AGE cases put our exerciser store on their side, because the electrical
        // connector holds no energy of its own.
        newAgeBolted(helper, true);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void newAgeBoltedPush(GameTestHelper helper) {
        newAgeBolted(helper, false);
    }

    /**
     * Bolted: the coupler's east face touches one connector, and their own wire links it to a
     * second connector on the exerciser at (10,1,5).
     */
    private static void newAgeBolted(GameTestHelper helper, boolean pull) {
        String run = caseName(pull, false);
        if (skipped(helper, NEW_AGE, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST,
                pull ? PowerCouplerMode.PULL : PowerCouplerMode.PUSH);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(),
                pull ? CouplerBench.Kind.SINK : CouplerBench.Kind.SOURCE);
        // Their side: a stand-in store under a second connector, wired to the bolted one.
        BlockPos far = new BlockPos(10, 1, 5);
        // The exerciser is a BANK on a pull and a SINK on a push, and its change is what judge
        // counts as theirs.
        CouplerBench.Store exerciser = CouplerGameTest.standIn(helper, far,
                pull ? CouplerBench.Kind.BANK : CouplerBench.Kind.SINK);
        // The bolted connector faces east and is in pull mode only on a push case; the far
        // connector faces up and is in pull mode only on a pull case; otherwise each is inert.
        if (!placeConnector(helper, at.east(), Direction.EAST, !pull)
                || !placeConnector(helper, far.above(), Direction.UP, pull)) {
            fail(helper, NEW_AGE, run, "their electrical connector could not be placed");
            return;
        }
        // overLimit 2 lets two ticks over the rating pass in this rig, against one in the others.
        newAgeRun(helper, run, coupler, stand, exerciser, pull, at.east(), far.above(), 2);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void newAgeWiredPull(GameTestHelper helper) {
        String run = caseName(true, true);
        if (skipped(helper, NEW_AGE, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST, PowerCouplerMode.PULL);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(), CouplerBench.Kind.SINK);
        // An inert connector on a stone block takes the coupler's wire.
        BlockPos wired = new BlockPos(9, 2, 8);
        helper.setBlock(wired.below(), net.minecraft.world.level.block.Blocks.STONE);
        // The exerciser BANK at (12,1,8) has a pulling connector above it, which newAgeRun links
        // to the inert connector at +3.
        BlockPos far = new BlockPos(12, 1, 8);
        CouplerBench.Store exerciser = CouplerGameTest.standIn(helper, far, CouplerBench.Kind.BANK);
        if (!placeConnector(helper, wired, Direction.UP, false)
                || !placeConnector(helper, far.above(), Direction.UP, true)) {
            fail(helper, NEW_AGE, run, "their electrical connector could not be placed");
            return;
        }
        // The coupler's wire is attached at +4, one tick after newAgeRun's own wire at +3, so it
        // reaches a connector that is already linked.
        helper.runAfterDelay(4, () -> CouplerGameTest.wire(helper, coupler, wired));
        newAgeRun(helper, run, coupler, stand, exerciser, true, wired, far.above(), 1);
    }

    @GameTest(template = "fe_bench", templateNamespace = "create_stats", timeoutTicks = TIMEOUT)
    public static void newAgeWiredPush(GameTestHelper helper) {
        String run = caseName(false, true);
        if (skipped(helper, NEW_AGE, run)) return;
        BlockPos at = new BlockPos(5, 1, 5);
        UniversalPowerCouplerBE coupler = CouplerGameTest.coupler(helper, at, Direction.EAST, PowerCouplerMode.PUSH);
        CouplerBench.Store stand = CouplerGameTest.standIn(helper, at.west(), CouplerBench.Kind.SOURCE);
        // Push uses a single inert connector on a SINK exerciser. The coupler's wire reaches it
        // directly, and no wire of theirs is made.
        BlockPos buffer = new BlockPos(9, 1, 8);
        CouplerBench.Store exerciser = CouplerGameTest.standIn(helper, buffer,
                CouplerBench.Kind.SINK);
        if (!placeConnector(helper, buffer.above(), Direction.UP, false)) {
            fail(helper, NEW_AGE, run, "their electrical connector could not be placed");
            return;
        }
        helper.runAfterDelay(4, () -> CouplerGameTest.wire(helper, coupler, buffer.above()));
        // Null trunk and anchor tell newAgeRun that no wire of theirs is needed.
        newAgeRun(helper, run, coupler, stand, exerciser, false, null, null, 1);
    }

    private static final int MEASURE = 200;
    private static final int SETTLE = 12;
    private static final int SETUP = 5;
    /**
     * Judging runs at +212, so a case times out only if it has not finished 100 ticks later.
     */
    private static final int TIMEOUT = 312;

    /**
     * Wires the two connectors with their own wire when both are given, then takes a
     * baseline at +12 and judges at +212 with the exerciser's change as theirs.
     */
    private static void newAgeRun(GameTestHelper helper, String run, UniversalPowerCouplerBE coupler,
                                  CouplerBench.Store stand, CouplerBench.Store exerciser,
                                  boolean pull, @Nullable BlockPos trunk, @Nullable BlockPos anchor, int over) {
        long placed = helper.getTick();
        // Their wire is made only when both ends are given, and at +3 it comes before any coupler
        // wire attached at +4.
        if (trunk != null && anchor != null) {
            helper.runAfterDelay(3, () -> {
                if (!connect(helper, trunk, anchor)) {
                    fail(helper, NEW_AGE, run, "their connectors could not be wired by reflection");
                }
            });
        }
        // baseline holds the exerciser's energy, our store's energy and the coupler's buffer at
        // +12, in that order.
        final long[] baseline = new long[3];
        int[] overTicks = {0};
        int[] peak = {0};
        helper.runAfterDelay(SETTLE, () -> {
            baseline[0] = exerciser.getEnergyStored();
            baseline[1] = stand.getEnergyStored();
            baseline[2] = coupler.storedFe();
            // This baseline log also shows the coupler's view of their nodes, pull sources and
            // wire, since these rigs depend on the coupler finding their network.
            CouplerGameTest.LOG.info("[COUPLER-GT] rig: create_new_age \"{}\" endpoint={} fault={} theirNodes={}"
                            + " theirPullSources={} theirWire={} store={} theirs={} ours={}",
                    run, coupler.foreignEndpoint(), coupler.fault(), coupler.theirNodes(),
                    coupler.theirPullSources(), coupler.theirWire(), coupler.storedFe(),
                    exerciser.getEnergyStored(), stand.getEnergyStored());
        });
        helper.onEachTick(() -> {
            if (helper.getTick() - placed > SETTLE) {
                int w = coupler.crossingFePerTick();
                peak[0] = Math.max(peak[0], w);
                if (w > coupler.ratingFePerTick()) overTicks[0]++;
            }
        });
        // Judged with the exerciser's change as theirs and no loss allowance, so the three changes
        // must cancel within rounding.
        helper.runAfterDelay(212, () -> judge(helper, NEW_AGE, run, coupler,
                exerciser.getEnergyStored() - baseline[0], stand.getEnergyStored() - baseline[1],
                coupler.storedFe() - baseline[2], pull, peak[0], overTicks[0], over));
    }

    /**
     * Delegates with a loss allowance of 0, so any missing energy must fit within rounding alone.
     */
    private static void judge(GameTestHelper helper, Mod mod, String run, UniversalPowerCouplerBE coupler,
                              long theirs, long ours, long dstored, boolean pull, int peak, int over,
                              int overLimit) {
        judge(helper, mod, run, coupler, theirs, ours, dstored, pull, peak, over, overLimit, 0);
    }

    /**
     * Passes when at least 1000 FE moved the expected way, the three changes sum to zero
     * within tolerance, and no more than overLimit ticks exceeded the rating.
     */
    private static void judge(GameTestHelper helper, Mod mod, String run, UniversalPowerCouplerBE coupler,
                              long theirs, long ours, long dstored, boolean pull, int peak, int over,
                              int overLimit, long loss) {
        // moved is positive when energy went the expected way: their side falls on a pull and
        // rises on a push.
        long moved = pull ? -theirs : theirs;
        // imbalance is the conservation error: their change, our store's change and the coupler
        // buffer's change should cancel.
        long imbalance = theirs + ours + dstored;
        // Tolerance is 0.5% of the moved amount, and never less than 16 FE. Example: 20000 moved
        // gives 100, so an imbalance of -150 with a loss of 60 passes, since 150 is within 160, while
        // +150 fails.
        long rounding = Math.max(16, Math.abs(moved) / 200);
        // Their wire loss may only account for missing energy, never a surplus.
        boolean eq = Math.abs(imbalance) <= rounding
                || (imbalance < 0 && -imbalance <= rounding + Math.max(0, loss));
        // At least 1000 FE must move, so an idle rig fails even when its balance is exact.
        boolean ok = moved >= 1000 && eq && over <= overLimit;
        // Every judged case is reported with all its figures, pass or fail, before the framework
        // is told the result.
        CouplerGameTest.report(mod.id(), mod.name(), version(mod), run, ok,
                String.format("moved=%d theirs=%+d ours=%+d store=%+d error=%d tolerance=%d theirLoss=%d peak=%d rating=%d over=%d fault=%s endpoint=%s",
                        moved, theirs, ours, dstored, imbalance, rounding, loss,
                        peak, coupler.ratingFePerTick(), over, coupler.fault(), coupler.foreignEndpoint()));
        if (!ok) {
            helper.fail(mod.name() + " " + run + ": moved " + moved + ", conservation error " + imbalance
                    + " (tolerance " + rounding + "), ticks over the rating " + over
                    + ", fault " + coupler.fault());
            return;
        }
        helper.succeed();
    }

    /** True (after logging) when the mod is absent: the case passes vacuously. */
    private static boolean skipped(GameTestHelper helper, Mod mod, String run) {
        // A loaded mod returns false, and the caller goes on to build the rig.
        if (ModList.get().isLoaded(mod.id())) return false;
        CouplerGameTest.LOG.info("[COUPLER-GT] mod={} name=\"{}\" version=- case=\"{}\" result=SKIP not loaded",
                mod.id(), mod.name(), run);
        // The case ends here as a pass; callers must return without scheduling anything.
        helper.succeed();
        return true;
    }

    /**
     * Reports the case as failed with its reason, then fails it in the framework; callers return
     * right after.
     */
    private static void fail(GameTestHelper helper, Mod mod, String run, String why) {
        CouplerGameTest.report(mod.id(), mod.name(), version(mod), run, false, "why=\"" + why + "\"");
        helper.fail(mod.name() + " " + run + ": " + why);
    }

    /**
     * For example, pull and not wired give "bolted PULL".
     */
    private static String caseName(boolean pull, boolean wired) {
        return (wired ? "wired " : "bolted ") + (pull ? "PULL" : "PUSH");
    }

    /**
     * Gives the loaded mod's version for the report, or "-" when the mod is absent.
     */
    private static String version(Mod mod) {
        return ModList.get().getModContainerById(mod.id())
                .map(container -> container.getModInfo().getVersion().toString()).orElse("-");
    }

    // --- placement and conversion tricks ---

    /**
     * The energy handler a block exposes: the null face first, then the six sides.
     * Returns the first that can receive and/or extract as asked, else the first found.
     */
    @Nullable
    private static IEnergyStorage handler(GameTestHelper helper, BlockPos pos, boolean receive, boolean extract) {
        // Keeps the first handler found as the fallback, so a block whose handlers all fail the
        // flags still yields a handler, and null means it has none.
        IEnergyStorage fallback = null;
        for (Direction face : new Direction[] {
                null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST }) {
            IEnergyStorage storage = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, pos, face);
            if (storage == null) continue;
            if (fallback == null) fallback = storage;
            // A false flag means that ability is not required. With both flags false the first
            // handler found is returned, which is how stored uses it.
            if ((!receive || storage.canReceive()) && (!extract || storage.canExtract())) return storage;
        }
        return fallback;
    }

    private static long stored(GameTestHelper helper, BlockPos pos) {
        // A block with no energy handler on any face counts as holding 0.
        IEnergyStorage storage = handler(helper, pos, false, false);
        return storage == null ? 0 : storage.getEnergyStored();
    }

    private static void fill(GameTestHelper helper, BlockPos pos) {
        move(helper, pos, true);
    }

    private static void drain(GameTestHelper helper, BlockPos pos) {
        move(helper, pos, false);
    }

    /**
     * Sends 100000 FE at a time through each of the seven faces, up to 400 times per face, and
     * stops a face at the first call that moves nothing. At most 40,000,000 FE move per face, and
     * faces without a handler are skipped.
     */
    private static void move(GameTestHelper helper, BlockPos pos, boolean receive) {
        for (Direction face : SIDES) {
            IEnergyStorage storage = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, pos, face);
            for (int i = 0; storage != null && i < 400; i++) {
                int moved = receive ? storage.receiveEnergy(100_000, false)
                        : storage.extractEnergy(100_000, false);
                if (moved <= 0) break;
            }
        }
    }

    /** Whether a simulated 1000 FE receive or extract through this face moves anything. */
    private static boolean probe(GameTestHelper helper, BlockPos pos, @Nullable Direction face, boolean receive) {
        // The transfer is only simulated, so probing leaves the stored energy unchanged.
        IEnergyStorage storage = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, pos, face);
        return storage != null && (receive ? storage.receiveEnergy(1000, true)
                : storage.extractEnergy(1000, true)) > 0;
    }

    /**
     * The null entry comes first, for the unsided lookup; the six sides follow in the same order
     * as in handler.
     */
    private static final Direction[] SIDES = {
            null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST };

    /**
     * Gets their block a working face. With no face given, any working face will do,
     * else the bottom side is toggled. With a face given and not working, the block is
     * turned through its facings, and failing that the face is toggled with its own
     * side-config method.
     */
    private static void prepare(GameTestHelper helper, BlockPos pos, @Nullable Direction first, boolean receive) {
        // receive is true on a push, when their face must accept energy, and false on a pull, when
        // it must give energy.
        if (first == null) {
            for (Direction face : SIDES) {
                if (probe(helper, pos, face, receive)) return;
            }
            // When no face works, the bottom side is toggled, the one face tried for blocks
            // reached by a wire.
            toggle(helper, pos, Direction.DOWN, receive);
            return;
        }
        // A working face is left as it is; turning the block comes before toggling, and toggling
        // is the last resort.
        if (probe(helper, pos, first, receive)) return;
        if (orient(helper, pos, first, receive)) return;
        toggle(helper, pos, first, receive);
    }

    /** Rotates a block through its facing properties until the face works. */
    private static boolean orient(GameTestHelper helper, BlockPos pos, Direction want, boolean receive) {
        // Only properties named facing or horizontal_facing are turned; any other block state is
        // left alone.
        BlockState state = helper.getLevel().getBlockState(pos);
        for (Property<?> property : state.getProperties()) {
            if (!property.getName().equals("facing") && !property.getName().equals("horizontal_facing")) continue;
            for (Direction candidate : Direction.values()) {
                // Directions the property cannot take are skipped, so a horizontal facing never
                // tries up or down.
                if (!property.getValue(candidate.getSerializedName()).isPresent()) continue;
                // Each try starts from the state the block had at the start, so only this one
                // property changes between tries.
                helper.getLevel().setBlock(pos, with(state, property.getName(), candidate.getSerializedName()), 3);
                helper.getLevel().invalidateCapabilities(pos);
                if (probe(helper, pos, want, receive)) {
                    CouplerGameTest.LOG.info("[COUPLER-GT] rig: turned {} to face {}", key(helper, pos), candidate);
                    return true;
                }
            }
            // When no direction works, the original state is put back before the next property is
            // tried or false is returned.
            helper.getLevel().setBlock(pos, state, 3);
            helper.getLevel().invalidateCapabilities(pos);
        }
        return false;
    }

    /**
     * Clicks the side with the block entity's own toggleSide method as a mock player,
     * up to three times, until the face works.
     */
    private static void toggle(GameTestHelper helper, BlockPos pos, Direction face, boolean receive) {
        BlockEntity be = helper.getLevel().getBlockEntity(pos);
        if (be == null) return;
        // Walks up the class hierarchy, because getDeclaredMethods on the block entity's class
        // alone misses inherited methods.
        for (Class<?> type = be.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Matches toggleSide taking a Direction first plus one more argument, which is
                // passed a mock player.
                if (!method.getName().equals("toggleSide") || method.getParameterCount() != 2
                        || method.getParameterTypes()[0] != Direction.class) continue;
                try {
                    method.setAccessible(true);
                    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
                    // Up to three clicks, probing after each, since the side may take more than
                    // one click to reach a working mode.
                    for (int click = 1; click <= 3; click++) {
                        method.invoke(be, face, player);
                        helper.getLevel().invalidateCapabilities(pos);
                        if (probe(helper, pos, face, receive)) {
                            CouplerGameTest.LOG.info("[COUPLER-GT] rig: {} side {} set with their tool in {} click(s)",
                                    key(helper, pos), face, click);
                            return;
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    CouplerGameTest.LOG.info("[COUPLER-GT] rig: toggleSide failed: {}", e.toString());
                }
                // Only the first matching method is tried, whether or not it made the face work.
                return;
            }
        }
    }

    /**
     * Logs, for each face, whether it can receive and extract, what a simulated 1000 FE receive
     * and extract would move, and the stored energy.
     */
    private static void describe(GameTestHelper helper, BlockPos pos, Mod mod, String run, String stage) {
        StringBuilder out = new StringBuilder();
        for (Direction face : SIDES) {
            IEnergyStorage storage = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, pos, face);
            out.append(face == null ? "null" : face.getSerializedName()).append('=');
            if (storage == null) {
                out.append("- ");
            } else {
                // For example, "west=rx:1000/0/5000" means the west face can receive and extract,
                // would accept 1000, would give 0, and holds 5000.
                out.append(storage.canReceive() ? 'r' : '.').append(storage.canExtract() ? 'x' : '.')
                        .append(':').append(storage.receiveEnergy(1000, true)).append('/')
                        .append(storage.extractEnergy(1000, true)).append('/')
                        .append(storage.getEnergyStored()).append(' ');
            }
        }
        CouplerGameTest.LOG.info("[COUPLER-GT] rig: {} \"{}\" {} {} [{}]",
                mod.id(), run, stage, key(helper, pos), out.toString().trim());
    }

    /**
     * Gives the registry id of the block at an absolute position, for the logs.
     */
    private static String key(GameTestHelper helper, BlockPos pos) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(
                helper.getLevel().getBlockState(pos).getBlock()));
    }

    /** A New Age electrical connector with the given facing, in pull or inert mode. */
    private static boolean placeConnector(GameTestHelper helper, BlockPos pos, Direction facing, boolean pull) {
        // An unknown id resolves to air, so both checks mean their connector is not registered.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(NEW_AGE.store()));
        if (block == null || block == net.minecraft.world.level.block.Blocks.AIR) return false;
        // with ignores property names or values the block lacks, so only the check that follows
        // shows whether the block stands.
        helper.setBlock(pos, with(with(block.defaultBlockState(),
                "facing", facing.getSerializedName()), "mode", pull ? "pull" : "inert"));
        return helper.getLevel().getBlockState(helper.absolutePos(pos)).is(block);
    }

    /**
     * Finds the property by name and passes it to set, where its value type is known. A state
     * without that property is returned unchanged.
     */
    private static BlockState with(BlockState state, String property, String value) {
        for (Property<?> p : state.getProperties()) {
            if (p.getName().equals(property)) return set(state, p, value);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value) {
        // A value the property cannot parse leaves the state unchanged; e.g. mode "inert" on a
        // block without that mode changes nothing.
        return property.getValue(value).map(resolved -> state.setValue(property, resolved)).orElse(state);
    }

    /** Wires two New Age connectors with their overcharged diamond wire through their connect method. */
    private static boolean connect(GameTestHelper helper, BlockPos a, BlockPos b) {
        // a and b are positions relative to the test, so they are made absolute before the block
        // entities are read.
        BlockEntity ba = helper.getLevel().getBlockEntity(helper.absolutePos(a));
        BlockEntity bb = helper.getLevel().getBlockEntity(helper.absolutePos(b));
        if (ba == null || bb == null) return false;
        try {
            Class<?> wireType = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType",
                    true, ba.getClass().getClassLoader());
            // OVERCHARGED_DIAMOND must be a constant of their wire enum, or valueOf throws and
            // connect returns false.
            Enum<?> wire = Enum.valueOf((Class<Enum>) wireType, "OVERCHARGED_DIAMOND");
            // The first declared connect method with two parameters, the second being their wire
            // type, is invoked on the first connector with the second. It returns true once
            // invoked, without checking for a link.
            for (Class<?> type = ba.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals("connect") || method.getParameterCount() != 2
                            || method.getParameterTypes()[1] != wireType) continue;
                    method.setAccessible(true);
                    method.invoke(ba, bb, wire);
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CouplerGameTest.LOG.info("[COUPLER-GT] New Age connect failed: {}", e.toString());
            return false;
        }
    }

    /**
     * id is what ModList checks, name labels reports, and store is the block id placed as their
     * store or, for NEW_AGE, as their connector.
     */
    private record Mod(String id, String name, String store) { }
}
