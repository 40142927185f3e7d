// Stand-in for Minecraft's client (see README): plays no audio; keeps which sounds are playing,
// tells the listeners of each one, and gives the listener's pose from the player's eyes.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.ListenerTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public class SoundManager {

    private final List<SoundEventListener> listeners = new ArrayList<>();
    private final Set<SoundInstance> playing = Collections.newSetFromMap(new IdentityHashMap<>());

    public void addListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    /** Starts {@code sound}; it stays active until stopped. Its range is 16 blocks per unit of volume, at least 16. */
    public void play(SoundInstance sound, WeighedSoundEvents events) {
        playing.add(sound);
        float range = 16F * Math.max(sound.getVolume(), 1F);
        for (SoundEventListener listener : listeners) {
            listener.onPlaySound(sound, events, range);
        }
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Stops every playing instance of {@code id}, or every sound when it is null. */
    public void stop(Identifier id) {
        playing.removeIf(sound -> id == null || sound.getIdentifier().equals(id));
    }

    /** The listener at the player's eyes: yaw 0 faces +Z, and right is forward × up. */
    public ListenerTransform getListenerTransform() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return new ListenerTransform(new Vec3(0, 0, 0), new Vec3(0, 0, 1), new Vec3(-1, 0, 0));
        }
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        Vec3 forward = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        return new ListenerTransform(player.getEyePosition(), forward, new Vec3(-forward.z, 0, forward.x));
    }
}
