/*
 * Describes a household appliance that reports a category, an optional status line and a display
 * name, which comes from its block when the implementer is a block entity. Categories carry a key
 * that builds their translation label, and can be restored from an ordinal.
 */
package com.alsator.power;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface HomeAppliance {
    Category applianceCategory();

    /** The appliance's status line; null when it has none to show. */
    @Nullable
    default ApplianceStatus applianceStatus() {
        return null;
    }

    default Component applianceName() {
        // Implementers that are not block entities get an empty name instead of null.
        if (this instanceof BlockEntity be) {
            return be.getBlockState().getBlock().getName();
        }
        return Component.empty();
    }

    enum Category {
        LIGHTING("lighting"),
        SOCKETS("sockets"),
        KITCHEN("kitchen"),
        LAUNDRY("laundry"),
        OTHER("other");

        private final String key;

        Category(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        public Component label() {
            // For example, KITCHEN yields the key category.create_stats.home.kitchen.
            return Component.translatable("category.create_stats.home." + key);
        }

        public static Category byOrdinal(int ordinal) {
            Category[] all = values();
            // Out-of-range ordinals such as -1 or 5 map to OTHER instead of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : OTHER;
        }
    }
}
