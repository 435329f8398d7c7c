/*
 * Keeps one transmit-only endpoint per scanned link block on Create's redstone link network, plus
 * a record of the vehicle lamps. `sync` must run whenever the scan changes: it adds, re-tunes and
 * removes transmitters and forgets lamps that have gone. `tick` then steps one `LinkLogic.State`
 * per transmitter or lamp, pushes changed strengths to the network and drives loaded lamp block
 * entities. Coupler states restored from disk wait in `savedCouplers` until a `State` exists for
 * that link. Network failures are caught and logged only once.
 */
package com.alsator.vccmk4;

import com.alsator.CreateStats;
import com.alsator.vccmk4.core.LinkLogic;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.VehicleSetup;
import com.alsator.vehiclelight.HailSequence;
import com.alsator.vehiclelight.VehicleLightBE;
import com.alsator.vehiclelight.VehicleLightKind;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

/**
 * The contraption's redstone links and vehicle lamps, driven through Create's
 * redstone link network.
 */
final class Vcc4Links {

    /**
     * Keyed by `BlockPos.asLong`, as are all the maps here.
     */
    private final Map<Long, Transmitter> transmitters = new HashMap<>();
    /**
     * Shared by transmitters and lamps; `sync` keeps only the keys it still sees.
     */
    private final Map<Long, LinkLogic.State> states = new HashMap<>();
    private final Map<Long, VehicleLightKind> lamps = new HashMap<>();
    /**
     * Holds the last strength computed for each lamp, which `strength` reports for keys with no
     * transmitter.
     */
    private final Map<Long, Integer> lampStrength = new HashMap<>();
    /** Coupler states restored from disk, applied once their link's state is created. */
    private final Map<Long, Boolean> savedCouplers = new HashMap<>();
    /**
     * Ensures only the first network failure is logged, so a missing network does not flood the
     * log every tick.
     */
    private boolean warned;

    /** What the couplers are holding, including saved states not yet applied. */
    Map<Long, Boolean> couplerStates(VehicleSetup setup) {
        // Saved entries go in first and live states overwrite them; only live states whose key is
        // a coupler in the setup are taken.
        Map<Long, Boolean> out = new HashMap<>(savedCouplers);
        for (Map.Entry<Long, LinkLogic.State> entry : states.entrySet()) {
            if (setup.couplers.contains(entry.getKey())) {
                out.put(entry.getKey(), entry.getValue().on());
            }
        }
        return out;
    }

    /** Restores saved coupler states, applying them now where a state already exists. */
    void restoreCouplers(Map<Long, Boolean> state) {
        // Clearing first drops any earlier saved state not in the new map. An entry applied here
        // stays in `savedCouplers`, but `couplerStates` still reports the live value, because live
        // states overwrite saved ones.
        savedCouplers.clear();
        savedCouplers.putAll(state);
        for (Map.Entry<Long, Boolean> saved : state.entrySet()) {
            LinkLogic.State current = states.get(saved.getKey());
            if (current != null) {
                current.restore(saved.getValue());
            }
        }
    }

    /** Brings transmitters and lamps in line with the scanned links. */
    void sync(LevelAccessor level, List<Vcc4Scanner.Link> links, VehicleSetup setup) {
        // `live` holds every key still wanted, transmitters and lamps alike, and is used to prune
        // `states`; `lives` holds lamp keys only.
        Set<Long> live = new HashSet<>();
        Set<Long> lives = new HashSet<>();
        for (Vcc4Scanner.Link link : links) {
            long key = link.pos().asLong();
            if (link.isLamp()) {
                // A link that has become a lamp loses its transmitter first.
                if (transmitters.containsKey(key)) remove(level, key);
                lives.add(key);
                live.add(key);
                lamps.put(key, link.lamp());
                continue;
            }
            // Links switched OFF are left out of `live`, so any existing transmitter and state for
            // them is removed below.
            if (setup.linkSourceFor(key) == LinkSource.OFF) continue;
            live.add(key);
            Transmitter txd = transmitters.get(key);
            // Same position and same frequency pair means the transmitter is already in the right
            // network.
            if (txd != null && txd.key.equals(link.key())) continue; // already on it

            // a moved or re-tuned link must leave its old network before it joins the new one
            if (txd != null) remove(level, key);
            txd = new Transmitter(link.pos(), link.key());
            transmitters.put(key, txd);
            // If joining fails, the entry is dropped, so the next `sync` tries again.
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, txd);
            } catch (RuntimeException | LinkageError e) {
                transmitters.remove(key);
                warn(e);
            }
        }
        // Keys are copied because `remove` changes the map while it is being iterated.
        for (Long gone : new ArrayList<>(transmitters.keySet())) {
            if (!live.contains(gone)) remove(level, gone);
        }
        for (Long gone : new ArrayList<>(lamps.keySet())) {
            if (!lives.contains(gone)) releaseLamp(level, gone);
        }
        states.keySet().retainAll(live);
    }

    /** Steps every State once, pushes changed transmitter strengths to the network
     *  and drives the lamps. */
    void tick(LevelAccessor level, VehicleSetup setup, LinkLogic.Signals signals) {
        for (Map.Entry<Long, Transmitter> entry : transmitters.entrySet()) {
            long key = entry.getKey();
            // A saved coupler state is removed as it is applied, so it takes effect only on the
            // state's first creation.
            LinkLogic.State state = states.computeIfAbsent(key, k -> {
                LinkLogic.State s = new LinkLogic.State();
                Boolean saved = savedCouplers.remove(k); // a saved state is applied once
                if (saved != null) s.restore(saved);
                return s;
            });
            int strong = state.step(setup.linkSourceFor(key), setup.linkToggle(key),
                    signals, setup.couplers.contains(key));
            Transmitter txd = entry.getValue();
            // Only a changed strength is sent, which avoids a network update for every link on
            // every tick.
            if (txd.strength == strong) continue;
            txd.strength = strong;
            try {
                Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, txd);
            } catch (RuntimeException | LinkageError e) {
                warn(e);
            }
        }
        // Game time is passed to lamps so that their timed behaviour shares one clock.
        long now = level.getLevelData().getGameTime();
        for (Map.Entry<Long, VehicleLightKind> entry : lamps.entrySet()) {
            long key = entry.getKey();
            LinkSource source = setup.linkSourceFor(key);
            // Lamp states never act as couplers and also receive whether the lamp kind flashes.
            int strong = states.computeIfAbsent(key, k -> new LinkLogic.State())
                    .step(source, setup.linkToggle(key), signals, false,
                            entry.getValue().flashes());
            // The stepped value is reshaped for lamps, with white lamps treated separately.
            strong = LinkLogic.forLamp(source, entry.getValue() == VehicleLightKind.WHITE, strong);
            lampStrength.put(key, strong);
            VehicleLightBE light = lampAt(level, key);
            // A lamp in an unloaded chunk still has its strength recorded but is not driven.
            if (light == null) continue;
            if (source == LinkSource.OFF) {
                light.release();
            } else {
                light.drive(strong, now);
            }
        }
    }

    /** Starts the hail sequence on every loaded lamp that has a role. */
    void hail(LevelAccessor level, long now, Map<Long, HailSequence.Role> roles,
              Map<Long, HailSequence.Place> places) {
        for (Map.Entry<Long, HailSequence.Role> entry : roles.entrySet()) {
            // Roles that are null, or keys that are not known lamps, are skipped; a missing place
            // defaults to MIDDLE.
            if (entry.getValue() == null || !lamps.containsKey(entry.getKey())) continue;
            VehicleLightBE light = lampAt(level, entry.getKey());
            if (light != null) {
                light.hail(now, entry.getValue(),
                        places.getOrDefault(entry.getKey(), HailSequence.Place.MIDDLE));
            }
        }
    }

    @Nullable
    private static VehicleLightBE lampAt(LevelAccessor level, long key) {
        BlockPos pos = BlockPos.of(key);
        // The chunk check comes first, so positions in unloaded chunks return null without any
        // block entity lookup.
        return level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof VehicleLightBE light
                ? light : null;
    }

    private void releaseLamp(LevelAccessor level, long key) {
        // The lamp's state stays until `sync` prunes it through `retainAll`.
        lamps.remove(key);
        lampStrength.remove(key);
        VehicleLightBE light = lampAt(level, key);
        if (light != null) light.release();
    }

    /** The strength this link currently carries. */
    int strength(long key) {
        Transmitter txd = transmitters.get(key);
        // Transmitters take precedence; a key that is neither a transmitter nor a lamp reads 0.
        return txd != null ? txd.strength : lampStrength.getOrDefault(key, 0);
    }

    /** Removes every transmitter from the network and forgets all lamps and states. */
    void removeAll(LevelAccessor level) {
        // Keys are copied because `remove` deletes from the map being walked.
        for (Long key : new ArrayList<>(transmitters.keySet())) {
            remove(level, key);
        }
        lamps.clear();
        lampStrength.clear();
        states.clear();
    }

    private void remove(LevelAccessor level, long key) {
        Transmitter txd = transmitters.remove(key);
        if (txd == null) return;
        // Marking the endpoint dead with strength 0 before removal means the network reads zero
        // from it during removal.
        txd.alive = false;
        txd.strength = 0;
        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, txd);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
        }
    }

    private void warn(Throwable error) {
        if (warned) return;
        warned = true;
        CreateStats.LOGGER.warn("[VCC Mk IV] redstone link network unavailable: {}", error.toString());
    }

    /** A transmit-only endpoint. */
    private static final class Transmitter implements IRedstoneLinkable {
        private final BlockPos at;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private int strength;
        private boolean alive = true;

        Transmitter(BlockPos at, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
            // The position is stored as an immutable copy, so a mutable position passed in cannot
            // move the endpoint later.
            this.at = at.immutable();
            this.key = key;
        }

        @Override
        public int getTransmittedStrength() {
            return alive ? strength : 0;
        }

        @Override
        public void setReceivedStrength(int power) {
            // transmit-only: received strength is ignored
        }

        @Override
        public boolean isListening() {
            // Not listening keeps the network from feeding received strength to this endpoint.
            return false;
        }

        @Override
        public boolean isAlive() {
            return alive;
        }

        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return key;
        }

        @Override
        public BlockPos getLocation() {
            return at;
        }
    }
}
