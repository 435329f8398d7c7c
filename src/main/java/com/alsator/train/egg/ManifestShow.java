/*
 * Runs the dance in a server level on each tick. tick calls survey every 5 ticks and calls ringDue
 * whenever bells are queued. survey expires old sightings, has watch record each qualifying
 * train's moving state, and on beats calls dance to emit particles and award the advancement for
 * each carriage. When watch sees that a train it last saw standing is now moving, it queues one
 * Bell per carriage. ringDue plays each bell once its due tick arrives in its own dimension.
 * SIGHTINGS and BELLS are static, so every level that calls tick reads and changes the same map
 * and list.
 */
package com.alsator.train.egg;

import com.alsator.advancement.ModAdvancements;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Server side of the Manifest egg. Every half beat it looks at every train in the
 * level; a moving Manifest dances on each beat with coloured puffs over its
 * carriages, adding a ring and a note particle on each bar.
 *
 * <p>When a watched Manifest starts moving, each carriage rings a roll-call bell in
 * turn, front of the direction of travel first.</p>
 */
public final class ManifestShow {
	private ManifestShow() {}

	/** Sightings not refreshed within this many ticks are forgotten. */
	static final int STALE_TICKS = 20;

	/** A bell overdue by more than this is discarded rather than rung. */
	private static final int BELL_GRACE_TICKS = 10;

	/** A bell scheduled further ahead than this is discarded. */
	private static final int ROLL_CALL_TICKS = 15;

	private static final float BELL_VOLUME = 2.0f;

	private static final int PUFF_COUNT = 6;
	private static final double PUFF_SPREAD = 0.3;

	private static final int RING_POINTS = 8;
	private static final double RING_RADIUS = 1.1;

	/**
	 * Each array is indexed by carriage, matching ManifestEgg.COLOURS; puffs are drawn larger than
	 * ring dots.
	 */
	private static final DustParticleOptions[] PUFF = dust(1.6f);
	private static final DustParticleOptions[] RING = dust(1.1f);

	/**
	 * RING_X uses cosine and RING_Z uses sine, so together they trace a horizontal circle.
	 */
	private static final double[] RING_X = ring(true);
	private static final double[] RING_Z = ring(false);

	/** Note particle colour value nearest each carriage's colour. */
	private static final double[] NOTE_HUE = noteHues();

	/** When each train was last seen and whether it was moving then. */
	private static final Map<UUID, Sighting> SIGHTINGS = new HashMap<>();

	/** Roll-call bells not yet rung. */
	private static final List<Bell> BELLS = new ArrayList<>();

	public static void tick(ServerLevel level) {
		long gameTime = level.getGameTime();
		if (ManifestEgg.isHalfBeat(gameTime))
			survey(level, gameTime);
		if (!BELLS.isEmpty())
			ringDue(level, gameTime);
	}

	/**
	 * Drops stale sightings, then watches every Manifest whose front carriage is in
	 * this level and, on a beat, makes every moving one dance.
	 */
	private static void survey(ServerLevel level, long gameTime) {
		// Drops sightings older than STALE_TICKS. It also drops sightings stamped later than the
		// current time, which happens when this level's clock is behind the one that recorded
		// them.
		if (!SIGHTINGS.isEmpty())
			SIGHTINGS.values().removeIf(s -> gameTime < s.tick || gameTime - s.tick > STALE_TICKS);

		Map<UUID, Train> trains = Create.RAILWAYS.sided(level).trains;
		if (trains.isEmpty())
			return;

		boolean beat = ManifestEgg.isBeat(gameTime);
		for (Train train : trains.values()) {
			// Cheap field checks run before getString; a train with the wrong count, or one that
			// is invalid, derailed or unnamed, is skipped.
			if (train.carriages.size() != ManifestEgg.CARRIAGES || train.invalid || train.derailed || train.name == null)
				continue;

			String name = train.name.getString();
			if (!ManifestEgg.isManifest(name, train.carriages.size()))
				continue;

			// Only the level that holds the front carriage's entity records the sighting, so a
			// train spread over dimensions is watched from that one level.
			if (entityIn(train.carriages.get(0), level) != null)
				watch(train, Math.abs(train.speed) > ManifestEgg.MIN_SPEED, gameTime, level.dimension());

			// Dancing needs a beat (every 10 ticks) and a moving train. On every fourth beat
			// isMove is true, and dance adds the bar effects.
			if (!beat || !ManifestEgg.matches(name, train.carriages.size(), train.speed))
				continue;

			dance(level, train, ManifestEgg.isMove(gameTime));
		}
	}

	/**
	 * Records a sighting; when a train already seen standing starts moving, queues
	 * one bell per carriage, {@link ManifestEgg#ROLL_CALL_SPACING} ticks apart.
	 */
	private static void watch(Train train, boolean moving, long gameTime, ResourceKey<Level> dimension) {
		Sighting sighting = SIGHTINGS.get(train.id);
		// A first sighting only records state, so a train that is already moving when first seen
		// rings no roll call.
		if (sighting == null) {
			SIGHTINGS.put(train.id, new Sighting(gameTime, moving));
			return;
		}

		if (moving && !sighting.moving) {
			// Running backwards, the last carriage leads and rings first.
			boolean reversed = train.speed < 0;
			// note is the ring order i, so pitches always rise over time, while carriage picks
			// which carriage rings. For a reversed train, i 0 rings carriage 5 at gameTime with
			// note 6, and i 5 rings carriage 0 at gameTime + 15 with note 22.
			for (int i = 0; i < ManifestEgg.CARRIAGES; i++) {
				int carriage = reversed ? ManifestEgg.CARRIAGES - 1 - i : i;
				BELLS.add(new Bell(
						train.id, carriage, i,
						gameTime + i * (long) ManifestEgg.ROLL_CALL_SPACING,
						dimension));
			}
		}
		// Updated after the bells are queued, so the transition test above always compares against
		// the previous survey.
		sighting.tick = gameTime;
		sighting.moving = moving;
	}

	/**
	 * Rings every bell that is due in this level, above its carriage's current
	 * position; bells outside the grace window are dropped.
	 */
	private static void ringDue(ServerLevel level, long gameTime) {
		ResourceKey<Level> here = level.dimension();
		Map<UUID, Train> trains = null;

		Iterator<Bell> it = BELLS.iterator();
		while (it.hasNext()) {
			Bell bell = it.next();

			// The window is measured against this level's clock, even for bells queued in other
			// dimensions. A bell more than 10 ticks overdue or more than 15 ahead is removed.
			if (gameTime - bell.due() > BELL_GRACE_TICKS || bell.due() - gameTime > ROLL_CALL_TICKS) {
				it.remove();
				continue;
			}

			// Bells not yet due, or queued for another dimension, stay in the list for a later
			// tick or for that dimension's tick.
			if (bell.due() > gameTime || !bell.dimension().equals(here))
				continue;

			// Removed before the lookups, so a bell whose train or entity has gone is not tried
			// again.
			it.remove();

			// The trains map is fetched at most once per call, and only when some bell is actually
			// due here.
			if (trains == null)
				trains = Create.RAILWAYS.sided(level).trains;
			Train train = trains.get(bell.train());
			if (train == null || bell.carriage() >= train.carriages.size())
				continue;

			CarriageContraptionEntity entity = entityIn(train.carriages.get(bell.carriage()), level);
			if (entity == null)
				continue;

			AABB box = entity.getBoundingBox();
			double x = (box.minX + box.maxX) / 2;
			double z = (box.minZ + box.maxZ) / 2;

			level.playSound(null, x, box.maxY, z, SoundEvents.NOTE_BLOCK_BELL.value(),
					SoundSource.RECORDS, BELL_VOLUME, ManifestEgg.ROLL_CALL_PITCHES[bell.note()]);
			// The sound and the note are placed at the top centre of the carriage's bounding box.
			// With a particle count of 0, the offset arguments are sent as motion scaled by the
			// last argument, which is how NOTE_HUE reaches the note particle as its colour value.
			level.sendParticles(ParticleTypes.NOTE, x, box.maxY + 0.7,
					z, 0, NOTE_HUE[bell.carriage()], 0, 0, 1);
		}
	}

	/**
	 * One beat of the dance: a puff over each carriage, plus a ring and a note on a
	 * bar, and the advancement for players nearby.
	 */
	private static void dance(ServerLevel level, Train train, boolean bar) {
		for (int i = 0; i < ManifestEgg.CARRIAGES; i++) {
			Carriage carriage = train.carriages.get(i);
			CarriageContraptionEntity entity = entityIn(carriage, level);
			if (entity == null)
				continue;

			AABB box = entity.getBoundingBox();
			double x = (box.minX + box.maxX) / 2;
			double y = box.maxY + 0.35;
			double z = (box.minZ + box.maxZ) / 2;

			// Sends six dust particles spread 0.3 sideways and 0.15 vertically, with speed 0.
			level.sendParticles(PUFF[i], x, y, z, PUFF_COUNT, PUFF_SPREAD, PUFF_SPREAD / 2, PUFF_SPREAD, 0);

			if (bar) {
				for (int p = 0; p < RING_POINTS; p++)
					level.sendParticles(RING[i], x + RING_X[p], y, z + RING_Z[p], 1, 0, 0, 0, 0);
				level.sendParticles(ParticleTypes.NOTE, x, y + 0.6, z,
						0, NOTE_HUE[i], 0, 0, 1);
			}

			// Runs on every beat for each carriage present in this level, not only on bars.
			ModAdvancements.awardNearby(level, entity.blockPosition(), ManifestEgg.AUDIENCE_RADIUS, "manifest_yaaa");
		}
	}

	/**
	 * The carriage's contraption entity, only when it is alive and in this level.
	 *
	 * @return the entity, or null if there is none in this level
	 */
	@Nullable
	private static CarriageContraptionEntity entityIn(Carriage carriage, ServerLevel level) {
		Carriage.DimensionalCarriageEntity dimensional = carriage.getDimensionalIfPresent(level.dimension());
		if (dimensional == null || dimensional.entity == null)
			return null;
		CarriageContraptionEntity entity = dimensional.entity.get();
		// Returns null when the carriage has no entity record for this dimension, when the held
		// reference returns null, or when the entity is removed or belongs to another level
		// object.
		return entity == null || entity.isRemoved() || entity.level() != level ? null : entity;
	}

	/** One dust option per carriage colour, at the given size. */
	private static DustParticleOptions[] dust(float scale) {
		DustParticleOptions[] options = new DustParticleOptions[ManifestEgg.COLOURS.length];
		for (int i = 0; i < options.length; i++) {
			int rgb = ManifestEgg.COLOURS[i];
			// Unpacks 0xRRGGBB into 0..1 floats for the dust colour; scale sets the particle size.
			options[i] = new DustParticleOptions(new Vector3f(
					((rgb >> 16) & 0xFF) / 255f,
					((rgb >> 8) & 0xFF) / 255f,
					(rgb & 0xFF) / 255f), scale);
		}
		return options;
	}

	private static double[] ring(boolean cosine) {
		double[] offsets = new double[RING_POINTS];
		for (int i = 0; i < RING_POINTS; i++) {
			// With 8 points the angle steps by 45°, so point 0 is at (1.1, 0) and point 2 at (0,
			// 1.1) in x and z.
			double angle = 2.0 * Math.PI * i / RING_POINTS;
			offsets[i] = RING_RADIUS * (cosine ? Math.cos(angle) : Math.sin(angle));
		}
		return offsets;
	}

	/** The note colour nearest each carriage's colour, per {@link ManifestEgg#noteHue}. */
	private static double[] noteHues() {
		double[] hues = new double[ManifestEgg.COLOURS.length];
		for (int i = 0; i < hues.length; i++)
			hues[i] = ManifestEgg.noteHue(ManifestEgg.COLOURS[i]);
		return hues;
	}

	/** When a train was last seen and whether it was moving then. */
	private static final class Sighting {
		/**
		 * watch changes these fields in place, so the map entry never needs replacing.
		 */
		private long tick;
		private boolean moving;

		private Sighting(long tick, boolean moving) {
			this.tick = tick;
			this.moving = moving;
		}
	}

	/**
	 * carriage picks which carriage the bell rings over, note indexes ROLL_CALL_PITCHES in ring
	 * order, due is the game tick to ring at, and dimension is the level where the bell was
	 * queued.
	 */
	private record Bell(UUID train, int carriage, int note, long due, ResourceKey<Level> dimension) {}
}
