/*
 * Gates the output side of a Create split shaft from an external controller. applyControllerState
 * records the controller position, row, run request and a 0–15 signal. While the run request is
 * false, every face except the source face reports a speed modifier of 0. A link lasts only while
 * the controller keeps calling: on the server, tick counts down a 40-tick lease and clears the
 * link when it runs out, which restores the default running state. A change to the run request
 * stops or restarts propagation through RotationPropagator, while other changes only refresh the
 * ACTIVE property, the comparator output and client sync.
 */
package com.alsator.blockentity;

import com.alsator.block.ControlClutchBlock;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.TickPriority;

public class ControlClutchBE extends SplitShaftBlockEntity {

	/**
	 * Ticks a link survives without another applyControllerState call; every call with a position
	 * resets the countdown to this value.
	 */
	private static final int CONTROLLER_TIMEOUT_TICKS = 40;
	/**
	 * Countdown started only when the link moves to a new controller or row; read through
	 * getPairFeedbackTicks.
	 */
	private static final int PAIR_FEEDBACK_TICKS = 32;

	/**
	 * Defaults to true so an unlinked clutch transmits; clearing the link and reading a tag
	 * without the key both restore true.
	 */
	private boolean controllerRequestedRun = true;
	private int lastControllerSignal;
	@Nullable
	private BlockPos controllerPos;
	/**
	 * -1 means no row, and it is forced to -1 whenever controllerPos is null.
	 */
	private int controllerRow = -1;
	private int controllerTimeoutTicks;
	/**
	 * Level last reported to neighbours, so updateComparatorOutput notifies only when the value
	 * actually changes.
	 */
	private int lastComparatorLevel;
	private int pairFeedbackTicks;

	/**
	 * dialTarget is a 0..1 goal, dialState eases toward it each tick, and prevDialState holds the
	 * value from before the latest step.
	 */
	public float dialTarget;
	public float dialState;
	public float prevDialState;
	public int dialColor;

	public ControlClutchBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		// Starting the dial at its target avoids an easing sweep when the entity is created.
		refreshDialTarget();
		dialState = dialTarget;
		prevDialState = dialTarget;
	}

	@Override
	public float getRotationSpeedModifier(Direction face) {
		// Only non-source faces are cut, so the input side stays on its network; with no source
		// every face reports 1.
		if (hasSource() && face != getSourceFacing() && !controllerRequestedRun)
			return 0f;
		return 1f;
	}

	@Override
	public void tick() {
		super.tick();
		updateDialAnimation();
		if (pairFeedbackTicks > 0)
			pairFeedbackTicks--;

		// The lease and all world updates are server-only; clients only animate the dial and count
		// the feedback ticks.
		if (level == null || level.isClientSide)
			return;

		if (isControllerLinked()) {
			if (controllerTimeoutTicks > 0)
				controllerTimeoutTicks--;
			// When the lease expires the link is dropped, and the return is safe because
			// clearControllerState already refreshed visuals and comparator.
			if (controllerTimeoutTicks <= 0) {
				clearControllerState();
				return;
			}
		}

		updateBlockStateVisuals();
		updateComparatorOutput();
	}

	public void applyControllerState(@Nullable BlockPos controllerPos, boolean requestedRun, int signal) {
		applyControllerState(controllerPos, -1, requestedRun, signal);
	}

	public void applyControllerState(@Nullable BlockPos controllerPos, int controllerRow, boolean requestedRun, int signal) {
		BlockPos normalizedPos = controllerPos == null ? null : controllerPos.immutable();
		int normalizedRow = normalizedPos == null ? -1 : controllerRow;
		// Example: a signal of 20 is stored as 15, and -3 is stored as 0.
		int normalizedSignal = Mth.clamp(signal, 0, 15);
		// Change flags are taken before the fields are overwritten; they decide which updates
		// below run.
		boolean controllerChanged = !Objects.equals(this.controllerPos, normalizedPos);
		boolean rowChanged = this.controllerRow != normalizedRow;
		boolean runStateChanged = this.controllerRequestedRun != requestedRun;
		boolean signalChanged = this.lastControllerSignal != normalizedSignal;

		this.controllerPos = normalizedPos;
		this.controllerRow = normalizedRow;
		this.controllerRequestedRun = requestedRun;
		this.lastControllerSignal = normalizedSignal;
		controllerTimeoutTicks = normalizedPos == null ? 0 : CONTROLLER_TIMEOUT_TICKS;
		if (normalizedPos == null) {
			pairFeedbackTicks = 0;
		} else if (controllerChanged || rowChanged) {
			pairFeedbackTicks = PAIR_FEEDBACK_TICKS;
		}
		refreshDialTarget();

		if (level == null || level.isClientSide)
			return;

		// Both transmission paths also refresh visuals and comparator and notify clients, so
		// returning here skips nothing.
		if (runStateChanged) {
			if (requestedRun)
				resumeTransmission();
			else
				stopTransmission();
			return;
		}

		// With the run request unchanged, propagation is left alone and only visible and
		// comparator state is refreshed.
		if (controllerChanged || rowChanged || signalChanged) {
			updateBlockStateVisuals();
			updateComparatorOutput();
			notifyUpdate();
		}
	}

	public void clearControllerState() {
		applyControllerState(null, -1, true, 0);
	}

	/**
	 * Clears only when the given position matches the stored link and, for a non-null position,
	 * the row matches too, so a call naming another controller or row leaves the link in place.
	 */
	public void clearControllerState(@Nullable BlockPos controllerPos, int controllerRow) {
		BlockPos normalizedPos = controllerPos == null ? null : controllerPos.immutable();
		if (!Objects.equals(this.controllerPos, normalizedPos))
			return;

		if (normalizedPos != null && this.controllerRow != controllerRow)
			return;

		clearControllerState();
	}

	public boolean isControllerLinked() {
		return controllerPos != null;
	}

	@Nullable
	public BlockPos getControllerPos() {
		return controllerPos;
	}

	public int getControllerRow() {
		return controllerRow;
	}

	public boolean isControllerRequestingRun() {
		return controllerRequestedRun;
	}

	/**
	 * Unlike isControllerRequestingRun, this is also false while the network is overstressed.
	 */
	public boolean isOutputRunning() {
		return controllerRequestedRun && !isOverStressed();
	}

	public int getLastControllerSignal() {
		return lastControllerSignal;
	}

	public int getPairFeedbackTicks() {
		return pairFeedbackTicks;
	}

	public boolean hasKineticNetwork() {
		return hasNetwork();
	}

	public boolean isNetworkRunning() {
		return hasNetwork() && getTheoreticalSpeed() != 0f;
	}

	/**
	 * The sign of the theoretical speed gives direction; abs drops it, so -64 reads as 64.
	 */
	public float getSourceSpeed() {
		return Math.abs(getTheoreticalSpeed());
	}

	/**
	 * Example: a theoretical speed of -64 gives 64 only if the run is requested and the network is
	 * not overstressed; otherwise 0.
	 */
	public float getTransmittedSpeed() {
		if (!controllerRequestedRun || isOverStressed())
			return 0f;
		return getSourceSpeed();
	}

	public int getAnalogOutputSignal() {
		// An unlinked clutch always outputs 0 to comparators.
		return isControllerLinked() ? lastControllerSignal : 0;
	}

	public void syncKineticState() {
		if (level == null || level.isClientSide)
			return;

		if (hasNetwork())
			getOrCreateNetwork().updateNetwork();
		updateBlockStateVisuals();
		updateComparatorOutput();
		notifyUpdate();
	}

	private void stopTransmission() {
		updateBlockStateVisuals();
		if (level != null && !level.isClientSide)
			RotationPropagator.handleRemoved(level, worldPosition, this);
		syncKineticState();
	}

	private void resumeTransmission() {
		// The block tick is scheduled one game tick ahead at extremely high priority, so it runs
		// after handleRemoved has cleared the old propagation.
		updateSpeed = true;
		updateBlockStateVisuals();
		if (level != null && !level.isClientSide) {
			RotationPropagator.handleRemoved(level, worldPosition, this);
			level.scheduleTick(worldPosition, getBlockState().getBlock(), 1, TickPriority.EXTREMELY_HIGH);
		}
		updateComparatorOutput();
		notifyUpdate();
	}

	private void updateDialAnimation() {
		refreshDialTarget();
		prevDialState = dialState;
		// Moves 1/8 of the remaining gap per tick: 0 toward 1 gives 0.125, then about 0.234; the
		// snap below lets it settle exactly.
		dialState += (dialTarget - dialState) * 0.125f;
		if (Math.abs(dialTarget - dialState) < 0.0005f)
			dialState = dialTarget;
	}

	private void refreshDialTarget() {
		if (isControllerLinked()) {
			// A linked, running clutch with signal 0 shows a full dial; otherwise signal/15, so
			// signal 6 gives 0.4, even while stopped.
			if (controllerRequestedRun && lastControllerSignal <= 0)
				dialTarget = 1f;
			else
				dialTarget = Mth.clamp(lastControllerSignal / 15f, 0f, 1f);
			// Two colours for a linked clutch and two for an unlinked one, chosen by the run
			// request.
			dialColor = controllerRequestedRun ? 0x42C7A5 : 0xD8572A;
		} else {
			dialTarget = controllerRequestedRun ? 1f : 0f;
			dialColor = controllerRequestedRun ? 0x8CAAD9 : 0x6E6E6E;
		}
	}

	private void updateBlockStateVisuals() {
		if (level == null || level.isClientSide)
			return;
		if (getBlockState().getValue(ControlClutchBlock.ACTIVE) != controllerRequestedRun) {
			// Flag 3 updates neighbours and sends the change to clients; comparators are then told
			// the output may have changed.
			level.setBlock(worldPosition, getBlockState().setValue(ControlClutchBlock.ACTIVE, controllerRequestedRun), 3);
			level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
		}
	}

	private void updateComparatorOutput() {
		if (level == null || level.isClientSide)
			return;
		int current = getAnalogOutputSignal();
		if (current != lastComparatorLevel) {
			lastComparatorLevel = current;
			level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
		}
	}

	@Override
	protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.write(tag, registries, clientPacket);
		tag.putBoolean("ControllerRequestedRun", controllerRequestedRun);
		tag.putInt("ControllerSignal", lastControllerSignal);
		tag.putFloat("DialTarget", dialTarget);
		tag.putInt("ControllerRow", controllerRow);
		// The lease countdown is not saved; read grants a fresh full lease to any stored link.
		tag.putInt("PairFeedbackTicks", pairFeedbackTicks);
		if (controllerPos != null)
			tag.putLong("ControllerPos", controllerPos.asLong());
	}

	@Override
	protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(tag, registries, clientPacket);
		// A tag without the key reads as running.
		controllerRequestedRun = !tag.contains("ControllerRequestedRun") || tag.getBoolean("ControllerRequestedRun");
		lastControllerSignal = Mth.clamp(tag.getInt("ControllerSignal"), 0, 15);
		controllerPos = tag.contains("ControllerPos") ? BlockPos.of(tag.getLong("ControllerPos")) : null;
		controllerRow = tag.contains("ControllerRow") ? tag.getInt("ControllerRow") : -1;
		controllerTimeoutTicks = controllerPos == null ? 0 : CONTROLLER_TIMEOUT_TICKS;
		pairFeedbackTicks = Math.max(0, tag.getInt("PairFeedbackTicks"));
		// A stored DialTarget is kept as sent; otherwise it is recomputed from the fields just
		// read.
		if (tag.contains("DialTarget"))
			dialTarget = tag.getFloat("DialTarget");
		else
			refreshDialTarget();
		// Seeding the last level stops the first tick after loading from notifying neighbours
		// about an unchanged value.
		lastComparatorLevel = getAnalogOutputSignal();
	}
}
