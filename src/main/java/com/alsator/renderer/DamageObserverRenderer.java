/*
 * Draws, for each observer block entity, a small full-bright coloured square on the block's
 * mounting surface, plus an optional wireframe cube around the block. The square's colour comes
 * from the block entity's permille value, and a blinking colour overrides it for a while after
 * lastLossAt; the wireframe reuses that colour. The pose is rotated to FACING only for the square
 * and restored before the wireframe, which stays axis-aligned. The render bounds are widened by
 * cover so the wireframe is not culled while on screen.
 */
package com.alsator.renderer;

import com.alsator.block.DamageObserverBlock;
import com.alsator.blockentity.DamageObserverBE;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * BER for {@link DamageObserverBE} — paints a small colour indicator square whose
 * colour reflects the observed state, flashing after a recent loss, and outlines the
 * cover volume while the player holds the block or looks at it.
 */
@OnlyIn(Dist.CLIENT)
public class DamageObserverRenderer implements BlockEntityRenderer<DamageObserverBE> {

    /**
     * The z values below are 3/16 + LIFT = 0.18875 and 13/16 − LIFT = 0.81125.
     */
    private static final float LIFT = 1.25f / 1000f;

    /** Full-brightness packed light so the indicator stays readable in caves. */
    private static final int FULL_BRIGHT = 0xF000F0;

    public DamageObserverRenderer(BlockEntityRendererProvider.Context context) {
        // No baked models — pure quad rendering.
    }

    @Override
    public boolean shouldRenderOffScreen(DamageObserverBE be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(DamageObserverBE be) {
        // Inflating by cover + 1 encloses the line box, which runs from −cover to cover + 1. For
        // example, cover 3 gives a 9-block-wide region.
        return new AABB(be.getBlockPos()).inflate(be.cover() + 1);
    }

    @Override
    public void render(DamageObserverBE be, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Without a level the time is 0, and the flash test still runs against lastLossAt.
        long now = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        int colour = colour(be.permille());
        // The flash lasts 60 ticks after a recorded loss and shows on odd 5-tick slots. For a loss
        // at tick 100, ticks 105–109 flash, 110–114 show the normal colour, and so on up to tick
        // 159. A negative lastLossAt disables the flash.
        if (be.lastLossAt() >= 0 && now - be.lastLossAt() < 60 && ((now / 5) % 2 == 1)) {
            colour = 0xFF3A2020;
        }

        poseStack.pushPose();
        // Blocks without FACING fall back to NORTH. Turning about the block centre by 180 − yRot
        // maps every facing onto one local frame, so the quad coordinates need no per-direction
        // cases.
        Direction facing = state.hasProperty(DamageObserverBlock.FACING)
                ? state.getValue(DamageObserverBlock.FACING) : Direction.NORTH;
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
        poseStack.translate(-0.5f, -0.5f, -0.5f);

        Matrix4f m = poseStack.last().pose();
        VertexConsumer vc = buffer.getBuffer(RenderType.textBackground());

        // Small 2x2-pixel indicator square centred on the block, lifted LIFT off the
        // 3/16 surface (13/16 when ceiling-mounted) to avoid z-fighting.
        float z;
        float min = 0.4375f;
        float max = 0.5625f;
        // Wall mount is checked first, so a state with both flags set draws as wall-mounted. The
        // square spans 0.4375..0.5625, which is two pixels of a 16-pixel face.
        if (state.hasProperty(DamageObserverBlock.WALL_MOUNT) && state.getValue(DamageObserverBlock.WALL_MOUNT)) {
            z = 0.18875f;
            quad(vc, m, min, min, z, max, min, z, max, max, z, min, max, z, colour);
        } else if (state.hasProperty(DamageObserverBlock.CEILING) && state.getValue(DamageObserverBlock.CEILING)) {
            z = 0.81125f;
            quad(vc, m, min, z, min, max, z, min, max, z, max, min, z, max, colour);
        } else {
            z = 0.18875f;
            quad(vc, m, min, z, min, max, z, min, max, z, max, min, z, max, colour);
        }
        poseStack.popPose();

        // Optional cover-volume highlight when the player holds the block or targets it.
        if (showsVolume(be)) {
            // The box is drawn after popPose in unrotated block space, so it is axis-aligned and
            // extends cover blocks past each side, using the indicator's RGB at alpha 0.8.
            int c = be.cover();
            LevelRenderer.renderLineBox(
                    poseStack,
                    buffer.getBuffer(RenderType.lines()),
                    -c, -c, -c,
                    c + 1, c + 1, c + 1,
                    ((colour >> 16) & 0x0ff) / 255f,
                    ((colour >> 8) & 0x0ff) / 255f,
                    (colour & 0x0ff) / 255f,
                    0.8f);
        }
    }

    /**
     * A negative permille selects the neutral colour. The values 1000 and above, 900–999, and
     * below 900 each map to their own colour.
     */
    private static int colour(int permille) {
        if (permille < 0) return 0xFF8A9490;
        if (permille >= 1000) return 0xFF4CC45A;
        if (permille >= 900) return 0xFFE0A000;
        return 0xFFE0402C;
    }

    /**
     * Holding the observer item in either hand shows the volume of every observer; otherwise only
     * the observer under the crosshair shows it.
     */
    private static boolean showsVolume(DamageObserverBE be) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return false;
        }
        if (player.getMainHandItem().is(ModBlocks.DAMAGE_OBSERVER.asItem())
                || player.getOffhandItem().is(ModBlocks.DAMAGE_OBSERVER.asItem())) {
            return true;
        }
        var hit = mc.hitResult;
        return hit instanceof BlockHitResult result
                && hit.getType() == HitResult.Type.BLOCK
                && result.getBlockPos().equals(be.getBlockPos());
    }

    /**
     * Emits the four corners and then the same corners reversed, so one winding faces each side
     * and the square shows from both directions. The colour's alpha byte is ignored, and every
     * vertex is opaque and full-bright.
     */
    private static void quad(VertexConsumer vc, Matrix4f m,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             int colour) {
        int r = (colour >> 16) & 0xFF;
        int g = (colour >> 8) & 0xFF;
        int b = colour & 0xFF;
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, 255).setLight(FULL_BRIGHT);
    }
}
