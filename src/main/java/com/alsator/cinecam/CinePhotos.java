/*
 * Collects a player's per-map colour uploads into a Job and, once every tile of a square print has
 * arrived, turns them into locked filled maps. receive is the only entry point. It drops a stale
 * or mismatched job, and opens a new one only on tile zero after accept checks mode, power,
 * cooldown and empty maps. It then stores each tile once. When the last distinct tile lands, the
 * job is removed and print charges the empty maps again before handing out the items. JOBS and
 * LAST are static and shared by all players.
 */
package com.alsator.cinecam;

import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.core.PhotoPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Prints photographs taken by a cine camera in photo mode: the client uploads one colour payload per map, and once
 * all maps of a print have arrived they are turned into locked FILLED_MAP items, paid for with empty maps.
 */
public final class CinePhotos {
	/** A job older than this is abandoned and replaced by the next upload. */
	private static final long ARRIVAL_TICKS = 100;
	/**
	 * Minimum game ticks between accepted prints for one player; only a successful accept records
	 * the time, so a refused attempt does not restart it.
	 */
	private static final long COOLDOWN = 20;
	/** Colour bytes of one map: 128 by 128 pixels. */
	private static final int MAP_BYTES = 128 * 128;

	/**
	 * Game time of each player's last accepted print; entries are never removed here.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * At most one job per player; it is removed when it completes, when it is replaced, or when a
	 * new upload is refused.
	 */
	private static final Map<UUID, Job> JOBS = new HashMap<>();

	private CinePhotos() {
	}

	/** One in-flight print: a square of accepted map payloads, filled in as maps arrive. */
	private static final class Job {
		final int id;
		final BlockPos camera;
		final int side;
		/**
		 * One slot per tile in row-major order, so row r and column c of a print with side s sit
		 * at r * s + c.
		 */
		final byte[][] maps;
		final long startedAt;
		/**
		 * Counts distinct filled slots; duplicates are rejected before it is incremented.
		 */
		int received;

		Job(int id, BlockPos camera, int side, long startedAt) {
			this.id = id;
			this.camera = camera;
			this.side = side;
			this.maps = new byte[PhotoPrint.mapsFor(side)][];
			this.startedAt = startedAt;
		}
	}

	/**
	 * Accepts one freshly composed map. A job only opens on map zero, so an upload missing its beginning never
	 * starts one.
	 */
	public static void receive(ServerLevel level, ServerPlayer player, CineCameraBE be, int id, int index, int side, byte[] colors) {
		// Payloads longer than one map pass this check; print only copies as many bytes as the map
		// data holds.
		if (index < 0 || side < 1 || PhotoPrint.mapsFor(side) < 1 || colors == null || colors.length < MAP_BYTES) {
			return;
		}
		var now = level.getGameTime();
		UUID owner = player.getUUID();

		Job job = JOBS.get(owner);
		// A job is replaced when none exists, the id or camera differs, or it is too old. Age runs
		// from map zero, so a job started at tick 1000 is dropped by an upload at 1101 (101 > 100)
		// even if tiles kept arriving.
		if (job == null || job.id != id || !job.camera.equals(be.getBlockPos()) || now - job.startedAt > ARRIVAL_TICKS) {
			JOBS.remove(owner);
			// Only tile zero can open a job, so any other index for a missing or stale job is
			// dropped silently.
			if (index != 0 || !accept(level, player, be, side, now)) {
				return;
			}
			job = new Job(id, be.getBlockPos().immutable(), side, now);
			JOBS.put(owner, job);
		}

		// A changed side, an index beyond the array or a repeated index is ignored, so received
		// never counts a tile twice.
		if (job.side != side || index >= job.maps.length || job.maps[index] != null) {
			return;
		}
		job.maps[index] = colors;
		if (++job.received < job.maps.length) {
			return;
		}

		// The job is removed before printing, so if payment fails in print, the payloads are
		// discarded too.
		JOBS.remove(owner);
		print(level, player, be, job);
	}

	/** Checks photo mode, power, the per-player cooldown and the empty maps a new print needs. */
	private static boolean accept(ServerLevel level, ServerPlayer player, CineCameraBE be, int side, long now) {
		if (be.cineMode() != CineMode.PHOTO) {
			return false;
		}

		if (!be.runs()) {
			player.displayClientMessage(Component.translatable("create_stats.cine_camera.no_power.short")
					.withStyle(ChatFormatting.GOLD), true);
			return false;
		}

		var last = LAST.get(player.getUUID());
		// With a last print at tick 500, an upload at 515 is refused (15 < 20) and one at 520 is
		// accepted.
		if (last != null && now - last < COOLDOWN) {
			return false;
		}

		// Up front nothing has been spent, so refuse instead of taking a truncated print.
		int needed = PhotoPrint.mapsFor(side);
		// Players with instabuild skip the map check here and are never charged in print.
		if (!player.getAbilities().instabuild && emptyMaps(player.getInventory()) < needed) {
			player.displayClientMessage(Component.translatable("create_stats.cine_camera.photo.no_map", needed)
					.withStyle(ChatFormatting.GOLD), true);
			return false;
		}

		LAST.put(player.getUUID(), now);
		return true;
	}

	private static int emptyMaps(Inventory inventory) {
		int total = 0;
		for (int s = 0; s < inventory.getContainerSize(); s++) {
			ItemStack stack = inventory.getItem(s);
			if (stack.is(Items.MAP)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	/** Takes the empty maps (unless in creative), then hands out one locked filled map per tile of the print. */
	private static void print(ServerLevel level, ServerPlayer player, CineCameraBE be, Job job) {
		int needed = job.maps.length;
		if (!player.getAbilities().instabuild) {
			Inventory inventory = player.getInventory();
			// The inventory may have changed while tiles were arriving, so the count is checked
			// again; on failure nothing is taken or given.
			if (emptyMaps(inventory) < needed) {
				player.displayClientMessage(Component.translatable("create_stats.cine_camera.photo.no_map", needed)
						.withStyle(ChatFormatting.GOLD), true);
				return;
			}
			int left = needed;
			// Maps are taken slot by slot in inventory order until the total is paid.
			for (int s = 0; s < inventory.getContainerSize() && left > 0; s++) {
				ItemStack stack = inventory.getItem(s);
				if (stack.is(Items.MAP)) {
					int take = Math.min(left, stack.getCount());
					stack.shrink(take);
					left -= take;
				}
			}
		}

		// Day time 30000 gives 30000 / 24000 + 1 = day 2.
		long day = level.getDayTime() / 24000L + 1;
		String tag = be.targetName().isEmpty() ? "" : " - " + be.targetName();

		var prints = new java.util.ArrayList<ItemStack>(needed);
		for (int row = 0; row < job.side; row++) {
			for (int col = 0; col < job.side; col++) {
				MapItemSavedData data = MapItemSavedData.createFresh(
						be.getBlockPos().getX(), be.getBlockPos().getZ(), (byte) 0, false, false, level.dimension()).locked();
				System.arraycopy(job.maps[row * job.side + col], 0, data.colors, 0, data.colors.length);
				data.setDirty();

				// Every tile is registered under its own new map id.
				MapId id = level.getFreeMapId();
				level.setMapData(id, data);

				ItemStack print = new ItemStack(Items.FILLED_MAP);
				print.set(DataComponents.MAP_ID, id);
				// A single-tile print gets the plain name; larger ones name the tile by 1-based
				// row and column.
				MutableComponent name = job.side == 1
						? Component.translatable("create_stats.cine_camera.photo.name")
						: Component.translatable("create_stats.cine_camera.photo.name_part", row + 1, col + 1);
				print.set(DataComponents.CUSTOM_NAME, name.withStyle(style -> style.withItalic(false)));
				List<Component> lore = new ArrayList<>();
				lore.add(Component.translatable("create_stats.cine_camera.photo.lore", day, be.frames())
						.append(Component.literal(tag)).withStyle(ChatFormatting.GRAY));
				if (job.side > 1) {
					lore.add(Component.translatable("create_stats.cine_camera.photo.part", job.side, job.side)
							.withStyle(ChatFormatting.GRAY));
				}
				print.set(DataComponents.LORE, new ItemLore(lore));
				prints.add(print);
			}
		}

		// All items are built before any is handed over; any that do not fit in the inventory are
		// dropped at the player.
		for (ItemStack print : prints) {
			if (!player.getInventory().add(print)) {
				player.drop(print, false);
			}
		}
		be.photographed();
		level.playSound(null, be.getBlockPos().above(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
				SoundSource.BLOCKS, 0.8f, 1.5f);
	}
}
