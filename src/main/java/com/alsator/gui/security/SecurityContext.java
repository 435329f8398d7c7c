/*
 * Holds the client's latest copy of a security panel's synced state and answers the tabs' lookups
 * against it, each a linear scan over the packet's lists keyed by block position or player id.
 * accept swaps in each new packet, counts it and clears any selection whose target has vanished,
 * so a selection is only meaningful after a lookup resolves it. Every outgoing edit goes to the
 * server as a packet stamped with the panel's position and a numeric action id. None of the send
 * methods touch the local view, which only changes when the next sync arrives through accept.
 */
package com.alsator.gui.security;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.network.SecurityActionPacket;
import com.alsator.network.SecurityRelayActionPacket;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.network.SecuritySyncPacket.CoilRow;
import com.alsator.network.SecuritySyncPacket.Line;
import com.alsator.network.SecuritySyncPacket.Online;
import com.alsator.network.SecuritySyncPacket.Person;
import com.alsator.network.SecuritySyncPacket.RelayRow;
import com.alsator.network.SecuritySyncPacket.Row;
import com.alsator.power.SecurityDevice;
import com.alsator.power.SecurityDevice.DeviceState;
import com.alsator.security.Clearance;
import com.alsator.security.SecurityMode;
import com.alsator.security.SecurityRole;
import com.alsator.security.relay.RelayConfig;
import com.alsator.stormcoil.CoilRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Everything the SECURITY screen's tabs share: the panel's synced view, the
 * font, and the selections that span tabs.
 *
 * Owns the packet sends so a tab states its intent in one line and never touches
 * the packet directly.
 */
@OnlyIn(Dist.CLIENT)
public final class SecurityContext
{
    /**
     * Used here only for its block position, which every outgoing packet carries to name the panel
     * on the server.
     */
    public final HomeSecurityPanelBE panel;
    public final Font font;

    /**
     * Seeded by the constructor with a placeholder so lookups have empty lists to scan before the
     * first real sync arrives.
     */
    private SecuritySyncPacket view;
    /**
     * Counts syncs accepted since construction; the placeholder is not counted, so zero means no
     * server data has arrived yet.
     */
    private int syncs;

    /**
     * Selections are plain public fields that the tabs set directly; accept nulls them when their
     * target drops out of a sync.
     */
    public BlockPos selectedDevice;
    public UUID selectedPerson;

    /** The linker's cell selection: a device and a person. */
    public BlockPos cellDevice;
    /**
     * Cleared together with cellDevice when that device drops out; a person missing from the
     * roster does not by itself clear the pair.
     */
    public UUID cellPerson;

    public SecurityContext(HomeSecurityPanelBE panel, Font font)
    {
        this.panel = panel;
        this.font = font;
        // Placeholder view with every list empty; its flags and numbers only show until the first
        // real sync replaces it.
        view = new SecuritySyncPacket(panel.getBlockPos(), false, true, 3, "",
            SecurityRole.MEMBER.ordinal(), SecurityMode.HOME.ordinal(), false, "", false, false, "",
            true, false, false,
            1, 0, "", List.of(), List.of(), List.of(),
            List.of(), List.of(), List.of(), 0, 0, List.of(), true);
    }

    // --- The synced view ---

    public SecuritySyncPacket view() { return view; }

    /**
     * The view is swapped before the checks below so that device and person resolve against the
     * new lists, not the old ones.
     */
    public void accept(SecuritySyncPacket next)
    {
        view = next;
        syncs++;
        // Drop a selection that no longer resolves: a block can be broken with the
        // GUI open, and a tab must never offer to act on it.
        if (selectedDevice != null && device(selectedDevice) == null)
        {
            selectedDevice = null;
        }
        if (selectedPerson != null && person(selectedPerson) == null)
        {
            selectedPerson = null;
        }
        // The cell pair is dropped as a unit, so the linker never keeps a person without a device.
        if (cellDevice != null && device(cellDevice) == null)
        {
            cellDevice = null;
            cellPerson = null;
        }
    }

    public List<Row> devices() { return view.devices(); }
    public List<Person> people() { return view.people(); }
    public List<Online> online() { return view.online(); }
    public List<Line> log() { return view.log(); }

    /**
     * Returns a fresh list on each call, in sync order; it is empty when no row has that class.
     */
    public List<Row> devicesOf(SecurityDevice.DeviceClass dc)
    {
        List<Row> out = new ArrayList<>();
        for (Row row : view.devices())
        {
            if (row.classOf() == dc)
            {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Linear scan returning the first row at pos, or null when the latest sync has no row there,
     * so callers must null-check.
     */
    public Row device(BlockPos pos)
    {
        for (Row row : view.devices())
        {
            if (row.pos().equals(pos))
            {
                return row;
            }
        }
        return null;
    }

    /**
     * Grows by one per accepted sync, so comparing two readings shows whether the view changed in
     * between.
     */
    public int syncCount() { return syncs; }

    // --- Relays and coils ---

    public List<RelayRow> relays() { return view.relays(); }

    /**
     * Same scan as device, over the relay rows; null when no relay sits at pos.
     */
    public RelayRow relay(BlockPos pos)
    {
        for (RelayRow row : view.relays())
        {
            if (row.pos().equals(pos))
            {
                return row;
            }
        }
        return null;
    }

    public List<CoilRow> coils() { return view.coils(); }

    /**
     * Same scan over the coil rows; null when no coil sits at pos.
     */
    public CoilRow coil(BlockPos pos)
    {
        for (CoilRow row : view.coils())
        {
            if (row.pos().equals(pos))
            {
                return row;
            }
        }
        return null;
    }

    /** The house state the coil rules key on, from the mode and the lockdown. */
    public CoilRules.HouseState houseState()
    {
        return CoilRules.HouseState.of(view.modeOf(), view.lockdown());
    }

    /** The friendly-fire bit the panel synced. */
    public boolean pvp() { return view.pvp(); }

    /** Rows the panel knows but isn't showing. */
    public int hiddenRows() { return view.hiddenRows(); }

    public int legacyUnresolved() { return view.legacyUnresolved(); }

    /**
     * Scan by player id; null when the roster in the current view lacks that person.
     */
    public Person person(UUID id)
    {
        for (Person p : view.people())
        {
            if (p.id().equals(id))
            {
                return p;
            }
        }
        return null;
    }

    /**
     * The selected member of the class on screen, else the first, else null.
     */
    public Row selectedOr(SecurityDevice.DeviceClass dc)
    {
        // A selection of another class is ignored but left in place. For example, with
        // selectedDevice on a sensor and dc set to DOOR, the first door in sync order is returned.
        if (selectedDevice != null)
        {
            Row chosen = device(selectedDevice);
            if (chosen != null && chosen.classOf() == dc)
            {
                return chosen;
            }
        }
        List<Row> rows = devicesOf(dc);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Person selectedPersonOr()
    {
        if (selectedPerson != null)
        {
            Person chosen = person(selectedPerson);
            if (chosen != null)
            {
                return chosen;
            }
        }
        // Falls back to the first roster entry, or null on an empty roster; a stale selectedPerson
        // is not cleared here.
        return view.people().isEmpty() ? null : view.people().get(0);
    }

    // --- Gating ---

    /** Would this person's clearance satisfy this device? */
    public boolean passes(Person person, Row device)
    {
        // Owners pass every device; anyone else needs a level at least the device's required
        // level, so level 2 passes required 2 but not required 3.
        return person.isOwner() || person.level() >= device.required();
    }

    /**
     * Is any device faulted, a blind sensor, a silent repeller or a failing coil?
     */
    public boolean hasFault()
    {
        for (Row row : view.devices())
        {
            // Stops at the first faulty row; an empty device list reports no fault.
            if (row.stateOf().isFault() || blind(row) || silent(row) || coilFault(row))
            {
                return true;
            }
        }
        return false;
    }

    /** A Charge Repeller without power. */
    public static boolean silent(Row row)
    {
        return row.isRepeller() && row.stateOf() == DeviceState.UNPOWERED;
    }

    /** A Storm Coil that is unpowered or damaged. */
    public static boolean coilFault(Row row)
    {
        DeviceState state = row.stateOf();
        // A coil counts as failing when unpowered or damaged, while repellers and sensors count
        // only when unpowered.
        return row.isCoil()
            && (state == DeviceState.UNPOWERED || state == DeviceState.DAMAGED);
    }

    /** A sensor without power. */
    public static boolean blind(Row row)
    {
        return row.isSensor() && row.stateOf() == DeviceState.UNPOWERED;
    }

    /** Devices gated by clearance. */
    public int gatedDeviceCount()
    {
        int n = 0;
        for (Row row : view.devices())
        {
            if (row.clearanceGated()) n++;
        }
        return n;
    }

    // --- Roles ---

    public SecurityRole role() { return view.viewerRoleOf(); }

    /**
     * Permissions come from the viewer's role in the synced view, so they change only when a sync
     * arrives.
     */
    public boolean mayEditDevices() { return role().mayEditDevices(); }

    public boolean mayEditRoster() { return role().mayEditRoster(); }

    public boolean mayEditPanel() { return role().mayEditPanel(); }

    public boolean isOwner() { return role() == SecurityRole.OWNER; }

    /** Whether the panel's current mode seals the house. */
    public boolean houseSealed() { return mode().sealsHouse(); }

    public boolean hasPassword() { return view.hasPassword(); }

    public String levelName(int level) { return Clearance.plain(level); }

    // --- Intents out: each carries the panel's numeric action id ---

    public void send(SecurityActionPacket packet)
    {
        // Sends and returns at once; any effect shows up later as a new sync through accept.
        PacketDistributor.sendToServer(packet);
    }

    public void setLevel(BlockPos target, int level)
    {
        // Device actions pass the panel position, the action id, the target block and one integer
        // argument.
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_LEVEL, target, level));
    }

    public void addPlayer(String name)
    {
        // Panel-wide actions carry an integer and a string; here the name travels in the string,
        // with zero as the integer.
        send(SecurityActionPacket.panel(panel.getBlockPos(), SecurityActionPacket.ADD_PLAYER, 0, name));
    }

    public void setPersonLevel(UUID player, int level)
    {
        send(SecurityActionPacket.person(panel.getBlockPos(), SecurityActionPacket.SET_PLAYER_LEVEL, player, level));
    }

    public void setPersonRole(UUID player, SecurityRole role)
    {
        // Roles travel as their ordinal, so both sides must order SecurityRole the same way.
        send(SecurityActionPacket.person(panel.getBlockPos(), SecurityActionPacket.SET_PLAYER_ROLE, player, role.ordinal()));
    }

    // --- The panel's mode ---

    public SecurityMode mode() { return view.modeOf(); }

    public boolean lockedDown() { return view.lockdown(); }

    public boolean released() { return view.released(); }

    public boolean hazard() { return view.hazard(); }

    public String hazardCause() { return view.hazardCause(); }

    public String lockdownCause() { return view.lockdownCause(); }

    public void setMode(SecurityMode next)
    {
        send(SecurityActionPacket.panel(panel.getBlockPos(), SecurityActionPacket.SET_MODE, next.ordinal(), ""));
    }

    public void clearLockdown()
    {
        send(SecurityActionPacket.panel(panel.getBlockPos(), SecurityActionPacket.CLEAR_LOCKDOWN, 0, ""));
    }

    // --- Doors and sensors ---

    public void setEntrance(BlockPos target)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_ENTRANCE, target, 0));
    }

    public void setSensorArmed(BlockPos target, boolean armed)
    {
        // Booleans go as 1 or 0 in the integer argument, the same encoding every toggle below
        // uses.
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_SENSOR_ARMED, target,
            armed ? 1 : 0));
    }

    public void setSensorRange(BlockPos target, int range)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_SENSOR_RANGE, target, range));
    }

    public void setDoorRange(BlockPos target, int range)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_DOOR_RANGE, target, range));
    }

    // --- Shutters ---

    public void setShutterSealed(BlockPos target, boolean sealed)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SEAL_SHUTTER, target,
            sealed ? 1 : 0));
    }

    public void setShutterDusk(BlockPos target, boolean dusk)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_SHUTTER_DUSK, target,
            dusk ? 1 : 0));
    }

    public void sealAllShutters(boolean sealed)
    {
        send(SecurityActionPacket.panel(panel.getBlockPos(), SecurityActionPacket.SEAL_ALL_SHUTTERS,
            sealed ? 1 : 0, ""));
    }

    // --- Lockers ---

    public void setLockerCode(BlockPos target, String code)
    {
        // Built with the constructor rather than the device helper so the string field can carry
        // the code; the integer argument is zero.
        send(new SecurityActionPacket(panel.getBlockPos(), SecurityActionPacket.SET_LOCKER_CODE,
            target, Optional.empty(), 0, code));
    }

    // --- Charge Repellers ---

    public void setRepellerOn(BlockPos target, boolean on)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_REPELLER_ON, target, on ? 1 : 0));
    }

    public void setRepellerLocked(BlockPos target, boolean locked)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_REPELLER_LOCK, target, locked ? 1 : 0));
    }

    public void setRepellerRedstone(BlockPos target, boolean on)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_REPELLER_REDSTONE, target, on ? 1 : 0));
    }

    public void tuneRepeller(BlockPos target, String name, int frequency)
    {
        // Same direct form as the locker code: the frequency goes in the integer argument and the
        // name in the string.
        send(new SecurityActionPacket(panel.getBlockPos(), SecurityActionPacket.TUNE_REPELLER,
            target, Optional.empty(), frequency, name));
    }

    public void switchAllRepellers(boolean on)
    {
        send(SecurityActionPacket.panel(panel.getBlockPos(), SecurityActionPacket.SWITCH_ALL_REPELLERS, on ? 1 : 0, ""));
    }

    // --- Storm Coils ---

    public void setCoilOn(BlockPos target, boolean on)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_COIL_ON, target, on ? 1 : 0));
    }

    public void setCoilLocked(BlockPos target, boolean locked)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_COIL_LOCK, target, locked ? 1 : 0));
    }

    public void setCoilRedstone(BlockPos target, boolean on)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_COIL_REDSTONE, target, on ? 1 : 0));
    }

    public void setCoilRule(BlockPos target, CoilRules.HouseState state, CoilRules.Rule rule)
    {
        // CoilRules.edit packs the house state and the rule into the single integer argument.
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SET_COIL_RULE, target,
            CoilRules.edit(state, rule)));
    }

    public void switchAllCoils(boolean on)
    {
        send(SecurityActionPacket.panel(panel.getBlockPos(), SecurityActionPacket.SWITCH_ALL_COILS, on ? 1 : 0, ""));
    }

    public void surveyRepeller(BlockPos target)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.SURVEY_REPELLER, target, 0));
    }

    public void forgetDevice(BlockPos target)
    {
        send(SecurityActionPacket.device(panel.getBlockPos(), SecurityActionPacket.FORGET_DEVICE, target, 0));
    }

    public void configureRelay(BlockPos relay, RelayConfig config, BlockPos consequence, long delay)
    {
        // Relay edits use their own packet type and go straight to the distributor, because send
        // only takes SecurityActionPacket.
        PacketDistributor.sendToServer(SecurityRelayActionPacket.configure(panel.getBlockPos(), true,
            relay, config, consequence, delay));
    }

    public void relayAction(BlockPos relay, int action)
    {
        PacketDistributor.sendToServer(SecurityRelayActionPacket.simple(panel.getBlockPos(), true, relay, action));
    }

    /**
     * Ask the server for a fresh sync of this panel.
     */
    public void poll()
    {
        // A refresh request carries only the panel position; the answer comes back through accept
        // like any other sync.
        send(SecurityActionPacket.refresh(panel.getBlockPos()));
    }
}
