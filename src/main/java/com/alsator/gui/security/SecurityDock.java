/*
 * Draws the CIRCUIT tab from top to bottom with a running y cursor: a heading, a fixed-height card
 * summarising the panel with counts of doors, sensors and hand-linked devices, then three headed
 * paragraphs of wrapped help text. All counts come from the SecurityContext's current view, so the
 * card shows only the latest sync. Each block moves y down by its own height plus a gap, so a new
 * block must add its height to the cursor.
 */
package com.alsator.gui.security;

import com.alsator.network.SecuritySyncPacket;
import com.alsator.network.SecuritySyncPacket.Row;
import com.alsator.power.SecurityDevice;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The CIRCUIT tab's body: the panel's card and plain notes on how a circuit
 * is scoped.
 */
@OnlyIn(Dist.CLIENT)
public final class SecurityDock
{
    private SecurityDock() {}

    public static void circuit(PanelSurface ps, SecurityContext ctx, Rect body)
    {
        SecuritySyncPacket view = ctx.view();
        // y is the cursor for the whole body; nothing here compares it against the body's bottom.
        float y = body.y;

        SecurityTheme.head(ps, body.x, y, "CIRCUIT");
        y += Text.lineHeight(0.6666667F) + 4f;

        int doors = count(ctx, SecurityDevice.DeviceClass.DOOR);
        int sensors = count(ctx, SecurityDevice.DeviceClass.SENSOR);
        // Counts rows flagged manual across all classes, unlike the door and sensor counts, which
        // each cover one class.
        int byHand = 0;
        for (Row row : ctx.devices())
        {
            if (row.manual())
            {
                byHand++;
            }
        }

        // The panel card: its draw and the devices on its circuit.
        Rect panel = new Rect(body.x, y, body.w, 76);
        // The card height is fixed at 76. Content ends well inside it: the header starts 8 down,
        // the count rows begin at 22, three 12-high rows bring py to 58, and the hairline sits at
        // 60.
        ps.card(panel, 8f, -591113, -1905947);
        float py = panel.y + 8f;
        // The dot's colour follows view.awake(); its centre sits 3 past the 8 padding, the same x
        // as the connector stubs that line draws.
        ps.circle(panel.x + 8f + 3f, py + 4f, 3f,
            view.awake() ? -12947808 : -3944761);
        ps.textV("Home Security Panel", panel.x + 16f + 4f, py + 4f, -15787500, 0.6666667F);
        ps.textRightV("1 FE/t", panel.right() - 8f, py + 4f, -9996691, 0.6666667F);

        py += 14f;
        // The singular label is used only for exactly one; a zero count is drawn in the muted
        // colour the help text also uses.
        py = line(ps, panel, py, doors + (doors == 1 ? " door" : " doors"),
            doors == 0 ? -9996691 : -10785950);
        py = line(ps, panel, py, sensors + (sensors == 1 ? " sensor" : " sensors"),
            sensors == 0 ? -9996691 : -10785950);
        py = line(ps, panel, py, byHand + " linked by hand",
            byHand == 0 ? -9996691 : -10785950);

        ps.hairlineH(panel.x + 8f, py + 2f, panel.w - 16f, -1905947);
        // Continues from the card's fixed bottom rather than from py, so the card height alone
        // sets the gap.
        y = panel.bottom() + 12f;

        for (String wrapped : Text.wrap(ps, "The scan stops at the Wire Terminal Junction, so one panel is one "
                + "circuit is one house. End a wing's wiring at a junction box to give it its own panel.",
            body.w, 0.6666667F))
        {
            ps.text(wrapped, body.x, y, -9996691, 0.6666667F);
            // Each wrapped line moves the cursor down by the line height plus one.
            y += Text.lineHeight(0.6666667F) + 1f;
        }

        // The Distribution Unit: which rows a short sheds first.
        y += 12f;
        SecurityTheme.head(ps, body.x, y, "UNDER A DISTRIBUTION UNIT");
        y += Text.lineHeight(0.6666667F) + 3f;

        for (String wrapped : Text.wrap(ps, "Every block here is a row on a Power Distribution Unit. This "
                + "panel and the Fire and Motion Sensors are Critical, so a short branch sheds the kitchen "
                + "before it stops watching the house. Tamper and Water sit one rung down.",
            body.w, 0.6666667F))
        {
            ps.text(wrapped, body.x, y, -9996691, 0.6666667F);
            y += Text.lineHeight(0.6666667F) + 1f;
        }

        y += 12f;
        SecurityTheme.head(ps, body.x, y, "FUTURE CLASSES LAND HERE");
        y += Text.lineHeight(0.6666667F) + 3f;

        for (String wrapped : Text.wrap(ps, "The tabs are built from the registered device classes, not "
                + "written out. A new one brings its own list and inspector without touching this screen.",
            body.w, 0.6666667F))
        {
            ps.text(wrapped, body.x, y, -9996691, 0.6666667F);
            y += Text.lineHeight(0.6666667F) + 1f;
        }
    }

    private static float line(PanelSurface ps, Rect card, float y, String text, int color)
    {
        // The stub runs from 2 above the row for 12, the same step as the return value, so stubs
        // on consecutive rows join into one connector.
        ps.hairlineV(card.x + 8f + 3f, y - 2f, 12f, -1905947);
        ps.textV(text, card.x + 16f + 4f, y + 4f, color, 0.6666667F);
        return y + 12f;
    }

    private static int count(SecurityContext ctx, SecurityDevice.DeviceClass dc)
    {
        // Goes through devicesOf, so it builds a new list each call just to take its size.
        return ctx.devicesOf(dc).size();
    }
}
