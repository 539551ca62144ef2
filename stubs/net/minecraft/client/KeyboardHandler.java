// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client;

/** The system clipboard, kept in memory, and the modifier keys the host says are held. */
public class KeyboardHandler {
    /** GLFW modifier bits. */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;

    private String clipboard = "";
    private int modifiers;

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    /** The held modifier keys as GLFW bits (MOD_SHIFT | MOD_CONTROL | MOD_ALT). */
    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    public int getModifiers() {
        return modifiers;
    }
}
