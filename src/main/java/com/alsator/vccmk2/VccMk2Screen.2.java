/*
 * Renders the VCC Mk2 container screen's sensor, Bind and schematic panels from the menu's block
 * entity, and computes the layout those panels share. Sensor cells read each peripheral's state
 * and show it as a colour, a label and a tooltip. The Bind table draws eight engine rows whose
 * backings line up with the menu's real slot positions. The schematic helpers derive {x,y,w,h}
 * rectangles from the stage bounds, turn linked propeller positions into screen points through the
 * projection held in mixView, and fit a zoom to them. Every draw call accepts a null block entity
 * and draws those parts as empty.
 */
package com.alsator.vccmk2;

import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {

    /**
     * Button labels for the AXES block; the array length sets both the button count and the
     * per-button width in mixAxisBtnRect.
     */
    private static final String[] AXES = {"Throttle", "Vertical", "Yaw", "Pitch", "Roll"};
    /**
     * Projection currently shown by the schematic, starting at TOP; mixProjectLocal reads it, so
     * every computed node position depends on it.
     */
    private MixView mixView = MixView.TOP;

    /**
     * Indexed by sensor family 0..3, the same index passed to sensorState and the other per-family
     * getters. SENSOR_ABBR and SENSOR_UNLOCKS are parallel to it, and the cockpit strip loops over
     * exactly four entries.
     */
    private static final String[] SENSOR_NAMES = {"Gimbal", "Altitude", "Velocity", "Nav Table"};
    /** 3-letter cockpit-strip abbreviations, parallel to {@link #SENSOR_NAMES}. */
    private static final String[] SENSOR_ABBR = {"GMB", "ALT", "VEL", "NAV"};
    /**
     * Unlock text used as the tooltip body in the Hangar cell and as the third tooltip line in the
     * cockpit strip.
     */
    private static final String[] SENSOR_UNLOCKS = {
            "Unlocks stabilized attitude (self-leveling).",
            "Unlocks altitude hold and the ALT readout.",
            "Unlocks true ground speed on the gauges.",
            "Unlocks Auto heading and waypoint guidance."};

    // -- Sensor Hangar: one full cell per peripheral (Gimbal/Altitude/Velocity/NavTable) ----

    /** One Hangar row: status dot + name + status (connected / bound-lost / none). */
    private void drawHangarSensorCell(GuiGraphics g, VccMk2BlockEntity be, int family, int mx, int my) {
        // Cell bounds as {x, y, w, h}; the same rectangle drives the background, the hover test
        // and the tooltip.
        int[] r = hangarSensorRect(family);
        // A missing block entity is treated as state 0, so the cell draws as unbound.
        int state = be != null ? be.sensorState(family) : 0;     // 0 none / 1 connected / 2 lost
        // Manual means an explicit bound position exists; it picks LINK over AUTO, enables the
        // hover highlight and selects the tooltip hint.
        boolean manual = be != null && be.sensorManualPos(family) != null;
        BlockPos eff = be != null ? be.sensorEffectivePos(family) : null;
        boolean connected = state == 1;
        boolean hover = inRect(mx, my, r[0], r[1], r[2], r[3]);
        // Same colour mapping as the cockpit strip, so the two views agree; change both together.
        int stateColor = connected ? 0xFF7BD68A : state == 2 ? 0xFFE07070 : 0xFF39414C;

        // The hover highlight appears only on manually bound cells, the ones the tooltip describes
        // as clickable to clear.
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3],
                hover && manual ? 0xFF161C25 : 0xFF11161D);
        g.renderOutline(r[0], r[1], r[2], r[3], hover && manual ? stateColor : 0xFF8A6E3C);

        // Status dot
        g.fill(r[0] + 6, r[1] + 6, r[0] + 12, r[1] + 12, stateColor);
        // The outline is the state colour dimmed to 60%, giving the dot a darker rim.
        g.renderOutline(r[0] + 6, r[1] + 6, 6, 6, dim(stateColor, 0.6));

        g.drawString(this.font, SENSOR_NAMES[family], r[0] + 18, r[1] + 3,
                connected ? 0xFFE2E7ED : 0xFF8A95A0, false);

        String line2;
        int line2Color;
        if (connected) {
            // The mode prefix is followed by the offset from the VCC, e.g. a manual sensor 3
            // blocks along +X and 1 up gives "LINK (+3, +1, +0)"; with no effective position, or
            // an offset too large for relText, only the prefix remains.
            line2 = (manual ? "LINK " : "AUTO ") + (eff != null ? relText(be, eff) : "");
            line2Color = 0xFF7BD68A;
        } else if (state == 2) {
            line2 = "LOST";
            line2Color = 0xFFE07070;
        } else {
            line2 = "none";
            line2Color = 0xFF39414C;
        }
        g.drawString(this.font, line2, r[0] + 18, r[1] + 14, line2Color, false);

        // The tooltip gets the cell rectangle and mouse position; its last line depends on whether
        // the binding is manual.
        tip(mx, my, r[0], r[1], r[2], r[3],
                SENSOR_NAMES[family] + " sensor", SENSOR_UNLOCKS[family],
                manual ? "Bound by Display Link. Click to clear."
                        : "Aim a Display Link from the sensor to this VCC.");
    }

    // -- Cockpit status strip: four small connectivity cells ---------------------------------

    /** Draws the four sensor cells right-aligned in the header band. Colour mirrors the
     *  Hangar dot: green when connected, red when lost, dim grey when unbound. */
    private void drawCockpitSensorStrip(GuiGraphics g, VccMk2BlockEntity be, int mx, int my) {
        // Four 42-px cells with 6-px gaps give totalW = 4*42 + 3*6 = 186.
        int cellW = 42, gap = 6;
        int n = 4;
        int totalW = n * cellW + (n - 1) * gap;
        // Right-aligns the strip with a 22-px margin from the stage's right edge.
        int x0 = stageX() + stageW() - 22 - totalW;
        int y0 = stageY() + 10;
        for (int i = 0; i < 4; i++) {
            int cx = x0 + i * (cellW + gap);
            int state = be != null ? be.sensorState(i) : 0;
            boolean connected = state == 1;
            int color = connected ? 0xFF7BD68A : state == 2 ? 0xFFE07070 : 0xFF39414C;
            g.fill(cx, y0, cx + cellW, y0 + 14, 0xFF11161D);
            // Connected cells get a dimmed green outline; others keep the bronze frame.
            g.renderOutline(cx, y0, cellW, 14, connected ? dim(color, 0.7) : 0xFF8A6E3C);
            // Small filled square dot
            g.fill(cx + 4, y0 + 5, cx + 9, y0 + 10, color);
            g.drawString(this.font, SENSOR_ABBR[i], cx + 13, y0 + 3,
                    connected ? 0xFFE2E7ED : 0xFF8A95A0, false);

            String headline = SENSOR_NAMES[i] + " sensor";
            String body = connected ? "Connected."
                    : state == 2 ? "Bound but offline."
                    : "Not linked. Bind in the Hangar.";
            // Tooltip lines are the sensor name, the connection status and then the unlock text.
            tip(mx, my, cx, y0, cellW, 14, headline, body, SENSOR_UNLOCKS[i]);
        }
    }

    // -- Engines & Bind ----------------------------------------------------------------------
    // A graphic drop-targeted table: 8 equal rows x 6 columns spanning the stage width; the
    // slot positions come from the menu, so the table lines up with the menu's slots.

    /** Y of the inventory dock panel. */
    private int bindDockTop() { return 260; }
    /** Y of the bulk BIND ALL / CLEAR ALL buttons and the count line, just above the dock. */
    private int bindFooterY() { return 244; }

    // table geometry: {x, width, tableY, rowH}
    private int[] bindTableGeom() {
        // The table is inset 22 px on each side, so its width is the stage width minus 44.
        int x = stageX() + 22;
        int w = stageW() - 44;
        // Rows start at y 82 and are 20 px tall, so the eight rows end at 242, just above the
        // footer at bindFooterY.
        return new int[]{x, w, 82, 20};
    }
    /**
     * Row item Y comes from the menu so the drawn backings sit under the real slots.
     */
    private int bindRowItemY(int r) { return VccMk2Menu.rowItemY(r); }
    private int bindColPart() { return 196; }
    private int bindColOut()  { return 240; }
    private int bindColType() { return 302; }
    private int bindColRole() { return 380; }
    private int[] partSlotXY(int r) { return VccMk2Menu.partSlotXY(r); }
    private int[] outSlotXY(int r, int s) { return VccMk2Menu.outSlotXY(r, s); }     // 1 output OR 2 freq
    /**
     * The x of 302 must equal bindColType; the box starts 1 px above the item row and is 18 px
     * tall, matching a slot backing.
     */
    private int[] bindTypeRect(int r) { return new int[]{302, VccMk2Menu.rowItemY(r) - 1, 70, 18}; }
    private int[] dockSlotXY(int i) { return VccMk2Menu.dockSlotXY(i); }

    private void drawBind(GuiGraphics g, int mx, int my) {
        // May be null; every helper below accepts that and draws empty rows.
        VccMk2BlockEntity be = menu.blockEntity();
        int[] tg = bindTableGeom();
        int x = tg[0], w = tg[1], tableY = tg[2], rowH = tg[3];
        int xRight = x + w;

        // Title + engine count
        g.drawString(this.font, "Bind  ·  Hardware", x, stageY() + 12, 0xFFE2E7ED, false);
        int count = be != null ? be.boundRowCount() : 0;
        // The count uses boundRowCount; the badge turns green once at least one row is bound.
        badge(g, xRight - 100, stageY() + 10, count + " / 8 ENGINES", count > 0 ? 0xFF7BD68A : 0xFF8A95A0);
        g.drawString(this.font,
                "Drag linked cards from your inventory. Switch a row to REDSTONE to drive a burner or jet by frequency.",
                x, stageY() + 28, 0xFF8A95A0, false);

        // Column headers
        int colHeadY = tableY - 12;
        // The OK column sits 18 px in from the table's right edge; its header is shifted 4 px left
        // to centre over the 8-px indicator.
        int colOk = xRight - 18;
        g.drawString(this.font, "#", x + 6, colHeadY, 0xFF8A95A0, false);
        g.drawString(this.font, "PART", bindColPart(), colHeadY, 0xFFF0CD78, false);
        g.drawString(this.font, "OUTPUT", bindColOut(), colHeadY, 0xFFF0CD78, false);
        g.drawString(this.font, "TYPE", bindColType(), colHeadY, 0xFFF0CD78, false);
        g.drawString(this.font, "ROLES", bindColRole(), colHeadY, 0xFFF0CD78, false);
        g.drawString(this.font, "OK", colOk - 4, colHeadY, 0xFFF0CD78, false);
        g.fill(x, colHeadY + 11, xRight, colHeadY + 12, 0xFF8A6E3C);

        for (int r = 0; r < 8; r++) {
            int y = tableY + r * rowH;
            // Stripes are rowH - 2 tall, leaving a 2-px gap between rows, and alternate shade by
            // row parity.
            g.fill(x, y, xRight, y + rowH - 2, r % 2 == 0 ? 0xFF12171F : 0xFF0D1219);
            int iY = bindRowItemY(r);

            // Row numbers are shown 1-based.
            g.drawString(this.font, Integer.toString(r + 1), x + 6, iY + 4, 0xFF8A95A0, false);
            drawBindRow(g, be, r, mx, my, colOk);
        }

        // Bulk actions just above the dock, with the count line to their left
        int fy = bindFooterY();
        int[] counts = inventoryCardCounts();
        g.drawString(this.font, counts[0] + " propeller, " + counts[1] + " governor cards in inventory",
                x, fy + 3, 0xFF8A95A0, false);
        // CLEAR ALL sits at xRight - 112 and BIND ALL 114 px further left, each 108 wide, leaving
        // a 6-px gap; each tip uses the same rectangle as its button, so move both together.
        button(g, xRight - 226, fy, 108, 14, "BIND ALL", 0xFF7BD68A, mx, my);
        tip(mx, my, xRight - 226, fy, 108, 14, "Bind All", "Auto-fill empty kinetic rows from your inventory.");
        button(g, xRight - 112, fy, 108, 14, "CLEAR ALL", 0xFFE07070, mx, my);
        tip(mx, my, xRight - 112, fy, 108, 14, "Clear All", "Return every card and frequency to you.");

        // The dock backing is drawn last, after the table and footer.
        drawBindDock(g, x, xRight, mx, my);
    }

    private void drawBindRow(GuiGraphics g, VccMk2BlockEntity be, int r, int mx, int my, int colOk) {
        // Redstone is false when the block entity is null, so a null entity always takes the
        // kinetic branch, whose every access is guarded. The redstone branch can dereference be
        // directly because reaching it implies be is non-null.
        boolean redstone = be != null && be.isRedstoneEngine(r);
        int iY = bindRowItemY(r);

        // -- PART: a graphic card slot ---------------------------------------------------------
        boolean slotted = be != null && !be.cards().getStackInSlot(VccMk2BlockEntity.propSlot(r)).isEmpty();
        // Linked needs the card in the part slot to carry a position; a slotted but unlinked card
        // shows amber instead of green.
        boolean linked = be != null && be.linkedPos(VccMk2BlockEntity.propSlot(r), "FccPropellerCard") != null;
        int[] ps = partSlotXY(r);
        // Green when linked, amber when slotted but unlinked, bronze when empty; only an empty
        // slot shows the "+" hint.
        slotBack(g, ps[0], ps[1], linked ? 0xFF7BD68A : slotted ? 0xFFF5C064 : 0xFF8A6E3C, !slotted);
        // The hint area is the 18x18 backing, 1 px outside the 16x16 item.
        if (!slotted) tip(mx, my, ps[0] - 1, ps[1] - 1, 18, 18, "Part (engine " + (r + 1) + ")",
                "Drag a propeller card here. Right-click the part in-world first to link its position.");

        // -- OUTPUT: a governor slot in kinetic, frequency slots in redstone -------------------
        boolean routed;
        if (redstone) {
            // In redstone mode the row counts as routed once it has a frequency.
            routed = be.hasEngineFreq(r);
            for (int s = 0; s < 2; s++) {
                int[] os = outSlotXY(r, s);
                boolean filled = !be.engineFreqStack(r, s).isEmpty();
                slotBack(g, os[0], os[1], filled ? 0xFF78E6CD : 0xFF8A6E3C, !filled);
                if (!filled) tip(mx, my, os[0] - 1, os[1] - 1, 18, 18, "Frequency " + (s + 1),
                        "Drag any item here to set the redstone frequency the VCC transmits on.");
            }
            // The meter sits right after the second frequency slot; since this branch only runs
            // when redstone is true, its active flag is just routed.
            drawMockSignal(g, outSlotXY(r, 1)[0] + 18, iY, redstone && routed);
        } else {
            boolean govSlotted = be != null && !be.cards().getStackInSlot(VccMk2BlockEntity.govSlot(r)).isEmpty();
            // Kinetic routing depends on hasGovernor, not on the slot being filled, so a slotted
            // card that is not a valid governor stays amber.
            routed = be != null && be.hasGovernor(r);
            int[] os = outSlotXY(r, 0);
            slotBack(g, os[0], os[1], routed ? 0xFF7BD68A : govSlotted ? 0xFFF5C064 : 0xFF8A6E3C, !govSlotted);
            if (!govSlotted) tip(mx, my, os[0] - 1, os[1] - 1, 18, 18, "Governor (engine " + (r + 1) + ")",
                    "Drag a governor card here so the VCC can drive this engine's RPM.");
        }

        // -- TYPE toggle ------------------------------------------------------------------------
        int[] tr = bindTypeRect(r);
        boolean tHover = inRect(mx, my, tr[0], tr[1], tr[2], tr[3]);
        int accent = redstone ? 0xFF78E6CD : 0xFFF0CD78;
        g.fill(tr[0], tr[1], tr[0] + tr[2], tr[1] + tr[3], tHover ? 0xFF161C25 : 0xFF11161D);
        g.renderOutline(tr[0], tr[1], tr[2], tr[3], accent);
        String typeText = redstone ? "REDSTONE" : "KINETIC";
        // Centres the label horizontally in the 70-px toggle.
        g.drawString(this.font, typeText, tr[0] + (tr[2] - font.width(typeText)) / 2, tr[1] + 5, accent, false);
        tip(mx, my, tr[0], tr[1], tr[2], tr[3], "Output type",
                redstone ? "Redstone: transmits 0-15 on a frequency. Click for kinetic."
                         : "Kinetic: drives a governor's RPM. Click for redstone.");

        // -- ROLES colour dots -------------------------------------------------------------------
        drawBindRoles(g, be, r, bindColRole(), iY + 4);

        // -- OK: linked AND routed ----------------------------------------------------------------
        g.fill(colOk, iY + 4, colOk + 8, iY + 12,
                linked && routed ? 0xFF7BD68A : !linked && !routed ? 0xFF39414C : 0xFFF5C064);
    }

    /** An item-slot backing outlined in {@code tint}; an empty slot shows a "+" hint. */
    private void slotBack(GuiGraphics g, int x, int y, int tint, boolean empty) {
        // The backing is 18x18, one pixel around the 16x16 item area.
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF05080C);
        g.renderOutline(x - 1, y - 1, 18, 18, tint);
        if (empty) g.drawString(this.font, "+", x + 5, y + 4, 0xFF39414C, false);
    }

    /** A pulsing signal meter beside a redstone frequency slot. */
    private void drawMockSignal(GuiGraphics g, int x, int y, boolean active) {
        int w = 16, h = 6, by = y + 5;
        g.fill(x, by, x + w, by + h, 0xFF05080C);
        g.renderOutline(x, by, w, h, 0xFF8A6E3C);
        // Takes wall-clock milliseconds modulo 1,000,000, so t stays in seconds between 0 and 1000
        // and repeats every 1000 s.
        double t = (System.currentTimeMillis() % 1_000_000L) / 1000.0;
        // When active, the level swings between 8 and 14 of 15. Adding x to the phase ties the
        // pulse to the meter's horizontal position.
        int fill = active ? (int) (8 + 6 * (0.5 + 0.5 * Math.sin(t * 1.3 + x))) : 0;
        // Scales the level to the 14-px interior, e.g. level 14 gives 13 px and level 8 gives 7
        // px; an inactive meter fills 0 and draws no bar.
        int filled = (int) ((w - 2) * (fill / 15.0));
        if (filled > 0) g.fill(x + 1, by + 1, x + 1 + filled, by + h - 1, active ? 0xFF78E6CD : 0xFF39414C);
    }

    /** The inventory dock panel: a header and the backing for the 36 player slots. */
    private void drawBindDock(GuiGraphics g, int x, int xRight, int mx, int my) {
        int dy = bindDockTop();
        // A 1-px divider 4 px above the dock header.
        g.fill(x, dy - 4, xRight, dy - 3, 0xFF8A6E3C);
        g.drawString(this.font, "YOUR INVENTORY", x, dy, 0xFFF0CD78, false);

        // 36 slots cover the main inventory and hotbar; positions come from the menu so the
        // backings match the real slots.
        for (int i = 0; i < 36; i++) {
            int[] xy = dockSlotXY(i);
            g.fill(xy[0] - 1, xy[1] - 1, xy[0] + 17, xy[1] + 17, 0xFF05080C);
            g.renderOutline(xy[0] - 1, xy[1] - 1, 18, 18, 0xFF8A6E3C);
        }
    }

    private void drawBindRoles(GuiGraphics g, VccMk2BlockEntity be, int row, int x, int y) {
        if (be == null) return;
        // Each set bit corresponds to a VccMk2Role bit; an empty mask shows a dash instead.
        int mask = be.rowRoleMask(row);
        if (mask == 0) {
            g.drawString(this.font, "-", x, y, 0xFF39414C, false);
            return;
        }
        int px = x;
        // Draws one dot per set bit in ASSIGNABLE order, 9 px apart; set bits belonging to no
        // assignable role draw nothing.
        for (VccMk2Role r : VccMk2Role.ASSIGNABLE) {
            if ((mask & r.bit()) != 0) {
                g.fill(px, y - 1, px + 6, y + 6, r.color());
                g.renderOutline(px, y - 1, 6, 7, dim(r.color(), 0.6));
                px += 9;
            }
        }
        // A red "!" follows the dots when the row has roles but hasOutput is false.
        if (!be.hasOutput(row)) g.drawString(this.font, "!", px + 2, y, 0xFFE07070, false);
    }

    private static String relText(VccMk2BlockEntity be, BlockPos p) {
        BlockPos o = be.getBlockPos();
        int dx = p.getX() - o.getX(), dy = p.getY() - o.getY(), dz = p.getZ() - o.getZ();
        // If any axis is more than 999 blocks away, the offset is dropped and the label shows only
        // its mode prefix.
        if (Math.abs(dx) > 999 || Math.abs(dy) > 999 || Math.abs(dz) > 999) return "";
        return "(" + sign(dx) + ", " + sign(dy) + ", " + sign(dz) + ")";
    }

    private static String sign(int v) {
        // Negative values already carry their minus sign, so only positive values get a "+"; zero
        // prints as "0".
        return (v > 0 ? "+" : "") + v;
    }

    /** Counts propeller and governor cards in the player's main inventory + hotbar.
     *  Returns {propellers, governors}. Drives the Bind count line. */
    private int[] inventoryCardCounts() {
        int prop = 0, gov = 0;
        Player p = Minecraft.getInstance().player;
        if (p != null) {
            // Only the items list is scanned, so offhand and armour slots are not counted.
            for (ItemStack s : p.getInventory().items) {
                // Adds stack counts, so a stack of 4 propeller cards adds 4.
                if (s.getItem() instanceof PropellerCardItem) prop += s.getCount();
                else if (s.getItem() instanceof GovernorCardItem) gov += s.getCount();
            }
        }
        return new int[]{prop, gov};
    }

    // -- schematic view ----------------------------------------------------------------------
    // The schematic is the main canvas; the side panel sits to its right.

    private int[] mixSchematicRect() {
        int x = stageX() + 22;
        int y = stageY() + 64;                  // below the view button row
        // 60% of the stage width; the rest goes to the side panel.
        int w = (int) ((stageW() - 44) * 0.6);
        // The schematic starts 64 px below the stage top and stops 22 px above its bottom.
        int h = stageH() - 64 - 22;           // leaves the footer area
        return new int[]{x, y, w, h};
    }

    /** The side panel to the right of the schematic: {x,y,w,h}. */
    private int[] mixSideRect() {
        int[] sc = mixSchematicRect();
        // A 20-px gutter separates the side panel from the schematic.
        int x = sc[0] + sc[2] + 20;
        // The panel runs to the same 22-px right margin used by the other sections.
        int w = stageX() + stageW() - 22 - x;
        return new int[]{x, sc[1], w, sc[3]};
    }

    /** The AXES block parked at the side panel's bottom. */
    private int[] mixAxesRect() {
        int[] p = mixSideRect();
        int h = 116;
        // A fixed 116-px block aligned to the panel's bottom edge.
        return new int[]{p[0], p[1] + p[3] - h, p[2], h};
    }

    /** A VIEW projection button: {x,y,w,h} in the schematic toolbar row. */
    private int[] mixViewBtnRect(int n) {
        int[] sc = mixSchematicRect();
        int gap = 6;
        // Six buttons with five 6-px gaps share the schematic width, e.g. 249 px gives (249 - 30)
        // / 6 = 36 px each.
        int bw = (sc[2] - gap * 5) / 6;
        // The toolbar row sits at stageY + 40, above the schematic top at stageY + 64.
        return new int[]{sc[0] + n * (bw + gap), stageY() + 40, bw, 18};
    }

    /** One AXES button: {x,y,w,h} inside the AXES rect. */
    private int[] mixAxisBtnRect(int n) {
        int[] a = mixAxesRect();
        int gap = 6;
        // Keeps 12 px of padding on each side and splits the rest among the AXES.length buttons
        // and their gaps.
        int bw = (a[2] - 24 - gap * (AXES.length - 1)) / AXES.length;
        return new int[]{a[0] + 12 + n * (bw + gap), a[1] + 28, bw, 22};
    }

    /** A POWER ROLE toggle button, in a two-column grid on the side panel. */
    private int[] mixRoleBtnRect(int i) {
        int[] p = mixSideRect();
        int gap = 8;
        int bw = (p[2] - 24 - gap) / 2;
        int bh = 22;
        // i % 2 picks the column and i / 2 the row; e.g. i = 3 lands in column 1, row 1, i.e. 104
        // + 30 px below the panel top.
        return new int[]{p[0] + 12 + (i % 2) * (bw + gap), p[1] + 104 + (i / 2) * (bh + gap), bw, bh};
    }

    /** The AUTO button, just above the AXES block. */
    private int[] mixAutoBtnRect() {
        int[] p = mixSideRect();
        int[] a = mixAxesRect();
        // A 26-px-tall full-width button whose bottom edge sits 12 px above the AXES block.
        return new int[]{p[0] + 12, a[1] - 12 - 26, p[2] - 24, 26};
    }

    /** Projects a ground-plane offset (right, nose-ward, height) to {h, v} for the active
     *  projection. Top view: +H right, +V toward the nose. Bottom and rear mirror H. */
    private double[] mixProjectLocal(double right, double fwd, double height) {
        // An exhaustive switch over the view enum; a new view constant needs its own case here.
        return switch (mixView) {
            case TOP    -> new double[]{right, fwd};
            case BOTTOM -> new double[]{-right, fwd};
            case FRONT  -> new double[]{right, height};
            case REAR   -> new double[]{-right, height};
            case LEFT   -> new double[]{fwd, height};
            case RIGHT  -> new double[]{-fwd, height};
        };
    }

    /** Projects a centred world offset (dx, dy, dz) for the active view, relative to the nose. */
    private double[] mixHV(VccMk2BlockEntity be, double dx, double dy, double dz) {
        Direction n = be.noseDirection();
        // Turns world X/Z into nose-relative axes. With the nose north (stepZ = -1), an engine at
        // dx = 2, dz = -3 gives right = 2 and fwd = 3; with the nose east (stepX = 1), right = dz
        // and fwd = dx.
        double ns = n.getStepX(), ew = n.getStepZ();
        return mixProjectLocal(dx * -ew + dz * ns, dx * ns + dz * ew, dy);
    }

    /**
     * Fit-to-content "camera": scale from the largest projected engine offset, centred on
     * the section's centre.
     *
     * @return {scale, cx, cy}
     */
    private double[] mixScaleCenter(int[] s) {
        VccMk2BlockEntity be = menu.blockEntity();
        // Starting at 1.0 avoids dividing by zero and limits the zoom when there are no engines or
        // they all sit at the origin.
        double maxExtent = 1.0;
        if (be != null) {
            BlockPos origin = be.getBlockPos();
            for (int i = 0; i < 8; i++) {
                BlockPos p = be.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
                if (p == null) continue;
                double[] hv = mixHV(be, p.getX() - origin.getX(), p.getY() - origin.getY(), p.getZ() - origin.getZ());
                maxExtent = Math.max(maxExtent, Math.max(Math.abs(hv[0]), Math.abs(hv[1])));
            }
        }
        // Fit engines within the section, but clamp the zoom between 6 and 46 px per block.
        double scale = Math.max(6.0, Math.min((Math.min(s[2], s[3]) / 2.0 - 40.0) / maxExtent, 46.0));
        // The section centre is where the VCC block itself projects.
        return new double[]{scale, s[0] + s[2] / 2.0, s[1] + s[3] / 2.0};
    }

    /** Screen positions for the placed engines ({x,y}, or null), nudging apart collisions.
     *  Uses the {@link #mixScaleCenter} framing. */
    private int[][] mixNodePositions(int[] s) {
        // Eight entries, one per engine row; unlinked rows stay null.
        int[][] pos = new int[8][];
        VccMk2BlockEntity be = menu.blockEntity();
        if (be == null) return pos;
        double[] sc = mixScaleCenter(s);          // {scale, cx, cy}
        BlockPos origin = be.getBlockPos();
        for (int i = 0; i < 8; i++) {
            BlockPos p = be.linkedPos(VccMk2BlockEntity.propSlot(i), "FccPropellerCard");
            if (p == null) { pos[i] = null; continue; }
            double[] hv = mixHV(be, p.getX() - origin.getX(), p.getY() - origin.getY(), p.getZ() - origin.getZ());
            int x = (int) Math.round(sc[1] + hv[0] * sc[0]);
            // Projected V grows upward while screen y grows downward, hence the subtraction.
            int y = (int) Math.round(sc[2] - hv[1] * sc[0]);   // +V goes up
            // Shift right (wrapping down a row at the edge) while overlapping an earlier node.
            for (int j = 0; j < i; j++) {
                if (pos[j] == null) continue;
                int tries = 0;
                // Nodes overlap when both axis distances are under 16 px; each earlier node allows
                // at most 8 shifts, after which the overlap is left as is.
                while (Math.abs(pos[j][0] - x) < 16 && Math.abs(pos[j][1] - y) < 16 && tries++ < 8) {
                    x += 14;
                    // Stepping 14 px past the right limit (20 px inside the edge) backs off 28 px
                    // and drops one 14-px row.
                    if (x > s[0] + s[2] - 20) { x -= 28; y += 14; }
                }
            }
            pos[i] = new int[]{x, y};
        }
        return pos;
    }

}
