package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** Pathway terrain: the server rasterises the ground around each pathway over a few ticks. */
class PathwayTerrainTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void aNewPathwayGetsATileCoveringItsNodesAndMargin() {
        ServerLevel level = report.level;
        ServerPlayer surveyor = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Surveyor"),
                ClientInformation.createDefault());
        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.CREATE, null, 0, -1, 0, 64, 0));
        Pathway line = PathwayStore.get(level).sortedFor(surveyor.getUUID()).getFirst();
        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.APPEND, line.id(), line.version(), -1, 40, 64, 0));
        assertNull(PathwayTerrain.tile(level, line.id()));
        for (int tick = 0; tick < 40 && PathwayTerrain.tile(level, line.id()) == null; tick++) {
            report.server.tickServer(() -> true);
        }
        PathwayTerrain.Tile tile = PathwayTerrain.tile(level, line.id());
        assertNotNull(tile);
        assertEquals(1, tile.cell());
        assertEquals(-PathwayTerrain.MARGIN, tile.x0());
        assertEquals(40 + 2 * PathwayTerrain.MARGIN + 1, tile.w());
        assertEquals(2 * PathwayTerrain.MARGIN + 1, tile.h());
        assertEquals(tile.w() * tile.h(), tile.colours().length);
    }
}
