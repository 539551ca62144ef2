// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.util.FormattedCharSequence;

/**
 * A chat text: its own content (a literal, or a translation key resolved through the loaded
 * language files) with a style, followed by its siblings.
 */
public interface Component extends Message {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /**
     * Hands each piece of resolved text to the sink with its effective style (this component's
     * style over the parent's): the own content first, then the siblings in order.
     */
    void visit(Style parent, BiConsumer<String, Style> sink);

    /** The plain text of this component and its siblings, translations resolved. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit(Style.EMPTY, (text, style) -> out.append(text));
        return out.toString();
    }

    /** The resolved text as styled pieces, for drawing. */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence.Part> parts = new ArrayList<>();
        visit(Style.EMPTY, (text, style) -> parts.add(new FormattedCharSequence.Part(text, style)));
        return FormattedCharSequence.of(parts);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    /** A translation of the key, with %s and %1$s placeholders filled by the arguments. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    /** Like translatable, but shows the fallback text where the language files lack the key. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }
}
