/*
 * Looks up the contraption entity named by a device sync packet. For each entry whose local
 * position holds a stored block, it merges the entry's tag into the stored NBT, swaps in a
 * differing block state, and passes the same tag and state to any client-side block entity already
 * built. The client structure rebuild is requested once, after the loop, and only if some entry
 * changed a state.
 */
package com.alsator.client.train;

import com.alsator.network.DeviceSyncPacket;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Applies a {@link DeviceSyncPacket} to the blocks of a contraption entity on the client.
 * <p>
 * The synced tag merges into the NBT already stored in {@link Contraption#getBlocks()}, and the
 * stored block state is replaced when the packet carries a different one.
 */
public final class CarriedDeviceClient {
    private CarriedDeviceClient() {
    }

    public static void apply(DeviceSyncPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Packets for entities that are not loaded on this client, or that are not contraptions,
        // are dropped without effect.
        if (mc.level == null
            || !(mc.level.getEntity(packet.entityId()) instanceof AbstractContraptionEntity contraptionEntity)) {
            return;
        }
        Contraption contraption = contraptionEntity.getContraption();
        if (contraption == null) {
            return;
        }
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        boolean restructure = false;
        for (DeviceSyncPacket.Entry entry : packet.entries()) {
            StructureTemplate.StructureBlockInfo info = blocks.get(entry.localPos());
            if (info == null) {
                continue; // no block stored at this position
            }

            // Existing NBT is merged in place, so the stored map entry already sees the change.
            // When there is no NBT, the tag is copied so the stored data does not share the
            // packet's instance.
            CompoundTag nbt = info.nbt();
            if (nbt == null) {
                nbt = entry.tag().copy();
            } else {
                nbt.merge(entry.tag());
            }
            // A null state in the entry means keep the stored one; otherwise the two are compared
            // by identity.
            boolean newState = entry.state() != null && entry.state() != info.state();
            // A new record is stored when the state changed, or when the NBT was freshly created
            // and the old record has none to mutate. A pure merge into existing NBT needs no put.
            if (newState || info.nbt() == null) {
                BlockState effectiveState = newState ? entry.state() : info.state();
                blocks.put(entry.localPos(), new StructureTemplate.StructureBlockInfo(info.pos(),
                    effectiveState, nbt));
                restructure |= newState; // only a state change needs the structure rebuilt
            }

            // update the client-side block entity if it already exists
            BlockEntity rendered = contraption.getBlockEntityClientSide(entry.localPos());
            if (rendered != null) {
                if (newState) {
                    rendered.setBlockState(entry.state());
                }
                // The block entity receives only the packet's tag, not the merged NBT.
                rendered.handleUpdateTag(entry.tag(), mc.level.registryAccess());
            }
        }
        if (restructure) {
            contraption.invalidateClientContraptionStructure();
        }
    }
}
