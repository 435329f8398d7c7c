package com.alsator.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.Annotation;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;
import standin.LocalPayloadContext;

/** Chart annotations on a Stats Display Panel: added, checked and removed through AnnotationActionPacket. */
class PanelAnnotationPacketTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void onlyValidNotesAreAddedAndOnlyTheirAuthorRemovesThem() {
        BlockPos pos = new BlockPos(130, 70, 130);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        Player author = playerNear(pos, "author");
        long now = level.getGameTime();

        send(AnnotationActionPacket.add(pos, now, "  ", 0x00FF00), author);
        send(AnnotationActionPacket.add(pos, now + 1000, "later", 0x00FF00), author);
        // The codec itself refuses an over-long label.
        assertThrows(RuntimeException.class, () -> send(AnnotationActionPacket.add(pos, now, "x".repeat(49), 0x00FF00), author));
        assertEquals(0, panel.getAnnotationManager().size());

        send(AnnotationActionPacket.add(pos, now, "Pump swap", 0x00FF00), author);
        assertEquals(1, panel.getAnnotationManager().size());
        Annotation note = panel.getAnnotationManager().getAll().getFirst();
        assertEquals("Pump swap", note.getLabel());

        send(AnnotationActionPacket.remove(pos, note.getId()), playerNear(pos, "stranger"));
        assertEquals(1, panel.getAnnotationManager().size());
        send(AnnotationActionPacket.remove(pos, note.getId()), author);
        assertEquals(0, panel.getAnnotationManager().size());
    }

    private static Player playerNear(BlockPos pos, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }

    /** Through the packet's own codec, then its handler on the server side. */
    private static void send(AnnotationActionPacket packet, Player player) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        AnnotationActionPacket.STREAM_CODEC.encode(buf, packet);
        AnnotationActionPacket.handle(AnnotationActionPacket.STREAM_CODEC.decode(buf), new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
