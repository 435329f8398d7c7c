/*
 * A block entity that keeps a station link and an antenna tier, polls the linked station on the
 * server on a cooldown, caches the result as a page summary, and syncs all three to clients.
 * serverTick is the only path that refreshes the summary. setStationLink clears it and forces a
 * refresh on the next tick. The NBT written by saveAdditional is used for disk saves, the chunk
 * update tag and the data packet, and both client paths read it back through loadAdditional.
 */
package com.alsator.blockentity;

import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.train.manifest.FreightManifestPageSummary;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightStationLink;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Physical clipboard endpoint for train-station manifests. */
public class FreightManifestClipboardBE extends BlockEntity implements RangeAttachment {
    public static final String TAG_STATION_LINK = "StationLink";
    private static final String TAG_PAGE = "Page";
    /**
     * These are tick counts between station polls, counted down once per serverTick.
     */
    private static final int REFRESH_IDLE = 40;
    private static final int REFRESH_ACTIVE = 10;

    private FreightStationLink stationLink = new FreightStationLink();
    private AntennaTier antennaTier = AntennaTier.NONE;
    private FreightManifestPageSummary pageSummary = FreightManifestPageSummary.BLANK;
    private int refreshCooldown;

    public FreightManifestClipboardBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // The first poll is staggered by position hash to between 1 and 40 ticks, so clipboards
        // placed together don't all poll on the same tick. floorMod keeps the result non-negative
        // for negative hashes.
        refreshCooldown = Math.floorMod(pos.hashCode(), REFRESH_IDLE) + 1;
    }

    public FreightManifestPageSummary getPageSummary() {
        return pageSummary;
    }

    public void serverTick() {
        // Pre-decrement means a cooldown of 1 refreshes on the very next tick.
        if (--refreshCooldown > 0) return;
        // Polling speeds up to every 10 ticks while the previous summary reports a train present.
        refreshCooldown = pageSummary.isTrainPresent() ? REFRESH_ACTIVE : REFRESH_IDLE;

        FreightManifestPageSummary next = readStation();
        // An unchanged summary skips both the save mark and the client sync.
        if (next.matches(pageSummary)) return;
        pageSummary = next;
        setChanged();
        // Flag 2 sends the change to clients without the neighbour updates that notifyUpdate's
        // flag 3 also triggers.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    private FreightManifestPageSummary readStation() {
        // No link, no level or no server (as on the client) yields BLANK. A link whose level can't
        // be resolved yields the separate unreachable summary.
        if (!stationLink.isLinked() || level == null || level.getServer() == null) {
            return FreightManifestPageSummary.BLANK;
        }
        ServerLevel stationLevel = FreightManifestStationResolver.resolveStationLevel(level.getServer(), stationLink);
        if (stationLevel == null) return FreightManifestPageSummary.unreachable();
        return FreightManifestStationResolver.capturePageSummary(stationLevel, stationLink);
    }

    public FreightStationLink getStationLink() {
        return stationLink.copy();
    }

    public boolean isLinked() {
        return stationLink.isLinked();
    }

    public void setStationLink(FreightStationLink link) {
        this.stationLink = link.copy();
        this.pageSummary = FreightManifestPageSummary.BLANK; // never flash the old station's page on a re-link
        // Setting the cooldown to 1 makes the next serverTick read the new station at once instead
        // of waiting out the old cooldown.
        this.refreshCooldown = 1;
        notifyUpdate();
    }

    @Override
    public AntennaTier getAntennaTier() {
        return antennaTier;
    }

    @Override
    public void setAntennaTier(AntennaTier tier) {
        // Null is normalised to NONE. An unchanged tier skips the save and the block update.
        AntennaTier next = tier == null ? AntennaTier.NONE : tier;
        if (antennaTier == next) return;
        antennaTier = next;
        notifyUpdate();
    }

    private void notifyUpdate() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // The link is only written when linked. loadAdditional treats a missing key as a fresh
        // unlinked link.
        if (stationLink.isLinked()) tag.put(TAG_STATION_LINK, stationLink.save());
        // The tier is stored by enum name and read back with byName.
        tag.putString("AntennaTier", antennaTier.name());
        tag.put(TAG_PAGE, pageSummary.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        stationLink = tag.contains(TAG_STATION_LINK)
            ? FreightStationLink.load(tag.getCompound(TAG_STATION_LINK))
            : new FreightStationLink();
        antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        pageSummary = tag.contains(TAG_PAGE) ? FreightManifestPageSummary.load(tag.getCompound(TAG_PAGE)) : FreightManifestPageSummary.BLANK;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        // The update tag carries the full saved state, including the page summary, so a client
        // loading the chunk can show the page right away.
        saveAdditional(tag, provider);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider provider) {
        CompoundTag tag = packet.getTag();
        // A packet without a tag leaves client state unchanged.
        if (tag != null) loadAdditional(tag, provider);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        loadAdditional(tag, provider);
    }
}
