package com.alsator.manual.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;

/**
 * What goes into a manual scene: block states in grid coordinates, and how to look
 * at them. Pure data with no renderer classes in it.
 *
 * <p>States are suppliers so they are resolved only when the scene is assembled.
 */
public record ManualSceneSpec(
    List<Placement> placements,
    /** Degrees of downward pitch. */
    float pitch,
    boolean spin,
    String captionKey
) {

    public record Placement(int x, int y, int z, Supplier<BlockState> state) {
    }

    public ManualSceneSpec {
        // Copying stops the builder's later at() calls from changing a scene already built; null
        // placements are rejected.
        placements = List.copyOf(placements);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One block at the origin with a caption. */
    public static ManualSceneSpec single(Supplier<BlockState> state, String captionKey) {
        // Uses the builder defaults, a pitch of 22 degrees with spin on.
        return builder().at(0, 0, 0, state).caption(captionKey).build();
    }

    public static final class Builder {
        private final List<Placement> placements = new ArrayList<>();
        /**
         * Default view: 22 degrees of downward pitch, spinning, with no caption (null) unless one
         * is set.
         */
        private float pitch = 22.0F;
        private boolean spin = true;
        private String captionKey;

        private Builder() {
        }

        public Builder at(int x, int y, int z, Supplier<BlockState> state) {
            placements.add(new Placement(x, y, z, state));
            return this;
        }

        /** A row of the same state along X, from {@code fromX} to {@code toX} inclusive. */
        public Builder run(int fromX, int toX, int y, int z, Supplier<BlockState> state) {
            // Inclusive at both ends, e.g. run(0, 2, ...) places three blocks. If fromX > toX,
            // nothing is placed.
            for (int x = fromX; x <= toX; x++) {
                at(x, y, z, state);
            }
            return this;
        }

        public Builder pitch(float degrees) {
            this.pitch = degrees;
            return this;
        }

        public Builder still() {
            this.spin = false;
            return this;
        }

        public Builder caption(String key) {
            this.captionKey = key;
            return this;
        }

        public ManualSceneSpec build() {
            // The placements list is passed as is; the record constructor copies it.
            return new ManualSceneSpec(placements, pitch, spin, captionKey);
        }
    }
}
