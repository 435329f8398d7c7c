// Stands in for Flywheel's dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SimpleBlockEntityVisualizer {

    private SimpleBlockEntityVisualizer() {
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {

        BlockEntityVisual<? super T> create(VisualizationContext ctx, T blockEntity, float partialTick);
    }
}
