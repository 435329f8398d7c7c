// Stands in for Flywheel's dev.engine_room.flywheel.api.visual.DynamicVisual.
package dev.engine_room.flywheel.api.visual;

public interface DynamicVisual extends Visual {

    interface Context {

        float partialTick();
    }
}
