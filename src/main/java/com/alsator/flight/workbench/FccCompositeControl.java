/*
 * Describes one user-facing control as an immutable record: its input range, shaping options, role
 * and the routes it drives, with NBT save and load. The canonical constructor enforces required
 * fields and fills defaults, and the shorter constructor builds a custom, non-system control with
 * no zone. toNbt writes every field except an empty zone key or an empty route list. fromNbt reads
 * them back with fallbacks so partial tags still give a usable control, and hands each route to
 * FccControlRoute.
 */
package com.alsator.flight.workbench;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Composite virtual control that fans out to its routes. */
public record FccCompositeControl(
    UUID id,
    String label,
    FccWidgetType widgetType,
    boolean springCentered,
    double inputMin,
    double inputMax,
    double neutralValue,
    double deadzone,
    FccCurveType curveType,
    String animationTheme,
    boolean advancedMode,
    FccControlRole role,
    String zoneKey,
    boolean systemOwned,
    List<FccControlRoute> routes) {
  /**
   * A null id, widget type or curve type, or a null or empty label, throws
   * IllegalArgumentException. Role, theme, zone key and routes fall back to defaults instead.
   */
  public FccCompositeControl {
    if (id == null) throw new IllegalArgumentException("id");
    if (label == null || label.isEmpty()) throw new IllegalArgumentException("label");
    if (widgetType == null) throw new IllegalArgumentException("widgetType");
    if (curveType == null) throw new IllegalArgumentException("curveType");
    role = role == null ? FccControlRole.CUSTOM : role;
    animationTheme = animationTheme == null ? "default" : animationTheme;
    zoneKey = zoneKey == null ? "" : zoneKey;
    // List.copyOf makes the routes unmodifiable and detached from the caller's list, and it
    // rejects null elements.
    routes = List.copyOf(routes == null ? List.of() : routes);
  }

  /**
   * Defaults role to CUSTOM, zone key to empty and systemOwned to false.
   */
  public FccCompositeControl(
      UUID id,
      String label,
      FccWidgetType widgetType,
      boolean springCentered,
      double inputMin,
      double inputMax,
      double neutralValue,
      double deadzone,
      FccCurveType curveType,
      String animationTheme,
      boolean advancedMode,
      List<FccControlRoute> routes) {
    this(
        id,
        label,
        widgetType,
        springCentered,
        inputMin,
        inputMax,
        neutralValue,
        deadzone,
        curveType,
        animationTheme,
        advancedMode,
        FccControlRole.CUSTOM,
        "",
        false,
        routes);
  }

  public CompoundTag toNbt() {
    CompoundTag tag = new CompoundTag();
    tag.putUUID("Id", id);
    tag.putString("Label", label);
    tag.putString("WidgetType", widgetType.name());
    tag.putBoolean("SpringCentered", springCentered);
    tag.putDouble("InputMin", inputMin);
    tag.putDouble("InputMax", inputMax);
    tag.putDouble("NeutralValue", neutralValue);
    tag.putDouble("Deadzone", deadzone);
    tag.putString("CurveType", curveType.name());
    tag.putString("AnimationTheme", animationTheme);
    tag.putBoolean("AdvancedMode", advancedMode);
    tag.putString("Role", role.name());
    // An empty zone key is not written, and fromNbt reads a missing key back as an empty string,
    // so the round trip matches.
    if (!zoneKey.isEmpty()) tag.putString("ZoneKey", zoneKey);
    tag.putBoolean("SystemOwned", systemOwned);
    if (!this.routes.isEmpty()) {
      ListTag list = new ListTag();
      for (FccControlRoute route : this.routes) {
        list.add(route.toNbt());
      }
      tag.put("Routes", list);
    }
    return tag;
  }

  /**
   * Returns null only when the tag is null or lacks an Id UUID; every other field has a fallback.
   */
  public static @Nullable FccCompositeControl fromNbt(@Nullable CompoundTag tag) {
    if (tag == null || !tag.hasUUID("Id")) return null;
    UUID id = tag.getUUID("Id");
    String label = tag.getString("Label");
    // An empty label would make the constructor throw, so a placeholder label is used.
    if (label == null || label.isEmpty()) label = "Control";
    FccWidgetType widgetType = FccWidgetType.safeValueOf(tag.getString("WidgetType"), FccWidgetType.WHEEL);
    // A missing SpringCentered entry counts as true, while a stored false is kept.
    boolean springCentered = !tag.contains("SpringCentered") || tag.getBoolean("SpringCentered");
    double inputMin = tag.contains("InputMin") ? tag.getDouble("InputMin") : -1.0d;
    double inputMax = tag.contains("InputMax") ? tag.getDouble("InputMax") : 1.0d;
    double neutralValue = tag.contains("NeutralValue") ? tag.getDouble("NeutralValue") : 0.0d;
    double deadzone = tag.contains("Deadzone") ? tag.getDouble("Deadzone") : 0.0d;
    FccCurveType curveType = FccCurveType.safeValueOf(tag.getString("CurveType"), FccCurveType.LINEAR);
    // A missing theme arrives as an empty string, not null, so the constructor's default theme
    // does not apply here.
    String animationTheme = tag.getString("AnimationTheme");
    boolean advancedMode = tag.getBoolean("AdvancedMode");
    FccControlRole role = FccControlRole.safeValueOf(tag.getString("Role"), FccControlRole.CUSTOM);
    String zoneKey = tag.getString("ZoneKey");
    boolean systemOwned = tag.getBoolean("SystemOwned");
    List<FccControlRoute> routes = new ArrayList<>();
    // Routes are read only when stored as a list. Routes that FccControlRoute.fromNbt rejects are
    // skipped rather than failing the whole control.
    if (tag.contains("Routes", net.minecraft.nbt.Tag.TAG_LIST)) {
      ListTag list = tag.getList("Routes", net.minecraft.nbt.Tag.TAG_COMPOUND);
      for (int i = 0; i < list.size(); i++) {
        FccControlRoute route = FccControlRoute.fromNbt(list.getCompound(i));
        if (route != null) routes.add(route);
      }
    }
    return new FccCompositeControl(
        id,
        label,
        widgetType,
        springCentered,
        inputMin,
        inputMax,
        neutralValue,
        deadzone,
        curveType,
        animationTheme,
        advancedMode,
        role,
        zoneKey,
        systemOwned,
        routes);
  }
}
