/*
 * Turns a block figure into a page specimen. The constructor resolves each placement to a block
 * state and, where the placement asks for a renderer, a block entity. renderSpecimen then draws
 * them inside a scissor box fitted to the figure's bounds on screen. Fixture entities come from
 * BlockFixtures, which is given a lookup from a cell to the state already baked for it; other
 * entity blocks get a plain new block entity. Models are drawn into entity buffers and entities
 * through their registered renderers, then the cable spans, all in one batch that ends before the
 * scissor is lifted.
 */
package com.alsator.book.specimen;

import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.BlockView;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.RenderTypeHelper;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * A block figure on the page: the real block models and block entities built in
 * {@link #BlockSpecimen}, drawn into a scissored region of the page. Block models go through an
 * entity buffer from the block atlas, block entities through their <em>own</em> renderers, and
 * the figure's cable spans on top.
 *
 * <p>A block-entity renderer that fails is logged once per type and that detail is skipped.
 */
@OnlyIn(Dist.CLIENT)
public final class BlockSpecimen implements ManualSpecimen {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds the types whose renderer has already failed. add both tests and records, so each type
     * warns only once, and the concurrent set tolerates calls from any thread.
     */
    private static final Set<BlockEntityType<?>> WARNED = ConcurrentHashMap.newKeySet();

    /** The z offset the figure is drawn at. */
    private static final float DEPTH = 150.0F;

    /** The fixed seed for picking a model's render types. */
    private static final long MODEL_SEED = 42L;

    private final BlockFigure figure;
    private final BlockView view;

    /** A block state, and its block entity if any, to draw at its offset. */
    private record Prepared(BlockState state, BlockEntity entity, double x, double y, double z) {}

    /**
     * Filled once in the constructor, in placement order, and drawn in that same order on every
     * frame.
     */
    private final List<Prepared> scene = new ArrayList<>();

    /** The figure's geometry, for cell lookups and cable spans. */
    private final com.alsator.book.scene.FigureWorld world;

    public BlockSpecimen(BlockFigure figure) {
        this.figure = figure;
        this.view = figure.view();
        // All states are resolved in a first pass, so that a fixture built in the second pass can
        // look up any neighbour, including ones later in the list.
        List<BlockState> baked = new ArrayList<>(figure.placements().size());
        for (BlockFigure.Placement placement : figure.placements())
            baked.add(state(placement.block(), placement.props()));
        // Fixtures look up their neighbours' states through the figure's cells.
        com.alsator.book.scene.FigureWorld rigs =
                com.alsator.book.scene.FigureWorld.of(figure);
        this.world = rigs;
        for (int i = 0; i < figure.placements().size(); i++) {
            BlockFigure.Placement pl = figure.placements().get(i);
            BlockState blockstate = baked.get(i);
            BlockEntity entity = null;
            if (pl.renderer()) {
                if (pl.fixture() != null) {
                    // The lookup maps a cell back to its placement index. Cells with no placement
                    // give null, which reachInto treats as the minimum reach.
                    entity = BlockFixtures.create(figure, i, blockstate, pos -> {
                        int idx = rigs.indexAt(pos);
                        return idx < 0 ? null : baked.get(idx);
                    });
                } else if (blockstate.getBlock() instanceof EntityBlock eb) {
                    entity = eb.newBlockEntity(BlockPos.ZERO, blockstate);
                }
            }
            // Entities get a level only when one is loaded. renderEntity skips any entity without
            // a level, so with no level only the models and spans are drawn.
            if (entity != null && Minecraft.getInstance().level != null)
                entity.setLevel(Minecraft.getInstance().level);
            scene.add(new Prepared(blockstate, entity, pl.x(), pl.y(), pl.z()));
        }
    }

    /** A blockstate from a registry id with blockstate properties applied by name. */
    static BlockState state(String block, Map<String, String> props) {
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block));
        BlockState blockState = b.defaultBlockState();
        for (Map.Entry<String, String> entry : props.entrySet()) {
            Property<?> property = b.getStateDefinition().getProperty(entry.getKey());
            // Property names the block does not define are skipped.
            if (property != null) blockState = with(blockState, property, entry.getValue());
        }
        return blockState;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state,
            Property<T> property, String value) {
        // A value that does not parse leaves the state unchanged, so that property keeps the
        // block's default.
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    @Override
    public int specimenWidth() {
        return figure.width();
    }

    @Override
    public int specimenHeight() {
        return figure.height();
    }

    @Override
    public SpecimenAnatomy anatomy() {
        return figure.anatomy();
    }

    @Override
    public void renderSpecimen(GuiGraphics gfx, int mouseX, int mouseY) {
        PoseStack pose = gfx.pose();
        Matrix4f transform = pose.last().pose();
        // The figure's corners are mapped through the current pose into screen space to find the
        // scissor box. For example, a 100x60 figure under scale 2 at (10, 20) gives x 10 to 210
        // and y 20 to 140.
        Vector3f a = transform.transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        Vector3f b = transform.transformPosition(figure.width(), figure.height(), 0.0F, new Vector3f());
        int minX = (int) Math.floor(Math.min(a.x(), b.x()));
        int minY = (int) Math.floor(Math.min(a.y(), b.y()));
        int maxX = (int) Math.ceil(Math.max(a.x(), b.x()));
        int maxY = (int) Math.ceil(Math.max(a.y(), b.y()));
        // A box narrower than 2 pixels on either side is skipped before any render state is
        // touched.
        if (maxX - minX < 2 || maxY - minY < 2) return;

        // Pending page drawing is flushed first, so it is drawn before the scissor and the depth
        // clear apply.
        gfx.flush();
        gfx.enableScissor(minX, minY, maxX, maxY);
        // Clearing depth within the scissor lets the figure's depth test ignore whatever the page
        // drew earlier.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        pose.pushPose();
        applyView(pose, view, DEPTH);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);

        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        Lighting.setupFor3DItems();
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        MultiBufferSource.BufferSource source = gfx.bufferSource();
        for (Prepared prepared : scene) {
            if (prepared.state().isAir()) continue;
            pose.pushPose();
            pose.translate((float) prepared.x(), (float) prepared.y(), (float) prepared.z());
            BakedModel model = blocks.getBlockModel(prepared.state());
            // The tint is asked with no level or position, so only tints that depend on the state
            // alone apply. Its red, green and blue bytes become floats from 0 to 1; for example,
            // 0x80FF00 gives 0.502, 1 and 0.
            int tint = Minecraft.getInstance().getBlockColors().getColor(prepared.state(), null, null, 0);
            float r = ((tint >> 16) & 0xFF) / 255.0F;
            float g = ((tint >> 8) & 0xFF) / 255.0F;
            float bl = (tint & 0xFF) / 255.0F;
            // A fresh random with the fixed seed for each block, so the picked render types are stable.
            for (RenderType type : model.getRenderTypes(prepared.state(),
                    RandomSource.create(MODEL_SEED), net.neoforged.neoforge.client.model.data.ModelData.EMPTY)) {
                // Each of the model's render types is mapped to its entity counterpart, so the
                // block draws through the page's buffer source.
                blocks.getModelRenderer().renderModel(
                        pose.last(),
                        source.getBuffer(RenderTypeHelper.getEntityRenderType(type, true)),
                        prepared.state(), model, r, g, bl, 15728880, OverlayTexture.NO_OVERLAY,
                        net.neoforged.neoforge.client.model.data.ModelData.EMPTY, type);
            }
            // The entity is drawn after its model, under the same placement offset.
            if (prepared.entity() != null) renderEntity(prepared.entity(), pose, source);
            pose.popPose();
        }
        // Spans go after every model and entity so that they sit on top, in the same batch.
        drawSpans(pose, source);
        // Ending the batch here draws everything while the scissor, depth state and figure pose
        // are still in place.
        source.endBatch();

        pose.popPose();
        // A second depth clear keeps the figure's depth values from hiding whatever the page draws
        // after it.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        gfx.disableScissor();
        RenderSystem.disableDepthTest();
        // Restores the flat item lighting that the page expects.
        Lighting.setupForFlatItems();
        gfx.flush();
    }

    /** Draw the figure's cable ties above its models, each with its own tier and slack. */
    private void drawSpans(PoseStack pose, MultiBufferSource.BufferSource source) {
        java.util.List<BlockFigure.Tie> spans = world.spans();
        if (spans.isEmpty()) return;
        com.mojang.blaze3d.vertex.VertexConsumer wire =
                com.alsator.renderer.PowerConnectorRenderer.wireBuffer(source);
        for (BlockFigure.Tie span : spans) {
            // Tie ends are cell coordinates. The world turns each one into its terminal point in
            // figure space.
            Vec3 a = world.terminalPoint(new BlockPos(span.from()[0], span.from()[1], span.from()[2]));
            Vec3 b = world.terminalPoint(new BlockPos(span.to()[0], span.to()[1], span.to()[2]));
            com.alsator.renderer.PowerConnectorRenderer.drawCable(wire,
                    pose.last().pose(), (float) a.x, (float) a.y, (float) a.z,
                    (float) b.x, (float) b.y, (float) b.z, 15728880, span.tier(), span.tension().slack());
        }
    }

    /**
     * Aim the pose at a figure: its pixel offset at the given depth, its scale with Y flipped,
     * then its pitch and yaw.
     */
    public static void applyView(PoseStack pose, BlockView view, float depth) {
        pose.translate((float) view.offsetX(), (float) view.offsetY(), depth);
        // Y is negated because screen Y grows downward while block Y grows upward.
        pose.scale((float) view.scale(), -(float) view.scale(), (float) view.scale());
        // Pitch is applied before yaw on the stack, so the model is turned about its own vertical
        // axis first and the result is then tilted.
        pose.mulPose(Axis.XP.rotationDegrees((float) view.pitch()));
        pose.mulPose(Axis.YP.rotationDegrees((float) view.yaw()));
    }

    /**
     * One block entity through its own renderer, on a copy of the current pose; a failing
     * renderer logs once (per type) and contributes nothing.
     */
    private static void renderEntity(BlockEntity entity, PoseStack pose,
            MultiBufferSource.BufferSource source) {
        if (entity.getLevel() == null) return; // drawn only with a level set
        // A fresh stack seeded with a copy of the current matrices means a renderer that leaves
        // pushes or pops unbalanced cannot disturb the caller's pose.
        PoseStack entityPose = new PoseStack();
        entityPose.last().pose().set(pose.last().pose());
        entityPose.last().normal().set(pose.last().normal());
        // Throwable is caught, not just exceptions, so even an error inside one renderer leaves
        // the rest of the figure drawn.
        try {
            BlockEntityRenderer<BlockEntity> renderer =
                    Minecraft.getInstance().getBlockEntityRenderDispatcher()
                            .getRenderer(entity);
            if (renderer != null)
                renderer.render(entity, 0.0F, entityPose, source, 15728880, OverlayTexture.NO_OVERLAY);
        } catch (Throwable throwable) {
            // add returns false for a type already recorded, which limits the warning to once per
            // type.
            if (WARNED.add(entity.getType()))
                LOGGER.warn("Student's Manual: the {} renderer failed in a figure; it draws "
                        + "without that detail", entity.getType(), throwable);
        }
    }
}
