// Stands in for Flywheel's dev.engine_room.flywheel.api.visual.LightUpdatedVisual.
package dev.engine_room.flywheel.api.visual;

public interface LightUpdatedVisual extends Visual {

    void updateLight(float partialTick);
}
