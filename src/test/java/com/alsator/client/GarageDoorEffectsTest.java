package com.alsator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.blockentity.GarageDoorBE;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

/**
 * The moving garage door's loop sound on the client: one loop for the move while the listener is in range, and none
 * started while the listener is out of range.
 */
@Tag("client")
class GarageDoorEffectsTest {

    @BeforeAll
    static void startClient() {
        standin.Loader.start(true);
    }

    @Test
    void aMovingDoorStartsOneLoopInRangeAndNoneOutOfRange() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(pos, ModBlocks.GARAGE_DOOR_HEADER.get().defaultBlockState()
                .setValue(GarageDoorHeaderBlock.FACING, Direction.NORTH).setValue(GarageDoorHeaderBlock.CONTROLLER, true));
        GarageDoorBE door = (GarageDoorBE) level.getBlockEntity(pos);
        CompoundTag moving = new CompoundTag();
        moving.putInt("Width", 2);
        moving.putInt("Height", 2);
        moving.putBoolean("Open", true);
        moving.putLong("MoveStart", level.getGameTime());
        moving.putInt("MoveTicks", 40);
        door.handleUpdateTag(moving, null);
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Listener"));
        int[] loops = {0};
        SoundEventListener counter = (sound, events, range) -> {
            if (sound instanceof TickableSoundInstance) loops[0]++;
        };
        mc.getSoundManager().addListener(counter);
        try {
            mc.player.setPos(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5);
            clientTicks(door, 5);
            assertEquals(1, loops[0], "one loop for the move");

            mc.player.setPos(pos.getX() + 100.5, pos.getY(), pos.getZ() + 0.5);
            loops[0] = 0;
            clientTicks(door, 5);
            assertEquals(0, loops[0], "no loop starts out of the listener's range");
        } finally {
            mc.getSoundManager().removeListener(counter);
        }
    }

    private static void clientTicks(GarageDoorBE door, int ticks) {
        for (int i = 0; i < ticks; i++) {
            door.clientTick();
            Minecraft.getInstance().getSoundManager().tick(false);
        }
    }
}
