/*
 * Keeps one redstone-link transmitter per scanned non-lamp link, and one tracked vehicle lamp per
 * scanned lamp, in step with a ship's scan, then drives them every tick. sync must run first. It
 * registers transmitters for links that have a frequency key and a job other than OFF, records
 * each lamp's colour group, and removes or releases whatever left the scan. tick derives one
 * strength per position through strengthFor, which also steps the shared latch map, and sends it
 * to the network or the lamp. darken zeroes everything but keeps registrations, removeAll forgets
 * it all, and network failures are caught and logged once.
 */
package com.alsator.vccmk4.air;

import com.alsator.CreateStats;
import com.alsator.vccmk4.Vcc4Scanner;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.AirLight;
import com.alsator.vehiclelight.VehicleLightBE;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

/**
 * The links a ship drives at its scanned positions: one redstone-network
 * transmitter per position whose {@link AirLight} job is not off, the vehicle
 * lamps it powers directly, and the latch state of toggled jobs.
 */
final class AerialLinks {

	/** The colour group a lamp position drives, or {@code -1} for a link that is
	 * not a lamp. */
	static int lampKind(Vcc4Scanner.Link link) {
		if (link.lamp() == null)
			return -1;
		// The switch has no default, so it must name every lamp colour; WHITE, RED and AMBER
		// become groups 0, 1 and 2.
		return switch (link.lamp()) {
			case WHITE -> 0;
			case RED -> 1;
			case AMBER -> 2;
		};
	}

	/** The transmitters, keyed by position. */
	private final Map<Long, Transmitter> transmitters = new HashMap<>();
	/** Latch state, keyed by position. */
	private final Map<Long, AirLight.Latch> latches = new HashMap<>();
	/** The group each lamp position drives. */
	private final Map<Long, Integer> lamps = new HashMap<>();
	/** The strength each lamp was last driven at, so {@link #strength} reads one
	 * number for a position whatever it is wired to. */
	private final Map<Long, Integer> lampStrength = new HashMap<>();
	/** Only the first network failure is logged. */
	private boolean warned;

	/**
	 * The light setting a position carries, as the setup resolves it, with the built
	 * entry or a dark light as the default.
	 */
	static AerialSetup.Light lightFor(AerialSetup setup, long pos, @Nullable Map<Long, AerialSetup.Light> built) {
		// A null built map behaves as one with no entry, so the default handed to setup.light is
		// an OFF light without toggle.
		AerialSetup.Light chosen = built == null ? null : built.get(pos);
		return setup.light(pos, chosen == null ? new AerialSetup.Light(AirLight.OFF, false) : chosen);
	}

	/** Make the transmitters, lamps and latches track the machine's discovered links. */
	void sync(LevelAccessor level, List<Vcc4Scanner.Link> scanned, AerialSetup setup,
			Map<Long, AerialSetup.Light> built) {
		// alive gathers every position whose transmitter or latch should survive this pass;
		// seenLamps holds only lamp positions, so lamps dropped from the scan can be released
		// afterwards.
		Set<Long> alive = new HashSet<>();
		Set<Long> seenLamps = new HashSet<>();
		for (Vcc4Scanner.Link link : scanned) {
			long packed = link.pos().asLong();
			if (link.lamp() != null) {
				// A position now holding a lamp must not keep a transmitter on the network.
				if (transmitters.containsKey(packed))
					remove(level, packed);
				// Lamps count as alive so their latch survives the cleanup below, and their group
				// is rewritten each sync in case the colour changed.
				seenLamps.add(packed);
				alive.add(packed);
				lamps.put(packed, lampKind(link));
				continue;
			}
			// Such a link is not added to alive, so any transmitter already at that position is
			// removed by the sweep after the loop.
			if (link.key() == null || lightFor(setup, packed, built).job() == AirLight.OFF)
				continue;
			alive.add(packed);
			Transmitter existing = transmitters.get(packed);
			// Same key: the registered transmitter and its last strength are kept, so an unchanged
			// link is not removed and re-added each sync.
			if (existing != null && existing.key.equals(link.key()))
				continue;
			// A link carrying a different frequency pair: leave the old network.
			if (existing != null)
				remove(level, packed);
			// The transmitter goes into the map before registering so the catch can undo it; the
			// position stays in alive with no transmitter, and the next sync tries again.
			Transmitter fresh = new Transmitter(link.pos(), link.key());
			transmitters.put(packed, fresh);
			try {
				Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, fresh);
			} catch (RuntimeException | LinkageError e) {
				transmitters.remove(packed);
				warn(e);
			}
		}
		// A copy is iterated because remove deletes from transmitters.
		for (Long packed : new ArrayList<>(transmitters.keySet())) {
			if (!alive.contains(packed))
				remove(level, packed);
		}
		// A lamp whose link is gone is released rather than holding the last level.
		for (Long gone : new ArrayList<>(lamps.keySet())) {
			if (!seenLamps.contains(gone))
				releaseLamp(level, gone);
		}
		// Latches of positions that left the scan are dropped, so a position that returns starts
		// from a new Latch.
		latches.keySet().removeIf(pos -> !alive.contains(pos));
	}

	/**
	 * Drive every link this ship owns. A transmitter updates the network only when
	 * its strength changes; every lamp is driven each tick.
	 */
	void tick(LevelAccessor level, AerialSetup setup, Map<Long, AerialSetup.Light> built,
			AirLight.Signals signals) {
		for (var entry : transmitters.entrySet()) {
			// Transmitters pass group -1, the same value lampKind gives a non-lamp link.
			int wanted = strengthFor(entry.getKey(), setup, built, signals, -1);
			Transmitter transmitter = entry.getValue();
			// The strength is stored before the update, so a failed update is not retried until
			// the wanted strength changes again.
			if (transmitter.strength == wanted)
				continue;
			transmitter.strength = wanted;
			try {
				Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitter);
			} catch (RuntimeException | LinkageError e) {
				warn(e);
			}
		}
		// Game time is read once and given to every lamp driven this tick.
		long now = level.getLevelData().getGameTime();
		for (var entry : lamps.entrySet()) {
			long pos = entry.getKey();
			AerialSetup.Light light = lightFor(setup, pos, built);
			// strengthFor runs even when the lamp is unloaded or its job is OFF, so its latch
			// keeps stepping and strength(pos) still reports the computed level.
			int lampLevel = strengthFor(pos, setup, built, signals, entry.getValue());
			lampStrength.put(pos, lampLevel);
			// A lamp whose job is off is released rather than driven.
			VehicleLightBE be = lampAt(level, pos);
			if (be == null)
				continue;
			if (light.job() == AirLight.OFF)
				be.release();
			else
				be.drive(lampLevel, now);
		}
	}

	/** The level a position's job asks for at this instant. Drives the redstone link
	 * and the lamp both, so a position reads one number whatever it is wired to. */
	private int strengthFor(long pos, AerialSetup setup, Map<Long, AerialSetup.Light> built,
			AirLight.Signals signals, int group) {
		AerialSetup.Light light = lightFor(setup, pos, built);
		AirLight job = light.job();
		boolean latched = false;
		// Only jobs with a control get a latch, created on first use and kept across ticks;
		// toggling is asked for only when the light is set to toggle and the job is keyed.
		if (job.control != null) {
			latched = latches.computeIfAbsent(pos, k -> new AirLight.Latch())
					.step(job.keyHeld(signals), light.toggle() && job.keyed());
		}
		return job.strength(signals, latched, group);
	}

	/** The block entity a lamp position drives, or null when the position is
	 * unloaded or holds no lamp. */
	@Nullable
	private static VehicleLightBE lampAt(LevelAccessor level, long pos) {
		BlockPos at = BlockPos.of(pos);
		// An unloaded lamp is left alone.
		if (!level.hasChunkAt(at))
			return null;
		// Any other block entity, or none, gives null, so a position whose lamp is gone is skipped
		// without error.
		return level.getBlockEntity(at) instanceof VehicleLightBE lamp ? lamp : null;
	}

	private void releaseLamp(LevelAccessor level, long pos) {
		// Tracking is dropped first, so the lamp is forgotten even when its chunk is unloaded and
		// nothing can be released.
		lamps.remove(pos);
		lampStrength.remove(pos);
		VehicleLightBE lamp = lampAt(level, pos);
		if (lamp != null)
			lamp.release();
	}

	/** What one position is being driven at, transmitter or lamp. */
	int strength(long pos) {
		// A transmitter wins when present; sync keeps lamp positions free of transmitters, and a
		// position tracked as neither reads 0.
		Transmitter transmitter = transmitters.get(pos);
		if (transmitter != null)
			return transmitter.strength;
		return lampStrength.getOrDefault(pos, 0);
	}

	/** Dark every link, keeping the transmitters registered. */
	void darken(LevelAccessor level) {
		for (Transmitter transmitter : transmitters.values()) {
			// Only transmitters not already at 0 send an update; the next tick recomputes
			// strengths, so the dark lasts only until tick runs again.
			if (transmitter.strength == 0)
				continue;
			transmitter.strength = 0;
			try {
				Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitter);
			} catch (RuntimeException | LinkageError e) {
				warn(e);
			}
		}
		// Lamps go dark but stay tracked.
		for (Long pos : lamps.keySet()) {
			// lampStrength reads 0 until tick drives the lamp again.
			lampStrength.put(pos, 0);
			VehicleLightBE lamp = lampAt(level, pos);
			if (lamp != null)
				lamp.release();
		}
	}

	/** Leave the whole network and forget all lamps and latches. */
	void removeAll(LevelAccessor level) {
		// A copy is iterated because remove deletes from transmitters.
		for (Long packed : new ArrayList<>(transmitters.keySet()))
			remove(level, packed);
		lamps.clear();
		lampStrength.clear();
		latches.clear();
	}

	private void remove(LevelAccessor level, long pos) {
		Transmitter transmitter = transmitters.remove(pos);
		if (transmitter == null)
			return;
		// alive and strength are cleared before leaving the network, so anything still holding
		// this transmitter reads it as dead and at 0.
		transmitter.alive = false;
		transmitter.strength = 0;
		try {
			Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, transmitter);
		} catch (RuntimeException | LinkageError e) {
			warn(e);
		}
	}

	private void warn(Throwable e) {
		// warned is never reset, so after the first failure every later failure of any network
		// call goes unlogged for the life of this object.
		if (warned)
			return;
		warned = true;
		CreateStats.LOGGER.warn("[VCC Mk IV Aerial] redstone link network unavailable: {}", e.toString());
	}

	/** A transmit-only redstone link at one position. */
	private static final class Transmitter implements IRedstoneLinkable {
		private final BlockPos at;
		private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
		private int strength;
		/** False once removed from the network. */
		private boolean alive = true;

		Transmitter(BlockPos at, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
			// An immutable copy is kept because this position is reported to the network as the
			// link's location.
			this.at = at.immutable();
			this.key = key;
		}

		/**
		 * A removed transmitter reports 0 whatever strength holds.
		 */
		@Override public int getTransmittedStrength() { return alive ? strength : 0; }
		/**
		 * Transmit-only: received power is ignored and isListening is false.
		 */
		@Override public void setReceivedStrength(int power) { /* we do not listen */ }
		@Override public boolean isListening() { return false; }
		@Override public boolean isAlive() { return alive; }
		@Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
		@Override public BlockPos getLocation() { return at; }
	}
}
