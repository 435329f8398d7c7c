// Stands in for Ponder's net.createmod.ponder.foundation.PonderSceneBuilder.
package net.createmod.ponder.foundation;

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
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.element.ParrotElementImpl;
import net.createmod.ponder.foundation.element.WorldSectionElementImpl;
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

public class PonderSceneBuilder implements SceneBuilder {

    protected final PonderScene scene;
    private final PonderOverlayInstructions overlay;
    private final PonderWorldInstructions world;
    private final PonderEffectInstructions effects;
    private final PonderSpecialInstructions special;

    public PonderSceneBuilder(PonderScene scene) {
        this.scene = scene;
        this.overlay = new PonderOverlayInstructions();
        this.world = new PonderWorldInstructions();
        this.effects = new PonderEffectInstructions();
        this.special = new PonderSpecialInstructions();
    }

    @Override
    public OverlayInstructions overlay() {
        return overlay;
    }

    @Override
    public WorldInstructions world() {
        return world;
    }

    @Override
    public EffectInstructions effects() {
        return effects;
    }

    @Override
    public SpecialInstructions special() {
        return special;
    }

    @Override
    public PonderScene getScene() {
        return scene;
    }

    @Override
    public void title(String sceneId, String title) {
        scene.setSceneId(sceneId);
        scene.setTitle(title);
    }

    @Override
    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
    }

    @Override
    public void scaleSceneView(float factor) {
    }

    @Override
    public void removeShadow() {
    }

    @Override
    public void setSceneOffsetY(float yOffset) {
    }

    @Override
    public void showBasePlate() {
    }

    @Override
    public void addInstruction(PonderInstruction instruction) {
        scene.getSchedule().add(instruction);
    }

    @Override
    public void addInstruction(Consumer<PonderScene> callback) {
    }

    @Override
    public void idle(int ticks) {
        // As in Ponder, an idle is a blocking delay in the schedule.
        addInstruction(new net.createmod.ponder.foundation.instruction.TickingInstruction(true, Math.max(0, ticks)) {
        });
    }

    @Override
    public void idleSeconds(int seconds) {
        idle(seconds * 20);
    }

    @Override
    public void markAsFinished() {
    }

    @Override
    public void setNextUpEnabled(boolean isEnabled) {
    }

    @Override
    public void rotateCameraY(float degrees) {
    }

    @Override
    public void addKeyframe() {
    }

    @Override
    public void addLazyKeyframe() {
    }

    protected <E extends WorldSectionElementImpl> ElementLink<WorldSectionElement> linkSection(E element) {
        ElementLink<WorldSectionElement> link = new ElementLink<>(WorldSectionElement.class);
        scene.addElement(element);
        scene.linkElement(element, link);
        return link;
    }

    public static class PonderTextElementBuilder implements TextElementBuilder {

        @Override
        public TextElementBuilder colored(PonderPalette color) {
            return this;
        }

        @Override
        public TextElementBuilder pointAt(Vec3 vec) {
            return this;
        }

        @Override
        public TextElementBuilder independent(int y) {
            return this;
        }

        @Override
        public TextElementBuilder text(String defaultText) {
            return this;
        }

        @Override
        public TextElementBuilder text(String defaultText, Object... params) {
            return this;
        }

        @Override
        public TextElementBuilder sharedText(String key) {
            return this;
        }

        @Override
        public TextElementBuilder placeNearTarget() {
            return this;
        }

        @Override
        public TextElementBuilder attachKeyFrame() {
            return this;
        }
    }

    public static class PonderInputElementBuilder implements InputElementBuilder {

        @Override
        public InputElementBuilder withItem(ItemStack stack) {
            return this;
        }

        @Override
        public InputElementBuilder leftClick() {
            return this;
        }

        @Override
        public InputElementBuilder rightClick() {
            return this;
        }

        @Override
        public InputElementBuilder scroll() {
            return this;
        }

        @Override
        public InputElementBuilder whileSneaking() {
            return this;
        }

        @Override
        public InputElementBuilder whileCTRL() {
            return this;
        }
    }

    public class PonderOverlayInstructions implements OverlayInstructions {

        @Override
        public TextElementBuilder showText(int duration) {
            return new PonderTextElementBuilder();
        }

        @Override
        public TextElementBuilder showOutlineWithText(Selection selection, int duration) {
            return new PonderTextElementBuilder();
        }

        @Override
        public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            return new PonderInputElementBuilder();
        }

        @Override
        public void chaseBoundingBoxOutline(PonderPalette color, Object slot, AABB boundingBox, int duration) {
        }

        @Override
        public void showCenteredScrollInput(BlockPos pos, Direction side, int duration) {
        }

        @Override
        public void showScrollInput(Vec3 location, Direction side, int duration) {
        }

        @Override
        public void showRepeaterScrollInput(BlockPos pos, int duration) {
        }

        @Override
        public void showFilterSlotInput(Vec3 location, int duration) {
        }

        @Override
        public void showFilterSlotInput(Vec3 location, Direction side, int duration) {
        }

        @Override
        public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
        }

        @Override
        public void showBigLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
        }

        @Override
        public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) {
        }
    }

    public class PonderWorldInstructions implements WorldInstructions {

        @Override
        public void incrementBlockBreakingProgress(BlockPos pos) {
        }

        @Override
        public void showSection(Selection selection, Direction fadeInDirection) {
        }

        @Override
        public void showSectionAndMerge(Selection selection, Direction fadeInDirection,
                ElementLink<WorldSectionElement> link) {
        }

        @Override
        public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection) {
            return linkSection(new WorldSectionElementImpl(selection));
        }

        @Override
        public ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection) {
            return linkSection(new WorldSectionElementImpl(selection));
        }

        @Override
        public void hideSection(Selection selection, Direction fadeOutDirection) {
        }

        @Override
        public void hideIndependentSection(ElementLink<WorldSectionElement> link, Direction fadeOutDirection) {
        }

        @Override
        public void restoreBlocks(Selection selection) {
        }

        @Override
        public ElementLink<WorldSectionElement> makeSectionIndependent(Selection selection) {
            return linkSection(new WorldSectionElementImpl(selection));
        }

        @Override
        public void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation,
                double zRotation, int duration) {
        }

        @Override
        public void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor) {
        }

        @Override
        public void configureStabilization(ElementLink<WorldSectionElement> link, Vec3 anchor) {
        }

        @Override
        public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) {
        }

        @Override
        public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
        }

        @Override
        public void destroyBlock(BlockPos pos) {
        }

        @Override
        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
            replace(pos, old -> state, true);
        }

        @Override
        public void replaceBlocks(Selection selection, BlockState state, boolean spawnParticles) {
        }

        @Override
        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) {
            replace(pos, stateFunc, false);
        }

        /** Applied to the scene's level when the schedule reaches it; a modification leaves air (nothing there) alone. */
        private void replace(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean replaceAir) {
            addInstruction(new net.createmod.ponder.foundation.instruction.TickingInstruction(false, 1) {
                @Override
                protected void firstTick(PonderScene scene) {
                    BlockState old = scene.getWorld().getBlockState(pos);
                    if (replaceAir || !old.isAir()) {
                        scene.getWorld().setBlock(pos, stateFunc.apply(old), 0);
                    }
                }
            });
        }

        @Override
        public void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) {
        }

        @Override
        public void toggleRedstonePower(Selection selection) {
        }

        @Override
        public <T extends Entity> void modifyEntities(Class<T> entityClass, Consumer<T> entityCallBack) {
        }

        @Override
        public <T extends Entity> void modifyEntitiesInside(Class<T> entityClass, Selection area,
                Consumer<T> entityCallBack) {
        }

        @Override
        public ElementLink<EntityElement> createItemEntity(Vec3 location, Vec3 motion, ItemStack stack) {
            return new ElementLink<>(EntityElement.class);
        }

        @Override
        public void modifyBlockEntityNBT(Selection selection, Class<? extends BlockEntity> beType,
                Consumer<CompoundTag> consumer) {
        }

        @Override
        public void modifyBlockEntityNBT(Selection selection, Class<? extends BlockEntity> beType,
                Consumer<CompoundTag> consumer, boolean reDrawBlocks) {
        }

        @Override
        public <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> consumer) {
        }
    }

    public class PonderEffectInstructions implements EffectInstructions {

        @Override
        public void indicateRedstone(BlockPos pos) {
        }

        @Override
        public void indicateSuccess(BlockPos pos) {
        }
    }

    public class PonderSpecialInstructions implements SpecialInstructions {

        @Override
        public ElementLink<ParrotElement> createBirb(Vec3 location, Supplier<? extends ParrotPose> pose) {
            ElementLink<ParrotElement> link = new ElementLink<>(ParrotElement.class);
            ParrotElementImpl element = new ParrotElementImpl(location, pose);
            scene.addElement(element);
            scene.linkElement(element, link);
            return link;
        }

        @Override
        public void changeBirbPose(ElementLink<ParrotElement> birb, Supplier<? extends ParrotPose> pose) {
        }

        @Override
        public void movePointOfInterest(Vec3 location) {
        }

        @Override
        public void movePointOfInterest(BlockPos location) {
        }

        @Override
        public void rotateParrot(ElementLink<ParrotElement> link, double xRotation, double yRotation,
                double zRotation, int duration) {
        }

        @Override
        public void moveParrot(ElementLink<ParrotElement> link, Vec3 offset, int duration) {
        }
    }
}
