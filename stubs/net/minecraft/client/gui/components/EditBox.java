// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: typed characters go in at the cursor while it is focused; Backspace,
 * Delete, the arrows, Home, End, Ctrl+C and Ctrl+V work. Every change of the value is handed to
 * the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
    }

    /** Puts the text in at the cursor, as much as the maximum length leaves room for. */
    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length();
        if (room <= 0 || clean.length() == 0) return;
        String add = clean.length() > room ? clean.substring(0, room) : clean.toString();
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        changed();
    }

    private static boolean allowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowed(codePoint)) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Shift with the arrows, Ctrl+A and Ctrl+X do nothing in this stub, and no text is ever
        // selected; in Minecraft they extend a selection, select all and cut.
        boolean control = (modifiers & KeyboardHandler.MOD_CONTROL) != 0;
        KeyboardHandler keyboard = Minecraft.getInstance().keyboardHandler;
        switch (keyCode) {
            case 259 -> { // Backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 261 -> { // Delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case 263 -> setCursorPosition(cursor - 1); // Left
            case 262 -> setCursorPosition(cursor + 1); // Right
            case 268 -> setCursorPosition(0); // Home
            case 269 -> setCursorPosition(value.length()); // End
            case 86 -> { // V
                if (!control) return false;
                insertText(keyboard.getClipboard());
            }
            case 67 -> { // C
                if (!control) return false;
                // This copies the whole value, whereas Minecraft's EditBox copies only the
                // highlighted selection.
                keyboard.setClipboard(value);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // This stub takes every character as 6 pixels wide, while Minecraft finds the clicked
        // character by measuring the shown text with the font.
        int column = (int) Math.floor((mouseX - (getX() + 4)) / 6.0 + 0.5) + firstShown();
        setCursorPosition(column);
    }

    /** The first character shown, so that the cursor stays inside the box. */
    private int firstShown() {
        int fits = Math.max(1, (width - 8) / font.width(" "));
        return Math.max(0, cursor - fits);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int textY = y + (height - 8) / 2;
        graphics.enableScissor(x + 2, y + 1, x + width - 2, y + height - 1);
        if (value.isEmpty() && hint != null) {
            graphics.drawString(font, hint, x + 4, textY, active ? 0x707070 : 0x505050);
        }
        int first = firstShown();
        graphics.drawString(font, value.substring(first), x + 4, textY, active ? 0xE0E0E0 : 0x707070);
        if (isFocused() && active) {
            int cx = x + 4 + font.width(value.substring(first, cursor));
            graphics.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
        graphics.disableScissor();
    }
}
