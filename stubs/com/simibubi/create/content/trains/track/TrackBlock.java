// Stands in for Create's com.simibubi.create.content.trains.track.TrackBlock.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class TrackBlock extends Block implements ITrackBlock {

    public static class RenderProperties {
    }

    protected final TrackMaterial material;

    public TrackBlock(BlockBehaviour.Properties properties, TrackMaterial material) {
        super(properties);
        this.material = material;
    }

    @Override
    public TrackMaterial getMaterial() {
        return material;
    }
}
