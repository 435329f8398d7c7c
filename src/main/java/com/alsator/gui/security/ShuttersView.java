/*
 * Draws the device page for shutter banks: it opts out of clearance, then draws a seal switch, a
 * note on whichever house-wide state is overriding it, a dusk switch and closing notes. drawExtras
 * takes the running y and returns where the next section may start, each section adding its own
 * height. Both toggles change state only through the context, addressed by the row's position, and
 * are live only for a viewer who may edit devices.
 */
package com.alsator.gui.security;

import com.alsator.blockentity.BlastShutterBE;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The shutters page. A shutter takes no clearance; it shows its sealed switch, the house-wide
 * state holding it if any, and its dusk setting.
 */
@OnlyIn(Dist.CLIENT)
public final class ShuttersView extends DevicesView {

    public ShuttersView(SecurityContext ctx) {
        super(ctx, SecurityDevice.DeviceClass.SHUTTER);
    }

    @Override
    protected boolean usesClearance(SecuritySyncPacket.Row row) {
        return false;
    }

    @Override
    protected String noClearanceLine(SecuritySyncPacket.Row row) {
        return "A shutter never asks who you are. It is sealed by the house or it is not, and there is no clearance that opens one, including the owner's.";
    }

    @Override
    protected float drawExtras(PanelSurface s, Rect area, SecuritySyncPacket.Row row, float y, float mouseX, float mouseY) {
        // The switch reads sealed only when the row's state is ACTIVE; any other state shows Open.
        boolean sealed = row.stateOf() == SecurityDevice.DeviceState.ACTIVE;
        boolean can = ctx.mayEditDevices();
        Rect r;

        SecurityTheme.head(s, area.x, y, "THIS BANK");
        y += Text.lineHeight(0.6666667f) + 4f;
        r = new Rect(area.x, y, area.w, 20f);
        toggleRow(s, r, sealed ? "Sealed" : "Open",
            sealed ? "SEAL BY CHOICE" : "OPEN",
            sealed, can, mouseX, mouseY, () -> ctx.setShutterSealed(row.pos(), !sealed));
        // 20 for the row plus a 4 gap; the dusk row below steps the same way.
        y += 24f;
        // Only the state that wins is noted: a fire release first, then AWAY+, then a lockdown.
        if (ctx.released()) {
            y = note(s, area, y, "A fire release is holding every shutter open. That beats a lockdown and it beats this switch: a window is a smoke vent and an escape route.");
        } else if (ctx.houseSealed()) {
            y = note(s, area, y, "AWAY+ is holding every bank sealed. This switch still decides what this bank goes back to when the mode stands down, so set it now for the house you want to come back to.");
        } else if (ctx.lockedDown()) {
            y = note(s, area, y, "A lockdown is holding every shutter sealed. Clear it on the Overview and this switch goes back to deciding.");
        }

        // The dusk flag is read from the block entity rather than the synced row.
        y += 8f;
        SecurityTheme.head(s, area.x, y, "AT DUSK");
        y += Text.lineHeight(0.6666667f) + 4f;
        boolean dusk = duskFlag(row);
        r = new Rect(area.x, y, area.w, 20f);
        toggleRow(s, r, dusk ? "Closes at dusk" : "Stays as set",
            dusk ? "NIGHTLY" : "OFF",
            dusk, can, mouseX, mouseY, () -> ctx.setShutterDusk(row.pos(), !dusk));
        y += 24f;
        y = note(s, area, y, "Per bank rather than house wide, so a bedroom can shutter itself at night while the workshop stays open.");

        // Every way a shutter moves.
        y += 8f;
        y = note(s, area, y, "Four things move a shutter: a fire release opens it, AWAY+ and a lockdown seal it, and below those sit the switch above and dusk. There is no hand release and no redstone, in or out.");
        // Adds a 12 gap below the final note to the returned y.
        return y + 12f;
    }

    private boolean duskFlag(SecuritySyncPacket.Row row) {
        // With no client level loaded, or no BlastShutterBE at the row's position, the flag reads
        // false and the toggle shows Stays as set.
        ClientLevel level = Minecraft.getInstance().level;
        return level != null
            && level.getBlockEntity(row.pos()) instanceof BlastShutterBE be
            && be.duskFlag();
    }

    private float note(PanelSurface s, Rect area, float y, String text) {
        // Wraps the text to the area width at the small scale and returns the y below the last
        // line, each line advancing by its line height plus 1.
        for (String line : Text.wrap(s, text, area.w, 0.6666667f)) {
            s.text(line, area.x, y, -9996691, 0.6666667f);
            y += Text.lineHeight(0.6666667f) + 1f;
        }
        return y;
    }
}
