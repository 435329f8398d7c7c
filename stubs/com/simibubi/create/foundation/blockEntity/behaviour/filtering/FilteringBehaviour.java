// Stands in for Create's com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class FilteringBehaviour extends BlockEntityBehaviour implements ValueSettingsBehaviour {

    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>();

    protected final ValueBoxTransform slotPositioning;
    private ItemStack filter = ItemStack.EMPTY;
    private int count;
    private Consumer<ItemStack> callback = stack -> { };
    private Component label = Component.empty();
    public boolean upTo = true;
    private boolean showCount;

    public FilteringBehaviour(SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.slotPositioning = slot;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public FilteringBehaviour withCallback(Consumer<ItemStack> filterCallback) {
        this.callback = filterCallback;
        return this;
    }

    public void setLabel(Component label) {
        this.label = label;
    }

    public Component getLabel() {
        return label;
    }

    public ItemStack getFilter() {
        return filter;
    }

    public boolean setFilter(ItemStack stack) {
        this.filter = stack.copy();
        callback.accept(filter);
        blockEntity.setChanged();
        blockEntity.sendData();
        return true;
    }

    public FilteringBehaviour showCount() {
        showCount = true;
        return this;
    }

    public boolean isCountVisible() {
        return showCount;
    }

    public int getAmount() {
        return count;
    }

    public boolean test(ItemStack stack) {
        return filter.isEmpty() || ItemStack.isSameItemSameComponents(filter, stack);
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.putInt("FilterAmount", count);
        super.write(nbt, registries, clientPacket);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        count = nbt.getInt("FilterAmount");
        super.read(nbt, registries, clientPacket);
    }

    @Override
    public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
        return new ValueSettingsBoard(label, 64, 16, List.of(Component.literal("Items")), null);
    }

    @Override
    public void setValueSettings(Player player, ValueSettings valueSetting, boolean ctrlDown) {
        count = valueSetting.value();
    }

    @Override
    public ValueSettings getValueSettings() {
        return new ValueSettings(0, count);
    }
}
