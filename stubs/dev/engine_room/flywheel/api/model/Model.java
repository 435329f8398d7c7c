// Stands in for Flywheel's dev.engine_room.flywheel.api.model.Model.
package dev.engine_room.flywheel.api.model;

public interface Model {
}
