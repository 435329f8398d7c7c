/*
 * Governed device that also reports a coil reading, an optional security panel and whether a given
 * player clears it.
 */
package com.alsator.security;

import com.alsator.blockentity.HomeSecurityPanelBE;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface CoilDevice extends GovernedDevice {

    CoilReading coilReading();

    @Nullable
    HomeSecurityPanelBE securityPanel();

    boolean clears(Player player);
}
