/*
 * Holds one placed custom display module as a mutable value object and converts it to and from
 * Minecraft NBT compound tags. Constructors, setters and load replace null input with fixed
 * defaults: empty strings, WIDGET scale, a 4x4 box at the origin, the "default" variant and a
 * config tag carrying configVersion 1. Every object or list taken in or cloned is copied first, so
 * two instances share no state through the data they were built from. load fills only the keys
 * present in the tag and then runs normalize, which repairs any remaining nulls and reports
 * whether it changed anything. The nested types follow the same copy, normalize, save and load
 * pattern for the grid box, the visibility rule for each layout family and the optional override
 * for each variant.
 */
package com.alsator.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Persisted custom module instance.
 */
public class CustomModuleInstance {

    /**
     * An empty string stands for "not set", because every write path passes through safe and never
     * stores null.
     */
    private String id;
    private String moduleType;
    private ModuleScale scale;
    private GridBounds bounds;
    private String variant;
    /**
     * Entries are always copies made on the way in, so a binding the caller still holds can be
     * changed without affecting this list.
     */
    private ArrayList<CustomModuleBinding> bindings;
    /**
     * Free-form settings for the module; every write path makes sure an integer configVersion key
     * exists, adding 1 when it is absent.
     */
    private CompoundTag moduleConfig;
    private VisibilityPolicy visibilityPolicy;

    public CustomModuleInstance() {
        this.id = "";
        this.moduleType = "";
        this.scale = ModuleScale.WIDGET;
        // The same 4x4 box at the origin is the fallback in the copy constructor, setBounds and
        // normalize, so the default stays the same on every path.
        this.bounds = new GridBounds(0, 0, 4, 4);
        this.variant = "default";
        this.bindings = new ArrayList<>();
        this.moduleConfig = new CompoundTag();
        this.moduleConfig.putInt("configVersion", 1);
        this.visibilityPolicy = new VisibilityPolicy();
    }

    /**
     * A null argument gives the same state as the no-argument constructor, except that variant
     * becomes "default" only through this branch and not through safe.
     */
    public CustomModuleInstance(CustomModuleInstance other) {
        this.id = other != null ? safe(other.id) : "";
        this.moduleType = other != null ? safe(other.moduleType) : "";
        this.scale = other != null && other.scale != null ? other.scale : ModuleScale.WIDGET;
        this.bounds = other != null && other.bounds != null ? other.bounds.copy() : new GridBounds(0, 0, 4, 4);
        this.variant = other != null ? safe(other.variant) : "default";
        this.bindings = new ArrayList<>();
        if (other != null) {
            // Null entries in the source are dropped, so a copy can hold fewer bindings than the
            // original.
            for (CustomModuleBinding binding : other.bindings) {
                if (binding != null) {
                    this.bindings.add(binding.copy());
                }
            }
        }
        this.moduleConfig = other != null && other.moduleConfig != null ? other.moduleConfig.copy() : new CompoundTag();
        // A copied config that has no configVersion gets 1 added, while an existing version number
        // is kept as it is.
        if (!this.moduleConfig.contains("configVersion")) {
            this.moduleConfig.putInt("configVersion", 1);
        }
        this.visibilityPolicy = other != null && other.visibilityPolicy != null ? other.visibilityPolicy.copy() : new VisibilityPolicy();
    }

    public CustomModuleInstance copy() {
        return new CustomModuleInstance(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = safe(id);
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = safe(moduleType);
    }

    public ModuleScale getScale() {
        return scale;
    }

    public void setScale(ModuleScale scale) {
        this.scale = scale != null ? scale : ModuleScale.WIDGET;
    }

    /**
     * Returns the stored object, not a copy, so calling its setters changes this instance
     * directly, unlike setBounds, which copies its argument.
     */
    public GridBounds getBounds() {
        return bounds;
    }

    public void setBounds(GridBounds bounds) {
        // The argument is copied, so later changes the caller makes to that GridBounds do not
        // reach this instance.
        this.bounds = bounds != null ? bounds.copy() : new GridBounds(0, 0, 4, 4);
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = safe(variant);
    }

    /**
     * The view is read-only, but the bindings in it are the live objects, so changing one changes
     * this instance; add entries through addBinding or setBindings.
     */
    public List<CustomModuleBinding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }

    /**
     * The old list is cleared first, so passing null leaves the instance with no bindings instead
     * of keeping the old ones.
     */
    public void setBindings(List<CustomModuleBinding> bindings) {
        this.bindings.clear();
        if (bindings == null) {
            return;
        }
        for (CustomModuleBinding binding : bindings) {
            if (binding != null) {
                this.bindings.add(binding.copy());
            }
        }
    }

    public void addBinding(CustomModuleBinding binding) {
        if (binding != null) {
            this.bindings.add(binding.copy());
        }
    }

    /**
     * Each call returns a new copy, so edits to the result are lost unless they are passed back
     * through setModuleConfig.
     */
    public CompoundTag getModuleConfig() {
        return moduleConfig.copy();
    }

    public void setModuleConfig(CompoundTag moduleConfig) {
        this.moduleConfig = moduleConfig != null ? moduleConfig.copy() : new CompoundTag();
        if (!this.moduleConfig.contains("configVersion")) {
            this.moduleConfig.putInt("configVersion", 1);
        }
    }

    public VisibilityPolicy getVisibilityPolicy() {
        return visibilityPolicy;
    }

    public void setVisibilityPolicy(VisibilityPolicy visibilityPolicy) {
        this.visibilityPolicy = visibilityPolicy != null ? visibilityPolicy.copy() : new VisibilityPolicy();
    }

    /**
     * Chooses among the bindings that match field by priority: the first EXPLICIT_SOURCE binding
     * with a non-empty source id wins at once; if there is none, the first SEMANTIC_SLOT binding
     * with a non-empty slot; if neither exists, the first match of any kind. For example, with
     * matches [A semantic slot "s", B explicit source "x"], B is returned, and if B had an empty
     * source id, A would be returned. If nothing matches, or field is null or empty, the result is
     * null.
     */
    public CustomModuleBinding resolveBinding(String field) {
        if (field == null || field.isEmpty()) {
            return null;
        }
        CustomModuleBinding fallbackSemantic = null;
        CustomModuleBinding firstField = null;
        for (CustomModuleBinding binding : bindings) {
            if (binding == null) {
                continue;
            }
            // Each binding visited is normalized before it is tested, so this lookup can change
            // stored bindings as a side effect.
            binding.normalize();
            if (!binding.matchesField(field)) {
                continue;
            }
            if (firstField == null) {
                firstField = binding;
            }
            // Returning here stops the scan, so bindings after the first valid explicit source are
            // never normalized in this call.
            if (binding.getMode() == CustomModuleBinding.Mode.EXPLICIT_SOURCE && !binding.getSourceId().isEmpty()) {
                return binding;
            }
            if (fallbackSemantic == null && binding.getMode() == CustomModuleBinding.Mode.SEMANTIC_SLOT && !binding.getSlot().isEmpty()) {
                fallbackSemantic = binding;
            }
        }
        return fallbackSemantic != null ? fallbackSemantic : firstField;
    }

    /**
     * Repairs every field to its default and returns true if anything was changed, so callers can
     * tell whether there is new state to persist.
     */
    public boolean normalize() {
        boolean changed = false;
        String normalizedId = safe(id);
        if (!normalizedId.equals(id)) {
            id = normalizedId;
            changed = true;
        }
        String normalizedType = safe(moduleType);
        if (!normalizedType.equals(moduleType)) {
            moduleType = normalizedType;
            changed = true;
        }
        if (scale == null) {
            scale = ModuleScale.WIDGET;
            changed = true;
        }
        if (bounds == null) {
            bounds = new GridBounds(0, 0, 4, 4);
            changed = true;
        } else {
            changed |= bounds.normalize();
        }
        String normalizedVariant = safe(variant);
        if (!normalizedVariant.equals(variant)) {
            variant = normalizedVariant;
            changed = true;
        }
        // Null entries are dropped and the others are kept in their original order. The count
        // comparison below is enough to detect a change, because only nulls are ever removed.
        ArrayList<CustomModuleBinding> normalizedBindings = new ArrayList<>();
        for (CustomModuleBinding binding : bindings) {
            if (binding == null) {
                changed = true;
                continue;
            }
            // The result of the binding's own normalize is not added to changed, so repairs inside
            // a binding do not make this method return true.
            binding.normalize();
            normalizedBindings.add(binding);
        }
        if (normalizedBindings.size() != bindings.size()) {
            bindings = normalizedBindings;
            changed = true;
        }
        if (moduleConfig == null) {
            moduleConfig = new CompoundTag();
            changed = true;
        }
        if (!moduleConfig.contains("configVersion")) {
            moduleConfig.putInt("configVersion", 1);
            changed = true;
        }
        if (visibilityPolicy == null) {
            visibilityPolicy = new VisibilityPolicy();
            changed = true;
        } else {
            changed |= visibilityPolicy.normalize();
        }
        return changed;
    }

    /**
     * Writes every field without null checks, so it depends on the non-null state that the
     * constructors, setters and load keep. Scale is written by its serialized name, not by the
     * enum constant's name.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("ModuleType", moduleType);
        tag.putString("Scale", scale.getSerializedName());
        tag.put("Bounds", bounds.save());
        tag.putString("Variant", variant);

        ListTag bindingList = new ListTag();
        for (CustomModuleBinding binding : bindings) {
            bindingList.add(binding.save());
        }
        tag.put("Bindings", bindingList);
        // A copy is stored so that later edits to the returned tag cannot change this instance's
        // config.
        tag.put("ModuleConfig", moduleConfig.copy());
        tag.put("VisibilityPolicy", visibilityPolicy.save());
        return tag;
    }

    /**
     * Starts from the defaults and overwrites only the keys that are present, so an older tag with
     * missing keys still loads. A null tag returns a default instance.
     */
    public static CustomModuleInstance load(CompoundTag tag) {
        CustomModuleInstance instance = new CustomModuleInstance();
        if (tag == null) {
            return instance;
        }
        if (tag.contains("Id")) {
            instance.id = safe(tag.getString("Id"));
        }
        if (tag.contains("ModuleType")) {
            instance.moduleType = safe(tag.getString("ModuleType"));
        }
        if (tag.contains("Scale")) {
            instance.scale = ModuleScale.fromSerializedName(tag.getString("Scale"));
        }
        // 10 is the NBT compound tag type and 9, below, the list type; a key that holds the wrong
        // type is ignored and the default is kept.
        if (tag.contains("Bounds", 10)) {
            instance.bounds = GridBounds.load(tag.getCompound("Bounds"));
        }
        if (tag.contains("Variant")) {
            instance.variant = safe(tag.getString("Variant"));
        }
        if (tag.contains("Bindings", 9)) {
            // The list is cleared even though a new instance has no bindings yet, so a present
            // Bindings list fully defines the result.
            instance.bindings.clear();
            // The element type 10 requests compound entries; each is loaded as a binding in the
            // order it was stored.
            ListTag bindingList = tag.getList("Bindings", 10);
            for (int i = 0; i < bindingList.size(); i++) {
                instance.bindings.add(CustomModuleBinding.load(bindingList.getCompound(i)));
            }
        }
        if (tag.contains("ModuleConfig", 10)) {
            instance.moduleConfig = tag.getCompound("ModuleConfig").copy();
        }
        if (tag.contains("VisibilityPolicy", 10)) {
            instance.visibilityPolicy = VisibilityPolicy.load(tag.getCompound("VisibilityPolicy"));
        }
        // Fills in the configVersion for a stored config that lacks it, and any other gap left by
        // a partial tag.
        instance.normalize();
        return instance;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    public enum ModuleScale {
        ATOM("atom"),
        WIDGET("widget"),
        MACRO_SCENE("macro-scene");

        private final String serializedName;

        ModuleScale(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        /**
         * Any unknown or null name falls back to WIDGET instead of failing, so a tag with an
         * unrecognised scale still loads.
         */
        public static ModuleScale fromSerializedName(String value) {
            for (ModuleScale scale : values()) {
                if (scale.serializedName.equals(value)) {
                    return scale;
                }
            }
            return WIDGET;
        }
    }

    /**
     * A box on the layout grid whose width and height are always at least 1 after construction or
     * setWidth/setHeight; x and y have no limits and may be negative.
     */
    public static class GridBounds {
        private int x;
        private int y;
        private int w;
        private int h;

        public GridBounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            // Clamps the size at once, so new GridBounds(2, 3, 0, -5) has w = 1 and h = 1.
            normalize();
        }

        public GridBounds(GridBounds other) {
            // A null source gives the same 4x4 box at the origin used by the outer class.
            this(other != null ? other.x : 0, other != null ? other.y : 0,
                 other != null ? other.w : 4, other != null ? other.h : 4);
        }

        public GridBounds copy() {
            return new GridBounds(this);
        }

        public int getX() {
            return x;
        }

        /**
         * Position setters do not call normalize because x and y have no range to enforce.
         */
        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return w;
        }

        public void setWidth(int w) {
            this.w = w;
            normalize();
        }

        public int getHeight() {
            return h;
        }

        public void setHeight(int h) {
            this.h = h;
            normalize();
        }

        /**
         * Only raises width or height that are below 1; it never shrinks large values or changes
         * the position.
         */
        public boolean normalize() {
            boolean changed = false;
            if (w < 1) {
                w = 1;
                changed = true;
            }
            if (h < 1) {
                h = 1;
                changed = true;
            }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("X", x);
            tag.putInt("Y", y);
            tag.putInt("W", w);
            tag.putInt("H", h);
            return tag;
        }

        /**
         * A missing key reads as 0 in CompoundTag.getInt, so a tag without W or H loads with that
         * side clamped to 1, and one without X or Y loads at 0. Callers must pass a non-null tag.
         */
        public static GridBounds load(CompoundTag tag) {
            return new GridBounds(
                tag.getInt("X"),
                tag.getInt("Y"),
                tag.getInt("W"),
                tag.getInt("H")
            );
        }
    }

    /**
     * Stores one visibility mode for each layout family. COMPACT defaults to HIDE and every other
     * family to SHOW.
     */
    public static class VisibilityPolicy {
        private VisibilityMode base;
        private VisibilityMode wide;
        private VisibilityMode square;
        private VisibilityMode tall;
        private VisibilityMode compact;

        public VisibilityPolicy() {
            this.base = VisibilityMode.SHOW;
            this.wide = VisibilityMode.SHOW;
            this.square = VisibilityMode.SHOW;
            this.tall = VisibilityMode.SHOW;
            this.compact = VisibilityMode.HIDE;
        }

        public VisibilityPolicy(VisibilityPolicy other) {
            this.base = other != null && other.base != null ? other.base : VisibilityMode.SHOW;
            this.wide = other != null && other.wide != null ? other.wide : VisibilityMode.SHOW;
            this.square = other != null && other.square != null ? other.square : VisibilityMode.SHOW;
            this.tall = other != null && other.tall != null ? other.tall : VisibilityMode.SHOW;
            this.compact = other != null && other.compact != null ? other.compact : VisibilityMode.HIDE;
        }

        public VisibilityPolicy copy() {
            return new VisibilityPolicy(this);
        }

        /**
         * A null family is treated as BASE.
         */
        public VisibilityMode get(CustomScreenLayout.VariantFamily family) {
            if (family == null) {
                return base;
            }
            return switch (family) {
                case BASE -> base;
                case WIDE -> wide;
                case SQUARE -> square;
                case TALL -> tall;
                case COMPACT -> compact;
            };
        }

        public void set(CustomScreenLayout.VariantFamily family, VisibilityMode mode) {
            // A null mode becomes SHOW, not INHERIT, even for COMPACT, whose default is HIDE.
            VisibilityMode value = mode != null ? mode : VisibilityMode.SHOW;
            if (family == null) {
                base = value;
                return;
            }
            switch (family) {
                case BASE -> base = value;
                case WIDE -> wide = value;
                case SQUARE -> square = value;
                case TALL -> tall = value;
                case COMPACT -> compact = value;
            }
        }

        public boolean normalize() {
            boolean changed = false;
            if (base == null) {
                base = VisibilityMode.SHOW;
                changed = true;
            }
            if (wide == null) {
                wide = VisibilityMode.SHOW;
                changed = true;
            }
            if (square == null) {
                square = VisibilityMode.SHOW;
                changed = true;
            }
            if (tall == null) {
                tall = VisibilityMode.SHOW;
                changed = true;
            }
            if (compact == null) {
                compact = VisibilityMode.HIDE;
                changed = true;
            }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Base", base.getSerializedName());
            tag.putString("Wide", wide.getSerializedName());
            tag.putString("Square", square.getSerializedName());
            tag.putString("Tall", tall.getSerializedName());
            tag.putString("Compact", compact.getSerializedName());
            return tag;
        }

        /**
         * Only the keys present overwrite the defaults, so a tag without a Compact key keeps HIDE.
         * A stored value that cannot be read becomes SHOW through fromSerializedName, even for
         * Compact.
         */
        public static VisibilityPolicy load(CompoundTag tag) {
            VisibilityPolicy policy = new VisibilityPolicy();
            if (tag == null) {
                return policy;
            }
            if (tag.contains("Base")) {
                policy.base = VisibilityMode.fromSerializedName(tag.getString("Base"));
            }
            if (tag.contains("Wide")) {
                policy.wide = VisibilityMode.fromSerializedName(tag.getString("Wide"));
            }
            if (tag.contains("Square")) {
                policy.square = VisibilityMode.fromSerializedName(tag.getString("Square"));
            }
            if (tag.contains("Tall")) {
                policy.tall = VisibilityMode.fromSerializedName(tag.getString("Tall"));
            }
            if (tag.contains("Compact")) {
                policy.compact = VisibilityMode.fromSerializedName(tag.getString("Compact"));
            }
            policy.normalize();
            return policy;
        }

        public enum VisibilityMode {
            SHOW("show"),
            HIDE("hide"),
            INHERIT("inherit");

            private final String serializedName;

            VisibilityMode(String serializedName) {
                this.serializedName = serializedName;
            }

            public String getSerializedName() {
                return serializedName;
            }

            /**
             * An unknown or null name returns SHOW.
             */
            public static VisibilityMode fromSerializedName(String value) {
                for (VisibilityMode mode : values()) {
                    if (mode.serializedName.equals(value)) {
                        return mode;
                    }
                }
                return SHOW;
            }
        }
    }

    /**
     * Per-variant override entry that can modify bounds/order/variant/visibility.
     */
    public static class VariantOverride {
        /**
         * Null means the variant keeps the instance's own bounds; this field is not given a
         * default box.
         */
        private GridBounds bounds;
        private String variant;
        /**
         * A boxed Integer, so null can mean "no order set", which is different from an explicit
         * order of 0.
         */
        private Integer order;
        /**
         * INHERIT is the "no override" value here, while the shared VisibilityMode parser maps
         * unknown names to SHOW.
         */
        private VisibilityPolicy.VisibilityMode visibility;

        public VariantOverride() {
            this.bounds = null;
            this.variant = "";
            this.order = null;
            this.visibility = VisibilityPolicy.VisibilityMode.INHERIT;
        }

        public VariantOverride(VariantOverride other) {
            this.bounds = other != null && other.bounds != null ? other.bounds.copy() : null;
            this.variant = other != null ? safe(other.variant) : "";
            // The Integer reference is shared, which is harmless because Integer is immutable.
            this.order = other != null ? other.order : null;
            this.visibility = other != null && other.visibility != null ? other.visibility : VisibilityPolicy.VisibilityMode.INHERIT;
        }

        public VariantOverride copy() {
            return new VariantOverride(this);
        }

        public GridBounds getBounds() {
            return bounds;
        }

        public void setBounds(GridBounds bounds) {
            // Copies a non-null box, and clearing it with null is allowed, unlike the outer
            // class's setBounds.
            this.bounds = bounds != null ? bounds.copy() : null;
        }

        public String getVariant() {
            return variant;
        }

        public void setVariant(String variant) {
            this.variant = safe(variant);
        }

        public Integer getOrder() {
            return order;
        }

        public void setOrder(Integer order) {
            this.order = order;
        }

        public VisibilityPolicy.VisibilityMode getVisibility() {
            return visibility;
        }

        public void setVisibility(VisibilityPolicy.VisibilityMode visibility) {
            this.visibility = visibility != null ? visibility : VisibilityPolicy.VisibilityMode.INHERIT;
        }

        /**
         * Leaves a null bounds and a null order alone, because null means "not overridden" for
         * both, and only fills in variant and visibility.
         */
        public boolean normalize() {
            boolean changed = false;
            if (bounds != null) {
                changed |= bounds.normalize();
            }
            String normalizedVariant = safe(variant);
            if (!normalizedVariant.equals(variant)) {
                variant = normalizedVariant;
                changed = true;
            }
            if (visibility == null) {
                visibility = VisibilityPolicy.VisibilityMode.INHERIT;
                changed = true;
            }
            return changed;
        }

        /**
         * True only when nothing would be written by save, so an empty override saves to an empty
         * tag.
         */
        public boolean isEmpty() {
            return bounds == null && order == null && (variant == null || variant.isEmpty())
                && visibility == VisibilityPolicy.VisibilityMode.INHERIT;
        }

        /**
         * Writes only the fields that differ from the defaults, so saving and then loading
         * rebuilds the same override without storing unused keys.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (bounds != null) {
                tag.put("Bounds", bounds.save());
            }
            if (order != null) {
                tag.putInt("Order", order);
            }
            if (variant != null && !variant.isEmpty()) {
                tag.putString("Variant", variant);
            }
            // INHERIT is never written, because load's starting value already gives INHERIT when
            // the key is absent.
            if (visibility != null && visibility != VisibilityPolicy.VisibilityMode.INHERIT) {
                tag.putString("Visibility", visibility.getSerializedName());
            }
            return tag;
        }

        /**
         * Missing keys keep the defaults from the no-argument constructor. A Visibility value that
         * cannot be read becomes SHOW, not INHERIT.
         */
        public static VariantOverride load(CompoundTag tag) {
            VariantOverride override = new VariantOverride();
            if (tag == null) {
                return override;
            }
            if (tag.contains("Bounds", 10)) {
                override.bounds = GridBounds.load(tag.getCompound("Bounds"));
            }
            if (tag.contains("Order")) {
                override.order = tag.getInt("Order");
            }
            if (tag.contains("Variant")) {
                override.variant = safe(tag.getString("Variant"));
            }
            if (tag.contains("Visibility")) {
                override.visibility = VisibilityPolicy.VisibilityMode.fromSerializedName(tag.getString("Visibility"));
            }
            override.normalize();
            return override;
        }
    }
}
