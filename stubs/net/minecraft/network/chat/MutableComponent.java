// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** The one kind of Component: a literal or a translation, a style, and appended siblings. */
public class MutableComponent implements Component {
    /** The literal text, or null for a translation. */
    private final String text;
    /**
     * An unsupported sequence such as %d keeps its percent sign as plain text in this stub (see
     * the check below); Minecraft treats it as a format error and shows the whole translated
     * format as it is.
     */
    private final String key;
    private final String fallback;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent withStyle(Style over) {
        return setStyle(over.applyTo(style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    /** The same content and style with a new list of the same siblings. */
    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public void visit(Style parent, BiConsumer<String, Style> sink) {
        Style own = style.applyTo(parent);
        if (text != null) {
            if (!text.isEmpty()) sink.accept(text, own);
        } else {
            visitTranslation(own, sink);
        }
        for (Component sibling : siblings) sibling.visit(own, sink);
    }

    /** Splits the translated format at its %s, %N$s and %% placeholders, filling in the arguments. */
    private void visitTranslation(Style own, BiConsumer<String, Style> sink) {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder plain = new StringBuilder();
        int next = 0;
        int n = format.length();
        for (int i = 0; i < n; i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= n) {
                plain.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                plain.append('%');
                i++;
                continue;
            }
            int argIndex = -1;
            int end = -1;
            if (d == 's') {
                argIndex = next++;
                end = i + 1;
            } else {
                int j = i + 1;
                while (j < n && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && j + 1 < n && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    argIndex = Integer.parseInt(format.substring(i + 1, j)) - 1;
                    end = j + 1;
                }
            }
            if (end < 0) {
                plain.append(c);
                continue;
            }
            if (plain.length() > 0) {
                sink.accept(plain.toString(), own);
                plain.setLength(0);
            }
            visitArg(argIndex, own, sink);
            i = end;
        }
        if (plain.length() > 0) sink.accept(plain.toString(), own);
    }

    private void visitArg(int index, Style own, BiConsumer<String, Style> sink) {
        // A missing argument, such as index 3 with two arguments, adds nothing here; Minecraft
        // treats it as a format error and shows the format unfilled.
        if (index < 0 || index >= args.length) return;
        Object arg = args[index];
        if (arg instanceof Component c) c.visit(own, sink);
        else sink.accept(String.valueOf(arg), own);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key)
                && Objects.equals(m.fallback, fallback) && Arrays.equals(m.args, args)
                && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    /** The resolved plain text, as chat shows it. */
    @Override
    public String toString() {
        // Gives the resolved plain text, whereas Minecraft's MutableComponent.toString prints a
        // structural form naming the contents, style and siblings.
        return getString();
    }
}
