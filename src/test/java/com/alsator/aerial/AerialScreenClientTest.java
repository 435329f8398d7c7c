package com.alsator.aerial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;
import com.alsator.vccmk4.client.AerialScreen;
import com.alsator.vccmk4.network.AerialActionPacket;
import com.alsator.vccmk4.network.AerialViewPacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The VCC Mk IV Aerial console's screen on the client: the view the server sends when the console is
 * used opens AerialScreen (through Vcc4ClientBridge and the client hooks), later views refresh the open screen, it
 * draws its pages and keeps itself alive, and closing it tells the server.
 */
@Tag("client")
class AerialScreenClientTest {

    private static Loader.Report report;
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        Minecraft mc = Minecraft.getInstance();
        // These tests play the server's part by hand, so their client talks to a server elsewhere, not the joined one.
        joined = mc.getConnection();
        mc.setConnection(new ClientPacketListener());
        mc.level = new ClientLevel(null);
        mc.player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Pilot"));
    }

    @AfterAll
    static void rejoin() {
        Minecraft.getInstance().setConnection(joined);
    }

    @Test
    void theServersViewOpensTheScreenWhichDrawsRefreshesAndClosesItself() {
        ServerLevel level = report.level;
        BlockPos pos = new BlockPos(60, 70, 800);
        level.setBlockAndUpdate(pos, ModBlocks.VCC_MK4_AERIAL.get().defaultBlockState());
        ServerPlayer pilot = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Pilot"),
                ClientInformation.createDefault());
        pilot.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        report.server.getPlayerList().placeNewPlayer(pilot);

        PacketDistributor.clearSent();
        level.getBlockState(pos).useWithoutItem(level, pilot, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        AerialViewPacket opened = last(AerialViewPacket.class);
        Minecraft mc = Minecraft.getInstance();
        deliver(opened, PacketFlow.CLIENTBOUND);
        AerialScreen screen = assertInstanceOf(AerialScreen.class, mc.screen);
        assertEquals(pos, screen.pos());
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        screen.render(graphics, 40, 40, 0f);

        // A refresh for the same console goes into the open screen rather than a new one.
        deliver(new AerialViewPacket(pos, false, opened.view()), PacketFlow.CLIENTBOUND);
        assertSame(screen, mc.screen);

        PacketDistributor.clearSent();
        for (int i = 0; i < 40; i++) screen.tick();
        assertTrue(actions().stream().anyMatch(a -> a.action() == AerialActionPacket.KEEPALIVE), "keeps its watch alive");
        for (int x = 0; x < screen.width; x += 24) {
            for (int y = 0; y < screen.height; y += 24) {
                screen.mouseClicked(x, y, 0);
                screen.render(graphics, x, y, 0f);
            }
        }
        PacketDistributor.clearSent();
        screen.onClose();
        assertTrue(actions().stream().anyMatch(a -> a.action() == AerialActionPacket.CLOSE));
        // Every action the screen sent is one the server's handler takes.
        deliver(actions().getLast(), PacketFlow.SERVERBOUND, pilot);
    }

    private static <T> T last(Class<T> type) {
        return PacketDistributor.sent().stream().map(PacketDistributor.Sent::payload).filter(type::isInstance).map(type::cast)
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError(PacketDistributor.sent().toString()));
    }

    private static List<AerialActionPacket> actions() {
        return PacketDistributor.sent().stream().map(PacketDistributor.Sent::payload).filter(AerialActionPacket.class::isInstance)
                .map(AerialActionPacket.class::cast).toList();
    }

    private static void deliver(CustomPacketPayload payload, PacketFlow flow) {
        deliver(payload, flow, Minecraft.getInstance().player);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, PacketFlow flow, net.minecraft.world.entity.player.Player to) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(to, flow));
    }
}
