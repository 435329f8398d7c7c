/*
 * Adapts a block entity's settings to Create's clipboard copy/paste and safe-NBT hooks through one
 * write/apply pair. Clipboard reads and writes go through settingsHolder(), which defaults to this
 * object, and stop early when hasCopyableSettings() is false or the tag is empty. writeSafe writes
 * the defaults and then the current settings.
 */
package com.alsator.util;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.api.schematic.nbt.PartialSafeNBT;
import com.simibubi.create.content.equipment.clipboard.ClipboardCloneable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface CopyableSettings extends ClipboardCloneable, PartialSafeNBT {
    String settingsKey();

    default boolean hasCopyableSettings() {
        return true;
    }

    default CopyableSettings settingsHolder() {
        return this;
    }

    void writeSettings(CompoundTag tag, HolderLookup.Provider lookup);

    boolean applySettings(CompoundTag tag, HolderLookup.Provider lookup, @Nullable Player player, boolean isClient);

    default void writeFreshDefaults(CompoundTag tag) {
    }

    /**
     * Writes the current settings into a fresh tag and returns true only when that tag equals
     * existing key for key.
     */
    default boolean alreadyHolds(CompoundTag existing, HolderLookup.Provider lookup) {
        CompoundTag candidate = new CompoundTag();
        writeSettings(candidate, lookup);
        return candidate.equals(existing);
    }

    @Override
    default String getClipboardKey() {
        return settingsKey();
    }

    @Override
    default boolean writeToClipboard(HolderLookup.Provider lookup, CompoundTag tag, Direction side) {
        CopyableSettings holder = settingsHolder();
        if (!holder.hasCopyableSettings()) {
            return false;
        }
        holder.writeSettings(tag, lookup);
        // An empty result counts as failure, so a holder that writes nothing reports no copy.
        return !tag.isEmpty();
    }

    @Override
    default boolean readFromClipboard(HolderLookup.Provider lookup, CompoundTag tag, Player player, Direction side, boolean simulate) {
        CopyableSettings holder = settingsHolder();
        if (tag.isEmpty() || !holder.hasCopyableSettings()) {
            return false;
        }
        // The simulate flag is passed as the isClient argument of applySettings.
        return holder.applySettings(tag, lookup, player, simulate);
    }

    @Override
    default void writeSafe(CompoundTag tag, HolderLookup.Provider lookup) {
        // Defaults go in first, so any key that writeSettings also writes replaces the default
        // value.
        writeFreshDefaults(tag);
        writeSettings(tag, lookup);
    }

    static void deny(@Nullable Player player, Component reason) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Only server players get feedback: a red message shown with the overlay flag set, plus
        // the deny sound at the player's block position. Other players, and null, are ignored.
        serverPlayer.displayClientMessage(reason.copy().withStyle(ChatFormatting.RED), true);
        AllSoundEvents.DENY.playOnServer(serverPlayer.level(), serverPlayer.blockPosition(), 1f, 1f);
    }
}
