// Stands in for Minecraft's net.minecraft.SharedConstants.
package net.minecraft;

public final class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static final int WORLD_RESOLUTION = 16;
    public static final boolean IS_RUNNING_IN_IDE = false;
    private static final WorldVersion CURRENT_VERSION = new WorldVersion() {
        @Override
        public String getId() {
            return "1.21.1";
        }

        @Override
        public String getName() {
            return "1.21.1";
        }

        @Override
        public int getProtocolVersion() {
            return 767;
        }

        @Override
        public boolean isStable() {
            return true;
        }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }

    public static int getProtocolVersion() {
        return CURRENT_VERSION.getProtocolVersion();
    }
}
