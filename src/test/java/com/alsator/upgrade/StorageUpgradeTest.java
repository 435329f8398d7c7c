package com.alsator.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Security Locker storage upgrades: the rack multiplies per kind and refuses a removal that strands contents. */
class StorageUpgradeTest {

    @BeforeAll
    static void startServer() {
        standin.Loader.start(false);
    }

    private static ItemStack upgrade(UpgradeKind kind, UpgradeDegree degree) {
        return new ItemStack(ModItems.storageUpgrade(kind, degree).get());
    }

    @Test
    void rackMultipliesEachKindFromItsOwnSlots() {
        UpgradeRack rack = new UpgradeRack();
        rack.set(0, upgrade(UpgradeKind.SLOTS, UpgradeDegree.FIRST));
        rack.set(1, upgrade(UpgradeKind.SLOTS, UpgradeDegree.FIRST));
        rack.set(2, upgrade(UpgradeKind.STACK, UpgradeDegree.SECOND));
        assertEquals(UpgradeDegree.FIRST.multiplier() * UpgradeDegree.FIRST.multiplier(), rack.multiplier(UpgradeKind.SLOTS), 1e-9);
        assertEquals(UpgradeDegree.SECOND.multiplier(), rack.multiplier(UpgradeKind.STACK), 1e-9);
        assertEquals(2, rack.count(UpgradeKind.SLOTS));
        // 3 rows at 1.5 x 1.5 = 2.25 gives 7 rows (capped by the ceiling), 64 at 2.0 gives 128.
        assertEquals(7, UpgradeScale.rows(3, rack.multiplier(UpgradeKind.SLOTS), 12));
        assertEquals(6, UpgradeScale.rows(3, rack.multiplier(UpgradeKind.SLOTS), 6));
        assertEquals(128, UpgradeScale.stackCap(64, rack.multiplier(UpgradeKind.STACK), 1024));
        // Anything that is not an upgrade item counts for nothing.
        rack.set(2, new ItemStack(Items.STONE));
        assertEquals(1.0, rack.multiplier(UpgradeKind.STACK), 1e-9);
    }

    @Test
    void removalIsRefusedWhenContentsWouldBeStranded() {
        UpgradeRack rack = new UpgradeRack();
        rack.set(0, upgrade(UpgradeKind.SLOTS, UpgradeDegree.SECOND));
        rack.set(1, upgrade(UpgradeKind.STACK, UpgradeDegree.SECOND));
        // 3 base rows of 9: an item in slot 30 needs 4 rows, so the slot upgrade may not come out...
        assertTrue(rack.blocksRemoval(0, 3, 9, 12, 30, 1, 64, 1024));
        // ...but it may when everything fits in the base rows.
        assertFalse(rack.blocksRemoval(0, 3, 9, 12, 20, 1, 64, 1024));
        // A 100-deep stack needs the stack upgrade; an empty slot never blocks.
        assertTrue(rack.blocksRemoval(1, 3, 9, 12, 0, 100, 64, 1024));
        assertFalse(rack.blocksRemoval(2, 3, 9, 12, 30, 100, 64, 1024));
    }
}
