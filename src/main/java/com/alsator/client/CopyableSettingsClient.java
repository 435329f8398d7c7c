/*
 * Handles the client side of clipboard copy/paste for blocks that opt in through
 * CopyableSettingsHandler, using two event handlers. Each client tick, onTick checks whether the
 * targeted block can be copied from and whether the held clipboard's data can be pasted into it,
 * and shows a hover tip listing whichever actions apply. While a clipboard is held, outline swaps
 * the vanilla block highlight for a line-drawn outline of the block's shape. Both handlers bail
 * out early unless there is a level and a player, the main hand holds a clipboard and the block
 * entity resolves to a copyable target.
 */
package com.alsator.client;

import com.alsator.util.CopyableSettings;
import com.alsator.util.CopyableSettingsHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.trains.track.TrackBlockOutline;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/**
 * Client side of the clipboard support for {@link CopyableSettings} blocks: the "what can the clipboard
 * do with this block" hover tip plus the copy/paste outline box. It goes through
 * {@link CopyableSettingsHandler} so it works for every block that opts in.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class CopyableSettingsClient {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private CopyableSettingsClient() {
    }

    /** Shows the clipboard copy/paste hover tip for the targeted block. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Only a block hit counts, so the tip is skipped when the crosshair is on an entity or on
        // nothing.
        if (!(mc.hitResult instanceof BlockHitResult hit)) return;
        if (!AllBlocks.CLIPBOARD.isIn(mc.player.getMainHandItem())) return;

        BlockEntity be = mc.level.getBlockEntity(hit.getBlockPos());
        // A null result means the block entity does not take part in clipboard settings.
        CopyableSettings controller = CopyableSettingsHandler.target(be);
        if (controller == null) return;

        ClipboardContent content = mc.player.getMainHandItem().get(AllDataComponents.CLIPBOARD_CONTENT);
        if (content == null) return;
        // Null when the clipboard holds no copied values; canApply is then false without asking
        // the controller.
        CompoundTag toApply = content.copiedValues().orElse(null);

        // Writes into a throwaway tag purely to learn whether this face can be copied; the written
        // data is discarded.
        boolean canCopy = controller.writeToClipboard(mc.level.registryAccess(), new CompoundTag(), hit.getDirection());
        // Passes only the part of the copied data stored under this controller's own key, so
        // another block type's entries are never offered to it.
        boolean canApply = toApply != null
            && controller.readFromClipboard(mc.level.registryAccess(), toApply.getCompound(controller
                .getClipboardKey()), mc.player, hit.getDirection(), true);
        // With neither action possible no tip is shown at all, not even the header line.
        if (!canApply && !canCopy) return;

        List<Component> tip = new ArrayList<>();
        tip.add(CreateLang.translateDirect("clipboard.actions"));
        // Component.keybind shows whatever key the player has bound, so the tip names the use key
        // for copying and the attack key for pasting.
        if (canCopy) tip.add(CreateLang.translateDirect("clipboard.to_copy", Component.keybind("key.use")));
        if (canApply)
            tip.add(CreateLang.translateDirect("clipboard.to_paste", Component.keybind("key.attack")));
        CreateClient.VALUE_SETTINGS_HANDLER.showHoverTip(tip);
    }

    /** Draws the clipboard outline around a copyable block in place of the vanilla outline. */
    @SubscribeEvent
    public static void outline(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        // Spectators get no custom outline.
        if (mc.level == null || mc.player == null || mc.player.isSpectator()) return;

        BlockPos pos = event.getTarget().getBlockPos();
        // Blocks outside the world border keep the default highlight handling.
        if (!mc.level.getWorldBorder().isWithinBounds(pos)) return;
        if (!AllBlocks.CLIPBOARD.isIn(mc.player.getMainHandItem())) return;

        BlockEntity be = mc.level.getBlockEntity(pos);
        if (CopyableSettingsHandler.target(be) == null) return;

        BlockState state = mc.level.getBlockState(pos);
        VoxelShape shape = state.getShape(mc.level, pos);
        // An empty shape returns before cancelling, so the vanilla highlight is left as it was.
        if (shape.isEmpty()) return;

        VertexConsumer buffer = event.getMultiBufferSource().getBuffer(RenderType.lines());
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();

        poseStack.pushPose();
        // Moves the pose to the block's position relative to the camera, because the shape is
        // given in block-local coordinates.
        poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        TrackBlockOutline.renderShape(shape, poseStack, buffer, true);
        // Replace the vanilla outline with ours.
        event.setCanceled(true);
        // Pops the pose pushed above so later renderers see an unchanged stack.
        poseStack.popPose();
    }
}
