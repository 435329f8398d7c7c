// Stands in for Create's com.simibubi.create.foundation.blockEntity.SmartBlockEntity.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.advancement.CreateAdvancement;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends CachedRenderBBBlockEntity {

    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private boolean firstNbtRead = true;
    private boolean chunkUnloaded;
    protected int lazyTickRate;
    protected int lazyTickCounter;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(10);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        for (BlockEntityBehaviour behaviour : list)
            behaviours.put(behaviour.getType(), behaviour);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    public void addBehavioursDeferred(List<BlockEntityBehaviour> behaviours) {
    }

    private void addDeferredBehaviours() {
        if (!firstNbtRead)
            return;
        firstNbtRead = false;
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehavioursDeferred(list);
        for (BlockEntityBehaviour behaviour : list)
            behaviours.put(behaviour.getType(), behaviour);
    }

    public void initialize() {
        addDeferredBehaviours();
        forEachBehaviour(BlockEntityBehaviour::initialize);
        lazyTick();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        forEachBehaviour(BlockEntityBehaviour::tick);
    }

    public void lazyTick() {
    }

    public void setLazyTickRate(int slowTickRate) {
        this.lazyTickRate = slowTickRate;
        this.lazyTickCounter = slowTickRate;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, false);
    }

    @Override
    public void writeClient(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, true);
    }

    @Override
    public void readClient(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        forEachBehaviour(behaviour -> behaviour.write(tag, registries, clientPacket));
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        addDeferredBehaviours();
        forEachBehaviour(behaviour -> behaviour.read(tag, registries, clientPacket));
    }

    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        forEachBehaviour(behaviour -> behaviour.writeSafe(tag, registries));
    }

    public void remove() {
    }

    public void destroy() {
        forEachBehaviour(BlockEntityBehaviour::destroy);
    }

    public void invalidate() {
        forEachBehaviour(BlockEntityBehaviour::unload);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        chunkUnloaded = true;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (!chunkUnloaded)
            remove();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    public Collection<BlockEntityBehaviour> getAllBehaviours() {
        return behaviours.values();
    }

    public void forEachBehaviour(Consumer<BlockEntityBehaviour> action) {
        for (BlockEntityBehaviour behaviour : new ArrayList<>(behaviours.values()))
            action.accept(behaviour);
    }

    public boolean isVirtual() {
        return false;
    }

    public void award(CreateAdvancement advancement) {
    }
}
