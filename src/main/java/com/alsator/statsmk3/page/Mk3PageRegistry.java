/*
 * Keeps one static list of pages, filled by the static initializer and re-sorted by descending
 * priority after each registration. pagesForPanel builds a panel's list in two passes: appliesTo
 * on the panel, then handles on each mounted source's family. It drops duplicates and sorts the
 * result again. signatureFor flattens that list into a string of ids, and pagesFor and familyOf
 * are lookups over the same list and the family catalog. The list is a plain ArrayList that
 * register() mutates.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.SourceFamilyDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Registers the shipped pages and finds which apply to a panel.
 *
 * <p>A page applies either because it finds its family on the panel itself, or because one of the
 * panel's mounted sources maps to a family the page handles.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class Mk3PageRegistry
{
    /**
     * Always in descending priority order, since register() sorts after every add.
     */
    private static final List<Mk3Page> PAGES = new ArrayList<>();

    /**
     * Registration order here is the tiebreak among equal priorities, because List.sort is stable.
     */
    static
    {
        register(new StressometerPage());
        register(new RefinedStoragePage());
        register(new StoragePage());
        register(new TrainPage());
        register(new TopologyPage());
        register(new EfficiencyPage());
        register(new PowerPage());
        register(new OilfieldPage());
        register(new HeatPage());
        register(new FluidsPage());
        register(new DieselPage());
        register(new AeroPage());
        register(new DrivePage());
        register(new SurveyPage());
    }

    private Mk3PageRegistry()
    {
    }

    /**
     * Pages to show for this panel: every registered page that applies to it or handles the family
     * of one of its sources, highest priority first.
     *
     * @param panel the panel being inspected
     * @return its pages in display order, empty when the panel is null or none apply
     */
    public static List<Mk3Page> pagesForPanel(StatsDisplayPanelBE panel)
    {
        // A null panel gets an immutable empty list; otherwise a new mutable list is returned.
        if (panel == null || PAGES.isEmpty())
        {
            return List.of();
        }

        List<Mk3Page> found = new ArrayList<>();
        // First pass: pages that find their own family on the panel.
        for (Mk3Page page : PAGES)
        {
            if (page.appliesTo(panel))
            {
                found.add(page);
            }
        }

        // Also map each mounted source to its family and let the pages claim it.
        var registry = panel.getSourceRegistry();
        if (registry != null)
        {
            // Null sources are skipped. The contains check keeps a page once even when several
            // sources map to families it handles. The family may be null, and each page's
            // handles() decides what that means.
            for (SourceConfig source : registry.values())
            {
                if (source == null)
                {
                    continue;
                }
                var family = CustomScreenSourceFamilyCatalog.familyForSource(source);
                for (Mk3Page page : PAGES)
                {
                    if (page.handles(family) && !found.contains(page))
                    {
                        found.add(page);
                    }
                }
            }
        }

        // Second-pass pages were appended after first-pass ones, so the list is sorted again; ties
        // keep the order in which pages were found.
        found.sort((first, second) -> Integer.compare(second.priority(), first.priority()));
        return found;
    }

    /**
     * A signature of this panel's page set: the page ids in display order, so callers can tell
     * when the set changes.
     */
    public static String signatureFor(StatsDisplayPanelBE panel)
    {
        // Ids are joined with a trailing semicolon, for example "oilfield;" for a panel showing
        // only that page. A panel with no pages gives an empty string.
        StringBuilder signature = new StringBuilder();
        for (Mk3Page page : pagesForPanel(panel))
        {
            signature.append(page.id()).append(';');
        }
        return signature.toString();
    }

    /**
     * @param page one more page to offer; ignored when null, without an id, or already registered
     */
    public static void register(Mk3Page page)
    {
        // The check is by id, so the first page registered under an id wins.
        if (page == null || page.id() == null || page.id().isEmpty())
        {
            return;
        }
        for (Mk3Page existing : PAGES)
        {
            if (existing.id().equals(page.id()))
            {
                return;
            }
        }
        PAGES.add(page);
        // Stable by priority DESC: pages of equal priority keep their registration order.
        PAGES.sort((first, second) -> Integer.compare(second.priority(), first.priority()));
    }

    /** @return every registered page, highest priority first */
    public static List<Mk3Page> all()
    {
        // A read-only view over the live list, so later registrations show through it.
        return Collections.unmodifiableList(PAGES);
    }

    /**
     * Every registered page that would consume a family.
     *
     * @param family the family, or null
     * @return the pages that handle it, highest priority first; empty when none
     */
    public static List<Mk3Page> pagesFor(SourceFamilyDefinition family)
    {
        // Pages are visited in stored order, so the result is already in priority order.
        if (family == null || PAGES.isEmpty())
        {
            return List.of();
        }
        List<Mk3Page> out = new ArrayList<>();
        for (Mk3Page page : PAGES)
        {
            if (page.handles(family))
            {
                out.add(page);
            }
        }
        return out;
    }

    /**
     * The family behind one source key on a panel: via that source's config when it is registered,
     * else via the panel's source type.
     *
     * @param panel the panel
     * @param key the source key
     * @return the family, or null when the panel or key is missing
     */
    public static SourceFamilyDefinition familyOf(StatsDisplayPanelBE panel, String key)
    {
        if (panel == null || key == null || key.isEmpty())
        {
            return null;
        }
        // A missing source registry is treated like a missing key.
        SourceConfig source = panel.getSourceRegistry() == null ? null : panel.getSourceRegistry().get(key);
        if (source != null)
        {
            return CustomScreenSourceFamilyCatalog.familyForSource(source);
        }
        // This fallback is used when the key is not in the registry.
        return CustomScreenSourceFamilyCatalog.familyForSourceType(panel.getSourceType());
    }
}
