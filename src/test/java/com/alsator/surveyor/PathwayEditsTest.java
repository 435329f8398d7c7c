package com.alsator.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The pathway edit service a Surveyor's Staff drives: create, extend, rename, version check, undo, and the saved form. */
class PathwayEditsTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void editsApplyAtTheSeenVersionAndUndoRestoresTheLine() throws Exception {
        ServerPlayer surveyor = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Surveyor"),
                ClientInformation.createDefault());
        PathwayStore store = PathwayStore.get(level);
        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.CREATE, null, 0, -1, 3, 64, 3));
        assertEquals(1, store.countOwnedBy(surveyor.getUUID()));
        Pathway line = store.sortedFor(surveyor.getUUID()).getFirst();
        assertEquals(1, line.nodes().size());

        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.APPEND, line.id(), line.version(), -1, 3, 64, 40));
        Pathway extended = store.get(line.id());
        assertEquals(2, extended.nodes().size());

        PathwayOps.apply(surveyor, SurveyorEditPacket.named(SurveyorEditPacket.SET_NAME, line.id(), line.version(), -1, "Stale"));
        assertEquals(extended.name(), store.get(line.id()).name(), "an edit against an old version is refused");
        PathwayOps.apply(surveyor, SurveyorEditPacket.named(SurveyorEditPacket.SET_NAME, line.id(), extended.version(), -1, "  Quarry Road "));
        assertEquals("Quarry Road", store.get(line.id()).name());

        PathwayOps.apply(surveyor, SurveyorEditPacket.of(SurveyorEditPacket.UNDO, line.id(), 0));
        assertEquals(extended.name(), store.get(line.id()).name());

        Pathway saved = store.get(line.id());
        Pathway back = PathwayCodec.decode(PathwayCodec.encode(saved));
        assertNotNull(back);
        assertEquals(saved.nodes(), back.nodes());
        assertEquals(saved.name(), back.name());
    }
}
