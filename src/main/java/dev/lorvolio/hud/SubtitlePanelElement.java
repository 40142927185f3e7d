package dev.lorvolio.hud;

import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.config.Palette;
import dev.lorvolio.sound.ListenerFrame;
import dev.lorvolio.sound.PingTracker;
import dev.lorvolio.sound.SoundPing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The subtitle panel: one row per recent sound ping, stacked upward from an anchor near the
 * bottom-right of the screen.
 *
 * <p>Each row: a black ink plate at fading alpha, a severity spine column, the category glyph,
 * the label, and optionally the distance as text and a {@link Draw#pointer} arrowhead toward
 * located pings.
 */
public final class SubtitlePanelElement implements HudElement {

    /** Panel geometry in GUI pixels, before the panel scale is applied. */
    private static final int RIGHT_MARGIN = 6;
    private static final int BOTTOM_MARGIN = 40;
    private static final int ROW_HEIGHT = 12;
    private static final int PADDING = 3;
    private static final int GLYPH_COLUMN = 11;
    private static final int POINTER_COLUMN = 12;

    /** Translated distance text cached per block count, for 0..DISTANCE_CACHE_MAX blocks. */
    private static final String DISTANCE_KEY = "lorvolio.panel.distance";
    private static final int DISTANCE_CACHE_MAX = 256;
    /**
     * Length is DISTANCE_CACHE_MAX + 1, so indices 0..256 inclusive are all cached.
     */
    private static final String[] DISTANCE_TEXT = new String[DISTANCE_CACHE_MAX + 1];

    /** Clears {@link #DISTANCE_TEXT} when the translation in effect changes.
     *  Called before the cached lookups below. */
    private static void refreshDistanceCache() {
        // Slot 0 doubles as the language probe. On the first call it is still null, so the cache
        // is cleared and seeded.
        String probe = Component.translatable(DISTANCE_KEY, 0).getString();
        if (!probe.equals(DISTANCE_TEXT[0])) {
            Arrays.fill(DISTANCE_TEXT, null);
            DISTANCE_TEXT[0] = probe;
        }
    }

    private static String distanceText(long blocks) {
        // Negative or larger distances bypass the cache and are formatted on every call.
        if (blocks < 0 || blocks > DISTANCE_CACHE_MAX) {
            return Component.translatable(DISTANCE_KEY, blocks).getString();
        }
        String cached = DISTANCE_TEXT[(int) blocks];
        if (cached == null) {
            cached = Component.translatable(DISTANCE_KEY, blocks).getString();
            DISTANCE_TEXT[(int) blocks] = cached;
        }
        return cached;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, DeltaTracker delta) {
        LorvoLioConfig config = LorvoLioConfig.get();
        if (!config.enabled || !config.panelEnabled) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return;

        final long now = System.currentTimeMillis();
        final float lingerMs = config.panelLingerSeconds * 1_000f;
        // Keep unexpired pings that the config allows, up to the row limit.
        final List<SoundPing> rows = new ArrayList<>();
        for (SoundPing ping : PingTracker.snapshot(now)) {
            // An age below 1 means the ping is still within its linger time.
            if (ping.age(now, lingerMs) < 1f
                    && config.allows(ping.soundId, ping.source, ping.severity)) {
                rows.add(ping);
                // The size check runs after adding, so a panelMaxRows of 0 or less still shows one
                // row.
                if (rows.size() >= config.panelMaxRows) break;
            }
        }
        if (rows.isEmpty()) return;

        final Font font = client.font;
        final ListenerFrame frame = ListenerFrame.resolve(client);
        final Palette palette = config.palette;
        // Probe the translation once per frame, not per row, so a language change flushes the cache.
        if (config.panelShowDistance) refreshDistanceCache();

        final float s = config.panelScale;
        final float fs = config.panelFontScale;
        // Floors keep the panel usable at small scales. For example, scale 0.5 gives round(6) = 6
        // for the row height, raised to 8.
        final int rowHeight = Math.max(8, Math.round(ROW_HEIGHT * s));
        final int padding = Math.max(2, Math.round(PADDING * s));
        final int glyphColumn = Math.max(6, Math.round(GLYPH_COLUMN * s));
        final int pointerColumn = Math.max(6, Math.round(POINTER_COLUMN * s));
        final int rightMargin = Math.max(2, Math.round(RIGHT_MARGIN * s));
        final int bottomMargin = Math.max(20, Math.round(BOTTOM_MARGIN * s));
        final int panelRight = gfx.guiWidth() - rightMargin;
        final int bottomY = gfx.guiHeight() - bottomMargin;

        for (int i = 0; i < rows.size(); i++) {
            SoundPing ping = rows.get(i);
            float age = ping.age(now, lingerMs);
            // Full opacity holds until 66% of the linger time, then fades linearly to 0 at age 1.
            // Age 0.83 gives a fade of 0.5.
            float fade = age < 0.66f ? 1f : 1f - (age - 0.66f) / 0.34f; // hold, then fade out

            // Truncate before drawing so the distance readout and pointer column keep their
            // place in the right-anchored row no matter how long the label is.
            String label = ping.label.getString();
            String suffix = ping.count > 1 ? " x" + ping.count : "";

            // Build the distance readout up front so the row width accounts for it.
            String distance = "";
            if (config.panelShowDistance && ping.positional) {
                double meters = frame.distanceTo(ping.worldX, ping.worldY, ping.worldZ);
                distance = distanceText(Math.round(meters));
            }
            boolean pointerVisible = config.panelShowDirection && ping.positional;
            int pointerColW = pointerVisible ? pointerColumn : 0;
            int distColW = distance.isEmpty() ? 0
                    : Math.round(font.width(distance) * fs) + 6;
            int labelMax = Math.max(24, gfx.guiWidth() - rightMargin - padding - glyphColumn
                    - distColW - pointerColW - padding - 4
                    - Math.round(font.width(suffix) * fs));
            // The font measures unscaled pixels, so labelMax is divided by the font scale once.
            int labelMaxUnscaled = Math.round(labelMax / fs);
            String drawnLabel = font.plainSubstrByWidth(label, labelMaxUnscaled);
            if (!drawnLabel.equals(label)) {
                // The ellipsis width is reserved first so the truncated label plus "…" still fits
                // labelMax, keeping at least 12 px of text.
                drawnLabel = font.plainSubstrByWidth(label, Math.max(12, labelMaxUnscaled - font.width("\u2026"))) + "\u2026";
            }
            label = drawnLabel;
            int drawnLabelW = Math.round(font.width(label + suffix) * fs);
            // Recompute the final row width with the actual label width.
            int rowWidth = padding + glyphColumn + drawnLabelW + distColW + pointerColW + padding;
            // Row 0 is lowest and later rows stack upward with a 1 px gap. With a row height of
            // 12, row 0 starts at bottomY − 13 and row 1 at bottomY − 26.
            int rowTop = bottomY - (i + 1) * (rowHeight + 1);
            // Each row has its own width but all share the right edge.
            int rowLeft = panelRight - rowWidth;

            int passiveColor = palette.colorFor(ping.soundId, ping.severity);
            int alphaFade = Math.round(255f * fade);

            // Ink plate + left spine in the passive per-sound color.
            gfx.fill(rowLeft, rowTop, panelRight, rowTop + rowHeight,
                    Draw.withAlpha(0xFF000000, Math.round(150f * fade)));
            // The spine is 3 px for LETHAL, 2 for DANGEROUS and 1 otherwise. The glyph is shifted
            // right by the same amount.
            int spine = switch (ping.severity) { case LETHAL -> 3; case DANGEROUS -> 2; default -> 1; };
            gfx.fill(rowLeft, rowTop, rowLeft + spine, rowTop + rowHeight,
                    Draw.withAlpha(passiveColor, alphaFade));

            // Category glyph, drawn at the fade level.
            int glyphLeft = rowLeft + padding + spine;
            Draw.glyph(gfx, ping.glyph, glyphLeft + 3, rowTop + rowHeight / 2,
                    Math.max(4, Math.round(6f * s)), Draw.withAlpha(passiveColor, alphaFade));

            // Label (+ duplicate count badge).
            int labelX = rowLeft + padding + glyphColumn;
            // 9 px is treated as the unscaled text height, scaled by fs, to centre the text
            // vertically in the row.
            int textY = rowTop + (rowHeight - Math.round(9f * fs)) / 2 + 1;
            drawScaledText(gfx, font, Component.literal(label + suffix), labelX, textY,
                    Draw.withAlpha(0xFFFFFFFF, alphaFade), fs);

            // Right column: the pointer at the edge, then the distance text to its left.
            int rightX = panelRight - padding;
            if (pointerVisible) {
                float bearing = frame.bearingTo(ping.worldX, ping.worldZ);
                Draw.pointer(gfx, rightX - pointerColumn / 2, rowTop + rowHeight / 2, bearing,
                        Math.max(4, Math.round(7f * s)), Draw.withAlpha(passiveColor, alphaFade));
                // The distance text is laid out to the left of the pointer column.
                rightX -= pointerColumn;
            }
            if (!distance.isEmpty()) {
                int distWidth = Math.round(font.width(distance) * fs);
                drawScaledText(gfx, font, Component.literal(distance), rightX - distWidth, textY,
                    Draw.withAlpha(0xFFC8C8C8, alphaFade), fs);
            }
        }
    }

    /** Draws text scaled by the config font scale about (x, y) via a pose transform. */
    private static void drawScaledText(GuiGraphicsExtractor gfx, Font font, Component text,
            int x, int y, int color, float fs) {
        // At scale 1 the pose push is skipped entirely.
        if (fs == 1f) {
            gfx.text(font, text, x, y, color);
            return;
        }
        gfx.pose().pushMatrix();
        // Translate, scale, translate back: this scales about (x, y), so the text's top-left stays
        // where unscaled text would start.
        gfx.pose().translate(x, y);
        gfx.pose().scale(fs, fs);
        gfx.pose().translate(-x, -y);
        gfx.text(font, text, x, y, color);
        gfx.pose().popMatrix();
    }
}
