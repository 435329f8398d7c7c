/*
 * Builds display text from a cine camera: a recording timer line while recording, a
 * target-and-state line, then four telemetry lines while locked or a last-run summary otherwise.
 * The list is cut to the target's row count at the end. If the linked block is not a camera, the
 * block entity directly below it is tried instead.
 */
package com.alsator.display;

import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.core.FilmFormat;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Display-link source for a {@link CineCameraBE}. If the source block is not
 * a cine camera, the block entity directly below the source position is used.
 */
public class CineCameraDisplaySource extends DisplaySource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity sbe = context.getSourceBlockEntity();
        // The fallback lookup needs a level. Without one, a non-camera source gives no text.
        if (!(sbe instanceof CineCameraBE) && context.level() != null) {
            sbe = context.level().getBlockEntity(context.getSourcePos().below());
        }
        if (!(sbe instanceof CineCameraBE cine)) return EMPTY;

        List<MutableComponent> lines = new ArrayList<>();
        if (cine.recording()) {
            // Seconds are ticks divided by 20 and by the speed factor. For example, 2400 ticks at
            // a factor of 2 gives 60 s, shown as "01:00".
            long sec = (long) (cine.recordingTicks() / 20.0
                    / cine.filmSpeed().factor());
            // non-normal film speed is appended to the recording line
            String sp = cine.filmSpeed() == FilmFormat.Speed.NORMAL
                    ? "" : "  " + cine.filmSpeed().label();
            // Locale.ROOT keeps the number formatting the same whatever the server's locale.
            lines.add(Component.literal(String.format(Locale.ROOT,
                    "REC %02d:%02d  %s %d FPS%s", sec / 60, sec % 60,
                    cine.filmResolution().label(), cine.filmRate(), sp)));
        }

        // status: 1 = locked, 2 = seeking, otherwise none
        String name = cine.targetName().isEmpty() ? "?" : cine.targetName();
        MutableComponent st = switch (cine.status()) {
            case 1 -> Component.translatable("create_stats.cine_camera.status.locked");
            case 2 -> Component.translatable("create_stats.cine_camera.status.seeking");
            default -> Component.translatable("create_stats.cine_camera.status.none");
        };
        // target kind 0 shows only the state; others prefix the target name
        lines.add(cine.targetKind() == 0 ? st
                : Component.literal(name + "  ").append(st));
        // Only a locked status (1) adds the four telemetry lines.
        if (cine.status() == 1) {
            // locked: bearing/elevation, range, height/speed, climb/heading
            lines.add(Component.literal(String.format(Locale.ROOT,
                    "AZ %05.1f  EL %+05.1f", cine.bearing(), cine.elevation())));
            // The uncertainty is shown as at least 1, however small rangeSigma is.
            lines.add(Component.literal(String.format(Locale.ROOT,
                    "RNG %.0f +-%.0f", cine.range(), Math.max(1f, cine.rangeSigma()))));
            lines.add(Component.literal(String.format(Locale.ROOT,
                    "HGT %.1f  SPD ~%.1f", cine.height(), cine.speed())));
            lines.add(Component.literal(String.format(Locale.ROOT,
                    "CLB %+.1f  HDG %03.0f", cine.climb(), cine.heading())));
        }

        // last run summary, shown while not locked
        if (cine.status() != 1 && cine.runSeconds() > 0f) {
            // The summary needs a positive runSeconds. A missing run name shows as "?".
            lines.add(Component.translatable("create_stats.cine_camera.last_run",
                    cine.runName().isEmpty() ? "?" : cine.runName(),
                    String.format(Locale.ROOT, "%.0f", cine.runSeconds()),
                    String.format(Locale.ROOT, "%.0f", cine.runDistance()),
                    String.format(Locale.ROOT, "%.1f", cine.runTopSpeed()),
                    String.format(Locale.ROOT, "%.0f", cine.runTopHeight())));
        }
        // Extra lines are cut to the row count, keeping the first ones. For example, 6 lines on a
        // 4-row target keep the first 4. A target reporting 0 rows still gets one line, because
        // the cut keeps at least one.
        return lines.size() > stats.maxRows() ? lines.subList(0, Math.max(1, stats.maxRows())) : lines;
    }
}
