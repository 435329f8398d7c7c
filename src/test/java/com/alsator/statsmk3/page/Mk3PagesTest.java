package com.alsator.statsmk3.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.SourceFamilyDefinition;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The Mk III add-on pages: each is registered once and claims the source family of the machines it draws. */
class Mk3PagesTest {

    @Test
    void everyAddOnPageIsRegisteredAndClaimsItsFamily() {
        List<String> ids = Mk3PageRegistry.all().stream().map(Mk3Page::id).toList();
        assertEquals(List.of("aero", "diesel", "drive", "efficiency", "fluids", "heat", "oilfield", "power",
                "refined_storage", "storage", "stress", "survey", "topology", "trains"), ids.stream().sorted().toList());
        Map<String, String> families = Map.of(
                "kinetics.stressometer", "stress",
                "storage.refined_storage", "refined_storage",
                "logistics.train", "trains",
                "diesel.pumpjack", "oilfield",
                "heat.induction_heater", "heat",
                "fluid.tank", "fluids",
                "diesel.engine", "diesel",
                "flight.vcc_aerial", "aero",
                "vehicle.vcc_ground", "drive",
                "survey.seismic", "survey");
        families.forEach((familyId, pageId) -> {
            SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.definition(familyId);
            assertNotNull(family, familyId + " is not in the family catalog");
            assertTrue(Mk3PageRegistry.pagesFor(family).stream().anyMatch(page -> page.id().equals(pageId)),
                    pageId + " does not claim " + familyId);
        });
        assertEquals(List.of(), Mk3PageRegistry.pagesFor(null));
        Mk3PageRegistry.register(new StressometerPage());
        assertEquals(ids.size(), Mk3PageRegistry.all().size(), "an id registers once");
    }
}
