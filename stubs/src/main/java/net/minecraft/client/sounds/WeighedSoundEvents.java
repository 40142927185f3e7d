// Stand-in for Minecraft's client (see README): a sound event's subtitle.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;

public class WeighedSoundEvents {

    private final String subtitle;

    /** {@code subtitle} is a translation key (or plain text), or null for none. */
    public WeighedSoundEvents(String subtitle) {
        this.subtitle = subtitle;
    }

    public Component getSubtitle() {
        return subtitle == null ? null : Component.translatable(subtitle);
    }
}
