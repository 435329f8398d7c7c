/*
 * Decides who owns a crown placement and what to call them. Real players own by their UUID, Create
 * deployers by their own UUID, and other fake players by nobody.
 */
package com.alsator.chunkloader;

import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.UsernameCache;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves who a Spark Crown station belongs to.
 */
public final class CrownOwners {

    private CrownOwners() {}

    /**
     * The owning player's UUID, or null when there is none. A Create deployer counts as its
     * owner unless it carries the fallback id; any other fake player has no owner.
     */
    @Nullable
    public static UUID ownerOf(@Nullable LivingEntity swing) {
        if (swing instanceof DeployerFakePlayer deployer) {
            UUID id = deployer.getUUID();
            // A deployer with no UUID, or with the shared fallback id, yields null and so counts
            // as ownerless.
            return id == null || DeployerFakePlayer.fallbackID.equals(id) ? null : id;
        }
        if (swing instanceof FakePlayer) return null;
        return swing instanceof Player player ? player.getUUID() : null;
    }

    /** The owner's name, `""` when there is none. */
    public static String nameOf(@Nullable LivingEntity swing, @Nullable UUID owner) {
        // A real player gives the profile name directly. Anyone else falls back to the cached last
        // name for the owner UUID, and then to an empty string.
        if (swing instanceof Player player && !(swing instanceof FakePlayer)) {
            return player.getGameProfile().getName();
        }
        String named = owner == null ? null : UsernameCache.getLastKnownUsername(owner);
        return named == null ? "" : named;
    }
}
