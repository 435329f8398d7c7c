// Stands in for Create's com.simibubi.create.foundation.data.SharedProperties.
package com.simibubi.create.foundation.data;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class SharedProperties {

    public static Block stone() {
        return Blocks.POLISHED_ANDESITE;
    }
}
