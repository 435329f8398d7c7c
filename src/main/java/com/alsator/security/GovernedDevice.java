package com.alsator.security;

import net.minecraft.core.BlockPos;

public interface GovernedDevice {

    void repoll();

    void offerPanel(BlockPos pos);

    void releasePanel(BlockPos pos);
}
