// Stands in for Create's com.simibubi.create.AllPartialModels.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.resources.ResourceLocation;

public class AllPartialModels {

    public static final PartialModel SHAFT = block("shaft");
    public static final PartialModel SHAFT_HALF = block("shaft_half");
    public static final PartialModel BELT_TUNNEL_FLAP = block("belt_tunnel/flap");

    private static PartialModel block(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/" + path));
    }
}
