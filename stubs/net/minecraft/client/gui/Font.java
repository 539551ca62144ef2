// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * The GUI font: a plain AWT monospaced face, every character 6 pixels wide and lines 9 high.
 * Widths here are what GuiGraphics draws.
 */
public class Font {
    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    /** Horizontal advance of every character, in GUI pixels. */
    static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    /** Plain, bold, italic, bold italic. */
    private final java.awt.Font[] faces = new java.awt.Font[4];

    public Font() {
        java.awt.Font base = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
        for (int i = 0; i < 4; i++) faces[i] = base.deriveFont(i);
    }

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= n ? text : text.substring(0, n);
    }

    /**
     * Wraps the text into lines at most maxWidth wide: at line breaks, else at the last space that
     * fits, else inside a word too long for a line. Styles are kept per character.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        StringBuilder chars = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        text.visit(Style.EMPTY, (piece, style) -> {
            chars.append(piece);
            for (int i = 0; i < piece.length(); i++) styles.add(style);
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (chars.length() == 0) return lines;
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        int start = 0;
        while (true) {
            int newline = chars.indexOf("\n", start);
            int end = newline < 0 ? chars.length() : newline;
            int s = start;
            while (end - s > max) {
                int space = chars.lastIndexOf(" ", s + max);
                if (space > s) {
                    lines.add(slice(chars, styles, s, space));
                    s = space + 1;
                } else {
                    lines.add(slice(chars, styles, s, s + max));
                    s += max;
                }
            }
            lines.add(slice(chars, styles, s, end));
            if (newline < 0) break;
            start = newline + 1;
        }
        return lines;
    }

    private static FormattedCharSequence slice(CharSequence chars, List<Style> styles, int from, int to) {
        List<FormattedCharSequence.Part> parts = new ArrayList<>();
        int runStart = from;
        for (int i = from + 1; i <= to; i++) {
            if (i == to || !styles.get(i).equals(styles.get(runStart))) {
                parts.add(new FormattedCharSequence.Part(chars.subSequence(runStart, i).toString(), styles.get(runStart)));
                runStart = i;
            }
        }
        return FormattedCharSequence.of(parts);
    }

    /** The AWT face for a style's bold and italic flags. */
    java.awt.Font face(Style style) {
        return faces[(style.isBold() ? java.awt.Font.BOLD : 0) | (style.isItalic() ? java.awt.Font.ITALIC : 0)];
    }
}
