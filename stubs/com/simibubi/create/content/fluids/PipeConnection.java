// Stands in for Create's com.simibubi.create.content.fluids.PipeConnection.
package com.simibubi.create.content.fluids;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.FluidStack;

public class PipeConnection {

    public static class Flow {
        public boolean complete;
        public boolean inbound;
        public float progress;
        public FluidStack fluid;

        public Flow(boolean inbound, FluidStack fluid) {
            this.inbound = inbound;
            this.fluid = fluid;
        }
    }

    public final Direction side;
    private Couple<Float> pressure = Couple.create(0f, 0f);
    private Flow flow;

    public PipeConnection(Direction side) {
        this.side = side;
    }

    public Couple<Float> getPressure() {
        return pressure;
    }

    public void addPressure(boolean inbound, float pressure) {
        this.pressure = Couple.create(this.pressure.getFirst() + (inbound ? pressure : 0),
                this.pressure.getSecond() + (inbound ? 0 : pressure));
    }

    public void wipePressure() {
        pressure = Couple.create(0f, 0f);
    }

    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }
}
