/*
 * Drives capacitor banks inside a Ponder scene. place puts bank blocks into the level and writes
 * them empty. The two charge overloads build a per-tick instruction that writes each pool's stored
 * energy and in/out rates into its banks. Both end in write, which splits the count-dependent
 * capacity across the standing banks and fills them bottom up. It also corrects each block's
 * SEGMENT from its column neighbours and round-trips the block entity's saved tag with only the
 * energy and rate keys replaced. After any write, refresh disposes all bank textures so the faces
 * are rebuilt from the new data.
 */
package com.alsator.client.ponder.fe;

import com.alsator.CreateStats;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.power.FeBankMerge;
import com.alsator.power.FeStackFill;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.power.ponder.FePonderGrid;
import com.alsator.registry.ModBlocks;
import com.alsator.renderer.CapacitorBankTextureManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.WorldSectionElementImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <p><b>Capacitor banks in a Ponder scene.</b></p>
 *
 * <p>Places banks, and sets their charge and rates directly in the block entity's data each tick, then
 * {@link CapacitorBankTextureManager#disposeAll() disposes} the bank textures so the face is redrawn.</p>
 *
 * <p>The write reuses what the gameplay keeps its fill in — {@link FeStackFill} to spread it,
 * {@link FeBankMerge} to split the storage, {@link CapacitorBankBlock.Segment} to find ends, middle and
 * single.</p>
 */
public final class FeBanks
{
    private FeBanks()
    {
    }

    /**
     * The banks of one part, and the index of that part in the recording.
     */
    public record Pool(BlockPos[] members, int part)
    {
    }

    /**
     * Places the banks {@code from} (inclusive) to {@code to} (exclusive) and writes the first {@code to}
     * of them empty.
     */
    public static KitInstruction place(final Pool pool, final int from, final int to, final FePonderChapters.Bank.Stock stock, final int startTick)
    {
        // A one-tick instruction starting at startTick; all its work happens in the single step.
        return new KitInstruction(startTick, 1)
        {
            @Override
            protected void step(final PonderScene scene, final int elapsed, final boolean resumed)
            {
                final PonderLevel world = scene.getWorld();
                // Every placed bank gets the default state, and write then sets its SEGMENT from
                // its neighbours.
                final BlockState state = ModBlocks.CAPACITOR_BANK.get().defaultBlockState();
                for (int i = from; i < to; i++)
                {
                    world.setBlock(pool.members()[i], state, 0);
                }
                // All of the first to banks are rewritten, not only the new ones, because each
                // bank's capacity share depends on how many stand; their charge and rates are
                // reset to zero.
                write(world, pool.members(), to, 0, 0, 0, stock);
                // Queues a redraw of every world section so the newly set blocks appear.
                scene.forEach(WorldSectionElementImpl.class, WorldSectionElementImpl::queueRedraw);
                refresh();
            }
        };
    }

    /**
     * Share the charge of each part among its banks, as read from the recording at the warped tick.
     */
    public static KitInstruction charge(
        final List<Pool> pools,
        final List<IntUnaryOperator> standing,
        final FePonderGrid.Recording recording,
        final FePonderChapters.Warp warp,
        final FePonderChapters.Bank.Stock stock,
        final int startTick,
        final int duration)
    {
        final List<IntUnaryOperator> storedAt = new ArrayList<>();
        final List<IntUnaryOperator> flowAt = new ArrayList<>();
        for (final Pool pool : pools)
        {
            // Each supplier maps the elapsed tick through warp to a recording tick, then to a
            // sample index with at, and reads this pool's part row; each lambda captures its own
            // pool, so it reads only that part.
            storedAt.add(t -> recording.energy[pool.part()][recording.at(warp.tick(t))]);
            flowAt.add(t -> recording.flow[pool.part()][recording.at(warp.tick(t))]);
        }
        return charge(pools, standing, storedAt, flowAt, stock, startTick, duration);
    }

    /**
     * Sets the charge of each pool every tick, skipping the write when nothing visible changed.
     */
    public static KitInstruction charge(
        final List<Pool> pools,
        final List<IntUnaryOperator> standing,
        final List<IntUnaryOperator> storedAt,
        final List<IntUnaryOperator> flowAt,
        final FePonderChapters.Bank.Stock stock,
        final int startTick,
        final int duration)
    {
        return new KitInstruction(startTick, duration)
        {
            // Last key written per pool, indexed like pools, and compared on each step to skip
            // writes that would change nothing visible.
            private final int[] signature = new int[pools.size()];

            @Override
            protected void begin(final PonderScene scene)
            {
                // Reset on begin so the first step writes every standing pool, whatever an earlier
                // run left behind.
                Arrays.fill(signature, Integer.MIN_VALUE);
            }

            @Override
            protected void step(final PonderScene scene, final int elapsed, final boolean resumed)
            {
                final PonderLevel world = scene.getWorld();
                boolean drawn = false;

                for (int part = 0; part < pools.size(); part++)
                {
                    final Pool pool = pools.get(part);
                    // Number of this pool's banks standing at this elapsed tick; a pool not yet
                    // placed keeps its old signature, so it is written on the first tick it has
                    // banks.
                    final int count = standing.get(part).applyAsInt(elapsed);
                    if (count <= 0)
                    {
                        continue; // still to be placed
                    }
                    final int level = storedAt.get(part).applyAsInt(elapsed);
                    final int flow = flowAt.get(part).applyAsInt(elapsed);
                    // Positive flow is input and negative is output, so a flow of -40 gives inRate
                    // 0 and outRate 40.
                    final int inRate = Math.max(0, flow);
                    final int outRate = Math.max(0, -flow);

                    // the stored energy is quantised to 1/2048 of the capacity, so small changes write nothing
                    final int key = ((count * 31 + level / Math.max(1, stock.capacity(count) / 2048)) * 31 + inRate) * 31 + outRate;
                    // Example: with a capacity of 20480 the step is 10, so levels 100 to 109 give
                    // the same key and nothing is rewritten; below a capacity of 2048 the divisor
                    // clamps to 1 and every level change counts.
                    if (key == signature[part])
                    {
                        continue;
                    }
                    signature[part] = key;

                    write(world, pool.members(), count, level, inRate, outRate, stock);
                    drawn = true;
                }

                if (drawn)
                {
                    // Textures are disposed at most once per tick, and only when some pool was
                    // actually written.
                    refresh();
                }
            }
        };
    }

    /**
     * Splits the capacity and the stored energy over the first {@code count} members, bottom up, and writes
     * each bank's share, with the rates on the first bank only.
     */
    static void write(
        final PonderLevel level,
        final BlockPos[] members,
        final int count,
        final int stored,
        final int in,
        final int out,
        final FePonderChapters.Bank.Stock stock)
    {
        // Per-bank capacity shares for the total capacity at this count; energy starts at zero and
        // fillBottomUp distributes stored into it within those shares, starting from index 0.
        final int[] capacity = FeBankMerge.shareCapacity(stock.capacity(count), count);
        final int[] energy = new int[count];
        FeStackFill.fillBottomUp(energy, capacity, stored);

        for (int i = 0; i < count; i++)
        {
            final BlockPos pos = members[i];

            // the segment follows from the neighbours in the pool
            final BlockState state = level.getBlockState(pos);
            if (state.hasProperty(CapacitorBankBlock.SEGMENT))
            {
                final CapacitorBankBlock.Segment segment = segment(members, count, pos);
                if (state.getValue(CapacitorBankBlock.SEGMENT) != segment)
                {
                    // The state is only set when the segment differs, so a bank that is already
                    // right is left untouched.
                    level.setBlock(pos, state.setValue(CapacitorBankBlock.SEGMENT, segment), 0);
                }
            }

            final BlockEntity be = level.getBlockEntity(pos);
            if (be == null)
            {
                continue;
            }

            // only these keys are overwritten in the block entity's saved data
            try
            {
                // Saving the whole tag and loading it back keeps every other key the block entity
                // stores.
                final CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
                tag.putInt("Energy", energy[i]);
                tag.putInt("Cap", capacity[i]);
                // The rates go on the first member only and the rest get 0; Rate is the net in
                // minus out, so in 30 and out 50 give -20.
                tag.putInt("InRate", i == 0 ? in : 0);
                tag.putInt("OutRate", i == 0 ? out : 0);
                tag.putInt("Rate", i == 0 ? in - out : 0);
                be.loadWithComponents(tag, level.registryAccess());
            }
            catch (final RuntimeException e)
            {
                // logged per bank, so the remaining banks are still written
                CreateStats.LOGGER.warn("[Ponder] a bank's charge could not be written: {}", e.toString());
            }
        }
    }

    /**
     * Picks a bank's segment from which of the first count members sit directly above or below it
     * in the same column, ignoring all others. Example: members at y 64, 65 and 66 of one column
     * give BOTTOM, MIDDLE and TOP, and a lone bank is SINGLE.
     */
    static CapacitorBankBlock.Segment segment(final BlockPos[] members, final int count, final BlockPos pos)
    {
        boolean hasAbove = false;
        boolean hasBelow = false;
        for (int i = 0; i < count; i++)
        {
            final BlockPos peer = members[i];
            if (peer.getX() != pos.getX() || peer.getZ() != pos.getZ())
            {
                continue;
            }
            if (peer.getY() == pos.getY() + 1)
            {
                hasAbove = true;
            }
            else if (peer.getY() == pos.getY() - 1)
            {
                hasBelow = true;
            }
        }
        if (hasAbove && hasBelow)
        {
            return CapacitorBankBlock.Segment.MIDDLE;
        }
        return hasAbove ? CapacitorBankBlock.Segment.BOTTOM : hasBelow ? CapacitorBankBlock.Segment.TOP : CapacitorBankBlock.Segment.SINGLE;
    }

    /**
     * Disposes every bank texture so each face is drawn again from current data; a failure is
     * logged and not rethrown, so the calling step carries on.
     */
    static void refresh()
    {
        try
        {
            CapacitorBankTextureManager.disposeAll();
        }
        catch (final RuntimeException e)
        {
            CreateStats.LOGGER.warn("[Ponder] the bank's face could not be refreshed: {}", e.toString());
        }
    }
}
