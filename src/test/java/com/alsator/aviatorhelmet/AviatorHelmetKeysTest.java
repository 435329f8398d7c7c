package com.alsator.aviatorhelmet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.LocalPayloadContext;
import standin.Loader;

/** The Aviator Helmet's keys as the server receives them: goggles flick with its stroke lock, HUD tone. */
class AviatorHelmetKeysTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @SuppressWarnings("unchecked")
    private static void send(ServerPlayer player, AviatorHelmetPacket packet) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(AviatorHelmetPacket.TYPE)).findFirst().orElseThrow().handler();
        handler.handle(packet, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }

    @Test
    void helmetKeysChangeTheWornHelmet() {
        for (int i = 0; i < 40; i++) {
            report.level.tick(() -> true);
        }
        ServerPlayer aviator = new ServerPlayer(report.server, report.level, new GameProfile(UUID.randomUUID(), "Aviator"),
                ClientInformation.createDefault());
        ItemStack helmet = new ItemStack(ModBlocks.AVIATOR_HELMET.get().asItem());
        aviator.setItemSlot(EquipmentSlot.HEAD, helmet);
        boolean down = AviatorHelmetItem.goggles(helmet).down();
        send(aviator, new AviatorHelmetPacket(AviatorHelmetPacket.FLICK_GOGGLES));
        assertEquals(!down, AviatorHelmetItem.goggles(helmet).down());
        send(aviator, new AviatorHelmetPacket(AviatorHelmetPacket.FLICK_GOGGLES));
        assertEquals(!down, AviatorHelmetItem.goggles(helmet).down(), "a flick inside the stroke lock is ignored");
        int tone = AviatorHelmetItem.goggles(helmet).tone();
        send(aviator, new AviatorHelmetPacket(AviatorHelmetPacket.TONE));
        assertEquals(HudTone.next(tone).ordinal(), AviatorHelmetItem.goggles(helmet).tone());
        assertFalse(AviatorHelmets.worn(aviator).isEmpty());
    }
}
