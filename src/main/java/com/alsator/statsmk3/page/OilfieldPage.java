/*
 * Describes the oilfield page. It handles only the family named first in OilfieldView.FAMILIES,
 * applies to any panel where SourceProbe finds one of those families, and builds an OilfieldView
 * on demand. Its priority of 90 puts it ahead of pages with the default of 0.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Oilfield page. It takes its families from {@link OilfieldView} so no id is spelled twice.
 */
@OnlyIn(Dist.CLIENT)
public final class OilfieldPage implements Mk3Page
{
    @Override
    public String id()
    {
        return "oilfield";
    }

    @Override
    public String title()
    {
        return "Oilfield";
    }

    @Override
    public boolean handles(SourceFamilyDefinition family)
    {
        // Only the first entry counts here, while appliesTo checks the whole array; a null family
        // is never handled.
        return family != null && OilfieldView.FAMILIES[0].equals(family.getFamilyId());
    }

    @Override
    public boolean appliesTo(StatsDisplayPanelBE panel)
    {
        return SourceProbe.hasFamily(panel, OilfieldView.FAMILIES);
    }

    @Override
    public StudioView create(StudioContext context)
    {
        return new OilfieldView(context);
    }

    @Override
    public int priority()
    {
        return 90;
    }
}
