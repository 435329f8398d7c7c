/*
 * Toggles a HUD pin for the stats display panel under the crosshair when a client key is pressed.
 * It resolves the looked-at block to its panel controller and asks
 * PinnedBattleTacticalV2HudOverlay for the bound source id. It then pins that controller, or
 * clears the pin if that controller is already pinned. Each outcome is reported through an
 * action-bar message keyed by a translation string.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Client input handler for pinning/unpinning Battle Tactical V2 as a HUD. */
@OnlyIn(Dist.CLIENT)
public final class PinnedBattleTacticalV2HudHandler {

    private PinnedBattleTacticalV2HudHandler() {}

    /**
     * Returns without any message when there is no player or level, such as before a world is
     * loaded.
     */
    public static void onToggleKey() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        Level level = mc.level;
        if (player == null || level == null) {
            return;
        }

        HitResult hit = mc.hitResult;
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() == HitResult.Type.MISS) {
            if (PinnedBattleTacticalV2HudOverlay.isPinned(null) || hasAnyPin()) {
                PinnedBattleTacticalV2HudOverlay.clear();
                player.displayClientMessage(Component.translatable("create_stats.battle_tactical_v2.pin.cleared"), true);
            } else {
                player.displayClientMessage(Component.translatable("create_stats.battle_tactical_v2.pin.no_target"), true);
            }
            return;
        }

        BlockEntity be = level.getBlockEntity(blockHit.getBlockPos());
        if (!(be instanceof StatsDisplayPanelBE panel)) {
            player.displayClientMessage(Component.translatable("create_stats.battle_tactical_v2.pin.not_panel"), true);
            return;
        }

        // The pin is keyed on the controller rather than the clicked block, so pressing the key on
        // any block that resolves to the same controller toggles one pin.
        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null) {
            player.displayClientMessage(Component.translatable("create_stats.battle_tactical_v2.pin.not_panel"), true);
            return;
        }

        // Null means no battle_tactical_v2 module exists in an enabled custom layout; an empty
        // string still counts as a match and is pinned.
        String sourceId = PinnedBattleTacticalV2HudOverlay.findBattleTacticalV2SourceId(controller);
        if (sourceId == null) {
            player.displayClientMessage(Component.translatable("create_stats.battle_tactical_v2.pin.no_module"), true);
            return;
        }

        // isPinned compares dimension and controller position, so a second press on the same panel
        // unpins it, while a press on another panel replaces the pin.
        if (PinnedBattleTacticalV2HudOverlay.isPinned(controller)) {
            PinnedBattleTacticalV2HudOverlay.clear();
            player.displayClientMessage(Component.translatable("create_stats.battle_tactical_v2.pin.cleared"), true);
        } else {
            PinnedBattleTacticalV2HudOverlay.pin(controller, sourceId);
            player.displayClientMessage(Component.translatable("create_stats.battle_tactical_v2.pin.set"), true);
        }
    }

    private static boolean hasAnyPin() {
        return false;
    }
}
