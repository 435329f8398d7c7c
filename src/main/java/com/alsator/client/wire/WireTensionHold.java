/*
 * Counts client ticks while the player holds the use key on one power connector, and opens the
 * tension screen once the count reaches the threshold. The shared state is the aimed position, the
 * tick count and an armed flag. Every failed condition clears the count, and only a release of the
 * key re-arms the hold.
 */
package com.alsator.client.wire;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.PowerConnectorBE;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Holding the use key with an empty main hand on a power connector opens the
 * tension menu after {@value HOLD_TICKS} client ticks; a connector without
 * wires shows a message instead. The key has to be released before the hold
 * can trigger again.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "create_stats")
public final class WireTensionHold {

    /** Client ticks the use key has to be held on the same connector. */
    public static final int HOLD_TICKS = 6;

    /**
     * Position and ticks of the current hold; both are cleared whenever a condition fails.
     */
    @Nullable private static BlockPos holding;
    private static int held;
    /** Re-armed by letting the key go; the ring closing counts as not having done that. */
    private static boolean armed = true;

    private WireTensionHold() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) {
            // No world, or a screen is already open.
            reset();
            return;
        }
        if (!mc.options.keyUse.isDown()) {
            // Letting go is what re-arms the hold.
            armed = true;
            reset();
            return;
        }
        // An unarmed hold still resets, so the count can't build up while the key stays down.
        if (!armed || !mc.player.getMainHandItem().isEmpty() || mc.player.isSpectator()) {
            // Not armed, holding an item, or spectating.
            reset();
            return;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK
                || !(mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof PowerConnectorBlock)) {
            reset();
            return;
        }

        BlockPos pos = hit.getBlockPos();
        // Aiming at a different connector restarts the count; holding starts as null, which never
        // equals a position.
        if (!pos.equals(holding)) {
            // Stores an immutable copy so the remembered position stays fixed.
            holding = pos.immutable();
            held = 0;
        }
        // Fires exactly on the sixth tick; later ticks never match because armed is already false.
        if (++held != HOLD_TICKS) {
            return;
        }
        // Fires once per press.
        armed = false;

        // Without a matching block entity, the press is still used up and nothing is shown.
        if (mc.level.getBlockEntity(pos) instanceof PowerConnectorBE be) {
            if (be.links().isEmpty()) { // nothing to tension, no ring
                mc.player.displayClientMessage(Component.translatable("create_stats.wire_tension.no_wires"), true);
            } else {
                mc.setScreen(new WireTensionScreen(be));
            }
        }
    }

    /** Closing the ring uses up the press; the key has to be released to trigger again. */
    static void ringClosed() {
        // Leaving armed false means a key still held when the ring closes does not reopen it at
        // once.
        armed = false;
        reset();
    }

    private static void reset() {
        holding = null;
        held = 0;
    }
}
