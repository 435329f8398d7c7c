// Stands in for Catnip's net.createmod.catnip.placement.IPlacementHelper.
package net.createmod.catnip.placement;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface IPlacementHelper {

    int ID_HOLDER = -1;

    Predicate<ItemStack> getItemPredicate();

    Predicate<BlockState> getStatePredicate();

    PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray);

    default boolean matchesItem(ItemStack stack) {
        return getItemPredicate().test(stack);
    }

    default boolean matchesState(BlockState state) {
        return getStatePredicate().test(state);
    }

    static List<Direction> orderedByDistanceOnlyAxis(BlockPos pos, Vec3 hit, Direction.Axis axis) {
        return orderedByDistance(pos, hit, dir -> dir.getAxis() == axis);
    }

    static List<Direction> orderedByDistanceExceptAxis(BlockPos pos, Vec3 hit, Direction.Axis axis) {
        return orderedByDistance(pos, hit, dir -> dir.getAxis() != axis);
    }

    static List<Direction> orderedByDistance(BlockPos pos, Vec3 hit) {
        return orderedByDistance(pos, hit, dir -> true);
    }

    static List<Direction> orderedByDistance(BlockPos pos, Vec3 hit, Predicate<Direction> include) {
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        return Arrays.stream(Direction.values())
                .filter(include)
                .sorted(Comparator.comparingDouble(dir -> {
                    double dx = cx + dir.getStepX() * 0.5 - hit.x;
                    double dy = cy + dir.getStepY() * 0.5 - hit.y;
                    double dz = cz + dir.getStepZ() * 0.5 - hit.z;
                    return dx * dx + dy * dy + dz * dz;
                }))
                .collect(Collectors.toList());
    }
}
