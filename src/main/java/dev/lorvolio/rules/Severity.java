package dev.lorvolio.rules;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * How dangerous a classified sound is, from "ignore it completely" to "find cover now".
 *
 * <p>{@code IGNORED} is the default-deny result: a sound with no matching rule and
 * no category fallback resolves to it and is not rendered.</p>
 */
public enum Severity {
    /**
     * Weights rise with danger and drive outranks(). Ties do not outrank.
     */
    IGNORED("ignored", 0),
    INFO("info", 1),
    DANGEROUS("dangerous", 2),
    LETHAL("lethal", 3);

    private final String id;
    private final int weight;

    Severity(String id, int weight) {
        this.id = id;
        this.weight = weight;
    }

    /** The stable lowercase id used in the JSON ruleset and translation keys. */
    public String id() {
        return id;
    }

    /** Precedence weight — higher wins when resolving a set of simultaneous sounds. */
    public int weight() {
        return weight;
    }

    /** Whether anything should be drawn for this severity. */
    public boolean isRenderable() {
        return this != IGNORED;
    }

    /** Whether this severity should take display precedence over {@code other}. */
    public boolean outranks(Severity other) {
        // Strictly greater, so a severity never outranks itself.
        return this.weight > other.weight;
    }

    /** Localized display name. */
    public Component label() {
        // Keys take the form lorvolio.severity.<id>, for example lorvolio.severity.lethal.
        return Component.translatable("lorvolio.severity." + id);
    }

    /** The next severity in the cycle, wrapping back to {@code IGNORED}. */
    public Severity next() {
        // Exhaustive switch with no default, so a new constant needs a place in the cycle before
        // this compiles.
        return switch (this) {
            case IGNORED -> INFO;
            case INFO -> DANGEROUS;
            case DANGEROUS -> LETHAL;
            case LETHAL -> IGNORED;
        };
    }

    /** Look up a severity by its id, or {@code fallback} when the id is unknown or null. */
    public static Severity byId(String raw, Severity fallback) {
        if (raw == null) return fallback;
        // Trimmed and lowercased, so " LETHAL " resolves to LETHAL.
        String needle = raw.trim().toLowerCase(Locale.ROOT);
        for (Severity s : values()) {
            if (s.id.equals(needle)) return s;
        }
        return fallback;
    }
}
