/*
 * Keeps the client block light engine painted with short-lived lights that are gathered once per
 * client tick. Each tick, update rebinds to the current level if it changed and reads the config.
 * It then feeds leased lights and registered sources into a Sink, which drops far lights and
 * traces the rest into a desired cell map. EmissionPlan turns the applied and desired maps into
 * the next applied map and a bounded list of changed cells, and the engine is asked to re-check
 * those cells. Leases, failure sets and painted state live on the client thread, and calls from
 * other threads are queued there.
 */
package com.alsator.client.dynlight;

import com.alsator.ModConfiguration;
import com.alsator.dynlight.ClientLightOwners;
import com.alsator.dynlight.DynamicLightField;
import com.alsator.dynlight.EmissionPlan;
import com.alsator.dynlight.Light;
import com.alsator.mixin.LevelLightEngineAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Paints dynamic lights into the client's block light engine.
 *
 * <p>{@link #submit(Object, Light) Submitted} lights and registered sources are collected each
 * client tick, traced to the cells they reach, and handed to the block light engine through a
 * limited number of changes per tick. Cells that are no longer lit are cleared again.
 *
 * <h2>Registration</h2>
 *
 * <ul>
 *   <li>{@link #submit} / {@link #remove}, keyed by an owner. A light its owner stops re-submitting
 *       times out after a few ticks.</li>
 *   <li>{@link #registerSource}, for sources that walk the world themselves. Keyed by id:
 *       registering the same id twice replaces it.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class ClientDynamicLights {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** A submitted light survives this many ticks without a re-submit before it silently expires. */
	static final int LEASE_TICKS = 3;

	/** Every applied cell is re-checked by the light engine this often, in ticks. */
	static final int REASSERT_TICKS = 40;

	/**
	 * How long cells may stay lit without the light engine ever asking for them before a warning is
	 * logged, in ticks.
	 */
	static final int HOOK_GRACE_TICKS = 200;

	/**
	 * Runs sources in the order their ids were first registered. Re-registering an id replaces its
	 * source but keeps its place. The map is synchronized because registration may come from any
	 * thread.
	 */
	private static final Map<ResourceLocation, LightSource> SOURCES =
			Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * Sources that threw once. Without this, one broken add-on would log a fresh stack trace every
	 * tick for as long as its world is loaded.
	 */
	private static final Set<ResourceLocation> FAILED_SOURCES = ConcurrentHashMap.newKeySet();

	/** What each item gives when held or dropped. Written from any thread, read every tick. */
	private static final Map<Item, ItemLight> ITEM_LIGHTS = new ConcurrentHashMap<>();

	// Everything from here down is touched only from the client thread.

	private static final Map<Object, Lease> LEASES = new HashMap<>();

	/** Items whose light threw once: switched off until restart, like a broken source. */
	private static final Set<Item> FAILED_ITEMS = new HashSet<>();

	/** The level the state below belongs to; {@code null} while no world is loaded. */
	@Nullable
	private static ClientLevel boundLevel;
	/**
	 * The block light engine of boundLevel, read through the accessor mixin in rebind. It is null
	 * whenever boundLevel is, and update and isActive both treat that as nothing to paint.
	 */
	@Nullable
	private static LightEngine<?, ?> blockEngine;
	/** Cells currently painted, with their levels. */
	private static Long2ByteMap applied = Long2ByteMaps.EMPTY_MAP;
	/** Defaults are the shipped values, so an unreadable config leaves the feature enabled. */
	private static Settings settings = Settings.DEFAULTS;
	/**
	 * Counts client ticks and is advanced first thing in update. Lease expiry, the relight ring
	 * slot and the reassert period are all measured against it. rebind never resets it.
	 */
	private static long tick;
	/** Tick the current volume started lighting at, or {@code -1} while nothing is painted. */
	private static long litSince = -1;
	/**
	 * Each flag makes its message log at most once. warnedNoHook is reset on every rebind;
	 * warnedUpdate never is.
	 */
	private static boolean warnedNoHook;
	private static boolean warnedUpdate;
	/** Kept for the debug overlay. */
	private static int lastLights;
	/**
	 * Changes the last plan held back over the per-tick limit. The overlay shows them as queued
	 * only when above zero.
	 */
	private static int lastDeferred;
	/** Relights per tick over the last twenty ticks; their sum is the relights of the last second. */
	private static final int[] RELIGHTS = new int[20];

	static {
		// Builtins use the same registry as add-ons, so registering one of these ids replaces
		// them, and the same one-failure rule switches them off.
		registerSource(ResourceLocation.fromNamespaceAndPath("create_stats", "held_items"), HeldItemLights::collect);
		registerSource(ResourceLocation.fromNamespaceAndPath("create_stats", "stage_lights"), StageLightLights::collect);
		registerSource(ResourceLocation.fromNamespaceAndPath("create_stats", "vehicle_lights"),
				VehicleLightLights::collect);
		// The two callbacks forward each entity to the loaded and unloaded hooks of the stage and
		// vehicle light collectors.
		ClientLightOwners.install(entity -> {
			StageLightLights.loaded(entity);
			VehicleLightLights.loaded(entity);
		}, entity -> {
			StageLightLights.unloaded(entity);
			VehicleLightLights.unloaded(entity);
		});
	}

	private ClientDynamicLights() {}

	/** Touches this class, which is what registers the builtin sources. */
	public static void init() {}

	/** Called by {@link DynamicLights#registerItemLight}. */
	static void registerItemLight(Item item, ItemLight light) {
		// The map is concurrent so registration may come from any thread. FAILED_ITEMS is
		// client-thread only, so the reset is hopped onto that thread.
		ITEM_LIGHTS.put(item, light);
		// A re-registered light gets another chance.
		onClientThread(() -> FAILED_ITEMS.remove(item));
	}

	static void registerSource(ResourceLocation id, LightSource source) {
		// Clearing the failed flag lets a source that threw run again once it is registered anew.
		SOURCES.put(id, source);
		FAILED_SOURCES.remove(id);
	}

	static void submit(Object owner, Light light) {
		if (owner == null || light == null) {
			return;
		}
		// LEASES is a plain HashMap owned by the client thread, so calls from other threads are
		// queued onto it and the lease is written there.
		if (!RenderSystem.isOnRenderThread()) {
			Minecraft.getInstance().execute(() -> submit(owner, light));
			return;
		}
		// Re-submitting under an equal owner replaces the light and pushes expiry on. Example: a
		// light submitted at tick 10 expires at 13. Because update increments tick first, the
		// light is painted on ticks 11, 12 and 13 and dropped on tick 14 unless it is
		// re-submitted.
		LEASES.put(owner, new Lease(light, tick + LEASE_TICKS));
	}

	static void remove(Object owner) {
		if (owner == null) {
			return;
		}
		if (!RenderSystem.isOnRenderThread()) {
			Minecraft.getInstance().execute(() -> remove(owner));
			return;
		}
		LEASES.remove(owner);
	}

	static boolean isActive() {
		return settings.enabled() && blockEngine != null;
	}

	/** The settings read on the last tick. */
	static Settings settings() {
		return settings;
	}

	@Nullable
	static ItemLight itemLight(Item item) {
		var light = ITEM_LIGHTS.get(item);
		// An item whose light threw stays registered but answers null here, so HeldItemLights
		// falls back to its block-emission light.
		return light != null && !FAILED_ITEMS.contains(item) ? light : null;
	}

	/** True once any add-on has registered a light for an item. */
	static boolean hasItemLights() {
		return !ITEM_LIGHTS.isEmpty();
	}

	/** Switches off the light of an item that threw, logging it once. */
	static void itemLightFailed(Item item, RuntimeException e) {
		// add returns false for an item already switched off, so each item logs a single error.
		if (FAILED_ITEMS.add(item)) {
			LOGGER.error("[Create Stats] The dynamic light of {} threw and is switched off until restart", item, e);
		}
	}

	// --- Tick: gather, trace, apply ---

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// A failure must not escape into the client loop; it is logged once and the next tick tries again.
		try {
			update(Minecraft.getInstance());
		}
		catch (RuntimeException e) {
			if (!warnedUpdate) {
				warnedUpdate = true;
				LOGGER.error("[Create Stats] A dynamic light update failed; the next tick tries again", e);
			}
		}
	}

	private static void update(Minecraft mc) {
		// Advanced even while no level is loaded, so expiry and the periodic checks run on a
		// steady clock.
		tick++;
		var level = mc.level;
		// An identity comparison catches both leaving a world (level becomes null) and loading a
		// different one.
		if (level != boundLevel) {
			rebind(level);
		}
		// Returning here before the read leaves settings at its last value while no world is
		// loaded.
		if (level == null || blockEngine == null) {
			return;
		}
		settings = Settings.read();

		var camera = cameraOf(mc);

		// Leases expire even while disabled; they are only painted while enabled.
		var desired = new Long2ByteOpenHashMap();
		// The Sink fills desired in place, and a cell reached twice keeps its brighter level.
		var sink = new Sink(level, camera, settings.maxDistance(), desired);
		collectLeases(sink, settings.enabled());
		// While disabled, sources are not called at all, so desired holds nothing and the plan
		// runs against an empty map.
		if (settings.enabled()) {
			collectSources(level, sink);
		}
		// Counts only lights that passed the validity and distance checks in Sink.add.
		lastLights = sink.count;

		// The plan is capped at maxCells painted cells and maxChanges changed cells per tick, and
		// changes over the cap are reported as deferred.
		var plan = EmissionPlan.plan(applied, desired, camera.x, camera.y, camera.z,
				settings.maxCells(), settings.maxChanges());
		lastDeferred = plan.deferred();
		// The slot is tick modulo 20, so each tick overwrites the count from twenty ticks earlier;
		// for example, tick 41 writes slot 1 and replaces the count of tick 21.
		RELIGHTS[(int) (tick % RELIGHTS.length)] = plan.changed().length;

		// An idle tick costs nothing: no store, no publish, no cell check.
		if (!plan.isIdle()) {
			// The field is published before the checks are queued, so the cells the engine
			// re-evaluates see the new levels.
			applied = plan.next();
			DynamicLightField.publish(applied);
			var pos = new BlockPos.MutableBlockPos();
			// Only changed cells are re-checked here; unchanged cells rely on the periodic
			// reassert and on server light data.
			for (long cell : plan.changed()) {
				blockEngine.checkBlock(pos.set(cell));
			}
		}

		// On every 40th tick (40, 80 and so on), every painted cell is re-checked, which restores
		// cells that other engine writes replaced in between.
		if (tick % REASSERT_TICKS == 0) {
			reassert(cell -> true);
		}
		watchHook();
	}

	private static void rebind(@Nullable ClientLevel level) {
		// EMPTY_MAP is never written into; applied is only ever replaced by plan.next.
		applied = Long2ByteMaps.EMPTY_MAP;
		// Leases from the old world are dropped, not carried over, and owners that still apply
		// must re-submit.
		LEASES.clear();
		boundLevel = level;
		blockEngine = level == null ? null : ((LevelLightEngineAccessor) level.getChunkSource().getLightEngine())
				.createstats$blockEngine();
		// Bound even to null, so nothing stays painted into an engine that is gone.
		DynamicLightField.bind(blockEngine);
		// A new world is a new observation.
		litSince = -1;
		// So a new world gets its own grace period and its own warning.
		warnedNoHook = false;
	}

	private static void collectLeases(Sink sink, boolean enabled) {
		// The explicit iterator lets expired leases be removed during the same pass that collects
		// the live ones.
		var it = LEASES.values().iterator();
		while (it.hasNext()) {
			var lease = it.next();
			// Strictly less than, so a lease is still painted on the tick equal to its expiry.
			if (lease.expires() < tick) {
				it.remove();
			}
			else if (enabled) {
				sink.add(lease.light());
			}
		}
	}

	private static void collectSources(ClientLevel level, Sink sink) {
		List<Map.Entry<ResourceLocation, LightSource>> snapshot;
		// Iterating a synchronized map needs its lock. Copying under the lock and running sources
		// outside it keeps other threads from waiting on source work. It also lets a source
		// register another without breaking this loop.
		synchronized (SOURCES) {
			snapshot = new ArrayList<>(SOURCES.entrySet());
		}
		for (var entry : snapshot) {
			// A failed id stays in SOURCES but is skipped; registering it again clears the flag
			// and revives it.
			if (FAILED_SOURCES.contains(entry.getKey())) {
				continue;
			}
			try {
				entry.getValue().collect(level, sink);
			} catch (RuntimeException | LinkageError e) {
				// LinkageError is caught too, so a source referring to classes absent at runtime
				// is switched off like one that throws.
				FAILED_SOURCES.add(entry.getKey());
				LOGGER.error("[Create Stats] Dynamic light source {} threw and is switched off until restart",
						entry.getKey(), e);
			}
		}
	}

	// --- Keeping the applied light alive across engine writes ---

	/**
	 * Light data for a chunk column arrived from the server. Applied cells within one chunk of it are
	 * re-checked so they are painted again.
	 */
	public static void onServerLightData(int chunkX, int chunkZ) {
		// Ignored when nothing is painted, or when the client's level is no longer the bound one
		// that the painted cells belong to.
		if (blockEngine == null || applied.isEmpty() || Minecraft.getInstance().level != boundLevel) {
			return;
		}
		// Selects painted cells in the 3x3 chunk columns around the one received. Example: a cell
		// at block x 35 lies in column 2 (35 >> 4), which is within one of chunkX 1, so it is
		// re-checked.
		reassert(cell -> Math.abs(SectionPos.blockToSectionCoord(BlockPos.getX(cell)) - chunkX) <= 1
				&& Math.abs(SectionPos.blockToSectionCoord(BlockPos.getZ(cell)) - chunkZ) <= 1);
	}

	private static void reassert(LongPredicate select) {
		// Read once into a local so the whole loop uses one engine.
		var engine = blockEngine;
		if (engine == null) {
			return;
		}
		var pos = new BlockPos.MutableBlockPos();
		// Only cells already painted are re-checked; desired cells not yet applied are left to the
		// plan.
		for (long cell : applied.keySet()) {
			if (select.test(cell)) {
				engine.checkBlock(pos.set(cell));
			}
		}
	}

	private static void watchHook() {
		if (applied.isEmpty()) {
			litSince = -1;
			return;
		}
		if (litSince < 0) {
			// Marks the first tick with painted cells since nothing was painted.
			litSince = tick;
		}
		// Warns once, on the first tick more than 200 ticks after litSince, while
		// DynamicLightField still reports no request. With litSince 50, that is tick 251. After
		// that, status reports the engine as possibly replaced.
		if (!warnedNoHook && !DynamicLightField.asked() && tick - litSince > HOOK_GRACE_TICKS) {
			warnedNoHook = true;
			LOGGER.warn("[Create Stats] Dynamic lights: {} cells have been lit for {} ticks and the client light engine"
					+ " never asked for them. Another mod has probably replaced the light engine, so dynamic lights"
					+ " (held lights, Stage Light pools) will not show.", applied.size(), HOOK_GRACE_TICKS);
		}
	}

	// --- Plumbing ---

	private static Vec3 cameraOf(Minecraft mc) {
		var camera = mc.gameRenderer.getMainCamera();
		if (camera.isInitialized()) {
			return camera.getPosition();
		}
		// Before the camera has been set up.
		return mc.player != null ? mc.player.getEyePosition() : Vec3.ZERO;
	}

	/**
	 * Runs inline when already on the client thread, so the task has taken effect before the
	 * caller returns; otherwise it is queued.
	 */
	private static void onClientThread(Runnable task) {
		if (RenderSystem.isOnRenderThread()) {
			task.run();
		}
		else {
			Minecraft.getInstance().execute(task);
		}
	}

	// --- Debug overlay (f3) ---

	@SubscribeEvent
	public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
		var mc = Minecraft.getInstance();
		// Adds nothing while no level is bound or the debug screen is hidden.
		if (boundLevel == null || !mc.getDebugOverlay().showDebugScreen()) {
			return;
		}
		int relights = 0;
		for (int n : RELIGHTS) {
			relights += n;
		}
		// An empty entry separates these lines from the other debug lines.
		event.getRight().add("");
		event.getRight().add(String.format(Locale.ROOT, "Create Stats dynamic lights: %d lights, %d cells",
				lastLights, applied.size()));
		event.getRight().add(String.format(Locale.ROOT, "%s, %d relights/s%s",
				status(), relights, lastDeferred > 0 ? ", " + lastDeferred + " queued" : ""));
		event.getRight().add(DrawnBeams.status());
	}

	private static String status() {
		// Checked in order: config off wins, then a confirmed engine request, then whether the
		// grace period already ran out.
		if (!settings.enabled()) {
			return "Off in config";
		}
		// The engine has asked for our cells, so it is reading them.
		if (DynamicLightField.asked()) {
			return "Live";
		}
		return warnedNoHook ? "NOT SHOWING: light engine replaced?" : "Waiting";
	}

	// --- Sink ---

	private record Lease(Light light, long expires) {}

	/** Drops lights beyond the distance limit and traces the rest into the cell map. */
	private static final class Sink implements LightSink {
		private final ClientLevel level;
		private final Vec3 camera;
		private final double maxDistance;
		/**
		 * Squared once, so add compares squared distances without a square root.
		 */
		private final double maxDistanceSq;
		private final Long2ByteOpenHashMap cells;
		/**
		 * Lights accepted this tick, which update reads back for the overlay.
		 */
		private int count;

		Sink(ClientLevel level, Vec3 camera, double maxDistance, Long2ByteOpenHashMap cells) {
			this.level = level;
			this.camera = camera;
			this.maxDistance = maxDistance;
			this.maxDistanceSq = maxDistance * maxDistance;
			this.cells = cells;
		}

		@Override
		public void add(Light light) {
			// Null and invalid lights are dropped without being counted.
			if (light == null || !light.isValid()) {
				return;
			}
			double dx = light.x() - camera.x;
			double dy = light.y() - camera.y;
			double dz = light.z() - camera.z;
			// Example: with the default maxDistance of 64 the limit is 4096. A light 40, 30 and 30
			// blocks off gives 1600 + 900 + 900 = 3400 and is kept, and a light exactly on the
			// limit is kept too.
			if (dx * dx + dy * dy + dz * dz > maxDistanceSq) {
				return;
			}
			LightTracer.resolve(level, light, cells);
			count++;
		}

		@Override
		public Vec3 camera() {
			return camera;
		}

		@Override
		public double maxDistance() {
			return maxDistance;
		}
	}

	/**
	 * A snapshot of the client config taken once per tick, so every step of one update sees the
	 * same values.
	 */
	record Settings(boolean enabled, boolean heldItems, boolean droppedItems,
					int maxDistance, int maxCells, int maxChanges, boolean drawnBeams) {

		/** Used when the config cannot be read. */
		static final Settings DEFAULTS = new Settings(true, true, true, 64, 256, 64, true);

		static Settings read() {
			try {
				var c = ModConfiguration.CLIENT;
				// Any getter that throws sends the whole read to DEFAULTS, not just its own field.
				return new Settings(c.dynamicLights.get(), c.dynamicLightsHeldItems.get(),
						c.dynamicLightsDroppedItems.get(), c.dynamicLightsMaxDistance.get(),
						c.dynamicLightsMaxCells.get(), c.dynamicLightsMaxChangesPerTick.get(),
						c.dynamicLightsDrawnBeams.get());
			} catch (RuntimeException e) {
				// Config not loaded yet.
				return DEFAULTS;
			}
		}
	}
}
