/*
 * Holds a vehicle's editable setup and resolves effective values from it: each getter returns a
 * stored override when one exists and otherwise a preset, a proposal or a fixed default. Steering
 * roles and drive flags are stored as arrays that may not match the current axle count; they are
 * padded on read, and edits write back a full-length array first. Input keys are handed out in two
 * passes, reserving keys already claimed before auto parts or couplers take the first free
 * AUTO_ORDER slot, and proposeCouplers takes the map that inputs returns. Per-part maps are keyed
 * by part pos and are pruned together by forgetMissing and cleared by resetToAuto.
 */
package com.alsator.vccmk4.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Assembly setup of a vehicle: steering, drive wiring, controls and per-part overrides. */
public final class VehicleSetup {

    /** Steering preset; CUSTOM reads the custom roles positionally. */
    public SteerPreset preset = SteerPreset.FRONT;
    /** Whether the preset is still proposed automatically; a manual pick switches this off. */
    public boolean presetAuto = true;
    /**
     * Custom layout that may be shorter or longer than the current axle count; rolesFor truncates
     * it or pads it on read.
     */
    public AxleRole[] customRoles = new AxleRole[0];
    /** Drive wiring per axle. */
    public boolean[] driven = new boolean[0];

    public Keymap keymap = Keymap.defaults();
    public DriveModel.Options options = DriveModel.Options.DEFAULT;
    public boolean jetsSteerWithoutBoost;
    /** Whether the lift is held rather than toggled.  Null means the caller's default. */
    public Boolean liftHold;
    /** Whether the greeting is shown. */
    public boolean greeting = true;

    /**
     * One directional part for inputs: machine selects whether machineInputs or swivelInputs is
     * checked for an override, and a non-null proposal is used ahead of any auto default.
     */
    public record InputPart(long pos, boolean machine, PartInput proposal) {}

    // Per-part role and input overrides, keyed by part pos.
    public final Map<Long, JetRole> jetRoles = new LinkedHashMap<>();
    public final Map<Long, Boolean> jetInverted = new LinkedHashMap<>();
    public final Map<Long, PartInput> swivelInputs = new LinkedHashMap<>();
    public final Map<Long, AuxAxis.Setting> auxSettings = new LinkedHashMap<>();
    public final Map<Long, PartInput> machineInputs = new LinkedHashMap<>();
    public final Map<Long, MachineAxis.Setting> machineSettings = new LinkedHashMap<>();
    /**
     * An OFF entry here is an explicit choice, kept only for couplers and lamp-proposed parts, and
     * it blocks proposals for that pos.
     */
    public final Map<Long, LinkSource> linkSources = new LinkedHashMap<>();
    public final Map<Long, Boolean> linkToggle = new LinkedHashMap<>();
    public final Map<Long, Boolean> governorFlipped = new LinkedHashMap<>();
    public final Map<Long, Boolean> governorExcluded = new LinkedHashMap<>();
    /**
     * Insertion order doubles as recency order, which setTrailerMode uses to evict from the head.
     */
    public final Map<UUID, TrailerMode> trailerModes = new LinkedHashMap<>();
    /**
     * Not among overrideMaps, so neither forgetMissing nor resetToAuto touches this set.
     */
    public final Set<Long> couplers = new LinkedHashSet<>();
    public static final int MAX_TRAILER_MODES = 16;

    // Route proposals, recomputed by proposeCouplers and proposeLamps.
    /** Link routes proposed for couplers that have no explicit link source. */
    public final Map<Long, LinkSource> linkProposals = new LinkedHashMap<>();
    /** Lamp routes proposed per part. */
    public final Map<Long, LinkSource> lampProposals = new LinkedHashMap<>();

    /**
     * Named presets delegate to the preset; CUSTOM copies customRoles to exactly axles entries, so
     * null entries and padding become STEER on axle 0 and FIXED elsewhere. Example: empty
     * customRoles with 3 axles gives [STEER, FIXED, FIXED]; [FIXED] gives [FIXED, FIXED, FIXED].
     */
    public AxleRole[] rolesFor(int axles) {
        if (preset != SteerPreset.CUSTOM) return preset.roles(axles);
        AxleRole[] out = Arrays.copyOf(customRoles, axles);
        for (int i = 0; i < out.length; ++i) if (out[i] == null) out[i] = i == 0 ? AxleRole.STEER : AxleRole.FIXED;
        return out;
    }

    /** Declared drive per axle over the current axle count; axles without a declaration drive. */
    public boolean[] drivenFor(int axles) {
        boolean[] out = new boolean[axles];
        Arrays.fill(out, true);
        // Example: driven [false] with 3 axles gives [false, true, true]; stored entries past
        // axles are ignored.
        for (int i = 0; i < Math.min(axles, driven.length); ++i) out[i] = driven[i];
        return out;
    }

    /** GUI preset pick; disables auto-proposal and copies a named preset's roles into the custom layout. */
    public void applyPreset(SteerPreset newPreset, int axles) {
        preset = newPreset == null ? SteerPreset.FRONT : newPreset;
        presetAuto = false;
        // Copying named roles means a later switch to CUSTOM starts from the layout last in use
        // instead of an empty one.
        if (preset != SteerPreset.CUSTOM) customRoles = preset.roles(axles);
    }

    /** Pre-selection refresh; no-op once a preset was picked by hand. */
    public void proposePreset(SteerPreset detected) {
        // A null detection keeps the current preset.
        if (presetAuto && detected != null) preset = detected;
    }

    /** Custom role edit; ignores axles out of range, materializes the layout and picks the matching preset. */
    public void setAxleRole(int axle, AxleRole role, int axles) {
        if (axle < 0 || axle >= axles) return;
        // Starts from the effective layout, so editing one axle of a named preset keeps every
        // other axle as that preset had it.
        AxleRole[] roles = rolesFor(axles);
        // A null role is stored as FIXED.
        roles[axle] = role == null ? AxleRole.FIXED : role;
        customRoles = roles;
        // A layout matching a named preset switches to that preset.
        preset = SteerPreset.matching(roles, preset);
        // From here on proposePreset no longer replaces the preset.
        presetAuto = false;
    }

    /** GUI toggle of one axle's drive wiring; materializes the all-driven shape first so the other axles keep their meaning. */
    public void setAxleDriven(int axle, boolean drivenAxle, int axles) {
        if (axle < 0 || axle >= axles) return;
        boolean[] flags = drivenFor(axles);
        flags[axle] = drivenAxle;
        driven = flags;
    }

    public JetRole jetRoleFor(long pos) { return jetRoles.getOrDefault(pos, JetRole.AUTO); }

    public boolean jetInverted(long pos) { return jetInverted.getOrDefault(pos, false); }

    /**
     * Effective input per directional part, GUI overrides first.
     * <p>Auto parts take the first default in AUTO_ORDER that no other part has taken.
     * Overrides, proposals, jet aux controls and link controls reserve their slot before the walk, so no two parts can keep the same auto default.</p>
     */
    public Map<Long, PartInput> inputs(List<InputPart> parts) {
        Map<Long, PartInput> out = new LinkedHashMap<>();
        boolean[] taken = new boolean[PartInput.AUTO_ORDER.length];
        // First pass reserves overrides and, for parts without one, proposals, so these keep their
        // keys whatever their position in the list.
        for (InputPart part : parts) {
            PartInput chosen = chosen(part);
            if (chosen != null) take(taken, chosen); else if (part.proposal() != null) take(taken, part.proposal());
        }
        // Jet aux controls and link controls are also reserved so that auto parts avoid keys
        // already bound elsewhere.
        for (JetRole r : jetRoles.values()) if (r.auxControl() != null) take(taken, PartInput.of(r.auxControl()));
        for (LinkSource s : linkSources.values()) if (s.control() != null) take(taken, PartInput.of(s.control()));
        for (InputPart part : parts) {
            PartInput value = chosen(part);
            if (value == null) value = part.proposal();
            if (value == null) {
                value = PartInput.OFF;
                // Auto parts take the lowest free slot in list order and get OFF once every slot
                // is taken. Example: if slot 0 is reserved by an override, the first auto part
                // gets AUTO_ORDER[1], the next AUTO_ORDER[2], and so on.
                for (int i = 0; i < taken.length; ++i) if (!taken[i]) { value = PartInput.AUTO_ORDER[i]; taken[i] = true; break; }
            }
            out.put(part.pos(), value);
        }
        return out;
    }

    private PartInput chosen(InputPart part) {
        return (part.machine() ? machineInputs : swivelInputs).get(part.pos());
    }

    private static void take(boolean[] taken, PartInput input) {
        // Marks every slot that is == to input; an input outside AUTO_ORDER, such as OFF, marks
        // nothing, and |= keeps earlier marks.
        for (int i = 0; i < taken.length; ++i) taken[i] |= input == PartInput.AUTO_ORDER[i];
    }

    /**
     * A stored setting is passed through sane(); without one, a null input or one not latched by
     * default gives SPRUNG.
     */
    public AuxAxis.Setting auxSettingFor(long pos, PartInput input) {
        AuxAxis.Setting stored = auxSettings.get(pos);
        if (stored != null) return stored.sane();
        return input != null && input.latchedByDefault() ? AuxAxis.Setting.LATCHED : AuxAxis.Setting.SPRUNG;
    }

    /**
     * Without a stored setting, the default depends only on whether the part steers.
     */
    public MachineAxis.Setting machineSettingFor(long pos, boolean steering) {
        MachineAxis.Setting stored = machineSettings.get(pos);
        return stored != null ? stored.sane() : MachineAxis.defaultSetting(steering);
    }

    /**
     * Stores a link route.  OFF is dropped unless the part is a coupler or has a lamp proposal, where it stays as an explicit choice.
     * Deleting the entry is the only way back to "nothing decided".
     */
    public void setLinkSource(long pos, LinkSource source) {
        LinkSource value = source == null ? LinkSource.OFF : source;
        // Example: OFF on a plain part deletes its entry, so linkSourceFor falls back to
        // proposals; OFF on a coupler is stored and hides its link proposal.
        if (value == LinkSource.OFF && !couplers.contains(pos) && !lampProposals.containsKey(pos)) linkSources.remove(pos); else linkSources.put(pos, value);
    }

    /**
     * Lookup order is explicit source, then coupler link proposal, then lamp proposal, then OFF.
     */
    public LinkSource linkSourceFor(long pos) {
        LinkSource stored = linkSources.get(pos);
        if (stored != null) return stored;
        LinkSource proposed = linkProposals.get(pos);
        if (proposed != null) return proposed;
        return lampProposals.getOrDefault(pos, LinkSource.OFF);
    }

    /** Replaces the lamp proposals. */
    public void proposeLamps(Map<Long, LinkSource> lamps) {
        // Only this method changes lampProposals; resetToAuto and forgetMissing leave it as it is.
        lampProposals.clear();
        lampProposals.putAll(lamps);
    }

    public boolean linkToggle(long pos) {
        Boolean explicit = linkToggle.get(pos);
        if (explicit != null) return explicit;
        // Without an explicit toggle, couplers and parts whose effective route is HEADLIGHT return
        // true and all others return false.
        return couplers.contains(pos) || linkSourceFor(pos) == LinkSource.HEADLIGHT;
    }

    /**
     * Proposes spare input keys for couplers without an explicit link source.
     * Grants the first free key of AUTO_ORDER; keys taken by inputs, jet aux controls and link sources are skipped.
     */
    public void proposeCouplers(Map<Long, PartInput> inputs) {
        linkProposals.clear();
        boolean[] taken = new boolean[PartInput.AUTO_ORDER.length];
        // Every value in the inputs map is counted, overrides and proposals alike; values outside
        // AUTO_ORDER mark no slot.
        for (PartInput input : inputs.values()) take(taken, input);
        for (JetRole r : jetRoles.values()) if (r.auxControl() != null) take(taken, PartInput.of(r.auxControl()));
        for (LinkSource s : linkSources.values()) if (s.control() != null) take(taken, PartInput.of(s.control()));
        for (long coupler : couplers) {
            // A coupler with any explicit source, OFF included, gets no proposal.
            if (linkSources.containsKey(coupler)) continue;
            // Couplers are served in the set's insertion order; once slots run out, the remaining
            // couplers get no proposal and fall through to lamp proposals or OFF.
            for (int i = 0; i < taken.length; ++i) if (!taken[i]) {
                taken[i] = true;
                linkProposals.put(coupler, LinkSource.firstKeyOf(PartInput.AUTO_ORDER[i].control()));
                break;
            }
        }
    }

    /** Trailer mode of a link, DEFAULT when the link is unknown. */
    public TrailerMode trailerModeFor(UUID linkId) {
        return linkId == null ? TrailerMode.DEFAULT : trailerModes.getOrDefault(linkId, TrailerMode.DEFAULT);
    }

    /** Selector write-through, most-recently-written at the map tail, oldest forgotten past the cap. */
    public void setTrailerMode(UUID linkId, TrailerMode mode) {
        if (linkId == null || mode == null) return;
        // Removing before putting moves an existing key to the tail, because re-putting a key
        // keeps its old position in a LinkedHashMap.
        trailerModes.remove(linkId);
        trailerModes.put(linkId, mode);
        var it = trailerModes.keySet().iterator();
        // Removes from the head, the least recently written entry, until at most 16 entries
        // remain; with 17 entries, only the oldest is dropped.
        while (trailerModes.size() > MAX_TRAILER_MODES && it.hasNext()) { it.next(); it.remove(); }
    }

    public boolean liftHoldFor(boolean gamepad) {
        // Null defers to the caller's flag, so gamepads hold by default and other devices toggle.
        return liftHold != null ? liftHold : gamepad;
    }

    public boolean governorFlipped(long pos) {
        return governorFlipped.getOrDefault(pos, false);
    }

    public boolean governorExcluded(long pos) {
        return governorExcluded.getOrDefault(pos, false);
    }

    /** Back to defaults: automatic preset, default keymap and options, per-part overrides, trailer modes and link proposals cleared. */
    public void resetToAuto() {
        preset = SteerPreset.FRONT;
        presetAuto = true;
        customRoles = new AxleRole[0];
        driven = new boolean[0];
        keymap = Keymap.defaults();
        options = DriveModel.Options.DEFAULT;
        jetsSteerWithoutBoost = false;
        liftHold = null;
        greeting = true;
        // Clears the per-part overrides only; couplers and lampProposals are kept.
        for (Map<Long, ?> map : overrideMaps()) map.clear();
        trailerModes.clear();
        linkProposals.clear();
    }

    /** Drops the overrides of parts that left the vehicle and reports the count forgotten. */
    public int forgetMissing(Set<Long> present) {
        int forgotten = 0;
        for (Map<Long, ?> map : overrideMaps()) {
            int before = map.size();
            // Example: with present {1, 2}, jetRoles keyed {1, 3} and linkToggle keyed {3}, two
            // entries are forgotten; a pos counts once per map it appears in.
            map.keySet().removeIf(pos -> !present.contains(pos));
            forgotten += before - map.size();
        }
        return forgotten;
    }

    /**
     * Single list used by both resetToAuto and forgetMissing; a new per-part map must be added
     * here to be cleared and pruned.
     */
    private List<Map<Long, ?>> overrideMaps() {
        return List.of(jetRoles, jetInverted, swivelInputs, auxSettings, machineInputs, machineSettings,
            linkSources, linkToggle, governorFlipped, governorExcluded);
    }
}
