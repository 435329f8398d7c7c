/*
 * Adapts a connector to NeoForge's `IEnergyStorage` without storing anything itself. Received
 * energy is pushed into the connector's network and extracted energy is pulled from it, each
 * limited by `maxIn` or `maxOut`. Stored and capacity always read zero, and both directions report
 * false while there is no network.
 */
package com.alsator.power;

import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public final class CreateAdditionFeed {
    private CreateAdditionFeed() {
    }


    public static IEnergyStorage mouth(Connector link) {
        return new Mouth(link);
    }


    public interface Connector {
        @Nullable
        Network network();
        int maxIn();
        int maxOut();
    }

    public interface Network {
        int pull(int want, boolean simulate);
        int push(int amount, boolean simulate);
        void demand(int want);
    }

    record Mouth(Connector connector) implements IEnergyStorage {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            Network net = connector.network();
            int want = Math.min(maxReceive, connector.maxIn());
            // A null network or a zero or negative limit gives 0. The result is clamped to the
            // request, so a network answering with more, or with a negative amount, is contained.
            if (net == null || want <= 0) return 0;
            return Math.max(0, Math.min(want, net.push(want, simulate)));
        }

        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            Network net = connector.network();
            int want = Math.min(maxExtract, connector.maxOut());
            if (net == null || want <= 0) return 0;
            // Demand is recorded only for real extractions, and before pulling, so simulated
            // queries never register demand.
            if (!simulate) net.demand(want);
            return Math.max(0, Math.min(want, net.pull(want, simulate)));
        }

        @Override public int getEnergyStored() { return 0; }
        @Override public int getMaxEnergyStored() { return 0; }
        @Override public boolean canExtract() { return connector.maxOut() > 0 && connector.network() != null; }
        @Override public boolean canReceive() { return connector.maxIn() > 0 && connector.network() != null; }
    }
}
