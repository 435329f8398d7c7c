/*
 * Builds timed KitInstructions that rewrite the blocks of the ponder scene while a recorded plant
 * plays back. Most of them map a scene tick through warp.tick and then recording.at to a row, and
 * read that row's rpm, working, connected and admitted arrays. The stateful instructions remember
 * what they last showed, forget it in begin, and write a block only when the value changes. After
 * writing, they queue a redraw of the world sections so the new state appears.
 */
package com.alsator.client.ponder.fe;

import com.alsator.CreateStats;
import com.alsator.block.InductionRangeBlock;
import com.alsator.block.LampBlock;
import com.alsator.blockentity.InductionRangeBE;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.power.ponder.FePonderPlant;
import com.alsator.repeller.RepellerFrequencies;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.WorldSectionElementImpl;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Instructions that change the blocks of the kit's ponder scenes as the recorded plant runs:
 * the spinning machinery, the appliances' looks, a range's heat and the start lever.
 */
public final class FeProps {
	private FeProps() {
	}

	/** A block to spin and the rpm it should turn at for each tick of the instruction. */
	public record Spin(BlockPos pos, IntToDoubleFunction rpm) {
	}

	/**
	 * Speeds are kept in held, seeded from the block entity's current speed (0 without a kinetic
	 * entity) and cleared in begin, so a restart reads the blocks again.
	 */
	public static KitInstruction spin(List<Spin> spins, int at, int duration) {
		return new KitInstruction(at, duration) {
			private final Map<BlockPos, Float> held = new HashMap<>();

			@Override
			protected void begin(PonderScene scene) {
				held.clear();
			}

			@Override
			protected void step(PonderScene scene, int localTick, boolean first) {
				PonderLevel level = scene.getWorld();
				// Size of one step toward the target speed.
				double rate = 300.0 / Math.max(1, PonderUI.ponderTicks);
				for (Spin spin : spins) {
					double goal = spin.rpm().applyAsDouble(localTick);
					float now = held.computeIfAbsent(spin.pos(), pos ->
							level.getBlockEntity(pos) instanceof KineticBlockEntity held1 ? held1.getSpeed() : 0F);
					// Moved by a whole number of steps toward the goal.
					double jump = Math.rint((goal - now) / rate) * rate;
					float next = (float) (now + jump);
					// When the goal is near zero, a small leftover is snapped away; with now 2,
					// goal 0 and rate 3, the jump of -3 would leave -1, so the block is set to 0
					// and ends at rest.
					if (Math.abs(goal) < 1e-3 && Math.abs(next) < rate)
						next = 0;
					if (next == now)
						continue;
					// The cached value is updated even when no kinetic entity is present, so later
					// steps count from it.
					held.put(spin.pos(), next);
					if (level.getBlockEntity(spin.pos()) instanceof KineticBlockEntity live)
						live.setSpeed(next);
				}
			}
		};
	}

	/**
	 * The whole drive line at the rates of the recording: the motor side at the first rpm
	 * track, the gearboxes and shafts after the clutch at the second, and each dynamo at its own.
	 */
	public static List<Spin> driveLine(FePonderPlant.Recording recording, FePonderChapters.Warp warp) {
		List<Spin> spins = new ArrayList<>();
		// Motor and pump read rpm rows 0 and 1 at the row the warped tick maps to.
		IntToDoubleFunction motor = ticks -> recording.rpm[0][recording.at(warp.tick(ticks))];
		IntToDoubleFunction pump = ticks -> recording.rpm[1][recording.at(warp.tick(ticks))];
		// Every block up to and including the clutch follows the motor track; the blocks after it
		// follow the pump track.
		for (BlockPos pos : new BlockPos[] {
				FeStage.MOTOR, FeStage.GEARBOX_A, FeStage.SHAFT_AB, FeStage.CLUTCH })
			spins.add(new Spin(pos, motor));
		for (BlockPos pos : new BlockPos[] { FeStage.GEARBOX_B, FeStage.SHAFT_BC, FeStage.GEARBOX_C })
			spins.add(new Spin(pos, pump));
		for (int dynamo = 0; dynamo < FeStage.DYNAMOS.length; dynamo++) {
			// Copied for capture by the lambda; dynamo d reads rpm row d.
			final int d = dynamo;
			spins.add(new Spin(FeStage.DYNAMOS[dynamo],
					ticks -> recording.rpm[d][recording.at(warp.tick(ticks))]));
		}
		return spins;
	}

	/** Each MOTOR machine, and the block it drives, spun at its rpm while the recording has it working. */
	public static List<Spin> motors(FePonderPlant.Recording recording, FePonderChapters.Warp warp) {
		List<Spin> spins = new ArrayList<>();
		for (int i = 0; i < recording.machines(); i++)
			if (recording.machine(i).kind() == FePonderPlant.Kind.MOTOR) {
				int m = i;
				// One function is shared by the machine and its driven block, so both start and
				// stop on the same row: FeStage.RPM[m] while working, 0 otherwise.
				IntToDoubleFunction rpm = ticks -> recording.working[m][recording.at(warp.tick(ticks))]
						? FeStage.RPM[m] : 0;
				spins.add(new Spin(FeStage.MACHINE[i], rpm));
				// A null DRIVEN entry means there is nothing else to turn.
				if (FeStage.DRIVEN[i] != null)
					spins.add(new Spin(FeStage.DRIVEN[i], rpm));
			}
		return spins;
	}

	/**
	 * What each appliance is doing, read off the recording, with a block changed only when its
	 * state changes. States: 2 working, 5 connected but not admitted, 1 otherwise.
	 */
	public static KitInstruction appliances(FePonderPlant.Recording recording, FePonderChapters.Warp warp, int at,
			int duration) {
		return new KitInstruction(at, duration) {
			// There is one shown code per machine index, in the same order as the Recording rows
			// and FeStage.MACHINE.
			private final int[] shown = new int[recording.machines()];

			@Override
			protected void begin(PonderScene scene) {
				// -1 matches no state code, so the first step writes every appliance.
				Arrays.fill(shown, -1);
			}

			@Override
			protected void step(PonderScene scene, int localTick, boolean first) {
				PonderLevel level = scene.getWorld();
				int row = recording.at(warp.tick(localTick));
				boolean any = false;
				for (int i = 0; i < recording.machines(); i++) {
					boolean lit = recording.working[i][row];
					boolean offered = recording.connected[i][row];
					boolean given = recording.admitted[i][row];
					// Working wins over the other flags. Connected but not admitted and not
					// working gives 5; connected and admitted but idle gives 1.
					int state = lit ? 2 : (offered && !given) ? 5 : 1;
					if (state == shown[i])
						continue;
					shown[i] = state;
					BlockPos pos = FeStage.MACHINE[i];
					// Only ranges, lamps and repellers are written; other kinds just record their
					// code. Only look sets any, so a repeller change alone queues no redraw.
					switch (recording.machine(i).kind()) {
						case RANGE, LAMP -> any |= look(level, pos, recording.machine(i).kind(), lit);
						case REPELLER -> repeller(level, pos, state, lit);
						default -> {
						}
					}
				}
				if (any)
					scene.forEach(WorldSectionElementImpl.class, WorldSectionElementImpl::queueRedraw);
			}
		};
	}

	/** A block whose look follows whether it is working at each tick. */
	public record Worked(BlockPos pos, FePonderPlant.Kind kind, IntPredicate working) {
	}

	public static KitInstruction worked(List<Worked> things, int at, int duration) {
		return new KitInstruction(at, duration) {
			// Keyed by position. A missing key never equals a Boolean, so the first test of each
			// position always writes.
			private final Map<BlockPos, Boolean> shown = new HashMap<>();

			@Override
			protected void begin(PonderScene scene) {
				shown.clear();
			}

			@Override
			protected void step(PonderScene scene, int localTick, boolean first) {
				boolean changed = false;
				for (Worked thing : things) {
					// The predicate gets the instruction's local tick directly, with no warp or
					// recording row.
					boolean lit = thing.working().test(localTick);
					if (Boolean.valueOf(lit).equals(shown.get(thing.pos())))
						continue;
					shown.put(thing.pos(), lit);
					changed |= look(scene.getWorld(), thing.pos(), thing.kind(), lit);
				}
				if (changed)
					scene.forEach(WorldSectionElementImpl.class, WorldSectionElementImpl::queueRedraw);
			}
		};
	}

	/**
	 * A range's setting, clamped to 0..3, shown as its burner's heat, together with its
	 * STARVED face.
	 */
	public static KitInstruction range(BlockPos range, IntUnaryOperator heat, IntPredicate starved, int at,
			int duration) {
		return new KitInstruction(at, duration) {
			private int shown = Integer.MIN_VALUE;

			@Override
			protected void begin(PonderScene scene) {
				// Forgotten on every start so the first step always writes the block.
				shown = Integer.MIN_VALUE;
			}

			@Override
			protected void step(PonderScene scene, int localTick, boolean first) {
				// The value is clamped to 0..3; for example, 7 becomes 3 and -2 becomes 0.
				int level = Math.max(0, Math.min(3, heat.applyAsInt(localTick)));
				boolean held = starved.test(localTick);
				// Level and starved are packed into one int, for example level 2 starved gives 5.
				// The eight values 0..7 are all distinct and never equal MIN_VALUE.
				int key = level * 2 + (held ? 1 : 0);
				if (key == shown)
					return;
				// The key is recorded before the property check, so a block without HEAT_LEVEL is
				// skipped until the key changes again.
				shown = key;
				PonderLevel world = scene.getWorld();
				BlockState state = world.getBlockState(range);
				if (!state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL))
					return;
				// heatFor turns the 0..3 setting into a burner heat level; flag 0 is passed to
				// setBlock.
				world.setBlock(range,
						state.setValue(BlazeBurnerBlock.HEAT_LEVEL, InductionRangeBE.heatFor(level))
								.setValue(InductionRangeBlock.STARVED, held),
						0);
				scene.forEach(WorldSectionElementImpl.class, WorldSectionElementImpl::queueRedraw);
			}
		};
	}

	/**
	 * Shows a range or a lamp as working or not; returns whether a block was changed.
	 */
	private static boolean look(PonderLevel level, BlockPos pos, FePonderPlant.Kind kind, boolean working) {
		BlockState state = level.getBlockState(pos);
		// A working range shows SEETHING and an idle one NONE, with STARVED always cleared. A
		// block missing the property is not written and false is returned.
		if (kind == FePonderPlant.Kind.RANGE && state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL)) {
			level.setBlock(pos, state.setValue(BlazeBurnerBlock.HEAT_LEVEL,
					working ? BlazeBurnerBlock.HeatLevel.SEETHING : BlazeBurnerBlock.HeatLevel.NONE)
					.setValue(InductionRangeBlock.STARVED, false), 0);
			return true;
		}
		if (kind == FePonderPlant.Kind.LAMP && state.hasProperty(LampBlock.LIT)) {
			level.setBlock(pos, state.setValue(LampBlock.LIT, working), 0);
			return true;
		}
		return false;
	}

	/**
	 * Sets the repeller's shown state by rewriting its saved data and reading it back as a
	 * client sync.
	 */
	private static void repeller(PonderLevel level, BlockPos pos, int state, boolean working) {
		// Any entity that is not a SmartBlockEntity is left untouched.
		if (!(level.getBlockEntity(pos) instanceof SmartBlockEntity entity))
			return;
		try {
			// Starting from the entity's full saved data means the fields not overwritten here
			// keep their values through readClient.
			CompoundTag tag = entity.saveWithoutMetadata(level.registryAccess());
			tag.putInt("State", state);
			tag.putInt("Tenths", tenths());
			// A working repeller gets fixed figures (16, 1, and 64 for draw and getting) and an
			// idle one gets zeros; OnCircuit is always true.
			tag.putFloat("Effective", working ? 16f : 0f);
			tag.putFloat("Power", working ? 1f : 0f);
			tag.putInt("Draw", working ? 64 : 0);
			tag.putInt("Getting", working ? 64 : 0);
			tag.putBoolean("OnCircuit", true);
			entity.readClient(tag, level.registryAccess());
		} catch (RuntimeException thrown) {
			CreateStats.LOGGER.warn("[Ponder] the repeller's state could not be set: {}", thrown.toString());
		}
	}

	private static int tenths() {
		try {
			// Returns 0 if the lookup throws.
			return RepellerFrequencies.tenthsOf(EntityType.ZOMBIE);
		} catch (RuntimeException thrown) {
			return 0;
		}
	}

	/** Changes a block's state once, at the given tick. */
	public static KitInstruction setState(BlockPos pos, UnaryOperator<BlockState> change, int at) {
		// A duration of 1 makes step run once, at tick at; change receives the block's current
		// state.
		return new KitInstruction(at, 1) {
			@Override
			protected void step(PonderScene scene, int localTick, boolean first) {
				PonderLevel level = scene.getWorld();
				level.setBlock(pos, change.apply(level.getBlockState(pos)), 0);
				scene.forEach(WorldSectionElementImpl.class, WorldSectionElementImpl::queueRedraw);
			}
		};
	}

	/** Throws the lever and powers the clutch with it. */
	public static KitInstruction lever(boolean on, int at) {
		return new KitInstruction(at, 1) {
			@Override
			protected void step(PonderScene scene, int localTick, boolean first) {
				PonderLevel level = scene.getWorld();
				BlockState machine = level.getBlockState(FeStage.LEVER);
				// Each block is written only if it has POWERED, so a different block at one
				// position leaves the other still updated; the redraw is queued either way.
				if (machine.hasProperty(BlockStateProperties.POWERED))
					level.setBlock(FeStage.LEVER, machine.setValue(BlockStateProperties.POWERED, on), 0);
				BlockState clutch = level.getBlockState(FeStage.CLUTCH);
				if (clutch.hasProperty(BlockStateProperties.POWERED))
					level.setBlock(FeStage.CLUTCH, clutch.setValue(BlockStateProperties.POWERED, on), 0);
				scene.forEach(WorldSectionElementImpl.class, WorldSectionElementImpl::queueRedraw);
			}
		};
	}
}
