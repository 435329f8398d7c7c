// Stands in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {

    public Long network;
    public BlockPos source;
    public boolean networkDirty;
    public boolean updateSpeed = true;
    protected float speed;
    protected float capacity;
    protected float stress;
    protected boolean overStressed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    public boolean hasSource() {
        return source != null;
    }

    public void setSource(BlockPos source) {
        this.source = source;
    }

    public void removeSource() {
        float previous = speed;
        source = null;
        setSpeed(0);
        onSpeedChanged(previous);
    }

    public boolean isSource() {
        return false;
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public void setNetwork(Long network) {
        if (this.network != null && !this.network.equals(network))
            getOrCreateNetwork().remove(this);
        this.network = network;
        if (network != null)
            getOrCreateNetwork().add(this);
    }

    public KineticNetwork getOrCreateNetwork() {
        return network == null ? null : KineticNetwork.get(network);
    }

    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        networkDirty = false;
        this.capacity = maxStress;
        this.stress = currentStress;
        boolean overStressed = maxStress < currentStress;
        if (overStressed != this.overStressed) {
            this.overStressed = overStressed;
            sendData();
        }
    }

    public void attachKinetics() {
        RotationPropagator.handleAdded(level, worldPosition, this);
    }

    public void detachKinetics() {
        RotationPropagator.handleRemoved(level, worldPosition, this);
    }

    public static float convertToDirection(float axisSpeed, Direction d) {
        return d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? axisSpeed : -axisSpeed;
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public float calculateStressApplied() {
        lastStressApplied = 0;
        return lastStressApplied;
    }

    public float calculateAddedStressCapacity() {
        lastCapacityProvided = 0;
        return lastCapacityProvided;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (network != null) {
            CompoundTag networkTag = new CompoundTag();
            networkTag.putLong("Id", network);
            networkTag.putFloat("Stress", stress);
            networkTag.putFloat("Capacity", capacity);
            tag.put("Network", networkTag);
        }
        if (source != null)
            tag.putLong("Source", source.asLong());
        tag.putBoolean("OverStressed", overStressed);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        network = null;
        if (tag.contains("Network")) {
            CompoundTag networkTag = tag.getCompound("Network");
            network = networkTag.getLong("Id");
            stress = networkTag.getFloat("Stress");
            capacity = networkTag.getFloat("Capacity");
        }
        source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
        overStressed = tag.getBoolean("OverStressed");
        super.read(tag, registries, clientPacket);
    }
}
