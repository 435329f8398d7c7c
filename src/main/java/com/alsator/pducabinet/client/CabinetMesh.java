/*
 * Loads the cabinet's quads from a JSON resource once, sorts them into sixteen buckets by render
 * layer and moving part, and draws them each frame with per-part transforms. The parsed buckets
 * are cached in a static field until clear resets it, after which the next draw parses the
 * resource again. Layers are drawn in order: opaque material quads, the live panel, alpha-blended
 * glass and additive glass, each with its own render type.
 */
package com.alsator.pducabinet.client;

import com.alsator.pducabinet.CabinetGeometry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** The saved cabinet mesh, grouped by layer and part. */
final class CabinetMesh {
    private static final ResourceLocation DATA =
        ResourceLocation.fromNamespaceAndPath("create_stats", "pdu_cabinet/mesh.json");
    private static final ResourceLocation MATERIALS =
        ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/pdu_cabinet/materials.png");
    private static final int LAYERS = 4;
    private static final int PARTS = 4;

    /**
     * One face: its movable part index, the lamp bit that hides it or -1, four corner points in
     * block units, a face normal and one UV pair per corner.
     */
    private record Quad(int part, int blink, float[][] points, float[] normal, float[][] uv) {
    }

    /**
     * Null until first loaded; each bucket is an unmodifiable list.
     */
    private static List<List<Quad>> groups; // [layer * 4 + part] -> quads

    private CabinetMesh() {
    }

    static void clear() {
        groups = null;
    }

    private static float[] values(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    private static float[][] matrix(JsonArray array) {
        float[][] out = new float[array.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = values(array.get(i).getAsJsonArray());
        }
        return out;
    }

    /**
     * Picks the bucket layer: glass quads go to 3 when marked glint and to 2 otherwise; other
     * quads need a live flag, giving 1 for panel quads and 0 for plain material.
     */
    private static int layer(JsonObject quad) {
        if (quad.has("glass")) {
            return "glint".equals(quad.get("glass").getAsString()) ? 3 : 2;
        }
        return quad.get("live").getAsBoolean() ? 1 : 0;
    }

    private static List<List<Quad>> load() {
        if (groups != null) {
            return groups;
        }
        List<List<Quad>> bucket = new ArrayList<>();
        // Every bucket exists even when empty, so the index layer * 4 + part always resolves.
        for (int i = 0; i < LAYERS * PARTS; i++) {
            bucket.add(new ArrayList<>());
        }
        try (var reader = new InputStreamReader(Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(DATA).open(), StandardCharsets.UTF_8)) {
            JsonArray quads = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("quads");
            for (JsonElement entry : quads) {
                JsonObject quad = entry.getAsJsonObject();
                // Mesh points are in model pixels; scale them to blocks.
                float[][] points = matrix(quad.getAsJsonArray("points"));
                for (float[] point : points) {
                    for (int k = 0; k < 3; k++) {
                        point[k] /= 16.0F;
                    }
                }
                // A lamp index takes precedence over a blink index; with neither, the quad is
                // never hidden.
                int blink = quad.has("lamp") ? quad.get("lamp").getAsInt()
                    : quad.has("blink") ? quad.get("blink").getAsInt() : -1;
                Quad item = new Quad(quad.get("part").getAsInt(), blink, points,
                    values(quad.getAsJsonArray("normal")), matrix(quad.getAsJsonArray("uv")));
                // For example, a glint glass quad on part 2 lands in bucket 3 * 4 + 2 = 14.
                bucket.get(layer(quad) * PARTS + item.part()).add(item);
            }
        } catch (IOException e) {
            // getResourceOrThrow reports a missing resource as an IOException, so a missing mesh
            // fails loudly here and groups stays null.
            throw new IllegalStateException("PDU Cabinet saved mesh missing", e);
        }
        // Cached only after the whole file has parsed, so a failed parse is attempted again on the
        // next draw.
        return groups = bucket.stream().map(List::copyOf).toList();
    }

    private static RenderType type(int layer, ResourceLocation panel) {
        return switch (layer) {
            case 0 -> RenderType.entityCutoutNoCull(MATERIALS);
            case 1 -> RenderType.entityCutoutNoCull(panel); // live panel
            case 2 -> CabinetRenderTypes.PANE;
            default -> CabinetRenderTypes.GLINT;
        };
    }

    /**
     * Draws the cabinet in model space. The door (part 1) swings about
     * {@code CabinetGeometry.DOOR_PIVOT}, the flag (part 3) lifts by
     * {@code flagLift}, and quads whose {@code blink} bit is set in the blink
     * mask are skipped.
     */
    static void draw(PoseStack pose, MultiBufferSource buffer, int light, int overlay,
            ResourceLocation panel, double doorAngle, double flagLift, int blink) {
        List<List<Quad>> parts = load();
        for (int layer = 0; layer < LAYERS; layer++) {
            boolean live = layer == 1;
            // Fetched lazily per layer, so a layer with no quads never requests a buffer from the
            // source.
            VertexConsumer vertices = null;
            for (int part = 0; part < PARTS; part++) {
                List<Quad> quads = parts.get(layer * PARTS + part);
                if (quads.isEmpty()) {
                    continue;
                }
                if (vertices == null) {
                    vertices = buffer.getBuffer(type(layer, panel));
                }
                pose.pushPose();
                // The door rotates about its pivot: move the pivot to the origin, turn about the Y
                // axis, then move back.
                if (part == 1) {
                    double[] pivot = CabinetGeometry.DOOR_PIVOT;
                    pose.translate(pivot[0], pivot[1], pivot[2]);
                    pose.mulPose(Axis.YP.rotationDegrees((float) doorAngle));
                    pose.translate(-pivot[0], -pivot[1], -pivot[2]);
                } else if (part == 3) {
                    // The lift is scaled by 0.95 pixels; a lift of 1 raises the flag by 0.95 / 16
                    // = 0.059375 blocks.
                    pose.translate(0.0, flagLift * 0.95 / 16.0, 0.0);
                }
                PoseStack.Pose last = pose.last();
                for (Quad quad : quads) {
                    // A quad with blink 9 is skipped when bit 9 of the mask is set; blink -1 is
                    // never skipped.
                    if (quad.blink() >= 0 && (blink >> quad.blink() & 1) != 0) {
                        continue; // lamp is off this frame
                    }
                    // Each quad needs four points and four UV pairs; live panel vertices get full
                    // brightness and a fixed upward normal so world light and face shading do not
                    // darken the readout.
                    for (int p = 0; p < 4; p++) {
                        vertices.addVertex(last, quad.points()[p][0], quad.points()[p][1], quad.points()[p][2])
                            .setColor(-1)
                            .setUv(quad.uv()[p][0], quad.uv()[p][1])
                            .setOverlay(overlay)
                            .setLight(live ? LightTexture.FULL_BRIGHT : light)
                            .setNormal(last, live ? 0f : quad.normal()[0], live ? 1f : quad.normal()[1],
                                live ? 0f : quad.normal()[2]);
                    }
                }
                pose.popPose();
            }
        }
    }
}
