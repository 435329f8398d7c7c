/*
 * Describes one sheet of the book: its section, creative group, title and hook keys, the items it
 * covers, further items it only explains, and its parts. Sheets are assembled through the Builder,
 * whose build() checks the required keys and that only BASICS and FAULTS sheets may cover nothing
 * before producing the record. The record constructor then freezes the lists, so later builder
 * changes do not reach a built sheet.
 */
package com.alsator.book.content;

import java.util.ArrayList;
import java.util.List;

/**
 * One sheet's definition: its section, the creative group it belongs to, the items it covers and its parts.
 */
public record Sheet(
        String id,
        Section section,
        /** The creative group this sheet documents. */
        String groupKey,
        String titleKey,
        /** The blocks and items this sheet describes. */
        List<String> ids,
        /** Further items this sheet explains without covering them. */
        List<String> also,
        /** An explicit icon, used in place of the first covered item. */
        String iconId,
        String hookKey,
        boolean opensLeft,
        List<Part> parts
) {
    public Sheet {
        // List.copyOf detaches the record from the builder's mutable lists and throws on a null
        // list or element.
        ids = List.copyOf(ids);
        also = List.copyOf(also);
        parts = List.copyOf(parts);
    }

    /** The explicit icon if set, else the first covered item, else nothing. */
    public String icon() {
        // Example: no explicit icon and ids [a, b] gives a; no icon and no ids gives null, which
        // only BASICS and FAULTS sheets can reach.
        return iconId != null ? iconId : ids.isEmpty() ? null : ids.get(0);
    }

    public boolean covers(String item) {
        return ids.contains(item);
    }

    public boolean explains(String item) {
        // Broader than covers(): an item named only through also() is explained but not covered.
        return ids.contains(item) || also.contains(item);
    }

    /** True when the sheet covers at least one item. */
    public boolean coversBlocks() {
        return !ids.isEmpty();
    }

    public static Builder of(String id, Section section) {
        return new Builder(id, section);
    }

    public static final class Builder {
        private final String id;
        private final Section section;
        private String groupKey;
        private String titleKey;
        private final List<String> ids = new ArrayList<>();
        private final List<String> also = new ArrayList<>();
        private String iconId;
        private String hookKey;
        /**
         * Sheets open on the left unless loose() is called.
         */
        private boolean opensLeft = true;
        private final List<Part> parts = new ArrayList<>();

        private Builder(String id, Section section) {
            this.id = id;
            this.section = section;
        }

        public Builder group(String groupKey) {
            this.groupKey = groupKey;
            return this;
        }

        public Builder title(String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        public Builder covers(String... items) {
            // List.of rejects null items with NullPointerException.
            ids.addAll(List.of(items));
            return this;
        }

        public Builder also(String... items) {
            also.addAll(List.of(items));
            return this;
        }

        /** Sets an explicit icon for the sheet. */
        public Builder icon(String iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder hook(String hookKey) {
            this.hookKey = hookKey;
            return this;
        }

        /** Lets the sheet open on either side instead of only on the left. */
        public Builder loose() {
            this.opensLeft = false;
            return this;
        }

        public Builder part(Part part) {
            parts.add(part);
            return this;
        }

        public Sheet build() {
            // Title, hook and group are required; the icon and parts may be left unset or empty.
            if (titleKey == null || hookKey == null || groupKey == null) {
                throw new IllegalStateException("sheet " + id + " needs a title, a hook and a group");
            }
            // Only front and back matter (BASICS and FAULTS) may cover no items.
            if (ids.isEmpty() && section != Section.BASICS && section != Section.FAULTS) {
                throw new IllegalStateException("sheet " + id + " covers no block; only front and back matter may");
            }
            // The builder stays usable; each call copies its current lists into a new record.
            return new Sheet(id, section, groupKey, titleKey, ids, also, iconId, hookKey, opensLeft, parts);
        }
    }
}
