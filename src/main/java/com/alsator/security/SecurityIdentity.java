/*
 * Static helpers that name a block by its dimension id and packed position, and decide whether a
 * device's household may join a panel. anchorOf and free first normalise a position through
 * SecuritySegment.policyAnchor, so positions that share an anchor share an endpoint. The checks
 * call into each other: offered finds a loaded panel and checks that it lists the device, accepts
 * compares households, and free asks the overworld registry whether a foreign household has
 * released the spot.
 */
package com.alsator.security;

import com.alsator.blockentity.HomeSecurityPanelBE;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a level and a block position into the {@link SecurityEndpoint} an identity is keyed against,
 * and answers which households a panel accepts.
 */
public final class SecurityIdentity {

    private SecurityIdentity() {
    }

    /**
     * The endpoint of a raw block position in the level's dimension.
     */
    public static SecurityEndpoint at(Level level, BlockPos pos) {
        // BlockPos.asLong packs x, y and z into one long, so an endpoint is the dimension string
        // plus that number.
        return SecurityEndpoint.of(dimensionOf(level), pos.asLong());
    }

    /** The level's dimension id as a string. */
    public static String dimensionOf(Level level) {
        // For example, the overworld gives minecraft:overworld.
        return level.dimension().location().toString();
    }

    /**
     * The endpoint of a position normalized to its policy anchor.
     */
    public static SecurityEndpoint anchorOf(Level level, BlockPos pos) {
        return at(level, SecuritySegment.policyAnchor(level, pos));
    }

    /**
     * Whether a device of household {@code device} touching {@code panelPos} may take part in the
     * panel. Without a panel or level nothing does; a device with no household always does; otherwise
     * only the panel's own household, or one that has released the position.
     */
    public static boolean accepts(@Nullable Level level, @Nullable UUID device, BlockPos panelPos,
                                  @Nullable HomeSecurityPanelBE panel) {
        if (panel == null || level == null) return false;
        if (device == null) return true;
        // A panel without a household can only accept household-less devices, and those already
        // returned true above.
        SecurityHousehold home = panel.household();
        if (home == null) return false;
        // A foreign household still passes when free reports that it released the anchor of
        // panelPos.
        return device.equals(home.id()) || free(level, device, panelPos);
    }

    /**
     * A panel's household UUID, or null where it has none.
     */
    @Nullable
    public static UUID householdOf(@Nullable HomeSecurityPanelBE panel) {
        SecurityHousehold h = panel == null ? null : panel.household();
        return h == null ? null : h.id();
    }

    /**
     * The loaded panel at {@code panelPos} if it lists {@code devicePos} — under its own position or
     * its policy anchor — and accepts {@code panelHousehold}; otherwise null.
     */
    @Nullable
    public static HomeSecurityPanelBE offered(@Nullable Level level, @Nullable BlockPos panelPos,
                                              BlockPos devicePos, @Nullable UUID panelHousehold) {
        // isLoaded is checked first, so a position that is not loaded yields null before any
        // block-entity lookup.
        if (level == null || panelPos == null || !level.isLoaded(panelPos)) return null;
        if (!(level.getBlockEntity(panelPos) instanceof HomeSecurityPanelBE panel)) return null;
        // The device's exact position is tried first, then its policy anchor. A panel that lists
        // only the anchor therefore still claims the other positions sharing it.
        boolean lists = panel.listsDevice(devicePos);
        if (!lists) lists = panel.listsDevice(
                com.alsator.security.SecuritySegment.policyAnchor(level, devicePos));
        // accepts is given devicePos as its position, so any release check in free is made at the
        // device's anchor.
        return lists && accepts(level, panelHousehold, devicePos, panel) ? panel : null;
    }

    /**
     * Whether {@code household} leaves the position free: true for no household or one no longer
     * registered, false where the registry cannot be reached, otherwise whether the household has
     * released the position's policy anchor.
     */
    public static boolean free(Level level, @Nullable UUID household, BlockPos panelPos) {
        if (household == null) return true;
        SecurityHouseholds fleet = SecurityHouseholds.of(level);
        // Client levels and levels without a server answer false, so they never treat a position
        // as free.
        if (fleet == null) return false;
        SecurityHousehold h = fleet.find(household);
        // A household that was dropped or never registered holds no claim, so the spot counts as
        // free.
        if (h == null) return true;
        return h.released(at(level, SecuritySegment.policyAnchor(level, panelPos)));
    }
}
