// Stands in for Create's com.simibubi.create.foundation.ponder.CreateSceneBuilder.
package com.simibubi.create.foundation.ponder;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.function.UnaryOperator;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderSceneBuilder;
import net.minecraft.core.BlockPos;

public class CreateSceneBuilder extends PonderSceneBuilder {

    private final CreateWorldInstructions world;
    private final CreateEffectInstructions effects;

    public CreateSceneBuilder(SceneBuilder baseSceneBuilder) {
        this(baseSceneBuilder.getScene());
    }

    public CreateSceneBuilder(PonderScene scene) {
        super(scene);
        this.world = new CreateWorldInstructions();
        this.effects = new CreateEffectInstructions();
    }

    @Override
    public CreateWorldInstructions world() {
        return world;
    }

    @Override
    public CreateEffectInstructions effects() {
        return effects;
    }

    public class CreateWorldInstructions extends PonderWorldInstructions {

        public void setKineticSpeed(Selection selection, float speed) {
            modifyKineticSpeed(selection, f -> speed);
        }

        public void multiplyKineticSpeed(Selection selection, float modifier) {
            modifyKineticSpeed(selection, f -> f * modifier);
        }

        public void modifyKineticSpeed(Selection selection, UnaryOperator<Float> speedFunc) {
            modifyBlockEntityNBT(selection, KineticBlockEntity.class,
                    nbt -> nbt.putFloat("Speed", speedFunc.apply(nbt.getFloat("Speed"))));
        }

        public void flashDisplayLink(BlockPos position) {
        }
    }

    public class CreateEffectInstructions extends PonderEffectInstructions {

        public void rotationSpeedIndicator(BlockPos pos) {
        }
    }
}
