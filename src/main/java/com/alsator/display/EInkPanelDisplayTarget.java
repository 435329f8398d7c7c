/*
 * Receives Display Link output for an E-Ink panel. acceptText first finds the panel, then tries
 * structured readers: optional compat helpers, then the generic instrument auto-read. Each reader
 * writes metrics straight to the panel and ends the call when it succeeds. Otherwise the incoming
 * components are joined into one string, parsed for a value and type, and passed to the panel with
 * a source-type label. provideStats advertises one row of 24 columns.
 */
package com.alsator.display;

import com.alsator.CreateStats;
import com.alsator.blockentity.EInkPanelBE;
import com.alsator.compat.CreateAdditionCompat;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.DieselCompat;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.compat.NewAgeCompat;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.compat.SimulatedCompat;
import com.alsator.compat.SimulatedCompatHelper;
import com.alsator.data.MetricParser;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class EInkPanelDisplayTarget extends DisplayTarget {

    @Override
    public void acceptText(int line, List<MutableComponent> components, DisplayLinkContext ctx) {
        EInkPanelBE self = resolvePanel(ctx);
        // With no panel found, the incoming text is dropped.
        if (self == null) return;

        BlockEntity source = ctx.getSourceBlockEntity();
        BlockPos sourcePos = ctx.getSourcePos();
        if (source != null) {
            // Any exception from compat or auto-read is logged at debug level and execution falls
            // through to plain-text parsing, so a failing reader still leaves a text path.
            try {
                if (readCompat(self, sourcePos, source, ctx)) {
                    return;
                }
                if (InstrumentSourceHelper.supportsAutoRead(source)) {
                    InstrumentSourceHelper.SourceReadout readout = InstrumentSourceHelper.readSource(source, null);
                    // An auto-read with no metrics is not treated as a success; the plain text is
                    // used instead.
                    if (!readout.metrics().isEmpty()) {
                        self.replaceAutoData(sourcePos, readout.sourceType(), readout.metrics());
                        return;
                    }
                }
            } catch (Exception e) {
                CreateStats.LOGGER.debug("E-Ink panel auto-read failed for {}: {}",
                        source.getClass().getSimpleName(), e.getMessage());
            }
        }

        // Components are joined with single spaces, with no separator before the first; for
        // example "Speed" and "64 RPM" become "Speed 64 RPM".
        StringBuilder sb = new StringBuilder();
        for (MutableComponent c : components) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(c.getString());
        }
        String raw = sb.toString().trim();
        // Whitespace-only input leaves the panel unchanged.
        if (raw.isEmpty()) return;

        MetricParser.ParseResult result = MetricParser.parseWithType(raw);
        String sourceType = StatsDisplayTarget.getStatsDisplayLinkSourceType(source);
        // A generic container type is replaced by the source block's display name, so the panel
        // shows which block sent the text.
        if (StatsDisplayTarget.isGenericContainerType(sourceType)) {
            sourceType = source.getBlockState().getBlock().getName().getString();
        }
        self.acceptTextLine(line, raw, result.value(), result.type(), sourceType);
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        return new DisplayTargetStats(1, 24, this);
    }

    /**
     * Checks run in a fixed priority: Create Addition, New Age, Simulated, then Diesel. A helper
     * is tried only when its compat reports available, and the first one returning true stops the
     * chain. Only the Diesel helper also receives the link's source config.
     */
    private static boolean readCompat(EInkPanelBE self, BlockPos sourcePos, BlockEntity source, DisplayLinkContext ctx) {
        if (CreateAdditionCompat.isAvailable() && CreateAdditionCompatHelper.emitAutoData(self, sourcePos, source)) {
            return true;
        }
        if (NewAgeCompat.isAvailable() && NewAgeCompatHelper.emitAutoData(self, sourcePos, source)) {
            return true;
        }
        if (SimulatedCompat.isAvailable() && SimulatedCompatHelper.emitAutoData(self, sourcePos, source)) {
            return true;
        }
        return DieselCompat.isAvailable() && DieselCompatHelper.emitAutoData(self, sourcePos, source, ctx.sourceConfig());
    }

    @Nullable
    private static EInkPanelBE resolvePanel(DisplayLinkContext ctx) {
        // The context's target entity is used first. Otherwise the entity is looked up at the
        // target position, and null is returned when the level or the position is missing.
        if (ctx.getTargetBlockEntity() instanceof EInkPanelBE panel) {
            return panel;
        }

        Level level = ctx.level();
        BlockPos targetPos = ctx.getTargetPos();
        if (level == null || targetPos == null) return null;
        return level.getBlockEntity(targetPos) instanceof EInkPanelBE panel ? panel : null;
    }
}
