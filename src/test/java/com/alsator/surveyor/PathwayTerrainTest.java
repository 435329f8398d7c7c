package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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

    @Test
    void aFullBlockFloorWithExactlyTwoBlocksFreeUnderItsCeilingIsGroundACarCanStandOn() {
        ServerLevel level = report.level;
        int x0 = 500, z0 = 500;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.setBlock(new BlockPos(x0 + dx, 63, z0 + dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(new BlockPos(x0 + dx, 66, z0 + dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Pathway tunnel = Pathway.create(UUID.randomUUID(), "Tunnel", 1, UUID.randomUUID()).append(x0, 64, z0, false);
        assertTrue(PathwaySurveyor.groundOk(level, tunnel).test(x0 + 0.5, z0 + 0.5), "y 64 and 65 are free above the floor");
        level.setBlock(new BlockPos(x0, 64, z0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        assertFalse(PathwaySurveyor.groundOk(level, tunnel).test(x0 + 0.5, z0 + 0.5), "a floor one higher leaves one free block");
    }
}
