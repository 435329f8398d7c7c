// Stands in for Create's com.simibubi.create.infrastructure.config.CClient.
package com.simibubi.create.infrastructure.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class CClient {

    public final ModConfigSpec.IntValue overlayOffsetX;
    public final ModConfigSpec.IntValue overlayOffsetY;
    public final ModConfigSpec.BooleanValue overlayCustomColor;
    public final ModConfigSpec.IntValue overlayBackgroundColor;
    public final ModConfigSpec.IntValue overlayBorderColorTop;
    public final ModConfigSpec.IntValue overlayBorderColorBot;

    public CClient(ModConfigSpec.Builder builder) {
        overlayOffsetX = builder.defineInRange("overlayOffsetX", 20, Integer.MIN_VALUE, Integer.MAX_VALUE);
        overlayOffsetY = builder.defineInRange("overlayOffsetY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        overlayCustomColor = builder.define("customColorsOverlay", false);
        overlayBackgroundColor = builder.defineInRange("customBackgroundOverlay", 0xf0_100010, Integer.MIN_VALUE,
                Integer.MAX_VALUE);
        overlayBorderColorTop = builder.defineInRange("customBorderTopOverlay", 0x50_5000ff, Integer.MIN_VALUE,
                Integer.MAX_VALUE);
        overlayBorderColorBot = builder.defineInRange("customBorderBotOverlay", 0x50_28007f, Integer.MIN_VALUE,
                Integer.MAX_VALUE);
    }
}
