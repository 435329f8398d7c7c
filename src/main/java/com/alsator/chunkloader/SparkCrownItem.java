/*
 * Checks Spark Crown placement on the server before handing off to normal block placement. The
 * target region must be free of other live crowns, and the placing owner must stay within the
 * per-player pick limit. Placement on the client skips both checks.
 */
package com.alsator.chunkloader;

import com.alsator.chunkloader.core.CrownLaw;
import com.alsator.chunkloader.core.CrownRegion;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * The BlockItem face of the Spark Crown. Placement is refused when the region already has a
 * crown or the owner is at the per-player limit.
 */
public class SparkCrownItem extends BlockItem {

	public SparkCrownItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // One crown per region, decided against the registry.
        Player player = context.getPlayer();
        if (context.getLevel() instanceof ServerLevel level) {
            BlockPos at = context.getClickedPos();
            CrownRegistry registry = CrownRegistry.get(level);
            // The region comes from the chunk coordinates of the clicked position. The predicate
            // drops recorded crowns whose block is gone from loaded chunks, so a broken crown no
            // longer blocks the region.
            CrownRegistry.Station holder = registry.holderOf(CrownRegistry.dimensionOf(level),
                    CrownRegion.regionOf(at.getX() >> 4), CrownRegion.regionOf(at.getZ() >> 4),
                    p -> CrownRegistry.stationStillAt(level, p));
            // A record at this exact position does not block, so placing where the registry
            // already has this station is allowed.
            if (holder != null && holder.pos() != at.asLong()) {
                if (player != null) {
                    BlockPos other = BlockPos.of(holder.pos());
                    player.displayClientMessage(Component.translatable(
                            "block.create_stats.spark_crown.region_taken",
                            other.getX(), other.getY(), other.getZ()), true);
                }
                return InteractionResult.FAIL;
            }

            // Per-player limit on held picks.
            UUID owner = CrownOwners.ownerOf(player);
            CrownLaw law = CrownConfig.law();
            // Owners without a UUID skip the limit. With maxPerPlayer 3 and 3 picks recorded, 3 +
            // 1 > 3 refuses, and the message shows the current total and the limit.
            if (owner != null && registry.ownerTotal(owner) + 1 > law.maxPerPlayer()) {
                player.displayClientMessage(Component.translatable(
                        "block.create_stats.spark_crown.player_full",
                        registry.ownerTotal(owner), law.maxPerPlayer()), true);
                return InteractionResult.FAIL;
            }
        }
		return super.place(context);
	}
}
