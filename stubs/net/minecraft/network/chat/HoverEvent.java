// Stands in for Minecraft's net.minecraft.network.chat.HoverEvent.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof HoverEvent other && action == other.action && Objects.equals(value, other.value));
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
