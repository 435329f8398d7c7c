/*
 * Decides the display name of a source: a user label if present, otherwise the source type,
 * followed by the block position when `ambiguous` finds another source of the same type. `label`
 * takes that flag from callers such as Signals, which compute it with `ambiguous` over the whole
 * registry.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.SourceConfig;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Single naming policy for every Factory surface. A user-supplied source label
 * always wins; otherwise the source type is used, with its position added when
 * several sources share that type.
 */
@OnlyIn(Dist.CLIENT)
public final class SourceNames {
    private SourceNames() {}

    /** Human name for a source with explicit display options. */
    public static String label(SourceConfig source, boolean whereOnly,
            boolean ambiguousType) {
        // Both a null source and a missing type read "Source".
        if (source == null) return "Source";
        String user = source.getUserLabel();
        // A user label wins even when the type is ambiguous, so no position is added to it.
        if (user != null && !user.isEmpty()) return user;
        String type = source.getSourceType() == null || source.getSourceType().isEmpty()
                ? "Source" : source.getSourceType();
        if (!ambiguousType) return type;
        // The position is added only when the type is ambiguous and a position is known. With
        // `whereOnly`, the position text replaces the type.
        String where = where(source); if (where.isEmpty()) return type;
        return whereOnly ? where : type + " " + where;
    }

    /** Short world position, empty when there is no source or position. */
    public static String where(SourceConfig source) {
        BlockPos pos = source == null ? null : source.getSourcePos();
        return pos == null ? "" : pos.toShortString();
    }

    /** True when several sources share a type and therefore need location text. */
    public static boolean ambiguous(Collection<SourceConfig> sources, SourceConfig source) {
        // Two matches are needed, and the source itself counts if it is in the collection. Sources
        // of an unknown type are never ambiguous.
        if (sources == null || source == null || source.getSourceType() == null) return false;
        int matches = 0;
        for (SourceConfig other : sources) {
            if (other == null || !source.getSourceType().equals(other.getSourceType())) continue;
            if (++matches > 1) return true;
        }
        return false;
    }

    /** True when the source has a user-supplied label. */
    public static boolean named(SourceConfig source) {
        String user = source == null ? null : source.getUserLabel();
        return user != null && !user.isEmpty();
    }
}
