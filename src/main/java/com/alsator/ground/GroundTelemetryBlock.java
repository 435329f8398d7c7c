package com.alsator.ground;

/** Marker interface for ground telemetry blocks. */
public interface GroundTelemetryBlock {}
