/*
 * Builds resource packs in a temporary folder, each holding JSON rule files under
 * assets/demo/lorvolio/rules, and adds them through the host's pack command, which reloads
 * resources. After each reload the tests read RuleLoader.active() for its rule count and for how
 * it classifies a few hostile sounds. Packs added in one test stay for the rest of it, so later
 * assertions see the earlier packs too.
 */
package dev.lorvolio.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lorvolio.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the ruleset that the packs' rule files make at each reload. */
class RuleLoadingTest {

    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        // Host.reset drops every pack whose id starts with file/, so each test starts from the
        // shipped rules alone.
        Host.reset();
    }

    /**
     * Always classifies as HOSTILE, so a sound no rule matches takes the hostile fallback, if the
     * set has one.
     */
    private static Severity severityOf(String id) {
        return RuleLoader.active().classify(Identifier.parse(id), SoundSource.HOSTILE).severity();
    }

    /** Adds a resource pack holding {@code assets/demo/lorvolio/rules/<name>} for each name, content pair. */
    private void pack(String pack, String... files) throws IOException {
        // File arguments come in name, content pairs; an odd count runs past the array end at
        // files[i + 1].
        Path rules = Files.createDirectories(dir.resolve(pack).resolve("assets/demo/lorvolio/rules"));
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(rules.resolve(files[i]), files[i + 1]);
        }
        Host.run("pack " + dir.resolve(pack));
    }

    @Test
    void laterPacksMergeIntoTheShippedSetOrReplaceIt() throws IOException {
        // The shipped set holds 32 rules and rates the creeper's hiss LETHAL.
        assertEquals(32, RuleLoader.active().ruleCount());
        assertEquals(Severity.LETHAL, severityOf("minecraft:entity.creeper.primed"));

        pack("merge", "extra.json", """
                {"rules": [{"match": "entity.creeper.primed", "severity": "info"},
                           {"match": "entity.bee.loop", "severity": "dangerous"}]}""");
        // Only one rule is added although two are given: the restated creeper pattern takes the
        // place of the shipped rule, and the bee rule is new.
        assertEquals(33, RuleLoader.active().ruleCount());
        assertEquals(Severity.INFO, severityOf("minecraft:entity.creeper.primed"));
        assertEquals(Severity.DANGEROUS, severityOf("minecraft:entity.bee.loop"));
        // A sound the merge pack does not mention keeps its shipped rating.
        assertEquals(Severity.DANGEROUS, severityOf("minecraft:entity.zombie.ambient"));

        pack("replace", "all.json", """
                {"replace": true, "rules": [{"match": "entity.bee.loop", "severity": "lethal"}]}""");
        // A replacing file throws out everything loaded before it, leaving only its own single
        // rule.
        assertEquals(1, RuleLoader.active().ruleCount());
        assertEquals(Severity.LETHAL, severityOf("minecraft:entity.bee.loop"));
        // The shipped rules and fallbacks are gone with it.
        assertEquals(Severity.IGNORED, severityOf("minecraft:entity.zombie.ambient"));
    }

    @Test
    void brokenFilesAreSkippedAndAnEmptyReloadKeepsThePreviousSet() throws IOException {
        pack("mixed",
                "a_broken.json", "{ \"rules\": [",
                "b_not_array.json", "{\"replace\": true, \"rules\": {}}",
                "c_good.json", "{\"rules\": [{\"match\": \"entity.bee.loop\", \"severity\": \"lethal\"}]}");
        // Neither broken file took effect: the bad one's replace flag did not wipe the shipped set.
        assertEquals(33, RuleLoader.active().ruleCount());
        // The broken JSON and the file whose rules are an object, not an array, are skipped whole;
        // only the good file's bee rule joins the 32 shipped rules.
        assertEquals(Severity.LETHAL, severityOf("minecraft:entity.bee.loop"));

        pack("empty", "wipe.json", "{\"replace\": true}");
        // A replacing file with no rules would leave an empty set, so the reload keeps the 33
        // rules it had.
        assertEquals(33, RuleLoader.active().ruleCount());
        assertEquals(Severity.LETHAL, severityOf("minecraft:entity.creeper.primed"));
    }
}
