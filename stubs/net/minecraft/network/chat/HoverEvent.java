// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.network.chat;

import java.util.Objects;

/** What hovering over a piece of chat text shows; only showing a text is needed. */
public class HoverEvent {
    /** A kind of hover content, typed by its value. */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    /** The value if this event is of the given action, null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value=" + value + "}";
    }
}
