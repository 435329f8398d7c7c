/*
 * Renders coil rules, house states and statuses as translatable text, each key built from a fixed
 * prefix plus the value's key.
 */
package com.alsator.security;

import com.alsator.stormcoil.CoilRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CoilWords {

    private CoilWords() {
    }

    /**
     * Collects one phrase per active rule part. None gives the nothing phrase and one is returned
     * alone. Two or more join all but the last with commas and pass that head plus the last phrase
     * to the and template; hostile, strangers and members give head hostile-phrase,
     * strangers-phrase with members last.
     */
    public static MutableComponent rule(CoilRules.Rule rules) {
        List<MutableComponent> parts = new ArrayList<>(4);
        if (rules.hostile()) parts.add(Component.translatable("coil.create_stats.rule.hostile"));
        if (rules.transform()) parts.add(Component.translatable("coil.create_stats.rule.transform"));
        if (rules.strangers()) parts.add(Component.translatable("coil.create_stats.rule.strangers"));
        // Zero means no member rule; any other value is passed as the template argument.
        if (rules.membersBelow() != 0) {
            parts.add(Component.translatable("coil.create_stats.rule.members", rules.membersBelow()));
        }
        if (parts.isEmpty()) {
            return Component.translatable("coil.create_stats.rule.nothing");
        }
        if (parts.size() == 1) {
            return parts.get(0).copy();
        }
        MutableComponent head = parts.get(0).copy();
        for (int i = 1; i < parts.size() - 1; i++) {
            head.append(", ").append(parts.get(i));
        }
        return Component.translatable("coil.create_stats.rule.and", head, parts.get(parts.size() - 1));
    }

    public static MutableComponent state(CoilRules.HouseState state) {
        return Component.translatable("coil.create_stats.state." + state.key());
    }

    public static MutableComponent status(CoilStatus status) {
        return Component.translatable("coil.create_stats.status." + status.key());
    }
}
