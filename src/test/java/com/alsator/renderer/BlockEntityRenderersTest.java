package com.alsator.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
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
}
