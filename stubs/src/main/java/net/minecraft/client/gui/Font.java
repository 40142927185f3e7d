// Stand-in for Minecraft's client (see README): a small Java2D font in place of the game's.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class Font {

    private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    /** Pixels from the top of a line down to its baseline. */
    private static final int ASCENT = 7;

    private final FontMetrics metrics =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(AWT);

    public int width(String text) {
        return metrics.stringWidth(text);
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} that is at most {@code maxWidth} wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }

    /** Draws {@code text} with its top-left at (x, y) in the graphics' current transform. */
    void draw(Graphics2D graphics, String text, int x, int y) {
        graphics.setFont(AWT);
        graphics.drawString(text, x, y + ASCENT);
    }
}
