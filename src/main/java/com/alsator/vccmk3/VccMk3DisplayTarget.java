/*
 * Turns a Create display link aimed at a Mk III controller into a sensor binding. Each time the
 * link pushes text, the target finds the controller, finds the link's source block entity,
 * classifies it through the bridge predicates and calls bindSensor with the matching key and the
 * source position. The pushed text is never read, so the link acts only as a pairing signal.
 */
package com.alsator.vccmk3;

import com.alsator.flight.bridge.SableBridge;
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
 * Display-link target that lets a Create display link bind a sensor into the
 * VCC Mk III controller.
 *
 * <p>The link's source block is classified with the {@link SableBridge}
 * predicates (gimbal / altitude / velocity / optical) and bound to the
 * controller under the matching sensor key; the text itself is ignored.
 */
public class VccMk3DisplayTarget extends DisplayTarget {

    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext ctx) {
        // Links pointing at anything other than a Mk III controller do nothing.
        VccMk3BlockEntity ctrl = resolveController(ctx);
        if (ctrl == null) return;

        Level level = ctx.level();
        BlockPos sourcePos = ctx.getSourcePos();
        if (level == null || sourcePos == null) return;

        BlockEntity srcBE = ctx.getSourceBlockEntity();
        // Falls back to looking up the block entity at the source position when the context
        // supplies none.
        if (srcBE == null) srcBE = level.getBlockEntity(sourcePos);
        // The predicates are tried in the order gimbal, altitude, velocity, optical. The first
        // match wins, and a source that matches none binds nothing.
        if (srcBE == null) return;

        // Classify the source block and bind it under the matching sensor key.
        if (SableBridge.matchesGimbalSensor(srcBE)) {
            ctrl.bindSensor("gimbal", sourcePos);
        } else if (SableBridge.matchesAltitudeSensor(srcBE)) {
            ctrl.bindSensor("altitude", sourcePos);
        } else if (SableBridge.matchesVelocitySensor(srcBE)) {
            ctrl.bindSensor("velocity", sourcePos);
        } else if (SableBridge.matchesOpticalSensor(srcBE)) {
            ctrl.bindSensor("optical", sourcePos);
        }
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext ctx) {
        // Signal-only link: the text payload is ignored; one line of 32 characters.
        return new DisplayTargetStats(1, 32, this);
    }

    @Nullable
    private static VccMk3BlockEntity resolveController(DisplayLinkContext ctx) {
        // Null when the target is not a VccMk3BlockEntity.
        BlockEntity target = ctx.getTargetBlockEntity();
        if (target instanceof VccMk3BlockEntity vcc) return vcc;
        return null;
    }
}
