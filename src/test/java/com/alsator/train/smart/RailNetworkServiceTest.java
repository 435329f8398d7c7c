package com.alsator.train.smart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alsator.network.RailSnapshotPacket;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The server's rail map feed: who is sent the track topology, and when. */
class RailNetworkServiceTest {

    /** Runs one service scan five ticks on and returns whether each packet sent carried topology. */
    private static List<Boolean> scan(ServerLevel level) {
        for (int i = 0; i < 5; i++) level.tick(() -> true);
        PacketDistributor.clearSent();
        RailNetworkService.tick(level);
        return PacketDistributor.sent().stream()
                .filter(s -> s.payload() instanceof RailSnapshotPacket)
                .map(s -> {
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                    RailSnapshotPacket.STREAM_CODEC.encode(buf, (RailSnapshotPacket) s.payload());
                    return buf.readBoolean();
                })
                .toList();
    }

    @Test
    void aLayoutChangeReachesSubscribersThatHeldTheOldTopology() {
        Loader.Report report = Loader.start(false);
        ServerLevel level = report.level;
        ServerPlayer viewer = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Viewer"),
                ClientInformation.createDefault());
        report.server.getPlayerList().placeNewPlayer(viewer);
        RailNetworkService.reset();
        RailNetworkService.subscribe(viewer);

        assertEquals(List.of(true), scan(level), "a new subscriber is sent the topology");
        assertEquals(List.of(false), scan(level), "then only live state");
        int before = RailNetworkService.current().topologyChecksum;

        UUID id = UUID.randomUUID();
        Create.RAILWAYS.trackNetworks.put(id, new TrackGraph(id));
        try {
            RailNetworkService.subscribe(viewer);
            assertEquals(List.of(true), scan(level), "a changed layout is sent again");
            assertNotEquals(before, RailNetworkService.current().topologyChecksum);
            assertEquals(List.of(false), scan(level));
        } finally {
            Create.RAILWAYS.trackNetworks.remove(id);
            RailNetworkService.reset();
        }
    }
}
