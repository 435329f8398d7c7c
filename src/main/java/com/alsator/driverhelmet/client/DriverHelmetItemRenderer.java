/*
 * Renders the helmet item from block models so it always matches the placed block. renderByItem
 * reads the visor state from the stack, turns its theme into a livery index and draws the shell.
 * It then pushes the pose, rotates it by the current visor angle, and draws the visor model and,
 * on a head, the LED bar in that rotated pose. After popping, on a head, it draws the wearer's
 * skin face inside the eyeport in the shell's fixed pose. One shared instance is built lazily by
 * get.
 */
package com.alsator.driverhelmet.client;

import com.alsator.client.ModPartialModels;
import com.alsator.driverhelmet.DriverHelmetBlock;
import com.alsator.driverhelmet.DriverHelmetItem;
import com.alsator.driverhelmet.HelmetGlowSync;
import com.alsator.driverhelmet.HelmetVisor;
import com.alsator.driverhelmet.HudTheme;
import com.alsator.driverhelmet.LedBar;
import com.alsator.driverhelmet.VisorMotion;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.NeoForgeRenderTypes;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the helmet item from the block's own models: the shell, the visor
 * rotated on its hinge, and when worn on a head the LED bar and the wearer's
 * face behind the eyeport.
 */
public class DriverHelmetItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created on the first get call and reused after that.
     */
    private static DriverHelmetItemRenderer instance;

    private DriverHelmetItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * The shell is the block model in the livery of the visor's theme; the
     * visor is a second model posed at its current angle.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        HelmetVisor state = DriverHelmetItem.visor(stack);
        // with no level there is no clock to measure a flip against: show the visor settled
        double angle = mc.level == null
                ? VisorMotion.angleAt(state.open(), VisorMotion.settleSeconds(state.open()))
                : HelmetView.angle(state);

        // the block owns the livery; draw the block so the item cannot disagree with it
        int variant = HudTheme.of(state.theme()).ordinal();
        BlockState livery = ModBlocks.DRIVER_HELMET.getDefaultState()
                .setValue(DriverHelmetBlock.LIVERY, variant);
        var blocks = mc.getBlockRenderer();
        var models = blocks.getModelRenderer();
        // The shell and the visor share one unlit translucent item buffer.
        var translucent = buffer.getBuffer(NeoForgeRenderTypes.ITEM_UNSORTED_UNLIT_TRANSLUCENT.get());
        models.renderModel(pose.last(), translucent, livery,
                blocks.getBlockModel(livery), 1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, null);

        pose.pushPose();
        // Everything until popPose turns with the visor, so the LED bar stays on the glass as it
        // lifts.
        HelmetDraw.visorPose(pose, angle);
        models.renderModel(pose.last(), translucent, livery,
                ModPartialModels.DRIVER_HELMET_VISOR_LIVERIES[variant].get(),
                1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, null);

        // the LED bar only lights on a worn helmet, and only for themes that glow
        if (context == ItemDisplayContext.HEAD && HudTheme.of(state.theme()).glows()) {
            glow(pose, buffer, state, angle, HudTheme.of(state.theme()));
        }
        // Popped before the face so the eyeport stays fixed to the shell rather than to the visor.
        pose.popPose();

        // on a head, the wearer's face shows through the eyeport
        if (context == ItemDisplayContext.HEAD) {
            var skin = HelmetWearers.faceSkin();
            // Without a face skin the eyeport gets no face quads.
            if (skin != null) {
                VertexConsumer eyes = buffer.getBuffer(RenderType.entityCutoutNoCull(skin));
                eyeport(pose, eyes, FACE_U, FACE_Z, light, overlay);
                // the hat layer too, when the wearer shows it
                if (HelmetWearers.faceHatShown()) {
                    eyeport(pose, eyes, HAT_U, HAT_Z, light, overlay);
                }
            }
        }
    }

    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("create_stats",
                    "textures/entity/driver_helmet_glow.png");

    /** The LED bar's span and height on the visor, in model pixels. */
    private static final float GLOW_X0 = 4.2f, GLOW_X1 = 11.8f, GLOW_Y = 7.45f;

    /** Size of one LED dot, in model pixels. */
    private static final float GLOW_SIZE = 0.52f;
    /** Depth of the LED dots, in model pixels; negative is in front of the visor. */
    private static final float GLOW_Z = -0.03f;
    /** Visor angle at which the bar has faded out completely. */
    private static final double GLOW_ANGLE = 12.0;

    /** U of the face layer and of the hat layer on a 64×64 skin. */
    private static final float FACE_U = 8.0f;
    private static final float HAT_U = 40.0f;
    /** Depth of the face layer behind the eyeport, in model pixels. */
    private static final float FACE_Z = 2.9f;

    /** Depth of the hat layer, just in front of the face. */
    private static final float HAT_Z = 2.8f;

    /** The eyeport, in model pixels. */
    private static final float PORT_X0 = 3.95f, PORT_X1 = 12.05f, PORT_Y0 = 4.95f, PORT_Y1 = 8.05f;

    /** Grey the face behind the eyeport is tinted with. */
    private static final int SHADE = 0xd7;

    private static void glow(PoseStack pose, MultiBufferSource buffer, HelmetVisor state, double angle, HudTheme theme) {
        LivingEntity wearer = HelmetWearers.wearer();
        // Only player wearers get a bar, and a visor that is open, or lifted 12° or more, skips
        // it.
        if (!(wearer instanceof Player) || state.open() || angle >= GLOW_ANGLE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        double seconds = HelmetView.now() / 20.0;
        LedBar.Frame leds;
        // The local player's bar comes from the HUD's own LED frame.
        if (wearer == mc.player) {
            leds = DriverHelmetHud.currentLeds(state);
        } else {
            // a remote wearer's bar comes from the synced frame; with none yet
            // it shows an idle bar
            HelmetGlowSync sync = HelmetGlowSync.of(wearer.getId());
            leds = sync == null ? LedBar.live(0.0, LedBar.Warning.NONE, seconds) : sync.frame(seconds);
        }

        // Example: angle 6 gives 1 − 6 / 12 = 0.5. A negative angle clamps to 0, giving full
        // strength.
        float viewing = (float) Math.max(0.0, 1.0 - Math.max(0.0, angle) / GLOW_ANGLE);
        VertexConsumer quads = buffer.getBuffer(RenderType.eyes(GLOW));
        PoseStack.Pose pp = pose.last();
        // Fifteen is fixed, so the frame's role and level arrays must hold at least 15 entries.
        for (int i = 0; i < 15; i++) {
            int role = leds.role()[i];
            // unlit LEDs sit dim in their segment's colour
            boolean lit = role != 0 && leds.level()[i] > 0f;
            int colour = colour(lit ? role : LedBar.segment(i), theme);
            // 15 LEDs spread across the bar's span
            dot(quads, pp, GLOW_X0 + (i + 0.5f) * 0.5066667f, GLOW_Y, GLOW_SIZE, colour, (lit ? leds.level()[i] : 0.1f) * viewing);
        }
    }

    /** The theme's own colour for an LED role. */
    private static int colour(int role, HudTheme theme) {
        // Role 0, role 1 and any unknown role all fall back to shiftLow.
        return switch (role) {
            case 2 -> theme.shiftMid;
            case 3 -> theme.shiftHigh;
            case 4 -> theme.bad;
            case 5 -> theme.cool;
            default -> theme.shiftLow;
        };
    }

    private static void dot(VertexConsumer quads, PoseStack.Pose pose, float x, float y, float size, int rgb, float alpha) {
        // Alpha is multiplied into the colour channels while vertex alpha stays 255. The eyes
        // render type blends additively, so a darker colour draws as a fainter dot.
        int r = (int) (((rgb >> 16) & 0xFF) * alpha);
        int g = (int) (((rgb >> 8) & 0xFF) * alpha);
        int b = (int) ((rgb & 0xFF) * alpha);
        float half = size / 2f;
        // Model pixels are divided by 16 to give block units for the vertices.
        float z = GLOW_Z / 16f;
        // Each corner maps to one corner of the glow texture, so every dot shows the whole
        // texture.
        glowCorner(quads, pose, (x + half) / 16f, (y + half) / 16f, z, 0f, 0f, r, g, b);
        glowCorner(quads, pose, (x + half) / 16f, (y - half) / 16f, z, 0f, 1f, r, g, b);
        glowCorner(quads, pose, (x - half) / 16f, (y - half) / 16f, z, 1f, 1f, r, g, b);
        glowCorner(quads, pose, (x - half) / 16f, (y + half) / 16f, z, 1f, 0f, r, g, b);
    }

    private static void glowCorner(VertexConsumer quads, PoseStack.Pose pose, float x, float y, float z,
                                   float u, float v, int r, int g, int b) {
        // full brightness
        quads.addVertex(pose, x, y, z).setColor(r, g, b, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00f000f0)
                .setNormal(pose, 0f, 0f, -1f);
    }

    private static void eyeport(PoseStack pose, VertexConsumer eyes, float uOrigin, float z,
                                int light, int overlay) {
        PoseStack.Pose pp = pose.last();
        float fz = z / 16f;
        // the port's edges mapped onto the face layer, mirrored in u and v
        float u0 = (uOrigin + (12f - PORT_X1)) / 64f, u1 = (uOrigin + (12f - PORT_X0)) / 64f;
        float v0 = (19f - PORT_Y1) / 64f, v1 = (19f - PORT_Y0) / 64f;
        // The corners are emitted in the same order as dot's corners, with the larger x first.
        corner(eyes, pp, PORT_X1, PORT_Y1, fz, u0, v0, light, overlay);
        corner(eyes, pp, PORT_X1, PORT_Y0, fz, u0, v1, light, overlay);
        corner(eyes, pp, PORT_X0, PORT_Y0, fz, u1, v1, light, overlay);
        corner(eyes, pp, PORT_X0, PORT_Y1, fz, u1, v0, light, overlay);
    }

    private static void corner(VertexConsumer eyes, PoseStack.Pose pp, float x, float y, float z,
                               float u, float v, int light, int overlay) {
        // Tinted grey at full alpha and lit with the light passed in, unlike the LED dots, which
        // use full brightness.
        eyes.addVertex(pp, x / 16f, y / 16f, z).setColor(SHADE, SHADE, SHADE, 255)
                .setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pp, 0f, 0f, -1f);
    }

    /**
     * Lazy, so the client need not be ready before the first render call.
     */
    public static DriverHelmetItemRenderer get() {
        if (instance == null) {
            instance = new DriverHelmetItemRenderer();
        }
        return instance;
    }
}
