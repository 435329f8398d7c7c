// Stands in for Minecraft's net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public class GameRenderer implements AutoCloseable {
    private static final ShaderInstance POSITION_SHADER = new ShaderInstance("position", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("positionColor", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_COLOR_LIGHTMAP_SHADER = new ShaderInstance("positionColorLightmap", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX_SHADER = new ShaderInstance("positionTex", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX_COLOR_SHADER = new ShaderInstance("positionTexColor", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_COLOR_TEX_LIGHTMAP_SHADER = new ShaderInstance("positionColorTexLightmap", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_SOLID_SHADER = new ShaderInstance("rendertypeSolid", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_CUTOUT_SHADER = new ShaderInstance("rendertypeCutout", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_TRANSLUCENT_SHADER = new ShaderInstance("rendertypeTranslucent", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_ENTITY_SOLID_SHADER = new ShaderInstance("rendertypeEntitySolid", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_ENTITY_CUTOUT_SHADER = new ShaderInstance("rendertypeEntityCutout", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderInstance("rendertypeEntityCutoutNoCull", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderInstance("rendertypeEntityTranslucent", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderInstance("rendertypeEntityTranslucentEmissive", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_EYES_SHADER = new ShaderInstance("rendertypeEyes", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_LIGHTNING_SHADER = new ShaderInstance("rendertypeLightning", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_LINES_SHADER = new ShaderInstance("rendertypeLines", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_TEXT_SHADER = new ShaderInstance("rendertypeText", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_TEXT_SEE_THROUGH_SHADER = new ShaderInstance("rendertypeTextSeeThrough", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_TEXT_BACKGROUND_SHADER = new ShaderInstance("rendertypeTextBackground", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_GUI_SHADER = new ShaderInstance("rendertypeGui", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_GUI_OVERLAY_SHADER = new ShaderInstance("rendertypeGuiOverlay", DefaultVertexFormat.POSITION_COLOR);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public void renderLevel(DeltaTracker deltaTracker) {
    }

    public Matrix4f getProjectionMatrix(double fov) {
        return new Matrix4f();
    }

    @Override
    public void close() {
    }

    public static ShaderInstance getPositionShader() {
        return POSITION_SHADER;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR_SHADER;
    }

    public static ShaderInstance getPositionColorLightmapShader() {
        return POSITION_COLOR_LIGHTMAP_SHADER;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX_SHADER;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR_SHADER;
    }

    public static ShaderInstance getPositionColorTexLightmapShader() {
        return POSITION_COLOR_TEX_LIGHTMAP_SHADER;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return RENDERTYPE_SOLID_SHADER;
    }

    public static ShaderInstance getRendertypeCutoutShader() {
        return RENDERTYPE_CUTOUT_SHADER;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return RENDERTYPE_TRANSLUCENT_SHADER;
    }

    public static ShaderInstance getRendertypeEntitySolidShader() {
        return RENDERTYPE_ENTITY_SOLID_SHADER;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return RENDERTYPE_ENTITY_CUTOUT_SHADER;
    }

    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER;
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return RENDERTYPE_ENTITY_TRANSLUCENT_SHADER;
    }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER;
    }

    public static ShaderInstance getRendertypeEyesShader() {
        return RENDERTYPE_EYES_SHADER;
    }

    public static ShaderInstance getRendertypeLightningShader() {
        return RENDERTYPE_LIGHTNING_SHADER;
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return RENDERTYPE_LINES_SHADER;
    }

    public static ShaderInstance getRendertypeTextShader() {
        return RENDERTYPE_TEXT_SHADER;
    }

    public static ShaderInstance getRendertypeTextSeeThroughShader() {
        return RENDERTYPE_TEXT_SEE_THROUGH_SHADER;
    }

    public static ShaderInstance getRendertypeTextBackgroundShader() {
        return RENDERTYPE_TEXT_BACKGROUND_SHADER;
    }

    public static ShaderInstance getRendertypeGuiShader() {
        return RENDERTYPE_GUI_SHADER;
    }

    public static ShaderInstance getRendertypeGuiOverlayShader() {
        return RENDERTYPE_GUI_OVERLAY_SHADER;
    }
}
