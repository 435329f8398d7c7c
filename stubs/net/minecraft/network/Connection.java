// Stands in for Minecraft's net.minecraft.network.Connection.
package net.minecraft.network;

import java.net.SocketAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final SocketAddress address;
    private boolean connected = true;

    public Connection() {
        this(null);
    }

    public Connection(SocketAddress address) {
        this.address = address;
    }

    public void send(Packet<?> packet) {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMemoryConnection() {
        return address == null;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    public void disconnect(Component reason) {
        connected = false;
    }
}
