// Stands in for Create's com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceMovement.
package com.simibubi.create.content.contraptions.actors.psi;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import net.createmod.catnip.animation.LerpedFloat;

public class PortableStorageInterfaceMovement implements MovementBehaviour {

    static final String ANIMATION_KEY = "PSIAnimation";

    public static LerpedFloat getAnimation(MovementContext context) {
        if (!(context.temporaryData instanceof LerpedFloat))
            context.temporaryData = LerpedFloat.linear();
        return (LerpedFloat) context.temporaryData;
    }

    @Override
    public boolean disableBlockEntityRendering() {
        return true;
    }
}
