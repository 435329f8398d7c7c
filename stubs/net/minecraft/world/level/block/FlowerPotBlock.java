// Stands in for Minecraft's net.minecraft.world.level.block.FlowerPotBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.function.Supplier;

public class FlowerPotBlock extends Block {
    private final Supplier<? extends Block> potted;

    public FlowerPotBlock(Block potted, Properties properties) {
        this(() -> potted, properties);
    }

    public FlowerPotBlock(Supplier<? extends Block> potted, Properties properties) {
        super(properties);
        this.potted = potted;
    }

    public Block getPotted() {
        Block block = potted.get();
        return block == null ? Blocks.AIR : block;
    }

    public boolean isEmpty() {
        return getPotted() == Blocks.AIR;
    }

    @Override
    protected MapCodec<? extends FlowerPotBlock> codec() {
        return simpleCodec(properties -> new FlowerPotBlock(potted, properties));
    }
}
