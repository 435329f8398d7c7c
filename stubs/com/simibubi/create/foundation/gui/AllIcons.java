// Stands in for Create's com.simibubi.create.foundation.gui.AllIcons.
package com.simibubi.create.foundation.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class AllIcons {

    public static final ResourceLocation ICON_ATLAS = ResourceLocation.fromNamespaceAndPath("create",
            "textures/gui/icons.png");
    public static final int ICON_ATLAS_SIZE = 256;

    private static int x;
    private static int y;

    public static final AllIcons I_TARGET = new AllIcons(0, 0);
    public static final AllIcons I_ACTIVE = next();
    public static final AllIcons I_PASSIVE = next();
    public static final AllIcons I_PAUSE = next();
    public static final AllIcons I_REFRESH = next();
    public static final AllIcons I_PRIORITY_VERY_HIGH = newRow();
    public static final AllIcons I_PRIORITY_HIGH = next();
    public static final AllIcons I_PRIORITY_LOW = next();
    public static final AllIcons I_TUNNEL_SPLIT = newRow();
    public static final AllIcons I_TUNNEL_FORCED_SPLIT = next();
    public static final AllIcons I_TUNNEL_ROUND_ROBIN = next();
    public static final AllIcons I_TUNNEL_FORCED_ROUND_ROBIN = next();

    private final int iconX;
    private final int iconY;

    public AllIcons(int x, int y) {
        this.iconX = x * 16;
        this.iconY = y * 16;
    }

    private static AllIcons next() {
        return new AllIcons(++x, y);
    }

    private static AllIcons newRow() {
        x = 0;
        return new AllIcons(0, ++y);
    }

    public int getX() {
        return iconX;
    }

    public int getY() {
        return iconY;
    }

    public void render(GuiGraphics graphics, int x, int y) {
    }
}
