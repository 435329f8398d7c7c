/*
 * Contraption behaviour for a moving portable power interface that keeps Create's portable storage
 * interface movement logic and changes only how the actor is drawn. No Flywheel actor visual is
 * supplied, and drawing inside the contraption goes to PortablePowerInterfaceRenderer. Both render
 * hooks are client-only.
 */
package com.alsator.block;

import com.alsator.renderer.PortablePowerInterfaceRenderer;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceMovement;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public class PortablePowerInterfaceMovement
  extends PortableStorageInterfaceMovement
{
  @Nullable
  @OnlyIn(Dist.CLIENT)
  public ActorVisual createVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld, MovementContext movementContext) {
    // Returning null supplies no Flywheel visual for this actor, leaving drawing to
    // renderInContraption below.
    return null;
  }

  @OnlyIn(Dist.CLIENT)
  public void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld, ContraptionMatrices matrices, MultiBufferSource buffer) {
    // Hands the movement context, virtual world, matrices and buffers straight to the renderer's
    // static entry point.
    PortablePowerInterfaceRenderer.renderInContraption(context, renderWorld, matrices, buffer);
  }
}
