package com.alsator.manual.render;

import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Links from the manual into Ponder, through {@link PonderIndex#getSceneAccess()}
 * for scene lookup and {@link PonderUI#of(ItemStack)} opened with
 * {@code ScreenOpener}.
 */
public final class ManualPonderLink {

    private ManualPonderLink() {}

    /** Whether {@code stack} has Ponder scenes. False for a null or empty stack,
     *  and when the lookup fails for any reason. */
    public static boolean hasScenes(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Any failure, such as Ponder not ready, counts as no scenes, so a Ponder button is
            // simply left out.
            return PonderIndex.getSceneAccess().doScenesExistForId(id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Opens Ponder for {@code stack} from {@code current}. A no-op when
     *  {@code stack} has no scenes; any error opening Ponder is swallowed. */
    public static void open(Screen current, ItemStack stack) {
        // Checking first avoids opening a Ponder screen with nothing to show.
        if (!hasScenes(stack)) return;
        try {
            ScreenOpener.open(current, PonderUI.of(stack));
        } catch (Throwable ignored) {
        }
    }
}
