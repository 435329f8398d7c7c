// Stands in for Create's com.simibubi.create.content.contraptions.render.ActorVisual.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public abstract class ActorVisual {

    protected final VisualizationContext visualizationContext;
    protected final VirtualRenderWorld simulationWorld;
    protected final MovementContext context;

    public ActorVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld,
            MovementContext context) {
        this.visualizationContext = visualizationContext;
        this.simulationWorld = simulationWorld;
        this.context = context;
    }

    public void tick() {
    }

    public void beginFrame() {
    }

    protected abstract void _delete();

    public final void delete() {
        _delete();
    }
}
