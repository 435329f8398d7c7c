/*
 * Extends the power distribution unit with a cabinet that builds a nine-port readout from the
 * parent's completed traffic. Each capture records the first port whose state changed as an event
 * and keeps up to 32 total-flow samples taken every 5 ticks. The readout and door motion travel to
 * clients only through the update tag, where loadAdditional unpacks them. Disk saves keep only the
 * door-open flag, so a tag without CabPorts resets the door to rest. A warning flag and the door
 * are animated client-side from stored start ticks.
 */
package com.alsator.blockentity;

import com.alsator.pducabinet.CabinetGeometry;
import com.alsator.pducabinet.CabinetReadout;
import com.alsator.pducabinet.CabinetTelemetry;
import com.alsator.power.PduMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PduCabinetBE extends PowerDistributionUnitBE {
	private CabinetReadout readout = CabinetReadout.empty();
	/**
	 * Total-flow samples, oldest first, capped at 32 entries.
	 */
	private final List<Long> history = new ArrayList<>();
	private boolean doorOpen;
	private double doorFrom;
	private long doorStart;
	private double doorDuration = 24;
	private String lastEvent = "WAITING FOR OUTPUT";
	private long eventTick;
	private List<String> previousStates = List.of();

	public PduCabinetBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		CabinetTelemetry.watch(this);
	}

	public void captureReadout() {
		if (level == null || level.isClientSide())
			return;

		int[][] flow = completedPortTraffic();
		List<CabinetReadout.Port> ports = new ArrayList<>();
		// Demand and capacity limits are only shown in AUTO mode, otherwise they read as 0 and
		// false.
		boolean decisions = mode() == PduMode.AUTO;
		for (int leg = 0; leg < 9; leg++) {
			final int rackLeg = leg;
			// A leg counts as shed if any roster entry on that leg is shed.
			boolean shed = roster().stream().anyMatch(entry -> entry.leg() == rackLeg && entry.shed());
			ports.add(new CabinetReadout.Port(flow[0][leg], flow[1][leg], legRating(leg),
					decisions ? legShownDemand(leg) : 0, isLegWired(leg), isLegClosed(leg), isLegTripped(leg),
					decisions && isLegAtCapacity(leg), shed));
		}

		var states = ports.stream().map(CabinetReadout.Port::state).toList();
		if (!states.equals(previousStates)) {
			// Find the first port whose state changed; index 8 is reported as the bus
			int changed = 0;
			// On the first capture previousStates is empty, the scan is skipped, and the event
			// reads OUTPUT MONITOR READY. Otherwise a change at index 2, for example, gives "03 /
			// " followed by that port's state.
			while (changed < 9 && !previousStates.isEmpty() && states.get(changed).equals(previousStates.get(changed)))
				changed++;
			String unit = previousStates.isEmpty() ? "OUTPUT MONITOR READY"
					: (changed == 8 ? "BUS" : String.format(Locale.ROOT, "%02d", changed + 1)) + " / "
							+ states.get(Math.min(changed, 8));
			lastEvent = unit;
			eventTick = level.getGameTime();
			previousStates = states;
		}

		int[] intakes = completedBossIntakes();
		CabinetReadout current = new CabinetReadout(mode().name(), intakes[0], intakes[1],
				inputRatePerBoss(), ports, history, lastEvent, eventTick);
		// Every fifth tick a total is appended, the oldest is dropped past 32, and clients are
		// sent an update. Other ticks refresh the readout on the server only.
		if (level.getGameTime() % 5L == 0L) {
			history.add(current.total());
			if (history.size() > 32)
				history.remove(0);
			readout = new CabinetReadout(current.mode(), intakes[0], intakes[1], current.inputLimit(), ports,
					history, lastEvent, eventTick);
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
		} else {
			readout = current;
		}
	}

	public CabinetReadout readout() {
		return readout;
	}

	public boolean doorOpen() {
		return doorOpen;
	}

	private double instrument(double from, double target, float partial) {
		double age = level == null ? 0 : level.getGameTime() - instrumentStart + partial;
		double p = Math.max(0, Math.min(1, age / 6));
		// Smoothstep over 6 ticks: an age of 3 gives p 0.5 and a value halfway between from and
		// target, easing at both ends.
		return from + (target - from) * (p * p * (3 - 2 * p));
	}

	public double flagHeight(float partial) {
		return instrument(flagFrom, flagTarget, partial);
	}

	public double doorAngle(float partial) {
		return CabinetGeometry.doorAngle(doorFrom, doorOpen, level == null ? 0 : level.getGameTime() - doorStart + partial, doorDuration);
	}

	public void toggleDoor() {
		if (level == null || level.isClientSide())
			return;
		// Starting from the current angle lets a reversal mid-swing continue smoothly. For
		// example, reopening from 52.5 degrees takes 24 × 52.5 / 105 = 12 ticks, never less than
		// 1.
		doorFrom = doorAngle(0);
		doorOpen = !doorOpen;
		doorStart = level.getGameTime();
		// Swing time scales with the remaining angle to travel
		doorDuration = Math.max(1, 24.0 * Math.abs((doorOpen ? 105.0 : 0) - doorFrom)
				/ 105.0);
		setChanged();
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putBoolean("CabDoor", doorOpen);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		doorOpen = tag.getBoolean("CabDoor");
		// CabPorts is only written to the update tag, so its absence means a disk load, and the
		// door snaps to its resting angle.
		if (!tag.contains("CabPorts")) {
			doorFrom = doorOpen ? 105.0 : 0;
			doorStart = 0;
			return;
		}
		doorFrom = tag.getDouble("CabDoorFrom");
		doorStart = tag.getLong("CabDoorStart");
		doorDuration = tag.getDouble("CabDoorDuration");
		int[] integers = tag.getIntArray("CabPorts");
		List<CabinetReadout.Port> ports = new ArrayList<>();
		for (int leg = 0; leg < 9; leg++) {
			int offset = leg * 9;
			// A packed array of the wrong length leaves fewer than nine ports, so the previous
			// readout is kept.
			if (integers.length != 81)
				break;
			ports.add(new CabinetReadout.Port(integers[offset], integers[offset + 1], integers[offset + 2],
					integers[offset + 3], integers[offset + 4] != 0, integers[offset + 5] != 0,
					integers[offset + 6] != 0, integers[offset + 7] != 0, integers[offset + 8] != 0));
		}
		if (ports.size() == 9) {
			List<Long> saved = Arrays.stream(tag.getLongArray("CabHistory")).limit(32L).boxed().toList();
			readout = new CabinetReadout(mode().name(), tag.getInt("CabInA"), tag.getInt("CabInB"),
					tag.getInt("CabInLimit"), ports, saved, tag.getString("CabEvent"), tag.getLong("CabEventTick"));
			double target = readout.flags() > 0 ? 1 : 0;
			// The flag animates only when its target flips, and it starts from the current height
			// so it does not jump.
			if (target != flagTarget) {
				flagFrom = flagHeight(0);
				flagTarget = target;
				instrumentStart = level == null ? 0 : level.getGameTime();
			}
		}
	}

	private double flagFrom;
	private double flagTarget;
	private long instrumentStart;

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		tag.putDouble("CabDoorFrom", doorFrom);
		tag.putLong("CabDoorStart", doorStart);
		tag.putDouble("CabDoorDuration", doorDuration);
		// Nine ints per port, with booleans as 1 or 0, in the same order that loadAdditional
		// unpacks them.
		int[] integers = new int[81];
		for (int leg = 0; leg < 9; leg++) {
			CabinetReadout.Port port = readout.ports().get(leg);
			System.arraycopy(new int[] { port.delivered(), port.intake(), port.rating(), port.requested(),
					port.wired() ? 1 : 0, port.closed() ? 1 : 0, port.tripped() ? 1 : 0,
					port.limited() ? 1 : 0, port.shed() ? 1 : 0 }, 0, integers, leg * 9, 9);
		}
		tag.putIntArray("CabPorts", integers);
		tag.putInt("CabInA", readout.inputA());
		tag.putInt("CabInB", readout.inputB());
		tag.putInt("CabInLimit", readout.inputLimit());
		tag.putLongArray("CabHistory", readout.history().stream().mapToLong(Long::longValue).toArray());
		tag.putString("CabEvent", readout.event());
		tag.putLong("CabEventTick", readout.eventTick());
		return tag;
	}
}
