/*
 * Connects items to Ponder: it looks up the item's registry id to ask whether scenes exist, and
 * opens the Ponder screen over the current one only after that check passes. Both paths catch
 * every Throwable, so a missing or failing Ponder degrades to no scenes rather than an exception.
 */
package com.alsator.book.screen;

import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The bridge to Ponder: checks for and opens an item's Ponder scenes,
 * treating any failure as "no scenes".
 */
@OnlyIn(Dist.CLIENT)
public final class PonderLink {

    private PonderLink() {}

    /** Whether a Ponder scene exists for this item. */
    public static boolean hasScenes(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Catching Throwable rather than Exception also covers linkage errors, such as Ponder
        // classes failing to load.
        try {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return PonderIndex.getSceneAccess().doScenesExistForId(id);
        } catch (Throwable t) {
            return false; // any failure counts as no scenes
        }
    }

    /**
     * Opens this item's Ponder scenes over the given screen.
     * A no-op when no scene exists or opening fails.
     */
    public static void open(Screen current, ItemStack stack) {
        // Repeats the existence check, so callers need not call hasScenes first.
        if (!hasScenes(stack)) return;
        try {
            ScreenOpener.open(current, PonderUI.of(stack));
        } catch (Throwable t) {
            // failures are ignored
        }
    }
}
