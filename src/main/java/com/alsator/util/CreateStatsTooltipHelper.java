/*
 * Builds block tooltips from one base translation key, adding suffixes such as ".tooltip",
 * ".tooltip.placement", ".tooltip.usage" and ".tooltip.shift". Each call checks whether Shift or
 * Alt is held at that moment and picks which lines to add. The optional detail lines are added
 * only when the current language has the key. The other helpers return styled components that
 * callers add themselves, such as hold-key hints, notes and spec lines.
 */
package com.alsator.util;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class CreateStatsTooltipHelper {
    private static final String HOLD_SHIFT_KEY = "create_stats.tooltip.hold_shift";
    private static final String HOLD_SHIFT_ALT_KEY = "create_stats.tooltip.hold_shift_alt";

    private CreateStatsTooltipHelper() {
    }

    public static void addBlockTooltip(List<Component> tooltip, String key) {
        addBlockTooltip(tooltip, key, List.of());
    }

    public static void addBlockTooltip(List<Component> tooltip, String key, List<Component> info) {
        addBlockTooltip(tooltip, key, info, List.of());
    }

    /**
     * The summary line and caller info always come first. With Shift held, the placement, usage,
     * caller extras and shift lines follow in that order. Without Shift, a single hold-shift hint
     * ends the tooltip. For example, key "block.x" with Shift held reads "block.x.tooltip", then
     * "block.x.tooltip.placement" if it is translated, and so on.
     */
    public static void addBlockTooltip(List<Component> tooltip, String key, List<Component> info, List<Component> extraShiftInfo) {
        tooltip.add(Component.translatable(key + ".tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.addAll(info);
        if (Screen.hasShiftDown()) {
            detail(tooltip, key + ".tooltip.placement", ChatFormatting.GRAY);
            detail(tooltip, key + ".tooltip.usage", ChatFormatting.DARK_GRAY);
            tooltip.addAll(extraShiftInfo);
            detail(tooltip, key + ".tooltip.shift", ChatFormatting.DARK_GRAY);
        } else {
            tooltip.add(holdShift());
        }
    }

    /**
     * Alt is checked before Shift, so holding both shows the Alt view. The supplier is only called
     * in that branch, so the Alt lines are built lazily. The Shift branch hands off to the
     * four-argument overload, which checks Shift again and adds the shift details.
     */
    public static void addBlockTooltip(List<Component> tooltip, String key, List<Component> info, List<Component> extraShiftInfo, Supplier<List<Component>> altInfoSupplier) {
        if (Screen.hasAltDown()) {
            tooltip.add(Component.translatable(key + ".tooltip").withStyle(ChatFormatting.GRAY));
            tooltip.addAll(info);
            tooltip.addAll(altInfoSupplier.get());
            return;
        }
        if (Screen.hasShiftDown()) {
            addBlockTooltip(tooltip, key, info, extraShiftInfo);
            return;
        }
        tooltip.add(Component.translatable(key + ".tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.addAll(info);
        // With neither key held, the hint names both modifiers, unlike the plain variant, which
        // only mentions Shift.
        tooltip.add(holdShiftOrAlt());
    }

    public static Component holdShiftOrAlt() {
        return Component.translatable(HOLD_SHIFT_ALT_KEY).withStyle(ChatFormatting.DARK_GRAY);
    }

    public static Component note(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * Unlike the generic tooltip, the usage line is always shown and is added without the language
     * check that detail applies. Only placement and shift lines wait for Shift.
     */
    public static void addStageLightTooltip(List<Component> tooltip, String key) {
        tooltip.add(Component.translatable(key + ".tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(key + ".tooltip.usage").withStyle(ChatFormatting.GRAY));
        if (Screen.hasShiftDown()) {
            detail(tooltip, key + ".tooltip.placement", ChatFormatting.GRAY);
            detail(tooltip, key + ".tooltip.shift", ChatFormatting.GRAY);
        } else {
            tooltip.add(holdShift());
        }
    }

    public static Component holdShift() {
        return Component.translatable(HOLD_SHIFT_KEY).withStyle(ChatFormatting.DARK_GRAY);
    }

    public static Component spec(String text) {
        return Component.literal(text).withStyle(ChatFormatting.DARK_AQUA);
    }

    public static Component spec(String key, Object... args) {
        return Component.translatable(key, args).withStyle(ChatFormatting.DARK_AQUA);
    }

    /**
     * A detail key with no translation in the active language is skipped entirely, so blocks that
     * do not define that suffix just lose the line.
     */
    private static void detail(List<Component> tooltip, String key, ChatFormatting color) {
        if (Language.getInstance().has(key)) {
            tooltip.add(Component.translatable(key).withStyle(color));
        }
    }
}
