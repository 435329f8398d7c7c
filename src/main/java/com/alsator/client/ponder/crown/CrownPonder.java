/*
 * Drives the Spark Crown scene from CrownPonderScript: drive writes each tick's frame into the
 * crown's block entity as a sync tag, power builds bead streams along the breaker-to-connector and
 * connector-to-stud wires, and drawText and drawColour caption the store. Every method recomputes
 * from CrownPonderScript.at(tick), so they all agree on the same frame for a given tick. The
 * position helpers turn the script's block coordinates into world points for crown studs, relay
 * connectors and breaker studs, which power uses as wire ends.
 */
package com.alsator.client.ponder.crown;

import com.alsator.CreateStats;
import com.alsator.block.ConnectorAnchor;
import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.core.CrownHold;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.core.CrownState;
import com.alsator.chunkloader.core.CrownStuds;
import com.alsator.chunkloader.ponder.CrownPonderScript;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.SceneClock;
import com.alsator.client.ponder.fe.FeFlow;
import com.alsator.client.ponder.fe.FePaths;
import com.alsator.power.MainBreakerStuds;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.renderer.PowerConnectorRenderer;

import java.util.List;
import java.util.Locale;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Glue between {@link CrownPonderScript} and the scene.
 *
 * <p>The tick's state is planted by writing the sync tag into the block entity
 * and letting {@link SparkCrownBE#readClient} read it.</p>
 */
public final class CrownPonder
{
    private CrownPonder() {}

    /** The way the crown faces in the scene. */
    public static final Direction FACING = Direction.SOUTH;

    static BlockPos pos(int[] xyz)
    {
        return new BlockPos(xyz[0], xyz[1], xyz[2]);
    }

    /** The world position of one of the crown's studs. */
    public static Vec3 stud(int index)
    {
        // The stud's offset for the crown's facing is added to the crown block's integer corner,
        // giving a world point inside that block.
        double[] p = CrownStuds.attachPoint(CrownStuds.turnsFor(FACING.getName()), index);

        BlockPos at = pos(CrownPonderScript.CROWN);
        return new Vec3(at.getX() + p[0], at.getY() + p[1], at.getZ() + p[2]);
    }

    /** The relay's connector - where the line actually alights. */
    public static Vec3 connector(int[] at)
    {
        // The terminal offset comes from the connector renderer for an upward-facing,
        // centre-anchored connector and is added to the relay's block corner.
        var t = PowerConnectorRenderer.connectorTerminal(Direction.UP, ConnectorAnchor.CENTER);
        return new Vec3(at[0] + t.x, at[1] + t.y, at[2] + t.z);
    }

    /** The world position of a breaker stud. */
    public static Vec3 breakerStud(MainBreakerStuds.Stud which)
    {
        // The breaker's stud anchor is taken for an upward facing and added to BREAKER's block
        // corner.
        Vec3 p = MainBreakerStuds.anchor(Direction.UP, which);
        int[] at = CrownPonderScript.BREAKER;
        return new Vec3(at[0] + p.x, at[1] + p.y, at[2] + p.z);
    }

    /** The tile ids a reading owns, packed as they ride the sync tag. */
    static long[] picks(int count)
    {
        // A negative count gives an empty array instead of throwing; otherwise the first count
        // tiles in script order are packed, so a count of 3 packs tiles 0, 1 and 2.
        long[] packed = new long[Math.max(0, count)];
        for (int n = 0; n < packed.length; n++)
        {
            int[] t = CrownPonderScript.tile(n);
            packed[n] = CrownRegion.pack(t[0], t[1]);
        }
        return packed;
    }

    /**
     * Present the Crown as the script's frame for every tick inside this
     * window.
     */
    public static KitInstruction drive(int start, int duration)
    {
        BlockPos at = pos(CrownPonderScript.CROWN);
        BlockPos connectorA = pos(CrownPonderScript.CONNECTOR_A);
        BlockPos connectorB = pos(CrownPonderScript.CONNECTOR_B);

        return new KitInstruction(start, duration)
        {
            @Override
            protected void step(PonderScene scene, int tick, boolean resuming)
            {
                PonderLevel world = scene.getWorld();
                SceneClock.set(world, tick);

                if (!(world.getBlockEntity(at) instanceof SparkCrownBE be)) return;

                CrownPonderScript.Frame frame = CrownPonderScript.at(tick);

                // Each landed line is an HV wire from its connector to a stud.
                CompoundTag data = new CompoundTag();
                // The tag is rebuilt from scratch each tick; Stud0 and Stud1 are written only for
                // landed lines, each as its connector's packed position with the HV tier ordinal.
                data.putInt("Tier", 0);
                data.putInt("Lock", 0);
                if (frame.lineA())
                {
                    data.putLong("Stud0", connectorA.asLong());
                    data.putInt("StudTier0", WireTier.HV.ordinal());
                }
                if (frame.lineB())
                {
                    data.putLong("Stud1", connectorB.asLong());
                    data.putInt("StudTier1", WireTier.HV.ordinal());
                }
                data.putString("OwnerName", "");
                // The crown state travels packed as a long array, together with the blocking id
                // and one packed tile for each picked reading.
                data.putLongArray("Crown", frame.state().pack());
                data.putString("Blocking", frame.state().blockingId());
                data.putLongArray("ClientPicks", picks(frame.state().picked()));

                try
                {
                    // If the read throws, the failure is logged and the scene keeps running.
                    be.readClient(data, world.registryAccess());
                }
                catch (RuntimeException ex)
                {
                    CreateStats.LOGGER.warn("[Ponder] the Spark Crown's state could not be set: {}", ex.toString());
                }
            }
        };
    }

    /**
     * Energy beads along the wires: breaker to each relay connector, and each
     * connector to its crown stud once that line has landed.
     */
    public static KitInstruction power(Object target, int start, int duration)
    {
        net.minecraft.world.phys.Vec3 ca = connector(CrownPonderScript.CONNECTOR_A);
        net.minecraft.world.phys.Vec3 cb = connector(CrownPonderScript.CONNECTOR_B);

        // All four wires use the standard slack, so each bead path sags along a catenary between
        // its two ends.
        double slack = WireTension.STANDARD.slack();
        FePaths.Path in0 = new FePaths.Path(FePaths.catenary(breakerStud(MainBreakerStuds.Stud.INPUT),  ca, slack));
        FePaths.Path out1 = new FePaths.Path(FePaths.catenary(breakerStud(MainBreakerStuds.Stud.OUTPUT), cb, slack));
        FePaths.Path c0 = new FePaths.Path(FePaths.catenary(ca, stud(0), slack));
        FePaths.Path c1 = new FePaths.Path(FePaths.catenary(cb, stud(1), slack));

        // The breaker legs always carry beads, and each crown leg shows them only once its line
        // has landed; input feeds connector A and stud 0, output feeds connector B and stud 1, and
        // each pair moves at that stud's share.
        return FeFlow.beads(target,
                List.of(
                        FeFlow.Stream.wire(in0, t -> share(t, 0), WireTier.HV, t -> true),
                        FeFlow.Stream.wire(out1, t -> share(t, 1), WireTier.HV, t -> true),
                        FeFlow.Stream.wire(c0, t -> share(t, 0), WireTier.HV, t -> CrownPonderScript.landed(0, t)),
                        FeFlow.Stream.wire(c1, t -> share(t, 1), WireTier.HV, t -> CrownPonderScript.landed(1, t))
                ),
                0x58DC7A, start, duration);
    }

    /**
     * The part of the crown's intake carried by the given stud at this tick, as
     * {@link CrownStuds#split} divides it.
     */
    public static double share(int tick, int confirmed)
    {
        CrownState s = CrownPonderScript.at(tick).state();
        // The split divides the intake between the two studs using their ratings and whether each
        // is wired; it is read at index confirmed, the same stud numbers that power passes.
        int[] split = CrownStuds.split(s.intakeFePerTick(),
                s.studARating(), s.studBRating(), s.studAWired(), s.studBWired());
        return split[confirmed];
    }

    /**
     * The floating caption over the store: the draw in FE/t.
     */
    public static String drawText(int tick)
    {
        CrownState s = CrownPonderScript.at(tick).state();
        // Locale.ROOT with %,d groups thousands with commas whatever the system locale, so 12000
        // reads "12,000 FE/t".
        return String.format(Locale.ROOT, "%,d FE/t", s.drawFePerTick());
    }

    /** Caption colours: fed, riding, and not holding. */
    static final int FED = 0xFFFFFF;
    static final int RIDING = 0xFFB347;
    static final int DARK = 0x9AA3AD;

    public static int drawColour(int tick)
    {
        CrownState s = CrownPonderScript.at(tick).state();
        // The hold check comes before the phase: a held value of zero or below is always DARK,
        // otherwise RIDING shows in the riding phase and FED in any other.
        if (s.held() <= 0) return DARK;
        return s.phase() == CrownHold.Phase.RIDING ? RIDING : FED;
    }
}
