/*
 * Receives console, helm and aerial packets on the client and applies each one to the right client
 * object. Snapshot and aerial packets update the matching open screen in place, and a packet for
 * another position only opens a new screen when its open flag is set; otherwise it is dropped.
 * Helm packets go straight to Vcc4ClientInput.
 */
package com.alsator.vccmk4.client;

import com.alsator.vccmk4.network.AerialViewPacket;
import com.alsator.vccmk4.network.Vcc4HelmPacket;
import com.alsator.vccmk4.network.Vcc4SnapshotPacket;

import net.minecraft.client.Minecraft;

/** Client-only packet handlers. */
public final class Vcc4ClientHooks {

	private Vcc4ClientHooks() {
	}

	/** Updates the console screen in place if it is open, else opens one when the packet asks. */
	public static void snapshot(Vcc4SnapshotPacket p) {
		Minecraft mc = Minecraft.getInstance();
		// Matching needs both the screen type and the same block position.
		if (mc.screen instanceof Vcc4Screen vcc && vcc.pos().equals(p.pos())) {
			vcc.accept(p.snapshot());
			return;
		}
		if (p.open())
			mc.setScreen(new Vcc4Screen(p.pos(), p.snapshot()));
	}

	/** Takes or releases the helm as the server says. */
	public static void helm(Vcc4HelmPacket p) {
		Vcc4ClientInput.setHelm(p.pos(), p.helm(), p.watch());
	}

	/** Updates the aerial screen in place if it is open, else opens one when the packet asks. */
	public static void aerialView(AerialViewPacket p) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.screen instanceof AerialScreen sheet && sheet.pos().equals(p.pos())) {
			sheet.accept(p.view());
			return;
		}
		if (p.open())
			mc.setScreen(new AerialScreen(p.pos(), p.view()));
	}
}
