// Stands in for Flywheel's dev.engine_room.flywheel.api.visualization.VisualizationManager.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

public interface VisualizationManager {

    static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }

    static VisualizationManager get(LevelAccessor level) {
        return null;
    }
}
