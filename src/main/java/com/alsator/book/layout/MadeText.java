/*
 * Turns a Recipes.Recipe into translated phrases and lists the translation keys those phrases draw
 * on. The static key builders derive keys from namespaced ids, and keys collects what a recipe's
 * line can need. The Words record composes the phrases through a caller-supplied translator and
 * item-name lookup: makes names the main result, machine names the machine, and from describes the
 * inputs, any sequence of steps, alternative results and the intermediate item. Counts and chances
 * are formatted through Num.of.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Num;
import com.alsator.book.content.Recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A recipe described in words — what it makes, on which machine and from what — together with the
 * translation keys those words use.
 */
public final class MadeText {
    /** Prefix of the translation keys used here. */
    private static final String P = "create_stats.book.made.";

    private MadeText() {}

    /** The machine's name key, from its type id ({@code "mod:kind"} → {@code "create_stats.book.made.machine.kind"}). */
    public static String machineKey(String type) {
        // Everything after the first colon is kept, so "a:press" gives
        // "create_stats.book.made.machine.press". An id without a colon gets index -1 + 1 = 0, so
        // the whole id is used.
        return P + "machine." + type.substring(type.indexOf(':') + 1);
    }

    /** A fluid's name key from its fluid id. */
    public static String fluidKey(String fluid) {
        // Every colon becomes a dot, so "a:water" gives "fluid_type.a.water"; this key does not
        // use the P prefix.
        return "fluid_type." + fluid.replace(':', '.');
    }

    /** The name key of a sequenced recipe's step. */
    public static String stepKey(String kind) {
        // Keeps the part after the first colon, the same way as machineKey.
        return P + "step." + kind.substring(kind.indexOf(':') + 1);
    }

    /** Every translation key a recipe's line can use. */
    public static List<String> keys(Recipes.Recipe recipe) {
        // Starts with keys every line may use and appends more for each feature. The list is a
        // mutable copy so the later adds work, and it can hold duplicates: two fluid inputs each
        // add the fluid key.
        List<String> keys = new ArrayList<>(List.of(machineKey(recipe.type()), P + "amount", P + "from"));
        for (Recipes.Stack input : recipe.inputs()) {
            if (input.fluid()) {
                keys.add(P + "fluid");
                keys.add(fluidKey(input.id()));
            }
        }
        if (recipe.sequenced()) {
            // Chosen as in Words.from: more than one loop uses the looped form.
            keys.add(recipe.loops() > 1 ? P + "sequence_loops" : P + "sequence");
            keys.add(P + "between");
            for (Recipes.Step step : recipe.steps()) {
                keys.add(stepKey(step.type()));
                if (step.adds() != null && step.adds().fluid()) {
                    keys.add(P + "fluid");
                    keys.add(fluidKey(step.adds().id()));
                }
            }
        }
        // Only the main result's chance is checked here.
        if (recipe.made().chance() < 100) {
            keys.add(P + "chance");
        }
        if (recipe.results().size() > 1) {
            keys.add(P + "otherwise");
            keys.add(P + "or");
            keys.add(P + "chance");
        }
        return keys;
    }

    /** Composes recipe sentences from a translator and an item-name lookup. */
    public record Words(
            BiFunction<String, Object[], String> t,
            Function<String, String> itemName) {

        /**
         * Passes the varargs on as the array the translator takes.
         */
        String t(String key, Object... args) {
            return t.apply(key, args);
        }

        String amount(Recipes.Stack stack) {
            if (stack.fluid()) {
                // A fluid is shown as its amount in mb with the translated fluid name; items go
                // through count instead.
                return t("create_stats.book.made.fluid", Num.of(stack.mb()), t(fluidKey(stack.id())));
            }
            return count(stack.count(), itemName.apply(stack.id()));
        }

        /** A counted name, bare when the count is one. */
        String count(int n, String name) {
            // Example: 1 and "Gear" give "Gear", while 3 gives the amount key filled with the
            // formatted 3 and the name.
            return n == 1 ? name : t("create_stats.book.made.amount", Num.of(n), name);
        }

        public String makes(Recipes.Recipe recipe) {
            Recipes.Result made = recipe.made();
            String name = count(made.count(), itemName.apply(made.id()));
            // A main result with a chance below 100 is wrapped in the chance phrase with its
            // formatted percentage.
            return made.chance() < 100 ? t("create_stats.book.made.chance", name, percent(made.chance())) : name;
        }

        /** The machine that makes it, named from the recipe's type. */
        public String machine(Recipes.Recipe recipe) {
            return t(machineKey(recipe.type()));
        }

        public String from(Recipes.Recipe recipe) {
            // Inputs are joined with a comma and a space, in recipe order.
            List<String> ins = new ArrayList<>();
            for (Recipes.Stack input : recipe.inputs()) {
                ins.add(amount(input));
            }
            String inputs = String.join(", ", ins);
            StringBuilder out = new StringBuilder();
            if (recipe.sequenced()) {
                List<String> steps = new ArrayList<>();
                for (Recipes.Step step : recipe.steps()) {
                    // A step that adds nothing is translated bare; a step that adds a stack gets
                    // that stack's amount as its argument.
                    steps.add(step.adds() == null
                            ? t(stepKey(step.type()))
                            : t(stepKey(step.type()), amount(step.adds())));
                }
                String route = String.join(", ", steps);
                out.append(recipe.loops() > 1
                        ? t("create_stats.book.made.sequence_loops", inputs, Num.of(recipe.loops()), route)
                        : t("create_stats.book.made.sequence", inputs, route));
            } else {
                out.append(t("create_stats.book.made.from", inputs));
            }
            if (recipe.results().size() > 1) {
                List<String> rolls = new ArrayList<>();
                // The first result is the one makes names. Every later result is phrased with its
                // own chance, and the results are joined by the translated or word into a single
                // otherwise clause.
                for (Recipes.Result alt : recipe.results().subList(1, recipe.results().size())) {
                    rolls.add(t("create_stats.book.made.chance", count(alt.count(), itemName.apply(alt.id())), percent(alt.chance())));
                }
                out.append(' ').append(t("create_stats.book.made.otherwise", String.join(t("create_stats.book.made.or"), rolls)));
            }
            // Each extra clause is appended after a single space.
            if (recipe.transitional() != null) {
                // the intermediate item a sequence passes through
                out.append(' ').append(t("create_stats.book.made.between", itemName.apply(recipe.transitional())));
            }
            return out.toString();
        }
    }

    /** A chance as a formatted number. */
    static String percent(double chance) {
        // No scaling is applied, so the value is printed as stored.
        return Num.of(chance);
    }
}
