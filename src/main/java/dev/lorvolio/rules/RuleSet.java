package dev.lorvolio.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * An immutable, query-ready ruleset produced by {@link RuleLoader}.
 *
 * <p>Classification is called on the per-ping hot path, so this structure answers
 * it with a map lookup for exact matches and a specificity-ordered scan for
 * patterns, and memoizes every per-{@code (soundId, source)} result — including
 * the "matches nothing" outcome.</p>
 */
public final class RuleSet {

    /** The empty ruleset, used before any resources have loaded. */
    public static final RuleSet EMPTY = new RuleSet(Map.of(), List.of(), new EnumMap<>(SoundSource.class));

    private final Map<String, SoundRule> exact;
    private final List<SoundRule> patterns; // sorted by specificity DESC
    private final Map<SoundSource, Severity> categoryFallback;
    /**
     * The cache lives and dies with this instance. A reload builds a new RuleSet, so old results
     * never leak across.
     */
    private final Map<CacheKey, Classification> cache = new ConcurrentHashMap<>();

    RuleSet(Map<String, SoundRule> exact, List<SoundRule> patterns, Map<SoundSource, Severity> categoryFallback) {
        // Map.copyOf and List.copyOf reject null keys and elements.
        this.exact = Map.copyOf(exact);
        List<SoundRule> sorted = new ArrayList<>(patterns);
        // List.sort is stable, so rules of equal specificity keep the order build() passed in.
        sorted.sort(Comparator.comparingInt(SoundRule::specificity).reversed());
        this.patterns = List.copyOf(sorted);
        this.categoryFallback = new EnumMap<>(categoryFallback);
    }

    /** Total number of loaded rules (exact + pattern). */
    public int ruleCount() {
        return exact.size() + patterns.size();
    }

    /**
     * Classify a sound by its registry id and source category: the matching
     * exact rule, else the most specific matching pattern, else the category
     * fallback, else {@link Classification#IGNORED}.
     */
    public Classification classify(Identifier soundId, SoundSource source) {
        String key = soundId.toString();
        CacheKey cacheKey = new CacheKey(key, source);
        // Get-then-put is not atomic, so two threads may both compute a key. compute reads only
        // immutable fields, so both results are equal.
        Classification cached = cache.get(cacheKey);
        if (cached != null) return cached;
        Classification computed = compute(key, source);
        cache.put(cacheKey, computed);
        return computed;
    }

    private Classification compute(String id, SoundSource source) {
        // Any exact rule beats every pattern, whatever its specificity.
        SoundRule hit = exact.get(id);
        if (hit == null) {
            for (SoundRule rule : patterns) {
                // The list is sorted most-specific first, so the first match wins.
                if (rule.matches(id)) {
                    hit = rule;
                    break;
                }
            }
        }
        if (hit != null) {
            // matched is true even when the rule's own severity is IGNORED.
            return new Classification(hit.severity(), hit.glyph(), hit.labelKey(), true, hit.glyphExplicit());
        }
        Severity fallback = categoryFallback.get(source);
        if (fallback != null && fallback != Severity.IGNORED) {
            // A fallback result never carries a label, and its glyph is never explicit.
            return new Classification(fallback, Glyph.defaultFor(fallback), null, false, false);
        }
        return Classification.IGNORED;
    }

    private record CacheKey(String id, SoundSource source) {}

    /**
     * Mutable accumulator used while building a {@link RuleSet} across resource
     * files. Later files override earlier ones: an exact rule replaces the same
     * exact key, and a duplicate pattern replaces its earlier twin, so a pack can
     * fix a single rule without restating the whole file.
     */
    public static final class Builder {
        private final Map<String, SoundRule> exact = new HashMap<>();
        private final List<SoundRule> patterns = new ArrayList<>();
        private final Map<SoundSource, Severity> categoryFallback = new EnumMap<>(SoundSource.class);

        /** @return an independent copy of this builder, for transactional file reads */
        public Builder copy() {
            Builder copy = new Builder();
            copy.exact.putAll(exact);
            copy.patterns.addAll(patterns);
            copy.categoryFallback.putAll(categoryFallback);
            return copy;
        }

        /** Replace this builder's contents with {@code other}'s (used to commit a staged file). */
        public void replaceWith(Builder other) {
            // Clearing first means the result holds exactly other's contents, nothing merged.
            clear();
            exact.putAll(other.exact);
            patterns.addAll(other.patterns);
            categoryFallback.putAll(other.categoryFallback);
        }

        /** Drop every rule and fallback accumulated so far (a file's {@code replace} root). */
        public void clear() {
            exact.clear();
            patterns.clear();
            categoryFallback.clear();
        }

        /** Add a rule, replacing an earlier rule of the same kind + pattern. */
        public void add(SoundRule rule) {
            if (rule.kind() == SoundRule.Kind.EXACT) {
                exact.put(rule.pattern(), rule);
            } else {
                // Remove-then-append moves an overridden pattern to the end, so it counts as
                // latest-loaded for tie-breaking.
                patterns.removeIf(existing -> existing.kind() == rule.kind()
                        && existing.pattern().equals(rule.pattern()));
                patterns.add(rule);
            }
        }

        /** Set the category fallback for a sound source. */
        public void fallback(SoundSource source, Severity severity) {
            categoryFallback.put(source, severity);
        }

        /** Freeze the ruleset for query. Among equal-specificity patterns, later-loaded ones win. */
        public RuleSet build() {
            List<SoundRule> ordered = new ArrayList<>(patterns);
            // Stable sort by specificity DESC: reversing first makes later-loaded
            // equal-specificity rules win.
            Collections.reverse(ordered);
            // Example: patterns A then B, both specificity 10. Reversed this gives B, A, the
            // stable sort keeps that order, and B is checked first.
            return new RuleSet(exact, ordered, categoryFallback);
        }
    }
}
