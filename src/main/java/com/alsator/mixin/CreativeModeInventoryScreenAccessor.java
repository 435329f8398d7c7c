/*
 * Mixin accessor for the creative inventory screen, exposing its selected tab (static, shared by
 * all screens) and reading and writing a screen instance's scroll offset.
 */
package com.alsator.mixin;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeModeInventoryScreenAccessor {

    @Accessor("selectedTab")
    static CreativeModeTab createStats$getSelectedTab() {
        // Mixin replaces this body when applied, so the throw only runs if the accessor was never
        // woven in.
        throw new UnsupportedOperationException("Mixin not applied");
    }

    @Accessor("scrollOffs")
    float createStats$getScrollOffs();

    @Accessor("scrollOffs")
    void createStats$setScrollOffs(float value);
}
