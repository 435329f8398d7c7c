/*
 * Runs the collector on a moving contraption. Each tick is split by side: the client updates its
 * rail tracking, and the server reports the shoe to PowerTrackService. Drawing goes through
 * CurrentCollectorRenderer, not through the block entity renderer or an instanced visual.
 */
package com.alsator.powertrack;

import com.alsator.powertrack.client.ClientRail;
import com.alsator.powertrack.client.CurrentCollectorRenderer;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The collector on a moving contraption: the client tracks the rail, the server notes the shoe
 * for the power track service.
 */
public class CurrentCollectorMovement implements MovementBehaviour {
    @Override
    public void tick(MovementContext context) {
        // Does nothing while the context has no world yet.
        if (context.world == null) {
            return;
        }
        if (context.world.isClientSide()) {
            ClientRail.collectorTick(context);
        } else {
            PowerTrackService.noteShoe(context);
        }
    }

    @Override
    public boolean disableBlockEntityRendering() {
        // Returning true stops the normal block entity rendering, so the collector is drawn only
        // by renderInContraption.
        return true;
    }

    /** No instanced visual; the collector is drawn through {@link #renderInContraption}. */
    @Nullable
    @OnlyIn(Dist.CLIENT)
    @Override
    public ActorVisual createVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld, MovementContext context) {
        return null;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void renderInContraption(
            MovementContext context,
            VirtualRenderWorld renderWorld,
            ContraptionMatrices matrices,
            MultiBufferSource buffer) {
        // All drawing is handed to the renderer together with the contraption's matrices and
        // buffers.
        CurrentCollectorRenderer.renderInContraption(context, renderWorld, matrices, buffer);
    }
}
