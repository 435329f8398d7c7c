/*
 * Receives Create Display Link updates on the flight control computer and uses only the link's
 * source block, never the text. Each update resolves the FCC at the target position and fetches
 * the source block entity. If the source matches a sensor predicate, its position is bound as the
 * FCC's manual sensor position. If the source is a pathfinder computer, its guidance is forwarded
 * to the FCC.
 */
package com.alsator.flight.display;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Display Link target on the {@link FlightControlComputerBE}. The text itself is ignored: linking a
 * sensor as the source binds its position to the FCC, and linking a {@link PathfinderComputerBE}
 * feeds its guidance to the FCC.
 */
public class FccDisplayTarget extends DisplayTarget {

    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context) {
        FlightControlComputerBE fcc = resolveFcc(context);
        if (fcc == null) return;
        Level level = context.level();
        if (level == null) return;
        BlockPos srcPos = context.getSourcePos();
        if (srcPos == null) return;
        BlockEntity srcBe = context.getSourceBlockEntity();
        // The context's block entity is preferred, and the direct level lookup covers the case
        // where it is null. If there is still no entity, nothing is bound.
        if (srcBe == null) srcBe = level.getBlockEntity(srcPos);
        if (srcBe == null) return;

        // Sensor sources are matched via SableBridge predicates; the manual position is only
        // written when it differs from the current one.
        if (SableBridge.matchesGimbalSensor(srcBe)) {
            // The branches are tested in order, so a block that matches several predicates binds
            // only as the first of gimbal, altitude, velocity and nav table. A pathfinder is
            // considered only when no sensor predicate matched.
            if (!srcPos.equals(fcc.getGimbalPos())) fcc.setManualGimbalPos(srcPos);
        } else if (SableBridge.matchesAltitudeSensor(srcBe)) {
            if (!srcPos.equals(fcc.getAltitudeSensorPos())) fcc.setManualAltitudePos(srcPos);
        } else if (SableBridge.matchesVelocitySensor(srcBe)) {
            if (!srcPos.equals(fcc.getVelocitySensorPos())) fcc.setManualVelocityPos(srcPos);
        } else if (SableBridge.matchesNavTable(srcBe)) {
            if (!srcPos.equals(fcc.getNavTablePos())) fcc.setManualNavTablePos(srcPos);
        } else if (srcBe instanceof PathfinderComputerBE pathfinder) {
            // Pass the pathfinder's guidance to the FCC on every Display Link update.
            fcc.ingestPathfinderGuidance(pathfinder, srcPos);
        }
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        // Reports one row of 32 columns to the Display Link. These values only size the link's
        // text, which acceptText ignores.
        return new DisplayTargetStats(1, 32, this);
    }

    public void reset(DisplayLinkContext context) {
        // no-op
    }

    @Nullable
    private static FlightControlComputerBE resolveFcc(DisplayLinkContext context) {
        Level level = context.level();
        if (level == null) return null;
        BlockPos pos = context.getTargetPos();
        if (pos == null) return null;
        // The FCC is looked up through the bridge at the link's target position on every update. A
        // missing or different block entity yields null, and the update is dropped.
        Object live = SableBridge.getBlockEntityOnContraption(level, pos);
        return live instanceof FlightControlComputerBE f ? f : null;
    }
}
