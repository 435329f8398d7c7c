// Stands in for Ponder's net.createmod.ponder.api.element.ParrotPose.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.phys.Vec3;

public abstract class ParrotPose {

    public abstract void tick(PonderScene scene, Parrot entity, Vec3 location);

    public Parrot create(PonderLevel world) {
        return new Parrot(EntityType.PARROT, world);
    }

    public static class DancePose extends ParrotPose {

        @Override
        public void tick(PonderScene scene, Parrot entity, Vec3 location) {
        }
    }

    public static class FlappyPose extends ParrotPose {

        @Override
        public void tick(PonderScene scene, Parrot entity, Vec3 location) {
        }
    }

    public abstract static class FaceVecPose extends ParrotPose {

        @Override
        public void tick(PonderScene scene, Parrot entity, Vec3 location) {
        }

        protected abstract Vec3 getFacedVec(PonderScene scene);
    }

    public static class FacePointOfInterestPose extends FaceVecPose {

        @Override
        protected Vec3 getFacedVec(PonderScene scene) {
            return scene.getPointOfInterest();
        }
    }

    public static class FaceCursorPose extends FaceVecPose {

        @Override
        protected Vec3 getFacedVec(PonderScene scene) {
            return scene.getPointOfInterest();
        }
    }
}
