// Stand-in of Mojang Brigadier (host library): plain, written from the mod's callers.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/** One completion: the text that replaces the given span of the input. */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion put in place of its span. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(range.getEnd());
    }

    /** The same suggestion over a wider span: the input around the old span is copied in. */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) {
            return this;
        }
        String before = command.substring(wider.getStart(), range.getStart());
        String after = command.substring(range.getEnd(), wider.getEnd());
        return new Suggestion(wider, before + text + after, tooltip);
    }

    public int compareToIgnoreCase(Suggestion o) {
        return text.compareToIgnoreCase(o.text);
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text)
                && Objects.equals(s.tooltip, tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        return "Suggestion{range=" + range + ", text='" + text + "'"
                + (tooltip == null ? "" : ", tooltip='" + tooltip.getString() + "'") + "}";
    }
}
