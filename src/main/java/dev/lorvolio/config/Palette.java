package dev.lorvolio.config;

import dev.lorvolio.rules.Severity;

import net.minecraft.network.chat.Component;

/** The colours the HUD and the screens draw each severity in. */
public enum Palette {
    // Colours in Severity order: IGNORED, INFO, DANGEROUS, LETHAL.
    DEFAULT("default", 0xFF8A8A8A, 0xFF9CCBFF, 0xFFFF9A2E, 0xFFFF3030),
    COLORBLIND("colorblind", 0xFF8A8A8A, 0xFF56B4E9, 0xFFE69F00, 0xFFD55E00),
    HIGH_CONTRAST("high_contrast", 0xFF8A8A8A, 0xFFFFFFFF, 0xFFFFE000, 0xFFFF00FF);

    private final String id;
    private final int[] colors;

    Palette(String id, int... colors) {
        this.id = id;
        this.colors = colors;
    }

    public Component label() {
        return Component.translatable("lorvolio.palette." + id);
    }

    /** The next palette, wrapping back to the first. */
    public Palette next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** The opaque ARGB colour of a severity. */
    public int colorFor(Severity severity) {
        return colors[severity.ordinal()];
    }

    /**
     * The severity's colour with its brightness set between 85% and 100% by a hash of the sound
     * id, so that two sounds of one severity are told apart and one sound always looks the same.
     */
    public int colorFor(String soundId, Severity severity) {
        int color = colorFor(severity);
        float brightness = 0.85F + 0.15F * ((soundId.hashCode() & 0xFF) / 255F);
        int red = Math.round(((color >> 16) & 0xFF) * brightness);
        int green = Math.round(((color >> 8) & 0xFF) * brightness);
        int blue = Math.round((color & 0xFF) * brightness);
        return (color & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }
}
