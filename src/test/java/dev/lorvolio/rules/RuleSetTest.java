/*
 * Builds rule sets straight from SoundRule.of and RuleSet.Builder, with no host, and checks how a
 * pattern is parsed, how globs match and which rule wins for a sound id. classify builds a fresh
 * set from the builder on each call, so rules added between calls take effect. The last test
 * checks how Classification.withSeverity treats the glyph.
 */
package dev.lorvolio.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

/** The matching and precedence rules that classification rests on. */
class RuleSetTest {

    /**
     * Builds the set anew on every call, so the builder can gain rules between classifications.
     */
    private static Classification classify(RuleSet.Builder builder, String id, SoundSource source) {
        return builder.build().classify(Identifier.parse(id), source);
    }

    /**
     * Gives every rule the default glyph for its severity.
     */
    private static SoundRule rule(String pattern, Severity severity, String label) {
        return SoundRule.of(pattern, severity, Glyph.defaultFor(severity), label);
    }

    @Test
    void patternsTakeTheirKindFromWhereTheStarsAre() {
        // No star makes an exact rule; the pattern is lower-cased and, having no namespace, gains
        // minecraft:.
        SoundRule exact = rule("Entity.Warden.Sonic_Boom", Severity.LETHAL, null);
        assertEquals(SoundRule.Kind.EXACT, exact.kind());
        assertEquals("minecraft:entity.warden.sonic_boom", exact.pattern());

        // A single trailing star makes a prefix rule. The star is dropped, and the specificity is
        // the prefix's length: minecraft: is 10, entity. is 7 and creeper. is 8, giving 25.
        SoundRule prefix = rule("entity.creeper.*", Severity.LETHAL, null);
        assertEquals(SoundRule.Kind.PREFIX, prefix.kind());
        assertEquals("minecraft:entity.creeper.", prefix.pattern());
        assertEquals(25, prefix.specificity());
        assertTrue(prefix.matches("minecraft:entity.creeper.primed"));
        // The id without the trailing dot does not start with the prefix, so it does not match.
        assertFalse(prefix.matches("minecraft:entity.creeper"));

        // A star anywhere but the end makes a glob, kept as written, without minecraft: added. Its
        // specificity counts only the literal characters: warden, 6.
        SoundRule glob = rule("*warden*", Severity.LETHAL, null);
        assertEquals(SoundRule.Kind.GLOB, glob.kind());
        assertEquals("*warden*", glob.pattern());
        assertEquals(6, glob.specificity());
        assertEquals(SoundRule.Kind.GLOB, rule("a*b*", Severity.INFO, null).kind());
    }

    @Test
    void globsMatchAnyRunIncludingNoneAndBacktrack() {
        assertTrue(SoundRule.globMatches("minecraft:entity.*.shoot", "minecraft:entity.ghast.shoot"));
        assertFalse(SoundRule.globMatches("minecraft:entity.*.shoot", "minecraft:entity.ghast.shooter"));
        // The first star must give back what it took so that b and c are found later; stars match
        // any run, empty runs included, which is also why a** matches a.
        assertTrue(SoundRule.globMatches("a*b*c", "axbybzc"));
        assertTrue(SoundRule.globMatches("a**", "a"));
        // Without a star at the end, the pattern must reach the id's last character.
        assertFalse(SoundRule.globMatches("a*b", "ac"));
        assertTrue(SoundRule.globMatches("*", ""));
    }

    @Test
    void exactBeatsPatternsThenTheMostSpecificThenTheLaterLoadedThenTheFallback() {
        RuleSet.Builder builder = new RuleSet.Builder();
        // This exact rule and the long prefix both match zombie.ambient; the exact rule wins
        // however specific the patterns are.
        builder.add(rule("entity.zombie.ambient", Severity.INFO, "exact"));
        builder.add(rule("minecraft:entity.zombie.ambient*", Severity.LETHAL, "long"));
        builder.add(rule("minecraft:entity.zombie.*", Severity.DANGEROUS, "short"));
        builder.fallback(SoundSource.HOSTILE, Severity.DANGEROUS);
        builder.fallback(SoundSource.AMBIENT, Severity.IGNORED);

        assertEquals("exact", classify(builder, "minecraft:entity.zombie.ambient", SoundSource.HOSTILE).labelKey());
        // Both prefixes match ambient_far, and the long one wins: 31 characters against the short
        // prefix's 24.
        assertEquals("long", classify(builder, "minecraft:entity.zombie.ambient_far", SoundSource.HOSTILE).labelKey());
        // hurt matches only the short prefix.
        assertEquals("short", classify(builder, "minecraft:entity.zombie.hurt", SoundSource.HOSTILE).labelKey());

        // Two patterns of equal specificity: the later one wins, and restating the earlier moves it last.
        builder.add(rule("minecraft:entity.zombie.*t", Severity.INFO, "glob"));
        // The glob has 24 + 1 literal characters and the prefix minecraft:entity.zombie.h is 25
        // long, so both beat the short prefix and tie with each other; the later rule wins.
        builder.add(rule("minecraft:entity.zombie.h*", Severity.INFO, "prefix"));
        assertEquals("prefix", classify(builder, "minecraft:entity.zombie.hurt", SoundSource.HOSTILE).labelKey());
        // Adding the same glob again moves it after the prefix, so it now wins the tie.
        builder.add(rule("minecraft:entity.zombie.*t", Severity.INFO, "glob again"));
        assertEquals("glob again", classify(builder, "minecraft:entity.zombie.hurt", SoundSource.HOSTILE).labelKey());

        Classification fallback = classify(builder, "minecraft:entity.ghast.warn", SoundSource.HOSTILE);
        assertEquals(Severity.DANGEROUS, fallback.severity());
        // No rule matched, so the severity comes from the HOSTILE fallback and the result is
        // flagged as unmatched.
        assertFalse(fallback.matched());
        // An IGNORED fallback and a source with no fallback both give the shared IGNORED instance
        // itself.
        assertSame(Classification.IGNORED, classify(builder, "minecraft:ambient.cave", SoundSource.AMBIENT));
        assertSame(Classification.IGNORED, classify(builder, "minecraft:weather.rain", SoundSource.WEATHER));
    }

    @Test
    void anOverrideRederivesADefaultedGlyphButKeepsAnExplicitOne() {
        // The glyph here stands as the severity's default, so a new severity brings its own
        // default glyph.
        Classification defaulted = new Classification(Severity.INFO, Glyph.DOT, "label", true, false);
        // Asking for the same severity returns the very same object.
        assertSame(defaulted, defaulted.withSeverity(Severity.INFO));
        Classification lethal = defaulted.withSeverity(Severity.LETHAL);
        assertEquals(Glyph.BURST, lethal.glyph());
        assertEquals("label", lethal.labelKey());
        assertEquals(Glyph.FANG, lethal.withSeverity(Severity.DANGEROUS).glyph());

        // This glyph was set explicitly, so it survives a change of severity.
        Classification explicit = new Classification(Severity.INFO, Glyph.FLOW, null, true, true);
        assertEquals(Glyph.FLOW, explicit.withSeverity(Severity.LETHAL).glyph());
    }
}
