package dev.lorvolio.hud;

import dev.lorvolio.rules.Glyph;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * Vector radar drawing primitives. Rings, arcs and ticks are drawn as angle-rotated fills, so
 * radius is a float in pixels and nothing depends on per-size sprite art.
 *
 * <p>All rotated shapes go through the active {@link GuiGraphicsExtractor}'s pose matrix (rotation
 * and translation), and most primitives are drawn twice: a one-pixel offset translucent dark shadow
 * copy, then the primary color. The shadow keeps thin accents legible against bright backgrounds
 * without adding a full outline pass.
 */
public final class Draw {

    private Draw() {
    }

    /** Replaces a 32-bit ARGB color's alpha. */
    public static int withAlpha(int argb, int alpha) {
        // Alpha is clamped to 0..255 before shifting, so an out-of-range value cannot spill into
        // the RGB bits. For example, withAlpha(0x80FF0000, 0x40) gives 0x40FF0000.
        return (argb & 0x00FFFFFF) | (Math.clamp(alpha, 0, 255) << 24);
    }

    /** Scales a 32-bit ARGB color's existing alpha by a 0..1 factor. */
    public static int scaleAlpha(int argb, float factor) {
        // An unsigned shift is needed because any color with alpha of 0x80 or more is a negative
        // int.
        int alpha = (argb >>> 24) & 0xFF;
        // The factor is clamped to 0..1, so this can only lower alpha. For example, alpha 200
        // scaled by 0.5 becomes 100.
        return withAlpha(argb, Math.round(alpha * Math.clamp(factor, 0f, 1f)));
    }

    /** Near-black shadow whose alpha is the primary color's alpha scaled by {@link #SHADOW_ALPHA}. */
    private static final int SHADOW = 0xFF0A0A0A;
    /**
     * The shadow tracks the primary's alpha, so a fading primary fades its shadow too. Alpha 255
     * gives a shadow alpha of round(255 × 0.65) = 166, and alpha 100 gives 65.
     */
    private static final float SHADOW_ALPHA = 0.65f;

    private static int shadowFor(int color) {
        int alpha = (color >>> 24) & 0xFF;
        return scaleAlpha(withAlpha(SHADOW, alpha), SHADOW_ALPHA);
    }

    /** Fills a rectangle with a one-pixel drop shadow. Coordinates are inclusive-exclusive. */
    public static void fillShadowed(GuiGraphicsExtractor gfx, int x0, int y0, int x1, int y1, int color) {
        // The shadow must be drawn first so the primary covers it and only the down-right pixel
        // edge shows.
        gfx.fill(x0 + 1, y0 + 1, x1 + 1, y1 + 1, shadowFor(color));
        gfx.fill(x0, y0, x1, y1, color);
    }

    /**
     * Angle (radians) by which a drawn band extends past its nominal extent at each end, because
     * each segment is drawn with a rounded-up half-width. End caps mark the symmetric extents
     * ±(sweep/2 + this) so a cap lands on the band's true tip rather than inside the nominal end.
     */
    private static float arcOvershoot(float radius, float sweep) {
        // A zero or negative radius returns 0 here, which also avoids dividing by zero below.
        if (radius <= 0f) return 0f;
        // Example: sweep 1.0 and radius 40 gives 16 segments and a step of 0.0625. The nominal
        // half-width is 1.25 px but the drawn one is 3, so the overshoot is 1.75 / 40 ≈ 0.044.
        float step = sweep / segmentsFor(radius, sweep);
        float drawnHalf = halfWidthFor(radius, step);
        float nominalHalf = radius * Math.abs(step) / 2f;
        return Math.max(0f, drawnHalf - nominalHalf) / radius;
    }

    /** Segment count for an arc, chosen so each segment is short enough to tile the curve seamlessly. */
    private static int segmentsFor(float radius, float sweep) {
        // |sweep| × radius is the arc length, so each segment covers about 2.5 px of it. A zero
        // sweep or radius still yields one segment.
        return Math.max(1, (int) Math.ceil(Math.abs(sweep) * radius / 2.5f));
    }

    /** Per-segment half-width (px): enough to tile the segment, plus one pixel of overlap. */
    private static int halfWidthFor(float radius, float step) {
        // Rounding up plus one extra pixel makes neighbouring rotated bars overlap, so no seams
        // appear after pixel snapping.
        return Math.max(1, (int) Math.ceil(radius * Math.abs(step) / 2f) + 1);
    }

    /**
     * Draws an arc band (annulus sector) spanning {@code sweep} radians centered on
     * {@code centerAngle} (radians, measured clockwise from straight up). The band is first drawn
     * in the dark shadow color, inflated by one pixel on every side, then filled with
     * {@code color}. Drawn as {@code N} short angle-rotated fills so no trig is needed; {@code N}
     * is sized so segments tile without visible gaps.
     */
    public static void arc(GuiGraphicsExtractor gfx, int cx, int cy, float radius, int thickness,
            float centerAngle, float sweep, int color) {
        // Shadow pass first: 1px inflated radius and half-width, so it peeks out symmetrically.
        arcBand(gfx, cx, cy, radius - 1f, thickness + 2, centerAngle, sweep, shadowFor(color), 1);
        // The primary pass must come after the shadow so it paints over it.
        arcBand(gfx, cx, cy, radius, thickness, centerAngle, sweep, color, 0);
    }

    /**
     * Draws an arc band in a single color (no shadow). Helper for internal guides on top of
     * already-shadowed backgrounds; callers manage their own alpha.
     */
    public static void arcBare(GuiGraphicsExtractor gfx, int cx, int cy, float radius, int thickness,
            float centerAngle, float sweep, int color) {
        arcBand(gfx, cx, cy, radius, thickness, centerAngle, sweep, color, 0);
    }

    private static void arcBand(GuiGraphicsExtractor gfx, int cx, int cy, float radius,
            int thickness, float centerAngle, float sweep, int color, int angularPad) {
        // The count comes from the radius passed in, so the shadow pass (radius − 1) may use a
        // slightly different segment count than the primary.
        int segments = segmentsFor(radius, sweep);
        float step = sweep / segments;
        // angularPad widens each bar sideways by that many px on both sides; arc passes 1 for the
        // shadow.
        int halfW = halfWidthFor(radius, step) + angularPad;

        int inner = Math.round(radius);
        Matrix3x2fStack pose = gfx.pose();
        for (int i = 0; i < segments; i++) {
            // This is the centre angle of segment i. For 4 segments with sweep 1 around 0, the
            // centres are −0.375, −0.125, 0.125 and 0.375. A negative sweep just walks them in
            // reverse.
            float a = centerAngle - sweep / 2f + step * (i + 0.5f);
            // Each bar gets its own push/pop, so every rotation starts from the caller's pose and
            // none leaks out.
            pose.pushMatrix();
            pose.translate(cx, cy);
            // Rotating after translating pivots about (cx, cy). In y-down screen space a positive
            // angle turns clockwise from straight up.
            pose.rotate(a);
            // An upright bar extending outward (up) from the pivot: x across the arc, y radially out.
            gfx.fill(-halfW, -inner - thickness, halfW, -inner, color);
            pose.popMatrix();
        }
    }

    /**
     * Draws shadowed radial caps, 2 px wide, at the symmetric ends of an arc band so its
     * endpoints read as clearly terminated.
     */
    public static void arcEndCaps(GuiGraphicsExtractor gfx, int cx, int cy, float radius,
            int thickness, float centerAngle, float sweep, int color) {
        // Using the absolute sweep means negative sweeps cap the same two ends. The overshoot
        // moves each cap onto the drawn tip of the band.
        float half = Math.abs(sweep) / 2f + arcOvershoot(radius, sweep);
        capAt(gfx, cx, cy, radius, thickness, centerAngle - half, color);
        capAt(gfx, cx, cy, radius, thickness, centerAngle + half, color);
    }

    private static void capAt(GuiGraphicsExtractor gfx, int cx, int cy, float radius,
            int thickness, float angle, int color) {
        Matrix3x2fStack pose = gfx.pose();
        int inner = Math.round(radius);
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.rotate(angle);
        // This shadow is not offset sideways. Instead it is one pixel longer than the cap at both
        // radial ends, so it frames the cap along the radius.
        gfx.fill(-1, -inner - thickness - 2, 1, -inner + 1, shadowFor(color));
        gfx.fill(-1, -inner - thickness - 1, 1, -inner, color);
        pose.popMatrix();
    }

    /**
     * Draws a radial tick/notch at {@code angle} (radians), length {@code length} px, width
     * {@code width} px (at least 1), starting at ring radius {@code radius}. Drawn with a one-pixel
     * drop shadow, matching the rest of the HUD.
     */
    public static void tick(GuiGraphicsExtractor gfx, int cx, int cy, float radius, int length,
            int width, float angle, int color) {
        Matrix3x2fStack pose = gfx.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.rotate(angle);
        // A width of at least 1 keeps the tick visible. left = w / 2 centres it: width 3 spans
        // −1..2 and width 2 spans −1..1.
        int w = Math.max(1, width);
        int left = w / 2;
        int r = Math.round(radius);
        // The +1,+1 offset applies in the rotated frame, so the shadow direction turns with the
        // tick.
        gfx.fill(-left + 1, -r - length + 1, -left + w + 1, -r + 1, shadowFor(color));
        gfx.fill(-left, -r - length, -left + w, -r, color);
        pose.popMatrix();
    }

    /**
     * Draws a dotted guide ring centered at (cx, cy). Each dot is a 2×2 square (dark shadow, then
     * the color on top, offset by one pixel) so it stays legible.
     */
    public static void dottedCircle(GuiGraphicsExtractor gfx, int cx, int cy, float radius,
            int dots, int color) {
        for (int i = 0; i < dots; i++) {
            // Zero or negative dots draws nothing, and the loop never divides. Dot 0 sits straight
            // up, and sin/−cos walk clockwise like the rotated widgets.
            double angle = (2 * Math.PI * i) / dots;
            int x = cx + (int) Math.round(Math.sin(angle) * radius);
            int y = cy - (int) Math.round(Math.cos(angle) * radius);
            gfx.fill(x, y, x + 2, y + 2, shadowFor(color));
            // The color square is the shadow square moved up-left by one pixel, so both are 2×2
            // and the shadow peeks out down-right.
            gfx.fill(x - 1, y - 1, x + 1, y + 1, color);
        }
    }

    /**
     * Draws a {@link Glyph} pictograph centered at (cx, cy) within a {@code size} px box, tinted
     * {@code color}, with a one-pixel drop shadow. Every glyph is a handful of axis-aligned fills,
     * so it scales with the HUD without a sprite asset.
     */
    public static void glyph(GuiGraphicsExtractor gfx, Glyph glyph, int cx, int cy, int size, int color) {
        // Shadow pass is a full glyph copy offset by 1px, matching fillShadowed's pattern.
        glyphRaw(gfx, glyph, cx + 1, cy + 1, size, shadowFor(color));
        // The primary is drawn last, over its offset shadow.
        glyphRaw(gfx, glyph, cx, cy, size, color);
    }

    private static void glyphRaw(GuiGraphicsExtractor gfx, Glyph glyph, int cx, int cy, int size, int color) {
        // r is at least 2 so tiny sizes still form recognisable shapes; size 6 gives r = 3.
        int r = Math.max(2, Math.round(size / 2f));
        // This switch statement has no default, so a Glyph constant without a case draws nothing.
        switch (glyph) {
            case DASH -> gfx.fill(cx - r, cy, cx + r, cy + 1, color);
            case DOT -> gfx.fill(cx - 1, cy - 1, cx + 2, cy + 2, color);
            case FLOW -> {
                // two stepped bars, each stepping down from left to right
                gfx.fill(cx - r, cy - 2, cx, cy - 1, color);
                gfx.fill(cx, cy - 1, cx + r, cy, color);
                gfx.fill(cx - r, cy + 1, cx, cy + 2, color);
                gfx.fill(cx, cy + 2, cx + r, cy + 3, color);
            }
            // The square spans 2r px per side, from cx − r to cx + r − 1.
            case BLOCK -> hollowSquare(gfx, cx - r, cy - r, r * 2, r * 2, color);
            case EYE -> {
                // hollow circle + a solid center pupil dot
                hollowCircle(gfx, cx, cy, r, color);
                gfx.fill(cx - 1, cy - 1, cx + 1, cy + 1, color);
            }
            case FANG -> hollowDiamond(gfx, cx, cy, r, color);
            case SPIKE -> filledTriangle(gfx, cx, cy - r, r, color);
            case BURST -> {
                // two stacked chevrons
                chevron(gfx, cx, cy - (r + 2), r, color);
                chevron(gfx, cx, cy, r, color);
            }
        }
    }

    /** ⌃-shaped chevron, apex at (cx, topY), arms widening downward by r px each side. */
    private static void chevron(GuiGraphicsExtractor gfx, int cx, int topY, int r, int color) {
        for (int i = 0; i <= r; i++) {
            // Each step is 2 px tall so the arms read as continuous diagonals. At i = 0 both fills
            // land on the apex pixel.
            gfx.fill(cx - i, topY + i, cx - i + 1, topY + i + 2, color);
            gfx.fill(cx + i, topY + i, cx + i + 1, topY + i + 2, color);
        }
    }

    /** Filled isoceles triangle, apex at (cx, topY), widening downward to a base spanning cx±r. */
    private static void filledTriangle(GuiGraphicsExtractor gfx, int cx, int topY, int r, int color) {
        for (int i = 0; i <= r * 2; i++) {
            // Width grows by one pixel per side every two rows, so row i is 2·half + 1 px wide.
            // The last row (i = 2r) spans cx ± r, and the total height is 2r + 1.
            int half = (i + 1) / 2;
            gfx.fill(cx - half, topY + i, cx + half + 1, topY + i + 1, color);
        }
    }

    /** Hollow diamond (Manhattan-distance rim) of radius r around (cx, cy). */
    private static void hollowDiamond(GuiGraphicsExtractor gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // At dy = ±r the half-width is 0 and both fills hit the same tip pixel.
            int half = r - Math.abs(dy);
            gfx.fill(cx - half, cy + dy, cx - half + 1, cy + dy + 1, color);
            gfx.fill(cx + half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /** 1px hollow circle via a per-row scan, radius r, centered at (cx, cy). */
    private static void hollowCircle(GuiGraphicsExtractor gfx, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = (int) Math.round(Math.sqrt((double) r * r - (double) dy * dy));
            gfx.fill(cx - half, cy + dy, cx - half + 1, cy + dy + 1, color);
            gfx.fill(cx + half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /** 1px hollow axis-aligned rectangle outline. */
    private static void hollowSquare(GuiGraphicsExtractor gfx, int x, int y, int w, int h, int color) {
        gfx.fill(x, y, x + w, y + 1, color);
        gfx.fill(x, y + h - 1, x + w, y + h, color);
        gfx.fill(x, y, x + 1, y + h, color);
        gfx.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Draws a filled arrowhead pointer at (cx, cy), rotated {@code angle} (radians, clockwise from
     * straight up like every other vector in this file), with a dark drop shadow underneath.
     * {@code size} is roughly the pointer's length in pixels, nose to base.
     */
    public static void pointer(GuiGraphicsExtractor gfx, int cx, int cy, float angle, int size, int color) {
        Matrix3x2fStack pose = gfx.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.rotate(angle);

        // half is at least 2. For size 7, half = 3: seven rows from −3 to +3, with the base 7 px
        // wide, so the arrow rotates about its middle.
        int half = Math.max(2, size / 2);
        int shadow = shadowFor(color);
        // Shadow copy (offset +1,+1) then primary, matching the glyph()/arc() convention here.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 is the offset shadow and pass 1 the primary. The offset applies in the
            // rotated frame.
            int offset = (pass == 0) ? 1 : 0;
            int tint = (pass == 0) ? shadow : color;
            for (int i = 0; i <= half * 2; i++) {
                // i=0 at the nose (-half, pointing up), widening downward to a wide base
                int w = (i + 1) / 2;
                gfx.fill(-w + offset, -half + i + offset, w + 1 + offset, -half + i + 1 + offset, tint);
            }
        }

        pose.popMatrix();
    }

    /**
     * Draws a 3×2 elevation caret pointing up or down, carrying the vertical axis that the
     * other, horizontal-plane widgets cannot show. Kept subtle: a small filled triangle rather
     * than a chevron outline.
     */
    public static void elevationCaret(GuiGraphicsExtractor gfx, int cx, int cy, boolean up, int color) {
        int shadow = shadowFor(color);
        // No pose rotation is applied here, so the +1,+1 shadow offset is always screen
        // down-right.
        for (int pass = 0; pass < 2; pass++) {
            int ox = (pass == 0) ? 1 : 0;
            int oy = (pass == 0) ? 1 : 0;
            int tint = (pass == 0) ? shadow : color;
            if (up) {
                gfx.fill(cx + ox, cy + oy, cx + 1 + ox, cy + 1 + oy, tint);               // apex (1 px)
                gfx.fill(cx - 1 + ox, cy + 1 + oy, cx + 2 + ox, cy + 2 + oy, tint);       // base (3 px)
            } else {
                gfx.fill(cx - 1 + ox, cy + oy, cx + 2 + ox, cy + 1 + oy, tint);           // base (3 px)
                gfx.fill(cx + ox, cy + 1 + oy, cx + 1 + ox, cy + 2 + oy, tint);           // apex (1 px)
            }
        }
    }
}
