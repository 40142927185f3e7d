// Stand-in for Minecraft's client (see README): a sound instance with fixed values.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public record SimpleSoundInstance(Identifier getIdentifier, SoundSource getSource, float getVolume,
                                  double getX, double getY, double getZ, boolean isLooping,
                                  boolean isRelative, Attenuation getAttenuation, boolean canStartSilent)
        implements SoundInstance {
}
