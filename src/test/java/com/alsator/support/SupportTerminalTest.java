package com.alsator.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.alsator.client.ModKeyMappings;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import io.netty.buffer.Unpooled;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.LocalPayloadContext;
import standin.Loader;

/** The support terminal once the mod has started (as a client, where its key lives, with the server it runs). */
@Tag("client")
class SupportTerminalTest {
    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(true);
    }

    @Test
    void terminalKeyOpensOnlyForTheTierTheServerGrants() {
        ServerPlayer onServer = join("Guest");
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(mc, new ClientLevel(null), null, onServer.getGameProfile());
        ModKeyMappings.OPEN_SUPPORT_TERMINAL.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F9));

        // No grant: the server answers neither hello nor request, and the key opens nothing.
        PacketDistributor.clearSent();
        SupportHelloPacket.handle(new SupportHelloPacket(), server(onServer));
        SupportRequestPacket.handle(new SupportRequestPacket(SupportRequestPacket.SECTION_FULL), server(onServer));
        assertTrue(toPlayer(onServer).isEmpty(), () -> "answered without a grant: " + toPlayer(onServer));
        assertEquals(SupportPolicy.Decision.NONE, SupportSessions.access(onServer));
        assertNull(pressTerminalKey());

        // A tier-1 grant: the server sends the policy's decision, the client mirrors it, the key opens.
        SupportSessions.grant(onServer, SupportPolicy.Level.TIER1, 5, "owner");
        SupportPolicy.Decision expected = SupportPolicy.decide(
                new SupportPolicy.Facts(false, false, false, false, SupportPolicy.Level.TIER1));
        assertEquals(expected, SupportSessions.access(onServer));
        deliverLastStatus(onServer);
        assertEquals(expected.level(), SupportClientState.level());
        assertEquals(expected.basis(), SupportClientState.basis());
        assertEquals(expected.tier2Note(), SupportClientState.tier2Note());
        assertTrue(SupportClientState.grantSecondsLeft() > 240 && SupportClientState.grantSecondsLeft() <= 300);
        assertInstanceOf(SupportTerminalScreen.class, pressTerminalKey());
        assertTrue(PacketDistributor.sent().stream().anyMatch(s -> s.payload() instanceof SupportHelloPacket));

        // The hello of a granted player gets its status, but no key challenge: nobody is the creator here.
        PacketDistributor.clearSent();
        SupportHelloPacket.handle(new SupportHelloPacket(), server(onServer));
        assertTrue(toPlayer(onServer).stream().anyMatch(p -> p instanceof SupportStatusPacket));
        assertTrue(toPlayer(onServer).stream().noneMatch(p -> p instanceof SupportChallengePacket));

        // Revoking sends NONE, and the open terminal closes itself.
        assertTrue(SupportSessions.revoke(onServer, "owner"));
        deliverLastStatus(onServer);
        assertEquals(SupportPolicy.Level.NONE, SupportClientState.level());
        assertNull(mc.screen);
    }

    @Test
    void proofSignedWithAnyKeyButTheCreatorsIsRefused() throws Exception {
        ServerPlayer onServer = join("Signer");
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] nonce = new byte[SupportKeyProof.NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);
        byte[] serverKey = "server login key".getBytes();
        byte[] signature = SupportKeyProof.sign(other.getPrivate(), onServer.getUUID(), nonce, serverKey);

        // The signature is sound for its own key, and refused against the bundled creator key.
        assertTrue(SupportKeyProof.verify(other.getPublic(), onServer.getUUID(), nonce, serverKey, signature));
        assertFalse(SupportKeyProof.verify(SupportKeyProof.creatorPublicKey(), onServer.getUUID(), nonce, serverKey, signature));

        // Sent to the server, as packet or straight to the session, it verifies nothing.
        SupportProofPacket.handle(new SupportProofPacket(signature), server(onServer));
        SupportSessions.acceptProof(onServer, signature);
        assertEquals(SupportPolicy.Decision.NONE, SupportSessions.access(onServer));
    }

    private static ServerPlayer join(String name) {
        return new ServerPlayer(report.server, report.level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
    }

    private static LocalPayloadContext server(ServerPlayer player) {
        return new LocalPayloadContext(player, PacketFlow.SERVERBOUND);
    }

    private static List<CustomPacketPayload> toPlayer(ServerPlayer player) {
        return PacketDistributor.sent().stream().filter(s -> s.target().equals("player " + player.getUUID()))
                .map(PacketDistributor.Sent::payload).toList();
    }

    /** Carries the last status sent to the player over the wire codec to the client's handler. */
    private static void deliverLastStatus(ServerPlayer player) {
        SupportStatusPacket sent = (SupportStatusPacket) toPlayer(player).stream()
                .filter(p -> p instanceof SupportStatusPacket).reduce((a, b) -> b).orElseThrow();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SupportStatusPacket.STREAM_CODEC.encode(buf, sent);
        SupportStatusPacket.handle(SupportStatusPacket.STREAM_CODEC.decode(buf),
                new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
    }

    private static Object pressTerminalKey() {
        Minecraft.getInstance().setScreen(null);
        KeyMapping.click(ModKeyMappings.OPEN_SUPPORT_TERMINAL.getKey());
        Minecraft.getInstance().tick();
        return Minecraft.getInstance().screen;
    }
}
