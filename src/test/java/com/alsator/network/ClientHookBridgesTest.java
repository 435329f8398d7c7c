package com.alsator.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.LocalPayloadContext;

/**
 * Survey 1, N19: the common-code bridges into client classes. A client-bound stats update, decoded by its registered
 * codec and handled on the client, reaches ClientPacketHandler through StatsClientHooks' reflection and replaces the
 * store of the panel the client level holds.
 */
@Tag("client")
class ClientHookBridgesTest {

    private static standin.Loader.Report report;

    @BeforeAll
    static void startClient() {
        report = standin.Loader.start(true);
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(null);
        mc.player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Viewer"));
    }

    @Test
    void aStatsUpdateReplacesTheClientPanelsStoreThroughTheHookBridge() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(10, 70, 10);
        mc.level.setBlock(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState(), Block.UPDATE_ALL);
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) mc.level.getBlockEntity(pos);
        panel.getStore().addSampleDirect(99f);

        TimeSeriesStore synced = TimeSeriesStore.forPanel();
        synced.setMetricType(MetricType.STRESS_PERCENT);
        for (float f : new float[] { 12f, 40f, 75f }) synced.addSampleDirect(f);
        deliver(new StatsUpdatePacket(pos, synced), mc.player);

        assertEquals(MetricType.STRESS_PERCENT, panel.getStore().getMetricType());
        assertArrayEquals(new float[] { 12f, 40f, 75f }, panel.getStore().getData());
    }

    /** Encodes and decodes with the registered codec, then runs the registered handler on the client side. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void deliver(CustomPacketPayload payload, LocalPlayer player) {
        PayloadRegistrar.Registration reg = report.payloadRegistrations.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElse(null);
        assertNotNull(reg, "registered " + payload.type().id());
        FriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), Minecraft.getInstance().level.registryAccess());
        StreamCodec codec = reg.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        ((IPayloadHandler) reg.handler()).handle(decoded, new LocalPayloadContext(player, PacketFlow.CLIENTBOUND));
    }
}
