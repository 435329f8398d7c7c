// Stands in for Create's com.simibubi.create.content.equipment.clipboard.ClipboardContent.
package com.simibubi.create.content.equipment.clipboard;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;

public record ClipboardContent(ClipboardOverrides.ClipboardType type, Optional<CompoundTag> copiedValues) {

    public static final ClipboardContent EMPTY = new ClipboardContent(ClipboardOverrides.ClipboardType.EMPTY,
            Optional.empty());

    public ClipboardContent setType(ClipboardOverrides.ClipboardType type) {
        return new ClipboardContent(type, copiedValues);
    }

    public ClipboardContent setCopiedValues(CompoundTag copiedValues) {
        return new ClipboardContent(type, Optional.ofNullable(copiedValues));
    }
}
