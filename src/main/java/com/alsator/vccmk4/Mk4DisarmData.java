/*
 * Holds the server-wide disarm flag, stored in the overworld's data storage under DATA_NAME. get
 * loads the flag or creates it, defaulting to off, and ConsoleFault checks it through disarmed on
 * every server console tick. setDisarmed marks the data dirty only when the value changes, so an
 * unchanged flag causes no save.
 */
package com.alsator.vccmk4;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide VCC Mk IV kill switch: while on, every console that ticks on the server removes
 * itself from its ship and drops as an item. The flag persists in the overworld's
 * {@link net.minecraft.world.level.saveddata.SavedData} so it survives restarts. Set via the
 * {@code /vcc4} admin commands, read server-side only.
 */
public final class Mk4DisarmData extends SavedData {
	private static final String DATA_NAME = "create_stats_vcc4_disarm";

	private boolean disarmed;

	public static Mk4DisarmData get(MinecraftServer server) {
		// When nothing is saved yet, a new instance with the flag off is created and registered.
		return server.overworld().getDataStorage().computeIfAbsent(
				new Factory<>(Mk4DisarmData::new, Mk4DisarmData::load), DATA_NAME);
	}

	/** True if {@code level}'s server has the disarm switch on (defaults off, also before the data exists). */
	public static boolean disarmed(ServerLevel level) {
		MinecraftServer server = level.getServer();
		// A level with no server reads as armed.
		return server != null && get(server).disarmed;
	}

	public boolean isDisarmed() {
		return disarmed;
	}

	public void setDisarmed(boolean disarmed) {
		if (this.disarmed == disarmed) return;
		this.disarmed = disarmed;
		setDirty();
	}

	private static Mk4DisarmData load(CompoundTag tag, HolderLookup.Provider registries) {
		Mk4DisarmData data = new Mk4DisarmData();
		// A missing key reads as false, so older or empty data means armed.
		data.disarmed = tag.getBoolean("Disarmed");
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putBoolean("Disarmed", disarmed);
		return tag;
	}
}
