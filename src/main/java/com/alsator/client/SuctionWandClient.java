/*
 * Two client hooks for the suction wand. A movement-input event handler keeps the player from
 * being slowed while the wand is in use. useTick is called once per client tick during use: it
 * reads the vacuum cleaner's state and aims along the player's view ray from the wand head, then
 * spawns air-cone particles, starts the wand sound and adds block grit particles depending on that
 * state and on what the ray hits.
 */
package com.alsator.client;

import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.item.SuctionWandItem;
import com.alsator.vacuum.SuctionEngine;

import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

// client hooks for the suction wand: movement while using it, and the air cone,
// sound and block grit effects while the vacuum cleaner is running.
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class SuctionWandClient {

    /**
     * Factor applied to both impulses; for example, an impulse of 0.2 becomes 1.0.
     */
    private static final float WALK_BACK = 5.0f;

    private SuctionWandClient() {}

    // While the wand is in use, scale the movement impulses back up so the
    // player is not slowed down like with other items in use.
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        // Passengers are skipped, so steering a mount is left unchanged.
        if (!player.isUsingItem() || player.isPassenger()) return;
        if (!(player.getUseItem().getItem() instanceof SuctionWandItem)) return;

        Input input = event.getInput();
        input.leftImpulse *= WALK_BACK;
        input.forwardImpulse *= WALK_BACK;
    }

    // Per client tick while the wand is used: air cone in IDLE and SUCK,
    // sound and grit only in SUCK.
    public static void useTick(Level level, Player player, VacuumCleanerBE vac) {
        VacuumCleanerBE.State s = vac.state();
        if (s != VacuumCleanerBE.State.SUCK && s != VacuumCleanerBE.State.IDLE) return;

        Vec3 mouth = VacuumCleanerBE.wandHead(player);
        // Picks blocks only, ignoring fluids, within the player's block reach at full partial
        // tick.
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0f, false);
        // When nothing is hit, pick still returns a point at the end of the reach, so the cone
        // always has a direction.
        Vec3 spine = hit.getLocation().subtract(mouth);

        // air flow always; grit only while a block is looked at
        VacuumAirStream.cone(level, mouth, spine, Math.max(0.8, spine.length()), 1.0, 2);

        if (s != VacuumCleanerBE.State.SUCK) return;
        VacuumWandSound.startIfNeeded(player, vac);

        // A miss also comes back as a BlockHitResult, so the hit type must be checked as well.
        if (!(hit instanceof BlockHitResult bh) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos target = bh.getBlockPos();
        BlockState state = level.getBlockState(target);
        // two-block-tall blocks: use the lower half when the upper half is hit
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            target = target.below();
            state = level.getBlockState(target);
        }
        // grit only for blocks the suction can loosen
        if (SuctionEngine.loose(level, target, state)) {
            VacuumAirStream.grit(level, target, state, bh.getDirection(), mouth, 2);
        }
    }
}
