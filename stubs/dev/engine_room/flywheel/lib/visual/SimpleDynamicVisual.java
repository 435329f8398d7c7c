// Stands in for Flywheel's dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;

public interface SimpleDynamicVisual extends DynamicVisual {

    void beginFrame(DynamicVisual.Context ctx);
}
