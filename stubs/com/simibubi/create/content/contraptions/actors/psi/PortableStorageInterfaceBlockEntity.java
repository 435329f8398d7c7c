// Stands in for Create's com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class PortableStorageInterfaceBlockEntity extends SmartBlockEntity {

    public static final int ANIMATION = 4;

    protected int transferTimer;
    protected float distance;
    protected LerpedFloat connectionAnimation = LerpedFloat.linear();
    protected boolean powered;
    protected Entity connectedEntity;

    public PortableStorageInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void startTransferringTo(Contraption contraption, float distance) {
        this.distance = Math.min(2, distance);
        this.connectedEntity = contraption.entity;
        startConnecting();
    }

    protected void stopTransferring() {
        connectedEntity = null;
    }

    protected abstract void invalidateCapability();

    public void startConnecting() {
        transferTimer = getTransferTimeout() + ANIMATION;
    }

    public boolean isConnected() {
        return transferTimer >= ANIMATION && connectedEntity != null;
    }

    public boolean isTransferring() {
        return transferTimer > ANIMATION;
    }

    public void neighbourChanged() {
        boolean isBlockPowered = level != null && level.hasNeighborSignal(worldPosition);
        if (isBlockPowered == powered)
            return;
        powered = isBlockPowered;
        sendData();
    }

    public boolean canTransfer() {
        return connectedEntity != null && connectedEntity.isAlive() && isConnected();
    }

    public boolean isPowered() {
        return powered;
    }

    public void onContentTransferred() {
        transferTimer = getTransferTimeout() + ANIMATION;
    }

    protected int getTransferTimeout() {
        return 40;
    }

    @Override
    public void tick() {
        super.tick();
        if (transferTimer > 0) {
            transferTimer--;
            if (transferTimer == 0)
                stopTransferring();
        }
    }
}
