/*
 * Describes one link from a composite control to a target group. It holds the kind of output
 * produced and the scale, offset, clamp, inversion and optional limit overrides applied to it.
 * Instances are immutable: the canonical constructor enforces ids and output type and fills in the
 * route kind and note. toNbt and fromNbt round-trip the record, writing optional values only when
 * present, and FccCompositeControl saves and loads its routes through these two methods.
 */
package com.alsator.flight.workbench;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Route from one composite control to a target group/output. */
public record FccControlRoute(
    UUID id,
    UUID targetGroupId,
    FccOutputType outputType,
    double scale,
    double offset,
    double minClamp,
    double maxClamp,
    boolean invert,
    boolean reverseAllowed,
    @Nullable Double angleLimitOverride,
    @Nullable Double rateLimitOverride,
    String note,
    FccRouteKind routeKind,
    boolean systemOwned) {
  /**
   * A null id, target group id or output type throws IllegalArgumentException. A null route kind
   * becomes CUSTOM and a null note becomes empty.
   */
  public FccControlRoute {
    if (id == null) throw new IllegalArgumentException("id");
    if (targetGroupId == null) throw new IllegalArgumentException("targetGroupId");
    if (outputType == null) throw new IllegalArgumentException("outputType");
    routeKind = routeKind == null ? FccRouteKind.CUSTOM : routeKind;
    note = note == null ? "" : note;
  }

  /**
   * Builds a CUSTOM route that is not system-owned.
   */
  public FccControlRoute(
      UUID id,
      UUID targetGroupId,
      FccOutputType outputType,
      double scale,
      double offset,
      double minClamp,
      double maxClamp,
      boolean invert,
      boolean reverseAllowed,
      @Nullable Double angleLimitOverride,
      @Nullable Double rateLimitOverride,
      String note) {
    this(
        id,
        targetGroupId,
        outputType,
        scale,
        offset,
        minClamp,
        maxClamp,
        invert,
        reverseAllowed,
        angleLimitOverride,
        rateLimitOverride,
        note,
        FccRouteKind.CUSTOM,
        false);
  }

  public CompoundTag toNbt() {
    CompoundTag tag = new CompoundTag();
    tag.putUUID("Id", id);
    tag.putUUID("TargetGroupId", targetGroupId);
    tag.putString("OutputType", outputType.name());
    tag.putDouble("Scale", scale);
    tag.putDouble("Offset", offset);
    tag.putDouble("MinClamp", minClamp);
    tag.putDouble("MaxClamp", maxClamp);
    tag.putBoolean("Invert", invert);
    tag.putBoolean("ReverseAllowed", reverseAllowed);
    // An absent override leaves its key out entirely, and fromNbt reads that back as null rather
    // than zero.
    if (angleLimitOverride != null) tag.putDouble("AngleLimitOverride", angleLimitOverride);
    if (rateLimitOverride != null) tag.putDouble("RateLimitOverride", rateLimitOverride);
    if (!note.isEmpty()) tag.putString("Note", note);
    tag.putString("RouteKind", routeKind.name());
    tag.putBoolean("SystemOwned", systemOwned);
    return tag;
  }

  /**
   * Returns null when the tag lacks either UUID, and FccCompositeControl.fromNbt then drops the
   * route.
   */
  public static @Nullable FccControlRoute fromNbt(@Nullable CompoundTag tag) {
    if (tag == null || !tag.hasUUID("Id") || !tag.hasUUID("TargetGroupId")) return null;
    UUID id = tag.getUUID("Id");
    UUID targetGroupId = tag.getUUID("TargetGroupId");
    // A missing or unknown output type name falls back to RPM_DELTA.
    FccOutputType outputType = FccOutputType.safeValueOf(tag.getString("OutputType"), FccOutputType.RPM_DELTA);
    // A missing Scale defaults to 1 and missing clamps to -1 and 1, while a missing Offset reads
    // as 0.
    double scale = tag.contains("Scale") ? tag.getDouble("Scale") : 1.0d;
    double offset = tag.getDouble("Offset");
    double minClamp = tag.contains("MinClamp") ? tag.getDouble("MinClamp") : -1.0d;
    double maxClamp = tag.contains("MaxClamp") ? tag.getDouble("MaxClamp") : 1.0d;
    boolean invert = tag.getBoolean("Invert");
    boolean reverseAllowed = tag.getBoolean("ReverseAllowed");
    // contains tells an absent override (null) apart from a stored 0.
    Double angleLimitOverride =
        tag.contains("AngleLimitOverride") ? tag.getDouble("AngleLimitOverride") : null;
    Double rateLimitOverride =
        tag.contains("RateLimitOverride") ? tag.getDouble("RateLimitOverride") : null;
    String note = tag.getString("Note");
    FccRouteKind routeKind =
        FccRouteKind.safeValueOf(tag.getString("RouteKind"), FccRouteKind.CUSTOM);
    boolean systemOwned = tag.getBoolean("SystemOwned");
    return new FccControlRoute(
        id,
        targetGroupId,
        outputType,
        scale,
        offset,
        minClamp,
        maxClamp,
        invert,
        reverseAllowed,
        angleLimitOverride,
        rateLimitOverride,
        note,
        routeKind,
        systemOwned);
  }
}
