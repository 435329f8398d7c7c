/*
 * Wraps one stressometer HUD widget: an id capped at 64 characters, a fixed type, and a
 * StressometerHudState held only through copy(). save writes both a flat layout (enabled flag,
 * bounds, source binding, per-component visibility, style) and the state's own full compound under
 * Stressometer. load prefers that full compound and rebuilds from the flat keys only when it is
 * absent, so both parts of save must stay in step with StressometerHudState. normalize passes the
 * linked-source map straight to the held state.
 */
package com.alsator.display;

import com.alsator.blockentity.SourceConfig;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public class HudWidgetState {
    public static final String STRESSOMETER_TYPE = "stressometer";
    public static final String STRESSOMETER_ID = "stressometer";

    private final String id;
    private final String type;
    private final StressometerHudState stressometerState;

    /**
     * Fixed set and order of component ids written to the Components list; a visibility flag for
     * an id not named here is not part of the flat layout.
     */
    private static final String[] STRESSOMETER_COMPONENTS = {
            "header", "source_label", "load_bar", "stress_used", "stress_capacity",
            "stress_percent", "status", "warning", "rpm", "remaining_stress"
    };

    /**
     * The type argument is not stored: type is always STRESSOMETER_TYPE. A null state starts from
     * a new default StressometerHudState.
     */
    private HudWidgetState(String id, String type, StressometerHudState stressometerState) {
        this.id = normalizeId(id);
        this.type = STRESSOMETER_TYPE;
        this.stressometerState = stressometerState != null ? stressometerState.copy() : new StressometerHudState();
    }

    public static HudWidgetState stressometer(StressometerHudState state) {
        return new HudWidgetState(STRESSOMETER_ID, STRESSOMETER_TYPE, state);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public StressometerHudState getStressometerState() {
        // Returns copy() of the held state rather than the held object; normalize is the only
        // method here that changes the held state.
        return stressometerState.copy();
    }

    public boolean normalize(Map<String, SourceConfig> linked) {
        return stressometerState.normalize(linked);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Type", type);
        tag.putBoolean("Enabled", stressometerState.isEnabled());
        tag.put("Bounds", stressometerState.getBounds().save());
        CompoundTag source = new CompoundTag();
        source.putString("Mode", stressometerState.getBindingMode().name());
        source.putString("Family", "stress");
        source.putString("SourceType", stressometerState.getBoundSourceType());
        // SourcePos is written only for a FIXED binding, and Long.MIN_VALUE is treated as no
        // position, so it is left out too.
        if (stressometerState.getBindingMode() == StressometerHudState.SourceBindingMode.FIXED
                && stressometerState.getBoundSourcePos() != Long.MIN_VALUE) {
            source.putLong("SourcePos", stressometerState.getBoundSourcePos());
        }
        tag.put("Source", source);
        ListTag components = new ListTag();
        for (String componentId : STRESSOMETER_COMPONENTS) {
            CompoundTag component = new CompoundTag();
            component.putString("Id", componentId);
            component.putBoolean("Visible", stressometerState.isComponentVisible(componentId));
            components.add(component);
        }
        tag.put("Components", components);
        tag.put("Style", stressometerState.saveStyle());
        tag.put("Stressometer", stressometerState.save());
        return tag;
    }

    @Nullable
    public static HudWidgetState load(CompoundTag tag) {
        // A tag whose Type is missing or is not stressometer yields null.
        if (tag == null || !STRESSOMETER_TYPE.equals(tag.getString("Type"))) return null;
        StressometerHudState state = new StressometerHudState();
        // When the full compound is present, the flat keys are ignored entirely.
        if (tag.contains("Stressometer", Tag.TAG_COMPOUND)) {
            return new HudWidgetState(tag.getString("Id"), STRESSOMETER_TYPE,
                    StressometerHudState.load(tag.getCompound("Stressometer")));
        }
        state.setEnabled(tag.getBoolean("Enabled"));
        if (tag.contains("Bounds", Tag.TAG_COMPOUND)) {
            state.setBounds(StressometerHudState.Bounds.load(tag.getCompound("Bounds")));
        }
        if (tag.contains("Source", Tag.TAG_COMPOUND)) {
            CompoundTag source = tag.getCompound("Source");
            // A missing Family counts as stress; only an explicit other family forces auto
            // binding.
            if (source.contains("Family") && !"stress".equals(source.getString("Family"))) {
                state.setAutoBinding();
            } else if (source.contains("Mode")) {
                try {
                    state.setBindingMode(StressometerHudState.SourceBindingMode.valueOf(source.getString("Mode")));
                } catch (IllegalArgumentException ignored) {
                    state.setBindingMode(StressometerHudState.SourceBindingMode.AUTO);
                }
            }
            state.setBoundSourceType(limit(source.getString("SourceType"), 64));
            // A FIXED mode without SourcePos falls back to auto binding, as does any mode other
            // than FIXED.
            if (state.getBindingMode() == StressometerHudState.SourceBindingMode.FIXED && source.contains("SourcePos")) {
                state.setBoundSourcePos(source.getLong("SourcePos"));
            } else {
                state.setAutoBinding();
            }
        }
        if (tag.contains("Components", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Components", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag component = list.getCompound(i);
                state.setComponentVisible(component.getString("Id"), component.getBoolean("Visible"));
            }
        }
        if (tag.contains("Style", Tag.TAG_COMPOUND)) {
            CompoundTag style = tag.getCompound("Style");
            // Background and TextShadow default to on when absent, while Compact, like Enabled
            // above, defaults to off because getBoolean returns false for a missing key.
            state.setBackgroundVisible(!style.contains("Background") || style.getBoolean("Background"));
            state.setTextShadow(!style.contains("TextShadow") || style.getBoolean("TextShadow"));
            state.setCompact(style.getBoolean("Compact"));
        }
        // A missing Id reaches normalizeId as empty and becomes STRESSOMETER_ID.
        return new HudWidgetState(tag.getString("Id"), STRESSOMETER_TYPE, state);
    }

    private static String normalizeId(String id) {
        if (id == null || id.isEmpty()) return STRESSOMETER_ID;
        // Ids longer than 64 characters are cut to their first 64.
        return id.length() > 64 ? id.substring(0, 64) : id;
    }

    private static String limit(String value, int maxLength) {
        if (value == null || value.isEmpty()) return "";
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
