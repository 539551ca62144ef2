// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/** Makes the screen that customizes a world preset (the create-world screen's Customize button). */
@FunctionalInterface
public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen lastScreen, WorldCreationContext context);
}
