/*
 * Builds and removes test rigs in the world for a support player on the server. The kinetic rig
 * places a motor, three shafts and a stressometer in a line beside a point two blocks ahead of the
 * player, with a display panel above the middle shaft. The clear rig asks SupportSessions to
 * remove what earlier rigs placed. Every placement resolves a block id through the registry, skips
 * ids that are not registered and cells that hold a non-replaceable block, and records each placed
 * block with SupportSessions.noteRigBlock so clearing can find it. Both rigs log through
 * SupportSessions.tier2 before touching the world.
 */
package com.alsator.support;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Places canned test rigs near the player, built from blocks the server has
 * registered. Blocks that are not registered are skipped.
 */
public final class SupportTestRig {

    public static final String RIG_KINETIC = "kinetic";
    public static final String RIG_CLEAR = "clear";

    private SupportTestRig() {
    }

    /**
     * Unknown rig names only get a red message; nothing is logged or placed.
     */
    public static void place(ServerPlayer player, SupportPolicy.Decision decision, String rig) {
        switch (rig) {
            case RIG_KINETIC -> kinetic(player, decision);
            case RIG_CLEAR -> clear(player, decision);
            default -> player.sendSystemMessage(Component.literal("Unknown rig: " + rig).withStyle(ChatFormatting.RED));
        }
    }

    private static void kinetic(ServerPlayer player, SupportPolicy.Decision decision) {
        ServerLevel level = player.serverLevel();
        Direction facing = player.getDirection();
        // Start two blocks ahead of the player and extend sideways.
        BlockPos origin = player.blockPosition().relative(facing, 2);
        SupportSessions.tier2(player, decision, "rig", "kinetic", origin.toShortString());

        List<String> placed = new ArrayList<>();
        // The line runs to the player's right. Facing north gives east: the motor at the origin
        // faces west, shafts sit 1 to 3 east, the stressometer 4 east, and the panel above the
        // shaft at 2.
        Direction axisSide = facing.getClockWise();

        if (setKinetic(player, level, origin, "create:creative_motor", axisSide.getOpposite())) placed.add("creative_motor");
        for (int i = 1; i <= 3; i++) {
            if (setKinetic(player, level, origin.relative(axisSide, i), "create:shaft", axisSide)) placed.add("shaft");
        }
        if (setKinetic(player, level, origin.relative(axisSide, 4), "create:stressometer", axisSide)) placed.add("stressometer");
        if (setPlain(player, level, origin.relative(axisSide, 2).above(), "create_stats:stats_display_panel")) {
            placed.add("stats_display_panel");
        }

        // The message lists only the blocks actually placed, so a partial rig is reported as such.
        if (placed.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "Rig failed: none of the expected blocks are registered on this server.")
                    .withStyle(ChatFormatting.RED));
        } else {
            player.sendSystemMessage(Component.literal(
                    "Placed test rig at " + origin.toShortString() + ": " + String.join(", ", placed))
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    private static void clear(ServerPlayer player, SupportPolicy.Decision decision) {
        SupportSessions.tier2(player, decision, "rig", "clear");
        // The count comes from SupportSessions, which tracks the blocks this session placed.
        int removed = SupportSessions.clearRig(player);
        player.sendSystemMessage(Component.literal(removed == 0
                ? "No rig blocks from this session are left to clear."
                : "Cleared " + removed + " rig blocks.").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Only FACING, HORIZONTAL_FACING and AXIS are set when present on the block; all other
     * properties keep their defaults.
     */
    private static boolean setKinetic(ServerPlayer player, ServerLevel level, BlockPos pos, String blockId, Direction facing) {
        BlockState state = resolve(blockId);
        if (state == null) {
            return false;
        }
        // Orient anything directional along the shaft line.
        for (Property<?> property : state.getProperties()) {
            if (property == BlockStateProperties.FACING || property == BlockStateProperties.HORIZONTAL_FACING) {
                @SuppressWarnings("unchecked")
                Property<Direction> dir = (Property<Direction>) property;
                state = state.setValue(dir, facing);
            } else if (property == BlockStateProperties.AXIS) {
                @SuppressWarnings("unchecked")
                EnumProperty<Direction.Axis> axis = (EnumProperty<Direction.Axis>) property;
                state = state.setValue(axis, facing.getAxis());
            }
        }
        return setPlain(player, level, pos, state);
    }

    private static boolean setPlain(ServerPlayer player, ServerLevel level, BlockPos pos, String blockId) {
        BlockState state = resolve(blockId);
        return state != null && setPlain(player, level, pos, state);
    }

    private static boolean setPlain(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        BlockState current = level.getBlockState(pos);
        // An occupied cell is left untouched and that block counts as not placed.
        if (!current.isAir() && !current.canBeReplaced()) {
            return false;
        }
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, Block.UPDATE_ALL);
        SupportSessions.noteRigBlock(player, level, pos, state.getBlock());
        return true;
    }

    /**
     * Malformed ids and ids absent from the registry both give null, which callers treat as "skip
     * this block".
     */
    private static BlockState resolve(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            return null;
        }
        return BuiltInRegistries.BLOCK.get(location).defaultBlockState();
    }
}
