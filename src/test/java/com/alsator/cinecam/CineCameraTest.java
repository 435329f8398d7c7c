package com.alsator.cinecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.net.CineControlPacket;
import com.alsator.cinecam.net.CinePhotoPacket;
import com.alsator.display.CineCameraDisplaySource;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The Cine Camera beyond its film clock: a still taken in photo mode arrives as map tiles
 * (CinePhotoPacket, which the client's CinePhotoTaker sends) and is printed onto locked filled maps paid for with
 * empty ones; and the camera as a Display Link source.
 */
class CineCameraTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void aPhotoInPhotoModeIsPrintedOntoTheOperatorsEmptyMaps() {
        BlockPos pos = camera();
        CineCameraBE camera = (CineCameraBE) level.getBlockEntity(pos);
        ServerPlayer operator = operator(pos, 2);

        send(operator, new CinePhotoPacket(pos, 1, 0, 1, new byte[128 * 128]));
        assertEquals(0, count(operator, Items.FILLED_MAP), "not in photo mode yet");

        send(operator, new CineControlPacket(pos, CineControlPacket.MODE, CineMode.PHOTO.ordinal(), 0, 0, new UUID(0, 0)));
        assertSame(CineMode.PHOTO, camera.cineMode());
        send(operator, new CinePhotoPacket(pos, 2, 1, 2, new byte[128 * 128]));
        assertEquals(0, count(operator, Items.FILLED_MAP), "a print only opens on its first tile");

        send(operator, new CinePhotoPacket(pos, 3, 0, 1, new byte[128 * 128]));
        assertEquals(1, count(operator, Items.FILLED_MAP));
        assertEquals(1, count(operator, Items.MAP), "one empty map paid");

        send(operator, new CinePhotoPacket(pos, 4, 0, 1, new byte[128 * 128]));
        assertEquals(1, count(operator, Items.FILLED_MAP), "inside the cooldown");
        for (int i = 0; i < 25; i++) level.tick(() -> true);
        send(operator, new CinePhotoPacket(pos, 5, 0, 2, new byte[128 * 128]));
        assertEquals(1, count(operator, Items.FILLED_MAP), "four maps are needed for a 2x2 print and only one is left");
    }

    @Test
    void theCameraIsADisplaySource() {
        BlockPos pos = camera();
        List<DisplaySource> sources = DisplaySource.getAll(level, pos);
        DisplaySource source = sources.stream().filter(CineCameraDisplaySource.class::isInstance).findFirst()
                .orElseThrow(() -> new AssertionError(sources.toString()));
        List<MutableComponent> lines = source.provideText(link(pos), new DisplayTargetStats(4, 30, null));
        assertFalse(lines.isEmpty());
        assertFalse(lines.getFirst().getString().isBlank(), lines.toString());
        BlockPos stone = pos.offset(0, 0, 4);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertSame(DisplaySource.EMPTY, source.provideText(link(stone), new DisplayTargetStats(4, 30, null)));
    }

    /** A powered tripod: lower half with the block entity, upper half above. */
    private static BlockPos camera() {
        BlockPos pos = new BlockPos(column++ * 10, 70, 400);
        level.setBlockAndUpdate(pos, ModBlocks.CINE_CAMERA.get().defaultBlockState());
        level.setBlockAndUpdate(pos.above(), ModBlocks.CINE_CAMERA.get().defaultBlockState().setValue(CineCameraBlock.HALF, DoubleBlockHalf.UPPER));
        CineCameraBE camera = (CineCameraBE) level.getBlockEntity(pos);
        for (int i = 0; i < 3; i++) {
            camera.feConsumer().receiveEnergy(100_000, false);
            level.tick(() -> true);
        }
        assertTrue(camera.runs(), "powered");
        return pos;
    }

    private static ServerPlayer operator(BlockPos camera, int emptyMaps) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Operator"),
                ClientInformation.createDefault());
        player.setPos(camera.getX() + 1.5, camera.getY(), camera.getZ() + 0.5);
        report.server.getPlayerList().placeNewPlayer(player);
        player.getInventory().add(new ItemStack(Items.MAP, emptyMaps));
        return player;
    }

    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int s = 0; s < player.getInventory().getContainerSize(); s++) {
            ItemStack stack = player.getInventory().getItem(s);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    @SuppressWarnings("unchecked")
    private static void send(ServerPlayer player, CustomPacketPayload packet) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(packet.type())).findFirst().orElseThrow().handler();
        handler.handle(packet, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }

    private static DisplayLinkContext link(BlockPos source) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        return new DisplayLinkContext(level, link);
    }
}
