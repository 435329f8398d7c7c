// Stands in for Create's com.simibubi.create.foundation.advancement.CreateAdvancement.
package com.simibubi.create.foundation.advancement;

import net.minecraft.world.entity.player.Player;

public class CreateAdvancement {

    private final String id;

    public CreateAdvancement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void awardTo(Player player) {
    }
}
