/*
 * Drives PingTracker straight with hand-made pings at chosen millisecond times, and ListenerFrame
 * through joins at set yaw and pitch. Together these cover how long a ping lasts, the order
 * snapshot returns, how pulses merge, and the bearings and elevations the HUD places markers by.
 */
package dev.lorvolio.sound;

import static dev.lorvolio.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.lorvolio.Host;
import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.rules.Glyph;
import dev.lorvolio.rules.Severity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tracker's expiry and pulse merging, and the listener's bearings. */
class PingTrackerTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Every test ping is positional, hostile and at 0 64 0 with the DOT glyph; only the id,
     * severity and time vary.
     */
    private static SoundPing ping(String id, Severity severity, long nowMs) {
        return new SoundPing(id, Component.literal(id), severity, Glyph.DOT, SoundSource.HOSTILE, true,
                0, 64, 0, 16F, 1.0, nowMs);
    }

    @Test
    void pingsExpireAfterTheLongerLingerAndSortByUrgencyThenRecency() {
        LorvoLioConfig config = LorvoLioConfig.get();
        config.ringLingerSeconds = 1;
        config.panelLingerSeconds = 2;
        // The longer of the two lingers, two seconds, decides expiry.
        PingTracker.offer(ping("a", Severity.INFO, 10_000));
        PingTracker.offer(ping("b", Severity.LETHAL, 10_500));
        PingTracker.offer(ping("c", Severity.INFO, 11_000));
        // At 11000 all three are live: LETHAL b first, then of the two INFO pings the newer c
        // before a.
        assertEquals("b c a", ids(PingTracker.snapshot(11_000)));
        // At 12000, a is exactly 2000 ms old and is gone, so a ping expires once its age reaches
        // the linger; b at 1500 and c at 1000 stay.
        assertEquals("b c", ids(PingTracker.snapshot(12_000)));
        // At 13000, b is 2500 ms old and c is 2000, so both are gone.
        assertEquals("", ids(PingTracker.snapshot(13_000)));
    }

    private static String ids(java.util.List<SoundPing> pings) {
        return String.join(" ", pings.stream().map(ping -> ping.soundId).toList());
    }

    @Test
    void aPulseInsideTheLastOneKeepsTheHigherSeverityAndNeverStartsEarlier() {
        PingTracker.notePulse(Severity.LETHAL, 1_000);
        // The DANGEROUS note falls inside the LETHAL pulse's span from 1000, so the pulse keeps
        // LETHAL, and its start moves to 1307, not back to 1000.
        PingTracker.notePulse(Severity.DANGEROUS, 1_400);
        assertEquals(new PingTracker.PulseState(1_307, Severity.LETHAL), PingTracker.pulse());
        // A later note inside the span, even with a start after 1307, leaves the state unchanged.
        PingTracker.notePulse(Severity.DANGEROUS, 1_320);
        assertEquals(new PingTracker.PulseState(1_307, Severity.LETHAL), PingTracker.pulse());
        // Past the pulse's span a new one starts afresh.
        PingTracker.notePulse(Severity.DANGEROUS, 1_307 + PingTracker.PULSE_MS);
        // The new pulse starts at its own time, 1927, with its own severity.
        assertEquals(new PingTracker.PulseState(1_927, Severity.DANGEROUS), PingTracker.pulse());
    }

    @Test
    void bearingsTurnClockwiseFromAheadAndALevelLessViewFallsBackToYaw() {
        // The join arguments are x, y, z and yaw, and an optional pitch.
        run("join 0 64 0 90");
        ListenerFrame frame = ListenerFrame.resolve(Minecraft.getInstance());
        // Yaw 90 faces -X, so +Z is on the left and -X ahead.
        assertEquals(0, frame.bearingTo(-5, 0), 1e-6);
        // Negative bearings lie to the left, so the bearing turns clockwise from ahead.
        assertEquals(-Math.PI / 2, frame.bearingTo(0, 5), 1e-6);
        // Straight behind is at plus or minus pi, hence the absolute value.
        assertEquals(Math.PI, Math.abs(frame.bearingTo(5, 0)), 1e-6);
        // Height 66 against the join height of 64 gives an elevation of 2.0.
        assertEquals(2.0, frame.elevationOf(66), 1e-6);

        // Pitch 90 looks straight down, leaving the view no level direction, so the bearing falls
        // back to the yaw: -Z is on the right, at +pi/2.
        run("join 0 64 0 90 90");
        ListenerFrame down = ListenerFrame.resolve(Minecraft.getInstance());
        assertEquals(Math.PI / 2, down.bearingTo(0, -5), 1e-6);
        assertEquals(1.62, down.eyeOffset(), 1e-6);
    }
}
