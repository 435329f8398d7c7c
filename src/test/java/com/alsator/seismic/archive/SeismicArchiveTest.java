package com.alsator.seismic.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The seismic survey archive the Mk III panels recall: a blow's front only grows, and the saved form is checked. */
class SeismicArchiveTest {

    @Test
    void aBlowRecordsOutwardToItsReachAndSurvivesTheCodec() throws IOException {
        SeismicArchive archive = new SeismicArchive();
        ArchiveBlow blow = archive.begin(10, 60, -4, "minecraft:iron_ore", 32, 100L, -20, 0L, 0L);
        assertEquals(blow, archive.open(10, 60, -4));
        archive.step(blow, 10, false, List.of(), false, 101L);
        archive.step(blow, 5, false, List.of(), false, 102L);
        assertEquals(10.0, blow.front(), "the front never moves back");
        archive.step(blow, 40, false, List.of(), true, 103L);
        assertEquals(32.0, blow.front(), "nor past the reach");
        assertTrue(blow.done());
        assertFalse(blow.cutShort());

        byte[] saved = ArchiveCodec.encode(archive);
        SeismicArchive loaded = ArchiveCodec.decode(saved);
        assertEquals(1, loaded.blows().size());
        ArchiveBlow back = loaded.blows().getFirst();
        assertEquals("minecraft:iron_ore", back.target);
        assertEquals(32.0, back.front(), 1e-6);
        assertTrue(back.done());

        saved[saved.length / 2] ^= 0x5A;
        assertThrows(IOException.class, () -> ArchiveCodec.decode(saved), "a damaged archive is refused");
    }

    @Test
    void aBlowStillStepping200TicksAfterItBeganStaysOpenUntilItGoesQuiet() {
        SeismicArchive archive = new SeismicArchive();
        ArchiveBlow blow = archive.begin(0, 60, 0, "minecraft:iron_ore", 32, 1000L, -20, 0L, 0L);
        archive.step(blow, 4, false, List.of(), false, 1150L);
        archive.closeStale(1250L);
        assertFalse(blow.done(), "stepped 100 ticks ago");
        archive.step(blow, 8, false, List.of(), false, 1250L);
        assertEquals(8.0, blow.front(), "its later steps still count");
        archive.closeStale(1451L);
        assertTrue(blow.done(), "quiet for more than 200 ticks");
    }
}
