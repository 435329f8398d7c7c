package com.alsator.manual.block;

import com.alsator.manual.figure.FigureSheet;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

/**
 * A block of authored content on a manual page. Text is referenced by translation key.
 */
public sealed interface ManualBlock {

    /** The entry's opening line. */
    record Hook(String key) implements ManualBlock {}

    /** A paragraph of body text. */
    record Prose(String key) implements ManualBlock {}

    /** A subheading within an entry. */
    record Heading(String key) implements ManualBlock {}

    /** A titled, numbered list of steps. */
    record Steps(String titleKey, List<String> keys) implements ManualBlock {
        public Steps {
            // Copied so the block cannot change once built; null keys are rejected.
            keys = List.copyOf(keys);
        }
    }

    /** A titled list of label/value rows. */
    record Spec(String titleKey, List<Row> rows) implements ManualBlock {
        public Spec {
            rows = List.copyOf(rows);
        }

        public record Row(String labelKey, String valueKey) {}
    }

    /** One row per control: the control, what it does, and the values it takes. */
    record Controls(String titleKey, List<Row> rows) implements ManualBlock {
        public Controls {
            rows = List.copyOf(rows);
        }

        public record Row(String controlKey, String effectKey, String valuesKey) {}
    }

    /** A highlighted note in one of four tones. */
    record Callout(Kind kind, String key) implements ManualBlock {
        public enum Kind { TIP, WARNING, GOTCHA, REQUIRES }
    }

    /** A symptom and its cause. */
    record Fault(String symptomKey, String causeKey) implements ManualBlock {}

    /**
     * Holds a FigureSheet as built, with no translation key of its own.
     */
    record Figure(FigureSheet sheet) implements ManualBlock {}

    /** A scene of real blocks rendered on the page. */
    record Scene(ManualSceneSpec spec) implements ManualBlock {}

    /** A link to the Ponder scene of an item. The target is a supplier so it is resolved lazily. */
    record PonderJump(Supplier<ItemStack> target,
        String labelKey) implements ManualBlock {}

    /** References to other entries by id. */
    record SeeAlso(List<String> entryIds) implements ManualBlock {
        public SeeAlso {
            // Arrays.asList from the builder is a view of the varargs array; copying here cuts
            // that tie.
            entryIds = List.copyOf(entryIds);
        }
    }

    /**
     * A block that carries no text of its own; its content is produced when the page
     * is shown.
     */
    record Generated(Kind kind) implements ManualBlock {
        /**
         * These kinds carry no keys, so their content must be filled in when the page is shown.
         */
        public enum Kind { TROUBLESHOOTING_INDEX, PLAYER_NOTES }
    }
}
