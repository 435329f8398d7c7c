// Stands in for Flywheel's dev.engine_room.flywheel.lib.model.Models.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public final class Models {

    private Models() {
    }

    public static Model partial(PartialModel partial) {
        return new PartialModelModel(partial);
    }

    private record PartialModelModel(PartialModel partial) implements Model {
    }
}
