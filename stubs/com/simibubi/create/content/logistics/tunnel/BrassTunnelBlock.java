// Stands in for Create's com.simibubi.create.content.logistics.tunnel.BrassTunnelBlock.
package com.simibubi.create.content.logistics.tunnel;

import com.simibubi.create.foundation.block.IBE;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class BrassTunnelBlock extends Block implements IBE<BrassTunnelBlockEntity> {

    public BrassTunnelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Class<BrassTunnelBlockEntity> getBlockEntityClass() {
        return BrassTunnelBlockEntity.class;
    }
}
