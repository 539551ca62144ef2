// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Something a screen draws each frame. */
public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
