/*
 * Reads stress figures from a Create kinetic block's network and sorts block entities into
 * NodeType values by their names. Shafts, belts and crushing wheels are classed as not offering a
 * stress readout. The Readout record bundles the percentage, raw stress, capacity, spare capacity
 * and the block's own overstressed flag.
 */
package com.alsator.util;

import com.alsator.topology.NodeType;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class KineticNetworkMetrics {
    private static final float EPSILON = 0.001f;

    private KineticNetworkMetrics() {
    }

    public static boolean supportsStressReadout(BlockEntity be) {
        // Non-kinetic block entities are rejected before classify, so name lookup only runs for
        // kinetic blocks.
        if (!(be instanceof KineticBlockEntity)) {
            return false;
        }
        return supportsStressReadout(classify(be));
    }

    public static boolean supportsStressReadout(NodeType nodeType) {
        return switch (nodeType) {
            case SHAFT, BELT, CRUSHING_WHEEL -> false;
            default -> true;
        };
    }

    public static Readout read(KineticBlockEntity kineticBE) {
        float networkStress = 0.0f;
        float networkCapacity = 0.0f;

        // The network is only requested once hasNetwork reports one. A block with no network keeps
        // zero stress and zero capacity.
        if (kineticBE.hasNetwork()) {
            KineticNetwork network = kineticBE.getOrCreateNetwork();
            if (network != null) {
                // Negative stress or capacity from the network is clamped to zero, so the
                // percentage and spare capacity are never driven negative.
                networkStress = Math.max(0.0f, network.calculateStress());
                networkCapacity = Math.max(0.0f, network.calculateCapacity());
            }
        }

        // Capacity at or below EPSILON yields 0% instead of a huge or infinite ratio. Example:
        // stress 192 over capacity 256 gives 75% with 64 spare. Stress 300 over 256 gives about
        // 117.2% with 0 spare.
        float stressPercent = networkCapacity > EPSILON ? (networkStress / networkCapacity) * 100.0f : 0.0f;
        float remainingCapacity = Math.max(0.0f, networkCapacity - networkStress);
        // The overstressed flag comes straight from the block entity and is not derived from the
        // computed percentage.
        return new Readout(stressPercent, networkStress, networkCapacity, remainingCapacity, kineticBE.isOverStressed());
    }

    public static NodeType classify(BlockEntity be) {
        // Classification receives the block's display name, the block class's simple name and the
        // block entity class's simple name, in that order.
        return NodeType.fromIdentity(
                be.getBlockState().getBlock().getName().getString(),
                be.getBlockState().getBlock().getClass().getSimpleName(),
                be.getClass().getSimpleName()
        );
    }

    @Nullable
    public static NodeType classifySourceType(String sourceType) {
        if (sourceType == null || sourceType.isBlank()) {
            return null;
        }

        // A bare source string is matched as the first identity with the other two left empty.
        // OTHER means nothing was recognised, and it is returned as null.
        NodeType type = NodeType.fromIdentity(sourceType, "", "");
        return type == NodeType.OTHER ? null : type;
    }

    public record Readout(float stressPercent, float networkStress, float networkCapacity,
                          float remainingCapacity, boolean overstressed) {
    }
}
