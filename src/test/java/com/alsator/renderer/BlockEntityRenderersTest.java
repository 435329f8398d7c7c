package com.alsator.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Block-entity renderers: every renderer bound through Registrate in ModBlockEntities is built from
 * its provider and draws a freshly placed block entity of its type for one frame.
 */
@Tag("client")
class BlockEntityRenderersTest {

    private static ServerLevel level;

    @BeforeAll
    static void startClient() {
        level = standin.Loader.start(true).level;
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void everyBoundRendererDrawsItsBlockEntity() throws IllegalAccessException {
        Minecraft mc = Minecraft.getInstance();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(mc.getBlockEntityRenderDispatcher(),
                mc.getBlockRenderer(), mc.getItemRenderer(), mc.getEntityModels(), mc.font);
        List<String> failed = new ArrayList<>();
        int drawn = 0;
        int x = 0;
        for (Field field : ModBlockEntities.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !(field.get(null) instanceof BlockEntityEntry<?> entry) || entry.getRenderer() == null) {
                continue;
            }
            BlockEntity be = null;
            for (Block block : entry.getValidBlocks()) {
                BlockPos pos = new BlockPos(x, 80, 200);
                x += 6;
                BlockState state = block.defaultBlockState();
                // A multi-part block keeps its block entity on the controller part only.
                for (Property<?> property : state.getProperties()) {
                    if (property.getName().equals("controller") && property instanceof BooleanProperty controller) {
                        state = state.setValue(controller, true);
                    }
                }
                level.setBlockAndUpdate(pos, state);
                be = level.getBlockEntity(pos);
                if (be != null) {
                    break;
                }
            }
            if (be == null) {
                failed.add(field.getName() + ": no block entity");
                continue;
            }
            try {
                BlockEntityRenderer renderer = (BlockEntityRenderer) entry.getRenderer().get().apply(context);
                renderer.render(be, 0.5f, new PoseStack(), mc.renderBuffers().bufferSource(), 0xF000F0, 0);
                drawn++;
            } catch (RuntimeException | LinkageError e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue(drawn > 60, "drawn " + drawn);
        assertEquals(List.of(), failed);
    }

    @Test
    void theCabinetItemDrawsThroughItsRegisteredRenderer() {
        ItemStack cabinet = new ItemStack(ModBlocks.PDU_CABINET.get());
        IClientItemExtensions.of(cabinet).getCustomRenderer().renderByItem(cabinet, ItemDisplayContext.GUI, new PoseStack(),
                Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0, 0);
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void anApplianceFacingEastDrawsItsCableFromItsTerminalToTheLinkedBlock() {
        BlockEntityRendererProvider.Context context = context();
        Map<Block, BlockEntityRenderer> appliances = new LinkedHashMap<>();
        appliances.put(ModBlocks.AIR_FRYER.get(), new AirFryerRenderer(context));
        appliances.put(ModBlocks.BREAD_SLICER.get(), new BreadSlicerRenderer(context));
        appliances.put(ModBlocks.BULK_WASHER.get(), new BulkWasherRenderer(context));
        appliances.put(ModBlocks.COFFEE_MACHINE.get(), new CoffeeMachineRenderer(context));
        appliances.put(ModBlocks.OVEN.get(), new OvenRenderer(context));
        appliances.put(ModBlocks.TOASTER.get(), new ToasterRenderer(context));
        appliances.put(ModBlocks.WATER_COOLER.get(), new WaterCoolerRenderer(context));
        List<String> wrong = new ArrayList<>();
        int x = 0;
        for (Map.Entry<Block, BlockEntityRenderer> appliance : appliances.entrySet()) {
            BlockPos pos = new BlockPos(x, 90, 300);
            x += 8;
            BlockState state = appliance.getKey().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST);
            level.setBlockAndUpdate(pos, state);
            BlockEntity be = level.getBlockEntity(pos);
            ((FeWireTerminal) be).addLink(pos.east(3), WireTier.COPPER);
            Sink sink = new Sink();
            appliance.getValue().render(be, 0.5f, new PoseStack(), sink, 0xF000F0, 0);
            // Both ends are in this block's unturned frame: the terminal where a connector would
            // attach to the appliance, and the centre of the empty block three east.
            Vec3 terminal = PowerConnectorRenderer.attachPoint(state);
            if (!sink.reaches(terminal) || !sink.reaches(new Vec3(3.5, 0.5, 0.5))) {
                wrong.add(appliance.getKey().getClass().getSimpleName());
            }
        }
        assertEquals(List.of(), wrong);
    }

    @Test
    void aMiniDisplaysImageReadsLeftToRightFromTheSideItFaces() {
        MiniDisplayRenderer renderer = new MiniDisplayRenderer(context());
        List<String> mirrored = new ArrayList<>();
        int x = 0;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos pos = new BlockPos(x, 90, 320);
            x += 4;
            level.setBlockAndUpdate(pos, ModBlocks.MINI_DISPLAY.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing));
            Sink sink = new Sink();
            renderer.render((MiniDisplayBE) level.getBlockEntity(pos), 0.5f, new PoseStack(), sink, 0xF000F0, 0);
            assertEquals(4, sink.vertices.size(), facing + " quad");
            // Someone facing the display looks along facing.getOpposite(), so their left is
            // facing.getClockWise(); the image's left edge (u 0) must lie further that way.
            Direction left = facing.getClockWise();
            double u0 = 0, u1 = 0;
            for (float[] v : sink.vertices) {
                double along = v[0] * left.getStepX() + v[2] * left.getStepZ();
                if (v[3] == 0f) u0 += along; else u1 += along;
            }
            if (u0 <= u1) {
                mirrored.add(facing.getName());
            }
        }
        assertEquals(List.of(), mirrored);
    }

    private static BlockEntityRendererProvider.Context context() {
        Minecraft mc = Minecraft.getInstance();
        return new BlockEntityRendererProvider.Context(mc.getBlockEntityRenderDispatcher(), mc.getBlockRenderer(),
                mc.getItemRenderer(), mc.getEntityModels(), mc.font);
    }

    /** Keeps the position and uv of every vertex written to any of its buffers. */
    private static final class Sink implements MultiBufferSource, VertexConsumer {
        final List<float[]> vertices = new ArrayList<>();

        @Override public VertexConsumer getBuffer(net.minecraft.client.renderer.RenderType type) { return this; }
        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new float[] { x, y, z, 0, 0 }); return this; }
        @Override public VertexConsumer setUv(float u, float v) { vertices.getLast()[3] = u; vertices.getLast()[4] = v; return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

        /** Whether some vertex lies within a tenth of a block of the point. */
        boolean reaches(Vec3 point) {
            return vertices.stream().anyMatch(v -> point.distanceTo(new Vec3(v[0], v[1], v[2])) < 0.1);
        }
    }
}
