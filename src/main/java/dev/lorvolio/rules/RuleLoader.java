package dev.lorvolio.rules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvolio.LorvoLio;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;

/**
 * Loads the sound-classification ruleset as a data-driven resource reload.
 *
 * <p>Every {@code <namespace>:lorvolio/rules/*.json} resource across all loaded
 * packs is parsed, in pack order. That order is what makes overrides work: rule
 * files can be dropped in a resource pack to extend or override the bundled
 * ruleset — <em>without editing the jar</em>.</p>
 *
 * <p>By default each file <strong>merges</strong> into the ruleset, so a partial
 * file overrides just the rules it names. If a file sets {@code "replace": true},
 * everything loaded before it is discarded first — used for a full replacement.
 * Files are staged onto a scratch builder first, so a malformed file never
 * partially merges or applies its replace flag to the accumulated ruleset.</p>
 *
 * <p>A reload whose combined set came out empty keeps the previous ruleset rather
 * than going blank.</p>
 */
public final class RuleLoader implements ResourceManagerReloadListener {

    /** ID the loader registers under (also its resource-reload identifier). */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("lorvolio", "sound_rules");

    /** Directory, relative to {@code assets/<namespace>/}, holding rule files. */
    private static final String DIRECTORY = "lorvolio/rules";

    /**
     * volatile so a reload's new reference is seen whole by render threads. Readers never see a
     * half-built builder.
     */
    private static volatile RuleSet active = RuleSet.EMPTY;

    /** The current ruleset. Never {@code null}. Safe to call from any thread. */
    public static RuleSet active() {
        return active;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        RuleSet.Builder builder = new RuleSet.Builder();
        int files = 0;
        List<String> problems = new ArrayList<>();

        // Stacks hold every pack's copy of each file, not just the top one, which is what lets
        // packs merge instead of shadow.
        Map<Identifier, List<Resource>> stacks =
                resourceManager.listResourceStacks(DIRECTORY, id -> id.getPath().endsWith(".json"));

        // Gather every rule resource with its pack's order, then load in that order
        // (ties broken by file id) so higher-priority packs load last and win.
        Map<String, Integer> packOrder = new HashMap<>();
        int index = 0;
        // The index follows listPacks order, so a pack listed later loads later and its rules win.
        for (PackResources pack : resourceManager.listPacks().toList()) {
            packOrder.put(pack.packId(), index++);
        }
        List<PendingRule> pending = new ArrayList<>();
        for (var entry : stacks.entrySet()) {
            for (Resource resource : entry.getValue()) {
                // Resources from a pack not in listPacks get MAX_VALUE and load after every listed
                // pack.
                int order = packOrder.getOrDefault(resource.sourcePackId(), Integer.MAX_VALUE);
                pending.add(new PendingRule(entry.getKey(), resource, order));
            }
        }
        // The file-id tie-break keeps the load order deterministic within a single pack.
        pending.sort(Comparator.comparingInt(PendingRule::order)
                .thenComparing(p -> p.fileId().toString()));

        for (PendingRule item : pending) {
            Identifier fileId = item.fileId();
            Resource resource = item.resource();
            // Any exception, including the IllegalArgumentException from readFileInto, skips the
            // whole file and is recorded as a problem.
            try (BufferedReader reader = resource.openAsReader()) {
                JsonElement root = JsonParser.parseReader(reader);
                // A file whose root is not an object, such as a top-level array, is not counted in
                // files.
                if (!root.isJsonObject()) {
                    problems.add(fileId + " (from " + resource.sourcePackId() + "): root is not an object");
                    continue;
                }
                readFile(root.getAsJsonObject(), builder, fileId, resource.sourcePackId(), problems);
                files++;
            } catch (Exception e) {
                problems.add(fileId + " (from " + resource.sourcePackId() + "): " + e.getMessage());
            }
        }

        RuleSet built = builder.build();
        // Guard against a bad reload, which would otherwise wedge the ruleset into a
        // state that classifies nothing. Once a ruleset is active, only a non-empty
        // set may replace it.
        if (built.ruleCount() <= 0 && active != RuleSet.EMPTY) {
            // ruleCount covers exact and pattern rules only, so a reload carrying just category
            // fallbacks is treated as empty here and discarded. The very first load, while active
            // is still EMPTY, always takes the else branch.
            LorvoLio.LOGGER.error(
                    "LorvoLio reload produced an empty ruleset from {} file(s); keeping the "
                            + "previous {} rules. See the problems logged below.",
                    files, active.ruleCount());
        } else {
            active = built;
            LorvoLio.LOGGER.info("Loaded {} sound classification rules from {} file(s).",
                    built.ruleCount(), files);
        }

        // Surface broken packaging in the log and point at the expected location.
        if (files == 0) {
            // This also fires when rule files exist but none of them parsed.
            LorvoLio.LOGGER.error(
                    "LorvoLio found no rule files under assets/<namespace>/{}/. Nothing will be "
                            + "classified and the HUD will stay blank. The shipped ruleset must be "
                            + "packaged at assets/{}/{}/default.json.",
                    DIRECTORY, "lorvolio", DIRECTORY);
        }

        // Problems are logged after the summary, and even when the previous ruleset was kept.
        for (String problem : problems) {
            LorvoLio.LOGGER.warn("LorvoLio rule problem: {}", problem);
        }
    }

    /**
     * Parse one rule-file root into {@code builder} transactionally: rules are
     * read into a scratch builder first and committed only when the whole file is
     * readable, so a malformed file contributes <em>nothing</em> (in particular its
     * {@code replace} flag cannot wipe the rules already loaded). Recoverable
     * per-entry problems are collected into {@code problems} rather than thrown.
     */
    static void readFile(JsonObject root, RuleSet.Builder builder, Identifier fileId, String packId,
                         List<String> problems) {
        // The copy shares the immutable SoundRule records. Only the containers are duplicated.
        RuleSet.Builder staged = builder.copy();
        List<String> stagedProblems = new ArrayList<>();
        readFileInto(root, staged, fileId, packId, stagedProblems);
        // Only reached when readFileInto didn't throw: commit atomically.
        builder.replaceWith(staged);
        // Problems are only added once the file commits. A file that throws reports only its
        // exception message.
        problems.addAll(stagedProblems);
    }

    private static void readFileInto(JsonObject root, RuleSet.Builder builder, Identifier fileId, String packId,
                                     List<String> problems) {
        // Only a JSON boolean true clears. The string "true" or the number 1 leaves prior rules in
        // place.
        if (root.has("replace")
                && root.get("replace").isJsonPrimitive()
                && root.get("replace").getAsJsonPrimitive().isBoolean()
                && root.get("replace").getAsBoolean()) {
            // This clears the staged copy, so the wipe lands only if the rest of the file parses.
            builder.clear();
        }

        // A category_fallback that is not an object is skipped without a problem entry.
        if (root.has("category_fallback") && root.get("category_fallback").isJsonObject()) {
            JsonObject fallbacks = root.getAsJsonObject("category_fallback");
            for (String key : fallbacks.keySet()) {
                SoundSource source = parseSource(key);
                if (source == null) {
                    problems.add(fileId + " (from " + packId + "): unknown sound source '" + key + "'");
                    continue;
                }
                JsonElement value = fallbacks.get(key);
                if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    problems.add(fileId + " (from " + packId + "): fallback '" + key + "' is not a string");
                    continue;
                }
                // "ignored" is accepted here. RuleSet treats an IGNORED fallback the same as
                // having none.
                Severity severity = Severity.byId(value.getAsString(), null);
                if (severity == null) {
                    problems.add(fileId + " (from " + packId + "): fallback '" + key
                            + "' has unknown severity '" + value.getAsString() + "'");
                    continue;
                }
                builder.fallback(source, severity);
            }
        }

        // A file without "rules" still counts as loaded and can contribute its replace flag and
        // fallbacks.
        if (!root.has("rules")) return;
        // Throwing discards the staged builder, including any replace or fallbacks already applied
        // from this file.
        if (!root.get("rules").isJsonArray()) {
            throw new IllegalArgumentException("'rules' is not an array");
        }

        JsonArray rules = root.getAsJsonArray("rules");
        for (JsonElement rawRule : rules) {
            if (!rawRule.isJsonObject()) {
                problems.add(fileId + " (from " + packId + "): rule entry is not an object");
                continue;
            }
            JsonObject rule = rawRule.getAsJsonObject();

            // Key precedence is match, then sound, then id, then prefix. A non-string value is
            // passed over in favour of the next key.
            String pattern = firstString(rule, "match", "sound", "id", "prefix");
            if (pattern == null || pattern.isBlank()) {
                problems.add(fileId + " (from " + packId + "): rule entry has no 'match'");
                continue;
            }
            // A bare "prefix" entry opts into the prefix matcher even without a '*'.
            if (!rule.has("match") && !rule.has("sound") && !rule.has("id") && rule.has("prefix")
                    && !pattern.endsWith("*")) {
                // This applies only when none of match, sound or id is present at all. {"prefix":
                // "entity.creeper."} becomes "entity.creeper.*", a PREFIX rule.
                pattern = pattern + "*";
            }
            Severity severity;
            if (rule.has("severity")) {
                String rawSeverity = primitiveString(rule.get("severity"));
                severity = Severity.byId(rawSeverity, null);
                if (severity == null) {
                    problems.add(fileId + " (from " + packId + "): rule '" + pattern
                            + "' has invalid severity '" + rawSeverity + "'");
                    // An unknown severity drops the rule entirely, rather than defaulting it as a
                    // missing severity would.
                    continue;
                }
            } else {
                // Omitting severity yields INFO.
                severity = Severity.INFO;
            }
            Glyph glyph;
            boolean glyphExplicit = false;
            if (rule.has("glyph")) {
                String rawGlyph = primitiveString(rule.get("glyph"));
                glyph = Glyph.byId(rawGlyph, null);
                if (glyph == null) {
                    problems.add(fileId + " (from " + packId + "): rule '" + pattern
                            + "' has invalid glyph '" + rawGlyph + "' — using default");
                    // glyphExplicit stays false, so this defaulted glyph follows later severity
                    // overrides.
                    glyph = Glyph.defaultFor(severity);
                } else {
                    glyphExplicit = true;
                }
            } else {
                glyph = Glyph.defaultFor(severity);
            }
            // A non-string label is reported, but the rule is still added with a null label.
            String label = rule.has("label") ? primitiveString(rule.get("label")) : null;
            if (rule.has("label") && label == null) {
                problems.add(fileId + " (from " + packId + "): rule '" + pattern + "' has a non-string label");
            }

            builder.add(SoundRule.of(pattern, severity, glyph, label, glyphExplicit));
        }
    }

    private static String primitiveString(JsonElement element) {
        return element != null
                && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString() ? element.getAsString() : null;
    }

    private static String firstString(JsonObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key)
                    && object.get(key).isJsonPrimitive()
                    && object.get(key).getAsJsonPrimitive().isString()) {
                return object.get(key).getAsString();
            }
        }
        return null;
    }

    private static SoundSource parseSource(String raw) {
        String needle = raw.trim().toLowerCase(Locale.ROOT);
        for (SoundSource source : SoundSource.values()) {
            // Accepts either the source's getName() or its enum constant name, both compared
            // lowercased.
            if (source.getName().equals(needle) || source.name().toLowerCase(Locale.ROOT).equals(needle)) {
                return source;
            }
        }
        return null;
    }
}
