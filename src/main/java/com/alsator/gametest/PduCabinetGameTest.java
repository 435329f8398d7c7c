/*
 * Game tests that place PDU cabinets through the real block item, then drive clicks, wiring,
 * breaking, FE delivery and persistence through the same calls the game itself uses. Every cabinet
 * comes from place, which confirms the two-block structure with one lower controller block entity
 * before a test touches it. Scheduled lambdas read state only after ticks have passed, so all
 * setup in a test body must finish before the tick numbers they name. Tests that need all four
 * horizontal facings lay cabinets on a grid ten blocks apart, so no two cabinets share blocks or
 * wiring.
 */
package com.alsator.gametest;

import com.alsator.block.MainBreakerBlock;
import com.alsator.block.PduCabinetBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.FeMotorBE;
import com.alsator.blockentity.MainBreakerBE;
import com.alsator.blockentity.PduCabinetBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.pducabinet.CabinetGeometry;
import com.alsator.power.PduMode;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Turning the class-name prefix off makes template = "fe_bench" name the structure directly, so
 * every test here shares one bench structure.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class PduCabinetGameTest {
    private PduCabinetGameTest() {}

    /**
     * A random UUID gives every call its own profile, so each test's clicks and drops come from a
     * player no other test has used.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "cabinet_tester"));
    }

    /**
     * Takes a template-relative position and returns the lower controller, failing the test unless
     * exactly one block entity exists, on the lower half. Stone is set first so the item has a
     * solid block to click: the hit is the top face of that stone, which makes the cabinet land at
     * pos.
     */
    private static PduCabinetBE place(GameTestHelper helper, BlockPos pos, Direction direction, ServerPlayer player) {
        helper.setBlock(pos.below(), Blocks.STONE);
        BlockPos absolute = helper.absolutePos(pos.below());
        // The player is turned to look opposite the wanted facing, and the block is expected to
        // face back toward the player; the facing check below fails if that relation ever changes.
        player.setYRot(direction.getOpposite().toYRot());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.PDU_CABINET.asItem()));
        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(absolute).add(0, 0.5, 0), Direction.UP, absolute, false));
        // Placing through BlockItem.place runs the block's own placement logic, including creating
        // the upper half, rather than setting states by hand.
        check(helper, ((BlockItem) ModBlocks.PDU_CABINET.asItem()).place(new BlockPlaceContext(use)).consumesAction(),
                "cabinet did not place with its real block item");
        BlockPos controller = helper.absolutePos(pos);
        check(helper, helper.getLevel().getBlockState(controller).getValue(PduCabinetBlock.FACING) == direction,
                "wrong placement facing");
        check(helper, helper.getLevel().getBlockEntity(controller) instanceof PduCabinetBE,
                "lower controller missing");
        check(helper, helper.getLevel().getBlockState(controller.above()).is(ModBlocks.PDU_CABINET.get()),
                "upper half missing");
        check(helper, helper.getLevel().getBlockState(controller.above()).getValue(PduCabinetBlock.HALF)
                == DoubleBlockHalf.UPPER, "upper half wrong");
        check(helper, helper.getLevel().getBlockEntity(controller.above()) == null,
                "upper half created a second controller");
        // helper.fail throws, so reaching this cast means the instanceof check already passed.
        return (PduCabinetBE) helper.getLevel().getBlockEntity(controller);
    }

    /**
     * An open cabinet must reuse its voxel shape instead of rebuilding it on
     * every shape query.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 80)
    public static void openDoorQueriesReuseTheirShape(GameTestHelper helper) {
        PduCabinetBE cabinet = place(helper, new BlockPos(4, 1, 4), Direction.NORTH, player(helper));
        cabinet.toggleDoor();
        // Shapes are queried at tick 28, after the toggled door has had ticks to move, rather than
        // on the tick of the toggle.
        helper.runAtTickTime(28L, () -> {
            BlockState state = cabinet.getBlockState();
            BlockPos pos = cabinet.getBlockPos();
            // The elapsed time is only logged; pass or fail depends on reference identity alone.
            long start = System.nanoTime();
            VoxelShape first = state.getShape(helper.getLevel(), pos);
            boolean cached = true;
            for (int i = 0; i < 64; i++) {
                // == compares references, so a single freshly built but equal shape among the 64
                // repeat queries is enough to clear cached.
                cached &= first == state.getShape(helper.getLevel(), pos);
            }
            System.out.println("[CABINET-SHAPE] 65 open queries: "
                    + (System.nanoTime() - start) / 1_000_000.0 + "ms; reused=" + cached);
            check(helper, cached, "open cabinet rebuilds its voxel union on every query");
            helper.succeed();
        });
    }

    /**
     * In every placement direction a front click goes through the same item
     * interaction the game uses for a hand click, and wire, cable and an
     * unrelated held block all open the door without being spent.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 80)
    public static void heldItemFrontClickOpensTheDoor(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // origin selects the grid cell: origin % 2 picks the x column and origin / 2 the z row, so
        // 0..3 give (4,1,4), (14,1,4), (4,1,14) and (14,1,14).
        int origin = 0;
        for (Direction direction : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            PduCabinetBE cabinet = place(helper,
                    new BlockPos(4 + (origin % 2) * 10, 1, 4 + (origin / 2) * 10), direction, player);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.COPPER_WIRE.get(), 8));
            // The point is in cabinet-local units and rotated into world space by the facing's
            // turn; y = 1.15625 is above 1.0, so the click lands on the upper block, on its front
            // face.
            double[] point = CabinetGeometry.toWorld(PduCabinetBlock.turn(direction),
                    0.5, 1.15625, 0.178125);
            BlockPos upper = cabinet.getBlockPos().above();
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atLowerCornerOf(cabinet.getBlockPos()).add(point[0], point[1], point[2]),
                    direction, upper, false);
            BlockState upperState = helper.getLevel().getBlockState(upper);

            // Mirrors the game's order: the held-item interaction runs first, and only a
            // PASS_TO_DEFAULT_BLOCK_INTERACTION result falls through to the empty-hand
            // interaction.
            ItemInteractionResult first = upperState.useItemOn(player.getMainHandItem(),
                    helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
            if (first == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                upperState.useWithoutItem(helper.getLevel(), player, hit);
            }
            check(helper, cabinet.doorOpen(),
                    "held-item front click did not open the door facing " + direction);
            // An unchanged count of 8 shows the door click did not also place or spend the held
            // wire.
            check(helper, player.getMainHandItem().getCount() == 8,
                    "door click spent wire");
            // Closing the door again means the next item's check passes only if that item's click
            // opened it.
            cabinet.toggleDoor();

            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModBlocks.SURFACE_CABLE.asItem(), 8));
            // No useWithoutItem fallback here, so for cable and stone useItemOn must open the door
            // by itself.
            upperState.useItemOn(player.getMainHandItem(), helper.getLevel(), player,
                    InteractionHand.MAIN_HAND, hit);
            check(helper, cabinet.doorOpen(),
                    "front click with CableItem did not open facing " + direction);
            check(helper, player.getMainHandItem().getCount() == 8,
                    "front click spent cable");
            cabinet.toggleDoor();

            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(Blocks.STONE.asItem(), 8));
            upperState.useItemOn(player.getMainHandItem(), helper.getLevel(), player,
                    InteractionHand.MAIN_HAND, hit);
            check(helper, cabinet.doorOpen(),
                    "ordinary held block did not open facing " + direction);
            // Advancing origin moves the next facing's cabinet to a fresh grid cell.
            origin++;
        }
        helper.succeed();
    }

    /**
     * With the door open, the revealed upper screen, the swung latch and the
     * rear stud each keep their own click handling while wire is held.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 80)
    public static void revealedScreenAndSwungLatchKeepTheirOwnClicks(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        List<PduCabinetBE> cabinets = new ArrayList<>();
        int origin = 0;
        for (Direction facing : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            PduCabinetBE cabinet = place(helper,
                    new BlockPos(4 + (origin % 2) * 10, 1, 4 + (origin / 2) * 10), facing, player);
            // All four doors open before the wait, so every cabinet has the same 28 ticks to swing
            // clear before any click is tested.
            cabinet.toggleDoor();
            cabinets.add(cabinet);
            origin++;
        }
        helper.runAtTickTime(28L, () -> {
            for (PduCabinetBE cabinet : cabinets) {
                Direction facing = cabinet.getBlockState().getValue(PduCabinetBlock.FACING);
                int turn = PduCabinetBlock.turn(facing);
                BlockPos controller = cabinet.getBlockPos();
                player.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(ModItems.COPPER_WIRE.get(), 8));
                // Local z -1 and 1 put the ray's ends in front of and behind the cabinet at height
                // 1.125, so it crosses the open doorway into the upper block.
                double[] front = CabinetGeometry.toWorld(turn, 0.5, 1.125, -1.0);
                double[] back = CabinetGeometry.toWorld(turn, 0.5, 1.125, 1.0);
                // OUTLINE clipping uses outline shapes, so the first block hit shows whether the
                // open door's shape still covers the screen.
                BlockHitResult hit = helper.getLevel().clip(new ClipContext(
                        Vec3.atLowerCornerOf(controller).add(front[0], front[1], front[2]),
                        Vec3.atLowerCornerOf(controller).add(back[0], back[1], back[2]),
                        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                check(helper, hit.getBlockPos().equals(controller.above()),
                        "open door blocks the upper screen ray facing " + facing);
                // The click goes to whichever block the ray hit, as a real player's click would,
                // and the door must stay open afterwards.
                helper.getLevel().getBlockState(hit.getBlockPos()).useItemOn(player.getMainHandItem(),
                        helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
                check(helper, cabinet.doorOpen(),
                        "revealed screen click closed the door facing " + facing);

                // doorPoint carries a point given on the closed door to its position with the door
                // swung to 105 degrees, the same angle the open pose reaches in the power test; y
                // = 0.71875 keeps the latch tip on the lower block.
                double[] tipInCrest = CabinetGeometry.doorPoint(
                        new double[] { 0.796875, 0.71875, 0.1125 }, 105.0);
                double[] point = CabinetGeometry.toWorld(turn, tipInCrest[0], tipInCrest[1], tipInCrest[2]);
                BlockHitResult latch = new BlockHitResult(
                        Vec3.atLowerCornerOf(controller).add(point[0], point[1], point[2]),
                        facing.getOpposite(), controller, false);
                cabinet.getBlockState().useItemOn(player.getMainHandItem(), helper.getLevel(), player,
                        InteractionHand.MAIN_HAND, latch);
                // Clicking the swung latch with wire in hand must still reach the latch and close
                // the door.
                check(helper, !cabinet.doorOpen(),
                        "held wire swallowed the swung latch click facing " + facing);
                check(helper, player.getMainHandItem().getCount() == 8,
                        "screen/latch clicks spent wire");

                // Stud 0 sits on the upper half; a SKIP_DEFAULT_BLOCK_INTERACTION result skips the
                // empty-hand block interaction and hands the click on to the wire item's own
                // useOn.
                double[] rearStud = CabinetGeometry.stud(0, turn);
                BlockHitResult stud = new BlockHitResult(
                        Vec3.atLowerCornerOf(controller).add(rearStud[0], rearStud[1], rearStud[2]),
                        facing.getOpposite(), controller.above(), false);
                check(helper,
                        helper.getLevel().getBlockState(controller.above()).useItemOn(
                                player.getMainHandItem(), helper.getLevel(), player,
                                InteractionHand.MAIN_HAND, stud) == ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION,
                        "rear stud no longer yields to Copper Wire facing " + facing);
            }
            helper.succeed();
        });
    }

    /**
     * Native item clicks attach a wire to a port on either half in all four
     * facings. Breaking either half must release that wire and return one
     * cabinet item per cabinet and one wire item per span.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 100)
    public static void bothHalvesWireAndBreakOnceInEveryFacing(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        List<PduCabinetBE> cabinets = new ArrayList<>();
        List<PowerConnectorBE> terminals = new ArrayList<>();
        int origin = 0;
        for (Direction facing : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
            // The same grid as the other tests; the terminal sits three blocks east and one up,
            // inside its cabinet's cell.
            BlockPos at = new BlockPos(4 + (origin % 2) * 10, 1, 4 + (origin / 2) * 10);
            PduCabinetBE cabinet = place(helper, at, facing, player);
            cabinets.add(cabinet);
            BlockPos terminalPos = at.offset(3, 1, 0);
            helper.setBlock(terminalPos.below(), Blocks.STONE);
            helper.setBlock(terminalPos,
                    ModBlocks.POWER_CONNECTOR.get().defaultBlockState()
                            .setValue(PowerConnectorBlock.FACING, Direction.UP));
            PowerConnectorBE terminal = (PowerConnectorBE) helper.getBlockEntity(terminalPos);
            terminals.add(terminal);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.COPPER_WIRE.get(), 16));

            // Even cells (NORTH, SOUTH) use stud 0 and odd cells (EAST, WEST) use stud 7, so both
            // numbered ends are wired.
            int number = origin % 2 == 0 ? 0 : 7;
            double[] stud = CabinetGeometry.stud(number, PduCabinetBlock.turn(facing));
            // Studs numbered below 4 belong to the upper block and the rest to the lower one, so
            // stud 0 is clicked on the upper half and stud 7 on the lower, covering both halves as
            // hit targets.
            BlockPos supportState = number < 4 ? cabinet.getBlockPos().above() : cabinet.getBlockPos();
            // Two useOn calls make one span: the first picks the cabinet stud and the second the
            // terminal's top face, completing the link.
            Vec3 cabinetClick = Vec3.atLowerCornerOf(cabinet.getBlockPos())
                    .add(stud[0], stud[1], stud[2]);
            ModItems.COPPER_WIRE.get().useOn(new UseOnContext(player,
                    InteractionHand.MAIN_HAND, new BlockHitResult(cabinetClick,
                            facing.getOpposite(), supportState, false)));
            ModItems.COPPER_WIRE.get().useOn(new UseOnContext(player,
                    InteractionHand.MAIN_HAND, new BlockHitResult(
                            Vec3.atCenterOf(terminal.getBlockPos()).add(0, 0.5, 0),
                            Direction.UP, terminal.getBlockPos(), false)));
            check(helper, cabinet.studLinkCount(number) == 1,
                    "native wire click did not attach to numbered port " + number);
            // Whichever half was clicked, the connector must record only the lower controller
            // position.
            check(helper, terminal.links().contains(cabinet.getBlockPos()),
                    "connector did not record the lower controller");
            check(helper, !terminal.links().contains(cabinet.getBlockPos().above()),
                    "upper position leaked into wiring");
            // 16 minus one span leaves 15, so the two clicks together spend one wire.
            check(helper, player.getMainHandItem().getCount() == 15,
                    "one span did not spend exactly one wire");
            // Only the lower controller may answer the FE capability; a non-null store on the
            // upper half would let feeds bypass it.
            check(helper, helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                    cabinet.getBlockPos().above(), Direction.UP) == null,
                    "structural upper half exposes a second FE store");
            origin++;
        }

        // Breaking waits until tick 30, after all spans are settled.
        helper.runAtTickTime(30L, () -> {
            for (int i = 0; i < cabinets.size(); i++) {
                BlockPos controller = cabinets.get(i).getBlockPos();
                // Even indices break the upper half and odd ones the lower, so each facing also
                // tests breaking from the half its wire was attached to or the other.
                BlockPos brokenHalf = i % 2 == 0 ? controller.above() : controller;
                // Passing true drops items, which the count below relies on.
                helper.getLevel().destroyBlock(brokenHalf, true, player);
                check(helper, helper.getLevel().getBlockState(controller).isAir()
                        && helper.getLevel().getBlockState(controller.above()).isAir(),
                        "orphaned half after breaking");
                // Breaking must also clear the far end, leaving each terminal with no links.
                check(helper, terminals.get(i).links().isEmpty(),
                        "remote terminal retained a dead cabinet wire");
            }
            // The box from (0,0,0) to (24,6,24) covers all four grid cells and their terminals, so
            // every dropped item is counted.
            AABB area = new AABB(Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(0, 0, 0))),
                    Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(24, 6, 24))));
            List<ItemEntity> items = helper.getLevel().getEntitiesOfClass(ItemEntity.class, area);
            int cabinetItems = items.stream()
                    .filter(item -> item.getItem().is(ModBlocks.PDU_CABINET.asItem()))
                    .mapToInt(item -> item.getItem().getCount()).sum();
            int wire = items.stream()
                    .filter(item -> item.getItem().is(ModItems.COPPER_WIRE.get()))
                    .mapToInt(item -> item.getItem().getCount()).sum();
            // Four cabinet items means one per two-block cabinet, not one per half; four wires
            // means one per span, with the 15 left in hand never dropped.
            check(helper, cabinetItems == 4,
                    "four cabinets returned " + cabinetItems + " cabinet items");
            check(helper, wire == 4, "four spans returned " + wire + " wire items");
            helper.succeed();
        });
    }

    /**
     * A linked motor receives real FE fed through both side bosses, the rear
     * BUS is output only, an open breaker delivers nothing, and save/load and
     * the update packet keep the controls and the wire.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 240)
    public static void realPowerReadoutsBreakersAndSavedControls(GameTestHelper helper) {
        PduCabinetBE cabinet = place(helper, new BlockPos(4, 1, 4), Direction.NORTH, player(helper));
        // The motor sits five blocks east, outside the cabinet and its side supplies.
        BlockPos motorPos = new BlockPos(9, 1, 4);
        helper.setBlock(motorPos, ModBlocks.FE_MOTOR_MK1.get().defaultBlockState());
        FeMotorBE motor = (FeMotorBE) helper.getBlockEntity(motorPos);
        // linkStud wires stud 0 to the motor directly with the HV tier, skipping the item clicks
        // tested elsewhere.
        cabinet.linkStud(0, motor, WireTier.HV);
        cabinet.setMode(PduMode.AUTO);
        BlockPos controller = cabinet.getBlockPos();
        // The cabinet faces NORTH, so WEST and EAST are its side bosses, SOUTH its rear BUS and
        // NORTH its front.
        IEnergyStorage west = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                controller, Direction.WEST);
        IEnergyStorage east = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                controller, Direction.EAST);
        IEnergyStorage rear = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                controller, Direction.SOUTH);
        // west != east requires each boss to return its own storage object, so the two inputs can
        // be metered apart.
        check(helper, west != null && east != null && west != east,
                "side bosses do not have independent inherited input views");
        check(helper, rear != null && rear.canExtract() && !rear.canReceive(),
                "rear BUS is not output only");
        check(helper, helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                controller, Direction.NORTH) == null, "front accepts an FE feed");

        // Each side gets an industrial connector right beside the cabinet at (3,1,4) or (5,1,4),
        // fed by its own powered creative breaker on stud 0, so the two bosses have independent
        // sources.
        for (Direction side : new Direction[] { Direction.WEST, Direction.EAST }) {
            BlockPos supplyPos = new BlockPos(4, 1, 4).relative(side);
            helper.setBlock(supplyPos, ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get().defaultBlockState()
                    .setValue(PowerConnectorBlock.FACING, side));
            BlockPos breakerPos = new BlockPos(side == Direction.WEST ? 2 : 7, 1, 8);
            helper.setBlock(breakerPos, ModBlocks.CREATIVE_MAIN_BREAKER.get().defaultBlockState()
                    .setValue(MainBreakerBlock.FACING, Direction.NORTH)
                    .setValue(MainBreakerBlock.POWERED, true));
            ((MainBreakerBE) helper.getBlockEntity(breakerPos)).linkStud(0,
                    (PowerConnectorBE) helper.getBlockEntity(supplyPos), WireTier.HV);
        }

        // One-element arrays let the tick lambda update values that the later lambdas read.
        long[] async = {0};
        int[] aFlow = {0};
        int[] bFlow = {0};
        helper.onEachTick(() -> {
            // The motor dial is set on tick 2, after the motor's behaviours exist, and the dial
            // must be present for the load to draw FE.
            if (helper.getTick() == 2L) {
                ScrollValueBehaviour dial = motor.getBehaviour(ScrollValueBehaviour.TYPE);
                check(helper, dial != null, "motor dial unavailable");
                dial.setValue(64);
            }
            // Maxima over ticks 1 to 99 record any tick with flow, so the checks do not depend on
            // which tick the readout is sampled.
            if (helper.getTick() > 0 && helper.getTick() < 100) {
                async[0] = Math.max(async[0], cabinet.readout().ports().get(0).delivered());
                aFlow[0] = Math.max(aFlow[0], cabinet.readout().inputA());
                bFlow[0] = Math.max(bFlow[0], cabinet.readout().inputB());
            }
        });
        // At tick 100 the flow checks run, then breaker leg 0 is opened and the door toggled, so
        // the next step sees both changes.
        helper.runAtTickTime(100L, () -> {
            check(helper, async[0] > 0 && motor.energyHandle().getEnergyStored() > 0,
                    "inherited PDU did not deliver real FE to the motor");
            check(helper, aFlow[0] > 0 && bFlow[0] > 0,
                    "completed-tick input metering omitted a boss");
            check(helper, !cabinet.isLegTripped(0), "normal cabinet load tripped its breaker");
            cabinet.setLegClosed(0, false);
            cabinet.toggleDoor();
        });
        // Thirty ticks later the opened leg must report zero delivery and OPEN, and with partial
        // tick 0 the door must read its full 105 degrees.
        helper.runAtTickTime(130L, () -> {
            check(helper, cabinet.readout().ports().get(0).delivered() == 0,
                    "open breaker still reports real output");
            check(helper, cabinet.readout().ports().get(0).state().equals("OPEN"),
                    "open breaker has wrong screen state");
            check(helper, Math.abs(cabinet.doorAngle(0f) - 105.0) < 0.001,
                    "door did not reach its open pose");

            // saveWithFullMetadata includes the block entity id, which loadStatic needs to rebuild
            // the right type.
            CompoundTag saved = cabinet.saveWithFullMetadata(helper.getLevel().registryAccess());
            BlockEntity restoredEntity = BlockEntity.loadStatic(controller, cabinet.getBlockState(),
                    saved, helper.getLevel().registryAccess());
            check(helper, restoredEntity instanceof PduCabinetBE, "saved cabinet restored as another BE type");
            PduCabinetBE restored = (PduCabinetBE) restoredEntity;
            check(helper, restored.mode() == PduMode.AUTO && !restored.isLegClosed(0) && restored.doorOpen(),
                    "saved control settings were lost");
            check(helper, restored.studLinkCount(0) == 1, "saved cabinet lost its numbered wire");
            // A fresh block entity fed only the update tag stands for the client copy; the readout
            // must match the server's exactly.
            PduCabinetBE client = ModBlockEntities.PDU_CABINET.create(controller, cabinet.getBlockState());
            client.setLevel(helper.getLevel());
            client.handleUpdateTag(cabinet.getUpdateTag(helper.getLevel().registryAccess()),
                    helper.getLevel().registryAccess());
            check(helper, client.readout().equals(cabinet.readout()),
                    "live instrument packet did not preserve all port values");
            check(helper, client.doorOpen() && !client.isLegClosed(0),
                    "door and breaker packet states differ");
            // The door closes here; at tick 160 its angle must be back to zero.
            cabinet.toggleDoor();
        });
        helper.runAtTickTime(160L, () -> {
            check(helper, Math.abs(cabinet.doorAngle(0f)) < 0.001, "door did not close");
            // After switching to MANUAL, port 0's requested value must be zero at tick 170 rather
            // than a request left from AUTO.
            cabinet.setMode(PduMode.MANUAL);
        });
        helper.runAtTickTime(170L, () -> {
            check(helper, cabinet.readout().mode().equals("MANUAL")
                    && cabinet.readout().ports().get(0).requested() == 0,
                    "Manual screen reused cached Auto requests");
            System.out.println("[CABINET-GT] real delivery=" + async[0]
                    + " FE/t, input A=" + aFlow[0] + ", B=" + bFlow[0]
                    + "; breaker, save and packet checks passed");
            helper.succeed();
        });
    }

    /**
     * helper.fail throws, so the first false condition ends the test and later steps never run on
     * a broken setup.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
