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
        archive.step(blow, 10, false, List.of(), false);
        archive.step(blow, 5, false, List.of(), false);
        assertEquals(10.0, blow.front(), "the front never moves back");
        archive.step(blow, 40, false, List.of(), true);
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
}
