package com.alsator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.data.ConductorsLensData;
import com.alsator.power.BoreLinks;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Hand tools: Pilot Helmet, Conductor's Lens, Cable Bore, Copper Wire
 * and Hinge, each used the way the game hands a click to it.
 */
class WiringAndToolItemsTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    /** A player that keeps the action-bar messages it is shown. */
    private static final class Listener extends FakePlayer {
        final List<Component> said = new ArrayList<>();

        Listener(String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
        }

        @Override
        public void displayClientMessage(Component message, boolean actionBar) {
            said.add(message);
        }
    }

    @Test
    void pilotHelmetCountsAsGogglesAndLinksAStatsPanel() {
        Listener pilot = new Listener("pilot");
        assertFalse(GogglesItem.isWearingGoggles(pilot));
        ItemStack helmet = ModItems.PILOT_HELMET.asStack();
        pilot.setItemSlot(EquipmentSlot.HEAD, helmet);
        assertTrue(GogglesItem.isWearingGoggles(pilot));

        BlockPos panel = new BlockPos(0, 71, 320);
        level.setBlock(panel, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState(), Block.UPDATE_ALL);
        ItemStack held = ModItems.PILOT_HELMET.asStack();
        pilot.setItemInHand(InteractionHand.MAIN_HAND, held);
        held.getItem().useOn(context(pilot, held, panel, Direction.NORTH));
        PilotHelmetData.LinkedNode link = PilotHelmetItem.getData(held).getStatsDisplayLink();
        assertTrue(link.isLinked());
        assertEquals(panel, link.getTargetPos());
    }

    @Test
    void conductorsLensReadsTheTrainOfAClickedCarriage() {
        Listener conductor = new Listener("conductor");
        ItemStack lens = ModItems.CONDUCTORS_LENS.asStack();
        conductor.setItemInHand(InteractionHand.MAIN_HAND, lens);
        Carriage carriage = new Carriage(true, 5);
        Train train = new Train(UUID.randomUUID(), null, null, new ArrayList<>(List.of(carriage)), new ArrayList<>(), false);
        train.name = Component.literal("Express");
        train.speed = 0.5;
        CarriageContraptionEntity entity = new CarriageContraptionEntity(null, level);
        entity.setCarriage(carriage);

        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(conductor, InteractionHand.MAIN_HAND, entity);
        NeoForge.EVENT_BUS.post(event);
        assertTrue(event.isCanceled());
        ConductorsLensData.Reading reading = ConductorsLensData.read(lens);
        assertEquals("Express", reading.trainName());
        assertEquals(10f, reading.speedMps(), 1e-4);
        assertEquals(1, reading.carriages());

        // A carriage that lost its train overwrites the lens with an empty reading.
        entity.setCarriage(new Carriage(true, 5));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(conductor, InteractionHand.MAIN_HAND, entity));
        assertFalse(ConductorsLensData.read(lens).hasTrain());
    }

    @Test
    void cableBoreLinksTwoCablesThroughAWallAndPullsTheBoreAgain() {
        BlockPos near = new BlockPos(0, 71, 330), far = near.east(3);
        level.setBlock(near, ModBlocks.INDOOR_CABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(far, ModBlocks.INDOOR_CABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlockAndUpdate(near.east(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(near.east(2), Blocks.STONE.defaultBlockState());
        Listener sparky = new Listener("sparky");
        ItemStack bore = ModItems.CABLE_BORE.asStack();
        sparky.setItemInHand(InteractionHand.MAIN_HAND, bore);

        bore.getItem().useOn(context(sparky, bore, near.east(), Direction.WEST));
        assertEquals("Bored through 2 blocks.", sparky.said.getLast().getString());
        assertEquals(1, BoreLinks.hostAt(level, near).bores().size());
        assertEquals(1, BoreLinks.hostAt(level, far).bores().size());

        sparky.setShiftKeyDown(true);
        bore.getItem().useOn(context(sparky, bore, near.east(), Direction.WEST));
        assertTrue(BoreLinks.hostAt(level, near).bores().isEmpty());
        assertTrue(BoreLinks.hostAt(level, far).bores().isEmpty());
    }

    @Test
    void copperWireLinksTwoConnectorsOnTheSecondClickAndSpendsOneWire() {
        BlockPos a = new BlockPos(0, 71, 340), b = a.east(4);
        level.setBlock(a, ModBlocks.POWER_CONNECTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(b, ModBlocks.POWER_CONNECTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        Listener sparky = new Listener("lineman");
        ItemStack wire = ModItems.COPPER_WIRE.asStack(3);
        sparky.setItemInHand(InteractionHand.MAIN_HAND, wire);

        wire.getItem().useOn(context(sparky, wire, a, Direction.UP));
        assertTrue(((PowerConnectorBE) level.getBlockEntity(a)).links().isEmpty());
        assertEquals(3, wire.getCount());
        wire.getItem().useOn(context(sparky, wire, b, Direction.UP));
        assertEquals(List.of(b), ((PowerConnectorBE) level.getBlockEntity(a)).links());
        assertEquals(List.of(a), ((PowerConnectorBE) level.getBlockEntity(b)).links());
        assertEquals(2, wire.getCount());
        assertNull(CopperWireItem.pendingOf(sparky.getUUID()));
    }

    @Test
    void hingeRefusesWithoutThePhysicsBridge() {
        Listener rigger = new Listener("rigger");
        ItemStack hinge = ModItems.HINGE.asStack();
        rigger.setItemInHand(InteractionHand.MAIN_HAND, hinge);
        hinge.getItem().use(level, rigger, InteractionHand.MAIN_HAND);
        assertEquals("message.create_stats.hinge.unavailable",
                ((TranslatableContents) rigger.said.getLast().getContents()).getKey());
    }

    private static UseOnContext context(Listener player, ItemStack stack, BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
        return new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, new BlockHitResult(hit, face, pos, false));
    }
}
