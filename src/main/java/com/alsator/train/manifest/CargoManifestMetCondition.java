/*
 * A train schedule wait condition that holds a train at its current station until that station's
 * freight manifest is satisfied. Each tick it finds the station's dimension through the server and
 * loads that level's saved manifest data. It then hands the station id, the train, the game time
 * and the condition's own tag to FreightManifestLogic.evaluateStation, and the result's completion
 * flag decides whether the wait ends. A status string kept in the condition's tag links
 * tickCompletion, which writes it, to getWaitingStatus, which shows it.
 */
package com.alsator.train.manifest;

import com.alsator.registry.ModBlocks;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CargoManifestMetCondition extends ScheduleWaitCondition {

    /**
     * Key in the per-condition tag that holds the latest status text; while it is absent,
     * getWaitingStatus shows a default waiting message.
     */
    private static final String STATUS_KEY = "create_stats_manifest_status";

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(ModBlocks.FREIGHT_MANIFEST_CLIPBOARD.asStack(),
                Component.translatable("create_stats.schedule.condition.manifest_met"));
    }

    @Override
    public boolean tickCompletion(Level level, Train train, CompoundTag tag) {
        GlobalStation station = train.getCurrentStation();
        // Without a current station there is nothing to look up, so the train keeps waiting
        // instead of departing.
        if (station == null) {
            updateStatus(tag, "Waiting for station data...");
            return false;
        }

        ResourceKey<Level> dimension = station.getBlockEntityDimension();
        MinecraftServer server = level.getServer();
        if (dimension == null || server == null) {
            updateStatus(tag, "Station dimension is unavailable.");
            return false;
        }

        // Manifest data is stored per level, so the station's own dimension is fetched from the
        // server rather than relying on the level passed in.
        ServerLevel stationLevel = server.getLevel(dimension);
        if (stationLevel == null) {
            updateStatus(tag, "Station dimension is not loaded.");
            return false;
        }

        try {
            FreightManifestSavedData saved = FreightManifestSavedData.get(stationLevel);
            FreightManifest manifest = saved.getManifest(station.getId());
            if (manifest == null || manifest.isEmpty()) {
                // An empty manifest also ends the wait at once, so a station with no orders never
                // holds trains.
                return true; // no manifest for this station
            }

            FreightManifestEvaluationResult evaluation = FreightManifestLogic.evaluateStation(saved, station.getId(),
                    train, stationLevel.getGameTime(), tag);
            updateStatus(tag, evaluation.getStatusMessage());
            return evaluation.isComplete();
        } catch (LinkageError e) {
            updateStatus(tag, "Manifest system unavailable: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private void updateStatus(CompoundTag tag, String status) {
        // Unchanged text returns early, so requestStatusToUpdate runs only when the message
        // actually differs from the stored one.
        if (status.equals(tag.getString(STATUS_KEY))) {
            return;
        }
        tag.putString(STATUS_KEY, status);
        requestStatusToUpdate(tag);
    }

    @Override
    protected void writeAdditional(HolderLookup.Provider registries, CompoundTag tag) {
        // no additional data
    }

    @Override
    protected void readAdditional(HolderLookup.Provider registries, CompoundTag tag) {
        // no additional data
    }

    @Override
    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath("create_stats", "manifest_met");
    }

    @Override
    public MutableComponent getWaitingStatus(Level level, Train train, CompoundTag tag) {
        if (!tag.contains(STATUS_KEY)) {
            return Component.literal("Waiting for cargo manifest...");
        }
        return Component.literal(tag.getString(STATUS_KEY));
    }
}
