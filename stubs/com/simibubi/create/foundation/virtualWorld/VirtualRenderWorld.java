// Stands in for Create's com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld.
package com.simibubi.create.foundation.virtualWorld;

import net.minecraft.world.level.Level;

public class VirtualRenderWorld extends Level {

    protected final Level level;

    public VirtualRenderWorld(Level level) {
        super(true, level.dimension());
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
