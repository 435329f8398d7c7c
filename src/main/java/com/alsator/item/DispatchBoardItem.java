/*
 * Acts as a freight manifest clipboard that is linked by clicking a Create train station. The link
 * is written through the parent's setStationLink, so it shares that storage. A click on anything
 * else needs a link already on the stack and then goes to the parent's useOn. The tooltip replaces
 * the parent's completely and does not call super.
 */
package com.alsator.item;

import com.alsator.train.manifest.FreightStationLink;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DispatchBoardItem extends FreightManifestClipboardItem {
    public DispatchBoardItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockEntity blockEntity = level.getBlockEntity(context.getClickedPos());
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        // Unlike the parent, this runs on both sides. It takes the dimension and position the
        // station records for itself, not the current level and the clicked block.
        if (blockEntity instanceof StationBlockEntity station) {
            GlobalStation globalStation = station.getStation();
            // The link needs the station's position and dimension, not just its id; without them
            // the player is told the station is not ready.
            if (globalStation == null || globalStation.getBlockEntityPos() == null
                || globalStation.getBlockEntityDimension() == null) {
                if (!level.isClientSide() && player != null) {
                    player.displayClientMessage(Component.translatable("message.create_stats.station_link.not_ready")
                        .withStyle(net.minecraft.ChatFormatting.RED), false);
                }
                // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
                return InteractionResult.sidedSuccess(level.isClientSide());
            }
            // The unnamed fallback is resolved to plain text now and stored in the link as that
            // text.
            String stationName = globalStation.name != null
                ? globalStation.name
                : Component.translatable("create_stats.station.unnamed").getString();
            net.minecraft.resources.ResourceLocation dimension = globalStation.getBlockEntityDimension().location();
            FreightStationLink linkedStation = new FreightStationLink(globalStation.getId(), stationName, dimension, globalStation.getBlockEntityPos());
            // This overwrites any earlier link, which is how relinking works.
            setStationLink(stack, linkedStation);

            if (!level.isClientSide() && player != null) {
                player.displayClientMessage(Component.translatable("message.create_stats.dispatch_board_item.linked", stationName)
                    .withStyle(net.minecraft.ChatFormatting.GOLD), false);
            }

            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // With no link, a non-station click fails, and the message is sent only from the server.
        if (!hasStationLink(stack)) {
            if (!level.isClientSide() && player != null) {
                player.displayClientMessage(Component.translatable("message.create_stats.dispatch_board_item.link_first")
                    .withStyle(net.minecraft.ChatFormatting.RED), false);
            }
            return InteractionResult.FAIL;
        }

        // The parent checks the link again and, because this is not a station, places the block.
        return super.useOn(context);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, java.util.List<Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {
        // getStationLink never returns null; missing data gives an unlinked link.
        FreightStationLink linkedStation = getStationLink(stack);
        if (linkedStation.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.dispatch_board.tooltip.linked", linkedStation.getStationName())
                .withStyle(net.minecraft.ChatFormatting.GOLD));
            if (linkedStation.getStationDimension() != null) {
                tooltip.add(Component.literal(linkedStation.getStationDimension().toString())
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
        } else {
            tooltip.add(Component.translatable("block.create_stats.dispatch_board.tooltip.link")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        }

        tooltip.add(Component.translatable("block.create_stats.dispatch_board.tooltip.usage")
            .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // The relink hint is shown only once a link exists.
        if (linkedStation.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.dispatch_board.tooltip.relink")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }
}
