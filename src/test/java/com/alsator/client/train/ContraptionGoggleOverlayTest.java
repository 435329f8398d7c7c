package com.alsator.client.train;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.network.TrainChargeSyncPacket;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.ContraptionHandler;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The goggle tooltip for a block carried on a train car, found by the view ray through
 * Create's loaded contraptions, with the train's charge summary delivered through the payload handler.
 */
@Tag("client")
class ContraptionGoggleOverlayTest {

    @BeforeAll
    static void startClient() {
        Loader.start(true);
    }

    @Test
    void gogglesOnACarriedLampShowTheTrainChargeOnceTheSummaryArrivesAndNothingWhenLookingAway() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Viewer"));
        mc.player.setPos(0.5, 64, 0.5);
        mc.player.setItemSlot(EquipmentSlot.HEAD, AllItems.GOGGLES.asStack());

        // A car carrying a headlamp (a low plate, facing up) at its local origin, 3 blocks ahead of the eye
        // (the view looks south, +z) and set so the eye line crosses the lamp's body.
        BlockState lamp = ModBlocks.VEHICLE_LIGHT_WHITE.get().defaultBlockState();
        CarriageContraption contraption = new CarriageContraption(Direction.NORTH) {
            {
                presentBlockEntities.put(BlockPos.ZERO, ModBlocks.VEHICLE_LIGHT_WHITE.get().newBlockEntity(BlockPos.ZERO, lamp));
            }
        };
        contraption.getBlocks().put(BlockPos.ZERO, new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, lamp, null));
        CarriageContraptionEntity car = new CarriageContraptionEntity(null, level);
        car.setContraption(contraption);
        car.trainId = UUID.randomUUID();
        car.setPos(0, mc.player.getEyePosition().y - 0.1, 3);
        ContraptionHandler.addSpawnedContraptionsToCollisionList(car, level);

        assertFalse(render(), "the lamp has no readout of its own, and no charge summary has arrived");
        TrainChargeSyncPacket.handle(new TrainChargeSyncPacket(new TrainChargeSyncPacket.Summary(car.trainId, 4000, 10000,
                200, 0, 40)), new LocalPayloadContext(mc.player, PacketFlow.CLIENTBOUND));
        assertTrue(render(), "the train's charge is shown for the carried lamp");

        mc.player.setYRot(180);
        assertFalse(render(), "looking north, away from the car");
    }

    private static boolean render() {
        Minecraft mc = Minecraft.getInstance();
        return ContraptionGoggleOverlay.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), DeltaTracker.ONE);
    }
}
