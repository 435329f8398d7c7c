/*
 * Tracks at most one outlined block and an expiry time. show sets or moves the target, and tick,
 * run every client tick, either draws the box again through the Outliner or drops it once it
 * expires or its chunk unloads.
 */
package com.alsator.vccmk3.client;

import javax.annotation.Nullable;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * A single cyan wireframe outline around one block, shown for a limited time
 * after {@link #show} and kept alive by {@link #tick}.
 */
public final class VccMk3Highlight {

    /**
     * The one fixed key under which the outline is shown and removed, so a new show replaces the
     * old box instead of adding a second one.
     */
    private static final Object SLOT = new Object();

    /** How long an outline lasts after the last call to {@link #show}. */
    private static final long DURATION_MS = 9_000L;

    private static final int COLOUR = 0xFF62D5FF; // cyan

    @Nullable
    private static BlockPos target;
    private static long expiresAt;

    private VccMk3Highlight() {
    }

    public static boolean canShow(@Nullable BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (pos == null || mc.level == null) {
            return false;
        }
        // An unloaded position or an air block cannot be outlined, so show treats it as a request
        // to clear.
        return mc.level.isLoaded(pos) && !mc.level.getBlockState(pos).isAir();
    }

    /** Show, or move, the outline. Clears instead if there is nothing there. */
    public static void show(@Nullable BlockPos pos) {
        if (!canShow(pos)) {
            clear();
            return;
        }
        target = pos;
        // Calling show again for the same block pushes the expiry 9 seconds past the new call.
        expiresAt = System.currentTimeMillis() + DURATION_MS;
    }

    /** Called every client tick: age the outline, then keep it re-asserted. */
    public static void tick() {
        if (target == null) {
            return;
        }
        // The comparison is strict, so at exactly expiresAt the box is still drawn once more.
        if (System.currentTimeMillis() > expiresAt) {
            clear();
            return;
        }

        // Re-assert each tick so the outline stays up; drop it once the block is no longer loaded.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.isLoaded(target)) {
            clear();
            return;
        }
        Outliner.getInstance().showAABB(SLOT, new AABB(target).inflate(0.02))
                .colored(COLOUR)
                .disableLineNormals()
                .lineWidth(1f / 16f);
    }

    public static void clear() {
        // With no target the Outliner is left alone, so repeated clears do nothing.
        if (target == null) {
            return;
        }
        target = null;
        Outliner.getInstance().remove(SLOT);
    }
}
