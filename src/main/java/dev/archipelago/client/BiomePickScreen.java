/*
 * Shows a grid of buttons, one per painted biome plus an automatic entry at index 0, each with a
 * color swatch drawn to its left. The layout is computed in init, which stores each cell's corner
 * in cellX and cellY for render to draw the swatches. Clicking a button passes its index to the
 * callback and returns to the parent screen; cancel and close return without calling it.
 */
package dev.archipelago.client;

import dev.archipelago.world.Paint;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Biome-paint selection: grid of painted biome colors. Returns the chosen palette
 *  index (0 = automatic) through the callback. */
final class BiomePickScreen extends Screen {

    private final Screen parent;
    private final int selected;
    private final IntConsumer onPick;
    /**
     * Indexed like the buttons: slot 0 is grey for automatic, slot i+1 holds the RGB color of
     * biome i.
     */
    private final int[] colors = new int[Paint.PAINT_BIOMES.length + 1];
    /**
     * Left empty until init runs, so a render before layout draws no swatches.
     */
    private int[] cellX = new int[0];
    private int[] cellY = new int[0];

    private static final int CELL_H = 22;
    private static final int SWATCH = 14;

    BiomePickScreen(Screen parent, int selected, IntConsumer onPick) {
        super(Component.translatable("archipelago.paint.biome_title"));
        this.parent = parent;
        this.selected = selected;
        this.onPick = onPick;
        colors[0] = 0x808080;
        for (int i = 0; i < Paint.PAINT_BIOMES.length; i++) {
            colors[i + 1] = IslandPreview.baseColor(Paint.PAINT_BIOMES[i]);
        }
    }

    @Override
    protected void init() {
        int total = colors.length;
        // Rows that fit below the title with 70 pixels of margin, at least one; with height 250
        // that is 180 / 22 = 8.
        int rowsFit = Math.max(1, (this.height - 70) / CELL_H);
        // Ceiling of total over rowsFit, so every entry gets a row; 21 entries over 8 rows gives 3
        // columns.
        int cols = Math.max(1, (total + rowsFit - 1) / rowsFit);
        // wide entries: the longest biome names need the width
        cols = Math.max(cols, Math.min(5, (this.width - 20) / 150));
        // Cells are capped at 170 pixels; at width 500 the floor gives 3 columns and 480 / 3 = 160
        // per cell.
        int cellW = Math.min(170, (this.width - 20) / cols);
        int rows = (total + cols - 1) / cols;
        // Centers the whole grid horizontally.
        int x0 = this.width / 2 - cols * cellW / 2;
        int y0 = 30;
        cellX = new int[total];
        cellY = new int[total];
        for (int i = 0; i < total; i++) {
            final int index = i;
            int x = x0 + (i % cols) * cellW;
            int y = y0 + (i / cols) * CELL_H;
            cellX[i] = x;
            cellY[i] = y;
            var name = i == 0 ? Component.translatable("archipelago.paint.biome_auto")
                : Component.translatable("biome." + Paint.PAINT_BIOMES[i - 1].replace(':', '.'));
            var label = i == selected ? Component.literal("> ").append(name) : name;
            this.addRenderableWidget(Button.builder(label, b -> {
                this.onPick.accept(index);
                this.minecraft.setScreen(this.parent);
            }).bounds(x + SWATCH + 6, y, cellW - SWATCH - 8, 20).build());
        }
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
            .bounds(this.width / 2 - 75, Math.min(this.height - 26, y0 + rows * CELL_H + 6), 150, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
        for (int i = 0; i < colors.length && i < cellX.length; i++) {
            int x = cellX[i] + 2;
            int y = cellY[i] + 3;
            // selection ring + swatch
            g.fill(x - 1, y - 1, x + SWATCH + 1, y + SWATCH + 1,
                i == selected ? 0xFFFFE020 : 0xFF000000);
            // Stored colors carry no alpha, so full opacity is ORed in before filling.
            g.fill(x, y, x + SWATCH, y + SWATCH, 0xFF000000 | colors[i]);
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }
}
