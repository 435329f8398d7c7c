// Stands in for Catnip's net.createmod.catnip.levelWrappers.SchematicLevel.
package net.createmod.catnip.levelWrappers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class SchematicLevel extends Level {

    protected final List<Entity> entities = new ArrayList<>();
    protected final BlockPos anchor;

    public SchematicLevel(BlockPos anchor) {
        super(true);
        this.anchor = anchor;
    }

    public BlockPos getAnchor() {
        return anchor;
    }

    public List<Entity> getEntityList() {
        return entities;
    }
}
