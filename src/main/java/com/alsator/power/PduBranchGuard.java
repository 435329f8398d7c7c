/*
 * Filters candidate positions to those in the branch set. The result is a new list that keeps the
 * candidates' iteration order and any duplicates, and neither input is changed.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class PduBranchGuard {

    private PduBranchGuard() {
    }

    public static List<BlockPos> retainOnBranch(Collection<BlockPos> candidates, Set<BlockPos> branch) {
        List<BlockPos> retained = new ArrayList<>();
        for (BlockPos pos : candidates) {
            if (branch.contains(pos)) {
                retained.add(pos);
            }
        }
        return retained;
    }
}
