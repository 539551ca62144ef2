/*
 * Shows one button per village type, each beside a colored swatch. Clicking a type passes its
 * index to onPick and returns to the parent screen. Cancel or closing returns without calling
 * onPick. Row i sits at y0 plus i times ROW in both init and render.
 */
package dev.archipelago.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Dialog for choosing a village's building family, with one palette swatch per type. */
final class VillageTypeScreen extends Screen {
    /**
     * Position in this array is the index handed to onPick, and COLORS follows the same order.
     */
    static final String[] KEYS = {"auto", "plains", "desert", "savanna", "taiga", "snowy"};
    /**
     * RGB only; render adds full alpha before filling.
     */
    private static final int[] COLORS = {0x808080, 0x8DB360, 0xFAF0A0, 0xBDB25F, 0x0B6659, 0xE0F0F0};
    private static final int ROW = 26;
    private static final int SWATCH = 14;
    private static final int W = 220;

    private final Screen parent;
    private final int selected;
    private final IntConsumer onPick;
    private int x0, y0;

    VillageTypeScreen(Screen parent, int selected, IntConsumer onPick) {
        super(Component.translatable("archipelago.village.title"));
        this.parent = parent;
        this.selected = selected;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        // Centers a 220-wide block: the 14 swatch, a 6 gap and the 200-wide button add up to W.
        x0 = width / 2 - (W / 2);
        // Six rows of 26 plus 40 is 196. With height 240 the centered top would be 22, so it is
        // clamped to 34 to stay below the title drawn at 12.
        y0 = Math.max(34, height / 2 - (KEYS.length * ROW + 40) / 2);
        for (int i = 0; i < KEYS.length; i++) {
            final int index = i;
            Component name = Component.translatable("archipelago.village.type_" + KEYS[i]);
            Component label = i == selected ? Component.literal("> ").append(name) : name;
            addRenderableWidget(Button.builder(label, b -> {
                onPick.accept(index);
                minecraft.setScreen(parent);
            }).bounds(x0 + SWATCH + 6, y0 + i * ROW, 200, 22).build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 - 75, y0 + KEYS.length * ROW + 8, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        for (int i = 0; i < KEYS.length; i++) {
            int y = y0 + 4 + i * ROW;
            // One-pixel border around the swatch, in a highlight color for the current choice. A
            // selected value outside 0 to 5 highlights no row.
            g.fill(x0 - 1, y - 1, x0 + SWATCH + 1, y + SWATCH + 1,
                    i == selected ? 0xFFFFE020 : 0xFF000000);
            // Offset 4 centers the 14-pixel swatch in the 22-pixel button row.
            g.fill(x0, y, x0 + SWATCH, y + SWATCH, 0xFF000000 | COLORS[i]);
        }
        // Drawn at y0 plus 190, below the Cancel button, which ends at y0 plus 184.
        g.drawCenteredString(font, Component.translatable("archipelago.village.hint"),
                width / 2, y0 + KEYS.length * ROW + 34, 0xA0A0A0);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
