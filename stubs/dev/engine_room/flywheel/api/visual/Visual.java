// Stands in for Flywheel's dev.engine_room.flywheel.api.visual.Visual.
package dev.engine_room.flywheel.api.visual;

public interface Visual {

    void update(float partialTick);

    void delete();
}
