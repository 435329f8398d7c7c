/*
 * Holds one household's saved and runtime security state and reports every saved change through a
 * single callback: mutators call dirty(), which runs the handler given to onChange, and the
 * constructor points the roster and log at the same callback. Per-device settings sit in
 * EndpointTable instances keyed by SecurityEndpoint. Entries keyed only by a bare coordinate are
 * bound to a dimension once every panel agrees on one. Enrollments, sightings and hazards are
 * folded into facts(), which advance() reads at most once per tick to drive the relays, while
 * acceptEvent() drives them from events. save() and load() move the whole saved state to and from
 * NBT and also accept older layouts.
 */
package com.alsator.security;

import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayCodec;
import com.alsator.security.relay.RelayCondition;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayReading;
import com.alsator.security.relay.RelayRules;
import com.alsator.security.relay.RelayState;
import com.alsator.security.relay.RelaySubscription;
import com.alsator.stormcoil.CoilRules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * One household's whole security state: its roster, log, per-device settings,
 * enrolled devices and Security Relays.
 */
public final class SecurityHousehold {

    /** How long, in ticks, the fire release holds after the last reported fire. */
    public static final int RELEASE_HOLD = 200;

    /** How long, in ticks, a reported hazard stays active after its last report. */
    public static final int HAZARD_HOLD = 200;

    /**
     * Length cap for the house label; setHouse and readPolicy both clip to it through
     * SecurityLog.clip.
     */
    public static final int MAX_HOUSE = 24;
    /**
     * Length cap for device names; setName clips any longer non-blank name to this many
     * characters.
     */
    public static final int MAX_DEVICE_NAME = 48;

    /** How long an admission lasts, in ticks; refreshed while the holder stays admitted. */
    public static final int ADMISSION_TICKS = 60;

    /** The save schema this class writes. */
    public static final int SCHEMA = 2;

    /** How long a reported sighting is believed, in ticks. */
    public static final int SIGHTING_FRESH_TICKS = 100;

    /** How many devices one household may track, so one file cannot grow without bound. */
    public static final int MAX_ENROLLMENTS = 2048;

    /** How many relays one household may register. */
    public static final int MAX_RELAYS = 256;

    /** How many recent events are kept in memory. */
    public static final int RECENT_EVENTS = 32;

    /** Marks an integer setting that has no stored value. */
    private static final int UNSET = -1;

    /** A sighting together with when it was made, so staleness can be judged. */
    public record Sighting(String kind, Presence presence, boolean breached, boolean impaired,
            long seenAt) {}

    /**
     * Written as "Id" by save() but never read by load(), so it stays whatever the constructor
     * received.
     */
    private final UUID id;
    /**
     * The roster and the log forward their own changes to dirty() through the hooks the
     * constructor installs, so edits made through roster() or log() still reach the save.
     */
    private final SecurityRoster roster = new SecurityRoster();
    private final SecurityLog log = new SecurityLog();

    // Generic per device data.
    private final EndpointTable<Integer> levels = new EndpointTable<>(UNSET);
    // Never null: an absent name is the empty string.
    private final EndpointTable<String> names = new EndpointTable<>("");
    // Absent means armed, so disabling is the exception that costs an entry.
    private final EndpointTable<Boolean> armed = new EndpointTable<>(true);
    // Optional: UNSET means no override is stored.
    private final EndpointTable<Integer> reach = new EndpointTable<>(UNSET);
    // Optional: UNSET means the caller's fallback radius applies.
    private final EndpointTable<Integer> radii = new EndpointTable<>(UNSET);
    /**
     * Shutter flags default to false, so only banks switched on cost an entry.
     */
    private final EndpointTable<Boolean> sealedBanks = new EndpointTable<>(false);
    private final EndpointTable<Boolean> duskBanks = new EndpointTable<>(false);

    // Repeller desired state. Absent on all three means on, unlocked, hears.
    private final EndpointTable<Boolean> repellersOn = new EndpointTable<>(true);
    /**
     * Defaults to unlocked; only locked repellers are stored.
     */
    private final EndpointTable<Boolean> repellersLocked = new EndpointTable<>(false);
    private final EndpointTable<Boolean> repellersHear = new EndpointTable<>(true);

    // StormCoil desired state. Absent rules mean none are stored; absent on/locked/
    // hears mean on, unlocked, hears.
    private final EndpointTable<Integer> coilRules = new EndpointTable<>(UNSET);
    /**
     * Like the repeller tables, absence reads as on, unlocked and hearing redstone, so a coil with
     * no entries behaves as fully enabled.
     */
    private final EndpointTable<Boolean> coilsOn = new EndpointTable<>(true);
    private final EndpointTable<Boolean> coilsLocked = new EndpointTable<>(false);
    private final EndpointTable<Boolean> coilsHear = new EndpointTable<>(true);

    /**
     * Null when no entrance is set. It may be a bare legacy coordinate until settleLegacy or
     * loadLegacyPanel binds it to a dimension, which widens what isEntrance matches.
     */
    @Nullable private SecurityEndpoint entrance;
    /**
     * Defaults to true here, and readPolicy also reads true when the key is absent, so older saves
     * keep fail-secure behaviour.
     */
    private boolean failSecure = true;
    /**
     * The household-wide default of 3 matches the fallback readPolicy uses when "Proximity" is
     * missing.
     */
    private int proximity = 3;
    private SecurityMode mode = SecurityMode.HOME;
    private boolean lockdown;
    /**
     * Kept after clearLockdown, which resets only the flag and the cause.
     */
    private long lockdownAt;
    private String lockdownCause = "";
    /**
     * Long.MIN_VALUE means no fire was ever reported. released(now) checks for it before
     * subtracting, because now - Long.MIN_VALUE overflows to a negative number that would
     * otherwise pass the hold test.
     */
    private long fireAt = Long.MIN_VALUE;
    /**
     * Same sentinel rule as fireAt, read by hazard(now).
     */
    private long hazardAt = Long.MIN_VALUE;
    private String hazardCause = "";
    private String house = "";

    // The panels that belong to this household.
    private final Set<SecurityEndpoint> panels = new HashSet<>();

    /**
     * Holds the emergency code. offerPassword marks the household dirty after every offer,
     * whatever the result, so whatever the code records about an attempt reaches the save.
     */
    private final LockerCode password = new LockerCode();
    /**
     * Saved and loaded as "AlwaysAsk". It is only stored and returned here; nothing in this class
     * reads it for a decision.
     */
    private boolean alwaysAsk;
    /**
     * When true, isEmpty() reports false even if every table and map is empty. loadLegacyPanel
     * sets it so an imported household is never treated as empty.
     */
    private boolean configured;

    // Runtime only, not saved.
    private final Map<UUID, Long> admittedUntil = new HashMap<>();

    // Membership: the devices the household watches.
    private final Map<SecurityEndpoint, SecurityEnrollment> enrollments = new HashMap<>();
    // Which watched trip owns an attached leaf.
    private final Map<SecurityEndpoint, SecurityEndpoint> doorways = new HashMap<>();
    // Devices that were enrolled and then retired.
    private final Set<SecurityEndpoint> released = new HashSet<>();

    // Monotonic sequence of accepted security events.
    private long eventSequence;

    // Security Relay subscriptions, keyed by relay id.
    private final Map<UUID, RelaySubscription> relays = new LinkedHashMap<>();

    /** Runtime only, never written to the level. */
    private final Map<SecurityEndpoint, Sighting> sightings = new HashMap<>();

    // Runtime only.
    private final HazardWatch hazards = new HazardWatch();

    // The recent event window, newest first. Runtime only; the log is what persists.
    private final Deque<SecurityEvent> recentEvents = new ArrayDeque<>();

    // When relays last advanced, so advance runs at most once per tick.
    private long lastAdvance = Long.MIN_VALUE;

    /**
     * Set only by markDropped and never cleared here; it is not saved, so a reloaded household
     * starts undropped.
     */
    private boolean dropped;

    /**
     * Never null: onChange swaps a null handler for a no-op, so dirty() can run it without a
     * check.
     */
    private Runnable onChange = () -> {};

    /**
     * Hooks the roster and log to dirty() at once, so changes made to them before any handler is
     * registered run the no-op instead of failing.
     */
    public SecurityHousehold(UUID id) {
        this.id = id;
        roster.onChange(this::dirty);
        log.onChange(this::dirty);
    }

    public UUID id() {
        return id;
    }

    /**
     * Holds a single handler; a later call replaces the earlier one rather than adding to it.
     */
    public void onChange(Runnable handler) {
        onChange = handler == null ? () -> {} : handler;
    }

    private void dirty() {
        onChange.run();
    }

    /** Whether this household has been dropped. */
    public boolean dropped() {
        return dropped;
    }

    /**
     * Package-private, so only code in this package can mark a household dropped.
     */
    void markDropped() {
        dropped = true;
    }

    public SecurityRoster roster() {
        return roster;
    }

    /**
     * Returns the roster's copy, so changes to the result do not reach this household or trigger
     * dirty().
     */
    public SecurityRoster rosterCopy() {
        return roster.copy();
    }

    public SecurityLog log() {
        return log;
    }

    // ---------------------------------------------------------------------
    // Legacy coordinate maps
    //
    // Entries under a legacy endpoint carry only a position. They are bound to a
    // dimension once every panel of the household agrees on one.
    // ---------------------------------------------------------------------

    /**
     * The one dimension every panel agrees on, or null when there is no panel, any
     * panel is still legacy, or the panels disagree.
     */
    @Nullable
    public String provenDimension() {
        // Returns null as soon as any panel is legacy or a second dimension appears. With no
        // panels the loop never runs and found stays null. For example, panels in two different
        // dimensions give null, while two panels in one dimension give that dimension.
        String found = null;
        for (SecurityEndpoint panel : panels) {
            if (panel.isLegacy()) return null;
            if (found == null) {
                found = panel.dimension();
            } else if (!found.equals(panel.dimension())) {
                return null;
            }
        }
        return found;
    }

    /**
     * Settled means a proven dimension exists. The table setters receive this flag, and prune uses
     * it to decide whether legacy entries may be dropped.
     */
    private boolean settled() {
        return provenDimension() != null;
    }

    /**
     * Bind every legacy endpoint to the proven dimension, if there is one.
     *
     * @return true if anything was rebound
     */
    public boolean settleLegacy() {
        // Returns early without touching anything when no dimension is proven or nothing legacy
        // remains, so a call with no work to do never fires the change callback.
        String dimension = provenDimension();
        if (dimension == null || !hasLegacy()) return false;

        boolean changed = false;
        // The |= keeps every table settling even after one has already reported a change, so a
        // single call binds all of them.
        for (EndpointTable<?> table : tables()) {
            changed |= table.settle(dimension);
        }
        // The entrance is rebound separately because it is a plain field, not one of the tables.
        if (entrance != null && entrance.isLegacy()) {
            entrance = entrance.in(dimension);
            changed = true;
        }
        if (changed) dirty();
        return changed;
    }

    /** Records still held under a bare coordinate. */
    public int legacyUnresolved() {
        // Counts legacy entries in every table plus one for a legacy entrance. Settled entries are
        // not counted, so zero means everything is bound to a dimension.
        int total = 0;
        for (EndpointTable<?> table : tables()) total += table.legacyCount();
        if (entrance != null && entrance.isLegacy()) total++;
        return total;
    }

    private boolean hasLegacy() {
        for (EndpointTable<?> table : tables()) {
            if (table.hasLegacy()) return true;
        }
        return entrance != null && entrance.isLegacy();
    }

    /**
     * Every per-device table must be listed here. A table left out would not settle, prune, clear
     * on legacy import, count in legacyUnresolved, or affect knows() and isEmpty().
     */
    private List<EndpointTable<?>> tables() {
        return List.of(levels, names, armed, reach, radii, sealedBanks, duskBanks,
                repellersOn, repellersLocked, repellersHear,
                coilRules, coilsOn, coilsLocked, coilsHear);
    }

    // ---------------------------------------------------------------------
    // Generic per device data
    // ---------------------------------------------------------------------

    /** Defaults to level 1 when no level is stored. */
    public int requiredLevel(SecurityEndpoint endpoint) {
        // An UNSET entry reads as level 1 before clamping. A stored value is clamped again on
        // read, so a value loaded from a save outside Clearance's range still comes back in range.
        int stored = levels.get(endpoint);
        return Clearance.clamp(stored == UNSET ? 1 : stored);
    }

    public void setRequiredLevel(SecurityEndpoint endpoint, int level) {
        // Clamps before storing, and fires dirty() only when the table reports that its content
        // changed.
        if (levels.set(endpoint, Clearance.clamp(level), settled())) dirty();
    }

    public void clearRequiredLevel(SecurityEndpoint endpoint) {
        // The holds check first means clearing an endpoint with no stored level neither writes an
        // entry nor fires dirty().
        if (levels.holds(endpoint) && levels.set(endpoint, UNSET, settled())) dirty();
    }

    public String nameOf(SecurityEndpoint endpoint, String fallback) {
        // A blank stored name, including the "" default, yields the caller's fallback. A name that
        // is only whitespace is never stored, because setName turns it into "".
        String stored = names.get(endpoint);
        return stored.isBlank() ? fallback : stored;
    }

    public boolean hasName(SecurityEndpoint endpoint) {
        return !names.get(endpoint).isBlank();
    }

    /**
     * Whether the household keeps any setting for {@code endpoint}, or it is the
     * entrance.
     */
    public boolean knows(SecurityEndpoint endpoint) {
        // Any table holding an entry for the endpoint counts, even one that only stores a
        // default-looking value, and so does the entrance, including a legacy entrance at the same
        // position.
        for (EndpointTable<?> table : tables()) {
            if (table.holds(endpoint)) return true;
        }
        return isEntrance(endpoint);
    }

    /**
     * Blank clears the name.
     */
    public void setName(SecurityEndpoint endpoint, String name) {
        // Null or blank becomes "", the table's default, so the name reads as absent. Otherwise
        // the name is clipped to MAX_DEVICE_NAME.
        String cleaned = name == null || name.isBlank() ? "" : SecurityLog.clip(name, MAX_DEVICE_NAME);
        if (names.set(endpoint, cleaned, settled())) dirty();
    }

    public boolean sensorFlag(SecurityEndpoint endpoint) {
        // Reads true unless the device was explicitly disarmed, since the armed table defaults to
        // true.
        return armed.get(endpoint);
    }

    public void setSensorFlag(SecurityEndpoint endpoint, boolean armed) {
        if (this.armed.set(endpoint, armed, settled())) dirty();
    }

    /** Falls back to the given default when no override is stored. */
    public int sensorRadius(SecurityEndpoint endpoint, int fallback) {
        // The caller's fallback applies only when nothing is stored, and the result is clamped
        // either way, so a fallback outside SensorKind's range is corrected too.
        int stored = radii.get(endpoint);
        return SensorKind.clampRadius(stored == UNSET ? fallback : stored);
    }

    public void setSensorRadius(SecurityEndpoint endpoint, int radius) {
        if (radii.set(endpoint, SensorKind.clampRadius(radius), settled())) dirty();
    }

    /** -1 when no override is stored. */
    public int proximityOverride(SecurityEndpoint endpoint) {
        // Returns the raw stored value, -1 when absent, unclamped; callers must handle -1
        // themselves.
        return reach.get(endpoint);
    }

    /** A negative value clears the override. */
    public void setProximityOverride(SecurityEndpoint endpoint, int value) {
        // Every negative input collapses to UNSET. For example, -5 stores -1, the same as
        // clearing, while 0 stores a real zero override.
        if (reach.set(endpoint, value < 0 ? UNSET : value, settled())) dirty();
    }

    public boolean shutterSealed(SecurityEndpoint endpoint) {
        return sealedBanks.get(endpoint);
    }

    public void setShutterSealed(SecurityEndpoint endpoint, boolean sealed) {
        if (sealedBanks.set(endpoint, sealed, settled())) dirty();
    }

    public boolean shutterDusk(SecurityEndpoint endpoint) {
        return duskBanks.get(endpoint);
    }

    public void setShutterDusk(SecurityEndpoint endpoint, boolean dusk) {
        if (duskBanks.set(endpoint, dusk, settled())) dirty();
    }

    public boolean repellerOn(SecurityEndpoint endpoint) {
        return repellersOn.get(endpoint);
    }

    public void setRepellerOn(SecurityEndpoint endpoint, boolean on) {
        if (repellersOn.set(endpoint, on, settled())) dirty();
    }

    public boolean repellerLocked(SecurityEndpoint endpoint) {
        return repellersLocked.get(endpoint);
    }

    public void setRepellerLocked(SecurityEndpoint endpoint, boolean locked) {
        if (repellersLocked.set(endpoint, locked, settled())) dirty();
    }

    public boolean repellerHearsRedstone(SecurityEndpoint endpoint) {
        return repellersHear.get(endpoint);
    }

    public void setRepellerHearsRedstone(SecurityEndpoint endpoint, boolean hears) {
        if (repellersHear.set(endpoint, hears, settled())) dirty();
    }

    public @Nullable CoilRules.Grid coilRules(SecurityEndpoint endpoint) {
        int bits = coilRules.get(endpoint);
        // UNSET maps to null, so callers get no grid rather than one built from -1. hasCoilRules
        // answers the same question without building one.
        return bits == UNSET ? null : new CoilRules.Grid(bits);
    }

    public boolean hasCoilRules(SecurityEndpoint endpoint) {
        return coilRules.get(endpoint) != UNSET;
    }

    public void setCoilRules(SecurityEndpoint endpoint, CoilRules.Grid grid) {
        // A null grid is ignored rather than clearing stored rules, and nothing becomes dirty.
        if (grid != null && coilRules.set(endpoint, grid.bits(), settled())) dirty();
    }

    public boolean coilOn(SecurityEndpoint endpoint) {
        return coilsOn.get(endpoint);
    }

    public void setCoilOn(SecurityEndpoint endpoint, boolean on) {
        if (coilsOn.set(endpoint, on, settled())) dirty();
    }

    public boolean coilLocked(SecurityEndpoint endpoint) {
        return coilsLocked.get(endpoint);
    }

    public void setCoilLocked(SecurityEndpoint endpoint, boolean locked) {
        if (coilsLocked.set(endpoint, locked, settled())) dirty();
    }

    public boolean coilHearsRedstone(SecurityEndpoint endpoint) {
        return coilsHear.get(endpoint);
    }

    public void setCoilHearsRedstone(SecurityEndpoint endpoint, boolean hears) {
        if (coilsHear.set(endpoint, hears, settled())) dirty();
    }

    // ---------------------------------------------------------------------
    // Entrance
    // ---------------------------------------------------------------------

    public boolean hasEntrance() {
        return entrance != null;
    }

    @Nullable
    public SecurityEndpoint entrance() {
        return entrance;
    }

    /**
     * True for the exact endpoint and, when the entrance is still a legacy
     * coordinate, for any endpoint at the same position.
     */
    public boolean isEntrance(@Nullable SecurityEndpoint endpoint) {
        // A null on either side is never the entrance.
        if (entrance == null || endpoint == null) return false;
        // For a legacy entrance only positions are compared, so an endpoint in any dimension at
        // that position matches. Once the entrance is bound, only an equal endpoint matches.
        return entrance.equals(endpoint)
                || (entrance.isLegacy() && entrance.pos() == endpoint.pos());
    }

    public void setEntrance(SecurityEndpoint entrance) {
        // Unlike the table setters, this fires dirty() even when the value does not change.
        this.entrance = entrance;
        dirty();
    }

    public void clearEntrance() {
        entrance = null;
        dirty();
    }

    // ---------------------------------------------------------------------
    // Standing policy
    // ---------------------------------------------------------------------

    public boolean failSecure() {
        return failSecure;
    }

    public void setFailSecure(boolean failSecure) {
        // The policy setters below store unconditionally and always fire dirty(), with no range
        // check on proximity.
        this.failSecure = failSecure;
        dirty();
    }

    public int proximity() {
        return proximity;
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
        dirty();
    }

    public SecurityMode mode() {
        return mode;
    }

    public void setMode(@Nullable SecurityMode mode) {
        // A null mode is ignored, so the mode is never null and facts() can call mode.key()
        // safely.
        if (mode == null) return;
        this.mode = mode;
        dirty();
    }

    /** A free label for the household, clipped to {@link #MAX_HOUSE}. */
    public String house() {
        return house;
    }

    public void setHouse(@Nullable String house) {
        // Null becomes "", and longer labels are clipped to MAX_HOUSE before storing.
        this.house = house == null ? "" : SecurityLog.clip(house, MAX_HOUSE);
        dirty();
    }

    // ---------------------------------------------------------------------
    // Lockdown, fire and hazards
    // ---------------------------------------------------------------------

    public boolean lockdown() {
        return lockdown;
    }

    public long lockdownAt() {
        return lockdownAt;
    }

    public String lockdownCause() {
        return lockdownCause;
    }

    /**
     * A no-op once raised, so a repeated cause does not rewrite the first timestamp
     * and cause.
     */
    public void raiseLockdown(long now, String cause) {
        // Once raised, later calls return before touching anything, so lockdownAt and
        // lockdownCause describe the first cause until clearLockdown.
        if (lockdown) return;

        lockdown = true;
        lockdownAt = now;
        // Causes are clipped to 64 characters here and again by readPolicy, so a stored cause
        // never exceeds that.
        lockdownCause = SecurityLog.clip(cause, 64);
        dirty();
    }

    public void clearLockdown() {
        // lockdownAt is left as it was; only the flag and the cause reset.
        lockdown = false;
        lockdownCause = "";
        dirty();
    }

    public void reportFire(long now) {
        // Each report moves the window forward, so repeated reports keep released(now) true.
        fireAt = now;
        dirty();
    }

    /** Whether the last reported fire is still within {@link #RELEASE_HOLD}. */
    public boolean released(long now) {
        // Worked example: fireAt 1000 holds through now 1199, since 199 < 200, and ends at 1200. A
        // now before fireAt gives a negative difference and also reads as held.
        return fireAt != Long.MIN_VALUE && now - fireAt < RELEASE_HOLD;
    }

    /**
     * Record the latest hazard; a later report overwrites the earlier time and cause.
     */
    public void reportHazard(long now, String cause) {
        hazardAt = now;
        hazardCause = SecurityLog.clip(cause, 64);
        dirty();
    }

    public boolean hazard(long now) {
        // Same arithmetic as released(now), with HAZARD_HOLD and the MIN_VALUE sentinel guarding
        // against overflow.
        return hazardAt != Long.MIN_VALUE && now - hazardAt < HAZARD_HOLD;
    }

    public String hazardCause(long now) {
        // The stored cause is hidden once the hold lapses, but it is kept and still saved.
        return hazard(now) ? hazardCause : "";
    }

    public HazardWatch hazards() {
        return hazards;
    }

    public Set<SecurityEndpoint> panels() {
        // Returns an immutable snapshot, so callers cannot add panels without going through
        // addPanel.
        return Set.copyOf(panels);
    }

    public void addPanel(SecurityEndpoint panel) {
        // Adding a dimensioned panel also drops a bare-coordinate panel at the same position, so a
        // panel is not counted twice. provenDimension would otherwise return null while any legacy
        // copy remained.
        boolean changed = panels.add(panel);
        // A panel with a proven dimension replaces the bare coordinate at its position.
        if (!panel.isLegacy()) changed |= panels.remove(SecurityEndpoint.legacy(panel.pos()));
        if (changed) dirty();
    }

    public boolean removePanel(SecurityEndpoint panel) {
        // Fires dirty() only when the panel was actually present.
        if (panels.remove(panel)) {
            dirty();
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Emergency code
    // ---------------------------------------------------------------------

    public boolean hasPassword() {
        return password.isSet();
    }

    public boolean setPassword(String password) {
        // A rejected code leaves the household untouched and skips dirty().
        if (!this.password.set(password)) return false;
        dirty();
        return true;
    }

    public void clearPassword() {
        password.clear();
        dirty();
    }

    public boolean alwaysAsk() {
        return alwaysAsk;
    }

    public boolean configured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
        dirty();
    }

    public void setAlwaysAsk(boolean alwaysAsk) {
        this.alwaysAsk = alwaysAsk;
        dirty();
    }

    public LockerCode.Result offerPassword(String password, long now) {
        // dirty() runs on every offer, right or wrong, so anything the code records about the
        // attempt is saved.
        LockerCode.Result result = this.password.offer(password, now);
        dirty();
        return result;
    }

    public int passwordStrikes() {
        return password.strikes();
    }

    public int passwordLockout(long now) {
        return password.lockoutRemaining(now);
    }

    // ---------------------------------------------------------------------
    // Admission
    //
    // Time-limited admissions per player, runtime only.
    // ---------------------------------------------------------------------

    public void admit(UUID player, long now) {
        // A null player is ignored. For example, now 500 grants admission until 560, and a second
        // admit replaces that deadline.
        if (player != null) admittedUntil.put(player, now + ADMISSION_TICKS);
    }

    public boolean admitted(UUID player, long now) {
        Long until = player == null ? null : admittedUntil.get(player);
        // The bound is exclusive, so an admission granted at 500 is still live at 559 and gone at
        // 560.
        return until != null && now < until;
    }

    public void forgetAdmission(UUID player) {
        if (player != null) admittedUntil.remove(player);
    }

    /**
     * Extend a live admission; an expired one is left expired.
     */
    public void refreshAdmission(UUID player, long now) {
        // Refreshing after expiry does nothing; the holder must be admitted again through admit.
        if (admitted(player, now)) admittedUntil.put(player, now + ADMISSION_TICKS);
    }

    // ---------------------------------------------------------------------
    // Membership
    // ---------------------------------------------------------------------

    /**
     * Record what a device reported as. A report of the same kind clears an absence
     * mark; a different kind enrolls afresh. False when the record is full and the
     * device is not already known.
     */
    public boolean enroll(SecurityEndpoint endpoint, String kind, long now) {
        // The cap only refuses new devices. A device already enrolled can always report again,
        // even when the map is full.
        SecurityEnrollment current = enrollments.get(endpoint);
        if (current == null && enrollments.size() >= MAX_ENROLLMENTS) return false;

        // The same kind keeps the original enrolledAt and only clears the missing mark through
        // present(). A different kind, or a first report, starts a new record stamped with now and
        // not missing.
        SecurityEnrollment next = current != null && current.kind().equals(kind)
                ? current.present()
                : new SecurityEnrollment(kind, now, Long.MIN_VALUE);
        // A device reporting in again is not retired, whatever it once was.
        if (!next.equals(current) | released.remove(endpoint)) {
            enrollments.put(endpoint, next);
            dirty();
        }
        return true;
    }

    /**
     * Enroll a leaf and remember which watched trip owns it.
     */
    public void enrollLeaf(SecurityEndpoint leaf, SecurityEndpoint owner, String kind, long now) {
        // A leaf that names itself as owner is ignored, keeping doorwayOf from mapping a device
        // onto itself.
        if (leaf.equals(owner)) return;
        // When the enrollment cap refuses the leaf, no doorway link is recorded.
        if (!enroll(leaf, kind, now)) return;
        // put returns the previous owner, so dirty() fires only when the link is new or moves to a
        // different owner.
        if (!owner.equals(doorways.put(leaf, owner))) dirty();
    }

    /** The trip that owns a leaf, or the leaf itself when nothing does. */
    public SecurityEndpoint doorwayOf(SecurityEndpoint endpoint) {
        // Unlinked endpoints map to themselves, so callers can always group by the result.
        return doorways.getOrDefault(endpoint, endpoint);
    }

    public boolean isEnrolled(SecurityEndpoint endpoint) {
        return enrollments.containsKey(endpoint);
    }

    @Nullable
    public SecurityEnrollment enrollment(SecurityEndpoint endpoint) {
        return enrollments.get(endpoint);
    }

    public Map<SecurityEndpoint, SecurityEnrollment> enrollments() {
        // An immutable snapshot; changes must go through enroll, markMissing or retire.
        return Map.copyOf(enrollments);
    }

    /** Mark an enrolled device missing; false if it is unknown or already missing. */
    public boolean markMissing(SecurityEndpoint endpoint, long now) {
        SecurityEnrollment current = enrollments.get(endpoint);
        // Unknown devices and devices already missing are left alone, so the first missingSince is
        // preserved.
        if (current == null || current.missing()) return false;
        enrollments.put(endpoint, current.markedMissing(now));
        dirty();
        return true;
    }

    /**
     * Retire an enrolled device: drop it from the watch list, its sighting and its
     * doorway links, and remember it as released.
     */
    public boolean retire(SecurityEndpoint endpoint, UUID actorId, String actorName, long now) {
        // The role check comes before the membership check, so an unauthorised actor gets false
        // even for an unknown device.
        if (!roster.roleOf(actorId).mayEditDevices()) return false;
        if (!enrollments.containsKey(endpoint)) return false;

        SecurityEnrollment removed = enrollments.remove(endpoint);
        released.add(endpoint);
        sightings.remove(endpoint);
        doorways.remove(endpoint);
        // Also drops links where this endpoint was the owner, so no leaf keeps pointing at a
        // retired trip.
        doorways.values().removeIf(endpoint::equals);
        // The actor name is clipped to 32 characters, and the entry notes whether the device was
        // already missing when retired.
        log.add(now, SecurityLog.clip(actorName, 32), "device",
                "retired a " + removed.kind() + (removed.missing() ? " that was missing" : ""),
                SecurityLog.Verdict.CHANGED);
        dirty();
        return true;
    }

    public boolean released(SecurityEndpoint endpoint) {
        return released.contains(endpoint);
    }

    /**
     * Whether an enrolled device of {@code kind} counts toward monitoring. A
     * repeller or coil that is switched off does not.
     */
    public boolean requiredForMonitoring(SecurityEndpoint endpoint, String kind) {
        // Kinds that SecurityKinds does not count never count. A coil or repeller counts only
        // while its desired state is on; every other counted kind always does.
        if (!SecurityKinds.monitors(kind)) return false;
        if ("coil".equals(kind)) return coilOn(endpoint);
        if ("repeller".equals(kind)) return repellerOn(endpoint);
        return true;
    }

    // ---------------------------------------------------------------------
    // Sightings and the standing facts they support
    // ---------------------------------------------------------------------

    public void sight(SecurityEndpoint endpoint, String kind, Presence presence,
            boolean breached, boolean impaired, long now) {
        // Sightings are runtime only, so recording one does not fire dirty(). A new sighting
        // replaces the previous one for that endpoint.
        sightings.put(endpoint, new Sighting(kind, presence, breached, impaired, now));
    }

    @Nullable
    public Sighting sighting(SecurityEndpoint endpoint) {
        return sightings.get(endpoint);
    }

    /**
     * What is believed of a device right now.
     *
     * <p>A device marked missing is missing. A sighting that is absent, too old or
     * from the future reads as stale.</p>
     */
    public Presence presence(SecurityEndpoint endpoint, long now) {
        // The missing mark takes priority over any sighting, however fresh.
        SecurityEnrollment enrolled = enrollments.get(endpoint);
        if (enrolled != null && enrolled.missing()) return Presence.MISSING;

        Sighting sighting = sightings.get(endpoint);
        // Fresh means at most SIGHTING_FRESH_TICKS old. For example, seenAt 1000 is believed
        // through now 1100 and stale at 1101, while a seenAt after now is also stale.
        if (sighting == null || now - sighting.seenAt() > SIGHTING_FRESH_TICKS
                || now < sighting.seenAt()) {
            return Presence.STALE;
        }
        return sighting.presence();
    }

    /**
     * The facts the situation predicates read, built fresh from what the household
     * knows.
     */
    public SecuritySituations.Facts facts(long now) {
        // Only enrolled devices appear. A sighting for an endpoint that is not enrolled is ignored
        // here.
        Map<SecurityEndpoint, SecuritySituations.Watched> watched = new HashMap<>();
        for (var entry : enrollments.entrySet()) {
            SecurityEndpoint endpoint = entry.getKey();
            String kind = entry.getValue().kind();
            Presence presence = presence(endpoint, now);
            Sighting sighting = sightings.get(endpoint);
            // A compromise asserted only by a sighting that is no longer believed
            // is not believed either.
            boolean breached = presence.available() && sighting != null && sighting.breached();
            // Impairment follows the same rule as breaches: it counts only while the presence is
            // available.
            boolean impaired = presence.available() && sighting != null && sighting.impaired();
            watched.put(endpoint, new SecuritySituations.Watched(endpoint, kind, presence,
                    breached, impaired, requiredForMonitoring(endpoint, kind),
                    doorwayOf(endpoint)));
        }
        // Facts are rebuilt on every call and share this household's HazardWatch, not a copy.
        return new SecuritySituations.Facts(lockdown, mode.key(), now, watched, hazards);
    }

    // ---------------------------------------------------------------------
    // Events and relays
    // ---------------------------------------------------------------------

    /** The last event sequence assigned. */
    public long eventSequence() {
        return eventSequence;
    }

    /**
     * Sequence one event, keep it in the recent window, and drive every supported
     * relay off it.
     */
    public SecurityEvent acceptEvent(String kind, SecurityEndpoint subject, long now) {
        // Pre-increment, so the first accepted event gets 1 and sequences keep rising across
        // reloads because eventSequence is saved.
        SecurityEvent event = new SecurityEvent(eventSequence += 1L, kind, subject, now);
        // Newest first; the loop below trims the oldest entries so the window never exceeds
        // RECENT_EVENTS.
        recentEvents.addFirst(event);
        while (recentEvents.size() > RECENT_EVENTS) recentEvents.removeLast();

        for (RelaySubscription relay : relays.values()) {
            // Unsupported relays are skipped here, and advance() gives them a NONE reading.
            if (!relay.supported()) continue;
            // An unscoped relay treats every event as local; a scoped one only events
            // about its scope.
            SecurityEndpoint scope = relay.config().scope();
            boolean local = scope == null || scope.equals(subject);
            // Each relay's state is replaced with whatever RelayRules returns for this event.
            relay.setState(RelayRules.onEvent(relay.config(), relay.state(), event, local));
        }
        // Fires dirty() even when no relay exists, since the sequence number itself is saved.
        dirty();
        return event;
    }

    /** The recent event window, newest first. */
    public List<SecurityEvent> recentEvents() {
        return List.copyOf(recentEvents);
    }

    @Nullable
    public RelaySubscription relay(UUID relayId) {
        // A null id reads as no relay, not an error.
        return relayId == null ? null : relays.get(relayId);
    }

    public List<RelaySubscription> relays() {
        return List.copyOf(relays.values());
    }

    /**
     * Register a relay at {@code onto}, or refresh the one already registered there.
     * A record already standing at that place is kept and rekeyed to the new id.
     */
    @Nullable
    public RelaySubscription claimRelay(UUID relayId, SecurityEndpoint onto, UUID actorId,
            String actorName, long now) {
        // A null id, a null place or an actor whose role may not edit devices gets null, and
        // nothing changes.
        if (relayId == null || onto == null || !roster.roleOf(actorId).mayEditDevices()) {
            return null;
        }
        RelaySubscription existing = relays.get(relayId);
        if (existing != null) {
            // The same id registered at a different place is refused.
            if (!existing.endpoint().equals(onto)) return null;
            // Re-registering the same id at the same place only settles duplicates there; it does
            // not log or enroll again.
            return settleRelayPlace(relayId, onto, now);
        }
        // A record already standing at this place is kept, with its config and state, under the
        // new id instead of being replaced by a default relay.
        RelaySubscription normalized = keepOldestRelayAt(onto, now);
        if (normalized != null) {
            RelaySubscription rebound = rekeyRelay(normalized, relayId);
            // Enrolling as a relay also clears any released mark on that place, through enroll.
            enroll(onto, "relay", now);
            log.add(now, SecurityLog.clip(actorName, 32), "relay",
                    "put back a Security Relay, " + describe(rebound.config()),
                    SecurityLog.Verdict.CHANGED);
            dirty();
            return rebound;
        }
        // The relay cap applies only to brand-new records, never to rekeying one that already
        // stands at the place.
        if (relays.size() >= MAX_RELAYS) return null;

        // A new relay starts at revision 0 with the default config, and its state is seeded from
        // the current event sequence.
        RelaySubscription fresh = new RelaySubscription(relayId, onto, RelayConfig.DEFAULT,
                0L, RelayState.seed(eventSequence), now, null);
        relays.put(relayId, fresh);
        enroll(onto, "relay", now);
        log.add(now, SecurityLog.clip(actorName, 32), "relay",
                "added a Security Relay", SecurityLog.Verdict.CHANGED);
        dirty();
        return fresh;
    }

    /**
     * Read the relay with this id, settling any duplicate records when it stands at
     * {@code place}.
     */
    @Nullable
    public RelaySubscription relayStandingAt(UUID encountered, SecurityEndpoint place, long now) {
        // Returns the record unchanged when it is unknown, the place is null, or it stands
        // elsewhere; settling happens only at its own place.
        RelaySubscription observed = encountered == null ? null : relays.get(encountered);
        if (observed == null || place == null || !observed.endpoint().equals(place)) {
            return observed;
        }
        return settleRelayPlace(encountered, place, now);
    }

    private RelaySubscription rekeyRelay(RelaySubscription relay, UUID newId) {
        // An unsupported relay's raw tag is copied before its Relay id is rewritten, so the old
        // record's tag is not changed.
        Object unsupported = relay.unsupportedTag();
        if (unsupported instanceof CompoundTag tag) {
            CompoundTag copy = tag.copy();
            copy.putUUID("Relay", newId);
            unsupported = copy;
        }
        RelaySubscription moved = new RelaySubscription(newId, relay.endpoint(), relay.config(),
                relay.revision(), relay.state(), relay.registeredAt(), unsupported);
        // The reading is carried across, because the constructor takes no reading.
        moved.setReading(relay.reading());
        // Removing and then inserting moves the record to the end of the LinkedHashMap's insertion
        // order, which changes which record keepOldestRelayAt later treats as first.
        relays.remove(relay.relayId());
        relays.put(newId, moved);
        return moved;
    }

    private RelaySubscription settleRelayPlace(UUID survivingId, SecurityEndpoint place, long now) {
        // If the place's first record has a different id, it is rekeyed to survivingId, and the
        // record previously under survivingId is dropped as a duplicate. The result is the single
        // record now under survivingId.
        RelaySubscription survivor = keepOldestRelayAt(place, now);
        if (survivor != null && !survivor.relayId().equals(survivingId)) {
            rekeyRelay(survivor, survivingId);
        }
        return relays.get(survivingId);
    }

    /** Keep the first relay registered at {@code place} and drop the rest, logging each. */
    @Nullable
    private RelaySubscription keepOldestRelayAt(SecurityEndpoint place, long now) {
        // The survivor is the first match in the map's insertion order, not the one with the
        // earliest registeredAt.
        RelaySubscription survivor = null;
        // Duplicates are collected first and removed after the loop, because removing from relays
        // while iterating its values would fail.
        List<RelaySubscription> duplicates = new ArrayList<>(0);
        for (RelaySubscription relay : relays.values()) {
            if (!relay.endpoint().equals(place)) continue;
            if (survivor == null) {
                survivor = relay;
            } else {
                duplicates.add(relay);
            }
        }
        for (RelaySubscription duplicate : duplicates) {
            relays.remove(duplicate.relayId());
            // Dropping a record that still holds a pending condition is logged as a fault; any
            // other drop is logged as a change.
            log.add(now, "panel", "relay",
                    duplicate.state().pending()
                            ? "dropped a duplicate relay record holding an unresolved "
                            + conditionLabel(duplicate.config())
                            : "dropped a duplicate relay record, "
                            + describe(duplicate.config()),
                    duplicate.state().pending()
                            ? SecurityLog.Verdict.FAULT
                            : SecurityLog.Verdict.CHANGED);
        }
        if (!duplicates.isEmpty()) dirty();
        return survivor;
    }

    /**
     * Apply a proposed relay config if {@link RelayRules#mayConfigure} allows it.
     */
    public RelayRules.ConfigVerdict configureRelay(UUID relayId, RelayConfig proposed,
            long revision, UUID actorId, String actorName, long now) {
        // A missing relay or a null proposal is answered FORBIDDEN without asking RelayRules.
        RelaySubscription relay = relays.get(relayId);
        if (relay == null || proposed == null) return RelayRules.ConfigVerdict.FORBIDDEN;

        // Read once into a local so the device predicate below can capture it.
        RelayCondition picked = proposed.condition();
        RelayRules.ConfigVerdict accepted = RelayRules.mayConfigure(relay.config(), relay.state(),
                relay.revision(), proposed, revision,
                roster.roleOf(actorId).mayEditDevices(),
                endpoint -> {
                    SecurityEnrollment enrollment = enrollments.get(endpoint);
                    // A device passes only when a condition is picked, the device is enrolled, and
                    // the condition accepts that enrolled kind.
                    return picked != null && enrollment != null && picked.acceptsDevice(enrollment.kind());
                },
                mode -> SecurityMode.byKey(mode) != null);
        // Anything not applied is returned as is, leaving the relay, the log and the dirty state
        // untouched.
        if (!accepted.applied()) return accepted;

        // Applying reseeds the state from the current event sequence. The reading is reset to NONE
        // until the next advance() computes it under the new config.
        relay.apply(proposed, RelayState.seed(eventSequence));
        relay.setReading(RelayReading.NONE);
        log.add(now, SecurityLog.clip(actorName, 32), "relay",
                "set to " + describe(proposed), SecurityLog.Verdict.CHANGED);
        dirty();
        return accepted;
    }

    /**
     * Clear a held relay condition from the panel, if {@link RelayRules#mayReset}
     * allows it.
     */
    public RelayRules.ResetVerdict resetRelay(UUID relayId, UUID actorId, String actorName,
            boolean transitionIsSending, long now) {
        RelaySubscription relay = relays.get(relayId);
        if (relay == null) return RelayRules.ResetVerdict.FORBIDDEN;
        // Advancing first makes mayReset judge the current reading rather than one from an earlier
        // tick.
        advance(now);
        RelayRules.ResetVerdict result = RelayRules.mayReset(relay.config(), relay.state(),
                relay.reading().truth(), transitionIsSending,
                roster.roleOf(actorId).mayEditDevices());
        if (!result.done()) return result;

        // A reset clears only the pending flag.
        relay.setState(relay.state().withPending(false));
        log.add(now, SecurityLog.clip(actorName, 32), "relay",
                "reset a held " + conditionLabel(relay.config()), SecurityLog.Verdict.CHANGED);
        dirty();
        return result;
    }

    /**
     * Remove a relay from the household, if {@link RelayRules#mayRetire} allows it.
     * Retiring with a pending condition is logged as a fault.
     */
    public RelayRules.RetireVerdict retireRelay(UUID relayId, UUID actorId, String actorName, long now) {
        RelaySubscription relay = relays.get(relayId);
        if (relay == null) return RelayRules.RetireVerdict.FORBIDDEN;

        // The role is looked up once because mayRetire needs both the edit right and ownership.
        SecurityRole role = roster.roleOf(actorId);
        RelayRules.RetireVerdict verdict = RelayRules.mayRetire(relay.state(),
                role.mayEditDevices(), role.isOwner());
        // Any verdict other than RETIRED returns without changing anything.
        if (verdict != RelayRules.RetireVerdict.RETIRED) return verdict;

        // The relay's place loses its enrollment and is marked released, so it reads as retired
        // rather than unknown.
        relays.remove(relayId);
        enrollments.remove(relay.endpoint());
        released.add(relay.endpoint());
        log.add(now, SecurityLog.clip(actorName, 32), "relay",
                relay.state().pending()
                        ? "decommissioned with an unresolved " + conditionLabel(relay.config())
                        : "retired a Security Relay",
                relay.state().pending()
                        ? SecurityLog.Verdict.FAULT
                        : SecurityLog.Verdict.CHANGED);
        dirty();
        return verdict;
    }

    /**
     * Refresh the readings and advance every relay. Runs at most once per tick no
     * matter how many panels call it.
     */
    public void advance(long now) {
        // Repeat calls in the same tick return at once, so several panels calling advance share
        // one evaluation.
        if (now == lastAdvance) return;
        // lastAdvance is stamped before the empty check, so an empty household also skips repeat
        // calls in that tick.
        lastAdvance = now;
        if (relays.isEmpty()) return;

        // Facts are built once and shared by every relay in this pass, so all relays see the same
        // snapshot.
        SecuritySituations.Facts facts = facts(now);
        boolean persistedChanged = false;
        for (RelaySubscription relay : relays.values()) {
            if (!relay.supported()) {
                // An unsupported relay's reading is forced to NONE and its state is left alone.
                relay.setReading(RelayReading.NONE);
            } else {
                RelayReading reading = SecuritySituations.read(relay.config(), facts);
                relay.setReading(reading);
                RelayState next = RelayRules.onReading(relay.config(), relay.state(),
                        reading.truth(), now);
                // Only a change to saved fields marks the household dirty.
                if (next != relay.state()) {
                    // The state is replaced whenever RelayRules returns a new instance, but only a
                    // difference in saved fields fires dirty(). Runtime-only changes never trigger
                    // a save.
                    persistedChanged |= RelayRules.savedFieldsDiffer(relay.state(), next);
                    relay.setState(next);
                }
            }
        }
        if (persistedChanged) dirty();
    }

    /** The condition, the behaviour and, for a pulse, its length in ticks. */
    private static String describe(RelayConfig config) {
        // Example: a pulse of 20 ticks reads as the condition label, a space, the behaviour key,
        // then " 20t". Other behaviours omit the length.
        StringBuilder text = new StringBuilder(conditionLabel(config));
        text.append(' ').append(config.behavior().key());
        if (config.behavior() == RelayBehavior.PULSE) {
            text.append(' ').append(config.pulseTicks()).append('t');
        }
        return text.toString();
    }

    private static String conditionLabel(RelayConfig config) {
        RelayCondition condition = config.condition();
        // A relay whose condition is null is described as "unsupported condition" instead of
        // failing.
        return condition == null ? "unsupported condition" : condition.langKey();
    }

    // ---------------------------------------------------------------------
    // Pruning and persistence
    // ---------------------------------------------------------------------

    public boolean isEmpty() {
        // Configured households are never empty. Otherwise it checks the tables, entrance,
        // password, enrollments and relays; panels, log, roster and released devices are not
        // considered.
        if (configured) return false;
        for (EndpointTable<?> table : tables()) {
            if (!table.isEmpty()) return false;
        }
        return entrance == null && !password.isSet() && enrollments.isEmpty() && relays.isEmpty();
    }

    /**
     * Drop keyed data in {@code dimension} whose position {@code gone} matches.
     * Legacy entries are only considered once the household is settled.
     */
    public void prune(String dimension, Predicate<Long> gone) {
        // Settledness is read once before pruning, so a table emptied partway through does not
        // change the rule for the rest.
        boolean settled = settled();
        boolean changed = false;
        for (EndpointTable<?> table : tables()) {
            changed |= table.prune(dimension, gone, settled);
        }
        // The entrance is dropped when it is in the pruned dimension, or is legacy while the
        // household is settled, and its position is gone.
        if (entrance != null
                && (entrance.inDimension(dimension) || (settled && entrance.isLegacy()))
                && gone.test(entrance.pos())) {
            entrance = null;
            changed = true;
        }
        if (changed) dirty();
    }

    public CompoundTag save() {
        // Writes the id and the schema number, then the panels, policy and membership.
        CompoundTag out = new CompoundTag();
        out.putUUID("Id", id);
        out.putInt("Schema", SCHEMA);

        ListTag panelList = new ListTag();
        // Panels are sorted so equal states produce the same NBT regardless of HashSet order.
        panels.stream().sorted().forEach(panel -> panelList.add(endpointTag(panel)));
        out.put("PanelEndpoints", panelList);

        writePolicy(out);
        writeMembership(out);
        return out;
    }

    public void load(CompoundTag tag) {
        // The id is not read back here.
        panels.clear();
        // The dimensioned panel list is read first, and bare coordinates from the older "Panels"
        // array are added after it. A panel in both forms therefore loads twice until addPanel
        // replaces the legacy copy.
        if (tag.contains("PanelEndpoints", Tag.TAG_LIST)) {
            ListTag panelList = tag.getList("PanelEndpoints", Tag.TAG_COMPOUND);
            for (int i = 0; i < panelList.size(); i++) {
                SecurityEndpoint panel = endpointOf(panelList.getCompound(i));
                if (panel != null) panels.add(panel);
            }
        }
        // Older saves kept panels as bare coordinates.
        for (long panel : tag.getLongArray("Panels")) {
            // Each old entry becomes a legacy endpoint, which keeps provenDimension null until the
            // panel is re-added with a dimension.
            panels.add(SecurityEndpoint.legacy(panel));
        }
        // Policy is read before membership, and both replace their state rather than merging.
        // Runtime maps such as sightings and admissions are left as they were.
        readPolicy(tag);
        readMembership(tag);
    }

    /**
     * Import a legacy panel's policy and mark the household configured.
     */
    public void loadLegacyPanel(CompoundTag tag, @Nullable String dimension) {
        // Reads a legacy panel tag as household policy; membership, relays and panels are not read
        // from it.
        readPolicy(tag);
        configured = true;
        // Bind legacy endpoints to the panel's own dimension when it is known.
        if (dimension == null || dimension.isEmpty()) return;

        // Binding happens straight away, without proven panels and without firing dirty(), since
        // the caller supplies the dimension.
        for (EndpointTable<?> table : tables()) table.settle(dimension);
        if (entrance != null && entrance.isLegacy()) entrance = entrance.in(dimension);
    }

    /** Imports without binding legacy endpoints to a dimension. */
    public void loadLegacyPanel(CompoundTag tag) {
        // Every endpoint stays legacy until settleLegacy can prove a dimension from the panels.
        loadLegacyPanel(tag, null);
    }

    private void writePolicy(CompoundTag out) {
        // Field names here must match readPolicy, which also supplies defaults for older saves
        // that lack them.
        out.putBoolean("FailSecure", failSecure);
        out.putInt("Proximity", proximity);
        // Saved by ordinal and read back through SecurityMode.byOrdinal, so reordering the enum's
        // constants changes the meaning of existing saves.
        out.putInt("Mode", mode.ordinal());
        out.putBoolean("Lockdown", lockdown);
        out.putLong("LockdownAt", lockdownAt);
        out.putString("LockdownCause", lockdownCause);
        out.putLong("FireAt", fireAt);
        out.putLong("HazardAt", hazardAt);
        out.putString("HazardCause", hazardCause);
        // Written only when set; readPolicy treats the missing key as no entrance.
        if (entrance != null) out.put("EntranceAt", endpointTag(entrance));
        out.putString("House", house);
        out.put("Roster", roster.save());
        out.put("Log", log.save());
        out.put("Password", password.save());
        out.putBoolean("AlwaysAsk", alwaysAsk);
        out.putBoolean("Configured", configured);

        // Each table writes its entries with the value under "V", matching the readers in
        // readPolicy.
        CompoundTag devices = new CompoundTag();
        devices.put("Levels", levels.save((tag, value) -> tag.putInt("V", value)));
        devices.put("Names", names.save((tag, value) -> tag.putString("V", value)));
        devices.put("Armed", armed.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("Reach", reach.save((tag, value) -> tag.putInt("V", value)));
        devices.put("Radii", radii.save((tag, value) -> tag.putInt("V", value)));
        devices.put("Sealed", sealedBanks.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("Dusk", duskBanks.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("RepellerOn", repellersOn.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("RepellerLocked", repellersLocked.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("RepellerHears", repellersHear.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("CoilRules", coilRules.save((tag, value) -> tag.putInt("V", value)));
        devices.put("CoilOn", coilsOn.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("CoilLocked", coilsLocked.save((tag, value) -> tag.putBoolean("V", value)));
        devices.put("CoilHears", coilsHear.save((tag, value) -> tag.putBoolean("V", value)));
        out.put("Devices", devices);
    }

    private void readPolicy(CompoundTag tag) {
        // A missing key keeps fail-secure true, matching the field default.
        failSecure = !tag.contains("FailSecure") || tag.getBoolean("FailSecure");
        proximity = tag.contains("Proximity") ? tag.getInt("Proximity") : 3;
        // Without a stored mode the household starts in HOME.
        mode = tag.contains("Mode") ? SecurityMode.byOrdinal(tag.getInt("Mode")) : SecurityMode.HOME;
        lockdown = tag.getBoolean("Lockdown");
        lockdownAt = tag.getLong("LockdownAt");
        lockdownCause = SecurityLog.clip(tag.getString("LockdownCause"), 64);
        // A missing timestamp restores the Long.MIN_VALUE sentinel, so an old save never reads as
        // a recent fire or hazard.
        fireAt = tag.contains("FireAt") ? tag.getLong("FireAt") : Long.MIN_VALUE;
        hazardAt = tag.contains("HazardAt") ? tag.getLong("HazardAt") : Long.MIN_VALUE;
        hazardCause = SecurityLog.clip(tag.getString("HazardCause"), 64);
        house = SecurityLog.clip(tag.getString("House"), MAX_HOUSE);
        roster.load(tag.getCompound("Roster"));
        log.load(tag.getList("Log", SecurityLog.listType()));
        password.load(tag.getCompound("Password"));
        alwaysAsk = tag.getBoolean("AlwaysAsk");
        configured = tag.getBoolean("Configured");

        // The dimensioned "EntranceAt" compound wins; otherwise the older long "Entrance" becomes
        // a legacy endpoint. With neither, the entrance is cleared.
        if (tag.contains("EntranceAt", Tag.TAG_COMPOUND)) {
            entrance = endpointOf(tag.getCompound("EntranceAt"));
        } else if (tag.contains("Entrance")) {
            entrance = SecurityEndpoint.legacy(tag.getLong("Entrance"));
        } else {
            entrance = null;
        }

        // The presence of a "Devices" compound marks the current layout; without it the older
        // per-list layout is read through readLegacyPolicy.
        if (tag.contains("Devices", Tag.TAG_COMPOUND)) {
            CompoundTag devices = tag.getCompound("Devices");
            levels.load(list(devices, "Levels"), t -> t.getInt("V"));
            names.load(list(devices, "Names"), t -> t.getString("V"));
            armed.load(list(devices, "Armed"), t -> t.getBoolean("V"));
            reach.load(list(devices, "Reach"), t -> t.getInt("V"));
            radii.load(list(devices, "Radii"), t -> t.getInt("V"));
            sealedBanks.load(list(devices, "Sealed"), t -> t.getBoolean("V"));
            duskBanks.load(list(devices, "Dusk"), t -> t.getBoolean("V"));
            repellersOn.load(list(devices, "RepellerOn"), t -> t.getBoolean("V"));
            repellersLocked.load(list(devices, "RepellerLocked"), t -> t.getBoolean("V"));
            repellersHear.load(list(devices, "RepellerHears"), t -> t.getBoolean("V"));
            coilRules.load(list(devices, "CoilRules"), t -> t.getInt("V"));
            coilsOn.load(list(devices, "CoilOn"), t -> t.getBoolean("V"));
            coilsLocked.load(list(devices, "CoilLocked"), t -> t.getBoolean("V"));
            coilsHear.load(list(devices, "CoilHears"), t -> t.getBoolean("V"));
        } else {
            // The former layout, keyed by bare coordinates.
            readLegacyPolicy(tag);
        }
    }

    private void readLegacyPolicy(CompoundTag tag) {
        // All tables are cleared first, because the old layout lists only exceptions, and stale
        // entries would otherwise survive.
        for (EndpointTable<?> table : tables()) table.clear();

        // Each list held only the exceptions to its default.
        readLegacyInts(tag, "Levels", "L", levels);
        // Reach and Radii both kept their value under "R", and Levels under "L".
        readLegacyInts(tag, "Reach", "R", reach);
        readLegacyInts(tag, "Radii", "R", radii);

        ListTag nameList = tag.getList("Names", Tag.TAG_COMPOUND);
        for (int i = 0; i < nameList.size(); i++) {
            CompoundTag e = nameList.getCompound(i);
            String name = e.getString("N");
            // Blank names are skipped, so they stay at the "" default.
            if (!name.isBlank()) names.load(SecurityEndpoint.legacy(e.getLong("P")), name);
        }

        ListTag disarmed = tag.getList("Disarmed", Tag.TAG_COMPOUND);
        for (int i = 0; i < disarmed.size(); i++) {
            // Every listed position is stored as disarmed, false being the exception to the armed
            // default.
            armed.load(SecurityEndpoint.legacy(disarmed.getCompound(i).getLong("P")), false);
        }

        readLegacyFlags(tag, "SealedBanks", sealedBanks, true);
        readLegacyFlags(tag, "DuskBanks", duskBanks, true);
        // The old lists named the exceptions, so "RepellersOff" loads false into repellersOn and
        // "RepellersDeaf" loads false into repellersHear.
        readLegacyFlags(tag, "RepellersOff", repellersOn, false);
        readLegacyFlags(tag, "RepellersLocked", repellersLocked, true);
        readLegacyFlags(tag, "RepellersDeaf", repellersHear, false);
    }

    private static void readLegacyInts(CompoundTag tag, String key, String field,
            EndpointTable<Integer> target) {
        // A missing key gives an empty list, so the loop simply does nothing.
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            target.load(SecurityEndpoint.legacy(entry.getLong("P")), entry.getInt(field));
        }
    }

    private static void readLegacyFlags(CompoundTag tag, String key,
            EndpointTable<Boolean> target, boolean value) {
        // Every position in the array gets the same flag value.
        for (long p : tag.getLongArray(key)) target.load(SecurityEndpoint.legacy(p), value);
    }

    // ---------------------------------------------------------------------
    // Membership persistence
    // ---------------------------------------------------------------------

    private void writeMembership(CompoundTag out) {
        ListTag enrollmentList = new ListTag();
        // Enrollments are sorted by endpoint so the output is stable.
        enrollments.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag tag = endpointTag(entry.getKey());
                    tag.putString("K", entry.getValue().kind());
                    tag.putLong("At", entry.getValue().enrolledAt());
                    // "Miss" is written only for missing devices; readMembership maps its absence
                    // back to Long.MIN_VALUE.
                    if (entry.getValue().missing()) tag.putLong("Miss", entry.getValue().missingSince());
                    // Only the doorway's position is saved; it shares the leaf's dimension.
                    SecurityEndpoint doorway = doorways.get(entry.getKey());
                    // Only the owner's position is saved, so on load the owner is placed in the
                    // leaf's dimension.
                    if (doorway != null) tag.putLong("Door", doorway.pos());
                    enrollmentList.add(tag);
                });
        out.put("Enrolled", enrollmentList);

        ListTag retained = new ListTag();
        // Released endpoints are sorted for the same stable output.
        released.stream().sorted().forEach(endpoint -> retained.add(endpointTag(endpoint)));
        out.put("Released", retained);

        // Persisted so event sequences keep increasing across a reload.
        out.putLong("EventSeq", eventSequence);
        // Relays are written in LinkedHashMap order, which readMembership keeps. That preserves
        // which record keepOldestRelayAt sees first at a shared place.
        ListTag relayList = new ListTag();
        for (RelaySubscription relay : relays.values()) relayList.add(RelayCodec.save(relay));
        out.put("Relays", relayList);
    }

    private void readMembership(CompoundTag tag) {
        // Both maps are cleared first, so loading replaces membership rather than merging with it.
        enrollments.clear();
        doorways.clear();
        ListTag enrollmentList = tag.getList("Enrolled", Tag.TAG_COMPOUND);
        // Stops at MAX_ENROLLMENTS, so an oversized save is cut off rather than exceeding the cap.
        for (int i = 0; i < enrollmentList.size() && enrollments.size() < MAX_ENROLLMENTS; i++) {
            CompoundTag entry = enrollmentList.getCompound(i);
            SecurityEndpoint endpoint = endpointOf(entry);
            // Legacy endpoints are not read into membership.
            if (endpoint == null || endpoint.isLegacy()) continue;

            // A missing "At" reads as 0, and a missing "Miss" restores the not-missing sentinel.
            enrollments.put(endpoint, new SecurityEnrollment(
                    entry.getString("K"), entry.getLong("At"),
                    entry.contains("Miss") ? entry.getLong("Miss") : Long.MIN_VALUE));

            // A doorway at the leaf's own position is the same as none.
            if (entry.contains("Door") && entry.getLong("Door") != endpoint.pos()) {
                // The owner gets the leaf's dimension, matching how writeMembership saved only its
                // position.
                doorways.put(endpoint, SecurityEndpoint.of(endpoint.dimension(),
                        entry.getLong("Door")));
            }
        }

        // Released endpoints are read in any form, including legacy ones, unlike enrollments.
        released.clear();
        ListTag retained = tag.getList("Released", Tag.TAG_COMPOUND);
        for (int i = 0; i < retained.size(); i++) {
            SecurityEndpoint endpoint = endpointOf(retained.getCompound(i));
            if (endpoint != null) released.add(endpoint);
        }

        // Negative saved values are raised to 0, so the next accepted event gets at least 1.
        eventSequence = Math.max(0L, tag.getLong("EventSeq"));
        relays.clear();
        ListTag relayList = tag.getList("Relays", Tag.TAG_COMPOUND);
        // Stops once MAX_RELAYS records are kept; records RelayCodec cannot read come back null
        // and are skipped.
        for (int i = 0; i < relayList.size() && relays.size() < MAX_RELAYS; i++) {
            RelaySubscription relay = RelayCodec.load(relayList.getCompound(i));
            // The first record for a relay id is kept.
            if (relay != null && !relays.containsKey(relay.relayId())) {
                // Later records with the same id are ignored, so the earliest one in the saved
                // list wins.
                relays.put(relay.relayId(), relay);
            }
        }
    }

    /**
     * Reads a list of compounds; a missing or differently typed key yields an empty list.
     */
    private static ListTag list(CompoundTag tag, String key) {
        return tag.getList(key, Tag.TAG_COMPOUND);
    }

    private static CompoundTag endpointTag(SecurityEndpoint endpoint) {
        // "D" is written only for dimensioned endpoints, and endpointOf relies on its absence to
        // rebuild a legacy one.
        CompoundTag tag = new CompoundTag();
        // A legacy coordinate is written without a dimension.
        if (!endpoint.isLegacy()) tag.putString("D", endpoint.dimension());
        // The position is always written, so endpointOf can reject any entry without one.
        tag.putLong("P", endpoint.pos());
        return tag;
    }

    @Nullable
    private static SecurityEndpoint endpointOf(CompoundTag tag) {
        // Without a long "P" the entry is unreadable and yields null, which the callers skip.
        if (!tag.contains("P", Tag.TAG_LONG)) return null;
        return tag.contains("D", Tag.TAG_STRING)
                ? SecurityEndpoint.of(tag.getString("D"), tag.getLong("P"))
                : SecurityEndpoint.legacy(tag.getLong("P"));
    }
}
