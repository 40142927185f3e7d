package dev.lorvolio.hud;

import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.rules.Severity;
import dev.lorvolio.sound.PingTracker;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Full-screen edge-bloom pulse for urgent pings.
 *
 * <p>Reads the most urgent ping from {@link PingTracker#pulse()} and, if its severity reaches the
 * configured threshold, paints a severity-colored {@code fillGradient} band along the top and
 * bottom screen edges, opaque at the rim and transparent toward the middle, plus thinner solid
 * strips on the left and right. The pulse rises quickly over the first 15% of
 * {@link #PULSE_MS} and then decays. Nothing is drawn at minimum alpha.
 */
public final class EdgePulseElement implements HudElement {

    /**
     * The attack phase is 15% of 620 ms, about 93 ms, followed by a linear decay to zero.
     */
    private static final float PULSE_MS = PingTracker.PULSE_MS;
    private static final float ATTACK_FRACTION = 0.15f;
    /** Band thickness (px). */
    private static final int BAND = 26;

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, DeltaTracker delta) {
        LorvoLioConfig config = LorvoLioConfig.get();
        if (!config.enabled || !config.pulseEnabled) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return;

        PingTracker.PulseState pulse = PingTracker.pulse();
        Severity severity = pulse.severity();
        if (!severity.isRenderable() || severity.weight() < config.pulseThreshold.weight()) return;

        long elapsedMs = System.currentTimeMillis() - pulse.timeMs();
        // A pulse time in the future (negative elapsed) or one older than PULSE_MS draws nothing.
        if (elapsedMs < 0L || elapsedMs > PULSE_MS) return;

        float t = elapsedMs / PULSE_MS;
        // Example: t = 0.075 gives 0.5, squared to 0.25. The peak of 1 comes at t = 0.15, and t =
        // 0.575 gives 0.5 again, squared to 0.25.
        float envelope = t < ATTACK_FRACTION
                ? t / ATTACK_FRACTION
                : 1f - (t - ATTACK_FRACTION) / (1f - ATTACK_FRACTION);
        envelope = Math.clamp(envelope, 0f, 1f);
        // Squared for a softer falloff toward invisibility.
        envelope *= envelope;

        int alpha = Math.round(config.pulseAlpha() * envelope);
        // At alpha 1 or below the bloom would be invisible, so the fills are skipped.
        if (alpha <= 1) return;

        int color = config.palette.colorFor(severity);
        int edge = Draw.withAlpha(color, alpha);
        // Same RGB at zero alpha, so the gradient fades out in the severity hue instead of
        // darkening toward black.
        int clear = color & 0x00FFFFFF;
        int width = gfx.guiWidth();
        int height = gfx.guiHeight();

        gfx.fillGradient(0, 0, width, BAND, edge, clear);                  // top
        // The end colors are swapped relative to the top band so the opaque side sits on the
        // screen rim.
        gfx.fillGradient(0, height - BAND, width, height, clear, edge);    // bottom
        // The side strips are 8 px wide at 55% alpha and run only between the two bands, so they
        // never overlap the gradients.
        gfx.fill(0, BAND, Math.max(1, BAND / 3), height - BAND,
                Draw.scaleAlpha(edge, 0.55f));                             // left
        gfx.fill(width - Math.max(1, BAND / 3), BAND, width, height - BAND,
                Draw.scaleAlpha(edge, 0.55f));                             // right
    }
}
