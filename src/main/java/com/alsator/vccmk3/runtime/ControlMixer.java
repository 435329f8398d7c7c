/*
 * Works out how strongly each painted device should act on one control axis, for the mixer UI and
 * for execution. solve checks the axis, the frame and the pivot, then project and forceOf reduce
 * each device to a raw number. That number is force against the axis reference, or arm cross force
 * for moment axes. Raw values are divided by the strongest computed one to give gains, and tiny
 * gains are idled. Those gains then feed a net response, a cross-coupling map onto the other
 * flight axes, and a summary line. Everything is static and stateless; Share and Mix are the
 * records handed on.
 */
package com.alsator.vccmk3.runtime;

import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.model.DeviceGeometry;
import com.alsator.vccmk3.model.VccDevice;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Attributes an axis route to the hardware painted onto it and decides how much each
 * device should do.
 *
 * Every flight axis is treated as a wrench: a device's output on a moment axis is the
 * force it produces crossed with its arm from the craft's pivot, and on a linear axis
 * the force itself, projected onto the axis reference.
 */
public final class ControlMixer {
  private ControlMixer() {
  }

  /**
   * A demand below this fraction of the strongest is shown as idle.
   */
  private static final double DEAD_FRACTION = 0.02;

  /** Absolute floor for "this device cannot help". */
  private static final double EPSILON = 1.0e-6;

  /**
   * Attribution for one device on one axis.
   *
   * @param gain      fraction of the applied demand this device receives, in [-1, 1].
   *                  Negative opposes.
   * @param raw       the device's projection onto the axis before normalising.
   * @param note      why the gain has the value it has, for a tooltip.
   * @param asserted  true when the share is taken on trust rather than computed.
   */
  public record Share(UUID deviceId, double gain, double raw, String note, boolean asserted) {

    /** Receives a non-negligible part of the demand. */
    public boolean contributes() {
      // Asserted shares always count as contributing, even if their gain were zero.
      return Math.abs(gain) > EPSILON || asserted;
    }
  }

  /**
   * netResponse is in raw projection units, and crossCoupling holds only the other flight axes
   * whose coupling exceeds EPSILON.
   */
  public record Mix(ControlAxis axis, List<Share> shares, double netResponse,
      Map<ControlAxis, Double> crossCoupling, String summary) {

    /**
     * Has no shares, so isEmpty is true and the summary carries the reason.
     */
    public static Mix nothing(ControlAxis axis, String why) {
      return new Mix(axis, List.of(), 0.0, Map.of(), why);
    }

    public boolean isEmpty() {
      return shares.isEmpty();
    }

    /** The devices not being driven on this axis. */
    public List<Share> idle() {
      // Includes shares zeroed by the dead fraction as well as those that could not project.
      List<Share> out = new ArrayList<>();
      for (Share s : shares) {
        if (!s.contributes()) {
          out.add(s);
        }
      }
      return out;
    }
  }

  /**
   * Projects every device onto the axis and converts that into a per-device share,
   * normalised by the largest raw projection among the computed (non-asserted) devices.
   */
  public static Mix solve(@Nullable CraftFrame frame, @Nullable ControlAxis axis,
      @Nullable List<VccDevice> devices) {
    // A missing axis is reported under AUX, since there is no axis to name.
    if (axis == null) {
      return Mix.nothing(ControlAxis.AUX, "No axis selected.");
    }
    if (devices == null || devices.isEmpty()) {
      return Mix.nothing(axis, "Nothing painted onto " + axis.label() + " yet.");
    }
    // Substitutes the default frame so reference and hasPivot can still be asked.
    if (frame == null) {
      frame = CraftFrame.UNKNOWN;
    }

    // AUX is handled first because reference(AUX) is null and would otherwise end in "no geometric
    // reference".
    if (axis == ControlAxis.AUX) {
      return auxMix(devices);
    }

    Vec3 reference = frame.reference(axis);
    if (reference == null) {
      return Mix.nothing(axis, "This axis has no geometric reference.");
    }
    // Moment arms are measured from the centre of mass, so moment axes cannot be mixed without a
    // pivot.
    if (axis.wantsMoment() && !frame.hasPivot()) {
      return Mix.nothing(axis, frame.note());
    }

    // Project every device once, raw, then divide by the axis's largest.
    List<Share> shares = new ArrayList<>(devices.size());
    // Only computed shares set the scale. Asserted ones have raw 0 and are passed through
    // untouched.
    double strongestExecutable = 0.0;
    boolean anyAsserted = false;

    for (VccDevice device : devices) {
      Share share = project(frame, axis, reference, device);
      shares.add(share);
      if (share.asserted()) {
        anyAsserted = true;
      } else {
        strongestExecutable = Math.max(strongestExecutable, Math.abs(share.raw()));
      }
    }

    // No hardware can act, so every computed share is zeroed, with net 0 and no coupling.
    if (strongestExecutable < EPSILON && !anyAsserted) {
      return new Mix(axis, zeroed(shares), 0.0, Map.of(),
          "None of this hardware can produce " + axis.label().toLowerCase(Locale.ROOT)
              + ". Check which way it points.");
    }

    List<Share> normalised = new ArrayList<>(shares.size());
    double net = 0.0;
    for (Share share : shares) {
      if (share.asserted()) {
        normalised.add(share);
        continue;
      }
      // This is reached only when asserted devices exist but no computed device has any
      // projection.
      if (strongestExecutable < EPSILON) {
        // Only asserted devices can act; every computed one is zeroed.
        normalised.add(new Share(share.deviceId(), 0.0, share.raw(), share.note(), false));
        continue;
      }
      // Raws of 4, -2 and 0.05 give gains of 1, -0.5 and 0.0125. The last is below 0.02, so it is
      // idled.
      double gain = share.raw() / strongestExecutable;
      // Too small a fraction of the strongest counts as idle.
      if (Math.abs(gain) < DEAD_FRACTION) {
        // Replaces the device's own note, whatever axis is being mixed.
        normalised.add(new Share(share.deviceId(), 0.0, share.raw(),
            "Too close to the pivot to help here.", false));
        continue;
      }
      normalised.add(new Share(share.deviceId(), gain, share.raw(), share.note(), false));
      // net stays in raw units: the sum over devices of gain * raw.
      net += gain * share.raw();
    }

    // Cross-coupling uses the normalised gains, so idled devices add nothing to it.
    return new Mix(axis, normalised, net, crossCoupling(frame, axis, devices, normalised),
        summarise(axis, normalised));
  }

  private static Share project(CraftFrame frame, ControlAxis axis, Vec3 reference, VccDevice device) {
    DeviceGeometry g = device.geometry();

    // A signal link only sends a redstone level and its effect cannot be seen, so its
    // authority is asserted rather than computed.
    if (device.category() == DeviceCategory.SIGNAL_LINK) {
      // Signal links get full gain with raw 0, which keeps them out of the strongest value.
      return new Share(device.id(), 1.0, 0.0,
          "Taken on trust. The controller cannot see what this channel drives.", true);
    }

    Vec3 thrust = forceOf(frame, device, g);
    // A device without a force gets a zero share, with the geometry's note or a default note.
    if (thrust == null) {
      String note = g.note().isEmpty() ? "This device reports no direction, so it cannot be mixed."
          : g.note();
      return new Share(device.id(), 0.0, 0.0, note, false);
    }

    // A steered axle only yaws the craft if it sits ahead of or behind the pivot.
    if (device.category() == DeviceCategory.WHEEL && axis == ControlAxis.YAW) {
      Vec3 arm = frame.armTo(device.actuatorPos());
      double yaw = arm.dot(frame.forward());
      if (Math.abs(yaw) < EPSILON) {
        return new Share(device.id(), 0.0, 0.0,
            "This axle sits on the pivot, so steering it will not turn the craft.", false);
      }
      return new Share(device.id(), 0.0, yaw, "", false);
    }

    // A force of (0, 1, 0) at arm (0, 0, -2) facing north gives a cross product of (2, 0, 0).
    // Against PITCH's reference right = (1, 0, 0), raw is 2.
    double raw = axis.wantsMoment() ? frame.armTo(device.actuatorPos()).cross(thrust).dot(reference)
        : thrust.dot(reference);

    String note = "";
    // The note explains a zero projection, and the gain for it is worked out later.
    if (Math.abs(raw) < EPSILON) {
      note = axis.wantsMoment()
          ? "Mounted so it makes no " + axis.label().toLowerCase(Locale.ROOT) + " moment."
          : "Points the wrong way to push you " + axis.label().toLowerCase(Locale.ROOT) + ".";
    }
    return new Share(device.id(), 0.0, raw, note, false);
  }

  /** The force one device commands, where its class has such a thing. */
  @Nullable
  private static Vec3 forceOf(CraftFrame frame, VccDevice device, DeviceGeometry g) {
    // The switch covers every category. A wheel's force is taken as the craft's forward unit
    // vector.
    return switch (device.category()) {
      case PROPELLER, GYRO_BEARING -> g.thrust();
      // The surface force depends on the craft's forward, which the frame supplies.
      case CONTROL_SURFACE -> g.surfaceForce(frame.forward());
      case WHEEL -> frame.forward();
      case SIGNAL_LINK -> null;
    };
  }

  /**
   * The other flight axes this demand drags along: each device's gain times its
   * projection onto every other axis, summed.
   */
  private static Map<ControlAxis, Double> crossCoupling(CraftFrame frame, ControlAxis axis,
      List<VccDevice> devices, List<Share> shares) {
    // Index shares by device id, not by position in the list.
    Map<UUID, Double> byId = new HashMap<>();
    // Asserted shares are left out, so signal links never add coupling.
    for (Share s : shares) {
      if (!s.asserted()) {
        byId.put(s.deviceId(), s.gain());
      }
    }
    Map<ControlAxis, Double> coupling = new EnumMap<>(ControlAxis.class);
    for (ControlAxis other : ControlAxis.values()) {
      // Skips the axis being mixed and any axis that is not a flight axis.
      if (other == axis || !other.isFlightAxis()) {
        continue;
      }
      Vec3 ref = frame.reference(other);
      // Follows the same reference and pivot rules as solve.
      if (ref == null || (other.wantsMoment() && !frame.hasPivot())) {
        continue;
      }
      double sum = 0.0;
      for (VccDevice device : devices) {
        Double gain = byId.get(device.id());
        // Devices that were idled or zeroed add nothing.
        if (gain == null || gain == 0.0) {
          continue;
        }
        Vec3 thrust = forceOf(frame, device, device.geometry());
        if (thrust == null) {
          continue;
        }
        // Wheels go through forceOf here, so their coupling uses forward as a real force, unlike
        // the yaw-only rule in project.
        Vec3 contribution = other.wantsMoment()
            ? frame.armTo(device.actuatorPos()).cross(thrust) : thrust;
        sum += gain * contribution.dot(ref);
      }
      if (Math.abs(sum) > EPSILON) {
        coupling.put(other, sum);
      }
    }
    return coupling;
  }

  /**
   * Auxiliary is addressing, not control, so every device on it is asserted with full gain.
   */
  private static Mix auxMix(List<VccDevice> devices) {
    // Every device gets gain 1 and raw 0, so the net response stays 0.
    List<Share> shares = new ArrayList<>(devices.size());
    for (VccDevice device : devices) {
      shares.add(new Share(device.id(), 1.0, 0.0, "", true));
    }
    return new Mix(ControlAxis.AUX, shares, 0.0, Map.of(),
        devices.size() + (devices.size() == 1 ? " device" : " devices") + " on auxiliary.");
  }

  /**
   * Keeps each computed share's raw value and note but sets its gain to zero. Asserted shares pass
   * through unchanged.
   */
  private static List<Share> zeroed(List<Share> shares) {
    List<Share> out = new ArrayList<>(shares.size());
    for (Share s : shares) {
      out.add(s.asserted() ? s
          : new Share(s.deviceId(), 0.0, s.raw(), s.note(), false));
    }
    return out;
  }

  private static String summarise(ControlAxis axis, List<Share> shares) {
    int live = 0;
    int idle = 0;
    int againstYou = 0;
    for (Share s : shares) {
      if (!s.contributes()) {
        idle++;
      } else {
        live++;
        if (s.gain() < 0.0) {
          againstYou++;
        }
      }
    }
    StringBuilder sb = new StringBuilder();
    // For 3 live shares, 1 of them negative, plus 2 idle shares, the result reads "3 devices on
    // yaw, 1 opposed. 2 do nothing here."
    sb.append(live).append(live == 1 ? " device on " : " devices on ").append(axis.label().toLowerCase(Locale.ROOT));
    // "Opposed" appears only when some, but not all, live devices have negative gain.
    if (againstYou > 0 && againstYou < live) {
      sb.append(", ").append(againstYou).append(" opposed");
    }
    if (idle > 0) {
      sb.append(". ").append(idle).append(idle == 1 ? " does nothing here." : " do nothing here.");
    } else {
      sb.append('.');
    }
    return sb.toString();
  }
}
