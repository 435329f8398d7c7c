package com.alsator.vccmk4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;
import com.alsator.surveyor.core.RouteSchedule;
import com.alsator.surveyor.core.ScheduleRun;
import com.alsator.surveyor.core.StopCondition;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Loader;

/**
 * The Mk IV route autopilot's schedule: a Create schedule card used on the console is read into a
 * road schedule and installed, with what a road vehicle cannot do dropped; an empty card replaces nothing.
 */
class Vcc4ScheduleImportTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void aScheduleCardUsedOnTheConsoleBecomesItsRouteSchedule() {
        BlockPos pos = new BlockPos(40, 70, 700);
        level.setBlockAndUpdate(pos, ModBlocks.VCC_MK4.get().defaultBlockState());
        Vcc4BE console = assertInstanceOf(Vcc4BE.class, level.getBlockEntity(pos));
        ServerPlayer driver = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Driver"),
                ClientInformation.createDefault());
        driver.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);

        assertEquals(ItemInteractionResult.CONSUME, use(pos, driver, card(new ListTag(), 0)));
        assertNull(console.route().schedule(), "an empty card replaces nothing");

        ListTag entries = new ListTag();
        entries.add(entry("create:destination", "Text", "Quarry*", condition("create:delay", 2, 5)));
        entries.add(entry("create:package_delivery", "Text", "", condition("create:unloaded", 0, 0)));
        use(pos, driver, card(entries, 1));
        ScheduleRun run = console.route().schedule();
        assertEquals(1, run.entry(), "it starts where the card's own pointer stood");
        List<RouteSchedule.Entry> read = run.schedule().entries();
        assertEquals(2, read.size());
        assertEquals(new RouteSchedule.TravelTo("Quarry*"), read.getFirst().instruction());
        assertEquals(List.of(List.of(new StopCondition.Wait(300))), read.getFirst().conditions(), "5 minutes");
        assertInstanceOf(RouteSchedule.Unsupported.class, read.get(1).instruction());
        assertTrue(read.get(1).conditions().isEmpty());
        assertEquals(2, read.get(1).declined().size(), "the dropped condition and the column it emptied are both reported");
        assertTrue(run.schedule().cyclic());

        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, use(pos, driver, new ItemStack(Items.PAPER)),
                "an item without a schedule opens the console instead");
    }

    private static ItemInteractionResult use(BlockPos pos, ServerPlayer player, ItemStack stack) {
        return level.getBlockState(pos).useItemOn(stack, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static ItemStack card(ListTag entries, int progress) {
        CompoundTag card = new CompoundTag();
        card.put("Entries", entries);
        card.putBoolean("Cyclic", true);
        card.putInt("Progress", progress);
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(AllDataComponents.TRAIN_SCHEDULE, card);
        return stack;
    }

    private static CompoundTag entry(String instruction, String key, String text, CompoundTag condition) {
        CompoundTag data = new CompoundTag();
        data.putString(key, text);
        CompoundTag in = new CompoundTag();
        in.putString("Id", instruction);
        in.put("Data", data);
        ListTag column = new ListTag();
        column.add(condition);
        ListTag columns = new ListTag();
        columns.add(column);
        CompoundTag entry = new CompoundTag();
        entry.put("Instruction", in);
        entry.put("Conditions", columns);
        return entry;
    }

    private static CompoundTag condition(String id, int unit, int value) {
        CompoundTag data = new CompoundTag();
        data.putInt("TimeUnit", unit);
        data.putInt("Value", value);
        CompoundTag condition = new CompoundTag();
        condition.putString("Id", id);
        condition.put("Data", data);
        return condition;
    }
}
