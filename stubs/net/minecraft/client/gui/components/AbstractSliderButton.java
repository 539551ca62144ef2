// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A slider over 0..1 ({@code value}): a click or drag puts the 8-pixel handle under the mouse,
 * the arrow keys nudge it. Each change calls applyValue, then updateMessage.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Sets the message from the value. */
    protected abstract void updateMessage();

    /** Takes the new value into use. */
    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // left and right arrows
        if (keyCode == 263 || keyCode == 262) {
            double step = 1.0 / Math.max(1, width - HANDLE);
            setValue(value + (keyCode == 263 ? -step : step));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + HANDLE / 2.0)) / (width - HANDLE));
    }

    private void setValue(double next) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, next));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF3A3A3A : 0xFF262626);
        int hx = x + (int) Math.round(value * (width - HANDLE));
        int handle = !active ? 0xFF4A4A4A : isHovered ? 0xFFB8B8D8 : 0xFF9A9A9A;
        graphics.fill(hx, y, hx + HANDLE, y + height, 0xFF000000);
        graphics.fill(hx + 1, y + 1, hx + HANDLE - 1, y + height - 1, handle);
        renderLabel(graphics, active ? 0xFFFFFF : 0xA0A0A0);
    }
}
