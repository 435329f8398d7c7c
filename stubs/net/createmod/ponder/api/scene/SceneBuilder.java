// Stands in for Ponder's net.createmod.ponder.api.scene.SceneBuilder.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface SceneBuilder {

    OverlayInstructions overlay();

    WorldInstructions world();

    EffectInstructions effects();

    SpecialInstructions special();

    PonderScene getScene();

    void title(String sceneId, String title);

    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

    void scaleSceneView(float factor);

    void removeShadow();

    void setSceneOffsetY(float yOffset);

    void showBasePlate();

    void addInstruction(PonderInstruction instruction);

    void addInstruction(Consumer<PonderScene> callback);

    void idle(int ticks);

    void idleSeconds(int seconds);

    void markAsFinished();

    void setNextUpEnabled(boolean isEnabled);

    void rotateCameraY(float degrees);

    void addKeyframe();

    void addLazyKeyframe();

    interface OverlayInstructions {

        TextElementBuilder showText(int duration);

        TextElementBuilder showOutlineWithText(Selection selection, int duration);

        InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration);

        void chaseBoundingBoxOutline(PonderPalette color, Object slot, AABB boundingBox, int duration);

        void showCenteredScrollInput(BlockPos pos, Direction side, int duration);

        void showScrollInput(Vec3 location, Direction side, int duration);

        void showRepeaterScrollInput(BlockPos pos, int duration);

        void showFilterSlotInput(Vec3 location, int duration);

        void showFilterSlotInput(Vec3 location, Direction side, int duration);

        void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration);

        void showBigLine(PonderPalette color, Vec3 start, Vec3 end, int duration);

        void showOutline(PonderPalette color, Object slot, Selection selection, int duration);
    }

    interface WorldInstructions {

        void incrementBlockBreakingProgress(BlockPos pos);

        void showSection(Selection selection, Direction fadeInDirection);

        void showSectionAndMerge(Selection selection, Direction fadeInDirection, ElementLink<WorldSectionElement> link);

        ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection);

        ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection);

        void hideSection(Selection selection, Direction fadeOutDirection);

        void hideIndependentSection(ElementLink<WorldSectionElement> link, Direction fadeOutDirection);

        void restoreBlocks(Selection selection);

        ElementLink<WorldSectionElement> makeSectionIndependent(Selection selection);

        void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation,
                double zRotation, int duration);

        void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor);

        void configureStabilization(ElementLink<WorldSectionElement> link, Vec3 anchor);

        void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration);

        void setBlocks(Selection selection, BlockState state, boolean spawnParticles);

        void destroyBlock(BlockPos pos);

        void setBlock(BlockPos pos, BlockState state, boolean spawnParticles);

        void replaceBlocks(Selection selection, BlockState state, boolean spawnParticles);

        void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);

        void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);

        void toggleRedstonePower(Selection selection);

        <T extends Entity> void modifyEntities(Class<T> entityClass, Consumer<T> entityCallBack);

        <T extends Entity> void modifyEntitiesInside(Class<T> entityClass, Selection area, Consumer<T> entityCallBack);

        ElementLink<EntityElement> createItemEntity(Vec3 location, Vec3 motion, ItemStack stack);

        void modifyBlockEntityNBT(Selection selection, Class<? extends BlockEntity> beType, Consumer<CompoundTag> consumer);

        void modifyBlockEntityNBT(Selection selection, Class<? extends BlockEntity> beType, Consumer<CompoundTag> consumer,
                boolean reDrawBlocks);

        <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> consumer);
    }

    interface EffectInstructions {

        void indicateRedstone(BlockPos pos);

        void indicateSuccess(BlockPos pos);
    }

    interface SpecialInstructions {

        ElementLink<ParrotElement> createBirb(Vec3 location, Supplier<? extends ParrotPose> pose);

        void changeBirbPose(ElementLink<ParrotElement> birb, Supplier<? extends ParrotPose> pose);

        void movePointOfInterest(Vec3 location);

        void movePointOfInterest(BlockPos location);

        void rotateParrot(ElementLink<ParrotElement> link, double xRotation, double yRotation, double zRotation,
                int duration);

        void moveParrot(ElementLink<ParrotElement> link, Vec3 offset, int duration);
    }
}
