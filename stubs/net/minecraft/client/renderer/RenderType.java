// Stands in for Minecraft's net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_KEY = new ConcurrentHashMap<>();
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRIPWIRE = create("tripwire", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder().createCompositeState(true));
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, CompositeState.builder().createCompositeState(false));
    private static final RenderType LINE_STRIP = create("line_strip", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINE_STRIP, 1536, CompositeState.builder().createCompositeState(false));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder().createCompositeState(false));
    private static final RenderType TEXT_BACKGROUND = create("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder().createCompositeState(false));
    private static final RenderType GUI = create("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432, CompositeState.builder().createCompositeState(false));
    private static final RenderType GUI_OVERLAY = create("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, CompositeState.builder().createCompositeState(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType keyed(String kind, Object key, VertexFormat format, boolean translucent) {
        return BY_KEY.computeIfAbsent(kind + ":" + key, k -> create(k, format, VertexFormat.Mode.QUADS, 1536, true,
                translucent, CompositeState.builder().createCompositeState(true)));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType textBackground() {
        return TEXT_BACKGROUND;
    }

    public static RenderType gui() {
        return GUI;
    }

    public static RenderType guiOverlay() {
        return GUI_OVERLAY;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return keyed("entity_solid", texture, DefaultVertexFormat.NEW_ENTITY, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return keyed("entity_cutout", texture, DefaultVertexFormat.NEW_ENTITY, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return keyed("entity_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) {
        return keyed("entity_cutout_no_cull" + outline, texture, DefaultVertexFormat.NEW_ENTITY, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return keyed("entity_translucent", texture, DefaultVertexFormat.NEW_ENTITY, true);
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return keyed("entity_translucent" + outline, texture, DefaultVertexFormat.NEW_ENTITY, true);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return keyed("entity_translucent_cull", texture, DefaultVertexFormat.NEW_ENTITY, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return keyed("entity_translucent_emissive", texture, DefaultVertexFormat.NEW_ENTITY, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        return keyed("entity_translucent_emissive" + outline, texture, DefaultVertexFormat.NEW_ENTITY, true);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return keyed("armor_cutout_no_cull", texture, DefaultVertexFormat.NEW_ENTITY, false);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return keyed("eyes", texture, DefaultVertexFormat.NEW_ENTITY, true);
    }

    public static RenderType text(ResourceLocation texture) {
        return keyed("text", texture, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, true);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public void draw(com.mojang.blaze3d.vertex.MeshData mesh) {
        mesh.close();
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        final boolean outline;

        CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private final java.util.ArrayList<RenderStateShard> states = new java.util.ArrayList<>();

            CompositeStateBuilder() {
            }

            private CompositeStateBuilder add(RenderStateShard shard) {
                if (shard != null) {
                    states.add(shard);
                }
                return this;
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                return add(state);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.copyOf(states), outline);
            }
        }
    }
}
