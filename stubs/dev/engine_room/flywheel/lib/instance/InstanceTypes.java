// Stands in for Flywheel's dev.engine_room.flywheel.lib.instance.InstanceTypes.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public final class InstanceTypes {

    public static final InstanceType<TransformedInstance> TRANSFORMED = new InstanceType<>() {
        @Override
        public TransformedInstance create() {
            return new TransformedInstance(this);
        }
    };

    private InstanceTypes() {
    }
}
