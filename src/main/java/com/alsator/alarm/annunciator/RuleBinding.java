/*
 * A rule's source is stored as a kind, an optional block position and a string key. The key is a
 * channel key, a grid fact's saved name or a machine metric id, depending on the kind. The
 * factories build each kind, and save and load round-trip a binding through NBT.
 */
package com.alsator.alarm.annunciator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * What an annunciator rule watches: a panel's channel, live grid data, or a
 * machine.
 */
public record RuleBinding(RuleBinding.Kind kind, @Nullable BlockPos target, String key) {

    /**
     * Has no target and an empty key, and isBound reports false for it.
     */
    public static final RuleBinding UNBOUND = new RuleBinding(Kind.UNBOUND, null, "");

    public static RuleBinding panelChannel(BlockPos panel, String channelKey) {
        // Storing immutable() means a mutable position passed in cannot later move the stored
        // target.
        return new RuleBinding(Kind.PANEL_CHANNEL, panel.immutable(), channelKey);
    }

    public static RuleBinding grid(GridFact fact) {
        return new RuleBinding(Kind.GRID, null, fact.getSerializedName());
    }

    public static RuleBinding machine(BlockPos machine, String metricId) {
        return new RuleBinding(Kind.MACHINE, machine.immutable(), metricId);
    }

    public boolean isBound() {
        return kind != Kind.UNBOUND;
    }

    /** The grid fact a GRID binding reads, or {@code null} otherwise. */
    @Nullable
    public GridFact gridFact() {
        // GridFact.byName falls back to BANK_CHARGE for an unknown key. null is returned only for
        // kinds other than GRID.
        return kind == Kind.GRID ? GridFact.byName(key) : null;
    }

    /** A short label for the rule list, before the player names the rule. */
    public String shortLabel() {
        return switch (kind) {
            case UNBOUND -> "----";
            // An empty key shows a fixed placeholder instead of a blank label.
            case PANEL_CHANNEL -> key.isEmpty() ? "CHAN" : key;
            case GRID -> {
                GridFact fact = gridFact();
                yield fact == null ? "GRID" : fact.displayName();
            }
            case MACHINE -> key.isEmpty() ? "MACH" : key;
        };
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", kind.getSerializedName());
        tag.putString("Key", key);
        // Target is written only when a position exists. load checks for the key so that a GRID or
        // UNBOUND binding comes back with a null target.
        if (target != null) {
            tag.putLong("Target", target.asLong());
        }
        return tag;
    }

    public static RuleBinding load(CompoundTag tag) {
        // An unrecognised or missing kind loads as UNBOUND.
        Kind kind = Kind.byName(tag.getString("Kind"));
        BlockPos target = tag.contains("Target") ? BlockPos.of(tag.getLong("Target")) : null;
        return new RuleBinding(kind, target, tag.getString("Key"));
    }

    public enum Kind {
        UNBOUND("unbound"),
        PANEL_CHANNEL("panel"),
        GRID("grid"),
        MACHINE("machine");

        private final String serializedName;

        Kind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        /**
         * Matches either the saved name or the constant name, ignoring case, and falls back to
         * UNBOUND.
         */
        public static Kind byName(String name) {
            for (Kind kind : values()) {
                if (kind.serializedName.equalsIgnoreCase(name) || kind.name().equalsIgnoreCase(name)) {
                    return kind;
                }
            }
            return UNBOUND;
        }
    }
}
