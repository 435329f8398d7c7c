package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.surveyor.network.RouteActionPacket;
import com.alsator.surveyor.network.RoutePickedPacket;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** Route orders: picking a vehicle by a clicked block, and who is heard at all. */
class RouteOrdersTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void pickingABlockWithNoVehicleAnswersAnEmptyPickAndSpectatorsAreIgnored() {
        ServerPlayer player = new ServerPlayer(report.server, report.level, new GameProfile(UUID.randomUUID(), "Driver"),
                ClientInformation.createDefault());
        RouteActionPacket pick = new RouteActionPacket(0, RouteActionPacket.NONE, new BlockPos(5, 64, 5).asLong(),
                RouteActionPacket.NONE, 0);
        assertEquals(null, RouteOrders.byBlock(report.level, new BlockPos(5, 64, 5)));

        PacketDistributor.clearSent();
        RouteOrders.apply(player, pick);
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        assertEquals(1, sent.size(), sent.toString());
        RoutePickedPacket answer = (RoutePickedPacket) sent.getFirst().payload();
        assertEquals(new UUID(0, 0), answer.console());
        assertEquals("", answer.name());

        PacketDistributor.clearSent();
        player.setGameMode(GameType.SPECTATOR);
        RouteOrders.apply(player, pick);
        assertTrue(PacketDistributor.sent().isEmpty(), "a spectator gets no answer");
    }
}
