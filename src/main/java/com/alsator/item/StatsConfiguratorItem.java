/*
 * Defines a configurator item that works on the mod's stats blocks. On a projector, tower light or
 * alarm, it opens that block's settings screen on the client, and an alarm with no owner is
 * claimed by the user on the server. On a display panel, it resolves the panel's controller first.
 * Shift-use then copies the controller's settings into the stack's custom data. A later plain use
 * pastes those settings once and clears them, and with nothing held it opens the settings screen.
 * The tooltip reflects whether settings are currently held.
 */
package com.alsator.item;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.util.ClientScreenAccess;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StatsConfiguratorItem extends Item {

    /**
     * Key inside the stack's `CUSTOM_DATA` tag that holds the copied panel settings. Its presence
     * is the only sign that the item is "holding" settings.
     */
    private static final String TAG_COPIED = "CopiedSettings";

    public StatsConfiguratorItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockEntity be = level.getBlockEntity(context.getClickedPos());
        Player player = context.getPlayer();

        // Screens open only on the client. The server still returns success through
        // `sidedSuccess`, so the click is consumed on both sides.
        if (be instanceof HolographicProjectorBE projector) {
            if (level.isClientSide()) {
                ClientScreenAccess.openProjectorSettings(projector);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (be instanceof StatsAlarmBE alarm) {
            if (level.isClientSide()) {
                ClientScreenAccess.openAlarmSettings(alarm);
            } else if (player != null && alarm.getOwnerUUID() == null) {
                alarm.setOwnerUUID(player.getUUID());
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (be instanceof StatusTowerLightBE light) {
            if (level.isClientSide()) {
                ClientScreenAccess.openStatusTowerLight(light);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // Any other block entity, or none, lets the click fall through to normal handling.
        if (!(be instanceof StatsDisplayPanelBE panel)) return InteractionResult.PASS;

        // Settings live on the controller of a multi-panel display. A non-controller panel is
        // redirected to its controller.
        StatsDisplayPanelBE controller = panel.isController() ? panel : getController(level, panel);
        // `getController` returns null when the stored controller position is missing or no longer
        // holds a controller panel. Falling back to the clicked panel keeps the action working
        // instead of failing.
        if (controller == null) controller = panel;

        ItemStack stack = context.getItemInHand();

        // Shift-right-click to copy settings
        if (player != null && player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                StatsDisplaySettings settings = controller.getSettings();
                // `CustomData.update` merges into the existing tag, so other custom data on the
                // stack survives the copy.
                CustomData.update(DataComponents.CUSTOM_DATA, stack,
                        tag -> tag.put(TAG_COPIED, settings.save()));
                player.displayClientMessage(
                        Component.translatable("message.create_stats.configurator.copied"), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // Right-click panel to paste if holding, otherwise open config screen
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // This check runs on both sides, so the client also returns success for a paste even
        // though only the server changes anything.
        if (customData != null && customData.copyTag().contains(TAG_COPIED)) {
            if (!level.isClientSide()) {
                StatsDisplaySettings copied = StatsDisplaySettings.load(
                        customData.copyTag().getCompound(TAG_COPIED));
                // Hidden channel ids are not carried across. The pasted settings start with none
                // hidden, and a fresh mutable set is given so the target panel can edit it.
                copied.setHiddenChannelIds(new HashSet<>());
                controller.setSettings(copied);
                // Flag 3 both triggers a block update and sends the change to clients, so viewers
                // see the pasted settings straight away.
                level.sendBlockUpdated(controller.getBlockPos(), controller.getBlockState(),
                        controller.getBlockState(), 3);

                // The paste is one-shot: the copied settings are removed from the stack after
                // being applied.
                CompoundTag tag = customData.copyTag();
                tag.remove(TAG_COPIED);
                // If nothing else was in the custom data, the component is dropped entirely rather
                // than left as an empty tag.
                if (tag.isEmpty()) {
                    stack.remove(DataComponents.CUSTOM_DATA);
                } else {
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
                if (player != null) {
                    player.displayClientMessage(
                            Component.translatable("message.create_stats.configurator.applied"), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (level.isClientSide()) {
            ClientScreenAccess.openSettings(controller);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Nullable
    private StatsDisplayPanelBE getController(Level level, StatsDisplayPanelBE panel) {
        // Resolves the stored controller position, and only accepts a block entity there that is a
        // panel flagged as controller. A missing position or a broken link gives null.
        BlockPos controllerPos = panel.getControllerPos();
        if (controllerPos != null) {
            BlockEntity be = level.getBlockEntity(controllerPos);
            if (be instanceof StatsDisplayPanelBE ctrl && ctrl.isController()) {
                return ctrl;
            }
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // While holding settings, only the "holding" hint is shown. Otherwise the copy, paste and
        // alarm usage hints are listed.
        if (customData != null && customData.copyTag().contains(TAG_COPIED)) {
            tooltip.add(Component.translatable("item.create_stats.stats_configurator.tooltip.holding"));
        } else {
            tooltip.add(Component.translatable("item.create_stats.stats_configurator.tooltip.copy"));
            tooltip.add(Component.translatable("item.create_stats.stats_configurator.tooltip.paste"));
            tooltip.add(Component.translatable("item.create_stats.stats_configurator.tooltip.alarm"));
        }
    }
}
