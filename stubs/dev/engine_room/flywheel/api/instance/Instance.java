// Stands in for Flywheel's dev.engine_room.flywheel.api.instance.Instance.
package dev.engine_room.flywheel.api.instance;

public interface Instance {

    InstanceType<?> type();

    void setChanged();

    void delete();
}
