// Stands in for Create's com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.content.equipment.clipboard.ClipboardCloneable;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public interface ValueSettingsBehaviour extends ClipboardCloneable {

    record ValueSettings(int row, int value) {
    }

    ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult);

    void setValueSettings(Player player, ValueSettings valueSetting, boolean ctrlDown);

    ValueSettings getValueSettings();

    default boolean acceptsValueSettings() {
        return true;
    }

    default boolean onlyVisibleWithWrench() {
        return false;
    }

    default int netId() {
        return 0;
    }

    default void playFeedbackSound(BlockEntityBehaviour origin) {
    }

    @Override
    default String getClipboardKey() {
        return "Settings";
    }

    @Override
    default boolean writeToClipboard(HolderLookup.Provider registries, CompoundTag tag, Direction side) {
        if (!acceptsValueSettings())
            return false;
        ValueSettings settings = getValueSettings();
        tag.putInt("Value", settings.value());
        tag.putInt("Row", settings.row());
        return true;
    }

    @Override
    default boolean readFromClipboard(HolderLookup.Provider registries, CompoundTag tag, Player player,
            Direction side, boolean simulate) {
        if (!acceptsValueSettings() || !tag.contains("Value") || !tag.contains("Row"))
            return false;
        if (simulate)
            return true;
        setValueSettings(player, new ValueSettings(tag.getInt("Row"), tag.getInt("Value")), false);
        return true;
    }
}
