/*
 * Emits crown mesh quads as block-format vertices. For each quad it picks one atlas sprite by
 * material, computes one shade and transforms one normal. For each vertex it writes the position,
 * atlas UV, light and, on the item path only, the overlay. A caller picks beginWorld or beginItem,
 * which both rebind the consumer and matrices and refresh the sprites, then lets CrownMesh call
 * quad, then calls end. The world path bakes directional shade into the vertex colour and picks
 * each vertex's light from three height layers. The item path uses one light and one overlay
 * throughout.
 */
package com.alsator.chunkloader.client;

import com.alsator.chunkloader.look.CrownMaterial;
import com.alsator.chunkloader.look.CrownMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The MATTER primitive renderer: turns the {@link CrownMesh} geometry into
 * textured quads from the block atlas. In the world each quad's shade is
 * computed from its face normal (rotated by the quarter-turns) and baked into
 * the vertex colour; item renders and emissive quads stay unshaded, and
 * emissive quads use full-bright light.
 */
@OnlyIn(Dist.CLIENT)
public final class CrownMatterSink implements CrownMesh.Sink {

    /**
     * values() is cached once here. IDS and sprites are both indexed by ordinal, and each material
     * maps to create_stats:block/ followed by its path.
     */
    private static final CrownMaterial[] MATERIALS = CrownMaterial.values();
    private static final ResourceLocation[] IDS =
            new ResourceLocation[MATERIALS.length];
    static {
        for (CrownMaterial m : MATERIALS) {
            IDS[m.ordinal()] = ResourceLocation.fromNamespaceAndPath(
                    "create_stats", "block/" + m.path);
        }
    }

    /** Sprites per material, looked up from the atlas in begin(). */
    private final TextureAtlasSprite[] sprites = new TextureAtlasSprite[MATERIALS.length];
    private final Vector3f pos = new Vector3f();
    private final Vector3f nrm = new Vector3f();
    /** World path: light per height layer, selected by a vertex's y / 16.
     *  Item path: unused. */
    private final int[] layerLight = new int[3];
    private VertexConsumer vc;
    private Matrix4f pose;
    private Matrix3f normal;
    private int turns;
    private boolean item;
    private int itemLight;
    private int overlay;

    /** World path: quarter-turns about Y used for shading, and the light of
     *  each of the three height layers sampled by the caller. */
    public void beginWorld(VertexConsumer vc, PoseStack.Pose pose, int turns, int[] layerLight) {
        begin(vc, pose);
        // floorMod keeps turns within 0..3 even for negative input, e.g. -1 becomes 3.
        this.turns = Math.floorMod(turns, 4);
        // Exactly three entries are copied, so the caller's array needs at least three and can be
        // reused after this call.
        System.arraycopy(layerLight, 0, this.layerLight, 0, 3);
        this.item = false;
    }

    /** Item path: no shading, the given light and overlay on every vertex;
     *  emissive quads still use full-bright light. */
    public void beginItem(VertexConsumer vc, PoseStack.Pose pose, int light, int overlay) {
        begin(vc, pose);
        this.turns = 0;
        this.item = true;
        this.itemLight = light;
        this.overlay = overlay;
    }

    private void begin(VertexConsumer vc, PoseStack.Pose pose) {
        this.vc = vc;
        this.pose = pose.pose();
        this.normal = pose.normal();
        // The atlas is resolved on every begin so the sprites stay current
        // after a resource reload.
        TextureAtlas atlas = Minecraft.getInstance().getModelManager()
                .getAtlas(InventoryMenu.BLOCK_ATLAS);
        for (int i = 0; i < MATERIALS.length; i++) sprites[i] = atlas.getSprite(IDS[i]);
    }

    public void end() {
        this.vc = null;
    }

    @Override
    public void quad(float[] xyz, float[] uv, float nx, float ny, float nz, CrownMaterial material, boolean emissive) {
        TextureAtlasSprite sprite = sprites[material.ordinal()];
        // World path: rotate the normal by the quarter-turns and shade it with
        // (nx^2 * 0.6 + ny^2 * ((3 + ny) / 4) + nz^2 * 0.8). Item renders and
        // emissive quads stay at full brightness.
        int shade;
        if (item || emissive) {
            shade = 255;
        } else {
            float wx = nx, wz = nz;
            // Each turn maps (x, z) to (-z, x). A +x normal becomes +z after one turn and -x after
            // two.
            for (int t = 0; t < turns; t++) {
                float r = -wz;
                wz = wx;
                wx = r;
            }
            // Worked values: a top face scores 1.0 (255), a bottom face 0.5 (128), x faces 0.6
            // (153) and z faces 0.8 (204). min caps the shade at 255.
            float s = wx * wx * 0.6f + ny * ny * ((3f + ny) / 4f) + wz * wz * 0.8f;
            shade = Math.round(255 * Math.min(1f, s));
        }
        // Emissive item quads use an upward normal in place of their face normal. All other quads
        // keep the unrotated face normal, which the normal matrix then transforms.
        float lx = item && emissive ? 0f : nx;
        float ly = item && emissive ? 1f : ny;
        float lz = item && emissive ? 0f : nz;
        normal.transform(lx, ly, lz, nrm);
        // The normal is renormalised because the normal matrix may scale it.
        nrm.normalize();

        for (int i = 0; i < 4; i++) {
            // The vertex height selects which of the three light layers applies.
            float sy = xyz[i * 3 + 1];
            pose.transformPosition(xyz[i * 3], sy, xyz[i * 3 + 2], pos);
            int light = item
                    ? (emissive ? LightTexture.FULL_BRIGHT : itemLight)
                    : (emissive ? LightTexture.FULL_BRIGHT
                            : layerLight[Math.max(0, Math.min(2, (int) Math.floor(sy / 16f)))]);
            vc.addVertex(pos.x, pos.y, pos.z)
                    .setColor(shade, shade, shade, 255)
                    .setUv(sprite.getU(uv[i * 2] / 16f), sprite.getV(uv[i * 2 + 1] / 16f));
            // The overlay is written only on the item path; the world path never sets it.
            if (item) vc.setOverlay(overlay);
            vc.setLight(light)
                    .setNormal(nrm.x, nrm.y, nrm.z);
        }
    }
}
