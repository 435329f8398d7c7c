/*
 * Draws the client-side energy page. Each update() re-reads a grid snapshot from the panel and
 * eases the net rate and fill percentage through springs. drawContent() passes the snapshot and
 * the eased values to the static paint(), which needs no instance state. paint() draws a header,
 * then either an empty card or a schematic followed by a footer row. The schematic builds stacks
 * of Streams (sources, optional switchboards, destinations) on one shared pixels-per-rate scale,
 * and weave() joins neighbouring stacks with ribbons that conserve rate. Until the first update()
 * runs, the grid is EMPTY, so the empty state is shown.
 */
package com.alsator.statsmk3.page;

import com.alsator.power.FePriority;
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
 * The energy dashboard: a generation/demand schematic, the circuits that divide
 * the load, the buffer and its charge state, and the stored-energy trend.
 *
 * <p>A managed grid (one with distributors) adds a distribution column and a
 * circuit list; an unmanaged grid is drawn straight from generation to demand.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerView extends StudioView {

    static final String[] FAMILIES = PowerGraph.FAMILIES;

    /**
     * Passed unchanged to every ribbonFlow call, together with the rate each ribbon carries.
     */
    private static final float FLOW_SCALE = 900f;

    /**
     * Eased copies of the snapshot values, so a sign change in net rate animates instead of
     * jumping; netRate drives the bank's rate text, its charging/draining wording and the cell
     * animation flag.
     */
    private final Spring netRate = Spring.ui(0f);
    private final Spring storedPct = Spring.ui(0f);

    /**
     * Replaced wholesale on every update; starting at EMPTY means a draw before the first update
     * shows the empty-network card.
     */
    private PowerGraph.Grid grid = PowerGraph.EMPTY;

    public PowerView(StudioContext ctx) {
        super(ctx);
    }

    @Override
    public String id() {
        return "power";
    }

    @Override
    public String label() {
        return "Power";
    }

    @Override
    public void drawIcon(PanelSurface surface, float cx, float cy, int tint) {
        // A lightning bolt.
        float top = cy - 6.5f;
        // The three strokes share endpoints (top to mid-left, across, mid-right to bottom), so
        // they join into one continuous zig-zag.
        float mid = cy + 0.5f;
        float bottom = cy + 6.5f;
        Shapes.line(surface, cx + 2f, top, cx - 3f, mid, 1.6f, tint);
        Shapes.line(surface, cx - 3f, mid, cx + 1f, mid, 1.6f, tint);
        Shapes.line(surface, cx + 1f, mid, cx - 2f, bottom, 1.6f, tint);
    }

    @Override
    protected void build() {
        // No widgets; the page paints everything itself.
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        // A fresh snapshot each frame; nothing from the previous grid is kept except what the
        // springs remember.
        grid = PowerGraph.read(ctx.panel);
        // The target is set before step(dt), so each step moves toward the newest reading rather
        // than the previous one.
        netRate.set(grid.net()).step(dt);
        // fill() is a fraction; the bank prints fill * 100 as a percentage, so the spring tracks
        // the same 0..100 range.
        storedPct.set(grid.fill() * 100f).step(dt);
    }

    @Override
    protected void drawContent(PanelSurface surface) {
        // The grid is passed raw while the rates are eased, so the bank gauge fill follows the
        // snapshot immediately but the rate text lags smoothly.
        paint(surface, area, grid, ctx.time, netRate.value(), storedPct.value());
    }

    /**
     * The whole page, parameterised by the area it paints into and the
     * animation time.
     */
    static void paint(PanelSurface surface, Rect area, PowerGraph.Grid grid, float now,
                      float shownNet, float shownFill) {
        // ---- Header: the verdict in words, so the story reads without the art.
        surface.text("Power network", area.x, area.y, -1249550, 1.5f);
        // The summary line sits 20 px below the title; together the two lines use the 46 px that
        // the body inset reserves below.
        surface.text(summary(grid), area.x, area.y + 20f, -10524813, 1f);

        String fault = grid.fault();
        // The fault chip is only drawn when the area is wider than 360 px, so it does not run into
        // the title; its width is the text width at 0.75 plus 24 px of padding, right-aligned.
        if (fault != null && area.w > 360f) {
            float faultW = surface.textWidth(fault, 0.75f) + 24f;
            PageArt.chip(surface, area.right() - faultW, area.y + 2f, fault, -278748);
        }

        Rect body = area.inset(0f, 46f, 0f, 0f);
        // An empty grid gets only the empty card, and paint returns before any schematic or footer
        // work.
        if (grid.isEmpty()) {
            drawEmpty(surface, body.top(110f));
            return;
        }

        // The height is 54% of the body (capped at 320) when managed and 58% (capped at 290)
        // otherwise, never below 150. Example: managed with body.h 400 gives 216; body.h 700 gives
        // 378, capped to 320; body.h 200 gives 108, raised to 150.
        float schematicH = Math.max(150f, Math.min(
                body.h * (grid.isManaged() ? 0.54f : 0.58f), grid.isManaged() ? 320f : 290f));
        drawSchematic(surface, body.top(schematicH), grid, now);

        Rect rest = body.below(schematicH + 12f);
        // The footer is dropped when less than 46 px remains below the schematic and its 12 px
        // gap.
        if (rest.h < 46f) {
            return;
        }
        drawFooter(surface, rest, grid, shownNet, now);
    }

    /**
     * Example: two sources, an empty storage list but capacity > 0, one panel with 3 of 4 devices
     * served, and 6 grid nodes give "2 generating, 1 storing, panel 3/4 · grid of 6". The max(1,
     * ...) counts capacity without listed storage as one store. Loads are only counted when
     * unmanaged, because distributors report their own device counts.
     */
    private static String summary(PowerGraph.Grid grid) {
        if (grid.isEmpty()) {
            return "No energy machine linked";
        }
        StringBuilder out = new StringBuilder();
        out.append(grid.sources().size()).append(" generating");
        if (!grid.storage().isEmpty() || grid.capacity() > 0) {
            out.append(", ").append(Math.max(1, grid.storage().size())).append(" storing");
        }
        for (PowerGraph.Distributor d : grid.distributors()) {
            out.append(", ").append(d.panel() ? "panel " : "controller ")
               .append(d.servedDevices()).append('/').append(d.devices());
        }
        if (!grid.isManaged()) {
            out.append(", ").append(grid.loads().size()).append(" drawing");
        }
        if (grid.gridNodes() > 0) {
            out.append(" · grid of ").append(grid.gridNodes());
        }
        return out.toString();
    }

    // ---- Lower row: bank / circuits / trend --------------------------------

    private static void drawFooter(PanelSurface surface, Rect rest, PowerGraph.Grid grid, float shownNet, float now) {
        // An unmanaged footer has no circuit list: the bank takes 36% of the width (at most 220)
        // and the trend card takes the rest.
        if (!grid.isManaged()) {
            // Two columns suffice, and the spare width becomes history.
            float bankW = Math.min(rest.w * 0.36f, 220f);
            drawBank(surface, rest.left(bankW), grid, shownNet, now);
            drawTrend(surface, rest.afterLeft(bankW + 12f), grid);
            return;
        }

        // A managed footer has a narrower bank (32%, at most 200). The trend only appears when the
        // circuits area is wider than 460 px. Example: circuits.w 600 gives trendW min(204, 200) =
        // 200, leaving the circuit list 388 px wide.
        float bankW = Math.min(rest.w * 0.32f, 200f);
        drawBank(surface, rest.left(bankW), grid, shownNet, now);

        Rect circuits = rest.afterLeft(bankW + 12f);
        if (circuits.w > 460f) {
            float trendW = Math.min(circuits.w * 0.34f, 200f);
            drawCircuits(surface, circuits.inset(0f, 0f, trendW + 12f, 0f), grid, now);
            drawTrend(surface, circuits.afterLeft(circuits.w - trendW), grid);
        } else {
            drawCircuits(surface, circuits, grid, now);
        }
    }

    // ---- Schematic: generation / distribution / demand ---------------------

    private static void drawSchematic(PanelSurface surface, Rect area, PowerGraph.Grid grid, float now) {
        if (area.isEmpty()) {
            return;
        }
        Shapes.card(surface, area, 8f, -15658216, -14407374);
        Rect content = area.inset(12f, 12f, 12f, 8f);

        // ---- Size the three columns to a single mass-conserving flow scale.
        float drawn = grid.bandNet();
        float inCharge = Math.max(0f, drawn);
        float outDischarge = Math.max(0f, -drawn);
        // Charging counts as demand and discharging counts as supply, so both columns measure the
        // same quantity and can balance.
        float demand = grid.consumed() + inCharge;
        float supplyDirect = grid.generated() + outDischarge;
        // A reported demand the scans cannot account for is surfaced, not hidden.
        float unaccounted = demand - supplyDirect > Math.max(15f, demand * 0.04f)
                ? demand - supplyDirect : 0f;
        float supply = supplyDirect + unaccounted;
        // The taller side sets the scale; the 0.001 floor keeps the division below finite when
        // nothing flows.
        float flow = Math.max(0.001f, Math.max(supply, demand));

        // A managed grid in a card 330 px wide or less is drawn with the flat two-column layout.
        boolean managed = grid.isManaged() && content.w > 330f;
        float switchboardW = managed ? Math.min(content.w * 0.21f, 128f) : 0f;
        float addressW = Math.min(content.w * (managed ? 0.19f : 0.26f), managed ? 96f : 128f);
        float leftX = content.x + addressW;
        float rightX = content.right() - addressW;
        // Centres the distribution column between the inner edges of the two 9 px address blocks
        // (leftX + 9 and rightX - 9).
        float switchboardX = (leftX + 9f + (rightX - 9f) - switchboardW) * 0.5f;

        float top = content.y + 16f;
        float colH = Math.max(30f, content.h - 34f);

        List<Stream> leftStreams = new ArrayList<>();
        List<Stream> flows = new ArrayList<>();
        List<Stream> dests = new ArrayList<>();
        List<int[]> destFlowRanges = new ArrayList<>(); // which dests each switchboard feeds

        float rowGap = 4f;

        // Scale chosen so the column with the most rows fits with its gaps.
        int leftRows = Math.max(1, grid.sources().size() + (outDischarge > 0.01f ? 1 : 0)
                + (unaccounted > 0.01f ? 1 : 0));
        int rightRows = Math.max(1, (managed ? grid.allCircuits().size() : grid.loads().size())
                + (inCharge > 0.01f ? 1 : 0) + 1);
        float scale = Math.max(12f, colH - rowGap * Math.max(leftRows, rightRows)) / flow;

        // ---- Left column: generation.
        surface.text(Text.track("Generation"), content.x, content.y, -10524813, 0.75f);
        if (managed) {
            surface.textCenter(Text.track("Distribution"), switchboardX + switchboardW * 0.5f,
                    content.y, -10524813, 0.75f);
        }
        surface.textRight(Text.track("Demand"), content.right(), content.y, -10524813, 0.75f);

        float leftY = top;
        for (PowerGraph.Node s : grid.sources()) {
            // A zero-rate source gets no height but still consumes a gap. Any positive rate is at
            // least 1.5 px tall, so a stack of many tiny rows can run slightly past colH.
            float h = Math.max(s.rate() > 0.005f ? 1.5f : 0f, s.rate() * scale);
            leftStreams.add(new Stream(s.label(), s.rate(), leftY, leftY + h,
                    s.role() == PowerGraph.Role.STORAGE ? -278748 : -13315175));
            leftY += h + rowGap;
        }
        if (outDischarge > 0.01f) {
            float h = Math.max(1.5f, outDischarge * scale);
            leftStreams.add(new Stream("Bank", outDischarge, leftY, leftY + h, -278748));
            leftY += h + rowGap;
        }
        if (unaccounted > 0.01f) {
            float h = Math.max(1.5f, unaccounted * scale);
            leftStreams.add(new Stream("Unmetered", unaccounted, leftY, leftY + h, -10524813));
        }

        // ---- Right column: demand, fed through the switchboards when managed.
        float loadY = top;
        if (managed) {
            float distY = top;
            // Each distributor's circuits are appended contiguously. destFlowRanges records their
            // [from, to) indices so the second weave can take exactly that subList. A switchboard
            // is at least 18 px tall, so it can be taller than its circuits and the two stacks
            // need not line up.
            for (PowerGraph.Distributor dist : grid.distributors()) {
                int from = dests.size();
                for (PowerGraph.Circuit p : dist.circuits()) {
                    float h = Math.max(p.served() > 0.005f ? 1.5f : 0f, p.served() * scale);
                    dests.add(new Stream(p.name(), p.served(), loadY, loadY + h, circuitColor(p)));
                    loadY += h + rowGap;
                }
                float h = Math.max(18f, dist.served() * scale);
                flows.add(new Stream(dist.label(), dist.served(), distY, distY + h,
                        dist.panel() ? Tokens.SERIES[4] : Tokens.SERIES[0]));
                destFlowRanges.add(new int[]{from, dests.size()});
                distY += h + rowGap;
            }
            // Charge and the unaccounted remainder hang off a "Direct" block.
            int direct = dests.size();
            appendTail(dests, grid, inCharge, supply, demand, scale, loadY, rowGap);
            if (dests.size() > direct) {
                float power = 0f;
                for (int i = direct; i < dests.size(); i++) {
                    power += dests.get(i).rate();
                }
                float h = Math.max(12f, power * scale);
                flows.add(new Stream("Direct", power, distY, distY + h, -10524813));
                destFlowRanges.add(new int[]{direct, dests.size()});
            }
        } else {
            // Unmanaged destinations are the charging Bank first, then loads in snapshot order,
            // then any surplus row.
            if (inCharge > 0.01f) {
                float h = Math.max(1.5f, inCharge * scale);
                dests.add(new Stream("Bank", inCharge, loadY, loadY + h, -13315175));
                loadY += h + rowGap;
            }
            for (PowerGraph.Node l : grid.loads()) {
                float h = Math.max(l.rate() > 0.005f ? 1.5f : 0f, l.rate() * scale);
                dests.add(new Stream(l.label(), l.rate(), loadY, loadY + h, Tokens.SERIES[0]));
                loadY += h + rowGap;
            }
            // This row marks supply exceeding demand, the mirror of the Unmetered row on the left.
            appendUnaccounted(dests, supply, demand, scale, loadY);
        }

        // ---- Ribbons. Drawn first so the address blocks sit on top of them.
        if (managed && !flows.isEmpty()) {
            weave(surface, leftStreams, flows, leftX + 9f, switchboardX, scale, now);
            for (int i = 0; i < flows.size(); i++) {
                int[] range = destFlowRanges.get(i);
                weave(surface, List.of(flows.get(i)), dests.subList(range[0], range[1]),
                        switchboardX + switchboardW, rightX - 9f, scale, now);
            }
        } else {
            weave(surface, leftStreams, dests, leftX + 9f, rightX - 9f, scale, now);
        }

        // ---- Address blocks and their rates.
        for (Stream s : leftStreams) {
            Shapes.roundedRect(surface, new Rect(leftX, s.top(), 9f, s.height()), 2f, s.color());
            drawStreamLabel(surface, content.x, leftX - 6f, s, false);
        }
        for (Stream d : dests) {
            Shapes.roundedRect(surface, new Rect(rightX - 9f, d.top(), 9f, d.height()), 2f, d.color());
            drawStreamLabel(surface, rightX + 6f, content.right(), d, true);
        }
        if (managed) {
            for (int i = 0; i < flows.size(); i++) {
                // The only flow past the distributor count is the Direct block; it gets null, so
                // drawSwitchboard shows only its name and rate.
                drawSwitchboard(surface, new Rect(switchboardX, flows.get(i).top(), switchboardW, flows.get(i).height()),
                        flows.get(i), i < grid.distributors().size() ? grid.distributors().get(i) : null);
            }
        }

        if (leftStreams.isEmpty()) {
            surface.textCenterV("Nothing is generating", content.centerX(), content.centerY(),
                    -10524813, 1f);
        }
    }

    /**
     * Adds the charging Bank row and then any surplus row, and returns the y below the last row it
     * placed.
     */
    private static float appendTail(List<Stream> out, PowerGraph.Grid grid, float inCharge, float supply,
                                    float demand, float scale, float loadY, float rowGap) {
        float y = loadY;
        if (inCharge > 0.01f) {
            float h = Math.max(1.5f, inCharge * scale);
            out.add(new Stream("Bank", inCharge, y, y + h, -13315175));
            y += h + rowGap;
        }
        return appendUnaccounted(out, supply, demand, scale, y);
    }

    /**
     * The surplus must exceed max(15, 4% of supply). Example: supply 1000 and demand 900 gives 100
     * > 40, so a 100-rate row is added; supply 1000 and demand 970 adds nothing and returns y
     * unchanged.
     */
    private static float appendUnaccounted(List<Stream> out, float supply, float demand, float scale, float y) {
        float missing = supply - demand;
        if (missing <= Math.max(15f, supply * 0.04f)) {
            return y;
        }
        float h = Math.max(1.5f, missing * scale);
        out.add(new Stream("Unaccounted", missing, y, y + h, -42425));
        // The returned y always advances by a fixed 4 px rather than the caller's rowGap.
        return y + h + 4f;
    }

    /**
     * top and bottom are pixel edges in the column and rate is in the units the labels print as
     * FE/t; height() never drops below 1.5 px, so even a zero-rate row shows as a sliver.
     */
    private record Stream(String name, float rate, float top, float bottom, int color) {
        float height() {
            return Math.max(1.5f, bottom - top);
        }
    }

    /**
     * Conserving crossing between two stacks. Both stacks are cumulative; the
     * flow between them is emitted where the source and destination boundaries
     * overlap, so neither column can borrow width the other did not give.
     */
    private static void weave(PanelSurface surface, List<Stream> from, List<Stream> to,
                              float x0, float x1, float scale, float now) {
        // ti and taken persist across sources: taken is how much of the current target's rate is
        // already filled. Example: sources 30 and 20 into targets 25 and 25 give 25 into target 0,
        // then 5 into target 1 (taken 5), then the second source's 20 into target 1 (taken 25).
        // Widths use rate * scale, not height(), so ribbons can be thinner than minimum-height
        // blocks.
        int ti = 0;
        float taken = 0f;
        for (Stream source : from) {
            float power = source.rate();
            float out = source.top();
            // The loop stops when the targets run out, so a source's rate beyond the destinations'
            // total is not drawn.
            while (power > 0.001f && ti < to.size()) {
                Stream target = to.get(ti);
                float room = target.rate() - taken;
                // A full or zero-rate target is skipped and its fill counter resets for the next
                // one.
                if (room <= 0.001f) {
                    ti++;
                    taken = 0f;
                    continue;
                }
                float carried = Math.min(power, room);
                float h = carried * scale;
                float fromY = out;
                // The ribbon lands below the part of the target already filled, so successive
                // sources stack inside it without overlapping.
                float toY = target.top() + taken * scale;
                PageArt.ribbon(surface, x0, fromY, fromY + h, x1, toY, toY + h,
                        Tokens.alpha(source.color(), 0.52f), Tokens.alpha(target.color(), 0.52f));
                // The moving-dot thickness follows the ribbon height, clamped to 1.2–2.6 px.
                PageArt.ribbonFlow(surface, x0, fromY + h * 0.5f, x1, toY + h * 0.5f,
                        Math.max(1.2f, Math.min(2.6f, h * 0.28f)), target.color(), carried, FLOW_SCALE, now);
                out += h;
                power -= carried;
                taken += carried;
            }
        }
    }

    /**
     * Detail grows with height: under 20 px only the box, then the name, the rate from 32 px, the
     * policy from 46 px (needs a distributor), and the device count from 58 px.
     */
    private static void drawSwitchboard(PanelSurface surface, Rect rect, Stream flow, PowerGraph.Distributor dist) {
        int c = flow.color();
        Shapes.roundedRect(surface, rect, 4f, Tokens.alpha(c, 0.16f));
        Shapes.roundedRectOutline(surface, rect, 4f, 1f, Tokens.alpha(c, 0.55f));
        if (rect.h < 20f) {
            return;
        }
        Rect in = rect.inset(6f, 4f, 6f, 4f);
        surface.text(Text.truncate(surface, flow.name(), in.w, 0.75f), in.x, in.y, -1249550, 0.75f);
        if (rect.h >= 32f) {
            surface.text(Text.value(flow.rate()) + " FE/t", in.x, in.y + 11f, c, 0.75f);
        }
        if (dist == null || rect.h < 46f) {
            return;
        }
        if (!dist.policy().isEmpty()) {
            surface.text(Text.truncate(surface, dist.policy(), in.w, 0.75f), in.x, in.y + 22f, -10524813, 0.75f);
        }
        if (dist.devices() > 0 && rect.h >= 58f) {
            // The running count changes tone when any device has been shed.
            int fill = dist.shedDevices() > 0 ? -278748 : -6774611;
            surface.text(dist.servedDevices() + " of " + dist.devices() + " running",
                    in.x, in.y + 33f, fill, 0.75f);
        }
    }

    /**
     * The switch expression must cover every State constant, so adding one will not compile until
     * it is given a tone here.
     */
    private static int circuitColor(PowerGraph.Circuit circuit) {
        return switch (circuit.state()) {
            case OK -> Tokens.SERIES[0];
            case IDLE -> -10524813;
            case RATIONED, PARTIAL -> -278748;
            case FLOOR, RECHARGING -> Tokens.SERIES[2];
            case SHED, OVER_CAPACITY, OPEN, TRIPPED -> -42425;
        };
    }

    /**
     * Rows under 11 px get no label. From 24 px they get the name above the rate; otherwise only
     * the name, centred. value = true left-aligns text in the right column; false right-aligns it
     * against the left blocks.
     */
    private static void drawStreamLabel(PanelSurface surface, float lx, float rx, Stream s, boolean value) {
        if (s.height() < 11f) {
            return;
        }
        float centre = (s.top() + s.bottom()) * 0.5f;
        float width = rx - lx;
        String rate = Text.value(s.rate()) + " FE/t";
        String label = Text.truncate(surface, s.name(), width, 0.75f);
        if (s.height() >= 24f) {
            if (value) {
                surface.text(label, lx, centre - 10f, -6774611, 0.75f);
                surface.text(rate, lx, centre + 1f, s.color(), 0.75f);
            } else {
                surface.textRight(label, rx, centre - 10f, -6774611, 0.75f);
                surface.textRight(rate, rx, centre + 1f, s.color(), 0.75f);
            }
            return;
        }
        if (value) {
            surface.textV(label, lx, centre, -6774611, 0.75f);
        } else {
            surface.textRightV(label, rx, centre, -6774611, 0.75f);
        }
    }

    // ---- Circuits ----------------------------------------------------------
    private static void drawCircuits(PanelSurface surface, Rect area, PowerGraph.Grid grid, float now) {
        // The list needs at least 40 px, enough for the heading and one row.
        if (area.isEmpty() || area.h < 40f) {
            return;
        }
        Shapes.card(surface, area, 8f, -15658216, -14407374);
        Rect in = area.inset(12f);
        surface.text(Text.track("Circuits"), in.x, in.y, -10524813, 0.75f);

        // Every circuit behind any panel on the network, in one list.
        List<PowerGraph.Circuit> all = grid.allCircuits();
        if (all.isEmpty()) {
            surface.textCenterV("Nothing wired to any output", in.centerX(), in.centerY(),
                    -10524813, 1f);
            return;
        }

        Rect rect = in.below(15f);

        // The first controller's priority tiers head the list.
        PowerGraph.Distributor first = grid.distributors().get(0);
        // The tier strip takes 20 px plus a 6 px gap, and only when at least 62 px remain for it
        // and the rows.
        if (first.tierTotal().length > 0 && rect.h >= 62f) {
            drawTiers(surface, rect.top(20f), first);
            rect = rect.below(26f);
        }

        // Every bar shares one axis: the largest ceiling, demand or served rate.
        float widest = 1f;
        for (PowerGraph.Circuit c : all) {
            widest = Math.max(widest, Math.max(c.ceiling(), Math.max(c.demand(), c.served())));
        }

        // Row height is the space per circuit, clamped to 13–22 px. Example: rect.h 100 with 10
        // circuits gives 10, raised to 13, so capacity = 7, seven rows are drawn and "3 more"
        // appears.
        float rowH = Math.max(13f, Math.min(22f, rect.h / Math.max(1, all.size())));
        int capacity = Math.max(1, (int) (rect.h / rowH));
        int shown = Math.min(all.size(), capacity);
        for (int i = 0; i < shown; i++) {
            Rect row = new Rect(rect.x, rect.y + i * rowH, rect.w, rowH - 2f);
            drawCircuitRow(surface, row, all.get(i), widest, now);
        }
        if (shown < all.size()) {
            surface.textRight((all.size() - shown) + " more", in.right(), in.bottom() - 9f,
                    -10524813, 0.75f);
        }
    }

    private static void drawCircuitRow(PanelSurface surface, Rect row, PowerGraph.Circuit c, float scale, float now) {
        int colour = circuitColor(c);
        // The name column takes 28% (at most 76) and the readout 22% (at most 74); the track keeps
        // the rest, at least 8 px.
        float nameW = Math.min(row.w * 0.28f, 76f);
        float readoutW = Math.min(row.w * 0.22f, 74f);
        Rect track = new Rect(row.x + nameW, row.centerY() - 4f,
                Math.max(8f, row.w - nameW - readoutW - 8f), 8f);

        surface.textRightV(Text.truncate(surface, c.name(), nameW - 6f, 0.75f),
                row.x + nameW - 6f, row.centerY(), -6774611, 0.75f);

        Shapes.roundedRect(surface, track, 3f, Tokens.alpha(-13486012, 0.55f));
        // Served rate as a filled bar, unmet demand outlined beyond it.
        float offered = track.w * Math.min(1f, c.demand() / scale);
        float kept = track.w * Math.min(1f, c.served() / scale);
        if (kept > 0.5f) {
            Shapes.roundedRect(surface, new Rect(track.x, track.y, kept, track.h), 3f, colour);
        }
        // The unmet-demand outline is only drawn when it is wider than 1 px, so rounding noise
        // leaves no sliver.
        if (offered > kept + 1f) {
            Shapes.roundedRectOutline(surface, new Rect(track.x + kept, track.y, offered - kept, track.h),
                    3f, 1f, Tokens.alpha(-42425, 0.75f));
        }
        // Ceiling and floor markers.
        if (c.ceiling() > 0) {
            float x = track.x + track.w * Math.min(1f, c.ceiling() / scale);
            Shapes.rect(surface, x - 0.5f, track.y - 2f, 1f, track.h + 4f,
                    Tokens.alpha(-6774611, 0.8f));
        }
        if (c.floorPct() > 0) {
            // The floor marker is placed at floorPct percent of the track width, not on the rate
            // axis that the ceiling marker uses.
            float x = track.x + track.w * Math.min(1f, c.floorPct() / 100f);
            Shapes.rect(surface, x - 0.5f, track.y, 1f, track.h,
                    Tokens.alpha(Tokens.SERIES[2], 0.7f));
        }

        // An OK circuit shows its served rate; every other state shows its label, tinted with the
        // state tone only when the state is a fault.
        String readout = c.state() == PowerGraph.Circuit.State.OK
                ? Text.value(c.served()) + " FE/t"
                : c.state().label();
        surface.textV(Text.truncate(surface, readout, readoutW - 4f, 0.75f),
                track.right() + 8f, row.centerY(), c.state().isFault() ? colour : -10524813, 0.75f);

        if (c.served() > 0.5f && kept > 6f) {
            // The phase mixes time with the name's hash, so the highlights on different rows do
            // not move in step.
            float phase = (now * 0.55f + (c.name().hashCode() & 0x3FF) * 0.013f) % 1f;
            Shapes.rect(surface, track.x + kept * phase, track.y, 1.5f, track.h,
                    Tokens.alpha(0xFFFFFFFF, 0.28f));
        }
    }

    private static void drawTiers(PanelSurface surface, Rect area, PowerGraph.Distributor dist) {
        FePriority[] tiers = FePriority.values();
        // There is one cell per FePriority constant; the loop also stops at the distributor's
        // tierTotal length, and a missing tierServed entry counts as 0.
        float cell = area.w / tiers.length;
        for (int i = 0; i < tiers.length && i < dist.tierTotal().length; i++) {
            int total = dist.tierTotal()[i];
            int served = i < dist.tierServed().length ? dist.tierServed()[i] : 0;
            float cx = area.x + cell * i;
            // The tone has four cases: no devices in the tier, all served, some served, or none
            // served.
            int tone = total == 0 ? -10524813
                    : served >= total ? -13315175
                    : served > 0 ? -278748 : -42425;
            surface.text(tiers[i].getDisplayName().substring(0, 1), cx, area.y, -10524813, 0.75f);
            surface.text(total == 0 ? "-" : served + "/" + total, cx + 9f, area.y, tone, 0.75f);
            Shapes.rect(surface, cx, area.y + 12f, cell - 6f, 1f, Tokens.alpha(-13486012, 0.7f));
            if (total > 0) {
                // The bar width is served/total of the cell; the total > 0 guard avoids dividing
                // by zero.
                Shapes.rect(surface, cx, area.y + 11f, (cell - 6f) * ((float) served / total), 2f, tone);
            }
        }
    }

    // ---- Bank --------------------------------------------------------------

    private static void drawBank(PanelSurface surface, Rect area, PowerGraph.Grid grid, float shownNet, float now) {
        if (area.isEmpty()) {
            return;
        }
        Shapes.card(surface, area, 8f, -15658216, -14407374);
        Rect in = area.inset(12f);
        surface.text(Text.track(grid.isManaged() ? "Reserve" : "Storage"), in.x, in.y, -10524813, 0.75f);

        if (!grid.hasStorage()) {
            surface.textCenterV("No buffer", in.centerX(), in.centerY() - 4f, -6774611, 1f);
            surface.textCenterV("Generation feeds load directly", in.centerX(), in.centerY() + 10f,
                    -10524813, 0.75f);
            return;
        }

        // A 2×4 cell grid is used when the snapshot reports no layout.
        int cols = grid.cellColumns() > 0 ? grid.cellColumns() : 2;
        int rows = grid.cellRows() > 0 ? grid.cellRows() : 4;
        float fill = grid.fill();
        // Fill below 12% and below 30% pick two warning tones; anything higher uses the healthy
        // tone.
        int tone = fill < 0.12f ? -42425
                : fill < 0.30f ? -278748 : -13315175;

        float gauge = Math.min(in.w * 0.34f, 62f);
        Rect bankRect = new Rect(in.x, in.y + 16f, gauge, Math.max(20f, in.h - 22f));
        // The cells animate only while the eased net rate is above 1.
        PageArt.cells(surface, bankRect, cols, rows, fill, tone, shownNet > 1f, now);

        // Readout to the right of the gauge.
        float readX = bankRect.right() + 12f;
        float readW = Math.max(10f, in.right() - readX);
        surface.text(Text.value(fill * 100f) + "%", readX, bankRect.y + 2f, -1249550, 2f);

        // The ±1 dead band stops tiny fluctuations from flickering between charging and draining.
        String motion = shownNet > 1f ? "charging" : shownNet < -1f ? "draining" : "holding";
        int motionColour = shownNet > 1f ? -13315175 : shownNet < -1f ? -278748 : -10524813;
        surface.text(Text.delta(shownNet, 0) + " FE/t", readX, bankRect.y + 26f, motionColour, 1f);
        surface.text(motion, readX, bankRect.y + 38f, -10524813, 0.75f);

        if (grid.capacity() > 0 && Math.abs(shownNet) > 1f) {
            // Draining divides what is stored by -shownNet * 20; filling divides the remaining
            // room. Example: stored 5000 at net -50 gives 5000 / 1000 = 5 before formatting.
            // Nothing is drawn when PageArt.duration returns null.
            float eta = shownNet < 0
                    ? grid.stored() / (-shownNet * 20f)
                    : (grid.capacity() - grid.stored()) / (shownNet * 20f);
            String when = PageArt.duration(eta, 36000f);
            if (when != null) {
                surface.text(Text.truncate(surface, (shownNet < 0 ? "empty in " : "full in ") + when, readW, 0.75f),
                        readX, bankRect.y + 52f, shownNet < 0 ? -278748 : -6774611, 0.75f);
            }
        }

        surface.text(Text.truncate(surface,
                Text.value(grid.stored()) + " of " + Text.value(grid.capacity()), readW, 0.75f),
                readX, bankRect.bottom() - 10f, -10524813, 0.75f);
    }

    // ---- Stored-energy trend ----------------------------------------------

    private static void drawTrend(PanelSurface surface, Rect area, PowerGraph.Grid grid) {
        // The trend needs 50 px of height and at least two samples to draw a line.
        if (area.isEmpty() || area.h < 50f) {
            return;
        }
        Shapes.card(surface, area, 8f, -15658216, -14407374);
        Rect in = area.inset(12f);
        surface.text(Text.track("Stored energy"), in.x, in.y, -10524813, 0.75f);

        Rect plot = in.below(16f);
        float[] history = grid.storedHistory();
        if (history == null || history.length < 2 || plot.isEmpty()) {
            surface.textCenterV("Waiting for history", plot.centerX(), plot.centerY(), -10524813, 1f);
            return;
        }

        // Samples are normalised to capacity (at least 1) and clamped to 0..1, so with no capacity
        // every positive sample sits at the top edge.
        float ceiling = Math.max(grid.capacity(), 1f);
        int n = history.length;
        float[] points = new float[n * 2];
        for (int i = 0; i < n; i++) {
            // Samples are spread evenly across the plot width, the first at the left edge and the
            // last at the right.
            points[i * 2] = plot.x + plot.w * (n == 1 ? 0f : (float) i / (n - 1));
            float v = Math.max(0f, Math.min(1f, history[i] / ceiling));
            points[i * 2 + 1] = plot.bottom() - plot.h * v;
        }
        Shapes.areaFill(surface, points, n, plot.bottom(),
                Tokens.alpha(-13315175, 0.22f), Tokens.alpha(-13315175, 0f));
        Shapes.polyline(surface, points, n, 2f, -13315175);

        // Capacity reference and its name, so the curve has a scale.
        Shapes.rect(surface, plot.x, Math.round(plot.y), plot.w, 1f, Tokens.alpha(-13486012, 0.8f));
        surface.textRight("capacity " + Text.value(ceiling), plot.right(), plot.y + 2f,
                -10524813, 0.75f);
    }

    // ---- Empty state --------------------------------------------------------

    private static void drawEmpty(PanelSurface surface, Rect area) {
        // The empty state is a fixed four-line message centred in the card, with no data from the
        // grid.
        Shapes.card(surface, area, 8f, -15658216, -14407374);
        float cx = area.centerX();
        surface.textCenter("Nothing on this network yet", cx, area.centerY() - 22f,
                -6774611, 1f);
        surface.textCenter("Point a Display Link from a dynamo, power connector, accumulator,",
                cx, area.centerY() - 6f, -10524813, 0.75f);
        surface.textCenter("capacitor bank, electric motor or alternator at this panel.",
                cx, area.centerY() + 6f, -10524813, 0.75f);
        surface.textCenter("Link a Distribution Unit or Battery Controller to see it divide the load.",
                cx, area.centerY() + 22f, -10524813, 0.75f);
    }
}
