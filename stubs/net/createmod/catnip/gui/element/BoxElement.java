// Stands in for Catnip's net.createmod.catnip.gui.element.BoxElement.
package net.createmod.catnip.gui.element;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.theme.Color;

public class BoxElement {

    public static final Color COLOR_VANILLA_BACKGROUND = new Color(0xF0100010, true);
    public static final Couple<Color> COLOR_VANILLA_BORDER =
            Couple.create(new Color(0x505000FF, true), new Color(0x5028007F, true));
}
