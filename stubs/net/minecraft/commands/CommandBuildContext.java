// Stands in for Minecraft's net.minecraft.commands.CommandBuildContext.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
