// Stands in for Create's com.simibubi.create.api.behaviour.movement.MovementBehaviour.
package com.simibubi.create.api.behaviour.movement;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;
import com.tterrag.registrate.util.nullness.NonNullConsumer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface MovementBehaviour {

    SimpleRegistry<Block, MovementBehaviour> REGISTRY = SimpleRegistry.create();

    static <B extends Block> NonNullConsumer<? super B> movementBehaviour(MovementBehaviour behaviour) {
        return block -> REGISTRY.register(block, behaviour);
    }

    default boolean isActive(MovementContext context) {
        return true;
    }

    default void tick(MovementContext context) {
    }

    default void startMoving(MovementContext context) {
    }

    default void visitNewPosition(MovementContext context, BlockPos pos) {
    }

    default void stopMoving(MovementContext context) {
    }

    default boolean disableBlockEntityRendering() {
        return false;
    }

    default ActorVisual createVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld,
            MovementContext movementContext) {
        return null;
    }

    default void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld,
            ContraptionMatrices matrices, MultiBufferSource buffer) {
    }
}
