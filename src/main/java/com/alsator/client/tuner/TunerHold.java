/*
 * Once per client tick, counts how long use has been held with an empty main hand on a block whose
 * tuner host accepts the hit. The tuner screen opens on the exact tick the count reaches
 * HOLD_TICKS. Static state holds the target, the tick count and an armed flag. Any disqualifying
 * condition calls reset, and only releasing the key restores armed, so one press opens at most one
 * screen. A change of target restarts the count and requests a survey for the new host position.
 */
package com.alsator.client.tuner;

import com.alsator.tuner.TunerHost;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Holding {@code use} with an empty hand on a tunable block for
 * {@link #HOLD_TICKS} ticks opens its tuner screen, or shows why it is locked.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class TunerHold {

    /** Ticks of holding before the screen opens. 20 is one second. */
    private static final int HOLD_TICKS = 6;

    /**
     * The host position being counted toward, or null when no hold is in progress.
     */
    @Nullable
    private static BlockPos holding;
    /**
     * Ticks the current target has been held. It is compared for equality with HOLD_TICKS, so the
     * open fires once.
     */
    private static int held;
    /** Cleared after the screen opens or the ring closes, so the key has to be
     *  released before another hold can open it. */
    private static boolean armed = true;

    private TunerHold() {
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft client = Minecraft.getInstance();
        // An open screen interrupts the hold, so the tuner screen opened below also stops counting
        // while it is up.
        if (client.player == null || client.level == null || client.screen != null) {
            reset();
            return;
        }
        if (!client.options.keyUse.isDown()) {
            // Released: the next hold starts from nothing.
            armed = true;
            reset();
            return;
        }
        // Once disarmed, holding the key keeps resetting until release. An item in the main hand
        // or spectator mode also cancels the hold.
        if (!armed || !client.player.getMainHandItem().isEmpty() || client.player.isSpectator()) {
            reset();
            return;
        }

        final HitResult hit = client.hitResult;
        // Both checks are needed, because a miss still arrives as a BlockHitResult but with type
        // MISS.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            reset();
            return;
        }

        // Resolve the block under the cursor to the position of its tuner host.
        final BlockPos box = TunerHost.hostPos(client.level, blockHit.getBlockPos());
        final BlockEntity entity = box == null ? null : client.level.getBlockEntity(box);
        // tunesAt receives the clicked position and exact hit location, not the host position, so
        // the host judges the precise spot.
        if (!(entity instanceof TunerHost host) || !host.tunesAt(blockHit.getBlockPos(),
            blockHit.getLocation())) {
            reset();
            return;
        }

        final BlockPos target = box;
        // holding starts null, so the first qualifying tick always begins a fresh count.
        if (!target.equals(holding)) {
            // A new target: restart the count and ask for its survey.
            holding = target.immutable();
            held = 0;
            TunerSurveys.request(holding);
        }
        held++;
        // With HOLD_TICKS at 6, the sixth consecutive tick opens the screen; on the next tick
        // armed is false, so the state resets.
        if (held != HOLD_TICKS) {
            return;
        }
        // Open once; the key has to be released before the next hold.
        armed = false;
        // The block entity is looked up again. If it is no longer a host, nothing opens, but armed
        // stays false until release.
        if (client.level.getBlockEntity(target) instanceof TunerHost fresh) {
            // Name the reason the screen isn't opening, rather than failing silently.
            final Component refusal = fresh.tunerLock();
            if (refusal != null) {
                client.player.displayClientMessage(refusal, true);
                return;
            }
            client.setScreen(new TunerScreen(target, fresh));
        }
    }

    /** Disarms until {@code use} is released again. */
    static void ringClosed() {
        armed = false;
        reset();
    }

    /**
     * Clears only the target and count; armed is left as it is.
     */
    private static void reset() {
        holding = null;
        held = 0;
    }
}
