/*
 * Reads the anchor a foreign wiring spool carries: the connector it was last used on, which the
 * foreign mod keeps as a position in the stack's custom data. The code does not show that mod's key,
 * so the reader takes the one position the data holds, stored either as three ints in an array or as
 * a compound with x, y and z. clear removes that entry and leaves the rest of the data alone.
 */
package com.alsator.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

public final class ForeignAnchorReader {

    private ForeignAnchorReader() {
    }

    /** The anchor on the stack, or null when it carries none. */
    @Nullable
    public static BlockPos peek(ItemStack stack) {
        String key = anchorKey(stack);
        return key == null ? null : read(stack.get(DataComponents.CUSTOM_DATA).copyTag().get(key));
    }

    /** Drops the anchor from the stack, so the spool cannot reuse it. */
    public static void clear(ItemStack stack) {
        String key = anchorKey(stack);
        if (key != null) CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(key));
    }

    @Nullable
    private static String anchorKey(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        for (String key : tag.getAllKeys()) {
            if (read(tag.get(key)) != null) return key;
        }
        return null;
    }

    @Nullable
    private static BlockPos read(@Nullable Tag tag) {
        if (tag instanceof IntArrayTag array && array.getAsIntArray().length == 3) {
            int[] p = array.getAsIntArray();
            return new BlockPos(p[0], p[1], p[2]);
        }
        if (tag instanceof CompoundTag c && c.contains("x") && c.contains("y") && c.contains("z")) {
            return new BlockPos(c.getInt("x"), c.getInt("y"), c.getInt("z"));
        }
        return null;
    }
}
