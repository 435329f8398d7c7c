// Stands in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask = new BitSet();
    private final BitSet blockYMask = new BitSet();

    public BitSet getSkyYMask() {
        return skyYMask;
    }

    public BitSet getBlockYMask() {
        return blockYMask;
    }
}
