package com.alsator.flight.blockentity;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The Flight Control Computer.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

	// Last signal strength received for each Linked Controller button (0-7).
	private final int[] linkedControllerReceivedStrengths = new int[8];

	private boolean linkedControllerSignalDirty;

	/**
	 * Receives Linked Controller signals for one button slot and network key, writing them into
	 * the outer computer's per-button array; it only listens and transmits strength 0.
	 */
	private final class FccLinkedControllerReceiver implements IRedstoneLinkable {

		private final int button;
		private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
		/**
		 * Starts true; once markDead clears it, isAlive stays false for good.
		 */
		private boolean alive = true;

		private FccLinkedControllerReceiver(int button, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
			this.button = button;
			this.key = key;
		}

		/**
		 * Compares the full frequency pair with equals, so both frequencies must match.
		 */
		private boolean matches(Couple<RedstoneLinkNetworkHandler.Frequency> otherKey) {
			return key.equals(otherKey);
		}

		private void markDead() {
			alive = false;
		}

		@Override
		public int getTransmittedStrength() {
			return 0;
		}

		@Override
		public void setReceivedStrength(int power) {
			// Buttons outside 0-7 are dropped so the array index cannot go out of bounds.
			if (button < 0 || button >= linkedControllerReceivedStrengths.length)
				return;

			int clamped = clampSignal(power);
			// Equal strengths after clamping return early, so repeats neither rewrite the slot nor
			// set the dirty flag.
			if (linkedControllerReceivedStrengths[button] == clamped)
				return;

			linkedControllerReceivedStrengths[button] = clamped;
			linkedControllerSignalDirty = true;
		}

		@Override
		public boolean isListening() {
			return true;
		}

		@Override
		public boolean isAlive() {
			// Alive only while not marked dead, the computer is not removed, a server-side level
			// exists and this button is still configured.
			return alive
				&& !FlightControlComputerBE.this.isRemoved()
				&& FlightControlComputerBE.this.level != null
				&& !FlightControlComputerBE.this.level.isClientSide
				&& isLinkedControllerButtonConfigured(button);
		}

		@Override
		public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
			return key;
		}

		@Override
		public BlockPos getLocation() {
			// Every receiver reports the computer's own block position.
			return FlightControlComputerBE.this.getBlockPos();
		}
	}

}
