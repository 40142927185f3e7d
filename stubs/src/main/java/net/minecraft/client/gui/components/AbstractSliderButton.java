// Stand-in for Minecraft's client (see README): a slider whose value (0..1) follows the click's x.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Takes the position from the click's x (the handle is 8 px wide), then applies it. */
    @Override
    public void onClick(MouseButtonEvent event) {
        double previous = value;
        value = Math.clamp((event.x() - (x + 4)) / (width - 8), 0.0, 1.0);
        if (value != previous) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, Font font) {
        gfx.fill(x, y, x + width, y + height, 0xFFA0A0A0);
        gfx.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF2E2E2E);
        int handle = x + (int) (value * (width - 8));
        gfx.fill(handle, y, handle + 8, y + height, 0xFFC8C8C8);
        gfx.centeredText(font, getMessage(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
