// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A push button: a framed box with its centred label; a left click (or Enter/Space when focused) presses it. */
public class Button extends AbstractWidget {
    /** What pressing the button does. */
    public interface OnPress {
        void onPress(Button button);
    }

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    /**
     * Unlike Minecraft, which plays the click sound before pressing, this stub presses silently.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, Space and keypad Enter
        if (active && visible && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            onPress();
            return true;
        }
        return false;
    }

    /**
     * This stub draws flat filled rectangles where Minecraft draws the button's sprite textures,
     * so its colours do not match the game.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int face = !active ? 0xFF2C2C2C : isHovered ? 0xFF7C7CA8 : 0xFF6F6F6F;
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, face);
        if (active) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0x60FFFFFF);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0x60000000);
        }
        renderLabel(graphics, active ? 0xFFFFFF : 0xA0A0A0);
    }

    /** Collects a button's bounds and tooltip. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button b = new Button(x, y, width, height, message, onPress);
            b.setTooltip(tooltip);
            return b;
        }
    }
}
