/*
 * Builds the indented, colored lines of FE device goggle tooltips, and reads a signed per-tick
 * energy figure off a block entity. Every public builder goes through line, which puts the
 * four-space PAD before a copy of the text and gives that copy one ChatFormatting color. labeled
 * and plain are thin wrappers over line, producing "Label: N FE/t" and bare words. Numbers are
 * formatted with Locale.ROOT, so separators and decimals look the same on every client. No state
 * is shared, so callers just add the lines they get back in the order they want.
 */
package com.alsator.power;

import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.KineticDynamoBE;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Builders for the goggle tooltip lines of FE devices.
 *
 * <p>Every builder returns one display line including the tooltip's
 * 4-space indent, so composition is a plain {@code add(...)}.</p>
 */
public final class FeGoggle {
    /**
     * Indent placed before every line; the Component overload of title uses it directly instead of
     * going through line.
     */
    private static final String PAD = "    ";

    private FeGoggle() {
    }

    // ── Device identity ─────────────────────────────────────────────────

    /** The device's name at the head of the tooltip, in gray. */
    public static Component title(String name) {
        return line(Component.literal(name), ChatFormatting.GRAY);
    }

    public static Component title(Component name) {
        // Gives the same result as line(name, GRAY), and the style is set on a copy so the
        // caller's component keeps its own style.
        return Component.literal(PAD).append(name.copy().withStyle(ChatFormatting.GRAY));
    }

    // ── Flow lines ──────────────────────────────────────────────────────

    /**
     * Output: what is leaving the device. {@code perTick <= 0} reads as
     * idle.
     */
    public static Component output(int perTick) {
        // Zero and negative counts both fall to Idle, so a signed figure never prints as a
        // negative output.
        return perTick > 0 ? labeled("Output", perTick, ChatFormatting.GREEN)
                : plain("Idle", ChatFormatting.DARK_GRAY);
    }

    /**
     * Draw: energy being pulled in. Same idle convention as
     * {@link #output(int)}.
     */
    public static Component draw(int perTick) {
        return perTick > 0 ? labeled("Draw", perTick, ChatFormatting.GREEN)
                : plain("Idle", ChatFormatting.DARK_GRAY);
    }

    /**
     * Stored energy with its fill percentage, colored red below 20%,
     * yellow below 60% and green otherwise.
     */
    public static Component stored(int stored, int capacity) {
        // Float math keeps stored*100 from truncating, and a zero or negative capacity shows 0%
        // instead of dividing by zero; for example, 1,500 of 10,000 gives 15.0.
        float percent = capacity > 0 ? (stored * 100f) / capacity : 0f;
        // Each band excludes its upper bound, so 15% is red, exactly 20% is yellow and exactly 60%
        // is green.
        ChatFormatting color = percent < 20f ? ChatFormatting.RED
                : percent < 60f ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
        // %.0f rounds, so 19.6% prints as 20% but is still colored red from the unrounded value.
        return line(Component.literal(String.format(Locale.ROOT,
                "Stored: %,d / %,d FE (%.0f%%)", stored, capacity, percent)), color);
    }

    /**
     * Net charge direction: positive means charging, negative means
     * draining, zero means holding steady.
     */
    public static Component chargeFlow(int netPerTick) {
        if (netPerTick > 0) {
            return labeled("Charging", netPerTick, ChatFormatting.GREEN);
        }
        if (netPerTick < 0) {
            // Negated so the line shows a positive size and the label carries the direction; -250
            // reads "Draining: 250 FE/t".
            return labeled("Draining", -netPerTick, ChatFormatting.GOLD);
        }
        return plain("Holding steady", ChatFormatting.DARK_GRAY);
    }

    /** A static capacity figure. */
    public static Component capacity(int feCapacity) {
        return labeled("Capacity", feCapacity, ChatFormatting.AQUA);
    }

    /**
     * What a conductor is carrying this instant; it reads red once the
     * flow reaches the rate cap.
     *
     * @param lastFlow this tick's accepted FE; zero reads Idle
     * @param rate     the per-tick rate cap, or 0 for none
     */
    public static Component carrying(int lastFlow, int rate) {
        if (lastFlow <= 0) {
            return plain("Idle", ChatFormatting.DARK_GRAY);
        }
        // A rate of 0 means no cap, so such a conductor never turns red; with a rate of 1,000, any
        // flow of 1,000 or more is red.
        boolean saturated = rate > 0 && lastFlow >= rate;
        return labeled("Carrying", lastFlow,
                saturated ? ChatFormatting.RED : ChatFormatting.GREEN);
    }

    /**
     * Transfer with an attached block: positive feeds the block (green),
     * negative draws from it (aqua), zero is idle.
     */
    public static Component transfer(int netPerTick) {
        if (netPerTick > 0) {
            return labeled("Feeding block", netPerTick, ChatFormatting.GREEN);
        }
        if (netPerTick < 0) {
            // Negated like chargeFlow, so -80 reads "Drawing from block: 80 FE/t".
            return labeled("Drawing from block", -netPerTick, ChatFormatting.AQUA);
        }
        return plain("Idle", ChatFormatting.DARK_GRAY);
    }

    // ── State ───────────────────────────────────────────────────────────

    /**
     * A load block's powered state: off by override, no power at all,
     * or receiving power but starved.
     */
    public static Component loadState(boolean override, boolean grid, boolean starved) {
        // Checks run in priority order: an override shows Off even when the grid has power, and
        // Starved only shows when the grid is present.
        if (override) {
            return plain("Off", ChatFormatting.DARK_GRAY);
        }
        if (!grid) {
            return plain("No power", ChatFormatting.RED);
        }
        if (starved) {
            return plain("Starved", ChatFormatting.GOLD);
        }
        return plain("Powered", ChatFormatting.GREEN);
    }

    /**
     * Supply beside demand: how many FE per tick a block is being served
     * versus how many it asks for. Turns gold whenever the block is
     * getting less than it wants.
     */
    public static Component supplyDemand(int servedPerTick, int demandPerTick) {
        // Gold only on a strict shortfall; being served exactly the demand or more stays aqua.
        ChatFormatting color = servedPerTick < demandPerTick ? ChatFormatting.GOLD : ChatFormatting.AQUA;
        return line(Component.literal(String.format(Locale.ROOT,
                "Needs %,d, getting %,d FE/t", demandPerTick, servedPerTick)), color);
    }

    /**
     * Status words in fixed colors (green here, then gold, red and dark gray below), built the
     * same way as the state lines.
     */
    public static Component ok(String word) {
        return plain(word, ChatFormatting.GREEN);
    }

    public static Component warn(String word) {
        return plain(word, ChatFormatting.GOLD);
    }

    public static Component bad(String word) {
        return plain(word, ChatFormatting.RED);
    }

    /** A component shown as a red warning line. */
    public static Component bad(Component text) {
        return line(text, ChatFormatting.RED);
    }

    public static Component dim(String text) {
        return plain(text, ChatFormatting.DARK_GRAY);
    }

    /** A labeled FE amount — "Armature: 1,200 / 10,000 FE". */
    public static Component amount(String label, int current, int max) {
        // Unlike stored, this shows no percentage and stays aqua whatever the fill.
        return line(Component.literal(String.format(Locale.ROOT,
                "%s: %,d / %,d FE", label, current, max)), ChatFormatting.AQUA);
    }

    // ── Device introspection ────────────────────────────────────────────

    /**
     * Energy moved this tick at a device. A dynamo's outflow reads as a
     * negative figure, a capacitor bank reports its signed charge rate,
     * and loads and consumers report their non-negative draw. Devices
     * that meter nothing return 0 — guard with
     * {@link #readsDeviceFlow(BlockEntity)}.
     */
    public static int deviceFlowFePerTick(@Nullable BlockEntity be) {
        // The instanceof checks run in order, so a block matching several types is measured by the
        // first one that fits; a null block matches none and yields 0.
        if (be instanceof KineticDynamoBE d) {
            // Clamped, then negated, so dynamo outflow is always zero or negative: 400 becomes
            // -400 and a stray -5 becomes 0.
            return -Math.max(0, d.lastOutflowFePerTick());
        }
        if (be instanceof CapacitorBankBE b) {
            // Passed through unclamped, so the bank's sign survives.
            return b.chargeRatePerTick();
        }
        if (be instanceof FeRatedLoad f) {
            return Math.max(0, f.measuredDrawFePerTick());
        }
        if (be instanceof IFeConsumer c) {
            // Consumers expose their meter through feConsumer(), while loads report their draw
            // directly.
            return Math.max(0, c.feConsumer().measuredDrainFePerTick());
        }
        return 0;
    }

    /** True when {@link #deviceFlowFePerTick(BlockEntity)} measures the
     *  given block at all. */
    public static boolean readsDeviceFlow(@Nullable BlockEntity be) {
        // Lists the same four types as deviceFlowFePerTick, so a 0 from a metered block can be
        // told apart from a block that is not measured.
        return be instanceof KineticDynamoBE
                || be instanceof CapacitorBankBE
                || be instanceof FeRatedLoad
                || be instanceof IFeConsumer;
    }

    // ── Hints ───────────────────────────────────────────────────────────

    /** Hint that sneaking shows more detail. */
    public static Component more() {
        return plain("Sneak for more", ChatFormatting.DARK_GRAY);
    }

    // ── Formatting ──────────────────────────────────────────────────────

    /** Formats a tick count as M:SS at 20 ticks/second. */
    public static String time(int ticks) {
        // Negative counts clamp to 0:00, and integer division drops partial seconds: 1,250 ticks
        // is 62 s, shown as 1:02. Minutes are never wrapped into hours.
        int seconds = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Shared by every per-tick flow line, and the figure is printed as given, so callers pass
     * magnitudes.
     */
    private static Component labeled(String label, int perTick, ChatFormatting color) {
        return line(Component.literal(String.format(Locale.ROOT,
                "%s: %,d FE/t", label, perTick)), color);
    }

    private static Component plain(String text, ChatFormatting color) {
        return line(Component.literal(text), color);
    }

    private static Component line(Component text, ChatFormatting color) {
        // PAD stays unstyled; only the appended copy gets the color.
        return Component.literal(PAD).append(text.copy().withStyle(color));
    }
}
