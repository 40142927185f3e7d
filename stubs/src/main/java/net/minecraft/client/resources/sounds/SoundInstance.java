// Stand-in for Minecraft's client (see README): one playing sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Unlike the game's, it has no pitch, delay or resolve methods.
 */
public interface SoundInstance {

    enum Attenuation { NONE, LINEAR }

    Identifier getIdentifier();

    SoundSource getSource();

    float getVolume();

    boolean canStartSilent();

    boolean isLooping();

    Attenuation getAttenuation();

    boolean isRelative();

    double getX();

    double getY();

    double getZ();
}
