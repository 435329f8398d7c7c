/*
 * Reports which appliance positions are plugged into a host within a level.
 */
package com.alsator.power;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface PlugHost {
    List<BlockPos> pluggedAppliances(Level level);
}
