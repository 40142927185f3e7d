// Stand-in for Minecraft's client (see README): a mouse press at GUI coordinates; button 0 is left, 1 right.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
