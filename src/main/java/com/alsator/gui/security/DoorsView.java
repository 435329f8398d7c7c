/*
 * Adds the door-specific settings to the device panel for DOOR devices: a row of reach cells that
 * pins how close someone must stand for a door to open by itself, and a toggle that makes one door
 * the lockdown entrance. drawExtras and drawReach each take the current y, draw below it and
 * return the next free y, so their order decides what sits above what. Reach cells and the
 * entrance toggle only send requests through the shared context; the values shown always come from
 * the synced row and house proximity.
 */
package com.alsator.gui.security;

import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Doors: how far each door opens by itself, and which one is the lockdown
 * entrance.
 */
@OnlyIn(Dist.CLIENT)
public final class DoorsView extends DevicesView
{
    public DoorsView(SecurityContext ctx){super(ctx, SecurityDevice.DeviceClass.DOOR);}

    /** The ranges a door can be pinned to. {@code -1} is following the house. */
    private static final int[] REACHES = {-1, 0, 2, 3, 5, 8};

    @Override
    protected float drawExtras(PanelSurface s, Rect a, SecuritySyncPacket.Row r, float y, float mx, float my)
    {
        y = drawReach(s, a, r, y, mx, my);

        SecurityTheme.head(s, a.x, y, "LOCKDOWN ENTRANCE");
        y += Text.lineHeight(0.6666667F) + 4F;

        // The toggle can only be switched on; clicking it while already on sends the same entrance
        // request again.
        boolean is = r.entrance();
        toggleRow(s, new Rect(a.x, y, a.w, 20F),
            is ? "This is the entrance" : "Make this the entrance", is ? "OWNER ONLY" : "OFF", is,
            ctx.mayEditPanel(), mx, my, () -> ctx.setEntrance(r.pos()));
        y += 24F;

        // The lockdown note reads differently while AWAY+ has sealed the house.
        y = note(s, a, y, ctx.houseSealed()
            ? "During a lockdown this is the only door that opens, and only for the owner. In AWAY+ it is also the only one that opens on approach, again only for the owner, which is how they reach this panel to stand the mode down."
            : "During a lockdown this is the only door that opens, and only for the owner. Every other door refuses everyone until the lockdown is cleared.");
        return y + 12F;
    }

    /**
     * Returns the y below the reach picker and its explanation, skipping the explanation when the
     * house is sealed.
     */
    private float drawReach(PanelSurface s, Rect a, SecuritySyncPacket.Row r, float y, float mx, float my)
    {
        SecurityTheme.head(s, a.x, y, "OPENS BY ITSELF");
        y += Text.lineHeight(0.6666667F) + 4F;

        int house = ctx.view().proximity();
        int mine = r.range();
        // Cells become clickable and show hover only with device-edit rights and an unsealed
        // house.
        boolean canSet = ctx.mayEditDevices() && !ctx.houseSealed();

        // Six cells share the width with 2px gaps between them: a.w = 190 gives (190 - 10) / 6 =
        // 30 per cell.
        float cw = (a.w - 2 * (REACHES.length - 1)) / (float) REACHES.length;
        for(int i = 0; i < REACHES.length; i++)
        {
            int v = REACHES[i];
            Rect cell = new Rect(a.x + i * (cw + 2), y, cw, 20F);
            boolean on = v < 0 ? mine < 0 : mine == v;
            boolean hot = canSet && hot(cell, mx, my);
            s.card(cell, 4F, on ? -1511434 : hot ? -985358 : -591113,
                on ? -5651494 : -1905947);
            s.textCenterV(v < 0 ? "HOUSE" : v == 0 ? "OFF" : String.valueOf(v), cell.centerX(), cell.centerY(),
                on ? -13871744 : -10785950, 0.6666667F);
            // Each lambda captures its own v, so clicking a cell sends that cell's value.
            if(canSet) hit(cell, () -> ctx.setDoorRange(r.pos(), v));
        }
        y += 24F;

        if(ctx.houseSealed())
            return note(s, a, y, "AWAY+ is on, so this has no effect. Interior doors do not scan at all while the house is sealed, and the entrance opens on approach for the owner alone. What is set here comes back when the mode stands down.") + 12F;

        String line;
        // The effective reach uses the house value when the door follows it: mine = -1 with house
        // = 3 gives 3 and the text "Following the house: 3 blocks"; mine = 5 stays 5 whatever the
        // house says.
        int reach = mine < 0 ? house : mine;
        if(reach <= 0)
            line = mine < 0 ? "Following the house, which is set to off. This door only opens when it is clicked or given a redstone signal."
                            : "Off. This door only opens when it is clicked or given a redstone signal.";
        else if(mine < 0)
            line = "Following the house: " + house + " blocks. Change it on the Setup tab and every door still on HOUSE moves with it.";
        else
            line = "Pinned to " + mine + " blocks. The house is set to " + house + " and this door no longer follows it.";
        y = note(s, a, y, line);
        y = note(s, a, y, "Measured from the doorway itself, so a wide bay opens for somebody standing at either end of it and not only in the middle.");
        return y + 12F;
    }

    /**
     * Wraps the text to the area width and moves y down one line height plus 1 for each wrapped
     * line, returning y under the last line.
     */
    private float note(PanelSurface s, Rect a, float y, String text)
    {
        for(String line: Text.wrap(s, text, a.w, 0.6666667F))
        {
            s.text(line, a.x, y, -9996691, 0.6666667F);
            y += Text.lineHeight(0.6666667F) + 1;
        }
        return y;
    }
}
