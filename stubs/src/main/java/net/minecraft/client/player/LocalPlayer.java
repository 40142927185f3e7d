// Stand-in for Minecraft's client (see README): the player's position and view angles.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec3;

public class LocalPlayer {

    private static final float EYE_HEIGHT = 1.62F;

    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    public LocalPlayer(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + EYE_HEIGHT, z);
    }

    /**
     * Always standing height here; the game's player lowers it when crouching or swimming.
     */
    public float getEyeHeight() {
        return EYE_HEIGHT;
    }

    public double getY() {
        return y;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
