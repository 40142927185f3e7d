// Stand-in for Minecraft's client (see README): draws into a BufferedImage with Java2D, through
// the pose matrix and the scissor, and keeps each text drawn with its GUI position.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {

    private final int width;
    private final int height;
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final AffineTransform base;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    /** A frame of {@code width} × {@code height} GUI pixels, each drawn as {@code scale} × {@code scale} image pixels. */
    public GuiGraphicsExtractor(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        this.graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.scale(scale, scale);
        this.base = graphics.getTransform();
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public BufferedImage image() {
        return image;
    }

    /** Each text drawn so far, as {@code text X Y: …} in GUI coordinates. */
    public List<String> texts() {
        return texts;
    }

    private Graphics2D posed(int color) {
        AffineTransform transform = new AffineTransform(base);
        transform.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        graphics.setTransform(transform);
        graphics.setColor(new Color(color, true));
        return graphics;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fillRect(posed(color), x0, y0, x1, y1);
    }

    /** A vertical gradient from {@code top} to {@code bottom}. */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        Graphics2D g = posed(top);
        g.setPaint(new GradientPaint(0, y0, new Color(top, true), 0, y1, new Color(bottom, true)));
        fillRect(g, x0, y0, x1, y1);
    }

    /** Fills the rectangle between two corners given in either order. */
    private static void fillRect(Graphics2D g, int x0, int y0, int x1, int y1) {
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** Draws {@code text} with a drop shadow, its top-left at (x, y). */
    public void text(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add("text " + Math.round(at.x) + " " + Math.round(at.y) + ": " + string);
        font.draw(posed((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2)), string, x + 1, y + 1);
        font.draw(posed(color), string, x, y);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        graphics.setTransform(base);
        graphics.setClip(x0, y0, x1 - x0, y1 - y0);
    }

    public void disableScissor() {
        graphics.setClip(null);
    }
}
