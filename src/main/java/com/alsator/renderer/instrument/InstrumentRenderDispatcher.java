/*
 * Picks how a statistics panel's analog instrument area is painted into a NativeImage texture.
 * Legacy style families go to AnalogGaugeRenderer, and only they get page dots added here. Other
 * families go to ModernInstrumentTextureRenderer, which receives the page slot and count itself.
 * Specialized panels are passed straight through.
 */
package com.alsator.renderer.instrument;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.AnalogGaugeRenderer;
import com.alsator.renderer.SpecializedPanelRenderer;
import com.alsator.renderer.TextureGraphRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class InstrumentRenderDispatcher {

    private InstrumentRenderDispatcher() {}

    /**
     * Paints into the region gx, gy, gw, gh of the image, where pageSlot is the page being shown
     * out of totalPages.
     */
    public static void renderAnalogPanel(NativeImage nat, StatsDisplayPanelBE be,
            StatsDisplayPanelBE.DataChannel ch, int gx, int gy, int gw, int gh,
            DisplayTheme theme, StatsDisplaySettings settings, int pageSlot, int totalPages) {
        // 经典样式走 AnalogGaugeRenderer，新式样式走 ModernInstrumentTextureRenderer。
        if (settings.getInstrumentStyleFamily().isLegacy()) {
            AnalogGaugeRenderer.renderAnalogGauges(nat, be, ch, gx, gy, gw, gh, theme, settings);
        } else {
            ModernInstrumentTextureRenderer.renderAnalogPanel(nat, be, ch, gx, gy, gw, gh, theme, settings, pageSlot, totalPages);
        }
        // Dots are only added for legacy styles with more than one page, along the bottom strip of
        // the region.
        if (settings.getInstrumentStyleFamily().isLegacy() && totalPages > 1) {
            // The dot strip height scales with the texture but never drops below 6, e.g. height
            // 256 gives 8 and height 128 gives 6.
            int dotH = Math.max(6, nat.getHeight() / 32);
            TextureGraphRenderer.renderPageDots(nat, pageSlot, totalPages, gx, gy + gh - dotH, gw, dotH, theme);
        }
    }

    /**
     * Returns whatever SpecializedPanelRenderer reports, without changing it.
     */
    public static boolean renderSpecializedPanel(NativeImage nat, StatsDisplayPanelBE be,
            List<StatsDisplayPanelBE.DataChannel> channels, String eventText, long gameTime) {
        return SpecializedPanelRenderer.renderSpecializedPanel(nat, be, channels, eventText, gameTime);
    }
}
