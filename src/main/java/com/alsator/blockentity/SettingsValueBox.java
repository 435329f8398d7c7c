/*
 * Adapts Create's scroll value behaviour so that the block entity creating it owns the setting
 * itself. The constructor stores a behaviour type, network id, clipboard key, board size, row
 * labels and four callbacks. createBoard builds the selection board from the stored values and
 * uses the format callback as its formatter. getValueSettings and formatValue defer to the read
 * and display suppliers, and setValueSettings passes a changed choice to apply. Because no value
 * is ever held here, write and read have nothing to store.
 */
package com.alsator.blockentity;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Scroll value behaviour whose settings board, current value, value handling
 * and display text are all supplied by the owning block entity.
 */
public class SettingsValueBox extends ScrollValueBehaviour {

    private final BehaviourType<?> type;
    private final int netId;
    private final String clipboardKey;
    private final int maxValue;
    private final int milestone;
    private final List<Component> rows;
    /**
     * Single source of the current setting: both getValueSettings and the no-change test in
     * setValueSettings go through this supplier.
     */
    private final Supplier<ValueSettingsBehaviour.ValueSettings> read;
    /**
     * Receives the acting player and the new setting, and is only reached when the setting
     * actually differs from what read returns.
     */
    private final BiConsumer<Player, ValueSettingsBehaviour.ValueSettings> apply;
    private final Function<ValueSettingsBehaviour.ValueSettings, MutableComponent> format;
    private final Supplier<String> display;

    public SettingsValueBox(
            Component label,
            SmartBlockEntity be,
            ValueBoxTransform slot,
            BehaviourType<?> type,
            int netId,
            String clipboardKey,
            int maxValue,
            int milestone,
            List<Component> rows,
            Supplier<ValueSettingsBehaviour.ValueSettings> read,
            BiConsumer<Player, ValueSettingsBehaviour.ValueSettings> apply,
            Function<ValueSettingsBehaviour.ValueSettings, MutableComponent> format,
            Supplier<String> display) {
        super(label, be, slot);
        this.type = type;
        this.netId = netId;
        this.clipboardKey = clipboardKey;
        this.maxValue = maxValue;
        this.milestone = milestone;
        this.rows = rows;
        this.read = read;
        this.apply = apply;
        this.format = format;
        this.display = display;
    }

    @Override
    public BehaviourType<?> getType() {
        return type;
    }

    @Override
    public int netId() {
        return netId;
    }

    @Override
    public String getClipboardKey() {
        return clipboardKey;
    }

    @Override
    public ValueSettingsBoard createBoard(Player player, BlockHitResult hitResult) {
        // A new board is built on every call from the construction-time label, maxValue, milestone
        // and rows, with the format callback wrapped as the formatter.
        return new ValueSettingsBoard(label, maxValue, milestone, rows, new ValueSettingsFormatter(format));
    }

    @Override
    public ValueSettingsBehaviour.ValueSettings getValueSettings() {
        return read.get();
    }

    @Override
    public void setValueSettings(Player player, ValueSettingsBehaviour.ValueSettings value, boolean fromNetwork) {
        // Re-selecting the value already shown returns here, so no sound plays and apply is not
        // called. The test relies on ValueSettings equality, and fromNetwork plays no part in it.
        if (value.equals(getValueSettings())) return;
        // The feedback sound plays before apply runs, so it is heard even if apply then leaves the
        // block entity unchanged.
        playFeedbackSound(this);
        apply.accept(player, value);
    }

    @Override
    public String formatValue() {
        return display.get();
    }

    /** State lives on the backing block entity; nothing to persist here. */
    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
    }

    /**
     * Empty like write: loading NBT never touches the values that read and display report.
     */
    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
    }
}
