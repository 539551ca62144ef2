// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/** One line of resolved, styled text, ready to draw: a list of pieces each with its style. */
public final class FormattedCharSequence {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence(List.of());

    /** A run of text drawn in one style. */
    public record Part(String text, Style style) {}

    private final List<Part> parts;

    private FormattedCharSequence(List<Part> parts) {
        this.parts = parts;
    }

    public static FormattedCharSequence of(List<Part> parts) {
        return new FormattedCharSequence(List.copyOf(parts));
    }

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(List.of(new Part(text, style)));
    }

    public List<Part> parts() {
        return parts;
    }

    /** The plain text of all pieces. */
    public String getString() {
        StringBuilder out = new StringBuilder();
        for (Part p : parts) out.append(p.text());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
