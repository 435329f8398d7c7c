/*
 * Picks which data channel a stats display panel treats as its main one. It also measures how
 * close a player is to any block of the panel's multiblock. Channel choice reads the controller's
 * settings and channel lists. Source matching relies on channel ids of the form
 * "src_<sourceId>_...".
 */
package com.alsator.util;

import com.alsator.blockentity.StatsDisplayPanelBE;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public final class StatsDisplayChannelHelper {
    private StatsDisplayChannelHelper() {
    }

    @Nullable
    public static StatsDisplayPanelBE.DataChannel selectPrimaryChannel(StatsDisplayPanelBE controller) {
        String dashboardMainChannelId = controller.getSettings().getDashboardMainChannelId();
        if (!dashboardMainChannelId.isEmpty()) {
            StatsDisplayPanelBE.DataChannel pinned = controller.getChannel(dashboardMainChannelId);
            if (pinned != null && pinned.getStore().getSampleCount() > 0) {
                return pinned;
            }
        }

        StatsDisplayPanelBE.DataChannel preferred = findPreferredSourceChannel(
                controller.getVisibleChannels(), controller.getSettings().getPreferredSourceId());
        if (preferred != null) {
            return preferred;
        }

        List<StatsDisplayPanelBE.DataChannel> visible = controller.getVisibleChannels();
        if (!visible.isEmpty()) {
            return visible.get(0);
        }

        StatsDisplayPanelBE.DataChannel activePreferred = findPreferredSourceChannel(
                controller.getActiveChannels(), controller.getSettings().getPreferredSourceId());
        if (activePreferred != null) {
            return activePreferred;
        }

        List<StatsDisplayPanelBE.DataChannel> active = controller.getActiveChannels();
        return active.isEmpty() ? null : active.get(0);
    }

    /**
     * The controller is resolved first, so the distance covers every member of the multiblock and
     * not only the block that was passed in. Block centres are used, and the result is squared.
     * With no members it returns Double.MAX_VALUE.
     */
    public static double getNearestMemberDistanceSqr(Player player, StatsDisplayPanelBE be) {
        StatsDisplayPanelBE controller = be.getControllerBE();
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos memberPos : controller.getMultiblockMembers()) {
            bestDistance = Math.min(bestDistance,
                    player.distanceToSqr(memberPos.getX() + 0.5, memberPos.getY() + 0.5, memberPos.getZ() + 0.5));
        }
        return bestDistance;
    }

    @Nullable
    private static StatsDisplayPanelBE.DataChannel findPreferredSourceChannel(List<StatsDisplayPanelBE.DataChannel> channels, String preferredSourceId) {
        if (preferredSourceId == null || preferredSourceId.isEmpty()) {
            return null;
        }

        // The trailing underscore stops a shorter id from matching a longer one. Preferred "1"
        // builds prefix "src_1_", which does not match "src_12_...". The first channel in list
        // order wins.
        String prefix = "src_" + preferredSourceId + "_";
        for (StatsDisplayPanelBE.DataChannel channel : channels) {
            if (channel.getId().startsWith(prefix)) {
                return channel;
            }
        }
        return null;
    }
}
