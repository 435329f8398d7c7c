package com.alsator.vccmk2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.flight.item.FlightCardData;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The VCC Mk II console: card rows with role masks, arming shown on the block, and both kept with the block. */
class VccMk2ConsoleTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void start() {
        Loader.Report report = Loader.start(false);
        level = report.level;
        server = report.server;
    }

    private static ItemStack card(ItemStack stack, String key, BlockPos linked) {
        FlightCardData.set(stack, key, new FlightCardData(linked, level.dimension().location()));
        return stack;
    }

    @Test
    void rowsCountOnlyBoundEnginesAndArmingShowsOnTheBlock() {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, ModBlocks.VCC_MK_II.get().defaultBlockState(), Block.UPDATE_ALL);
        VccMk2BlockEntity console = assertInstanceOf(VccMk2BlockEntity.class, level.getBlockEntity(pos));
        console.cards().setStackInSlot(VccMk2BlockEntity.propSlot(0),
                card(ModItems.PROPELLER_CARD.asStack(), PropellerCardItem.TAG_KEY, new BlockPos(3, 64, 0)));
        console.cards().setStackInSlot(VccMk2BlockEntity.govSlot(0),
                card(ModItems.GOVERNOR_CARD.asStack(), GovernorCardItem.TAG_KEY, new BlockPos(4, 64, 0)));
        console.cards().setStackInSlot(VccMk2BlockEntity.propSlot(1), ModItems.PROPELLER_CARD.asStack());
        console.toggleRole(0, VccMk2Role.LIFT);
        console.toggleRole(0, VccMk2Role.YAW);
        console.toggleRole(1, VccMk2Role.LIFT);
        console.toggleRole(0, VccMk2Role.UNASSIGNED);
        assertEquals(1, console.boundPropellerCount(), "an unlinked card is not bound");
        assertEquals(1, console.roleCount(VccMk2Role.LIFT));
        assertEquals(1, console.assignedEngineCount());
        assertTrue(console.hasGovernor(0));
        assertEquals(VccMk2Role.LIFT.bit() | VccMk2Role.YAW.bit(), console.rowRoleMask(0));

        console.toggleAutoMode();
        assertFalse(console.autoMode(), "no auto mode while disarmed");
        console.toggleArmed();
        assertEquals(VccMk2VisualState.ACTIVE, level.getBlockState(pos).getValue(VccMk2Block.VISUAL_STATE));
        console.toggleAutoMode();
        assertTrue(console.autoMode());
        console.setProfile(VccMk2CraftProfile.TANK);

        VccMk2BlockEntity loaded = assertInstanceOf(VccMk2BlockEntity.class, BlockEntity.loadStatic(pos,
                level.getBlockState(pos), console.saveWithFullMetadata(level.registryAccess()), level.registryAccess()));
        assertEquals(console.rowRoleMask(0), loaded.rowRoleMask(0));
        assertEquals(VccMk2CraftProfile.TANK, loaded.profile());
        assertEquals(new BlockPos(3, 64, 0), loaded.linkedPos(VccMk2BlockEntity.propSlot(0), PropellerCardItem.TAG_KEY));

        console.toggleArmed();
        assertFalse(console.autoMode(), "disarming drops auto mode");
        assertEquals(VccMk2VisualState.STANDBY, level.getBlockState(pos).getValue(VccMk2Block.VISUAL_STATE));
    }

    @Test
    void anArmedConsoleLightsAReceiverOnItsLightsFrequencyWithAux0() {
        BlockPos pos = new BlockPos(40, 64, 0);
        level.setBlock(pos, ModBlocks.VCC_MK_II.get().defaultBlockState(), Block.UPDATE_ALL);
        VccMk2BlockEntity console = assertInstanceOf(VccMk2BlockEntity.class, level.getBlockEntity(pos));
        console.lightsFreq().setStackInSlot(0, new ItemStack(Items.YELLOW_DYE));
        int[] received = {0};
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, new IRedstoneLinkable() {
            public int getTransmittedStrength() { return 0; }
            public void setReceivedStrength(int power) { received[0] = power; }
            public boolean isListening() { return true; }
            public boolean isAlive() { return true; }
            public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
                return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(new ItemStack(Items.YELLOW_DYE)),
                        RedstoneLinkNetworkHandler.Frequency.EMPTY);
            }
            public BlockPos getLocation() { return pos.east(4); }
        });
        console.toggleArmed();
        console.setAux(0, true);
        for (int i = 0; i < 5; i++) {
            console.feConsumer().receiveEnergy(100_000, false);
            server.tickServer(() -> true);
        }
        assertEquals(15, received[0]);
    }

    @Test
    void aControllerButtonHeldOnTheArmChannelArmsAPoweredConsoleThroughItsFrequencyCard() {
        BlockPos pos = new BlockPos(80, 64, 0);
        level.setBlock(pos, ModBlocks.VCC_MK_II.get().defaultBlockState(), Block.UPDATE_ALL);
        VccMk2BlockEntity console = assertInstanceOf(VccMk2BlockEntity.class, level.getBlockEntity(pos));
        console.frequencies().setStackInSlot(VccMk2BlockEntity.channelIndex("arm") * 2, new ItemStack(Items.LIME_DYE));
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, new IRedstoneLinkable() {
            public int getTransmittedStrength() { return 15; }
            public void setReceivedStrength(int power) { }
            public boolean isListening() { return false; }
            public boolean isAlive() { return true; }
            public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
                return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(new ItemStack(Items.LIME_DYE)),
                        RedstoneLinkNetworkHandler.Frequency.EMPTY);
            }
            public BlockPos getLocation() { return pos.east(4); }
        });
        assertFalse(console.armed());
        for (int i = 0; i < 5; i++) {
            console.feConsumer().receiveEnergy(100_000, false);
            server.tickServer(() -> true);
        }
        assertTrue(console.armed(), "the held arm button arms the console once, on its rising edge");
        assertEquals(VccMk2VisualState.ACTIVE, level.getBlockState(pos).getValue(VccMk2Block.VISUAL_STATE));
    }
}
