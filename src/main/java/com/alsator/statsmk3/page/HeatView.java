/*
 * Reads every induction heater and steam boiler unit linked to the panel into immutable Element
 * records. It then paints a header, a large card for the first element, a four-number stat strip
 * and slim rows for the rest. Both update() and drawContent() call read(), so the bank is rebuilt
 * on each call rather than cached. The only state kept between calls is the glow spring: update()
 * steps it toward the primary's heat fraction and drawContent() passes its value to the core
 * drawing. All drawing methods are static and return early when their rectangle is too small, so a
 * shrinking panel loses its lower sections first.
 */
package com.alsator.statsmk3.page;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The heat canvas for induction heaters and steam boilers.
 *
 * <p>The primary element gets a large glowing core beside a ladder of heat levels: lit cells up to
 * the current level, outlined cells for levels that are reachable but not active (a boiler short of
 * water), dark cells above. Below sit the key numbers, then slim rows for any further elements.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class HeatView extends StudioView
{
    /** The source families this view reads: induction heaters and steam boilers. */
    static final String[] FAMILIES =
    {"heat.induction_heater", "steam.boiler"};

    /** Induction heater level names, indexed by level. */
    private static final String[] INDUCTION_TIERS = {"Off", "Smouldering", "Fading", "Kindled", "Seething"};

    /** Boiler level names, indexed by level. */
    private static final String[] BOILER_TIERS = {"Idle", "Passive", "Lvl 1", "Lvl 2", "Lvl 3"};

    /** Eased heat fraction of the primary element, fed to the core drawing. */
    private final Spring glow = Spring.ui(0f);

    /**
     * @param context the studio context
     */
    public HeatView(StudioContext context)
    {
        super(context);
    }

    // ---- Identity --------------------------------------------------------

    @Override
    public String id()
    {
        return "heat";
    }

    @Override
    public String label()
    {
        return "Heat";
    }

    @Override
    public void drawIcon(PanelSurface surface, float cx, float cy, int color)
    {
        // A faint ring around a filled core.
        Shapes.arc(surface, cx, cy, 5.5f, 1.3f, 0f, (float)(Math.PI * 2d), Tokens.alpha(color, 0.55f));
        // The core radius of 2.4 sits well inside the ring at 5.5, so the two shapes stay apart
        // even at icon size.
        Shapes.circle(surface, cx, cy, 2.4f, color);
    }

    @Override
    protected void build()
    {
        // Read-only view: every widget is derived from the panel each frame.
    }

    // ---- Logic -----------------------------------------------------------

    @Override
    public void update(float delta)
    {
        // The base-class update runs first; the glow is then stepped by the same delta.
        super.update(delta);

        Bank bank = read();
        // The target is the primary's heat fraction, or 0 when nothing is linked, so the core
        // eases out instead of jumping. For example, a boiler at level 2 of 4 gives a target of
        // 0.5.
        glow.set(bank.primary() == null ? 0f : bank.primary().heatFraction()).step(delta);
    }

    // ---- Content ---------------------------------------------------------

    @Override
    protected void drawContent(PanelSurface s)
    {
        // The eased glow value is passed rather than the raw fraction, so the core lags behind
        // level changes; ctx.time drives the time-based effects such as the coil flash.
        paint(s, area, read(), ctx.time, glow.value());
    }

    // ---- The model -------------------------------------------------------

    /**
     * One heat element linked to the panel.
     *
     * @param name a human label
     * @param boiler whether a steam boiler or an induction heater
     * @param tier the current level
     * @param maxTier the highest level this kind of machine has
     * @param reachableTier the highest level the boiler asks for (a boiler short of water stays below it)
     * @param suDraw stress drawn, su
     * @param rpm applied speed
     * @param chargePct the induction heater's stored charge
     * @param coilPresent whether a coil is fitted
     * @param coilHealthPct remaining coil health
     * @param coilSeconds seconds of coil life left
     * @param cooking whether a workpiece is being heated
     * @param cookPct cook progress, percent
     * @param cookSeconds seconds of cooking left
     * @param cookDone whether the workpiece is finished
     * @param workpiece the workpiece being heated
     * @param waterSupply the boiler's water supply
     * @param engines Steam Engines the boiler feeds
     * @param whistles whistles the boiler feeds
     */
    record Element(String name, boolean boiler, int tier, int maxTier, int reachableTier, float suDraw, float rpm,
        float chargePct, boolean coilPresent, float coilHealthPct, float coilSeconds, boolean cooking, float cookPct,
        float cookSeconds, boolean cookDone, String workpiece, float waterSupply, int engines, int whistles)
    {
        /**
         * maxTier of zero or less returns 0 instead of dividing by zero, and the result is clamped
         * to 0..1. For example, tier 3 of 4 gives 0.75, and a reported tier 6 of 4 clamps to 1.
         */
        float heatFraction()
        {
            return maxTier <= 0 ? 0f : Math.max(0f, Math.min(1f, (float)tier / maxTier));
        }

        String tierName()
        {
            String[] names = boiler ? BOILER_TIERS : INDUCTION_TIERS;
            // A tier outside the name array falls back to "Tier n" rather than throwing; for
            // example, tier 7 reads "Tier 7".
            return tier >= 0 && tier < names.length ? names[tier] : "Tier " + tier;
        }

        /** A short state label for the header. */
        String state()
        {
            // Order matters: cold wins over everything, a missing coil applies only to heaters,
            // and a finished workpiece wins over cooking.
            if (tier <= 0)
            {
                return "COLD";
            }
            if (!boiler && !coilPresent)
            {
                return "NO COIL";
            }
            if (cookDone)
            {
                return "READY";
            }
            return cooking ? "COOKING" : "HOT";
        }

        int stateColor()
        {
            // COLD and NO COIL share one colour and READY has its own. Otherwise the colour
            // follows the heat fraction, matching the ladder cell of the current level.
            if (tier <= 0 || (!boiler && !coilPresent))
            {
                return -42425;
            }
            return cookDone ? -13315175 : PageArt.heatColor(heatFraction());
        }

        /** An induction heater coil under 20% health. */
        boolean coilCritical()
        {
            // Boilers and heaters without a coil never count as critical, so the flashing ring and
            // the warning colour on coil life appear only for a fitted coil.
            return !boiler && coilPresent && coilHealthPct < 20f;
        }
    }

    /**
     * @param elements every heat element linked to the panel
     */
    record Bank(List<Element> elements)
    {
        boolean isEmpty()
        {
            return elements.isEmpty();
        }

        Element primary()
        {
            // The primary is the first unit in probe order. Callers must check for null or
            // isEmpty() first.
            return elements.isEmpty() ? null : elements.get(0);
        }
    }

    private Bank read()
    {
        List<Element> out = new ArrayList<>();
        // Each unit from the listed families becomes one Element, in the order the probe returns
        // them.
        for (SourceProbe.Unit unit : SourceProbe.byFamily(ctx.panel, FAMILIES))
        {
            // The type test is a case-sensitive substring match; any unit without "Boiler" in its
            // type is treated as an induction heater.
            boolean boiler = unit.type().contains("Boiler");
            // The level is rounded and floored at 0, so tiers built here are never negative; for
            // example, 2.6 becomes 3 and -1 becomes 0. The reachable level computed next is never
            // below this heat.
            int heat = Math.max(0, Math.round(unit.value("heat_level", 0f)));
            // A boiler's theoretical heat is what its machines ask for; the level it delivers is
            // limited by water. Showing both is the only way to tell "set high" from "high".
            int reachable = boiler ? Math.max(heat, Math.round(unit.value("theoretical_heat", heat))) : heat;

            // maxTier is the last index of the matching name array, which is 4 for both kinds, so
            // ladder rows index those arrays from 1 to 4 safely. Missing values default to 0,
            // false or an empty label. The arguments must stay in the record's component order.
            out.add(new Element(unit.label(), boiler, heat, boiler ? BOILER_TIERS.length - 1 : INDUCTION_TIERS.length - 1,
                reachable, unit.value("draw_su", 0f), unit.value("rpm", 0f), unit.value("charge_pct", 0f),
                unit.flag("coil_present"), unit.value("coil_health_pct", 0f), unit.value("coil_seconds", 0f),
                unit.flag("cooking"), unit.value("cook_pct", 0f), unit.value("cook_seconds", 0f),
                unit.flag("cook_done"), unit.labelOf("cook_item", ""), unit.value("water_supply", 0f),
                Math.round(unit.value("engines", 0f)), Math.round(unit.value("whistles", 0f))));
        }
        return new Bank(out);
    }

    // ---- Drawing ---------------------------------------------------------

    static void paint(PanelSurface s, Rect area, Bank bank, float time, float glow)
    {
        // The subtitle counts elements with a singular or plural noun, for example "1 element" or
        // "3 elements".
        s.text("Heat", area.x, area.y, -1249550, 1.5f);
        s.text(bank.isEmpty() ? "No heater or boiler linked" : bank.elements().size() + (bank.elements().size() == 1 ? " element" : " elements"),
            area.x, area.y + 20f, -10524813, 1f);

        // The body starts 46 below the top so it clears the title at 0 and the subtitle at 20.
        Rect body = area.inset(0f, 46f, 0f, 0f);

        if (bank.isEmpty())
        {
            // The empty state draws only a 104-tall card and returns, so no stats or rows follow.
            drawEmpty(s, body.top(104f));
            return;
        }

        Element primary = bank.primary();
        // The main card takes 58% of the body height, clamped to 140..250. For example, a body of
        // 300 gives 174, 200 gives 140 and 500 gives 250.
        float mainH = Math.max(140f, Math.min(body.h * 0.58f, 250f));
        drawMain(s, body.top(mainH), primary, time, glow);

        // Stats need more than 40 of remaining height and use a 46-tall strip. Other rows need
        // more than 96 and a second element, and start 52 down, which is the strip plus a 6 gap.
        Rect below = body.below(mainH + 12f);
        if (below.h > 40f)
        {
            drawStats(s, below.top(46f), primary);
        }

        if (below.h > 96f && bank.elements().size() > 1)
        {
            drawOthers(s, below.below(52f), bank);
        }
    }

    /** The main element: header, the glowing core, and the ladder of heat levels beside it. */
    private static void drawMain(PanelSurface s, Rect area, Element el, float time, float glow)
    {
        if (area.isEmpty())
        {
            return;
        }

        Shapes.card(s, area, 8f, -15658216, -14407374);
        // A 12 inset gives the header and diagram their padding inside the card.
        Rect inner = area.inset(12f);

        PageArt.machineHeader(s, inner, el.name(), el.state(), el.stateColor());

        // The diagram starts 22 below the inner top, under the header. Below 60 of height only the
        // header is shown.
        Rect diagram = inner.below(22f);
        if (diagram.h < 60f)
        {
            return;
        }

        // The core takes the left part, the ladder the rest.
        float swirlW = Math.min(diagram.w * 0.42f, diagram.h * 1.05f);
        // The core takes the lesser of 42% of the width and 1.05 times the height; for example, a
        // 300×150 diagram gives 126. The ladder starts 16 to its right.
        drawCore(s, diagram.left(swirlW), el, time, glow);
        drawLadder(s, diagram.afterLeft(swirlW + 16f), el);
    }

    /** The glowing core, the coil ring for induction heaters, and the tier under it. */
    private static void drawCore(PanelSurface s, Rect area, Element el, float time, float glow)
    {
        float cx = area.centerX();
        // Placing the centre 46% down leaves room for the two text lines at bottom-20 and
        // bottom-7.
        float cy = area.y + area.h * 0.46f;
        // For example, a 126×150 area gives min(126, 165) × 0.36 ≈ 45.4. Under 12 the whole core,
        // including its text lines, is skipped.
        float radius = Math.min(area.w, area.h * 1.1f) * 0.36f;
        if (radius < 12f)
        {
            return;
        }

        PageArt.element(s, cx, cy, radius, glow, time);

        // The coil-health ring; only the induction heater has a coil. Its colour changes with
        // the health thresholds, so "healthy" is green without having to be read as a fraction.
        if (!el.boiler())
        {
            // The ring sits 8 outside the core, and the coil percentage is clamped to 0..1.
            float ringR = radius + 8f;
            float health = Math.max(0f, Math.min(1f, el.coilHealthPct() / 100f));
            // A missing coil and health under 20% share the warning colour, 20–45% gets a middle
            // colour, and 45% and above gets the READY colour. For example, 30% health shows the
            // middle colour.
            int ringColor = !el.coilPresent() ? -42425
                : health < 0.20f ? -42425
                : health < 0.45f ? -278748
                : -13315175;

            // Always a full rim, so a missing coil reads as absent rather than as small.
            Shapes.arc(s, cx, cy, ringR, 3f, 0f, (float)(Math.PI * 2d), Tokens.alpha(-13486012, 0.9f));

            if (el.coilPresent() && health > 0.001f)
            {
                // The sweep starts at the top (-π/2) and covers 2π times the health, so 50% draws
                // a half circle. Zero or near-zero health leaves only the background rim.
                Shapes.arc(s, cx, cy, ringR, 3f, -(float)(Math.PI / 2d), (float)(Math.PI * 2d * health), ringColor);
                if (el.coilCritical())
                {
                    // The flash alpha swings between 0.4 and 1.0 as |sin(time × 3.4)|, drawn as a
                    // thinner arc 4 outside the ring.
                    float flash = 0.4f + 0.6f * (float)Math.abs(Math.sin(time * 3.4d));
                    Shapes.arc(s, cx, cy, ringR + 4f, 1.6f, -(float)(Math.PI / 2d), (float)(Math.PI * 2d * health),
                        Tokens.alpha(-42425, flash));
                }
            }
        }

        // The tier name uses the muted colour at tier 0; otherwise it uses the heat colour of that
        // level.
        s.textCenterV(el.tierName(), cx, area.bottom() - 20f,
            el.tier() <= 0 ? -10524813 : PageArt.heatColor(el.heatFraction()), 1f);
        s.textCenterV(el.boiler() ? el.engines() + " engines, " + el.whistles() + " whistles"
            : el.coilPresent() ? "coil " + Math.round(el.coilHealthPct()) + "%" : "no coil fitted",
            cx, area.bottom() - 7f, -10524813, 0.75f);
    }

    /** The heat levels, highest at the top: what is lit and what is reachable. */
    private static void drawLadder(PanelSurface s, Rect area, Element el)
    {
        // The ladder is skipped under 60 wide.
        if (area.w < 60f)
        {
            return;
        }

        s.text(Text.track("Heat level"), area.x, area.y, -10524813, 0.75f);

        int levels = el.maxTier();
        float top = area.y + 15f;
        // The row height is 52% of the height split over the levels, capped at 20; Math.max guards
        // a zero level count. For example, a height of 120 with 4 levels gives 15.6.
        float rowH = Math.min(20f, (area.h * 0.52f) / Math.max(1, levels));
        float gap = 3f;

        // Rows run from the highest level down, and level 0 has no row. For example, with tier 2
        // and reachable 3 of 4, row 4 is dark, row 3 outlined, and rows 2 and 1 are lit.
        for (int i = levels; i >= 1; i--)
        {
            float y = top + (levels - i) * (rowH + gap);
            Rect cell = new Rect(area.x, y, Math.min(area.w * 0.62f, 150f), rowH);
            // Rows are laid out top to bottom, so a short area cuts off the lowest levels first.
            if (cell.bottom() > area.bottom() - 44f)
            {
                break;
            }

            boolean lit = i <= el.tier();
            boolean reachable = i <= el.reachableTier();
            // Each level's colour uses i/levels, the same scale as heatFraction, so the current
            // level's cell matches the state colour.
            int color = PageArt.heatColor((float)i / levels);

            if (lit)
            {
                Shapes.roundedRect(s, cell, 3f, Tokens.alpha(color, 0.85f));
            }
            else
            {
                Shapes.roundedRect(s, cell, 3f, Tokens.alpha(-14407374, 0.8f));
                if (reachable)
                {
                    // Reachable but not active: outline it rather than painting it lit.
                    Shapes.roundedRectOutline(s, cell, 3f, 1f, Tokens.alpha(color, 0.55f));
                }
            }

            // The index runs from 1 to maxTier, which read() sets from the array length, so it
            // stays in range for elements built there.
            s.textV(el.boiler() ? BOILER_TIERS[i] : INDUCTION_TIERS[i], cell.x + 8f, cell.centerY(),
                lit ? -15462388 : reachable ? -6774611 : -10524813, 0.75f);
        }

        if (el.boiler())
        {
            // Only boilers can reach this, since heaters get reachable equal to heat in read().
            if (el.reachableTier() > el.tier())
            {
                s.text("short of water for level " + el.reachableTier(), area.x, area.bottom() - 22f, -278748, 0.75f);
            }
            s.text("water supply " + Text.value(el.waterSupply()), area.x, area.bottom() - 10f, -10524813, 0.75f);
        }
        else
        {
            // The workpiece block takes the bottom 44 of the ladder area.
            drawWorkpiece(s, new Rect(area.x, area.bottom() - 44f, area.w, 44f), el);
        }
    }

    /** What the heater is cooking and how far through it is. */
    private static void drawWorkpiece(PanelSurface s, Rect area, Element el)
    {
        if (area.h < 24f)
        {
            return;
        }

        // With neither cooking nor a finished workpiece, only a label is drawn.
        if (!el.cooking() && !el.cookDone())
        {
            s.textV("Nothing loaded", area.x, area.centerY(), -10524813, 0.75f);
            return;
        }

        // A finished workpiece forces a full ring; otherwise the percent is clamped. For example,
        // 37.5 gives 0.375 and the label "38%".
        float pct = el.cookDone() ? 1f : Math.max(0f, Math.min(1f, el.cookPct() / 100f));
        int color = el.cookDone() ? -13315175 : PageArt.heatColor(0.7f);

        // The radius is at most 16, or 42% of the height when that is smaller; for example, a
        // height of 44 gives 16. The ring sits 2 from the left edge.
        float ringR = Math.min(16f, area.h * 0.42f);
        float ringX = area.x + ringR + 2f;
        float ringY = area.centerY();
        Shapes.arc(s, ringX, ringY, ringR, 3f, 0f, (float)(Math.PI * 2d), -14407374);
        if (pct > 0.001f)
        {
            Shapes.arc(s, ringX, ringY, ringR, 3f, -(float)(Math.PI / 2d), (float)(Math.PI * 2d * pct), color);
        }
        s.textCenterV(Math.round(pct * 100f) + "%", ringX, ringY, color, 0.75f);

        float tx = ringX + ringR + 8f;
        // The name is truncated to the width minus the ring diameter and 16. A null or empty
        // workpiece shows "Workpiece".
        s.textV(Text.truncate(s, el.workpiece() == null || el.workpiece().isEmpty() ? "Workpiece" : el.workpiece(),
            area.w - ringR * 2f - 16f, 1f), tx, ringY - 5f, -1249550, 1f);
        // PageArt.duration gets the seconds and one hour; a null result shows "working" instead of
        // a remaining time.
        s.textV(el.cookDone() ? "ready to collect"
            : PageArt.duration(el.cookSeconds(), 60f * 60f) == null ? "working"
            : PageArt.duration(el.cookSeconds(), 60f * 60f) + " left",
            tx, ringY + 6f, -10524813, 0.75f);
    }

    /** The numbers behind the core, in whichever shape this element has them. */
    private static void drawStats(PanelSurface s, Rect area, Element el)
    {
        // Four equal columns, each 8 narrower as a gutter; for example, a width of 400 gives
        // 100-wide columns with 92-wide boxes.
        float w = area.w / 4f;

        // The boiler branch returns, so heater stats never appear for a boiler.
        if (el.boiler())
        {
            PageArt.stat(s, new Rect(area.x, area.y, w - 8f, area.h), "Level",
                String.valueOf(el.tier()), "of " + el.maxTier(), PageArt.heatColor(el.heatFraction()), 1.5f);
            PageArt.stat(s, new Rect(area.x + w, area.y, w - 8f, area.h), "Water",
                Text.value(el.waterSupply()), "", Tokens.SERIES[0], 1.5f);
            PageArt.stat(s, new Rect(area.x + w * 2f, area.y, w - 8f, area.h), "Engines",
                String.valueOf(el.engines()), "", -1249550, 1.5f);
            PageArt.stat(s, new Rect(area.x + w * 3f, area.y, w - 8f, area.h), "Whistles",
                String.valueOf(el.whistles()), "", -1249550, 1.5f);
            return;
        }

        // Charge is coloured by heat fraction, not by the charge itself.
        PageArt.stat(s, new Rect(area.x, area.y, w - 8f, area.h), "Charge",
            Text.value(el.chargePct()), "%", PageArt.heatColor(el.heatFraction()), 1.5f);
        PageArt.stat(s, new Rect(area.x + w, area.y, w - 8f, area.h), "Stress draw",
            Text.value(el.suDraw()), "SU", Tokens.SERIES[0], 1.5f);
        // The absolute value drops the rotation direction.
        PageArt.stat(s, new Rect(area.x + w * 2f, area.y, w - 8f, area.h), "Speed",
            Text.value(Math.abs(el.rpm())), "rpm", -1249550, 1.5f);
        // Without a coil this shows "none". Otherwise duration is called with one day, and a null
        // result falls back to the rounded coil health percent.
        String life = !el.coilPresent() ? "none"
            : PageArt.duration(el.coilSeconds(), 24f * 60f * 60f) == null
            ? Math.round(el.coilHealthPct()) + "%"
            : PageArt.duration(el.coilSeconds(), 24f * 60f * 60f);
        // A critical coil and a missing coil share the warning colour.
        PageArt.stat(s, new Rect(area.x + w * 3f, area.y, w - 8f, area.h), "Coil life", life, "",
            el.coilCritical() ? -42425 : el.coilPresent() ? -1249550 : -42425, 1.5f);
    }

    /** Slim rows for heaters and boilers beyond the main one. */
    private static void drawOthers(PanelSurface s, Rect area, Bank bank)
    {
        if (area.isEmpty())
        {
            return;
        }

        s.text(Text.track("Other elements"), area.x, area.y, -10524813, 0.75f);
        float y = area.y + 15f;

        // Index 1 onward skips the primary. Rows are 19 tall every 22, starting 15 below the
        // label, and stop before one would cross the bottom. For example, a height of 80 fits rows
        // ending at 37 and 59 but not 81, so two rows.
        for (int i = 1; i < bank.elements().size() && y + (i - 1) * 22f + 22f <= area.bottom(); i++)
        {
            Element el = bank.elements().get(i);
            Rect row = new Rect(area.x, y + (i - 1) * 22f, area.w, 19f);
            Shapes.card(s, row, 4f, -15658216, -14407374);

            // A dot in the state colour, the name truncated to 40% of the row, and the tier name
            // right-aligned.
            Shapes.circle(s, row.x + 10f, row.centerY(), 3f, el.stateColor());
            s.textV(Text.truncate(s, el.name(), row.w * 0.4f, 0.75f), row.x + 20f, row.centerY(), -6774611, 0.75f);
            s.textRightV(el.tierName(), row.right() - 10f, row.centerY(),
                el.tier() <= 0 ? -10524813 : PageArt.heatColor(el.heatFraction()), 0.75f);
        }
    }

    private static void drawEmpty(PanelSurface s, Rect area)
    {
        Shapes.card(s, area, 8f, -15658216, -14407374);
        // Both lines are centred around the card's middle, 14 above and 2 below it.
        s.textCenter("No heat source linked", area.centerX(), area.centerY() - 14f, -6774611, 1f);
        s.textCenter("Point a Display Link from an Induction Heater or a Steam Boiler here.", area.centerX(), area.centerY() + 2f,
            -10524813, 0.75f);
    }
}
