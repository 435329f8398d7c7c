// Stands in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.DEFAULT_MODE;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        setGameModeForPlayer(gameType, gameModeForPlayer);
        return true;
    }

    protected void setGameModeForPlayer(GameType gameType, GameType previous) {
        this.previousGameModeForPlayer = previous;
        this.gameModeForPlayer = gameType;
        var abilities = player.getAbilities();
        abilities.instabuild = gameType == GameType.CREATIVE;
        abilities.mayfly = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = !gameType.isBlockPlacingRestricted();
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    /** A player's break: the block is told and removed, and outside creative it drops its loot. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (state.isAir() || !state.onDestroyedByPlayer(level, pos, player, !isCreative(), level.getFluidState(pos))) {
            return false;
        }
        if (!isCreative()) {
            state.getBlock().playerDestroy(level, player, pos, state, blockEntity, player.getMainHandItem().copy());
        }
        return true;
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }
}
