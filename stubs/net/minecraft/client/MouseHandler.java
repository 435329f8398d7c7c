// Stands in for Minecraft's net.minecraft.client.MouseHandler.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public boolean isLeftPressed() {
        return false;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
