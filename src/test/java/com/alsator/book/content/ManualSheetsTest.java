package com.alsator.book.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.book.layout.IndexSearch;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The Student's Manual: every sheet documents items the mod registers, a look-up finds them, the fault index searches. */
class ManualSheetsTest {

    @BeforeAll
    static void start() {
        Loader.start(false);
    }

    @Test
    void sheetsCoverRegisteredItemsAndLookUpsFindThem() {
        Set<String> ids = new HashSet<>();
        List<String> unknown = new ArrayList<>();
        for (Sheet sheet : Book.sheets()) {
            assertTrue(ids.add(sheet.id()), "duplicate sheet id " + sheet.id());
            for (String item : sheet.ids()) {
                if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(item))) unknown.add(sheet.id() + " -> " + item);
            }
        }
        assertEquals(List.of(), unknown);
        Sheet first = Book.blockSheets().getFirst();
        String item = first.ids().getFirst();
        assertEquals(first.id(), Book.find(item).orElseThrow().id());
        assertEquals(first.id(), Book.find(item.substring(item.indexOf(':') + 1)).orElseThrow().id());
        assertTrue(Book.find("").isEmpty());
    }

    @Test
    void faultIndexSearchFoldsCaseAndPunctuation() {
        assertFalse(FaultIndex.entries().isEmpty());
        assertEquals("gear box", IndexSearch.normalise("  Gear-Box!!"));
        assertTrue(IndexSearch.matches("The Gearbox: stalls", IndexSearch.words("gear STALL")));
        assertFalse(IndexSearch.matches("The Gearbox", IndexSearch.words("gear stall")));
        assertEquals(0, IndexSearch.words("?!").length);
    }
}
