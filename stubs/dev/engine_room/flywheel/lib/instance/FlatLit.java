// Stands in for Flywheel's dev.engine_room.flywheel.lib.instance.FlatLit.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;

public interface FlatLit<I extends FlatLit<I>> extends Instance {

    I light(int packedLight);
}
