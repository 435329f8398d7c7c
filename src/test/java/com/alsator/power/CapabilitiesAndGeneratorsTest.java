package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.BiofuelBurnerBlock;
import com.alsator.block.BulkWasherBlock;
import com.alsator.blockentity.BiofuelBurnerBE;
import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import standin.Loader;

/**
 * The mod's energy, item and fluid capabilities, fetched through the level's capability lookup as a
 * neighbouring mod would, and generators: the kinetic dynamo and the biofuel burner making FE.
 */
class CapabilitiesAndGeneratorsTest {
    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    /** A capacitor bank takes FE in and gives it back through its energy capability; the bulk washer's tank takes water by its back only. */
    @Test
    void capabilitiesOfTheBankAndTheWasherStoreWhatIsInsertedAndRespectTheirFaces() {
        BlockPos bankPos = new BlockPos(40, 64, 40);
        level.setBlock(bankPos, ModBlocks.CAPACITOR_BANK.get().defaultBlockState(), Block.UPDATE_ALL);
        IEnergyStorage bank = level.getCapability(Capabilities.EnergyStorage.BLOCK, bankPos, Direction.WEST);
        assertNotNull(bank, "no energy capability on the capacitor bank");
        int in = bank.receiveEnergy(500, false);
        assertEquals(500, in);
        assertEquals(500, bank.getEnergyStored());
        assertEquals(0, bank.receiveEnergy(500, true) - 500, "a simulated insert must not be stored");
        assertEquals(500, bank.getEnergyStored());
        assertEquals(200, level.getCapability(Capabilities.EnergyStorage.BLOCK, bankPos, Direction.UP).extractEnergy(200, false));
        assertEquals(300, bank.getEnergyStored());

        BlockPos washerPos = new BlockPos(44, 64, 40);
        level.setBlock(washerPos, ModBlocks.BULK_WASHER.get().defaultBlockState().setValue(BulkWasherBlock.FACING, Direction.NORTH),
                Block.UPDATE_ALL);
        assertNull(level.getCapability(Capabilities.FluidHandler.BLOCK, washerPos, Direction.NORTH), "the front must expose no tank");
        IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, washerPos, Direction.SOUTH);
        assertNotNull(tank, "no tank on the washer's back");
        assertEquals(0, tank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(1000, tank.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(1000, level.getCapability(Capabilities.FluidHandler.BLOCK, washerPos, Direction.UP).getFluidInTank(0).getAmount());
    }

    /** A turning dynamo makes rpm x FE-per-rpm each tick into its buffer, which a neighbour draws through the capability; standing still it makes none. */
    @Test
    void aTurningDynamoFillsItsBufferAndAStillOneDoesNot() {
        BlockPos pos = new BlockPos(40, 64, 50);
        level.setBlock(pos, ModBlocks.KINETIC_DYNAMO.get().defaultBlockState(), Block.UPDATE_ALL);
        KineticDynamoBE dynamo = (KineticDynamoBE) level.getBlockEntity(pos);
        ticks(2);
        assertEquals(0, dynamo.lastGeneratedFePerTick());

        dynamo.setSpeed(-64);
        int perTick = (int) Math.floor(64 * dynamo.tier().fePerRpm());
        assertTrue(perTick > 0);
        assertEquals(perTick, dynamo.potentialFePerTick());
        ticks(3);
        assertEquals(perTick, dynamo.lastGeneratedFePerTick());
        IEnergyStorage out = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.EAST);
        int stored = out.getEnergyStored();
        assertEquals(3 * perTick, stored);
        assertEquals(perTick, out.extractEnergy(perTick, false));
        assertEquals(stored - perTick, out.getEnergyStored());
    }

    /** Fuel goes in through the burner's item capability; it burns one item at a time into FE, which leaves by the back but never the front. */
    @Test
    void theBiofuelBurnerBurnsTaggedFuelIntoFeThatLeavesByTheBack() {
        // The item tags the mod's data gives planks, bound as the host does on a data load.
        BuiltInRegistries.ITEM.bindTags(Map.of(
                BiofuelFuel.BIOFUEL, List.of(BuiltInRegistries.ITEM.wrapAsHolder(Items.OAK_PLANKS)),
                BiofuelFuel.bandTag(BiofuelGrade.PLANK), List.of(BuiltInRegistries.ITEM.wrapAsHolder(Items.OAK_PLANKS))));
        BlockPos pos = new BlockPos(40, 64, 60);
        level.setBlock(pos, ModBlocks.BIOFUEL_BURNER.get().defaultBlockState().setValue(BiofuelBurnerBlock.FACING, Direction.NORTH),
                Block.UPDATE_ALL);
        BiofuelBurnerBE burner = (BiofuelBurnerBE) level.getBlockEntity(pos);
        IItemHandler hopper = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        assertEquals(1, hopper.insertItem(0, new ItemStack(Items.STONE, 1), false).getCount(), "stone is no biofuel");
        assertTrue(hopper.insertItem(0, new ItemStack(Items.OAK_PLANKS, 2), false).isEmpty());
        assertEquals(2, burner.fuelStack().getCount());

        ticks(1);
        assertTrue(burner.isBurning());
        assertTrue(level.getBlockState(pos).getValue(BiofuelBurnerBlock.LIT));
        assertEquals(1, burner.fuelStack().getCount());
        assertEquals(BiofuelFuel.burnTicksOf(new ItemStack(Items.OAK_PLANKS)) - 1, burner.burnTicksLeft());
        assertEquals(BiofuelValue.tickOutput(BiofuelBurnerBE.BUFFER), burner.lastGeneratedFePerTick());
        assertEquals(burner.lastGeneratedFePerTick(), burner.storedFe());

        assertNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH), "FE must not leave by the front");
        IEnergyStorage back = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.SOUTH);
        assertEquals(0, back.receiveEnergy(100, false), "the burner takes no FE in");
        int stored = burner.storedFe();
        assertEquals(stored, back.extractEnergy(BiofuelBurnerBE.OUTFLOW_RATE * 10, false));
        assertEquals(0, burner.storedFe());
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) report.server.tickServer(() -> true);
    }
}
