// Stand-in for Minecraft's client (see README): a box on a screen that takes clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {

    public boolean visible = true;
    public boolean active = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /**
     * This stub only stores the tooltip, and nothing here reads it; the game shows it while the
     * widget is hovered.
     */
    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && active && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** A left click on this widget. */
    public void onClick(MouseButtonEvent event) {
    }

    /** The release of a press that began on this widget. */
    public void onRelease(MouseButtonEvent event) {
    }

    /** A plain box with the message centred in it. */
    public void extractRenderState(GuiGraphicsExtractor gfx, Font font) {
        gfx.fill(x, y, x + width, y + height, 0xFFA0A0A0);
        gfx.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF5A5A5A : 0xFF2E2E2E);
        gfx.centeredText(font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
