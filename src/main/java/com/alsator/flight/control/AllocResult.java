package com.alsator.flight.control;

import java.util.EnumMap;

/**
 * Allocator output.
 *
 * @param rpm          signed RPM per binding
 * @param achieved     what the wrench actually delivers after clipping
 * @param feedback     per-PID-axis saturation signal, indexed by {@link PidChannel}.
 */
public record AllocResult(int[] rpm, Wrench6 achieved, EnumMap<PidChannel, AxisSaturation> feedback) {}
