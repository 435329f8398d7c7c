package com.alsator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The Security Locker's keypad: a four-digit code, three strikes, then a minute of lockout. */
class SecurityLockerTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void keypadOpensOnTheCodeAndLocksOutAfterThreeWrongTries() {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, ModBlocks.SECURITY_LOCKER.get().defaultBlockState(), Block.UPDATE_ALL);
        SecurityLockerBE locker = assertInstanceOf(SecurityLockerBE.class, level.getBlockEntity(pos));
        ServerPlayer thief = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Thief"),
                ClientInformation.createDefault());
        assertEquals(LockerCode.Result.NO_CODE, locker.tryCode(thief, "1234"));
        assertFalse(locker.setCode("12a4"));
        assertTrue(locker.setCode("2580"));
        assertEquals(LockerCode.Result.MALFORMED, locker.tryCode(thief, "25"));
        assertEquals(LockerCode.Result.WRONG, locker.tryCode(thief, "0000"));
        assertEquals(LockerCode.Result.WRONG, locker.tryCode(thief, "1111"));
        assertEquals(2, locker.keypadStrikes());
        assertEquals(LockerCode.Result.TAMPER, locker.tryCode(thief, "2222"));
        assertTrue(locker.keypadLocked());
        assertEquals(LockerCode.LOCKOUT_TICKS, locker.keypadLockoutRemaining());
        assertEquals(LockerCode.Result.LOCKED_OUT, locker.tryCode(thief, "2580"), "deaf while locked out");
        for (int i = 0; i < LockerCode.LOCKOUT_TICKS; i++) {
            level.tick(() -> true);
        }
        assertFalse(locker.keypadLocked());
        assertEquals(LockerCode.Result.OPENED, locker.tryCode(thief, "2580"));
        assertTrue(locker.isOpen());

        // The code is saved with the block and heard again once loaded.
        SecurityLockerBE reloaded = assertInstanceOf(SecurityLockerBE.class, BlockEntity.loadStatic(pos,
                level.getBlockState(pos), locker.saveWithFullMetadata(level.registryAccess()), level.registryAccess()));
        reloaded.setLevel(level);
        assertTrue(reloaded.hasCode());
        assertEquals(LockerCode.Result.WRONG, reloaded.tryCode(thief, "0000"));
    }
}
