package dev.lorvolio.rules;

import java.util.Locale;

/**
 * One classification rule.
 *
 * <p>A rule matches a sound by its registry id using one of three modes. The mode
 * is inferred from the shape of the pattern string:</p>
 * <ul>
 *   <li>{@link Kind#EXACT} — no wildcard: a precise id ({@code minecraft:entity.warden.sonic_boom}).</li>
 *   <li>{@link Kind#PREFIX} — ends in a single trailing {@code *}: a family
 *       ({@code minecraft:entity.creeper.*}). Stored without the trailing {@code *}.</li>
 *   <li>{@link Kind#GLOB} — any other {@code *} placement: a general glob
 *       ({@code *warden*}, {@code minecraft:ambient.underwater.*.additions}).</li>
 * </ul>
 *
 * @param pattern     normalized pattern (namespaced; trailing {@code *} stripped for PREFIX)
 * @param kind        the matching mode
 * @param severity    severity assigned when this rule matches
 * @param glyph       glyph drawn when this rule matches (a default is chosen if the file omitted it)
 * @param labelKey    optional translation key, or null
 * @param specificity comparable rank — more specific rules win when several match
 * @param glyphExplicit whether {@link #glyph} was set deliberately by the rule (vs.
 *                      left to the severity-default, which tracks the rule's severity)
 */
public record SoundRule(String pattern, Kind kind, Severity severity, Glyph glyph, String labelKey,
                        int specificity, boolean glyphExplicit) {

    public enum Kind { EXACT, PREFIX, GLOB }

    /** @return whether {@code soundId} matches this rule's pattern */
    public boolean matches(String soundId) {
        return switch (kind) {
            case EXACT -> soundId.equals(pattern);
            case PREFIX -> soundId.startsWith(pattern);
            case GLOB -> globMatches(pattern, soundId);
        };
    }

    /** Glob match supporting {@code *} (any run, incl. empty). */
    static boolean globMatches(String pattern, String text) {
        // Iterative two-pointer wildcard match with backtracking on the last '*'.
        int p = 0, t = 0, starIdx = -1, matchIdx = 0;
        // starIdx is the last '*' seen, and matchIdx is where the text stood when that star began
        // absorbing characters.
        while (t < text.length()) {
            if (p < pattern.length() && pattern.charAt(p) == text.charAt(t)) {
                p++;
                t++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starIdx = p;
                matchIdx = t;
                p++;
            } else if (starIdx != -1) {
                p = starIdx + 1;
                // Backtrack: let the last star swallow one more character and retry the rest of
                // the pattern from there.
                matchIdx++;
                t = matchIdx;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') p++;
        // Leftover trailing stars were skipped above because they match the empty string. Anything
        // else left means no match.
        return p == pattern.length();
    }

    /** Build a rule from a raw pattern string, inferring the {@link Kind}. */
    public static SoundRule of(String rawPattern, Severity severity, Glyph glyph, String labelKey) {
        // With glyphExplicit false, the glyph follows any later severity override.
        return of(rawPattern, severity, glyph, labelKey, false);
    }

    /**
     * Build a rule from a raw pattern string, inferring the {@link Kind}.
     *
     * @param glyphExplicit whether the glyph was deliberately set by the rule
     */
    public static SoundRule of(String rawPattern, Severity severity, Glyph glyph, String labelKey,
                               boolean glyphExplicit) {
        String pattern = rawPattern.trim().toLowerCase(Locale.ROOT);
        // Bare ids default to the vanilla namespace.
        if (pattern.indexOf(':') < 0 && !pattern.startsWith("*")) {
            // "entity.creeper.*" becomes "minecraft:entity.creeper.*". A pattern starting with
            // '*', such as "*warden*", is left un-namespaced.
            pattern = "minecraft:" + pattern;
        }
        final String effective;
        final Kind kind;
        // A PREFIX needs exactly one '*', at the end. "a*b*" is a GLOB.
        if (pattern.endsWith("*") && pattern.indexOf('*') == pattern.length() - 1) {
            kind = Kind.PREFIX;
            // Stripped so startsWith can test the remainder directly, e.g.
            // "minecraft:entity.creeper.".
            effective = pattern.substring(0, pattern.length() - 1);
        } else if (pattern.indexOf('*') >= 0) {
            kind = Kind.GLOB;
            effective = pattern;
        } else {
            kind = Kind.EXACT;
            effective = pattern;
        }
        // Specificity: patterns with more literal characters outrank broad globs.
        int specificity = (int) effective.chars().filter(c -> c != '*').count();
        // Specificity counts literal characters. "minecraft:entity.creeper." scores 25 and
        // "*warden*" scores 6. PREFIX and GLOB share this scale, and ties fall to load order.
        return new SoundRule(effective, kind, severity, glyph, labelKey, specificity, glyphExplicit);
    }
}
