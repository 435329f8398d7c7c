/*
 * Declares the callbacks a block uses to take data pushed by sources: one call per published
 * value, plus methods that set the source type and register or update a source by position.
 */
package com.alsator.blockentity;

import com.alsator.data.MetricType;

import net.minecraft.core.BlockPos;

/**
 * Receiver of automatic data pushes from data sources.
 */
public interface IAutoDataReceiver {

    /**
     * Called once per published channel.
     *
     * @param sourcePos  position of the entity that produced this data
     * @param sourceType key identifying the source type
     * @param label      channel label
     * @param unit       unit string
     * @param value      the channel value
     * @param metricType kind of the channel's value
     */
    void onAutoData(
            BlockPos sourcePos,
            String sourceType,
            String label,
            String unit,
            float value,
            MetricType metricType);

    /**
     * Takes a source-type key in the same form as onAutoData's sourceType.
     */
    void setSourceType(String sourceType);

    SourceConfig registerOrUpdateSource(BlockPos sourcePos, String sourceType);
}
