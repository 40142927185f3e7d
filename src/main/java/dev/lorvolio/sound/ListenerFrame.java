package dev.lorvolio.sound;

import com.mojang.blaze3d.audio.ListenerTransform;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * The local player's listener pose and horizontal basis, measured from the
 * sound listener rather than the camera.
 *
 * <p>Frozen snapshot of {@link ListenerTransform}. The forward and right axes
 * are flattened to the horizontal plane and normalised, and a degenerate
 * (straight up/down) view falls back to the player's yaw.</p>
 */
public record ListenerFrame(
        double x, double y, double z,
        double forwardX, double forwardZ,
        double rightX, double rightZ,
        double eyeOffset) {

    /**
     * Eye height used when there is no player to measure one from.
     */
    private static final double DEFAULT_EYE_OFFSET = 1.62;

    /** Resolves the current listener frame. */
    public static ListenerFrame resolve(Minecraft client) {
        ListenerTransform transform = client.getSoundManager().getListenerTransform();
        Vec3 position = transform.position();
        Vec3 forward = transform.forward();
        Vec3 right = transform.right();

        // Squared horizontal lengths. The 1.0e-6 cut-off means a horizontal length under 0.001.
        double forwardSq = (forward.x * forward.x) + (forward.z * forward.z);
        double rightSq = (right.x * right.x) + (right.z * right.z);
        // Degenerate: looking straight down/up, so the horizontal basis of the
        // transform collapses — rebuild it from the player's yaw.
        if (forwardSq < 1.0e-6 || rightSq < 1.0e-6) {
            if (client.player == null) {
                // No player to derive a basis from: use a fixed basis facing
                // negative Z instead of dividing by zero.
                return new ListenerFrame(0.0, 0.0, 0.0, 0.0, -1.0, 1.0, 0.0, DEFAULT_EYE_OFFSET);
            }
            Vec3 eye = client.player.getEyePosition();
            // Yaw 0 gives forward (0, 1), facing +Z, and right (-1, 0). Yaw 90 gives forward (-1,
            // 0).
            double yaw = Math.toRadians(client.player.getYRot());
            // Right is the 90° CW turn of forward: (-fz, fx) with
            // (fx, fz) = (-sin yaw, cos yaw).
            double fx = -Math.sin(yaw);
            double fz = Math.cos(yaw);
            return new ListenerFrame(
                    eye.x, eye.y, eye.z,
                    fx, fz, -fz, fx,
                    client.player.getEyeHeight());
        }

        double forwardLen = Math.sqrt(forwardSq);
        double rightLen = Math.sqrt(rightSq);
        // Listener height above the feet. For example, listener y 65.62 with feet at 64 gives
        // 1.62.
        double eyeOffset = client.player != null
                ? position.y - client.player.getY()
                : DEFAULT_EYE_OFFSET;
        return new ListenerFrame(
                position.x, position.y, position.z,
                forward.x / forwardLen, forward.z / forwardLen,
                right.x / rightLen, right.z / rightLen,
                eyeOffset);
    }

    /**
     * Clockwise bearing from forward to horizontal point (wx, wz): 0 = ahead,
     * PI/2 = right, ±PI = behind, -PI/2 = left.
     */
    public float bearingTo(double wx, double wz) {
        double dx = wx - x;
        double dz = wz - z;
        double forward = (dx * forwardX) + (dz * forwardZ);
        double right = (dx * rightX) + (dz * rightZ);
        // A point straight along right has forward 0 and right positive, so atan2 returns PI/2. A
        // point directly behind returns ±PI.
        return (float) Math.atan2(right, forward);
    }

    /** Straight-line distance from the listener to a world position. */
    public double distanceTo(double wx, double wy, double wz) {
        double dx = wx - x;
        double dy = wy - y;
        double dz = wz - z;
        return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
    }

    /** Height of a world-Y value relative to the feet (positive = above). */
    public double elevationOf(double wy) {
        // Feet Y is y minus eyeOffset. For example, y 65.62 and offset 1.62 put the feet at 64, so
        // wy 66 gives 2.
        return wy - (y - this.eyeOffset);
    }
}
