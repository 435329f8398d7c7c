// Stands in for Create's com.simibubi.create.content.logistics.funnel.BeltFunnelBlock.
package com.simibubi.create.content.logistics.funnel;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BeltFunnelBlock extends Block {

    public enum Shape implements StringRepresentable {
        RETRACTED, EXTENDED, PUSHING, PULLING;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);

    public BeltFunnelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
