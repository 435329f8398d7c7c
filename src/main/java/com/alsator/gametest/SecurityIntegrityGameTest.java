/*
 * Game tests that check household ownership, device linking and per-device settings for
 * home-security blocks. Static helpers place a panel, sensors, a door or a garage bay at positions
 * relative to the "fe_bench" template and return their block entities, and a card helper uses a
 * link card on a block. Each test builds a small layout and feeds energy on every tick, then uses
 * a timed sequence of idle periods so the blocks' periodic work can run before the assertions. The
 * only state shared across ticks is a one-element boolean array that the sequence clears to stop
 * feeding a device before removing it.
 */
package com.alsator.gametest;

import com.alsator.block.DoorMaterial;
import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.GarageDoorSite;
import com.alsator.block.HomeSecurityPanelBlock;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.block.SecuritySensorBlock;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.power.SecurityDevice;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.security.SecurityEndpoint;
import com.alsator.security.SecurityHousehold;
import com.alsator.security.SecurityHouseholds;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityRole;
import com.alsator.security.SensorKind;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the "create_stats" namespace; with prefixing turned off, the template
 * name "fe_bench" is used exactly as written instead of being prefixed with the class name.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class SecurityIntegrityGameTest {

    /**
     * Only a holder for static tests and helpers, so it is never instantiated.
     */
    private SecurityIntegrityGameTest() {}

    static FakePlayer fake(ServerLevel level, String name) {
        // A fresh random UUID on every call gives each call its own identity, even when two calls
        // pass the same name, so owners, strangers and admins never share a profile.
        return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name));
    }

    /** Places a panel against a stone block and, if a player is given, claims and configures it. */
    static HomeSecurityPanelBE panel(GameTestHelper helper, BlockPos pos, FakePlayer player) {
        helper.setBlock(pos.north(), Blocks.STONE); // the block the panel faces away from
        // The panel's FACING is NORTH, matching the stone placed on its north side just above.
        helper.setBlock(pos, ModBlocks.HOME_SECURITY_PANEL.get().defaultBlockState()
                .setValue(HomeSecurityPanelBlock.FACING, Direction.NORTH));
        // The position is relative to the template; the cast fails if the placed block carries no
        // panel block entity.
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) helper.getBlockEntity(pos);
        // With a null player the panel is left unclaimed; otherwise claiming creates the household
        // that the tests then read through household().
        if (player != null) {
            panel.claim(player);
            panel.household().setConfigured(true);
        }
        return panel;
    }

    /** Places a sensor of the given kind on a stone block below it. */
    static SecuritySensorBE sensor(GameTestHelper helper, BlockPos pos, SensorKind kind) {
        helper.setBlock(pos.below(), Blocks.STONE); // support below the sensor
        // FACING DOWN points the sensor at the stone support directly below it.
        helper.setBlock(pos, ModBlocks.securitySensor(kind).get().defaultBlockState()
                .setValue(SecuritySensorBlock.FACING, Direction.DOWN));
        return (SecuritySensorBE) helper.getBlockEntity(pos);
    }

    /**
     * Places a closed iron powered door facing north, hinged left, on a stone block, and returns
     * the block entity of its lower half.
     */
    static PoweredDoorBE door(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos.below(), Blocks.STONE);
        BlockState base = ModBlocks.poweredDoor(DoorMaterial.IRON).get().defaultBlockState()
                .setValue(PoweredDoorBlock.FACING, Direction.NORTH)
                .setValue(PoweredDoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(PoweredDoorBlock.OPEN, false)
                .setValue(PoweredDoorBlock.HALF, DoubleBlockHalf.LOWER);
        helper.setBlock(pos, base);
        // The upper half is set by hand because placing a state directly does not run the
        // placement that would normally add the second half.
        helper.setBlock(pos.above(), base.setValue(PoweredDoorBlock.HALF, DoubleBlockHalf.UPPER));
        return (PoweredDoorBE) helper.getBlockEntity(pos);
    }

    static void feed(GameTestHelper helper, BlockPos pos) {
        // The capability is looked up at the absolute position with no side, so energy is offered
        // to the block as a whole.
        var storage = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                helper.absolutePos(pos), null);
        // Where the block exposes no energy storage, for example after it has been replaced with
        // air, the call does nothing, which lets the tick loops keep running over removed blocks.
        if (storage != null) {
            // Passing false to receiveEnergy actually inserts the energy rather than only
            // simulating the transfer.
            storage.receiveEnergy(1000, false);
        }
    }

    /** A stack of sixteen switch link cards. */
    static ItemStack card() {
        return new ItemStack(ModItems.SWITCH_LINK_CARD.get(), 16);
    }

    /** Puts the card in the player's main hand, then uses it on the block. */
    static void use(GameTestHelper helper, FakePlayer player, ItemStack card, BlockPos pos) {
        // The same stack object is reused across calls, so anything the first use stores on the
        // card is still there when the card is used on the next block.
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        BlockPos abs = helper.absolutePos(pos);
        // Calls the item's onItemUseFirst directly, with a hit on the UP face at the centre of the
        // block, so no real click or reach check is involved.
        card.getItem().onItemUseFirst(card, new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false)));
    }

    // SEC-01

    @GameTest(template = "fe_bench", timeoutTicks = 100)
    public static void sec01StrangerCardIsRefused(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer owner = fake(level, "sec01_owner");
        FakePlayer stranger = fake(level, "sec01_stranger");
        BlockPos panelPos = new BlockPos(2, 1, 4);
        // The owner claims the panel, so the panel belongs to the owner's household and the
        // stranger holds no role in it.
        HomeSecurityPanelBE panel = panel(helper, panelPos, owner);

        BlockPos linkedSensor = new BlockPos(10, 1, 10);
        BlockPos freeSensor = new BlockPos(14, 1, 10);
        sensor(helper, linkedSensor, SensorKind.MOTION);
        sensor(helper, freeSensor, SensorKind.MOTION);
        // Linking goes straight through the panel with the owner as actor, so the setup does not
        // depend on the card.
        panel.link(helper.absolutePos(linkedSensor), owner);
        helper.assertTrue(panel.linkedFixtures().contains(helper.absolutePos(linkedSensor)),
                "setup: owner links a sensor");

        // A stranger's card must neither unlink nor link devices of an owned panel.
        ItemStack card = card();
        // The stranger first uses the card on the panel and then on the sensor the owner already
        // linked; the assertion requires that link to survive.
        use(helper, stranger, card, panelPos);
        use(helper, stranger, card, linkedSensor);
        helper.assertTrue(panel.linkedFixtures().contains(helper.absolutePos(linkedSensor)),
                "SEC-01: a stranger's card unlinked a device from an owned panel");
        // A second panel-then-device pair aims at the sensor that is not linked yet; it must stay
        // off the panel's linked list.
        use(helper, stranger, card, panelPos);
        use(helper, stranger, card, freeSensor);
        helper.assertFalse(panel.linkedFixtures().contains(helper.absolutePos(freeSensor)),
                "SEC-01: a stranger's card linked a device to an owned panel");
        helper.succeed();
    }

    @GameTest(template = "fe_bench", timeoutTicks = 100)
    public static void sec01RoleRevokedBetweenClicks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer owner = fake(level, "sec01b_owner");
        FakePlayer admin = fake(level, "sec01b_admin");
        BlockPos panelPos = new BlockPos(2, 1, 4);
        HomeSecurityPanelBE panel = panel(helper, panelPos, owner);
        SecurityHousehold household = panel.household();
        // The admin is added to the roster and then given the ADMIN role, so the first click on
        // the panel is made with full rights.
        household.roster().add(admin.getUUID(), "sec01b_admin");
        household.roster().setRole(admin.getUUID(), SecurityRole.ADMIN);

        BlockPos sensorPos = new BlockPos(10, 1, 10);
        sensor(helper, sensorPos, SensorKind.MOTION);

        // The holder is demoted between the click on the panel and the click on the sensor.
        ItemStack card = card();
        use(helper, admin, card, panelPos); // clicked while still an admin
        // The demotion comes after the click on the panel and before the click on the sensor, so a
        // role captured by the first click must not carry over to the second.
        household.roster().setRole(admin.getUUID(), SecurityRole.MEMBER);
        use(helper, admin, card, sensorPos); // clicked after the demotion
        helper.assertFalse(panel.linkedFixtures().contains(helper.absolutePos(sensorPos)),
                "SEC-01: a card held while admin still linked after the holder was demoted");
        helper.succeed();
    }

    @GameTest(template = "fe_bench", timeoutTicks = 100)
    public static void sec01ReplacedHostIsRefused(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer first = fake(level, "sec01c_owner");
        FakePlayer second = fake(level, "sec01c_other");
        BlockPos panelPos = new BlockPos(2, 1, 4);
        // Only the first owner's panel exists when the card is used, so that use starts from the
        // first household.
        panel(helper, panelPos, first);
        BlockPos sensorPos = new BlockPos(10, 1, 10);
        sensor(helper, sensorPos, SensorKind.MOTION);

        // A card taken from one panel must not link into a replacement panel of another household
        // placed on the same spot, even where the holder is an admin there.
        ItemStack card = card();
        use(helper, first, card, panelPos); // taken from the first household's panel
        // Setting air removes the first panel and its block entity; the next line places a new
        // panel on the same spot, claimed by a different player.
        helper.setBlock(panelPos, Blocks.AIR);
        HomeSecurityPanelBE replacement = panel(helper, panelPos, second);
        // The card's holder is made an admin of the replacement household, so the link below can
        // only be refused because the card came from the other household.
        replacement.household().roster().add(first.getUUID(), "sec01c_owner");
        replacement.household().roster().setRole(first.getUUID(), SecurityRole.ADMIN);

        use(helper, first, card, sensorPos);
        helper.assertFalse(replacement.linkedFixtures().contains(helper.absolutePos(sensorPos)),
                "SEC-01: a card held on one household's panel linked into its replacement's household");
        helper.succeed();
    }

    // SEC-03

    @GameTest(template = "fe_bench", timeoutTicks = 100)
    public static void sec03UnloadKeepsRegistration(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer owner = fake(level, "sec03_owner");
        SecurityHouseholds households = SecurityHouseholds.of(level);
        HomeSecurityPanelBE panel = panel(helper, new BlockPos(2, 1, 4), owner);
        SecurityHousehold household = panel.household();

        // Simulate the panel's chunk unloading.
        panel.onChunkUnloaded();
        panel.setRemoved();

        helper.assertFalse(household.panels().isEmpty(),
                "SEC-03: unloading a panel's chunk deregistered it from its household");
        // The owner must not be offered a household whose panel is only unloaded; the false flag
        // is passed as written.
        helper.assertFalse(households.removableBy(owner.getUUID(), false).contains(household),
                "SEC-03: a household whose panel is only asleep was offered for deletion");
        helper.assertTrue(households.find(household.id()) != null,
                "SEC-03: the household record went away");

        // Really removing the last panel does deregister it.
        FakePlayer other = fake(level, "sec03_owner2");
        BlockPos gonePos = new BlockPos(8, 1, 4);
        HomeSecurityPanelBE gone = panel(helper, gonePos, other);
        SecurityHousehold goneHousehold = gone.household();
        // Setting air really breaks the second panel, which is the case that should deregister it
        // and make its household recoverable.
        helper.setBlock(gonePos, Blocks.AIR);
        helper.assertTrue(goneHousehold.panels().isEmpty(), "a panel really removed still deregisters");
        helper.assertTrue(households.removableBy(other.getUUID(), false).contains(goneHousehold),
                "a household whose last panel was really removed is still recoverable by its owner");
        helper.succeed();
    }

    // SEC-04

    /** A removed sensor must stay counted as a fault. */
    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void sec04RemovedSensorStaysAFault(GameTestHelper helper) {
        FakePlayer owner = fake(helper.getLevel(), "sec04_owner");
        BlockPos panelPos = new BlockPos(2, 1, 4);
        BlockPos sensorPos = new BlockPos(3, 1, 4);
        HomeSecurityPanelBE panel = panel(helper, panelPos, owner);
        sensor(helper, sensorPos, SensorKind.MOTION);

        // A one-element array is used because the tick lambda needs an effectively final variable;
        // the sequence clears it to stop feeding the sensor.
        boolean[] wired = { true };
        // The tick callback runs for the whole test, feeding the panel always and the sensor only
        // while the flag is set.
        helper.onEachTick(() -> {
            feed(helper, panelPos);
            if (wired[0]) {
                feed(helper, sensorPos);
            }
        });

        // Waiting 120 ticks gives the panel time to list the powered sensor; 120 + 200 ticks of
        // idling stays within the 400-tick timeout.
        helper.startSequence()
                .thenIdle(120)
                .thenExecute(() -> {
                    helper.assertTrue(panel.unionDevices().stream()
                            .anyMatch(d -> d.pos().equals(helper.absolutePos(sensorPos))),
                            "setup: the panel lists its sensor");
                    helper.assertFalse(panel.hasFault(), "setup: a powered sensor is no fault");
                    // Stop feeding the sensor and remove it.
                    wired[0] = false;
                    // The feed flag is cleared before removal so nothing keeps offering energy to
                    // that position; after 200 more ticks the panel must still report a fault.
                    helper.setBlock(sensorPos, Blocks.AIR);
                })
                .thenIdle(200)
                .thenExecute(() -> helper.assertTrue(panel.hasFault(),
                        "SEC-04: a removed sensor vanished from the fault count instead of staying missing"))
                .thenSucceed();
    }

    /** An unpowered sensor beyond the panel's row cap must still count as a fault. */
    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void sec04OverflowKeepsCoverage(GameTestHelper helper) {
        FakePlayer owner = fake(helper.getLevel(), "sec04b_owner");
        BlockPos panelPos = new BlockPos(1, 1, 1);
        // The panel sits at (1,1,1), next to the block of sensors that starts at x = 2.
        HomeSecurityPanelBE panel = panel(helper, panelPos, owner);

        // 13 x 10 = 130 sensors.
        List<BlockPos> fed = new ArrayList<>();
        // x runs 2..14 (13 values) and z runs 1..10 (10 values), giving 130 sensors, two more than
        // the 128-row cap named in the message.
        for (int x = 2; x <= 14; x++) {
            for (int z = 1; z <= 10; z++) {
                BlockPos p = new BlockPos(x, 1, z);
                sensor(helper, p, SensorKind.MOTION);
                fed.add(p);
            }
        }
        // The sensor with the largest packed absolute position is left unfed.
        BlockPos starved = fed.stream()
                .max(Comparator.comparingLong(p -> helper.absolutePos(p).asLong()))
                .orElseThrow();
        helper.onEachTick(() -> {
            feed(helper, panelPos);
            for (BlockPos p : fed) {
                // The comparison uses relative positions, so the starved sensor is skipped in
                // exactly the same terms it was chosen.
                if (!p.equals(starved)) {
                    feed(helper, p);
                }
            }
        });

        helper.startSequence()
                .thenIdle(160)
                .thenExecute(() -> {
                    // After 160 ticks the one unpowered sensor among 130 must still make the panel
                    // report a fault.
                    helper.assertTrue(panel.hasFault(),
                            "SEC-04: a blind sensor past the 128 row cap was missing from the fault count");
                })
                .thenSucceed();
    }

    // SEC-05

    @GameTest(template = "fe_bench", timeoutTicks = 500)
    public static void sec05ReplacementPanelGetsNoRoster(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer owner = fake(level, "sec05_owner");
        FakePlayer stranger = fake(level, "sec05_stranger");
        BlockPos panelPos = new BlockPos(2, 1, 4);
        BlockPos doorPos = new BlockPos(3, 1, 4);
        panel(helper, panelPos, owner);
        // The door is placed next to the owner's panel and fed every tick along with it.
        PoweredDoorBE garage = door(helper, doorPos);

        helper.onEachTick(() -> {
            feed(helper, panelPos);
            feed(helper, doorPos);
        });

        helper.startSequence()
                .thenIdle(120)
                .thenExecute(() -> {
                    // After 120 ticks the door must be governed by the owner's panel and refuse
                    // the stranger.
                    helper.assertTrue(garage.governed(), "setup: the door answers to the owner's panel");
                    helper.assertFalse(garage.mayOperate(stranger), "setup: the stranger may not open it");
                    // The panel is removed and the stranger places a new one on the same spot.
                    helper.setBlock(panelPos, Blocks.AIR);
                    panel(helper, panelPos, stranger);
                })
                .thenIdle(160)
                .thenExecute(() -> helper.assertFalse(garage.mayOperate(stranger),
                        "SEC-05: a replacement panel of another household handed the door its roster"))
                .thenSucceed();
    }

    // SEC-06

    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void sec06SleepingGovernorHidesDevice(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Household A's panel is nearer to sensor A than household B's panel.
        FakePlayer ownerA = fake(level, "sec06_a");
        FakePlayer ownerB = fake(level, "sec06_b");
        // Along x the layout is panel A at 2, sensor A at 3, sensor B at 4 and panel B at 5, so
        // sensor A is one block from A and two from B.
        BlockPos panelAPos = new BlockPos(2, 1, 4);
        BlockPos sensorAPos = new BlockPos(3, 1, 4);
        BlockPos panelBPos = new BlockPos(5, 1, 4);
        BlockPos sensorBPos = new BlockPos(4, 1, 4);
        panel(helper, panelAPos, ownerA);
        SecuritySensorBE sensorA = sensor(helper, sensorAPos, SensorKind.MOTION);
        sensor(helper, sensorBPos, SensorKind.MOTION);
        HomeSecurityPanelBE panelB = panel(helper, panelBPos, ownerB);

        helper.onEachTick(() -> {
            feed(helper, panelAPos);
            feed(helper, panelBPos);
            feed(helper, sensorAPos);
            feed(helper, sensorBPos);
        });

        helper.startSequence()
                .thenIdle(120)
                .thenExecute(() -> {
                    // answering to A
                    helper.assertTrue(helper.absolutePos(panelAPos).equals(sensorA.governingPanel()),
                            "setup: the sensor answers to the nearer panel, household A");
                    // Rebuilding forces panel B to refresh its device list right away instead of
                    // waiting for its own schedule.
                    panelB.rebuild();
                    helper.assertFalse(panelB.devices().stream()
                            .anyMatch(d -> d.pos().equals(helper.absolutePos(sensorAPos))),
                            "setup: household B does not list A's sensor while A's panel is awake");

                    // Point the sensor at a far, unloaded panel position, as if A's panel were asleep.
                    setPanelPos(sensorA, new BlockPos(29_000_000, 64, 29_000_000));
                    panelB.rebuild();
                    helper.assertFalse(panelB.devices().stream()
                            .anyMatch(d -> d.pos().equals(helper.absolutePos(sensorAPos))),
                            "SEC-06: household B listed A's sensor while A's panel was asleep");
                })
                .thenSucceed();
    }

    /**
     * Writes the sensor's private panelPos field by reflection, wrapping a missing or inaccessible
     * field as IllegalStateException; the call depends on the field keeping that name.
     */
    private static void setPanelPos(SecuritySensorBE be, BlockPos pos) {
        try {
            Field f = SecuritySensorBE.class.getDeclaredField("panelPos");
            f.setAccessible(true);
            f.set(be, pos);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // SEC-07

    /** A sensor linked by hand must take its panel's policy and settings. */
    @GameTest(template = "fe_bench", timeoutTicks = 500)
    public static void sec07ManualLinkGoverns(GameTestHelper helper) {
        FakePlayer owner = fake(helper.getLevel(), "sec07_owner");
        BlockPos panelPos = new BlockPos(2, 1, 4);
        // Far from the panel, so the sensor is not picked up on its own.
        BlockPos farSensorPos = new BlockPos(16, 1, 16);
        HomeSecurityPanelBE panel = panel(helper, panelPos, owner);
        SecuritySensorBE sensor = sensor(helper, farSensorPos, SensorKind.MOTION);

        // Both the panel and the far sensor are fed every tick, so the sensor is powered while
        // still answering to no panel.
        helper.onEachTick(() -> {
            feed(helper, panelPos);
            feed(helper, farSensorPos);
        });

        helper.startSequence()
                .thenIdle(60)
                .thenExecute(() -> {
                    // own circuit → it obeys no panel.
                    helper.assertFalse(sensor.governed(), "setup: a sensor on its own circuit answers to nobody");
                    // until linked by hand.
                    panel.link(helper.absolutePos(farSensorPos), owner);
                    helper.assertTrue(panel.linkedFixtures().contains(helper.absolutePos(farSensorPos)),
                            "setup: linked by hand");
                })
                .thenIdle(160)
                .thenExecute(() -> {
                    // After 160 ticks the hand-linked sensor must be governed; the radius of 9 is
                    // then set through the panel for that sensor's absolute position.
                    helper.assertTrue(sensor.governed(),
                            "SEC-07: a hand-linked sensor never took its panel's policy");
                    panel.setSensorRadius(helper.absolutePos(farSensorPos), 9, owner);
                })
                .thenIdle(100)
                .thenExecute(() -> helper.assertTrue(sensor.radius() == 9,
                        "SEC-07: a range set on the panel never reached the hand-linked sensor"))
                .thenSucceed();
    }

    // SEC-09

    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void sec09GarageNorth(GameTestHelper helper) {
        // Each of the four tests runs the same scenario with a different bay facing, since the
        // bay's width axis and controller position depend on the facing.
        sec09CutWireKeepsGarageSettings(helper, Direction.NORTH);
    }

    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void sec09GarageSouth(GameTestHelper helper) {
        sec09CutWireKeepsGarageSettings(helper, Direction.SOUTH);
    }

    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void sec09GarageEast(GameTestHelper helper) {
        sec09CutWireKeepsGarageSettings(helper, Direction.EAST);
    }

    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void sec09GarageWest(GameTestHelper helper) {
        sec09CutWireKeepsGarageSettings(helper, Direction.WEST);
    }

    /**
     * A garage bay listed by the panel gets a clearance and a name, then the sensor next to the
     * panel is removed. The bay is still standing but is listed offline, and its settings must
     * survive.
     *
     * <p>Run once for each facing of the bay.
     */
    static void sec09CutWireKeepsGarageSettings(GameTestHelper helper, Direction side) {
        ServerLevel level = helper.getLevel();
        FakePlayer owner = fake(level, "sec09_owner_" + side.getName());
        // The panel position is made absolute once, and every later placement and lookup in this
        // method goes through the level directly.
        BlockPos panelPos = helper.absolutePos(new BlockPos(12, 3, 12));

        // Blocks here are placed directly through the level, at absolute positions.
        level.setBlock(panelPos.north(), Blocks.STONE.defaultBlockState(), 3);
        // Flag 3 on setBlock notifies neighbours and sends the change to clients, as a normal
        // block update would.
        level.setBlock(panelPos, ModBlocks.HOME_SECURITY_PANEL.get().defaultBlockState()
                .setValue(HomeSecurityPanelBlock.FACING, Direction.NORTH), 3);
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) level.getBlockEntity(panelPos);
        panel.claim(owner);
        panel.household().setConfigured(true);
        SecurityHousehold household = panel.household();

        // The sensor sits east of the panel and the bay starts one block further east, so the
        // sensor is the piece whose removal cuts the bay off.
        BlockPos cablePos = panelPos.east();
        level.setBlock(cablePos.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(cablePos, ModBlocks.securitySensor(SensorKind.MOTION).get().defaultBlockState()
                .setValue(SecuritySensorBlock.FACING, Direction.DOWN), 3);

        // Three header blocks in a row along the bay's width axis.
        Direction w = GarageDoorSite.widthAxis(side);
        // The headers always run in the positive direction of the width axis: EAST along X,
        // otherwise SOUTH. For example, a width axis on X puts the headers at cablePos.east() plus
        // 0, 1 and 2 blocks east.
        Direction run = w.getAxis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        List<BlockPos> bay = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            BlockPos p = cablePos.east().relative(run, i);
            // The stone goes two blocks below each header, leaving the block under the header
            // empty.
            level.setBlock(p.below(2), Blocks.STONE.defaultBlockState(), 3);
            // Every header starts with CONTROLLER false, so after forming, the single header with
            // CONTROLLER true is the one the bay chose.
            level.setBlock(p, ModBlocks.GARAGE_DOOR_HEADER.get().defaultBlockState()
                    .setValue(GarageDoorHeaderBlock.FACING, side)
                    .setValue(GarageDoorHeaderBlock.CONTROLLER, false), 3);
            bay.add(p);
        }
        // Forming starts from the first header; the stream below then finds the header that became
        // the controller, or null if none did.
        GarageDoorSite.form(level, bay.get(0));
        BlockPos bottomCenter = bay.stream()
                .filter(p -> level.getBlockState(p).getValue(GarageDoorHeaderBlock.CONTROLLER))
                .findFirst().orElse(null);
        // The assertion throws before anchorOf is reached if no controller was chosen, so
        // bottomCenter is never null past this point.
        helper.assertTrue(bottomCenter != null, "setup: the bay formed and elected a controller");
        // The endpoint's pos() holds a packed long, which is why it is turned back into a BlockPos
        // with BlockPos.of wherever it is compared.
        SecurityEndpoint bottom = SecurityIdentity.anchorOf(level, bottomCenter);

        // Facing, controller and anchor are put into each failure message, so a failure names the
        // facing and positions involved.
        String where = side.getName() + ", controller " + bottomCenter.toShortString()
                + ", anchor " + BlockPos.of(bottom.pos()).toShortString();

        boolean[] powered = { true };
        helper.onEachTick(() -> {
            // Energy is fed inline at absolute positions rather than through feed(), which expects
            // relative ones.
            var panelStorage = level.getCapability(Capabilities.EnergyStorage.BLOCK, panelPos, null);
            if (panelStorage != null) {
                panelStorage.receiveEnergy(1000, false);
            }
            if (powered[0]) {
                var cableStorage = level.getCapability(Capabilities.EnergyStorage.BLOCK, cablePos, null);
                if (cableStorage != null) {
                    cableStorage.receiveEnergy(1000, false);
                }
            }
        });

        // After 80 ticks the panel must list the bay; the clearance of 3 and the name are then set
        // on the bay's anchor endpoint.
        helper.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    helper.assertTrue(panel.unionDevices().stream()
                            .anyMatch(d -> d.pos().equals(bottomCenter)),
                            "setup: the panel lists the bay (" + where + ")");
                    household.setRequiredLevel(bottom, 3);
                    household.setName(bottom, "Bay " + side.getName());
                    helper.assertTrue(household.requiredLevel(bottom) == 3,
                            "setup: the bay's clearance is set");
                    // Stop feeding the sensor and remove it; the bay itself stays.
                    powered[0] = false;
                    level.setBlock(cablePos, Blocks.AIR.defaultBlockState(), 3);
                })
                .thenIdle(160)
                .thenExecute(() -> {
                    // The anchor is rebuilt from its packed position so it can be compared with
                    // the positions in the panel's device list.
                    BlockPos bottomPos = BlockPos.of(bottom.pos());
                    // The bay must still be listed, but as OFFLINE, now that the sensor connecting
                    // it is gone.
                    helper.assertTrue(panel.unionDevices().stream()
                            .anyMatch(d -> d.pos().equals(bottomPos)
                                    && d.state() == SecurityDevice.DeviceState.OFFLINE),
                            "setup: with its wire mined the bay is out of reach and listed missing ("
                            + where + ")");
                    // The controller's block entity still existing shows the bay was not broken
                    // along with the sensor.
                    helper.assertTrue(level.getBlockEntity(bottomCenter) != null,
                            "setup: the bay is still standing");
                    // Both the clearance of 3 and the name must still be stored for the bay's
                    // endpoint after 160 ticks of it being offline.
                    helper.assertTrue(household.requiredLevel(bottom) == 3
                            && household.hasName(bottom),
                            "SEC-09: a garage bay's settings were pruned when its wire was cut ("
                            + where + ")");
                })
                .thenSucceed();
    }
}
