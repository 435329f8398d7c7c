package com.alsator.aerial;

/** Marker interface for aerial telemetry blocks. */
public interface AerialTelemetryBlock {
}
