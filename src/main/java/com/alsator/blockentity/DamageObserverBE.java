/*
 * On the server, each observer polls once per second for intact and total block counts. Those come
 * either from its ship record's cube, where it also registers as a marker, or from a private
 * SurveyStore it seeds and rechecks itself. From the counts it derives a per-mille readout, a
 * last-loss time, an attachment flag and the ship it reports to, and it takes a comparator level
 * from ComparatorScale. The readout reaches clients through getUpdateTag and is applied in
 * loadAdditional. Saves hold only name, cover and the legacy link.
 */
package com.alsator.blockentity;

import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.ComparatorScale;
import com.alsator.battle.core.PackedPos;
import com.alsator.battle.core.SurveyStore;
import com.alsator.battle.world.BlockInfo;
import com.alsator.battle.world.ShipRecord;
import com.alsator.battle.world.ShipRecords;
import com.alsator.flight.bridge.SableBridge;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Damage Observer. With a master on its ship it reports that ship's cube
 * around the machine; otherwise it measures only its own cube. The comparator
 * output is the scaled intact fraction either way.
 */
public class DamageObserverBE extends BlockEntity {

	/**
	 * Cover is the cube radius: at 8 the own cube spans 17 blocks per side, 4913 positions.
	 */
	public static final int MIN_COVER = 1;
	public static final int MAX_COVER = 8;
	public static final int DEFAULT_COVER = 4;
	public static final int MAX_NAME = 24;

	private String name = "";
	private int cover = DEFAULT_COVER;
	/** Weapon link migrated from V1 settings. */
	private String legacyWeaponName = "";

	// --- sync-visible readout ---
	private int permille = -1;
	/**
	 * Stays -1 until a poll sees the intact count drop.
	 */
	private long lastLossAt = -1;
	private boolean attached;
	/**
	 * Empty when unattached or when the record is a ground record.
	 */
	private String reportsTo = "";
	private int comparator;

	// --- authoritative runtime (server only) ---
	private final SurveyStore alone = new SurveyStore();
	/**
	 * False forces checkAlone to reseed the cube on its next call.
	 */
	private boolean aloneReady;
	/**
	 * -1 until the first poll, so that poll can never count as a loss.
	 */
	private int lastIntact = -1;

	public DamageObserverBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public String name() {
		return name;
	}

	public int cover() {
		return cover;
	}

	public int permille() {
		return permille;
	}

	public long lastLossAt() {
		return lastLossAt;
	}

	public boolean attached() {
		return attached;
	}

	public String reportsTo() {
		return reportsTo;
	}

	public int comparatorOutput() {
		return comparator;
	}

	public String legacyWeaponName() {
		return legacyWeaponName;
	}

	// --- server side -----------------------------------------------------

	public void configure(String newName, int newCover) {
		// Example: "  abc " is stored as "abc", a cover of 12 becomes 8 and 0 becomes 1.
		String stripped = newName == null ? "" : newName.strip();
		if (stripped.length() > MAX_NAME)
			stripped = stripped.substring(0, MAX_NAME);
		int clamped = Math.max(MIN_COVER, Math.min(MAX_COVER, newCover));
		if (stripped.equals(name) && clamped == cover)
			return;
		// Only a cover change discards the seeded cube; a rename keeps it.
		if (clamped != cover) {
			aloneReady = false;
			lastIntact = -1;
		}
		name = stripped;
		cover = clamped;
		sync();
	}

	public void serverTick() {
		if (!(level instanceof ServerLevel sl))
			return;
		// floorMod keeps the phase within 0..19 even when the position hash is negative.
		long now = sl.getGameTime();
		// Polls once every 20 ticks, staggered by position.
		if (Math.floorMod(now + worldPosition.hashCode(), 20L) != 0)
			return;
		ShipRecord record = record(sl);
		boolean attachedNow;
		String reportsToNow;
		int intact;
		int total;
		// A record without a master falls through to the own-cube path.
		if (record != null && record.election().hasMaster()) {
			attachedNow = true;
			reportsToNow = record.ground() ? "" : record.shipName();
			record.registerMarker(worldPosition, name, cover, now);
			int[] scan = record.cube(worldPosition, cover);
			intact = scan[0];
			total = scan[1];
			// After a spell with a master the own cube is seeded fresh instead of compared with an
			// old survey.
			aloneReady = false;
		} else {
			attachedNow = false;
			reportsToNow = "";
			int[] scan = checkAlone(sl, now);
			intact = scan[0];
			total = scan[1];
		}
		// Example: 37 intact of 40 gives 925; the long product avoids overflow, and an empty
		// survey gives -1.
		int permilleNow = total == 0 ? -1 : (int) ((long) intact * 1000 / total);
		boolean changed = permilleNow != permille
				|| attachedNow != attached
				|| !reportsToNow.equals(reportsTo);
		// A loss is any drop in intact count since the previous poll of the same survey source.
		if (lastIntact >= 0 && intact < lastIntact && total > 0 && attachedNow == attached) {
			lastLossAt = now;
			changed = true;
		}
		lastIntact = intact;
		permille = permilleNow;
		attached = attachedNow;
		reportsTo = reportsToNow;
		// Neighbours are notified of comparator changes on their own, whether or not a sync
		// follows.
		int comparatorNow = ComparatorScale.marker(intact, total);
		if (comparatorNow != comparator) {
			comparator = comparatorNow;
			sl.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
		}
		if (changed)
			sync();
	}

	/**
	 * The machine's own ship - by Sable sub-level membership or the ground
	 * record at this position - whether or not the ship has a master.
	 */
	@Nullable
	private ShipRecord record(ServerLevel level) {
		// Sub-level membership wins; otherwise the first ground record at this position is used.
		Object access = SableBridge.subLevelAccessOf(this);
		UUID shipKey = access == null ? null : SableBridge.subLevelId(access);
		if (shipKey != null)
			return ShipRecords.loadedShip(level, shipKey);
		List<ShipRecord> ground = ShipRecords.groundAt(level, worldPosition);
		return ground.isEmpty() ? null : ground.get(0);
	}

	/**
	 * Own-cube poll without a master. Seeds the cube once (again after a cover
	 * change or a spell with a master); afterwards it only re-reads the seeded
	 * blocks.
	 */
	private int[] checkAlone(ServerLevel level, long now) {
		// Seeding stores each counted block by its packed offset; positions in unloaded chunks are
		// skipped until the next reseed, and the seeding poll reports every stored block as
		// intact.
		if (!aloneReady) {
			alone.clear();
			for (int dx = -cover; dx <= cover; dx++) {
				for (int dy = -cover; dy <= cover; dy++) {
					for (int dz = -cover; dz <= cover; dz++) {
						BlockState state = stateAt(level,
								worldPosition.offset(dx, dy, dz));
						if (state != null && BlockInfo.counts(state, false))
							alone.add(PackedPos.pack(dx, dy, dz),
									BlockInfo.id(state.getBlock()), BattleSystem.HULL);
					}
				}
			}
			alone.setTaken(now);
			aloneReady = true;
			return new int[] {alone.size(), alone.size()};
		}
		for (int i = 0; i < alone.size(); i++) {
			int p = alone.packedAt(i);
			BlockState state = stateAt(level,
					worldPosition.offset(PackedPos.dx(p), PackedPos.dy(p), PackedPos.dz(p)));
			if (state == null)
				continue; // chunk unloaded: no evidence either way
			// A block that is gone is marked lost at this time, and a lost entry whose block is
			// back is restored.
			if (BlockInfo.isGone(state))
				alone.markLost(i, now, (byte) 0);
			else if (alone.isLost(i))
				alone.putBack(i, BlockInfo.id(state.getBlock()), BattleSystem.HULL);
		}
		return new int[] {alone.intactCount(), alone.size()};
	}

	@Nullable
	private static BlockState stateAt(ServerLevel level, BlockPos pos) {
		// The false argument means unloaded chunks return null instead of being loaded; >> 4
		// converts block to chunk coordinates.
		LevelChunk chunk = level.getChunkSource()
				.getChunk(pos.getX() >> 4, pos.getZ() >> 4, false);
		return chunk == null ? null : chunk.getBlockState(pos);
	}

	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide) {
			BlockState state = getBlockState();
			// The same old and new state is passed so only the block entity data is resent to
			// clients.
			level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
		}
	}

	// --- persistence -----------------------------------------------------

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// The readout is not saved; polls rebuild it after loading.
		tag.putString("Name", name);
		tag.putByte("Cover", (byte) cover);
		if (!legacyWeaponName.isEmpty())
			tag.putString("LegacyWeaponName", legacyWeaponName);
		// Marks the tag so old Settings are never migrated again.
		tag.putBoolean("MigratedV2", true);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Only getUpdateTag writes Permille, which marks a client sync tag; its values are taken
		// as sent.
		if (tag.contains("Permille")) {
			// Sync tag from getUpdateTag.
			name = tag.getString("Name");
			cover = tag.getByte("Cover");
			permille = tag.getInt("Permille");
			lastLossAt = tag.getLong("LastLoss");
			attached = tag.getBoolean("Attached");
			reportsTo = tag.getString("ReportsTo");
			return;
		}
		if (!tag.getBoolean("MigratedV2") && tag.contains("Settings", Tag.TAG_COMPOUND)) {
			migrateV1(tag.getCompound("Settings"));
			return;
		}
		name = tag.getString("Name");
		// A missing Cover reads as 4; stored values are clamped to 1..8.
		int raw = tag.contains("Cover") ? tag.getByte("Cover") : DEFAULT_COVER;
		cover = Math.max(MIN_COVER, Math.min(MAX_COVER, raw));
		legacyWeaponName = tag.getString("LegacyWeaponName");
	}

	private void migrateV1(CompoundTag settings) {
		String oldName = settings.getString("ObserverName");
		// The old name is truncated to 24 characters but not stripped, unlike configure.
		name = oldName.length() > MAX_NAME ? oldName.substring(0, MAX_NAME) : oldName;
		int radius = settings.contains("AreaRadius")
				? settings.getInt("AreaRadius") : DEFAULT_COVER;
		// A radius of 0 or less falls back to 4 before clamping; 12 becomes 8.
		cover = Math.max(MIN_COVER, Math.min(MAX_COVER, radius > 0 ? radius : DEFAULT_COVER));
		// The weapon link copies the truncated name only for the WEAPONS category.
		if ("WEAPONS".equals(settings.getString("Category")))
			legacyWeaponName = name;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Only the client-visible fields are written, so the sync tag carries no legacy link.
		CompoundTag tag = new CompoundTag();
		tag.putString("Name", name);
		tag.putByte("Cover", (byte) cover);
		tag.putInt("Permille", permille);
		tag.putLong("LastLoss", lastLossAt);
		tag.putBoolean("Attached", attached);
		tag.putString("ReportsTo", reportsTo);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
