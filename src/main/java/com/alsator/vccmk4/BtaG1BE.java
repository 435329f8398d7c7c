/*
 * Keeps the console's airframe animation state on the server and delivers it to clients without
 * resending the full block data. Each server tick runs the base console tick, captures the drive,
 * route and speed values into a BtaG1State, and requests a block update only when that state
 * differs from the last one sent. getUpdatePacket uses animOnly and fullDirty to choose between a
 * packet holding only the encoded state and the full update tag. On the client, onDataPacket
 * recognises the one-key tag, and clientTick moves a pose toward the latest state for frame to
 * interpolate.
 */
package com.alsator.vccmk4;

import com.alsator.vccmk4.core.BtaG1Motion;
import com.alsator.vccmk4.core.BtaG1State;
import com.alsator.vccmk4.core.DriveModel;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The BTA G1 console: a {@link Vcc4BE} that also carries the airframe animation state, captured on
 * the server and synced to clients apart from the full block data whenever it changes.
 */
public class BtaG1BE extends Vcc4BE {

	/** NBT key for the animation state. Travels with the block update, not every tick. */
	static final String ANIM = "BtaAnim";
	/** While nobody drives, the one truly moving input, ship speed, is recomputed this often and held otherwise. */
	static final int IDLE_SPEED_INTERVAL = 10;

	/** The current animation state, written to the NBT under {@link #ANIM}. */
	private BtaG1State anim = BtaG1State.IDLE;

	/** The state last sent to the client, so an unchanged state sends nothing. */
	@Nullable
	private BtaG1State sent;
	/** Set by {@link #setChanged()}: the next update packet must carry the full tag. */
	private boolean fullDirty = true;
	/** Set when only the animation changed since the last update packet. */
	private boolean animOnly;

	/**
	 * Last measured ship speed, reused between idle measurements; a magnitude above 0.05 counts as
	 * still rolling and forces a fresh measurement every tick.
	 */
	private double lastSpeed;
	/**
	 * Ticks left before the next idle measurement; it only counts down on ticks where nothing else
	 * forces a measurement.
	 */
	private int speedCooldown;

	/** Client-only pose that follows {@link #anim}. */
	private final BtaG1Motion.Pose pose = new BtaG1Motion.Pose();

	public BtaG1BE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	/** Server side only: runs the normal console tick, then captures what moved into {@link #anim}. */
	public void tickServer() {
		// The base tick runs first so that capture reads this tick's drive output and route state.
		serverTick();
		if (level instanceof ServerLevel server) {
			BtaG1State now = capture();
			// By the equals contract a null sent never matches, so the first server tick always
			// sends.
			if (now.equals(sent)) return;
			sent = now;
			anim = now;
			// Marks the coming update as one that may use the lean packet, unless setChanged sets
			// fullDirty before the packet is built.
			animOnly = true;
			server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Freeze everything the airframe needs for this tick. The drive output only counts while a
	 * driver is seated or the route drives.
	 */
	private BtaG1State capture() {
		boolean air = route().drives();
		// A driving route counts as driving even with nobody seated.
		boolean driving = seatedDriver() || air;
		DriveModel.Output out = lastOutput();
		double speed = speed(driving);
		// Throttle -0.5 means reverse, and so does throttle 0 at speed -2; speed -0.5 at throttle
		// 0 does not. A throttle such as -1e-7 does not count as reversing.
		boolean reverse = driving && (out.throttle() < -1.0E-6 || speed < -1.0);
		boolean braking = driving && out.braking();
		// Inputs are zeroed while not driving, so an idle console yields equal states tick after
		// tick and sends nothing.
		return BtaG1State.of(driving, air,
				braking,
				driving && out.holding(),
				parked(),
				driving && out.boosting(), reverse,
				air ? route().indicate() : 0,
				driving ? out.throttle() : 0, driving ? out.steer() : 0,
				braking ? out.brake() : 0,
				speed)
				.with(1024, seatedDriver())
				.with(512, setup().greeting);
	}

	/**
	 * Ship speed, measured every tick while driving or moving; at rest it is re-measured every
	 * {@link #IDLE_SPEED_INTERVAL} ticks and held between.
	 */
	private double speed(boolean active) {
		boolean rolling = Math.abs(lastSpeed) > 0.05;
		// Short-circuiting means the cooldown only decrements when neither active nor rolling. It
		// starts at 0, so the first idle call measures at once; after that a console at rest
		// measures on every tenth call.
		if (active || rolling || --speedCooldown <= 0) {
			lastSpeed = measuredSpeed();
			speedCooldown = IDLE_SPEED_INTERVAL;
		}
		return lastSpeed;
	}

	@Override
	public void setChanged() {
		// Set before the base call so that any packet built after a persistent change carries the
		// full tag.
		fullDirty = true;
		super.setChanged();
	}

	/**
	 * When only {@link #anim} changed since the last full sync, the packet carries just that field.
	 * Every full sync clears {@link #fullDirty} as well, and that packet carries {@link #anim} with it.
	 */
	@Override
	@Nullable
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// If both flags are set, the full packet wins; it still carries anim through getUpdateTag.
		if (animOnly && !fullDirty) {
			animOnly = false;
			// The lambda ignores its arguments and encodes whatever anim holds when the tag is
			// built.
			return ClientboundBlockEntityDataPacket.create(this, (be, registries) -> animationTag());
		}
		animOnly = false;
		// A full packet clears both flags, since it carries the animation too.
		fullDirty = false;
		return super.getUpdatePacket();
	}

	/** The animation state alone. */
	private CompoundTag animationTag() {
		CompoundTag tag = new CompoundTag();
		tag.putByteArray(ANIM, anim.encode());
		return tag;
	}

	/** The full update tag, with the animation state added. */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		tag.putByteArray(ANIM, anim.encode());
		return tag;
	}

	/**
	 * The client half of the lean update: a packet holding only the animation tag updates just the
	 * animation; anything else is applied in full.
	 */
	@Override
	public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
		CompoundTag tag = packet.getTag();
		// Only a tag whose sole key is ANIM, stored as a byte array, is treated as the lean form;
		// any tag with more keys goes to the base handling.
		if (tag.size() == 1 && tag.contains(ANIM, Tag.TAG_BYTE_ARRAY)) {
			anim = BtaG1State.decode(tag.getByteArray(ANIM));
			return;
		}
		super.onDataPacket(connection, packet, registries);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// With no ANIM key the current state stays, which is IDLE on a fresh entity.
		if (tag.contains(ANIM, Tag.TAG_BYTE_ARRAY)) anim = BtaG1State.decode(tag.getByteArray(ANIM));
	}

	/** Client only: feeds one tick of the received {@link #anim} into the pose that follows it. */
	public void clientTick() {
		// The level's game time goes in with the state; nothing happens before the level is set.
		if (level != null) pose.tick(anim, level.getGameTime());
	}

	/** The pose to draw this frame at the given partial tick. */
	public BtaG1Motion.Frame frame(float partialTick) {
		return pose.frame(partialTick);
	}
}
