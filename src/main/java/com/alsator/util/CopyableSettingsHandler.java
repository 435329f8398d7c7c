/*
 * Lets a player copy settings from, and paste them onto, block entities that implement
 * CopyableSettings using Create's clipboard: right-click copies and left-click pastes. Both events
 * run the same interact path, which checks the held item, the player and the target. It then reads
 * or writes the clipboard's copied-values tag under the target's clipboard key. The event is
 * cancelled on both logical sides, but the chat feedback and the item update happen only on the
 * server and only on success.
 */
package com.alsator.util;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.utility.CreateLang;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_stats")
public final class CopyableSettingsHandler {
    private CopyableSettingsHandler() {
    }

    @SubscribeEvent
    public static void rightClickToCopy(PlayerInteractEvent.RightClickBlock event) {
        interact(event, false);
    }

    @SubscribeEvent
    public static void leftClickToPaste(PlayerInteractEvent.LeftClickBlock event) {
        interact(event, true);
    }

    @Nullable
    public static CopyableSettings target(@Nullable BlockEntity blockEntity) {
        // Smart block entities are left to Create's own clipboard handling
        if (blockEntity instanceof SmartBlockEntity) {
            return null;
        }
        if (blockEntity instanceof CopyableSettings copyable) {
            return copyable.hasCopyableSettings() ? copyable : null;
        }
        return null;
    }

    private static void interact(PlayerInteractEvent event, boolean paste) {
        ItemStack item = event.getItemStack();
        if (!AllBlocks.CLIPBOARD.isIn(item)) {
            return;
        }
        Player player = event.getEntity();
        // Sneaking players are ignored, and their clicks are left uncancelled.
        if (player == null || player.isSpectator() || player.isShiftKeyDown()) {
            return;
        }
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        CopyableSettings target = target(level.getBlockEntity(pos));
        if (target == null) {
            return;
        }

        ClipboardContent content = item.getOrDefault(AllDataComponents.CLIPBOARD_CONTENT, ClipboardContent.EMPTY);
        CompoundTag copiedData = content.copiedValues().orElse(null);
        // Pasting from a clipboard with no copied values does nothing and leaves the event
        // uncancelled.
        if (paste && copiedData == null) {
            return;
        }
        // Copying starts from a new empty tag, so the clipboard's previous copied values are
        // replaced by a tag holding only this target's key.
        CompoundTag data = paste ? copiedData : new CompoundTag();

        String key = target.getClipboardKey();
        boolean success;
        if (paste) {
            // A missing key yields an empty compound, which readFromClipboard rejects; on the
            // client, isClientSide is passed as the simulate flag.
            success = target.readFromClipboard(
                    level.registryAccess(), data.getCompound(key), player, event.getFace(), level.isClientSide());
        } else {
            CompoundTag copied = new CompoundTag();
            success = target.writeToClipboard(level.registryAccess(), copied, event.getFace());
            if (success) {
                data.put(key, copied);
            }
        }

        ((ICancellableEvent) event).setCanceled(true);
        // The event has already been cancelled, even when the copy or paste failed, so other
        // handling of this click stops once a valid target was found; for right-clicks the result
        // is also set to SUCCESS.
        if (event instanceof PlayerInteractEvent.RightClickBlock rightClick) {
            rightClick.setCancellationResult(InteractionResult.SUCCESS);
        }

        if (level.isClientSide() || !success) {
            return;
        }
        player.displayClientMessage(
                CreateLang.translate(
                                paste ? "clipboard.pasted_to" : "clipboard.copied_from",
                                level.getBlockState(pos).getBlock().getName().withStyle(ChatFormatting.WHITE))
                        .style(ChatFormatting.GREEN)
                        .component(),
                true);
        if (!paste) {
            // Marks the clipboard as written and stores the new data; pasting never changes the
            // item.
            ClipboardContent newContent = content.setType(ClipboardOverrides.ClipboardType.WRITTEN).setCopiedValues(data);
            item.set(AllDataComponents.CLIPBOARD_CONTENT, newContent);
        }
    }
}
