// Stands in for Create's com.simibubi.create.content.contraptions.ContraptionHandlerClient.
package com.simibubi.create.content.contraptions;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ContraptionHandlerClient {

    public static Couple<Vec3> getRayInputs(Player player) {
        Vec3 origin = player.getEyePosition();
        Vec3 target = origin.add(player.getLookAngle().scale(5));
        return Couple.create(origin, target);
    }

    public static BlockHitResult rayTraceContraption(Vec3 origin, Vec3 target,
            AbstractContraptionEntity contraptionEntity) {
        // The segment in contraption-local space, tested against each block's shape; nearest hit wins.
        Vec3 from = contraptionEntity.toLocalVector(origin, 1);
        Vec3 to = contraptionEntity.toLocalVector(target, 1);
        Contraption contraption = contraptionEntity.getContraption();
        BlockHitResult nearest = null;
        for (var entry : contraption.getBlocks().entrySet()) {
            net.minecraft.core.BlockPos pos = entry.getKey();
            var state = entry.getValue().state();
            BlockHitResult hit = state == null
                    ? net.minecraft.world.phys.shapes.Shapes.block().clip(from, to, pos)
                    : state.getShape(contraption.getContraptionWorld(), pos).clip(from, to, pos);
            if (hit != null && (nearest == null
                    || hit.getLocation().distanceToSqr(from) < nearest.getLocation().distanceToSqr(from)))
                nearest = hit;
        }
        return nearest;
    }
}
