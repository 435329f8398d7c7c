// Stands in for Brigadier's com.mojang.brigadier.suggestion.Suggestion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
