/*
 * Holds a mini display's options: where its data comes from, how much storage detail to show, an
 * accent colour, lighting and label toggles, and up to two single-item filters. Each enum cycles
 * through its constants with wrap-around. setFilter stores a one-count copy rather than the
 * caller's stack, and copy() duplicates the filter stacks as well as the plain fields. save/load
 * map the fields to an NBT compound, using registry lookups for the item stacks, with missing or
 * unknown values falling back to the field defaults. encode/decode send that compound over a
 * registry-aware buffer.
 */
package com.alsator.blockentity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class MiniDisplaySettings {

    public enum SourceMode {
        LOCAL("Local"),
        LINKED("Linked");

        private final String displayName;

        SourceMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public SourceMode next() {
            SourceMode[] values = values();
            // Wraps around, so LINKED goes back to LOCAL.
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum StorageDetailMode {
        TOTAL_ONLY("Total only"),
        SELECTED_ITEMS("Selected 2 items");

        private final String displayName;

        StorageDetailMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public StorageDetailMode next() {
            StorageDetailMode[] values = values();
            // With two constants, this toggles between TOTAL_ONLY and SELECTED_ITEMS.
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum AccentColor {
        BRASS("Brass", 0xFFC78B2A),
        VERDANT("Verdant", 0xFF2FB36D),
        SKY("Sky", 0xFF5AA5D6),
        AMBER("Amber", 0xFFE3A43B),
        CRIMSON("Crimson", 0xFFD9594C),
        VIOLET("Violet", 0xFF8A67E8);

        private final String displayName;
        private final int color;

        AccentColor(String displayName, int color) {
            this.displayName = displayName;
            this.color = color;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getColor() {
            return color;
        }

        public AccentColor next() {
            AccentColor[] values = values();
            // Steps through all six colours in declaration order, with VIOLET wrapping back to
            // BRASS.
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * These initial values are also what load keeps for any key that is missing or unreadable.
     */
    private SourceMode sourceMode = SourceMode.LOCAL;
    private StorageDetailMode storageDetailMode = StorageDetailMode.TOTAL_ONLY;
    private AccentColor accentColor = AccentColor.BRASS;
    private boolean lit = true;
    private boolean showLabels = true;
    /**
     * ItemStack.EMPTY, not null, means "no filter"; save and getTrackedFilterItems both skip empty
     * filters.
     */
    private ItemStack filterA = ItemStack.EMPTY;
    private ItemStack filterB = ItemStack.EMPTY;

    public SourceMode getSourceMode() {
        return sourceMode;
    }

    public void setSourceMode(SourceMode sourceMode) {
        this.sourceMode = sourceMode;
    }

    public void cycleSourceMode() {
        this.sourceMode = this.sourceMode.next();
    }

    public StorageDetailMode getStorageDetailMode() {
        return storageDetailMode;
    }

    public void setStorageDetailMode(StorageDetailMode storageDetailMode) {
        this.storageDetailMode = storageDetailMode;
    }

    public void cycleStorageDetailMode() {
        this.storageDetailMode = this.storageDetailMode.next();
    }

    public AccentColor getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(AccentColor accentColor) {
        this.accentColor = accentColor;
    }

    public void cycleAccentColor() {
        this.accentColor = this.accentColor.next();
    }

    public boolean isLit() {
        return lit;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public ItemStack getFilterA() {
        return filterA;
    }

    public ItemStack getFilterB() {
        return filterB;
    }

    /**
     * A non-empty stack is copied and set to count 1, so a stack of 64 is kept as one item and
     * later changes to the caller's stack do not reach the filter. Any index other than 0 writes
     * filter B; for example, index 5 sets filterB.
     */
    public void setFilter(int index, ItemStack stack) {
        ItemStack normalized = ItemStack.EMPTY;
        if (!stack.isEmpty()) {
            normalized = stack.copy();
            normalized.setCount(1);
        }

        if (index == 0) {
            filterA = normalized;
        } else {
            filterB = normalized;
        }
    }

    public void clearFilter(int index) {
        // Runs through setFilter's index check, so 0 clears filter A and any other index clears
        // filter B.
        setFilter(index, ItemStack.EMPTY);
    }

    public MiniDisplaySettings copy() {
        MiniDisplaySettings copy = new MiniDisplaySettings();
        copy.sourceMode = this.sourceMode;
        copy.storageDetailMode = this.storageDetailMode;
        copy.accentColor = this.accentColor;
        copy.lit = this.lit;
        copy.showLabels = this.showLabels;
        // The filter stacks are copied so the two settings objects can change them independently;
        // enums and booleans need no copy.
        copy.filterA = this.filterA.copy();
        copy.filterB = this.filterB.copy();
        return copy;
    }

    public List<ItemStack> getTrackedFilterItems() {
        // Holds copies of only the non-empty filters, so the list has 0, 1 or 2 entries, and
        // editing it does not touch these settings.
        List<ItemStack> tracked = new ArrayList<>(2);
        if (!filterA.isEmpty()) {
            tracked.add(filterA.copy());
        }
        if (!filterB.isEmpty()) {
            tracked.add(filterB.copy());
        }
        return tracked;
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putString("SourceMode", sourceMode.name());
        tag.putString("StorageDetailMode", storageDetailMode.name());
        tag.putString("AccentColor", accentColor.name());
        tag.putBoolean("Lit", lit);
        tag.putBoolean("ShowLabels", showLabels);
        // Empty filters are left out entirely, and load treats a missing key as EMPTY.
        if (!filterA.isEmpty()) {
            tag.put("FilterA", filterA.saveOptional(provider));
        }
        if (!filterB.isEmpty()) {
            tag.put("FilterB", filterB.saveOptional(provider));
        }
        return tag;
    }

    public static MiniDisplaySettings load(CompoundTag tag, HolderLookup.Provider provider) {
        MiniDisplaySettings settings = new MiniDisplaySettings();
        try {
            // Each enum is parsed in its own try, so one bad or missing name resets only that
            // field to its default.
            settings.sourceMode = SourceMode.valueOf(tag.getString("SourceMode"));
        } catch (Exception ignored) {
        }
        try {
            settings.storageDetailMode = StorageDetailMode.valueOf(tag.getString("StorageDetailMode"));
        } catch (Exception ignored) {
        }
        try {
            settings.accentColor = AccentColor.valueOf(tag.getString("AccentColor"));
        } catch (Exception ignored) {
        }
        if (tag.contains("Lit")) {
            settings.lit = tag.getBoolean("Lit");
        }
        if (tag.contains("ShowLabels")) {
            settings.showLabels = tag.getBoolean("ShowLabels");
        }
        // The parsed stack is stored as-is, without the count-1 normalisation that setFilter
        // applies; an absent key clears the filter.
        settings.filterA = tag.contains("FilterA")
                ? ItemStack.parseOptional(provider, tag.getCompound("FilterA"))
                : ItemStack.EMPTY;
        settings.filterB = tag.contains("FilterB")
                ? ItemStack.parseOptional(provider, tag.getCompound("FilterB"))
                : ItemStack.EMPTY;
        return settings;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        // Uses the buffer's registry access so the item filters are encoded the same way as in
        // save.
        buf.writeNbt(this.save(buf.registryAccess()));
    }

    public static MiniDisplaySettings decode(RegistryFriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A null compound yields all-default settings.
        return tag != null ? load(tag, buf.registryAccess()) : new MiniDisplaySettings();
    }
}
