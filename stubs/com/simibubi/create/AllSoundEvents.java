// Stands in for Create's com.simibubi.create.AllSoundEvents.
package com.simibubi.create;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;

public class AllSoundEvents {

    public static class SoundEntry {
        private final String name;

        public SoundEntry(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void playOnServer(Level level, Vec3i pos, float volume, float pitch) {
        }
    }

    public static final SoundEntry DENY = new SoundEntry("deny");
}
