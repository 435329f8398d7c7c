package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.network.PathwaySyncPacket;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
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

    @Test
    void aFullListOfMoreThan4096PathwaysDecodesWholeOnTheClientWithItsSelectionLast() {
        ServerLevel level = report.level;
        ServerPlayer surveyor = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Surveyor"),
                ClientInformation.createDefault());
        PathwayStore store = PathwayStore.get(level);
        List<UUID> added = new ArrayList<>();
        for (int i = 0; i < 4100; i++) {
            Pathway line = Pathway.create(UUID.randomUUID(), "Line " + i, 1, UUID.randomUUID()).append(i, 64, 0, false);
            store.put(line);
            added.add(line.id());
        }
        try {
            PacketDistributor.clearSent();
            PathwaySync.ping(surveyor, true, false);
            PathwaySyncPacket full = (PathwaySyncPacket) PacketDistributor.sent().getFirst().payload();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            PathwaySyncPacket.STREAM_CODEC.encode(buf, full);
            PathwaySyncPacket read = PathwaySyncPacket.STREAM_CODEC.decode(buf);
            assertEquals(store.all().size(), read.pathways().size());
            assertEquals(read.pathways().size(), read.owners().size());
            assertTrue(read.removed().isEmpty());
            assertEquals(full.select(), read.select());
            assertEquals(0, buf.readableBytes(), "nothing is left unread");
        } finally {
            added.forEach(store::remove);
        }
    }
}
