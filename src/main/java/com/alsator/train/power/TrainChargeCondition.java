/*
 * Implements a train schedule wait condition that ends once the charge in the train's banks passes
 * a set percentage. On each lazy tick it asks TrainChargeProbe for a reading, records that reading
 * in TrainChargeLedger, and judges its percent through met. The operator and threshold live in the
 * condition's data tag under the keys "Operator" and "Percent", which the two configuration
 * widgets edit. The latest status text is kept in the per-train context tag, so the waiting status
 * shown to players refreshes only when its wording changes.
 */
package com.alsator.train.power;

import com.alsator.registry.ModBlocks;
import com.google.common.collect.ImmutableList;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.condition.LazyTickedScheduleCondition;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.List;

import net.createmod.catnip.data.Pair;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Holds a train at its stop until the charge in its Capacitor Banks is
 * {@code at most} (or {@code at least}) a percentage. Checked every 20 ticks.
 *
 * <p>A train with no banks aboard does not wait.
 */
public class TrainChargeCondition extends LazyTickedScheduleCondition {

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("create_stats", "train_charge");
    /**
     * Key in the context tag where status keeps the last status text, which getWaitingStatus reads
     * back.
     */
    private static final String STATUS = "create_stats_charge_status";

    public TrainChargeCondition() {
        super(20);
        // The default threshold is 90, stored as text because percent reads it with textData.
        data.putString("Percent", "90");
    }

    /** 0 = at least, 1 = at most; odd operator values mean at most. */
    public boolean atMost() {
        // Parity test: an operator of 3 gives at most and 2 gives at least.
        return intData("Operator") % 2 == 1;
    }

    public int percent() {
        try {
            // Trims and parses the text, then clamps it to 0..100, so "150" reads as 100 and "-5"
            // reads as 0.
            return Math.max(0, Math.min(100, Integer.parseInt(textData("Percent").trim())));
        } catch (NumberFormatException e) {
            // Text that cannot be parsed, such as "abc", is overwritten with "0" in the data, so
            // later calls and the editor both see 0.
            data.putString("Percent", "0");
            return 0;
        }
    }

    /** Whether the reading satisfies the threshold. */
    public static boolean met(boolean atMost, int percent, TrainChargeReading reading) {
        // Both bounds are inclusive. With a threshold of 90, a reading of exactly 90% satisfies
        // either operator.
        return atMost ? reading.percent() <= percent : reading.percent() >= percent;
    }

    @Override
    protected boolean lazyTickCompletion(Level level, Train train, CompoundTag context) {
        GlobalStation stop = train.getCurrentStation();
        TrainChargeReading reading =
                TrainChargeProbe.read(train, level.getGameTime(), stop == null ? "" : stop.name);
        // A null reading means no carriage had a loaded contraption, so the train keeps waiting
        // instead of acting on missing data.
        if (reading == null) {
            status(context, "Waiting for the train's carriages to load");
            return false;
        }
        // Every evaluation records the reading in the ledger.
        TrainChargeLedger ledger = TrainChargeLedger.get(level.getServer());
        if (ledger != null)
            ledger.record(train.id, reading);
        // This check comes after recording, so a bankless train still leaves an entry in the
        // ledger. Returning true lets it depart at once.
        if (!reading.hasStorage()) {
            status(context, "No Capacitor Banks aboard, not waiting");
            return true;
        }
        // For 450 of 1000 stored with "at least 90", this reads "Charge 45% of at least 90%".
        status(context, "Charge " + reading.percent() + "% of " + (atMost() ? "at most " : "at least ") + percent() + "%");
        return met(atMost(), percent(), reading);
    }

    private void status(CompoundTag context, String detail) {
        // Unchanged text returns early, so requestStatusToUpdate runs only when the wording
        // changes, not on every lazy tick.
        if (detail.equals(context.getString(STATUS)))
            return;
        context.putString(STATUS, detail);
        requestStatusToUpdate(context);
    }

    @Override
    public MutableComponent getWaitingStatus(Level level, Train train, CompoundTag context) {
        return context.contains(STATUS) ? Component.literal(context.getString(STATUS)) : Component.empty();
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(ModBlocks.CAPACITOR_BANK.asStack(),
                Component.literal((atMost() ? "\u2264 " : "\u2265 ") + percent() + "%"));
    }

    @Override
    public List<Component> getTitleAs(String type) {
        return ImmutableList.of(
                Component.translatable("create_stats.schedule.condition.train_charge"),
                Component.translatable(atMost()
                        ? "create_stats.schedule.condition.train_charge.at_most"
                        : "create_stats.schedule.condition.train_charge.at_least", percent())
                        .withStyle(ChatFormatting.DARK_AQUA));
    }

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
        // Selection index 0 is "at least" and 1 is "at most", which matches atMost's parity test.
        // The chosen index is saved under Operator.
        builder.addSelectionScrollInput(0, 60,
                (si, l) -> si.forOptions(ImmutableList.of(
                        Component.translatable("create_stats.schedule.condition.train_charge.op_at_least"),
                        Component.translatable("create_stats.schedule.condition.train_charge.op_at_most")))
                        .titled(Component.translatable("create_stats.schedule.condition.train_charge.operator")),
                "Operator");
        // The no-op callback leaves the typed text as it is. Parsing and clamping happen later in
        // percent().
        builder.addIntegerTextInput(65, 30, (e, l) -> {}, "Percent");
    }
}
