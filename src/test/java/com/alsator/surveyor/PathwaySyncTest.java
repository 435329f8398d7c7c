package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.surveyor.network.PathwaySyncPacket;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** Pathway view sync: a new view gets every pathway once; a live view is not flooded again. */
class PathwaySyncTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void aFreshViewGetsTheFullListOnceAndAgainAfterItEnds() {
        ServerLevel level = report.level;
        ServerPlayer surveyor = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Surveyor"),
                ClientInformation.createDefault());
        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.CREATE, null, 0, -1, 0, 64, 0));

        PacketDistributor.clearSent();
        PathwaySync.ping(surveyor, true, false);
        PathwaySyncPacket full = (PathwaySyncPacket) PacketDistributor.sent().getFirst().payload();
        assertTrue(full.full());
        assertEquals(PathwayStore.get(level).all().size(), full.pathways().size());

        PacketDistributor.clearSent();
        PathwaySync.ping(surveyor, true, false);
        assertTrue(PacketDistributor.sent().isEmpty(), "a live view is not resent");

        PathwaySync.ping(surveyor, false, false);
        PathwaySync.ping(surveyor, true, false);
        assertTrue(((PathwaySyncPacket) PacketDistributor.sent().getFirst().payload()).full(), "an ended view starts fresh");
    }
}
