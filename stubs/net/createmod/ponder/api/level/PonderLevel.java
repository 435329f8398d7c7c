// Stands in for Ponder's net.createmod.ponder.api.level.PonderLevel.
package net.createmod.ponder.api.level;

import net.createmod.catnip.levelWrappers.SchematicLevel;
import net.minecraft.core.BlockPos;

public class PonderLevel extends SchematicLevel {

    public PonderLevel(BlockPos anchor) {
        super(anchor);
    }
}
