// Stand-in for Minecraft's client (see README): a screen with widgets, handed clicks, scrolls,
// typed text and escape by the host.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private AbstractWidget pressed;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Lays the screen out at {@code width} × {@code height}. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void setInitialFocus(AbstractWidget widget) {
        focused = widget;
    }

    /** Hands a left click to the widget under it, which takes focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (event.button() == 0 && widget.isMouseOver(event.x(), event.y())) {
                focused = widget;
                pressed = widget;
                widget.onClick(event);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (pressed == null) {
            return false;
        }
        pressed.onRelease(event);
        pressed = null;
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Text typed at the keyboard goes to the focused text box. */
    public boolean charTyped(String text) {
        if (focused instanceof EditBox box) {
            box.insertText(text);
            return true;
        }
        return false;
    }

    /** Dims what lies behind, then draws the visible widgets. */
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        gfx.fill(0, 0, width, height, 0xA0101010);
        for (AbstractWidget widget : widgets) {
            if (widget.visible) {
                widget.extractRenderState(gfx, font);
            }
        }
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
