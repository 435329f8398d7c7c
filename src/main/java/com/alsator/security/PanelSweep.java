/*
 * Chooses one security panel among the positions a power wire reaches, ranked by squared distance
 * from a given point. nearest walks each reached position once and keeps two running winners: the
 * closest panel of any household, and the closest whose household knows the endpoint. It returns
 * the second if one was found, otherwise the first. When a household id is given and
 * SecurityIdentity reports it as not free at from, panels of any other household, or of none, are
 * skipped. closer breaks distance ties by the lower packed position, so the result does not depend
 * on iteration order.
 */
package com.alsator.security;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.power.FeWireNetwork;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Which panel answers, when a wire reaches several.
 *
 * <p>The nearest reached panel whose household knows the endpoint wins; failing
 * that, the nearest reached panel at all. Ties go to the lower packed position.
 */
public final class PanelSweep {
    private PanelSweep() {
    }

    /**
     * Which panel on this wire a sweep enters.
     *
     * @param level    the level the devices stand in
     * @param wire     the wire whose reached positions are searched
     * @param from     where distances are measured from
     * @param endpoint the position whose endpoint a household must know; null
     *                 uses {@code from}
     * @return the panel to enter, or null if none is reached
     */
    @Nullable
    public static HomeSecurityPanelBE nearest(@Nullable Level level, @Nullable FeWireNetwork wire, BlockPos from,
            BlockPos endpoint) {
        return nearest(level, wire, from, endpoint, null);
    }

    /**
     * Which panel on this wire answers, limited to one household.
     *
     * @param who a household id; when it is not free at {@code from}, only that
     *            household's panels answer. {@code null} answers as above
     */
    @Nullable
    public static HomeSecurityPanelBE nearest(@Nullable Level level, @Nullable FeWireNetwork wire, BlockPos from,
            BlockPos endpoint, @Nullable UUID who) {
        if (level == null || wire == null || from == null) return null;
        // The endpoint is resolved once, before the loop, and every panel's household is tested
        // against this one value.
        SecurityEndpoint center = SecurityIdentity.at(level, endpoint == null ? from : endpoint);
        // Only a household that is not free here narrows the search.
        UUID household = who != null && !SecurityIdentity.free(level, who, from) ? who : null;

        HomeSecurityPanelBE knowing = null;
        double knowingDist = Double.MAX_VALUE;
        HomeSecurityPanelBE any = null;
        double anyDist = Double.MAX_VALUE;
        for (long raw : wire.reachedPositions()) {
            BlockPos pos = BlockPos.of(raw);
            // Positions that are not loaded are skipped, so a panel in an unloaded area never
            // answers.
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof HomeSecurityPanelBE panel)) continue;
            if (household != null) {
                SecurityHousehold theirs = panel.household();
                // A panel with no household does not answer for one.
                if (theirs == null || !household.equals(theirs.id())) continue;
            }
            // Squared distance is enough for ranking; e.g. a panel 3 blocks east and 4 north of
            // from scores 25.
            double dist = pos.distSqr(from);
            if (closer(dist, anyDist, pos, any)) {
                anyDist = dist;
                any = panel;
            }
            SecurityHousehold them = panel.household();
            // Every panel that can win here has also been weighed for any, so knowing is the
            // preferred answer and any the fallback.
            if (them != null && them.knows(center) && closer(dist, knowingDist, pos, knowing)) {
                knowingDist = dist;
                knowing = panel;
            }
        }
        return knowing != null ? knowing : any;
    }

    private static boolean closer(double dist, double bestDist, BlockPos pos, @Nullable HomeSecurityPanelBE best) {
        // The null check covers the first candidate, which wins anyway because bestDist starts at
        // Double.MAX_VALUE. E.g. two panels both at squared distance 25 go to the one with the
        // smaller asLong.
        return dist < bestDist || (dist == bestDist && best != null && pos.asLong() < best.getBlockPos().asLong());
    }
}
