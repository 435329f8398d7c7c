// Stands in for Flywheel's dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual.
package dev.engine_room.flywheel.lib.visual;

import java.util.function.Consumer;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.LightUpdatedVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> extends AbstractVisual
        implements BlockEntityVisual<T>, LightUpdatedVisual {

    protected final T blockEntity;
    protected final BlockPos pos;
    protected final BlockPos visualPos;
    protected final BlockState blockState;

    protected AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        super(ctx, blockEntity.getLevel(), partialTick);
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        this.blockState = blockEntity.getBlockState();
        this.visualPos = pos;
    }

    public BlockPos getVisualPosition() {
        return visualPos;
    }

    @Override
    public void updateLight(float partialTick) {
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
    }

    protected void relight(BlockPos pos, FlatLit<?>... instances) {
        for (FlatLit<?> instance : instances) {
            if (instance != null) {
                instance.light(0xF000F0);
                instance.setChanged();
            }
        }
    }

    protected void relight(FlatLit<?>... instances) {
        relight(pos, instances);
    }
}
