package dev.lorvolio.rules;

import java.util.Locale;

/**
 * The glyph family a classified ping is drawn with.
 *
 * <p>Glyphs are <em>defaulted</em> from {@link Severity} and may be overridden
 * per rule.</p>
 */
public enum Glyph {

    /**
     * Each constant's id is its lowercase name. defaultFor only ever returns BURST, FANG, DOT and
     * DASH.
     */
    BURST("burst"), SPIKE("spike"), FANG("fang"), EYE("eye"),
    FLOW("flow"), BLOCK("block"), DOT("dot"), DASH("dash");

    /**
     * The id is what rule files name. Renaming a constant alone does not change the accepted JSON
     * value.
     */
    private final String id;

    Glyph(String id) {
        this.id = id;
    }

    /** The stable JSON-facing id. */
    public String id() {
        return id;
    }

    /** Look up a glyph by id, or {@code fallback} when the id is unknown or null. */
    public static Glyph byId(String raw, Glyph fallback) {
        if (raw == null) return fallback;
        // Matching trims and lowercases, so " Fang " resolves to FANG.
        String needle = raw.trim().toLowerCase(Locale.ROOT);
        for (Glyph g : values()) {
            if (g.id.equals(needle)) return g;
        }
        return fallback;
    }

    /** The default glyph for a severity, used when a rule does not name one. */
    public static Glyph defaultFor(Severity severity) {
        // The switch is exhaustive with no default, so a new Severity constant will not compile
        // until it has a case here.
        return switch (severity) {
            case LETHAL -> BURST;
            case DANGEROUS -> FANG;
            case INFO -> DOT;
            case IGNORED -> DASH;
        };
    }
}
