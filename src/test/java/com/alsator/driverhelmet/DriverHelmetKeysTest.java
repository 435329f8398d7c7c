package com.alsator.driverhelmet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** The Driver Helmet's keys as the server receives them: visor flick with its stroke lock, night vision, theme. */
class DriverHelmetKeysTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @SuppressWarnings("unchecked")
    private static void send(ServerPlayer player, DriverHelmetPacket packet) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(DriverHelmetPacket.TYPE)).findFirst().orElseThrow().handler();
        handler.handle(packet, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }

    @Test
    void helmetKeysChangeTheWornHelmet() {
        for (int i = 0; i < 10; i++) {
            report.level.tick(() -> true);
        }
        ServerPlayer driver = new ServerPlayer(report.server, report.level, new GameProfile(UUID.randomUUID(), "Driver"),
                ClientInformation.createDefault());
        ItemStack helmet = new ItemStack(ModBlocks.DRIVER_HELMET.get().asItem());
        driver.setItemSlot(EquipmentSlot.HEAD, helmet);
        assertEquals(helmet, DriverHelmets.worn(driver));

        send(driver, new DriverHelmetPacket(DriverHelmetPacket.NIGHT_VISION));
        assertTrue(DriverHelmetItem.visor(helmet).nightVision(), "accepted while the visor is down");
        send(driver, new DriverHelmetPacket(DriverHelmetPacket.FLICK_VISOR));
        assertTrue(DriverHelmetItem.visor(helmet).open());
        send(driver, new DriverHelmetPacket(DriverHelmetPacket.FLICK_VISOR));
        assertTrue(DriverHelmetItem.visor(helmet).open(), "a second flick inside the stroke lock is ignored");
        send(driver, new DriverHelmetPacket(DriverHelmetPacket.NIGHT_VISION));
        assertTrue(DriverHelmetItem.visor(helmet).nightVision(), "not accepted with the visor up");
        for (int i = 0; i < 7; i++) {
            report.level.tick(() -> true);
        }
        send(driver, new DriverHelmetPacket(DriverHelmetPacket.FLICK_VISOR));
        assertFalse(DriverHelmetItem.visor(helmet).open());
        int theme = DriverHelmetItem.visor(helmet).theme();
        send(driver, new DriverHelmetPacket(DriverHelmetPacket.THEME));
        assertEquals(HudTheme.next(theme).ordinal(), DriverHelmetItem.visor(helmet).theme());
        send(driver, new DriverHelmetPacket(99));
    }
}
