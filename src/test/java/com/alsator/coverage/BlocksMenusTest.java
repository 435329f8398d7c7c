package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.WallPlateBlock;
import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.InductionHeaterBE;
import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.item.InductionCoilItem;
import com.alsator.menu.ArcFurnaceMenu;
import com.alsator.menu.InductionSmelterMenu;
import com.alsator.network.ArcFurnaceActionPacket;
import com.alsator.network.InductionSmelterActionPacket;
import com.alsator.ModConfiguration;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * Blocks and menus with no test of their own: the Arc Furnace and Induction Smelter menus,
 * the Arc Furnace's slag, the Induction Coil in an Induction Heater,
 * the floor plates and guard railing and the wall plates, each placed and worked through the level.
 */
class BlocksMenusTest {
    private static Loader.Report report;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
        player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Smith"),
                ClientInformation.createDefault());
        level.addFreshEntity(player);
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.withDefaultNamespace("bread_from_wheat"),
                new SmeltingRecipe("", CookingBookCategory.FOOD, Ingredient.of(Items.WHEAT), new ItemStack(Items.BREAD), 0.1f, 200)));
    }

    @Test
    void arcFurnaceMenuTakesOnlyChargeShowsTheFurnaceAndFollowsItsControls() {
        BlockPos pos = new BlockPos(500, 70, 500);
        level.setBlock(pos, ModBlocks.ARC_FURNACE.get().defaultBlockState(), Block.UPDATE_ALL);
        ArcFurnaceBE furnace = (ArcFurnaceBE) level.getBlockEntity(pos);
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        ArcFurnaceMenu menu = assertInstanceOf(ArcFurnaceMenu.class, player.containerMenu);
        assertSame(furnace, menu.furnace());
        assertEquals(4 + 36, menu.slots.size());
        assertTrue(menu.stillValid(player));

        // Shift-click from the hotbar: coal is charge and goes in, dirt is refused and stays.
        player.getInventory().setItem(0, new ItemStack(Items.COAL, 5));
        player.getInventory().setItem(1, new ItemStack(Items.STONE, 3));
        menu.quickMoveStack(player, 31);
        assertTrue(player.getInventory().getItem(0).isEmpty());
        assertEquals(5, furnace.item(ArcFurnaceBE.SLOT_A).getCount() + furnace.item(ArcFurnaceBE.SLOT_B).getCount());
        assertTrue(menu.quickMoveStack(player, 32).isEmpty());
        assertEquals(3, player.getInventory().getItem(1).getCount());
        assertFalse(menu.getSlot(2).mayPlace(new ItemStack(Items.COAL)));
        assertFalse(menu.getSlot(3).mayPlace(new ItemStack(ModItems.SLAG.get())));

        // What the screen draws comes from the furnace: stored energy, running and the tap.
        int stored = furnace.energyHandle().receiveEnergy(4000, false);
        assertEquals(stored, menu.reading(ArcFurnaceMenu.DATA_ENERGY));
        assertEquals(stored / 16000f, menu.charge());
        assertFalse(menu.flag(ArcFurnaceMenu.FLAG_RUNNING));
        ArcFurnaceActionPacket.handle(new ArcFurnaceActionPacket(pos, ArcFurnaceActionPacket.ACTION_RUNNING, 1),
                new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
        ArcFurnaceActionPacket.handle(new ArcFurnaceActionPacket(pos, ArcFurnaceActionPacket.ACTION_TAP, 3),
                new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
        assertTrue(menu.flag(ArcFurnaceMenu.FLAG_RUNNING));
        assertEquals(3, menu.tap());

        // The client's menu finds the furnace at the position sent with the open; elsewhere it stays blank.
        ArcFurnaceMenu client = new ArcFurnaceMenu(7, player.getInventory(), posBuf(pos));
        assertSame(furnace, client.furnace());
        ArcFurnaceMenu none = new ArcFurnaceMenu(8, player.getInventory(), posBuf(pos.above(5)));
        assertNull(none.furnace());
        assertFalse(none.stillValid(player));
        assertEquals(1, none.tap());
    }

    @Test
    void arcFurnaceTapsSlagOffAPoorlyGradedBatch() {
        BlockPos pos = new BlockPos(510, 70, 500);
        level.setBlock(pos, ModBlocks.ARC_FURNACE.get().defaultBlockState(), Block.UPDATE_ALL);
        ArcFurnaceBE furnace = (ArcFurnaceBE) level.getBlockEntity(pos);
        assertEquals(2, furnace.offerCharge(new ItemStack(Items.COPPER_INGOT, 2)));
        assertEquals(1, furnace.offerCharge(new ItemStack(Items.COAL, 1)));
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        ArcFurnaceActionPacket.handle(new ArcFurnaceActionPacket(pos, ArcFurnaceActionPacket.ACTION_RUNNING, 1),
                new LocalPayloadContext(player, PacketFlow.SERVERBOUND));

        // Paid for a while, then starved long enough that the batch grades dirty.
        runFurnace(furnace, 10, true);
        runFurnace(furnace, 60, false);
        assertTrue(furnace.arcGrade() < 0.75f, () -> "grade " + furnace.arcGrade());
        for (int t = 0; t < 600 && furnace.item(ArcFurnaceBE.SLOT_OUT).isEmpty(); t++) runFurnace(furnace, 1, true);

        assertEquals(ModItems.REFINED_COPPER.get(), furnace.item(ArcFurnaceBE.SLOT_OUT).getItem());
        assertEquals(ModItems.SLAG.get(), furnace.item(ArcFurnaceBE.SLOT_SLAG).getItem());
        assertEquals(1, furnace.item(ArcFurnaceBE.SLOT_SLAG).getCount());
    }

    @Test
    void inductionSmelterMenuTakesOnlyWhatItCanSmeltAndShowsItsDamper() {
        BlockPos pos = new BlockPos(520, 70, 500);
        level.setBlock(pos, ModBlocks.INDUCTION_SMELTER.get().defaultBlockState(), Block.UPDATE_ALL);
        InductionSmelterBE smelter = (InductionSmelterBE) level.getBlockEntity(pos);
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        InductionSmelterMenu menu = assertInstanceOf(InductionSmelterMenu.class, player.containerMenu);
        assertSame(smelter, menu.smelter());
        assertEquals(2 + 36, menu.slots.size());

        player.getInventory().setItem(0, new ItemStack(Items.WHEAT, 4));
        player.getInventory().setItem(1, new ItemStack(Items.STONE, 2));
        menu.quickMoveStack(player, 29);
        assertTrue(player.getInventory().getItem(0).isEmpty());
        assertEquals(4, smelter.item(InductionSmelterBE.SLOT_IN).getCount());
        assertTrue(menu.quickMoveStack(player, 30).isEmpty());
        assertEquals(2, player.getInventory().getItem(1).getCount());
        assertFalse(menu.getSlot(1).mayPlace(new ItemStack(Items.WHEAT)));

        int stored = smelter.energyHandle().receiveEnergy(2000, false);
        assertEquals(stored, menu.reading(InductionSmelterMenu.DATA_ENERGY));
        InductionSmelterActionPacket.handle(new InductionSmelterActionPacket(pos, InductionSmelterActionPacket.ACTION_DAMPER, 2),
                new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
        assertEquals(2, smelter.damper());
        assertEquals(2, menu.damper());
        assertEquals(1f, menu.heatCap());

        InductionSmelterMenu none = new InductionSmelterMenu(9, player.getInventory(), posBuf(pos.above(5)));
        assertNull(none.smelter());
        assertFalse(none.stillValid(player));
        assertEquals(0, none.damper());
    }

    @Test
    void inductionCoilLetsTheHeaterSuperheatAndWearsOutThere() {
        BlockPos pos = new BlockPos(530, 70, 500);
        level.setBlock(pos, ModBlocks.INDUCTION_HEATER.get().defaultBlockState(), Block.UPDATE_ALL);
        InductionHeaterBE heater = (InductionHeaterBE) level.getBlockEntity(pos);
        ItemStack coils = new ItemStack(ModItems.INDUCTION_COIL.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, coils);
        level.getBlockState(pos).useItemOn(coils, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertTrue(heater.hasCoil());
        assertEquals(1, coils.getCount());

        ModConfiguration.COMMON.inductionCoilLifetimeSeconds.set(10);
        try {
            heater.setSpeed(256);
            for (int t = 0; t < 400 && heat(pos) != BlazeBurnerBlock.HeatLevel.SEETHING; t++) tick(1);
            assertEquals(BlazeBurnerBlock.HeatLevel.SEETHING, heat(pos));
            tick(20);
            assertTrue(heater.getCoilHealthPercent() < 100f && heater.getCoilHealthPercent() > 50f,
                    () -> "coil health " + heater.getCoilHealthPercent());
            // Ten seconds of superheat burn the coil out, and without it the heater falls back.
            for (int t = 0; t < 400 && heater.hasCoil(); t++) tick(1);
            assertFalse(heater.hasCoil());
            tick(1);
            assertEquals(BlazeBurnerBlock.HeatLevel.SMOULDERING, heat(pos));
        } finally {
            ModConfiguration.COMMON.inductionCoilLifetimeSeconds.set(240);
            heater.setSpeed(0);
        }
        ItemStack worn = new ItemStack(ModItems.INDUCTION_COIL.get());
        InductionCoilItem.setWear(worn, 1200);
        assertTrue(worn.getItem().isBarVisible(worn));
        assertEquals(10, worn.getItem().getBarWidth(worn));
        assertFalse(coils.getItem().isBarVisible(coils));
    }

    @Test
    void floorPlatesAreThinAndTheRailingJoinsRailingsAndSolidFaces() {
        BlockPos floor = new BlockPos(540, 69, 500);
        for (int x = -1; x <= 4; x++) for (int z = -1; z <= 1; z++) level.setBlockAndUpdate(floor.offset(x, 0, z), Blocks.STONE.defaultBlockState());
        BlockPos grating = place(ModBlocks.FLOOR_GRATING.get().asItem(), floor, Direction.UP);
        BlockPos trim = place(ModBlocks.HAZARD_TRIM.get().asItem(), floor.east(), Direction.UP);
        assertEquals(2 / 16.0, shape(grating).max(Direction.Axis.Y), 1e-9);
        assertEquals(1.5 / 16.0, shape(trim).max(Direction.Axis.Y), 1e-9);
        assertEquals(1.0, shape(trim).max(Direction.Axis.X), 1e-9);

        BlockPos railPos = floor.offset(3, 1, 0);
        level.setBlockAndUpdate(railPos.east(), Blocks.STONE.defaultBlockState());
        place(ModBlocks.GUARD_RAILING.get().asItem(), floor.offset(3, 0, 0), Direction.UP);
        BlockState rail = level.getBlockState(railPos);
        assertTrue(rail.getValue(CrossCollisionBlock.EAST));
        assertFalse(rail.getValue(CrossCollisionBlock.WEST));
        assertFalse(rail.getValue(CrossCollisionBlock.NORTH));
        // A second railing to the north joins both; taking the stone away drops the east side.
        place(ModBlocks.GUARD_RAILING.get().asItem(), floor.offset(3, 0, -1), Direction.UP);
        assertTrue(level.getBlockState(railPos).getValue(CrossCollisionBlock.NORTH));
        assertTrue(level.getBlockState(railPos.north()).getValue(CrossCollisionBlock.SOUTH));
        level.setBlockAndUpdate(railPos.east(), Blocks.AIR.defaultBlockState());
        assertFalse(level.getBlockState(railPos).getValue(CrossCollisionBlock.EAST));
        assertFalse(level.getBlockState(railPos).getValue(CrossCollisionBlock.WATERLOGGED));
    }

    @Test
    void wallPlatesHangOnTheClickedWallOrFaceThePlayer() {
        BlockPos wall = new BlockPos(560, 70, 500);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(wall.below(), Blocks.STONE.defaultBlockState());
        player.setYRot(0);
        BlockPos box = place(ModBlocks.CONDUIT_JUNCTION_BOX.get().asItem(), wall, Direction.EAST);
        assertEquals(wall.east(), box);
        assertEquals(Direction.EAST, level.getBlockState(box).getValue(WallPlateBlock.FACING));
        // Hung on the west wall it is 6.4 pixels deep, from x 0.
        assertEquals(0.0, shape(box).min(Direction.Axis.X), 1e-9);
        assertEquals(6.4 / 16, shape(box).max(Direction.Axis.X), 1e-9);
        assertEquals(13.5 / 16, shape(box).max(Direction.Axis.Y), 1e-9);

        BlockPos bezel = place(ModBlocks.BLANK_MONITOR_BEZEL.get().asItem(), wall, Direction.UP);
        Direction facing = level.getBlockState(bezel).getValue(WallPlateBlock.FACING);
        assertEquals(player.getDirection().getOpposite(), facing);
        assertEquals(Direction.NORTH, facing);
        // Facing north, the 2-pixel plate lies against the south side.
        assertEquals(14 / 16.0, shape(bezel).min(Direction.Axis.Z), 1e-9);
        assertEquals(1.0, shape(bezel).max(Direction.Axis.Z), 1e-9);
    }

    private static BlockPos place(Item item, BlockPos against, Direction face) {
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Vec3 hit = Vec3.atCenterOf(against).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        item.useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, new BlockHitResult(hit, face, against, false)));
        BlockPos placed = against.relative(face);
        assertSame(((net.minecraft.world.item.BlockItem) item).getBlock(), level.getBlockState(placed).getBlock());
        return placed;
    }

    private static VoxelShape shape(BlockPos pos) {
        return level.getBlockState(pos).getShape(level, pos);
    }

    private static BlazeBurnerBlock.HeatLevel heat(BlockPos pos) {
        return level.getBlockState(pos).getValue(BlazeBurnerBlock.HEAT_LEVEL);
    }

    private static void runFurnace(ArcFurnaceBE furnace, int ticks, boolean paid) {
        for (int i = 0; i < ticks; i++) {
            if (paid) furnace.energyHandle().receiveEnergy(ArcFurnaceBE.drawFor(furnace.tap()), false);
            tick(1);
        }
    }

    private static FriendlyByteBuf posBuf(BlockPos pos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeBlockPos(pos);
        return buf;
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) report.server.tickServer(() -> true);
    }
}
