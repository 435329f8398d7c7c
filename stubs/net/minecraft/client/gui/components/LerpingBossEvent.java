// Stands in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    private final UUID id;
    private Component name;
    private float targetPercent;

    public LerpingBossEvent(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.targetPercent = progress;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return targetPercent;
    }

    public void setProgress(float progress) {
        this.targetPercent = progress;
    }
}
