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
        return null;
    }
}
