/*
 * Placement assistant for capacitor banks that works when a player aims a bank item at a placed
 * bank. It first floods the connected bank group, then tries each side in order of closeness to
 * the hit point and finds the first non-bank position beyond the aimed block. The first such
 * position that is replaceable and keeps the group's bounding box within the CapacitorBankBE size
 * limits is offered; otherwise placement help fails.
 */
package com.alsator.block;

import com.alsator.blockentity.CapacitorBankBE;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placement helper for Capacitor Banks: offers the next free spot beside the aimed-at bank
 * as long as the grown bank still fits the size limits.
 */
public class CapacitorBankPlacementHelper implements IPlacementHelper {

    /**
     * Upper bound on positions collected by cluster, so a very large group is measured only by its
     * first 512 entries in breadth-first order.
     */
    private static final int SCAN_LIMIT = 512;

    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem() instanceof BlockItem blockItem
                && blockItem.getBlock() instanceof CapacitorBankBlock;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() instanceof CapacitorBankBlock;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
        // cluster() collects the connected banks around the aimed-at one, so the merge check
        // covers the whole group.
        List<BlockPos> bank = cluster(level, pos);
        if (bank.isEmpty()) return PlacementOffset.fail();
        // Directions are tried nearest-to-hit first, so the offered spot follows where on the face
        // the player aims.
        for (Direction direction : IPlacementHelper.orderedByDistance(pos, ray.getLocation())) {
            BlockPos next = firstFree(level, pos, direction);
            if (next == null || !level.getBlockState(next).canBeReplaced()) continue;
            List<BlockPos> grown = new ArrayList<>(bank);
            for (Direction d : Direction.values()) {
                BlockPos n = next.relative(d);
                if (!grown.contains(n) && level.getBlockState(n).getBlock() instanceof CapacitorBankBlock) {
                    grown.addAll(cluster(level, n));
                }
            }
            if (merges(grown, next)) {
                return PlacementOffset.success(next);
            }
        }
        return PlacementOffset.fail();
    }

    /**
     * Walks outward from pos past consecutive banks and returns the first position holding
     * anything else, or null when every position within the clearance is a bank. Clearance is the
     * larger of the footprint and height limits; limits of 3 and 5, for example, allow up to five
     * steps.
     */
    private static BlockPos firstFree(Level level, BlockPos pos, Direction direction) {
        // clearance bounded by the merge limits, a larger bank column could never merge further
        int clearance = Math.max(CapacitorBankBE.maxFootprint(), CapacitorBankBE.maxHeight());
        BlockPos at = pos.relative(direction);
        for (int i = 0; i < clearance; i++) {
            if (!(level.getBlockState(at).getBlock() instanceof CapacitorBankBlock)) return at;
            at = at.relative(direction);
        }
        return null;
    }

    /**
     * Grows the group's bounding box by the candidate and checks the resulting extents: x and z
     * are each held to the footprint limit and y to the height limit. For example, members at x 10
     * to 12 and a candidate at x 13 give a width of 4, which is rejected when the footprint limit
     * is 3.
     */
    private static boolean merges(List<BlockPos> bank, BlockPos candidate) {
        int minX = candidate.getX(), maxX = candidate.getX();
        int minY = candidate.getY(), maxY = candidate.getY();
        int minZ = candidate.getZ(), maxZ = candidate.getZ();
        for (BlockPos member : bank) {
            minX = Math.min(minX, member.getX());
            maxX = Math.max(maxX, member.getX());
            minY = Math.min(minY, member.getY());
            maxY = Math.max(maxY, member.getY());
            minZ = Math.min(minZ, member.getZ());
            maxZ = Math.max(maxZ, member.getZ());
        }
        int limit = CapacitorBankBE.maxFootprint();
        return maxX - minX + 1 <= limit
                && maxZ - minZ + 1 <= limit
                && maxY - minY + 1 <= CapacitorBankBE.maxHeight();
    }

    /** {@code start} plus the positions of the banks connected to it, up to {@link #SCAN_LIMIT} entries. */
    private static List<BlockPos> cluster(Level level, BlockPos start) {
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        // start is recorded and returned without a bank check, and seen also holds non-bank
        // neighbours, so each position's state is read at most once.
        seen.add(start);
        queue.add(start);
        // Breadth-first over all six neighbours; out grows by one per iteration, so the loop ends
        // with at most SCAN_LIMIT entries.
        while (!queue.isEmpty() && out.size() < SCAN_LIMIT) {
            BlockPos cur = queue.removeFirst();
            out.add(cur);
            for (Direction d : Direction.values()) {
                BlockPos n = cur.relative(d);
                if (!seen.add(n)) continue;
                if (level.getBlockState(n).getBlock() instanceof CapacitorBankBlock) {
                    queue.add(n);
                }
            }
        }
        return out;
    }
}
