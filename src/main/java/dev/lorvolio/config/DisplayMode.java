package dev.lorvolio.config;

import dev.lorvolio.rules.Severity;

import net.minecraft.network.chat.Component;

/** Which severities the HUD shows, from everything worth noting down to lethal sounds only. */
public enum DisplayMode {
    ALL("all", Severity.INFO),
    THREATS("threats", Severity.DANGEROUS),
    LETHAL("lethal", Severity.LETHAL);

    private final String id;
    private final Severity minimum;

    DisplayMode(String id, Severity minimum) {
        this.id = id;
        this.minimum = minimum;
    }

    /** The lowest severity this mode shows. */
    public Severity minimum() {
        return minimum;
    }

    public Component label() {
        return Component.translatable("lorvolio.display_mode." + id);
    }

    public Component description() {
        return Component.translatable("lorvolio.display_mode." + id + ".description");
    }

    /** The next mode, wrapping back to the first. */
    public DisplayMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /** The previous mode, wrapping round to the last. */
    public DisplayMode previous() {
        return values()[(ordinal() + values().length - 1) % values().length];
    }
}
