package com.alsator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.block.StageLightBlock;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModFluids;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModMenuTypes;
import com.mojang.authlib.GameProfile;
import com.tterrag.registrate.util.entry.RegistryEntry;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The mod started as a dedicated server: its registrations, its entries, and its blocks placed and ticked. */
class StartServerTest {
    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void everyRegistrationAndSetupListenerRuns() {
        assertTrue(report.failures.isEmpty(), () -> "listeners that threw: " + report.failures);
        for (String registry : List.of("minecraft:block", "minecraft:item", "minecraft:block_entity_type", "minecraft:menu")) {
            assertTrue(report.ids(registry).stream().anyMatch(id -> id.startsWith("create_stats:")), registry);
        }
        assertTrue(report.payloads.stream().anyMatch(p -> p.startsWith("create_stats:")), "payloads");
        assertTrue(report.capabilities.stream().anyMatch(c -> c.contains("create_stats:")), "capabilities");
        for (String command : List.of("/vcc4", "/pathways")) {
            assertTrue(report.commands.stream().anyMatch(c -> c.startsWith(command + " ")), () -> command + " in " + report.commands);
        }
        assertEquals(5, report.ticks);
    }

    @Test
    void everyEntryAnswersItsObject() throws IllegalAccessException {
        List<String> bad = new ArrayList<>();
        int seen = 0;
        for (Class<?> owner : List.of(ModBlocks.class, ModItems.class, ModBlockEntities.class, ModFluids.class, ModMenuTypes.class)) {
            for (Field field : owner.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object entry = field.get(null);
                ResourceKey<?> key;
                Object value;
                if (entry instanceof RegistryEntry<?, ?> registrate) {
                    key = registrate.getKey();
                    value = registrate.get();
                } else if (entry instanceof DeferredHolder<?, ?> holder) {
                    key = holder.getKey();
                    value = holder.get();
                } else {
                    continue;
                }
                seen++;
                // Answered, and registered under create_stats in the registry the loader filled.
                if (value == null || !key.location().getNamespace().equals("create_stats")
                        || !report.ids(key.registry().toString()).contains(key.location().toString())) {
                    bad.add(owner.getSimpleName() + "." + field.getName() + " " + key + " -> " + value);
                }
            }
        }
        assertTrue(seen > 300, "entries seen: " + seen);
        assertTrue(bad.isEmpty(), () -> "entries without an object: " + bad);
    }

    @Test
    void everyBlockGetsItsBlockEntityWhichTicks() {
        ServerLevel level = report.level;
        List<String> bad = new ArrayList<>();
        int x = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!(block instanceof EntityBlock entityBlock) || !id.getNamespace().equals("create_stats")) {
                continue;
            }
            BlockPos pos = new BlockPos(x += 8, 64, 0);
            // A block whose block entity sits on one state only (a garage door's controller hood) is placed in that state.
            BlockState state = block.getStateDefinition().getPossibleStates().stream()
                    .filter(s -> entityBlock.newBlockEntity(pos, s) != null).findFirst().orElse(block.defaultBlockState());
            try {
                level.setBlock(pos, state, Block.UPDATE_ALL);
                BlockEntity be = level.getBlockEntity(pos);
                if (be == null || !be.getType().isValid(state)) {
                    bad.add(id + ": block entity " + be);
                    continue;
                }
                if (hasTick(be.getClass()) && entityBlock.getTicker(level, state, be.getType()) == null) {
                    bad.add(id + ": no server ticker for " + be.getClass().getSimpleName());
                }
                for (int i = 0; i < 3; i++) {
                    report.server.tickServer(() -> true);
                }
                level.removeBlock(pos, false);
            } catch (RuntimeException | LinkageError error) {
                bad.add(id + ": " + error + " at " + (error.getStackTrace().length > 0 ? error.getStackTrace()[0] : "-"));
                level.removeBlockEntity(pos);
            }
        }
        assertTrue(x / 8 > 150, "blocks with a block entity: " + x / 8);
        assertTrue(bad.isEmpty(), () -> bad.size() + " blocks failed:\n" + String.join("\n", bad));
    }

    @Test
    void usingABlockDoesWhatItsBlockEntityHookDoes() {
        ServerLevel level = report.level;
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "tester"));
        player.setShiftKeyDown(true);
        BlockPos light = new BlockPos(0, 64, 100), bank = new BlockPos(8, 64, 100), vacuum = new BlockPos(16, 64, 100);
        try {
            useThree(level, player, light, bank, vacuum);
        } finally {
            // Nothing placed here stays to tick in another test.
            for (BlockPos pos : List.of(light, bank, vacuum)) {
                level.removeBlockEntity(pos);
                level.removeBlock(pos, false);
            }
        }
    }

    private static void useThree(ServerLevel level, FakePlayer player, BlockPos light, BlockPos bank, BlockPos vacuum) {
        // Sneak-using a stage light switches it on and off through its block entity.
        level.setBlock(light, ModBlocks.STAGE_LIGHT.get().defaultBlockState(), Block.UPDATE_ALL);
        boolean wasLit = level.getBlockState(light).getValue(StageLightBlock.LIT);
        level.getBlockState(light).useItemOn(ItemStack.EMPTY, level, player, InteractionHand.MAIN_HAND, hit(light));
        assertEquals(!wasLit, level.getBlockState(light).getValue(StageLightBlock.LIT));
        assertEquals(!wasLit, ((StageLightBE) level.getBlockEntity(light)).isLit());

        // Using a capacitor bank steps its reserve rank up, sneaking steps it back.
        level.setBlock(bank, ModBlocks.CAPACITOR_BANK.get().defaultBlockState(), Block.UPDATE_ALL);
        CapacitorBankBE bankBe = (CapacitorBankBE) level.getBlockEntity(bank);
        int rank = bankBe.groupReserveRank();
        player.setShiftKeyDown(false);
        level.getBlockState(bank).useItemOn(ItemStack.EMPTY, level, player, InteractionHand.MAIN_HAND, hit(bank));
        assertEquals(rank % 9 + 1, bankBe.groupReserveRank());
        player.setShiftKeyDown(true);
        level.getBlockState(bank).useItemOn(ItemStack.EMPTY, level, player, InteractionHand.MAIN_HAND, hit(bank));
        assertEquals(rank, bankBe.groupReserveRank());

        // Using a vacuum collector presses its button.
        level.setBlock(vacuum, ModBlocks.VACUUM_COLLECTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        VacuumCollectorBE collector = (VacuumCollectorBE) level.getBlockEntity(vacuum);
        boolean on = collector.switchedOn();
        level.getBlockState(vacuum).useWithoutItem(level, player, hit(vacuum));
        assertEquals(!on, collector.switchedOn());
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private static boolean hasTick(Class<?> type) {
        for (Class<?> c = type; c != null && c != BlockEntity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals("tick") || method.getName().equals("serverTick")) {
                    return true;
                }
            }
        }
        return false;
    }
}
