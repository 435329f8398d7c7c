/*
 * Forwards client-bound pathway packets to PathwayClientCache or StaffInput, and staff item use to
 * StaffInput; sync, health and route-track updates also refresh PathwayBoardScreen, while terrain
 * data only updates the cache.
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.network.EditHistoryPacket;
import com.alsator.surveyor.network.PathwayHealthPacket;
import com.alsator.surveyor.network.PathwaySyncPacket;
import com.alsator.surveyor.network.PathwayTerrainPacket;
import com.alsator.surveyor.network.RoutePickedPacket;
import com.alsator.surveyor.network.RouteTrackPacket;
import com.alsator.vccmk4.client.PathwayBoardScreen;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;

/** Client-side packet and item-use handlers. */
public final class SurveyorClientHooks {

    private SurveyorClientHooks() {}

    public static void sync(PathwaySyncPacket packet) {
        // The cache takes the packet before the refresh, so the screen redraws from the new data.
        PathwayClientCache.accept(packet);
        PathwayBoardScreen.refresh();
    }

    public static void health(PathwayHealthPacket packet) {
        PathwayClientCache.accept(packet);
        PathwayBoardScreen.refresh();
    }

    public static void terrain(PathwayTerrainPacket packet) {
        PathwayClientCache.accept(packet);
    }

    public static void history(EditHistoryPacket packet) {
        // Only the undo and redo values are passed on, while picked hands StaffInput the whole
        // packet.
        StaffInput.history(packet.undo(), packet.redo());
    }

    public static void tracks(RouteTrackPacket packet) {
        PathwayClientCache.accept(packet);
        PathwayBoardScreen.refresh();
    }

    public static void picked(RoutePickedPacket packet) {
        StaffInput.picked(packet);
    }

    public static void useOnBlock(UseOnContext context) {
        StaffInput.useOnBlock(context);
    }

    public static void useAir(Player player) {
        StaffInput.useAir(player);
    }
}
