// Stands in for Flywheel's dev.engine_room.flywheel.lib.instance.AbstractInstance.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;

public abstract class AbstractInstance implements Instance {

    protected final InstanceType<?> type;
    private boolean changed;
    private boolean deleted;

    protected AbstractInstance(InstanceType<?> type) {
        this.type = type;
    }

    @Override
    public InstanceType<?> type() {
        return type;
    }

    @Override
    public void setChanged() {
        changed = true;
    }

    @Override
    public void delete() {
        deleted = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
