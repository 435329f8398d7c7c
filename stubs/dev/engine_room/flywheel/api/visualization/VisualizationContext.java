// Stands in for Flywheel's dev.engine_room.flywheel.api.visualization.VisualizationContext.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import net.minecraft.core.Vec3i;

public interface VisualizationContext {

    InstancerProvider instancerProvider();

    Vec3i renderOrigin();
}
