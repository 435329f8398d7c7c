// Stands in for Minecraft's net.minecraft.client.renderer.ViewArea.
package net.minecraft.client.renderer;

public class ViewArea {
}
