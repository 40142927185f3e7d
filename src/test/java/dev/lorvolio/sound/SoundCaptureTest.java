/*
 * Plays sounds through the host's sound command, giving an id, a source and a position, with
 * optional extra arguments. It reads back what the capture turned them into from the tracker's
 * snapshot through Host.pings and from SeenEvents. The player joins at 0 64 0 facing +Z before
 * each test, and the tests cover rule lookup, filtering, grouping and looping sounds.
 */
package dev.lorvolio.sound;

import static dev.lorvolio.Host.pings;
import static dev.lorvolio.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvolio.Host;
import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.rules.Glyph;
import dev.lorvolio.rules.Severity;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J2 and J3: what the capture makes of the sounds that the game plays. */
class SoundCaptureTest {

    private static final String CREEPER = "minecraft:entity.creeper.primed";

    @BeforeEach
    void reset() {
        Host.reset();
        run("join 0 64 0 0");
    }

    @Test
    void aHostileSoundBecomesAPingWithItsRule() {
        // A hiss 5 blocks to the player's right.
        run("sound " + CREEPER + " hostile -5 64 0");
        List<SoundPing> pings = pings();
        assertEquals(1, pings.size());
        SoundPing ping = pings.get(0);
        assertEquals(Severity.LETHAL, ping.severity);
        assertEquals(Glyph.BURST, ping.glyph);
        assertEquals("Creeper hissing", ping.label.getString());
        assertTrue(ping.positional);
        // The distance is taken from the eye, 1.62 above the feet, so the hiss 5 blocks away at
        // foot height is hypot(5, 1.62), about 5.26.
        assertEquals(Math.hypot(5, 1.62), ping.emitDistance, 1e-6);
        // The sound is also recorded once among the seen events.
        assertEquals(1, SeenEvents.size());
    }

    @Test
    void silentFarDisabledAndMutedSoundsGiveNoPing() {
        LorvoLioConfig config = LorvoLioConfig.get();
        // Each case sets up one reason for no ping: a silent sound, one 17 blocks off, and a UI
        // click.
        run("sound minecraft:entity.zombie.ambient hostile 0 64 3 0",
                "sound minecraft:entity.zombie.ambient hostile 0 64 17",
                "sound minecraft:ui.button.click ui 0 64 1");
        // Muting works through the player's override, which allows refuses whatever the sound's
        // own severity.
        config.setOverride("minecraft:entity.spider.ambient", Severity.IGNORED);
        run("sound minecraft:entity.spider.ambient hostile 0 64 2");
        config.enabled = false;
        // With the mod disabled, even a LETHAL hiss makes no ping.
        run("sound " + CREEPER + " hostile 1 64 0");
        assertTrue(pings().isEmpty());
        // The muted sound is still listed for the per-sound screen.
        assertTrue(SeenEvents.recent().stream().anyMatch(entry -> entry.soundId().equals("minecraft:entity.spider.ambient")));

        // Silent-start sounds and sounds with no position are heard all the same.
        config.enabled = true;
        // The same zombie arguments plus silentstart are heard this time, and so is a global
        // wither sound 200 blocks off.
        run("sound minecraft:entity.zombie.ambient hostile 0 64 3 0 silentstart",
                "sound minecraft:entity.wither.spawn hostile 0 64 200 1 global");
        assertEquals(2, pings().size());
        // The first ping in urgency order is the global one, which carries no position.
        assertFalse(pings().get(0).positional);
    }

    @Test
    void groupingFoldsRepeatsFromOneCellIntoOneCountedPing() {
        // The first two hisses are one block apart and fold into one ping counted 2; the hiss at x
        // 5, on the other side, stays separate.
        run("sound " + CREEPER + " hostile -5 64 0", "sound " + CREEPER + " hostile -6 64 1",
                "sound " + CREEPER + " hostile 5 64 0");
        assertEquals(List.of(2, 1), pings().stream().map(ping -> ping.count).sorted().toList().reversed());

        LorvoLioConfig.get().panelGroupDuplicates = false;
        // With grouping off, two hisses from the same spot stay separate pings counted 1 each.
        run("sound " + CREEPER + " hostile -5 64 0", "sound " + CREEPER + " hostile -5 64 0");
        assertEquals(List.of(1, 1), pings().stream().map(ping -> ping.count).toList());
    }

    @Test
    void aLoopingSoundIsAnnouncedWhileItPlaysAndGoesOnceStopped() {
        LorvoLioConfig config = LorvoLioConfig.get();
        // A short linger of 0.5 s, so that a waiting ping would expire unless it were announced
        // again.
        config.ringLingerSeconds = 0.5F;
        config.panelLingerSeconds = 0.5F;
        // The tick runs the end-of-tick hook, which announces the sounds still playing.
        run("sound minecraft:entity.zombie.ambient hostile 3 64 3 1 loop", "tick");
        for (int i = 0; i < 3; i++) {
            run("wait 260", "tick");
            // Older than its linger time, but announced again from the live emitter.
            assertEquals(1, pings().size());
            assertTrue(pings().get(0).sustained);
            // Each announcement refreshes the one ping and does not raise its count.
            assertEquals(1, pings().get(0).count);
        }
        // After the stop, the two waits add up to 520, past the 0.5 s linger, and no hook renews
        // the ping, so it expires.
        run("stop minecraft:entity.zombie.ambient", "wait 260", "tick", "wait 260", "tick");
        assertTrue(pings().isEmpty());
    }
}
