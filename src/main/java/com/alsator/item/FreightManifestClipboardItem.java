/*
 * Stores a link to a Create train station in the stack's custom data and uses it for a placeable
 * block item. Clicking a station records the link on the server only. Clicking anything else needs
 * an existing link and then places the block. Each link is written twice, at the top level and
 * inside a nested "BlockEntityTag" compound. Reading checks the top level first, then the nested
 * "StationLink" entry, then a nested "FreightStationLink" entry.
 */
package com.alsator.item;

import com.alsator.train.manifest.FreightStationLink;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class FreightManifestClipboardItem extends BlockItem {
    /**
     * Key for the top-level copy of the link, also accepted inside "BlockEntityTag".
     */
    private static final String TAG_STATION_LINK = "FreightStationLink";

    public FreightManifestClipboardItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        if (blockEntity instanceof StationBlockEntity station) {
            // The client returns at once, so the link is written only on the server.
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            
            GlobalStation globalStation = station.getStation();
            // Only a station id is required here; without one the player is told the station is
            // not ready.
            if (globalStation == null || globalStation.getId() == null) {
                if (!level.isClientSide() && player != null) {
                    player.displayClientMessage(Component.translatable("message.create_stats.station_link.not_ready")
                        .withStyle(ChatFormatting.RED), false);
                }
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            
            String name = globalStation.name != null ? globalStation.name : 
                Component.translatable("create_stats.station.unnamed").getString();
            // The dimension comes from the current level and the position is the clicked station
            // block.
            net.minecraft.resources.ResourceLocation dimId = level.dimension().location();
            FreightStationLink link = new FreightStationLink(globalStation.getId(), name, dimId, pos);
            setStationLink(stack, link);
            
            if (!level.isClientSide() && player != null) {
                player.displayClientMessage(Component.translatable(
                    "message.create_stats.clipboard.linked", name)
                    .withStyle(ChatFormatting.GOLD), false);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (!hasStationLink(stack)) {
            if (!level.isClientSide() && player != null) {
                player.displayClientMessage(Component.translatable(
                    "message.create_stats.clipboard.link_first")
                    .withStyle(ChatFormatting.RED), false);
            }
            // FAIL also stops the block from being placed.
            return InteractionResult.FAIL;
        }

        // BlockItem placement runs only for stacks that already carry a link.
        return super.useOn(context);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                               List<Component> tooltip, TooltipFlag flag) {
        // The base BlockItem lines come first, then the link state, then usage.
        super.appendHoverText(stack, context, tooltip, flag);
        FreightStationLink link = getStationLink(stack);
        
        if (link.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.freight_manifest_clipboard.tooltip.linked",
                link.getStationName()).withStyle(ChatFormatting.GOLD));
            if (link.getStationDimension() != null) {
                tooltip.add(Component.literal(link.getStationDimension().toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            tooltip.add(Component.translatable("block.create_stats.freight_manifest_clipboard.tooltip.link")
                .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("block.create_stats.freight_manifest_clipboard.tooltip.usage")
            .withStyle(ChatFormatting.DARK_GRAY));
        if (link.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.freight_manifest_clipboard.tooltip.relink")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    public static boolean hasStationLink(ItemStack stack) {
        return getStationLink(stack).isLinked();
    }

    /**
     * A missing tag gives a fresh unlinked link, so callers never get null.
     */
    public static FreightStationLink getStationLink(ItemStack stack) {
        CompoundTag link = getStationLinkTag(stack);
        if (link == null) return new FreightStationLink();
        return FreightStationLink.load(link);
    }

    public static void setStationLink(ItemStack stack, FreightStationLink link) {
        // An unlinked value removes the top-level key and both nested keys, and drops
        // "BlockEntityTag" once it is empty so no empty compound is left behind. A linked value
        // writes the same saved link both at the top level and under "StationLink".
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (!link.isLinked()) {
                tag.remove(TAG_STATION_LINK);
                if (tag.contains("BlockEntityTag")) {
                    CompoundTag blockEntityTag = tag.getCompound("BlockEntityTag");
                    blockEntityTag.remove("StationLink");
                    blockEntityTag.remove(TAG_STATION_LINK);
                    if (blockEntityTag.isEmpty()) {
                        tag.remove("BlockEntityTag");
                    } else {
                        tag.put("BlockEntityTag", blockEntityTag);
                    }
                }
                return;
            }

            tag.put(TAG_STATION_LINK, link.save());
            // getCompound yields an empty compound when the key is absent, so the result has to be
            // put back for the nested copy to exist.
            CompoundTag blockEntityTag = tag.getCompound("BlockEntityTag");
            blockEntityTag.put("StationLink", link.save());
            tag.put("BlockEntityTag", blockEntityTag);
        });
    }

    private static @Nullable CompoundTag getStationLinkTag(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;

        // Works on a copy, so nothing read here changes the stack.
        CompoundTag fullTag = customData.copyTag();
        if (fullTag.contains(TAG_STATION_LINK)) {
            return fullTag.getCompound(TAG_STATION_LINK);
        }

        if (fullTag.contains("BlockEntityTag")) {
            CompoundTag blockEntityTag = fullTag.getCompound("BlockEntityTag");
            if (blockEntityTag.contains("StationLink")) {
                return blockEntityTag.getCompound("StationLink");
            }
            if (blockEntityTag.contains(TAG_STATION_LINK)) {
                return blockEntityTag.getCompound(TAG_STATION_LINK);
            }
        }
        return null;
    }
}
