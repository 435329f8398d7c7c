/*
 * Builds the wire-tension manual specimens from the live screen's gauge panels, with a world
 * backdrop behind them. create first makes sure the plates use game text for the selected
 * language. It then passes the plate data, a backdrop painter and an anatomy supplier to whichever
 * panel matches the id.
 */
package com.alsator.book.specimen;

import com.alsator.client.wire.WireTensionScreen;
import com.alsator.client.wire.WireTensionWrenchPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Assembles the wire-tension manual plates from the same gauge panels
 * their live screen draws.
 */
@OnlyIn(Dist.CLIENT)
public final class WireTensionSpecimen {
    /**
     * The language last installed into RingPlates; it starts null, so the first call always
     * installs text.
     */
    private static String language;

    private WireTensionSpecimen() {}

    public static void useGameText() {
        String current = Minecraft.getInstance().getLanguageManager().getSelected();
        // The text source is replaced only when the selected language changes, not on every
        // create.
        if (!current.equals(language)) {
            language = current;
            RingPlates.useText(key -> Language.getInstance().getOrDefault(key));
        }
    }

    public static ManualSpecimen create(String id) {
        useGameText();
        int width = RingPlates.width(id), height = RingPlates.height(id);
        // One block scene per specimen, shared by the backdrop lambda on every paint.
        BlockSpecimen world = new BlockSpecimen(RingPlates.world(id));
        // Only "wire_tension.wrench" uses the wrench panel; any other id falls through to the
        // general screen.
        if ("wire_tension.wrench".equals(id)) {
            return WireTensionWrenchPanel.specimen(width, height, RingPlates.wrenchView(),
                RingPlates.wrenchAt(RingPlates.MEASURE), RingPlates.aim(),
                g -> sky(g, world, width, height), () -> RingPlates.anatomy(id));
        }
        return WireTensionScreen.specimen(width, height, RingPlates.panels(), RingPlates.all(),
            RingPlates.hubSub(), RingPlates.hint(), RingPlates.resting(),
            (g, partial) -> sky(g, world, width, height), () -> RingPlates.anatomy(id));
    }

    private static void sky(GuiGraphics graphics, BlockSpecimen world, int width, int height) {
        // Sky-coloured backdrop, then the world with the mouse far off-screen.
        graphics.fill(0, 0, width, height, 0xFF78A7FF);
        world.renderSpecimen(graphics, -10000, -10000);
    }
}
