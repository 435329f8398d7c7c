// Stands in for Create's com.simibubi.create.api.contraption.BlockMovementChecks.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockMovementChecks {

    public enum CheckResult {
        SUCCESS, FAIL, PASS
    }

    @FunctionalInterface
    public interface AttachedCheck {
        CheckResult isBlockAttachedTowards(BlockState state, Level world, BlockPos pos, Direction direction);
    }

    private static final List<AttachedCheck> ATTACHED_CHECKS = new ArrayList<>();

    public static void registerAttachedCheck(AttachedCheck check) {
        ATTACHED_CHECKS.add(check);
    }

    public static boolean isBlockAttachedTowards(BlockState state, Level world, BlockPos pos, Direction direction) {
        for (AttachedCheck check : ATTACHED_CHECKS) {
            CheckResult result = check.isBlockAttachedTowards(state, world, pos, direction);
            if (result != CheckResult.PASS)
                return result == CheckResult.SUCCESS;
        }
        return false;
    }
}
