/*
 * Defines the "Storage" page, offered for a panel when at least one of its sources, of any family,
 * has a non-empty list from StorageReadings.variantsOf, and builds a StorageView from the context
 * when opened.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The storage page. It applies to a panel that owns any source with storage readings
 * ({@link StorageReadings}), whatever that source's family.
 */
@OnlyIn(Dist.CLIENT)
public final class StoragePage implements Mk3Page {

    @Override
    public String id() {
        return "storage";
    }

    @Override
    public String title() {
        return "Storage";
    }

    /**
     * Not a family of its own: storage is recognised by what a source measures.
     */
    @Override
    public boolean handles(SourceFamilyDefinition family) {
        // Never matches any family, so this page is offered only through appliesTo.
        return false;
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE be) {
        // Stops at the first source with variants; a null panel or empty registry gives no units,
        // and the page does not apply.
        for (SourceProbe.Unit unit : SourceProbe.all(be)) {
            if (!StorageReadings.variantsOf(unit).isEmpty()) return true;
        }
        return false;
    }

    @Override
    public StudioView create(StudioContext ctx) {
        return new StorageView(ctx);
    }

    @Override
    public int priority() {
        return 92;
    }
}
