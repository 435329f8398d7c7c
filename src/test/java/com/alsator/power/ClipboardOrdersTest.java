package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.network.FreightManifestClipboardStatePacket;
import com.alsator.network.FreightManifestDeliveryOrderActionPacket;
import com.alsator.network.SaveFreightManifestPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.train.manifest.DeliveryOrderAction;
import com.alsator.train.manifest.DeliveryOrderResetMode;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestSavedData;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.ManifestOperation;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.LocalPayloadContext;

/**
 * The freight manifest clipboard. It is linked to a Create station by a click, placed, and its
 * orders are published to the station's saved manifest (versioned, owner-checked) and then marked off.
 */
class ClipboardOrdersTest {

    private static standin.Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        report = standin.Loader.start(false);
        level = report.level;
    }

    @Test
    void aLinkedClipboardPublishesVersionedOrdersThatCanBeMarkedComplete() {
        // A station on Create's track graph, with its station block in the world.
        BlockPos stationPos = new BlockPos(200, 70, 200);
        GlobalStation quarry = new GlobalStation();
        quarry.setId(UUID.randomUUID());
        quarry.name = "Quarry";
        quarry.blockEntityPos = stationPos;
        quarry.blockEntityDimension = Level.OVERWORLD;
        TrackGraph graph = new TrackGraph();
        graph.addPoint(EdgePointType.STATION, quarry);
        Create.RAILWAYS.trackNetworks.put(graph.id, graph);
        level.setBlockAndUpdate(stationPos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(new StationBlockEntity(null, stationPos, Blocks.STONE.defaultBlockState()) {
            { this.station = quarry; }
        });

        // Click the station with the clipboard, then place the clipboard on a stone block.
        FakePlayer owner = playerNear(stationPos, "owner");
        ItemStack clipboard = new ItemStack(ModBlocks.FREIGHT_MANIFEST_CLIPBOARD.get().asItem());
        use(owner, clipboard, stationPos, Direction.UP);
        BlockPos ground = stationPos.east(2);
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        use(owner, clipboard, ground, Direction.UP);
        BlockPos pos = ground.above();
        FreightManifestClipboardBE be = assertInstanceOf(FreightManifestClipboardBE.class, level.getBlockEntity(pos));
        assertEquals(quarry.getId(), be.getStationLink().getStationId());

        // Publish one daily load order of 64 iron at version 0.
        UUID lineId = UUID.randomUUID();
        FreightManifestLine line = new FreightManifestLine(lineId, ManifestCargoKind.ITEM, ManifestOperation.LOAD,
                DeliveryOrderResetMode.MINECRAFT_DAY, 0, ResourceLocation.parse("minecraft:iron_ingot"), new ItemStack(Items.IRON_INGOT), 64);
        int sent = PacketDistributor.sent().size();
        deliver(new SaveFreightManifestPacket(pos, 0, List.of(line)), owner);
        FreightManifest manifest = FreightManifestSavedData.get(level).getManifest(quarry.getId());
        assertNotNull(manifest, "nothing was published to the station");
        assertEquals(1, manifest.getVersion());
        assertEquals(owner.getUUID(), manifest.getOwnerId());
        assertEquals(64, manifest.getLines().getFirst().getAmount());
        assertInstanceOf(FreightManifestClipboardStatePacket.class, PacketDistributor.sent().get(sent).payload());

        // A stale version, an empty line or a stranger cannot overwrite it.
        FreightManifestLine other = new FreightManifestLine(UUID.randomUUID(), ManifestCargoKind.ITEM, ManifestOperation.UNLOAD,
                DeliveryOrderResetMode.ONCE, 0, ResourceLocation.parse("minecraft:coal"), new ItemStack(Items.COAL), 8);
        deliver(new SaveFreightManifestPacket(pos, 0, List.of(other)), owner);
        deliver(new SaveFreightManifestPacket(pos, 1, List.of(new FreightManifestLine())), owner);
        deliver(new SaveFreightManifestPacket(pos, 1, List.of(other)), playerNear(stationPos, "stranger"));
        manifest = FreightManifestSavedData.get(level).getManifest(quarry.getId());
        assertEquals(1, manifest.getVersion());
        assertEquals(lineId, manifest.getLines().getFirst().getLineId());

        // The owner marks the order complete on the station's board.
        deliver(new FreightManifestDeliveryOrderActionPacket(pos, lineId, DeliveryOrderAction.MARK_COMPLETE), owner);
        assertTrue(FreightManifestSavedData.get(level).getPersistentOrders(quarry.getId()).get(lineId).isComplete(64));
        assertFalse(FreightManifestSavedData.get(level).getPersistentOrders(quarry.getId()).get(lineId).isComplete(65));
    }

    private static FakePlayer playerNear(BlockPos pos, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }

    private static void use(FakePlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false)));
    }

    /** Encodes and decodes with the registered codec, then runs the registered handler. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void deliver(CustomPacketPayload payload, FakePlayer player) {
        PayloadRegistrar.Registration reg = report.payloadRegistrations.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElse(null);
        assertNotNull(reg, "registered " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        StreamCodec codec = reg.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        ((IPayloadHandler) reg.handler()).handle(decoded, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
