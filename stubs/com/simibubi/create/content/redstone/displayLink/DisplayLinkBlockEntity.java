// Stands in for Create's com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity.
package com.simibubi.create.content.redstone.displayLink;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class DisplayLinkBlockEntity extends SmartBlockEntity {

    protected BlockPos targetOffset = BlockPos.ZERO;
    public DisplaySource activeSource;
    private CompoundTag sourceConfig = new CompoundTag();
    public DisplayTarget activeTarget;
    public int targetLine;
    public int refreshTicks;
    private boolean sendPulse;

    public DisplayLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || activeSource == null)
            return;
        refreshTicks++;
        if (refreshTicks >= activeSource.getPassiveRefreshTicks()) {
            refreshTicks = 0;
            updateGatheredData();
        }
    }

    public void updateGatheredData() {
        if (level == null)
            return;
        BlockPos targetPosition = getTargetPosition();
        if (!level.isLoaded(targetPosition))
            return;
        DisplayTarget target = DisplayTarget.get(level, targetPosition);
        if (target == null || activeSource == null)
            return;
        activeTarget = target;
        activeSource.transferData(new DisplayLinkContext(level, this), activeTarget, targetLine);
        sendPulse = true;
        sendData();
    }

    public void target(BlockPos targetPosition) {
        this.targetOffset = targetPosition.subtract(worldPosition);
    }

    public BlockPos getSourcePosition() {
        return worldPosition.relative(getDirection().getOpposite());
    }

    public BlockPos getTargetPosition() {
        return worldPosition.offset(targetOffset);
    }

    public Direction getDirection() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING)
                : Direction.UP;
    }

    public CompoundTag getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(CompoundTag sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public void sendPulseNextSync() {
        sendPulse = true;
    }

    public void writeGatheredData(CompoundTag tag) {
        tag.put("TargetOffset", NbtUtils.writeBlockPos(targetOffset));
        tag.putInt("TargetLine", targetLine);
        tag.put("SourceConfig", sourceConfig.copy());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        writeGatheredData(tag);
        if (clientPacket && sendPulse) {
            sendPulse = false;
            tag.putBoolean("Pulse", true);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        targetOffset = NbtUtils.readBlockPos(tag, "TargetOffset").orElse(BlockPos.ZERO);
        targetLine = tag.getInt("TargetLine");
        sourceConfig = tag.getCompound("SourceConfig");
    }
}
