// Stands in for Flywheel's dev.engine_room.flywheel.api.instance.InstanceType.
package dev.engine_room.flywheel.api.instance;

@FunctionalInterface
public interface InstanceType<I extends Instance> {

    I create();
}
