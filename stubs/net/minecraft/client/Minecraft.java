// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

/**
 * The client: its font, keyboard (clipboard and held modifiers) and the open screen, shown at a
 * GUI size of guiWidth x guiHeight (640 x 360 unless the host sets another with resize).
 */
public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen screen;
    private int guiWidth = 640;
    private int guiHeight = 360;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (removed) and opens the new one, laid out at the GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    /** A new GUI size; the open screen is laid out again. */
    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) screen.init(this, width, height);
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }
}
