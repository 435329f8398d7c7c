/*
 * An armor item for the pilot helmet that keeps its PilotHelmetData inside the stack's custom data
 * under one key. Using it on a flight control computer, battle screen display or stats display
 * panel stores that block's position, dimension and name in the matching link slot and writes the
 * data back. Right-clicking in the air opens a client settings screen, and the tooltip reads the
 * same stored data to list the mode and each linked block. getData and setData are the only path
 * between the stack and the data object, so changes made to a loaded object persist only after
 * setData.
 */
package com.alsator.item;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.util.ClientScreenAccess;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

public class PilotHelmetItem extends ArmorItem {
    /**
     * Name of the sub-tag inside the stack's custom data. setData replaces only this entry and
     * leaves other custom-data keys as they are.
     */
    private static final String TAG_KEY = "PilotHelmet";

    public PilotHelmetItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
    }

    /**
     * Runs on both sides: both update the stack the same way, and only the server sends the chat
     * message. Any other clicked block returns PASS without touching the stack.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockEntity blockEntity = level.getBlockEntity(context.getClickedPos());
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        // Decoded from a copy of the custom data, so edits to this object do not reach the stack
        // until setData runs.
        PilotHelmetData data = getData(stack);
        String kindKey;
        PilotHelmetData.LinkedNode target;

        if (blockEntity instanceof FlightControlComputerBE fcc) {
            kindKey = "create_stats.pilot_helmet.link.fcc";
            target = data.getFccLink();
            target.setTargetPos(fcc.getBlockPos());
            target.setTargetName(Component.translatable("block.create_stats.flight_control_computer").getString());
        } else if (blockEntity instanceof BattleScreenDisplayBE battleScreen) {
            kindKey = "create_stats.pilot_helmet.link.battle_bridge";
            target = data.getBattleBridgeLink();
            target.setTargetPos(battleScreen.getBlockPos());
            target.setTargetName(Component.translatable("block.create_stats.battle_screen_display").getString());
        } else if (blockEntity instanceof StatsDisplayPanelBE stats) {
            kindKey = "create_stats.pilot_helmet.link.stats_display";
            target = data.getStatsDisplayLink();
            // Stores the controller's position, not the clicked block's, so clicking different
            // panels that share one controller records the same target.
            target.setTargetPos(stats.getControllerBE().getBlockPos());
            target.setTargetName(Component.translatable("block.create_stats.stats_display_panel").getString());
        } else {
            return InteractionResult.PASS;
        }

        // Set after the branch for all three kinds. Without a dimension isLinked is false, so the
        // tooltip would skip the link and load would clear it.
        target.setDimensionId(level.dimension().location());
        setData(stack, data);

        // The player can be null in the use context, and the message goes to the action bar from
        // the server only, so it is not shown twice.
        if (!level.isClientSide() && player != null) {
            player.displayClientMessage(Component.translatable(
                    "message.create_stats.pilot_helmet.linked",
                    Component.translatable(kindKey),
                    target.getTargetName()
            ).withStyle(ChatFormatting.GOLD), true);
        }
        // sidedSuccess gives SUCCESS on the client, which plays the hand swing, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Overrides the inherited use without calling super, so a right-click in the air opens the
     * settings screen in place of the parent's behaviour. The stored data is not changed here.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            ClientScreenAccess.openPilotHelmet(hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Fixed description lines come first, then the current mode and one line per linked slot; the
     * geckolib hint is shown only when that mod is not loaded.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.summary").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.feature.armor").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.feature.goggles").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.feature.hud").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.feature.link").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.feature.setup").withStyle(ChatFormatting.DARK_GRAY));

        PilotHelmetData data = getData(stack);
        tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.mode", data.getMode().getDisplayName()).withStyle(ChatFormatting.AQUA));
        appendLinkTooltip(tooltip, "create_stats.pilot_helmet.link.fcc", data.getFccLink());
        appendLinkTooltip(tooltip, "create_stats.pilot_helmet.link.battle_bridge", data.getBattleBridgeLink());
        appendLinkTooltip(tooltip, "create_stats.pilot_helmet.link.stats_display", data.getStatsDisplayLink());

        if (!ModList.get().isLoaded("geckolib")) {
            tooltip.add(Component.translatable("item.create_stats.pilot_helmet.tooltip.geckolib_hint").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Unlinked slots add no line, so a fresh helmet shows only the fixed lines and the mode.
     */
    private static void appendLinkTooltip(List<Component> tooltip, String kindKey, PilotHelmetData.LinkedNode node) {
        if (!node.isLinked()) {
            return;
        }
        tooltip.add(Component.translatable(
                "item.create_stats.pilot_helmet.tooltip.link_line",
                Component.translatable(kindKey),
                node.getTargetName()
        ).withStyle(ChatFormatting.GOLD));
    }

    /**
     * A stack without custom data, or without this item's key, gives a default object. copyTag is
     * called twice, and each call returns its own copy of the tag.
     */
    public static PilotHelmetData getData(ItemStack stack) {
        var customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null || !customData.copyTag().contains(TAG_KEY)) {
            return new PilotHelmetData();
        }
        return PilotHelmetData.load(customData.copyTag().getCompound(TAG_KEY));
    }

    /**
     * Replaces the whole sub-tag with a fresh save(), so every field is rewritten, not just the
     * changed ones.
     */
    public static void setData(ItemStack stack, PilotHelmetData data) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(TAG_KEY, data.save()));
    }
}
