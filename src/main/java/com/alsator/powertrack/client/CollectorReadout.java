/*
 * Builds the goggle tooltip lines for a Current Collector, either placed as a block or carried on
 * a contraption. Both entry points work out a world-space centre, a trail direction and a side
 * direction, then hand them to describe. describe runs ClientRail.place and branches three ways:
 * the shoe is touching, a rail is in sight but out of reach, or there is no rail target at all.
 * Lines are only ever appended to the caller's list.
 */
package com.alsator.powertrack.client;

import com.alsator.power.FeGoggle;
import com.alsator.power.FeRates;
import com.alsator.powertrack.CollectorGeometry;
import com.alsator.powertrack.SectionView;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The goggle readout of a Current Collector, shared by a placed block and one carried on a
 * train car. It reports where the shoe rests against the rail and, for a carried collector,
 * the current flowing between the car and the rail.
 */
public final class CollectorReadout {

    private CollectorReadout() {
    }

    /**
     * For a placed block the trail always points the +1 way along the axis read from the rail. The
     * side is the other horizontal axis, and the centre offset is 0. -1 is passed as the
     * contraption id, which describe reads only when carried is true.
     */
    public static void placed(List<Component> lines, Level level, BlockPos pos, BlockState state) {
        Vec3 centre = Vec3.atCenterOf(pos);
        Direction.Axis axis = CurrentCollectorRenderer.placedAxis(level, centre, state);
        describe(lines, level, centre, CollectorGeometry.trailLocal(axis, 1),
                CollectorGeometry.trailLocal(CollectorGeometry.across(axis), 1), 0, false, -1);
    }

    /**
     * Only a CarriageContraptionEntity is described. Any other contraption, or a carriage with no
     * shoe data yet, adds a single line and returns without solving a placement.
     */
    public static void carried(List<Component> lines, AbstractContraptionEntity contraption, BlockPos pos) {
        if (!(contraption instanceof CarriageContraptionEntity)) {
            lines.add(FeGoggle.warn("    Not on a train: only a train's car rides the rail"));
            return;
        }
        Level level = contraption.level();
        // The lookup is keyed by entity id and local block position at the current game time. Null
        // means nothing has been recorded for this collector yet.
        ClientRail.Carried carried = ClientRail.carried(contraption.getId(), pos, level.getGameTime());
        if (carried == null) {
            lines.add(FeGoggle.dim("    Shoe: not heard from yet"));
            return;
        }
        describe(lines, level, carried.centre(), carried.trail(), carried.side(), carried.centreOffset(), true,
                contraption.getId());
    }

    /**
     * Appends the shoe's state, and for a carried collector also the current between car and rail.
     * contraption is used only when carried is true.
     */
    private static void describe(List<Component> lines, Level level, Vec3 centre, Vec3 trail, Vec3 side,
                                 double centreOffset, boolean carried, int contraption) {
        CollectorGeometry.Placement placement =
                ClientRail.place(level, centre, trail, side, centreOffset, carried);
        // The sign only says which side the sled ran to, and the messages and thresholds here need
        // just the distance.
        double slide = Math.abs(placement.slide());
        if (placement.rest().touching()) {
            Vec3 contact = CollectorGeometry.shoeAt(placement.slid(), trail, placement.rest().angleDeg());
            // The probe is centred on the shoe's contact point after the slide and lean, so the
            // section shown is the one the shoe actually touches.
            ClientRail.Under under = ClientRail.railUnder(level, contact.x, contact.y, contact.z, 0.28125, 1.0, 2.0);
            lines.add(FeGoggle.ok("    Shoe on the conductor rail"));
            // Run-outs under 0.05 block are too small to mention.
            if (slide >= 0.05) {
                lines.add(FeGoggle.dim("    Sled run out " + blocks(slide) + " to reach it"));
            }
            SectionView view = under == null ? null : under.view();
            if (view != null) {
                lines.add(view.stateLine("    Section "));
            }
            if (carried) {
                // A positive current flows into the car and a negative one flows back to the rail.
                // At zero a warning is shown only when the section's state is 2, which the message
                // calls live.
                int current = ClientRail.currentOf(contraption, level.getGameTime());
                if (current > 0) {
                    lines.add(FeGoggle.ok("    Charging this car " + FeRates.perTick(current)));
                } else if (current < 0) {
                    lines.add(FeGoggle.ok("    Giving to the rail " + FeRates.perTick(-current)));
                } else if (view != null && view.state() == 2) {
                    lines.add(FeGoggle.warn("    Live, but this car takes nothing:"));
                    lines.add(FeGoggle.warn("    no Capacitor Bank on this car, or it is full"));
                }
            }
        } else if (placement.target() != null) {
            // The sled can run out at most one and a half blocks to either side.
            if (slide >= 1.499999) {
                lines.add(FeGoggle.warn("    Out of reach: the rail is more than " + blocks(1.5) + " across"));
                lines.add(FeGoggle.dim("    Hang it on the car's centre line, or a block to either side"));
                return;
            }
            Vec3 where = placement.slid();
            ClientRail.Under under = ClientRail.railUnder(level, where.x, where.y, where.z, 0.28125, 1.0, 2.0);
            lines.add(FeGoggle.warn("    Over a gap: "
                    + (under == null ? "no rail here" : PowerTrackGoggles.gapLine(under.gap()))));
            lines.add(FeGoggle.dim("    The shoe hangs on its stop until rail comes back"));
        } else {
            // With no rail target this probe is wider and deeper than the shoe probes, looking
            // straight down from the block centre for any Power Track.
            ClientRail.Under under = ClientRail.railUnder(level, centre.x, centre.y, centre.z, 2.0, 0.25, 8.0);
            if (under == null) {
                lines.add(FeGoggle.warn("    No Power Track under this block"));
                lines.add(FeGoggle.dim("    Ordinary track has no conductor rail"));
                return;
            }
            // The gap is measured from the block's bottom face to the rail floor. For example,
            // centre.y 65.5 over floorY 64 gives 1 and passes, while 66.5 gives 2 and warns.
            long above = Math.round(centre.y - 0.5 - under.hit().floorY());
            if (above != 1) {
                lines.add(FeGoggle.warn("    " + above + " blocks above the track: it must be exactly 1"));
                lines.add(FeGoggle.dim("    In the bogies' layer, hung under the car floor"));
            } else {
                lines.add(FeGoggle.warn("    Out of reach: the rail is "
                        + blocks(under.hit().lateral()) + " to the side"));
                lines.add(FeGoggle.dim("    Hang it on the car's centre line, or a block to either side"));
            }
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot. Values within 0.05 of 1 read as singular: 1.0
     * gives "1.0 block" and 1.5 gives "1.5 blocks".
     */
    private static String blocks(double value) {
        return String.format(Locale.ROOT, "%.1f %s", value,
                Math.abs(value - 1.0) < 0.05 ? "block" : "blocks");
    }
}
