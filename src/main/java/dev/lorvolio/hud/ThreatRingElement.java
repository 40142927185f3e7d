package dev.lorvolio.hud;

import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.config.Palette;
import dev.lorvolio.rules.Severity;
import dev.lorvolio.sound.ListenerFrame;
import dev.lorvolio.sound.PingTracker;
import dev.lorvolio.sound.SoundPing;
import dev.lorvolio.ui.LorvoLioConfigScreen;
import dev.lorvolio.ui.SoundEventScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * The radial threat ring.
 *
 * <p>At rest it shows a muted scaffold: a few dotted range tracks and compass
 * ticks, the forward one heavier. When recent <em>positional</em> events are
 * present, highlighted arcs appear at the player's bearing to the sound source,
 * in the palette colour, on a track whose radius encodes distance.</p>
 */
public final class ThreatRingElement implements HudElement {

    // Three range tracks: the distance only decides which track an arc rides.
    private static final float NEAR_BLOCKS = 12f;
    /**
     * Boundaries are inclusive: 12.0 blocks rides track 0, 12.1 to 32.0 rides track 1, and
     * anything past 32 rides track 2.
     */
    private static final float MID_BLOCKS  = 32f;

    // Arc sweeps in radians. Nearer = wider; far = a tighter pin-prick.
    private static final float SWEEP_NEAR = 0.42f;
    /**
     * Each sweep is paired by track index with NEAR_BLOCKS and MID_BLOCKS, so a fourth track would
     * need a fourth sweep.
     */
    private static final float SWEEP_MID  = 0.30f;
    private static final float SWEEP_FAR  = 0.20f;

    /**
     * Track radius is ringRadius + track * 9. With ringRadius 40 the tracks sit at 40, 49 and 58.
     */
    private static final float TRACK_SPACING = 9f;
    /**
     * Only the first 24 placed arcs are drawn. Later pings in the snapshot are dropped for this
     * frame.
     */
    private static final int MAX_ARCS = 24;

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, DeltaTracker delta) {
        LorvoLioConfig config = LorvoLioConfig.get();
        if (!config.enabled || !config.ringEnabled) return;

        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return;

        Screen openScreen = client.gui.screen();
        // While one of LorvoLio's own screens is open, the ring stays visible even with
        // hideRingInMenus set.
        if (config.hideRingInMenus
                && openScreen != null
                && !(openScreen instanceof LorvoLioConfigScreen)
                && !(openScreen instanceof SoundEventScreen)) {
            return;
        }

        long now = System.currentTimeMillis();
        float lifetime = config.ringLingerSeconds * 1000f;

        // Recent positional events, filtered by the user's mute rules.
        List<SoundPing> pings = new ArrayList<>();
        for (SoundPing p : PingTracker.snapshot(now)) {
            if (!p.positional) continue;
            if (!config.allows(p.soundId, p.source, p.severity)) continue;
            // Written as a negated comparison so a NaN age is also skipped, along with pings at or
            // past their full lifetime.
            if (!(p.age(now, lifetime) < 1f)) continue;
            pings.add(p);
        }

        // Integer division, so on a 427-wide GUI the centre is (412 / 2) + 7 = 213.
        int cx = (gfx.guiWidth() - 15) / 2 + 7;   // crosshair centre (icon origin + 7)
        int cy = (gfx.guiHeight() - 15) / 2 + 7;
        int baseAlpha = config.ringAlpha();
        Palette palette = config.palette;

        // The scaffold is drawn before the empty check, so the resting ring shows even with no
        // pings.
        if (!config.markersOnly) drawScaffold(gfx, cx, cy, config, baseAlpha);
        if (pings.isEmpty()) return;

        ListenerFrame frame = ListenerFrame.resolve(client);

        // Place the arcs; they are drawn in reverse order, so the first one ends up on top.
        List<Placed> placed = new ArrayList<>(pings.size());
        for (SoundPing ping : pings) {
            double dist = frame.distanceTo(ping.worldX, ping.worldY, ping.worldZ);
            // Each track index picks the sweep below and adds TRACK_SPACING to the radius.
            int track = dist <= NEAR_BLOCKS ? 0 : dist <= MID_BLOCKS ? 1 : 2;
            float sweep = track == 0 ? SWEEP_NEAR : track == 1 ? SWEEP_MID : SWEEP_FAR;
            float bearing = frame.bearingTo(ping.worldX, ping.worldZ);
            float radius = config.ringRadius + track * TRACK_SPACING;
            int stroke = switch (ping.severity) {
                case LETHAL -> 4;
                case DANGEROUS -> 3;
                default -> 2;
            };
            // Quadratic fade-out: an arc holds full presence through most of its
            // life, then decays softly rather than blinking.
            float age = ping.age(now, lifetime);
            // Examples: age 0.5 gives fade 0.75, and age 0.9 gives 0.19. The alpha reaches 0 only
            // at age 1, which the filter above excludes.
            float fade = 1f - age * age;
            int colour = Draw.withAlpha(palette.colorFor(ping.soundId, ping.severity),
                    Math.round(baseAlpha * fade));
            placed.add(new Placed(ping, bearing, radius, sweep, stroke, colour));
        }

        int drawn = Math.min(placed.size(), MAX_ARCS);
        // Iterating backwards paints index 0 last, which keeps the first ping on top.
        for (int i = drawn - 1; i >= 0; i--) {
            Placed p = placed.get(i);
            // LETHAL events earn a faint outer halo behind the arc.
            if (p.ping.severity == Severity.LETHAL) {
                // The halo sits one pixel outside the stroke with a 25% wider sweep at 45% alpha.
                // It is drawn before its arc so the arc covers it.
                Draw.arcBare(gfx, cx, cy, p.radius + p.stroke + 1f, 1, p.bearing, p.sweep * 1.25f,
                        Draw.scaleAlpha(p.colour, 0.45f));
            }
            Draw.arc(gfx, cx, cy, p.radius, p.stroke, p.bearing, p.sweep, p.colour);
        }
    }

    private record Placed(SoundPing ping, float bearing, float radius, float sweep, int stroke, int colour) {}

    /**
     * The always-on instrument scaffold: three dotted range tracks and eight compass
     * ticks (the forward one heavier). Deliberately quiet — the highlighted arcs,
     * not this, are what should catch the eye.
     */
    private static void drawScaffold(GuiGraphicsExtractor gfx, int cx, int cy, LorvoLioConfig config, int baseAlpha) {
        // Floor of 0x40, but never above baseAlpha. Base 0xFF gives 87, while base 0x80 gives 44,
        // which is raised to 0x40.
        int trackAlpha = Math.min(baseAlpha, Math.max(0x40, Math.round(baseAlpha * 0.34f)));
        // Same clamp with a floor of 0x60. Base 0xFF gives 133.
        int tickAlpha = Math.min(baseAlpha, Math.max(0x60, Math.round(baseAlpha * 0.52f)));
        int trackColour = Draw.withAlpha(0xFFFFFFFF, trackAlpha);

        for (int i = 0; i < 3; i++) {
            float r = config.ringRadius + i * TRACK_SPACING;
            // The dot count grows with the radius: 20, 24 and 28.
            Draw.dottedCircle(gfx, cx, cy, r, 20 + i * 4, trackColour);
        }

        // The ticks sit on the outermost track's radius.
        float tickR = config.ringRadius + 2 * TRACK_SPACING;
        for (int i = 0; i < 8; i++) {
            // Steps of π/4. Index 0, at angle 0, is the forward direction.
            float a = (float) (i * 2 * Math.PI / 8);
            boolean forward = i == 0; // index 0 is ahead
            Draw.tick(gfx, cx, cy, tickR,
                    forward ? 7 : 3, forward ? 3 : 1,
                    a, Draw.withAlpha(0xFFFFFFFF, forward ? Math.min(baseAlpha, tickAlpha + 0x3C) : tickAlpha));
        }
    }
}
