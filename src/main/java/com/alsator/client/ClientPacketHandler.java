/*
 * Applies server-to-client payloads on the client. Block-entity data is copied into the matching
 * block entity in the current level. Live state goes only to the screen that is open now, and for
 * the clipboard and dispatch board only when that screen belongs to the same block position. A
 * payload with no matching target is dropped, not kept for later.
 */
package com.alsator.client;

import com.alsator.alarm.TableAlarmCalendarEvent;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.gui.DispatchBoardScreen;
import com.alsator.gui.FreightManifestClipboardScreen;
import com.alsator.gui.StatsHandheldScreen;
import com.alsator.gui.TableAlarmClockScreen;
import com.alsator.network.HandheldStatePacket;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.StationTrainRoster;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side handling of server-to-client packets.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPacketHandler {

    private ClientPacketHandler() {}

    public static void handleStatsUpdate(BlockPos pos, TimeSeriesStore syncStore) {
        Level level = Minecraft.getInstance().level;
        // No level is loaded, for example after disconnecting, so there is nothing to update.
        if (level == null) return;

        // An unloaded position or another block entity type falls through, and the data is
        // dropped.
        BlockEntity be = level.getBlockEntity(pos);

        // Handle StatsDisplayPanelBE
        if (be instanceof StatsDisplayPanelBE panel) {
            TimeSeriesStore target = panel.getStore();
            float[] syncData = syncStore.getData();
            // The store is replaced, not merged: it is cleared, given the synced metric type, then
            // refilled sample by sample in getData order, so it ends up matching the synced store.
            target.clear();
            target.setMetricType(syncStore.getMetricType());
            for (float f : syncData) {
                target.addSampleDirect(f);
            }
            return;
        }
    }

    public static void handleFreightManifestClipboardState(BlockPos pos,
                                                           FreightManifest manifest,
                                                           FreightStationCargoView cargoView,
                                                           DeliveryOrderBoardView deliveryBoardView,
                                                           boolean shippingCompilationPaused,
                                                           boolean autoBindTrains) {
        // The position check stops an update for another clipboard from overwriting the one being
        // viewed.
        if (Minecraft.getInstance().screen instanceof FreightManifestClipboardScreen screen
                && screen.isForClipboard(pos)) {
            screen.updateLiveState(manifest, cargoView, deliveryBoardView,
                    shippingCompilationPaused, autoBindTrains);
        }
    }

    public static void handleDispatchBoardState(BlockPos pos,
                                                FreightManifest manifest,
                                                FreightStationCargoView cargoView,
                                                DeliveryOrderBoardView deliveryBoardView,
                                                StationTrainRoster trainRoster) {
        // Same position check, here for the board on screen.
        if (Minecraft.getInstance().screen instanceof DispatchBoardScreen screen
                && screen.isForBoard(pos)) {
            screen.updateLiveState(manifest, cargoView, deliveryBoardView, trainRoster);
        }
    }

    /**
     * 服务端推送的日历事件；仅在闹钟界面打开时更新该界面。
     */
    public static void handleTableAlarmCalendarData(List<TableAlarmCalendarEvent> events) {
        // Events are passed on as received; nothing is stored while the alarm screen is closed.
        if (Minecraft.getInstance().screen instanceof TableAlarmClockScreen scr) {
            scr.updateCalendarEvents(events);
            return;
        }
    }

    public static void handleHandheldState(HandheldStatePacket packet) {
        // No position check here: whichever handheld screen is open takes the state.
        if (Minecraft.getInstance().screen instanceof StatsHandheldScreen screen) {
            screen.updateRemoteState(packet);
        }
    }
}
