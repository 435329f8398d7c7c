/*
 * Each client tick records when the helmet was put on, counting wearings and arming the welcome,
 * and resets that record when the helmet comes off. While the helmet is worn, report throttles the
 * glow reading sent to the server. helmTaken stamps the time a helm is taken. boot asks
 * HudBoot.anchor to choose among the closing stroke's sighting, the wearing start and the helm
 * time, and returns elapsed seconds. It also builds a key that tells boots apart and gives the
 * welcome to the first boot after a wearing begins. All times are HelmetView.now ticks, and
 * seconds divide them by 20.
 */
package com.alsator.driverhelmet.client;

import com.alsator.driverhelmet.DriverHelmetItem;
import com.alsator.driverhelmet.DriverHelmets;
import com.alsator.driverhelmet.HelmetGlowPacket;
import com.alsator.driverhelmet.HelmetVisor;
import com.alsator.driverhelmet.HudBoot;
import com.alsator.driverhelmet.HudTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side bookkeeping for the HUD: when the current wearing of the helmet began, when a helm was last taken, and the glow
 * reading reported to the server.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class HudSession {

	private HudSession() {}

	/** When the current wearing began, or NaN when the helmet is off. */
	private static double wornSince = Double.NaN;

	/** Counts wearings; keys the boot sequences of successive wearings apart. */
	private static long wearings;

	/** The welcome plays once per wearing: armed when the helmet is put on, taken by the next boot. */
	private static boolean welcomeArmed;
	/**
	 * This is the key of the boot that took the welcome, so later calls for the same boot keep
	 * reporting welcome.
	 */
	private static long welcomeBoot = Long.MIN_VALUE;

	/** When a helm was last taken on this client, or NaN. */
	private static double helmSince = Double.NaN;
	/**
	 * Counts helm takings, giving each its own boot key.
	 */
	private static long helms;
	/** Base of the keys of helm boots, kept apart from stroke ticks and wearings. */
	private static final long HELM_KEYS = Long.MIN_VALUE / 2;

	/** Ticks between glow readings. */
	private static final int GLOW_EVERY = 4;
	/** An unchanged reading is sent again once this many ticks have passed without a send. */
	private static final int GLOW_KEEPALIVE = 20;
	private static int glowClock;
	/**
	 * glowClock counts report calls with the visor down under a glowing theme; glowSilence counts
	 * ticks since the last send, in steps of GLOW_EVERY.
	 */
	private static int glowSilence;
	/** The last reading sent. */
	private static int lastThrottle = Integer.MIN_VALUE;
	private static int lastState = -1;

	/**
	 * How long the boot has been running, in seconds, and whether it is the welcome of a freshly worn helmet.
	 */
	record Boot(double seconds, boolean welcome) {}

	/**
	 * Tracks the start of each wearing and reports the glow reading while the helmet is worn.
	 */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ItemStack helmet = mc.player == null ? ItemStack.EMPTY : DriverHelmets.worn(mc.player);

		// Clearing wornSince makes the next putting-on start a new wearing, and resetting
		// lastThrottle forces that wearing's first reading to be sent.
		if (helmet.isEmpty()) {
			wornSince = Double.NaN;
			welcomeArmed = false;
			lastThrottle = Integer.MIN_VALUE;
			return;
		}

		// NaN marks the first worn tick, so wearings rises once per wearing.
		if (Double.isNaN(wornSince)) {
			wornSince = HelmetView.now();
			wearings++;
			welcomeArmed = true;
		}
		report(helmet);
	}

	/**
	 * Marks a helm taken on this client.
	 */
	public static void helmTaken() {
		helmSince = HelmetView.now();
		helms++;
	}

	/** Picks the boot's anchor (see HudBoot) and how long ago it was. */
	static Boot boot(HelmetVisor visor) {
		double now = HelmetView.now();
		// This is the sighting of the closing stroke (open false), or NaN when this client did not
		// see it begin.
		double born = HelmetView.firstSeen(false, visor.strokeTick());
		long key;
		double seconds;
		switch (HudBoot.anchor(born, wornSince, helmSince)) {
			case STROKE -> {
				key = visor.strokeTick();
				seconds = (now - born) / 20;
			}
			case WORN -> {
				// The key is the negated wearing count, so wearing 3 gets key -3.
				key = -wearings;
				// 0.26 s is added, so a wearing that began 40 ticks ago reports 2.26 s.
				seconds = (now - wornSince) / 20 + 0.26;
			}
			case HELM -> {
				key = HELM_KEYS + helms;
				seconds = (now - helmSince) / 20;
			}
			// Any other anchor reports a boot long finished, without a welcome.
			default -> {
				return new Boot(Double.MAX_VALUE, false);
			}
		}
		boolean welcome = welcomeArmed;
		// The first boot after a wearing begins takes the welcome whatever its anchor; comparing
		// key with welcomeBoot keeps the welcome for later calls of that boot and drops it once
		// the key changes.
		if (welcome) {
			welcomeArmed = false;
			welcomeBoot = key;
		}
		return new Boot(seconds, key == welcomeBoot);
	}

	/**
	 * While the visor is down under a glowing theme, sends the glow reading to the server when it changes, and now and then
	 * even when it does not.
	 */
	private static void report(ItemStack helmet) {
		HelmetVisor visor = DriverHelmetItem.visor(helmet);
		if (!visor.open() && HudTheme.of(visor.theme())
			.glows()) {
			// Only every fourth call takes a reading: calls 4, 8 and 12 go on.
			if (++glowClock % GLOW_EVERY != 0)
				return;
			int[] reading = DriverHelmetHud.glowReading(visor);
			// After a send, an unchanged reading is skipped as glowSilence reaches 4, 8, 12 and
			// 16, and is sent again at 20.
			glowSilence += GLOW_EVERY;
			// skip an unchanged reading until the keepalive is due
			if (reading[0] == lastThrottle && reading[1] == lastState && glowSilence < GLOW_KEEPALIVE)
				return;
			lastThrottle = reading[0];
			lastState = reading[1];
			glowSilence = 0;
			PacketDistributor.sendToServer(new HelmetGlowPacket(reading[0], reading[1]));
			return;
		}
		// visor up or no glow: forget the last reading so the next one is sent
		lastThrottle = Integer.MIN_VALUE;
	}

}
