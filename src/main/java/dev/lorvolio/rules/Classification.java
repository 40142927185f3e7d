package dev.lorvolio.rules;

/** The result of classifying a sound: how to present it.
 *
 * @param glyphExplicit whether {@link #glyph} was deliberately set by a rule
 *        (as opposed to being the severity's default). It lets an explicit glyph
 *        survive a severity override.                                          */
public record Classification(Severity severity, Glyph glyph, String labelKey, boolean matched,
                             boolean glyphExplicit) {

    /** A result for sounds that match nothing and have no category fallback. */
    public static final Classification IGNORED = new Classification(Severity.IGNORED, Glyph.DASH, null, false, false);

    /**
     * A copy carrying severity {@code override}. When the rule set left the glyph to
     * the severity default (so it tracked the <i>base</i> severity), the glyph is
     * re-derived from the override so it stays coherent with it; an explicitly
     * chosen glyph is kept as-is.
     */
    public Classification withSeverity(Severity override) {
        // An unchanged severity returns this same instance rather than a copy.
        if (override == severity) return this;
        // glyphExplicit is carried through unchanged, so a defaulted glyph keeps following any
        // later override too.
        Glyph nextGlyph = glyphExplicit ? glyph : Glyph.defaultFor(override);
        return new Classification(override, nextGlyph, labelKey, matched, glyphExplicit);
    }
}
