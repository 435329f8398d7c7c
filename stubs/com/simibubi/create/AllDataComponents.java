// Stands in for Create's com.simibubi.create.AllDataComponents.
package com.simibubi.create;

import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;

public class AllDataComponents {

    public static final DataComponentType<ClickToLinkBlockItem.ClickToLinkData> CLICK_TO_LINK_DATA =
            DataComponentType.<ClickToLinkBlockItem.ClickToLinkData>builder().build();
    public static final DataComponentType<ClipboardContent> CLIPBOARD_CONTENT =
            DataComponentType.<ClipboardContent>builder().build();
    public static final DataComponentType<CompoundTag> TRAIN_SCHEDULE =
            DataComponentType.<CompoundTag>builder().build();
}
