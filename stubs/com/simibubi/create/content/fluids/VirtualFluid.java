// Stands in for Create's com.simibubi.create.content.fluids.VirtualFluid.
package com.simibubi.create.content.fluids;

import com.tterrag.registrate.builders.FluidBuilder;
import net.minecraft.world.level.material.Fluid;

public class VirtualFluid extends Fluid {

    private final FluidBuilder.Properties properties;
    private final boolean source;

    public VirtualFluid(FluidBuilder.Properties properties, boolean source) {
        this.properties = properties;
        this.source = source;
    }

    public static VirtualFluid createSource(FluidBuilder.Properties properties) {
        return new VirtualFluid(properties, true);
    }

    public static VirtualFluid createFlowing(FluidBuilder.Properties properties) {
        return new VirtualFluid(properties, false);
    }

    public Fluid getSource() {
        return properties.source();
    }

    public Fluid getFlowing() {
        return properties.flowing();
    }

    public boolean isSource() {
        return source;
    }
}
