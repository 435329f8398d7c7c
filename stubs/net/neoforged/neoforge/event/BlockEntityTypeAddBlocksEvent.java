// Stands in for NeoForge's net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<BlockEntityType<?>, Block>> added = new ArrayList<>();

    public void modify(BlockEntityType<?> blockEntityType, Block... blocksToAdd) {
        for (Block block : blocksToAdd) {
            blockEntityType.addValidBlock(block);
            added.add(Map.entry(blockEntityType, block));
        }
    }

    public List<Map.Entry<BlockEntityType<?>, Block>> getAdded() {
        return Collections.unmodifiableList(added);
    }
}
