/*
 * Acts as a Create Display Link target that ignores the text it receives and instead uses the
 * link's source block to record a sensor position on the linked VCC block entity. resolve finds
 * that entity at the target position, acceptText classifies the source block entity and stores its
 * position under the matching sensor index, and provideStats reports a one-line target.
 */
package com.alsator.vccmk2;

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

/** Display Link hedefi: bağlanan kaynak blok tipine göre VCC'ye sensör konumu kaydeder
 *  (0 gimbal, 1 altitude, 2 velocity, 3 Navigation Table). Metnin kendisi kullanılmaz. */
public class VccMk2DisplayTarget extends DisplayTarget {

    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context) {
        VccMk2BlockEntity d = resolve(context);
        if (d == null) return;
        Level level = context.level();
        if (level == null) return;
        BlockPos lp = context.getSourcePos();
        if (lp == null) return;
        BlockEntity sblLt = context.getSourceBlockEntity();
        // Falls back to a world lookup when the context carries no source block entity.
        if (sblLt == null) sblLt = level.getBlockEntity(lp);
        if (sblLt == null) return;
        // Konum yalnız değiştiğinde yeniden kaydedilir.
        if (SableBridge.matchesGimbalSensor(sblLt)) {
            // The checks run in order, so a source matching several kinds is recorded only under
            // the first of gimbal, altitude, velocity and navigation table; immutable() stores a
            // copy that later changes to lp cannot alter.
            if (!lp.equals(d.sensorManualPos(0))) d.setManualGimbalPos(lp.immutable());
        } else if (SableBridge.matchesAltitudeSensor(sblLt)) {
            if (!lp.equals(d.sensorManualPos(1)))
                d.setManualAltitudePos(lp.immutable());
        } else if (SableBridge.matchesVelocitySensor(sblLt)) {
            if (!lp.equals(d.sensorManualPos(2)))
                d.setManualVelocityPos(lp.immutable());
        } else if (SableBridge.matchesNavTable(sblLt)) {
            if (!lp.equals(d.sensorManualPos(3)))
                d.setManualNavTablePos(lp.immutable());
        }
    }

    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        // One row of up to 32 characters.
        return new DisplayTargetStats(1, 32, this);
    }

    public void reset(DisplayLinkContext context) {}

    @Nullable
    private static VccMk2BlockEntity resolve(DisplayLinkContext context) {
        net.minecraft.world.level.Level level = context.level();
        if (level == null) return null;
        BlockPos tp = context.getTargetPos();
        if (tp == null) return null;
        // Only the SableBridge lookup is used here, with no world fallback of the kind
        // VccMk2Menu.resolve has.
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, tp);
        return be instanceof VccMk2BlockEntity vcc ? vcc : null;
    }
}
