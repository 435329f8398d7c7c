// Stands in for NeoForge's net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderBlockScreenEffectEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final PoseStack poseStack;
    private final OverlayType overlayType;
    private final BlockState blockState;
    private final BlockPos blockPos;

    public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType type, BlockState block,
            BlockPos blockPos) {
        this.player = player;
        this.poseStack = poseStack;
        this.overlayType = type;
        this.blockState = block;
        this.blockPos = blockPos;
    }

    public Player getPlayer() {
        return player;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public OverlayType getOverlayType() {
        return overlayType;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public enum OverlayType {
        FIRE,
        BLOCK,
        WATER
    }
}
