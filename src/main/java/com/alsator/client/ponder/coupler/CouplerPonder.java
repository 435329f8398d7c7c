/*
 * Turns the coupler script into scene actions: pos and px convert the script's integer coordinates
 * and pixel offsets into world positions, drive returns an instruction that on each tick of its
 * window sets the scene clock, asks CouplerPonderScript for that tick's frame and writes it into
 * the Coupler's block state and block entity, and orbit returns an instruction that eases the
 * scene's yaw by a fixed angle. Both instructions work out their output from the tick alone, so
 * stepping again for the same tick reproduces the same state.
 */
package com.alsator.client.ponder.coupler;

import com.alsator.CreateStats;
import com.alsator.block.UniversalPowerCouplerBlock;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.SceneClock;
import com.alsator.power.CouplerEndpoint;
import com.alsator.power.CouplerFault;
import com.alsator.power.PowerCouplerMode;
import com.alsator.power.WireTier;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Glue between the tick script and the scene.
 */
public final class CouplerPonder
{
    private CouplerPonder() {}

    /** The block position at {@code xyz}. */
    public static BlockPos pos(int[] xyz)
    {
        // Reads exactly the first three entries as x, y and z; a shorter array throws.
        return new BlockPos(xyz[0], xyz[1], xyz[2]);
    }

    /**
     * A point given in pixels from the Coupler's block origin.
     */
    public static Vec3 px(double x, double y, double z)
    {
        int[] c = CouplerPonderScript.COUPLER;
        // Sixteen pixels make one block, so px(8, 16, 8) with the Coupler at (2, 1, 2) gives (2.5,
        // 2.0, 2.5), the centre of its top face.
        return new Vec3(c[0] + x / 16.0, c[1] + y / 16.0, c[2] + z / 16.0);
    }

    /**
     * Present the Coupler as the script's frame for every tick inside this
     * window.
     */
    public static KitInstruction drive(int start, int duration)
    {
        // Both positions are resolved once when the instruction is built, not on every tick.
        BlockPos at = pos(CouplerPonderScript.COUPLER);
        BlockPos ours = pos(CouplerPonderScript.OURS);

        return new KitInstruction(start, duration)
        {
            @Override
            protected void step(PonderScene scene, int tick, boolean resuming)
            {
                PonderLevel world = scene.getWorld();
                // The clock is set before the block entity check, so it advances even on ticks
                // where the Coupler is absent.
                SceneClock.set(world, tick);

                // If the Coupler is not placed yet, or another block sits there, the tick only
                // moves the clock.
                if (!(world.getBlockEntity(at) instanceof UniversalPowerCouplerBE be)) return;

                CouplerPonderScript.Frame frame = CouplerPonderScript.at(tick);

                // The mode lives on the block state as well as in the synced NBT.
                PowerCouplerMode wanted = switch (frame.mode())
                {
                    case PULL -> PowerCouplerMode.PULL;
                    case PUSH -> PowerCouplerMode.PUSH;
                    case OFF -> PowerCouplerMode.OFF;
                };
                BlockState state = world.getBlockState(at);
                // The state is rewritten only when it differs, and both setBlock and setBlockState
                // receive the new state so the level and the block entity agree.
                if (state.hasProperty(UniversalPowerCouplerBlock.MODE)
                        && state.getValue(UniversalPowerCouplerBlock.MODE) != wanted)
                {
                    BlockState set = state.setValue(UniversalPowerCouplerBlock.MODE, wanted);
                    world.setBlock(at, set, 0);
                    be.setBlockState(set);
                }

                CompoundTag data = new CompoundTag();
                data.putInt("Energy", frame.stored());
                data.putInt("ImportFe", frame.importFe());
                data.putInt("ExportFe", frame.exportFe());
                data.putString("Direction", frame.remembered());
                // Fault and endpoint travel as enum names in the frame and as ordinals in the tag;
                // valueOf resolves each by exact name.
                data.putInt("Fault", CouplerFault.valueOf(frame.fault()).ordinal());
                data.putInt("Endpoint", CouplerEndpoint.valueOf(frame.endpoint()).ordinal());
                data.putBoolean("GridFace", false);
                // The loop flag is derived from the fault name rather than carried in the frame.
                data.putBoolean("Looped", "LOOPED".equals(frame.fault()));
                // RATE is 8192 / 4 = 2048 FE/t, so the rating written is 8192.
                data.putInt("Rating", CouplerPonderScript.RATE * 4);

                // Once wired, a copper wire runs from the Coupler to our gear.
                ListTag seam = new ListTag();
                if (frame.wired())
                {
                    CompoundTag wire = new CompoundTag();
                    wire.putLong("Pos", ours.asLong());
                    wire.putInt("Tier", WireTier.COPPER.ordinal());
                    wire.putBoolean("Seam", false);
                    seam.add(wire);
                }
                data.put("SeamWires", seam);

                try
                {
                    // The tag goes through the block entity's own client read; if that throws, the
                    // failure is logged and the scene carries on.
                    be.readClient(data, world.registryAccess());
                }
                catch (RuntimeException ex)
                {
                    CreateStats.LOGGER.warn("[Ponder] the Coupler's state could not be set: {}", ex.toString());
                }
            }
        };
    }

    /**
     * Turn the scene by {@code degrees} over {@code ticks} ticks, eased at both
     * ends.
     */
    public static KitInstruction orbit(float degrees, int start, int ticks)
    {
        // The window is one tick longer than the turn, so the step at start + ticks lands on t = 1
        // and the full angle is reached.
        return new KitInstruction(start, ticks + 1)
        {
            // The turn starts from the scene's current angle, not zero.
            private float base;

            @Override
            protected void begin(PonderScene scene)
            {
                // Read once when the instruction begins, so a later orbit continues from the angle
                // the earlier one aimed at.
                base = scene.getTransform().yRotation.getChaseTarget();
            }

            @Override
            protected void step(PonderScene scene, int tick, boolean resuming)
            {
                // Progress through the turn, clamped to 0..1; with ticks 30, the tick at start +
                // 15 gives t = 0.5.
                double t = Math.min(1.0, Math.max(0.0, (double)(tick - start) / ticks));
                // Ease in and out rather than lurch at either end.
                double eased = t * t * (3.0 - 2.0 * t);

                // The target is absolute: for degrees 70 and t = 0.25, eased is 0.15625 and the
                // target is base + 10.9375.
                scene.getTransform().yRotation.chase(base + degrees * eased,
                        1.0, LerpedFloat.Chaser.EXP);
            }
        };
    }
}
