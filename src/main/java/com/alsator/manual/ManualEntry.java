/*
 * Describes one book entry as an immutable record of id, part, icon supplier and content blocks,
 * plus a builder that appends blocks in call order. The builder derives every translation key by
 * putting the entry id after the same prefix the record's key method uses. Keys from both
 * therefore agree: id "clock" with slot "title" gives "create_stats.manual.entry.clock.title".
 * Calling build copies the collected blocks, and faults later scans that fixed list for fault
 * blocks.
 */
package com.alsator.manual;

import com.alsator.manual.block.ManualBlock;
import com.alsator.manual.block.ManualSceneSpec;
import com.alsator.manual.figure.FigureSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One entry of the book: an id, the part it belongs to, an icon and its content blocks.
 * All text is referenced by translation keys of the form
 * {@code create_stats.manual.entry.<id>.<slot>}.
 */
public record ManualEntry(String id, ManualPart part, Supplier<ItemStack> icon, List<ManualBlock> blocks) {

    public ManualEntry {
        // The copy is unmodifiable, so blocks a builder adds after build never reach an entry
        // already built; List.copyOf also rejects null elements.
        blocks = List.copyOf(blocks);
    }

    public static Builder of(String id, ManualPart part, Supplier<ItemStack> icon) {
        return new Builder(id, part, icon);
    }

    public ItemStack iconStack() {
        // The supplier runs on each call, and the stack is copied so a caller changing it cannot
        // change what the supplier holds.
        return icon.get().copy();
    }

    public Component title() {
        return Component.translatable(key("title"));
    }

    public String key(String slot) {
        return "create_stats.manual.entry." + id + "." + slot;
    }

    /** Collects an entry's blocks in order, deriving each block's keys from the entry id. */
    public static final class Builder {
        private final String id;
        private final ManualPart part;
        private final Supplier<ItemStack> icon;
        private final List<ManualBlock> blocks = new ArrayList<>();

        private Builder(String id, ManualPart part, Supplier<ItemStack> icon) {
            this.id = id;
            this.part = part;
            this.icon = icon;
        }

        /**
         * Must keep the same format as the record's key method, or block keys and the title key
         * would point at different translation namespaces.
         */
        private String key(String slot) {
            return "create_stats.manual.entry." + id + "." + slot;
        }

        public Builder hook() { blocks.add(new ManualBlock.Hook(key("hook"))); return this; }
        public Builder prose(String slot) { blocks.add(new ManualBlock.Prose(key(slot))); return this; }
        public Builder heading(String slot) { blocks.add(new ManualBlock.Heading(key(slot))); return this; }

        public Builder steps(String titleSlot, int count) {
            List<String> keys = new ArrayList<>(count);
            // Steps are numbered from 1: titleSlot "setup" with count 3 yields keys ending
            // "setup.1", "setup.2" and "setup.3"; a count of zero or less yields an empty list.
            for (int i = 1; i <= count; i++) keys.add(key(titleSlot + "." + i));
            blocks.add(new ManualBlock.Steps(key(titleSlot), keys));
            return this;
        }

        public Builder spec(String titleSlot, String... rowSlots) {
            List<ManualBlock.Spec.Row> rows = new ArrayList<>(rowSlots.length);
            for (String slot : rowSlots) {
                // Each row slot gives a label key and a value key with ".v" added: title "stats"
                // and slot "range" give "...stats.range" and "...stats.range.v".
                rows.add(new ManualBlock.Spec.Row(key(titleSlot + "." + slot), key(titleSlot + "." + slot + ".v")));
            }
            blocks.add(new ManualBlock.Spec(key(titleSlot), rows));
            return this;
        }

        public Builder controls(String titleSlot, String... rowSlots) {
            List<ManualBlock.Controls.Row> rows = new ArrayList<>(rowSlots.length);
            for (String slot : rowSlots) {
                // Row keys follow the spec pattern, with ".e" for the effect and ".v" for the
                // values.
                rows.add(new ManualBlock.Controls.Row(
                    key(titleSlot + "." + slot),
                    key(titleSlot + "." + slot + ".e"),
                    key(titleSlot + "." + slot + ".v")));
            }
            blocks.add(new ManualBlock.Controls(key(titleSlot), rows));
            return this;
        }

        public Builder tip(String slot) { return callout(ManualBlock.Callout.Kind.TIP, slot); }
        public Builder warning(String slot) { return callout(ManualBlock.Callout.Kind.WARNING, slot); }
        public Builder gotcha(String slot) { return callout(ManualBlock.Callout.Kind.GOTCHA, slot); }
        public Builder requires(String slot) { return callout(ManualBlock.Callout.Kind.REQUIRES, slot); }

        private Builder callout(ManualBlock.Callout.Kind kind, String slot) {
            blocks.add(new ManualBlock.Callout(kind, key(slot)));
            return this;
        }

        /** Symptom under {@code fault.<slot>}, cause under {@code fault.<slot>.why}. */
        public Builder fault(String slot) {
            blocks.add(new ManualBlock.Fault(key("fault." + slot), key("fault." + slot + ".why")));
            return this;
        }

        public Builder figure(FigureSheet sheet) {
            blocks.add(new ManualBlock.Figure(sheet));
            return this;
        }

        public Builder scene(ManualSceneSpec spec) {
            blocks.add(new ManualBlock.Scene(spec));
            return this;
        }

        public Builder ponder(Supplier<ItemStack> target) {
            // The label key is one fixed key shared by every entry, not derived from this entry's
            // id.
            blocks.add(new ManualBlock.PonderJump(target, "create_stats.manual.ponder_jump"));
            return this;
        }

        public Builder seeAlso(String... entryIds) {
            // Ids are stored as given; nothing here checks that they name entries in the book.
            blocks.add(new ManualBlock.SeeAlso(Arrays.asList(entryIds)));
            return this;
        }

        /** A block whose content is produced at display time rather than written here. */
        public Builder generated(ManualBlock.Generated.Kind kind) {
            blocks.add(new ManualBlock.Generated(kind));
            return this;
        }

        public ManualEntry build() {
            // Each call builds from the blocks collected so far, so calling it again after more
            // additions yields a second, longer entry.
            return new ManualEntry(id, part, icon, blocks);
        }
    }

    /** Every fault in this entry, in block order. */
    public List<ManualBlock.Fault> faults() {
        // A fresh list each call, empty when the entry has no faults; callers may filter on
        // emptiness.
        List<ManualBlock.Fault> found = new ArrayList<>();
        for (ManualBlock block : blocks) {
            if (block instanceof ManualBlock.Fault fault) {
                found.add(fault);
            }
        }
        return found;
    }
}
