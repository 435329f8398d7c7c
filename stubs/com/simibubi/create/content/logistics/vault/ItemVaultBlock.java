// Stands in for Create's com.simibubi.create.content.logistics.vault.ItemVaultBlock.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ItemVaultBlock extends Block implements IBE<ItemVaultBlockEntity> {

    public ItemVaultBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<ItemVaultBlockEntity> getBlockEntityClass() {
        return ItemVaultBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ItemVaultBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.ITEM_VAULT.get();
    }
}
