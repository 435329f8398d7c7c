/*
 * Builds timed Ponder instructions that replay a recorded flight onto blocks in the scene. Each
 * factory returns an anonymous KitInstruction whose step runs with the current tick and reads the
 * recording or supplied functions for that tick. It then writes block-entity data through an NBT
 * save, edit and reload round trip, or swaps a blockstate property. Most keep a per-instruction
 * cache of the last value written, so unchanged ticks do no work. Blockstate changes queue a
 * redraw of every world section so the new state shows, while the particle instructions spawn
 * effects straight into the scene's world.
 */
package com.alsator.client.ponder;

import com.alsator.flight.block.RpmGovernorBlock;
import com.alsator.vccmk4.air.core.AerialPilot;
import com.alsator.vccmk4.air.core.AerialPonderFlight;
import com.alsator.vccmk4.air.core.AirLight;
import com.alsator.vehiclelight.VehicleLightBlock;
import com.alsator.vehiclelight.VehicleLightGlow;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.WorldSectionElementImpl;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Plays an aerial recording onto the scene's machines: burners, propellers,
 * governors, the lever-driven balloon, lamps and particle effects.
 */
public final class Machines {

    private Machines() {}

    /**
     * The burners, set directly to the recorded signal levels.
     */
    public static KitInstruction burners(AerialPonderFlight.Recording flight, List<BlockPos> burners, int start,
                                          int totalTicks) {
        return new KitInstruction(start, totalTicks) {
            // Holds the last level written per burner, index-matched to burners. begin rebuilds it
            // filled with -1 so the first step always writes; begin must run before step.
            private int[] written;
            @Override
            protected void begin(PonderScene scene) {
                written = new int[burners.size()];
                java.util.Arrays.fill(written, -1);
            }

            @Override
            protected void step(PonderScene scene, int inTime, boolean out) {
                PonderLevel world = scene.getWorld();
                for (int i = 0; i < burners.size(); i++) {
                    // Burner i reads channel i of the recording, so burners must be listed in the
                    // recording's channel order.
                    int level = flight.signal(inTime, i);
                    if (level == written[i]) continue;
                    // The cache is updated before the entity lookup, so a missing block entity is
                    // not tried again until the level changes.
                    int old = written[i];
                    written[i] = level;
                    BlockPos pos = burners.get(i);
                    BlockEntity entity = world.getBlockEntity(pos);
                    if (entity == null) continue;
                    // Round-trips the entity's NBT so only these two keys change and every other
                    // saved field is kept.
                    CompoundTag tag = entity.saveWithoutMetadata(world.registryAccess());
                    tag.putInt("SignalStrength", level);
                    tag.putBoolean("IsPowered", level > 0);
                    entity.loadWithComponents(tag, world.registryAccess());
                    // POWERED flips only when the level crosses zero. Starting from -1, a first
                    // level of 0 makes no call, and any positive level turns it on.
                    if ((old > 0) != (level > 0)) {
                        powered(scene, pos, level > 0);
                    }
                }
            }
        };
    }

    // Sets the POWERED property of the block, if it has one, and redraws the
    // scene when it changed.
    private static void powered(PonderScene scene, BlockPos pos, boolean on) {
        PonderLevel world = scene.getWorld();
        BlockState state = world.getBlockState(pos);
        if (!state.hasProperty(BlockStateProperties.POWERED)) return;
        if (state.getValue(BlockStateProperties.POWERED) == on) return;
        // Flag 0 writes the state without neighbour updates; the queued redraw is what makes the
        // new state appear in the scene.
        world.setBlock(pos, state.setValue(BlockStateProperties.POWERED, on), 0);
        redraw(scene);
    }

    /** Queues a redraw of every world section in the scene. */
    static void redraw(PonderScene scene) {
        scene.forEach(WorldSectionElementImpl.class, WorldSectionElementImpl::queueRedraw);
    }

    /**
     * Turns the propellers toward the recorded speeds and sets the governors'
     * displayed RPM and visual state.
     */
    public static KitInstruction props(List<BlockPos> props, List<BlockPos> governors, IntFunction<double[]> degPerTick,
                                        int start, int totalTicks) {
        return new KitInstruction(start, totalTicks) {
            // speed holds each propeller's last applied speed, starting at 0. needle holds each
            // governor's last shown RPM, starting at Integer.MIN_VALUE so the first step always
            // writes.
            private float[] speed;
            private int[] needle;
            @Override
            protected void begin(PonderScene scene) {
                speed = new float[props.size()];
                needle = new int[governors.size()];
                java.util.Arrays.fill(needle, Integer.MIN_VALUE);
            }

            @Override
            protected void step(PonderScene scene, int inTime, boolean out) {
                PonderLevel world = scene.getWorld();
                double[] target = degPerTick.apply(inTime);
                // Speeds move in whole multiples of this increment.
                double increment = 300.0 / Math.max(1, PonderUI.ponderTicks);
                // Bounded by both the list and the target array, so extra entries on either side
                // are ignored.
                for (int i = 0; i < props.size() && i < target.length; i++) {
                    // The speed moves by the whole number of increments nearest the gap; Math.max
                    // keeps the divisor at least 1. For example, with increment 3, speed 0 and
                    // target 10, counts is rint(3.33) = 3 and speed becomes 9. On the next tick
                    // rint(0.33) = 0, so the speed stays at 9 and setSpeed is skipped.
                    double counts = Math.rint((target[i] - speed[i]) / increment);
                    if (counts == 0.0) continue;
                    speed[i] = (float) (speed[i] + counts * increment);
                    // When the target is effectively zero and the speed is within one increment of
                    // it, the speed snaps to exactly 0 instead of resting on a small leftover.
                    if (Math.abs(target[i]) < 1.0e-3 && Math.abs(speed[i]) < increment) {
                        speed[i] = 0;
                    }
                    if (world.getBlockEntity(props.get(i)) instanceof KineticBlockEntity prop) {
                        prop.setSpeed(speed[i]);
                    }
                }
                // The governor shows the absolute target speed, rounded, and
                // switches to its active state while it is non-zero.
                for (int i = 0; i < governors.size() && i < target.length; i++) {
                    // Governor i reads target[i], the same entry as propeller i.
                    int rpm = (int) Math.round(Math.abs(target[i]));
                    if (rpm == needle[i]) continue;
                    needle[i] = rpm;
                    BlockPos pos = governors.get(i);
                    if (world.getBlockEntity(pos) instanceof SmartBlockEntity regulator) {
                        // AppliedRpm is written through readClient after a full save, keeping the
                        // other saved fields.
                        CompoundTag tag = regulator.saveWithoutMetadata(world.registryAccess());
                        tag.putInt("AppliedRpm", rpm);
                        regulator.readClient(tag, world.registryAccess());
                    }
                    BlockState state = world.getBlockState(pos);
                    if (state.hasProperty(RpmGovernorBlock.VISUAL_STATE)) {
                        RpmGovernorBlock.VisualState active =
                                rpm != 0 ? RpmGovernorBlock.VisualState.ACTIVE : RpmGovernorBlock.VisualState.IDLE;
                        if (state.getValue(RpmGovernorBlock.VISUAL_STATE) != active) {
                            // Only a real change of VISUAL_STATE writes the block and queues a
                            // redraw.
                            world.setBlock(pos, state.setValue(RpmGovernorBlock.VISUAL_STATE, active), 0);
                            redraw(scene);
                        }
                    }
                }
            }
        };
    }

    /**
     * Note particles whenever the recording rings the bell, coloured by the
     * current order.
     */
    public static KitInstruction bell(AerialPonderFlight.Recording flight, IntFunction<Vec3> noteAt, int start,
                                       int totalTicks) {
        return new KitInstruction(start, totalTicks) {
            @Override
            protected void step(PonderScene scene, int inTime, boolean out) {
                // Nothing spawns on ticks when the recording did not ring.
                if (!flight.rang(inTime)) {
                    return;
                }
                // Note particle colour, derived from the order on a log2 scale.
                double key = 12.0 + 12.0 * Math.log(1.2 + 0.3 * flight.order(inTime)) / Math.log(2);
                // Order 0 gives 12 + 12·log2(1.2) ≈ 15.2, and order 2 gives 12 + 12·log2(1.8) ≈
                // 22.2. Dividing by 24 below turns the key into the particle's colour argument.
                Vec3 vec = noteAt.apply(inTime);
                net.minecraft.util.RandomSource random = scene.getWorld().getRandom();
                // Three notes stacked 0.25 apart, starting 0.9 above the point, each jittered by
                // up to 0.25 either way on x and z.
                for (int n = 0; n < 3; n++) {
                    scene.getWorld().addParticle(net.minecraft.core.particles.ParticleTypes.NOTE,
                            vec.x + (random.nextDouble() - 0.5) * 0.5, vec.y + 0.9 + n * 0.25,
                            vec.z + (random.nextDouble() - 0.5) * 0.5, key / 24.0, 0, 0);
                }
            }
        };
    }

    /**
     * The lever-driven balloon: the lever handle's state and the burner's
     * signal follow the recorded lever signal, delayed by {@code applyTicks}.
     */
    public static KitInstruction leverBalloon(AerialPonderFlight.Recording lever, BlockPos levelHandle,
            BlockPos balloonBurner, int applyTicks, int start, int totalTicks) {
        return new KitInstruction(start, totalTicks) {
            // The last lever level written; -1 means nothing has been written yet.
            private int written = -1;
            @Override
            protected void begin(PonderScene scene) {
                // Reset so a replay writes the first level again.
                written = -1;
            }

            @Override
            protected void step(PonderScene scene, int inTime, boolean out) {
                // Reads channel 0 from applyTicks earlier, clamped to tick 0, so the tick-0 level
                // is held during the first applyTicks ticks. For example, with applyTicks 5, tick
                // 3 reads tick 0 and tick 9 reads tick 4.
                int level = lever.signal(Math.max(0, inTime - applyTicks), 0);
                if (level == written) {
                    return;
                }
                int old = written;
                written = level;
                PonderLevel world = scene.getWorld();
                // The handle's State and the burner's signal get the same level, each through an
                // NBT round trip that keeps their other fields.
                if (world.getBlockEntity(levelHandle) instanceof SmartBlockEntity handle) {
                    CompoundTag tag = handle.saveWithoutMetadata(world.registryAccess());
                    tag.putInt("State", level);
                    handle.readClient(tag, world.registryAccess());
                }
                BlockEntity burner = world.getBlockEntity(balloonBurner);
                if (burner != null) {
                    CompoundTag tag = burner.saveWithoutMetadata(world.registryAccess());
                    tag.putInt("SignalStrength", level);
                    tag.putBoolean("IsPowered", level > 0);
                    burner.loadWithComponents(tag, world.registryAccess());
                }
                // As with burners, POWERED changes only when the level crosses zero.
                if ((old > 0) != (level > 0)) {
                    powered(scene, balloonBurner, level > 0);
                }
            }
        };
    }

    /** A vehicle lamp: its position, colour and light job. */
    public record Lamp(BlockPos pos, int colour, AirLight job) {}

    /**
     * The vehicle lamps, driven by their {@link AirLight} jobs from signals
     * rebuilt out of the recording tick by tick. Blockstate writes only happen
     * on change.
     */
    public static KitInstruction lamps(AerialPonderFlight.Recording flight, List<Lamp> watch, int start, int totalTicks) {
        return new KitInstruction(start, totalTicks) {
            @Override
            protected void step(PonderScene scene, int inTime, boolean out) {
                PonderLevel world = scene.getWorld();
                AerialPilot.Mode mode = flight.mode(inTime);
                boolean flying = mode.flying();
                // The light signals are rebuilt from the recording each tick. Flying, helm and
                // moored come from the mode, one flag from a keel reading below 24 and one from a
                // negative order. Vertical speed comes from vy, a zeroed array is sized to every
                // Control value, and the remaining flags are fixed false.
                AirLight.Signals read = new AirLight.Signals(flying,
                        mode == AerialPilot.Mode.HELM,
                        mode == AerialPilot.Mode.MOORED,
                        flight.keel(inTime) < 24,
                        false,
                        flight.order(inTime) < 0,
                        flight.vy(inTime),
                        false,
                        false,
                        new double[com.alsator.vccmk4.core.Control.values().length],
                        inTime);
                boolean changed = false;
                for (Lamp lamp : watch) {
                    BlockState state = world.getBlockState(lamp.pos());
                    // Positions whose block is not a VehicleLightBlock are skipped.
                    if (!(state.getBlock() instanceof VehicleLightBlock kind)) {
                        continue;
                    }
                    // The lamp's job turns the signals and its colour into a strength, and the
                    // block's kind turns that strength into this tick's GLOW value.
                    VehicleLightGlow glow = kind.kind().glow(lamp.job().strength(read, false, lamp.colour()), inTime, false);
                    // Writes happen only on change, and all changes are gathered into one redraw
                    // after the loop instead of one per lamp.
                    if (state.getValue(VehicleLightBlock.GLOW) != glow) {
                        world.setBlock(lamp.pos(), state.setValue(VehicleLightBlock.GLOW, glow), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    redraw(scene);
                }
            }
        };
    }

    /**
     * Warm sparks rising from each point; their chance and speed grow with
     * the point's signal.
     */
    public static KitInstruction shimmer(List<IntFunction<Vec3>> at, List<IntToDoubleFunction> signal,
            int start, int totalTicks) {
        // Orange dust at scale 0.7, built once and shared by every spark this instruction spawns.
        DustParticleOptions spark = new DustParticleOptions(new Vector3f(1.0f, 0.62f, 0.17f), 0.7f);
        return new KitInstruction(start, totalTicks) {
            @Override
            protected void step(PonderScene scene, int inTime, boolean out) {
                net.minecraft.util.RandomSource random = scene.getWorld().getRandom();
                for (int i = 0; i < at.size(); i++) {
                    // Signals are divided by 15, so 15 maps to 1, and the signal list must be at
                    // least as long as at. A spark spawns when a random draw is at most 0.25 +
                    // 0.6·level: level 1 spawns on 85% of ticks, level 0.5 on 55%, and level 0 or
                    // below never.
                    double level = signal.get(i).applyAsDouble(inTime) / 15.0;
                    if (level <= 0 || random.nextDouble() > 0.25 + 0.6 * level) {
                        continue;
                    }
                    Vec3 vec = at.get(i).apply(inTime);
                    // Spread by up to 0.2 either way on x and z and up to 0.6 upward, rising at
                    // 0.6 + 0.8·level, which is 1.4 at full signal.
                    scene.getWorld().addParticle(spark,
                            vec.x + (random.nextDouble() - 0.5) * 0.4, vec.y + random.nextDouble() * 0.6,
                            vec.z + (random.nextDouble() - 0.5) * 0.4, 0.0, 0.6 + 0.8 * level, 0.0);
                }
            }
        };
    }

    /** A single burst of happy-villager particles. */
    public static KitInstruction sparkle(IntFunction<Vec3> at, int start) {
        // Built with a duration of one tick, so the burst happens once.
        return new KitInstruction(start, 1) {
            @Override
            protected void step(PonderScene scene, int inTime, boolean out) {
                Vec3 vec = at.apply(inTime);
                net.minecraft.util.RandomSource random = scene.getWorld().getRandom();
                // Twelve particles spread by up to 0.7 either way on x and z and up to 1.2 upward,
                // with no motion.
                for (int n = 0; n < 12; n++) {
                    scene.getWorld().addParticle(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                            vec.x + (random.nextDouble() - 0.5) * 1.4, vec.y + random.nextDouble() * 1.2,
                            vec.z + (random.nextDouble() - 0.5) * 1.4, 0, 0, 0);
                }
            }
        };
    }
}
