package com.alsator.vccmk4;

import com.alsator.vccmk4.core.HeldKeys;

import net.minecraft.server.level.ServerPlayer;

/**
 * A block entity that is a VCC Mk IV helm console and takes held-control input from a pilot.
 */
public interface HelmConsole {
	/** A held-control state sent by a client. */
	void acceptInput(ServerPlayer player, HeldKeys held);
}
