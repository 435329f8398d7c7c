/*
 * Turns a Create schedule card's tag into a RouteSchedule plus the card's progress pointer. read
 * walks the card's entries, sends each instruction through instruction and each condition through
 * condition, and collects, entry by entry, the reasons for whatever was not carried over. That
 * reasons list is the only thing the helpers share, and it is passed in to them; nothing is kept
 * between calls. seconds and threshold clamp raw numbers into fixed ranges. filterItem,
 * bucketFluid and itemId turn stored stacks into registry id strings, using "" for an empty slot
 * and null for a Create filter.
 */
package com.alsator.vccmk4.route;

import com.alsator.surveyor.core.RouteSchedule;
import com.alsator.surveyor.core.StopCondition;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.filter.FilterItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

/**
 * Reads a Create train schedule card into a {@link RouteSchedule}.
 *
 * <p>The card is read as its raw tag. Whatever a road vehicle cannot carry out
 * is dropped with a warning on its entry; a column left with nothing to wait
 * for is dropped as well and warned about once.
 */
public final class CreateScheduleImport {

    /**
     * Only static helpers, so no instance is ever made.
     */
    private CreateScheduleImport() {}

    /**
     * @param schedule what can be reproduced
     * @param progress the card's own entry pointer
     */
    public record Read(RouteSchedule schedule, int progress) {}

    /**
     * Nothing comes back when the stack carries no card.
     */
    @Nullable
    public static Read read(ItemStack stack, HolderLookup.Provider provider) {
        // An empty stack, or one without the schedule component, gives null before any tag is
        // read; a component that is present but holds null also gives null.
        if (stack.isEmpty() || !stack.has(AllDataComponents.TRAIN_SCHEDULE)) return null;
        CompoundTag card = stack.get(AllDataComponents.TRAIN_SCHEDULE);
        return card == null ? null : read(card, provider);
    }

    /**
     * Missing keys read as defaults: no Entries gives an empty schedule, no Cyclic gives a
     * non-cyclic one, and no Progress gives 0.
     */
    static Read read(CompoundTag card, HolderLookup.Provider provider) {
        List<RouteSchedule.Entry> entries = new ArrayList<>();
        ListTag listTag = card.getList("Entries", Tag.TAG_COMPOUND);
        // The loop stops once 32 entries are kept, so a card with 40 entries gives only its first
        // 32. Every entry read is kept, even one whose instruction came back Unsupported.
        for (int i = 0; i < listTag.size() && entries.size() < 32; i++) {
            CompoundTag entryTag = listTag.getCompound(i);
            RouteSchedule.Instruction instruction = instruction(entryTag.getCompound("Instruction"));

            // Holds this entry's reasons from both the conditions and the column check below, and
            // it travels with the entry.
            List<String> dropped = new ArrayList<>();
            List<List<StopCondition>> columns = new ArrayList<>();
            // Each column is a list of conditions.
            for (Tag column : entryTag.getList("Conditions", Tag.TAG_LIST)) {
                // Anything in the list that is not itself a list is skipped without a warning.
                if (!(column instanceof ListTag columnTag)) continue;
                List<StopCondition> kept = new ArrayList<>();
                for (int c = 0; c < columnTag.size(); c++) {
                    StopCondition condition = condition(columnTag.getCompound(c), provider, dropped);
                    if (condition != null) kept.add(condition);
                }
                // A column that was already empty in the tag is dropped without a reason. Only a
                // column emptied by dropped conditions is reported.
                if (!kept.isEmpty()) columns.add(kept);
                else if (!columnTag.isEmpty()) dropped.add("a column with nothing left to wait for");
            }
            entries.add(new RouteSchedule.Entry(instruction, columns, dropped));
        }
        // Progress is returned exactly as stored on the card.
        return new Read(new RouteSchedule(entries, card.getBoolean("Cyclic")), card.getInt("Progress"));
    }

    private static RouteSchedule.Instruction instruction(CompoundTag tag) {
        // A missing Id reads as empty and falls to the default case.
        String id = tag.getString("Id");
        CompoundTag data = tag.getCompound("Data");
        return switch (id) {
            case "create:destination" -> new RouteSchedule.TravelTo(data.getString("Text"));
            case "create:rename" -> new RouteSchedule.Rename(data.getString("Text"));
            // A throttle without a Value reads as 100, not as the tag default of 0.
            case "create:throttle" -> new RouteSchedule.Throttle(data.contains("Value") ? data.getInt("Value") : 100);
            // Both package instructions become Unsupported with one shared reason, and each keeps
            // its own id.
            case "create:package_retrieval", "create:package_delivery" ->
                    new RouteSchedule.Unsupported(id, "a road stop has no postbox for packages");
            default -> new RouteSchedule.Unsupported(id, "not an instruction a road vehicle knows");
        };
    }

    /**
     * A condition worth carrying, or {@code null} with the reason recorded.
     */
    @Nullable
    private static StopCondition condition(CompoundTag tag, HolderLookup.Provider provider,
            List<String> dropped) {
        String id = tag.getString("Id");
        CompoundTag data = tag.getCompound("Data");
        return switch (id) {
            // Wait and Idle both take whole seconds from seconds. Idle is raised to at least 1, so
            // a stored idle of 0 becomes 1 second.
            case "create:delay" -> new StopCondition.Wait(seconds(data));

            case "create:idle" -> new StopCondition.Idle(Math.max(1, seconds(data)));

            // Hour, Minute and Rotation are passed on as stored, with no range check.
            case "create:time_of_day" -> new StopCondition.TimeOfDay(
                    data.getInt("Hour"), data.getInt("Minute"), data.getInt("Rotation"));

            // An empty slot gives an id of "" and still makes an Items condition; only a filter in
            // the slot drops it.
            case "create:item_threshold" -> {
                String item = filterItem(data.getCompound("Item"), provider);
                // A Create filter names no one item to wait for.
                if (item == null) {
                    dropped.add("items matching a Create filter: put the item itself in the slot");
                    yield null;
                }
                // Operator is mapped by its ordinal, and the measure flag is true only for a
                // stored Measure of exactly 1.
                yield new StopCondition.Items(
                        StopCondition.Op.byOrdinal(data.getInt("Operator")),
                        threshold(data), data.getInt("Measure") == 1, item);
            }

            case "create:fluid_threshold" -> {
                String fluid = bucketFluid(data.getCompound("Bucket"), provider);
                // Same as items: a Create filter names no one fluid.
                if (fluid == null) {
                    dropped.add("fluid matching a Create filter: put a filled bucket in the slot");
                    yield null;
                }
                yield new StopCondition.Fluid(
                        StopCondition.Op.byOrdinal(data.getInt("Operator")),
                        threshold(data), fluid);
            }

            case "create:redstone_link" -> {
                // The frequency comes from the first two stored stacks. A missing stack becomes
                // "", so an empty list gives two empty ids. The last argument is true for any
                // Inverted value other than 1, including an absent one.
                ListTag frequency = data.getList("Frequency", Tag.TAG_COMPOUND);
                yield new StopCondition.Link(
                        frequency.size() > 0 ? itemId(frequency.getCompound(0), provider) : "",
                        frequency.size() > 1 ? itemId(frequency.getCompound(1), provider) : "",
                        data.getInt("Inverted") != 1);
            }

            // Exact counts as set for any nonzero value.
            case "create:player_count" -> new StopCondition.Players(
                    data.getInt("Count"), data.getInt("Exact") != 0);

            case "create:powered" -> new StopCondition.Powered();

            case "create:unloaded" -> {
                dropped.add("chunk unloaded: a vehicle on a route keeps its own chunks loaded");
                yield null;
            }
            default -> {
                // The reason carries the raw id, so an unknown id such as "mod:wait" records
                // "mod:wait: not a condition a road vehicle knows".
                dropped.add(id + ": not a condition a road vehicle knows");
                yield null;
            }
        };
    }

    /**
     * A delay in whole seconds, rounded up and capped at an hour, from a value
     * and the unit it is held in.
     */
    static int seconds(CompoundTag data) {
        int value = data.getInt("Value");
        // perUnit is the number of ticks in one stored unit, with 20 ticks to a second.
        int perUnit = switch (data.getInt("TimeUnit")) {
            case 0 -> 1;      // Create's "Ticks"
            case 2 -> 60 * 20; // minutes
            default -> 20;    // Create's "Seconds", and any unknown unit
        };
        // Adding 19 before dividing by 20 rounds up to whole seconds. For example, 30 ticks gives
        // (30 + 19) / 20 = 2, 3 seconds gives (60 + 19) / 20 = 3, and 5 minutes gives (6000 + 19)
        // / 20 = 300. The result is then clamped to 0..3600.
        return Math.max(0, Math.min(3600, (value * perUnit + 19) / 20));
    }

    /**
     * Create keeps the threshold as a string; anything that is not a number
     * reads as zero.
     */
    private static int threshold(CompoundTag data) {
        try {
            // Surrounding spaces are trimmed first, so " 12 " reads as 12. The result is clamped
            // to 0..1,000,000, so "-5" reads as 0.
            return Math.max(0, Math.min(1_000_000, Integer.parseInt(data.getString("Threshold").trim())));
        } catch (NumberFormatException thrown) {
            // Empty strings, decimals and numbers beyond int range all throw here, and each reads
            // as 0.
            return 0;
        }
    }

    /**
     * The item in the slot, as a registry id: {@code ""} when the slot is
     * empty, {@code null} when it holds a Create filter.
     */
    @Nullable
    private static String filterItem(CompoundTag filter, HolderLookup.Provider provider) {
        // An empty tag parses to an empty stack, which reads as "".
        ItemStack stack = ItemStack.parseOptional(provider, filter);
        if (stack.isEmpty()) return "";
        // Any item other than a filter gives its registry id; a stack of iron ingots, for example,
        // gives minecraft:iron_ingot.
        return stack.getItem() instanceof FilterItem ? null : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * The fluid a filled bucket carries, as a registry id: {@code ""} when the
     * stack carries none, {@code null} when it is a Create filter.
     */
    @Nullable
    private static String bucketFluid(CompoundTag filter, HolderLookup.Provider provider) {
        ItemStack stack = ItemStack.parseOptional(provider, filter);
        if (stack.isEmpty()) return "";
        if (stack.getItem() instanceof FilterItem) return null;
        // Only a BucketItem holding a fluid gives an id; a water bucket, for example, gives
        // minecraft:water. Any item that is not a bucket also gives "".
        return stack.getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY
                ? BuiltInRegistries.FLUID.getKey(bucket.content).toString()
                // An empty bucket is as empty as no stack at all.
                : "";
    }

    private static String itemId(CompoundTag stackTag, HolderLookup.Provider provider) {
        // Used for the link frequency slots. Unlike filterItem, a filter item here gives its own
        // id rather than null.
        ItemStack stack = ItemStack.parseOptional(provider, stackTag);
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }
}
