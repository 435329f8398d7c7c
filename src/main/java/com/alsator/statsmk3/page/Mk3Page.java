/*
 * Describes a studio page: an id and title, a test for whether it consumes a source family, an
 * optional panel-level test, a priority, and a factory for its body view. The registry picks pages
 * with appliesTo and handles and orders them by priority.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * One page of the Mk3 studio, tied to the source family it talks about.
 *
 * <p>Pages are registered in {@link Mk3PageRegistry}, which asks each page whether it applies to
 * the panel being inspected, either directly or through the families of the panel's sources.</p>
 */
@OnlyIn(Dist.CLIENT)
public interface Mk3Page
{
    /** Stable identifier; registration ignores a second page with the same id. */
    String id();

    /** The page's display title. */
    String title();

    /** Whether this page would consume the given source family. */
    boolean handles(SourceFamilyDefinition family);

    /**
     * Hook: does this page have anything to show for the given panel? Defaults to no; pages
     * override this to look for their own family on the panel.
     */
    default boolean appliesTo(StatsDisplayPanelBE panel)
    {
        // A page that keeps this default shows up only when handles() claims the family of one of
        // the panel's mounted sources.
        return false;
    }

    /**
     * Sort key for page order: pages with a higher priority come first.
     */
    default int priority()
    {
        // All pages default to 0; in the registry, pages of equal priority keep their registration
        // order.
        return 0;
    }

    /**
     * @param context the studio context
     * @return the page's body view
     */
    StudioView create(StudioContext context);
}
