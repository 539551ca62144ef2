// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The create-world screen, reduced to what the preset editor works with: its ui state (seed and
 * selected dimensions), shown as text, and the Customize button that opens the preset's editor
 * over this screen. Escape goes back to the screen it was opened from.
 */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;
    private final PresetEditor presetEditor;

    /** presetEditor: the editor registered for the ui state's preset, or null when there is none. */
    public CreateWorldScreen(Screen lastScreen, WorldCreationUiState uiState, PresetEditor presetEditor) {
        super(Component.translatableWithFallback("selectWorld.create", "Create New World"));
        this.lastScreen = lastScreen;
        this.uiState = uiState;
        this.presetEditor = presetEditor;
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        Button customize = addRenderableWidget(Button.builder(
                        Component.translatableWithFallback("selectWorld.customizeType", "Customize"),
                        b -> minecraft.setScreen(presetEditor.createEditScreen(this, uiState.getSettings())))
                .bounds(width / 2 - 75, height / 2 + 40, 150, 20).build());
        customize.active = presetEditor != null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = width / 2;
        int y = height / 2 - 50;
        graphics.drawCenteredString(font, title, x, 20, 0xFFFFFF);
        String seed = uiState.getSeed();
        graphics.drawCenteredString(font, Component.translatableWithFallback("selectWorld.enterSeed",
                "Seed for the World Generator"), x, y, 0xA0A0A0);
        graphics.drawCenteredString(font, seed.isBlank() ? "(random)" : seed, x, y + 12, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.translatableWithFallback("selectWorld.mapType", "World Type:"),
                x, y + 34, 0xA0A0A0);
        graphics.drawCenteredString(font, uiState.getWorldType().map(k -> k.location().toString()).orElse("(custom)"),
                x, y + 46, 0xFFFFFF);
        graphics.drawCenteredString(font, "overworld: " + uiState.getSettings().selectedDimensions().overworld()
                .getClass().getSimpleName(), x, y + 58, 0xA0A0A0);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
