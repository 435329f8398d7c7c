/*
 * Rebuilds one binding's per-row health report and live device list from its card inventory, each
 * card's stored link and the world. scan walks the rows in order, and each row yields exactly one
 * LinkSlot. That slot comes either from scanSignalRow, for rows set in the broadcast mask, or from
 * a chain of checks that stops at the first problem. Devices from the previous pass are keyed by
 * identityKey, so a device that reappears at the same block, or on the same signal row, keeps its
 * id and settings. The result's device list is meant to be passed back as the next call's
 * knownDevices.
 */
package com.alsator.vccmk3.hardware;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.item.FlightCardData;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.vccmk3.model.DeviceGeometry;
import com.alsator.vccmk3.model.VccDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The binding's hardware check: rebuilds every card row's health from the card inventory,
 * each card's stored link and the live world.
 *
 * <p>The scan reads governor claims but never writes them. A governor owned by another
 * controller reports {@link LinkHealth#GOVERNOR_CLAIMED}.
 */
public final class HardwareScan {

    /**
     * One pass's result: the row-indexed slots, and every live device (the next scan's
     * {@code knownDevices} input, so ids survive relinks).
     */
    public record ScanResult(List<LinkSlot> slots, List<VccDevice> devices) {
        /**
         * Copying makes both lists unmodifiable snapshots and turns null into an empty list, so
         * callers may keep or share a result.
         */
        public ScanResult {
            slots = List.copyOf(slots == null ? List.of() : slots);
            devices = List.copyOf(devices == null ? List.of() : devices);
        }

        public static final ScanResult EMPTY = new ScanResult(List.of(), List.of());

        /**
         * Returns, in row order, each slot whose health reports needsAttention.
         */
        public List<LinkSlot> faults() {
            List<LinkSlot> out = new ArrayList<>();
            for (LinkSlot slot : slots) {
                if (slot.needsAttention()) {
                    out.add(slot);
                }
            }
            return out;
        }

        /**
         * Counts slots whose health allows commands and that also carry a device id.
         */
        public int commandableCount() {
            int count = 0;
            for (LinkSlot slot : slots) {
                if (slot.isCommandable()) {
                    count++;
                }
            }
            return count;
        }

        /** The most severe slot needing attention, or {@code null}. */
        @Nullable
        public LinkSlot worstFault() {
            LinkSlot best = null;
            for (LinkSlot slot : slots) {
                if (!slot.needsAttention()) {
                    continue;
                }
                // Severity is compared by enum ordinal, so a later-declared severity counts as
                // worse. On a tie the earlier row is kept, because only a strictly greater ordinal
                // replaces the current pick.
                if (best == null || slot.health().severity().ordinal() > best.health().severity().ordinal()) {
                    best = slot;
                }
            }
            return best;
        }
    }

    private HardwareScan() {}

    /**
     * The carry identity of a device, in the form {@code knownDevices} keys on:
     * {@code pos:<long>} for linked devices (relink follows the block) or {@code row:<row>} for
     * signal links (follows the card row).
     */
    public static String identityKey(VccDevice device) {
        // Signal links all sit at the binding's own position, so they are keyed by row instead.
        // For example, a link on row 3 becomes "row:3", while a propeller becomes "pos:" followed
        // by its packed position.
        return device.category() == DeviceCategory.SIGNAL_LINK
                ? "row:" + device.cardRow()
                : "pos:" + device.actuatorPos().asLong();
    }

    /** Inventory slot of a row's actuator card. */
    public static int actuatorSlot(int row) {
        // Each row uses two adjacent slots; for example, row 2 keeps its actuator card in slot 4
        // and its governor card in slot 5.
        return row * 2;
    }

    /** Inventory slot of a row's governor card. */
    public static int governorSlot(int row) {
        return row * 2 + 1;
    }

    /**
     * Rebuilds every row's health from the card inventory, each card's stored link and the
     * live world, carrying {@code knownDevices} (the previous device list) for identity.
     *
     * <p>A card with empty link data is surfaced as {@link LinkHealth#CARD_BLANK}.
     * {@code selfUuid} may be {@code null}; a governor is then never reported as claimed.
     *
     * @param links         the card inventory (row layout per {@link #actuatorSlot} and {@link #governorSlot})
     * @param broadcastRows bit mask of rows that act as signal links
     * @param selfPos       this binding's position, used as the position of signal link devices
     */
    public static ScanResult scan(@Nullable Level level, @Nullable ItemStackHandler links,
            int rowCount, int broadcastRows, List<VccDevice> knownDevices,
            @Nullable UUID selfUuid, BlockPos selfPos) {
        if (level == null || links == null) {
            return ScanResult.EMPTY;
        }
        Map<String, VccDevice> knownByKey = new HashMap<>();
        // If two known devices share a key, the later one replaces the earlier one in the map.
        for (VccDevice device : knownDevices == null ? List.<VccDevice>of() : knownDevices) {
            knownByKey.put(identityKey(device), device);
        }
        ResourceLocation dimension = level.dimension().location();
        List<LinkSlot> slots = new ArrayList<>(rowCount);
        List<VccDevice> live = new ArrayList<>();
        // Only rows that yield a device advance the count, so empty or faulty rows leave no gap.
        // With devices on rows 0 and 3 and nothing between, a fresh device on row 3 gets 2.
        // Carried devices keep their own number but still advance the count.
        int nextDeviceIndex = 1; // left-to-right device number, counted over every device created

        for (int row = 0; row < rowCount; row++) {
            ItemStack propCard = links.getStackInSlot(actuatorSlot(row));
            ItemStack govCard = links.getStackInSlot(governorSlot(row));
            // Bit n of broadcastRows marks row n; for example, a mask of 5 (binary 101) makes rows
            // 0 and 2 signal rows, which skip every card-type check below.
            if ((broadcastRows & (1 << row)) != 0) {
                LinkSlot slot = scanSignalRow(row, propCard, govCard, knownByKey, live, selfPos,
                        nextDeviceIndex);
                slots.add(slot);
                // A blank signal row carries no device id, so it takes no number.
                if (slot.deviceId() != null) {
                    nextDeviceIndex++;
                }
                continue;
            }
            boolean hasProp = propCard.getItem() instanceof PropellerCardItem;
            boolean hasGov = govCard.getItem() instanceof GovernorCardItem;
            if (!hasProp && !hasGov) {
                slots.add(LinkSlot.empty(row));
                continue;
            }
            // A row holding only a governor card is a pairing error rather than an empty row.
            if (!hasProp) { // a lonely governor: the symmetric pairing error
                slots.add(LinkSlot.problem(row, LinkHealth.MISSING_ACTUATOR_CARD, null, null, ""));
                continue;
            }
            FlightCardData propData = FlightCardData.get(propCard, "FccPropellerCard");
            // A card with no readable link data and a card that is not linked both count as blank.
            if (propData == null || !propData.isLinked()) {
                slots.add(LinkSlot.problem(row, LinkHealth.CARD_BLANK, null, null, "Propeller Card"));
                continue;
            }
            // A card with no stored dimension passes; only a stored dimension that differs from
            // this level's is rejected.
            if (!dimensionMatches(propData, dimension)) {
                slots.add(LinkSlot.problem(row, LinkHealth.CROSS_DIMENSION, propData.getLinkedPos(),
                        null, "Propeller Card"));
                continue;
            }
            BlockPos actuatorPos = propData.getLinkedPos();
            DeviceCategory category = HardwareClassifier.classify(level, actuatorPos);
            if (category == null) {
                // Separates a loaded block of the wrong kind, reported by name, from a position in
                // an unloaded area, reported by coordinates.
                boolean loaded = level.isLoaded(actuatorPos);
                slots.add(LinkSlot.problem(row,
                        loaded ? LinkHealth.WRONG_TARGET_TYPE : LinkHealth.ACTUATOR_MISSING,
                        actuatorPos, null,
                        loaded ? HardwareClassifier.describe(level, actuatorPos) : formatPos(actuatorPos)));
                continue;
            }
            // GOVERNOR RULE: only spin devices need one.
            BlockPos governorPos = null;
            // The governor checks run in a fixed order: card present, card linked, same dimension,
            // a governor at the target, and not claimed by another controller. The first failure
            // becomes the row's only result.
            if (category.requiresGovernor()) {
                if (!hasGov) {
                    slots.add(LinkSlot.problem(row, LinkHealth.MISSING_GOVERNOR_CARD, actuatorPos,
                            null, ""));
                    continue;
                }
                FlightCardData govData = FlightCardData.get(govCard, "FccGovernorCard");
                if (govData == null || !govData.isLinked()) {
                    slots.add(LinkSlot.problem(row, LinkHealth.CARD_BLANK, actuatorPos, null,
                            "Governor Card"));
                    continue;
                }
                if (!dimensionMatches(govData, dimension)) {
                    slots.add(LinkSlot.problem(row, LinkHealth.CROSS_DIMENSION, actuatorPos,
                            govData.getLinkedPos(), "Governor Card"));
                    continue;
                }
                governorPos = govData.getLinkedPos();
                if (!HardwareClassifier.isGovernor(level, governorPos)) {
                    slots.add(LinkSlot.problem(row, LinkHealth.GOVERNOR_MISSING, actuatorPos,
                            governorPos, formatPos(governorPos)));
                    continue;
                }
                // Ownership: never take a governor another controller has claimed.
                if (isClaimedByAnother(level, governorPos, selfUuid)) {
                    slots.add(LinkSlot.problem(row, LinkHealth.GOVERNOR_CLAIMED, actuatorPos,
                            governorPos, formatPos(governorPos)));
                    continue;
                }
            } else if (hasGov) {
                // A Governor on a device that does not need one is not an error; keep the pointer.
                FlightCardData govData = FlightCardData.get(govCard, "FccGovernorCard");
                // For a device that needs no governor, a linked governor card is only carried
                // along as governorPos; its target is never checked.
                if (govData != null && govData.isLinked()) {
                    governorPos = govData.getLinkedPos();
                }
            }
            // Identity carry: a known device keeps its id and tuning across relinks.
            VccDevice prior = knownByKey.get("pos:" + actuatorPos.asLong());
            VccDevice device = (prior != null
                    ? prior.withCategory(category).withPositions(actuatorPos, governorPos).withCardRow(row)
                    : VccDevice.fromRow(UUID.randomUUID(), category, actuatorPos, governorPos, row,
                            nextDeviceIndex))
                    .withGeometry(GeometryProbe.probe(level, actuatorPos, category));
            // The device still joins the live list and uses a number, so switching it off does not
            // renumber later devices.
            if (!device.enabled()) {
                // A switched-off device is not broken: it keeps its number and identity.
                slots.add(new LinkSlot(row, LinkHealth.DISABLED, category, actuatorPos, governorPos,
                        device.id(), ""));
                live.add(device);
                nextDeviceIndex++;
                continue;
            }
            live.add(device);
            slots.add(LinkSlot.ok(row, category, actuatorPos, governorPos, device.id()));
            nextDeviceIndex++;
        }
        return new ScanResult(slots, live);
    }

    /**
     * A signal link row: the device is ready as soon as either of the row's two slots holds
     * a card. No world probe runs; the device sits at this binding's position.
     */
    private static LinkSlot scanSignalRow(int row, ItemStack rxCard, ItemStack txCard,
            Map<String, VccDevice> knownByKey, List<VccDevice> live, BlockPos selfPos,
            int nextDeviceIndex) {
        // Either card alone is enough; for signal rows the card's item type and link data are
        // never checked. When both slots are empty the slot names the category but has no device
        // id.
        if (rxCard.isEmpty() && txCard.isEmpty()) {
            return new LinkSlot(row, LinkHealth.CARD_BLANK, DeviceCategory.SIGNAL_LINK, null, null,
                    null, "no frequency set");
        }
        // Carried by row, because every signal device shares selfPos and a position key would not
        // tell them apart.
        VccDevice prior = knownByKey.get("row:" + row);
        VccDevice device = (prior != null
                ? prior.withCategory(DeviceCategory.SIGNAL_LINK)
                : VccDevice.fromRow(UUID.randomUUID(), DeviceCategory.SIGNAL_LINK, selfPos, null,
                        row, nextDeviceIndex))
                .withGeometry(DeviceGeometry.notSpatial());
        // Added before the enabled check, so a disabled signal device is also carried into the
        // next scan.
        live.add(device);
        if (!device.enabled()) {
            return new LinkSlot(row, LinkHealth.DISABLED, DeviceCategory.SIGNAL_LINK, selfPos, null,
                    device.id(), "");
        }
        return LinkSlot.ok(row, DeviceCategory.SIGNAL_LINK, selfPos, null, device.id());
    }

    private static boolean dimensionMatches(FlightCardData data, ResourceLocation dimension) {
        ResourceLocation stored = data.getDimension();
        // A null stored dimension is treated as a match.
        return stored == null || stored.equals(dimension);
    }

    /** {@code true} when a resolvable governor BE at {@code pos} is claimed by an owner other than {@code selfUuid}. */
    private static boolean isClaimedByAnother(Level level, @Nullable BlockPos pos, @Nullable UUID selfUuid) {
        if (pos == null) {
            return false;
        }
        // Only the contraption lookup is consulted here; if it does not return a governor, the
        // claim is treated as absent and the row is not blocked.
        if (!(SableBridge.getBlockEntityOnContraption(level, pos) instanceof RpmGovernorBE governor)) {
            return false; // not resolvable here — cannot judge
        }
        UUID owner = governor.getCommanderUuid();
        // An unowned governor, or an unknown self id, never counts as claimed.
        return owner != null && selfUuid != null && !owner.equals(selfUuid);
    }

    private static String formatPos(@Nullable BlockPos pos) {
        // For example, a position at (10, 64, -3) is formatted as "10, 64, -3".
        return pos == null ? "unknown" : pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}
