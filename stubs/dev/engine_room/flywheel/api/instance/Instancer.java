// Stands in for Flywheel's dev.engine_room.flywheel.api.instance.Instancer.
package dev.engine_room.flywheel.api.instance;

@FunctionalInterface
public interface Instancer<I extends Instance> {

    I createInstance();
}
