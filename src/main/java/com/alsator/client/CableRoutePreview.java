/*
 * Shows, under the crosshair, the cable run that the next click would lay: while a cable item is in
 * hand and its run has an anchor, the route from the anchor to the aimed face is found with
 * CablePlacement, as CableItem does on use, and its length is drawn. The route is searched again
 * only when the anchor or the aimed end changes.
 */
package com.alsator.client;

import com.alsator.item.CableItem;
import com.alsator.power.CablePlacement;
import com.alsator.power.CableRoute;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** The HUD line of a cable run in progress. */
public final class CableRoutePreview {

    private static CableRoute.Step lastFrom, lastTo;
    private static int lastLength;

    private CableRoutePreview() {
    }

    public static void renderHud(GuiGraphics gfx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui
                || !(mc.player.getMainHandItem().getItem() instanceof CableItem)) return;
        CableRoute.Step anchor = CablePlacement.anchorOf(mc.player);
        if (anchor == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() == HitResult.Type.MISS) return;
        CableRoute.Step end = CablePlacement.endpointFor(mc.level, hit.getBlockPos(), hit.getDirection(), hit.getLocation());
        if (!anchor.equals(lastFrom) || !end.equals(lastTo)) {
            List<CableRoute.Step> path = anchor.equals(end) ? List.of() : CablePlacement.route(mc.level, anchor, end);
            lastFrom = anchor;
            lastTo = end;
            lastLength = path.size();
        }
        String text = (lastLength == 0
                ? Component.translatable("message.create_stats.cable.no_route")
                : Component.literal(lastLength + " / " + CablePlacement.MAX_RUN)).getString();
        int x = gfx.guiWidth() / 2 - mc.font.width(text) / 2;
        int y = gfx.guiHeight() / 2 + 12;
        gfx.drawString(mc.font, text, x, y, lastLength == 0 ? 0xFFE05050 : 0xFFE0A44C, true);
    }
}
