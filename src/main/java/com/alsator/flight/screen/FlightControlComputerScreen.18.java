/*
 * Client-side container screen for a flight control computer menu. It keeps selection and scroll
 * indices and helpers that read an FccGuiSnapshot of controls, routes, groups and devices, along
 * with per-container telemetry packets. A resolver assigns cockpit controls to thrust, yaw and
 * trim roles: first by label matching, then by reading route output types, scale signs and target
 * labels, with each later role skipping controls already claimed. Other helpers pull the stored
 * indices back into range when snapshot lists change size, format numbers and labels with
 * Locale.ROOT, and build ARGB colours for the bars, borders and chips drawn through GuiGraphics.
 */
package com.alsator.flight.screen;

import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Roles found by resolveShipControls. Any of them may be null when nothing matches, and no two
     * non-null entries ever share a control id, because each later role rejects the ones already
     * chosen.
     */
    private record ShipControls(
            @Nullable FccGuiControlEntry thrust,
            @Nullable FccGuiControlEntry yaw,
            @Nullable FccGuiControlEntry trim
    ) {
    }

    private int selectedDeviceIndex;
    private int selectedGroupIndex;
    private int selectedDiagramZoneIndex;
    private int selectedOtomobilZoneIndex;
    private int selectedControlIndex;
    private int selectedRouteIndex;
    /**
     * Unlike the other selection indices, this one is clamped against the telemetry packet's bound
     * count rather than a snapshot list.
     */
    private int selectedEmanuelIndex;
    /**
     * The three scroll starts are the first visible row of windows 4, 4 and 5 rows tall, as passed
     * to clampScrollStart in clampSelections.
     */
    private int controlScrollStart;
    private int controlGroupScrollStart;
    private int controlRouteScrollStart;

    /** Centered bar showing a zone's signed input, with a glowing border when armed. */
    private void renderZoneActivity(GuiGraphics graphics, int x, int y, int width, int height, float signed, boolean armed, float ripple) {
        float magnitude = Math.abs(signed);
        // Inputs under 2% of full deflection draw nothing at all, not even the centre tick.
        if (magnitude < 0.02F) {
            return;
        }
        // Half the width less a 4 px margin, at least 2. For example, width 40 gives span 16, so
        // magnitude 0.5 gives a bar 8 px long.
        int span = Math.max(2, width / 2 - 4);
        int mid = x + width / 2;
        int len = Math.max(1, Math.round(magnitude * span));
        int color = signed >= 0.0F ? 0xFF6EE7A8 : 0xFFFFB454;
        // The bar grows right of centre for positive input and left for negative. It is drawn at
        // alpha 255 when armed and 120 when disarmed.
        graphics.fill(mid, y + 2, signed >= 0.0F ? mid + len : mid - len, y + 4, withAlpha(color, armed ? 255 : 120));
        graphics.fill(mid, y + 1, mid + 1, y + 5, withAlpha(0xFFE4EEF8, armed ? 255 : 120));
        if (armed) {
            // Glow alpha rises with deflection and ripple. For example, magnitude 1 with ripple 1
            // gives 50 + 110 + 40 = 200; larger sums are capped at 255.
            int glow = Math.min(255, (int) (50.0F + 110.0F * magnitude + ripple * 40.0F));
            border(graphics, x - 1, y - 1, width + 2, height + 2, withAlpha(color, glow));
        }
    }

    /** The armed/safe state chip; its border pulses green while LIVE. */
    private void renderBoardArmedChip(GuiGraphics graphics, int left, int top, boolean armed, float ripple) {
        int width = 40;
        graphics.fill(left, top, left + width, top + 12, 0xCC0D141C);
        // While armed, border alpha is 140 + ripple × 80, so ripple 0.5 gives 180.
        border(graphics, left, top, width, 12, armed ? withAlpha(0xFF6EE7A8, 140 + (int) (ripple * 80.0F)) : 0x664A6278);
        graphics.drawCenteredString(font, armed ? "LIVE" : "SAFE", left + width / 2, top + 2, armed ? 0xFF6EE7A8 : 0xFF8CA1B4);
        addTooltipHotspot(left, top, width, 12,
                Component.literal(armed ? "Armed: zones show live activity" : "Disarmed").withStyle(armed ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                Component.literal(armed ? "Bars and glow track what the cockpit is commanding." : "Deflected controls show a dim preview bar; arm the FCC to go live.").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Runs two passes. The first checks every needle, in order, for a case-insensitive exact label
     * match; only then does the second try substring matches. So with needles "Yaw Wheel", "Yaw",
     * a control labelled exactly "Yaw" beats one labelled "Yaw Wheel Aux". Returns null when
     * nothing matches, including when the list is empty.
     */
    @Nullable
    private FccGuiControlEntry findControl(FccGuiSnapshot snapshot, String... needles) {
        for (String needle : needles) {
            for (FccGuiControlEntry control : snapshot.controlEntries()) {
                if (control.label().equalsIgnoreCase(needle)) {
                    return control;
                }
            }
        }
        for (String needle : needles) {
            String lower = needle.toLowerCase(Locale.ROOT);
            for (FccGuiControlEntry control : snapshot.controlEntries()) {
                if (control.label().toLowerCase(Locale.ROOT).contains(lower)) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Order matters. Yaw is resolved first, then thrust, which excludes yaw, then trim, which
     * excludes both. This keeps one control from filling two roles.
     */
    private ShipControls resolveShipControls(FccGuiSnapshot snapshot) {
        FccGuiControlEntry yaw = this.findControl(snapshot, "Yaw Wheel", "Yaw");
        if (yaw == null) {
            yaw = this.findDifferentialYawControl(snapshot);
        }

        FccGuiControlEntry thrust = this.findControl(snapshot, "Thrust Lever", "Throttle", "Main Thrust", "Thrust");
        // A label such as "Yaw Thrust" matches both searches. In that case the yaw claim wins and
        // thrust falls back to the route search.
        if (sameControl(thrust, yaw)) {
            thrust = null;
        }
        if (thrust == null) {
            thrust = this.findThrustRouteControl(snapshot, yaw);
        }

        FccGuiControlEntry trim = this.findControl(snapshot, "Levitation Dial", "Levitation", "Fin Trim", "Trim");
        if (sameControl(trim, yaw) || sameControl(trim, thrust)) {
            trim = null;
        }
        if (trim == null) {
            trim = this.findTrimRouteControl(snapshot, yaw, thrust);
        }
        return new ShipControls(thrust, yaw, trim);
    }

    /**
     * Picks the first control whose RPM routes drive a left-looking target and a right-looking
     * target in opposite directions. For example, "Left Prop" at scale 1 plus "Right Prop" at
     * scale 1 with invert set (effective -1) qualifies.
     */
    @Nullable
    private FccGuiControlEntry findDifferentialYawControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            boolean leftPositive = false;
            boolean leftNegative = false;
            boolean rightPositive = false;
            boolean rightNegative = false;
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId()) || !isRpmRoute(route)) {
                    continue;
                }
                double scale = effectiveRouteScale(route);
                // Zero-scale routes set no direction flag, so they can neither qualify nor
                // disqualify a control.
                if (Math.abs(scale) < 0.000001D) {
                    continue;
                }
                // A label can look both left and right at once; then both sides' flags are set
                // from the same route.
                if (looksLeftLabel(route.targetLabel())) {
                    leftPositive |= scale > 0.0D;
                    leftNegative |= scale < 0.0D;
                }
                if (looksRightLabel(route.targetLabel())) {
                    rightPositive |= scale > 0.0D;
                    rightNegative |= scale < 0.0D;
                }
            }
            if ((leftPositive && rightNegative) || (leftNegative && rightPositive)) {
                return control;
            }
        }
        return null;
    }

    /**
     * Picks the first unclaimed control whose RPM routes to prop-like targets all push positive.
     * Lift-labelled targets are skipped first, so a route to "Left Lift" is ignored even though it
     * looks left.
     */
    @Nullable
    private FccGuiControlEntry findThrustRouteControl(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry yaw) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            if (sameControl(control, yaw)) {
                continue;
            }
            boolean positive = false;
            boolean negative = false;
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId()) || !isRpmRoute(route) || looksLiftLabel(route.targetLabel())) {
                    continue;
                }
                if (looksPropLabel(route.targetLabel())) {
                    double scale = effectiveRouteScale(route);
                    positive |= scale > 0.0D;
                    negative |= scale < 0.0D;
                }
            }
            // At least one positive prop route and no negative one are required. A control mixing
            // signs, such as a differential yaw, is rejected.
            if (positive && !negative) {
                return control;
            }
        }
        return null;
    }

    /**
     * Any unclaimed control counts as trim once one of its routes, of any output type, reaches a
     * lift-like target or has an ANGLE_ output type.
     */
    @Nullable
    private FccGuiControlEntry findTrimRouteControl(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry yaw, @Nullable FccGuiControlEntry thrust) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            if (sameControl(control, yaw) || sameControl(control, thrust)) {
                continue;
            }
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId())) {
                    continue;
                }
                if (looksLiftLabel(route.targetLabel()) || route.outputType().startsWith("ANGLE_")) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when either side is null, so two missing controls are never treated as the
     * same control.
     */
    private static boolean sameControl(@Nullable FccGuiControlEntry a, @Nullable FccGuiControlEntry b) {
        return a != null && b != null && a.id().equals(b.id());
    }

    private static boolean isRpmRoute(FccGuiRouteEntry route) {
        return route.outputType().equals("RPM_DELTA") || route.outputType().equals("RPM_SCALE");
    }

    /**
     * Folds the invert flag into the sign. For example, scale 0.5 with invert set gives -0.5.
     */
    private static double effectiveRouteScale(FccGuiRouteEntry route) {
        return route.scale() * (route.invert() ? -1.0D : 1.0D);
    }

    /**
     * Needles naming a side use the looser side tests, so the needle "left" also matches "Port
     * Prop". Any other needle is a plain case-insensitive substring test.
     */
    private static boolean routeTargetMatches(FccGuiRouteEntry route, String needle) {
        String lower = needle.toLowerCase(Locale.ROOT);
        if (lower.contains("left")) {
            return looksLeftLabel(route.targetLabel());
        }
        if (lower.contains("right")) {
            return looksRightLabel(route.targetLabel());
        }
        return route.targetLabel().toLowerCase(Locale.ROOT).contains(lower);
    }

    private static boolean looksLeftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("left") || lower.contains("lft") || lower.contains("port");
    }

    private static boolean looksRightLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("right") || lower.contains("rght") || lower.contains("rgt") || lower.contains("starboard");
    }

    private static boolean looksLiftLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return lower.contains("lift") || lower.contains("levitat") || lower.contains("hover");
    }

    /**
     * Every left- or right-looking label also counts as a prop, whatever else it names.
     */
    private static boolean looksPropLabel(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        return looksLeftLabel(label)
                || looksRightLabel(label)
                || lower.contains("prop")
                || lower.contains("thrust")
                || lower.contains("trst")
                || lower.contains("engine")
                || lower.contains("motor")
                || lower.contains("rpm");
    }

    /**
     * Maps the value into 0..1 of the input range and clamps it. The span floor avoids dividing by
     * zero when min equals max. For example, min -10, max 10, value 5 gives 15 / 20 = 0.75.
     */
    private static double controlFraction(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            return 0.0D;
        }
        double span = Math.max(0.000001D, control.inputMax() - control.inputMin());
        return Math.max(0.0D, Math.min(1.0D, (control.value() - control.inputMin()) / span));
    }

    /**
     * Scales each side of neutral by its own span, so an off-centre neutral still reaches ±1 at
     * both ends. For example, with min 0, max 100 and neutral 20, value 60 gives 40 / 80 = 0.5 and
     * value 10 gives -(10 / 20) = -0.5.
     */
    private static double controlSignedFraction(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            return 0.0D;
        }
        double min = control.inputMin();
        double max = control.inputMax();
        double neutral = control.neutralValue();
        if (control.value() >= neutral) {
            double positiveSpan = Math.max(0.000001D, max - neutral);
            return Math.max(0.0D, Math.min(1.0D, (control.value() - neutral) / positiveSpan));
        }
        double negativeSpan = Math.max(0.000001D, neutral - min);
        return -Math.max(0.0D, Math.min(1.0D, (neutral - control.value()) / negativeSpan));
    }

    private static String formatControlValue(@Nullable FccGuiControlEntry control) {
        return control == null ? "--" : String.format(Locale.ROOT, "%.2f", control.value());
    }

    private static String displayControlType(FccGuiControlEntry control) {
        return switch (control.widgetType()) {
            case "WHEEL" -> "Wheel Control";
            case "LEVER" -> "Lever Control";
            case "DIAL" -> "Dial Control";
            case "TOGGLE" -> "Aircraft Switch";
            case "BUTTON" -> "Custom Button";
            default -> "Cockpit Control";
        };
    }

    private static boolean inside(double mouseX, double mouseY, int left, int top, int width, int height) {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    private static double distanceSq(double mouseX, double mouseY, int centerX, int centerY) {
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        return dx * dx + dy * dy;
    }

    /**
     * Interpolates each RGB channel linearly, with t clamped to 0..1. The alpha bytes of the
     * inputs are dropped and the result is always opaque. For example, black to white at t 0.5
     * gives 0xFF808080.
     */
    private static int mixColor(int a, int b, float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        int aR = (a >> 16) & 255;
        int aG = (a >> 8) & 255;
        int aB = a & 255;
        int bR = (b >> 16) & 255;
        int bG = (b >> 8) & 255;
        int bB = b & 255;
        int red = Math.round(aR + (bR - aR) * clamped);
        int green = Math.round(aG + (bG - aG) * clamped);
        int blue = Math.round(aB + (bB - aB) * clamped);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static int telemetryBindingCount(@Nullable FccTelemetryPacket telemetry) {
        if (telemetry == null) {
            return 0;
        }
        // A negative count from the packet is treated as zero bindings.
        return Math.max(0, telemetry.propBoundCount());
    }

    /**
     * A null array or an out-of-range index returns the fallback instead of throwing.
     */
    private static int intAt(@Nullable int[] values, int index, int fallback) {
        return values != null && index >= 0 && index < values.length ? values[index] : fallback;
    }

    private static float floatAt(@Nullable float[] values, int index, float fallback) {
        if (values == null || index < 0 || index >= values.length) {
            return fallback;
        }
        float value = values[index];
        // NaN and infinite entries also fall back, so they never reach string formatting or
        // drawing.
        return Float.isFinite(value) ? value : fallback;
    }

    private static boolean isGyroBinding(@Nullable FccTelemetryPacket telemetry, int index) {
        // The index is capped below 32 because gyroMask is a 32-bit int and Java masks the shift
        // distance, so 1 << 32 would test bit 0 again.
        return telemetry != null && index >= 0 && index < 32 && (telemetry.gyroMask() & (1 << index)) != 0;
    }

    private static String oneDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String signed1(float value) {
        // Always prints a sign. For example, 2.5 prints as "+2.5" and -0.04 as "-0.0".
        return String.format(Locale.ROOT, "%+.1f", value);
    }

    /**
     * A gyro binding always wins. Otherwise the first device whose displayNumber equals the row
     * supplies its category, upper-cased and cut to 6 characters; for example, "Propeller" becomes
     * "PROPEL". A blank or null category, or no matching device, gives "PROP".
     */
    private String emanuelRowTypeLabel(FccGuiSnapshot snapshot, int row, boolean gyro) {
        if (gyro) {
            return "GYRO";
        }
        for (FccGuiDeviceEntry device : snapshot.deviceEntries()) {
            if (device.displayNumber() == row) {
                String category = device.categoryLabel();
                if (category == null || category.isBlank()) {
                    break;
                }
                String upper = category.toUpperCase(Locale.ROOT);
                return upper.length() <= 6 ? upper : upper.substring(0, 6);
            }
        }
        return "PROP";
    }

    /**
     * Only the first device with a matching displayNumber decides; later devices with the same
     * number are ignored.
     */
    private boolean isWheelMountRow(FccGuiSnapshot snapshot, int row) {
        for (FccGuiDeviceEntry device : snapshot.deviceEntries()) {
            if (device.displayNumber() == row) {
                return "WHEEL".equalsIgnoreCase(device.categoryLabel());
            }
        }
        return false;
    }

    /**
     * Brings every stored index back into range after list sizes change. An empty list leaves its
     * index at 0, so readers must still check the list before indexing.
     */
    private void clampSelections(FccGuiSnapshot snapshot) {
        this.selectedDeviceIndex = clampIndex(this.selectedDeviceIndex, snapshot.deviceEntries().size());
        this.selectedGroupIndex = clampIndex(this.selectedGroupIndex, snapshot.groupEntries().size());
        this.selectedDiagramZoneIndex = clampIndex(this.selectedDiagramZoneIndex, DiagramZone.values().length);
        this.selectedOtomobilZoneIndex = clampIndex(this.selectedOtomobilZoneIndex, OtomobilZone.values().length);
        this.selectedControlIndex = clampIndex(this.selectedControlIndex, snapshot.controlEntries().size());
        this.selectedRouteIndex = clampIndex(this.selectedRouteIndex, this.selectedRoutes(snapshot).size());
        // The Emanuel index follows the telemetry for this menu's container id, which may be
        // absent; absent telemetry clamps the index to 0.
        int bindingCount = telemetryBindingCount(FccClientState.telemetryFor(this.menu.containerId));
        this.selectedEmanuelIndex = clampIndex(this.selectedEmanuelIndex, bindingCount);
        this.controlScrollStart = clampScrollStart(this.controlScrollStart, snapshot.controlEntries().size(), 4);
        this.controlGroupScrollStart = clampScrollStart(this.controlGroupScrollStart, snapshot.groupEntries().size(), 4);
        this.controlRouteScrollStart = clampScrollStart(this.controlRouteScrollStart, this.selectedRoutes(snapshot).size(), 5);
    }

    private static int clampIndex(int index, int size) {
        return size <= 0 ? 0 : Math.max(0, Math.min(index, size - 1));
    }

    /**
     * Moves exactly one row per scroll event whatever the delta's size. A positive delta lowers
     * the start, so a start of 3 becomes 2.
     */
    private static int scrollStart(int current, int size, int visible, double scrollDelta) {
        return clampScrollStart(current - (int) Math.signum(scrollDelta), size, visible);
    }

    /**
     * The largest start keeps the window full. For example, size 10 with 4 visible allows starts 0
     * to 6.
     */
    private static int clampScrollStart(int start, int size, int visible) {
        if (size <= visible) {
            return 0;
        }
        return Math.max(0, Math.min(start, size - visible));
    }

    /**
     * Centres the window on the index where possible. For example, index 7, size 10, visible 5
     * gives 7 − 2 = 5, which is also the maximum start.
     */
    private static int visibleStartForIndex(int index, int size, int visible) {
        if (size <= visible) {
            return 0;
        }
        return Math.max(0, Math.min(clampIndex(index, size) - visible / 2, size - visible));
    }

    /**
     * Same centring as visibleStartForIndex, with the selected value clamped inline.
     */
    private static int visibleStartIndex(int selected, int size, int rows) {
        if (size <= rows) {
            return 0;
        }
        return Math.max(0, Math.min(Math.max(0, Math.min(selected, size - 1)) - rows / 2, size - rows));
    }

    private static String trimLabel(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        // Over-long values keep maxChars − 2 characters plus "..", so the result is exactly
        // maxChars long. For example, "Starboard" at 6 gives "Star..".
        return value.length() <= maxChars ? value : value.substring(0, Math.max(0, maxChars - 2)) + "..";
    }

    /**
     * Lower-cases the value and keeps only letters and digits. For example, "Left-Prop 2" becomes
     * "leftprop2". Character.isLetterOrDigit also keeps non-ASCII letters.
     */
    private static String normalizeDiagramToken(String value) {
        if (value == null) {
            return "";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 and replaces the colour's top byte; RGB is kept.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private String routeInvertButtonLabel(FccGuiSnapshot snapshot, @Nullable FccGuiRouteEntry route) {
        if (route == null) {
            return "Direction";
        }
        if (isOtomobilWheelRpmRoute(snapshot, route)) {
            // For these wheel RPM routes, the inverted state reads "Wheel Direction" and the plain
            // state reads "Direction: Normal".
            return route.invert() ? "Wheel Direction" : "Direction: Normal";
        }
        return route.invert() ? "Direction: Inverted" : "Direction: Normal";
    }

    private String routeDirectionSuffix(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        // For these wheel RPM routes the suffix appears only when invert is off. For every other
        // route it appears only when invert is on.
        if (isOtomobilWheelRpmRoute(snapshot, route)) {
            return route.invert() ? "" : " | Normal";
        }
        return route.invert() ? " | Inverted" : "";
    }

    /**
     * Only RPM_SCALE routes qualify. The first group whose id equals the route's targetGroupId
     * decides, by its zone key.
     */
    private static boolean isOtomobilWheelRpmRoute(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        if (route == null || !"RPM_SCALE".equals(route.outputType())) {
            return false;
        }
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(route.targetGroupId())) {
                return isOtomobilWheelZoneKey(group.zoneKey());
            }
        }
        return false;
    }

    private static boolean isOtomobilWheelZoneKey(String zoneKey) {
        if (zoneKey == null || zoneKey.isBlank()) {
            return false;
        }
        for (OtomobilZone zone : OtomobilZone.values()) {
            // Zone keys are compared without regard to case.
            if (zone.key.equalsIgnoreCase(zoneKey)) {
                return true;
            }
        }
        return false;
    }

    private static String shortOutput(String outputType) {
        if (outputType == null) {
            return "Output";
        }
        return switch (outputType) {
            case "RPM_DELTA" -> "RPM+";
            case "RPM_SCALE" -> "RPM%";
            case "ANGLE_TARGET" -> "Angle";
            case "ANGLE_OFFSET" -> "Tilt";
            case "SIGNAL_LEVEL" -> "Signal";
            case "TOGGLE_STATE" -> "Gate";
            case "PULSE_EVENT" -> "Pulse";
            // Output types not listed are shown unchanged.
            default -> outputType;
        };
    }

    private static int routeTone(FccGuiRouteEntry route) {
        return switch (route.outputType()) {
            case "RPM_DELTA", "RPM_SCALE" -> 0xFF62D5FF;
            case "ANGLE_TARGET", "ANGLE_OFFSET" -> 0xFF6EE7A8;
            case "SIGNAL_LEVEL" -> 0xFFFF6B6B;
            case "TOGGLE_STATE" -> 0xFFFFDD55;
            case "PULSE_EVENT" -> 0xFFFFB454;
            default -> 0xFF8CA1B4;
        };
    }

    private static String routeEffectLabel(FccGuiRouteEntry route) {
        double scale = effectiveRouteScale(route);
        // Negative values get their minus sign from the format and zero gets no sign. For example,
        // RPM_SCALE 0.5 inverted gives "RPM% -0.50".
        String sign = scale > 0.0D ? "+" : "";
        return shortOutput(route.outputType()) + " " + sign + String.format(Locale.ROOT, "%.2f", scale);
    }

    /**
     * For wheel RPM routes the raw scale is shown without applying invert, and " NORM" is appended
     * when invert is off.
     */
    private String routeEffectLabel(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        if (isOtomobilWheelRpmRoute(snapshot, route)) {
            String sign = route.scale() > 0.0D ? "+" : "";
            return shortOutput(route.outputType()) + " "
                    + sign + String.format(Locale.ROOT, "%.2f", route.scale())
                    + (route.invert() ? "" : " NORM");
        }
        return routeEffectLabel(route);
    }

    private static String routeSentence(FccGuiControlEntry control, FccGuiRouteEntry route) {
        // The comparison binds tighter than ^, so direction is (scale < 0) XOR invert. A zero
        // scale with invert set therefore counts as negative.
        boolean negative = route.scale() < 0.0D ^ route.invert();
        String verb = switch (route.outputType()) {
            case "RPM_DELTA" -> negative ? "reduces" : "adds";
            case "RPM_SCALE" -> "feeds";
            case "ANGLE_TARGET", "ANGLE_OFFSET" -> negative ? "tilts back" : "tilts";
            case "SIGNAL_LEVEL" -> "signals";
            case "TOGGLE_STATE" -> "switches";
            case "PULSE_EVENT" -> "pulses";
            default -> "drives";
        };
        // For example, "Throttle adds Left Prop (RPM+)".
        return control.label() + " " + verb + " " + route.targetLabel() + " (" + shortOutput(route.outputType()) + ")";
    }

    private static String testStateText(FccGuiSnapshot snapshot) {
        // States 1 to 3 describe a surface test. Any other ordinal shows the binding summary.
        return switch (snapshot.calStateOrdinal()) {
            case 1 -> "Test running " + snapshot.calProgressPercent() + "%";
            case 2 -> "Surface test complete";
            case 3 -> "Surface test aborted";
            default -> {
                // Counts the set bits in the redstone row mask; each set bit is reported as one
                // live link row.
                int linksLive = Integer.bitCount(snapshot.redstoneActiveRowMask());
                String rows = snapshot.resolvedBindingCount() + "/" + snapshot.boundRowCount() + " card rows";
                yield linksLive > 0 ? rows + ", " + linksLive + " link rows live" : rows + " live";
            }
        };
    }

}
