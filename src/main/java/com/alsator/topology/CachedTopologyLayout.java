/*
 * Stores one computed topology layout: a screen position per block, the flow layout result, the
 * tick it was computed at and whether it converged. It also keeps the node count, hash and texture
 * size it was made for. isValid compares those four keys with current values, so a caller can
 * reuse the layout or compute a new one.
 */
package com.alsator.topology;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class CachedTopologyLayout {
    /**
     * Copied into an unmodifiable map at construction. The float arrays inside are the caller's
     * own objects and are not copied.
     */
    private final Map<BlockPos, float[]> positions;
    private final int nodeCount;
    private final int layoutHash;
    private final int textureWidth;
    private final int textureHeight;
    private final long computedAtTick;
    private final boolean converged;
    private final TopologyFlowLayout.LayoutResult flowLayout;

    public CachedTopologyLayout(Map<BlockPos, float[]> positions, int nodeCount, int layoutHash,
                                int textureWidth, int textureHeight, long computedAtTick,
                                boolean converged, TopologyFlowLayout.LayoutResult flowLayout) {
        this.positions = Collections.unmodifiableMap(new HashMap<>(positions));
        this.nodeCount = nodeCount;
        this.layoutHash = layoutHash;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.computedAtTick = computedAtTick;
        this.converged = converged;
        this.flowLayout = flowLayout;
    }

    public Map<BlockPos, float[]> getPositions() {
        return positions;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getLayoutHash() {
        return layoutHash;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public long getComputedAtTick() {
        return computedAtTick;
    }

    public boolean isConverged() {
        return converged;
    }

    public TopologyFlowLayout.LayoutResult getFlowLayout() {
        return flowLayout;
    }

    /**
     * All four keys must match. computedAtTick and converged play no part, so a layout that did
     * not converge is still reported valid while its keys match.
     */
    public boolean isValid(int currentHash, int currentNodeCount, int currentTextureWidth, int currentTextureHeight) {
        return layoutHash == currentHash && textureWidth == currentTextureWidth
            && textureHeight == currentTextureHeight && nodeCount == currentNodeCount;
    }
}
